package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The canvas the game draws on: runs the frame loop, keeps the keys, the screen size and the
 * menu, text, sound, saved data and online services that GameScreen calls.
 */
public abstract class BaseCanvas extends Canvas {
    int width;
    int height;
    int screenWidth;
    int screenHeight;
    int viewHeight;
    boolean running;
    // key actions: 0-9 digits, 10 star, 11 pound, 14 fire, 15 up, 16 down, 17 left, 18 right,
    // 21 left soft key, 22 right soft key
    int keysDown;
    /**
     * keysHit and keysUp are this frame's copies. The latched sets gather the key events that come
     * between frames.
     */
    int keysHit;
    int keysUp;
    int keysUpLatched;
    int keysLatched;

    BaseCanvas() {
        setFullScreenMode(true);
        // Sets the sizes before any sizeChanged event arrives, so layout can use them from the
        // first frame.
        sizeChanged(getWidth(), getHeight());
    }

    public abstract void update(int elapsed);

    abstract void render(Graphics g);

    abstract Sprite openMenu(int kind);

    public abstract int mapKeyToAction(int key);

    abstract void handleCommand(Sprite menu, int screenId, Object cmd);

    public abstract void handleCommand(String code);

    protected void paint(Graphics g) {
        render(g);
    }

    protected void sizeChanged(int w, int h) {
        width = screenWidth = baseWidth = w;
        height = screenHeight = viewHeight = h;
    }

    /** The frame loop: one update and one repaint every 40 ms or so, until stopped. */
    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            // Capped at 100 ms, so a stall (a pause, a slow frame) moves play on by at most 100 ms
            // at once.
            int elapsed = (int) Math.min(now - last, 100);
            last = now;
            // key events (and the codes they complete) wait while a frame is updated
            synchronized (this) {
                // A press is latched until the next frame takes it, so a tap let go before that
                // frame still counts once.
                keysHit = keysLatched;
                keysLatched = 0;
                keysUp = keysUpLatched;
                keysUpLatched = 0;
                update(elapsed);
            }
            repaint();
            serviceRepaints();
            // Sleeps what is left of the 40 ms, but always at least 5 ms, so that key events and
            // the worker threads get to run.
            long rest = 40 - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    int keyAction(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            // A digit becomes the type mapCodeToType gives it when that type has an action.
            // Otherwise it stays the digit 0-9.
            int type = GameScreen.mapCodeToType(keyCode - KEY_NUM0);
            return type != -1 && mapKeyToAction(type) != -1 ? type : keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 10;
            case KEY_POUND:
                return 11;
            // -6 and -7 are taken as the left and right soft keys.
            case -6:
                return 21;
            case -7:
                return 22;
        }
        int action = 0;
        // getGameAction throws for a code that is no key. Such a code gets no action.
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
            case FIRE:
                return 14;
            case UP:
                return 15;
            case DOWN:
                return 16;
            case LEFT:
                return 17;
            case RIGHT:
                return 18;
        }
        return -1;
    }

    /**
     * A press sets its action, and the digit that GameScreen.mapKeyToAction gives for it; the
     * keypad's 2, 4, 5, 6 and 8 are also the arrows and FIRE, except where a screen takes text.
     */
    protected synchronized void keyPressed(int keyCode) {
        typeKey(keyCode);
        int action = keyAction(keyCode);
        if (action != -1) {
            keysDown |= 1 << action;
            keysLatched |= 1 << action;
            int digit = mapKeyToAction(action);
            if (digit != -1) {
                // The digit is only latched, not held: isKeyDown sees it for one frame, and its
                // release is never reported.
                keysLatched |= 1 << digit;
            }
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        int action = keyAction(keyCode);
        if (action != -1) {
            keysDown &= ~(1 << action);
            // Latched like a press, so a press and a release within one frame are both seen.
            keysUpLatched |= 1 << action;
        }
    }

    /** True in the frame in which the key was pressed. */
    boolean isKeyPressed(int action) {
        return (keysHit & 1 << action) != 0;
    }

    /** True while the key is held. */
    boolean isKeyDown(int action) {
        // keysHit is included so that a tap already released still reads as held in the frame that
        // takes it.
        return ((keysDown | keysHit) & 1 << action) != 0;
    }

    boolean isPressed(int action) {
        return isKeyDown(action);
    }

    /** True when the key was let go in this frame: play takes a key as held until then. */
    boolean wasPressed(int action) {
        return (keysUp & 1 << action) != 0;
    }

    static boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // Strict comparisons: boxes that only share an edge do not intersect, since right and
        // bottom lie outside the box.
        return left1 < right2 && left2 < right1 && top1 < bottom2 && top2 < bottom1;
    }

    // ---- play state that GameScreen reaches through super
    void setEffectActive(int slot, boolean on) {
    }

    // ---- menus, screens, texts and fonts
    Sprite building;
    Sprite menu;
    int screenId;
    // the soft keys' labels, which are also the commands a menu resolves
    Object leftLabel;
    Object rightLabel;
    long screenTime;
    long tickTime;
    /** The item each screen had highlighted when it was left, so that it comes back there. */
    int[] selections = new int[56];
    /** The item the next screen built starts on (selectIndex), -1 for the one it had. */
    int nextSelection = -1;
    /** The height of the text or list that layoutMenu laid out; its text block is centred in it. */
    int layoutHeight;
    /** The lower edge the menu's items are stacked above while the curtain moves sideways. */
    int dialogBottom;
    /** The curtain: 6 (and 7) none; 0 drops, 1 opens, 2 closes, 3 lifts before a level loads. */
    int transition;
    int transitionTime;
    int transitionX;
    int transitionY;
    int baseWidth;

    /**
     * Starts a new screen: its id, type, title, soft key targets and commands. A soft key whose
     * target is -3 has no command: it shows no label and does nothing.
     */
    void addHeader(int id, int type, char[] title, int leftTarget, int rightTarget, Object leftCmd, Object rightCmd) {
        // A requested item comes first, then the item shown when this very screen is rebuilt, then
        // the one it had when it was left.
        int selected = nextSelection != -1 ? nextSelection : id == screenId ? menu.getSelectedIndex() : selections[id];
        nextSelection = -1;
        building = new Sprite(true);
        // The slots are id, type, selected item, left and right targets, timeout (-1 none), tick
        // period (-1 none) and first shown line.
        building.state = new Object[]{new int[]{id, type, selected, leftTarget, rightTarget, -1, -1, 0}};
        building.lines = title == null ? null : wrapText(textFont, title, getInnerWidth(), null);
        building.leftCommand = leftTarget == -3 ? null : leftCmd;
        building.rightCommand = rightTarget == -3 ? null : rightCmd;
        building.items = new char[0][][];
        building.itemIds = new int[0];
        building.targets = new int[0];
    }

    /** Adds an item: its text with the params put in, wrapped into lines, and its target. */
    void addItem(int screen, int id, char[] text, Object params, int target) {
        Sprite s = building;
        int count = s.items.length;
        // Grown by one per item, so items, itemIds and targets always have the same length.
        char[][][] items = new char[count + 1][][];
        int[] ids = new int[count + 1];
        int[] targets = new int[count + 1];
        System.arraycopy(s.items, 0, items, 0, count);
        System.arraycopy(s.itemIds, 0, ids, 0, count);
        System.arraycopy(s.targets, 0, targets, 0, count);
        // A null text is wrapped as empty text, which gives one empty line.
        items[count] = wrapText(textFont, text == null ? new char[0] : text, getInnerWidth(), (char[][]) params);
        ids[count] = id;
        targets[count] = target;
        s.items = items;
        s.itemIds = ids;
        s.targets = targets;
    }

    /**
     * Finishes the screen being built and returns it. A screen built again while it is shown (a
     * countdown, a changed label) replaces the one shown at once.
     */
    Sprite build() {
        Sprite s = building;
        int selected = s.getSelectedIndex();
        // An item count that fell below the remembered selection puts the highlight back on the
        // first item.
        s.setSelected(selected < s.getItemCount() ? selected : 0);
        // Replaces the shown screen only while the screen being built is the current one, so
        // building another screen leaves the display as it is.
        if (s.getId() == screenId && menu.getId() == screenId) {
            setCurrent(s);
        }
        return s;
    }

    /** Builds a screen and makes it the current one. */
    void showScreen(int id) {
        // Saved before screenId changes, so it is the screen being left that remembers its item.
        selections[screenId] = menu.getSelectedIndex();
        // openMenu runs while screenId is still the old screen, so addHeader uses the remembered
        // item, not the highlight shown.
        Sprite s = openMenu(id);
        screenId = id;
        setCurrent(s);
        dialogBottom = getContentBottom();
        screenTime = 0;
        tickTime = 0;
    }

    private void setCurrent(Sprite s) {
        menu = s;
        leftLabel = s.leftCommand;
        rightLabel = s.rightCommand;
    }

    /** Runs the highlighted item: opens its target screen, or hands it to handleCommand. */
    void activateSelected() {
        int index = menu.getSelectedIndex();
        // A screen without items, or a selection past its items, runs nothing.
        if (menu.targets == null || index >= menu.targets.length) {
            return;
        }
        int target = menu.targets[index];
        // Targets 0 and up open that screen, and -1 hands the item's id to handleCommand. Any
        // other target does nothing here.
        if (target >= 0) {
            showScreen(target);
        } else if (target == -1) {
            handleCommand(menu, screenId, new Integer(menu.itemIds[index]));
        }
    }

    /** The next screen built starts with this item highlighted. */
    void selectIndex(int index) {
        nextSelection = index;
    }

    /** Ends the layout of the screen left (its scrolling), before the next is laid out. */
    void closeMenu() {
        sliderIndex = -1;
    }

    /** Ends the current screen's wait: its timeout does not come again. */
    void closeDialog() {
        menu.setTimeout(-1);
    }

    abstract void handleBack();

    /** An interruption (a call, the phone's menu) pauses play or the timed screens. */
    protected void hideNotify() {
        handleBack();
    }

    /** Starts a curtain step (0 to 5; 6 none), which update moves on. */
    void setTransition(int step) {
        transition = step;
        transitionTime = 0;
    }

    /**
     * Puts the params into the text (%0 is params[0], %1 params[1], ...) and breaks it into lines
     * at '\n' and, where a line would be wider than width, at its last space that fits.
     */
    static char[][] wrapText(Sprite font, char[] text, int width, char[][] params) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < text.length; i++) {
            // Only one digit follows '%', so %0 to %9 can be replaced. A '%' at the end, or one
            // whose number has no param, stays in the text.
            int param = i + 1 < text.length && text[i] == '%' ? text[i + 1] - '0' : -1;
            if (params != null && param >= 0 && param < params.length) {
                // A null param is left out, but its %n is still removed: "%1 pts" with params
                // {"a", "7"} gives "7 pts".
                if (params[param] != null) {
                    buffer.append(params[param]);
                }
                i++;
            } else {
                buffer.append(text[i]);
            }
        }
        char[] all = buffer.toString().toCharArray();
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        for (int i = 0; i <= all.length; i++) {
            boolean end = i == all.length || all[i] == '\n';
            if (end || all[i] == ' ') {
                // On passing the width, the line breaks at the last space before. A single word
                // wider than width stays whole on its own line.
                if (space >= start && font.charsWidth(all, start, i - start) > width) {
                    lines.addElement(new String(all, start, space - start));
                    start = space + 1;
                }
                if (end) {
                    // Every '\n' and the end close a line, so a trailing '\n' gives an empty last
                    // line.
                    lines.addElement(new String(all, start, i - start));
                    start = i + 1;
                }
                space = i;
            }
        }
        char[][] result = new char[lines.size()][];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((String) lines.elementAt(i)).toCharArray();
        }
        return result;
    }

    /** Text id from table t (0: ids 1-43, 1: ids 44-139, 2: ids 140 on), as loadText gave it. */
    char[] lookupText(int id, char[][] table, int t) {
        // Ids are counted from each table's first id: id 44 of table 1, and id 140 of table 2, are
        // both entry 0.
        return table[id - (t == 0 ? 1 : t == 1 ? 44 : 140)];
    }

    /**
     * Lays out the text (types -3, -6, -7, -10: rows are lines) or list (-8, -9: rows are
     * entries) of the screen being opened: the rows that fit in height show, and the slider in
     * sliderData slot 0 (value, step, maximum, row height, row count, previous value, vertical,
     * paging) scrolls them; UP and DOWN move it.
     */
    void layoutMenu(int height, char[][][] items, int rowHeight, int first, boolean paging) {
        int rows = 0;
        for (int i = 0; i < items.length; i++) {
            rows += items[i].length;
        }
        // At least one row shows, even when height is less than a row. For example, height 100 and
        // rows of 20 show 5 rows, and 12 rows can scroll to row 7.
        int shown = Math.max(1, height / rowHeight);
        layoutHeight = height;
        // Each slot takes 8 shorts, found at sliderIndex << 3. Every value is cast to a short.
        sliderIndex = 0;
        sliderData[0] = (short) first;
        sliderData[1] = (short) shown;
        sliderData[2] = (short) Math.max(0, rows - shown);
        sliderData[3] = (short) rowHeight;
        sliderData[4] = (short) rows;
        sliderData[5] = (short) first;
        sliderData[6] = 0;
        sliderData[7] = (short) (paging ? 1 : 0);
    }

    int getVisibleRows() {
        // While sliderIndex is -1, nothing was laid out: no rows show, and the view counts as both
        // at the top and at the bottom.
        return sliderIndex == -1 ? 0 : sliderData[(sliderIndex << 3) + 1];
    }

    int getScrollRow() {
        return sliderIndex == -1 ? 0 : sliderData[sliderIndex << 3];
    }

    boolean isAtTop() {
        return getScrollRow() == 0;
    }

    boolean isAtBottom() {
        return sliderIndex == -1 || getScrollRow() >= sliderData[(sliderIndex << 3) + 2];
    }

    int getScreenWidth() {
        return screenWidth;
    }

    /** A text line's height: the font's and 3 pixels of gap. */
    int getFontHeight() {
        // With a 16-pixel font, a line is 19 pixels, a one-line panel 22 and a list row 25.
        return textFont.getHeight() + 3;
    }

    int getHalfFontHeight() {
        return getFontHeight() >> 1;
    }

    /** A one-line row of a list: its panel (panelHeightFor(1)) and 3 pixels of gap. */
    int getFontAdvance() {
        return textFont.getHeight() + 9;
    }

    /** The height of a panel holding the given number of lines. */
    int panelHeightFor(int lines) {
        return lines * textFont.getHeight() + 6;
    }

    /** The width texts are wrapped to. */
    int getInnerWidth() {
        // On a 240-pixel screen, texts wrap to 210 pixels and panels are 216 wide.
        return screenWidth - 30;
    }

    /** The width of a list's panels: the text and 3 pixels each side. */
    int getPanelWidth() {
        return getInnerWidth() + 6;
    }

    /** The top of the soft key bar at the bottom of the screen. */
    int getAvailableHeight() {
        return screenHeight - getFontAdvance();
    }

    /** The lower edge of a list: its down arrow sits here, above the soft key bar. */
    int getContentBottom() {
        // On a 320-pixel screen with a 16-pixel font, the soft key bar starts at 295 and the list
        // ends at 276.
        return getAvailableHeight() - getFontHeight();
    }

    /** A panel behind a text or item; the selected item's stands out. */
    void drawPanel(Graphics g, int x, int y, int w, int h, boolean selected) {
        g.setColor(selected ? 0xC86414 : 0x24345C);
        g.fillRect(x, y, w, h);
        g.setColor(selected ? 0xFFE0A0 : 0x7088C0);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** The menus' backdrop, and the curtain while it moves. */
    void drawDialogBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0x701010);
        // Steps 0 and 3 cover the screen from the top down to transitionY. Steps 1 and 2 cover it
        // from the left, leaving transitionX uncovered at the right.
        if (transition == 0 || transition == 3) {
            g.fillRect(0, 0, screenWidth, transitionY);
        } else if (transition == 1 || transition == 2) {
            g.fillRect(0, 0, screenWidth - transitionX, screenHeight);
        }
    }

    short[] sliderData;
    void setEnabled(boolean on) {
    }

    /** The codes registered with addCode, and the '#' and digits typed since the last '#'. */
    Vector codes = new Vector();
    String typed = "";

    /** Registers a code: typing it hands this very String to GameScreen.handleCommand(String). */
    void addCode(String code) {
        codes.addElement(code);
    }

    /**
     * Follows the '#' and digit keys typed: '#' starts a code, and once the keys spell a
     * registered code, that code is handed to handleCommand; keys that lead to no code drop it.
     */
    void typeKey(int keyCode) {
        if (keyCode == KEY_POUND) {
            // '#' always starts over, even in the middle of a code.
            typed = "#";
        } else if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 && typed.length() != 0) {
            // Digits count only after a '#'. KEY_NUM0 to KEY_NUM9 are the char codes of '0' to
            // '9', so the digit itself is appended.
            typed = typed + (char) keyCode;
        } else {
            // Other keys leave the code typed so far untouched.
            return;
        }
        boolean leads = false;
        for (int i = 0; i < codes.size(); i++) {
            String code = (String) codes.elementAt(i);
            // The first registered code that matches wins. A code that begins another code is
            // matched before the longer one can be completed.
            if (code.equals(typed)) {
                typed = "";
                handleCommand(code);
                return;
            }
            leads |= code.startsWith(typed);
        }
        // A sequence that begins no registered code is dropped, so the next '#' starts afresh.
        if (!leads) {
            typed = "";
        }
    }
    int hoverIndex;
    int pressIndex;
    char[] digitChars;
    char[][] keyChars;
    int maxDigits;
    int maxTextLength;
    Sprite textFont;
    int sliderIndex;
    /** Drops the last digit typed (LEFT on a digit entry). */
    void deleteDigit() {
        // With nothing typed, nothing is removed, but the entry screen is still rebuilt.
        if (passwordText.length != 0) {
            char[] text = new char[passwordText.length - 1];
            System.arraycopy(passwordText, 0, text, 0, text.length);
            passwordText = text;
        }
        textChanged();
    }

    /** Shows the text typed: builds the entry screen again, with the soft keys its text gives. */
    void textChanged() {
        openMenu(screenId);
    }

    /** Drops the last letter typed (LEFT, or the Clear key), ending the letter being picked. */
    void deleteChar() {
        if (inputText.length != 0) {
            char[] text = new char[inputText.length - 1];
            System.arraycopy(inputText, 0, text, 0, text.length);
            inputText = text;
        }
        // The next key starts a new letter instead of cycling the one just removed.
        activeKey = -1;
        keyCharIndex = 0;
        composing = false;
        textChanged();
    }
    int activeKey;
    int keyCharIndex;
    boolean composing;
    int keyTimer;
    boolean inputLocked;
    /** True while a key's letters are still being cycled: the name typed is not final yet. */
    boolean isEditing() {
        return composing;
    }
    void removeItem(int screen, int item) {
    }

    /** True when the text is full: no caret is shown after it. */
    boolean isTextFull() {
        return inputText.length >= maxTextLength;
    }

    // ---- saved data
    // One record store: record 1 holds the settings (saveSettings/loadSettings), record 2 the progress, the
    // high-score table and the name (save/load).
    static final String STORE = "save";

    abstract void saveSettings(DataOutputStream stream);

    abstract void loadSettings(DataInputStream stream);

    abstract void save(DataOutputStream stream);

    abstract void load(DataInputStream stream);

    /** Writes the settings (saveSettings) and the progress (save) back to the record store. */
    void writeRecords() {
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                // Ids go 1 then 2: addRecord gives the next free id, so in a new store the
                // settings land in record 1 and the progress in record 2.
                for (int id = 1; id <= 2; id++) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream stream = new DataOutputStream(bytes);
                    if (id == 1) {
                        saveSettings(stream);
                    } else {
                        save(stream);
                    }
                    byte[] data = bytes.toByteArray();
                    if (store.getNumRecords() < id) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(id, data, 0, data.length);
                    }
                }
            } finally {
                // Closed in finally, so that a failure while writing leaves no open store behind.
                store.closeRecordStore();
            }
        } catch (Throwable failure) {
            throw rethrow(failure);
        }
    }

    /** The stored record, or null before it was first written. */
    byte[] readRecord(int id) {
        try {
            // Opened with create set: reading before any write makes an empty store and gives
            // null.
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                return store.getNumRecords() < id ? null : store.getRecord(id);
            } finally {
                store.closeRecordStore();
            }
        } catch (Throwable failure) {
            throw rethrow(failure);
        }
    }

    /** Loader step 6: reads the settings (sound, language) from record 1. */
    void readSettings() {
        byte[] data = readRecord(1);
        if (data != null) {
            loadSettings(new DataInputStream(new ByteArrayInputStream(data)));
        }
    }

    /** Loader step 7: reads the progress, the high-score table and the name from record 2. */
    void readProgress() {
        byte[] data = readRecord(2);
        if (data != null) {
            load(new DataInputStream(new ByteArrayInputStream(data)));
        }
    }

    static boolean hasContinue() {
        return false;
    }

    /** The player's name kept for the next entry, empty when none; a copy to edit when asked. */
    char[] getNameChars(boolean copy) {
        // A name never set reads as empty text, never as null.
        char[] name = nameChars != null ? nameChars : new char[0];
        if (copy) {
            char[] edit = new char[name.length];
            System.arraycopy(name, 0, edit, 0, name.length);
            return edit;
        }
        return name;
    }

    void setOptionEnabled(boolean on) {
        optionEnabled = on;
    }

    /** Passes any failure on unchecked, so that `throw rethrow(e)` ends the caller. */
    RuntimeException rethrow(Throwable failure) {
        if (failure instanceof RuntimeException) {
            return (RuntimeException) failure;
        }
        // Checked failures keep only their text in the wrapper.
        return new RuntimeException(failure.toString());
    }

    char[] nameChars;
    int nameValue;
    boolean optionEnabled;

    // ---- sound
    /** One player per sound slot (loader step 3); null where the slot is empty or cannot play. */
    Player[] players;
    /** The slot played last, -1 before any. */
    int currentPlayer;
    /** The mode (priority) of the sound played last. */
    int playerPriority;
    Object playerLock;

    /**
     * A prefetched player for the sound data, or null when the device cannot play it, so that
     * loading goes on without that sound.
     */
    static Player createPlayer(ByteArrayInputStream stream, String type) {
        try {
            Player player = Manager.createPlayer(stream, type);
            // Prefetched here, so a sound that cannot be made ready is dropped while loading
            // instead of failing each time it plays.
            player.prefetch();
            return player;
        } catch (Throwable e) {
            return null;
        }
    }

    Player getPlayer(int slot) {
        return players[slot];
    }

    /**
     * Plays a slot once from its start, when sound is on. The mode is a priority (1 a switch or
     * jingle, 2 a shot, 3 an explosion): a sound still playing with a higher mode is not cut,
     * otherwise it is stopped for the new one.
     */
    void playSound(int slot, int mode) {
        Player player = getPlayer(slot);
        if (!optionEnabled || player == null) {
            return;
        }
        synchronized (playerLock) {
            try {
                // Only a sound still playing is weighed. A sound of equal mode cuts it; only a
                // lower mode is dropped.
                if (currentPlayer != -1 && players[currentPlayer].getState() == Player.STARTED) {
                    if (mode < playerPriority) {
                        return;
                    }
                    players[currentPlayer].stop();
                    // Rewound so that the stopped slot plays from its start the next time.
                    players[currentPlayer].setMediaTime(0);
                }
                currentPlayer = slot;
                playerPriority = mode;
                player.start();
            } catch (Exception e) {
                // a player the device cannot start stays silent
            }
        }
    }

    // ---- online
    /** The names of the players the service holds, as last received (screen 38). */
    static String[] entryNames = new String[0];
    /** The last answer's status text; null when there was none (screen 45 then shows text 17). */
    char[] statusText;
    /** The last answer's status: above 0 ok, -39 to 0 no answer, -40 and below refused. */
    int statusCode;
    /** True while an exchange runs; the main menu then leaves out Online. */
    boolean locked;
    BackgroundTask worker;
    /** The last ranking received (screen 35). */
    BackgroundTask lastRanking;
    /** True while the player's score is still to be sent with the next exchange. */
    boolean submitPending;
    /**
     * The text entry's fields: the name (type -4 screens: 20, the login form 26) and the digits
     * (type -5: the login form's password, 27).
     */
    char[] inputText;
    char[] passwordText;

    /** Online is offered when the JAD names the service's address. */
    boolean isConnected() {
        return AppHolder.midlet.getAppProperty("Online-URL") != null;
    }

    /** The operator mode from the JAD: IPC, SPR, NXT or CNG. */
    String getMode() {
        return AppHolder.midlet.getAppProperty("Online-Mode");
    }

    /** Shows the error screen (45) for a status code; its OK goes on to the caller's onError. */
    void showError(int code) {
        statusCode = code;
        statusText = null;
        showScreen(45);
    }

    /** Whether a score stays out of the local high-score table (GameScreen, "saved data"). */
    abstract boolean checkScore(int score);

    /**
     * The names of the players as last received from the service; empty before the first
     * exchange. The callers pass false: none asks for more than the names already held.
     */
    String[] getEntries(boolean refresh) {
        return entryNames;
    }

    /** The login form's name (true) or password (false), shown after a label. */
    char[] selectSuffixLabel(boolean name) {
        return name ? inputText : passwordText;
    }
}
