package unnamed;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Runnable {
    static int currentLevel;
    static int level;
    static int lives;
    protected int[] posY;
    protected int[] childIndex;
    protected int[] posX;
    protected int blockCount;
    protected int countB;
    protected int frameCount;
    protected boolean[] blockedX;
    protected boolean[] blockedFlags;
    protected int[] cellWidths;
    protected int[] cellHeights;
    protected byte[] mirrorTiles;
    protected byte[] mirrorFlags;
    private boolean animating;
    private boolean repaintNeeded;
    private boolean paused;
    private int layoutHeight;
    private int[] bufferA;
    private boolean fading;
    private int carry;
    private boolean flashing;
    private boolean boostActive;
    private int[] stateFlags;
    private boolean[] visited;
    private int[] flags2;
    private int[] groupSizes;
    private short[][] tileGrid;
    private int jumpCount2;
    private boolean looping;
    private boolean muted;
    private boolean finished2;
    private Sprite currentSprite;
    private boolean active;
    private int currentOrderPc;
    private int cutoff;
    private boolean autoFire;
    private boolean blinkOn;
    private boolean accelerating;
    private int anchorX;
    private boolean hitFlag;
    private boolean collecting;
    private boolean exploding;
    private int ammo;
    private int animFrame;
    private int flagBits;
    private int bottomPad;
    private int bonusMultiplier;
    private int comboCount;
    private int defaultColor;
    private int idleTimer;
    private int gearTimer;
    private boolean fixedFlag;
    private int bonusPoints;
    private boolean dialogOpen;
    private int jumpCount;
    private boolean finished;
    private boolean charging;
    private int bitState;
    private boolean cameraLocked;
    private int bytesRead;
    private Object cachedFrameA;
    private Object cachedFrameB;
    private Object cachedFrameC;
    private Object cachedFrameE;
    private char[] fillChars;
    private int charCount;
    private int[] hintIds;
    private int hintIndex;
    private int hintTimer;
    private int maxLevel;
    private char[][] labels;
    private Sprite font;
    private Object altStateZ;
    public boolean replayMode;
    Sprite[] bullets;
    int[] itemOffsets;
    int[] bestScores;
    boolean[] doneFlags;
    int gold;
    int reserved;
    int columnCount;
    int animationCount;
    int armor;
    int damageFlash;
    int[] codesF;
    char[][] dialogLines;
    int dialogLine;
    char[][] helpLines;
    int armorLevel;
    int accuracy;
    boolean busy;
    boolean orderStarted;
    int bulletSpeed;
    boolean[] enabledKeys;
    boolean[] changedFlags;
    int bounceCount;
    int[] bossDamage;
    int bonusCount;
    int gridY;
    int attempts;
    int pickupCount;
    int hits;
    int continueCount;
    boolean controlsLocked;
    boolean hidden;
    int gameMode;
    char[][] creditLines;
    boolean vibrating;
    int flashTime;
    int bossHealth;
    int[] pathX;
    int[] pathY;
    Sprite baseSprite;
    int chainCount;
    boolean alerted;
    boolean[] buttonPressed;
    boolean cursorVisible;
    int accum;
    int currentIndex2;
    int[] frameDurations;
    int[] levelIndexes;
    boolean cheatEnabled;

    /**
     * Switches only to a different screen that is not already current, is not -1 and whose field 7
     * is nonzero.
     */
    protected final void switchScreen(int screen, boolean force) {
        if(this.currentOrderPc != screen
            && this.armorLevel != screen
            && screen != -1
            && this.readValue(screen, 7) != 0) {
            int kind = this.readValue(screen, 0);
            // Without force, only kinds 18, 13 and 15 may switch.
            if(force
                || kind == 18
                || kind == 13
                || kind == 15) {
                this.armorLevel = screen;
                // armorLevel and currentOrderPc are kept equal here, and orderStarted is cleared
                // so the new screen starts over.
                this.currentOrderPc = this.armorLevel;
                this.blockCount = kind;
                this.orderStarted = false;
            }
        }
    }

    /**
     * Follows the link in field 3 of the current screen; a 0 link or a failed lookup resets the
     * pointers instead.
     */
    private void advanceScreen() {
        this.busy = false;
        this.orderStarted = false;
        int i = this.readValue(this.armorLevel, 3);
        int next;
        if(i != 0) {
            next = this.findByType(i);
        } else {
            next = -1;
        }

        this.accuracy = 0;
        if(next == -1) {
            this.resetPointers();
        } else {
            this.armorLevel = next;
            this.blockCount = this.readValue(this.armorLevel, 0);
        }
    }

    public final void handleBack() {
        int top = this.getTopValue();
        if(top == 10 || top == 9) {
            this.ensureMode7();
        } else if(top == 2 || top == 5 && (super.menuSelection == 4 || super.menuSelection == 3 || super.menuSelection == 1)) {
            this.charCount = super.menuSelection;
            this.pushValue(13);
        }
    }

    /**
     * With controls locked the value is ignored and bossHealth is pinned at 100.
     */
    protected final void setCooldown(int value) {
        if(!this.controlsLocked) {
            // Mode 2 and block kinds 18 and 77 ignore changes.
            if(this.gameMode != 2 && this.blockCount != 18 && this.blockCount != 77) {
                // A drop below the current value starts a 5000 countdown.
                if(value < this.bossHealth) {
                    this.continueCount = 5000;
                }

                this.bossHealth = value;
            }
        } else {
            this.bossHealth = 100;
        }
    }

    protected final void setScreenType(int chain) {
        this.chainCount = chain;
        switch(chain) {
            case 3:
            case 13:
            case 15:
                this.looping = false;
                this.muted = false;
                this.cutoff = 0;
                break;
        }

        // Passing true clears every flag and skips the per-chain setup.
        this.resetFlags(true);
    }

    protected final void setVibrating(boolean flag) {
        // The 800 flash time starts only when the value actually changes.
        if(this.vibrating != flag) {
            this.flashTime = 800;
        }

        this.vibrating = flag;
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
                        byte[] mirror = mirrorFlags;
                        mirror[i] = (byte) (mirror[i] | 2);
                    }
                    if((flags & 2) == 2) {
                        byte[] mirror = mirrorFlags;
                        mirror[i] = (byte) (mirror[i] | 1);
                    }
                }
            } catch(Exception e) {
                return;
            }
        }
    }

    protected final void drawCursor(Graphics graphics) {
        if(!hidden) {
            int color = this.defaultColor;
            if(currentSprite != null) {
                color = currentSprite.color;
            }
            // The x argument is built from pathX minus a fixed-point offset and getYOffset, and
            // the y argument from pathY and getXOffset plus 10; the axes are crossed as they
            // stand.
            baseSprite.draw(graphics, color, -1, (this.fromFixed(this.pathX[3] - 12288) - this.getYOffset()),
                    ((this.fromFixed(this.pathY[3]) - this.getXOffset()) + 10));
        }
    }

    /**
     * Maps an (x, y) position inside a cell to a flat index, row-major with width
     * cellWidths[index].
     */
    protected final int cellIndex(int group, int offset, int x, int y) {
        // frameDurations[group] holds the start of that group's entries, and offset picks one
        // within it.
        int index = this.frameDurations[group] + offset;
        boolean wrapX = this.blockedX[index];
        boolean wrapY = this.blockedFlags[index];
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
                this.gearTimer++;
                points = 15;
                break;
            case 3:
                points = 20;
                this.bitState++;
                break;
            case 5:
                points = 10;
                break;
        }

        // Bonus points are only added when the previous score came while damageFlash was still
        // positive; the first score in a run adds nothing.
        if(this.damageFlash > 0) {
            this.bonusPoints += points + 10;
        }

        // Every call restarts the window, whatever the kind, including kinds that score 0.
        this.damageFlash = 10000;
    }

    // Appends to a circular buffer, growing it by 10 slots when full.
    private void enqueue(int value) {
        // An empty queue gets a fresh 10-slot buffer, discarding the old one.
        if(this.hintTimer == 0) {
            this.hintIds = new int[10];
            this.hintIndex = 0;
            this.maxLevel = 0;
        }

        int length = this.hintIds.length;
        // hintTimer counts queued items; when it equals the capacity, the buffer is full.
        if(this.hintTimer == length) {
            // Growth unrolls the ring: the part from hintIndex to the end goes first, then the
            // wrapped part, so the oldest item lands at 0. With length 10 and hintIndex 7, slots
            // 7..9 become 0..2 and slots 0..6 become 3..9.
            int tail = length - this.hintIndex;
            int[] grown = new int[length + 10];
            length += 10;
            System.arraycopy(this.hintIds, this.hintIndex, grown, 0, tail);
            System.arraycopy(this.hintIds, 0, grown, tail, this.hintIndex);
            this.hintIds = grown;
            this.hintIndex = 0;
        }

        // The free slot is count places past the head, wrapping at the capacity.
        int slot = (this.hintIndex + this.hintTimer) % length;
        this.hintIds[slot] = value;
        this.hintTimer++;
        // maxLevel is reset only with an empty queue and otherwise keeps counting every insert.
        this.maxLevel++;
    }

    protected final void setName(char[] name, int line) {
        if(!super.inputLocked) {
            if(this.isEditing()) {
                this.dialogLine = line;
                return;
            }

            if(name == null || name.length == 0) {
                name = "DEFAULT".toCharArray();
            }

            this.layoutHeight = this.insertString(name, line);
            this.dialogLine = line;
            if(this.layoutHeight != -1) {
                this.invalidate(-1);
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
            GameScreen.level = stream.readInt();

            int readInt;
            for(i = 0; i < 9; ++i) {
                readInt = stream.readInt();
                this.bestScores[i] = readInt;
            }

            this.columnCount = stream.readInt();
            this.animationCount = stream.readInt();
            this.armor = stream.readInt();
            this.reserved = stream.readInt();
            this.gold = stream.readInt();
            this.cheatEnabled = stream.readBoolean();

            for(i = 0; i < 9; ++i) {
                boolean readBoolean = stream.readBoolean();
                this.doneFlags[i] = readBoolean;
            }

            for(i = 0; i < 10; ++i) {
                // The first boolean of each pair goes through markFlag; save writes enabledKeys at
                // this position.
                this.markFlag(i, stream.readBoolean());
                boolean readBoolean = stream.readBoolean();
                this.changedFlags[i] = readBoolean;
            }

            this.gridY = stream.readInt();
            this.bounceCount = stream.readInt();
            this.pickupCount = stream.readInt();
            this.attempts = stream.readInt();
            this.bonusCount = stream.readInt();
            this.hits = stream.readInt();
            GameScreen.lives = stream.readInt();
            this.fillChars = stream.readUTF().toCharArray();
            // The count read here sizes both dialogLines and codesF; a negative count throws.
            readInt = stream.readInt();
            this.dialogLines = new char[readInt][];
            this.codesF = new int[readInt];

            for(i = 0; i < readInt; ++i) {
                this.dialogLines[i] = stream.readUTF().toCharArray();
                this.codesF[i] = stream.readInt();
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
            stream.writeInt(GameScreen.level);

            int i;
            for(i = 0; i < 9; ++i) {
                stream.writeInt(this.bestScores[i]);
            }

            stream.writeInt(this.columnCount);
            stream.writeInt(this.animationCount);
            stream.writeInt(this.armor);
            stream.writeInt(this.reserved);
            stream.writeInt(this.gold);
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
            stream.writeInt(GameScreen.lives);
            stream.writeUTF(new String(this.fillChars));

            int count;
            // A null codesF is written as count 0 with no entries.
            if(this.codesF != null) {
                count = this.codesF.length;
            } else {
                count = 0;
            }

            stream.writeInt(count);

            for(i = 0; i < (this.codesF != null?this.codesF.length:0); ++i) {
                stream.writeUTF(new String(this.dialogLines[i]));
                stream.writeInt(this.codesF[i]);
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
    public final void handleCommand(String s) {
        // Only this code uses equals; every other code is matched with == and != on references, so
        // those match only when the same String instance is passed in.
        if(s.equals("#3000")) {
            super.nameChars = null;
            this.invalidate(-1);
            return;
        }

        if(s != "#0627") {
            if(s != "#7569") {
                if(s != "#6736") {
                    if(s != "#7287") {
                        // These codes only apply when the top value is 9 and the game mode is 1.
                        if(this.getTopValue() == 9 && this.gameMode == 1) {
                            if(s == "#3245") {
                                this.setState(2);
                                return;
                            }

                            if(s != "#7547") {
                                if(s == "#9464") {
                                    this.setState(1);
                                    return;
                                }

                                if(s == "#0343") {
                                    this.setCooldown(0);
                                    return;
                                }

                                if(s == "#0463") {
                                    boolean locked;
                                    if(!this.controlsLocked) {
                                        locked = true;
                                    } else {
                                        locked = false;
                                    }

                                    this.controlsLocked = locked;
                                    return;
                                }
                            } else if(this.chainCount != 6) {
                                // On the last index this sets state 1; otherwise the level is
                                // reinitialised and the game reset.
                                if(this.currentIndex2 + 1 >= this.frameCount) {
                                    this.setState(1);
                                    return;
                                }

                                this.initLevel(false);
                                this.resetGame();
                            }
                        } else if(this.getTopValue() == 9 && this.gameMode == 2 && this.blockCount == 1 && s == "#8398") {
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
                GameScreen.lives = 8;
                return;
            }

            boolean vibrate;
            if(this.vibrating) {
                vibrate = false;
            } else {
                vibrate = true;
            }

            this.setVibrating(vibrate);
            return;
        }

        boolean replay;
        if(this.replayMode) {
            replay = false;
        } else {
            replay = true;
        }

        this.replayMode = replay;
    }

    /**
     * Every flag is cleared first; autoFire is the one that starts as the inverse of alerted.
     */
    private void resetFlags(boolean keep) {
        this.active = false;
        this.animating = false;
        this.repaintNeeded = false;
        boolean notAlerted;
        if(this.alerted) {
            notAlerted = false;
        } else {
            notAlerted = true;
        }

        this.autoFire = notAlerted;
        this.blinkOn = false;
        this.accelerating = false;
        this.flashing = false;
        this.hitFlag = false;
        this.collecting = false;
        this.exploding = false;
        this.boostActive = false;
        this.fading = false;
        this.finished2 = false;
        if(!keep) {
            switch(this.chainCount) {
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
                    this.blinkOn = true;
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

            boolean wasActive = this.active;
            boolean isAlerted = this.alerted;
            boolean notPressed;
            if(!this.buttonPressed[6]) {
                notPressed = true;
            } else {
                notPressed = false;
            }

            // active survives only when alerted is set and button 6 is not pressed, and
            // boostActive needs alerted too.
            this.active = wasActive & isAlerted & notPressed;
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
                Integer.toString(this.levelIndexes[kind]).toCharArray(), Integer.toString(bonus).toCharArray()
        };

        return BaseCanvas.formatText(this.font, this.getText(152, this.creditLines, 2), this.getInnerWidth(), text);
    }

    protected final Sprite buildDialog(int kind, int extra) {
        switch(kind) {
            case 12:
                this.beginMenu(kind, -2, this.getText(12, this.labels, 0), -2, extra, this.cachedFrameA,
                        this.altStateZ);
                this.addItem(kind, 1, this.getText(24, this.labels, 0), null, 14);
                this.addItem(kind, 8, this.getText(53, this.helpLines, 1), null, 15);
                return this.endMenu();
            case 13:
                return this.buildPanel(kind, -10, this.labels, 0, -1, null, extra);
            case 14:
                // Only the first entry is filled; the second stays null.
                char[][] text = new char[2][];
                text[0] = (char[]) this.cachedFrameE;
                return this.buildPanel(kind, -10, this.labels, 0, 33, text, extra);
            default:
                return null;
        }
    }

    public final Sprite openMenu(int kind) {
        int top = this.getTopValue();
        int prevMode = super.currentMenu.getType();
        Sprite result = null;
        // Tops 1 and 3 to 6 build a screen, 7 and 10 build overlay menus and 13 a single-item
        // menu; any other top leaves result null and the call to getType below throws.
        if(top != 1 && top != 3 && top != 4 && top != 5 && top != 6) {
            if(top != 7 && top != 10) {
                if(top == 13) {
                    this.beginMenu(2, -3, this.getText(2, this.labels, 0), -3, -3, null, null);
                    this.addItem(2, 0, this.getText(44, this.helpLines, 1), null, -1);
                    result = this.endMenu();
                }
            } else {
                result = super.currentMenu;
                switch(kind) {
                    case 2:
                        this.beginMenu(2, -3, null, -1, 40, this.cachedFrameB,
                                this.cachedFrameC);
                        this.addItem(2, 0, this.getText(141, this.creditLines, 2), null, -4);
                        result = this.endMenu();
                        break;
                    case 14:
                        result = this.buildDialog(kind, 40);
                        break;
                    case 40:
                        this.beginMenu(40, -2, this.getText(2, this.labels, 0), -2, -1, this.cachedFrameA,
                                this.altStateZ);
                        this.addItem(40, 0, this.getText(1, this.labels, 0), null, -1);
                        this.addItem(40, 1, this.getText(140, this.creditLines, 2), null, 2);
                        char[] text;
                        if(!super.optionEnabled) {
                            text = this.getText(15, this.labels, 0);
                        } else {
                            text = this.getText(14, this.labels, 0);
                        }

                        this.addItem(40, 3, text, null, -1);
                        this.addItem(40, 1, this.getText(24, this.labels, 0), null, 14);
                        this.addItem(40, 5, this.getText(142, this.creditLines, 2), null, 41);
                        result = this.endMenu();
                        break;
                    case 41:
                        this.beginMenu(41, -3, null, -1, 40, this.cachedFrameB,
                                this.cachedFrameC);
                        this.addItem(41, 0, this.getText(143, this.creditLines, 2), null, -4);
                        result = this.endMenu();
                }
            }
        } else {
            result = this.buildScreen(kind);
        }

        switch(result.getType()) {
            case -10:
            case -3: {
                int width;
                if(result.getLines() != null) {
                    // The height reserved is one font height plus 3 pixels of gap per line: 4
                    // lines of a 12-pixel font give 60.
                    width = this.font.getHeight() * result.getLines().length + 3 * result.getLines().length;
                } else {
                    width = 0;
                }

                int glyph = this.font.getHeight();
                // bulletSpeed here holds the top y of the text block, one glyph above the reserved
                // lines.
                this.bulletSpeed = super.screenHeight - glyph - width;
                break;
            }
            case -9:
            case -8: {
                int width;
                if(result.getLines() != null) {
                    width = this.measureText(null, result.getLines(), 0) + this.getFontHeight() + 3;
                } else {
                    width = 0;
                }

                if(result.getType() != -9) {
                    this.bulletSpeed = this.getMenuBottom() - width;
                } else {
                    int offset = this.slotOffset(2);
                    this.bulletSpeed = super.screenHeight - width - offset;
                }
                break;
            }
            case -5:
            case -4:
            case -2: {
                int width;
                if(result.getLines() != null) {
                    width = this.font.getHeight() * result.getLines().length + 3 * result.getLines().length;
                } else {
                    width = 0;
                }

                int glyph = this.font.getHeight();
                this.bulletSpeed = super.screenHeight - width - glyph;
            }
        }

        // The previous menu is closed unless its type is -1, -2, -4 or -5.
        if(prevMode != -1 && prevMode != -2 && prevMode != -4 && prevMode != -5) {
            this.closeMenu();
        }

        // Types -1, -2, -4 and -5 get no item layout; -8 and -9 use the full height with the font
        // advance, the rest leave two font heights of room.
        if(result.getType() == -1 || result.getType() == -2 || result.getType() == -4 || result.getType() == -5) {
        } else if(result.getType() != -8 && result.getType() != -9) {
            int pad = 2 * this.font.getHeight();
            this.layoutMenu(this.bulletSpeed - pad, result.getItems(), this.getFontHeight(), 0, false);
        } else {
            this.layoutMenu(this.bulletSpeed, result.getItems(), this.getFontAdvance(), 0, false);
        }

        return result;
    }
}
