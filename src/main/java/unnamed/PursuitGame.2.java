package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PursuitGame extends GameScene {

    private static final int[] coordBuf = new int[4], laneSlots = new int[2];
    private static int rowHeight = 36, colorLimitLow = 77208;
    private static int boostLimit = (int) (20f * 0x10000), brakeForce = 154416;

    private static int levelCount = 11;
    /**
     * 64 divided by 10 with both operands in 16.16 fixed point, so it scales segment starts in
     * accumulateScroll.
     */
    private static final int clampLimit = MathUtil.div((int) (64f * 0x10000), (int) (10f * 0x10000));

    private static int frameCounter = 0;
    
    private Image backgroundImage;
    private int elapsedTicks, cameraX;
    private int[] segStarts, segWidths, angleBuf, scrollY;
    private int carX, cameraDepth, pendingDelay;
    
    private int lastIndexA = -1;
    private int currentScreen = -1;
    private int backScroll = 0, frontScroll = 0;

    private int brakeInput = 0;
    private int bonusCount = 0, comboCount = 0, crashTimer = 0;

    private Indicator engineSound;
    private int boardLeft, boardTop, cellX, cursorX;
    private Indicator currentEffect;

    private Indicator hudLapDigits, brakeSound, arrowSprite, dustEffect, exhaustEffect;

    private short courseFlagA;

    private static int baseSpeed;
    private int frameTicks, gameMode;
    private byte flagBits2;
    private int fuelValue, damageValue, bottomSlot, brakeValue;
    private int[] cameraSections;
    private int targetSpeed, currentSpeed;
    private int[] pointTotals;
    private Car car;
    private Car[] carList, historyEntries;

    private boolean boosting, hitWall;

    private Scene cameraRig;

    private int posX;

    private int score, scoreBonus, gripScale, dragCoef, massScale, scoreDelta, roadSegment;
    private int crashCount;

    private Car[] activeSprites;
    private byte carState;

    private Indicator crashEffect;
    private int checkpointTimer, curveIndex, curveStep;
    
    private boolean highSpeedMode, isDrifting, isCrashed;
    private int driftValue;
            
    /**
     * Four-entry steering tables in 16.16. Entries 0 and 2 are added to the lateral position and
     * entries 1 and 3 to the lane offset in fillBounds. balanceTable is indexed by the absolute
     * turn direction, so that value must stay within 0 to 3.
     */
    private static final int curveAngles[] = {
      
        -29491, -22937,
        29491, 42598
        
    }, curveOffsets[] = {

        -22937, -16384,
        22937,  16384

    }, balanceTable[] = {0x00000, 0x10000, 0x13333, 0x16666};
    
    private int crashTimer2, crashValue, accelScale, resetValue;
    private int inputTimer, inputDelay, inputAxis, dampMin, dampMax;
    private int midGap, gapNear, gapFar, ratioScale, bonusCount2, startDelay;

    private int burnout;

    /**
     * Only the first carX entries are filled. Adding 0x8000 before shifting rounds half up, so a
     * scaled start of 0x18000 (1.5) stores 2. scrollY holds the running sum, rounded, rather than
     * each segment's own share.
     */
    private void accumulateScroll() {

        int accumulated = 0, totalWidth = 0;
        int carLen = carX;

        int[] segWidths = this.segWidths,
              segStarts = this.segStarts,
              angleBuf = this.angleBuf,
              scrollY = this.scrollY;

        for (int i = 0; i < carLen; i++) {

            final int width = segWidths[i];

            totalWidth += segStarts[i];

            final int scaled = MathUtil.mul(segStarts[i], clampLimit);

            angleBuf[i] = (scaled + 0x8000) >> 16;

            accumulated += MathUtil.mul(scaled, width);
            scrollY[i] = (accumulated + 0x8000) >> 16;
        }
    }

    /**
     * Engine and exhaust stay frozen while the car sits still in the pit. Once the car moves, or
     * while it is on a straight, they advance every frame.
     */
    private void updateEngines(final int ticks) {

        if (!(car.isInPit() && car.getPosition() == 0)) {
            if (car.isOnStraight() || (car.getPosition() > 0)) {
                engineSound.update(ticks);
                exhaustEffect.update(ticks);
            }
        }

        if (currentEffect.isRunning()) {
            currentEffect.update(ticks);
        }

        if (dustEffect.isRunning()) {
            dustEffect.update(ticks);
        }
    }

    /**
     * checkpointTimer is held within 0 to 1250, the range drawCrashEffect interpolates over. State
     * 0 counts up to 1250. State 1 waits for crashEffect to finish and then sets camera flag 41.
     * State 2 counts back down to 0 and then parks at -1, which no case handles.
     */
    private final void updateRaceState(final int ticks) {

        switch (carState) {

            case 0: {
                if ((checkpointTimer += ticks) > 1250) {

                    checkpointTimer = 1250;
                    carState = 1;
                }
            } break;

            case 1: {

                if (crashEffect.isRunning()) {
                    crashEffect.update(ticks);
                } else {

                    carState = 2;
                    camera.setFlag(41);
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

        final int height = SpriteUtil.getHeight(226, 0);

        // starts fully above the screen and slides down as the timer runs
        final int START_POS = -(SpriteUtil.getWidth(226, 0) + (height >> 1) + height << 16);

        final int t = MathUtil.ratio(0, 1250, checkpointTimer);

        final int HUD_BASELINE = baseSpeed;

        // The shift applies to the whole sum, so the result is in whole pixels. Using the values
        // above, t = 0 gives -35 and t = 1.0 gives 0.
        final int posY = START_POS + MathUtil.mul(t, 0 - START_POS) >> 16;
        crashEffect.draw(graphics, HUD_BASELINE, posY);
    }

    /**
     * Car types 23 and 24 use the wider curveAngles set, and every other type uses curveOffsets. A
     * fresh array is returned on each call, so callers may modify it.
     */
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
        
        // Cars with flag 1 take their table from the scene by animation type instead of the fixed
        // per-type tables.
        return car.hasFlag(1) ? scene.getCarSpeeds(car.getAnimType())
            : steerTableFor(car.getCarTypeId());
    }

    /**
     * bounds needs at least four entries. Slots 0 and 2 come from the lateral timer and slots 1
     * and 3 from the lane offset.
     */
    private void fillBounds(final Car car, final int[] bounds) {

        final int laneOffset = cameraRig.getLaneOffset(car.getRpm());
        final int timer = car.getTimerD();

        final int[] tilt = lookupTilt(car);

        bounds[1] = laneOffset + tilt[1];
        bounds[3] = laneOffset + tilt[3];
        bounds[2] = timer + tilt[2];
        bounds[0] = timer + tilt[0];
    }

    /**
     * A new shake is ignored while one is still running. amount is clamped to 0 to 65536, and
     * curveIndex restarts at 32768 (0.5) and counts down.
     */
    public final void triggerShake(int amount) {

        if (curveIndex > 0) {
            return;
        }

        amount = Math.min(65536, Math.max(0, amount));

        curveIndex = 32768;
        curveStep = MathUtil.mul(3276, amount);
    }

    private final void updateShake(int ticks) {

        // Ticks are scaled by 64, so a shake started at 32768 ends after 512 ticks.
        ticks <<= 6;

        if (curveIndex > 0) {

            if ((curveIndex -= ticks) < 0) {
                curveIndex = 0;
            }

            final int shake = MathUtil.smoothStep(0, 32768, curveIndex);
            MathUtil.mul(shake, curveStep);

            for (int index = 0; index < 3; index++) {
                // Shifting by 13 maps 1.0 in 16.16 to 8, which bounds the three random offsets.
                pointTotals[index] = scene.randomInt(-shake >> 13, shake >> 13);
            }
        }
    }

    private void updatePlayer(final int ticks) {
        stepPhysics(ticks, true);
    }
    
    private void stepPhysics(final int ticks, final boolean updateCar) {
        
        // The gear count is sampled before any update, so a drop during this step is reported as
        // hitWall.
        final int oldNitros = car.getGearCount();
        
        if (updateCar) {
            updateCarState(ticks);
        }
        
        // Motion must run before sorting, and sorting before collisions, so that overlaps are
        // tested in current draw order.
        updateMotion(ticks);
        sortSpritesByOrder();
        
        if (historyEntries != null) {
            sortVisibleSprites();
        }

        resolveCollisions();

        if (car.getGearCount() < oldNitros) {
            hitWall = true;
        }
    }
        
    private void updateCarState(final int ticks) {
        
        final Car car = this.car;
        
        // The steer angle must be updated before the speed, because updateSpeed reads the posX
        // written here.
        updateSteerAngle(ticks);
        updateSpeed(ticks);
        updateEngine(ticks);
        updateBrakeSounds(ticks);
        steerCar(ticks);
        
        int position = car.getPosition();
        
        if (position > car.getPrevPosition()) {
            
            car.setTargetPosition(position);
            scene.tryAwardTrophy(32768, position >> 12);
        }
        
        if (camera.getCurrentState() == 41 && position == 0
                && !car.hasFlag(1024)) {
            
            scene.startSound(7, true);
        }
        // Hysteresis: high speed mode switches on above 9.0 and off only below 1.0, so it does not
        // flicker near a single threshold.
        if (position > (int) (9.0f * (0x10000))
                && !highSpeedMode && !boosting) {
            highSpeedMode = true;
        } else if (highSpeedMode && position < 65536) {
            highSpeedMode = false;
        }
    }
       
    private void updateSteering(final int ticks) {
        
        final int delta = ticks << 6;
        final Car car = this.car;
        
        final int[] track = cameraRig.getTrackCoords(car.getRpm());
        
        int rate;
        
        targetSpeed = MathUtil.wrapAngle(MathUtil.angleBetween(track[0], 0,
                track[2]));
        
        // scoreBonus eases toward score at 200 per tick, or 80 once it is nonzero. The step is
        // capped at the remaining difference so it never overshoots.
        int diff = score - scoreBonus;
        rate = (scoreBonus != 0) ? 80 : 200;
        
        if (diff < 0) {
            rate = -rate;
        }
        
        int step = MathUtil.mul(rate, ticks << 16);
        
        if ((rate > 0 && step > diff) || (rate < 0 && step < diff)) {
            step = diff;
        }
        
        scoreBonus += step;
        
        int lapSum = scoreBonus;
        lapSum += car.getWaypointCount();

        currentSpeed = MathUtil.wrapAngle(targetSpeed + lapSum);
        boardLeft = bucketOf(MathUtil.wrapAngle(targetSpeed - currentSpeed));
        
        // The drift sound plays only on the transition into drifting, not on every held frame.
        if (isKeyHeld(1)) {
            if (!isDrifting) {
                scene.playSound(7);
            }
            
            isDrifting = true;        
        }
        
        else if (isKeyHeld(2)) {
            if (!isDrifting) {
                scene.playSound(7);
            }

            isDrifting = true;
        }
    }
    
    private void updateSteerAngle(final int ticks) {
        
        final int delta = ticks << 6;
        final Car car = this.car;

        final int gearRatio = car.getGearRatio(), dragCoef = this.dragCoef,
            scoreDelta = this.scoreDelta, limit = massScale << 3;

        // A gear ratio of 0 would divide by zero, so the plain cap massScale << 3 is used instead.
        int posX = this.posX, bound = (gearRatio == 0) ? limit
            : Math.min(MathUtil.div(massScale, gearRatio), limit);

        // steering input is ignored while flag 1024 is set and the car stands still
        if (!car.hasFlag(1024) || car.getPosition() > 0) {

            if (isKeyHeld(1)) {

                posX -= MathUtil.mul(dragCoef, delta);
                // Reaching the steering bound is what starts a drift.
                if (posX < -bound) {

                    if (!isDrifting) {
                        scene.playSound(7);
                    }

                    isDrifting = true;
                    
                    posX = -bound;
                }
            }
            
            else if (isKeyHeld(2)) {
                
                posX += MathUtil.mul(dragCoef, delta);
                if (posX > bound) {
                    
                    if (!isDrifting) {
                        scene.playSound(7);
                    }
                    
                    isDrifting = true;
                    
                    posX = bound;
                }
            }
            else if (posX != 0) {
                
                if (posX > 0) {
                    
                    posX -= MathUtil.mul(scoreDelta, delta);
                    if (posX < 0) {
                        posX = 0;
                    }
                    
                } else {
                    
                    posX += MathUtil.mul(scoreDelta, delta);
                    if (posX > 0) {
                        posX = 0;
                    }
                    
                }
            }
            
            // A drift ends when scoreBonus reverses sign against the previous frame or returns to
            // zero.
            if ((scoreBonus > 0 && driftValue < 0)
                || (scoreBonus < 0 && driftValue > 0)
                || scoreBonus == 0) {
                    isDrifting = false;
                }
            
            driftValue = scoreBonus;
        }

        int timerD = car.getTimerD();
        int timerI = car.getTimerI();
        int timerJ = car.getTimerJ();
        
        // Steering further toward a side the car has already passed the limit of is scaled to
        // about 0.7 (45875).
        if ((posX > 0 && timerD >= timerJ)
            || (posX < 0 && timerD <= timerI)) {
            posX = MathUtil.mul(posX, 45875);
        }
        
        this.posX = posX;
        score = -(posX >> 3);
        car.resetLimits();
    }
        
    public final void clearWallScrape() {
        this.isCrashed = false;
    }
    
    private void updateSpeed(final int ticks) {
        
        final Car car = this.car;
        final int delta = ticks << 6;
        
        int spare = 0, spare2 = 0, turn;
        // posX is normalised by massScale and scaled by the gear ratio. On a straight only half of
        // this push is applied.
        int accel = MathUtil.mul(MathUtil.mul(MathUtil.mul(MathUtil.div(posX,
                massScale), car.getGearRatio()), 131072), delta);
        
        turn = car.getTurnDirection();
        int target = MathUtil.mul(computeSlide(), delta);
        
        // Holding the key in the direction of the turn scales the slide by gripScale and by 0.8.
        if (turn < 0 && isKeyHeld(1) || (turn > 0 && isKeyHeld(2))) {
            target = MathUtil.mul(MathUtil.mul(target, gripScale),
                    (int) (0.8f * (0x10000)));
        }
        
        int rate = turn == 0 ? (int) (0.225f * (0x10000))
                : (int) (0.75f * (0x10000));
        
        // When the slide target reverses, the accumulated slide drops to zero at once instead of
        // unwinding gradually.
        if ((target < 0 && roadSegment > 0) || (target > 0 && roadSegment < 0)) {
            roadSegment = 0;
        }
        
        // The slide approaches its target at 0.225 per delta on straights and 0.75 in turns,
        // clamped so it does not overshoot.
        if (roadSegment < target) {
            roadSegment += MathUtil.mul(rate, delta);
            
            if (roadSegment > target) {
                roadSegment = target;
            }
            
        } else if (roadSegment > target) {
            roadSegment -= MathUtil.mul(rate, delta);
            
            if (roadSegment < target) {
                roadSegment = target;
            }
            
        }
        
        int timerD = car.getTimerD();
        
        int newPos = car.isOnStraight() ? timerD + (accel >> 1) : timerD + accel;
        newPos += roadSegment + MathUtil.mul(car.getTimerH(), delta);
        
        // Burnout adds a lateral push that decays toward zero by 0.6 per delta and stops exactly
        // at zero.
        if (burnout != 0) {
            newPos += MathUtil.mul(burnout, delta);
            
            if (burnout > 0) {
                if ((burnout -= MathUtil.mul((int) (0.6f * (0x10000)), delta)) < 0) {
                    burnout = 0;
                }
            } else {
                if ((burnout += MathUtil.mul((int) (0.6f * (0x10000)), delta)) > 0) {
                    burnout = 0;
                }                
            }
        }
        
        // The effective lateral velocity is this frame's displacement divided by the elapsed
        // delta.
        car.setTimerF(MathUtil.div(newPos - timerD, delta));
        
        scrollBackground(car.getTimerF());
        
        car.setTimerD(newPos);
        
        // The road spans -1.1 to 1.1 laterally in 16.16, and anything beyond that counts as off
        // track.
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
            // clearWallScrape is called, and the first of up to four sprites with lateral above
            // 0.1 is reset.
            if (crashCount > 0 && !isCrashed) {
                
                for (int index = 0; index < 4; index++) {
                    
                    final Car sprite = activeSprites[index];
                    
                    if (sprite != null && sprite.getLateral() > (int) (0.1f * 0x10000)) {
                        
                        sprite.resetCollision();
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
        final int timerD = car.getTimerD();
        
        int outLeft = 0, outRight = 0, steerRight = 0, steerLeft = 0;
        
        // The branches are ordered by priority: turning or off-track flag first, then beyond the
        // road edge, then boost, then steering into a turn.
        if (car.isInTurn() || car.isOffTrackFlag()) {
            
            if (car.isOffTrackFlag()) {
                steerRight = steerLeft = 1;
            }
        } else if (timerD < (int) (-1.1f * 0x10000) || timerD > (int) (1.1f * 0x10000)) {
            
            if (car.getPosition() > (int) (1.875f * 0x10000)) {
                
                if (timerD < (int) (-1.1f * 0x10000)) {
                    outLeft = 1;
                    // Drifting more than 0.3 past the edge sets both sides.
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
        } else if (turn == 0 || car.getPosition() <= (int) (5.625f * 0x10000)) {
            steerRight = steerLeft = 0;
        } else {
            
            if (turn < -1 && isKeyHeld(1)) {
                steerLeft = 1;
            } else if (turn > 1 && isKeyHeld(2)) {
                steerRight = 1;
            }
        }
        
        // Off-track braking takes precedence, so hudLapDigits is hidden whenever brakeSound's
        // condition holds.
        boolean brakingLeft = outLeft != 0 || outRight != 0;
        boolean brakingRight = steerRight != 0 || steerLeft != 0;
        
        if (brakingLeft && !brakeSound.isRunning()) {
            brakeSound.setVisible(true);
        }
        
        if (brakingRight && !brakingLeft && !hudLapDigits.isRunning()) {
            hudLapDigits.setVisible(true);
        }
        
        if (!brakingLeft && brakeSound.isRunning()) {
            brakeSound.setVisible(false);
        }
        
        if ((!brakingRight || brakingLeft)
                && hudLapDigits.isRunning()) {
            hudLapDigits.setVisible(false);
        }
        
        // Both indicators advance every frame, whether or not they are visible.
        hudLapDigits.update(ticks);
        brakeSound.update(ticks);
    }
    
    private int computeSlide() {
        
        final Car car = this.car;
        final int turn = car.getTurnDirection();
        
        if (turn == 0) {
            return 0;
        }
        
        // 9709 is about 0.148 in 16.16. The slide opposes the turn direction.
        final int speedTerm = MathUtil.mul(car.getPosition(), 9709);
        final int slide = MathUtil.mul(balanceTable[Math.abs(turn)],
                speedTerm);

        return turn > 0 ? -slide : slide;
    }
    
    public Car spawnRacer(final int type, final int speedLimit, final int startA, final int startB) {
        
        Car racer = null;
        
        final int slot = findFreeRacer();
        
        // The player (type 0) must take slot 0, and every other type must take a nonzero slot. A
        // failed search returns -1, which passes that check and yields null.
        Game.require(
                (type == 0 && slot == 0) 
                || (type != 0 && slot != 0), "player must be created first!");
        
        if (slot != -1 && carList[slot]
                .acceptsType(type)) {
            
            racer = carList[slot];
            
            // A speedLimit of -1 keeps the car's existing limit.
            if (speedLimit != -1) {
                racer.setSpeedLimit(speedLimit);
            }
            
            initRacer(racer);
            
            racer.setInitialValues(startA, startB);
            applyRacerType(type, racer);
            
            if (racer.isRacing() && startA >= 0) {
                racer.setSpinFlag();
            }
        }
        
        return racer;
    }
    
    private final void applyRacerType(final int type, final Car racer) {
        switch (type) {
            case 5: {
                
                racer.changeState((short) 1);
            }
            break;
            
            default:
                break;
        }
    }
    
    /**
     * Returns the first inactive car, or -1 when all are in use.
     */
    private final int findFreeRacer() {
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
        
        final Game scene = this.scene;
        
        racer.setCarStyle(scene.getCarStyle());
        racer.setSpeedTable(scene.getSpeedArray());
        racer.setLimitTable(scene.getTorqueArray());
        racer.setGearTable(scene.getGearArray());
    }
    
    private void setRacerFromTrack(final Car racer) {
        
        final Game scene = this.scene;
        final int type = racer.getAnimType();
        
        racer.setCarStyle(scene.getCarStyleAt(type));
        racer.setSpeedTable(scene.getSpeedArrayAt(type));
        racer.setLimitTable(scene.upCount(type));
        racer.setGearTable(scene.downCount(type));
        
        if (racer.hasFlag(4)) {
        }
        
    }
    
    private void initRace() {
        
        final Game scene = this.scene;
        final Car[] carList = this.carList;
        
        // carList must hold at least 30 cars.
        for (int index = 0; index < 30; index++) {
            if (carList[index].isActive()) {
                carList[index].resetState();
            }
        }
        
        final int gameMode = this.gameMode;
        
        crashTimer2 = scene.getCrashTimer();
        crashValue = scene.getCrashValue();
        inputTimer = resetValue = scene.getResetValue();
        
        startDelay = 0;
        
        final int[] raceCars = scene.getRaceCars();
        int length = raceCars.length;
        
        final int fuel = this.fuelValue;
        
        // 26214 is 0.4 and 78643 is 1.2 in 16.16. Lanes 0 and 1 start level, and lanes 2 and 3
        // start 1.2 behind, on alternating sides.
        final int[] laneSigns = {26214, -26214, 26214, -26214};
        final int[] laneStarts = {fuel, fuel, fuel - 78643, fuel - 78643};
        
        // The player takes lane 0 with an automatic gearbox and lane 1 otherwise. Opponents fill
        // the remaining lanes, so at most three fit.
        final int side = scene.isAutomatic() ? 0 : 1;
        
        int laneSign = laneSigns[side], laneStart = laneStarts[side];
        
        switch (gameMode) {
            
            // Mode 5 races a single opponent, with the player starting 1.0 ahead. Modes 6 and 7
            // have no opponents.
            case 5:
                laneStart += 65536;
                length = 1;
                break;

            case 6:
            case 7:
                length = 0;
                break;

            default:
                break;
        }
        
        car = spawnRacer(0, -1, laneStart, laneSign);
        scene.updateCarStats();
        
        if ((flagBits2 & 2) != 0) {
            car.countWaypoint();
        }
        
        if (length > 0) {
            
            int[] slotsA = new int[length]; 
            final int[] slotsB = new int[length];
            
            if (length > 1) {
                
                for (int index = 0; index < length; index++) {
                    slotsA[index] = -1;
                }
                
                final int camStart = scene.getCameraStart();
                
                // With 3 cars, a start of 0 and an end of 2.0, the step is 1.0 and the caps are 0,
                // 1 and 2.0. Each goes to a random free slot, probing forward and wrapping to 0.
                final int step = MathUtil.div((scene.getCameraEnd() - camStart), ((length - 1) << 16));
                int position = camStart;
                
                // spread the opponents evenly, shuffled into random slots
                for (int carIndex = 0; carIndex < length; carIndex++) {
                    int slot = scene.randomInt(0, length - 1);
                    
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
                slotsA[0] = scene.getCameraEnd();
                slotsB[0] = raceCars[0];
            }
   
            Car racer = null;
            int slotIndex = 0, count = 0;
            
            while (count < length) {
                // The player's lane is skipped.
                if (slotIndex == side) {
                    slotIndex++;
                }
                racer = spawnRacer(3, slotsB[count], laneStarts[slotIndex], laneSigns[slotIndex]);
                
                if (racer != null) {
                    racer.setSpeedCap(slotsA[count]);
                    
                    if (gameMode == 5) {
                        racer.setLaneOffset(409600);
                        racer.setGearIndex(409600);
                    }
                }
                
                if ((flagBits2 & 2) != 0) {
                    racer.countWaypoint();
                }
                
                count++;
                slotIndex++;                
            }
            
            if (historyEntries == null) {
                // Sized for the player plus all opponents, and allocated only once.
                historyEntries = new Car[length + 1];
            }
        }
        
        if (gameMode == 4) {
            
            // The extra racer starts 2.0 behind on the 0.8 (52428) side.
            final Car extraRacer = spawnRacer(4, -1, laneStart - 131072, 52428);

            bonusCount2++;

            extraRacer.changeState((short) 3);

            extraRacer.setLaneOffset(655360);
            extraRacer.setGearIndex(655360);
        }
        
        final Scene cameraRig = this.cameraRig;
        
        damageValue = cameraRig.getSegmentLength(cameraRig.getSegmentIndex(fuelValue));
        brakeValue = cameraRig.getSegmentLength(cameraRig.getSegmentIndex(bottomSlot));
        
        if (crashTimer2 > 0) {
            
            // Random timings are scaled by 1/crashTimer2. With no crash timer, both counters fall
            // back to 3.
            accelScale = MathUtil.div(65536, crashTimer2);
            
            inputDelay = randomScaledLow(4000, 15000);
            dampMin = randomScaledHigh(786432, 5324800);
            inputAxis = randomScaledLow(4000, 15000);
            dampMax = randomScaledHigh(786432, 5324800);
            
        } else {
            
            inputTimer = 3;
            resetValue = 3;
        }
        
        final int spacing = bottomSlot - fuelValue;
        int weight = scene.getLapWeight();
        
        weight += scene.getRaceWeight();
        
        if (weight > 0) {
            
            // With a spacing of 1000 and a weight of 3, unit is 200, margin is 50, and the gap is
            // drawn from 150 to 250.
            final int unit = spacing / (weight + 2);
            final int margin = unit >> 2;
            
            gapNear = unit - margin;
            gapFar = unit + margin;
            midGap = randomRaw(gapNear, gapFar);
            
            if (weight > 0) {
                // The share of race weight within the total weight, in 16.16.
                ratioScale = ((scene.getRaceWeight() * 65536) / weight);
            } else {
                ratioScale = 0;
            }
        }
        
    }
    
    private final int randomScaledLow(final int low, final int high) {
        return MathUtil.mul(scene.randomInt(low, high),
                accelScale);
    }

    private final int randomScaledHigh(final int low, final int high) {
        return MathUtil.mul(scene.randomInt(low, high),
                accelScale);
    }
    
    private int randomRaw(final int low, final int high) {
        return scene.randomInt(low, high);
    }
}
