/*
 * Simulates one vehicle of a pursuit race: the player, follower and rival racers, cops, civilians,
 * obstacles and types 23 and 24, all sharing this class and chosen by the type number passed to
 * setupCarType. setupCarType resets every field and configures speeds, lanes and the flags bitset
 * for the type, and clearState returns the instance to an inactive state with type -1. Each tick,
 * update measures distances to targetCar and moves the car along its track handle. It then runs
 * the type's AI, which writes targetSpeed and steerLimit, and integrates speed with gear changes,
 * lateral position, collision animations and recentering. The flags bitset is the shared state
 * that links these stages, and the world object supplies neighbours, sprites and game events.
 */
package unnamed;

public final class Car
        implements Lifecycle, Measurable, Feature, Commands {
    private static final int[] scratchA = new int[4];
    private static final int[] scratchB = new int[4];
    /**
     * Road tick used only by roadDistance, which compares it with another car's value through
     * track.trackDistance. It is written from outside through setRoadTick.
     */
    private int roadTick;
    private PursuitGame world;
    /**
     * Car that every distance is measured from. setupCarType points it at the world's player car,
     * and points the player at itself. distanceAhead, the follower's and cop's speed goals,
     * civilian slowdowns and computeCrowdSteer all read it, so it must be non-null before update
     * runs.
     */
    private Car targetCar;
    private int carType;
    /**
     * Bitset behind hasFlag, setFlag and clearFlag that links the update stages. Bits are tested
     * by value throughout: 1 lets updateMotion integrate speed and steering, 64 is the shown bit,
     * 1024 brakes, 262144 marks a collision animation and 524288 marks recentering. Masks such as
     * 786432 and 6144 test two bits at once.
     */
    private int flags;
    /**
     * AI state for cops (1 to 9), and state 8 for knocked-out cars of other types. Change it only
     * through setState, which zeroes stateTimer and runs the per-state setup. It is unrelated to
     * carStateValue.
     */
    private short carState;
    /**
     * Ticks since the last setState. Cop state 7 blends speedOffset by it over 2000 ticks, and
     * state 9 removes the car once it reaches 2000.
     */
    private int stateTimer;
    /**
     * Total ticks this car has been updated since setupCarType.
     */
    private int timeDriven;
    private int screenX;
    private int screenY;
    private int screenDepth;
    private int clipCut;
    /**
     * Light animation, created only for the player in cop mode and for cop types. It stays null
     * otherwise and is dropped by clearState, so every use checks it for null.
     */
    private Animation siren;
    private int carModel;
    private int carWidth;
    private int carLength;
    private int blinkTimer;
    /**
     * The world's tutorial map grid, fetched once in the constructor. All track position, distance
     * and curve queries go through it, with trackLane as the handle.
     */
    private Grid track;
    private int trackLane;
    /**
     * Current forward speed. The AI brake paths also handle negative values and drive them back to
     * 0.
     */
    private int speed;
    private int peakSpeed;
    /**
     * Speed the AI approaches in updateSpeed. The player ignores it and uses upperBound instead.
     */
    private int targetSpeed;
    /**
     * Acceleration rate per step, normally speedTable at the current gear. applyGearIndex and
     * setSpeedTable overwrite it, and the racer and civilian code also sets it directly.
     */
    private int speedTarget;
    /**
     * Starting brake rate. The first braking step copies it into lastSpeed, and accelLimit is then
     * added every step, so braking grows harder the longer 1024 stays set.
     */
    private int speedLimit;
    private int accelLimit;
    /**
     * Running brake rate while bit 1024 is set. -1 means braking has not started, and updateSpeed
     * resets it to -1 on any update without 1024.
     */
    private int lastSpeed;
    /**
     * Brake limits a cop swaps into speedLimit and accelLimit while in state 6. setState restores
     * 425984 and 65536 when the cop leaves state 6.
     */
    private int state6SpeedLimit;
    private int state6AccelLimit;
    /**
     * Braking amount per step, derived in startCollision from the speed at impact. The player's
     * speed drops by it every step while bit 131072 is set.
     */
    private int collisionBrakeRate;
    /**
     * Boost time left. The player counts it down in step units (ticks << 6) from 196608 in
     * updateBoostTimer. A racer's startBoost sets 4000, and updateBoostAttempt counts that down in
     * ticks.
     */
    private int boostTimer;
    /**
     * Reciprocal of the top gear limit, set by setGearTable, so getGearRatio scales speed into the
     * range of the gear table.
     */
    private int offsetZ;
    /**
     * Travel direction: 0 drives with the track and 1 against it, negating track movement and
     * animation drift. Other values only swap length and width in updateSize.
     */
    private int steerTarget;
    private int prevTrackPosition;
    private int savedTrackPosition;
    /**
     * Lateral position across the road. clampSteer clamps it to ±91749 unless bit 131072 is set.
     */
    private int lanePosition;
    /**
     * Lateral position the steering heads for. updateSteeringCollision moves lanePosition toward
     * it and stops exactly on it.
     */
    private int steerLimit;
    /**
     * Current lateral velocity, recomputed on each call of updateSteeringCollision and added to
     * lanePosition per step.
     */
    private int laneSpeed;
    /**
     * Upper bound on laneSpeed. Each AI mode picks its own value, and updateTargetAngle divides by
     * it, so it must stay nonzero.
     */
    private int steerRate;
    /**
     * Lateral impulse added to lanePosition each step and decayed toward 0. While it is nonzero,
     * it suspends the AI's own steering in clampSteer.
     */
    private int lanePush;
    /**
     * Lateral clamp for non-player cars, set from outside. clampSteer enforces it once, and then
     * resetLimits widens it back to ±91749.
     */
    private int steerMin;
    private int steerMax;
    private int prevLanePosition;
    /**
     * Lane a racer holds on straights, drawn from ±39321. It is kept while bit 33554432 is set and
     * aiTimer has not run out.
     */
    private int randomSteer;
    /**
     * Player-only distance total added by updateOdometer. leftSideDistance is the part driven with
     * a negative lanePosition.
     */
    private int odometer;
    private int leftSideDistance;
    /**
     * Gear index at the start of the current update, before updateSpeed can shift.
     */
    private int prevGearIndex;
    private int gearIndex;
    /**
     * Number of usable gears. capTopSpeed may lower it, and every gear index is kept below it.
     */
    private int gearCountValue;
    /**
     * Per-gear tables, all indexed by gearIndex. speedTable gives speedTarget, limitTable gives
     * the lowerBound that triggers a downshift, and gearTable gives the upperBound where an
     * upshift is due.
     */
    private int[] speedTable;
    private int[] limitTable;
    private int[] gearTable;
    private int lowerBound;
    private int upperBound;
    /**
     * Steps spent held at upperBound while waiting to shift up. It is zeroed after each upshift.
     */
    private int gearShiftTimer;
    private int currentLapTime;
    private int completedLapsTime;
    private int waypointCount;
    private int gearCount;
    private byte lapLatch;
    /**
     * Track distance of this car as measured by targetCar. distanceBehind is its negation and
     * drives most AI decisions.
     */
    private int distanceAhead;
    private int distanceAheadOfPlayer;
    /**
     * Multi-purpose countdown: cop recovery in states 6 and 7, and the civilian lane-change
     * interval that restarts at 3000.
     */
    private int recoverTimer;
    /**
     * Countdown in ticks that update only runs while bit 128 is set and canCollideNow holds. -1
     * means unarmed.
     */
    private int aiTimer;
    /**
     * Blend parameter, never below 0, that updateSpeedScales feeds into every racer tuning value.
     * Outside career and cop modes, racers also need it at 26214 or above to attempt boosts.
     */
    private int speedCap;
    /**
     * Ticks that the racer's initial bit 256 (stronger acceleration) lasts. When it runs out, bit
     * 256 is cleared.
     */
    private int boostCooldown;
    /**
     * Racer countdown before steering starts. In cop mode the whole racer AI waits on it, and a
     * collision sets it to 500.
     */
    private int stallTimer;
    /**
     * World distance at the last boost a drifting racer started, so a new boost needs that
     * distance to grow further first.
     */
    private int lastRevSample;
    /**
     * Side clampBySide chose for passing the current neighbour: 0 none, 1 the lower side, 2 the
     * upper side. It is kept until the neighbour changes.
     */
    private int turnSide;
    /**
     * bumpCounter counts expiries of bumpTimer, which updateBumpTimer re-arms at 300 ticks until
     * four have passed.
     */
    private int bumpCounter;
    private int bumpTimer;
    /**
     * Neighbours passed in through setLeftTarget and setRightTarget. resetTargets drops both at
     * the end of every update, and lastTarget remembers clampBySide's previous pick.
     */
    private Car leftTarget;
    private Car rightTarget;
    private Car lastTarget;
    /**
     * Car a civilian is making room for. While it is set, the random lane change waits.
     */
    private Car hintCar;
    /**
     * Misses a chasing car has taken; reaching maxMissed knocks it out with animation 11 or 12.
     * maxMissed is 0 unless setupCarType sets it.
     */
    private int missCount;
    private int maxMissed;
    /**
     * Ticks before another miss can count. startAnim sets it to 1000, and updateSteerInput counts
     * it down to 0.
     */
    private int stepTimer;
    private int currentAnim;     // current animation index (or -1 = none)
    /**
     * Rotation played by collision animations, wrapped with period 411775 in updateRecenter.
     * collisionX and swayValue are other channels of the same animation rows.
     */
    private int steerRaw;
    private int collisionX;
    private int swayValue;
    private int swayAlt;
    /**
     * Elapsed animation time in step units. playAnimInternal and finishRecenter restart it, and
     * updateSteerInput advances it.
     */
    private int animElapsed;
    /**
     * Speed drag per step, applied while bit 262144 is set. startAnim picks it per animation.
     */
    private int animOffset;
    /**
     * Drop window of the current animation: after animSlowStart, speed shrinks so that it reaches
     * 0 at animStopTime. -1 disables it.
     */
    private int animSlowStart;
    private int animStopTime;
    /**
     * Side passed to startAnim. 0 mirrors the animation's steering, sway and drift.
     */
    private int animSide;
    /**
     * wobble accumulates what wobbleSteer moves out of steerDrift, and getOffsetSteer adds it for
     * cars with bit 8388608.
     */
    private int wobble;
    private int steerDrift;
    /**
     * Counts down from 1500 after contact with the player, and wasHitByPlayer reports it.
     */
    private int ghostTimer;
    /**
     * Body angle: targetAngle follows lateral motion, and currentAngle slews toward it in
     * updateTargetAngle.
     */
    private int targetAngle;
    private int currentAngle;
    /**
     * Extra gap a cop aims to hold beyond distanceBehind in updateTargetSpeed. The state code
     * blends it from the player's speed or from stateTimer.
     */
    private int speedOffset;
    /**
     * Value stored by setCarState and returned by getCarState, separate from the AI state
     * carState.
     */
    private short carStateValue;
    /**
     * Signed track distance moved since resetDistanceSinceWrap, the basis of getQuartersSinceWrap.
     */
    private int distanceSinceWrap;
    /**
     * Marker node whose colour and offset updateColors sets from the car type and lane values.
     */
    private SceneNode carPaint = new SceneNode();
    /**
     * Racer tuning values that updateSpeedScales recomputes from speedCap. They cover steer rates,
     * near and far distance windows ahead and behind, speed factors, boost and draft factors, turn
     * offsets and cruise speed.
     */
    private int steerRateCruise;
    private int steerRateDodge;
    private int behindNear;
    private int behindFar;
    private int slowFactorMin;
    private int slowFactorMax;
    private int aheadNear;
    private int aheadFar;
    private int fastFactorMin;
    private int fastFactorMax;
    private int boostAccelFactor;
    private int draftFactor;
    private int spinOffsetAhead;
    private int spinOffsetBehind;
    private int cruiseSpeed;
    /**
     * After a racer's boost ends, it waits boostRetryDelay ticks and then tries again every
     * boostAttemptTimer ticks.
     */
    private int boostRetryDelay;
    private int boostAttemptTimer;
    private static final int[] singleAnim = {4};
    /**
     * Speed-change factors for getEffectiveSpeed, one per curve strength.
     */
    private static final int[] shiftFactors = {2621, 5242, 7864, 9830};
    // frames of six values: duration, collisionX, steerRaw, sway, lateral drift per tick, swayAlt
    private static final int[][] animTable = {
            {9096, 0, -8000, -8000, -10000, 0, 4096, 0, -8000, -8000, -10000, 0, 9000, 0, -4000, 0, 0, 0, 9000, 0, 0, 4000, 0, 0, 10000, 0, 0, 0, 0, 0},
            {9096, 0, -28000, -12000, -100000, 0, 4096, 0, -28000, -12000, -50000, 0, 9000, 0, -14000, 0, 0, 0, 9000, 0, 0, 8000, 0, 0, 10000, 0, 0, 0, 0, 0},
            {10096, 0, -38000, -10000, -100000, 0, 10096, 0, -38000, 0, -100000, 0, 15192, 0, -2000, 0, 0, 0, 13768, 0, 40000, 10000, -50000, 0, 15768, 0, 48000, 10000, 0, 0, 12096, 0, 40000, 10000, 0, 0, 28000, 0, 0, -10000, 0, 0, 10000, 0, 0, 0, 0, 0},
            {65536, 0, 0, 0, 0, 0},
            {65536, 0, 0, 0, 0, 0},
            {4096, 9000, -28000, 0, 0, 0, 9096, 9000, -56000, 0, -90000, 0, 5000, 0, -70000, 0, -70000, 0, 14096, 0, -100000, 0, -40000, 0, 5000, 0, -100000, 0, -30000, 0, 50000, 0, -100000, 0, -20000, 0},
            {5096, 5000, 0, 0, 0, 0, 5096, 5000, 0, 0, 0, 0, 10000, 0, 0, 0, 0, 0},
            {4096, 4000, 0, 0, 0, 0, 9096, 4000, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0, 14096, 0, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0, 20000, 0, 0, 0, 0, 0},
            {4096, 4000, -28000, 0, 0, 0, 9096, 4000, -30000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 14096, 0, -30000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 20000, 0, 0, 0, 0, 0},
            {4096, 4000, -28000, 0, 0, 0, 9096, 4000, -56000, 0, -10000, 0, 5000, 0, -60000, 0, -10000, 0, 14096, 0, -60000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 100000, 0, 0, 0, 0, 0},
            {20000, 100000, -50000, 0, 0, 25000, 1000, 100000, -50000, 0, -20000, 25000, 20000, 100000, -50000, 0, -20000, 0},
            {131072, 0, 0, 0, 0, 0},
            {131072, 0, 0, 0, 0, 0},
            {65536, 0, 0, 0, 0, 0},
            {65536, 0, 0, 0, 0, 0}
    };
    /**
     * Cop marker flash counter. In states other than 1 and 2 it cycles down from 300, and
     * updateColors picks the first colour while it is below 150.
     */
    private int animTimer;

    /**
     * Flag helpers over the flags bitset. A mask may combine several bits: hasFlag is true when
     * any of them is set, while lacksFlag needs all of them clear.
     */
    public final boolean hasFlag(int mask) {
        return (flags & mask) != 0;
    }

    public final boolean lacksFlag(int mask) {
        return (flags & mask) == 0;
    }

    public final void setFlag(int mask) {
        flags |= mask;
    }

    public final void clearFlag(int mask) {
        flags &= ~mask;
    }

    public final Animation getSiren() {
        return siren;
    }

    public final int getScreenX() {
        return screenX;
    }

    public final int getScreenY() {
        return screenY;
    }

    public final int getScreenDepth() {
        return screenDepth;
    }

    public final int getClipCut() {
        return clipCut;
    }

    public final void setScreenX(int value) {
        screenX = value;
    }

    public final void setScreenY(int value) {
        this.screenY = value;
    }

    public final void setScreenDepth(int value) {
        screenDepth = value;
    }

    public final void setClipCut(int value) {
        this.clipCut = value;
    }

    /**
     * Bit 64 decides visibility. update toggles it while blinkTimer runs, and clearState clears
     * it.
     */
    public final void setShown(boolean on) {
        if (on) {
            setFlag(64);
        } else {
            clearFlag(64);
        }
    }

    /**
     * True while update is blinking the car after a collision.
     */
    public final boolean isBlinking() {
        return blinkTimer > 0;
    }

    public final boolean isShown() {
        return hasFlag(64);
    }

    public final int getPrevTrackPosition() {
        return prevTrackPosition;
    }

    public final int getSavedTrackPosition() {
        return savedTrackPosition;
    }

    public final int getPrevLanePosition() {
        return prevLanePosition;
    }

    /**
     * Bit 512 is the player's throttle: updateSpeed accelerates toward the gear limit only while
     * it is set and 1024 is clear. Cop state 2 also toggles it.
     */
    public final void setBoostFlag(boolean on) {
        if (on) {
            setFlag(512);
        } else {
            clearFlag(512);
        }
    }

    public final boolean isBoostFlag() {
        return hasFlag(512);
    }

    /**
     * Bit 1024 is the brake bit. updateSpeed brakes while it is set, ahead of any throttle.
     */
    public final void setTurboFlag(boolean on) {
        if (on) {
            setFlag(1024);
        } else {
            clearFlag(1024);
        }
    }

    public final boolean isTurbo() {
        return hasFlag(1024);
    }

    public final void setLaneSpeed(int value) {
        laneSpeed = value;
    }

    public final int getLaneSpeed() {
        return laneSpeed;
    }

    public final void setLanePosition(int value) {
        lanePosition = value;
    }

    public final int getLanePosition() {
        return lanePosition;
    }

    public final int getSteerMin() {
        return steerMin;
    }

    public final int getSteerMax() {
        return steerMax;
    }

    public final int getLanePush() {
        return lanePush;
    }

    public final void setLanePush(int value) {
        lanePush = value;
    }

    public final void setCurrentLapTime(int value) {
        currentLapTime = value;
    }

    public final int getCurrentLapTime() {
        return currentLapTime;
    }

    public final void setCompletedLapsTime(int value) {
        completedLapsTime = value;
    }

    public final int getCompletedLapsTime() {
        return completedLapsTime;
    }

    public final void incrementWaypointCount() {
        waypointCount++;
    }

    public final int getWaypointCount() {
        return waypointCount;
    }

    /**
     * Sets bit 0x8000000, which setupCarType sets for type 5 before that type becomes a type 4
     * cop.
     */
    public final void setBrakeLightCar() {
        flags |= 0x8000000;
    }

    public final boolean isBrakeLightCar() {
        return (flags & 0x8000000) != 0;
    }

    /**
     * 268435456 is 0x10000000, the same bit that setTagged sets and 0xefffffff clears.
     */
    public final boolean isTagged() {
        return hasFlag(268435456);
    }

    public final void setTagged(boolean on) {
        if (on) {
            flags |= 0x10000000;
        } else {
            flags &= 0xefffffff;
        }
    }

    /**
     * The lap latch: a wrap of the track position counts as a lap only while it is set. The scene
     * sets it once the car has driven three quarters of a lap since the last wrap, and clears it
     * when a lap is counted.
     */
    public final boolean isLapLatched() {
        return lapLatch != 0;
    }

    public final void setLapLatched(boolean on) {
        lapLatch = (byte) (on ? 1 : 0);
    }

    /**
     * Restarts the distance driven since the last wrap (distanceSinceWrap, which updatePosition adds
     * to).
     */
    public final void resetDistanceSinceWrap() {
        distanceSinceWrap = 0;
    }

    public final boolean isDrivingForward() {
        // steerTarget 1 drives against the track direction (the reverse civilians).
        return steerTarget == 0;
    }

    /**
     * With the division scaled so that a full lap is 65536, as the shift by 14 implies, three
     * quarters of the track length gives 49152, and the shift turns that into 3.
     */
    public final int getQuartersSinceWrap() {
        // The quarters of a lap driven since the last wrap.
        return FixedMath.div(distanceSinceWrap, track.getLength()) >> 14;
    }

    /**
     * Locking sets bit 16384, which stops the player's lap clock in updateRacerPlayer, and ends
     * any boost at once through setBoostActive(false). Unlocking only clears the bit.
     */
    public final void setNitroLocked(boolean on) {
        if (on) {
            setFlag(16384);
            setBoostActive(false);
        } else {
            clearFlag(16384);
        }
    }

    public final boolean isNitroLocked() {
        return hasFlag(16384);
    }

    public final int getDistanceAhead() {
        return distanceAhead;
    }

    public final int getDistanceAheadOfPlayer() {
        return distanceAheadOfPlayer;
    }

    public final int distanceBehind() {
        return -distanceAhead;
    }

    public final int offsetToTarget() {
        return laneDistance(targetCar);
    }

    public final int laneDistance(Car other) {
        // Positive when the other car's lanePosition is greater.
        return other.lanePosition - lanePosition;
    }

    public final int getSpeed() {
        return speed;
    }

    public final int getPeakSpeed() {
        return peakSpeed;
    }

    public final int getOdometer() {
        return odometer;
    }

    public final int getLeftSideDistance() {
        return leftSideDistance;
    }

    /**
     * Speed converted by the canvas for display.
     */
    public final int getDisplaySpeed() {
        return GameCanvas.getInstance().convertDistance(getSpeed());
    }

    public final boolean isAutoSteer() {
        return hasFlag(131072);
    }

    public final boolean isBoosting() {
        return hasFlag(8192);
    }

    public final boolean isTopSpeedCapped() {
        return hasFlag(1073741824);
    }

    /**
     * Limits the gears to those at or under 184320 plus one top gear forced to 184320, once per
     * car. For gearTable {100000, 180000, 250000, 300000}, count stops at 2, so gears become
     * {100000, 180000, 184320} and gearCountValue becomes 3. The gear index is lowered first
     * because setGearTable reads table[gearIndex], and the count is set before setGearTable
     * because it reads the new top gear. speedTable keeps its length.
     */
    public void capTopSpeed() {
        if (hasFlag(1073741824)) {
            return;
        }
        int count;
        for (count = 0; count < getGearCountValue() && getGearLimit(count) <= 184320; count++) {
        }
        int[] gears = new int[count + 1];
        System.arraycopy(gearTable, 0, gears, 0, count + 1);
        int[] limits = new int[count + 1];
        System.arraycopy(limitTable, 0, limits, 0, count + 1);
        gears[count] = 184320;
        setGearCountByte((byte) (count + 1));
        if (count < getGearIndex()) {
            applyGearIndex(count);
        }
        setGearTable(gears);
        setLimitTable(limits);
        GameCanvas.assertTrue(getGearCountValue() > getGearIndex(), "Invalid gear setup");
        // Bit 1073741824 makes later calls return at once. isTopSpeedCapped reports it, and a
        // drifting racer then aims at cruiseSpeed.
        setFlag(1073741824);
        // Racers also lower their cruise speed to the new cap.
        if (carType == 3) {
            cruiseSpeed = 184320;
        }
    }

    /**
     * Turning on needs boostTimer above 0 and is still refused under bit 131072 by enableBoost.
     * Turning off resets boostTimer to 196608.
     */
    public final void setBoostActive(boolean on) {
        if (on && boostTimer > 0) {
            enableBoost();
        } else {
            releaseTurbo();
        }
    }

    public final int getBoostTimer() {
        return boostTimer;
    }

    /**
     * Bit 65536 keeps laneSpeed computed but stops updateSteeringCollision from moving
     * lanePosition.
     */
    public final void setSteerLocked(boolean on) {
        if (on) {
            setFlag(65536);
        } else {
            clearFlag(65536);
        }
    }

    public final boolean wasHitByPlayer() {
        return ghostTimer > 0;
    }

    /**
     * Negative caps become 0, and every tuning value from updateSpeedScales is rebuilt at once.
     * setupCarType zeroes speedCap without rebuilding these values.
     */
    public final void setSpeedCap(int value) {
        this.speedCap = value;
        this.speedCap = Math.max(0, this.speedCap);
        updateSpeedScales();
    }

    /**
     * Changing the model re-reads the length and width from the canvas.
     */
    public final void setCarModel(int value) {
        this.carModel = value;
        updateSize();
    }

    public final void setRoadTick(int value) {
        roadTick = value;
    }

    public final int getRoadTick() {
        return roadTick;
    }

    /**
     * Stores carStateValue only; setState changes the AI state.
     */
    public final void setCarState(short value) {
        this.carStateValue = value;
    }

    public final short getCarState() {
        return carStateValue;
    }

    public final SceneNode getCarPaint() {
        return carPaint;
    }

    public final int getStateValue() {
        return carState;
    }

    public final int getCarModel() {
        return carModel;
    }

    public final void setSteerDrift(int value) {
        this.steerDrift = value;
    }

    public final int getCarTypeId() {
        return carType;
    }

    /**
     * Type 0 is the player. Racing covers the player and every car with bit 8, which setupCarType
     * sets for types 1 and 3 (masks 137 and 393).
     */
    public final boolean isPlayer() {
        return carType == 0;
    }

    public final boolean isRacing() {
        return isPlayer() || isRival();
    }

    public final boolean isRival() {
        return hasFlag(8);
    }

    /**
     * Cops are type 4 (which type 5 becomes) or any car with bit 4. Civilians here are only the
     * moving types 6 and 7, not the stationary types 8 and 9.
     */
    public final boolean isCop() {
        return carType == 4 || hasFlag(4);
    }

    public final boolean isDrifting() {
        return hasFlag(32);
    }

    public final boolean isCivilian() {
        return carType == 6 || carType == 7;
    }

    public final void setSpeed(int value) {
        this.speed = value;
    }

    public final void setPeakSpeed(int value) {
        peakSpeed = value;
    }

    public final int getSteerTarget() {
        return steerTarget;
    }

    public final void setSteerTarget(int value) {
        steerTarget = value;
    }

    /**
     * Speed as a fraction of the top gear limit, through the reciprocal stored in offsetZ.
     */
    public final int getGearRatio() {
        return FixedMath.mul(speed, offsetZ);
    }

    public final int getGearIndex() {
        return gearIndex;
    }

    public final int getGearCount() {
        return gearCount;
    }

    public final void setGearCount(int value) {
        gearCount = value;
    }

    public final boolean isInCollisionAnim() {
        return hasFlag(262144);
    }

    public final boolean isAlternate() {
        // An obstacle hit by the player is marked consumed and drawn with its other sprite.
        return hasFlag(536870912);
    }

    /**
     * A new car starts inactive with type -1. setupCarType activates it and clearState deactivates
     * it, so one instance can be reused. Its track handle is fetched once here.
     */
    public Car(PursuitGame world) {
        this.roadTick = 0;
        this.world = world;
        this.carType = -1;
        this.carState = 0;
        this.stateTimer = 0;
        this.timeDriven = 0;
        this.siren = null;
        this.track = world.getTutorialMap();
        this.trackLane = this.track.getLane();
    }

    private final void logCar(String s) {
    }

    /**
     * Activates the car as the given type and returns false when the type is refused: type 21
     * outside event type 3, or any type without a case, which also runs clearState. Every field is
     * reset first, so nothing carries over from the previous use. Types 1, 3 and 4 read targetCar,
     * so the world's player car must exist.
     */
    public final boolean setupCarType(int carTypeId) {
        if (world.getEventType() != 3 && carTypeId == 21) {
            return false;
        }

        GameCanvas canvas = GameCanvas.getInstance();
        carType = carTypeId;
        carState = 0;
        stateTimer = 0;
        timeDriven = 0;

        carModel = -1;
        carWidth = 0;
        carLength = 0;

        speed = 0;
        peakSpeed = 0;
        targetSpeed = 0;
        speedTarget = 0;
        speedLimit = 393216;
        lastSpeed = -1;
        accelLimit = 65536;
        boostTimer = 196608;
        offsetZ = 0;
        steerTarget = 0;
        prevTrackPosition = 0;
        lanePosition = 0;
        steerLimit = 0;
        laneSpeed = 0;
        steerRate = 65536;
        lanePush = 0;
        steerMin = 0;
        steerMax = 0;
        prevLanePosition = 0;
        prevGearIndex = 0;
        gearIndex = 0;
        gearCountValue = 1;
        speedTable = null;
        limitTable = null;
        gearTable = null;
        lowerBound = 0;
        upperBound = 0;
        gearShiftTimer = 0;
        currentLapTime = 0;
        completedLapsTime = 0;
        waypointCount = 0;
        gearCount = 0;
        lapLatch = 0;
        distanceAhead = 0;
        distanceAheadOfPlayer = 0;
        // Zeroing flags also clears the shown and boost bits and the one-shot bits such as 2097152
        // and 536870912.
        flags = 0;
        recoverTimer = 0;
        aiTimer = -1;
        speedCap = 0;
        turnSide = 0;
        leftTarget = null;
        hintCar = null;
        missCount = 0;
        maxMissed = 0;
        ghostTimer = 0;
        stepTimer = 0;
        currentAnim = -1;
        steerRaw = 0;
        collisionX = 0;
        swayValue = 0;
        swayAlt = 0;
        animElapsed = 0;
        animSlowStart = 0;
        animStopTime = 0;
        animSide = 0;
        wobble = 0;
        steerDrift = 0;
        targetAngle = 0;
        currentAngle = 0;
        speedOffset = 0;
        carStateValue = -1;
        distanceSinceWrap = 0;
        boostCooldown = 0;
        lastRevSample = 0;

        resetLimits();
        // targetCar is set before the switch because types 1 and 3 read its speed. The player
        // points it at itself.
        targetCar = world.getPlayerCar();

        switch (carTypeId) {
            case 0: {
                logCar("Player car");
                // 65 sets bits 1 and 64: the car moves, and the shown bit starts on.
                setFlag(65);
                carModel = 0;

                if (canvas.isCopMode()) {
                    siren = new Animation();
                }
                targetCar = this;

                break;
            }
            case 1: {
                Car other = targetCar;
                carModel = 0;
                // 137 sets bits 1, 8 and 128: moving, racing and AI steering.
                setFlag(137);
                targetSpeed = other.getSpeed() + 8192;
                speed = other.getSpeed() + 8192;
                break;
            }

            case 2: {
                break;
            }
            case 3: {
                logCar("Enemy car");
                // Racers start with a random stall of 2000 to 3000 ticks before they steer.
                stallTimer = canvas.randomRange(2000, 3000);
                // 393 sets bits 1, 8, 128 and 256. Bit 256 gives the stronger start acceleration
                // until boostCooldown runs out.
                setFlag(393);
                this.lanePosition = -45875;
                this.steerRate = 72089;
                boostCooldown = 2000;
                // Racers brake from double the default starting rate.
                speedLimit = speedLimit << 1;
                if (canvas.isCopMode()) {
                    stallTimer = 2500;
                    boostCooldown = 4000;
                    maxMissed = 6;
                    if (world.getEventType() == 6) {
                        targetSpeed = targetCar.getSpeed() + 81920;
                        speed = targetCar.getSpeed() + 81920;
                    }
                }
                break;
            }
            // Type 5 turns into type 4 with the brake-light bit and falls through to the cop
            // setup.
            case 5: {
                carType = 4;
                setBrakeLightCar();
            }
            case 4: {
                logCar("Cop car");
                carModel = 3;
                // 197 sets bits 1, 4, 64 and 128: moving, cop, shown and AI steering.
                setFlag(197);
                siren = new Animation();
                this.lanePosition = 45875;
                this.steerLimit = 45875;
                this.steerRate = 91750;
                maxMissed = 4;
                speedLimit = 425984;
                state6SpeedLimit = FixedMath.lerp(19660, 327680, 0);
                state6AccelLimit = FixedMath.lerp(0, 32767, 0);
                // Cops begin in state 2, which sets targetSpeed to 409600 and steerLimit to 45875.
                setState((short) 2);
                break;
            }
            case 6: {
                logCar("Civilian car");
                carModel = canvas.nextCivilianCar();

                // 8388739 sets bits 1, 2, 128 and 8388608. 8388608 adds wobble in getOffsetSteer,
                // and bit 2 allows removal by distance ahead.
                setFlag(8388739);

                targetSpeed = 409600;
                speed = 409600;
                upperBound = 409600;
                speedTarget = 40960;
                this.lanePosition = 45875;
                this.steerLimit = this.lanePosition;
                this.steerRate = 13107;
                recoverTimer = 3000;
                speedLimit = 327680;
                accelLimit = 524288;
                break;
            }
            case 7: {
                logCar("Reverse civilian car");
                carModel = canvas.nextCivilianCar();

                GameCanvas.assertTrue(this.carModel != -1, "civilian car appearance == -1 !");
                setFlag(8388739);

                targetSpeed = 20480;
                speed = 20480;
                upperBound = 409600;
                speedTarget = 40960;

                steerTarget = 1;
                this.lanePosition = -45875;
                this.steerLimit = this.lanePosition;
                laneSpeed = 13107;
                recoverTimer = 3000;

                break;
            }
            case 8: {
                logCar("Civilian stationary car");
                carModel = canvas.nextCivilianCar();
                // 8388611 is bits 1, 2 and 8388608 without 128, so stationary cars never steer and
                // are removed once distanceAhead drops below -262144.
                setFlag(8388611);
                targetSpeed = 0;
                speed = 0;
                upperBound = 0;
                speedTarget = 0;
                speedLimit = 327680;
                accelLimit = 524288;
                break;
            }
            case 9: {
                logCar("Reverse stationary civilian car");
                carModel = canvas.nextCivilianCar();

                GameCanvas.assertTrue(this.carModel != -1, "civilian car appearance == -1 !");
                setFlag(8388611);
                targetSpeed = 0;
                speed = 0;
                upperBound = 0;
                speedTarget = 0;
                steerTarget = 1;
                speedLimit = 327680;
                accelLimit = 524288;
                break;
            }
            case 11:
            case 12:
            case 13:
            case 14:
            case 21: {
                logCar("Obstacle");
                speed = 0;
                // Bit 16 marks an obstacle. The player's collision hands it to world.applyAction,
                // and if it plays a collision animation, it is removed when that animation ends.
                setFlag(16);
                break;
            }
            case 23:
            case 24: {
                speed = 0;
                // -2147483632 sets the sign bit and bit 16.
                setFlag(-2147483632);
                // Types 23 and 24 hold input while active, and clearState releases it.
                world.beginInputHold();
                break;
            }
            default: {
                clearState();
                return false;
            }
        }

        // The sides are derived only once carModel is final.
        updateSize();
        // The world counts active civilians and racing cars. clearState decrements the same
        // counters, so the type checks here and there must match.
        if (carType == 6 || carType == 7) {
            world.incStreak();
        } else if (isRacing()) {
            world.incCombo();
        }

        return true;
    }

    /**
     * Starts the siren at a random frame, and returns false for cars without one.
     */
    public boolean attachSiren() {
        if (siren != null) {
            GameCanvas canvas = GameCanvas.getInstance();
            siren.start(70, 4);
            siren.setFrameIndex(canvas.randomRange(0, siren.getFrameCount() - 1));
            return true;
        }
        return false;
    }

    /**
     * Hides the siren and rewinds it to frame 0.
     */
    public boolean detachSiren() {
        if (getSiren() != null) {
            GameCanvas.getInstance();
            siren.setVisible(false);
            siren.setFrameIndex(0);
            return true;
        }
        return false;
    }

    /**
     * Called from setCarModel and at the end of setupCarType. With carModel -1, both sizes keep
     * their values, which setupCarType has just zeroed.
     */
    private final void updateSize() {
        GameCanvas canvas = world.canvas;

        // With steerTarget 0 or 1, the canvas length goes to carLength; any other value swaps
        // the two.
        if (carModel != -1) {
            if (steerTarget == 1 || steerTarget == 0) {
                carLength = canvas.getCarLength(carModel);
                carWidth = canvas.getCarWidth(carModel);
            } else {
                carLength = canvas.getCarWidth(carModel);
                carWidth = canvas.getCarLength(carModel);
            }
        }
    }

    /**
     * Moves part of steerDrift into wobble on each call. delta has the sign of steerDrift, so
     * subtracting it moves steerDrift toward 0 while wobble grows by the same amount. The clamps
     * stop steerDrift from crossing zero when delta overshoots.
     */
    private final void wobbleSteer(int ticks) {
        int delta = FixedMath.mul(FixedMath.mul(823550, FixedMath.div(this.steerDrift, 411775)), ticks << 6);

        this.wobble += delta;

        if (this.steerDrift > 0) {
            this.steerDrift -= delta;
            if (this.steerDrift < 0) {
                this.steerDrift = 0;
            }
        } else {
            this.steerDrift -= delta;
            if (this.steerDrift > 0) {
                this.steerDrift = 0;
            }
        }
    }

    /**
     * targetAngle is proportional to lateral velocity plus impulse, divided by steerRate, with the
     * opposite sign. currentAngle moves toward it by a fixed amount per step and stops on it.
     */
    private final void updateTargetAngle(int ticks) {
        int step = ticks << 6;

        this.targetAngle = -FixedMath.mul(12868, FixedMath.div(this.laneSpeed + this.lanePush, this.steerRate));

        int rate = FixedMath.mul(32768, step);
        if (this.targetAngle < this.currentAngle) {
            this.currentAngle -= rate;
            if (this.currentAngle < this.targetAngle) {
                this.currentAngle = this.targetAngle;
            }
        } else {
            this.currentAngle += rate;
            if (this.currentAngle > this.targetAngle) {
                this.currentAngle = this.targetAngle;
            }
        }
    }

    /**
     * Puts the car at a track position and lane with steerLimit equal to the lane, so no steering
     * starts, and syncs savedTrackPosition.
     */
    public final void placeOnTrack(int value, int lane) {
        track.setTrackPosition(trackLane, value);
        this.lanePosition = lane;
        this.steerLimit = lane;
        savedTrackPosition = getTrackPosition();
    }

    public final int getWidthAcross() {
        // Returns carLength while steerRaw is within 51472 of a quarter or three quarters of
        // 411775, the period updateRecenter wraps by, and carWidth otherwise. getLengthAlong
        // returns the opposite one.
        int absSteer = Math.abs(steerRaw);
        // For steerRaw -300000, the absolute value 300000 lies in the upper window, so carLength
        // is returned.
        if (absSteer > 51472 && absSteer < 102944
                || absSteer > 257359 && absSteer < 308831) {
            return carLength;
        }

        return carWidth;
    }

    /**
     * Returns the width across the road of the car's rectangle rotated by the offset steer, adding
     * the world yaw for the player: twice |halfWidth·cos + halfLength·sin|. Angles beyond 6553
     * also shrink the result by the 55705 scale.
     */
    public final int computeWidthAcross() {
        int halfWidth = carWidth >> 1;
        int halfLength = carLength >> 1;
        int angle = getOffsetSteer();

        if (isPlayer()) {
            angle += world.getSteerYawTarget();
        }

        int absAngle = Math.abs(angle);
        int scale = 65536;
        if (absAngle > 6553) {
            scale = 55705;
        }

        int cosVal = FixedMath.cos(absAngle);
        int sinVal = FixedMath.sin(absAngle);

        return Math.abs(FixedMath.mul(FixedMath.mul(halfWidth, cosVal) + FixedMath.mul(halfLength, sinVal), scale)) << 1;
    }

    public final int getLengthAlong() {
        int absSteer = Math.abs(steerRaw);

        if (absSteer > 51472 && absSteer < 102944
                || absSteer > 257359 && absSteer < 308831) {
            return carWidth;
        }

        return carLength;
    }

    /**
     * Companion of computeWidthAcross for the extent along the road: twice |halfLength·cos -
     * halfWidth·sin|, with no extra scale.
     */
    public final int computeLengthAlong() {
        int halfWidth = carWidth >> 1;
        int halfLength = carLength >> 1;
        int angle = getOffsetSteer();
        if (isPlayer()) {
            angle += world.getSteerYawTarget();
        }

        int absAngle = Math.abs(angle);

        int sinVal = FixedMath.sin(absAngle);
        int cosVal = FixedMath.cos(absAngle);

        return Math.abs(-FixedMath.mul(halfWidth, sinVal) + FixedMath.mul(halfLength, cosVal)) << 1;
    }

    /**
     * Deactivates the car: undoes the world counter or input hold set up in setupCarType, sets
     * type -1 and state 0, hides the car and drops the siren. updateColors then hides the paint,
     * since type -1 takes its last branch. Other fields stay until the next setupCarType.
     */
    public void clearState() {
        if (carType == 6 || carType == 7) {
            world.decStreak();
        } else if (isRacing()) {
            world.decCombo();
        } else if (carType == 23 || carType == 24) {
            world.endInputHold();
        }

        carType = -1;
        carState = 0;
        clearFlag(64);
        updateColors();
        siren = null;
    }

    /**
     * Type -1 marks a free car.
     */
    public final boolean isActive() {
        return carType != -1;
    }

    /**
     * Ends blinking early and leaves the car shown.
     */
    public final void stopBlinking() {
        blinkTimer = 0;
        setShown(true);
    }

    /**
     * Per-tick step, whose order matters. Distances come first, then track movement, timers,
     * blinking and the type AI, which may deactivate the car. The AI writes targetSpeed and
     * steerLimit, which updateMotion then integrates, before steering animations, drift wobble,
     * distance removal and the neighbour reset run.
     */
    public void update(int ticks) {
        // The player has distanceAhead 0 against itself. Other cars measure from targetCar,
        // which setupCarType sets to the player car.
        if (carType == 0) {
            distanceAhead = 0;
        } else {
            distanceAhead = targetCar.distanceTo(this);
        }

        distanceAheadOfPlayer = world.getPlayerCar().distanceTo(this);
        updatePosition(ticks);
        timeDriven += ticks;
        stateTimer += ticks;

        if (blinkTimer > 0) {
            // While blinkTimer runs, the shown bit blinks with half-period 180 ticks for the player
            // and 90 for others. With blinkTimer 2160 and period 180, 2160 % 360 = 0, so the bit is
            // off. It is forced on when the timer ends.
            int period = isPlayer() ? 180 : 90;
            setShown(blinkTimer % (period << 1) > period);

            blinkTimer -= ticks;
            if (blinkTimer <= 0) {
                blinkTimer = 0;
                setShown(true);
            }
        }

        if (siren != null) {
            siren.update(ticks);
        }

        // Snapshot taken before updateSpeed can shift gears.
        prevGearIndex = gearIndex;

        GameCanvas canvas = GameCanvas.getInstance();
        switch (carType) {
            case 0: {
                updateRacerPlayer(ticks);
                break;
            }
            case 1: {
                updateFollower(ticks);
                updateTargetAngle(ticks);
                break;
            }
            case 3: {
                updateRacer(ticks);
                updateTargetAngle(ticks);

                // Racers attempt boosts only with speedCap at least 26214, or in career or cop
                // mode.
                if (speedCap >= 26214 || canvas.isCareerMode() || canvas.isCopMode()) {
                    updateBoostAttempt(ticks);
                }

                break;
            }
            case 4: {
                // Cops skip their AI while animation 11 or 12 plays.
                if (currentAnim != 11 && currentAnim != 12) {
                    updateCop(ticks);
                    updateTargetAngle(ticks);
                }

                break;
            }
            case 6:
            case 7: {
                updateCivilian(ticks);
                break;
            }
            default: {
                break;
            }
        }

        // A type handler may have called clearState, and nothing else runs for a car that just
        // went inactive.
        if (!isActive()) {
            return;
        }

        if (hasFlag(128)) {
            // aiTimer only counts down while canCollideNow holds. Cop timeouts and the random
            // lane pick pause during animations.
            if (canCollideNow() && aiTimer > -1) {
                aiTimer -= ticks;
            }
        }

        updateMotion(ticks);
        updateOdometer(ticks);
        updateSteerInput(ticks);

        if (bumpTimer > 0) {
            updateBumpTimer(ticks);
        }

        if (hasFlag(8388608) && steerDrift != 0) {
            wobbleSteer(ticks);
        }

        if (hasFlag(2)) {
            int value = distanceAhead;

            // Flag 2 cars are removed when distanceAhead leaves the window. The lower bound is
            // -458752 for type 6 and -262144 otherwise, and the upper bound is 655360. Types 8 and
            // 9 have no upper bound.
            int limit = carType == 6 ? -458752 : -262144;

            if (carType == 8 || carType == 9) {
                if (value < limit) {
                    clearState();
                    return;
                }
            } else if (value > 655360 || value < limit) {
                clearState();
                return;
            }
        }

        // Neighbour links from setLeftTarget and setRightTarget last only until here, and bit
        // 32768 is cleared with them. clampBySide therefore runs only in updates where a neighbour
        // was set since the previous one.
        resetTargets();
        // Track position after this tick's move.
        savedTrackPosition = getTrackPosition();
    }

    /**
     * Each racer tuning value is a FixedMath.lerp between two endpoints, blended by speedCap. Some
     * rise with the cap, such as cruiseSpeed and behindNear, while aheadFar and the two turn
     * offsets fall. The fast factors have equal endpoints.
     */
    private final void updateSpeedScales() {
        int sc = this.speedCap;
        this.steerRateCruise = FixedMath.lerp(26214, 65536, sc);
        this.steerRateDodge = FixedMath.lerp(78643, 131072, sc);
        this.behindNear = FixedMath.lerp(65536, 294912, sc);
        this.behindFar = FixedMath.lerp(1310720, 1900544, sc);
        this.slowFactorMin = FixedMath.lerp(58982, 63569, sc);
        this.slowFactorMax = FixedMath.lerp(55705, 57671, sc);
        this.aheadNear = FixedMath.lerp(393216, 498073, sc);
        this.aheadFar = FixedMath.lerp(1966080, 655360, sc);
        this.fastFactorMin = FixedMath.lerp(66191, 66191, sc);
        this.fastFactorMax = FixedMath.lerp(77987, 77987, sc);
        this.boostAccelFactor = FixedMath.lerp(104857, 99614, sc);
        this.draftFactor = FixedMath.lerp(65536, 68812, sc);
        this.spinOffsetAhead = FixedMath.lerp(52428, 6553, sc);
        this.spinOffsetBehind = FixedMath.lerp(91750, 26214, sc);
        this.cruiseSpeed = FixedMath.lerp(516096, 786432, sc);
    }

    /**
     * Racer AI: sets targetSpeed from the gap to targetCar, then the steering target. tier is 1
     * inside the near window (aheadNear when rel is positive, behindNear when it is negative).
     * Outside that window, ratio measures the position between the near and far distances.
     */
    private final void updateRacer(int ticks) {
        GameCanvas canvas = GameCanvas.getInstance();
        // In cop mode a stalling racer does nothing at all. Otherwise targets still update
        // and only steering waits on stallTimer.
        if (canvas.isCopMode() && stallTimer > 0) {
            stallTimer -= ticks;
            return;
        }

        // rel is the negation of distanceAhead, and its sign selects the ahead or behind windows
        // below.
        int rel = distanceBehind();
        int absRel = Math.abs(rel);
        int tier =
                (rel > 0 && absRel < aheadNear) || (rel < 0 && absRel < behindNear) ?
                        1 : 0;

        int ratio;
        if (tier != 0) {
            ratio = 0;
        } else if (rel > 0) {
            ratio = FixedMath.ratio(aheadNear, aheadFar, absRel);
        } else {
            ratio = FixedMath.ratio(behindNear, behindFar, absRel);
        }

        int bonus = 0;
        if (isDrifting()) {
            // A drifting racer in state 8 is removed as soon as its animation has ended.
            if (carState == 8 && lacksFlag(262144)) {
                clearState();
                return;
            }

            // In flow state 42 the racer brakes, and its speed is halved every tick.
            if (world.flow.getCurrentState() == 42) {
                targetSpeed = 0;
                setFlag(1024);
                speed >>= 1;
                return;
            }

            int camValue = world.getDistance();
            // steerCorr is the world distance relative to this fixed scale, and it blends the
            // speed factor below.
            int steerScale = FixedMath.mul(13107200, 32768);
            int steerCorr = FixedMath.div(camValue, steerScale);

            if (boostCooldown > 0) {
                boostCooldown -= ticks;

                if (boostCooldown <= 0) {
                    clearFlag(256);
                }
            }

            // The branches below run in this order: capped cars cruise, a positive rel without a
            // boosting player chases, cop phases copy the player's speed, and otherwise the speed
            // factor comes from the world distance.
            if (hasFlag(1073741824)) {
                targetSpeed = cruiseSpeed;
            } else if (rel > 0 && !world.getPlayerCar().isBoosting()) {
                if (world.isCopPhase()) {
                    speed = targetSpeed =
                            world.getPlayerCar().getSpeed() +
                                    122880;
                } else {
                    int pt = world.getPlayerCar().getSpeed();

                    // The target runs from 1.125 to 1.5 times the player's speed, by how far
                    // behind the car is, with a floor of 409600. With pt 400000 that is 450000 up
                    // to 600000.
                    targetSpeed = FixedMath.lerp(
                            pt + (pt >> 3),
                            pt + (pt >> 1),
                            Math.min(65536,
                            FixedMath.div(rel, aheadNear)));

                    targetSpeed = Math.max(targetSpeed, 409600);

                    // When the acceleration equals the current gear's own rate, it is replaced by
                    // four times the first gear's rate.
                    if (speedTarget == speedTable[gearIndex]) {
                        speedTarget = speedTable[0] << 2;
                    }
                }
            } else if (world.isCopPhase()) {
                if (-rel < 131072) {
                    speed = targetSpeed =
                            world.getPlayerCar().getSpeed() +
                                    122880;
                } else {
                    speed = targetSpeed =
                            world.getPlayerCar().getSpeed();
                }
            } else {
                // Above targetSpeed the rate drops to first gear's; otherwise it tracks the
                // current gear.
                if (speed > targetSpeed) {
                    speedTarget = speedTable[0];
                } else if (speedTarget != speedTable[gearIndex]) {
                    speedTarget = speedTable[gearIndex];
                }

                // A boost starts when the world distance is over 3276800 and has grown by more
                // than a quarter of steerScale since the last one.
                if (!isBoosting() &&
                        camValue > 3276800 &&
                        camValue - lastRevSample >
                                (steerScale >> 2)) {
                    startBoost();
                    lastRevSample = camValue;
                }

                // A positive distance picks a factor blended between the two fast values, and a
                // negative one a factor between the two slow values. Exactly zero leaves the
                // cruise speed unchanged.
                int factor;
                if (camValue > 0) {
                    factor = FixedMath.lerp(fastFactorMin, fastFactorMax, steerCorr);
                } else if (camValue < 0) {
                    factor = FixedMath.lerp(slowFactorMax, slowFactorMin, -steerCorr);
                } else {
                    factor = 65536;
                }

                targetSpeed = FixedMath.mul(cruiseSpeed, factor);
            }
        } else {
            // Non-drifting racers start from cruiseSpeed each tick.
            int absOffset = Math.abs(offsetToTarget());
            targetSpeed = cruiseSpeed;

            if (boostCooldown > 0) {
                boostCooldown -= ticks;

                if (boostCooldown <= 0) {
                    clearFlag(256);
                }
            }

            // Outside the near window, the cruise speed is scaled by the fast factors when rel is
            // positive and by the slow ones otherwise, more so the further out the car is.
            if (tier == 0) {
                int goal = targetSpeed;
                int factor;
                if (rel > 0) {
                    factor = FixedMath.lerp(fastFactorMin, fastFactorMax, ratio);
                } else {
                    factor = FixedMath.lerp(slowFactorMin, slowFactorMax, ratio);
                }

                targetSpeed = FixedMath.mul(goal, factor);
            } else if (rel > 0 &&
                    !targetCar.isBoosting() &&
                    speedCap >= 6553 &&
                    lacksFlag(32768) &&
                    absOffset > 32768) {
                // Inside the near window, the racer speeds up by draftFactor when all of these
                // hold: rel is positive, the target is not boosting, speedCap is at least 6553,
                // there is no neighbour and the lateral offset exceeds 32768.
                targetSpeed = FixedMath.mul(targetSpeed, draftFactor);
            }
        }

        // Steering runs in cop mode or once stallTimer is used up; otherwise the timer counts
        // down.
        if (canvas.isCopMode() || stallTimer <= 0) {
            int side = getTurnDirection();
            int offset = 0;

            if (side != 0) {
                // mid is halfway between the two turn offsets, and the offset moves from it toward
                // spinOffsetBehind or spinOffsetAhead as ratio grows.
                int mid = spinOffsetAhead + ((spinOffsetBehind - spinOffsetAhead) >> 1);
                if (rel < 0) {
                    offset = FixedMath.lerp(mid, spinOffsetBehind, ratio);
                } else {
                    offset = FixedMath.lerp(mid, spinOffsetAhead, ratio);
                }
            }

            // In a turn the racer aims at the road edge ±72089 on the turn's side, pulled inward
            // by offset: with offset 30000 and a positive curve, steerLimit is 42089. Clearing the
            // held-lane bit here makes the next straight draw a fresh lane.
            if (side > 0) {
                clearFlag(33554432);
                steerLimit = 72089 - offset;
            } else if (side < 0) {
                clearFlag(33554432);
                steerLimit = -72089 + offset;
            } else {
                // On straights a new random lane is drawn when none is held or aiTimer has run
                // out, and aiTimer is re-armed to 1000-4000 ticks.
                if (!hasFlag(33554432) || aiTimer < 0) {
                    randomSteer = canvas.randomRange(-39321, 39321);
                    setFlag(33554432);
                    aiTimer = canvas.randomRange(1000, 4000);
                }

                steerLimit = randomSteer;
            }

            // The brake bit is released each tick, and clampBySide below can set it again.
            steerRate = steerRateCruise;
            clearFlag(1024);

            // Neighbour avoidance applies while rel is under 196608. It replaces steerLimit, using
            // the faster dodge rate, only when the current limit lies on the wrong side of the
            // lane clampBySide returns.
            if (hasFlag(32768) && rel < 196608) {
                int limit = clampBySide(ticks);

                if (turnSide == 1 && steerLimit > limit ||
                        turnSide == 2 && steerLimit < limit) {
                    steerLimit = limit;
                    steerRate = steerRateDodge;
                }
            }

            // During a cop phase, the world's focus value overrides the lane unless it is
            // Integer.MIN_VALUE.
            if (world.isCopPhase()) {
                int value = world.getFocusCarValue();
                if (value != Integer.MIN_VALUE) {
                    steerLimit = value;
                }
            }
        } else {
            stallTimer -= ticks;
        }
    }

    private final void logBoost(String s) {
    }

    /**
     * Racer boost cycle in ticks: a boost lasts 4000 ticks from startBoost, and stopBoost then
     * waits 10000. After that, each attempt succeeds with 10 percent chance (randomRange 0 to 99
     * below 10), and a failure waits 3000 more. Attempts also need the gap window below.
     */
    private final void updateBoostAttempt(int ticks) {
        if (hasFlag(8192)) {
            boostTimer -= ticks;
            if (boostTimer <= 0) {
                logBoost("Turning boost off");
                stopBoost();
            }
        } else if (boostRetryDelay <= 0) {
            int diff = -distanceAhead;

            // Attempts happen only when distanceBehind is positive or between -262144 and 0.
            if ((diff < 0 && diff > -262144) || diff > 0) {
                if (boostAttemptTimer <= 0) {
                    if (GameCanvas.getInstance().randomRange(0, 99) < 10) {
                        logBoost("Successful boost attempt");
                        startBoost();
                    } else {
                        logBoost("Failed boost attempt");
                        boostAttemptTimer = 3000;
                    }
                } else {
                    boostAttemptTimer -= ticks;
                }
            }
        } else {
            boostRetryDelay -= ticks;
        }
    }

    /**
     * Bit 8192 marks a boost, and for AI cars updateSpeed raises both goal and rate while it is
     * set.
     */
    private final void startBoost() {
        setFlag(8192);
        boostTimer = 4000;
    }

    private final void stopBoost() {
        clearFlag(8192);
        boostRetryDelay = 10000;
    }

    /**
     * Follower AI: matches the gear to its speed, aims near the target's speed according to
     * distance, and steers to 19661 unless a neighbour forces a side.
     */
    private final void updateFollower(int ticks) {
        int t = targetCar.getSpeed();
        if (carState != 8) {
            int gear;
            // Picks the first gear whose limit exceeds speed, or the top gear if none does.
            for (gear = 0; gear < gearCountValue; ++gear) {
                if (getGearLimit(gear) > getSpeed()) {
                    applyGearIndex(gear);
                    break;
                }
            }

            if (gear == gearCountValue) {
                applyGearIndex(gearCountValue - 1);
            }

            // The follower aims between the target's speed and 40960 above it, scaled by how far
            // behind it is (plus a 19660 bias, capped at 131072). In state 8 it drops back and is
            // removed once distanceBehind passes 196608.
            int behind = distanceBehind() + 19660;
            // Example: at distanceBehind 111412 or more, behind reaches the 131072 cap and the
            // goal is the top of the range, t + 40960. At -19660 or below, behind is not positive
            // and the goal drops to t - 40960.
            if (behind > 0) {
                targetSpeed = FixedMath.lerp(t, t + 40960,
                        FixedMath.div(Math.min(behind, 131072), 131072));
            } else {
                targetSpeed = t - 40960;
            }
        } else {
            // A knocked-out follower falls to 163840 under the target's speed.
            targetSpeed = t - 163840;

            if (distanceBehind() > 196608) {
                clearState();
                return;
            }
        }

        // Followers hold a fixed lane offset of 19661.
        steerLimit = 19661;
        clearFlag(1024);

        if (hasFlag(32768)) {
            int limit = clampBySide(ticks);

            if (turnSide == 1 && steerLimit > limit ||
                    turnSide == 2 && steerLimit < limit) {
                steerLimit = limit;
            }
        } else {
            // With no neighbour, the side is forgotten so that the next clampBySide picks afresh.
            turnSide = 0;
        }
    }

    /**
     * State 8 is the knocked-out state for every type.
     */
    public final void setNoop() {
        setState((short) 8);
    }

    /**
     * Example: armed at 300 with ticks 350, bumpTimer becomes -50, bumpCounter becomes 1 and the
     * timer re-arms to 250. After the fourth expiry, bumpCounter is 4 and the timer stays at or
     * below 0, so update stops calling this.
     */
    private final void updateBumpTimer(int ticks) {
        bumpTimer -= ticks;
        if (bumpTimer <= 0) {
            bumpCounter++;

            if (bumpCounter < 4) {
                bumpTimer += 300;
            }
        }
    }

    /**
     * 786432 is bits 262144 and 524288, so this is false during a collision animation or
     * recentering, and also in flow state 38.
     */
    private final boolean canCollideNow() {
        return lacksFlag(786432) &&
                world.flow.getCurrentState() != 38;
    }

    /**
     * Only cars with bit 1 integrate speed and lateral position. Obstacles, type 2 and types 23
     * and 24 lack it.
     */
    private void updateMotion(int ticks) {
        if (hasFlag(1)) {
            updateSpeed(ticks);
            clampSteer(ticks);
        }
    }

    /**
     * Integrates speed for one update. The player accelerates toward the upperBound of its gear
     * under throttle bit 512, and AI cars approach targetSpeed. Braking (bit 1024), off-lane and
     * animation drag, and the gear shift at the end apply to both.
     */
    private void updateSpeed(int ticks) {
        int step = ticks << 6;
        if (isPlayer()) {
            int rate = speedTarget;
            int limit = upperBound;

            // Flag 131072 forces braking and also bleeds collisionBrakeRate every step.
            if (isAutoSteer()) {
                setFlag(1024);
                speed -= FixedMath.mul(collisionBrakeRate, step);
                if (speed < 0) {
                    speed = 0;
                }
            }

            // A boost scales rate and limit. Once the world is finished, fixed factors replace the
            // canvas multiplier.
            if (hasFlag(8192)) {
                if (world.isFinished()) {
                    rate = FixedMath.mul(speedTarget, 196608);
                    limit = FixedMath.mul(limit, 78643);
                } else {
                    int upgrade = GameCanvas.getInstance().getMultiplier();
                    int fraction = FixedMath.mul(196608, upgrade);
                    rate = FixedMath.mul(speedTarget, fraction);
                    limit = FixedMath.mul(limit, FixedMath.mul(78643, upgrade));
                }
            }

            // Braking ramps up: lastSpeed starts at speedLimit and grows by accelLimit each step,
            // so each step removes more than the last. The player's speed floors at 0.
            if (hasFlag(1024)) {
                if (lastSpeed == -1) {
                    lastSpeed = speedLimit;
                }

                lastSpeed += FixedMath.mul(accelLimit, step);

                speed -= FixedMath.mul(lastSpeed, step);
                if (speed < 0) {
                    speed = 0;
                }
            } else if (hasFlag(512)) {
                // Throttle is ignored under 131072. speed rises toward limit and never past it.
                if (lacksFlag(131072)) {
                    if (speed < limit) {
                        speed += FixedMath.mul(rate, step);

                        if (speed > limit) {
                            speed = limit;
                        }
                    }
                }
            }

            // Any update without braking restarts the ramp the next time.
            if (!hasFlag(1024)) {
                lastSpeed = -1;
            }

            // Bit 2048 bleeds the player's speed down to 327680 but not below.
            if (hasFlag(2048) && getSpeed() > 327680) {
                speed -= FixedMath.mul(131072, step);
                if (speed < 327680) {
                    speed = 327680;
                }
            }

            // Collision animations drag speed by animOffset per step.
            if (hasFlag(262144)) {
                speed -= FixedMath.mul(animOffset, step);
                if (speed < 0) {
                    speed = 0;
                }
            }

            // Above the limit, for instance after a boost ends, speed bleeds off at a fixed
            // rate per step rather than snapping down.
            if (speed > limit) {
                speed -= FixedMath.mul(65536, step);
            }
        } else {
            // Bit 131072 makes AI cars brake, and unlike the player they take no extra
            // collisionBrakeRate.
            if (isAutoSteer()) {
                setFlag(1024);
            }

            int rate = speedTarget;
            int goal = targetSpeed;

            // Bit 256 only quickens acceleration, while a boost (8192) raises both the goal and
            // the rate.
            if (hasFlag(256)) {
                rate = FixedMath.mul(speedTarget, boostAccelFactor);
            } else if (hasFlag(8192)) {
                goal = FixedMath.mul(targetSpeed, 72089);
                rate = FixedMath.mul(speedTarget, 131072);
            }

            if (hasFlag(1024)) {
                if (lastSpeed == -1) {
                    lastSpeed = speedLimit;
                }

                lastSpeed += FixedMath.mul(accelLimit, step);
                // Braking drives speed toward 0 from either sign.
                if (speed > 0) {
                    speed -= FixedMath.mul(lastSpeed, step);
                    if (speed < 0) {
                        speed = 0;
                    }
                } else {
                    speed += FixedMath.mul(lastSpeed, step);
                    if (speed > 0) {
                        speed = 0;
                    }
                }
            } else {
                // Slowing down uses the plain speedTarget rate and speeding up uses the boosted
                // rate; neither crosses the goal.
                if (speed > goal) {
                    speed -= FixedMath.mul(speedTarget, step);

                    if (speed < goal) {
                        speed = goal;
                    }
                } else {
                    speed += FixedMath.mul(rate, step);

                    if (speed > goal) {
                        speed = goal;
                    }
                }
            }

            if (!hasFlag(1024)) {
                lastSpeed = -1;
            }

            // 6144 is bits 2048 and 4096. Bit 4096 brakes twice as hard, and speed is not pulled
            // below 163840.
            if (hasFlag(6144) && speed > 163840) {
                int amount = hasFlag(4096) ? 262144 : 131072;

                speed -= FixedMath.mul(amount, step);
                if (speed < 163840) {
                    speed = 163840;
                }
            }

            // Animation drag pulls speed toward 0 from either sign.
            if (hasFlag(262144)) {
                if (speed > 0) {
                    speed -= FixedMath.mul(animOffset, step);

                    if (speed < 0) {
                        speed = 0;
                    }
                } else {
                    speed += FixedMath.mul(animOffset, step);

                    if (speed > 0) {
                        speed = 0;
                    }
                }
            }
        }

        if (carState != 8 && lacksFlag(2)) {
            // At the top of a gear's range, speed is held at upperBound while gearShiftTimer
            // fills: 3276 steps when boosting, 16384 otherwise. Only then does the car shift up.
            // Below lowerBound it drops a gear at once. Cars with flag 2, and cars in state 8,
            // never shift.
            if (speed >= upperBound && gearIndex < gearCountValue - 1) {
                int threshold = isBoosting() ? 3276 : 16384;

                if (gearShiftTimer >= threshold) {
                    gearUp();
                    gearShiftTimer = 0;
                } else {
                    speed = upperBound;
                    gearShiftTimer += step;
                }
            } else if (speed < lowerBound && gearIndex > 0) {
                gearDown();
            }
        }
    }

    /**
     * Example: speed 360000 gives (360000 << 4) / 3600 = 1600, and ticks 50 give (50 << 16) / 1000
     * = 3276. FixedMath.mul combines the two.
     */
    private void updateOdometer(int ticks) {
        if (isPlayer()) {
            // Per update: (speed << 4) / 3600 times ticks / 1000 in fixed point. speed << 4
            // overflows for speed above 134217728.
            int distance = FixedMath.mul((speed << 4) / 3600, (ticks << 16) / 1000);
            odometer += distance;

            // leftSideDistance only accumulates while lanePosition is negative.
            if (lanePosition < 0) {
                leftSideDistance += distance;
            }
        }
    }

    /**
     * Player boost countdown in step units. With ticks 50, each update removes 3200 from 196608,
     * so the boost ends on the 62nd update, about 3100 ticks. The timer then refills, and
     * releaseTurbo notifies the world.
     */
    private void updateBoostTimer(int ticks) {
        int step = ticks << 6;

        if (hasFlag(8192)) {
            boostTimer -= step;
            if (boostTimer <= 0) {
                boostTimer = 196608;
                releaseTurbo();
            }
        }
    }

    /**
     * Lateral update: the non-player clamp to steerMin and steerMax, then AI steering, then the
     * decaying impulse, and finally the road clamp of ±91749 unless bit 131072 lets the car leave
     * it. Going past steerMin or steerMax widens the limits again via resetLimits, so a narrowed
     * range acts once.
     */
    private void clampSteer(int ticks) {
        int step = ticks << 6;

        if (!isPlayer()) {
            if (lanePosition < steerMin) {
                lanePosition = steerMin;
                resetLimits();
            } else if (lanePosition > steerMax) {
                lanePosition = steerMax;
                resetLimits();
            }
        }

        // Lateral steering only runs with no impulse in lanePush and outside animations and
        // recentering.
        if (hasFlag(128) && canCollideNow() && lanePush == 0) {
            updateSteeringCollision(ticks);
        }

        lanePosition += FixedMath.mul(lanePush, step);

        if (lanePush != 0) {
            if (lanePush > 0) {
                // The impulse decays at 524288 per step toward 0 without changing sign.
                lanePush -= FixedMath.mul(524288, step);
                if (lanePush < 0) {
                    lanePush = 0;
                }
            } else {
                lanePush += FixedMath.mul(524288, step);
                if (lanePush > 0) {
                    lanePush = 0;
                }
            }
        }

        if (lacksFlag(131072)) {
            int limit =
                    isPlayer() ?
                            91749 :
                            91749;
            if (lanePosition < -limit) {
                lanePosition = -limit;
            } else if (lanePosition > limit) {
                lanePosition = limit;
            }
        }
    }

    /**
     * Lap time advances only in flow state 41 and while the car is not nitro-locked; the boost
     * countdown then runs.
     */
    private void updateRacerPlayer(int ticks) {
        if (lacksFlag(16384) && this.world.flow.getCurrentState() == 41) {
            currentLapTime += ticks;
        }

        updateBoostTimer(ticks);
    }

    private final void logEvent(String s) {
    }

    public final void startCivilianSpin() {
        setState((short) 7);
    }

    private final boolean isInRaceBlock() {
        boolean isModeSeven =
                world.getEventType() == 7;
        boolean isModeFour =
                world.getEventType() == 4;

        int rel = distanceBehind();

        // A cop waiting in state 1 or 2 starts only when distanceBehind is strictly between 0
        // and 92842. The target's speed must also be above 409600, or the difficulty must be 4 or
        // 7, and this never happens in cop mode.
        return (targetCar.getSpeed() > 409600
                || isModeSeven
                || isModeFour)
                && rel > 0
                && rel < 92842
                && !GameCanvas.getInstance().isCopMode();
    }

    /**
     * Cop AI by carState. State 1 is parked and state 2 cruises near 409600 until isInRaceBlock.
     * State 3 is only a transition that setState turns into 4 or 5, and states 4 and 5 chase.
     * State 6 backs off after a ram, 7 re-approaches, 8 waits out the knock-out and 9 removes the
     * car.
     */
    private final void updateCop(int ticks) {
        Car playerCar = targetCar;

        // Bit 16777216 marks a ramming cop. It is cleared every tick, and only states 5 and 6 set
        // it again. While it is set, startAnim counts no miss, and a collision starts recovery
        // instead of a chase.
        clearFlag(16777216);
        steerRate = 91750;

        switch (carState) {
            case 1: {
                speed = 0;
                speedTarget = 0;

                if (isInRaceBlock()) {
                    setState((short) 3);
                }

                break;
            }

            case 2: {
                // State 2 holds about 409600 by toggling throttle bit 512 and brake bit 1024, and
                // it brakes whenever a neighbour is set.
                if (speed > 409600 || hasFlag(32768)) {
                    clearFlag(512);
                    setFlag(1024);
                } else if (speed < 409600 &&
                        lacksFlag(32768)) {
                    setFlag(512);
                    clearFlag(1024);
                }

                if (isInRaceBlock()) {
                    setState((short) 3);
                }

                break;
            }

            case 3:
            case 4: {
                computeCrowdSteer();

                // speedOffset rises from 45875 toward 98304 as the player's speed approaches
                // 368640.
                speedOffset = FixedMath.lerp(45875, 98304, Math.min(FixedMath.div(playerCar.getSpeed(), 368640), 65536));

                updateTargetSpeed(ticks, 131072);

                if (hasFlag(32768)) {
                    int limit = clampBySide(ticks);

                    if (turnSide == 1 && steerLimit > limit ||
                            turnSide == 2 && steerLimit < limit) {
                        steerLimit = limit;
                    }
                }

                // While distanceBehind is negative, speed is held within 204800 of the
                // player's, and an expired aiTimer rerolls the chase. Otherwise aiTimer is
                // re-armed to 3500.
                if (distanceBehind() < 0) {
                    if (speed > playerCar.getSpeed() + 204800) {
                        this.speed = playerCar.getSpeed() + 204800;
                    }
                    if (aiTimer < 0) {
                        setState((short) 3);
                    }
                } else {
                    aiTimer = 3500;

                    // When the player has bit 2048, the cop's steerLimit is kept within half its
                    // own steer range.
                    if (playerCar.hasFlag(2048)) {
                        int lo = getSteerMin() >> 1;
                        int hi = getSteerMax() >> 1;

                        this.steerLimit =
                                Math.min(Math.max(this.steerLimit, lo), hi);
                    }
                }

                break;
            }
            // State 5 follows the player's lane at a higher steer rate with the ram bit set. When
            // a neighbour is in the way, the cop keeps to the player's lane if that neighbour is
            // targetCar; otherwise it steers aside and drops the ram bit.
            case 5: {
                this.steerLimit = playerCar.getLanePosition();
                if (playerCar.hasFlag(2048)) {
                    if (distanceBehind() > 6553) {
                        int lo = getSteerMin() >> 1;
                        int hi = getSteerMax() >> 1;

                        this.steerLimit =
                                Math.min(Math.max(this.steerLimit, lo), hi);
                    }
                }

                this.steerRate = 104856;
                setFlag(16777216);

                if (hasFlag(32768)) {
                    int limit = clampBySide(ticks);

                    if (turnSide == 1 && this.steerLimit > limit ||
                            turnSide == 2 && this.steerLimit < limit) {
                        // When the nearest neighbour is targetCar and distanceBehind is not
                        // positive, the cop keeps steering at targetCar.
                        if (getCopTarget() == targetCar && distanceBehind() <= 0) {
                            this.steerLimit = playerCar.getLanePosition();
                        } else {
                            this.steerLimit = limit;
                            clearFlag(16777216);
                        }
                    }
                }

                speedOffset = FixedMath.lerp(6553, 19660, Math.min(FixedMath.div(playerCar.getSpeed(), 368640), 65536));

                updateTargetSpeed(ticks, 131072);
                break;
            }
            // State 6 brakes with the softer state-6 limits while distanceAhead is positive. After
            // recoverTimer (5000 from setState) runs out, it steers at the player with the ram bit
            // set. When aiTimer (4000) runs out, it returns to state 3.
            case 6: {
                if (distanceAhead > 0) {
                    speedLimit = state6SpeedLimit;
                    accelLimit = state6AccelLimit;
                    setFlag(1024);
                }

                if (hasFlag(32768)) {
                    int limit = clampBySide(ticks);

                    if (turnSide == 1 && steerLimit > limit ||
                            turnSide == 2 && steerLimit < limit) {
                        steerLimit = limit;
                    }
                }

                recoverTimer -= ticks;
                if (recoverTimer < 0) {
                    setFlag(16777216);
                    steerLimit = playerCar.getLanePosition();
                    steerRate = 52428;
                }

                if (aiTimer < 0) {
                    setState((short) 3);
                }

                break;
            }
            case 7: {
                steerLimit = playerCar.getLanePosition();

                computeCrowdSteer();

                // speedOffset falls from 98304 to 0 over the first 2000 ticks of state 7.
                speedOffset = FixedMath.lerp(98304, 0, Math.min(FixedMath.div(stateTimer, 2000), 65536));

                updateTargetSpeed(ticks, 131072);

                if (hasFlag(32768)) {
                    int limit = clampBySide(ticks);

                    if ((turnSide == 1 && steerLimit > limit ||
                            turnSide == 2 && steerLimit < limit) &&
                            getCopTarget() != targetCar) {
                        steerLimit = limit;
                    }
                }

                // In state 7, a player with 2048 set while distanceBehind is negative restarts
                // recoverTimer at 2000 and skips this tick's countdown.
                if (recoverTimer < 0 && playerCar.hasFlag(2048)) {
                    if (distanceBehind() < 0) {
                        recoverTimer = 2000;
                        break;
                    }
                }

                recoverTimer -= ticks;

                if (recoverTimer < 0 || distanceBehind() > 0) {
                    setState((short) 3);
                    world.clearWallScrape();
                }

                break;
            }

            case 8: {
                this.targetSpeed = 0;

                if (lacksFlag(262144)) {
                    // State 8 waits for the animation to end and distanceAhead to fall below -4.
                    // State 9 then removes the car after 2000 ticks.
                    if (distanceAhead < -4) {
                        setState((short) 9);
                    }
                }

                break;
            }

            // setState(9) cleared every flag, so the car is hidden and no longer moves while it
            // waits 2000 ticks.
            case 9: {
                if (stateTimer >= 2000) {
                    logEvent("removing");
                    clearState();
                }
                break;
            }

            default: {
                logEvent("Unknown state");
                return;
            }
        }

        // animTimer wraps to 300 after passing 0, which gives updateColors a flashing cycle.
        if (carState != 1 && carState != 2) {
            animTimer -= ticks;
            if (animTimer < 0) {
                animTimer = 300;
            }
        }
    }

    /**
     * Sets a cop's targetSpeed and steerLimit to close the gap to targetCar. target is
     * distanceBehind plus speedOffset, and the goal is the player's speed plus target divided by
     * limit. The cop brakes when the player brakes with distanceBehind negative, or when target is
     * negative and timeToGap is over 98304. The result is clamped between 0 and the top gear
     * limit.
     */
    private final void updateTargetSpeed(int ticks, int limit) {
        Car playerCar = targetCar;

        int rel = distanceBehind();

        int playerSpeed = playerCar.getSpeed();
        int speedGap = playerSpeed - speed;

        int target = rel + speedOffset;
        // A zero or negative speedGap gives MAX_VALUE, so a negative target always brakes.
        int timeToGap = speedGap > 0 ? FixedMath.div(target, speedGap) : Integer.MAX_VALUE;

        int steer = steerLimit;
        // The brake bit is recomputed on each call.
        clearFlag(1024);

        int nextSpeed;

        if (playerCar.hasFlag(1024) && rel < 0) {
            nextSpeed = 0;

            setFlag(1024);
            logEvent("Braking because player is");
        } else {
            // Within 13107 of zero the cop takes the player's speed as its target.
            if (Math.abs(target) < 13107) {
                nextSpeed = playerSpeed;
            } else if (target > 0) {
                if (timeToGap > limit) {
                    nextSpeed = playerSpeed + FixedMath.div(target, limit);
                } else {
                    nextSpeed = playerSpeed + FixedMath.div(target, limit);
                }
            } else {
                nextSpeed = FixedMath.div(target, limit) + playerSpeed;

                if (timeToGap > 98304) {
                    setFlag(1024);
                    logEvent("Braking because target is far behind");
                }
            }

            if (carState != 6) {
                // When distanceBehind is negative and the player is more than 81920 faster, the cop
                // goes to ±72089 on its own side if the player's lanePosition is positive, and otherwise
                // holds its lanePosition.
                if (rel < 0 && -rel < 557056 && speedGap > 81920) {
                    if (playerCar.getLanePosition() > 0) {
                        if (lanePosition > 0) {
                            steer = 72089;
                        } else {
                            steer = -72089;
                        }
                    } else {
                        steer = lanePosition;
                    }
                }

                if (playerCar.isBoosting()) {
                    // Against a boosting player, the cop aims 122880 lower.
                    nextSpeed -= 122880;
                }
            }
        }

        // The top gear limit caps the goal, and 0 floors it.
        targetSpeed = Math.min(nextSpeed,
                getGearLimit(gearCountValue - 1));

        targetSpeed = Math.max(targetSpeed, 0);
        steerLimit = steer;
    }

    /**
     * Distance along the road by roadTick; getCopTarget compares neighbours with it.
     */
    public final int roadDistance(Car other) {
        return track.trackDistance(roadTick, other.getRoadTick());
    }

    /**
     * Returns the only neighbour when one is null; otherwise returns the one with the smaller
     * roadDistance, preferring leftTarget on a tie. Callers use it while bit 32768 is set.
     */
    private final Car getCopTarget() {
        Car chosen;
        if (leftTarget == null || this.rightTarget == null) {
            if (leftTarget != null) {
                chosen = leftTarget;
            } else {
                chosen = this.rightTarget;
            }
        } else if (roadDistance(leftTarget) > roadDistance(this.rightTarget)) {
            chosen = this.rightTarget;
        } else {
            chosen = leftTarget;
        }

        return chosen;
    }

    private final void logAi(String s) {
    }

    /**
     * Picks a side to pass the nearer neighbour, returns the lane beside it, and may brake this
     * car. turnSide persists across calls for the same neighbour and resets when the neighbour
     * changes, so a side is not re-rolled every tick.
     */
    private final int clampBySide(int ticks) {
        Car target = getCopTarget();
        Car other = target == leftTarget ? rightTarget : leftTarget;

        if (target != lastTarget) {
            turnSide = 0;
        }

        lastTarget = target;

        int dist = distanceTo(target);
        int lateralDiff = laneDistance(target);
        int absDiff = Math.abs(lateralDiff);
        int otherDiff =
                other != null ?
                        laneDistance(other) : 0;

        int speedDiff = target.getSpeed() - getSpeed();

        // Average of the two widths: a lateral gap below it means the cars overlap in lane.
        int midLane = (carWidth + target.getWidthAcross()) >> 1;

        int turn = turnSide;
        boolean sideHint = false;

        boolean obscured =
                target.getSteerTarget() == 0 &&
                        speedDiff >= 0 &&
                        dist > 196608;

        // A side is chosen once per neighbour. It is random when the lateral gap is under 19660,
        // and otherwise the side the car is already on. It flips when the other neighbour is on
        // that side. A target with steerTarget 0 that is at least as fast and more than 196608
        // ahead gets no side.
        if (turn == 0 && !obscured) {
            if (absDiff < 19660) {
                if (GameCanvas.getInstance().randomPercent() < 50) {
                    turn = 1;
                    logAi("Random pick left");
                } else {
                    turn = 2;
                    logAi("Random pick right");
                }
            } else if (lateralDiff < 0) {
                turn = 2;
                logAi("Already on right. pick");
            } else {
                turn = 1;
                logAi("Already on left. pick");
            }

            if (other != null && (
                    otherDiff < 0 && turn == 1 ||
                            otherDiff > 0 && turn == 2)) {
                turn = oppositeSide(turn);
                sideHint = true;
            }
        }

        int laneVal = targetOffset(target, turn);
        // A side beyond ±52428 is treated as unusable. After a forced flip the car brakes and
        // matches the target's speed. When more than 131072 away it swaps only if the other side
        // is usable, and when closer it lowers targetSpeed to a fraction of the target's speed.
        if (laneVal < -52428 || laneVal > 52428) {
            if (sideHint) {
                targetSpeed = target.getSpeed();
                setFlag(1024);
            } else if (dist > 131072) {
                int swapped = oppositeSide(turn);
                int swapVal = targetOffset(target, swapped);

                if (swapVal <= -52428 || swapVal >= 52428) {
                    logAi("Tried to swap to offtrack");
                } else {
                    logAi("Safe to swap");
                    turn = swapped;
                }
            } else {
                targetSpeed = FixedMath.mul(target.getSpeed(), 45875);
            }
        }

        int ownSpeed = getSpeed();
        // Panic braking applies when the cars overlap in lane and own speed is above 204800. slack
        // is the closing speed, adding the target's speed when the cars drive in opposite
        // directions, and braking starts when the gap divided by slack is under 32768.
        if (ownSpeed > 204800 && Math.abs(lateralDiff) < midLane) {
            int slack = ownSpeed - (
                    hasOppositeDirection(this, target) ?
                            -target.getSpeed() : target.getSpeed());

            if (slack > 0 && FixedMath.div(dist, slack) < 32768) {
                logAi("Panic!! Braking...");
                setFlag(1024);
            }
        }

        // Returns the lane beside the target on the chosen side, or the car's own lanePosition when no
        // side is chosen.
        int finalVal = targetOffset(target, turn);
        turnSide = turn;
        return finalVal;
    }

    /**
     * Maps 2 to 1, and anything else, including 0, to 2.
     */
    private final int oppositeSide(int side) {
        return side == 2 ? 1 : 2;
    }

    /**
     * Example: a target at lane 10000 with width across 40000 gives side 1 at 10000 - 40000 -
     * 26214 = -56214, past -52428, so clampBySide treats that side as unusable. The full width is
     * used on each side.
     */
    private final int targetOffset(Car target, int side) {
        int targetPos = target.getLanePosition();
        int half = target.getWidthAcross();

        int result;
        switch (side) {
            case 1: {
                // Side 1 lies half a width plus 26214 below the target's lanePosition; side 2 is the
                // same distance above.
                result = targetPos - half - 26214;
                break;
            }

            case 2: {
                result = targetPos + half + 26214;
                break;
            }

            default: {
                result = lanePosition;
                break;
            }
        }

        return result;
    }

    /**
     * Used by cop states 3, 4 and 7 to aim steerLimit.
     */
    private final void computeCrowdSteer() {
        int base = laneDistance(this.targetCar);
        int sum = 0;

        Car[] cars = this.world.getSprites();
        for (int idx = 0; idx < cars.length; ++idx) {
            Car car = cars[idx];
            if (car == null ||
                    car == this ||
                    car.distanceBehind() >= 0) {
                continue;
            }

            int offset = laneDistance(car);
            int absOffset = Math.abs(offset);
            if (absOffset >= 32768) {
                continue;
            }

            int weight = 32768 - absOffset;
            int clamped = weight < 0 ? 0 : weight;
            if (offset < 0) {
                sum += clamped;
            } else {
                sum -= clamped;
            }
        }

        FixedMath.mul(sum, 262144);
        // base is targetCar.lanePosition - lanePosition, so steerLimit ends at targetCar's lanePosition.
        this.steerLimit = this.lanePosition + base;
    }

    /**
     * One-shot registration guarded by bit 2097152. The first call adds the car to the world's
     * sprites, sets forward travel and starts the siren, and a cop still in state 1 drops to gear
     * 0. releaseBlock removes the sprite and clears the bit.
     */
    public void resetCar() {
        if (lacksFlag(2097152)) {
            if (carState == 1) {
                applyGearIndex(0);
            }
            world.addSprite(this);
            setSteerTarget(0);
            attachSiren();
        }
        setFlag(2097152);
    }

    /**
     * Civilian AI for types 6 and 7. A knocked-out civilian just brakes. Otherwise it picks a
     * speed goal, brakes on flagged track parts, makes room for a slower player and changes to a
     * random lane every 3000 ticks.
     */
    private void updateCivilian(int ticks) {
        if (carState == 8) {
            setFlag(1024);
            return;
        }

        // Type 6 aims at 409600 and type 7 at 20480. Both aim at 409600 while the target's speed
        // is below 163840.
        targetSpeed = carType == 6 ? 409600 : 20480;

        if (targetCar.getSpeed() < 163840) {
            targetSpeed = 409600;
        }

        clearFlag(1024);
        // On track parts with flag 2, the civilian brakes and skips the rest. Type 7 at its slow
        // goal gets speedLimit 0 and accelLimit 131, so its braking barely starts.
        if ((getTrackPartFlags() & 2) != 0) {
            if (carType == 6) {
                speedLimit = 327680;
                accelLimit = 524288;
            } else if (targetSpeed == 409600) {
                speedLimit = 196608;
                accelLimit = 131072;
            } else {
                speedLimit = 0;
                accelLimit = 131;
            }

            setFlag(1024);
            return;
        }

        speedLimit = 327680;
        accelLimit = 524288;

        recoverTimer -= ticks;
        if (carType == 6 && hasFlag(32768)) {
            Car nearest = getCopTarget();
            // A type 6 car whose nearest neighbour is the player, behind it or stopped, moves to
            // 19661 or 72089 where the player's width leaves room, and brakes otherwise. Braking
            // is harder when the neighbour's speed is below a quarter of this car's.
            if (nearest.getCarTypeId() == 0 && (
                    nearest.getSpeed() < this.speed ||
                            nearest.getSpeed() == 0)) {
                int nearestLane = nearest.getLanePosition();

                int low = nearestLane - (nearest.computeWidthAcross() >> 1);
                int high = nearestLane + (nearest.computeWidthAcross() >> 1);

                if (carType == 6) {
                    if (nearest.getSteerTarget() == 0) {
                        int lowBound = 19661;
                        int highBound = 72089;

                        if (low - lowBound > getWidthAcross()) {
                            this.steerLimit = lowBound;
                            this.hintCar = nearest;
                            this.steerRate = 98304;
                        } else if (highBound - high > getWidthAcross()) {
                            this.steerLimit = highBound;
                            this.hintCar = nearest;
                            this.steerRate = 98304;
                        } else {
                            setFlag(1024);
                        }
                    }
                }
            } else if (nearest.getLanePosition() > 0) {
                setFlag(1024);
            }

            if (hasFlag(1024)) {
                // Example: with own speed 400000 the quarter is 100000, so a neighbour at 50000
                // raises accelLimit to 4194304 for a much steeper brake ramp.
                if (nearest.getSpeed() < this.speed >> 2) {
                    accelLimit = 4194304;
                } else {
                    accelLimit = 524288;
                }
            }
        }

        // Lane change: type 6 picks 72089 - rnd, between 19661 and 72089, and type 7 picks from
        // the mirror range -72089 to -19661. rnd 52428 gives 19661 for type 6.
        if (this.recoverTimer <= 0 && this.hintCar == null) {
            int value = 72089;
            int rnd = GameCanvas.getInstance().randomRange(0, 52428);

            if (carType == 6) {
                value = 72089 - rnd;
            } else if (carType == 7) {
                value = -72089 + rnd;
            }

            this.steerLimit = value;
            this.recoverTimer = 3000;
        }

        // The hint ends when distanceTo puts the hint car behind, or when it is faster than this
        // car, and the civilian steer rate 13107 is restored.
        if (hintCar != null) {
            if (distanceTo(hintCar) < 0 ||
                    this.hintCar.getSpeed() > this.speed) {
                this.hintCar = null;
                this.steerRate = 13107;
            }
        }
    }

    /**
     * Setting either neighbour also sets bit 32768, which enables avoidance until resetTargets
     * runs at the end of update.
     */
    public void setLeftTarget(Car target) {
        setFlag(32768);
        leftTarget = target;
    }

    public void setRightTarget(Car target) {
        setFlag(32768);
        this.rightTarget = target;
    }

    private void resetTargets() {
        clearFlag(32768);
        leftTarget = null;
        rightTarget = null;
    }

    public final Car getLeftTarget() {
        return leftTarget;
    }

    public final Car getRightTarget() {
        return rightTarget;
    }

    /**
     * Moves lanePosition toward steerLimit at up to steerRate, slowed near the target by the
     * distance-based scale, and never overshoots. Bit 131072 trims the rate each step. Bits 2048
     * and 4096 are then updated from the new position.
     */
    private void updateSteeringCollision(int ticks) {
        int step = ticks << 6;
        int absDelta = Math.abs(steerLimit - lanePosition);

        // There is no lateral movement while speed is below 16384.
        if (getSpeed() < 16384) {
            return;
        }

        // The lateral rate laneSpeed grows with the remaining distance and is capped at steerRate. On
        // a reversal it is first zeroed for one call. Flag 65536 keeps the rate but blocks
        // movement.
        if (lanePosition < steerLimit) {
            if (laneSpeed < 0) {
                laneSpeed = 0;
            } else {
                int scaled = FixedMath.mul(absDelta, 187250);
                int clamped = scaled > 65536 ? 65536 : scaled;
                laneSpeed = FixedMath.mul(steerRate, clamped);

                if (hasFlag(131072)) {
                    laneSpeed -= FixedMath.mul(1966, step);
                }
            }

            if (lacksFlag(65536)) {
                lanePosition += FixedMath.mul(laneSpeed, step);
                if (lanePosition > steerLimit) {
                    lanePosition = steerLimit;
                }
            }
        } else if (lanePosition > steerLimit) {
            if (laneSpeed > 0) {
                laneSpeed = 0;
            } else {
                int scaled = FixedMath.mul(absDelta, 187250);
                int clamped = scaled > 65536 ? 65536 : scaled;
                laneSpeed = -FixedMath.mul(steerRate, clamped);

                if (hasFlag(131072)) {
                    laneSpeed += FixedMath.mul(1966, step);
                }
            }

            if (lacksFlag(65536)) {
                lanePosition += FixedMath.mul(laneSpeed, step);
                if (lanePosition < steerLimit) {
                    lanePosition = steerLimit;
                }
            }
        }

        // Outside ±72089 the 2048 bit is set, and outside ±91749 the 4096 bit is set instead. Both
        // are cleared together once lanePosition is back within ±72089.
        if (lanePosition < -72089 || lanePosition > 72089) {
            if (lanePosition < -91749 || lanePosition > 91749) {
                setFlag(4096);
            } else {
                setFlag(2048);
            }
        } else {
            clearFlag(6144);
        }
    }

    /**
     * Speed that updatePosition uses for track travel, adjusted by the curve of the current track
     * part and the car's lateral position.
     */
    public final int getEffectiveSpeed() {
        int t = getSpeed();

        int side = getTurnDirection();
        // In turns, the result rises when lanePosition has the turn's sign and falls otherwise. The
        // change is speed times shiftFactors[|side|] times |lanePosition|, so side must be within
        // -3..3.
        if (side != 0) {
            int steerVal = lanePosition;
            int absSteer = FixedMath.mul(Math.abs(steerVal), 46812);
            int spread =
                    FixedMath.mul(
                            t,
                            FixedMath.mul(
                                    shiftFactors[Math.abs(side)],
                                    absSteer));

            if ((side > 0 && steerVal > 0) || (side < 0 && steerVal < 0)) {
                t += spread;
            } else {
                t -= spread;
            }
        }

        return t;
    }

    /**
     * A boost cannot start while bit 131072 is set.
     */
    private void enableBoost() {
        if (!hasFlag(131072)) {
            setFlag(8192);
        }
    }

    /**
     * Ending a boost refills boostTimer to 196608, and the player also asks the world to check its
     * pursuit goal.
     */
    private void releaseTurbo() {
        boostTimer = 196608;
        clearFlag(8192);

        if (isPlayer()) {
            world.checkPursuitGoal();
        }
    }

    /**
     * Reads gearTable directly, so gearTable must be set and idx must be within it.
     */
    public int getGearLimit(int idx) {
        return gearTable[idx];
    }

    public int getTopGearLimit() {
        return gearTable[gearCountValue - 1];
    }

    public void setGearCountByte(byte value) {
        gearCountValue = value;
    }

    public int getGearCountValue() {
        return gearCountValue;
    }

    /**
     * Each table setter reads entry gearIndex at once, so the current gear must lie inside the new
     * table.
     */
    public void setSpeedTable(int[] table) {
        speedTable = table;
        speedTarget = table[gearIndex];
    }

    public void setLimitTable(int[] table) {
        limitTable = table;
        lowerBound = table[gearIndex];
    }

    public void setGearTable(int[] table) {
        gearTable = table;
        upperBound = table[gearIndex];
        // offsetZ is the reciprocal of the top gear limit, so getGearRatio is speed over that
        // limit. The top limit must be nonzero, and gearCountValue must already be set.
        offsetZ = FixedMath.div(65536, getTopGearLimit());
    }

    /**
     * gearUp and gearDown stay within 0 and gearCountValue - 1.
     */
    public void gearUp() {
        if (gearIndex < gearCountValue - 1) {
            applyGearIndex(gearIndex + 1);
        }
    }

    public void gearDown() {
        if (gearIndex > 0) {
            applyGearIndex(gearIndex - 1);
        }
    }

    /**
     * Selects the first gear whose limit is not below value, or else the top gear. With gearTable
     * {100, 200, 300}, value 150 gives index 1 and value 500 gives index 2.
     */
    public void updateGearIndex(int value) {
        int idx;
        for (idx = 0; idx < gearCountValue - 1 && gearTable[idx] < value; idx++) {
        }
        applyGearIndex(idx);
    }

    /**
     * Keeps lowerBound, upperBound and speedTarget in step with gearIndex, so all three tables
     * must be set.
     */
    private void applyGearIndex(int idx) {
        lowerBound = limitTable[idx];
        upperBound = gearTable[idx];
        speedTarget = speedTable[idx];
        gearIndex = idx;
    }

    public final void setState(short state) {
        stateTimer = 0;
        // Leaving state 6 restores the speedLimit and accelLimit that state 6 swapped for
        // state6SpeedLimit and state6AccelLimit. This runs before the new state's own setup.
        switch (carState) {
            case 6: {
                speedLimit = 425984;
                accelLimit = 65536;
                break;
            }
            default: {
                break;
            }
        }

        switch (state) {
            case 1: {
                animTimer = 0;
                break;
            }

            case 2: {
                targetSpeed = 409600;
                steerLimit = 45875;
                animTimer = 0;
                break;
            }

            case 3: {
                // Entering state 3 registers the car once through resetCar before a chase state is
                // chosen.
                resetCar();

                GameCanvas canvas = GameCanvas.getInstance();
                // threshold blends from 26214 to 58982 by the cop level, and a roll below it sends
                // the cop to state 5, otherwise to state 4. The nested setState stores carState,
                // hence the early return.
                int threshold = FixedMath.lerp(26214, 58982, canvas.getCopLevel());

                if (canvas.randomRange(0, 65536) < threshold) {
                    setState((short) 5);
                } else {
                    setState((short) 4);
                }

                return;
            }

            case 4: {
                // aiTimer is 7000 for state 4 and 3500 for state 5. The state 4 code rerolls
                // through state 3 once it runs out while distanceBehind is negative, and re-arms
                // it to 3500 otherwise.
                aiTimer = 7000;
                break;
            }

            case 5: {
                aiTimer = 3500;
                break;
            }

            case 6: {
                recoverTimer = 5000;
                aiTimer = 4000;
                break;
            }

            case 9: {
                // State 9 zeroes every flag, which hides the car and stops updateMotion, and it
                // holds the car's lane.
                speed = 0;
                flags = 0;
                steerLimit = lanePosition;
                break;
            }

            default: {
                break;
            }
        }

        carState = state;
    }

    /**
     * One-shot through bit 536870912: unregisters the sprite if resetCar registered it, and
     * reports the hit to the world.
     */
    private final void releaseBlock() {
        if (hasFlag(536870912)) {
            return;
        }
        if (hasFlag(2097152)) {
            world.removeSprite(this);
        }

        clearFlag(2097152);
        setFlag(536870912);
        world.onHit(this);
    }

    /**
     * Uses the same one-shot bit, but reports a player event instead.
     */
    private final void releaseLock() {
        if (hasFlag(536870912)) {
            return;
        }
        setFlag(536870912);
        world.onPlayerEvent(this);
    }

    public void setSteerMin(int value) {
        steerMin = value;
    }

    public void setSteerMax(int value) {
        steerMax = value;
    }

    /**
     * Default non-player lateral clamp, matching the road clamp in clampSteer.
     */
    public void resetLimits() {
        steerMin = -91749;
        steerMax = 91749;
    }

    private final void logState(String s) {
    }

    /**
     * Animation rotation, plus the accumulated wobble for wobbling cars.
     */
    public final int getOffsetSteer() {
        if (hasFlag(8388608)) {
            return this.steerRaw + this.wobble;
        }
        return this.steerRaw;
    }

    /**
     * Starts collision animation anim on the given side, and replaying the running animation is
     * allowed only for 0 and 1. Chasing cars count misses and are knocked out at maxMissed.
     * Animations 11 to 14 end boosts, start blinking and knock non-player cars out, and 13 and 14
     * play as 11.
     */
    public void startAnim(int anim, int side) {
        int slowStart = 0;
        int stopTime = -1;
        animOffset = 0;

        if (currentAnim > 0 && currentAnim > anim) {
            logState("trying to play lower precedence anim over higher");
        }

        if (currentAnim == anim) {
            switch (anim) {
                case 0:
                case 1: {
                    break;
                }

                default: {
                    logState("Non restartable anim");
                    return;
                }
            }
        }

        boolean isChaser = hasFlag(4) || hasFlag(32);

        // Cops (flag 4) and drifting cars (flag 32) count a miss for animations 0-4 and 6. This
        // happens at most once per 1000 ticks via stepTimer, never while flag 16777216 is set, and
        // only when distanceBehind is under 65536. Each miss also arms four bumps 300 ticks apart.
        if (isChaser && stepTimer <= 0) {
            if (distanceBehind() < 65536) {
                switch (anim) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6: {
                        if (lacksFlag(16777216)) {
                            missCount++;

                            bumpTimer = 300;
                            bumpCounter = 0;
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                // With maxMissed 4, the fourth counted miss swaps the animation for 11 or 12 at
                // random and knocks the car out.
                if (missCount >= maxMissed) {
                    if (carState != 8 || carState == 9) {
                        anim = world.canvas.randomPercent() < 50 ? 11 : 12;
                        setState((short) 8);
                    }
                }
            }
        }

        // animOffset is the drag updateSpeed applies while the animation runs. Animations 3, 4, 13
        // and 14 also cut speed at once, and 3, 4 and 11 to 14 set a drop window.
        switch (anim) {
            case 1: {
                animOffset = 32768;
                break;
            }

            case 2: {
                animOffset = 98304;
                break;
            }

            case 3:
            case 4: {
                animOffset = 98304;
                slowStart = 0;
                stopTime = 98304;
                speed = FixedMath.mul(speed, 85196);
                break;
            }
            case 11:
            case 12: {
                setBoostActive(false);
                slowStart = 131072;
                stopTime = 1800;

                if (hasFlag(4)) {
                    releaseBlock();
                } else if (hasFlag(32)) {
                }

                if (!isPlayer()) {
                    setNoop();
                }

                blinkTimer = 2160;
                animOffset = 98304;

                if (!isPlayer()) {
                    targetSpeed = 0;
                    setFlag(1024);
                }

                break;
            }
            case 13:
            case 14: {
                setBoostActive(false);
                anim = 11;
                animOffset = 98304;
                blinkTimer = 2160;
                slowStart = 0;
                stopTime = 49152;
                speed = FixedMath.mul(speed, 85196);

                if (hasFlag(4)) {
                    releaseBlock();
                } else if (hasFlag(32)) {
                    releaseLock();
                }

                if (!isPlayer()) {
                    setNoop();
                }

                break;
            }
            default: {
                break;
            }
        }

        // stepTimer 1000 blocks further misses for 1000 ticks.
        playAnimInternal(anim, side, slowStart, stopTime);
        stepTimer = 1000;
    }

    /**
     * 67633152 is bits 67108864 and 524288, so clearing it stops any recentering in progress, and
     * 262144 marks the animation running.
     */
    public final void playAnimInternal(int anim, int side, int slowStart, int stopTime) {
        clearFlag(67633152);
        setFlag(262144);

        animElapsed = 0;
        currentAnim = anim;
        animSide = side;
        animSlowStart = slowStart;
        animStopTime = stopTime;

        if (animTable[anim].length == 1) {
            setFlag(67108864);
        }
    }

    /**
     * Plays one step of the current row. Frames are summed until the one containing animElapsed is
     * found. The previous frame's end values are the start keyframe and this frame's values are
     * the end, interpolated by the elapsed fraction, while the drift column moves lanePosition
     * directly. For row 6 at animElapsed 6000, the first sum 5096 is passed and the second, 10192,
     * is not, so the fraction is (6000 - 5096) / 5096.
     */
    private final void updateCollisionAnim(int ticks) {
        int low = 0;
        int sum = 0;
        int lowA = 0;
        int lowB = 0;
        int lowC = 0;
        int lowD = 0;

        if (hasFlag(67108864)) {
            logState("Finished collision animation");
            clearFlag(262144);
            finishRecenter();

            if (isPlayer()) {
                // After animation 3 or 4 the player blinks for 1080 ticks via blinkTimer.
                if (currentAnim == 3 || currentAnim == 4) {
                    blinkTimer = 1080;
                }
            }

            if (currentAnim == 11 || currentAnim == 12) {
                if (hasFlag(4)) {
                    setState((short) 8);
                }
            }

            currentAnim = -1;
            clearFlag(67108864);
            return;
        }

        int[] table = animTable[currentAnim];
        int idx = 0;

        while (idx < table.length) {
            sum += table[idx];

            if (sum <= animElapsed) {
                low = sum;

                lowA = table[idx + 2];
                lowB = table[idx + 1];
                lowC = table[idx + 3];
                lowD = table[idx + 5];
                idx += 6;
                continue;
            }

            int ta = table[idx + 2];
            int tb = table[idx + 1];
            int tc = table[idx + 3];
            int td = table[idx + 4];
            int te = table[idx + 5];

            if (animSide == 0) {
                ta *= -1;
                tc *= -1;
                td *= -1;
                lowA *= -1;
                lowC *= -1;
            }

            int frac = FixedMath.div(animElapsed - low, table[idx + 0]);

            steerRaw = FixedMath.lerp(lowA, ta, frac);
            collisionX = FixedMath.lerp(lowB, tb, frac);
            swayValue = FixedMath.lerp(lowC, tc, frac);
            swayAlt = FixedMath.lerp(lowD, te, frac);

            int delta = FixedMath.mul(td, ticks);
            if (steerTarget == 1) {
                delta *= -1;
            }

            lanePosition += delta;
            break;
        }

        // Past the last frame, obstacles are removed; other cars hold the final pose and start
        // recentering.
        if (idx == table.length) {
            logState("Finished collision animation");

            if (hasFlag(16)) {
                clearState();
            } else {
                int last = table.length - 6;
                steerRaw = table[last + 2];
                collisionX = table[last + 1];
                swayValue = table[last + 3];
                swayAlt = table[last + 5];

                if (animSide == 0) {
                    steerRaw *= -1;
                    collisionX *= -1;
                    swayValue *= -1;
                }

                clearFlag(262144);
                finishRecenter();
            }

            currentAnim = -1;
            return;
        }

        // After animSlowStart, speed shrinks in proportion to the time left, so it reaches 0 at
        // animStopTime. An animStopTime of -1 disables this, and once animElapsed passes animStopTime
        // speed is zeroed.
        if (animElapsed > animSlowStart && animStopTime != -1) {
            if (speed > 0) {
                int rem = animStopTime - animElapsed;

                if (rem > 0) {
                    speed -=
                            FixedMath.mul(
                                    speed,
                                    FixedMath.div(ticks, rem));

                    if (speed < 0) {
                        speed = 0;
                    }
                } else {
                    speed = 0;
                }
            }
        }
    }

    /**
     * Switches from the animation to recentering by setting 524288 and restarting animElapsed.
     */
    private final void finishRecenter() {
        int rem = steerRaw % 411775;
        if (rem < 0) {
            int wrapped = 411775 + rem;
        }

        logState("Starting to recenter");
        setFlag(524288);
        animElapsed = 0;
    }

    private final void updateRecenter(int ticks) {
        int step = ticks << 6;
        int done = 0;

        // The first recenter call after startCollision only clears 131072 and sets a 1080-tick
        // blinkTimer; turning starts on the next call.
        if (hasFlag(131072)) {
            blinkTimer = 1080;
            clearFlag(131072);
            return;
        }

        // steerRaw is wrapped into [0, 411775) and then turned toward the nearer end. Above
        // 205887, the half point, it rises to 411775; otherwise it falls to 0. The turn rate grows
        // with speed.
        if (steerRaw != 0) {
            steerRaw %= 411775;
            if (steerRaw < 0) {
                steerRaw = 411775 + steerRaw;
            }

            int limit;
            int dir;
            // Example: steerRaw -100000 wraps to 311775, which is above the half point, so it
            // turns up to 411775, which counts as done.
            if (steerRaw > 205887) {
                limit = 411775;
                dir = 1;
            } else {
                limit = 0;
                dir = -1;
            }

            int move =
                    FixedMath.mul(
                            FixedMath.mul(
                                    411775,
                                    FixedMath.mul(speed, 8192)),
                            step) * dir;

            steerRaw += move;

            // While steerRaw passes through the windows centred on a quarter and three quarters of
            // 411775, lanePosition is also shifted. These are the same windows getWidthAcross tests,
            // and the shift is reversed for steerTarget 1.
            if ((dir == -1 &&
                    Math.abs(steerRaw - 102944) < 102944)
                    || (dir == 1 &&
                    Math.abs(steerRaw - 308831) < 102944)) {

                int shift =
                        FixedMath.mul(
                                FixedMath.mul(
                                        196608,
                                        FixedMath.mul(speed, 8192)),
                                step) * dir;

                if (steerTarget == 1) {
                    shift *= -1;
                }

                lanePosition += shift;
            }

            if (dir == 1 && steerRaw >= limit ||
                    dir == -1 && steerRaw <= limit) {
                done = 1;
            }
        } else {
            done = 1;
        }

        // Clearing 786432 ends both the animation and recentering bits, so AI steering and aiTimer
        // resume.
        if (done != 0) {
            logState("resetting");
            steerRaw = 0;
            clearFlag(786432);
        }
    }

    /**
     * 4325376 is bits 4194304 and 131072. Inactive cars, types 21 and 17, cars in state 9 and
     * obstacles mid-animation also cannot collide.
     */
    public boolean canCollide() {
        return !hasFlag(4325376) &&
                carType != -1 &&
                carType != 21 &&
                carType != 17 &&
                carState != 9 &&
                (!hasFlag(16) || !hasFlag(262144));
    }

    /**
     * Resets the animation pose, sets bit 131072, vibrates and starts anim on side 1. Bit 131072
     * makes the player brake by collisionBrakeRate and blocks boosts and the road clamp, and the
     * first updateRecenter call clears it.
     */
    public void startCollision(int anim) {
        collisionX = 0;
        steerRaw = 0;
        swayValue = 0;
        setFlag(131072);
        world.canvas.vibrate(250);
        startAnim(anim, 1);

        if (this == world.getPlayerCar()) {
            world.pulseEffect(232);
        }

        // collisionBrakeRate spreads the current speed over the first frame of the passed row; the
        // player's braking subtracts it every step. anim must index a row of animTable. This uses
        // the passed index even if startAnim swapped or dropped the animation.
        collisionBrakeRate = FixedMath.div(speed, animTable[anim][0]);
    }

    /**
     * Reacts to contact with other according to this car's type, and any contact with the player
     * starts ghostTimer.
     */
    public final void onCarCollision(Car other) {
        if (other.getCarTypeId() == 0) {
            ghostTimer = 1500;
        }

        switch (carType) {
            case 0: {
                // Types 23 and 24 and obstacles are marked hit with 536870912, so they count once
                // and draw their other sprite.
                if (other.getCarTypeId() == 23) {
                    other.setFlag(536870912);
                    world.handleAction(3);
                } else if (other.getCarTypeId() == 24) {
                    other.setFlag(536870912);

                    // In cop mode this hit neither pulses nor caps the top speed.
                    if (!GameCanvas.getInstance().isCopMode()) {
                        world.pulseEffect(236);
                        capTopSpeed();
                    }
                } else if (other.hasFlag(16)) {
                    other.setFlag(536870912);
                    world.applyAction(2, other.getCarTypeId());
                }

                break;
            }

            case 3: {
                // A racer stalls for 500 ticks on contact. Once the player is registered, hitting
                // type 23 or 24 also reports to the world.
                stallTimer = 500;

                if (world.getPlayerCar().hasFlag(2097152)) {
                    if (other.getCarTypeId() == 23) {
                        world.pulseEffect(237);
                        if (world.isRoadblockStep()) {
                            world.markGoalReached();
                        }
                    } else if (other.getCarTypeId() == 24) {
                        world.pulseEffect(236);
                        capTopSpeed();
                        if (world.isSpikeStep()) {
                            world.markGoalReached();
                        }
                    }
                }

                break;
            }

            case 4: {
                // A ramming cop ends the ram and waits 5000 ticks. Otherwise, outside cop mode, a
                // cop that is neither registered nor already hit starts a chase when it touches
                // the player.
                if (hasFlag(16777216)) {
                    clearFlag(16777216);
                    recoverTimer = 5000;
                } else if (other.isPlayer() &&
                        lacksFlag(2097152) &&
                        lacksFlag(536870912)) {
                    if (!GameCanvas.getInstance().isCopMode()) {
                        setState((short) 3);
                    }
                }

                break;
            }

            case 6:
            case 7:
            case 8:
            case 9: {
                // Civilians stop hard: high brake limits and state 8.
                targetSpeed = 0;
                speedLimit = 655360;
                accelLimit = 524288;
                setFlag(1024);
                setState((short) 8);
                break;
            }

            default: {
                break;
            }
        }
    }

    /**
     * Animation 10 is the row with swayAlt values.
     */
    public void startBounce(int side) {
        startAnim(10, side);
    }

    /**
     * Order: timers, then animElapsed, the early exit for reversing cars, sway decay once the
     * animation is over, and finally recentering or the animation frame.
     */
    private final void updateSteerInput(int ticks) {
        int step = ticks << 6;

        stepTimer -= ticks;
        if (stepTimer < 0) {
            stepTimer = 0;
        }

        if (ghostTimer > 0) {
            ghostTimer -= ticks;
        }

        animElapsed += step;

        boolean stepped = hasFlag(1);

        // A car with negative speed and no drop window (animStopTime -1) leaves the animation
        // early and goes straight to recentering.
        if (stepped && hasFlag(262144) && getSpeed() < 0 && animStopTime == -1) {
            clearFlag(262144);
            setFlag(524288);
        }

        if (lacksFlag(262144) && stepped) {
            updateSteerSwap(ticks);
        }

        if (hasFlag(524288)) {
            updateRecenter(ticks);
        } else if (hasFlag(262144)) {
            // The animation is passed the step value, ticks << 6.
            updateCollisionAnim(step);
        }
    }

    /**
     * Sway decays toward 0 at a fixed rate per step after the animation.
     */
    private final void updateSteerSwap(int ticks) {
        int step = ticks << 6;
        if (swayValue == 0) {
            return;
        }

        if (swayValue < 0) {
            swayValue += FixedMath.mul(65536, step);

            if (swayValue > 0) {
                swayValue = 0;
            }
        } else if (swayValue > 0) {
            swayValue -= FixedMath.mul(65536, step);

            if (swayValue < 0) {
                swayValue = 0;
            }
        }
    }

    public final Grid getTrack() {
        return track;
    }

    /**
     * The car's tracker handle on the track.
     */
    public final int getTrackLane() {
        return trackLane;
    }

    /**
     * Moves the car along the track by its effective speed, reversed for steerTarget 1. With track
     * flag 2, the move is clamped to stay within 0 and the track length: at length 1000000,
     * position 990000 and delta 20000, delta becomes 10000.
     */
    private final void updatePosition(int ticks) {
        int step = ticks << 6;
        int lane = trackLane;
        Grid trk = track;

        int laneCount = trk.getLength();

        // prevTrackPosition and prevLanePosition keep the track position and lanePosition from
        // before the move.
        prevTrackPosition = getTrackPosition();
        prevLanePosition = getLanePosition();

        int delta = FixedMath.mul(step, FixedMath.mul(getEffectiveSpeed(), 58982));

        if (getSteerTarget() == 1) {
            delta = -delta;
        }

        if ((world.getTrackFlags() & 2) != 0) {
            if (prevTrackPosition + delta > laneCount) {
                delta = laneCount - prevTrackPosition;
            } else if (prevTrackPosition + delta < 0) {
                delta = -prevTrackPosition;
            }
        }

        trk.moveTrackPosition(lane, delta);
        // distanceSinceWrap adds the clamped, signed move.
        distanceSinceWrap += delta;
        updateLayout();
    }

    public final void updateLayout() {
    }

    /**
     * Sets the paint for the car type. Cops flash between two colours by animTimer, followers and
     * racers use 16711680, and type 21 has its own colour. The player's paint is positioned but
     * hidden, and other types are hidden. Offsets come from lane values 0 and 2.
     */
    public final void updateColors() {
        int[] ps = getTrack().getLaneValues(trackLane);

        int flash = animTimer < 150 ?
                437970 : 16711680;

        SceneNode paint = carPaint;

        if (carType == 4 || carType == 1 || carType == 3) {
            paint.setVisible(true);
            paint.setColor(carType == 4 ? flash : 16711680);
            paint.setOffset(ps[0], ps[2]);
        } else if (carType == 0) {
            paint.setVisible(false);
            paint.setOffset(ps[0], ps[2]);
        } else if (carType == 21) {
            paint.setOffset(ps[0], ps[2]);
            paint.setVisible(true);
            paint.setColor(16764159);
        } else {
            paint.setVisible(false);
        }
    }

    /**
     * Signed track distance to other's handle; update uses it for distanceAhead.
     */
    public int distanceTo(Car other) {
        return track.trackDistance(trackLane, other.trackLane);
    }

    public final int getTrackPart() {
        return track.getLaneIndex(trackLane);
    }

    public final int getTrackPartFlags() {
        return track.getFlags(getTrackPart());
    }

    public final int getTrackPartValue() {
        return track.cellAt(getTrackPart());
    }

    /**
     * Curve value of the current track part: 0 on straights, with its sign giving the turn side.
     * getEffectiveSpeed uses its magnitude as an index.
     */
    public final int getTurnDirection() {
        int part = track.getLaneIndex(trackLane);
        return track.curveAt(part);
    }

    public final int getTrackPosition() {
        return track.getLaneDistance(trackLane);
    }

    /**
     * Moves the handle as placeOnTrack does, without changing the lane or savedTrackPosition.
     */
    public final void setGearIndexTrack(int value) {
        track.setTrackPosition(trackLane, value);
    }

    /**
     * Directions differ when the steerTarget values differ.
     */
    public static boolean hasOppositeDirection(Car first, Car second) {
        return first.steerTarget != second.steerTarget;
    }
}
