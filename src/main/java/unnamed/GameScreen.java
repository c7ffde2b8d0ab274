package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameScreen extends BaseCanvas
        implements Runnable {
    static int frameCounter;
    static int currentLevel;
    static int level;
    protected byte[] tileFlags;
    protected byte[] tileTypes;
    protected int[] tileValues;
    protected int blockCount;
    protected int countB;
    protected boolean paused2;
    protected Sprite[] sprites2;
    protected int[] itemIds;
    protected int[] itemCounts2;
    private boolean paused;
    private int[] bufferA;
    private int[] bufferB;
    private int carry;
    private int coinCount;
    private int cursorCol2;
    private boolean accelHeld;
    private int[] extraValues;
    private boolean[] visited;
    private int[] flags2;
    private int[] groupSizes;
    private short[][] tileGrid;
    private int[] baseX;
    private boolean dragging;
    private int scrollX;
    private int scrollY;
    private int cursorY;
    private int cursorX;
    private boolean selecting;
    private int animFrame;
    private int leftLabelId;
    private int flagBits;
    private int bonusMultiplier;
    private int comboCount;
    private int idleTimer;
    private int gearTimer;
    private int baseRow;
    private int blinkTimer;
    private int bonusPoints;
    private int bitState;
    private int waveCount;
    private boolean moving;
    private int headerSize;
    private Object optionLabel;
    private Object continueLabel;
    private Object confirmLabel;
    private Object backCommand;
    private Object infoLabel;
    private Object alternateCommand;
    private Object aboutObject;
    private Object returnLabel;
    private char[] labelChars;
    private char[] bottomText;
    private char[] fillChars;
    private int charIndex;
    private Image logoImage;
    private Image backImage;
    private Random random;
    private int[] hintIds;
    private int hintIndex;
    private int hintTimer;
    private int loadProgress;
    private char[][] menuText;
    private Sprite font;
    private Sprite numberFont;
    private Image backgroundImage;
    private Object startLabel;
    private Object exitLabel;
    public boolean compactMode;
    Sprite[] spriteSet;
    Sprite[] bullets;
    int[] hitCounts;
    int[] itemValues;
    int[] itemOffsets;
    int selectedSlot;
    Sprite markerSprite;
    boolean hasSelection;
    boolean forcedSelect;
    int[] bestScores;
    boolean[] doneFlags;
    int gold;
    int pointsLimit;
    int columnCount;
    int animationCount;
    int armor;
    int damageFlash;
    boolean cancelHeld;
    String langList = "";
    String langPath = "";
    int[] scoreValues;
    char[][] dialogLines;
    char[][] helpLines;
    Image backgroundImage2;
    int messageType;
    int dialogTimer;
    Sprite focusSprite2;
    Sprite cursorSprite;
    int levelScore;
    int[] scoreTable;
    int accuracy;
    boolean busy;
    boolean[] enabledKeys;
    boolean[] changedFlags;
    int frameIndex;
    boolean[] laneActive;
    int bonusTimer;
    int dropTimer;
    int[] laneSpanA;
    int[] pathX;
    int[] pathY;
    int[] pathDx;
    int[] pathDy;
    int[] pathSteps;
    int spawnX;
    int spawnY;
    int laneIndex;
    int[] gemIds;
    int[] gemValues;
    int[] heightsByIndex;
    int[] laneStateA;
    int[] laneFlagA;
    int[] laneCountA;
    int[] laneOriginA;
    int[] laneWidthA;
    int[] laneHeightA;
    int[] laneSpeedA;
    int[] laneDelayA;
    int[] originsX;
    int[] laneTimerA;
    int[] extentsX;
    int[] laneStepA;
    int[] laneTopA;
    int[] laneBottomA;
    int[] laneEdgeA;
    int[] laneSlotA;
    int[] laneRowA;
    int[] beamIds;
    int gameMode;
    char[][] creditLines;
    Image[] fadeFrames;
    boolean bombActive;
    boolean alternateFlag;
    boolean slowMotion;
    int flashTime;
    int deathTimer;
    int energy;
    Sprite playerSprite;
    boolean flipped;
    boolean ready;
    boolean waveActive;
    int stageIndex;
    char[][] ammoText;
    char[][] infoLines;
    char[][] nameLines;
    boolean hasTopRule;
    boolean charging2;
    int chargeLevel;
    int barHeight;
    int chargeMax;
    int comboStep;
    int[] levelIndexes;
    int loadTimeout;
    Sprite cursor;
    int startLevel;
    int levelResult;
    boolean allStagesDone;
    int[] enemyScores;
    int[] enemyDelays;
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
            if (this.hintTimer > 0) {
                long l2 = System.currentTimeMillis();
                // pending loading steps run in turn, for at most 100 ms per call
                do {
                    // Steps are taken from hintIds in ring order; hintTimer counts how many
                    // remain, so the same list can be run more than once if hintTimer exceeds its
                    // length.
                    int step = this.hintIds[this.hintIndex];
                    switch (step) {
                        case 1: {
                            this.random = new Random(System.currentTimeMillis());
                            this.logoImage = Sprite.loadImage("?02?");
                            this.backImage = Sprite.loadImage("?03?");
                            this.readTileFlags((DataInputStream) null);
                            Image[] arrimage = new Image[3];
                            for (int i2 = 0; i2 < arrimage.length; ++i2) {
                                // Alpha of each fade frame: (i+1)*128/3, giving 42, 85 and 128 for
                                // the three frames, placed in the top byte with black RGB.
                                int n2 = ((1 + i2 << 7) / arrimage.length & 255) << 24;
                                // 19200 = 120 * 160, one ARGB value per pixel of the fade image.
                                int[] arrn = new int[19200];
                                for (int i3 = 0; i3 < arrn.length; ++i3) {
                                    arrn[i3] = n2;
                                }
                                arrimage[i2] = Image.createRGBImage(arrn, 120, 160, true);
                            }
                            this.fadeFrames = arrimage;
                            this.menu = new Sprite(false);
                            this.sliderIndex = -1;
                            this.sliderData = new short[40];
                            this.setTransition(6);
                            this.fillChars = new char[0];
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
                            this.textInput = new char[0];
                            this.numberInput = new char[0];
                            this.maxDigits = 10;
                            this.maxTextLength = 15;
                            // This second assignment wins, so the text limit in force is 8
                            // characters.
                            this.maxTextLength = 8;
                            this.dialogLines = new char[10][];
                            this.scoreValues = new int[10];
                            int n3 = this.countSlots();
                            // The default table is seeded only when no slots are stored yet;
                            // otherwise this step ends here.
                            if (n3 != 0) break;
                            this.insertString("BEN".toCharArray(), 7000);
                            this.insertString("PAT".toCharArray(), 6000);
                            this.insertString("JON".toCharArray(), 5000);
                            this.insertString("TAUF".toCharArray(), 4000);
                            this.insertString("SAM".toCharArray(), 3000);
                            this.insertString("ROB".toCharArray(), 2500);
                            this.insertString("JON".toCharArray(), 2000);
                            this.insertString("ALEX".toCharArray(), 1500);
                            this.insertString("CHRIS".toCharArray(), 1000);
                            this.insertString("DOROTHY".toCharArray(), 500);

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
                            this.focusSprite2 = Sprite.create("?05?", "?04?", (short[]) null);
                            this.cursorSprite = new Sprite(this.focusSprite2, 0, true);
                            break;
                        }
                        case 4: {
                            this.helpLines = this.loadText(1);
                            this.initSprites();
                            break;
                        }
                        case 0: {
                            this.menuText = this.loadText(0);
                            break;
                        }
                        case 3: {
                            // resource name and content type, in pairs
                            String[] ss = {"?013?", "audio/midi", "?06?", "audio/amr", "?09?", "audio/amr", "?08?",
                                    "audio/amr", "?010?", "audio/amr", "?011?", "audio/amr", "?012?", "audio/amr", "", "audio/amr", "",
                                    "audio/amr", "?07?", "audio/midi", "", "audio/midi", "?015?", "audio/midi", "?014?", "audio/midi"};
                            // One player slot per name/type pair, so 13 slots for the 26 entries.
                            this.players = new Player[ss.length >> 1];
                            this.currentPlayer = -1;
                            int i2 = 0;
                            this.playerState = 0;
                            this.playerLock = new Object();
                            for (; i2 < ss.length; i2 += 2) {
                                // Empty names leave their slot null; the comparison is by
                                // reference and matches the "" literals written in this array.
                                if (ss[i2] != "") {
                                    if (this.players[i2 >> 1] == null) {
                                        String s = ss[i2];
                                        int index = Sprite.findResource(s);
                                        byte[] data;
                                        if (index != -1) {
                                            data = Sprite.loadBytes(index);
                                        } else {
                                            data = Sprite.loadBytes(s);
                                        }
                                        int slot = i2 >> 1;
                                        String type = ss[i2 + 1];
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
                                    this.energy = 100;
                                    this.playerSprite = Sprite.create("?57?", "?50?,?51?", (short[]) null);
                                    this.flipped = false;
                                    this.setScreenType(0);
                                    this.setAnimation(1, 0, this.flipped, this.flipped);
                                    break;
                                }
                                case 11: {
                                    this.hasSelection = false;
                                    this.hitCounts = new int[5];
                                    this.itemValues = new int[5];
                                    this.itemOffsets = new int[5];
                                    this.markerSprite = Sprite.create("?511?", "?55?", (short[]) null);
                                    this.laneIndex = 0;
                                    this.gemIds = new int[2];
                                    this.gemValues = new int[2];
                                    this.heightsByIndex = new int[2];
                                    this.laneStateA = new int[2];
                                    this.laneFlagA = new int[2];
                                    this.laneCountA = new int[2];
                                    this.laneOriginA = new int[2];
                                    this.laneWidthA = new int[2];
                                    this.laneHeightA = new int[2];
                                    this.laneSpeedA = new int[2];
                                    this.laneDelayA = new int[2];
                                    this.originsX = new int[2];
                                    this.laneTimerA = new int[2];
                                    this.extentsX = new int[2];
                                    this.laneStepA = new int[2];
                                    this.laneTopA = new int[2];
                                    this.laneBottomA = new int[2];
                                    this.laneEdgeA = new int[2];
                                    this.laneSlotA = new int[2];
                                    this.laneRowA = new int[2];
                                    this.beamIds = new int[2];
                                    this.laneSpanA = new int[2];
                                    this.laneActive = new boolean[2];
                                    this.initLayout();
                                    break;
                                }
                                case 12: {
                                    this.startLevel = currentLevel;
                                    this.stageIndex = level;
                                    boolean bl0 = true;
                                    this.levelResult = 0;
                                    // allStagesDone is true only when all 9 done flags are set.
                                    for (int i2 = 0; i2 < 9; ++i2) {
                                        if (!this.doneFlags[i2]) {
                                            bl0 = false;
                                        }
                                    }
                                    this.allStagesDone = bl0;
                                    String string = this.getLevelPath();
                                    try {
                                        DataInputStream dataInputStream = Sprite.openData(string);
                                        try {
                                            int i4;
                                            // headerSize counts the bytes read: one per byte field
                                            // and two per char, including each '#' terminator.
                                            this.headerSize = 0;
                                            this.enemyLevels = new int[dataInputStream.readByte()];
                                            ++this.headerSize;
                                            for (i4 = 0; i4 < this.enemyLevels.length; ++i4) {
                                                this.enemyLevels[i4] = dataInputStream.readByte();
                                                ++this.headerSize;
                                            }
                                            StringBuffer stringBuffer = new StringBuffer();
                                            char c2;
                                            // Each string is a run of chars closed by '#'; an
                                            // empty run leaves the path unset.
                                            while ((c2 = dataInputStream.readChar()) != '#') {
                                                stringBuffer.append(c2);
                                                this.headerSize += 2;
                                            }
                                            this.headerSize += 2;
                                            if (stringBuffer.length() != 0) {
                                                this.bgPathA = "/" + stringBuffer.toString() + ".png";

                                            }
                                            stringBuffer = new StringBuffer();
                                            while ((c2 = dataInputStream.readChar()) != '#') {
                                                stringBuffer.append(c2);
                                                this.headerSize += 2;
                                            }
                                            this.headerSize += 2;
                                            if (stringBuffer.length() != 0) {
                                                this.bgPathB = "/" + stringBuffer.toString() + ".png";
                                            }
                                            this.enemyDelays = new int[dataInputStream.readByte()];
                                            ++this.headerSize;
                                            for (i4 = 0; i4 < this.enemyDelays.length; ++i4) {
                                                this.enemyDelays[i4] = dataInputStream.readByte();
                                                ++this.headerSize;
                                            }
                                            // Exactly 12 score bytes follow, whatever the counts
                                            // read earlier.
                                            this.enemyScores = new int[12];
                                            for (i4 = 0; i4 < this.enemyScores.length; ++i4) {
                                                this.enemyScores[i4] = dataInputStream.readByte();
                                                ++this.headerSize;
                                            }
                                        } finally {
                                            dataInputStream.close();
                                        }
                                    } catch (Exception levoFullException) {
                                        // read errors are ignored
                                    }
                                    // When reading failed early, enemyLevels may still be null
                                    // here and the next line throws; the whole frame's catch then
                                    // ends the frame.
                                    int n6 = (this.bgPathA != null) ? 1 : 0;
                                    boolean bl = this.bgPathB != null;
                                    // One sprite slot per enemy level, plus one for each
                                    // background path found.
                                    this.sprites2 = new Sprite[this.enemyLevels.length + n6 + (bl ? 1 : 0)];
                                    this.itemIds = new int[this.sprites2.length];
                                    this.itemCounts2 = new int[this.sprites2.length];
                                    for (int i5 = 0; i5 < this.enemyLevels.length; ++i5) {
                                        int n4 = 0;
                                        int n5 = 0;
                                        // Each level type picks its two layer sizes; type 6 falls
                                        // out of the switch without a break, which is harmless as
                                        // it is last. Other values leave both at 0.
                                        switch (this.enemyLevels[i5]) {
                                            case 0: {
                                                n4 = 10;
                                                n5 = 6;
                                                break;
                                            }
                                            case 1: {
                                                n4 = 6;
                                                n5 = 7;

                                                break;
                                            }
                                            case 2: {
                                                n4 = 3;
                                                n5 = 4;

                                                break;
                                            }
                                            case 3: {
                                                n5 = 6;
                                                n4 = 12;

                                                break;
                                            }
                                            case 4: {
                                                n4 = 10;
                                                n5 = 6;

                                                break;
                                            }
                                            case 5: {
                                                n5 = 7;
                                                n4 = 9;

                                                break;
                                            }
                                            case 6: {
                                                n5 = 7;
                                                n4 = 4;
                                            }
                                        }
                                        this.loadLayer(i5, Sprite.imagePaths[this.enemyLevels[i5]], n5, n4);

                                    }
                                    if (n6 != 0) {
                                        this.loadLayer(this.enemyLevels.length, this.bgPathA, n6, n6);
                                        // The second background is loaded only when the first
                                        // exists, and it sits right after it.
                                        if (bl) {
                                            this.loadLayer(this.enemyLevels.length + n6, this.bgPathB, bl ? 1 : 0, bl ? 1 : 0);
                                        }
                                    }
                                    if (this.enemyDelays != null) {
                                        this.bullets = new Sprite[this.enemyDelays.length];
                                        for (int i6 = 0; i6 < this.bullets.length; ++i6) {
                                            this.bullets[i6] = Sprite.create(Sprite.spriteFiles[this.enemyDelays[i6]], Sprite.frameFiles[this.enemyDelays[i6]], (short[]) null);
                                        }
                                    }
                                    // These are needed only while loading, so they are dropped
                                    // once the sprites are built.
                                    this.enemyDelays = null;
                                    this.bgPathB = null;
                                    this.bgPathA = null;
                                    this.loadFrames(this.getLevelPath(), false);
                                    this.buildEntries(this.enemyScores);
                                    // stageIndex is lowered by one before initLevel runs.
                                    --this.stageIndex;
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
                            this.startLabel = this.getText(26, this.menuText, 0);
                            this.exitLabel = this.getText(29, this.menuText, 0);
                            this.optionLabel = this.getText(26, this.menuText, 0);
                            this.continueLabel = this.getText(26, this.menuText, 0);
                            this.confirmLabel = this.getText(27, this.menuText, 0);
                            this.backCommand = this.getText(27, this.menuText, 0);
                            this.infoLabel = this.getText(30, this.menuText, 0);
                            this.alternateCommand = this.getText(28, this.menuText, 0);
                            this.aboutObject = this.getText(26, this.menuText, 0);
                            this.returnLabel = this.getText(27, this.menuText, 0);
                            this.labelChars = this.getText(31, this.menuText, 0);
                            this.bottomText = this.getText(32, this.menuText, 0);
                            break;
                        }
                        case 6: {
                            this.readSettings();
                            break;
                        }
                        case 7: {
                            this.applySettings();
                            break;
                        }
                        case 9: {
                            try {
                                DataInputStream dataInputStream = Sprite.openResource("/langs.utf8");
                                try {
                                    boolean bl = false;
                                    short s2 = dataInputStream.readShort();
                                    for (int i2 = 0; i2 < s2; ++i2) {
                                        String string = dataInputStream.readUTF();
                                        if (bl) {
                                            bl = false;
                                            // Names alternate in the file: an odd entry adds a
                                            // language to langList, and the next one adds its file
                                            // path to langPath. frameCounter counts the languages.
                                            this.langPath = this.langPath + "/text_" + string + ".utf8";

                                            continue;
                                        }
                                        this.langList = this.langList + string + ',';
                                        ++frameCounter;
                                        bl = true;
                                    }
                                } finally {
                                    dataInputStream.close();
                                }
                            } catch (Exception e) {
                                // If the list cannot be read, exactly one language is assumed.
                                frameCounter = 1;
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
                    // The index wraps, and the loop stops once hintTimer runs out or after 100 ms,
                    // whichever comes first.
                    ++this.hintIndex;
                    this.hintIndex %= this.hintIds.length;
                    if (--this.hintTimer <= 0) {
                        this.hintTimer = 0;
                        this.hintIds = null;
                        break;
                    }
                } while (System.currentTimeMillis() - l2 < 100L);
            } else {
                this.loadProgress = 0;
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
                        int n7 = this.sliderIndex << 3;
                        boolean bl = this.sliderData[n7 + 6] == 1;
                        short s2 = this.sliderData[n7 + 0];
                        short s3 = this.sliderData[n7 + 2];
                        short s4 = this.sliderData[n7 + 5];
                        short s5 = this.sliderData[n7 + 4];
                        short s6 = this.sliderData[n7 + 1];
                        boolean bl2 = this.sliderData[n7 + 7] == 1;
                        short value = s2;
                        // Vertical sliders use keys 18/17 and horizontal ones 16/15; the value is
                        // clamped to between 0 and the maximum.
                        if (this.isKeyPressed(bl ? 18 : 16)) {
                            if (s2 < s3) {
                                value = (short) Math.min(s2 + 1, s3);
                            }
                        } else if (this.isKeyPressed(bl ? 17 : 15)) {
                            value = (short) Math.max(s2 - 1, 0);
                        } else if (bl2 && this.isKeyPressed(14)) {
                            if (s2 < s5 - s6) {
                                // Paging adds one step, capped at limit-1. For example, value 3,
                                // step 5, limit 10 gives min(8, 9) = 8.
                                value = (short) Math.min(s2 + s6, s5 - 1);
                            }
                        } else {
                            // With no key pressed, the previous value is kept as it was.
                            s2 = s4;
                        }
                        // slot 5 keeps the value from before the last change
                        this.sliderData[n7 + 5] = s2;
                        this.sliderData[n7 + 0] = value;
                    }

                    if (this.menu.getType() != -4) {

                        if (this.menu.getType() == -5) {

                            if (this.isKeyPressed(15)) {
                                this.cursorLeft();
                            } else if (this.isKeyPressed(16)) {
                                this.cursorRight();
                            } else if (this.isKeyPressed(17)) {
                                this.deleteDigit();
                            } else {
                                for (int i9 = 0; i9 < this.digitChars.length; ++i9) {
                                    if (this.isKeyPressed(0 + i9)) {
                                        char c3 = this.digitChars[i9];
                                        // Digits past maxDigits are dropped, but textChanged still
                                        // fires.
                                        if (this.numberInput.length < this.maxDigits) {
                                            char[] arrc = new char[this.numberInput.length + 1];
                                            System.arraycopy(this.numberInput, 0, arrc, 0, this.numberInput.length);
                                            arrc[this.numberInput.length] = c3;
                                            this.numberInput = arrc;
                                        }
                                        this.textChanged();
                                    }
                                }
                            }
                        } else if (this.menu.getType() != -4 && this.menu.getType() != -5 && this.isKeyPressed(16)) {
                            Sprite sprite = this.menu;
                            char[][][] arrc = sprite.getPages();
                            int[] arrn = (int[]) sprite.state[0];
                            int n7 = arrn[2];
                            if (arrn[1] == -3) {
                                // In scroll mode (-3) only the line offset moves, clamped to the
                                // last line; otherwise the page index wraps around.
                                arrn[7] = Math.min(sprite.getLineCount() - 1, n7 + 1);
                            } else {
                                arrn[2] = n7 + 1 < arrc.length ? n7 + 1 : 0;
                                arrn[7] = sprite.getOffset(arrn[2]);
                            }
                        } else if (this.menu.getType() != -4 && this.menu.getType() != -5 && this.isKeyPressed(15)) {
                            Sprite sprite = this.menu;
                            char[][][] arrc = sprite.getPages();
                            int[] arrn = (int[]) sprite.state[0];
                            int n7 = arrn[2];
                            if (arrn[1] == -3) {
                                arrn[7] = Math.max(0, n7 - 1);
                            } else {
                                arrn[2] = n7 - 1 < 0 ? arrc.length - 1 : n7 - 1;
                                arrn[7] = sprite.getOffset(arrn[2]);
                            }
                        }
                    } else if (this.isKeyPressed(15)) {
                        this.cursorLeft();
                    } else if (this.isKeyPressed(16)) {
                        this.cursorRight();
                    } else if (this.isKeyPressed(17)) {
                        this.deleteChar();
                    } else {
                        for (int i11 = 0; i11 < this.keyChars.length; ++i11) {
                            if (!this.isKeyPressed(0 + i11)) continue;
                            // Pressing a new key starts a new character; pressing the same key
                            // again cycles through that key's letters in place.
                            if (this.activeKey != i11) {
                                if (this.textInput.length < this.maxTextLength) {
                                    this.activeKey = i11;
                                    this.keyCharIndex = 0;
                                    this.composing = true;
                                    char c6 = this.keyChars[i11][this.keyCharIndex];
                                    if (this.textInput.length < this.maxTextLength) {
                                        char[] arrc = new char[this.textInput.length + 1];
                                        System.arraycopy(this.textInput, 0, arrc, 0, this.textInput.length);
                                        arrc[this.textInput.length] = c6;
                                        this.textInput = arrc;
                                    }
                                    this.textChanged();
                                }
                            } else {
                                this.keyCharIndex = (this.keyCharIndex + 1) % this.keyChars[this.activeKey].length;
                                char c7 = this.keyChars[this.activeKey][this.keyCharIndex];
                                // Relies on the last character having been added by this same key;
                                // activeKey is cleared after the timeout.
                                this.textInput[this.textInput.length - 1] = c7;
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
                            this.goBack();
                        } else if (this.isKeyPressed(21)) {
                            Object object = this.leftCommand;
                            if (object != null) {
                                // resolve returns -2 for back, -1 for a command handled in code,
                                // and otherwise a screen id.
                                int n8 = this.menu.resolve(object);
                                if (n8 == -2) {
                                    this.goBack();
                                } else if (n8 == -1) {
                                    this.handleCommand(this.menu, this.screenId, object);
                                } else {
                                    this.showScreen(n8);
                                }
                            }
                        } else if (this.isKeyPressed(22)) {
                            Object object = this.rightCommand;
                            if (object != null) {
                                int n9 = this.menu.resolve(object);
                                if (n9 == -2) {
                                    this.goBack();
                                } else if (n9 == -1) {
                                    this.handleCommand(this.menu, this.screenId, object);
                                } else {
                                    this.showScreen(n9);
                                }
                            }
                        }
                    }
                    this.screenTime += (long) elapsed;
                    this.tickTime += (long) elapsed;
                    int n10 = ((int[]) this.menu.state[0])[5];
                    // state[0][5] holds the screen timeout in ms, and -1 disables it.
                    if (n10 != -1 && this.screenTime >= (long) n10) {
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
                                    if (this.isOnlineEnabled() && screen == 23) {
                                        this.closeDialog();
                                        switch (this.messageType) {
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
                                                int n11 = 82;
                                                // The response code picks which help line is shown;
                                                // any other code falls back to 82.
                                                if (this.getResponseCode().equals("SPR") || this.getResponseCode().equals("NXT")) {
                                                    n11 = 58;
                                                } else if (this.getResponseCode().equals("CNG")) {
                                                    n11 = 78;
                                                }
                                                this.showText(this.getText(n11, this.helpLines, 1).toString(), -1);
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
                    int n11 = ((int[]) this.menu.state[0])[6];
                    // state[0][6] holds the repeating tick period; on screens 3 and 4 each tick
                    // toggles compactMode and rebuilds the screen.
                    if (n11 != -1 && this.tickTime >= (long) n11) {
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
                                            if (this.isOnlineEnabled()) {
                                                // Online with no entries yet starts the worker;
                                                // otherwise the cached entries are shown.
                                                if (this.getEntries(false) == null || this.getEntries(false).length == 0) {
                                                    this.setPosition(24, 4);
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
                    this.cursorSprite.animate(elapsed);
                    // States 6 and 7 mean no transition is running, so the animation code below is
                    // skipped.
                    if (this.transition == 6 || this.transition == 7) {
                        return;
                    }
                    this.transitionTime += elapsed;
                    int n12 = this.getScreenWidth() - 3;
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
                                this.transitionX = n12 * this.transitionTime / 1000;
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
                            this.transitionX = n12 - n12 * this.transitionTime / 1000;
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
                    if (this.getDoorState() == -4096) {
                        this.replaceTop(5);
                    }
                    return;
                }
                case 2: {
                    this.charIndex += elapsed;
                    this.compactMode = true;
                    if (this.getDoorState() == -4096) {
                        // The splash screen stays until 2000 ms have passed or key 14 is pressed,
                        // then its image is dropped.
                        if (this.charIndex > 2000 || this.isKeyPressed(14)) {
                            this.backgroundImage = null;
                            this.replaceTop(5);
                        }
                    }
                    return;
                }
                case 4: {
                    if (this.getDoorState() == -4096) {
                        this.replaceTop(6);
                    }
                    return;
                }
                case 10: {
                    if (this.getDoorState() != -4096) return;
                    this.replaceTop(9);
                    return;
                }
                case 12: {
                    if (this.getDoorState() != -4096) return;
                    this.replaceTop(5);
                    return;
                }
                case 0: {
                    if (this.backgroundImage == null) {
                        this.backgroundImage = Sprite.loadImage("?00?");
                    }
                    if (this.getDoorState() != -4096) return;
                    this.replaceTop(1);
                    return;
                }
                case 8: {
                    this.loadTimeout -= elapsed;
                    if (this.loadTimeout <= 0) {
                        this.advanceTimer();
                    }
                    // Step 16 is the end of the tally; only here do keys leave the screen or move
                    // the charge bar.
                    if (this.comboStep == 16) {
                        if (this.isKeyPressed(21) || this.isKeyPressed(14)) {
                            if (!this.isOnlineEnabled() || this.submitPending) {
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
                        } else if (this.isKeyPressed(15) && this.hasTopRule) {
                            this.charging2 = true;
                            // The bar moves by 15 per press, and its range is 0 to chargeMax -
                            // barHeight.
                            this.chargeLevel -= 15;
                            if (this.chargeLevel <= 0) {
                                this.chargeLevel = 0;
                                this.hasTopRule = false;
                            }
                        } else if (this.isKeyPressed(16) && this.charging2) {
                            if (this.chargeLevel == 0) {
                                this.hasTopRule = true;
                            }
                            this.chargeLevel += 15;
                            int n13 = this.chargeMax - this.barHeight;
                            if (this.chargeLevel >= n13) {
                                this.chargeLevel = n13;
                                this.charging2 = false;
                            }
                        }
                    } else if (this.isKeyPressed(21)) {
                        // Key 21 runs every remaining step up to 16.
                        int n14 = 16 - this.comboStep;
                        for (int i12 = 0; i12 < n14; ++i12) {
                            this.advanceTimer();
                        }
                    } else if (this.isKeyPressed(14)) {
                        // skip ahead to the next multiple of three, or to the end
                        int n15 = this.comboStep < 3 ? 3 - this.comboStep : (this.comboStep < 6 ? 6 - this.comboStep : (this.comboStep < 9 ? 9 - this.comboStep : (this.comboStep < 12 ? 12 - this.comboStep : 16 - this.comboStep)));
                        for (int i13 = 0; i13 < n15; ++i13) {
                            this.advanceTimer();
                        }
                    }
                    // Steps 2, 5, 8, 11 and 14 count their totals up, clamped to their targets;
                    // the text counters go up by 1, the score counters by 100.
                    switch (this.comboStep) {
                        case 2: {
                            int[] arrn = this.levelIndexes;
                            int n16 = 0;
                            ++arrn[n16];
                            if (this.levelIndexes[0] >= this.columnCount) {
                                this.levelIndexes[0] = this.columnCount;
                            }
                            this.ammoText = this.buildMenuLabels(0);
                            break;
                        }
                        case 5: {
                            int[] arrn = this.levelIndexes;
                            int n17 = 1;
                            ++arrn[n17];
                            if (this.levelIndexes[1] >= this.animationCount) {
                                this.levelIndexes[1] = this.animationCount;
                            }
                            this.infoLines = this.buildMenuLabels(1);
                            break;
                        }
                        case 8: {
                            int[] arrn = this.levelIndexes;
                            int n18 = 2;
                            ++arrn[n18];
                            if (this.levelIndexes[2] >= this.armor) {
                                this.levelIndexes[2] = this.armor;
                            }
                            this.nameLines = this.buildMenuLabels(2);
                            break;
                        }
                        case 11: {
                            int[] arrn = this.levelIndexes;
                            int n19 = 3;
                            arrn[n19] = arrn[n19] + 100;
                            if (this.levelIndexes[3] >= this.pointsLimit) {
                                this.levelIndexes[3] = this.pointsLimit;
                            }
                            break;
                        }
                        case 14: {
                            int n20 = this.getTotalScore();
                            int n21 = 4;
                            this.levelIndexes[n21] = this.levelIndexes[n21] + 100;
                            if (this.levelIndexes[4] >= n20) {
                                this.levelIndexes[4] = n20;
                            }
                            int n22 = 5;
                            this.levelIndexes[n22] = this.levelIndexes[n22] + 100;
                            if (this.levelIndexes[5] < this.sumColumns()) break;
                            this.levelIndexes[5] = this.sumColumns();
                        }
                    }

                    return;
                }
                case 9: {
                    int mode = this.gameMode;
                    if (mode != 4 && this.isKeyPressed(22)) {

                        this.openPauseMenu();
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
                            if (this.busy && (this.blockCount == 48 || this.blockCount == 77)) {
                                elapsed = 0;
                            }
                            if (this.busy && this.blockCount == 88 && this.accuracy == -1) {
                                elapsed = 0;
                            }
                            int n51 = -1;
                            int n61 = 0;
                            this.updateAnimations(elapsed);
                            this.updateCells(elapsed);
                            this.updateOrders(elapsed);
                            this.updateState(elapsed);

                            this.hasSelection = false;
                            for (int i25 = 0; i25 < 5; ++i25) {
                                // Only slots with an item whose tile has flag bit 16 count as
                                // candidates.
                                if (this.hitCounts[i25] == -1 || (this.tileFlags[this.hitCounts[i25]] & 16) == 0)
                                    continue;
                                if (this.isKeyDown(this.mapCodeToType(this.itemOffsets[i25]))) {
                                    this.selectedSlot = i25;
                                    this.hasSelection = true;
                                }
                                ++n61;

                                n51 = i25;
                            }
                            // with only one candidate it is always selected
                            if (n61 == 1) {
                                this.forcedSelect = true;
                                this.selectedSlot = n51;
                                this.hasSelection = true;
                            }

                            this.advancePositions(elapsed);


                            if (this.cancelHeld && this.damageFlash > 0) {
                                this.damageFlash -= elapsed;
                            }

                            this.cursor.animate(50);
                            // A manual selection needs its slot to still hold an item; a forced
                            // one does not.
                            if (this.paused2 && this.hasSelection) {
                                if (!this.forcedSelect) {
                                    if (this.hitCounts[this.selectedSlot] != -1) {
                                        this.setMode(6);
                                    }
                                } else {
                                    this.setMode(6);
                                }
                            }

                            // With a bomb active, the motion of layer 1 is updated before layer 0.
                            if (this.bombActive) {
                                this.setMode2(1);
                                this.updateMotion(elapsed);
                            }

                            this.setMode2(0);
                            this.updateMotion(elapsed);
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
                                        this.resetGame();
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
                            if (!this.alternateFlag) {
                                this.updateAnimations(elapsed);
                                this.updateCells(elapsed);
                            }
                            this.setMode2(0);
                            this.updateMotion(elapsed);
                            if (this.bombActive) {
                                this.setMode2(1);
                                this.updateMotion(elapsed);
                                this.setMode2(0);
                            }
                            if (!this.alternateFlag) {
                                this.updateState(elapsed);
                            }
                            this.updateOrders(elapsed);
                            if (!this.alternateFlag) {
                                this.advancePositions(elapsed);
                            }
                            if (mode == 2) break;
                            if (this.deathTimer > 0) {
                                this.deathTimer -= elapsed;
                                break;
                            }
                            if (this.isEnabled()) {
                                this.waveActive = false;
                                this.bombActive = false;
                                this.setScreenState(1);
                            }
                            break;
                        }
                        case 4: {
                            if (this.isKeyPressed(21)) {
                                this.resetPointers();
                                break;
                            }
                            if (!this.isKeyPressed(22)) break;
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
}
