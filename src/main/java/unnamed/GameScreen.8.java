package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the in-game scene: screen modes, walking, shot slots, actor animation and drawing,
 * including the speech bubble. Positions use 12-bit fixed point, where 4096 is one pixel.
 */
public final class GameScreen extends BaseCanvas implements Runnable {
    private static final int MAX_BULLETS = 10;

    /**
     * 45056 is 11 << 12, that is 11 pixels in fixed point. It is used as the vertical offset above
     * the player.
     */
    private static final int PX_TEN = 45056;
    /**
     * 491520 is 120 << 12. It is the straight-line shot displacement covered over a shot's 2000 ms
     * duration.
     */
    private static final int PX_BULLET_SPEED = 491520;

    private static final int END_ALIGN_BOTTOM = 0x1;
    private static final int ALIGN_RIGHT = 0x2;

    private static int diagonalShotSpeed;
    protected int[] posY;
    protected int[] actorState;
    protected int[] posX;
    protected int dialogState;
    protected int firstVisibleLine;
    protected int visibleLines;
    protected int lineCount;
    protected boolean paused;
    protected int frameCount;
    private boolean running;
    private int[] scratch;
    private int pendingEffect;
    private int tick;
    private int delay;
    private int counter;
    private boolean redraw;
    private int frameTime;
    private boolean useCustomText;
    private int customTextIndex;
    private short[][] mapData;
    private int badgePosition;
    private int[] tileIndex;
    private boolean loaded;
    private boolean soundOn;
    private boolean vibrationOn;
    private Sprite currentSprite;
    private boolean skipFrame;
    private int waitTime;
    private int scrollY;
    private boolean inputLocked;
    private int motionDuration;
    private int animationTimer;
    private int idleTime;
    private int nextScreenType;
    private int walkSpeed;
    private int staticFrame;
    private int motionAnimation;
    private boolean walking;
    private boolean canMove;
    private int aimDirection;
    private int targetIndex;
    private int motionTime;
    private Sprite font;
    public int[] frameEntryCount;
    int menuIndex;
    Sprite[] sprites;
    int[] slotTypes;
    int selectedSlot;
    boolean visible;
    Sprite bubbleSprite;
    int[] slotX;
    int[] slotY;
    int slotCount;
    boolean[] slotActive;
    int dataOffset;
    int approachMode;
    Sprite shotSprite;
    int[] shotX;
    int[] shotY;
    int[] shotStartX;
    int[] shotStartY;
    int[] shotDuration;
    int[] shotElapsed;
    int[] shotEndX;
    int[] shotEndY;
    int[] shotState;
    int[] shotTarget;
    int[] shotCurveX;
    int[] shotCurveY;
    int[] shotHitTime;
    boolean[] shotDone;
    int[] shotType;
    int playerX;
    int playerY;
    boolean alternatePose;
    int gameMode;
    char[][] textTable;
    Image[] fadeFrames;
    boolean secondView;
    boolean fadeReversed;
    int fadeTime;
    int transitionTimer;
    int velocityX;
    int velocityY;
    int[] boundsX;
    int[] boundsY;
    Sprite baseSprite;
    boolean armed;
    int currentAnimation;
    boolean facingLeft;
    boolean cutscene;
    int currentLayer;
    int[] activeIndex;

    /**
     * Switches the scene to the given mode and sets up the view for it. Values other than 1 to 3
     * only store the mode and restore state.
     */
    protected final void setScreenState(int gameMode) {
        this.gameMode = gameMode;

        // The mode is copied before restoreState(), so the switch acts on the requested value even
        // if restoreState() changes the field.
        int mode = this.gameMode;
        restoreState();

        switch (mode) {
            case 1:
                setMode2(0);
                setMode(0);
                break;

            case 2:
                setScreenType(0);
                if (this.secondView) {
                    setMode2(0);
                    setMode(1);

                    // The short at offset 15 chooses between two approach-mode pairs. Within each
                    // pair, the facing picks the member.
                    if (readShortAt(this.dataOffset + 15) == 0) {
                        this.approachMode = this.facingLeft ? 6 : 5;
                    } else {
                        this.approachMode = this.facingLeft ? 9 : 8;
                    }
                }
                updateMotion(0);
                break;

            case 3:
                setMode2(0);
                updateState();

                setValueA(this.playerX, true);
                setValueB(this.playerY, true);
                setMode(2);

                setMode2(1);
                // Moves the second view fully off-screen on the side the player faces. It goes
                // left of 0 by its own width, or right to the screen width.
                setCursorValueA(this.facingLeft ? -getSizeX() : super.screenWidth);
                setMode2(0);
                // 800 matches the 800 ms scale that paintLayers uses for fade frames.
                this.transitionTimer = 800;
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
            this.setScreenType(this.nextScreenType);
        }

        if (this.walking) {
            if (this.walkSpeed != 0) {
                // 40960 is 10 << 12, so the tile grid is 10 pixels. Index 2 of the bounds arrays
                // is used as the reference point for the tile lookup.
                int row = this.boundsY[2] / 40960;
                int column = this.boundsX[2] / 40960;
                // stop at the edge when the tile ahead and below is not empty
                if (this.motionAnimation == 536870912
                        && this.getTileValue(column + (this.facingLeft ? -1 : 1), row + 1) == 0) {
                    this.velocityX = 0;
                    this.canMove = false;
                } else {
                    this.canMove = true;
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
            if (shotState[slot] == 0) {
                i = slot;
                break;
            }
        }
        if (i != -1) {
            shotX[i] = x;
            shotY[i] = y;
            shotStartX[i] = x;
            shotStartY[i] = y;
            shotElapsed[i] = 0;
            // The end point is where the shot arrives after 2000 time units. Elapsed time is
            // measured against this duration.
            shotDuration[i] = 2000;
            shotEndX[i] = x + vx;
            shotEndY[i] = y + vy;
            shotState[i] = 1;
            shotType[i] = type;
            if (curve == -1) {
                // -1 marks an untargeted shot, and -2 below marks a shot aimed at the player.
                shotTarget[i] = -1;
                return;
            }
            int distX;
            int distY;
            if (type != 4) {
                shotTarget[i] = this.hitCount(this.selectedSlot);
                distX = this.cellLeft(this.hitCount(this.selectedSlot)) - x;
                distY = this.cellTop(this.hitCount(this.selectedSlot)) - y;
            } else {
                shotTarget[i] = -2;
                distX = this.playerX - 12288 - x;
                distY = this.playerY - PX_TEN - y;
            }

            // Gives the time to reach the target at shot speed. Because * binds tighter than >>,
            // this is (2000 * ratio) >> 12. Example: a distance equal to 491520 gives a ratio of
            // 4096, and 2000 * 4096 >> 12 = 2000.
            final int t = 2000 * Sprite.div(Sprite.sqrt(Sprite.mul(distX, distX) + Sprite.mul(distY, distY)),
                    PX_BULLET_SPEED) >> 12;
            shotHitTime[i] = t;

            // Finds where the straight path would be at the hit time. The delta is divided by the
            // duration before multiplying by t, which keeps the product small but truncates.
            // Example: 491520 / 2000 = 245, and 245 * 1000 = 245000.
            int rx = shotStartX[i] + (shotEndX[i] - shotStartX[i]) / shotDuration[i] * t;
            int ry = shotStartY[i] + (shotEndY[i] - shotStartY[i]) / shotDuration[i] * t;

            int x1;
            int y1;
            if (type != 4) {
                x1 = this.cellLeft(this.hitCount(this.selectedSlot)) + (this.getPadding(this.hitCount(this.selectedSlot)) >> 1);
                y1 = this.cellTop(this.hitCount(this.selectedSlot)) + (this.getSpacing(this.hitCount(this.selectedSlot)) >> 1);
            } else {
                x1 = this.playerX;
                y1 = this.playerY;
            }

            // The curve offset is the miss distance from the target centre, scaled by curve /
            // 10000 and negated so that it pulls toward the target.
            shotCurveX[i] = -((rx - x1) * curve / 10000);
            shotCurveY[i] = -((ry - y1) * curve / 10000);
            shotDone[i] = false;
        }
    }

    /**
     * Selects the sprite animation for the highest flag set in type. If that flag, the mirroring
     * and an unfinished sprite all match the current state, nothing changes. A type of 0 never
     * leaves the search loop and throws.
     */
    protected final void setAnimation(final int type, int n, boolean mirror, boolean wasMirrored) {
        int originalBit = 30;
        int mask = Integer.MAX_VALUE;
        // find the highest flag set in the requested animation bits
        while ((type & mask) == type) {
            mask -= 1 << originalBit;
            if (--originalBit < -1) {
                throw new RuntimeException("No animations!");
            }
        }
        // Shift precedence makes this 1 << (originalBit + 1), the single highest set bit of type.
        // Example: type 0x14 gives 16.
        int animation = 1 << originalBit + 1;
        if (animation == n && wasMirrored == mirror && (this.currentSprite == null || !this.currentSprite.finished)) {
            return;
        }
        this.currentAnimation = animation;

        int anim = -1;
        int frame = 0;
        boolean restart = true;
        int stillFrame = -1;
        int mode = 0;

        // Flag 65536 picks an aim-direction pose unless the selected slot's type is 8. Otherwise
        // it falls through to the plain table below.
        if (animation == 65536 && this.slotTypes[this.selectedSlot] != 8) {
            if (this.armed) {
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
                        if (this.armed) {
                            anim = 0;
                        } else {
                            // A still frame draws a fixed frame instead of an animated sprite, and
                            // it clears currentSprite further down.
                            stillFrame = 98;
                        }
                    } else if (this.armed) {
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
                        anim = this.armed ? 2 : 28;
                    } else {
                        anim = this.armed ? 3 : 29;
                    }
                    break;

                case 8:
                    if (!mirror) {
                        anim = this.armed ? 4 : 32;
                    } else {
                        anim = this.armed ? 5 : 33;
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
                        stillFrame = this.alternatePose ? 105 : 66;
                    } else {
                        stillFrame = this.alternatePose ? 111 : 82;
                    }
                    break;

                case 256:
                    anim = mirror ? 17 : 16;
                    break;

                case 512:
                    if (mirror) {
                        anim = this.alternatePose ? 20 : 18;
                    } else {
                        anim = this.alternatePose ? 21 : 19;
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
                        anim = this.armed ? 44 : 56;
                    } else {
                        anim = this.armed ? 41 : 55;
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
                    if (!this.armed) {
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
                this.staticFrame = stillFrame;
                this.currentSprite = null;
            }
        } else {
            // This keeps the frame position so the new animation continues from the same point.
            final int currentFrame = this.currentSprite.currentFrame;
            this.currentSprite.set(anim, 0, currentFrame, true);
        }

        this.facingLeft = mirror;
    }

    /**
     * Draws the current layer, fade overlay, cursor, shots, the next layer and a one-shot badge.
     * Entries up to activeIndex are drawn beneath the fade and shots, and the rest above them.
     */
    protected final void paintLayers(Graphics g) {
        int l = 0;
        int i2 = this.currentLayer;
        this.clipToCell(g, i2);
        for (; l <= this.activeIndex[i2]; ++l) {
            this.drawLayer(g, i2, l);
        }
        this.paintRow(g, i2);

        if (this.fadeReversed || this.fadeTime > 0) {
            int frame = 2;
            g.setClip(0, 0, super.screenWidth, super.screenHeight);
            if (this.fadeTime > 0) {
                boolean reversed = this.fadeReversed;
                // Maps fadeTime onto frames 0 to 2 across 800 units. Example: 400 gives 1, and 800
                // or more is clamped to 2. The reversed flag runs the frames backward.
                frame = 3 * this.fadeTime / 800;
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
            this.paintColumn(g, i2);
        }

        if (this.menuIndex == -1) {
            this.drawCursor(g);
        }

        for (int k = this.activeIndex[i2] + 1; k < this.frameEntryCount[i2]; ++k) {
            this.drawLayer(g, i2, k);
        }

        // State 1 is a flying shot. State 2 plays an impact animation that advances a frame every
        // 75 units and is capped at frame 4, or frame 11 for type 6.
        for (int l1 = 0; l1 < MAX_BULLETS; ++l1) {
            if (this.shotState[l1] != 1) {
                if (this.shotState[l1] == 2) {
                    if (this.shotType[l1] == 6) {
                        int s1 = Math.min(6 + this.shotElapsed[l1] / 75, 11);
                        this.shotSprite.paint(g, s1, -1, fromFixed(this.shotX[l1]) - this.getCameraX(),
                                fromFixed(this.shotY[l1] + 13653) - this.getCameraY());
                    } else {
                        int i4 = Math.min(1 + this.shotElapsed[l1] / 75, 4);
                        this.shotSprite.paint(g, i4, -1, fromFixed(this.shotX[l1]) - this.getCameraX(),
                                fromFixed(this.shotY[l1]) - this.getCameraY());
                    }
                }
            } else if (this.shotType[l1] != 6) {
                this.shotSprite.paint(g, 0, -1, fromFixed(this.shotX[l1]) - this.getCameraX(),
                        fromFixed(this.shotY[l1]) - this.getCameraY());
            } else {
                this.shotSprite.paint(g, 5, -1, fromFixed(this.shotX[l1]) - this.getCameraX(),
                        fromFixed(this.shotY[l1]) - this.getCameraY());
            }
        }

        int l2 = i2 + 1;
        if (l2 < this.frameCount) {
            int k = 0;
            this.clipToCell(g, l2);
            for (; k <= this.activeIndex[l2]; ++k) {
                this.drawLayer(g, l2, k);
            }

            this.paintRow(g, l2);

            for (k = this.activeIndex[l2] + 1; k < this.frameEntryCount[l2]; ++k) {
                this.drawLayer(g, l2, k);
            }
        }

        // The full-screen clip is restored so the badge is never clipped to a cell.
        g.setClip(0, 0, super.screenWidth, super.screenHeight);
        if (this.pendingEffect != -1) {
            // badge position follows a 3x3 keypad layout around the player
            int position = this.badgePosition;
            int j2 = -PX_TEN;
            int k3 = 0;
            if (position != 2) {
                if (position == 4 || position == 5 || position == 6) {
                    j2 = 0;
                } else if (position == 7 || position == 8 || position == 9) {
                    j2 = PX_TEN;
                }
                if (position == 1 || position == 4 || position == 7) {
                    k3 = -36864;
                } else if (position == 3 || position == 6 || position == 9) {
                    k3 = 36864;
                }
                // The position resets to 2 (straight above the player), so later badges are
                // centred unless the position is set again.
                this.badgePosition = 2;
            }

            if (!this.paused) {
                this.drawBadge(g, fromFixed(this.playerX + k3) - this.getCameraX(),
                        fromFixed(this.playerY + j2) - this.getCameraY(), this.pendingEffect);
            }
            // The effect is consumed once per paint, even while paused, when it is not drawn.
            this.pendingEffect = -1;
        }
    }

    /**
     * Draws one or both views, then the speech bubble when dialogState is 1. The mode is left at 0
     * on return.
     */
    protected final void paintMenu(Graphics g) {
        this.setMode2(0);
        g.setClip(this.getOriginX(), this.getOriginY(), this.getSizeX(), this.getSizeY());
        this.paintLayers(g);
        if (this.secondView) {
            this.setMode2(1);
            g.setClip(this.getOriginX(), this.getOriginY(), this.getSizeX(), this.getSizeY());
            this.paintLayers(g);
            this.setMode2(0);
        }
        g.setClip(0, 0, super.screenWidth, super.screenHeight);

        if (this.dialogState == 1) {
            int speaker = this.readShortAt(this.dataOffset + 11);
            // A speaker of -1 means the player is talking, and the bubble anchors to the player
            // instead of an actor.
            boolean intf1 = speaker == -1;

            boolean flag = (this.approachMode == 7) || (this.approachMode == 5) || (this.approachMode == 6)
                    || (this.approachMode == 10);

            int i = 0;
            if (!this.facingLeft) {
                if (intf1) {
                    i |= flag ? END_ALIGN_BOTTOM : 0;
                } else {
                    i |= flag ? 0 : END_ALIGN_BOTTOM;
                    i |= ALIGN_RIGHT;
                }
            } else {
                if (intf1) {
                    i |= flag ? END_ALIGN_BOTTOM : 0;
                    i |= ALIGN_RIGHT;
                } else {
                    i |= flag ? 0 : END_ALIGN_BOTTOM;
                }
            }

            // With a single view, right alignment is the opposite of the table above.
            if (!this.secondView) {
                if ((i & ALIGN_RIGHT) != 0) {
                    i &= ~ALIGN_RIGHT;
                } else {
                    i |= ALIGN_RIGHT;
                }
            }

            int textId = this.readShortAt(this.dataOffset + 9);
            if (this.useCustomText) {
                textId = 158 + this.customTextIndex;
            }

            final int boxWidth = super.screenWidth >> 1;
            final int textWidth = boxWidth + (boxWidth >> 1);
            // This is a quarter of the screen height. Example: 320 gives 160 - 80 = 80.
            int boxHeight = (super.screenHeight >> 1) - (super.screenHeight >> 2);

            boolean alignRight = (i & ALIGN_RIGHT) != 0;
            boolean alignBottom = (i & END_ALIGN_BOTTOM) != 0;

            final short[] metrics = this.bubbleSprite.getMetrics();
            final short x = metrics[40];
            final short y = metrics[41];
            if (alignBottom) {
                boxHeight -= y;
            }

            if (this.secondView) {
                if (speaker != -1) {
                    this.setMode2(1);
                }
                alignBottom = !alignBottom;
                alignRight = !alignRight;
            }

            int i2;
            if (speaker != -1) {
                i2 = this.fromFixed(this.posX[speaker]) - this.getCameraX();
            } else {
                i2 = this.fromFixed(this.playerX) - this.getCameraX();
            }
            int j2;
            if (speaker == -1) {
                j2 = this.boundsY[alignBottom ? 0 : 2];
            } else if (!alignBottom) {
                j2 = this.posY[speaker];
            } else {
                j2 = this.cellTop(speaker);
            }
            j2 = this.fromFixed(j2) - this.getCameraY();
            // visibleLines is recomputed on every paint from the box height, then possibly reduced
            // below. Each line takes the font height plus 3.
            this.visibleLines = boxHeight / (this.font.getHeight() + 3);

            char[] text = this.getText(textId, this.textTable, 2);
            char[][] msg = BaseCanvas.wrapText(this.font, text, textWidth, null);
            this.lineCount = msg.length;

            // Shows at most visibleLines lines from firstVisibleLine, and fewer on the last page.
            int nLines = this.firstVisibleLine + this.visibleLines < this.lineCount ? this.visibleLines
                    : this.lineCount - this.firstVisibleLine;
            boolean useMinimalW = false;
            int h2 = nLines * (this.font.getHeight() + 3) + 6;

            // A single visible line out of several that has no space keeps the full-page height.
            if ((nLines == 1) && (this.lineCount > 1)) {
                for (int i1 = 0; i1 < msg[this.firstVisibleLine].length; i1++) {
                    if ((msg[this.firstVisibleLine][i1] == ' ') || (msg[this.firstVisibleLine][i1] == '\u00a0')) {
                        useMinimalW = true;
                        break;
                    }
                }
                if (!useMinimalW) {
                    h2 = this.visibleLines * (this.font.getHeight() + 3) + 6;
                }
            }

            int x1;
            if (alignBottom) {
                // x1 is the panel's top edge. It sits above the anchor when aligned to the bottom
                // and below it otherwise, offset by the bubble tail height.
                x1 = j2 - y - h2 + 1;
            } else {
                x1 = j2 + y - 1;
            }
            // The panel is clamped to the top of the screen. If it still runs past the available
            // height, whole lines are dropped, at least one.
            if (x1 < 0) {
                x1 = 0;
            }
            final int availHeight = this.getAvailableHeight();
            if (x1 + h2 > availHeight) {
                int remLines = (x1 + h2 - availHeight) / (this.font.getHeight() + 3);
                if (remLines < 1) {
                    remLines = 1;
                }
                this.visibleLines -= remLines;

                if (this.firstVisibleLine + this.visibleLines >= this.lineCount) {
                    nLines = this.lineCount - this.firstVisibleLine;
                } else {
                    nLines = this.visibleLines;
                }
                h2 = nLines * (this.font.getHeight() + 3) + 6;
            }

            int minW = 0;
            for (int line = this.firstVisibleLine; line < this.firstVisibleLine + nLines; line++) {
                final int w2 = this.font.charsWidth(msg[line], 0, msg[line].length);
                if (minW < w2) {
                    minW = w2;
                }
            }

            int w2;
            if (!useMinimalW && (nLines == 1) && (this.lineCount > 1)) {
                w2 = textWidth;
            } else {
                // 12 covers the 6-pixel text inset on each side, matching boxX + 6. The +6 in h2
                // matches the 3-pixel top inset.
                w2 = minW + 12;
            }

            int boxX;
            if (alignRight) {
                if (!alignBottom) {
                    boxX = i2 - (x << 1);
                } else {
                    boxX = i2;
                }
            } else if (i2 + w2 <= super.screenWidth) {
                boxX = i2;
            } else {
                boxX = super.screenWidth - w2;
            }

            // Keeps the panel on screen. A negative x snaps to 0, and right overflow pulls the
            // panel back by its width plus the tail width.
            if (boxX >= 0) {
                if (boxX + w2 > super.screenWidth) {
                    boxX = super.screenWidth - w2 - x;
                }
            } else {
                boxX = 0;
            }

            drawPanel(g, boxX, x1, w2, h2, false);

            int spriteAnim;
            if (!alignBottom) {
                spriteAnim = alignRight ? 6 : 7;
            } else {
                spriteAnim = alignRight ? 4 : 5;
            }

            this.bubbleSprite.paint(g, spriteAnim, -1, i2, j2);

            // Text is drawn inside the panel inset, starting at firstVisibleLine and limited to
            // visibleLines.
            this.drawTextLines(g, this.font, msg, boxX + 6, x1 + 3, textWidth,
                    this.firstVisibleLine, this.visibleLines, false);

            if (this.secondView) {
                this.setMode2(0);
            }
        }
    }
}
