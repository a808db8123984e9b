package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

public final class PursuitGame extends AbstractScene {
	private static final int[] quadX = new int[4];
	private static final int[] quadY = new int[4];
	private static final int[] quadU = new int[4];
	private static final int[] quadV = new int[4];
	private static final int[] pointPair = new int[2];
	public static final RaceData raceData = new RaceData();
	private static int horizonY = 36;
	private static int horizonShift;
	private static int viewDistance = 50;
	private static int nearCameraHeight = 917504;
	private static int nearCameraPitch = 77208;
	private static int nearCameraScale = 257359;
	private static int farCameraHeight = 1310720;
	private static int farCameraPitch = 154416;
	private static int farCameraScale = 360303;
	private static int roadColumns = 11;
	private static int roadRows = 14;
	private static int stripeWidth = 2;
	private int counter;
	private int frameTick;
	private boolean hidden;
	/**
	 * With 65536 as one, this is one tenth, about 6553.
	 */
	private static final int oneTenth = MathUtil.div(65536, 655360);
	private static short[] trackWidths;
	private static short[] trackOffsets;
	private static short[] trackWidthsAlt;
	private static short[] trackOffsetsAlt;
	private static final int segmentScale = MathUtil.div(65536, MathUtil.mul(131, 4194304));
	/**
	 * 4194304 over 655360 is 64 / 10, which is 6.4, or about 419430.
	 */
	private static final int depthScale = MathUtil.div(4194304, 655360);
	private static int widthRatio;
	private static int widthStep;
	private static final short[] barrierSprites = {221, 220, 219, 218, 216, 222, 223, 224, 225};
	/**
	 * Each vehicle has nine sprite ids, one per orientation, matching orientationCount of 9.
	 */
	private static final short[] sedanSprites = {165, 158, 151, 144, 200, 172, 179, 186, 193};
	private static final short[] coupeSprites = {171, 164, 157, 150, 206, 178, 185, 192, 199};
	private static final short[] vanSprites = {168, 161, 154, 147, 203, 175, 182, 189, 196};
	private static final short[] truckSprites = {170, 163, 156, 149, 205, 177, 184, 191, 198};
	private static final short[] busSprites = {166, 159, 152, 145, 201, 173, 180, 187, 194};
	private static final short[] taxiSprites = {167, 160, 153, 146, 202, 174, 181, 188, 195};
	private static final short[] pickupSprites = {169, 162, 155, 148, 204, 176, 183, 190, 197};
	private static final short[] policeSprites = {137, 136, 135, 134, 142, 138, 139, 140, 141};
	private static final short[] bikeSprites = {210, 209, 208, 207, 215, 211, 212, 213, 214};
	private static final short[] countdownFrames = {77, 76, 75, 74, 73, 72, 71, 70};
	// One row of gradient colours per environment.
	private static final int[][] skyGradients = {{7708660, 7052529, 6133742, 5870828, 5738467, 5474519},
			{7183592, 6723040, 6656224, 5867226, 4815573, 3828937},
			{15705993, 15048327, 14062983, 12880775, 11436680, 10518150}};
	private int skyOffset;
	private Image trackImage;
	private int[] paletteBuffer;
	private int horizonLine;
	private int roadTop;
	private int groundColor;
	private int groundShadeColor;
	private int roadBottom;
	private int[] segStarts;
	private int[] segWidths;
	private int[] angleBuf;
	private int[] scrollY;
	private int segmentCount;
	private int segmentOffset;
	private int[] projectionTable;
	private int slopeValue;
	private int[] laneOffsets;
	private short[] segmentCurves;
	private int[] segmentHeights;
	private int trackLength;
	private int[] checkpointPositions;
	private int lastSegment = -1;
	private int lastRow = -1;
	private Image skylineImage;
	private int skylineOffset = 0;
	private Image parallaxImage;
	private int parallaxOffset = 0;
	private int shakeX = 0;
	private int shakeY = 0;
	private int shakeTimer = 0;
	private int flashTimer = 0;
	private int[] curvePoints = null;
	private Effect engineSound;
	private short[] startSprites;
	private short[] endSprites;
	private int playerX;
	private int playerY;
	private int playerZ;
	private int playerSpeed;
	private int playerAngle;
	private int cameraX;
	private int frameRows;
	private int cameraZ;
	private int scrollX = 0;
	private int scrollOffset = 0;
	private boolean paused = false;
	private int pauseTimer = 0;
	private int resumeTimer = 0;
	private Effect currentEffect;
	private Effect gearIndicator;
	private Effect brakeSound;
	private Effect arrowSprite;
	private Effect dustEffect;
	private Effect dustSprite;
	private Effect exhaustEffect;
	private Effect driftIndicator;
	private short startMarker;
	private short endMarker;
	private static int hudLeft;
	private static int hudTop;
	private static int hudWidth;
	private static int hudHeight;
	private static int hudMargin;
	private int checkpointState;
	private boolean checkpointPassed;
	private Car leaderCar;
	private Car followerCar;
	private Car collisionCar;
	private int lapCount;
	private int lapTarget;
	private int lapTime;
	private final int orientationCount;
	private final int variantCount;
	private boolean overtaken;
	private int frameDelay;
	private int gameMode;
	private byte lastGear;
	private byte difficulty;
	private int rpm;
	private int targetRpm;
	private int speed;
	private int maxSpeed;
	private RaceConfig raceConfig;
	private Hud hud;
	private boolean isDrifting;
	private int[] lapMarks;
	private int[] splitTimes;
	private int[] bestSplits;
	private int itemCursor;
	private int itemCount;
	private int baseGearLevel;
	private int gearLevel;
	private int[] gearSpeeds;
	private int[] gearAccels;
	private int[] nitroTimers;
	private Car primaryCar;
	private Car[] carPool;
	private int[][] carPositions;
	private Car[] sortedCars;
	private Car[] trafficCars;
	private Car rivalCar;
	private Car blockingCar;
	private Car frontCar;
	private Car rearCar;
	private int spawnTimer;
	private int boostLevel;
	private boolean boosting;
	private int boostTimer;
	private int blinkTimer;
	private int blinkCount;
	private byte carType;
	private int crashTimer;
	private int crashCount;
	private boolean isRunning;
	private boolean isFinishing;
	private int weatherTimer;
	private int weatherType;
	private int rainOffset;
	private int autoGear;
	private int gearShiftTimer;
	private Car draftCar;
	private SceneCamera cameraRig;
	private TrackSegment[] segments;
	private int[] segmentXs;
	private int[] segmentYs;
	private short[] segmentSprites;
	private byte[] segmentTypes;
	private boolean[] laneBlocked;
	private int scoreBonus;
	private int score;
	private int scoreDelta;
	private int comboCount;
	private int comboTimer;
	private int bestScore;
	private int scoreMultiplier;
	private int targetSteer;
	private int steerValue;
	private int[] steerHistory;
	private int[] speedHistory;
	private int actionCount;
	private int inputState;
	private int[] touchPoint;
	private Sprite[] messageTexts;
	private int eventTimer;
	private static int[][] colorMatrix = new int[4][4];
	private int carCount;
	private short messageId;
	private int distance;
	private int distanceTimer;
	private int distanceBase;
	private short pendingBonus;
	private Sprite titleText;
	private int hintItem;
	private Car[] carList;
	private int trackFlag;
	// Bit mask of the asset groups needed for the current race.
	private long assetMask;
	private int frameCounter;
	private int imageIndex;
	private int loadStep;
	private int loadedFlag;
	private boolean showHud;
	private boolean showMap;
	private boolean showHint;
	private byte lastLane;
	private Effect crashEffect;
	private Effect hudPanel;
	private Effect rpmGauge;
	private int flashColor;
	private static final int[] steerLimits = {-29491, -22937, 29491, 42598};
	private static final int[] tiltLimits = {-22937, -16384, 22937, 16384};
	private int nitroCharge;
	private int nitroMax;
	private final int maxBoost;
	private final int minBoost;
	private boolean hitWall;
	private boolean wrongWay;
	private int wrongWayTimer;
	private boolean isCrashed;
	/**
	 * Index 0 yields zero, while 78643 and 91750 are 1.2 and 1.4 with 65536 as one.
	 */
	private static final int[] gearMultipliers = {0, 65536, 78643, 91750};
	private int policeX;
	private int policeY;
	private int policeSpeed;
	private int spawnDelayBase;
	private int spawnDelay;
	private int policeLane;
	private int policeTimer;
	private int sirenTimer;
	private int sirenFrame;
	private boolean sirenOn;
	private boolean chaseActive;
	private int chaseStartX;
	private int chaseStartY;
	private int escapeDistance;
	private int bonusLevel;
	private int bonusTimer;
	private int chaseTimer;
	private int chaseDistance;
	private int arrestTimer;
	private int arrestCount;
	private int escapeCount;
	private Car targetCar;
	private int targetDistance;
	private int startTime;
	private int endTime;
	private int bestTime;
	private int lastCheckpoint;
	private int penaltyDelay;
	private int penaltyTime;
	private int bustCount;
	private int bustLimit;
	private final int screenWidth;
	private final int screenHeight;
	private int damage;
	private int bumpTime;
	private int bumpX;
	private int bumpY;
	private static int shakeAmplitude;
	private static int shakeFrequency;
	private static int shakeDecay;
	private int[] sparkXs;
	private int[] sparkYs;
	private int[] sparkTimers;
	private int messageDuration;
	private static int arrowX;
	private static int arrowY;
	private int arrowFrame;
	private int bonusCount;
	private boolean timeWarning;
	private boolean timeUp;
	private final Sprite speedText;
	private int flagBits;
	private final Sprite timeText;
	private int bumpCount;
	private Sprite scoreText;
	private int tierLevel;
	private int nitroTimer;
	private int nitroFrame;
	private int targetX;
	private int targetY;
	private boolean brakeActive;
	private int nitroSlot;
	private int maxSpeedLimit;
	private int speedScale;
	private boolean limitReached;
	private int limitTimer;
	private int checkpointTimer;
	private static int bonusPoints = 1000;
	private static int hitPoints = 200;
	private int displayScore;
	private int displayTime;
	private int displayDistance;
	private Sprite distanceText;
	private int textX;
	private int textY;
	private int textWidth;
	private int textHeight;
	private final int unsetIndex;
	private final int baseIndex;
	private boolean textDirty;
	private static final Sprite xxxText = new Sprite("XXX");
	private static final Sprite spaceText = new Sprite(" ");
	private static final Sprite slashText = new Sprite("/");
	private int blinkPhase;
	private boolean blinkOn;

	private static final int TRACK_LOAD_TOKEN = 93;
	private static final int MAX_TRACK_COUNT = 3;
	private static final int MAX_CARS = 4;

	// Reads up to four tables of 64 shorts from resource 91.
	private final void loadTrackWidthsAndOffsets() {
		try {
			InputStream stream = this.scene.getResources().openStream(91);
			DataInputStream data = new DataInputStream(stream);
			byte tableCount = data.readByte();
			// Tables past the fourth are read and dropped. A table the resource does not hold
			// keeps whatever its static field held before, and these fields are shared by all
			// instances.
			for (int table = 0; table < tableCount; table++) {
				short[] values = new short[64];
				for (int i = 0; i < 64; i++) {
					values[i] = data.readShort();
				}
				switch (table) {
					case 0:
						trackWidths = values;
						break;
					case 1:
						trackOffsets = values;
						break;
					case 2:
						trackWidthsAlt = values;
						break;
					case 3:
						trackOffsetsAlt = values;
						break;
					default:
						break;
				}
			}
		} catch (IOException e1) {
			// A read failure is only logged, and tables assigned before it stay in place.
			GameCanvas.logDebug("Failed loadTrackWidthsAndOffsets()");
		}
	}

	public final int getLapCount() {
		return gameMode;
	}

	public final byte getDifficulty() {
		return difficulty;
	}

	public final int getScore() {
		return score;
	}

	// Left (1) and right (2) keys build up steering; releasing both centres it.
	private final void applySteerKeys(int step) {
		int delta = step << 6;
		int steer = this.steerValue;
		int result;
		if (isKeyHeld(1)) {
			// Pressing against the current direction first drops the steer to zero, so a reversal
			// takes effect at once rather than unwinding. For example, step 3 gives a delta of 192
			// before the mul with 65536.
			if (steer > 0) {
				steer = 0;
			}
			// No bound is applied here, so the value keeps changing on each call while the key is
			// held.
			result = steer - MathUtil.mul(65536, delta);
		} else if (isKeyHeld(2)) {
			if (steer < 0) {
				steer = 0;
			}
			result = steer + MathUtil.mul(65536, delta);
		} else {
			// Releasing both keys, or holding both (isKeyHeld rejects each), sets the steer
			// straight to zero.
			result = 0;
		}
		this.steerValue = result;
	}

	public final boolean isFinished() {
		return hidden;
	}

	// True when the key is down and the opposite steering key is not.
	public final boolean isKeyHeld(int keyCode) {
		// Any key other than 1 treats 1 as its opposite. Pressing both keys makes both tests
		// false.
		int useKey = (keyCode == 1) ? 2 : 1;
		return ((inputState & keyCode) != 0) && ((inputState & useKey) == 0);
	}

	public void addDistance(int amount) {
		distance += amount;
		// Every change passes the running total, not the amount, to setSteerInput.
		this.setSteerInput(distance);
	}

	public void subtractDistance(int amount) {
		addDistance(-amount);
	}

	public int getDistance() {
		return distance;
	}

	private void resetAudio() {
		primaryCar.playSound(11);
		scene.stopSounds(0x00002000);
	}

	public void startState(Car car) {
		primaryCar.resetDriving();
		primaryCar.addFlags(2097152);

		car.addFlags(0x00000020);
		this.targetCar = car;
		this.setSteerInput(0);
		this.distanceTimer = 0;
	}

	public final void addSprite(Car pr) {
		boolean ok = false;
		// When all four slots are taken, the car is dropped and nothing else changes. The list is
		// not checked for the car already being present.
		if (carCount < MAX_CARS) {
			for (int i = 0; i < MAX_CARS; ++i) {
				if (carList[i] == null) {
					carList[i] = pr;
					++carCount;
					ok = true;
					break;
				}
			}
		}

		if (!ok) {
			return;
		}

		// Steer input and its timer restart on the first car added, or whenever distance is
		// negative.
		if (distance < 0 || carCount == 1) {
			this.setSteerInput(0);
			this.distanceTimer = 0;
		}
	}

	public final void removeSprite(Car pr) {
		// This clears only the first slot holding this car. A car not in the list leaves the count
		// unchanged.
		for (int i = 0; i < MAX_CARS; ++i) {
			if (carList[i] == pr) {
				carList[i] = null;
				--carCount;
				break;
			}
		}
	}

	public void reset() {
		for (int i = 0; i < MAX_CARS; ++i) {
			if (carList[i] != null) {
				// Each car is released before its slot is emptied.
				carList[i].release();
				carList[i] = null;
			}
		}

		carCount = 0;
		chaseTimer = 0;
		chaseDistance = 0;
		spawnDelay = spawnDelayBase;
		showMessageId(241, true);
	}

	public final Car[] getSprites() {
		return carList;
	}

	public final int getSpriteCount() {
		return carCount;
	}

	public final short getSpriteCountShort() {
		return (short) getSpriteCount();
	}

	public PursuitGame(GameCanvas canvas, ScreenFlow flow, SceneInput input, LayoutManager layout) {
		super(canvas, flow, input, layout);
		orientationCount = 9;
		variantCount = 7;
		itemCount = 0;
		gearSpeeds = new int[4];
		gearAccels = new int[4];
		nitroTimers = new int[]{0, 0, 0};
		touchPoint = new int[2];
		distance = 0;
		distanceTimer = 0;
		distanceBase = 0;
		carList = new Car[MAX_CARS];
		trackFlag = -1;
		showHint = false;
		lastLane = -1;
		maxBoost = 589824;
		minBoost = 65536;
		wrongWay = false;
		wrongWayTimer = 0;
		bestTime = -1;
		lastCheckpoint = -1;
		screenWidth = this.scene.getScreenWidth();
		screenHeight = this.scene.getScreenHeight();
		sparkXs = new int[4];
		sparkYs = new int[4];
		sparkTimers = new int[4];
		messageDuration = 4000;
		timeUp = false;
		speedText = new Sprite(32, 0);
		timeText = new Sprite(32, 0);
		scoreText = new Sprite(32, 0);
		nitroSlot = -1;
		maxSpeedLimit = 6553600;
		unsetIndex = -1;
		baseIndex = 0;
		gameMode = canvas.getGameMode();
		frameDelay = this.scene.getFrameDelay();
		carType = canvas.getCarType();
		difficulty = canvas.getDifficulty(canvas.getSelectedLevel());
		// This is one over 6553600, the same value as maxSpeedLimit, and comes to about 655.
		speedScale = MathUtil.div(65536, 6553600);
		cameraRig = new SceneCamera();

		// carPool is still null in the constructor, so the pool of 30 cars is always built here.
		// Each car gets the speed table of its own index.
		if (carPool == null) {
			Car[] fs = new Car[30];

			for (int i = 0; i < 30; ++i) {
				fs[i] = new Car(this);
				fs[i].setSpeedTable(i);
			}

			carPool = fs;
			sortedCars = new Car[30];
		}

		this.setSteerInput(0);
		// buildLevel runs last, after the pool, screen size and camera rig exist.
		this.buildLevel();
	}

	public void enterState(int state) {
		camera.setMode(36);
	}

	// Picks the race's track flag once and caches it.
	private final int computeTrackFlag() {
		if (trackFlag != -1) {
			return trackFlag;
		}
		// The draw of 0 to 2 maps to flags 0, 3 and 2, and anything else falls back to 0. The
		// result is kept until trackFlag is -1 again, which the shown code sets only in the
		// constructor.
		switch (scene.randomRange(0, 2)) {
			case 0:
				trackFlag = 0;
				break;
			case 1:
				trackFlag = 3;
				break;
			case 2:
				trackFlag = 2;
				break;
			default:
				trackFlag = 0;
				break;
		}
		return trackFlag;
	}

	private final void resetCarRotation() {

	}

	private final void resetCarRotation2() {

	}

	private void tickDelay(int step) {
		if (!this.camera.isActive()) {
			this.updateLoading(step);
		}
	}

	private void collectGarbageSafe() {
		System.gc();
		try {
			// An interrupt only cuts the pause short and is ignored.
			Thread.sleep(100L);
		} catch (InterruptedException e) {
		}
	}

	// Runs one step of the loading sequence and advances the progress value.
	public void updateLoading(int step) {
		GameCanvas.yieldFrame();
		GameCanvas canvas = this.scene;
		canvas.getResources();

		// Every loading step starts with a collection request and a 100 ms pause.
		collectGarbageSafe();

		switch (loadStep) {
			case 0: {
				titleText = this.textProvider.getTitle();
				loadProgress = 3;
				++loadStep;
				break;
			}

			case 1: {
				loadProgress = 10;
				++loadStep;
				break;
			}

			case 2: {
				try {
					loadLevel(canvas.getLevelId());
				} catch (IOException e2) {
				}

				this.loadTrackWidthsAndOffsets();
				// This needs trackWidths from resource 91, and the ratio is the first width over
				// the last. Read failures there are only logged, so this line relies on the
				// resource holding at least the first table.
				widthRatio = MathUtil.div(trackWidths[0] << 16, trackWidths[63] << 16);
				// 4128768 is 63 in the same scale. It spreads the gap between the ratio and one
				// over the 63 steps between entries, so a ratio of 32768 (one half) gives a step
				// of about 520.
				widthStep = MathUtil.div(65536 - widthRatio, 4128768);
				this.projectionTable = new int[64];
				this.segStarts = new int[16];
				this.segWidths = new int[16];
				this.scrollY = new int[16];
				this.angleBuf = new int[16];

				this.buildSpeedTable();

				// This must run before step 4, because loadNextImage loads only the entries whose
				// flags meet assetMask.
				this.computeLoadFlags();

				loadProgress = 35;
				++loadStep;
				break;
			}

			case 3: {
				loadProgress = 40;
				++loadStep;
				break;
			}

			case 4: {
				if (this.loadNextImage(step)) {
					// This parks the counter at its maximum once all images are in, and the step
					// advances in the same call.
					this.frameCounter = Integer.MAX_VALUE;
					++loadStep;
				}

				break;
			}

			case 5: {
				this.loadedFlag = 1;
				loadProgress = 75;
				++this.loadStep;
				break;
			}

			case 6: {
				loadProgress = 80;
				++loadStep;
				break;
			}

			case 7: {
				loadProgress = 85;
				++loadStep;
				break;
			}

			case 8: {
				loadProgress = 88;
				++loadStep;
				break;
			}

			case 9: {
				// This fills startSprites and endSprites, which the effects below index at 4, so
				// it has to come first in this step.
				this.loadCourseAssets();

				this.currentEffect = new Effect();
				this.currentEffect.setSprite(143, 16);
				this.currentEffect.setVisible(false);

				this.engineSound = new Effect();
				this.engineSound.setSprite(startSprites[4], 20);

				this.exhaustEffect = new Effect();
				this.exhaustEffect.setSprite(endSprites[4], 20);

				// Both branches create driftIndicator, so resetRace and resetControls can hide it
				// without a null check.
				if (canvas.getRpmValue() > 0) {
					this.driftIndicator = new Effect();
					this.driftIndicator.setSprite(200, 20);
					this.driftIndicator.setVisible(false);
				} else {
					this.driftIndicator = new Effect();
				}

				this.gearIndicator = new Effect();
				this.gearIndicator.setSprite(142, 4);
				this.gearIndicator.setVisible(false);

				this.brakeSound = new Effect();
				this.brakeSound.setSprite(215, 4);
				this.brakeSound.setVisible(false);

				this.dustSprite = new Effect();
				this.dustSprite.setSprite(216, 4);
				this.dustSprite.setVisible(false);

				this.arrowSprite = new Effect();

				this.dustEffect = new Effect();
				this.dustEffect.setSprite(217, 4);
				this.dustEffect.setVisible(false);

				this.crashEffect = new Effect();
				this.hudPanel = new Effect();
				this.rpmGauge = new Effect();
				this.initRoadTables();

				loadProgress = 90;
				++loadStep;
				break;
			}

			case 10: {
				this.resetCarRotation();
				loadProgress = 93;
				++loadStep;
				break;
			}

			case 11: {
				loadProgress = 99;
				++loadStep;
				break;
			}

			case 12: {
				loadProgress = 100;
				// loadStep is not advanced here, so a further call while still at 12 runs
				// startRace again.
				this.startRace();
				break;
			}

			default: {
				// Start over loading.
				loadStep = 0;
				loadProgress = 0;
				break;
			}
		}

		GameCanvas.log(new StringBuffer().append("updateLoadingState: (").append(loadStep).append(")").toString());
	}

	// Compute flags for all assets to load later.
	private void computeLoadFlags() {
		// Group 4 is always requested; the environment and race cars add more bits below.
		assetMask = 4L;
		this.scene.loadTrackState();
		final GameCanvas gc = this.scene;

		byte environment = gc.getEnvironment();

		this.paletteBuffer = new int[48];

		switch (environment) {
			case 0: {
				this.assetMask |= 0x800L;
				this.groundColor = 14922121;
				this.groundShadeColor = 13804414;
				break;
			}

			case 1: {
				this.assetMask |= 0x200L;
				this.groundColor = 6850074;
				this.groundShadeColor = 6389271;
				break;
			}

			case 2: {
				this.assetMask |= 0x1000L;
				this.groundColor = 11633507;
				this.groundShadeColor = 9990486;
				break;
			}

			default: {
				// An unknown environment only raises the assert, so the ground colours keep their
				// previous values.
				GameCanvas.debugAssert(false, "invalid environment in SceneGame.initLoading2DAssets");
				break;
			}
		}

		// Low-memory devices are capped at three tracks. loadCourseAssets uses the same count, so
		// the loaded images and the chosen sprites agree.
		int count = (gc.isLowMemory()) ? MAX_TRACK_COUNT : gc.getTrackCount();
		this.assetMask |= gc.getTrackFlags(count);

		if (bonusLevel > 0) {
			this.assetMask |= gc.getFlagBits(3);
		}

		gc.resetLoadState();

		int[] carSet = gc.getRaceCars();
		int[] nitroSet = gc.getRaceCarList();

		for (int i = 0; i < carSet.length; ++i) {
			this.assetMask |= gc.getFlagBits(carSet[i]);
		}

		// Both car lists contribute, so a car named in either one is loaded.
		for (int i = 0; i < nitroSet.length; ++i) {
			this.assetMask |= gc.getFlagBits(nitroSet[i]);
		}

		if (gameMode == 7) {
			this.assetMask |= gc.getFlagBits(0);
		}
	}

	// Loads at most one needed image every 64 time units; a failed image is retried.
	private boolean loadNextImage(int step) {
		final ResourceLoader rm = this.scene.getResources();

		if (this.frameCounter <= 0) {
			int loaded = 0;
			// Entries whose flag shares no bit with assetMask are skipped without counting, so one
			// pass can walk past many of them before loading its single image.
			while (loaded < 1 && this.imageIndex < this.scene.assetCount) {
				// assetIds holds pairs: the resource id at the even index and its group flags at
				// the odd one.
				int base = this.imageIndex << 1;
				int enumID = (int) GameCanvas.assetIds[base + 0];
				final long enumFlag = GameCanvas.assetIds[base + 1];

				boolean failed = false;

				if ((enumFlag & assetMask) != 0L) {
					// The track token is tested before the skyline and parallax bits, so that
					// entry always lands in trackImage, whatever flags it carries.
					if (enumID == TRACK_LOAD_TOKEN) {
						this.trackImage = rm.loadImage(enumID);

						if (this.trackImage == null) {
							failed = true;
							logStatus("Failed track load.");
						} else {
							++loaded;
							logStatus("Track loaded.");
						}
					} else if ((enumFlag & 0x20L) != 0L) {
						this.skylineImage = rm.loadImage(enumID);

						if (this.skylineImage == null) {
							failed = true;
							logStatus("Failed skyline load.");
						} else {
							++loaded;
							logStatus("Skyline loaded.");
						}
					} else if ((enumFlag & 0x40L) != 0L) {
						this.parallaxImage = rm.loadImage(enumID);

						if (this.parallaxImage == null) {
							failed = true;
							logStatus("Failed sky parallax load.");
						} else {
							++loaded;
							logStatus("Sky parallax loaded.");
						}
					} else {
						if (SpriteUtil.loadImage(rm, enumID)) {
							++loaded;
							logStatus("Normal image loaded.");
						} else {
							failed = true;
							logStatus("Failed normal image load.");
						}
					}
				}

				if (!failed) {
					++this.imageIndex;
				} else {
					GameCanvas.logDebug(ResourceIds.names[enumID]);
				}

				// Progress runs from 40 to 50, and integer division reaches 50 only when
				// imageIndex equals assetCount. With 30 assets, index 29 gives 40 + 290 / 30 = 49.
				this.loadProgress = 40 + 10 * this.imageIndex / this.scene.assetCount;
			}

			// After a pass, the next one waits until 64 units of step have been subtracted. A step
			// larger than what remains takes the counter to zero or below, which triggers the
			// pass.
			this.frameCounter = 64;
		} else {
			this.frameCounter -= step;
		}

		// True only once every asset entry has been passed, which lets step 4 of updateLoading
		// move on.
		return this.loadProgress == 50;
	}

	private final void logStatus(String msg) {

	}

	private void loadCourseAssets() {
		final GameCanvas gc = this.scene;

		int count = (gc.isLowMemory()) ? MAX_TRACK_COUNT : gc.getTrackCount();

		this.startSprites = gc.getSpriteStartsFor(count);

		this.endSprites = gc.getSpriteEndsFor(count);

		this.startMarker = gc.getStartMarker(count);

		this.endMarker = gc.getEndMarker(count);
	}

	// Fills the 64-entry tangent table, highest angle first.
	private void buildSpeedTable() {
		MathUtil.div(196608, MathUtil.div(MathUtil.sin(17157), MathUtil.cos(17157)));

		// 851968 is 13 when 65536 is one, so the angles run from 17157 up toward the angle whose
		// tangent is 13.
		final int angleRange = MathUtil.atan2(851968, 65536) - 17157;

		final int loadedContent[] = new int[64];

		for (int i = 0; i < 64; ++i) {
			// i * angleRange is formed before dividing by 64 so that no precision is lost per
			// step.
			int angleTemp = 17157 + i * angleRange / 64;
			// Entries are stored reversed: index 0 holds the tangent of the largest angle, and
			// index 63 that of 17157.
			loadedContent[63 - i] = MathUtil.div(MathUtil.sin(angleTemp), MathUtil.cos(angleTemp));
		}

		this.curvePoints = loadedContent;
	}

	private void playBeepSound() {
		camera.setMode(40);
	}

	private void resetRace() {
		this.reset();

		this.setSteerInput(0);
		this.distanceTimer = 0;

		this.distanceBase = 0;
		this.lastCheckpoint = -1;

		this.penaltyDelay = 0;
		this.bustCount = 0;

		this.chaseTimer = 0;
		this.chaseDistance = 0;
		this.damage = 0;
		this.displayDistance = 0;
		this.resetTrackPosition();
		this.resetSpeedTable();
		this.resetPauseState();

		this.counter = 0;

		this.collisionCar = null;
		this.checkpointState = 0;
		this.checkpointTimer = -1;

		// bestSplits is cleared under the same check, so both arrays are expected to be allocated
		// together.
		if (this.splitTimes != null) {
			GameCanvas.fillArray(this.splitTimes, 0);
			GameCanvas.fillArray(this.bestSplits, 0);
		}

		this.itemCursor = 0;

		this.startTime = this.scene.getStartTimer();
		this.endTime = this.scene.getEndTimer();

		this.targetCar = null;
		this.lastLane = -1;
		this.boostLevel = 6553600;
		this.boosting = false;
		this.blinkTimer = 0;

		this.isRunning = true;
		this.hitWall = false;
		this.weatherTimer = 0;
		this.autoGear = 1;

		GameCanvas.fillArray(this.laneBlocked, false);
		this.scoreBonus = 0;
		this.score = 0;
		this.scoreDelta = 0;
		this.gearLevel = 0;

		this.actionCount = 0;
		this.eventTimer = 0;
		this.hintItem = 0;
		this.pendingBonus = 0;

		this.scene.setTitle(0, this.titleText);
		// The effects used here are created in loading step 9, so resetRace needs loading to have
		// passed that step.
		this.currentEffect.setVisible(false);
		this.exhaustEffect.setSprite(endSprites[4], 20);

		this.driftIndicator.setVisible(false);
		this.gearIndicator.setVisible(false);
		this.brakeSound.setVisible(false);
		this.dustSprite.setVisible(false);

		this.loadTrackData();
		this.applyControls();
		this.setLaneOffset(0);
		this.sortEventQueue();
		this.resetObstacles();

		if (this.trafficCars != null) {
			this.sortVisibleSprites();
		}

		for (int i = 0; i < this.carPool.length; ++i) {
			final Car dp = this.carPool[i];

			if (dp.isActive()) {
				dp.setThrottleInput(0);
			}
		}

		Object marker = null;

		this.gearLevel = this.baseGearLevel;

		this.isCrashed = false;
		this.bumpTime = 0;
		this.bumpCount = 0;
		this.flagBits = 0;

		this.resetCarStates();

		this.bonusCount = 0;

		this.updateTierFlags(-1);
		this.setTierOffset(0);

		this.resetControls();

		this.primaryCar.resetState();

		this.isDrifting = false;
		this.updateTrackPosition();
		this.slopeValue = this.computeSlope();
		this.computeLightTable();

		this.frameRows = 0;

		// The quick-mode flag is set only once loading has reached 100.
		if (this.loadProgress == 100) {
			this.scene.setQuickMode(computeTrackFlag());
		}

		this.scene.setFlag(5);
		this.scene.setFlag(4);

		this.tierLevel = computeTierLevel();
	}

	public void resetControls() {
		brakeActive = false;
		nitroSlot = -1;
		nitroTimer = 0;
		GameCanvas.fillArray(nitroTimers, 0);
		nitroCharge = 0;
		score = 0;
		scoreDelta = 0;
		gearLevel = baseGearLevel;
		// Clearing inputState makes isKeyHeld false for both keys until new input arrives.
		inputState = 0;
		updateSteering(0);

		primaryCar.setBraking(false);

		driftIndicator.setVisible(false);
		gearIndicator.setVisible(false);
		brakeSound.setVisible(false);
		dustSprite.setVisible(false);
		// arrowSprite and dustEffect are also created in loading step 9, so a call before that
		// step finds them null.
		arrowSprite.setVisible(false);
		dustEffect.setVisible(false);
	}
}
