package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GarageScreen extends AbstractScene {

  private int selectedEvent = 0;

  private Image backdrop;

  private Image overlay;

  private Image statusIcon;

  private Image fleetIcon;

  private Image defaultIcon;

  private int scanIndex;

  private int readyCount;

  private int phase;

  private int totalCount;

  private int delay = 0;

  private byte selectedCar = -1;

  private byte selectedUpgrade = -1;

  private boolean menuPending = false;

  private int lastIndex = -1;

  private int carSprite = -1;

  /**
   * Field initialisers run after the super constructor returns, so scene is already set when the
   * screen size is read.
   */
  private final int screenWidth = this.canvas.getScreenWidth();

  private final int screenHeight = this.canvas.getScreenHeight();

  private int cameraX;

  private int cameraY;

  private int animDuration;

  private int startX;

  private int startY;

  private int targetX;

  private int targetY;

  private int animElapsed;

  private boolean routeActive;

  private boolean routeHolding;

  private int routeStep = 0;

  private int[] route;

  private int musicTrack = -1;

  private static final int[][] tuningTable = new int[][] { { 72089, 6553, 0, 0, 6553, 0 }, { 34078, 7864, 38010, 0, 3276, -6553 }, { -19005, 7864, 26214, 16384, -3932, -19660 }, { -29491, 6553, -42598, -6553, 4587, -30801 }, { -29491, 16384, 45875, 0, 6553, 0 } };

  private boolean keyHandled = false;

  private static final int[] scratch = new int[2];

  public int trophyIndex = 0;

  private boolean hasSaved = false;

  private TextBuffer noticeText = new TextBuffer(256, 0);

  private boolean noticeOpen;

  private int timeout;

  private boolean locked;

  private int queuedCar = -1;

  private int queuedDirection = 0;

  public GarageScreen(GameCanvas gameCanvas, SceneInput input, ScreenFlow gameFlow, LayoutManager layoutManager) {
    super(gameCanvas, input, gameFlow, layoutManager);
    this.initLayout();
    // trophyIndex must name a valid trophy. If it does not, it moves forward to the next valid
    // one.
    if (!this.canvas.isTrophyEnabled(1 << this.trophyIndex)) {
      this.trophyIndex = this.stepTrophy(0, 1);
    }
  }

  public void enterState(int flag) {
    this.phase = 0;
  }

  private final void clearBanner() {
  }

  private final void clearTimers() {
  }

  public void tickLoading(int elapsed) {
    ResourceLoader rs = canvas.getLoader();

    // Sleeping 10 ms and yielding on every loading tick leaves time to other threads. An
    // interruption only shortens the pause.
    try {
      Thread.sleep(10L);
    } catch (InterruptedException ex) {
    }

    Thread.yield();
    // Loading is a phase counter advanced on each call. 0 loads the images and counts the work, 10
    // to 29 streams the flagged images, 30 to 96 jumps to 97, 97 to 99 clears the banner, and from
    // 100 on the next state is scheduled.
    if (this.phase <= 0) {
      this.loadImages();
      this.loadIcons();
      this.readyCount = 0;
      this.scanIndex = 0;
      this.totalCount = 0;

      for (int index = 0; index < canvas.packCount; ++index) {
        // packTable holds two longs per feature, the id at 2*i and the flag word at 2*i+1. Bit
        // 2 marks the features this screen preloads.
        if ((GameCanvas.packTable[(index << 1) + 1] & 2L) != 0L) {
          ++this.totalCount;
        }
      }

      this.phase = 10;
    } else if (this.phase < 30) {
      if (this.delay > 0) {
        this.delay -= elapsed;
      } else {
        // load at most one flagged image per tick
        int count = 0;

        while (count < 1 && this.scanIndex < canvas.packCount) {
          int index = this.scanIndex << 1;
          int id = (int) GameCanvas.packTable[index + 0];
          long flag = GameCanvas.packTable[index + 1];
          boolean failed = false;
          if ((flag & 2L) != 0L) {
            if (SpriteAnimData.loadImage(rs, id)) {
              ++count;
              ++this.readyCount;
            } else {
              // A failed load leaves scanIndex where it is and ends this tick, so the same entry
              // is tried again on the next tick instead of being skipped.
              ++count;
              failed = true;
            }
          }

          if (!failed) {
            ++this.scanIndex;
            this.delay = 0;
          }
        }

        if (this.totalCount > 0) {
          // Progress runs from 10 to 30 as flagged images finish. For example, 3 of 6 loaded gives
          // 10 + 60 / 6 = 20, and the last one gives exactly 30, which ends this branch. The
          // multiply comes before the divide so integer division does not round each partial step
          // down to 10.
          this.phase = 10 + 20 * this.readyCount / this.totalCount;
        } else {
          // With no flagged features the division above would divide by zero, so loading goes
          // straight to 30.
          this.phase = 30;
        }
      }
    } else if (this.phase < 97) {
      this.phase = 97;
    } else if (this.phase < 100) {
      this.clearBanner();
      this.phase = 100;
    }

    // Once loaded, a first frame leads to state 5 and otherwise menuState picks 7 or 8. After a
    // career race or the tutorial, the stored return state is used instead, falling back to 26 when
    // it is -1.
    if (this.phase >= 100) {
      this.flow.setMenuLoop(this.flow.getMenuIndex(9), false);
      if (!canvas.isCareerMode() && !canvas.isQuickRace()) {
        if (canvas.consumeFirstFrame()) {
          this.flow.scheduleNext(5);
        } else {
          this.flow.scheduleNext(this.menuState());
        }
      } else {
        int id = canvas.getScrollPosition();
        this.flow.scheduleNext(id != -1 ? id : 26);
      }
    }

  }

  public void onPause() {
    this.canvas.stopMusic();
  }

  public void onResume() {
    // Leaving a loading state (4 or 6) resets phase so the next entry reloads from the start. The
    // menu music in musicTrack is played again only after a 500 ms pause.
    switch (this.flow.getCurrentState()) {
      case 4:
      case 6:
        this.phase = 0;
        break;
    }

    try {
      Thread.sleep(500L);
    } catch (Exception ex) {
    }

    this.canvas.playMusic(this.musicTrack);
  }

  /**
   * Unloads the selected sprite and passes bit 2, the preload bit tickLoading tests, to
   * releasePacks before the images are dropped.
   */
  public void destroy() {
    if (this.selectedCar != -1) {
      SpriteAnimData.unloadImage(canvas.getCarGarageImage(this.selectedCar), 0);
    }

    canvas.releasePacks(2L, 0);
    this.releaseBackdrop();
    this.releaseIcons();
    this.clearTimers();
    canvas.setMessagesEnabled(false);
  }

  /**
   * elapsed goes both to flow.update and to tickLoading and animate. States 4
   * and 6 load and state 28 animates the map camera. The other listed states show the layout's
   * left-quarter images only when the car is owned or the event unlocked.
   */
  public void update(int elapsed) {
    this.flow.update(elapsed);
    switch (this.flow.getCurrentState()) {
      case 4:
      case 6:
        this.tickLoading(elapsed);
        break;
      case 10:
      case 27:
      case 35:
        this.layout.setShowAll(canvas.isCarOwned(this.selectedCar));
        break;
      case 24:
        canvas.requestExit();
        break;
      case 28:
        this.animate(elapsed);
        this.layout.setShowAll(canvas.isEventUnlocked(this.selectedEvent));
        break;
      default:
        this.layout.setShowAll(true);
    }

  }

  public void paint(Graphics g) {
    this.flow.paint(g, 0, 0, this.screenWidth, this.screenHeight);
  }

  /**
   * Start and target are the same event and elapsed already equals the duration, so the next
   * animate puts the camera on the event without a slide.
   */
  private void loadEventState() {
    this.selectedEvent = this.canvas.mapEvent;
    this.targetX = this.canvas.getStartX(this.selectedEvent);
    this.targetY = this.canvas.getStartY(this.selectedEvent);
    this.startX = this.targetX;
    this.startY = this.targetY;
    this.animDuration = 400;
    this.animElapsed = this.animDuration;
    this.routeActive = false;
    this.routeHolding = false;
  }

  /**
   * Starting from the current camera position rather than the old target lets a new focus
   * interrupt a running move without a jump.
   */
  private void focusEvent(int index) {
    this.startX = this.cameraX;
    this.startY = this.cameraY;
    this.targetX = this.canvas.getStartX(index);
    this.targetY = this.canvas.getStartY(index);
    this.animDuration = 400;
    this.animElapsed = 0;
  }

  /**
   * path must hold at least one event, since its first element is focused at once.
   */
  private void startRoute(int[] path) {
    this.routeActive = true;
    this.routeStep = 0;
    this.route = path;
    this.focusEvent(this.route[0]);
  }

  /**
   * A route spends two steps on each event. First comes a hold of 800 with start equal to target,
   * so the camera stays still, then a move of 400 to the next event. After the last event the
   * camera returns to selectedEvent and the route ends, with routeStep left at route.length.
   */
  public void advanceRoute() {
    if (this.routeHolding) {
      this.routeHolding = false;
      ++this.routeStep;
      if (this.routeStep == this.route.length) {
        this.routeActive = false;
        this.focusEvent(this.selectedEvent);
      } else {
        this.focusEvent(this.route[this.routeStep]);
      }
    } else {
      // hold on the current event before moving to the next one
      this.routeHolding = true;
      this.startX = this.targetX;
      this.startY = this.targetY;
      this.animDuration = 800;
      this.animElapsed = 0;
    }
  }

  /**
   * Eases the camera from start to target over animDuration units of delta. Once elapsed passes
   * the duration it is clamped, so later calls keep the camera on the target, and an active route
   * moves on to its next step.
   */
  private void animate(int delta) {
    this.animElapsed += delta;
    int eased = FixedMath.smoothStep(0, this.animDuration, this.animElapsed);
    this.cameraX = this.startX + FixedMath.mul(eased, this.targetX - this.startX);
    this.cameraY = this.startY + FixedMath.mul(eased, this.targetY - this.startY);
    if (this.animElapsed > this.animDuration) {
      this.animElapsed = this.animDuration;
      if (this.routeActive) {
        this.advanceRoute();
      }
    }

  }

  /**
   * An event is highlighted when it is inactive, or when it is still ahead on a running route. It
   * is also highlighted when listed among the new events while routeStep is 0, which stops holding
   * once a route has finished.
   */
  private boolean isHighlighted(int index) {
    if (!this.canvas.isEventUnlocked(index)) {
      return true;
    } else {
      if (this.routeActive) {
        for (int k = this.routeStep + 1; k < this.route.length; ++k) {
          if (this.route[k] == index) {
            return true;
          }
        }

        if (this.route[this.routeStep] == index) {
          // blinks while the route pauses on this event
          return !this.routeHolding || this.animElapsed / 200 % 2 != 0;
        }
      } else if (this.routeStep == 0) {
        int[] newEvents = this.canvas.getNewEvents();

        for (int k = 0; newEvents != null && k < newEvents.length; ++k) {
          if (newEvents[k] == index) {
            return true;
          }
        }
      }

      return false;
    }
  }

  /**
   * setColor takes packed 0xRRGGBB values. The highlight colour takes priority over the locked
   * colour.
   */
  private int markerColor(int index) {
    if (this.isHighlighted(index)) {
      return 8684676;
    } else {
      return this.canvas.isSpecialEvent(index) ? 1128703 : 65280;
    }
  }

  /**
   * Places the backdrop so the camera point lands in the centre of the rectangle. With xStart 0,
   * xEnd 176 and cameraX 100, originX is 88 - 100 = -12, and map x 100 is drawn at screen x 88.
   */
  private void paintMap(Graphics g, int xStart, int yStart, int xEnd, int yEnd) {
    int originX = (xEnd - xStart >> 1) + xStart - this.cameraX;
    int originY = (yEnd - yStart >> 1) + yStart - this.cameraY;
    g.setClip(xStart, yStart, xEnd - xStart, yEnd - yStart);
    g.drawImage(this.backdrop, originX, originY, Graphics.TOP | Graphics.LEFT);

    // Always draws 24 markers, for event indices 0 to 23. Each is 8 by 8, centred on the event
    // position, with the outline corners left open.
    for (int index = 0; index < 24; ++index) {
      int x = originX + this.canvas.getStartX(index) - 4;
      int y = originY + this.canvas.getStartY(index) - 4;
      g.setColor(this.markerColor(index));
      g.drawLine(x + 1, y, x + 6, y);
      g.drawLine(x + 1, y + 7, x + 6, y + 7);
      g.drawLine(x, y + 1, x, y + 6);
      g.drawLine(x + 7, y + 1, x + 7, y + 6);
      // An earned trophy shows a filled centre inside a black ring. Otherwise the inside is filled
      // black.
      if (this.canvas.isEventCompleted(index)) {
        g.fillRect(x + 2, y + 2, 4, 4);
        g.setColor(0);
        g.drawRect(x + 1, y + 1, 5, 5);
      } else {
        g.setColor(0);
        g.fillRect(x + 1, y + 1, 6, 6);
      }
    }

    // Restores the full-screen clip so later drawing is not cut to the map rectangle.
    g.setClip(0, 0, this.screenWidth, this.screenHeight);
  }

  private void paintBackground(Graphics g) {
    this.paintHud(g);
  }

  public void onStateStart(int state) {
    this.input.clearStyle();
    switch (state) {
      case 4:
        this.canvas.leaveGameState(8);
        this.canvas.enterGameState(2);
        break;
      case 6:
        this.canvas.requestBackdrop();
        break;
      case 7:
      case 8:
        this.musicTrack = 1;
        this.canvas.playMusic(this.musicTrack);
        break;
      case 10:
        if (this.canvas.getEventRewardCar() != -1) {
          this.selectCar(this.canvas.getEventRewardCar());
        } else if (canvas.isTutorialDone()) {
          this.selectCar(canvas.getSelectedCar());
        } else {
          this.selectCar(0);
        }

        this.setPending(4, true);
        break;
      case 27:
        this.selectCar(canvas.getSelectedCar());
        this.setPending(4, true);
        this.selectedUpgrade = -1;
        break;
      case 28:
        this.musicTrack = 1;
        this.canvas.playMusic(this.musicTrack);
        this.selectedEvent = this.canvas.getActiveEvent();
        // 24 is one past the last map marker and is the value case 33 of setParam stores. Here it
        // is replaced by event 0 and written back with mode 3 before loadEventState reads it.
        if (this.selectedEvent == 24) {
          this.selectedEvent = 0;
          this.canvas.setupRace(3, this.selectedEvent);
        }

        this.loadEventState();
        canvas.setMessagesEnabled(true);
        break;
      case 35:
        this.selectCar(canvas.getSelectedCar());
        break;
    }

  }

  public void onStatePop(int state) {
    // Locks when at most one state is on the stack.
    this.setTimeout(this.flow.getStackSize() <= 1);
  }

  public void onStateOnTop(int state) {
  }

  public void onStateSettled(int state) {
    switch (this.flow.getCurrentState()) {
      case 23:
        this.flow.scheduleNext(this.menuState());
        this.canvas.setMessagesEnabled(true);
      // The missing break is needed. After state 23 schedules the menu, the code below still runs
      // and reads the current state again.
      default:
        switch (this.flow.getCurrentState()) {
          case 26:
            this.showFirstVisitNotice(3);
            break;
          case 28:
            this.showFirstVisitNotice(4);
            break;
          case 30:
            this.showFirstVisitNotice(6);
            break;
        }

        if (this.flow.getMenuIndex(state) != -1) {
          this.setTimeout(false);
        }

    }
  }

  public void onStateLeave(int state) {
  }

  public void onAnimationEnd(int state) {
    if (this.queuedCar != -1) {
      this.commitQueued();
    }

  }

  public int getIntroTransition(int state) {
    return this.skipsTransition(state) ? -1 : -2;
  }

  public int getOutroTransition(int state) {
    // A pending scene switch takes priority over the state checks.
    if (this.flow.isScenePending()) {
      return -5;
    } else if (this.skipsTransition(state)) {
      return -1;
    } else {
      switch (state) {
        case 2:
        case 3:
        case 5:
        case 54:
        case 55:
          return -1;
        default:
          return -3;
      }
    }
  }

  public boolean isActive(int state) {
    return false;
  }

  public void onStateEvent(int event) {
  }

  public void onMenuEvent(int event) {
    this.setTimeout(true);
  }

  private boolean skipsTransition(int state) {
    switch (state) {
      case 0:
      case 1:
      case 15:
      case 16:
      case 20:
      case 21:
      case 22:
      case 28:
      case 33:
      case 34:
      case 35:
        return true;
      default:
        return false;
    }
  }

  private void initLayout() {
    int carCount = this.canvas.getCarCount();
    this.canvas.prepareCells();
    int maxTopRpm = 0;
    int maxTorque = 0;
    int maxHandling = 0;
    int minTopRpm = Integer.MAX_VALUE;
    int minTorque = Integer.MAX_VALUE;
    int minHandling = Integer.MAX_VALUE;

    for (int index = 0; index < carCount; ++index) {
      int topRpm = this.canvas.getRpm(index, (byte) (this.canvas.getCarGearCount(index) - 1));
      if (minTopRpm > topRpm) {
        minTopRpm = topRpm;
      }

      if (maxTopRpm < topRpm) {
        maxTopRpm = topRpm;
      }

      int firstTorque = this.canvas.getTorque(index, (byte) 0);
      if (minTorque > firstTorque) {
        minTorque = firstTorque;
      }

      if (maxTorque < firstTorque) {
        maxTorque = firstTorque;
      }

      int handling = this.canvas.getCarHandlingValue(index);
      if (minHandling > handling) {
        minHandling = handling;
      }

      if (maxHandling < handling) {
        maxHandling = handling;
      }
    }
  }

  public final void loadImages() {
    ResourceLoader rs = this.canvas.getLoader();
    this.backdrop = rs.loadImage(61);
    this.overlay = rs.loadImage(90);
  }

  public final void releaseBackdrop() {
    this.backdrop = null;
  }

  public final void releaseIcons() {
    this.statusIcon = null;
    this.fleetIcon = null;
    this.defaultIcon = null;
  }

  public final void loadIcons() {
    ResourceLoader rs = this.canvas.getLoader();
    this.statusIcon = rs.loadImage(77);
    this.fleetIcon = rs.loadImage(78);
    this.defaultIcon = rs.loadImage(79);
  }

  private void setPending(int index, boolean flag) {
  }

  private void paintHud(Graphics g) {
    this.flow.getLayouts().draw(g, 38, 0, 0, this.screenWidth, this.screenHeight, 0);
  }

  private void paintSelection(Graphics g, int x, int y) {
    if (this.canvas.isCarOwned(this.selectedCar)) {
      SpriteAnimData.drawFrame(g, this.carSprite, 0, x, y);
    }
  }

  /**
   * Nothing is reloaded when the index is already selected. The previous sprite is unloaded before
   * the new one is loaded.
   */
  private void selectCar(int index) {
    if (index != this.selectedCar || 0 != 0) {
      this.layout.reset();
      if (this.selectedCar != -1) {
        SpriteAnimData.unloadImage(canvas.getCarGarageImage(this.selectedCar), 0);
      }

      // retry the load a few times, freeing memory in between
      int attempts = 0;
      // Makes up to eight load attempts with waitFrame between them. Even when all of them fail,
      // carSprite and selectedCar are still set to the new car.
      while (attempts < 8 && !SpriteAnimData.loadImage(canvas.getLoader(), canvas.getCarGarageImage(index))) {
        ++attempts;
        GameCanvas.waitFrame();
      }

      this.carSprite = canvas.getCarGarageFrame(index);
      this.selectedCar = (byte) index;
    }
  }

  /**
   * Draws four 5-wide segments at a pitch of 6 inside a 25 by 5 black frame. The first segment is
   * always lit, and segments 1 to 3 light when the handling passes 98304, 131072 and 163840,
   * which are steps of 32768.
   */
  private void paintHandlingBar(Graphics g, int x, int y) {
    if (this.canvas.isCarOwned(this.selectedCar)) {
      int handling = this.canvas.getCarHandlingValue(this.selectedCar);
      g.setColor(0);
      g.fillRect(x - 1, y - 1, 25, 5);
      g.setColor(5089957);
      g.fillRect(x, y, 5, 3);

      for (int seg = 1; seg < 4; ++seg) {
        switch (seg) {
          case 1:
            if (handling > 98304) {
              g.setColor(5089957);
            } else {
              g.setColor(5006701);
            }
            break;
          case 2:
            if (handling > 131072) {
              g.setColor(5089957);
            } else {
              g.setColor(5006701);
            }
            break;
          case 3:
            if (handling > 163840) {
              g.setColor(5089957);
            } else {
              g.setColor(5006701);
            }
            break;
          case 4:
            if (handling >= 196608) {
              g.setColor(5089957);
            } else {
              g.setColor(5006701);
            }
            break;
        }

        g.fillRect(x + seg * 6, y, 5, 3);
      }
    }

  }

  private void setEvent(int index, int mode) {
    this.selectedEvent = index;
    this.canvas.setupRace(mode, this.selectedEvent);
  }

  private void startSelectedEvent() {
    this.canvas.startEvent(this.selectedEvent);
  }

  private void startNewCareer() {
    canvas.newGame();
    canvas.setTutorialDone(true);
    canvas.setSelectedCarIndex(canvas.getOwnedCar((byte) 0));
    canvas.saveGameData();
    this.hasSaved = false;
  }

  /**
   * Shows the next pending notice as state 33, stacked if a notice is already open and switched in
   * otherwise. Its text is copied into noticeText, which items 98 and 99 return. With no notice
   * left, this starts a route over the new events, clears the new-event list and returns false.
   */
  private boolean showNextNotice() {
    TextBuffer message = this.canvas.nextMessage();
    if (message != null) {
      if (this.noticeOpen) {
        this.flow.scheduleReplace(33);
      } else {
        this.flow.schedulePush(33);
      }

      this.noticeText.setLength(0);
      this.noticeText.append(message);
      this.noticeOpen = true;
      return true;
    }
    int[] newEvents = this.canvas.getNewEvents();
    if (newEvents != null) {
      this.startRoute(newEvents);
    }

    this.canvas.clearNewEvents();
    return false;
  }

  /**
   * Each dismissal shows the next notice if there is one. The dialog is popped only when none is
   * left.
   */
  private void dismissDialog() {
    if (!this.showNextNotice()) {
      this.flow.scheduleStackPop();
      this.noticeOpen = false;
    }

  }

  private void showEventMap() {
    this.flow.scheduleNext(28);
  }

  private void showFirstVisitNotice(int seenBit) {
    if (this.showNextNotice()) {
      // a pending notice is shown instead
    } else if (!this.canvas.isUnlockBitSet(seenBit)) {
      this.canvas.setUnlockBit(seenBit);
      this.flow.schedulePush(34);
      this.noticeText.setLength(0);
      this.noticeText.append(this.input.getText(100));
    }

  }

  public void handleInput(int type, int[] data) {
    // Input is ignored while the flow is transitioning. For type 0, onSlot receives the values
    // in reverse order, data[1] then data[0].
    if (!this.flow.isTransitioning()) {
      this.flow.handleInput(type, data);
      switch (type) {
        case 0:
          this.onSlot(data[1], data[0]);
      }

    }
  }

  private void onSlot(int keys, int arg) {
  }

  private TextBuffer buildNameLabel(int index, TextBuffer buf) {
    GameCanvas.appendTo(this.canvas.getEventNameId(index), buf);
    return buf;
  }

  private TextBuffer eventTypeText(int event) {
    if (this.canvas.isEventUnlocked(event)) {
      return this.input.getText(this.canvas.getEventTypeNameId(this.canvas.getEventType(event)));
    } else {
      return this.input.getText(117);
    }
  }

  /**
   * Walks steps valid trophies forward or backward through 0 to 25, wrapping at both ends. Java's %
   * keeps the sign, so -1 is mapped to 25 by hand. For example, stepTrophy(0, -1) tries 25 first.
   * Validity is checked on the bit 1 << current. If a full lap finds no other valid trophy, the
   * start trophy is returned.
   */
  public int stepTrophy(int from, int steps) {
    int direction = FixedMath.sign(steps);
    steps = Math.abs(steps);
    int current = from;

    while (steps > 0) {
      do {
        current = (current + direction) % 26;
        if (current < 0) {
          current = 25;
        }
      } while (from != current && !this.canvas.isTrophyEnabled(1 << current));

      if (from == current) {
        return current;
      }

      --steps;
    }

    return current;
  }

  /**
   * Keys 34 to 57 give the names of map events 0 to 23, and keys 10 to 33 give the type text of
   * events 0 to 23. Key 4 is answered here, before buildLabel is reached.
   */
  public TextBuffer getItemText(int key) {
    TextBuffer buf = this.input.nextBuffer();
    if (key == 4) {
      this.canvas.formatMoney(this.canvas.getMoney(), buf);
      return buf;
    } else if (key >= 34 && key <= 57) {
      return this.buildNameLabel(key - 34, buf);
    } else if (key >= 10 && key <= 33) {
      return this.eventTypeText(key - 10);
    } else {
      return this.buildLabel(key, buf);
    }
  }

  private TextBuffer buildLabel(int item, TextBuffer buf) {
    switch (item) {
      case 4:
        this.canvas.formatMoney(this.canvas.getMoney(), buf);
        return buf;
      case 5:
        this.canvas.formatMoney(this.canvas.getSellPrice(this.selectedCar), buf);
        return buf;
      case 8:
        this.canvas.formatNumber(this.canvas.getReputation(), true, buf);
        return buf;
      case 58:
        this.canvas.formatNumber(this.canvas.getTotalScore(), true, buf);
        return buf;
      case 63:
      case 96:
        return this.canvas.getControlText(this.flow.getCurrentState());
      case 65:
      case 66:
        return this.input.formatInto(buf);
      case 67:
        return this.canvas.formatBar(this.phase, buf);
      case 79: {
        byte level = this.canvas.getUpgradeLevel(this.selectedCar, 0);
        this.canvas.formatProgress(level, 4, this.selectedUpgrade == 0, buf);
        return buf;
      }
      case 80: {
        byte level = this.canvas.getUpgradeLevel(this.selectedCar, 1);
        this.canvas.formatProgress(level, 4, this.selectedUpgrade == 1, buf);
        return buf;
      }
      case 81: {
        byte level = this.canvas.getUpgradeLevel(this.selectedCar, 2);
        this.canvas.formatProgress(level, 4, this.selectedUpgrade == 2, buf);
        return buf;
      }
      case 82: {
        byte level = this.canvas.getUpgradeLevel(this.selectedCar, 3);
        this.canvas.formatProgress(level, 4, this.selectedUpgrade == 3, buf);
        return buf;
      }
      case 83: {
        byte level = this.canvas.getUpgradeLevel(this.selectedCar, this.selectedUpgrade);
        // Below 4, the price of the next level, level + 1, is shown. From 4 up, text 6 is
        // shown instead.
        if (level < 4) {
          this.canvas.formatMoney(this.canvas.getUpgradePrice(this.selectedCar, this.selectedUpgrade, level + 1), buf);
        } else if (level >= 4) {
          return this.input.getText(6);
        }

        return buf;
      }
      case 95:
        this.canvas.formatMoney(this.canvas.getCarPrice(this.selectedCar), buf);
        return buf;
      case 98:
      case 99:
        return this.noticeText;
      case 114: {
        if (this.canvas.isCarOwned(this.selectedCar)) {
          return this.input.getText(this.canvas.getCarNameId(this.selectedCar));
        } else {
          buf.append(this.input.getText(117));
          buf.append(" ");
          // An unowned slot shows text 117 and a 1-based position, so slot 2 of 10 cars reads
          // "3/10".
          buf.append(this.selectedCar + 1);
          buf.append("/");
          buf.append(this.canvas.getCarCount());
          return buf;
        }
      }
      case 117:
        return Display.selectBuffer(0, 0, null);
      case 118:
        return Display.selectBuffer(1, 0, null);
      case 119:
        return Display.selectBuffer(2, 0, null);
      case 120:
        return Display.selectBuffer(3, 0, null);
      case 121:
        return Display.selectBuffer(4, 0, null);
      case 129:
        return buf;
      case 160:
        return this.canvas.getTrophyName(this.trophyIndex);
      case 161:
        if (this.canvas.isMetric()) {
          return this.canvas.getTrophyDescription(this.trophyIndex);
        }

        // In miles, trophies 7, 15 and 18 use fixed texts instead of getTrophyDescription.
        switch (this.trophyIndex) {
          case 7:
            return this.input.getText(135);
          case 15:
            return this.input.getText(152);
          case 18:
            return this.input.getText(159);
          default:
            return this.canvas.getTrophyDescription(this.trophyIndex);
        }
      case 163:
        return this.canvas.getTrophyName(this.stepTrophy(this.trophyIndex, -2));
      case 164:
        return this.canvas.getTrophyName(this.stepTrophy(this.trophyIndex, -1));
      case 165:
        return this.canvas.getTrophyName(this.trophyIndex);
      case 166:
        return this.canvas.getTrophyName(this.stepTrophy(this.trophyIndex, 1));
      case 167:
        return this.canvas.getTrophyName(this.stepTrophy(this.trophyIndex, 2));
      case 170:
        if (this.canvas.isCarOwned(this.selectedCar)) {
          return buf.append("");
        } else {
          return this.input.getText(117);
        }
      case 181:
        if (this.canvas.isCarOwned(this.selectedCar)) {
          buf.append(this.input.getText(187));
          buf.append(" :");
          return buf;
        } else {
          return buf.append("");
        }
      case 182:
        if (this.canvas.isCarOwned(this.selectedCar)) {
          int topRpm = this.canvas.getRpm(this.selectedCar, (byte) (this.canvas.getCarGearCount(this.selectedCar) - 1));
          // The top gear's rpm value is shifted right by 12, dividing it by 4096, before the lookup.
          buf.append(this.canvas.convertDistance(topRpm >> 12));
          buf.append(" ");
          if (this.canvas.isMetric()) {
            this.input.appendBuffer(this.input.getText(219));
          } else {
            this.input.appendBuffer(this.input.getText(220));
          }

          return buf;
        } else {
          return buf.append("");
        }
      case 183:
        if (this.canvas.isCarOwned(this.selectedCar)) {
          buf.append(this.input.getText(77));
          buf.append(" :");
          return buf;
        } else {
          return buf.append("");
        }
      default:
        return this.canvas.getDynamicText(item, buf);
    }
  }

  /**
   * Every call restarts timeout at 600. getItemFrame hides item 22 while locked is set.
   */
  private void setTimeout(boolean value) {
    this.timeout = 600;
    this.locked = value;
  }

  /**
   * Returns -1 for the listed items when their condition fails, and 0 for everything else.
   */
  public int getItemFrame(int item) {
    int size = 0;
    switch (item) {
      case 1:
        if (this.isVisible(1)) {
          return -1;
        }
        break;
      case 2:
        if (this.isVisible(3)) {
          return -1;
        }
        break;
      case 18:
        if (!this.input.canScroll(-1)) {
          return -1;
        }
        break;
      case 19:
        if (!this.input.canScroll(1)) {
          return -1;
        }
        break;
      case 22:
        if (this.locked) {
          return -1;
        }
        break;
      case 23:
      case 24:
        if (!this.hasMultipleCars()) {
          return -1;
        }
    }

    return size;
  }

  public void drawLayer(Graphics g, int index, int x, int y, int width, int height) {
    switch (index) {
      case 1:
        this.canvas.drawRecentChart(g, x, y, width, height);
        break;
      case 3:
        this.paintMap(g, x, y, width, height);
        break;
      case 4:
        if (this.canvas.getEventIcon(this.canvas.getActiveEvent()) == 37) {
          g.drawImage(this.statusIcon, x, y, Graphics.TOP | Graphics.LEFT);
        } else if (this.canvas.getEventIcon(this.canvas.getActiveEvent()) == 38) {
          g.drawImage(this.fleetIcon, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
          g.drawImage(this.defaultIcon, x, y, Graphics.TOP | Graphics.LEFT);
        }
        break;
      case 5:
        this.input.updateLayout(x, y, width, height, 23);
        break;
      case 6:
        this.input.updateLayout(x, y, width, height, 26);
        break;
    }

  }

  public void drawAt(Graphics g, int index, int x, int y) {
    switch (index) {
      case 2:
        this.paintBackground(g);
        break;
      case 3:
        this.canvas.drawBackdrop(g, true);
        break;
      case 6:
        this.paintSelection(g, x, y);
        break;
      case 19:
        if (!this.canvas.isEventUnlocked(this.canvas.getActiveEvent())) {
          SpriteAnimData.drawFrame(g, 228, 0, x, y);
        }
        break;
      case 22:
        // An earned trophy draws frame 1, or frame 2 when its bit is in 0x480600. A trophy not
        // earned draws frame 0.
        if (this.canvas.hasTrophy(1 << this.trophyIndex)) {
          if ((0x480600 & (1 << this.trophyIndex)) == 0) {
            SpriteAnimData.drawFrame(g, 259, 1, x, y);
          } else {
            SpriteAnimData.drawFrame(g, 259, 2, x, y);
          }
        } else {
          SpriteAnimData.drawFrame(g, 259, 0, x, y);
        }
        break;
      case 24: {
        // Icons 24 to 28 show the trophies from two before to two after trophyIndex, wrapping mod
        // 26. They use plain neighbours, while labels 163 to 167 come from stepTrophy, which skips
        // invalid trophies.
        int neighbour = this.trophyIndex - 2;
        if (neighbour < 0) {
          neighbour = 26 + neighbour;
        }

        if (this.canvas.hasTrophy(1 << neighbour)) {
          if ((0x480600 & (1 << neighbour)) == 0) {
            SpriteAnimData.drawFrame(g, 260, 1, x, y);
          } else {
            SpriteAnimData.drawFrame(g, 260, 2, x, y);
          }
        } else {
          SpriteAnimData.drawFrame(g, 260, 0, x, y);
        }
        break;
      }
      case 25: {
        int neighbour = this.trophyIndex - 1;
        if (neighbour < 0) {
          neighbour = 26 + neighbour;
        }

        if (this.canvas.hasTrophy(1 << neighbour)) {
          if ((0x480600 & (1 << neighbour)) == 0) {
            SpriteAnimData.drawFrame(g, 260, 1, x, y);
          } else {
            SpriteAnimData.drawFrame(g, 260, 2, x, y);
          }
        } else {
          SpriteAnimData.drawFrame(g, 260, 0, x, y);
        }
        break;
      }
      case 26:
        if (this.canvas.hasTrophy(1 << this.trophyIndex)) {
          if ((0x480600 & (1 << this.trophyIndex)) == 0) {
            SpriteAnimData.drawFrame(g, 260, 1, x, y);
          } else {
            SpriteAnimData.drawFrame(g, 260, 2, x, y);
          }
        } else {
          SpriteAnimData.drawFrame(g, 260, 0, x, y);
        }
        break;
      case 27: {
        int neighbour = this.trophyIndex + 1;
        if (neighbour >= 26) {
          neighbour -= 26;
        }

        if (this.canvas.hasTrophy(1 << neighbour)) {
          if ((0x480600 & (1 << neighbour)) == 0) {
            SpriteAnimData.drawFrame(g, 260, 1, x, y);
          } else {
            SpriteAnimData.drawFrame(g, 260, 2, x, y);
          }
        } else {
          SpriteAnimData.drawFrame(g, 260, 0, x, y);
        }
        break;
      }
      case 28: {
        int neighbour = this.trophyIndex + 2;
        if (neighbour >= 26) {
          neighbour -= 26;
        }

        if (this.canvas.hasTrophy(1 << neighbour)) {
          if ((0x480600 & (1 << neighbour)) == 0) {
            SpriteAnimData.drawFrame(g, 260, 1, x, y);
          } else {
            SpriteAnimData.drawFrame(g, 260, 2, x, y);
          }
        } else {
          SpriteAnimData.drawFrame(g, 260, 0, x, y);
        }
        break;
      }
      case 29:
        if (!this.canvas.isCarOwned(this.selectedCar)) {
          SpriteAnimData.drawFrame(g, 228, 0, x, y);
        }
        break;
      case 30:
        this.paintHandlingBar(g, x, y);
        break;
    }

  }

  public boolean isVisible(int id) {
    switch (id) {
      case 3:
        return this.canvas.isMenuOpen();
      case 19:
        return false;
      default:
        return true;
    }
  }

  private boolean hasMultipleCars() {
    // getCarIds must not return null here.
    return this.canvas.getCarIds().length > 1;
  }

  private void moveSelection(int direction) {
    this.moveToCar(canvas.getCarIds(), canvas.getCarCount(), direction);
    this.canvas.playEffect(6);
  }

  /**
   * Finds where selectedCar sits in cars and steps by direction, wrapping at both ends. With 5
   * cars, -1 from index 0 gives 4 and +1 from index 4 gives 0. If selectedCar is absent, the
   * search ends at total.
   */
  private void moveToCar(byte[] cars, int total, int direction) {
    int index;
    for (index = 0; index < total; ++index) {
      GameCanvas.assertTrue(index < total, "Currently selected car is not in cars array.");
      if (cars[index] == this.selectedCar) {
        break;
      }
    }

    int target = index + direction;
    if (target < 0) {
      target = total - 1;
    } else if (target >= total) {
      target = 0;
    }

    // Nothing moves when only one car is owned. carSprite stays -1 until commitQueued selects the
    // queued car.
    if (this.hasMultipleCars()) {
      if (this.selectedCar != -1) {
        this.carSprite = -1;
        SpriteAnimData.unloadImage(this.canvas.getCarGarageImage(this.selectedCar), 0);
      }

      // the switch itself happens in commitQueued once the slide-out finishes
      this.queuedCar = cars[target];
      this.queuedDirection = direction;
      if (direction > 0) {
        this.flow.playAnimation(9);
      } else {
        this.flow.playAnimation(11);
      }
    }

  }

  /**
   * Plays the matching slide-in: 10 after 9 for forward moves and 8 after 11 for backward ones.
   * Clearing queuedCar makes a repeated onAnimationEnd do nothing.
   */
  private void commitQueued() {
    if (this.queuedCar != -1) {
      this.selectCar(this.queuedCar);
      if (this.queuedDirection > 0) {
        this.flow.playAnimation(10);
      } else {
        this.flow.playAnimation(8);
      }

      this.queuedCar = -1;
    }
  }

  private void buySelectedUpgrade() {
    this.canvas.buyUpgrade(this.selectedCar, this.selectedUpgrade);
  }

  private boolean canSelect(int id) {
    return true;
  }

  private short menuState() {
    return this.canvas.isMenuOpen() ? (short) 7 : (short) 8;
  }

  public void setParam(int code, short param) {
    switch (code) {
      case 5:
        this.canvas.setMusicOn(param == 0);
        flow.scheduleNext(2);
        break;
      case 6:
        if (this.canSelect(param)) {
          flow.scheduleNext(param);
        }
        break;
      case 7:
        this.input.scrollLines(1);
        this.canvas.playEffect(6);
        break;
      case 8:
        this.input.scrollLines(-1);
        this.canvas.playEffect(6);
        break;
      case 9:
        flow.scheduleNext(this.menuState());
        break;
      case 10:
        if (canvas.isTutorialDone()) {
          flow.schedulePush(15);
        } else {
          this.setParam(11, (short) 0);
        }
        break;
      case 11:
        this.startNewCareer();
        if (flow.getCurrentState() == 15) {
          flow.scheduleReplace(16);
        } else {
          flow.schedulePush(16);
        }
        break;
      case 12: {
        canvas.newGame();
        this.setEvent(0, 3);
        canvas.saveGameData();
        flow.scheduleNext(this.menuState());
        break;
      }
      case 13:
        canvas.requestExit();
        break;
      case 14:
        this.canvas.toggleMusic();
        this.setTimeout(false);
        break;
      case 15:
        this.canvas.setHelpOn(!this.canvas.isHelpOn());
        this.setTimeout(false);
        break;
      case 16:
        this.canvas.setVibrationOn(!this.canvas.isVibrationOn());
        this.setTimeout(false);
        break;
      case 17:
        this.canvas.setMetric(!this.canvas.isMetric());
        this.setTimeout(false);
        break;
      case 18:
        Display.setLanguage(param);
        canvas.setLanguage(param);
        this.canvas.saveSettings();
        // After saving, state 0 leads to 1 and any other state leads to 11.
        if (flow.getCurrentState() == 0) {
          flow.scheduleNext(1);
        } else {
          flow.scheduleNext(11);
        }
        break;
      case 19:
        this.moveSelection(1);
        break;
      case 20:
        this.moveSelection(-1);
        break;
      case 21:
        if (this.canvas.isCopMode()) {
          this.canvas.setSelectedCarIndex(0);
          this.setEvent(this.selectedEvent, 3);
          this.startSelectedEvent();
        } else if (this.canvas.isCarOwned(this.selectedCar)) {
          this.canvas.setSelectedCar(this.selectedCar);
          this.canvas.saveGameData();
          this.canvas.setSelectedCarIndex(this.canvas.getSelectedCar());
          this.setEvent(this.selectedEvent, 3);
          this.startSelectedEvent();
        }
        break;
      case 23:
        if (this.canvas.isCopMode()) {
          this.setParam(21, (short) -1);
        } else {
          flow.scheduleNext(27);
        }
        break;
      case 27:
        this.selectedUpgrade = (byte) param;
        this.setPending(this.selectedUpgrade, false);
        break;
      case 28:
        this.buySelectedUpgrade();
        flow.scheduleStackPop();
        break;
      case 29:
        this.dismissDialog();
        break;
      case 30:
        this.showEventMap();
        break;
      case 31:
        if (!this.canvas.isShowHud()) {
          flow.schedulePush(17);
          this.canvas.setShowHud(true);
        } else {
          flow.scheduleNext(9);
        }
        break;
      case 32:
        if (!this.canvas.isShowHud()) {
          flow.schedulePush(16);
          this.canvas.setShowHud(true);
        } else {
          flow.scheduleNext(28);
        }
        break;
      case 33:
        canvas.setSelectedCarIndex(0);
        canvas.setCopMode(false);
        this.setEvent(24, 1);
        // The first stacked state found decides the return target, checked in the order 11, 17,
        // 16. 26 is the fallback, the same default tickLoading uses.
        if (flow.hasState((short) 11)) {
          canvas.setScrollPosition(11);
        } else if (flow.hasState((short) 17)) {
          canvas.setScrollPosition(19);
        } else if (flow.hasState((short) 16)) {
          canvas.setScrollPosition(18);
        } else {
          canvas.setScrollPosition(26);
        }

        this.startSelectedEvent();
        break;
      case 34:
        // In cop mode car 0 is used. Otherwise only an owned slot goes on.
        if (this.canvas.isCopMode() || this.canvas.isCarOwned(this.selectedCar)) {
          canvas.setSelectedCarIndex(this.canvas.isCopMode() ? 0 : this.selectedCar);
          this.setEvent(canvas.randomEvent(), 2);
          canvas.setScrollPosition(this.menuState());
          this.startSelectedEvent();
        }
        break;
      case 35:
        canvas.setCopMode(true);
        this.setParam(34, (short) -1);
        break;
      case 36:
        canvas.setCopMode(false);
        if (this.canSelect(param)) {
          canvas.setSelectedCarIndex(this.canvas.getSelectedCar());
          flow.scheduleNext(param);
        }
        break;
      case 41:
        this.setEvent(param, 3);
        break;
      case 42:
        canvas.setSelectedCarIndex(this.canvas.getSelectedCar());
        this.setEvent(this.selectedEvent, 3);
        this.startSelectedEvent();
        break;
      case 43:
        flow.scheduleNext(this.canvas.getScrollPosition());
        break;
      case 47:
        // Event cycling is ignored while a route plays or the flow is busy. mapEvent is written
        // back so loadEventState starts from this event next time.
        if (!this.routeActive && flow.isIdle()) {
          this.selectedEvent = this.canvas.cycleEventUp(this.selectedEvent);
          this.setEvent(this.selectedEvent, 3);
          this.canvas.mapEvent = this.selectedEvent;
          this.focusEvent(this.selectedEvent);
        }
        break;
      case 48:
        if (!this.routeActive && flow.isIdle()) {
          this.selectedEvent = this.canvas.cycleEventDown(this.selectedEvent);
          this.setEvent(this.selectedEvent, 3);
          this.canvas.mapEvent = this.selectedEvent;
          this.focusEvent(this.selectedEvent);
        }
        break;
      case 49:
        if (!this.routeActive && flow.isIdle()) {
          this.selectedEvent = this.canvas.cycleEventRight(this.selectedEvent);
          this.setEvent(this.selectedEvent, 3);
          this.canvas.mapEvent = this.selectedEvent;
          this.focusEvent(this.selectedEvent);
        }
        break;
      case 50:
        if (!this.routeActive && flow.isIdle()) {
          this.selectedEvent = this.canvas.cycleEventLeft(this.selectedEvent);
          this.setEvent(this.selectedEvent, 3);
          this.canvas.mapEvent = this.selectedEvent;
          this.focusEvent(this.selectedEvent);
        }
        break;
      case 51:
        if (!this.routeActive && canvas.isEventUnlocked(this.selectedEvent)) {
          this.setEvent(this.selectedEvent, 3);
          canvas.setCopMode(canvas.isSpecialEvent(this.selectedEvent));
          this.canvas.setScrollPosition(flow.getCurrentState());
          flow.scheduleNext(29);
        }
        break;
      case 52:
      case 54: {
        this.canvas.playEffect(6);
        int startTrophy = this.trophyIndex;

        // Steps to the previous valid trophy, wrapping from 0 to 25. Reaching the start trophy
        // again ends the loop when no other trophy is valid.
        do {
          --this.trophyIndex;
          if (this.trophyIndex < 0) {
            this.trophyIndex = 25;
          }
        } while (startTrophy != this.trophyIndex && !this.canvas.isTrophyEnabled(1 << this.trophyIndex));
        break;
      }
      case 53:
      case 55: {
        this.canvas.playEffect(6);
        int startTrophy = this.trophyIndex;

        // Steps to the next valid trophy, wrapping from 25 to 0. Reaching the start trophy again
        // ends the loop when no other trophy is valid.
        do {
          ++this.trophyIndex;
          if (this.trophyIndex >= 26) {
            this.trophyIndex = 0;
          }
        } while (startTrophy != this.trophyIndex && !this.canvas.isTrophyEnabled(1 << this.trophyIndex));
        break;
      }
      case 56:
        canvas.setMenuVisible(true);
        break;
    }

  }
}
