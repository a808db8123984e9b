package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PursuitGame extends AbstractScene
{

    private int eventTicks;
    private int lastEvent;
    private int actionCount;
    private int gearValue;
    private int penaltyValue;
    private int negativeEvents;
    private int[] angleBuf;
    private int[] spriteOffset;
    private int[] projectionTable;
    private int energy;
    private int[] scrollY;
    private static final int[] tmpA = new int[4];
    private static final int[] tmpB = new int[4];
    private static int sliceHeight = 36;
    private static int clipHeight;
    private static int boostThreshold = 0xe0000;
    private static int speedCap = 0x140000;
    private static int brakeLimit = 0x25b30;
    private static int accelLimit = 0x57f6f;
    private static int shadeRows = 11;
    private static int shadeCols = 14;
    private static int spriteStep = 2;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int horizonOffset;
    private static short sinTable[];
    private static short segmentWidth[];
    private static short segmentRight[];
    private static short segmentLeft[];
    /**
     * These nine-entry tables are indexed by boardLeft (0 to 8). A -1 entry means no frame.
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
    private static final short frameRowsA[] = {
        170, 163, 156, 149, 205, 177, 184, 191, 198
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
    /**
     * Three rows of six 0xRRGGBB sky colours, one row per car class, listed bottom band first.
     */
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
    private int blinkTimer;
    private int rightSpanLimit;
    private int leftSpanLimit;
    private int boardLeft;
    private int frameIndex2;
    private int boostLevel;
    private boolean crashed;
    private int boostValue;
    private int gameMode;
    private Car car;
    private Car cars[];
    private int carX;
    private int popupTimer;
    private Scene cameraRig;
    private int cameraPos;
    private int targetSpeed;
    private int currentSpeed;
    private int cameraX;
    private final int screenWidth;
    private final int screenHeight;
    private Image backImage;
    private int backScroll;
    private Image frontImage;
    private int frontScroll;
    private int comboCount;
    private int crashTimer;
    private int bonusCount;
    private int rightCarIndex;
    private Indicator engineSound;
    private Image backgroundImage;
    private int cameraDepth;
    private short frameA[];
    private short frameB[];
    private int posX2;
    private int stripeRows;
    private short trackHeights[];
    private int drawY2[];
    private Indicator driftTimer;
    private Indicator arrowSprite;
    private short courseFlagA;
    private short courseFlagB;
    private Indicator dustSprite;
    private Indicator exhaustEffect;
    private int bumpCount;
    private boolean flashing;
    private int boostTimer;
    private Indicator hintIndicator;
    private int flagBuffer[];
    private Indicator overlayIndicator;
    private TextLine cancelText;
    private int pendingRender;
    private Indicator brakeSound;
    private Indicator dustEffect;
    private int curvePoints[] = null;
    private int segmentIndex;
    private int selectedSegment = -1;
    private int trackPosition;
    private int stageIndex;
    private int viewOrigin[];

    public void handleAction(int i)
    {
        applyAction(i, 0);
    }

    public void applyAction(int i, int j)
    {
        int k = 0;
        int l = 0;
        int i1 = 0;
        boolean flag = false;
        switch(i)
        {
        default:
            break;

        case 1: // '\001'
            if(scene.isAutomatic())
            {
                l = -10;
                i1 = 233;
            } else
            {
                k = 0xa0000;
                l = 10;
                i1 = 233;
            }
            break;

        case 2: // '\002'
            int j1 = scene.getBestSpeed(j);
            if(scene.isAutomatic())
            {
                l = -j1;
                i1 = 252;
            } else
            {
                k = 0x50000;
                l = j1;
                i1 = 253;
            }
            actionCount++;
            scene.tryAwardTrophy(0x800000, 1);
            break;

        case 3: // '\003'
            if(!scene.isAutomatic())
            {
                k = 0x140000;
                l = 50;
                i1 = 237;
            } else
            {
                l = -50;
                i1 = 255;
            }
            break;

        // When the car is in a turn, action 4 does nothing and awards no trophy. Otherwise it
        // falls through into case 6, which sets the manual values.
        case 4: // '\004'
            if(car.isInTurn())
                break;
            if(scene.isAutomatic())
            {
                l = -20;
                k = 0;
                i1 = 255;
            }
            scene.tryAwardTrophy(4, 1);
            // fall through

        case 6: // '\006'
            if(!scene.isAutomatic())
            {
                // Codes 3, 4 and 5 keep l as set above. For case 6 that is 0, so only the message
                // is prepared.
                switch(j)
                {
                default:
                    break;

                case 0: // '\0'
                case 1: // '\001'
                case 2: // '\002'
                case 6: // '\006'
                    l = 20;
                    break;

                case 7: // '\007'
                    l = 0;
                    break;

                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                    break;
                }
                i1 = 251;
                flag = true;
            }
            break;

        case 5: // '\005'
            if(!scene.isAutomatic())
            {
                k = 0x320000;
                l = 500;
                i1 = 239;
            } else
            {
                l = -500;
                i1 = 255;
            }
            break;

        case 7: // '\007'
            if(scene.isAutomatic())
            {
                l = 0;
                k += 0x640000;
                i1 = 230;
            }
            scene.tryAwardTrophy(0x400, 1);
            break;
        }
        // Boost is granted only when canAct() allows it. energy is charged the granted amount,
        // which is 0 when refused. boostLevel is capped at 0x640000, and the blink restarts only
        // when the level actually changes.
        if(k != 0)
        {
            if(!canAct())
                k = 0;
            int k1 = boostLevel + k;
            energy -= k;
            if(k1 > 0x640000)
                k1 = 0x640000;
            if(k1 != boostLevel)
            {
                blinkTimer = 1000;
                boostLevel = k1;
            }
            // A boost with no travel change shows its message immediately. Otherwise the message
            // is only queued as text below.
            if(l == 0)
                showMessageId(i1, true);
        }
        // Both branches add the same travel. Only the second builds cancelText, so manual actions
        // 4 and 6 show no text while boostValue is 2.
        if(l != 0)
            if(boostValue == 2 && flag)
            {
                addTravel(l);
            } else
            {
                addTravel(l);
                if(i1 != 0)
                {
                    cancelText = new TextLine("\\0");
                    cancelText = cancelText.append(timer.getItem(i1));
                }
            }
    }

    private void setPopup(Car car)
    {
        // Repeated hits on different cars step gearValue 1, 3, 5, and a hit at 5 resets it to 1.
        // Each new car restarts the 5000 timer.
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
            // Overshooting zero ends the popup and resets gearValue to its starting value of 1.
            if(popupTimer < 0)
            {
                nitroSprite = null;
                popupTimer = 0;
                gearValue = 1;
            }
        }
    }

    private void recordEvent(int i, boolean flag, boolean flag1, boolean flag2)
    {
        int j = eventTicks;
        // A new event id resets all counters before counting. Id 0 only resets.
        if(i != lastEvent)
        {
            lastEvent = i;
            eventTicks = 0;
            penaltyValue = 0;
            negativeEvents = 0;
        }
        if(i == 0)
            return;
        if(flag2 || flag1)
            eventTicks = -1;
        if(flag)
            penaltyValue++;
        else
            negativeEvents++;
    }

    private final int computeDisplayTime()
    {
        Car car1 = car;
        // In mode 2, stage 0 shows bonus time only and a finished car shows base time only. Every
        // other case shows base plus bonus.
        return gameMode != 2 ? car1.getBaseTime() + car1.getBonusTime() : car1.getStage() == 0 ? car1.getBonusTime() : !car1.isFinished() ? car1.getBaseTime() + car1.getBonusTime() : car1.getBaseTime();
    }

    private void renderFrame(Graphics graphics)
    {
        GameCanvas scene = this.scene;
        // The skyline, track and sprites are clipped to the play area. Their order sets the
        // overdraw, and the clip is widened again afterwards so later drawing is not cut.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        updateTrackPosition();
        drawSkyline(graphics);
        GameCanvas.markFrame();
        drawTrack(graphics);
        GameCanvas.logSection("renderTrack");
        GameCanvas.markFrame();
        paintSprites(graphics);
        GameCanvas.logSection("renderDrawList");
        if(camera.getMode() == 41 || camera.getMode() == 49)
            drawHints(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    private void drawColorBands(Graphics graphics, int ai[], int i, int j, int k, int l)
    {
        // Colours are packed 0xRRGGBB. With six colours the bands are 3, 6, 12, 24, 48 and 96 rows
        // tall, 189 rows in all, going up from row l - 3.
        int i1 = ai.length;
        int j1 = 3;
        int k1 = l - j1;
        // each band is twice as tall as the one below it
        for(int l1 = 0; l1 < i1; l1++)
        {
            graphics.setColor((ai[l1] & 0xff0000) >> 16, (ai[l1] & 0xff00) >> 8, ai[l1] & 0xff);
            graphics.fillRect(i, k1, k, j1);
            k1 -= j1 <<= 1;
        }

        // The last colour is repeated as a 192-row band to fill above the steps.
        graphics.fillRect(i, k1, k, j1);
    }

    private void drawSkyline(Graphics graphics)
    {
        Image image = backImage;
        int i = image.getWidth();
        int j = image.getHeight();
        // The horizon row sits 64 rows above the clip bottom, moved by the camera position; adding
        // 32768 before the shift rounds it to whole rows. It is then kept at least as low as the
        // highest scrollY row.
        int k = (clipY + clipHeight) - 64 + (MathUtil.mul(cameraPos - 0x10000, 0x200000) + 32768 >> 16);
        int l = 0;
        int ai[] = scrollY;
        for(int k1 = 0; k1 < carX; k1++)
            if(ai[k1] > l)
                l = ai[k1];

        if(k < clipHeight - l)
            k = clipHeight - l;
        int i1 = k - j;
        // Colour bands are drawn only when there is sky space above the backdrop, using the
        // palette row for the car class.
        if(i1 > clipY)
        {
            byte byte0 = scene.getCarClass();
            drawColorBands(graphics, palette[byte0], 0, clipY, clipWidth, i1 - clipY);
        }
        int j1;
        // The scroll offset is brought into 0..width-1 so the tiling loop starts inside the image.
        for(j1 = (backScroll >> 16) - viewOrigin[0]; j1 < 0; j1 += i);
        for(; j1 >= i; j1 -= i);
        int l1 = 0;
        // Anchor 36 is BOTTOM|LEFT, so tiles hang from the horizon row. The first tile starts at
        // the offset and later tiles start at 0 until the clip width is covered.
        do
        {
            graphics.drawRegion(image, j1, 0, i - j1, j, 0, l1, k, 36);
            l1 += i - j1;
            j1 = 0;
        } while(l1 < clipWidth);
        Image image1 = frontImage;
        int i2 = image1.getWidth();
        int j2 = image1.getHeight();
        // The front layer is also bottom-anchored at the horizon row, so k2 is not used for
        // placement.
        int k2 = k - j2;
        for(j1 = (frontScroll >> 16) - viewOrigin[0]; j1 < 0; j1 += i2);
        for(; j1 >= i2; j1 -= i2);
        int l2 = 0;
        do
        {
            graphics.drawRegion(image1, j1, 0, i2 - j1, j2, 0, l2, k, 36);
            l2 += i2 - j1;
            j1 = 0;
        } while(l2 < clipWidth);
    }

    private void drawTrack(Graphics graphics)
    {
        int ai[] = null;
        int ai1[] = null;
        int i = 0;
        // While pendingRender trails frameIndex2, the car rotation is reset instead of recomputing
        // visible segments and scroll.
        if(pendingRender < frameIndex2)
        {
            resetCarRotation();
        } else
        {
            computeVisibleSegments();
            accumulateScroll();
        }
        // This draws the stripe runs recorded by the previous call, before this frame's
        // drawSliceRow calls start a new list.
        flushStripes(graphics);
        comboCount = nearestIndex();
        bonusCount = comboCount;
        crashTimer = findNextEvent();
        rightCarIndex = crashTimer;
        int l = car.getSpeed();
        l = MathUtil.mul(MathUtil.mul(l, sinTable[32] << 15) + 32768, 52428) >> 16;
        l = (viewOrigin[0] - l) + horizonOffset;
        int i1 = 0;
        int j1 = i1;
        ai = curvePoints;
        ai1 = scrollY;
        int ai2[] = angleBuf;
        int k1 = cameraRig.getStep();
        Image image = backgroundImage;
        int l1 = trackPosition;
        i = MathUtil.mul(l1, 78643);
        int ai3[] = projectionTable;
        // Rows are walked from the last scrollY entry down to 0. Each entry covers angleBuf[i2]
        // track segments spread over the rows between its height and the previous entry's height.
        // Entries with no segments are skipped.
        for(int i2 = carX - 1; i2 >= 0; i2--)
        {
            int k2 = ai2[i2];
            if(k2 <= 0)
                continue;
            int j2 = ai[j1];
            int l2 = 0;
            // curvePoints is read up to index 63. Beyond that the next point is taken as 0.
            if(j1 < 63)
                l2 = ai[j1 + 1];
            int j3 = ai1[i2];
            int i3 = 0;
            int l3;
            if(i2 > 0)
            {
                // i3 ends as the height of the lowest-index earlier entry that is taller than this
                // one, or 0 if there is none.
                for(l3 = i2 - 1; l3 >= 0; l3--)
                    if(ai1[l3] > ai1[i2])
                        i3 = ai1[l3];

            }
            j1 = i1;
            int k3 = 0;
            if(i2 > 0)
                k3 = ai1[i2 - 1];
            l3 = j3 - k3;
            int j4 = k2;
            int k4 = k2 << 1;
            int l4 = l3 << 1;
            int i5 = (clipY + clipHeight) - j3;
            int j5 = i5 + l3;
            // step rows against track segments like a line rasterizer
            if(l3 > 0)
            {
                if(k2 < l3)
                {
                    do
                    {
                        if(i5 >= j5)
                            break;
                        drawSliceRow(graphics, image, j1, i5, l2, l, k1, i, ai3);
                        if((j4 += k4) >= l4)
                        {
                            if(bonusCount >= 0)
                                advanceLeftIndex(j1, i5, l, l2, j2, i3, l1, ai3);
                            if(rightCarIndex >= 0)
                                advanceRightIndex(j1, i5, l, l2, j2, i3, l1, ai3);
                            j4 -= l4;
                            j1++;
                            j2 = l2;
                            if(j1 < 63)
                                l2 = ai[j1 + 1];
                            else
                                l2 = 0;
                        }
                        i5++;
                    } while(true);
                } else
                {
                    do
                    {
                        if(i5 >= j5)
                            break;
                        if(j1 >= segmentWidth.length)
                            j1 = segmentWidth.length - 1;
                        if((j4 += l4) > k4)
                        {
                            drawSliceRow(graphics, image, j1, i5, l2, l, k1, i, ai3);
                            i5++;
                            j4 -= k4;
                        }
                        if(bonusCount >= 0)
                            advanceLeftIndex(j1, i5, l, l2, j2, i3, l1, ai3);
                        if(rightCarIndex >= 0)
                            advanceRightIndex(j1, i5, l, l2, j2, i3, l1, ai3);
                        j1++;
                        j2 = l2;
                        if(j1 < 63)
                            l2 = ai[j1 + 1];
                        else
                            l2 = 0;
                    } while(true);
                }
            } else
            if(l3 < 0)
            {
                l4 = -l3;
                int i4 = l4 << 1;
                if(k2 < l4)
                {
                    do
                    {
                        if(i5 <= j5)
                            break;
                        if((j4 += k4) >= i4)
                        {
                            if(bonusCount >= 0)
                                advanceLeftIndex(j1, i5, l, l2, j2, i3, l1, ai3);
                            if(rightCarIndex >= 0)
                                advanceRightIndex(j1, i5, l, l2, j2, i3, l1, ai3);
                            j4 -= i4;
                            j1++;
                            j2 = l2;
                            if(j1 < 63)
                                l2 = ai[j1 + 1];
                            else
                                l2 = 0;
                        }
                        i5--;
                    } while(true);
                } else
                {
                    do
                    {
                        if(i5 <= j5)
                            break;
                        if((j4 += i4) > k4)
                        {
                            if(bonusCount >= 0)
                                advanceLeftIndex(j1, i5, l, l2, j2, i3, l1, ai3);
                            if(rightCarIndex >= 0)
                                advanceRightIndex(j1, i5, l, l2, j2, i3, l1, ai3);
                            i5--;
                            j4 -= k4;
                        }
                        j1++;
                        j2 = l2;
                        if(j1 < 63)
                            l2 = ai[j1 + 1];
                        else
                            l2 = 0;
                    } while(true);
                }
            } else
            if(l3 == 0)
            {
                for(l3 = j1 + k2; j1 < l3; j1++)
                    if(j1 < 63)
                        l2 = ai[j1 + 1];
                    else
                        l2 = 0;

                if(bonusCount >= 0)
                    advanceLeftIndex(j1, i5, l, l2, j2, i3, l1, ai3);
                if(rightCarIndex >= 0)
                    advanceRightIndex(j1, i5, l, l2, j2, i3, l1, ai3);
            }
            i1 += k2;
        }

    }

    private void drawSliceRow(Graphics graphics, Image image, int i, int j, int k, int l, int i1, int j1, 
            int ai[])
    {
        // The scroll position wraps once by the rig step. With a step of 0x40000 and a sum of
        // 0x50000, k1 becomes 0x10000, which sets bit 16 and selects the alternate band.
        int k1 = j1 + k;
        if(k1 > i1)
            k1 -= i1;
        int l1 = l + ai[i];
        short word0 = 0;
        stripeRows++;
        int i2 = cameraX;
        int j2;
        int k2;
        short word1;
        // alternate bands (bit 16 of the position) use the other colour and the mirrored rows
        if(((k1 >> 16) & 1) == 0)
        {
            j2 = rightSpanLimit;
            k2 = l1 - segmentWidth[i];
            word1 = sinTable[i];
        } else
        {
            // In the alternate band the slice row is mirrored, so index 10 reads row 53.
            int l2 = 63 - i;
            j2 = leftSpanLimit;
            k2 = l1 - segmentLeft[i];
            word0 = sinTable[l2];
            word1 = segmentRight[i];
            i = l2;
        }
        // Anchor 20 is TOP|LEFT. A zero-width slice is skipped.
        if(word1 > 0)
            graphics.drawRegion(image, word0, i, word1, 1, 0, k2, j, 20);
        // stripe list entries are {colour, top row, row count}
        int ai1[] = flagBuffer;
        // ai1[1] == -1 marks an empty list, so the first row only records where entry 0 starts.
        // After that, a colour change closes the current entry with its colour and row count and
        // writes the next entry's top row. flagBuffer needs room for posX2 + 2 entries of three
        // ints.
        if(ai1[1] == -1)
            ai1[1] = j;
        else
        if(j2 != i2)
        {
            l1 = posX2 * 3;
            ai1[l1 + 0] = i2;
            ai1[l1 + 2] = stripeRows;
            ai1[l1 + 1 + 3] = j;
            stripeRows = 0;
            posX2++;
        }
        cameraX = j2;
    }

    private void flushStripes(Graphics graphics)
    {
        int i = posX2;
        int ai[] = flagBuffer;
        for(int j = 0; j < i; j++)
        {
            int k = j * 3;
            int l = ai[k + 0];
            int i1 = ai[k + 1];
            int j1;
            if(j != i - 2)
                j1 = ai[k + 2];
            else
                j1 = (clipHeight - i1) - clipY;
            graphics.setColor(l);
            graphics.fillRect(clipX, i1, clipWidth, j1);
        }

        // Resetting ai[1] to -1 makes the next drawSliceRow open entry 0 again.
        posX2 = 0;
        stripeRows = 0;
        ai[1] = -1;
    }

    private void advanceLeftIndex(int i, int j, int k, int l, int i1, int j1, int k1, int ai[])
    {
        // This walks the cars backwards around the array from the saved index. Each active car
        // whose wrapped distance lies in (l, i1] is placed on screen row j. The walk stops at the
        // first car outside that range, or once every car has been visited.
        int l1 = bonusCount;
        int i2 = l1;
        Car acar[] = cars;
        int j2 = sinTable[i] << 15;
        int k2 = ai[i];
        int l2 = wrapDistance(k1, acar[i2].getTrackPosition());
        // A car farther away than the first curve point is not placed on any row.
        if(l2 >= curvePoints[0])
            return;
        do
        {
            if(l2 <= l || l2 > i1)
                break;
            Car car1 = acar[i2];
            if(car1.isActive())
            {
                car1.setSteerAngle(k + (MathUtil.mul(MathUtil.mul(car1.getSpeed(), j2), 52428) >> 16) + k2);
                car1.setSpinFlag(j);
                car1.setTimerD(l2);
                car1.setTimerU(j1);
            }
            if(--i2 < 0)
                i2 += acar.length;
            if(l1 == i2)
                break;
            l2 = wrapDistance(k1, acar[i2].getTrackPosition());
        } while(true);
        // The index is saved so that the next row resumes the walk where this one stopped.
        bonusCount = i2;
    }

    private void drawCar(Graphics graphics, Car car)
    {
        int i = car.getScreenX();
        int j = car.getScreenY();
        // Frames 90 and 91 are left to play. When turn frame A or B ends, the matching 90 or 91
        // follows. Otherwise A or B is chosen by the sign of the wrapped difference between
        // targetSpeed and currentSpeed.
        if(this.car.isInTurn())
        {
            int k = engineSound.getFrame();
            if(k == 90 || k == 91)
                ;
            else
            if(k == courseFlagA || k == courseFlagB)
            {
                if(!engineSound.isActive())
                {
                    int j1 = 90;
                    if(k == courseFlagA)
                        j1 = 90;
                    else
                        j1 = 91;
                    engineSound.setFrame(j1, 16);
                }
            } else
            {
                short word1;
                if(MathUtil.wrapAngle(targetSpeed - currentSpeed) < 0)
                    word1 = courseFlagA;
                else
                    word1 = courseFlagB;
                engineSound.setFrame(word1, 16);
            }
            engineSound.draw(graphics, i, j);
        } else
        {
            int l = boardLeft;
            // The hint is drawn under the car while flashing and for its first three loops, and
            // over the car after that (see below).
            if(hintIndicator.isActive() && flashing && hintIndicator.getLoopCount() < 3)
                hintIndicator.draw(graphics, bumpCount, boostTimer);
            engineSound.setFrame(frameA[l], 4);
            engineSound.draw(graphics, i, j);
            // Frames 0 and 8 have no exhaust layer. Exhaust is drawn only for demo cars.
            if(l != 0 && l != 8)
            {
                exhaustEffect.setFrame(frameB[l], 4);
                if(this.car.isDemo())
                    exhaustEffect.draw(graphics, i, j);
            }
            if(arrowSprite.isActive())
            {
                short word2 = iconIds[l];
                if(word2 == -1)
                    arrowSprite.setEnabled(false);
                else
                {
                    arrowSprite.setFrame(word2, 4);
                    arrowSprite.draw(graphics, i, j);
                }
            }
            if(dustEffect.isActive())
                dustEffect.draw(graphics, i, j);
            if(dustSprite.isActive())
            {
                short word3 = iconIds[l];
                dustSprite.setFrame(word3, 4);
                dustSprite.draw(graphics, i, j);
            }
            if(driftTimer != null && driftTimer.isActive())
            {
                short aword1[] = idleIcons;
                // Automatic mode always uses the level-3 table. Levels outside 0 to 3 keep
                // idleIcons.
                int k1 = scene.isAutomatic() ? 3 : scene.getCourseLevel();
                switch(k1)
                {
                case 0: // '\0'
                    aword1 = frameRowsA;
                    break;

                case 1: // '\001'
                    aword1 = greenIcons;
                    break;

                case 2: // '\002'
                    aword1 = warnIcons;
                    break;

                case 3: // '\003'
                    aword1 = idleIcons;
                    break;
                }
                driftTimer.setFrame(aword1[l], 4);
                driftTimer.draw(graphics, i, j);
            }
            if(overlayIndicator.isActive())
            {
                short word4 = lightIcons[l];
                if(word4 > -1)
                {
                    overlayIndicator.setFrame(word4, 4);
                    overlayIndicator.draw(graphics, i, j);
                }
            }
            if(brakeSound.isActive())
            {
                short word5 = extraIcons[l];
                if(word5 > -1)
                {
                    brakeSound.setFrame(word5, 4);
                    brakeSound.draw(graphics, i, j);
                }
            }
            if(hintIndicator.isActive() && !flashing || hintIndicator.getLoopCount() >= 3 && hintIndicator.isActive())
                hintIndicator.draw(graphics, bumpCount, boostTimer);
            Indicator indicator = this.car.getSiren();
            // The siren is drawn only when findAnchor finds an anchor for the current car frame,
            // offset by spriteOffset.
            if(indicator != null && indicator.isActive() && SpriteUtil.findAnchor(spriteOffset, engineSound.getFrame(), engineSound.getLoopCount(), 0))
                indicator.draw(graphics, this.car.getScreenX() + spriteOffset[0], this.car.getScreenY() + spriteOffset[1]);
        }
    }

    private void drawOpponent(Graphics graphics, Car car)
    {
        GameCanvas scene = this.scene;
        if(car.hasFlag(1))
        {
            int i = car.getModel();
            int j = sizeBucket(car.getDepth());
            short word0 = -1;
            // Kinds 7 and 9 take their sprite from the stars value instead of the car event.
            if(car.getKind() != 7 && car.getKind() != 9)
                word0 = scene.getCarEvent(i);
            else
                word0 = scene.getCarStarsValue(i);
            SpriteUtil.drawFrame(graphics, word0, j, car.getScreenX(), car.getScreenY());
            Indicator indicator = car.getSiren();
            if(indicator != null)
            {
                // Only model 3 shows its siren, and not in states 1 or 2. bottomTable is indexed
                // by the same size bucket as the car sprite.
                if(i != 3)
                    return;
                short word1 = bottomTable[j];
                int l = car.getState();
                if(l != 1 && l != 2)
                {
                    indicator.setFrame(word1, 4);
                    SpriteUtil.findAnchor(spriteOffset, word0, j, 0);
                    indicator.draw(graphics, car.getScreenX() + spriteOffset[0], car.getScreenY() + spriteOffset[1]);
                }
            }
        } else
        {
            boolean flag = car.isAlternate();
            short word2 = scene.getTrophyIcon(car.getKind(), flag);
            SpriteUtil.drawFrame(graphics, word2, sizeBucket(car.getDepth()), car.getScreenX(), car.getScreenY());
        }
    }

}
