package unnamed;

/**
 * Resolves car-to-car and car-to-obstacle contacts and the reactions that follow: pushes, bounces,
 * animations, shake and distance.
 */
public final class PursuitGame extends AbstractScene {

   private static final int[] coordBuf = new int[4];
   private static final int[] cornersY = new int[4];
   private static final int[] auxBuf = new int[4];
   private static final int[] laneSlots = new int[2];
   private static int rowHeight = 36;
   private static int clipHeight = 0;
   private static int brakeForce = 154416;
   private static int colorLimitRange = 360303;
   private static int levelCount = 11;
   private static int gearCount = 2;
   private int collisionCooldown;
   private static int frameTick = 0;
   private int elapsedTicks;
   private short[] frameA;
   private int cursorX;
   private int cursorY;
   private boolean flashing = false;
   private int boostTimer = 0;
   private int boostCooldown = 0;
   private Animation currentEffect;
   private static int clipX = 0;
   private static int clipY = 0;
   private static int clipWidth = 0;
   private static int boundHeight = 0;
   private static int baseSpeed;
   private int hasCheckpoint;
   private boolean bonusArmed;
   private Car copTarget;
   private Car currentItem;
   private int frameTicks;
   private boolean crashed;
   private int gameMode;
   private byte flagBits2;
   private SceneNode dashboard;
   private Camera camera2;
   private int[] carBoxA;
   private int[] carBoxB;
   private Car car;
   private Car[] carList;
   private int[][] cellCounts;
   private Car[] cars;
   private boolean isRunning;
   private boolean hitWall;
   private Grid cameraRig;
   private final int screenWidth;
   private final int screenHeight;
   private int cameraOffset;
   private int burnout;
   private boolean finished2;
   private int distance2;

   private void resolveCollisions() {
      GameCanvas game = this.scene;
      Car[] cars = this.cars;
      int count = cars.length;

      for (int index = 0; index < count; index++) {
         Car carA = cars[index];
         if (carA.isActive()) {
            // Step 1: car-car and car-obstacle footprint tests.
            if (!carA.hasFlag(16)) {
               int offset = 0;
               int checked = 0;

               // Checks at most three active cars after this one, wrapping past the end of the
               // array. Inactive cars do not count toward the three. The scan stops early once it
               // wraps back to index, so a list with fewer than four cars is never checked twice.
               while (checked < 3) {
                  int probe = index + offset + 1;
                  // Subtracting count once is enough, because offset never goes past count - 1
                  // before probe equals index. For example, with count 5 and index 4, offset 0
                  // probes car 0.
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
                           game.playCue(250);
                           this.cameraOffset = 500;
                        }

                        if (carB.hasFlag(16)) {
                           int otherType = carB.getCarTypeId();
                           // carA is not the player inside this expression, so an obstacle hit is
                           // dropped (accept 0) when play is not automatic and carA either lacks
                           // flag 1 or the obstacle is type 23 or 24. Dropped hits run no
                           // collision callbacks on either car.
                           accept =
                              !carA.isPlayer() && !game.isAutomatic() && (!carA.hasFlag(1) || carA.isPlayer() || otherType == 24 || otherType == 23) ? 0 : 1;
                           if (accept != 0) {
                              if (carB.getCarTypeId() == 24) {
                                 game.queueEvent(11);
                              } else {
                                 game.queueEvent(10);
                              }
                              this.handleObstacleCollision(carA, carB);
                           }
                        } else {
                           this.onCarCollision(carA, carB);
                           game.queueEvent(8);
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
               // leftDist and rightDist start at 0. A target that was already set before this scan
               // therefore never passes a "closer than" test, so it is kept and only the empty
               // side gets filled.
               if (carA.hasFlag(1) && carA.getNegLateral() < 196608 && (carA.getLeftTarget() == null || carA.getRightTarget() == null) && carA.hasFlag(14)) {
                  if (carA.getSteerTarget() == 0) {
                     int tries = 0;

                     // Unlike the three-car scans, this loop looks at every other car once. It
                     // stops early only when a flag-2 car already has a left target.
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
                     // Looks backwards for the first car with flag 1 that is ahead within range
                     // and lane. Only three flagged cars are tried.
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

               // Every active car gets exactly one updateColors call per pass, including obstacle
               // cars that skip both steps.
               carA.updateColors();
            } else {
               carA.updateColors();
            }
         }
      }

      // In mode 7 with checkpoint 32 or 34, a negative distance from copTarget to currentItem
      // counts as contact. It is resolved like an obstacle hit, followed by callbacks on both
      // cars.
      if (this.gameMode == 7 && (this.hasCheckpoint == 32 || this.hasCheckpoint == 34) && !this.finished2 && this.currentItem != null && this.copTarget.distanceTo(this.currentItem) < 0) {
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
         // position 393216 or more. In the same lane the positions add; in different lanes their
         // difference must also exceed 393216.
         if (carA.getPosition() < 393216) {
            return false;
         } else if (bodiesAligned(carA, carB)) {
            int zero = 0;
            int gap = Car.sameLane(carA, carB) ? carA.getPosition() + carB.getPosition() : Math.abs(carA.getPosition() - carB.getPosition());
            return gap > 393216;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   private boolean boxesOverlap(Car carA, Car carB) {
      if (!carA.canCollide() || !carB.canCollide()) {
         return false;
      } else if (carA.getNegLateral() > 196608 || carB.getNegLateral() > 196608) {
         return false;
      } else {
         int dist = carA.distanceTo(carB);
         // Only a non-negative distance passes, so each ordered pair is tested from carA's side
         // only.
         if (dist <= 58982 && dist >= 0) {
            if (Math.abs(carA.laneDistance(carB)) > 58982) {
               return false;
            } else {
               // carBoxA and carBoxB are shared buffers that every test overwrites, so the boxes
               // are only valid until the next call.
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
      // Elements 0 and 2 bound one axis and elements 1 and 3 the other. The bounds are inclusive,
      // so boxes that only touch count as overlapping.
      return boxA[1] <= boxB[3] && boxB[1] <= boxA[3] && boxA[0] <= boxB[2] && boxB[0] <= boxA[2];
   }

   private final void onCarCollision(Car carA, Car carB) {
      this.logDebug("Detected car collision");
      Car car = this.car;
      int widthA = carA.getWidth();
      int heightA = carA.getHeight();
      carA.getTimerD();
      int widthB = carB.getWidth();
      int heightB = carB.getHeight();
      carB.getTimerD();
      int cellSize = this.cameraRig.getCellSize();
      int dx = carB.getTimerK() - carA.getTimerK();
      int dy = carB.getTimerB() - carA.getTimerB();
      // Takes the shorter way round a wrapping axis. For example, with a cell size of 1000, a dy
      // of 700 becomes -300.
      if (Math.abs(dy) > cellSize >> 1) {
         if (dy > 0) {
            dy -= cellSize;
         } else {
            dy += cellSize;
         }
      }

      int involvesCar = carA == car || carB == car ? 1 : 0;
      carA.setBrakeLight(true);
      carB.setBrakeLight(true);
      if ((carA.isPlayer() || carB.isPlayer()) && !currentEffect.isFinished()) {
         // Sum first, then shift: the mean steer angle rounded down. For example, 5 and 8 give 6.
         boostTimer = carA.getSteerAngle() + carB.getSteerAngle() >> 1;
         if (carA.isPlayer()) {
            flashing = true;
            boostCooldown = carB.getThrottleInput() - 12;
         } else if (carB.isPlayer()) {
            flashing = false;
            boostCooldown = carB.getThrottleInput() - 12;
         }

         currentEffect.start(143, 16);
         currentEffect.setActive(true);
      }

      int side;
      // The shift applies to the sum, so this tests against half the combined width and height. A
      // hit counts as head-on when the cars overlap sideways but are further apart along the other
      // axis than half their combined heights; any other hit counts as a side hit.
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
         Car other = carA == car ? carB : carA;
         this.setPopup(other);
         if (!other.isBoosting()) {
            if (other.isCivilianState()) {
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
         if (this.scene.isAutomatic()) {
            if (carA.isDrifting() || carB.isDrifting()) {
               alert = true;
               if (this.collisionCooldown >= 500) {
                  this.scene.tryAwardTrophy(512, 1);
               }
            }
         } else {
            Car other = carA.isWreckedState() ? carA : (carB.isWreckedState() ? carB : null);
            if (other != null) {
               flagged = 1;
               alert = other.hasFlag(16777216);
            }
         }

         // Distance is awarded only while collisionCooldown is at least 500. Side 7 comes only
         // from a head-on hit between cars in different lanes where the tracked car is carB, so
         // that case never scores.
         if (alert && this.collisionCooldown >= 500 && side != 7) {
            int resolvedSlot = this.scene.resolveSlot(this.scene.getPendingIndex());
            if (resolvedSlot != 0) {
               this.addDistance(resolvedSlot);
            } else if (this.gameMode == 6) {
               this.addDistance(0x280000);
            } else {
               this.addDistance(0x120000);
            }
         }

         // The cooldown restarts only after contact with a wrecked-state car in non-automatic
         // play; drift hits in automatic play leave it running.
         if (flagged != 0) {
            this.collisionCooldown = 0;
         }
      }
   }

   private final void pushApart(Car carA, int start, int halfA, Car carB, int halfB, boolean forward) {
      // carA keeps its limit at start, and carB is fenced at the far side of both half-widths. For
      // example, start 100 with halves 10 and 6 gives 116 going forward and 84 going back.
      int target = forward ? start + halfA + halfB : start - halfA - halfB;
      // The inner factor is capped at 65536 before scaling.
      int push = FixedMath.mul(655360, Math.min(65536, FixedMath.mul(Math.abs(carA.getTimerF() - carB.getTimerF()), 13429)));
      if (forward) {
         carA.setGearMin(start);
         carB.setGearMax(target);
         carB.setTimerH(push);
      } else {
         carA.setGearMax(start);
         carB.setGearMin(target);
         carB.setTimerH(-push);
      }

      // When the cars are closer than a quarter of their combined height, move the second car
      // clear of the first.
      if (carA.distanceTo(carB) < carA.getHeight() + carB.getHeight() >> 2) {
         int topA = carA.getTimerD();
         int bottomB = carB.getTimerK();
         int padA = FixedMath.mul(halfA, 98304);
         int padB = FixedMath.mul(halfB, 98304);
         if (forward && topA + padA > bottomB - padB) {
            carB.setTimerD(topA + padA + padB);
         } else if (!forward && topA - padA < bottomB + padB) {
            carB.setTimerD(topA - padA - padB);
         }
      }
   }

   private final void applyHeadOnCollision(Car carA, Car carB) {
      int posA = carA.getPosition();
      int posB = carB.getPosition();
      Car car = this.car;
      if (carA == car) {
         if (this.isFastChaser(carB)) {
            this.resetAudio();
         } else {
            int combined = Car.sameLane(carA, carB) ? posA + posB : posA - posB;
            this.triggerShake(Math.min(65536, FixedMath.mul(combined, 8738)));
         }
      }

      int offsetA;
      int offsetB;
      if (!carA.hasFlag(8388608) && !carB.hasFlag(8388608)) {
         // If the tracked car is carB in a same-lane hit, the method returns before any lane
         // offsets, state timer or settle are applied. Shake or audio for carA has already run by
         // then.
         if (Car.sameLane(carA, carB)) {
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
               int topA = carA.getTimerD();
               int topB = carB.getTimerD();
               int spread = Math.min(FixedMath.div(Math.abs(topA - topB), 19660), 65536);
               if (topA > topB) {
                  carB.setTimerH(-FixedMath.mul(216268, spread));
               } else {
                  carB.setTimerH(FixedMath.mul(216268, spread));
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
         // In the bounce case, the flagged car takes turnOut and the other car takes turn,
         // whichever of carA and carB each one is.
         int turnOut = Car.sameLane(pushed, other) ? -half : half + FixedMath.mul(turn, 19660);
         int topPushed = pushed.getTimerD();
         int topOther = other.getTimerD();
         int kick = FixedMath.mul(144179, FixedMath.mul(lead, 10485));
         if (topPushed > topOther) {
            pushed.setTimerH(kick);
         } else {
            pushed.setTimerH(-kick);
         }

         if (carA == pushed) {
            offsetA = turnOut;
            offsetB = turn;
         } else {
            offsetA = turn;
            offsetB = turnOut;
         }
      }

      carA.setLaneOffset(offsetA);
      carB.setLaneOffset(offsetB);
      carB.setStateTimer(carA.getTrackPosition() + (carA.getHeadingOffset() + 6553));
      carB.settle();
   }

   private final boolean isFastChaser(Car carA) {
      if (carA.getStateValue() == 8 || carA.getStateValue() == 9) {
         return false;
      } else {
         return carA.getSteerTarget() == 1 && this.car.getPosition() > 491520;
      }
   }

   private final boolean isFastChaserOf(Car carA, Car carB) {
      if (carB.getStateValue() == 8 || carB.getStateValue() == 9) {
         return false;
      } else {
         return carB.getSteerTarget() == 1 && carA.getPosition() > 491520;
      }
   }

   private final void separateSides(Car carA, int widthA, Car carB, int widthB) {
      int topA = carA.getTimerD();
      int topB = carB.getTimerD();
      Car car = this.car;
      Car other = carA == this.car ? carB : carA;
      int involvesCar = carA == this.car || carB == this.car ? 1 : 0;
      int wrecked = carA.isWreckedState() || carB.isWreckedState() ? 1 : 0;
      int otherAlert = other.isWreckedState() && other.hasFlag(16777216) ? 1 : 0;
      if (involvesCar != 0 && wrecked != 0) {
         int carPos = car.getPosition();
         int burnForce = 98304;
         if (otherAlert != 0) {
            burnForce = 117964;
         }

         int ownTop = carA == car ? topA : topB;
         int otherTop = carA == car ? topB : topA;
         // burnout is left unchanged when the tracked car's position is 122880 or below. Otherwise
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
      // The car with the smaller top is the anchor, and the other car is pushed forward past it.
      // If the tracked car is involved, it anchors unless the other car is an alerted wrecked car,
      // in which case the roles swap. If the tracked car is not involved, the car nearer to it
      // anchors.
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
            int carTop = car.getTimerD();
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
         int carTop = car.getTimerD();
         if (Math.abs(carTop - topA) < Math.abs(carTop - topB)) {
            pushApart(carA, topA, halfA, carB, halfB, false);
         } else {
            pushApart(carB, topB, halfB, carA, halfA, true);
         }
      }

      // Both timerF values are cleared only after pushApart has read them to size the push.
      carA.setTimerF(0);
      carB.setTimerF(0);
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
      int topA = carA.getTimerD();
      int topB = carB.getTimerD();
      int slotA = -1;
      int slotB = -1;
      int animA;
      int animB;
      int dirA;
      int dirB;
      if (Car.sameLane(carA, carB)) {
         animA = 6;
         if (this.scene.getRaceLevel() < 40) {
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
         carA.playAnim(animA, dirA);
      }

      if (animB != -1) {
         carB.playAnim(animB, dirB);
      }

      // Returns the tracked car's animation, or carB's animation if neither car is tracked. It is
      // -1 when that car bounced instead.
      if (carA == this.car) {
         return animA;
      } else {
         return animB;
      }
   }

   private final int applySideCollision(Car carA, Car carB) {
      int turn = carA.getTurnDirection();
      int topA = carA.getTimerD();
      int topB = carB.getTimerD();
      int yawA = carA.getTimerF();
      int yawB = carB.getTimerF();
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

      // The last two bands both give 2, so level is always 0, 1 or 2.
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
      // The car with the larger absolute yaw plays one level lower, and level -1 plays nothing.
      // For example, absDiff 70000 gives level 1; if |yawA| is larger, carA plays 0 and carB plays
      // 1.
      if (absA > absB) {
         levelA--;
      } else if (absB > absA) {
         levelB--;
      }

      // Only at race levels below 40 does a fast leader on the turning side get its level forced
      // to 2.
      if (leader != null && this.scene.getRaceLevel() < 40 && leader.getPosition() > 327680 && level < 2) {
         if (carA == leader) {
            levelA = 2;
         } else {
            levelB = 2;
         }
      }

      // A bouncing car replaces both animations. The shared level is still returned, not levelA or
      // levelB.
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
            carA.playAnim(levelA, dirA);
         }

         if (levelB != -1) {
            carB.playAnim(levelB, dirB);
         }

         return level;
      }
   }

   private final void applyBounce(Car carA, Car carB) {
      int topA = carA.getTimerD();
      int topB = carB.getTimerD();
      int span = carB.getPosition();
      if (!Car.sameLane(carA, carB)) {
         span -= carA.getPosition();
      }

      // span is capped at 614400, so the ratio never exceeds the cap's own scale. Equal tops leave
      // the anim timer untouched.
      int bounce = FixedMath.mul(229376, FixedMath.div(Math.min(span, 614400), 614400));
      if (topA > topB) {
         carA.setAnimTimer(-bounce);
      } else if (topA < topB) {
         carA.setAnimTimer(bounce);
      }

      if (FixedMath.wrapAngle(carA.getSteerVelocity()) < 0) {
         carA.playAnim(0, 0);
      } else {
         carA.playAnim(0, 0);
      }
   }

   private void handleObstacleCollision(Car carA, Car carB) {
      this.logDebug("Detected obstacle collision");
      carA.setBrakeLight(true);
      carB.setBrakeLight(true);
      int bonus = this.scene.bonusForCar(carB.getCarTypeId());
      int remainder = 65536 - bonus;
      // With no bonus, cap is 0, so the obstacle's lane offset becomes 0.
      int cap = bonus > 0 ? 72089 : 0;
      Car car = this.car;
      if (carA == car) {
         this.triggerShake(bonus);
         this.isRunning = false;
      }

      int posA = carA.getPosition();
      // The tracked car keeps its position unless the obstacle has the sign-bit flag
      // (Integer.MIN_VALUE); other cars are scaled by the remainder and clamped at 0.
      int newA = carA == car && carB.lacksFlag(-2147483648) ? posA : Math.max(0, FixedMath.mul(posA, remainder));
      int newB = Math.max(0, FixedMath.mul(newA, cap));
      carA.setLaneOffset(newA);
      carB.setLaneOffset(newB);
      // The animation plays only when the bonus is more than half of 65536.
      if (bonus > 32768) {
         carA.playAnim(6, 1);
      }

      if (bonus > 0) {
         carB.pulseHorn(1);
      }

      int midTop = carA.getTimerD() + carB.getTimerD() >> 1;
      this.ignoreEvent(carA.getPosition(), carA.getTrackPosition() + carB.getTrackPosition() >> 1, midTop);
   }

   public final void addTravel(int delta) {
      // A zero delta is ignored, so pressAt is never called with 0.
      if (delta != 0) {
         this.pressAt(delta, 4);
         this.distance2 += delta;
      }
   }

   private void ignoreEvent(int first, int second, int third) {
   }

   public void initRace() {
      this.clipX = 0;
      this.clipY = 0;
      this.clipWidth = this.screenWidth;
      this.boundHeight = this.screenHeight;
      // Horizontal centre of the clip area. For example, clipX 0 and width 240 give 120. Several
      // of these fields are static, so every instance shares them.
      baseSpeed = this.clipX + (this.clipWidth >> 1);
      this.resetLayout();
      // Copied only after resetLayout, so clipHeight matches boundHeight as it stands once the
      // layout has been reset.
      this.clipHeight = this.boundHeight;
   }
}
