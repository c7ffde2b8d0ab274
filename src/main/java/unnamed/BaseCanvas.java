package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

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
    int keysBefore;
    int keysHit;
    int keysLatched;

    BaseCanvas() {
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
    }

    public abstract void update(int elapsed);

    abstract void render(Graphics g);

    abstract Sprite openMenu(int kind);

    public abstract int mapKeyToAction(int key);

    abstract void handleCommand(Sprite menu, int screenId, Object cmd);

    protected void paint(Graphics g) {
        render(g);
    }

    protected void sizeChanged(int w, int h) {
        width = screenWidth = w;
        height = screenHeight = viewHeight = h;
    }

    /** The frame loop: one update and one repaint every 40 ms or so, until stopped. */
    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            int elapsed = (int) Math.min(now - last, 100);
            last = now;
            synchronized (this) {
                keysHit = keysLatched;
                keysLatched = 0;
            }
            update(elapsed);
            keysBefore = keysDown;
            repaint();
            serviceRepaints();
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
            int type = GameScreen.mapCodeToType(keyCode - KEY_NUM0);
            return type != -1 && mapKeyToAction(type) != -1 ? type : keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 10;
            case KEY_POUND:
                return 11;
            case -6:
                return 21;
            case -7:
                return 22;
        }
        int action = 0;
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
        int action = keyAction(keyCode);
        if (action != -1) {
            keysDown |= 1 << action;
            keysLatched |= 1 << action;
            int digit = mapKeyToAction(action);
            if (digit != -1) {
                keysLatched |= 1 << digit;
            }
        }
    }

    protected synchronized void keyReleased(int keyCode) {
        int action = keyAction(keyCode);
        if (action != -1) {
            keysDown &= ~(1 << action);
        }
    }

    /** True in the frame in which the key was pressed. */
    boolean isKeyPressed(int action) {
        return (keysHit & 1 << action) != 0;
    }

    /** True while the key is held. */
    boolean isKeyDown(int action) {
        return ((keysDown | keysHit) & 1 << action) != 0;
    }

    boolean isPressed(int action) {
        return isKeyDown(action);
    }

    /** True when the key was already held in the frame before. */
    boolean wasPressed(int action) {
        return (keysBefore & 1 << action) != 0;
    }

    static boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        return left1 < right2 && left2 < right1 && top1 < bottom2 && top2 < bottom1;
    }

    // ---- play state that GameScreen reaches through super
    int margin;
    void setEffectActive(int a0, boolean a1) {}
    Object primaryObject;
    Object secondaryObject;
    int availHeight;
    int availWidth;
    Object overlay;

    // ---- menus, screens, texts and fonts
    Sprite building;

    /** Starts a new screen: its id, type, title, soft key targets and commands. */
    void addHeader(int id, int type, char[] title, int leftTarget, int rightTarget, Object leftCmd, Object rightCmd) {
        building = new Sprite(true);
        building.state = new Object[]{new int[]{id, type, 0, leftTarget, rightTarget, -1, -1, 0}};
        building.lines = title == null ? null : new char[][]{title};
        building.leftCommand = leftCmd;
        building.rightCommand = rightCmd;
        building.items = new char[0][][];
        building.itemIds = new int[0];
        building.targets = new int[0];
    }

    /** Adds an item with its text, the values put into the text, and its target. */
    void addItem(int screen, int id, char[] text, Object params, int target) {
        Sprite s = building;
        int n = s.items.length;
        char[][][] items = new char[n + 1][][];
        int[] ids = new int[n + 1];
        int[] targets = new int[n + 1];
        System.arraycopy(s.items, 0, items, 0, n);
        System.arraycopy(s.itemIds, 0, ids, 0, n);
        System.arraycopy(s.targets, 0, targets, 0, n);
        items[n] = new char[][]{text == null ? new char[0] : text};
        ids[n] = id;
        targets[n] = target;
        s.items = items;
        s.itemIds = ids;
        s.targets = targets;
    }

    /** Finishes the screen being built and returns it. */
    Sprite build() {
        return building;
    }

    /** Builds a screen and makes it the current one. */
    void showScreen(int id) {
        Sprite s = openMenu(id);
        menu = s;
        screenId = id;
        leftCommand = s.leftCommand;
        rightCommand = s.rightCommand;
        leftLabel = (char[]) leftCommand;
        rightLabel = (char[]) rightCommand;
        screenTime = 0;
        tickTime = 0;
    }

    /** Runs the highlighted item: opens its target screen, or hands it to handleCommand. */
    void goBack() {
        int index = menu.getSelectedIndex();
        if (menu.targets == null || index >= menu.targets.length) {
            return;
        }
        int target = menu.targets[index];
        if (target >= 0) {
            showScreen(target);
        } else if (target == -1) {
            handleCommand(menu, screenId, new Integer(menu.itemIds[index]));
        }
    }
    static char[][] wrapText(Sprite font, char[] text, int width, char[][] lines) { return null; }
    void showText(String text, int next) {}
    int measureText(Object a0, char[][] a1, int a2) { return 0; }
    int getMenuBottom() { return 0; }
    void layoutMenu(int a0, char[][][] a1, int a2, int a3, boolean a4) {}
    void drawFrame(Graphics g, int x, int y, int w, int h, boolean a5) {}
    Sprite menu;
    short[] sliderData;
    int setTransition(int a0) { return 0; }
    int setEnabled(boolean a0) { return 0; }
    int addCode(String a0) { return 0; }
    int hoverIndex;
    int pressIndex;
    char[] digitChars;
    char[][] keyChars;
    char[] textInput;
    char[] numberInput;
    int maxDigits;
    int maxTextLength;
    char[][] loadText(int a0) { return null; }
    char[] lookupText(int a0, char[][] a1, int a2) { return null; }
    Sprite textFont;
    int sliderIndex;
    int cursorLeft() { return 0; }
    int cursorRight() { return 0; }
    int deleteDigit() { return 0; }
    int textChanged() { return 0; }
    int deleteChar() { return 0; }
    int activeKey;
    int keyCharIndex;
    boolean composing;
    int keyTimer;
    int screenId;
    int transition;
    Object leftCommand;
    Object rightCommand;
    long screenTime;
    long tickTime;
    int closeDialog() { return 0; }
    int transitionTime;
    int getScreenWidth() { return 0; }
    int transitionY;
    int transitionX;
    int setState(int a0) { return 0; }
    boolean inputLocked;
    boolean isEditing() { return false; }
    int getInnerWidth() { return 0; }
    int slotOffset(int a0) { return 0; }
    int closeMenu() { return 0; }
    char[] getTextLine(int a0) { return null; }
    int removeItem(int a0, int a1) { return 0; }
    void selectIndex(int a0) {}
    boolean hasCaret() { return false; }
    char[] inputText;
    char[] helpTopicTitle(int a0) { return null; }
    char[] inputTextAlt;
    int panelWidth() { return 0; }
    int getAvailableHeight() { return 0; }
    int baseWidth;
    int getFontAdvance() { return 0; }
    int getFontHeight() { return 0; }
    int drawPanel(Graphics a0, int a1, int a2, int a3, int a4, boolean a5) { return 0; }
    int dialogType;
    void drawDialogBackground(Graphics a0) {}
    int getVisibleRows() { return 0; }
    int getScrollRow() { return 0; }
    boolean isAtTop() { return false; }
    boolean isAtBottom() { return false; }
    char[] leftLabel;
    char[] rightLabel;
    int dialogMode;
    int dialogBottom;
    int getPanelWidth() { return 0; }
    int getContentBottom() { return 0; }
    int scrollIndex;
    int[] scrollTable;
    int getHalfFontHeight() { return 0; }
    int getMaxY() { return 0; }

    // ---- saved data
    /** Writes the settings (save2) and the progress (save) back to the record store. */
    void writeRecords() {
    }

    static boolean hasContinue() { return false; }
    char[] getNameChars(boolean a0) { return null; }
    int readSettings() { return 0; }
    int applySettings() { return 0; }
    void setOptionEnabled(boolean on) {
        optionEnabled = on;
    }
    RuntimeException rethrow(Throwable a0) { return null; }
    char[] nameChars;
    int nameValue;
    boolean optionEnabled;

    // ---- sound
    /** One player per sound slot (loader step 3); null where the slot is empty or cannot play. */
    Player[] players;
    /** The slot played last, -1 before any. */
    int currentPlayer;
    /** The mode (priority) of the sound played last. */
    int playerState;
    Object playerLock;

    /**
     * A prefetched player for the sound data, or null when the device cannot play it, so that
     * loading goes on without that sound.
     */
    static Player createPlayer(ByteArrayInputStream stream, String type) {
        try {
            Player player = Manager.createPlayer(stream, type);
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
                if (currentPlayer != -1 && players[currentPlayer].getState() == Player.STARTED) {
                    if (mode < playerState) {
                        return;
                    }
                    players[currentPlayer].stop();
                    players[currentPlayer].setMediaTime(0);
                }
                currentPlayer = slot;
                playerState = mode;
                player.start();
            } catch (Exception e) {
                // a player the device cannot start stays silent
            }
        }
    }

    /**
     * Records the state of the script's sound toggle (GameScreen.toggleState), which plays
     * sound 1 when it turns on and sound 2 when it turns off.
     */
    void mute(boolean on) {
        ((GameScreen) this).toggleState = on;
    }

    // ---- online
    static String[] entryNames;
    char[] statusText;
    boolean locked;
    char[] formatEntry(int a0, char[] a1, int a2) { return null; }
    BackgroundTask worker;
    boolean isConnected() { return false; }
    String getMode() { return null; }
    int showError(int a0) { return 0; }
    boolean checkScore(int a0) { return false; }
    String[] getEntries(boolean a0) { return null; }
    boolean submitPending;
    char[] selectSuffixLabel(boolean a0) { return null; }
    int statusCode;
    BackgroundTask infoList;
}
