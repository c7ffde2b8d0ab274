package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas built on BaseCanvas; most state lives in parallel arrays indexed by currentIndex or
 * currentIndex2, and the clear* methods null them so they can be rebuilt for the next level.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    private Image backImage;

    private void drawSplash(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, super.screenWidth, super.screenHeight);
        if (backImage != null) {
            // Clips to a band of viewHeight centred vertically, so the splash image is cropped to
            // the playable view. The image is centred with anchor 20, which is TOP|LEFT.
            g.setClip(0, super.screenHeight - super.viewHeight >> 1, super.screenWidth, super.viewHeight);
            g.drawImage(backImage, super.screenWidth - backImage.getWidth() >> 1, super.screenHeight - backImage.getHeight() >> 1, 20);
            g.setClip(0, 0, super.screenWidth, super.screenHeight);
        }
    }

    protected final void clearScreen(Graphics g) {
        g.setClip(0, 0, super.screenWidth, super.screenHeight);
        g.setColor(0);
        g.fillRect(0, 0, super.screenWidth, super.screenHeight);
    }

    protected final void initSprites() {
        currentFrame = Sprite.load("?512?", "?56?", (short[]) null);
        cursor = new Sprite(currentFrame, 0, true);
        new Sprite(currentFrame, 8, false);
    }


    private Sprite buildPanel(int id, int spare, char[][] labelsFirst, int firstIndex, int labelId, char[][] labelsSecond, int secondIndex) {
        super.addMenuHeader(id, -10, null, -2, secondIndex, null, altStateZ);
        super.addMenuItem(id, 0, getText(labelId, labelsFirst, firstIndex), labelsSecond, -1);
        return finishMenu();
    }


    private Sprite buildMenu(int id2, Object first, int firstArg, Object second, int secondArg) {
        super.addMenuHeader(id2, -8, getText(21, labels, 0), firstArg, secondArg, first, second);
        int count = countSlots();
        for (int i = 0; i < count; i++) {
            super.addMenuItem(id2, i + 1, formatLabel(i + 1, dialogLines[i], codesF[i]), null, -1);
        }
        return finishMenu();
    }


    protected final boolean isCellBlocked(int index) {
        return blockedCells[indexOf(index)];
    }

    protected final int getSlotValue(int index) {
        // Returns -1 for an unknown index instead of indexing states with -1.
        if (indexOf(index) != -1) {
            return states[indexOf(index)];
        }
        return -1;
    }

    /**
     * 读取两字节值，0xFFFF 视为无效（返回 -1）。
     */
    protected final int readShortAt(int offset) {
        // Big-endian: the byte at offset is the high byte. For example, bytes 0x01 0x2C give 300;
        // both bytes must lie inside rawData.
        int value = ((rawData[offset] & 0xFF) << 8) + (rawData[offset + 1] & 0xFF);
        return value == 65535 ? -1 : value;
    }

    /**
     * 计数大于 1 时返回 true。
     */
    public static boolean isSimpleMode() {
        return frameCounter > 1;
    }

    protected final boolean isBusy() {
        return dashHeld || flagCw;
    }

    public final boolean isIpcMode() {
        String path = getModeCode();
        // A null mode code is treated as IPC and falls through to the frame-counter test.
        if (path != null && !path.equals("IPC")) {
            return false;
        }
        return isSimpleMode();
    }

    public final void stepUpState() {
        if (super.state != 27) return;
        String path = getModeCode();
        // Switches between states 26 and 27 only for the mode codes CNG, SPR and NXT; this assumes
        // getModeCode returns non-null while in state 26 or 27.
        if (path.equals("CNG") || path.equals("SPR") || path.equals("NXT")) {
            setState(26);
        }
    }

    public final void stepDownState() {
        if (super.state != 26) return;
        String path = getModeCode();
        if (path.equals("CNG") || path.equals("SPR") || path.equals("NXT")) {
            setState(27);
        }
    }

    /**
     * 确保顶层值为 7。
     */
    protected final void ensureMode7() {
        if (getTopValue() == 7) {
            return;
        }
        pushValue(7);
    }

    /**
     * 将按键码映射为动作（部分流程有限制）。
     */
    public final int mapKeyToAction(int key) {
        int top = getTopValue();
        // Keys map only when the top value is not 5, or it is 5 but the state is none of 20, 26 or
        // 27; in those three states every key gives -1.
        if (top != 5 || top == 5 && super.state != 20 && super.state != 27 && super.state != 26) {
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
     * 按类型码返回条目长度，未知类型返回 -1。
     */
    protected static int classifyCode(int code) {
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
     * 以 16 为步长向目标值靠近，不越过目标。
     */
    private static int wrapToward(int value, int target) {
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
     * 将当前项的两个值限制在边界内。
     */
    protected final void clampSlots() {
        if (gemValues[currentIndex] < minBound) {
            gemValues[currentIndex] = minBound;
        } else if (gemValues[currentIndex] > maxBound) {
            gemValues[currentIndex] = maxBound;
        }

        if (heightsByIndex[currentIndex] < minBoundY) {
            heightsByIndex[currentIndex] = minBoundY;
        } else if (heightsByIndex[currentIndex] > lineSpacing) {
            heightsByIndex[currentIndex] = lineSpacing;
        }
    }


    private void updateTurn() {
        // When blockCount is 49 and no bomb is active, the screen advances only if changed is
        // false. Otherwise the extents are compared with mode2 set to 1, and mode2 is always set
        // back to 0 afterwards.
        if (blockCount != 49 || bombActive) {
            setMode2(1);
            if (getExtentX() == getOriginX()) {
                if (blockCount == 85 || (flagAl && dragFlag)) {
                    bombActive = false;
                }

                // flagAl holds off a single advance and is cleared when it does.
                if (flagAl) {
                    flagAl = false;
                } else {
                    advanceScreen();
                }
            }

            setMode2(0);
        } else if (!changed) {
            advanceScreen();
        }
    }

    /**
     * 按游戏模式设置父类的两个对象字段。
     */
    protected final void restoreState() {
        switch (gameMode) {
            case 1:
            case 3:
                super.primaryObject = null;
                break;
            case 2:
                // In mode 2, block counts 24, 84 and 49 clear the primary object. Mode 4 sets both
                // objects and returns early, so modes 1 to 3 share the secondary assignment below.
                if (blockCount != 24 && blockCount != 84 && blockCount != 49) {
                    super.primaryObject = altStateY;
                    break;
                }
                super.primaryObject = null;
                break;
            case 4:
                super.primaryObject = cachedFrameB;
                super.secondaryObject = cachedFrameC;
                return;
            default:
                return;
        }
        super.secondaryObject = cachedFrameE;
    }

    protected final void startSequence(int index, int value) {
        sprites[index].setAnimation(value, sprites[index].direction, 0, true);
    }

    protected final void setOffsetX(int index, int offset) {
        // Stores into posY even though the method is named setOffsetX; setPosY below writes posX.
        posY[index] = offset + getSpacing(index);
    }

    protected final void setPosY(int index, int value) {
        // Adds half the padding, which centres the item. For example, a value of 10 with padding 6
        // stores 13.
        posX[index] = value + (getPadding(index) >> 1);
    }

    public final void advanceCounters() {
        columnCount += jumpCount;
        animationCount += gearTimer;
        armor += bitState;
        energy += bonusPoints;
        gold += fuel;
    }

    protected final void resetGame() {
        loadFrames(getResourceName(), true);
        setMode2(1);
        setIndexBf(-1);
        setSlotValue(0);
        setIndexBh(0);
        setMode2(0);
        resetSlots();
        buildEntries(enemyScores);
        countB = 0;
        setScreenType(0);
        setCooldown(100);
        initLayout();
        // currentIndex2 is lowered by one before initLevel is called.
        currentIndex2--;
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
     * 按编号降序插入文本，返回插入位置（从 1 起），无处可插时返回 -1。
     */
    public final int insertString(char[] text, int code) {
        int pos = 0;

        while (true) {
            // Codes are kept in descending order; a new code goes before the first smaller one, so
            // an equal code goes after the existing ones. For example, inserting 7 into {9, 7, 3,
            // 0} goes at index 2 and returns 3.
            if (pos >= codesF.length) {
                return -1;
            }

            if (code > codesF[pos]) {
                break;
            }
            pos++;
        }

        // The shift drops the last element of both arrays, so the lowest entry falls off when the
        // table is full. Both arrays must be shifted together to keep each text paired with its
        // code.
        System.arraycopy(dialogLines, pos, dialogLines, pos + 1, dialogLines.length - pos - 1);
        System.arraycopy(codesF, pos, codesF, pos + 1, codesF.length - pos - 1);
        dialogLines[pos] = text;
        codesF[pos] = code;
        return pos + 1;
    }

    public final void setIndexBp(int value) {
        indexBp[currentIndex] = value;
    }

    public final void setCountBr(int value) {
        countBr[currentIndex] = value;
    }

    public final void setCursorValueA(int value) {
        extentsX[currentIndex] = value;
    }

    public final void setCursorValueB(int value) {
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
        bossSprite = null;
        bossFrames = null;
        bossDamage = null;
        bossSpeeds = null;
        bossPoints = null;
        durations = null;
        elapsed = null;
        doorRows = null;
        doorCols = null;
        animStates = null;
        listBx = null;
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
        namesDj = null;
        ammoText = null;
        infoLines = null;
        namesDh = null;
        levelIndexes = null;
        hintLabels = null;
    }

    public final void clearLists() {
        gemIds = null;
        gemValues = null;
        heightsByIndex = null;
        laneCountA = null;
        laneOriginA = null;
        laneWidthA = null;
        laneHeightA = null;
        indexBo = null;
        indexBp = null;
        originsX = null;
        countBr = null;
        extentsX = null;
        indexBt = null;
        laneTopA = null;
        laneBottomA = null;
        laneEdgeA = null;
        laneSlotA = null;
        laneRowA = null;
        beamIds = null;
        laneStateA = null;
        laneFlagA = null;
        indexBf = null;
        enabledFlags = null;
    }

    protected final void clearArrays() {
        headCount = null;
        keyTimers = null;
        bodyCount = null;
        rowStarts = null;
        posX = null;
        posY = null;
        tileTypes = null;
        tileFlags = null;
        countD = -1;
        sprites = null;
        bullets = null;
        blockedCells = null;
        delays = null;
        states = null;
        groupSizes = null;
        itemCounts = null;
        cursorIndexes = null;
        blocked = null;
        bufferA = null;
        stateFlags = null;
        entryReverse = null;
        edgeLimits = null;
        entryStamp = null;
        animFrames = null;
        activated = null;
        attackTimers = null;
        flags2 = null;
    }

    public final void clearBuffers() {
        bufferC = null;
        cellX = null;
        cellY = null;
        clampedX = null;
        clampedY = null;
        debugPoints = null;
        bonusTable = null;
        listCh = null;
        listCi = null;
        flagsCj = null;
        doorFlags = null;
        ladderRows = null;
        listCm = null;
        curX = null;
        coinRows = null;
        curY = null;
        cellStates = null;
        cellWidths = null;
        cellHeights = null;
        curX2 = null;
        curY2 = null;
        baseX = null;
        baseY = null;
        entryStarts = null;
        bufferA2 = null;
        bufferB = null;
        tileGrid = null;
        entryDataOffset = null;
        dropRates = null;
        activeIndex = null;
        frameDurations = null;
        frameEntryCount = null;
        blockedX = null;
        blockedFlags = null;
        nextIndex = null;
        entryMirrored = null;
        lengths = null;
        mapRows = null;
    }

    protected final void clearFlags() {
        downHeld2 = false;
        cursorVisible = false;
        flagCr = false;
        flagCq = false;
        flagCp = false;
        attackedFlag = false;
    }

    protected final int getTileValue(int x, int y) {
        return tileGrid[currentIndex2][cellIndex(currentIndex2, activeIndex[currentIndex2], x, y)];
    }

    protected final boolean isTileFlagged(int x, int y, int flag) {
        int width = cellWidths[frameDurations[currentIndex2] + activeIndex[currentIndex2]];
        int height = cellHeights[frameDurations[currentIndex2] + activeIndex[currentIndex2]];
        // Coordinates outside the current cell grid count as not flagged, so no index is built for
        // them. The test is true only when every bit of flag is set.
        if (x >= 0 && y >= 0 && x < width && y < height && (tileGrid[currentIndex2][cellIndex(currentIndex2, activeIndex[currentIndex2], x, y)] & flag) == flag) {
            return true;
        }
        return false;
    }

    protected final void setTileFlag(int x, int y, int flag, boolean value) {
        int idx = cellIndex(currentIndex2, activeIndex[currentIndex2], x, y);
        if (value) {
            // Only bit 1 is ever set or cleared here, whatever flag is passed in.
            tileGrid[currentIndex2][idx] = (short) (tileGrid[currentIndex2][idx] | 1);
        } else {
            tileGrid[currentIndex2][idx] = (short) (tileGrid[currentIndex2][idx] & ~1);
        }
    }

    protected final void paintRow(Graphics g, int row) {
        int countBits = totalPad(row);
        // The loop draws the units of the row between its head and its tail, that is from
        // rowStarts+headCount up to rowStarts+totalPad-axisX.
        for (int i = rowStarts[row] + headCount[row]; i < rowStarts[row] + countBits - axisX[row]; i++) {
            drawUnit(g, i, row);
        }
        if (!flagCn) {
            paintColumn(g, row);
        }
        // If the last tile has flag bit 2 set, it is drawn after the rest of the row, so it
        // appears on top.
        if ((tileFlags[tileFlags.length - 1] & 2) != 0) {
            drawUnit(g, tileFlags.length - 1, row);
        }
    }

    protected final void paintColumn(Graphics g, int col) {
        // First the tail is drawn, walking backwards down to axisY, and then the head part in
        // forward order.
        for (int i = totalPad(col) + rowStarts[col] - 1; i >= axisY[col]; i--) {
            drawUnit(g, i, col);
        }
        for (int i = rowStarts[col]; i < rowStarts[col] + headCount[col]; i++) {
            drawUnit(g, i, col);
        }
    }

    protected final void setByteFlag(int index, int mask, boolean on) {
        if (!on) {
            tileFlags[index] = (byte) (tileFlags[index] & ~mask);
        } else {
            tileFlags[index] = (byte) (tileFlags[index] | mask);
        }
    }

    protected final void applyStep(int index, int step, boolean on) {
        if (tryRemove(index, on)) {
            // Step -1 scores 1; any other step scores listBx[step]. The penalty applies only after
            // a successful removal.
            addScore(step != -1 ? listBx[step] : 1);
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
                distX = Math.abs(anchorX2 - cellLeft(cell));
                distY = Math.abs(anchorY - cellTop(cell));
                // Values here are compared against 245760, which is 60 << 12, so they appear to
                // use 12 fractional bits. The entry at indexBf[1] is exempt from this distance
                // test.
                if ((distX > 245760 || distY > 245760) && cell != indexBf[1]) {
                    // Outside mode 2 a distant cell is never passable; in mode 2 it gets a second
                    // check against the position read while mode2 is 1.
                    if (gameMode != 2) {
                        return false;
                    }
                    // setMode2 must be put back to 0 before the result is used, so that later
                    // calls read the default values again.
                    setMode2(1);
                    distX = Math.abs(getWidthValue() - cellLeft(cell));
                    distY = Math.abs(getHeightValue() - cellTop(cell));
                    setMode2(0);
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
        // Entries in rawData have variable length, so the scan steps by classifyCode of the type
        // byte at each position; an unknown code gives -1 and steps backwards, so every code
        // stored in a row must be one classifyCode knows.
        for (int pos = entryStarts[index]; pos < getRowEnd(index); pos += classifyCode(rawData[pos])) {
            if (type == readValue(pos, 0)) {
                return pos;
            }
        }
        return -1;
    }

    protected final int findByType(int type) {
        // Same variable-length walk as findEntry, but it compares field 5 of each entry instead of
        // field 0, and always searches the row of currentIndex2.
        for (int pos = entryStarts[currentIndex2]; pos < getRowEnd(currentIndex2); pos += classifyCode(rawData[pos])) {
            if (type == readValue(pos, 5)) {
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
            childIndex[bufferA[i]] = 0;
            if ((tileFlags[bufferA[i]] & 2) != 0) {
                tileTypes[bufferA[i]] = 0;
                posX[bufferA[i]] = 0;
                posY[bufferA[i]] = 0;
            }
            // Only bit 1 of the tile flags survives a reset. Type and position are cleared only
            // where bit 2 was set, and that test has to run before bit 2 is cleared on this line.
            tileFlags[bufferA[i]] = (byte) (tileFlags[bufferA[i]] & 1);
        }

    }

    public final int countSlots() {
        int count = 0;

        // At most 10 slots are counted, and counting stops at the first null line, so dialogLines
        // must hold at least 10 entries or have a null before the end.
        while (count < 10 && dialogLines[count] != null) {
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
            return getText(code, labels, 0);
        } else {
            return null;
        }
    }

    public final void setSlotValue(int value) {
        gemValues[currentIndex] = value;
    }

    public final void setIndexBo(int value) {
        indexBo[currentIndex] = value;
    }

    public final void setIndexBt(int value) {
        indexBt[currentIndex] = value;
    }

    public final void setIndexBh(int value) {
        heightsByIndex[currentIndex] = value;
    }

    public final void setIndexBf(int value) {
        indexBf[currentIndex] = value;
    }

    protected final void setHidden(boolean hidden) {
        flag3 = hidden;
        loopIndex = 0;
    }

    /**
     * 保存两个参数并切换到状态 23。
     */
    protected final void setPosition(int argL, int argM) {
        this.argL = argL;
        this.argM = argM;
        setState(23);
    }

    /**
     * 从流中读取设置。
     */
    public final void load2(DataInputStream stream) {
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
     * 将设置写入流。
     */
    public final void save2(DataOutputStream stream) {
        try {
            // Writes the same two fields, in the same order, that load2 reads.
            stream.writeBoolean(super.optionEnabled);
            stream.writeInt(languageIndex);
        } catch (Throwable failure) {
            throw rethrow(failure);
        }
    }

    static int frameCounter;

    int countD;

    Sprite[] sprites;

    Sprite[] bullets;

    int selectedSlot;
    boolean hasSelection;

    int[] bestScores;

    int gold;
    int energy;
    int columnCount;
    int animationCount;
    int armor;

    int[] codesF;

    char[][] dialogLines;
    int argL;

    int argM;

    int[] rowStarts;

    int[] bodyCount;
    int[] headCount;
    int[] keyTimers;

    int[] axisX;
    int[] axisY;

    boolean[] blockedCells;
    int[] delays;
    int[] states;
    int clipX;
    boolean[] blocked;
    boolean[] entryReverse;
    int[] edgeLimits;
    int[] entryStamp;
    boolean dragFlag;
    boolean flagAl;
    boolean[] enabledFlags;
    int minBound;
    int minBoundY;
    int maxBound;
    int lineSpacing;

    int[] indexBf;

    boolean changed;

    Sprite bossSprite;

    int[] bossFrames;

    int[] bossDamage;

    int[] bossSpeeds;

    int[] bossPoints;

    int[] durations;
    int[] elapsed;
    int[] doorRows;
    int[] doorCols;

    int[] animStates;

    int[] listBx;
    int[] arcTargets;

    int[] arcXs;

    int[] arcYs;
    int[] arcDurations;
    boolean[] arcDone;


    int anchorX2;
    int anchorY;

    int currentIndex;
    int[] gemIds;
    int[] gemValues;

    int[] heightsByIndex;
    int[] laneStateA;

    int[] laneFlagA;

    int languageIndex;
    int[] laneCountA;

    int[] laneOriginA;

    int[] laneWidthA;

    int[] laneHeightA;

    int[] indexBo;

    int[] indexBp;

    int[] originsX;
    int[] countBr;

    int[] extentsX;

    int[] indexBt;

    int[] laneTopA;

    int[] laneBottomA;

    int[] laneEdgeA;

    int[] laneSlotA;

    int[] laneRowA;

    int[] beamIds;

    int gameMode;

    boolean bombActive;

    boolean flagCn;
    boolean attackedFlag;

    boolean flagCp;

    boolean flagCq;
    boolean flagCr;
    boolean cursorVisible;

    boolean downHeld2;

    boolean flagCw;

    boolean dashHeld;

    int currentIndex2;

    int[] activeIndex;

    int[] frameDurations;
    int[] entryMirrored;

    char[][] titleLines;
    char[][] labelsPrimary;

    char[][] labelsSecondary;

    char[][] buttonLabels;

    char[][] errorLines;
    char[][] ammoText;

    char[][] infoLines;

    char[][] namesDh;
    char[][] levelLabels;

    char[][] namesDj;

    char[][] comboLabels;
    char[][] hintLabels;

    int[] levelIndexes;

    Sprite cursor;

    int countB;

    static int currentLevel;

    protected int[] posY;

    protected byte[] tileFlags;

    protected byte[] tileTypes;

    protected int[] childIndex;

    protected int[] entryStarts;

    protected byte[] rawData;

    protected int[] posX;

    protected int blockCount;

    protected int stageIndex;

    protected int cursorA;

    protected int curEntryIndex;

    protected byte[] bufferA2;

    protected byte[] bufferB;

    protected byte[] bufferC;

    protected int[] entryDataOffset;

    protected int[] dropRates;

    protected boolean[] blockedX;

    protected boolean[] blockedFlags;

    protected int[] cellWidths;

    protected int[] cellHeights;

    protected int[] curX2;

    protected int[] curY2;

    private boolean paused;

    private int[] attackTimers;

    private int[] bufferA;

    private int carry;

    private int[] itemCounts;

    private int coinCount;

    private boolean boostActive;

    private int[] stateFlags;

    private int cursorCol2;

    private int[] cursorIndexes;

    private boolean[] visited;

    private boolean flag3;

    private int[] flags2;

    private int loopIndex;

    private int[] groupSizes;

    private short[][] tileGrid;

    private int[] animFrames;

    private boolean[] activated;

    private int[] baseX;

    private int jumpCount2;

    private int[] baseY;

    private boolean looping;

    private int[] lengths;

    private boolean muted;

    private int[] mapRows;

    private boolean finished2;

    private int[] nextIndex;

    private Sprite currentSprite;

    private int[] cellX;

    private int[] cellY;

    private boolean active;

    private int[] clampedX;

    private int elapsedTime;

    private int timer;

    private int delay;

    private boolean autoFire;

    private boolean accelerating;

    private int anchorX;

    private int hitIndex;

    private int animFrame;

    private int[] clampedY;

    private int flagBits;

    private int bottomPad;

    private int spawnDelay;

    private int bonusMultiplier;

    private int gearTimer;

    private int blinkTimer;

    private int bonusPoints;

    private int fuel;

    private int jumpCount;

    private boolean flagBq;

    private int accumulatedPush;

    private int bitState;

    private int loopStart;

    private boolean cameraLocked;

    private int[] debugPoints;

    private int[] bonusTable;

    private int[] listCh;

    private int[] listCi;

    private boolean[] flagsCj;

    private boolean[] doorFlags;

    private int[] ladderRows;

    private int[] listCm;

    private int[] curX;

    private int[] coinRows;

    private int[] curY;

    private int[] cellStates;
    private Object cachedFrameB;
    private Object cachedFrameC;
    private Object cachedFrameE;
    private char[][] labels;
    int[] enemyScores;
    public int[] frameEntryCount;
    public Sprite currentFrame;

    private Object altStateY;
    private Object altStateZ;

}
