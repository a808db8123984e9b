package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * Race scene that loads a track's cells and pieces from a resource stream, then updates car,
 * camera and road tables according to the camera state.
 */
public final class CarRace extends AbstractScene {

    /**
     * Static scratch shared by every instance. loadTrack reuses it for part points and piece
     * positions.
     */
    private static final int[] coordBuf = new int[4];
    private static final int[] cornersY = new int[4];
    private static final int[] auxBuf   = new int[4];
    private static final int[] laneSlots = new int[2];
    public static final Matrix4 matrix = new Matrix4();

    private static int fixedBase = 917504;
    private static int slotCount = 11;
    private int counter;
    private int stateTime;
    private boolean hasMoved;

    private static short[] cosTable, sinTable;
    private static final int halfScale = FixedMath.div(65536, FixedMath.mul(131, 4194304));

    private static int frameCounter;

    private static final int[][] palette = {
        {0x759FF4, 0x6B9CF1, 0x5D97EE, 0x5994EC, 0x578FE3, 0x5388D7},
        {0x6D9CE8, 0x6695E0, 0x6590E0, 0x5986DA, 0x497AD5, 0x3A6CC9},
        {0xEFA789, 0xE59E87, 0xD69587, 0xC48B87, 0xAE8288, 0xA07E86},
    };

    private int frameIndex2;
    private int posX2;
    private int distanceValue;
    private int elapsedTicks;
    private int cameraX;
    private int[] segStarts, segWidths, angleBuf, scrollY;

    private int carX;

    private int cameraPos;
    private int[] projectionTable;
    private int cameraDepth;
    private int[] curveTable;
    private short[] ghostFlags;
    private int[] heightTable;
    private int trackMarker;

    private int pendingDelay;
    private int[] bonusTable;
    private Grid cameraRig;
    private int lastIndexA = -1;
    private int currentScreen = -1;
    private Image backImage;
    private int backScroll = 0;
    private Image frontImage;
    private int frontScroll = 0;
    private int boardLeft;
    private int boardTop;
    private int cellX, cellY, cursorX;
    private int slideTime;
    private int reverseTime;
    private int checkpointIndex;
    private int bumpCount = 0;
    private int flagBits = 0;
    private boolean flashing = false;
    private int boostTimer = 0;
    private int boostCooldown = 0;
    private Animation arrowSprite;
    private Animation tunnelIndicator;
    private static int keyCooldown;
    private static int scrollLimit;
    private static int popupTimer;

    private int hasCheckpoint;
    private int laneOffset;

    private int frameTicks;
    private int gameMode;
    private byte cellCount;
    private byte flagBits2;
    private int fuelValue;
    private int bottomSlot;
    private int[] cameraSections, cameraA, bestSplits;

    private int[] pointTotals;

    private Car car;
    private int boostLevel;
    private boolean boosting;
    private int boostStart;
    private int blinkTimer;
    private byte cursorIndex;
    private int penaltyTimer;
    private Grid cameraRigUnusedPlaceholder;
    private Effect[] effectPool;
    private int[] opponentX;
    private int[] opponentY;
    private short[] opponentZ;
    private byte[] laneOccupancy;
    private boolean[] laneBlocked;
    private int gripBase, gripScale, dragCoef, massScale, scoreDelta;
    private int[] laneX;
    private int[] laneY;
    /**
     * Static scratch holding the four bounds corners during loadTrack.
     */
    private static int[][] matrixCache = new int[4][4];
    private int distance, distanceTimer, distanceBase;
    private int courseType;
    private int hoverIndex;
    private int flashTimer;
    private boolean brakeRequested;
    private boolean inputSeen;
    private boolean finished;
    private byte carState;
    private int gapFar;

    private int bonusValue;

    private int cameraOffset;
    private boolean dirtyFlag;
    private boolean isSoundOn;
    private int primaryTimer;

    private int bumpTime;

    private void loadTrack(short trackId) throws IOException {
        GameCanvas scene = this.scene;
        ResourceLoader loader = scene.getStats();
        Grid rig = cameraRig;
        int[] buf = coordBuf;
        int[][] cache = matrixCache;
        rig.clear();
        InputStream stream = loader.openResourceStream(trackId);
        DataInputStream in = new DataInputStream(stream);

        // This is a signed byte. A negative count makes the array allocations below throw
        // NegativeArraySizeException.
        cellCount = in.readByte();
        curveTable = new int[cellCount];
        ghostFlags = new short[cellCount];
        heightTable = new int[cellCount];
        int flipValue = scene.readSetting(scene.getSettingKey());
        boolean mirrorX = flipValue == 1;
        int mirrorValue = scene.readSettingAlt(scene.getSettingKey());
        int mirrorY = mirrorValue == 1 ? 1 : 0;
        effectPool = new Effect[cellCount];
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
                // Reversed cells are flipped in x by the matrix, and their part scale is negated
                // to match.
                GameCanvas.scale(work, -65536, 65536, 65536);
            }
            // ry is in whole units. Shifting by 16 makes it 16.16 fixed point, where 65536 is 1.0.
            GameCanvas.rotate(work, -(ry << 16), 0, 65536, 0);
            curveTable[cell] = in.readInt();
            ghostFlags[cell]   = in.readShort();
            int flagBase = 0;
            int[][] parts = scene.getCarParts(modelKey);
            for (int p = 0; p < parts.length; p++) {
                System.arraycopy(parts[p], 0, buf, 0, 3);
                buf[3] = 65536;
                GameCanvas.transform(work, buf);
                int partScale = parts[p][3];
                if (rev != 0) partScale = -partScale;
                // For mirrorY, x is negated after the transform. mirrorX leaves coordinates alone
                // and is handled by rig.build and rig.locate. Both modes flip the part's scale
                // sign.
                if (mirrorY != 0) {
                    buf[0] = -buf[0];
                    partScale = -partScale;
                }
                if (mirrorX) partScale = -partScale;
                rig.addPart(buf[0], buf[1], buf[2], partScale, fg | flagBase, cell);
            }
            int[] bounds = scene.getCarBounds(modelKey);
            // The four corners of the model's bounds rectangle, at y 0 with w 1.0. They are
            // transformed like the parts, optionally mirrored, and then reduced to an axis-aligned
            // box.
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

            effectPool[cell] = new Effect();
            int minX = Math.min(Math.min(cache[0][0], cache[1][0]), Math.min(cache[2][0], cache[3][0]));
            int minZ = Math.min(Math.min(cache[0][2], cache[1][2]), Math.min(cache[2][2], cache[3][2]));
            int maxX = Math.max(Math.max(cache[0][0], cache[1][0]), Math.max(cache[2][0], cache[3][0]));
            int maxZ = Math.max(Math.max(cache[0][2], cache[1][2]), Math.max(cache[2][2], cache[3][2]));
            effectPool[cell].setBounds(minX, minZ, maxX, maxZ);
        }
        collectGarbage();
        rig.build((flagBits2 & 2) == 0, mirrorX);

        int segmentCount = rig.getCount();
        bonusTable = new int[segmentCount];
        int lastSeg = -1;
        int nextSeg = -1;
        int runLength = 0;
        int runIndex = 0;
        for (int s = 0; s < segmentCount; s++) {

            // A run is every consecutive segment with the same cell index. runLength is counted
            // once, when the run starts. If a cell index shows up again later, it starts a new
            // run.
            if (lastSeg != rig.segmentIndexAt(s)) {
                lastSeg   = rig.segmentIndexAt(s);
                nextSeg = (lastSeg + 1) % cellCount;
                runIndex     = 0;
                runLength   = 0;
                int j = s;
                while (j < segmentCount && lastSeg == rig.segmentIndexAt(j)) { j++; runLength++; }
            }

            // Values are spread linearly across the rig segments of one cell, from that cell's
            // curve value toward the next cell's. For example, a difference of 3.0 (196608) over a
            // run of 3 gives a step of 1.0, so the segments get 0, 1.0 and 2.0. The modulo makes
            // the last cell blend toward cell 0.
            int step = FixedMath.div(curveTable[nextSeg] - curveTable[lastSeg], runLength << 16);
            bonusTable[s] = curveTable[lastSeg] + step * runIndex;
            runIndex++;
        }
        // The piece section follows the cell section in the same stream, so the read order must
        // match the resource layout.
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
            // Mirroring swaps the paired kinds 11/12 and 13/14. When mirrorY and mirrorX are both
            // on, 13/14 is swapped twice and ends up unchanged. 11/12 is swapped only once.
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
            byte zone = findZone(px, pz);
            // A piece with no zone keeps the array defaults: x, y and zone 0, and not blocked.
            if (zone != -1) {
                zones[piece] = (short) zone;
                rig.locate(point, px, pz, zone, mirrorX);
                xs[piece] = point[0];
                ys[piece]    = point[1];
                // The kind here has already been swapped. Both 11 and 12 are in the set, so both
                // have x negated after rig.locate.
                if (mirrorY != 0 && (kinds[piece] == 11 || kinds[piece] == 12)) {
                    xs[piece] = -xs[piece];
                }
                blocked[piece] = false;
            }
        }
        opponentX = xs;
        opponentY = ys;
        opponentZ = zones;
        laneOccupancy = kinds;
        laneBlocked = blocked;
        int startPos = 0;
        int trackLength = rig.getLength();
        // When flag bit 2 is set, the track is point-to-point. The run starts at the start-line
        // piece's y, ends at the finish-line piece's y, and only one lap is allowed.
        if ((flagBits2 & 2) != 0) {
            int startLane = GameCanvas.findType(18, laneOccupancy);
            GameCanvas.require(startLane != -1, "no start line in point-to-point track");
            startPos = opponentY[startLane];
            int finishLane = GameCanvas.findType(19, laneOccupancy);
            GameCanvas.require(finishLane != -1, "no finish line in point-to-point track");
            trackLength = opponentY[finishLane];
            GameCanvas.require(cursorIndex == 1, "only one lap for point to points!");
            cursorIndex = 1;
        }
        fuelValue = startPos;
        bottomSlot = trackLength;
        if (gameMode == 3) {
            int cameraCount = GameCanvas.countType(21, laneOccupancy);
            GameCanvas.require(cameraCount > 0, "argh! No cameras!");
            if (cameraCount > 0) {
                cameraSections = new int[cameraCount];
                int prevLane = -1;
                for (int cam = 0; cam < cameraCount; cam++) {
                    // Searching from just past the previous match returns each camera piece once,
                    // in stream order.
                    int lane = GameCanvas.findTypeFrom(21, laneOccupancy, prevLane + 1);
                    GameCanvas.require(lane != -1, "argh! No cameras!");
                    prevLane = lane;
                    cameraSections[cam] = prevLane;
                }
                cameraA = new int[cameraCount];
                bestSplits = new int[cameraCount];
            }
        }
        bonusValue = 0;
        // Counts the pieces of kind 4 or 5, then adds the scene's extra slots.
        for (int lane = 0; lane < laneOccupancy.length; lane++) {
            if (laneOccupancy[lane] == 4 || laneOccupancy[lane] == 5) {
                bonusValue++;
            }
        }
        bonusValue += this.scene.getExtraSlotsA();
        bonusValue += this.scene.getExtraSlotsB();
        bonusValue += this.scene.getExtraSlotsC();
        bonusValue += this.scene.getExtraSlotsD();
    }

    /**
     * index is a cell index, valid from 0 to cellCount-1 after loadTrack.
     */
    public Effect getSection(int index) {
        return effectPool[index];
    }

    private final void initRoadTables() {
        GameCanvas scene = this.scene;
        Car car = this.car;

        gripBase = scene.getGrip();
        // Reciprocal of grip in fixed point.
        gripScale = FixedMath.div(0x00010000, gripBase);
        dragCoef = scene.getWeight();
        massScale = scene.selectedCarIndex();
        scoreDelta = scene.getPower();
        // 45875 is 0.7 in fixed point.
        dragCoef = FixedMath.mul(dragCoef, 45875);
        // Derived as multiples of massScale/32. For example, massScale 320 gives boardTop 10,
        // cellX 30, cellY 70 and cursorX 110.
        int half = massScale >> 5;
        boardTop = half;
        cellX = boardTop + (half << 1);
        cellY = cellX + (half << 2);
        cursorX = cellY + (half << 2);

        // The first two entries are 0. Each later entry i holds animation value i-2, so laneY[i]
        // for i >= 2 is 1.0 divided by the gap between animation values i and i-2.
        laneX = new int[scene.getCarStyle()];
        laneX[0] = 0;
        laneX[1] = 0;
        for (int i = 2; i < laneX.length; i++) {
            laneX[i] = car.getAnimValue(i - 2);
        }

        laneY = new int[scene.getCarStyle()];
        for (int i = 0; i < laneY.length; i++) {
            laneY[i] = FixedMath.div(0x00010000, car.getAnimValue(i) - laneX[i]);
        }
    }

    public void update() {
        scene.clearPending();
        switch (camera.getCurrentState()) {
            case 38:
            case 39:
            case 41:
            case 42:
            case 43:
            case 44:
            case 49:

                brakeRequested = true;
                // Every listed state requests braking and switches to state 51.
                camera.scheduleSwitch(51);
                break;

            default:
                break;
        }
    }

    public void onExit() {
        inputSeen = true;
        switch (camera.getCurrentState()) {
            case 36:
                // Index 3 or below goes straight to 0. Higher values step down by one, for example
                // 5 becomes 4.
                if (hoverIndex <= 3) {
                    hoverIndex = 0;
                    break;
                }
                hoverIndex--;
                break;

            case 47:
            case 48:
                scene.clearInput(courseType);
                break;

            default:
                break;
        }
    }

    public void reset() {
        GameCanvas scene = this.scene;
        // Sound stops and the fade starts before cleanup, and the pause is cleared last.
        scene.getSound().stopCurrent();
        scene.fadeOut(-4L, 0);
        cleanupScene();
        scene.setPausedState(false);
    }

    public void setFlag(int elapsed) {
        GameCanvas scene = this.scene;
        camera.update(elapsed);

        if (camera.getCurrentState() == 41 || camera.getCurrentState() == 49) {

            // Keys 4 and 5 are read only in states 41 and 49.
            if (scene.isKeyPressed(4)) {
                camera.scheduleStay(42);

            } else if (scene.isKeyPressed(5)) {
                camera.scheduleStay(gameMode == 4 ? 44 : 43);
            }
        }

        // Clears input once, then drops the flag. In other states the flag stays set until a
        // listed state is reached.
        if (dirtyFlag) {
            switch (camera.getCurrentState()) {
            case 38:
            case 41:
            case 42:
            case 43:
            case 44:
            case 49:
                
                this.scene.clearInput(getCourseType());
                
                dirtyFlag = false;
                break;
            default:
                break;
            }
        }

        switch (camera.getCurrentState()) {
            case 36:
                if (frameIndex < 100) {
                    updateGame(elapsed);
                }
                sound.loadResource2(elapsed);
                break;

            case 37:
                camera.scheduleStay(38);
                break;

            case 38:
                updateFinishLine(elapsed);
                updateTrackedCells();
                break;

            case 39:
                updatePhysics(elapsed);
                break;

            case 41:
            case 49:
                if (gameMode == 7) {
                    if (hasCheckpoint != 0) {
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
                updateReverseGear(elapsed);
                break;

            case 50:
                scene.clearPending();
                camera.scheduleJump(0, 6);
                break;

            default:
                break;
        }

        updateFlags(elapsed);

        // Timers advance only when no navigation key is down. onIdle runs once on the first call
        // after such a key is released.
        if (!isNavigationKey()) {
            if (isSoundOn) {
                onIdle();
                isSoundOn = false;
            }
            counter += elapsed;
            stateTime += elapsed;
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

    public void setSteerInput(int input) {
        // Clamped to the range -100.0 to 100.0. The countdown of 3000 restarts on every call.
        distance = Math.min(input, 100 << 16);
        distance = Math.max(distance, -100 << 16);
        distanceBase = 3000;
    }

    private void updateTimers(int elapsed) {
        // Once above 300, the timer drops by 600 in a single call instead of advancing. With
        // elapsed 100 it runs 100, 200, 300, 400, -200, and so on.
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
        int step = ticks;
        int mode = this.gameMode;

        if (carState != -1) {
            updateRaceState(step);
            // updateRaceState can change carState. The rest of this method runs only once it
            // reaches 2.
            if (carState != 2) return;
        }
        if (cameraOffset > 0) cameraOffset -= ticks;

        // Counts up while there are no gears and down (negative) otherwise. Each change of sign
        // restarts the count from 0.
        if (car.getGearCount() == 0) {
            if (pendingDelay < 0) pendingDelay = 0;
            pendingDelay += ticks;
        } else {
            if (pendingDelay > 0) pendingDelay = 0;
            pendingDelay -= ticks;
        }

        // The timers above run in every state that calls this method. Movement runs only in states
        // 41 and 49.
        if (camera.getCurrentState() != 41 && camera.getCurrentState() != 49) return;

        if (this.gameMode == 6) {
            scrollCellX(ticks);
        }
        if (this.gameMode != 7) {
            scrollBoardY(ticks);
            scrollBoardX(ticks);
        }

        updatePlayer(ticks);
        updateRumble(ticks);
        // Order matters: computeLightTable reads the cameraDepth set here, and interpolatedPos
        // runs after both.
        cameraDepth = computeSlope();
        computeLightTable();
        cameraPos = interpolatedPos();
        updateEngines(ticks);
        updateShake(ticks);
        updateTrackedCells();
        tickPopup(ticks);
    }

    private void updateEngine(int ticks) {
        int scaledTicks = ticks << 6;
        if (blinkTimer > 0) {
            blinkTimer -= ticks;
            if (blinkTimer < 0) {
                blinkTimer = 0;
            }
        }
        if (car.isInTunnel() && !boosting && flashTimer > 0) {
            boosting = true;
            scene.setStateFlag(9, true);
            boostStart = car.getGearCount();
            scene.tryAwardTrophy(131072, 1);
        } else if (!car.isInTunnel()) {
            hasMoved = false;
            if (boosting) {
                boosting = false;
                for (int slot = 0; slot < 3; slot++) {
                    pointTotals[slot] = 0;
                }
            }
            if (canAct()) {
                int level = this.boostLevel;
                if (level < 6553600) {
                    // Rises by 36044/65536 per scaled tick and is capped at 100.0 (6553600). For
                    // example, 16 ticks scale to 1024 and add 563.
                    int raised = level + FixedMath.mul(36044, scaledTicks);
                    if (raised > 6553600) {
                        raised = 6553600;
                    }
                    this.boostLevel = raised;
                }
            }
        } else {
            if (!hasMoved) {
                // The level drains while in a tunnel. Reaching 0 clamps it and switches the engine
                // off.
                this.boostLevel -= FixedMath.mul(1091829, scaledTicks);
                if (this.boostLevel < 0) {
                    this.boostLevel = 0;
                    this.car.setEngineOn(false);
                }
                int gearCount = this.car.getGearCount();
                if (this.boostStart - gearCount > 1) {
                    scene.tryAwardTrophy(16, 1);
                }
            }
        }
        int gearRatio = this.car.getGearRatio();
        int tunnelActive = (this.car.isInTunnel() && !hasMoved) ? 1 : 0;
        // 39321 and 58982 are 0.6 and 0.9 in fixed point.
        boolean arrowActive = (tunnelActive != 0 && gearRatio > 39321) || hasMoved;
        boolean arrowFast = arrowActive && gearRatio > 58982 && !hasMoved;
        int arrowFlag = arrowActive ? 1 : 0;
        // An animation starts on the tick it becomes active, stops on the tick it becomes
        // inactive, and only advances on ticks when it was already playing.
        if (tunnelActive != 0 && !tunnelIndicator.isPlaying()) {
            tunnelIndicator.setPlaying(true);
        } else if (tunnelActive == 0 && tunnelIndicator.isPlaying()) {
            tunnelIndicator.setPlaying(false);
        } else if (tunnelActive != 0) {
            tunnelIndicator.advance(ticks);
        }
        if (arrowActive && !arrowSprite.isPlaying()) {
            arrowSprite.setPlaying(true);
        } else if (arrowFlag == 0 && arrowSprite.isPlaying()) {
            arrowSprite.setPlaying(false);
        } else if (arrowFlag != 0) {
            arrowSprite.advance(ticks);
        }
        if (tunnelActive != 0) {
            int smoothStep = FixedMath.smoothStep(0, 12582912, this.car.getSpeed() << 6);
            FixedMath.mul(smoothStep, 1966);
            for (int slot = 0; slot < 3; slot++) {
                // Each slot gets a random jitter in the range of plus or minus smoothStep >> 13.
                this.pointTotals[slot] = this.scene.randomInt(-(smoothStep >> 13), smoothStep >> 13);
            }
        }
    }

    private void updateTrackPosition() {
        Grid rig = this.cameraRig;

        // position
        bumpCount = this.car.getTrackPosition() - 52428;
        // The position is moved back by 0.8. A negative result wraps by one track length.
        if (bumpCount < 0) {
            bumpCount += rig.getLength();
        }

        // index
        flagBits = this.car.getTrackIndex();
    }

    private void updateRumble(int ticks) {
        // ticks << 16 times 65/65536 is roughly ticks/1000 in fixed point.
        int mul = FixedMath.mul(ticks << 16, 65);
        if (cameraDepth != 0 && car.getPosition() > 0) {
            scrollBackground(FixedMath.mul(FixedMath.mul(cameraDepth << 12, car.getGearRatio()), mul));
        }
    }

    private void scrollBackground(int amount) {
        this.backScroll += amount;
        int width = this.backImage.getWidth() << 16;
        // Keeps both scrolls within [0, width). The front layer moves 1.25 times as far (81920).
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
        this.frameIndex2 = 3000;
        this.cameraPos = interpolatedPos();
        this.slideTime += ticks;
        if (this.slideTime < this.frameIndex2) {
            // Eases from 0 to 52.0 over 3000 ticks. After that, handleKeyPress runs on every
            // update.
            this.checkpointIndex = FixedMath.mul(FixedMath.smoothStep(0, this.frameIndex2, this.slideTime), 3407872);
        } else {
            handleKeyPress();
        }
    }

    private void updateReverseGear(int ticks) {
        this.reverseTime += ticks;
        // The reverse phase lasts 4000 ticks. The finished flag makes handleKeyPress run once
        // after it ends.
        if (this.reverseTime < 4000) {
            this.boardLeft = bucketOf(this.reverseTime << 6);
            if (this.gameMode == 4 && this.camera.getCurrentState() == 42) {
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
        // + binds before >>, so this rounds checkpointIndex to the nearest whole value. 52.0 gives
        // 64.
        this.scrollY[0] = 12 + (checkpointIndex + 32768 >> 16);
        this.carX = 1;
    }

    private void computeLightTable() {
        int depth = this.cameraDepth;
        int sway = FixedMath.mul(FixedMath.mul(car.getTimerD(), cosTable[32] << 15) + 32768, 52428) >> 16;
        int offset = (popupTimer + pointTotals[0]) - sway;
        int swayScale = popupTimer * sway;
        for (int row = 0; row < 64; row++) {
            int bend = 0;
            int band = 64 - (row & 65534);
            if (sway != 0) {
                bend = FixedMath.mul(swayScale * (64 - row), halfScale) >> 16;
            }
            this.projectionTable[row] = (depth >> 4) + bend;
            // Each row keeps 7/8 of the previous depth (1/2 + 1/4 + 1/8). For example, 4096
            // becomes 3584.
            depth = (depth >> 1) + (depth >> 2) + (depth >> 3);
        }
    }

    // Sums the track curvature over the next 10.0 units ahead of the car.
    private int computeSlope() {
        Grid rig = this.cameraRig;
        int accumulated = 0;
        int remaining = 655360;
        int segPos = bumpCount;
        int seg = this.flagBits;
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
            // Each segment adds its curve times length/2048. A whole 10.0 span on a single segment
            // of curve c adds c*320.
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
        // The last, partial segment adds its curve over whatever distance remains.
        return accumulated + rig.curveAt(seg) * (remaining >> 11);
    }

    private void computeVisibleSegments() {
        int seg;
        int nextSeg;
        Grid rig = this.cameraRig;
        int length = rig.getLength();
        int segCount = rig.getCount();
        int segPos = bumpCount;
        int idx = rig.indexAt(car.getTrackPosition());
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
        // the leftover distance, and carX ends as the number of entries. segStarts and segWidths
        // must hold that many.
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
                // The last segment is measured to the end of the track length.
                len = length - segPos;
            } else {
                len = rig.distanceAt(seg) - segPos;
                if (len < 0) {
                    len += length;
                }
            }
            // The first entry's width is 1.0. Later entries use the segment's interpolated value
            // minus (cameraPos - 1.0).
            scaleW = cumulAngles[idx] - bias;
        }
        capStarts[drawn] = remaining;
        capLengths[drawn] = scaleW;
        drawn++;
        carX = drawn;
    }

}
