package unnamed;
import java.util.Random;

public final class GameScreen extends BaseCanvas implements Runnable {
    protected int[] posY;
    protected byte[] tileFlags;
    protected byte[] tileTypes;
    protected int[] bodyCount;
    protected int[] posX;
    private boolean paused;
    private int[] attackTimers;
    private int[] bufferA;
    private int keyCount;
    private int[] itemCounts;
    private int carry;
    private int[] stateFlags;
    private int cellSize;
    private int[] cursorIndexes;
    private boolean[] visited;
    private int baseSpeed;
    private int[] flags2;
    private int[] childIndex;
    private int[] animFrames;
    private boolean[] activated;
    private int[] itemLimits;
    private boolean muted;
    private boolean looping;
    private boolean finished;
    private int phase;
    private int retryCount;
    private int upgradeCount;
    private int animationCount;
    private int diff;
    private int fallSpeed;
    private int counter;
    private int bobAngle;
    private Random random;
    Sprite[] sprites;
    Sprite[] bullets;
    int eventHeight;
    int[] groupStarts;
    int[] headCount;
    int[] middleCount;
    int[] tailCount;
    boolean[] blockedCells;
    int[] delays;
    int[] states;
    int clipX;
    boolean[] blocked;
    boolean[] entryReverse;
    int[] edgeLimits;
    int anchorX2;
    int anchorY;
    int cursorCol2;
    int bossHealth;
    int[] targetXs;
    int[] targetYs;
    boolean alerted;
    boolean facingLeft;
    int currentGroup;

    /**
     * Advances one agent's state machine by one frame. index selects the tile or object arrays
     * (tileTypes, tileFlags, posX, posY, bodyCount), and agent selects the per-agent arrays
     * (states, childIndex, delays, blockedCells and the rest). delta is the frame time and is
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
        int agentHeight = getSpacing(index) / 3;
        int agentHalfHeight = getSpacing(index) >> 1;

        // Cases that break out of moveDone skip the walking step and go to the 30/31 fix-up. Cases
        // that break out of stateDone also skip that fix-up and go straight to the activated chase
        // logic. A return skips everything that follows.
        stateDone: {
            moveDone: {
                switch (states[clipX]) {
                    // State 0 runs once, when the agent first sees its tile. It records the tile
                    // in bufferA and picks the starting state, timers and facing from the tile
                    // type.
                    case 0:
                        if (tileTypes[index] != 0) {
                            bufferA[clipX] = index;
                            delays[clipX] = 20;
                            childIndex[clipX] = 0;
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
                                            delays[clipX] = 130;
                                            states[clipX] = 2;
                                            activated[clipX] = true;
                                            break;
                                        default:
                                            break;
                                    }

                                    if (tileTypes[index] == 26) {
                                        delays[clipX] = 1;
                                        states[clipX] = 7;
                                        blockedCells[clipX] = facingLeft;
                                    }

                                    if (tileTypes[index] != 28) {
                                        if (tileTypes[index] != 85) {
                                            if (tileTypes[index] == 125) {
                                                states[clipX] = 3;
                                                delays[clipX] = 3000;
                                                childIndex[clipX] = 300;
                                            }
                                        } else {
                                            states[clipX] = 8;
                                            delays[clipX] = 3000;
                                        }
                                    } else {
                                        childIndex[clipX] = 800;
                                        states[clipX] = 7;
                                        delays[clipX] = 3000;
                                    }

                                    if (tileTypes[index] == 75) {
                                        states[clipX] = 19;
                                        childIndex[clipX] = 900;
                                    }
                                    if (tileTypes[index] == 81) {
                                        states[clipX] = 24;
                                        flags2[clipX] = baseSpeed;
                                        // A negative childIndex makes state 24 wait until delta
                                        // has added up past zero, which is one cellSize worth of
                                        // time, before the push starts.
                                        childIndex[clipX] = -cellSize;
                                    }

                                    if (tileTypes[index] == 88) {
                                        delays[clipX] = 20;
                                        setGroupValue(index, 26);
                                    }
                                    break;
                            }
                        }

                        // The last slot of tileFlags is not used for the facing, so that entry
                        // keeps the facing it already had. For type 26 that is the value copied
                        // from facingLeft above.
                        if (index != tileFlags.length - 1) {
                            // Facing follows flag bit 1: a clear bit means blockedCells is true,
                            // which the movement code treats as moving toward negative x.
                            blockedCells[clipX] = (tileFlags[index] & 1) == 0;
                        }
                        selectAnimFrame(blockedCells[clipX], index, clipX);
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
                        childIndex[clipX] += delta;

                        // Types 28 and 125 fire repeatedly on a 300 timer. All other types wait
                        // until 900 and then either leave the attack state or, once animFrames
                        // reaches 4, reset the counter and go into cooldown state 4 or 18.
                        if (tileTypes[index] != 28 && tileTypes[index] != 125) {
                            if (childIndex[clipX] > 900) {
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
                                    childIndex[clipX] = 300;
                                    animFrames[clipX] = 0;
                                    states[clipX] = (states[clipX] == 15) ? 18 : 4;
                                    selectAnimFrame(blockedCells[clipX], index, clipX);
                                }
                            }
                            return;
                        }

                        // Type 28 stops firing and resumes walking (state 7) once its right edge,
                        // converted out of fixed point and shifted by getYOffset, falls inside
                        // availWidth.
                        boolean critical_res = (tileTypes[index] == 28);
                        if (childIndex[clipX] > 300) {

                            if (critical_res && fromFixed(cellLeft(index) + getPadding(index)) - getYOffset() < super.availWidth) {
                                childIndex[clipX] = 800;
                                states[clipX] = 7;
                            } else {
                                childIndex[clipX] = 0;

                                int cur_type = (!critical_res && !blockedCells[clipX]) ? 2 : 6;
                                int cur_x = cellLeft(index) + ((!critical_res && !blockedCells[clipX]) ? getPadding(index) : -1);
                                int cur_y = cellTop(index) + agentHeight;
                                // The shot speed is ±204800 per 1000 time units, and its sign
                                // follows the facing. For type 28 the speed is always negative and
                                // the shot always starts one unit left of the cell.
                                int cur_v = (!critical_res && !blockedCells[clipX]) ? 204800 : -204800;
                                int cur_mx = 10000;
                                if (!critical_res) {
                                    cur_mx = -1;
                                }
                                int cur_mode = critical_res ? 4 : 0;

                                spawnShot(cur_type, cur_x, cur_y, cur_v, 0, cur_mx, cur_mode);
                            }
                            selectAnimFrame(critical_res || blockedCells[clipX], index, clipX);
                        }
                        return;
                    }

                    case 4:
                    case 18:
                        // The frame is picked only on the first tick, because state 3/15 left
                        // childIndex at exactly 300.
                        if (childIndex[clipX] == 300) {
                            selectAnimFrame(blockedCells[clipX], index, clipX);
                        }

                        // This counts the cooldown down. The agent returns to state 2, or to 17 if
                        // it came from 18.
                        childIndex[clipX] -= delta;
                        if (childIndex[clipX] <= 0) {
                            states[clipX] = (states[clipX] == 18) ? 17 : 2;
                        }
                        return;

                    case 6:
                    case 28:
                        // childIndex is zero only on entry, so the animation frame is set once.
                        if (childIndex[clipX] == 0) {
                            selectAnimFrame(blockedCells[clipX], index, clipX);
                        }

                        childIndex[clipX] += delta;

                        switch (tileTypes[index]) {
                            case 19:
                            case 20:
                            case 60:
                            case 61:
                            case 90:
                            case 91:
                                if (childIndex[clipX] > 700) {
                                    if (states[clipX] == 28) {
                                        childIndex[clipX] = 0;
                                        states[clipX] = 29;
                                        selectAnimFrame(!blockedCells[clipX], index, clipX);
                                        return;
                                    }
                                    // Setting byte flag 4 and moving to state 5 ends these agent
                                    // types after 700, or 1100 for type 22.
                                    setByteFlag(index, 4, true);
                                    states[clipX] = 5;
                                }
                                return;
                            default:
                                if (tileTypes[index] == 22 && childIndex[clipX] > 1100) {
                                    setByteFlag(index, 4, true);
                                    states[clipX] = 5;
                                }

                                if (tileTypes[index] == 26) {
                                    if (childIndex[clipX] > 450) {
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

                                if (childIndex[clipX] > 500) {
                                    setByteFlag(index, 4, true);
                                    return;
                                }
                                attackNearby(index, 15);
                                return;
                        }

                    case 9: {
                        boolean death_2 = false;
                        childIndex[clipX] += delta;
                        // The type is read from the tile stored when the agent started, not from
                        // the current index.
                        int t2 = bufferA[clipX];
                        switch (tileTypes[t2]) {
                            case 19:
                            case 20:
                            case 60:
                            case 61:
                            case 90:
                            case 91:
                                if (childIndex[clipX] >= 900) {
                                    states[clipX] = (tileTypes[index] != 20 && tileTypes[index] != 61 && tileTypes[index] != 91) ? 1 : 2;
                                    death_2 = true;
                                }
                                break;
                            default:
                                if (tileTypes[index] == 22 && childIndex[clipX] >= 500) {
                                    death_2 = true;
                                    states[clipX] = 11;
                                }
                                break;
                        }
                        if (death_2) {
                            childIndex[clipX] = 0;
                            // The facing is turned toward the player only when the player's row
                            // (anchorY / 40960) is one row away from the agent's row.
                            boolean blockedCell = anchorX2 < cellLeft(index);

                            int tx_2 = anchorY / 40960;
                            int ty2_2 = cellTop(index) / 40960;
                            if (tx_2 - 1 == ty2_2 || tx_2 == ty2_2 - 1) {
                                blockedCells[clipX] = blockedCell;
                            }
                            // bodyCount holds an id to release. It is cleared after markRemoved so
                            // the id is not released twice.
                            if (bodyCount[index] != 0) {
                                markRemoved(bodyCount[index]);
                                bodyCount[index] = 0;
                            }
                            selectAnimFrame(blockedCells[clipX], bufferA[clipX], clipX);
                        }
                        return;
                    }

                    case 12:
                        if (tileTypes[index] == 28 && states[clipX] == 12) {
                            if (childIndex[clipX] <= 350) {
                                if (childIndex[clipX] <= 0) {
                                    states[clipX] = 22; // Chute
                                    selectAnimFrame(blockedCells[clipX], index, clipX);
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
                        int moveY_2222 = fallSpeed;
                        int offsetFallFluid = 0;
                        if (tileTypes[index] == 28) {
                            offsetFallFluid = delta * 191000 / 1000;
                            moveY_2222 = delta * 98000 / 1000;
                        }

                        fillQuad(itemCounts, cursorIndexes, cellLeft(index), cellTop(index), getPadding(index), getSpacing(index));
                        phase = 1;
                        // The fall is measured as the change in the resolved y. When type 28 can
                        // no longer move down, it lands in state 7.
                        int oh = cursorIndexes[0];
                        adjustPositions(offsetFallFluid, moveY_2222, itemCounts, cursorIndexes);
                        int fallen = cursorIndexes[0] - oh;

                        setPosY(index, itemCounts[0]);
                        setOffsetX(index, cursorIndexes[0]);
                        if (fallen <= 0 && tileTypes[index] == 28) {
                            states[clipX] = 7;
                        }
                        selectAnimFrame(true, index, clipX);
                        return;
                    }

                    case 29:
                        childIndex[clipX] += delta;
                        if (childIndex[clipX] > 600) {
                            childIndex[clipX] = 0;
                            if (tileTypes[index] != 61 && tileTypes[index] != 91 && tileTypes[index] != 20) {
                                states[clipX] = 1;
                            } else {
                                states[clipX] = 2;
                            }
                            selectAnimFrame(blockedCells[clipX], index, clipX);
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
                                childIndex[clipX] -= delta;

                                if (childIndex[clipX] <= 0) {
                                    childIndex[clipX] = 0;
                                    states[clipX] = 7;
                                    selectAnimFrame(blockedCells[clipX], index, clipX);
                                }
                            }

                            if (tileTypes[index] == 28 && fromFixed(cellLeft(index) + getPadding(index)) - getYOffset() < super.availWidth) {
                                states[clipX] = 7;
                                childIndex[clipX] = 800;
                                selectAnimFrame(false, index, clipX);
                            }
                        }
                        if (states[clipX] == 24) {
                            childIndex[clipX] += delta;
                            if (childIndex[clipX] > 0) {
                                flags2[clipX] += 640;
                                flags2[clipX] = (flags2[clipX] <= 40960) ? flags2[clipX] : 40960;
                                // Only downward push is applied, even though flags2 may start
                                // below zero from baseSpeed.
                                int push = (flags2[clipX] > 0) ? flags2[clipX] : 0;
                                fillQuad(itemCounts, cursorIndexes, cellLeft(index), cellTop(index), getPadding(index), getSpacing(index));

                                phase = 1;
                                int oldY = cursorIndexes[0];
                                adjustPositions(0, push, itemCounts, cursorIndexes);
                                // When the y does not change, the agent has landed. It turns into
                                // state 6 with a new sprite and fires a one-off effect.
                                if (oldY == cursorIndexes[0]) {
                                    states[clipX] = 6;
                                    childIndex[clipX] = 0;
                                    sprites[index] = new Sprite(bullets[getTargetValues()[2]], 25, true);
                                    sprites[index].setFrame(0);
                                    setPosition(16384, 16384, 500);
                                    triggerEffect(4, 3);
                                }
                                setPosY(index, itemCounts[0]);
                                setOffsetX(index, cursorIndexes[0]);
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
                                    setOffsetX(index, cellTop(index) + Sprite.fixedMul(1280, Sprite.sin(bobAngle)));

                                    boolean playerLeft = anchorX2 < cellLeft(index);
                                    // When cursorCol2 is 2, this agent holds in state 19 and does
                                    // not fire.
                                    if (cursorCol2 != 2) {
                                        childIndex[clipX] -= delta;

                                        if (childIndex[clipX] > 0) {
                                            break;
                                        }

                                        boolean aheadOccur = anchorX2 > cellLeft(index) && anchorX2 <= cellLeft(index) + getPadding(index);
                                        // The shot type and direction depend on where the player
                                        // is: 5 if left of the agent, 4 if over the agent's width,
                                        // 3 otherwise. A shot from over the agent has horizontal
                                        // speed 0.
                                        int alt = !playerLeft ? (!aheadOccur ? 3 : 4) : 5;

                                        int offX = cellLeft(index) + (!playerLeft ? (aheadOccur ? getPadding(index) >> 2 : getPadding(index)) : -getPadding(index));
                                        int offY = cellTop(index) + (getSpacing(index) >> 1);

                                        int speed = !playerLeft ? (!aheadOccur ? 4096 : 0) : -4096;

                                        spawnShot(alt, offX, offY, speed, 4096, 10000, 4);
                                        childIndex[clipX] = 300;
                                        states[clipX] = aheadOccur ? 21 : 20;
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
                                    int offsetFallFluid = delta * 191000 / 1000;
                                    fillQuad(itemCounts, cursorIndexes, cellLeft(index), cellTop(index), getPadding(index), getSpacing(index));
                                    int oldY = cellTop(index);
                                    phase = 1;
                                    int moveY_2222 = delta * 98000 / 1000;
                                    adjustPositions(offsetFallFluid, moveY_2222, itemCounts, cursorIndexes);
                                    // Type 28 lands in state 7 once the resolved y falls short of
                                    // the full requested drop.
                                    if (oldY + moveY_2222 > cursorIndexes[0]) {
                                        states[clipX] = 7;
                                        selectAnimFrame(blockedCells[clipX], index, clipX);
                                    }
                                    setPosY(index, itemCounts[0]);
                                    setOffsetX(index, cursorIndexes[0]);
                                    break;
                                }
                                case 23:
                                    childIndex[clipX] -= delta;
                                    if (childIndex[clipX] <= 0) {
                                        childIndex[clipX] = 800;
                                        states[clipX] = 7;
                                        selectAnimFrame(blockedCells[clipX], index, clipX);
                                        break;
                                    }
                                    // While childIndex is above zero the position is forced to
                                    // cellLeft plus 10240, a quarter tile. It goes back to walking
                                    // with an 800 timer.
                                    setPosY(index, cellLeft(index) + 10240);
                                    break;
                                case 25:
                                    childIndex[clipX] -= delta;

                                    if (childIndex[clipX] <= 0) {
                                        // Once the timer runs out, type 28 fires leftward if it is
                                        // outside availWidth, and otherwise resumes walking.
                                        if (fromFixed(cellLeft(index) + getPadding(index)) - getYOffset() >= super.availWidth) {
                                            states[clipX] = 3;
                                            childIndex[clipX] = 0;
                                            selectAnimFrame(true, index, clipX);
                                            spawnShot(6, cellLeft(index) - 1, cellTop(index) + agentHeight, -204800, 0, 10000, 4);
                                            break;
                                        }

                                        childIndex[clipX] = 800;
                                        states[clipX] = 7;
                                        selectAnimFrame(false, index, clipX);
                                        break;
                                    }
                                    setPosY(index, cellLeft(index) + 2048);
                                    break;
                                default:
                                    break;
                            }
                        }

                        if (tileTypes[index] == 22) {
                            switch (states[clipX]) {
                                case 10:
                                    childIndex[clipX] += delta;
                                    if (childIndex[clipX] >= 500) {
                                        states[clipX] = 2;
                                        childIndex[clipX] = 0;
                                        boolean blockedCell = anchorX2 < cellLeft(index);

                                        int tx_2 = anchorY / 40960;
                                        int tx2_2 = cellTop(index) / 40960;
                                        if (tx_2 - 1 == tx2_2 || tx_2 == tx2_2 - 1) {
                                            blockedCells[clipX] = blockedCell;
                                        }
                                        if (bodyCount[index] != 0) {
                                            markRemoved(bodyCount[index]);
                                            bodyCount[index] = 0;
                                        }
                                        selectAnimFrame(blockedCells[clipX], bufferA[clipX], clipX);
                                    }
                                    break;
                                case 11:
                                    childIndex[clipX] += delta;
                                    if (childIndex[clipX] < 600) {
                                        int x_2 = targetXs[0];
                                        int y_2 = targetYs[0];
                                        int right_2 = targetXs[0] + 24576;
                                        int bottom_2 = targetYs[0] + 45056;
                                        // The hit box reaches 16384 ahead in the facing direction.
                                        // It is tested against a player box 24576 wide and 45056
                                        // tall anchored at targetXs[0] and targetYs[0].
                                        int xAhead = cellLeft(index) + (blockedCells[clipX] ? -16384 : 16384);
                                        int yAhead = cellTop(index);
                                        int hitboxWidthFromLeft = blockedCells[clipX] ? 16384 : 32768;
                                        if (BaseCanvas.intersects(x_2, y_2, right_2, bottom_2,
                                                xAhead, yAhead,
                                                cellLeft(index) + hitboxWidthFromLeft + getPadding(index), cellTop(index) + getSpacing(index))) {
                                            // On overlap, setCooldown is called with bossHealth
                                            // minus 3.
                                            setCooldown(bossHealth - 3);
                                        }
                                        break;
                                    }
                                    childIndex[clipX] = 0;
                                    states[clipX] = 10;
                                    selectAnimFrame(true, bufferA[clipX], clipX);
                                    break;

                                case 32:
                                    childIndex[clipX] -= delta;
                                    if (childIndex[clipX] <= 0) {
                                        childIndex[clipX] = 0;
                                        if (delays[clipX] > 0) {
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
                                    if (childIndex[clipX] > 0) {
                                        childIndex[clipX] -= delta;
                                    } else {
                                        states[clipX] = 17;
                                    }
                                    break;
                                case 16:
                                    if (childIndex[clipX] <= 0) {
                                        states[clipX] = (tileTypes[index] != 60) ? 2 : 1;
                                        selectAnimFrame(blockedCells[clipX], index, clipX);
                                    } else {
                                        childIndex[clipX] -= delta;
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
                        if (childIndex[clipX] <= 0) {
                            childIndex[clipX] = 300;
                            states[clipX] = 4;
                            selectAnimFrame(blockedCells[clipX], index, clipX);
                            return;
                        }
                        childIndex[clipX] -= delta;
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
                stepW = blockedCells[clipX] ? -stepW : stepW;
                int moveW = delta * stepW / 1000;
                int old_x = cellLeft(index) + moveW;

                fillQuad(itemCounts, cursorIndexes, cellLeft(index), cellTop(index), getPadding(index), getSpacing(index));

                if (tileTypes[index] == 85) {
                    // Type 85 resolves collision in phase 4 and all other types in phase 1.
                    // adjustPositions is assumed to read phase.
                    phase = 4;
                } else {
                    phase = 1;
                }

                adjustPositions(moveW, moveY, itemCounts, cursorIndexes);

                if (tileTypes[index] != 28) {
                    // The agent is blocked if the resolved x stopped short of the requested x in
                    // the direction it faces. Blocked agents turn around further down. Type 28
                    // never turns.
                    if (blockedCells[clipX] ? old_x < itemCounts[0] : old_x > itemCounts[0]) {
                        blocked[clipX] = true;
                    }
                    setPosY(index, itemCounts[0]);
                    setOffsetX(index, cursorIndexes[0]);
                } else {
                    setPosY(index, itemCounts[0]);
                    setOffsetX(index, cursorIndexes[0]);

                    if (fromFixed(cellLeft(index) + getPadding(index)) - getYOffset() > super.availWidth && states[clipX] == 7) {
                        states[clipX] = 25;
                        childIndex[clipX] = 500;
                        selectAnimFrame(blockedCells[clipX], index, clipX);
                        return;
                    }
                }

                if (tileTypes[index] == 28 || tileTypes[index] == 85) {
                    childIndex[clipX] -= delta;

                    // The agent's bottom-right corner is turned into tile coordinates so the tile
                    // below it can be probed.
                    int tx_2 = (cellLeft(index) + getPadding(index)) / 40960;
                    int tx2_2 = (cellTop(index) + getSpacing(index)) / 40960;

                    if (tileTypes[index] == 28) {
                        // Vers le bas
                        int value = getTileValue(tx_2, tx2_2 + 1);
                        // Bit 0x8000 clear on the tile below means there is no ground there. Type
                        // 28 then starts its up/down float (state 12) and type 85 falls (state
                        // 22).
                        if (states[clipX] != 12 && (value & 0x8000) == 0) {
                            childIndex[clipX] = 700;
                            states[clipX] = 12;
                            selectAnimFrame(blockedCells[clipX], index, clipX);
                        }
                    } else {
                        int value = getTileValue(tx_2, tx2_2 + 1);
                        if (states[clipX] != 22 && (value & 0x8000) == 0) {
                            states[clipX] = 22;
                            selectAnimFrame(true, index, clipX);
                            return;
                        }
                    }
                    // A negative childIndex here is reset to 800 so the counter does not keep
                    // running down.
                    if (childIndex[clipX] < 0) {
                        childIndex[clipX] = 800;
                    }
                    int j0 = computeTile(32, tx_2, tx2_2, 0);
                    if (j0 != -1) {
                        // These nearby object types stop the agent in state 23 for 650 time units.
                        if (tileTypes[j0] == 33 || tileTypes[j0] == 52 || tileTypes[j0] == 56 || tileTypes[j0] == 63 || tileTypes[j0] == 116) {
                            childIndex[clipX] = 650;
                            states[clipX] = 23;
                            selectAnimFrame(blockedCells[clipX], index, clipX);
                        }
                    }
                }
                if (entryReverse[clipX]) {
                    // The reverse entry ends once the agent's edge passes edgeLimits. The left
                    // limit includes a 40960 (one tile) margin.
                    if ((blockedCells[clipX] && itemCounts[3] <= edgeLimits[clipX] + 40960) ||
                            (!blockedCells[clipX] && itemCounts[2] >= edgeLimits[clipX])) {
                        if (tileTypes[index] != 18) {
                            states[clipX] = 2;
                        } else {
                            states[clipX] = 8;
                        }
                        entryReverse[clipX] = false;
                        selectAnimFrame(blockedCells[clipX], index, clipX);
                    }
                }
                if (tileTypes[index] == 26) {
                    // About one tick in 16, type 26 pauses in state 8 for 0, 200, 400 or 600 time
                    // units.
                    if ((random.nextInt() & 0xf) == 0) {
                        states[clipX] = 8;
                        childIndex[clipX] = (random.nextInt() & 6) * 100;
                        selectAnimFrame(blockedCells[clipX], index, clipX);
                    }
                }
                if (blocked[clipX] && tileTypes[index] != 28) {
                    blockedCells[clipX] = !blockedCells[clipX];
                    selectAnimFrame(blockedCells[clipX], index, clipX);
                }
            }
            if (states[clipX] == 30) {
                states[clipX] = 2;
                selectAnimFrame(blockedCells[clipX], index, clipX);
            }
            if (states[clipX] == 31) {
                states[clipX] = 17;
                selectAnimFrame(blockedCells[clipX], index, clipX);
            }
        }

        byte value = 0;
        // When activated, the agent checks whether it can see the player along its row and chases
        // or shoots. value becomes 1 when it does.
        if (activated[clipX]) {
            boolean blockedCell = anchorX2 < cellLeft(index);
            boolean ready = false;
            boolean plat_2 = false;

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
                            if (anchorY / 40960 > cellTop(index) / 40960) {
                                if ((blockedCells[clipX] && blockedCell) ||
                                        (!blockedCells[clipX] && !blockedCell)) {
                                    int tx_2 = cellLeft(index) / 40960;
                                    tx_2 += blockedCell ? -2 : 2;

                                    // Types 90 and 91 may drop toward a player on a lower row, but
                                    // only if already alerted (stateFlags bit 1) and there is no
                                    // ground two tiles ahead.
                                    if (getTileValue(tx_2, cellTop(index) / 40960 + 1) == 0 && (stateFlags[clipX] & 1) != 0) {
                                        plat_2 = true;
                                    }
                                }
                            }
                            break;
                        default:
                            if (tileTypes[index] == 22) {
                                childIndex[clipX] += delta;

                                // Every 2000 time units type 22 teleports to a type-8 object one
                                // column to either side of the player, chosen at random, and then
                                // drops.
                                if (childIndex[clipX] >= 2000) {

                                    int tx_2 = anchorY / 40960;
                                    int ty_2 = anchorX2 / 40960;
                                    int target = computeTile(8, ty_2 - 1, tx_2, 0);

                                    if (target == -1 || (random.nextInt() & 1) == 0) {
                                        target = computeTile(8, ty_2 + 1, tx_2, 0);
                                    }

                                    if (target != -1) {
                                        childIndex[clipX] = 0;
                                        posX[index] = posX[target];
                                        posY[index] = posY[target];
                                        blockedCells[clipX] = ty_2 < posX[index] / 40960;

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
                    int count = middleCount[currentGroup] + headCount[currentGroup] + tailCount[currentGroup];
                    int nearest = -1;
                    long best = Long.MAX_VALUE;
                    for (int k = groupStarts[currentGroup]; k < groupStarts[currentGroup] + count; k++) {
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
                if ((blockedCells[clipX] && blockedCell) ||
                        (!blockedCells[clipX] && !blockedCell) ||
                        (blockedCells[clipX] && !blockedCell && (stateFlags[clipX] & 1) != 0) ||
                        (!blockedCells[clipX] && blockedCell && (stateFlags[clipX] & 1) != 0) ||
                        ready) {
                    int tx_2 = anchorY / 40960;
                    int ty_2 = cellTop(index) / 40960;
                    if (tx_2 - 1 == ty_2 || tx_2 == ty_2 - 1 || plat_2 || ready) {
                        int targetTexture = anchorX2 / 40960;
                        int t2 = cellLeft(index) / 40960;
                        // Sight range is 5 tiles, or 4 for types 90 and 91.
                        final int TILE_WIDTH = (tileTypes[index] != 90 && tileTypes[index] != 91) ? 5 : 4;
                        boolean surround = (!blockedCell) ? t2 + TILE_WIDTH > targetTexture || ready :
                                t2 - TILE_WIDTH < targetTexture;
                        if (surround) {
                            int posision = (targetTexture >= t2) ? t2 : targetTexture;
                            int last = (targetTexture > t2) ? targetTexture : t2;
                            boolean solid = false;
                            // Any tile with flag mask 47104 between the agent and the player
                            // blocks the line of sight.
                            for (int k = posision; k < last && !solid; ++k) {
                                solid = isTileFlagged(k, ty_2, 47104);
                            }
                            if (!solid) {
                                // Marche vers le joueur
                                if (!ready && blockedCells[clipX] != blockedCell) {
                                    blockedCells[clipX] = !blockedCells[clipX];
                                }
                                childIndex[clipX] = 0;
                                value = 1;

                                if (tileTypes[index] == 60 || tileTypes[index] == 61) {
                                    if (!alerted) {
                                        if ((states[clipX] != 17) && (states[clipX] != 15)) {
                                            childIndex[clipX] = 400;
                                            states[clipX] = 14;
                                        }
                                    }

                                    if (alerted) {
                                        if ((states[clipX] == 17) || (states[clipX] == 15)) {
                                            childIndex[clipX] = 400;
                                            states[clipX] = 16;
                                        }
                                    }
                                }
                                if (tileTypes[index] == 90 || tileTypes[index] == 91) {
                                    states[clipX] = 27;
                                    childIndex[clipX] = 900;
                                }

                                // While alerted, and when retryCount is not 3, the agent fires and
                                // counts animFrames. After 4 shots the 3/15 handler switches to
                                // cooldown.
                                if ((stateFlags[clipX] & 1) != 0 && retryCount != 3) {
                                    if (states[clipX] != 16 && states[clipX] != 14) {
                                        if (states[clipX] != 27) {
                                            animFrames[clipX]++;
                                            states[clipX] = (states[clipX] == 17) ? 15 : 3;
                                        }
                                        int cur_type = (states[clipX] == 27) ? (!blockedCells[clipX] ? 1 : 7) : (!blockedCells[clipX] ? 2 : 6);

                                        int cur_x = cellLeft(index) + (!blockedCells[clipX] ? getPadding(index) + 1 :
                                                -1);
                                        int cur_y = cellTop(index) + (states[clipX] == 15 ? agentHalfHeight : agentHeight);

                                        int cur_v = blockedCells[clipX] ? ((states[clipX] == 7) ? -204800 : -40960) : ((states[clipX] == 7) ?
                                                204800 : 40960);
                                        int flags = (states[clipX] == 27) ? ((1 << 1) | (1 << 2)) : 0;
                                        spawnShot(cur_type, cur_x, cur_y, cur_v, 0, -1, flags);
                                    }
                                } else {
                                    states[clipX] = 4;
                                }
                                selectAnimFrame(blockedCells[clipX], index, clipX);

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
            if (value == 0 && states[clipX] != 1 &&
                    (tileTypes[index] == 19 || tileTypes[index] == 60 ||
                            tileTypes[index] == 90)) {
                states[clipX] = 1;
                selectAnimFrame(blockedCells[clipX], index, clipX);
                return;
            }
        }
    }
}
