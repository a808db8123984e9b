package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PursuitGame extends AbstractScene {
	private static final int[] quadX = new int[4];
	private static final int[] quadY = new int[4];
	private static final int[] quadU = new int[4];
	private static final int[] quadV = new int[4];
	private static final int[] pointPair = new int[2];
	public static final Matrix4 raceData = new Matrix4();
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
	/**
	 * Milliseconds of play, advanced in update only while no menu is pushed over the race;
	 * drawWarning blinks from it in 250 ms phases.
	 */
	private int blinkClock;
	private int frameTick;
	private boolean hasMoved;
	/**
	 * 1.0 divided by 10.0 in 16.16 fixed point, about 6553.
	 */
	private static final int oneTenth = FixedMath.div(65536, 655360);
	/**
	 * Four 64-entry tables, one value per road row, read by loadTrackWidthsAndOffsets: the width
	 * and start offset of the road image slice for the normal ground band and for the alternate
	 * band. drawSliceRow, scheduleMovement and advanceLeftIndex index them by road row.
	 */
	private static short[] trackWidths;
	private static short[] trackOffsets;
	private static short[] trackWidthsAlt;
	private static short[] trackOffsetsAlt;
	private static final int segmentScale = FixedMath.div(65536, FixedMath.mul(131, 4194304));
	private static final int depthScale = FixedMath.div(4194304, 655360);
	private static int widthRatio;
	private static int widthStep;
	private static final short[] barrierSprites = {221, 220, 219, 218, 216, 222, 223, 224, 225};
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
	/**
	 * The road image loaded from the TRACK_LOAD_TOKEN pack; drawSliceRow copies one horizontal
	 * line of it for each screen row of road.
	 */
	private Image backgroundImage;
	/**
	 * Allocated with 48 ints in computeLoadFlags, so it holds 16 stripe entries of three ints;
	 * drawSliceRow appends to it and flushStripes drains it.
	 */
	private int[] stripeList;
	private int horizonLine;
	private int roadTop;
	/**
	 * Set per track style in computeLoadFlags; drawSliceRow picks groundColor for the normal band
	 * and groundShadeColor for the alternate band, and flushStripes fills the screen rows behind
	 * the road with them.
	 */
	private int groundColor;
	private int groundShadeColor;
	private int roadBottom;
	/**
	 * Each holds 16 ints, allocated in load step 2 and released by resetTraffic.
	 * computeVisibleSegments writes segment lengths into segStarts and height weights into
	 * segWidths; accumulateScroll turns them into angleBuf (road rows per entry) and scrollY
	 * (running screen height).
	 */
	private int[] segStarts;
	private int[] segWidths;
	private int[] angleBuf;
	private int[] scrollY;
	private int segmentCount;
	private int segmentOffset;
	/**
	 * 64 horizontal offsets, one per road row, recomputed every physics tick by computeLightTable;
	 * drawSliceRow, scheduleMovement and advanceLeftIndex add them to the road centre to bend the
	 * road on curves.
	 */
	private int[] projectionTable;
	/**
	 * Summed curvature of the next 10.0 of track from computeSlope; it seeds computeLightTable
	 * and, in updateRumble, scrolls the sky sideways.
	 */
	private int cameraDepth;
	private int[] laneOffsets;
	private short[] segmentCurves;
	private int[] segmentHeights;
	private int trackLength;
	private int[] checkpointPositions;
	private int lastSegment = -1;
	private int lastRow = -1;
	/**
	 * Back and front sky layers from packs with flags 0x20 and 0x40; drawSkyline tiles both across
	 * the screen and scrollBackground wraps their scroll values into each image's width.
	 */
	private Image backImage;
	private int skylineOffset = 0;
	private Image frontImage;
	private int parallaxOffset = 0;
	private int shakeX = 0;
	private int shakeY = 0;
	private int shakeTimer = 0;
	private int flashTimer = 0;
	/**
	 * The 64 per-row distances from buildSpeedTable, entry 0 the largest; drawTrack reads
	 * neighbouring entries as the far and near distance of each road row, and entry 0 is the draw
	 * limit for cars and events.
	 */
	private int[] curvePoints = null;
	/**
	 * The player's body animation; drawCar switches its animation id every frame by orientation,
	 * so bodyAnimIds and exhaustAnimIds must hold nine entries, one per orientation frame.
	 */
	private Animation bodyAnim;
	private short[] bodyAnimIds;
	private short[] exhaustAnimIds;
	private int playerX;
	private int playerY;
	private int playerZ;
	private int playerSpeed;
	private int playerAngle;
	private int lastStripeColor;
	private int reverseTime;
	private int cameraZ;
	private int scrollX = 0;
	private int scrollOffset = 0;
	private boolean paused = false;
	private int pauseTimer = 0;
	private int resumeTimer = 0;
	/**
	 * The hit spark shown between two cars when the player is involved in a car-to-car collision;
	 * onCarCollision starts it and drawCar places it under or over the player sprite.
	 */
	private Animation collisionAnim;
	private Animation skidAnim;
	private Animation offRoadAnim;
	private Animation arrowSprite;
	private Animation dustEffect;
	private Animation dustSprite;
	private Animation exhaustEffect;
	private Animation driftIndicator;
	/**
	 * Animation ids drawCar plays while the player is in a collision animation, chosen by the sign
	 * of the heading difference; each is followed by end frame 90 or 91.
	 */
	private short crashTurnAnimA;
	private short crashTurnAnimB;
	private static int hudLeft;
	private static int hudTop;
	private static int hudWidth;
	private static int hudHeight;
	private static int hudMargin;
	/**
	 * Current tutorial step, one of the TUTORIAL_STATE_ constants; 0 until updateTutorial starts
	 * the first lesson.
	 */
	private int tutorialState;
	private boolean checkpointPassed;
	/**
	 * Chaser spawned when the nitro-gain wait starts; that step ends once this car has closed
	 * within 9.0.
	 */
	private Car leaderCar;
	private Car followerCar;
	/**
	 * The last block placed by spawnAt (a type 23 or 24 car); computeChaseAngle spaces new blocks
	 * from it and the cop tutorial tests its own target against it.
	 */
	private Car currentItem;
	private int lapCount;
	private int lapTarget;
	private int lapTime;
	private final int orientationCount;
	private final int variantCount;
	private boolean overtaken;
	private int frameDelay;
	/**
	 * Event type from canvas.getCurrentEventType, compared against the MODE_ constants throughout.
	 */
	private int gameMode;
	private byte lastGear;
	/**
	 * Bit 1 marks a lapped track, where lap counting uses the start wrap; bit 2 a point-to-point
	 * track that runs from the start piece to the finish piece.
	 */
	private byte trackFlags;
	private int rpm;
	private int targetRpm;
	private int speed;
	private int maxSpeed;
	private boolean isDrifting;
	private int[] lapMarks;
	/**
	 * One entry per speed camera, allocated in loadTrack for speed traps only: camerasPassed flags
	 * a camera once read and cameraSpeeds holds the speed it recorded.
	 */
	private int[] camerasPassed;
	private int[] cameraSpeeds;
	/**
	 * Blink phase of the next speed camera on the HUD: it climbs to 200 ms and then jumps to -200,
	 * so it is positive about half the time.
	 */
	private int cameraBlink;
	private int itemCount;
	private int roadAngle;
	private int headingAngle;
	/**
	 * Scratch boxes filled by fillBounds for the rectangle test in boxesOverlap.
	 */
	private int[] carBoxA;
	private int[] carBoxB;
	/**
	 * Shake offsets in pixels, randomised by updateShake after impacts and by updateEngine while
	 * boosting; entry 0 shifts the sky tiles, the road centre and the projection.
	 */
	private int[] jitterOffsets;
	private Car car;
	/**
	 * Fixed pool of 30 cars built in the constructor; spawnRacer reuses inactive entries, so the
	 * player is always entry 0 and no car is created during a race.
	 */
	private Car[] carList;
	private int[][] carPositions;
	/**
	 * The same 30 cars reordered by sortSpritesByOrder into ascending track position;
	 * resolveCollisions, nearestIndex, advanceLeftIndex and paintSprites all rely on that order.
	 */
	private Car[] cars;
	/**
	 * Only the racing cars, ranked by sortVisibleSprites; allocated once by initRace for the
	 * opponents plus the player and left null in modes without opponents.
	 */
	private Car[] historyEntries;
	private Car rivalCar;
	private Car blockingCar;
	private Car frontCar;
	private Car rearCar;
	private int spawnTimer;
	/**
	 * Nitro level from 0 to 100.0; applyAction adds gains, updateEngine refills and drains it, and
	 * drawEnergyBar shows it over 25 pixels.
	 */
	private int boostLevel;
	private boolean boosting;
	/**
	 * Screen point of the collision spark, the midpoint of the two cars in x and 12 pixels above
	 * the other car in y.
	 */
	private int collisionX;
	/**
	 * Milliseconds the nitro bar keeps blinking after its level changed.
	 */
	private int blinkTimer;
	private int blinkCount;
	/**
	 * Laps in the race from the canvas; point-to-point tracks force it to 1.
	 */
	private byte lapTotal;
	private int eventWalkStart;
	private int crashCount;
	/**
	 * Cleared by any car contact and by hitting an obstacle; applyControls awards trophy 16384
	 * only while it is still set.
	 */
	private boolean isRunning;
	private boolean isFinishing;
	private int weatherTimer;
	private int weatherType;
	private int rainOffset;
	private int steerValue;
	private int gearShiftTimer;
	private Car draftCar;
	/**
	 * The track: cells, segments, lanes and distances built by loadTrack, shared by every car and
	 * every distance calculation.
	 */
	private Grid cameraRig;
	private Geometry[] segments;
	private int[] segmentXs;
	private int[] segmentYs;
	private short[] segmentSprites;
	private byte[] segmentTypes;
	/**
	 * One flag per track piece: once-only pieces (kinds 4 and 5) are marked when spawned so
	 * reloading their cell does not spawn them again.
	 */
	private boolean[] pieceSpawned;
	/**
	 * Steering force built by updateSteerAngle from the keys; updateSpeed turns it into lateral
	 * motion and its negative eighth becomes steerYawTarget.
	 */
	private int posX;
	private int steerYawTarget;
	private int steerYaw;
	private int eventWalkIndex;
	private int comboTimer;
	private int bestScore;
	private int scoreMultiplier;
	/**
	 * Steering value built up by applySteerKeys while a steering key is held and reset to 0 on
	 * release.
	 */
	private int targetSteer;
	/**
	 * Current sideways slide on curves, eased toward computeSlide's target in updateSpeed.
	 */
	private int slideAmount;
	private int[] steerHistory;
	private int[] speedHistory;
	private int actionCount;
	/**
	 * Steering bits read in handlePointer this frame: bit 1 left, bit 2 right.
	 */
	private int inputState;
	/**
	 * Scratch filled by SpriteAnimData.findAnchor with the siren's x and y offset from the car
	 * sprite.
	 */
	private int[] spriteOffset;
	private TextBuffer[] messageTexts;
	/**
	 * Milliseconds left to show the last action's points; pressAt sets it and updateFlags counts
	 * it down.
	 */
	private int eventTimer;
	private static int[][] colorMatrix = new int[4][4];
	private int carCount;
	private short messageId;
	/**
	 * The pursuit meter, clamped to ±100.0 by setSteerInput; in every chase mode 100.0 ends in a
	 * bust and -100.0 in an escape or a lost chase.
	 */
	private int distance;
	/**
	 * Blink clock of the pursuit HUD, see updateTimers; distanceBase keeps the HUD visible for
	 * 3000 ms after each meter change.
	 */
	private int distanceTimer;
	private int distanceBase;
	/**
	 * Points of the last action, shown with a sign by buildPressLabel while eventTimer runs.
	 */
	private short pendingBonus;
	private TextBuffer titleText;
	private int hintItem;
	/**
	 * Up to MAX_CARS cops registered as chasing the player; carCount is how many slots are filled.
	 */
	private Car[] activeSprites;
	private int trackFlag;
	// Bit mask of the asset groups needed for the current race.
	private long assetMask;
	/**
	 * Load-phase state: frameCounter paces image loading, imageIndex is the next pack table entry,
	 * loadStep the loader case and loadedFlag turns positive at step 5, which handlePointer and
	 * updateEngine require before nitro can start.
	 */
	private int frameCounter;
	private int imageIndex;
	private int loadStep;
	private int loadedFlag;
	private boolean showHud;
	private boolean showMap;
	private boolean finished;
	/**
	 * Start overlay phase run by updateRaceState: -1 idle, 0 fade-in, 1 playing, 2 fade-out;
	 * physics waits while it is 0 or 1.
	 */
	private byte carState;
	private Animation crashEffect;
	private Animation hudPanel;
	private Animation rpmGauge;
	private int flashColor;
	private static final int[] steerLimits = {-29491, -22937, 29491, 42598};
	private static final int[] tiltLimits = {-22937, -16384, 22937, 16384};
	private int nitroCharge;
	private int nitroMax;
	private final int maxBoost;
	private final int minBoost;
	/**
	 * Set by stepPhysics when the player gained a place in the ranking this tick, cleared on
	 * contact.
	 */
	private boolean hitWall;
	private boolean wrongWay;
	private int wrongWayTimer;
	/**
	 * Latches after the first off-track scrape in updateSpeed so only one chasing car is spun per
	 * spell; clearWallScrape resets it.
	 */
	private boolean isCrashed;
	private static final int[] gearMultipliers = {0, 65536, 78643, 91750};
	private int policeX;
	private int policeY;
	private int policeSpeed;
	/**
	 * The level's traffic hold value; initRace copies it into inputTimer, and endInputHold
	 * restores it when the last hold ends.
	 */
	private int resetValue;
	private int inputTimer;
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
	private int blockersSpawned;
	private int chasersSpawned;
	private int arrestTimer;
	private int arrestCount;
	private int escapeCount;
	private Car targetCar;
	private int targetDistance;
	/**
	 * Roadblocks (startTime) and spike strips (endTime) the cop player may still drop;
	 * tickStartTimer and tickEndTimer spend one per press.
	 */
	private int startTime;
	private int endTime;
	private int lastFlankerModel;
	/**
	 * Lock-release timer in cordon and tutorial modes: at or above 0 it counts down and, on going
	 * negative, the chase flag and siren come off.
	 */
	private int lastSegmentIndex;
	/**
	 * Milliseconds before updateItemSpawn may place the next suspect.
	 */
	private int penaltyDelay;
	private int penaltyTime;
	/**
	 * Suspects busted in cordon mode; computeTierLevel ranks cordon results by it.
	 */
	private int bustCount;
	private int bustLimit;
	private final int screenWidth;
	private final int screenHeight;
	/**
	 * Remaining display time of the secondary message line (rpmMeter); bumpTime does the same for
	 * the primary line.
	 */
	private int primaryTimer;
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
	private int carWalkIndex;
	private boolean timeWarning;
	private boolean timeUp;
	private final TextBuffer primaryText;
	private int carTrackPart;
	private final TextBuffer rpmMeter;
	/**
	 * Track position 0.8 behind the player, wrapped into the track, from which every draw distance
	 * is measured; updateTrackPosition sets it.
	 */
	private int viewTrackPos;
	private TextBuffer scoreText;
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
	private TextBuffer distanceText;
	private int textX;
	private int textY;
	private int textWidth;
	private int textHeight;
	private final int unsetIndex;
	private final int baseIndex;
	private boolean textDirty;
	private static final TextBuffer xxxText = new TextBuffer("XXX");
	private static final TextBuffer spaceText = new TextBuffer(" ");
	private static final TextBuffer slashText = new TextBuffer("/");
	private int blinkPhase;
	private boolean blinkOn;

	/**
	 * Pack id that loadNextImage loads into backgroundImage instead of the shared sprite store.
	 */
	private static final int TRACK_LOAD_TOKEN = 93;
	/**
	 * Car index used for player assets and animations in cop mode, instead of the selected car.
	 */
	private static final int MAX_TRACK_COUNT = 3;
	/**
	 * Size of activeSprites and the most cops that can chase at once.
	 */
	private static final int MAX_CARS = 4;

	// Reads up to four tables of 64 shorts from resource 91.
	private final void loadTrackWidthsAndOffsets() {
		try {
			InputStream stream = this.canvas.getLoader().openResourceStream(91);
			DataInputStream data = new DataInputStream(stream);
			// The table count comes first; tables past the fourth are still read, which keeps the
			// stream position right, but are dropped.
			byte tableCount = data.readByte();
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
			data.close();
		} catch (IOException e1) {
			GameCanvas.logDebug("Failed loadTrackWidthsAndOffsets()");
		}
	}

	public final int getEventType() {
		return gameMode;
	}

	public final byte getTrackFlags() {
		return trackFlags;
	}

	public final int getSteerYawTarget() {
		return steerYawTarget;
	}

	// Left (1) and right (2) keys build up steering; releasing both centres it.
	private final void applySteerKeys(int step) {
		// The elapsed time is scaled by 64; a 16 ms frame moves targetSteer by 1024 per frame in
		// raw units.
		int delta = step << 6;
		int steer = this.targetSteer;
		int result;
		if (isKeyHeld(1)) {
			// Pressing against the current direction snaps the value to 0 first, so a reversal
			// starts from centre instead of unwinding.
			if (steer > 0) {
				steer = 0;
			}
			result = steer - FixedMath.mul(65536, delta);
		} else if (isKeyHeld(2)) {
			if (steer < 0) {
				steer = 0;
			}
			result = steer + FixedMath.mul(65536, delta);
		} else {
			result = 0;
		}
		this.targetSteer = result;
	}

	public final boolean isFinished() {
		return hasMoved;
	}

	// True when the key is down and the opposite steering key is not.
	public final boolean isKeyHeld(int keyCode) {
		// useKey is the opposite steering bit, so holding both steering keys reports neither as
		// held.
		int useKey = (keyCode == 1) ? 2 : 1;
		return ((inputState & keyCode) != 0) && ((inputState & useKey) == 0);
	}

	public void addDistance(int amount) {
		// Routing the sum through setSteerInput clamps it to ±100.0 and restarts the display timer
		// that keeps the pursuit HUD on screen.
		distance += amount;
		this.setSteerInput(distance);
	}

	public void subtractDistance(int amount) {
		addDistance(-amount);
	}

	public int getDistance() {
		return distance;
	}

	private void resetAudio() {
		// Used when the player rams a fast chaser head-on: the player car starts collision 11 and
		// trophy bit 0x2000 is awarded.
		car.startCollision(11);
		canvas.awardTrophy(0x00002000);
	}

	public void startState(Car car) {
		// Starts a chase of car: the player gets the siren and flag 2097152, which updateRacers
		// and drawPursuitHud test to know a lock is on, the target gets flag 0x20, and the meter
		// restarts at 0.
		this.car.attachSiren();
		this.car.setFlag(2097152);

		car.setFlag(0x00000020);
		this.targetCar = car;
		this.setSteerInput(0);
		this.distanceTimer = 0;
	}

	public final void addSprite(Car pr) {
		boolean ok = false;
		// The first free slot takes the car; with all four slots full the car is not registered
		// and nothing else changes.
		if (carCount < MAX_CARS) {
			for (int i = 0; i < MAX_CARS; ++i) {
				if (activeSprites[i] == null) {
					activeSprites[i] = pr;
					++carCount;
					ok = true;
					break;
				}
			}
		}

		if (!ok) {
			return;
		}

		// The meter restarts at 0 for the first chaser or when it had gone negative, so a new
		// chase never starts in escape territory.
		if (distance < 0 || carCount == 1) {
			this.setSteerInput(0);
			this.distanceTimer = 0;
		}
	}

	public final void removeSprite(Car pr) {
		// Only the first slot holding pr is freed; carCount drops only when pr was found.
		for (int i = 0; i < MAX_CARS; ++i) {
			if (activeSprites[i] == pr) {
				activeSprites[i] = null;
				--carCount;
				break;
			}
		}
	}

	public void resetChase() {
		// Every registered cop is told to stop (setNoop) and its slot emptied, then spawn counters
		// restart, the traffic hold returns to resetValue and message 241 is forced onto the
		// primary line.
		for (int i = 0; i < MAX_CARS; ++i) {
			if (activeSprites[i] != null) {
				activeSprites[i].setNoop();
				activeSprites[i] = null;
			}
		}

		carCount = 0;
		blockersSpawned = 0;
		chasersSpawned = 0;
		inputTimer = resetValue;
		showMessageId(241, true);
	}

	public final Car[] getSprites() {
		return activeSprites;
	}

	public final int getSpriteCount() {
		return carCount;
	}

	public final short getSpriteCountShort() {
		return (short) getSpriteCount();
	}

	public PursuitGame(GameCanvas canvas, SceneInput input, ScreenFlow flow, LayoutManager layout) {
		// Builds the car pool and screen layout only; assets, track and race state come later from
		// updateLoading and resetRace, so the scene is not drawable until loading reaches 100.
		super(canvas, input, flow, layout);
		orientationCount = 9;
		variantCount = 7;
		itemCount = 0;
		carBoxA = new int[4];
		carBoxB = new int[4];
		jitterOffsets = new int[]{0, 0, 0};
		spriteOffset = new int[2];
		distance = 0;
		distanceTimer = 0;
		distanceBase = 0;
		activeSprites = new Car[MAX_CARS];
		trackFlag = -1;
		finished = false;
		carState = -1;
		maxBoost = 589824;
		minBoost = 65536;
		wrongWay = false;
		wrongWayTimer = 0;
		lastFlankerModel = -1;
		lastSegmentIndex = -1;
		// Screen size is read once here; buildLevel derives the clip area and centreX from it.
		screenWidth = this.canvas.getScreenWidth();
		screenHeight = this.canvas.getScreenHeight();
		sparkXs = new int[4];
		sparkYs = new int[4];
		sparkTimers = new int[4];
		messageDuration = 4000;
		timeUp = false;
		primaryText = new TextBuffer(32, 0);
		rpmMeter = new TextBuffer(32, 0);
		scoreText = new TextBuffer(32, 0);
		nitroSlot = -1;
		maxSpeedLimit = 6553600;
		unsetIndex = -1;
		baseIndex = 0;
		// Event settings are captured at construction: mode, time limit, lap count and track flags
		// stay fixed for the life of the scene.
		gameMode = canvas.getCurrentEventType();
		frameDelay = this.canvas.getTimeLimit();
		lapTotal = canvas.getLapCount();
		trackFlags = (byte) canvas.getTrackFlags();
		speedScale = FixedMath.div(65536, 6553600);
		cameraRig = new Grid();

		// carPool is still null in the constructor, so the pool of 30 cars is always built here.
		// Each car gets its own index as road tick, the same number as the tracker it took from
		// cameraRig (handles are numbered in order), so Car.roadDistance can measure with it.
		if (carList == null) {
			Car[] fs = new Car[30];

			for (int i = 0; i < 30; ++i) {
				fs[i] = new Car(this);
				fs[i].setRoadTick(i);
			}

			carList = fs;
			cars = new Car[30];
		}

		// The meter starts at 0, and buildLevel sets the clip to the full screen.
		this.setSteerInput(0);
		this.buildLevel();
	}

	public void enterState(int state) {
		// Any requested state queues flow state 36, the loading state.
		flow.scheduleNext(36);
	}

	// Picks the race's track flag once and caches it.
	private final int computeTrackFlag() {
		if (trackFlag != -1) {
			return trackFlag;
		}
		// The roll maps 0 to 0, 1 to 3 and 2 to 2; resetRace and onIdle pass the cached value to
		// playMusic so a race keeps one tune.
		switch (canvas.randomRange(0, 2)) {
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

	private final void resetCarRotation2() {

	}

	private void tickDelay(int step) {
		// Loading advances only when no flow transition is running, so a fade finishes before the
		// next heavy step.
		if (!this.flow.isTransitioning()) {
			this.updateLoading(step);
		}
	}

	private void collectGarbageSafe() {
		// Requests a collection and sleeps 100 ms to give it time to run; an interrupt just ends
		// the sleep early.
		System.gc();
		try {
			Thread.sleep(100L);
		} catch (InterruptedException e) {
		}
	}

	// Runs one step of the loading sequence and advances the progress value.
	public void updateLoading(int step) {
		// Each call runs exactly one case and raises loadStep, spreading the work over many
		// frames; frameIndex is the percentage that the loading layout shows and that update and
		// paint test against 100.
		GameCanvas.waitFrame();
		canvas.getLoader();

		collectGarbageSafe();

		switch (loadStep) {
			case 0: {
				titleText = this.input.getText(-1);
				frameIndex = 3;
				++loadStep;
				break;
			}

			case 1: {
				frameIndex = 10;
				++loadStep;
				break;
			}

			case 2: {
				// The track must be read before the width tables are used: widthRatio, the speed
				// table and the asset mask all follow in this step.
				try {
					loadTrack((short) canvas.getLevelId());
				} catch (IOException e2) {
				}

				this.loadTrackWidthsAndOffsets();
				// widthRatio is the first row width over the last; widthStep spreads the rest of
				// 1.0 over 63.0 rows (4128768), so drawQueuedEvent scales sprites from widthRatio
				// at row 0 to 1.0 at row 63.
				widthRatio = FixedMath.div(trackWidths[0] << 16, trackWidths[63] << 16);
				widthStep = FixedMath.div(65536 - widthRatio, 4128768);
				this.projectionTable = new int[64];
				this.segStarts = new int[16];
				this.segWidths = new int[16];
				this.scrollY = new int[16];
				this.angleBuf = new int[16];

				this.buildSpeedTable();

				this.computeLoadFlags();

				frameIndex = 35;
				++loadStep;
				break;
			}

			case 3: {
				frameIndex = 40;
				++loadStep;
				break;
			}

			case 4: {
				// This step repeats until loadNextImage reports that every pack entry has been
				// passed; frameCounter is then parked at Integer.MAX_VALUE.
				if (this.loadNextImage(step)) {
					this.frameCounter = Integer.MAX_VALUE;
					++loadStep;
				}

				break;
			}

			case 5: {
				this.loadedFlag = 1;
				frameIndex = 75;
				++this.loadStep;
				break;
			}

			case 6: {
				frameIndex = 80;
				++loadStep;
				break;
			}

			case 7: {
				frameIndex = 85;
				++loadStep;
				break;
			}

			case 8: {
				frameIndex = 88;
				++loadStep;
				break;
			}

			case 9: {
				// This fills bodyAnimIds and exhaustAnimIds, which the effects below index at 4, so
				// it has to come first in this step.
				this.loadCourseAssets();

				this.collisionAnim = new Animation();
				this.collisionAnim.setAnimation(143, 16);
				this.collisionAnim.setVisible(false);

				this.bodyAnim = new Animation();
				this.bodyAnim.setAnimation(bodyAnimIds[4], 20);

				this.exhaustEffect = new Animation();
				this.exhaustEffect.setAnimation(exhaustAnimIds[4], 20);

				// driftIndicator is always created, but gets an animation only when the boost
				// level is above 0.
				if (canvas.getBoostLevel() > 0) {
					this.driftIndicator = new Animation();
					this.driftIndicator.setAnimation(200, 20);
					this.driftIndicator.setVisible(false);
				} else {
					this.driftIndicator = new Animation();
				}

				this.skidAnim = new Animation();
				this.skidAnim.setAnimation(142, 4);
				this.skidAnim.setVisible(false);

				this.offRoadAnim = new Animation();
				this.offRoadAnim.setAnimation(215, 4);
				this.offRoadAnim.setVisible(false);

				this.dustSprite = new Animation();
				this.dustSprite.setAnimation(216, 4);
				this.dustSprite.setVisible(false);

				this.arrowSprite = new Animation();

				this.dustEffect = new Animation();
				this.dustEffect.setAnimation(217, 4);
				this.dustEffect.setVisible(false);

				this.crashEffect = new Animation();
				this.hudPanel = new Animation();
				this.rpmGauge = new Animation();
				// Sets the steering and grip tuning from the tuned car and the thresholds that
				// bucketOf uses for orientation frames.
				this.initRoadTables();

				frameIndex = 90;
				++loadStep;
				break;
			}

			case 10: {
				// Gives the road a single flat entry of 64 rows so a frame can be drawn before
				// computeVisibleSegments has run.
				this.resetCarRotation();
				frameIndex = 93;
				++loadStep;
				break;
			}

			case 11: {
				frameIndex = 99;
				++loadStep;
				break;
			}

			case 12: {
				frameIndex = 100;
				// The final step: handleKeyPress moves state 36 on to 40; loadStep stays at 12,
				// and update stops calling the loader because frameIndex is now 100.
				this.handleKeyPress();
				break;
			}

			default: {
				// Start over loading.
				loadStep = 0;
				frameIndex = 0;
				break;
			}
		}

		GameCanvas.logDebug(new StringBuffer().append("updateLoadingState: (").append(loadStep).append(")").toString());
	}

	// Compute flags for all assets to load later.
	private void computeLoadFlags() {
		// Bit 4 is always wanted; the bits for the track style, the player's car, an optional
		// extra car, every allowed racer and every civilian car are ORed in, and loadNextImage
		// loads each pack whose flags meet this mask.
		assetMask = 4L;
		this.canvas.prepareAllowedCars();

		byte environment = canvas.getTrackStyle();

		this.stripeList = new int[48];

		// Each track style picks its scenery pack and the two ground colours that drawSliceRow
		// alternates.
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
				GameCanvas.assertTrue(false, "invalid environment in SceneGame.initLoading2DAssets");
				break;
			}
		}

		// Cop mode loads the assets of car index MAX_TRACK_COUNT rather than the selected car;
		// loadCourseAssets makes the same choice for the animation tables.
		int count = (canvas.isCopMode()) ? MAX_TRACK_COUNT : canvas.getSelectedCarIndex();
		this.assetMask |= canvas.getCarPlayerAssets(count);

		if (bonusLevel > 0) {
			this.assetMask |= canvas.getCarAssets(3);
		}

		canvas.initCivilianCars();

		int[] carSet = canvas.getAllowedCars();
		int[] nitroSet = canvas.getCivilianCars();

		for (int i = 0; i < carSet.length; ++i) {
			this.assetMask |= canvas.getCarAssets(carSet[i]);
		}

		for (int i = 0; i < nitroSet.length; ++i) {
			this.assetMask |= canvas.getCarAssets(nitroSet[i]);
		}

		if (gameMode == MODE_TUTORIAL) {
			this.assetMask |= canvas.getCarAssets(0);
		}
	}

	// Loads at most one needed image every 64 time units; a failed image is retried.
	private boolean loadNextImage(int step) {
		final ResourceLoader rm = this.canvas.getLoader();

		// frameCounter counts down by step; when it reaches 0 or below one pass runs and the
		// counter is reset to 64.
		if (this.frameCounter <= 0) {
			int loaded = 0;
			// Entries whose flags miss assetMask are skipped within the same pass, so one pass may
			// walk many entries but loads at most one image.
			while (loaded < 1 && this.imageIndex < this.canvas.packCount) {
				int base = this.imageIndex << 1;
				int enumID = (int) GameCanvas.packTable[base + 0];
				final long enumFlag = GameCanvas.packTable[base + 1];

				boolean failed = false;

				// The track pack goes to backgroundImage, flag 0x20 to backImage, flag 0x40 to
				// frontImage, and every other pack to the shared sprite store.
				if ((enumFlag & assetMask) != 0L) {
					if (enumID == TRACK_LOAD_TOKEN) {
						this.backgroundImage = rm.loadImage(enumID);

						if (this.backgroundImage == null) {
							failed = true;
							logStatus("Failed track load.");
						} else {
							++loaded;
							logStatus("Track loaded.");
						}
					} else if ((enumFlag & 0x20L) != 0L) {
						this.backImage = rm.loadImage(enumID);

						if (this.backImage == null) {
							failed = true;
							logStatus("Failed skyline load.");
						} else {
							++loaded;
							logStatus("Skyline loaded.");
						}
					} else if ((enumFlag & 0x40L) != 0L) {
						this.frontImage = rm.loadImage(enumID);

						if (this.frontImage == null) {
							failed = true;
							logStatus("Failed sky parallax load.");
						} else {
							++loaded;
							logStatus("Sky parallax loaded.");
						}
					} else {
						if (SpriteAnimData.loadImage(rm, enumID)) {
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
					// The failed image is tried again on the next pass.
					break;
				}

				// Progress runs from 40 to 50 over the pack table: with 20 entries and imageIndex
				// 10 it shows 45.
				this.frameIndex = 40 + 10 * this.imageIndex / this.canvas.packCount;
			}

			this.frameCounter = 64;
		} else {
			this.frameCounter -= step;
		}

		// 40 + 10 × imageIndex / packCount reaches 50 only when imageIndex equals packCount, so
		// this reports true once every entry has been passed.
		return this.frameIndex == 50;
	}

	private final void logStatus(String msg) {

	}

	private void loadCourseAssets() {

		// bodyAnimIds and exhaustAnimIds are indexed by orientation frame 0 to 8 in drawCar; the
		// two shorts are the crash turn animations it plays.
		int count = (canvas.isCopMode()) ? MAX_TRACK_COUNT : canvas.getSelectedCarIndex();

		this.bodyAnimIds = canvas.getCarPalette(count);

		this.exhaustAnimIds = canvas.getCarRange(count);

		this.crashTurnAnimA = canvas.getCarWeightShort(count);

		this.crashTurnAnimB = canvas.getCarPowerShort(count);
	}

	// Fills the 64-entry tangent table, highest angle first.
	private void buildSpeedTable() {
		FixedMath.div(196608, FixedMath.div(FixedMath.sin(17157), FixedMath.cos(17157)));

		// angleRange spans from the base angle 17157 to atan2(13.0, 1.0); row i uses base + i ×
		// range / 64, so the last row stays one step short of the top angle.
		final int angleRange = FixedMath.atan2(851968, 65536) - 17157;

		final int loadedContent[] = new int[64];

		for (int i = 0; i < 64; ++i) {
			int angleTemp = 17157 + i * angleRange / 64;
			// Storing at 63 - i puts the largest value in entry 0, which findNextEvent,
			// nearestIndex, advanceLeftIndex and scheduleMovement use as the farthest distance
			// drawn.
			loadedContent[63 - i] = FixedMath.div(FixedMath.sin(angleTemp), FixedMath.cos(angleTemp));
		}

		this.curvePoints = loadedContent;
	}

	private void playBeepSound() {
		// State 40 restarts the race, because onStateStart(40) calls resetRace.
		flow.scheduleNext(40);
	}

	private void resetRace() {
		// Puts the race back to its start and respawns every car; it runs on entering state 40, so
		// the loaded assets (Animations, exhaustAnimIds, pieceSpawned, the event ring) must
		// already exist.
		this.resetChase();

		this.setSteerInput(0);
		this.distanceTimer = 0;

		this.distanceBase = 0;
		this.lastSegmentIndex = -1;

		this.penaltyDelay = 0;
		this.bustCount = 0;

		this.blockersSpawned = 0;
		this.chasersSpawned = 0;
		this.primaryTimer = 0;
		this.displayDistance = 0;
		// Forgetting the tracked cells empties the event queue; updateTrackedCells in state 38
		// refills it around the start.
		this.resetTrackPosition();
		this.resetSpeedTable();
		this.resetPauseState();

		this.blinkClock = 0;

		this.currentItem = null;
		this.tutorialState = 0;
		this.checkpointTimer = -1;

		// cameraSpeeds is cleared under the same check, so both arrays are expected to be allocated
		// together.
		if (this.camerasPassed != null) {
			GameCanvas.fill(this.camerasPassed, 0);
			GameCanvas.fill(this.cameraSpeeds, 0);
		}

		this.cameraBlink = 0;

		// startTime and endTime hold how many roadblocks (type 23) and spike strips (type 24) the
		// cop player may drop this race.
		this.startTime = this.canvas.getStartGrid();
		this.endTime = this.canvas.getStartLane();

		this.targetCar = null;
		this.carState = -1;
		// Nitro starts full at 100.0, which drawEnergyBar shows as 25 pixels.
		this.boostLevel = 6553600;
		this.boosting = false;
		this.blinkTimer = 0;

		this.isRunning = true;
		this.hitWall = false;
		this.weatherTimer = 0;
		this.steerValue = 1;

		GameCanvas.fill(this.pieceSpawned, false);
		this.posX = 0;
		this.steerYawTarget = 0;
		this.steerYaw = 0;
		this.headingAngle = 0;

		this.actionCount = 0;
		this.eventTimer = 0;
		this.hintItem = 0;
		this.pendingBonus = 0;

		this.canvas.setTitle(0, this.titleText);
		this.collisionAnim.setVisible(false);
		this.exhaustEffect.setAnimation(exhaustAnimIds[4], 20);

		this.driftIndicator.setVisible(false);
		this.skidAnim.setVisible(false);
		this.offRoadAnim.setVisible(false);
		this.dustSprite.setVisible(false);

		// initRace respawns the player first and then the opponents; rebuildSpriteLists must
		// follow so cars and historyEntries contain the new racers before any sort.
		this.initRace();
		this.rebuildSpriteLists();
		this.setLaneOffset(0);
		this.sortEventQueue();
		this.resetObstacles();

		if (this.historyEntries != null) {
			this.sortVisibleSprites();
		}

		// Active cars lose their last screen row so no stale projection is used before the first
		// road pass.
		for (int i = 0; i < this.carList.length; ++i) {
			final Car dp = this.carList[i];

			if (dp.isActive()) {
				dp.setScreenY(0);
			}
		}

		Object marker = null;

		this.headingAngle = this.roadAngle;

		this.isCrashed = false;
		this.bumpTime = 0;
		this.primaryText.setLength(0);
		this.viewTrackPos = 0;
		this.carTrackPart = 0;

		this.resetCarStates();

		this.carWalkIndex = 0;

		this.updateTierFlags(-1);
		this.setTierOffset(0);

		this.resetControls();

		this.car.stopBlinking();

		this.isDrifting = false;
		// The view position must be set before computeSlope, which walks the track from
		// viewTrackPos and carTrackPart; computeLightTable then needs the new cameraDepth.
		this.updateTrackPosition();
		this.cameraDepth = this.computeSlope();
		this.computeLightTable();

		this.reverseTime = 0;

		// Music starts here only once loading is complete.
		if (this.frameIndex == 100) {
			this.canvas.playMusic(computeTrackFlag());
		}

		// Cheats 4 and 5 force a win or a loss in update and canSteer; they are cleared so they do
		// not carry into the new race.
		this.canvas.clearCheat(5);
		this.canvas.clearCheat(4);

		this.tierLevel = computeTierLevel();
	}

	public void resetControls() {
		// Clears every input, nitro and effect state and realigns the heading with the road;
		// updateSteering(0) then recomputes the orientation frame without advancing time.
		brakeActive = false;
		nitroSlot = -1;
		nitroTimer = 0;
		GameCanvas.fill(jitterOffsets, 0);
		nitroCharge = 0;
		steerYawTarget = 0;
		steerYaw = 0;
		headingAngle = roadAngle;
		inputState = 0;
		updateSteering(0);

		car.setTurboFlag(false);

		driftIndicator.setVisible(false);
		skidAnim.setVisible(false);
		offRoadAnim.setVisible(false);
		dustSprite.setVisible(false);
		arrowSprite.setVisible(false);
		dustEffect.setVisible(false);
	}

	// The tracked cells are forgotten and their queued roadside events dropped, so the next
	// updateTrackedCells loads the cells around the start again.
	private void resetTrackPosition() {
		trackedRearCell = -1;
		trackedFrontCell = -1;
		clearEventQueue();
	}

	// The best lap and the finish bookkeeping of the last run.
	private void resetSpeedTable() {
		bestLapTime = 0;
		boostValue = 0;
		cooldownTimer = 0;
	}

	private void resetPauseState() {
		// brakeRequested marks that a pause pushed state 51 and isSoundOn that a hold is running;
		// both start cleared.
		brakeRequested = false;
		isSoundOn = false;
	}

	// The tutorial's roadblock goal position.
	private void setLaneOffset(int offset) {
		laneOffset = offset;
	}

	// The hit combo that setPopup counts up starts again at 1.
	private void resetObstacles() {
		nitroSprite = null;
		popupTimer = 0;
		gearValue = 1;
	}

	private void resetCarStates() {
		// isPlayerCrashed marks a busted finish (state 44) and bonusArmed nitro use during the
		// nitro lesson; both start false.
		isPlayerCrashed = false;
		bonusArmed = false;
	}

	// -1 marks no tier shown yet.
	private void updateTierFlags(int tier) {
		tierLevel = tier;
	}

	// Travel points add to the prize of the tier reached.
	private void setTierOffset(int offset) {
		distance2 = offset;
	}

    /**
     * coordBuf is scratch for loadTrack's transformed points; laneSlots receives marker positions
     * in drawCarMarker.
     */
    private static final int[] coordBuf = new int[4], laneSlots = new int[2];
    private static int rowHeight = 36, colorLimitLow = 77208;
    private static int boostLimit = (int) (20f * 0x10000), brakeForce = 154416;

    private static int levelCount = 11;
    /**
     * 64.0 over 10.0 is 6.4, so accumulateScroll maps the full 10.0 look-ahead onto 64 road rows.
     */
    private static final int clampLimit = FixedMath.div((int) (64f * 0x10000), (int) (10f * 0x10000));

    private int elapsedTicks;
    /**
     * roadEntryCount is the number of entries computeVisibleSegments produced; queuedEvents counts
     * the filled rows of the event ring.
     */
    private int roadEntryCount, queuedEvents;
    
    /**
     * Cells currently behind and ahead of the car; -1 means none, which makes the first
     * updateTrackedCells load the front cell.
     */
    private int trackedRearCell = -1;
    private int trackedFrontCell = -1;
    /**
     * Sky scroll offsets in 16.16 pixels, always kept within each layer's image width by
     * scrollBackground.
     */
    private int backScroll = 0, frontScroll = 0;

    /**
     * Car index where this frame's road walk started; paintSprites walks the cars back from it.
     */
    private int carWalkStart = 0;

    /**
     * orientationFrame is the player's body frame 0 to 8; boardTop, cellX, cellY and cursorX are
     * the rising thresholds bucketOf tests, set in initRoadTables.
     */
    private int orientationFrame, boardTop, cellX, cursorX;

    /**
     * Horizontal centre of the play area, set by buildLevel.
     */
    private static int centerX;
    private int frameTicks;
    /**
     * fuelValue is the start position and bottomSlot the finish position on the track; damageValue
     * and brakeValue are their cells.
     */
    private int fuelValue, damageValue, bottomSlot, brakeValue;
    /**
     * Piece indexes of the speed cameras in file order, set by loadTrack in speed traps.
     */
    private int[] cameraSections;

    /**
     * Steering tuning from initRoadTables: gripScale is 1 / handling, dragCoef the steering rate,
     * massScale the steering range and scoreDelta the rate at which steering returns to centre.
     */
    private int gripScale, dragCoef, massScale, scoreDelta;


    /**
     * Shake state: curveIndex is the time left, set to 0.5 by triggerShake, and curveStep the
     * strength.
     */
    private int curveIndex, curveStep;
    
    /**
     * Latches on above speed 9.0 without nitro and clears below 1.0.
     */
    private boolean highSpeedMode;
    /**
     * steerYaw of the previous frame, compared in updateSteerAngle to end a drift.
     */
    private int driftValue;
            
    /**
     * curveAngles is the collision box of types 23 and 24 and curveOffsets that of other
     * non-flag-1 types, as {lateral min, along min, lateral max, along max}; balanceTable is the
     * slide factor for curve sharpness 0 to 3: 0, 1.0, 1.2 and 1.4.
     */
    private static final int curveAngles[] = {
      
        -29491, -22937,
        29491, 42598
        
    }, curveOffsets[] = {

        -22937, -16384,
        22937,  16384

    }, balanceTable[] = {0x00000, 0x10000, 0x13333, 0x16666};
    
    /**
     * Traffic and cop levels of the event; accelScale is 1 / trafficLevel, scaling every random
     * spawn timer.
     */
    private int trafficLevel, copLevel, accelScale;
    /**
     * Countdowns of the two traffic lanes in updateDampers, by time (inputDelay, inputAxis) and by
     * distance (dampMin, dampMax).
     */
    private int inputDelay, inputAxis, dampMin, dampMax;
    /**
     * Distance spawn spacing from initRace: midGap counts down to the next cop spawn, redrawn
     * between gapNear and gapFar; ratioScale is the civilian share of all spawns.
     */
    private int midGap, gapNear, gapFar, ratioScale, startDelay;

    /**
     * Sideways shove set by separateSides after contact with a cop; updateSpeed adds it to the
     * lane position and decays it toward 0.
     */
    private int burnout;

    /**
     * Only the first roadEntryCount entries are filled. Adding 0x8000 before shifting rounds half
     * up, so a scaled start of 0x18000 (1.5) stores 2. scrollY holds the running sum, rounded,
     * rather than each segment's own share.
     */
    private void accumulateScroll() {

        int accumulated = 0, totalWidth = 0;
        int entryCount = roadEntryCount;

        int[] segWidths = this.segWidths,
              segStarts = this.segStarts,
              angleBuf = this.angleBuf,
              scrollY = this.scrollY;

        for (int i = 0; i < entryCount; i++) {

            final int width = segWidths[i];

            totalWidth += segStarts[i];

            // scaled converts a distance into road rows: a full 10.0 becomes 64.
            final int scaled = FixedMath.mul(segStarts[i], clampLimit);

            angleBuf[i] = (scaled + 0x8000) >> 16;

            accumulated += FixedMath.mul(scaled, width);
            scrollY[i] = (accumulated + 0x8000) >> 16;
        }
    }

    /**
     * Engine and exhaust stay frozen while the car sits still after finishing. Once the car moves, or
     * while it boosts, they advance every frame.
     */
    private void updateEngines(final int ticks) {

        if (!(car.isNitroLocked() && car.getSpeed() == 0)) {
            if (car.isBoosting() || (car.getSpeed() > 0)) {
                bodyAnim.update(ticks);
                exhaustEffect.update(ticks);
            }
        }

        // The hit spark and dust run whatever the speed, so they finish playing even with the car
        // stopped.
        if (collisionAnim.isActive()) {
            collisionAnim.update(ticks);
        }

        if (dustEffect.isActive()) {
            dustEffect.update(ticks);
        }
    }

    private final void updateRaceState(final int ticks) {

        switch (carState) {

            case 0: {
                if ((checkpointTimer += ticks) > 1250) {

                    checkpointTimer = 1250;
                    carState = 1;
                }
            } break;

            case 1: {

                if (crashEffect.isActive()) {
                    crashEffect.update(ticks);
                } else {

                    carState = 2;
                    flow.scheduleReplace(41);
                }
            } break;

            case 2: {
                if ((checkpointTimer -= ticks) < 0) {

                    checkpointTimer = 0;
                    carState = -1;
                    return;
                }
            } break;

            default:
                break;
        }
    }

    private void drawCrashEffect(final Graphics graphics) {

        final int height = SpriteAnimData.getFrameHeight(226, 0);

        // starts fully above the screen and slides down as the timer runs
        final int START_POS = -(SpriteAnimData.getFrameMinY(226, 0) + (height >> 1) + height << 16);

        // The fraction of 1250 ms elapsed moves posY from START_POS toward 0; halfway through, the
        // overlay sits at half of START_POS.
        final int t = FixedMath.ratio(0, 1250, checkpointTimer);

        final int posY = START_POS + FixedMath.mul(t, 0 - START_POS) >> 16;
        crashEffect.draw(graphics, centerX, posY);
    }

    private int[] steerTableFor(final int type) {
        
        final int[] table = new int[4];
        
        switch (type) {
            
            case 23:
            case 24: {
                
                table[0] = curveAngles[0];
                table[1] = curveAngles[1];
                table[2] = curveAngles[2];
                table[3] = curveAngles[3];
            }
            break;

            default: {
                
                table[0] = curveOffsets[0];
                table[1] = curveOffsets[1];
                table[2] = curveOffsets[2];
                table[3] = curveOffsets[3];
            }
            break;
        }
        
        return table;
    }
    
    public int[] lookupTilt(final Car car) {
        
        final int[] isinTable = new int[4];
        
        return car.hasFlag(1) ? canvas.getCarBounds(car.getCarModel())
            : steerTableFor(car.getCarTypeId());
    }

    private void fillBounds(final Car car, final int[] bounds) {

        final int laneOffset = cameraRig.getLaneDistance(car.getTrackLane());
        final int timer = car.getLanePosition();

        final int[] tilt = lookupTilt(car);

        bounds[1] = laneOffset + tilt[1];
        bounds[3] = laneOffset + tilt[3];
        bounds[2] = timer + tilt[2];
        bounds[0] = timer + tilt[0];
    }

    public final void triggerShake(int amount) {

        if (curveIndex > 0) {
            return;
        }

        amount = Math.min(65536, Math.max(0, amount));

        curveIndex = 32768;
        curveStep = FixedMath.mul(3276, amount);
    }

    private final void updateShake(int ticks) {

        // Time is scaled by 64 as elsewhere, so 0.5 of shake lasts about 512 ms.
        ticks <<= 6;

        if (curveIndex > 0) {

            if ((curveIndex -= ticks) < 0) {
                curveIndex = 0;
            }

            final int shake = FixedMath.smoothStep(0, 32768, curveIndex);
            FixedMath.mul(shake, curveStep);

            for (int index = 0; index < 3; index++) {
                // shake >> 13 turns the smoothed value into pixels: a value of 1.0 gives offsets
                // from -8 to 8.
                jitterOffsets[index] = canvas.randomRange(-shake >> 13, shake >> 13);
            }
        }
    }

    private void updatePlayer(final int ticks) {
        stepPhysics(ticks, true);
    }
    
    private void stepPhysics(final int ticks, final boolean updateCar) {
        
        final int oldNitros = car.getGearCount();
        
        if (updateCar) {
            updateCarState(ticks);
        }
        
        updateRacers(ticks);
        sortSpritesByOrder();
        
        if (historyEntries != null) {
            sortVisibleSprites();
        }

        resolveCollisions();

        // getGearCount is the player's position, 0 when leading, written by sortVisibleSprites; a
        // smaller value than before the tick means the player overtook.
        if (car.getGearCount() < oldNitros) {
            hitWall = true;
        }
    }
        
    private void updateCarState(final int ticks) {
        
        final Car car = this.car;
        
        // The order matters: the keys set posX before updateSpeed turns it into lateral motion,
        // then nitro, then the tyre effects, then targetSteer.
        updateSteerAngle(ticks);
        updateSpeed(ticks);
        updateEngine(ticks);
        updateBrakeSounds(ticks);
        applySteerKeys(ticks);
        
        int carSpeed = car.getSpeed();
        
        // A new top speed is stored and reported to trophy 32768 in whole units (speed >> 12).
        if (carSpeed > car.getPeakSpeed()) {
            
            car.setPeakSpeed(carSpeed);
            canvas.progressTrophy(32768, carSpeed >> 12);
        }
        
        // In state 41 a stopped car not held by flag 1024 plays sound 7.
        if (flow.getCurrentState() == 41 && carSpeed == 0
                && !car.hasFlag(1024)) {
            
            canvas.playEffectWithMode(7, true);
        }
        if (carSpeed > (int) (9.0f * (0x10000))
                && !highSpeedMode && !boosting) {
            highSpeedMode = true;
        } else if (highSpeedMode && carSpeed < 65536) {
            highSpeedMode = false;
        }
    }
       
    private void updateSteering(final int ticks) {
        
        final int delta = ticks << 6;
        final Car car = this.car;
        
        final int[] track = cameraRig.getLaneValues(car.getTrackLane());
        
        int rate;
        
        roadAngle = FixedMath.wrapAngle(FixedMath.angleBetween(track[0], 0,
                track[2]));
        
        // steerYaw eases toward steerYawTarget at 200 per tick, or 80 once it is nonzero. The step is
        // capped at the remaining difference so it never overshoots.
        int diff = steerYawTarget - steerYaw;
        rate = (steerYaw != 0) ? 80 : 200;
        
        if (diff < 0) {
            rate = -rate;
        }
        
        int step = FixedMath.mul(rate, ticks << 16);
        
        if ((rate > 0 && step > diff) || (rate < 0 && step < diff)) {
            step = diff;
        }
        
        steerYaw += step;
        
        int steerOffset = steerYaw;
        steerOffset += car.getOffsetSteer();

        // The car's own steer offset from collisions (getOffsetSteer) adds to the eased yaw before
        // the heading is wrapped.
        headingAngle = FixedMath.wrapAngle(roadAngle + steerOffset);
        orientationFrame = bucketOf(FixedMath.wrapAngle(roadAngle - headingAngle));
        
        // Holding a single steering key starts a drift and plays sound 7 on its first frame.
        if (isKeyHeld(1)) {
            if (!isDrifting) {
                canvas.playEffect(7);
            }
            
            isDrifting = true;        
        }
        
        else if (isKeyHeld(2)) {
            if (!isDrifting) {
                canvas.playEffect(7);
            }

            isDrifting = true;
        }
    }
    
    private void updateSteerAngle(final int ticks) {
        
        final int delta = ticks << 6;
        final Car car = this.car;

        final int gearRatio = car.getGearRatio(), dragCoef = this.dragCoef,
            scoreDelta = this.scoreDelta, limit = massScale << 3;

        int posX = this.posX, bound = (gearRatio == 0) ? limit
            : Math.min(FixedMath.div(massScale, gearRatio), limit);

        // steering input is ignored while flag 1024 is set and the car stands still
        if (!car.hasFlag(1024) || car.getSpeed() > 0) {

            if (isKeyHeld(1)) {

                posX -= FixedMath.mul(dragCoef, delta);
                if (posX < -bound) {

                    if (!isDrifting) {
                        canvas.playEffect(7);
                    }

                    isDrifting = true;
                    
                    posX = -bound;
                }
            }
            
            else if (isKeyHeld(2)) {
                
                posX += FixedMath.mul(dragCoef, delta);
                if (posX > bound) {
                    
                    if (!isDrifting) {
                        canvas.playEffect(7);
                    }
                    
                    isDrifting = true;
                    
                    posX = bound;
                }
            }
            else if (posX != 0) {
                
                if (posX > 0) {
                    
                    posX -= FixedMath.mul(scoreDelta, delta);
                    if (posX < 0) {
                        posX = 0;
                    }
                    
                } else {
                    
                    posX += FixedMath.mul(scoreDelta, delta);
                    if (posX > 0) {
                        posX = 0;
                    }
                    
                }
            }
            
            // A drift ends when steerYaw reverses sign against the previous frame or returns to
            // zero.
            if ((steerYaw > 0 && driftValue < 0)
                || (steerYaw < 0 && driftValue > 0)
                || steerYaw == 0) {
                    isDrifting = false;
                }
            
            driftValue = steerYaw;
        }

        int lanePosition = car.getLanePosition();
        int steerMin = car.getSteerMin();
        int steerMax = car.getSteerMax();
        
        // At a steering stop set by a collision (lane position at steerMax or steerMin) pushing
        // further scales posX by 0.7 each frame, so the push fades instead of continuing.
        if ((posX > 0 && lanePosition >= steerMax)
            || (posX < 0 && lanePosition <= steerMin)) {
            posX = FixedMath.mul(posX, 45875);
        }
        
        this.posX = posX;
        // The target yaw is -posX >> 3: a posX of 8.0 gives a target of -1.0.
        steerYawTarget = -(posX >> 3);
        car.resetLimits();
    }
        
    public final void clearWallScrape() {
        this.isCrashed = false;
    }
    
    private void updateSpeed(final int ticks) {
        
        final Car car = this.car;
        final int delta = ticks << 6;
        
        int spare = 0, spare2 = 0, turn;
        // posX is normalised by massScale and scaled by the gear ratio. While boosting only half of
        // this push is applied.
        int accel = FixedMath.mul(FixedMath.mul(FixedMath.mul(FixedMath.div(posX,
                massScale), car.getGearRatio()), 131072), delta);
        
        turn = car.getTurnDirection();
        // computeSlide pushes the car across the road on curves in proportion to speed; steering
        // with the curve's sign scales it by gripScale × 0.8.
        int target = FixedMath.mul(computeSlide(), delta);
        
        if (turn < 0 && isKeyHeld(1) || (turn > 0 && isKeyHeld(2))) {
            target = FixedMath.mul(FixedMath.mul(target, gripScale),
                    (int) (0.8f * (0x10000)));
        }
        
        // slideAmount eases toward the target at 0.225 per scaled tick on straights and 0.75 on
        // curves; a target of opposite sign snaps it to 0 first.
        int rate = turn == 0 ? (int) (0.225f * (0x10000))
                : (int) (0.75f * (0x10000));
        
        if ((target < 0 && slideAmount > 0) || (target > 0 && slideAmount < 0)) {
            slideAmount = 0;
        }
        
        if (slideAmount < target) {
            slideAmount += FixedMath.mul(rate, delta);
            
            if (slideAmount > target) {
                slideAmount = target;
            }
            
        } else if (slideAmount > target) {
            slideAmount -= FixedMath.mul(rate, delta);
            
            if (slideAmount < target) {
                slideAmount = target;
            }
            
        }
        
        int timerD = car.getLanePosition();
        
        int newPos = car.isBoosting() ? timerD + (accel >> 1) : timerD + accel;
        newPos += slideAmount + FixedMath.mul(car.getLanePush(), delta);
        
        // burnout is applied and then decays by 0.6 per scaled tick toward 0 from either side.
        if (burnout != 0) {
            newPos += FixedMath.mul(burnout, delta);
            
            if (burnout > 0) {
                if ((burnout -= FixedMath.mul((int) (0.6f * (0x10000)), delta)) < 0) {
                    burnout = 0;
                }
            } else {
                if ((burnout += FixedMath.mul((int) (0.6f * (0x10000)), delta)) > 0) {
                    burnout = 0;
                }                
            }
        }
        
        // Lane speed is the lateral change per scaled tick; pushApart and applySideCollision read
        // it later in the same tick, so it must be set before collisions are resolved.
        car.setLaneSpeed(FixedMath.div(newPos - timerD, delta));
        
        scrollBackground(car.getLaneSpeed());
        
        car.setLanePosition(newPos);
        
        // Past ±1.1 the car is off the road. wallLeft is set when it is beyond 0.5 on the side
        // matching the curve's sign, wallRight when it is anywhere on the other half; recordEvent
        // tallies both.
        final boolean offTrack = newPos < (int) (-1.1f * 0x10000)
                || newPos > (int) (1.1f * 0x10000);
        boolean wallLeft = false, wallRight = false;
        
        if (turn < 0 && newPos < (int) (-0.5f * 0x10000) || turn > 0 && newPos > (int) (0.5f * 0x10000)) {
            wallLeft = true;
        }
        
        if ((turn < 0 && newPos > 0) || (turn > 0 && newPos < 0)) {
            wallRight = true;
        }
        
        recordEvent(turn, wallLeft, wallRight, offTrack);
        
        if (offTrack) {
            
            car.setFlag(2048);
            
            // Only one scrape is registered per off-track spell. isCrashed stays set until
            // clearWallScrape is called, and the first of up to four sprites with distanceAhead above
            // 0.1 is reset.
            if (carCount > 0 && !isCrashed) {
                
                for (int index = 0; index < 4; index++) {
                    
                    final Car sprite = activeSprites[index];
                    
                    if (sprite != null && sprite.getDistanceAhead() > (int) (0.1f * 0x10000)) {
                        
                        sprite.startCivilianSpin();
                        isCrashed = true;
                                                
                        return;
                    }
                }
            }
            
        } else {
            car.clearFlag(2048);
        }
    }
    
    private void updateBrakeSounds(final int ticks) {
        
        final Car car = this.car;
        final int turn = car.getTurnDirection();
        final int timerD = car.getLanePosition();
        
        int outLeft = 0, outRight = 0, steerRight = 0, steerLeft = 0;
        
        if (car.isInCollisionAnim() || car.isAutoSteer()) {
            
            if (car.isAutoSteer()) {
                steerRight = steerLeft = 1;
            }
        } else if (timerD < (int) (-1.1f * 0x10000) || timerD > (int) (1.1f * 0x10000)) {
            
            if (car.getSpeed() > (int) (1.875f * 0x10000)) {
                
                if (timerD < (int) (-1.1f * 0x10000)) {
                    outLeft = 1;
                    // More than 0.3 beyond the edge sets both sides.
                    if ((-(int) (1.1f * 0x10000) - timerD) > (int) (0.3f * 0x10000)) {
                        outRight = 1;
                    }
                } else {
                    outRight = 1;
                    if ((timerD - (int) (1.1f * 0x10000)) > (int) (0.3f * 0x10000)) {
                        outLeft = 1;
                    }
                }
            }
        } else if (car.isBoostFlag() && !car.isTurbo() && car.getGearRatio() < 13107) {
            steerRight = steerLeft = 1;
        } else if (turn == 0 || car.getSpeed() <= (int) (5.625f * 0x10000)) {
            steerRight = steerLeft = 0;
        } else {
            
            // Only curves sharper than ±1 count, and only with the key matching the curve's sign
            // held.
            if (turn < -1 && isKeyHeld(1)) {
                steerLeft = 1;
            } else if (turn > 1 && isKeyHeld(2)) {
                steerRight = 1;
            }
        }
        
        // Off-track braking takes precedence, so skidAnim is hidden whenever offRoadAnim's
        // condition holds.
        boolean offRoad = outLeft != 0 || outRight != 0;
        boolean skidding = steerRight != 0 || steerLeft != 0;
        
        if (offRoad && !offRoadAnim.isActive()) {
            offRoadAnim.setVisible(true);
        }
        
        if (skidding && !offRoad && !skidAnim.isActive()) {
            skidAnim.setVisible(true);
        }
        
        if (!offRoad && offRoadAnim.isActive()) {
            offRoadAnim.setVisible(false);
        }
        
        if ((!skidding || offRoad)
                && skidAnim.isActive()) {
            skidAnim.setVisible(false);
        }
        
        skidAnim.update(ticks);
        offRoadAnim.update(ticks);
    }
    
    private int computeSlide() {
        
        final Car car = this.car;
        final int turn = car.getTurnDirection();
        
        if (turn == 0) {
            return 0;
        }
        
        final int speedTerm = FixedMath.mul(car.getSpeed(), 9709);
        final int slide = FixedMath.mul(balanceTable[Math.abs(turn)],
                speedTerm);

        return turn > 0 ? -slide : slide;
    }
    
    public Car spawnRacer(final int type, final int carModel, final int startA, final int startB) {
        
        Car racer = null;
        
        final int slot = findFreeRacer();
        
        GameCanvas.assertTrue(
                (type == 0 && slot == 0) 
                || (type != 0 && slot != 0), "player must be created first!");
        
        if (slot != -1 && carList[slot]
                .setupCarType(type)) {
            
            racer = carList[slot];
            
            // A carModel of -1 keeps the car's existing model.
            if (carModel != -1) {
                racer.setCarModel(carModel);
            }
            
            initRacer(racer);
            
            racer.placeOnTrack(startA, startB);
            applyRacerType(type, racer);
            
            // Racing cars placed at a valid start position skip the spawn blink.
            if (racer.isRacing() && startA >= 0) {
                racer.stopBlinking();
            }
        }
        
        return racer;
    }
    
    private final void applyRacerType(final int type, final Car racer) {
        // Type 5 cars start in state 1.
        switch (type) {
            case 5: {
                
                racer.setState((short) 1);
            }
            break;
            
            default:
                break;
        }
    }
    
    private final int findFreeRacer() {
        // Returns -1 when all 30 cars are active.
        for (int index = 0; index < carList.length; index++) {
            if (!carList[index].isActive()) {
                return index;
            }
        }

        return -1;
    }
    
    private void initRacer(final Car racer) {
        
        if (racer.isPlayer()) {
            setRacerDefaults(racer);
        } else if (racer.hasFlag(1)) {
            setRacerFromTrack(racer);
        }
    }
    
    private void setRacerDefaults(final Car racer) {
        
        
        racer.setGearCountByte(canvas.getGearCount());
        racer.setSpeedTable(canvas.getTunedTorque());
        racer.setLimitTable(canvas.getTunedSpeeds());
        racer.setGearTable(canvas.getTunedRpm());
    }
    
    private void setRacerFromTrack(final Car racer) {
        
        final int type = racer.getCarModel();
        
        racer.setGearCountByte(canvas.getCarGearCount(type));
        racer.setSpeedTable(canvas.getCarTorqueRow(type));
        racer.setLimitTable(canvas.getCarSpeedRow(type));
        racer.setGearTable(canvas.getCarRpmRow(type));
        
        if (racer.hasFlag(4)) {
        }
        
    }
    
    private void initRace() {
        
        final Car[] carList = this.carList;
        
        for (int index = 0; index < 30; index++) {
            if (carList[index].isActive()) {
                carList[index].clearState();
            }
        }
        
        final int gameMode = this.gameMode;
        
        trafficLevel = canvas.getTrafficLevel();
        copLevel = canvas.getCopLevel();
        inputTimer = resetValue = canvas.getResetValue();
        
        startDelay = 0;
        
        final int[] raceCars = canvas.getAllowedCars();
        int length = raceCars.length;
        
        final int fuel = this.fuelValue;
        
        // Four grid slots: two abreast at the start line and two 1.2 behind, alternating lanes 0.4
        // and -0.4.
        final int[] laneSigns = {26214, -26214, 26214, -26214};
        final int[] laneStarts = {fuel, fuel, fuel - 78643, fuel - 78643};
        
        // The player takes lane 0 in cop mode and lane 1 otherwise. Opponents fill
        // the remaining lanes, so at most three fit.
        final int side = canvas.isCopMode() ? 0 : 1;
        
        int laneSign = laneSigns[side], laneStart = laneStarts[side];
        
        switch (gameMode) {
            
            // A pursuit races a single opponent, with the player starting 1.0 ahead. A cordon and
            // the tutorial have no opponents.
            case MODE_PURSUIT:
                laneStart += 65536;
                length = 1;
                break;

            case MODE_CORDON:
            case MODE_TUTORIAL:
                length = 0;
                break;

            default:
                break;
        }
        
        car = spawnRacer(0, -1, laneStart, laneSign);
        canvas.applyUpgrades();
        
        if ((trackFlags & 2) != 0) {
            car.incrementWaypointCount();
        }
        
        if (length > 0) {
            
            int[] slotsA = new int[length]; 
            final int[] slotsB = new int[length];
            
            if (length > 1) {
                
                for (int index = 0; index < length; index++) {
                    slotsA[index] = -1;
                }
                
                final int camStart = canvas.getScoreTarget(canvas.getActiveEvent());
                
                // step spreads the speed caps from the score target to the bonus target over
                // length - 1 gaps; with three cars the caps are the start, the midpoint and the
                // end.
                final int step = FixedMath.div((canvas.getBonusTarget(canvas.getActiveEvent()) - camStart), ((length - 1) << 16));
                int position = camStart;
                
                // spread the opponents evenly, shuffled into random slots
                for (int carIndex = 0; carIndex < length; carIndex++) {
                    int slot = canvas.randomRange(0, length - 1);
                    
                    // A taken slot probes forward with wraparound, so every slot gets exactly one
                    // car.
                    while (slotsA[slot] != -1) {
                        slot++;
                        if (slot == length) {
                            slot = 0;
                        }
                    }
                    slotsA[slot] = position;
                    slotsB[slot] = raceCars[carIndex];
                    position += step;
                }
            } else {
                slotsA[0] = canvas.getBonusTarget(canvas.getActiveEvent());
                slotsB[0] = raceCars[0];
            }
   
            Car racer = null;
            int slotIndex = 0, count = 0;
            
            while (count < length) {
                // Opponents fill the grid slots in order, skipping the player's slot.
                if (slotIndex == side) {
                    slotIndex++;
                }
                racer = spawnRacer(3, slotsB[count], laneStarts[slotIndex], laneSigns[slotIndex]);
                
                if (racer != null) {
                    racer.setSpeedCap(slotsA[count]);
                    
                    // In a pursuit the opponent starts already moving at 6.25.
                    if (gameMode == MODE_PURSUIT) {
                        racer.setSpeed(409600);
                        racer.updateGearIndex(409600);
                    }
                }
                
                if (racer != null && (trackFlags & 2) != 0) {
                    racer.incrementWaypointCount();
                }
                
                count++;
                slotIndex++;                
            }
            
            // historyEntries is sized once, for the opponents plus the player; restarts reuse it.
            if (historyEntries == null) {
                historyEntries = new Car[length + 1];
            }
        }
        
        if (gameMode == MODE_ESCAPE) {
            
            // Escape mode adds a type 4 car 2.0 behind the player at lane 0.8, already at speed
            // 10.0 in state 3, counted as a chaser.
            final Car extraRacer = spawnRacer(4, -1, laneStart - 131072, 52428);

            chasersSpawned++;

            extraRacer.setState((short) 3);

            extraRacer.setSpeed(655360);
            extraRacer.updateGearIndex(655360);
        }
        
        final Grid cameraRig = this.cameraRig;
        
        // The cells holding the start and finish positions, which spawnCellPieces checks to queue
        // the line marker (event 248).
        damageValue = cameraRig.cellAt(cameraRig.getSegmentIndex(fuelValue));
        brakeValue = cameraRig.cellAt(cameraRig.getSegmentIndex(bottomSlot));
        
        if (trafficLevel > 0) {
            
            // Random timings are scaled by 1/trafficLevel. With no traffic, both counters fall
            // back to 3.
            accelScale = FixedMath.div(65536, trafficLevel);
            
            inputDelay = randomScaledLow(4000, 15000);
            dampMin = randomScaledHigh(786432, 5324800);
            inputAxis = randomScaledLow(4000, 15000);
            dampMax = randomScaledHigh(786432, 5324800);
            
        } else {
            
            inputTimer = 3;
            resetValue = 3;
        }
        
        // The start-to-finish distance is cut into copCount + civilianCount + 2 units, and spawn
        // gaps fall within a unit ± a quarter: 120.0 with 4 cars gives units of 20.0 and gaps of
        // 15.0 to 25.0.
        final int spacing = bottomSlot - fuelValue;
        int weight = canvas.getCopCount();
        
        weight += canvas.getCivilianCount();
        
        if (weight > 0) {
            
            final int unit = spacing / (weight + 2);
            final int margin = unit >> 2;
            
            gapNear = unit - margin;
            gapFar = unit + margin;
            midGap = randomRaw(gapNear, gapFar);
            
            if (weight > 0) {
                // The civilian share of all spawns as a fraction of 1.0; updateRaceSpawn compares
                // the chaser share against its complement.
                ratioScale = ((canvas.getCivilianCount() * 65536) / weight);
            } else {
                ratioScale = 0;
            }
        }
        
    }
    
    private final int randomScaledLow(final int low, final int high) {
        // Random value in the range scaled by accelScale, so heavier traffic shortens every spawn
        // timer.
        return FixedMath.mul(canvas.randomRange(low, high),
                accelScale);
    }

    private final int randomScaledHigh(final int low, final int high) {
        return FixedMath.mul(canvas.randomRange(low, high),
                accelScale);
    }
    
    private int randomRaw(final int low, final int high) {
        return canvas.randomRange(low, high);
    }

    private static final int[] cornersY = new int[4];
    private static final int[] auxBuf = new int[4];

    private static int boostThreshold = 917504;

    private int collisionCooldown;

    private static final short[] frameRowsA = {170, 163, 156, 149, 205, 177, 184, 191, 198};
    private static final short[] frameRowsB = {166, 159, 152, 145, 201, 173, 180, 187, 194};
    /**
     * Scenery bits per cell read by loadTrack; queueTileEffects turns each bit into roadside
     * events.
     */
    private short[] ghostFlags;
    private int cellY;
    private int spawnIndex;
    private int slideOffset;
    private static int clipX;
    private static int clipY;
    private boolean bonusArmed;
    private Car copTarget;
    private boolean crashed;
    /**
     * Number of track cells in the loaded track.
     */
    private byte cellCount;
    /**
     * Ring of 100 event rows of ten ints: 0 sprite id (-1 empty), 1 scaled flag, 2 track position,
     * 3 lateral offset, 4 road row, 5 occluding height, 6 depth, 7 screen x, 8 screen y, 9 owning
     * cell. Columns 4 to 8 are filled by scheduleMovement each frame.
     */
    private int[][] eventRows;
    /**
     * Player's best lap time; 0 or below means none yet. boostValue and cooldownTimer belong to
     * the finish handling in updateSprite.
     */
    private int bestLapTime;
    /**
     * One bounds box per cell, built by loadTrack and searched by findCellAt.
     */
    private Geometry[] effectPool;
    /**
     * Track pieces from the track file: lateral position, track position, owning cell and kind,
     * one entry per piece.
     */
    private int[] pieceXs;
    private int[] pieceYs;
    private short[] pieceCells;
    private byte[] pieceKinds;
    private short eventScanStep;
    private boolean inputSeen;
    /**
     * Racers still in a knockout, raised and lowered by incCombo and decCombo; drawRacersLeft
     * shows it.
     */
    private int racersLeft;
    private int cooldownTimer;
    private int flagsDefault;
    private int boostValue;

    private void updateSprite(Car sprite) {
        // Called when a racer completes a lap: the lap count is raised first, so waypoints below
        // already includes this crossing. Lap times roll over, cars reaching lapTotal finish, and
        // mode rules then run for knockouts and for the player's messages and results.
        sprite.incrementWaypointCount();
        sprite.setLapLatched(false);
        int mode = gameMode;
        int waypoints = sprite.getWaypointCount();
        boolean playerFlag = (sprite == car);
        // Knockout: when the crossing car's position equals entries.length - count - 1, the car in
        // historyEntries[count - 1] is eliminated; if it is the player the race ends through
        // applyControls, otherwise the car is cleared and a racers-left message is queued.
        if (mode == MODE_KNOCKOUT) {
            int count = waypoints;
            if (count > 0) {
                Car[] entries = historyEntries;
                int rank = entries.length - count;
                if (sprite.getGearCount() == rank - 1) {
                    if (rank < entries.length) {
                        Car other = entries[count - 1];
                        if (other.isPlayer()) {
                            applyControls();
                        } else {
                            other.clearState();
                            if (racersLeft > 1) {
                                TextBuffer label = input.nextBuffer();
                                int[] values = BufferPool.getDefault().getIntBuffer(1);
                                values[0] = racersLeft;
                                TextBuffer text = input.getText(245);
                                input.formatTemplate(label, text, values);
                                BufferPool.getDefault().releaseIntBuffer(values);
                                queuePrimaryText(label);
                            }
                        }
                    }
                }
            }
        }
        int nextCount = waypoints + 1;
        if (nextCount == 0) {
            nextCount = 1;
        } else if (nextCount > lapTotal) {
            nextCount = lapTotal;
        }
        int currentLapTime = sprite.getCurrentLapTime();
        // Once a waypoint is counted, the running lap time moves into the completed laps' time.
        if (waypoints > 0) {
            sprite.setCompletedLapsTime(sprite.getCompletedLapsTime() + currentLapTime);
            sprite.setCurrentLapTime(0);
        }
        if (gameMode != MODE_CORDON) {
            // Outside mode 6, reaching lapTotal waypoints marks the car finished.
            if (waypoints >= lapTotal) {
                sprite.setNitroLocked(true);
            }
        }
        if (playerFlag && waypoints != 0 && mode != MODE_PURSUIT) {
            // Keeps the smallest lap time seen for the player. A value of 0 or below means none is
            // recorded yet.
            if (bestLapTime <= 0 || currentLapTime < bestLapTime) {
                bestLapTime = currentLapTime;
            }
            if (sprite.isNitroLocked()) {
                logState("player finished");
                boostValue = 0;
                resetControls();
                cooldownTimer = computeOffset();
                applyControls();
            }
            // Circuit: text 190 on the last lap, else template 189 with the new lap number, unless
            // the car just finished.
            if (mode == 1) {
                TextBuffer label = input.nextBuffer();
                if (waypoints == lapTotal - 1) {
                    input.appendBufferById(190);
                } else {
                    label = buildIndexLabel();
                }
                if (!sprite.isNitroLocked()) {
                    queuePrimaryText(label);
                }
            } else if (mode == 3) {
                if (computeTierLevel() == -1) {
                    flow.scheduleReplace(43);
                } else {
                    flow.scheduleReplace(42);
                }
            } else if (mode == 4) {
                if (computeTierLevel() == -1) {
                    showMessageId(238, true);
                } else {
                    showMessageId(241, true);
                }
            }
        }
        // In a pursuit any other racer completing the course pins the meter to -100.0 and ends the
        // race with state 43.
        if (!playerFlag && mode == 5) {
            setSteerInput(-6553600);
            flow.scheduleReplace(43);
        }
    }

    // The cooldown that starts when the player finishes, as long as the cursor hint's.
    private int computeOffset() {
        return defaultCooldown;
    }

    private void clearEventQueue() {
        // The 100-row table is allocated on first use; every row is then marked empty with id -1
        // and owner -1.
        int[][] eventRows = this.eventRows;
        if (eventRows == null) {
            eventRows = new int[4 * 25][10];
            this.eventRows = eventRows;
        }
        for (int i = 0; i < 4 * 25; i++) {
            eventRows[i][0] = -1;
            eventRows[i][9] = -1;
        }
        queuedEvents = 0;
    }

    /**
     * Negative owners are ignored, so the initial trackedRearCell of -1 never cancels anything. A
     * cancelled row gets time 0, so the next sort moves it ahead of rows with positive times.
     */
    private void cancelEventsFor(int owner) {
        if (owner >= 0) {
            int[][] eventRows = this.eventRows;
            int count = queuedEvents;
            for (int i = 0; i < 4 * 25; i++) {
                int[] row = eventRows[i];
                if (row[9] == owner) {
                    row[0] = -1;
                    row[2] = 0;
                    row[9] = -1;
                    count--;
                }
            }
            queuedEvents = count;
        }
    }

    private void queueTileEffects(int index) {
        // Queues the roadside scenery of one cell from its ghostFlags bits: each bit places
        // sprites at the cell start, quarter, half and three-quarter points on either side, at
        // about ±1.96 (offsetA) or ±2.8 (offsetB), with sprite ids chosen by track style. The span
        // runs to the next cell in driving order, or the previous one when the event direction is
        // 1.
        Grid grid = cameraRig;
        byte count = cellCount;
        short[] flags = ghostFlags;
        int offsetA = FixedMath.mul(91749, 91750);
        int negA = -offsetA;
        int offsetB = FixedMath.mul(91749, 131072);
        int negB = -offsetB;
        boolean leftSide = (1 == canvas.getEventDirection(canvas.getActiveEvent()));
        int baseX = grid.positionOf(index);
        int span = (leftSide ? grid.positionOf((index + count - 1) % count) : grid.positionOf((index + 1) % count)) - baseX;
        // A negative span means the neighbour wraps past the track end, so the span runs to the
        // track length instead.
        if (span < 0) {
            span = grid.getLength() - baseX;
        }
        int midX = baseX + (span >> 1);
        int quarterX = baseX + (span >> 2);
        int threeQuarterX = midX + (span >> 2);
        short bits = flags[index];
        if ((bits & 1) != 0) {
            switch (canvas.getTrackStyle()) {
                case 1: {
                    queueEvent(230, true, quarterX, negB, index);
                    queueEvent(230, true, threeQuarterX, offsetB, index);
                    break;
                }
                case 2: {
                    int typeId = 230;
                    int typeId2 = 231;
                    queueEvent(typeId, true, baseX, offsetB, index);
                    queueEvent(typeId2, true, quarterX, negB, index);
                    // Odd cells swap the sprite ids so neighbouring cells alternate.
                    if ((index & 1) != 0) {
                        typeId = 232;
                        typeId2 = 230;
                    }
                    queueEvent(typeId, true, midX, offsetB, index);
                    queueEvent(typeId2, true, threeQuarterX, negB, index);
                    break;
                }
                default:
                    break;
            }
        }
        if ((bits & 2) != 0) {
            switch (canvas.getTrackStyle()) {
                case 0: {
                    // Style 0 puts all four posts on one side, switching side with cell parity.
                    int typeId = negA;
                    if ((index & 1) == 0) {
                        typeId = offsetA;
                    }
                    queueEvent(243, true, baseX, typeId, index);
                    queueEvent(243, true, quarterX, typeId, index);
                    queueEvent(243, true, midX, typeId, index);
                    queueEvent(243, true, threeQuarterX, typeId, index);
                    break;
                }
                case 1: {
                    queueMirroredEvents(243, true, 243, true, quarterX - 78643, midX - 78643, threeQuarterX - 78643, negA, offsetA, index);
                    break;
                }
                case 2: {
                    queueMirroredEvents(233, true, 233, true, quarterX - 78643, midX - 78643, threeQuarterX - 78643, negA, offsetA, index);
                    break;
                }
                default:
                    break;
            }
        }
        if ((bits & 4) != 0) {
            byte carClass = canvas.getTrackStyle();
            if (carClass == 2 || carClass == 1) {
                int typeId = baseX;
                int typeId2 = 240;
                // Eight sprites 1.0 apart, starting 1.0 past the cell start, on the negative side.
                for (int step = 0; step < 8; step++) {
                    typeId += 65536;
                    queueEvent(typeId2, true, typeId, negA, index);
                }
            }
        }
        if ((bits & 8) != 0) {
            int typeId = 229;
            switch (canvas.getTrackStyle()) {
                case 0: {
                    typeId = 246;
                    break;
                }
                case 1: {
                    typeId = 247;
                    break;
                }
                case 2: {
                    typeId = 245;
                    break;
                }
                default:
                    break;
            }
            // These use unscaled sprites, which drawQueuedEvent draws by distance frame.
            queueEvent(typeId, false, baseX, negA, index);
            queueEvent(typeId, false, threeQuarterX, offsetA, index);
            if ((index & 1) == 0) {
                queueEvent(typeId, false, quarterX, offsetA, index);
                queueEvent(typeId, false, midX, negA, index);
            }
            if ((index & 3) != 0) {
                queueEvent(typeId, false, midX, negA, index);
            }
        }
        if ((bits & 16) != 0) {
            if (canvas.getTrackStyle() == 0) {
                if ((index & 1) == 0) {
                    queueEvent(237, true, quarterX, negA, index);
                    queueEvent(238, true, threeQuarterX, offsetA, index);
                } else {
                    queueEvent(237, true, quarterX, offsetA, index);
                    queueEvent(238, true, threeQuarterX, negA, index);
                }
            } else {
                if ((index & 1) == 0) {
                    queueEvent(241, true, quarterX, negA, index);
                    queueEvent(242, true, threeQuarterX, offsetA, index);
                } else {
                    queueEvent(241, true, quarterX, offsetA, index);
                    queueEvent(242, true, threeQuarterX, negA, index);
                }
            }
        }
        if ((bits & 32) != 0) {
            if ((index & 1) == 0) {
                queueEvent(236, true, quarterX, negA, index);
                queueEvent(236, true, threeQuarterX, offsetA, index);
            } else {
                queueEvent(236, true, quarterX, offsetA, index);
                queueEvent(236, true, threeQuarterX, negA, index);
            }
        }
        if ((bits & 64) != 0) {
            queueMirroredEvents(257, true, 257, true, quarterX - 78643, midX - 78643, threeQuarterX - 78643, negA, offsetA, index);
        }
    }

    private void sortEventQueue() {
        // Bubble sort of all 100 rows by track position, ascending; rows are swapped by reference.
        // findNextEvent and the backward walk in scheduleMovement rely on this order.
        int[][] eventRows = this.eventRows;
        boolean sorted = false;
        while (!sorted) {
            sorted = true;
            for (int idx = 0; idx < 4 * 25 - 1; idx++) {
                int[] row = eventRows[idx];
                int[] nextRow = eventRows[idx + 1];
                if (row[2] > nextRow[2]) {
                    int[] tmp = row;
                    eventRows[idx] = nextRow;
                    eventRows[idx + 1] = tmp;
                    sorted = false;
                }
            }
        }
    }

    private void queueMirroredEvents(int firstId, boolean firstRepeat, int secondId, boolean secondRepeat, int xA, int xB, int xC, int yA, int yB, int owner) {
        // Three positions with the two ids swapping sides: at A firstId on yA and secondId on yB,
        // at B the reverse, at C as at A.
        queueEvent(firstId, firstRepeat, xA, yA, owner);
        queueEvent(secondId, secondRepeat, xA, yB, owner);
        queueEvent(secondId, secondRepeat, xB, yA, owner);
        queueEvent(firstId, firstRepeat, xB, yB, owner);
        queueEvent(firstId, firstRepeat, xC, yA, owner);
        queueEvent(secondId, secondRepeat, xC, yB, owner);
    }

    // Event rows are filled from the end of the table towards the front.
    private void queueEvent(int eventId, boolean repeat, int time, int lane, int owner) {
        if (queuedEvents >= 4 * 25) {
            return;
        }
        // Rows are filled from slot 99 downward, so slot = 99 - queuedEvents. With 3 events queued
        // the next goes to slot 96; once 100 are queued, further events are dropped without
        // notice.
        int slot = (4 * 25 - 1) - queuedEvents;
        int[] row = eventRows[slot];
        row[0] = eventId;
        row[1] = repeat ? 1 : 0;
        row[2] = time;
        row[3] = lane;
        row[4] = 0;
        row[5] = 0;
        row[6] = 0;
        row[7] = 0;
        row[8] = 0;
        row[9] = owner;
        queuedEvents++;
    }

    /**
     * Walks backward from eventWalkIndex, wrapping 0 to 99. It fills the draw fields of each row whose
     * distance lies in (minDist, maxDist], and stops at the first row outside that range or after
     * a full lap. It does nothing unless the first row is nearer than curvePoints[0]. The stop
     * position is saved for the next call.
     */
    private void scheduleMovement(int eventId, int group, int baseOffset, int minDist, int maxDist, int kind, int wrapLen, int[] values) {
        // drawTrack passes the road row as eventId, the screen row as group, the road centre as
        // baseOffset, the occluding height as kind, viewTrackPos as wrapLen and projectionTable as
        // values.
        int start = eventWalkIndex;
        int index = start;
        int[][] eventRows = this.eventRows;
        int[] row = eventRows[start];
        int scale = trackWidths[eventId] << 15;
        int base = values[eventId];
        int dist = wrapDistance(wrapLen, row[2]);
        if (dist < curvePoints[0]) {
            for (; dist > minDist && dist <= maxDist; dist = wrapDistance(wrapLen, row[2])) {
                // Screen x is the road centre plus lateral offset × half the row width × 0.8 plus
                // the row's curve offset, the same formula advanceLeftIndex uses for cars.
                row[7] = baseOffset + (FixedMath.mul(FixedMath.mul(row[3], scale), 52428) >> 16) + base;
                row[8] = group;
                row[6] = dist;
                row[5] = kind;
                row[4] = eventId;
                if (--index < 0) {
                    index += 4 * 25;
                }
                if (start == index) {
                    break;
                }
                row = eventRows[index];
            }
        }
        eventWalkIndex = index;
    }

    private void drawQueuedEvent(Graphics graphics, int index) {
        // Scaled sprites draw frame 0 at widthRatio + road row × widthStep, which is widthRatio at
        // row 0 and 1.0 at row 63, mirrored on the positive side; other sprites draw the distance
        // frame from directionIndex.
        int[] row = eventRows[index];
        int id = row[0];
        int repeat = row[1];
        int dist = row[6];
        int kind = row[4];
        int drawX = row[7];
        int drawY = row[8];
        int lane = row[3];
        if (id >= 0) {
            if (repeat == 1) {
                int phase = widthRatio + FixedMath.mul(kind << 16, widthStep);
                SpriteAnimData.drawFrameTransformed(graphics, id, 0, drawX, drawY, phase, phase, lane > 0);
            } else {
                SpriteAnimData.drawFrame(graphics, id, directionIndex(dist), drawX, drawY);
            }
        }
    }

    private int findNextEvent() {
        // Returns the row farthest ahead of the view that is still within curvePoints[0]; a tie
        // goes to the later row. Empty rows take part too, so the result is where the backward
        // walk starts.
        int now = viewTrackPos;
        int[][] eventRows = this.eventRows;
        int bestDist = -1;
        int bestIndex = -1;
        int limit = curvePoints[0];
        for (int i = 0; i < 4 * 25; i++) {
            int dist = wrapDistance(now, eventRows[i][2]);
            if (dist <= limit && dist >= bestDist) {
                bestDist = dist;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    private int directionIndex(int distance) {
        // Eight distance frames: beyond about 8.2 gives 0, then one step per 1.0 down to 3.0, then
        // 6 down to 1.0 and 7 at 1.0 or closer. A distance of 4.5 gives 4.
        if (distance > 537591) {
            return 0;
        }
        if (distance > 458752) {
            return 1;
        }
        if (distance > 393216) {
            return 2;
        }
        if (distance > 327680) {
            return 3;
        }
        if (distance > 262144) {
            return 4;
        }
        if (distance > 196608) {
            return 5;
        }
        if (distance > 65536) {
            return 6;
        }
        return 7;
    }

    private void rebuildSpriteLists() {
        // Fills cars with the pool in reverse order and, when historyEntries exists, collects the
        // racing cars into it in that order; historyEntries must have room for every racing car.
        int historyCount = 0;
        for (int i = 0; i < carList.length; i++) {
            Car racer = carList[carList.length - i - 1];
            cars[i] = racer;
            if (historyEntries != null) {
                if (racer.isRacing()) {
                    historyEntries[historyCount] = racer;
                    historyCount++;
                }
            }
        }
    }

    private void sortSpritesByOrder() {
        // Bubble sort of all 30 cars by track position, ascending, scanning one fewer pair each
        // pass. Inactive cars are sorted too, so the array always holds the whole pool.
        Car[] cars = this.cars;
        boolean sorted = false;
        int last = cars.length - 1;
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < last; i++) {
                int key = cars[i].getTrackPosition();
                if (cars[i + 1].getTrackPosition() < key) {
                    Car tmp = cars[i];
                    cars[i] = cars[i + 1];
                    cars[i + 1] = tmp;
                    sorted = false;
                }
            }
            last--;
        }
    }

    private void sortVisibleSprites() {
        // Ranks the racers: after the sort the leader is last, and each car's position number is
        // length - index - 1, so the leader gets 0. A change in the player's position sends
        // flagsDefault through setFlags.
        Car[] entries = this.historyEntries;
        boolean sorted = false;
        int last = entries.length - 1;
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < last; i++) {
                int posA = entries[i].getTrackPosition();
                int posB = entries[i + 1].getTrackPosition();
                int orderA = entries[i].getWaypointCount();
                int orderB = entries[i + 1].getWaypointCount();
                if (isBefore(entries[i].isNitroLocked(), orderA, posA, entries[i + 1].isNitroLocked(), orderB, posB)) {
                    Car tmp = entries[i];
                    entries[i] = entries[i + 1];
                    entries[i + 1] = tmp;
                    sorted = false;
                }
            }
            last--;
        }
        int before = car.getGearCount();
        for (int i = 0; i < entries.length; i++) {
            entries[i].setGearCount(entries.length - i - 1);
        }
        if (before != car.getGearCount()) {
            setFlags(flagsDefault);
        }
    }

    private final boolean isBefore(boolean spinA, int orderA, int posA, boolean spinB, int orderB, int posB) {
        // True when A must move after B: a finished car goes after an unfinished one; on lapped
        // tracks more laps go after, then further position; otherwise only position counts.
        if (spinA && !spinB) {
            return true;
        }
        if (!spinA && spinB) {
            return false;
        }
        if ((trackFlags & 1) != 0) {
            if (orderB < orderA) {
                return true;
            }
            if (orderA == orderB && posB < posA) {
                return true;
            }
        } else if (posB < posA) {
            return true;
        }
        return false;
    }

    private void updateTrackedCells() {
        // Keeps scenery and pieces loaded for the window from 0.8 behind to 9.2 ahead of the car:
        // a rear cell leaving the window drops its cars and events, a new front cell spawns its
        // pieces and events, and any change re-sorts the queue.
        Grid grid = cameraRig;
        int pos = car.getTrackPosition();
        int segA = grid.wrap(pos - 52428);
        int segB = grid.wrap(pos - 52428 + 655360);
        int laneA = grid.getSegmentIndex(segA);
        int laneB = grid.getSegmentIndex(segB);
        int cellA = grid.cellAt(laneA);
        int cellB = grid.cellAt(laneB);
        boolean changed = false;
        if (cellA != trackedRearCell) {
            releaseCell(trackedRearCell);
            changed = true;
        }
        trackedRearCell = cellA;
        if (cellB != trackedFrontCell) {
            spawnCellPieces(cellB);
            changed = true;
        }
        trackedFrontCell = cellB;
        if (changed) {
            sortEventQueue();
        }
    }

    /**
     * Spawns the opponent entries stored for this lane. Types 4 and 5 spawn once, blocked by
     * pieceSpawned. Types 11 to 14 are never spawned here.
     */
    private void spawnCellPieces(int lane) {
        int length = pieceXs.length;
        for (int i = 0; i < length; i++) {
            if (pieceCells[i] == lane) {
                // Kinds whose car flag has bit 16 are skipped here.
                if ((canvas.getCarFlagShort(pieceKinds[i]) & 16) == 0) {
                    if ((pieceKinds[i] != 4) && (pieceKinds[i] != 5)) {
                        // do nothing
                    } else {
                        if (pieceSpawned[i]) {
                            continue;
                        }
                    }
                    if ((pieceKinds[i] != 11 && pieceKinds[i] != 12) || (pieceXs[i] >= 0)) {
                        if (pieceKinds[i] != 11 && pieceKinds[i] != 12 && pieceKinds[i] != 13 && pieceKinds[i] != 14) {
                            Car spawned = spawnRacer(pieceKinds[i], -1, pieceYs[i], pieceXs[i]);
                            if (spawned != null) {
                                // Stores the entry index on the racer so releaseCell can match it
                                // back to its lane.
                                spawned.setCarState((short) i);
                                pieceSpawned[i] = true;
                            }
                        }
                    }
                }
            }
        }
        if (cars != null && cars[0] != null) {
            sortSpritesByOrder();
        }
        queueTileEffects(lane);
        // Outside cordon mode the line marker is queued: at the start when its cell loads on a
        // lapped track after the player has latched a lap, and at the finish when the finish is
        // not at the track end.
        if (gameMode != MODE_CORDON) {
            int target = -1;
            if ((damageValue == lane) && ((trackFlags & 2) == 0) && car.isLapLatched()) {
                target = fuelValue;
            } else if ((brakeValue == lane) && (bottomSlot != cameraRig.getLength())) {
                target = bottomSlot;
            }
            if (target != -1) {
                queueEvent(248, true, target, 0, lane);
            }
        }
    }

    private void releaseCell(int lane) {
        // Clears active flag-16 cars that came from pieces of this cell, then cancels the cell's
        // events.
        Car[] carList = this.carList;
        for (int i = 0; i < carList.length; i++) {
            Car racer = carList[i];
            short slot = racer.getCarState();
            if ((racer.isActive()) && racer.hasFlag(16) && (slot >= 0) && pieceCells[slot] == lane) {
                racer.clearState();
            }
        }
        cancelEventsFor(lane);
    }

    @Override
    public void paint(Graphics graphics) {
        // States 40 and 37 draw nothing; others draw the flow's layouts, with loading layout 68 on
        // top until loading reaches 100.
        int state = flow.getCurrentState();
        if (state == 40 || state == 37) {
            // do nothing
        } else {
            paintBoard(graphics);
            if (frameIndex < 100) {
                layout.draw(graphics, 68, 0, 0, screenWidth, screenHeight, 0);
            }
        }
    }

    private void paintBoard(Graphics graphics) {
        flow.paint(graphics, 0, 0, screenWidth, screenHeight);
    }

    private void paintOverlay(Graphics graphics) {
        // Drawn through layout anchor 1. The 3D view is redrawn except under menu states 51 to 53,
        // where it is drawn once (inputSeen) and then kept, or during a transition.
        int menuState = flow.getCurrentState();
        boolean keyUp = !flow.hasState((short) 41);
        if (flow.isTransitioning() || inputSeen
                || (menuState != 51) && (menuState != 53) && (menuState != 52)) {
            renderFrame(graphics);
            inputSeen = false;
        }
        if (menuState == 39) {
            drawCrashEffect(graphics);
        }
        // Layout 24 is drawn only while state 41 is not on the flow stack.
        if (keyUp) {
            int slot = layout.findItemAtLeast(24, 0);
            layout.draw(graphics, 24, 0, 0, screenWidth, screenHeight, slot);
        }
        drawPress(graphics);
        drawPrimaryText(graphics);
        drawSecondaryText(graphics);
    }

    /**
     * HUD messages: the primary line (primaryText, layout text 169) shows for bumpTime and the
     * secondary line (rpmMeter, text 107) for primaryTimer, both messageDuration long. A message
     * that does not override is dropped while its line is still showing another.
     */
    private void showMessageId(int id, boolean override) {
        showMessageEx(id, override, false);
    }

    private void showMessageEx(int id, boolean override, boolean secondary) {
        TextBuffer text = input.getText(id);
        if (secondary) {
            if (override || primaryTimer <= 0) {
                rpmMeter.setLength(0);
                rpmMeter.append(text);
                primaryTimer = messageDuration;
            }
        } else if (override || bumpTime <= 0) {
            queuePrimaryText(text);
        }
    }

    private void queuePrimaryText(TextBuffer text) {
        primaryText.setLength(0);
        primaryText.append(text);
        bumpTime = messageDuration;
    }

    // Car reports the player's crash and spike or roadblock hits by text id.
    public final void pulseEffect(int id) {
        showMessageId(id, true);
    }

    // The travel points of the last action (pendingBonus), with its text, while eventTimer runs.
    private void drawPress(Graphics graphics) {
        if (eventTimer > 0) {
            TextBuffer label = buildPressLabel(input.nextBuffer());
            // The two lines sit a quarter of the way down the play area, one text height apart.
            int y = clipY + (clipHeight >> 2);
            input.drawTextBuffer(label, 0, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
            TextBuffer text = selectCancelText(input.nextBuffer());
            input.drawTextBuffer(text, 0, screenWidth >> 1, y + input.measureId(0), Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawPrimaryText(Graphics graphics) {
        if (bumpTime > 0) {
            input.drawTextBuffer(primaryText, 0, screenWidth >> 1, clipY + (clipHeight >> 1), Graphics.HCENTER | Graphics.TOP);
        }
    }

    private void drawSecondaryText(Graphics graphics) {
        if (primaryTimer > 0) {
            int y = clipY + (clipHeight >> 1) + input.measureId(0);
            input.drawTextBuffer(rpmMeter, 0, screenWidth >> 1, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    @Override
    public void handleInput(int action, int[] values) {
        // Every action goes to flow first. For action 0, values[1] and values[0] are passed on as
        // key bits and a second value: state 47 waits for its confirm mask, and states 41 and 49
        // steer, the tutorial also checking its steering goal.
        flow.handleInput(action, values);
        switch (action) {
            case 0: {
                if (flow.isTransitioning()) {
                    // do nothing
                } else {
                    int second = values[1];
                    int first = values[0];
                    switch (flow.getCurrentState()) {
                        case 47: {
                            if (applyKeyMask(second, first, 32 | 4096, 1)) {
                                handleKeyPress();
                            }
                            break;
                        }
                        case 41:
                        case 49: {
                            handlePointer(second, first);
                            if (gameMode == MODE_TUTORIAL) {
                                onSteerInput(second, first);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    private static boolean hasFlag(int mask, int bits) {
        return (mask & bits) != 0;
    }

    private boolean canAct() {
        // Nitro use and gains are allowed outside the tutorial, and in it from the nitro lesson up
        // to the cop intro.
        return ((gameMode != MODE_TUTORIAL) || ((tutorialState >= TUTORIAL_STATE_NITRO) && (tutorialState < TUTORIAL_STATE_COP_INTRO)));
    }

    private void handlePointer(int x, int y) {
        // Reads this frame's keys: mask 32784 sets left (bit 1), 65600 right (bit 2), 16640 sets
        // the car's turbo flag, which the brake lesson checks, and in cop mode during a chase
        // masks 2 and 8 drop a roadblock and a spike strip.
        Car racer = car;
        if (racer.isInCollisionAnim()) {
            return;
        }
        racer.setBoostFlag(true);
        racer.setTurboFlag(false);
        inputState = 0;
        if (hasFlag(32784, x)) {
            inputState |= 1;
        }
        if (hasFlag(65600, x)) {
            inputState |= 2;
        }
        // Starting the boost needs boostLevel above 1310720, a running flashTimer, menu state 41
        // or 49, and the car not already boosting.
        if (applyKeyMask(x, y, 8196, 0) && (boostLevel > 1310720) && (loadedFlag > 0)) {
            if ((flow.getCurrentState() == 41) || (flow.getCurrentState() == 49)) {
                if (!racer.isBoosting() && canAct()) {
                    racer.setBoostActive(true);
                    hasMoved = false;
                    if (gameMode == MODE_TUTORIAL && (tutorialState == TUTORIAL_STATE_NITRO)) {
                        bonusArmed = true;
                    }
                }
            }
        }
        if (hasFlag(16640, x)) {
            if ((racer.getSpeed() >> 12) > 0) {
                canvas.playEffect(7);
            }
            racer.setTurboFlag(true);
        }
        // Cop tools need cop mode and the chase flag 1 << 21 on the player.
        if (canvas.isCopMode() && this.car.hasFlag(1 << 21)) {
            if (applyKeyMask(x, y, 2, 0)) {
                if ((gameMode != MODE_TUTORIAL) || (tutorialState == TUTORIAL_STATE_COP_ROADBLOCK)) {
                    tickStartTimer();
                }
            }
            if (applyKeyMask(x, y, 8, 0)) {
                if ((gameMode != MODE_TUTORIAL) || (tutorialState == TUTORIAL_STATE_COP_SPIKES)) {
                    tickEndTimer();
                }
            }
        }
    }

    private final void logDebug(String message) {
    }

   private static int clipHeight = 0;
   private static int colorLimitRange = 360303;
   private static int gearCount = 2;
   private int cursorY;
   private boolean flashing = false;
   private int collisionY = 0;
   private static int clipWidth = 0;
   private static int boundHeight = 0;
   private SceneNode dashboard;
   private Camera camera2;
   private int mapScale, mapCenterX, mapCenterZ;
   /**
    * Cooldown in ms after a contact or near miss: both set 500 and updatePhysics counts it down,
    * so near misses score at most once per 500 ms.
    */
   private int cameraOffset;
   private boolean finished2;
   private int distance2;

   private void resolveCollisions() {
      // Works on the position-sorted cars: each active car that is not an obstacle (flag 16) tests
      // the next three active cars for overlap or a near miss, flag-1 cars then pick follow
      // targets, and every active car updates its map dot.
      Car[] cars = this.cars;
      int count = cars.length;

      for (int index = 0; index < count; index++) {
         Car carA = cars[index];
         if (carA.isActive()) {
            // Step 1: car-car and car-obstacle footprint tests.
            if (!carA.hasFlag(16)) {
               int offset = 0;
               int checked = 0;

               while (checked < 3) {
                  // The probe wraps around the array and stops on returning to the car itself.
                  int probe = index + offset + 1;
                  if (probe >= count) {
                     probe -= count;
                  }

                  if (probe == index) {
                     break;
                  }

                  Car carB = cars[probe];
                  if (carB.isActive()) {
                     int accept = 1;
                     checked++;
                     if (this.boxesOverlap(carA, carB)) {
                        if (carA.isPlayer() || carB.isPlayer()) {
                           canvas.vibrate(250);
                           this.cameraOffset = 500;
                        }

                        if (carB.hasFlag(16)) {
                           int otherType = carB.getCarTypeId();
                           // carA is not the player inside this expression, so an obstacle hit is
                           // dropped (accept 0) outside cop mode when carA either lacks
                           // flag 1 or the obstacle is type 23 or 24. Dropped hits run no
                           // collision callbacks on either car.
                           accept =
                              !carA.isPlayer() && !canvas.isCopMode() && (!carA.hasFlag(1) || carA.isPlayer() || otherType == 24 || otherType == 23) ? 0 : 1;
                           if (accept != 0) {
                              if (carB.getCarTypeId() == 24) {
                                 canvas.playEffect(11);
                              } else {
                                 canvas.playEffect(10);
                              }
                              this.handleObstacleCollision(carA, carB);
                           }
                        } else {
                           this.onCarCollision(carA, carB);
                           canvas.playEffect(8);
                        }

                        if (accept != 0) {
                           carA.onCarCollision(carB);
                           carB.onCarCollision(carA);
                        }
                     } else if (this.cameraOffset <= 0 && this.canCollide(carA, carB)) {
                        this.handleAction(1);
                        this.cameraOffset = 500;
                     }
                  }

                  offset++;
               }

               // Step 2: pick up nearby neighbours as follow targets.
               int leftDist = 0;
               int rightDist = 0;
               // Only flag-1 cars within 3.0 of the view that lack a left or right target and have
               // flag 14 look for targets.
               if (carA.hasFlag(1) && carA.distanceBehind() < 196608 && (carA.getLeftTarget() == null || carA.getRightTarget() == null) && carA.hasFlag(14)) {
                  // Steer target 0 scans forward for cars from 0.9 behind to 6.4 ahead within 0.8
                  // sideways; otherwise it checks up to three flag-1 cars behind for one ahead of
                  // it in that range.
                  if (carA.getSteerTarget() == 0) {
                     int tries = 0;

                     // The forward scan has no count limit; it stops when it wraps back to this
                     // car or once a flag-2 car has a left target.
                     while (true) {
                        if (carA.hasFlag(2) && carA.getLeftTarget() != null) {
                           break;
                        }

                        int probe = index + tries + 1;
                        if (probe >= count) {
                           probe -= count;
                        }

                        if (probe == index) {
                           break;
                        }

                        Car carB = cars[probe];
                        if (carB.hasFlag(1)) {
                           int dist = carA.distanceTo(carB);
                           int lateral = Math.abs(carB.laneDistance(carA));
                           if (dist > -58982 && dist < 419430 && lateral < 52428) {
                              if (carA.hasFlag(12)) {
                                 if (!carB.hasFlag(12) && !carB.isPlayer()) {
                                    if (carB.hasFlag(2)) {
                                       int lateral1 = Math.abs(carA.laneDistance(carB));
                                       if (carA.getRightTarget() == null) {
                                          carA.setRightTarget(carB);
                                          rightDist = lateral1;
                                       } else if (lateral1 < rightDist) {
                                          carA.setRightTarget(carB);
                                          rightDist = lateral1;
                                       }
                                    }
                                 } else if (carA.getLeftTarget() == null) {
                                    carA.setLeftTarget(carB);
                                    leftDist = lateral;
                                 } else if (lateral < leftDist) {
                                    carA.setLeftTarget(carB);
                                    leftDist = lateral;
                                 }
                              } else if (carA.hasFlag(2)) {
                                 carA.setLeftTarget(carB);
                              }
                           }
                        }

                        tries++;
                     }
                  } else {
                     int tries = 0;
                     int offset2 = 0;
                     while (tries < 3) {
                        int probe = index - (offset2 + 1);
                        if (probe < 0) {
                           probe += count;
                        }

                        if (probe == index) {
                           break;
                        }

                        Car carB = cars[probe];
                        if (carB.hasFlag(1)) {
                           tries++;
                           int dist = carB.distanceTo(carA);
                           int lateral = Math.abs(carB.laneDistance(carA));
                           if (dist > 0 && dist < 419430 && lateral < 52428) {
                              carA.setLeftTarget(carB);
                              break;
                           }
                        }

                        offset2++;
                     }
                  }
               }

               carA.updateColors();
            } else {
               carA.updateColors();
            }
         }
      }

      // In the roadblock and spike lessons, the tutorial target passing the placed block counts as
      // hitting it even without box overlap.
      if (this.gameMode == MODE_TUTORIAL && (this.tutorialState == TUTORIAL_STATE_COP_ROADBLOCK || this.tutorialState == TUTORIAL_STATE_COP_SPIKES) && !this.finished2 && this.currentItem != null && this.copTarget.distanceTo(this.currentItem) < 0) {
         this.handleObstacleCollision(this.copTarget, this.currentItem);
         this.copTarget.onCarCollision(this.currentItem);
         this.currentItem.onCarCollision(this.copTarget);
      }
   }

   private boolean canCollide(Car carA, Car carB) {
      if (!carA.isPlayer()) {
         return false;
      } else if (!carB.lacksFlag(1) && !carB.isBoosting()) {
         // Near misses count only for the player against a non-boosting flag-1 car, at player
         // speed 393216 or more. The two speeds added for opposite directions, and otherwise
         // their difference, must also exceed 393216.
         if (carA.getSpeed() < 393216) {
            return false;
         } else if (bodiesAligned(carA, carB)) {
            int zero = 0;
            int gap = Car.hasOppositeDirection(carA, carB) ? carA.getSpeed() + carB.getSpeed() : Math.abs(carA.getSpeed() - carB.getSpeed());
            return gap > 393216;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private boolean boxesOverlap(Car carA, Car carB) {
      // Cheap rejects first: both cars must be collidable and within 3.0 of the view, B must be 0
      // to 0.9 ahead of A and within 0.9 sideways; only then are full boxes built.
      if (!carA.canCollide() || !carB.canCollide()) {
         return false;
      } else if (carA.distanceBehind() > 196608 || carB.distanceBehind() > 196608) {
         return false;
      } else {
         int dist = carA.distanceTo(carB);
         if (dist <= 58982 && dist >= 0) {
            if (Math.abs(carA.laneDistance(carB)) > 58982) {
               return false;
            } else {
               this.fillBounds(carA, carBoxA);
               this.fillBounds(carB, carBoxB);
               return rectsOverlap(carBoxA, carBoxB);
            }
         } else {
            return false;
         }
      }
   }

   private boolean rectsOverlap(int[] boxA, int[] boxB) {
      // Edges are inclusive, so boxes that just touch count as overlapping.
      return boxA[1] <= boxB[3] && boxB[1] <= boxA[3] && boxA[0] <= boxB[2] && boxB[0] <= boxA[2];
   }

   private final void onCarCollision(Car carA, Car carB) {
      // Car-to-car contact: steering locks on both cars, the spark shows when the player is
      // involved, the hit is classed as head-on or side from last frame's positions and applied,
      // then the player's action and the pursuit meter are scored.
      this.logDebug("Detected car collision");
      Car car = this.car;
      int widthA = carA.computeWidthAcross();
      int heightA = carA.computeLengthAlong();
      carA.getLanePosition();
      int widthB = carB.computeWidthAcross();
      int heightB = carB.computeLengthAlong();
      carB.getLanePosition();
      int cellSize = this.cameraRig.getLength();
      int dx = carB.getPrevLanePosition() - carA.getPrevLanePosition();
      int dy = carB.getPrevTrackPosition() - carA.getPrevTrackPosition();
      // The along-track gap wraps: a gap over half the track is taken the short way round.
      if (Math.abs(dy) > cellSize >> 1) {
         if (dy > 0) {
            dy -= cellSize;
         } else {
            dy += cellSize;
         }
      }

      int involvesCar = carA == car || carB == car ? 1 : 0;
      carA.setSteerLocked(true);
      carB.setSteerLocked(true);
      if ((carA.isPlayer() || carB.isPlayer()) && !collisionAnim.isActive()) {
         // flashing records that the player was car A, which decides in drawCar whether the spark
         // goes under or over the player.
         collisionX = carA.getScreenX() + carB.getScreenX() >> 1;
         if (carA.isPlayer()) {
            flashing = true;
            collisionY = carB.getScreenY() - 12;
         } else if (carB.isPlayer()) {
            flashing = false;
            collisionY = carA.getScreenY() - 12;
         }

         collisionAnim.start(143, 16);
         collisionAnim.setVisible(true);
      }

      int side;
      // Head-on when the lateral gap is under the mean width and the along-track gap over the mean
      // length; otherwise a side hit.
      if (Math.abs(dx) < widthA + widthB >> 1 && Math.abs(dy) > heightA + heightB >> 1) {
         this.logDebug("*** Head collision ***");
         side = this.chooseHeadOnSide(carA, carB);
         this.applyHeadOnCollision(carA, carB);
      } else {
         this.logDebug("*** Side collision ***");
         side = this.applySideCollision(carA, carB);
         this.separateSides(carA, widthA, carB, widthB);
      }

      if (involvesCar != 0) {
         // Hitting a non-boosting car scores action 4 for a civilian or 6 otherwise, with side as
         // the sub-case.
         Car other = carA == car ? carB : carA;
         this.setPopup(other);
         if (!other.isBoosting()) {
            if (other.isCivilian()) {
               this.applyAction(4, side);
            } else {
               this.applyAction(6, side);
            }
         }

         this.isRunning = false;
         this.hitWall = false;
      }

      if (involvesCar != 0) {
         boolean alert = false;
         int flagged = 0;
         if (this.canvas.isCopMode()) {
            if (carA.isDrifting() || carB.isDrifting()) {
               alert = true;
               if (this.collisionCooldown >= 500) {
                  this.canvas.progressTrophy(512, 1);
               }
            }
         } else {
            Car other = carA.isCop() ? carA : (carB.isCop() ? carB : null);
            if (other != null) {
               flagged = 1;
               alert = other.hasFlag(16777216);
            }
         }

         // Ramming an alert cop, or any contact while drifting in cop mode, adds the level's time
         // limit, or else 40.0 in cordon or 18.0 otherwise, to the meter, at most once per 500 ms
         // and never for side 7.
         if (alert && this.collisionCooldown >= 500 && side != 7) {
            int resolvedSlot = this.canvas.getTimeLimit();
            if (resolvedSlot != 0) {
               this.addDistance(resolvedSlot);
            } else if (this.gameMode == MODE_CORDON) {
               this.addDistance(0x280000);
            } else {
               this.addDistance(0x120000);
            }
         }

         // The cooldown restarts only after contact with a wrecked-state car outside cop
         // mode; drift hits in cop mode leave it running.
         if (flagged != 0) {
            this.collisionCooldown = 0;
         }
      }
   }

   private final void pushApart(Car carA, int start, int halfA, Car carB, int halfB, boolean forward) {
      // carA keeps start as its limit and carB's opposite limit becomes start plus or minus both
      // half widths; carB also gets a push of 10.0 scaled by their lateral speed difference ×
      // 0.205, so a difference of about 4.9 or more gives the full push.
      int target = forward ? start + halfA + halfB : start - halfA - halfB;
      int push = FixedMath.mul(655360, Math.min(65536, FixedMath.mul(Math.abs(carA.getLaneSpeed() - carB.getLaneSpeed()), 13429)));
      if (forward) {
         carA.setSteerMax(start);
         carB.setSteerMin(target);
         carB.setLanePush(push);
      } else {
         carA.setSteerMin(start);
         carB.setSteerMax(target);
         carB.setLanePush(-push);
      }

      // When the cars are closer than a quarter of their combined height, move the second car
      // clear of the first.
      if (carA.distanceTo(carB) < carA.computeLengthAlong() + carB.computeLengthAlong() >> 2) {
         int topA = carA.getLanePosition();
         int bottomB = carB.getPrevLanePosition();
         int padA = FixedMath.mul(halfA, 98304);
         int padB = FixedMath.mul(halfB, 98304);
         if (forward && topA + padA > bottomB - padB) {
            carB.setLanePosition(topA + padA + padB);
         } else if (!forward && topA - padA < bottomB + padB) {
            carB.setLanePosition(topA - padA - padB);
         }
      }
   }

   private final void applyHeadOnCollision(Car carA, Car carB) {
      // Sets speeds after a head-on. Opposite directions: A keeps 0.3 of its speed and B is thrown
      // back at A's speed. Same direction: A takes 0.9 of B's speed, B gains 0.05 of A's, and a
      // non-player B is shoved sideways by up to 3.3. Flagged cars (8388608) bounce instead. B is
      // then placed just ahead of A.
      int posA = carA.getSpeed();
      int posB = carB.getSpeed();
      Car car = this.car;
      // A fast chaser rammed by the player triggers resetAudio; otherwise the shake is the closing
      // speed × 0.133, capped at 1.0, so 7.5 gives a full shake.
      if (carA == car) {
         if (this.isFastChaser(carB)) {
            this.resetAudio();
         } else {
            int combined = Car.hasOppositeDirection(carA, carB) ? posA + posB : posA - posB;
            this.triggerShake(Math.min(65536, FixedMath.mul(combined, 8738)));
         }
      }

      int offsetA;
      int offsetB;
      if (!carA.hasFlag(8388608) && !carB.hasFlag(8388608)) {
         if (Car.hasOppositeDirection(carA, carB)) {
            if (carB == this.car) {
               return;
            }

            offsetA = FixedMath.mul(posA, 19660);
            offsetB = -FixedMath.mul(posA, 65536);
         } else {
            if (carA == car) {
               this.triggerShake(Math.min(65536, FixedMath.mul(posA - posB, 8738)));
            }

            offsetA = Math.max(0, FixedMath.mul(posB, 58982));
            offsetB = posB + Math.max(0, FixedMath.mul(posA, 3276));
            if (carB != car) {
               int topA = carA.getLanePosition();
               int topB = carB.getLanePosition();
               int spread = Math.min(FixedMath.div(Math.abs(topA - topB), 19660), 65536);
               if (topA > topB) {
                  carB.setLanePush(-FixedMath.mul(216268, spread));
               } else {
                  carB.setLanePush(FixedMath.mul(216268, spread));
               }
            }
         }
      } else {
         Car pushed;
         Car other;
         int lead;
         if (carA.hasFlag(8388608)) {
            pushed = carA;
            other = carB;
            lead = posB;
         } else {
            pushed = carB;
            other = carA;
            lead = posA;
         }

         int half = FixedMath.mul(lead, 52428);
         int turn = FixedMath.mul(lead, 36044);
         int turnOut = Car.hasOppositeDirection(pushed, other) ? -half : half + FixedMath.mul(turn, 19660);
         int topPushed = pushed.getLanePosition();
         int topOther = other.getLanePosition();
         int kick = FixedMath.mul(144179, FixedMath.mul(lead, 10485));
         if (topPushed > topOther) {
            pushed.setLanePush(kick);
         } else {
            pushed.setLanePush(-kick);
         }

         if (carA == pushed) {
            offsetA = turnOut;
            offsetB = turn;
         } else {
            offsetA = turn;
            offsetB = turnOut;
         }
      }

      carA.setSpeed(offsetA);
      carB.setSpeed(offsetB);
      carB.setGearIndexTrack(carA.getTrackPosition() + (carA.getLengthAlong() + 6553));
      carB.updateLayout();
   }

   private final boolean isFastChaser(Car carA) {
      // A chaser with steer target 1, not in state 8 or 9, counts only while the player is faster
      // than 7.5.
      if (carA.getStateValue() == 8 || carA.getStateValue() == 9) {
         return false;
      } else {
         return carA.getSteerTarget() == 1 && this.car.getSpeed() > 491520;
      }
   }

   private final boolean isFastChaserOf(Car carA, Car carB) {
      if (carB.getStateValue() == 8 || carB.getStateValue() == 9) {
         return false;
      } else {
         return carB.getSteerTarget() == 1 && carA.getSpeed() > 491520;
      }
   }

   private final void separateSides(Car carA, int widthA, Car carB, int widthB) {
      // Side contact between the player and a cop above player speed 1.875 sets a burnout of ±1.5,
      // or ±1.8 against an alert cop. The cars are then pushed apart: the player holds its place
      // against a normal car but is pushed by an alert cop, and between two other cars the one
      // nearer the player holds.
      int topA = carA.getLanePosition();
      int topB = carB.getLanePosition();
      Car car = this.car;
      Car other = carA == this.car ? carB : carA;
      int involvesCar = carA == this.car || carB == this.car ? 1 : 0;
      int wrecked = carA.isCop() || carB.isCop() ? 1 : 0;
      int otherAlert = other.isCop() && other.hasFlag(16777216) ? 1 : 0;
      if (involvesCar != 0 && wrecked != 0) {
         int carPos = car.getSpeed();
         int burnForce = 98304;
         if (otherAlert != 0) {
            burnForce = 117964;
         }

         int ownTop = carA == car ? topA : topB;
         int otherTop = carA == car ? topB : topA;
         // burnout is left unchanged when the tracked car's speed is 122880 or below. Otherwise
         // its sign follows which car's top is higher.
         if (carPos > 122880) {
            if (ownTop > otherTop) {
               this.burnout = burnForce;
            } else {
               this.burnout = -burnForce;
            }
         }
      }

      int halfA = widthA >> 1;
      int halfB = widthB >> 1;
      if (topA < topB) {
         if (carA == car) {
            if (otherAlert == 0) {
               pushApart(carA, topA, halfA, carB, halfB, true);
            } else {
               pushApart(carB, topB, halfB, carA, halfA, false);
            }
         } else if (carB == car) {
            if (otherAlert == 0) {
               pushApart(carB, topB, halfB, carA, halfA, false);
            } else {
               pushApart(carA, topA, halfA, carB, halfB, true);
            }
         } else {
            int carTop = car.getLanePosition();
            if (Math.abs(carTop - topA) < Math.abs(carTop - topB)) {
               pushApart(carA, topA, halfA, carB, halfB, true);
            } else {
               pushApart(carB, topB, halfB, carA, halfA, false);
            }
         }
      } else if (carA == car) {
         if (otherAlert == 0) {
            pushApart(carA, topA, halfA, carB, halfB, false);
         } else {
            pushApart(carB, topB, halfB, carA, halfA, true);
         }
      } else if (carB == car) {
         if (otherAlert == 0) {
            pushApart(carB, topB, halfB, carA, halfA, true);
         } else {
            pushApart(carA, topA, halfA, carB, halfB, false);
         }
      } else {
         int carTop = car.getLanePosition();
         if (Math.abs(carTop - topA) < Math.abs(carTop - topB)) {
            pushApart(carA, topA, halfA, carB, halfB, false);
         } else {
            pushApart(carB, topB, halfB, carA, halfA, true);
         }
      }

      // Both laneSpeed values are cleared only after pushApart has read them to size the push.
      carA.setLaneSpeed(0);
      carB.setLaneSpeed(0);
   }

   private final boolean bodiesAligned(Car carA, Car carB) {
      if (!carA.canCollide() || !carB.canCollide()) {
         return false;
      } else if (Math.abs(carA.distanceTo(carB)) > 19660) {
         return false;
      } else if (Math.abs(carA.laneDistance(carB)) > 45875) {
         return false;
      } else {
         return true;
      }
   }

   private boolean isPlayerNear(Car carA, Car carB) {
      if (!carA.isPlayer() && !carB.isPlayer()) {
         return false;
      } else {
         Car player = carA.isPlayer() ? carA : carB;
         if (Math.abs(carA.distanceTo(carB)) > 98304) {
            return false;
         } else if (player.hasFlag(2048)) {
            return true;
         } else if (Math.abs(carA.laneDistance(carB)) > 65536) {
            return false;
         } else {
            return true;
         }
      }
   }

   private boolean isPlayerTouching(Car carA, Car carB) {
      if (!carA.isPlayer() && !carB.isPlayer()) {
         return false;
      } else if (Math.abs(carA.distanceTo(carB)) > 78643) {
         return false;
      } else if (Math.abs(carA.laneDistance(carB)) > 45875) {
         return false;
      } else {
         return true;
      }
   }

   private boolean isPlayerInRange(Car carA, Car carB) {
      if (carA == null || carB == null) {
         return false;
      } else if (!carA.isPlayer() && !carB.isPlayer()) {
         return false;
      } else if (Math.abs(carA.distanceTo(carB)) > 196608) {
         return false;
      } else if (Math.abs(carA.laneDistance(carB)) > 131072) {
         return false;
      } else {
         return true;
      }
   }

   private final int chooseHeadOnSide(Car carA, Car carB) {
      // Picks crash animations: opposite directions use 6 for A and 5 (AI skill below 40) or 6 for
      // B, both toward B's side, and a flag-4 car against a fast chaser uses 11; same direction
      // uses 6 and 7 turning opposite ways. Flagged cars bounce instead. Returns the player's
      // animation id, which onCarCollision uses as side.
      int topA = carA.getLanePosition();
      int topB = carB.getLanePosition();
      int slotA = -1;
      int slotB = -1;
      int animA;
      int animB;
      int dirA;
      int dirB;
      if (Car.hasOppositeDirection(carA, carB)) {
         animA = 6;
         if (this.canvas.getAiSkill() < 40) {
            animB = 5;
         } else {
            animB = 6;
         }

         dirA = topB > topA ? 1 : 0;
         dirB = dirA;
         if (carA.hasFlag(4) && this.isFastChaserOf(carA, carB)) {
            animA = 11;
         }
      } else {
         animA = 6;
         animB = 7;
         dirA = topB < topA ? 1 : 0;
         dirB = dirA == 0 ? 1 : 0;
      }

      if (carA.hasFlag(8388608) || carB.hasFlag(8388608)) {
         if (carA.hasFlag(8388608)) {
            this.applyBounce(carA, carB);
            animA = -1;
         }

         if (carB.hasFlag(8388608)) {
            this.applyBounce(carB, carA);
            animB = -1;
         }
      }

      if (animA != -1) {
         carA.startAnim(animA, dirA);
      }

      if (animB != -1) {
         carB.startAnim(animB, dirB);
      }

      if (carA == this.car) {
         return animA;
      } else {
         return animB;
      }
   }

   private final int applySideCollision(Car carA, Car carB) {
      // Grades a side hit by lateral speed difference: below 1.0 gives level 0, below 2.0 level 1,
      // else 2, and the faster-moving car gets one level less; a level of -1 skips that car's
      // animation. A weak AI (skill below 40) leading a curve above 5.0 gets level 2.
      int turn = carA.getTurnDirection();
      int topA = carA.getLanePosition();
      int topB = carB.getLanePosition();
      int yawA = carA.getLaneSpeed();
      int yawB = carB.getLaneSpeed();
      int absA = Math.abs(yawA);
      int absB = Math.abs(yawB);
      int absDiff = Math.abs(yawA - yawB);
      int slotA = -1;
      int slotB = -1;
      Car first;
      Car second;
      if (topA > topB) {
         first = carB;
         second = carA;
      } else {
         first = carA;
         second = carB;
      }

      Car leader = null;
      if (turn > 0) {
         leader = first;
      } else if (turn < 0) {
         leader = second;
      }

      int level;
      if (absDiff < 65536) {
         level = 0;
      } else if (absDiff < 131072) {
         level = 1;
      } else if (absDiff < 319815) {
         level = 2;
      } else {
         level = 2;
      }

      int levelA = level;
      int levelB = level;
      if (absA > absB) {
         levelA--;
      } else if (absB > absA) {
         levelB--;
      }

      if (leader != null && this.canvas.getAiSkill() < 40 && leader.getSpeed() > 327680 && level < 2) {
         if (carA == leader) {
            levelA = 2;
         } else {
            levelB = 2;
         }
      }

      if (carA.hasFlag(8388608)) {
         this.applyBounce(carA, carB);
         return level;
      } else if (carB.hasFlag(8388608)) {
         this.applyBounce(carB, carA);
         return level;
      } else {
         int dirA;
         int dirB;
         if (carA == first) {
            dirA = 1;
            dirB = 0;
         } else {
            dirA = 0;
            dirB = 1;
         }

         if (levelA != -1) {
            carA.startAnim(levelA, dirA);
         }

         if (levelB != -1) {
            carB.startAnim(levelB, dirB);
         }

         return level;
      }
   }

   private final void applyBounce(Car carA, Car carB) {
      // Knocks flagged car A sideways away from B by up to 3.5, scaled by B's speed (the closing
      // speed when both go the same way) over 9.375: a span of 4.6875 gives 1.75. Then animation 0
      // starts.
      int topA = carA.getLanePosition();
      int topB = carB.getLanePosition();
      int span = carB.getSpeed();
      if (!Car.hasOppositeDirection(carA, carB)) {
         span -= carA.getSpeed();
      }

      int bounce = FixedMath.mul(229376, FixedMath.div(Math.min(span, 614400), 614400));
      if (topA > topB) {
         carA.setSteerDrift(-bounce);
      } else if (topA < topB) {
         carA.setSteerDrift(bounce);
      }

      if (FixedMath.wrapAngle(carA.getOffsetSteer()) < 0) {
         carA.startAnim(0, 0);
      } else {
         carA.startAnim(0, 0);
      }
   }

   private void handleObstacleCollision(Car carA, Car carB) {
      // The obstacle type's extra value is the share of speed lost: A keeps 1 - bonus of its speed
      // and the obstacle gets 1.1 × A's new speed when bonus is positive, else 0. With bonus 0.25
      // and speed 8.0, a non-player A drops to 6.0 and the obstacle takes 6.6.
      this.logDebug("Detected obstacle collision");
      carA.setSteerLocked(true);
      carB.setSteerLocked(true);
      int bonus = this.canvas.getCarExtraValue(carB.getCarTypeId());
      int remainder = 65536 - bonus;
      int cap = bonus > 0 ? 72089 : 0;
      Car car = this.car;
      if (carA == car) {
         this.triggerShake(bonus);
         this.isRunning = false;
      }

      int posA = carA.getSpeed();
      // The tracked car keeps its speed unless the obstacle has the sign-bit flag
      // (Integer.MIN_VALUE); other cars are scaled by the remainder and clamped at 0.
      int newA = carA == car && carB.lacksFlag(-2147483648) ? posA : Math.max(0, FixedMath.mul(posA, remainder));
      int newB = Math.max(0, FixedMath.mul(newA, cap));
      carA.setSpeed(newA);
      carB.setSpeed(newB);
      // A bonus above 0.5 also spins A with animation 6.
      if (bonus > 32768) {
         carA.startAnim(6, 1);
      }

      if (bonus > 0) {
         carB.startBounce(1);
      }

      int midTop = carA.getLanePosition() + carB.getLanePosition() >> 1;
      this.ignoreEvent(carA.getSpeed(), carA.getTrackPosition() + carB.getTrackPosition() >> 1, midTop);
   }

   public final void addTravel(int delta) {
      // Adds points to distance2, which hideHud adds to the prize, and shows them for 4 seconds.
      if (delta != 0) {
         this.pressAt(delta, 4);
         this.distance2 += delta;
      }
   }

   // Shows the points of an action for the given number of seconds; updateFlags counts it down.
   private void pressAt(int points, int seconds) {
      this.pendingBonus = (short) points;
      this.eventTimer = seconds * 1000;
   }

   private void ignoreEvent(int first, int second, int third) {
   }

   public void buildLevel() {
      // The play area is the whole screen; resetLayout then gives the 3D view the height below
      // clipY.
      this.clipX = 0;
      this.clipY = 0;
      this.clipWidth = this.screenWidth;
      this.boundHeight = this.screenHeight;
      centerX = this.clipX + (this.clipWidth >> 1);
      this.resetLayout();
      this.clipHeight = this.boundHeight;
   }

   // The 3D view runs from the top of the clip to the bottom of the screen; the HUD layouts are
   // drawn over it.
   private void resetLayout() {
      this.boundHeight = this.screenHeight - this.clipY;
   }

    private int eventTicks;
    private int lastEvent;
    private int gearValue;
    private int penaltyValue;
    private int negativeEvents;
    private int energy;
    private static final int[] tmpA = new int[4];
    private static final int[] tmpB = new int[4];
    private static int sliceHeight = 36;
    private static int speedCap = 0x140000;
    private static int brakeLimit = 0x25b30;
    private static int accelLimit = 0x57f6f;
    private static int shadeRows = 11;
    private static int shadeCols = 14;
    private static int spriteStep = 2;
    /**
     * These nine-entry tables are indexed by orientationFrame (0 to 8). A -1 entry means no frame.
     */
    private static final short iconIds[] = {
        221, 220, 219, 218, 216, 222, 223, 224, 225
    };
    private static final short idleIcons[] = {
        165, 158, 151, 144, 200, 172, 179, 186, 193
    };
    private static final short warnIcons[] = {
        168, 161, 154, 147, 203, 175, 182, 189, 196
    };
    private static final short greenIcons[] = {
        167, 160, 153, 146, 202, 174, 181, 188, 195
    };
    private static final short lightIcons[] = {
        137, 136, 135, 134, 142, 138, 139, 140, 141
    };
    private static final short extraIcons[] = {
        210, 209, 208, 207, 215, 211, 212, 213, 214
    };
    private static final short bottomTable[] = {
        77, 76, 75, 74, 73, 72, 71, 70
    };
    private static final int palette[][] = {
        {
            7708660, 7052529, 6133742, 5870828, 5738467, 5474519
        }, {
            7183592, 6723040, 6656224, 5867226, 4815573, 3828937
        }, {
            15705993, 15048327, 14062983, 12880775, 11436680, 10518150
        }
    };
    private Car nitroSprite;
    private int slideDuration;
    private int popupTimer;
    private int cameraPos;
    private int stripeCount;
    private int stripeRows;
    private short trackHeights[];
    private int drawY2[];
    private TextBuffer cancelText;
    private int slideTime;
    private int segmentIndex;
    private int selectedSegment = -1;
    private int stageIndex;

    public void handleAction(int i)
    {
        applyAction(i, 0);
    }

    public void applyAction(int actionId, int j)
    {
        int boostGain = 0;
        int travelDelta = 0;
        int textId = 0;
        boolean manualAction = false;
        switch(actionId)
        {
        default:
            break;

        // Near miss: +10 points and 10.0 nitro, or -10 points in cop mode.
        case 1: // '\001'
            if(canvas.isCopMode())
            {
                travelDelta = -10;
                textId = 233;
            } else
            {
                boostGain = 0xa0000;
                travelDelta = 10;
                textId = 233;
            }
            break;

        case 2: // '\002'
            int carCap = canvas.getCarCapShort(j);
            if(canvas.isCopMode())
            {
                travelDelta = -carCap;
                textId = 252;
            } else
            {
                boostGain = 0x50000;
                travelDelta = carCap;
                textId = 253;
            }
            actionCount++;
            canvas.progressTrophy(0x800000, 1);
            break;

        case 3: // '\003'
            if(!canvas.isCopMode())
            {
                boostGain = 0x140000;
                travelDelta = 50;
                textId = 237;
            } else
            {
                travelDelta = -50;
                textId = 255;
            }
            break;

        // Unless the player is already in a crash animation, id 4 counts the trophy and falls into
        // the case 6 handling.
        case 4: // '\004'
            if(car.isInCollisionAnim())
                break;
            if(canvas.isCopMode())
            {
                travelDelta = -20;
                boostGain = 0;
                textId = 255;
            }
            canvas.progressTrophy(4, 1);
            // fall through

        case 6: // '\006'
            if(!canvas.isCopMode())
            {
                // Codes 3, 4 and 5 keep travelDelta as set above. For case 6 that is 0, so only the
                // message is prepared.
                switch(j)
                {
                default:
                    break;

                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                case 6: // '\006'
                    travelDelta = 20;
                    break;

                case 7: // '\007'
                    travelDelta = 0;
                    break;

                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                    break;
                }
                textId = 251;
                manualAction = true;
            }
            break;

        // Id 5, from onHit: +500 points and 50.0 nitro, or -500 in cop mode.
        case 5: // '\005'
            if(!canvas.isCopMode())
            {
                boostGain = 0x320000;
                travelDelta = 500;
                textId = 239;
            } else
            {
                travelDelta = -500;
                textId = 255;
            }
            break;

        // Id 7, a bust: 100.0 nitro in cop mode.
        case 7: // '\007'
            if(canvas.isCopMode())
            {
                travelDelta = 0;
                boostGain += 0x640000;
                textId = 230;
            }
            canvas.progressTrophy(0x400, 1);
            break;
        }
        if(boostGain != 0)
        {
            if(!canAct())
                boostGain = 0;
            int newBoostLevel = boostLevel + boostGain;
            // energy falls by each gain; the nitro-gain lesson waits for it to reach 0.
            energy -= boostGain;
            if(newBoostLevel > 0x640000)
                newBoostLevel = 0x640000;
            if(newBoostLevel != boostLevel)
            {
                blinkTimer = 1000;
                boostLevel = newBoostLevel;
            }
            // A gain without points shows its message on the primary line instead.
            if(travelDelta == 0)
                showMessageId(textId, true);
        }
        if(travelDelta != 0)
            if(boostValue == 2 && manualAction)
            {
                addTravel(travelDelta);
            } else
            {
                addTravel(travelDelta);
                if(textId != 0)
                {
                    cancelText = new TextBuffer("\\0");
                    cancelText = cancelText.append(input.getText(textId));
                }
            }
    }

    private void setPopup(Car car)
    {
        if(car != nitroSprite)
        {
            if(nitroSprite != null && gearValue < 5)
                gearValue += 2;
            else
            if(gearValue == 5)
                gearValue = 1;
            popupTimer = 5000;
            nitroSprite = car;
        }
    }

    private void tickPopup(int i)
    {
        if(popupTimer > 0)
        {
            popupTimer -= i;
            // Reaching zero ends the popup and resets gearValue to its starting value of 1.
            if(popupTimer <= 0)
            {
                nitroSprite = null;
                popupTimer = 0;
                gearValue = 1;
            }
        }
    }

    private void recordEvent(int turnEvent, boolean onWallLeft, boolean onWallRight, boolean isOffTrack)
    {
        int j = eventTicks;
        if(turnEvent != lastEvent)
        {
            lastEvent = turnEvent;
            eventTicks = 0;
            penaltyValue = 0;
            negativeEvents = 0;
        }
        if(turnEvent == 0)
            return;
        if(isOffTrack || onWallRight)
            eventTicks = -1;
        if(onWallLeft)
            penaltyValue++;
        else
            negativeEvents++;
    }

    private final int computeDisplayTime()
    {
        Car playerCar = car;
        return gameMode != MODE_KNOCKOUT ? playerCar.getCompletedLapsTime() + playerCar.getCurrentLapTime() : playerCar.getWaypointCount() == 0 ? playerCar.getCurrentLapTime() : !playerCar.isNitroLocked() ? playerCar.getCompletedLapsTime() + playerCar.getCurrentLapTime() : playerCar.getCompletedLapsTime();
    }

    private void renderFrame(Graphics graphics)
    {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        updateTrackPosition();
        drawSkyline(graphics);
        GameCanvas.logFlush();
        drawTrack(graphics);
        GameCanvas.logInfo("renderTrack");
        GameCanvas.logFlush();
        paintSprites(graphics);
        GameCanvas.logInfo("renderDrawList");
        if(flow.getCurrentState() == 41 || flow.getCurrentState() == 49)
            drawHints(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawColorBands(Graphics graphics, int bandColors[], int bandX, int bandTop, int bandWidth, int skyHeight)
    {
        // Colours are packed 0xRRGGBB. With six colours the bands are 3, 6, 12, 24, 48 and 96 rows
        // tall, 189 rows in all, going up from row skyHeight - 3.
        int colorCount = bandColors.length;
        int bandHeight = 3;
        int bandY = skyHeight - bandHeight;
        // each band is twice as tall as the one below it
        for(int colorIndex = 0; colorIndex < colorCount; colorIndex++)
        {
            graphics.setColor((bandColors[colorIndex] & 0xff0000) >> 16, (bandColors[colorIndex] & 0xff00) >> 8, bandColors[colorIndex] & 0xff);
            graphics.fillRect(bandX, bandY, bandWidth, bandHeight);
            bandY -= bandHeight <<= 1;
        }

        // After the loop the height has doubled again and the last colour fills the space above
        // the top band.
        graphics.fillRect(bandX, bandY, bandWidth, bandHeight);
    }

    private void drawSkyline(Graphics graphics)
    {
        Image image = backImage;
        int backWidth = image.getWidth();
        int backHeight = image.getHeight();
        // (cameraPos - 1.0) × 32, rounded: a cameraPos of 1.5 moves the horizon down 16 rows.
        int horizonRow = (clipY + clipHeight) - 64 + (FixedMath.mul(cameraPos - 0x10000, 0x200000) + 32768 >> 16);
        int maxScrollHeight = 0;
        int scrollHeights[] = scrollY;
        for(int scrollIndex = 0; scrollIndex < roadEntryCount; scrollIndex++)
            if(scrollHeights[scrollIndex] > maxScrollHeight)
                maxScrollHeight = scrollHeights[scrollIndex];

        if(horizonRow < clipHeight - maxScrollHeight)
            horizonRow = clipHeight - maxScrollHeight;
        int skyBottom = horizonRow - backHeight;
        if(skyBottom > clipY)
        {
            byte trackStyle = canvas.getTrackStyle();
            drawColorBands(graphics, palette[trackStyle], 0, clipY, clipWidth, skyBottom - clipY);
        }
        int tileSourceX;
        // The source x is wrapped into 0..width-1; the loop draws the rest of that tile and then
        // whole tiles until the width is covered. Anchor 36 is BOTTOM | LEFT, so each tile rests
        // on horizonRow.
        for(tileSourceX = (backScroll >> 16) - jitterOffsets[0]; tileSourceX < 0; tileSourceX += backWidth);
        for(; tileSourceX >= backWidth; tileSourceX -= backWidth);
        int backDrawX = 0;
        do
        {
            graphics.drawRegion(image, tileSourceX, 0, backWidth - tileSourceX, backHeight, 0, backDrawX, horizonRow, 36);
            backDrawX += backWidth - tileSourceX;
            tileSourceX = 0;
        } while(backDrawX < clipWidth);
        Image frontLayer = frontImage;
        int frontWidth = frontLayer.getWidth();
        int frontHeight = frontLayer.getHeight();
        // The front layer is also bottom-anchored at the horizon row, so frontTop is not used for
        // placement.
        int frontTop = horizonRow - frontHeight;
        for(tileSourceX = (frontScroll >> 16) - jitterOffsets[0]; tileSourceX < 0; tileSourceX += frontWidth);
        for(; tileSourceX >= frontWidth; tileSourceX -= frontWidth);
        int frontDrawX = 0;
        do
        {
            graphics.drawRegion(frontLayer, tileSourceX, 0, frontWidth - tileSourceX, frontHeight, 0, frontDrawX, horizonRow, 36);
            frontDrawX += frontWidth - tileSourceX;
            tileSourceX = 0;
        } while(frontDrawX < clipWidth);
    }

    private void drawTrack(Graphics graphics)
    {
        int curveDistances[] = null;
        int entryHeights[] = null;
        int bandOffset = 0;
        // While slideTime trails slideDuration, the car rotation is reset instead of recomputing
        // visible segments and scroll.
        if(slideTime < slideDuration)
        {
            resetCarRotation();
        } else
        {
            computeVisibleSegments();
            accumulateScroll();
        }
        // The ground bands recorded by the previous frame's rows are filled first, so this frame's
        // road slices land on top.
        flushStripes(graphics);
        carWalkStart = nearestIndex();
        carWalkIndex = carWalkStart;
        eventWalkStart = findNextEvent();
        eventWalkIndex = eventWalkStart;
        int roadOffsetX = car.getLanePosition();
        // The road centre on screen: the car's lateral position × half the row-32 width × 0.8,
        // rounded, taken from centreX and shaken.
        roadOffsetX = FixedMath.mul(FixedMath.mul(roadOffsetX, trackWidths[32] << 15) + 32768, 52428) >> 16;
        roadOffsetX = (jitterOffsets[0] - roadOffsetX) + centerX;
        int firstSegment = 0;
        int trackSegment = firstSegment;
        curveDistances = curvePoints;
        entryHeights = scrollY;
        int entrySegments[] = angleBuf;
        int rigStep = cameraRig.getStep();
        Image image = backgroundImage;
        int viewPos = viewTrackPos;
        // bandOffset moves the ground bands with the view at 1.2 × the view position.
        bandOffset = FixedMath.mul(viewPos, 78643);
        int projection[] = projectionTable;
        // Rows are walked from the last scrollY entry down to 0. Each entry covers
        // angleBuf[entryIndex] track segments spread over the rows between its height and the
        // previous entry's height.
        // Entries with no segments are skipped.
        for(int entryIndex = roadEntryCount - 1; entryIndex >= 0; entryIndex--)
        {
            int coveredSegments = entrySegments[entryIndex];
            if(coveredSegments <= 0)
                continue;
            int farDistance = curveDistances[trackSegment];
            int nearDistance = 0;
            if(trackSegment < 63)
                nearDistance = curveDistances[trackSegment + 1];
            int entryHeight = entryHeights[entryIndex];
            int occludingHeight = 0;
            int l3;
            if(entryIndex > 0)
            {
                // occludingHeight ends as the height of the lowest-index earlier entry that is
                // taller than this one, or 0 if there is none.
                for(l3 = entryIndex - 1; l3 >= 0; l3--)
                    if(entryHeights[l3] > entryHeights[entryIndex])
                        occludingHeight = entryHeights[l3];

            }
            trackSegment = firstSegment;
            int prevHeight = 0;
            if(entryIndex > 0)
                prevHeight = entryHeights[entryIndex - 1];
            l3 = entryHeight - prevHeight;
            // The error starts at half its range, the usual midpoint start of a line rasteriser.
            int stepError = coveredSegments;
            int twiceSegments = coveredSegments << 1;
            int l4 = l3 << 1;
            int screenRow = (clipY + clipHeight) - entryHeight;
            int endRow = screenRow + l3;
            // step rows against track segments like a line rasterizer
            if(l3 > 0)
            {
                // More screen rows than road rows: every screen row is drawn, and the road row
                // advances when the error passes.
                if(coveredSegments < l3)
                {
                    do
                    {
                        if(screenRow >= endRow)
                            break;
                        drawSliceRow(graphics, image, trackSegment, screenRow, nearDistance, roadOffsetX, rigStep, bandOffset, projection);
                        if((stepError += twiceSegments) >= l4)
                        {
                            if(carWalkIndex >= 0)
                                advanceLeftIndex(trackSegment, screenRow, roadOffsetX, nearDistance, farDistance, occludingHeight, viewPos, projection);
                            if(eventWalkIndex >= 0)
                                scheduleMovement(trackSegment, screenRow, roadOffsetX, nearDistance, farDistance, occludingHeight, viewPos, projection);
                            stepError -= l4;
                            trackSegment++;
                            farDistance = nearDistance;
                            if(trackSegment < 63)
                                nearDistance = curveDistances[trackSegment + 1];
                            else
                                nearDistance = 0;
                        }
                        screenRow++;
                    } while(true);
                } else
                {
                    // More road rows than screen rows: the road row advances every pass, and a
                    // screen row is drawn when the error passes.
                    do
                    {
                        if(screenRow >= endRow)
                            break;
                        if(trackSegment >= trackOffsets.length)
                            trackSegment = trackOffsets.length - 1;
                        if((stepError += l4) > twiceSegments)
                        {
                            drawSliceRow(graphics, image, trackSegment, screenRow, nearDistance, roadOffsetX, rigStep, bandOffset, projection);
                            screenRow++;
                            stepError -= twiceSegments;
                        }
                        if(carWalkIndex >= 0)
                            advanceLeftIndex(trackSegment, screenRow, roadOffsetX, nearDistance, farDistance, occludingHeight, viewPos, projection);
                        if(eventWalkIndex >= 0)
                            scheduleMovement(trackSegment, screenRow, roadOffsetX, nearDistance, farDistance, occludingHeight, viewPos, projection);
                        trackSegment++;
                        farDistance = nearDistance;
                        if(trackSegment < 63)
                            nearDistance = curveDistances[trackSegment + 1];
                        else
                            nearDistance = 0;
                    } while(true);
                }
            } else
            if(l3 < 0)
            {
                // A negative height change walks screen rows upward without drawing, only placing
                // sprites.
                l4 = -l3;
                int twiceRows = l4 << 1;
                if(coveredSegments < l4)
                {
                    do
                    {
                        if(screenRow <= endRow)
                            break;
                        if((stepError += twiceSegments) >= twiceRows)
                        {
                            if(carWalkIndex >= 0)
                                advanceLeftIndex(trackSegment, screenRow, roadOffsetX, nearDistance, farDistance, occludingHeight, viewPos, projection);
                            if(eventWalkIndex >= 0)
                                scheduleMovement(trackSegment, screenRow, roadOffsetX, nearDistance, farDistance, occludingHeight, viewPos, projection);
                            stepError -= twiceRows;
                            trackSegment++;
                            farDistance = nearDistance;
                            if(trackSegment < 63)
                                nearDistance = curveDistances[trackSegment + 1];
                            else
                                nearDistance = 0;
                        }
                        screenRow--;
                    } while(true);
                } else
                {
                    do
                    {
                        if(screenRow <= endRow)
                            break;
                        if((stepError += twiceRows) > twiceSegments)
                        {
                            if(carWalkIndex >= 0)
                                advanceLeftIndex(trackSegment, screenRow, roadOffsetX, nearDistance, farDistance, occludingHeight, viewPos, projection);
                            if(eventWalkIndex >= 0)
                                scheduleMovement(trackSegment, screenRow, roadOffsetX, nearDistance, farDistance, occludingHeight, viewPos, projection);
                            screenRow--;
                            stepError -= twiceSegments;
                        }
                        trackSegment++;
                        farDistance = nearDistance;
                        if(trackSegment < 63)
                            nearDistance = curveDistances[trackSegment + 1];
                        else
                            nearDistance = 0;
                    } while(true);
                }
            } else
            if(l3 == 0)
            {
                // No height change: the road rows are skipped in place and sprites placed once.
                for(l3 = trackSegment + coveredSegments; trackSegment < l3; trackSegment++)
                    if(trackSegment < 63)
                        nearDistance = curveDistances[trackSegment + 1];
                    else
                        nearDistance = 0;

                if(carWalkIndex >= 0)
                    advanceLeftIndex(trackSegment, screenRow, roadOffsetX, nearDistance, farDistance, occludingHeight, viewPos, projection);
                if(eventWalkIndex >= 0)
                    scheduleMovement(trackSegment, screenRow, roadOffsetX, nearDistance, farDistance, occludingHeight, viewPos, projection);
            }
            // The next entry continues from the road row where this one ended.
            firstSegment += coveredSegments;
        }

    }

    private void drawSliceRow(Graphics graphics, Image image, int sliceRow, int screenRow, int nearDistance, int roadOffsetX, int rigStep, int bandOffset, 
            int projection[])
    {
        // The scroll position wraps once by the rig step. With a step of 0x40000 and a sum of
        // 0x50000, bandPos becomes 0x10000, which sets bit 16 and selects the alternate band.
        int bandPos = bandOffset + nearDistance;
        if(bandPos > rigStep)
            bandPos -= rigStep;
        // l1 is the road centre for this row; trackOffsets shifts it to where the slice starts on
        // screen.
        int l1 = roadOffsetX + projection[sliceRow];
        short sourceX = 0;
        stripeRows++;
        int prevColor = lastStripeColor;
        int rowColor;
        int sliceX;
        short sliceWidth;
        // alternate bands (bit 16 of the position) use the other colour and the mirrored rows
        if(((bandPos >> 16) & 1) == 0)
        {
            rowColor = groundColor;
            sliceX = l1 - trackOffsets[sliceRow];
            sliceWidth = trackWidths[sliceRow];
        } else
        {
            int mirroredRow = 63 - sliceRow;
            rowColor = groundShadeColor;
            sliceX = l1 - trackOffsetsAlt[sliceRow];
            sourceX = trackWidths[mirroredRow];
            sliceWidth = trackWidthsAlt[sliceRow];
            sliceRow = mirroredRow;
        }
        // Copies one line of the road image, source row sliceRow from x sourceX, sliceWidth wide;
        // anchor 20 is TOP | LEFT.
        if(sliceWidth > 0)
            graphics.drawRegion(image, sourceX, sliceRow, sliceWidth, 1, 0, sliceX, screenRow, 20);
        // stripe list entries are {colour, top row, row count}
        int stripes[] = stripeList;
        // stripes[1] == -1 marks an empty list, so the first row only records where entry 0 starts.
        // After that, a colour change closes the current entry with its colour and row count and
        // writes the next entry's top row. stripeList needs room for stripeCount + 2 entries of three
        // ints.
        if(stripes[1] == -1)
            stripes[1] = screenRow;
        else
        if(rowColor != prevColor)
        {
            l1 = stripeCount * 3;
            stripes[l1 + 0] = prevColor;
            stripes[l1 + 2] = stripeRows;
            stripes[l1 + 1 + 3] = screenRow;
            stripeRows = 0;
            stripeCount++;
        }
        lastStripeColor = rowColor;
    }

    private void flushStripes(Graphics graphics)
    {
        int lastEntry = stripeCount;
        int stripes[] = stripeList;
        // The open last entry has the last row's colour and runs to the bottom.
        stripes[lastEntry * 3] = lastStripeColor;
        for(int stripeIndex = 0; stripeIndex <= lastEntry && stripes[1] != -1; stripeIndex++)
        {
            int entryBase = stripeIndex * 3;
            int stripeColor = stripes[entryBase + 0];
            int stripeTop = stripes[entryBase + 1];
            int stripeHeight;
            if(stripeIndex != lastEntry)
                stripeHeight = stripes[entryBase + 2];
            else
                stripeHeight = (clipHeight - stripeTop) - clipY;
            graphics.setColor(stripeColor);
            graphics.fillRect(clipX, stripeTop, clipWidth, stripeHeight);
        }

        // Resetting stripes[1] to -1 makes the next drawSliceRow open entry 0 again.
        stripeCount = 0;
        stripeRows = 0;
        stripes[1] = -1;
    }

    private void advanceLeftIndex(int trackSegment, int screenRow, int roadOffsetX, int nearDistance, int farDistance, int occludingHeight, int viewPos, int projection[])
    {
        // This walks the cars backwards around the array from the saved index. Each active car
        // whose wrapped distance lies in (nearDistance, farDistance] is placed on screenRow. The
        // walk stops at the first car outside that range, or once every car has been visited.
        int startIndex = carWalkIndex;
        int walkIndex = startIndex;
        Car allCars[] = cars;
        int segmentWidth = trackWidths[trackSegment] << 15;
        int projectedX = projection[trackSegment];
        int carDistance = wrapDistance(viewPos, allCars[walkIndex].getTrackPosition());
        if(carDistance >= curvePoints[0])
            return;
        do
        {
            if(carDistance <= nearDistance || carDistance > farDistance)
                break;
            Car walkedCar = allCars[walkIndex];
            if(walkedCar.isActive())
            {
                // Same projection as events; setClipCut stores the occluding height so
                // paintSprites can clip the car under a rise.
                walkedCar.setScreenX(roadOffsetX + (FixedMath.mul(FixedMath.mul(walkedCar.getLanePosition(), segmentWidth), 52428) >> 16) + projectedX);
                walkedCar.setScreenY(screenRow);
                walkedCar.setScreenDepth(carDistance);
                walkedCar.setClipCut(occludingHeight);
            }
            if(--walkIndex < 0)
                walkIndex += allCars.length;
            if(startIndex == walkIndex)
                break;
            carDistance = wrapDistance(viewPos, allCars[walkIndex].getTrackPosition());
        } while(true);
        carWalkIndex = walkIndex;
    }

    private void drawCar(Graphics graphics, Car car)
    {
        int carScreenX = car.getScreenX();
        int carScreenY = car.getScreenY();
        // Frames 90 and 91 are left to play. When turn frame A or B ends, the matching 90 or 91
        // follows. Otherwise A or B is chosen by the sign of the wrapped difference between
        // roadAngle and headingAngle.
        if(this.car.isInCollisionAnim())
        {
            int currentAnimId = bodyAnim.getAnimation();
            if(currentAnimId == 90 || currentAnimId == 91)
                ;
            else
            if(currentAnimId == crashTurnAnimA || currentAnimId == crashTurnAnimB)
            {
                if(!bodyAnim.isActive())
                {
                    int endAnimId = 90;
                    if(currentAnimId == crashTurnAnimA)
                        endAnimId = 90;
                    else
                        endAnimId = 91;
                    bodyAnim.setAnimation(endAnimId, 16);
                }
            } else
            {
                short turnAnimId;
                if(FixedMath.wrapAngle(roadAngle - headingAngle) < 0)
                    turnAnimId = crashTurnAnimA;
                else
                    turnAnimId = crashTurnAnimB;
                bodyAnim.setAnimation(turnAnimId, 16);
            }
            bodyAnim.draw(graphics, carScreenX, carScreenY);
        } else
        {
            int orientationIndex = orientationFrame;
            // The effect is drawn under the car while flashing and for its first three loops, and
            // over the car after that (see below).
            if(collisionAnim.isActive() && flashing && collisionAnim.getFrameIndex() < 3)
                collisionAnim.draw(graphics, collisionX, collisionY);
            // Every layer table has nine entries, one per orientation frame from bucketOf.
            bodyAnim.setAnimation(bodyAnimIds[orientationIndex], 4);
            bodyAnim.draw(graphics, carScreenX, carScreenY);
            // Frames 0 and 8 have no exhaust layer. Exhaust is drawn only while the car boosts.
            if(orientationIndex != 0 && orientationIndex != 8)
            {
                exhaustEffect.setAnimation(exhaustAnimIds[orientationIndex], 4);
                if(this.car.isBoosting())
                    exhaustEffect.draw(graphics, carScreenX, carScreenY);
            }
            if(arrowSprite.isActive())
            {
                short arrowAnimId = iconIds[orientationIndex];
                if(arrowAnimId == -1)
                    arrowSprite.setVisible(false);
                else
                {
                    arrowSprite.setAnimation(arrowAnimId, 4);
                    arrowSprite.draw(graphics, carScreenX, carScreenY);
                }
            }
            if(dustEffect.isActive())
                dustEffect.draw(graphics, carScreenX, carScreenY);
            if(dustSprite.isActive())
            {
                short dustAnimId = iconIds[orientationIndex];
                dustSprite.setAnimation(dustAnimId, 4);
                dustSprite.draw(graphics, carScreenX, carScreenY);
            }
            if(driftIndicator != null && driftIndicator.isActive())
            {
                short driftIcons[] = idleIcons;
                // Cop mode always uses the level-3 table. Levels outside 0 to 3 keep
                // idleIcons.
                int iconLevel = canvas.isCopMode() ? 3 : canvas.getTrackSkin(canvas.getSelectedTrack());
                switch(iconLevel)
                {
                case 0: // '\0'
                    driftIcons = frameRowsA;
                    break;

                case 1: // '\001'
                    driftIcons = greenIcons;
                    break;

                case 2: // '\002'
                    driftIcons = warnIcons;
                    break;

                case 3: // '\003'
                    driftIcons = idleIcons;
                    break;
                }
                driftIndicator.setAnimation(driftIcons[orientationIndex], 4);
                driftIndicator.draw(graphics, carScreenX, carScreenY);
            }
            if(skidAnim.isActive())
            {
                short skidAnimId = lightIcons[orientationIndex];
                if(skidAnimId > -1)
                {
                    skidAnim.setAnimation(skidAnimId, 4);
                    skidAnim.draw(graphics, carScreenX, carScreenY);
                }
            }
            if(offRoadAnim.isActive())
            {
                short offRoadAnimId = extraIcons[orientationIndex];
                if(offRoadAnimId > -1)
                {
                    offRoadAnim.setAnimation(offRoadAnimId, 4);
                    offRoadAnim.draw(graphics, carScreenX, carScreenY);
                }
            }
            if(collisionAnim.isActive() && !flashing || collisionAnim.getFrameIndex() >= 3 && collisionAnim.isActive())
                collisionAnim.draw(graphics, collisionX, collisionY);
            Animation indicator = this.car.getSiren();
            if(indicator != null && indicator.isActive() && SpriteAnimData.findAnchor(spriteOffset, bodyAnim.getAnimation(), bodyAnim.getFrameIndex(), 0))
                indicator.draw(graphics, this.car.getScreenX() + spriteOffset[0], this.car.getScreenY() + spriteOffset[1]);
        }
    }

    private void drawOpponent(Graphics graphics, Car car)
    {
        if(car.hasFlag(1))
        {
            int carModel = car.getCarModel();
            int sizeIndex = sizeBucket(car.getScreenDepth());
            short carSpriteId = -1;
            if(car.getCarTypeId() != 7 && car.getCarTypeId() != 9)
                carSpriteId = canvas.getCarAccel(carModel);
            else
                carSpriteId = canvas.getCarBrakes(carModel);
            SpriteAnimData.drawFrame(graphics, carSpriteId, sizeIndex, car.getScreenX(), car.getScreenY());
            Animation indicator = car.getSiren();
            if(indicator != null)
            {
                if(carModel != 3)
                    return;
                short sirenAnimId = bottomTable[sizeIndex];
                int stateValue = car.getStateValue();
                if(stateValue != 1 && stateValue != 2)
                {
                    indicator.setAnimation(sirenAnimId, 4);
                    SpriteAnimData.findAnchor(spriteOffset, carSpriteId, sizeIndex, 0);
                    indicator.draw(graphics, car.getScreenX() + spriteOffset[0], car.getScreenY() + spriteOffset[1]);
                }
            }
        } else
        {
            boolean useAlternate = car.isAlternate();
            short partSpriteId = canvas.getPartTextId(car.getCarTypeId(), useAlternate);
            SpriteAnimData.drawFrame(graphics, partSpriteId, sizeBucket(car.getScreenDepth()), car.getScreenX(), car.getScreenY());
        }
    }


    /**
     * Layout draw types handled by drawLayer and anchors handled by drawAt.
     */
    private static final int DRAW_PREVIEW = 2;
    private static final int DRAW_LABELS = 6;

    private static final int VIEW_MINIMAP = 1;
    private static final int VIEW_COIN = 3;
    private static final int VIEW_OVERLAY = 4;
    private static final int VIEW_LAPS = 7;
    private static final int VIEW_LEGEND = 8;
    private static final int VIEW_ITEM_CURSOR = 16;

    private static final int VIEW_NITRO = 17;

    private static final short[] pursuitMeterFramesB = {169, 162, 155, 148, 204, 176, 183, 190, 197};


    private static short[] sinTable;

    

    private static int horizonRows = 14;

    /**
     * Constant factor of the sway term in computeLightTable.
     */
    private static final int halfScale = FixedMath.div(65536, FixedMath.mul(131, 4194304));

    

    private int offsetX;

    private int offsetY;

    private int offsetZ;

    /**
     * Camera height per track segment, interpolated from the cell values by loadTrack and read by
     * interpolatedPos and computeVisibleSegments.
     */
    private int[] bonusTable;


    private int scrollPos = 0;




    private int throttleValue;

    private boolean brakeRequested;

    private boolean dirtyFlag;

    /**
     * Prize money of the finished race, computed by hideHud.
     */
    private int raceCount;

    private boolean isPlayerCrashed;

    private static final TextBuffer placeholderText = new TextBuffer("XXX");

    /**
     * hideDelay restarts at 600 ms with each setHidden; hidden makes getItemFrame leave out item
     * 22.
     */
    private int hideDelay;

    private boolean hidden;

    // Draws cars and queued events interleaved, ordered by depth.
    private void paintSprites(Graphics g) {
        int carsLeft = 0;
        int nextSortedCarIndex = carWalkStart;
        int whistlesLeft = 0;
        int nextSortedWhistleIndex = eventWalkStart;
        int previousClipCut = 0;

        final Car[] spritesToRender = cars;

        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // carsLeft is how many cars the road walk passed, from carWalkStart back to carWalkIndex;
        // a walk that visited every car gives the full pool.
        if (carWalkStart >= 0) {
            carsLeft = carWalkStart - carWalkIndex;
            if (carsLeft <= 0) {
                carsLeft += spritesToRender.length;
            }
        }
        if (eventWalkStart >= 0) {
            // The event ring has a fixed size of 100, so eventRows needs at least 100 rows, each
            // with a depth value in column 6.
            whistlesLeft = eventWalkStart - eventWalkIndex;
            if (whistlesLeft <= 0) {
                whistlesLeft += 100;
            }
        }

        for (;;) {
            if (carsLeft <= 0 && whistlesLeft <= 0) {
                break;
            }

            int k;
            Car carToDraw = null;
            int whistleToDraw = -1;


            if (carsLeft > 0 && whistlesLeft > 0) {

                // While both rings hold items, a car goes first only if its getScreenDepth() is
                // strictly greater than the event's depth. On a tie the event is drawn first.
                int lateralPosition = eventRows[nextSortedWhistleIndex][6];

                k = (spritesToRender[nextSortedCarIndex].getScreenDepth() > lateralPosition) ? 1 : 0;
            } else {

                k = (whistlesLeft > 0) ? 0 : 1;
            }

            // Each ring steps backward with wraparound, so items come out far to near.
            if (k != 0) {
                carToDraw = spritesToRender[nextSortedCarIndex];
                --carsLeft;
                --nextSortedCarIndex;
                if (nextSortedCarIndex < 0) {
                    nextSortedCarIndex += spritesToRender.length;
                }
            } else {
                whistleToDraw = nextSortedWhistleIndex;
                --whistlesLeft;
                --nextSortedWhistleIndex;
                if (nextSortedWhistleIndex < 0) {
                    nextSortedWhistleIndex += 100;
                }
            }

            if (carToDraw != null) {
                // The clip is reset only when the clip cut differs from the previous car's,
                // and its height shrinks by that amount. Events drawn afterwards keep the last
                // car's clip.
                if (previousClipCut != carToDraw.getClipCut()) {
                    previousClipCut = carToDraw.getClipCut();
                    g.setClip(clipX, clipY, clipWidth, clipHeight - previousClipCut);
                }


                if (k == 0) {
                    continue;
                }

                // Inactive cars, and blinking cars in their hidden phase, still use up
                // their ring slot but are not drawn.
                if (!carToDraw.isActive()) {
                    continue;
                }


                if (carToDraw.isBlinking() && !carToDraw.isShown()) {
                    continue;
                }


                if (carToDraw.getCarTypeId() == 0) {
                    drawCar(g, carToDraw);
                    continue;
                }

                drawOpponent(g, carToDraw);
                continue;
            }

            if (whistleToDraw != -1) {
                drawQueuedEvent(g, whistleToDraw);
            }
        }
    }

    private int bucketOf(int value) {
        // Maps a signed angle difference to one of nine frames, 4 for straight, using thresholds
        // 1, 3, 7 and 11 times massScale / 32. A value of 5 units gives 6, and -5 units gives 2.
        byte bucket;

        if (value < -cursorX) {
            bucket = 0;
        } else if (value < -cellY) {
            bucket = 1;
        } else if (value < -cellX) {
            bucket = 2;
        } else if (value < -boardTop) {
            bucket = 3;
        } else if (value <= boardTop) {
            bucket = 4;
        } else if (value <= cellX) {
            bucket = 5;
        } else if (value <= cellY) {
            bucket = 6;
        } else if (value <= cursorX) {
            bucket = 7;
        } else {
            bucket = 8;
        }


        return bucket;
    }

    private final void onBucket(int slot, int cap, int i) {
    }

    private int sizeBucket(int slot) {
        // Eight sprite sizes by depth: beyond about 6.02 gives 0, the thresholds shrinking by
        // roughly 1.3 to 1.45 per step, and 0.94 or less gives 7.
        byte bucket;

        if (slot > 394723) {
            onBucket(slot, 394723, 0);
            bucket = 0;
        } else if (slot > 274006) {
            onBucket(slot, 274006, 1);
            bucket = 1;
        } else if (slot > 202309) {
            onBucket(slot, 202309, 2);
            bucket = 2;
        } else if (slot > 153288) {
            onBucket(slot, 153288, 3);
            bucket = 3;
        } else if (slot > 116523) {
            onBucket(slot, 116523, 4);
            bucket = 4;
        } else if (slot > 86966) {
            onBucket(slot, 86966, 5);
            bucket = 5;
        } else if (slot > 61800) {
            onBucket(slot, 61800, 6);
            bucket = 6;
        } else {
            onBucket(slot, -1, 7);
            bucket = 7;
        }

        return bucket;
    }

    private int interpolatedPos() {
        // Camera height at the car: the segment's bonusTable value, blended toward the next
        // segment over the last 5.0 before the segment ends, so 2.5 before the end adds half the
        // difference. The last segment blends toward entry 0.
        Grid t = cameraRig;
        int trackPos = car.getTrackPosition();
        int segIdx = t.getSegmentIndex(trackPos);

        int segEnd;
        int[] bonusTable = this.bonusTable;

        int nIdx = segIdx + 1;

        if (nIdx == t.getCount()) {
            segEnd = t.getLength();
        } else {
            segEnd = t.distanceAt(nIdx);
        }

        int delta = segEnd - trackPos;


        if (delta > 327680) {
            return bonusTable[segIdx];
        }

        int segWidth;

        if (segIdx == t.getCount() - 1) {
            segWidth = bonusTable[0] - bonusTable[segIdx];
        } else {
            segWidth = bonusTable[segIdx + 1] - bonusTable[segIdx];
        }

        int frac = FixedMath.div(327680 - delta, 327680);
        int offset = FixedMath.mul(segWidth, frac);
        return bonusTable[segIdx] + offset;
    }

    private int wrapDistance(int cumulative, int next) {
        // Forward distance from cumulative to next around the looped track: on a track of 100.0,
        // from 90.0 to 10.0 is 20.0.
        int distance = next - cumulative;
        if (distance < 0) {
            distance += cameraRig.getLength();
        }
        return distance;
    }

    /**
     * Scans only the first 30 cars, so cars must hold at least 30 entries. It keeps the largest
     * forward gap from viewTrackPos that does not exceed curvePoints[0]. Because the test is >=,
     * a later index wins a tie. Returns -1 when no car is in range.
     */
    private int nearestIndex() {
        int refPos;
        Car[] opponents;
        Grid t;
        int bestDist;
        int bestIdx;
        int maxRadius;
        Car opponent;
        int len;
        int gap;

        refPos = viewTrackPos;

        opponents = cars;
        t = cameraRig;
        bestDist = -1;
        bestIdx = -1;
        maxRadius = curvePoints[0];

        for (int i = 0; i < 30; i++) {
            opponent = opponents[i];
            len = opponent.getTrackPosition();
            gap = wrapDistance(refPos, len);

            if (gap <= maxRadius && gap >= bestDist) {

                bestDist = gap;
                bestIdx = i;
            }

        }
        return bestIdx;
    }

    private void queueDirty() {
        // Pushes state 48 once per race, guarded by crashed, except in the tutorial or for an
        // event type already completed.
        if (gameMode == MODE_TUTORIAL || canvas.hasCompletedEventOfType(gameMode) || crashed) {
            return;
        }
        crashed = true;
        flow.schedulePush(48);
    }

    public void onStateStart(int state) {


        // Pending input is cleared before any state is handled, including keys with no case.
        input.clearStyle();

        switch (state) {
            // 36 frees the previous race data and requests the backdrop.
            case 36:
                resetTraffic();
                canvas.requestBackdrop();
                break;
            // 39 switches nitro off for every car, starts the start overlay (phase 0, crashEffect
            // 226) and may push state 48.
            case 39:
                for (int i = carList.length - 1; i >= 0; i--) {
                    carList[i].setBoostActive(false);
                }


                carState = 0;
                checkpointTimer = 0;
                crashEffect.start(226, 16);
                queueDirty();
                break;
            // 40 schedules 37, which update turns into 38, and resets the race.
            case 40:
                flow.scheduleReplace(37);
                resetRace();
                break;
            // 41 asks for input bits 131072 to be cleared once a race state settles.
            case 41:
                setFlags(131072);
                queueDirty();
                break;
            // Result states: 42 with a pass, 43 without, 44 busted with isPlayerCrashed set; each
            // reports trophies and clears the controls.
            case 42:
                isPlayerCrashed = false;
                pushSettings();
                resetControls();

                if (gameMode == MODE_CORDON) {
                    showMessageId(243, true);
                }
                break;
            case 43:
                isPlayerCrashed = false;
                pushSettings();
                resetControls();

                if (gameMode == MODE_PURSUIT) {
                    showMessageId(242, true);
                } else if (gameMode == MODE_KNOCKOUT) {
                    showMessageId(235, true);
                }
                break;
            case 44:
                isPlayerCrashed = true;
                pushSettings();
                resetControls();
                showMessageId(230, true);
                canvas.progressTrophy(2097152, 1);
                break;
            // 45 to 47 record the result through hideHud.
            case 45:
            case 46:
            case 47:
                hideHud();
                break;
        }

    }

    public void onStatePop(int state) {
        // The HUD is hidden only when at most one state remains on the stack.
        int keyCount = flow.getStackSize();
        setHidden(keyCount <= 1);
    }

    public void onStateOnTop(int state) {
        int k = flow.getLayoutIndex(state);
        switch (k) {
            case 19:
            // These three layouts are drawn without the flow's buffer. Every other layout uses it.
            case 24:
            case 35:


                flow.setBuffered(false);
                return;
        }


        flow.setBuffered(true);
    }

    public void onStateSettled(int state) {
        // Any menu state shows the HUD again, and state 51 sets inputSeen so paintOverlay draws
        // the view once under it.
        int index;

        index = flow.getMenuIndex(state);
        if (index != -1) {
            setHidden(false);
        }

        if (state == 51) {
            inputSeen = true;
        }
    }

    public void onStateLeave(int state) {
    }

    public void onAnimationEnd(int state) {
    }

    public int getIntroTransition(int state) {
        switch (state) {
            case 36:
                return -4;
            case 37:
            case 39:
            case 41:
                return -1;
            // State 51 yields -1 once per brakeRequested, and the flag is cleared here. Later
            // calls fall through to -2.
            case 51:
                if (brakeRequested) {
                    brakeRequested = false;
                    return -1;
                }

                break;
        }

        return -2;
    }

    public int getOutroTransition(int state) {
        // A pending scene switch overrides every state.
        if (flow.isScenePending()) {
            return -5;
        }
        switch (state) {
            case 37:
            case 39:
            case 41:
            case 54:
            case 55:
                return -1;
        }

        return -3;
    }

    public boolean isActive(int state) {
        return false;
    }

    public void onStateEvent(int event) {
    }

    public void onMenuEvent(int event) {
        setHidden(true);
    }

    private TextBuffer buildPrimaryLabel(TextBuffer s) {
        // Title text for the confirm states 54 to 56; any other state asks for text -1.
        int field = -1;

        switch (flow.getCurrentState()) {
            case 54:
                field = 46;
                break;

            case 55:
                field = 197;
                break;

            case 56:
                field = 51;
                break;
        }

        return input.getText(field);
    }

    private TextBuffer buildSecondaryLabel(TextBuffer s) {


        switch (flow.getCurrentState()) {
            case 54:
            case 55:
                return input.getText(204);

            case 56:
                return input.getText(47);
        }


        return placeholderText;
    }

    // Text 103: the lap under way out of lapTotal laps, as "n/total".
    private TextBuffer buildHeaderText(TextBuffer s) {
        int lap = car.getWaypointCount() + 1;
        if (lap < 1) {
            lap = 1;
        } else if (lap > lapTotal) {
            lap = lapTotal;
        }
        return s.append(lap).append(slashText).append(lapTotal);
    }

    // Mode 1 lap message: template 189 with the lap now started.
    private TextBuffer buildIndexLabel() {
        TextBuffer label = input.nextBuffer();
        int[] values = BufferPool.getDefault().getIntBuffer(1);
        values[0] = car.getWaypointCount() + 1;
        input.formatTemplate(label, input.getText(189), values);
        BufferPool.getDefault().releaseIntBuffer(values);
        return label;
    }

    // Text 105: the points of the last action, signed, while they are shown.
    private TextBuffer buildPressLabel(TextBuffer s) {
        if (eventTimer > 0) {
            if (pendingBonus > 0) {
                s.append("+");
            }
            s.append(pendingBonus);
        }
        return s;
    }

    // Text 106: the last action's text (cancelText, "\0" then the text) with its points.
    private TextBuffer selectCancelText(TextBuffer s) {
        if (eventTimer > 0 && cancelText != null) {
            int[] values = BufferPool.getDefault().getIntBuffer(1);
            values[0] = pendingBonus;
            input.formatTemplate(s, cancelText, values);
            BufferPool.getDefault().releaseIntBuffer(values);
        }
        return s;
    }

    public TextBuffer getItemText(int id) {
        // Supplies layout text by item id; ids without a case go to buildCodeText.
        TextBuffer s;
        s = input.nextBuffer();

        if (id == 101) {
            TextBuffer buf;
            int oh;
            oh = car.getTrackPart();
            oh >>= 12;
            input.appendInt(oh);
            s.append(" ");

            if (canvas.isMetric()) {
                buf = input.getText(219);
                input.appendBuffer(buf);
            } else {
                buf = input.getText(220);
                input.appendBuffer(buf);
            }

        } else if (id == 103) {
            return buildHeaderText(s);
        } else if (id == 168) {

            // 168: sprint progress as a whole percent, progress × 100.0 >> 16, so half the track
            // shows 50%.
            switch (gameMode) {
                case MODE_SPRINT:
                    int perc;
                    perc = getRaceProgress();
                    perc = FixedMath.mul(perc, 6553600);
                    perc >>= 16;
                    s.append(perc);
                    s.append("%");
                    break;
                default:
                    return s.append("");
            }
        } else if (id == 153) {
            if (computeTierLevel() != -1) {
                s = canvas.getGoalText(computeTierLevel(), s);
            }
        } else if (id == 104) {
            input.appendInt(steerValue + throttleValue);
        } else if (id == 106) {
            s = selectCancelText(s);
        } else if (id == 105) {
            s = buildPressLabel(s);
        } else if (id == 107) {
            s = rpmMeter;
        } else {
            if (id == 169) {
                return primaryText;
            }
            if (id == 157) {
                // This uses the same rule as drawAt cases 20 and 21. Outside mode 7 the count
                // shows only in cop mode; in mode 7, only once tutorialState exceeds 23.
                // A count of zero or less shows nothing.
                if ((gameMode == MODE_TUTORIAL || !canvas.isCopMode()) && (gameMode != MODE_TUTORIAL || tutorialState <= TUTORIAL_STATE_COP_TIME)) {
                    s.append("");
                } else if (endTime > 0) {
                    s.append("x");
                    s.append(endTime);
                } else {
                    s.append("");
                }


            } else if (id == 158) {
                if ((gameMode == MODE_TUTORIAL || !canvas.isCopMode()) && (gameMode != MODE_TUTORIAL || tutorialState <= TUTORIAL_STATE_COP_TIME)) {
                    s.append("");
                } else if (startTime > 0) {
                    s.append("x");
                    s.append(startTime);
                } else {
                    s.append("");
                }


            } else if (id == 140) {
                return s.append(input.getText(194));

            } else if (id == 147) {


                canvas.formatTime(computeDisplayTime(), 0, s);

            } else if (id == 141) {
                return s.append(input.getText(193));

            } else if (id == 148) {


                // 148: star text by tier, text 6 when there is none.
                byte noStars;
                noStars = computeTierLevel();

                if (noStars == 3) {
                    s = input.getText(120);
                } else if (noStars == 2) {
                    s = input.getText(119);
                } else if (noStars == 1) {
                    s = input.getText(118);
                } else {
                    s = input.getText(6);
                }


            } else if (id == 142) {


                switch (gameMode) {
                    case MODE_SPRINT:
                    case MODE_CIRCUIT:
                    case MODE_KNOCKOUT:
                    case MODE_ESCAPE:
                    case MODE_PURSUIT:
                    case MODE_CORDON:
                        s.append(input.getText(187));
                        break;
                    case MODE_SPEED_TRAP:
                        s.append(input.getText(188));
                        break;
                }

            } else if (id == 149) {

                switch (gameMode) {
                    case MODE_SPRINT:
                    case MODE_CIRCUIT:
                    case MODE_KNOCKOUT:
                    case MODE_ESCAPE:
                    case MODE_PURSUIT:
                    case MODE_CORDON:
                        // 149: top speed in the chosen unit, or the camera sum in a speed trap.
                        int pos = car.getPeakSpeed();
                        pos >>= 12;
                        pos = canvas.convertDistance(pos);
                        input.appendInt(pos);
                        input.appendString(" ");
                        if (canvas.isMetric()) {
                            s.append(input.getText(219));
                        } else {
                            s.append(input.getText(220));
                        }

                        break;
                    case MODE_SPEED_TRAP: {
                        TextBuffer diffText;
                        diffText = input.nextBuffer();
                        int mValue;
                        mValue = sumCameraSpeeds();
                        mValue = canvas.convertDistance(mValue);
                        canvas.formatNumber(mValue, false, diffText);
                        s.append(diffText);
                        s.append(" ");
                        if (canvas.isMetric()) {
                            s.append(input.getText(219));
                        } else {
                            s.append(input.getText(220));
                        }
                    }
                    break;
                }

            } else if (id == 143) {


                switch (gameMode) {
                    case MODE_CIRCUIT:
                    case MODE_KNOCKOUT:
                        s.append(input.getText(176));
                        break;
                    default:

                        s.append("");
                        break;
                }

            } else if (id == 150) {


                switch (gameMode) {
                    case MODE_CIRCUIT:
                    case MODE_KNOCKOUT:
                        canvas.formatTime(bestLapTime, 0, s);
                        break;
                    default:

                        s.append("");
                        break;
                }
            } else if (id == 144) {


                switch (gameMode) {
                    case MODE_SPRINT:
                    case MODE_CIRCUIT:
                    case MODE_SPEED_TRAP:
                    case MODE_KNOCKOUT:
                    case MODE_ESCAPE:
                        s.append(input.getText(185));
                        break;
                    case MODE_PURSUIT:
                    case MODE_CORDON:
                        s.append(input.getText(186));
                        break;
                }

            } else if (id == 151) {


                switch (gameMode) {
                    case MODE_SPRINT:
                    case MODE_CIRCUIT:
                    case MODE_SPEED_TRAP:
                    case MODE_KNOCKOUT:
                    case MODE_ESCAPE:
                    case MODE_PURSUIT:
                    case MODE_CORDON:
                        canvas.formatMoney(distance2, s);
                        break;
                    default:

                        break;
                }

            } else if (id == 145) {


                switch (gameMode) {
                    case MODE_SPRINT:
                    case MODE_CIRCUIT:
                    case MODE_SPEED_TRAP:
                    case MODE_KNOCKOUT:
                    case MODE_ESCAPE:
                    case MODE_PURSUIT:
                    case MODE_CORDON:
                        s.append(input.getText(184));
                        break;
                }

            } else if (id == 152) {


                switch (gameMode) {
                    case MODE_SPRINT:
                    case MODE_CIRCUIT:
                    case MODE_SPEED_TRAP:
                    case MODE_KNOCKOUT:
                    case MODE_ESCAPE:
                    case MODE_PURSUIT:
                    case MODE_CORDON:
                        canvas.formatMoney(raceCount, s);
                        break;
                    default:

                        break;
                }

            } else if (id == 146) {


                // 146: the record text when the stars or the best time improved on the event's
                // earlier values, and never after a bust.
                if (isPlayerCrashed) {
                    return s.append("");
                }
                switch (gameMode) {
                    case MODE_SPRINT:
                    case MODE_CIRCUIT:
                    case MODE_SPEED_TRAP:
                    case MODE_KNOCKOUT:
                    case MODE_PURSUIT:
                        if (canvas.getEventStars(canvas.getActiveEvent()) > canvas.lastEventStars) {
                            return s.append(input.getText(183));
                        } else if (canvas.getBestTime(canvas.getActiveEvent()) < canvas.lastBestTime) {
                            return s.append(input.getText(183));
                        }
                        break;
                    case MODE_ESCAPE:
                    case MODE_CORDON:
                        if (canvas.getEventStars(canvas.getActiveEvent()) > canvas.lastEventStars) {
                            return s.append(input.getText(183));
                        }
                        break;
                }
                return s.append("");
            } else if (id == 159) {

                if (computeTierLevel() == -1) {
                    s.append(input.getText(191));
                } else {
                    s.append(input.getText(192));
                }
            } else {
                s = buildCodeText(id, s);
            }
        }
        return s;
    }

    private TextBuffer buildCodeText(int id, TextBuffer s) {
        // Fallback text ids; unknown ids go to canvas.getDynamicText. Case 86 shows the race
        // position: 0 to 2 use texts 178 to 180, others the number position + 1.
        switch (id) {
            case 67:
                s = canvas.formatBar(frameIndex, s);
                return s;

            case 86:
                int gearCount = car.getGearCount();
                switch (gearCount) {
                    case 0:
                        input.appendBufferById(178);
                        break;
                    case 1:
                        input.appendBufferById(179);
                        break;
                    case 2:
                        input.appendBufferById(180);
                        break;
                    default:
                        input.appendInt(gearCount + 1);
                        break;
                }
                return s;
            case 66:
                return input.formatInto(s);
            case 109:
            case 97:
                if (tutorialState != TUTORIAL_STATE_NONE) {
                    input.appendBufferById(78);
                }
                break;

            default:
                return canvas.getDynamicText(id, s);


            case 113:
                if (flow.getCurrentState() == 48) {
                    input.appendBufferById(78);
                } else {
                    s = buildSecondaryLabel(s);
                }
                break;

            case 112:
                if (flow.getCurrentState() == 48) {
                    input.appendBufferById(getStateIcon());
                } else if (flow.getCurrentState() == 54 || flow.getCurrentState() == 55 || flow.getCurrentState() == 56) {
                    s = buildPrimaryLabel(s);
                }
                break;

            case 108:
                if (gameMode == MODE_TUTORIAL) {
                    s = input.getText(213);
                } else {
                    s = input.getText(47);
                }
                return s;

            case 88:
                s = input.getText(194);
                return s;

            case 100:
                byte score = getThrottleCode();
                GameCanvas.appendRating(score, s);
                break;

            case 110:
            case 96:
                if (tutorialState != TUTORIAL_STATE_NONE) {
                    input.appendBufferById(getStateIcon());
                }
                break;
            case 92:
                input.appendInt(weatherTimer);
                break;

            case 89:
                if (canvas.isCareerMode()) {
                    int raceCount = this.raceCount;
                    canvas.formatMoney(raceCount, s);
                }
                break;

            case 93:
                this.canvas.formatTimeOrNone(bestLapTime, s);
                break;

        }
        return s;
    }

    private void pushSettings() {
        // Reports the selected car and, outside quick races, the odometer and left-side distance
        // to their trophies.
        if (canvas.isCareerMode()) {
            canvas.progressTrophy(1048576, canvas.getSelectedCarIndex());
        }


        if (!canvas.isQuickRace()) {
            canvas.progressTrophy(128, car.getOdometer());
            canvas.progressTrophy(262144, car.getLeftSideDistance());
        }
    }

    private void setHidden(boolean hide) {
        hideDelay = 600;
        hidden = hide;
    }

    public int getItemFrame(int item) {
        int state = flow.getCurrentState();

        // Returns -1 to leave the item image out and 0 to draw its first frame.
        switch (item) {
            case 18:

                if (!input.canScroll(-1)) {
                    return -1;
                }
                break;
            case 19:

                if (!input.canScroll(1)) {
                    return -1;
                }
                break;
            case 21:

                // Item 21 is drawn only while the current state is 41, 39 or 49.
                if (state != 41) {

                    if (state != 39) {

                        if (state != 49) {
                            return -1;
                        }
                    }
                }
                break;
            case 26:

                if (gameMode != MODE_TUTORIAL) {
                    if (canvas.isCareerMode()) {
                        break;
                    }
                }
                return -1;
            case 25:

                if (gameMode == MODE_TUTORIAL) {
                    return -1;
                }
                break;
            case 22:

                if (hidden) {
                    return -1;
                }
                break;
            case 3:

                if (isVisible(19)) {
                    return -1;
                }
                break;
        }
        return 0;
    }

    public void drawLayer(Graphics g, int type, int x, int y, int col, int row) {
        // Type 2 draws the track map into the given rect; type 6 lays out text lines.
        switch (type) {
            case DRAW_PREVIEW:
                drawPreview(g, x, y, col - x, row - y);
                break;

            case DRAW_LABELS:
                input.updateLayout(x, y, col, row, 26);
                break;
        }
    }

    /**
     * Layout type 2: the track map with a dot per car (Car.updateColors places them), fitted into
     * the rect. The outline is sampled once along the centre line with a tracker of its own.
     */
    private void drawPreview(Graphics g, int x, int y, int w, int h) {
        final Grid rig = cameraRig;
        if (frameIndex < 100 || rig.getLength() <= 0) {
            return;
        }
        // Built once: 64 outline samples, a white polyline and one dot per pool car; the scale
        // fits the outline's bounds into the rect less 2 pixels each side.
        if (dashboard == null) {
            final int lane = rig.getLane();
            final short[] outline = new short[64 << 1];
            for (int i = 0; i < 64; ++i) {
                // Widening to long keeps length × i in range before the division.
                rig.setTrackPosition(lane, (int) ((long) rig.getLength() * i / 63));
                final int[] v = rig.getLaneValues(lane);
                outline[i << 1] = (short) (v[0] >> 16);
                outline[(i << 1) + 1] = (short) (v[2] >> 16);
            }
            dashboard = new SceneNode();
            dashboard.setPolylines(new short[][] {outline}, null);
            dashboard.setColor(16777215);
            for (int i = 0; i < carList.length; ++i) {
                final SceneNode dot = carList[i].getCarPaint();
                dot.setMarkerSize(3);
                dashboard.addChild(dot);
            }
            camera2 = new Camera();
            int minX = outline[0], maxX = minX, minZ = outline[1], maxZ = minZ;
            for (int i = 2; i < outline.length; i += 2) {
                minX = Math.min(minX, outline[i]);
                maxX = Math.max(maxX, outline[i]);
                minZ = Math.min(minZ, outline[i + 1]);
                maxZ = Math.max(maxZ, outline[i + 1]);
            }
            // Math.max(1, ...) keeps a flat outline from dividing by zero.
            mapScale = Math.min(((w - 4) << 16) / Math.max(1, maxX - minX), ((h - 4) << 16) / Math.max(1, maxZ - minZ));
            mapCenterX = (minX + maxX) >> 1;
            mapCenterZ = (minZ + maxZ) >> 1;
        }
        final Camera view = camera2;
        // The camera moves to the rect centre, scales, then shifts the outline's centre to the
        // origin, so the map is centred in the rect.
        view.setIdentity();
        view.translate((x + (w >> 1)) << 16, (y + (h >> 1)) << 16);
        view.scale(mapScale, mapScale);
        view.translate(-mapCenterX << 16, -mapCenterZ << 16);
        g.setClip(x, y, w, h);
        dashboard.draw(g, view);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public void drawAt(Graphics g, int anchor, int x, int y) {
        // Draws a layout anchor: 1 is the race view with its overlays and the rest are HUD pieces;
        // anchors 20 and 21 show the cop tool icons in cop mode or late in the cop tutorial.
        switch (anchor) {
            case VIEW_MINIMAP:
                paintOverlay(g);
                break;

            case VIEW_COIN:
                canvas.drawBackdrop(g, true);
                break;

            case VIEW_OVERLAY:
                drawHeatGauge(g, x, y);
                break;

            case VIEW_LEGEND:
                drawWarning(g, x, y);
                break;

            case VIEW_LAPS:
                drawEnergyBar(g, x, y);
                break;

            // The item cursor is drawn only in a speed trap.
            case VIEW_ITEM_CURSOR:
                if (gameMode == MODE_SPEED_TRAP) {
                    drawCameraProgress(g, x, y);
                }
                break;

            case VIEW_NITRO:
                // The item list is drawn only in a knockout.
                switch (gameMode) {
                    case MODE_KNOCKOUT:
                        drawRacersLeft(g, x, y);
                        break;
                }

                break;

            case 18:
                drawCursorIcon(g, x, y);
                break;

            case 20:

                if (gameMode != MODE_TUTORIAL && canvas.isCopMode() || gameMode == MODE_TUTORIAL && tutorialState > TUTORIAL_STATE_COP_TIME) {
                    SpriteAnimData.drawFrame(g, 278, 0, x, y);
                }
                break;

            case 21:

                if (gameMode != MODE_TUTORIAL && canvas.isCopMode() || gameMode == MODE_TUTORIAL && tutorialState > TUTORIAL_STATE_COP_TIME) {
                    SpriteAnimData.drawFrame(g, 261, 0, x, y);
                }
                break;

            case 23:
                switch (gameMode) {
                    case MODE_SPRINT:
                        SpriteAnimData.drawFrame(g, 279, 0, x, y);
                        break;
                }

                break;

            case 31:
                drawPursuitHud(g, x, y);
                break;

            case 32:
                drawPlaceholder(g, x, y);
                break;
        }

    }

    /**
     * The HUD bars share the garage's look: a black frame and 5x3 segments, lit or dim.
     */
    private static void drawSegments(Graphics g, int x, int y, int count, int lit) {
        g.setColor(0);
        // Six pixels per segment: four segments make a frame 25 pixels wide.
        g.fillRect(x - 1, y - 1, count * 6 + 1, 5);
        for (int seg = 0; seg < count; ++seg) {
            g.setColor(seg < lit ? 5089957 : 5006701);
            g.fillRect(x + seg * 6, y, 5, 3);
        }
    }

    // One segment per cop chasing the player.
    private void drawHeatGauge(Graphics g, int x, int y) {
        drawSegments(g, x, y, MAX_CARS, getSpriteCount());
    }

    // Blinks while the chase target is within range.
    private void drawWarning(Graphics g, int x, int y) {
        if (modeActive && (blinkClock / 250 & 1) == 0) {
            g.setColor(16711680);
            g.fillRect(x, y, 7, 7);
        }
    }

    // Nitro energy, 0 to 100.0 over 25 pixels; blinks for blinkTimer after a change.
    private void drawEnergyBar(Graphics g, int x, int y) {
        g.setColor(0);
        g.fillRect(x - 1, y - 1, 27, 5);
        if (blinkTimer <= 0 || (blinkTimer / 125 & 1) == 0) {
            g.setColor(5089957);
            g.fillRect(x, y, (boostLevel >> 16) / 4, 3);
        }
    }

    // Speed cameras: passed ones lit, the next one blinking with cameraBlink.
    private void drawCameraProgress(Graphics g, int x, int y) {
        final int[] passed = camerasPassed;
        if (passed == null) {
            return;
        }
        int lit = 0;
        // Counts passed cameras from the first up to the first unpassed one.
        while (lit < passed.length && passed[lit] > 0) {
            ++lit;
        }
        drawSegments(g, x, y, passed.length, cameraBlink > 0 ? lit + 1 : lit);
    }

    // Knockout: the racers still in the race out of all racers.
    private void drawRacersLeft(Graphics g, int x, int y) {
        if (historyEntries != null) {
            drawSegments(g, x, y, historyEntries.length, racersLeft);
        }
    }

    // The continue cursor, shown for the cooldown that resetCooldown starts at the finish.
    private void drawCursorIcon(Graphics g, int x, int y) {
        if (cursorCd >= 0) {
            g.setColor(16777215);
            g.fillTriangle(x, y, x, y + 8, x + 5, y + 4);
        }
    }

    public boolean isVisible(int id) {
        // Only id 19 is reported hidden; getItemFrame uses it for item 3.
        switch (id) {
            case 19:
                return false;
        }

        return true;
    }

    public void setParam(int id, short value) {

        switch (id) {
            case 44:
                playBeepSound();
                break;

            case 45:
                boolean flag;
                flag = canSteer();

                if (flag) {
                    restartRace();
                } else {
                    flow.schedulePush(55);

                }
                break;
            case 46:
                canvas.saveGameData();
                restartRace();
                break;

            case 7:
                input.scrollLines(1);
                break;

            case 8:
                input.scrollLines(-1);
                break;

            case 14:
                canvas.toggleMusic();
                setHidden(false);
                break;

            case 15:
                flag = canvas.isHelpOn();
                canvas.setHelpOn(!flag);
                setHidden(false);
                break;

            case 16:
                flag = canvas.isVibrationOn();
                canvas.setVibrationOn(!flag);
                setHidden(false);
                break;
        }

    }

    
    public static final Matrix4 matrix = new Matrix4();

    private static int fixedBase = 917504;
    private static int slotCount = 11;


    private int distanceValue;

    /**
     * Per-cell curve value and model key read by loadTrack; bonusTable is interpolated from
     * curveTable.
     */
    private int[] curveTable;
    private int[] heightTable;
    private int trackMarker;

    /**
     * Counts up while the player leads and down while behind, starting again from 0 on each
     * change.
     */
    private int leadTimer;
    private static int keyCooldown;
    private static int scrollLimit;

    /**
     * Target position of the roadblock lesson, 10.0 past the placed block.
     */
    private int laneOffset;


    /**
     * Player position when the current boost started; updateEngine compares it to count cars
     * passed.
     */
    private int boostStart;
    private int penaltyTimer;
    private Grid cameraRigUnusedPlaceholder;
    private int gripBase;
    /**
     * Per-gear tables from initRoadTables, sized by the tuned gear count.
     */
    private int[] laneX;
    private int[] laneY;
    private static int[][] matrixCache = new int[4][4];
    /**
     * Input bits to clear once a race or result state is reached, set by setFlags.
     */
    private int courseType;

    /**
     * Kind 4 and 5 pieces plus the event's four rival counts, set by loadTrack.
     */
    private int bonusValue;

    private boolean isSoundOn;

    private void loadTrack(short trackId) throws IOException {
        // Reads the track resource: per cell a transform (position, y rotation, mirror flag),
        // model key, curve value and scenery bits. Each model's route parts go into cameraRig in
        // world space and its bounds become the cell's box. Then the rig is built, camera heights
        // interpolated, and pieces read and mapped to cells; a mirrored event flips x and swaps
        // paired piece kinds.
        ResourceLoader loader = canvas.getLoader();
        Grid rig = cameraRig;
        int[] buf = coordBuf;
        int[][] cache = matrixCache;
        rig.clear();
        InputStream stream = loader.openResourceStream(trackId);
        DataInputStream in = new DataInputStream(stream);

        cellCount = in.readByte();
        curveTable = new int[cellCount];
        ghostFlags = new short[cellCount];
        heightTable = new int[cellCount];
        int flipValue = canvas.getEventDirection(canvas.getActiveEvent());
        boolean mirrorX = flipValue == 1;
        int mirrorValue = canvas.getEventWeather(canvas.getActiveEvent());
        int mirrorY = mirrorValue == 1 ? 1 : 0;
        effectPool = new Geometry[cellCount];
        Matrix4 work = matrix;
        for (int cell = 0; cell < cellCount; cell++) {
            int carX_ = in.readInt();
            int carZ_ = in.readInt();
            short ry  = in.readShort();
            byte  fg  = in.readByte();
            int   rev = (fg & 1) != 0 ? 1 : 0;
            short modelKey = Commands.lookupTable[in.readShort()];
            heightTable[cell] = modelKey;
            work.reset();
            GameCanvas.translate(work, carX_, 0, carZ_);
            if (rev != 0) {
                GameCanvas.scale(work, -65536, 65536, 65536);
            }
            GameCanvas.rotate(work, -(ry << 16), 0, 65536, 0);
            curveTable[cell] = in.readInt();
            ghostFlags[cell]   = in.readShort();
            int flagBase = 0;
            int[][] parts = canvas.getRouteSegments(modelKey);
            for (int p = 0; p < parts.length; p++) {
                System.arraycopy(parts[p], 0, buf, 0, 3);
                // w = 1.0 lets the transform's translation apply to the point.
                buf[3] = 65536;
                GameCanvas.transform(work, buf);
                int partScale = parts[p][3];
                if (rev != 0) partScale = -partScale;
                if (mirrorY != 0) {
                    buf[0] = -buf[0];
                    partScale = -partScale;
                }
                if (mirrorX) partScale = -partScale;
                rig.addPart(buf[0], buf[1], buf[2], partScale, fg | flagBase, cell);
            }
            int[] bounds = canvas.getTrackInfo(modelKey);
            // The four corners of the model's bounds, as points with w = 1.0.
            cache[0][0] = bounds[0]; cache[0][1] = 0; cache[0][2] = bounds[1]; cache[0][3] = 65536;
            cache[1][0] = bounds[0]; cache[1][1] = 0; cache[1][2] = bounds[3]; cache[1][3] = 65536;
            cache[2][0] = bounds[2]; cache[2][1] = 0; cache[2][2] = bounds[1]; cache[2][3] = 65536;
            cache[3][0] = bounds[2]; cache[3][1] = 0; cache[3][2] = bounds[3]; cache[3][3] = 65536;
            GameCanvas.transform(work, cache[0]);
            GameCanvas.transform(work, cache[1]);
            GameCanvas.transform(work, cache[2]);
            GameCanvas.transform(work, cache[3]);

            if (mirrorY != 0) {
                cache[0][0] = -cache[0][0];
                cache[1][0] = -cache[1][0];
                cache[2][0] = -cache[2][0];
                cache[3][0] = -cache[3][0];
            }

            effectPool[cell] = new Geometry();
            int minX = Math.min(Math.min(cache[0][0], cache[1][0]), Math.min(cache[2][0], cache[3][0]));
            int minZ = Math.min(Math.min(cache[0][2], cache[1][2]), Math.min(cache[2][2], cache[3][2]));
            int maxX = Math.max(Math.max(cache[0][0], cache[1][0]), Math.max(cache[2][0], cache[3][0]));
            int maxZ = Math.max(Math.max(cache[0][2], cache[1][2]), Math.max(cache[2][2], cache[3][2]));
            effectPool[cell].setBounds(minX, minZ, maxX, maxZ);
        }
        collectGarbageSafe();
        // The rig is built as a loop unless track flag 2 (point-to-point) is set.
        rig.build((trackFlags & 2) == 0, mirrorX);

        int segmentCount = rig.getCount();
        bonusTable = new int[segmentCount];
        int lastSeg = -1;
        int nextSeg = -1;
        int runLength = 0;
        int runIndex = 0;
        // bonusTable ramps linearly across each run of segments sharing a cell, from that cell's
        // value toward the next cell's: a run of 4 from 1.0 to 2.0 gives 1.0, 1.25, 1.5 and 1.75.
        for (int s = 0; s < segmentCount; s++) {

            if (lastSeg != rig.cellAt(s)) {
                lastSeg   = rig.cellAt(s);
                nextSeg = (lastSeg + 1) % cellCount;
                runIndex     = 0;
                runLength   = 0;
                int j = s;
                // The run length is counted once at the start of each run.
                while (j < segmentCount && lastSeg == rig.cellAt(j)) { j++; runLength++; }
            }

            int step = FixedMath.div(curveTable[nextSeg] - curveTable[lastSeg], runLength << 16);
            bonusTable[s] = curveTable[lastSeg] + step * runIndex;
            runIndex++;
        }
        short pieceCount = in.readShort();
        int[] point      = coordBuf;
        int[] xs     = new int[pieceCount];
        int[] ys     = new int[pieceCount];
        byte[] kinds = new byte[pieceCount];
        short[] zones = new short[pieceCount];
        boolean[] blocked   = new boolean[pieceCount];
        for (int piece = 0; piece < pieceCount; piece++) {
            int px = in.readInt();
            int pz = in.readInt();
            kinds[piece] = (byte) Commands.lookupTable[in.readShort()];
            if (mirrorY != 0) {
                px = -px;
                if      (kinds[piece] == 11) kinds[piece] = 12;
                else if (kinds[piece] == 12) kinds[piece] = 11;
                if      (kinds[piece] == 13) kinds[piece] = 14;
                else if (kinds[piece] == 14) kinds[piece] = 13;
            }
            if (mirrorX) {
                if      (kinds[piece] == 13) kinds[piece] = 14;
                else if (kinds[piece] == 14) kinds[piece] = 13;
            }
            byte zone = findCellAt(px, pz);
            if (zone != -1) {
                zones[piece] = zone;
                rig.locate(point, px, pz, zone, mirrorX);
                xs[piece] = point[0];
                ys[piece]    = point[1];
                if (mirrorY != 0 && (kinds[piece] == 11 || kinds[piece] == 12)) {
                    xs[piece] = -xs[piece];
                }
                blocked[piece] = false;
            }
        }
        in.close();
        pieceXs = xs;
        pieceYs = ys;
        pieceCells = zones;
        pieceKinds = kinds;
        pieceSpawned = blocked;
        int startPos = 0;
        int trackLength = rig.getLength();
        // Point-to-point tracks run from the start piece (kind 18) to the finish piece (kind 19),
        // and only one lap.
        if ((trackFlags & 2) != 0) {
            int startLane = GameCanvas.indexOf(18, pieceKinds);
            GameCanvas.assertTrue(startLane != -1, "no start line in point-to-point track");
            startPos = pieceYs[startLane];
            int finishLane = GameCanvas.indexOf(19, pieceKinds);
            GameCanvas.assertTrue(finishLane != -1, "no finish line in point-to-point track");
            trackLength = pieceYs[finishLane];
            GameCanvas.assertTrue(lapTotal == 1, "only one lap for point to points!");
            lapTotal = 1;
        }
        fuelValue = startPos;
        bottomSlot = trackLength;
        // Speed traps list their camera pieces (kind 21) in file order.
        if (gameMode == MODE_SPEED_TRAP) {
            int cameraCount = GameCanvas.count(21, pieceKinds);
            GameCanvas.assertTrue(cameraCount > 0, "argh! No cameras!");
            if (cameraCount > 0) {
                cameraSections = new int[cameraCount];
                int prevLane = -1;
                for (int cam = 0; cam < cameraCount; cam++) {
                    int lane = GameCanvas.indexOf(21, pieceKinds, prevLane + 1);
                    GameCanvas.assertTrue(lane != -1, "argh! No cameras!");
                    prevLane = lane;
                    cameraSections[cam] = prevLane;
                }
                camerasPassed = new int[cameraCount];
                cameraSpeeds = new int[cameraCount];
            }
        }
        bonusValue = 0;
        for (int lane = 0; lane < pieceKinds.length; lane++) {
            if (pieceKinds[lane] == 4 || pieceKinds[lane] == 5) {
                bonusValue++;
            }
        }
        bonusValue += this.canvas.getRivalCar1(this.canvas.getActiveEvent());
        bonusValue += this.canvas.getRivalCar2(this.canvas.getActiveEvent());
        bonusValue += this.canvas.getRivalCar3(this.canvas.getActiveEvent());
        bonusValue += this.canvas.getRivalCar4(this.canvas.getActiveEvent());
    }

    public Geometry getSection(int index) {
        return effectPool[index];
    }

    private final void initRoadTables() {
        // Reads the tuned handling values: gripScale = 1 / handling, dragCoef = acceleration ×
        // 0.7, plus the steering range and return rate. The orientation thresholds become 1, 3, 7
        // and 11 times massScale / 32.
        Car car = this.car;

        gripBase = canvas.getTunedHandling();
        gripScale = FixedMath.div(0x00010000, gripBase);
        dragCoef = canvas.getTunedAccel();
        massScale = canvas.getTunedUpgrade();
        scoreDelta = canvas.getTunedBrake();
        dragCoef = FixedMath.mul(dragCoef, 45875);
        int half = massScale >> 5;
        boardTop = half;
        cellX = boardTop + (half << 1);
        cellY = cellX + (half << 2);
        cursorX = cellY + (half << 2);

        // laneX starts with two zeroes and then follows the rpm table two gears behind; laneY[i]
        // is the reciprocal of rpm[i] - laneX[i]. The tuned rpm table must hold at least gearCount
        // entries.
        laneX = new int[canvas.getGearCount()];
        laneX[0] = 0;
        laneX[1] = 0;
        for (int i = 2; i < laneX.length; i++) {
            laneX[i] = canvas.getTunedRpm()[i - 2];
        }

        laneY = new int[canvas.getGearCount()];
        for (int i = 0; i < laneY.length; i++) {
            laneY[i] = FixedMath.div(0x00010000, canvas.getTunedRpm()[i] - laneX[i]);
        }
    }

    public void onPause() {
        // Stops music and, in race states, pushes pause menu 51 with brakeRequested set, so its
        // intro transition is -1 once.
        canvas.stopMusic();
        switch (flow.getCurrentState()) {
            case 38:
            case 39:
            case 41:
            case 42:
            case 43:
            case 44:
            case 49:

                brakeRequested = true;
                flow.schedulePush(51);
                break;

            default:
                break;
        }
    }

    public void onResume() {
        // Marks the view for redraw; during loading, steps 3 or below restart from 0 and later
        // steps go back one.
        inputSeen = true;
        switch (flow.getCurrentState()) {
            case 36:
                if (loadStep <= 3) {
                    loadStep = 0;
                    break;
                }
                loadStep--;
                break;

            case 47:
            case 48:
                canvas.clearInput(courseType);
                break;

            default:
                break;
        }
    }

    public void destroy() {
        // Stops sound, releases the packs and frees the race data.
        canvas.getSound().stopCurrent();
        canvas.releasePacks(-4L, 0);
        resetTraffic();
        canvas.flush(false);
    }

    public void update(int elapsed) {
        // Per-frame driver: flow first, then cheat shortcuts, then any pending input clear, then
        // the work of the current state, and last the timers that only run when no menu is pushed
        // over the race.
        flow.update(elapsed);

        if (flow.getCurrentState() == 41 || flow.getCurrentState() == 49) {

            // While driving, cheat 4 forces a pass (42) and cheat 5 a failure, 44 in escape mode
            // and 43 otherwise.
            if (canvas.isCheatActive(4)) {
                flow.scheduleReplace(42);

            } else if (canvas.isCheatActive(5)) {
                flow.scheduleReplace(gameMode == MODE_ESCAPE ? 44 : 43);
            }
        }

        if (dirtyFlag) {
            // The input bits set by setFlags are cleared once the flow is in a race or result
            // state.
            switch (flow.getCurrentState()) {
            case 38:
            case 41:
            case 42:
            case 43:
            case 44:
            case 49:
                
                this.canvas.clearInput(getCourseType());
                
                dirtyFlag = false;
                break;
            default:
                break;
            }
        }

        switch (flow.getCurrentState()) {
            case 36:
                if (frameIndex < 100) {
                    tickDelay(elapsed);
                }
                layout.updateAnimators(elapsed);
                break;

            case 37:
                flow.scheduleReplace(38);
                break;

            // 38 slides the road into view and keeps the cells around the start loaded.
            case 38:
                updateFinishLine(elapsed);
                updateTrackedCells();
                break;

            case 39:
                updatePhysics(elapsed);
                break;

            case 41:
            case 49:
                if (gameMode == MODE_TUTORIAL) {
                    if (tutorialState != TUTORIAL_STATE_NONE) {
                        updatePhysics(elapsed);
                    }
                    updateTutorial(elapsed);

                } else {

                    updatePhysics(elapsed);
                }
                break;

            case 42:
            case 43:
            case 44:
                // 42 to 44 let the car roll on for 4 s after the result.
                updateReverseGear(elapsed);
                break;

            case 50:
                // Once: the jump is still pending on the next frames of this state.
                if (!flow.isIdle()) {
                    break;
                }
                canvas.stopMusic();
                flow.scheduleScene(0, 6);
                break;

            default:
                break;
        }

        updateFlags(elapsed);

        // With a menu pushed the race timers freeze; the first frame back replays the music
        // through onIdle.
        if (!isNavigationKey()) {
            if (isSoundOn) {
                onIdle();
                isSoundOn = false;
            }
            blinkClock += elapsed;
            collisionCooldown += elapsed;
            reduceCooldown(elapsed);

            if (bumpTime > 0) {
                decayPrimary(elapsed);
            }
            if (primaryTimer > 0) {
                decaySecondary(elapsed);
            }
            if (penaltyTimer > 0) {
                penaltyTimer -= elapsed;
            }

            updateTimers(elapsed);

        } else if (!isSoundOn) {
            isSoundOn = true;
        }
    }

    // Input bits to clear once a driving or result state is reached (see update).
    private void setFlags(int mask) {
        courseType = mask;
        dirtyFlag = true;
    }

    private int getCourseType() {
        return courseType;
    }

    // Runs every frame, also while the race is on hold: the points shown by pressAt time out.
    private void updateFlags(int elapsed) {
        if (eventTimer > 0) {
            eventTimer -= elapsed;
        }
    }

    // The race is on hold while a pause menu, dialog or tutorial page is pushed over it.
    private boolean isNavigationKey() {
        return flow.getStackSize() > 1;
    }

    // Back from a hold: the race music, stopped by a pause, plays again.
    private void onIdle() {
        if (frameIndex == 100) {
            canvas.playMusic(computeTrackFlag());
        }
    }

    private void decayPrimary(int elapsed) {
        bumpTime -= elapsed;
        if (bumpTime <= 0) {
            bumpTime = 0;
            primaryText.setLength(0);
        }
    }

    private void decaySecondary(int elapsed) {
        primaryTimer -= elapsed;
        if (primaryTimer <= 0) {
            primaryTimer = 0;
            rpmMeter.setLength(0);
        }
    }

    public void setSteerInput(int input) {
        // Sets the meter, clamped to ±100.0, and restarts the 3000 ms distanceBase timer that
        // keeps the pursuit HUD on screen.
        distance = Math.min(input, 100 << 16);
        distance = Math.max(distance, -100 << 16);
        distanceBase = 3000;
    }

    private void updateTimers(int elapsed) {
        // distanceTimer climbs by elapsed to over 300 ms and then drops by 600, so it is positive
        // about half the time; from 320 it goes to -280 and climbs again.
        if (distanceTimer > 300) {
            distanceTimer -= 600;

        } else {
            distanceTimer += elapsed;
        }

        if (distanceBase > 0) {
            distanceBase -= elapsed;
        }
    }

    private void updatePhysics(int ticks) {
        // Race tick: the start overlay first, physics waiting until phase 2 or idle, then the
        // cooldown and lead timers, and in states 41 and 49 spawning, all cars, camera tables,
        // effects, cell loading and the combo timer.
        int step = ticks;
        int mode = this.gameMode;

        if (carState != -1) {
            updateRaceState(step);
            if (carState != 2) return;
        }
        if (cameraOffset > 0) cameraOffset -= ticks;

        if (car.getGearCount() == 0) {
            if (leadTimer < 0) leadTimer = 0;
            leadTimer += ticks;
        } else {
            if (leadTimer > 0) leadTimer = 0;
            leadTimer -= ticks;
        }

        if (flow.getCurrentState() != 41 && flow.getCurrentState() != 49) return;

        if (this.gameMode == MODE_CORDON) {
            updateItemSpawn(ticks);
        }
        if (this.gameMode != MODE_TUTORIAL) {
            updateDampers(ticks);
            updateRaceSpawn(ticks);
        }

        updatePlayer(ticks);
        updateRumble(ticks);
        // The camera tables are refreshed after the cars move so the next renderFrame matches the
        // new positions.
        cameraDepth = computeSlope();
        computeLightTable();
        cameraPos = interpolatedPos();
        updateEngines(ticks);
        updateShake(ticks);
        updateTrackedCells();
        tickPopup(ticks);
    }

    private void updateEngine(int ticks) {
        // Nitro: a boost start plays sound 9 and notes the player's position; without boost the
        // level refills at about 0.54 per second (about three minutes from empty) and the jitter
        // stops; while boosting it drains about 16.3 per second, emptying 100.0 in about 6 s, and
        // passing more than one car earns trophy 16.
        int scaledTicks = ticks << 6;
        if (blinkTimer > 0) {
            blinkTimer -= ticks;
            if (blinkTimer < 0) {
                blinkTimer = 0;
            }
        }
        if (car.isBoosting() && !boosting && loadedFlag > 0) {
            boosting = true;
            canvas.playEffectWithMode(9, true);
            boostStart = car.getGearCount();
            canvas.progressTrophy(131072, 1);
        } else if (!car.isBoosting()) {
            hasMoved = false;
            if (boosting) {
                boosting = false;
                for (int slot = 0; slot < 3; slot++) {
                    jitterOffsets[slot] = 0;
                }
            }
            if (canAct()) {
                int level = this.boostLevel;
                if (level < 6553600) {
                    int raised = level + FixedMath.mul(36044, scaledTicks);
                    if (raised > 6553600) {
                        raised = 6553600;
                    }
                    this.boostLevel = raised;
                }
            }
        } else {
            if (!hasMoved) {
                // The level drains while boosting. Reaching 0 clamps it and switches the boost
                // off.
                this.boostLevel -= FixedMath.mul(1091829, scaledTicks);
                if (this.boostLevel < 0) {
                    this.boostLevel = 0;
                    this.car.setBoostActive(false);
                }
                int gearCount = this.car.getGearCount();
                if (this.boostStart - gearCount > 1) {
                    canvas.progressTrophy(16, 1);
                }
            }
        }
        int gearRatio = this.car.getGearRatio();
        int tunnelActive = (this.car.isBoosting() && !hasMoved) ? 1 : 0;
        // The arrow shows while boosting above gear ratio 0.6.
        boolean arrowActive = (tunnelActive != 0 && gearRatio > 39321) || hasMoved;
        boolean arrowFast = arrowActive && gearRatio > 58982 && !hasMoved;
        int arrowFlag = arrowActive ? 1 : 0;
        if (tunnelActive != 0 && !dustSprite.isActive()) {
            dustSprite.setVisible(true);
        } else if (tunnelActive == 0 && dustSprite.isActive()) {
            dustSprite.setVisible(false);
        } else if (tunnelActive != 0) {
            dustSprite.update(ticks);
        }
        if (arrowActive && !arrowSprite.isActive()) {
            arrowSprite.setVisible(true);
        } else if (arrowFlag == 0 && arrowSprite.isActive()) {
            arrowSprite.setVisible(false);
        } else if (arrowFlag != 0) {
            arrowSprite.update(ticks);
        }
        if (tunnelActive != 0) {
            // Speed × 64 is smoothed over 0 to 192.0 into the jitter range, so from speed 3.0 up
            // the shake reaches ±8 pixels.
            int smoothStep = FixedMath.smoothStep(0, 12582912, this.car.getSpeed() << 6);
            FixedMath.mul(smoothStep, 1966);
            for (int slot = 0; slot < 3; slot++) {
                this.jitterOffsets[slot] = this.canvas.randomRange(-(smoothStep >> 13), smoothStep >> 13);
            }
        }
    }

    private void updateTrackPosition() {
        // viewTrackPos trails the car by 0.8, wrapped into the track; every draw distance is
        // measured from it.
        Grid rig = this.cameraRig;

        // position
        viewTrackPos = this.car.getTrackPosition() - 52428;
        if (viewTrackPos < 0) {
            viewTrackPos += rig.getLength();
        }

        // index
        carTrackPart = this.car.getTrackPart();
    }

    private void updateRumble(int ticks) {
        // Curves ahead scroll the sky sideways by cameraDepth × gear ratio × elapsed time, only
        // while the car moves.
        int mul = FixedMath.mul(ticks << 16, 65);
        if (cameraDepth != 0 && car.getSpeed() > 0) {
            scrollBackground(FixedMath.mul(FixedMath.mul(cameraDepth << 12, car.getGearRatio()), mul));
        }
    }

    private void scrollBackground(int amount) {
        // The front layer moves 1.25 times as far as the back layer; each offset is wrapped into
        // its image width.
        this.backScroll += amount;
        int width = this.backImage.getWidth() << 16;
        while (this.backScroll < 0) {
            this.backScroll += width;
        }
        while (this.backScroll >= width) {
            this.backScroll -= width;
        }
        this.frontScroll += FixedMath.mul(amount, 81920);
        int width2 = this.frontImage.getWidth() << 16;
        while (this.frontScroll < 0) {
            this.frontScroll += width2;
        }
        while (this.frontScroll >= width2) {
            this.frontScroll -= width2;
        }
    }

    private void updateFinishLine(int ticks) {
        // Intro slide: over 3000 ms slideOffset eases from 0 to 52.0, which resetCarRotation turns
        // into the road's height so the road rises into view; then handleKeyPress moves on.
        this.slideDuration = 3000;
        this.cameraPos = interpolatedPos();
        this.slideTime += ticks;
        if (this.slideTime < this.slideDuration) {
            this.slideOffset = FixedMath.mul(FixedMath.smoothStep(0, this.slideDuration, this.slideTime), 3407872);
        } else {
            handleKeyPress();
        }
    }

    private void updateReverseGear(int ticks) {
        // For 4 s after a result the car keeps driving under flag 1024, except on an escape pass,
        // with its orientation swept by bucketOf(time × 64); after that handleKeyPress runs once.
        this.reverseTime += ticks;
        if (this.reverseTime < 4000) {
            this.orientationFrame = bucketOf(this.reverseTime << 6);
            if (this.gameMode == MODE_ESCAPE && this.flow.getCurrentState() == 42) {
                this.car.clearFlag(1024);
            } else {
                this.car.setFlag(1024);
            }
            updatePlayer(ticks);
            updateEngines(ticks);
            this.finished = false;
        } else if (!finished) {
            finished = true;
            handleKeyPress();
        }
    }

    private void resetCarRotation() {
        this.angleBuf[0] = 64;
        // + binds before >>, so this rounds slideOffset to the nearest whole value. 52.0 gives
        // 64.
        this.scrollY[0] = 12 + (slideOffset + 32768 >> 16);
        this.roadEntryCount = 1;
    }

    private void computeLightTable() {
        // Fills the per-row offsets: the curve term starts at cameraDepth / 16 and shrinks to 7/8
        // each row, plus a sway term from the car's lateral position. A depth of 1600 gives 100,
        // 87 and 76 on the first rows.
        int depth = this.cameraDepth;
        int sway = FixedMath.mul(FixedMath.mul(car.getLanePosition(), trackWidths[32] << 15) + 32768, 52428) >> 16;
        int offset = (centerX + jitterOffsets[0]) - sway;
        int swayScale = centerX * sway;
        for (int row = 0; row < 64; row++) {
            int bend = 0;
            int band = 64 - (row & 65534);
            if (sway != 0) {
                bend = FixedMath.mul(swayScale * (64 - row), halfScale) >> 16;
            }
            this.projectionTable[row] = (depth >> 4) + bend;
            depth = (depth >> 1) + (depth >> 2) + (depth >> 3);
        }
    }

    // Sums the track curvature over the next 10.0 units ahead of the car.
    private int computeSlope() {
        Grid rig = this.cameraRig;
        int accumulated = 0;
        int remaining = 655360;
        int segPos = viewTrackPos;
        int seg = this.carTrackPart;
        int count = rig.getCount();
        int nextDist = rig.distanceAt(seg + 1) - segPos;
        if (nextDist < 0) {
            nextDist += rig.getLength();
        }
        while (nextDist < remaining) {
            int dist = rig.distanceAt(seg + 1) - segPos;
            if (dist < 0) {
                dist += rig.getLength();
            }
            int dy = rig.curveAt(seg);
            remaining -= dist;
            // Each segment's curve is weighted by the distance it covers in units of 1/32 (>> 11):
            // a curve of 100 over 2.0 adds 6400.
            accumulated += dy * (dist >> 11);
            segPos += dist;
            if (++seg > count) {
                seg -= count;
                segPos -= rig.getLength();
            }
            nextDist = rig.distanceAt(seg + 1) - segPos;
            if (nextDist < 0) {
                nextDist += rig.getLength();
            }
        }
        return accumulated + rig.curveAt(seg) * (remaining >> 11);
    }

    private void computeVisibleSegments() {
        // Splits the 10.0 look-ahead into road entries: each whole segment's length and height
        // weight (that segment's camera height minus the car's), ending with the leftover
        // distance. The first entry's weight is 1.0.
        int seg;
        int nextSeg;
        Grid rig = this.cameraRig;
        int length = rig.getLength();
        int segCount = rig.getCount();
        int segPos = viewTrackPos;
        int idx = rig.getSegmentIndex(car.getTrackPosition());
        int remaining = 655360;
        int scaleW = 65536;
        int bias = cameraPos - 65536;
        int drawn = 0;
        nextSeg = idx + 1;
        int len;
        if (nextSeg == segCount) {
            len = length - segPos;
        } else {
            len = rig.distanceAt(nextSeg) - segPos;
            if (len < 0) {
                len += length;
            }
        }
        int[] capStarts = segStarts;
        int[] capLengths = segWidths;
        int[] cumulAngles = bonusTable;
        // Records each whole segment length that fits within 10.0 ahead. The tail is recorded as
        // the leftover distance, and roadEntryCount ends as the number of entries. segStarts and
        // segWidths must hold that many.
        while (len <= remaining) {
            capStarts[drawn] = len;
            capLengths[drawn] = scaleW;
            drawn++;
            remaining -= len;
            segPos += len;
            if (++idx >= segCount) {
                idx -= segCount;
                segPos -= length;
            }
            seg = idx + 1;
            if (seg == segCount) {
                len = length - segPos;
            } else {
                len = rig.distanceAt(seg) - segPos;
                if (len < 0) {
                    len += length;
                }
            }
            scaleW = cumulAngles[idx] - bias;
        }
        capStarts[drawn] = remaining;
        capLengths[drawn] = scaleW;
        drawn++;
        roadEntryCount = drawn;
    }

    private static final int[] rectBufferA = new int[4];
    private static final int[] rectBufferB = new int[4];
    private static final int[] pointBuffer = new int[2];
    private static int barWidthUnit = 50;
    private static int colorLimitMid = 257359;
    private static final short[] cautionIcons = { 171, 164, 157, 150, 206, 178, 185, 192, 199 };
    
    private short[] iconBuffer;
    private boolean boardDirty = false;
    
    private int chaseStep;
    private boolean modeActive;
    private Car hintItemA;
    private Car hintItemB;
    private Car leftHint;
    private Car bottomSprite;
    private int stamp;
    private boolean hasPowerUp;
    private boolean hasShield;
    private int streakValue;
    private int streakTimer;
    private int holdCount;
    private int chaseTimeLeft;
    
    private final void updateRacers(final int delta) {
        // Moves every active car, skipping cars more than 0.8 behind once the player has finished.
        // The player's move checks speed cameras and steering; other cars feed the nearest cops
        // and rivals ahead and behind, the spawn proximity flags, far-behind cleanup and obstacle
        // trophies. In state 41 the mode's meter then runs.
        Car copAhead = null;
        Car copBehind = null;
        Car rivalAhead = null;
        Car rivalBehind = null;
        int copAheadPos = Integer.MAX_VALUE;
        int copBehindPos = Integer.MIN_VALUE;
        int rivalAheadPos = Integer.MAX_VALUE;
        int rivalBehindPos = Integer.MIN_VALUE;
        this.hasPowerUp = false;
        this.hasShield = false;
        int crossPoint;
        Car car;
        int distToPlayer;
        for (int i = 0; i < this.carList.length; ++i) {
            car = this.carList[i];
            if (car.isActive() && (!this.car.isNitroLocked() || car == this.car || car.getDistanceAhead() >= -52428)) {
                // The position is read before update so that the checks below can spot a threshold
                // crossed during this frame (before < crossPoint and after >= crossPoint).
                final int oldPosition = car.getTrackPosition();
                car.update(delta);
                if (!car.isActive()) {
                    continue;
                }
                final int newPosition = car.getTrackPosition();
                if (this.flow.getCurrentState() == 41) {
                    this.applyDamping(car, oldPosition, newPosition);
                }
                if (car.isPlayer()) {
                    if (null != this.cameraSections) {
                        this.cameraBlink += delta;
                        // cameraBlink climbs to 200 ms and then jumps to -200.
                        this.cameraBlink = ((this.cameraBlink > 200) ? -200 : this.cameraBlink);
                        final int[] passedFlags = this.camerasPassed;
                        for (int camSlot = 0; camSlot < this.cameraSections.length; ++camSlot) {
                            if (passedFlags[camSlot] <= 0) {
                                // Fires once, when the player passes the point 1310720 before the
                                // segment position. The camera reading below uses 131072 before it.
                                // Entries whose camerasPassed value is above zero are skipped.
                                crossPoint = this.pieceYs[this.cameraSections[camSlot]] - 1310720;
                                if (oldPosition < crossPoint && newPosition >= crossPoint) {
                                    this.showMessageId(256, true);
                                }
                                crossPoint = this.pieceYs[this.cameraSections[camSlot]] - 131072;
                                if (oldPosition < crossPoint && newPosition >= crossPoint) {
                                    this.recordCameraSpeed(camSlot, car.getSpeed());
                                }
                            }
                        }
                    }
                    this.updateSteering(delta);
                    car.updateColors();
                }
                else {
                    final int p = car.getDistanceAhead();
                    final int abs = Math.abs(p);
                    distToPlayer = Math.abs(car.getDistanceAheadOfPlayer());
                    if (!car.isTagged()) {
                        // A car is tagged once within 10.0 of the player and is never untagged
                        // here.
                        car.setTagged(distToPlayer < 655360);
                    }
                    if (car.hasFlag(4)) {
                        if (p >= 0 && (p < copAheadPos || null == copAhead)) {
                            copAhead = car;
                            copAheadPos = p;
                        }
                        else if (p < 0 && (p > copBehindPos || null == copBehind)) {
                            copBehind = car;
                            copBehindPos = p;
                        }
                    }
                    if (car.isRival()) {
                        if (p >= 0 && (p < rivalAheadPos || null == rivalAhead)) {
                            rivalAhead = car;
                            rivalAheadPos = p;
                        }
                        else if (p < 0 && (p > rivalBehindPos || null == rivalBehind)) {
                            rivalBehind = car;
                            rivalBehindPos = p;
                        }
                    }
                    // hasPowerUp marks a flag-1 car within 2.0 of the point 10.0 ahead and
                    // hasShield one within 2.0 of the point 7.0 behind; the spawners avoid those
                    // spots.
                    if (car.hasFlag(1)) {
                        if (p > 0) {
                            if (Math.abs(p - 655360) < 131072) {
                                this.hasPowerUp = true;
                            }
                        }
                        else if (Math.abs(p + 458752) < 131072) {
                            this.hasShield = true;
                        }
                    }
                    // Obstacles, and type 4 cars in state 1, are removed once 20.0 behind.
                    if ((car.hasFlag(Integer.MIN_VALUE) || (car.getCarTypeId() == 4 && car.getStateValue() == 1)) && p < -1310720) {
                        if (this.currentItem == car) {
                            this.currentItem = null;
                        }
                        car.clearState();
                    }
                    // Passing an armed obstacle with no contact for 250 ms earns a trophy by type;
                    // the arm flag clears either way.
                    if (!this.car.isBlinking() && !this.canvas.isCopMode() && car.hasFlag(Integer.MIN_VALUE) && p < 0 && car.hasFlag(536870912)) {
                        if (this.collisionCooldown > 250) {
                            if (car.getCarTypeId() == 24) {
                                this.canvas.progressTrophy(33554432, 1);
                            }
                            else if (car.getCarTypeId() == 23) {
                                this.canvas.progressTrophy(16777216, 1);
                            }
                        }
                        car.clearFlag(536870912);
                    }
                }
                car.setSteerLocked(false);
            }
        }
        // Per mode: cops chase a racing player (updateSpeedControl); in a pursuit the cop player
        // locks on the nearest rival ahead; in cordon and tutorial a rival within 4.0 ahead is
        // locked on, and a lock ends when the release timer runs out.
        if (this.flow.getCurrentState() == 41) {
            if (!this.canvas.isCopMode()) {
                this.updateSpeedControl(delta, copBehind, copAhead, copBehindPos, copAheadPos);
            }
            else if (this.gameMode == MODE_PURSUIT) {
                if (this.car.lacksFlag(2097152) && null != rivalAhead && null == this.leftHint) {
                    this.startState(rivalAhead);
                }
                this.updateCruiseControl(delta, rivalBehind, rivalAhead, rivalBehindPos, rivalAheadPos);
            }
            else if (this.gameMode == MODE_CORDON || this.gameMode == MODE_TUTORIAL) {
                if (this.car.lacksFlag(2097152)) {
                    Car nearRival = null;
                    if (null != rivalAhead && rivalAhead.lacksFlag(32) && Math.abs(rivalAhead.getDistanceAhead()) < 262144) {
                        nearRival = rivalAhead;
                    }
                    if (null != nearRival) {
                        this.startState(nearRival);
                    }
                }
                else if (this.lastSegmentIndex >= 0 && (this.lastSegmentIndex -= delta) < 0) {
                    this.lastSegmentIndex = -1;
                    this.car.clearFlag(2097152);
                    this.car.detachSiren();
                    if (this.primaryTimer > 0) {
                        this.distanceBase = this.primaryTimer;
                    }
                }
                this.updateRecoverControl(delta, rivalBehind, rivalAhead, rivalBehindPos, rivalAheadPos);
            }
        }
        // The nearest cars are kept for drawHints and computeSidePosition.
        this.hintItemA = copAhead;
        this.hintItemB = copBehind;
        this.leftHint = rivalAhead;
        this.bottomSprite = rivalBehind;
        this.stamp = rivalBehindPos;
    }

    /**
     * Speed camera cam read the player's speed (whole units, speed >> 12, as the speed
     * trophy takes it); the camera counts as passed from then on.
     */
    private void recordCameraSpeed(final int cam, final int speed) {
        this.cameraSpeeds[cam] = speed >> 12;
        this.camerasPassed[cam] = 1;
    }

    // The sum of the speed camera readings, the score of mode 3.
    private int sumCameraSpeeds() {
        int sum = 0;
        if (null != this.cameraSpeeds) {
            for (int i = 0; i < this.cameraSpeeds.length; ++i) {
                sum += this.cameraSpeeds[i];
            }
        }
        return sum;
    }

    // Whether the player is within range of the chase target.
    private void setVisible(final boolean inRange) {
        this.modeActive = inRange;
    }
    
    private void updateSpeedControl(final int delta, final Car carBehind, final Car carAhead, final int behindPos, final int aheadPos) {
        // Heat meter while cops chase the player: touching the nearest cop fills it at the level
        // rate (default 6.0 per second); otherwise it drains with the gap beyond 8.0, reaching
        // 16.0 per second at 12.0. A player below 2.5 within 8.0 of a cop fills it twice as fast.
        // At 100.0 the player is busted; at -100.0 the chase ends.
        if (this.getSpriteCount() < 1) {
            if (this.modeActive) {
                this.modeActive = false;
            }
            return;
        }
        final int lookupSpeed = this.canvas.lookupSpeed(this.canvas.getLevel());
        final int fillRate = (lookupSpeed != 0) ? lookupSpeed : 393216;
        int meterRate = 0;
        Car nearestCar = null;
        if (null != carBehind && null != carAhead) {
            nearestCar = ((Math.abs(carBehind.getDistanceAhead()) < Math.abs(carAhead.getDistanceAhead())) ? carBehind : carAhead);
        }
        else if (null != carBehind) {
            nearestCar = carBehind;
        }
        else {
            nearestCar = carAhead;
        }
        if (null == nearestCar) {
            return;
        }
        if (null != nearestCar && this.isPlayerTouching(this.car, nearestCar)) {
            meterRate = fillRate;
            this.addDistance(delta * meterRate / 1000);
        }
        else if (this.gameMode != MODE_ESCAPE) {
            // The gap is whichever is larger, the distance ahead to carAhead or behind to
            // carBehind. A missing car counts as 0.
            int carGap = Math.max((null != carAhead) ? aheadPos : 0, (null != carBehind) ? (-behindPos) : 0);
            if (carGap < 524288) {
                meterRate = 0;
                this.subtractDistance(Math.min(delta * meterRate / 1000, this.distance));
            }
            else {
                carGap -= 524288;
                meterRate = 0 + FixedMath.mul(Math.min(65536, FixedMath.div(carGap, 262144)), 1048576);
                this.subtractDistance(delta * meterRate / 1000);
            }
            // Within 18.0 of a cop the meter cannot fall below -90.0.
            if (this.distance < -5898240 && carGap < 1179648) {
                this.addDistance(-5898240 - this.distance);
            }
        }
        this.setVisible(this.isPlayerInRange(this.car, nearestCar));
        if (this.gameMode == MODE_TUTORIAL) {
            this.setSteerInput(Math.min(this.distance, 5898240));
            this.setSteerInput(Math.max(this.distance, -5898240));
        }
        if (this.car.getSpeed() < 163840 && Math.abs(nearestCar.getDistanceAhead()) < 524288) {
            this.addDistance(delta * fillRate / 500);
        }
        if (this.distance >= 6553600) {
            this.flow.scheduleReplace(44);
        }
        else if (this.distance <= -6553600) {
            this.resetChase();
        }
        if (this.getSpriteCount() < 2) {
            return;
        }
        Car car4 = null;
        for (int i = 0; i < this.carList.length; ++i) {
            final Car candidate = this.carList[i];
            // With two or more chasers, cops more than 18.0 behind are dropped, except the nearest
            // behind when none is ahead.
            if (candidate.isActive() && candidate.hasFlag(4) && candidate.getDistanceAhead() < -1179648 && (candidate != carBehind || null != carAhead) && this.gameMode != MODE_ESCAPE) {
                this.removeSprite(candidate);
                candidate.clearState();
            }
        }
    }
    
    private void updateCruiseControl(final int delta, final Car carBehind, final Car carAhead, final int behindPos, final int aheadPos) {
        // Pursuit meter for the cop player: being near the suspect fills it at the level rate
        // (default 20.0 per second); otherwise it drains 0.1 per second within 4.0, rising to 4.0
        // per second at a gap of 10.0. At 100.0 the suspect crashes with animation 13 or 14, each
        // half the time; at -100.0 it escapes and state 43 follows.
        final int lookupSpeed = this.canvas.lookupSpeed(this.canvas.getLevel());
        final int fillRate = (lookupSpeed != 0) ? lookupSpeed : 1310720;
        int drainRate = 0;
        if (null != carBehind && this.isPlayerNear(this.car, carBehind)) {
            this.addDistance(delta * fillRate / 1000);
        }
        else if (null != carAhead && this.isPlayerNear(this.car, carAhead)) {
            this.addDistance(delta * fillRate / 1000);
        }
        else {
            final int carGap = Math.max((null != carAhead) ? aheadPos : 0, (null != carBehind) ? (-behindPos) : 0);
            if (carGap < 262144) {
                drainRate = 6553;
                this.subtractDistance(delta * drainRate / 1000);
            }
            else {
                drainRate = 6553 + FixedMath.mul(Math.min(65536, FixedMath.div(carGap - 262144, 393216)), 255591);
                this.subtractDistance(delta * drainRate / 1000);
            }
        }
        // isInRange is given carAhead when carBehind is null, so at least one must be non-null
        // for the range check to mean anything.
        this.setVisible(this.isPlayerInRange(this.car, (null != carBehind) ? carBehind : carAhead));
        if (this.distance >= 6553600) {
            // The suspect is busted as in modes 6 and 7: its crash reaches onPlayerEvent.
            final Car chasedCar = (null != carAhead) ? carAhead : carBehind;
            if (null != chasedCar && !chasedCar.isBlinking()) {
                chasedCar.startCollision((this.canvas.randomPercent() < 50) ? 13 : 14);
            }
        }
        else if (this.distance <= -6553600) {
            this.showMessageId(242, true);
            this.flow.scheduleReplace(43);
        }
    }
    
    private void updateRecoverControl(final int delta, final Car carBehind, final Car carAhead, final int behindPos, final int aheadPos) {
        // Cordon and tutorial meter, only while a lock is on: near fills at the level rate
        // (default 35.0 per second), and the drain rises from 0 at a gap of 10.0 to 15.0 per
        // second at 20.0. At -100.0 the suspect escapes: the lock ends after 1 ms, the suspect is
        // removed and the next spawn waits 1 to 5 s. Outside the tutorial the event clock runs
        // down in state 41.
        boolean visible = false;
        if (this.car.hasFlag(2097152)) {
            final int lookupSpeed = this.canvas.lookupSpeed(this.canvas.getLevel());
            final int fillRate = (lookupSpeed != 0) ? lookupSpeed : 2293760;
            int drainRate = 0;
            if (null != carBehind && this.isPlayerNear(this.car, carBehind)) {
                this.addDistance(delta * fillRate / 1000);
                visible = true;
            }
            else if (null != carAhead && this.isPlayerNear(this.car, carAhead)) {
                this.addDistance(delta * fillRate / 1000);
                visible = true;
            }
            else {
                final int carGap = Math.max((null != carAhead) ? aheadPos : 0, (null != carBehind) ? (-behindPos) : 0);
                if (carGap < 655360) {
                    drainRate = 0;
                    this.subtractDistance(delta * drainRate / 1000);
                }
                else {
                    drainRate = 0 + FixedMath.mul(Math.min(65536, FixedMath.div(carGap - 655360, 655360)), 983040);
                    this.subtractDistance(delta * drainRate / 1000);
                }
            }
            if (this.gameMode == MODE_TUTORIAL) {
                if (this.tutorialState < TUTORIAL_STATE_COP_BUST) {
                    this.setSteerInput(Math.min(this.distance, 5898240));
                }
                this.setSteerInput(Math.max(this.distance, -5898240));
            }
            if (this.distance >= 6553600) {
                final Car chasedCar = (null != carAhead) ? carAhead : carBehind;
                if (null != chasedCar && !chasedCar.isBlinking()) {
                    chasedCar.startCollision((this.canvas.randomPercent() < 50) ? 13 : 14);
                }
            }
            else if (this.distance <= -6553600) {
                this.lastSegmentIndex = 1;
                final Car chasedCar = (null != carAhead) ? carAhead : carBehind;
                if (null != chasedCar) {
                    chasedCar.clearFlag(32);
                    this.showMessageId(241, true);
                    chasedCar.clearState();
                    this.penaltyDelay = this.canvas.randomRange(1000, 5000);
                }
            }
        }
        this.setVisible(visible);
        if (this.flow.getCurrentState() == 41 && this.gameMode != MODE_TUTORIAL) {
            this.chaseTimeLeft -= delta;
            if (this.chaseTimeLeft <= 0) {
                System.out.println("time up");
                this.chaseTimeLeft = 0;
                this.car.clearFlag(2097152);
                this.car.detachSiren();
                this.flow.scheduleReplace(42);
            }
        }
    }
    
    /**
     * oldPosition and newPosition are the car positions before and after this frame's update.
     */
    private final void applyDamping(final Car car, final int oldPosition, final int newPosition) {
        // A lap counts when a car on a lapped track that has latched a lap wraps from the end to
        // the start, or on a point-to-point track when it reaches the finish.
        if (this.lapTotal > 0 && car.isRacing() && !car.isNitroLocked() && (((this.trackFlags & 0x1) != 0x0 && car.isLapLatched() && oldPosition > newPosition) || ((this.trackFlags & 0x2) != 0x0 && newPosition >= this.bottomSlot))) {
            this.updateSprite(car);
        }
        // A position below half the previous one is treated as a wrap.
        if (oldPosition > newPosition << 1 || (this.trackFlags & 0x2) != 0x0) {
            car.resetDistanceSinceWrap();
        }
        // The latch needs more than two quarters driven forward since the wrap, so backing over
        // the line does not count a lap.
        if (!car.isLapLatched() && car.isDrivingForward() && car.getQuartersSinceWrap() > 2) {
            car.setLapLatched(true);
        }
    }
    
    private int computeChaseAngle() {
        // Where the next cop tool goes: 10.0 ahead of the target, or 7.0 past the previous block
        // when that spot is less than 7.0 beyond it (measured the short way round), so tools do
        // not stack.
        final int targetPos = this.targetCar.getTrackPosition();
        final Grid grid = this.targetCar.getTrack();
        final int spawnPoint = grid.wrap(targetPos + 655360);
        Car currentItem = null;
        if (null != this.currentItem) {
            currentItem = this.currentItem;
        }
        if (null == currentItem || !currentItem.isActive()) {
            return spawnPoint;
        }
        final int length = grid.getLength();
        final int itemPos = currentItem.getTrackPosition();
        int delta = spawnPoint - itemPos;
        // take the shorter way around the looped track
        if (delta > length / 2) {
            delta -= length;
        }
        else if (delta < -length / 2) {
            delta += length;
        }
        if (delta < 458752) {
            return grid.wrap(itemPos + 458752);
        }
        return spawnPoint;
    }
    
    private void tickStartTimer() {
        // Drops a roadblock (type 23) when any are left.
        if (this.startTime > 0) {
            --this.startTime;
            this.spawnAt(this.computeChaseAngle(), 23, false);
        }
    }
    
    private void tickEndTimer() {
        // Drops a spike strip (type 24) when any are left.
        if (this.endTime > 0) {
            --this.endTime;
            this.spawnAt(this.computeChaseAngle(), 24, false);
        }
    }
    
    public final void incStreak() {
        ++this.streakValue;
    }
    
    public final void decStreak() {
        --this.streakValue;
    }
    
    public final void incCombo() {
        ++this.racersLeft;
    }
    
    public final void decCombo() {
        --this.racersLeft;
    }
    
    public final void beginInputHold() {
        // Nested hold on traffic spawning: while any hold is open, bit 1 of inputTimer stops
        // updateDampers; the last endInputHold restores resetValue.
        ++this.holdCount;
        this.inputTimer |= 0x1;
    }
    
    public final void endInputHold() {
        --this.holdCount;
        if (this.holdCount <= 0) {
            this.inputTimer = this.resetValue;
        }
    }
    
    /**
     * Spawns type 7 cars on one lane and type 6 on the other. When the player is slower than
     * 163840 the countdown is by time (deltaTicks); otherwise it is by distance travelled
     * (speed * deltaTicks * 64).
     */
    private final void updateDampers(final int deltaTicks) {
        final int ticksScaled = deltaTicks << 6;
        final Car car = this.car;
        final boolean inputHeld = (this.inputTimer & 0x1) != 0x0;
        final boolean b2 = (this.inputTimer & 0x2) != 0x0;
        final int playerPos = car.getTrackPosition();
        final int speedNow = car.getSpeed();
        final int frameTravel = FixedMath.mul(speedNow, ticksScaled);
        final Grid grid = car.getTrack();
        final int aheadPoint = grid.wrap(playerPos + 655360);
        final int behindPoint = grid.wrap(playerPos - 458752);
        final int g3 = grid.wrap(playerPos + 655360);
        final boolean aheadFlagged = (grid.getFlags(grid.getSegmentIndex(aheadPoint)) & 0x2) != 0x0;
        final int aheadClear = (!this.hasPowerUp && !aheadFlagged) ? 1 : 0;
        final boolean behindFlagged = (grid.getFlags(grid.getSegmentIndex(behindPoint)) & 0x2) != 0x0;
        final int behindClear = (!this.hasShield && !behindFlagged) ? 1 : 0;
        final boolean b5 = (grid.getFlags(grid.getSegmentIndex(g3)) & 0x2) != 0x0;
        final boolean b6 = this.streakTimer < 1 && b5;
        // Both lanes wait while a hold is open or the spot 10.0 ahead has a flag-1 car or a
        // flagged segment.
        if (!inputHeld && aheadClear != 0) {
            if (speedNow < 163840) {
                this.inputDelay -= deltaTicks;
            }
            else {
                this.dampMin -= frameTravel;
            }
            if (this.inputDelay <= 0 || this.dampMin <= 0) {
                // Type 7 traffic goes between -1.1 and -0.3 across the road, type 6 between 0.3
                // and 1.1.
                this.spawnRacer(7, -1, aheadPoint, -72089 + canvas.randomRange(0, 52428));
                this.inputDelay = this.randomScaledLow(4000, 15000);
                this.dampMin = this.randomScaledHigh(786432, 5324800);
            }
            // The second lane fills only above speed 6.25.
            if (speedNow > 409600) {
                if (speedNow < 163840) {
                    this.inputAxis -= deltaTicks;
                }
                else {
                    this.dampMax -= frameTravel;
                }
                if (this.inputAxis <= 0 || this.dampMax <= 0) {
                    this.spawnRacer(6, -1, aheadPoint, 72089 - canvas.randomRange(0, 52428));
                    this.inputAxis = this.randomScaledLow(4000, 15000);
                    this.dampMax = this.randomScaledHigh(786432, 5324800);
                }
            }
            this.sortSpritesByOrder();
        }
    }
    
    private void updateRaceSpawn(final int deltaTicks) {
        // Cop spawns for a racing player: every midGap of distance above speed 6.25 with the spot
        // ahead clear, outside cop mode. Below the spawn limit with a chase on, 60% of spawns are
        // a block from spawnBehind, else a blocker or a chaser; otherwise a chaser when the chaser
        // share allows and its timers are nearly due, else a blocker.
        final int ticksScaled = deltaTicks << 6;
        final Car car = this.car;
        final int playerPos = car.getTrackPosition();
        final int speedNow = car.getSpeed();
        final int frameTravel = FixedMath.mul(speedNow, ticksScaled);
        final Grid grid = car.getTrack();
        final int aheadPoint = grid.wrap(playerPos + 655360);
        final int behindPoint = grid.wrap(playerPos - 458752);
        final int g3 = grid.wrap(playerPos + 655360);
        final boolean aheadFlagged = (grid.getFlags(grid.getSegmentIndex(aheadPoint)) & 0x2) != 0x0;
        final int aheadClear = (!this.hasPowerUp && !aheadFlagged) ? 1 : 0;
        final boolean behindFlagged = (grid.getFlags(grid.getSegmentIndex(behindPoint)) & 0x2) != 0x0;
        final int behindClear = (!this.hasShield && !behindFlagged) ? 1 : 0;
        final boolean b3 = (grid.getFlags(grid.getSegmentIndex(g3)) & 0x2) != 0x0;
        final boolean b4 = this.streakTimer < 1 && b3;
        this.midGap -= frameTravel;
        if (aheadClear != 0 && speedNow > 409600 && !canvas.isCopMode()) {
            final int spawnedCars = this.chasersSpawned + this.blockersSpawned;
            final int carLimit = canvas.getCopCount() + canvas.getCivilianCount();
            final int chaserShare = (spawnedCars > 0) ? (this.chasersSpawned * 65536 / spawnedCars) : 0;
            boolean didSpawn = false;
            if (this.midGap <= 0) {
                if (spawnedCars < carLimit && this.getSpriteCountShort() > 0) {
                    if (canvas.randomPercent() < 60) {
                        this.spawnBehind(aheadPoint);
                        didSpawn = true;
                    }
                    else if (this.blockersSpawned < canvas.getCivilianCount()) {
                        this.spawnBlocker(aheadPoint);
                        didSpawn = true;
                    }
                    else if (this.chasersSpawned < canvas.getCopCount()) {
                        this.spawnChaser(aheadPoint);
                        didSpawn = true;
                    }
                }
                else if (this.chasersSpawned < canvas.getCopCount() && chaserShare <= 65536 - this.ratioScale) {
                    if (this.inputAxis < 2000 || this.dampMax < 393216) {
                        this.spawnChaser(aheadPoint);
                        didSpawn = true;
                    }
                }
                else if (this.blockersSpawned < canvas.getCivilianCount()) {
                    this.spawnBlocker(aheadPoint);
                    didSpawn = true;
                }
                // Each spawn redraws midGap between gapNear and gapFar.
                if (didSpawn) {
                    this.inputAxis = this.randomScaledLow(4000, 15000);
                    this.dampMax = this.randomScaledHigh(786432, 5324800);
                    this.midGap = this.randomRaw(this.gapNear, this.gapFar);
                    this.sortSpritesByOrder();
                }
            }
        }
    }
    
    private void updateItemSpawn(final int deltaTicks) {
        // Runs only while racersLeft is exactly 1. When no penalty delay is left, it spawns on
        // every call.
        if (this.racersLeft == 1) {
            if (this.penaltyDelay > 0) {
                this.penaltyDelay -= deltaTicks;
                return;
            }
            final int ticksScaled = deltaTicks << 6;
            final Car car = this.car;
            final int playerPos = car.getTrackPosition();
            final int speedNow = car.getSpeed();
            FixedMath.mul(speedNow, ticksScaled);
            final Grid grid = car.getTrack();
            final int spawnPoint = grid.wrap(playerPos + this.canvas.randomRange(655360, 2621440));
            this.spawnFlanker(spawnPoint);
        }
    }
    
    /**
     * Returns null when the level lists no race cars. lastFlankerModel changes only when a car
     * was really created.
     */
    private Car spawnFlanker(final int spawnPoint) {
        final int[] raceCars = this.canvas.getAllowedCars();
        int pickIndex = 0;
        final int length = raceCars.length;
        if (length > 0) {
            int carType = raceCars[0];
            if (length > 1) {
                // avoid picking the same car type twice in a row
                do {
                    carType = raceCars[pickIndex = this.canvas.randomRange(0, length - 1)];
                } while (carType == this.lastFlankerModel && this.lastFlankerModel != -1);
            }
            // A type 3 car at a random lane from 0 to 0.8, capped at a random speed between the
            // event's two targets.
            Car flanker = this.spawnRacer(3, carType, spawnPoint, this.canvas.randomRange(0, 52428));
            if (null != flanker) {
                final int speedCapMin = this.canvas.getScoreTarget(this.canvas.getActiveEvent());
                final int speedCapMax = this.canvas.getBonusTarget(this.canvas.getActiveEvent());
                flanker.setSpeedCap(this.canvas.randomRange(speedCapMin, speedCapMax));
                flanker.incrementWaypointCount();
                this.lastFlankerModel = carType;
            }
            return flanker;
        }
        return null;
    }
    
    private Car spawnChaser(final int n) {
        final int dLane = this.canvas.randomRange(0, 52428);
        // The chaser count is raised before spawnRacer and whether or not it returns a car.
        ++this.chasersSpawned;
        return this.spawnRacer(4, -1, n, dLane);
    }
    
    public Car spawnBlocker(final int spawnPoint) {
        // A type 5 car in state 1 at lane ±1.1, the side chosen at random.
        final boolean plusSide = this.canvas.randomRange(0, 1) == 1;
        final int blockerLane = plusSide ? 72089 : -72089;
        final Car blocker = this.spawnRacer(5, -1, spawnPoint, blockerLane);
        GameCanvas.assertTrue(null != blocker, "Not enough memory to create new cop object");
        blocker.setState((short)1);
        ++this.blockersSpawned;
        return blocker;
    }
    
    public void spawnBehind(final int spawnPoint) {
        // The pair chance rises with the meter, from 0 at -100.0 to certain at 100.0 (half at 0).
        // From level 7 with the meter above 25.0, a spike strip (type 24) replaces the roadblock
        // with chance (meter - 25) / 75, half at 62.5.
        final int distance = this.getDistance();
        final boolean withPair = canvas.randomRange(-6553600, 6553600) < distance;
        int blockType = 23;
        if (this.canvas.getLevel() >= 7 && distance > 1638400) {
            final int roll = canvas.randomRange(1638400, 6553600);
            blockType = ((roll < distance) ? 24 : 23);
        }
        this.spawnAt(spawnPoint, blockType, withPair);
    }
    
    /**
     * Places a car beside a block of type blockType and makes the block currentItem. Type 23 sits
     * further out (32768–52428) than other types (16384–32768), on a random side.
     */
    public void spawnAt(final int spawnPoint, final int blockType, boolean withPair) {
        final int blockerType = 5;
        final boolean plusSide = canvas.randomRange(0, 1) == 1;
        int sideOffset = 0;
        Car blocker = null;
        if (blockType == 23) {
            sideOffset = (plusSide ? canvas.randomRange(32768, 52428) : (-canvas.randomRange(32768, 52428)));
        }
        else {
            sideOffset = (plusSide ? canvas.randomRange(16384, 32768) : (-canvas.randomRange(16384, 32768)));
        }
        // A pair needs room for two more cars under the spawn limit.
        if (this.chasersSpawned + this.blockersSpawned + 2 > canvas.getCopCount() + canvas.getCivilianCount()) {
            withPair = false;
        }
        blocker = this.spawnRacer(blockerType, -1, spawnPoint, sideOffset);
        blocker.setState((short)1);
        final int[] carBounds = canvas.getCarBounds(blocker.getCarModel());
        final int[] blockBounds = this.steerTableFor(blockType);
        final int carWidth = carBounds[3] - carBounds[1];
        final int blockWidth = blockBounds[2] - blockBounds[0];
        GameCanvas.assertTrue(carWidth > 0, "Wrong car dimensions");
        GameCanvas.assertTrue(blockWidth > 0, "Wrong block dimensions");
        // Centre-to-centre spacing is car width plus half the block width. With sideOffset = 40000,
        // car width 10000 and block width 20000, the car sits at 45000, the spacing is 20000 and
        // the block sits at 25000.
        final int centreSpacing = carWidth + (blockWidth >> 1);
        int blockOffset;
        if (plusSide) {
            final int carLane = sideOffset + (carWidth >> 1);
            blocker.setLanePosition(carLane);
            blockOffset = carLane - centreSpacing;
        }
        else {
            final int carLane = sideOffset - (carWidth >> 1);
            blocker.setLanePosition(carLane);
            blockOffset = carLane + centreSpacing;
        }
        if (withPair) {
            // a second car fills the gap on the other side of the block
            final int secondLane = blockOffset + (plusSide ? (-centreSpacing) : centreSpacing);
            this.spawnRacer(blockerType, -1, spawnPoint, secondLane).setState((short)1);
            ++this.blockersSpawned;
            blockOffset = secondLane + (plusSide ? centreSpacing : (-centreSpacing));
        }
        // Every car placed here counts toward blockersSpawned, two when paired.
        ++this.blockersSpawned;
        // The secondary line announces the tool: 250 for a spike strip, 249 for a roadblock.
        if (blockType == 24) {
            this.showMessageEx(250, true, true);
        }
        else if (blockType == 23) {
            this.showMessageEx(249, true, true);
        }
        // The block is spawned last as currentItem, which computeChaseAngle and the cop tutorial
        // refer to.
        this.currentItem = this.spawnRacer(blockType, -1, spawnPoint, blockOffset);
        this.sortSpritesByOrder();
    }

	/**
	 * Event types as returned by canvas.getCurrentEventType.
	 */
	private final static int MODE_SPRINT = 0;
	private final static int MODE_CIRCUIT = 1;
	private final static int MODE_KNOCKOUT = 2;
	private final static int MODE_SPEED_TRAP = 3;
	private final static int MODE_ESCAPE = 4;
	private final static int MODE_PURSUIT = 5;
	private static final int MODE_CORDON = 6;
	private static final int MODE_TUTORIAL = 7;
	/**
	 * Medal codes for one, two and three stars, returned by getThrottleCode.
	 */
	private final static int GEAR_ECO = 1;
	private final static int GEAR_REGULAR = 3;
	private final static int GEAR_PERFORMANCE = 7;
	private static final int INIT_BUMP = 6553600;
	/**
	 * Flow state ids: 41 driving, 42 and 43 the two result states, 44 busted.
	 */
	private final static int CAM_PURSUIT = 41;
	private final static int CAM_PURSUIT_NO_CURSOR = 44;
	private final static int CAM_PURSUIT_LEFT_GROUNDED = 42;
	private final static int CAM_PURSUIT_RIGHT_GROUNDED = 43;
	/**
	 * Each lesson state N is followed by its WAIT state N + 1; the racing lessons run 1 to 23 and
	 * the cop lessons 24 to 38.
	 */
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

	private static short[] segmentRight;
	private static final int F3D = FixedMath.div(1 << 16, FixedMath.mul(0x83, 1 << 22));
	private static final short[] SHADE_TABLE = {
			167, 160, 153, 146, 202, 174, 181,
			188, 195
	};
	private static final short[] FURNITURE_TABLE = {
			169, 162, 155, 148, 204, 176, 183,
			190, 197
	};
	private static final short[] WOOD_TABLE = {
			137, 136, 135, 134, 142, 138, 139,
			140, 141
	};
	private static final short[] WALL_TABLE = {
			210, 209, 208, 207, 215, 211, 212,
			213, 214
	};
	private static final short[] ACCENT_TABLE = {
			77, 76, 75, 74, 73, 72, 71, 70
	};
	private static final int[][] wallY = {{7708660, 7052529, 6133742, 5870828, 5738467, 5474519},
			{7183592, 6723040, 6656224, 5867226, 4815573, 3828937},
			{15705993, 15048327, 14062983, 12880775, 11436680, 10518150}};
	private int[] rowTable;
	private int viewY;
	private int spawnCounter;
	private int boostPhase = 0;
	private short lastEndMarker;
	private short penaltyCount;
	/**
	 * Step number shown on the tutorial screen, restarted at 1 at the start of each branch.
	 */
	private int tutorialStep;
	private TextBuffer effectSprites[];
	private short collisionCount;
	private long lastTimeNanos;
	private boolean isNitroActive;
	private int lastCheckpoint;
	/**
	 * Tutorial pause in ms, counted down every tutorial update; WAIT states move on when it
	 * reaches 0.
	 */
	private int overtakeValue;
	private static int defaultCooldown = 1000;
	/**
	 * Continue cursor timer: resetCooldown sets it to defaultCooldown and reduceCooldown counts it
	 * down while it is not negative.
	 */
	private int cursorCd;

	private void drawCarMarker(Graphics g, Car car) {
		// Cars behind use the bottom-edge position, others their projected point; the marker
		// animation starts on first use and draws from the next frame.
		int[] pos = laneSlots;
		if (car == bottomSprite || car == hintItemB)
			computeSidePosition(pos, car);
		else
			computeHintPosition(pos, car);

		final int x = pos[0];
		final int y = pos[1];

		if (hudPanel.isActive())
			hudPanel.draw(g, x, y);
		else
			hudPanel.start(258, 4);
	}

	// Marks the nearest cops and rivals ahead of and behind the player.
	private void drawHints(Graphics g) {
		if (hintItemA != null)
			drawCarMarker(g, hintItemA);
		if (hintItemB != null)
			drawCarMarker(g, hintItemB);
		if (leftHint != null)
			drawCarMarker(g, leftHint);
		if (bottomSprite != null)
			drawCarMarker(g, bottomSprite);
	}

	// Behind the player a car is not projected: its marker sits at the bottom of the play area,
	// across by its lateral offset from the player (1.0 is a quarter of the clip width).
	private void computeSidePosition(int[] pos, Car car) {
		int x = centerX + ((car.getLanePosition() - this.car.getLanePosition()) * (clipWidth >> 2) >> 16);
		pos[0] = Math.max(clipX + 8, Math.min(x, clipX + clipWidth - 8));
		pos[1] = clipY + clipHeight - 8;
	}

	// A car ahead carries its marker at its projected screen point when this frame's road drawing
	// placed it (advanceLeftIndex stored its distance), else at the far end of the road drawn.
	private void computeHintPosition(int[] pos, Car car) {
		if (car.getScreenDepth() == wrapDistance(viewTrackPos, car.getTrackPosition())) {
			pos[0] = car.getScreenX();
			pos[1] = car.getScreenY();
		} else {
			int sway = FixedMath.mul(FixedMath.mul(this.car.getLanePosition(), trackWidths[32] << 15) + 32768, 52428) >> 16;
			pos[0] = jitterOffsets[0] - sway + centerX + projectionTable[0];
			pos[1] = clipY + clipHeight - scrollY[roadEntryCount - 1];
		}
	}

	private byte findCellAt(int x, int y) {
		return findCellAt(x, y, -1);
	}

	// checks the hinted cell first, then all cells in order
	private byte findCellAt(int x, int y, int hint) {
		if (hint != -1 && getSection(hint).contains(x, y)) {
			return (byte) hint;
		}
		for (byte index = 0; index < cellCount; index++) {
			if (getSection(index).contains(x, y)) {
				return index;
			}
		}
		return -1;
	}

	private final int getRaceProgress() {
		return car == null ? 0
				: car.isNitroLocked() ? 1 << 16 : FixedMath.div(car.getTrackPosition(), car.getTrack().getLength());
	}

	private void stopNitro() {
		isNitroActive = false;
		lastCheckpoint = 0;
		if (gameMode == MODE_TUTORIAL && tutorialState == TUTORIAL_STATE_SPEEDBREAKER) {
			markGoalReached();
		}
	}

	private void drawPlaceholder(Graphics g, int x, int y) {
	}

	private void drawPursuitHud(Graphics g, int x, int y) {
		// Shown in state 41 while a cop chase is on, cops are chasing or the display timer runs;
		// the alarm frame of sprite 270 lights above 75.0 on blink phases.
		if ((canvas.isCopMode() && car.hasFlag(2097152)
				|| getSpriteCount() > 0 || distanceBase > 0) && flow.getCurrentState() == CAM_PURSUIT) {
			drawHudFrame(g, 269, distance, x, y);
			int alarmOffset = 0;
			if (distance > 4915200 && distanceTimer > 0)
				++alarmOffset;

			SpriteAnimData.drawFrame(g, 270, alarmOffset, x, y);
		}
	}

	private void drawHudFrame(Graphics g, int spriteId, int pursuitLevel, int x, int y) {
		final int frameCount = SpriteAnimData.getPartCount(spriteId);
		final int frameIndex = computePursuitFrame(distance, 3, frameCount);
		SpriteAnimData.drawFrame(g, spriteId, frameIndex, x, y);
	}

	/**
	 * Maps the meter to a HUD frame: -100.0 gives frame 0 and values near 0 nearFrame; positive
	 * values step from nearFrame + 1 over n = frameCount - nearFrame - 2 frames. Inner frames go
	 * up one while distanceTimer is positive. With 12 frames, nearFrame 3 and 50.0, n is 7 and the
	 * frame is 7, or 8 while blinking.
	 */
	public int computePursuitFrame(int pursuitLevel, int nearFrame, int frameCount) {
		GameCanvas.assertTrue(nearFrame < frameCount, "Not enought frames to display pursuit level.");
		final int n = frameCount - nearFrame - 2;
		GameCanvas.assertTrue(n > 0, "Not enought frames to display pursuit level.");
		int calc = 0;
		if (pursuitLevel < 0) {
			calc = FixedMath.div(pursuitLevel, -6553600);
		} else {
			calc = FixedMath.div(pursuitLevel, 6553600);
		}
		final int s = Math.min(calc, 1 << 16);
		int frameIndex;
		if (pursuitLevel < 0) {
			frameIndex = nearFrame - ((s * nearFrame) >> 16);
			GameCanvas.assertTrue(frameIndex >= 0, "Frame index below allowed range.");
		} else {
			frameIndex = nearFrame + 1 + ((s * n) >> 16);
			GameCanvas.assertTrue(frameIndex < frameCount, "Frame index above allowed range.");
		}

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
		// Counts the hit and scores action 5.
		++collisionCount;

		handleAction(5);
	}

	public void onPlayerEvent(final Car effectData) {
		// Called for a bust: scores action 7; in cordon the lock ends after 1500 ms, the next
		// spawn waits 1 to 5 s and the bust counts; the tutorial marks its goal; other modes end
		// with state 42.
		handleAction(7);

		if (gameMode == MODE_CORDON) {
			lastSegmentIndex = 1500;
			penaltyDelay = canvas.randomRange(1000, 5000);
			++bustCount;
		} else if (gameMode == MODE_TUTORIAL) {
			markGoalReached();
		} else {
			flow.scheduleReplace(CAM_PURSUIT_LEFT_GROUNDED);
		}
	}

	private final void logState(String name) {
	}

	private final void resetTraffic() {
		// Drops race data so loading rebuilds it: loading restarts at step 0, the road tables are
		// released, and loadedFlag -1 blocks nitro until step 5.
		loadedFlag = -1;
		frameIndex = 0;
		loadStep = 0;
		imageIndex = 0;
		projectionTable = null;
		segStarts = null;
		segWidths = null;
		scrollY = null;
		angleBuf = null;

		if (titleText != null) {
			titleText = null;
		}

		if (effectSprites != null) {
			for (int i = 0; i < effectSprites.length; ++i) {
				effectSprites[i] = null;
			}
		}

		canvas.flush(true);
	}

	public void restartRace() {
		// This does nothing unless the flow is idle.
		if (flow.isIdle()) {
			canvas.stopMusic();

			flow.scheduleScene(0, 6);
		}
	}

	public void quitRace() {
		// Leaves the tutorial for event 24 with cop mode on.
		canvas.stopMusic();
		canvas.setCopMode(true);
		canvas.startEvent(24);
	}

	private void applyControls() {
		// Ends the race: state 42 when the result passes, else 43; outside the tutorial it awards
		// trophies for a contact-free race and for a three-star finish against the nearest rival
		// behind, then starts the continue cursor.
		if (canSteer()) {
			flow.scheduleReplace(CAM_PURSUIT_LEFT_GROUNDED);
		} else {
			flow.scheduleReplace(CAM_PURSUIT_RIGHT_GROUNDED);
		}

		if (gameMode != MODE_TUTORIAL) {
			if (isRunning) {
				canvas.awardTrophy(16384);
			}

			if (bottomSprite != null && !canvas.hasTrophy(64)) {
				if (computeTierLevel() == 3) {
					// The rate is the ratio of |distanceAhead| to speed, shifted down by 6. A ratio
					// of 2.0 (131072) gives 2048. Ratios below 64/65536 give 0, and no trophy is
					// attempted.
					int rate = FixedMath.div(Math.abs(bottomSprite.getDistanceAhead()), bottomSprite.getSpeed()) >> 6;
					if (rate > 0) {
						canvas.progressTrophy(64, rate);
					}
				}
			}

			resetCooldown();
		}
	}

	private final void handleKeyPress() {
		// Advances the flow: loading goes to 40; the intro goes to the start overlay 39 in racing
		// modes or straight to 41 in chase modes, setting the cordon clock to the event duration
		// or 240 s; 39 goes to 41; result states go to 47 in career mode and 46 otherwise.
		switch (flow.getCurrentState()) {
		case 36:
			flow.scheduleNext(40);
			crashed = false;
			break;

		case 38:
			if (gameMode != MODE_TUTORIAL && gameMode != MODE_PURSUIT && gameMode != MODE_ESCAPE
					&& gameMode != MODE_CORDON) {
				flow.scheduleReplace(39);
				break;
			}
			if (gameMode == MODE_CORDON) {
				chaseTimeLeft = (canvas.getEventDuration(canvas.getActiveEvent())) * 1000;
				if (chaseTimeLeft == 0) {
					chaseTimeLeft = 240000;
				}
			}

			flow.scheduleReplace(CAM_PURSUIT);
			break;

		case 39:
			flow.scheduleReplace(CAM_PURSUIT);
			break;

		case CAM_PURSUIT_LEFT_GROUNDED:
		case CAM_PURSUIT_RIGHT_GROUNDED:
		case CAM_PURSUIT_NO_CURSOR:
			// In the tutorial, leaving a grounded state restarts the race in cop mode and
			// quits it otherwise.
			if (gameMode == MODE_TUTORIAL) {
				if (canvas.isCopMode()) {
					restartRace();
				}
				else {
					quitRace();
				}
			} else {
				if (canvas.isCareerMode())
					flow.scheduleReplace(47);
				else {
					flow.scheduleReplace(46);
				}
			}
			break;
		}

	}

	private final void logEvent(String name) {
	}

	public final void checkPursuitGoal() {
		// The nitro lesson's goal is met once nitro was used during it.
		if (gameMode == MODE_TUTORIAL) {
			if (tutorialState == TUTORIAL_STATE_NITRO) {
				if (bonusArmed) {
					markGoalReached();
				}
			}
		}
	}

	public final boolean isCopPhase() {
		// True in the tutorial from state 31 up to 34.
		return gameMode == MODE_TUTORIAL
				&& (tutorialState >= TUTORIAL_STATE_COP_RAM_WAIT
				&& tutorialState < TUTORIAL_STATE_COP_SPIKES_WAIT);
	}

	public final int getFocusCarValue() {
		// Lane position of the current block, or Integer.MIN_VALUE when there is none.
		if (currentItem != null) {
			return currentItem.getLanePosition();
		}

		return Integer.MIN_VALUE;
	}

	public final boolean isRoadblockStep() {
		return gameMode == MODE_TUTORIAL && tutorialState == TUTORIAL_STATE_COP_ROADBLOCK;
	}

	public final boolean isSpikeStep() {
		return gameMode == MODE_TUTORIAL && tutorialState == TUTORIAL_STATE_COP_SPIKES;
	}

	private final void updateTutorial(int timeDt) {
		// Runs the tutorial: each lesson waits for its goal, then its WAIT state waits for
		// overtakeValue to run out before the next lesson.
		final Car car = this.car;

		if (overtakeValue >= 0) {
			overtakeValue -= timeDt;
		}

		// The tutorial starts on its first update. In cop mode it runs the cop branch;
		// otherwise it runs the driving lessons from acceleration.
		if (gameMode == MODE_TUTORIAL && tutorialState == TUTORIAL_STATE_NONE) {
			setTutorialState(canvas.isCopMode() ? TUTORIAL_STATE_COP_INTRO : TUTORIAL_STATE_ACCELERATION);
		}

		switch (tutorialState) {
		// Goals: speed 6.25 for acceleration, braking below 3.75 for brake, the steering keys for
		// steering, and clearing the spawned traffic for traffic.
		case TUTORIAL_STATE_ACCELERATION:
			if (car.getSpeed() >= 409600) {
				setTutorialState(TUTORIAL_STATE_ACCELERATION_WAIT);
			}
			break;

		case TUTORIAL_STATE_ACCELERATION_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_BRAKE);
			}
			break;

		case TUTORIAL_STATE_BRAKE:
			if (car.isTurbo() && car.getSpeed() < 245760) {
				setTutorialState(TUTORIAL_STATE_BRAKE_WAIT);
			}
			break;

		case TUTORIAL_STATE_BRAKE_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_STEERING);
			}
			break;

		case TUTORIAL_STATE_STEERING:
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

		// The nitro wait goes straight to the nitro-gain wait, which spawns the chaser.
		case TUTORIAL_STATE_NITRO_WAIT:
			if (overtakeValue <= 0) {
				setTutorialState(TUTORIAL_STATE_NITRO_GAIN_WAIT);
			}
			break;

		case TUTORIAL_STATE_NITRO_GAIN:
			if (energy > 0 && boostLevel != INIT_BUMP) {
				break;
			}
			setTutorialState(TUTORIAL_STATE_NITRO_GAIN_WAIT);
			break;

		case TUTORIAL_STATE_NITRO_GAIN_WAIT:
			// This step ends once the car found 655360 ahead has a distanceAhead below 589824.
			if (leaderCar.getDistanceAhead() < 589824) {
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
			// Met within 5.0 of the point 10.0 past the roadblock.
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
			// The controls are applied only once the flow has reached CAM_PURSUIT or state 49;
			// until then this step waits.
			if (flow.getCurrentState() != CAM_PURSUIT && flow.getCurrentState() != 49) {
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

		// Cop lessons: close to within 8.0 of the target, then 1.33, fill the meter past 20.0,
		// then let the target get 2.0 or more ahead.
		case TUTORIAL_STATE_COP_SAFETY:
			if (Math.abs(copTarget.getDistanceAhead()) < 524288) {
				setTutorialState(TUTORIAL_STATE_COP_PURSUIT);
			}
			break;

		case TUTORIAL_STATE_COP_PURSUIT:
			if (Math.abs(copTarget.getDistanceAhead()) < 87381) {
				setTutorialState(TUTORIAL_STATE_COP_RAM);
			}
			break;

		case TUTORIAL_STATE_COP_RAM:
			if (distance > 1310720) {
				setTutorialState(TUTORIAL_STATE_COP_RAM_WAIT);
			}
			break;

		case TUTORIAL_STATE_COP_RAM_WAIT:
			if (copTarget.getDistanceAhead() >= 131072) {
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
			if (flow.getCurrentState() != CAM_PURSUIT && flow.getCurrentState() != 49) {
				break;
			}
			applyControls();
			canvas.setTutorialDone(true);
			break;

		default:
			break;
		}
	}

	public final void markGoalReached() {
		// Marks the lesson goal once; the steering and nitro lessons also hold for 2 s before
		// their WAIT state.
		if (finished2) {
			return;
		}

		switch (tutorialState) {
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
		// The steering lesson is met by any key in mask 98640.
		switch (tutorialState) {
		case TUTORIAL_STATE_STEERING:
			if (hasFlag(98640, value)) {
				markGoalReached();
			}
			break;

		default:
			break;
		}
	}

	private final void setTutorialState(int state) {
		// Enters a tutorial state: lessons push info screen 48, number the step and clear the goal
		// flag; WAIT states set the pause, mostly 2000 ms. Traffic spawns three type 7 cars 2.0
		// apart from 10.0 ahead at lane -0.8, the nitro lesson refills to 100.0, roadblocks places
		// a block 10.0 ahead, and the cop intro spawns the target 40.0 ahead with nitro empty.
		final Car car = this.car;

		switch (state) {
		case TUTORIAL_STATE_ACCELERATION:
			logEvent("TUTORIAL_STATE_ACCELERATION");
			tutorialStep = 1;

			flow.schedulePush(48);

			boostLevel = INIT_BUMP;

			break;

		case TUTORIAL_STATE_ACCELERATION_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_BRAKE:
			logEvent("TUTORIAL_STATE_BRAKE");

			flow.schedulePush(48);

			++tutorialStep;

			break;

		case TUTORIAL_STATE_BRAKE_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_STEERING:
			logEvent("TUTORIAL_STATE_STEERING");

			flow.schedulePush(48);

			++tutorialStep;

			finished2 = false;

			break;

		case TUTORIAL_STATE_STEERING_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_TRAFFIC: {
			logEvent("TUTORIAL_STATE_TRAFFIC");

			flow.schedulePush(48);

			++tutorialStep;

			finished2 = false;

			final Car trackCar = this.car;
			final int trackPos = trackCar.getTrackPosition();
			int segment = trackCar.getTrack().wrap(trackPos + 655360);
			int offset = -52428;

			int col = 3;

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

			flow.schedulePush(48);

			++tutorialStep;

			finished2 = false;

			break;

		case TUTORIAL_STATE_SPEEDBREAKER_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_NITRO:
			logEvent("TUTORIAL_STATE_NITRO");

			flow.schedulePush(48);

			++tutorialStep;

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

			flow.schedulePush(48);

			++tutorialStep;

			energy = 786432;
			break;

		case TUTORIAL_STATE_NITRO_GAIN_WAIT: {
			overtakeValue = 2000;

			final Car trackCar = this.car;
			final int trackPos = trackCar.getTrackPosition();

			leaderCar = spawnChaser(trackCar.getTrack().wrap(trackPos + 655360));
			break;
		}
		case TUTORIAL_STATE_PURSUIT:
			logEvent("TUTORIAL_STATE_PURSUIT");

			flow.schedulePush(48);

			++tutorialStep;

			break;

		case TUTORIAL_STATE_PURSUIT_WAIT:
			overtakeValue = 4000;
			break;

		case TUTORIAL_STATE_PURSUIT_LOSE:
			logEvent("TUTORIAL_STATE_PURSUIT_LOSE");

			flow.schedulePush(48);

			++tutorialStep;

			overtakeValue = 5000;

			break;

		case TUTORIAL_STATE_PURSUIT_LOSE_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_PURSUIT_LOSE_REPEAT:
			logEvent("TUTORIAL_STATE_PURSUIT_LOSE");

			flow.schedulePush(48);

			++tutorialStep;

			overtakeValue = 5000;

			break;

		case TUTORIAL_STATE_PURSUIT_LOSE_REPEAT_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_ROADBLOCKS: {
			logEvent("TUTORIAL_STATE_ROADBLOCKS");

			flow.schedulePush(48);

			++tutorialStep;

			final Car trackCar = this.car;
			final int trackPos = trackCar.getTrackPosition();
			final Grid road = trackCar.getTrack();
			final int segment = road.wrap(trackPos + 655360);

			spawnAt(segment, 23, false);

			laneOffset = road.wrap(segment + 655360);
			break;
		}
		case TUTORIAL_STATE_ROADBLOCKS_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_COP_TIME:
			logEvent("TUTORIAL_STATE_COP_TIME");

			flow.schedulePush(48);
			break;

		case TUTORIAL_STATE_COP_INTRO: {
			logEvent("TUTORIAL_STATE_COP_INTRO");

			flow.schedulePush(48);

			// tutorialStep numbers the steps shown. It restarts at 1 at the start of each branch and
			// goes up by one with each new step.
			tutorialStep = 1;

			overtakeValue = 5000;

			boostLevel = 0;

			final Car trackCar = this.car;
			final int trackPos = trackCar.getTrackPosition();

			copTarget = spawnFlanker(trackCar.getTrack().wrap(trackPos + 2621440));

			currentItem = null;

			break;
		}
		case TUTORIAL_STATE_COP_INTRO_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_COP_SAFETY:
			logEvent("TUTORIAL_STATE_COP_SAFETY");

			flow.schedulePush(48);

			++tutorialStep;

			break;

		case TUTORIAL_STATE_COP_SAFETY_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_COP_PURSUIT:
			logEvent("TUTORIAL_STATE_COP_PURSUIT");

			flow.schedulePush(48);

			++tutorialStep;

			break;

		case TUTORIAL_STATE_COP_PURSUIT_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_COP_RAM:
			logEvent("TUTORIAL_STATE_COP_RAM");

			flow.schedulePush(48);

			++tutorialStep;

			break;

		case TUTORIAL_STATE_COP_RAM_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_COP_ROADBLOCK:
			logEvent("TUTORIAL_STATE_COP_ROADBLOCK");

			flow.schedulePush(48);

			++tutorialStep;

			finished2 = false;

			break;

		case TUTORIAL_STATE_COP_ROADBLOCK_WAIT:
			overtakeValue = 2000;
			currentItem = null;
			break;

		case TUTORIAL_STATE_COP_SPIKES:
			logEvent("TUTORIAL_STATE_COP_SPIKES");

			flow.schedulePush(48);

			++tutorialStep;

			finished2 = false;

			break;

		case TUTORIAL_STATE_COP_SPIKES_WAIT:
			overtakeValue = 2000;
			currentItem = null;
			break;

		case TUTORIAL_STATE_COP_BUST:
			logEvent("TUTORIAL_STATE_COP_BUST");

			flow.schedulePush(48);

			++tutorialStep;

			finished2 = false;

			break;

		case TUTORIAL_STATE_COP_BUST_WAIT:
			overtakeValue = 2000;
			break;

		case TUTORIAL_STATE_COP_END:
			logEvent("TUTORIAL_STATE_COP_END");

			flow.schedulePush(48);

			overtakeValue = 5000;
			break;

		default:
			break;
		}

		// The state is stored after the setup, so the cases above still see the previous state.
		tutorialState = state;
	}

	private final int getStateIcon() {
		// Text id for info screen 48: one per tutorial lesson (80 to 99) or per event type (102 to
		// 108), -1 otherwise.
		if (gameMode == MODE_TUTORIAL) {
			switch (tutorialState) {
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

			default:
				// no information
				return -1;
			}
		}

		switch (gameMode) {
		case MODE_SPRINT:
			return 102;

		case MODE_CIRCUIT:
			return 103;

		case MODE_KNOCKOUT:
			return 107;

		case MODE_SPEED_TRAP:
			return 108;

		case MODE_ESCAPE:
			return 105;

		case MODE_PURSUIT:
			return 104;

		case MODE_CORDON:
			return 106;

		default:
			// no information
			return -1;
		}
	}

	private byte getThrottleCode() {
		// Medal code from the tier: 1, 3 or 7 for one to three stars, 0 without a tier.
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

		return (byte) result;
	}

	private void resetCooldown() {
		cursorCd = defaultCooldown;
	}

	private void reduceCooldown(int timeDt) {
		if (cursorCd >= 0)
			cursorCd -= timeDt;
	}

	private void hideHud() {
		// Records the result in career mode: prize for the tier plus distance2, never negative,
		// with any excess over the event's current prize unlocking; completion and a car unlock on
		// a pass; results, stars, times and the mode score. Then it saves.
		this.canvas.setMessagesEnabled(false);
		if (canvas.isCareerMode()) {
			final byte index = canvas.getActiveEvent();
			final int slotLevel = canvas.getPrize(index, canvas.getEventStars(index));

			byte level = computeTierLevel();
			raceCount = Math.max(0, canvas.getPrize(index, level) + distance2);

			if (raceCount > slotLevel) {
				canvas.tickUnlocks(raceCount - slotLevel);
			}

			if (canSteer()) {
				canvas.completeEvent(this.canvas.getActiveEvent());

				byte ownedSlot = canvas.findCarById(index);
				if (ownedSlot != -1 && !canvas.isCarOwned(ownedSlot)) {
					canvas.unlockCar(ownedSlot);
				}
			}

			canvas.addRaceResult(steerValue, throttleValue, level);
			canvas.addEventMedals(index, getThrottleCode());
			canvas.recordStars(level);
			canvas.setRaceStars(level);

			if (!isPlayerCrashed) {
				canvas.recordTime(computeDisplayTime());
				canvas.recordLapTime(bestLapTime);
			}

			canvas.setRaceTime(computeDisplayTime());

			switch (gameMode) {
			case MODE_SPEED_TRAP:
				canvas.recordDistance(sumCameraSpeeds());
				break;

			case MODE_CORDON:
				canvas.recordScore(bustCount);
				break;

			default:
				break;
			}

		}

		canvas.saveGameData();
	}

	private boolean canSteer() {
		// Whether the race counts as passed: cheat 5 fails, cheat 4 passes, otherwise any tier.
		if (canvas.isCheatActive(5)) {
			return false;
		}

		if (canvas.isCheatActive(4)) {
			return true;
		}

		return computeTierLevel() != -1;
	}

	private byte computeTierLevel() {
		// Stars for the result, 1 to 3, or -1. Special events need the meter above -100.0 (always
		// in cordon), others below 100.0. Races rank by position, speed traps by the camera sum,
		// escape and pursuit by time in whole seconds, cordon by busts. 44,700 ms counts as
		// 44,000, which against goals of 60, 45 and 30 s earns 2 stars.
		final int gameMode = this.gameMode;
		final int gear = car.getGearCount();
		final byte slot = canvas.getActiveEvent();
		final boolean slotUnlocked = canvas.isSpecialEvent(slot);

		int result = -1;

		if (((slotUnlocked && (distance > -6553600 || gameMode == MODE_CORDON))
				|| (!slotUnlocked && distance < 6553600))) {
			switch (gameMode) {
			case MODE_SPRINT:
			case MODE_CIRCUIT:
			case MODE_KNOCKOUT:
				result = (gear == 0 ? 3 : (gear == 1 ? 2 : (gear == 2 ? 1 : -1)));
				break;

			case MODE_SPEED_TRAP: {
				final int cameraTotal = sumCameraSpeeds();

				final int[] thresholds = canvas.getEventGoals(canvas.getActiveEvent());

				result = (cameraTotal >= thresholds[2] >> 16) ? 3
						: (cameraTotal >= thresholds[1] >> 16
						? 2
						: (cameraTotal >= thresholds[0] >> 16 ? 1 : -1));
			}
			break;

			case MODE_ESCAPE:
			case MODE_PURSUIT: {
				final int displayTime = computeDisplayTime() / 1000 * 1000;

				final int[] thresholds = canvas.getEventGoals(canvas.getActiveEvent());

				result = (displayTime <= (thresholds[2] >> 16) * 1000) ? 3
						: (displayTime <= (thresholds[1] >> 16) * 1000
						? 2
						: (displayTime <= (thresholds[0] >> 16) * 1000 ? 1 : -1));
			}
			break;

			case MODE_CORDON: {
				final int[] thresholds = canvas.getEventGoals(canvas.getActiveEvent());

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
