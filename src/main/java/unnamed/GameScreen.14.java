package unnamed;

// ---------- Order system ----------
public final class GameScreen extends BaseCanvas implements Runnable {
    protected int[]  posY;
    protected byte[] tileFlags;
    protected byte[] tileTypes;
    protected int[]  childIndex;
    /**
     * Offsets into rawData per order: +1 and +2 hold the tile column and row, +7 a switch value,
     * +9 onward 16-bit arguments read with readShortAt.
     */
    protected int[]  entryStarts;
    protected byte[] rawData;
    protected int[]  posX;
    protected int blockCount;
    protected int countB;
    protected int cursorA;
    protected int curEntryIndex;
    private boolean active;
    private int[] bufferA;
    private int pendingEffect;
    private int carry;
    private int coinCount;
    private boolean paused;
    private int cursorCol2;
    private boolean[] visited;
    private int baseSpeed;
    private boolean flag3;
    private int[] flags2;
    private int loopIndex;
    private int[] auxValues;
    private int currentLevel2;
    private int focusTarget;
    private int keyMask;
    private boolean finished2;
    private int[] lengths;
    private boolean autoFire;
    private int[] mapRows;
    private boolean muted;
    private int[] nextIndex;
    private int retryCount;
    private boolean looping;
    private int currentOrderPc;
    private int focusParam;
    private int counter;
    private boolean boostActive;
    private boolean bossAlive;
    private int comboCount;
    private int anchorX;
    private boolean pendingAction;
    private int timer;
    private int bonusMultiplier;
    private int bitState;
    private int animFrame;
    private boolean spareFlag;
    private int accumulatedPush;
    private int cooldownTicks;
    private int gearTimer;
    private Object altStateY;
    Sprite[] sprites;
    Sprite[] bullets;
    int[] hitCounts;
    int[] cellKinds;
    int[] itemOffsets;
    int rowCount;
    int animationCount;
    boolean cancelHeld;
    int[] axisX;
    int[] axisY;
    int arraySize;
    boolean[] blockedCells;
    int[] delays;
    int[] states;
    int clipX;
    boolean[] entryReverse;
    int[] edgeLimits;
    int[] entryStamp;
    int armorLevel;
    int accuracy;
    boolean hasPending;
    boolean busy;
    boolean orderStarted;
    int delayTicks;
    boolean dragFlag;
    boolean backgroundDialog;
    int approachMode;
    int[] bossFrames;
    int anchorX2;
    int anchorY;
    boolean flipped;
    int gameMode;
    boolean bombActive;
    boolean alternateFlag;
    boolean toggleState;
    int[] pathX;
    int[] pathY;
    int chainCount;
    boolean facingLeft;
    boolean attackedFlag;
    boolean eventFlag7;
    boolean eventFlag4;
    boolean eventFlag5;
    boolean cursorVisible;
    int accum;
    boolean scriptActive;
    boolean dashHeld;
    int currentIndex2;
    int[] frameDurations;
    int[] entryMirrored;
    Sprite cursor;

    /**
     * Runs one tick of the order script. armorLevel is the offset of the current order in rawData
     * and blockCount its opcode; -1 in either means no order is running. On the first tick of an
     * order (orderStarted false) the opcode's setup runs once. Later ticks poll it until
     * advanceScreen moves on.
     */
    protected final void updateOrders(int dt) {
        // A delay set by order 78 counts down in dt units. When it runs out and no order is
        // running, the order at keyMask starts from a clean state.
        if (delayTicks > 0) {
            delayTicks -= dt;
            // This only restarts when no order is running, so a delay never cuts into an order
            // that is still running.
            if (delayTicks <= 0 && armorLevel == -1) {
                armorLevel = keyMask;
                blockCount = readValue(armorLevel, 0);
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
        if (armorLevel == -1 || blockCount == -1) {
            busy = false;
            return;
        }
        if (!orderStarted) {
            boolean advance = true;
            boolean still = false;
            byte tileX = rawData[armorLevel + 1];
            byte tileY = rawData[armorLevel + 2];
            // Field 7 equal to 1 means the order is enabled. Any other value skips it and clears
            // its tile flag.
            if (readValue(armorLevel, 7) == 1)
                still = true;
            if (!still) {
                // When the skipped order is not the one that began this run, the tile of the run's
                // first order is also released.
                if (armorLevel != currentOrderPc)
                    setTileFlag(rawData[currentOrderPc + 1], rawData[currentOrderPc + 2], 1, true);
                resetPointers();
                return;
            }
            // Advancing the script moves both fields, so work on copies.
            int order = blockCount;
            int pc = armorLevel;
            // advance stays true for orders that finish at once. Any case that waits for a later
            // tick has to clear it, or the tile flag is released too early.
            switch (order) {
                case 11:
                    orderStarted = true;
                    busy = false;
                    hasPending = false;
                    advance = false;
                    // The timeout is given in seconds and stored in milliseconds, so 3 becomes
                    // 3000. A negative value means the player must leave the tile, not wait out a
                    // timer.
                    accuracy = readShortAt(pc + 11) * 1000;
                    if (accuracy < 0) {
                        hasPending = true;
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
                        ok = getEntryCount(idx) == 10;
                    else if (getEntryCount(idx) == 4 || getEntryCount(idx) == 22)
                        ok = true;
                    if (ok) {
                        if (order == 18 && silent < 0) setState(1);
                        if (!isBusy())          pendingEffect = 5;
                        // The slide only starts when no tile of kind 16 lies in the box around the
                        // anchor. The box starts 3 tiles left and 5.5 units up and is 6 by 11 in
                        // size, with 4096 as one unit. The chain state must not be 2, 3 or 13, and
                        // key 14 must be held or the screen busy.
                        if (findTileAt(16,
                                anchorX2 - 3 * 4096,
                                anchorY  - 11 * 2048,
                                6 * 4096, 11 * 4096,
                                -1, 0) == -1
                                && chainCount != 13
                                && chainCount != 3
                                && chainCount != 2
                                && (isKeyDown(14) || isBusy())) {
                            if (tileTypes[idx] == 3 && getEntryCount(idx) == 4)
                                approachMode = 4;
                            orderStarted = true;
                            busy = true;
                            cancelHeld = false;
                            ensureLayout();
                            // The slide ends 3 units left of the entry, at 4096 per unit.
                            startSlide(
                                    posX[idx] - 3 * 4096, pathY[0],
                                    facingLeft, false, 2 * 4, 50 * 4096,
                                    0, 6,
                                    false, false, false);
                            retryCount = 0;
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
                    markRemoved(readShortAt(pc + 9));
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
                        setCell(entry + 7, readShortAt(entry + 7) == 1 ? 0 : 1);
                    }
                    advanceScreen();
                    break;
                }
                case 23:
                    dashHeld = !dashHeld;
                    flipped = facingLeft;
                    advanceScreen();
                    break;
                case 24: {
                    busy = true;
                    orderStarted = true;
                    if (gameMode == 2) {
                        super.overlay = null;
                    }
                    int entry = readShortAt(pc + 9);
                    // Limits are given in cells and scaled by 40960 per cell. The direction comes
                    // from comparing against the entry's current left edge.
                    int limitX = readShortAt(pc + 11) * 40960;
                    int limitY = readShortAt(pc + 13) * 40960;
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
                    blockedCells[slot] = movingLeft;
                    startEntryMove(blockedCells[slot], entry, slot);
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
                    cancelHeld = false;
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
                    advanceScreen();
                    break;
                }
                case 87:
                    setPosition(
                            readShortAt(pc + 9)  * 4096,
                            readShortAt(pc + 11) * 4096,
                            readShortAt(pc + 13));
                    advanceScreen();
                    break;
                case 88:
                    orderStarted       = true;
                    busy        = true;
                    // The current anchor is saved so the polling phase can spot when the player
                    // stops moving.
                    coinCount      = anchorX2;
                    carry      = anchorY;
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
                    int param0   = readShortAt(pc + 9);
                    hitCounts[0] = param0;
                    cellKinds[0] = 4;

                    int param1      = readShortAt(pc + 13);
                    itemOffsets[0]  = param1;

                    setValueA(cellLeft(target), true);
                    setValueB(cellTop(target), true);
                    setMode(2);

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
                    if (getEntryCount(readShortAt(pc + 9)) != 6)
                        allReady = false;
                    if (getEntryCount(readShortAt(pc + 11)) != 6)
                        allReady = false;
                    if (getEntryCount(readShortAt(pc + 13)) != 6)
                        allReady = false;
                    if (getEntryCount(readShortAt(pc + 15)) != 6)
                        allReady = false;
                    if (allReady) {
                        advanceScreen();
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
                    spawnPiece(newX, newY, kind, currentIndex2, 5);
                    advanceScreen();
                    break;
                }
                case 89: {
                    int sx  = readShortAt(pc + 9);
                    int sy  = readShortAt(pc + 11);
                    int lvl = readShortAt(pc + 13);
                    boolean bit0  = readShortAt(pc + 15) == 1;
                    // Field 15 equal to 1 picks kind 0x7A. Any other value picks 0x7C.
                    spawnPiece(sx, sy, bit0 ? 0x7A : 0x7C, currentIndex2, lvl);
                    // Both axes get the same speed, 2 units scaled by 600. The third argument
                    // works out to 600.
                    int speed = Sprite.scale(2 << 12, 600);
                    setPosition(speed, speed, (1 << 12) * 600 >> 12);
                    advanceScreen();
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
                    if (chainCount != 8 && chainCount != 10) {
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
                            case 4: eventFlag4  = true; break;
                            case 5: eventFlag5  = true; break;
                            case 6: attackedFlag = true; break;
                            case 7: eventFlag7  = true; break;
                            case 8: cursorVisible = true; break;
                            case 9: advanceScreen(); break;
                            default: break;
                        }
                        if (readShortAt(pc + 9) != 0)
                            advanceScreen();
                    }
                    break;
                case 10: {
                    orderStarted = true;
                    busy = true;
                    super.overlay = altStateY;
                    scriptActive = true;
                    clearFlags();
                    // Cell coordinates are converted to the cell centre: 40960 per cell plus half
                    // a cell. Cell 2 becomes 102400.
                    int destX = readShortAt(pc + 9) * 40960 + 20480;
                    int destY = readShortAt(pc + 11) * 40960 + 20480;
                    setValueA(destX, false);
                    setValueB(destY, false);
                    setMode(2);
                    break;
                }
                case 20:
                    orderStarted = true;
                    busy = true;
                    setScreenState(1);
                    scriptActive = true;
                    clearFlags();
                    attackedFlag = true;
                    break;
                case 22:
                    hitCounts[0] = readShortAt(pc + 9);
                    cellKinds[0] = readShortAt(pc + 11);
                    itemOffsets[0] = readShortAt(pc + 13);
                    setTileFlag(rawData[pc + 1], rawData[pc + 2], 1, false);
                    advanceScreen();
                    break;
                case 48: {
                    orderStarted = true;
                    busy = true;
                    scriptActive = true;
                    clearFlags();
                    accuracy = 1000;
                    int entry = findByType(readShortAt(pc + 9));
                    // readValue runs on the found entry without a -1 check, so the target type has
                    // to exist.
                    int entryKind = readValue(entry, 0);
                    focusTarget = readShortAt(entry + 9);
                    if (entryKind == 22 || entryKind == 90) {
                        focusParam = readShortAt(entry + 13);
                    } else if (entryKind == 25) {
                        focusParam = -1;
                    }
                    int width = cellWidth(focusTarget);
                    int height = cellHeight(focusTarget);
                    setMode(7);
                    int viewW = fromFixed(readShortAt(pc + 13) << 12);
                    int viewH = fromFixed(readShortAt(pc + 15) << 12);
                    // An eighth of the screen is kept as margin on each side. The box grows to at
                    // least the target plus one cell and shrinks to fit inside the margins. On a
                    // 240-wide screen that caps it at 180.
                    int marginX = super.screenWidth >> 3;
                    int marginY = super.screenHeight >> 3;
                    int minW = fromFixed(width + 40960);
                    int minH = fromFixed(height + 40960);
                    int maxW = super.screenWidth - (marginX << 1);
                    int maxH = super.screenHeight - (marginY << 1);
                    int boxW = Math.min(Math.max(viewW, minW), maxW);
                    int boxH = Math.min(Math.max(viewH, minH), maxH);
                    setBoxWidth(boxW);
                    setBoxHeight(boxH);
                    // Numpad-style anchor: 1-3 top, 7-9 bottom, 1/4/7 left, 3/6/9 right.
                    int anchor = readShortAt(pc + 11);
                    int offsetY = 0;
                    int offsetX = 0;
                    // The anchor value picks the horizontal placement. The slot offset then shifts
                    // the view focus by half of the extra box size, so the target stays visible
                    // beside the box and not under it.
                    if (anchor != 1 && anchor != 4 && anchor != 7) {
                        if (anchor != 3 && anchor != 6 && anchor != 9) {
                            setCursorValueB(super.screenWidth - boxW >> 1);
                        } else {
                            setCursorValueB(super.screenWidth - marginX - boxW);
                            offsetX = -toFixed(boxW - minW >> 1);
                        }
                    } else {
                        setCursorValueB(marginX);
                        offsetX = toFixed(boxW - minW >> 1);
                    }
                    if (anchor != 1 && anchor != 2 && anchor != 3) {
                        if (anchor != 7 && anchor != 8 && anchor != 9) {
                            setCursorRowB(super.screenHeight - boxH >> 1);
                        } else {
                            setCursorRowB(super.screenHeight - marginY - boxH);
                            offsetY = -toFixed(boxH - minH >> 1);
                        }
                    } else {
                        setCursorRowB(marginY);
                        offsetY = toFixed(boxH - minH >> 1);
                    }
                    setSlotValue(cellLeft(focusTarget) + (width >> 1) + offsetX);
                    setSlotValueY(cellTop(focusTarget) + (height >> 1) + offsetY);
                    super.overlay = altStateY;
                    break;
                }
                case 75:
                    // Copy 5 inline entries of three values each, starting at pc + 9.
                    for (int i = 0, base = pc + 9; i < 5; i++) {
                        // Each record is 6 bytes long: three shorts at +0, +2 and +4.
                        int woff = base + i * (3 << 1);
                        hitCounts[i]  = readShortAt(woff);
                        cellKinds[i]  = readShortAt(woff + 2);
                        itemOffsets[i] = readShortAt(woff + 4);
                    }
                    setTileFlag(rawData[pc + 1], rawData[pc + 2], 1, false);
                    advanceScreen();
                    break;
                case 1:
                    orderStarted = true;
                    busy = true;
                    super.overlay = altStateY;
                    break;
                case 49: {
                	// Chain state 3 skips this order without advancing, and it is picked up again
                	// on the polling tick.
                	if(chainCount != 3) {
	                    orderStarted  = true;
	                    busy = true;
	                    setScreenType(0);
	                    scriptActive = true;
	                    clearFlags();
	
	                    int sx  = readShortAt(pc + 9);
	                    int sy  = readShortAt(pc + 11);
	                    int act = readShortAt(pc + 13);
	                    alternateFlag  = readShortAt(pc + 17) == 1;
	
	                    // With act -1 the full screen centres on a cell, or on the anchor when the
	                    // coordinate is -1. With act 0 the same happens without changing the box.
	                    // Any other act brings in a 128-wide panel from the side the player is
	                    // facing.
	                    switch (act) {
		                    case -1:
		                        bombActive  = false;
		                        setMode2(0);
		                        setMode(5);
		                        setBoxWidth(super.screenWidth);
		                        setBoxHeight(super.screenHeight);
		                        setSlotValue(sx == -1 ? anchorX2 : 40960 * sx + 20480);
		                        setSlotValueY(sy == -1 ? anchorY : 40960 * sy + 20480);
		                        approachMode    = 10;
		                        break;
		                    case 0:
		                        bombActive  = false;
		                        setMode2(0);
		                        setMode(5);
		                        setSlotValue(sx == -1 ? anchorX2 : 40960 * sx + 20480);
		                        setSlotValueY(sy == -1 ? anchorY : 40960 * sy + 20480);
		                        approachMode    = 7;
		                        break;
		                    default:
		                        bombActive  = true;
		                        setMode2(1);
		                        setMode(5);
		                        setSlotValue(40960 * sx + 20480);
		                        setSlotValueY(40960 * sy + 20480);
		                        setBoxWidth(0x80);
		                        // The panel starts off-screen on the player's side and slides to
		                        // its rest position at cursor A.
		                        setCursorValueB(facingLeft ? -getSizeX() : super.screenWidth);
		                        setCursorValueA(!facingLeft ? super.screenWidth - getSizeX() : 0);
		                        setCursorRowB(readShortAt(pc + 15) == 0
		                                ? super.screenHeight - getSizeY() - (super.screenHeight >> 4)
		                                : super.screenHeight >> 3);
		                        setMode2(0);
		                        break;
	                    }
	                    setScreenState(2);
	                    updateMotion(0);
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
                    advanceScreen();
                    break;
                case 76: {
                    orderStarted = true;
                    int idx  = readShortAt(pc + 9);
                    // Bit 4 marks the cell as removed before the hit, which orders 17 and 25 check
                    // later.
                    tileFlags[idx] |= 4;
                    attackCell(idx, 8*125, false, false);
                    advanceScreen();
                    break;
                }
                case 84:
                    orderStarted = true;
                    busy = true;
                    dragFlag = false;
                    super.overlay = null;
                    bombActive = true;
                    {
                        int t = readShortAt(pc + 11);
                        int arg = readShortAt(pc + 9);
                        backgroundDialog = readShortAt(pc + 13) == 1;
                        setMode2(1);
                        setMode(4);
                        setBoxContent(arg);
                        setBoxWidth(super.screenWidth >> 2);
                        setBoxHeight(super.screenHeight >> 2);
                        // t picks the corner where the dialog enters: 0 top-left, 1 top-right, 2
                        // bottom-left, 3 bottom-right. Each starts off-screen and rests one
                        // sixteenth of the screen in from the edge.
                        switch (t) {
                            case 0:
                                setCursorValueB(-getSizeX());
                                setCursorRowB((super.screenHeight >> 4) + getFrameHeight());
                                setCursorValueA(super.screenWidth >> 4);
                                setCursorRowA((super.screenHeight >> 4) + getFrameHeight());
                                break;
                            case 1:
                                setCursorValueB(super.screenWidth);
                                setCursorRowB((super.screenHeight >> 4) + getFrameHeight());
                                setCursorValueA(super.screenWidth - getSizeX() - (super.screenWidth >> 4));
                                setCursorRowA((super.screenHeight >> 4) + getFrameHeight());
                                break;
                            case 2:
                                setCursorValueB(-getSizeX());
                                setCursorRowB(super.screenHeight - getSizeY() - (super.screenHeight >> 4));
                                setCursorValueA(super.screenWidth >> 4);
                                setCursorRowA(super.screenHeight - getSizeY() - (super.screenHeight >> 4));
                                break;
                            case 3:
                                setCursorValueB(super.screenWidth);
                                setCursorRowB(super.screenHeight - getSizeY() - (super.screenHeight >> 4));
                                setCursorValueA(super.screenWidth - getSizeX() - (super.screenWidth >> 4));
                                setCursorRowA(super.screenHeight - getSizeY() - (super.screenHeight >> 4));
                                break;
                            default:
                                break;
                        }
                        setMode2(0);
                        if (backgroundDialog) {
                            busy = false;
                            advanceScreen();
                        }
                    }
                    break;
                case 85:
                    // Without an open dialog the order just advances.
                    if (bombActive) {
                        orderStarted = true;
                        busy = true;
                        dragFlag = true;
                        super.overlay = null;
                        // The flag here is inverted compared with order 84: 0 means background.
                        backgroundDialog = readShortAt(pc + 13) == 0;
                        setMode2(1);
                        // The dialog leaves toward the nearer horizontal edge.
                        if (getOriginX() < super.screenWidth >> 1)
                             setCursorValueA(-getSizeX());
                        else setCursorValueA(super.screenWidth);
                        setMode2(0);
                        if (backgroundDialog) {
                            busy = false;
                            advanceScreen();
                        }
                        break;
                    }
                    advance = false;
                    advanceScreen();
                    break;
                case 78:
                    delayTicks       = readShortAt(pc + 9);
                    // keyMask holds the order offset to start when the delay runs out.
                    keyMask = findByType(readShortAt(pc + 11));
                    advanceScreen();
                    break;
                case 79: {
                    int aX = -1;
                    int viewBase = readShortAt(pc + 11);
                    int view = readShortAt(pc + 9);
                    int aXeScale = -1;
                    int aXeBase = -1;
                    int aY = -1;
                    switch (view) {
                        case 2:
                            aY = 1;
                            aXeScale = 2;
                            aXeBase = 0;
                            aX = 0;
                            break;
                        case 3:
                            aXeScale = 3;
                            break;
                        case 4:
                            aY = 4;
                            aX = viewBase != 0 ? 20480 : 10240;
                            break;
                        default:
                            break;
                    }
                    // The slot is the current group's frame base plus an offset. Each view only
                    // writes the arrays it sets.
                    int idx = frameDurations[currentIndex2] + viewBase;
                    if (aY >= 0) {
                        nextIndex[idx] = aY;
                        lengths[idx] = aX;
                    }
                    if (aXeScale >= 0) {
                        entryMirrored[idx] = aXeScale;
                        mapRows[idx] = aXeBase;
                    }
                    advanceScreen();
                    break;
                }
                case 82:
                    if (readShortAt(pc + 9) == 0) {
                        int idx = readShortAt(pc + 11);
                        if (tileTypes[idx] == 82) {
                            // Switch tiles without flag 0x10 advance. Tiles that have it end the
                            // script in state 2.
                            if ((tileFlags[idx] & 0x10) != 16) {
                                advanceScreen();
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
                // The tile is read before the switch, so orders that moved armorLevel still clear
                // the tile they began on.
                setTileFlag(tileX, tileY, 1, false);
            }
            return;
        }
        // This is the polling phase and runs each tick until the order calls advanceScreen.
        switch (blockCount) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (readShortAt(armorLevel + 9) == 0) {
                    clearFlags();
                    advanceScreen();
                    return;
                }
                return;
            case 10:
                // With key 14 or 21 held, every following order 10 is skipped and the camera snaps
                // back to the anchor.
                if (!isKeyDown(14) && !isKeyDown(21)) {
                    if (isEnabled())
                        advanceScreen();
                } else {
                    do { advanceScreen(); } while (blockCount == 10);
                    setSlotValue(anchorX2);
                    setSlotValueY(anchorY);
                }
                if (blockCount != 10) {
                    setScreenState(1);
                    return;
                }
                break;
            case 11: {
                if (hasPending) {
                    // World coordinates become tile coordinates: fromFixed, then a 32-pixel tile.
                    int col = fromFixed(anchorX2) >> 5;
                    int row = fromFixed(anchorY)  >> 5;
                    if (col != rawData[currentOrderPc + 1] || row != rawData[currentOrderPc + 2]) {
                        resetPointers();
                        return;
                    }
                } else {
                    accuracy -= dt;
                }
                int eff = readShortAt(armorLevel + 9);
                pendingEffect = eff;
                // When the timer runs out in timed mode, the whole script ends, not just this
                // order.
                if (accuracy <= 0 && !hasPending) {
                    busy = false;
                    orderStarted = false;
                    armorLevel = -1;
                    blockCount = -1;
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
                    setTileFlag(rawData[armorLevel + 1], rawData[armorLevel + 2], 1, false);
                    if (eff == 14)
                        startMove(300, 1, 0, false, 0, 0);
                    advanceScreen();
                    return;
                }
                break;
            }
            case 12: {
                // Leaving the tile cancels the whole script without advancing.
                int col = fromFixed(anchorX2) >> 5;
                int row = fromFixed(anchorY)  >> 5;
                if (col == rawData[armorLevel + 1] && row == rawData[armorLevel + 2]) {
                    if (isKeyPressed(14)) {
                        int first = readShortAt(armorLevel + 9);
                        markRemoved(readShortAt(armorLevel + 11));
                        markRemoved(first);
                        setTileFlag(rawData[armorLevel + 1],
                                rawData[armorLevel + 2], 1, false);
                        advanceScreen();
                        return;
                    }
                    break;
                }
                armorLevel = -1;
                blockCount = -1;
                currentOrderPc = -1;
                orderStarted = false;
                busy = false;
                return;
            }
            case 13:
            case 15:
                setFlag(dt, false);
                return;
            case 14:
                advanceScreen();
                return;
            case 17: {
                int w = readShortAt(armorLevel + 9);
                int len = tileTypes[w];
                // Moving types wait until their delay reaches 0. The other types wait for removal
                // bit 4.
                if (len == 0x3C || len == 0x3D || len == 0x5A
                        || len == 0x5B || len == 0x13 || len == 0x14) {
                    if (delays[indexOf(w)] > 0)
                        return;
                    advanceScreen();
                    return;
                }
                if ((tileFlags[w] & 4) == 4) {
                    advanceScreen();
                    return;
                }
                scriptActive = false;
                return;
            }
            case 18:
                setFlag(dt, true);
                return;
            case 24: {
                int ref = readShortAt(armorLevel + 9);
                int targetX = readShortAt(armorLevel + 11) * 40960;
                // The move finishes when the entry reaches the limit. Leftward movement allows one
                // cell of slack.
                if (isMovingLeft(ref) && cellLeft(ref) <= targetX + 40960
                        || !isMovingLeft(ref) && cellLeft(ref) >= targetX) {
                    advanceScreen();
                    return;
                }
                return;
            }
            case 25: {
                int node  = readShortAt(armorLevel + 9);
                int kind  = readShortAt(armorLevel + 11);
                int count = readShortAt(armorLevel + 13);
                // 0xFFFF stops the spawner while the order stays current.
                if (accuracy == 0xFFFF) break;
                if (accuracy > 0) {
                    accuracy -= dt;
                    return;
                }
                int idx2 = currentIndex2;
                int sx2 = cellLeft(node);
                int sy2 = cellTop(node);
                // Place the new piece in the first free slot of the current group.
                for (int j = axisY[idx2]; j < axisY[idx2] + axisX[idx2]; j++) {
                    // A slot is free when it is not removed and sits at 0,0. If none is free, this
                    // tick spawns nothing but still counts down.
                    if ((tileFlags[j] & 4) != 0 || posX[j] != 0 || posY[j] != 0)
                        continue;
                    posX[j] = sx2;
                    // The one-unit lift takes the piece off the 0,0 free-slot test even when the
                    // node's top is 0.
                    posY[j] = sy2 - 1;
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
                        sprites[j] = new Sprite(bullets[getTargetValues()[1]], 8, true);
                        sprites[j].setAnimation(1);
                    }
                    markRemoved(node);
                    break;
                }
                // The remaining count is written back into the script, so the order keeps its
                // place between spawns.
                if (count - 1 <= 0) {
                    advanceScreen();
                    return;
                }
                accuracy = readShortAt(armorLevel + 15) * 1000;
                setCell(armorLevel + 13, count - 1);
                return;
            }
            case 77:
                if (getSizeY() != 0)
                    return;
                approachMode    = 0;
                initLevel(true);
                cancelHeld = true;
                advanceScreen();
                return;
            case 88: {
                // On ticks with dt the player's side probe must stay within one column of the
                // order tile. Standing still for two ticks disables the order through field 7.
                if (dt != 0) {
                    int safe = facingLeft ? 2 : 3;
                    int sx = fromFixed(pathX[safe]) >> 5;
                    int sy = fromFixed(pathY[safe]) >> 5;
                    int dx1 = rawData[currentOrderPc + 1];
                    int dy = rawData[currentOrderPc + 2];
                    boolean near = sx - 1 == dx1 || sx + 1 == dx1;
                    if ((near || sx == dx1) && sy == dy) {
                        if (coinCount == anchorX2 && carry == anchorY) {
                            accuracy = -1;
                            setCell(armorLevel + 7, 0);
                            return;
                        }
                        coinCount = anchorX2;
                        carry = anchorY;
                        return;
                    }
                    resetPointers();
                    scriptActive = false;
                    return;
                }
                int a1 = readShortAt(armorLevel + 11);
                int a2 = readShortAt(armorLevel + 13);
                if (a2 != 0) currentLevel2 = a2;
                pendingEffect = a1;
                int eff = pendingEffect;
                if (eff == 4) eff = 17;
                else if (eff == 2) eff = 15;
                else if (eff == 5) eff = 14;
                else if (eff == 8) eff = 16;
                else if (eff == 6) eff = 18;
                if (isKeyPressed(eff)) {
                    accuracy = 0;
                    scriptActive = false;
                    advanceScreen();
                }
                return;
            }
            case 90: {
                int v = readShortAt(armorLevel + 13);
                int e = v;
                if (e == 4) e = 17;
                else if (e == 2) e = 15;
                else if (e == 5) e = 14;
                else if (e == 8) e = 16;
                else if (e == 6) e = 18;
                if (isKeyPressed(e)) {
                    accuracy = 0;
                    accum    = 0;
                    setMode(0);
                    advanceScreen();
                    break;
                }
                if (accuracy != 0) {
                    // After a 500 ms wait the hint repeats: it shows for getDelay, then the cycle
                    // restarts once getDelay + 1000 has passed.
                    if ((accuracy += dt) < 500)
                        return;
                    if (accum >= getDelay()) {
                        if (accuracy >= getDelay() + 1000) {
                            accuracy = 0;
                            accum    = 0;
                        }
                        break;
                    }
                    accum += dt;
                    return;
                }
                if (cursor.state != 6)
                    break;
                accuracy += dt;
                break;
            }
            case 48: {
                // This counts down 50 per tick whatever the dt.
                accuracy -= 50;
                boolean flag4 = isKeyPressed(21);
                if (flag4 || isKeyPressed(14) || accuracy <= 0) {
                    // Key 21 skips all chained 48 orders. Key 14 skips only one.
                    do { advanceScreen(); } while (flag4 && blockCount == 48);
                    if (blockCount == 48) return;
                    setSlotValue(anchorX2);
                    setSlotValueY(anchorY);
                    setMode(0);
                    super.overlay = null;
                }
                return;
            }
            case 1:
                if (!isKeyDown(14) && !isKeyDown(21))
                    return;
                if ((countB += cursorA) >= curEntryIndex) {
                    // The bound keeps loopIndex at most 49.
                    if (flag3 && 158 + loopIndex + 1 <= 207) {
                        countB = 0;
                        loopIndex++;
                        return;
                    }
                    setHidden(false);
                    countB = 0;
                    advanceScreen();
                    if (armorLevel == -1) {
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
}
