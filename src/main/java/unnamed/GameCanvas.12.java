package unnamed;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Canvas that also runs the game thread. run() loads everything once, then loops until finished.
 * Each pass measures the frame delta, hands the pressed and released key bits to the handler for
 * the current screen, runs that screen's update, repaints and sleeps. screenMode picks the handler
 * by bit: 0x2000 drives the race (mode, menuState), 0x1000 drives the MenuScreen held in font, and
 * 0x4000 drives the startup sequence held in gameState. The bits are tested in that order, so a
 * value with several of them set is handled by the first match.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static final Object syncLock;
    private static byte[] m3gSignature = { -85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10 };
    private static byte[] codeTable = { -1, 23, 23, 23, 23, 24, 23, 23, 23, 24, 23, 26, 24, 23, 24, 24, 24, 25, 24, 23, 23, 23,
            9, -1, 25, 23, 23 };
    private static boolean debugMode;
    private static boolean threadStarted;
    private static boolean exitHandled;
    public static MIDlet midlet;
    private long lastFrameTime;
    /**
     * Race loading step. While it is below 16, run() executes one case of its switch per frame and
     * then increments it. 15 holds until a start key moves it to 16, and 16 with continueRequested
     * starts the race.
     */
    private int menuState;
    private boolean pauseRequested;
    /**
     * Counts frames once positive; past 2, with actionPending set, the race is left for the menu.
     */
    private int exitTimer;
    private int[] keyCodes;
    private int[] heldKeys;
    private boolean[] keyLatched;
    private boolean exitRequested;
    /**
     * Gates both the handling of menuAction and the return to the menu driven by exitTimer.
     */
    private boolean actionPending;
    /**
     * 0 for none, 1 for back, 2 for accept. Set by keys in mode 3 and consumed by the update.
     */
    private int menuAction;
    /**
     * Mode restored when the race menu resumes. The value 2 means loading, where restart is not
     * offered.
     */
    private int previousMode;
    private NavMesh animationSlot;
    private int stageIndex;
    private boolean initDone;
    private boolean finished;
    private boolean resumePending;
    private boolean paused;
    private boolean pausePending;
    private int clipX;
    private int clipWidth;
    private int clipHeight;
    private boolean loading;
    private int frameCount;
    /**
     * Number of cheat keys taken so far. 0 means waiting for cheatKeys[0]; 1 or more means the
     * next key goes to cheatBuffer[cheatIndex - 1].
     */
    private int cheatIndex;
    /**
     * Keys after the first one of a code; at most five are used before entry starts over.
     */
    private int[] cheatBuffer;
    private boolean inputEnabled;
    private boolean inputReady;
    private int pressedKeys;
    private int releasedKeys;
    private boolean hiddenFlag;
    private long startTime;
    private long elapsedTime;
    private long frameDuration;
    private GameSession hudScene;
    private GameSession gameState;
    private GameCanvas owner;
    private int[] wordTable;
    private int cachedCount;
    /**
     * Four ints per entry: the id as read, then three coordinates scaled by 16, the middle one
     * negated.
     */
    private int[] cachedIndices;
    private int auxCount;
    private int[] auxData;
    private boolean fireHeld;
    private boolean advanceRequested;
    private int[] topSpeeds;
    private int[] cruiseSpeeds;
    private int[] accelerations;
    private int[] gearLimits;
    private int cameraOffsetX;
    private int cameraOffsetY;
    private int cameraDistance;
    private int cameraHeight;
    private int cameraTilt;
    private boolean cutsceneActive;
    private boolean continueRequested;
    private int mainPathCount;
    private int secondPathCount;
    private int thirdPathCount;
    private int fourthPathCount;
    private int gatePathCount;
    private int mainPathLength;
    private int secondPathLength;
    private int thirdPathLength;
    private int fourthPathLength;
    private int gatePathLength;
    private short[] thirdPath;
    private short[] fourthPath;
    private short[] gatePath;
    private NavMesh cameraNav;
    private int pathCursor;
    private int startHeading;
    private RaceCar[] ghostCars;
    private int cellCount;
    /**
     * Two coordinates per grid cell.
     */
    private int[] cellCoords;
    private int meshFileCount;
    private int spriteCount;
    private int[] cheatKeys;
    /**
     * One row per code, each ending in -1 after its keys.
     */
    private int[][] cheatSequences;
    private boolean initialized;
    /**
     * Highlighted item: 0 to 5 on page 0 and 0 to 2 on page 1, or 0 and 1 inside dialogs 6 and 7.
     */
    private int menuIndex;
    private int menuPage;
    private GameSession introSession;
    private Random random;
    private short replayLength;
    private short replayFrame;
    private int[] position;
    private int[] velocity;
    private int[] direction;
    private int[] targetPoint;
    private int[] offsetVector;
    private int[] scratchVector;
    private Transform tempTransform;
    private float[] matrixValues;
    /**
     * Holds 0, 1, 2, 4 or 8: the single direction bit last pressed in a menu. Being a byte, it
     * cannot hold the 0x40000-and-up direction bits. So the key-repeat tests on those higher bits
     * never match, and only the four low bits take effect.
     */
    byte heldDirection;
    int savedOption;
    float scaleFactor;
    MenuScreen font;
    short[] shortTable;
    int mode;
    /**
     * Milliseconds since the held direction last changed; drives menu key repeat.
     */
    short keyRepeatTime;
    int raceTimer;
    int lapTimer;
    int bestLapTime;
    /**
     * Bits of the driving keys currently held, set on press and cleared on release.
     */
    int heldKeyMask;
    Transform cameraTransform;
    boolean overlayVisible;
    int startAngle;
    int cameraAngle;
    int countdownValue;
    int lapIndex;
    /**
     * Five shorts per path point; the first two, scaled by 16, give the point's position.
     */
    short[] mainPath;
    short[] secondPath;
    NavMesh activeCamera;
    int startX;
    int startY;
    int slotCount;
    int[] assetTable;
    byte[][] dataBlocks;
    int screenWidth;
    int screenHeight;
    boolean fatalError;
    boolean soundOn;
    int volume;
    boolean firstLaunch;
    boolean vibrationOn;
    boolean catalogEnabled;
    String catalogUrl;
    int idleTicks;
    boolean cheatActivated;
    /**
     * Bits toggled by the cheat codes with XOR, so entering a code again undoes it. Bit 2 is also
     * set by the player-control code and cleared when leaving a results screen.
     */
    int flags;
    /**
     * Only bits 0x1000, 0x2000 and 0x4000 are tested in run(). Extra low bits, as in the 4097
     * passed to changeScreen, do not change which handler runs.
     */
    int screenMode;
    /**
     * Milliseconds since the last reset, advanced by the clamped frame delta while timerRunning is
     * set. Menu handlers ignore most keys until 250, race modes until 400.
     */
    int stateTime;
    boolean timerRunning;
    boolean settingsChanged;
    GameSession hudPanel;
    GameSession menuPanel;
    GameSession sidePanel;
    GameSession activePanel;
    GameSession backPanel;
    GameSession currentPanel;
    GameSession messagePanel;
    SceneRenderer renderer;
    short[] spriteIds;
    VertexBuffer[] spriteBuffers;
    int markerCount;
    /**
     * Two ints per marker: an unsigned value, then a signed one.
     */
    int[] markers;
    int overlayX;
    int overlayY;
    int brightness;
    int camMode;
    int camStep;
    int camMinDistance;
    int camMaxDistance;
    int camDistance;
    float camSpeed;
    int trackId;
    GameSession board;
    RaceTrack controller;
    int difficultyLevel;
    RaceCar[] actors;
    RaceCar[] decoyActors;
    RaceCar[] sortedActors;
    /**
     * Same ten cars as sortedActors, in the same starting order.
     */
    RaceCar[] drawOrder;
    int lapsTotal;
    int lapsDone;
    int rank;
    int points;
    int credits;
    /**
     * Each link packs two 16-bit values, high half first.
     */
    int[][] cellLinks;
    int tileCount;
    short[] tileTypes;
    short[] tileIndices;
    /**
     * Four ints per tile, read little-endian.
     */
    int[] tileData;
    short[] spriteX;
    short[] spriteY;
    short[] spriteWidths;
    short[] spriteHeights;
    /**
     * 2^16 divided by the sprite height.
     */
    int[] spriteHeightScales;
    /**
     * 2^24 divided by the sprite width.
     */
    int[] spriteWidthScales;
    /**
     * Counts texture bindings whose texture id is not 255; it sizes spriteIds and spriteBuffers.
     */
    short texturedMeshCount;

    /**
     * Runs on the game thread. The loading block runs once, guarded by initialized. That flag is
     * set even when loading throws, so a later call never retries loading.
     */
    public final void run() {
        if (!initialized) {
            loading = true;
            initDone = false;
            fatalError = false;
            cheatIndex = 0;
            flags = 0;
            firstLaunch = false;
            vibrationOn = true;
            // Any exception during loading lands in the catch below, which marks the error and
            // returns before the main loop is entered.
            try {
                if (!initDone) {
                    renderer = new SceneRenderer(this);
                    font = new MenuScreen(this);
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                    clipX = 0;
                    clipWidth = screenWidth;
                    clipHeight = screenHeight;
                    introSession = new GameSession(this, false, false, false, false, false);
                    // Class.getResourceAsStream returns null for a missing resource.
                    // DataInputStream accepts that, and the first readInt then throws
                    // NullPointerException, which ends loading in the catch below.
                    DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
                    // Byte length of the asset table that follows, read big-endian as
                    // DataInputStream always does. The table holds tableSize / 4 ints, and 1 to 3
                    // trailing bytes are read but not decoded. For example, 1408 bytes give 352
                    // entries, the smallest table that covers the index 351 used below.
                    int tableSize = stream.readInt();
                    assetTable = new int[tableSize >> 2];
                    byte[] tableBytes = new byte[tableSize];
                    int entryCount = tableSize >> 2;
                    stream.readFully(tableBytes);
                    // the asset table is stored as big-endian ints
                    for (int entry = 0; entry < entryCount; entry++) {
                        int offset = entry << 2;
                        // Only the low three bytes need the 0xff mask, because the top byte's sign
                        // bits are shifted out by << 24. Bytes 00 01 02 03 give 66051.
                        assetTable[entry] = tableBytes[offset] << 24 | (tableBytes[offset + 1] & 0xff) << 16
                                | (tableBytes[offset + 2] & 0xff) << 8 | tableBytes[offset + 3] & 0xff;
                    }
                    stream.close();
                    // Each resource occupies two consecutive table entries, and the second entry's
                    // high 16 bits give the payload length in bytes. Here resource 350 takes its
                    // length from assetTable[351]; race loading step 6 reads
                    // assetTable[navResource + 1] the same way.
                    int shortHandle = owner.loadSegmentCount(350);
                    // The cast to short limits the length to 32767 bytes. Values from 32768 up
                    // turn negative, and a negative array size throws NegativeArraySizeException.
                    // An entry of 0x01000000 means 256 bytes, so 128 shorts.
                    short shortBytes = (short) (owner.assetTable[351] >> 16);
                    shortTable = new short[shortBytes >> 1];
                    for (int entry = 0; entry < shortBytes >> 1; entry++) {
                        // Each read supplies one byte, and the pair is combined low byte first,
                        // unlike the big-endian header above. Reads of 0x34 then 0x12 give 0x1234.
                        short value = (short) (owner.readChar(shortHandle) | owner.readChar(shortHandle) << 8);
                        shortTable[entry] = value;
                    }
                    owner.releaseData(350);
                    int wordHandle = owner.loadSegmentCount(334);
                    short wordBytes = (short) (owner.assetTable[335] >> 16);
                    wordTable = new int[wordBytes >> 2];
                    for (int entry = 0; entry < wordBytes >> 2; entry++) {
                        // Four bytes, least significant first; the parentheses only group the ORs
                        // and do not change the result. Reads of 0x78, 0x56, 0x34, 0x12 give
                        // 0x12345678.
                        int value = owner.readChar(wordHandle) | (owner.readChar(wordHandle) << 8
                                | (owner.readChar(wordHandle) << 16 | owner.readChar(wordHandle) << 24));
                        wordTable[entry] = value;
                    }
                    owner.releaseData(334);
                    owner.firstLaunch = false;
                    resetState();
                    markStarted();
                    // 28 ints of 4 bytes each.
                    byte[] configBytes = new byte[112];
                    int[] config = new int[28];
                    readConfig: {
                        try {
                            // With createIfNecessary false, a missing store throws
                            // RecordStoreNotFoundException instead of being created empty. That
                            // exception is how a first launch is detected.
                            RecordStore store = RecordStore.openRecordStore("config", false);
                            // getRecord copies record 1 into the 112-byte buffer. A longer record
                            // throws ArrayIndexOutOfBoundsException and a missing record id throws
                            // InvalidRecordIDException; both are handled by the generic catch
                            // below. A shorter record leaves the remaining bytes at zero.
                            store.getRecord(1, configBytes, 0);
                            store.closeRecordStore();
                        } catch (RecordStoreNotFoundException notFound) {
                            owner.firstLaunch = true;
                            owner.volume = 0;
                            owner.setPlaying(owner.volume);
                            saveSettings();
                            // Leaving the labelled block skips decoding configBytes, which holds
                            // no record on this path.
                            break readConfig;
                        } catch (Exception ex) {
                            owner.firstLaunch = true;
                            owner.volume = 0;
                            owner.setPlaying(owner.volume);
                            resetState();
                            markStarted();
                            saveSettings();
                            // Same exit as above: the buffer is not decoded.
                            break readConfig;
                        }
                        // Record fields are big-endian ints, like the data.bin header and unlike
                        // the little-endian resource payloads. The field order is: 0 format tag, 1
                        // sound, 2 volume, 3 savedOption, 4 firstLaunch, 5 vibration.
                        for (int entry = 0; entry < 28; entry++) {
                            int offset = entry << 2;
                            config[entry] = configBytes[offset] << 24 | (configBytes[offset + 1] & 0xff) << 16
                                    | (configBytes[offset + 2] & 0xff) << 8 | configBytes[offset + 3] & 0xff;
                        }
                        // 51 marks a settings record written by this version
                        if (config[0] == 51) {
                            soundOn = config[1] != 0;
                            soundOn = true;
                            volume = config[2];
                            // The narrowing cast keeps only the low 8 bits, signed: 300 becomes 44
                            // and 200 becomes -56.
                            savedOption = (byte) config[3];
                            firstLaunch = config[4] != 0;
                            owner.firstLaunch = false;
                            vibrationOn = config[5] != 0;
                            verify(true, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\system_java.hpp", 305, owner);
                        } else {
                            // A record with any other tag is replaced by saving the current
                            // settings.
                            saveSettings();
                        }
                    }
                    // Applies the volume read from the record, or the 0 set by the first-launch
                    // paths.
                    setPlaying(volume);
                    inputEnabled = false;
                    pressedKeys = 0;
                    releasedKeys = 0;
                    settingsChanged = false;
                    catalogEnabled = false;
                    catalogUrl = null;
                    // getAppProperty returns null when the property is absent, so every lookup is
                    // guarded.
                    if (midlet.getAppProperty("UNITYDEMOMODE") != null) {
                        midlet.getAppProperty("UNITYDEMOMODE").equals("Y");
                    }
                    // The presence of the catalog URL property alone enables the catalog. The
                    // startup sequence reads the same property again when it reaches step 1.
                    if (midlet.getAppProperty("UNITYGAMECATALOGURL") != null) {
                        catalogEnabled = true;
                        catalogUrl = new String(midlet.getAppProperty("UNITYGAMECATALOGURL"));
                    }
                    loadImage(298, false);
                    loadImage(294, false);
                    loadImage(290, false);
                    loadImage(286, false);
                    loadImage(186, false);
                    loadImage(192, false);
                    loadImage(206, false);
                    loadImage(202, false);
                    loadImage(198, false);
                    hudPanel = new GameSession(this, false, false, false, false);
                    menuPanel = new GameSession(this, false, false, false, false);
                    sidePanel = new GameSession(this, false, false, false, false);
                    hudPanel.reset();
                    menuPanel.reset();
                    sidePanel.reset();
                    hudPanel.setPosition(470, 331);
                    menuPanel.setPosition(465, 328);
                    sidePanel.setPosition(460, 325);
                    // 16777215 is 0xFFFFFF.
                    hudPanel.setColor(16777215);
                    menuPanel.setColor(16777215);
                    sidePanel.setColor(16777215);
                    activePanel = menuPanel;
                    backPanel = sidePanel;
                    currentPanel = menuPanel;
                    owner.renderer.init();
                    MenuScreen menu = owner.font;
                    // Starts at -1 because the menu update increments introStep before its switch,
                    // so the first menu frame runs case 0.
                    menu.introStep = -1;
                    menu.restoreSelection = false;
                    menu.musicStarted = false;
                    menu.messageShown = false;
                    menu.dialogState = 0;
                    menu.selectedCup = -1;
                    menu.selectedCourse = -1;
                    menu.newCupPending = false;
                    menu.specialCarPending = false;
                    menu.allCarsPending = false;
                    menu.starterCarPending = false;
                    menu.extraCarRestored = false;
                    menu.specialCarRestored = false;
                    menu.started = false;
                    menu.carView = new CarView(menu.canvas, menu.canvas.renderer);
                    menu.init();
                    owner = this;
                    gameState = new GameSession(this);
                    hudScene = new GameSession(this, false, false, false);
                    messagePanel = new GameSession(this, false, false);
                    board = new GameSession(this, false);
                    controller = new RaceTrack(this);
                    cameraTransform = new Transform();
                    cutsceneActive = false;
                    actors = null;
                    decoyActors = null;
                    ghostCars = null;
                    activeCamera = null;
                    cameraNav = null;
                    animationSlot = null;
                    owner.keyCodes = new int[3];
                    owner.heldKeys = new int[3];
                    owner.keyLatched = new boolean[10];
                    replayFrame = 0;
                    position = new int[3];
                    velocity = new int[3];
                    direction = new int[3];
                    targetPoint = new int[3];
                    offsetVector = new int[3];
                    scratchVector = new int[3];
                    tempTransform = new Transform();
                    matrixValues = new float[16];
                    topSpeeds = new int[5];
                    cruiseSpeeds = new int[5];
                    accelerations = new int[5];
                    // Five slots in each of the three speed tables, all starting equal: top 7000,
                    // cruise 4200, acceleration 500.
                    for (int slot = 0; slot < 5; slot++) {
                        topSpeeds[slot] = 7000;
                        cruiseSpeeds[slot] = 4200;
                        accelerations[slot] = 500;
                    }
                    gearLimits = new int[5];
                    gearLimits[0] = 1000;
                    gearLimits[1] = 4200;
                    gearLimits[2] = 4800;
                    gearLimits[3] = 5200;
                    gearLimits[4] = 5200;
                    // The same camera values that race loading step 13 sets for raceType 2.
                    cameraOffsetX = 10;
                    cameraOffsetY = -270;
                    cameraDistance = 100;
                    cameraHeight = -130;
                    cameraTilt = -2;
                    brightness = 100;
                    // 16384 is 0x4000, so the first frames run the startup sequence handlers.
                    screenMode = 16384;
                    stateTime = 0;
                    // stateTime only advances while this is set.
                    timerRunning = true;
                    resetFrameTiming();
                    startTime = System.currentTimeMillis();
                    elapsedTime = 0L;
                    // With frameDuration at 1, each loop pass sleeps 15 ms plus the fixed 10 ms.
                    // That is at least 25 ms per pass, so at most 40 passes a second.
                    frameDuration = 1L;
                    hiddenFlag = false;
                    initDone = true;
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                fatalError = true;
                // Marked initialized even on failure, so returning here is final; fatalError stays
                // set.
                initialized = true;
                return;
            }
            // Clearing loading enables the per-frame input and update block.
            loading = false;
            frameCount = 0;
            // Reset so the first delta does not include the loading time; the 100 ms clamp below
            // would cap it anyway.
            lastFrameTime = System.currentTimeMillis();
            initialized = true;
        }
        if (!threadStarted) {
            threadStarted = true;
        }
        // Each pass handles one frame unless paused. Pause and resume requests are applied at the
        // end of the pass.
        while (!finished) {
            if (!paused) {
                // Checked again at the end of the pass. exitHandled suppresses the shutdown calls,
                // but the loop still ends.
                if (fatalError) {
                    if (!exitHandled) {
                        hideNotify();
                        releaseResources();
                        midlet.notifyDestroyed();
                    }
                    finished = true;
                }
                try {
                    long now = System.currentTimeMillis();
                    // A gap longer than 100 ms is treated as exactly 100 ms. So stateTime and the
                    // delta passed to the updates never advance by more than 100 in one frame;
                    // 2500 ms elapsed becomes 100.
                    int delta = (int) (now - lastFrameTime);
                    lastFrameTime = now;
                    int ticks = 1;
                    if (delta > 100) {
                        delta = 100;
                    }
                    // With zero elapsed time the whole input and update block is skipped.
                    // pressedKeys and releasedKeys are only cleared inside that block, so keys
                    // recorded during this pass are handled on the next one.
                    if (delta == 0) {
                        ticks = 0;
                    }
                    if (!loading && !fatalError) {
                        // ticks is 0 or 1, so this body runs at most once per pass.
                        for (int tick = 0; tick < ticks; tick++) {
                            idleTicks++;
                            if (inputEnabled) {
                                // Scans the 26 key bits from 1 to 1 << 25, lowest first (67108864
                                // is 1 << 26). Each set bit is handled on its own, so every branch
                                // below sees exactly one bit in key.
                                for (int key = 1; key != 67108864; key <<= 1) {
                                    // inputEnabled is tested for every bit. A handler that
                                    // disables input therefore also drops the remaining pressed
                                    // bits of this frame.
                                    if ((key & pressedKeys) != 0 && inputEnabled) {
                                        idleTicks = 0;
                                        // cheat code entry: the first key is checked, the rest are buffered and matched
                                        if (cheatIndex >= 1) {
                                            // A row of cheatSequences matches when its first last
                                            // + 1 entries equal the buffered keys and the entry
                                            // right after them is -1. All 27 rows are tried in
                                            // order, and the first match wins.
                                            int sequence = 0;
                                            int last = cheatIndex - 1;
                                            cheatBuffer[last] = key;
                                            cheatIndex++;
                                            int matched;
                                            int found;
                                            while (true) {
                                                matched = 0;
                                                // Past the 27th row nothing matched, so matched is
                                                // left at 0 and found at -1.
                                                if (sequence >= 27) {
                                                    found = -1;
                                                    break;
                                                }
                                                matched = 1;
                                                for (int col = 0; col <= last; col++) {
                                                    if (cheatSequences[sequence][col] != cheatBuffer[col]) {
                                                        matched = 0;
                                                        break;
                                                    }
                                                }
                                                // The -1 terminator keeps a longer code from firing
                                                // on one of its prefixes. With keys A and B
                                                // buffered, the row A, B, -1 fires, while the row A,
                                                // B, C, -1 keeps waiting for a third key.
                                                if (matched != 0 && cheatSequences[sequence][last + 1] == -1) {
                                                    found = sequence;
                                                    break;
                                                }
                                                sequence++;
                                            }
                                            // The codes tested first act on any screen. The codes
                                            // in the later branches act only on the race screen in
                                            // mode 1, or on the menu screen.
                                            if (matched != 0) {
                                                if (found == 18) {
                                                    firstLaunch = true;
                                                    saveSettings();
                                                } else if (found == 6) {
                                                    // XOR toggles, so entering the same code twice
                                                    // restores the flag.
                                                    flags ^= 4;
                                                } else if (found == 17) {
                                                    flags ^= 0x10;
                                                } else if (found == 10) {
                                                    hiddenFlag = !hiddenFlag;
                                                } else if (found == 26) {
                                                    flags ^= 0x80;
                                                } else if (found == 4) {
                                                    flags ^= 1;
                                                } else if (found == 7) {
                                                    flags ^= 8;
                                                } else if (found == 8) {
                                                    flags ^= 2;
                                                } else if (found == 19) {
                                                    debugMode = !debugMode;
                                                } else if (found == 20) {
                                                    flags ^= 0x20;
                                                } else if (found == 21) {
                                                    flags ^= 0x40;
                                                } else if (found == 22) {
                                                    // Switches raceType between 0 and 1 and sets
                                                    // autoDrive on all four actors to match. raceType 2
                                                    // is left unchanged.
                                                    if (owner.controller.raceType != 2) {
                                                        if (owner.controller.raceType == 1) {
                                                            owner.controller.raceType = 0;
                                                            for (int car = 0; car < 4; car++) {
                                                                actors[car].autoDrive = false;
                                                            }
                                                        } else {
                                                            owner.controller.raceType = 1;
                                                            for (int car = 0; car < 4; car++) {
                                                                actors[car].autoDrive = true;
                                                            }
                                                        }
                                                    }
                                                } else if ((screenMode & 0x2000) != 0) {
                                                    if (mode == 1) {
                                                        if (found == 2) {
                                                            updateStep(1);
                                                        } else if (found == 12) {
                                                            updateStep(2);
                                                        } else if (found == 13) {
                                                            updateStep(3);
                                                        } else if (found == 14) {
                                                            updateStep(0);
                                                        } else if (found == 3) {
                                                            updateStep(-1);
                                                        } else if (found == 9) {
                                                            if (actors[0].playerControlled) {
                                                                // Keeps heading congruent modulo 0x1000000 but moves
                                                                // it into the range 0x800000 to 0x17FFFFF. For
                                                                // example 0x100000 becomes 0x1100000, and 0x900000
                                                                // stays as it is.
                                                                actors[0].heading -= 8388608;
                                                                actors[0].heading &= 0xffffff;
                                                                actors[0].heading += 8388608;
                                                                actors[0].playerControlled = false;
                                                                // Handing the player car to automatic control also
                                                                // sets flag bit 2.
                                                                flags |= 2;
                                                            } else {
                                                                actors[0].playerControlled = true;
                                                            }
                                                        } else if (found == 25 && actors[0].autoDrive) {
                                                            int cup = controller.cup;
                                                            int course = controller.course;
                                                            // Copies the course's target time to the player car,
                                                            // but only while it drives itself.
                                                            actors[0].targetTime = font.carView.courses[cup][course].targetTime;
                                                        }
                                                    }
                                                } else if ((screenMode & 0x1000) != 0) {
                                                    MenuScreen menu = owner.font;
                                                    if (found == 11) {
                                                        menu.canvas.board.save();
                                                        menu.canvas.resetKeys();
                                                        // 16384 returns to the startup sequence handled
                                                        // under the 0x4000 bit.
                                                        menu.canvas.changeScreen(16384);
                                                    } else if (found == 15) {
                                                        if (!menu.canvas.board.allCoursesOpen) {
                                                            menu.canvas.board.allCoursesOpen = true;
                                                        }
                                                    } else if (found == 24) {
                                                        menu.canvas.cheatActivated = true;
                                                    } else if (found == 0) {
                                                        menu.canvas.board.allCoursesOpen = true;
                                                        menu.canvas.board.specialCarEarned = true;
                                                        // Marks all 16 course records: 4 cups by 4 courses.
                                                        for (int row = 0; row < 4; row++) {
                                                            for (int col = 0; col < 4; col++) {
                                                                menu.canvas.board.courseRecords[row][col] = 1;
                                                            }
                                                        }
                                                        menu.specialCarPending = true;
                                                    } else if (found == 1) {
                                                        // Unlocks all 32 car slots, 0 to 31.
                                                        for (int car = 0; car < 32; car++) {
                                                            menu.canvas.board.unlockCar(car);
                                                        }
                                                        menu.canvas.board.extraCarEarned = true;
                                                        menu.allCarsPending = true;
                                                    } else if (found == 23) {
                                                        menu.showNotice(79);
                                                    }
                                                }
                                                // A completed code clears the entry. The continue
                                                // then skips the normal handling of its last key, so
                                                // that key does not also move a menu item or steer a
                                                // car.
                                                cheatIndex = 0;
                                                continue;
                                            }
                                            // No code matched yet. Once five keys have been
                                            // buffered after the first without a match, entry
                                            // starts over. So a code longer than five keys after
                                            // the first key can never fire. The key itself still
                                            // falls through to the normal handling below.
                                            if (last >= 4) {
                                                cheatIndex = 0;
                                            }
                                        } else if (key == cheatKeys[cheatIndex]) {
                                            cheatIndex++;
                                        } else {
                                            cheatIndex = 0;
                                        }
                                        if ((screenMode & 0x2000) == 0) {
                                            if ((screenMode & 0x1000) != 0) {
                                                MenuScreen menu = owner.font;
                                                // For the first 250 ms of a menu state only the
                                                // 0x200 key gets through. Any other key just clears
                                                // the held direction.
                                                if (menu.canvas.stateTime < 250 && (key & 0x200) != 512) {
                                                    menu.canvas.heldDirection = 0;
                                                } else {
                                                    // The first accepted key after a settings change
                                                    // reapplies the volume and plays sound 306 once.
                                                    if (menu.canvas.settingsChanged) {
                                                        menu.canvas.setPlaying(menu.canvas.volume);
                                                        menu.canvas.applyVolume(false);
                                                        if ((menu.canvas.screenMode & 0x1000) != 0) {
                                                            menu.canvas.playSound(306);
                                                        } else {
                                                            menu.canvas.queueSound(306);
                                                        }
                                                        menu.canvas.settingsChanged = false;
                                                    }
                                                    // introStep 11 is the wait for the start key, 12 and
                                                    // above is the interactive menu, and lower values
                                                    // are still loading. While loading, only the 0x200
                                                    // key is recorded, as backPressed.
                                                    if (menu.introStep != 11) {
                                                        if (menu.introStep >= 12) {
                                                            if (menu.currentMenu == menu.carMenu || menu.currentMenu == menu.colorMenu
                                                                    || menu.currentMenu == menu.garageMenu) {
                                                                if (menu.currentMenu != menu.carMenu && menu.currentMenu != menu.garageMenu) {
                                                                    if (menu.currentMenu == menu.colorMenu) {
                                                                        // Left and right cycle colorIndex through the
                                                                        // course's car list with wrap-around. With carCount
                                                                        // 3, right from 2 gives 0 and left from 0 gives 2.
                                                                        if ((key & 4) != 4 && (key & 0x100000) != 1048576) {
                                                                            if (((key & 8) == 8 || (key & 0x400000) == 4194304)
                                                                                    && ++menu.colorIndex >= menu.carView.courses[menu.selectedCup][menu.selectedCourse].carCount) {
                                                                                menu.colorIndex = 0;
                                                                            }
                                                                        } else if (--menu.colorIndex < 0) {
                                                                            menu.colorIndex = menu.carView.courses[menu.selectedCup][menu.selectedCourse].carCount - 1;
                                                                        }
                                                                        menu.selectCar(menu.carView.courses[menu.selectedCup][menu.selectedCourse].cars[menu.colorIndex]);
                                                                    }
                                                                } else {
                                                                    // step to the next or previous unlocked car
                                                                    if ((key & 4) != 4 && (key & 0x100000) != 1048576) {
                                                                        if ((key & 8) == 8 || (key & 0x400000) == 4194304) {
                                                                            GameSession session = menu.canvas.board;
                                                                            int car = menu.carIndex;
                                                                            // Steps to the next slot whose carFlags entry is 1,
                                                                            // wrapping from 31 to 0. At least one entry must be
                                                                            // 1, or this loop never ends.
                                                                            do {
                                                                                if (++car >= 32) {
                                                                                    car = 0;
                                                                                }
                                                                            } while (session.carFlags[car] != 1);
                                                                            menu.carIndex = car;
                                                                        }
                                                                    } else {
                                                                        GameSession session = menu.canvas.board;
                                                                        int car = menu.carIndex;
                                                                        do {
                                                                            if (--car < 0) {
                                                                                car = 31;
                                                                            }
                                                                        } while (session.carFlags[car] != 1);
                                                                        menu.carIndex = car;
                                                                    }
                                                                    menu.selectCar(menu.carIndex);
                                                                }
                                                            }
                                                            // dialogState 4 is a two-choice dialog, 5 is a paged
                                                            // text and 1 is a list scrolled by held keys. Any
                                                            // other value means normal menu navigation.
                                                            if (menu.dialogState != 4) {
                                                                if (menu.dialogState != 5) {
                                                                    if (menu.dialogState != 1) {
                                                                        // Each direction has two key bits: left 4 or
                                                                        // 0x100000, right 8 or 0x400000, up 1 or 0x40000,
                                                                        // down 2 or 0x1000000. Accept is 0x80, 0x100 or
                                                                        // 0x200000, and back is 0x40 or 0x200. Since key
                                                                        // holds one bit, at most one of these branches
                                                                        // fires.
                                                                        if ((key & 4) != 4 && (key & 0x100000) != 1048576) {
                                                                            if ((key & 8) == 8 || (key & 0x400000) == 4194304) {
                                                                                menu.moveRight();
                                                                                menu.canvas.heldDirection = 8;
                                                                                menu.canvas.keyRepeatTime = 0;
                                                                            }
                                                                        } else {
                                                                            menu.moveLeft();
                                                                            menu.canvas.heldDirection = 4;
                                                                            menu.canvas.keyRepeatTime = 0;
                                                                        }
                                                                        if ((key & 1) == 1 || (key & 0x40000) == 262144) {
                                                                            menu.moveUp();
                                                                            menu.canvas.heldDirection = 1;
                                                                            menu.canvas.keyRepeatTime = 0;
                                                                        }
                                                                        if ((key & 2) == 2 || (key & 0x1000000) == 16777216) {
                                                                            menu.moveDown();
                                                                            menu.canvas.heldDirection = 2;
                                                                            menu.canvas.keyRepeatTime = 0;
                                                                        }
                                                                        if ((key & 0x80) == 128 || (key & 0x100) == 256
                                                                                || (key & 0x200000) == 2097152) {
                                                                            // proceed drops to 0 when the chosen cup or course
                                                                            // is locked, which keeps the item's submenu from
                                                                            // opening below.
                                                                            int proceed = 1;
                                                                            NavMesh item = menu.currentMenu.items[menu.currentMenu.value];
                                                                            int action = item.value;
                                                                            menu.canvas.stateTime = 0;
                                                                            if (action != 1) {
                                                                                if (action == 2) {
                                                                                    menu.goBack();
                                                                                }
                                                                            } else {
                                                                                menu.canvas.resetKeys();
                                                                                menu.showMessage(45, true);
                                                                            }
                                                                            // The action codes are tested one after another, and
                                                                            // each value triggers only its own branch. 9 starts
                                                                            // a random race, 6 picks a cup, 15 a course, 17 a
                                                                            // car, 18 a colour, 20 reselects the current car,
                                                                            // and 5 shows a notice once, guarded by giftClaimed.
                                                                            if (action == 13) {
                                                                                menu.showMessage(34, false);
                                                                            }
                                                                            if (action == 12) {
                                                                                menu.showMessage(127, false);
                                                                            }
                                                                            if (action == 10) {
                                                                                menu.canvas.resetKeys();
                                                                                menu.openLink(GameSession.linkText(item.param), false);
                                                                            }
                                                                            if (action == 131072) {
                                                                                menu.showMessage(184, true);
                                                                            }
                                                                            boolean replay = menu.canvas.controller.replayMode;
                                                                            if (action != 9) {
                                                                                if (action != 6) {
                                                                                    if (action != 15) {
                                                                                        if (action == 17) {
                                                                                            menu.canvas.controller.selectedCar = menu.carIndex;
                                                                                            menu.canvas.board.current = menu.carIndex;
                                                                                            // Course kind 3 starts the race at once with the
                                                                                            // player's own car and no colour. Other kinds go on
                                                                                            // to pick from the course's own car list by
                                                                                            // colorIndex.
                                                                                            if (menu.courseInfo[menu.selectedCup][menu.selectedCourse].kind == 3) {
                                                                                                menu.canvas.controller.selectedColor = -1;
                                                                                                menu.canvas.controller.customColor = false;
                                                                                                menu.canvas.controller.selectCourse(menu.selectedCup, menu.selectedCourse);
                                                                                                menu.canvas.resetKeys();
                                                                                                menu.canvas.changeScreen(8192);
                                                                                            } else {
                                                                                                menu.selectCar(menu.carView.courses[menu.selectedCup][menu.selectedCourse].cars[menu.colorIndex]);
                                                                                            }
                                                                                        } else if (action != 18) {
                                                                                            if (action != 20) {
                                                                                                if (action == 5 && !menu.canvas.board.giftClaimed) {
                                                                                                    menu.showNotice(149);
                                                                                                    menu.canvas.board.giftClaimed = true;
                                                                                                    menu.canvas.board.save();
                                                                                                }
                                                                                            } else {
                                                                                                menu.selectCar(menu.carIndex);
                                                                                            }
                                                                                        } else {
                                                                                            // selectedColor is stored one above colorIndex. So
                                                                                            // -1, set for kind 3 and at menu start, stays apart
                                                                                            // from the first list entry, which is stored as 1.
                                                                                            menu.canvas.controller.selectedColor = menu.colorIndex + 1;
                                                                                            menu.canvas.controller.customColor = true;
                                                                                            menu.canvas.controller.selectCourse(menu.selectedCup, menu.selectedCourse);
                                                                                            menu.canvas.resetKeys();
                                                                                            menu.canvas.changeScreen(8192);
                                                                                        }
                                                                                    } else if (!menu.canvas.board.isLocked(menu.selectedCup, menu.currentMenu.value)) {
                                                                                        menu.selectCar(menu.carIndex);
                                                                                        menu.colorIndex = 0;
                                                                                    } else {
                                                                                        proceed = 0;
                                                                                    }
                                                                                } else if (!menu.canvas.board.isLocked(menu.currentMenu.value, 0)) {
                                                                                    menu.selectedCup = menu.currentMenu.value;
                                                                                    if (menu.selectedCourse == -1) {
                                                                                        menu.selectedCourse = 0;
                                                                                    }
                                                                                } else {
                                                                                    proceed = 0;
                                                                                }
                                                                            } else {
                                                                                // random demo race
                                                                                menu.canvas.controller.customColor = false;
                                                                                // Values taken modulo 30 and 4 can never reach car
                                                                                // 30 or 31, or a cup or course of 4 and above.
                                                                                menu.canvas.controller.selectedCar = Math.abs(menu.canvas.nextRandom()) % 30;
                                                                                int cup = Math.abs(menu.canvas.nextRandom()) % 4;
                                                                                int course = Math.abs(menu.canvas.nextRandom()) % 4;
                                                                                menu.canvas.controller.selectCourse(cup, course);
                                                                                menu.canvas.controller.demoRace = true;
                                                                                menu.canvas.resetKeys();
                                                                                menu.canvas.changeScreen(8192);
                                                                            }
                                                                            // Records the current menu as the parent of the
                                                                            // submenu before opening it.
                                                                            if (item.link != null && proceed != 0) {
                                                                                item.link.link = menu.currentMenu;
                                                                                menu.openMenu(item.link);
                                                                            }
                                                                        }
                                                                        if ((key & 0x40) == 64 || (key & 0x200) == 512) {
                                                                            menu.goBack();
                                                                        }
                                                                    } else {
                                                                        // In list mode, up and down only set heldDirection.
                                                                        // The scrolling itself happens in the menu update,
                                                                        // every 100 ms while the key stays held.
                                                                        if ((key & 1) != 1 && (key & 0x40000) != 262144) {
                                                                            if ((key & 2) != 2 && (key & 0x1000000) != 16777216) {
                                                                                menu.canvas.heldDirection = 0;
                                                                                menu.canvas.keyRepeatTime = 0;
                                                                            } else {
                                                                                menu.canvas.heldDirection = 2;
                                                                            }
                                                                        } else {
                                                                            menu.canvas.heldDirection = 1;
                                                                        }
                                                                        if ((key & 0x40) == 64 || (key & 0x200) == 512) {
                                                                            menu.closeList();
                                                                            // Leaves plain 0x1000, clearing any extra low bits
                                                                            // of the screen value.
                                                                            menu.canvas.screenMode = 4096;
                                                                        }
                                                                    }
                                                                } else {
                                                                    if ((key & 0x80) == 128 || (key & 0x40) == 64 || (key & 0x100) == 256
                                                                            || (key & 0x200000) == 2097152 || (key & 0x200) == 512) {
                                                                        // The page scrolls forward by up to pageRows rows,
                                                                        // stopping at rowCount - pageRows - 1.
                                                                        for (int row = 0; row < menu.pageRows; row++) {
                                                                            if (menu.scrollPos < menu.rowCount - menu.pageRows - 1) {
                                                                                menu.scrollPos++;
                                                                            }
                                                                        }
                                                                        menu.dialogState = menu.previousDialog;
                                                                        menu.dialogState = 0;
                                                                        if (menu.messageShown) {
                                                                            menu.messageShown = false;
                                                                        }
                                                                    }
                                                                    if (((key & 1) == 1 || (key & 0x40000) == 262144) && menu.scrollPos > 0) {
                                                                        menu.scrollPos--;
                                                                    }
                                                                    if (((key & 2) == 2 || (key & 0x1000000) == 16777216)
                                                                            && menu.scrollPos + menu.visibleRows < menu.rowCount - 1
                                                                            && menu.scrollPos < menu.rowCount - 1) {
                                                                        menu.scrollPos++;
                                                                    }
                                                                }
                                                            } else {
                                                                if ((key & 0x80) == 128 || (key & 0x40) == 64 || (key & 0x100) == 256
                                                                        || (key & 0x200000) == 2097152 || (key & 0x200) == 512) {
                                                                    menu.canvas.stateTime = 0;
                                                                    menu.dialogState = menu.previousDialog;
                                                                    if ((key & 0x80) != 128 && (key & 0x100) != 256
                                                                            && (key & 0x200000) != 2097152) {
                                                                        menu.dialogState = 0;
                                                                    } else if (menu.dialogChoice != 0) {
                                                                        menu.dialogState = 0;
                                                                    } else {
                                                                        menu.dialogState = 0;
                                                                        menu.confirmDialog();
                                                                    }
                                                                }
                                                                // dialogChoice cycles between 0 and 1 in both
                                                                // directions.
                                                                if (((key & 1) == 1 || (key & 0x40000) == 262144) && --menu.dialogChoice < 0) {
                                                                    menu.dialogChoice = 1;
                                                                }
                                                                if (((key & 2) == 2 || (key & 0x1000000) == 16777216) && ++menu.dialogChoice > 1) {
                                                                    menu.dialogChoice = 0;
                                                                }
                                                            }
                                                        } else if ((key & 0x200) == 512) {
                                                            menu.backPressed = true;
                                                        }
                                                    } else if ((key & 0x100) == 256 || (key & 0x200000) == 2097152) {
                                                        // Skips straight to the interactive menu; in attract
                                                        // mode it starts a random race instead.
                                                        menu.started = true;
                                                        menu.introStep = 12;
                                                        menu.canvas.stateTime = 0;
                                                        menu.canvas.unloadImage(256);
                                                        menu.canvas.settingsChanged = false;
                                                        menu.canvas.playSound(306);
                                                        if (menu.canvas.isAttractMode()) {
                                                            menu.canvas.controller.customColor = false;
                                                            menu.canvas.controller.selectedCar = Math.abs(menu.canvas.nextRandom()) % 30;
                                                            int cup = Math.abs(menu.canvas.nextRandom()) % 4;
                                                            int course = Math.abs(menu.canvas.nextRandom()) % 4;
                                                            menu.canvas.controller.selectCourse(cup, course);
                                                            menu.canvas.controller.demoRace = true;
                                                            menu.canvas.resetKeys();
                                                            menu.canvas.changeScreen(8192);
                                                        }
                                                    }
                                                }
                                            } else if ((screenMode & 0x4000) != 0) {
                                                GameSession intro = owner.gameState;
                                                GameSession panel = intro.canvas.messagePanel;
                                                // Startup steps 9 and above take no input.
                                                if (intro.step < 9) {
                                                    // intro.current counts milliseconds within a step.
                                                    // Step 2 ignores keys. Steps 7 and 8 can be cut
                                                    // short by an accept key during their first second.
                                                    // Setting current to 3001 is what tells the update
                                                    // to advance the step.
                                                    if (intro.current < 1000) {
                                                        if (intro.step == 2) {
                                                            continue;
                                                        }
                                                        if (intro.step == 7 || intro.step == 8) {
                                                            if ((key & 0x100) != 256 && (key & 0x200000) != 2097152) {
                                                                continue;
                                                            }
                                                            intro.current = 3001;
                                                            continue;
                                                        }
                                                    }
                                                    // Keys are ignored for the first 400 ms of each
                                                    // remaining step.
                                                    if (intro.current >= 400) {
                                                        if (intro.step == 3) {
                                                            // choice moves within 0 to 4. Any accept key applies
                                                            // it through messagePanel and moves on, skipping
                                                            // step 4 unless firstLaunch is set.
                                                            if ((key & 0x80) != 128 && (key & 0x100) != 256
                                                                    && (key & 0x200000) != 2097152) {
                                                                if ((key & 4) != 4 && (key & 0x100000) != 1048576
                                                                        || intro.choice <= 0) {
                                                                    if (((key & 8) == 8 || (key & 0x400000) == 4194304)
                                                                            && intro.choice < 4) {
                                                                        intro.choice++;
                                                                    }
                                                                } else {
                                                                    intro.choice--;
                                                                }
                                                                if ((key & 1) != 1 && (key & 0x40000) != 262144
                                                                        || intro.choice <= 0) {
                                                                    if (((key & 2) == 2 || (key & 0x1000000) == 16777216)
                                                                            && intro.choice < 4) {
                                                                        intro.choice++;
                                                                    }
                                                                } else {
                                                                    intro.choice--;
                                                                }
                                                            } else {
                                                                panel.select(intro.choice);
                                                                panel.apply();
                                                                intro.current = 0;
                                                                intro.elapsed = 0;
                                                                intro.step++;
                                                                if (intro.step == 4 && !intro.canvas.firstLaunch) {
                                                                    intro.step++;
                                                                }
                                                            }
                                                        } else {
                                                            if (intro.step != 4) {
                                                                if (intro.step == 5) {
                                                                    // Key 0x80 turns sound on, at volume 2 if it was 0;
                                                                    // key 0x40 mutes. Settings are saved on every key in
                                                                    // this step, even one that changed nothing.
                                                                    if ((key & 0x80) == 128) {
                                                                        if (intro.canvas.volume <= 0) {
                                                                            intro.canvas.volume = 2;
                                                                        }
                                                                        intro.canvas.setPlaying(intro.canvas.volume);
                                                                        intro.current = 3001;
                                                                    } else if ((key & 0x40) == 64) {
                                                                        intro.canvas.volume = 0;
                                                                        intro.canvas.setPlaying(intro.canvas.volume);
                                                                        intro.current = 3001;
                                                                    }
                                                                    intro.canvas.saveSettings();
                                                                    continue;
                                                                }
                                                            } else {
                                                                // Step 4 only advances on an accept key, saving
                                                                // settings first.
                                                                if ((key & 0x80) != 128 && (key & 0x100) != 256
                                                                        && (key & 0x200000) != 2097152) {
                                                                    continue;
                                                                }
                                                                intro.canvas.saveSettings();
                                                            }
                                                            // Any key ends the remaining steps below 9.
                                                            intro.current = 3001;
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (!cutsceneActive) {
                                            // The race screen takes no keys while a cutscene is
                                            // active. mode 1 drives, 2 loads, 3 is the menu
                                            // reached through showPauseMenu, 4 to 6 wait for a key
                                            // to leave, and 7 steps through replayFrame.
                                            int currentMode = mode;
                                            if (currentMode != 1) {
                                                if (currentMode != 2) {
                                                    if (currentMode == 3) {
                                                        if (stateTime >= 400) {
                                                            if (owner.font.dialogState != 1) {
                                                                if ((key & 0x40) != 64 && (key & 0x200) != 512) {
                                                                    if (owner.font.dialogState != 6 && owner.font.dialogState != 7) {
                                                                        if ((key & 0x80) != 128 && (key & 0x100) != 256
                                                                                && (key & 0x200000) != 2097152
                                                                                && (key & 0x200) != 512) {
                                                                            // Up and down skip items for which isInteractive
                                                                            // returns false. Page 0 has six items and page 1 has
                                                                            // three, both wrapping. If no item on the page were
                                                                            // interactive, this loop would not end.
                                                                            if ((key & 1) != 1 && (key & 0x40000) != 262144) {
                                                                                if ((key & 2) == 2 || (key & 0x1000000) == 16777216) {
                                                                                    do {
                                                                                        if (menuPage != 0) {
                                                                                            if (menuPage == 1 && ++menuIndex >= 3) {
                                                                                                menuIndex = 0;
                                                                                            }
                                                                                        } else if (++menuIndex >= 6) {
                                                                                            menuIndex = 0;
                                                                                        }
                                                                                    } while (!isInteractive());
                                                                                }
                                                                            } else {
                                                                                do {
                                                                                    if (menuPage != 0) {
                                                                                        if (menuPage == 1 && --menuIndex < 0) {
                                                                                            menuIndex = 2;
                                                                                        }
                                                                                    } else if (--menuIndex < 0) {
                                                                                        menuIndex = 5;
                                                                                    }
                                                                                } while (!isInteractive());
                                                                            }
                                                                        } else if (menuPage == 0) {
                                                                            if (menuIndex != 2 && menuIndex != 3) {
                                                                                menuAction = 2;
                                                                            }
                                                                        } else if (menuPage == 1) {
                                                                            menuAction = 2;
                                                                        }
                                                                    } else {
                                                                        // Dialogs 6 and 7 hold two choices, 0 and 1, cycled
                                                                        // by up and down.
                                                                        if ((key & 0x80) == 128 || (key & 0x100) == 256
                                                                                || (key & 0x200000) == 2097152) {
                                                                            menuAction = 2;
                                                                        }
                                                                        if ((key & 1) != 1 && (key & 0x40000) != 262144) {
                                                                            if ((key & 2) == 2 || (key & 0x1000000) == 16777216) {
                                                                                if (menuIndex >= 1) {
                                                                                    menuIndex = 0;
                                                                                } else {
                                                                                    menuIndex++;
                                                                                }
                                                                            }
                                                                        } else if (menuIndex > 0) {
                                                                            menuIndex--;
                                                                        } else {
                                                                            menuIndex = 1;
                                                                        }
                                                                    }
                                                                } else {
                                                                    menuAction = 1;
                                                                }
                                                            } else {
                                                                if ((key & 1) != 1 && (key & 0x40000) != 262144) {
                                                                    if (((key & 2) == 2 || (key & 0x1000000) == 16777216)
                                                                            && owner.font.listScroll + owner.font.listHeight / owner.font.rowHeight
                                                                            < owner.font.listSize) {
                                                                        owner.font.listScroll++;
                                                                    }
                                                                } else if (owner.font.listScroll > 0) {
                                                                    owner.font.listScroll--;
                                                                    if (owner.font.listScroll < 0) {
                                                                        owner.font.listScroll = 0;
                                                                    }
                                                                }
                                                                if ((key & 0x40) == 64 || (key & 0x200) == 512) {
                                                                    owner.font.closeList();
                                                                }
                                                            }
                                                            if (menuPage == 0) {
                                                                if (menuIndex == 2) {
                                                                    // Volume moves one step per key within 0 to 5, and
                                                                    // only while sound 303 is not already playing, so
                                                                    // rapid presses cannot stack. Each change is saved
                                                                    // and confirmed by playing 303.
                                                                    if (!owner.isSoundPlaying(303)) {
                                                                        if ((key & 4) != 4 && (key & 0x100000) != 1048576) {
                                                                            if (((key & 8) == 8 || (key & 0x400000) == 4194304)
                                                                                    && volume < 5) {
                                                                                volume++;
                                                                                soundOn = true;
                                                                                setPlaying(volume);
                                                                                applyVolume(false);
                                                                                saveSettings();
                                                                                playSound(303);
                                                                            }
                                                                        } else if (volume > 0) {
                                                                            volume--;
                                                                            setPlaying(volume);
                                                                            applyVolume(false);
                                                                            saveSettings();
                                                                            playSound(303);
                                                                        }
                                                                    }
                                                                } else if (menuIndex == 3 && ((key & 4) == 4
                                                                        || (key & 0x100000) == 1048576 || (key & 8) == 8
                                                                        || (key & 0x400000) == 4194304)) {
                                                                    // Either left or right toggles vibration.
                                                                    owner.vibrationOn = !owner.vibrationOn;
                                                                    saveSettings();
                                                                }
                                                            }
                                                        }
                                                    } else if (currentMode != 7) {
                                                        if ((currentMode == 4 || currentMode == 5 || currentMode == 6) && stateTime >= 400) {
                                                            // These modes ignore keys for the first 400 ms.
                                                            // After that, accept asks to leave (handled in the
                                                            // update) and 0x200 opens the menu.
                                                            if ((key & 0x200) != 512) {
                                                                if ((key & 0x80) == 128 || (key & 0x100) == 256
                                                                        || (key & 0x200000) == 2097152) {
                                                                    resetKeys();
                                                                    exitRequested = true;
                                                                }
                                                            } else {
                                                                resetKeys();
                                                                showPauseMenu();
                                                            }
                                                        }
                                                    } else if (stateTime >= 400) {
                                                        if ((key & 0x80) != 128 && (key & 0x200) != 512) {
                                                            if ((key & 0x40) == 64 || (key & 0x100) == 256
                                                                    || (key & 0x200000) == 2097152) {
                                                                // Jumps to the last replay frame and applies it
                                                                // through advanceFrame with a zero delta.
                                                                replayFrame = (short) (replayLength - 1);
                                                                owner.advanceFrame(0);
                                                            }
                                                        } else {
                                                            try {
                                                                resetKeys();
                                                                showPauseMenu();
                                                            } catch (Exception exception) {}
                                                        }
                                                    }
                                                } else if (owner.stateTime < 400 && (key & 0x200) != 512) {
                                                    owner.heldDirection = 0;
                                                } else if ((key & 0x200) != 512) {
                                                    if (menuState != 15) {
                                                        if (((key & 0x80) == 128 || (key & 0x100) == 256
                                                                || (key & 0x200000) == 2097152) && menuState == 16) {
                                                            continueRequested = true;
                                                        }
                                                    } else if ((key & 0x100) == 256 || (key & 0x200000) == 2097152) {
                                                        menuState++;
                                                        owner.stateTime = 0;
                                                    }
                                                } else {
                                                    pauseRequested = true;
                                                }
                                            } else if (stateTime >= 400) {
                                                // Driving keys stay in heldKeyMask until released.
                                                // 0x80 and 0x200 open the menu instead of steering.
                                                keyRepeatTime = 0;
                                                if ((key & 0x80) != 128 && (key & 0x200) != 512) {
                                                    heldKeyMask |= key;
                                                    // In raceType 2, pressing up while fireHeld is set
                                                    // requests one advance and clears fireHeld. Another
                                                    // advance needs fireHeld to be set again.
                                                    if (owner.controller.raceType == 2 && ((key & 1) == 1 || (key & 0x40000) == 262144)
                                                            && fireHeld) {
                                                        advanceRequested = true;
                                                        fireHeld = false;
                                                    }
                                                } else {
                                                    resetKeys();
                                                    showPauseMenu();
                                                }
                                            }
                                        }
                                    }
                                }
                                // Cleared only after the scan, so each pressed bit is seen once.
                                pressedKeys = 0;
                                for (int key = 1; key != 67108864; key <<= 1) {
                                    // Releases are processed only after at least one full update
                                    // pass (inputReady), and only on the menu screen or while
                                    // driving in mode 1.
                                    if ((key & releasedKeys) != 0 && inputEnabled && inputReady) {
                                        if ((screenMode & 0x2000) == 0) {
                                            if ((screenMode & 0x1000) != 0) {
                                                MenuScreen menu = owner.font;
                                                menu.canvas.heldDirection = 0;
                                                menu.canvas.keyRepeatTime = 0;
                                            }
                                        } else if (!cutsceneActive && mode == 1) {
                                            // Releasing a key drops it from heldKeyMask and also
                                            // clears the held direction, even while another
                                            // direction key is still down.
                                            heldKeyMask &= ~key;
                                            heldDirection = 0;
                                            keyRepeatTime = 0;
                                        }
                                    }
                                }
                                releasedKeys = 0;
                                if (timerRunning) {
                                    // Uses the clamped delta, so stateTime grows by at most 100
                                    // per frame.
                                    stateTime += delta;
                                }
                                // An exception thrown inside this block is only printed and the
                                // frame carries on. Exceptions from the key handling above skip
                                // this catch and become fatal in the outer one.
                                update: {
                                    try {
                                        if ((screenMode & 0x2000) != 0) {
                                            if (!cutsceneActive) {
                                                int currentMode = mode;
                                                if (currentMode != 1) {
                                                    if (currentMode == 2) {
                                                        // Forces a collection on every frame while mode 2
                                                        // loads.
                                                        System.gc();
                                                        // Once exitTimer is positive, it counts frames. When
                                                        // it passes 2 with actionPending set, the race is
                                                        // left for the menu; starting from 1, that happens
                                                        // on the second frame, when the count reaches 3.
                                                        if (exitTimer <= 0) {
                                                            if (menuState >= 0) {
                                                                // the race is loaded one step per frame
                                                                if (menuState < 16) {
                                                                    if (menuState > 13 && menuState < 14 && owner.idleTicks >= 10) {
                                                                        menuState += 40;
                                                                        if (menuState >= 14) {
                                                                            menuState = 14;
                                                                        }
                                                                    }
                                                                    // An exception thrown in any step reaches the update
                                                                    // catch before the increment at the end. So the same
                                                                    // step runs again on the next frame. Case 0 does
                                                                    // nothing, so the first loading frame only advances
                                                                    // the step.
                                                                    switch (menuState) {
                                                                        case 1:
                                                                            owner.font.carView.loadAssets();
                                                                            if (owner.controller.difficulty <= 0) {
                                                                                if (controller.raceType != 0 && controller.raceType != 1
                                                                                        && controller.raceType == 2) {
                                                                                    loadImage(86, false);
                                                                                    loadImage(82, false);
                                                                                    loadImage(78, false);
                                                                                }
                                                                            } else {
                                                                                loadImage(72, false);
                                                                                loadImage(68, false);
                                                                                loadImage(64, false);
                                                                                loadImage(60, false);
                                                                                loadImage(56, false);
                                                                                loadImage(52, false);
                                                                            }
                                                                            loadImage(28, false);
                                                                            loadImage(24, false);
                                                                            loadImage(20, false);
                                                                            loadImage(100, false);
                                                                            loadImage(96, false);
                                                                            loadImage(92, false);
                                                                            loadImage(112, false);
                                                                            loadImage(106, false);
                                                                            loadImage(34, false);
                                                                            loadImage(42, false);
                                                                            loadImage(46, false);
                                                                            loadImage(38, false);
                                                                            break;
                                                                        case 2:
                                                                            {
                                                                                // The scene resource is read in a fixed order:
                                                                                // sprites, mesh names, textures, texture bindings,
                                                                                // tiles, then markers. The handle is read front to
                                                                                // back, so the file must follow this order exactly.
                                                                                System.gc();
                                                                                int sceneResource = owner.controller.sceneResource;
                                                                                int handle = owner.loadSegmentCount(sceneResource);
                                                                                spriteCount = owner.readChar(handle);
                                                                                // With no sprites, the arrays are set to null rather
                                                                                // than kept from the previous course.
                                                                                if (spriteCount != 0) {
                                                                                    spriteX = new short[spriteCount];
                                                                                    spriteY = new short[spriteCount];
                                                                                    spriteWidths = new short[spriteCount];
                                                                                    spriteHeights = new short[spriteCount];
                                                                                    spriteWidthScales = new int[spriteCount];
                                                                                    spriteHeightScales = new int[spriteCount];
                                                                                    for (int sprite = 0; sprite < spriteCount; sprite++) {
                                                                                        spriteX[sprite] = (short) owner.readChar(handle);
                                                                                        spriteY[sprite] = (short) owner.readChar(handle);
                                                                                        spriteWidths[sprite] = owner.readShort(handle);
                                                                                        spriteHeights[sprite] = owner.readShort(handle);
                                                                                        // The scales are fixed-point reciprocals: 2^24 /
                                                                                        // width and 2^16 / height. A width of 64 gives
                                                                                        // 262144 and a height of 32 gives 2048. A zero width
                                                                                        // or height throws ArithmeticException, and the step
                                                                                        // is retried on the next frame.
                                                                                        spriteWidthScales[sprite] = 16777216 / spriteWidths[sprite];
                                                                                        spriteHeightScales[sprite] = 65536 / spriteHeights[sprite];
                                                                                    }
                                                                                } else {
                                                                                    spriteX = null;
                                                                                    spriteY = null;
                                                                                    spriteWidths = null;
                                                                                    spriteHeights = null;
                                                                                    spriteHeightScales = null;
                                                                                    spriteWidthScales = null;
                                                                                }
                                                                                meshFileCount = owner.readChar(handle);
                                                                                String[] meshFiles = new String[meshFileCount];
                                                                                for (int file = 0; file < meshFileCount; file++) {
                                                                                    // A name is stored as a length followed by that many
                                                                                    // characters, one per read; the extension is added
                                                                                    // afterwards.
                                                                                    char nameLength = owner.readChar(handle);
                                                                                    meshFiles[file] = new String();
                                                                                    for (int letter = 0; letter < nameLength; letter++) {
                                                                                        meshFiles[file] = new StringBuffer().append(meshFiles[file])
                                                                                                .append(owner.readChar(handle)).toString();
                                                                                    }
                                                                                    meshFiles[file] = new StringBuffer().append(meshFiles[file])
                                                                                            .append(".m3g").toString();
                                                                                }
                                                                                short textureCount = owner.readShort(handle);
                                                                                String[] textureFiles = new String[textureCount];
                                                                                boolean[] hasAlpha = new boolean[textureCount];
                                                                                short[] textureIds = new short[textureCount];
                                                                                for (int texture = 0; texture < textureCount; texture++) {
                                                                                    textureIds[texture] = (short) owner.readChar(handle);
                                                                                    char info = owner.readChar(handle);
                                                                                    hasAlpha[texture] = false;
                                                                                    // Bit 7 of the info byte flags alpha, and the low 7
                                                                                    // bits give the name length. So a texture name has
                                                                                    // at most 127 characters before ".png" is added.
                                                                                    if ((info & 0x80) != 0) {
                                                                                        hasAlpha[texture] = true;
                                                                                    }
                                                                                    char nameLength = (char) (info & 0x7f);
                                                                                    textureFiles[texture] = new String();
                                                                                    for (int letter = 0; letter < nameLength; letter++) {
                                                                                        textureFiles[texture] = new StringBuffer().append(textureFiles[texture])
                                                                                                .append(owner.readChar(handle)).toString();
                                                                                    }
                                                                                    textureFiles[texture] = new StringBuffer().append(textureFiles[texture])
                                                                                            .append(".png").toString();
                                                                                    // Backslashes become slashes because resource names
                                                                                    // passed to Image.createImage use '/' as the
                                                                                    // separator.
                                                                                    textureFiles[texture] = textureFiles[texture].replace('\\', '/');
                                                                                }
                                                                                short bindingCount = owner.readShort(handle);
                                                                                int[] bindMesh = new int[bindingCount];
                                                                                int[] bindSubmesh = new int[bindingCount];
                                                                                int[] bindTexture = new int[bindingCount];
                                                                                for (int binding = 0; binding < bindingCount; binding++) {
                                                                                    bindMesh[binding] = owner.readChar(handle);
                                                                                    bindSubmesh[binding] = owner.readShort(handle);
                                                                                    bindTexture[binding] = owner.readShort(handle);
                                                                                }
                                                                                tileCount = owner.readShort(handle);
                                                                                tileTypes = new short[tileCount];
                                                                                tileIndices = new short[tileCount];
                                                                                tileData = new int[tileCount << 2];
                                                                                int tile = 0;
                                                                                while (tile < tileCount) {
                                                                                    short packed = owner.readShort(handle);
                                                                                    // The top 5 bits are the tile type (0 to 31) and the
                                                                                    // low 11 bits the index (0 to 2047). Masking before
                                                                                    // the shift keeps the sign of a negative short from
                                                                                    // spreading into the type. For example 0x1805 gives
                                                                                    // type 3, index 5, and 0x8001 gives type 16, index
                                                                                    // 1.
                                                                                    tileTypes[tile] = (short) ((packed & 0xf800) >> 11);
                                                                                    tileIndices[tile] = (short) (packed & 0x7ff);
                                                                                    int first = owner.readChar(handle) | (owner.readChar(handle) << 8
                                                                                            | (owner.readChar(handle) << 16
                                                                                            | owner.readChar(handle) << 24));
                                                                                    // base is taken before tile is incremented, so one
                                                                                    // tile's four ints fill tileData[4 * tile] to [4 *
                                                                                    // tile + 3].
                                                                                    int base = tile << 2;
                                                                                    tileData[base] = first;
                                                                                    tile++;
                                                                                    int second = owner.readChar(handle) | (owner.readChar(handle) << 8
                                                                                            | (owner.readChar(handle) << 16
                                                                                            | owner.readChar(handle) << 24));
                                                                                    tileData[base + 1] = second;
                                                                                    int third = owner.readChar(handle) | (owner.readChar(handle) << 8
                                                                                            | (owner.readChar(handle) << 16
                                                                                            | owner.readChar(handle) << 24));
                                                                                    tileData[base + 2] = third;
                                                                                    int fourth = owner.readChar(handle) | (owner.readChar(handle) << 8
                                                                                            | (owner.readChar(handle) << 16
                                                                                            | owner.readChar(handle) << 24));
                                                                                    tileData[base + 3] = fourth;
                                                                                }
                                                                                markers = null;
                                                                                markerCount = owner.readShort(handle);
                                                                                verify(markerCount >= 0, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp",
                                                                                        2649, owner);
                                                                                if (markerCount > 0) {
                                                                                    markers = new int[markerCount << 1];
                                                                                    for (int marker = 0; marker < markerCount; marker++) {
                                                                                        // The first value of each pair is read as unsigned
                                                                                        // and the second as signed. A stored 0xFFFF becomes
                                                                                        // 65535 in the first slot and -1 in the second.
                                                                                        markers[marker << 1] = owner.readShort(handle) & 0xffff;
                                                                                        markers[(marker << 1) + 1] = owner.readShort(handle);
                                                                                    }
                                                                                }
                                                                                // Every read from the scene handle must come before
                                                                                // this release.
                                                                                owner.releaseData(sceneResource);
                                                                                owner.renderer.meshTable = new Mesh[meshFileCount][];
                                                                                for (int file = 0; file < meshFileCount; file++) {
                                                                                    owner.renderer.loadMesh(meshFiles[file], file);
                                                                                    // Drops each name as soon as its mesh is loaded.
                                                                                    meshFiles[file] = null;
                                                                                }
                                                                                texturedMeshCount = 0;
                                                                                for (int texture = 0; texture < textureCount; texture++) {
                                                                                    // One Appearance per texture, shared by every mesh
                                                                                    // part bound to it.
                                                                                    Appearance appearance = new Appearance();
                                                                                    appearance.setPolygonMode(owner.renderer.frontPolygonMode);
                                                                                    Image image = Image.createImage(new StringBuffer()
                                                                                            .append("/").append(textureFiles[texture]).toString());
                                                                                    Image2D image2d;
                                                                                    if (hasAlpha[texture]) {
                                                                                        // 100 and 99 are Image2D.RGBA and Image2D.RGB. Alpha
                                                                                        // textures also get the renderer's noDepthMode
                                                                                        // compositing.
                                                                                        image2d = new Image2D(100, image);
                                                                                        appearance.setCompositingMode(owner.renderer.noDepthMode);
                                                                                    } else {
                                                                                        image2d = new Image2D(99, image);
                                                                                    }
                                                                                    // M3G's Texture2D throws IllegalArgumentException
                                                                                    // for an image whose width or height is not a power
                                                                                    // of two, so the PNG files must be sized that way.
                                                                                    Texture2D texture2d = new Texture2D(image2d);
                                                                                    // 208 is Texture2D.FILTER_BASE_LEVEL and 210 is
                                                                                    // FILTER_NEAREST, so there are no mipmaps and no
                                                                                    // smoothing. 241 is WRAP_REPEAT on both axes. 228 is
                                                                                    // FUNC_REPLACE, so the texel replaces the incoming
                                                                                    // fragment colour.
                                                                                    texture2d.setFiltering(208, 210);
                                                                                    texture2d.setWrapping(241, 241);
                                                                                    texture2d.setBlending(228);
                                                                                    appearance.setTexture(0, texture2d);
                                                                                    for (int binding = 0; binding < bindingCount; binding++) {
                                                                                        // A binding to a texture whose id is 255 still
                                                                                        // receives the appearance but is not counted. The
                                                                                        // fill loop further down must skip exactly the same
                                                                                        // bindings, so that spriteIds and spriteBuffers are
                                                                                        // filled to texturedMeshCount and no further.
                                                                                        if (bindTexture[binding] == texture) {
                                                                                            owner.renderer.meshTable[bindMesh[binding]][bindSubmesh[binding]]
                                                                                                    .setAppearance(0, appearance);
                                                                                            if (textureIds[texture] != 255) {
                                                                                                texturedMeshCount++;
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                    System.gc();
                                                                                }
                                                                                // meshes that received no texture are dropped
                                                                                for (int mesh = 0; mesh < owner.renderer.meshTable.length; mesh++) {
                                                                                    for (int part = 0; part < owner.renderer.meshTable[mesh].length; part++) {
                                                                                        // Every part named by a binding received an
                                                                                        // appearance above. So the vertex-buffer lookups in
                                                                                        // the fill loop below never meet a slot cleared
                                                                                        // here. A part bound to two textures keeps the later
                                                                                        // appearance, but both bindings are counted.
                                                                                        if (owner.renderer.meshTable[mesh][part].getAppearance(0) == null) {
                                                                                            owner.renderer.meshTable[mesh][part] = null;
                                                                                        }
                                                                                    }
                                                                                }
                                                                                spriteIds = new short[texturedMeshCount];
                                                                                spriteBuffers = new VertexBuffer[texturedMeshCount];
                                                                                int filled = 0;
                                                                                for (int texture = 0; texture < textureCount; texture++) {
                                                                                    for (int binding = 0; binding < bindingCount; binding++) {
                                                                                        if (bindTexture[binding] == texture && textureIds[texture] != 255) {
                                                                                            // Sprite entries follow texture order, then binding
                                                                                            // order within each texture.
                                                                                            spriteIds[filled] = textureIds[texture];
                                                                                            spriteBuffers[filled] = owner.renderer.meshTable[bindMesh[binding]][bindSubmesh[binding]]
                                                                                                    .getVertexBuffer();
                                                                                            filled++;
                                                                                        }
                                                                                    }
                                                                                }
                                                                                System.gc();
                                                                                System.gc();
                                                                                break;
                                                                            }
                                                                        case 3:
                                                                            {
                                                                                // The sky image is requested before the grid is
                                                                                // read.
                                                                                loadImage(owner.controller.skyImage, false);
                                                                                int gridResource = owner.controller.gridResource;
                                                                                int handle = owner.loadSegmentCount(gridResource);
                                                                                // Grid layout: the cell count, then for each cell
                                                                                // two coordinates, a link count and that many links.
                                                                                cellCount = owner.readShort(handle);
                                                                                verify(cellCount > 0, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp",
                                                                                        2013, owner);
                                                                                cellLinks = new int[cellCount][];
                                                                                cellCoords = new int[cellCount << 1];
                                                                                for (int cell = 0; cell < cellCount; cell++) {
                                                                                    cellCoords[cell << 1] = owner.readChar(handle);
                                                                                    cellCoords[(cell << 1) + 1] = owner.readChar(handle);
                                                                                    short linkCount = owner.readShort(handle);
                                                                                    verify(linkCount > 0, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp",
                                                                                            2045, owner);
                                                                                    cellLinks[cell] = new int[linkCount];
                                                                                    for (int link = 0; link < linkCount; link++) {
                                                                                        // Two 16-bit values are packed high then low. Each
                                                                                        // is masked first, so a negative low half cannot
                                                                                        // overwrite the high half: 3 and -1 give 0x0003FFFF.
                                                                                        int packed = (owner.readShort(handle) & 0xffff) << 16
                                                                                                | owner.readShort(handle) & 0xffff;
                                                                                        cellLinks[cell][link] = packed;
                                                                                    }
                                                                                }
                                                                                owner.releaseData(gridResource);
                                                                                System.gc();
                                                                                break;
                                                                            }
                                                                        case 4:
                                                                            // Opponents come from the course's car list. A list
                                                                            // holding only car 31 means a race with no
                                                                            // opponents.
                                                                            controller.opponentCount = owner.font.carView.courses[controller.cup][controller.course].carCount;
                                                                            if (controller.opponentCount == 1
                                                                                    && owner.font.carView.courses[controller.cup][controller.course].cars[0] == 31) {
                                                                                controller.opponentCount = 0;
                                                                            }
                                                                            for (int car = 0; car < 3; car++) {
                                                                                decoyActors[car] = new RaceCar(this);
                                                                                // Decoys take indices -1 to -3 and ghosts -10 to
                                                                                // -12, outside the 0 to 3 used by the race cars.
                                                                                decoyActors[car].setIndex(-(car + 1));
                                                                                decoyActors[car].setPath(mainPath, mainPathCount, mainPathLength);
                                                                                decoyActors[car].hidden = true;
                                                                                decoyActors[car].decoy = true;
                                                                                decoyActors[car].alpha = 112;
                                                                                // Decoys 1 and 2 share decoy 0's carModel, so
                                                                                // setCar(31) on decoy 0 applies to all three.
                                                                                if (car != 0) {
                                                                                    decoyActors[car].carModel = null;
                                                                                    decoyActors[car].carModel = decoyActors[0].carModel;
                                                                                } else {
                                                                                    decoyActors[0].carModel.setCar(31);
                                                                                }
                                                                            }
                                                                            for (int car = 0; car < 3; car++) {
                                                                                ghostCars[car] = new RaceCar(this);
                                                                                ghostCars[car].setIndex(-(car + 10));
                                                                                ghostCars[car].hidden = true;
                                                                                ghostCars[car].ghost = true;
                                                                                if (controller.gateResource != -1) {
                                                                                    Math.abs(random.nextInt());
                                                                                    ghostCars[car].carModel.setCar(-1);
                                                                                }
                                                                            }
                                                                            camSpeed = 1.0F;
                                                                            camDistance = 4000;
                                                                            camMode = 1;
                                                                            camStep = 50;
                                                                            camMinDistance = 5;
                                                                            camMaxDistance = 20;
                                                                            break;
                                                                        case 5:
                                                                            stageIndex = 0;
                                                                            exitPrompt();
                                                                            break;
                                                                        case 6:
                                                                            {
                                                                                int navResource = controller.navResource;
                                                                                int handle = owner.loadSegmentCount(navResource);
                                                                                // Payload length in bytes, taken from the resource's
                                                                                // second table entry; half of it is the word count.
                                                                                // The layout is 9 header words, 3 words per point
                                                                                // and 7 words per child. So 2 points and 1 child
                                                                                // need 9 + 6 + 7 = 22 words, which is 44 bytes.
                                                                                short byteCount = (short) (owner.assetTable[navResource + 1] >> 16);
                                                                                short[] words = new short[byteCount >> 1];
                                                                                for (int word = 0; word < byteCount >> 1; word++) {
                                                                                    words[word] = owner.readShort(handle);
                                                                                }
                                                                                NavMesh nav = activeCamera;
                                                                                nav.value = -1;
                                                                                // Each minimum is a 32-bit value stored as a high
                                                                                // word then a low word. The low word is masked so
                                                                                // its sign cannot reach the high half: words 1 and
                                                                                // -32768 give 0x18000, which is 98304.
                                                                                nav.minX = words[0] << 16;
                                                                                nav.minX |= words[1] & 0xffff;
                                                                                nav.minY = words[2] << 16;
                                                                                nav.minY |= words[3] & 0xffff;
                                                                                nav.minZ = words[4] << 16;
                                                                                nav.minZ |= words[5] & 0xffff;
                                                                                // A stored shift of 8 or more rounds each minimum
                                                                                // down to a multiple of 2^shift by clearing its low
                                                                                // bits (toward negative infinity for negative
                                                                                // values). A stored 12 gives shift 4, which turns
                                                                                // 98309 into 98304. Below 8 the values stay as read.
                                                                                nav.shift = words[6] - 8;
                                                                                int index = 7;
                                                                                if (nav.shift >= 0) {
                                                                                    nav.minX >>= nav.shift;
                                                                                    nav.minX <<= nav.shift;
                                                                                    nav.minY >>= nav.shift;
                                                                                    nav.minY <<= nav.shift;
                                                                                    nav.minZ >>= nav.shift;
                                                                                    nav.minZ <<= nav.shift;
                                                                                }
                                                                                nav.param = words[7];
                                                                                // index moves from 7 to 8 here, the first word of
                                                                                // the first point.
                                                                                index++;
                                                                                nav.points = new NavPoint[nav.param];
                                                                                for (int point = 0; point < nav.param; point++) {
                                                                                    nav.points[point] = new NavPoint(nav);
                                                                                    nav.points[point].x = words[index];
                                                                                    nav.points[point].y = words[index + 1];
                                                                                    nav.points[point].z = words[index + 2];
                                                                                    index += 3;
                                                                                }
                                                                                nav.extent = words[index];
                                                                                index++;
                                                                                nav.children = new NavMesh[nav.extent];
                                                                                for (int child = 0; child < nav.extent; child++) {
                                                                                    nav.children[child] = new NavMesh(nav);
                                                                                    nav.children[child].index = words[index];
                                                                                    nav.children[child].lower[0] = words[index + 1];
                                                                                    nav.children[child].lower[1] = words[index + 2];
                                                                                    nav.children[child].lower[2] = words[index + 3];
                                                                                    nav.children[child].upper[0] = words[index + 4];
                                                                                    nav.children[child].upper[1] = words[index + 5];
                                                                                    nav.children[child].upper[2] = words[index + 6];
                                                                                    index += 7;
                                                                                }
                                                                                // value holds -1 while the tree is built and
                                                                                // receives the start node only afterwards.
                                                                                activeCamera.value = controller.startNode;
                                                                                owner.releaseData(navResource);
                                                                                int pathResource = controller.pathResource;
                                                                                int gateResource = controller.gateResource;
                                                                                int pathHandle = owner.loadSegmentCount(pathResource);
                                                                                mainPathCount = owner.readShort(pathHandle);
                                                                                // Each path point takes 5 shorts. The path resource
                                                                                // holds the main and second paths, plus two more
                                                                                // only for raceType 2. For other race types, the
                                                                                // rest of the resource is not read.
                                                                                mainPath = new short[mainPathCount * 5];
                                                                                readPath(mainPath, mainPathCount, pathHandle);
                                                                                // The length is measured before preparePath runs on
                                                                                // the same data.
                                                                                mainPathLength = measurePath(mainPath, mainPathCount);
                                                                                preparePath(mainPath, mainPathCount);
                                                                                secondPathCount = owner.readShort(pathHandle);
                                                                                secondPath = new short[secondPathCount * 5];
                                                                                readPath(secondPath, secondPathCount, pathHandle);
                                                                                secondPathLength = measurePath(secondPath, secondPathCount);
                                                                                preparePath(secondPath, secondPathCount);
                                                                                if (owner.controller.raceType == 2) {
                                                                                    thirdPathCount = owner.readShort(pathHandle);
                                                                                    thirdPath = new short[thirdPathCount * 5];
                                                                                    readPath(thirdPath, thirdPathCount, pathHandle);
                                                                                    thirdPathLength = measurePath(thirdPath, thirdPathCount);
                                                                                    preparePath(thirdPath, thirdPathCount);
                                                                                    fourthPathCount = owner.readShort(pathHandle);
                                                                                    fourthPath = new short[fourthPathCount * 5];
                                                                                    readPath(fourthPath, fourthPathCount, pathHandle);
                                                                                    fourthPathLength = measurePath(fourthPath, fourthPathCount);
                                                                                    preparePath(fourthPath, fourthPathCount);
                                                                                } else {
                                                                                    thirdPathCount = 0;
                                                                                    fourthPathCount = 0;
                                                                                    thirdPath = null;
                                                                                    fourthPath = null;
                                                                                    thirdPathLength = 0;
                                                                                    fourthPathLength = 0;
                                                                                }
                                                                                owner.releaseData(pathResource);
                                                                                // With no gate resource, gatePath, its count and its
                                                                                // length keep whatever an earlier race left in them.
                                                                                if (gateResource != -1) {
                                                                                    int gateHandle = owner.loadSegmentCount(gateResource);
                                                                                    gatePathCount = owner.readShort(gateHandle);
                                                                                    gatePath = new short[gatePathCount * 5];
                                                                                    readPath(gatePath, gatePathCount, gateHandle);
                                                                                    gatePathLength = measurePath(gatePath, gatePathCount);
                                                                                    preparePath(gatePath, gatePathCount);
                                                                                    owner.releaseData(gateResource);
                                                                                }
                                                                                // the start point lies between the first points of both paths
                                                                                startX = (mainPath[0] << 4) + (secondPath[0] << 4) >> 1;
                                                                                startY = (mainPath[1] << 4) + (secondPath[1] << 4) >> 1;
                                                                                pathCursor = 0;
                                                                                if (owner.controller.cachedResource != -1) {
                                                                                    int cachedHandle = owner.loadSegmentCount(owner.controller.cachedResource);
                                                                                    cachedCount = owner.readShort(cachedHandle);
                                                                                    cachedIndices = new int[cachedCount << 2];
                                                                                    for (int entry = 0; entry < cachedCount; entry++) {
                                                                                        int base = entry << 2;
                                                                                        // Each entry is four ints: the first as read, the
                                                                                        // second and fourth scaled by 16, and the third
                                                                                        // negated and scaled by 16. Stored 10, 5, 3, 7
                                                                                        // become 10, 80, -48, 112.
                                                                                        cachedIndices[base] = owner.readShort(cachedHandle);
                                                                                        cachedIndices[base + 1] = owner.readShort(cachedHandle) << 4;
                                                                                        cachedIndices[base + 2] = -owner.readShort(cachedHandle) << 4;
                                                                                        cachedIndices[base + 3] = owner.readShort(cachedHandle) << 4;
                                                                                    }
                                                                                    owner.releaseData(owner.controller.cachedResource);
                                                                                } else {
                                                                                    cachedCount = 0;
                                                                                    cachedIndices = null;
                                                                                }
                                                                                if (owner.controller.auxResource != -1) {
                                                                                    int auxHandle = owner.loadSegmentCount(owner.controller.auxResource);
                                                                                    auxCount = owner.readShort(auxHandle);
                                                                                    auxData = new int[auxCount << 2];
                                                                                    for (int entry = 0; entry < auxCount; entry++) {
                                                                                        int base = entry << 2;
                                                                                        auxData[base] = owner.readShort(auxHandle);
                                                                                        auxData[base + 1] = owner.readShort(auxHandle) << 4;
                                                                                        auxData[base + 2] = -owner.readShort(auxHandle) << 4;
                                                                                        auxData[base + 3] = owner.readShort(auxHandle) << 4;
                                                                                    }
                                                                                    owner.releaseData(owner.controller.auxResource);
                                                                                    // This break skips the reset below, which applies
                                                                                    // only when there is no auxiliary resource.
                                                                                    break;
                                                                                }
                                                                                auxCount = 0;
                                                                                auxData = null;
                                                                                break;
                                                                            }
                                                                        case 7:
                                                                            for (int car = 0; car < 4; car++) {
                                                                                // Existing actors are reused across restarts; only
                                                                                // missing slots are created.
                                                                                if (actors[car] == null) {
                                                                                    actors[car] = new RaceCar(this);
                                                                                }
                                                                                actors[car].setIndex(car);
                                                                                actors[car].setPath(mainPath, mainPathCount, mainPathLength);
                                                                                actors[car].reset();
                                                                                actors[car].hidden = true;
                                                                            }
                                                                            // In raceType 2, each car follows its own path and
                                                                            // starts at that path's first point, with the player
                                                                            // car on the second path. Otherwise all four cars
                                                                            // use the main path and are placed in step 12.
                                                                            if (controller.raceType == 2) {
                                                                                actors[0].setPath(secondPath, secondPathCount, secondPathLength);
                                                                                actors[1].setPath(mainPath, mainPathCount, mainPathLength);
                                                                                actors[2].setPath(thirdPath, thirdPathCount, thirdPathLength);
                                                                                actors[3].setPath(fourthPath, fourthPathCount, fourthPathLength);
                                                                            }
                                                                            if (controller.raceType == 2) {
                                                                                actors[0].posX = secondPath[0] << 4;
                                                                                actors[0].posY = secondPath[1] << 4;
                                                                                actors[1].posX = mainPath[0] << 4;
                                                                                actors[1].posY = mainPath[1] << 4;
                                                                                actors[2].posX = thirdPath[0] << 4;
                                                                                actors[2].posY = thirdPath[1] << 4;
                                                                                actors[3].posX = fourthPath[0] << 4;
                                                                                actors[3].posY = fourthPath[1] << 4;
                                                                            }
                                                                            for (int car = 0; car < 3; car++) {
                                                                                decoyActors[car].setPath(mainPath, mainPathCount, mainPathLength);
                                                                                decoyActors[car].hidden = true;
                                                                                decoyActors[car].decoy = true;
                                                                                decoyActors[car].alpha = 112;
                                                                            }
                                                                            for (int car = 0; car < 3; car++) {
                                                                                ghostCars[car].hidden = true;
                                                                                ghostCars[car].ghost = true;
                                                                                if (controller.gateResource != -1) {
                                                                                    Math.abs(random.nextInt());
                                                                                    ghostCars[car].carModel.setCar(-1);
                                                                                }
                                                                            }
                                                                            break;
                                                                        case 8:
                                                                            for (int car = 0; car < 4; car++) {
                                                                                actors[car].hidden = true;
                                                                            }
                                                                            // Only the player car is shown here; opponents are
                                                                            // revealed one per frame in steps 9 to 11.
                                                                            actors[0].playerControlled = true;
                                                                            actors[0].hidden = false;
                                                                            actors[0].alpha = 128;
                                                                            actors[0].carModel.setCar(controller.selectedCar);
                                                                            break;
                                                                        case 9:
                                                                        case 10:
                                                                        case 11:
                                                                            {
                                                                                // Steps 9, 10 and 11 handle opponents 1, 2 and 3,
                                                                                // taking the car from the course list at opponent -
                                                                                // 1. With opponentCount 2, step 11 leaves actor 3
                                                                                // hidden.
                                                                                int opponent = menuState - 9 + 1;
                                                                                if (opponent < controller.opponentCount + 1) {
                                                                                    actors[opponent].playerControlled = false;
                                                                                    actors[opponent].hidden = false;
                                                                                    actors[opponent].carModel.setCar(owner.font.carView.courses[controller.cup][controller.course].cars[opponent - 1]);
                                                                                }
                                                                                break;
                                                                            }
                                                                        case 12:
                                                                            {
                                                                                int cup = controller.cup;
                                                                                int course = controller.course;
                                                                                for (int car = 0; car < 4; car++) {
                                                                                    // Detail level 1 for every car, raised to 3 for the
                                                                                    // player after this loop.
                                                                                    actors[car].carModel.setDetail(1);
                                                                                    if (actors[car].carModel.variant != null) {
                                                                                        // Grip and power come from the variant's engine
                                                                                        // entry in raceType 0, its body entry in raceType 1,
                                                                                        // and its tune entry, with five per-gear values, in
                                                                                        // raceType 2. Cars without a variant keep their
                                                                                        // previous values.
                                                                                        if (controller.raceType != 0) {
                                                                                            if (controller.raceType != 1) {
                                                                                                if (controller.raceType == 2) {
                                                                                                    actors[car].grip = actors[car].carModel.specs.tunes[actors[car].carModel.variant.tuneIndex].grip;
                                                                                                    actors[car].power = actors[car].carModel.specs.tunes[actors[car].carModel.variant.tuneIndex].power;
                                                                                                    for (int gear = 0; gear < 5; gear++) {
                                                                                                        actors[car].gearRatios[gear] = actors[car].carModel.specs.tunes[actors[car].carModel.variant.tuneIndex].gearRatios[gear];
                                                                                                        actors[car].gearSpeeds[gear] = actors[car].carModel.specs.tunes[actors[car].carModel.variant.tuneIndex].gearSpeeds[gear];
                                                                                                        actors[car].gearTorques[gear] = actors[car].carModel.specs.tunes[actors[car].carModel.variant.tuneIndex].gearTorques[gear];
                                                                                                        actors[car].gearShifts[gear] = actors[car].carModel.specs.tunes[actors[car].carModel.variant.tuneIndex].gearShifts[gear];
                                                                                                    }
                                                                                                }
                                                                                            } else {
                                                                                                actors[car].grip = actors[car].carModel.specs.bodies[actors[car].carModel.variant.bodyIndex].grip;
                                                                                                actors[car].power = actors[car].carModel.specs.bodies[actors[car].carModel.variant.bodyIndex].power;
                                                                                            }
                                                                                        } else {
                                                                                            actors[car].grip = actors[car].carModel.specs.engines[actors[car].carModel.variant.engineIndex].grip;
                                                                                            actors[car].power = actors[car].carModel.specs.engines[actors[car].carModel.variant.engineIndex].power;
                                                                                        }
                                                                                        // A car with zero grip and zero power gets driveMode
                                                                                        // 3.
                                                                                        if (actors[car].grip == 0 && actors[car].power == 0) {
                                                                                            actors[car].driveMode = 3;
                                                                                        }
                                                                                        actors[car].laps = font.carView.courses[cup][course].laps;
                                                                                        actors[car].rivals = font.carView.courses[cup][course].rivals;
                                                                                        actors[car].speedRating = font.carView.courses[cup][course].speedRating;
                                                                                        actors[car].weather = font.carView.courses[cup][course].weather;
                                                                                    }
                                                                                }
                                                                                actors[0].carModel.setDetail(3);
                                                                                for (int car = 0; car < 4; car++) {
                                                                                    actors[car].posX = startX;
                                                                                    actors[car].posY = startY;
                                                                                    actors[car].posZ = 0;
                                                                                    actors[car].reset();
                                                                                    if (owner.controller.raceType == 1) {
                                                                                        actors[car].autoDrive = true;
                                                                                    }
                                                                                }
                                                                                // line the cars up across the start, alternating sides
                                                                                int angle = (actors[0].heading >> 8) + 16384;
                                                                                int stepX = -fixedSin(angle);
                                                                                int stepY = -fixedCos(angle);
                                                                                int forward = 1;
                                                                                for (int car = 0; car < 4; car++) {
                                                                                    int distance;
                                                                                    if (forward != 0) {
                                                                                        distance = car * 600;
                                                                                    } else {
                                                                                        distance = -car * 600;
                                                                                    }
                                                                                    actors[car].posX = startX + (stepX * distance >> 14);
                                                                                    actors[car].posY = startY + (stepY * distance >> 14);
                                                                                    if (forward == 0) {
                                                                                        forward = 1;
                                                                                    } else {
                                                                                        forward = 0;
                                                                                    }
                                                                                    // reset runs again after the position is set, then
                                                                                    // placeAt moves the car to its startNode.
                                                                                    actors[car].reset();
                                                                                    actors[car].placeAt(actors[car].startNode);
                                                                                }
                                                                                // The start heading is read only after placement.
                                                                                startHeading = actors[0].heading;
                                                                                startAngle = startHeading;
                                                                                hudScene.clear();
                                                                                break;
                                                                            }
                                                                        case 13:
                                                                            // Camera presets: raceType 2 uses the defaults set
                                                                            // at load, raceType 0 has its own set, and raceType
                                                                            // 1 has two sets chosen by mirrored.
                                                                            if (controller.raceType != 2) {
                                                                                if (controller.raceType != 0) {
                                                                                    if (controller.raceType == 1) {
                                                                                        if (!controller.mirrored) {
                                                                                            cameraOffsetX = -6;
                                                                                            cameraOffsetY = 70;
                                                                                            cameraDistance = 270;
                                                                                            cameraHeight = 140;
                                                                                            cameraTilt = 14;
                                                                                        } else {
                                                                                            cameraOffsetX = 2;
                                                                                            cameraOffsetY = -110;
                                                                                            cameraDistance = 20;
                                                                                            cameraHeight = -120;
                                                                                            cameraTilt = -11;
                                                                                        }
                                                                                    }
                                                                                } else {
                                                                                    cameraOffsetX = 6;
                                                                                    cameraOffsetY = -270;
                                                                                    cameraDistance = 320;
                                                                                    cameraHeight = -80;
                                                                                    cameraTilt = 12;
                                                                                }
                                                                            } else {
                                                                                cameraOffsetX = 10;
                                                                                cameraOffsetY = -270;
                                                                                cameraDistance = 100;
                                                                                cameraHeight = -130;
                                                                                cameraTilt = -2;
                                                                            }
                                                                            // A negative difficulty means none was chosen: cup 0
                                                                            // gets 1 and any later cup gets 3.
                                                                            if (controller.difficulty < 0) {
                                                                                if (controller.cup >= 1) {
                                                                                    if (controller.cup >= 0) {
                                                                                        controller.difficulty = 3;
                                                                                    } else {
                                                                                        controller.difficulty = 2;
                                                                                    }
                                                                                } else {
                                                                                    controller.difficulty = 1;
                                                                                }
                                                                            }
                                                                            // Ten slots: the four race cars, then three decoys,
                                                                            // then three ghosts, in the same order in both
                                                                            // arrays.
                                                                            sortedActors = new RaceCar[10];
                                                                            drawOrder = new RaceCar[10];
                                                                            for (int car = 0; car < 4; car++) {
                                                                                sortedActors[car] = actors[car];
                                                                            }
                                                                            for (int car = 0; car < 3; car++) {
                                                                                sortedActors[car + 4] = decoyActors[car];
                                                                            }
                                                                            for (int car = 0; car < 3; car++) {
                                                                                sortedActors[car + 4 + 3] = ghostCars[car];
                                                                            }
                                                                            for (int car = 0; car < 4; car++) {
                                                                                drawOrder[car] = actors[car];
                                                                            }
                                                                            for (int car = 0; car < 3; car++) {
                                                                                drawOrder[car + 4] = decoyActors[car];
                                                                            }
                                                                            for (int car = 0; car < 3; car++) {
                                                                                drawOrder[car + 4 + 3] = ghostCars[car];
                                                                            }
                                                                            for (int car = 0; car < 3; car++) {
                                                                                ghostCars[car].hidden = true;
                                                                            }
                                                                            setAmbientLevel(100);
                                                                            setDetailLevel(100);
                                                                            break;
                                                                        case 14:
                                                                            // Music per race type. raceType 0 uses track 3
                                                                            // instead of 0 when difficulty is above 0.
                                                                            switch (controller.raceType) {
                                                                                case 0:
                                                                                    if (controller.difficulty <= 0) {
                                                                                        playTrack(0, 1);
                                                                                        break;
                                                                                    }
                                                                                    playTrack(3, 1);
                                                                                    break;
                                                                                case 1:
                                                                                    playTrack(1, 1);
                                                                                    break;
                                                                                case 2:
                                                                                    playTrack(2, 1);
                                                                                    break;
                                                                                default:
                                                                                    break;
                                                                            }
                                                                            startCountdown(0);
                                                                            lapIndex = 0;
                                                                            countdownValue = 0;
                                                                            // Resetting stateTime restarts the 400 ms input
                                                                            // guard for the countdown.
                                                                            owner.stateTime = 0;
                                                                            break;
                                                                        case 15:
                                                                            // Undoes the increment below, so loading stays at
                                                                            // step 15 until a key moves it on.
                                                                            menuState--;
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                    menuState++;
                                                                    // A continue request only counts when it arrives at
                                                                    // step 16.
                                                                    continueRequested = false;
                                                                } else if (continueRequested) {
                                                                    // Step 16 with a continue request begins the race
                                                                    // and switches to state 7.
                                                                    beginRace();
                                                                    owner.unloadImage(180);
                                                                    setState(7);
                                                                }
                                                                System.gc();
                                                            }
                                                        } else if (++exitTimer > 2 && actionPending) {
                                                            // After a normal race, the car and colour are saved
                                                            // so the menu reopens on them; demo races leave the
                                                            // saved selection alone.
                                                            if (!controller.demoRace) {
                                                                owner.font.restoreSelection = true;
                                                                owner.font.savedColor = owner.font.colorIndex;
                                                                owner.font.savedCar = owner.font.carIndex;
                                                            }
                                                            resetKeys();
                                                            owner.unloadImage(180);
                                                            changeScreen(4097);
                                                        }
                                                    } else if (currentMode == 3) {
                                                        // menuAction 1 is back and 2 is accept. Both are
                                                        // processed only while actionPending is set, and
                                                        // both are cleared afterwards.
                                                        if (menuAction != 0 && actionPending) {
                                                            if (menuAction == 1) {
                                                                // Back closes dialogs 6 and 7, returns from page 1
                                                                // to item 4 of page 0, and on page 0 becomes accept
                                                                // on item 0, which resumes the race.
                                                                if (owner.font.dialogState != 6 && owner.font.dialogState != 7) {
                                                                    if (menuPage != 1) {
                                                                        if (menuPage == 0) {
                                                                            menuIndex = 0;
                                                                            menuAction = 2;
                                                                        }
                                                                    } else {
                                                                        menuPage = 0;
                                                                        menuIndex = 4;
                                                                        menuAction = 0;
                                                                    }
                                                                } else {
                                                                    owner.font.dialogState = 0;
                                                                }
                                                            }
                                                            if (menuAction == 2) {
                                                                if (menuPage == 0) {
                                                                    if (owner.font.dialogState != 6) {
                                                                        if (owner.font.dialogState != 7) {
                                                                            // Page 0 items: 0 resumes, 1 asks to restart (not
                                                                            // offered while previousMode is loading), 4 opens
                                                                            // page 1 and 5 asks to leave for the menu. Dialog 7
                                                                            // answers the restart question and dialog 6 the
                                                                            // leave question.
                                                                            if (menuIndex == 0) {
                                                                                mode = previousMode;
                                                                                // Setting stateTime to 400 lets keys through at once
                                                                                // after resuming, instead of waiting another 400 ms.
                                                                                stateTime = 400;
                                                                                setPlaying(volume);
                                                                                applyVolume(false);
                                                                                beginRace();
                                                                                if (actors[0].lapsCompleted > 2 && actors[0].finishTime > 0) {}
                                                                            } else if (menuIndex != 1) {
                                                                                if (menuIndex != 4) {
                                                                                    if (menuIndex == 5) {
                                                                                        font.dialogState = 6;
                                                                                        menuIndex = 1;
                                                                                    }
                                                                                } else {
                                                                                    menuPage = 1;
                                                                                    menuIndex = 0;
                                                                                }
                                                                            } else if (previousMode != 2) {
                                                                                font.dialogState = 7;
                                                                            }
                                                                        } else if (menuIndex == 0) {
                                                                            mode = 2;
                                                                            resetGame();
                                                                            setState(2);
                                                                            // A restart reloads from step 5, reusing everything
                                                                            // steps 1 to 4 loaded.
                                                                            menuState = 5;
                                                                        } else {
                                                                            // Cancelling puts the highlight back on the item
                                                                            // that opened the dialog: 1 for restart, 5 for
                                                                            // leave.
                                                                            menuIndex = 1;
                                                                            font.dialogState = 0;
                                                                        }
                                                                    } else if (menuIndex == 0) {
                                                                        actors[0].score = 0;
                                                                        lapIndex = 0;
                                                                        resetKeys();
                                                                        font.selectedCup = -1;
                                                                        // Leaving clears the player's score and the selected
                                                                        // cup before returning to the menu screen.
                                                                        changeScreen(4097);
                                                                    } else {
                                                                        menuIndex = 5;
                                                                        font.dialogState = 0;
                                                                    }
                                                                } else if (menuPage == 1) {
                                                                    if (menuIndex != 0) {
                                                                        if (menuIndex == 1) {
                                                                            resetKeys();
                                                                            font.openLink(GameSession.linkText(1), false);
                                                                        } else if (menuIndex == 2) {
                                                                            menuPage = 0;
                                                                            menuIndex = 4;
                                                                        }
                                                                    } else {
                                                                        resetKeys();
                                                                        font.openLink(GameSession.linkText(0), false);
                                                                    }
                                                                }
                                                                menuAction = 0;
                                                                actionPending = false;
                                                            } else {
                                                                menuAction = 0;
                                                                actionPending = false;
                                                            }
                                                        }
                                                    } else if (currentMode != 4 && currentMode != 5 && currentMode != 6) {
                                                        if (currentMode == 7) {
                                                            advanceFrame(delta);
                                                        }
                                                    } else if (exitRequested) {
                                                        stateTime = 0;
                                                        unloadImage(180);
                                                        // Flag bit 2 is cleared on leaving.
                                                        flags &= ~2;
                                                        resetKeys();
                                                        changeScreen(4097);
                                                        exitRequested = false;
                                                    }
                                                } else {
                                                    updateFrame(delta);
                                                }
                                            }
                                        } else if ((screenMode & 0x1000) != 0) {
                                            MenuScreen menu = owner.font;
                                            // clock advances by the clamped delta and times the
                                            // preview delay.
                                            menu.clock += delta;
                                            // the menu is loaded one step per frame
                                            if (menu.introStep >= -1 && menu.introStep <= 10) {
                                                // introStep is incremented before its step runs.
                                                // Unlike race loading, a step that throws is
                                                // therefore not retried; the next frame goes on with
                                                // the following step.
                                                menu.introStep++;
                                                if (menu.introStep > 9 && menu.introStep < 10 && menu.canvas.idleTicks >= 10) {
                                                    menu.introStep += 20;
                                                    if (menu.introStep >= 10) {
                                                        menu.introStep = 10;
                                                    }
                                                }
                                                // Steps 0 to 10 run one per frame. After step 10,
                                                // introStep is 11: the wait for the start key.
                                                switch (menu.introStep) {
                                                    case 0:
                                                        {
                                                            menu.canvas.resetKeys();
                                                            menu.canvas.stateTime = 0;
                                                            menu.canvas.heldDirection = 0;
                                                            menu.messageShown = false;
                                                            menu.dialogState = 0;
                                                            menu.canvas.controller.selectedColor = -1;
                                                            menu.canvas.controller.selectedCar = -1;
                                                            menu.canvas.controller.customColor = false;
                                                            menu.fontHeight = menu.canvas.menuPanel.getLineHeight();
                                                            menu.rowHeight = menu.fontHeight;
                                                            // Rounded down to whole rows. A screen height of 320
                                                            // and a row height of 16 give (320 - 18) / 16 = 18
                                                            // rows, which is 288 pixels.
                                                            menu.listHeight = (menu.canvas.screenHeight - 4 - 14) / menu.rowHeight * menu.rowHeight;
                                                            menu.listTop = 3;
                                                            menu.listOffset = 0;
                                                            menu.camX = 706;
                                                            menu.camY = -500;
                                                            menu.camZ = 800;
                                                            menu.camAngle = 0;
                                                            menu.camFov = 220;
                                                            menu.targetX = 706;
                                                            menu.targetY = -500;
                                                            menu.targetZ = 800;
                                                            menu.targetAngle = 0;
                                                            menu.targetFov = 220;
                                                            menu.sweepPhase = 0;
                                                            menu.marginX = 15;
                                                            // The panel is centred with 15-pixel margins. A
                                                            // 240-pixel screen gives width 210 and left edge 15.
                                                            // pageRows is panelHeight / 16, which is 10 rows on
                                                            // a 320-pixel screen.
                                                            menu.panelWidth = menu.canvas.screenWidth - (menu.marginX << 1);
                                                            menu.panelHeight = menu.canvas.screenHeight / 2;
                                                            menu.panelTop = 18;
                                                            menu.panelPadding = 50;
                                                            menu.panelLeft = menu.canvas.screenWidth / 2 - menu.panelWidth / 2;
                                                            menu.pageRows = menu.panelHeight / 16;
                                                            menu.carIndex = menu.canvas.board.current;
                                                            if (menu.canvas.board.specialCarEarned) {
                                                                menu.specialCarPending = false;
                                                            }
                                                            // Car slots are repaired on each menu entry. If car
                                                            // 0 is missing, it is granted. Otherwise at most one
                                                            // of these happens, in order: car 30 is granted once
                                                            // all of cars 0 to 29 are owned; car 30 or 31 is
                                                            // restored when its earned flag is set but the car
                                                            // is missing; or carIndex moves on to the next owned
                                                            // car.
                                                            if (menu.canvas.board.hasCar(0)) {
                                                                GameSession session = menu.canvas.board;
                                                                int owned = 0;
                                                                for (int car = 0; car <= 29; car++) {
                                                                    if (session.hasCar(car)) {
                                                                        owned++;
                                                                    }
                                                                }
                                                                int allOwned;
                                                                if (owned != 30) {
                                                                    allOwned = 0;
                                                                } else {
                                                                    allOwned = 1;
                                                                }
                                                                if (allOwned != 0 && !menu.canvas.board.extraCarEarned) {
                                                                    menu.canvas.board.unlockCar(30);
                                                                    menu.canvas.board.extraCarEarned = true;
                                                                    menu.canvas.board.save();
                                                                    menu.allCarsPending = true;
                                                                } else if (!menu.canvas.board.hasCar(30) && menu.canvas.board.extraCarEarned) {
                                                                    menu.canvas.board.unlockCar(30);
                                                                    menu.canvas.board.save();
                                                                    menu.extraCarRestored = true;
                                                                } else if (!menu.canvas.board.hasCar(31) && menu.canvas.board.specialCarEarned) {
                                                                    menu.canvas.board.unlockCar(31);
                                                                    menu.canvas.board.save();
                                                                    menu.specialCarRestored = true;
                                                                } else {
                                                                    // Needs at least one owned car.
                                                                    while (!menu.canvas.board.hasCar(menu.carIndex)) {
                                                                        if (++menu.carIndex >= 32) {
                                                                            menu.carIndex = 0;
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                menu.canvas.board.unlockCar(0);
                                                                menu.carIndex = 0;
                                                                menu.canvas.board.save();
                                                                menu.starterCarPending = true;
                                                            }
                                                            menu.colorIndex = 0;
                                                            menu.previewCar = -1;
                                                            menu.canvas.countdownValue = 0;
                                                            menu.canvas.lapIndex = 0;
                                                            short[] tiles = menu.canvas.tileTypes;
                                                            menu.previewPending = true;
                                                            menu.previewReady = false;
                                                            break;
                                                        }
                                                    case 1:
                                                        menu.canvas.loadImage(118, false);
                                                        menu.canvas.loadImage(162, false);
                                                        menu.canvas.loadImage(168, false);
                                                        menu.canvas.loadImage(174, false);
                                                        menu.canvas.loadImage(180, false);
                                                        menu.canvas.loadImage(232, false);
                                                        menu.canvas.loadImage(228, false);
                                                        menu.canvas.loadImage(224, false);
                                                        menu.canvas.loadImage(220, false);
                                                        menu.canvas.loadImage(216, false);
                                                        menu.canvas.loadImage(212, false);
                                                        menu.canvas.loadImage(156, false);
                                                        menu.canvas.loadImage(152, false);
                                                        menu.canvas.loadImage(148, false);
                                                        menu.canvas.loadImage(144, false);
                                                        menu.canvas.loadImage(140, false);
                                                        menu.canvas.loadImage(136, false);
                                                        menu.canvas.loadImage(132, false);
                                                        menu.canvas.loadImage(128, false);
                                                        menu.canvas.loadImage(124, false);
                                                        break;
                                                    case 3:
                                                        // Views 1 to 3 get fixed cars in steps 4 to 6. View
                                                        // 0 is left for the delayed preview of the
                                                        // highlighted car.
                                                        menu.previewViews = new CarView[4];
                                                        for (int view = 0; view < 4; view++) {
                                                            if (menu.previewViews[view] == null) {
                                                                menu.previewViews[view] = new CarView(menu.canvas, menu.canvas.renderer, null);
                                                            }
                                                        }
                                                        break;
                                                    case 4:
                                                        menu.previewViews[1].setCar(30);
                                                        break;
                                                    case 5:
                                                        menu.previewViews[2].setCar(20);
                                                        break;
                                                    case 6:
                                                        menu.previewViews[3].setCar(31);
                                                        break;
                                                    case 7:
                                                        // Each of these loads gets a frame of its own.
                                                        menu.menuScene = SceneRenderer.load("ff5_3d_menu.m3g");
                                                        break;
                                                    case 8:
                                                        {
                                                            menu.carView.loadReflection();
                                                            menu.reflectionPlane = SceneRenderer.load("reflection_plane.m3g")[0];
                                                            Appearance appearance = new Appearance();
                                                            appearance.setPolygonMode(menu.canvas.renderer.planePolygonMode);
                                                            appearance.setCompositingMode(menu.canvas.renderer.planeCompositing);
                                                            appearance.setTexture(0, menu.carView.reflectionTexture);
                                                            menu.reflectionPlane.setAppearance(0, appearance);
                                                            break;
                                                        }
                                                    case 9:
                                                        {
                                                            if (!menu.musicStarted) {
                                                                menu.canvas.startMusic(306);
                                                                menu.musicStarted = true;
                                                            }
                                                            // playTheme is cleared only when returning with no
                                                            // cup selected. Every other path plays sound 306
                                                            // after opening its menu.
                                                            int playTheme = 1;
                                                            menu.carView.setActive(true);
                                                            if (!menu.canvas.controller.demoRace) {
                                                                if (!menu.newCupPending) {
                                                                    if (!menu.specialCarPending) {
                                                                        // Returning from a race reopens that cup's course
                                                                        // list, highlighting the next course when nextCourse
                                                                        // is set. A newly opened cup shows the cup list with
                                                                        // the new cup highlighted.
                                                                        if (menu.selectedCup != -1 && menu.canvas.controller.returning) {
                                                                            switch (menu.selectedCup) {
                                                                                case 0:
                                                                                    menu.openMenu(menu.firstCupCourses);
                                                                                    break;
                                                                                case 1:
                                                                                    menu.openMenu(menu.secondCupCourses);
                                                                                    break;
                                                                                case 2:
                                                                                    menu.openMenu(menu.thirdCupCourses);
                                                                                    break;
                                                                                case 3:
                                                                                    menu.openMenu(menu.fourthCupCourses);
                                                                                    break;
                                                                                default:
                                                                                    break;
                                                                            }
                                                                            if (menu.canvas.controller.nextCourse) {
                                                                                menu.currentMenu.value = menu.canvas.controller.course + 1;
                                                                            } else {
                                                                                menu.currentMenu.value = menu.canvas.controller.course;
                                                                            }
                                                                            menu.cupMenu.value = menu.canvas.controller.cup;
                                                                        } else if (menu.selectedCup == -1 && !menu.canvas.controller.demoRace) {
                                                                            menu.openMenu(menu.mainMenu);
                                                                            playTheme = 0;
                                                                        } else {
                                                                            menu.openMenu(menu.mainMenu);
                                                                        }
                                                                    } else {
                                                                        menu.openMenu(menu.mainMenu);
                                                                    }
                                                                } else {
                                                                    menu.openMenu(menu.cupMenu);
                                                                    menu.cupMenu.value = menu.canvas.controller.cup + 1;
                                                                }
                                                            } else {
                                                                menu.openMenu(menu.mainMenu);
                                                            }
                                                            if (playTheme != 0) {
                                                                menu.canvas.settingsChanged = false;
                                                                menu.canvas.playSound(306);
                                                            }
                                                            // Restores the car or colour screen left before the
                                                            // race. If the saved car is no longer owned, it
                                                            // moves on to the next owned one.
                                                            if (menu.restoreSelection) {
                                                                menu.carIndex = menu.savedCar;
                                                                while (!menu.canvas.board.hasCar(menu.carIndex)) {
                                                                    if (++menu.carIndex >= 32) {
                                                                        menu.carIndex = 0;
                                                                    }
                                                                }
                                                                menu.canvas.controller.selectedCar = menu.carIndex;
                                                                // Kind 3 courses reopen the free car list; other
                                                                // kinds reopen the course's own car list at the
                                                                // saved colour index.
                                                                if (menu.courseInfo[menu.selectedCup][menu.selectedCourse].kind != 3) {
                                                                    menu.selectCar(menu.carView.courses[menu.selectedCup][menu.selectedCourse].cars[menu.savedColor]);
                                                                    menu.openMenu(menu.colorMenu);
                                                                } else {
                                                                    menu.selectCar(menu.carIndex);
                                                                    menu.openMenu(menu.carMenu);
                                                                }
                                                                menu.restoreSelection = false;
                                                            }
                                                            menu.canvas.heldDirection = 0;
                                                            menu.canvas.keyRepeatTime = 0;
                                                            menu.previewReady = false;
                                                            if (menu.messagePending) {
                                                                menu.messagePending = false;
                                                                if (menu.introStep >= 12) {
                                                                    if (!menu.messageShown) {
                                                                        menu.messageShown = true;
                                                                        menu.showNotice(48);
                                                                    }
                                                                    break;
                                                                }
                                                                menu.messagePending = true;
                                                            }
                                                            break;
                                                        }
                                                    case 10:
                                                        menu.canvas.stateTime = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                menu.canvas.resetKeys();
                                                if (menu.introStep == 11 && menu.started) {
                                                    menu.introStep = 12;
                                                    menu.canvas.unloadImage(256);
                                                    menu.canvas.stateTime = 0;
                                                }
                                            } else if (menu.introStep == 12) {
                                                // While no dialog is up, one pending notice is shown
                                                // per frame, checked in this order: cheat, new cup,
                                                // special car, starter car, car 30 restored, car 31
                                                // restored, all cars owned.
                                                if (menu.dialogState == 0) {
                                                    if (!menu.canvas.cheatActivated) {
                                                        if (!menu.newCupPending) {
                                                            if (menu.specialCarPending) {
                                                                menu.showNotice(148);
                                                                menu.canvas.board.unlockCar(31);
                                                                menu.canvas.board.specialCarEarned = true;
                                                                menu.canvas.board.save();
                                                                menu.specialCarPending = false;
                                                            } else if (!menu.starterCarPending) {
                                                                if (!menu.extraCarRestored) {
                                                                    if (!menu.specialCarRestored) {
                                                                        if (menu.allCarsPending) {
                                                                            menu.showNotice(125);
                                                                            menu.canvas.board.save();
                                                                            menu.allCarsPending = false;
                                                                        }
                                                                    } else {
                                                                        menu.showNotice(194);
                                                                        menu.canvas.board.save();
                                                                        menu.specialCarRestored = false;
                                                                    }
                                                                } else {
                                                                    menu.showNotice(194);
                                                                    menu.canvas.board.save();
                                                                    menu.extraCarRestored = false;
                                                                }
                                                            } else {
                                                                menu.showNotice(126);
                                                                menu.canvas.board.save();
                                                                menu.starterCarPending = false;
                                                            }
                                                        } else {
                                                            menu.showNotice(182);
                                                            menu.canvas.board.save();
                                                            menu.newCupPending = false;
                                                        }
                                                    } else {
                                                        menu.showNotice(71);
                                                        menu.canvas.cheatActivated = false;
                                                    }
                                                }
                                                if (menu.currentMenu != null && menu.currentMenu.extent == 5) {
                                                    menu.spin += delta >> 1;
                                                    // The preview car loads only on menus of extent 5,
                                                    // and only after clock passes previewTime.
                                                    if (menu.previewPending && menu.previewReady && menu.previewTime < menu.clock) {
                                                        menu.previewViews[0].setCar(menu.previewCar);
                                                        menu.previewPending = false;
                                                        menu.previewReady = false;
                                                        System.gc();
                                                    }
                                                }
                                                menu.targetAngle = 32;
                                                menu.targetFov = 172;
                                                // The default blend of 0.005 applies to any extent
                                                // other than 1 to 4.
                                                float blend = 0.005F;
                                                // the menu camera eases towards a target chosen by the open menu
                                                if (menu.currentMenu.extent == 1) {
                                                    // Extent 1 sweeps the camera between x -200 and 700,
                                                    // switching target when camX reaches or passes the
                                                    // current one.
                                                    if (menu.sweepPhase == 0) {
                                                        menu.targetX = -200;
                                                        menu.targetY = -500;
                                                        menu.targetZ = 1000;
                                                        if (menu.camX <= menu.targetX) {
                                                            menu.sweepPhase = 1;
                                                        }
                                                    }
                                                    if (menu.sweepPhase == 1) {
                                                        menu.targetX = 700;
                                                        menu.targetY = -500;
                                                        menu.targetZ = 900;
                                                        if (menu.camX >= menu.targetX) {
                                                            menu.sweepPhase = 0;
                                                        }
                                                    }
                                                    // The blend is proportional to delta. A 30 ms frame
                                                    // gives 30 / 9000, about 0.0033, for the slow sweep
                                                    // here, and 30 / 600 = 0.05 for extents 2 to 4.
                                                    blend = delta / 9000.0F;
                                                } else if (menu.currentMenu.extent != 2) {
                                                    if (menu.currentMenu.extent != 3) {
                                                        if (menu.currentMenu.extent == 4) {
                                                            menu.targetX = 1000;
                                                            menu.targetY = -332;
                                                            menu.targetZ = 800;
                                                            blend = delta / 600.0F;
                                                        }
                                                    } else {
                                                        menu.targetX = -700;
                                                        blend = delta / 600.0F;
                                                        menu.targetY = -332;
                                                        menu.targetZ = 800;
                                                    }
                                                } else {
                                                    blend = delta / 600.0F;
                                                    menu.targetX = 100;
                                                    menu.targetY = -332;
                                                    menu.targetZ = 800;
                                                }
                                                menu.camX += lerpFixed(menu.camX, menu.targetX, blend);
                                                menu.camY += lerpFixed(menu.camY, menu.targetY, blend);
                                                menu.camZ += lerpFixed(menu.camZ, menu.targetZ, blend);
                                                menu.camAngle += lerpFixed(menu.camAngle, menu.targetAngle, blend);
                                                menu.camFov += lerpFixed(menu.camFov, menu.targetFov, blend);
                                            } else {
                                                // Without a key press, the start screen moves on by
                                                // itself after 10 seconds unless attract mode is on.
                                                if (menu.introStep == 11 && menu.canvas.stateTime > 10000 && !menu.canvas.isAttractMode()) {
                                                    menu.started = true;
                                                    menu.introStep = 12;
                                                    menu.canvas.stateTime = 0;
                                                    menu.canvas.unloadImage(256);
                                                    menu.canvas.settingsChanged = false;
                                                    menu.canvas.playSound(306);
                                                    if (menu.canvas.isAttractMode()) {
                                                        menu.canvas.controller.customColor = false;
                                                        menu.canvas.controller.selectedCar = Math.abs(menu.canvas.nextRandom()) % 30;
                                                        int cup = Math.abs(menu.canvas.nextRandom()) % 4;
                                                        int course = Math.abs(menu.canvas.nextRandom()) % 4;
                                                        menu.canvas.controller.selectCourse(cup, course);
                                                        menu.canvas.controller.demoRace = true;
                                                        menu.canvas.resetKeys();
                                                        menu.canvas.changeScreen(8192);
                                                    }
                                                    // Leaves the update block, skipping the key repeat
                                                    // below for this frame.
                                                    break update;
                                                }
                                                // Keeps pushing the preview time 1 second ahead
                                                // while introStep is 11 or above 12.
                                                menu.previewTime = menu.clock + 1000;
                                            }
                                            // key repeat for held directions
                                            if (menu.dialogState < 3) {
                                                // Held directions repeat. In normal menus the first
                                                // repeat comes after 400 ms and then one follows
                                                // every frame, since the timer is not reset. In list
                                                // mode (dialogState 1), scrolling repeats every 100
                                                // ms.
                                                menu.canvas.keyRepeatTime += delta;
                                                if (menu.dialogState != 1) {
                                                    if (menu.canvas.keyRepeatTime > 400) {
                                                        // On the main menu, held left repeats moveUp and
                                                        // held right repeats moveDown; held up and down do
                                                        // not repeat there.
                                                        if (menu.currentMenu != menu.mainMenu) {
                                                            if ((menu.canvas.heldDirection & 1) != 1 && (menu.canvas.heldDirection & 0x40000) != 262144) {
                                                                if ((menu.canvas.heldDirection & 2) != 2
                                                                        && (menu.canvas.heldDirection & 0x1000000) != 16777216) {
                                                                    if ((menu.canvas.heldDirection & 4) != 4
                                                                            && (menu.canvas.heldDirection & 0x100000) != 1048576) {
                                                                        if ((menu.canvas.heldDirection & 8) == 8
                                                                                || (menu.canvas.heldDirection & 0x400000) == 4194304) {
                                                                            menu.moveRight();
                                                                        }
                                                                    } else {
                                                                        menu.moveLeft();
                                                                    }
                                                                } else {
                                                                    menu.moveDown();
                                                                }
                                                            } else {
                                                                menu.moveUp();
                                                            }
                                                        } else if ((menu.canvas.heldDirection & 4) != 4 && (menu.canvas.heldDirection & 0x100000) != 1048576) {
                                                            if ((menu.canvas.heldDirection & 8) == 8 || (menu.canvas.heldDirection & 0x400000) == 4194304) {
                                                                menu.moveDown();
                                                            }
                                                        } else {
                                                            menu.moveUp();
                                                        }
                                                    }
                                                } else if (menu.canvas.keyRepeatTime > 100) {
                                                    menu.canvas.keyRepeatTime = 0;
                                                    if ((menu.canvas.heldDirection & 1) != 1 && (menu.canvas.heldDirection & 0x40000) != 262144) {
                                                        if (((menu.canvas.heldDirection & 2) == 2 || (menu.canvas.heldDirection & 0x1000000) == 16777216)
                                                                && menu.listScroll + (menu.listHeight + 15) / menu.rowHeight < menu.listSize) {
                                                            menu.listScroll++;
                                                        }
                                                    } else if (menu.listScroll > 0) {
                                                        menu.listScroll--;
                                                        if (menu.listScroll < 0) {
                                                            menu.listScroll = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        } else if ((screenMode & 0x4000) != 0) {
                                            GameSession intro = owner.gameState;
                                            int step;
                                            if (delta > 10000) {
                                                step = 100;
                                            } else {
                                                step = delta;
                                            }
                                            GameSession panel = intro.canvas.messagePanel;
                                            // Step 0 is left alone by this update.
                                            if (intro.step != 0) {
                                                if (intro.current <= 3000) {
                                                    // Steps 3, 4, 5 and -99 wait for input: current is
                                                    // held at 1000 and elapsed counts instead. Other
                                                    // steps end after more than 3000 ms.
                                                    if (intro.step != 5 && intro.step != -99 && intro.step != 4 && intro.step != 3) {
                                                        intro.current += step;
                                                    } else {
                                                        intro.current = 1000;
                                                        intro.elapsed += step;
                                                    }
                                                }
                                                // Step 1 loads the saved board, rereads the catalog
                                                // property and ends at once.
                                                if (intro.step == 1) {
                                                    intro.canvas.board.load();
                                                    intro.canvas.catalogEnabled = false;
                                                    intro.canvas.catalogUrl = null;
                                                    if (midlet.getAppProperty("UNITYGAMECATALOGURL") != null) {
                                                        intro.canvas.catalogEnabled = true;
                                                        intro.canvas.catalogUrl = midlet.getAppProperty("UNITYGAMECATALOGURL");
                                                    }
                                                    intro.current = 3001;
                                                }
                                                // Integer division truncates toward zero, so
                                                // secondsLeft first drops below 0 at 12000 ms
                                                // elapsed. At 11500 it is -1 + 1 = 0; at 12000 it is
                                                // -2 + 1 = -1. Step 5 therefore ends by itself after
                                                // 12 seconds.
                                                int secondsLeft = (10000 - intro.elapsed) / 1000 + 1;
                                                if (intro.step == 5 && secondsLeft < 0) {
                                                    intro.current = 3001;
                                                }
                                                if (intro.current > 3000) {
                                                    // Step -99 never advances here.
                                                    if (intro.step != -99) {
                                                        intro.step++;
                                                    }
                                                    intro.current = 0;
                                                    intro.elapsed = 0;
                                                    // The skips are checked one after another, so they
                                                    // can chain. From step 2, with a complete panel and
                                                    // firstLaunch clear, the next step is 5. Step 6 is
                                                    // always skipped.
                                                    if (intro.step == 3 && panel.isComplete()) {
                                                        intro.step++;
                                                    }
                                                    if (intro.step == 4 && !intro.canvas.firstLaunch) {
                                                        intro.step++;
                                                    }
                                                    if (intro.step == 6) {
                                                        intro.step++;
                                                    }
                                                    intro.current = 0;
                                                    intro.elapsed = 0;
                                                }
                                                // From step 9 on, control passes to the menu screen.
                                                if (intro.step >= 9) {
                                                    intro.canvas.changeScreen(4096);
                                                }
                                            }
                                        }
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                                // From this point on, key releases are processed.
                                inputReady = true;
                            }
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                    fatalError = true;
                } catch (Error error) {
                    error.printStackTrace();
                    fatalError = true;
                }
                // Counts passes, including those skipped for zero delta.
                frameCount++;
                if (fatalError) {
                    if (!exitHandled) {
                        hideNotify();
                        releaseResources();
                        midlet.notifyDestroyed();
                    }
                    finished = true;
                }
                refresh();
                try {
                    // frameDuration is taken from a 16 ms budget; the fixed 10 ms sleep after it
                    // always runs.
                    if (frameDuration < 16) {
                        Thread.sleep(16 - frameDuration);
                    }
                } catch (Exception exception) {}
                try {
                    Thread.sleep(10);
                } catch (InterruptedException interrupted) {}
            } else if (pausePending) {
                // Runs once per pause request while the frame body is skipped.
                pausePending = false;
                setRunning(false);
            }
            // Checked on every pass, paused or not.
            if (resumePending) {
                resumePending = false;
                paused = false;
                // Resetting lastFrameTime keeps the paused time out of the next delta.
                lastFrameTime = System.currentTimeMillis();
                setRunning(true);
            }
        }
    }
}
