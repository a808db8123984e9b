/*
 * Runs the whole game on one MIDP canvas. A 15 ms timer task calls tick, which turns queued key
 * presses and releases into bit flags, performs any scene switch asked for with requestScene,
 * updates the current scene (GarageScreen or PursuitGame) and pops trophy messages, then asks for
 * a repaint; paint draws into a 176x208 back buffer and copies it to the screen at double size.
 * The constructor loads the tables for tracks, cars, upgrades, limits and events from numbered
 * resources, then the settings and the saved career, which loadGameData can only fill after
 * newGame has sized the arrays. Career progress, trophies and settings live mostly in static
 * fields and are written to two record stores whose records start with version 173. Images come
 * and go by bit masks: packTable lists resource packs and hudImages lists hud images, each paired
 * with the game-state bits that need them.
 */
package unnamed;

import com.ea.nfs10.MonkeyApp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Most progress and settings fields are static, so every access through getInstance and through
 * the static helpers shares one copy of them.
 */
public final class GameCanvas extends Canvas implements Lifecycle, ResourceIds, Measurable, Feature, Commands {
    private MonkeyApp app;
    /**
     * Cleared by requestExit and shutdown. The timer task sees it false on its next run, cancels
     * itself and destroys the app, so the exit happens there rather than inside those calls.
     */
    private boolean active;
    private AbstractScene scene;
    /**
     * Set by pause and cleared by resume and initialize. While it is set the timer task skips
     * ticks and repaints, and only then does showNotify restart the timer.
     */
    private boolean hidden;
    /**
     * False until initialize finishes; until then paint first fills the back buffer with palette
     * colour 234.
     */
    private boolean loaded;
    /**
     * Indexed by trophy bit number: showTrophy picks trophyNameIds[n] for trophy 1 << n.
     * trophyDescriptionIds has the same length.
     */
    private static final int[] trophyNameIds = {174, 121, 123, 125, 127, 129, 131, 133, 136, 138, 140, 142, 144, 146, 148,
            150, 153, 155, 157, 160, 162, 164, 166, 168, 170, 172};
    /**
     * Read only through getTrophyDescription, with the same bit index as the name table, so the
     * two arrays must keep the same length and order.
     */
    private static final int[] trophyDescriptionIds = {175, 122, 124, 126, 128, 130, 132, 134, 137, 139, 141, 143, 145, 147, 149,
            151, 154, 156, 158, 161, 163, 165, 167, 169, 171, 173};
    /**
     * Built once by initMenuScreen and set back to null by closeMenu during a scene switch;
     * switching to the menu scene builds it again.
     */
    private BackgroundScreen menuScreen = null;
    /**
     * While true, update, paint and keyPressed hand everything to menuScreen, and the scene gets
     * no ticks, paints or key presses.
     */
    private boolean menuActive = false;
    private ResourceLoader loader = null;
    /**
     * The sound id of the track last passed to playMusic, or -1 when there is none; setMusicOn
     * replays it when music is turned on again.
     */
    private int musicTrack;
    /**
     * Assigned false in the constructor and never changed, so every test of it takes the branch
     * for false: toggleMusic, playEffectWithMode and playMusic then depend on musicRequested
     * instead.
     */
    private final boolean soundToggle;
    private SoundManager soundManager;
    private Random random;
    private SceneInput strings;
    private ScreenFlow screenFlow;
    private LayoutManager hud;
    /**
     * One 4x4 tile of ARGB pixels that drawFade refills with the fade colour before stamping it
     * over the whole screen.
     */
    private static int[] pixelCache = new int[16];
    /**
     * Set by flush(false); tick then runs waitFrame once after the update, which moves the pause
     * to the end of the tick.
     */
    private boolean needsFlush;
    private static GameCanvas instance = null;
    public int mapEvent = 0;
    private static Timer timer = null;
    /**
     * Set by the timer task before a tick and cleared when paint or paintMenu finishes, so a new
     * tick waits until the previous frame has been painted.
     */
    private static boolean repaintPending = false;
    /**
     * Created at the logical 176x208 size; drawScaled copies it to the device at twice that size.
     */
    private static Image backBuffer = null;
    private static Graphics backGraphics = null;
    /**
     * Holds one full frame of the back buffer: 176 x 208 = 36608 pixels.
     */
    private static final int[] screenPixels = new int[36608];
    /**
     * Two output rows of 352 pixels each, the doubled width of one source row.
     */
    private static final int[] rowPixels = new int[704];
    private final int maxMenuItems;
    /**
     * Bits of the keys currently held, as produced by mapKey; handed to the scene as
     * inputState[1].
     */
    private int inputFlags;
    /**
     * Bit 1 for the key mapped to 131072 and bit 2 for the key mapped to 262144; handed to the
     * scene as inputState[0].
     */
    private int softKeyBits;
    /**
     * Up to eight key events waiting for processKeys: a positive entry is a press flag, a negative
     * one the release of that flag. Events beyond eight in one tick are dropped.
     */
    private int[] keyQueue;
    private int[] inputState;
    private static int keyCount;
    /**
     * plusText and starText mark a clear or a set bit in appendStars; caretText and underText do
     * the same in appendBars.
     */
    private static final TextBuffer plusText = new TextBuffer("+");
    private static final TextBuffer starText = new TextBuffer("*");
    private static final TextBuffer caretText = new TextBuffer("^");
    private static final TextBuffer underText = new TextBuffer("_");
    private static final TextBuffer bracketOpenText = new TextBuffer("[");
    private static final TextBuffer backslashText = new TextBuffer("\\");
    private static final TextBuffer bracketCloseText = new TextBuffer("]");
    private static final TextBuffer tildeText = new TextBuffer("~");
    /**
     * The three symbols of formatProgress: braceOpenText for a pending step, barText for the
     * current one and braceCloseText for a done one.
     */
    private final TextBuffer braceOpenText;
    private final TextBuffer barText;
    private final TextBuffer braceCloseText;
    private static int[] scratchInts = new int[2];
    private static int[] scratchCounts = new int[2];
    private static long[] scratchTimes = new long[2];
    private static int[] scratchValues = new int[2];
    private static TextBuffer[] scratchTexts = new TextBuffer[2];
    private static CheatTable cheatTable = new CheatTable();
    private CheatTable cheatRoute;
    /**
     * Set by requestBackdrop; the next paint with an active scene draws the full-height backdrop
     * once, before the scene, and clears it.
     */
    private boolean needsBackdrop;
    /**
     * requestScene stores the scene id and its parameter here and update applies them at the start
     * of the next tick; -1 means nothing is pending.
     */
    private static int pendingEvent;
    private static int pendingParam;
    /**
     * One flag per cheatCodes row, set when that cheat fires and reset by newGame; flags 0 and 2
     * are read by isEventUnlocked and isCarOwned.
     */
    private boolean[] cheatUsed;
    // Each row: typed-key progress counter followed by the key codes of one cheat
    private static final int[][] cheatCodes = {{0, 42, 42, 51, 56, 51, 54, 56, 55, 35, 35},
            {0, 42, 42, 50, 54, 56, 54, 56, 57, 35, 35}, {0, 42, 42, 50, 50, 55, 55, 35, 35},
            {0, 42, 42, 48, 48, 42, 48, 48, 35, 35}, {0, 42, 42, 57, 52, 54}, {0, 42, 42, 53, 54, 55, 51}};
    /**
     * With soundToggle always false this is the gate for sound: playEffectWithMode plays only
     * while it is true, and playMusic returns early while it is true. toggleMusic clears it when
     * music is switched off.
     */
    private boolean musicRequested;
    /**
     * Milliseconds since the last sound effect started: update adds each tick's elapsed time and
     * playEffectWithMode resets it to 0.
     */
    private int idleTicks;
    private boolean musicPlaying;
    // Pairs of image id and game state mask, terminated by -1
    public static final short[] hudImages = {3, 2, 1, 2, 2, 2, 60, 4, 45, 8, 62, 2, 61, 2, 90, 2, 80, 2, 81, 2, 4, 2,
            77, 2, 78, 2, 79, 2, 38, 6, -1};
    /**
     * The number of id and mask pairs in packTable before its -1 end marker, counted in the
     * constructor.
     */
    public final short packCount;
    // Pairs of resource pack id and load mask, terminated by -1
    public static final long[] packTable = {54L, 1L, 93L, 4L, 87L, 544L, 83L, 4128L, 85L, 2080L, 88L, 576L, 84L,
            4160L, 86L, 2112L, 7L, 3221225472L, 8L, 3221225472L, 29L, 8589934592L, 30L, 8589934592L, 27L, 4294967296L,
            28L, 4294967296L, 22L, 50331648L, 23L, 33554432L, 17L, 786432L, 18L, 524288L, 12L, 3145728L, 13L, 2097152L,
            67L, 512L, 65L, 4096L, 66L, 2048L, 69L, 4L, 70L, 4L, 68L, 4L, 72L, 4L, 71L, 4L, 73L, 4L, 74L, 4L, 75L, 4L,
            14L, 1048576L, 15L, 1048576L, 9L, 1073741824L, 10L, 1073741824L, 19L, 262144L, 20L, 262144L, 24L,
            16777216L, 25L, 16777216L, 63L, 4L, 82L, 4L, 55L, 4L, 44L, 4L, 76L, 4L, 11L, 4L, 57L, 4L, 5L, 4L, 95L, 4L,
            37L, 2147483648L, -1L};
    /**
     * musicOn, vibrationOn, helpOn and metricUnits make up the settings record together with
     * carClass and language.
     */
    private static boolean musicOn;
    private static boolean vibrationOn;
    private static boolean helpOn;
    private static boolean metricUnits;
    private static boolean showHud;
    /**
     * The chosen language, or -1 when none has been chosen yet; initialize then starts the menu
     * scene with parameter 0 instead of 1.
     */
    private int language;
    /**
     * Civilian car indices picked by initCivilianCars, which makes it one entry long;
     * nextCivilianCar cycles through it with raceCarIndex.
     */
    private static int[] raceCarList;
    private int raceCarIndex;
    private int raceIndex;
    private static byte carClass;
    /**
     * carPowerTable, upgradeCosts and upgradeMultipliers come from resource 94 with one entry per
     * upgrade slot; upgradeCosts[slot][level - 1] and upgradeMultipliers[slot][level - 1] serve
     * level 1 upward.
     */
    private static short[] carPowerTable;
    private static int[][] upgradeCosts;
    private static int[][] upgradeMultipliers;
    private static boolean tutorialDone;
    private static byte selectedCar;
    /**
     * Player cash; addMoney caps it at 99999999.
     */
    private static int money;
    /**
     * Owned car ids packed at the front, with -1 in every unused slot; ownedCount counts the used
     * ones.
     */
    private static byte[] ownedCars;
    private static byte ownedCount;
    /**
     * Car ids not yet owned, packed at the front in index order, with -1 in the slots freed at the
     * end as cars are bought or unlocked.
     */
    private static byte[] carOrder;
    /**
     * Upgrade level for each car and each of its four slots; 0 means no upgrade bought.
     */
    private static byte[][] carUpgrades;
    /**
     * Per-event bests indexed by event; 0 means no result, which is how hasCompletedEventOfType
     * tells whether a time exists.
     */
    private static int[] bestLapTimes;
    private static int[] bestTimes;
    private static byte[] eventStars;
    private static int[] bestDistances;
    private static int[] bestScores;
    private int raceTime;
    private byte raceStars;
    /**
     * Per-event medal bits; addEventMedals ORs new bits in and appendRating shows them.
     */
    private static byte[] eventMedals;
    /**
     * Newest-first results of the last five races, each int holding two 16-bit values;
     * recentPlaces holds the matching places.
     */
    private static int[] recentRaces;
    private static byte[] recentPlaces;
    private static int totalScore;
    /**
     * Eight flags read with isUnlockBitSet and set with setUnlockBit, which saves the career at
     * once.
     */
    private static byte unlockBits;
    /**
     * The best time and star count the active event had before the latest recordTime and
     * recordStars, kept so a result screen can compare old and new.
     */
    public int lastBestTime;
    public int lastEventStars;
    /**
     * Stack of up to four cars unlocked since the messages were last read; nextMessage pops them
     * newest first.
     */
    private byte[] newCarIds;
    private int newCarCount;
    private byte lapCount;
    private int selectedTrack;
    private byte trackCount;
    private byte[] trackStyles;
    private short[] trackFlags;
    private byte[] trackSkins;
    private int[] trackParams;
    /**
     * 3 means career (isCareerMode) and 1 quick race (isQuickRace); set by setupRace.
     */
    private int gameMode;
    /**
     * The event the race and the detail texts refer to; setupRace sets it, and entering the menu
     * scene copies mapEvent into it.
     */
    private byte activeEvent;
    /**
     * The selected car's values after applyUpgrades; the race reads them through the getTuned
     * methods.
     */
    private int tunedAccel;
    private int tunedBrake;
    private int tunedUpgrade;
    private int tunedHandling;
    private int[] tunedTorque;
    private int[] tunedRpm;
    private int[] tunedSpeeds;
    private int multiplier;
    /**
     * pipeText marks a filled segment and leftBraceText an empty one in formatBar.
     */
    private static final TextBuffer leftBraceText = new TextBuffer("{");
    private static final TextBuffer pipeText = new TextBuffer("|");
    /**
     * Four ints per track from resource 89; routeSegments holds each track's segments of three
     * ints and a byte.
     */
    private int[][] trackInfoRows;
    private int[][][] routeSegments;
    /**
     * The car tables from here on are parallel arrays indexed by car, all filled by loadCarData
     * from resource 6.
     */
    private byte[] carIds;
    private short[] carCosts;
    private short[] carNameIds;
    private int[] carPlayerAssets;
    private int[] carAssets;
    private short[] carAccel;
    private short[] carBrakes;
    private short[] carGarageImages;
    private short[] carGarageFrames;
    private short[][] carPalettes;
    private short[][] carRanges;
    private short[] carWeightShorts;
    private short[] carPowerShorts;
    private int[] carPrices;
    private int[] carUpgradeFactors;
    private int[] carFlags;
    private int[][] carBounds;
    private int[] carWidths;
    private int[] carLengths;
    private int[] carAccelValues;
    private int[] carBrakeValues;
    private int[] carUpgradeValues;
    private int[] carHandlingValues;
    private int[] carUnlockPoints;
    private short[] carRewardEvents;
    private byte[] carGearCounts;
    private int[][] carTorqueRows;
    private int[][] carRpmRows;
    private int[][] carSpeedRows;
    private short[] carLimitShorts;
    private short[] carFlagShorts;
    private short[] carCapShorts;
    private int[] carExtraValues;
    /**
     * The car that the tuned values and the no-argument car getters use; separate from
     * selectedCar, which is the saved choice.
     */
    private int selectedCarIndex;
    public boolean copMode;
    private byte eventCount;
    /**
     * The event tables from here on are parallel arrays of eventCount entries, filled by
     * loadEvents from resource 46.
     */
    private byte[] eventFlags;
    private byte[] eventRegions;
    private byte[] eventTiers;
    private byte[] eventTypes;
    private byte[] eventTracks;
    private short[] eventNameIds;
    private byte[] eventWeather;
    private byte[] eventDirections;
    private byte[] eventSeasons;
    private byte[] eventLaps;
    private int[] eventDistances;
    private int[] eventPrize3;
    private int[] eventPrize2;
    private int[] eventPrize1;
    private int[] eventTrafficLevels;
    private int[] eventCopLevels;
    private int[] eventTimeLimits;
    private byte[] eventOpponents;
    private byte[] eventAiSkills;
    private byte[] eventCivilians;
    private byte[] eventCopCounts;
    private byte[] eventStartGrids;
    private byte[] eventStartLanes;
    private int[][] eventGoals;
    private int[] eventScoreTargets;
    private int[] eventBonusTargets;
    private int[] eventDurations;
    private int[] eventRival1;
    private int[] eventRival2;
    private int[] eventRival3;
    private int[] eventRival4;
    private int[] eventStartX;
    private int[] eventStartY;
    private int[] eventIcons;
    private int[][] eventCarLists;
    private int[] allowedCars;
    private int[] eventRequired1;
    private int[] eventRequired2;
    private int[] eventRequiredPoints;
    private short[][][][] eventLayouts;
    private int reputation;
    /**
     * Completed events, bit n for event n; set by completeEvent and saved with the career.
     */
    private int eventBits;
    /**
     * Progress of the counting trophies, one slot per trophy as given by trophyCounterIndex.
     */
    private int[] trophyCounters;
    /**
     * Earned trophies, one bit each, using the same single-bit values the trophy methods take.
     */
    private int trophyFlags;
    /**
     * Ring buffer of five trophies waiting to be shown; trophyTail is -1 while it is empty.
     */
    private int[] trophyQueue;
    private int trophyHead;
    private int trophyTail;
    /**
     * Milliseconds before the next trophy may be shown; updateTrophyMessages counts it down and
     * stops once it falls below 0.
     */
    private int messageTimer;
    private boolean messagesEnabled;
    /**
     * Which events were unlocked at the last check, so updateEventUnlocks can list only the ones
     * unlocked since then.
     */
    private boolean[] eventUnlocked;
    private int[] newEventIds;
    private boolean newEventsPending;
    private boolean lastEventBanner;
    /**
     * Incomplete events counted just before completeEvent sets its bit.
     */
    private int remainingBefore;
    /**
     * Reused by nextMessage for every message it returns.
     */
    private final TextBuffer messageBuffer;
    /**
     * upCount, downCount, netStars and sideCount are set by updateRecentStats from the last five
     * results and drawn by drawRecentChart.
     */
    public int upCount;
    public int downCount;
    public int netStars;
    public int sideCount;
    /**
     * Milliseconds since the current trophy message appeared, passed to the hud as its animation
     * time.
     */
    private int elapsedMs;
    private boolean messageShowing;
    private int messageTextId;
    /**
     * True until consumeFirstFrame is first called.
     */
    private boolean firstFrame;
    private int scrollPosition;

    /**
     * i is a trophy's bit index, 0 to 25, not its bit value.
     */
    public TextBuffer getTrophyName(int i) {
        return strings.getText(trophyNameIds[i]);
    }

    public TextBuffer getTrophyDescription(int i) {
        return strings.getText(trophyDescriptionIds[i]);
    }

    /**
     * Reads the version from the application's properties through the app object.
     */
    public String getVersion() {
        return app.getAppProperty("MIDlet-Version");
    }

    /**
     * The variant of the help text (text 23) to show; this build has one, variant 0.
     */
    public int getSkinId() {
        return 0;
    }

    public boolean isMenuOpen() {
        return menuScreen != null && menuScreen.isAvailable();
    }

    /**
     * Builds the menu screen once; later calls return at once. Its five image slots are filled
     * from cells 2, 2, 3, 2 and 1 of the text layout, and its data is the /moregames resource as
     * read by loadBytes.
     */
    private void initMenuScreen() {
        if (menuScreen != null) {
            return;
        }
        // Sized to the logical screen here; setMenuVisible sizes it again every time it opens.
        menuScreen = new BackgroundScreen(getScreenWidth(), getScreenHeight());
        Object[] resources = strings.getCells();
        Object[] images = new Object[5];
        images[0] = resources[2];
        images[1] = resources[2];
        images[2] = resources[3];
        images[3] = resources[2];
        images[4] = resources[1];
        menuScreen.setImages(images);
        menuScreen.setData(loadBytes("/moregames"));
        menuScreen.setImages(images);
        // Lets the collector run and the device catch up after the allocations.
        waitFrame();
    }

    /**
     * Reads a classpath resource with a single read into a 10000-byte buffer and returns a copy of
     * just the bytes that read returned. It returns null when the resource is not found, the
     * stream ends at once or an IOException occurs; a resource longer than one read yields only
     * its first part.
     */
    private byte[] loadBytes(String path) {
        byte[] result = null;
        byte[] buffer = new byte[10000];
        // An absolute path resolves the same way from any class; TextBuffer's class only serves as
        // the anchor for getResourceAsStream.
        TextBuffer anchor = new TextBuffer("");
        try {
            InputStream resourceAsStream = anchor.getClass().getResourceAsStream(path);
            if (resourceAsStream != null) {
                int read = resourceAsStream.read(buffer);
                if (read != -1) {
                    result = new byte[read];
                    System.arraycopy(buffer, 0, result, 0, read);
                }
                resourceAsStream.close();
            }
        } catch (IOException e) {}
        return result;
    }

    private void closeMenu() {
        menuActive = false;
        menuScreen = null;
        waitFrame();
    }

    /**
     * Showing hands the screen to the menu: hud images with state bit 2 are released, packs with
     * mask bit 16 are loaded, and the menu is sized and opened. Hiding releases those packs and
     * loads the state-2 images again. menuActive becomes true only if the menu reports itself
     * available, but the other steps run either way.
     */
    public void setMenuVisible(boolean visible) {
        menuActive = visible && menuScreen.isAvailable();
        if (visible) {
            leaveGameState(2);
            waitFrame();
            loadPacks(16L);
            menuScreen.setSize(getScreenWidth(), getScreenHeight());
            menuScreen.open("mnu");
        } else {
            releasePacks(16L, 0);
            waitFrame();
            enterGameState(2);
        }
    }

    /**
     * Returns true while the menu consumes the tick. When the menu stops running it is hidden,
     * which restores the game's images, and false is returned so the scene is updated in this same
     * tick.
     */
    private boolean updateMenu() {
        if (menuActive) {
            menuScreen.update();
            if (menuScreen.isRunning()) {
                return true;
            }
            setMenuVisible(false);
        }
        return false;
    }

    /**
     * Clears repaintPending itself because paint returns early after drawing the menu.
     */
    private boolean paintMenu(Graphics g) {
        if (menuActive) {
            menuScreen.paint(g);
            repaintPending = false;
            return true;
        }
        return false;
    }

    /**
     * While the menu is active every key press goes to it, except key code -8, which is swallowed;
     * key releases are never routed here.
     */
    private boolean handleMenuKey(int keyCode) {
        if (menuActive) {
            if (keyCode == -8) {
                return true;
            }
            menuScreen.handleKey(keyCode);
            return true;
        }
        return false;
    }

    public ResourceLoader getLoader() {
        return loader;
    }

    public SoundManager getSound() {
        return soundManager;
    }

    /**
     * Must run once before anything calls getInstance.
     */
    public static void create(MonkeyApp app) {
        instance = new GameCanvas(app);
    }

    public static GameCanvas getInstance() {
        // null until create runs; set at the start of the constructor, whose TextLayout load
        // already reads it.
        return instance;
    }

    public static final void logDebug(String s) {}

    /**
     * The order of steps matters: instance is set first, the arrays used by resetTrophies and
     * unlockCar are allocated before those calls, the data tables load before newGame sizes the
     * career arrays from them, newGame runs before loadGameData fills those arrays, and hud exists
     * before enterGameState and ScreenFlow use it.
     */
    private GameCanvas(MonkeyApp app) {
        instance = this;
        maxMenuItems = 8;
        inputState = new int[2];
        braceOpenText = new TextBuffer("{");
        barText = new TextBuffer("|");
        braceCloseText = new TextBuffer("}");
        musicRequested = false;
        musicPlaying = false;
        raceCarIndex = 0;
        raceIndex = 0;
        newCarIds = new byte[4];
        newCarCount = 0;
        trophyCounters = new int[11];
        trophyQueue = new int[5];
        newEventIds = null;
        newEventsPending = false;
        lastEventBanner = false;
        remainingBefore = 0;
        messageBuffer = new TextBuffer(256, 0);
        firstFrame = true;
        Display.init(app);
        this.app = app;
        active = false;
        keyQueue = new int[8];
        keyCount = 0;
        needsFlush = false;
        loader = new ResourceLoader();
        strings = new TextLayout();
        // Sound starts disabled at volume 35 in play mode 0; setMusicOn enables it later.
        SoundManager sound = SoundManager.getInstance();
        soundManager = sound;
        soundManager.setVolume(35);
        sound.setSoundEnabled(false);
        soundManager.setPlayMode(0);
        sound.setLoader(loader);
        loadSounds();
        musicTrack = -1;
        soundToggle = false;
        random = new Random();
        loaded = false;
        // Needs trophyCounters and trophyQueue, which are allocated at the top of the
        // constructor.
        resetTrophies();
        short count;
        for (count = 0; packTable[count << 1] != -1L; count++) {
        }
        packCount = count;
        SpriteAnimData.loadPalette(loader);
        SpriteAnimData.loadSpriteRects(loader);
        SpriteAnimData.loadAnimData(loader);
        // These loads must come before newGame, which reads car prices, upgrade costs, the car
        // count and eventCount.
        loadTracks();
        loadTrackData();
        loadCarData();
        loadLimits();
        loadUpgradeTable();
        loadEvents();
        loadSettings();
        // The fonts load after the settings, as they apply the stored language.
        strings.loadResources();
        logDebug("init wraps");
        // newGame sets up a fresh career and allocates its arrays; loadGameData then overwrites
        // them from the saved record when one with a matching layout exists.
        newGame();
        loadGameData();
        // Loads the packs whose mask has bit 1, which in packTable is only pack 54.
        loadPacks(1L);
        // The hud layouts come from resource 59 and share the text layout and the loader.
        hud = new LayoutManager(new DataInputStream(loader.openResourceStream(59)), strings, loader);
        // Mask 11 has bits 1, 2 and 8, so every hudImages entry is loaded except id 60, whose mask
        // is 4 alone.
        enterGameState(11);
        // ScreenFlow reads its screens from resource 47 and is handed hud, so it is created last.
        screenFlow = new ScreenFlow(new DataInputStream(loader.openResourceStream(47)), hud, strings, (short) -1);
    }

    /**
     * The first scene is only requested here and is built on the next tick; loaded is set last, so
     * paint stops clearing to the background colour only after the menu screen exists.
     */
    public synchronized void initialize() {
        strings.initWidths();
        logDebug("loaded strings");
        int param = 1;
        // A language of -1 means it was never set; the menu scene then starts with param 0
        // instead of 1.
        if (getLanguage() == -1) {
            param = 0;
        }
        requestScene(0, param);
        initMenuScreen();
        menuScreen.setSize(getScreenWidth(), getScreenHeight());
        hidden = false;
        loaded = true;
    }

    /**
     * Saves settings and career before returning; with active cleared, the next timer run cancels
     * the timer and destroys the app.
     */
    public void shutdown() {
        active = false;
        if (scene != null) {
            scene.destroy();
        }
        saveSettings();
        saveGameData();
        flush(true);
        soundManager.stopCurrent();
    }

    /**
     * The timer is restarted only after a pause; without one this only runs waitFrame.
     */
    public void showNotify() {
        if (hidden) {
            resume();
            startTimer();
        }
        waitFrame();
    }

    public void hideNotify() {
        pause();
    }

    /**
     * A running timer is cancelled first, so a second call replaces it instead of adding one. The
     * task runs every 15 ms and asks for a repaint of 352x416, twice the logical screen size.
     */
    public void startTimer() {
        active = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
            waitFrame();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            // Starts when the task is created, so the first tick's elapsed time is measured from
            // scheduling.
            public long lastTime = System.currentTimeMillis();

            public void run() {
                // Once active is cleared by requestExit or shutdown, the next timer run stops the
                // timer and destroys the app.
                if (!active) {
                    timer.cancel();
                    app.destroyApp(true);
                    return;
                }
                // While a paint is pending the tick is skipped but lastTime stays, so the next
                // tick's elapsed time covers the whole wait; update caps it at 200 ms.
                if (!hidden && !repaintPending) {
                    repaintPending = true;
                    long currentTimeMillis = System.currentTimeMillis();
                    tick((int) (currentTimeMillis - lastTime));
                    lastTime = currentTimeMillis;
                    repaint(0, 0, 352, 416);
                }
            }
        }, 0L, 15L);
    }

    /**
     * Input is applied before the update and released keys are cleared after it, so a key pressed
     * and released within one tick is still seen by one update.
     */
    public void tick(int elapsed) {
        int released = processKeys();
        if (elapsed > 0) {
            update(elapsed);
        }
        clearInput(released);
        if (needsFlush) {
            waitFrame();
            needsFlush = false;
        }
    }

    // Applies queued key presses (positive) and releases (negative) to the input flags
    private synchronized int processKeys() {
        // Example: a key mapped to 32 pressed and released between two ticks queues 32 and -32.
        // The release pass clears 32, the press pass then sets it, and 32 comes back as released,
        // so the scene sees the key held for one update before tick clears it.
        int[] queue = this.keyQueue;
        // Releases are applied before presses, so a key both pressed and released in the queue
        // ends up set. Releasing either soft-key flag, or 524288, clears both soft-key bits.
        for (int i = keyCount - 1; i >= 0; i--) {
            if (queue[i] < 0) {
                inputFlags &= ~-queue[i];
                if (-queue[i] == 131072 || -queue[i] == 262144 || -queue[i] == 524288) {
                    softKeyBits = 0;
                }
            }
        }
        int leftSoftBit = 1;
        int rightSoftBit = 2;
        // Soft-key bits are not set while ScreenFlow is in state 36 or 6, though the pressed flag
        // still enters inputFlags.
        for (int i = keyCount - 1; i >= 0; i--) {
            if (queue[i] > 0) {
                inputFlags |= queue[i];
                if (queue[i] == 262144) {
                    if (screenFlow.getCurrentState() != 36 && screenFlow.getCurrentState() != 6) {
                        softKeyBits |= rightSoftBit;
                    }
                } else if (queue[i] == 131072 && screenFlow.getCurrentState() != 36 && screenFlow.getCurrentState() != 6) {
                    softKeyBits |= leftSoftBit;
                }
            }
        }
        // Collects the flags released in this tick and zeroes the queue entries; tick clears the
        // returned flags from inputFlags after the update.
        int released = 0;
        for (int bit = 1; bit <= 18; bit++) {
            for (int i = 0; i < keyCount; i++) {
                if (queue[i] < 0) {
                    released |= -queue[i];
                } else if (released == 1 << bit && queue[i] > 0) {
                    released &= ~queue[i];
                }
                queue[i] = 0;
            }
        }
        keyCount = 0;
        return released;
    }

    /**
     * Stops sound at once; the app itself is destroyed by the timer task on its next run.
     */
    public void requestExit() {
        soundManager.stopCurrent();
        active = false;
    }

    /**
     * Repeated calls do nothing until resume. Held keys and soft keys are cleared so nothing stays
     * pressed while the canvas is hidden.
     */
    public void pause() {
        if (hidden) {
            return;
        }
        clearSoftKeys();
        clearAllInput();
        if (scene != null) {
            scene.onPause();
        }
        soundManager.stopCurrent();
        hidden = true;
    }

    /**
     * Also discards key events queued while hidden.
     */
    public void resume() {
        if (scene != null) {
            scene.onResume();
        }
        clearSoftKeys();
        clearAllInput();
        keyCount = 0;
        hidden = false;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * idleTicks gets the full elapsed time, and an active menu consumes the tick, before the 200
     * ms cap applies; after a 950 ms stall the scene is updated with 200. A pending scene switch
     * runs before the scene update, so a new scene gets its first input and update in the same
     * tick.
     */
    private final void update(int elapsed) {
        idleTicks += elapsed;
        if (updateMenu()) {
            return;
        }
        if (elapsed > 200) {
            elapsed = 200;
        }
        if (pendingEvent != -1) {
            switchScene(pendingEvent, pendingParam);
            pendingEvent = -1;
            pendingParam = -1;
        }
        // The scene receives soft-key bits in inputState[0] and held-key flags in inputState[1].
        if (scene != null) {
            inputState[1] = inputFlags;
            inputState[0] = softKeyBits;
            scene.handleInput(0, inputState);
            scene.update(elapsed);
        }
        updateTrophyMessages(elapsed);
    }

    /**
     * The game works at a fixed logical size of 176x208 whatever the device; drawScaled doubles it
     * on output.
     */
    public int getWidth() {
        return 176;
    }

    public int getHeight() {
        return 208;
    }

    // Draws the 176x208 image onto the graphics at double size, one row pair at a time
    public static void drawScaled(Image image, Graphics graphics) {
        // Walks the source bottom to top and right to left: offset 36432 is 207 x 176, the start
        // of the last row, and targetY 414 is twice 207. Each source pixel fills two columns in
        // both output rows, so pixel 175 of row 207 goes to rows[350], rows[351], rows[702] and
        // rows[703], drawn at y 414 and 415. The image must be exactly 176x208 for the fixed
        // buffers.
        int[] rows = GameCanvas.rowPixels;
        int[] pixels = GameCanvas.screenPixels;
        image.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        int targetY = 414;
        int offset = 36432;
        int row = 207;
        while (row >= 0) {
            int target = 351;
            int x = 175;
            while (x >= 0) {
                int color = pixels[offset + x];
                rows[target] = color;
                rows[target - 1] = color;
                rows[352 + target] = color;
                rows[352 + target - 1] = color;
                x--;
                target -= 2;
            }
            graphics.drawRGB(rows, 0, 352, 0, targetY, 352, 2, false);
            row--;
            offset -= 176;
            targetY -= 2;
        }
    }

    public int getScreenWidth() {
        return getWidth();
    }

    public int getScreenHeight() {
        return getHeight();
    }

    /**
     * Synchronized like keyPressed, keyReleased and processKeys, so key events never interleave
     * with a frame. The back buffer is made on first use; as getWidth and getHeight are fixed, it
     * is not recreated afterwards.
     */
    public final synchronized void paint(Graphics graphics) {
        if (backBuffer == null || backBuffer.getWidth() != getWidth() || backBuffer.getHeight() != getHeight()) {
            backBuffer = Image.createImage(getWidth(), getHeight());
            GameCanvas.backGraphics = backBuffer.getGraphics();
        }
        Graphics g = GameCanvas.backGraphics;
        Display.setGraphics(g);
        if (!loaded) {
            SpriteAnimData.setPaletteColor(g, 234);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
        if (paintMenu(g)) {
            drawScaled(backBuffer, graphics);
            return;
        }
        // The scene is drawn only while active; otherwise the back buffer is scaled to the screen
        // as it stands.
        if (scene != null && active) {
            if (needsBackdrop) {
                drawBackdrop(g, true);
                needsBackdrop = false;
            }
            scene.paint(g);
            // The trophy message is drawn over the scene with the time since it appeared.
            if (messageShowing) {
                drawTrophyMessage(g, elapsedMs);
            }
        }
        drawScaled(backBuffer, graphics);
        // Clearing the flag lets the timer run the next tick.
        repaintPending = false;
    }

    /**
     * assertTrue and check do nothing, so the conditions passed to them are not enforced at run
     * time.
     */
    public static final void assertTrue(boolean condition, String message) {}

    public static final void check(boolean condition) {}

    /**
     * The Canvas codes KEY_NUM0 to KEY_NUM9 (48 to 57) map to bits 1 to 512, KEY_POUND to 1024 and
     * KEY_STAR to 2048; -7 and -6 map to 262144 and 131072, which processKeys treats as soft keys.
     * Other codes go through getGameAction: UP 8192, DOWN 16384, LEFT 32768, RIGHT 65536, FIRE
     * 4096. Digits are matched first, so a number key that is also a game action gives its digit
     * bit. Unmapped keys give 0.
     */
    private int mapKey(int keyCode) {
        switch (keyCode) {
            case -7:
                return 262144;
            case -6:
                return 131072;
            case 35:
                return 1024;
            case 42:
                return 2048;
            case 48:
                return 1;
            case 49:
                return 2;
            case 50:
                return 4;
            case 51:
                return 8;
            case 52:
                return 16;
            case 53:
                return 32;
            case 54:
                return 64;
            case 55:
                return 128;
            case 56:
                return 256;
            case 57:
                return 512;
            default:
                switch (getGameAction(keyCode)) {
                    case 1:
                        return 8192;
                    case 2:
                        return 32768;
                    case 5:
                        return 65536;
                    case 6:
                        return 16384;
                    case 8:
                        return 4096;
                    default:
                        return 0;
                }
        }
    }

    /**
     * Presses are dropped while ScreenFlow is in states 2 to 6, while the menu has the keys,
     * during a transition, or when eight events are already queued. Only accepted presses reach
     * checkCheat, which compares the raw key code.
     */
    public synchronized void keyPressed(int keyCode) {
        if (isInputLocked()) {
            return;
        }
        if (handleMenuKey(keyCode)) {
            return;
        }
        if (screenFlow.isTransitioning()) {
            return;
        }
        int flag = mapKey(keyCode);
        if (flag != 0 && keyCount < keyQueue.length) {
            keyQueue[keyCount++] = flag;
            checkCheat(keyCode);
        }
    }

    /**
     * These states block key presses in keyPressed; key releases are still queued.
     */
    public boolean isInputLocked() {
        switch (screenFlow.getCurrentState()) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }

    /**
     * Not gated by isInputLocked or the menu, so a key pressed before a lock began can still be
     * released.
     */
    public synchronized void keyReleased(int keyCode) {
        int flag = mapKey(keyCode);
        if (flag != 0 && keyCount < keyQueue.length) {
            keyQueue[keyCount++] = -flag;
        }
    }

    public void clearInput(int mask) {
        inputFlags &= ~mask;
    }

    public void clearAllInput() {
        inputFlags = 0;
    }

    /**
     * Clears both soft-key bits and the 524288 flag.
     */
    public void clearSoftKeys() {
        softKeyBits = 0;
        clearInput(524288);
    }

    /**
     * Writes digits from the billions down, skipping leading zeros, and when grouped appends text
     * 3 after the billions, millions and thousands digits. Example: 1234567 grouped gives 1,
     * separator, 234, separator, 567; -42 gives -42; zero writes a single 0.
     */
    public final void formatNumber(int value, boolean grouped, TextBuffer out) {
        TextBuffer separator = strings.getText(3);
        boolean negative = value < 0;
        if (negative) {
            value = -value;
        }
        int length = 0;
        if (value == 0) {
            out.setCharAt(0, '0');
            length = 1;
        } else {
            boolean started = false;
            for (int divisor = 1000000000; divisor > 0; divisor /= 10) {
                int digit = value / divisor;
                if (digit != 0 || started) {
                    if (negative && !started) {
                        out.setCharAt(0, '-');
                        length++;
                    }
                    started = true;
                    out.setCharAt(length, (char) (48 + digit));
                    length++;
                    if (grouped && (divisor == 1000000000 || divisor == 1000000 || divisor == 1000)) {
                        out.setLength(length);
                        out.append(separator);
                        length = out.length();
                    }
                }
                value -= digit * divisor;
            }
        }
        out.setLength(length);
    }

    /**
     * Splits ms into hours, minutes, seconds and a fraction of 0 to 3 digits. Example: 3723456 ms
     * with two decimals gives hours 1, minutes 2, seconds 3 and fraction 45, written as 01:02,
     * text 2, 03, text 4, 45. Minutes and seconds always get two digits, hours appear only above
     * 0, and decimals above 3 count as 3.
     */
    public final void formatTime(int ms, int decimals, TextBuffer out) {
        boolean negative = false;
        if (ms < 0) {
            ms = -ms;
            negative = true;
        }
        int totalSeconds = ms / 1000;
        int totalMinutes = totalSeconds / 60;
        int hours = totalMinutes / 60;
        int millis = ms % 1000;
        int seconds = totalSeconds % 60;
        int minutes = totalMinutes % 60;
        int digits = decimals <= 3 ? decimals : 3;
        int divisor = 1000;
        // divisor ends as 1000 / 10^digits, so millis / divisor keeps the leading digits: 456 ms
        // gives 4, 45 or 456.
        for (int i = 0; i < digits; i++) {
            divisor /= 10;
        }
        int fraction = millis / divisor;
        TextBuffer part = strings.nextBuffer();
        out.setLength(0);
        if (negative) {
            out.setCharAt(0, '-');
            out.setLength(1);
        }
        if (hours > 0) {
            formatNumber(hours, false, part);
            if (part.length() == 1) {
                out.setCharAt(out.length(), '0');
                out.setLength(out.length() + 1);
            }
            out.append(part);
            out.setCharAt(out.length(), ':');
            out.setLength(out.length() + 1);
        }
        formatNumber(minutes, false, part);
        if (part.length() == 1) {
            out.setCharAt(out.length(), '0');
            out.setLength(out.length() + 1);
        }
        out.append(part);
        out.append(strings.getText(2));
        formatNumber(seconds, false, part);
        if (part.length() == 1) {
            out.setCharAt(out.length(), '0');
            out.setLength(out.length() + 1);
        }
        out.append(part);
        if (digits > 0) {
            formatNumber(fraction, false, part);
            out.append(strings.getText(4));
            int partLength = part.length();
            // Pads the fraction with leading zeros up to the requested digits: 45 ms with three
            // decimals gives fraction 45, written as 045.
            if (partLength < digits) {
                int pad;
                for (pad = 0; pad + partLength < digits; pad++) {
                    out.setCharAt(out.length() + pad, '0');
                }
                out.setLength(out.length() + pad);
            }
            out.append(part);
        }
    }

    public void formatTimeOrNone(int ms, TextBuffer out) {
        // -1 marks no recorded time; text 6 is then appended to the buffer nextBuffer last handed
        // out, which the callers pass as out.
        if (ms == -1) {
            strings.appendBufferById(6);
        } else {
            // Recorded times are shown with one decimal.
            formatTime(ms, 1, out);
        }
    }

    /**
     * Keeps the whole seconds of a 16.16 value and drops the fraction: 0x28000, 2.5 s, gives 2000.
     */
    public final int toMillis(int fixedSeconds) {
        return (fixedSeconds >> 16) * 1000;
    }

    /**
     * The minus sign is taken off the grouped number, the number is put into the currency text 5,
     * and the sign is put back in front of the whole. Example: -1500 becomes 1, separator, 500
     * inside text 5, with a minus before it.
     */
    public final void formatMoney(int amount, TextBuffer out) {
        formatNumber(amount, true, out);
        boolean negative = amount < 0;
        if (negative) {
            int length = out.length();
            for (int i = 0; i < length - 1; i++) {
                out.setCharAt(i, out.charAt(i + 1));
            }
            out.setLength(length - 1);
        }
        TextBuffer text = strings.getText(5).format(out);
        out.setLength(0);
        if (negative) {
            out.setCharAt(0, '-');
            out.setLength(1);
        }
        out.append(text);
    }

    /**
     * Five symbols: bits 0 to 2 as stars or plus signs, then bits 3 and 4 as underscores or
     * carets. Example: bits 5 give star, plus, star, caret, caret.
     */
    public static void appendRating(byte bits, TextBuffer out) {
        appendStars(bits, out);
        appendBars(bits, out);
    }

    public static void appendStars(byte bits, TextBuffer out) {
        for (int mask = 1; mask < 8; mask <<= 1) {
            if ((mask & bits) != 0) {
                out.append(starText);
            } else {
                out.append(plusText);
            }
        }
    }

    public static void appendBars(byte bits, TextBuffer out) {
        for (int mask = 8; mask < 32; mask <<= 1) {
            if ((mask & bits) != 0) {
                out.append(underText);
            } else {
                out.append(caretText);
            }
        }
    }

    /**
     * Example: count 2, total 5 and showCurrent true give }}|{{. The assert does nothing, so a
     * count above total yields count closing braces and nothing more.
     */
    public final void formatProgress(int count, int total, boolean showCurrent, TextBuffer out) {
        assertTrue(count >= 0 && count <= total, "Invalid progress count");
        out.setLength(0);
        for (int i = 0; i < count; i++) {
            out.append(braceCloseText);
        }
        if (showCurrent && count < total) {
            out.append(barText);
            count++;
        }
        for (int i = count; i < total; i++) {
            out.append(braceOpenText);
        }
    }

    /**
     * Layout 39 is drawn behind the menu scene and 41 otherwise; without fullHeight the bottom 40
     * pixels are left out.
     */
    public void drawBackdrop(Graphics graphics, boolean fullHeight) {
        int height;
        if (!fullHeight) {
            height = getHeight() - 40;
        } else {
            height = getHeight();
        }
        if (scene instanceof GarageScreen) {
            hud.draw(graphics, 39, 0, 0, getWidth(), height, 0);
        } else {
            hud.draw(graphics, 41, 0, 0, getWidth(), height, 0);
        }
    }

    /**
     * Darkens the whole screen for ScreenFlow's fades: level 255 leaves it as it is, 0 paints it
     * black. The overlay is drawn in 4x4 tiles of pixelCache.
     */
    public void drawFade(Graphics graphics, int level) {
        // The alpha is 255 minus level over black, so level 128 gives alpha 127, about half dark.
        // The screen is covered by 44 x 52 tile draws with alpha processing on.
        int shade = (255 - level) << 24;
        for (int i = 0; i < pixelCache.length; i++) {
            pixelCache[i] = shade;
        }
        for (int y = 0; y < getHeight(); y += 4) {
            for (int x = 0; x < getWidth(); x += 4) {
                graphics.drawRGB(pixelCache, 0, 4, x, y, 4, 4, true);
            }
        }
    }

    public void requestBackdrop() {
        needsBackdrop = true;
    }

    /**
     * Blocks the calling thread for about 15 ms after asking for garbage collection and yielding;
     * used between loads and releases to give memory back and let other threads run.
     */
    public static final void waitFrame() {
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(15L);
        } catch (InterruptedException e) {}
    }

    /**
     * true waits now; false defers the wait to the end of the current tick.
     */
    public void flush(boolean now) {
        if (now) {
            waitFrame();
            needsFlush = false;
        } else {
            needsFlush = true;
        }
    }

    public AbstractScene getScene() {
        return scene;
    }

    /**
     * null when the current scene is not the menu scene.
     */
    public GarageScreen getMenuScene() {
        return scene instanceof GarageScreen ? (GarageScreen) scene : null;
    }

    /**
     * Only records the request; the switch happens in the next update, and a later request before
     * then replaces this one.
     */
    public void requestScene(int sceneId, int param) {
        pendingEvent = sceneId;
        pendingParam = param;
    }

    private void switchScene(int sceneId, int param) {
        // Tears down the old scene before building the new one: its images (state mask 14) and the
        // menu screen are released, then the scene is destroyed and detached from hud and screenFlow.
        if (scene != null) {
            leaveGameState(14);
            closeMenu();
            cheatRoute = null;
            scene.destroy();
            scene = null;
            hud.setSkin(null);
            screenFlow.exit();
        }
        // Frees memory after the teardown, before the next scene's images load.
        flush(true);
        switch (sceneId) {
            // Id 0 builds the menu scene with state-2 hud images and the menu screen; id 1 builds
            // the race with state-4 images. The menu scene runs ScreenFlow buffered and the race
            // unbuffered.
            case 0:
                // Entering the menu sets activeEvent from mapEvent.
                activeEvent = (byte) mapEvent;
                enterGameState(2);
                scene = new GarageScreen(this, strings, screenFlow, hud);
                screenFlow.setBuffered(true);
                initMenuScreen();
                break;
            case 1:
                enterGameState(4);
                scene = new PursuitGame(this, strings, screenFlow, hud);
                screenFlow.setBuffered(false);
                break;
            default:
                break;
        }
        // The new scene is attached to the hud, started in ScreenFlow and entered with param;
        // input is cleared so keys held across the switch do not carry into it.
        hud.setSkin(scene);
        screenFlow.begin(scene, param);
        scene.enterState(param);
        clearAllInput();
        clearSoftKeys();
        repaint(0, 0, 352, 416);
    }

    /**
     * Inclusive at both ends: randomRange(3, 5) draws nextInt(3) and returns 3, 4 or 5. A max
     * below min makes the bound 0 or less, which Random.nextInt rejects with an exception.
     */
    public int randomRange(int min, int max) {
        return min + random.nextInt(max + 1 - min);
    }

    /**
     * 0 to 99 inclusive.
     */
    public int randomPercent() {
        return randomRange(0, 99);
    }

    /**
     * vibrate does nothing and isVibrationActive is always false, so dynamic text 2 always shows
     * text 9.
     */
    public void vibrate(int duration) {}

    public boolean isVibrationActive() {
        return false;
    }

    public boolean isVibrationOn() {
        return vibrationOn;
    }

    /**
     * Saved to the settings record at once.
     */
    public void setVibrationOn(boolean on) {
        GameCanvas.vibrationOn = on;
        if (on) {
            vibrate(250);
        }
        saveSettings();
    }

    public static void logInfo(String s) {}

    private static long timingStart;

    /** Starts the clock that logTiming reports; ScreenFlow times its load with the pair. */
    public static void startTiming() {
        timingStart = System.currentTimeMillis();
    }

    /**
     * Reports the milliseconds since startTiming through logInfo, which does nothing.
     */
    public static void logTiming(String s) {
        logInfo(s + ": " + (System.currentTimeMillis() - timingStart) + " ms");
    }

    public static void logFlush() {}

    public static void logWarning(String s) {}

    private final void logCheat(String s) {}

    /**
     * Cheat 0 makes every event count as unlocked and cheat 2 every car as owned.
     */
    public boolean isCheatActive(int cheat) {
        return cheatUsed[cheat];
    }

    public void clearCheat(int cheat) {
        cheatUsed[cheat] = false;
    }

    /**
     * Element 0 of each row counts the keys matched so far. A matching key advances it, and
     * reaching the row's last index fires the cheat and resets the count. Any other key resets it
     * to 0 and is not taken as a new first key. Example: row 4 has five keys after its counter, so
     * the fifth match in a row makes position 5, its last index.
     */
    private void checkCheat(int keyCode) {
        for (byte code = 0; code < cheatCodes.length; code++) {
            int[] sequence = cheatCodes[code];
            int last = sequence.length - 1;
            int position = sequence[0];
            if (sequence[position + 1] == keyCode) {
                if (++position == last) {
                    boolean activated = false;
                    sequence[0] = 0;
                    // Cheats 0 to 2 take effect only in GarageScreen and 4 to 5 only in PursuitGame.
                    // Cheat 3 works in any scene but never sets cheatUsed.
                    switch (code) {
                        case 0:
                        case 1:
                        case 2:
                            if (scene instanceof GarageScreen) {
                                if (code == 0) {
                                    logCheat("cheat activated - unlock all events");
                                    activated = true;
                                    break;
                                }
                                if (code == 1) {
                                    logCheat("cheat activated - extra career ca$h");
                                    activated = true;
                                    // Reputation is added first, so cars reachable with the new
                                    // reputation unlock; addMoney then caps the money.
                                    addReputation(1000000);
                                    addMoney(1000000);
                                    break;
                                }
                                if (code == 2) {
                                    logCheat("cheat activated - all career cars");
                                    activated = true;
                                }
                            }
                            break;
                        case 3:
                            {
                                // Completes the lowest incomplete event and gives it all three
                                // medal bits; with every event done it does nothing.
                                int next = firstIncompleteEvent();
                                if (next != -1) {
                                    completeEvent(next);
                                    addEventMedals(next, (byte) 7);
                                }
                                break;
                            }
                        case 4:
                        case 5:
                            if (scene instanceof PursuitGame) {
                                if (code == 4) {
                                    logCheat("cheat activated - instant win race");
                                    activated = true;
                                    break;
                                }
                                if (code == 5) {
                                    logCheat("cheat activated - instant lose race");
                                    activated = true;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    // Records the cheat for isCheatActive; the vibration call does nothing.
                    if (activated) {
                        cheatUsed[code] = true;
                        vibrate(250);
                    }
                } else {
                    sequence[0] = position;
                }
            } else {
                sequence[0] = 0;
            }
        }
    }

    public boolean isMusicOn() {
        return musicOn;
    }

    /**
     * With soundToggle false: when off, music is turned on; when on, musicRequested is cleared and
     * music turned off.
     */
    public void toggleMusic() {
        if (soundToggle) {
            setMusicOn(!musicOn);
        } else if (!musicOn) {
            setMusicOn(true);
        } else {
            musicRequested = false;
            setMusicOn(false);
        }
    }

    /**
     * A remembered track is replayed. Without one, sound 4 is played once with musicRequested
     * forced true so playEffectWithMode's gate passes, then the old value is restored.
     * musicPlaying follows on even when nothing started, and the setting is saved.
     */
    public void setMusicOn(boolean on) {
        GameCanvas.musicOn = on;
        soundManager.setSoundEnabled(on);
        if (on) {
            if (musicTrack != -1) {
                playMusic(musicTrack);
            } else {
                boolean requested = this.musicRequested;
                this.musicRequested = true;
                playEffectWithMode(4, true);
                this.musicRequested = requested;
            }
        }
        musicPlaying = on;
        saveSettings();
    }

    /**
     * Entries of Feature.SOUNDS equal to -1 are skipped by loadSound.
     */
    public final void loadSounds() {
        for (int i = 0; i < Feature.SOUNDS.length; i++) {
            loadSound(i);
        }
    }

    public final void loadSound(int id) {
        if (Feature.SOUNDS[id] != -1) {
            soundManager.loadSound(id);
        }
    }

    public final void playEffect(int id) {
        playEffectWithMode(id, false);
    }

    /**
     * Plays only when id lies inside Feature.SOUNDS, its entry is not negative and, with
     * soundToggle false, musicRequested is true. once selects play mode 0, otherwise mode 1; the
     * loop count is always 1.
     */
    public final void playEffectWithMode(int id, boolean once) {
        if (Feature.SOUNDS.length > id && Feature.SOUNDS[id] >= 0 && (!soundToggle && musicRequested || soundToggle && musicOn)) {
            waitFrame();
            soundManager.setLoopCount(1);
            if (!soundToggle) {
                soundManager.setPlayMode(once ? 0 : 1);
            }
            soundManager.playSound(id);
            idleTicks = 0;
        }
    }

    /**
     * Returns at once if the same track is already playing or, with soundToggle false, while
     * musicRequested is true. A different previous track is stopped. A new track plays looping,
     * with loop count -1, when its entry is not negative and music is on; track -1 only records no
     * track and sets the loop count back to 1.
     */
    public void playMusic(int track) {
        if (musicPlaying && track == musicTrack || !soundToggle && musicRequested) {
            return;
        }
        if (musicTrack != track && musicTrack != -1) {
            soundManager.stopSound(musicTrack);
        }
        musicTrack = track;
        if (track == -1) {
            soundManager.setLoopCount(1);
        } else if (Feature.SOUNDS.length <= track || Feature.SOUNDS[track] >= 0 && musicOn) {
            waitFrame();
            soundManager.setLoopCount(-1);
            soundManager.setPlayMode(0);
            soundManager.playSound(track);
            musicPlaying = true;
        }
    }

    /**
     * Does nothing unless music is marked playing; the stopped track is forgotten, so setMusicOn
     * will not replay it.
     */
    public final void stopMusic() {
        if (!musicPlaying) {
            return;
        }
        musicPlaying = false;
        logMusic("stopMusic()");
        if (musicTrack != -1) {
            soundManager.stopSound(musicTrack);
            musicTrack = -1;
            waitFrame();
        }
    }

    private void logMusic(String s) {}

    // Loads every resource pack whose mask matches, retrying until each one succeeds
    private void loadPacks(long mask) {
        // Each failed load sleeps 16 ms and runs the collector before trying again, so the call
        // returns only once every matching pack has loaded. The mask is a long because packTable
        // uses bits above 31, such as 8589934592.
        ResourceLoader resources = getLoader();
        for (int i = 0; packTable[i << 1] != -1L; i++) {
            if ((packTable[(i << 1) + 1] & mask) != 0L) {
                int id = (int) packTable[i << 1];
                for (boolean done = SpriteAnimData.loadImage(resources, id); !done; done = SpriteAnimData.loadImage(resources, id)) {
                    try {
                        Thread.sleep(16L);
                        System.gc();
                    } catch (InterruptedException e) {}
                }
            }
        }
    }

    /**
     * mode is passed unchanged to SpriteAnimData.unloadImage for every pack whose mask shares a
     * bit with mask.
     */
    public void releasePacks(long mask, int mode) {
        for (int i = 0; packTable[i << 1] != -1L; i++) {
            if ((packTable[(i << 1) + 1] & mask) != 0L) {
                SpriteAnimData.unloadImage((int) packTable[i << 1], mode);
            }
        }
    }

    /**
     * Loads every hud image whose state mask shares a bit with mask, then lets a GarageScreen restore
     * its own images and layout. leaveGameState undoes this in reverse order.
     */
    public void enterGameState(int mask) {
        // waitFrame runs before the loop and before each image load so memory can be reclaimed
        // between loads. Example: mask 4 loads ids 60 and 38, whose masks are 4 and 6.
        waitFrame();
        for (int i = 0; hudImages[i] != -1; i += 2) {
            if ((hudImages[i + 1] & mask) != 0) {
                waitFrame();
                hud.loadImage(hudImages[i]);
            }
        }
        GarageScreen menu = getMenuScene();
        if (menu != null) {
            menu.loadImages();
            menu.loadIcons();
        }
    }

    /**
     * Hud images go first, then the menu scene's backdrop and icons, then one waitFrame.
     */
    public void leaveGameState(int mask) {
        for (int i = 0; hudImages[i] != -1; i += 2) {
            if ((hudImages[i + 1] & mask) != 0) {
                hud.unloadImage(hudImages[i]);
            }
        }
        GarageScreen menu = getMenuScene();
        if (menu != null) {
            menu.releaseBackdrop();
            menu.releaseIcons();
        }
        waitFrame();
    }

    public static final void fill(boolean[] values, boolean value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }

    public static final void fill(byte[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = (byte) value;
        }
    }

    public static final void fill(int[] values, int value) {
        for (int i = 0; i < values.length; i++) {
            values[i] = value;
        }
    }

    public static final int indexOf(int value, byte[] values) {
        return indexOf(value, values, 0);
    }

    /**
     * Returns the first index at or after start that holds value, or -1.
     */
    public static final int indexOf(int value, byte[] values, int start) {
        for (int i = start; i < values.length; i++) {
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public static final int count(int value, byte[] values) {
        int found = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                found++;
            }
        }
        return found;
    }

    /**
     * A new array with the same ints; null gives null.
     */
    public static final int[] copyOf(int[] values) {
        if (values == null) {
            return null;
        }
        int[] copy = new int[values.length];
        System.arraycopy(values, 0, copy, 0, values.length);
        return copy;
    }

    public void setShowHud(boolean show) {
        showHud = show;
    }

    public boolean isShowHud() {
        return showHud;
    }

    /**
     * Defaults: music off; vibration, help and metric units on; language -1, which makes
     * initialize start the menu scene with parameter 0.
     */
    private void resetSettings() {
        musicOn = false;
        vibrationOn = true;
        helpOn = true;
        metricUnits = true;
        carClass = 0;
        language = -1;
    }

    /**
     * Needs the car, upgrade and event tables. Starting money is car 0's price plus the price of
     * level 1 of slot 3 for car 0, plus 5000. Arrays are allocated only on the first call, sized
     * from eventCount and the car count at that time, and refilled on later calls.
     */
    public void newGame() {
        int carCount = getCarCount();
        if (cheatUsed == null) {
            cheatUsed = new boolean[6];
        }
        for (byte i = 0; i < 6; i++) {
            cheatUsed[i] = false;
        }
        tutorialDone = false;
        unlockBits = 0;
        selectedCar = 0;
        money = getCarPrice(0) + getUpgradePrice(0, 3, 1) + 5000;
        if (bestLapTimes == null) {
            bestLapTimes = new int[eventCount];
        }
        fill(bestLapTimes, 0);
        if (bestTimes == null) {
            bestTimes = new int[eventCount];
        }
        fill(bestTimes, 0);
        if (eventStars == null) {
            eventStars = new byte[eventCount];
        }
        fill(eventStars, 0);
        if (bestDistances == null) {
            bestDistances = new int[eventCount];
        }
        fill(bestDistances, 0);
        if (bestScores == null) {
            bestScores = new int[eventCount];
        }
        fill(bestScores, 0);
        eventBits = 0;
        reputation = 0;
        if (eventMedals == null) {
            eventMedals = new byte[getEventCount()];
        }
        fill(eventMedals, 0);
        if (recentRaces == null) {
            recentRaces = new int[5];
        }
        fill(recentRaces, 0);
        if (recentPlaces == null) {
            recentPlaces = new byte[5];
        }
        fill(recentPlaces, 0);
        totalScore = 0;
        if (ownedCars == null) {
            ownedCars = new byte[carCount];
        }
        if (carOrder == null) {
            carOrder = new byte[carCount];
        }
        // No car owned yet, and every car waiting in carOrder in index order.
        for (byte i = 0; i < carCount; i++) {
            ownedCars[i] = -1;
            carOrder[i] = i;
        }
        ownedCount = 0;
        if (carUpgrades == null) {
            carUpgrades = new byte[carCount][4];
        }
        for (int i = 0; i < carCount; i++) {
            fill(carUpgrades[i], 0);
        }
        showHud = false;
        updateRecentStats();
        initEventUnlocks();
        // Trophies are reset before car 0 is unlocked, so the trophy checks of that unlock run on
        // a clean state; newCarCount is then zeroed so the starting car raises no new-car message.
        resetTrophies();
        unlockCar((byte) 0);
        newCarCount = 0;
    }

    /**
     * A record with version 173 is read field by field; the stored music flag is read and then
     * overridden, so music always starts off. Another version resets and rewrites the settings,
     * and a store not found resets them without writing. Other exceptions are swallowed and leave
     * the static values as they were.
     */
    private void loadSettings() {
        logSave("loadGameData");
        RecordStore store = null;
        ByteArrayInputStream stream = null;
        DataInputStream data = null;
        try {
            store = RecordStore.openRecordStore("nfs10set", false);
            stream = new ByteArrayInputStream(store.getRecord(1));
            data = new DataInputStream(stream);
            if (data.readInt() == 173) {
                musicOn = data.readBoolean();
                musicOn = false;
                vibrationOn = data.readBoolean();
                helpOn = data.readBoolean();
                metricUnits = data.readBoolean();
                carClass = data.readByte();
                language = data.readByte();
            } else {
                resetSettings();
                saveSettings();
            }
        } catch (RecordStoreNotFoundException e) {
            logSave("game settings recordstore not found");
            resetSettings();
        } catch (Exception e) {}
        // Each close has its own try, so a null stream or a failed close does not skip the others.
        try {
            data.close();
        } catch (Exception e) {}
        try {
            stream.close();
        } catch (Exception e) {}
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * Must follow newGame, which allocates the arrays read into. The record is used only with
     * version 173 and the current eventCount; the car count is not stored, so the layout assumes
     * as many cars as when it was written. Otherwise, or when the store is not found, a new game
     * starts, and it is saved only in the mismatch case.
     */
    public void loadGameData() {
        logSave("loadGameData");
        RecordStore store = null;
        ByteArrayInputStream stream = null;
        DataInputStream data = null;
        try {
            store = RecordStore.openRecordStore("nfs10dat", false);
            stream = new ByteArrayInputStream(store.getRecord(1));
            data = new DataInputStream(stream);
            int version = data.readInt();
            byte savedEventCount = data.readByte();
            if (version == 173 && savedEventCount == eventCount) {
                tutorialDone = data.readBoolean();
                unlockBits = data.readByte();
                showHud = data.readBoolean();
                selectedCar = data.readByte();
                int carCount = getCarCount();
                ownedCount = 0;
                // Each saved car id is also removed from carOrder, so the unowned list matches.
                for (byte i = 0; i < carCount; i++) {
                    ownedCars[i] = data.readByte();
                    if (ownedCars[i] != -1) {
                        ownedCount++;
                        removeEntry(carOrder, ownedCars[i]);
                    }
                }
                money = data.readInt();
                for (int i = 0; i < carCount; i++) {
                    for (int slot = 0; slot < 4; slot++) {
                        carUpgrades[i][slot] = data.readByte();
                    }
                }
                eventBits = data.readInt();
                for (int i = 0; i < eventCount; i++) {
                    eventMedals[i] = data.readByte();
                }
                for (int i = 0; i < 5; i++) {
                    recentRaces[i] = data.readInt();
                }
                for (int i = 0; i < 5; i++) {
                    recentPlaces[i] = data.readByte();
                }
                totalScore = data.readInt();
                for (int i = 0; i < eventCount; i++) {
                    bestLapTimes[i] = data.readInt();
                    bestTimes[i] = data.readInt();
                    eventStars[i] = data.readByte();
                    bestDistances[i] = data.readInt();
                    bestScores[i] = data.readInt();
                }
                reputation = data.readInt();
                trophyFlags = data.readInt();
                for (int i = 0; i < 11; i++) {
                    trophyCounters[i] = data.readInt();
                }
                // Recent stats are recomputed and the unlock snapshot rebuilt, so no event counts
                // as newly unlocked after loading.
                updateRecentStats();
                initEventUnlocks();
            } else {
                newGame();
                saveGameData();
            }
        } catch (RecordStoreNotFoundException e) {
            logSave("game settings recordstore not found");
            newGame();
        } catch (Exception e) {}
        try {
            data.close();
        } catch (Exception e) {}
        try {
            stream.close();
        } catch (Exception e) {}
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * Record layout: int version 173, four booleans (music, vibration, help, metric), then
     * carClass and language as bytes. loadSettings reads the same order.
     */
    public boolean saveSettings() {
        logSave("saveGameData");
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(stream);
        try {
            data.writeInt(173);
            data.writeBoolean(musicOn);
            data.writeBoolean(vibrationOn);
            data.writeBoolean(helpOn);
            data.writeBoolean(metricUnits);
            data.writeByte(carClass);
            data.writeByte(language);
            byte[] bytes = stream.toByteArray();
            store = RecordStore.openRecordStore("nfs10set", true);
            // The first save adds record 1; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            failed = true;
        }
        try {
            data.close();
        } catch (Exception e) {
            failed = true;
        }
        try {
            stream.close();
        } catch (Exception e) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }
        // false when any step, a close included, threw.
        return !failed;
    }

    /**
     * Writes the career in exactly the order loadGameData reads it: version, eventCount, flags and
     * selected car, owned cars, money, upgrades, event bits and medals, recent races, total score,
     * per-event bests, reputation and trophies. Any change must be made on both sides.
     */
    public boolean saveGameData() {
        logSave("saveGameData");
        boolean failed = false;
        RecordStore store = null;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(stream);
        try {
            int carCount = getCarCount();
            data.writeInt(173);
            data.writeByte(eventCount);
            data.writeBoolean(tutorialDone);
            data.writeByte(unlockBits);
            data.writeBoolean(showHud);
            data.writeByte(selectedCar);
            for (int i = 0; i < carCount; i++) {
                data.writeByte(ownedCars[i]);
            }
            data.writeInt(money);
            for (int i = 0; i < carCount; i++) {
                for (int slot = 0; slot < 4; slot++) {
                    data.writeByte(carUpgrades[i][slot]);
                }
            }
            data.writeInt(eventBits);
            for (int i = 0; i < eventCount; i++) {
                data.writeByte(eventMedals[i]);
            }
            for (int i = 0; i < 5; i++) {
                data.writeInt(recentRaces[i]);
            }
            for (int i = 0; i < 5; i++) {
                data.writeByte(recentPlaces[i]);
            }
            data.writeInt(totalScore);
            for (int i = 0; i < eventCount; i++) {
                data.writeInt(bestLapTimes[i]);
                data.writeInt(bestTimes[i]);
                data.writeByte(eventStars[i]);
                data.writeInt(bestDistances[i]);
                data.writeInt(bestScores[i]);
            }
            data.writeInt(reputation);
            data.writeInt(trophyFlags);
            for (int i = 0; i < 11; i++) {
                data.writeInt(trophyCounters[i]);
            }
            byte[] bytes = stream.toByteArray();
            store = RecordStore.openRecordStore("nfs10dat", true);
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            failed = true;
        }
        try {
            data.close();
        } catch (Exception e) {
            failed = true;
        }
        try {
            stream.close();
        } catch (Exception e) {
            failed = true;
        }
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                failed = true;
            }
        }
        return !failed;
    }

    public int getLanguage() {
        return language;
    }

    public void setLanguage(int language) {
        this.language = language;
        saveGameData();
    }

    /**
     * The resource is read twice: once only for the count that sizes the arrays, then again from
     * the start. Each entry is a short, a level-count byte, then a cost int and a multiplier int
     * per level. On failure the previous tables stay in place, which are null at start-up.
     */
    private void loadUpgradeTable() {
        try {
            DataInputStream data = new DataInputStream(loader.openResourceStream(94));
            byte count = data.readByte();
            data.close();
            System.gc();
            short[] powers = new short[count];
            int[][] costs = new int[count][];
            int[][] factors = new int[count][];
            DataInputStream data2 = new DataInputStream(loader.openResourceStream(94));
            byte count2 = data2.readByte();
            for (int i = 0; i < count2; i++) {
                powers[i] = readUpgradeShort(data2);
                byte levels = data2.readByte();
                costs[i] = new int[levels];
                factors[i] = new int[levels];
                for (int level = 0; level < levels; level++) {
                    costs[i][level] = data2.readInt();
                    factors[i][level] = data2.readInt();
                }
            }
            data2.close();
            carPowerTable = powers;
            upgradeCosts = costs;
            upgradeMultipliers = factors;
        } catch (Exception e) {}
    }

    private short readUpgradeShort(DataInputStream stream) throws IOException {
        return stream.readShort();
    }

    public int[][] getUpgradeCosts() {
        return upgradeCosts;
    }

    public byte getUpgradeLevel(int car, int slot) {
        return carUpgrades[car][slot];
    }

    /**
     * Raises the slot by one level and charges its price; at the last level nothing changes, but
     * the career is still saved. Example: going from level 0 to 1 charges getUpgradePrice(car,
     * slot, 1).
     */
    public void buyUpgrade(int car, int slot) {
        byte level = (byte) (getUpgradeLevel(car, slot) + 1);
        if (level <= getUpgradeCosts()[slot].length) {
            money -= getUpgradePrice(car, slot, level);
            carUpgrades[car][slot] = level;
        }
        saveGameData();
    }

    public int getUpgradePrice(int car, int slot, int level) {
        // level is 1-based: level 1 reads upgradeCosts[slot][0], scaled by the car's upgrade
        // factor.
        return FixedMath.mul(upgradeCosts[slot][level - 1], carUpgradeFactors[car]);
    }

    public boolean isHelpOn() {
        return helpOn;
    }

    public boolean isMetric() {
        return metricUnits;
    }

    public void setHelpOn(boolean on) {
        GameCanvas.helpOn = on;
        saveSettings();
    }

    public void setMetric(boolean metric) {
        GameCanvas.metricUnits = metric;
        saveSettings();
    }

    public boolean isTutorialDone() {
        return tutorialDone;
    }

    public void setTutorialDone(boolean done) {
        GameCanvas.tutorialDone = done;
        saveGameData();
    }

    public boolean isUnlockBitSet(int bit) {
        return (unlockBits & 1 << bit) != 0;
    }

    public void setUnlockBit(int bit) {
        unlockBits |= 1 << bit;
        saveGameData();
    }

    public byte getSelectedCar() {
        return selectedCar;
    }

    public void setSelectedCar(byte car) {
        GameCanvas.selectedCar = car;
    }

    public int getMoney() {
        return money;
    }

    public int getBestTime(int event) {
        return bestTimes[event];
    }

    /**
     * Converted to miles unless metric units are on.
     */
    public int getBestDistance(int event) {
        return convertDistance(bestDistances[event]);
    }

    public int getBestScore(int event) {
        return bestScores[event];
    }

    /**
     * Only a nonzero best time counts as a finished event of that type.
     */
    public boolean hasCompletedEventOfType(int type) {
        int event = this.eventCount;
        while (--event >= 0) {
            if (getEventType(event) == type && bestTimes[event] != 0) {
                return true;
            }
        }
        return false;
    }

    public byte getEventStars(int event) {
        return eventStars[event];
    }

    /**
     * The highest stored star count over all events; 0 when none is positive.
     */
    public int getMaxStars() {
        byte[] stars = GameCanvas.eventStars;
        byte max = 0;
        for (int i = GameCanvas.eventStars.length - 1; i >= 0; i--) {
            if (stars[i] > max) {
                max = stars[i];
            }
        }
        return max;
    }

    // Keeps the last five results, newest first; both scores are packed into one int
    public void addRaceResult(int first, int second, byte place) {
        System.arraycopy(recentRaces, 0, recentRaces, 1, 4);
        System.arraycopy(recentPlaces, 0, recentPlaces, 1, 4);
        // first goes into the upper 16 bits and second into the lower: 3 and 5 give 0x00030005.
        // totalScore adds the full values. Nothing is saved here.
        recentRaces[0] = first << 16 & ~0xffff | second & 0xffff;
        recentPlaces[0] = place;
        totalScore += first + second;
        updateRecentStats();
    }

    public int getTotalScore() {
        return totalScore;
    }

    /**
     * Medal bits are only ever added, and the career is saved at once.
     */
    public void addEventMedals(int event, byte medals) {
        eventMedals[event] |= medals;
        saveGameData();
    }

    public byte getEventMedals(int event) {
        return eventMedals[event];
    }

    /**
     * A stored value of 0 or less counts as no lap time yet, so the first lap is always kept.
     */
    public void recordLapTime(int time) {
        int previous = bestLapTimes[activeEvent];
        if (previous <= 0 || time < previous) {
            bestLapTimes[activeEvent] = time;
        }
    }

    /**
     * A better time on an event that already had one earns trophy 65536, except for type 2 events,
     * where recordStars awards it. The change stays in memory until the next save.
     */
    public void recordTime(int time) {
        int previous = bestTimes[activeEvent];
        lastBestTime = bestTimes[activeEvent];
        if (previous == 0 || time < previous) {
            bestTimes[activeEvent] = time;
            if (time < previous && previous != 0 && getEventType(activeEvent) != 2) {
                awardTrophy(65536);
            }
        }
    }

    /**
     * Keeps the larger distance; recordScore does the same for scores, and neither saves.
     */
    public void recordDistance(int distance) {
        if (bestDistances[activeEvent] < distance) {
            bestDistances[activeEvent] = distance;
        }
    }

    public void recordScore(int score) {
        if (bestScores[activeEvent] < score) {
            bestScores[activeEvent] = score;
        }
    }

    public void setRaceTime(int time) {
        raceTime = time;
    }

    /**
     * A result is stored when none was stored before or it beats the old one. Three stars award
     * trophy 1 and, by mode, 4194304 and 524288 or 4096 and 2048; any stored result other than -1
     * awards 2. Each award counts only if checkTrophy agrees. Example: a first three-star result
     * outside cop mode calls awards 1, 4096, 2048 and 2.
     */
    public void recordStars(byte stars) {
        byte previous = eventStars[activeEvent];
        lastEventStars = eventStars[activeEvent];
        if (previous == 0 || stars > previous) {
            eventStars[activeEvent] = stars;
            if (stars == 3) {
                awardTrophy(1);
                if (isCopMode()) {
                    awardTrophy(4194304);
                    awardTrophy(524288);
                } else {
                    awardTrophy(4096);
                    awardTrophy(2048);
                }
            }
            if (stars != -1) {
                awardTrophy(2);
                if (getEventType(activeEvent) == 2 && previous != 0) {
                    awardTrophy(65536);
                }
            }
        }
    }

    public void setRaceStars(byte raceStars) {
        this.raceStars = raceStars;
    }

    /**
     * Moves car from carOrder to ownedCars, selects it, pushes it onto newCarIds for nextMessage
     * and awards trophies 256 and 32, which checkTrophy grants by how many cars are owned.
     */
    public void unlockCar(byte car) {
        appendEntry(ownedCars, car);
        removeEntry(carOrder, car);
        ownedCount++;
        setSelectedCar(car);
        newCarIds[newCarCount] = car;
        newCarCount++;
        awardTrophy(256);
        awardTrophy(32);
    }

    /**
     * Half of the car price plus, for each slot, the price of its current level only. Example:
     * price 10000 and slot 0 at level 2 costing 2000 at factor 65536 give (10000 + 2000) >> 1 =
     * 6000.
     */
    public int getSellPrice(byte car) {
        int[][] costs = getUpgradeCosts();
        int factor = getCarUpgradeFactor(car);
        int value = getCarPrice(car);
        for (int slot = 0; slot < 4; slot++) {
            byte level = getUpgradeLevel(car, slot);
            if (level > 0) {
                value += FixedMath.mul(costs[slot][level - 1], factor);
            }
        }
        return value >> 1;
    }

    /**
     * Returns the first car, by index, whose reward value equals id, or -1 when none does.
     */
    public byte findCarById(int id) {
        for (int i = 0; i < carIds.length; i++) {
            if (getCarIdShort(carIds[i]) == id) {
                return carIds[i];
            }
        }
        return -1;
    }

    /**
     * Scans the whole ownedCars list, -1 slots included.
     */
    public boolean isCarOwned(byte car) {
        if (isCheatActive(2)) {
            return true;
        }
        for (int i = 0; i < ownedCars.length; i++) {
            if (ownedCars[i] == car) {
                return true;
            }
        }
        return false;
    }

    public byte getOwnedCount() {
        return ownedCount;
    }

    public byte getOwnedCar(byte index) {
        return ownedCars[index];
    }

    public byte[] getCarIds() {
        return carIds;
    }

    /**
     * Writes value into the first -1 slot.
     */
    private void appendEntry(byte[] list, byte value) {
        int i;
        for (i = 0; list[i] != -1 && i < list.length; i++) {
        }
        list[i] = value;
    }

    /**
     * Removes the first occurrence of value, shifts the rest left and puts -1 in the last slot; a
     * value not found leaves the list unchanged.
     */
    private void removeEntry(byte[] list, byte value) {
        int carCount = getCarCount();
        int found = -1;
        for (int i = 0; i < carCount; i++) {
            if (list[i] == value) {
                found = i;
                break;
            }
        }
        if (found >= 0) {
            for (int i = found; i < ownedCars.length - 1; i++) {
                list[i] = list[i + 1];
            }
            list[carCount - 1] = -1;
        }
    }

    public void setLapCount(int laps) {
        lapCount = (byte) laps;
    }

    public byte getLapCount() {
        return lapCount;
    }

    /**
     * Negative amounts lower the money with no floor; only the top is capped.
     */
    public void addMoney(int amount) {
        money += amount;
        if (money > 99999999) {
            money = 99999999;
        }
    }

    /**
     * Two passes over resource 92, the first only for the count. Each track is a style byte, a
     * flags short, a skin byte and an int that getLevelId returns. Only IOException is caught,
     * which leaves the previous tables.
     */
    public void loadTracks() {
        try {
            DataInputStream data = new DataInputStream(loader.openResourceStream(92));
            this.trackCount = data.readByte();
            data.close();
            System.gc();
            byte count = this.trackCount;
            byte[] styles = new byte[count];
            short[] flags = new short[count];
            byte[] skins = new byte[count];
            int[] params = new int[count];
            DataInputStream data2 = new DataInputStream(loader.openResourceStream(92));
            data2.readByte();
            for (int i = 0; i < count; i++) {
                styles[i] = data2.readByte();
                flags[i] = readTrackShort(data2);
                skins[i] = data2.readByte();
                params[i] = data2.readInt();
            }
            data2.close();
            trackStyles = styles;
            trackFlags = flags;
            trackSkins = skins;
            trackParams = params;
        } catch (IOException e) {}
    }

    private short readTrackShort(DataInputStream stream) throws IOException {
        return stream.readShort();
    }

    public void setSelectedTrack(int track) {
        this.selectedTrack = track;
    }

    public int getSelectedTrack() {
        return selectedTrack;
    }

    public byte getTrackStyle() {
        return trackStyles[selectedTrack];
    }

    public short getTrackFlags() {
        return trackFlags[selectedTrack];
    }

    public byte getTrackSkin(int track) {
        return trackSkins[track];
    }

    // Renders a 17-segment bar filled by the given percentage
    public TextBuffer formatBar(int percent, TextBuffer out) {
        // Integer scaling: 50 percent fills 8 of 17 segments, and 120 fills 20 and leaves none
        // empty. It appends, so the caller clears out first.
        int filled = percent * 17 / 100;
        for (int i = 0; i < filled; i++) {
            out.append(pipeText);
        }
        for (int i = filled; i < 17; i++) {
            out.append(leftBraceText);
        }
        return out;
    }

    /**
     * One pass over resource 89: per track four ints and a segment count byte, then three ints and
     * a byte per segment.
     */
    public void loadTrackData() {
        try {
            DataInputStream data = new DataInputStream(loader.openResourceStream(89));
            byte count = data.readByte();
            int[][] rows = new int[count][4];
            int[][][] segments = new int[count][][];
            for (byte i = 0; i < count; i++) {
                rows[i][0] = data.readInt();
                rows[i][1] = data.readInt();
                rows[i][2] = data.readInt();
                rows[i][3] = data.readInt();
                byte segmentCount = data.readByte();
                segments[i] = new int[segmentCount][4];
                for (byte j = 0; j < segmentCount; j++) {
                    segments[i][j][0] = data.readInt();
                    segments[i][j][1] = data.readInt();
                    segments[i][j][2] = data.readInt();
                    segments[i][j][3] = data.readByte();
                }
            }
            data.close();
            trackInfoRows = rows;
            routeSegments = segments;
        } catch (IOException e) {}
    }

    public int[] getTrackInfo(int track) {
        return trackInfoRows[track];
    }

    public int[][] getRouteSegments(int track) {
        return routeSegments[track];
    }

    /**
     * Two passes over resource 6, the first only for the unsigned count. The tables are assigned
     * only after the whole read succeeds, so any exception leaves the old ones, which are null at
     * start-up. Car ids equal their indices.
     */
    public void loadCarData() {
        try {
            DataInputStream data = new DataInputStream(loader.openResourceStream(6));
            int count = data.readUnsignedByte();
            data.close();
            System.gc();
            byte[] ids = new byte[count];
            short[] costs = new short[count];
            short[] nameIds = new short[count];
            int[] playerAssets = new int[count];
            int[] assets = new int[count];
            short[] accel = new short[count];
            short[] brakes = new short[count];
            short[] garageImages = new short[count];
            short[] garageFrames = new short[count];
            short[][] palettes = new short[count][];
            short[][] ranges = new short[count][];
            short[] weightShorts = new short[count];
            short[] powerShorts = new short[count];
            int[] prices = new int[count];
            int[] upgradeFactors = new int[count];
            int[] flags = new int[count];
            int[][] bounds = new int[count][];
            int[] lengths = new int[count];
            int[] widths = new int[count];
            int[] accelValues = new int[count];
            int[] brakeValues = new int[count];
            int[] upgradeValues = new int[count];
            int[] handlingValues = new int[count];
            int[] unlockPoints = new int[count];
            short[] rewardEvents = new short[count];
            byte[] gearCounts = new byte[count];
            int[][] torqueRows = new int[count][];
            int[][] speedRows = new int[count][];
            int[][] rpmRows = new int[count][];
            DataInputStream data2 = new DataInputStream(loader.openResourceStream(6));
            int count2 = data2.readUnsignedByte();
            for (int i = 0; i < count2; i++) {
                ids[i] = (byte) i;
                costs[i] = readCarShort(data2);
                nameIds[i] = readCarShort(data2);
                playerAssets[i] = data2.readInt();
                assets[i] = data2.readInt();
                accel[i] = readCarShort(data2);
                brakes[i] = readCarShort(data2);
                garageImages[i] = readCarShort(data2);
                garageFrames[i] = readCarShort(data2);
                short[] palette = new short[9];
                for (int j = 0; j < 9; j++) {
                    palette[j] = readCarShort(data2);
                }
                palettes[i] = palette;
                short[] range = new short[9];
                for (int j = 0; j < 9; j++) {
                    range[j] = readCarShort(data2);
                }
                ranges[i] = range;
                weightShorts[i] = readCarShort(data2);
                powerShorts[i] = readCarShort(data2);
                prices[i] = data2.readInt();
                upgradeFactors[i] = data2.readInt();
                flags[i] = data2.readInt();
                int[] box = new int[4];
                for (int j = 0; j < 4; j++) {
                    // Bounds are scaled by 78643/65536, about 1.2; length is the scaled y extent
                    // and width the x extent.
                    box[j] = FixedMath.mul(data2.readInt(), 78643);
                }
                bounds[i] = box;
                lengths[i] = box[3] - box[1];
                widths[i] = box[2] - box[0];
                accelValues[i] = data2.readInt();
                brakeValues[i] = data2.readInt();
                // The stored value is doubled.
                upgradeValues[i] = 2 * data2.readInt();
                handlingValues[i] = data2.readInt();
                unlockPoints[i] = data2.readInt();
                rewardEvents[i] = readCarShort(data2);
                byte gears = data2.readByte();
                gearCounts[i] = gears;
                torqueRows[i] = new int[gears];
                speedRows[i] = new int[gears];
                rpmRows[i] = new int[gears];
                for (int j = 0; j < gears; j++) {
                    torqueRows[i][j] = data2.readInt();
                    // Rpm values are stored shifted left by 12. A gear's speed comes from the
                    // previous gear's shifted rpm times 54613/65536, about 0.83, and the first
                    // gear's speed is 0. Example: a previous rpm of 6000 is stored as 24576000 and
                    // gives 20479875.
                    rpmRows[i][j] = data2.readInt() << 12;
                    if (j == 0) {
                        speedRows[i][j] = 0;
                    } else {
                        speedRows[i][j] = FixedMath.mul(rpmRows[i][j - 1], 54613);
                    }
                }
            }
            data2.close();
            carIds = ids;
            carCosts = costs;
            carNameIds = nameIds;
            carPlayerAssets = playerAssets;
            carAssets = assets;
            carAccel = accel;
            carBrakes = brakes;
            carGarageImages = garageImages;
            carGarageFrames = garageFrames;
            carPalettes = palettes;
            carRanges = ranges;
            carWeightShorts = weightShorts;
            carPowerShorts = powerShorts;
            carPrices = prices;
            carUpgradeFactors = upgradeFactors;
            carFlags = flags;
            carBounds = bounds;
            carLengths = lengths;
            carWidths = widths;
            carAccelValues = accelValues;
            carBrakeValues = brakeValues;
            carUpgradeValues = upgradeValues;
            carHandlingValues = handlingValues;
            carUnlockPoints = unlockPoints;
            carRewardEvents = rewardEvents;
            carGearCounts = gearCounts;
            carTorqueRows = torqueRows;
            carSpeedRows = speedRows;
            carRpmRows = rpmRows;
        } catch (Exception e) {}
    }

    private short readCarShort(DataInputStream stream) throws IOException {
        return stream.readShort();
    }

    /**
     * Every car table has this length once loadCarData has succeeded.
     */
    public int getCarCount() {
        return carNameIds.length;
    }

    public short getCarNameId(int car) {
        return carNameIds[car];
    }

    // Picks a random event of the current mode, skipping type 7
    public int randomEvent() {
        // Skips a random number of eligible events in 0 to eventCount, wrapping around and
        // starting after event 0. Eligible means a type other than 7, and special (type 5 or 6)
        // exactly when copMode is set. There must be at least one eligible event, or the loop
        // never ends.
        int skip = randomRange(0, getEventCount());
        // Example with four ordinary events and skip 1: event becomes 1 (skip 0), then 2 (skip
        // -1), so 2 is returned; event 0 is reached only after wrapping round.
        int event = 0;
        while (skip >= 0) {
            event++;
            if (event >= getEventCount()) {
                event = 0;
            }
            if (getEventType(event) == 7 || (!isCopMode() || !isSpecialEvent(event)) && (isCopMode() || isSpecialEvent(event))) {
                continue;
            }
            skip--;
        }
        return event;
    }

    public int getCarPrice(int car) {
        return carPrices[car];
    }

    public int getCarUpgradeFactor(int car) {
        return carUpgradeFactors[car];
    }

    /**
     * Counts the cars with flag 1.
     */
    public int getCareerCarCount() {
        int found = 0;
        for (int i = 0; i < carFlags.length; i++) {
            if (hasCarFlag(i, 1)) {
                found++;
            }
        }
        return found;
    }

    public boolean hasCarFlag(int car, int flag) {
        return (carFlags[car] & flag) != 0;
    }

    /**
     * Cycles through the list, wrapping back to its start.
     */
    public int nextCivilianCar() {
        raceCarIndex %= raceCarList.length;
        return raceCarList[raceCarIndex++];
    }

    public int[] getCivilianCars() {
        return raceCarList;
    }

    /**
     * Collects every car with flag 8, shuffles them and keeps as many as raceCarList holds, which
     * is one.
     */
    public void initCivilianCars() {
        raceCarList = new int[1];
        int carCount = getCarCount();
        int civilians = 0;
        for (int i = 0; i < carCount; i++) {
            if (hasCarFlag(i, 8)) {
                civilians++;
            }
        }
        assertTrue(civilians >= 1, "The requested number of civilian car types exceeds the total number.");
        int[] candidates = new int[civilians];
        int found = 0;
        for (int i = 0; i < carCount; i++) {
            if (hasCarFlag(i, 8)) {
                candidates[found] = i;
                found++;
            }
        }
        shuffle(candidates);
        for (int i = 0; i < raceCarList.length; i++) {
            raceCarList[i] = candidates[i];
        }
    }

    /**
     * 128 random swaps of two positions; a one-element array stays as it is.
     */
    private void shuffle(int[] values) {
        for (int i = 0; i < 128; i++) {
            int first = randomRange(0, values.length - 1);
            int second = randomRange(0, values.length - 1);
            if (first != second) {
                int swap = values[first];
                values[first] = values[second];
                values[second] = swap;
            }
        }
    }

    public short getCarAccel(int car) {
        return carAccel[car];
    }

    public short getCarBrakes(int car) {
        return carBrakes[car];
    }

    public short getPartTextId(int part, boolean alternate) {
        switch (part) {
            case 11:
            case 13:
                return alternate ? (short) 254 : (short) 253;
            case 12:
            case 14:
                return alternate ? (short) 256 : (short) 255;
            case 21:
                return 251;
            case 23:
                return alternate ? (short) 250 : (short) 249;
            case 24:
                return 252;
            default:
                return -1;
        }
    }

    public short getCarGarageImage(int car) {
        return carGarageImages[car];
    }

    public short getCarGarageFrame(int car) {
        return carGarageFrames[car];
    }

    public short[] getCarPalette(int car) {
        return carPalettes[car];
    }

    /**
     * The stored int shifted left 14 bits into a long, so 4 becomes 65536.
     */
    public long getCarPlayerAssets(int car) {
        return (long) carPlayerAssets[car] << 14;
    }

    public long getCarAssets(int car) {
        return (long) carAssets[car] << 14;
    }

    public short[] getCarRange(int car) {
        return carRanges[car];
    }

    public short getCarWeightShort(int car) {
        return carWeightShorts[car];
    }

    public short getCarPowerShort(int car) {
        return carPowerShorts[car];
    }

    public int[] getCarBounds(int car) {
        return carBounds[car];
    }

    public int getCarWidth(int car) {
        return carWidths[car];
    }

    public int getCarLength(int car) {
        return carLengths[car];
    }

    public int getAccelValue() {
        return getCarAccelValue(selectedCarIndex);
    }

    public int getCarAccelValue(int car) {
        return carAccelValues[car];
    }

    public int getBrakeValue() {
        return getCarBrakeValue(selectedCarIndex);
    }

    public int getCarBrakeValue(int car) {
        return carBrakeValues[car];
    }

    public int getUpgradeValue() {
        return getCarUpgradeValue(selectedCarIndex);
    }

    public int getCarUpgradeValue(int car) {
        return carUpgradeValues[car];
    }

    public int getHandlingValue() {
        return getCarHandlingValue(selectedCarIndex);
    }

    public int getCarHandlingValue(int car) {
        return carHandlingValues[car];
    }

    public int getCarUnlockPoints(int car) {
        return carUnlockPoints[car];
    }

    public short getCarIdShort(short car) {
        return carRewardEvents[car];
    }

    public byte getGearCount() {
        return getCarGearCount(selectedCarIndex);
    }

    public byte getCarGearCount(int car) {
        return carGearCounts[car];
    }

    public int getTorque(int car, byte gear) {
        return carTorqueRows[car][gear];
    }

    public int[] getTorqueRow() {
        return getCarTorqueRow(selectedCarIndex);
    }

    public int[] getCarTorqueRow(int car) {
        return carTorqueRows[car];
    }

    public int[] getSpeedRow() {
        return getCarSpeedRow(selectedCarIndex);
    }

    public int[] getCarSpeedRow(int car) {
        return carSpeedRows[car];
    }

    public int[] getRpmRow() {
        return getCarRpmRow(selectedCarIndex);
    }

    public int[] getCarRpmRow(int car) {
        return carRpmRows[car];
    }

    public int getRpm(int car, byte gear) {
        return carRpmRows[car][gear];
    }

    /**
     * Two passes over resource 64, the first for the count: per entry a short, a byte widened to
     * short, a short and an int.
     */
    private void loadLimits() {
        try {
            DataInputStream data = new DataInputStream(loader.openResourceStream(64));
            byte count = data.readByte();
            data.close();
            System.gc();
            carLimitShorts = new short[count];
            carFlagShorts = new short[count];
            carCapShorts = new short[count];
            carExtraValues = new int[count];
            DataInputStream data2 = new DataInputStream(loader.openResourceStream(64));
            byte count2 = data2.readByte();
            for (int i = 0; i < count2; i++) {
                carLimitShorts[i] = readLimitShort(data2);
                carFlagShorts[i] = data2.readByte();
                carCapShorts[i] = data2.readShort();
                carExtraValues[i] = data2.readInt();
            }
            data2.close();
        } catch (Exception e) {}
    }

    private short readLimitShort(DataInputStream stream) throws IOException {
        return stream.readShort();
    }

    public int getCarFlagShort(int index) {
        return carFlagShorts[index];
    }

    public int getCarCapShort(int index) {
        return carCapShorts[index];
    }

    public int getCarExtraValue(int index) {
        return carExtraValues[index];
    }

    public int getSelectedCarIndex() {
        return selectedCarIndex;
    }

    public void setSelectedCarIndex(int index) {
        selectedCarIndex = index;
    }

    public boolean isCopMode() {
        return copMode;
    }

    public void setCopMode(boolean copMode) {
        this.copMode = copMode;
    }

    /**
     * Two passes over resource 46, the first for eventCount. Fields follow the record order, in
     * which cop counts come before civilians, the track short is narrowed to a byte, and one
     * unread byte precedes each car list. Every event gets five empty layout slots.
     */
    private void loadEvents() {
        try {
            DataInputStream data = new DataInputStream(loader.openResourceStream(46));
            byte count = data.readByte();
            eventCount = count;
            data.close();
            System.gc();
            eventFlags = new byte[count];
            eventRegions = new byte[count];
            eventTiers = new byte[count];
            eventTypes = new byte[count];
            eventTracks = new byte[count];
            eventWeather = new byte[count];
            eventDirections = new byte[count];
            eventSeasons = new byte[count];
            eventNameIds = new short[count];
            eventLaps = new byte[count];
            eventDistances = new int[count];
            eventPrize3 = new int[count];
            eventPrize2 = new int[count];
            eventPrize1 = new int[count];
            eventTrafficLevels = new int[count];
            eventCopLevels = new int[count];
            eventTimeLimits = new int[count];
            eventOpponents = new byte[count];
            eventAiSkills = new byte[count];
            eventCivilians = new byte[count];
            eventCopCounts = new byte[count];
            eventStartGrids = new byte[count];
            eventStartLanes = new byte[count];
            eventCarLists = new int[count][];
            eventGoals = new int[count][3];
            eventScoreTargets = new int[count];
            eventBonusTargets = new int[count];
            eventDurations = new int[count];
            eventRival1 = new int[count];
            eventRival2 = new int[count];
            eventRival3 = new int[count];
            eventRival4 = new int[count];
            eventStartX = new int[count];
            eventStartY = new int[count];
            eventIcons = new int[count];
            eventRequired1 = new int[count];
            eventRequired2 = new int[count];
            eventRequiredPoints = new int[count];
            eventLayouts = new short[count][][][];
            DataInputStream data2 = new DataInputStream(loader.openResourceStream(46));
            data2.readByte();
            for (int i = 0; i < count; i++) {
                eventFlags[i] = data2.readByte();
                eventRegions[i] = data2.readByte();
                eventTiers[i] = data2.readByte();
                eventTypes[i] = data2.readByte();
                eventTracks[i] = (byte) readEventShort(data2);
                eventNameIds[i] = readEventShort(data2);
                eventWeather[i] = data2.readByte();
                eventDirections[i] = data2.readByte();
                eventSeasons[i] = data2.readByte();
                eventLaps[i] = data2.readByte();
                eventDistances[i] = data2.readInt();
                eventPrize3[i] = data2.readInt();
                eventPrize2[i] = data2.readInt();
                eventPrize1[i] = data2.readInt();
                eventTrafficLevels[i] = data2.readInt();
                eventCopLevels[i] = data2.readInt();
                eventTimeLimits[i] = data2.readInt();
                eventOpponents[i] = data2.readByte();
                eventAiSkills[i] = data2.readByte();
                eventCopCounts[i] = data2.readByte();
                eventCivilians[i] = data2.readByte();
                eventStartGrids[i] = data2.readByte();
                eventStartLanes[i] = data2.readByte();
                for (int j = 0; j < 3; j++) {
                    eventGoals[i][j] = data2.readInt();
                }
                eventScoreTargets[i] = data2.readInt();
                eventBonusTargets[i] = data2.readInt();
                eventDurations[i] = data2.readInt();
                eventStartX[i] = data2.readInt();
                eventStartY[i] = data2.readInt();
                eventRival1[i] = data2.readInt();
                eventRival2[i] = data2.readInt();
                eventRival3[i] = data2.readInt();
                eventRival4[i] = data2.readInt();
                eventIcons[i] = readEventWord(data2);
                eventRequired1[i] = readEventShort(data2);
                eventRequired2[i] = readEventShort(data2);
                eventRequiredPoints[i] = data2.readInt();
                eventLayouts[i] = new short[5][][];
                data2.readByte();
                byte carListLength = data2.readByte();
                eventCarLists[i] = new int[carListLength];
                for (int j = 0; j < carListLength; j++) {
                    eventCarLists[i][j] = readEventWord(data2);
                }
            }
            data2.close();
        } catch (Exception e) {}
    }

    private short readEventShort(DataInputStream stream) throws IOException {
        return stream.readShort();
    }

    private short readEventWord(DataInputStream stream) throws IOException {
        return stream.readShort();
    }

    public byte getEventCount() {
        return eventCount;
    }

    public short getEventNameId(int event) {
        return eventNameIds[event];
    }

    public byte getEventType(int event) {
        return eventTypes[event];
    }

    /**
     * Types 0 to 6 give texts 110 to 116 and anything else gives 24; getEventTypeLabelId maps the
     * same way.
     */
    public final short getEventTypeNameId(int type) {
        switch (type) {
            case 0:
                return 110;
            case 1:
                return 111;
            case 2:
                return 112;
            case 3:
                return 113;
            case 4:
                return 114;
            case 5:
                return 115;
            case 6:
                return 116;
            default:
                assertTrue(false, "invalid event type");
                return 24;
        }
    }

    public final short getEventTypeLabelId(int type) {
        switch (type) {
            case 0:
                return 110;
            case 1:
                return 111;
            case 2:
                return 112;
            case 3:
                return 113;
            case 4:
                return 114;
            case 5:
                return 115;
            case 6:
                return 116;
            default:
                assertTrue(false, "invalid event type");
                return 24;
        }
    }

    public byte getEventTrack(int event) {
        return eventTracks[event];
    }

    public byte getEventWeather(int event) {
        return eventWeather[event];
    }

    public byte getEventDirection(int event) {
        return eventDirections[event];
    }

    public byte getEventLaps(int event) {
        return eventLaps[event];
    }

    // Converts kilometres to miles (fixed point) unless metric units are selected
    public int convertDistance(int distance) {
        // When not metric, the value is multiplied by 40724/65536, about 0.6214.
        return isMetric() ? distance : FixedMath.mul(distance, 40724);
    }

    public int getEventDistance(int event) {
        return convertDistance(eventDistances[event]);
    }

    /**
     * Places 1 to 3 read their prize; any other value gives 0.
     */
    public int getPrize(int event, int place) {
        switch (place) {
            case 1:
                return eventPrize1[event];
            case 2:
                return eventPrize2[event];
            case 3:
                return eventPrize3[event];
            default:
                return 0;
        }
    }

    public int[] getEventGoals(int event) {
        return eventGoals[event];
    }

    public int getScoreTarget(int event) {
        return eventScoreTargets[event];
    }

    public int getBonusTarget(int event) {
        return eventBonusTargets[event];
    }

    public int getEventDuration(int event) {
        return eventDurations[event];
    }

    /**
     * The tables number cars from 1, so a stored 0 becomes -1, no rival.
     */
    public int getRivalCar1(int event) {
        return eventRival1[event] - 1;
    }

    public int getRivalCar2(int event) {
        return eventRival2[event] - 1;
    }

    public int getRivalCar3(int event) {
        return eventRival3[event] - 1;
    }

    public int getRivalCar4(int event) {
        return eventRival4[event] - 1;
    }

    public int getStartX(int event) {
        return eventStartX[event];
    }

    public int getStartY(int event) {
        return eventStartY[event];
    }

    public int getRequiredEvent1(int event) {
        return eventRequired1[event];
    }

    public int getRequiredEvent2(int event) {
        return eventRequired2[event];
    }

    public int getRequiredPoints(int event) {
        return eventRequiredPoints[event];
    }

    public byte getCurrentEventType() {
        return getEventType(getActiveEvent());
    }

    public int getStyleTextId(int style) {
        switch (style) {
            case 0:
                return 208;
            case 1:
                return 207;
            case 2:
                return 209;
            default:
                return -1;
        }
    }

    /**
     * Types 5 and 6.
     */
    public boolean isSpecialEvent(int event) {
        byte type = getEventType(event);
        return type == 5 || type == 6;
    }

    public int getTrafficLevel() {
        return isCopMode() ? FixedMath.mul(eventTrafficLevels[getActiveEvent()], 0) : eventTrafficLevels[getActiveEvent()];
    }

    public int getCopLevel() {
        return isCopMode() ? FixedMath.mul(eventCopLevels[getActiveEvent()], 0) : eventCopLevels[getActiveEvent()];
    }

    public int getTimeLimit() {
        return eventTimeLimits[getActiveEvent()];
    }

    public int getOpponentCount() {
        return eventOpponents[getActiveEvent()];
    }

    public int getAiSkill() {
        return eventAiSkills[getActiveEvent()];
    }

    public int getCivilianCount() {
        // Cop mode has no civilians or cops.
        return isCopMode() ? 0 : (int) eventCivilians[getActiveEvent()];
    }

    public int getCopCount() {
        return isCopMode() ? 0 : (int) eventCopCounts[getActiveEvent()];
    }

    public int getStartGrid() {
        return eventStartGrids[getActiveEvent()];
    }

    public int getStartLane() {
        return eventStartLanes[getActiveEvent()];
    }

    /**
     * In cop mode this is the list prepareAllowedCars built, which must run first.
     */
    public int[] getAllowedCars() {
        if (isCopMode()) {
            return allowedCars;
        }
        return eventCarLists[getActiveEvent()];
    }

    // Copies the event's car list and replaces the player's own car with a random other entry
    public void prepareAllowedCars() {
        // Outside cop mode the copy is kept as it is. Example in cop mode, with selected car 2 and
        // list {2, 5, 2, 7}: others is filled from the back as {7, 5}, and each 2 becomes 7 or 5
        // at random.
        allowedCars = copyOf(eventCarLists[getActiveEvent()]);
        if (!isCopMode()) {
            return;
        }
        int length = allowedCars.length;
        for (int i = 0; i < allowedCars.length; i++) {
            if (allowedCars[i] == getSelectedCarIndex()) {
                length--;
            }
        }
        int[] others = new int[length];
        for (int i = 0; i < allowedCars.length; i++) {
            if (allowedCars[i] != getSelectedCarIndex()) {
                length--;
                others[length] = allowedCars[i];
            }
        }
        for (int i = 0; i < allowedCars.length; i++) {
            if (allowedCars[i] == getSelectedCarIndex()) {
                allowedCars[i] = others[randomRange(0, others.length - 1)];
            }
        }
    }

    /**
     * The car being tuned is selectedCarIndex, which must be set beforehand.
     */
    public void setupRace(int gameMode, int event) {
        this.gameMode = gameMode;
        activeEvent = (byte) event;
        applyUpgrades();
    }

    /**
     * Torque and rpm rows are copied before scaling so the car tables stay unchanged; the speed
     * row is shared unscaled. In career mode slot 2 scales accel and brake, slot 1 torque and slot
     * 0 rpm by the owned levels, and slot 3 gives the multiplier. Other modes scale nothing and
     * take slot 3's level 1 multiplier. Example: accel 100000 with a slot 2 multiplier of 72090
     * gives about 110000.
     */
    public void applyUpgrades() {
        tunedAccel = getAccelValue();
        tunedBrake = getBrakeValue();
        tunedUpgrade = getUpgradeValue();
        tunedHandling = getHandlingValue();
        tunedTorque = copyOf(getTorqueRow());
        tunedSpeeds = getSpeedRow();
        tunedRpm = copyOf(getRpmRow());
        multiplier = 65536;
        if (isCareerMode()) {
            tunedAccel = FixedMath.mul(tunedAccel, getUpgradeMultiplier(2));
            tunedBrake = FixedMath.mul(tunedBrake, getUpgradeMultiplier(2));
            int torqueFactor = getUpgradeMultiplier(1);
            int rpmFactor = getUpgradeMultiplier(0);
            byte gears = getGearCount();
            for (int i = 0; i < gears; i++) {
                tunedTorque[i] = FixedMath.mul(tunedTorque[i], torqueFactor);
                tunedRpm[i] = FixedMath.mul(tunedRpm[i], rpmFactor);
            }
            multiplier = getUpgradeMultiplier(3);
        } else {
            multiplier = getMultiplierForLevel(3, selectedCarIndex, 1);
        }
    }

    public int getTunedAccel() {
        return tunedAccel;
    }

    public int getTunedBrake() {
        return tunedBrake;
    }

    public int getTunedUpgrade() {
        return tunedUpgrade;
    }

    public int getTunedHandling() {
        return tunedHandling;
    }

    public int getBoostLevel() {
        return getUpgradeLevel(selectedCarIndex, 3);
    }

    public int getMultiplier() {
        return multiplier;
    }

    public int[] getTunedTorque() {
        return tunedTorque;
    }

    public int[] getTunedSpeeds() {
        return tunedSpeeds;
    }

    public int[] getTunedRpm() {
        return tunedRpm;
    }

    public int getUpgradeMultiplier(int slot) {
        return getCarUpgradeMultiplier(slot, selectedCarIndex);
    }

    public int getCarUpgradeMultiplier(int slot, int car) {
        return getMultiplierForLevel(slot, car, carUpgrades[car][slot]);
    }

    /**
     * Level 0 gives 65536, 1.0 in 16.16; level n reads index n - 1.
     */
    public int getMultiplierForLevel(int slot, int car, int level) {
        if (level > 0) {
            return upgradeMultipliers[slot][level - 1];
        }
        return 65536;
    }

    public boolean isCareerMode() {
        return gameMode == 3;
    }

    public boolean isQuickRace() {
        return gameMode == 1;
    }

    public byte getActiveEvent() {
        return activeEvent;
    }

    /**
     * Applies the event's track and laps, stops music and schedules scene 1 with parameter 36
     * through ScreenFlow rather than requestScene.
     */
    public void startEvent(int event) {
        byte laps = getEventLaps(event);
        setSelectedTrack(getEventTrack(event));
        setLapCount(laps);
        stopMusic();
        screenFlow.scheduleScene(1, 36);
    }

    public static void setBounds(Geometry geometry, int a, int b, int c, int d) {
        geometry.setBounds(a, b, c, d);
    }

    public static void setPoint(Geometry geometry, int a, int b, int c) {
        geometry.setPoint(a, b, c);
    }

    public static void movePoint(Geometry geometry, int a, int b, int c) {
        geometry.movePoint(a, b, c);
    }

    public static void setPoints(Geometry geometry, int[] values) {
        geometry.setPoints(values);
    }

    public static void translate(Matrix4 matrix, int x, int y, int z) {
        matrix.translate(x, y, z);
    }

    public static void scale(Matrix4 matrix, int x, int y, int z) {
        matrix.scale(x, y, z);
    }

    public static void rotate(Matrix4 matrix, int degrees, int x, int y, int z) {
        matrix.rotate(degrees, x, y, z);
    }

    public static void transform(Matrix4 matrix, int[] vector) {
        matrix.transform(vector);
    }

    public int getReputation() {
        return reputation;
    }

    /**
     * Pays a race prize: the amount is added to the money and, as reputation, may unlock cars.
     */
    public void tickUnlocks(int amount) {
        addReputation(amount);
        addMoney(amount);
    }

    /**
     * Every car not yet owned whose unlock points are not -1 and are at or below the new
     * reputation unlocks, so one gain can unlock several cars.
     */
    public void addReputation(int points) {
        reputation += points;
        for (int i = 0; i < carIds.length; i++) {
            byte car = carIds[i];
            int required = getCarUnlockPoints(car);
            if (required != -1 && required <= reputation && !isCarOwned(car)) {
                unlockCar(car);
            }
        }
    }

    /**
     * Negative events are ignored. The incomplete count is taken before the bit is set, so
     * updateEventUnlocks can see a drop to one. Nothing is saved here.
     */
    public void completeEvent(int event) {
        if (event >= 0) {
            remainingBefore = countIncompleteEvents();
            eventBits |= 1 << event;
            updateEventUnlocks();
        }
    }

    public boolean isEventCompleted(int event) {
        return (eventBits & 1 << event) != 0;
    }

    /**
     * -1 when every event is complete.
     */
    public int firstIncompleteEvent() {
        for (int i = 0; i < eventCount; i++) {
            if (!isEventCompleted(i)) {
                return i;
            }
        }
        return -1;
    }

    public boolean awardTrophy(int trophy) {
        return progressTrophy(trophy, -1);
    }

    /**
     * amount is -1 when the call comes from awardTrophy. Counter trophies add amount to their slot
     * in trophyCounters, except 1048576, which sets one bit per career car.
     */
    public boolean progressTrophy(int trophy, int amount) {
        // Counter trophies update their count before checkTrophy, so the threshold sees the new
        // value: trophy 512 at 49 with amount 1 becomes 50 and is earned. An earned trophy is
        // flagged and queued, and true is returned only then. With the queue full it stays flagged
        // but is never shown.
        if (isTrophyEnabled(trophy) && !hasTrophy(trophy)) {
            if (hasTrophyCounter(trophy)) {
                int current = getTrophyCounter(trophy);
                int updated;
                if (trophy == 1048576) {
                    int careerCars = getCareerCarCount();
                    check(amount >= 0 && amount < careerCars);
                    // Cop mode uses a second bit range above the career cars: with 5 career
                    // cars, car 2 sets bit 2 normally and bit 7 in cop mode.
                    updated = current | 1 << amount + (copMode ? careerCars : 0);
                } else {
                    updated = current + amount;
                }
                setTrophyCounter(trophy, updated);
            }
            if (checkTrophy(trophy, amount)) {
                setTrophy(trophy);
                if (!queueTrophy(trophy)) {
                    assertTrue(false, "Trophy notiffication queue is full!");
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Flags are set only through setTrophy, which refuses a trophy already held.
     */
    public boolean hasTrophy(int trophy) {
        return isTrophyEnabled(trophy) && (trophyFlags & trophy) != 0;
    }

    private boolean setTrophy(int trophy) {
        if (isTrophyEnabled(trophy) && !hasTrophy(trophy)) {
            trophyFlags |= trophy;
            return true;
        }
        return false;
    }

    /**
     * An empty queue has head 0 and tail -1.
     */
    public void resetTrophies() {
        trophyFlags = 0;
        for (int i = 0; i < trophyCounters.length; i++) {
            trophyCounters[i] = 0;
        }
        trophyHead = 0;
        trophyTail = -1;
        messageTimer = 0;
        messagesEnabled = true;
    }

    /**
     * The timer stops at its first value below 0; a waiting trophy is shown on that update and the
     * timer restarts at 3000, so messages appear at least 3 seconds apart.
     */
    private void updateTrophyMessages(int elapsed) {
        elapsedMs += elapsed;
        if (messageTimer >= 0) {
            messageTimer -= elapsed;
        }
        if (messagesEnabled && !isTrophyQueueEmpty() && messageTimer < 0) {
            showTrophy(dequeueTrophy());
            messageTimer = 3000;
        }
    }

    /**
     * Trophies 1, 2 and 2048 look at every event but the last. 4096 counts at most two perfect
     * normal events and is earned when there is exactly one. 128 needs 13107200, 200 in 16.16, and
     * 262144 needs 6553600, 100 in 16.16. 64 needs amount below 250 and 32768 above 250.
     */
    private boolean checkTrophy(int trophy, int amount) {
        boolean earned = false;
        if (!isTrophyEnabled(trophy)) {
            return earned;
        }
        switch (trophy) {
            case 1:
                earned = true;
                for (int i = 0; i < eventCount - 1; i++) {
                    if (!isEventCompleted(i) || getEventStars(i) != 3) {
                        earned = false;
                        break;
                    }
                }
                break;
            case 2:
                earned = true;
                for (int i = 0; i < eventCount - 1; i++) {
                    if (!isEventCompleted(i) || getEventStars(i) == -1) {
                        earned = false;
                        break;
                    }
                }
                break;
            case 4:
                if (hasTrophyCounter(trophy)) {
                    earned = getTrophyCounter(trophy) >= 100;
                }
                break;
            case 8:
                earned = true;
                break;
            case 16:
                earned = true;
                break;
            case 32:
                earned = getOwnedCount() == 2;
                break;
            case 64:
                earned = amount < 250;
                break;
            case 128:
                if (hasTrophyCounter(trophy)) {
                    earned = getTrophyCounter(trophy) >= 13107200;
                }
                break;
            case 256:
                // carOrder keeps unowned cars first, so this slot holds -1 once no more than
                // length minus career count cars remain unowned. Example: with 10 cars and 6
                // career cars, index 4 is -1 once at least 6 cars are owned.
                earned = carOrder[carOrder.length - getCareerCarCount()] == -1;
                break;
            case 512:
                if (hasTrophyCounter(trophy)) {
                    earned = getTrophyCounter(trophy) >= 50;
                }
                break;
            case 1024:
                if (hasTrophyCounter(trophy)) {
                    earned = getTrophyCounter(trophy) >= 30;
                }
                break;
            case 2048:
                earned = true;
                for (int i = 0; i < eventCount - 1; i++) {
                    if (!isSpecialEvent(i) && (!isEventCompleted(i) || getEventStars(i) != 3)) {
                        earned = false;
                        return earned;
                    }
                }
                return earned;
            case 4096:
                {
                    int perfect = 0;
                    for (int i = 0; i < eventCount && perfect < 2; i++) {
                        if (!isSpecialEvent(i) && isEventCompleted(i) && getEventStars(i) == 3) {
                            perfect++;
                        }
                    }
                    earned = perfect == 1;
                    break;
                }
            case 8192:
                earned = true;
                break;
            case 16384:
                earned = true;
                break;
            case 32768:
                earned = amount > 250;
                break;
            case 65536:
                earned = true;
                break;
            case 131072:
                if (hasTrophyCounter(trophy)) {
                    earned = getTrophyCounter(trophy) >= 100;
                }
                break;
            case 262144:
                if (hasTrophyCounter(trophy)) {
                    earned = getTrophyCounter(trophy) >= 6553600;
                }
                break;
            case 524288:
                earned = true;
                break;
            case 1048576:
                {
                    // Only the bits set outside cop mode, 0 to careerCars - 1, are checked.
                    int careerCars = getCareerCarCount();
                    int driven = getTrophyCounter(trophy);
                    earned = true;
                    for (int i = 0; i < careerCars && earned; i++) {
                        if ((driven & 1 << i) == 0) {
                            earned = false;
                        }
                    }
                    break;
                }
            case 2097152:
                if (hasTrophyCounter(trophy)) {
                    earned = getTrophyCounter(trophy) >= 10;
                }
                break;
            case 4194304:
                earned = true;
                for (int i = 0; i < eventCount; i++) {
                    if (isSpecialEvent(i) && (!isEventCompleted(i) || getEventStars(i) != 3)) {
                        earned = false;
                        return earned;
                    }
                }
                return earned;
            case 8388608:
                if (hasTrophyCounter(trophy)) {
                    earned = getTrophyCounter(trophy) >= 500;
                }
                break;
            case 16777216:
                if (hasTrophyCounter(trophy)) {
                    earned = getTrophyCounter(trophy) >= 10;
                }
                break;
            case 33554432:
                if (hasTrophyCounter(trophy)) {
                    earned = getTrophyCounter(trophy) >= 10;
                }
                break;
            default:
                break;
        }
        return earned;
    }

    /**
     * Maps counter trophies to their slot in the 11-entry trophyCounters array, and trophies
     * without a counter to -1. The slots are saved in index order, so renumbering them changes
     * what existing saves mean.
     */
    private int trophyCounterIndex(int trophy) {
        switch (trophy) {
            case 4:
                return 0;
            case 128:
                return 2;
            case 512:
                return 3;
            case 1024:
                return 4;
            case 131072:
                return 7;
            case 262144:
                return 8;
            case 1048576:
                return 9;
            case 2097152:
                return 10;
            case 8388608:
                return 1;
            case 16777216:
                return 5;
            case 33554432:
                return 6;
            default:
                return -1;
        }
    }

    /**
     * True for the trophies that trophyCounterIndex maps to a slot inside trophyCounters.
     */
    private boolean hasTrophyCounter(int trophy) {
        if (isTrophyEnabled(trophy)) {
            int index = trophyCounterIndex(trophy);
            return index >= 0 && index < trophyCounters.length;
        }
        return false;
    }

    /**
     * -1 for trophies without a counter.
     */
    private int getTrophyCounter(int trophy) {
        if (isTrophyEnabled(trophy) && hasTrophyCounter(trophy)) {
            return trophyCounters[trophyCounterIndex(trophy)];
        }
        return -1;
    }

    private boolean setTrophyCounter(int trophy, int value) {
        int index = trophyCounterIndex(trophy);
        if (index >= 0 && index < trophyCounters.length) {
            trophyCounters[index] = value;
            return true;
        }
        return false;
    }

    /**
     * 0 & trophy is 0 for every value, so every trophy counts as enabled.
     */
    public boolean isTrophyEnabled(int trophy) {
        return (0 & trophy) == 0;
    }

    /**
     * Into an empty queue the trophy goes at head, and a timer idle below 0 is set back to 0, so
     * the next update's countdown shows it.
     */
    private boolean queueTrophy(int trophy) {
        if (!isTrophyQueueFull()) {
            if (isTrophyQueueEmpty()) {
                trophyQueue[trophyHead] = trophy;
                trophyTail = trophyHead;
                if (messageTimer < 0) {
                    messageTimer = 0;
                }
            } else {
                trophyTail = (trophyTail + 1) % trophyQueue.length;
                trophyQueue[trophyTail] = trophy;
            }
            return true;
        }
        return false;
    }

    /**
     * Taking the last item sets tail back to -1; head still advances, so the next item is written
     * at the new head.
     */
    private int dequeueTrophy() {
        int trophy = -1;
        if (!isTrophyQueueEmpty()) {
            trophy = trophyQueue[trophyHead];
            if (trophyTail == trophyHead) {
                trophyTail = -1;
            }
            trophyHead = (trophyHead + 1) % trophyQueue.length;
        }
        return trophy;
    }

    private boolean isTrophyQueueEmpty() {
        return trophyTail == -1;
    }

    /**
     * Full when the slot after tail is head: head 0 with tail 4 holds five trophies.
     */
    private boolean isTrophyQueueFull() {
        if (isTrophyQueueEmpty()) {
            return false;
        }
        return (trophyTail + 1) % trophyQueue.length == trophyHead;
    }

    private void showTrophy(int trophy) {
        if (isTrophyEnabled(trophy)) {
            messageShowing = true;
            // Restarts the animation time passed to drawTrophyMessage.
            elapsedMs = 0;
            int index = 0;
            // Converts the single-bit trophy to its bit index, so 4096 gives 12 and the message
            // text is trophyNameIds[12]. trophyNameIds has 26 entries, covering bits 0 to 25, which
            // is the highest trophy used (33554432).
            for (; trophy != 1 && trophy > 0; trophy >>= 1) {
                index++;
            }
            messageTextId = trophyNameIds[index];
        }
    }

    /**
     * Turning messages back on sets the timer to 0, so a waiting trophy shows on the next update.
     */
    public void setMessagesEnabled(boolean enabled) {
        if (this.messagesEnabled != enabled) {
            if (!this.messagesEnabled) {
                messageTimer = 0;
            }
            this.messagesEnabled = enabled;
        }
    }

    /**
     * A prerequisite of -1 means none; reputation must reach the required points.
     */
    public boolean isEventUnlocked(int event) {
        if (isCheatActive(0)) {
            return true;
        }
        int required1 = getRequiredEvent1(event);
        int required2 = getRequiredEvent2(event);
        int points = getRequiredPoints(event);
        boolean firstDone = required1 == -1 || isEventCompleted(required1);
        boolean secondDone = required2 == -1 || isEventCompleted(required2);
        boolean enoughPoints = points <= reputation;
        return firstDone && secondDone && enoughPoints;
    }

    /**
     * Called after a new game or a load, so the snapshot matches the state before any further
     * completion.
     */
    private void initEventUnlocks() {
        eventUnlocked = new boolean[eventCount];
        for (int i = 0; i < eventCount; i++) {
            eventUnlocked[i] = isEventUnlocked(i);
        }
    }

    /**
     * Counts newly unlocked events first to size newEventIds exactly, then marks them. The
     * final-event banner is set only when this completion took the incomplete count from two to
     * one; completing an event already done leaves the counts equal and sets nothing.
     */
    private void updateEventUnlocks() {
        newEventsPending = false;
        int unlocked = 0;
        for (int i = 0; i < eventCount; i++) {
            if (!eventUnlocked[i] && isEventUnlocked(i)) {
                unlocked++;
            }
        }
        if (unlocked > 0) {
            newEventIds = new int[unlocked];
            int found = 0;
            for (int i = 0; i < eventCount; i++) {
                if (!eventUnlocked[i] && isEventUnlocked(i)) {
                    eventUnlocked[i] = true;
                    newEventIds[found++] = i;
                }
            }
            newEventsPending = true;
        }
        lastEventBanner = false;
        int remaining = countIncompleteEvents();
        if (remaining == 1 && remainingBefore == remaining + 1) {
            lastEventBanner = true;
        }
    }

    public int countIncompleteEvents() {
        int remaining = 0;
        for (int i = 0; i < eventCount; i++) {
            if (!isEventCompleted(i)) {
                remaining++;
            }
        }
        return remaining;
    }

    public int[] getNewEvents() {
        return newEventIds;
    }

    public void clearNewEvents() {
        newEventIds = null;
    }

    /**
     * Returns one message per call in priority order: the final-event banner, then new cars newest
     * first, then new events, and null when nothing is left. The returned buffer is overwritten by
     * the next call.
     */
    public TextBuffer nextMessage() {
        SceneInput text = this.strings;
        if (lastEventBanner) {
            lastEventBanner = false;
            messageBuffer.setLength(0);
            messageBuffer.append(text.getText(212));
            return messageBuffer;
        }
        if (newCarCount > 0) {
            newCarCount--;
            short nameId = getCarNameId(newCarIds[newCarCount]);
            TextBuffer message = text.getText(211).format(this.strings.getText(nameId));
            messageBuffer.setLength(0);
            messageBuffer.append(message);
            return messageBuffer;
        }
        if (newEventsPending) {
            newEventsPending = false;
            messageBuffer.setLength(0);
            messageBuffer.append(text.getText(210));
            return messageBuffer;
        }
        return null;
    }

    /**
     * Unpacks each result into its upper and lower 16 bits: 0x00030005 gives 3 and 5 and counts
     * once in upCount. netStars sums the places, negative ones included, and sideCount counts the
     * negative places.
     */
    private void updateRecentStats() {
        int secondHigher = 0;
        int firstHigher = 0;
        int placeSum = 0;
        int failures = 0;
        for (int i = 0; i < 5; i++) {
            int first = (recentRaces[i] & ~0xffff) >> 16;
            int second = recentRaces[i] & 0xffff;
            byte place = recentPlaces[i];
            if (first > second) {
                firstHigher++;
            }
            if (second > first) {
                secondHigher++;
            }
            if (place < 0) {
                failures++;
            }
            placeSum += place;
        }
        upCount = secondHigher;
        downCount = firstHigher;
        netStars = placeSum;
        sideCount = failures;
    }

    private void drawTrophyMessage(Graphics graphics, int elapsed) {
        hud.draw(graphics, 88, 0, getScreenHeight() >> 1, getScreenWidth(), getScreenHeight(), elapsed);
    }

    /**
     * Draws a diamond from two triangles around the rectangle's centre, each point pushed out by
     * its count over five of the half size; the top uses netStars / 5 / 3 and never drops below
     * the centre. Example: halfWidth 50 and upCount 3 put the left point 30 px left. A zero extent
     * is pushed out 5 px so the diamond never collapses.
     */
    public void drawRecentChart(Graphics graphics, int left, int top, int right, int bottom) {
        int centerX = (left + right) / 2 + 1;
        int centerY = (top + bottom) / 2 + 1;
        int halfWidth = (right - left) / 2;
        int halfHeight = (bottom - top) / 2;
        int leftX = centerX - halfWidth * upCount / 5;
        int rightX = centerX + halfWidth * downCount / 5;
        int topY = centerY - Math.max(0, halfHeight * netStars / 5 / 3);
        int bottomY = centerY + halfHeight * sideCount / 5;
        if (leftX == centerX) {
            leftX -= 5;
        }
        if (rightX == centerX) {
            rightX += 5;
        }
        if (topY == centerY) {
            topY -= 5;
        }
        if (bottomY == centerY) {
            bottomY += 5;
        }
        SpriteAnimData.setPaletteColor(graphics, 235);
        graphics.fillTriangle(leftX, centerY, centerX, topY, rightX, centerY);
        graphics.fillTriangle(leftX, centerY, centerX, bottomY, rightX, centerY);
    }

    public int getTotalScoreValue() {
        return getTotalScore();
    }

    /**
     * Unknown controls give a new XXX text.
     */
    public TextBuffer getControlText(int control) {
        SceneInput text = this.strings;
        switch (control) {
            case 16:
            case 17:
            case 20:
                return text.getText(50);
            case 18:
            case 19:
                return text.getText(109);
            case 21:
                return text.getText(49);
            case 22:
                return text.getText(52);
            default:
                return new TextBuffer("XXX");
        }
    }

    /**
     * Place 3 reads goals[2], place 2 goals[1] and place 1 goals[0]. Types 0 to 2 return fixed
     * texts, type 3 the whole part of the converted distance goal and the unit text, types 4 and 5
     * the goal time from 16.16 seconds with two decimals, and type 6 template 181 filled with the
     * goal's whole part. The result may be a shared text rather than out.
     */
    public TextBuffer getGoalText(byte place, TextBuffer out) {
        byte type = getEventType(activeEvent);
        SceneInput text = this.strings;
        int[] goals = getEventGoals(activeEvent);
        switch (type) {
            case 0:
            case 1:
            case 2:
                if (place == 3) {
                    return text.getText(178);
                }
                if (place == 2) {
                    return text.getText(179);
                }
                if (place == 1) {
                    return text.getText(180);
                }
                return out;
            case 3:
                {
                    int distance = 0;
                    if (place == 3) {
                        distance = convertDistance(getEventGoals(activeEvent)[2]);
                    } else if (place == 2) {
                        distance = convertDistance(getEventGoals(activeEvent)[1]);
                    } else if (place == 1) {
                        distance = convertDistance(getEventGoals(activeEvent)[0]);
                    }
                    formatNumber(distance >> 16, false, out);
                    out.append(" ");
                    out.append(getDynamicText(132, out));
                    return out;
                }
            case 4:
            case 5:
                if (place == 3) {
                    formatTime(toMillis(goals[2]), 2, out);
                } else if (place == 2) {
                    formatTime(toMillis(goals[1]), 2, out);
                } else if (place == 1) {
                    formatTime(toMillis(goals[0]), 2, out);
                }
                return out;
            case 6:
                {
                    int[] eventGoalValues = getEventGoals(getActiveEvent());
                    // The one-int argument buffer is borrowed from the pool and returned after
                    // formatting.
                    int[] args = BufferPool.getDefault().getIntBuffer(1);
                    if (place == 3) {
                        args[0] = eventGoalValues[2] >> 16;
                    } else if (place == 2) {
                        args[0] = eventGoalValues[1] >> 16;
                    } else if (place == 1) {
                        args[0] = eventGoalValues[0] >> 16;
                    }
                    this.strings.formatTemplate(out, this.strings.getText(181), args);
                    BufferPool.getDefault().releaseIntBuffer(args);
                    return out;
                }
            default:
                return text.getText(24);
        }
    }

    /**
     * Supplies the text of a dynamic slot by id. Some cases return a text from strings, others
     * write into out and return it, so callers must use the returned buffer. Unknown ids, and
     * event types without a case, give a new XXX text.
     */
    public TextBuffer getDynamicText(int id, TextBuffer out) {
        switch (id) {
            case 1:
                if (soundToggle) {
                    if (isMusicOn()) {
                        return strings.getText(10);
                    }
                    return strings.getText(9);
                }
                // With soundToggle false: music on shows text 14 while nothing is requested and 15
                // while something is; music off shows 9.
                if (isMusicOn()) {
                    if (!musicRequested) {
                        return strings.getText(14);
                    }
                    return strings.getText(15);
                }
                return strings.getText(9);
            case 2:
                if (isVibrationActive()) {
                    return strings.getText(10);
                }
                return strings.getText(9);
            case 3:
                if (isHelpOn()) {
                    return strings.getText(10);
                }
                return strings.getText(9);
            case 68:
                return strings.getText(getEventTypeLabelId(getEventType(activeEvent)));
            case 70:
                return strings.getText(getStyleTextId(getTrackStyle()));
            case 71:
                return strings.getText(getEventTypeNameId(getEventType(activeEvent)));
            case 72:
                if (isCareerMode()) {
                    appendRating(getEventMedals(activeEvent), out);
                }
                return out;
            case 74:
                return getGoalText((byte) 3, out);
            case 75:
                return getGoalText((byte) 2, out);
            case 76:
                return getGoalText((byte) 1, out);
            case 87:
                formatTimeOrNone(raceTime, out);
                return out;
            case 94:
                // The prize for the place given by raceStars; a value of 0 gives no prize.
                formatMoney(getPrize(activeEvent, raceStars), out);
                return out;
            case 122:
                return out;
            case 130:
                return strings.getText(getEventNameId(activeEvent));
            case 131:
                return new TextBuffer("");
            case 132:
                if (isMetric()) {
                    return strings.getText(219);
                }
                return strings.getText(220);
            case 133:
                // The star rating text, 120, 119 or 118 for 3, 2 or 1 stars and 6 for none; locked
                // events show nothing.
                if (isEventUnlocked(activeEvent)) {
                    if (getEventStars(activeEvent) == 3) {
                        return strings.getText(120);
                    }
                    if (getEventStars(activeEvent) == 2) {
                        return strings.getText(119);
                    }
                    if (getEventStars(activeEvent) == 1) {
                        return strings.getText(118);
                    }
                    return strings.getText(6);
                }
                return out.append("");
            case 134:
                if (isEventUnlocked(activeEvent)) {
                    formatTimeOrNone(getBestTime(activeEvent), out);
                } else {
                    out.append("");
                }
                return out;
            case 135:
                return out.append(getEventLaps(activeEvent));
            case 136:
                {
                    // The event distance as a fixed-point number, followed by unit text 217 when
                    // metric and 218 otherwise.
                    out.append(FixedMath.formatFixed(getEventDistance(activeEvent)));
                    out.append(" ");
                    if (isMetric()) {
                        out.append(strings.getText(217));
                    } else {
                        out.append(strings.getText(218));
                    }
                    return out;
                }
            case 137:
                formatMoney(getPrize(activeEvent, 1), out);
                return out;
            case 138:
                formatMoney(getPrize(activeEvent, 2), out);
                return out;
            case 139:
                formatMoney(getPrize(activeEvent, 3), out);
                return out;
            case 156:
                if (isEventUnlocked(activeEvent)) {
                    return out.append("");
                }
                return strings.getText(117);
            case 162:
                return strings.getText(messageTextId);
            // Ids 171 to 179 fill rows of the event details; what each row shows depends on the
            // event type, and rows that reveal results stay empty while the event is locked.
            case 171:
                switch (getEventType(activeEvent)) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                        return out.append(strings.getText(35));
                    case 3:
                        if (isEventUnlocked(activeEvent)) {
                            return out.append(strings.getText(41));
                        }
                        return out.append("");
                    case 5:
                        if (isEventUnlocked(activeEvent)) {
                            return out.append(strings.getText(177));
                        }
                        return out.append("");
                    case 6:
                        return out.append(strings.getText(40));
                    default:
                        break;
                }
                break;
            case 172:
                switch (getEventType(activeEvent)) {
                    case 0:
                    case 4:
                        if (isEventUnlocked(activeEvent)) {
                            return out.append(strings.getText(177));
                        }
                        return out.append("");
                    case 1:
                    case 2:
                        return out.append(strings.getText(36));
                    case 3:
                    case 5:
                        if (isEventUnlocked(activeEvent)) {
                            return out.append(strings.getText(193));
                        }
                        return out.append("");
                    case 6:
                        if (isEventUnlocked(activeEvent)) {
                            return out.append(strings.getText(42));
                        }
                        return out.append("");
                    default:
                        break;
                }
                break;
            case 173:
                switch (getEventType(activeEvent)) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                        if (isEventUnlocked(activeEvent)) {
                            return out.append(strings.getText(193));
                        }
                        return out.append("");
                    case 1:
                        if (isEventUnlocked(activeEvent)) {
                            return out.append(strings.getText(177));
                        }
                        return out.append("");
                    case 3:
                    case 5:
                        return out.append("");
                    default:
                        break;
                }
                break;
            case 174:
                switch (getEventType(activeEvent)) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        return out.append("");
                    case 1:
                        if (isEventUnlocked(activeEvent)) {
                            return out.append(strings.getText(193));
                        }
                        return out.append("");
                    default:
                        break;
                }
                break;
            case 176:
                switch (getEventType(activeEvent)) {
                    case 0:
                    case 1:
                    case 2:
                    case 4:
                        {
                            out.append(FixedMath.formatFixed(getEventDistance(activeEvent)));
                            out.append(" ");
                            if (isMetric()) {
                                out.append(strings.getText(217));
                            } else {
                                out.append(strings.getText(218));
                            }
                            return out;
                        }
                    case 3:
                        if (isEventUnlocked(activeEvent)) {
                            // The best distance, converted, with unit text 219 when metric and 220
                            // otherwise.
                            out.append(getBestDistance(activeEvent));
                            out.append(" ");
                            if (isMetric()) {
                                out.append(strings.getText(219));
                            } else {
                                out.append(strings.getText(220));
                            }
                            return out;
                        }
                        return out.append("");
                    case 5:
                        if (isEventUnlocked(activeEvent)) {
                            formatTimeOrNone(getBestTime(activeEvent), out);
                            return out;
                        }
                        return out.append("");
                    case 6:
                        {
                            int duration = getEventDuration(activeEvent);
                            if (duration == 0) {
                                // A duration of 0 falls back to 240 s, as the race does, and
                                // the value is multiplied by 1000 before being formatted as
                                // milliseconds.
                                duration = 240;
                            }
                            formatTimeOrNone(duration * 1000, out);
                            return out;
                        }
                    default:
                        break;
                }
                break;
            case 177:
                switch (getEventType(activeEvent)) {
                    case 0:
                    case 4:
                        if (isEventUnlocked(activeEvent)) {
                            formatTimeOrNone(getBestTime(activeEvent), out);
                            return out;
                        }
                        return out.append("");
                    case 1:
                    case 2:
                        return out.append(getEventLaps(activeEvent));
                    case 3:
                    case 5:
                        if (isEventUnlocked(activeEvent)) {
                            if (getEventStars(activeEvent) == 3) {
                                return strings.getText(120);
                            }
                            if (getEventStars(activeEvent) == 2) {
                                return strings.getText(119);
                            }
                            if (getEventStars(activeEvent) == 1) {
                                return strings.getText(118);
                            }
                            return strings.getText(6);
                        }
                        return out.append("");
                    case 6:
                        if (isEventUnlocked(activeEvent)) {
                            return out.append(getBestScore(activeEvent));
                        }
                        return out.append("");
                    default:
                        break;
                }
                break;
            case 178:
                switch (getEventType(activeEvent)) {
                    case 0:
                    case 2:
                    case 4:
                    case 6:
                        if (isEventUnlocked(activeEvent)) {
                            if (getEventStars(activeEvent) == 3) {
                                return strings.getText(120);
                            }
                            if (getEventStars(activeEvent) == 2) {
                                return strings.getText(119);
                            }
                            if (getEventStars(activeEvent) == 1) {
                                return strings.getText(118);
                            }
                            return strings.getText(6);
                        }
                        return out.append("");
                    case 1:
                        if (isEventUnlocked(activeEvent)) {
                            formatTimeOrNone(getBestTime(activeEvent), out);
                            return out;
                        }
                        return out.append("");
                    case 3:
                    case 5:
                        return out.append("");
                    default:
                        break;
                }
                break;
            case 179:
                switch (getEventType(activeEvent)) {
                    case 0:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        return out.append("");
                    case 1:
                        if (isEventUnlocked(activeEvent)) {
                            if (getEventStars(activeEvent) == 3) {
                                return strings.getText(120);
                            }
                            if (getEventStars(activeEvent) == 2) {
                                return strings.getText(119);
                            }
                            if (getEventStars(activeEvent) == 1) {
                                return strings.getText(118);
                            }
                            return strings.getText(6);
                        }
                        return out.append("");
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return new TextBuffer("XXX");
    }

    /**
     * True on the first call only.
     */
    public boolean consumeFirstFrame() {
        if (firstFrame) {
            firstFrame = false;
            return true;
        }
        return false;
    }

    public int getScrollPosition() {
        return scrollPosition;
    }

    public void setScrollPosition(int position) {
        scrollPosition = position;
    }

    private void logSave(String s) {}

    // ---- race-side members ----
    // Civilian traffic sides the active event keeps closed (bit 0 one side, bit 1 the other).
    public int getResetValue() {
        return eventFlags[getActiveEvent()];
    }

    // The active event's tier; from 7 on the cops also lay spike strips.
    public int getLevel() {
        return eventTiers[getActiveEvent()];
    }

    // The pursuit meter rate of a tier, 16.16 per second; the event data holds no such table, so
    // every tier keeps the rate its caller defaults to (0).
    public int lookupSpeed(int level) {
        return 0;
    }

    // The resource holding the selected track's geometry (the track table's int).
    public int getLevelId() {
        return trackParams[selectedTrack];
    }

    // Names debug slot 0 or 1 (scratchTexts, beside the other scratch slots).
    public void setTitle(int slot, TextBuffer text) {
        scratchTexts[slot] = text;
    }

    /**
     * The car the menu's garage shows first: the car the active event awards (the one whose
     * idShort is the event), or -1 when it awards none.
     */
    public int getEventRewardCar() {
        return findCarById(getActiveEvent());
    }

    /**
     * The event's icon kind for the event details: 37 and 38 have their own icons, any other value
     * the default one. It is the event table's word that nothing else reads.
     */
    public int getEventIcon(int event) {
        return eventIcons[event];
    }

    // Appends text textId of the current language to out
    public static void appendTo(int textId, TextBuffer out) {
        // Goes through the single instance, so create must have run.
        out.append(getInstance().strings.getText(textId));
    }

    // Nothing to prepare: the car tables the menu measures are loaded in the constructor
    public void prepareCells() {}

    /**
     * Map marker neighbours: the nearest marker above, below, to the right or to the left of the
     * given event, by getStartX/getStartY. Locked markers count too (the map shows them); the
     * tutorial (type 7) has no marker. With none in that direction the event itself is returned.
     */
    public int cycleEventUp(int event) {
        return findMarker(event, 0, -1);
    }

    public int cycleEventDown(int event) {
        return findMarker(event, 0, 1);
    }

    public int cycleEventRight(int event) {
        return findMarker(event, 1, 0);
    }

    public int cycleEventLeft(int event) {
        return findMarker(event, -1, 0);
    }

    /**
     * Example going up from (10, 10): a marker at (10, 0) scores 10 + 0 = 10 and one at (16, 8)
     * scores 2 + 2 x 6 = 14, so (10, 0) wins. Only markers strictly ahead count, and on a tie the
     * lower index stays.
     */
    private int findMarker(int event, int dirX, int dirY) {
        int best = event;
        int bestScore = Integer.MAX_VALUE;
        for (int i = 0; i < eventCount; i++) {
            if (i == event || getEventType(i) == 7) {
                continue;
            }
            int dx = getStartX(i) - getStartX(event);
            int dy = getStartY(i) - getStartY(event);
            // Distance along the direction, plus twice the sideways offset, so a marker straight
            // ahead wins over a nearer one far off to the side.
            int along = dx * dirX + dy * dirY;
            int across = Math.abs(dy * dirX - dx * dirY);
            if (along > 0 && along + 2 * across < bestScore) {
                best = i;
                bestScore = along + 2 * across;
            }
        }
        return best;
    }
}
