package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CarRace extends AbstractScene {
	private final static int MODE_DEMO = 0;
	private final static int MODE_SINGLE = 1;
	private final static int MODE_CHALLENGE = 2;
	private final static int MODE_AUCTION = 3;
	private final static int MODE_DISPOSABLE = 4;
	private final static int MODE_TIME_TRIAL = 5;
	private static final int MODE_CORDON = 6;
	private static final int MODE_PURSUIT = 7;
	private final static int GEAR_ECO = 1;
	private final static int GEAR_REGULAR = 3;
	private final static int GEAR_PERFORMANCE = 7;
	private static final int INIT_BUMP = 6553600;
	private final static int CAM_PURSUIT = 41;
	private final static int CAM_PURSUIT_NO_CURSOR = 44;
	private final static int CAM_PURSUIT_LEFT_GROUNDED = 42;
	private final static int CAM_PURSUIT_RIGHT_GROUNDED = 43;
	private static final int TUTORIAL_STATE_NONE = 0;
	private static final int TUTORIAL_STATE_ACCELERATION = 1;
	private static final int TUTORIAL_STATE_ACCELERATION_WAIT = 2;
	private static final int TUTORIAL_STATE_BRAKE = 3;
	private static final int TUTORIAL_STATE_BRAKE_WAIT = 4;
	private static final int TUTORIAL_STATE_STEERING = 5;
	private static final int TUTORIAL_STATE_STEERING_WAIT = 6;
	private static final int TUTORIAL_STATE_TRAFFIC = 7;
	private static final int TUTORIAL_STATE_TRAFFIC_WAIT = 8;
	private static final int TUTORIAL_STATE_SPEEDBREAKER = 9;
	private static final int TUTORIAL_STATE_SPEEDBREAKER_WAIT = 10;
	private static final int TUTORIAL_STATE_NITRO = 11;
	private static final int TUTORIAL_STATE_NITRO_WAIT = 12;
	private static final int TUTORIAL_STATE_NITRO_GAIN = 13;
	private static final int TUTORIAL_STATE_NITRO_GAIN_WAIT = 14;
	private static final int TUTORIAL_STATE_PURSUIT = 15;
	private static final int TUTORIAL_STATE_PURSUIT_WAIT = 16;
	private static final int TUTORIAL_STATE_PURSUIT_LOSE = 17;
	private static final int TUTORIAL_STATE_PURSUIT_LOSE_WAIT = 18;
	private static final int TUTORIAL_STATE_PURSUIT_LOSE_REPEAT = 19;
	private static final int TUTORIAL_STATE_PURSUIT_LOSE_REPEAT_WAIT = 20;
	private static final int TUTORIAL_STATE_ROADBLOCKS = 21;
	private static final int TUTORIAL_STATE_ROADBLOCKS_WAIT = 22;
	private static final int TUTORIAL_STATE_COP_TIME = 23;
	private static final int TUTORIAL_STATE_COP_INTRO = 24;
	private static final int TUTORIAL_STATE_COP_INTRO_WAIT = 25;
	private static final int TUTORIAL_STATE_COP_SAFETY = 26;
	private static final int TUTORIAL_STATE_COP_SAFETY_WAIT = 27;
	private static final int TUTORIAL_STATE_COP_PURSUIT = 28;
	private static final int TUTORIAL_STATE_COP_PURSUIT_WAIT = 29;
	private static final int TUTORIAL_STATE_COP_RAM = 30;
	private static final int TUTORIAL_STATE_COP_RAM_WAIT = 31;
	private static final int TUTORIAL_STATE_COP_ROADBLOCK = 32;
	private static final int TUTORIAL_STATE_COP_ROADBLOCK_WAIT = 33;
	private static final int TUTORIAL_STATE_COP_SPIKES = 34;
	private static final int TUTORIAL_STATE_COP_SPIKES_WAIT = 35;
	private static final int TUTORIAL_STATE_COP_BUST = 36;
	private static final int TUTORIAL_STATE_COP_BUST_WAIT = 37;
	private static final int TUTORIAL_STATE_COP_END = 38;

	private static final int[] coordBuf = new int[4];
	private static final int[] cornersY = new int[4];
	private static final int[] auxBuf = new int[4];
	private static final int[] laneSlots = new int[2];
	private static int rowHeight = 36;
	private static int barWidthUnit = 50;
	private static int boostLimit = 1310720;
	private static int levelCount = 11;
	private int collisionCooldown;
	private static short[] segmentRight;
	private static final int F3D = FixedMath.div(1 << 16, FixedMath.mul(0x83, 1 << 22));
	private static final short[] SHADE_TABLE = {
			(short) (167), (short) (160), (short) (153), (short) (146), (short) (202), (short) (174), (short) (181),
			(short) (188), (short) (195)
	};
	private static final short[] FURNITURE_TABLE = {
			(short) (169), (short) (162), (short) (155), (short) (148), (short) (204), (short) (176), (short) (183),
			(short) (190), (short) (197)
	};
	private static final short[] WOOD_TABLE = {
			(short) (137), (short) (136), (short) (135), (short) (134), (short) (142), (short) (138), (short) (139),
			(short) (140), (short) (141)
	};
	private static final short[] WALL_TABLE = {
			(short) (210), (short) (209), (short) (208), (short) (207), (short) (215), (short) (211), (short) (212),
			(short) (213), (short) (214)
	};
	private static final short[] ACCENT_TABLE = {
			(short) (77), (short) (76), (short) (75), (short) (74), (short) (73), (short) (72), (short) (71), (short) (70)
	};
	private static final int[][] wallY = {{7708660, 7052529, 6133742, 5870828, 5738467, 5474519},
			{7183592, 6723040, 6656224, 5867226, 4815573, 3828937},
			{15705993, 15048327, 14062983, 12880775, 11436680, 10518150}};
	private int[] rowTable;
	private int viewY;
	private int[] segStarts;
	private int[] segWidths;
	private int[] angleBuf;
	private int[] scrollY;
	private int[] projectionTable;
	private int spawnCounter;
	private int boostTimer = 0;
	private int boostCooldown = 0;
	private int boostPhase = 0;
	private short lastEndMarker;
	private short penaltyCount;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int boundHeight;
	private int hasCheckpoint;
	private boolean bonusArmed;
	private Car primaryCar;
	private Car copTarget;
	private Car currentItem;
	private int laneOffset;
	private int energy;
	private int bumpCount;
	private boolean crashed;
	private int gameMode;
	private byte cellCount;
	private Car car;
	private Car[] historyEntries;
	private Car hintItemB;
	private Car bottomSprite;
	private int boostLevel;
	private int blinkTimer;
	private int autoGear;
	private byte cursorIndex;
	private boolean raceState;
	private int steerValue;
	private int throttleValue;
	private Grid cameraRig;
	private byte[] laneOccupancy;
	private boolean[] laneBlocked;
	private TextBuffer effectSprites[];
	private short collisionCount;
	private int distance;
	private int distanceTimer;
	private int distanceBase;
	private TextBuffer currentMusic;
	private long lastTimeNanos;
	private int musicStartTime;
	private int keyPressState;
	private int getKeyTimer;
	private Animation hudPanel;
	private int streakValue;
	private int lastSegmentIndex;
	private int penaltyDelay;
	private int cursorX2;
	private int bustCount;
	private final TextBuffer primaryText;
	private boolean isNitroActive;
	private int lastCheckpoint;
	private boolean finished2;
	private int overtakeValue;
	private static int defaultCooldown = 1000;
	private int cursorCd;
	private int raceCount;
	private int distance2;
	private boolean isPlayerCrashed;

	private void drawCarMarker(Graphics g, Car car) {
		int[] pos = laneSlots;
		// The bottom sprite and hintItemB use side placement; every other car uses the hint
		// position.
		if (car == bottomSprite || car == hintItemB)
			computeSidePosition(pos, car);
		else
			computeHintPosition(pos, car);

		final int x = pos[0];
		final int y = pos[1];

		// On the first call the panel is only started, so the marker appears once it reports
		// ready.
		if (hudPanel.isReady())
			hudPanel.draw(g, x, y);
		else
			hudPanel.start(258, 4);
	}

	private byte findCellAt(int x, int y) {
		return findCellAt(x, y, -1);
	}

	// checks the hinted cell first, then all cells in order
	private byte findCellAt(int x, int y, int hint) {
		if (hint != -1 && getCell(hint).contains(x, y)) {
			return (byte) hint;
		}
		for (byte index = 0; index < cellCount; index++) {
			if (getCell(index).contains(x, y)) {
				return index;
			}
		}
		return -1;
	}

	private final int getRaceProgress() {
		// The result is 0 with no player car and exactly 1.0 once the car has finished; otherwise
		// it is track position divided by road length.
		return car == null ? 0
				: car.hasFinished() ? 1 << 16 : FixedMath.div(car.getTrackPosition(), car.getRoad().getLength());
	}

	private void stopNitro() {
		isNitroActive = false;
		lastCheckpoint = 0;
		// In the tutorial, stopping nitro during the speed-breaker step counts as reaching that
		// step's goal.
		if (gameMode == MODE_PURSUIT && hasCheckpoint == TUTORIAL_STATE_SPEEDBREAKER) {
			markGoalReached();
		}
	}

	private void drawPlaceholder(Graphics g, int x, int y) {
	}

	private void drawPursuitHud(Graphics g, int x, int y) {
		// The pursuit HUD is drawn only in the CAM_PURSUIT camera state, and only when a chase is
		// under way or distanceBase is still positive.
		if ((scene.isAutomatic() && car.hasFlag(2097152)
				|| getSpriteCount() > 0 || distanceBase > 0) && camera.getCurrentState() == CAM_PURSUIT) {
			drawHudFrame(g, 269, distance, x, y);
			int alarmOffset = 0;
			// The alarm frame is used only when distance is above 4915200 (75.0) and distanceTimer
			// is still running.
			if (distance > 4915200 && distanceTimer > 0)
				++alarmOffset;

			SpriteAnimData.drawFrame(g, 270, alarmOffset, x, y);
		}
	}

	private void drawHudFrame(Graphics g, int spriteId, int pursuitLevel, int x, int y) {
		final int frameCount = SpriteAnimData.getPartCount(spriteId);
		// Three frames are kept for negative levels. The remaining frames, less two, scale the
		// positive side.
		final int frameIndex = computePursuitFrame(distance, 3, frameCount);
		SpriteAnimData.drawFrame(g, spriteId, frameIndex, x, y);
	}

	/**
	 * Maps a signed level onto sprite frames. Frames 0..nearFrame are for negative levels and
	 * frames nearFrame+1 up to frameCount-2 are for positive ones, so frameCount must be at least
	 * nearFrame+3. A level of plus or minus 6553600 or more saturates the scale. With frameCount
	 * 10 and nearFrame 3, n is 5. A level of 3276800 gives s = 32768 (0.5), so the frame is 4 +
	 * (32768*5 >> 16) = 6. A level of -6553600 gives frame 0.
	 */
	public int computePursuitFrame(int pursuitLevel, int nearFrame, int frameCount) {
		GameCanvas.check(nearFrame < frameCount, "Not enought frames to display pursuit level.");
		final int n = frameCount - nearFrame - 2;
		GameCanvas.check(n > 0, "Not enought frames to display pursuit level.");
		int calc = 0;
		if (pursuitLevel < 0) {
			calc = FixedMath.div(pursuitLevel, -6553600);
		} else {
			calc = FixedMath.div(pursuitLevel, 6553600);
		}
		// 1 << 16 is 1.0 in these fixed-point values, so s is the clamped fraction of the full
		// scale.
		final int s = Math.min(calc, 1 << 16);
		int frameIndex;
		if (pursuitLevel < 0) {
			frameIndex = nearFrame - ((s * nearFrame) >> 16);
			GameCanvas.check(frameIndex >= 0, "Frame index below allowed range.");
		} else {
			frameIndex = nearFrame + 1 + ((s * n) >> 16);
			GameCanvas.check(frameIndex < frameCount, "Frame index above allowed range.");
		}

		// While distanceTimer runs, an inner frame shifts one step up to its alternate. Because
		// the index is below frameCount-1 here, the result never exceeds the last frame. Frame 0
		// is never shifted.
		if (frameIndex > 0 && frameIndex < frameCount - 1) {
			if (distanceTimer > 0) {
				++frameIndex;
			}
		}

		return frameIndex;
	}

	public Car getPlayerCar() {
		return car;
	}

	public Grid getTutorialMap() {
		return cameraRig;
	}

	public final void onHit(Car car) {
		++collisionCount;

		handleAction(5);
	}

	public void onPlayerEvent(final Car effectData) {
		handleAction(7);

		// In cordon mode a bust is counted and the next penalty is delayed by a random 1000 to
		// 5000. In the tutorial the event completes the current goal, and other modes move the
		// camera to the left grounded state.
		if (gameMode == MODE_CORDON) {
			lastSegmentIndex = 1500;
			penaltyDelay = scene.randomInt(1000, 5000);
			++bustCount;
		} else if (gameMode == MODE_PURSUIT) {
			markGoalReached();
		} else {
			camera.scheduleStay(CAM_PURSUIT_LEFT_GROUNDED);
		}
	}

	private final void logState(String name) {
	}

	private final void resetTraffic() {
		getKeyTimer = -1;
		frameIndex = 0;
		keyPressState = 0;
		musicStartTime = 0;
		projectionTable = null;
		segStarts = null;
		segWidths = null;
		scrollY = null;
		angleBuf = null;

		// The music reference is dropped and each effect sprite slot is cleared, but the array
		// itself is kept for reuse.
		if (currentMusic != null) {
			currentMusic = null;
		}

		if (effectSprites != null) {
			for (int i = 0; i < effectSprites.length; ++i) {
				effectSprites[i] = null;
			}
		}

		scene.setHudHidden(true);
	}

	public void restartRace() {
		// This does nothing unless the camera is idle.
		if (camera.isIdle()) {
			scene.endRace();

			camera.scheduleJump(0, 6);
		}
	}

	public void quitRace() {
		scene.endRace();
		scene.setSubtitlesOn(true);
		scene.selectEvent(24);
	}

	private void applyControls() {
		if (canSteer()) {
			camera.scheduleStay(CAM_PURSUIT_LEFT_GROUNDED);
		} else {
			camera.scheduleStay(CAM_PURSUIT_RIGHT_GROUNDED);
		}

		// The tutorial only switches the camera here. Trophies and the cursor hint are handled for
		// other modes.
		if (gameMode != MODE_PURSUIT) {
			if (raceState) {
				scene.awardTrophyFlag(16384);
			}

			if (bottomSprite != null && !scene.isTrophyGranted(64)) {
				if (computeTierLevel() == 3) {
					// The rate is the ratio of |lateral| to position, shifted down by 6. A ratio
					// of 2.0 (131072) gives 2048. Ratios below 64/65536 give 0, and no trophy is
					// attempted.
					int rate = FixedMath.div(Math.abs(bottomSprite.getLateral()), bottomSprite.getPosition()) >> 6;
					if (rate > 0) {
						scene.tryAwardTrophy(64, rate);
					}
				}
			}

			showCursorHint();
		}
	}

	private final void handleKeyPress() {
		switch (camera.getCurrentState()) {
		case 36:
			camera.scheduleNext(40);
			crashed = false;
			break;

		case 38:
			// Modes other than pursuit, time trial, disposable and cordon pass through camera
			// state 39 before reaching CAM_PURSUIT.
			if (gameMode != MODE_PURSUIT && gameMode != MODE_TIME_TRIAL && gameMode != MODE_DISPOSABLE
					&& gameMode != MODE_CORDON) {
				camera.scheduleStay(39);
				break;
			}
			if (gameMode == MODE_CORDON) {
				// The tier value is scaled by 1000. When it is zero, 240000 is used instead.
				cursorX2 = (scene.getTierValue(scene.getSelectedCarIndex())) * 1000;
				if (cursorX2 == 0) {
					cursorX2 = 240000;
				}
			}

			camera.scheduleStay(CAM_PURSUIT);
			break;

		case 39:
			camera.scheduleStay(CAM_PURSUIT);
			break;

		case CAM_PURSUIT_LEFT_GROUNDED:
		case CAM_PURSUIT_RIGHT_GROUNDED:
		case CAM_PURSUIT_NO_CURSOR:
			// In the tutorial, leaving a grounded state restarts the race in automatic mode and
			// quits it otherwise.
			if (gameMode == MODE_PURSUIT) {
				if (scene.isAutomatic()) {
					restartRace();
				}
				else {
					quitRace();
				}
			} else {
				if (scene.isHudVisible())
					camera.scheduleStay(47);
				else {
					camera.scheduleStay(46);
				}
			}
			break;
		}

	}

	private final void logEvent(String name) {
	}

	public final void checkPursuitGoal() {
		if (gameMode == MODE_PURSUIT) {
			if (hasCheckpoint == TUTORIAL_STATE_NITRO) {
				if (bonusArmed) {
					markGoalReached();
				}
			}
		}
	}

	public final boolean isCopPhase() {
		// This is true from COP_RAM_WAIT up to, but not including, COP_SPIKES_WAIT. That covers
		// the ram wait, both roadblock states and the spikes step.
		return gameMode == MODE_PURSUIT
				&& (hasCheckpoint >= TUTORIAL_STATE_COP_RAM_WAIT
				&& hasCheckpoint < TUTORIAL_STATE_COP_SPIKES_WAIT);
	}

	public final int getFocusCarValue() {
		if (currentItem != null) {
			return currentItem.getTimerD();
		}

		// Integer.MIN_VALUE means there is no current item.
		return Integer.MIN_VALUE;
	}

	public final boolean isRoadblockStep() {
		return gameMode == MODE_PURSUIT && hasCheckpoint == TUTORIAL_STATE_COP_ROADBLOCK;
	}

	public final boolean isSpikeStep() {
		return gameMode == MODE_PURSUIT && hasCheckpoint == TUTORIAL_STATE_COP_SPIKES;
	}

	private final void updateTutorial(int timeDt) {
		final Car car = this.car;

		// overtakeValue counts down only while it is non-negative. It ends just below zero and
		// stays there, so "<= 0" checks pass on the frame it reaches zero and "< 0" checks pass a
		// frame later.
		if (overtakeValue >= 0) {
			overtakeValue -= timeDt;
		}

		// The tutorial starts on its first update. In automatic mode it runs the cop branch;
		// otherwise it runs the driving lessons from acceleration.
		if (gameMode == MODE_PURSUIT && hasCheckpoint == TUTORIAL_STATE_NONE) {
			setTutorialState(scene.isAutomatic() ? TUTORIAL_STATE_COP_INTRO : TUTORIAL_STATE_ACCELERATION);
		}

		switch (hasCheckpoint) {
		case TUTORIAL_STATE_ACCELERATION:
			if (car.getPosition() >= 409600) {
				setTutorialState(TUTORIAL_STATE_BRAKE);
			}
			break;

		case TUTORIAL_STATE_ACCELERATION_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_BRAKE);
			}
			break;

		case TUTORIAL_STATE_BRAKE:
			if (car.isBraking() && car.getPosition() < 245760) {
				setTutorialState(TUTORIAL_STATE_BRAKE_WAIT);
			}
			break;

		case TUTORIAL_STATE_BRAKE_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_STEERING);
			}
			break;

		case TUTORIAL_STATE_STEERING:
			// A goal step advances only after markGoalReached has set finished2 and any hold set
			// there has run out. The step's entry action resets finished2, so a goal reached in an
			// earlier step does not count.
			if (finished2 && overtakeValue < 0) {
				setTutorialState(TUTORIAL_STATE_STEERING_WAIT);
			}
			break;

		case TUTORIAL_STATE_STEERING_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_TRAFFIC);
			}
			break;

		case TUTORIAL_STATE_TRAFFIC:
			if (streakValue == 0) {
				setTutorialState(TUTORIAL_STATE_TRAFFIC_WAIT);
			}
			break;

		case TUTORIAL_STATE_TRAFFIC_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_NITRO);
			}
			break;

		case TUTORIAL_STATE_SPEEDBREAKER:
			if (finished2 && overtakeValue < 0) {
				setTutorialState(TUTORIAL_STATE_SPEEDBREAKER_WAIT);
			}
			break;

		case TUTORIAL_STATE_SPEEDBREAKER_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_NITRO);
			}
			break;

		case TUTORIAL_STATE_NITRO:
			if (finished2 && overtakeValue < 0) {
				setTutorialState(TUTORIAL_STATE_NITRO_WAIT);
			}
			break;

		case TUTORIAL_STATE_NITRO_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_NITRO_GAIN_WAIT);
			}
			break;

		case TUTORIAL_STATE_NITRO_GAIN:
			// This step stays put while energy remains and boostLevel has moved away from
			// INIT_BUMP. Running out of energy, or boostLevel being back at INIT_BUMP, moves it
			// on.
			if (energy > 0 && boostLevel != INIT_BUMP) {
				break;
			}
			setTutorialState(TUTORIAL_STATE_NITRO_GAIN_WAIT);
			break;

		case TUTORIAL_STATE_NITRO_GAIN_WAIT:
			// This step ends once the car found 655360 ahead has a lateral value below 589824.
			if (primaryCar.getLateral() < 589824) {
				setTutorialState(TUTORIAL_STATE_PURSUIT);
			}
			break;

		case TUTORIAL_STATE_PURSUIT:
			if (getSpriteCount() > 0) {
				setTutorialState(TUTORIAL_STATE_PURSUIT_WAIT);
			}
			break;

		case TUTORIAL_STATE_PURSUIT_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_PURSUIT_LOSE);
			}
			break;

		case TUTORIAL_STATE_PURSUIT_LOSE:
			if (overtakeValue < 0) {
				setTutorialState(TUTORIAL_STATE_PURSUIT_LOSE_WAIT);
			}
			break;

		case TUTORIAL_STATE_PURSUIT_LOSE_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_PURSUIT_LOSE_REPEAT);
			}
			break;

		case TUTORIAL_STATE_PURSUIT_LOSE_REPEAT:
			if (overtakeValue < 0) {
				setTutorialState(TUTORIAL_STATE_PURSUIT_LOSE_REPEAT_WAIT);
			}
			break;

		case TUTORIAL_STATE_PURSUIT_LOSE_REPEAT_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_ROADBLOCKS);
			}
			break;

		case TUTORIAL_STATE_ROADBLOCKS:
			if (Math.abs(laneOffset - this.car.getTrackPosition()) <= 327680) {
				setTutorialState(TUTORIAL_STATE_ROADBLOCKS_WAIT);
			}
			break;

		case TUTORIAL_STATE_ROADBLOCKS_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_COP_TIME);
			}
			break;

		case TUTORIAL_STATE_COP_TIME:
			// The controls are applied only once the camera has reached CAM_PURSUIT or state 49;
			// until then this step waits.
			if (camera.getCurrentState() != CAM_PURSUIT && camera.getCurrentState() != 49) {
				break;
			}
			applyControls();
			break;

		case TUTORIAL_STATE_COP_INTRO:
			if (overtakeValue < 0) {
				setTutorialState(TUTORIAL_STATE_COP_INTRO_WAIT);
			}
			break;

		case TUTORIAL_STATE_COP_INTRO_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_COP_SAFETY);
			}
			break;

		case TUTORIAL_STATE_COP_SAFETY:
			// copTarget must be set before this step, which happens when COP_INTRO is entered.
			if (Math.abs(copTarget.getLateral()) < 524288) {
				setTutorialState(TUTORIAL_STATE_COP_PURSUIT);
			}
			break;

		case TUTORIAL_STATE_COP_PURSUIT:
			if (Math.abs(copTarget.getLateral()) < 87381) {
				setTutorialState(TUTORIAL_STATE_COP_RAM);
			}
			break;

		case TUTORIAL_STATE_COP_RAM:
			if (distance > 1310720) {
				setTutorialState(TUTORIAL_STATE_COP_RAM_WAIT);
			}
			break;

		case TUTORIAL_STATE_COP_RAM_WAIT:
			if (copTarget.getLateral() >= 131072) {
				setTutorialState(TUTORIAL_STATE_COP_ROADBLOCK);
			}
			break;

		case TUTORIAL_STATE_COP_ROADBLOCK:
			if (finished2 && overtakeValue < 0) {
				setTutorialState(TUTORIAL_STATE_COP_ROADBLOCK_WAIT);
			}
			break;

		case TUTORIAL_STATE_COP_ROADBLOCK_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_COP_SPIKES);
			}
			break;

		case TUTORIAL_STATE_COP_SPIKES:
			if (finished2 && overtakeValue < 0) {
				setTutorialState(TUTORIAL_STATE_COP_SPIKES_WAIT);
			}
			break;

		case TUTORIAL_STATE_COP_SPIKES_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_COP_BUST);
			}
			break;

		case TUTORIAL_STATE_COP_BUST:
			if (finished2 && overtakeValue < 0) {
				setTutorialState(TUTORIAL_STATE_COP_BUST_WAIT);
			}
			break;

		case TUTORIAL_STATE_COP_BUST_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_COP_END);
			}
			break;

		case TUTORIAL_STATE_COP_END:
			if (camera.getCurrentState() != CAM_PURSUIT && camera.getCurrentState() != 49) {
				break;
			}
			applyControls();
			// The tutorial is marked complete only after the controls have been applied.
			scene.setTutorialComplete(true);
			break;

		default:
			break;
		}
	}

	public final void markGoalReached() {
		// This runs at most once per step, until setTutorialState clears finished2 again. Steering
		// and nitro goals also hold the message for 2000 ms before the step can advance.
		if (finished2) {
			return;
		}

		switch (hasCheckpoint) {
		case TUTORIAL_STATE_STEERING:
		case TUTORIAL_STATE_NITRO:
			overtakeValue = 2000;
			break;

		default:
			break;
		}

		finished2 = true;
		logEvent("Reached goal!");
	}

	private final void onSteerInput(int value, int unused) {
		switch (hasCheckpoint) {
		case TUTORIAL_STATE_STEERING:
			if (isPastThreshold(98640, value)) {
				markGoalReached();
			}
			break;

		default:
			break;
		}
	}

	private final void setTutorialState(int state) {
		final Car car = this.car;
		final ScreenFlow camera = this.camera;

		switch (state) {
		case TUTORIAL_STATE_ACCELERATION:
			logEvent("TUTORIAL_STATE_ACCELERATION");
			bumpCount = 1;

			camera.scheduleSwitch(48);

			boostLevel = INIT_BUMP;

			break;

		case TUTORIAL_STATE_ACCELERATION_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_BRAKE:
			logEvent("TUTORIAL_STATE_BRAKE");

			camera.scheduleSwitch(48);

			++bumpCount;

			break;

		case TUTORIAL_STATE_BRAKE_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_STEERING:
			logEvent("TUTORIAL_STATE_STEERING");

			camera.scheduleSwitch(48);

			++bumpCount;

			finished2 = false;

			break;

		case TUTORIAL_STATE_STEERING_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_TRAFFIC: {
			logEvent("TUTORIAL_STATE_TRAFFIC");

			camera.scheduleSwitch(48);

			++bumpCount;

			finished2 = false;

			final Car trackCar = this.car;
			final int trackPos = trackCar.getTrackPosition();
			int segment = trackCar.getRoad().segmentAt(trackPos + 655360);
			int offset = -52428;

			int col = 3;

			// Three racers are spawned, each 131072 further back than the previous one, starting
			// 655360 ahead of the player's track position. The sprites are sorted once after all
			// three are added.
			while (--col >= 0) {
				spawnRacer(7, -1, segment, offset);
				segment -= 131072;
			}

			sortSpritesByOrder();
			break;
		}
		case TUTORIAL_STATE_TRAFFIC_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_SPEEDBREAKER:
			logEvent("TUTORIAL_STATE_SPEEDBREAKER");

			camera.scheduleSwitch(48);

			++bumpCount;

			finished2 = false;

			break;

		case TUTORIAL_STATE_SPEEDBREAKER_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_NITRO:
			logEvent("TUTORIAL_STATE_NITRO");

			camera.scheduleSwitch(48);

			++bumpCount;

			finished2 = false;
			bonusArmed = false;

			boostLevel = INIT_BUMP;
			blinkTimer = 1000;

			break;

		case TUTORIAL_STATE_NITRO_WAIT:
			overtakeValue = 2000;

			break;

		case TUTORIAL_STATE_NITRO_GAIN:
			logEvent("TUTORIAL_STATE_NITRO_GAIN");

			camera.scheduleSwitch(48);

			++bumpCount;

			energy = 786432;
			break;

		case TUTORIAL_STATE_NITRO_GAIN_WAIT: {
			overtakeValue = 2000;

			final Car trackCar = this.car;
			final int trackPos = trackCar.getTrackPosition();

			primaryCar = findPrimaryCar(trackCar.getRoad().segmentAt(trackPos + 655360));
			break;
		}
		case TUTORIAL_STATE_PURSUIT:
			logEvent("TUTORIAL_STATE_PURSUIT");

			camera.scheduleSwitch(48);

			++bumpCount;

			break;

		case TUTORIAL_STATE_PURSUIT_WAIT:
			overtakeValue = 4000;
			break;

		case TUTORIAL_STATE_PURSUIT_LOSE:
			logEvent("TUTORIAL_STATE_PURSUIT_LOSE");

			camera.scheduleSwitch(48);

			++bumpCount;

			overtakeValue = 5000;

			break;

		case TUTORIAL_STATE_PURSUIT_LOSE_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_PURSUIT_LOSE_REPEAT:
			logEvent("TUTORIAL_STATE_PURSUIT_LOSE");

			camera.scheduleSwitch(48);

			++bumpCount;

			overtakeValue = 5000;

			break;

		case TUTORIAL_STATE_PURSUIT_LOSE_REPEAT_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_ROADBLOCKS: {
			logEvent("TUTORIAL_STATE_ROADBLOCKS");

			camera.scheduleSwitch(48);

			++bumpCount;

			final Car trackCar = this.car;
			final int trackPos = trackCar.getTrackPosition();
			final Grid road = trackCar.getRoad();
			final int segment = road.segmentAt(trackPos + 655360);

			// laneOffset holds the point 655360 past the roadblock. The step completes when the
			// player's track position comes within 327680 of it.
			placeRoadblock(segment, 23, false);

			laneOffset = road.segmentAt(segment + 655360);
			break;
		}
		case TUTORIAL_STATE_ROADBLOCKS_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_COP_TIME:
			logEvent("TUTORIAL_STATE_COP_TIME");

			camera.scheduleSwitch(48);
			break;

		case TUTORIAL_STATE_COP_INTRO: {
			logEvent("TUTORIAL_STATE_COP_INTRO");

			camera.scheduleSwitch(48);

			// bumpCount numbers the steps shown. It restarts at 1 at the start of each branch and
			// goes up by one with each new step.
			bumpCount = 1;

			overtakeValue = 5000;

			boostLevel = 0;

			final Car trackCar = this.car;
			// boostLevel is set to 0 here, while the driving branch starts at INIT_BUMP.
			final int trackPos = trackCar.getTrackPosition();

			// The cop to follow is looked up 2621440 ahead of the player. Later cop steps read
			// copTarget, so they depend on this lookup.
			copTarget = findCop(trackCar.getRoad().segmentAt(trackPos + 2621440));

			currentItem = null;

			break;
		}
		case TUTORIAL_STATE_COP_INTRO_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_COP_SAFETY:
			logEvent("TUTORIAL_STATE_COP_SAFETY");

			camera.scheduleSwitch(48);

			++bumpCount;

			break;

		case TUTORIAL_STATE_COP_SAFETY_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_COP_PURSUIT:
			logEvent("TUTORIAL_STATE_COP_PURSUIT");

			camera.scheduleSwitch(48);

			++bumpCount;

			break;

		case TUTORIAL_STATE_COP_PURSUIT_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_COP_RAM:
			logEvent("TUTORIAL_STATE_COP_RAM");

			camera.scheduleSwitch(48);

			++bumpCount;

			break;

		case TUTORIAL_STATE_COP_RAM_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_COP_ROADBLOCK:
			logEvent("TUTORIAL_STATE_COP_ROADBLOCK");

			camera.scheduleSwitch(48);

			++bumpCount;

			finished2 = false;

			break;

		case TUTORIAL_STATE_COP_ROADBLOCK_WAIT:
			overtakeValue = 2000;
			currentItem = null;
			break;

		case TUTORIAL_STATE_COP_SPIKES:
			logEvent("TUTORIAL_STATE_COP_SPIKES");

			camera.scheduleSwitch(48);

			++bumpCount;

			finished2 = false;

			break;

		case TUTORIAL_STATE_COP_SPIKES_WAIT:
			overtakeValue = 2000;
			currentItem = null;
			break;

		case TUTORIAL_STATE_COP_BUST:
			logEvent("TUTORIAL_STATE_COP_BUST");

			camera.scheduleSwitch(48);

			++bumpCount;

			finished2 = false;

			break;

		case TUTORIAL_STATE_COP_BUST_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_COP_END:
			logEvent("TUTORIAL_STATE_COP_END");

			camera.scheduleSwitch(48);

			overtakeValue = 5000;
			break;

		default:
			break;
		}

		// The new state is stored only after its entry actions have run.
		hasCheckpoint = state;
	}

	private final int getStateIcon() {
		if (gameMode == MODE_PURSUIT) {
			switch (hasCheckpoint) {
			case TUTORIAL_STATE_ACCELERATION:
			case TUTORIAL_STATE_ACCELERATION_WAIT:
				return 80;

			case TUTORIAL_STATE_BRAKE:
			case TUTORIAL_STATE_BRAKE_WAIT:
				return 81;

			case TUTORIAL_STATE_STEERING:
			case TUTORIAL_STATE_STEERING_WAIT:
				return 82;

			case TUTORIAL_STATE_TRAFFIC:
			case TUTORIAL_STATE_TRAFFIC_WAIT:
				return 83;

			case TUTORIAL_STATE_SPEEDBREAKER:
			case TUTORIAL_STATE_SPEEDBREAKER_WAIT:
				return 84;

			case TUTORIAL_STATE_NITRO:
			case TUTORIAL_STATE_NITRO_WAIT:
				return 85;

			case TUTORIAL_STATE_NITRO_GAIN:
			case TUTORIAL_STATE_NITRO_GAIN_WAIT:
				return 86;

			case TUTORIAL_STATE_PURSUIT:
			case TUTORIAL_STATE_PURSUIT_WAIT:
				return 87;

			case TUTORIAL_STATE_PURSUIT_LOSE:
			case TUTORIAL_STATE_PURSUIT_LOSE_WAIT:
				return 88;

			case TUTORIAL_STATE_PURSUIT_LOSE_REPEAT:
			case TUTORIAL_STATE_PURSUIT_LOSE_REPEAT_WAIT:
				return 89;

			case TUTORIAL_STATE_ROADBLOCKS:
			case TUTORIAL_STATE_ROADBLOCKS_WAIT:
				return 90;

			case TUTORIAL_STATE_COP_TIME:
				return 91;

			case TUTORIAL_STATE_COP_INTRO:
			case TUTORIAL_STATE_COP_INTRO_WAIT:
				return 92;

			case TUTORIAL_STATE_COP_SAFETY:
			case TUTORIAL_STATE_COP_SAFETY_WAIT:
				return 93;

			case TUTORIAL_STATE_COP_PURSUIT:
			case TUTORIAL_STATE_COP_PURSUIT_WAIT:
				return 94;

			case TUTORIAL_STATE_COP_RAM:
			case TUTORIAL_STATE_COP_RAM_WAIT:
				return 95;

			case TUTORIAL_STATE_COP_ROADBLOCK:
			case TUTORIAL_STATE_COP_ROADBLOCK_WAIT:
				return 96;

			case TUTORIAL_STATE_COP_SPIKES:
			case TUTORIAL_STATE_COP_SPIKES_WAIT:
				return 97;

			case TUTORIAL_STATE_COP_BUST:
			case TUTORIAL_STATE_COP_BUST_WAIT:
				return 98;

			case TUTORIAL_STATE_COP_END:
				return 99;

			// -1 means there is no icon. Each step shares one icon with its WAIT state.
			default:
				// no information
				return -1;
			}
		}

		switch (gameMode) {
		case MODE_DEMO:
			return 102;

		case MODE_SINGLE:
			return 103;

		case MODE_CHALLENGE:
			return 107;

		case MODE_AUCTION:
			return 108;

		case MODE_DISPOSABLE:
			return 105;

		case MODE_TIME_TRIAL:
			return 104;

		case MODE_CORDON:
			return 106;

		default:
			// no information
			return -1;
		}
	}

	private byte getThrottleCode() {
		int result = 0;
		switch (computeTierLevel()) {
		case 1:
			result = GEAR_ECO;
			break;

		case 2:
			result = GEAR_REGULAR;
			break;

		case 3:
			result = GEAR_PERFORMANCE;
			break;

		default:
			break;
		}

		// Each higher tier sets one more low bit: tier 1 gives 1, tier 2 gives 3, tier 3 gives 7.
		// No tier gives 0.
		return (byte) result;
	}

	private void resetCooldown() {
		cursorCd = defaultCooldown;
	}

	private void reduceCooldown(int timeDt) {
		// The countdown stops once the value goes negative, so it never falls far below zero.
		if (cursorCd >= 0)
			cursorCd -= timeDt;
	}

	private void hideHud() {
		final GameCanvas scene = this.scene;
		// Input is unlocked before anything else, including when the HUD is not visible.
		this.scene.setInputLocked(false);
		if (scene.isHudVisible()) {
			final byte index = scene.getSelectedCarIndex();
			final int slotLevel = scene.getSlotLevel(index, scene.getSlotValue(index));

			byte level = computeTierLevel();
			// raceCount is clamped at zero. Only the gain over the previously stored level unlocks
			// anything, so a lower result never takes unlocks back.
			raceCount = Math.max(0, scene.getSlotLevel(index, level) + distance2);

			if (raceCount > slotLevel) {
				scene.tickUnlocks(raceCount - slotLevel);
			}

			if (canSteer()) {
				scene.completeTrophy(this.scene.getSelectedCarIndex());

				byte ownedSlot = scene.ownedCount(index);
				if (ownedSlot != -1 && !scene.isCarQueued(ownedSlot)) {
					scene.queueCar(ownedSlot);
				}
			}

			scene.setDriveInputs(steerValue, throttleValue, level);
			scene.setStanceLevel(index, getThrottleCode());
			scene.setCursorIndex(level);
			scene.setTierIndex(level);

			// A crashed run still shows its time but does not overwrite the stored target speed or
			// gear mode.
			if (!isPlayerCrashed) {
				scene.setTargetSpeed(computeDisplayTime());
				scene.setGearMode(autoGear);
			}

			scene.setSpeedDisplay(computeDisplayTime());

			switch (gameMode) {
			case MODE_AUCTION:
				scene.setRankValue(sumItemWidths());
				break;

			case MODE_CORDON:
				scene.setBustValue(bustCount);
				break;

			default:
				break;
			}

		}

		// The frame is reported as drawn even when the HUD is hidden.
		scene.frameDrawn();
	}

	private boolean canSteer() {
		// Feature 5 blocks steering even when feature 4 is enabled. Without either feature, any
		// earned tier allows it.
		if (scene.isFeatureEnabled(5)) {
			return false;
		}

		if (scene.isFeatureEnabled(4)) {
			return true;
		}

		return computeTierLevel() != -1;
	}

	private byte computeTierLevel() {
		final int gameMode = this.gameMode;
		final int gear = car.getGearCount();
		final byte slot = scene.getSelectedCarIndex();
		final boolean slotUnlocked = scene.isSlotUnlocked(slot);

		int result = -1;

		// A tier is only possible while distance stays within a limit. For an unlocked slot it
		// must be above -6553600, except in cordon mode where it is not checked. For a locked slot
		// it must be below 6553600. Otherwise the result is -1, and so is any mode without a case,
		// including the pursuit tutorial.
		if (((slotUnlocked && (distance > -6553600 || gameMode == MODE_CORDON))
				|| (!slotUnlocked && distance < 6553600))) {
			switch (gameMode) {
			case MODE_DEMO:
			case MODE_SINGLE:
			case MODE_CHALLENGE:
				// Gear count 0 earns the best tier, 3. Any count above 2 earns none.
				result = (gear == 0 ? 3 : (gear == 1 ? 2 : (gear == 2 ? 1 : -1)));
				break;

			case MODE_AUCTION: {
				final int itemWidth = sumItemWidths();

				final int[] thresholds = scene.getTierThresholds(scene.getSelectedCarIndex());

				// thresholds must hold at least three fixed-point entries, ascending from tier 1
				// to tier 3; only their integer parts are compared.
				result = (itemWidth >= thresholds[2] >> 16) ? 3
						: (itemWidth >= thresholds[1] >> 16
						? 2
						: (itemWidth >= thresholds[0] >> 16 ? 1 : -1));
			}
			break;

			case MODE_DISPOSABLE:
			case MODE_TIME_TRIAL: {
				// The time is cut to whole seconds before comparing, and a lower time is better.
				// For example, 61500 ms becomes 61000, which still meets a threshold whose integer
				// part is 61.
				final int displayTime = computeDisplayTime() / 1000 * 1000;

				final int[] thresholds = scene.getTierThresholds(scene.getSelectedCarIndex());

				result = (displayTime <= (thresholds[2] >> 16) * 1000) ? 3
						: (displayTime <= (thresholds[1] >> 16) * 1000
						? 2
						: (displayTime <= (thresholds[0] >> 16) * 1000 ? 1 : -1));
			}
			break;

			case MODE_CORDON: {
				final int[] thresholds = scene.getTierThresholds(scene.getSelectedCarIndex());

				result = (bustCount >= thresholds[2] >> 16) ? 3
						: (bustCount >= thresholds[1] >> 16
						? 2
						: (bustCount >= thresholds[0] >> 16 ? 1 : -1));
			}
			break;

			default:
				break;
			}
		}

		return (byte) result;
	}
}
