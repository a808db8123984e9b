package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PursuitGame extends AbstractScene {
    private static final int[] coordBuf = new int[4];

    private static final int[] cornersY = new int[4];
    private static final int[] auxBuf = new int[4];
    private static final int[] laneSlots = new int[2];

    private static int rowHeight = 36;
    private static int boostThreshold = 917504;
    private static int brakeForce = 154416;
    private static int levelCount = 11;

    private int collisionCooldown;
    private boolean hasMoved;
    private static short[] sinTable;

    private static int frameTick;

    private static int frameCounter;

    private static final short[] frameRowsA = {170, 163, 156, 149, 205, 177, 184, 191, 198};
    private static final short[] frameRowsB = {166, 159, 152, 145, 201, 173, 180, 187, 194};
    private int elapsedTicks;
    private short[] ghostFlags;
    private int pendingDelay;
    private int lastIndexA = -1;
    private int currentScreen = -1;
    private int brakeInput = 0;
    private int bonusCount = 0;
    private int comboCount = 0;
    private int crashTimer = 0;
    private int[] curvePoints = null;
    private int boardLeft;
    private int boardTop;
    private int cellX;
    private int cellY;
    private int cursorX;
    private int spawnIndex;
    private int reverseTime;
    private int checkpointIndex;
    private int bumpCount = 0;
    private Animation currentEffect;
    private Animation brakeSound;
    private short courseFlagA;
    private static int clipX;
    private static int clipY;
    private int hasCheckpoint;
    private boolean bonusArmed;
    private Car copTarget;
    private int frameTicks;
    private boolean crashed;
    private int gameMode;
    private byte cellCount;
    private byte flagBits2;
    private int fuelValue;
    private int damageValue;
    private int bottomSlot;
    private int brakeValue;
    private Car car;
    private Car[] carList;
    private int[][] cellCounts;
    private Car[] cars;
    private Car[] historyEntries;
    private int boostLevel;
    private int autoGear;
    private byte cursorIndex;
    private Grid cameraRig;
    private Effect[] effectPool;
    private int[] opponentX;
    private int[] opponentY;
    private short[] opponentZ;
    private byte[] laneOccupancy;
    private boolean[] laneBlocked;
    private int inputState;
    private short eventScanStep;
    private int flashTimer;
    private boolean inputSeen;
    private int comboCount2;
    private int cooldownTimer;
    private final int screenWidth;
    private final int screenHeight;
    private int flagsDefault;
    private int boostValue;

    private void updateSprite(Car sprite) {
        sprite.countWaypoint();
        sprite.setSkidFlag(false);
        int mode = gameMode;
        int waypoints = sprite.getWaypointCount();
        boolean playerFlag = (sprite == car);
        // In mode 2 a waypoint count of n looks at historyEntries[n-1]. Example: with 4 entries
        // and count 1, rank is 3, so only a car whose gear count is 2 acts, on entries[0].
        if (mode == 2) {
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
                            other.disengage();
                            if (comboCount2 > 1) {
                                TextBuffer label = timer.nextBuffer();
                                int[] values = BufferPool.getDefault().getIntBuffer(1);
                                values[0] = comboCount2;
                                TextBuffer text = timer.getBuffer(245);
                                timer.formatTemplate(label, text, values);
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
        } else if (nextCount > cursorIndex) {
            nextCount = cursorIndex;
        }
        int timerU = sprite.getTimerU();
        // Once a waypoint is counted, the running timer U is folded into V and restarted.
        if (waypoints > 0) {
            sprite.setTimerV(sprite.getTimerV() + timerU);
            sprite.setTimerU(0);
        }
        if (gameMode != 6) {
            // Outside mode 6, reaching cursorIndex waypoints puts the car in the pit state.
            if (waypoints >= cursorIndex) {
                sprite.setPitFlag(true);
            }
        }
        if (playerFlag && waypoints != 0 && mode != 5) {
            // Keeps the smallest timerU seen for the player. A value of 0 or below means none is
            // recorded yet.
            if (autoGear <= 0 || timerU < autoGear) {
                autoGear = timerU;
            }
            if (sprite.isInPit()) {
                logTrace("player finished");
                boostValue = 0;
                resetControls();
                cooldownTimer = computeOffset();
                applyControls();
            }
            if (mode == 1) {
                TextBuffer label = timer.nextBuffer();
                if (waypoints == cursorIndex - 1) {
                    timer.appendBufferById(190);
                } else {
                    label = buildIndexLabel();
                }
                if (!sprite.isInPit()) {
                    queuePrimaryText(label);
                }
            } else if (mode == 3) {
                if (computeTierLevel() == -1) {
                    camera.showMessage(43);
                } else {
                    camera.showMessage(42);
                }
            } else if (mode == 4) {
                if (computeTierLevel() == -1) {
                    showMessageId(238, true);
                } else {
                    showMessageId(241, true);
                }
            }
        }
        // In mode 5 an opponent's waypoint, not the player's, ends the race with message 43.
        if (!playerFlag && mode == 5) {
            setSteerInput(-6553600);
            camera.showMessage(43);
        }
    }

    /**
     * Lazily allocates the 100-row, 10-int event table. A row is empty when [0] is -1, and [9] =
     * -1 ties it to no owner. Row layout: [0] id, [1] repeat flag, [2] time, [3] lane, [4..8] draw
     * data filled by scheduleMovement, [9] owner.
     */
    private void clearEventQueue() {
        int[][] cellCounts = this.cellCounts;
        if (cellCounts == null) {
            cellCounts = new int[4 * 25][10];
            this.cellCounts = cellCounts;
        }
        for (int i = 0; i < 4 * 25; i++) {
            cellCounts[i][0] = -1;
            cellCounts[i][9] = -1;
        }
        pendingDelay = 0;
    }

    /**
     * Negative owners are ignored, so the initial lastIndexA of -1 never cancels anything. A
     * cancelled row gets time 0, so the next sort moves it ahead of rows with positive times.
     */
    private void cancelEventsFor(int owner) {
        if (owner >= 0) {
            int[][] cellCounts = this.cellCounts;
            int count = pendingDelay;
            for (int i = 0; i < 4 * 25; i++) {
                int[] row = cellCounts[i];
                if (row[9] == owner) {
                    row[0] = -1;
                    row[2] = 0;
                    row[9] = -1;
                    count--;
                }
            }
            pendingDelay = count;
        }
    }

    private void queueTileEffects(int index) {
        Grid grid = cameraRig;
        byte count = cellCount;
        short[] flags = ghostFlags;
        int offsetA = FixedMath.mul(91749, 91750);
        int negA = -offsetA;
        int offsetB = FixedMath.mul(91749, 131072);
        int negB = -offsetB;
        boolean leftSide = (1 == scene.isDirectionFlipped(scene.getCameraDirection()));
        int baseX = grid.positionOf(index);
        // Measures to the previous tile (wrapping index 0 to count-1) when the direction is
        // flipped, otherwise to the next tile. A negative span means the neighbour wrapped past
        // the end, so the distance to the track end is used instead.
        int span = (leftSide ? grid.positionOf((index + count - 1) % count) : grid.positionOf((index + 1) % count)) - baseX;
        if (span < 0) {
            span = grid.lengthOf() - baseX;
        }
        // Example: baseX 100 and span 40 give quarterX 110, midX 120 and threeQuarterX 130.
        int midX = baseX + (span >> 1);
        int quarterX = baseX + (span >> 2);
        int threeQuarterX = midX + (span >> 2);
        short bits = flags[index];
        if ((bits & 1) != 0) {
            switch (scene.getCarClass()) {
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
            switch (scene.getCarClass()) {
                case 0: {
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
            byte carClass = scene.getCarClass();
            if (carClass == 2 || carClass == 1) {
                int typeId = baseX;
                int typeId2 = 240;
                // The step is added before queueing, so the 8 events sit at baseX + 65536, baseX +
                // 2*65536, up to baseX + 8*65536, not at baseX itself.
                for (int step = 0; step < 8; step++) {
                    typeId += 65536;
                    queueEvent(typeId2, true, typeId, negA, index);
                }
            }
        }
        if ((bits & 8) != 0) {
            int typeId = 229;
            switch (scene.getCarClass()) {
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
            queueEvent(typeId, false, baseX, negA, index);
            queueEvent(typeId, false, threeQuarterX, offsetA, index);
            // Non-repeating events: index 0 queues 4, index 2 queues 5 (midX twice, since both
            // tests pass), and odd indices queue 3.
            if ((index & 1) == 0) {
                queueEvent(typeId, false, quarterX, offsetA, index);
                queueEvent(typeId, false, midX, negA, index);
            }
            if ((index & 3) != 0) {
                queueEvent(typeId, false, midX, negA, index);
            }
        }
        if ((bits & 16) != 0) {
            if (scene.getCarClass() == 0) {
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

    /**
     * Bubble sort by time ([2]), ascending. It swaps row references rather than copying ints, so
     * rows keep their contents when they move.
     */
    private void sortEventQueue() {
        int[][] cellCounts = this.cellCounts;
        boolean sorted = false;
        while (!sorted) {
            sorted = true;
            for (int idx = 0; idx < 4 * 25 - 1; idx++) {
                int[] row = cellCounts[idx];
                int[] nextRow = cellCounts[idx + 1];
                if (row[2] > nextRow[2]) {
                    int[] tmp = row;
                    cellCounts[idx] = nextRow;
                    cellCounts[idx + 1] = tmp;
                    sorted = false;
                }
            }
        }
    }

    /**
     * Queues six events: a pair at each of xA, xB and xC, one in lane yA and one in lane yB. The
     * ids alternate, so firstId lands at (xA,yA), (xB,yB) and (xC,yA).
     */
    private void queueMirroredEvents(int firstId, boolean firstRepeat, int secondId, boolean secondRepeat, int xA, int xB, int xC, int yA, int yB, int owner) {
        queueEvent(firstId, firstRepeat, xA, yA, owner);
        queueEvent(secondId, secondRepeat, xA, yB, owner);
        queueEvent(secondId, secondRepeat, xB, yA, owner);
        queueEvent(firstId, firstRepeat, xB, yB, owner);
        queueEvent(firstId, firstRepeat, xC, yA, owner);
        queueEvent(secondId, secondRepeat, xC, yB, owner);
    }

    // Event rows are filled from the end of the table towards the front.
    private void queueEvent(int eventId, boolean repeat, int time, int lane, int owner) {
        if (pendingDelay >= 4 * 25) {
            return;
        }
        // Rows are filled from slot 99 downward, so slot = 99 - pendingDelay. With 3 events queued
        // the next goes to slot 96; once 100 are queued, further events are dropped without
        // notice.
        int slot = (4 * 25 - 1) - pendingDelay;
        int[] row = cellCounts[slot];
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
        pendingDelay++;
    }

    /**
     * Walks backward from comboCount, wrapping 0 to 99. It fills the draw fields of each row whose
     * distance lies in (minDist, maxDist], and stops at the first row outside that range or after
     * a full lap. It does nothing unless the first row is nearer than curvePoints[0]. The stop
     * position is saved for the next call.
     */
    private void scheduleMovement(int eventId, int group, int baseOffset, int minDist, int maxDist, int kind, int wrapLen, int[] values) {
        int start = comboCount;
        int index = start;
        int[][] cellCounts = this.cellCounts;
        int[] row = cellCounts[start];
        int scale = sinTable[eventId] << 15;
        int base = values[eventId];
        int dist = wrapDistance(wrapLen, row[2]);
        if (dist < curvePoints[0]) {
            for (; dist > minDist && dist <= maxDist; dist = wrapDistance(wrapLen, row[2])) {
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
                row = cellCounts[index];
            }
        }
        comboCount = index;
    }

    /**
     * Repeating events animate with a phase driven by frameCounter and their rate [4]. The others
     * pick a frame from their distance, and a positive lane flips them.
     */
    private void drawQueuedEvent(Graphics graphics, int index) {
        int[] row = cellCounts[index];
        int id = row[0];
        int repeat = row[1];
        int dist = row[6];
        int kind = row[4];
        int drawX = row[7];
        int drawY = row[8];
        int lane = row[3];
        if (id >= 0) {
            if (repeat == 1) {
                int phase = frameTick + FixedMath.mul(kind << 16, frameCounter);
                SpriteAnimData.drawFrameTransformed(graphics, id, 0, drawX, drawY, phase, phase, lane > 0);
            } else {
                SpriteAnimData.drawFrame(graphics, id, directionIndex(dist), drawX, drawY);
            }
        }
    }

    /**
     * Picks the row with the largest distance not above curvePoints[0]. Ties go to the later
     * index, and -1 means no row qualifies.
     */
    private int findNextEvent() {
        int now = bumpCount;
        int[][] cellCounts = this.cellCounts;
        int bestDist = -1;
        int bestIndex = -1;
        int limit = curvePoints[0];
        for (int i = 0; i < 4 * 25; i++) {
            int dist = wrapDistance(now, cellCounts[i][2]);
            if (dist <= limit && dist >= bestDist) {
                bestDist = dist;
                bestIndex = i;
            }
        }
        return bestIndex;
    }

    /**
     * Nearer means a higher frame index. Example: 300000 is above 262144 but not above 327680, so
     * it gives 4. Anything at or below 65536 gives 7.
     */
    private int directionIndex(int distance) {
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

    /**
     * cars receives carList in reverse. historyEntries receives only racing cars, in the same
     * order, and slots past the racing count are not rewritten.
     */
    private void rebuildSpriteLists() {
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

    /**
     * Bubble sort by ascending track position. After each pass the largest value sits at the end,
     * so the range shrinks by one. Every slot must be non-null.
     */
    private void sortSpritesByOrder() {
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

    /**
     * After sorting, the last entry gets gear count 0 and the first gets length-1. A change in the
     * player's value resets the flags.
     */
    private void sortVisibleSprites() {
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
                if (isBefore(entries[i].isSpinning(), orderA, posA, entries[i + 1].isSpinning(), orderB, posB)) {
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

    /**
     * Returning true swaps A after B. Spinning cars always sink below non-spinning ones. With flag
     * bit 1 set, order is by waypoint count and then position, otherwise by position alone.
     */
    private final boolean isBefore(boolean spinA, int orderA, int posA, boolean spinB, int orderB, int posB) {
        if (spinA && !spinB) {
            return true;
        }
        if (!spinA && spinB) {
            return false;
        }
        if ((flagBits2 & 1) != 0) {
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

    /**
     * Samples one cell just behind the car and one 655360 ahead. Leaving the rear cell releases
     * its racers and events, and entering a new front cell spawns them. The queue is re-sorted
     * only when one of them changed.
     */
    private void updateTrackedCells() {
        Grid grid = cameraRig;
        int pos = car.getTrackPosition();
        int segA = grid.segmentAt(pos - 52428);
        int segB = grid.segmentAt(pos - 52428 + 655360);
        int laneA = grid.laneAt(segA);
        int laneB = grid.laneAt(segB);
        int cellA = grid.offsetAt(laneA);
        int cellB = grid.offsetAt(laneB);
        boolean changed = false;
        if (cellA != lastIndexA) {
            releaseTile(lastIndexA);
            changed = true;
        }
        lastIndexA = cellA;
        if (cellB != currentScreen) {
            refreshLanes(cellB);
            changed = true;
        }
        currentScreen = cellB;
        if (changed) {
            sortEventQueue();
        }
    }

    /**
     * Spawns the opponent entries stored for this lane. Types 4 and 5 spawn once, blocked by
     * laneBlocked. Types 11 to 14 are never spawned here.
     */
    private void refreshLanes(int lane) {
        GameCanvas canvas = scene;
        int length = opponentX.length;
        for (int i = 0; i < length; i++) {
            if (opponentZ[i] == lane) {
                if ((canvas.getTypeFlags(laneOccupancy[i]) & 16) == 0) {
                    if ((laneOccupancy[i] != 4) && (laneOccupancy[i] != 5)) {
                        // do nothing
                    } else {
                        if (laneBlocked[i]) {
                            continue;
                        }
                    }
                    if ((laneOccupancy[i] != 11 && laneOccupancy[i] != 12) || (opponentX[i] >= 0)) {
                        if (laneOccupancy[i] != 11 && laneOccupancy[i] != 12 && laneOccupancy[i] != 13 && laneOccupancy[i] != 14) {
                            Car spawned = spawnRacer(laneOccupancy[i], -1, opponentY[i], opponentX[i]);
                            if (spawned != null) {
                                // Stores the entry index on the racer so releaseTile can match it
                                // back to its lane.
                                spawned.setCarState((short) i);
                                laneBlocked[i] = true;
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
        if (gameMode != 6) {
            int target = -1;
            if ((damageValue == lane) && ((flagBits2 & 2) == 0) && car.isCrashed()) {
                target = fuelValue;
            } else if ((brakeValue == lane) && (bottomSlot != cameraRig.lengthOf())) {
                target = bottomSlot;
            }
            if (target != -1) {
                // The marker is owned by the lane, so releasing the lane cancels it too.
                queueEvent(248, true, target, 0, lane);
            }
        }
    }

    /**
     * Racers with a negative slot have no opponent entry and are skipped.
     */
    private void releaseTile(int lane) {
        Car[] carList = this.carList;
        for (int i = 0; i < carList.length; i++) {
            Car racer = carList[i];
            short slot = racer.getCarState();
            if ((racer.isActive()) && racer.hasFlag(16) && (slot >= 0) && opponentZ[slot] == lane) {
                racer.disengage();
            }
        }
        cancelEventsFor(lane);
    }

    @Override
    public void paint(Graphics graphics) {
        int state = camera.getMenuState();
        // Menu states 40 and 37 draw nothing at all.
        if (state == 40 || state == 37) {
            // do nothing
        } else {
            paintBoard(graphics);
            if (frameIndex < 100) {
                sound.drawSprite(graphics, 68, 0, 0, screenWidth, screenHeight, 0);
            }
        }
    }

    private void paintBoard(Graphics graphics) {
        camera.drawBackdrop(graphics, 0, 0, screenWidth, screenHeight);
    }

    private void paintOverlay(Graphics graphics) {
        int menuState = camera.getMenuState();
        boolean keyUp = !camera.isKeyDown((short) 41);
        // Renders whenever a transition is running or input arrived, or when the menu is not
        // 51-53. The flag is cleared so one input causes one extra render.
        if (camera.isTransitioning() || inputSeen
                || (menuState != 51) && (menuState != 53) && (menuState != 52)) {
            renderFrame(graphics);
            inputSeen = false;
        }
        if (menuState == 39) {
            drawCrashEffect(graphics);
        }
        if (keyUp) {
            int slot = sound.getFrameSlot(24, 0);
            sound.drawSprite(graphics, 24, 0, 0, screenWidth, screenHeight, slot);
        }
        drawPress(graphics);
        drawPrimaryText(graphics);
        drawSecondaryText(graphics);
    }

    @Override
    public void fillValues(int action, int[] values) {
        camera.dispatchEvent(action, values);
        // Only action 0 is handled, and it is ignored during transitions. values[1] holds key bits
        // and values[0] the second key value.
        switch (action) {
            case 0: {
                if (camera.isTransitioning()) {
                    // do nothing
                } else {
                    int second = values[1];
                    int first = values[0];
                    switch (camera.getMenuState()) {
                        case 47: {
                            if (applyKeyMask(second, first, 32 | 4096, 1)) {
                                handleKeyPress();
                            }
                            break;
                        }
                        case 41:
                        case 49: {
                            handlePointer(second, first);
                            if (gameMode == 7) {
                                checkSteering(second, first);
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

    /**
     * True if any bit of bits is set in mask, not all of them.
     */
    private static boolean hasFlag(int mask, int bits) {
        return (mask & bits) != 0;
    }

    private boolean canAct() {
        // Outside mode 7 actions are always allowed. In mode 7 the checkpoint must be in 11..23.
        return ((gameMode != 7) || ((hasCheckpoint >= 11) && (hasCheckpoint < 24)));
    }

    private void handlePointer(int x, int y) {
        Car racer = car;
        if (racer.isInTurn()) {
            return;
        }
        // These flags are reset on every call, so turbo stays on only while its key bits are
        // present.
        racer.setBoostFlag(true);
        racer.setTurboFlag(false);
        inputState = 0;
        if (hasFlag(32784, x)) {
            inputState |= 1;
        }
        if (hasFlag(65600, x)) {
            inputState |= 2;
        }
        // Starting the engine needs boostLevel above 1310720, a running flashTimer, menu state 41
        // or 49, and the car outside a tunnel.
        if (applyKeyMask(x, y, 8196, 0) && (boostLevel > 1310720) && (flashTimer > 0)) {
            if ((camera.getMenuState() == 41) || (camera.getMenuState() == 49)) {
                if (!racer.isInTunnel() && canAct()) {
                    racer.setEngineOn(true);
                    hasMoved = false;
                    if (gameMode == 7 && (hasCheckpoint == 11)) {
                        bonusArmed = true;
                    }
                }
            }
        }
        if (hasFlag(16640, x)) {
            if ((racer.getPosition() >> 12) > 0) {
                scene.playSfx(7);
            }
            racer.setTurboFlag(true);
        }
        if (scene.isAutomatic() && this.car.hasFlag(1 << 21)) {
            if (applyKeyMask(x, y, 2, 0)) {
                // In mode 7 steering left is allowed only at checkpoint 32 and steering right only
                // at 34.
                if ((gameMode != 7) || (hasCheckpoint == 32)) {
                    steerLeft();
                }
            }
            if (applyKeyMask(x, y, 8, 0)) {
                if ((gameMode != 7) || (hasCheckpoint == 34)) {
                    steerRight();
                }
            }
        }
    }

    private final void logDebug(String message) {
    }
}
