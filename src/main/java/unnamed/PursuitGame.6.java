package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PursuitGame extends AbstractScene {

    private static final int[] coordBuf = new int[4];
    private static final int[] cornersY = new int[4];
    private static final int[] auxBuf = new int[4];
    private static final int[] laneSlots = new int[2];

    private static final int MODE_CAREER = 0;
    private static final int MODE_AVOID = 1;
    private static final int MODE_TOURNAMENT = 2;
    private static final int MODE_SPEED = 3;
    private static final int MODE_ESCAPE = 4;
    private static final int MODE_BOSS = 5;
    private static final int MODE_RIVAL = 6;

    private static final int DRAW_PREVIEW = 2;
    private static final int DRAW_LABELS = 6;

    private static final int VIEW_MINIMAP = 1;
    private static final int VIEW_COIN = 3;
    private static final int VIEW_OVERLAY = 4;
    private static final int VIEW_LAPS = 7;
    private static final int VIEW_LEGEND = 8;
    private static final int VIEW_ITEM_CURSOR = 16;

    private static final int VIEW_NITRO = 17;

    private static final short[] greenIcons = {167, 160, 153, 146, 202, 174, 181, 188, 195};

    private static final short[] pursuitMeterFramesB = {169, 162, 155, 148, 204, 176, 183, 190, 197};

    private static final short[] extraIcons = {210, 209, 208, 207, 215, 211, 212, 213, 214};
    private static int rowHeight = 36;

    private int counter;

    private int collisionCooldown;

    private static short[] sinTable;

    private static int clipHeight;

    /**
     * This is 20.0, with 65536 as 1.0.
     */
    private static int boostLimit = 1310720;

    private static int levelCount = 11;

    private static int horizonRows = 14;

    private static int gearCount = 2;
    private static final int halfScale = FixedMath.div(65536, FixedMath.mul(131, 4194304));

    /**
     * 64.0 divided by 10.0 gives 6.4 (about 419430), with 65536 as 1.0.
     */
    private static final int clampLimit = FixedMath.div(4194304, 655360);
    private static int frameTick;

    private static final short[] bottomTable = {77, 76, 75, 74, 73, 72, 71, 70};

    private int[] flagBuffer;

    private int offsetX;

    private int offsetY;

    private int offsetZ;

    private short[] frameB;

    private int[] bonusTable;

    private Image backgroundImage;

    private int brakeInput = 0;

    private int bonusCount = 0;

    private int comboCount = 0;

    private int crashTimer = 0;

    private int[] curvePoints = null;

    private short[] frameA;

    private int boardTop;

    private int cellX;
    private int cellY;

    private int cursorX;

    private int bumpCount;

    private int boostCooldown = 0;

    private int scrollPos = 0;

    private Animation currentEffect;

    private Animation arrowSprite;

    private Animation dustEffect;
    private static int clipX;

    private static int clipY;

    private static int clipWidth;

    private static int boundHeight;
    private static int baseSpeed;

    private int hasCheckpoint;

    private int frameTicks;

    private boolean crashed;

    private int gameMode;

    private int[] bestSplits;

    private Car car;

    private Car[] carList;

    private int[][] cellCounts;
    private Car[] cars;

    private int autoGear;

    private byte cursorIndex;

    private int weatherTimer;
    private int steerValue;
    private int throttleValue;

    private Grid cameraRig;

    private short eventScanStep;

    private boolean brakeRequested;

    private boolean inputSeen;

    private byte carState;

    private Animation crashEffect;

    private int checkpointTimer;

    private int startTime;

    private int endTime;

    private boolean dirtyFlag;

    private final TextBuffer primaryText;
    private final TextBuffer rpmMeter;
    private int raceCount;

    private int distance2;

    private boolean isPlayerCrashed;

    private static final TextBuffer placeholderText = new TextBuffer("XXX");

    private int hideDelay;

    private boolean hidden;

    // Draws cars and queued events interleaved, ordered by depth.
    private void paintSprites(Graphics g) {
        // Cars and queued events sit in two ring buffers. Both are walked backwards from their
        // heads and merged by depth. A head below zero means that ring has nothing to draw.
        int carsLeft = 0;
        int nextSortedCarIndex = brakeInput;
        int whistlesLeft = 0;
        int nextSortedWhistleIndex = crashTimer;
        int previousWheelOffset = 0;

        final Car[] spritesToRender = cars;

        g.setClip(clipX, clipY, clipWidth, clipHeight);

        if (brakeInput >= 0) {
            // This counts from tail to head. When head equals tail the count is zero, which wraps
            // to a full ring, so equal indices mean every car is queued, not none. Example with 30
            // cars, head 2, tail 5: 2 - 5 = -3, plus 30 gives 27.
            carsLeft = brakeInput - bonusCount;
            if (carsLeft <= 0) {
                carsLeft += spritesToRender.length;
            }
        }
        if (crashTimer >= 0) {
            // The event ring has a fixed size of 100, so cellCounts needs at least 100 rows, each
            // with a depth value in column 6.
            whistlesLeft = crashTimer - comboCount;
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

                // While both rings hold items, a car goes first only if its getBrakeInput() is
                // strictly greater than the event's depth. On a tie the event is drawn first.
                int lateralPosition = cellCounts[nextSortedWhistleIndex][6];

                k = (spritesToRender[nextSortedCarIndex].getBrakeInput() > lateralPosition) ? 1 : 0;
            } else {

                // Only one ring still has items, so take from that one.
                k = (whistlesLeft > 0) ? 0 : 1;
            }

            if (k != 0) {
                carToDraw = spritesToRender[nextSortedCarIndex];
                --carsLeft;
                --nextSortedCarIndex;
                // Step back around the ring instead of running below index 0.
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
                // The clip is reset only when the clutch value differs from the previous car's,
                // and its height shrinks by that amount. Events drawn afterwards keep the last
                // car's clip.
                if (previousWheelOffset != carToDraw.getClutchInput()) {
                    previousWheelOffset = carToDraw.getClutchInput();
                    g.setClip(clipX, clipY, clipWidth, clipHeight - previousWheelOffset);
                }


                if (k == 0) {
                    continue;
                }

                // Inactive or non-horning cars still use up their ring slot but are not drawn.
                if (!carToDraw.isActive()) {
                    continue;
                }


                if (!carToDraw.isHorning()) {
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

    /**
     * Maps a signed offset to one of nine bands, 0 to 8, with 4 as the centre. This needs 0 <=
     * boardTop <= cellX <= cellY <= cursorX. Negative bounds are exclusive and positive ones
     * inclusive. With boardTop 10 and cellX 20, both -10 and 10 give 4, 11 gives 5 and -11 gives
     * 3.
     */
    private int bucketOf(int value) {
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

    /**
     * Larger values map to lower buckets, 0 to 7, and every threshold is exclusive. So 274006
     * gives 2, 274007 gives 1, and anything at or below 61800 gives 7.
     */
    private int sizeBucket(int slot) {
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

    /**
     * Returns the bonusTable value for the segment under the player. Over the last 327680 (5.0,
     * with 65536 as 1.0) before the segment ends, it eases toward the next segment's value.
     * bonusTable needs one entry per Grid segment.
     */
    private int interpolatedPos() {
        Grid t = cameraRig;
        int brakeInput = car.getTrackPosition();
        int segIdx = t.indexAt(brakeInput);

        int segEnd;
        int[] bonusTable = this.bonusTable;

        int nIdx = segIdx + 1;

        if (nIdx == t.size()) {
            segEnd = t.totalLength();
        } else {
            segEnd = t.positionAt(nIdx);
        }

        int delta = segEnd - brakeInput;


        // More than 5.0 from the segment end, the segment's value is used unchanged.
        if (delta > 327680) {
            return bonusTable[segIdx];
        }

        int segWidth;

        // The last segment blends toward entry 0, because the track closes into a loop.
        if (segIdx == t.size() - 1) {
            segWidth = bonusTable[0] - bonusTable[segIdx];
        } else {
            segWidth = bonusTable[segIdx + 1] - bonusTable[segIdx];
        }

        // Example: with 2.0 left (131072), frac is (5.0 - 2.0) / 5.0 = 0.6, so the result lies 60%
        // of the way to the next value. At the boundary it reaches the full next value.
        int frac = FixedMath.div(327680 - delta, 327680);
        int offset = FixedMath.mul(segWidth, frac);
        return bonusTable[segIdx] + offset;
    }

    /**
     * Forward distance along the closed track from cumulative to next. Both must lie within
     * 0..totalLength. Example with length 1000: from 900 to 100 gives -800 + 1000 = 200.
     */
    private int wrapDistance(int cumulative, int next) {
        int distance = next - cumulative;
        if (distance < 0) {
            distance += cameraRig.totalLength();
        }
        return distance;
    }

    /**
     * Scans only the first 30 cars, so cars must hold at least 30 entries. It keeps the largest
     * forward gap from boostCooldown that does not exceed curvePoints[0]. Because the test is >=,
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

        refPos = boostCooldown;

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

    /**
     * Plays cue 48 at most once, because crashed latches true. Mode 7, restricted modes or a flag
     * that is already set do nothing.
     */
    private void queueDirty() {
        if (gameMode == 7 || scene.isRestricted(gameMode) || crashed) {
            return;
        }
        crashed = true;
        camera.playCue(48);
    }

    public void onKeyPress(int key) {
        GameCanvas canvas = this.scene;


        // Pending input is cleared before any key is handled, including keys with no case.
        timer.clear();

        switch (key) {
            case 36:
                leaveRace();
                canvas.showMenu();
                break;
            case 39:
                // Every car's engine is turned off before the crash effect starts.
                for (int i = carList.length - 1; i >= 0; i--) {
                    carList[i].setEngineOn(false);
                }


                carState = 0;
                checkpointTimer = 0;
                crashEffect.start(226, 16);
                queueDirty();
                break;
            case 40:
                camera.playCue(37);
                resetRace();
                break;
            case 41:
                setFlags(131072);
                queueDirty();
                break;
            case 42:
                isPlayerCrashed = false;
                pushSettings();
                resetControls();

                if (gameMode == 6) {
                    showMessageId(243, true);
                }
                break;
            case 43:
                isPlayerCrashed = false;
                pushSettings();
                resetControls();

                if (gameMode == 5) {
                    showMessageId(242, true);
                } else if (gameMode == 2) {
                    showMessageId(235, true);
                }
                break;
            case 44:
                // This is set before pushSettings, so message 146 reads blank after this outcome.
                isPlayerCrashed = true;
                pushSettings();
                resetControls();
                showMessageId(230, true);
                scene.tryAwardTrophy(2097152, 1);
                break;
            case 45:
            case 46:
            case 47:
                hideHud();
                break;
        }

    }

    public void onKeyRelease(int key) {
        // The HUD is hidden only when at most one key remains counted.
        int keyCount = camera.getCount();
        setHidden(keyCount <= 1);
    }

    public void onPointerPress(int key) {
        int k = camera.mapKey(key);
        switch (k) {
            case 19:
            // These three mapped keys deactivate the camera. Every other key activates it.
            case 24:
            case 35:


                camera.setActive(false);
                return;
        }


        camera.setActive(true);
    }

    public void onPointerRelease(int key) {
        int index;

        index = camera.findKeyIndex(key);
        if (index != -1) {
            setHidden(false);
        }

        if (key == 51) {
            inputSeen = true;
        }
    }

    public void onEvent(int key) {
    }

    public void onCommand(int key) {
    }

    public int resolveKey(int key) {
        switch (key) {
            case 36:
                return -4;
            case 37:
            case 39:
            case 41:
                return -1;
            // Key 51 yields -1 once per brakeRequested, and the flag is cleared here. Later
            // presses fall through to -2.
            case 51:
                if (brakeRequested) {
                    brakeRequested = false;
                    return -1;
                }

                break;
        }

        return -2;
    }

    public int resolveAction(int key) {
        // A lock overrides every key.
        if (camera.isLocked()) {
            return -5;
        }
        switch (key) {
            case 37:
            case 39:
            case 41:
            case 54:
            case 55:
                return -1;
        }

        return -3;
    }

    public boolean isConsumed(int key) {
        return false;
    }

    public void onSkip(int key) {
    }

    public void onSelect(int key) {
        setHidden(true);
    }

    private TextBuffer buildPrimaryLabel(TextBuffer s) {
        SceneInput im = timer;
        int field = -1;

        // Any key other than 54, 55 or 56 asks textFor for -1. The only caller shown reaches this
        // method only for those three keys. s is not written; the looked-up text is returned.
        switch (camera.currentKey()) {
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

        return im.textFor(field);
    }

    private TextBuffer buildSecondaryLabel(TextBuffer s) {
        SceneInput im = timer;


        switch (camera.currentKey()) {
            case 54:
            case 55:
                return im.textFor(204);

            case 56:
                return im.textFor(47);
        }


        // Keys without their own text fall back to the shared "XXX" buffer.
        return placeholderText;
    }

    public TextBuffer buildMessageText(int id) {
        SceneInput im = timer;
        TextBuffer s;
        s = im.newBuffer();

        if (id == 101) {
            TextBuffer buf;
            int oh;
            oh = car.getTrackPart();
            oh >>= 12;
            im.appendNumber(oh);
            s.append(" ");

            if (scene.isSubtitlesOn()) {
                buf = timer.textFor(219);
                im.appendText(buf);
            } else {
                buf = timer.textFor(220);
                im.appendText(buf);
            }

        } else if (id == 103) {
            return buildHeaderText(s);
        } else if (id == 168) {

            switch (gameMode) {
                case MODE_CAREER:
                    int perc;
                    perc = getPlayerSpeedRatio();
                    // A percentage from a fixed-point ratio, truncated. Example: 0.755 (49480)
                    // times 100.0 is 75.5, and the shift leaves 75.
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
                s = scene.describeStars(computeTierLevel(), s);
            }
        } else if (id == 104) {
            im.appendNumber(steerValue + throttleValue);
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
                // shows only when automatic is on; in mode 7, only once hasCheckpoint exceeds 23.
                // A count of zero or less shows nothing.
                if ((gameMode == 7 || !scene.isAutomatic()) && (gameMode != 7 || hasCheckpoint <= 23)) {
                    s.append("");
                } else if (endTime > 0) {
                    s.append("x");
                    s.append(endTime);
                } else {
                    s.append("");
                }


            } else if (id == 158) {
                if ((gameMode == 7 || !scene.isAutomatic()) && (gameMode != 7 || hasCheckpoint <= 23)) {
                    s.append("");
                } else if (startTime > 0) {
                    s.append("x");
                    s.append(startTime);
                } else {
                    s.append("");
                }


            } else if (id == 140) {
                return s.append(timer.textFor(194));

            } else if (id == 147) {


                scene.appendValue(computeDisplayTime(), 0, s);

            } else if (id == 141) {
                return s.append(timer.textFor(193));

            } else if (id == 148) {


                byte noStars;
                noStars = computeTierLevel();

                // Tiers 3, 2 and 1 have their own text. 0, -1 and any other value use text 6.
                if (noStars == 3) {
                    s = timer.textFor(120);
                } else if (noStars == 2) {
                    s = timer.textFor(119);
                } else if (noStars == 1) {
                    s = timer.textFor(118);
                } else {
                    s = timer.textFor(6);
                }


            } else if (id == 142) {


                // Mode values outside 0 to 6, such as 7, append nothing.
                switch (gameMode) {
                    case MODE_CAREER:
                    case MODE_AVOID:
                    case MODE_TOURNAMENT:
                    case MODE_ESCAPE:
                    case MODE_BOSS:
                    case MODE_RIVAL:
                        s.append(timer.textFor(187));
                        break;
                    case MODE_SPEED:
                        s.append(timer.textFor(188));
                        break;
                }

            } else if (id == 149) {

                switch (gameMode) {
                    case MODE_CAREER:
                    case MODE_AVOID:
                    case MODE_TOURNAMENT:
                    case MODE_ESCAPE:
                    case MODE_BOSS:
                    case MODE_RIVAL:
                        int pos = car.getPrevPosition();
                        pos >>= 12;
                        pos = scene.formatSeconds(pos);
                        im.appendNumber(pos);
                        im.append(" ");
                        if (scene.isSubtitlesOn()) {
                            s.append(timer.textFor(219));
                        } else {
                            s.append(timer.textFor(220));
                        }

                        break;
                    case MODE_SPEED: {
                        TextBuffer diffText;
                        diffText = timer.newBuffer();
                        int[] bestSplits;
                        bestSplits = this.bestSplits;
                        int mValue;
                        mValue = sumItemWidths();
                        mValue = scene.formatSeconds(mValue);
                        scene.writeTime(mValue, false, diffText);
                        s.append(diffText);
                        s.append(" ");
                        if (scene.isSubtitlesOn()) {
                            s.append(timer.textFor(219));
                        } else {
                            s.append(timer.textFor(220));
                        }
                    }
                    break;
                }

            } else if (id == 143) {


                switch (gameMode) {
                    case MODE_AVOID:
                    case MODE_TOURNAMENT:
                        s.append(timer.textFor(176));
                        break;
                    default:

                        s.append("");
                        break;
                }

            } else if (id == 150) {


                switch (gameMode) {
                    case MODE_AVOID:
                    case MODE_TOURNAMENT:
                        scene.appendValue(autoGear, 0, s);
                        break;
                    default:

                        s.append("");
                        break;
                }
            } else if (id == 144) {


                switch (gameMode) {
                    case MODE_CAREER:
                    case MODE_AVOID:
                    case MODE_SPEED:
                    case MODE_TOURNAMENT:
                    case MODE_ESCAPE:
                        s.append(timer.textFor(185));
                        break;
                    case MODE_BOSS:
                    case MODE_RIVAL:
                        s.append(timer.textFor(186));
                        break;
                }

            } else if (id == 151) {


                switch (gameMode) {
                    case MODE_CAREER:
                    case MODE_AVOID:
                    case MODE_SPEED:
                    case MODE_TOURNAMENT:
                    case MODE_ESCAPE:
                    case MODE_BOSS:
                    case MODE_RIVAL:
                        scene.appendCount(distance2, s);
                        break;
                    default:

                        break;
                }

            } else if (id == 145) {


                switch (gameMode) {
                    case MODE_CAREER:
                    case MODE_AVOID:
                    case MODE_SPEED:
                    case MODE_TOURNAMENT:
                    case MODE_ESCAPE:
                    case MODE_BOSS:
                    case MODE_RIVAL:
                        s.append(timer.textFor(184));
                        break;
                }

            } else if (id == 152) {


                switch (gameMode) {
                    case MODE_CAREER:
                    case MODE_AVOID:
                    case MODE_SPEED:
                    case MODE_TOURNAMENT:
                    case MODE_ESCAPE:
                    case MODE_BOSS:
                    case MODE_RIVAL:
                        scene.appendCount(raceCount, s);
                        break;
                    default:

                        break;
                }

            } else if (id == 146) {


                // Blank once the player has crashed out through key 44.
                if (isPlayerCrashed) {
                    return s.append("");
                }
                // Modes 4 and 6 check only the star cap. The other listed modes also show the
                // message when the selected car is below the owned limit.
                switch (gameMode) {
                    case MODE_CAREER:
                    case MODE_AVOID:
                    case MODE_SPEED:
                    case MODE_TOURNAMENT:
                    case MODE_BOSS:
                        if (scene.getCarStars(scene.currentCarIndex()) > scene.starCap) {
                            return s.append(timer.textFor(183));
                        } else if (scene.selectedCar(scene.currentCarIndex()) < scene.ownedLimit) {
                            return s.append(timer.textFor(183));
                        }
                        break;
                    case MODE_ESCAPE:
                    case MODE_RIVAL:
                        if (scene.getCarStars(scene.currentCarIndex()) > scene.starCap) {
                            return s.append(timer.textFor(183));
                        }
                        break;
                }
                return s.append("");
            } else if (id == 159) {

                if (computeTierLevel() == -1) {
                    s.append(timer.textFor(191));
                } else {
                    s.append(timer.textFor(192));
                }
            } else {
                s = buildCodeText(id, s);
            }
        }
        return s;
    }

    private TextBuffer buildCodeText(int id, TextBuffer s) {
        SceneInput im = timer;
        switch (id) {
            case 67:
                s = scene.ownedCars(carIndex, s);
                return s;

            case 86:
                int gearCount = car.getGearCount();
                switch (gearCount) {
                    case 0:
                        im.appendCode(178);
                        break;
                    case 1:
                        im.appendCode(179);
                        break;
                    case 2:
                        im.appendCode(180);
                        break;
                    // Gear counts 0 to 2 use fixed codes. Higher counts show one more, so 3
                    // appears as 4.
                    default:
                        im.appendNumber(gearCount + 1);
                        break;
                }
                return s;
            case 66:
                return timer.appendName(s);
            case 109:
            case 97:
                if (hasCheckpoint != 0) {
                    im.appendCode(78);
                }
                break;

            // The default label sits in the middle of the switch, but Java still matches the cases
            // below it. Only ids not listed anywhere reach describeFeature.
            default:
                return scene.describeFeature(id, s);


            case 113:
                if (camera.currentKey() == 48) {
                    im.appendCode(78);
                } else {
                    s = buildSecondaryLabel(s);
                }
                break;

            case 112:
                if (camera.currentKey() == 48) {
                    im.appendCode(getStateIcon());
                } else if (camera.currentKey() == 54 || camera.currentKey() == 55 || camera.currentKey() == 56) {
                    s = buildPrimaryLabel(s);
                }
                break;

            case 108:
                if (gameMode == 7) {
                    s = im.textFor(213);
                } else {
                    s = im.textFor(47);
                }
                return s;

            case 88:
                s = im.textFor(194);
                return s;

            case 100:
                GameCanvas cv = this.scene;
                byte score = getThrottleCode();
                GameCanvas.drawBadge(score, s);
                break;

            case 110:
            case 96:
                if (hasCheckpoint != 0) {
                    im.appendCode(getStateIcon());
                }
                break;
            case 92:
                im.appendNumber(weatherTimer);
                break;

            case 89:
                GameCanvas cv2 = this.scene;
                if (cv2.isHudVisible()) {
                    int raceCount = this.raceCount;
                    cv2.appendCount(raceCount, s);
                }
                break;

            case 93:
                this.scene.appendGear(autoGear, s);
                break;

        }
        return s;
    }

    private void pushSettings() {
        if (scene.isHudVisible()) {
            scene.tryAwardTrophy(1048576, scene.raceLosses());
        }


        // Lap and race trophies are not pushed during a lockout. The loss trophy depends only on
        // the HUD being visible.
        if (!scene.isInLockout()) {
            scene.tryAwardTrophy(128, car.getLapCount());
            scene.tryAwardTrophy(262144, car.getRaceCount());
        }
    }

    /**
     * Every call restarts hideDelay at 600, whether hiding or showing.
     */
    private void setHidden(boolean hide) {
        hideDelay = 600;
        hidden = hide;
    }

    public int canRunCommand(int key) {
        int currentKey = camera.currentKey();

        // Returns -1 to block the command and 0 to allow it.
        switch (key) {
            case 18:

                if (!timer.canMove(-1)) {
                    return -1;
                }
                break;
            case 19:

                if (!timer.canMove(1)) {
                    return -1;
                }
                break;
            case 21:

                // Command 21 is allowed only while the current key is 41, 39 or 49.
                if (currentKey != 41) {

                    if (currentKey != 39) {

                        if (currentKey != 49) {
                            return -1;
                        }
                    }
                }
                break;
            case 26:

                // Command 26 needs both a mode other than 7 and a visible HUD.
                if (gameMode != 7) {
                    if (scene.isHudVisible()) {
                        break;
                    }
                }
                return -1;
            case 25:

                if (gameMode == 7) {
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
        switch (type) {
            case DRAW_PREVIEW:
                // Converts corner coordinates to width and height. Example: x 10 and col 50 give
                // width 40.
                drawPreview(g, x, y, col - x, row - y);
                break;

            case DRAW_LABELS:
                timer.drawFrame(x, y, col, row, 26);
                break;
        }
    }

    public void drawAt(Graphics g, int anchor, int x, int y) {
        switch (anchor) {
            case VIEW_MINIMAP:
                paintOverlay(g);
                break;

            case VIEW_COIN:
                scene.drawBackground(g, true);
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

            // The item cursor is drawn only in speed mode.
            case VIEW_ITEM_CURSOR:
                if (gameMode == MODE_SPEED) {
                    drawItemCursor(g, x, y);
                }
                break;

            case VIEW_NITRO:
                // The item list is drawn only in tournament mode.
                switch (gameMode) {
                    case MODE_TOURNAMENT:
                        drawItemList(g, x, y);
                        break;
                }

                break;

            case 18:
                drawCursorIcon(g, x, y);
                break;

            case 20:

                // Keep this condition in step with messages 157 and 158, which use the same one.
                if (gameMode != 7 && scene.isAutomatic() || gameMode == 7 && hasCheckpoint > 23) {
                    SpriteAnimData.drawFrame(g, 278, 0, x, y);
                }
                break;

            case 21:

                if (gameMode != 7 && scene.isAutomatic() || gameMode == 7 && hasCheckpoint > 23) {
                    SpriteAnimData.drawFrame(g, 261, 0, x, y);
                }
                break;

            case 23:
                switch (gameMode) {
                    case MODE_CAREER:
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

    public boolean isVisible(int id) {
        switch (id) {
            case 19:
                return false;
        }

        return true;
    }

    public void setParam(int id, short value) {
        GameCanvas cv = this.scene;

        switch (id) {
            case 44:
                playBeep();
                break;

            case 45:
                boolean flag;
                flag = canSteer();

                // If steering is not possible now, key 55 is queued instead of restarting.
                if (flag) {
                    restartRace();
                } else {
                    camera.queueKey(55);

                }
                break;
            case 46:
                cv.frameDrawn();
                restartRace();
                break;

            case 7:
                timer.moveCursor(1);
                break;

            case 8:
                timer.moveCursor(-1);
                break;

            case 14:
                cv.resetGame();
                setHidden(false);
                break;

            case 15:
                flag = cv.isDemo();
                cv.setDemoMode(!flag);
                setHidden(false);
                break;

            case 16:
                flag = cv.isVibrationOn();
                cv.setVibration(!flag);
                setHidden(false);
                break;
        }

    }

}
