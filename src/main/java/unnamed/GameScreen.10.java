package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Main game canvas: draws the stage, its objects and the HUD and runs the
 * game logic.
 */
public final class GameScreen extends BaseCanvas implements Runnable {

	protected int[] posY;
	protected byte[] tileFlags;
	protected byte[] tileTypes;
	protected int[] childIndex;
	protected int[] posX;
	protected int blockCount;
	private boolean muted;
	private int[] bufferA;
	private int carry;
	private boolean[] visited;
	private short[][] tileGrid;
	private boolean[] activated;
	private int jumpCount2;
	private boolean looping;
	private boolean paused;
	private boolean active;
	private Sprite currentSprite;
	private int phase;
	private boolean rightHeld;
	private int counter;
	private boolean accelerating;
	private int animFrame;
	private int bonusMultiplier;
	private boolean finished;
	private int jumpCount;
	private int columnCount;
	private int leftLabelId;
	private boolean turning;
	private int blinkTimer;
	private boolean charging;
	private int bulletCount;
	private int reloadTime;
	private int comboCount2;
	private int deltaX;
	private int deltaY;
	private boolean headingLeft;
	private boolean hasShadow;
	private boolean followingPath;
	private int cooldownTicks;
	private int lastScore;
	private int cursorTimer;
	private int mouseY;
	private int loopStart;
	private boolean flipX;
	private boolean cameraLocked;
	private boolean debugMode;
	private char[][] labels;
	public Sprite currentFrame;
	int cursorIndex;
	Sprite[] sprites;
	Sprite[] bullets;
	int[] hitCounts;
	int[] cellKinds;
	int selectedSlot;
	int[] bestScores;
	int cursorRow;
	int damageFlash;
	int[] delays;
	int[] states;
	boolean busy;
	int[] bossFrames;
	int[] bossDamage;
	int[] bossSpeeds;
	int[] bossPoints;
	int[] durations;
	int[] elapsed;
	int[] doorRows;
	int[] doorCols;
	int[] animStates;
	int[] arcTargets;
	int[] arcXs;
	int[] arcYs;
	int[] arcDurations;
	boolean[] arcDone;
	int[] motionTypes;
	int anchorX;
	int anchorY;
	int bonusCount;
	int hits;
	boolean flipped;
	int caretPos;
	int cursorCol;
	int bossHealth;
	int[] pathX;
	int[] pathY;
	int chainCount;
	boolean alerted;
	boolean canSwim;
	int collisionMask;
	boolean facingLeft;
	boolean collecting2;
	int accum;

	/**
	 * Draws the HUD: the upper bar with its fill, the track below it and the
	 * badge over the selected object.
	 * 
	 * @param graphics
	 *            = graphics object
	 */
	protected final void drawHud(Graphics graphics) {
		graphics.setClip(0, 0, super.availWidth, super.availHeight);
		short[] spriteFrameData = currentFrame.getFrameData();
		this.applyLabels(30, labels, 0);
		int lBarX = (super.availWidth >> 2) - (super.availWidth >> 3);
		int frameY = Math.max(1, super.availWidth / 40);
		int barStartX_ = spriteFrameData[5];
		int leftFillStart_ = (lBarX >> 1) + spriteFrameData[12];
		int leftEdgeY = spriteFrameData[13];
		int leftFillWidth_ = spriteFrameData[19];
		int leftFillHeight_ = spriteFrameData[20];
		int barY_ = this.getAvailableHeight() - frameY - leftEdgeY;
		int leftEdgeWithOffset_ = super.availWidth - (lBarX >> 1) - barStartX_;
		int leftFillY_ = barY_ + (leftEdgeY - leftFillHeight_ >> 1);

		if (bossHealth != 0) {
			// Fill width is the bar's inner span scaled by bossHealth as a percentage: with a
			// 200-pixel span and bossHealth 50 it is 100 pixels; values over 100 overrun the bar.
			int fillLength = (leftEdgeWithOffset_ + 4 - (leftFillStart_ - 3)) * bossHealth / 100;
			graphics.setColor(382750);
			graphics.fillRect(leftFillStart_ - 3, leftFillY_, fillLength, leftFillHeight_);
		}

		currentFrame.drawFrame(graphics, 1, -1, lBarX >> 1, barY_);
		graphics.setClip(leftFillStart_, leftFillY_, leftEdgeWithOffset_, leftFillHeight_);

		// The fill tile is repeated across the bar inside the clip set above, so the last tile is
		// cut at the bar end instead of spilling past it.
		for (int xPos = leftFillStart_; xPos < leftEdgeWithOffset_; xPos += leftFillWidth_) {
			currentFrame.drawFrame(graphics, 2, -1, xPos, leftFillY_);
		}

		// The clip is reset before drawing the right cap, which lies outside the fill clip.
		graphics.setClip(0, 0, super.availWidth, super.availHeight);
		currentFrame.drawFrame(graphics, 0, -1, super.availWidth - (lBarX >> 1) - barStartX_, leftFillY_);

		int leftTrackTileWidth_ = spriteFrameData[26];
		int rightTrackTileWidth_ = spriteFrameData[68];
		int outlineOffsetX_ = spriteFrameData[82];
		int outlineHeightY_ = spriteFrameData[83];
		int trackStartY_ = this.getAvailableHeight();
		int trackStartX_ = lBarX + frameY;
		int trackEnd_ = super.availWidth - lBarX - (frameY << 1) - rightTrackTileWidth_ - outlineOffsetX_;
		int trackExtent_ = trackEnd_ - trackStartX_;

		currentFrame.drawFrame(graphics, 11, -1, trackStartX_, trackStartY_);
		graphics.setColor(0);
		graphics.fillRect(trackStartX_ + outlineOffsetX_, trackStartY_, trackExtent_ - (outlineOffsetX_ << 1), outlineHeightY_);
		graphics.setColor(16777215);
		graphics.drawLine(trackStartX_ + outlineOffsetX_, trackStartY_, trackEnd_ - outlineOffsetX_, trackStartY_);
		int trackBottomY_ = trackStartY_ + outlineHeightY_ - 1;
		graphics.drawLine(trackStartX_ + outlineOffsetX_, trackBottomY_, trackEnd_ - outlineOffsetX_, trackBottomY_);
		currentFrame.drawFrame(graphics, 10, -1, trackEnd_ - outlineOffsetX_, trackStartY_);

		if (damageFlash > 0) {
			// damageFlash is a fraction of 10000 of the track length
			graphics.setClip(trackStartX_, trackStartY_, (trackExtent_ << 12) / 10000 * damageFlash >> 12, outlineHeightY_);
			for (int tileX = trackStartX_; tileX < trackEnd_; tileX += leftTrackTileWidth_) {
				currentFrame.drawFrame(graphics, 3, -1, tileX, trackStartY_);
			}
			graphics.setClip(0, 0, super.availWidth, super.availHeight);
			currentFrame.drawFrame(graphics, 9, -1, trackEnd_, trackStartY_);
		}

		if (busy) {
			if (blockCount == 48 && counter != -1) {
				int target = jumpCount2;
				drawBadge(graphics, fromFixed(this.cellLeft(target) + (this.getPadding(target) >> 1)) - getYOffset(),
						fromFixed(this.cellTop(target)) - getXOffset(), counter);
			}
		}
	}

	private final void drawUnit(Graphics graphics, int index, int cell) {
		Sprite sprite = sprites[index];
		if (sprite != null && ((tileFlags[index] & 4) != 4 || tileTypes[index] == 22)) {
			int screenX = (cellXOf(cell) << 5) + fromFixed(posX[index]) - getYOffset();
			int screenY = (cellYOf(cell) << 5) + fromFixed(posY[index]) - getXOffset();

			int liftY = 0;
			// These types are drawn 10 pixels lower than their stored position.
			if (tileTypes[index] == 60 || tileTypes[index] == 61 || tileTypes[index] == 90 || tileTypes[index] == 91
					|| tileTypes[index] == 19 || tileTypes[index] == 20 || tileTypes[index] == 125
					|| tileTypes[index] == 26 || tileTypes[index] == 18 || tileTypes[index] == 74
					|| tileTypes[index] == 28 || tileTypes[index] == 76) {
				liftY = 10;
			}

			if (index == cursorIndex) {
				drawCursor(graphics);
			}

			if (tileTypes[index] == 22 && (getSlotValue(index) == 11 || getSlotValue(index) == 9 || getSlotValue(index) == 32)) {
				// Progress bar above the object
				int barSize = fromFixed(20480) + 5;
				int objX = fromFixed(posX[index]);
				int objY = fromFixed(cellTop(index));
				int barX = objX - (barSize >> 1) - getYOffset();
				int barY = objY - getXOffset();
				int scale = Sprite.fixedAtan2(barSize << 12, 130 << 12);
				int delay = (indexOf(index) != -1 ? delays[indexOf(index)] : -1);
				graphics.setColor(32768);
				graphics.fillRect(barX + 1, barY - barSize + 1, scale * delay >> 12, 5);
				graphics.setColor(16777215);
				graphics.drawRect(barX, barY - barSize, barSize, 5);
			}

			short[] spriteFrameData = sprite.animation.getFrameData();
			// Each frame record is seven shorts after a three-short header; entries 2 and 3 are
			// its width and height, used for the on-screen test below.
			int frameBase = 3 + 7 * sprite.frameIndex;

			int halfWidth = spriteFrameData[frameBase + 2] >> 1;
			if (BaseCanvas.overlaps(screenX - halfWidth, screenY + liftY - spriteFrameData[frameBase + 3], screenX + halfWidth, screenY + liftY, 0, 0,
					super.availWidth, super.availHeight)) {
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
			int cellX = (cellXOf(cell) << 5) + fromFixed(40960 * (posX[index] / 40960)) - getYOffset();
			int cellY = (cellYOf(cell) << 5) + fromFixed(40960 * (posY[index] / 40960)) - getXOffset();
			graphics.setColor(12632256);
			int cellRight = cellX + fromFixed(40960);
			int cellBottom = cellY + fromFixed(40960);
			graphics.drawLine(descending != 0 ? cellX : cellRight, cellY, descending == 0 ? cellX : cellRight, cellBottom);
			graphics.setColor(8421504);
			graphics.drawLine(descending == 0 ? cellRight : cellX, cellY + 1, descending == 0 ? cellX : cellRight, cellBottom + 1);
		} else if (tileTypes[index] == 77 && (tileFlags[index] & 4) == 0) {
			int anchor = loopStart;

			if (index >= 0 && anchor >= 0) {
				graphics.setColor(12632256);
				int fromX = fromFixed(cellLeft(index)) - getYOffset();
				int fromY = fromFixed(cellTop(index)) - getXOffset();
				int toX = fromFixed(cellLeft(anchor) + (this.getPadding(anchor) >> 1)) - getYOffset();
				int toY = fromFixed(cellTop(anchor) + (this.getPadding(anchor) >> 2)) - getXOffset();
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
		addFlags(cooldownTicks);
		
		// Step towards the target on each axis
		if(!followingPath) {
			boolean xReached = false;
			boolean yReached = false;
			
			if((headingLeft && pathX[0] > bulletCount) || (!headingLeft && pathX[0] < bulletCount)) {
				caretPos = (!headingLeft ? lastScore : -lastScore);
				turning = true;
			} else {
				fillQuad(pathX, pathY, bulletCount, pathY[0], 24576, 45056);
				xReached = true;
				caretPos = 0;
			}
			
			if((hasShadow && pathY[0] > reloadTime) || (!hasShadow && pathY[0] < reloadTime)) {
				cursorCol = (!hasShadow ? cursorTimer : -cursorTimer);
			} else {
				fillQuad(pathX, pathY, pathX[0], reloadTime, 24576, 45056);
				yReached = true;
				if(!cameraLocked) {
					cursorCol = 0;
				}
			}
			
			if(xReached && yReached) {
				fillQuad(pathX, pathY, bulletCount, reloadTime, 24576, 45056);
				
				
				if(flipX) {
					facingLeft = !facingLeft;
					if(chainCount == 13) {
						flipped = !flipped;
					}
				}
				
				if(chainCount == 17) {
					// Offset within the current 40960-wide cell, taken from the left corner or
					// measured back from the right one depending on the direction.
					int offset = (!debugMode ? pathX[0] % 40960 : 40960 - pathX[1] % 40960);
					int side = (!debugMode ? 0 : 1);
					int cellCol = pathX[side] / 40960;
					int cellRow = pathY[side] / 40960;
					
					// Follow the diagonal as far as it goes
					if(debugMode) {
						int i;
						// Walks down and to the right one cell at a time until findObjectAt
						// reports a non-empty cell, then slides to the last free cell.
						for(i = 1; findObjectAt(cellCol + i, cellRow + i, 0, 0, 1, 1) == 0; ++i) {}
						startSlide(pathX[0] + offset + 40960 * (i - 1) - 1, pathY[0] + offset + 40960 * (i - 1) + 1,
								facingLeft, false, 268435456, 204800, 204800, 2, false, false, false);
					} else {
						int i;
						// Mirror of the walk above, heading down and to the left while cells
						// report 1.
						for(i = 1; findObjectAt(cellCol - i, cellRow + i, 0, 0, 1, 1) == 1; ++i) {}
						startSlide(pathX[0] - offset - 40960 * (i - 1) - 1, pathY[0] + offset + 40960 * (i - 1) + 1,
								facingLeft, false, 268435456, 204800, 204800, 2, false, false, false);
					}
					
					
					setScreenType(16);
				} else {
					boolean accelerateAfter = false;
					if(chainCount == 16) {
						accelerateAfter = true;
					}
					
					setScreenType(mouseY);
					if(accelerateAfter){
						// chainCount 16 switches screen type and then turns on acceleration.
						accelerating = true;
						return;
					}
				}
			}
			
		// Move in step with the frames of the current animation
		} else {
			// The animation-driven step only runs while the same sprite plays and a new tick has
			// gone by since the last call; otherwise movement stops.
			if(currentSprite == null || collisionMask != cooldownTicks || currentSprite.elapsedTicks == comboCount2) {
				caretPos = 0;
				cursorCol = 0;
				return;
			}
			
			short[] spriteFrameData = currentSprite.animation.getFrameData();
			int i = spriteFrameData[Sprite.frameTableStart(spriteFrameData) + (currentSprite.sequenceIndex << 1) + 1];
			
			comboCount2 = currentSprite.elapsedTicks;
			
			// The target moves a share of deltaX per frame: with i = 8 frames, after frame 3 the
			// player is 4/8 of the way.
			int targetX = bulletCount + deltaX * (comboCount2 + 1) / i;
			int targetY = reloadTime + deltaY * (comboCount2 + 1) / i;
			
			// Up during the first half of the animation, back down during the second
			if(chainCount == 13) {
				boolean rising;
				int div = i >> 1;
				rising = (comboCount2 < div);
				
				if(rising) {
					// For chainCount 13 the vertical move reaches deltaY at mid-animation and
					// returns to the start by the last frame, forming a hop.
					targetY = reloadTime + deltaY * (comboCount2 + 1) / div;
				} else {
					targetY = reloadTime + deltaY - deltaY * (comboCount2 - div + 1) / div;
				}
			}
			
			fillQuad(pathX, pathY, targetX, targetY, 24576, 45056);
			// The last frame of the animation ends the move and switches to the next screen type.
			if(comboCount2 + 1 == i) {
				if(!cameraLocked) {
					cursorCol = 0;
				}
				
				if(flipX) {
					facingLeft = !facingLeft;
					if(chainCount == 13) {
						flipped = !flipped;
					}
				}
				
				setScreenType(mouseY);
			}
		}
	}

	private boolean updateMovement(int delta, int shotKind) {
		if (charging) {
			accum += delta;
			if (!collecting2) {
				charging = false;
				// The stored charge is capped at the full delay, so the power passed on below is
				// at most 10000.
				accum = Math.min(accum, getDelay());
				int slot = selectedSlot;
				blinkTimer = cellKinds[slot];
				if (blinkTimer == 9) {
					// Pick one of eight directions towards the centre of the selected cell
					int originX = this.anchorX;
					int originY = this.anchorY;
					int targetX = this.cellLeft(hitCounts[selectedSlot]) + (this.getPadding(hitCounts[selectedSlot]) >> 1);
					int targetY = this.cellTop(hitCounts[selectedSlot]) + (this.getSpacing(hitCounts[selectedSlot]) >> 1);
					int dx = targetX - originX;
					int dy = targetY - originY;
					int direction;
					// Sorts the aim vector into eight directions, 0 straight up, going clockwise,
					// with 4 straight down; exact vertical cases are handled without atan2.
					if (dx <= 0) {
						if (dx < 0) {
							if (dy > 0) {
								int ratio = Sprite.fixedAtan2(dy, dx);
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
								int ratio = Sprite.fixedAtan2(dy, dx);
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
						int ratio = Sprite.fixedAtan2(dy, dx);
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
						int ratio = Sprite.fixedAtan2(dy, dx);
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

					blinkTimer = direction;
				}

				// Later rules override the aimed direction: unless alerted, and whenever canSwim
				// or chainCount 13 apply, the shot goes sideways by facing.
				if (alerted) {
					if (chainCount == 3) {
						if (blinkTimer == 4) {
							blinkTimer = !facingLeft ? 3 : 5;
						}
					}
				} else {
					blinkTimer = !facingLeft ? 2 : 6;
				}

				if (canSwim) {
					blinkTimer = !facingLeft ? 2 : 6;
				}

				if (chainCount == 13) {
					blinkTimer = !facingLeft ? 6 : 2;
				}

				// Direction 4 keeps a horizontal offset of zero, since it has no case here.
				int offsetX = 0;
				switch (blinkTimer) {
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
				switch (blinkTimer) {
					case 0 : {
						offsetY = -30037;
						break;
					}

					case 1 : {
						offsetY = -22528;
						break;
					}

					case 2 : {
						if (chainCount != 13) {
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
						if (chainCount != 13) {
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
				spawnShot(blinkTimer, pathX[4] + offsetX, pathY[4] + offsetY, caretPos, cursorCol, accum * 10000 / this
						.getDelay(), shotKind);
				accum = 0;
				return true;
			}
		} else {
			// The first call only starts charging; a shot is fired on a later call once
			// collecting2 is false.
			charging = true;
			accum = 0;
		}

		return false;
	}

	protected final void attackNearby(int index, int damage) {
		// Searches a box that reaches 8192 beyond the cell on each side, continuing from the last
		// hit plus one until none remain.
		int neighbor = this.findTileAt(64, this.cellLeft(index) - 8192, this.cellTop(index) - 8192, this.getPadding(index) + 16384, this.getSpacing(index) + 16384, index, 0);
		for(; neighbor != -1; neighbor = this.findTileAt(64, this.cellLeft(index) - 8192, this.cellTop(index) - 8192, this.getPadding(index) + 16384, this.getSpacing(index) + 16384, index, neighbor + 1)) {
			if(neighbor != index) {
				if(tileTypes[neighbor] != 22) {
					// Knockback points right when the neighbor lies to the right of the attacking
					// cell.
					boolean right = this.cellLeft(index) >= this.cellLeft(neighbor) ? false : true;
					if(attackCell(neighbor, damage, true, right)) {
						if(damage == 8) {
							this.addScore(5);
						}
						this.addPenalty();
					}
				} else if(states[this.indexOf(neighbor)] == 11 || states[this.indexOf(neighbor)] == 32) {
					attackCell(neighbor, damage, false, false);
				}
			}
		}
		if(bossHealth > 0) {
			// The player box, 24576 wide and 45056 high, is tested against the same widened area.
			if(BaseCanvas.overlaps(pathX[0], pathY[0], pathX[0] + 24576, pathY[0] + 45056, 
					this.cellLeft(index) - 8192, this.cellTop(index) - 8192, this.cellLeft(index) + this.getPadding(index) + 16384, this.cellTop(index) + this.getSpacing(index) + 16384)) {
				setCooldown(bossHealth - damage);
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
	protected final void updateAnimations(int ticks) {
		for(int slot=0; slot < 10; slot++) {
			if(this.animStates[slot] == 1) {
				this.elapsed[slot] += ticks;
				// The divide runs before the multiply, so the step per tick is truncated: a 40960
				// distance over a duration of 300 moves 136 per tick, not 136.53; durations must
				// be non-zero.
				int x = this.bossSpeeds[slot] + (this.doorRows[slot] - this.bossSpeeds[slot]) / this.durations[slot] * this.elapsed[slot];
				int y = this.bossPoints[slot] + (this.doorCols[slot] - this.bossPoints[slot]) / this.durations[slot] * this.elapsed[slot];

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

				if(this.motionTypes[slot] == 6) {
					// Motion type 6 adds a falling term that grows with the square of elapsed
					// time, on top of the straight path.
					y += this.elapsed[slot] * this.elapsed[slot] >> 1;
				}

				int oldX = this.bossFrames[slot];
				int oldY = this.bossDamage[slot];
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
					this.animStates[slot] = 2;
					this.elapsed[slot] = 0;
					boolean toRight = movedX > 0;
					this.applyStep(hit, slot, toRight);
				}

				// Blocked on the way: stop here
				if(movedX != x - oldX || movedY != y - oldY) {
					this.animStates[slot] = 2;
					this.elapsed[slot] = 0;
				} else {
					this.bossFrames[slot] = newX[0];
					this.bossDamage[slot] = newY[0];
				}

				// A slot whose flight time has run out goes idle even if it was neither stopped
				// nor blocked.
				if(this.elapsed[slot] >= this.durations[slot]) {
					this.animStates[slot] = 0;
				}
			} else if(this.animStates[slot] == 2) {
				// State 2 lasts about 300 ticks before the slot frees up; motion type 6 shakes the
				// view first, until elapsed passes 450.
				if(this.motionTypes[slot] != 6 || this.elapsed[slot] > 450) {
					if(this.elapsed[slot] > 300) {
						this.animStates[slot] = 0;
					} else {
						this.elapsed[slot] += ticks;
					}
				} else {
					int shake = Sprite.randomFixed(2 << 12, 600);
					int offset = shake;
					this.setPosition(offset, offset, (1 << 12) * 600 >> 12);
					this.elapsed[slot] += ticks;
				}
			}
		}
	}
}
