package unnamed;

public final class GameScreen extends BaseCanvas implements Runnable {
    // Size of one cell in fixed-point units.
    private static final int CELL = 40960;
    private static final int SLOT_WIDTH = 96;
    private static final int BUTTON_H = 112;
    private static final int BUTTON_W = 128;

    protected byte[] tileFlags;
    protected byte[] tileTypes;
    protected int[] yValues;
    protected int[] zValues;
    protected boolean markSelectedSlot;
    protected int frameCount;
    protected byte[] bufferA2;
    protected byte[] bufferB;
    protected int[] cellWidths;
    protected int[] cellHeights;
    private boolean accelHeld;
    private int[] groupSizes;
    private int accum;
    private int tickCount;
    private boolean finished;
    private boolean[] visited;
    private int[] rowOffsets;
    private short[][] tileGrid;
    private int[] entryStarts;
    private boolean paused;
    private int[] cellX;
    private int[] cellY;
    private int[] clampedX;
    private int coinCount;
    private int anchorX;
    private int paneWidth;
    private int paneHeight;
    private int[] clampedY;
    private int leftLabelId;
    private int bottomPad;
    private int comboCount;
    private boolean charging;
    private boolean dialogOpen;
    private boolean accumulated;
    private int[] debugPoints;
    private int[] bonusTable;
    private int[] posX;
    private int[] posY;
    private boolean[] xUnblocked;
    private boolean[] doorFlags;
    private int[] ladderRows;
    private int[] remainingY;
    private int[] curX;
    private int[] coinRows;
    private int[] curY;
    private int[] cellStates;
    int layerCount;
    Sprite[] sprites;
    int[] cellKinds;
    int selectedSlot;
    int[] rowStarts;
    int[] headCount;
    int[] axisX;
    int[] axisY;
    int[] states;
    int approachMode;
    boolean changed;
    int anchorX2;
    int anchorY;
    int currentIndex;
    int[] bufferA;
    int[] viewWidths;
    int[] viewHeights;
    int[] originsX;
    int[] originsY;
    int gameMode;
    boolean paused2;
    int carry;
    int currentIndex2;
    int[] activeIndex;
    int[] frameDurations;

    // Moves the given points by (dx, dy), first along X and then along Y, cell by cell,
    // stopping each axis at the first blocked cell.
    protected final void adjustPositions(int dx, int dy, int[] xs, int[] ys) {
        int n = xs.length;
        for (int i = 0; i < n; i++) {
            cellX[i] = xs[i] / CELL;
            cellY[i] = ys[i] / CELL;
            int w = cellWidths[frameDurations[currentIndex2] + activeIndex[currentIndex2]];
            int h = cellHeights[frameDurations[currentIndex2] + activeIndex[currentIndex2]];
            int tx = (xs[i] + dx) / CELL;
            // Clamps the target cell to 0..w-1, so a move past the map edge never indexes outside
            // the section; e.g. with w = 10, tx = 12 gives 9 and tx = -1 gives 0.
            clampedX[i] = (tx > 0) ? ((tx > w - 1) ? w - 1 : tx) : 0;
            int ty = (ys[i] + dy) / CELL;
            clampedY[i] = (ty > 0) ? ((ty > h - 1) ? h - 1 : ty) : 0;
            // Number of cell boundaries each point must cross along X; the loop below steps one
            // cell per pass until this count runs out or the point is blocked.
            debugPoints[i] = Math.abs(clampedX[i] - cellX[i]);
            bonusTable[i] = Math.abs(clampedY[i] - cellY[i]);
            posX[i] = xs[i];
            posY[i] = ys[i];
            // Holds the X distance still to travel for each point, reduced by whatever computeMove
            // actually grants.
            ladderRows[i] = dx;
            remainingY[i] = dy;
            xUnblocked[i] = true;
            doorFlags[i] = true;
        }
        // A dx of zero counts as moving right, so a zero move still runs the first pass once with
        // no cell step.
        int direction = (dx < 0) ? 0 : 1;
        // The vertical extent of the whole group is taken before any X movement, so every point
        // tests collision against the same span.
        int minY = minOf(posY, n);
        int maxY = maxOf(posY, n);
        for (int i = 0; i < n; i++) {
            boolean first = true;
            // The first pass always runs, even with no boundary to cross, so that movement inside
            // the starting cell is checked.
            while ((debugPoints[i] > 0 || first) && xUnblocked[i]) {
                if (!first) {
                    if (direction == 0) {
                        cellX[i]--;
                    } else {
                        cellX[i]++;
                    }
                }
                // Offset of the point inside its current cell, in fixed-point units (0..CELL-1 for
                // a point inside the cell).
                curX[i] = posX[i] - (cellX[i] * CELL);
                int localMinY = minY - (cellY[i] * CELL);
                int localMaxY = maxY - (cellY[i] * CELL);
                // The target is kept inside the current cell: at most CELL - 1 when moving right
                // and at least 1 when moving left. Anything beyond it is left in ladderRows for
                // the next cell step.
                coinRows[i] = (direction != 0) ? Math.min(curX[i] + ladderRows[i], CELL - 1) : Math.max(curX[i] + ladderRows[i], 1);
                int translatedDirection = coinRows[i] - curX[i];
                int actualTranslation = computeMove(cellX[i], cellY[i], curX[i], coinRows[i], localMinY, localMaxY, true, i);
                posX[i] += actualTranslation;
                ladderRows[i] -= actualTranslation;
                // A shortfall means the cell blocked the point, and the loop for this point stops.
                xUnblocked[i] = (translatedDirection == actualTranslation);
                if (!first) {
                    debugPoints[i]--;
                } else {
                    first = false;
                }
            }
        }
        // The group moves as one body. For left moves the largest leftover (minOf on negatives) is
        // used and for right moves maxOf, so every point moves by the distance the most blocked
        // point could manage. For example, dx = 100 with leftovers {0, 30} gives 70 for all
        // points.
        int minNext;
        if (direction == 0) {
            minNext = minOf(ladderRows, n);
        } else {
            minNext = maxOf(ladderRows, n);
        }
        int finalTranslation = dx - minNext;
        for (int i = 0; i < n; i++) {
            xs[i] += finalTranslation;
        }
        // Cell columns are recomputed from the final X before the Y pass, so vertical checks use
        // the columns the group actually ended in.
        for (int i = 0; i < n; i++) {
            cellX[i] = xs[i] / CELL;
        }
        // The Y pass mirrors the X pass. It uses the horizontal extent after the X move and stops
        // each point at the first blocked cell.
        direction = (dy < 0) ? 0 : 1;
        int minX = minOf(xs, n);
        int maxX = maxOf(xs, n);
        for (int i = 0; i < n; i++) {
            boolean first = true;
            while ((bonusTable[i] > 0 || first) && doorFlags[i]) {
                if (!first) {
                    if (direction != 0) {
                        cellY[i]++;
                    } else {
                        cellY[i]--;
                    }
                }
                curY[i] = posY[i] - (cellY[i] * CELL);
                int localMinX = minX - (cellX[i] * CELL);
                int localMaxX = maxX - (cellX[i] * CELL);
                // As on X, the step stays within the current cell: at most CELL - 1 going down and
                // at least 1 going up.
                cellStates[i] = (direction != 0) ? Math.min(curY[i] + remainingY[i], CELL - 1) : Math.max(curY[i] + remainingY[i], 1);
                int translatedDirection = cellStates[i] - curY[i];
                int actualTranslation = computeMove(cellX[i], cellY[i], localMinX, localMaxX, curY[i], cellStates[i], false, i);
                posY[i] += actualTranslation;
                remainingY[i] -= actualTranslation;
                doorFlags[i] = (translatedDirection == actualTranslation);
                if (!first) {
                    bonusTable[i]--;
                } else {
                    first = false;
                }
            }
        }
        // The largest leftover in the direction of travel limits the whole group, so the points
        // keep their relative positions.
        if (direction != 0) {
            minNext = maxOf(remainingY, n);
        } else {
            minNext = minOf(remainingY, n);
        }
        finalTranslation = dy - minNext;
        for (int i = 0; i < n; i++) {
            ys[i] += finalTranslation;
        }
    }

    // Returns the scroll bounds {left, top, right, bottom} of the given section,
    // extended by the following section where it joins.
    protected final int[] cellBounds(int i) {
        // The result is in fixed-point units; each cell is CELL wide.
        int[] result = new int[4];
        int w = cellWidths[frameDurations[i] + activeIndex[i]];
        int h = cellHeights[frameDurations[i] + activeIndex[i]];
        int leftBorder = 0;
        int upBorder = 0;
        // Only the next section is looked at, and only if one exists. Its offset on the dominant
        // axis either widens the far edge (positive) or moves the near edge outward (negative).
        if (i + 1 < frameCount) {
            if (Math.abs(bufferA2[i + 1]) > Math.abs(bufferB[i + 1])) {
                if (bufferA2[i + 1] > 0) {
                    w += cellWidths[frameDurations[i + 1] + activeIndex[i + 1]] + bufferA2[i + 1];
                } else {
                    leftBorder += bufferA2[i + 1];
                }
            } else if (bufferB[i + 1] > 0) {
                h += cellHeights[frameDurations[i + 1] + activeIndex[i + 1]] + bufferB[i + 1];
            } else {
                upBorder += bufferB[i + 1];
            }
        }
        // The bounds are inset by half a screen, so the scroll centre keeps the view inside the
        // section.
        result[0] = leftBorder * CELL + toScreen(super.screenWidth >> 1);
        result[2] = w * CELL - toScreen(super.screenWidth >> 1);
        // If the section is narrower than the screen, both bounds collapse to their midpoint, so
        // the view is centred rather than given an inverted range.
        if (result[0] > result[2]) {
            result[0] = result[2] = (result[0] + result[2]) >> 1;
        }
        result[1] = upBorder * CELL + toScreen(super.screenHeight >> 1);
        result[3] = h * CELL - toScreen(super.screenHeight >> 1);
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
    private final void layoutChildren() {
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
                int relativeVar = fromFixed(anchorY - getHeightValue());
                // The top and bottom targets are shifted by the same fromFixed amount in opposite
                // directions, which offsets the band vertically while keeping its height.
                int newL = wrapToward(anchorX, ((super.screenHeight - BUTTON_H) >> 1) + relativeVar);
                int newT = wrapToward(bottomPad, ((super.screenHeight - BUTTON_H) >> 1) - relativeVar);
                changed = newL != anchorX || newT != bottomPad;
                anchorX = newL;
                bottomPad = newT;
                break;
            }
            case 2: {
                verticalZero = (anchorX == 0 || bottomPad == 0);
                int relativeVar = fromFixed(anchorX2 - getWidthValue());
                int newL = wrapToward(leftLabelId, ((super.screenWidth - SLOT_WIDTH) >> 1) + relativeVar);
                int newT = wrapToward(comboCount, ((super.screenWidth - SLOT_WIDTH) >> 1) - relativeVar);
                leftLabelId = newL;
                comboCount = newT;
                break;
            }
            case 3: {
                // Adding 1 before the halving lets top plus bottom cover an odd screen height, so
                // the view closes to zero height.
                anchorX = wrapToward(anchorX, (super.screenHeight + 1) >> 1);
                bottomPad = wrapToward(bottomPad, super.screenHeight >> 1);
                break;
            }
            case 4: {
                // The side margins open only after both vertical margins have fully closed;
                // otherwise the vertical margins are closed first.
                if (anchorX == 0 && bottomPad == 0) {
                    int relativeVar = fromFixed(anchorX2 - getWidthValue());
                    int newL = wrapToward(leftLabelId, ((super.screenWidth - 64) >> 1) + relativeVar);
                    int newT = wrapToward(comboCount, ((super.screenWidth - 64) >> 1) - relativeVar);
                    leftLabelId = newL;
                    comboCount = newT;
                } else {
                    verticalZero = true;
                }
                break;
            }
            default: {
                // In gameMode 2 the band is asymmetric: the top sits at 1/16 of the height and the
                // bottom margin is 5/8 of it. Otherwise both margins centre a BUTTON_H band.
                int topLimit2 = (gameMode == 2) ? (super.screenHeight >> 4) : ((super.screenHeight - BUTTON_H) >> 1);
                int bottomLimit = (gameMode == 2) ? ((super.screenHeight >> 1) + (super.screenHeight >> 3)) : ((super.screenHeight - BUTTON_H) >> 1);
                switch (approachMode) {
                    case 5:
                    case 6: {
                        int relativeVar = fromFixed(anchorY - getHeightValue() + bufferA[currentIndex]);
                        int relativeVarTR = fromFixed(anchorX2 - getWidthValue());
                        int newL = wrapToward(anchorX, topLimit2 + relativeVar);
                        int newT = wrapToward(bottomPad, bottomLimit - relativeVar);
                        changed = newL != anchorX || newT != bottomPad;
                        anchorX = newL;
                        bottomPad = newT;
                        if (approachMode == 5) {
                            comboCount = wrapToward(comboCount, ((gameMode == 2) ? BUTTON_W : 0) - relativeVarTR);
                        } else {
                            leftLabelId = wrapToward(leftLabelId, ((gameMode == 2) ? BUTTON_W : 0) - relativeVarTR);
                        }
                        break;
                    }
                    case 7: {
                        horizontalZero = (leftLabelId == 0 || comboCount == 0);
                        int relativeVar = fromFixed(anchorY - getHeightValue());
                        int newL = wrapToward(anchorX, ((super.screenHeight - BUTTON_H) >> 1) + ((super.screenHeight - BUTTON_H) >> 3) + relativeVar);
                        int newT = wrapToward(bottomPad, ((super.screenHeight - BUTTON_H) >> 1) + ((super.screenHeight - BUTTON_H) >> 3) - relativeVar);
                        changed = newL != anchorX || newT != bottomPad;
                        anchorX = newL;
                        bottomPad = newT;
                        break;
                    }
                    case 8:
                    case 9: {
                        int relativeVar = fromFixed(anchorY - getHeightValue() + bufferA[currentIndex]);
                        int relativeVarTR = fromFixed(anchorX2 - getWidthValue());
                        // The same as cases 5 and 6, but with the targets swapped between the top
                        // and bottom margins.
                        int newL = wrapToward(bottomPad, topLimit2 + relativeVar);
                        int newT = wrapToward(anchorX, bottomLimit - relativeVar);
                        // changed compares each new value with the field it is stored into,
                        // matching the swapped assignment.
                        changed = newT != anchorX || newL != bottomPad;
                        anchorX = newT;
                        bottomPad = newL;
                        if (approachMode != 8) {
                            leftLabelId = wrapToward(leftLabelId, (BUTTON_W - relativeVarTR));
                        } else {
                            comboCount = wrapToward(comboCount, (BUTTON_W - relativeVarTR));
                        }
                        break;
                    }
                    case 10: {
                        horizontalZero = (leftLabelId == 0 || comboCount == 0);
                        int relativeVar = fromFixed(anchorY - getHeightValue());
                        int newL = wrapToward(anchorX, ((super.screenHeight - BUTTON_H) >> 2) + relativeVar);
                        int newT = wrapToward(bottomPad, ((super.screenHeight - BUTTON_H) >> 2) - relativeVar);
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
            anchorX = wrapToward(anchorX, 0);
            bottomPad = wrapToward(bottomPad, 0);
        }
        if (horizontalZero) {
            leftLabelId = wrapToward(leftLabelId, 0);
            comboCount = wrapToward(comboCount, 0);
        }
        originsX[currentIndex] = leftLabelId;
        originsY[currentIndex] = anchorX;
        // The view size is the screen minus both margins. It can be negative if the margins add up
        // to more than the screen.
        viewWidths[currentIndex] = super.screenWidth - leftLabelId - comboCount;
        viewHeights[currentIndex] = super.screenHeight - anchorX - bottomPad;
    }

    protected final void updateCells(int delta) {
        int totalCell = currentIndex2;
        // Only the first count entries from this section's rowStarts are given sprite updates
        // below.
        int count = totalPad(totalCell);
        int currentNumber = 0;
        // Agents are numbered in order across both ranges and the trailing entry, so currentNumber
        // keeps rising across the loops.
        for (int i = rowStarts[totalCell]; i < rowStarts[totalCell] + headCount[totalCell]; i++, currentNumber++) {
            updateAgent(delta, i, currentNumber);
        }
        for (int i = axisY[totalCell]; i < axisY[totalCell] + axisX[totalCell]; i++, currentNumber++) {
            updateAgent(delta, i, currentNumber);
        }
        // The last tile entry is updated separately, and only when its flag bit 2 is set.
        if ((tileFlags[tileFlags.length - 1] & 2) != 0) {
            updateAgent(delta, tileFlags.length - 1, currentNumber);
            sprites[tileFlags.length - 1].update(delta);
        }
        for (int i = rowStarts[totalCell]; i < rowStarts[totalCell] + count; i++) {
            if (sprites[i] != null && isPassable(i)) {
                sprites[i].update(delta);
                // When a type 82 sprite finishes its animation, it sets flag 4 on its tile entry.
                if (tileTypes[i] == 82 && sprites[i].animationDone) {
                    setByteFlag(i, 4, true);
                }
                if (tileTypes[i] == 122) {
                    if (!sprites[i].animationDone) {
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
                    if (sprites[i].sequence == -1) {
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
    void selectAnimFrame(boolean reverse, int totalSprite, int currentSprite) {
        switch (tileTypes[totalSprite]) {
            case 19:
            case 20:
            case 60:
            case 61:
            case 90:
            case 91:
                switch (states[currentSprite]) {
                    case 1:
                        startSequence(totalSprite, reverse ? 3 : 2);
                        return;
                    case 2:
                    case 4:
                    case 8:
                        startSequence(totalSprite, reverse ? 1 : 0);
                        return;
                    case 3:
                        startSequence(totalSprite, reverse ? 5 : 4);
                        return;
                    case 6:
                    case 28:
                        startSequence(totalSprite, reverse ? 7 : 6);
                        return;
                    case 29:
                        startSequence(totalSprite, reverse ? 19 : 20);
                        return;
                    default:
                        // States not matched above are checked again here. State 27 is tested
                        // after the switch and sets its own sequence.
                        switch (states[currentSprite]) {
                            case 14:
                                startSequence(totalSprite, reverse ? 12 : 9);
                                break;
                            case 15:
                                startSequence(totalSprite, reverse ? 13 : 10);
                                break;
                            case 16:
                                startSequence(totalSprite, reverse ? 14 : 11);
                                break;
                            case 17:
                            case 18:
                                startSequence(totalSprite, reverse ? 16 : 15);
                                break;
                            default:
                                break;
                        }
                        if (states[currentSprite] == 27) {
                            startSequence(totalSprite, reverse ? 18 : 17);
                            return;
                        }
                        return;
                }
            // The type checks below are separate ifs, so several could apply, although each tests
            // a different type.
            default:
                if (tileTypes[totalSprite] == 22 || tileTypes[totalSprite] == 18) {
                    switch (states[currentSprite]) {
                        case 1:
                        case 7:
                            startSequence(totalSprite, reverse ? 10 : 9);
                            break;
                        case 2:
                            // State 2 starts sequence 5 only when the entry count is not 18.
                            if (getEntryCount(totalSprite) != 18) {
                                startSequence(totalSprite, 5);
                            }
                            break;
                        case 6:
                            startSequence(totalSprite, 6);
                            break;
                        case 8:
                            startSequence(totalSprite, reverse ? 1 : 0);
                            break;
                        case 9:
                            startSequence(totalSprite, 4);
                            break;
                        case 10:
                            startSequence(totalSprite, 5);
                            break;
                        case 11:
                            startSequence(totalSprite, reverse ? 3 : 2);
                            break;
                        case 32:
                            startSequence(totalSprite, reverse ? 8 : 7);
                            break;
                        default:
                            break;
                    }
                }
                if (tileTypes[totalSprite] == 26) {
                    switch (states[currentSprite]) {
                        case 6:
                            startSequence(totalSprite, 2);
                            break;
                        case 7:
                            startSequence(totalSprite, reverse ? 1 : 0);
                            break;
                        case 8:
                            startSequence(totalSprite, reverse ? 4 : 3);
                            break;
                        default:
                            break;
                    }
                }
                if (tileTypes[totalSprite] == 28 || tileTypes[totalSprite] == 125) {
                    switch (states[currentSprite]) {
                        case 1:
                            startSequence(totalSprite, reverse ? 3 : 2);
                            break;
                        case 3:
                            startSequence(totalSprite, reverse ? 10 : 11);
                            break;
                        case 7:
                            startSequence(totalSprite, 4);
                            break;
                        case 12:
                            startSequence(totalSprite, reverse ? 6 : 5);
                            break;
                        case 22:
                            startSequence(totalSprite, 12);
                            break;
                        case 23:
                            startSequence(totalSprite, 9);
                            break;
                        case 25:
                            startSequence(totalSprite, 7);
                            break;
                        default:
                            break;
                    }
                } else if (tileTypes[totalSprite] == 85) {
                    switch (states[currentSprite]) {
                        case 1:
                        case 7:
                            // When reverse is set, -1 is passed as the sequence.
                            startSequence(totalSprite, reverse ? -1 : 4);
                            break;
                        case 2:
                        case 8:
                            startSequence(totalSprite, reverse ? 1 : 0);
                            break;
                        case 22:
                            startSequence(totalSprite, 12);
                            break;
                        default:
                            break;
                    }
                }
                if (tileTypes[totalSprite] == 76) {
                    switch (states[currentSprite]) {
                        case 1:
                        case 7:
                            startSequence(totalSprite, reverse ? 3 : 2);
                            break;
                        case 2:
                        case 8:
                            startSequence(totalSprite, reverse ? 1 : 0);
                            break;
                        default:
                            break;
                    }
                }
                if (tileTypes[totalSprite] == 74) {
                    switch (states[currentSprite]) {
                        case 1:
                        case 7:
                            startSequence(totalSprite, reverse ? 3 : 2);
                            break;
                        case 2:
                        case 8:
                            startSequence(totalSprite, reverse ? 1 : 0);
                            break;
                        default:
                            break;
                    }
                } else if (tileTypes[totalSprite] == 75) {
                    switch (states[currentSprite]) {
                        case 19:
                        case 22:
                            startSequence(totalSprite, 4);
                            break;
                        case 20:
                            startSequence(totalSprite, reverse ? 5 : 7);
                            break;
                        case 21:
                            startSequence(totalSprite, 6);
                            break;
                        default:
                            break;
                    }
                }
                if (tileTypes[totalSprite] == 81) {
                    switch (states[currentSprite]) {
                        case 6:
                            startSequence(totalSprite, 6);
                            break;
                        default:
                            break;
                    }
                }
                if (tileTypes[totalSprite] == 88 && states[currentSprite] == 6) {
                    startSequence(totalSprite, 6);
                    return;
                }
                break;
        }
    }

    // Collects delta into the carry while charging and, once the threshold is reached,
    // applies the accumulated amount in one step.
    private void flushDelayed(int delta, int threshold, int n) {
        // While the charge is held, delta collects in carry instead of being applied, and the
        // pause flags are set.
        if (paused2 && !charging) {
            paused = true;
            accumulated = true;
            if (!charging) {
                carry += delta;
            }
        } else {
            charging = carry > 0;
        }
        // The collected movement is applied at most once per charge. dialogOpen is set right
        // after, which blocks further flushes.
        if (!dialogOpen && coinCount >= threshold && paused) {
            paused2 = false;
            // If charging, the current tick's delta is taken off the carry before it is applied.
            updateMovement(carry - (charging ? delta : 0), n);
            if (markSelectedSlot) {
                cellKinds[selectedSlot] = 8;
            }
            // The selection is cleared after use. The previous slot is marked kind 8 first when
            // markSelectedSlot is set.
            selectedSlot = -1;
            dialogOpen = true;
            charging = true;
        }
    }
}
