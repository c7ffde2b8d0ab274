package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas
 implements Runnable
{
    static int frameCounter;
    static int lives;
    private boolean cursorVisible;
    private int cursorCol2;
    private int bannerTimer;
    private boolean[] visited;
    private Sprite currentSprite;
    private boolean active;
    private int animFrame;
    private boolean cellDirty;

    // Commands
    private Object cachedFrameA;
    private Object cachedFrameB;
    private Object cachedFrameC;
    private Object backCommand;
    private Object alternateCommand;
    private Object aboutObject;
    private Object cachedFrameH;

    private char[] savedGame;
    private char[][] labels;
    private Sprite textPanel;
    private Object altStateY;
    private Object altStateZ;
    public boolean compactMode;
    int coinCount;
    char[][] helpLines;
    Image backgroundImage2;
    int dialogTimer;
    int selectedSlot;
    char[][] bannerLines;
    int lastIndex;
    boolean busy;

    /**
     * Builds the screen for the given state id by adding a header and items, then calling build().
     * States that match no branch, or whose mode checks fail, return the default screen from the
     * parent class unchanged.
     */
    protected final Sprite buildScreen(int state)
    {
        // Get default screen
        Sprite screen = super.defaultScreen;

        switch(state)
        {
            case 0:
                if (isSimpleMode())
                {
                    int i = 0;
                    addHeader(0, -2, null, -2, -3, cachedFrameA, altStateZ);

                    // One item per line from 0 to frameCounter - 1. No items are added when
                    // frameCounter is 0 or negative.
                    for (; i < frameCounter; i++)
                    {
                        addItem(0, i, getTextLine(i), null, -1);
                    }

                    return build();
                }
                break;

            case 1:
            {
                addHeader(1, -3, null, -1, -1, cachedFrameB, cachedFrameC);

                // Fill the timer value
                char[][] params = new char[1][];
                // The timer value is passed as a decimal string parameter, and the screen
                // refreshes every 1000 ms so the shown value can change.
                params[0] = Integer.toString(dialogTimer).toCharArray();

                // Touch and key devices get different prompt texts.
                if (super.touchEnabled) {
                    addItem(1, 0, lookupText(46, helpLines, 1), params, -1);
                } else {
                    addItem(1, 0, lookupText(45, helpLines, 1), params, -1);
                }

                Sprite menu = build();
                menu.setDelay(1000);

                return menu;
            }

            case 3:
            {
                // On touch devices, a pending background image has an extra item that must be
                // removed before the image reference is cleared.
                if (super.touchEnabled && backgroundImage2 != null)
                {
                    removeItem(0, 1);
                }

                backgroundImage2 = null;
                // This marks the selection for reset, and state 5 resets it the next time it is
                // built.
                cellDirty = true;

                addHeader(3, -6, null, -3, -3, altStateY, altStateZ);

                // The compact layout shows text 44, and the normal layout shows an empty line.
                if (compactMode)
                {
                    addItem(3, 0, lookupText(44, helpLines, 1), null, -1);
                }
                else
                {
                    addItem(3, 0, "".toCharArray(), null, -1);
                }

                Sprite help = build();
                // Shown for up to 10 s with a 600 ms delay. State 4 uses the same delay but only a
                // 2 s timeout.
                help.setDelay(600);
                help.setTimeout(10000);

                return help;
            }

            case 4:
            {
                addHeader(4, -7, null, -3, -3, altStateY, altStateZ);

                if (!compactMode)
                {
                    addItem(4, 0, "".toCharArray(), null, 3);
                }
                else
                {
                    addItem(4, 0, lookupText(44, helpLines, 1), null, 3);
                }

                Sprite coins = build();
                coins.setDelay(600);
                coins.setTimeout(2000);

                return coins;
            }

            case 5:
            {
                // The flag is cleared before the reset, so the main menu resets its selection to 0
                // once per marking.
                if (cellDirty)
                {
                    cellDirty = false;

                    // Reset selected index
                    selectIndex(0);
                }

                addHeader(5, -2, lookupText(49, helpLines, 1), -2, 16, cachedFrameA, backCommand);

                // A non-empty saved game adds a first entry (id 0) and the entry with target 6.
                // Entry id 1 is always present, but its target is 18 when a save exists and -1
                // when it does not.
                boolean full = (savedGame.length != 0);

                if (full)
                {
                    addItem(5, 0, lookupText(55, helpLines, 1), null, -1);
                    addItem(5, 1, lookupText(97, helpLines, 1), null, 18);
                }
                else
                {
                    addItem(5, 1, lookupText(97, helpLines, 1), null, -1);
                }

                if (full)
                {
                    addItem(5, 2, lookupText(99, helpLines, 1), null, 6);
                }

                // Only shown while connected
                if (isConnected() && !super.locked)
                {
                    if (!getMode().equals("SPR") && !getMode().equals("NXT"))
                    {
                        if (getMode().equals("CNG"))
                        {
                            addItem(5, 36, lookupText(76, helpLines, 1), null, 36);
                        }
                        else
                        {
                            addItem(5, 36, lookupText(80, helpLines, 1), null, 36);
                        }
                    }
                    else
                    {
                        addItem(5, 36, lookupText(59, helpLines, 1), null, 36);
                    }
                }

                if (isIpcMode())
                {
                    isConnected();
                }

                addItem(5, 3, lookupText(54, helpLines, 1), null, 7);

                // This entry is added only when the application descriptor defines this property.
                if (((MIDlet)AppHolder.midlet).getAppProperty("UNITYGAMECATALOGURL") != null)
                {
                    addItem(5, 4, lookupText(56, helpLines, 1), null, 9);
                }

                // Entry 7 appears only while disconnected.
                if (!isConnected())
                {
                    addItem(5, 7, lookupText(21, labels, 0), null, 10);
                }

                addItem(5, 6, lookupText(12, labels, 0), null, 12);
                addItem(5, 10, lookupText(129, helpLines, 1), null, 22);
                addItem(5, 9, lookupText(13, labels, 0), null, 16);

                return build();
            }

            case 6:
            {
                addHeader(6, -2, lookupText(99, helpLines, 1), -2, 5, cachedFrameA, altStateZ);

                int highest = lives;

                char[][] formatBuffer = new char[1][];

                for (int i = 0; i < 9; i++)
                {
                    // The same one-element buffer is refilled on every pass, so each addItem call
                    // must use the digits before the next iteration overwrites them.
                    formatBuffer[0] = Integer.toString(i + 1).toCharArray();

                    // Entries above the highest index get the locked text without parameters.
                    // Entries up to and including it get text 100 with their 1-based number. With
                    // lives = 2, entries 0 to 2 show "1" to "3" and entries 3 to 8 show the locked
                    // text.
                    if (i > highest)
                    {
                        // Unavailable entries
                        addItem(6, i, lookupText(101, helpLines, 1), null, -1);
                    }
                    else
                    {
                        addItem(6, i, lookupText(100, helpLines, 1), formatBuffer, -1);
                    }
                }

                screen = build();

                // The menu has only nine entries, indices 0 to 8, so a value of 9 is pulled back
                // to 8 before selection. For example, lives = 9 selects index 8, while lives = 4
                // selects index 4.
                if (highest == 9)
                {
                    highest--;
                }

                screen.setSelected(highest);

                break;
            }

            case 7:
            {
                isIpcMode();

                addHeader(7, -2, lookupText(54, helpLines, 1), -2, 5, cachedFrameA, altStateZ);

                if (isIpcMode())
                {
                    addItem(7, 0, lookupText(57, helpLines, 1), null, -1);
                }

                char[] text;

                if (super.touchEnabled)
                {
                    text = lookupText(14, labels, 0);
                }
                else
                {
                    text = lookupText(15, labels, 0);
                }

                addItem(7, 1, text, null, -1);

                return build();
            }

            case 8:
                break;

            case 9:
                addHeader(9, -3, null, -1, 5, cachedFrameB, cachedFrameC);
                addItem(9, 0, lookupText(47, helpLines, 1), null, -1);
                return build();

            case 10:
                return buildMessageScreen(10, null, -3, altStateZ, 5);

            case 11:
                return buildMessageScreen(11, altStateY, -2, null, -3);

            case 12:
                return buildTextScreen(state, 5);

            case 13:
            case 14:
                return buildTextScreen(state, 12);

            case 15:
            {
                char[][] params = new char[3][];

                // Application name
                String val = ((MIDlet)AppHolder.midlet).getAppProperty("MIDlet-Name");

                // A missing descriptor property is replaced with a placeholder, so every parameter
                // slot is non-null.
                if (val == null)
                {
                    val = "??";
                }

                params[0] = val.toCharArray();

                // Version
                String version = ((MIDlet)AppHolder.midlet).getAppProperty("MIDlet-Version");

                if (version == null)
                {
                    version = "?.?.?";
                }

                params[1] = version.toCharArray();

                // Vendor
                String vendor = ((MIDlet)AppHolder.midlet).getAppProperty("MIDlet-Vendor");

                if (vendor == null)
                {
                    vendor = "??";
                }

                params[2] = vendor.toCharArray();

                return buildPanel(15, -10, helpLines, 1, 52, params, 12);
            }

            case 16:
                addHeader(16, -3, null, -1, 5, cachedFrameB, cachedFrameC);
                addItem(16, 0, lookupText(51, helpLines, 1), null, -1);
                return build();

            case 17:
                if (isSimpleMode())
                {
                    int i = 0;
                    addHeader(17, -2, lookupText(57, helpLines, 1), -2, 7, cachedFrameA, altStateZ);

                    for (; i < frameCounter; i++)
                    {
                        addItem(17, i, getTextLine(i), null, -1);
                    }

                    // The trailing entry's id is frameCounter + 1, which leaves the id
                    // frameCounter unused. For example, with 3 lines the ids are 0, 1, 2 and 4.
                    addItem(17, frameCounter + 1, lookupText(6, labels, 0), null, 7);

                    return build();
                }
                break;

            case 18:
                addHeader(18, -3, null, -1, 5, cachedFrameB, cachedFrameC);
                addItem(18, 0, lookupText(98, helpLines, 1), null, -1);
                return build();

            case 19:
            {
                addHeader(19, -3, null, -1, -1, cachedFrameB, cachedFrameC);

                // The index is shown 1-based, so lastIndex 0 is displayed as "1".
                char[][] params = {Integer.toString(lastIndex + 1).toCharArray()};

                addItem(19, 0, lookupText(102, helpLines, 1), params, -1);

                return build();
            }

            case 20:
            {
                char[] input = super.inputText;
                char[] text;

                // Append a caret when none is shown
                if (!hasCaret())
                {
                    text = new char[input.length + 1];

                    System.arraycopy(input, 0, text, 0, input.length);

                    text[text.length - 1] = '_';
                }
                else
                {
                    text = input;
                }

                // With empty input, the left slot changes mode and the positive command is
                // dropped. Only once text exists are altStateY and alternateCommand offered.
                int leftMode = (super.inputText.length == 0) ? -3 : -1;
                Object a = (super.inputText.length == 0) ? null : altStateY;
                Object b = (super.inputText.length == 0) ? altStateZ : alternateCommand;

                addHeader(20, -4, null, leftMode, -1, a, b);

                addItem(20, 0, lookupText(48, helpLines, 1), null, -1);
                addItem(20, 1, text, null, -1);

                return build();
            }

            case 21:
                addHeader(21, -3, null, -2, -3, altStateY, altStateZ);
                addItem(21, 0, lookupText(50, helpLines, 1), null, -1);
                return build();

            default:
                // States 22 and above fall through to this second switch. Cases that set screen
                // and break still continue into the connected-only switch below, which has no case
                // for them, so they reach the final return.
                switch(state)
                {
                    case 22:
                        addHeader(22, -2, lookupText(129, helpLines, 1), -2, 5, cachedFrameA, altStateZ);

                        addItem(22, 0, helpTopicTitle(0), null, 46);
                        addItem(22, 1, helpTopicTitle(1), null, 47);
                        addItem(22, 2, helpTopicTitle(2), null, 48);
                        addItem(22, 3, helpTopicTitle(3), null, 49);
                        addItem(22, 4, helpTopicTitle(4), null, 50);
                        addItem(22, 5, helpTopicTitle(5), null, 51);
                        addItem(22, 6, helpTopicTitle(6), null, 52);
                        addItem(22, 7, helpTopicTitle(7), null, 53);
                        addItem(22, 8, helpTopicTitle(8), null, 54);
                        addItem(22, 9, helpTopicTitle(9), null, 55);

                        screen = build();
                        screen.setSelected(0);
                        break;

                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                    case 51:
                    case 52:
                    case 53:
                    case 54:
                    case 55:
                    {
                        // Help states 46 to 55 map in order onto topics 0 to 9 and body texts 130
                        // to 139. For example, state 49 gives topic 3 and text 133. If a state is
                        // added here without a mapping, topic stays -1 and the body is null.
                        int topic = -1;

                        switch(state)
                        {
                            case 46:
                                topic = 0;
                                break;
                            case 47:
                                topic = 1;
                                break;
                            case 48:
                                topic = 2;
                                break;
                            case 49:
                                topic = 3;
                                break;
                            case 50:
                                topic = 4;
                                break;
                            case 51:
                                topic = 5;
                                break;
                            case 52:
                                topic = 6;
                                break;
                            case 53:
                                topic = 7;
                                break;
                            case 54:
                                topic = 8;
                                break;
                            case 55:
                                topic = 9;
                                break;
                            default:
                                break;
                        }

                        int textId = -1;

                        addHeader(state, -3, helpTopicTitle(topic), -1, 22, null, altStateZ);

                        switch(topic)
                        {
                            case 0:
                                textId = 130;
                                break;
                            case 1:
                                textId = 131;
                                break;
                            case 2:
                                textId = 132;
                                break;
                            case 3:
                                textId = 133;
                                break;
                            case 4:
                                textId = 134;
                                break;
                            case 5:
                                textId = 135;
                                break;
                            case 6:
                                textId = 136;
                                break;
                            case 7:
                                textId = 137;
                                break;
                            case 8:
                                textId = 138;
                                break;
                            case 9:
                                textId = 139;
                                break;
                            default:
                                break;
                        }

                        char[] body;

                        // A textId of -1 only happens when topic had no mapping, so the body item
                        // is added with null text.
                        if (textId != -1)
                        {
                            body = lookupText(textId, helpLines, 1);
                        }
                        else
                        {
                            body = null;
                        }

                        addItem(state, 0, body, null, -1);

                        screen = build();
                        break;
                    }

                    default:
                        break;
                }

                // Screens available only while connected
                if (isConnected())
                {
                    switch(state)
                    {
                        case 23:
                        {
                            addHeader(23, -3, null, -3, -1, null, cachedFrameH);

                            addItem(23, 0, lookupText(20, labels, 0), null, -1);

                            Sprite sprite = build();
                            // This screen stays for up to 60 s.
                            sprite.setTimeout(60000);

                            return sprite;
                        }

                        case 24:
                            addHeader(24, -2, lookupText(93, helpLines, 1), -1, -3, cachedFrameA, altStateZ);

                            // The label is text 85, a space, and the suffix returned for true. The
                            // hint row is added only when the suffix for false is null or empty.
                            addItem(24, 0, new StringBuffer().append(new String(lookupText(85, helpLines, 1)))
                                    .append(" ").append(new String(selectSuffixLabel(true))).toString().toCharArray(),
                                    null, -1);

                            if ((selectSuffixLabel(false) == null) || (selectSuffixLabel(false).length == 0))
                            {
                                addItem(24, 1, lookupText(94, helpLines, 1), null, -1);
                            }

                            return build();

                        case 25:
                            addHeader(25, -2, lookupText(92, helpLines, 1), -1, -3, cachedFrameA, altStateZ);

                            if (!getMode().equals("SPR") && !getMode().equals("NXT"))
                            {
                                if (!getMode().equals("CNG"))
                                {
                                    addItem(25, 0, lookupText(81, helpLines, 1), null, -1);
                                }
                                else
                                {
                                    addItem(25, 0, lookupText(79, helpLines, 1), null, -1);
                                }
                            }
                            else
                            {
                                addItem(25, 0, lookupText(61, helpLines, 1), null, -1);
                            }

                            addItem(25, 1, lookupText(94, helpLines, 1), null, -1);

                            return build();

                        case 26:
                        {
                            // Every mode other than CNG, SPR and NXT gets a single text field,
                            // with the first entry preselected.
                            if (!getMode().equals("CNG")
                                    && !getMode().equals("SPR")
                                    && !getMode().equals("NXT"))
                            {
                                char[] input = super.inputText;
                                char[] text;

                                if (!hasCaret())
                                {
                                    text = new char[input.length + 1];

                                    System.arraycopy(input, 0, text, 0, input.length);

                                    text[text.length - 1] = '_';
                                }
                                else
                                {
                                    text = input;
                                }

                                char[] title = lookupText(86, helpLines, 1);

                                Object a = (super.inputText.length != 0) ? altStateY : null;
                                Object b = (super.inputText.length != 0) ? alternateCommand : altStateZ;

                                addHeader(26, -4, title, -1, -1, a, b);

                                addItem(26, 1, lookupText(87, helpLines, 1), null, -1);

                                addItem(26, 2, text, null, -1);

                                Sprite sprite = build();
                                sprite.setSelected(0);

                                return sprite;
                            }

                            // The two-field form shows the primary input with a caret and the
                            // alternate input without one. Which commands appear depends on
                            // whether the primary input is empty.
                            char[] a = super.inputText;

                            if (!hasCaret())
                            {
                                char[] modified = new char[a.length + 1];

                                System.arraycopy(a, 0, modified, 0, a.length);

                                a = modified;

                                modified[modified.length - 1] = '_';
                            }

                            char[] b = super.inputTextAlt;

                            char[] title = lookupText(87, helpLines, 1);

                            Object buttonA = (super.inputText.length == 0)
                                    ? null
                                    : cachedFrameA;

                            Object buttonB = (super.inputText.length == 0)
                                    ? altStateZ
                                    : alternateCommand;

                            addHeader(26, -4, title, -1, -1, buttonA, buttonB);

                            addItem(26, 1, lookupText(87, helpLines, 1), null, -1);

                            // Both branches add item 2. An empty input gets its own new
                            // zero-length array instead of the shared input buffer.
                            if (a.length == 0)
                            {
                                addItem(26, 2, new char[0], null, -1);
                            }
                            else
                            {
                                addItem(26, 2, a, null, -1);
                            }

                            addItem(26, 3, lookupText(88, helpLines, 1), null, -1);

                            if (b.length == 0)
                            {
                                addItem(26, 4, new char[0], null, -1);
                            }
                            else
                            {
                                addItem(26, 4, b, null, -1);
                            }

                            return build();
                        }

                        case 27:
                        {
                            // Only CNG, SPR and NXT have this form. In other modes it breaks out
                            // to the default screen.
                            if (!getMode().equals("CNG")
                                    && !getMode().equals("SPR")
                                    && !getMode().equals("NXT"))
                            {
                                break;
                            }

                            // In this form the caret is always appended to the alternate field,
                            // and the available commands follow the alternate input's length.
                            char[] alt = super.inputTextAlt;

                            char[] b = new char[alt.length + 1];

                            System.arraycopy(alt, 0, b, 0, alt.length);

                            b[b.length - 1] = '_';

                            char[] a = super.inputText;

                            char[] title = lookupText(87, helpLines, 1);

                            Object buttonA = (super.inputTextAlt.length != 0) ? cachedFrameA : null;
                            Object buttonB = (super.inputTextAlt.length != 0) ? alternateCommand : altStateZ;

                            addHeader(27, -5, title, -1, -1, buttonA, buttonB);

                            addItem(27, 1, lookupText(87, helpLines, 1), null, -1);

                            if (a.length == 0)
                            {
                                addItem(27, 2, new char[0], null, -1);
                            }
                            else
                            {
                                addItem(27, 2, a, null, -1);
                            }

                            addItem(27, 3, lookupText(88, helpLines, 1), null, -1);

                            if (b.length == 0)
                            {
                                addItem(27, 4, new char[0], null, -1);
                            }
                            else
                            {
                                addItem(27, 4, b, null, -1);
                            }

                            Sprite s = build();
                            // Index 3 is preselected, which is the label item above the alternate
                            // field.
                            s.setSelected(3);

                            return s;
                        }

                        case 28:
                        {
                            int target = 26;
                            char[] message = super.statusText;

                            // Status codes from -39 through 0 are shown with a mode-specific
                            // message, and the item target becomes -1. Any other code keeps the
                            // raw statusText and target 26. For example, code -5 shows the mode
                            // text, while code -40 or code 1 shows statusText.
                            if (super.statusCode <= 0 && super.statusCode > -40)
                            {
                                target = -1;

                                // SPR and NXT share one text, CNG has its own, and every other
                                // mode uses the default text.
                                if (!getMode().equals("SPR") && !getMode().equals("NXT"))
                                {
                                    if (!getMode().equals("CNG"))
                                    {
                                        message = lookupText(82, helpLines, 1);
                                    }
                                    else
                                    {
                                        message = lookupText(78, helpLines, 1);
                                    }
                                }
                                else
                                {
                                    message = lookupText(58, helpLines, 1);
                                }
                            }

                            addHeader(28, -3, null, -2, -3, altStateY, null);

                            addItem(28, 0, message, null, target);

                            return build();
                        }

                        case 29:
                            addHeader(29, -3, null, -2, -3, altStateY, null);

                            if (!getMode().equals("SPR") && !getMode().equals("NXT"))
                            {
                                if (!getMode().equals("CNG"))
                                {
                                    if (getMode().equals("IPC"))
                                    {
                                        addItem(29, 0, lookupText(18, labels, 0), null, -1);
                                    }
                                }
                                else
                                {
                                    addItem(29, 0, lookupText(109, helpLines, 1), null, -1);
                                }
                            }
                            else
                            {
                                addItem(29, 0, lookupText(110, helpLines, 1), null, -1);
                            }

                            return build();

                        case 30:
                            addHeader(30, -3, null, -2, -3, altStateY, altStateZ);
                            addItem(30, 0, super.statusText, null, -1);
                            return build();

                        case 31:
                            // IPC mode lists only slots 5 to 9. SPR and NXT list 0 to 9 with texts
                            // 117 to 126, and other modes use 66 to 75. The slot numbers match the
                            // lookups in state 32.
                            if (!getMode().equals("IPC"))
                            {
                                if (!getMode().equals("SPR") && !getMode().equals("NXT"))
                                {
                                    addHeader(31, -2, lookupText(84, helpLines, 1), -2, 36, cachedFrameA, altStateZ);

                                    addItem(31, 0, lookupText(66, helpLines, 1), null, -1);
                                    addItem(31, 1, lookupText(67, helpLines, 1), null, -1);
                                    addItem(31, 2, lookupText(68, helpLines, 1), null, -1);
                                    addItem(31, 3, lookupText(69, helpLines, 1), null, -1);
                                    addItem(31, 4, lookupText(70, helpLines, 1), null, -1);
                                    addItem(31, 5, lookupText(71, helpLines, 1), null, -1);
                                    addItem(31, 6, lookupText(72, helpLines, 1), null, -1);
                                    addItem(31, 7, lookupText(73, helpLines, 1), null, -1);
                                    addItem(31, 8, lookupText(74, helpLines, 1), null, -1);
                                    addItem(31, 9, lookupText(75, helpLines, 1), null, -1);
                                }
                                else
                                {
                                    addHeader(31, -2, lookupText(63, helpLines, 1), -2, 36, cachedFrameA, altStateZ);

                                    addItem(31, 0, lookupText(117, helpLines, 1), null, -1);
                                    addItem(31, 1, lookupText(118, helpLines, 1), null, -1);
                                    addItem(31, 2, lookupText(119, helpLines, 1), null, -1);
                                    addItem(31, 3, lookupText(120, helpLines, 1), null, -1);
                                    addItem(31, 4, lookupText(121, helpLines, 1), null, -1);
                                    addItem(31, 5, lookupText(122, helpLines, 1), null, -1);
                                    addItem(31, 6, lookupText(123, helpLines, 1), null, -1);
                                    addItem(31, 7, lookupText(124, helpLines, 1), null, -1);
                                    addItem(31, 8, lookupText(125, helpLines, 1), null, -1);
                                    addItem(31, 9, lookupText(126, helpLines, 1), null, -1);
                                }
                            }
                            else
                            {
                                addHeader(31, -2, lookupText(84, helpLines, 1), -2, 36, cachedFrameA, altStateZ);

                                addItem(31, 5, lookupText(112, helpLines, 1), null, -1);
                                addItem(31, 6, lookupText(113, helpLines, 1), null, -1);
                                addItem(31, 7, lookupText(114, helpLines, 1), null, -1);
                                addItem(31, 8, lookupText(115, helpLines, 1), null, -1);
                                addItem(31, 9, lookupText(116, helpLines, 1), null, -1);
                            }

                            screen = build();

                            // Only CNG preselects slot 5 and returns at once. Other modes break
                            // and return the screen that was just built.
                            if (getMode().equals("CNG"))
                            {
                                screen.setSelected(5);
                                return screen;
                            }
                            break;

                        case 32:
                        {
                            // The selected slot picks the parameter text. It uses 112 to 116 for
                            // slots 5 to 9 in IPC mode and 117 to 126 for slots 0 to 9 in SPR and
                            // NXT. A slot outside those ranges leaves params[0] null.
                            int slot = this.selectedSlot;

                            if (!getMode().equals("SPR") && !getMode().equals("NXT"))
                            {
                                if (getMode().equals("IPC"))
                                {
                                    char[][] params = new char[1][];

                                    switch(slot)
                                    {
                                        case 5:
                                            params[0] = lookupText(112, helpLines, 1);
                                            break;
                                        case 6:
                                            params[0] = lookupText(113, helpLines, 1);
                                            break;
                                        case 7:
                                            params[0] = lookupText(114, helpLines, 1);
                                            break;
                                        case 8:
                                            params[0] = lookupText(115, helpLines, 1);
                                            break;
                                        case 9:
                                            params[0] = lookupText(116, helpLines, 1);
                                            break;
                                        default:
                                            break;
                                    }

                                    addHeader(32, -3, null, -2, 31, aboutObject, altStateZ);
                                    addItem(32, 0, lookupText(111, helpLines, 1), params, -1);

                                    return build();
                                }

                                // Modes other than IPC, SPR and NXT show text 77 with no slot
                                // parameter.
                                addHeader(32, -3, null, -2, 31, aboutObject, altStateZ);
                                addItem(32, 0, lookupText(77, helpLines, 1), null, -1);

                                return build();
                            }

                            char[][] params = new char[1][];

                            switch(slot)
                            {
                                case 0:
                                    params[0] = lookupText(117, helpLines, 1);
                                    break;
                                case 1:
                                    params[0] = lookupText(118, helpLines, 1);
                                    break;
                                case 2:
                                    params[0] = lookupText(119, helpLines, 1);
                                    break;
                                case 3:
                                    params[0] = lookupText(120, helpLines, 1);
                                    break;
                                case 4:
                                    params[0] = lookupText(121, helpLines, 1);
                                    break;
                                case 5:
                                    params[0] = lookupText(122, helpLines, 1);
                                    break;
                                case 6:
                                    params[0] = lookupText(123, helpLines, 1);
                                    break;
                                case 7:
                                    params[0] = lookupText(124, helpLines, 1);
                                    break;
                                case 8:
                                    params[0] = lookupText(125, helpLines, 1);
                                    break;
                                case 9:
                                    params[0] = lookupText(126, helpLines, 1);
                                    break;
                                default:
                                    break;
                            }

                            addHeader(32, -3, null, -2, 31, aboutObject, altStateZ);
                            addItem(32, 0, lookupText(107, helpLines, 1), params, -1);

                            return build();
                        }

                        case 33:
                            addHeader(33, -3, null, -2, -3, aboutObject, altStateZ);
                            addItem(33, 0, lookupText(91, helpLines, 1), null, -1);
                            return build();

                        case 34:
                            addHeader(34, -3, null, -2, -3, altStateY, altStateZ);
                            addItem(34, 0, lookupText(90, helpLines, 1), null, -1);
                            return build();

                        case 35:
                        {
                            // The IPC title differs from the title used in all other modes.
                            if (getMode().equals("IPC"))
                            {
                                addHeader(35, -9, lookupText(127, helpLines, 1), -2, 36, null, altStateZ);
                            }
                            else
                            {
                                addHeader(35, -9, lookupText(128, helpLines, 1), -2, 36, null, altStateZ);
                            }

                            // Rows are numbered from 1, so row ids start at 1. Id 0 is used only
                            // for the empty-list message.
                            if (super.infoList.count != 0)
                            {
                                int count = super.infoList.count;

                                for (int i = 0; i < count; i++)
                                {
                                    addItem(35, i + 1, formatEntry(i + 1, super.infoList.names[i].toCharArray(),
                                            super.infoList.scores[i]), null, -1);
                                }
                            }
                            else
                            {
                                addItem(35, 0, lookupText(108, helpLines, 1), null, -1);
                            }

                            // Banner text is wrapped 6 pixels narrower than the panel. A nonzero
                            // user rank fills the placeholder in text 95. For example, rank 12
                            // supplies "12".
                            int width = panelWidth() - 6;

                            if (super.infoList.userRank != 0)
                            {
                                char[][] params = {new StringBuffer().append("").append(super.infoList.userRank)
                                        .toString().toCharArray()};

                                bannerLines = BaseCanvas.wrapText(textPanel, lookupText(95, helpLines, 1), width, params);
                            }
                            else
                            {
                                bannerLines = BaseCanvas.wrapText(textPanel, lookupText(96, helpLines, 1), width, null);
                            }

                            return build();
                        }

                        case 36:
                            if (!getMode().equals("SPR") && !getMode().equals("NXT"))
                            {
                                if (!getMode().equals("CNG"))
                                {
                                    addHeader(36, -2, lookupText(80, helpLines, 1), -2, 5, cachedFrameA, altStateZ);
                                }
                                else
                                {
                                    addHeader(36, -2, lookupText(76, helpLines, 1), -2, 5, cachedFrameA, altStateZ);
                                }
                            }
                            else
                            {
                                addHeader(36, -2, lookupText(59, helpLines, 1), -2, 5, cachedFrameA, altStateZ);
                            }

                            // The first two rows differ by mode. IPC gets 89 and 83, SPR and NXT
                            // get 89 and 63, and the rest get the label text and 63.
                            if (!getMode().equals("IPC"))
                            {
                                if (!getMode().equals("SPR") && !getMode().equals("NXT"))
                                {
                                    addItem(36, 0, lookupText(21, labels, 0), null, -1);
                                    addItem(36, 1, lookupText(63, helpLines, 1), null, -1);
                                }
                                else
                                {
                                    addItem(36, 0, lookupText(89, helpLines, 1), null, -1);
                                    addItem(36, 1, lookupText(63, helpLines, 1), null, -1);
                                }
                            }
                            else
                            {
                                addItem(36, 0, lookupText(89, helpLines, 1), null, -1);
                                addItem(36, 1, lookupText(83, helpLines, 1), null, -1);
                            }

                            if (!getMode().equals("SPR") && !getMode().equals("NXT"))
                            {
                                if (getMode().equals("CNG"))
                                {
                                    addItem(36, 3, lookupText(105, helpLines, 1), null, -1);
                                }
                            }
                            else
                            {
                                addItem(36, 3, lookupText(62, helpLines, 1), null, -1);

                                // Only SPR gets row 2. Row 3 appears for SPR, NXT and CNG, and row
                                // 4 always appears.
                                if (getMode().equals("SPR"))
                                {
                                    addItem(36, 2, lookupText(60, helpLines, 1), null, -1);
                                }
                            }

                            addItem(36, 4, lookupText(6, labels, 0), null, 5);

                            return build();

                        case 37:
                            if (!getMode().equals("SPR") && !getMode().equals("NXT")
                                    && !getMode().equals("CNG"))
                            {
                                break;
                            }

                            addHeader(37, -3, null, -2, -3, altStateY, altStateZ);
                            // The header is registered under state 37, but the item is added under
                            // id 38. Items are keyed by their first argument, so changing either
                            // number changes which screen the text is attached to.
                            addItem(38, 0, lookupText(106, helpLines, 1), null, -1);

                            return build();

                        case 38:
                        {
                            if (!getMode().equals("SPR") && !getMode().equals("NXT")
                                    && !getMode().equals("CNG"))
                            {
                                break;
                            }

                            addHeader(38, -3, lookupText(62, helpLines, 1), -3, 36, null, altStateZ);

                            // The header text goes first, then a blank line, then the names. Each
                            // name is preceded by a space when it is first and by a comma
                            // otherwise. For example, names A, B and C produce " A,B,C". An empty
                            // name list leaves just the header and the blank line.
                            StringBuffer builder = new StringBuffer();

                            builder.insert(0, lookupText(64, helpLines, 1));
                            builder.append("\n\n");

                            // Comma-separated list of entries
                            for (int i = 0; i < BaseCanvas.entryNames.length; i++)
                            {
                                String entry = BaseCanvas.entryNames[i];

                                if (i != 0)
                                {
                                    builder.append(',');
                                }
                                else
                                {
                                    builder.append(' ');
                                }

                                builder.append(entry);
                            }

                            char[] text = new char[builder.length()];
                            builder.getChars(0, builder.length(), text, 0);

                            addItem(38, 0, text, null, -1);

                            return build();
                        }

                        case 39:
                            if (!getMode().equals("SPR") && !getMode().equals("NXT")
                                    && !getMode().equals("CNG"))
                            {
                                break;
                            }

                            addHeader(39, -3, null, -3, 36, altStateY, altStateZ);
                            addItem(39, 0, lookupText(65, helpLines, 1), null, -1);

                            return build();

                        case 43:
                            addHeader(43, -3, null, -1, -1, cachedFrameB, cachedFrameC);
                            addItem(43, 0, lookupText(19, labels, 0), null, -1);
                            return build();

                        case 44:
                            addHeader(44, -3, null, -2, -3, altStateY, null);
                            addItem(44, 0, lookupText(16, labels, 0), null, -1);
                            return build();

                        case 45:
                            addHeader(45, -3, null, -2, -3, altStateY, null);

                            // A null status falls back to help text 17, and otherwise the status
                            // is shown as is.
                            if (super.statusText == null)
                            {
                                addItem(45, 0, lookupText(17, helpLines, 1), null, -1);
                            }
                            else
                            {
                                addItem(45, 0, super.statusText, null, -1);
                            }

                            return build();

                        default:
                            break;
                    }
                }
                break;
        }

        return screen;
    }
}
