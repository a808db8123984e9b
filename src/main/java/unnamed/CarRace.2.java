package unnamed;
import javax.microedition.lcdui.Image;

public final class CarRace extends AbstractScene
{
    private static final int[] rectBufferA = new int[4];
    private static final int[] rectBufferB = new int[4];
    private static final int[] pointBuffer = new int[2];
    private Image backgroundImage;
    private static int rowHeight = 36;
    private static int barWidthUnit = 50;
    private static int colorLimitMid = 257359;
    private static int boostLimit = 1310720;
    private static int brakeForce = 154416;
    private static int colorLimitRange = 360303;
    private static int levelCount = 11;
    private static int horizonRows = 14;
    private int elapsedTicks;
    private int frontScroll = 0;
    private int brakeInput = 0;
    private int crashTimer = 0;
    private int collisionCooldown;
    private boolean hasMoved;
    private static final short[] idleIcons = { 165, 158, 151, 144, 200, 172, 179, 186, 193 };
    private static final short[] cautionIcons = { 171, 164, 157, 150, 206, 178, 185, 192, 199 };
    private static final short[] warnIcons = { 168, 161, 154, 147, 203, 175, 182, 189, 196 };
    
    private short[] iconBuffer;
    private int boardLeft;
    private int boardTop;
    private int cellX;
    private boolean boardDirty = false;
    private Animation hudLapDigits;
    private short courseFlagA;
    private short courseFlagB;
    
    private int frameTicks = 0;
    private int hasCheckpoint;
    private Car targetCar;
    private Car currentItem;
    private int chaseStep;
    private int gameMode;
    private byte flagBits2;
    private int bottomSlot;
    private boolean modeActive;
    private int[] opponentY;
    private int[] cameraA;
    private int dragCount;
    private Car car;
    private Car[] carList;
    private Car hintItemA;
    private Car hintItemB;
    private Car leftHint;
    private Car bottomSprite;
    private int stamp;
    private byte cursorIndex;
    private int[] segmentY;
    private int distance;
    private int distanceBase;
    private int resetValue;
    private int inputTimer;
    private int inputDelay;
    private int inputAxis;
    private int dampMin;
    private int dampMax;
    private boolean hasPowerUp;
    private boolean hasShield;
    private int midGap;
    private int gapNear;
    private int gapFar;
    private int ratioScale;
    private int hitCount;
    private int bonusCount2;
    private int streakValue;
    private int streakTimer;
    private int comboCount2;
    private Car primaryCar;
    private int holdCount;
    private int startTime;
    private int endTime;
    private int lastTrackIndex;
    private int lastSegmentIndex;
    private int penaltyDelay;
    private int chaseTimeLeft;
    private int primaryTimer;
    
    /**
     * Per-frame update of every active car. While the player car is frozen, only the player and
     * cars no more than 52428 behind it keep moving. It also records the nearest car ahead (p >=
     * 0) and behind (p < 0) among attribute-4 cars and among rivals, for the control methods
     * below.
     */
    private final void updateRacers(final int delta) {
        Car limgPursuer = null;
        Car limgFleeer = null;
        Car fledgePursuer = null;
        Car fledgeFleeer = null;
        int limgPursuerPos = Integer.MAX_VALUE;
        int limgFleeerPos = Integer.MIN_VALUE;
        int fledgePursuerPos = Integer.MAX_VALUE;
        int fledgeFleeerPos = Integer.MIN_VALUE;
        // These flags are rebuilt on every call, so they only reflect cars seen during this pass.
        this.hasPowerUp = false;
        this.hasShield = false;
        int n;
        Car car;
        int delta2;
        for (int i = 0; i < this.carList.length; ++i) {
            car = this.carList[i];
            if (car.isActive() && (!this.car.isFrozen() || car == this.car || car.getRelativeDistance() >= -52428)) {
                // The position is read before update so that the checks below can spot a threshold
                // crossed during this frame (before < n and after >= n).
                final int position = car.getPrevPosition();
                car.update(delta);
                // update may deactivate the car, so nothing else is done for it.
                if (!car.isActive()) {
                    continue;
                }
                final int position2 = car.getPosition();
                if (this.camera.getCurrentState() == 41) {
                    this.applyDamping(car, position, position2);
                }
                if (car.isPlayer()) {
                    if (null != this.opponentY) {
                        this.dragCount += delta;
                        // The counter wraps from above 200 back to -200 instead of growing without
                        // limit.
                        this.dragCount = ((this.dragCount > 200) ? -200 : this.dragCount);
                        final int[] array = this.cameraA;
                        for (int n3 = 0; n3 < this.opponentY.length; ++n3) {
                            if (array[n3] <= 0) {
                                // Fires once, when the player passes the point 1310720 before the
                                // segment position. The item slot below uses 131072 before it.
                                // Entries whose cameraA value is above zero are skipped.
                                n = this.segmentY[this.opponentY[n3]] - 1310720;
                                if (position < n && position2 >= n) {
                                    this.showMessageId(256, true);
                                }
                                n = this.segmentY[this.opponentY[n3]] - 131072;
                                if (position < n && position2 >= n) {
                                    this.addItemSlot(n3, car.getSpeed());
                                }
                            }
                        }
                    }
                    this.updateSteering(delta);
                    car.updateColors();
                }
                else {
                    final int p = car.getRelativeDistance();
                    final int abs = Math.abs(p);
                    delta2 = Math.abs(car.getLateralOffset());
                    if (!car.isNear()) {
                        // Nearness latches: once set it is never cleared here.
                        car.setNear(delta2 < 655360);
                    }
                    if (car.hasAttribute(4)) {
                        if (p >= 0 && (p < limgPursuerPos || null == limgPursuer)) {
                            limgPursuer = car;
                            limgPursuerPos = p;
                        }
                        else if (p < 0 && (p > limgFleeerPos || null == limgFleeer)) {
                            limgFleeer = car;
                            limgFleeerPos = p;
                        }
                    }
                    if (car.isRival()) {
                        if (p >= 0 && (p < fledgePursuerPos || null == fledgePursuer)) {
                            fledgePursuer = car;
                            fledgePursuerPos = p;
                        }
                        else if (p < 0 && (p > fledgeFleeerPos || null == fledgeFleeer)) {
                            fledgeFleeer = car;
                            fledgeFleeerPos = p;
                        }
                    }
                    if (car.hasAttribute(1)) {
                        if (p > 0) {
                            // Only a car about 655360 ahead (within 131072) sets hasPowerUp, or
                            // one about 458752 behind sets hasShield. These match the look-ahead
                            // and look-behind offsets in updateDampers and updateRaceSpawn, which
                            // then hold back spawning.
                            if (Math.abs(p - 655360) < 131072) {
                                this.hasPowerUp = true;
                            }
                        }
                        else if (Math.abs(p + 458752) < 131072) {
                            this.hasShield = true;
                        }
                    }
                    // Clearing currentItem before removal keeps computeChaseAngle from aiming at a
                    // removed car.
                    if ((car.hasAttribute(Integer.MIN_VALUE) || (car.getType() == 4 && car.getVariant() == 1)) && p < -1310720) {
                        if (this.currentItem == car) {
                            this.currentItem = null;
                        }
                        car.remove();
                    }
                    // The state bit is cleared whether or not a bonus was paid, so each car is
                    // counted at most once. A bonus needs collisionCooldown above 250.
                    if (!this.car.isCrashed() && !this.scene.isPursuitMode() && car.hasAttribute(Integer.MIN_VALUE) && p < 0 && car.hasState(536870912)) {
                        if (this.collisionCooldown > 250) {
                            if (car.getType() == 24) {
                                this.scene.awardBonus(33554432, 1);
                            }
                            else if (car.getType() == 23) {
                                this.scene.awardBonus(16777216, 1);
                            }
                        }
                        car.clearState(536870912);
                    }
                }
                car.setTouched(false);
            }
        }
        if (this.camera.getCurrentState() == 41) {
            if (!this.scene.isPursuitMode()) {
                this.updateSpeedControl(delta, limgFleeer, limgPursuer, limgFleeerPos, limgPursuerPos);
            }
            else if (this.gameMode == 5) {
                if (this.car.hasState(2097152) && null != fledgePursuer && null == this.leftHint) {
                    this.startState(fledgePursuer);
                }
                this.updateCruiseControl(delta, fledgeFleeer, fledgePursuer, fledgeFleeerPos, fledgePursuerPos);
            }
            else if (this.gameMode == 6 || this.gameMode == 7) {
                if (this.car.hasState(2097152)) {
                    Car car2 = null;
                    if (null != fledgePursuer && fledgePursuer.hasState(32) && Math.abs(fledgePursuer.getRelativeDistance()) < 262144) {
                        car2 = fledgePursuer;
                    }
                    if (null != car2) {
                        this.startState(car2);
                    }
                }
                else if (this.lastSegmentIndex >= 0 && (this.lastSegmentIndex -= delta) < 0) {
                    this.lastSegmentIndex = -1;
                    this.car.releaseFlag(2097152);
                    this.car.refreshState();
                    if (this.primaryTimer > 0) {
                        this.distanceBase = this.primaryTimer;
                    }
                }
                this.updateRecoverControl(delta, fledgeFleeer, fledgePursuer, fledgeFleeerPos, fledgePursuerPos);
            }
        }
        this.hintItemA = limgPursuer;
        this.hintItemB = limgFleeer;
        this.leftHint = fledgePursuer;
        this.bottomSprite = fledgeFleeer;
        // stamp stays Integer.MIN_VALUE when no rival is behind the player.
        this.stamp = fledgeFleeerPos;
    }
    
    /**
     * Moves the distance meter from the nearer of the two targets. Reaching +6553600 schedules
     * state 44 and -6553600 resets the chase. Rates are scaled as delta * rate / 1000.
     */
    private void updateSpeedControl(final int delta, final Car car, final Car car2, final int n, final int n2) {
        if (this.getStageLevel() < 1) {
            if (this.modeActive) {
                this.modeActive = false;
            }
            return;
        }
        final int lookupSpeed = this.scene.lookupSpeed(this.scene.getLevel());
        // A level with no speed entry (0) falls back to 393216.
        final int n3 = (lookupSpeed != 0) ? lookupSpeed : 393216;
        int n4 = 0;
        Car car3 = null;
        if (null != car && null != car2) {
            car3 = ((Math.abs(car.getRelativeDistance()) < Math.abs(car2.getRelativeDistance())) ? car : car2);
        }
        else if (null != car) {
            car3 = car;
        }
        else {
            car3 = car2;
        }
        if (null == car3) {
            return;
        }
        if (null != car3 && this.isWithinContact(this.car, car3)) {
            n4 = n3;
            this.addDistance(delta * n4 / 1000);
        }
        else if (this.gameMode != 4) {
            // The gap is whichever is larger, the distance ahead to car2 or behind to car. A
            // missing car counts as 0.
            int abs = Math.max((null != car2) ? n2 : 0, (null != car) ? (-n) : 0);
            if (abs < 524288) {
                n4 = 0;
                this.subtractDistance(Math.min(delta * n4 / 1000, this.distance));
            }
            else {
                abs -= 524288;
                // Drain rises linearly from 0 to 1048576 over the 262144 past the dead zone; 65536
                // is the full ratio. A gap of 655360 gives excess 131072, ratio 32768 and drain
                // 524288. With delta 100 that subtracts 52428.
                n4 = 0 + FixedMath.mul(Math.min(65536, FixedMath.div(abs, 262144)), 1048576);
                this.subtractDistance(delta * n4 / 1000);
            }
            // The meter is pulled back up to -5898240 while the gap is under 1179648, so a close
            // chase cannot drop into the reset range.
            if (this.distance < -5898240 && abs < 1179648) {
                this.addDistance(-5898240 - this.distance);
            }
        }
        this.setVisible(this.isInRange(this.car, car3));
        if (this.gameMode == 7) {
            this.setSteerInput(Math.min(this.distance, 5898240));
            this.setSteerInput(Math.max(this.distance, -5898240));
        }
        // A nearly stopped player close to the target gains at twice the contact rate (divisor
        // 500), on top of any gain above.
        if (this.car.getSpeed() < 163840 && Math.abs(car3.getRelativeDistance()) < 524288) {
            this.addDistance(delta * n3 / 500);
        }
        if (this.distance >= 6553600) {
            this.camera.scheduleStay(44);
        }
        else if (this.distance <= -6553600) {
            this.resetChase();
        }
        if (this.getStageLevel() < 2) {
            return;
        }
        Car car4 = null;
        for (int i = 0; i < this.carList.length; ++i) {
            final Car car5 = this.carList[i];
            // From stage level 2 on, attribute-4 cars more than 1179648 behind are removed. The
            // nearest car behind is kept when no car ahead exists.
            if (car5.isActive() && car5.hasAttribute(4) && car5.getRelativeDistance() < -1179648 && (car5 != car || null != car2) && this.gameMode != 4) {
                this.removeSprite(car5);
                car5.remove();
            }
        }
    }
    
    /**
     * Pursuit variant for mode 5. Contact with either neighbour fills the meter. Otherwise a base
     * drain of 6553 applies inside 262144, ramping up to 262144 over the next 393216. A gap of
     * 458752 drains about 6553 + 127795.
     */
    private void updateCruiseControl(final int delta, final Car car, final Car car2, final int n, final int n2) {
        final int lookupSpeed = this.scene.lookupSpeed(this.scene.getLevel());
        final int n3 = (lookupSpeed != 0) ? lookupSpeed : 1310720;
        int n4 = 0;
        if (null != car && this.isNearPair(this.car, car)) {
            this.addDistance(delta * n3 / 1000);
        }
        else if (null != car2 && this.isNearPair(this.car, car2)) {
            this.addDistance(delta * n3 / 1000);
        }
        else {
            final int max = Math.max((null != car2) ? n2 : 0, (null != car) ? (-n) : 0);
            if (max < 262144) {
                n4 = 6553;
                this.subtractDistance(delta * n4 / 1000);
            }
            else {
                n4 = 6553 + FixedMath.mul(Math.min(65536, FixedMath.div(max - 262144, 393216)), 255591);
                this.subtractDistance(delta * n4 / 1000);
            }
        }
        // isInRange is given car2 when car is null, so at least one must be non-null for the range
        // check to mean anything.
        this.setVisible(this.isInRange(this.car, (null != car) ? car : car2));
        if (this.distance >= 6553600) {
            this.updateSprite((null != car2) ? car2 : car);
        }
        else if (this.distance <= -6553600) {
            this.showMessageId(242, true);
            this.camera.scheduleStay(43);
        }
    }
    
    /**
     * Variant for modes 6 and 7. The meter only moves while the player has attribute 2097152. The
     * dead zone is 655360 and the drain ramps to 983040 over the next 655360.
     */
    private void updateRecoverControl(final int delta, final Car car, final Car car2, final int n, final int n2) {
        boolean visible = false;
        if (this.car.hasAttribute(2097152)) {
            final int lookupSpeed = this.scene.lookupSpeed(this.scene.getLevel());
            final int n3 = (lookupSpeed != 0) ? lookupSpeed : 2293760;
            int n4 = 0;
            if (null != car && this.isNearPair(this.car, car)) {
                this.addDistance(delta * n3 / 1000);
                visible = true;
            }
            else if (null != car2 && this.isNearPair(this.car, car2)) {
                this.addDistance(delta * n3 / 1000);
                visible = true;
            }
            else {
                final int max = Math.max((null != car2) ? n2 : 0, (null != car) ? (-n) : 0);
                if (max < 655360) {
                    n4 = 0;
                    this.subtractDistance(delta * n4 / 1000);
                }
                else {
                    n4 = 0 + FixedMath.mul(Math.min(65536, FixedMath.div(max - 655360, 655360)), 983040);
                    this.subtractDistance(delta * n4 / 1000);
                }
            }
            if (this.gameMode == 7) {
                if (this.hasCheckpoint < 36) {
                    this.setSteerInput(Math.min(this.distance, 5898240));
                }
                this.setSteerInput(Math.max(this.distance, -5898240));
            }
            if (this.distance >= 6553600) {
                final Car car3 = (null != car2) ? car2 : car;
                if (null != car3 && !car3.isCrashed()) {
                    car3.setBehavior((this.scene.getRacePosition() < 50) ? 13 : 14);
                }
            }
            else if (this.distance <= -6553600) {
                // Starts the short countdown handled in updateRacers, which then releases flag
                // 2097152 from the player.
                this.lastSegmentIndex = 1;
                final Car car3 = (null != car2) ? car2 : car;
                if (null != car3) {
                    car3.releaseFlag(32);
                    this.showMessageId(241, true);
                    car3.remove();
                    // The random pause blocks updateItemSpawn until it runs out.
                    this.penaltyDelay = this.scene.randomInt(1000, 5000);
                }
            }
        }
        this.setVisible(visible);
        // Chase time runs only in state 41 outside mode 7. It is clamped at 0 on expiry, so state
        // 42 is scheduled from that single crossing.
        if (this.camera.getCurrentState() == 41 && this.gameMode != 7) {
            this.chaseTimeLeft -= delta;
            if (this.chaseTimeLeft <= 0) {
                System.out.println("time up");
                this.chaseTimeLeft = 0;
                this.car.releaseFlag(2097152);
                this.car.refreshState();
                this.camera.scheduleStay(42);
            }
        }
    }
    
    /**
     * n and n2 are the car positions before and after this frame's update.
     */
    private final void applyDamping(final Car car, final int n, final int n2) {
        if (this.cursorIndex > 0 && car.isRival() && !car.isFrozen() && (((this.flagBits2 & 0x1) != 0x0 && car.isStable() && n > n2) || ((this.flagBits2 & 0x2) != 0x0 && n2 >= this.bottomSlot))) {
            this.processPassedCar(car);
        }
        if (n > n2 << 1 || (this.flagBits2 & 0x2) != 0x0) {
            car.slowDown();
        }
        if (!car.isStable() && car.isSliding() && car.getSlideCount() > 2) {
            car.setSpun(true);
        }
    }
    
    /**
     * Returns a track position 655360 ahead of the primary car, wrapped to the grid. If an active
     * currentItem is less than 458752 behind that point, or beyond it, the point is pushed to
     * 458752 past the item instead.
     */
    private int computeChaseAngle() {
        final int t = this.primaryCar.getPosition();
        final Grid grid = this.primaryCar.getGrid();
        final int g = grid.wrap(t + 655360);
        Car currentItem = null;
        if (null != this.currentItem) {
            currentItem = this.currentItem;
        }
        if (null == currentItem || !currentItem.isActive()) {
            return g;
        }
        final int length = grid.getLength();
        final int t2 = currentItem.getPosition();
        int delta = g - t2;
        // take the shorter way around the looped track
        if (delta > length / 2) {
            delta -= length;
        }
        else if (delta < -length / 2) {
            delta += length;
        }
        if (delta < 458752) {
            return grid.wrap(t2 + 458752);
        }
        return g;
    }
    
    /**
     * startTime counts the spawns still owed. Each call places one type-23 block and uses up one.
     */
    private void tickStartTimer() {
        if (this.startTime > 0) {
            --this.startTime;
            this.spawnAt(this.computeChaseAngle(), 23, false);
        }
    }
    
    private void tickEndTimer() {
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
        ++this.comboCount2;
    }
    
    public final void decCombo() {
        --this.comboCount2;
    }
    
    /**
     * Holds nest. Bit 0 stays set until every begin has a matching end, and then the timer is
     * restored to resetValue.
     */
    public final void beginInputHold() {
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
     * 163840 the countdown is by time (n); otherwise it is by distance travelled (speed * n * 64).
     */
    private final void updateDampers(final int n) {
        final int n2 = n << 6;
        final GameCanvas scene = this.scene;
        final Car car = this.car;
        final boolean b = (this.inputTimer & 0x1) != 0x0;
        final boolean b2 = (this.inputTimer & 0x2) != 0x0;
        final int t = car.getPosition();
        final int t2 = car.getSpeed();
        final int mul = FixedMath.mul(t2, n2);
        final Grid grid = car.getGrid();
        final int g = grid.wrap(t + 655360);
        final int g2 = grid.wrap(t - 458752);
        final int g3 = grid.wrap(t + 655360);
        final boolean b3 = (grid.getFlags(grid.getSegmentIndex(g)) & 0x2) != 0x0;
        final int n3 = (!this.hasPowerUp && !b3) ? 1 : 0;
        final boolean b4 = (grid.getFlags(grid.getSegmentIndex(g2)) & 0x2) != 0x0;
        final int n4 = (!this.hasShield && !b4) ? 1 : 0;
        final boolean b5 = (grid.getFlags(grid.getSegmentIndex(g3)) & 0x2) != 0x0;
        final boolean b6 = this.streakTimer < 1 && b5;
        if (!b && n3 != 0) {
            if (t2 < 163840) {
                this.inputDelay -= n;
            }
            else {
                this.dampMin -= mul;
            }
            // Either countdown reaching zero spawns a car and rerolls both.
            if (this.inputDelay <= 0 || this.dampMin <= 0) {
                this.spawnRacer(7, -1, g, -72089 + scene.randomInt(0, 52428));
                this.inputDelay = this.randomScaledLow(4000, 15000);
                this.dampMin = this.randomScaledHigh(786432, 5324800);
            }
            if (t2 > 409600) {
                if (t2 < 163840) {
                    this.inputAxis -= n;
                }
                else {
                    this.dampMax -= mul;
                }
                if (this.inputAxis <= 0 || this.dampMax <= 0) {
                    this.spawnRacer(6, -1, g, 72089 - scene.randomInt(0, 52428));
                    this.inputAxis = this.randomScaledLow(4000, 15000);
                    this.dampMax = this.randomScaledHigh(786432, 5324800);
                }
            }
            this.sortSpritesByOrder();
        }
    }
    
    /**
     * midGap counts down by distance travelled. Spawning needs no attribute-1 car near the
     * look-ahead point, an unflagged segment there, speed above 409600 and no pursuit mode.
     */
    private void updateRaceSpawn(final int n) {
        final int n2 = n << 6;
        final GameCanvas scene = this.scene;
        final Car car = this.car;
        final int t = car.getPosition();
        final int t2 = car.getSpeed();
        final int mul = FixedMath.mul(t2, n2);
        final Grid grid = car.getGrid();
        final int g = grid.wrap(t + 655360);
        final int g2 = grid.wrap(t - 458752);
        final int g3 = grid.wrap(t + 655360);
        final boolean b = (grid.getFlags(grid.getSegmentIndex(g)) & 0x2) != 0x0;
        final int n3 = (!this.hasPowerUp && !b) ? 1 : 0;
        final boolean b2 = (grid.getFlags(grid.getSegmentIndex(g2)) & 0x2) != 0x0;
        final int n4 = (!this.hasShield && !b2) ? 1 : 0;
        final boolean b3 = (grid.getFlags(grid.getSegmentIndex(g3)) & 0x2) != 0x0;
        final boolean b4 = this.streakTimer < 1 && b3;
        this.midGap -= mul;
        if (n3 != 0 && t2 > 409600 && !scene.isPursuitMode()) {
            final int n5 = this.bonusCount2 + this.hitCount;
            final int n6 = scene.getMaxCars() + scene.getMaxRivals();
            // Chaser share as a ratio where 65536 is all. 3 chasers out of 4 spawned cars gives
            // 49152.
            final int n7 = (n5 > 0) ? (this.bonusCount2 * 65536 / n5) : 0;
            boolean b5 = false;
            if (this.midGap <= 0) {
                if (n5 < n6 && this.getSpriteCountShort() > 0) {
                    if (scene.getRacePosition() < 60) {
                        this.spawnBehind(g);
                        b5 = true;
                    }
                    else if (this.hitCount < scene.getMaxRivals()) {
                        this.spawnBlocker(g);
                        b5 = true;
                    }
                    else if (this.bonusCount2 < scene.getMaxCars()) {
                        this.spawnChaser(g);
                        b5 = true;
                    }
                }
                else if (this.bonusCount2 < scene.getMaxCars() && n7 <= 65536 - this.ratioScale) {
                    if (this.inputAxis < 2000 || this.dampMax < 393216) {
                        this.spawnChaser(g);
                        b5 = true;
                    }
                }
                else if (this.hitCount < scene.getMaxRivals()) {
                    this.spawnBlocker(g);
                    b5 = true;
                }
                // Timers reset only after a spawn, so a failed attempt leaves midGap at or below
                // zero and retries on the next call.
                if (b5) {
                    this.inputAxis = this.randomScaledLow(4000, 15000);
                    this.dampMax = this.randomScaledHigh(786432, 5324800);
                    this.midGap = this.randomRaw(this.gapNear, this.gapFar);
                    this.sortSpritesByOrder();
                }
            }
        }
    }
    
    private void updateItemSpawn(final int n) {
        // Runs only while comboCount2 is exactly 1. When no penalty delay is left, it spawns on
        // every call.
        if (this.comboCount2 == 1) {
            if (this.penaltyDelay > 0) {
                this.penaltyDelay -= n;
                return;
            }
            final int n2 = n << 6;
            final GameCanvas scene = this.scene;
            final Car car = this.car;
            final int t = car.getPosition();
            final int t2 = car.getSpeed();
            FixedMath.mul(t2, n2);
            final Grid grid = car.getGrid();
            final int g = grid.wrap(t + this.scene.randomInt(655360, 2621440));
            this.spawnFlanker(g);
        }
    }
    
    /**
     * Returns null when the level lists no race cars. lastTrackIndex changes only when a car was
     * really created.
     */
    private Car spawnFlanker(final int n) {
        final int[] raceCars = this.scene.getRaceCars();
        int n2 = 0;
        final int length = raceCars.length;
        if (length > 0) {
            int n3 = raceCars[0];
            if (length > 1) {
                // avoid picking the same car type twice in a row
                do {
                    n3 = raceCars[n2 = this.scene.randomInt(0, length - 1)];
                } while (n3 == this.lastTrackIndex && this.lastTrackIndex != -1);
            }
            Car spawnRacer = null;
            spawnRacer = this.spawnRacer(3, n3, n, this.scene.randomInt(0, 52428));
            if (null != spawnRacer) {
                final int spawnX = this.scene.getSpawnX();
                final int spawnY = this.scene.getSpawnY();
                spawnRacer.setSpeedCap(this.scene.randomInt(spawnX, spawnY));
                spawnRacer.countWaypoint();
                this.lastTrackIndex = n3;
            }
            return spawnRacer;
        }
        return null;
    }
    
    private Car spawnChaser(final int n) {
        final int dLane = this.scene.randomInt(0, 52428);
        // The counter is raised before spawnRacer and whether or not it returns a car.
        ++this.bonusCount2;
        final Car spawnRacer = this.spawnRacer(4, -1, n, dLane);
        return spawnRacer;
    }
    
    public Car spawnBlocker(final int n) {
        // The lane side, ±72089, is a coin flip.
        final boolean b = this.scene.randomInt(0, 1) == 1;
        final int n2 = b ? 72089 : -72089;
        final Car spawnRacer = this.spawnRacer(5, -1, n, n2);
        GameCanvas.require(null != spawnRacer, "Not enough memory to create new cop object");
        spawnRacer.changeState((short)1);
        ++this.hitCount;
        return spawnRacer;
    }
    
    public void spawnBehind(final int n) {
        final GameCanvas scene = this.scene;
        final int distance = this.getDistance();
        // The chance of a paired block rises with the meter: about even at 0, certain at 6553600
        // or more.
        final boolean b = scene.randomInt(-6553600, 6553600) < distance;
        int n5 = 23;
        // From level 7, once the meter is past 1638400, type 24 is chosen with a chance that rises
        // linearly up to 6553600.
        if (this.scene.getLevel() >= 7 && distance > 1638400) {
            final int n6 = scene.randomInt(1638400, 6553600);
            n5 = ((n6 < distance) ? 24 : 23);
        }
        this.spawnAt(n, n5, b);
    }
    
    /**
     * Places a car beside a block of type n2 and makes the block currentItem. Type 23 sits further
     * out (32768–52428) than other types (16384–32768), on a random side.
     */
    public void spawnAt(final int n, final int n2, boolean b) {
        final GameCanvas scene = this.scene;
        final int n5 = 5;
        final boolean b2 = scene.randomInt(0, 1) == 1;
        int n6 = 0;
        Car spawnRacer = null;
        if (n2 == 23) {
            n6 = (b2 ? scene.randomInt(32768, 52428) : (-scene.randomInt(32768, 52428)));
        }
        else {
            n6 = (b2 ? scene.randomInt(16384, 32768) : (-scene.randomInt(16384, 32768)));
        }
        // The pair is dropped unless two slots remain under the combined car and rival cap.
        if (this.bonusCount2 + this.hitCount + 2 > scene.getMaxCars() + scene.getMaxRivals()) {
            b = false;
        }
        spawnRacer = this.spawnRacer(n5, -1, n, n6);
        spawnRacer.changeState((short)1);
        final int[] carSpeeds = scene.getCarSpeeds(spawnRacer.getAnimType());
        final int[] steerTableFor = this.steerTableFor(n2);
        final int n8 = carSpeeds[3] - carSpeeds[1];
        final int n9 = steerTableFor[2] - steerTableFor[0];
        GameCanvas.require(n8 > 0, "Wrong car dimensions");
        GameCanvas.require(n9 > 0, "Wrong block dimensions");
        // Centre-to-centre spacing is car width plus half the block width. With n6 = 40000, car
        // width 10000 and block width 20000, the car sits at 45000, the spacing is 20000 and the
        // block sits at 25000.
        final int n10 = n8 + (n9 >> 1);
        int blockOffset;
        if (b2) {
            final int setTimerD = n6 + (n8 >> 1);
            spawnRacer.setTimerD(setTimerD);
            blockOffset = setTimerD - n10;
        }
        else {
            final int setTimerD = n6 - (n8 >> 1);
            spawnRacer.setTimerD(setTimerD);
            blockOffset = setTimerD + n10;
        }
        if (b) {
            // a second car fills the gap on the other side of the block
            final int n12 = blockOffset + (b2 ? (-n10) : n10);
            this.spawnRacer(n5, -1, n, n12).changeState((short)1);
            ++this.hitCount;
            // This returns blockOffset to its earlier value, so the block sits between the two
            // cars.
            blockOffset = n12 + (b2 ? n10 : (-n10));
        }
        // Every car placed here counts toward hitCount, two when paired.
        ++this.hitCount;
        if (n2 == 24) {
            this.showMessageEx(250, true, true);
        }
        else if (n2 == 23) {
            this.showMessageEx(249, true, true);
        }
        this.currentItem = this.spawnRacer(n2, -1, n, blockOffset);
        this.sortSpritesByOrder();
    }
}
