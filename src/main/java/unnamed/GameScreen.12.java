package unnamed;
import java.util.Random;

// Camera motion, stage transitions and level initialisation.
public final class GameScreen extends BaseCanvas implements Runnable {
	static int level;
	protected int[] posY;
	protected byte[] tileFlags;
	protected byte[] tileTypes;
	protected int[] childIndex;
	protected int[] entryStarts;
	protected byte[] rawData;
	protected int[] posX;
	protected int blockCount;
	protected int cursorA;
	protected boolean paused2;
	protected byte[] bufferA2;
	protected byte[] bufferB;
	protected int[] curX2;
	protected int[] curY2;
	private boolean paused;
	private int[] bufferA;
	private int pendingEffect;
	private int coinCount;
	private int cursorCol2;
	private boolean accelHeld;
	private boolean[] visited;
	private int[] flags2;
	private int[] groupSizes;
	private short[][] tileGrid;
	private int[] baseX;
	private int jumpCount2;
	private int[] baseY;
	private boolean looping;
	private boolean muted;
	private boolean finished2;
	private int[] cellX;
	private int[] cellY;
	private int retryCount;
	private boolean active;
	private int[] clampedX;
	private int elapsedTime;
	private int timer;
	private int delay;
	private boolean autoFire;
	private boolean accelerating;
	private int anchorX;
	private boolean bossAlive;
	private int availWidth;
	private int animFrame;
	private boolean rightHeld;
	private int[] clampedY;
	private int leftLabelId;
	private int flagBits;
	private int bottomPad;
	private int spawnDelay;
	private int comboCount;
	private int idleTimer;
	private int accumulatedPush;
	private int bitState;
	private int[] debugPoints;
	private int[] bonusTable;
	private int[] slotTimers;
	private int[] slotCounters;
	private boolean[] slotActive;
	private boolean[] doorFlags;
	private int[] ladderRows;
	private int[] slotOffsets;
	private int[] curX;
	private int[] coinRows;
	private int[] curY;
	private int[] cellStates;
	private boolean bossMode;
	private Random random;
	public int[] frameEntryCount;
	int activeEntity;
	Sprite[] sprites;
	Sprite[] bullets;
	int[] hitCounts;
	int[] cellKinds;
	int selectedSlot;
	boolean hasSelection;
	boolean forcedSelect;
	int gold;
	int phase;
	int columnCount;
	int animationCount;
	int armor;
	int damageFlash;
	boolean cancelHeld;
	int arraySize;
	int[] delays;
	int[] states;
	int clipX;
	boolean[] entryReverse;
	int armorLevel;
	int accuracy;
	boolean busy;
	int delayTicks;
	boolean[] changedFlags;
	boolean[] enabledFlags;
	int minBound;
	int minBoundY;
	int maxBound;
	int lineSpacing;
	int[] followTargets;
	int approachMode;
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
	boolean[] arcDone;
	int[] arcStarts;
	int anchorX2;
	int anchorY;
	int currentIndex;
	int[] gemIds;
	int[] gemValues;
	int[] heightsByIndex;
	int[] laneStateA;
	int[] laneFlagA;
	int[] laneCountA;
	int[] laneOriginA;
	int[] laneWidthA;
	int[] laneHeightA;
	int[] viewWidths;
	int[] viewHeights;
	int[] originsX;
	int[] originsY;
	int[] arcTargets;
	int[] arcXs;
	int[] arcYs;
	int[] arcDurations;
	int[] laneTopA;
	int[] laneBottomA;
	int[] laneEdgeA;
	int[] laneSlotA;
	int[] laneRowA;
	int[] beamIds;
	int continueCount;
	boolean hidden;
	boolean bombActive;
	int flashTime;
	int caretPos;
	int cursorCol;
	int bossHealth;
	int[] pathX;
	int[] pathY;
	int coinBonus;
	Sprite baseSprite;
	int chainCount;
	boolean alerted;
	boolean canSwim;
	int collisionMask;
	int comboLevel;
	boolean facingLeft;
	boolean[] buttonPressed;
	boolean attackedFlag;
	boolean tipMoveShown;
	boolean tipJumpShown;
	boolean tipActionShown;
	boolean cursorVisible;
	boolean downHeld2;
	boolean collecting2;
	boolean eventTriggered;
	boolean dashHeld;
	boolean crouchHeld;
	boolean horn;
	int currentIndex2;
	int[] frameDurations;
	boolean cheatEnabled;

	public final void setMode(int mode) {
		gemIds[currentIndex] = mode;
		// Mode 8 keeps the current lane offsets; every other mode starts from zero offset.
		if (mode != 8) {
			laneStateA[currentIndex] = 0;
			laneFlagA[currentIndex] = 0;
		}
		switch (gemIds[currentIndex]) {
		case 0:
			approachMode = 0;
			return;
		case 1:
			setSlotValue(anchorX2);
			setTargetY(anchorY);
			if (!bombActive) {
				int offset;
				if (facingLeft) {
					offset = -toScreen(getSizeX() >> 1);
				} else {
					offset = toScreen(getSizeX() >> 1);
				}
				int lead;
				if (facingLeft) {
					lead = 24576;
				} else {
					lead = -24576;
				}
				laneStateA[currentIndex] = offset + lead;
			}
			break;
		case 2: {
			// When already at the target, skip the tween, set a nominal duration and mark the
			// transition as done immediately.
			if (laneRowA[currentIndex] == gemValues[currentIndex] && beamIds[currentIndex] == heightsByIndex[currentIndex]) {
				laneTopA[currentIndex] = 1638400;
				enabledFlags[currentIndex] = true;
				return;
			}
			laneEdgeA[currentIndex] = gemValues[currentIndex];
			laneSlotA[currentIndex] = heightsByIndex[currentIndex];
			enabledFlags[currentIndex] = false;
			// Distance is the larger of the X and Y gaps, so diagonal moves take no longer than
			// the longer axis alone.
			int distance = Math.max(Math.abs(laneRowA[currentIndex] - gemValues[currentIndex]),
					Math.abs(beamIds[currentIndex] - heightsByIndex[currentIndex]));
			// The transition lasts at least 1638400, which is 400 ms in 12-bit fixed point; longer
			// distances scale by 25 (102400) per unit of the larger axis distance.
			laneTopA[currentIndex] = Math.max(1638400, Sprite.mul(distance, 102400));
			laneBottomA[currentIndex] = 0;
			return;
		}
		case 3: {
			enabledFlags[currentIndex] = false;
			laneSlotA[currentIndex] = heightsByIndex[currentIndex];
			Math.abs(beamIds[currentIndex] - heightsByIndex[currentIndex]);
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

	public final void updateMotion(int ms) {
		switch (gemIds[currentIndex]) {
		case 0: {
			if (!busy || blockCount != 13 && blockCount != 15 && blockCount != 18 && blockCount != 77) {
				updateState();
			}
			// Step per frame scales with frame time: 51200 per second, for example 1638 for a 32
			// ms frame.
			int step = 51200 * ms / 1000;
			// Once caretPos passes ±102400 the offset grows toward that side, capped at ±102400;
			// otherwise it decays back toward zero without overshooting.
			if (caretPos <= 102400) {
				if (caretPos >= -102400) {
					if (laneStateA[currentIndex] <= 0) {
						if (laneStateA[currentIndex] < 0) {
							// Math.max with -step stops the decay exactly at zero when the
							// remaining offset is smaller than one step.
							laneStateA[currentIndex] -= Math.max(-step, laneStateA[currentIndex]);
						}
					} else {
						laneStateA[currentIndex] -= Math.min(step, laneStateA[currentIndex]);
					}
				} else if (laneStateA[currentIndex] > -102400) {
					laneStateA[currentIndex] -= step;
				}
			} else if (laneStateA[currentIndex] < 102400) {
				laneStateA[currentIndex] += step;
			}
			if (cursorCol <= 102400) {
				if (cursorCol >= -102400) {
					if (laneFlagA[currentIndex] <= 0) {
						if (laneFlagA[currentIndex] < 0) {
							laneFlagA[currentIndex] -= Math.max(-step, laneFlagA[currentIndex]);
						}
					} else {
						laneFlagA[currentIndex] -= Math.min(step, laneFlagA[currentIndex]);
					}
				} else if (laneFlagA[currentIndex] > -102400) {
					laneFlagA[currentIndex] -= step;
				}
			} else if (laneFlagA[currentIndex] < 102400) {
				laneFlagA[currentIndex] += step;
			}
			int ax = anchorX2 + laneStateA[currentIndex] - gemValues[currentIndex];
			int ay = anchorY + laneFlagA[currentIndex] - heightsByIndex[currentIndex];
			// Move 1228/4096 (about 30%) of the remaining gap each frame, giving an exponential
			// approach to the anchor plus lead offset.
			gemValues[currentIndex] += Sprite.mul(ax, 1228);
			heightsByIndex[currentIndex] += Sprite.mul(ay, 1228);
			clampSlots();
			layoutChildren();
			break;
		}
		case 3: {
			int distance = Math.abs(heightsByIndex[currentIndex] - beamIds[currentIndex]);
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
			if (heightsByIndex[currentIndex] != beamIds[currentIndex]) {
				if (heightsByIndex[currentIndex] >= beamIds[currentIndex]) {
					heightsByIndex[currentIndex] -= speed;
					if (heightsByIndex[currentIndex] < beamIds[currentIndex]) {
						heightsByIndex[currentIndex] = beamIds[currentIndex];
					}
				} else {
					heightsByIndex[currentIndex] += speed;
					if (heightsByIndex[currentIndex] > beamIds[currentIndex]) {
						heightsByIndex[currentIndex] = beamIds[currentIndex];
					}
				}
			}
			if (heightsByIndex[currentIndex] == beamIds[currentIndex]) {
				enabledFlags[currentIndex] = true;
			}
			layoutChildren();
			break;
		}
		default:
			if (gemIds[currentIndex] != 6) {
				if (gemIds[currentIndex] == 2) {
					// Elapsed milliseconds are kept in the same 12-bit fixed point as the
					// duration, so ms << 12 adds whole milliseconds.
					laneBottomA[currentIndex] += ms << 12;
					int progress = Sprite.div(laneBottomA[currentIndex], laneTopA[currentIndex]);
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
						gemValues[currentIndex] = laneEdgeA[currentIndex] + Sprite.mul(eased, laneRowA[currentIndex] - laneEdgeA[currentIndex]);
						heightsByIndex[currentIndex] = laneSlotA[currentIndex] + Sprite.mul(eased, beamIds[currentIndex] - laneSlotA[currentIndex]);
					} else {
						gemValues[currentIndex] = laneRowA[currentIndex];
						heightsByIndex[currentIndex] = beamIds[currentIndex];
						enabledFlags[currentIndex] = true;
					}
					layoutChildren();
				}
			} else {
				int targetX = anchorX2;
				int targetY = anchorY;
				if (hitCounts[selectedSlot] != -1) {
					targetX = cellLeft(hitCounts[selectedSlot]);
					targetY = cellTop(hitCounts[selectedSlot]);
				}
				int ax = targetX + laneStateA[currentIndex] - gemValues[currentIndex];
				int ay = targetY + laneFlagA[currentIndex] - heightsByIndex[currentIndex];
				// In this mode the camera follows the selected cell when one is set, otherwise the
				// anchor, closing 20% of the gap each frame.
				gemValues[currentIndex] += Sprite.mul(ax, Sprite.parseFixed("0.2"));
				heightsByIndex[currentIndex] += Sprite.mul(ay, Sprite.parseFixed("0.2"));
				layoutChildren();
			}
			switch (gemIds[currentIndex]) {
			case 1: {
				int ax = anchorX2 + laneStateA[currentIndex] - gemValues[currentIndex];
				int ay = anchorY + laneFlagA[currentIndex] - heightsByIndex[currentIndex];
				gemValues[currentIndex] += Sprite.mul(ax, 1228);
				heightsByIndex[currentIndex] += Sprite.mul(ay, 1228);
				layoutChildren();
				break;
			}
			case 4:
			case 5:
				if (blockCount != 49) {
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
						setCursorValueB(getOriginX() + stepSize);
					}
				} else if (bombActive) {
					setMode2(1);
					if (approachMode != 8 && approachMode != 5) {
						if (approachMode == 9 || approachMode == 6) {
							setCursorValueB(leftLabelId - getSizeX() - 4);
							setCursorValueA(128 - getSizeX() - 4);
						}
					} else {
						setCursorValueB(super.screenWidth - comboCount + 4);
						setCursorValueA(super.screenWidth - 128 + 4);
					}
				}
				if (gemIds[currentIndex] == 4) {
					if (followTargets[currentIndex] != -1) {
						if (indexOf(followTargets[currentIndex]) == -1) {
							int target = followTargets[currentIndex];
							if (tileTypes[target] == 35) {
								setSlotValue(cellLeft(followTargets[currentIndex]) + (getPadding(followTargets[currentIndex]) >> 1));
								setTargetY(cellTop(followTargets[currentIndex]));
							} else {
								setSlotValue(cellLeft(followTargets[currentIndex]));
								setTargetY(cellTop(followTargets[currentIndex]) - 40960);
							}
						} else {
							setSlotValue(cellLeft(followTargets[currentIndex]) + (getPadding(followTargets[currentIndex]) >> 1));
							setTargetY(cellTop(followTargets[currentIndex]) + getSpacing(followTargets[currentIndex]) - 20480);
						}
					} else {
						setSlotValue(anchorX2);
						setTargetY(anchorY);
					}
				}
				if (!bombActive) {
					layoutChildren();
				}
				break;
			default:
				break;
			}
			break;
		}
		int shakeY = 0;
		int shakeX = 0;
		// Shake runs only while delay is positive; random.nextInt() % n gives an offset in the
		// range -(n-1) to n-1.
		if (delay > 0) {
			delay -= ms;
			if (idleTimer != 0) {
				shakeX = random.nextInt() % idleTimer;
			}
			if (spawnDelay != 0) {
				shakeY = random.nextInt() % spawnDelay;
			}
		}
		// Modes 0, 8 and 3 centre on the full screen plus the stage origin; the other modes centre
		// on their own view size.
		if (gemIds[currentIndex] != 0 && gemIds[currentIndex] != 8 && gemIds[currentIndex] != 3) {
			laneCountA[currentIndex] = fromFixed(gemValues[currentIndex] + shakeX) - (viewWidths[currentIndex] >> 1);
			laneOriginA[currentIndex] = fromFixed(heightsByIndex[currentIndex] + shakeY) - (viewHeights[currentIndex] >> 1);
		} else {
			laneCountA[currentIndex] = fromFixed(gemValues[currentIndex] + shakeX) - (super.screenWidth >> 1) + originsX[currentIndex];
			laneOriginA[currentIndex] = fromFixed(heightsByIndex[currentIndex] + shakeY) - (super.screenHeight >> 1) + originsY[currentIndex];
		}
		laneWidthA[currentIndex] = laneCountA[currentIndex] - originsX[currentIndex];
		laneHeightA[currentIndex] = laneOriginA[currentIndex] - originsY[currentIndex];
	}

	/**
	 * Steps a multi-stage transition through retryCount states 0 to 6, driven by time accumulated
	 * in accuracy; each state waits for its own threshold before moving on.
	 */
	private void setFlag(int t, boolean recenter) {
		int source = readShortAt(armorLevel + 9);
		int target = readShortAt(armorLevel + 11);
		boolean boundedTarget = tileTypes[source] == 3;
		int dx = posX[target] - posX[source];
		int dy = posY[target] - posY[source];
		accuracy += t;
		switch (retryCount) {
		case 0:
			if (chainCount == 6) {
				startMove(2200, 524288, 6, false, 0, 0);
				accuracy = 0;
				retryCount = 1;
				if (recenter && !boundedTarget) {
					sprites[target].status = 8;
					markRemoved(target);
					return;
				}
			}
			break;
		case 1:
			if (accuracy >= 1500) {
				retryCount = 2;
				accuracy = 0;
				activeEntity = source;
				markRemoved(source);
				if (recenter && !boundedTarget) {
					approachMode = 3;
					return;
				}
			}
			break;
		case 2:
			if (accuracy >= 700) {
				collisionMask = 1048576;
				if (boundedTarget) {
					setEffect(9, 4);
				}
				if (recenter) {
					if (boundedTarget) {
						int[] bounds = cellBounds(currentIndex2 + 1);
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
						setValueA(destX + cellXOf(currentIndex2 + 1) * 40960, false);
						setValueB(destY + cellYOf(currentIndex2 + 1) * 40960, false);
						setMode(3);
						retryCount = 3;
						break;
					}
					retryCount = 4;
					return;
				}
				int destX;
				if (!boundedTarget) {
					destX = anchorX2 + dx;
				} else {
					destX = getWidthValue();
				}
				setValueA(destX, true);
				setValueB(anchorY + dy, true);
				setMode(3);
				retryCount = 3;
				return;
			}
			break;
		case 3:
		case 4:
			// State 3 waits for the vertical tween to finish, and state 4 waits until getSizeY()
			// returns zero.
			if (retryCount == 3 && isEnabled() || retryCount == 4 && getSizeY() == 0) {
				retryCount = 5;
				activeEntity = target;
				accuracy = 0;
				if (!recenter) {
					int nx = anchorX2 + dx;
					int shiftX = nx - anchorX2;
					// Moving the anchor shifts all six path points by the same delta, so the quad
					// keeps its shape around the new anchor.
					for (int i = 0; i < 6; i++) {
						pathX[i] += shiftX;
					}
					anchorX2 = nx;
					int ny = anchorY + dy;
					int shiftY = ny - anchorY;
					for (int i = 0; i < 6; i++) {
						pathY[i] += shiftY;
					}
					anchorY = ny;
				} else {
					initLevel(true);
				}
				markRemoved(target);
				setMode(0);
				startMove(2200, 1048576, 0, false, 0, 0);
				if (boundedTarget) {
					super.setEffectActive(9, true);
					setEffect(3, 1);
					return;
				}
			}
			break;
		case 5:
			if (accuracy >= 700) {
				retryCount = 6;
				accuracy = 0;
				activeEntity = -1;
				return;
			}
			break;
		case 6:
			if (accuracy >= 1500) {
				if (recenter) {
					markRemoved(target);
				}
				approachMode = 0;
				cancelHeld = true;
				advanceScreen();
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The stage index is advanced here, so each call moves to the next stage; stage 0 resets
	 * progress and places the player from elapsedTime and timer.
	 */
	protected final void initLevel(boolean cutscene) {
		setScreenState(1);
		cellX = new int[6];
		cellY = new int[6];
		clampedX = new int[6];
		clampedY = new int[6];
		debugPoints = new int[6];
		bonusTable = new int[6];
		slotTimers = new int[6];
		slotCounters = new int[6];
		slotActive = new boolean[6];
		doorFlags = new boolean[6];
		ladderRows = new int[6];
		slotOffsets = new int[6];
		curX = new int[6];
		coinRows = new int[6];
		curY = new int[6];
		cellStates = new int[6];
		hidden = false;
		bombActive = false;
		// Clear bit 2 on the last tile flag so it does not carry into the new stage.
		if ((tileFlags[tileFlags.length - 1] & 2) != 0) {
			int last = tileFlags.length - 1;
			tileFlags[last] = (byte) (tileFlags[last] & ~2);
		}
		if (cutscene) {
			resetSlots();
		}
		int sx = 0;
		currentIndex2++;
		int sy = 0;
		boolean resetPlayer = true;
		level = currentIndex2;
		if (!cutscene) {
			damageFlash = 0;
			cancelHeld = true;
		}
		if (bossHealth <= 0) {
			setCooldown(100);
		}
		facingLeft = visited[currentIndex2];
		if (currentIndex2 >= 1) {
			// The spawn comes from the previous stage's type-18 entry, or from a type-77 entry
			// when there is none; the two read their cell and hidden flag at different offsets.
			int entry = findEntry(currentIndex2 - 1, 18);
			int spawnCell;
			boolean hiddenFlag;
			if (entry == -1) {
				entry = findEntry(currentIndex2 - 1, 77);
				spawnCell = readShortAt(entry + 9);
				hiddenFlag = readShortAt(entry + 11) == 1;
				if (cutscene) {
					resetPlayer = false;
				}
			} else {
				spawnCell = readShortAt(entry + 11);
				hiddenFlag = readShortAt(entry + 13) == 1;
				if (!cutscene) {
					markRemoved(spawnCell);
				}
			}
			hidden = hiddenFlag;
			if (!cutscene) {
				switchScreen(screenIndexOf(readShortAt(entry + 3)), true);
			}
			if (spawnCell != -1) {
				sx = cellLeft(spawnCell);
				sy = cellTop(spawnCell);
			}
			if (bossMode) {
				cheatEnabled = true;
				bossMode = false;
			}
			if (cutscene) {
				advanceCounters();
				clearPending(-1);
			}
		} else {
			clearFlags();
			phase = 0;
			armor = 0;
			animationCount = 0;
			columnCount = 0;
			gold = 0;
			cheatEnabled = false;
			bossMode = false;
			for (int i = 0; i < 10; i++) {
				changedFlags[i] = false;
			}
			sx = elapsedTime * 40960 + 20480;
			sy = (timer + 1) * 40960;
		}
		clearFlags();
		// shift this stage's entries back by its stored offset
		int entryIndex = frameDurations[currentIndex2];
		int dx = bufferA2[currentIndex2] << 5;
		int dy = bufferB[currentIndex2] << 5;
		for (int i = 0; i < frameEntryCount[currentIndex2]; i++) {
			baseX[entryIndex] -= dx;
			baseY[entryIndex] -= dy;
			curX2[entryIndex] -= dx;
			curY2[entryIndex] -= dy;
			entryIndex++;
		}
		// Spawn Y is lifted by 22528, and the quad is built another 22528 higher, so the anchor
		// set below ends up 22528 above sy.
		int spawnY = sy - 22528;
		bufferA2[currentIndex2] = 0;
		bufferB[currentIndex2] = 0;
		if (resetPlayer) {
			crouchHeld = false;
			continueCount = 150;
		}
		alerted = true;
		horn = false;
		resetInput(true);
		collecting2 = false;
		cellKinds[selectedSlot] = 8;
		pendingEffect = -1;
		// Clear the first five hit counts; -1 means no target.
		for (int i = 0; i < 5; i++) {
			hitCounts[i] = -1;
		}
		pathX = new int[6];
		pathY = new int[6];
		fillQuad(pathX, pathY, sx - 12288, spawnY - 22528, 24576, 45056);
		anchorX2 = pathX[0] + 12288;
		anchorY = pathY[0] + 22528;
		if (resetPlayer) {
			caretPos = 0;
			cursorCol = 0;
			canSwim = false;
			coinBonus = 601;
		}
		buttonPressed = new boolean[18];
		comboLevel = 0;
		eventTriggered = false;
		dashHeld = false;
		if (baseSprite != null) {
			setAnimation(1, 0, facingLeft, facingLeft);
		}
		cellKinds[selectedSlot] = 8;
		updateLayout();
		if (!cutscene) {
			activeEntity = -1;
		}
		bossSprite = Sprite.create("?510?", "?54?", (short[]) null);
		bossFrames = new int[10];
		bossDamage = new int[10];
		bossSpeeds = new int[10];
		bossPoints = new int[10];
		durations = new int[10];
		elapsed = new int[10];
		doorRows = new int[10];
		doorCols = new int[10];
		animStates = new int[10];
		arcStarts = new int[10];
		arcTargets = new int[10];
		arcXs = new int[10];
		boolean hasFloor = false;
		arcYs = new int[10];
		arcDurations = new int[10];
		arcDone = new boolean[10];
		int[] bounds = cellBounds(currentIndex2);
		minBound = bounds[0];
		minBoundY = bounds[1];
		maxBound = bounds[2];
		lineSpacing = bounds[3];
		setSlotValue(anchorX2);
		setTargetY(anchorY);
		clampSlots();
		setVibrating(false);
		flashTime = 0;
		states = new int[arraySize];
		delayTicks = -1;
		setPosition(0, 0, 0);
		int stage = currentIndex2;
		boolean hasMover = false;
		// Scan this stage's entries; tutorial tips reset only when the stage has both a floor
		// entry (22 or 75) and a moving entry (4 to 8).
		for (int pos = entryStarts[stage]; pos < getRowEnd(stage); pos += classifyCode(rawData[pos])) {
			int type = readValue(pos, 0);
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
			attackedFlag = false;
			tipMoveShown = false;
			tipJumpShown = false;
			tipActionShown = false;
			cursorVisible = false;
			downHeld2 = false;
		}
	}
}
