package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends BaseCanvas
        implements Runnable {
    static int languageCount;
    static int currentLevel;
    static int checkpointStage;
    protected byte[] tileFlags;
    protected byte[] tileTypes;
    protected int[] childIndex;
    protected int orderOpcode;
    protected int topLine;
    protected boolean paused2;
    protected Sprite[] tilesetSprites;
    protected int[] entryStarts;
    protected int[] posX;
    /** Cell width and height of each tileset image in tilesetSprites. */
    protected int[] tileWidths;
    protected int[] tileHeights;
    private boolean downPressed;
    private int[] slotTiles;
    private int[] agentQuadX;
    private int lastAnchorY;
    private int lastAnchorX;
    private int cursorCol2;
    private boolean leftPressed;
    private int[] stateFlags;
    private boolean[] stageFacesLeft;
    private int[] fallSpeeds;
    private int[] groupSizes;
    private short[][] tileGrid;
    private int[] baseX;
    private boolean penetrate;
    private int jumpCount2;
    private int timeSinceJump;
    private int anchorX;
    private int slideTargetY;
    private boolean upPressed;
    private int runTime;
    private int leftLabelId;
    private int flagBits;
    private int bonusMultiplier;
    private int comboCount;
    private int shakeRangeX;
    private int kind2Kills;
    private int baseRow;
    private int aimDirection;
    private int bonusPoints;
    private int kind3Kills;
    private int bytesRead;
    private boolean cameraLocked;
    private int headerSize;
    private Object menuOkLabel;
    private Object confirmOkLabel;
    private Object noLabel;
    private Object mainMenuNoLabel;
    private Object menuLabel;
    private Object clearLabel;
    private Object onlineOkLabel;
    private Object cancelExchangeLabel;
    private char[] scrollUpMark;
    private char[] scrollDownMark;
    private char[] savedLevelText;
    private int motionAnimation;
    private Image logoImage;
    private Image backImage;
    private Random random;
    private int[] loadSteps;
    private int loadStepHead;
    private int loadStepCount;
    private int loadStepTotal;
    private char[][] labels;
    private Sprite font;
    private Sprite numberFont;
    private Image backgroundImage;
    private Object okLabel;
    private Object backLabel;
    public boolean compactMode;
    Sprite[] sprites;
    Sprite[] spriteTemplates;
    int[] targetEntities;
    int[] targetDirections;
    int[] targetDigits;
    int selectedSlot;
    Sprite focusSprite;
    boolean hasSelection;
    boolean forcedSelect;
    int[] bestScores;
    boolean[] facesLeft;
    int levelHits;
    int levelBonus;
    int columnCount;
    int animationCount;
    int armor;
    int comboTimer;
    boolean comboRunning;
    String langList = "";
    String langPath = "";
    int[] highScores;
    char[][] highScoreNames;
    /** The online ranking's banner lines (screen 35). */
    char[][] bannerLines;
    char[][] helpLines;
    Image backgroundImage2;
    int arraySize;
    int dialogTimer;
    /** The ranking's category chosen on screen 31, shown on 32. */
    int categorySlot;
    Sprite focusSprite2;
    Sprite cursorSprite;
    int clipX;
    int[] states;
    int accuracy;
    boolean busy;
    boolean[] enabledKeys;
    boolean[] changedFlags;
    int minBoundY;
    boolean[] laneActive;
    int maxBound;
    int maxBoundY;
    int[] edgeLimits;
    int[] pathX;
    int[] pathY;
    int[] pathDx;
    int[] pathDy;
    int[] pathSteps;
    int playerCenterX;
    int playerCenterY;
    int currentIndex;
    int[] cameraModes;
    int[] cameraX;
    int[] cameraY;
    int[] cameraLeadX;
    int[] cameraLeadY;
    int[] viewLeft;
    int[] viewTop;
    int[] viewOffsetX;
    int[] viewOffsetY;
    int[] viewWidths;
    int[] viewHeights;
    int[] originsX;
    int[] originsY;
    int[] targetOriginsX;
    int[] targetOriginsY;
    int[] cameraMoveTime;
    int[] cameraMoveElapsed;
    int[] cameraStartX;
    int[] cameraStartY;
    int[] cameraTargetX;
    int[] cameraTargetY;
    int gameMode;
    char[][] creditLines;
    Image[] fadeFrames;
    boolean bombActive;
    boolean worldFrozen;
    boolean slowMotion;
    int flashTime;
    int bossHealth;
    int phase;
    Sprite baseSprite;
    boolean flipped;
    boolean finished;
    boolean canSwim;
    char[][] ammoText;
    char[][] infoLines;
    boolean facingLeft;
    boolean slotKeyJustPressed;
    int tallyScroll;
    int tallyViewHeight;
    int tallyTextHeight;
    int tallyStep;
    int[] tallyCounts;
    int loadTimeout;
    Sprite cursor;
    int startLevel;
    int levelResult;
    boolean cheatEnabled;
    int[] classSheets;
    int[] sheetFiles;
    int[] enemyLevels;
    String bgPathA;
    String bgPathB;

    /**
     * Advances one frame: runs any pending loading steps, then dispatches on the top screen state.
     * Any exception thrown anywhere in the frame is swallowed, so a failing step ends only that
     * frame and the next call starts again from the current state.
     */
    public final void update(int elapsed) {

        try {
            if (this.loadStepCount > 0) {
                long startTime = System.currentTimeMillis();
                // pending loading steps run in turn, for at most 100 ms per call
                do {
                    // Steps are taken from loadSteps in ring order; loadStepCount counts how many
                    // remain, so the same list can be run more than once if loadStepCount exceeds its
                    // length.
                    int step = this.loadSteps[this.loadStepHead];
                    switch (step) {
                        case 1: {
                            this.random = new Random(System.currentTimeMillis());
                            this.logoImage = Sprite.loadImage("?02?");
                            this.backImage = Sprite.loadImage("?03?");
                            this.readTileFlags(null);
                            Image[] fades = new Image[3];
                            for (int i = 0; i < fades.length; ++i) {
                                // Alpha of each fade frame: (i+1)*128/3, giving 42, 85 and 128 for
                                // the three frames, placed in the top byte with black RGB.
                                int fadeColor = ((1 + i << 7) / fades.length & 255) << 24;
                                // 19200 = 120 * 160, one ARGB value per pixel of the fade image.
                                int[] pixels = new int[19200];
                                for (int j = 0; j < pixels.length; ++j) {
                                    pixels[j] = fadeColor;
                                }
                                fades[i] = Image.createRGBImage(pixels, 120, 160, true);
                            }
                            this.fadeFrames = fades;
                            this.menu = new Sprite(false);
                            this.sliderIndex = -1;
                            this.sliderData = new short[40];
                            this.setTransition(6);
                            this.savedLevelText = new char[0];
                            this.bestScores = new int[9];
                            this.doneFlags = new boolean[9];
                            this.enabledKeys = new boolean[10];
                            this.changedFlags = new boolean[10];
                            this.setEnabled(false);
                            this.addCode("#3000");
                            this.hoverIndex = -1;
                            this.pressIndex = -1;
                            this.setLanguage(-1);
                            this.digitChars = "0123456789".toCharArray();
                            this.keyChars = new char[][]{"0_".toCharArray(), "1".toCharArray(), "ABCabc2".toCharArray(), "DEFdef3".toCharArray(), "GHIghi4".toCharArray(), "JKLjkl5".toCharArray(), "MNOmno6".toCharArray(), "PQRSpqrs7".toCharArray(), "TUVtuv8".toCharArray(), "WXYZwxyz9".toCharArray()};
                            this.inputText = new char[0];
                            this.passwordText = new char[0];
                            this.maxDigits = 10;
                            this.maxTextLength = 15;
                            // This second assignment wins, so the text limit in force is 8
                            // characters.
                            this.maxTextLength = 8;
                            this.highScoreNames = new char[10][];
                            this.highScores = new int[10];
                            int slotCount = this.countScores();
                            // The default table is seeded only when no slots are stored yet;
                            // otherwise this step ends here.
                            if (slotCount != 0) break;
                            this.insertScore("BEN".toCharArray(), 7000);
                            this.insertScore("PAT".toCharArray(), 6000);
                            this.insertScore("JON".toCharArray(), 5000);
                            this.insertScore("TAUF".toCharArray(), 4000);
                            this.insertScore("SAM".toCharArray(), 3000);
                            this.insertScore("ROB".toCharArray(), 2500);
                            this.insertScore("JON".toCharArray(), 2000);
                            this.insertScore("ALEX".toCharArray(), 1500);
                            this.insertScore("CHRIS".toCharArray(), 1000);
                            this.insertScore("DOROTHY".toCharArray(), 500);

                            break;
                        }
                        case 2: {
                            this.backgroundImage2 = Sprite.loadImage("?01?");
                            this.addCode("#6736");
                            this.addCode("#0627");
                            this.addCode("#7569");
                            this.addCode("#7547");
                            this.addCode("#9464");
                            this.addCode("#3245");
                            this.addCode("#0343");
                            this.addCode("#0463");
                            this.addCode("#7287");
                            this.addCode("#8398");
                            this.dialogTimer = 10;
                            Sprite.resetCache();
                            this.focusSprite2 = Sprite.create("?05?", "?04?", null);
                            this.cursorSprite = new Sprite(this.focusSprite2, 0, true);
                            break;
                        }
                        case 4: {
                            this.helpLines = this.loadText(1);
                            this.initSprites();
                            break;
                        }
                        case 0: {
                            this.labels = this.loadText(0);
                            break;
                        }
                        case 3: {
                            // resource name and content type, in pairs
                            String[] soundPairs = {"?013?", "audio/midi", "?06?", "audio/amr", "?09?", "audio/amr", "?08?",
                                    "audio/amr", "?010?", "audio/amr", "?011?", "audio/amr", "?012?", "audio/amr", "", "audio/amr", "",
                                    "audio/amr", "?07?", "audio/midi", "", "audio/midi", "?015?", "audio/midi", "?014?", "audio/midi"};
                            // One player slot per name/type pair, so 13 slots for the 26 entries.
                            this.players = new Player[soundPairs.length >> 1];
                            this.currentPlayer = -1;
                            int i = 0;
                            this.playerPriority = 0;
                            this.playerLock = new Object();
                            for (; i < soundPairs.length; i += 2) {
                                // Empty names leave their slot null; the comparison is by
                                // reference and matches the "" literals written in this array.
                                if (soundPairs[i] != "") {
                                    if (this.players[i >> 1] == null) {
                                        String name = soundPairs[i];
                                        int index = Sprite.findResource(name);
                                        byte[] data;
                                        if (index != -1) {
                                            data = Sprite.loadBytes(index);
                                        } else {
                                            data = Sprite.loadBytes(name);
                                        }
                                        int slot = i >> 1;
                                        String type = soundPairs[i + 1];
                                        ByteArrayInputStream stream = new ByteArrayInputStream(data);
                                        // A slot that already has a player is left untouched, so
                                        // running this step again does not replace players.
                                        if (slot >= 0 && this.getPlayer(slot) == null) {
                                            this.players[slot] = BaseCanvas.createPlayer(stream, type);
                                        }
                                    }
                                }
                            }
                            break;
                        }
                        case 10:
                        case 11:
                        case 12:
                        case 13:
                        case 14: {
                            // Steps 10 to 14 rebuild game data, so memory is collected before each
                            // of them.
                            System.gc();
                            switch (step) {
                                case 10: {
                                    this.resetState();
                                    this.bossHealth = 100;
                                    this.baseSprite = Sprite.create("?57?", "?50?,?51?", null);
                                    this.flipped = false;
                                    this.setMoveState(0);
                                    this.setAnimation(1, 0, this.flipped, this.flipped);
                                    break;
                                }
                                case 11: {
                                    this.hasSelection = false;
                                    this.targetEntities = new int[5];
                                    this.targetDirections = new int[5];
                                    this.targetDigits = new int[5];
                                    this.focusSprite = Sprite.create("?511?", "?55?", null);
                                    this.currentIndex = 0;
                                    this.cameraModes = new int[2];
                                    this.cameraX = new int[2];
                                    this.cameraY = new int[2];
                                    this.cameraLeadX = new int[2];
                                    this.cameraLeadY = new int[2];
                                    this.viewLeft = new int[2];
                                    this.viewTop = new int[2];
                                    this.viewOffsetX = new int[2];
                                    this.viewOffsetY = new int[2];
                                    this.viewWidths = new int[2];
                                    this.viewHeights = new int[2];
                                    this.originsX = new int[2];
                                    this.originsY = new int[2];
                                    this.targetOriginsX = new int[2];
                                    this.targetOriginsY = new int[2];
                                    this.cameraMoveTime = new int[2];
                                    this.cameraMoveElapsed = new int[2];
                                    this.cameraStartX = new int[2];
                                    this.cameraStartY = new int[2];
                                    this.cameraTargetX = new int[2];
                                    this.cameraTargetY = new int[2];
                                    this.edgeLimits = new int[2];
                                    this.laneActive = new boolean[2];
                                    this.initLayout();
                                    break;
                                }
                                case 12: {
                                    this.startLevel = currentLevel;
                                    this.currentStage = checkpointStage;
                                    boolean allStagesDone = true;
                                    this.levelResult = 0;
                                    // allStagesDone is true only when all 9 done flags are set.
                                    for (int i = 0; i < 9; ++i) {
                                        if (!this.doneFlags[i]) {
                                            allStagesDone = false;
                                        }
                                    }
                                    this.cheatEnabled = allStagesDone;
                                    String levelPath = this.getLevelPath();
                                    try {
                                        DataInputStream dataInputStream = Sprite.openStream(levelPath);
                                        try {
                                            int i;
                                            // headerSize counts the bytes read: one per byte field
                                            // and two per char, including each '#' terminator.
                                            this.headerSize = 0;
                                            this.enemyLevels = new int[dataInputStream.readByte()];
                                            ++this.headerSize;
                                            for (i = 0; i < this.enemyLevels.length; ++i) {
                                                this.enemyLevels[i] = dataInputStream.readByte();
                                                ++this.headerSize;
                                            }
                                            StringBuffer pathBuffer = new StringBuffer();
                                            char ch;
                                            // Each string is a run of chars closed by '#'; an
                                            // empty run leaves the path unset.
                                            while ((ch = dataInputStream.readChar()) != '#') {
                                                pathBuffer.append(ch);
                                                this.headerSize += 2;
                                            }
                                            this.headerSize += 2;
                                            if (pathBuffer.length() != 0) {
                                                this.bgPathA = "/" + pathBuffer.toString() + ".png";

                                            }
                                            pathBuffer = new StringBuffer();
                                            while ((ch = dataInputStream.readChar()) != '#') {
                                                pathBuffer.append(ch);
                                                this.headerSize += 2;
                                            }
                                            this.headerSize += 2;
                                            if (pathBuffer.length() != 0) {
                                                this.bgPathB = "/" + pathBuffer.toString() + ".png";
                                            }
                                            this.sheetFiles = new int[dataInputStream.readByte()];
                                            ++this.headerSize;
                                            for (i = 0; i < this.sheetFiles.length; ++i) {
                                                this.sheetFiles[i] = dataInputStream.readByte();
                                                ++this.headerSize;
                                            }
                                            // Exactly 12 score bytes follow, whatever the counts
                                            // read earlier.
                                            this.classSheets = new int[12];
                                            for (i = 0; i < this.classSheets.length; ++i) {
                                                this.classSheets[i] = dataInputStream.readByte();
                                                ++this.headerSize;
                                            }
                                        } finally {
                                            dataInputStream.close();
                                        }
                                    } catch (Exception e) {
                                        // read errors are ignored
                                    }
                                    // When reading failed early, enemyLevels may still be null
                                    // here and the next line throws; the whole frame's catch then
                                    // ends the frame.
                                    int bgCountA = (this.bgPathA != null) ? 1 : 0;
                                    boolean hasBgB = this.bgPathB != null;
                                    // One sprite slot per enemy level, plus one for each
                                    // background path found.
                                    this.tilesetSprites = new Sprite[this.enemyLevels.length + bgCountA + (hasBgB ? 1 : 0)];
                                    this.tileWidths = new int[this.tilesetSprites.length];
                                    this.tileHeights = new int[this.tilesetSprites.length];
                                    for (int i = 0; i < this.enemyLevels.length; ++i) {
                                        int rows = 0;
                                        int columns = 0;
                                        // Each level type picks its two layer sizes; type 6 falls
                                        // out of the switch without a break, which is harmless as
                                        // it is last. Other values leave both at 0.
                                        switch (this.enemyLevels[i]) {
                                            case 0: {
                                                rows = 10;
                                                columns = 6;
                                                break;
                                            }
                                            case 1: {
                                                rows = 6;
                                                columns = 7;

                                                break;
                                            }
                                            case 2: {
                                                rows = 3;
                                                columns = 4;

                                                break;
                                            }
                                            case 3: {
                                                columns = 6;
                                                rows = 12;

                                                break;
                                            }
                                            case 4: {
                                                rows = 10;
                                                columns = 6;

                                                break;
                                            }
                                            case 5: {
                                                columns = 7;
                                                rows = 9;

                                                break;
                                            }
                                            case 6: {
                                                columns = 7;
                                                rows = 4;
                                            }
                                        }
                                        this.loadLayer(i, Sprite.imagePaths[this.enemyLevels[i]], columns, rows);

                                    }
                                    if (bgCountA != 0) {
                                        this.loadLayer(this.enemyLevels.length, this.bgPathA, bgCountA, bgCountA);
                                        // The second background is loaded only when the first
                                        // exists, and it sits right after it.
                                        if (hasBgB) {
                                            this.loadLayer(this.enemyLevels.length + bgCountA, this.bgPathB, hasBgB ? 1 : 0, hasBgB ? 1 : 0);
                                        }
                                    }
                                    if (this.sheetFiles != null) {
                                        this.spriteTemplates = new Sprite[this.sheetFiles.length];
                                        for (int i = 0; i < this.spriteTemplates.length; ++i) {
                                            this.spriteTemplates[i] = Sprite.create(Sprite.spriteFiles[this.sheetFiles[i]], Sprite.frameFiles[this.sheetFiles[i]], null);
                                        }
                                    }
                                    // These are needed only while loading, so they are dropped
                                    // once the sprites are built.
                                    this.sheetFiles = null;
                                    this.bgPathB = null;
                                    this.bgPathA = null;
                                    this.loadFrames(this.getLevelPath(), false);
                                    this.buildEntries(this.classSheets);
                                    // The stage is lowered by one before initLevel runs.
                                    --this.currentStage;
                                    this.initLevel(false);
                                    break;
                                }
                                case 13: {
                                    this.initSprites();
                                    break;
                                }
                                case 14: {
                                    this.creditLines = this.loadText(2);
                                    break;
                                }
                            }
                            break;
                        }
                        case 8: {
                            this.okLabel = this.lookupText(26, this.labels, 0);
                            this.backLabel = this.lookupText(29, this.labels, 0);
                            this.menuOkLabel = this.lookupText(26, this.labels, 0);
                            this.confirmOkLabel = this.lookupText(26, this.labels, 0);
                            this.noLabel = this.lookupText(27, this.labels, 0);
                            this.mainMenuNoLabel = this.lookupText(27, this.labels, 0);
                            this.menuLabel = this.lookupText(30, this.labels, 0);
                            this.clearLabel = this.lookupText(28, this.labels, 0);
                            this.onlineOkLabel = this.lookupText(26, this.labels, 0);
                            this.cancelExchangeLabel = this.lookupText(27, this.labels, 0);
                            this.scrollUpMark = this.lookupText(31, this.labels, 0);
                            this.scrollDownMark = this.lookupText(32, this.labels, 0);
                            break;
                        }
                        case 6: {
                            this.readSettings();
                            break;
                        }
                        case 7: {
                            this.readProgress();
                            break;
                        }
                        case 9: {
                            try {
                                DataInputStream dataInputStream = Sprite.openStream("/langs.utf8");
                                try {
                                    boolean nextIsPath = false;
                                    short entryCount = dataInputStream.readShort();
                                    for (int i = 0; i < entryCount; ++i) {
                                        String name = dataInputStream.readUTF();
                                        if (nextIsPath) {
                                            nextIsPath = false;
                                            // Names alternate in the file: an odd entry adds a
                                            // language to langList, and the next one adds its file
                                            // path to langPath. languageCount counts the languages.
                                            this.langPath = this.langPath + "/text_" + name + ".utf8";

                                            continue;
                                        }
                                        this.langList = this.langList + name + ',';
                                        ++languageCount;
                                        nextIsPath = true;
                                    }
                                } finally {
                                    dataInputStream.close();
                                }
                            } catch (Exception e) {
                                // If the list cannot be read, exactly one language is assumed.
                                languageCount = 1;
                            }
                            Sprite.loadFont(new int[]{72}, "/PROPORTIONAL_PLAIN_MEDIUM");
                            Sprite.loadFont(new int[]{73}, "/PROPORTIONAL_NUMBERS_MEDIUM");
                            this.font = this.textFont = new Sprite(72, false);
                            this.numberFont = new Sprite(73, false);
                            break;
                        }
                        case 5: {
                            if (this.worker == null) {
                                this.worker = new BackgroundTask();
                            }
                            // This step only marks a submit as pending; the worker is started
                            // elsewhere.
                            this.submitPending = true;
                            break;
                        }
                    }
                    // The index wraps, and the loop stops once loadStepCount runs out or after 100 ms,
                    // whichever comes first.
                    ++this.loadStepHead;
                    this.loadStepHead %= this.loadSteps.length;
                    if (--this.loadStepCount <= 0) {
                        this.loadStepCount = 0;
                        this.loadSteps = null;
                        break;
                    }
                } while (System.currentTimeMillis() - startTime < 100L);
            } else {
                this.loadStepTotal = 0;
            }

            switch (this.getTopValue()) {
                case 13:
                case 7:
                case 6:
                case 5: {
                    // Each slider takes 8 shorts in sliderData: 0 is the value, 1 the step, 2 the
                    // maximum, 4 the page limit, 5 the previous value, 6 the vertical flag, 7 the
                    // paging flag.
                    if (this.menu.getType() != -2 && this.sliderIndex != -1) {
                        int sliderBase = this.sliderIndex << 3;
                        boolean vertical = this.sliderData[sliderBase + 6] == 1;
                        short oldValue = this.sliderData[sliderBase + 0];
                        short maxValue = this.sliderData[sliderBase + 2];
                        short prevValue = this.sliderData[sliderBase + 5];
                        short pageLimit = this.sliderData[sliderBase + 4];
                        short stepSize = this.sliderData[sliderBase + 1];
                        boolean paging = this.sliderData[sliderBase + 7] == 1;
                        short value = oldValue;
                        // Vertical sliders use keys 18/17 and horizontal ones 16/15; the value is
                        // clamped to between 0 and the maximum.
                        if (this.isKeyPressed(vertical ? 18 : 16)) {
                            if (oldValue < maxValue) {
                                value = (short) Math.min(oldValue + 1, maxValue);
                            }
                        } else if (this.isKeyPressed(vertical ? 17 : 15)) {
                            value = (short) Math.max(oldValue - 1, 0);
                        } else if (paging && this.isKeyPressed(14)) {
                            if (oldValue < pageLimit - stepSize) {
                                // Paging adds one step, capped at limit-1. For example, value 3,
                                // step 5, limit 10 gives min(8, 9) = 8.
                                value = (short) Math.min(oldValue + stepSize, pageLimit - 1);
                            }
                        } else {
                            // With no key pressed, the previous value is kept as it was.
                            oldValue = prevValue;
                        }
                        // slot 5 keeps the value from before the last change
                        this.sliderData[sliderBase + 5] = oldValue;
                        this.sliderData[sliderBase + 0] = value;
                    }

                    if (this.menu.getType() != -4) {

                        if (this.menu.getType() == -5) {

                            if (this.isKeyPressed(15)) {
                                this.stepUpState();
                            } else if (this.isKeyPressed(16)) {
                                this.stepDownState();
                            } else if (this.isKeyPressed(17)) {
                                this.deleteDigit();
                            } else {
                                for (int i = 0; i < this.digitChars.length; ++i) {
                                    if (this.isKeyPressed(0 + i)) {
                                        char digit = this.digitChars[i];
                                        // Digits past maxDigits are dropped, but textChanged still
                                        // fires.
                                        if (this.passwordText.length < this.maxDigits) {
                                            char[] newText = new char[this.passwordText.length + 1];
                                            System.arraycopy(this.passwordText, 0, newText, 0, this.passwordText.length);
                                            newText[this.passwordText.length] = digit;
                                            this.passwordText = newText;
                                        }
                                        this.textChanged();
                                    }
                                }
                            }
                        } else if (this.menu.getType() != -4 && this.menu.getType() != -5 && this.isKeyPressed(16)) {
                            Sprite menuSprite = this.menu;
                            char[][][] items = menuSprite.getItems();
                            int[] menuState = (int[]) menuSprite.state[0];
                            int pageIndex = menuState[2];
                            if (menuState[1] == -3) {
                                // In scroll mode (-3) only the line offset moves, clamped to the
                                // last line; otherwise the page index wraps around.
                                menuState[7] = Math.min(menuSprite.getLineCount() - 1, menuState[7] + 1);
                            } else {
                                menuState[2] = pageIndex + 1 < items.length ? pageIndex + 1 : 0;
                                menuState[7] = menuSprite.getOffset(menuState[2]);
                            }
                        } else if (this.menu.getType() != -4 && this.menu.getType() != -5 && this.isKeyPressed(15)) {
                            Sprite menuSprite = this.menu;
                            char[][][] items = menuSprite.getItems();
                            int[] menuState = (int[]) menuSprite.state[0];
                            int pageIndex = menuState[2];
                            if (menuState[1] == -3) {
                                menuState[7] = Math.max(0, menuState[7] - 1);
                            } else {
                                menuState[2] = pageIndex - 1 < 0 ? items.length - 1 : pageIndex - 1;
                                menuState[7] = menuSprite.getOffset(menuState[2]);
                            }
                        }
                    } else if (this.isKeyPressed(15)) {
                        this.stepUpState();
                    } else if (this.isKeyPressed(16)) {
                        this.stepDownState();
                    } else if (this.isKeyPressed(17)) {
                        this.deleteChar();
                    } else {
                        for (int key = 0; key < this.keyChars.length; ++key) {
                            if (!this.isKeyPressed(0 + key)) continue;
                            // Pressing a new key starts a new character; pressing the same key
                            // again cycles through that key's letters in place.
                            if (this.activeKey != key) {
                                if (this.inputText.length < this.maxTextLength) {
                                    this.activeKey = key;
                                    this.keyCharIndex = 0;
                                    this.composing = true;
                                    char ch = this.keyChars[key][this.keyCharIndex];
                                    if (this.inputText.length < this.maxTextLength) {
                                        char[] newText = new char[this.inputText.length + 1];
                                        System.arraycopy(this.inputText, 0, newText, 0, this.inputText.length);
                                        newText[this.inputText.length] = ch;
                                        this.inputText = newText;
                                    }
                                    this.textChanged();
                                }
                            } else {
                                this.keyCharIndex = (this.keyCharIndex + 1) % this.keyChars[this.activeKey].length;
                                char ch = this.keyChars[this.activeKey][this.keyCharIndex];
                                // Relies on the last character having been added by this same key;
                                // activeKey is cleared after the timeout.
                                this.inputText[this.inputText.length - 1] = ch;
                                this.textChanged();
                            }
                            this.keyTimer = 0;
                        }

                        // after a second without a key press the current character is committed
                        this.keyTimer += elapsed;
                        if (this.keyTimer > 1000) {
                            this.keyTimer = 0;
                            this.activeKey = -1;
                            this.keyCharIndex = 0;
                            this.composing = false;
                            this.textChanged();
                        }
                    }
                    // While the intro transition on screen 5 is still running, soft keys are
                    // ignored.
                    if (!(this.screenId == 5 && this.transition != 6)) {
                        if (this.isKeyPressed(14)) {
                            this.activateSelected();
                        } else if (this.isKeyPressed(21)) {
                            Object label = this.leftLabel;
                            if (label != null) {
                                // resolve returns -2 to run the selected item, -1 for a command handled in code,
                                // and otherwise a screen id.
                                int target = this.menu.resolve(label);
                                if (target == -2) {
                                    this.activateSelected();
                                } else if (target == -1) {
                                    this.handleCommand(this.menu, this.screenId, label);
                                } else {
                                    this.showScreen(target);
                                }
                            }
                        } else if (this.isKeyPressed(22)) {
                            Object label = this.rightLabel;
                            if (label != null) {
                                int target = this.menu.resolve(label);
                                if (target == -2) {
                                    this.activateSelected();
                                } else if (target == -1) {
                                    this.handleCommand(this.menu, this.screenId, label);
                                } else {
                                    this.showScreen(target);
                                }
                            }
                        }
                    }
                    this.screenTime += elapsed;
                    this.tickTime += elapsed;
                    int timeout = ((int[]) this.menu.state[0])[5];
                    // state[0][5] holds the screen timeout in ms, and -1 disables it.
                    if (timeout != -1 && this.screenTime >= timeout) {
                        int screen = this.screenId;
                        int state = this.getTopValue();
                        if (state == 5 || state == 6) {
                            switch (screen) {
                                case 3: {
                                    if (!BaseCanvas.hasContinue()) {
                                        this.showScreen(5);
                                        break;
                                    }
                                    this.replaceTop(10);
                                    break;
                                }
                                case 4: {
                                    this.showScreen(3);
                                    break;
                                }
                                default: {
                                    if (this.isConnected() && screen == 23) {
                                        this.closeDialog();
                                        switch (this.arraySize) {
                                            case 0: {
                                                this.showScreen(34);
                                                break;
                                            }
                                            case 3: {
                                                this.showScreen(39);
                                                break;
                                            }
                                            case 31: {
                                                this.showScreen(33);
                                                break;
                                            }
                                            case 26:
                                            case 27: {
                                                int textId = 82;
                                                // The response code picks which help line is shown;
                                                // any other code falls back to 82.
                                                if (this.getMode().equals("SPR") || this.getMode().equals("NXT")) {
                                                    textId = 58;
                                                } else if (this.getMode().equals("CNG")) {
                                                    textId = 78;
                                                }
                                                this.showText(new String(this.lookupText(textId, this.helpLines, 1)), -1);
                                                break;
                                            }
                                            case 43: {
                                                this.showScreen(44);
                                                break;
                                            }
                                            case 24: {
                                                this.showError(-1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        this.screenTime = 0L;
                    }
                    int tickPeriod = ((int[]) this.menu.state[0])[6];
                    // state[0][6] holds the repeating tick period; on screens 3 and 4 each tick
                    // toggles compactMode and rebuilds the screen.
                    if (tickPeriod != -1 && this.tickTime >= tickPeriod) {
                        this.tickTime = 0L;
                        int screen = this.screenId;
                        int state = this.getTopValue();
                        if (state == 5 || state == 6) {
                            switch (screen) {
                                case 3: {
                                    this.compactMode = this.compactMode ? false : true;
                                    this.buildScreen(screen);
                                    break;
                                }
                                case 4: {
                                    this.compactMode = this.compactMode ? false : true;
                                    this.buildScreen(screen);
                                    break;
                                }
                                case 1: {
                                    // The score screen counts down dialogTimer ticks, starting
                                    // from 10, before moving on.
                                    --this.dialogTimer;
                                    if (this.dialogTimer <= 0) {
                                        if (this.checkScore(-1)) {
                                            if (this.isConnected()) {
                                                // Online with no entries yet starts the worker;
                                                // otherwise the cached entries are shown.
                                                if (this.getEntries(false) == null || this.getEntries(false).length == 0) {
                                                    this.showConnectScreen(24, 4);
                                                    this.worker.start(this);
                                                } else {
                                                    this.showScreen(24);
                                                    this.submitPending = false;
                                                }
                                            } else {
                                                this.showScreen(4);
                                            }
                                        } else {
                                            this.showScreen(21);
                                        }
                                    } else {
                                        this.buildScreen(screen);
                                    }
                                }
                            }
                        }
                    }
                    this.cursorSprite.update(elapsed);
                    // States 6 and 7 mean no transition is running, so the animation code below is
                    // skipped.
                    if (this.transition == 6 || this.transition == 7) {
                        return;
                    }
                    this.transitionTime += elapsed;
                    int slideWidth = this.getScreenWidth() - 3;
                    switch (this.transition) {
                        case 0: {
                            if (this.transitionTime >= 500) {
                                this.setTransition(1);
                                return;
                            }
                            // Phases 0 and 3 slide the back image vertically over 500 ms, and
                            // phases 1 and 2 slide horizontally over 1000 ms across the width
                            // minus 3.
                            this.transitionY = this.backImage.getHeight() * this.transitionTime / 500;
                            return;
                        }
                        case 1: {
                            if (this.transitionTime < 1000) {
                                this.transitionX = slideWidth * this.transitionTime / 1000;
                                return;
                            }
                            this.setTransition(6);
                            return;
                        }
                        case 2: {
                            if (this.transitionTime >= 1000) {
                                this.setTransition(3);
                                return;
                            }
                            this.transitionX = slideWidth - slideWidth * this.transitionTime / 1000;
                            return;
                        }
                        case 3: {
                            if (this.transitionTime < 500) {
                                this.transitionY = this.backImage.getHeight() - this.backImage.getHeight() * this.transitionTime / 500;
                                return;
                            }
                            this.setTransition(6);
                            // Once the closing transition ends, play resumes.
                            this.replaceTop(10);
                            return;
                        }
                        case 4:
                        case 5: {
                            if (this.transitionTime < 300) return;
                            this.setTransition(6);
                            return;
                        }
                    }
                    return;
                }
                case 1:
                case 3:
                case 11: {
                    // -4096 seems to mark a finished door animation, after which the next state
                    // takes over.
                    if (this.getLoadProgress() == -4096) {
                        this.replaceTop(5);
                    }
                    return;
                }
                case 2: {
                    this.motionAnimation += elapsed;
                    this.compactMode = true;
                    if (this.getLoadProgress() == -4096) {
                        // The splash screen stays until 2000 ms have passed or key 14 is pressed,
                        // then its image is dropped.
                        if (this.motionAnimation > 2000 || this.isKeyPressed(14)) {
                            this.backgroundImage = null;
                            this.replaceTop(5);
                        }
                    }
                    return;
                }
                case 4: {
                    if (this.getLoadProgress() == -4096) {
                        this.replaceTop(6);
                    }
                    return;
                }
                case 10: {
                    if (this.getLoadProgress() != -4096) return;
                    this.replaceTop(9);
                    return;
                }
                case 12: {
                    if (this.getLoadProgress() != -4096) return;
                    this.replaceTop(5);
                    return;
                }
                case 0: {
                    if (this.backgroundImage == null) {
                        this.backgroundImage = Sprite.loadImage("?00?");
                    }
                    if (this.getLoadProgress() != -4096) return;
                    this.replaceTop(1);
                    return;
                }
                case 8: {
                    this.loadTimeout -= elapsed;
                    if (this.loadTimeout <= 0) {
                        this.advanceTally();
                    }
                    // Step 16 is the end of the tally; only here do keys leave the screen or move
                    // the charge bar.
                    if (this.tallyStep == 16) {
                        if (this.isKeyPressed(21) || this.isKeyPressed(14)) {
                            if (!this.isConnected() || this.submitPending) {
                                if (currentLevel != 0) {
                                    this.replaceTop(10);
                                } else if (this.submitPending) {
                                    this.replaceTop(3);
                                } else {
                                    this.replaceTop(4);
                                }
                            } else {
                                this.replaceTop(4);
                            }
                            return;
                        } else if (this.isKeyPressed(22)) {
                            this.replaceTop(3);
                            return;
                        } else if (this.isKeyPressed(15) && this.canScrollUp) {
                            this.canScrollDown = true;
                            // The bar moves by 15 per press, and its range is 0 to tallyTextHeight -
                            // tallyViewHeight.
                            this.tallyScroll -= 15;
                            if (this.tallyScroll <= 0) {
                                this.tallyScroll = 0;
                                this.canScrollUp = false;
                            }
                        } else if (this.isKeyPressed(16) && this.canScrollDown) {
                            if (this.tallyScroll == 0) {
                                this.canScrollUp = true;
                            }
                            this.tallyScroll += 15;
                            int chargeLimit = this.tallyTextHeight - this.tallyViewHeight;
                            if (this.tallyScroll >= chargeLimit) {
                                this.tallyScroll = chargeLimit;
                                this.canScrollDown = false;
                            }
                        }
                    } else if (this.isKeyPressed(21)) {
                        // Key 21 runs every remaining step up to 16.
                        int stepsLeft = 16 - this.tallyStep;
                        for (int i = 0; i < stepsLeft; ++i) {
                            this.advanceTally();
                        }
                    } else if (this.isKeyPressed(14)) {
                        // skip ahead to the next multiple of three, or to the end
                        int skipSteps = this.tallyStep < 3 ? 3 - this.tallyStep : (this.tallyStep < 6 ? 6 - this.tallyStep : (this.tallyStep < 9 ? 9 - this.tallyStep : (this.tallyStep < 12 ? 12 - this.tallyStep : 16 - this.tallyStep)));
                        for (int i = 0; i < skipSteps; ++i) {
                            this.advanceTally();
                        }
                    }
                    // Steps 2, 5, 8, 11 and 14 count their totals up, clamped to their targets;
                    // the text counters go up by 1, the score counters by 100.
                    switch (this.tallyStep) {
                        case 2: {
                            ++this.tallyCounts[0];
                            if (this.tallyCounts[0] >= this.columnCount) {
                                this.tallyCounts[0] = this.columnCount;
                            }
                            this.ammoText = this.buildMenuLabels(0);
                            break;
                        }
                        case 5: {
                            ++this.tallyCounts[1];
                            if (this.tallyCounts[1] >= this.animationCount) {
                                this.tallyCounts[1] = this.animationCount;
                            }
                            this.infoLines = this.buildMenuLabels(1);
                            break;
                        }
                        case 8: {
                            ++this.tallyCounts[2];
                            if (this.tallyCounts[2] >= this.armor) {
                                this.tallyCounts[2] = this.armor;
                            }
                            this.extraLines = this.buildMenuLabels(2);
                            break;
                        }
                        case 11: {
                            this.tallyCounts[3] += 100;
                            if (this.tallyCounts[3] >= this.levelBonus) {
                                this.tallyCounts[3] = this.levelBonus;
                            }
                            break;
                        }
                        case 14: {
                            int totalScore = this.getTotalScore();
                            this.tallyCounts[4] += 100;
                            if (this.tallyCounts[4] >= totalScore) {
                                this.tallyCounts[4] = totalScore;
                            }
                            this.tallyCounts[5] += 100;
                            if (this.tallyCounts[5] < this.sumBestScores()) break;
                            this.tallyCounts[5] = this.sumBestScores();
                        }
                    }

                    return;
                }
                case 9: {
                    int mode = this.gameMode;
                    if (mode != 4 && this.isKeyPressed(22)) {

                        this.showPauseMenu();
                        return;
                    }

                    switch (mode) {
                        case 1: {
                            if (this.flashTime > 0) {
                                this.flashTime -= elapsed;
                            }
                            if (this.slowMotion) {
                                // In slow motion, time passes at a third of the normal rate.
                                elapsed /= 3;
                            }
                            // Some busy block states freeze time entirely.
                            if (this.busy && (this.orderOpcode == 48 || this.orderOpcode == 77)) {
                                elapsed = 0;
                            }
                            if (this.busy && this.orderOpcode == 88 && this.accuracy == -1) {
                                elapsed = 0;
                            }
                            int lastCandidate = -1;
                            int candidates = 0;
                            this.updateShots(elapsed);
                            this.updateCells(elapsed);
                            this.updateOrders(elapsed);
                            this.updateState(elapsed);

                            this.hasSelection = false;
                            for (int slot = 0; slot < 5; ++slot) {
                                // Only slots with an item whose tile has flag bit 16 count as
                                // candidates.
                                if (this.targetEntities[slot] == -1 || (this.tileFlags[this.targetEntities[slot]] & 16) == 0)
                                    continue;
                                if (this.isKeyDown(this.mapCodeToType(this.targetDigits[slot]))) {
                                    this.selectedSlot = slot;
                                    this.hasSelection = true;
                                }
                                ++candidates;

                                lastCandidate = slot;
                            }
                            // with only one candidate it is always selected
                            if (candidates == 1) {
                                this.forcedSelect = true;
                                this.selectedSlot = lastCandidate;
                                this.hasSelection = true;
                            }

                            this.advancePositions(elapsed);


                            if (this.comboRunning && this.comboTimer > 0) {
                                this.comboTimer -= elapsed;
                            }

                            this.cursor.update(50);
                            // A manual selection needs its slot to still hold an item; a forced
                            // one does not.
                            if (this.paused2 && this.hasSelection) {
                                if (!this.forcedSelect) {
                                    if (this.targetEntities[this.selectedSlot] != -1) {
                                        this.setCameraMode(6);
                                    }
                                } else {
                                    this.setCameraMode(6);
                                }
                            }

                            // With a bomb active, the motion of layer 1 is updated before layer 0.
                            if (this.bombActive) {
                                this.selectView(1);
                                this.updateCamera(elapsed);
                            }

                            this.selectView(0);
                            this.updateCamera(elapsed);
                            if (this.levelResult != 0) {
                                switch (this.levelResult) {

                                    case 1: {
                                        // Winning levels 1 and 8 sets the matching flag before all
                                        // level data is released.
                                        if (currentLevel == 1) {
                                            this.markFlag(0, true);
                                        } else if (currentLevel == 8) {
                                            this.markFlag(2, true);
                                        }
                                        Sprite.resetCache();
                                        this.clearCharRefs();
                                        this.clearBuffers();
                                        this.clearSpriteArrays();
                                        this.clearEffects();
                                        this.clearArrays();
                                        this.clearData();
                                        this.clearTileRefs();
                                        this.clearLists();

                                        this.replaceTop(8);
                                        return;
                                    }
                                    case 2:
                                    case 3: {

                                        this.setScreenState(4);
                                        break;
                                    }
                                }
                            }
                            return;
                        }
                        case 3:
                        case 2: {
                            if (!this.worldFrozen) {
                                this.updateShots(elapsed);
                                this.updateCells(elapsed);
                            }
                            this.selectView(0);
                            this.updateCamera(elapsed);
                            if (this.bombActive) {
                                this.selectView(1);
                                this.updateCamera(elapsed);
                                this.selectView(0);
                            }
                            if (!this.worldFrozen) {
                                this.updateState(elapsed);
                            }
                            this.updateOrders(elapsed);
                            if (!this.worldFrozen) {
                                this.advancePositions(elapsed);
                            }
                            if (mode == 2) break;
                            if (this.modeTimer > 0) {
                                this.modeTimer -= elapsed;
                                break;
                            }
                            if (this.hasCameraArrived()) {
                                this.canSwim = false;
                                this.bombActive = false;
                                this.setScreenState(1);
                            }
                            break;
                        }
                        case 4: {
                            if (this.isKeyPressed(21)) {
                                this.requestRestart();
                                break;
                            }
                            if (!this.isKeyPressed(22)) break;
                            this.saveGame();
                            this.replaceTop(3);
                            break;
                        }
                    }
                    return;
                }
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private void drawSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, super.screenWidth, super.screenHeight);
        if (backImage != null) {
            // Clips to a band of viewHeight centred vertically, so the splash image is cropped to
            // the playable view. The image is centred with anchor 20, which is TOP|LEFT.
            g.setClip(0, super.screenHeight - super.viewHeight >> 1, super.screenWidth, super.viewHeight);
            g.drawImage(backImage, super.screenWidth - backImage.getWidth() >> 1, super.screenHeight - backImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, super.screenWidth, super.screenHeight);
        }
    }

    protected final void clearScreen(Graphics g) {
        g.setClip(0, 0, super.screenWidth, super.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, super.screenWidth, super.screenHeight);
    }

    protected final void initSprites() {
        currentFrame = Sprite.create("?512?", "?56?", null);
        cursor = new Sprite(currentFrame, 0, true);
        new Sprite(currentFrame, 8, false);
    }


    private Sprite buildPanel(int id, int spare, char[][] labelsFirst, int firstIndex, int labelId, char[][] labelsSecond, int secondIndex) {
        super.addHeader(id, -10, null, -2, secondIndex, null, backLabel);
        super.addItem(id, 0, lookupText(labelId, labelsFirst, firstIndex), labelsSecond, -1);
        return build();
    }


    private Sprite buildScoreTable(int id, Object first, int firstArg, Object second, int secondArg) {
        super.addHeader(id, -8, lookupText(21, labels, 0), firstArg, secondArg, first, second);
        int count = countScores();
        for (int i = 0; i < count; i++) {
            super.addItem(id, i + 1, formatLabel(i + 1, highScoreNames[i], highScores[i]), null, -1);
        }
        return build();
    }


    protected final boolean isCellBlocked(int index) {
        return facesLeft[indexOf(index)];
    }

    protected final int getSlotValue(int index) {
        // Returns -1 for an unknown index instead of indexing states with -1.
        if (indexOf(index) != -1) {
            return states[indexOf(index)];
        }
        return -1;
    }

    /**
     * Reads a two-byte value; 0xFFFF stands for none (returns -1).
     */
    protected final int readShortAt(int offset) {
        // Big-endian: the byte at offset is the high byte. For example, bytes 0x01 0x2C give 300;
        // both bytes must lie inside rawData.
        int value = ((rawData[offset] & 0xFF) << 8) + (rawData[offset + 1] & 0xFF);
        return value == 65535 ? -1 : value;
    }

    /**
     * True when more than one language is listed.
     */
    public static boolean hasLanguageChoice() {
        return languageCount > 1;
    }

    protected final boolean isBusy() {
        return dashHeld || flagCw;
    }

    public final boolean isIpcMode() {
        String mode = getMode();
        // A null mode code is treated as IPC and falls through to the frame-counter test.
        if (mode != null && !mode.equals("IPC")) {
            return false;
        }
        return hasLanguageChoice();
    }

    public final void stepUpState() {
        if (super.screenId != 27) return;
        String mode = getMode();
        // Switches between states 26 and 27 only for the mode codes CNG, SPR and NXT; this assumes
        // getMode returns non-null while in state 26 or 27.
        if (mode.equals("CNG") || mode.equals("SPR") || mode.equals("NXT")) {
            setState(26);
        }
    }

    public final void stepDownState() {
        if (super.screenId != 26) return;
        String mode = getMode();
        if (mode.equals("CNG") || mode.equals("SPR") || mode.equals("NXT")) {
            setState(27);
        }
    }

    /**
     * Makes sure the top value is 7.
     */
    protected final void showPauseMenu() {
        if (getTopValue() == 7) {
            return;
        }
        pushValue(7);
    }

    /**
     * Maps a key code to an action (some states limit it).
     */
    public final int mapKeyToAction(int key) {
        int top = getTopValue();
        // Keys map only when the top value is not 5, or it is 5 but the state is none of 20, 26 or
        // 27; in those three states every key gives -1.
        if (top != 5 || top == 5 && super.screenId != 20 && super.screenId != 27 && super.screenId != 26) {
            switch (key) {
                default:
                    return -1;
                case 14:
                    return 5;
                case 15:
                    return 2;
                case 16:
                    return 8;
                case 17:
                    return 4;
                case 18:
                    return 6;
            }
        }
        return -1;
    }

    /**
     * The entry length for a type code; -1 for an unknown type.
     */
    protected static int entryLength(int code) {
        switch (code) {
            case 1:
            case 10:
            case 11:
            case 12:
            case 13:
            case 15:
            case 17:
            case 77:
            case 78:
            case 79:
            case 82:
                return 13;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 14:
            case 21:
            case 76:
                return 11;
            case 18:
            case 24:
            case 87:
            case 88:
                return 15;
            case 49:
            case 80:
            case 89:
                return 19;
            case 9:
            case 20:
            case 23:
            case 50:
                return 9;
            case 22:
            case 84:
            case 90:
                return 15;
            case 25:
            case 48:
            case 91:
                return 17;
            case 75:
                return 39;
            case 85:
            case 86:
                return 11;
        }
        return -1;
    }

    protected static int mapCodeToType(int code) {
        int result = -1;
        switch (code) {
            case 1:
                result = 1;
                break;
            case 2:
                result = 15;
                break;
            case 3:
                result = 3;
                break;
            case 4:
                result = 17;
                break;
            case 5:
                result = 14;
                break;
            case 6:
                result = 18;
                break;
            case 7:
                result = 7;
                break;
            case 8:
                result = 16;
                break;
            case 9:
                result = 9;
                break;
        }
        return result;
    }

    /**
     * Moves toward the target in steps of 16, without passing it.
     */
    private static int stepToward(int value, int target) {
        // Moves by at most 16 and stops on the target. For example, 40 toward 50 gives 50, and 100
        // toward 50 gives 84.
        if (value != target) {
            if (value < target) {
                value += 16;
                if (value > target) {
                    value = target;
                }
            } else {
                value -= 16;
                if (value < target) {
                    value = target;
                }
            }
        }
        return value;
    }

    private static final int maxOf(int[] values, int count) {
        int best = values[0];
        // Only the first count entries are read; count must be at least 1, because values[0] is
        // always read.
        if (count != 1) {
            for (int i = 1; i < count; i++) {
                if (values[i] > best) {
                    best = values[i];
                }
            }
        }
        return best;
    }

    private static int minOf(int[] values, int count) {
        int best = values[0];
        if (count != 1) {
            for (int i = 1; i < count; i++) {
                if (values[i] < best) {
                    best = values[i];
                }
            }
        }
        return best;
    }

    private void addFlags(int flags) {
        flagBits |= flags;
    }

    /**
     * Keeps the current entry's two values within the bounds.
     */
    protected final void clampSlots() {
        if (cameraX[currentIndex] < minBound) {
            cameraX[currentIndex] = minBound;
        } else if (cameraX[currentIndex] > maxBound) {
            cameraX[currentIndex] = maxBound;
        }

        if (cameraY[currentIndex] < minBoundY) {
            cameraY[currentIndex] = minBoundY;
        } else if (cameraY[currentIndex] > maxBoundY) {
            cameraY[currentIndex] = maxBoundY;
        }
    }


    private void updateTurn() {
        // When orderOpcode is 49 and no bomb is active, the screen advances only if changed is
        // false. Otherwise the extents are compared with view 1 selected, and view 0 is always
        // selected again afterwards.
        if (orderOpcode != 49 || bombActive) {
            selectView(1);
            if (getExtentX() == getOriginX()) {
                if (orderOpcode == 85 || (backgroundDialog && dragFlag)) {
                    bombActive = false;
                }

                // backgroundDialog holds off a single advance and is cleared when it does.
                if (backgroundDialog) {
                    backgroundDialog = false;
                } else {
                    advanceOrder();
                }
            }

            selectView(0);
        } else if (!changed) {
            advanceOrder();
        }
    }

    /**
     * Sets the base class's two soft key labels by the game mode.
     */
    protected final void updateSoftKeys() {
        switch (gameMode) {
            case 1:
            case 3:
                super.leftLabel = null;
                break;
            case 2:
                // In mode 2, orders 24, 84 and 49 clear the left label. Mode 4 sets both labels
                // and returns early, so modes 1 to 3 share the right label's assignment below.
                if (orderOpcode != 24 && orderOpcode != 84 && orderOpcode != 49) {
                    super.leftLabel = okLabel;
                    break;
                }
                super.leftLabel = null;
                break;
            case 4:
                super.leftLabel = confirmOkLabel;
                super.rightLabel = noLabel;
                return;
            default:
                return;
        }
        super.rightLabel = menuLabel;
    }

    protected final void startSequence(int index, int value) {
        sprites[index].set(value, sprites[index].direction, 0, true);
    }

    protected final void setCellTop(int index, int offset) {
        // Stores into posY even though the method is named setCellTop; setCellLeft below writes posX.
        posY[index] = offset + getObjectHeight(index);
    }

    protected final void setCellLeft(int index, int value) {
        // Adds half the padding, which centres the item. For example, a value of 10 with padding 6
        // stores 13.
        posX[index] = value + (getObjectWidth(index) >> 1);
    }

    public final void advanceCounters() {
        columnCount += jumpCount;
        animationCount += kind2Kills;
        armor += kind3Kills;
        levelBonus += bonusPoints;
        levelHits += fuel;
    }

    protected final void resetGame() {
        loadFrames(getLevelPath(), true);
        selectView(1);
        setFollowTarget(-1);
        setFocusX(0);
        setFocusY(0);
        selectView(0);
        resetSlots();
        buildEntries(classSheets);
        levelResult = 0;
        setMoveState(0);
        setHealth(100);
        initLayout();
        // currentStage is lowered by one before initLevel is called.
        currentStage--;
        initLevel(false);
    }

    public final void requestRestart() {
        // Level 0 puts 3 on top of the stack; any other level puts 10.
        if (currentLevel != 0) {
            replaceTop(10);
        } else {
            replaceTop(3);
        }
    }

    /**
     * Inserts the text in descending order of code; returns its place (from 1), or -1 where it has no place.
     */
    public final int insertScore(char[] text, int code) {
        int pos = 0;

        while (true) {
            // Codes are kept in descending order; a new code goes before the first smaller one, so
            // an equal code goes after the existing ones. For example, inserting 7 into {9, 7, 3,
            // 0} goes at index 2 and returns 3.
            if (pos >= highScores.length) {
                return -1;
            }

            if (code > highScores[pos]) {
                break;
            }
            pos++;
        }

        // The shift drops the last element of both arrays, so the lowest entry falls off when the
        // table is full. Both arrays must be shifted together to keep each text paired with its
        // code.
        System.arraycopy(highScoreNames, pos, highScoreNames, pos + 1, highScoreNames.length - pos - 1);
        System.arraycopy(highScores, pos, highScores, pos + 1, highScores.length - pos - 1);
        highScoreNames[pos] = text;
        highScores[pos] = code;
        return pos + 1;
    }

    public final void setSizeY(int value) {
        viewHeights[currentIndex] = value;
    }

    public final void setOriginY(int value) {
        originsY[currentIndex] = value;
    }

    public final void setExtentX(int value) {
        targetOriginsX[currentIndex] = value;
    }

    public final void setOriginX(int value) {
        originsX[currentIndex] = value;
    }

    protected static void fillQuad(int[] xs, int[] ys, int x, int y, int w, int h) {
        xs[0] = x;
        ys[0] = y;
        xs[2] = x;
        ys[2] = y + h;
        xs[1] = x + w;
        ys[1] = y;
        xs[3] = x + w;
        ys[3] = y + h;
        // A 6-entry array also gets the midpoints of the right edge (index 5) and the left edge
        // (index 4). Points 0 to 3 are the top-left, top-right, bottom-left and bottom-right
        // corners.
        if (xs.length == 6) {
            xs[5] = x + w;
            ys[5] = y + (h >> 1);
            xs[4] = x;
            ys[4] = y + (h >> 1);
        }

    }

    protected final void clearTileRefs() {
        shotSprite = null;
        shotPosX = null;
        shotPosY = null;
        shotStartX = null;
        shotStartY = null;
        durations = null;
        elapsed = null;
        shotEndX = null;
        shotEndY = null;
        shotStates = null;
        shotType = null;
        arcTargets = null;
        arcXs = null;
        arcYs = null;
        arcDurations = null;
        arcDone = null;
    }

    protected final void clearCharRefs() {
        comboLabels = null;
        titleLines = null;
        labelsPrimary = null;
        labelsSecondary = null;
        buttonLabels = null;
        errorLines = null;
        levelLabels = null;
        recordLines = null;
        ammoText = null;
        infoLines = null;
        extraLines = null;
        tallyCounts = null;
        hintLabels = null;
    }

    public final void clearLists() {
        cameraModes = null;
        cameraX = null;
        cameraY = null;
        viewLeft = null;
        viewTop = null;
        viewOffsetX = null;
        viewOffsetY = null;
        viewWidths = null;
        viewHeights = null;
        originsX = null;
        originsY = null;
        targetOriginsX = null;
        targetOriginsY = null;
        cameraMoveTime = null;
        cameraMoveElapsed = null;
        cameraStartX = null;
        cameraStartY = null;
        cameraTargetX = null;
        cameraTargetY = null;
        cameraLeadX = null;
        cameraLeadY = null;
        followTargets = null;
        enabledFlags = null;
    }

    protected final void clearArrays() {
        headCount = null;
        keyCount = null;
        bodyCount = null;
        rowStarts = null;
        posX = null;
        posY = null;
        tileTypes = null;
        tileFlags = null;
        countD = -1;
        sprites = null;
        spriteTemplates = null;
        facesLeft = null;
        agentHealth = null;
        states = null;
        groupSizes = null;
        agentQuadX = null;
        cornerYs = null;
        blocked = null;
        slotTiles = null;
        stateFlags = null;
        entryReverse = null;
        edgeLimits = null;
        entryStamp = null;
        animFrames = null;
        activated = null;
        attackTimers = null;
        fallSpeeds = null;
    }

    public final void clearBuffers() {
        tileData = null;
        cellX = null;
        cellY = null;
        clampedX = null;
        clampedY = null;
        stepsLeftX = null;
        stepsLeftY = null;
        pointX = null;
        pointY = null;
        slotActive = null;
        unblockedY = null;
        remainingX = null;
        remainingY = null;
        curX = null;
        stepTargetX = null;
        curY = null;
        stepTargetY = null;
        cellWidths = null;
        cellHeights = null;
        layerX = null;
        layerY = null;
        baseX = null;
        baseY = null;
        entryStarts = null;
        stageOffsetX = null;
        stageOffsetY = null;
        tileGrid = null;
        entryDataOffset = null;
        layerTilesets = null;
        activeIndex = null;
        layerStarts = null;
        frameEntryCount = null;
        layerRepeatX = null;
        layerRepeatY = null;
        layerModeX = null;
        layerModeY = null;
        layerSpeedX = null;
        layerSpeedY = null;
    }

    protected final void clearFlags() {
        starKeyAction = false;
        fireKeyAction = false;
        rightAction = false;
        leftAction = false;
        downKeyAction = false;
        upKeyAction = false;
    }

    protected final int getTileValue(int x, int y) {
        return tileGrid[currentStage][cellIndex(currentStage, activeIndex[currentStage], x, y)];
    }

    protected final boolean isTileFlagged(int x, int y, int flag) {
        int width = cellWidths[layerStarts[currentStage] + activeIndex[currentStage]];
        int height = cellHeights[layerStarts[currentStage] + activeIndex[currentStage]];
        // Coordinates outside the current cell grid count as not flagged, so no index is built for
        // them. The test is true only when every bit of flag is set.
        if (x >= 0 && y >= 0 && x < width && y < height && (tileGrid[currentStage][cellIndex(currentStage, activeIndex[currentStage], x, y)] & flag) == flag) {
            return true;
        }
        return false;
    }

    protected final void setTileFlag(int x, int y, int flag, boolean value) {
        int idx = cellIndex(currentStage, activeIndex[currentStage], x, y);
        if (value) {
            // Only bit 1 is ever set or cleared here, whatever flag is passed in.
            tileGrid[currentStage][idx] |= 1;
        } else {
            tileGrid[currentStage][idx] &= ~1;
        }
    }

    protected final void paintStage(Graphics g, int stage) {
        int objectCount = stageObjectCount(stage);
        // The loop draws the units of the stage between its head and its tail, that is from
        // rowStarts+headCount up to rowStarts+stageObjectCount-extraCount.
        for (int i = rowStarts[stage] + headCount[stage]; i < rowStarts[stage] + objectCount - extraCount[stage]; i++) {
            drawUnit(g, i, stage);
        }
        if (!flagCn) {
            paintColumn(g, stage);
        }
        // If the last tile has flag bit 2 set, it is drawn after the rest of the stage, so it
        // appears on top.
        if ((tileFlags[tileFlags.length - 1] & 2) != 0) {
            drawUnit(g, tileFlags.length - 1, stage);
        }
    }

    protected final void paintColumn(Graphics g, int stage) {
        // First the tail is drawn, walking backwards down to extraStart, and then the head part in
        // forward order.
        for (int i = stageObjectCount(stage) + rowStarts[stage] - 1; i >= extraStart[stage]; i--) {
            drawUnit(g, i, stage);
        }
        for (int i = rowStarts[stage]; i < rowStarts[stage] + headCount[stage]; i++) {
            drawUnit(g, i, stage);
        }
    }

    protected final void setByteFlag(int index, int mask, boolean on) {
        if (!on) {
            tileFlags[index] &= ~mask;
        } else {
            tileFlags[index] |= mask;
        }
    }

    protected final void applyStep(int index, int step, boolean on) {
        if (hitObject(index, on)) {
            // Step -1 scores 1; any other step scores shotType[step]. The penalty applies only after
            // a successful removal.
            addScore(step != -1 ? shotType[step] : 1);
            addPenalty();
        }
    }

    protected final boolean isPassable(int cell) {
        int distX;
        int distY;
        // Flag bit 4 always blocks the cell. Flag bit 2 skips the distance test and makes the cell
        // passable.
        if ((tileFlags[cell] & 4) != 4) {
            if ((tileFlags[cell] & 2) != 2) {
                distX = Math.abs(playerCenterX - cellLeft(cell));
                distY = Math.abs(playerCenterY - cellTop(cell));
                // Values here are compared against 245760, which is 60 << 12, so they appear to
                // use 12 fractional bits. The entry at followTargets[1] is exempt from this distance
                // test.
                if ((distX > 245760 || distY > 245760) && cell != followTargets[1]) {
                    // Outside mode 2 a distant cell is never passable; in mode 2 it gets a second
                    // check against the position read while view 1 is selected.
                    if (gameMode != 2) {
                        return false;
                    }
                    // selectView must be put back to 0 before the result is used, so that later
                    // calls read the default values again.
                    selectView(1);
                    distX = Math.abs(getCameraX() - cellLeft(cell));
                    distY = Math.abs(getCameraY() - cellTop(cell));
                    selectView(0);
                    if (distX > 245760 || distY > 245760) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            return false;
        }
    }

    protected final int findEntry(int index, int type) {
        // Entries in rawData have variable length, so the scan steps by entryLength of the type
        // byte at each position; an unknown code gives -1 and steps backwards, so every code
        // stored in a row must be one entryLength knows.
        for (int pos = entryStarts[index]; pos < getRowEnd(index); pos += entryLength(rawData[pos])) {
            if (type == readOrderField(pos, 0)) {
                return pos;
            }
        }
        return -1;
    }

    protected final int findByType(int type) {
        // Same variable-length walk as findEntry, but it compares field 5 of each entry instead of
        // field 0, and always searches the row of currentStage.
        for (int pos = entryStarts[currentStage]; pos < getRowEnd(currentStage); pos += entryLength(rawData[pos])) {
            if (type == readOrderField(pos, 5)) {
                return pos;
            }
        }
        return -1;
    }

    /**
     * A row runs from its own start to the next row's start; the last row runs to the end of
     * rawData. For example, with entryStarts {0, 40} and 100 bytes of data, row 1 covers positions
     * 40 to 99.
     */
    protected final int getRowEnd(int row) {
        if (row >= entryStarts.length) {
            return -1;
        } else {
            // A row index past the table yields -1, which makes the loop conditions in findEntry
            // and findByType false at once, so the search returns -1.
            return row == entryStarts.length - 1 ? rawData.length : entryStarts[row + 1];
        }
    }

    protected final void resetSlots() {
        for (int i = 0; i < stateFlags.length; i++) {
            states[i] = 0;
            stateFlags[i] = 0;
            groupSizes[i] = 0;
            activated[i] = false;
            childIndex[slotTiles[i]] = 0;
            if ((tileFlags[slotTiles[i]] & 2) != 0) {
                tileTypes[slotTiles[i]] = 0;
                posX[slotTiles[i]] = 0;
                posY[slotTiles[i]] = 0;
            }
            // Only bit 1 of the tile flags survives a reset. Type and position are cleared only
            // where bit 2 was set, and that test has to run before bit 2 is cleared on this line.
            tileFlags[slotTiles[i]] &= 1;
        }

    }

    public final int countScores() {
        int count = 0;

        // At most 10 slots are counted, and counting stops at the first null line, so highScoreNames
        // must hold at least 10 entries or have a null before the end.
        while (count < 10 && highScoreNames[count] != null) {
            count++;
        }

        return count;
    }

    protected final char[] getKeyLabel(int key) {
        int code = -1;

        switch (key) {
            case 0:
                code = 34;
                break;
            case 1:
                code = 35;
                break;
            case 2:
                code = 36;
                break;
            case 3:
                code = 37;
                break;
            case 4:
                code = 38;
                break;
            case 5:
                code = 39;
                break;
            case 6:
                code = 40;
                break;
            case 7:
                code = 41;
                break;
            case 8:
                code = 42;
                break;
            case 9:
                code = 43;
        }

        // Keys 0 to 9 map to text codes 34 to 43; any other key returns null.
        if (code != -1) {
            return lookupText(code, labels, 0);
        } else {
            return null;
        }
    }

    public final void setFocusX(int value) {
        cameraX[currentIndex] = value;
    }

    public final void setSizeX(int value) {
        viewWidths[currentIndex] = value;
    }

    public final void setExtentY(int value) {
        targetOriginsY[currentIndex] = value;
    }

    public final void setFocusY(int value) {
        cameraY[currentIndex] = value;
    }

    public final void setFollowTarget(int value) {
        followTargets[currentIndex] = value;
    }

    protected final void setHidden(boolean hidden) {
        flag3 = hidden;
        loopIndex = 0;
    }

    /**
     * Keeps the two arguments and changes to state 23.
     */
    protected final void showConnectScreen(int next, int onError) {
        this.arraySize = next;
        this.dialogTimer = onError;
        setState(23);
    }

    /**
     * Reads the settings from the stream.
     */
    public final void loadSettings(DataInputStream stream) {
        try {
            setOptionEnabled(stream.readBoolean());
            setLanguage(stream.readInt());
        } catch (Throwable failure) {
            // Any read failure is rethrown, so a short stream leaves the option already set while
            // the language is left unchanged.
            throw rethrow(failure);
        }
    }

    /**
     * Writes the settings to the stream.
     */
    public final void saveSettings(DataOutputStream stream) {
        try {
            // Writes the same two fields, in the same order, that loadSettings reads.
            stream.writeBoolean(super.optionEnabled);
            stream.writeInt(languageIndex);
        } catch (Throwable failure) {
            throw rethrow(failure);
        }
    }

    int countD;

    int[] bodyCount;
    int[] headCount;
    int[] keyCount;

    int[] extraCount;
    int[] extraStart;
    int[] agentHealth;
    boolean[] buttonPressed;
    boolean[] entryReverse;
    int[] entryStamp;
    boolean dragFlag;
    boolean backgroundDialog;
    boolean[] enabledFlags;
    int minBound;

    int[] followTargets;

    int[] shotPosX;

    int[] shotPosY;

    int[] shotStartX;

    int[] shotStartY;

    int[] durations;
    int[] elapsed;
    int[] shotEndX;
    int[] shotEndY;

    int[] shotStates;

    int[] arcTargets;

    int[] arcXs;

    int[] arcYs;
    int[] arcDurations;
    boolean[] arcDone;

    int languageIndex;

    boolean flagCn;
    boolean upKeyAction;

    boolean downKeyAction;

    boolean leftAction;
    boolean rightAction;
    boolean fireKeyAction;

    boolean starKeyAction;

    boolean flagCw;

    boolean dashHeld;

    int currentStage;

    int[] activeIndex;

    int[] layerStarts;
    int[] layerModeY;

    char[][] titleLines;
    char[][] labelsPrimary;

    char[][] labelsSecondary;

    char[][] buttonLabels;

    char[][] errorLines;

    char[][] extraLines;
    char[][] levelLabels;

    char[][] recordLines;

    char[][] comboLabels;
    char[][] hintLabels;

    protected int[] posY;

    protected byte[] rawData;

    protected int visibleLines;

    protected int lineCount;

    protected byte[] stageOffsetX;

    protected byte[] stageOffsetY;

    protected byte[] tileData;

    protected int[] entryDataOffset;

    protected int[] layerTilesets;

    protected boolean[] layerRepeatX;

    protected boolean[] layerRepeatY;

    protected int[] cellWidths;

    protected int[] cellHeights;

    protected int[] layerX;

    protected int[] layerY;

    private int[] attackTimers;

    private boolean boostActive;

    private int[] cornerYs;

    private int loopIndex;

    private int[] animFrames;

    private boolean[] activated;

    private int[] baseY;

    private boolean looping;

    private int[] layerSpeedX;

    private boolean muted;

    private int[] layerSpeedY;

    private boolean finished2;

    private int[] layerModeX;

    private Sprite currentSprite;

    private int[] cellX;

    private int[] cellY;

    private boolean active;

    private int[] clampedX;

    private int startCellX;

    private int startCellY;

    private int shakeTime;

    private boolean autoFire;

    private boolean accelerating;

    private int transitionStep;

    private int[] clampedY;

    private int bottomPad;

    private int shakeRangeY;

    private int fuel;

    private int jumpCount;

    private boolean flagBq;

    private int accumulatedPush;

    private int loopStart;

    private int[] stepsLeftX;

    private int[] stepsLeftY;



    private boolean[] unblockedY;

    private int[] remainingX;

    private int[] remainingY;

    private int[] curX;

    private int[] stepTargetX;

    private int[] curY;

    private int[] stepTargetY;
    public int[] frameEntryCount;
    public Sprite currentFrame;
    static int unlockedLevel;
    protected int frameCount;
    private boolean animating;
    private boolean repaintNeeded;
    private boolean fading;
    private boolean flashing;
    private boolean ladderMode;
    private boolean hitFlag;
    private boolean collecting;
    private boolean exploding;
    private int stillFrameIndex;
    private boolean turning;
    private boolean dialogOpen;
    private boolean charging;
    public boolean replayMode;
    int orderOffset;
    boolean orderStarted;
    int delayTicks;
    int bonusCount;
    int gridY;
    int attempts;
    int pickupCount;
    int hits;
    int regenTimer;
    boolean controlsLocked;
    int moveState;
    boolean alerted;
    int accum;

    /**
     * Switches only to a different screen that is not already current, is not -1 and whose field 7
     * is nonzero.
     */
    protected final void switchOrder(int screen, boolean force) {
        if(this.currentOrderPc != screen
            && this.orderOffset != screen
            && screen != -1
            && this.readOrderField(screen, 7) != 0) {
            int kind = this.readOrderField(screen, 0);
            // Without force, only kinds 18, 13 and 15 may switch.
            if(force
                || kind == 18
                || kind == 13
                || kind == 15) {
                this.orderOffset = screen;
                // orderOffset and currentOrderPc are kept equal here, and orderStarted is cleared
                // so the new screen starts over.
                this.currentOrderPc = this.orderOffset;
                this.orderOpcode = kind;
                this.orderStarted = false;
            }
        }
    }

    /**
     * Follows the link in field 3 of the current screen; a 0 link or a failed lookup resets the
     * pointers instead.
     */
    private void advanceOrder() {
        this.busy = false;
        this.orderStarted = false;
        int link = this.readOrderField(this.orderOffset, 3);
        int next;
        if(link != 0) {
            next = this.findByType(link);
        } else {
            next = -1;
        }

        this.accuracy = 0;
        if(next == -1) {
            this.resetPointers();
        } else {
            this.orderOffset = next;
            this.orderOpcode = this.readOrderField(this.orderOffset, 0);
        }
    }

    public final void handleBack() {
        int top = this.getTopValue();
        if(top == 10 || top == 9) {
            this.showPauseMenu();
        } else if(top == 2 || top == 5 && (super.screenId == 4 || super.screenId == 3 || super.screenId == 1)) {
            this.motionAnimation = super.screenId;
            this.pushValue(13);
        }
    }

    /**
     * With controls locked the value is ignored and bossHealth is pinned at 100.
     */
    protected final void setHealth(int value) {
        if(!this.controlsLocked) {
            // Mode 2 and block kinds 18 and 77 ignore changes.
            if(this.gameMode != 2 && this.orderOpcode != 18 && this.orderOpcode != 77) {
                // A drop below the current value starts a 5000 countdown.
                if(value < this.bossHealth) {
                    this.regenTimer = 5000;
                }

                this.bossHealth = value;
            }
        } else {
            this.bossHealth = 100;
        }
    }

    protected final void setMoveState(int chain) {
        this.moveState = chain;
        switch(chain) {
            case 3:
            case 13:
            case 15:
                this.looping = false;
                this.muted = false;
                this.stateTime = 0;
                break;
        }

        // Passing true clears every flag and skips the per-chain setup.
        this.resetFlags(true);
    }

    protected final void setBombActive(boolean flag) {
        // The 800 flash time starts only when the value actually changes.
        if(this.bombActive != flag) {
            this.flashTime = 800;
        }

        this.bombActive = flag;
    }

    protected final void resetInput(boolean clear) {
        this.finished = false;
        this.dialogOpen = false;
        if(clear) {
            this.accum = 0;
        }

        this.charging = false;
    }

    /**
     * Reads a count byte, then two bytes per entry; an exception stops reading and leaves the
     * arrays partly filled.
     */
    protected final void readTileFlags(DataInputStream stream) {
        if(stream != null) {
            try {
                byte count = stream.readByte();
                bytesRead++;
                // A count byte above 127 is negative and makes these allocations throw, which the
                // catch below swallows.
                mirrorTiles = new byte[count];
                mirrorFlags = new byte[count];

                for(int i = 0; i < count; i++) {
                    // The stored byte is one above the kept tile index, so a stored 0 becomes -1.
                    byte tile = (byte) (stream.readByte() - 1);
                    bytesRead++;
                    mirrorTiles[i] = tile;
                    byte flags = stream.readByte();
                    bytesRead++;
                    // The slot is cleared first so only the bits read below end up set.
                    mirrorFlags[i] = 0;
                    // the two stored bits are swapped when kept in memory
                    if((flags & 1) == 1) {
                        mirrorFlags[i] |= 2;
                    }
                    if((flags & 2) == 2) {
                        mirrorFlags[i] |= 1;
                    }
                }
            } catch(Exception e) {
                return;
            }
        }
    }

    protected final void drawCursor(Graphics graphics) {
        if(!flipped) {
            int frame = this.stillFrameIndex;
            if(currentSprite != null) {
                frame = currentSprite.frameIndex;
            }
            // The x argument is built from pathX minus a fixed-point offset and getScrollX, and
            // the y argument from pathY and getScrollY plus 10.
            baseSprite.drawFrame(graphics, frame, -1, (this.fromFixed(this.pathX[3] - 12288) - this.getScrollX()),
                    ((this.fromFixed(this.pathY[3]) - this.getScrollY()) + 10));
        }
    }

    /**
     * Maps an (x, y) position inside a cell to a flat index, row-major with width
     * cellWidths[index].
     */
    protected final int cellIndex(int group, int offset, int x, int y) {
        // layerStarts[group] holds the start of that group's entries, and offset picks one
        // within it.
        int index = this.layerStarts[group] + offset;
        boolean wrapX = this.layerRepeatX[index];
        boolean wrapY = this.layerRepeatY[index];
        int cellW = this.cellWidths[index];
        int cellH = this.cellHeights[index];
        // Java's % keeps the sign of the dividend, so a negative remainder is shifted up by the
        // cell size: x = -3 with cellW 8 gives -3, then 5.
        if(wrapX) {
            x %= cellW;
            if(x < 0) {
                x += cellW;
            }
        }
        if(wrapY) {
            y %= cellH;
            if(y < 0) {
                y += cellH;
            }
        }
        // Without wrapping, x and y pass through unchanged and can yield an index outside the
        // cell.
        return y * cellW + x;
    }

    public final void addScore(int kind) {
        int points = 0;
        switch(kind) {
            case -1:
            case 0:
                this.jumpCount++;
                points = 25;
                break;
            case 2:
                this.kind2Kills++;
                points = 15;
                break;
            case 3:
                points = 20;
                this.kind3Kills++;
                break;
            case 5:
                points = 10;
                break;
        }

        // Bonus points are only added when the previous score came while comboTimer was still
        // positive; the first score in a run adds nothing.
        if(this.comboTimer > 0) {
            this.bonusPoints += points + 10;
        }

        // Every call restarts the window, whatever the kind, including kinds that score 0.
        this.comboTimer = 10000;
    }

    // Appends to a circular buffer, growing it by 10 slots when full.
    private void enqueue(int value) {
        // An empty queue gets a fresh 10-slot buffer, discarding the old one.
        if(this.loadStepCount == 0) {
            this.loadSteps = new int[10];
            this.loadStepHead = 0;
            this.loadStepTotal = 0;
        }

        int length = this.loadSteps.length;
        // loadStepCount counts queued items; when it equals the capacity, the buffer is full.
        if(this.loadStepCount == length) {
            // Growth unrolls the ring: the part from loadStepHead to the end goes first, then the
            // wrapped part, so the oldest item lands at 0. With length 10 and loadStepHead 7, slots
            // 7..9 become 0..2 and slots 0..6 become 3..9.
            int tail = length - this.loadStepHead;
            int[] grown = new int[length + 10];
            length += 10;
            System.arraycopy(this.loadSteps, this.loadStepHead, grown, 0, tail);
            System.arraycopy(this.loadSteps, 0, grown, tail, this.loadStepHead);
            this.loadSteps = grown;
            this.loadStepHead = 0;
        }

        // The free slot is count places past the head, wrapping at the capacity.
        int slot = (this.loadStepHead + this.loadStepCount) % length;
        this.loadSteps[slot] = value;
        this.loadStepCount++;
        // loadStepTotal is reset only with an empty queue and otherwise keeps counting every insert.
        this.loadStepTotal++;
    }

    protected final void setName(char[] name, int line) {
        if(!super.inputLocked) {
            if(this.isEditing()) {
                this.leftLabelId = line;
                return;
            }

            if(name == null || name.length == 0) {
                name = "DEFAULT".toCharArray();
            }

            this.cursorCol2 = this.insertScore(name, line);
            this.leftLabelId = line;
            if(this.cursorCol2 != -1) {
                this.writeRecords();
            }
        }
    }

    /**
     * Field order must match save exactly; both use 9 best scores, 9 done flags and 10 flag pairs.
     */
    public final void load(DataInputStream stream) {
        try {
            int i = 0;
            GameScreen.currentLevel = stream.readInt();
            GameScreen.checkpointStage = stream.readInt();

            for(i = 0; i < 9; ++i) {
                this.bestScores[i] = stream.readInt();
            }

            this.columnCount = stream.readInt();
            this.animationCount = stream.readInt();
            this.armor = stream.readInt();
            this.levelBonus = stream.readInt();
            this.levelHits = stream.readInt();
            this.cheatEnabled = stream.readBoolean();

            for(i = 0; i < 9; ++i) {
                this.doneFlags[i] = stream.readBoolean();
            }

            for(i = 0; i < 10; ++i) {
                // The first boolean of each pair goes through markFlag; save writes enabledKeys at
                // this position.
                this.markFlag(i, stream.readBoolean());
                this.changedFlags[i] = stream.readBoolean();
            }

            this.gridY = stream.readInt();
            this.bounceCount = stream.readInt();
            this.pickupCount = stream.readInt();
            this.attempts = stream.readInt();
            this.bonusCount = stream.readInt();
            this.hits = stream.readInt();
            GameScreen.unlockedLevel = stream.readInt();
            this.savedLevelText = stream.readUTF().toCharArray();
            // The count read here sizes both highScoreNames and highScores; a negative count throws.
            int count = stream.readInt();
            this.highScoreNames = new char[count][];
            this.highScores = new int[count];

            for(i = 0; i < count; ++i) {
                this.highScoreNames[i] = stream.readUTF().toCharArray();
                this.highScores[i] = stream.readInt();
            }

            super.nameChars = stream.readUTF().toCharArray();
            super.nameValue = stream.readInt();

        } catch(Throwable thrown) {
            // Every failure, checked or not, is passed on through rethrow, so a short or corrupt
            // stream ends loading midway.
            throw rethrow(thrown);
        }
    }

    public final void save(DataOutputStream stream) {
        try {
            stream.writeInt(GameScreen.currentLevel);
            stream.writeInt(GameScreen.checkpointStage);

            int i;
            for(i = 0; i < 9; ++i) {
                stream.writeInt(this.bestScores[i]);
            }

            stream.writeInt(this.columnCount);
            stream.writeInt(this.animationCount);
            stream.writeInt(this.armor);
            stream.writeInt(this.levelBonus);
            stream.writeInt(this.levelHits);
            stream.writeBoolean(this.cheatEnabled);

            for(i = 0; i < 9; ++i) {
                stream.writeBoolean(this.doneFlags[i]);
            }

            for(i = 0; i < 10; ++i) {
                stream.writeBoolean(this.enabledKeys[i]);
                stream.writeBoolean(this.changedFlags[i]);
            }

            stream.writeInt(this.gridY);
            stream.writeInt(this.bounceCount);
            stream.writeInt(this.pickupCount);
            stream.writeInt(this.attempts);
            stream.writeInt(this.bonusCount);
            stream.writeInt(this.hits);
            stream.writeInt(GameScreen.unlockedLevel);
            stream.writeUTF(new String(this.savedLevelText));

            int count;
            // A null highScores is written as count 0 with no entries.
            if(this.highScores != null) {
                count = this.highScores.length;
            } else {
                count = 0;
            }

            stream.writeInt(count);

            for(i = 0; i < (this.highScores != null?this.highScores.length:0); ++i) {
                stream.writeUTF(new String(this.highScoreNames[i]));
                stream.writeInt(this.highScores[i]);
            }

            // The name is written through getNameChars(false), while load stores it straight into
            // nameChars.
            stream.writeUTF(new String(this.getNameChars(false)));
            stream.writeInt(super.nameValue);
        } catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Handles entered command codes.
    public final void handleCommand(String code) {
        // Only this code uses equals; every other code is matched with == and != on references, so
        // those match only when the same String instance is passed in.
        if(code.equals("#3000")) {
            super.nameChars = null;
            this.writeRecords();
            return;
        }

        if(code != "#0627") {
            if(code != "#7569") {
                if(code != "#6736") {
                    if(code != "#7287") {
                        // These codes only apply when the top value is 9 and the game mode is 1.
                        if(this.getTopValue() == 9 && this.gameMode == 1) {
                            if(code == "#3245") {
                                this.setState(2);
                                return;
                            }

                            if(code != "#7547") {
                                if(code == "#9464") {
                                    this.setState(1);
                                    return;
                                }

                                if(code == "#0343") {
                                    this.setHealth(0);
                                    return;
                                }

                                if(code == "#0463") {
                                    this.controlsLocked = !this.controlsLocked;
                                    return;
                                }
                            } else if(this.moveState != 6) {
                                // On the last index this sets state 1; otherwise the level is
                                // reinitialised and the game reset.
                                if(this.currentStage + 1 >= this.frameCount) {
                                    this.setState(1);
                                    return;
                                }

                                this.initLevel(false);
                                this.resetGame();
                            }
                        } else if(this.getTopValue() == 9 && this.gameMode == 2 && this.orderOpcode == 1 && code == "#8398") {
                            this.setHidden(true);
                            return;
                        }
                    } else {
                        for(int i = 0; i < 9; ++i) {
                            this.doneFlags[i] = true;
                        }
                    }

                    return;
                }

                // Lives are set to 8, not added to.
                GameScreen.unlockedLevel = 8;
                return;
            }

            this.setBombActive(!this.bombActive);
            return;
        }

        this.replayMode = !this.replayMode;
    }

    /**
     * Every flag is cleared first; autoFire is the one that starts as the inverse of alerted.
     */
    private void resetFlags(boolean skipChainSetup) {
        this.active = false;
        this.animating = false;
        this.repaintNeeded = false;
        this.autoFire = !this.alerted;
        this.ladderMode = false;
        this.accelerating = false;
        this.flashing = false;
        this.hitFlag = false;
        this.collecting = false;
        this.exploding = false;
        this.boostActive = false;
        this.fading = false;
        this.finished2 = false;
        if(!skipChainSetup) {
            switch(this.moveState) {
                case 0:
                    this.accelerating = true;
                    this.active = true;
                    this.repaintNeeded = true;
                    this.flashing = true;
                    this.animating = true;
                    this.collecting = true;
                    this.exploding = true;
                    this.boostActive = true;
                    this.fading = true;
                    break;
                case 1:
                    this.ladderMode = true;
                    break;
                case 2:
                    this.fading = true;
                    this.accelerating = true;
                    this.collecting = true;
                    break;
                case 3:
                    this.fading = true;
                    this.accelerating = true;
                    this.collecting = true;
                    break;
                case 4:
                    this.accelerating = true;
                    this.repaintNeeded = true;
                    this.exploding = true;
                    this.active = true;
                    this.fading = true;
                    break;
                case 5:
                    this.hitFlag = true;
                    break;
                case 11:
                    this.accelerating = true;
                    this.flashing = true;
                    this.repaintNeeded = true;
                    this.animating = true;
                    this.active = true;
                    break;
            }

            // active survives only when alerted is set and button 6 is not pressed, and
            // boostActive needs alerted too.
            this.active = this.active & this.alerted & !this.buttonPressed[6];
            this.boostActive = this.boostActive & this.alerted;
        }
    }

    final char[][] buildMenuLabels(int kind) {
        int bonus;
        switch(kind) {
            case 0:
                bonus = 25;
                break;
            case 1:
                bonus = 15;
                break;
            case 2:
                bonus = 20;
                break;
            default:
                return null;
        }

        // The two strings are the level index for this kind and its bonus, 25, 15 or 20, used as
        // format arguments.
        char[][] text = new char[][]{
                Integer.toString(this.tallyCounts[kind]).toCharArray(), Integer.toString(bonus).toCharArray()
        };

        return BaseCanvas.wrapText(this.font, this.lookupText(152, this.creditLines, 2), this.getInnerWidth(), text);
    }

    protected final Sprite buildDialog(int kind, int extra) {
        switch(kind) {
            case 12:
                this.addHeader(kind, -2, this.lookupText(12, this.labels, 0), -2, extra, this.menuOkLabel,
                        this.backLabel);
                this.addItem(kind, 1, this.lookupText(24, this.labels, 0), null, 14);
                this.addItem(kind, 8, this.lookupText(53, this.helpLines, 1), null, 15);
                return this.build();
            case 13:
                return this.buildPanel(kind, -10, this.labels, 0, -1, null, extra);
            case 14:
                // Only the first entry is filled; the second stays null.
                char[][] text = new char[2][];
                text[0] = (char[]) this.menuLabel;
                return this.buildPanel(kind, -10, this.labels, 0, 33, text, extra);
            default:
                return null;
        }
    }

    public final Sprite openMenu(int kind) {
        int top = this.getTopValue();
        int prevType = this.menu.getType();
        Sprite result = null;
        // Tops 1 and 3 to 6 build a screen, 7 and 10 build overlay menus and 13 a single-item
        // menu; any other top leaves result null and the call to getType below throws.
        if(top != 1 && top != 3 && top != 4 && top != 5 && top != 6) {
            if(top != 7 && top != 10) {
                if(top == 13) {
                    this.addHeader(2, -3, this.lookupText(2, this.labels, 0), -3, -3, null, null);
                    this.addItem(2, 0, this.lookupText(44, this.helpLines, 1), null, -1);
                    result = this.build();
                }
            } else {
                result = this.menu;
                switch(kind) {
                    case 2:
                        this.addHeader(2, -3, null, -1, 40, this.confirmOkLabel,
                                this.noLabel);
                        this.addItem(2, 0, this.lookupText(141, this.creditLines, 2), null, -4);
                        result = this.build();
                        break;
                    case 14:
                        result = this.buildDialog(kind, 40);
                        break;
                    case 40:
                        this.addHeader(40, -2, this.lookupText(2, this.labels, 0), -2, -1, this.menuOkLabel,
                                this.backLabel);
                        this.addItem(40, 0, this.lookupText(1, this.labels, 0), null, -1);
                        this.addItem(40, 1, this.lookupText(140, this.creditLines, 2), null, 2);
                        char[] text;
                        if(!super.optionEnabled) {
                            text = this.lookupText(15, this.labels, 0);
                        } else {
                            text = this.lookupText(14, this.labels, 0);
                        }

                        this.addItem(40, 3, text, null, -1);
                        this.addItem(40, 1, this.lookupText(24, this.labels, 0), null, 14);
                        this.addItem(40, 5, this.lookupText(142, this.creditLines, 2), null, 41);
                        result = this.build();
                        break;
                    case 41:
                        this.addHeader(41, -3, null, -1, 40, this.confirmOkLabel,
                                this.noLabel);
                        this.addItem(41, 0, this.lookupText(143, this.creditLines, 2), null, -4);
                        result = this.build();
                }
            }
        } else {
            result = this.buildScreen(kind);
        }

        switch(result.getType()) {
            case -10:
            case -3: {
                int textHeight;
                if(result.getLines() != null) {
                    // The height reserved is one font height plus 3 pixels of gap per line: 4
                    // lines of a 12-pixel font give 60.
                    textHeight = this.font.getHeight() * result.getLines().length + 3 * result.getLines().length;
                } else {
                    textHeight = 0;
                }

                int glyph = this.font.getHeight();
                // menuTop is the top y of the text block, one glyph above the reserved lines.
                this.menuTop = super.screenHeight - glyph - textHeight;
                break;
            }
            case -9:
            case -8: {
                int textHeight;
                if(result.getLines() != null) {
                    textHeight = this.drawTextBox(null, result.getLines(), 0) + this.getFontHeight() + 3;
                } else {
                    textHeight = 0;
                }

                if(result.getType() != -9) {
                    this.menuTop = this.getContentBottom() - textHeight;
                } else {
                    int offset = this.panelHeightFor(2);
                    this.menuTop = super.screenHeight - textHeight - offset;
                }
                break;
            }
            case -5:
            case -4:
            case -2: {
                int textHeight;
                if(result.getLines() != null) {
                    textHeight = this.font.getHeight() * result.getLines().length + 3 * result.getLines().length;
                } else {
                    textHeight = 0;
                }

                int glyph = this.font.getHeight();
                this.menuTop = super.screenHeight - textHeight - glyph;
            }
        }

        // The previous menu is closed unless its type is -1, -2, -4 or -5.
        if(prevType != -1 && prevType != -2 && prevType != -4 && prevType != -5) {
            this.closeMenu();
        }

        // Types -1, -2, -4 and -5 get no item layout; -8 and -9 use the full height with the font
        // advance, the rest leave two font heights of room.
        if(result.getType() == -1 || result.getType() == -2 || result.getType() == -4 || result.getType() == -5) {
        } else if(result.getType() != -8 && result.getType() != -9) {
            int pad = 2 * this.font.getHeight();
            this.layoutMenu(this.menuTop - pad, result.getItems(), this.getFontHeight(), 0, false);
        } else {
            this.layoutMenu(this.menuTop, result.getItems(), this.getFontAdvance(), 0, false);
        }

        return result;
    }

    // Commands


    /**
     * Builds the screen for the given state id by adding a header and items, then calling build().
     * States that match no branch, or whose mode checks fail, return the default screen from the
     * parent class unchanged.
     */
    protected final Sprite buildScreen(int state)
    {
        // Get default screen
        Sprite screen = this.menu;

        switch(state)
        {
            case 0:
                if (hasLanguageChoice())
                {
                    int i = 0;
                    addHeader(0, -2, null, -2, -3, menuOkLabel, backLabel);

                    // One item per line from 0 to languageCount - 1. No items are added when
                    // languageCount is 0 or negative.
                    for (; i < languageCount; i++)
                    {
                        addItem(0, i, getLanguageName(i), null, -1);
                    }

                    return build();
                }
                break;

            case 1:
            {
                addHeader(1, -3, null, -1, -1, confirmOkLabel, noLabel);

                // Fill the timer value
                char[][] params = new char[1][];
                // The timer value is passed as a decimal string parameter, and the screen
                // refreshes every 1000 ms so the shown value can change.
                params[0] = Integer.toString(dialogTimer).toCharArray();

                // Touch and key devices get different prompt texts.
                if (super.optionEnabled) {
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
                if (super.optionEnabled && backgroundImage2 != null)
                {
                    removeItem(0, 1);
                }

                backgroundImage2 = null;
                // This marks the selection for reset, and state 5 resets it the next time it is
                // built.
                cameraLocked = true;

                addHeader(3, -6, null, -3, -3, okLabel, backLabel);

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
                addHeader(4, -7, null, -3, -3, okLabel, backLabel);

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
                if (cameraLocked)
                {
                    cameraLocked = false;

                    // Reset selected index
                    selectIndex(0);
                }

                addHeader(5, -2, lookupText(49, helpLines, 1), -2, 16, menuOkLabel, mainMenuNoLabel);

                // A non-empty saved game adds a first entry (id 0) and the entry with target 6.
                // Entry id 1 is always present, but its target is 18 when a save exists and -1
                // when it does not.
                boolean full = (savedLevelText.length != 0);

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
                addHeader(6, -2, lookupText(99, helpLines, 1), -2, 5, menuOkLabel, backLabel);

                int highest = unlockedLevel;

                char[][] formatBuffer = new char[1][];

                for (int i = 0; i < 9; i++)
                {
                    // The same one-element buffer is refilled on every pass, so each addItem call
                    // must use the digits before the next iteration overwrites them.
                    formatBuffer[0] = Integer.toString(i + 1).toCharArray();

                    // Entries above the highest index get the locked text without parameters.
                    // Entries up to and including it get text 100 with their 1-based number. With
                    // unlockedLevel = 2, entries 0 to 2 show "1" to "3" and entries 3 to 8 show the locked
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
                // to 8 before selection. For example, unlockedLevel = 9 selects index 8, while unlockedLevel = 4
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

                addHeader(7, -2, lookupText(54, helpLines, 1), -2, 5, menuOkLabel, backLabel);

                if (isIpcMode())
                {
                    addItem(7, 0, lookupText(57, helpLines, 1), null, -1);
                }

                char[] text;

                if (super.optionEnabled)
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
                addHeader(9, -3, null, -1, 5, confirmOkLabel, noLabel);
                addItem(9, 0, lookupText(47, helpLines, 1), null, -1);
                return build();

            case 10:
                return buildScoreTable(10, null, -3, backLabel, 5);

            case 11:
                return buildScoreTable(11, okLabel, -2, null, -3);

            case 12:
                return buildDialog(state, 5);

            case 13:
            case 14:
                return buildDialog(state, 12);

            case 15:
            {
                char[][] params = new char[3][];

                // Application name
                String name = ((MIDlet)AppHolder.midlet).getAppProperty("MIDlet-Name");

                // A missing descriptor property is replaced with a placeholder, so every parameter
                // slot is non-null.
                if (name == null)
                {
                    name = "??";
                }

                params[0] = name.toCharArray();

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
                addHeader(16, -3, null, -1, 5, confirmOkLabel, noLabel);
                addItem(16, 0, lookupText(51, helpLines, 1), null, -1);
                return build();

            case 17:
                if (hasLanguageChoice())
                {
                    int i = 0;
                    addHeader(17, -2, lookupText(57, helpLines, 1), -2, 7, menuOkLabel, backLabel);

                    for (; i < languageCount; i++)
                    {
                        addItem(17, i, getLanguageName(i), null, -1);
                    }

                    // The trailing entry's id is languageCount + 1, which leaves the id
                    // languageCount unused. For example, with 3 lines the ids are 0, 1, 2 and 4.
                    addItem(17, languageCount + 1, lookupText(6, labels, 0), null, 7);

                    return build();
                }
                break;

            case 18:
                addHeader(18, -3, null, -1, 5, confirmOkLabel, noLabel);
                addItem(18, 0, lookupText(98, helpLines, 1), null, -1);
                return build();

            case 19:
            {
                addHeader(19, -3, null, -1, -1, confirmOkLabel, noLabel);

                // The index is shown 1-based, so accum 0 is displayed as "1".
                char[][] params = {Integer.toString(accum + 1).toCharArray()};

                addItem(19, 0, lookupText(102, helpLines, 1), params, -1);

                return build();
            }

            case 20:
            {
                char[] input = super.inputText;
                char[] text;

                // Append a caret when none is shown
                if (!isTextFull())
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
                // dropped. Only once text exists are okLabel and clearLabel offered.
                int leftMode = (super.inputText.length == 0) ? -3 : -1;
                Object leftCmd = (super.inputText.length == 0) ? null : okLabel;
                Object rightCmd = (super.inputText.length == 0) ? backLabel : clearLabel;

                addHeader(20, -4, null, leftMode, -1, leftCmd, rightCmd);

                addItem(20, 0, lookupText(48, helpLines, 1), null, -1);
                addItem(20, 1, text, null, -1);

                return build();
            }

            case 21:
                addHeader(21, -3, null, -2, -3, okLabel, backLabel);
                addItem(21, 0, lookupText(50, helpLines, 1), null, -1);
                return build();

            default:
                // States 22 and above fall through to this second switch. Cases that set screen
                // and break still continue into the connected-only switch below, which has no case
                // for them, so they reach the final return.
                switch(state)
                {
                    case 22:
                        addHeader(22, -2, lookupText(129, helpLines, 1), -2, 5, menuOkLabel, backLabel);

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

                        addHeader(state, -3, helpTopicTitle(topic), -1, 22, null, backLabel);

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
                            addHeader(23, -3, null, -3, -1, null, cancelExchangeLabel);

                            addItem(23, 0, lookupText(20, labels, 0), null, -1);

                            Sprite notice = build();
                            // This screen stays for up to 60 s.
                            notice.setTimeout(60000);

                            return notice;
                        }

                        case 24:
                            addHeader(24, -2, lookupText(93, helpLines, 1), -1, -3, menuOkLabel, backLabel);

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
                            addHeader(25, -2, lookupText(92, helpLines, 1), -1, -3, menuOkLabel, backLabel);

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

                                if (!isTextFull())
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

                                Object leftCmd = (super.inputText.length != 0) ? okLabel : null;
                                Object rightCmd = (super.inputText.length != 0) ? clearLabel : backLabel;

                                addHeader(26, -4, title, -1, -1, leftCmd, rightCmd);

                                addItem(26, 1, lookupText(87, helpLines, 1), null, -1);

                                addItem(26, 2, text, null, -1);

                                Sprite form = build();
                                form.setSelected(0);

                                return form;
                            }

                            // The two-field form shows the primary input with a caret and the
                            // alternate input without one. Which commands appear depends on
                            // whether the primary input is empty.
                            char[] primary = super.inputText;

                            if (!isTextFull())
                            {
                                char[] modified = new char[primary.length + 1];

                                System.arraycopy(primary, 0, modified, 0, primary.length);

                                primary = modified;

                                modified[modified.length - 1] = '_';
                            }

                            char[] alternate = super.passwordText;

                            char[] title = lookupText(87, helpLines, 1);

                            Object buttonA = (super.inputText.length == 0)
                                    ? null
                                    : menuOkLabel;

                            Object buttonB = (super.inputText.length == 0)
                                    ? backLabel
                                    : clearLabel;

                            addHeader(26, -4, title, -1, -1, buttonA, buttonB);

                            addItem(26, 1, lookupText(87, helpLines, 1), null, -1);

                            // Both branches add item 2. An empty input gets its own new
                            // zero-length array instead of the shared input buffer.
                            if (primary.length == 0)
                            {
                                addItem(26, 2, new char[0], null, -1);
                            }
                            else
                            {
                                addItem(26, 2, primary, null, -1);
                            }

                            addItem(26, 3, lookupText(88, helpLines, 1), null, -1);

                            if (alternate.length == 0)
                            {
                                addItem(26, 4, new char[0], null, -1);
                            }
                            else
                            {
                                addItem(26, 4, alternate, null, -1);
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
                            char[] alt = super.passwordText;

                            char[] alternate = new char[alt.length + 1];

                            System.arraycopy(alt, 0, alternate, 0, alt.length);

                            alternate[alternate.length - 1] = '_';

                            char[] primary = super.inputText;

                            char[] title = lookupText(87, helpLines, 1);

                            Object buttonA = (super.passwordText.length != 0) ? menuOkLabel : null;
                            Object buttonB = (super.passwordText.length != 0) ? clearLabel : backLabel;

                            addHeader(27, -5, title, -1, -1, buttonA, buttonB);

                            addItem(27, 1, lookupText(87, helpLines, 1), null, -1);

                            if (primary.length == 0)
                            {
                                addItem(27, 2, new char[0], null, -1);
                            }
                            else
                            {
                                addItem(27, 2, primary, null, -1);
                            }

                            addItem(27, 3, lookupText(88, helpLines, 1), null, -1);

                            if (alternate.length == 0)
                            {
                                addItem(27, 4, new char[0], null, -1);
                            }
                            else
                            {
                                addItem(27, 4, alternate, null, -1);
                            }

                            Sprite form = build();
                            // Index 3 is preselected, which is the label item above the alternate
                            // field.
                            form.setSelected(3);

                            return form;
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

                            addHeader(28, -3, null, -2, -3, okLabel, null);

                            addItem(28, 0, message, null, target);

                            return build();
                        }

                        case 29:
                            addHeader(29, -3, null, -2, -3, okLabel, null);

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
                            addHeader(30, -3, null, -2, -3, okLabel, backLabel);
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
                                    addHeader(31, -2, lookupText(84, helpLines, 1), -2, 36, menuOkLabel, backLabel);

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
                                    addHeader(31, -2, lookupText(63, helpLines, 1), -2, 36, menuOkLabel, backLabel);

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
                                addHeader(31, -2, lookupText(84, helpLines, 1), -2, 36, menuOkLabel, backLabel);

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
                            int slot = this.categorySlot;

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

                                    addHeader(32, -3, null, -2, 31, onlineOkLabel, backLabel);
                                    addItem(32, 0, lookupText(111, helpLines, 1), params, -1);

                                    return build();
                                }

                                // Modes other than IPC, SPR and NXT show text 77 with no slot
                                // parameter.
                                addHeader(32, -3, null, -2, 31, onlineOkLabel, backLabel);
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

                            addHeader(32, -3, null, -2, 31, onlineOkLabel, backLabel);
                            addItem(32, 0, lookupText(107, helpLines, 1), params, -1);

                            return build();
                        }

                        case 33:
                            addHeader(33, -3, null, -2, -3, onlineOkLabel, backLabel);
                            addItem(33, 0, lookupText(91, helpLines, 1), null, -1);
                            return build();

                        case 34:
                            addHeader(34, -3, null, -2, -3, okLabel, backLabel);
                            addItem(34, 0, lookupText(90, helpLines, 1), null, -1);
                            return build();

                        case 35:
                        {
                            // The IPC title differs from the title used in all other modes.
                            if (getMode().equals("IPC"))
                            {
                                addHeader(35, -9, lookupText(127, helpLines, 1), -2, 36, null, backLabel);
                            }
                            else
                            {
                                addHeader(35, -9, lookupText(128, helpLines, 1), -2, 36, null, backLabel);
                            }

                            // Rows are numbered from 1, so row ids start at 1. Id 0 is used only
                            // for the empty-list message.
                            if (super.lastRanking.count != 0)
                            {
                                int count = super.lastRanking.count;

                                for (int i = 0; i < count; i++)
                                {
                                    addItem(35, i + 1, formatLabel(i + 1, super.lastRanking.names[i].toCharArray(),
                                            super.lastRanking.scores[i]), null, -1);
                                }
                            }
                            else
                            {
                                addItem(35, 0, lookupText(108, helpLines, 1), null, -1);
                            }

                            // Banner text is wrapped 6 pixels narrower than the panel. A nonzero
                            // user rank fills the placeholder in text 95. For example, rank 12
                            // supplies "12".
                            int width = getPanelWidth() - 6;

                            if (super.lastRanking.userRank != 0)
                            {
                                char[][] params = {new StringBuffer().append("").append(super.lastRanking.userRank)
                                        .toString().toCharArray()};

                                bannerLines = BaseCanvas.wrapText(font, lookupText(95, helpLines, 1), width, params);
                            }
                            else
                            {
                                bannerLines = BaseCanvas.wrapText(font, lookupText(96, helpLines, 1), width, null);
                            }

                            return build();
                        }

                        case 36:
                            if (!getMode().equals("SPR") && !getMode().equals("NXT"))
                            {
                                if (!getMode().equals("CNG"))
                                {
                                    addHeader(36, -2, lookupText(80, helpLines, 1), -2, 5, menuOkLabel, backLabel);
                                }
                                else
                                {
                                    addHeader(36, -2, lookupText(76, helpLines, 1), -2, 5, menuOkLabel, backLabel);
                                }
                            }
                            else
                            {
                                addHeader(36, -2, lookupText(59, helpLines, 1), -2, 5, menuOkLabel, backLabel);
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

                            addHeader(37, -3, null, -2, -3, okLabel, backLabel);
                            addItem(37, 0, lookupText(106, helpLines, 1), null, -1);

                            return build();

                        case 38:
                        {
                            if (!getMode().equals("SPR") && !getMode().equals("NXT")
                                    && !getMode().equals("CNG"))
                            {
                                break;
                            }

                            addHeader(38, -3, lookupText(62, helpLines, 1), -3, 36, null, backLabel);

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

                            addHeader(39, -3, null, -3, 36, okLabel, backLabel);
                            addItem(39, 0, lookupText(65, helpLines, 1), null, -1);

                            return build();

                        case 43:
                            addHeader(43, -3, null, -1, -1, confirmOkLabel, noLabel);
                            addItem(43, 0, lookupText(19, labels, 0), null, -1);
                            return build();

                        case 44:
                            addHeader(44, -3, null, -2, -3, okLabel, null);
                            addItem(44, 0, lookupText(16, labels, 0), null, -1);
                            return build();

                        case 45:
                            addHeader(45, -3, null, -2, -3, okLabel, null);

                            // A null status falls back to label text 17, and otherwise the status
                            // is shown as is.
                            if (super.statusText == null)
                            {
                                addItem(45, 0, lookupText(17, labels, 0), null, -1);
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

    private int[] children;

    /**
     * Builds the count, a text entry, the name cut to six characters, another text entry and the
     * total into one label.
     */
    private char[] formatLabel(int count, char[] name, int total) {
        StringBuffer label = new StringBuffer();
        label.append(count);
        label.append(lookupText(104, helpLines, 1));
        label.append(" ");
        StringBuffer shortName = new StringBuffer();
        // names longer than six characters are cut and get a suffix
        if (name.length > 6) {
            shortName.append(name, 0, 6);
            shortName.append(lookupText(25, labels, 0));
        } else if (name.length > 0) {
            shortName.append(name, 0, name.length);
        }
        label.append(shortName.toString().toCharArray());
        label.append(" ");
        label.append(lookupText(103, helpLines, 1));
        label.append(" ");
        label.append(total);
        return label.toString().toCharArray();
    }

    protected final void drawBadge(Graphics graphics, int x, int y, int value) {
        cursor.draw(graphics, x, y);
        int extraY;
        if (cursor.frameIndex != 8) {
            extraY = 0;
        } else {
            extraY = 3;
        }
        // The value is drawn one and a half font heights above y, and 3 pixels lower when the
        // cursor shows frame 8.
        numberFont.drawChars(graphics, new String(new StringBuffer().append("").append(value).toString()).toCharArray(), 0, 1, x + 1,
                y - numberFont.getHeight() - (numberFont.getHeight() >> 1) - 1 + extraY, Graphics.TOP | Graphics.HCENTER);
    }

    public final void drawTitlePair(Graphics graphics, char[] leftText, char[] rightText) {
        int top = getAvailableHeight();
        graphics.setColor(16777215);
        if (leftText != null) {
            // The left box starts an eighth of the width off screen, so a quarter-width frame
            // shows only its right part; the text is centred at a sixteenth of the width.
            drawPanel(graphics, -baseWidth >> 3, top, baseWidth >> 2, getFontAdvance(), false);
            font.drawChars(graphics, leftText, 0, leftText.length, baseWidth >> 4, top + 3, Graphics.TOP | Graphics.HCENTER);
        }

        if (rightText != null) {
            // The right box mirrors the left one, running an eighth of the width past the right
            // edge.
            drawPanel(graphics, baseWidth - (baseWidth >> 2) + (baseWidth >> 3), top, baseWidth >> 2, getFontAdvance(), false);
            font.drawChars(graphics, rightText, 0, rightText.length, baseWidth - (baseWidth >> 4), top + 3, Graphics.TOP | Graphics.HCENTER);
        }

    }

    // with a null graphics only the resulting bottom y is computed
    protected final int drawTextBox(Graphics graphics, char[][] lines, int y) {
        // The box begins one font height below y and is one line taller than the text, leaving
        // half a line of margin above and below.
        int boxTop = y + getFontHeight();
        int boxWidth = getInnerWidth();
        int boxHeight = (lines.length + 1) * getFontHeight();
        if (graphics != null) {
            drawPanel(graphics, baseWidth - boxWidth >> 1, boxTop, boxWidth, boxHeight, false);
        }

        int line = 0;
        int lineY = boxTop + (getFontHeight() >> 1);
        while (line < lines.length) {
            if (graphics != null) {
                font.drawChars(graphics, lines[line], 0, lines[line].length, baseWidth >> 1, lineY, Graphics.TOP | Graphics.HCENTER);
            }

            line++;
            lineY += getFontHeight();
        }

        // The returned y is the box bottom, so callers can stack boxes.
        return lineY + (getFontHeight() >> 1);
    }

    /**
     * Draws at most maxLines lines starting at firstLine and returns the y below the last drawn
     * line, each line taking the font height plus 3 pixels.
     */
    protected final int drawLines(Graphics graphics, Sprite textFont, char[][] lines, int x, int y, int width, int firstLine, int maxLines, boolean centered) {
        int lineCount = lines.length;
        int drawnLines = 0;

        while (firstLine < lineCount && drawnLines < maxLines) {
            int lineX;
            if (centered) {
                lineX = x + (width - textFont.charsWidth(lines[firstLine], 0, lines[firstLine].length) >> 1);
            } else {
                lineX = x;
            }

            ++drawnLines;
            textFont.drawChars(graphics, lines[firstLine], 0, lines[firstLine].length, lineX, y, Graphics.TOP | Graphics.LEFT);
            y += textFont.getHeight() + 3;
            ++firstLine;
        }

        return y;
    }

    protected final void drawLayer(Graphics graphics, int group, int offset) {
        int layer = layerStarts[group] + offset;
        int tileset = layerTilesets[layer];
        int originX = layerX[layer];
        int originY;
        if (layerModeY[layer] != 3) {
            originY = layerY[layer];
        } else {
            // Transform 3 takes its vertical origin from getScrollY instead of the layer's stored
            // y.
            originY = getScrollY();
        }

        boolean repeatX = layerRepeatX[layer];
        boolean repeatY = layerRepeatY[layer];
        int columns = cellWidths[layer];
        int rows = cellHeights[layer];
        int tileWidth = tileWidths[tileset];
        int tileHeight = tileHeights[tileset];
        // Integer division truncates toward zero, so a negative offset is stepped one more tile
        // left to keep the first column at or before the view edge; an exact multiple also steps
        // back, which only adds a spare column.
        int firstColumn = (viewLeft[currentIndex] - originX) / tileWidth;
        if (viewLeft[currentIndex] < originX) {
            --firstColumn;
        }

        int firstRow = (getViewTop() - originY) / tileHeight;
        if (getViewTop() < originY) {
            --firstRow;
        }

        // Two extra tiles cover the partial tiles at both edges; with a view 100 wide and tiles 16
        // wide, 100 / 16 + 2 = 8 columns are walked.
        int lastColumn = firstColumn + (getSizeX() / tileWidth + 2) - 1;
        int lastRow = firstRow + (getSizeY() / tileHeight + 2) - 1;
        // layers that do not repeat are clamped to their own size
        if (!repeatX) {
            if (firstColumn < 0) {
                firstColumn = 0;
            }

            if (lastColumn >= columns) {
                lastColumn = columns - 1;
            }
        }

        if (!repeatY) {
            if (firstRow < 0) {
                firstRow = 0;
            }

            if (lastRow >= rows) {
                lastRow = rows - 1;
            }
        }

        // After clamping, a layer wholly outside the view gives zero or fewer rows or columns, and
        // the loops then draw nothing.
        int visibleRows = lastRow - firstRow + 1;
        int visibleColumns = lastColumn - firstColumn + 1;
        // The mirror table is applied only when this layer uses the same tileset as the group's
        // active layer.
        boolean mirrored = layerTilesets[layer] == layerTilesets[activeIndex[group]];

        int row = 0;
        int drawY = firstRow * tileHeight + originY - getScrollY();

        while (row < visibleRows) {
            int drawX = firstColumn * tileWidth + originX - getScrollX();
            int column = 0;

            while (column < visibleColumns) {
                // Repeating layers pass cell coordinates outside the layer's size, so cellIndex
                // must accept negative and overflowing columns and rows.
                byte tile = tileData[entryDataOffset[layer] + cellIndex(group, offset, firstColumn + column, row + firstRow)];
                // A tile value of -1 marks an empty cell and is skipped.
                if (tile != -1) {
                    byte transform = 0;
                    // tiles from mirrorBase on are replaced by a base tile and its transform
                    if (mirrored && tile >= mirrorBase) {
                        int mirrorIndex = tile - mirrorBase;
                        tile = mirrorTiles[mirrorIndex];
                        transform = mirrorFlags[mirrorIndex];
                    }

                    int width = tileWidths[tileset];
                    int height = tileHeights[tileset];
                    // Tiles are laid out row by row in the sheet; with a sheet 64 wide and
                    // 16-pixel tiles, tile 5 is taken from x 16, y 16.
                    int tilesPerRow = tilesetSprites[tileset].image.getWidth() / width;
                    int sourceX = tile % tilesPerRow * width;
                    tilesetSprites[tileset].draw(graphics, sourceX, tile / tilesPerRow * height, width, height, transform, drawX, drawY);
                }

                ++column;
                drawX += tileWidth;
            }

            ++row;
            drawY += tileHeight;
        }

    }

    protected final int findTileAt(int mask, int x, int y, int width, int height, int excluded, int start) {
        int group = currentStage;
        int count = stageObjectCount(group);
        int index = Math.max(start, rowStarts[group]);

        // Only entries of the current group are searched, from the later of start and the group's
        // first entry, so start resumes a search after an earlier hit.
        while (index < rowStarts[group] + count) {
            // Entries with flag bit 4 set are never returned by this loop, whatever the mask.
            if (index != excluded && (tileFlags[index] & mask) != 0 && (tileFlags[index] & 4) != 4
                    && BaseCanvas.intersects(cellLeft(index), cellTop(index), cellLeft(index) + getObjectWidth(index), cellTop(index) + getObjectHeight(index), x, y, x + width, y + height)) {
                return index;
            }

            ++index;
        }

        // the last entry is checked apart from the current group
        index = tileFlags.length - 1;
        // The last entry also needs flag bit 2 and a slot value other than 6, and is tested even
        // when it lies outside the current group.
        if (index != excluded && (tileFlags[index] & mask) != 0 && (tileFlags[index] & 2) == 2 && getSlotValue(index) != 6
                && BaseCanvas.intersects(cellLeft(index), cellTop(index), cellLeft(index) + getObjectWidth(index), cellTop(index) + getObjectHeight(index), x, y, x + width, y + height)) {
            return index;
        } else {
            // -1 means no entry overlapped the rectangle.
            return -1;
        }
    }

    public final int slopeAt(int cellX, int cellY, int x1, int y1, int x2, int y2) {
        int group = currentStage;
        int count = stageObjectCount(group);

        for (int index = rowStarts[group]; index < rowStarts[group] + count; ++index) {
            if (tileTypes[index] != 31 && tileTypes[index] != 92) {
                continue;
            }

            // positions are fixed-point, 40960 per cell
            if (cellLeft(index) / CELL != cellX || cellTop(index) / CELL != cellY) {
                continue;
            }

            // The two corners may come in either order; they are sorted into a left, top, right,
            // bottom box before the overlap test.
            int left = x1 < x2 ? x1 : x2;
            int top = y1 < y2 ? y1 : y2;
            int right = x1 > x2 ? x1 : x2;
            int bottom = y1 <= y2 ? y2 : y1;
            // The box is compared in coordinates local to the cell, 0 to 40960 on each axis.
            if (BaseCanvas.intersects(left, top, right, bottom, 0, 0, CELL, CELL)) {
                // Returns 0 for type 31, 1 for type 92, and -1 when no matching object in that
                // cell overlaps.
                if (tileTypes[index] != 31) {
                    return 1;
                }

                return 0;
            }
        }

        return -1;
    }


    private int counter;


    // Clips a step inside one map cell against the cell's tile flags and objects and returns the allowed step.
    private int clipMove(int col, int row, int fromX, int toX, int fromY, int toY, boolean horizontal, int direction) {
        // Coordinates are local to one cell, whose side is 40960 units; a step is the segment
        // fromX..toX or fromY..toY inside that square.
        int cell = cellIndex(currentStage, activeIndex[currentStage], col, row);
        int delta;
        if (horizontal) {
            delta = toX - fromX;
        } else {
            delta = toY - fromY;
        }
        // Only in collision mode 0, states 16 and 17 skip the four edge-wall checks that follow.
        boolean passThrough = phase == 0 && (moveState == 16 || moveState == 17);
        int minX = Math.min(fromX, toX);
        int maxX = Math.max(fromX, toX);
        int minY = Math.min(fromY, toY);
        int maxY = Math.max(fromY, toY);
        short tile = this.tileGrid[this.currentStage][cell];
        // Bit 0x8000 stops downward motion: a step that starts strictly inside the cell is
        // cancelled, and a step from outside is cut to end at y = -1, just above the cell.
        if ((tile & 0x8000) == 32768 && !passThrough && toY > fromY && !horizontal) {
            if (BaseCanvas.intersects(minX, fromY, maxX, toY, 0, 0, CELL, CELL)) {
                if (fromY > 0 && fromY < CELL) {
                    delta = 0;
                } else if (delta != 0) {
                    delta = -fromY - 1;
                }
            }
        }
        // Bit 0x2000 is the upward counterpart; from below, fromY = 41000 gives delta = 41000 -
        // 40960 + 1 = 41, ending at y = 40959.
        if ((tile & 0x2000) == 8192 && !passThrough && fromY > toY && !horizontal) {
            if (BaseCanvas.intersects(minX, toY, maxX, fromY, 0, 0, CELL, CELL)) {
                if (fromY > 0 && fromY < CELL) {
                    delta = 0;
                } else if (delta != 0) {
                    delta = fromY - CELL + 1;
                }
            }
        }
        // Bit 0x800 stops leftward motion. In mode 1 it marks the current actor as blocked, and in
        // mode 0 it sets contact 11.
        if ((tile & 0x800) == 2048 && !passThrough && horizontal && fromX > toX) {
            if (BaseCanvas.intersects(toX, minY, fromX, maxY, 0, 0, CELL, CELL)) {
                if (fromX > 0 && fromX < CELL) {
                    delta = 0;
                } else if (delta != 0) {
                    delta = -fromX + CELL + 1;
                    if (phase != 1) {
                        if (phase == 0) {
                            buttonPressed[11] = true;
                        }
                    } else {
                        blocked[clipX] = true;
                    }
                }
            }
        }
        // Bit 0x1000 stops rightward motion and is cut to end at x = -1. Contact 12 is set in mode
        // 0, and the actor is marked blocked in mode 1.
        if ((tile & 0x1000) == 4096 && !passThrough && horizontal && toX > fromX) {
            if (BaseCanvas.intersects(fromX, minY, toX, maxY, 0, 0, CELL, CELL)) {
                if (fromX > 0 && fromX < CELL) {
                    delta = 0;
                } else if (delta != 0) {
                    delta = -fromX - 1;
                    if (phase != 1) {
                        if (phase == 0) {
                            buttonPressed[12] = true;
                        }
                    } else {
                        blocked[clipX] = true;
                    }
                }
            }
        }
        // The remaining tile rules, the climbable-object scan and the slope test apply only in
        // collision mode 0.
        if (phase == 0) {
            // Bit 0x400 is a column spanning x 5120..30720. Contact 7 marks its bottom end and
            // contact 8 its top end, judged by whether the cell below or above continues the
            // column.
            if ((tile & 0x400) == 1024) {
                if (BaseCanvas.intersects(minX, fromY, maxX, toY, 5120, 0, 30720, CELL)) {
                    buttonPressed[6] = true;
                    if (direction == 2 || direction == 3) {
                        if (BaseCanvas.intersects(minX, fromY, maxX, toY, 5120, 36864, 30720, CELL) && !isTileFlagged(col, row + 1, 1024)) {
                            buttonPressed[7] = true;
                        }
                    }
                    if (direction == 0 || direction == 1) {
                        if (BaseCanvas.intersects(minX, fromY, maxX, toY, 5120, 0, 30720, 20480) && !isTileFlagged(col, row - 1, 1024)) {
                            buttonPressed[8] = true;
                            if (fromY > toY) {
                                delta = -fromY - 1;
                            }
                        }
                    }
                }
                // With no column cell above, moving down from outside the cell lands at y = -1 on
                // its top, except in state 8.
                if ((direction == 2 || direction == 3) && !isTileFlagged(col, row - 1, 1024)) {
                    if (BaseCanvas.intersects(minX, fromY, maxX, toY, 0, 0, CELL, CELL) && moveState != 8 && (fromY < 0 || fromY > CELL && delta != 0)) {
                        delta = -fromY - 1;
                    }
                }
            }
            // Contacts 3 and 2 need at least 24576 units of room between fromX and the far edge of
            // the cell.
            if ((tile & 0x100) == 256 && toX > fromX && direction == 2 && fromX + 24576 < CELL) {
                buttonPressed[3] = true;
            }
            if ((tile & 0x200) == 512 && fromX >= toX && direction == 3 && fromX - 24576 > 0) {
                buttonPressed[2] = true;
            }
            // Bits 0x80 and 0x40 mirror each other. Touching the bottom half on the matching side
            // snaps x to the cell centre (20480), and this leaves state 4 for state 0, except in
            // states 8 and 3.
            if ((tile & 0x80) == 128) {
                if (toX > fromX && direction == 3) {
                    buttonPressed[0] = true;
                    activateCell(col, row);
                }
                if (direction == 3 && horizontal && toY >= 40959 && toX <= 20480) {
                    buttonPressed[4] = true;
                    if (moveState != 8 && moveState != 3) {
                        if (moveState == 4) {
                            setMoveState(0);
                        }
                        delta = 20480 - fromX;
                    }
                }
            }
            if ((tile & 0x40) == 64) {
                if (fromX <= toX && direction == 2) {
                    buttonPressed[1] = true;
                    activateCell(col, row);
                }
                if (direction == 2 && horizontal && toY >= 40959 && toX >= 20480) {
                    buttonPressed[5] = true;
                    if (moveState != 8 && moveState != 3) {
                        if (moveState == 4) {
                            setMoveState(0);
                        }
                        delta = 20480 - fromX;
                    }
                }
            }
            // In states 2 and 3, contacts (buttonPressed) 10 and 9 come from the neighbour cell's flag on the side
            // the actor faces.
            if (moveState == 2 || moveState == 3) {
                if (!facingLeft && isTileFlagged(col + 1, row, 128) && direction == 1) {
                    if (BaseCanvas.intersects(minX, minY, maxX, maxY, 32768, 0, CELL, CELL)) {
                        buttonPressed[10] = true;
                        activateCell(col - 1, row);
                        if (!horizontal) {
                            if (fromY > 0 && fromY < CELL) {
                                delta = 0;
                            } else if (delta != 0) {
                                if (fromY < 0) {
                                    delta = -fromY + 1;
                                } else {
                                    delta = -fromY - 1;
                                }
                            }
                        }
                    }
                }
                if (facingLeft && isTileFlagged(col - 1, row, 64) && direction == 0) {
                    if (BaseCanvas.intersects(minX, minY, maxX, maxY, 0, 0, 8192, CELL)) {
                        buttonPressed[9] = true;
                        activateCell(col - 1, row);
                        if (!horizontal) {
                            if (fromY > 0 && fromY < CELL) {
                                delta = 0;
                            } else if (delta != 0) {
                                if (fromY >= 0) {
                                    delta = -fromY - 1;
                                } else {
                                    delta = -fromY + 1;
                                }
                            }
                        }
                    }
                }
            }
            // Object positions are absolute, so they are shifted by col*40960 and row*40960 into
            // cell-local coordinates before being compared with the step.
            if (horizontal) {
                int room = this.currentStage;
                int count = stageObjectCount(room);
                int cellX = col * CELL;
                int cellY = row * CELL;
                // first object of a climbable type that overlaps this cell
                int found = -1;
                for (int index = rowStarts[room]; index < rowStarts[room] + count; index++) {
                    if ((tileTypes[index] == 33 || tileTypes[index] == 63 || tileTypes[index] == 116 || tileTypes[index] == 56 || tileTypes[index] == 52)
                            && BaseCanvas.intersects(cellLeft(index), cellTop(index), cellLeft(index) + getObjectWidth(index), cellTop(index) + getObjectHeight(index), cellX, cellY, cellX + CELL, cellY + CELL)) {
                        found = index;
                        break;
                    }
                }
                if (found != -1) {
                    int objectLeft = cellLeft(found) - col * CELL;
                    int objectTop = cellTop(found) - row * CELL;
                    if (BaseCanvas.intersects(minX, minY, maxX, maxY, objectLeft, objectTop, objectLeft + getObjectWidth(found), objectTop + getObjectHeight(found))) {
                        if (fromX > toX && direction == 2) {
                            buttonPressed[13] = true;
                        } else if (direction == 3) {
                            buttonPressed[14] = true;
                        }
                    }
                }
            }
            // A step on the slope side returned by slopeAt is cut to stop at the slope
            // line. The line is taken from toX for side 0 and from fromX for side 1.
            if ((direction == 0 || direction == 1) && moveState != 17 && moveState != 16) {
                int side = slopeAt(col, row, fromX, fromY, toX, toY);
                if (side != -1) {
                    if (side == 0 && direction == 1) {
                        buttonPressed[15] = true;
                        if (!horizontal && fromY < toX && fromY + delta > toX) {
                            delta = toX - fromY;
                        }
                    } else if (side == 1 && direction == 0) {
                        buttonPressed[16] = true;
                        if (!horizontal && fromY < fromX && fromY + delta > fromX) {
                            delta = fromX - fromY;
                        }
                    }
                }
            }
        }
        // Objects are checked only when the sign of delta matches a direction allowed on this
        // axis. Mode 1 checks only a rightward horizontal step in direction 2, and mode 2 always
        // checks.
        boolean checkObjects = false;
        if (phase == 0) {
            if (delta != 0 || moveState == 18 || moveState == 2) {
                checkObjects = true;
            }
            if (delta <= 0) {
                if (delta < 0) {
                    if (horizontal && direction != 0 && direction != 4 && direction != 2) {
                        checkObjects = false;
                    } else if (!horizontal && direction != 0 && direction != 1) {
                        checkObjects = false;
                    }
                }
            } else if (horizontal && direction != 1 && direction != 5 && direction != 3) {
                checkObjects = false;
            } else if (!horizontal && direction != 2 && direction != 3) {
                checkObjects = false;
            }
        } else if (phase == 1 && delta != 0 && horizontal && direction == 2) {
            checkObjects = true;
        } else if (phase == 2) {
            checkObjects = true;
        }
        if (checkObjects) {
            int mask;
            // Mode 2 collides with objects flagged 16, and the other modes use flag 32.
            if (phase == 2) {
                mask = 16;
            } else {
                mask = 32;
            }
            int move;
            if (horizontal) {
                move = toX - fromX;
            } else {
                move = toY - fromY;
            }
            // The step is cut at the nearest blocking object edge, one unit short of it. Min is
            // used for forward motion and max for backward, so the closest object always wins.
            boolean forward = move > 0;
            int limit = move;
            int index = -1;
            while ((index = findObject(mask, col, row, index + 1)) != -1) {
                int objectLeft = cellLeft(index) - col * CELL;
                int objectTop = cellTop(index) - row * CELL;
                if (BaseCanvas.intersects(minX, minY, maxX, maxY, objectLeft, objectTop, objectLeft + getObjectWidth(index), objectTop + getObjectHeight(index))) {
                    // These object types block nothing. In mode 0 they only record the last
                    // touched index.
                    if (tileTypes[index] != 60 && tileTypes[index] != 61 && tileTypes[index] != 90 && tileTypes[index] != 91 && tileTypes[index] != 19 && tileTypes[index] != 20) {
                        int stop;
                        if (!horizontal) {
                            if (fromY >= toY) {
                                stop = -fromY + (objectTop + getObjectHeight(index)) + 1;
                            } else {
                                stop = objectTop - fromY - 1;
                            }
                        } else if (fromX >= toX) {
                            stop = -fromX + (objectLeft + getObjectWidth(index)) + 1;
                        } else {
                            stop = objectLeft - fromX - 1;
                        }
                        if (forward) {
                            limit = Math.min(stop, limit);
                        } else {
                            limit = Math.max(stop, limit);
                        }
                    } else if (phase == 0) {
                        hitIndex = index;
                    }
                }
            }
            // The value -1 marks "no object cut the step", so delta keeps the tile result. A real
            // cut that equals -1, or one equal to the full move, is also ignored.
            if (limit == move) {
                limit = -1;
            }
            if (limit != -1) {
                delta = limit;
            }
        }
        if (phase == 0 && horizontal) {
            if (direction == 2 || direction == 3) {
                // Only the first object flagged 128 in the cell is checked. When hit, it gains
                // flag 4, loses flag 128, and starts effect 12.
                int found = findObject(128, col, row, 0);
                if (found != -1) {
                    int objectLeft = cellLeft(found) - col * CELL;
                    int objectTop = cellTop(found) - row * CELL;
                    if (BaseCanvas.intersects(minX, minY, maxX, maxY, objectLeft, objectTop, objectLeft + getObjectWidth(found), objectTop + getObjectHeight(found))) {
                        tileFlags[found] |= 4;
                        tileFlags[found] &= 0xffffff7f;
                        playSound(12, 1);
                        cameraLocked = true;
                    }
                }
            }
            boolean movingLeft;
            // With no horizontal movement, the facing direction decides which side is tested.
            if (fromX != toX) {
                movingLeft = fromX > toX;
            } else {
                movingLeft = facingLeft;
            }
            if (movingLeft && direction == 2 || !movingLeft && direction == 3) {
                // The trigger area is the left 16384 units when moving left and the right 16384
                // units when moving right. "inside" tells switchOrder whether the step reached
                // it.
                int areaLeft = movingLeft ? 0 : 24576;
                int areaRight = movingLeft ? 16384 : CELL;
                boolean inside = BaseCanvas.intersects(movingLeft ? toX : fromX, minY, movingLeft ? fromX : toX, maxY, areaLeft, 0, areaRight, CELL);
                // Tile bit 4 forces mode 8 and state 19, unless the current state is 7, 5, 18 or
                // 8.
                if ((tile & 4) == 4 && moveState != 7 && moveState != 5 && moveState != 18 && moveState != 8) {
                    setCameraMode(8);
                    setMoveState(19);
                }
                if (!fireKeyAction && (tile & 1) == 1) {
                    int room = this.currentStage;
                    int event = entryStarts[room];
                    // find the event placed on this cell
                    while (true) {
                        if (event >= getRowEnd(room)) {
                            event = -1;
                            break;
                        }
                        int eventCol = readOrderField(event, 1);
                        int eventRow = readOrderField(event, 2);
                        if (col == eventCol && row == eventRow) {
                            break;
                        }
                        event += entryLength(rawData[event]);
                    }
                    switchOrder(event, inside);
                }
            }
        }
        // In mode 1, an actor within 4096 units of the cell edge it is walking toward is blocked
        // when the diagonal cell below has neither floor bit 0x8000 nor column bit 0x400.
        if (phase == 1 && horizontal) {
            if (toX >= fromX) {
                if (direction == 3 && toX > 36864 && !isTileFlagged(col + 1, row + 1, 32768) && !isTileFlagged(col + 1, row + 1, 1024)) {
                    blocked[clipX] = true;
                }
            } else if (direction == 2 && toX < 4096 && !isTileFlagged(col - 1, row + 1, 32768) && !isTileFlagged(col - 1, row + 1, 1024)) {
                blocked[clipX] = true;
            }
        }
        return delta;
    }
    // Size of one cell in fixed-point units.
    private static final int CELL = 40960;
    private static final int BAND_WIDTH = 96;
    private static final int BAND_HEIGHT = 112;
    private static final int SIDE_MARGIN = 128;
    protected int[] yValues;
    protected int[] zValues;
    protected boolean markSelectedSlot;
    private int tickCount;
    private int[] rowOffsets;
    int approachMode;

    // Moves the given points by (dx, dy), first along X and then along Y, cell by cell,
    // stopping each axis at the first blocked cell.
    protected final void adjustPositions(int dx, int dy, int[] xs, int[] ys) {
        int count = xs.length;
        for (int i = 0; i < count; i++) {
            cellX[i] = xs[i] / CELL;
            cellY[i] = ys[i] / CELL;
            int w = cellWidths[layerStarts[currentStage] + activeIndex[currentStage]];
            int h = cellHeights[layerStarts[currentStage] + activeIndex[currentStage]];
            int tx = (xs[i] + dx) / CELL;
            // Clamps the target cell to 0..w-1, so a move past the map edge never indexes outside
            // the section; e.g. with w = 10, tx = 12 gives 9 and tx = -1 gives 0.
            clampedX[i] = (tx > 0) ? ((tx > w - 1) ? w - 1 : tx) : 0;
            int ty = (ys[i] + dy) / CELL;
            clampedY[i] = (ty > 0) ? ((ty > h - 1) ? h - 1 : ty) : 0;
            // Number of cell boundaries each point must cross along X; the loop below steps one
            // cell per pass until this count runs out or the point is blocked.
            stepsLeftX[i] = Math.abs(clampedX[i] - cellX[i]);
            stepsLeftY[i] = Math.abs(clampedY[i] - cellY[i]);
            pointX[i] = xs[i];
            pointY[i] = ys[i];
            // Holds the X distance still to travel for each point, reduced by whatever clipMove
            // actually grants.
            remainingX[i] = dx;
            remainingY[i] = dy;
            slotActive[i] = true;
            unblockedY[i] = true;
        }
        // A dx of zero counts as moving right, so a zero move still runs the first pass once with
        // no cell step.
        int direction = (dx < 0) ? 0 : 1;
        // The vertical extent of the whole group is taken before any X movement, so every point
        // tests collision against the same span.
        int minY = minOf(pointY, count);
        int maxY = maxOf(pointY, count);
        for (int i = 0; i < count; i++) {
            boolean first = true;
            // The first pass always runs, even with no boundary to cross, so that movement inside
            // the starting cell is checked.
            while ((stepsLeftX[i] > 0 || first) && slotActive[i]) {
                if (!first) {
                    if (direction == 0) {
                        cellX[i]--;
                    } else {
                        cellX[i]++;
                    }
                }
                // Offset of the point inside its current cell, in fixed-point units (0..CELL-1 for
                // a point inside the cell).
                curX[i] = pointX[i] - (cellX[i] * CELL);
                int localMinY = minY - (cellY[i] * CELL);
                int localMaxY = maxY - (cellY[i] * CELL);
                // The target is kept inside the current cell: at most CELL - 1 when moving right
                // and at least 1 when moving left. Anything beyond it is left in remainingX for
                // the next cell step.
                stepTargetX[i] = (direction != 0) ? Math.min(curX[i] + remainingX[i], CELL - 1) : Math.max(curX[i] + remainingX[i], 1);
                int requestedStep = stepTargetX[i] - curX[i];
                int actualTranslation = clipMove(cellX[i], cellY[i], curX[i], stepTargetX[i], localMinY, localMaxY, true, i);
                pointX[i] += actualTranslation;
                remainingX[i] -= actualTranslation;
                // A shortfall means the cell blocked the point, and the loop for this point stops.
                slotActive[i] = (requestedStep == actualTranslation);
                if (!first) {
                    stepsLeftX[i]--;
                } else {
                    first = false;
                }
            }
        }
        // The group moves as one body. For left moves the largest leftover (minOf on negatives) is
        // used and for right moves maxOf, so every point moves by the distance the most blocked
        // point could manage. For example, dx = 100 with leftovers {0, 30} gives 70 for all
        // points.
        int leftover;
        if (direction == 0) {
            leftover = minOf(remainingX, count);
        } else {
            leftover = maxOf(remainingX, count);
        }
        int finalTranslation = dx - leftover;
        for (int i = 0; i < count; i++) {
            xs[i] += finalTranslation;
        }
        // Cell columns are recomputed from the final X before the Y pass, so vertical checks use
        // the columns the group actually ended in.
        for (int i = 0; i < count; i++) {
            cellX[i] = xs[i] / CELL;
        }
        // The Y pass mirrors the X pass. It uses the horizontal extent after the X move and stops
        // each point at the first blocked cell.
        direction = (dy < 0) ? 0 : 1;
        int minX = minOf(xs, count);
        int maxX = maxOf(xs, count);
        for (int i = 0; i < count; i++) {
            boolean first = true;
            while ((stepsLeftY[i] > 0 || first) && unblockedY[i]) {
                if (!first) {
                    if (direction != 0) {
                        cellY[i]++;
                    } else {
                        cellY[i]--;
                    }
                }
                curY[i] = pointY[i] - (cellY[i] * CELL);
                int localMinX = minX - (cellX[i] * CELL);
                int localMaxX = maxX - (cellX[i] * CELL);
                // As on X, the step stays within the current cell: at most CELL - 1 going down and
                // at least 1 going up.
                stepTargetY[i] = (direction != 0) ? Math.min(curY[i] + remainingY[i], CELL - 1) : Math.max(curY[i] + remainingY[i], 1);
                int requestedStep = stepTargetY[i] - curY[i];
                int actualTranslation = clipMove(cellX[i], cellY[i], localMinX, localMaxX, curY[i], stepTargetY[i], false, i);
                pointY[i] += actualTranslation;
                remainingY[i] -= actualTranslation;
                unblockedY[i] = (requestedStep == actualTranslation);
                if (!first) {
                    stepsLeftY[i]--;
                } else {
                    first = false;
                }
            }
        }
        // The largest leftover in the direction of travel limits the whole group, so the points
        // keep their relative positions.
        if (direction != 0) {
            leftover = maxOf(remainingY, count);
        } else {
            leftover = minOf(remainingY, count);
        }
        finalTranslation = dy - leftover;
        for (int i = 0; i < count; i++) {
            ys[i] += finalTranslation;
        }
    }

    // Returns the scroll bounds {left, top, right, bottom} of the given section,
    // extended by the following section where it joins.
    protected final int[] cellBounds(int section) {
        // The result is in fixed-point units; each cell is CELL wide.
        int[] result = new int[4];
        int w = cellWidths[layerStarts[section] + activeIndex[section]];
        int h = cellHeights[layerStarts[section] + activeIndex[section]];
        int leftBorder = 0;
        int upBorder = 0;
        // Only the next section is looked at, and only if one exists. Its offset on the dominant
        // axis either widens the far edge (positive) or moves the near edge outward (negative).
        if (section + 1 < frameCount) {
            if (Math.abs(stageOffsetX[section + 1]) > Math.abs(stageOffsetY[section + 1])) {
                if (stageOffsetX[section + 1] > 0) {
                    w += cellWidths[layerStarts[section + 1] + activeIndex[section + 1]] + stageOffsetX[section + 1];
                } else {
                    leftBorder += stageOffsetX[section + 1];
                }
            } else if (stageOffsetY[section + 1] > 0) {
                h += cellHeights[layerStarts[section + 1] + activeIndex[section + 1]] + stageOffsetY[section + 1];
            } else {
                upBorder += stageOffsetY[section + 1];
            }
        }
        // The bounds are inset by half a screen, so the scroll centre keeps the view inside the
        // section.
        result[0] = leftBorder * CELL + toFixed(super.screenWidth >> 1);
        result[2] = w * CELL - toFixed(super.screenWidth >> 1);
        // If the section is narrower than the screen, both bounds collapse to their midpoint, so
        // the view is centred rather than given an inverted range.
        if (result[0] > result[2]) {
            result[0] = result[2] = (result[0] + result[2]) >> 1;
        }
        result[1] = upBorder * CELL + toFixed(super.screenHeight >> 1);
        result[3] = h * CELL - toFixed(super.screenHeight >> 1);
        // The same collapse applies vertically for a section shorter than the screen.
        if (result[1] > result[3]) {
            result[1] = result[3] = (result[1] + result[3]) >> 1;
        }
        return result;
    }

    /**
     * Moves the four view margins step by step toward targets chosen by approachMode, then writes
     * the resulting view rectangle for the current section. anchorX acts as the top margin,
     * bottomPad as the bottom, leftLabelId as the left and comboCount as the right.
     */
    private final void stepViewMargins() {
        boolean verticalZero = false;
        boolean horizontalZero = false;
        switch (approachMode) {
            case 0:
                verticalZero = true;
                horizontalZero = true;
                break;
            case 1: {
                // A horizontal margin can only close once the other horizontal margin already
                // reads zero, so both close together.
                horizontalZero = (leftLabelId == 0 || comboCount == 0);
                int relativeY = fromFixed(playerCenterY - getCameraY());
                // The top and bottom targets are shifted by the same fromFixed amount in opposite
                // directions, which offsets the band vertically while keeping its height.
                int newL = stepToward(anchorX, ((super.screenHeight - BAND_HEIGHT) >> 1) + relativeY);
                int newT = stepToward(bottomPad, ((super.screenHeight - BAND_HEIGHT) >> 1) - relativeY);
                changed = newL != anchorX || newT != bottomPad;
                anchorX = newL;
                bottomPad = newT;
                break;
            }
            case 2: {
                verticalZero = (anchorX == 0 || bottomPad == 0);
                int relativeX = fromFixed(playerCenterX - getCameraX());
                int newL = stepToward(leftLabelId, ((super.screenWidth - BAND_WIDTH) >> 1) + relativeX);
                int newT = stepToward(comboCount, ((super.screenWidth - BAND_WIDTH) >> 1) - relativeX);
                leftLabelId = newL;
                comboCount = newT;
                break;
            }
            case 3: {
                // Adding 1 before the halving lets top plus bottom cover an odd screen height, so
                // the view closes to zero height.
                anchorX = stepToward(anchorX, (super.screenHeight + 1) >> 1);
                bottomPad = stepToward(bottomPad, super.screenHeight >> 1);
                break;
            }
            case 4: {
                // The side margins open only after both vertical margins have fully closed;
                // otherwise the vertical margins are closed first.
                if (anchorX == 0 && bottomPad == 0) {
                    int relativeX = fromFixed(playerCenterX - getCameraX());
                    int newL = stepToward(leftLabelId, ((super.screenWidth - 64) >> 1) + relativeX);
                    int newT = stepToward(comboCount, ((super.screenWidth - 64) >> 1) - relativeX);
                    leftLabelId = newL;
                    comboCount = newT;
                } else {
                    verticalZero = true;
                }
                break;
            }
            default: {
                // In gameMode 2 the band is asymmetric: the top sits at 1/16 of the height and the
                // bottom margin is 5/8 of it. Otherwise both margins centre a BAND_HEIGHT band.
                int topLimit = (gameMode == 2) ? (super.screenHeight >> 4) : ((super.screenHeight - BAND_HEIGHT) >> 1);
                int bottomLimit = (gameMode == 2) ? ((super.screenHeight >> 1) + (super.screenHeight >> 3)) : ((super.screenHeight - BAND_HEIGHT) >> 1);
                switch (approachMode) {
                    case 5:
                    case 6: {
                        int relativeY = fromFixed(playerCenterY - getCameraY() + cameraLeadY[currentIndex]);
                        int relativeX = fromFixed(playerCenterX - getCameraX());
                        int newL = stepToward(anchorX, topLimit + relativeY);
                        int newT = stepToward(bottomPad, bottomLimit - relativeY);
                        changed = newL != anchorX || newT != bottomPad;
                        anchorX = newL;
                        bottomPad = newT;
                        if (approachMode == 5) {
                            comboCount = stepToward(comboCount, ((gameMode == 2) ? SIDE_MARGIN : 0) - relativeX);
                        } else {
                            leftLabelId = stepToward(leftLabelId, ((gameMode == 2) ? SIDE_MARGIN : 0) - relativeX);
                        }
                        break;
                    }
                    case 7: {
                        horizontalZero = (leftLabelId == 0 || comboCount == 0);
                        int relativeY = fromFixed(playerCenterY - getCameraY());
                        int newL = stepToward(anchorX, ((super.screenHeight - BAND_HEIGHT) >> 1) + ((super.screenHeight - BAND_HEIGHT) >> 3) + relativeY);
                        int newT = stepToward(bottomPad, ((super.screenHeight - BAND_HEIGHT) >> 1) + ((super.screenHeight - BAND_HEIGHT) >> 3) - relativeY);
                        changed = newL != anchorX || newT != bottomPad;
                        anchorX = newL;
                        bottomPad = newT;
                        break;
                    }
                    case 8:
                    case 9: {
                        int relativeY = fromFixed(playerCenterY - getCameraY() + cameraLeadY[currentIndex]);
                        int relativeX = fromFixed(playerCenterX - getCameraX());
                        // The same as cases 5 and 6, but with the targets swapped between the top
                        // and bottom margins.
                        int newL = stepToward(bottomPad, topLimit + relativeY);
                        int newT = stepToward(anchorX, bottomLimit - relativeY);
                        // changed compares each new value with the field it is stored into,
                        // matching the swapped assignment.
                        changed = newT != anchorX || newL != bottomPad;
                        anchorX = newT;
                        bottomPad = newL;
                        if (approachMode != 8) {
                            leftLabelId = stepToward(leftLabelId, (SIDE_MARGIN - relativeX));
                        } else {
                            comboCount = stepToward(comboCount, (SIDE_MARGIN - relativeX));
                        }
                        break;
                    }
                    case 10: {
                        horizontalZero = (leftLabelId == 0 || comboCount == 0);
                        int relativeY = fromFixed(playerCenterY - getCameraY());
                        int newL = stepToward(anchorX, ((super.screenHeight - BAND_HEIGHT) >> 2) + relativeY);
                        int newT = stepToward(bottomPad, ((super.screenHeight - BAND_HEIGHT) >> 2) - relativeY);
                        changed = newL != anchorX || newT != bottomPad;
                        anchorX = newL;
                        bottomPad = newT;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        // Closing to zero is applied after the per-mode targets, so it overrides the values set
        // above.
        if (verticalZero) {
            anchorX = stepToward(anchorX, 0);
            bottomPad = stepToward(bottomPad, 0);
        }
        if (horizontalZero) {
            leftLabelId = stepToward(leftLabelId, 0);
            comboCount = stepToward(comboCount, 0);
        }
        originsX[currentIndex] = leftLabelId;
        originsY[currentIndex] = anchorX;
        // The view size is the screen minus both margins. It can be negative if the margins add up
        // to more than the screen.
        viewWidths[currentIndex] = super.screenWidth - leftLabelId - comboCount;
        viewHeights[currentIndex] = super.screenHeight - anchorX - bottomPad;
    }

    protected final void updateCells(int delta) {
        int room = currentStage;
        // Only the first count entries from this section's rowStarts are given sprite updates
        // below.
        int count = stageObjectCount(room);
        int currentNumber = 0;
        // Agents are numbered in order across both ranges and the trailing entry, so currentNumber
        // keeps rising across the loops.
        for (int i = rowStarts[room]; i < rowStarts[room] + headCount[room]; i++, currentNumber++) {
            updateAgent(delta, i, currentNumber);
        }
        for (int i = extraStart[room]; i < extraStart[room] + extraCount[room]; i++, currentNumber++) {
            updateAgent(delta, i, currentNumber);
        }
        // The last tile entry is updated separately, and only when its flag bit 2 is set.
        if ((tileFlags[tileFlags.length - 1] & 2) != 0) {
            updateAgent(delta, tileFlags.length - 1, currentNumber);
            sprites[tileFlags.length - 1].update(delta);
        }
        for (int i = rowStarts[room]; i < rowStarts[room] + count; i++) {
            if (sprites[i] != null && isPassable(i)) {
                sprites[i].update(delta);
                // When a type 82 sprite finishes its animation, it sets flag 4 on its tile entry.
                if (tileTypes[i] == 82 && sprites[i].finished) {
                    setByteFlag(i, 4, true);
                }
                if (tileTypes[i] == 122) {
                    if (!sprites[i].finished) {
                        // A type 122 sprite attacks nearby entries while it is still animating,
                        // then sets flag 4 once it finishes.
                        attackNearby(i, 15);
                    } else {
                        setByteFlag(i, 4, true);
                    }
                }
                if (tileTypes[i] == 35) {
                    // A type 35 sprite with no sequence gets a 24-tick delay; otherwise it attacks
                    // with 100.
                    if (sprites[i].animIndex == -1) {
                        sprites[i].delay = 24;
                    } else {
                        attackNearby(i, 100);
                    }
                }
            }
        }
    }

    /**
     * Chooses the animation sequence from the tile type and the agent's state. reverse picks the
     * mirrored variant where there is one.
     */
    void selectAnimFrame(boolean reverse, int index, int agent) {
        switch (tileTypes[index]) {
            case 19:
            case 20:
            case 60:
            case 61:
            case 90:
            case 91:
                switch (states[agent]) {
                    case 1:
                        startSequence(index, reverse ? 3 : 2);
                        return;
                    case 2:
                    case 4:
                    case 8:
                        startSequence(index, reverse ? 1 : 0);
                        return;
                    case 3:
                        startSequence(index, reverse ? 5 : 4);
                        return;
                    case 6:
                    case 28:
                        startSequence(index, reverse ? 7 : 6);
                        return;
                    case 29:
                        startSequence(index, reverse ? 19 : 20);
                        return;
                    default:
                        // States not matched above are checked again here. State 27 is tested
                        // after the switch and sets its own sequence.
                        switch (states[agent]) {
                            case 14:
                                startSequence(index, reverse ? 12 : 9);
                                break;
                            case 15:
                                startSequence(index, reverse ? 13 : 10);
                                break;
                            case 16:
                                startSequence(index, reverse ? 14 : 11);
                                break;
                            case 17:
                            case 18:
                                startSequence(index, reverse ? 16 : 15);
                                break;
                            default:
                                break;
                        }
                        if (states[agent] == 27) {
                            startSequence(index, reverse ? 18 : 17);
                            return;
                        }
                        return;
                }
            // The type checks below are separate ifs, so several could apply, although each tests
            // a different type.
            default:
                if (tileTypes[index] == 22 || tileTypes[index] == 18) {
                    switch (states[agent]) {
                        case 1:
                        case 7:
                            startSequence(index, reverse ? 10 : 9);
                            break;
                        case 2:
                            // State 2 starts sequence 5 only when the entry count is not 18.
                            if (getAnimationStep(index) != 18) {
                                startSequence(index, 5);
                            }
                            break;
                        case 6:
                            startSequence(index, 6);
                            break;
                        case 8:
                            startSequence(index, reverse ? 1 : 0);
                            break;
                        case 9:
                            startSequence(index, 4);
                            break;
                        case 10:
                            startSequence(index, 5);
                            break;
                        case 11:
                            startSequence(index, reverse ? 3 : 2);
                            break;
                        case 32:
                            startSequence(index, reverse ? 8 : 7);
                            break;
                        default:
                            break;
                    }
                }
                if (tileTypes[index] == 26) {
                    switch (states[agent]) {
                        case 6:
                            startSequence(index, 2);
                            break;
                        case 7:
                            startSequence(index, reverse ? 1 : 0);
                            break;
                        case 8:
                            startSequence(index, reverse ? 4 : 3);
                            break;
                        default:
                            break;
                    }
                }
                if (tileTypes[index] == 28 || tileTypes[index] == 125) {
                    switch (states[agent]) {
                        case 1:
                            startSequence(index, reverse ? 3 : 2);
                            break;
                        case 3:
                            startSequence(index, reverse ? 10 : 11);
                            break;
                        case 7:
                            startSequence(index, 4);
                            break;
                        case 12:
                            startSequence(index, reverse ? 6 : 5);
                            break;
                        case 22:
                            startSequence(index, 12);
                            break;
                        case 23:
                            startSequence(index, 9);
                            break;
                        case 25:
                            startSequence(index, 7);
                            break;
                        default:
                            break;
                    }
                } else if (tileTypes[index] == 85) {
                    switch (states[agent]) {
                        case 1:
                        case 7:
                            // When reverse is set, -1 is passed as the sequence.
                            startSequence(index, reverse ? -1 : 4);
                            break;
                        case 2:
                        case 8:
                            startSequence(index, reverse ? 1 : 0);
                            break;
                        case 22:
                            startSequence(index, 12);
                            break;
                        default:
                            break;
                    }
                }
                if (tileTypes[index] == 76) {
                    switch (states[agent]) {
                        case 1:
                        case 7:
                            startSequence(index, reverse ? 3 : 2);
                            break;
                        case 2:
                        case 8:
                            startSequence(index, reverse ? 1 : 0);
                            break;
                        default:
                            break;
                    }
                }
                if (tileTypes[index] == 74) {
                    switch (states[agent]) {
                        case 1:
                        case 7:
                            startSequence(index, reverse ? 3 : 2);
                            break;
                        case 2:
                        case 8:
                            startSequence(index, reverse ? 1 : 0);
                            break;
                        default:
                            break;
                    }
                } else if (tileTypes[index] == 75) {
                    switch (states[agent]) {
                        case 19:
                        case 22:
                            startSequence(index, 4);
                            break;
                        case 20:
                            startSequence(index, reverse ? 5 : 7);
                            break;
                        case 21:
                            startSequence(index, 6);
                            break;
                        default:
                            break;
                    }
                }
                if (tileTypes[index] == 81) {
                    switch (states[agent]) {
                        case 6:
                            startSequence(index, 6);
                            break;
                        default:
                            break;
                    }
                }
                if (tileTypes[index] == 88 && states[agent] == 6) {
                    startSequence(index, 6);
                    return;
                }
                break;
        }
    }

    // Collects delta into the carry while charging and, once the threshold is reached,
    // applies the accumulated amount in one step.
    private void flushDelayed(int delta, int threshold, int shotKind) {
        // While the charge is held, delta collects in carry instead of being applied, and the
        // pause flags are set.
        if (paused2 && !charging) {
            downPressed = true;
            cameraLocked = true;
            if (!charging) {
                heldTime += delta;
            }
        } else {
            charging = heldTime > 0;
        }
        // The collected movement is applied at most once per charge. dialogOpen is set right
        // after, which blocks further flushes.
        if (!dialogOpen && stateTime >= threshold && downPressed) {
            paused2 = false;
            // If charging, the current tick's delta is taken off the carry before it is applied.
            chargeShot(heldTime - (charging ? delta : 0), shotKind);
            if (markSelectedSlot) {
                targetDirections[selectedSlot] = 8;
            }
            // The selection is cleared after use. The previous slot is marked kind 8 first when
            // markSelectedSlot is set.
            selectedSlot = -1;
            dialogOpen = true;
            charging = true;
        }
    }
    private static final int MAX_BULLETS = 10;

    /**
     * 45056 is 11 << 12, that is 11 pixels in fixed point. It is used as the vertical offset above
     * the player.
     */
    private static final int PX_ELEVEN = 45056;
    /**
     * 491520 is 120 << 12. It is the straight-line shot displacement covered over a shot's 2000 ms
     * duration.
     */
    private static final int PX_BULLET_SPEED = 491520;

    private static final int END_ALIGN_BOTTOM = 0x1;
    private static final int ALIGN_RIGHT = 0x2;

    private static int diagonalShotSpeed;
    private int pendingEffect;
    private boolean rightPressed;
    private boolean headingLeft;
    private boolean headingUp;
    private boolean followingPath;
    private boolean debugMode;
    Sprite shotSprite;
    int[] shotType;
    int velocityX;
    int velocityY;

    /**
     * Switches the scene to the given mode and sets up the view for it. Values other than 1 to 3
     * only store the mode and restore state.
     */
    protected final void setScreenState(int gameMode) {
        this.gameMode = gameMode;

        // The mode is copied before updateSoftKeys(), so the switch acts on the requested value even
        // if updateSoftKeys() changes the field.
        int mode = this.gameMode;
        updateSoftKeys();

        switch (mode) {
            case 1:
                selectView(0);
                setCameraMode(0);
                break;

            case 2:
                setMoveState(0);
                if (this.flipped) {
                    selectView(0);
                    setCameraMode(1);

                    // The short at offset 15 chooses between two approach-mode pairs. Within each
                    // pair, the facing picks the member.
                    if (readShortAt(this.orderOffset + 15) == 0) {
                        this.approachMode = this.facingLeft ? 6 : 5;
                    } else {
                        this.approachMode = this.facingLeft ? 9 : 8;
                    }
                }
                updateCamera(0);
                break;

            case 3:
                selectView(0);
                updateCameraBounds();

                setCameraTargetX(this.playerCenterX, true);
                setCameraTargetY(this.playerCenterY, true);
                setCameraMode(2);

                selectView(1);
                // Moves the second view fully off-screen on the side the player faces. It goes
                // left of 0 by its own width, or right to the screen width.
                setExtentX(this.facingLeft ? -getSizeX() : super.screenWidth);
                selectView(0);
                // 800 matches the 800 ms scale that paintLayers uses for fade frames.
                this.modeTimer = 800;
                break;

            default:
                break;
        }
    }

    /**
     * Advances the current motion by stepCount time units. When it has run its duration, it
     * switches to the next screen type.
     */
    private void advanceMotion(final int stepCount) {
        this.motionTime += stepCount;
        this.addFlags(this.motionAnimation);

        if (this.motionTime >= this.motionDuration) {
            this.setMoveState(this.nextScreenType);
        }

        if (this.walking) {
            if (this.walkSpeed != 0) {
                // 40960 is 10 << 12, so the tile grid is 10 pixels. Index 2 of the bounds arrays
                // is used as the reference point for the tile lookup.
                int row = this.pathY[2] / CELL;
                int column = this.pathX[2] / CELL;
                // stop at the edge when the tile ahead and below is empty
                if (this.motionAnimation == 536870912
                        && this.getTileValue(column + (this.facingLeft ? -1 : 1), row + 1) == 0) {
                    this.velocityX = 0;
                    this.debugMode = false;
                } else {
                    this.debugMode = true;
                    this.velocityX = this.facingLeft ? -this.walkSpeed : this.walkSpeed;
                }
            }
            // Vertical velocity is cleared on every walking step, so walking never carries
            // vertical motion.
            this.velocityY = 0;
        }
    }

    /**
     * Starts a shot in the first free slot. Direction 0 to 7 runs clockwise from up, and diagonals
     * use diagonalShotSpeed on both axes. Any other direction adds no base velocity. A curve of -1
     * gives a straight shot with no target.
     */
    protected final void spawnShot(int direction, int x, int y, int dx, int dy, final int curve, int type) {
        int vx = 0;
        // The sound plays even when all slots are busy and no shot is created.
        playSound(5, 2);
        int vy = 0;
        switch (direction) {
            case 0:
                vy = -PX_BULLET_SPEED;
                break;
            case 1:
                vx = diagonalShotSpeed;
                vy = -diagonalShotSpeed;
                break;
            case 2:
                vx = PX_BULLET_SPEED;
                break;
            case 3:
                vx = diagonalShotSpeed;
                vy = diagonalShotSpeed;
                break;
            case 4:
                vy = PX_BULLET_SPEED;
                break;
            case 5:
                vx = -diagonalShotSpeed;
                vy = diagonalShotSpeed;
                break;
            case 6:
                vx = -PX_BULLET_SPEED;
                break;
            case 7:
                vx = -diagonalShotSpeed;
                vy = -diagonalShotSpeed;
                break;

            default:
                break;
        }

        // The shooter's velocity is added doubled on top of the direction speed.
        vy += dy << 1;
        vx += dx << 1;

        int i = -1;
        // A slot with state 0 is free. With all MAX_BULLETS slots in use, the shot is silently
        // dropped.
        for (int slot = 0; slot < MAX_BULLETS; slot++) {
            if (shotStates[slot] == 0) {
                i = slot;
                break;
            }
        }
        if (i != -1) {
            shotPosX[i] = x;
            shotPosY[i] = y;
            shotStartX[i] = x;
            shotStartY[i] = y;
            elapsed[i] = 0;
            // The end point is where the shot arrives after 2000 time units. Elapsed time is
            // measured against this duration.
            durations[i] = 2000;
            shotEndX[i] = x + vx;
            shotEndY[i] = y + vy;
            shotStates[i] = 1;
            shotType[i] = type;
            if (curve == -1) {
                // -1 marks an untargeted shot, and -2 below marks a shot aimed at the player.
                arcTargets[i] = -1;
                return;
            }
            int distX;
            int distY;
            if (type != 4) {
                arcTargets[i] = this.getTargetAt(this.selectedSlot);
                distX = this.cellLeft(this.getTargetAt(this.selectedSlot)) - x;
                distY = this.cellTop(this.getTargetAt(this.selectedSlot)) - y;
            } else {
                arcTargets[i] = -2;
                distX = this.playerCenterX - 12288 - x;
                distY = this.playerCenterY - PX_ELEVEN - y;
            }

            // Gives the time to reach the target at shot speed. Because * binds tighter than >>,
            // this is (2000 * ratio) >> 12. Example: a distance equal to 491520 gives a ratio of
            // 4096, and 2000 * 4096 >> 12 = 2000.
            final int hitTime = 2000 * Sprite.div(Sprite.sqrt(Sprite.mul(distX, distX) + Sprite.mul(distY, distY)),
                    PX_BULLET_SPEED) >> 12;
            arcDurations[i] = hitTime;

            // Finds where the straight path would be at the hit time. The delta is divided by the
            // duration before multiplying by hitTime, which keeps the product small but truncates.
            // Example: 491520 / 2000 = 245, and 245 * 1000 = 245000.
            int rx = shotStartX[i] + (shotEndX[i] - shotStartX[i]) / durations[i] * hitTime;
            int ry = shotStartY[i] + (shotEndY[i] - shotStartY[i]) / durations[i] * hitTime;

            int targetX;
            int targetY;
            if (type != 4) {
                targetX = this.cellLeft(this.getTargetAt(this.selectedSlot)) + (this.getObjectWidth(this.getTargetAt(this.selectedSlot)) >> 1);
                targetY = this.cellTop(this.getTargetAt(this.selectedSlot)) + (this.getObjectHeight(this.getTargetAt(this.selectedSlot)) >> 1);
            } else {
                targetX = this.playerCenterX;
                targetY = this.playerCenterY;
            }

            // The curve offset is the miss distance from the target centre, scaled by curve /
            // 10000 and negated so that it pulls toward the target.
            arcXs[i] = -((rx - targetX) * curve / 10000);
            arcYs[i] = -((ry - targetY) * curve / 10000);
            arcDone[i] = false;
        }
    }

    /**
     * Selects the sprite animation for the highest flag set in type. If that flag, the mirroring
     * and an unfinished sprite all match the current state, nothing changes. A type of 0 never
     * leaves the search loop and throws.
     */
    protected final void setAnimation(final int type, int currentAnimation, boolean mirror, boolean wasMirrored) {
        int bit = 30;
        int mask = Integer.MAX_VALUE;
        // find the highest flag set in the requested animation bits
        while ((type & mask) == type) {
            mask -= 1 << bit;
            if (--bit < -1) {
                throw new RuntimeException("No animations!");
            }
        }
        // Shift precedence makes this 1 << (bit + 1), the single highest set bit of type.
        // Example: type 0x14 gives 16.
        int animation = 1 << bit + 1;
        if (animation == currentAnimation && wasMirrored == mirror && (this.currentSprite == null || !this.currentSprite.finished)) {
            return;
        }
        this.shownAnimation = animation;

        int anim = -1;
        int frame = 0;
        boolean restart = true;
        int stillFrame = -1;
        int mode = 0;

        // Flag 65536 picks an aim-direction pose unless the selected slot's type is 8. Otherwise
        // it falls through to the plain table below.
        if (animation == 65536 && this.targetDirections[this.selectedSlot] != 8) {
            if (this.canSwim) {
                switch (this.aimDirection) {
                    case 0:
                        anim = 46;
                        break;
                    case 1:
                        anim = 40;
                        break;
                    case 2:
                        anim = 41;
                        break;
                    case 3:
                        anim = 42;
                        break;
                    case 4:
                        anim = mirror ? 43 : 42;
                        break;
                    case 5:
                        anim = 43;
                        break;
                    case 6:
                        anim = 44;
                        break;
                    case 7:
                        anim = 45;
                        break;
                    default:
                        break;
                }
            } else {
                switch (this.aimDirection) {
                    case 1:
                    case 2:
                    case 3:
                        anim = 55;
                        break;
                    case 5:
                    case 6:
                    case 7:
                        anim = 56;
                        break;
                    default:
                        break;
                }
            }
        } else {
            switch (animation) {
                case 1:
                    if (!mirror) {
                        if (this.canSwim) {
                            anim = 0;
                        } else {
                            // A still frame draws a fixed frame instead of an animated sprite, and
                            // it clears currentSprite further down.
                            stillFrame = 98;
                        }
                    } else if (this.canSwim) {
                        anim = 1;
                    } else {
                        stillFrame = 101;
                    }
                    break;

                case 2:
                    anim = mirror ? 9 : 8;
                    break;

                case 4:
                    if (!mirror) {
                        anim = this.canSwim ? 2 : 28;
                    } else {
                        anim = this.canSwim ? 3 : 29;
                    }
                    break;

                case 8:
                    if (!mirror) {
                        anim = this.canSwim ? 4 : 32;
                    } else {
                        anim = this.canSwim ? 5 : 33;
                    }
                    break;

                case 16:
                    anim = mirror ? 23 : 22;
                    break;

                case 32:
                    anim = mirror ? 7 : 6;
                    break;

                case 64:
                    anim = mirror ? 15 : 14;
                    break;

                case 128:
                    if (!mirror) {
                        stillFrame = this.dashLeft ? 105 : 66;
                    } else {
                        stillFrame = this.dashLeft ? 111 : 82;
                    }
                    break;

                case 256:
                    anim = mirror ? 17 : 16;
                    break;

                case 512:
                    if (mirror) {
                        anim = this.dashLeft ? 20 : 18;
                    } else {
                        anim = this.dashLeft ? 21 : 19;
                    }
                    break;

                case 1024:
                    stillFrame = 130;
                    break;

                case 2048:
                    anim = 30;
                    break;

                case 4096:
                    anim = 31;
                    break;

                case 8192:
                    anim = mirror ? 25 : 24;
                    break;

                case 16384:
                    anim = mirror ? 27 : 26;
                    break;

                case 32768:
                    anim = mirror ? 35 : 34;
                    break;

                case 65536:
                    if (mirror) {
                        anim = this.canSwim ? 44 : 56;
                    } else {
                        anim = this.canSwim ? 41 : 55;
                    }
                    break;

                case 131072:
                    anim = mirror ? 54 : 53;
                    break;

                case 262144:
                    // Flags with restart false keep the current frame while swapping animations.
                    // They require currentSprite to be non-null.
                    restart = false;
                    anim = mirror ? 52 : 49;
                    break;

                case 524288:
                    anim = 58;
                    break;

                case 1048576:
                    anim = 57;
                    break;

                case 2097152:
                case 4194304: {
                    anim = mirror ? 39 : 38;
                    short[] metrics = this.baseSprite.getMetrics();
                    int base = Sprite.animationTableOffset(metrics);
                    if (!this.canSwim) {
                        if (animation != 2097152) {
                            anim = mirror ? 25 : 24;
                            // The frame index is taken from the sprite's animation table as the
                            // last frame of an entry, which holds a count at +1.
                            frame = metrics[base + 48 + 1] - 1;
                        } else {
                            frame = metrics[base + 78 + 1] - 1;
                        }
                    } else if (animation == 4194304) {
                        mode = 3;
                        frame = metrics[base + 78 + 1] - 1;
                    }
                    break;
                }

                case 8388608:
                    anim = mirror ? 37 : 36;
                    break;

                case 16777216:
                    anim = mirror ? 61 : 59;
                    break;

                case 33554432:
                    restart = false;
                    anim = mirror ? 62 : 60;
                    break;

                case 536870912:
                    anim = mirror ? 70 : 69;
                    break;

                case 1073741824:
                    anim = mirror ? 72 : 71;
                    break;

                default:
                    break;
            }
            // These flags are tested after the switch because the switch has no cases for them.
            if (animation == 67108864) {
                anim = mirror ? 65 : 63;
            } else if (animation == 134217728) {
                restart = false;
                anim = mirror ? 66 : 64;
            }
            if (animation == 268435456) {
                anim = mirror ? 68 : 67;
            }
        }

        if (restart) {
            if (stillFrame == -1) {
                if (this.currentSprite == null) {
                    this.currentSprite = new Sprite(this.baseSprite, anim, true);
                }
                this.currentSprite.set(anim, mode, frame, true);
            } else {
                this.stillFrameIndex = stillFrame;
                this.currentSprite = null;
            }
        } else {
            // This keeps the frame position so the new animation continues from the same point.
            this.currentSprite.set(anim, 0, this.currentSprite.stepIndex, true);
        }

        this.facingLeft = mirror;
    }

    /**
     * Draws the current layer, fade overlay, cursor, shots, the next layer and a one-shot badge.
     * Entries up to activeIndex are drawn beneath the fade and shots, and the rest above them.
     */
    protected final void paintLayers(Graphics g) {
        int layer = 0;
        int group = this.currentStage;
        this.clipToCell(g, group);
        for (; layer <= this.activeIndex[group]; ++layer) {
            this.drawLayer(g, group, layer);
        }
        this.paintStage(g, group);

        if (this.bombActive || this.flashTime > 0) {
            int frame = 2;
            g.setClip(0, 0, super.screenWidth, super.screenHeight);
            if (this.flashTime > 0) {
                boolean reversed = this.bombActive;
                // Maps flashTime onto frames 0 to 2 across 800 units. Example: 400 gives 1, and 800
                // or more is clamped to 2. The reversed flag runs the frames backward.
                frame = 3 * this.flashTime / 800;
                if (frame >= 3) {
                    frame = 2;
                }
                if (reversed) {
                    frame = 2 - frame;
                }
            }

            // Tiles the fade image in 120 x 160 steps to cover the whole screen.
            for (int y = 0; y < super.screenHeight; y += 160) {
                for (int x = 0; x < super.screenWidth; x += 120) {
                    g.drawImage(this.fadeFrames[frame], x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
            this.paintColumn(g, group);
        }

        if (this.dialogTimer == -1) {
            this.drawCursor(g);
        }

        for (int k = this.activeIndex[group] + 1; k < this.frameEntryCount[group]; ++k) {
            this.drawLayer(g, group, k);
        }

        // State 1 is a flying shot. State 2 plays an impact animation that advances a frame every
        // 75 units and is capped at frame 4, or frame 11 for type 6.
        for (int shot = 0; shot < MAX_BULLETS; ++shot) {
            if (this.shotStates[shot] != 1) {
                if (this.shotStates[shot] == 2) {
                    if (this.shotType[shot] == 6) {
                        int impactFrame = Math.min(6 + this.elapsed[shot] / 75, 11);
                        this.shotSprite.drawFrame(g, impactFrame, -1, fromFixed(this.shotPosX[shot]) - this.getScrollX(),
                                fromFixed(this.shotPosY[shot] + 13653) - this.getScrollY());
                    } else {
                        int impactFrame = Math.min(1 + this.elapsed[shot] / 75, 4);
                        this.shotSprite.drawFrame(g, impactFrame, -1, fromFixed(this.shotPosX[shot]) - this.getScrollX(),
                                fromFixed(this.shotPosY[shot]) - this.getScrollY());
                    }
                }
            } else if (this.shotType[shot] != 6) {
                this.shotSprite.drawFrame(g, 0, -1, fromFixed(this.shotPosX[shot]) - this.getScrollX(),
                        fromFixed(this.shotPosY[shot]) - this.getScrollY());
            } else {
                this.shotSprite.drawFrame(g, 5, -1, fromFixed(this.shotPosX[shot]) - this.getScrollX(),
                        fromFixed(this.shotPosY[shot]) - this.getScrollY());
            }
        }

        int nextGroup = group + 1;
        if (nextGroup < this.frameCount) {
            int k = 0;
            this.clipToCell(g, nextGroup);
            for (; k <= this.activeIndex[nextGroup]; ++k) {
                this.drawLayer(g, nextGroup, k);
            }

            this.paintStage(g, nextGroup);

            for (k = this.activeIndex[nextGroup] + 1; k < this.frameEntryCount[nextGroup]; ++k) {
                this.drawLayer(g, nextGroup, k);
            }
        }

        // The full-screen clip is restored so the badge is never clipped to a cell.
        g.setClip(0, 0, super.screenWidth, super.screenHeight);
        if (this.pendingEffect != -1) {
            // badge position follows a 3x3 keypad layout around the player
            int position = this.badgePosition;
            int badgeDy = -PX_ELEVEN;
            int badgeDx = 0;
            if (position != 2) {
                if (position == 4 || position == 5 || position == 6) {
                    badgeDy = 0;
                } else if (position == 7 || position == 8 || position == 9) {
                    badgeDy = PX_ELEVEN;
                }
                if (position == 1 || position == 4 || position == 7) {
                    badgeDx = -36864;
                } else if (position == 3 || position == 6 || position == 9) {
                    badgeDx = 36864;
                }
                // The position resets to 2 (straight above the player), so later badges are
                // centred unless the position is set again.
                this.badgePosition = 2;
            }

            if (!this.paused2) {
                this.drawBadge(g, fromFixed(this.playerCenterX + badgeDx) - this.getScrollX(),
                        fromFixed(this.playerCenterY + badgeDy) - this.getScrollY(), this.pendingEffect);
            }
            // The effect is consumed once per paint, even while paused, when it is not drawn.
            this.pendingEffect = -1;
        }
    }

    /**
     * Draws one or both views, then the speech bubble when orderOpcode is 1. The mode is left at 0
     * on return.
     */
    protected final void paintScene(Graphics g) {
        this.selectView(0);
        g.setClip(this.getOriginX(), this.getOriginY(), this.getSizeX(), this.getSizeY());
        this.paintLayers(g);
        if (this.flipped) {
            this.selectView(1);
            g.setClip(this.getOriginX(), this.getOriginY(), this.getSizeX(), this.getSizeY());
            this.paintLayers(g);
            this.selectView(0);
        }
        g.setClip(0, 0, super.screenWidth, super.screenHeight);

        if (this.orderOpcode == 1) {
            int speaker = this.readShortAt(this.orderOffset + 11);
            // A speaker of -1 means the player is talking, and the bubble anchors to the player
            // instead of an actor.
            boolean playerSpeaks = speaker == -1;

            boolean flag = (this.approachMode == 7) || (this.approachMode == 5) || (this.approachMode == 6)
                    || (this.approachMode == 10);

            int alignment = 0;
            if (!this.facingLeft) {
                if (playerSpeaks) {
                    alignment |= flag ? END_ALIGN_BOTTOM : 0;
                } else {
                    alignment |= flag ? 0 : END_ALIGN_BOTTOM;
                    alignment |= ALIGN_RIGHT;
                }
            } else {
                if (playerSpeaks) {
                    alignment |= flag ? END_ALIGN_BOTTOM : 0;
                    alignment |= ALIGN_RIGHT;
                } else {
                    alignment |= flag ? 0 : END_ALIGN_BOTTOM;
                }
            }

            // With a single view, right alignment is the opposite of the table above.
            if (!this.flipped) {
                if ((alignment & ALIGN_RIGHT) != 0) {
                    alignment &= ~ALIGN_RIGHT;
                } else {
                    alignment |= ALIGN_RIGHT;
                }
            }

            int textId = this.readShortAt(this.orderOffset + 9);
            if (this.flag3) {
                textId = 158 + this.loopIndex;
            }

            final int boxWidth = super.screenWidth >> 1;
            final int textWidth = boxWidth + (boxWidth >> 1);
            // This is a quarter of the screen height. Example: 320 gives 160 - 80 = 80.
            int boxHeight = (super.screenHeight >> 1) - (super.screenHeight >> 2);

            boolean alignRight = (alignment & ALIGN_RIGHT) != 0;
            boolean alignBottom = (alignment & END_ALIGN_BOTTOM) != 0;

            final short[] metrics = this.focusSprite.getMetrics();
            final short tailWidth = metrics[40];
            final short tailHeight = metrics[41];
            if (alignBottom) {
                boxHeight -= tailHeight;
            }

            if (this.flipped) {
                if (speaker != -1) {
                    this.selectView(1);
                }
                alignBottom = !alignBottom;
                alignRight = !alignRight;
            }

            int speakerX;
            if (speaker != -1) {
                speakerX = this.fromFixed(this.posX[speaker]) - this.getScrollX();
            } else {
                speakerX = this.fromFixed(this.playerCenterX) - this.getScrollX();
            }
            int speakerY;
            if (speaker == -1) {
                speakerY = this.pathY[alignBottom ? 0 : 2];
            } else if (!alignBottom) {
                speakerY = this.posY[speaker];
            } else {
                speakerY = this.cellTop(speaker);
            }
            speakerY = this.fromFixed(speakerY) - this.getScrollY();
            // visibleLines is recomputed on every paint from the box height, then possibly reduced
            // below. Each line takes the font height plus 3.
            this.visibleLines = boxHeight / (this.font.getHeight() + 3);

            char[] text = this.lookupText(textId, this.creditLines, 2);
            char[][] msg = BaseCanvas.wrapText(this.font, text, textWidth, null);
            this.lineCount = msg.length;

            // Shows at most visibleLines lines from topLine, and fewer on the last page.
            int nLines = this.topLine + this.visibleLines < this.lineCount ? this.visibleLines
                    : this.lineCount - this.topLine;
            boolean useMinimalW = false;
            int panelHeight = nLines * (this.font.getHeight() + 3) + 6;

            // A single visible line out of several that has no space keeps the full-page height.
            if ((nLines == 1) && (this.lineCount > 1)) {
                for (int i1 = 0; i1 < msg[this.topLine].length; i1++) {
                    if ((msg[this.topLine][i1] == ' ') || (msg[this.topLine][i1] == '\u00a0')) {
                        useMinimalW = true;
                        break;
                    }
                }
                if (!useMinimalW) {
                    panelHeight = this.visibleLines * (this.font.getHeight() + 3) + 6;
                }
            }

            int boxY;
            if (alignBottom) {
                // boxY is the panel's top edge. It sits above the anchor when aligned to the bottom
                // and below it otherwise, offset by the bubble tail height.
                boxY = speakerY - tailHeight - panelHeight + 1;
            } else {
                boxY = speakerY + tailHeight - 1;
            }
            // The panel is clamped to the top of the screen. If it still runs past the available
            // height, whole lines are dropped, at least one.
            if (boxY < 0) {
                boxY = 0;
            }
            final int availHeight = this.getAvailableHeight();
            if (boxY + panelHeight > availHeight) {
                int remLines = (boxY + panelHeight - availHeight) / (this.font.getHeight() + 3);
                if (remLines < 1) {
                    remLines = 1;
                }
                this.visibleLines -= remLines;

                if (this.topLine + this.visibleLines >= this.lineCount) {
                    nLines = this.lineCount - this.topLine;
                } else {
                    nLines = this.visibleLines;
                }
                panelHeight = nLines * (this.font.getHeight() + 3) + 6;
            }

            int maxLineWidth = 0;
            for (int line = this.topLine; line < this.topLine + nLines; line++) {
                final int lineWidth = this.font.charsWidth(msg[line], 0, msg[line].length);
                if (maxLineWidth < lineWidth) {
                    maxLineWidth = lineWidth;
                }
            }

            int panelWidth;
            if (!useMinimalW && (nLines == 1) && (this.lineCount > 1)) {
                panelWidth = textWidth;
            } else {
                // 12 covers the 6-pixel text inset on each side, matching boxX + 6. The +6 in panelHeight
                // matches the 3-pixel top inset.
                panelWidth = maxLineWidth + 12;
            }

            int boxX;
            if (alignRight) {
                if (!alignBottom) {
                    boxX = speakerX - (tailWidth << 1);
                } else {
                    boxX = speakerX;
                }
            } else if (speakerX + panelWidth <= super.screenWidth) {
                boxX = speakerX;
            } else {
                boxX = super.screenWidth - panelWidth;
            }

            // Keeps the panel on screen. A negative x snaps to 0, and right overflow pulls the
            // panel back by its width plus the tail width.
            if (boxX >= 0) {
                if (boxX + panelWidth > super.screenWidth) {
                    boxX = super.screenWidth - panelWidth - tailWidth;
                }
            } else {
                boxX = 0;
            }

            drawPanel(g, boxX, boxY, panelWidth, panelHeight, false);

            int spriteAnim;
            if (!alignBottom) {
                spriteAnim = alignRight ? 6 : 7;
            } else {
                spriteAnim = alignRight ? 4 : 5;
            }

            this.focusSprite.drawFrame(g, spriteAnim, -1, speakerX, speakerY);

            // Text is drawn inside the panel inset, starting at topLine and limited to
            // visibleLines.
            this.drawLines(g, this.font, msg, boxX + 6, boxY + 3, textWidth,
                    this.topLine, this.visibleLines, false);

            if (this.flipped) {
                this.selectView(0);
            }
        }
    }
    private int[] positions;
    private int[] buffer;
    private boolean needsRedraw;
    private boolean stopped;
    private int waitTicks;
    private int pendingAction;
    private int pendingValue;
    private int bonusCounter;

    public final void render(Graphics g) {
        try {
        int topValue = getTopValue();
        switch (topValue) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 10:
            case 11:
            case 12: {
                if (topValue == 2 || topValue == 1) {
                    if (topValue == 1) {
                        // Title screen: white backdrop with a centred image.
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, width, height);
                        if (backgroundImage != null) {
                            g.drawImage(backgroundImage,
                                    (width >> 1) - (backgroundImage.getWidth() >> 1),
                                    (height >> 1) - (backgroundImage.getHeight() >> 1),
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }
                } else {
                    // All other states: painted solid black.
                    g.setColor(0);
                    g.fillRect(0, 0, width, height);
                }
                // getLoadProgress() is treated as a 12-bit fixed-point fraction, where 4096 means
                // full.
                int progress = getLoadProgress();
                // -4096 means there is no progress to show.
                if (progress != -4096) {
                    // Percentages are scaled by 1000 to keep precision in integer maths. For a
                    // height of 320, heightScale = 3200 and topY = 85% of the height = 272.
                    int heightScale = (height * 1000) / 100;
                    int topY = (85 * heightScale) / 1000;
                    if (topValue != 1) {
                        char[] boardName = topValue != 10
                                ? lookupText(23, labels, 0)
                                : lookupText(22, labels, 0);
                        drawPanel(g, 0, topY - panelHeightFor(1),
                                width, getFontAdvance(), false);
                        g.setColor(0);
                        font.drawChars(g, boardName, 0,
                                boardName.length,
                                (width >> 1) - (font.charsWidth(boardName, 0,
                                        boardName.length) >> 1),
                                topY - font.getHeight(), 0x14);
                    }
                    // Empty bar outline + filled progress rectangle.
                    int barMarginY = 3;
                    int widthScale = (width * 1000) / 100;
                    // The bar starts at 15% of the width, spans 70% of it, and is 4% of the height
                    // tall. With a width of 240 and a height of 320, that gives x = 36, a width of
                    // 168 and a height of 12.
                    int barX = (15 * widthScale) / 1000;
                    int barWidth = (70 * widthScale) / 1000;
                    int barHeightPx = (heightScale << 2) / 1000;
                    if (topValue == 1) {
                        // White background + black outline on title.
                        g.setColor(0);
                    } else {
                        g.setColor(0xFFFFFF);
                    }
                    g.drawRect(barX, topY + barMarginY,
                            barWidth, barHeightPx);
                    // Filled portion grows with the 12-bit fixed-point progress.
                    g.setColor(11206665);
                    g.fillRect(barX + 2, topY + 2 + barMarginY,
                            Sprite.mul((barWidth - 3) << 12, progress) >> 12,
                            barHeightPx - 3);
                    // Returning here skips drawTitlePair, so progress screens show no soft-key
                    // labels.
                    return;
                }
                break;
            }
            case 5: // Modal dialog overlay.
            case 6:
            case 7:
            case 13: {
                // The screen id is captured once, so every row in this frame uses the same row style.
                Sprite dialog = menu;
                int screen = screenId;
                g.setClip(0, 0, width, height);
                switch (dialog.getType()) {
                    case -10:
                    case -3: {
                        // Caption plus one scrollable text block in the middle.
                        int captionEndY = 0;
                        drawDialogBackground(g);
                        if (dialog.getLines() != null) {
                            captionEndY = drawTextBox(g, dialog.getLines(), 0);
                        }
                        int listHeight = (dialog.getItems()[0].length
                                <= getVisibleRows())
                                  ? dialog.getItems()[0].length * getFontHeight() - 3
                                  : getVisibleRows() * getFontHeight() - 3;
                        // The text block is centred vertically within layoutHeight.
                        int listY = (layoutHeight - listHeight) >> 1;
                        drawPanel(g, 0, listY - 3, width, listHeight + 6, false);
                        // The clip is 1 px shorter than the panel, so text cannot draw over its
                        // lower border.
                        g.setClip(0, listY - 3, width, listHeight + 6 - 1);
                        drawLines(g, font, dialog.getItems()[0], 0, listY,
                                width, getScrollRow(), getVisibleRows(), true);
                        g.setClip(0, 0, width, height);
                        // Scroll arrows above and below the text.
                        int labelStringW = font.charsWidth(scrollUpMark, 0, scrollUpMark.length);
                        int labelX = (width - labelStringW) >> 1;
                        int bannerTopY = layoutHeight - font.getHeight() + captionEndY;
                        if (!isAtTop()) {
                            drawPanel(g, labelX - 3, captionEndY,
                                    labelStringW + 6, font.getHeight(), false);
                            font.drawChars(g, scrollUpMark, 0, scrollUpMark.length,
                                    labelX, captionEndY, 0x14);
                        }
                        if (!isAtBottom()) {
                            drawPanel(g, labelX - 3, bannerTopY,
                                    labelStringW + 6, font.getHeight() + 1, false);
                            font.drawChars(g, scrollDownMark, 0, scrollDownMark.length,
                                    labelX, bannerTopY, 0x14);
                        }
                        drawTitlePair(g, (char[]) leftLabel, (char[]) rightLabel);
                        return;
                    }
                    case -9:
                    case -8:
                    case -5:
                    case -4:
                    case -2: {
                        int captionEndY = 0;
                        drawDialogBackground(g);
                        if (transition != 6 && transition != 4 &&
                                transition != 5) {
                            if (transition != 1 && transition != 2) {
                                return;
                            }
                            // Caption plus as many item panels as fit
                            // above the dialog's lower edge.
                            int measuredCaptionEndY =
                                    drawTextBox(null,
                                            dialog.getLines(),
                                            0);
                            // captionH is 0 while the caption ends above dialogBottom, and
                            // otherwise the non-positive overlap. The item panels below are drawn
                            // only in the first case.
                            int captionH;
                            if (dialogBottom > measuredCaptionEndY) {
                                captionH = 0;
                            } else {
                                captionH =
                                        dialogBottom - measuredCaptionEndY;
                            }
                            if (dialogBottom > measuredCaptionEndY) {
                                int panelY =
                                        measuredCaptionEndY + getFontHeight();
                                int panelW = getPanelWidth();
                                // This counts in fitCount how many leading items fit between the header
                                // and dialogBottom. Each item costs its slot height plus 3, and
                                // the +3 start allows the last gap to run over.
                                int fitH = dialogBottom
                                        - panelY + 3;
                                int fitCount = 0;
                                for (int i = 0;
                                        i < dialog.getItems().length;
                                        i++) {
                                    fitH -= panelHeightFor(dialog.getItems()[i].length) + 3;
                                    if (fitH < 0) break;
                                    fitCount++;
                                }
                                // The first item that does not fit is
                                // drawn against the lower edge.
                                if (fitCount != dialog.getItems().length) {
                                    // Here fitCount is less than the item count, so item fitCount exists. It is
                                    // drawn flush against dialogBottom, and any later items are
                                    // not drawn at all.
                                    int startY = dialogBottom
                                            - panelHeightFor(dialog.getItems()[fitCount].length);
                                    int y = startY + 3;
                                    drawPanel(g,
                                            ((width - panelW) >> 1),
                                            startY,
                                            panelW,
                                            panelHeightFor(dialog.getItems()[fitCount].length),
                                            false);
                                    for (int i = 0;
                                            i < dialog.getItems()[fitCount].length;
                                            i++) {
                                        font.drawChars(g,
                                                dialog.getItems()[fitCount][i],
                                                0,
                                                dialog.getItems()[fitCount][i].length,
                                                width >> 1,
                                                y, 0x11);
                                        y += font.getHeight();
                                    }
                                }
                                // Fitting items, top-down.
                                for (int i = 0; i < fitCount; i++) {
                                    drawPanel(g,
                                            ((width - panelW) >> 1),
                                            panelY,
                                            panelW,
                                            panelHeightFor(dialog.getItems()[i].length),
                                            false);
                                    // Text sits 3 px below the panel top, and the next panel
                                    // starts 6 px below the last text line.
                                    panelY += 3;
                                    for (int j = 0;
                                            j < dialog.getItems()[i].length;
                                            j++) {
                                        font.drawChars(g,
                                                dialog.getItems()[i][j],
                                                0,
                                                dialog.getItems()[i][j].length,
                                                width >> 1,
                                                panelY, 0x11);
                                        panelY += font.getHeight();
                                    }
                                    panelY += 6;
                                }
                            }
                            // Draw the caption last so it overlays the panels.
                            drawTextBox(g, dialog.getLines(), captionH);
                            return;
                        }
                        if (dialog.getLines() != null) {
                            captionEndY = drawTextBox(g,
                                            dialog.getLines(),
                                            0);
                        }
                        if (dialog.getItems() != null) {
                            // Scrollable item list below the caption.
                            int viewH = getContentBottom()
                                    - captionEndY
                                    - getFontHeight();
                            int footerH;
                            if (dialog.getType() != -9) {
                                footerH = 0;
                            } else {
                                footerH = getFontAdvance();
                            }
                            int listH = viewH - footerH;
                            int viewportTop = captionEndY
                                    + getFontHeight();
                            // Integer division, so a partial last row is not counted when deciding
                            // whether the list needs scrolling.
                            int rowsPerPanel = listH / getFontAdvance();
                            int topArrowY = captionEndY + 3;
                            boolean needUp = false;
                            boolean needDown = false;
                            int itemCount = dialog.getItemCount();
                            int viewportH;
                            if (dialog.getType()
                                    != -9) {
                                viewportH = getContentBottom() - 3
                                        - viewportTop;
                            } else {
                                viewportH = layoutHeight;
                            }
                            int rowY;
                            if (dialog.getType() != -8 &&
                                    dialog.getType() != -9) {
                                if (itemCount > rowsPerPanel) {
                                    // Keep the selected row near the middle.
                                    int selectedLine =
                                            ((int[]) dialog.state[0])[7];
                                    needDown = true;
                                    needUp = true;
                                    if (getFontAdvance()
                                            * selectedLine
                                            > (listH >> 1)) {
                                        // The scroll is the smaller of two values. The first keeps
                                        // the selected row (selectedLine) near the middle of the
                                        // panel. The second is the largest scroll that still keeps
                                        // the last row inside the panel. For example, with an
                                        // advance of 20, selectedLine of 10, rowsPerPanel of 6
                                        // and 12 items: scrollBy1 = 20*(10-3+1) = 160 and
                                        // scrollBy2 = 6*20 = 120, so the list moves up 120.
                                        int scrollBy1 =
                                                getFontAdvance()
                                                * (selectedLine
                                                - (rowsPerPanel >> 1)
                                                + 1);
                                        int scrollBy2 =
                                                (itemCount
                                                - rowsPerPanel)
                                                * getFontAdvance();
                                        if (scrollBy1 <
                                                scrollBy2) {
                                            rowY = viewportTop - scrollBy1;
                                        } else {
                                            rowY = viewportTop - scrollBy2;
                                        }
                                    } else {
                                        rowY = viewportTop;
                                    }
                                } else {
                                    rowY = viewportTop;
                                }
                            } else {
                                // sliderData holds 8 values per slider. The list moves up by value 0
                                // (the first row shown) times value 3 (the row height).
                                int sliderBase = (sliderIndex << 3);
                                rowY = viewportTop
                                        - sliderData[sliderBase]
                                        * sliderData[sliderBase + 3];
                                if (!isAtTop()) {
                                    needUp = true;
                                }
                                if (!isAtBottom()) {
                                    needDown = true;
                                }
                            }
                            if (dialog.getType() == -9 && needDown) {
                                // This leaves room at the bottom of the clip for the down-arrow
                                // panel.
                                viewportH -= getFontHeight() + 3;
                            }
                            g.setClip(0, viewportTop,
                                    width, viewportH);
                            int rowPanelW = getPanelWidth();
                            for (int i = 0;
                                    i < dialog.getItems().length;
                                    i++) {
                                boolean itemAtFocus =
                                        dialog.getSelectedIndex() == i
                                        && dialog.getType() == -2;
                                int lineY;
                                // In this dialog type each row also shows an on/off label on the
                                // right. enabledKeys must have at least as many entries as there
                                // are items.
                                if (screen == 22) {
                                    // Row with an on/off indicator on the right.
                                    drawPanel(g, 10,
                                            rowY,
                                            width - 20,
                                            panelHeightFor(dialog.getItems()[i].length),
                                            itemAtFocus);
                                    char[] enableIndicator = lookupText(
                                                    27,
                                                    labels,
                                                    0);
                                    lineY = rowY + 3;
                                    if (enabledKeys[i]) {
                                        enableIndicator = lookupText(
                                                26,
                                                labels,
                                                0);
                                    }
                                    font.drawChars(g,
                                            enableIndicator,
                                            0,
                                            enableIndicator.length,
                                            width - 10 - 3,
                                            lineY,
                                            0x18);
                                    for (int j = 0;
                                            j < dialog.getItems()[i].length;
                                            j++) {
                                        font.drawChars(g,
                                                dialog.getItems()[i][j],
                                                0,
                                                dialog.getItems()[i][j].length,
                                                25,
                                                lineY,
                                                0x14);
                                        lineY += font.getHeight();
                                    }
                                } else {
                                    // Generic centred row, with a badge on
                                    // the right if visited.
                                    lineY = rowY + 3;
                                    drawPanel(g,
                                            (width - rowPanelW) >> 1,
                                            rowY,
                                            rowPanelW,
                                            panelHeightFor(dialog.getItems()[i].length),
                                            itemAtFocus);
                                    for (int j = 0;
                                            j < dialog.getItems()[i].length;
                                            j++) {
                                        font.drawChars(g,
                                                dialog.getItems()[i][j],
                                                0,
                                                dialog.getItems()[i][j].length,
                                                width >> 1,
                                                lineY, 0x11);
                                        lineY += font.getHeight();
                                    }
                                    // doneFlags is indexed by item, so it must be at least as long
                                    // as the item list when screen is 6.
                                    if (screen == 6 &&
                                            doneFlags[i]) {
                                        focusSprite2.drawFrame(g,
                                                8, -1,
                                                ((width + rowPanelW)
                                                >> 1) - 15,
                                                lineY);
                                    }
                                }
                                // Each next row starts 6 px below the previous row's last text
                                // line. Rows are laid out even when the clip hides them.
                                rowY = lineY + 6;
                            }
                            g.setClip(0, 0, width, height);
                            // Scroll arrows above and below the list.
                            int labelStringW =
                                    font.charsWidth(scrollUpMark,
                                            0, scrollUpMark.length);
                            int labelX =
                                    (width - labelStringW) >> 1;
                            int bannerTopY;
                            if (dialog.getType()
                                    == -9) {
                                bannerTopY = viewportTop
                                        + layoutHeight
                                        - getFontHeight();
                            } else {
                                bannerTopY = getContentBottom();
                            }
                            if (needUp) {
                                drawPanel(g,
                                        labelX - 3,
                                        topArrowY,
                                        labelStringW + 6,
                                        font.getHeight(),
                                        false);
                                font.drawChars(g, scrollUpMark,
                                        0, scrollUpMark.length,
                                        labelX,
                                        topArrowY, 0x14);
                            }
                            if (needDown) {
                                drawPanel(g,
                                        labelX - 3,
                                        bannerTopY,
                                        labelStringW + 6,
                                        font.getHeight() + 1,
                                        false);
                                font.drawChars(g, scrollDownMark,
                                        0, scrollDownMark.length,
                                        labelX,
                                        bannerTopY, 0x14);
                            }
                            // Extra banner at the bottom of the screen.
                            if (dialog.getType()
                                    == -9) {
                                int bannerPanelY = height
                                        - panelHeightFor(2);
                                int bannerLineY = bannerPanelY + 3;
                                drawPanel(g,
                                        (width
                                        - getPanelWidth())
                                        >> 1,
                                        bannerPanelY,
                                        getPanelWidth(),
                                        panelHeightFor(2),
                                        false);
                                // A single banner line is moved down half a font height so that it
                                // sits centred in the two-line slot.
                                if (bannerLines.length == 1) {
                                    bannerLineY += (font.getHeight())
                                            >> 1;
                                }
                                for (int i = 0;
                                        i < bannerLines.length;
                                        i++) {
                                    font.drawChars(g,
                                            bannerLines[i],
                                            0,
                                            bannerLines[i].length,
                                            width >> 1,
                                            bannerLineY, 0x111);
                                    bannerLineY += font.getHeight();
                                }
                            }
                        }
                        drawTitlePair(g,
                                (char[]) leftLabel,
                                (char[]) rightLabel);
                        return;
                    }
                    case -7: {
                        // White background, centred image and an optional
                        // message panel at the bottom.
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, width, height);
                        g.drawImage(backgroundImage2,
                                (width >> 1)
                                - (backgroundImage2.getWidth() >> 1),
                                (height >> 1)
                                - (backgroundImage2.getHeight() >> 1),
                                Graphics.LEFT | Graphics.TOP);
                        if (compactMode) {
                            int bannerH = font.getHeight()
                                    * dialog.getItems()[0].length + 6;
                            int bannerTop = height - bannerH;
                            if (dialog.getItems()[0][0].length > 0) {
                                drawPanel(g,
                                        0, bannerTop - 3,
                                        width, bannerH,
                                        false);
                            }
                            drawLines(g, font,
                                    dialog.getItems()[0],
                                    0, bannerTop,
                                    width, getScrollRow(),
                                    getVisibleRows(),
                                    true);
                        }
                        drawTitlePair(g,
                                (char[]) leftLabel,
                                (char[]) rightLabel);
                        return;
                    }
                    case -6: {
                        // Logo and second image on black, message
                        // panel at the bottom.
                        g.setColor(0);
                        g.fillRect(0, 0, width, height);
                        g.drawImage(logoImage,
                                width - logoImage.getWidth() >> 1, 0,
                                Graphics.LEFT | Graphics.TOP);
                        if (backImage != null) {
                            g.drawImage(backImage,
                                    width - backImage.getWidth() >> 1,
                                    logoImage.getHeight(),
                                    Graphics.LEFT | Graphics.TOP);
                        }
                        int bannerH = font.getHeight()
                                * dialog.getItems()[0].length + 6;
                        int bannerTop = height - bannerH;
                        if (dialog.getItems()[0][0].length > 0) {
                            drawPanel(g,
                                    0, bannerTop - 3,
                                    width, bannerH,
                                    false);
                        }
                        drawLines(g, font,
                                dialog.getItems()[0],
                                0, bannerTop,
                                width, getScrollRow(),
                                getVisibleRows(),
                                true);
                        drawTitlePair(g,
                                (char[]) leftLabel,
                                (char[]) rightLabel);
                        return;
                    }
                    default:
                        return;
                }
            }
            case 8: {
                // Results screen: scrollable text sections with numbers
                // drawn right-aligned next to them.
                g.setColor(0);
                g.fillRect(0, 0, width, height);
                if (backImage != null) {
                    g.drawImage(backImage,
                            width - backImage.getWidth() >> 1,
                            height - backImage.getHeight() >> 1,
                            Graphics.LEFT | Graphics.TOP);
                }
                int innerW = getInnerWidth();
                int textX = (width - innerW) >> 1;
                int labelW = font.charsWidth(scrollUpMark, 0, scrollUpMark.length);
                int labelX = ((width - labelW)) >> 1;
                int contentStartY;

                contentStartY = drawTextBox(g,
                                titleLines, 0);
                if (canScrollUp) {
                    int labelSpanY =
                            contentStartY + 3;
                    drawPanel(g,
                            labelX - 3,
                            labelSpanY,
                            labelW + 6,
                            font.getHeight(),
                            false);
                    font.drawChars(g, scrollUpMark,
                            0, scrollUpMark.length,
                            labelX,
                            labelSpanY, 0x14);
                }
                int scrollPanelY =
                        contentStartY
                        + getFontHeight();
                drawPanel(g,
                        ((width
                        - getInnerWidth()) >> 1)
                        - 15,
                        scrollPanelY,
                        getInnerWidth()
                        + 30,
                        tallyViewHeight + 10,
                        false);
                scrollPanelY += 5;
                g.setClip(textX, scrollPanelY,
                        getInnerWidth(), tallyViewHeight);
                // tallyScroll acts as a pixel scroll offset: the content starts that far above the
                // clipped panel top.
                int scrollOffset =
                        scrollPanelY
                        - tallyScroll;
                // scrollPanelY now points below the panel and is used for the down-arrow position,
                // while scrollOffset keeps tracking the text.
                scrollPanelY += (tallyViewHeight + 5);
                scrollOffset = drawLines(g, font,
                                labelsPrimary,
                                textX,
                                scrollOffset,
                                getInnerWidth(),
                                0,
                                labelsPrimary.length,
                                true);

                if (labelsSecondary != null) {
                    scrollOffset +=
                            getHalfFontHeight();
                    scrollOffset = drawLines(g, font,
                                    labelsSecondary,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    labelsSecondary.length,
                                    false);
                }
                if (ammoText != null) {
                    scrollOffset = drawLines(g, font,
                                    ammoText,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    ammoText.length,
                                    false);
                    char[] ammoValueChars =
                            Integer.toString(
                                    tallyCounts[0] * 0x19)
                            .toCharArray();
                    font.drawChars(g, ammoValueChars,
                            0, ammoValueChars.length,
                            width - textX,
                            scrollOffset - 3,
                            0x28);
                }
                if (buttonLabels != null) {
                    scrollOffset = drawLines(g, font,
                                    buttonLabels,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    buttonLabels.length,
                                    false);
                }
                if (infoLines != null) {
                    scrollOffset = drawLines(g, font,
                                    infoLines,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    infoLines.length,
                                    false);
                    char[] infoValueChars =
                            Integer.toString(
                                    tallyCounts[1] * 0x0f)
                            .toCharArray();
                    font.drawChars(g, infoValueChars,
                            0, infoValueChars.length,
                            width - textX,
                            scrollOffset - 3,
                            0x28);
                }
                if (errorLines != null) {
                    scrollOffset = drawLines(g, font,
                                    errorLines,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    errorLines.length,
                                    false);
                }
                if (extraLines != null) {
                    scrollOffset = drawLines(g, font,
                                    extraLines,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    extraLines.length,
                                    false);
                    char[] extraValueChars =
                            Integer.toString(
                                    tallyCounts[2] * 0x14)
                            .toCharArray();
                    font.drawChars(g, extraValueChars,
                            0, extraValueChars.length,
                            width - textX,
                            scrollOffset - 3,
                            0x28);
                }
                if (levelLabels != null) {
                    scrollOffset +=
                            getHalfFontHeight();
                    scrollOffset = drawLines(g, font,
                                    levelLabels,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    levelLabels.length,
                                    false);
                    // The digits appear only once tallyStep reaches 11, or 14 for the record and
                    // combo values below. The layout advances the same way either way.
                    if (tallyStep >= 0xb) {
                        char[] levelValueChars =
                                Integer.toString(
                                        tallyCounts[3])
                                .toCharArray();
                        font.drawChars(g, levelValueChars,
                                0, levelValueChars.length,
                                width - textX,
                                scrollOffset,
                                0x18);
                    }
                    // The line is advanced whether or not the digits were drawn, so the later
                    // sections do not shift as tallyStep grows.
                    scrollOffset = scrollOffset + (font.getHeight() + 3);
                }
                // Both arrays are needed: record lines alone are skipped.
                if (recordLines != null && comboLabels != null) {
                    scrollOffset +=
                            getHalfFontHeight();
                    scrollOffset = drawLines(g, font,
                                    recordLines,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    recordLines.length,
                                    false);
                    if (tallyStep >= 14) {
                        char[] recordValueChars =
                                Integer.toString(
                                        tallyCounts[4])
                                .toCharArray();
                        font.drawChars(g, recordValueChars,
                                0, recordValueChars.length,
                                width - textX,
                                scrollOffset - 3,
                                0x28);
                    }
                    scrollOffset = drawLines(g, font,
                                    comboLabels,
                                    textX,
                                    scrollOffset,
                                    getInnerWidth(),
                                    0,
                                    comboLabels.length,
                                    false);
                    if (tallyStep >= 14) {
                        char[] comboValueChars =
                                Integer.toString(
                                        tallyCounts[5])
                                .toCharArray();
                        font.drawChars(g, comboValueChars,
                                0, comboValueChars.length,
                                width - textX,
                                scrollOffset - 3,
                                0x28);
                    }
                }
                if (hintLabels != null) {
                    scrollOffset +=
                            getHalfFontHeight();
                    drawLines(g, font,
                            hintLabels,
                            textX,
                            scrollOffset,
                            getInnerWidth(),
                            0,
                            hintLabels.length,
                            true);
                }
                g.setClip(0, 0, width, height);
                // Down arrow below the scroll area.
                if (canScrollDown) {
                    scrollPanelY += 3;
                    drawPanel(g,
                            labelX - 3,
                            scrollPanelY,
                            labelW + 6,
                            font.getHeight(),
                            false);
                    font.drawChars(g, scrollDownMark,
                            0, scrollDownMark.length,
                            labelX,
                            scrollPanelY, 0x14);
                }
                drawTitlePair(g,
                        (char[]) leftLabel,
                        (char[]) rightLabel);
                return;
            }
            case 9: // Gameplay surface.
                switch (gameMode) {
                    case 1: {
                        g.setClip(0, 0, width, height);
                        g.setColor(0);
                        g.fillRect(0, 0, width, height);
                        selectView(0);
                        g.setClip(getOriginX(),
                                getOriginY(),
                                getSizeX(),
                                getSizeY());
                        paintLayers(g);
                        // Second pass over a black frame.
                        if (bombActive) {
                            // The second pass runs with selectView(1) over a black area 3 px wider
                            // on every side than the play clip. The mode is then reset to 0 for
                            // the later drawing.
                            selectView(1);
                            g.setColor(0);
                            g.fillRect(
                                    getOriginX() - 3,
                                    getOriginY() - 3,
                                    getSizeX() + 6,
                                    getSizeY() + 6);
                            g.setClip(getOriginX(),
                                    getOriginY(),
                                    getSizeX(),
                                    getSizeY());
                            paintLayers(g);
                            selectView(0);
                        }
                        {
                            // Badges for flagged nodes, clamped to stay on screen.
                            short[] spriteAttrs =
                                    cursor.templateSprite.getMetrics();
                            // Attributes 40 and 41 give the sprite size. Halving them lets the
                            // clamp below keep the whole badge on screen.
                            int halfW = spriteAttrs[40] >> 1;
                            int halfH = spriteAttrs[41] >> 1;
                            for (int i = 0; i < 5; i++) {
                                // The loop always visits 5 slots, so targetEntities and targetDigits
                                // need at least 5 entries. A value of -1 marks an empty slot.
                                if (targetEntities[i] == -1) continue;
                                if ((tileFlags[targetEntities[i]] &
                                        0x10) == 0) {
                                    continue;
                                }
                                int badgeX = fromFixed(
                                        cellLeft(targetEntities[i]) + (getObjectWidth(targetEntities[i]) >> 1))
                                        - getScrollX();
                                int badgeY = fromFixed(
                                        cellTop(targetEntities[i]))
                                        - getScrollY();
                                // Each coordinate is clamped into [half size, screen size - half
                                // size]. For example, with a width of 240 and halfW of 8, x stays
                                // within 8..232.
                                drawBadge(g,
                                        Math.max(
                                                Math.min(badgeX, width - halfW),
                                                halfW),
                                        Math.max(
                                                Math.min(badgeY, height - halfH),
                                                halfH),
                                        targetDigits[i]);
                            }
                        }
                        // Cursor cross.
                        if (hasSelection) {
                            // A selected slot holding -1 shows no cursor.
                            if (targetEntities[selectedSlot] != -1) {
                                // The timer is clamped to getChargeTime(), so the radius shrinks from
                                // 122880 (30 << 12) down to 0. For example, at half the delay the
                                // fixed-point value is 61440, about 15 px after fromFixed.
                                // getChargeTime() must be non-zero, or the division throws and the
                                // frame is dropped. 122880 * getChargeTime() must also stay below the
                                // int limit, which means a delay under about 17476.
                                int crossTimer =
                                        Math.min(accum, getChargeTime());
                                int crossRadius = fromFixed(
                                        122880 * (getChargeTime() - crossTimer)
                                        / getChargeTime());
                                int cellX = fromFixed(
                                        cellLeft(targetEntities[selectedSlot]) + (getObjectWidth(targetEntities[selectedSlot]) >> 1))
                                        - getScrollX();
                                int cellY = fromFixed(
                                        cellTop(targetEntities[selectedSlot]) + (getObjectHeight(targetEntities[selectedSlot]) >> 1))
                                        - getScrollY();
                                if (crossTimer == getChargeTime()) {
                                    // Cursor has arrived; blink between two frames.
                                    focusSprite.drawFrame(g,
                                        (accum - getChargeTime()) % 0x12c >= 0x96 ? 5 : 4,
                                        -1, cellX, cellY);
                                } else if (crossTimer != 0) {
                                    // Cursor slides in: four
                                    // corner pieces travelling
                                    // toward the centre.
                                    focusSprite.drawFrame(g,
                                        0, -1,
                                        cellX - crossRadius,
                                        cellY - crossRadius);
                                    focusSprite.drawFrame(g,
                                        1, -1,
                                        cellX + crossRadius,
                                        cellY - crossRadius);
                                    focusSprite.drawFrame(g,
                                        2, -1,
                                        cellX - crossRadius,
                                        cellY + crossRadius);
                                    focusSprite.drawFrame(g,
                                        3, -1,
                                        cellX + crossRadius,
                                        cellY + crossRadius);
                                }
                            }
                        }
                        drawHud(g);
                        break;
                    }
                    case 2: {
                        clearScreen(g);
                        paintScene(g);
                        break;
                    }
                    case 3: {
                        clearScreen(g);
                        paintScene(g);
                        drawHud(g);
                        break;
                    }
                    case 4: {
                        clearScreen(g);
                        paintLayers(g);
                        int resultTextId =
                                levelResult != 3
                                        ? 0x9a
                                        : 0x9b;
                        char[][] loadingLines = {
                            lookupText(
                                resultTextId,
                                creditLines,
                                2)
                        };
                        // Wrap the message to the screen width, centred
                        // vertically in a panel.
                        int closeStageW = width - 30;
                        char[] closeStageSrc = lookupText(
                                        0x9c,
                                        creditLines,
                                        2);
                        // The single line chosen by resultTextId is passed in and may be replaced by
                        // the wrapped lines of text 0x9c, fitted to the width minus 15 px on each
                        // side.
                        loadingLines =
                                BaseCanvas.wrapText(font,
                                        closeStageSrc,
                                        closeStageW,
                                        loadingLines);
                        int loadingH =
                                font.getHeight() + 3;
                        // The block is centred vertically, with each line taking the font height
                        // plus 3.
                        int loadingPanelY =
                                (height
                                - loadingH
                                * loadingLines.length) >> 1;
                        drawPanel(g, 0,
                                loadingPanelY - 3,
                                width,
                                loadingH
                                * loadingLines.length
                                + 6,
                                false);
                        drawLines(g, font,
                                loadingLines,
                                0,
                                loadingPanelY,
                                width,
                                0,
                                loadingLines.length,
                                true);
                        break;
                    }
                    default:
                        break;
                }
                g.setClip(0, 0, width, height);
                // Coordinates shown in the top-right corner.
                if (replayMode && pathX != null) {
                    int shownX =
                            pathX[0];
                    int shownY =
                            pathY[0];
                    StringBuffer coordText =
                            new StringBuffer();
                    coordText.append(
                            shownX);
                    coordText.append(
                            ",");
                    coordText.append(
                            shownY);
                    char[] coordChars =
                            coordText.toString()
                            .toCharArray();
                    int coordW =
                            font.charsWidth(coordChars,
                                    0,
                                    coordChars.length);
                    g.setColor(0xFFFFFF);
                    // A white box 1 px wider on each side keeps the text readable over the play
                    // field.
                    g.fillRect(width -
                            coordW - 1, 0,
                            coordW + 2,
                            font.getHeight() + 1);
                    font.drawChars(g,
                            coordChars,
                            0,
                            coordChars.length,
                            width -
                            coordW - 1, 0,
                            0x14);
                }
                drawTitlePair(g,
                        (char[]) leftLabel,
                        (char[]) rightLabel);
                return;
            default:
                break;
        }
        return;
        } catch (Exception e) {
            return;
        }
    }
	private int slideX;
	private int slideY;
	private int slideLastTick;
	private int deltaX;
	private int deltaY;
	private int animationFlag;
	private int slideSpeedX;
	private int slideSpeedY;
	private int slideNextState;

	/**
	 * Draws the HUD: the upper bar with its fill, the track below it and the
	 * badge over the selected object.
	 * 
	 * @param graphics
	 *            = graphics object
	 */
	protected final void drawHud(Graphics graphics) {
		graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
		short[] spriteFrameData = currentFrame.getMetrics();
		this.applyLabels(30, labels, 0);
		int lBarX = (super.screenWidth >> 2) - (super.screenWidth >> 3);
		int margin = Math.max(1, super.screenWidth / 40);
		int rightCapW = spriteFrameData[5];
		int fillStartX = (lBarX >> 1) + spriteFrameData[12];
		int barH = spriteFrameData[13];
		int fillTileW = spriteFrameData[19];
		int fillH = spriteFrameData[20];
		int barY = this.getAvailableHeight() - margin - barH;
		int fillEndX = super.screenWidth - (lBarX >> 1) - rightCapW;
		int fillY = barY + (barH - fillH >> 1);

		if (bossHealth != 0) {
			// Fill width is the bar's inner span scaled by bossHealth as a percentage: with a
			// 200-pixel span and bossHealth 50 it is 100 pixels; values over 100 overrun the bar.
			int fillLength = (fillEndX + 4 - (fillStartX - 3)) * bossHealth / 100;
			graphics.setColor(382750);
			graphics.fillRect(fillStartX - 3, fillY, fillLength, fillH);
		}

		currentFrame.drawFrame(graphics, 1, -1, lBarX >> 1, barY);
		graphics.setClip(fillStartX, fillY, fillEndX - fillStartX, fillH);

		// The fill tile is repeated across the bar inside the clip set above, so the last tile is
		// cut at the bar end instead of spilling past it.
		for (int xPos = fillStartX; xPos < fillEndX; xPos += fillTileW) {
			currentFrame.drawFrame(graphics, 2, -1, xPos, fillY);
		}

		// The clip is reset before drawing the right cap, which lies outside the fill clip.
		graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
		currentFrame.drawFrame(graphics, 0, -1, super.screenWidth - (lBarX >> 1) - rightCapW, fillY);

		int trackTileW = spriteFrameData[26];
		int trackCapW = spriteFrameData[68];
		int trackInset = spriteFrameData[82];
		int trackH = spriteFrameData[83];
		int trackY = this.getAvailableHeight();
		int trackX = lBarX + margin;
		int trackEndX = super.screenWidth - lBarX - (margin << 1) - trackCapW - trackInset;
		int trackW = trackEndX - trackX;

		currentFrame.drawFrame(graphics, 11, -1, trackX, trackY);
		graphics.setColor(0);
		graphics.fillRect(trackX + trackInset, trackY, trackW - (trackInset << 1), trackH);
		graphics.setColor(16777215);
		graphics.drawLine(trackX + trackInset, trackY, trackEndX - trackInset, trackY);
		int trackBottomY = trackY + trackH - 1;
		graphics.drawLine(trackX + trackInset, trackBottomY, trackEndX - trackInset, trackBottomY);
		currentFrame.drawFrame(graphics, 10, -1, trackEndX - trackInset, trackY);

		if (comboTimer > 0) {
			// comboTimer is a fraction of 10000 of the track length
			graphics.setClip(trackX, trackY, (trackW << 12) / 10000 * comboTimer >> 12, trackH);
			for (int tileX = trackX; tileX < trackEndX; tileX += trackTileW) {
				currentFrame.drawFrame(graphics, 3, -1, tileX, trackY);
			}
			graphics.setClip(0, 0, super.screenWidth, super.screenHeight);
			currentFrame.drawFrame(graphics, 9, -1, trackEndX, trackY);
		}

		if (busy) {
			if (orderOpcode == 48 && counter != -1) {
				int target = jumpCount2;
				drawBadge(graphics, fromFixed(this.cellLeft(target) + (this.getObjectWidth(target) >> 1)) - getScrollX(),
						fromFixed(this.cellTop(target)) - getScrollY(), counter);
			}
		}
	}

	private final void drawUnit(Graphics graphics, int index, int cell) {
		Sprite sprite = sprites[index];
		if (sprite != null && ((tileFlags[index] & 4) != 4 || tileTypes[index] == 22)) {
			int screenX = (cellXOf(cell) << 5) + fromFixed(posX[index]) - getScrollX();
			int screenY = (cellYOf(cell) << 5) + fromFixed(posY[index]) - getScrollY();

			int liftY = 0;
			// These types are drawn 10 pixels lower than their stored position.
			if (tileTypes[index] == 60 || tileTypes[index] == 61 || tileTypes[index] == 90 || tileTypes[index] == 91
					|| tileTypes[index] == 19 || tileTypes[index] == 20 || tileTypes[index] == 125
					|| tileTypes[index] == 26 || tileTypes[index] == 18 || tileTypes[index] == 74
					|| tileTypes[index] == 28 || tileTypes[index] == 76) {
				liftY = 10;
			}

			if (index == dialogTimer) {
				drawCursor(graphics);
			}

			if (tileTypes[index] == 22 && (getSlotValue(index) == 11 || getSlotValue(index) == 9 || getSlotValue(index) == 32)) {
				// Progress bar above the object
				int barSize = fromFixed(20480) + 5;
				int objY = (cellYOf(cell) << 5) + fromFixed(cellTop(index));
				int barX = screenX - (barSize >> 1);
				int barY = objY - getScrollY();
				int scale = Sprite.div(barSize << 12, 130 << 12);
				int delay = (indexOf(index) != -1 ? agentHealth[indexOf(index)] : -1);
				graphics.setColor(32768);
				graphics.fillRect(barX + 1, barY - barSize + 1, scale * delay >> 12, 5);
				graphics.setColor(16777215);
				graphics.drawRect(barX, barY - barSize, barSize, 5);
			}

			short[] spriteFrameData = sprite.templateSprite.getMetrics();
			// Each frame record is seven shorts after a three-short header; entries 2 and 3 are
			// its width and height, used for the on-screen test below.
			int frameBase = 3 + 7 * sprite.frameIndex;

			int halfWidth = spriteFrameData[frameBase + 2] >> 1;
			if (BaseCanvas.intersects(screenX - halfWidth, screenY + liftY - spriteFrameData[frameBase + 3], screenX + halfWidth, screenY + liftY, 0, 0,
					super.screenWidth, super.screenHeight)) {
				sprite.draw(graphics, screenX, screenY + liftY);
				if (tileTypes[index] == 60 || tileTypes[index] == 61 || tileTypes[index] == 90 || tileTypes[index] == 91
						|| tileTypes[index] == 19 || tileTypes[index] == 20 || tileTypes[index] == 22
						|| tileTypes[index] == 28) {
					// The first time an object of these types is drawn on screen, its slot is
					// marked in activated; objects with no slot are skipped.
					boolean seen = indexOf(index) >= 0 ? this.activated[indexOf(index)] : false;
					if (!seen) {
						int slot = indexOf(index);
						if (slot >= 0) {
							this.activated[slot] = true;
						}
					}
				}
			}

			// Child objects are drawn right after their parent in the same cell, so a chain of
			// childIndex links draws in order; 0 ends the chain.
			if (childIndex[index] != 0) {
				this.drawUnit(graphics, childIndex[index], cell);
				return;
			}
		} else if (tileTypes[index] == 31 || tileTypes[index] == 106 || tileTypes[index] == 92
				|| tileTypes[index] == 108) {
			// Diagonal line across the cell, its direction depends on the type
			int descending = (tileTypes[index] != 31 && tileTypes[index] != 106) ? 0 : 1;
			// Dividing by 40960 and multiplying back snaps the position down to the start of its
			// 40960-wide cell before converting to pixels.
			int cellX = (cellXOf(cell) << 5) + fromFixed(CELL * (posX[index] / CELL)) - getScrollX();
			int cellY = (cellYOf(cell) << 5) + fromFixed(CELL * (posY[index] / CELL)) - getScrollY();
			graphics.setColor(12632256);
			int cellRight = cellX + fromFixed(CELL);
			int cellBottom = cellY + fromFixed(CELL);
			graphics.drawLine(descending != 0 ? cellX : cellRight, cellY, descending == 0 ? cellX : cellRight, cellBottom);
			graphics.setColor(8421504);
			graphics.drawLine(descending == 0 ? cellRight : cellX, cellY + 1, descending == 0 ? cellX : cellRight, cellBottom + 1);
		} else if (tileTypes[index] == 77 && (tileFlags[index] & 4) == 0) {
			int anchor = loopStart;

			if (index >= 0 && anchor >= 0) {
				graphics.setColor(12632256);
				int fromX = fromFixed(cellLeft(index)) - getScrollX();
				int fromY = fromFixed(cellTop(index)) - getScrollY();
				int toX = fromFixed(cellLeft(anchor) + (this.getObjectWidth(anchor) >> 1)) - getScrollX();
				int toY = fromFixed(cellTop(anchor) + (this.getObjectWidth(anchor) >> 2)) - getScrollY();
				// The line is stretched backwards past its start by the same distance, so it is
				// twice as long as the gap from the object to the anchor.
				graphics.drawLine(fromX - (toX - fromX), fromY - (toY - fromY), toX, toY);
				graphics.setColor(8421504);
				graphics.drawLine(fromX - (toX - fromX), fromY - (toY - fromY) + 1, toX, toY + 1);
			}
		}
	}

	/**
	 * Moves the player towards the target position, either step by step or in
	 * step with the current animation, and changes the state once it is reached.
	 */
	private void advancePath() {
		addFlags(animationFlag);
		
		// Step towards the target on each axis
		if(!followingPath) {
			boolean xReached = false;
			boolean yReached = false;
			
			if((headingLeft && pathX[0] > slideX) || (!headingLeft && pathX[0] < slideX)) {
				velocityX = (!headingLeft ? slideSpeedX : -slideSpeedX);
				turning = true;
			} else {
				fillQuad(pathX, pathY, slideX, pathY[0], 24576, 45056);
				xReached = true;
				velocityX = 0;
			}
			
			if((headingUp && pathY[0] > slideY) || (!headingUp && pathY[0] < slideY)) {
				velocityY = (!headingUp ? slideSpeedY : -slideSpeedY);
			} else {
				fillQuad(pathX, pathY, pathX[0], slideY, 24576, 45056);
				yReached = true;
				if(!walking) {
					velocityY = 0;
				}
			}
			
			if(xReached && yReached) {
				fillQuad(pathX, pathY, slideX, slideY, 24576, 45056);
				
				
				if(flipX) {
					facingLeft = !facingLeft;
					if(moveState == 13) {
						dashLeft = !dashLeft;
					}
				}
				
				if(moveState == 17) {
					// Offset within the current 40960-wide cell, taken from the left corner or
					// measured back from the right one depending on the direction.
					int offset = (!debugMode ? pathX[0] % CELL : CELL - pathX[1] % CELL);
					int side = (!debugMode ? 0 : 1);
					int cellCol = pathX[side] / CELL;
					int cellRow = pathY[side] / CELL;
					
					// Follow the diagonal as far as it goes
					if(debugMode) {
						int i;
						// Walks down and to the right one cell at a time until slopeAt
						// reports a non-empty cell, then slides to the last free cell.
						for(i = 1; slopeAt(cellCol + i, cellRow + i, 0, 0, 1, 1) == 0; ++i) {}
						startSlide(pathX[0] + offset + CELL * (i - 1) - 1, pathY[0] + offset + CELL * (i - 1) + 1,
								facingLeft, false, 268435456, 204800, 204800, 2, false, false, false);
					} else {
						int i;
						// Mirror of the walk above, heading down and to the left while cells
						// report 1.
						for(i = 1; slopeAt(cellCol - i, cellRow + i, 0, 0, 1, 1) == 1; ++i) {}
						startSlide(pathX[0] - offset - CELL * (i - 1) - 1, pathY[0] + offset + CELL * (i - 1) + 1,
								facingLeft, false, 268435456, 204800, 204800, 2, false, false, false);
					}
					
					
					setMoveState(16);
				} else {
					boolean accelerateAfter = false;
					if(moveState == 16) {
						accelerateAfter = true;
					}
					
					setMoveState(slideNextState);
					if(accelerateAfter){
						// moveState 16 switches screen type and then turns on acceleration.
						accelerating = true;
						return;
					}
				}
			}
			
		// Move in step with the frames of the current animation
		} else {
			// The animation-driven step only runs while the same sprite plays and a new tick has
			// gone by since the last call; otherwise movement stops.
			if(currentSprite == null || shownAnimation != animationFlag || currentSprite.stepIndex == slideLastTick) {
				velocityX = 0;
				velocityY = 0;
				return;
			}
			
			short[] spriteFrameData = currentSprite.templateSprite.getMetrics();
			int frameTotal = spriteFrameData[Sprite.animationTableOffset(spriteFrameData) + (currentSprite.animIndex << 1) + 1];
			
			slideLastTick = currentSprite.stepIndex;
			
			// The target moves a share of deltaX per frame: with frameTotal = 8 frames, after frame 3 the
			// player is 4/8 of the way.
			int targetX = slideX + deltaX * (slideLastTick + 1) / frameTotal;
			int targetY = slideY + deltaY * (slideLastTick + 1) / frameTotal;
			
			// Up during the first half of the animation, back down during the second
			if(moveState == 13) {
				boolean rising;
				int halfFrames = frameTotal >> 1;
				rising = (slideLastTick < halfFrames);
				
				if(rising) {
					// For moveState 13 the vertical move reaches deltaY at mid-animation and
					// returns to the start by the last frame, forming a hop.
					targetY = slideY + deltaY * (slideLastTick + 1) / halfFrames;
				} else {
					targetY = slideY + deltaY - deltaY * (slideLastTick - halfFrames + 1) / halfFrames;
				}
			}
			
			fillQuad(pathX, pathY, targetX, targetY, 24576, 45056);
			// The last frame of the animation ends the move and switches to the next screen type.
			if(slideLastTick + 1 == frameTotal) {
				if(!walking) {
					velocityY = 0;
				}
				
				if(flipX) {
					facingLeft = !facingLeft;
					if(moveState == 13) {
						dashLeft = !dashLeft;
					}
				}
				
				setMoveState(slideNextState);
			}
		}
	}

	private boolean chargeShot(int delta, int shotKind) {
		if (charging) {
			accum += delta;
			if (!slotKeyJustPressed) {
				charging = false;
				// The stored charge is capped at the full delay, so the power passed on below is
				// at most 10000.
				accum = Math.min(accum, getChargeTime());
				aimDirection = targetDirections[selectedSlot];
				if (aimDirection == 9) {
					// Pick one of eight directions towards the centre of the selected cell
					int originX = this.playerCenterX;
					int originY = this.playerCenterY;
					int targetX = this.cellLeft(targetEntities[selectedSlot]) + (this.getObjectWidth(targetEntities[selectedSlot]) >> 1);
					int targetY = this.cellTop(targetEntities[selectedSlot]) + (this.getObjectHeight(targetEntities[selectedSlot]) >> 1);
					int dx = targetX - originX;
					int dy = targetY - originY;
					int direction;
					// Sorts the aim vector into eight directions, 0 straight up, going clockwise,
					// with 4 straight down; exact vertical cases are handled without atan2.
					if (dx <= 0) {
						if (dx < 0) {
							if (dy > 0) {
								int ratio = Sprite.div(dy, dx);
								if (ratio <= -2048) {
									if (ratio > -8192) {
										direction = 5;
									} else {
										direction = 4;
									}
								} else {
									direction = 6;
								}
							} else {
								int ratio = Sprite.div(dy, dx);
								if (ratio < 8192) {
									if (ratio < 2048) {
										direction = 6;
									} else {
										direction = 7;
									}
								} else {
									direction = 0;
								}
							}
						} else if (dy > 0) {
							direction = 4;
						} else {
							direction = 0;
						}
					} else if (dy >= 0) {
						int ratio = Sprite.div(dy, dx);
						if (ratio <= 8192) {
							if (ratio >= 2048) {
								direction = 3;
							} else {
								direction = 2;
							}
						} else {
							direction = 4;
						}
					} else {
						int ratio = Sprite.div(dy, dx);
						if (ratio <= -2048) {
							if (ratio <= -8192) {
								direction = 0;
							} else {
								direction = 1;
							}
						} else {
							direction = 2;
						}
					}

					aimDirection = direction;
				}

				// Later rules override the aimed direction: unless alerted, and whenever canSwim
				// or moveState 13 apply, the shot goes sideways by facing.
				if (alerted) {
					if (moveState == 3) {
						if (aimDirection == 4) {
							aimDirection = !facingLeft ? 3 : 5;
						}
					}
				} else {
					aimDirection = !facingLeft ? 2 : 6;
				}

				if (canSwim) {
					aimDirection = !facingLeft ? 2 : 6;
				}

				if (moveState == 13) {
					aimDirection = !facingLeft ? 6 : 2;
				}

				// Direction 4 keeps a horizontal offset of zero, since it has no case here.
				int offsetX = 0;
				switch (aimDirection) {
					case 0 : {
						offsetX = 12288;
						break;
					}

					case 1 : {
						offsetX = 36864;
						break;
					}

					case 2 : {
						offsetX = 36864;
						break;
					}

					case 3 : {
						offsetX = 36864;
						break;
					}

					case 5 : {
						offsetX = -12288;
						break;
					}

					case 6 : {
						offsetX = -12288;
						break;
					}

					case 7 : {
						offsetX = -12288;
						break;
					}
				}

				int offsetY = 0;
				switch (aimDirection) {
					case 0 : {
						offsetY = -30037;
						break;
					}

					case 1 : {
						offsetY = -22528;
						break;
					}

					case 2 : {
						if (moveState != 13) {
							offsetY = alerted ? -11264 : -5632;
						} else {
							offsetY = 22528;
						}

						break;
					}

					case 3 : {
						offsetY = !alerted ? 22528 : 0;
						break;
					}

					case 5 : {
						offsetY = !alerted ? 22528 : 0;
						break;
					}

					case 6 : {
						if (moveState != 13) {
							offsetY = !alerted ? -5632 : -11264;
						} else {
							offsetY = 22528;
						}

						break;
					}

					case 7 : {
						offsetY = -22528;
						break;
					}
				}

				// The charge is passed as a fraction of 10000 of the delay: accum equal to half
				// the delay gives 5000.
				spawnShot(aimDirection, pathX[4] + offsetX, pathY[4] + offsetY, velocityX, velocityY, accum * 10000 / this
						.getChargeTime(), shotKind);
				accum = 0;
				return true;
			}
		} else {
			// The first call only starts charging; a shot is fired on a later call once
			// slotKeyJustPressed is false.
			charging = true;
			accum = 0;
		}

		return false;
	}

	protected final void attackNearby(int index, int damage) {
		// Searches a box that reaches 8192 beyond the cell on each side, continuing from the last
		// hit plus one until none remain.
		int neighbor = this.findTileAt(64, this.cellLeft(index) - 8192, this.cellTop(index) - 8192, this.getObjectWidth(index) + 16384, this.getObjectHeight(index) + 16384, index, 0);
		for(; neighbor != -1; neighbor = this.findTileAt(64, this.cellLeft(index) - 8192, this.cellTop(index) - 8192, this.getObjectWidth(index) + 16384, this.getObjectHeight(index) + 16384, index, neighbor + 1)) {
			if(neighbor != index) {
				if(tileTypes[neighbor] != 22) {
					// Knockback points right when the neighbor lies to the right of the attacking
					// cell.
					boolean right = this.cellLeft(index) >= this.cellLeft(neighbor) ? false : true;
					if(applyDamage(neighbor, damage, true, right)) {
						if(damage == 8) {
							this.addScore(5);
						}
						this.addPenalty();
					}
				} else if(getSlotValue(neighbor) == 11 || getSlotValue(neighbor) == 32) {
					applyDamage(neighbor, damage, false, false);
				}
			}
		}
		if(bossHealth > 0) {
			// The player box, 24576 wide and 45056 high, is tested against the same widened area.
			if(BaseCanvas.intersects(pathX[0], pathY[0], pathX[0] + 24576, pathY[0] + 45056, 
					this.cellLeft(index) - 8192, this.cellTop(index) - 8192, this.cellLeft(index) + this.getObjectWidth(index) + 16384, this.cellTop(index) + this.getObjectHeight(index) + 16384)) {
				setHealth(bossHealth - damage);
				// Ten hits of 100 damage set flag 9; ten hits of 8 damage set flag 8.
				if(damage == 100) {
					++hits;
					if(hits >= 10) {
						this.markFlag(9, true);
					}
				} else if(damage == 8) {
					++bonusCount;
					if(bonusCount >= 10) { this.markFlag(8, true); }
				}
			}
		}
		return;
	}



	/**
	 * Moves the ten flying objects along their paths and checks what they hit.
	 * @param ticks = elapsed time
	 */
	protected final void updateShots(int ticks) {
		for(int slot=0; slot < MAX_BULLETS; slot++) {
			if(this.shotStates[slot] == 1) {
				this.elapsed[slot] += ticks;
				// The divide runs before the multiply, so the step per tick is truncated: a 40960
				// distance over a duration of 300 moves 136 per tick, not 136.53; durations must
				// be non-zero.
				int x = this.shotStartX[slot] + (this.shotEndX[slot] - this.shotStartX[slot]) / this.durations[slot] * this.elapsed[slot];
				int y = this.shotStartY[slot] + (this.shotEndY[slot] - this.shotStartY[slot]) / this.durations[slot] * this.elapsed[slot];

				// Curved part of the path
				if(this.arcTargets[slot] != -1) {
					if(!this.arcDone[slot] && this.elapsed[slot] >= this.arcDurations[slot]) {
						this.arcDone[slot] = true;
						this.elapsed[slot] = this.arcDurations[slot];
					}

					// The curve offset grows with the square of elapsed time, capped once elapsed
					// is pinned to arcDurations above; arcDurations must be non-zero whenever
					// arcTargets is not -1.
					int arc = this.elapsed[slot] * this.elapsed[slot] / this.arcDurations[slot];
					x += arc * this.arcXs[slot] / this.arcDurations[slot];
					y += arc * this.arcYs[slot] / this.arcDurations[slot];
				}

				if(this.shotType[slot] == 6) {
					// Motion type 6 adds a falling term that grows with the square of elapsed
					// time, on top of the straight path.
					y += this.elapsed[slot] * this.elapsed[slot] >> 1;
				}

				int oldX = this.shotPosX[slot];
				int oldY = this.shotPosY[slot];
				int moveY = y - oldY;
				// One-element arrays let adjustPositions hand back the corrected position.
				int[] newX = new int[]{oldX};
				int[] newY = new int[]{oldY};
				int movingLeft = x - oldX >= 0 ? 0 : 1;
				int movingUp = moveY >= 0 ? 0 : 1;
				short sizeY = 2867;
				this.phase = 2;
				this.adjustPositions(x - oldX, moveY, newX, newY);
				int movedX = newX[0] - oldX;
				int movedY = newY[0] - oldY;
				short sizeX = 2867;
				// The probe box is placed ahead of the object in its direction of travel, so it
				// points left or up when the object moves that way.
				int hit = this.findTileAt(16, newX[0] + (movingLeft == 0 ? 0 : -sizeX), newY[0] + (movingUp == 0 ? 0 : -sizeY), sizeX, sizeY, -1, 0);
				if(hit != -1 && this.getSlotValue(hit) != 9) {
					this.shotStates[slot] = 2;
					this.elapsed[slot] = 0;
					boolean toRight = movedX > 0;
					this.applyStep(hit, slot, toRight);
				}

				// Blocked on the way: stop here
				if(movedX != x - oldX || movedY != y - oldY) {
					this.shotStates[slot] = 2;
					this.elapsed[slot] = 0;
				} else {
					this.shotPosX[slot] = newX[0];
					this.shotPosY[slot] = newY[0];
				}

				// A slot whose flight time has run out goes idle even if it was neither stopped
				// nor blocked.
				if(this.elapsed[slot] >= this.durations[slot]) {
					this.shotStates[slot] = 0;
				}
			} else if(this.shotStates[slot] == 2) {
				// State 2 lasts about 300 ticks before the slot frees up; motion type 6 shakes the
				// view first, until elapsed passes 450.
				if(this.shotType[slot] != 6 || this.elapsed[slot] > 450) {
					if(this.elapsed[slot] > 300) {
						this.shotStates[slot] = 0;
					} else {
						this.elapsed[slot] += ticks;
					}
				} else {
					int shake = Sprite.mul(2 << 12, 600);
					this.startShake(shake, shake, (1 << 12) * 600 >> 12);
					this.elapsed[slot] += ticks;
				}
			}
		}
	}
    boolean lockFlag;

    /**
     * Advances all entries of the current frame, and of the next frame when one exists, for one
     * tick of delta time units. The frame's active entry (activeIndex) is pinned to its base
     * position. The others move by their per-axis mode.
     */
    protected final void advancePositions(int delta) {
        // swingPhase is a phase counter. It grows by delta*6433/1000 and wraps at 25735, so it
        // stays in [0, 25735) and feeds Sprite.sine for the oscillating mode.
        swingPhase += (delta * 6433) / 1000;
        swingPhase %= 25735;
        // index of the first entry of the current frame, advanced over this frame and the next one
        int entry = layerStarts[currentStage];
        // The upper bound is currentStage+1 only while that frame exists, so the last frame is
        // never read past frameCount.
        for (int f = this.currentStage; f <= currentStage + (((currentStage + 1) < frameCount) ? 1 : 0); f++) {
            for (int i = 0; i < frameEntryCount[f]; i++, entry++) {
                if (i == activeIndex[f]) {
                    layerX[entry] = baseX[entry];
                    layerY[entry] = baseY[entry];
                } else {
                    if (layerModeX[entry] == 0) {
                        // Mode 0 ties x to getScrollX(). The product with layerSpeedX is shifted right
                        // by 12, so layerSpeedX acts as a 1/4096 fixed-point factor; a length of 4096
                        // follows the offset one to one.
                        layerX[entry] = baseX[entry] + ((getScrollX() * layerSpeedX[entry]) >> 12);
                    } else {
                        if (layerModeX[entry] == 1) {
                            // Mode 1 moves x by a constant fromFixed(layerSpeedX) every call, so the
                            // distance covered depends on how many ticks run, not on delta.
                            layerX[entry] += fromFixed(layerSpeedX[entry]);
                        } else if (layerModeX[entry] == 4) {
                            // Mode 4 swings x around baseX with amplitude lengths, at the phase
                            // given by swingPhase.
                            layerX[entry] = baseX[entry] + fromFixed(Sprite.mul(layerSpeedX[entry], Sprite.sin(swingPhase)));
                        }
                    }

                    if (layerModeY[entry] == 0) {
                        // y follows getScrollY() scaled by layerSpeedY, just as x follows getScrollX().
                        layerY[entry] = baseY[entry] + ((getScrollY() * layerSpeedY[entry]) >> 12);
                    } else {
                        if (layerModeY[entry] == 1) {
                            layerY[entry] += fromFixed(layerSpeedY[entry]);
                        } else if (layerModeY[entry] == 2) {
                            // Mode 2 falls with acceleration. layerSpeedY is the current velocity, and
                            // it decreases by 81920*delta/1000 per tick. The decrease only happens
                            // while the velocity is above -245760, so that value acts as a
                            // terminal speed.
                            layerY[entry] += fromFixed(layerSpeedY[entry]);
                            if (layerSpeedY[entry] > -245760) {
                                layerSpeedY[entry] -= (81920 * delta) / 1000;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads a frame file. With keepRunning false, it parses the header at headerSize, sizes every
     * array, and records in bytesRead where the per-frame data starts. With keepRunning true, it
     * skips straight to bytesRead and only reloads positions, so the header pass must have run
     * once on this file before. Any exception ends the load silently, and the stream is always
     * closed.
     */
    public final void loadFrames(String fileName, boolean keepRunning) {
        int cellNum = 0;
        int fullSize = 0;
        int curIndex = 0;
        DataInputStream data;
        try {
            data = Sprite.openStream(fileName);
        } catch (Exception exception) {
            // If the file cannot be opened, nothing is changed and the method just returns.
            return;
        }
        try {
            if (!keepRunning) {
                int frameNum;
                int entryNum;
                int count;
                // bytesRead mirrors every byte consumed in the header. It must be kept in step
                // with each read below, or a later reload will skip to the wrong offset.
                this.bytesRead = this.headerSize;
                data.skip(this.headerSize);
                this.startCellX = data.readByte();
                this.bytesRead++;
                this.startCellY = data.readByte();
                this.bytesRead++;
                this.frameCount = data.readByte();
                this.bytesRead++;
                this.entryStarts = new int[this.frameCount];
                this.stageOffsetX = new byte[this.frameCount];
                this.stageOffsetY = new byte[this.frameCount];
                this.stageFacesLeft = new boolean[this.frameCount];
                this.tileGrid = new short[this.frameCount][];
                this.activeIndex = new int[this.frameCount];
                this.layerStarts = new int[this.frameCount];
                this.frameEntryCount = new int[this.frameCount];
                this.headCount = new int[this.frameCount];
                this.keyCount = new int[this.frameCount];
                this.bodyCount = new int[this.frameCount];
                this.extraCount = new int[this.frameCount];
                this.extraStart = new int[this.frameCount];
                this.rowStarts = new int[this.frameCount];
                byte spriteCount = data.readByte();
                this.bytesRead++;
                this.cellWidths = new int[spriteCount];
                this.cellHeights = new int[spriteCount];
                this.layerX = new int[spriteCount];
                this.layerY = new int[spriteCount];
                this.baseX = new int[spriteCount];
                this.baseY = new int[spriteCount];
                this.entryDataOffset = new int[spriteCount];
                this.layerTilesets = new int[spriteCount];
                this.layerModeX = new int[spriteCount];
                this.layerModeY = new int[spriteCount];
                this.layerSpeedX = new int[spriteCount];
                this.layerSpeedY = new int[spriteCount];
                this.layerRepeatX = new boolean[spriteCount];
                this.layerRepeatY = new boolean[spriteCount];
                frameNum = 0;
                int entries = 0;
                // Header record per frame: a visited flag, an entry count, then width and height
                // shorts for each entry. After those come up to four optional counts, a skipped
                // short, and a short giving that frame's share of rawData.
                while (frameNum < this.frameCount) {
                    boolean[] visitedFlags = this.stageFacesLeft;
                    boolean isVisited = false;

                    if (data.readByte() != 0) {
                        isVisited = true;
                    }
                    visitedFlags[frameNum] = isVisited;
                    this.bytesRead++;
                    this.frameEntryCount[frameNum] = data.readByte();
                    this.bytesRead++;
                    entryNum = 0;
                    // layerStarts[f] holds the global index of frame f's first entry. Entries
                    // of all frames are numbered consecutively.
                    this.layerStarts[frameNum] = curIndex;
                    while (entryNum < this.frameEntryCount[frameNum]) {
                        this.cellWidths[curIndex] = data.readShort();
                        this.bytesRead += 2;
                        this.cellHeights[curIndex] = data.readShort();
                        this.bytesRead += 2;
                        // entryDataOffset is the running start of the entry's cells in tileData. An
                        // entry of width 0 still reserves one cell; for example, sizes 3x2, 0x5
                        // and 2x2 give offsets 0, 6 and 7 and a total of 11.
                        this.entryDataOffset[curIndex] = fullSize;
                        if (this.cellWidths[curIndex] != 0) {
                            fullSize += this.cellWidths[curIndex] * this.cellHeights[curIndex];
                        } else {
                            fullSize++;
                        }
                        entryNum++;
                        curIndex++;
                    }
                    count = 0;
                    int countsStart = this.bytesRead;
                    // these counts may be missing; only the bytes actually read are counted
                    try {
                        this.headCount[frameNum] = data.readByte();
                        count = 0 + 1;
                        this.bodyCount[frameNum] = data.readByte();
                        count++;
                        if (frameNum != 0) {
                            // This cumulative value is provisional. rowStarts is rewritten for
                            // every frame after the header loop.
                            this.rowStarts[frameNum] = this.rowStarts[frameNum - 1] + this.bodyCount[frameNum];
                        } else {
                            this.rowStarts[frameNum] = 0;
                        }
                        this.keyCount[frameNum] = data.readByte();
                        count++;
                        this.extraCount[frameNum] = data.readByte();
                        count++;
                    } catch (Exception e) {
                    }
                    // Only the count bytes that were actually read before a failure are added to
                    // bytesRead, so the saved offset stays exact when the record is short.
                    this.bytesRead = countsStart + count;
                    data.readShort();
                    this.bytesRead += 2;
                    this.entryStarts[frameNum] = entries;
                    entries += data.readShort();
                    this.bytesRead += 2;
                    frameNum++;
                }
                // The header pass must come before this point, because fullSize (the total cell
                // count) is only known once every entry has been read.
                readTileFlags(data);
                this.tileData = new byte[fullSize];
                fullSize = 0;
                // Lays the per-frame object lists end to end. Each frame holds headCount +
                // bodyCount + keyCount objects plus extraCount extra slots. rowStarts becomes the
                // frame's first slot, and extraStart the first of the extra slots. For example, counts
                // (2, 1, 0, 3) followed by (1, 1, 1, 0) give rowStarts 0 and 6, and extraStart 3 and 9.
                for (int f = 0; f < this.headCount.length; f++) {
                    count = 0 + ((this.headCount[f] + this.bodyCount[f]) + this.keyCount[f]);
                    this.extraStart[f] = fullSize + count;
                    count += this.extraCount[f];
                    this.rowStarts[f] = fullSize;
                    fullSize += count;
                }
                // The object arrays get one slot more than the total.
                this.posX = new int[(fullSize + 1)];
                this.posY = new int[(fullSize + 1)];
                this.tileTypes = new byte[(fullSize + 1)];
                this.tileFlags = new byte[(fullSize + 1)];
                this.childIndex = new int[(fullSize + 1)];
                this.rawData = new byte[entries];
            } else {
                data.skip(this.bytesRead);
            }
            // The state below is reset on both the first load and a reload.
            this.orderStarted = false;
            this.busy = false;
            this.waitForLeave = false;
            this.topLine = 0;
            this.lineCount = 0;
            this.accuracy = 0;
            resetPointers();
            this.delayTicks = 0;
            this.lockFlag = false;
            this.dragFlag = false;
            int frameNum = 0;
            curIndex = 0;
            cellNum = 0;
            while (frameNum < this.frameCount) {
                int entryNum;
                int i;
                this.activeIndex[frameNum] = data.readByte();
                this.stageOffsetX[frameNum] = data.readByte();
                this.stageOffsetY[frameNum] = data.readByte();
                entryNum = 0;
                while (entryNum < this.frameEntryCount[frameNum]) {
                    boolean leave = false;
                    boolean select = false;
                    if (entryNum == this.activeIndex[frameNum]) {
                        select = true;
                    }
                    // Entries of width 0 or 1 are treated as placeholders ("leave"). They are
                    // forced to 1x1 and read no cell data from the file.
                    if (this.cellWidths[curIndex] <= 1) {
                        leave = true;
                        this.cellWidths[curIndex] = 1;
                        this.cellHeights[curIndex] = 1;
                    }
                    byte info = data.readByte();
                    if (!select) {
                        // The high four bits of the info byte hold motion modes and flags. They
                        // are applied only to entries that are not the frame's active entry; the
                        // active entry keeps its defaults.
                        this.layerModeX[curIndex] = (info & 128) != 0 ? 1 : 0;
                        this.layerModeY[curIndex] = (info & 64) != 0 ? 1 : 0;
                        this.layerRepeatX[curIndex] = (info & 32) != 0;
                        this.layerRepeatY[curIndex] = (info & 16) != 0;
                    }
                    if (leave) {
                        // A placeholder gets a drop value past the enemyLevels range:
                        // enemyLevels.length, or length+1 if an earlier entry in the same frame
                        // already took that value. This keeps at most one placeholder per frame at
                        // each of those two values.
                        int dropBase = this.enemyLevels.length;
                        select = true;
                        for (i = this.layerStarts[frameNum]; i < curIndex; i++) {
                            if (this.layerTilesets[i] == dropBase) {
                                select = false;
                            }
                        }
                        this.layerTilesets[curIndex] = dropBase + (select ? 0 : 1);
                    } else {
                        this.layerTilesets[curIndex] = info & 15;
                    }
                    this.layerSpeedX[curIndex] = data.readInt();
                    this.layerSpeedY[curIndex] = data.readInt();
                    // Positions are read as fixed-point ints scaled by <<5>>12, an overall shift
                    // right by 7. The frame offsets from stageOffsetX/stageOffsetY are shifted left by 5
                    // and added.
                    this.baseX[curIndex] = (data.readInt() << 5 >> 12) + (this.stageOffsetX[frameNum] << 5);
                    this.baseY[curIndex] = (data.readInt() << 5 >> 12) + (this.stageOffsetY[frameNum] << 5);
                    this.layerX[curIndex] = this.baseX[curIndex];
                    this.layerY[curIndex] = this.baseY[curIndex];
                    if (!leave) {
                        if (select) {
                            // Only the frame's active entry keeps its short tile values in
                            // tileGrid. For other entries those shorts are not read.
                            this.tileGrid[frameNum] = new short[(this.cellWidths[curIndex] * this.cellHeights[curIndex])];
                        }
                        i = 0;
                        while (i < this.cellWidths[curIndex] * this.cellHeights[curIndex]) {
                            if (select) {
                                this.tileGrid[frameNum][i] = data.readShort();
                            }
                            this.tileData[cellNum] = data.readByte();
                            // Each stored cell byte is reduced by one, so a stored 0 becomes -1.
                            this.tileData[cellNum]--;
                            i++;
                            cellNum++;
                        }
                    } else {
                        this.tileData[cellNum] = 0;
                        cellNum++;
                    }
                    curIndex++;
                    entryNum++;
                }
                // The object records for a frame are read in order head, body, key. Each record is
                // a type byte, two ints scaled through Sprite.mul by 40960, and a flag byte. A short
                // read stops the frame's objects without aborting the load.
                try {
                    int objNum = 0;
                    i = this.rowStarts[frameNum];
                    while (objNum < this.headCount[frameNum]) {
                        objNum++;
                        this.tileTypes[i] = data.readByte();
                        this.posX[i] = Sprite.mul(data.readInt(), 40960);
                        this.posY[i] = Sprite.mul(data.readInt(), 40960);
                        this.tileFlags[i] = data.readByte();
                        i++;
                    }
                    objNum = 0;
                    while (objNum < this.bodyCount[frameNum]) {
                        this.tileTypes[i] = data.readByte();
                        this.posX[i] = Sprite.mul(data.readInt(), 40960);
                        this.posY[i] = Sprite.mul(data.readInt(), 40960);
                        objNum++;
                        this.tileFlags[i] = data.readByte();
                        i++;
                    }
                    objNum = 0;
                    while (objNum < this.keyCount[frameNum]) {
                        objNum++;
                        this.tileTypes[i] = data.readByte();
                        this.posX[i] = Sprite.mul(data.readInt(), 40960);
                        this.posY[i] = Sprite.mul(data.readInt(), 40960);
                        this.tileFlags[i] = data.readByte();
                        i++;
                    }
                } catch (Exception e2) {
                }
                for (i = this.entryStarts[frameNum]; i < getRowEnd(frameNum); i++) {
                    this.rawData[i] = data.readByte();
                }

                frameNum++;
            }
        } catch (Exception exception) {
        } finally {
            try {
                data.close();
            } catch (Exception e22) {
            }
        }
    }

    /**
     * Builds one Sprite per object slot from its tile type. The type chooses the sprite sheet
     * index (state, used through offsets into spriteTemplates), the frame count, whether the sprite is
     * dynamic, and its loop mode. Some types also set bits in tileFlags. Slots with an
     * unrecognised type keep a null sprite.
     */
    protected final void buildEntries(int[] offsets) {
        int i;
        this.sprites = new Sprite[this.tileTypes.length];
        for (i = 0; i < this.sprites.length; i++) {
            boolean reverse = false;
            int numFrames = 0;
            int state = -1;
            int type = -1;
            boolean dynamic = false;
            switch (this.tileTypes[i]) {
                case 1:
                    state = 6;
                    numFrames = 7;
                    break;
                case 2:
                    state = 6;
                    numFrames = 3;
                    break;
                case 3:
                    numFrames = 0;
                    dynamic = true;
                    state = 6;
                    break;
                case 4:
                    dynamic = true;
                    state = 6;
                    numFrames = 1;
                    break;
                case 5:
                    numFrames = 2;
                    state = 6;
                    dynamic = true;
                    break;
                case 8:
                    numFrames = 16;
                    state = 6;
                    break;
                case 19:
                case 20:
                case 60:
                case 61:
                case 90:
                case 91:
                    dynamic = true;
                    type = 1;
                    this.tileFlags[i] |= 16;
                    this.tileFlags[i] |= 64;
                    state = 1;
                    this.tileFlags[i] |= 32;
                    numFrames = 1;
                    break;
                case 21:
                    reverse = true;
                    numFrames = 2;
                    state = 6;
                    dynamic = true;
                    break;
                case 35:
                    numFrames = 3;
                    dynamic = true;
                    state = 6;
                    break;
                case 110:
                    numFrames = 28;
                    state = 6;
                    break;
                default:
                    break;
            }
            // These switches run one after another, not as alternatives. A type that matches in
            // several places ends with the values from the last match.
            switch (this.tileTypes[i]) {
                case 41:
                    state = 8;
                    numFrames = 19;
                    break;
                case 42:
                    numFrames = 6;
                    state = 8;
                    break;
                case 43:
                    numFrames = 0;
                    state = 8;
                    break;
                case 44:
                    numFrames = 1;
                    state = 8;
                    break;
                case 45:
                    numFrames = 2;
                    state = 8;
                    break;
                case 46:
                    state = 8;
                    numFrames = 3;
                    break;
                case 47:
                    numFrames = 7;
                    state = 8;
                    break;
                case 48:
                    state = 8;
                    numFrames = 8;
                    break;
                case 50:
                    state = 8;
                    numFrames = 13;
                    break;
                case 51:
                    numFrames = 14;
                    state = 8;
                    break;
                case 52:
                case 56:
                case 63:
                    state = 8;
                    numFrames = 21;
                    this.tileFlags[i] |= 32;
                    // Type 52 and type 56 override the shared frame count of 21. Type 63 keeps 21.
                    if (this.tileTypes[i] == 52) {
                        state = 8;
                        this.tileFlags[i] |= 32;
                        numFrames = 15;
                        break;
                    } else if (this.tileTypes[i] == 56) {
                        numFrames = 18;
                        state = 8;
                        this.tileFlags[i] |= 32;
                        break;
                    } else {
                        break;
                    }
                case 54:
                    state = 8;
                    numFrames = 16;
                    break;
                case 55:
                    numFrames = 17;
                    state = 8;
                    break;
                case 62:
                    state = 8;
                    type = 1;
                    numFrames = 0;
                    dynamic = true;
                    break;
                case 98:
                    numFrames = 26;
                    state = 8;
                    break;
                default:
                    break;
            }
            switch (this.tileTypes[i]) {
                case 59:
                    state = 9;
                    numFrames = 1;
                    break;
                case 78:
                    this.tileFlags[i] |= 16;
                    state = 9;
                    numFrames = 3;
                    break;
                case 102:
                    numFrames = 5;
                    state = 9;
                    break;
                case 103:
                    numFrames = 11;
                    state = 9;
                    break;
                case 105:
                    state = 9;
                    numFrames = 4;
                    break;
                case 116:
                    numFrames = 12;
                    this.tileFlags[i] |= 32;
                    state = 9;
                    break;
                case 117:
                    state = 9;
                    numFrames = 6;
                    break;
                case 120:
                    reverse = true;
                    // falls through
                case 118:
                    dynamic = true;
                    numFrames = 0;
                    state = 9;
                    break;
                default:
                    break;
            }
            switch (this.tileTypes[i]) {
                case 9:
                    state = 6;
                    numFrames = 15;
                    break;
                case 10:
                    state = 6;
                    numFrames = 19;
                    break;
                case 11:
                    state = 6;
                    numFrames = 12;
                    break;
                case 12:
                    state = 6;
                    numFrames = 14;
                    break;
                case 13:
                    state = 6;
                    numFrames = 21;
                    break;
                case 14:
                    state = 6;
                    numFrames = 13;
                    break;
                case 15:
                    state = 6;
                    numFrames = 20;
                    break;
                case 16:
                    state = 6;
                    numFrames = 18;
                    break;
                case 17:
                    numFrames = 17;
                    state = 6;
                    break;
                default:
                    break;
            }
            if (this.tileTypes[i] == 73) {
                numFrames = 37;
                this.tileFlags[i] |= 128;
                state = 2;
            }
            if (this.tileTypes[i] == 100 || this.tileTypes[i] == 126) {
                type = 1;
                dynamic = true;
                if (this.tileTypes[i] == 126) {
                    numFrames = 0;
                } else {
                    numFrames = 1;
                }
                state = 11;
            }
            if (this.tileTypes[i] == 88) {
                dynamic = false;
                state = 2;
                this.tileFlags[i] |= 32;
                this.tileFlags[i] |= 16;
                this.tileFlags[i] |= 64;
                numFrames = 38;
            }
            if (this.tileTypes[i] == 33) {
                numFrames = 23;
                state = 6;
                this.tileFlags[i] |= 32;
                this.tileFlags[i] |= 16;
            }
            if (this.tileTypes[i] == 28 || this.tileTypes[i] == 85 || this.tileTypes[i] == 125) {
                type = 1;
                state = 3;
                dynamic = true;
                numFrames = 0;
                if (this.tileTypes[i] == 28) {
                    this.tileFlags[i] |= 16;
                }
            }
            if (this.tileTypes[i] == 76) {
                dynamic = true;
                type = 1;
                // Types 76 and 74 choose their frame from bit 0 of the flags, in opposite senses.
                if ((this.tileFlags[i] & 1) != 0) {
                    numFrames = 1;
                } else {
                    numFrames = 0;
                }
                state = 4;
            }
            if (this.tileTypes[i] == 74) {
                type = 1;
                dynamic = true;
                if ((this.tileFlags[i] & 1) == 0) {
                    numFrames = 1;
                } else {
                    numFrames = 0;
                }
                state = 5;
            }
            if (this.tileTypes[i] == 75) {
                type = 1;
                dynamic = true;
                numFrames = 4;
                state = 5;
                // loopStart remembers the last slot of type 75 seen.
                this.loopStart = i;
            }
            if (this.tileTypes[i] == 77) {
                this.tileFlags[i] |= 16;
            }
            if (this.tileTypes[i] == 26) {
                numFrames = 4;
                this.tileFlags[i] |= 64;
                dynamic = true;
                type = 1;
                state = 2;
            }
            switch (this.tileTypes[i]) {
                case 22:
                    this.tileFlags[i] |= 64;
                    // Finding type 22 sets allStagesDone for the level, and type 22 then continues
                    // into the 18 setup with loop type 0.
                    this.cheatEnabled = true;
                    // falls through
                case 18:
                    dynamic = true;
                    if (this.tileTypes[i] == 22) {
                        type = 0;
                    } else {
                        type = 1;
                    }
                    numFrames = 0;
                    state = 0;
                    break;
                case 24:
                    this.tileFlags[i] |= 8;
                    break;
                default:
                    break;
            }
            if (this.tileTypes[i] == 82) {
                state = 10;
                numFrames = 1;
                dynamic = true;
                this.tileFlags[i] |= 16;
            }
            if (this.tileTypes[i] == 83) {
                numFrames = 0;
                state = 10;
            }
            if (state != -1) {
                int base = offsets[state];
                if (!dynamic) {
                    // static entries of the same type share one sprite
                    for (int prev = 0; prev < i; prev++) {
                        if (this.tileTypes[i] == this.tileTypes[prev]) {
                            this.sprites[i] = this.sprites[prev];
                            break;
                        }
                    }
                }
                if (this.sprites[i] == null) {
                    this.sprites[i] = new Sprite(this.spriteTemplates[base], numFrames, dynamic);
                }
                // Loop mode is set again on a reused sprite. The value is the same for every slot
                // of one type, since type alone decides it.
                this.sprites[i].setLoopMode(type);
                if (reverse) {
                    toggleObject(i);
                }
            }
        }
        // Per-frame arrays are sized to the largest headCount + extraCount over all frames, plus one.
        i = 0;
        for (int p = 0; p < this.headCount.length; p++) {
            if (i < this.headCount[p] + this.extraCount[p]) {
                i = this.headCount[p] + this.extraCount[p];
            }
        }
        this.arraySize = i + 1;
        this.facesLeft = new boolean[this.arraySize];
        this.agentHealth = new int[this.arraySize];
        this.states = new int[this.arraySize];
        this.groupSizes = new int[this.arraySize];
        this.blocked = new boolean[this.arraySize];
        this.slotTiles = new int[this.arraySize];
        this.stateFlags = new int[this.arraySize];
        this.entryReverse = new boolean[this.arraySize];
        this.edgeLimits = new int[this.arraySize];
        this.entryStamp = new int[this.arraySize];
        this.animFrames = new int[this.arraySize];
        this.activated = new boolean[this.arraySize];
        this.attackTimers = new int[this.arraySize];
        this.cornerYs = new int[4];
        this.agentQuadX = new int[4];
        this.fallSpeeds = new int[this.arraySize];
    }
	private int slideTargetX;
	private int[] pointX;
	private int[] pointY;
	int holdTime;
	boolean autopilot;
	boolean standPending;
	boolean horn;

	public final void setCameraMode(int mode) {
		cameraModes[currentIndex] = mode;
		// Mode 8 keeps the current lane offsets; every other mode starts from zero offset.
		if (mode != 8) {
			cameraLeadX[currentIndex] = 0;
			cameraLeadY[currentIndex] = 0;
		}
		switch (cameraModes[currentIndex]) {
		case 0:
			approachMode = 0;
			return;
		case 1:
			setFocusX(playerCenterX);
			setFocusY(playerCenterY);
			if (!bombActive) {
				int offset;
				if (facingLeft) {
					offset = -toFixed(getSizeX() >> 1);
				} else {
					offset = toFixed(getSizeX() >> 1);
				}
				int lead;
				if (facingLeft) {
					lead = 24576;
				} else {
					lead = -24576;
				}
				cameraLeadX[currentIndex] = offset + lead;
			}
			break;
		case 2: {
			// When already at the target, skip the tween, set a nominal duration and mark the
			// transition as done immediately.
			if (cameraTargetX[currentIndex] == cameraX[currentIndex] && cameraTargetY[currentIndex] == cameraY[currentIndex]) {
				cameraMoveTime[currentIndex] = 1638400;
				enabledFlags[currentIndex] = true;
				return;
			}
			cameraStartX[currentIndex] = cameraX[currentIndex];
			cameraStartY[currentIndex] = cameraY[currentIndex];
			enabledFlags[currentIndex] = false;
			// Distance is the larger of the X and Y gaps, so diagonal moves take no longer than
			// the longer axis alone.
			int distance = Math.max(Math.abs(cameraTargetX[currentIndex] - cameraX[currentIndex]),
					Math.abs(cameraTargetY[currentIndex] - cameraY[currentIndex]));
			// The transition lasts at least 1638400, which is 400 ms in 12-bit fixed point; longer
			// distances scale by 25 (102400) per unit of the larger axis distance.
			cameraMoveTime[currentIndex] = Math.max(1638400, Sprite.mul(distance, 102400));
			cameraMoveElapsed[currentIndex] = 0;
			return;
		}
		case 3: {
			enabledFlags[currentIndex] = false;
			cameraStartY[currentIndex] = cameraY[currentIndex];
			Math.abs(cameraTargetY[currentIndex] - cameraY[currentIndex]);
			return;
		}
		case 4:
		case 5:
			setShiftX(0);
			setShiftY((super.screenHeight >> 2) + (super.screenHeight >> 4));
			return;
		default:
			break;
		}
	}

	public final void updateCamera(int ms) {
		switch (cameraModes[currentIndex]) {
		case 0: {
			if (!busy || orderOpcode != 13 && orderOpcode != 15 && orderOpcode != 18 && orderOpcode != 77) {
				updateCameraBounds();
			}
			// Step per frame scales with frame time: 51200 per second, for example 1638 for a 32
			// ms frame.
			int step = 51200 * ms / 1000;
			// Once velocityX passes ±102400 the offset grows toward that side, capped at ±102400;
			// otherwise it decays back toward zero without overshooting.
			if (velocityX <= 102400) {
				if (velocityX >= -102400) {
					if (cameraLeadX[currentIndex] <= 0) {
						if (cameraLeadX[currentIndex] < 0) {
							// Math.max with -step stops the decay exactly at zero when the
							// remaining offset is smaller than one step.
							cameraLeadX[currentIndex] -= Math.max(-step, cameraLeadX[currentIndex]);
						}
					} else {
						cameraLeadX[currentIndex] -= Math.min(step, cameraLeadX[currentIndex]);
					}
				} else if (cameraLeadX[currentIndex] > -102400) {
					cameraLeadX[currentIndex] -= step;
				}
			} else if (cameraLeadX[currentIndex] < 102400) {
				cameraLeadX[currentIndex] += step;
			}
			if (velocityY <= 102400) {
				if (velocityY >= -102400) {
					if (cameraLeadY[currentIndex] <= 0) {
						if (cameraLeadY[currentIndex] < 0) {
							cameraLeadY[currentIndex] -= Math.max(-step, cameraLeadY[currentIndex]);
						}
					} else {
						cameraLeadY[currentIndex] -= Math.min(step, cameraLeadY[currentIndex]);
					}
				} else if (cameraLeadY[currentIndex] > -102400) {
					cameraLeadY[currentIndex] -= step;
				}
			} else if (cameraLeadY[currentIndex] < 102400) {
				cameraLeadY[currentIndex] += step;
			}
			int ax = playerCenterX + cameraLeadX[currentIndex] - cameraX[currentIndex];
			int ay = playerCenterY + cameraLeadY[currentIndex] - cameraY[currentIndex];
			// Move 1228/4096 (about 30%) of the remaining gap each frame, giving an exponential
			// approach to the anchor plus lead offset.
			cameraX[currentIndex] += Sprite.mul(ax, 1228);
			cameraY[currentIndex] += Sprite.mul(ay, 1228);
			clampSlots();
			stepViewMargins();
			break;
		}
		case 3: {
			int distance = Math.abs(cameraY[currentIndex] - cameraTargetY[currentIndex]);
			int speed = 8192;
			// Vertical speed drops as the target nears: 8192 when far, 4096 under 40960 and 2048
			// under 20480, then clamps so the target is never overshot.
			if (distance >= 20480) {
				if (distance < 40960) {
					speed = 4096;
				}
			} else {
				speed = 2048;
			}
			if (cameraY[currentIndex] != cameraTargetY[currentIndex]) {
				if (cameraY[currentIndex] >= cameraTargetY[currentIndex]) {
					cameraY[currentIndex] -= speed;
					if (cameraY[currentIndex] < cameraTargetY[currentIndex]) {
						cameraY[currentIndex] = cameraTargetY[currentIndex];
					}
				} else {
					cameraY[currentIndex] += speed;
					if (cameraY[currentIndex] > cameraTargetY[currentIndex]) {
						cameraY[currentIndex] = cameraTargetY[currentIndex];
					}
				}
			}
			if (cameraY[currentIndex] == cameraTargetY[currentIndex]) {
				enabledFlags[currentIndex] = true;
			}
			stepViewMargins();
			break;
		}
		default:
			if (cameraModes[currentIndex] != 6) {
				if (cameraModes[currentIndex] == 2) {
					// Elapsed milliseconds are kept in the same 12-bit fixed point as the
					// duration, so ms << 12 adds whole milliseconds.
					cameraMoveElapsed[currentIndex] += ms << 12;
					int progress = Sprite.div(cameraMoveElapsed[currentIndex], cameraMoveTime[currentIndex]);
					// Progress reaches 4096 once the elapsed time equals the stored duration; from
					// then on the position is snapped to the target and the transition is flagged
					// as finished.
					if (progress < 4096) {
						// ease in for the first half, ease out for the second
						int eased;
						// Values are 12-bit fixed point (4096 = 1.0), so 2048 is the half-way
						// point of the transition.
						if (progress >= 2048) {
							// Mirror the ease-in curve for the second half: with t measured back
							// from 4096, eased = 4096 - t*t/2 meets the first half at 2048 when
							// progress is 2048.
							int t = 4096 - progress << 1;
							eased = 4096 - (Sprite.mul(t, t) >> 1);
						} else {
							int t = progress << 1;
							eased = Sprite.mul(t, t) >> 1;
						}
						cameraX[currentIndex] = cameraStartX[currentIndex] + Sprite.mul(eased, cameraTargetX[currentIndex] - cameraStartX[currentIndex]);
						cameraY[currentIndex] = cameraStartY[currentIndex] + Sprite.mul(eased, cameraTargetY[currentIndex] - cameraStartY[currentIndex]);
					} else {
						cameraX[currentIndex] = cameraTargetX[currentIndex];
						cameraY[currentIndex] = cameraTargetY[currentIndex];
						enabledFlags[currentIndex] = true;
					}
					stepViewMargins();
				}
			} else {
				int targetX = playerCenterX;
				int targetY = playerCenterY;
				if (targetEntities[selectedSlot] != -1) {
					targetX = cellLeft(targetEntities[selectedSlot]);
					targetY = cellTop(targetEntities[selectedSlot]);
				}
				int ax = targetX + cameraLeadX[currentIndex] - cameraX[currentIndex];
				int ay = targetY + cameraLeadY[currentIndex] - cameraY[currentIndex];
				// In this mode the camera follows the selected cell when one is set, otherwise the
				// anchor, closing 20% of the gap each frame.
				cameraX[currentIndex] += Sprite.mul(ax, Sprite.parseFixed("0.2"));
				cameraY[currentIndex] += Sprite.mul(ay, Sprite.parseFixed("0.2"));
				stepViewMargins();
			}
			switch (cameraModes[currentIndex]) {
			case 1: {
				int ax = playerCenterX + cameraLeadX[currentIndex] - cameraX[currentIndex];
				int ay = playerCenterY + cameraLeadY[currentIndex] - cameraY[currentIndex];
				cameraX[currentIndex] += Sprite.mul(ax, 1228);
				cameraY[currentIndex] += Sprite.mul(ay, 1228);
				stepViewMargins();
				break;
			}
			case 4:
			case 5:
				if (orderOpcode != 49) {
					if (getExtentX() != getOriginX()) {
						boolean decreasing = getExtentX() < getOriginX();
						int stepSize = 16;
						// Snap to a 1-pixel step once a 16-pixel step would pass the target, so
						// the X origin lands exactly on the extent instead of oscillating around
						// it.
						if (decreasing && getOriginX() - 16 < getExtentX() || !decreasing && getOriginX() + 16 > getExtentX()) {
							stepSize = 1;
						}
						if (decreasing) {
							stepSize = -stepSize;
						}
						setOriginX(getOriginX() + stepSize);
					}
				} else if (bombActive) {
					selectView(1);
					if (approachMode != 8 && approachMode != 5) {
						if (approachMode == 9 || approachMode == 6) {
							setOriginX(leftLabelId - getSizeX() - 4);
							setExtentX(128 - getSizeX() - 4);
						}
					} else {
						setOriginX(super.screenWidth - comboCount + 4);
						setExtentX(super.screenWidth - 128 + 4);
					}
				}
				if (cameraModes[currentIndex] == 4) {
					if (followTargets[currentIndex] != -1) {
						if (indexOf(followTargets[currentIndex]) == -1) {
							int target = followTargets[currentIndex];
							if (tileTypes[target] == 35) {
								setFocusX(cellLeft(followTargets[currentIndex]) + (getObjectWidth(followTargets[currentIndex]) >> 1));
								setFocusY(cellTop(followTargets[currentIndex]));
							} else {
								setFocusX(cellLeft(followTargets[currentIndex]));
								setFocusY(cellTop(followTargets[currentIndex]) - CELL);
							}
						} else {
							setFocusX(cellLeft(followTargets[currentIndex]) + (getObjectWidth(followTargets[currentIndex]) >> 1));
							setFocusY(cellTop(followTargets[currentIndex]) + getObjectHeight(followTargets[currentIndex]) - 20480);
						}
					} else {
						setFocusX(playerCenterX);
						setFocusY(playerCenterY);
					}
				}
				if (!bombActive) {
					stepViewMargins();
				}
				break;
			default:
				break;
			}
			break;
		}
		int shakeY = 0;
		int shakeX = 0;
		// Shake runs only while shakeTime is positive; random.nextInt() % n gives an offset in the
		// range -(n-1) to n-1.
		if (shakeTime > 0) {
			shakeTime -= ms;
			if (shakeRangeX != 0) {
				shakeX = random.nextInt() % shakeRangeX;
			}
			if (shakeRangeY != 0) {
				shakeY = random.nextInt() % shakeRangeY;
			}
		}
		// Modes 0, 8 and 3 centre on the full screen plus the stage origin; the other modes centre
		// on their own view size.
		if (cameraModes[currentIndex] != 0 && cameraModes[currentIndex] != 8 && cameraModes[currentIndex] != 3) {
			viewLeft[currentIndex] = fromFixed(cameraX[currentIndex] + shakeX) - (viewWidths[currentIndex] >> 1);
			viewTop[currentIndex] = fromFixed(cameraY[currentIndex] + shakeY) - (viewHeights[currentIndex] >> 1);
		} else {
			viewLeft[currentIndex] = fromFixed(cameraX[currentIndex] + shakeX) - (super.screenWidth >> 1) + originsX[currentIndex];
			viewTop[currentIndex] = fromFixed(cameraY[currentIndex] + shakeY) - (super.screenHeight >> 1) + originsY[currentIndex];
		}
		viewOffsetX[currentIndex] = viewLeft[currentIndex] - originsX[currentIndex];
		viewOffsetY[currentIndex] = viewTop[currentIndex] - originsY[currentIndex];
	}

	/**
	 * Steps a multi-stage transition through transitionStep states 0 to 6, driven by time accumulated
	 * in accuracy; each state waits for its own threshold before moving on.
	 */
	private void updateTransfer(int t, boolean recenter) {
		int source = readShortAt(orderOffset + 9);
		int target = readShortAt(orderOffset + 11);
		boolean boundedTarget = tileTypes[source] == 3;
		int dx = posX[target] - posX[source];
		int dy = posY[target] - posY[source];
		accuracy += t;
		switch (transitionStep) {
		case 0:
			if (moveState == 6) {
				startMove(2200, 524288, 6, false, 0, 0);
				accuracy = 0;
				transitionStep = 1;
				if (recenter && !boundedTarget) {
					sprites[target].status = 8;
					toggleObject(target);
					return;
				}
			}
			break;
		case 1:
			if (accuracy >= 1500) {
				transitionStep = 2;
				accuracy = 0;
				dialogTimer = source;
				toggleObject(source);
				if (recenter && !boundedTarget) {
					approachMode = 3;
					return;
				}
			}
			break;
		case 2:
			if (accuracy >= 700) {
				shownAnimation = 1048576;
				if (boundedTarget) {
					playSound(9, 4);
				}
				if (recenter) {
					if (boundedTarget) {
						int[] bounds = cellBounds(currentStage + 1);
						int destX = posX[target];
						// Clamp the destination into the next stage's cell bounds, with Y raised
						// by 22528, before converting it with that stage's cell offset.
						if (destX >= bounds[0]) {
							if (destX > bounds[2]) {
								destX = bounds[2];
							}
						} else {
							destX = bounds[0];
						}
						int destY = posY[target] - 22528;
						if (destY >= bounds[1]) {
							if (destY > bounds[3]) {
								destY = bounds[3];
							}
						} else {
							destY = bounds[1];
						}
						setCameraTargetX(destX + cellXOf(currentStage + 1) * CELL, false);
						setCameraTargetY(destY + cellYOf(currentStage + 1) * CELL, false);
						setCameraMode(3);
						transitionStep = 3;
						break;
					}
					transitionStep = 4;
					return;
				}
				int destX;
				if (!boundedTarget) {
					destX = playerCenterX + dx;
				} else {
					destX = getCameraX();
				}
				setCameraTargetX(destX, true);
				setCameraTargetY(playerCenterY + dy, true);
				setCameraMode(3);
				transitionStep = 3;
				return;
			}
			break;
		case 3:
		case 4:
			// State 3 waits for the vertical tween to finish, and state 4 waits until getSizeY()
			// returns zero.
			if (transitionStep == 3 && hasCameraArrived() || transitionStep == 4 && getSizeY() == 0) {
				transitionStep = 5;
				dialogTimer = target;
				accuracy = 0;
				if (!recenter) {
					int nx = playerCenterX + dx;
					int shiftX = nx - playerCenterX;
					// Moving the anchor shifts all six path points by the same delta, so the quad
					// keeps its shape around the new anchor.
					for (int i = 0; i < 6; i++) {
						pathX[i] += shiftX;
					}
					playerCenterX = nx;
					int ny = playerCenterY + dy;
					int shiftY = ny - playerCenterY;
					for (int i = 0; i < 6; i++) {
						pathY[i] += shiftY;
					}
					playerCenterY = ny;
				} else {
					initLevel(true);
				}
				toggleObject(target);
				setCameraMode(0);
				startMove(2200, 1048576, 0, false, 0, 0);
				if (boundedTarget) {
					super.setEffectActive(9, true);
					playSound(3, 1);
					return;
				}
			}
			break;
		case 5:
			if (accuracy >= 700) {
				transitionStep = 6;
				accuracy = 0;
				dialogTimer = -1;
				return;
			}
			break;
		case 6:
			if (accuracy >= 1500) {
				if (recenter) {
					toggleObject(target);
				}
				approachMode = 0;
				comboRunning = true;
				advanceOrder();
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The stage index is advanced here, so each call moves to the next stage; stage 0 resets
	 * progress and places the player from startCellX and startCellY.
	 */
	protected final void initLevel(boolean cutscene) {
		setScreenState(1);
		cellX = new int[6];
		cellY = new int[6];
		clampedX = new int[6];
		clampedY = new int[6];
		stepsLeftX = new int[6];
		stepsLeftY = new int[6];
		pointX = new int[6];
		pointY = new int[6];
		slotActive = new boolean[6];
		unblockedY = new boolean[6];
		remainingX = new int[6];
		remainingY = new int[6];
		curX = new int[6];
		stepTargetX = new int[6];
		curY = new int[6];
		stepTargetY = new int[6];
		flipped = false;
		bombActive = false;
		// Clear bit 2 on the last tile flag so it does not carry into the new stage.
		if ((tileFlags[tileFlags.length - 1] & 2) != 0) {
			int last = tileFlags.length - 1;
			tileFlags[last] &= ~2;
		}
		if (cutscene) {
			resetSlots();
		}
		int sx = 0;
		currentStage++;
		int sy = 0;
		boolean resetPlayer = true;
		checkpointStage = currentStage;
		if (!cutscene) {
			comboTimer = 0;
			comboRunning = true;
		}
		if (bossHealth <= 0) {
			setHealth(100);
		}
		facingLeft = stageFacesLeft[currentStage];
		if (currentStage >= 1) {
			// The spawn comes from the previous stage's type-18 entry, or from a type-77 entry
			// when there is none; the two read their cell and hidden flag at different offsets.
			int entry = findEntry(currentStage - 1, 18);
			int spawnCell;
			boolean hiddenFlag;
			if (entry == -1) {
				entry = findEntry(currentStage - 1, 77);
				spawnCell = readShortAt(entry + 9);
				hiddenFlag = readShortAt(entry + 11) == 1;
				if (cutscene) {
					resetPlayer = false;
				}
			} else {
				spawnCell = readShortAt(entry + 11);
				hiddenFlag = readShortAt(entry + 13) == 1;
				if (!cutscene) {
					toggleObject(spawnCell);
				}
			}
			flipped = hiddenFlag;
			if (!cutscene) {
				switchOrder(findByType(readShortAt(entry + 3)), true);
			}
			if (spawnCell != -1) {
				sx = cellLeft(spawnCell);
				sy = cellTop(spawnCell);
			}
			if (cameraLocked) {
				cheatEnabled = true;
				cameraLocked = false;
			}
			if (cutscene) {
				advanceCounters();
				clearStageCounts(-1);
			}
		} else {
			clearFlags();
			levelBonus = 0;
			armor = 0;
			animationCount = 0;
			columnCount = 0;
			levelHits = 0;
			cheatEnabled = false;
			cameraLocked = false;
			for (int i = 0; i < 10; i++) {
				changedFlags[i] = false;
			}
			sx = startCellX * CELL + 20480;
			sy = (startCellY + 1) * CELL;
		}
		clearFlags();
		// shift this stage's entries back by its stored offset
		int entryIndex = layerStarts[currentStage];
		int dx = stageOffsetX[currentStage] << 5;
		int dy = stageOffsetY[currentStage] << 5;
		for (int i = 0; i < frameEntryCount[currentStage]; i++) {
			baseX[entryIndex] -= dx;
			baseY[entryIndex] -= dy;
			layerX[entryIndex] -= dx;
			layerY[entryIndex] -= dy;
			entryIndex++;
		}
		// Spawn Y is lifted by 22528, and the quad is built another 22528 higher, so the anchor
		// set below ends up 22528 above sy.
		int spawnY = sy - 22528;
		stageOffsetX[currentStage] = 0;
		stageOffsetY[currentStage] = 0;
		if (resetPlayer) {
			standPending = false;
			regenTimer = 150;
		}
		alerted = true;
		horn = false;
		resetInput(true);
		slotKeyJustPressed = false;
		targetDirections[selectedSlot] = 8;
		pendingEffect = -1;
		// Clear the first five hit counts; -1 means no target.
		for (int i = 0; i < 5; i++) {
			targetEntities[i] = -1;
		}
		pathX = new int[6];
		pathY = new int[6];
		fillQuad(pathX, pathY, sx - 12288, spawnY - 22528, 24576, 45056);
		playerCenterX = pathX[0] + 12288;
		playerCenterY = pathY[0] + 22528;
		if (resetPlayer) {
			velocityX = 0;
			velocityY = 0;
			canSwim = false;
			timeSinceJump = 601;
		}
		buttonPressed = new boolean[18];
		holdTime = 0;
		autopilot = false;
		dashHeld = false;
		if (baseSprite != null) {
			setAnimation(1, 0, facingLeft, facingLeft);
		}
		targetDirections[selectedSlot] = 8;
		updateLayout();
		if (!cutscene) {
			dialogTimer = -1;
		}
		shotSprite = Sprite.create("?510?", "?54?", null);
		shotPosX = new int[MAX_BULLETS];
		shotPosY = new int[MAX_BULLETS];
		shotStartX = new int[MAX_BULLETS];
		shotStartY = new int[MAX_BULLETS];
		durations = new int[MAX_BULLETS];
		elapsed = new int[MAX_BULLETS];
		shotEndX = new int[MAX_BULLETS];
		shotEndY = new int[MAX_BULLETS];
		shotStates = new int[MAX_BULLETS];
		shotType = new int[MAX_BULLETS];
		arcTargets = new int[MAX_BULLETS];
		arcXs = new int[MAX_BULLETS];
		boolean hasFloor = false;
		arcYs = new int[MAX_BULLETS];
		arcDurations = new int[MAX_BULLETS];
		arcDone = new boolean[MAX_BULLETS];
		int[] bounds = cellBounds(currentStage);
		minBound = bounds[0];
		minBoundY = bounds[1];
		maxBound = bounds[2];
		maxBoundY = bounds[3];
		setFocusX(playerCenterX);
		setFocusY(playerCenterY);
		clampSlots();
		setBombActive(false);
		flashTime = 0;
		states = new int[arraySize];
		delayTicks = -1;
		startShake(0, 0, 0);
		int stage = currentStage;
		boolean hasMover = false;
		// Scan this stage's entries; tutorial tips reset only when the stage has both a floor
		// entry (22 or 75) and a moving entry (4 to 8).
		for (int pos = entryStarts[stage]; pos < getRowEnd(stage); pos += entryLength(rawData[pos])) {
			int type = readOrderField(pos, 0);
			if (type != 22 && type != 75) {
				if (type == 6 || type == 7 || type == 4 || type == 5 || type == 8) {
					hasMover = true;
				}
			} else {
				hasFloor = true;
			}
		}
		paused2 = hasFloor && hasMover;
		if (paused2) {
			upKeyAction = false;
			downKeyAction = false;
			leftAction = false;
			rightAction = false;
			fireKeyAction = false;
			starKeyAction = false;
		}
	}
    private int offsetX;
    private int stateTime;
    private int fallDistance;
    private boolean dodgeRight;
    private int turnTime;
    private int score;
    int[] stateTable;
    int[] itemX;
    int[] itemY;
    int[] itemTimers;
    int[] itemStates;
    int[] itemKinds;

    /**
     * Advances the player one frame by dt. The order is input, per-state actions, movement
     * integration, landing checks, then animation. Later steps read flags and velocities
     * (velocityX, velocityY) that earlier steps set, so moving blocks changes behaviour.
     */
    protected final void updateState(int dt) {
        // Cleared each frame so that only a hit found during this call's movement counts for the
        // landing and attack checks below.
        this.hitIndex = -1;
        // A zero dt does nothing at all. Input edges are not sampled, so a press seen on a
        // zero-length frame is still new on the next one.
        if (dt == 0) {
            return;
        }

        if (currentSprite != null) currentSprite.update(dt);

        // State 6 freezes the player entirely: no input, no movement, no animation update.
        if (this.moveState == 6) {
            return;
        } else if (this.moveState == 19) {
            if (fromFixed(pathY[0]) - getViewTop() <= super.screenHeight) {
                this.velocityY += 1310 * dt;
                this.velocityY = Math.min(2621440, this.velocityY);
                // Dividing before multiplying drops the remainder: at the cap of 2621440 this
                // moves 2621 per ms, so with dt = 16 the step is 41936.
                int fallStep = this.velocityY / 1000 * dt;
                for (int i = 0; i < 6; i++)
                    this.pathY[i] += fallStep;
                // Keeps playerCenterY at the same 22528 offset from pathY[0] that is set at the end of
                // the normal path.
                playerCenterY = pathY[0] + 22528;
                return;
            }
            setState(3);
            return;
        }

        // Read input: keys newly pressed this frame
        upPressed = isPressed(15) && !wasPressed(15);
        downPressed = isPressed(16) && !wasPressed(16);
        leftPressed = isPressed(17) && !wasPressed(17);
        // Each flag is true only on the first frame its key is down (down now, not down last
        // frame), so holding a key never repeats these one-shot actions.
        rightPressed = isPressed(18) && !wasPressed(18);
        dialogOpen = isPressed(14) && !wasPressed(14);
        finished = isPressed(10) && !wasPressed(10);

        if (hasSelection) {
            boolean justPressed = false;
            // The selected slot's code maps to a key type. -1 means no key, and then slotKeyJustPressed
            // stays false.
            int slotKey = mapCodeToType(this.targetDigits[selectedSlot]);
            if (slotKey != -1 && isPressed(slotKey) && !wasPressed(slotKey)) {
                justPressed = true;
            }
            slotKeyJustPressed = justPressed;
        } else {
            charging = false;
            slotKeyJustPressed = false;
        }

        // Autopilot keeps its own actions unless paused
        if (!autopilot || paused2) {
            if (!paused2) {
                upKeyAction = upPressed;
                downKeyAction = downPressed;
                leftAction = leftPressed;
                rightAction = rightPressed;
                fireKeyAction = dialogOpen;
                starKeyAction = finished;
            }

            // A dash forces exactly one horizontal direction, and in states 5 and 1 it also
            // chooses between the attack flag and the up action.
            if (dashHeld) {
                if (!dashLeft) {
                    rightAction = true;
                    leftAction = false;
                } else {
                    leftAction = true;
                    rightAction = false;
                }
                if (this.moveState == 5) {
                    // In state 5 with horn set, one frame becomes an up action and horn is
                    // consumed. Otherwise the dash keeps attacking.
                    if (horn) {
                        horn = false;
                        downKeyAction = true;
                        upKeyAction = false;
                    } else {
                        upKeyAction = true;
                        downKeyAction = false;
                    }
                } else if (this.moveState == 1) {
                    upKeyAction = dodgeRight;
                    downKeyAction = !dodgeRight;
                }
            }
        }

        // flagBits is rebuilt from scratch every frame. Bit 1 is always present, and the steps
        // below OR further bits in for setAnimation.
        flagBits = 0;
        addFlags(1);

        // Check ground (two probe points)
        int tx = pathX[2] / CELL, ty = pathY[2] / CELL;
        // If neither probe tile under the player carries flag 1024, button 6 is cleared, so the
        // ladder and climb checks that read it will not fire this frame.
        if (!isTileFlagged(tx, ty, 1024) && !isTileFlagged(tx + 1, ty, 1024))
            buttonPressed[6] = false;

        resetFlags(false);
        turning = false;
        boolean tapLeft = false;
        boolean tapRight = false;

        timeSinceJump += dt;

        // Grab a ledge on the side being pushed. Flag 0x40 is checked on the left tile with button
        // 9, and flag 0x80 on the right tile with button 10. State 8 ignores button 10.
        if ((this.moveState != 8 && buttonPressed[10]) || buttonPressed[9]) {
            int tx2 = pathX[1] / CELL, ty2 = pathY[0] / CELL;
            boolean grabLeft = (isTileFlagged(tx2 - 1, ty2, 0x40) && buttonPressed[9]);
            boolean grabRight = (isTileFlagged(tx2 + 1, ty2, 0x80) && buttonPressed[10]);
            if (grabLeft | grabRight) {
                // The target x is the tile start +1 for a left grab, or +16383 into the tile for a
                // right grab. The target y is the last unit of the tile row below.
                slideTargetX = tx2 * CELL + (grabLeft ? 1 : 16383);
                slideTargetY = (ty2 + 1) * CELL - 1;
                velocityX = 0;
                velocityY = 0;
                startSlide(slideTargetX, slideTargetY, facingLeft, false, 0x80, 0x32000, 0x37000, 5, false, false, false);
            }
        }

        // Swim
        if (runTime == dt && alerted && ((this.moveState == 0 && canSwim) || this.moveState == 11) &&
                ((facingLeft && !buttonPressed[2] && buttonPressed[11]) || (!facingLeft && !buttonPressed[3] && buttonPressed[12])) &&
                this.orderOpcode != 77) {
            // Snaps to the last unit of the tile row above the one pathY[2] is in: for pathY[2] =
            // 100000, tile 2 gives 81920 - 40960 - 1 = 40959.
            slideTargetY = pathY[2] / CELL * CELL - CELL - 1;
            startSlide(pathX[0] + (facingLeft ? CELL : -CELL), slideTargetY, facingLeft, false, 0x1000000, 0x32000, 0x37000, 0, true, false, true);
            setMoveState(13);
            resetInput(false);
        }

        if (fading) {
            // Slope handling. xca and yca become the distances left to the next tile edge on each
            // axis, and the diagonal decides whether the player sits under the slope surface.
            int xca = CELL;
            int yca = CELL;

            if (buttonPressed[15] && !facingLeft) {
                xca -= pathX[1] % CELL;
                yca -= pathY[1] % CELL;

                // On a rising slope the player is lifted only when the x offset within the tile is
                // at least the y offset, i.e. when it is below the 45-degree line.
                if (pathX[1] % CELL >= pathY[1] % CELL) {
                    startSlide(pathX[0], pathY[0] + (yca - xca), facingLeft, false, 0x10, 0x32000, 0x32000, 0, false, false, false);
                    setMoveState(17);
                    debugMode = true;
                }

            } else if (buttonPressed[16] && facingLeft) {
                xca = pathX[0] % CELL;
                yca = pathY[0] % CELL;

                // On a falling slope the condition is that the x and y offsets within the tile add
                // up to less than one tile. The lift is whatever remains of the tile.
                if (xca + yca < CELL) {
                    startSlide(pathX[0], pathY[0] + (CELL - xca - yca), facingLeft, false, 0x10, 0x32000, 0x32000, 0, false, false, false);
                    setMoveState(17);
                    debugMode = false;
                }
            }
        }

        // State machine dispatch
        switch (this.moveState) {

            case 3:
                if (facingLeft && buttonPressed[2] || (!facingLeft && buttonPressed[3])) {
                    // Wall pop-off
                    slideTargetY = (pathY[2] / CELL) * CELL - CELL - 1;
                    slideTargetX = (pathX[2] / CELL) * CELL + (facingLeft ? 1 : 16383);
                    startSlide(slideTargetX, slideTargetY, facingLeft, true, 0x40, 0x1E000, 0x50000, 5, false, false, false);
                } else {
                    finished2 = true;
                    // Delayed damage is flushed only when the selected kind is not 8 and the
                    // player is still above stopY, the height stored on entering state 3.
                    if (targetDirections[selectedSlot] != 8 && stopY > pathY[2]) {
                        flushDelayed(dt, 300, 2);
                    }
                    if (!paused2) {
                        // The fire input is latched only in the first 300 ms. The shot pair goes
                        // out once stateTime reaches 300, and looping stops a second pair.
                        if (fireKeyAction && !looping && stateTime < 300) {
                            muted = true;
                        }
                        if ((stateTime >= 300) && muted) {
                            looping = true;
                            spawnShot(4, pathX[4], pathY[4] + 0x5800 + 1, velocityX, 0, -1, 2);
                            spawnShot(0, pathX[4], pathY[4] - 0xb000 + 0x2C00, velocityX, velocityY, -1, 2);
                            muted = false;
                        }
                    }
                    if (looping || muted) {
                        addFlags(0x40000);
                    }
                    // Moves horizontally at ±191000 in the facing direction. Vertical speed is
                    // -98000 for the first 375 ms and +98000 until 750 ms, then is left as it was.
                    if (!facingLeft) velocityX = 191000;
                    else velocityX = -191000;
                    turning = true;
                    stateTime += dt;
                    if (stateTime < 750) {
                        if (stateTime <= 375) {
                            velocityY = 98000;
                            velocityY = -velocityY;
                        } else {
                            velocityY = 98000;
                        }
                    }
                    // On the first frame, or while still above the starting height, acceleration
                    // is switched off and flag 0x20 is shown. After that, flag 0x10 is shown.
                    if (stateTime <= dt || stopY > pathY[2]) {
                        accelerating = false;
                        addFlags(0x20);
                    } else {
                        addFlags(0x10);
                    }
                }
                break;

            case 7: {
                int ftx = pathX[1] / CELL, fty = pathY[0] / CELL;
                boolean rightLedge = isTileFlagged(ftx + 1, fty, 0x80);
                // Same ledge target as the grab above: +16383 when the right tile has flag 0x80,
                // else +1.
                slideTargetX = ftx * CELL + (rightLedge ? 16383 : 1);
                slideTargetY = (fty + 1) * CELL - 1;
                velocityX = 0;
                velocityY = 0;
                startSlide(slideTargetX, slideTargetY, facingLeft, false, 0x80, 0x32000, 0x37000, 5, false, false, false);
                break;
            }

            case 4:
                turnTime += dt;
                // State 4 is a 750 ms turn or step at ±16384, after which the player returns to
                // state 0.
                if (turnTime < 750) {
                    turning = true;
                    addFlags(4);
                    if (facingLeft) velocityX = -16384;
                    else velocityX = 16384;
                } else {
                    setMoveState(0);
                }
                break;

            case 8:
            case 16:
            case 17:
            case 18:
            case 13:
                advancePath();
                collecting = false;
                // Only state 13 fires. The shot goes out at 450 ms after fire was pressed within
                // that window, and from then on animation bit 0x2000000 holds.
                if (this.moveState == 13) {
                    stateTime += dt;
                    if (targetDirections[selectedSlot] != 8) {
                        flushDelayed(dt, 450, 3);
                    }

                    if (!paused2) {
                        if (fireKeyAction && !looping && stateTime < 450) {
                            muted = true;
                        }
                        if ((stateTime >= 450) && muted) {
                            spawnShot(!facingLeft ? 6 : 2, pathX[4] + (facingLeft ? 49153 : -24576), pathY[4] + 0x4200, velocityX, velocityY, -1, 3);
                            muted = false;
                            looping = true;
                        }
                    }

                    if (muted || looping) {
                        animationFlag = 0x2000000;
                        addFlags(0x2000000);
                    }
                }
                break;

            case 10:
                advanceMotion(dt);
                break;

            case 11:
                advanceMotion(dt);
                if (!looping) {
                    if (motionTime >= 400) {
                        spawnShot(facingLeft ? 6 : 2, pathX[4] + (facingLeft ? -12288 : 36865), pathY[4] - 0x2C00, velocityX, velocityY, -1, 1);
                        looping = true;
                    }
                }
                if (!fireKeyAction) {
                    setMoveState(afterShotState);
                }
                break;

            case 12:
                setState(3);
                break;

            case 14:
                if (alerted) fillQuad(pathX, pathY, pathX[0], pathY[0] - 0x5800, 0x6000, 0xB000);
                addFlags(0x200000);
                {
                    int nx = !facingLeft ? pathX[3] : pathX[2];
                    int ny = pathY[2];
                    // The last entry of the posX, posY, tileFlags, tileTypes and sprites arrays is
                    // reserved for the object this state places. Bit 2 of its flags marks it in
                    // use, so it is created only once.
                    int lastSlot = posX.length - 1;
                    if ((tileFlags[lastSlot] & 2) == 0) {
                        posX[lastSlot] = nx;
                        posY[lastSlot] = ny;
                        tileFlags[lastSlot] |= 2;
                        tileFlags[lastSlot] |= 0x40;
                        tileTypes[lastSlot] = 26;
                        sprites[lastSlot] = new Sprite(spriteTemplates[getTargetValues()[2]], 4, true);
                        sprites[lastSlot].setLoopMode(1);
                    }
                }
                startMove(alerted ? 700 : 300, 0x400000, 0, false, 0, 0);
                break;

            case 15:
                advancePath();
                stateTime += dt;
                if (fireKeyAction || charging || slotKeyJustPressed) {
                    // Any fire-like input during the first 375 ms latches both muted and looping.
                    // The shot or movement update happens once stateTime reaches 375.
                    if (!looping && stateTime < 375) {
                        muted = true;
                        looping = true;
                    }
                }
                if ((stateTime >= 375) && muted) {
                    if (targetDirections[selectedSlot] == 8) {
                        spawnShot(facingLeft ? 6 : 2, pathX[4] + (!facingLeft ? 0xC001 : -0x6000), pathY[0],
                                facingLeft ? -204800 : 204800, velocityY, -1, 3);
                    } else {
                        chargeShot(dt, 3);
                    }
                    muted = false;
                }
                if (looping) {
                    animationFlag = 0x8000000;
                    addFlags(0x8000000);
                }
                break;
        }

        if (exploding) {
            if (!fireKeyAction && !charging && !slotKeyJustPressed) {
                // Drop down through the ledge ahead
                if (starKeyAction && cheatEnabled && this.moveState == 0 && !dashHeld) {
                    int cellY = pathY[2] / CELL;
                    int cellX = pathX[2] / CELL;
                    if (getTileValue(cellX + (facingLeft ? -1 : 1), cellY + 1) != 0
                            && (getTileValue(cellX + (facingLeft ? -1 : 1), cellY) & 0x800) == 0
                            && (getTileValue(cellX + (facingLeft ? -1 : 1), cellY) & 0x1000) == 0
                            && (tileFlags[tileFlags.length - 1] & 2) == 0) {
                        if (alerted) {
                            fillQuad(pathX, pathY, pathX[4], pathY[4], 0x6000, 0x5800);
                        }
                        startMove(alerted ? 700 : 300, 0x200000, 14, false, 0, 0);
                    }
                }
            } else {
                // phase is 3 only while the hit search and attack run, and goes back to 0
                // afterwards.
                phase = 3;
                int hitCell = findTileAt(16, pathX[0] - (facingLeft ? 0x2000 : 0), pathY[0] - (alerted ? 0 : 0x5800), 0x8000, 0xB000, -1, 0);
                // Some slot values and tile types are excluded from being hit this way. One hit
                // chooses a slow or fast recoil from the horizontal speed (limit 0x4000).
                if (hitCell != -1 && !paused2 && getSlotValue(hitCell) != 28 && getSlotValue(hitCell) != 29 && tileTypes[hitCell] != 33 && tileTypes[hitCell] != 116 && tileTypes[hitCell] != 116 && tileTypes[hitCell] != 52 && tileTypes[hitCell] != 56) {
                    if (Math.abs(velocityX) <= 0x4000) {
                        startMove(600, 32768, 0, false, 0, 0);
                    } else {
                        startMove(600, 0x20000000, 0, true, 0x19000, 0);
                    }
                    if (getSlotValue(hitCell) != 9) {
                        // A removal that succeeds costs one point and adds a penalty. Slot value 9
                        // is never removed here.
                        if (hitObject(hitCell, !facingLeft)) {
                            addScore(-1);
                            addPenalty();
                        }
                    }
                } else {
                    if (targetDirections[selectedSlot] == 8) {
                        spawnShot(!facingLeft ? 2 : 6, pathX[4] + (facingLeft ? -0x3000 : 0x9001), pathY[4] + (alerted ? -0x2C00 : -0x1600), velocityX, velocityY, -1, 1);
                    } else {
                        chargeShot(dt, -1);
                    }

                    if (!charging) {
                        // Running fast while alerted turns the attack into a lunge in state 11.
                        // Otherwise a short 0x12C move is used.
                        if (Math.abs(velocityX) > 0x4000 && alerted && !paused2) {
                            startMove(0x320, 0x20000, 0, true, 204800, 0);
                            setMoveState(11);
                            looping = false;
                        } else {
                            startMove(0x12C, 0x10000, 0, false, 0, 0);
                        }
                    }
                }
                phase = 0;
            }
        }

        if (boostActive) {
            if (leftAction && buttonPressed[13]) {
                // A boost dash moves 68257 units to one side and needs the matching button, 13 for
                // left or 14 for right.
                startSlide(pathX[0] - 68257, pathY[0], true, false, 0x4000000, 0x32000, 0, 0, false, false, true);
                setMoveState(15);
            } else if (rightAction && buttonPressed[14]) {
                startSlide(pathX[0] + 68257, pathY[0], false, false, 0x4000000, 0x32000, 0, 0, false, false, true);
                setMoveState(15);
            }
        }

        if (starKeyAction && this.moveState != 6 && (tileFlags[tileFlags.length - 1] & 2) != 0) {
            // Both values come from Sprite fixed-point helpers with 4096 as one: 2<<12 is 2.0
            // scaled by 600. The third argument is 600.
            int shake = Sprite.mul(2 << 12, 600);
            startShake(shake, shake, (1 << 12) * 600 >> 12);
            playSound(4, 3);
            applyDamage(tileFlags.length - 1, 8, false, false);
        }

        if (hitFlag) {
            addFlags(0x80);
            if (upKeyAction) {
                // The vault target is one 0xB000 player height above, and 0x8C00 ahead on the
                // facing side.
                slideTargetY = (pathY[0] - 0xB000);
                slideTargetX = ((facingLeft ? pathX[0] - 0x8c01 : pathX[0] + 0x8C00 + 1));
                startSlide(slideTargetX, slideTargetY, facingLeft, true, 0x100, 0x37000, 0x1E000, 0, false, false, true);
                setMoveState(18);
            } else if (downKeyAction) {
                startSlide(pathX[0], pathY[0] + 0x5000, facingLeft, false, 0x10, 0, 0x50000, 2, false, true, false);
                horn = true;
            }
        }

        // Attack
        boolean rr1 = (alerted && this.moveState == 0 && canSwim) && (facingLeft && buttonPressed[2] && buttonPressed[11] || !facingLeft && buttonPressed[3] && buttonPressed[12]);
        if (active && bossHealth > 0 && (upKeyAction || rr1)) {
            horn = false;
            if (facingLeft && buttonPressed[2] || (!facingLeft && buttonPressed[3])) {
                // Wall pop-off
                slideTargetY = (pathY[2] / CELL) * CELL - CELL - 1;
                slideTargetX = (pathX[2] / CELL) * CELL + (facingLeft ? 1 : 16383);
                startSlide(slideTargetX, slideTargetY, facingLeft, true, 0x40, 0x1E000, 0x50000, 5, false, false, false);
            } else if (timeSinceJump > 600) {
                timeSinceJump = 0;
                stopY = pathY[2];
                setMoveState(3);
                resetInput(false);
                addFlags(0x20);
            }
        }

        // Needs flashing, an up or facing-side input, and button 0 or 1. If the pressed button
        // is on the other side, the player turns to face it first.
        if (flashing && (downKeyAction || (buttonPressed[5] && !facingLeft) || (buttonPressed[4] && facingLeft)) && (buttonPressed[0] || buttonPressed[1])) {
            boolean turned = false, canJump = true;
            if ((buttonPressed[0] && !facingLeft) || (buttonPressed[1] && facingLeft)) {
                turned = true;
                facingLeft = !facingLeft;
            }
            clearMotion();
            slideTargetY = (pathY[0] + 0xB000);

            if (facingLeft) {
                int cell = pathX[1] / CELL;
                canJump = isTileFlagged(cell, pathY[3] / CELL, 0x80);
                slideTargetX = cell * CELL - (0x6001);
            } else {
                slideTargetX = ((pathX[0] / CELL) * CELL) + (CELL + 1);
            }

            // canJump stays true when facing right, so only a left-facing jump checks flag 0x80. If
            // that fails and the player had turned, the turn is undone.
            if (canJump) {
                startSlide(slideTargetX, slideTargetY, facingLeft, false, 0x200, 0x32000, 0x1E000, 5, true, false, true);
                horn = true;
            } else if (turned) {
                // Turn back when there is nothing to move to
                facingLeft = !facingLeft;
            }
        }

        if (repaintNeeded) {
            if (!leftAction) {
                if (rightAction) {
                    // Holding a direction for more than 150 ms switches to the run speed of
                    // ±204800 and swimming. Before that, a tap facing away starts a state-4 turn.
                    holdTime += dt;
                    turning = true;

                    if (holdTime > 150) {
                        velocityX = 204800;
                        if (this.moveState == 4) setMoveState(0);
                        canSwim = true;
                        runTime = 0;
                        addFlags(0x8);
                    } else {
                        canSwim = false;
                        if (this.moveState != 4 && !facingLeft) {
                            turnTime = 0;
                            setMoveState(4);
                            velocityX = 16384;
                            addFlags(4);
                        } else {
                            // tapLeft and tapRight carry a tap direction to the facing decision
                            // at the end, which is used when the player did not move.
                            tapRight = true;
                        }
                    }
                } else {
                    holdTime = 0;
                }
            } else {
                holdTime += dt;
                turning = true;

                if (holdTime <= 150) {
                    canSwim = false;
                    if (this.moveState != 4 && facingLeft) {
                        turnTime = 0;
                        setMoveState(4);
                        velocityX = -16384;
                        addFlags(4);
                    } else {
                        tapLeft = true;
                    }
                } else {
                    velocityX = -204800;
                    if (this.moveState == 4) setMoveState(0);
                    canSwim = true;
                    runTime = 0;
                    addFlags(0x8);
                }
            }
        }

        if (animating) {
            if (downKeyAction && alerted) {
                fillQuad(pathX, pathY, pathX[4], pathY[4], 0x6000, 0x5800);
                alerted = false;
                startMove(!canSwim ? 500 : 0, 0x2000, 0, false, 0, 0);
            } else if (downKeyAction) {
                // Climb onto a ladder top: the tile below the front probe must carry flag 0x400.
                // The player is then placed 0x2000 into it, facing toward it.
                int cellX = pathX[facingLeft ? 2 : 3] / CELL,
                        cellY = pathY[2] / CELL;
                if (isTileFlagged(cellX, cellY + 1, 0x400)) {
                    clearMotion();
                    slideTargetX = (cellX * CELL + 0x2000);
                    slideTargetY = (cellY * CELL + CELL + 0x5000);
                    if (slideTargetX < pathX[2]) {
                        velocityX = 1;
                        facingLeft = true;
                    } else {
                        velocityX = -1;
                        facingLeft = false;
                    }
                    dodgeRight = false;

                    startSlide(slideTargetX, slideTargetY, facingLeft, false, 0x1000, 0x32000, 0x14000, 1, false, false, false);
                }
            }
        }

        // Check ground level
        boolean canStand = false;
        if (!alerted) {
            // Probes on copies, 0x5800 higher, without moving the real path. canStand is true
            // when the probe's point 2 lands exactly at the current pathY[0], meaning there is
            // room to stand.
            int[] probeX = new int[6], probeY = new int[6];

            System.arraycopy(pathX, 0, probeX, 0, 6);
            System.arraycopy(pathY, 0, probeY, 0, 6);
            adjustPositions(0, -0x5800, probeX, probeY);

            canStand = (probeY[2] == pathY[0]);

            if (dashHeld && !standPending) {
                standPending = !canStand;
            }
        }

        if (autoFire && !alerted && (upKeyAction || standPending) && canStand) {
            fillQuad(pathX, pathY, pathX[0], pathY[0] - 0x5800, 0x6000, 0x0B000);
            alerted = true;
            standPending = false;
            startMove(!canSwim ? 500 : 0, 0x4000, 0, false, 0, 0);
        }

        // Swim / wave
        if (canSwim && this.moveState == 0) {
            runTime += dt;

            // The first 400 ms of swimming while alerted shows bit 2, and starts moving at ±102400
            // if the player was stationary.
            if (alerted && runTime < 400) {
                addFlags(0x2);
                if (velocityX == 0) {
                    velocityX = !facingLeft ? 102400 : -102400;
                    turning = true;
                }
            }
        } else if (this.moveState != 11) {
            canSwim = false;
        }

        if (collecting && buttonPressed[6] && (upKeyAction || velocityY != 0 && !buttonPressed[7]) && (alerted || canStand)) {
            clearMotion();
            int cellX = pathX[2] / CELL;
            if (!isTileFlagged(cellX, pathY[2] / CELL, 0x400)) {
                cellX++;
            }
            slideTargetX = cellX * CELL + 0x2000;
            turning = true;
            if (slideTargetX < pathX[2]) {
                facingLeft = true;
            } else {
                facingLeft = false;
            }
            dodgeRight = true;
            startSlide(slideTargetX, pathY[0], facingLeft, false, 8, 0x32000, 0, 1, false, false, false);
        }

        if (accelerating) {
            velocityY += 1310 * dt;
            // Fall speed grows by 1310 per ms and is capped at 2621440.
            velocityY = Math.min(2621440, velocityY);
        }

        if (ladderMode) {
            if (!upKeyAction) {
                if (downKeyAction) {
                    // On the ladder, up moves at 81920 and button 7 leaves the ladder. Attack
                    // either pulls the player off at the top (button 8) or climbs down at -81920.
                    if (buttonPressed[7]) {
                        setMoveState(0);
                    } else {
                        addFlags(0x1000);
                    }
                    velocityY = 81920;
                } else {
                    velocityY = 0;
                    addFlags(1024);
                }
            } else {
                if (buttonPressed[8]) {
                    int top = (pathY[0] / CELL) * CELL - 0xB000 - 1;
                    startSlide(pathX[0], top, false, true, 0x40000000, 0, 0x14000, 0, false, false, true);
                } else {
                    velocityY = -81920;
                    addFlags(2048);
                }
            }
            if (!buttonPressed[6]) setMoveState(0);
        }

        // Pick up items touched by the player
        if (orderOpcode != 18) {
            int left = pathX[0];
            int top = pathY[0];
            for (int i = 0; i < 10; i++) {
                if (itemStates[i] == 1
                        && BaseCanvas.intersects(left, top, left + 24576, top + 45056, itemX[i], itemY[i], itemX[i] + 2867, itemY[i] + 2867)) {
                    itemStates[i] = 2;
                    itemTimers[i] = 0;
                    if (orderOpcode != 13 && orderOpcode != 18 && orderOpcode != 77) {
                        // An item changes bossHealth through setHealth by -35 for kind 6 and -10
                        // for any other kind. Blocks 13, 18 and 77 skip this.
                        setHealth(bossHealth - (itemKinds[i] != 6 ? 10 : 35));
                    }
                }
            }
        }

        // Horizontal speed lasts only for frames where some step set turning.
        if (!turning) {
            velocityX = 0;
        }

        // Apply velocity
        int dx = 0, dy = 0;
        // Speeds are per second. Dividing first drops the remainder: 204800 at dt = 16 moves 204 ×
        // 16 = 3264 units.
        dx += velocityX / 1000 * dt;
        dy += velocityY / 1000 * dt;

        // When bossHealth is 0 or less, states 8, 10, 12, 3 and 2 are left alone and state 5
        // bounces. Any other state starts the dying move, which is slower after a horn.
        if (bossHealth <= 0) {
            switch (this.moveState) {
                case 8:
                case 10:
                case 12:
                case 3:
                case 2:
                    break;
                case 5:
                    startSlide(pathX[0], pathY[0] + 0x5000, facingLeft, false, 0x10, 0, 0x50000, 2, false, true, false);
                    this.horn = true;
                    break;
                default:
                    if (!horn) {
                        startMove(1000, 0x800000, 12, false, 0, 0);
                    } else {
                        startMove(800, 0x200000, 12, false, 0, 0);
                    }
                    break;
            }
        }

        // fallDistance counts vertical travel only while falling (states 2 and 3), and is reset in any
        // other state.
        if (this.moveState == 2 || this.moveState == 3) {
            fallDistance += dy;
        } else {
            fallDistance = 0;
        }
        int py = pathY[2];

        boolean checkforslide = false;
        switch (this.moveState) {
            case 17:
            case 16:
            case 13:
            case 11:
            case 10:
            case 9:
            case 8:
            case 3:
            case 4:
            case 5:
            case 1:
            case 6:
            case 12:
            case 2:
            case 14:
            case 15:
            case 18:
                break;
            default:
                checkforslide = true;
                break;
        }

        if (checkforslide) {
            setMoveState(0);
        }

        phase = 0;

        // Button state is replaced each frame, so the per-direction contact flags must be filled
        // in again by the movement call below.
        buttonPressed = new boolean[18];

        int prevY;
        int prevX;

        prevY = pathY[0];
        prevX = pathX[0];

        // adjustPositions moves all path points with collision. The actual shift read back
        // afterwards can be smaller than dx or dy.
        adjustPositions(dx, dy, pathX, pathY);

        int ndx, ndy;
        ndx = pathX[0] - prevX;
        ndy = pathY[0] - prevY;

        // Moving down outside climbing, sliding and scripted states means falling. State 19 keeps
        // its own state.
        if ((ndy > 0) && !(this.moveState == 10 || this.moveState == 9 || this.moveState == 8 || this.moveState == 18 || this.moveState == 3 || this.moveState == 1 || this.moveState == 17 || this.moveState == 16)) {
            if (this.moveState != 19)
                setMoveState(2);
            addFlags(0x0010);
        } else if (ndy == 0 && ((this.moveState == 3 && finished2) || this.moveState == 2)) {
            switch (this.moveState) {
                case 1:
                case 5:
                case 11:
                case 17:
                case 16:
                case 13:
                case 10:
                case 9:
                case 18:
                case 8:
                case 4:
                case 14:
                case 15:
                    break;
                default:
                    // Landing after a fall
                    if (fallDistance > 0x23000 && hitIndex != -1) {
                        applyStep(hitIndex, -1, true);
                    }

                    if (fallDistance > 0x50000 && !(this.orderOpcode == 18 || this.orderOpcode == 77)) {
                        setHealth(0);
                        startMove(800, 0x200000, 12, false, 0, 0);
                    } else {
                        if (!buttonPressed[9] && !buttonPressed[10]) {
                            if (bossHealth > 0) horn = false;
                            setMoveState(0);
                        }
                    }
                    // The screen-shake strength is the fall divided by 0x50000, in fixed point
                    // with a ceiling of 4096: a fall of 0x28000 gives 2048.
                    int shakeStrength = Math.min(Sprite.div(fallDistance, 0x50000), 4096);
                    if (shakeStrength > 0) {
                        startShake(0, Sprite.mul(shakeStrength, 8192), shakeStrength * 250 >> 12);
                    }
                    fallDistance = 0;
                    break;
            }
        }

        // Running at full speed into something while not alerted attacks it in the facing
        // direction.
        if (autoFire && !alerted && Math.abs(velocityX) == 204800 && hitIndex != -1) {
            applyDamage(hitIndex, 2, true, !facingLeft);
        }

        if (this.moveState == 18 && hitIndex != -1) {
            applyDamage(hitIndex, 2, true, !facingLeft);
        }

        // A state-3 move that made no horizontal progress falls back to state 2.
        if (finished2 && ndx == 0) {
            setMoveState(2);
        }
        // If point 2 did not move vertically, the player is on the ground and vertical speed is
        // cleared.
        if (py == pathY[2]) {
            velocityY = 0;
        }

        playerCenterX = pathX[0] + 0x3000;
        playerCenterY = pathY[0] + 0x5800;

        // Facing derived from movement this frame, or from the held direction when standing
        boolean newFacing = facingLeft;
        // Actual horizontal movement sets the facing. With no movement, a tap recorded above
        // decides it, and otherwise the facing is unchanged.
        if (ndx == 0) {
            if (tapLeft) newFacing = true;
            else if (tapRight) newFacing = false;
        } else if (ndx >= 0) {
            newFacing = false;
        } else {
            newFacing = true;
        }

        if (this.moveState != 12 && this.moveState != 6) {
            // Slowly regenerate while not in a deadly state
            if (shownAnimation != 0x800000 && shownAnimation != 0x200000) {
                // Adds one health every 150 ms up to 100, except in states 12 and 6 and while
                // shownAnimation shows either death move.
                regenTimer -= dt;
                if (regenTimer <= 0) {
                    regenTimer = 150;
                    if (bossHealth + 1 <= 100) {
                        setHealth(bossHealth + 1);
                    }
                }
            }

            setAnimation(flagBits, shownAnimation, newFacing, facingLeft);
        }
    }
    /**
     * Offsets into rawData per order: +1 and +2 hold the tile column and row, +7 a switch value,
     * +9 onward 16-bit arguments read with readShortAt.
     */

    private int baseSpeed;
    private int badgePosition;
    private int focusTarget;
    private int delayedOrder;
    boolean toggleState;
    boolean scriptActive;

    /**
     * Runs one tick of the order script. orderOffset is the offset of the current order in rawData
     * and orderOpcode its opcode; -1 in either means no order is running. On the first tick of an
     * order (orderStarted false) the opcode's setup runs once. Later ticks poll it until
     * advanceOrder moves on.
     */
    protected final void updateOrders(int dt) {
        // A delay set by order 78 counts down in dt units. When it runs out and no order is
        // running, the order at delayedOrder starts from a clean state.
        if (delayTicks > 0) {
            delayTicks -= dt;
            // This only restarts when no order is running, so a delay never cuts into an order
            // that is still running: until that order ends, the delay waits at its last tick.
            if (delayTicks <= 0 && orderOffset != -1)
                delayTicks = 1;
            if (delayTicks <= 0 && orderOffset == -1) {
                orderOffset = delayedOrder;
                orderOpcode = readOrderField(orderOffset, 0);
                busy         = false;
                orderStarted = false;
                accuracy        = 0;
            }
        }

        // A dialog opened by orders 84 or 85 in background mode keeps animating while the script
        // moves past it.
        if (backgroundDialog) {
            updateTurn();
        }

        // busy is cleared here so that input is not held while no order is loaded.
        if (orderOffset == -1 || orderOpcode == -1) {
            busy = false;
            return;
        }
        if (!orderStarted) {
            boolean advance = true;
            boolean orderEnabled = false;
            byte tileX = rawData[orderOffset + 1];
            byte tileY = rawData[orderOffset + 2];
            // Field 7 equal to 1 means the order is enabled. Any other value skips it and leaves
            // its tile flag as it is, so order 21 can enable it again.
            if (readOrderField(orderOffset, 7) == 1)
                orderEnabled = true;
            if (!orderEnabled) {
                // When the skipped order is not the one that began this run, the tile of the run's
                // first order is set again, so the run can start over from that tile.
                if (orderOffset != currentOrderPc)
                    setTileFlag(rawData[currentOrderPc + 1], rawData[currentOrderPc + 2], 1, true);
                resetPointers();
                return;
            }
            // Advancing the script moves both fields, so work on copies.
            int order = orderOpcode;
            int pc = orderOffset;
            // advance stays true for orders that finish at once. Any case that waits for a later
            // tick has to clear it, or the tile flag is released too early.
            switch (order) {
                case 11:
                    orderStarted = true;
                    busy = false;
                    waitForLeave = false;
                    advance = false;
                    // The timeout is given in seconds and stored in milliseconds, so 3 becomes
                    // 3000. A negative value means the player must leave the tile, not wait out a
                    // timer.
                    accuracy = readShortAt(pc + 11) * 1000;
                    if (accuracy < 0) {
                        waitForLeave = true;
                    }
                    break;
                case 12:
                    scriptActive = false;
                    orderStarted = true;
                    busy = true;
                    advance = false;
                    break;
                case 13:
                case 15:
                case 18: {
                    advance = false;
                    int idx     = readShortAt(pc + 9);
                    int silent  = readShortAt(pc + 11);
                    boolean ok   = false;
                    // Tile types 118 and 120 need entry count 10. Any other type passes with 4 or
                    // 22.
                    if (tileTypes[idx] == 118 || tileTypes[idx] == 120)
                        ok = getAnimationStep(idx) == 10;
                    else if (getAnimationStep(idx) == 4 || getAnimationStep(idx) == 22)
                        ok = true;
                    if (ok) {
                        if (order == 18 && silent < 0) setState(1);
                        if (!isBusy())          pendingEffect = 5;
                        // The slide only starts when no tile of kind 16 lies in the box around the
                        // anchor. The box starts 3 tiles left and 5.5 units up and is 6 by 11 in
                        // size, with 4096 as one unit. The chain state must not be 2, 3 or 13, and
                        // key 14 must be held or the screen busy.
                        if (findTileAt(16,
                                playerCenterX - 3 * 4096,
                                playerCenterY  - 11 * 2048,
                                6 * 4096, 11 * 4096,
                                -1, 0) == -1
                                && moveState != 13
                                && moveState != 3
                                && moveState != 2
                                && (isKeyDown(14) || isBusy())) {
                            if (tileTypes[idx] == 3 && getAnimationStep(idx) == 4)
                                approachMode = 4;
                            orderStarted = true;
                            busy = true;
                            comboRunning = false;
                            ensureLayout();
                            // The slide ends 3 units left of the entry, at 4096 per unit.
                            startSlide(
                                    posX[idx] - 3 * 4096, pathY[0],
                                    facingLeft, false, 2 * 4, 50 * 4096,
                                    0, 6,
                                    false, false, false);
                            transitionStep = 0;
                            break;
                        }
                    }
                    // This is reached whenever the slide did not start, so the order is dropped
                    // and not retried.
                    resetPointers();
                    break;
                }
                case 14:
                    orderStarted         = true;
                    busy        = true;
                    toggleObject(readShortAt(pc + 9));
                    break;
                case 17:
                    pendingEffect = -1;
                    orderStarted         = true;
                    busy        = true;
                    advance = false;
                    break;
                case 21: {
                    int entry = findByType(readShortAt(pc + 9));
                    if (entry != -1) {
                        // Toggle the entry's switch value.
                        writeShortAt(entry + 7, readShortAt(entry + 7) == 1 ? 0 : 1);
                    }
                    advanceOrder();
                    break;
                }
                case 23:
                    dashHeld = !dashHeld;
                    dashLeft = facingLeft;
                    advanceOrder();
                    break;
                case 24: {
                    busy = true;
                    orderStarted = true;
                    if (gameMode == 2) {
                        super.leftLabel = null;
                    }
                    int entry = readShortAt(pc + 9);
                    // Limits are given in cells and scaled by 40960 per cell. The direction comes
                    // from comparing against the entry's current left edge.
                    int limitX = readShortAt(pc + 11) * CELL;
                    int limitY = readShortAt(pc + 13) * CELL;
                    boolean movingLeft = limitX < cellLeft(entry);
                    int slot = indexOf(entry);
                    entryReverse[slot] = true;
                    edgeLimits[slot] = limitX;
                    entryStamp[slot] = limitY;
                    byte type = tileTypes[entry];
                    // Types 18, 19, 20, 60, 61, 90 and 91 move in state 1. Every other type uses
                    // state 7.
                    if (type != 60 && type != 61 && type != 90 && type != 91
                            && type != 19 && type != 20 && type != 18) {
                        states[slot] = 7;
                    } else {
                        states[slot] = 1;
                    }
                    facesLeft[slot] = movingLeft;
                    selectAnimFrame(facesLeft[slot], entry, slot);
                    break;
                }
                case 25:
                    busy = true;
                    orderStarted = true;
                    accuracy = 0;
                    break;
                case 77:
                    // A negative argument sets state 1 and does not start the approach.
                    if (readShortAt(pc + 9) < 0) {
                        setState(1);
                        break;
                    }
                    orderStarted = true;
                    busy = true;
                    approachMode      = 3;
                    comboRunning = false;
                    break;
                case 86: {
                    int v = readShortAt(pc + 9);
                    // The sound only plays when the toggle actually changes, so repeating the same
                    // setting stays quiet.
                    if (v != 0) {
                        if (!toggleState) playSound(1, 1);
                    } else {
                        if (toggleState) playSound(2, 1);
                    }
                    mute(v != 0);
                    advanceOrder();
                    break;
                }
                case 87:
                    startShake(
                            readShortAt(pc + 9)  * 4096,
                            readShortAt(pc + 11) * 4096,
                            readShortAt(pc + 13));
                    advanceOrder();
                    break;
                case 88:
                    orderStarted       = true;
                    busy        = true;
                    // The current anchor is saved so the polling phase can spot when the player
                    // stops moving.
                    lastAnchorX      = playerCenterX;
                    lastAnchorY      = playerCenterY;
                    scriptActive = true;
                    advance = false;
                    clearFlags();
                    break;
                case 90: {
                    orderStarted = true;
                    busy = true;

                    int target   = readShortAt(pc + 9);
                    // The first argument is read twice on purpose: it serves both as the target
                    // cell and as hit count 0.
                    targetEntities[0] = readShortAt(pc + 9);
                    targetDirections[0] = 4;

                    targetDigits[0]  = readShortAt(pc + 13);

                    setCameraTargetX(cellLeft(target), true);
                    setCameraTargetY(cellTop(target), true);
                    setCameraMode(2);

                    accuracy = 0;
                    scriptActive = true;
                    clearFlags();
                    break;
                }
                case 91: {
                    // This case waits for four entries, all with count 6. If any one differs, the
                    // order is dropped.
                    advance = false;
                    boolean allReady = true;
                    if (getAnimationStep(readShortAt(pc + 9)) != 6)
                        allReady = false;
                    if (getAnimationStep(readShortAt(pc + 11)) != 6)
                        allReady = false;
                    if (getAnimationStep(readShortAt(pc + 13)) != 6)
                        allReady = false;
                    if (getAnimationStep(readShortAt(pc + 15)) != 6)
                        allReady = false;
                    if (allReady) {
                        advanceOrder();
                        break;
                    }
                    resetPointers();
                    break;
                }
                case 80: {
                    setTileFlag(rawData[pc + 1], rawData[pc + 2], 1, false);
                    int kind  = readShortAt(pc + 15);
                    int newX  = readShortAt(pc + 9);
                    int newY  = readShortAt(pc + 11);
                    baseSpeed = readShortAt(pc + 13);
                    cursorCol2 = readShortAt(pc + 17);
                    spawnEntity(newX, newY, kind, currentStage, 5);
                    advanceOrder();
                    break;
                }
                case 89: {
                    int sx  = readShortAt(pc + 9);
                    int sy  = readShortAt(pc + 11);
                    int spot = readShortAt(pc + 13);
                    boolean bit0  = readShortAt(pc + 15) == 1;
                    // Field 15 equal to 1 picks kind 0x7A. Any other value picks 0x7C.
                    spawnEntity(sx, sy, bit0 ? 0x7A : 0x7C, currentStage, spot);
                    // Both axes get the same speed, 2 units scaled by 600. The third argument
                    // works out to 600.
                    int speed = Sprite.mul(2 << 12, 600);
                    startShake(speed, speed, (1 << 12) * 600 >> 12);
                    advanceOrder();
                    break;
                }
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                    // Chain states 8 and 10 ignore these orders altogether, and the tile flag
                    // stays set.
                    if (moveState != 8 && moveState != 10) {
                        setTileFlag(rawData[pc + 1], rawData[pc + 2], 1, false);
                        orderStarted = true;
                        busy = false;
                        advance = false;
                        setScreenState(1);
                        scriptActive = true;
                        clearFlags();
                        // Opcode 9 sets no flag but advances right away. A nonzero field 9
                        // advances once more after that.
                        switch (order) {
                            case 4: leftAction  = true; break;
                            case 5: rightAction  = true; break;
                            case 6: upKeyAction = true; break;
                            case 7: downKeyAction  = true; break;
                            case 8: fireKeyAction = true; break;
                            case 9: advanceOrder(); break;
                            default: break;
                        }
                        if (readShortAt(pc + 9) != 0)
                            advanceOrder();
                    }
                    break;
                case 10: {
                    orderStarted = true;
                    busy = true;
                    super.leftLabel = okLabel;
                    scriptActive = true;
                    clearFlags();
                    // Cell coordinates are converted to the cell centre: 40960 per cell plus half
                    // a cell. Cell 2 becomes 102400.
                    int destX = readShortAt(pc + 9) * CELL + 20480;
                    int destY = readShortAt(pc + 11) * CELL + 20480;
                    setCameraTargetX(destX, false);
                    setCameraTargetY(destY, false);
                    setCameraMode(2);
                    break;
                }
                case 20:
                    orderStarted = true;
                    busy = true;
                    setScreenState(1);
                    scriptActive = true;
                    clearFlags();
                    upKeyAction = true;
                    break;
                case 22:
                    targetEntities[0] = readShortAt(pc + 9);
                    targetDirections[0] = readShortAt(pc + 11);
                    targetDigits[0] = readShortAt(pc + 13);
                    setTileFlag(rawData[pc + 1], rawData[pc + 2], 1, false);
                    advanceOrder();
                    break;
                case 48: {
                    orderStarted = true;
                    busy = true;
                    scriptActive = true;
                    clearFlags();
                    accuracy = 1000;
                    int entry = findByType(readShortAt(pc + 9));
                    // readOrderField runs on the found entry without a -1 check, so the target type has
                    // to exist.
                    int entryKind = readOrderField(entry, 0);
                    focusTarget = readShortAt(entry + 9);
                    if (entryKind == 22 || entryKind == 90) {
                        slideTargetY = readShortAt(entry + 13);
                    } else if (entryKind == 25) {
                        slideTargetY = -1;
                    }
                    int width = getObjectWidth(focusTarget);
                    int height = getObjectHeight(focusTarget);
                    setCameraMode(7);
                    int viewW = fromFixed(readShortAt(pc + 13) << 12);
                    int viewH = fromFixed(readShortAt(pc + 15) << 12);
                    // An eighth of the screen is kept as margin on each side. The box grows to at
                    // least the target plus one cell and shrinks to fit inside the margins. On a
                    // 240-wide screen that caps it at 180.
                    int marginX = super.screenWidth >> 3;
                    int marginY = super.screenHeight >> 3;
                    int minW = fromFixed(width + CELL);
                    int minH = fromFixed(height + CELL);
                    int maxW = super.screenWidth - (marginX << 1);
                    int maxH = super.screenHeight - (marginY << 1);
                    int boxW = Math.min(Math.max(viewW, minW), maxW);
                    int boxH = Math.min(Math.max(viewH, minH), maxH);
                    setSizeX(boxW);
                    setSizeY(boxH);
                    // Numpad-style anchor: 1-3 top, 7-9 bottom, 1/4/7 left, 3/6/9 right.
                    int anchor = readShortAt(pc + 11);
                    int offsetY = 0;
                    int offsetX = 0;
                    // The anchor value picks the horizontal placement. The slot offset then shifts
                    // the view focus by half of the extra box size, so the target stays visible
                    // beside the box and not under it.
                    if (anchor != 1 && anchor != 4 && anchor != 7) {
                        if (anchor != 3 && anchor != 6 && anchor != 9) {
                            setOriginX(super.screenWidth - boxW >> 1);
                        } else {
                            setOriginX(super.screenWidth - marginX - boxW);
                            offsetX = -toFixed(boxW - minW >> 1);
                        }
                    } else {
                        setOriginX(marginX);
                        offsetX = toFixed(boxW - minW >> 1);
                    }
                    if (anchor != 1 && anchor != 2 && anchor != 3) {
                        if (anchor != 7 && anchor != 8 && anchor != 9) {
                            setOriginY(super.screenHeight - boxH >> 1);
                        } else {
                            setOriginY(super.screenHeight - marginY - boxH);
                            offsetY = -toFixed(boxH - minH >> 1);
                        }
                    } else {
                        setOriginY(marginY);
                        offsetY = toFixed(boxH - minH >> 1);
                    }
                    setFocusX(cellLeft(focusTarget) + (width >> 1) + offsetX);
                    setFocusY(cellTop(focusTarget) + (height >> 1) + offsetY);
                    super.leftLabel = okLabel;
                    break;
                }
                case 75:
                    // Copy 5 inline entries of three values each, starting at pc + 9.
                    for (int i = 0, base = pc + 9; i < 5; i++) {
                        // Each record is 6 bytes long: three shorts at +0, +2 and +4.
                        int woff = base + i * (3 << 1);
                        targetEntities[i]  = readShortAt(woff);
                        targetDirections[i]  = readShortAt(woff + 2);
                        targetDigits[i] = readShortAt(woff + 4);
                    }
                    setTileFlag(rawData[pc + 1], rawData[pc + 2], 1, false);
                    advanceOrder();
                    break;
                case 1:
                    orderStarted = true;
                    busy = true;
                    super.leftLabel = okLabel;
                    break;
                case 49: {
                	// Chain state 3 skips this order without advancing, and it is picked up again
                	// on the polling tick.
                	if(moveState != 3) {
	                    orderStarted  = true;
	                    busy = true;
	                    setMoveState(0);
	                    scriptActive = true;
	                    clearFlags();
	
	                    int sx  = readShortAt(pc + 9);
	                    int sy  = readShortAt(pc + 11);
	                    int act = readShortAt(pc + 13);
	                    worldFrozen  = readShortAt(pc + 17) == 1;
	
	                    // With act -1 the full screen centres on a cell, or on the anchor when the
	                    // coordinate is -1. With act 0 the same happens without changing the box.
	                    // Any other act brings in a 128-wide panel from the side the player is
	                    // facing.
	                    switch (act) {
		                    case -1:
		                        bombActive  = false;
		                        selectView(0);
		                        setCameraMode(5);
		                        setSizeX(super.screenWidth);
		                        setSizeY(super.screenHeight);
		                        setFocusX(sx == -1 ? playerCenterX : CELL * sx + 20480);
		                        setFocusY(sy == -1 ? playerCenterY : CELL * sy + 20480);
		                        approachMode    = 10;
		                        break;
		                    case 0:
		                        bombActive  = false;
		                        selectView(0);
		                        setCameraMode(5);
		                        setFocusX(sx == -1 ? playerCenterX : CELL * sx + 20480);
		                        setFocusY(sy == -1 ? playerCenterY : CELL * sy + 20480);
		                        approachMode    = 7;
		                        break;
		                    default:
		                        bombActive  = true;
		                        selectView(1);
		                        setCameraMode(5);
		                        setFocusX(CELL * sx + 20480);
		                        setFocusY(CELL * sy + 20480);
		                        setSizeX(0x80);
		                        // The panel starts off-screen on the player's side and slides to
		                        // its rest position at cursor A.
		                        setOriginX(facingLeft ? -getSizeX() : super.screenWidth);
		                        setExtentX(!facingLeft ? super.screenWidth - getSizeX() : 0);
		                        setOriginY(readShortAt(pc + 15) == 0
		                                ? super.screenHeight - getSizeY() - (super.screenHeight >> 4)
		                                : super.screenHeight >> 3);
		                        selectView(0);
		                        break;
	                    }
	                    setScreenState(2);
	                    updateCamera(0);
                	}
                    break;
                }
                case 50:
                    orderStarted = true;
                    // The camera is only given back when no bomb panel is open.
                    if (!bombActive) {
                        restoreCamera();
                    }
                    setScreenState(3);
                    advanceOrder();
                    break;
                case 76: {
                    orderStarted = true;
                    int idx  = readShortAt(pc + 9);
                    // Bit 4 marks the cell as removed before the hit, which orders 17 and 25 check
                    // later.
                    tileFlags[idx] |= 4;
                    applyDamage(idx, 8*125, false, false);
                    advanceOrder();
                    break;
                }
                case 84:
                    orderStarted = true;
                    busy = true;
                    dragFlag = false;
                    super.leftLabel = null;
                    bombActive = true;
                    {
                        int corner = readShortAt(pc + 11);
                        int arg = readShortAt(pc + 9);
                        backgroundDialog = readShortAt(pc + 13) == 1;
                        selectView(1);
                        setCameraMode(4);
                        setFollowTarget(arg);
                        setSizeX(super.screenWidth >> 2);
                        setSizeY(super.screenHeight >> 2);
                        // corner is where the dialog enters: 0 top-left, 1 top-right, 2
                        // bottom-left, 3 bottom-right. Each starts off-screen and rests one
                        // sixteenth of the screen in from the edge.
                        switch (corner) {
                            case 0:
                                setOriginX(-getSizeX());
                                setOriginY((super.screenHeight >> 4) + getFrameHeight());
                                setExtentX(super.screenWidth >> 4);
                                setExtentY((super.screenHeight >> 4) + getFrameHeight());
                                break;
                            case 1:
                                setOriginX(super.screenWidth);
                                setOriginY((super.screenHeight >> 4) + getFrameHeight());
                                setExtentX(super.screenWidth - getSizeX() - (super.screenWidth >> 4));
                                setExtentY((super.screenHeight >> 4) + getFrameHeight());
                                break;
                            case 2:
                                setOriginX(-getSizeX());
                                setOriginY(super.screenHeight - getSizeY() - (super.screenHeight >> 4));
                                setExtentX(super.screenWidth >> 4);
                                setExtentY(super.screenHeight - getSizeY() - (super.screenHeight >> 4));
                                break;
                            case 3:
                                setOriginX(super.screenWidth);
                                setOriginY(super.screenHeight - getSizeY() - (super.screenHeight >> 4));
                                setExtentX(super.screenWidth - getSizeX() - (super.screenWidth >> 4));
                                setExtentY(super.screenHeight - getSizeY() - (super.screenHeight >> 4));
                                break;
                            default:
                                break;
                        }
                        selectView(0);
                        if (backgroundDialog) {
                            busy = false;
                            advanceOrder();
                        }
                    }
                    break;
                case 85:
                    // Without an open dialog the order just advances.
                    if (bombActive) {
                        orderStarted = true;
                        busy = true;
                        dragFlag = true;
                        super.leftLabel = null;
                        // The flag here is inverted compared with order 84: 0 means background.
                        backgroundDialog = readShortAt(pc + 13) == 0;
                        selectView(1);
                        // The dialog leaves toward the nearer horizontal edge.
                        if (getOriginX() < super.screenWidth >> 1)
                             setExtentX(-getSizeX());
                        else setExtentX(super.screenWidth);
                        selectView(0);
                        if (backgroundDialog) {
                            busy = false;
                            advanceOrder();
                        }
                        break;
                    }
                    advance = false;
                    advanceOrder();
                    break;
                case 78:
                    delayTicks       = readShortAt(pc + 9);
                    // delayedOrder holds the order offset to start when the delay runs out.
                    delayedOrder = findByType(readShortAt(pc + 11));
                    advanceOrder();
                    break;
                case 79: {
                    int xFactor = -1;
                    int layerOffset = readShortAt(pc + 11);
                    int view = readShortAt(pc + 9);
                    int yMode = -1;
                    int yFactor = -1;
                    int xMode = -1;
                    switch (view) {
                        case 2:
                            xMode = 1;
                            yMode = 2;
                            yFactor = 0;
                            xFactor = 0;
                            break;
                        case 3:
                            yMode = 3;
                            break;
                        case 4:
                            xMode = 4;
                            xFactor = layerOffset != 0 ? 20480 : 10240;
                            break;
                        default:
                            break;
                    }
                    // The slot is the current group's frame base plus an offset. Each view only
                    // writes the arrays it sets.
                    int layer = layerStarts[currentStage] + layerOffset;
                    if (xMode >= 0) {
                        layerModeX[layer] = xMode;
                        layerSpeedX[layer] = xFactor;
                    }
                    if (yMode >= 0) {
                        layerModeY[layer] = yMode;
                        layerSpeedY[layer] = yFactor;
                    }
                    advanceOrder();
                    break;
                }
                case 82:
                    if (readShortAt(pc + 9) == 0) {
                        int idx = readShortAt(pc + 11);
                        if (tileTypes[idx] == 82) {
                            // Switch tiles without flag 0x10 advance. Tiles that have it end the
                            // script in state 2.
                            if ((tileFlags[idx] & 0x10) != 16) {
                                advanceOrder();
                                break;
                            }
                            setState(2);
                        }
                    } else {
                        setState(3);
                    }
                    break;
                default:
                    break;
            }
            if (advance) {
                // The tile is read before the switch, so orders that moved orderOffset still clear
                // the tile they began on.
                setTileFlag(tileX, tileY, 1, false);
            }
            return;
        }
        // This is the polling phase and runs each tick until the order calls advanceOrder.
        switch (orderOpcode) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (readShortAt(orderOffset + 9) == 0) {
                    clearFlags();
                    advanceOrder();
                    return;
                }
                return;
            case 10:
                // With key 14 or 21 held, every following order 10 is skipped and the camera snaps
                // back to the anchor.
                if (!isKeyDown(14) && !isKeyDown(21)) {
                    if (hasCameraArrived())
                        advanceOrder();
                } else {
                    do { advanceOrder(); } while (orderOpcode == 10);
                    setFocusX(playerCenterX);
                    setFocusY(playerCenterY);
                }
                if (orderOpcode != 10) {
                    setScreenState(1);
                    return;
                }
                break;
            case 11: {
                if (waitForLeave) {
                    // World coordinates become tile coordinates: fromFixed, then a 32-pixel tile.
                    int col = fromFixed(playerCenterX) >> 5;
                    int row = fromFixed(playerCenterY)  >> 5;
                    if (col != rawData[currentOrderPc + 1] || row != rawData[currentOrderPc + 2]) {
                        resetPointers();
                        return;
                    }
                } else {
                    accuracy -= dt;
                }
                int eff = readShortAt(orderOffset + 9);
                pendingEffect = eff;
                // When the timer runs out in timed mode, the whole script ends, not just this
                // order.
                if (accuracy <= 0 && !waitForLeave) {
                    busy = false;
                    orderStarted = false;
                    orderOffset = -1;
                    orderOpcode = -1;
                    currentOrderPc = -1;
                    return;
                }
                // Numpad direction to key code.
                if (eff == 2)      eff = 15;
                else if (eff == 4) eff = 17;
                else if (eff == 5) eff = 14;
                else if (eff == 6) eff = 18;
                else if (eff == 8) eff = 16;
                if (isKeyPressed(eff)) {
                    setTileFlag(rawData[orderOffset + 1], rawData[orderOffset + 2], 1, false);
                    if (eff == 14)
                        startMove(300, 1, 0, false, 0, 0);
                    advanceOrder();
                    return;
                }
                break;
            }
            case 12: {
                // Leaving the tile cancels the whole script without advancing.
                int col = fromFixed(playerCenterX) >> 5;
                int row = fromFixed(playerCenterY)  >> 5;
                if (col == rawData[orderOffset + 1] && row == rawData[orderOffset + 2]) {
                    if (isKeyPressed(14)) {
                        int first = readShortAt(orderOffset + 9);
                        toggleObject(readShortAt(orderOffset + 11));
                        toggleObject(first);
                        setTileFlag(rawData[orderOffset + 1],
                                rawData[orderOffset + 2], 1, false);
                        advanceOrder();
                        return;
                    }
                    break;
                }
                orderOffset = -1;
                orderOpcode = -1;
                currentOrderPc = -1;
                orderStarted = false;
                busy = false;
                return;
            }
            case 13:
            case 15:
                updateTransfer(dt, false);
                return;
            case 14:
                advanceOrder();
                return;
            case 17: {
                int entry = readShortAt(orderOffset + 9);
                int type = tileTypes[entry];
                // Moving types wait until their delay reaches 0. The other types wait for removal
                // bit 4.
                if (type == 0x3C || type == 0x3D || type == 0x5A
                        || type == 0x5B || type == 0x13 || type == 0x14) {
                    if (agentHealth[indexOf(entry)] > 0)
                        return;
                    advanceOrder();
                    return;
                }
                if ((tileFlags[entry] & 4) == 4) {
                    advanceOrder();
                    return;
                }
                scriptActive = false;
                return;
            }
            case 18:
                updateTransfer(dt, true);
                return;
            case 24: {
                int ref = readShortAt(orderOffset + 9);
                int targetX = readShortAt(orderOffset + 11) * CELL;
                // The move finishes when the entry reaches the limit. Leftward movement allows one
                // cell of slack.
                if (isCellBlocked(ref) && cellLeft(ref) <= targetX + CELL
                        || !isCellBlocked(ref) && cellLeft(ref) >= targetX) {
                    advanceOrder();
                    return;
                }
                return;
            }
            case 25: {
                int node  = readShortAt(orderOffset + 9);
                int kind  = readShortAt(orderOffset + 11);
                int count = readShortAt(orderOffset + 13);
                // 0xFFFF stops the spawner while the order stays current.
                if (accuracy == 0xFFFF) break;
                if (accuracy > 0) {
                    accuracy -= dt;
                    return;
                }
                int group = currentStage;
                int spawnX = cellLeft(node);
                int spawnY = cellTop(node);
                // Place the new piece in the first free slot of the current group.
                for (int j = extraStart[group]; j < extraStart[group] + extraCount[group]; j++) {
                    // A slot is free when it is not removed and sits at 0,0. If none is free, this
                    // tick spawns nothing but still counts down.
                    if ((tileFlags[j] & 4) != 0 || posX[j] != 0 || posY[j] != 0)
                        continue;
                    posX[j] = spawnX;
                    // The one-unit lift takes the piece off the 0,0 free-slot test even when the
                    // node's top is 0.
                    posY[j] = spawnY - 1;
                    tileFlags[j] |= 0x10;
                    tileFlags[j] |= 0x40;
                    tileFlags[j] |= 0x40;
                    tileFlags[j] |= 2;
                    tileTypes[j] = (byte) kind;
                    childIndex[j] = node;
                    boolean needSprite = false;
                    if (kind == 19 || kind == 20
                            || kind == 60 || kind == 61
                            || kind == 90 || kind == 91)
                        needSprite = true;
                    if (needSprite) {
                        sprites[j] = new Sprite(spriteTemplates[getTargetValues()[1]], 8, true);
                        sprites[j].setLoopMode(1);
                    }
                    toggleObject(node);
                    break;
                }
                // The remaining count is written back into the script, so the order keeps its
                // place between spawns.
                if (count - 1 <= 0) {
                    advanceOrder();
                    return;
                }
                accuracy = readShortAt(orderOffset + 15) * 1000;
                writeShortAt(orderOffset + 13, count - 1);
                return;
            }
            case 77:
                if (getSizeY() != 0)
                    return;
                approachMode    = 0;
                initLevel(true);
                comboRunning = true;
                advanceOrder();
                return;
            case 88: {
                // On ticks with dt the player's side probe must stay within one column of the
                // order tile. Standing still for two ticks disables the order through field 7.
                if (dt != 0) {
                    int probe = facingLeft ? 2 : 3;
                    int probeCol = fromFixed(pathX[probe]) >> 5;
                    int probeRow = fromFixed(pathY[probe]) >> 5;
                    int orderCol = rawData[currentOrderPc + 1];
                    int orderRow = rawData[currentOrderPc + 2];
                    boolean near = probeCol - 1 == orderCol || probeCol + 1 == orderCol;
                    if ((near || probeCol == orderCol) && probeRow == orderRow) {
                        if (lastAnchorX == playerCenterX && lastAnchorY == playerCenterY) {
                            accuracy = -1;
                            writeShortAt(orderOffset + 7, 0);
                            return;
                        }
                        lastAnchorX = playerCenterX;
                        lastAnchorY = playerCenterY;
                        return;
                    }
                    resetPointers();
                    scriptActive = false;
                    return;
                }
                int badge = readShortAt(orderOffset + 11);
                int badgeSpot = readShortAt(orderOffset + 13);
                if (badgeSpot != 0) badgePosition = badgeSpot;
                pendingEffect = badge;
                int eff = pendingEffect;
                if (eff == 4) eff = 17;
                else if (eff == 2) eff = 15;
                else if (eff == 5) eff = 14;
                else if (eff == 8) eff = 16;
                else if (eff == 6) eff = 18;
                if (isKeyPressed(eff)) {
                    accuracy = 0;
                    scriptActive = false;
                    advanceOrder();
                }
                return;
            }
            case 90: {
                int eff = readShortAt(orderOffset + 13);
                if (eff == 4) eff = 17;
                else if (eff == 2) eff = 15;
                else if (eff == 5) eff = 14;
                else if (eff == 8) eff = 16;
                else if (eff == 6) eff = 18;
                if (isKeyPressed(eff)) {
                    accuracy = 0;
                    accum    = 0;
                    setCameraMode(0);
                    advanceOrder();
                    break;
                }
                if (accuracy != 0) {
                    // After a 500 ms wait the hint repeats: it shows for getChargeTime, then the cycle
                    // restarts once getChargeTime + 1000 has passed.
                    if ((accuracy += dt) < 500)
                        return;
                    if (accum >= getChargeTime()) {
                        if (accuracy >= getChargeTime() + 1000) {
                            accuracy = 0;
                            accum    = 0;
                        }
                        break;
                    }
                    accum += dt;
                    return;
                }
                if (cursor.frameIndex != 6)
                    break;
                accuracy += dt;
                break;
            }
            case 48: {
                // This counts down 50 per tick whatever the dt.
                accuracy -= 50;
                boolean skipAll = isKeyPressed(21);
                if (skipAll || isKeyPressed(14) || accuracy <= 0) {
                    // Key 21 skips all chained 48 orders. Key 14 skips only one.
                    do { advanceOrder(); } while (skipAll && orderOpcode == 48);
                    if (orderOpcode == 48) return;
                    setFocusX(playerCenterX);
                    setFocusY(playerCenterY);
                    setCameraMode(0);
                    super.leftLabel = null;
                }
                return;
            }
            case 1:
                if (!isKeyDown(14) && !isKeyDown(21))
                    return;
                if ((topLine += visibleLines) >= lineCount) {
                    // The bound keeps loopIndex at most 49.
                    if (flag3 && 158 + loopIndex + 1 <= 207) {
                        topLine = 0;
                        loopIndex++;
                        return;
                    }
                    setHidden(false);
                    topLine = 0;
                    advanceOrder();
                    if (orderOffset == -1) {
                        scriptActive = false;
                        return;
                    }
                }
                return;
            case 49:
            case 84:
            case 85:
                updateTurn();
                return;
            default:
                break;
        }
    }
    private int[] table;

    protected final void spawnEntity(int tileX, int tileY, int type, int group, int cell){
        int x = 0;
        int y = 0;

        // A tile is 40960 units wide; cells 1-9 pick a point on a 3x3 grid inside it, 0 its centre
        switch(cell){
            case 0: case 5: case 8: case 2:
                x = tileX * CELL + 20480;
                break;
            case 1: case 4: case 7:
                x = tileX * CELL + 6826;
                break;
            case 3: case 6: case 9:
                x = tileX * CELL + 34134;
        }

        switch(cell){
            case 0: case 6: case 5: case 4:
                y = tileY * CELL + 20480;
                break;
            case 1: case 3: case 2:
                y = tileY * CELL + 6826;
                break;
            case 7: case 9: case 8:
                y = tileY * CELL + 34134;
        }

        // Scans only this group's slot range and fills the first free slot, which is one without
        // bit 4 and still at position (0,0); if none is free the spawn is dropped silently.
        for(int index = this.extraStart[group]; index < this.extraStart[group] + this.extraCount[group]; ++index) {
            if (( this.tileFlags[index] & 4) == 0 && this.posX[index] == 0 && this.posY[index] == 0) {
                this.tileTypes[index] = (byte)type;
                this.posX[index] = x;
                this.posY[index] = y;
                this.tileFlags[index] |= 16;
                // Bit 64 is set for every type except 124.
                this.tileFlags[index] |= (type == 124?0:64);
                this.tileFlags[index] |= 2;
                boolean looping = false;
                int templateIndex = -1;
                Sprite source = null;
                int frame = -1;
                int frameDelay = 0;
                switch(type) {
                    case 81:
                        frameDelay = 25;
                        templateIndex = 2;
                        break;
                    case 122: case 124:
                        looping = true;
                        templateIndex = -2;
                        source = this.baseSprite;
                        frame = 0;
                        frameDelay = 1;
                }

                // Templates are chosen per type: -1 means no sprite is created, -2 uses
                // baseSprite directly, and any other value indexes getTargetValues() to pick a
                // template.
                if (templateIndex != -1){
                    if (templateIndex != -2) {
                        this.sprites[index] = new Sprite(this.spriteTemplates[this.getTargetValues()[templateIndex]], frameDelay, looping);
                    } else {
                        this.sprites[index] = new Sprite(source, frameDelay, looping);
                    }
                    // Types without a listed frame pass -1 here.
                    this.sprites[index].setLoopMode(frame);
                }
                return;
            }
        }
    }

    protected final boolean applyDamage(int entity, int damage, boolean setFlipped, boolean flipped){
        int slot = indexOf(entity);
        // Slots in state 6 take no damage at all; slots in state 28 or 29 ignore only damage 20
        // and 2.
        if (this.states[slot] != 6 && (this.states[slot] != 29 || (damage != 20 && damage != 2)) && (this.states[slot] != 28 || (damage != 20 && damage != 2))) {
            // Captured before subtracting, so a kill counts as melee only if this hit took the
            // entity from alive to dead.
            boolean wasAlive = this.agentHealth[slot] > 0;
            // Types 26, 88 and 81 never advance kill counters or set flag 1, yet they still die
            // and change state below.
            boolean countsKill = this.tileTypes[entity] != 26 && this.tileTypes[entity] != 88 && this.tileTypes[entity] != 81;
            // Damage 2 removes no health and instead triggers the stun branch below.
            this.agentHealth[slot] -= (damage == 2 ? 0 : damage);
            if (damage == 8) {
                // Damage 8 moves type 22 into state 32 for 850 ticks, and only once; every other
                // damage value sets bit 1 of stateFlags.
                if (this.tileTypes[entity] == 22 && this.states[slot] != 32) {
                    this.states[slot] = 32;
                    this.groupSizes[slot] = 850;
                    this.selectAnimFrame(this.facesLeft[slot], entity, slot);
                }
            } else {
                this.stateFlags[slot] |= 1;
            }

            if (setFlipped) {
                // Re-looks up the slot for the same entity, so it always matches slot.
                this.facesLeft[indexOf(entity)] = flipped;
            }

            if (damage != 2) {
                if (this.agentHealth[slot] <= 0) {
                    if (countsKill) {
                        this.markFlag(1, true);
                        // Damage 10 and 35 both count toward blastKills; flags 5, 7 and 6 are set
                        // once their counter reaches 10, 30 or 100.
                        if (damage != 10 && damage != 35) {
                            if (damage == 8 && wasAlive) {
                                ++this.meleeKills;
                                if (this.meleeKills >= 30) {
                                    this.markFlag(7, true);
                                }
                            } else if (damage == 20 && approachMode == 3) {
                                ++this.modeKills;
                                if (this.modeKills >= 100) {
                                    this.markFlag(6, true);
                                }
                            }
                        } else {
                            ++this.blastKills;
                            if (this.blastKills >= 10) {
                                this.markFlag(5, true);
                            }
                        }
                    }

                    // Clearing bit 16 undoes the flag spawnEntity sets; state 6 then blocks all
                    // further damage.
                    this.setByteFlag(entity, 16, false);
                    this.states[slot] = 6;
                    this.groupSizes[slot] = 0;
                    if (this.paused2) {
                        this.clearSlot(entity);
                    }

                    // A dying type 88 gets a fresh looping sprite from template 2 and fires an
                    // effect.
                    if (this.tileTypes[entity] == 88) {
                        this.sprites[entity] = new Sprite(this.spriteTemplates[this.getTargetValues()[2]], 25, true);
                        this.sprites[entity].setLoopMode(0);
                        this.startShake(16384, 16384, 500);
                        this.playSound(4, 3);
                    }

                    return true;
                }
            } else {
                this.groupSizes[slot] = 0;
                this.states[slot] = 28;
                // Stuns always reset the timer and enter state 28, but are counted only when
                // busy is false.
                if (!this.busy) {
                    ++this.stunCount;
                    if (this.stunCount >= 10) {
                        this.markFlag(4, true);
                    }
                }
            }

            return false;
        } else {
            return false;
        }
    }
    private int upgradeCount;
    private int diff;
    private int fallSpeed;
    private int bobAngle;

    /**
     * Advances one agent's state machine by one frame. index selects the tile or object arrays
     * (tileTypes, tileFlags, posX, posY, bodyCount), and agent selects the per-agent arrays
     * (states, childIndex, delays, facesLeft and the rest). delta is the frame time and is
     * scaled by speeds given per 1000 time units. Objects that fail isPassable are left untouched.
     */
    protected final void updateAgent(int delta, int index, int agent) {
        if (!isPassable(index)) {
            return;
        }

        int moveY = 0;
        // Every per-agent array below is read through clipX, so it has to be set before the first
        // read. Helpers called from here may also read it as the current agent.
        clipX = agent;

        // agentHeight is one third of the spacing and agentHalfHeight is half of it. For example,
        // a spacing of 40960 gives 13653 and 20480. These are the vertical offsets at which shots
        // leave the agent.
        int agentHeight = getObjectHeight(index) / 3;
        int agentHalfHeight = getObjectHeight(index) >> 1;

        // Cases that break out of moveDone skip the walking step and go to the 30/31 fix-up. Cases
        // that break out of stateDone also skip that fix-up and go straight to the activated chase
        // logic. A return skips everything that follows.
        stateDone: {
            moveDone: {
                switch (states[clipX]) {
                    // State 0 runs once, when the agent first sees its tile. It records the tile
                    // in slotTiles and picks the starting state, timers and facing from the tile
                    // type.
                    case 0:
                        if (tileTypes[index] != 0) {
                            slotTiles[clipX] = index;
                            agentHealth[clipX] = 20;
                            groupSizes[clipX] = 0;
                            switch (tileTypes[index]) {
                                case 19:
                                case 60:
                                case 90:
                                    // Flag bit 2 on the tile sends these agents into state 9 at
                                    // once. In that case the later states 1 and 2 are chosen only
                                    // when state 9 ends.
                                    if ((tileFlags[index] & 2) != 0) {
                                        states[clipX] = 9;
                                    } else {
                                        states[clipX] = 1;
                                    }
                                    break;
                                case 20:
                                case 61:
                                case 91:
                                    if ((tileFlags[index] & 2) != 0) {
                                        states[clipX] = 9;
                                    } else {
                                        states[clipX] = 2;
                                    }
                                    break;
                                default:
                                    // This is a chain of independent checks rather than an else-if
                                    // ladder. A later match overwrites the state and timers set by
                                    // an earlier one, so their order matters.
                                    switch (tileTypes[index]) {
                                        case 18:
                                            states[clipX] = 8;
                                            break;
                                        case 22:
                                            agentHealth[clipX] = 130;
                                            states[clipX] = 2;
                                            activated[clipX] = true;
                                            break;
                                        default:
                                            break;
                                    }

                                    if (tileTypes[index] == 26) {
                                        agentHealth[clipX] = 1;
                                        states[clipX] = 7;
                                        facesLeft[clipX] = facingLeft;
                                    }

                                    if (tileTypes[index] != 28) {
                                        if (tileTypes[index] != 85) {
                                            if (tileTypes[index] == 125) {
                                                states[clipX] = 3;
                                                agentHealth[clipX] = 3000;
                                                groupSizes[clipX] = 300;
                                            }
                                        } else {
                                            states[clipX] = 8;
                                            agentHealth[clipX] = 3000;
                                        }
                                    } else {
                                        groupSizes[clipX] = 800;
                                        states[clipX] = 7;
                                        agentHealth[clipX] = 3000;
                                    }

                                    if (tileTypes[index] == 75) {
                                        states[clipX] = 19;
                                        groupSizes[clipX] = 900;
                                    }
                                    if (tileTypes[index] == 81) {
                                        states[clipX] = 24;
                                        fallSpeeds[clipX] = baseSpeed;
                                        // A negative groupSizes entry makes state 24 wait until
                                        // delta has added up past zero, lastAnchorX worth of
                                        // time, before the push starts.
                                        groupSizes[clipX] = -lastAnchorX;
                                    }

                                    if (tileTypes[index] == 88) {
                                        agentHealth[clipX] = 20;
                                        startSequence(index, 26);
                                    }
                                    break;
                            }
                        }

                        // The last slot of tileFlags is not used for the facing, so that entry
                        // keeps the facing it already had. For type 26 that is the value copied
                        // from facingLeft above.
                        if (index != tileFlags.length - 1) {
                            // Facing follows flag bit 1: a clear bit means facesLeft is true,
                            // which the movement code treats as moving toward negative x.
                            facesLeft[clipX] = (tileFlags[index] & 1) == 0;
                        }
                        selectAnimFrame(facesLeft[clipX], index, clipX);
                        return;

                    case 1:
                    // States 1 and 7 fall through to the shared walking step after the switch.
                    case 7:
                        break;

                    case 2:
                    case 17:
                        break stateDone;

                    case 3:
                    case 15: {
                        // childIndex counts elapsed time while the agent is in an attack state.
                        groupSizes[clipX] += delta;

                        // Types 28 and 125 fire repeatedly on a 300 timer. All other types wait
                        // until 900 and then either leave the attack state or, once animFrames
                        // reaches 4, reset the counter and go into cooldown state 4 or 18.
                        if (tileTypes[index] != 28 && tileTypes[index] != 125) {
                            if (groupSizes[clipX] > 900) {
                                if (animFrames[clipX] < 4) {
                                    // The repeated 20 test means type 60 is not caught here. It
                                    // reaches the state-2/17 branch below, while 61 goes to 31 and
                                    // 20 and 91 go to 30.
                                    if (tileTypes[index] != 20 && tileTypes[index] != 20 && tileTypes[index] != 91) {
                                        if (tileTypes[index] == 61) {
                                            states[clipX] = 31;
                                        } else {
                                            states[clipX] = (states[clipX] != 15) ? 2 : 17;
                                        }
                                    } else {
                                        states[clipX] = 30;
                                    }
                                } else {
                                    groupSizes[clipX] = 300;
                                    animFrames[clipX] = 0;
                                    states[clipX] = (states[clipX] == 15) ? 18 : 4;
                                    selectAnimFrame(facesLeft[clipX], index, clipX);
                                }
                            }
                            return;
                        }

                        // Type 28 stops firing and resumes walking (state 7) once its right edge,
                        // converted out of fixed point and shifted by getScrollX, falls inside
                        // slideTargetX.
                        boolean isType28 = (tileTypes[index] == 28);
                        if (groupSizes[clipX] > 300) {

                            if (isType28 && fromFixed(cellLeft(index) + getObjectWidth(index)) - getScrollX() < super.screenWidth) {
                                groupSizes[clipX] = 800;
                                states[clipX] = 7;
                            } else {
                                groupSizes[clipX] = 0;

                                int shotDirection = (!isType28 && !facesLeft[clipX]) ? 2 : 6;
                                int shotX = cellLeft(index) + ((!isType28 && !facesLeft[clipX]) ? getObjectWidth(index) : -1);
                                int shotY = cellTop(index) + agentHeight;
                                // The shot speed is ±204800 per 1000 time units, and its sign
                                // follows the facing. For type 28 the speed is always negative and
                                // the shot always starts one unit left of the cell.
                                int shotDx = (!isType28 && !facesLeft[clipX]) ? 204800 : -204800;
                                int shotCurve = 10000;
                                if (!isType28) {
                                    shotCurve = -1;
                                }
                                int shotFlags = isType28 ? 4 : 0;

                                spawnShot(shotDirection, shotX, shotY, shotDx, 0, shotCurve, shotFlags);
                            }
                            selectAnimFrame(isType28 || facesLeft[clipX], index, clipX);
                        }
                        return;
                    }

                    case 4:
                    case 18:
                        // The frame is picked only on the first tick, because state 3/15 left
                        // childIndex at exactly 300.
                        if (groupSizes[clipX] == 300) {
                            selectAnimFrame(facesLeft[clipX], index, clipX);
                        }

                        // This counts the cooldown down. The agent returns to state 2, or to 17 if
                        // it came from 18.
                        groupSizes[clipX] -= delta;
                        if (groupSizes[clipX] <= 0) {
                            states[clipX] = (states[clipX] == 18) ? 17 : 2;
                        }
                        return;

                    case 6:
                    case 28:
                        // childIndex is zero only on entry, so the animation frame is set once.
                        if (groupSizes[clipX] == 0) {
                            selectAnimFrame(facesLeft[clipX], index, clipX);
                        }

                        groupSizes[clipX] += delta;

                        switch (tileTypes[index]) {
                            case 19:
                            case 20:
                            case 60:
                            case 61:
                            case 90:
                            case 91:
                                if (groupSizes[clipX] > 700) {
                                    if (states[clipX] == 28) {
                                        groupSizes[clipX] = 0;
                                        states[clipX] = 29;
                                        selectAnimFrame(!facesLeft[clipX], index, clipX);
                                        return;
                                    }
                                    // Setting byte flag 4 and moving to state 5 ends these agent
                                    // types after 700, or 1100 for type 22.
                                    setByteFlag(index, 4, true);
                                    states[clipX] = 5;
                                }
                                return;
                            default:
                                if (tileTypes[index] == 22 && groupSizes[clipX] > 1100) {
                                    setByteFlag(index, 4, true);
                                    states[clipX] = 5;
                                }

                                if (tileTypes[index] == 26) {
                                    if (groupSizes[clipX] > 450) {
                                        // In the last slot, clearing bit 2 (the 0xfffffffd mask)
                                        // and resetting to state 0 makes the agent pick its state
                                        // again on the next tick. In any other slot the flags are
                                        // replaced outright with 4.
                                        if (index == tileFlags.length - 1) {
                                            tileFlags[tileFlags.length - 1] &= 0xfffffffd;
                                            states[clipX] = 0;
                                        } else {
                                            tileFlags[index] = 0x4;
                                        }
                                    } else {
                                        // While the timer runs, nearby targets are hit. The second
                                        // argument is 8 here and 15 for types 81 and 88.
                                        attackNearby(index, 8);
                                    }
                                }
                                if (tileTypes[index] != 88 && tileTypes[index] != 81) {
                                    return;
                                }

                                if (groupSizes[clipX] > 500) {
                                    setByteFlag(index, 4, true);
                                    return;
                                }
                                attackNearby(index, 15);
                                return;
                        }

                    case 9: {
                        boolean stateChosen = false;
                        groupSizes[clipX] += delta;
                        // The type is read from the tile stored when the agent started, not from
                        // the current index.
                        int startTile = slotTiles[clipX];
                        switch (tileTypes[startTile]) {
                            case 19:
                            case 20:
                            case 60:
                            case 61:
                            case 90:
                            case 91:
                                if (groupSizes[clipX] >= 900) {
                                    states[clipX] = (tileTypes[index] != 20 && tileTypes[index] != 61 && tileTypes[index] != 91) ? 1 : 2;
                                    stateChosen = true;
                                }
                                break;
                            default:
                                if (tileTypes[index] == 22 && groupSizes[clipX] >= 500) {
                                    stateChosen = true;
                                    states[clipX] = 11;
                                }
                                break;
                        }
                        if (stateChosen) {
                            groupSizes[clipX] = 0;
                            // The facing is turned toward the player only when the player's row
                            // (playerCenterY / 40960) is one row away from the agent's row.
                            boolean playerLeft = playerCenterX < cellLeft(index);

                            int playerRow = playerCenterY / CELL;
                            int agentRow = cellTop(index) / CELL;
                            if (playerRow - 1 == agentRow || playerRow == agentRow - 1) {
                                facesLeft[clipX] = playerLeft;
                            }
                            // bodyCount holds an id to release. It is cleared after toggleObject so
                            // the id is not released twice.
                            if (childIndex[index] != 0) {
                                toggleObject(childIndex[index]);
                                childIndex[index] = 0;
                            }
                            selectAnimFrame(facesLeft[clipX], slotTiles[clipX], clipX);
                        }
                        return;
                    }

                    case 12:
                        if (tileTypes[index] == 28 && states[clipX] == 12) {
                            if (groupSizes[clipX] <= 350) {
                                if (groupSizes[clipX] <= 0) {
                                    states[clipX] = 22; // Chute
                                    selectAnimFrame(facesLeft[clipX], index, clipX);
                                    break;
                                }
                                // This is 98 units per time unit. When childIndex is above 350 the
                                // agent moves up, otherwise down, until it reaches zero and starts
                                // falling (state 22). The counter counts down in the walking step
                                // that follows.
                                moveY = delta * 98000 / 1000;
                                break;
                            }
                            moveY = -delta * 98000 / 1000;
                        }
                        break;

                    case 22: {
                        // Gravity adds 640 per tick and the fall speed is capped at 40960, which
                        // is one tile per tick going by the /40960 tile maths used throughout.
                        fallSpeed += 640;
                        fallSpeed = (fallSpeed > 40960) ? 40960 : fallSpeed;
                        int dropY = fallSpeed;
                        int dropX = 0;
                        if (tileTypes[index] == 28) {
                            dropX = delta * 191000 / 1000;
                            dropY = delta * 98000 / 1000;
                        }

                        fillQuad(agentQuadX, cornerYs, cellLeft(index), cellTop(index), getObjectWidth(index), getObjectHeight(index));
                        phase = 1;
                        // The fall is measured as the change in the resolved y. When type 28 can
                        // no longer move down, it lands in state 7.
                        int oldY = cornerYs[0];
                        adjustPositions(dropX, dropY, agentQuadX, cornerYs);
                        int fallen = cornerYs[0] - oldY;

                        setCellLeft(index, agentQuadX[0]);
                        setCellTop(index, cornerYs[0]);
                        if (fallen <= 0 && tileTypes[index] == 28) {
                            states[clipX] = 7;
                        }
                        selectAnimFrame(true, index, clipX);
                        return;
                    }

                    case 29:
                        groupSizes[clipX] += delta;
                        if (groupSizes[clipX] > 600) {
                            groupSizes[clipX] = 0;
                            if (tileTypes[index] != 61 && tileTypes[index] != 91 && tileTypes[index] != 20) {
                                states[clipX] = 1;
                            } else {
                                states[clipX] = 2;
                            }
                            selectAnimFrame(facesLeft[clipX], index, clipX);
                        }
                        return;

                    case 30:
                    case 31:
                        // Both 30 and 31 skip the walking step and are turned into 2 and 17 right
                        // after it.
                        break moveDone;

                    default:
                        // The default branch handles the remaining states one tile type at a time.
                        // Each block checks both the type and the state, so only the blocks that
                        // match do anything.
                        if (states[clipX] == 8) {
                            if (tileTypes[index] == 26) {
                                groupSizes[clipX] -= delta;

                                if (groupSizes[clipX] <= 0) {
                                    groupSizes[clipX] = 0;
                                    states[clipX] = 7;
                                    selectAnimFrame(facesLeft[clipX], index, clipX);
                                }
                            }

                            if (tileTypes[index] == 28 && fromFixed(cellLeft(index) + getObjectWidth(index)) - getScrollX() < super.screenWidth) {
                                states[clipX] = 7;
                                groupSizes[clipX] = 800;
                                selectAnimFrame(false, index, clipX);
                            }
                        }
                        if (states[clipX] == 24) {
                            groupSizes[clipX] += delta;
                            if (groupSizes[clipX] > 0) {
                                fallSpeeds[clipX] += 640;
                                fallSpeeds[clipX] = (fallSpeeds[clipX] <= 40960) ? fallSpeeds[clipX] : 40960;
                                // Only downward push is applied, even though fallSpeeds may start
                                // below zero from baseSpeed.
                                int push = (fallSpeeds[clipX] > 0) ? fallSpeeds[clipX] : 0;
                                fillQuad(agentQuadX, cornerYs, cellLeft(index), cellTop(index), getObjectWidth(index), getObjectHeight(index));

                                phase = 1;
                                int oldY = cornerYs[0];
                                adjustPositions(0, push, agentQuadX, cornerYs);
                                // When the y does not change, the agent has landed. It turns into
                                // state 6 with a new sprite and fires a one-off effect.
                                if (oldY == cornerYs[0]) {
                                    states[clipX] = 6;
                                    groupSizes[clipX] = 0;
                                    sprites[index] = new Sprite(spriteTemplates[getTargetValues()[2]], 25, true);
                                    sprites[index].setLoopMode(0);
                                    startShake(16384, 16384, 500);
                                    playSound(4, 3);
                                }
                                setCellLeft(index, agentQuadX[0]);
                                setCellTop(index, cornerYs[0]);
                            }
                            selectAnimFrame(true, index, clipX);
                        }

                        if (tileTypes[index] == 75) {
                            switch (states[clipX]) {
                                case 19:
                                case 20:
                                case 21: {
                                    // The bob angle wraps at 25735, which looks like 2π in 12-bit
                                    // fixed point (≈6.283 × 4096). The bob amplitude is 1280
                                    // units.
                                    bobAngle += 402;
                                    if (bobAngle > 25735) {
                                        bobAngle = 0;
                                    }
                                    setCellTop(index, cellTop(index) + Sprite.mul(1280, Sprite.sin(bobAngle)));

                                    boolean playerLeft = playerCenterX < cellLeft(index);
                                    // When gameMode is 2, this agent holds in state 19 and does
                                    // not fire.
                                    if (gameMode != 2) {
                                        groupSizes[clipX] -= delta;

                                        if (groupSizes[clipX] > 0) {
                                            break;
                                        }

                                        boolean playerOver = playerCenterX > cellLeft(index) && playerCenterX <= cellLeft(index) + getObjectWidth(index);
                                        // The shot type and direction depend on where the player
                                        // is: 5 if left of the agent, 4 if over the agent's width,
                                        // 3 otherwise. A shot from over the agent has horizontal
                                        // speed 0.
                                        int shotDirection = !playerLeft ? (!playerOver ? 3 : 4) : 5;

                                        int shotX = cellLeft(index) + (!playerLeft ? (playerOver ? getObjectWidth(index) >> 2 : getObjectWidth(index)) : -getObjectWidth(index));
                                        int shotY = cellTop(index) + (getObjectHeight(index) >> 1);

                                        int shotDx = !playerLeft ? (!playerOver ? 4096 : 0) : -4096;

                                        spawnShot(shotDirection, shotX, shotY, shotDx, 4096, 10000, 4);
                                        groupSizes[clipX] = 300;
                                        states[clipX] = playerOver ? 21 : 20;
                                    } else states[clipX] = 19;

                                    selectAnimFrame(playerLeft, index, clipX);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }

                        if (tileTypes[index] == 28) {
                            switch (states[clipX]) {
                                case 22: {
                                    int dropX = delta * 191000 / 1000;
                                    fillQuad(agentQuadX, cornerYs, cellLeft(index), cellTop(index), getObjectWidth(index), getObjectHeight(index));
                                    int oldY = cellTop(index);
                                    phase = 1;
                                    int dropY = delta * 98000 / 1000;
                                    adjustPositions(dropX, dropY, agentQuadX, cornerYs);
                                    // Type 28 lands in state 7 once the resolved y falls short of
                                    // the full requested drop.
                                    if (oldY + dropY > cornerYs[0]) {
                                        states[clipX] = 7;
                                        selectAnimFrame(facesLeft[clipX], index, clipX);
                                    }
                                    setCellLeft(index, agentQuadX[0]);
                                    setCellTop(index, cornerYs[0]);
                                    break;
                                }
                                case 23:
                                    groupSizes[clipX] -= delta;
                                    if (groupSizes[clipX] <= 0) {
                                        groupSizes[clipX] = 800;
                                        states[clipX] = 7;
                                        selectAnimFrame(facesLeft[clipX], index, clipX);
                                        break;
                                    }
                                    // While childIndex is above zero the position is forced to
                                    // cellLeft plus 10240, a quarter tile. It goes back to walking
                                    // with an 800 timer.
                                    setCellLeft(index, cellLeft(index) + 10240);
                                    break;
                                case 25:
                                    groupSizes[clipX] -= delta;

                                    if (groupSizes[clipX] <= 0) {
                                        // Once the timer runs out, type 28 fires leftward if it is
                                        // outside slideTargetX, and otherwise resumes walking.
                                        if (fromFixed(cellLeft(index) + getObjectWidth(index)) - getScrollX() >= super.screenWidth) {
                                            states[clipX] = 3;
                                            groupSizes[clipX] = 0;
                                            selectAnimFrame(true, index, clipX);
                                            spawnShot(6, cellLeft(index) - 1, cellTop(index) + agentHeight, -204800, 0, 10000, 4);
                                            break;
                                        }

                                        groupSizes[clipX] = 800;
                                        states[clipX] = 7;
                                        selectAnimFrame(false, index, clipX);
                                        break;
                                    }
                                    setCellLeft(index, cellLeft(index) + 2048);
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (tileTypes[index] == 22) {
                            switch (states[clipX]) {
                                case 10:
                                    groupSizes[clipX] += delta;
                                    if (groupSizes[clipX] >= 500) {
                                        states[clipX] = 2;
                                        groupSizes[clipX] = 0;
                                        boolean playerLeft = playerCenterX < cellLeft(index);

                                        int playerRow = playerCenterY / CELL;
                                        int agentRow = cellTop(index) / CELL;
                                        if (playerRow - 1 == agentRow || playerRow == agentRow - 1) {
                                            facesLeft[clipX] = playerLeft;
                                        }
                                        if (childIndex[index] != 0) {
                                            toggleObject(childIndex[index]);
                                            childIndex[index] = 0;
                                        }
                                        selectAnimFrame(facesLeft[clipX], slotTiles[clipX], clipX);
                                    }
                                    break;
                                case 11:
                                    groupSizes[clipX] += delta;
                                    if (groupSizes[clipX] < 600) {
                                        int playerX = pathX[0];
                                        int playerY = pathY[0];
                                        int playerRight = pathX[0] + 24576;
                                        int playerBottom = pathY[0] + 45056;
                                        // The hit box reaches 16384 ahead in the facing direction.
                                        // It is tested against a player box 24576 wide and 45056
                                        // tall anchored at pathX[0] and pathY[0].
                                        int xAhead = cellLeft(index) + (facesLeft[clipX] ? -16384 : 16384);
                                        int yAhead = cellTop(index);
                                        int hitboxWidthFromLeft = facesLeft[clipX] ? 16384 : 32768;
                                        if (BaseCanvas.intersects(playerX, playerY, playerRight, playerBottom,
                                                xAhead, yAhead,
                                                cellLeft(index) + hitboxWidthFromLeft + getObjectWidth(index), cellTop(index) + getObjectHeight(index))) {
                                            // On overlap, setHealth is called with bossHealth
                                            // minus 3.
                                            setHealth(bossHealth - 3);
                                        }
                                        break;
                                    }
                                    groupSizes[clipX] = 0;
                                    states[clipX] = 10;
                                    selectAnimFrame(true, slotTiles[clipX], clipX);
                                    break;

                                case 32:
                                    groupSizes[clipX] -= delta;
                                    if (groupSizes[clipX] <= 0) {
                                        groupSizes[clipX] = 0;
                                        if (agentHealth[clipX] > 0) {
                                            states[clipX] = 10;
                                            selectAnimFrame(true, index, clipX);
                                            break;
                                        }
                                        states[clipX] = 6;
                                        selectAnimFrame(true, index, clipX);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (tileTypes[index] == 60 || tileTypes[index] == 61) {
                            switch (states[clipX]) {
                                case 14:
                                    if (groupSizes[clipX] > 0) {
                                        groupSizes[clipX] -= delta;
                                    } else {
                                        states[clipX] = 17;
                                    }
                                    break;
                                case 16:
                                    if (groupSizes[clipX] <= 0) {
                                        states[clipX] = (tileTypes[index] != 60) ? 2 : 1;
                                        selectAnimFrame(facesLeft[clipX], index, clipX);
                                    } else {
                                        groupSizes[clipX] -= delta;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Only types 90 and 91 in state 27 go further. This counts down, then goes
                        // to cooldown state 4 with a 300 timer.
                        if ((tileTypes[index] != 90 && tileTypes[index] != 91) || states[clipX] != 27) {
                            return;
                        }
                        if (groupSizes[clipX] <= 0) {
                            groupSizes[clipX] = 300;
                            states[clipX] = 4;
                            selectAnimFrame(facesLeft[clipX], index, clipX);
                            return;
                        }
                        groupSizes[clipX] -= delta;
                        return;
                }

                // This is the shared walking step. blocked records whether collision cut the move
                // short this tick.
                blocked[clipX] = false;

                // The walking speed is 40960 per 1000 in state 1 and 204800 otherwise, 81920 for
                // type 26. Example: delta 50 in state 1 gives moveW = 50 × 40960 / 1000 = 2048.
                int stepW = (states[clipX] != 1) ? 204800 : 40960;
                if (tileTypes[index] == 26) {
                    stepW = 81920;
                }
                stepW = facesLeft[clipX] ? -stepW : stepW;
                int moveW = delta * stepW / 1000;
                int requestedX = cellLeft(index) + moveW;

                fillQuad(agentQuadX, cornerYs, cellLeft(index), cellTop(index), getObjectWidth(index), getObjectHeight(index));

                if (tileTypes[index] == 85) {
                    // Type 85 resolves collision in phase 4 and all other types in phase 1.
                    // adjustPositions is assumed to read phase.
                    phase = 4;
                } else {
                    phase = 1;
                }

                adjustPositions(moveW, moveY, agentQuadX, cornerYs);

                if (tileTypes[index] != 28) {
                    // The agent is blocked if the resolved x stopped short of the requested x in
                    // the direction it faces. Blocked agents turn around further down. Type 28
                    // never turns.
                    if (facesLeft[clipX] ? requestedX < agentQuadX[0] : requestedX > agentQuadX[0]) {
                        blocked[clipX] = true;
                    }
                    setCellLeft(index, agentQuadX[0]);
                    setCellTop(index, cornerYs[0]);
                } else {
                    setCellLeft(index, agentQuadX[0]);
                    setCellTop(index, cornerYs[0]);

                    if (fromFixed(cellLeft(index) + getObjectWidth(index)) - getScrollX() > super.screenWidth && states[clipX] == 7) {
                        states[clipX] = 25;
                        groupSizes[clipX] = 500;
                        selectAnimFrame(facesLeft[clipX], index, clipX);
                        return;
                    }
                }

                if (tileTypes[index] == 28 || tileTypes[index] == 85) {
                    groupSizes[clipX] -= delta;

                    // The agent's bottom-right corner is turned into tile coordinates so the tile
                    // below it can be probed.
                    int cornerCol = (cellLeft(index) + getObjectWidth(index)) / CELL;
                    int cornerRow = (cellTop(index) + getObjectHeight(index)) / CELL;

                    if (tileTypes[index] == 28) {
                        // Vers le bas
                        int tileBelow = getTileValue(cornerCol, cornerRow + 1);
                        // Bit 0x8000 clear on the tile below means there is no ground there. Type
                        // 28 then starts its up/down float (state 12) and type 85 falls (state
                        // 22).
                        if (states[clipX] != 12 && (tileBelow & 0x8000) == 0) {
                            groupSizes[clipX] = 700;
                            states[clipX] = 12;
                            selectAnimFrame(facesLeft[clipX], index, clipX);
                        }
                    } else {
                        int tileBelow = getTileValue(cornerCol, cornerRow + 1);
                        if (states[clipX] != 22 && (tileBelow & 0x8000) == 0) {
                            states[clipX] = 22;
                            selectAnimFrame(true, index, clipX);
                            return;
                        }
                    }
                    // A negative childIndex here is reset to 800 so the counter does not keep
                    // running down.
                    if (groupSizes[clipX] < 0) {
                        groupSizes[clipX] = 800;
                    }
                    int nearObject = findObject(32, cornerCol, cornerRow, 0);
                    if (nearObject != -1) {
                        // These nearby object types stop the agent in state 23 for 650 time units.
                        if (tileTypes[nearObject] == 33 || tileTypes[nearObject] == 52 || tileTypes[nearObject] == 56 || tileTypes[nearObject] == 63 || tileTypes[nearObject] == 116) {
                            groupSizes[clipX] = 650;
                            states[clipX] = 23;
                            selectAnimFrame(facesLeft[clipX], index, clipX);
                        }
                    }
                }
                if (entryReverse[clipX]) {
                    // The reverse entry ends once the agent's edge passes edgeLimits. The left
                    // limit includes a 40960 (one tile) margin.
                    if ((facesLeft[clipX] && agentQuadX[3] <= edgeLimits[clipX] + CELL) ||
                            (!facesLeft[clipX] && agentQuadX[2] >= edgeLimits[clipX])) {
                        if (tileTypes[index] != 18) {
                            states[clipX] = 2;
                        } else {
                            states[clipX] = 8;
                        }
                        entryReverse[clipX] = false;
                        selectAnimFrame(facesLeft[clipX], index, clipX);
                    }
                }
                if (tileTypes[index] == 26) {
                    // About one tick in 16, type 26 pauses in state 8 for 0, 200, 400 or 600 time
                    // units.
                    if ((random.nextInt() & 0xf) == 0) {
                        states[clipX] = 8;
                        groupSizes[clipX] = (random.nextInt() & 6) * 100;
                        selectAnimFrame(facesLeft[clipX], index, clipX);
                    }
                }
                if (blocked[clipX] && tileTypes[index] != 28) {
                    facesLeft[clipX] = !facesLeft[clipX];
                    selectAnimFrame(facesLeft[clipX], index, clipX);
                }
            }
            if (states[clipX] == 30) {
                states[clipX] = 2;
                selectAnimFrame(facesLeft[clipX], index, clipX);
            }
            if (states[clipX] == 31) {
                states[clipX] = 17;
                selectAnimFrame(facesLeft[clipX], index, clipX);
            }
        }

        byte sighted = 0;
        // When activated, the agent checks whether it can see the player along its row and chases
        // or shoots. sighted becomes 1 when it does.
        if (activated[clipX]) {
            boolean playerLeft = playerCenterX < cellLeft(index);
            boolean ready = false;
            boolean canDrop = false;

            chaseDone: {
                searchDone: {
                    switch (tileTypes[index]) {
                        case 19:
                        case 20:
                            break;
                        case 60:
                        case 61:
                            break searchDone;
                        case 90:
                        case 91:
                            if (playerCenterY / CELL > cellTop(index) / CELL) {
                                if ((facesLeft[clipX] && playerLeft) ||
                                        (!facesLeft[clipX] && !playerLeft)) {
                                    int aheadCol = cellLeft(index) / CELL;
                                    aheadCol += playerLeft ? -2 : 2;

                                    // Types 90 and 91 may drop toward a player on a lower row, but
                                    // only if already alerted (stateFlags bit 1) and there is no
                                    // ground two tiles ahead.
                                    if (getTileValue(aheadCol, cellTop(index) / CELL + 1) == 0 && (stateFlags[clipX] & 1) != 0) {
                                        canDrop = true;
                                    }
                                }
                            }
                            break;
                        default:
                            if (tileTypes[index] == 22) {
                                groupSizes[clipX] += delta;

                                // Every 2000 time units type 22 teleports to a type-8 object one
                                // column to either side of the player, chosen at random, and then
                                // drops.
                                if (groupSizes[clipX] >= 2000) {

                                    int playerRow = playerCenterY / CELL;
                                    int playerCol = playerCenterX / CELL;
                                    int target = findObject(8, playerCol - 1, playerRow, 0);

                                    if (target == -1 || (random.nextInt() & 1) == 0) {
                                        target = findObject(8, playerCol + 1, playerRow, 0);
                                    }

                                    if (target != -1) {
                                        groupSizes[clipX] = 0;
                                        posX[index] = posX[target];
                                        posY[index] = posY[target];
                                        facesLeft[clipX] = playerCol < posX[index] / CELL;

                                        states[clipX] = 9; // tombe du sommet

                                        selectAnimFrame(false, index, clipX);
                                    }
                                }
                            }
                            break chaseDone;
                    }

                    // nearest flagged object of the current group
                    int left = cellLeft(index);
                    int top = cellTop(index);
                    // This scans the current group's head, middle and tail slots. Squared
                    // distances are taken as long so the products do not overflow int.
                    int count = bodyCount[currentStage] + headCount[currentStage] + keyCount[currentStage];
                    int nearest = -1;
                    long best = Long.MAX_VALUE;
                    for (int k = rowStarts[currentStage]; k < rowStarts[currentStage] + count; k++) {
                        if (k != index && (tileFlags[k] & 0x10) != 0) {
                            long dx = left - cellLeft(k);
                            long dy = top - cellTop(k);
                            long dist = dx * dx + dy * dy;
                            if (dist < best) {
                                nearest = k;
                                best = dist;
                            }
                        }
                    }
                    if (nearest != -1 && tileTypes[nearest] == 78) {
                        ready = true;
                    }
                }

                // The agent reacts when it faces the player, when it is already alerted, or when
                // the nearest flagged object is type 78.
                if ((facesLeft[clipX] && playerLeft) ||
                        (!facesLeft[clipX] && !playerLeft) ||
                        (facesLeft[clipX] && !playerLeft && (stateFlags[clipX] & 1) != 0) ||
                        (!facesLeft[clipX] && playerLeft && (stateFlags[clipX] & 1) != 0) ||
                        ready) {
                    int playerRow = playerCenterY / CELL;
                    int agentRow = cellTop(index) / CELL;
                    if (playerRow - 1 == agentRow || playerRow == agentRow - 1 || canDrop || ready) {
                        int playerCol = playerCenterX / CELL;
                        int agentCol = cellLeft(index) / CELL;
                        // Sight range is 5 tiles, or 4 for types 90 and 91.
                        final int sightRange = (tileTypes[index] != 90 && tileTypes[index] != 91) ? 5 : 4;
                        boolean inRange = (!playerLeft) ? agentCol + sightRange > playerCol || ready :
                                agentCol - sightRange < playerCol;
                        if (inRange) {
                            int fromCol = (playerCol >= agentCol) ? agentCol : playerCol;
                            int toCol = (playerCol > agentCol) ? playerCol : agentCol;
                            boolean solid = false;
                            // Any tile with flag mask 47104 between the agent and the player
                            // blocks the line of sight.
                            for (int k = fromCol; k < toCol && !solid; ++k) {
                                solid = isTileFlagged(k, agentRow, 47104);
                            }
                            if (!solid) {
                                // Marche vers le joueur
                                if (!ready && facesLeft[clipX] != playerLeft) {
                                    facesLeft[clipX] = !facesLeft[clipX];
                                }
                                groupSizes[clipX] = 0;
                                sighted = 1;

                                if (tileTypes[index] == 60 || tileTypes[index] == 61) {
                                    if (!alerted) {
                                        if ((states[clipX] != 17) && (states[clipX] != 15)) {
                                            groupSizes[clipX] = 400;
                                            states[clipX] = 14;
                                        }
                                    }

                                    if (alerted) {
                                        if ((states[clipX] == 17) || (states[clipX] == 15)) {
                                            groupSizes[clipX] = 400;
                                            states[clipX] = 16;
                                        }
                                    }
                                }
                                if (tileTypes[index] == 90 || tileTypes[index] == 91) {
                                    states[clipX] = 27;
                                    groupSizes[clipX] = 900;
                                }

                                // While alerted, and when transitionStep is not 3, the agent fires and
                                // counts animFrames. After 4 shots the 3/15 handler switches to
                                // cooldown.
                                if ((stateFlags[clipX] & 1) != 0 && transitionStep != 3) {
                                    if (states[clipX] != 16 && states[clipX] != 14) {
                                        if (states[clipX] != 27) {
                                            animFrames[clipX]++;
                                            states[clipX] = (states[clipX] == 17) ? 15 : 3;
                                        }
                                        int shotDirection = (states[clipX] == 27) ? (!facesLeft[clipX] ? 1 : 7) : (!facesLeft[clipX] ? 2 : 6);

                                        int shotX = cellLeft(index) + (!facesLeft[clipX] ? getObjectWidth(index) + 1 :
                                                -1);
                                        int shotY = cellTop(index) + (states[clipX] == 15 ? agentHalfHeight : agentHeight);

                                        int shotDx = facesLeft[clipX] ? ((states[clipX] == 7) ? -204800 : -40960) : ((states[clipX] == 7) ?
                                                204800 : 40960);
                                        int shotFlags = (states[clipX] == 27) ? ((1 << 1) | (1 << 2)) : 0;
                                        spawnShot(shotDirection, shotX, shotY, shotDx, 0, -1, shotFlags);
                                    }
                                } else {
                                    states[clipX] = 4;
                                }
                                selectAnimFrame(facesLeft[clipX], index, clipX);

                                stateFlags[clipX] |= 1;
                                // Alert lasts 3000 time units after the last sighting, and is
                                // cleared below when the timer runs out.
                                attackTimers[clipX] = 3000;
                            }
                        }
                    }
                }
            }

            if ((stateFlags[clipX] & 1) != 0) {
                attackTimers[clipX] -= delta;
                if (attackTimers[clipX] <= 0) {
                    attackTimers[clipX] = 0;
                    stateFlags[clipX] &= ~1;
                    if (states[clipX] == 17) {
                        states[clipX] = 2;
                    }
                }
            }

            // Idle types 19, 60 and 90 go back to patrol state 1 when the player was not seen this
            // tick.
            if (sighted == 0 && states[clipX] != 1 &&
                    (tileTypes[index] == 19 || tileTypes[index] == 60 ||
                            tileTypes[index] == 90)) {
                states[clipX] = 1;
                selectAnimFrame(facesLeft[clipX], index, clipX);
                return;
            }
        }
    }

    // ---- menu commands

    /** Does what an item or soft key with target -1 stands for on the given screen. */
    final void handleCommand(Sprite menu, int screenId, Object cmd) {
        switch (screenId) {
            // menus and settings
            case 0:
            case 17:
                // a language: its texts are read again (table 1 now, tables 0 and the soft keys'
                // labels by the loader's steps 0 and 8), then the main menu
                setLanguage(((Integer) cmd).intValue());
                writeRecords();
                helpLines = loadText(1);
                enqueue(0);
                enqueue(8);
                replaceTop(12);
                break;
            case 3:
                // the title: on to the main menu
                showScreen(5);
                break;
            case 5:
            case 18:
                // Continue (item 0) plays the saved level on; New game (item 1, or yes on 18)
                // starts at level 1. The curtain closes, then the level loads (update).
                if (screenId == 18 || ((Integer) cmd).intValue() == 1) {
                    currentLevel = 1;
                    checkpointStage = 0;
                }
                setTransition(2);
                break;
            case 6: {
                // an unlocked level (the items up to unlockedLevel), from its start
                int chosen = ((Integer) cmd).intValue();
                if (chosen <= unlockedLevel) {
                    currentLevel = chosen + 1;
                    checkpointStage = 0;
                    setTransition(2);
                }
                break;
            }
            case 7:
            case 40:
                if (screenId == 7 && ((Integer) cmd).intValue() == 0) {
                    showScreen(17);
                } else if (screenId == 7 || cmd instanceof Integer && ((Integer) cmd).intValue() == 3) {
                    // sound on or off; the screen is built again with the other label
                    setOptionEnabled(!optionEnabled);
                    writeRecords();
                    showScreen(screenId);
                } else {
                    // Resume, or the right soft key: play goes on
                    popValue();
                }
                break;
            case 2:
                if (getTopValue() == 13) {
                    // the interruption is over: back to the state, and the screen, it paused
                    popValue();
                    if (getTopValue() == 5) {
                        showScreen(motionAnimation);
                    }
                } else {
                    // yes: the level is left for the menus
                    popValue();
                    saveGame();
                    replaceTop(3);
                }
                break;
            case 41:
                // yes: the level starts again
                popValue();
                requestRestart();
                break;
            case 9:
                // yes: the phone opens the game catalog's address
                try {
                    AppHolder.midlet.platformRequest(AppHolder.midlet.getAppProperty("UNITYGAMECATALOGURL"));
                } catch (Exception e) {
                    // a phone that cannot open it stays in the game
                }
                showScreen(5);
                break;
            case 16:
                // yes: the program ends
                AppHolder.midlet.destroyApp(true);
                AppHolder.midlet.notifyDestroyed();
                break;
            case 13:
            case 14:
            case 15:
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
                // a text read: FIRE goes back where the right soft key goes
                showScreen(((int[]) menu.state[0])[4]);
                break;


            // high scores and name entry (1, 19, 20, 10, 11, 21)
            case 1:
                // Yes, No or FIRE end the countdown: the next tick (every 1000 ms) decides as
                // its end does
                dialogTimer = 1;
                tickTime = 1000;
                break;
            case 21:
                showScreen(19);
                break;
            case 19:
                if (cmd == noLabel) {
                    // no name typed: the score goes in under the name kept, or the default
                    setName(getNameChars(false), leftLabelId);
                    showRank();
                } else {
                    inputText = getNameChars(true);
                    activeKey = -1;
                    keyCharIndex = 0;
                    composing = false;
                    // in state 5 the keypad's 2, 4, 5, 6 and 8 type letters on screen 20
                    replaceTop(5);
                    showScreen(20);
                }
                break;
            case 20:
                if (cmd == clearLabel) {
                    deleteChar();
                } else if (cmd == backLabel) {
                    showScreen(19);
                } else {
                    // the letter still being picked is taken as it stands
                    activeKey = -1;
                    composing = false;
                    nameChars = inputText;
                    setName(inputText, leftLabelId);
                    showRank();
                }
                break;
            case 11:
                showScreen(isConnected() ? 24 : 4);
                break;
            case 10:
                showScreen(5);
                break;

            // online (23-45)
            case 23:
                // cancel: the exchange runs on, but no longer moves the screen on
                if (cmd == cancelExchangeLabel) {
                    showScreen(dialogTimer);
                }
                break;
            case 24:
                // item 0 (or the left soft key on it) sends the score under the login form's
                // name, which is asked for first when empty; item 1 opens the login form. In
                // state 5 the keypad's 2, 4, 5, 6 and 8 type letters on screen 26
                replaceTop(5);
                if ((cmd instanceof Integer ? ((Integer) cmd).intValue() : menu.itemIds[menu.getSelectedIndex()]) != 0) {
                    setState(26);
                    break;
                }
                submitPending = true;
                if (inputText.length == 0) {
                    setState(26);
                } else {
                    showConnectScreen(35, 28);
                    worker.start(this);
                }
                break;
            case 25:
                setState(26);
                break;
            case 26:
            case 27:
                // the right soft key clears a character while the field has text, else goes back;
                // OK asks for a missing name, then a missing password (CNG, SPR, NXT), then logs
                // in: the exchange sends a pending score and brings the ranking
                if (cmd == clearLabel) {
                    if (screenId == 26) {
                        deleteChar();
                    } else {
                        deleteDigit();
                    }
                } else if (cmd == backLabel) {
                    showScreen(36);
                } else if (inputText.length == 0) {
                    setState(26);
                } else if (passwordText.length == 0 && (getMode().equals("CNG") || getMode().equals("SPR")
                        || getMode().equals("NXT"))) {
                    setState(27);
                } else {
                    showConnectScreen(35, 28);
                    worker.start(this);
                }
                break;
            case 30:
            case 45:
                showScreen(dialogTimer >= 0 ? dialogTimer : 36);
                break;
            case 31:
                categorySlot = ((Integer) cmd).intValue();
                showScreen(32);
                break;
            case 32:
                // the confirmed category is the ranking's from now on
                worker.category = categorySlot;
                showConnectScreen(35, 33);
                worker.start(this);
                break;
            case 33:
                showScreen(31);
                break;
            case 36:
                switch (((Integer) cmd).intValue()) {
                    case 0:
                        // the score goes with the ranking's exchange, as on screen 24
                        submitPending = true;
                        if (inputText.length == 0) {
                            setState(26);
                        } else {
                            showConnectScreen(35, 28);
                            worker.start(this);
                        }
                        break;
                    case 1:
                        showScreen(31);
                        break;
                    case 2:
                        showScreen(25);
                        break;
                    case 3:
                        if (getMode().equals("CNG")) {
                            showScreen(37);
                        } else {
                            showConnectScreen(38, 39);
                            worker.start(this);
                        }
                        break;
                }
                break;
            case 37:
                showConnectScreen(38, 39);
                worker.start(this);
                break;
            case 28:
            case 35:
            case 38:
            case 39:
                showScreen(36);
                break;

        }
    }

    /**
     * Reads table t (0: ids 1-43, 1: ids 44-139, 2: ids 140 on) of the current language's texts
     * from its file (langPath), a UTF-8 text with one line "id=text" a text; "\n" in a text
     * breaks it. An id the file leaves out is an empty text.
     */
    final char[][] loadText(int t) {
        int first = t == 0 ? 1 : t == 1 ? 44 : 140;
        int last = t == 0 ? 43 : 139;
        int start = 0;
        for (int i = 0; i < languageIndex; i++) {
            start = langPath.indexOf('/', start + 1);
        }
        int end = langPath.indexOf('/', start + 1);
        java.util.Hashtable texts = new java.util.Hashtable();
        try {
            java.io.InputStreamReader in = new java.io.InputStreamReader(
                    Sprite.openStream(langPath.substring(start, end == -1 ? langPath.length() : end)), "UTF-8");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                if (c == '\n' || c == -1) {
                    int equals = line.toString().indexOf('=');
                    int id = equals > 0 ? Integer.parseInt(line.toString().substring(0, equals)) : 0;
                    if (id >= first && (t == 2 || id <= last)) {
                        StringBuffer text = new StringBuffer();
                        for (int i = equals + 1; i < line.length(); i++) {
                            boolean newLine = line.charAt(i) == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n';
                            text.append(newLine ? '\n' : line.charAt(i));
                            i += newLine ? 1 : 0;
                        }
                        texts.put(new Integer(id), text.toString());
                        last = Math.max(last, id);
                    }
                    line.setLength(0);
                } else if (c != '\r') {
                    line.append((char) c);
                }
            } while (c != -1);
            in.close();
        } catch (java.io.IOException e) {
            throw new RuntimeException(langPath);
        }
        char[][] table = new char[last - first + 1][];
        for (int i = 0; i < table.length; i++) {
            String text = (String) texts.get(new Integer(first + i));
            table[i] = text == null ? new char[0] : text.toCharArray();
        }
        return table;
    }

    /** The name of language index, as /langs.utf8 lists it. */
    final char[] getLanguageName(int index) {
        int start = 0;
        for (int i = 0; i < index; i++) {
            start = langList.indexOf(',', start) + 1;
        }
        return langList.substring(start, langList.indexOf(',', start)).toCharArray();
    }

    /** The title of achievement topic i: its text (130 + i) up to the colon. */
    final char[] helpTopicTitle(int topic) {
        String text = new String(lookupText(130 + topic, helpLines, 1));
        int colon = text.indexOf(':');
        return (colon == -1 ? text : text.substring(0, colon)).toCharArray();
    }

    /** Shows a text on the status screen (30); its OK goes on to next, -1 for the online menu. */
    void showText(String text, int next) {
        statusText = text.toCharArray();
        dialogTimer = next;
        showScreen(30);
    }

    /**
     * Records the state of the script's sound toggle (toggleState), which plays sound 1 when it
     * turns on and sound 2 when it turns off.
     */
    void mute(boolean on) {
        toggleState = on;
    }

    // ---- saved data

    /**
     * Whether the score (-1: this game's total) stays out of the local table; a score that gets
     * a place is kept for the name entry (leftLabelId, as setName keeps it) with its place for
     * screen 19 (accum, 0 the first).
     */
    final boolean checkScore(int score) {
        if (score == -1) {
            score = sumBestScores();
        }
        int place = 0;
        // as insertScore places it: after the entries it does not beat
        while (place < highScores.length && score <= highScores[place]) {
            place++;
        }
        if (place == highScores.length) {
            return true;
        }
        leftLabelId = score;
        accum = place;
        return false;
    }

    /** Shows the table after a name entry, on the entry just made (setName's rank). */
    private void showRank() {
        selectIndex(cursorCol2 - 1);
        showScreen(11);
    }

    /**
     * Keeps the game at the level and stage it is at (won or left), so that Continue and Level
     * select appear on the main menu, and writes the records; a game won to its end (level 0)
     * keeps none.
     */
    final void saveGame() {
        savedLevelText = (currentLevel == 0 ? "" : Integer.toString(currentLevel)).toCharArray();
        writeRecords();
    }

    // ---- screen states and the loader queue
    int[] topStack = new int[8];
    int topCount;

    final int getTopValue() {
        return topCount == 0 ? 0 : topStack[topCount - 1];
    }

    final void pushValue(int top) {
        topStack[topCount++] = top;
        startTop(top, -1);
    }

    /** Takes the pushed state (a pause, an interruption) off, back to the one under it. */
    final void popValue() {
        topCount--;
    }

    final void replaceTop(int top) {
        int old = getTopValue();
        if (topCount == 0) {
            topCount = 1;
        }
        topStack[topCount - 1] = top;
        startTop(top, old);
    }

    /** Queues the loader steps of a loading state, or shows the first screen of a menu state. */
    private void startTop(int top, int old) {
        switch (top) {
            case 0:
                enqueue(9);
                enqueue(1);
                break;
            case 1:
                enqueue(6);
                enqueue(7);
                enqueue(0);
                enqueue(8);
                enqueue(2);
                enqueue(3);
                enqueue(4);
                // the online worker only where online is offered
                if (isConnected()) {
                    enqueue(5);
                }
                break;
            case 10:
                for (int step = 10; step <= 14; step++) {
                    enqueue(step);
                }
                break;
            case 5:
                showScreen(old != 1 ? 5 : hasLanguageChoice() && languageIndex < 0 ? 0 : 4);
                break;
            case 6:
                dialogTimer = 10;
                showScreen(1);
                break;
            case 7:
                showScreen(40);
                break;
            case 13:
                showScreen(2);
                break;
        }
    }

    /** Load progress as a fraction of 4096, or -4096 when nothing is left to load. */
    final int getLoadProgress() {
        return loadStepCount == 0 ? -4096 : (loadStepTotal - loadStepCount << 12) / loadStepTotal;
    }

    final void setLanguage(int index) {
        languageIndex = index;
    }

    // ---- play
    /** The first object slot of each stage. */
    int[] rowStarts;
    /** The mirror table of the level: each mirrored tile's base tile and its transform. */
    byte[] mirrorTiles;
    byte[] mirrorFlags;
    /** Tiles from this number on are mirrored tiles (the tile count of the active tileset). */
    int mirrorBase;
    /** The levels won. */
    boolean[] doneFlags;
    /** adjustPositions: each point still moves. */
    boolean[] slotActive;
    /** Per agent: collision cut its last step short. */
    boolean[] blocked;
    /** The player's animation flag shown now. */
    int shownAnimation;
    /** The order that began the running script, -1 none. */
    int currentOrderPc;
    /** The enemy the player's last move touched, -1 none. */
    int hitIndex;
    /** Phase of the swinging layers (25735 a turn). */
    int swingPhase;
    /** A view margin still moved in the last layout. */
    boolean changed;
    /** flushDelayed: time held back while the charge is held. */
    int heldTime;
    boolean dashLeft;
    /** startMove: time in the move, its length, and the player state that follows it. */
    int motionTime;
    int motionDuration;
    int nextScreenType;
    /** startMove walks at walkSpeed; startSlide keeps the vertical speed at its end. */
    boolean walking;
    int walkSpeed;
    /** startSlide: turn around at its end. */
    boolean flipX;
    /** Time left in the closing transition (game mode 3). */
    int modeTimer;
    int afterShotState;
    /** The height at which the player jumped. */
    int stopY;
    /** Order 11 waits for the player to leave its tile instead of a time. */
    boolean waitForLeave;
    boolean flag3;
    /** openMenu: top of the menu's text block. */
    int menuTop;
    int bounceCount;
    int blastKills;
    int stunCount;
    int meleeKills;
    int modeKills;
    /** The tally can scroll up (canScrollUp) or down (canScrollDown). */
    boolean canScrollUp;
    boolean canScrollDown;

    /** Ends the level: 1 won, 2 and 3 failed (the text shown differs). */
    int setState(int state) {
        if (state >= 23) {
            // online screens 23, 26 and 27
            showScreen(state);
            return 0;
        }
        if (levelResult == 0) {
            levelResult = state;
            if (state == 1) {
                // the last stage's counts join the level's, and the tally starts over
                advanceCounters();
                clearStageCounts(-1);
                tallyStep = 0;
                loadTimeout = 0;
            }
        }
        return 0;
    }

    /**
     * One step of the level-end tally (tallyStep 0 to 16): the first step books the level won,
     * steps 2, 5, 8, 11 and 14 count up in update, and the step after each ends its count.
     */
    void advanceTally() {
        loadTimeout = 400;
        switch (tallyStep) {
            case 0: {
                int index = startLevel - 1;
                if (index >= 0 && index < 9) {
                    doneFlags[index] = true;
                    if (getTotalScore() > bestScores[index]) {
                        bestScores[index] = getTotalScore();
                    }
                    if (unlockedLevel < startLevel && startLevel < 9) {
                        unlockedLevel = startLevel;
                    }
                }
                currentLevel = startLevel < 9 ? startLevel + 1 : 0;
                checkpointStage = 0;
                saveGame();
                tallyCounts = new int[6];
                titleLines = new char[][]{lookupText(144, creditLines, 2)};
                labelsPrimary = tallyLines(145, new char[][]{Integer.toString(startLevel).toCharArray()});
                labelsSecondary = tallyLines(146, null);
                // the panel's window lies between the title box and the soft key bar
                tallyViewHeight = getAvailableHeight() - drawTextBox(null, titleLines, 0) - 3 * getFontHeight()
                        - 10;
                tallyScroll = 0;
                canScrollUp = false;
                canScrollDown = false;
                break;
            }
            case 1:
                ammoText = buildMenuLabels(0);
                break;
            case 2:
            case 5:
            case 8:
            case 11:
            case 14:
                // counting up
                loadTimeout = 1500;
                break;
            case 3:
                tallyCounts[0] = columnCount;
                ammoText = buildMenuLabels(0);
                break;
            case 4:
                infoLines = buildMenuLabels(1);
                break;
            case 6:
                tallyCounts[1] = animationCount;
                infoLines = buildMenuLabels(1);
                break;
            case 7:
                extraLines = buildMenuLabels(2);
                break;
            case 9:
                tallyCounts[2] = armor;
                extraLines = buildMenuLabels(2);
                break;
            case 10:
                levelLabels = tallyLines(147, null);
                break;
            case 12:
                tallyCounts[3] = levelBonus;
                break;
            case 13:
                recordLines = tallyLines(148, null);
                comboLabels = tallyLines(149, null);
                break;
            case 15:
                tallyCounts[4] = getTotalScore();
                tallyCounts[5] = sumBestScores();
                hintLabels = tallyLines(150, null);
                break;
            case 16:
                return;
        }
        tallyStep++;
        if (tallyStep == 16) {
            // the text may be taller than its window: DOWN scrolls it
            tallyTextHeight = (labelsPrimary.length + labelsSecondary.length + ammoText.length + infoLines.length
                    + extraLines.length + levelLabels.length + 1 + recordLines.length + comboLabels.length
                    + hintLabels.length) * getFontHeight() + 4 * getHalfFontHeight();
            canScrollDown = tallyTextHeight > tallyViewHeight;
        }
    }

    /** Text id of table 2 with its params, in lines as wide as the tally's panel. */
    private char[][] tallyLines(int id, char[][] params) {
        return BaseCanvas.wrapText(font, lookupText(id, creditLines, 2), getInnerWidth(), params);
    }

    /** The level's score: kills by kind (25, 15 and 20 points) and the bonus. */
    int getTotalScore() {
        return columnCount * 25 + animationCount * 15 + armor * 20 + levelBonus;
    }

    /** The best scores of all levels together. */
    int sumBestScores() {
        int sum = 0;
        for (int i = 0; i < bestScores.length; i++) {
            sum += bestScores[i];
        }
        return sum;
    }

    /** Sets the stage's counts (kills, bonus, hits), which advanceCounters adds to the level's, to zero. */
    void clearStageCounts(int unused) {
        jumpCount = 0;
        kind2Kills = 0;
        kind3Kills = 0;
        bonusPoints = 0;
        fuel = 0;
    }

    /** A kill that scores also counts toward the stage's hits. */
    void addPenalty() {
        fuel++;
    }

    /** Achievement i is won (or, while loading, lost); a new one is also marked as changed. */
    void markFlag(int index, boolean on) {
        if (on && !enabledKeys[index]) {
            changedFlags[index] = true;
        }
        enabledKeys[index] = on;
    }

    /** Before a level loads: the player shows no animation yet and the pickups are empty. */
    void resetState() {
        currentSprite = null;
        shownAnimation = 0;
        itemX = new int[10];
        itemY = new int[10];
        itemTimers = new int[10];
        itemStates = new int[10];
        itemKinds = new int[10];
    }

    /** After a level: its tilesets and the player's sprites are released. */
    void clearSpriteArrays() {
        tilesetSprites = null;
        tileWidths = null;
        tileHeights = null;
        baseSprite = null;
        currentSprite = null;
        focusSprite = null;
    }

    void clearEffects() {
        itemX = null;
        itemY = null;
        itemTimers = null;
        itemStates = null;
        itemKinds = null;
    }

    void clearData() {
        rawData = null;
        enemyLevels = null;
        classSheets = null;
        stageFacesLeft = null;
        mirrorTiles = null;
        mirrorFlags = null;
        rowStarts = null;
        targetEntities = null;
        targetDirections = null;
        targetDigits = null;
        pathX = null;
        pathY = null;
    }

    // coordinates: 1 pixel is 1280 units, a cell 40960
    int fromFixed(int value) {
        return value / 1280;
    }

    int toFixed(int pixels) {
        return pixels * 1280;
    }

    // the two views; currentIndex picks one
    void selectView(int view) {
        currentIndex = view;
    }

    int getSizeX() {
        return viewWidths[currentIndex];
    }

    int getSizeY() {
        return viewHeights[currentIndex];
    }

    /** The view's place on the screen. */
    int getOriginX() {
        return originsX[currentIndex];
    }

    int getOriginY() {
        return originsY[currentIndex];
    }

    /** Where the view's x slides to (orders 49, 84 and 85). */
    int getExtentX() {
        return targetOriginsX[currentIndex];
    }

    /** The world pixel row shown at the view's top edge. */
    int getViewTop() {
        return viewTop[currentIndex];
    }

    /** World pixels minus these give screen pixels. */
    int getScrollX() {
        return viewOffsetX[currentIndex];
    }

    int getScrollY() {
        return viewOffsetY[currentIndex];
    }

    /** The point the camera centres on. */
    int getCameraX() {
        return cameraX[currentIndex];
    }

    int getCameraY() {
        return cameraY[currentIndex];
    }

    /** The camera's target (setCameraMode 2 and 3 move to it); clamped to the stage's bounds when asked. */
    void setCameraTargetX(int x, boolean clamp) {
        cameraTargetX[currentIndex] = clamp ? Math.max(minBound, Math.min(maxBound, x)) : x;
    }

    void setCameraTargetY(int y, boolean clamp) {
        cameraTargetY[currentIndex] = clamp ? Math.max(minBoundY, Math.min(maxBoundY, y)) : y;
    }

    /** The camera reached its target. */
    boolean hasCameraArrived() {
        return enabledFlags[currentIndex];
    }

    /** The camera's lead from the point it follows, in pixels. */
    void setShiftX(int pixels) {
        cameraLeadX[currentIndex] = toFixed(pixels);
    }

    void setShiftY(int pixels) {
        cameraLeadY[currentIndex] = toFixed(pixels);
    }

    /** The camera keeps within the current stage. */
    void updateCameraBounds() {
        int[] bounds = cellBounds(currentStage);
        minBound = bounds[0];
        minBoundY = bounds[1];
        maxBound = bounds[2];
        maxBoundY = bounds[3];
    }

    /** Shakes the camera by up to x and y units for ms milliseconds. */
    void startShake(int x, int y, int ms) {
        shakeRangeX = x;
        shakeRangeY = y;
        shakeTime = ms;
    }

    /** The views' arrays, both views on the whole screen. */
    void initLayout() {
        followTargets = new int[]{-1, -1};
        enabledFlags = new boolean[2];
        super.screenWidth = screenWidth;
        super.screenHeight = screenHeight;
        selectView(1);
        restoreCamera();
        selectView(0);
        restoreCamera();
    }

    /** A new stage: the mirrored tiles of its active tileset, and the whole screen for its view. */
    void updateLayout() {
        int tileset = layerTilesets[layerStarts[currentStage] + activeIndex[currentStage]];
        Image image = tilesetSprites[tileset].image;
        mirrorBase = image.getWidth() / tileWidths[tileset] * (image.getHeight() / tileHeights[tileset]);
        restoreCamera();
    }

    /** The current view on the whole screen again. */
    void restoreCamera() {
        approachMode = 0;
        anchorX = 0;
        bottomPad = 0;
        leftLabelId = 0;
        comboCount = 0;
        originsX[currentIndex] = 0;
        originsY[currentIndex] = 0;
        targetOriginsX[currentIndex] = 0;
        targetOriginsY[currentIndex] = 0;
        viewWidths[currentIndex] = screenWidth;
        viewHeights[currentIndex] = screenHeight;
    }

    /** Clips drawing to the view and to the stage's active layer. */
    void clipToCell(Graphics g, int stage) {
        int layer = layerStarts[stage] + activeIndex[stage];
        g.setClip(getOriginX(), getOriginY(), getSizeX(), getSizeY());
        g.clipRect(layerX[layer] - getScrollX(), layerY[layer] - getScrollY(), cellWidths[layer] << 5,
                cellHeights[layer] << 5);
    }

    /** Where a stage lies, in cells from the current one. */
    int cellXOf(int stage) {
        return stageOffsetX[stage];
    }

    int cellYOf(int stage) {
        return stageOffsetY[stage];
    }

    /** A speech box sits this far below the top of its corner. */
    int getFrameHeight() {
        return getFontHeight();
    }

    /** Sets the soft key labels of play: the right one is text id, the left one the current command. */
    void applyLabels(int id, char[][] table, int textTable) {
        super.rightLabel = lookupText(id, table, textTable);
    }

    // the stage's objects: rowStarts[stage] on, headCount, bodyCount, keyCount and extraCount of them;
    // an object's position is the middle of its bottom edge
    int stageObjectCount(int stage) {
        return headCount[stage] + bodyCount[stage] + keyCount[stage] + extraCount[stage];
    }

    /** The agent slot of an object of the current stage (head objects, extra slots, the last one), or -1. */
    int indexOf(int index) {
        int stage = currentStage;
        if (index >= rowStarts[stage] && index < rowStarts[stage] + headCount[stage]) {
            return index - rowStarts[stage];
        }
        if (index >= extraStart[stage] && index < extraStart[stage] + extraCount[stage]) {
            return headCount[stage] + index - extraStart[stage];
        }
        return index == tileFlags.length - 1 ? headCount[stage] + extraCount[stage] : -1;
    }

    int cellLeft(int index) {
        return posX[index] - (getObjectWidth(index) >> 1);
    }

    int cellTop(int index) {
        return posY[index] - getObjectHeight(index);
    }

    /** An object's width: the player's for people, a cell for slopes, else its sprite's frame. */
    int getObjectWidth(int index) {
        switch (tileTypes[index]) {
            case 18: case 19: case 20: case 22: case 28: case 60: case 61: case 74: case 76: case 85: case 90:
            case 91: case 125:
                return 24576;
            case 31: case 92: case 106: case 108:
                return CELL;
        }
        Sprite sprite = sprites[index];
        return sprite == null || sprite.animIndex == -1 ? CELL
                : toFixed(sprite.templateSprite.getMetrics()[3 + 7 * sprite.frameIndex + 2]);
    }

    int getObjectHeight(int index) {
        switch (tileTypes[index]) {
            case 18: case 19: case 20: case 22: case 28: case 60: case 61: case 74: case 76: case 85: case 90:
            case 91: case 125:
                return 45056;
            case 31: case 92: case 106: case 108:
                return CELL;
        }
        Sprite sprite = sprites[index];
        return sprite == null || sprite.animIndex == -1 ? CELL
                : toFixed(sprite.templateSprite.getMetrics()[3 + 7 * sprite.frameIndex + 3]);
    }

    /** The first object from start on with a flag of mask that overlaps the cell, or -1. */
    int findObject(int mask, int col, int row, int start) {
        int index = findTileAt(mask, col * CELL, row * CELL, CELL, CELL, -1, start);
        return index < start ? -1 : index;
    }

    /** Agents in the cell wake up. */
    void activateCell(int col, int row) {
        int index = -1;
        while ((index = findObject(16, col, row, index + 1)) != -1) {
            if (indexOf(index) != -1) {
                activated[indexOf(index)] = true;
            }
        }
    }

    /** The step an object's animation has reached, -1 without one. */
    int getAnimationStep(int index) {
        return sprites[index] == null ? -1 : sprites[index].stepIndex;
    }

    /** Opens or closes an object (door, switch, spawner): its animation turns round and plays once. */
    void toggleObject(int index) {
        Sprite sprite = sprites[index];
        if (sprite != null) {
            sprite.set(sprite.animIndex, sprite.direction == 3 ? 0 : 3, sprite.stepIndex, false);
        }
    }

    /**
     * A hit on an object: an agent takes 20 damage (true when it dies); any other object stops being
     * a target and plays its animation out.
     */
    boolean hitObject(int index, boolean right) {
        if (indexOf(index) != -1) {
            return applyDamage(index, 20, true, right);
        }
        setByteFlag(index, 16, false);
        if (sprites[index] != null) {
            sprites[index].set(sprites[index].animIndex, 0, 0, false);
        }
        return true;
    }

    /** A dead object is no longer a target. */
    void clearSlot(int index) {
        for (int i = 0; i < 5; i++) {
            if (targetEntities[i] == index) {
                targetEntities[i] = -1;
            }
        }
    }

    /** The object target slot holds. */
    int getTargetAt(int slot) {
        return targetEntities[slot];
    }

    /** The level's sheet of each sprite class. */
    int[] getTargetValues() {
        return classSheets;
    }

    /** A charged shot is full after this many milliseconds. */
    int getChargeTime() {
        return 1000;
    }

    // the script: rawData holds the orders, each: opcode, column, row (bytes), then shorts: the
    // next order's id at 3, its own id at 5, enabled at 7, arguments from 9
    int readOrderField(int pos, int field) {
        return field < 3 ? rawData[pos + field] : readShortAt(pos + field);
    }

    void writeShortAt(int pos, int value) {
        rawData[pos] = (byte) (value >> 8);
        rawData[pos + 1] = (byte) value;
    }

    /** No order runs. */
    void resetPointers() {
        orderOffset = -1;
        orderOpcode = -1;
        currentOrderPc = -1;
        orderStarted = false;
    }

    // the player's moves

    /**
     * Moves the player to x, y (state 8, advancePath): at speedX and speedY, or along the animation
     * when followAnimation; then state next. flip turns the player round at the end, keepFall keeps the
     * vertical speed.
     */
    void startSlide(int x, int y, boolean faceLeft, boolean flip, int animation, int speedX, int speedY,
            int next, boolean followAnimation, boolean keepFall, boolean unused) {
        setMoveState(8);
        facingLeft = faceLeft;
        flipX = flip;
        animationFlag = animation;
        slideSpeedX = speedX;
        slideSpeedY = speedY;
        slideNextState = next;
        followingPath = followAnimation;
        walking = keepFall;
        headingLeft = x < pathX[0];
        headingUp = y < pathY[0];
        if (followAnimation) {
            slideX = pathX[0];
            slideY = pathY[0];
            deltaX = x - pathX[0];
            deltaY = y - pathY[0];
            slideLastTick = -1;
        } else {
            slideX = x;
            slideY = y;
        }
    }

    /**
     * Plays animation flag for ms milliseconds (state 10, advanceMotion), then state next; walks at
     * speed while walk.
     */
    void startMove(int ms, int animation, int next, boolean walk, int speed, int unused) {
        setMoveState(10);
        motionTime = 0;
        motionDuration = ms;
        motionAnimation = animation;
        nextScreenType = next;
        walking = walk;
        walkSpeed = speed;
    }

    void clearMotion() {
        velocityX = 0;
        velocityY = 0;
    }

    /** The player stands up. */
    void ensureLayout() {
        if (!alerted) {
            fillQuad(pathX, pathY, pathX[0], pathY[0] - 0x5800, 0x6000, 0xB000);
            alerted = true;
        }
    }

    /** The file of level currentLevel (1 to 9; 0 is no level). */
    String getLevelPath() {
        return "level" + currentLevel;
    }

    /** Loads image path into tilesetSprites[index], cut into columns x rows cells. */
    void loadLayer(int index, String path, int columns, int rows) {
        tilesetSprites[index] = Sprite.create(null, path, null);
        tileWidths[index] = tilesetSprites[index].image.getWidth() / columns;
        tileHeights[index] = tilesetSprites[index].image.getHeight() / rows;
    }
}
