package unnamed;

public final class GameScreen extends BaseCanvas implements Runnable {

    protected int[] posY;
    protected byte[] tileFlags;
    protected byte[] tileTypes;
    protected int[] posX;
    protected int blockCount;
    protected boolean paused2;
    private boolean animating;
    private boolean repaintNeeded;
    private boolean paused;
    private int[] valueTable;
    private boolean fading;
    private int counter;
    private boolean boostCharges;
    private int delay;
    private boolean boostActive;
    private int[] offsetTable;
    private boolean accelHeld;
    private int timer;
    private int[] frameTable;
    private int[] indexTable;
    private boolean looping;
    private boolean muted;
    private boolean finished2;
    private Sprite currentSprite;
    private int phase;
    private boolean active;
    private int level;
    private int offsetX;
    private int stateTime;
    private int distance;
    private boolean autoFire;
    private boolean onLadder;
    private boolean accelerating;
    private boolean hitFlag;
    private boolean collecting;
    private boolean exploding;
    private int hitIndex;
    private int cursorX;
    private boolean bossAlive;
    private int stopY;
    private int availWidth;
    private int animFrame;
    private boolean rightHeld;
    private int flagBits;
    private int damageTaken;
    private int savedValue;
    private int limit;
    private int holdTime;
    private boolean turning;
    private boolean tutorialDone;
    private boolean downHeld;
    private boolean charging;
    private boolean dodgeRight;
    private int jumpHeight;
    private int score;
    private int cooldownTicks;
    private int animCounter;
    private boolean debugMode;
    int total;
    Sprite[] sprites;
    Sprite[] bullets;
    int[] cellKinds;
    int[] itemOffsets;
    int selectedSlot;
    boolean hasSelection;
    int[] stateTable;
    int mode;
    boolean[] enabledFlags;
    int[] itemX;
    int[] itemY;
    int[] itemTimers;
    int[] itemStates;
    int[] itemKinds;
    int anchorX2;
    int anchorY;
    boolean dashLeft;
    int continueCount;
    int caretPos;
    int cursorPos;
    int bossHealth;
    int[] pathX;
    int[] pathY;
    int cutoff;
    int chainCount;
    boolean alerted;
    boolean canSwim;
    int collisionMask;
    int comboLevel;
    boolean facingLeft;
    boolean[] buttonPressed;
    boolean attackedFlag;
    boolean upAction;
    boolean leftAction;
    boolean rightAction;
    boolean cursorVisible;
    boolean downHeld2;
    boolean collecting2;
    boolean autopilot;
    boolean dashHeld;
    boolean crouchHeld;
    boolean horn;
    boolean dropEnabled;

    /**
     * Advances the player one frame by dt. The order is input, per-state actions, movement
     * integration, landing checks, then animation. Later steps read flags and velocities
     * (caretPos, cursorPos) that earlier steps set, so moving blocks changes behaviour.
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

        if (currentSprite != null) currentSprite.advanceFrame(dt);

        // State 6 freezes the player entirely: no input, no movement, no animation update.
        if (this.chainCount == 6) {
            return;
        } else if (this.chainCount == 19) {
            if (expand(pathY[0]) - getLeft() <= super.margin) {
                this.cursorPos += 1310 * dt;
                this.cursorPos = Math.min(2621440, this.cursorPos);
                // Dividing before multiplying drops the remainder: at the cap of 2621440 this
                // moves 2621 per ms, so with dt = 16 the step is 41936.
                int v = this.cursorPos / 1000 * dt;
                for (int i = 0; i < 6; i++)
                    this.pathY[i] += v;
                // Keeps anchorY at the same 22528 offset from pathY[0] that is set at the end of
                // the normal path.
                anchorY = pathY[0] + 22528;
                return;
            }
            setState(3);
            return;
        }

        // Read input: keys newly pressed this frame
        bossAlive = isPressed(15) && !wasPressed(15);
        paused = isPressed(16) && !wasPressed(16);
        accelHeld = isPressed(17) && !wasPressed(17);
        // Each flag is true only on the first frame its key is down (down now, not down last
        // frame), so holding a key never repeats these one-shot actions.
        rightHeld = isPressed(18) && !wasPressed(18);
        tutorialDone = isPressed(14) && !wasPressed(14);
        downHeld = isPressed(10) && !wasPressed(10);

        if (hasSelection) {
            boolean jp = false;
            int slot = selectedSlot;
            // The selected slot's code maps to a key type. -1 means no key, and then collecting2
            // stays false.
            int sk = mapCodeToType(this.itemOffsets[slot]);
            if (sk != -1 && isPressed(sk) && !wasPressed(sk)) {
                jp = true;
            }
            collecting2 = jp;
        } else {
            charging = false;
            collecting2 = false;
        }

        // Autopilot keeps its own actions unless paused
        if (!autopilot || paused2) {
            if (!paused2) {
                attackedFlag = bossAlive;
                upAction = paused;
                leftAction = accelHeld;
                rightAction = rightHeld;
                cursorVisible = tutorialDone;
                downHeld2 = downHeld;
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
                if (this.chainCount == 5) {
                    // In state 5 with horn set, one frame becomes an up action and horn is
                    // consumed. Otherwise the dash keeps attacking.
                    if (horn) {
                        horn = false;
                        upAction = true;
                        attackedFlag = false;
                    } else {
                        attackedFlag = true;
                        upAction = false;
                    }
                } else if (this.chainCount == 1) {
                    attackedFlag = dodgeRight;
                    upAction = !dodgeRight;
                }
            }
        }

        // flagBits is rebuilt from scratch every frame. Bit 1 is always present, and the steps
        // below OR further bits in for setAnimation.
        flagBits = 0;
        addFlags(1);

        // Check ground (two probe points)
        int tx = pathX[2] / 40960, ty = pathY[2] / 40960;
        // If neither probe tile under the player carries flag 1024, button 6 is cleared, so the
        // ladder and climb checks that read it will not fire this frame.
        if (!isTileFlagged(tx, ty, 1024) && !isTileFlagged(tx + 1, ty, 1024))
            buttonPressed[6] = false;

        resetFlags(false);
        turning = false;
        boolean reset = false;
        boolean reset2 = false;

        cutoff += dt;

        // Grab a ledge on the side being pushed. Flag 0x40 is checked on the left tile with button
        // 9, and flag 0x80 on the right tile with button 10. State 8 ignores button 10.
        if ((this.chainCount != 8 && buttonPressed[10]) || buttonPressed[9]) {
            int tx2 = pathX[1] / 40960, ty2 = pathY[0] / 40960;
            boolean ok1 = (isTileFlagged(tx2 - 1, ty2, 0x40) && buttonPressed[9]);
            boolean ok2 = (isTileFlagged(tx2 + 1, ty2, 0x80) && buttonPressed[10]);
            if (ok1 | ok2) {
                // The target x is the tile start +1 for a left grab, or +16383 into the tile for a
                // right grab. The target y is the last unit of the tile row below.
                availWidth = tx2 * 40960 + (ok1 ? 1 : 16383);
                cursorX = (ty2 + 1) * 40960 - 1;
                caretPos = 0;
                cursorPos = 0;
                startSlide(availWidth, cursorX, facingLeft, false, 0x80, 0x32000, 0x37000, 5, false, false, false);
            }
        }

        // Swim
        if (animFrame == dt && alerted && ((this.chainCount == 0 && canSwim) || this.chainCount == 11) &&
                ((facingLeft && !buttonPressed[2] && buttonPressed[11]) || (!facingLeft && !buttonPressed[3] && buttonPressed[12])) &&
                this.blockCount != 77) {
            // Snaps to the last unit of the tile row above the one pathY[2] is in: for pathY[2] =
            // 100000, tile 2 gives 81920 - 40960 - 1 = 40959.
            cursorX = pathY[2] / 40960 * 40960 - 40960 - 1;
            startSlide(pathX[0] + (facingLeft ? 40960 : -40960), cursorX, facingLeft, false, 0x1000000, 0x32000, 0x37000, 0, true, false, true);
            setScreenType(13);
            resetInput(false);
        }

        if (fading) {
            // Slope handling. xca and yca become the distances left to the next tile edge on each
            // axis, and the diagonal decides whether the player sits under the slope surface.
            int xca = 40960;
            int yca = 40960;

            if (buttonPressed[15] && !facingLeft) {
                xca -= pathX[1] % 40960;
                yca -= pathY[1] % 40960;

                // On a rising slope the player is lifted only when the x offset within the tile is
                // at least the y offset, i.e. when it is below the 45-degree line.
                if (pathX[1] % 40960 >= pathY[1] % 40960) {
                    startSlide(pathX[0], pathY[0] + (yca - xca), facingLeft, false, 0x10, 0x32000, 0x32000, 0, false, false, false);
                    setScreenType(17);
                    debugMode = true;
                }

            } else if (buttonPressed[16] && facingLeft) {
                xca = pathX[0] % 40960;
                yca = pathY[0] % 40960;

                // On a falling slope the condition is that the x and y offsets within the tile add
                // up to less than one tile. The lift is whatever remains of the tile.
                if (xca + yca < 40960) {
                    startSlide(pathX[0], pathY[0] + (40960 - xca - yca), facingLeft, false, 0x10, 0x32000, 0x32000, 0, false, false, false);
                    setScreenType(17);
                    debugMode = false;
                }
            }
        }

        // State machine dispatch
        switch (this.chainCount) {

            case 3:
                if (facingLeft && buttonPressed[2] || (!facingLeft && buttonPressed[3])) {
                    // Wall pop-off
                    cursorX = (pathY[2] / 40960) * 40960 - 40960 - 1;
                    availWidth = (pathX[2] / 40960) * 40960 + (facingLeft ? 1 : 16383);
                    startSlide(availWidth, cursorX, facingLeft, true, 0x40, 0x1E000, 0x50000, 5, false, false, false);
                } else {
                    finished2 = true;
                    int slot = selectedSlot;
                    // Delayed damage is flushed only when the selected kind is not 8 and the
                    // player is still above stopY, the height stored on entering state 3.
                    if (cellKinds[slot] != 8 && stopY > pathY[2]) {
                        flushDelayed(dt, 300, 2);
                    }
                    if (!paused2) {
                        // The fire input is latched only in the first 300 ms. The shot pair goes
                        // out once stateTime reaches 300, and looping stops a second pair.
                        if (cursorVisible && !looping && stateTime < 300) {
                            muted = true;
                        }
                        if ((stateTime >= 300) && muted) {
                            looping = true;
                            spawnShot(4, pathX[4], pathY[4] + 0x5800 + 1, caretPos, 0, -1, 2);
                            spawnShot(0, pathX[4], pathY[4] - 0xb000 + 0x2C00, caretPos, cursorPos, -1, 2);
                            muted = false;
                        }
                    }
                    if (looping || muted) {
                        addFlags(0x40000);
                    }
                    // Moves horizontally at ±191000 in the facing direction. Vertical speed is
                    // -98000 for the first 375 ms and +98000 until 750 ms, then is left as it was.
                    if (!facingLeft) caretPos = 191000;
                    else caretPos = -191000;
                    turning = true;
                    stateTime += dt;
                    if (stateTime < 750) {
                        if (stateTime <= 375) {
                            cursorPos = 98000;
                            cursorPos = -cursorPos;
                        } else {
                            cursorPos = 98000;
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
                int ftx = pathX[1] / 40960, fty = pathY[0] / 40960;
                boolean fOk = isTileFlagged(ftx + 1, fty, 0x80);
                // Same ledge target as the grab above: +16383 when the right tile has flag 0x80,
                // else +1.
                availWidth = ftx * 40960 + (fOk ? 16383 : 1);
                cursorX = (fty + 1) * 40960 - 1;
                caretPos = 0;
                cursorPos = 0;
                startSlide(availWidth, cursorX, facingLeft, false, 0x80, 0x32000, 0x37000, 5, false, false, false);
                break;
            }

            case 4:
                jumpHeight += dt;
                // State 4 is a 750 ms turn or step at ±16384, after which the player returns to
                // state 0.
                if (jumpHeight < 750) {
                    turning = true;
                    addFlags(4);
                    if (facingLeft) caretPos = -16384;
                    else caretPos = 16384;
                } else {
                    setScreenType(0);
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
                if (this.chainCount == 13) {
                    stateTime += dt;
                    int slot = selectedSlot;
                    if (cellKinds[slot] != 8) {
                        flushDelayed(dt, 450, 3);
                    }

                    if (!paused2) {
                        if (cursorVisible && !looping && stateTime < 450) {
                            muted = true;
                        }
                        if ((stateTime >= 450) && muted) {
                            spawnShot(!facingLeft ? 6 : 2, pathX[4] + (facingLeft ? 49153 : -24576), pathY[4] + 0x4200, caretPos, cursorPos, -1, 3);
                            muted = false;
                            looping = true;
                        }
                    }

                    if (muted || looping) {
                        cooldownTicks = 0x2000000;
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
                    if (animCounter >= 400) {
                        spawnShot(facingLeft ? 6 : 2, pathX[4] + (facingLeft ? -12288 : 36865), pathY[4] - 0x2C00, caretPos, cursorPos, -1, 1);
                        looping = true;
                    }
                }
                if (!cursorVisible) {
                    setScreenType(damageTaken);
                }
                break;

            case 12:
                setState(3);
                break;

            case 14:
                if (alerted) ensureLayout(pathX, pathY, pathX[0], pathY[0] - 0x5800, 0x6000, 0xB000);
                addFlags(0x200000);
                {
                    int nx = !facingLeft ? pathX[3] : pathX[2];
                    int ny = pathY[2];
                    // The last entry of the posX, posY, tileFlags, tileTypes and sprites arrays is
                    // reserved for the object this state places. Bit 2 of its flags marks it in
                    // use, so it is created only once.
                    int n = posX.length - 1;
                    if ((tileFlags[n] & 2) == 0) {
                        posX[n] = nx;
                        posY[n] = ny;
                        tileFlags[n] |= 2;
                        tileFlags[n] |= 0x40;
                        tileTypes[n] = 26;
                        sprites[n] = new Sprite(bullets[getTargetValues()[2]], 4, true);
                        sprites[n].setFrame(1);
                    }
                }
                startMove(alerted ? 700 : 300, 0x400000, 0, false, 0, 0);
                break;

            case 15:
                advancePath();
                stateTime += dt;
                if (cursorVisible || charging || collecting2) {
                    // Any fire-like input during the first 375 ms latches both muted and looping.
                    // The shot or movement update happens once stateTime reaches 375.
                    if (!looping && stateTime < 375) {
                        muted = true;
                        looping = true;
                    }
                }
                if ((stateTime >= 375) && muted) {
                    int slot = selectedSlot;
                    if (cellKinds[slot] == 8) {
                        spawnShot(facingLeft ? 6 : 2, pathX[4] + (!facingLeft ? 0xC001 : -0x6000), pathY[0],
                                facingLeft ? -204800 : 204800, cursorPos, -1, 3);
                    } else {
                        updateMovement(dt, 3);
                    }
                    muted = false;
                }
                if (looping) {
                    cooldownTicks = 0x8000000;
                    addFlags(0x8000000);
                }
                break;
        }

        if (exploding) {
            if (!cursorVisible && !charging && !collecting2) {
                // Drop down through the ledge ahead
                if (downHeld2 && dropEnabled && this.chainCount == 0 && !dashHeld) {
                    int cellY = pathY[2] / 40960;
                    int cellX = pathX[2] / 40960;
                    if (tileAt(cellX + (facingLeft ? -1 : 1), cellY + 1) != 0
                            && (tileAt(cellX + (facingLeft ? -1 : 1), cellY) & 0x800) == 0
                            && (tileAt(cellX + (facingLeft ? -1 : 1), cellY) & 0x1000) == 0
                            && (tileFlags[tileFlags.length - 1] & 2) == 0) {
                        if (alerted) {
                            ensureLayout(pathX, pathY, pathX[4], pathY[4], 0x6000, 0x5800);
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
                    if (Math.abs(caretPos) <= 0x4000) {
                        startMove(600, 32768, 0, false, 0, 0);
                    } else {
                        startMove(600, 0x20000000, 0, true, 0x19000, 0);
                    }
                    if (getSlotValue(hitCell) != 9) {
                        // A removal that succeeds costs one point and adds a penalty. Slot value 9
                        // is never removed here.
                        if (tryRemove(hitCell, !facingLeft)) {
                            addScore(-1);
                            addPenalty();
                        }
                    }
                } else {
                    int slot = selectedSlot;
                    if (cellKinds[slot] == 8) {
                        spawnShot(!facingLeft ? 2 : 6, pathX[4] + (facingLeft ? -0x3000 : 0x9001), pathY[4] + (alerted ? -0x2C00 : -0x1600), caretPos, cursorPos, -1, 1);
                    } else {
                        updateMovement(dt, -1);
                    }

                    if (!charging) {
                        // Running fast while alerted turns the attack into a lunge in state 11.
                        // Otherwise a short 0x12C move is used.
                        if (Math.abs(caretPos) > 0x4000 && alerted && !paused2) {
                            startMove(0x320, 0x20000, 0, true, 204800, 0);
                            setScreenType(11);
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
                setScreenType(15);
            } else if (rightAction && buttonPressed[14]) {
                startSlide(pathX[0] + 68257, pathY[0], true, false, 0x4000000, 0x32000, 0, 0, false, false, true);
                setScreenType(15);
            }
        }

        if (downHeld2 && this.chainCount != 6 && (tileFlags[tileFlags.length - 1] & 2) != 0) {
            // Both values come from Sprite fixed-point helpers with 4096 as one: 2<<12 is 2.0
            // scaled by 600. The third argument is 600.
            int s = Sprite.mulFixed(2 << 12, 600);
            setPosition(s, s, (1 << 12) * 600 >> 12);
            playEffect(4, 3);
            attackCell(tileFlags.length - 1, 8, false, false);
        }

        if (hitFlag) {
            addFlags(0x80);
            if (attackedFlag) {
                // The vault target is one 0xB000 player height above, and 0x8C00 ahead on the
                // facing side.
                cursorX = (pathY[0] - 0xB000);
                availWidth = ((facingLeft ? pathX[0] - 0x8c01 : pathX[0] + 0x8C00 + 1));
                startSlide(availWidth, cursorX, facingLeft, true, 0x100, 0x37000, 0x1E000, 0, false, false, true);
                setScreenType(18);
            } else if (upAction) {
                startSlide(pathX[0], pathY[0] + 0x5000, facingLeft, false, 0x10, 0, 0x50000, 2, false, true, false);
                horn = true;
            }
        }

        // Attack
        boolean rr1 = (alerted && this.chainCount == 0 && canSwim) && (facingLeft && buttonPressed[2] && buttonPressed[11] || !facingLeft && buttonPressed[3] && buttonPressed[12]);
        if (active && bossHealth > 0 && (attackedFlag || rr1)) {
            horn = false;
            if (facingLeft && buttonPressed[2] || (!facingLeft && buttonPressed[3])) {
                // Wall pop-off
                cursorX = (pathY[2] / 40960) * 40960 - 40960 - 1;
                availWidth = (pathX[2] / 40960) * 40960 + (facingLeft ? 1 : 16383);
                startSlide(availWidth, cursorX, facingLeft, true, 0x40, 0x1E000, 0x50000, 5, false, false, false);
            } else if (cutoff > 600) {
                cutoff = 0;
                stopY = pathY[2];
                setScreenType(3);
                resetInput(false);
                addFlags(0x20);
            }
        }

        // Needs boostCharges, an up or facing-side input, and button 0 or 1. If the pressed button
        // is on the other side, the player turns to face it first.
        if (boostCharges && (upAction || (buttonPressed[5] && !facingLeft) || (buttonPressed[4] && facingLeft)) && (buttonPressed[0] || buttonPressed[1])) {
            boolean keyE = false, keyF = true;
            if ((buttonPressed[0] && !facingLeft) || (buttonPressed[1] && facingLeft)) {
                keyE = true;
                facingLeft = !facingLeft;
            }
            clearMotion();
            cursorX = (pathY[0] + 0xB000);

            if (facingLeft) {
                int cell = pathX[1] / 40960;
                keyF = isTileFlagged(cell, pathY[3] / 40960, 0x80);
                availWidth = cell * 40960 - (0x6001);
            } else {
                availWidth = ((pathX[0] / 40960) * 40960) + (40960 + 1);
            }

            // keyF stays true when facing right, so only a left-facing jump checks flag 0x80. If
            // that fails and the player had turned, the turn is undone.
            if (keyF) {
                startSlide(availWidth, cursorX, facingLeft, false, 0x200, 0x32000, 0x1E000, 5, true, false, true);
                horn = true;
            } else if (keyE) {
                // Turn back when there is nothing to move to
                facingLeft = !facingLeft;
            }
        }

        if (repaintNeeded) {
            if (!leftAction) {
                if (rightAction) {
                    // Holding a direction for more than 150 ms switches to the run speed of
                    // ±204800 and swimming. Before that, a tap facing away starts a state-4 turn.
                    comboLevel += dt;
                    turning = true;

                    if (comboLevel > 150) {
                        caretPos = 204800;
                        if (this.chainCount == 4) setScreenType(0);
                        canSwim = true;
                        animFrame = 0;
                        addFlags(0x8);
                    } else {
                        canSwim = false;
                        if (this.chainCount != 4 && !facingLeft) {
                            jumpHeight = 0;
                            setScreenType(4);
                            caretPos = 16384;
                            addFlags(4);
                        } else {
                            // reset and reset2 carry a tap direction to the facing decision at the
                            // end, which is used when the player did not move.
                            reset2 = true;
                        }
                    }
                } else {
                    comboLevel = 0;
                }
            } else {
                comboLevel += dt;
                turning = true;

                if (comboLevel <= 150) {
                    canSwim = false;
                    if (this.chainCount != 4 && facingLeft) {
                        jumpHeight = 0;
                        setScreenType(4);
                        caretPos = -16384;
                        addFlags(4);
                    } else {
                        reset = true;
                    }
                } else {
                    caretPos = -204800;
                    if (this.chainCount == 4) setScreenType(0);
                    canSwim = true;
                    animFrame = 0;
                    addFlags(0x8);
                }
            }
        }

        if (animating) {
            if (upAction && alerted) {
                ensureLayout(pathX, pathY, pathX[4], pathY[4], 0x6000, 0x5800);
                alerted = false;
                startMove(!canSwim ? 500 : 0, 0x2000, 0, false, 0, 0);
            } else if (upAction) {
                // Climb onto a ladder top: the tile below the front probe must carry flag 0x400.
                // The player is then placed 0x2000 into it, facing toward it.
                int cellX = pathX[facingLeft ? 2 : 3] / 40960,
                        cellY = pathY[2] / 40960;
                if (isTileFlagged(cellX, cellY + 1, 0x400)) {
                    clearMotion();
                    availWidth = (cellX * 40960 + 0x2000);
                    cursorX = (cellY * 40960 + 40960 + 0x5000);
                    if (availWidth < pathX[2]) {
                        caretPos = 1;
                        facingLeft = true;
                    } else {
                        caretPos = -1;
                        facingLeft = false;
                    }
                    dodgeRight = false;

                    startSlide(availWidth, cursorX, facingLeft, false, 0x1000, 0x32000, 0x14000, 1, false, false, false);
                }
            }
        }

        // Check ground level
        boolean rev = false;
        if (!alerted) {
            // Probes on copies, 0x5800 higher, without moving the real path. rev is true when the
            // probe's point 2 lands exactly at the current pathY[0], meaning there is room to
            // stand.
            int[] tmpA = new int[6], tmpB = new int[6];

            System.arraycopy(pathX, 0, tmpA, 0, 6);
            System.arraycopy(pathY, 0, tmpB, 0, 6);
            adjustPositions(0, -0x5800, tmpA, tmpB);

            rev = (tmpB[2] == pathY[0]);

            if (dashHeld && !crouchHeld) {
                crouchHeld = !rev;
            }
        }

        if (autoFire && !alerted && (attackedFlag || crouchHeld) && rev) {
            ensureLayout(pathX, pathY, pathX[0], pathY[0] - 0x5800, 0x6000, 0x0B000);
            alerted = true;
            crouchHeld = false;
            startMove(!canSwim ? 500 : 0, 0x4000, 0, false, 0, 0);
        }

        // Swim / wave
        if (canSwim && this.chainCount == 0) {
            animFrame += dt;

            // The first 400 ms of swimming while alerted shows bit 2, and starts moving at ±102400
            // if the player was stationary.
            if (alerted && animFrame < 400) {
                addFlags(0x2);
                if (caretPos == 0) {
                    caretPos = !facingLeft ? 102400 : -102400;
                    turning = true;
                }
            }
        } else if (this.chainCount != 11) {
            canSwim = false;
        }

        if (collecting && buttonPressed[6] && (attackedFlag || cursorPos != 0 && !buttonPressed[7]) && (alerted || rev)) {
            clearMotion();
            int cellX = pathX[2] / 40960;
            if (!isTileFlagged(cellX, pathY[2] / 40960, 0x400)) {
                cellX++;
            }
            availWidth = cellX * 40960 + 0x2000;
            turning = true;
            if (availWidth < pathX[2]) {
                facingLeft = true;
            } else {
                facingLeft = false;
            }
            dodgeRight = true;
            startSlide(availWidth, pathY[0], facingLeft, false, 8, 0x32000, 0, 1, false, false, false);
        }

        if (accelerating) {
            cursorPos += 1310 * dt;
            // Fall speed grows by 1310 per ms and is capped at 2621440.
            cursorPos = Math.min(2621440, cursorPos);
        }

        if (onLadder) {
            if (!attackedFlag) {
                if (upAction) {
                    // On the ladder, up moves at 81920 and button 7 leaves the ladder. Attack
                    // either pulls the player off at the top (button 8) or climbs down at -81920.
                    if (buttonPressed[7]) {
                        setScreenType(0);
                    } else {
                        addFlags(0x1000);
                    }
                    cursorPos = 81920;
                } else {
                    cursorPos = 0;
                    addFlags(1024);
                }
            } else {
                if (buttonPressed[8]) {
                    int top = (pathY[0] / 40960) * 40960 - 0xB000 - 1;
                    startSlide(pathX[0], top, false, true, 0x40000000, 0, 0x14000, 0, false, false, true);
                } else {
                    cursorPos = -81920;
                    addFlags(2048);
                }
            }
            if (!buttonPressed[6]) setScreenType(0);
        }

        // Pick up items touched by the player
        if (blockCount != 18) {
            int left = pathX[0];
            int top = pathY[0];
            for (int i = 0; i < 10; i++) {
                if (itemStates[i] == 1
                        && BaseCanvas.rectsOverlap(left, top, left + 24576, top + 45056, itemX[i], itemY[i], itemX[i] + 2867, itemY[i] + 2867)) {
                    itemStates[i] = 2;
                    itemTimers[i] = 0;
                    if (blockCount != 13 && blockCount != 18 && blockCount != 77) {
                        // An item changes bossHealth through setCooldown by -35 for kind 6 and -10
                        // for any other kind. Blocks 13, 18 and 77 skip this.
                        setCooldown(bossHealth - (itemKinds[i] != 6 ? 10 : 35));
                    }
                }
            }
        }

        // Horizontal speed lasts only for frames where some step set turning.
        if (!turning) {
            caretPos = 0;
        }

        // Apply velocity
        int dx = 0, dy = 0;
        // Speeds are per second. Dividing first drops the remainder: 204800 at dt = 16 moves 204 ×
        // 16 = 3264 units.
        dx += caretPos / 1000 * dt;
        dy += cursorPos / 1000 * dt;

        // When bossHealth is 0 or less, states 8, 10, 12, 3 and 2 are left alone and state 5
        // bounces. Any other state starts the dying move, which is slower after a horn.
        if (bossHealth <= 0) {
            switch (this.chainCount) {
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

        // distance counts vertical travel only while falling (states 2 and 3), and is reset in any
        // other state.
        if (this.chainCount == 2 || this.chainCount == 3) {
            distance += dy;
        } else {
            distance = 0;
        }
        int py = pathY[2];

        boolean checkforslide = false;
        switch (this.chainCount) {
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
            setScreenType(0);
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
        if ((ndy > 0) && !(this.chainCount == 10 || this.chainCount == 9 || this.chainCount == 8 || this.chainCount == 18 || this.chainCount == 3 || this.chainCount == 1 || this.chainCount == 17 || this.chainCount == 16)) {
            if (this.chainCount != 19)
                setScreenType(2);
            addFlags(0x0010);
        } else if (ndy == 0 && ((this.chainCount == 3 && finished2) || this.chainCount == 2)) {
            switch (this.chainCount) {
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
                    if (distance > 0x23000 && hitIndex != -1) {
                        applyStep(hitIndex, -1, true);
                    }

                    if (distance > 0x50000 && !(this.blockCount == 18 || this.blockCount == 77)) {
                        setCooldown(0);
                        startMove(800, 0x200000, 12, false, 0, 0);
                    } else {
                        if (!buttonPressed[9] && !buttonPressed[10]) {
                            if (bossHealth > 0) horn = false;
                            setScreenType(0);
                        }
                    }
                    // The screen-shake strength is the fall divided by 0x50000, in fixed point
                    // with a ceiling of 4096: a fall of 0x28000 gives 2048.
                    int scroll = Math.min(Sprite.divFixed(distance, 0x50000), 4096);
                    if (scroll > 0) {
                        setPosition(0, Sprite.mulFixed(scroll, 8192), scroll * 250 >> 12);
                    }
                    distance = 0;
                    break;
            }
        }

        // Running at full speed into something while not alerted attacks it in the facing
        // direction.
        if (autoFire && !alerted && Math.abs(caretPos) == 204800 && hitIndex != -1) {
            int c = hitIndex;
            boolean d = facingLeft;

            attackCell(c, 2, true, (!d));
        }

        if (this.chainCount == 18 && hitIndex != -1) {
            int c = hitIndex;
            boolean d = !facingLeft;
            attackCell(c, 2, true, (d));
        }

        // A state-3 move that made no horizontal progress falls back to state 2.
        if (finished2 && ndx == 0) {
            setScreenType(2);
        }
        // If point 2 did not move vertically, the player is on the ground and vertical speed is
        // cleared.
        if (py == pathY[2]) {
            cursorPos = 0;
        }

        anchorX2 = pathX[0] + 0x3000;
        anchorY = pathY[0] + 0x5800;

        // Facing derived from movement this frame, or from the held direction when standing
        boolean newFacing = facingLeft;
        // Actual horizontal movement sets the facing. With no movement, a tap recorded above
        // decides it, and otherwise the facing is unchanged.
        if (ndx == 0) {
            if (reset) newFacing = true;
            else if (reset2) newFacing = false;
        } else if (ndx >= 0) {
            newFacing = false;
        } else {
            newFacing = true;
        }

        if (this.chainCount != 12 && this.chainCount != 6) {
            // Slowly regenerate while not in a deadly state
            if (collisionMask != 0x800000 && collisionMask != 0x200000) {
                // Adds one health every 150 ms up to 100, except in states 12 and 6 and while
                // collisionMask shows either death move.
                continueCount -= dt;
                if (continueCount <= 0) {
                    continueCount = 150;
                    if (bossHealth + 1 <= 100) {
                        setCooldown(bossHealth + 1);
                    }
                }
            }

            setAnimation(flagBits, collisionMask, newFacing, facingLeft);
        }
    }
}
