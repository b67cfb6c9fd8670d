package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.m3g.AnimationController;
import javax.microedition.m3g.AnimationTrack;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.KeyframeSequence;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.MorphingMesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.SkinnedMesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import com.ixtatec.fastfurious53d.FastFurious53D;

/**
 * Main canvas and game thread; owns input state, the sound session and the loaded scene data.
 *
 * Game canvas. The paint routine draws the menus, the loading screen, the race results, the
 * language screen and the optional frame-rate and memory overlays.
 *
 * Canvas that paints the race view and overlays the HUD on top of the 3D scene each frame.
 *
 * Canvas that samples cutscene key tracks to drive the camera and cars, and loads M3G scenes from
 * resources.
 *
 * Canvas that loads palette-recoloured images, stores settings, and releases or restores resources
 * according to the mode bits in screenMode.
 *
 * Canvas that also runs the game thread. run() loads everything once, then loops until finished.
 * Each pass measures the frame delta, hands the pressed and released key bits to the handler for
 * the current screen, runs that screen's update, repaints and sleeps. screenMode picks the handler
 * by bit: 0x2000 drives the race (mode, loadStep), 0x1000 drives the MenuScreen held in menuScreen, and
 * 0x4000 drives the startup sequence held in startupSession. The bits are tested in that order, so a
 * value with several of them set is handled by the first match.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // Placeholder left in a reference slot once its object has been taken out
    private static final Object TAKEN_MARKER = new Object();
    // M3G file identifier
    private static byte[] fileIdentifier = {-85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10};
    // Parent section type for each object type; -1 means no parent section.
    private static byte[] parentTypes = new byte[]{
            (byte) 0xFF, 0x17, 0x17, 0x17, 0x17, 0x18, 0x17, 0x17, 0x17, 0x18, 0x17, 0x1A, 0x18, 0x17, 0x18, 0x18,
            0x18, 0x19, 0x18, 0x17, 0x17, 0x17, 0x09, (byte) 0xFF, 0x19, 0x17, 0x17};
    private static boolean debugMode;
    private static boolean threadStarted;
    private static boolean errorShown;
    public static MIDlet midlet;
    static Graphics graphics;
    private Image[] images;
    private int dataLength;
    private byte[] fileData;
    private int recolorMode;
    private int[] recolorArgs;
    private Image[] altImages;
    private long lastFrameTime;
    int frameCounter;
    private int readPos;
    /**
     * Race loading step. While it is below 16, run() executes one case of its switch per frame and
     * then increments it. 15 holds until a start key moves it to 16, and 16 with continueRequested
     * starts the race.
     */
    private int loadStep;
    private boolean pauseRequested;
    /**
     * Counts frames once positive; past 2, with actionPending set, the race is left for the menu.
     */
    private int exitTimer;
    private int clipIndex;
    private int stateAfterClip;
    private int[] clipOrigin;
    private int[] clipAngles;
    private boolean[] savedEliminated;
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
    private NavMesh groundProbe;
    private int pitch;
    private int followOffset;
    private int cameraLift;
    private int baseFollowOffset;
    private int cameraY;
    private int viewElevation;
    private int viewPitch;
    private int viewYaw;
    private int cameraView;
    private int slopeSpring;
    private boolean initDone;
    private boolean finished;
    private boolean resumePending;
    private boolean paused;
    private boolean pausePending;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private boolean loading;
    int frameCount;
    private Thread gameThread;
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
    private boolean showFps;
    private long startTime;
    private long elapsedTime;
    private long frameDuration;
    private GameSession hudScene;
    private GameSession startupSession;
    private GameCanvas owner;
    private int[] decayTable;
    private int cameraSpotCount;
    /**
     * Four ints per entry: the id as read, then three coordinates scaled by 16, the middle one
     * negated.
     */
    private int[] cameraSpots;
    private int auxCount;
    private int[] auxData;
    private float ratio;
    private int[] gearSpeedBounds;
    private boolean inShiftWindow;
    private boolean advanceRequested;
    private boolean opponentNitroFired;
    private int[] topSpeeds;
    private int[] cruiseSpeeds;
    private int[] shiftTolerances;
    private int[] gearLimits;
    private int fovAdjust;
    private int followAdjust;
    private int liftAdjust;
    private int cameraHeight;
    private int cameraTilt;
    private boolean changingState;
    private boolean continueRequested;
    private int mainPathCount;
    private int secondPathCount;
    private int thirdPathCount;
    private int fourthPathCount;
    private int trafficPathCount;
    private int mainPathLength;
    private int secondPathLength;
    private int thirdPathLength;
    private int fourthPathLength;
    private int trafficPathLength;
    private short[] thirdPath;
    private short[] fourthPath;
    private short[] trafficPath;
    private NavMesh pathProbe;
    private int camY;
    private int targetHeading;
    private float cameraFov;
    private int savedCameraView;
    // Clip camera motion, cleared when a clip starts (initCamera)
    private int cameraMoveX;
    private int cameraMoveY;
    private int cameraMoveZ;
    private int cameraTurn;
    private int cameraTicks;
    private boolean pinkSlipWon;
    private RaceCar[] ghostCars;
    private int decoyRespawnTimer;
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
    private boolean forcedRepaint;
    private boolean initialized;
    private int hintVariant;
    /**
     * Highlighted item: 0 to 5 on page 0 and 0 to 2 on page 1, or 0 and 1 inside dialogs 6 and 7.
     */
    private int menuIndex;
    private int menuPage;
    private GameSession soundSession;
    private long[] crcTable;
    private int crcTableBuilt;
    private Random random;
    private short replayLength;
    private short replayFrame;
    private short nodeCount;
    private short[] nodes;
    private short[] cameraKeyCounts;
    private short[][][] cameraKeys;
    private short carTrackCount;
    private short indexCount;
    private short[] indices;
    private short[][] carKeyCounts;
    private short[][][][] carKeys;
    private int[] startToFirst;
    private int[] secondToEnd;
    private int[] firstToSecond;
    private int[] sampledPosition;
    private int[] sampledAngles;
    private int[] sampledLens;
    private Transform tempTransform;
    private float[] cameraMatrix;
    /**
     * Holds 0, 1, 2, 4 or 8: the single direction bit last pressed in a menu. Being a byte, it
     * cannot hold the 0x40000-and-up direction bits. So the key-repeat tests on those higher bits
     * never match, and only the four low bits take effect.
     */
    byte heldDirection;
    int languageIndex;
    float spotFovOffset;
    MenuScreen menuScreen;
    short[] sineTable;
    int mode;
    /**
     * Milliseconds since the held direction last changed; drives menu key repeat.
     */
    short keyRepeatTime;
    int elapsed;
    int idleTime;
    int bestLapTime;
    /**
     * Bits of the driving keys currently held, set on press and cleared on release.
     */
    int heldKeyMask;
    Transform camera;
    boolean done;
    int heading;
    int activeView;
    int damageTimer;
    int shakeTimer;
    /**
     * Five shorts per path point; the first two, scaled by 16, give the point's position.
     */
    short[] mainPath;
    short[] secondPath;
    NavMesh trackMesh;
    int camX;
    int camZ;
    int slotCount;
    int[] assetTable;
    byte[][] dataBlocks;
    int screenWidth;
    int screenHeight;
    boolean fatalError;
    boolean soundOn;
    int volume;
    boolean firstLaunch;
    boolean useMph;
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
    int messageExpiry;
    int messageSegment;
    String messageText;
    int brightness;
    int intS;
    int needleAngle;
    int camMode;
    int dragGear;
    int camStep;
    int camMinDistance;
    int camMaxDistance;
    int shiftScore;
    int camDistance;
    float camSpeed;
    String label;
    GameSession profile;
    RaceTrack controller;
    int racePosition;
    RaceCar[] actors;
    RaceCar[] decoyActors;
    RaceCar[] sortedActors;
    /**
     * Same ten cars as sortedActors, in the same starting order.
     */
    RaceCar[] drawOrder;
    int lapsTotal;
    int lapsDone;
    int visibleSectors;
    int drawnCount;
    int detailLevel;
    int nearestCell;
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
    short[] scrollModes;
    short[] scrollDirections;
    short[] scrollStepSizes;
    short[] scrollPeriods;
    /**
     * 2^16 divided by the sprite height.
     */
    int[] scrollRates;
    /**
     * 2^24 divided by the sprite width.
     */
    int[] scrollStepScales;
    /**
     * Counts texture bindings whose texture id is not 255; it sizes spriteIds and spriteBuffers.
     */
    short texturedMeshCount;

    public final void flush() {
        // repaint only queues a paint; serviceRepaints blocks until that paint has run, so the
        // caller sees a finished frame.
        repaint();
        serviceRepaints();
    }

    private void setRecolor(int newMode, int newArgs[]) {
        recolorMode = newMode;
        recolorArgs = newArgs;
    }

    public GameCanvas(boolean flag) {
        this(false, false);
    }

    public static int convertFromBytes(byte[] buf, int start) {
        // Assembles a big-endian int from four bytes; masking with 0xff stops sign extension, so
        // bytes 0x00 0x00 0x01 0xFF give 511, not -1. start+3 must be inside buf.
        return (buf[start] & 0xff) << 24 | (buf[start + 1] & 0xff) << 16 | (buf[start + 2] & 0xff) << 8 | (buf[start + 3] & 0xff) << 0;
    }

    public static int chunkTypeAt(byte[] buf, int chunkStart) {
        // Reads the big-endian int that starts four bytes after chunkStart, skipping the leading four-byte
        // field; chunkStart+7 must be inside the array.
        return convertFromBytes(buf, chunkStart + 4);
    }

    final synchronized boolean isPlaying(int i) {
        return soundSession.musicPlaying;
    }

    final int nextRandom() {
        return random.nextInt();
    }

    static int scaleValue(int i) {
        // 10 becomes 1170; inputs beyond about 18354347 in magnitude overflow and wrap.
        return i * 117;
    }

    public GameCanvas(boolean flag, boolean flag2) {}

    private static Object swapOutElement(Vector objects, Vector objectTags, int index) {
        // The slot in objectTags is overwritten with the placeholder while objects keeps its element;
        // objectTags must already be at least index+1 long.
        objectTags.setElementAt(TAKEN_MARKER, index);
        return objects.elementAt(index);
    }

    private static void addElementSynced(Object obj, Vector objects, Vector objectTags) {
        objects.addElement(obj);
        // Keeps objectTags the same length as objects so every index is valid in both; the new slot in
        // objectTags starts out null.
        objectTags.setSize(objects.size());
    }

    final void setClipArea(int left, int top, int width, int height) {
        this.clipY = top;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    protected final void sizeChanged(int i, int k) {
        // Caches the canvas dimensions for layout.
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    public void pointerDragged(int i, int k) {}

    public void pointerReleased(int i, int k) {}

    public void pointerPressed(int i, int k) {}

    // Draws sprite 220 horizontally centered on x
    final void drawCursorCentered(int x, int y) {
        // Halving the width centres the sprite: width 20 at x 100 draws from x 90.
        drawSegmentAt(220, x - (getSegmentWidth(220) >> 1), y);
    }

    // Draws sprite 232 horizontally centered on x
    final void drawPointerCentered(int x, int y) {
        drawSegmentAt(232, x - (getSegmentWidth(232) >> 1), y);
    }

    // Quarter-turn phase offset of the sine table
    final int lookupCosine(int angle) {
        return lookupSine(angle + 16384);
    }

    final void preloadSound(int soundId) {
        soundSession.playSound(soundId);
    }

    final void changeState(int i) {
        setState(i);
    }

    public GameCanvas() {
        this(false);
    }

    public final synchronized void showNotify() {
        resumePending = true;
    }

    final void forceRepaint() {
        // The flag is up only for the duration of the blocking flush, so only the paint triggered
        // here sees it set.
        forcedRepaint = true;
        flush();
        forcedRepaint = false;
    }

    public final synchronized void hideNotify() {
        // Stops the sounds, stops the loop and leaves it a pause to take (handlePause) once.
        stopAllSounds();
        paused = true;
        pausePending = true;
    }

    final void stopAllSounds() {
        GameSession sound = this.soundSession;
        // When muted nothing is touched, and playing keeps its value.
        if (!sound.audioUnavailable) {
            sound.musicPlaying = false;
            for (int i = 0; i < 3; i++) {
                if (sound.soundSlots[i] != null) {
                    try {
                        sound.soundSlots[i].player.stop();
                        // The listener is removed before deallocate and close so the session
                        // receives no events from a player being torn down.
                        sound.soundSlots[i].player.removePlayerListener(sound);
                        sound.soundSlots[i].player.deallocate();
                        sound.soundSlots[i].player.close();
                        sound.soundSlots[i].player = null;
                        sound.soundSlots[i].position = 0;
                        sound.soundSlots[i] = null;
                    } catch (Throwable e) {}
                }
            }
        }
    }

    final synchronized void startMusic(int i) {
        GameSession sound = this.soundSession;
        if (!sound.audioUnavailable) {
            // Always uses resource 306, creating its player on first use; if creation fails,
            // nothing plays.
            Player player = sound.findPlayer(306);
            if (player == null) {
                player = sound.playSound(306);
                if (player == null) {
                    return;
                }
            }
            try {
                // Stops whatever each of the three channels holds before the new player starts.
                for (int k = 0; k < 3; k++) {
                    if (sound.soundSlots[k] != null) {
                        sound.stopPlayer(sound.soundSlots[k].player);
                    }
                }
                // A loop count of -1 repeats until stopped.
                player.setLoopCount(-1);
                player.start();
                // Set only after start succeeds; if anything throws, the error is swallowed and
                // playing is left unchanged.
                sound.musicPlaying = true;
                return;
            } catch (Throwable e) {}
        }
    }

    final synchronized void playSound(int soundId) {
        GameSession sound = this.soundSession;
        if (!sound.audioUnavailable) {
            Player player = sound.findPlayer(soundId);
            if (player == null) {
                player = sound.playSound(soundId);
                if (player == null) {
                    return;
                }
            }
            try {
                for (int k = 0; k < 3; k++) {
                    if (sound.soundSlots[k] != null) {
                        sound.stopPlayer(sound.soundSlots[k].player);
                    }
                }
                // A loop count of 1 plays the sound once.
                player.setLoopCount(1);
                player.start();
                sound.musicPlaying = true;
                return;
            } catch (Throwable e) {}
        }
    }

    /**
     * Reads one M3G section and returns its objects in file order; an empty section yields an
     * empty array.
     */
    private static Object[] readSection(StreamReader reader, Vector objects, Vector objectTags) throws IOException {
        Vector sectionObjects = new Vector();
        // The first byte is the compression scheme; only 0 (uncompressed) is accepted, anything
        // else throws.
        if(reader.readUnsignedByte() == 0) {
            // Total section length, not needed when the data is uncompressed.
            reader.readInt();
            int uncompressedLength = reader.readInt();
            // End offset of the object data, measured from the position just after the length
            // field: position 9 with length 100 gives 109.
            int sectionEnd = uncompressedLength + reader.position;
            while(reader.position < sectionEnd) {
                sectionObjects.addElement(readObject(reader, objects, objectTags, 0, -1, null));
            }
            // Objects must end exactly on the section boundary; one that reads past it is rejected
            // rather than left to misalign the next section.
            if(reader.position != sectionEnd)
                throw new IOException("Read error in readSection, offset!=sectionDataEnd");
            // Consumes the trailing checksum so the stream is left at the start of the next
            // section.
            reader.readInt();
            Object result[] = new Object[sectionObjects.size()];
            sectionObjects.copyInto(result);
            return result;
        } else {
            throw new IOException("Loader currently only supports uncompressed M3G files.");
        }
    }

    // flag 0 reads a whole object, -1 only reads past the parent sections, 1 applies the parent sections to o.
    private static Object readObject(StreamReader in, Vector objects, Vector objectTags, int pass,
                                     int type, Object target) throws IOException {
        // Each object is stored as its parent sections, base type first, then its own fields. A
        // top-level read (pass 0) first walks past the parent sections and builds the object from
        // its own fields. It then rewinds and replays the parent sections onto that object. The
        // object has to exist before the Object3D, Transformable or Node setters can run, so the
        // parent data is read twice.
        int originalPos = 0;
        Object returnData = target;
        if (pass == 0) {
            type = in.readUnsignedByte();
            // The length is skipped, so every case must consume exactly the bytes its section
            // holds. A case that reads one field too few or too many shifts every later object in
            // the stream.
            in.readInt(); // object length, not needed
            // This is the position just after the length field, where the first parent section
            // starts; the apply pass at the end rewinds here.
            originalPos = in.position;
            if (type != 255) {
                // Type 255 has no entry in parentTypes and no parent sections, so it goes straight
                // to its own reader.
                readObject(in, objects, objectTags, -1, parentTypes[type], null);
            }
        } else {
            // This recurses to the root before reading this type's own section, so sections are
            // consumed base-first. For a Mesh (14) the chain is 24, 25, 23 and then -1. The stream
            // order is therefore Object3D, Transformable, Node, then the Mesh fields.
            if (type != -1) {
                readObject(in, objects, objectTags, pass, parentTypes[type], target);
            } else {
                // The -1 comes from the 0xFF entries in parentTypes, which read as -1 as a signed
                // byte, and it ends the parent chain.
                return target;
            }
        }
        boolean nullFlag = (0 & 1 << type) != 0;
        int effectivePass = nullFlag ? -1 : pass;
        switch (type) {
            case 0:
                // Header
                int versionMajor = in.readUnsignedByte();
                int versionMinor = in.readUnsignedByte();
                boolean hasExternalReferences = in.readBoolean();
                int totalFileSize = in.readInt();
                int approximateContentSize = in.readInt();
                String authoringField = in.readString();
                // The header has no parent sections, since parentTypes[0] is -1, so its apply pass
                // returns at once.
                returnData = new ObjectFlags(versionMajor, versionMinor, hasExternalReferences, totalFileSize, approximateContentSize, authoringField);
                break;
            case 1:
                // AnimationController
                float speed = Float.intBitsToFloat(in.readInt());
                float weight = Float.intBitsToFloat(in.readInt());
                int referenceSequenceStart = in.readInt();
                int referenceSequenceEnd = in.readInt();
                float position = Float.intBitsToFloat(in.readInt());
                int referenceTime = in.readInt();
                // Every case reads all of its fields before checking the pass, even on the skip
                // pass, so the stream position is right for the next section. Nothing is built
                // when the pass is -1.
                if (effectivePass != -1) {
                    AnimationController controller = new AnimationController();
                    returnData = controller;
                    // The position is set after the speed so that the stored position is the one
                    // that holds at referenceTime.
                    controller.setSpeed(speed, referenceTime);
                    controller.setWeight(weight);
                    controller.setActiveInterval(referenceSequenceStart, referenceSequenceEnd);
                    controller.setPosition(position, referenceTime);
                }
                break;
            case 2:
                // AnimationTrack
                int keyFrameSequenceRef = in.readInt();
                int controllerRef = in.readInt();
                int propertyId = in.readInt();
                if (effectivePass != -1) {
                    // Every reference is passed to swapOutElement together with the two vectors
                    // that addElementSynced fills at the end of each top-level read.
                    AnimationTrack track = new AnimationTrack((KeyframeSequence) swapOutElement(objects, objectTags, keyFrameSequenceRef), propertyId);
                    returnData = track;
                    track.setController((AnimationController) swapOutElement(objects, objectTags, controllerRef));
                }
                break;
            case 3:
                // Appearance
                int appearanceLayer = in.readUnsignedByte();
                int compositingModeRef = in.readInt();
                int fogRef = in.readInt();
                int polygonModeRef = in.readInt();
                int materialRef = in.readInt();
                int textureCount = in.readInt();
                // The count comes straight from the stream; a negative value makes this allocation
                // throw.
                int[] textureRefs = new int[textureCount];
                for (int l = 0; l < textureRefs.length; l++) {
                    textureRefs[l] = in.readInt();
                }
                if (effectivePass != -1) {
                    Appearance appearance = new Appearance();
                    appearance.setLayer(appearanceLayer);
                    appearance.setCompositingMode((CompositingMode) swapOutElement(objects, objectTags, compositingModeRef));
                    appearance.setFog((Fog) swapOutElement(objects, objectTags, fogRef));
                    appearance.setPolygonMode((PolygonMode) swapOutElement(objects, objectTags, polygonModeRef));
                    appearance.setMaterial((Material) swapOutElement(objects, objectTags, materialRef));
                    returnData = appearance;
                    // Texture unit l takes the l-th texture reference.
                    for (int l = 0; l < textureCount; l++) {
                        appearance.setTexture(l, (Texture2D) swapOutElement(objects, objectTags, textureRefs[l]));
                    }
                }
                break;
            case 4:
                // Background
                int backgroundColor = in.readPackedInt();
                int backgroundImageRef = in.readInt();
                int horizontalBackgroundMode = in.readUnsignedByte();
                int verticalBackgroundMode = in.readUnsignedByte();
                int cropX = in.readInt();
                int cropY = in.readInt();
                int cropWidth = in.readInt();
                int cropHeight = in.readInt();
                boolean depthClearEnable = in.readBoolean();
                boolean colorClearEnable = in.readBoolean();
                if (effectivePass != -1) {
                    Background background = new Background();
                    background.setColor(backgroundColor);
                    background.setImage((Image2D) swapOutElement(objects, objectTags, backgroundImageRef));
                    background.setImageMode(horizontalBackgroundMode, verticalBackgroundMode);
                    background.setCrop(cropX, cropY, cropWidth, cropHeight);
                    returnData = background;
                    background.setDepthClearEnable(depthClearEnable);
                    background.setColorClearEnable(colorClearEnable);
                }
                break;
            case 5:
                // Camera
                int cameraType = in.readUnsignedByte();
                float fovy = 0;
                float aspectRatio = 0;
                float near = 0;
                float far = 0;
                Transform transform = null;
                // 48 and 49 are Camera.GENERIC and Camera.PARALLEL. Generic cameras store a full
                // transform instead of four floats, and every other type is set up as a
                // perspective camera.
                if (cameraType != 48) {
                    fovy = Float.intBitsToFloat(in.readInt());
                    aspectRatio = Float.intBitsToFloat(in.readInt());
                    near = Float.intBitsToFloat(in.readInt());
                    far = Float.intBitsToFloat(in.readInt());
                } else {
                    transform = in.readTransform();
                }
                if (effectivePass != -1) {
                    Camera camera = new Camera();
                    returnData = camera;
                    if (cameraType != 48) {
                        if (cameraType != 49) {
                            camera.setPerspective(fovy, aspectRatio, near, far);
                        } else {
                            camera.setParallel(fovy, aspectRatio, near, far);
                        }
                    } else {
                        camera.setGeneric(transform);
                    }
                }
                break;
            case 6:
                // CompositingMode
                boolean depthTestEnable = in.readBoolean();
                boolean depthWriteEnable = in.readBoolean();
                boolean colorWriteEnable = in.readBoolean();
                boolean alphaWriteEnable = in.readBoolean();
                int blending = in.readUnsignedByte();
                int alphaThreshold = in.readUnsignedByte();
                float depthOffsetFactor = Float.intBitsToFloat(in.readInt());
                float depthOffsetUnits = Float.intBitsToFloat(in.readInt());
                if (effectivePass != -1) {
                    CompositingMode compositingMode = new CompositingMode();
                    returnData = compositingMode;
                    compositingMode.setDepthTestEnable(depthTestEnable);
                    compositingMode.setDepthWriteEnable(depthWriteEnable);
                    compositingMode.setColorWriteEnable(colorWriteEnable);
                    compositingMode.setAlphaWriteEnable(alphaWriteEnable);
                    compositingMode.setBlending(blending);
                    // The threshold is stored as a byte and mapped to 0..1; for example, 128 gives
                    // about 0.502.
                    compositingMode.setAlphaThreshold(((float) alphaThreshold) / 255);
                    compositingMode.setDepthOffset(depthOffsetFactor, depthOffsetUnits);
                }
                break;
            case 7:
                // Fog
                int fogColor = in.readColor();
                int fogMode = in.readUnsignedByte();
                float fogDensity = 0;
                float fogDistanceStart = 0;
                float fogDistanceEnd = 0;
                // EXPONENTIAL stores only a density; any other mode stores linear start and end
                // distances.
                if (fogMode != Fog.EXPONENTIAL) {
                    fogDistanceStart = Float.intBitsToFloat(in.readInt());
                    fogDistanceEnd = Float.intBitsToFloat(in.readInt());
                } else {
                    fogDensity = Float.intBitsToFloat(in.readInt());
                }
                if (effectivePass != -1) {
                    Fog fog = new Fog();
                    fog.setColor(fogColor);
                    fog.setMode(fogMode);
                    returnData = fog;
                    if (fogMode != 80) {
                        fog.setLinear(fogDistanceStart, fogDistanceEnd);
                    } else {
                        fog.setDensity(fogDensity);
                    }
                }
                break;
            case 8:
                // PolygonMode
                int culling = in.readUnsignedByte();
                int shading = in.readUnsignedByte();
                int winding = in.readUnsignedByte();
                boolean twoSidedLighting = in.readBoolean();
                boolean localCameraLighting = in.readBoolean();
                boolean perspectiveCorrection = in.readBoolean();
                if (effectivePass != -1) {
                    PolygonMode polygonMode = new PolygonMode();
                    returnData = polygonMode;
                    polygonMode.setCulling(culling);
                    polygonMode.setShading(shading);
                    polygonMode.setWinding(winding);
                    polygonMode.setTwoSidedLightingEnable(twoSidedLighting);
                    polygonMode.setLocalCameraLightingEnable(localCameraLighting);
                    polygonMode.setPerspectiveCorrectionEnable(perspectiveCorrection);
                }
                break;
            case 9:
                // Group
                int childCount = in.readInt();
                int[] childRefs = new int[childCount];
                for (int l = 0; l < childRefs.length; l++) {
                    childRefs[l] = in.readInt();
                }
                if (effectivePass != -1) {
                    Group group;
                    // On the apply pass for a World, the World built from its own fields is
                    // already in returnData. The children are added to it rather than to a new
                    // Group.
                    if (effectivePass != 1) {
                        group = new Group();
                    } else {
                        group = (Group) returnData;
                    }
                    returnData = group;
                    for (int l = 0; l < childCount; l++) {
                        group.addChild((Node) swapOutElement(objects, objectTags, childRefs[l]));
                    }
                }
                break;
            case 10:
                // Image2D
                int imageFormat = in.readUnsignedByte();
                boolean isMutableImage = in.readBoolean();
                int imageWidth = in.readInt();
                int imageHeight = in.readInt();
                byte[] imageData = null;
                byte[] palette = null;
                // Mutable images carry no pixel or palette data in the stream and are created
                // blank.
                if (!isMutableImage) {
                    int paletteLength = in.readInt();
                    palette = new byte[paletteLength];
                    in.readBytes(palette, 0, paletteLength);
                    int imageDataLength = in.readInt();
                    imageData = new byte[imageDataLength];
                    in.readBytes(imageData, 0, imageDataLength);
                }
                if (effectivePass != -1) {
                    if (!isMutableImage) {
                        // An empty palette means the pixel data is not palettised, so the
                        // constructor without a palette is used.
                        if (palette.length == 0) {
                            returnData = new Image2D(imageFormat, imageWidth, imageHeight, imageData);
                        } else {
                            returnData = new Image2D(imageFormat, imageWidth, imageHeight, imageData, palette);
                        }
                    } else {
                        returnData = new Image2D(imageFormat, imageWidth, imageHeight);
                    }
                }
                break;
            case 11:
                // TriangleStripArray
                int encoding = in.readUnsignedByte();
                int firstIndex = 0;
                int[] indices = null;
                // With the top bit set, the strip indices are listed explicitly: 128 as ints, 129
                // as unsigned bytes, and any other value as unsigned shorts.
                if ((encoding & 0x80) != 0) {
                    indices = new int[in.readInt()];
                    switch (encoding) {
                        case 129:
                            for (int l = 0; l < indices.length; l++) {
                                indices[l] = in.readUnsignedByte();
                            }
                            break;
                        case 128:
                            for (int l = 0; l < indices.length; l++) {
                                indices[l] = in.readInt();
                            }
                            break;
                        default:
                            for (int l = 0; l < indices.length; l++) {
                                indices[l] = in.readUnsignedShort();
                            }
                            break;
                    }
                } else {
                    // Without the top bit only a first index is stored, and the indices run on
                    // consecutively. Encoding 0 stores it as an int, 1 as an unsigned byte, and
                    // anything else as an unsigned short. For example, first index 5 with strip
                    // lengths {3, 4} uses 5 to 7 and then 8 to 11.
                    switch (encoding) {
                        case 0:
                            firstIndex = in.readInt();
                            break;
                        case 1:
                            firstIndex = in.readUnsignedByte();
                            break;
                        default:
                            firstIndex = in.readUnsignedShort();
                            break;
                    }
                }
                int stripCount = in.readInt();
                int[] stripLengths = new int[stripCount];
                for (int l = 0; l < stripCount; l++) {
                    stripLengths[l] = in.readInt();
                }
                if (effectivePass != -1) {
                    if (indices != null) {
                        returnData = new TriangleStripArray(indices, stripLengths);
                    } else {
                        returnData = new TriangleStripArray(firstIndex, stripLengths);
                    }
                }
                break;
            case 12:
                // Light
                float constantAttenuation = Float.intBitsToFloat(in.readInt());
                float linearAttenuation = Float.intBitsToFloat(in.readInt());
                float quadraticAttenuation = Float.intBitsToFloat(in.readInt());
                int lightColor = in.readColor();
                int lightMode = in.readUnsignedByte();
                float intensity = Float.intBitsToFloat(in.readInt());
                float spotAngle = Float.intBitsToFloat(in.readInt());
                float spotExponent = Float.intBitsToFloat(in.readInt());
                if (effectivePass != -1) {
                    Light light = new Light();
                    returnData = light;
                    light.setAttenuation(constantAttenuation, linearAttenuation, quadraticAttenuation);
                    light.setColor(lightColor);
                    light.setMode(lightMode);
                    light.setIntensity(intensity);
                    light.setSpotAngle(spotAngle);
                    light.setSpotExponent(spotExponent);
                }
                break;
            case 13:
                // Material
                int ambientColor = in.readColor();
                int diffuseColor = in.readPackedInt();
                int emissiveColor = in.readColor();
                int specularColor = in.readColor();
                float shininess = Float.intBitsToFloat(in.readInt());
                boolean vertexColorTrackingEnable = in.readBoolean();
                if (effectivePass != -1) {
                    Material material = new Material();
                    material.setColor(Material.AMBIENT, ambientColor);
                    material.setColor(Material.DIFFUSE, diffuseColor);
                    material.setColor(Material.EMISSIVE, emissiveColor);
                    material.setColor(Material.SPECULAR, specularColor);
                    material.setShininess(shininess);
                    returnData = material;
                    material.setVertexColorTrackingEnable(vertexColorTrackingEnable);
                }
                break;
            case 14:
            case 15:
            case 16:
                // Mesh, MorphingMesh, SkinnedMesh
                int vertexBufferRef = in.readInt();
                int submeshCount = in.readInt();
                int[] indexBufferRefs = new int[submeshCount];
                int[] appearanceRefs = new int[submeshCount];
                // Index buffer and appearance references are interleaved per submesh.
                for (int l = 0; l < submeshCount; l++) {
                    indexBufferRefs[l] = in.readInt();
                    appearanceRefs[l] = in.readInt();
                }
                IndexBuffer[] indexBuffers = null;
                VertexBuffer vertBuffer = null;
                Appearance[] appearances = null;
                if (type != -1) {
                    indexBuffers = new IndexBuffer[submeshCount];
                    appearances = new Appearance[submeshCount];
                    for (int l = 0; l < submeshCount; l++) {
                        indexBuffers[l] = (IndexBuffer) swapOutElement(objects, objectTags, indexBufferRefs[l]);
                        appearances[l] = (Appearance) swapOutElement(objects, objectTags, appearanceRefs[l]);
                    }
                    vertBuffer = (VertexBuffer) swapOutElement(objects, objectTags, vertexBufferRef);
                }
                // Subclass-specific fields follow the shared mesh fields, so they are read only
                // after the base arrays are filled.
                switch (type) {
                    case 16:
                        // SkinnedMesh
                        int skeletonRef = in.readInt();
                        int boneCount = in.readInt();
                        int[] boneRefs = new int[boneCount];
                        int[] boneFirstVertices = new int[boneCount];
                        int[] boneVertexCounts = new int[boneCount];
                        int[] boneWeights = new int[boneCount];
                        // The stream stores bone, first vertex, vertex count, weight for each
                        // entry. addTransform takes the weight second, so the arguments are
                        // reordered below.
                        for (int l = 0; l < boneCount; l++) {
                            boneRefs[l] = in.readInt();
                            boneFirstVertices[l] = in.readInt();
                            boneVertexCounts[l] = in.readInt();
                            boneWeights[l] = in.readInt();
                        }
                        if (effectivePass != -1) {
                            SkinnedMesh skinnedMesh = new SkinnedMesh(vertBuffer, indexBuffers, appearances, (Group) swapOutElement(objects, objectTags, skeletonRef));
                            returnData = skinnedMesh;
                            for (int l = 0; l < boneCount; l++) {
                                skinnedMesh.addTransform((Node) swapOutElement(objects, objectTags, boneRefs[l]), boneWeights[l], boneFirstVertices[l], boneVertexCounts[l]);
                            }
                        }
                        break;
                    case 15:
                        // MorphingMesh
                        int targetCount = in.readInt();
                        int[] targetVertexBufferRefs = new int[targetCount];
                        float[] targetWeights = new float[targetCount];
                        // Each morph target stores its vertex buffer reference followed by its
                        // initial weight.
                        for (int l = 0; l < targetCount; l++) {
                            targetVertexBufferRefs[l] = in.readInt();
                            targetWeights[l] = Float.intBitsToFloat(in.readInt());
                        }
                        if (effectivePass != -1) {
                            VertexBuffer[] targetBuffers = new VertexBuffer[targetCount];
                            for (int l = 0; l < targetCount; l++) {
                                targetBuffers[l] = (VertexBuffer) swapOutElement(objects, objectTags, targetVertexBufferRefs[l]);
                            }
                            MorphingMesh morphingMesh = new MorphingMesh(vertBuffer, targetBuffers, indexBuffers, appearances);
                            returnData = morphingMesh;
                            morphingMesh.setWeights(targetWeights);
                        }
                        break;
                    case 14:
                    default:
                        // Mesh
                        if (effectivePass != -1) {
                            returnData = new Mesh(vertBuffer, indexBuffers, appearances);
                        }
                        break;
                }
                break;
            case 17:
                // Texture2D
                int textureImageRef = in.readInt();
                int blendColor = in.readColor();
                int textureBlending = in.readUnsignedByte();
                int wrapS = in.readUnsignedByte();
                int wrapT = in.readUnsignedByte();
                int levelFilter = in.readUnsignedByte();
                int imageFilter = in.readUnsignedByte();
                if (effectivePass != -1) {
                    Image2D textureImage = (Image2D) swapOutElement(objects, objectTags, textureImageRef);
                    Texture2D texture2D = new Texture2D(textureImage);
                    returnData = texture2D;
                    texture2D.setBlendColor(blendColor);
                    texture2D.setBlending(textureBlending);
                    texture2D.setWrapping(wrapS, wrapT);
                    texture2D.setFiltering(levelFilter, imageFilter);
                }
                break;
            case 18:
                // Sprite3D
                int spriteImageRef = in.readInt();
                int spriteAppearanceRef = in.readInt();
                boolean isScaled = in.readBoolean();
                int spriteCropX = in.readInt();
                int spriteCropY = in.readInt();
                int spriteCropWidth = in.readInt();
                int spriteCropHeight = in.readInt();
                if (effectivePass != -1) {
                    Image2D spriteImage = (Image2D) swapOutElement(objects, objectTags, spriteImageRef);
                    Appearance spriteAppearance = (Appearance) swapOutElement(objects, objectTags, spriteAppearanceRef);
                    Sprite3D sprite3D = new Sprite3D(isScaled, spriteImage, spriteAppearance);
                    returnData = sprite3D;
                    sprite3D.setCrop(spriteCropX, spriteCropY, spriteCropWidth, spriteCropHeight);
                }
                break;
            case 19:
                // KeyframeSequence
                int interpolation = in.readUnsignedByte();
                int repeatMode = in.readUnsignedByte();
                int keyframeEncoding = in.readUnsignedByte();
                int duration = in.readInt();
                int validRangeFirst = in.readInt();
                int validRangeLast = in.readInt();
                int componentCount = in.readInt();
                int keyframeCount = in.readInt();
                int[] keyframeTimes = new int[keyframeCount];
                float[][] keyframeValues = new float[keyframeCount][componentCount];
                // Encoding 0 stores raw floats. Encodings 1 and 2 store the per-component bias and
                // scale first, then each keyframe's time and quantised values. An unknown encoding
                // reads no keyframe data and leaves all times and values at zero.
                switch (keyframeEncoding) {
                    case 0:
                        for (int l = 0; l < keyframeCount; l++) {
                            keyframeTimes[l] = in.readInt();
                            for (int m2 = 0; m2 < componentCount; m2++) {
                                keyframeValues[l][m2] = Float.intBitsToFloat(in.readInt());
                            }
                        }
                        break;
                    case 1:
                        float[] bias = new float[componentCount];
                        for (int l = 0; l < componentCount; l++) {
                            bias[l] = Float.intBitsToFloat(in.readInt());
                        }
                        float[] scale = new float[componentCount];
                        for (int l = 0; l < componentCount; l++) {
                            scale[l] = Float.intBitsToFloat(in.readInt());
                        }
                        for (int l = 0; l < keyframeCount; l++) {
                            keyframeTimes[l] = in.readInt();
                            for (int m2 = 0; m2 < componentCount; m2++) {
                                // Value = byte / 255 * scale + bias. With scale 2 and bias -1,
                                // byte 0 gives -1 and byte 255 gives 1.
                                keyframeValues[l][m2] = (in.readUnsignedByte() / 255.0f) * scale[m2] + bias[m2];
                            }
                        }
                        break;
                    case 2:
                        float[] bias2 = new float[componentCount];
                        for (int l = 0; l < componentCount; l++) {
                            bias2[l] = Float.intBitsToFloat(in.readInt());
                        }
                        float[] scale2 = new float[componentCount];
                        for (int l = 0; l < componentCount; l++) {
                            scale2[l] = Float.intBitsToFloat(in.readInt());
                        }
                        for (int l = 0; l < keyframeCount; l++) {
                            keyframeTimes[l] = in.readInt();
                            for (int m2 = 0; m2 < componentCount; m2++) {
                                // This is the same mapping over 16 bits: 65535 gives scale + bias,
                                // and 0 gives bias.
                                keyframeValues[l][m2] = (in.readUnsignedShort() / 65535.0f) * scale2[m2] + bias2[m2];
                            }
                        }
                        break;
                }
                if (effectivePass != -1) {
                    KeyframeSequence keyframeSequence = new KeyframeSequence(keyframeCount, componentCount, interpolation);
                    returnData = keyframeSequence;
                    keyframeSequence.setRepeatMode(repeatMode);
                    keyframeSequence.setDuration(duration);
                    keyframeSequence.setValidRange(validRangeFirst, validRangeLast);
                    for (int l = 0; l < keyframeCount; l++) {
                        keyframeSequence.setKeyframe(l, keyframeTimes[l], keyframeValues[l]);
                    }
                }
                break;
            case 20:
                // VertexArray
                int componentSize = in.readUnsignedByte();
                int componentCountPerVertex = in.readUnsignedByte();
                int vertexEncoding = in.readUnsignedByte();
                // The vertex count is an unsigned short, so at most 65535 vertices. The array
                // holds componentCountPerVertex values per vertex.
                int vertexCount = in.readUnsignedShort();
                byte[] byteValues = null;
                short[] shortValues = null;
                // Component type 1 means byte components; any other value is read as 16-bit
                // shorts.
                if (componentSize != 1) {
                    shortValues = new short[componentCountPerVertex * vertexCount];
                } else {
                    byteValues = new byte[componentCountPerVertex * vertexCount];
                }
                if (componentSize != 1) {
                    for (int l = 0; l < shortValues.length; l++) {
                        shortValues[l] = (short) in.readUnsignedShort();
                    }
                } else {
                    in.readBytes(byteValues, 0, byteValues.length);
                }
                if (effectivePass != -1) {
                    VertexArray vertexArray = new VertexArray(vertexCount, componentCountPerVertex, componentSize);
                    returnData = vertexArray;
                    if (componentSize == 1) {
                        // Delta-encoded: each vertex is stored relative to the previous one.
                        if (vertexEncoding == 1) {
                            // The running totals start at zero for the first vertex, and the byte
                            // cast wraps each sum modulo 256. With 2 components, stored {10, 5, 3,
                            // -2} becomes {10, 5, 13, 3}. Decoding happens in place and only when
                            // the array is being built.
                            byte[] temp = new byte[componentCountPerVertex];
                            for (int l = 0; l < byteValues.length; l += componentCountPerVertex) {
                                for (int k = 0; k < temp.length; k++) {
                                    temp[k] = (byte) (temp[k] + byteValues[l + k]);
                                    byteValues[l + k] = temp[k];
                                }
                            }
                        }
                        vertexArray.set(0, vertexCount, byteValues);
                    } else {
                        if (vertexEncoding == 1) {
                            // This is the same running-sum decode for 16-bit components, wrapping
                            // modulo 65536.
                            short[] temp = new short[componentCountPerVertex];
                            for (int l = 0; l < shortValues.length; l += componentCountPerVertex) {
                                for (int k = 0; k < temp.length; k++) {
                                    temp[k] = (short) (temp[k] + shortValues[l + k]);
                                    shortValues[l + k] = temp[k];
                                }
                            }
                        }
                        vertexArray.set(0, vertexCount, shortValues);
                    }
                }
                break;
            case 21:
                // VertexBuffer
                int defaultColor = in.readPackedInt();
                int positionsArrayRef = in.readInt();
                // The position bias is x, y, z followed by one uniform scale. Each texture
                // coordinate array below stores the same layout.
                float[] positionBias = new float[3];
                positionBias[0] = Float.intBitsToFloat(in.readInt());
                positionBias[1] = Float.intBitsToFloat(in.readInt());
                positionBias[2] = Float.intBitsToFloat(in.readInt());
                float positionScale = Float.intBitsToFloat(in.readInt());
                int normalsArrayRef = in.readInt();
                int colorsArrayRef = in.readInt();
                int texCoordArrayCount = in.readInt();
                int[] texCoordArrayRefs = new int[texCoordArrayCount];
                float[][] texCoordArrayBias = new float[texCoordArrayCount][3];
                float[] texCoordArrayScale = new float[texCoordArrayCount];
                for (int l = 0; l < texCoordArrayCount; l++) {
                    texCoordArrayRefs[l] = in.readInt();
                    texCoordArrayBias[l][0] = Float.intBitsToFloat(in.readInt());
                    texCoordArrayBias[l][1] = Float.intBitsToFloat(in.readInt());
                    texCoordArrayBias[l][2] = Float.intBitsToFloat(in.readInt());
                    texCoordArrayScale[l] = Float.intBitsToFloat(in.readInt());
                }
                if (effectivePass != -1) {
                    VertexBuffer vertexBuffer = new VertexBuffer();
                    vertexBuffer.setDefaultColor(defaultColor);
                    vertexBuffer.setPositions((VertexArray) swapOutElement(objects, objectTags, positionsArrayRef), positionScale, positionBias);
                    vertexBuffer.setNormals((VertexArray) swapOutElement(objects, objectTags, normalsArrayRef));
                    vertexBuffer.setColors((VertexArray) swapOutElement(objects, objectTags, colorsArrayRef));
                    returnData = vertexBuffer;
                    for (int l = 0; l < texCoordArrayCount; l++) {
                        // Texture coordinate set l goes to texture unit l.
                        vertexBuffer.setTexCoords(l, (VertexArray) swapOutElement(objects, objectTags, texCoordArrayRefs[l]), texCoordArrayScale[l], texCoordArrayBias[l]);
                    }
                }
                break;
            case 22:
                // World
                int activeCameraRef = in.readInt();
                int backgroundRef = in.readInt();
                if (effectivePass != -1) {
                    World world = new World();
                    returnData = world;
                    world.setActiveCamera((Camera) swapOutElement(objects, objectTags, activeCameraRef));
                    world.setBackground((Background) swapOutElement(objects, objectTags, backgroundRef));
                }
                break;
            case 23:
                // Object3D
                int userID = in.readInt();
                int numAnimationTracks = in.readInt();
                int[] animationtrackReferences = new int[numAnimationTracks];
                for (int l = 0; l < animationtrackReferences.length; l++) {
                    animationtrackReferences[l] = in.readInt();
                }
                int[] userIDs = null;
                int numUserParameters = in.readInt();
                byte[][] userParameters = null;
                if (numUserParameters > 0) {
                    userIDs = new int[numUserParameters];
                    userParameters = new byte[numUserParameters][];
                    for (int l = 0; l < numUserParameters; l++) {
                        userIDs[l] = in.readInt();
                        int parameterLength = in.readInt();
                        userParameters[l] = new byte[parameterLength];
                        in.readBytes(userParameters[l], 0, parameterLength);
                    }
                }
                if (effectivePass != -1) {
                    // This is only reached on the apply pass, where returnData is the object built
                    // from the derived type's own fields.
                    Object3D object3D = (Object3D) returnData;
                    object3D.setUserID(userID);
                    for (int l = 0; l < numAnimationTracks; l++) {
                        object3D.addAnimationTrack((AnimationTrack) swapOutElement(objects, objectTags, animationtrackReferences[l]));
                    }
                    if (numUserParameters > 0) {
                        // Parameters are keyed by their ID, so a repeated ID keeps the last value
                        // read.
                        Hashtable hashtable = new Hashtable();
                        for (int l = 0; l < numUserParameters; l++) {
                            hashtable.put(new Integer(userIDs[l]), userParameters[l]);
                        }
                        object3D.setUserObject(hashtable);
                    } else {
                        // No parameters clears any user object rather than leaving an empty table.
                        object3D.setUserObject(null);
                    }
                }
                break;
            case 24:
                // Node
                boolean renderingEnable = in.readBoolean();
                boolean pickingEnable = in.readBoolean();
                int alphaFactor = in.readUnsignedByte();
                int scope = in.readInt();
                int zReference = 0, yReference = 0, zTarget = 0, yTarget = 0;
                boolean alignment = in.readBoolean();
                if (alignment) {
                    // The stream order is both targets, then both references; setAlignment takes
                    // each reference next to its own target.
                    zTarget = in.readUnsignedByte();
                    yTarget = in.readUnsignedByte();
                    zReference = in.readInt();
                    yReference = in.readInt();
                }
                if (effectivePass != -1) {
                    Node node = (Node) returnData;
                    node.setRenderingEnable(renderingEnable);
                    node.setPickingEnable(pickingEnable);
                    // This uses the same byte-to-0..1 mapping as the alpha threshold; 255 is fully
                    // opaque.
                    node.setAlphaFactor(alphaFactor / 255.0f);
                    node.setScope(scope);
                    if (alignment) {
                        node.setAlignment((Node) swapOutElement(objects, objectTags, zReference), zTarget, (Node) swapOutElement(objects, objectTags, yReference), yTarget);
                    }
                }
                break;
            case 25:
                // Transformable
                boolean hasComponentTransform = in.readBoolean();
                float[] translation = null;
                float[] scales = null;
                float orientationAngle = 0;
                float[] orientationAxis = null;
                if (hasComponentTransform) {
                    translation = in.readVector3();
                    scales = in.readVector3();
                    orientationAngle = Float.intBitsToFloat(in.readInt());
                    orientationAxis = in.readVector3();
                }
                boolean hasGeneralTransform = in.readBoolean();
                Transform generalTransform = null;
                if (hasGeneralTransform) {
                    generalTransform = in.readTransform();
                }
                if (effectivePass != -1) {
                    Transformable transformable = (Transformable) returnData;
                    // A component transform and a general transform may both be present, and both
                    // are applied.
                    if (hasComponentTransform) {
                        transformable.setTranslation(translation[0], translation[1], translation[2]);
                        transformable.setScale(scales[0], scales[1], scales[2]);
                        transformable.setOrientation(orientationAngle, orientationAxis[0], orientationAxis[1], orientationAxis[2]);
                    }
                    if (hasGeneralTransform) {
                        transformable.setTransform(generalTransform);
                    }
                }
                break;
            // Type 26 has no fields of its own.
            case 26:
                break;
            case 255:
                // External Reference
                String externalReferenceFile = "/" + in.readString();
                if (externalReferenceFile.endsWith(".png")) {
                    int chunkLength = -1;
                    byte[] pngData = readResourceBytes(externalReferenceFile);
                    if (pngData == null) {
                        throw new IOException("External reference: " + externalReferenceFile + " could not be found");
                    }
                    int pngHeaderPosition = 0;

                    // Byte 25 is the colour type in the IHDR chunk; types 4 and 6 carry an alpha channel.
                    int colorTypeFlag = pngData[pngHeaderPosition + 25] & 255;
                    boolean alphaPNG;
                    if (colorTypeFlag == 4 || colorTypeFlag == 6) {
                        alphaPNG = true;
                    } else {
                        // Walk the chunks looking for a tRNS chunk before IEND.
                        int chunkPosition = pngHeaderPosition + 8;
                        while (chunkTypeAt(pngData, chunkPosition) != 1951551059) {
                            chunkLength = convertFromBytes(pngData, chunkPosition);
                            if (chunkTypeAt(pngData, chunkPosition) != 1229278788) {
                                // Each chunk is a 4-byte length, a 4-byte type, the data and a
                                // 4-byte CRC. IHDR at 8 with 13 data bytes puts the next chunk at
                                // 8 + 4 + 4 + 13 + 4 = 33.
                                chunkPosition = chunkPosition + 4 + 4 + chunkLength + 4;
                            } else {
                                chunkPosition = -1;
                            }
                            if (chunkPosition == -1) {
                                break;
                            }
                        }
                        // Reaching the end chunk means no transparency chunk was found, so the
                        // image is treated as opaque.
                        alphaPNG = chunkPosition != -1;
                    }
                    Image image = Image.createImage(pngData, 0, pngData.length);
                    returnData = new Image2D(alphaPNG ? Image2D.RGBA : Image2D.RGB, image);
                } else if (externalReferenceFile.endsWith(".m3g")) {
                    // Only the first object returned for the referenced file is used.
                    returnData = loadM3gScene(externalReferenceFile)[0];
                } else {
                    // Any other extension is rejected before anything is loaded.
                    throw new IOException(externalReferenceFile + " must have the extension .m3g or .png");
                }
                break;
            default:
                throw new IOException("Unrecognised type " + type);
        }
        // The apply pass runs only for a top-level read. It rewinds to the parent sections and
        // applies them to the built object. It then returns to the end of the object so the next
        // read starts in the right place.
        if (pass == 0) {
            if (pass == 0 && type != 255) {
                int currentPosition = in.position;
                in.position = originalPos;
                readObject(in, objects, objectTags, 1, parentTypes[type], returnData);
                in.position = currentPosition;
            }
            // This is registered only after the parent sections are applied, and only on top-level
            // reads, so the skip and apply passes never add entries.
            addElementSynced(returnData, objects, objectTags);
        }
        return returnData;
    }

    private static void reportAssert(int code, String title, int line, String message, GameCanvas canvas) {
       logMessage("Assert", title + " Line=" + line + " Error: " + message, canvas);
    }

    public static void reportAssertLine(int code, String title, int line, GameCanvas canvas) {
       logMessage("Assert", title + " Line=" + line, canvas);
    }

    public static void assertTrue(boolean condition, String tag, int line, GameCanvas canvas) {
       if (!condition) {
          logMessage("Assert", tag + " Line=" + line, canvas);
       }
    }

    private static void logMessage(String title, String message, GameCanvas canvas) {
       if (threadStarted) {
          // Only the first error is ever shown, because errorShown latches. Without debugMode the
          // title is blanked and the text is replaced by localized string 79, or "ERROR!" once
          // texts have been released.
          if (!errorShown) {
             if (debugMode) {
                long totalMem = Runtime.getRuntime().totalMemory();
                long usedMem = totalMem - Runtime.getRuntime().freeMemory();
                message = message + "\nTotal Memory: " + totalMem;
                message = message + "\nUsed Memory: " + usedMem;
             } else {
                title = "";
                if (canvas != null && canvas.messagePanel != null && canvas.messagePanel.texts != null && canvas.messagePanel.texts[79] != null) {
                   message = canvas.messagePanel.texts[79];
                } else {
                   message = "ERROR!";
                }
             }

             // Up to 1000 characters. A longer message makes TextBox throw IllegalArgumentException.
             TextBox view = new TextBox(title, message, 1000, TextField.UNEDITABLE);
             Display.getDisplay(midlet).setCurrent(view);
             errorShown = true;
          }
       } else {
          System.out.println(title.concat(message));
       }

    }

    final void drawClippedImage(int imageIndex, int x, int y, int viewportX, int viewportY, int viewWidth, int viewHeight, boolean showInHex) {
       // Clips horizontally to [0, clipWidth) and vertically to [clipY, clipY+clipHeight). Nothing
       // is drawn when either size reaches zero or below.
       if (viewportX < 0) {
          viewWidth -= 0 - viewportX;
          viewportX = 0;
       }

       if (viewportX + viewWidth > 0 + clipWidth) {
          viewWidth = 0 + clipWidth - viewportX;
       }

       if (viewportY < clipY) {
          viewHeight -= clipY - viewportY;
          viewportY = clipY;
       }

       if (viewportY + viewHeight > clipY + clipHeight) {
          viewHeight = clipY + clipHeight - viewportY;
       }

       if (viewWidth > 0 && viewHeight > 0) {
          graphics.setClip(viewportX, viewportY, viewWidth, viewHeight);
          if (images[imageIndex] != null) {
             // The clip is left set for the caller, and a null image is skipped silently.
             graphics.drawImage(images[imageIndex], x, y, Graphics.TOP | Graphics.LEFT);
          }

       }
    }

    private void preparePath(short[] vertices, int count) {
       int i = 0;
       int lastX = -1;
       int lastY = -1;
       pathProbe.reset();

       for (; i < count; ++i) {
          // The mesh lookup is only restarted when the previous point does not match cam.screenX
          // and cam.originY. Otherwise placeOnMesh continues from the last placement.
          if (lastX != pathProbe.screenX || lastY != pathProbe.originY) {
             pathProbe.reset();
          }

          int x = vertices[i * 5] << 12;
          // The unary minus binds before the shift. This undoes the negation applied in
          // readPath and scales to 12 fractional bits.
          int y = -vertices[i * 5 + 1] << 12;
          lastX = x;
          lastY = y;
          trackMesh.placeOnMesh(x, y, pathProbe);
          vertices[i * 5 + 3] = pathProbe.triangleIndex;
       }

    }

    private void readPath(short[] vertices, int count, int stream) {
       for (int i = 0; i < count; ++i) {
          int ix = i * 5;
          // The reads share owner's cursor, so the call order fixes the stored layout: x, y, z.
          // Slot 3 starts at -1 until preparePath fills in a triangle index.
          vertices[ix] = owner.readShort(stream);
          vertices[ix + 1] = (short)(-owner.readShort(stream));
          vertices[ix + 2] = owner.readShort(stream);
          vertices[ix + 3] = -1;
          vertices[ix + 4] = 0;
       }

    }

    private int averageSegmentLength(short[] vertices, int count) {
       int total = 0;

       for (int i = 0; i < count; ++i) {
          if (i + 1 < count) {
             int dx = vertices[i * 5] - vertices[(i + 1) * 5];
             int dy = vertices[i * 5 + 1] - vertices[(i + 1) * 5 + 1];
             if (dx < 0) {
                dx = -dx;
             }

             if (dy < 0) {
                dy = -dy;
             }

             int longSide;
             int shortSide;
             if (dx >= dy) {
                longSide = dx;
                shortSide = dy;
             } else {
                longSide = dy;
                shortSide = dx;
             }

             // integer approximation of the euclidean distance, scaled by 1024
             int segmentLength = longSide * 1007 + shortSide * 441;
             // Below a 1:16 slope the estimate runs high, so 40/1024 of the long side is taken
             // back. For dx=3, dy=4: 4*1007+3*441=5351, minus 160 gives 5191, and (5191+512)>>10
             // rounds to 5.
             if (longSide < shortSide << 4) {
                segmentLength -= longSide * 40;
             }

             segmentLength = segmentLength + 512 >> 10;
             total += segmentLength;
          }
       }

       // The sum is divided by count, so count must be positive or this throws ArithmeticException.
       // Vertices are 5 shorts apart, with x at slot 0 and y at slot 1.
       return total / count;
    }

    // writes the CRC-32 of buffer[offset..offset+length) big-endian right after the data
    private boolean appendCrc32(byte[] buffer, int length, int offset) {
       long crc = 4294967295L;
       if (crcTableBuilt == 0) {
          // The table is built once, on the first call, with crcTableBuilt as the flag. The buffer needs 4
          // free bytes after offset+length.
          for (int i = 0; i < 256; ++i) {
             long r = i;

             for (int j = 0; j < 8; ++j) {
                if ((r & 1L) != 0L) {
                   r = 0xedb88320L ^ r >> 1;
                } else {
                   r >>= 1;
                }
             }

             crcTable[i] = r;
          }

          crcTableBuilt = 1;
       }

       for (int k = 0; k < length; ++k) {
          int index = (int)(crc ^ buffer[k + offset]) & 255;
          crc = crcTable[index] ^ crc >> 8;
       }

       crc ^= 4294967295L;
       buffer[offset + length] = (byte)(crc >> 24 & 255L);
       buffer[offset + length + 1] = (byte)(crc >> 16 & 255L);
       buffer[offset + length + 2] = (byte)(crc >> 8 & 255L);
       buffer[offset + length + 3] = (byte)(crc & 255L);
       return true;
    }

    // looks for the "PLTE" chunk tag; result gets its offset and its length plus 4
    private boolean findPlteChunk(int reserved, int[] result) {
       int i;
       for (i = 0; i < dataLength; ++i) {
          if (fileData[i] == 80 && fileData[i + 1] == 76 && fileData[i + 2] == 84 && fileData[i + 3] == 69) {
             result[0] = i;
             // The big-endian length sits in the 4 bytes before the tag. The added 4 covers the tag
             // itself, which is the span a PNG chunk CRC is computed over.
             result[1] = ((fileData[i - 4] & 255) << 24) + ((fileData[i - 3] & 255) << 16) + ((fileData[i - 2] & 255) << 8) + (fileData[i - 1] & 255) + 4;
             return true;
          }
       }

       return false;
    }

    // angles wrap at 65536, so each step takes the shorter way round
    private static int lerpFixed4(int a, int b, int c, int t2, int t1) {
       if (a >= b) {
          if (a > b) {
             while (a - b > 32768) {
                b += 65536;
             }
          }
       } else {
          while (b - a > 32768) {
             b -= 65536;
          }
       }

       if (b >= c) {
          if (b > c) {
             while (b - c > 32768) {
                c += 65536;
             }
          }
       } else {
          while (c - b > 32768) {
             c -= 65536;
          }
       }

       // b is unwrapped relative to a, and c relative to that adjusted b. The result may therefore
       // lie outside 0..65535, and callers must wrap it.
       return a + ((b - a) * t1 >> 16) + ((c - b) * t2 >> 16);
    }

    private static int lerpFixed(int from, int to, int factorFixedPt) {
       if (from >= to) {
          if (from > to) {
             while (from - to > 32768) {
                to += 65536;
             }
          }
       } else {
          while (to - from > 32768) {
             to -= 65536;
          }
       }

       // For from=65000, to=500, factor=32768: to becomes 66036 and the result is 65518. The result
       // can exceed 65535, so it must be wrapped by the caller.
       return from + ((to - from) * factorFixedPt >> 16);
    }

    static int indexOfChar(String str, int start, int end, char target) {
       int i = start;

       while (i < end && str.charAt(i) != target) {
          ++i;
       }

       // Returns end when the target is not found in [start, end).
       return i;
    }

    static int scaledSign(int from, int to, float factor) {
       float diff = to - from;
       // Differences within 0.001 count as no change. Any larger difference moves at least one
       // unit. For from=10, to=13: factor 0.2 gives 1, and factor 2.0 gives 6.
       if (diff < 0.001F && diff > -0.001F) {
          return 0;
       } else {
          float result = diff * factor;
          if (!(result > 1.0F) && !(result < -1.0F)) {
             return diff < 0.0F ? -1 : 1;
          } else {
             return (int)result;
          }
       }
    }

    private static int keyToFlag(int key) {
       // Each key gets its own bit, so held keys can be OR-ed into one mask. The digit keys '0' to
       // '9' take bits 16 to 25, '#' and '*' take 16 and 32, and unmapped keys give 0.
       switch (key) {
          case -8:
             return 1024;
          case -7:
             return 64;
          case -6:
             return 128;
          case -5:
             return 256;
          case -4:
             return 8;
          case -3:
             return 4;
          case -2:
             return 2;
          case -1:
             return 1;
          case KEY_POUND:
             return 16;
          case KEY_STAR:
             return 32;
          case KEY_NUM0:
             return 65536;
          case KEY_NUM1:
             return 131072;
          case KEY_NUM2:
             return 262144;
          case KEY_NUM3:
             return 524288;
          case KEY_NUM4:
             return 1048576;
          case KEY_NUM5:
             return 2097152;
          case KEY_NUM6:
             return 4194304;
          case KEY_NUM7:
             return 8388608;
          case KEY_NUM8:
             return 16777216;
          case KEY_NUM9:
             return 33554432;
          default:
             return 0;
       }
    }

    final short readShort(int index) {
       // Little-endian, low byte first, so bytes 0x34, 0x12 give 0x1234. readPos is one cursor
       // shared by every tileData entry and advances by 2.
       int low = dataBlocks[index][readPos] < 0 ? dataBlocks[index][readPos] + 256 : dataBlocks[index][readPos];
       int high = dataBlocks[index][readPos + 1] < 0 ? dataBlocks[index][readPos + 1] + 256 : dataBlocks[index][readPos + 1];
       readPos += 2;
       return (short)(low & 255 | (high & 255) << 8);
    }

    final char readChar(int index) {
       if (dataBlocks[index][readPos] >= 0) {
          // Bytes are returned unsigned, 0..255.
          return (char)dataBlocks[index][readPos++];
       } else {
          return (char)(dataBlocks[index][readPos++] + 256);
       }
    }

    private String trackName(int index) {
       // Only indexes 0 to 7 are valid. Any other index reports an assert and returns null.
       switch (index) {
          case 0:
             return "Intro_Race.nrf";
          case 1:
             return "Intro_Drift.nrf";
          case 2:
             return "Intro_Drag.nrf";
          case 3:
             return "Intro_Cop.nrf";
          case 4:
             return "Outro_Race.nrf";
          case 5:
             return "Outro_Drift.nrf";
          case 6:
             return "Outro_Drag.nrf";
          case 7:
             return "Outro_Cop.nrf";
          default:
             reportAssertLine(0, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 3090, owner);
             return null;
       }
    }

    final void changeScreen(int state) {
       // Resources are kept only when both bits 2048 and 4096 are set in the current state. The
       // collection runs before restoreState loads the next one.
       if ((screenMode & 6144) != 6144) {
          releaseResources();
       }

       System.gc();
       screenMode = state;
       restoreState();
    }

    final void setVolume(int level) {
       volume = level;
       // soundOn is true only for a positive level.
       if (level <= 0) {
          soundOn = false;
       } else {
          soundOn = true;
       }

    }

    final void updateCamera() {
       if (done) {
          int view = cameraView;
          // A positive damageTimer forces view 3 whatever cameraView holds. Views 5 to 9 keep
          // the previous values but still write them back below.
          if (damageTimer > 0) {
             view = 3;
          }

          switch (view) {
             case 0:
                baseFollowOffset = -200 + followAdjust;
                cameraY = 0 + liftAdjust;
                viewElevation = -350 + cameraHeight;
                // Angles here are degrees scaled so a full turn is 1<<24. The addition binds before
                // the shift, so cameraTilt is in degrees, and the sum must stay within -128..127 or
                // the shift overflows int. For -15 degrees: (-15<<24)/360.0F truncates to -699050.
                viewPitch = (int)((-15 + cameraTilt << 24) / 360.0F);
                viewYaw = 0;
                break;
             case 1:
                baseFollowOffset = -50 + followAdjust;
                cameraY = 0 + liftAdjust;
                viewElevation = 20 + cameraHeight;
                viewPitch = (int)((-8 + cameraTilt << 24) / 360.0F);
                viewYaw = 0;
                break;
             case 2:
                baseFollowOffset = 0 + followAdjust;
                cameraY = 0 + liftAdjust;
                viewElevation = 300 + cameraHeight;
                viewPitch = (int)((0 + cameraTilt << 24) / 360.0F);
                viewYaw = 0;
                break;
             case 3:
                baseFollowOffset = 0 + followAdjust;
                cameraY = 50 + liftAdjust;
                viewElevation = 0 + cameraHeight;
                viewPitch = (int)((0 + cameraTilt << 24) / 360.0F);
                viewYaw = (int)((-45 << 24) / 360.0F);
                break;
             case 4:
                baseFollowOffset = 0 + followAdjust;
                cameraY = -50 - liftAdjust;
                viewElevation = 0 + cameraHeight;
                viewPitch = (int)((0 + cameraTilt << 24) / 360.0F);
                // Mirrors view 3: the Y offset and the pitch have the opposite sign.
                viewYaw = -((int)((-45 << 24) / 360.0F));
                break;
             case 5:
             case 6:
             case 7:
             case 8:
             case 9:
             default:
                break;
             case 10:
                baseFollowOffset = -15000;
                cameraY = 0;
                viewElevation = 400;
                viewPitch = 0;
                viewYaw = 1631118;
                break;
             case 11:
                baseFollowOffset = 0;
                cameraY = -25;
                viewElevation = -350;
                viewPitch = 0;
                viewYaw = 1165084;
          }

          followOffset = baseFollowOffset;
          cameraLift = cameraY;
          activeView = view;
       }

    }

    private void endClip() {
       for (int i = 0; i < 10; ++i) {
          // enemies and savedEliminated must each have at least 10 entries.
          sortedActors[i].eliminated = owner.savedEliminated[i];
       }

       if (mode != 3) {
          owner.setState(owner.stateAfterClip);
       }

       menuScreen.carView.setActive(false);
    }

    public final synchronized void releaseAllResources() {
       // Clearing initDone at the end makes any later call a no-op. Texts are released before their
       // owners are dropped, and players are stopped before the menus go.
       if (initDone) {
          releaseResources();
          saveSettings();
          unloadImage(298);
          unloadImage(294);
          unloadImage(290);
          unloadImage(286);
          unloadImage(186);
          unloadImage(192);
          unloadImage(206);
          unloadImage(202);
          unloadImage(198);
          hudPanel.releaseFont();
          menuPanel.releaseFont();
          sidePanel.releaseFont();
          hudPanel = null;
          menuPanel = null;
          sidePanel = null;
          activePanel = null;
          backPanel = null;
          currentPanel = null;
          // After this, logMessage can only show "ERROR!".
          owner.messagePanel.texts = null;
          System.gc();
          owner.clipOrigin = null;
          owner.clipAngles = null;
          nodes = null;
          cameraKeyCounts = null;
          cameraKeys = null;
          indices = null;
          carKeyCounts = null;
          carKeys = null;
          startToFirst = null;
          secondToEnd = null;
          firstToSecond = null;
          sampledPosition = null;
          sampledAngles = null;
          sampledLens = null;
          tempTransform = null;
          cameraMatrix = null;
          System.gc();
          cameraSpots = null;
          gearSpeedBounds = null;
          topSpeeds = null;
          shiftTolerances = null;
          profile = null;
          controller = null;
          hudScene = null;
          messagePanel = null;
          startupSession = null;
          camera = null;
          MenuScreen menu = owner.menuScreen;
          menu.app.stopAllSounds();

          int i;
          for (i = 0; i < menu.mainItemCount; ++i) {
             menu.mainItems[i] = null;
          }

          menu.mainMenu = null;

          for (i = 0; i < 5; ++i) {
             menu.languageItems[i] = null;
          }

          menu.languageMenu = null;

          int itemIndex;
          for (itemIndex = 0; itemIndex < 1; ++itemIndex) {
             menu.carItems[0] = null;
          }

          menu.carMenu = null;

          for (itemIndex = 0; itemIndex < 1; ++itemIndex) {
             menu.colorItems[0] = null;
          }

          menu.colorMenu = null;

          for (itemIndex = 0; itemIndex < 4; ++itemIndex) {
             menu.cupItems[itemIndex] = null;
          }

          menu.cupMenu = null;

          for (itemIndex = 0; itemIndex < 4; ++itemIndex) {
             menu.firstCupItems[itemIndex] = null;
          }

          menu.firstCupMenu = null;

          for (itemIndex = 0; itemIndex < 4; ++itemIndex) {
             menu.secondCupItems[itemIndex] = null;
          }

          menu.secondCupMenu = null;

          for (itemIndex = 0; itemIndex < 4; ++itemIndex) {
             menu.thirdCupItems[itemIndex] = null;
          }

          menu.thirdCupMenu = null;

          for (itemIndex = 0; itemIndex < 4; ++itemIndex) {
             menu.fourthCupItems[itemIndex] = null;
          }

          menu.fourthCupMenu = null;

          for (itemIndex = 0; itemIndex < 1; ++itemIndex) {
             menu.garageItems[0] = null;
          }

          menu.garageMenu = null;

          for (itemIndex = 0; itemIndex < 5; ++itemIndex) {
             menu.optionsItems[itemIndex] = null;
          }

          menu.optionsMenu = null;

          for (itemIndex = 0; itemIndex < 5; ++itemIndex) {
             menu.helpTopicItems[itemIndex] = null;
          }

          menu.helpTopicMenu = null;
          menu.carView = null;
          menu.carView = null;
          owner.renderer.releaseAll();
          assetTable = null;
          initDone = false;
          menuScreen = null;
          renderer = null;
          sineTable = null;
          decayTable = null;
       }

       System.currentTimeMillis();
    }

    // maps a character code to the index of its glyph in the game font
    private int toCodePage(int charCode) {
       // Negative codes come from sign-extended bytes.
       if (charCode < 0) {
          charCode += 256;
       }

       if (charCode >= 32 && charCode <= 122) {
          return charCode;
       } else {
          int[] nonAsciiChars = new int[]{161, 163, 169, 191, 171, 187, 176, 192, 193, 194, 196, 199, 200, 201, 202, 203, 204, 205, 206, 207, 209, 210, 211, 212, 214, 217, 218, 219, 220, 223, 224, 225, 226, 228, 231, 232, 233, 234, 235, 236, 237, 238, 239, 241, 242, 243, 32, 46, 170, 246, 249, 250, 251, 252, 8364, 8220, 8222, 39, 244};

          for (int i = 0; i < nonAsciiChars.length; ++i) {
             if (nonAsciiChars[i] < 0) {
                nonAsciiChars[i] += 256;
             }

             if (charCode == nonAsciiChars[i]) {
                // Table position plus 123, so 161 maps to 123.
                return i + 123;
             }
          }

          // Each fallback recurses on a code that is either in 32..122 or in the table, so the
          // recursion ends after one step. Unknown codes draw as '?'.
          switch (charCode) {
             case 28:
                return 178;
             case 30:
                return 179;
             case 95:
                return this.toCodePage(95);
             case 133:
                return this.toCodePage(95);
             case 145:
                return this.toCodePage(39);
             case 146:
                return this.toCodePage(39);
             case 147:
                return this.toCodePage(34);
             case 148:
                return this.toCodePage(34);
             case 150:
                return this.toCodePage(45);
             case 160:
                return 169;
             case 172:
                return this.toCodePage(8364);
             case 186:
                return this.toCodePage(176);
             case 228:
                return 155;
             case 231:
                return 157;
             case 233:
                return 159;
             case 235:
                return 161;
             case 241:
                return 166;
             case 246:
                return 172;
             case 255:
                return 1;
             case 8211:
                return this.toCodePage(45);
             case 8220:
                return this.toCodePage(34);
             case 8221:
                return this.toCodePage(34);
             case 65279:
                return this.toCodePage(32);
             default:
                return this.toCodePage(63);
          }
       }
    }

    private static int findSegmentIndex(short[][] segments, int segmentCount, int value) {
        int result = 0;
        if ((segmentCount == 0) || (segments == null) || (segments[0] == null)) {
            return -1;
        }
        int i = 0;
        // Returns the last entry whose start is <= value, passing over entries with a negative
        // start. The scan stops at the first start above value, so starts must ascend. The result
        // is 0 when value lies before entry 1, and -1 only for a null or empty table.
        while ((i < segmentCount - 1) && (value >= (segments[i])[0])) {
            // skip entries marked with a negative start
            for (i = result + 1; segments[i][0] < 0; i++) {
            }
            if (value >= (segments[i])[0]) {
                result = i;
            }
        }
        return result;
    }

    final String decodeText(String s) {
        int length = s.length();
        char[] chars = s.toCharArray();
        for (int j = 0; j < length; j++) {
            chars[j] = (char) toCodePage(chars[j]);
        }
        return new String(chars);
    }

    private void setStatusMessage(String message, boolean loop) {
        if (0 == 0) {
            // The message stays until elapsed passes this mark, 1500 units ahead. messageSegment -1
            // matches resetStatus and resetGame.
            messageExpiry = elapsed + 1500;
            messageSegment = -1;
            messageText = message;
        }
    }

    final void resetStatus() {
        messageExpiry = 0;
        messageSegment = -1;
        messageText = null;
    }

    private void resetState() {
        languageIndex = -1;
        firstLaunch = false;
    }

    private void setSoundDefaults() {
        soundOn = true;
        volume = 1;
    }

    final void applyVolume(boolean muted) {
        GameSession session = soundSession;
        // Levels 0 to 5 map onto the 0 to 100 range of VolumeControl, so level 3 gives 60. Only
        // the first three slots are set, and empty ones are skipped.
        int level = (session.engine.volume * 100) / 5;
        for (int i = 0; i < 3; i++) {
            if (session.soundSlots[i] != null) {
                VolumeControl volumeControl = (VolumeControl)((Controllable)session.soundSlots[i].player).getControl("VolumeControl");
                volumeControl.setLevel(level);
            }
        }
    }

    final void unloadBlockImages(int slot) {
        short blockRef = (short) (owner.assetTable[slot + 1] & 0xFFFF);
        short segmentCount = (short) (owner.assetTable[blockRef] >> 16);
        for (int i = 0; i < segmentCount; i++) {
            // The +1 selects the second word of the record, whose low half names the image to
            // unload.
            int triggerIndex = readHalfword(blockRef, i) + 1;
            unloadImage((short) (owner.assetTable[triggerIndex] & 0xFFFF));
            setRecolor(-1, null);
        }
    }

    final void loadBlockImages(int slot) {
        setRecolor(0, null);
        short blockRef = (short) (owner.assetTable[slot + 1] & 0xFFFF);
        short segmentCount = (short) (owner.assetTable[blockRef] >> 16);
        for (int i = 0; i < segmentCount; i++) {
            // Each entry points to a two-word record: opcode and arg0 in the halves of the first
            // word, arg1 and arg2 in the halves of the second.
            int indexEntry = readHalfword(blockRef, i);
            int opcode = (short) (owner.assetTable[indexEntry] >> 16);
            int arg0 = (short) (owner.assetTable[indexEntry] & 0xFFFF);
            int arg1 = (short) (owner.assetTable[indexEntry + 1] >> 16);
            int arg2 = owner.assetTable[indexEntry + 1] & 0xFFFF;
            // Opcode goes in bits 16 and up, arg0 at bit 8 and arg1 in the low byte. arg0 and arg1
            // are sign-extended halves, so they must be 0 to 255 to keep the fields apart.
            int encoded = opcode << 16 | arg0 << 8 | arg1;
            setRecolor(0, new int[] { encoded });
            loadImage((short) arg2, false);
        }

        // The buffer is cleared once after the loop, so each loadImage runs with the buffer set
        // just before it.
        setRecolor(-1, null);
    }

    final int openData(int segmentIndex) {
        try {
            loadData(segmentIndex);
            // The second word of the slot points to a descriptor whose high half is the segment
            // count. readPos is left at the first word of the slot. Any exception returns -1 after
            // printing.
            short segmentDescriptor = (short) (owner.assetTable[segmentIndex + 1] & 0xFFFF);
            short blockIndex = (short) (owner.assetTable[segmentDescriptor] >> 16);
            readPos = owner.assetTable[segmentIndex];
            return blockIndex;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    final void drawSegmentAt(int segmentIndex, int baseX, int baseY) {
        // A segment record is four words: draw offset x/y, then width/height, then atlas reference
        // and atlas x, then atlas y in the high half.
        int offsetX = (short) (owner.assetTable[segmentIndex] >> 16);
        int offsetY = (short) (owner.assetTable[segmentIndex] & 0xFFFF);
        int width = getSegmentWidth(segmentIndex);
        int height = getSegmentHeight(segmentIndex);
        int drawX = baseX + offsetX;
        int drawY = baseY + offsetY;
        int atlasRef = (short) (owner.assetTable[segmentIndex + 2] >> 16);
        int atlasX = (short) (owner.assetTable[segmentIndex + 2] & 0xFFFF);
        int atlasY = (short) (owner.assetTable[segmentIndex + 3] >> 16);
        // Example: drawX 50 with atlasX 30 gives sourceX 20.
        int sourceX = drawX - atlasX;
        int sourceY = drawY - atlasY;
        int imageIndex = (short) (owner.assetTable[atlasRef] >> 16);
        drawClippedImage(imageIndex, sourceX, sourceY, drawX, drawY, width, height, false);
    }

    // Fixed-point multiply with 14 fractional bits
    private int mulFixed(int a, int b) {
        // The range checks use the 64-bit product, but the return recomputes a * b in 32 bits, so
        // the product must fit in an int. Example: 1.0 * 2.0 = 16384 * 32768 = 2^29, giving 32768.
        long product = (long) a * b;
        assertTrue((product >= Integer.MIN_VALUE), "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1884, owner);
        assertTrue((product <= Integer.MAX_VALUE), "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1885, owner);
        return (a * b) >> 14;
    }

    private int divFixed14(int numerator, int denominator) {
        // Example: 1 / 2 gives 8192, which is 0.5 with 14 fractional bits. A zero denominator
        // throws ArithmeticException.
        long scaledValue = ((long) numerator << 14) / denominator;
        assertTrue((scaledValue >= Integer.MIN_VALUE), "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1891, owner);
        assertTrue((scaledValue <= Integer.MAX_VALUE), "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1892, owner);
        return (int) scaledValue;
    }

    private int divFixed22(int numerator, int denominator) {
        // This works like divFixed14 but with 22 fractional bits, so numerators need 8 more bits
        // of headroom.
        long scaledValue = ((long) numerator << 22) / denominator;
        assertTrue((scaledValue >= Integer.MIN_VALUE), "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1898, owner);
        assertTrue((scaledValue <= Integer.MAX_VALUE), "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1899, owner);
        return (int) scaledValue;
    }

    // Table lookup with linear interpolation between neighbouring entries
    final int lookupDecay(int exponent) {
        int n = -exponent;
        // The angle must be zero or negative. Its negation splits into a table index (n >> 12) and
        // a 12-bit fraction. The index must stay at or below 254 so that its neighbour exists,
        // which means n < 255 * 4096. Example: n = 3 * 4096 + 2048 returns the midpoint of entries
        // 3 and 4.
        assertTrue(((n >= 0)), "c:\\mobiledevelopment\\ff53d\\src\\game_share.h", 277, owner);
        assertTrue(((1 + (n >> 12)) < 256), "c:\\mobiledevelopment\\ff53d\\src\\game_share.h", 278, owner);
        int i = decayTable[n >> 12];
        return (i) + ((((decayTable[1 + (n >> 12)]) - (i)) * (n - (n & -4096))) >> 12);
    }

    final int lookupDecayCoarse(int exponent) {
        int n = -exponent;
        // This uses the same table with 8-bit steps, so n must stay below 255 * 256 = 65280.
        assertTrue(((n >= 0)), "c:\\mobiledevelopment\\ff53d\\src\\game_share.h", 289, owner);
        assertTrue(((1 + (n >> 8)) < 256), "c:\\mobiledevelopment\\ff53d\\src\\game_share.h", 290, owner);
        int i = decayTable[n >> 8];
        return (i) + ((((decayTable[1 + (n >> 8)]) - (i)) * (n - (n & -256))) >> 8);
    }

    final void stopMusic(int musicId) {
        GameSession session = soundSession;
        if (306 != -1) {
            Player player = session.findPlayer(306);
            try {
                if (player != null) {
                    session.stopPlayer(player);
                }
                return;
            } catch (Throwable throwable) {
                return;
            }
        }
        session.stopAllSounds();
    }

    private void handlePause(boolean muted) {
        heldDirection = 0;
        keyRepeatTime = 0;
        // Nothing happens when muted or after a fatal error, but heldDirection and keyRepeatTime are
        // cleared either way.
        // With flag 0x2000 clear, the screen is refreshed and 306 is silenced. With it set, this
        // returns to the menu except in mode 8. Exceptions are swallowed.
        if (!muted && !fatalError) {
            try {
                heldDirection = 0;
                keyRepeatTime = 0;
                if ((screenMode & 0x2000) == 0) {
                    pauseSounds();
                    settingsChanged = true;
                    muteMusic(306, 0);
                    stopSound(306);
                } else if (mode != 8) {
                    openPauseMenu();
                }
            } catch (Exception e) {
            }
        }
    }

    private void restartMusic() {
        try {
            stopSound(303);
            if (volume > 0) {
                preloadSound(306);
                // This only runs once setSoundDefaults has set volume. Flag 0x1000 chooses a single
                // play over looping.
                if ((screenMode & 0x1000) == 0) {
                    owner.startMusic(306);
                } else {
                    owner.playSound(306);
                }
            }
        } catch (Exception e) {
        }
    }

    private void openPauseMenu() {
        heldKeyMask = 0;
        // Mode 2 only redraws. Otherwise previousMode records the mode being left, except when
        // that mode is 3, so repeated calls keep the earlier mode.
        if (mode != 2) {
            if (mode != 3) {
                previousMode = mode;
            }
            setState(3);
        } else {
            pauseRequested = true;
            pauseSounds();
        }
    }

    private void resetGame() {
        camX = 0;
        camZ = 0;
        camY = 0;
        spotFovOffset = 0.0F;
        savedCameraView = -1;
        heading = 0;
        pitch = 0;
        mainPath = null;
        secondPath = null;
        trafficPath = null;
        mainPathCount = 0;
        secondPathCount = 0;
        thirdPathCount = 0;
        fourthPathCount = 0;
        mainPathLength = 0;
        thirdPathLength = 0;
        racePosition = 1;
        pinkSlipWon = true;
        slopeSpring = 0;
        detailLevel = 20;
        trackMesh = new NavMesh(false, false, false);
        pathProbe = new NavMesh();
        groundProbe = new NavMesh();
        sortedActors = null;
        drawOrder = null;
        lapsTotal = 0;
        lapsDone = 0;
        heldKeyMask = 0;
        elapsed = 0;
        idleTime = 0;
        decoyRespawnTimer = 0;
        visibleSectors = 0;
        frameCounter = 0;
        messageExpiry = 0;
        messageSegment = -1;
        previousMode = 1;
        done = true;
        bestLapTime = 0;
        messageText = null;
        // controller must already exist, because it is not recreated here.
        controller.busted = false;
        // The last race's end (the menu reads it on the way back) would end this race's intro.
        controller.raceOver = false;
        gearSpeedBounds = new int[]
                {
                    0, 2500, 5000, 8000, 10000, 14000
                };
        needleAngle = 1;
        dragGear = 0;
        inShiftWindow = false;
        opponentNitroFired = false;
        advanceRequested = false;
        shiftScore = 100;
    }

    public GameCanvas(FastFurious53D midlet) {
        this();
        images = new Image[30];
        dataBlocks = new byte[13][];
        recolorMode = -1;
        altImages = new Image[30];
        cheatBuffer = new int[5];
        label = "";
        soundSession = null;
        crcTable = new long[256];
        crcTableBuilt = 0;
        random = new Random(System.currentTimeMillis());
        int[] difficultyGrip = {3, 7, 8, 5};
        int[] difficultySpeed = {-1, 3, 3, -1};
        int[] difficultyAcceleration = {500, 3200, 20000, 90000};
        int[][] baseAcceleration = {{150, 125, 100, 75}, {1000, 750, 500, 250}, {3000, 2750, 2400, 2000}, {5000, 4200, 3700, 3000}};
        int[] accelRamp = {50, 35, 25, 15};
        int[][] difficultyLimits = {{300000, 350000, 420000, 550000}, {570000, 600000, 750000, 800000},
                {1000000, 1200000, 1500000, 1800000}, {2200000, 3300000, 6000000, 8000000}};
        cheatKeys = new int[]{16};
        // Each row is a sequence of single-bit key flags ended by -1.
        cheatSequences = new int[][]{
            {4194304, 8388608, 524288, 4194304, -1}, {262144, 262144, 8388608, 8388608, -1}, {33554432, 1048576, 4194304, 131072, -1}, {524288, 524288, 16777216, 1048576, -1},
            {1048576, 262144, 8388608, 16777216, -1}, {262144, 4194304, 8388608, 8388608, -1}, {524288, 8388608, 524288, 33554432, -1}, {16777216, 1048576, 4194304, 524288, -1},
            {4194304, 262144, 8388608, 8388608, -1}, {16777216, 4194304, 16777216, 8388608, -1}, {262144, 65536, 65536, 2097152, -1}, {8388608, 8388608, 524288, 16777216, -1},
            {33554432, 1048576, 4194304, 262144, -1}, {33554432, 1048576, 4194304, 524288, -1}, {33554432, 1048576, 4194304, 1048576, -1}, {33554432, 1048576, 4194304, 8388608, -1},
            {33554432, 1048576, 4194304, 16777216, -1}, {2097152, 16777216, 4194304, 8388608, -1}, {524288, 8388608, 8388608, 16777216, -1}, {524288, 524288, 262144, 1048576, -1},
            {262144, 65536, 65536, 4194304, -1}, {1048576, 262144, 8388608, 262144, -1}, {8388608, 262144, 262144, 4194304, -1}, {262144, 8388608, 8388608, 1048576, -1},
            {8388608, 4194304, 8388608, 524288, -1}, {524288, 8388608, 524288, 16777216, -1}, {16777216, 8388608, 2097152, 4194304, -1}
        };
        initialized = false;
        this.midlet = midlet;
        // owner is assigned last, so it is still null when passed here.
        assertTrue(isDoubleBuffered(), "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\thegamej2me.hpp", 196, owner);
        loading = false;
        owner = this;
    }

    final int getSegmentHeight(int segmentDescriptor) {
        return (short) (owner.assetTable[segmentDescriptor + 1] & 0xFFFF);
    }

    final int getSegmentWidth(int segmentDescriptor) {
        return (short) (owner.assetTable[segmentDescriptor + 1] >> 16);
    }

    final void fillArcShape(int x, int y, int width, int height, int startAngle, int endAngle, int color) {
        graphics.setColor(color);
        graphics.setClip(0, clipY, clipWidth, clipHeight);
        // fillArc takes the arc extent, not an end angle, hence the subtraction.
        graphics.fillArc(x, y, width, height, startAngle, endAngle - startAngle);
    }

    final void fillRectColored(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.setClip(0, clipY, clipWidth, clipHeight);
        graphics.fillRect(x, y, width, height);
    }

    final void drawRightArrow(int x, int y) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 174, 64);
        // Rows of widths 1, 2, 3, 2, 1 extending right from x form a small triangle.
        graphics.drawLine(x, y, x, y);
        graphics.drawLine(x, y + 1, x + 1, y + 1);
        graphics.drawLine(x, y + 2, x + 2, y + 2);
        graphics.drawLine(x, y + 3, x + 1, y + 3);
        graphics.drawLine(x, y + 4, x, y + 4);
    }

    final void drawLeftArrow(int x, int y) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(255, 174, 64);
        // This mirrors drawRightArrow, anchored at column 12 and extending left.
        graphics.drawLine(12, y, 12, y);
        graphics.drawLine(11, y + 1, 12, y + 1);
        graphics.drawLine(10, y + 2, 12, y + 2);
        graphics.drawLine(11, y + 3, 12, y + 3);
        graphics.drawLine(12, y + 4, 12, y + 4);
    }

    private void initCamera(int pointIndex) {
        owner.cameraMoveX = 0;
        owner.cameraMoveY = 0;
        owner.cameraMoveZ = 0;
        owner.cameraTurn = 0;
        owner.cameraTicks = 0;
        NavMesh ground = new NavMesh();
        // Each track point is five ints. The mesh gets the first two shifted by 12 and clipOrigin
        // gets them shifted by 4, so originZ >> 8 brings the mesh result back to the clipOrigin
        // scale. The second coordinate is negated for the mesh.
        owner.trackMesh.placeOnMesh(owner.drawOrder[0].trackPoints[pointIndex * 5] << 12, -owner.drawOrder[0].trackPoints[pointIndex * 5 + 1] << 12, ground);
        owner.clipOrigin[0] = owner.drawOrder[0].trackPoints[pointIndex * 5] << 4;
        owner.clipOrigin[1] = owner.drawOrder[0].trackPoints[pointIndex * 5 + 1] << 4;
        owner.clipOrigin[2] = ground.originZ >> 8;
        owner.clipAngles[0] = 0;
        owner.clipAngles[1] = 0;
        // 0x400000 is a quarter turn, since a half turn is 0x800000. Every stateAfterClip other than
        // 4 adds a further half turn.
        if (owner.stateAfterClip == 4) {
            owner.clipAngles[2] = (owner.drawOrder[0].trackPoints[5 * pointIndex + 2] << 8) + 0x400000;
        } else {
            owner.clipAngles[2] = (owner.drawOrder[0].trackPoints[5 * pointIndex + 2] << 8) + 0x400000 + 0x800000;
        }
    }

    // Race loading step 5, where a restart also picks up: a pause asked for while the race loads
    // leaves for the menu instead, by the exit that exitTimer counts
    private void exitPrompt() {
        if (pauseRequested) {
            pauseRequested = false;
            exitTimer = 1;
        }
    }

    // Race loading step 13: the scene's light, as set at start-up
    private void setAmbientLevel(int level) {
        brightness = level;
    }

    // Race loading step 13: how many scenery cells may be drawn; updateVisibleCells then
    // moves it towards what the frame time allows
    private void setDetailLevel(int level) {
        detailLevel = level;
    }

    private void selectClip(int clip, int nextState) {
        owner.clipIndex = clip;
        owner.stateAfterClip = nextState;
        NavMesh ground = new NavMesh();
        // camX and camZ are shifted up by 8 for the mesh and originZ is shifted back down by 8, so
        // all three clipOrigin values share one scale.
        owner.trackMesh.placeOnMesh(owner.camX << 8, -owner.camZ << 8, ground);
        owner.clipOrigin[0] = owner.camX;
        owner.clipOrigin[1] = owner.camZ;
        owner.clipOrigin[2] = ground.originZ >> 8;
        owner.clipAngles[0] = owner.pitch;
        owner.clipAngles[1] = 0;
        // This is a half turn from the first racer's heading, so it faces the opposite way.
        owner.clipAngles[2] = owner.drawOrder[0].heading - 0x800000;
    }

    protected final synchronized void keyPressed(int keyCode) {
        int flags = 0;
        // Codes whose bits 4 to 19 read 0x9000 are ignored. Flags accumulate by OR, so a key
        // pressed twice sets the same bit once.
        if ((keyCode & 0xFFFF0) != 0x90000) {
            flags = keyToFlag(keyCode);
        }
        if (flags != 0) {
            pressedKeys |= flags;
        }
    }

    // Reads the 16-bit entry at index from the table starting at segmentBase
    final int readHalfword(int segmentBase, int index) {
        // Entry 0 is the low half of the word at segmentBase, whose high half holds the entry
        // count. Entry 1 is the high half of segmentBase + 1, entry 2 is its low half, and so on.
        int n = index + 1;
        int bufferIndex = (n >> 1) + segmentBase;
        if ((n & 1) == 0) {
            return (assetTable[bufferIndex] >> 16) & 0xFFFF;
        }
        return assetTable[bufferIndex] & 0xFFFF;
    }

    private synchronized void muteMusic(int type, int level) {
        if (soundSession != null) {
            soundSession.setVolume(306, 0);
        }
    }

    final synchronized void stopSound(int type) {
        if (soundSession != null) {
            // With no sound session, the request is dropped.
            soundSession.stopSound(type);
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        int flags = keyToFlag(keyCode);
        if (flags != 0) {
            releasedKeys |= flags;
        }
    }

    // Forgets the keys still held, so they do not repeat into the next screen
    final void resetKeys() {
        heldKeyMask = 0;
        heldDirection = 0;
        keyRepeatTime = 0;
    }

    // Fixed-point atan2 approximation; a half turn is 0x800000
    final int atan2Fixed(int y, int x) {
        // Both divisions below use the coordinate with the larger magnitude as divisor, so neither
        // divides by zero. Results lie in (-0x800000, 0x800000]. Example: x = y = 1 gives ratio
        // 16384 and divisor 25750 + 7209 = 32959, so the result is about 2,085,000, close to the
        // exact eighth turn 0x200000 (2,097,152).
        if (x != 0) {
            if (Math.abs(y) > Math.abs(x)) {
                int ratio = divFixed14(x, y);
                assertTrue((ratio <= 0x10000), "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1944, owner);
                assertTrue((ratio >= 0xFFFF0000), "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1945, owner);
                // When |y| > |x| the ratio x/y stays within ±1.0 (±0x4000), and the result is a
                // quarter turn minus atan(x/y). The divisor works out to r/(1 + 0.28r²), rescaled
                // so that 0x800000 is a half turn.
                int result = 0x400000 - divFixed22(ratio, 0x6496 + mulFixed(7209, mulFixed(ratio, ratio)));
                if (y >= 0) {
                    return result;
                } else {
                    return result - 0x800000;
                }
            }
            int ratio = divFixed14(y, x);
            assertTrue((ratio <= 0x10000), "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1931, owner);
            assertTrue((ratio >= 0xFFFF0000), "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1932, owner);
            int result = divFixed22(ratio, 0x6496 + mulFixed(7209, mulFixed(ratio, ratio)));
            // For negative x the angle is moved by a half turn, up or down depending on the sign
            // of y, so it stays in range.
            if (x >= 0) {
                return result;
            }
            if (y >= 0) {
                return result + 0x800000;
            } else {
                return result - 0x800000;
            }
        }
        // When x is 0, straight up or down is a quarter turn and the origin returns 0.
        if (y > 0) {
            return 0x400000;
        }
        if (y == 0) {
            return 0;
        } else {
            return -0x400000;
        }
    }

    /**
     * Synchronized, so a paint never overlaps another synchronized method on this canvas. It
     * returns at once while loaded is set.
     */
    public final synchronized void paint(Graphics screen) {
        if (fatalError) {
            return;
        }
        else {
            // graphics holds this call's Graphics only while the frame is drawn and is set back to
            // null at the end.
            graphics = screen;
            if (forcedRepaint) {
                // '-' binds tighter than '>>', so each coordinate is (screen size - value returned
                // for segment 298) / 2. With screenWidth 176 and a value of 100, x is 38. While
                // forcedRepaint is set, nothing else is drawn.
                drawSegmentAt(298, screenWidth - getSegmentWidth(298) >> 1, screenHeight - getSegmentHeight(298) >> 1);
            }
            else {
                // Nothing is drawn unless the canvas is both active and visible; graphics is still
                // reset to null afterwards.
                if (!fatalError && inputEnabled && inputReady) {
                    try {
                        // The screenMode bits are tested in the order 8192, 4096, 16384, so only the
                        // first set bit decides what is drawn. The overlays further down are drawn
                        // in every case.
                        if ((screenMode & 8192) != 0) {
                            // changingState skips all mode drawing under bit 8192, but the
                            // overlays are still drawn.
                            if (!changingState) {
                                switch(mode) {
                                 case 1:
                                    paintFrame();
                                    break;
                                 case 2: {
                                    GameSession panel = owner.messagePanel;
                                    setClipArea(0, 0, screenWidth, screenHeight);
                                    fillRectColored(0, 0, screenWidth, screenHeight, 0);
                                    // The bar geometry is a fixed share of the screen. For 176 x
                                    // 208 this gives barHeight 8, barWidth 140, barX 17, barY 187,
                                    // fillHeight 4, fillY 189, fullFill 137 and fillX 18. The fill
                                    // is centered inside the black bar, which has a 1-pixel frame
                                    // in the fill color.
                                    int barHeight = (int)(screenHeight * 0.04F);
                                    int barWidth = (int)(screenWidth * 0.8F);
                                    int barY = (int)(screenHeight - screenHeight * 0.1F);
                                    int barX = (int)(screenWidth * 0.1F);
                                    int fillHeight = (int)(screenHeight * 0.02F);
                                    int fillY = barY + (barHeight - fillHeight >> 1);
                                    int fullFill = (int)(screenWidth * 0.78F);
                                    int stepFill = (int)(screenWidth * 0.78F);
                                    int fillX = barX + (barWidth - fullFill >> 1);
                                    // From 16 up, loadStep shows the result page. Below 16 the
                                    // loading screen is drawn: 15 shows texts[73], and other
                                    // values draw the progress bar.
                                    if (loadStep >= 16) {
                                        int textIndex;
                                        panel.drawHelpBar();
                                        panel.drawSoftkey(0, 0);
                                        switch(controller.raceType) {
                                         case 0:
                                            if (controller.copCount <= 0) {
                                                textIndex = 129;
                                            }
                                            else {
                                                textIndex = 132;
                                            }
                                            break;
                                         case 1:
                                            textIndex = 130;
                                            break;
                                         case 2:
                                            textIndex = 131;
                                            break;
                                         default:
                                            textIndex = 0;
                                        }
                                        drawSegmentAt(180, screenWidth - getSegmentWidth(180), 0);
                                        // '-' binds tighter than '>>', so titleY is
                                        // (getSegmentHeight(180) minus both line heights) / 2,
                                        // which centers the two title lines vertically. Both lines
                                        // are right-aligned 2 pixels from the right edge.
                                        int titleY = owner.getSegmentHeight(180) - owner.backPanel.getLineHeight() - owner.currentPanel.getLineHeight() >> 1;
                                        owner.backPanel.drawText(panel.texts[128], 0, panel.texts[128].length(), owner.screenWidth - 2, titleY, 2);
                                        // Track names are stored four per row from texts[81]. Row
                                        // 2, col 1 gives 81 + 8 + 1 = 90, so col has to stay in
                                        // 0..3 for each row to keep its own names.
                                        owner.currentPanel.drawText(panel.texts[81 + controller.cup * 4 + controller.course], 0, panel.texts[81 + controller.cup * 4 + controller.course].length(), owner.screenWidth - 2, titleY + owner.backPanel.getLineHeight(), 2);
                                        int textY = getSegmentHeight(180) + 5;
                                        int textBottom = menuPanel.drawWrappedText(panel.texts[textIndex], 0, panel.texts[textIndex].length(), screenWidth, screenWidth / 2, textY, 1, 0, -1, -1);
                                        int row = controller.cup;
                                        int col = controller.course;
                                        if (menuScreen.carView.courses[row][col].targetScore != 0) {
                                            owner.label = "";
                                            owner.label = owner.label + panel.texts[146];
                                            owner.label += menuScreen.carView.courses[row][col].targetScore;
                                            menuPanel.drawWrappedText(label, 0, label.length(), screenWidth, screenWidth / 2, textBottom + 16, 1, 0, -1, -1);
                                        }
                                    }
                                    else {
                                        int textY = barY - 16;
                                        if (loadStep != 15) {
                                            menuPanel.drawText(panel.texts[46], 0, panel.texts[46].length(), screenWidth / 2, textY, 1);
                                            fillRectColored(barX - 1, barY - 1, barWidth + 2, barHeight + 2, 16416779);
                                            fillRectColored(barX, barY, barWidth, barHeight, 0);
                                            int progress = loadStep;
                                            // Progress 1..13 fills progress / 13 of stepFill, and
                                            // 14 fills fullFill. For example, stepFill 137 with
                                            // progress 6 fills 6 * 137 / 13 = 63 pixels.
                                            if (progress < 14) {
                                                if (progress > 0 && progress <= 13) {
                                                    fillRectColored(fillX, fillY, progress * stepFill / 13, fillHeight, 16416779);
                                                }
                                                else if (progress > 0) {
                                                    int fillWidth = stepFill + progress * (fullFill - stepFill) / 14;
                                                    if (fillWidth > fullFill) {
                                                        fillWidth = fullFill;
                                                    }

                                                    fillRectColored(fillX, fillY, fillWidth, fillHeight, 16416779);
                                                }
                                            }
                                            else {
                                                fillRectColored(fillX, fillY, fullFill, fillHeight, 16416779);
                                            }
                                        }
                                        else {
                                            menuPanel.drawWrappedText(panel.texts[73], 0, panel.texts[73].length(), screenWidth, screenWidth / 2, textY, 1, 0, -1, -1);
                                        }

                                        int hintKind = controller.raceType;
                                        if (controller.copCount > 0) {
                                            hintKind = 3;
                                        }

                                        // Hint texts form groups of three starting at 134.
                                        // hintKind is 0..3, with 3 used on a penalty, and
                                        // hintVariant picks a text within the group. Kind 3 with
                                        // hintVariant 2 gives 145, and the index stays within
                                        // 134..145 only while hintVariant is 0..2.
                                        int hintText = 134 + hintKind * 3 + hintVariant;
                                        int hintY = getSegmentHeight(180) + 5;
                                        menuPanel.drawWrappedText(panel.texts[hintText], 0, panel.texts[hintText].length(), screenWidth, screenWidth / 2, hintY, 1, 0, -1, -1);
                                    }

                                    if (exitTimer > 0) {
                                        forceRepaint();
                                        actionPending = true;
                                    }

                                    // A negative loadStep counts up by one per painted frame, so
                                    // it acts as a frame countdown toward 0. The progress bar
                                    // stays empty while the value is not positive.
                                    if (loadStep < 0) {
                                        ++loadStep;
                                    }
                                    break;
                                 }
                                 case 3: {
                                    GameSession panel = owner.messagePanel;
                                    fillRectColored(0, 0, screenWidth, screenHeight, 0);
                                    if (owner.menuScreen.state == 1) {
                                        // setClipArea is called with the text area before the scroll
                                        // text and with the whole screen after it, so the
                                        // scrollbar and soft keys are drawn after the full-screen
                                        // call.
                                        setClipArea(0, 4, screenWidth, owner.menuScreen.textViewHeight);
                                        int scrollText = 1024 + owner.menuScreen.scrollBase;
                                        // One line more than fits whole is requested, so a partly
                                        // visible last line is still drawn. textViewHeight 160 with
                                        // lineHeight 14 gives 12 lines.
                                        owner.menuScreen.drawScrollText(scrollText, owner.menuScreen.scrollPos, owner.menuScreen.textViewHeight / owner.menuScreen.lineHeight + 1);
                                        setClipArea(0, 0, screenWidth, screenHeight);
                                        // The scrollbar appears only when the text is taller than
                                        // the area; totalHeight counts lines, since it is
                                        // multiplied by lineHeight. The track is textViewHeight - 7
                                        // pixels long. With textViewHeight 160, lineHeight 16,
                                        // totalHeight 40 and scrollPos 20, the thumb is 153 * 10 /
                                        // 40 = 38 pixels tall at thumbY 80 and is drawn from y 83.
                                        if (owner.menuScreen.totalHeight * owner.menuScreen.lineHeight > owner.menuScreen.textViewHeight) {
                                            fillRectColored(screenWidth - 4, 4, 3, owner.menuScreen.textViewHeight, 16711680);
                                            int thumbY = (owner.menuScreen.textViewHeight - 7) * owner.menuScreen.scrollPos / owner.menuScreen.totalHeight + 4;
                                            int thumbHeight = (owner.menuScreen.textViewHeight - 7) * (owner.menuScreen.textViewHeight / owner.menuScreen.lineHeight) / owner.menuScreen.totalHeight;
                                            // The clamp keeps the thumb within the track when the
                                            // visible line count exceeds totalHeight.
                                            if (thumbHeight > owner.menuScreen.textViewHeight - 7) {
                                                thumbHeight = owner.menuScreen.textViewHeight - 7;
                                            }

                                            fillRectColored(screenWidth - 3, thumbY + 3, 1, thumbHeight, 16777215);
                                        }

                                        panel.drawHelpBar();
                                        panel.drawSoftkey(2, 1);
                                    }
                                    else {
                                        setClipArea(0, 0, screenWidth, screenHeight);
                                        int menuY;
                                        switch(owner.menuScreen.state) {
                                         case 6:
                                            menuPanel.drawWrappedText(panel.texts[55], 0, panel.texts[55].length(), screenWidth - 24, screenWidth / 2, 20, 1, 0, -1, -1);
                                            panel.drawHelpBar();
                                            panel.drawSoftkey(2, 1);
                                            panel.drawSoftkey(0, 0);
                                            menuY = getSegmentHeight(220);
                                            // menuY is height - 15 - getSegmentHeight(220) - 40.
                                            // With height 208 and 30 for segment 220, menuY is 123
                                            // and the two options are drawn at 125 and 145. The
                                            // highlight moves by 20 per menuIndex, so only 0 and 1
                                            // line up with an option.
                                            menuY = screenHeight - 15 - menuY - 20 - 20;
                                            drawSegmentAt(186, 0, menuY + 20 * menuIndex);
                                            activePanel.drawText(panel.texts[1], 0, panel.texts[1].length(), screenWidth / 2, menuY + 2, 1);
                                            activePanel.drawText(panel.texts[2], 0, panel.texts[2].length(), screenWidth / 2, menuY + 20 + 2, 1);
                                            break;
                                         case 7:
                                            menuPanel.drawWrappedText(panel.texts[54], 0, panel.texts[54].length(), screenWidth - 24, screenWidth / 2, 20, 1, 0, -1, -1);
                                            panel.drawHelpBar();
                                            panel.drawSoftkey(2, 1);
                                            panel.drawSoftkey(0, 0);
                                            menuY = getSegmentHeight(220);
                                            menuY = screenHeight - 15 - menuY - 20 - 20;
                                            drawSegmentAt(186, 0, menuY + 20 * menuIndex);
                                            activePanel.drawText(panel.texts[1], 0, panel.texts[1].length(), screenWidth / 2, menuY + 2, 1);
                                            activePanel.drawText(panel.texts[2], 0, panel.texts[2].length(), screenWidth / 2, menuY + 20 + 2, 1);
                                            break;
                                         default:
                                            if (menuPage == 0) {
                                                backPanel.drawText(panel.texts[49], 0, panel.texts[49].length(), screenWidth / 2, 12, 1);
                                            }
                                            else {
                                                backPanel.drawText(panel.texts[9], 0, panel.texts[9].length(), screenWidth / 2, 12, 1);
                                            }

                                            int selected = menuIndex;
                                            // In previousMode 2 the highlight is limited to the first
                                            // two rows, and any nonzero menuIndex highlights row 1.
                                            if (previousMode == 2) {
                                                if (menuIndex != 0) {
                                                    selected = 1;
                                                }
                                                else {
                                                    selected = 0;
                                                }
                                            }

                                            // Highlight rows start at y 40 and step by 20, two
                                            // pixels above the item texts at 42, 62, 82, 102, 122
                                            // and 142.
                                            drawSegmentAt(186, 0, 40 + selected * 20);
                                            panel.drawHelpBar();
                                            panel.drawSoftkey(2, 1);
                                            if (menuPage == 0) {
                                                activePanel.drawText(panel.texts[50], 0, panel.texts[50].length(), screenWidth / 2, 42, 1);
                                                activePanel.drawText(panel.texts[53], 0, panel.texts[53].length(), screenWidth / 2, 62, 1);
                                                owner.label = "";
                                                owner.label = owner.label + panel.texts[72];
                                                owner.label += " ";
                                                owner.label += volume;
                                                activePanel.drawText(label, 0, label.length(), screenWidth / 2, 82, 1);
                                                // The volume markers show only on row 2, and only
                                                // when bit 9 of stateTime is set and isPlaying(303)
                                                // is false. The left marker needs volume above 0
                                                // and the right one needs it below 5, so together
                                                // they show which way the value can still move
                                                // within 0..5.
                                                if (menuIndex == 2 && !owner.isPlaying(303) && (stateTime >> 9 & 1) == 1) {
                                                    if (volume > 0) {
                                                        drawLeftArrow(10, 88);
                                                    }

                                                    if (volume < 5) {
                                                        drawRightArrow(screenWidth - 10 - 4, 88);
                                                    }
                                                }

                                                owner.label = "";
                                                owner.label = owner.label + panel.texts[68];
                                                owner.label += " ";
                                                if (owner.useMph) {
                                                    owner.label += panel.texts[70];
                                                }
                                                else {
                                                    owner.label += panel.texts[69];
                                                }

                                                activePanel.drawText(label, 0, label.length(), screenWidth / 2, 102, 1);
                                                // useMph has only two values, so both markers
                                                // always show on row 3 when bit 9 is set.
                                                if (menuIndex == 3 && (stateTime >> 9 & 1) == 1) {
                                                    drawLeftArrow(10, 108);
                                                    drawRightArrow(screenWidth - 10 - 4, 108);
                                                }

                                                activePanel.drawText(panel.texts[9], 0, panel.texts[9].length(), screenWidth / 2, 122, 1);
                                                activePanel.drawText(panel.texts[51], 0, panel.texts[51].length(), screenWidth / 2, 142, 1);
                                                // Soft key 0 is left out while row 2 or row 3 is
                                                // selected.
                                                if (menuIndex != 2 && menuIndex != 3) {
                                                    panel.drawSoftkey(0, 0);
                                                }
                                            }
                                            else if (menuPage == 1) {
                                                activePanel.drawText(panel.texts[36], 0, panel.texts[36].length(), screenWidth / 2, 42, 1);
                                                activePanel.drawText(panel.texts[38], 0, panel.texts[38].length(), screenWidth / 2, 62, 1);
                                                activePanel.drawText(panel.texts[23], 0, panel.texts[23].length(), screenWidth / 2, 82, 1);
                                                panel.drawSoftkey(0, 0);
                                            }
                                        }

                                        // On this page actionPending follows menuAction. It stays
                                        // set while segment 298 is drawn centered over the menu
                                        // and is cleared as soon as menuAction is 0.
                                        if (menuAction != 0) {
                                            drawSegmentAt(298, screenWidth - getSegmentWidth(298) >> 1, screenHeight - getSegmentHeight(298) >> 1);
                                            actionPending = true;
                                        }
                                        else {
                                            actionPending = false;
                                        }
                                    }
                                    break;
                                 }
                                 case 4:
                                 case 5:
                                 case 6: {
                                    GameSession panel = owner.messagePanel;
                                    int resultIndex;
                                    // Variants 1..3 map to texts 74..76; any other value uses 77.
                                    switch(racePosition) {
                                     case 1:
                                        resultIndex = 74;
                                        break;
                                     case 2:
                                        resultIndex = 75;
                                        break;
                                     case 3:
                                        resultIndex = 76;
                                        break;
                                     default:
                                        resultIndex = 77;
                                    }

                                    fillRectColored(0, 0, screenWidth, screenHeight, 0);
                                    panel.drawHelpBar();
                                    panel.drawSoftkey(0, 0);
                                    drawSegmentAt(180, screenWidth - getSegmentWidth(180), 0);
                                    int centerX = screenWidth >> 1;
                                    backPanel.drawWrappedText(panel.texts[189], 0, panel.texts[189].length(), screenWidth, screenWidth - 2, getSegmentHeight(180) >> 1, 6, 0, -1, -1);
                                    int top = getSegmentHeight(180) + 5;
                                    if (controller.copCount <= 0) {
                                        int row = controller.cup;
                                        int col = controller.course;
                                        // Measure both columns so the result table can be centered.
                                        int labelWidth = owner.hudPanel.measureText(panel.texts[117], 0, panel.texts[117].length());
                                        // Negative widths are raised to 0, so the following
                                        // Math.max comparisons start from a non-negative value.
                                        if (labelWidth <= 0) {
                                            labelWidth = 0;
                                        }

                                        int valueWidth = owner.hudPanel.measureText(panel.texts[resultIndex], 0, panel.texts[resultIndex].length());
                                        if (valueWidth <= 0) {
                                            valueWidth = 0;
                                        }

                                        labelWidth = Math.max(labelWidth, owner.hudPanel.measureText(panel.texts[118], 0, panel.texts[118].length()));
                                        formatTime(elapsed - RaceCar.START_TIME);
                                        valueWidth = Math.max(valueWidth, owner.hudPanel.measureText(owner.label, 0, owner.label.length()));
                                        // The score and amount rows are measured only when the
                                        // cell has a nonzero amount, which matches the rows drawn
                                        // below.
                                        if (menuScreen.carView.courses[row][col].targetScore != 0) {
                                            labelWidth = Math.max(labelWidth, owner.hudPanel.measureText(panel.texts[119], 0, panel.texts[119].length()));
                                            owner.label = "";
                                            owner.label = owner.label + actors[0].score;
                                            valueWidth = Math.max(valueWidth, owner.hudPanel.measureText(owner.label, 0, owner.label.length()));
                                            labelWidth = Math.max(labelWidth, owner.hudPanel.measureText(panel.texts[120], 0, panel.texts[120].length()));
                                            owner.label = "";
                                            owner.label += menuScreen.carView.courses[row][col].targetScore;
                                            valueWidth = Math.max(valueWidth, owner.hudPanel.measureText(owner.label, 0, owner.label.length()));
                                        }

                                        int columnWidth;
                                        // While controller.done is false, an extra row labelled
                                        // texts[123] is drawn. Its value is texts[121] in pinkSlipWon
                                        // and texts[122] otherwise, and the value column is
                                        // widened to fit it.
                                        if (!controller.demoRace) {
                                            labelWidth = Math.max(labelWidth, owner.hudPanel.measureText(panel.texts[123], 0, panel.texts[123].length()));
                                            if (!pinkSlipWon) {
                                                columnWidth = Math.max(owner.hudPanel.measureText(panel.texts[122], 0, panel.texts[122].length()), valueWidth);
                                            }
                                            else {
                                                columnWidth = Math.max(owner.hudPanel.measureText(panel.texts[121], 0, panel.texts[121].length()), valueWidth);
                                            }
                                        }
                                        else {
                                            columnWidth = valueWidth;
                                        }

                                        // Rows are 16 pixels apart. A nonzero amount inserts two
                                        // more rows and moves rowY down by 32.
                                        int timeY = top + 16;
                                        int rowY = timeY + 16;
                                        // '-' binds tighter than '>>', so left is (screenWidth -
                                        // (labelWidth + columnWidth + 4)) / 2. Labels are
                                        // right-aligned at labelRight and values left-aligned at
                                        // valueLeft, leaving a 4-pixel gap. With screenWidth 176,
                                        // labelWidth 60 and columnWidth 50, left is 31, labelRight
                                        // 91 and valueLeft 95.
                                        int left = screenWidth - (labelWidth + columnWidth + 4) >> 1;
                                        int labelRight = left + labelWidth;
                                        int valueLeft = screenWidth - left - columnWidth;
                                        hudPanel.drawText(panel.texts[117], 0, panel.texts[117].length(), labelRight, top, 2);
                                        hudPanel.drawText(panel.texts[resultIndex], 0, panel.texts[resultIndex].length(), valueLeft, top, 0);
                                        hudPanel.drawText(panel.texts[118], 0, panel.texts[118].length(), labelRight, timeY, 2);
                                        // The measuring pass replaced owner.label with the score
                                        // and amount strings, so formatTime runs again here before
                                        // owner.label is drawn as the time value. Its argument,
                                        // elapsed - START_TIME, must stay the same as in the measuring
                                        // pass so the drawn text matches the measured width.
                                        formatTime(elapsed - RaceCar.START_TIME);
                                        hudPanel.drawText(owner.label, 0, owner.label.length(), valueLeft, timeY, 0);
                                        if (menuScreen.carView.courses[row][col].targetScore != 0) {
                                            hudPanel.drawText(panel.texts[119], 0, panel.texts[119].length(), labelRight, rowY, 2);
                                            owner.label = "";
                                            owner.label = owner.label + actors[0].score;
                                            hudPanel.drawText(owner.label, 0, owner.label.length(), valueLeft, rowY, 0);
                                            int targetY = rowY + 16;
                                            rowY = targetY + 16;
                                            hudPanel.drawText(panel.texts[120], 0, panel.texts[120].length(), labelRight, targetY, 2);
                                            owner.label = "";
                                            owner.label += menuScreen.carView.courses[row][col].targetScore;
                                            hudPanel.drawText(owner.label, 0, owner.label.length(), valueLeft, targetY, 0);
                                        }

                                        if (!controller.demoRace) {
                                            hudPanel.drawText(panel.texts[123], 0, panel.texts[123].length(), labelRight, rowY, 2);
                                            if (pinkSlipWon) {
                                                hudPanel.drawText(panel.texts[121], 0, panel.texts[121].length(), valueLeft, rowY, 0);
                                            }
                                            else {
                                                hudPanel.drawText(panel.texts[122], 0, panel.texts[122].length(), valueLeft, rowY, 0);
                                            }

                                            int textY = rowY + 16 + 5;
                                            // In first place the target counts as met when there is
                                            // no amount or when the first actor's score reaches
                                            // it. Then texts[147] shows while menuScreen.specialCarPending is
                                            // set, and otherwise texts[116] shows if
                                            // controller.nextCourseUnlocked is set. In every other case
                                            // texts[124] is shown.
                                            if (racePosition == 1 && (menuScreen.carView.courses[row][col].targetScore == 0 || actors[0].score >= menuScreen.carView.courses[row][col].targetScore)) {
                                                if (!menuScreen.specialCarPending) {
                                                    if (controller.nextCourseUnlocked) {
                                                        textY = menuPanel.drawWrappedText(panel.texts[116], 0, panel.texts[116].length(), screenWidth, centerX, textY, 1, 0, -1, -1);
                                                    }
                                                }
                                                else {
                                                    textY = menuPanel.drawWrappedText(panel.texts[147], 0, panel.texts[147].length(), screenWidth, centerX, textY, 1, 0, -1, -1);
                                                }
                                            }
                                            else {
                                                textY = menuPanel.drawWrappedText(panel.texts[124], 0, panel.texts[124].length(), screenWidth, centerX, textY, 1, 0, -1, -1);
                                            }

                                            textY += 5;
                                            if (pinkSlipWon) {
                                                if (controller.pinkSlipCarWon) {
                                                    // controller.pinkSlipOpponent is used 1-based here. A value of
                                                    // 0 would index -1, and the resulting exception is
                                                    // caught below, which ends the frame's drawing. Both
                                                    // this entry and controller.selectedCar below are offsets into
                                                    // texts from 150.
                                                    int wonCarText = menuScreen.carView.courses[row][col].cars[controller.pinkSlipOpponent - 1] + 150;
                                                    owner.label = "";
                                                    owner.label += panel.texts[wonCarText];
                                                    owner.label += " ";
                                                    owner.label += panel.texts[187];
                                                    menuPanel.drawWrappedText(label, 0, label.length(), screenWidth, centerX, textY, 1, 0, -1, -1);
                                                }
                                            }
                                            else {
                                                owner.label = "";
                                                owner.label += panel.texts[150 + controller.selectedCar];
                                                owner.label += " ";
                                                owner.label += panel.texts[188];
                                                menuPanel.drawWrappedText(label, 0, label.length(), screenWidth, centerX, textY, 1, 0, -1, -1);
                                            }
                                        }
                                    }
                                    else if (mode != 5) {
                                        int textY = menuPanel.drawWrappedText(panel.texts[115], 0, panel.texts[115].length(), screenWidth, centerX, top, 1, 0, -1, -1) + 5;
                                        if (!controller.demoRace) {
                                            if (!menuScreen.specialCarPending) {
                                                if (controller.nextCourseUnlocked) {
                                                    menuPanel.drawWrappedText(panel.texts[116], 0, panel.texts[116].length(), screenWidth, centerX, textY, 1, 0, -1, -1);
                                                }
                                            }
                                            else {
                                                menuPanel.drawWrappedText(panel.texts[147], 0, panel.texts[147].length(), screenWidth, centerX, textY, 1, 0, -1, -1);
                                            }
                                        }
                                    }
                                    else {
                                        int textY = menuPanel.drawWrappedText(panel.texts[66], 0, panel.texts[66].length(), screenWidth, centerX, top, 1, 0, -1, -1) + 5;
                                        if (!controller.demoRace) {
                                            menuPanel.drawWrappedText(panel.texts[114], 0, panel.texts[114].length(), screenWidth, centerX, textY, 1, 0, -1, -1);
                                        }
                                    }
                                    break;
                                 }
                                 case 7:
                                    // Mode 7 draws nothing while replayFrame is 0 or negative,
                                    // apart from the overlays.
                                    if (replayFrame > 0) {
                                        hudScene.resetCounters();
                                        owner.paintFrame();
                                        GameSession panel = owner.messagePanel;
                                        panel.drawHelpBar();
                                        panel.drawSoftkey(7, 0);
                                        panel.drawSoftkey(105, 1);
                                    }
                                    break;
                                 default:
                                    break;
                                }
                            }
                        }
                        else if ((screenMode & 4096) != 0) {
                            owner.menuScreen.paint();
                        }
                        else if ((screenMode & 16384) != 0) {
                            GameSession state = owner.startupSession;
                            GameSession panel = state.engine.messagePanel;
                            // Only language values from 1 to 2999 draw this flow, and it always
                            // draws through state.engine rather than this canvas.
                            if (state.language < 3000 && state.language > 0) {
                                state.engine.setClipArea(0, 0, state.engine.screenWidth, state.engine.screenHeight);
                                state.engine.fillRectColored(0, 0, state.engine.screenWidth, state.engine.screenHeight, 16777215);
                                switch(state.nearestIndex) {
                                 case -99:
                                 case 6:
                                    // Setting language to 3001 moves it out of the 1..2999 range
                                    // checked above, so this whole branch stops drawing from the
                                    // next paint; nearestIndex is still advanced.
                                    state.language = 3001;
                                    ++state.nearestIndex;
                                    break;
                                 case 0:
                                 case 1:
                                    state.engine.drawSegmentAt(298, state.engine.screenWidth - state.engine.getSegmentWidth(298) >> 1, state.engine.screenHeight - state.engine.getSegmentHeight(298) >> 1);
                                    // Step 0 is drawn for exactly one painted frame before it
                                    // moves on to 1. Step 1 stays until nearestIndex changes.
                                    if (state.nearestIndex == 0) {
                                        ++state.nearestIndex;
                                    }
                                    break;
                                 case 2:
                                    state.engine.drawSegmentAt(262, state.engine.screenWidth - state.engine.getSegmentWidth(262) >> 1, state.engine.screenHeight - state.engine.getSegmentHeight(262) >> 1);
                                    break;
                                 case 3: {
                                    state.engine.fillRectColored(0, 0, state.engine.screenWidth, state.engine.screenHeight, 0);
                                    int centerX = state.engine.screenWidth >> 1;
                                    // Each language row is 34 pixels tall starting at y 13, which
                                    // matches the names drawn at 17, 51, 85, 119 and 153, so
                                    // position must be 0..4. Position 2 fills from y 81, behind
                                    // "Italiano".
                                    state.engine.fillRectColored(4, 13 + state.position * 34, state.engine.screenWidth - 4, 34, 8429708);
                                    state.engine.menuPanel.drawText("English", 0, "English".length(), centerX, 17, 1);
                                    state.engine.menuPanel.drawText(state.engine.decodeText("Fran\u00e7ais"), 0, state.engine.decodeText("Fran\u00e7ais").length(), centerX, 51, 1);
                                    state.engine.menuPanel.drawText("Italiano", 0, "Italiano".length(), centerX, 85, 1);
                                    state.engine.menuPanel.drawText("Deutsch", 0, "Deutsch".length(), centerX, 119, 1);
                                    state.engine.menuPanel.drawText(state.engine.decodeText("Espa\u00f1ol"), 0, state.engine.decodeText("Espa\u00f1ol").length(), centerX, 153, 1);
                                    state.engine.drawSegmentAt(280, 0, state.engine.screenHeight - state.engine.getSegmentHeight(280));
                                    break;
                                 }
                                 case 4:
                                    if (state.engine.firstLaunch) {
                                        // dirty is cleared before saveSettings runs. The save
                                        // therefore happens once per change even though this step
                                        // is painted repeatedly, and a save that throws is not
                                        // attempted again.
                                        state.engine.firstLaunch = false;
                                        state.engine.saveSettings();
                                    }

                                    state.engine.fillRectColored(0, 0, state.engine.screenWidth, state.engine.screenHeight, 0);
                                    state.engine.menuPanel.drawWrappedText(panel.texts[80], 0, panel.texts[80].length(), state.engine.screenWidth - 16, state.engine.screenWidth / 2, state.engine.screenHeight / 3, 1, 0, -1, -1);
                                    panel.drawHelpBar();
                                    panel.drawSoftkey(0, 0);
                                    break;
                                 case 5: {
                                    state.engine.fillRectColored(0, 0, state.engine.screenWidth, state.engine.screenHeight, 0);
                                    // The countdown comes from elapsed in milliseconds. Elapsed 0
                                    // gives 11, 500 gives 10 and 9999 gives 1. Elapsed 10500 also
                                    // gives 1, because integer division truncates toward zero, and
                                    // 11000 gives 0.
                                    int seconds = (10000 - state.partIndex) / 1000 + 1;
                                    boolean soundEnabled;
                                    if (state.engine.volume > 0) {
                                        soundEnabled = true;
                                    }
                                    else {
                                        soundEnabled = false;
                                    }

                                    state.engine.label = "";
                                    if (!soundEnabled) {
                                        if (seconds == 1) {
                                            state.engine.label = state.engine.label + panel.texts[190];
                                        }
                                        else {
                                            state.engine.label = state.engine.label + panel.texts[192];
                                        }
                                    }
                                    else if (seconds != 1) {
                                        state.engine.label = state.engine.label + panel.texts[193];
                                    }
                                    else {
                                        state.engine.label = state.engine.label + panel.texts[191];
                                    }

                                    // '$' in the text stands for the remaining seconds.
                                    switch(seconds) {
                                     case 0:
                                        state.engine.label = state.engine.label.replace('$', '0');
                                        break;
                                     case 1:
                                        state.engine.label = state.engine.label.replace('$', '1');
                                        break;
                                     case 2:
                                        state.engine.label = state.engine.label.replace('$', '2');
                                        break;
                                     case 3:
                                        state.engine.label = state.engine.label.replace('$', '3');
                                        break;
                                     case 4:
                                        state.engine.label = state.engine.label.replace('$', '4');
                                        break;
                                     case 5:
                                        state.engine.label = state.engine.label.replace('$', '5');
                                        break;
                                     case 6:
                                        state.engine.label = state.engine.label.replace('$', '6');
                                        break;
                                     case 7:
                                        state.engine.label = state.engine.label.replace('$', '7');
                                        break;
                                     case 8:
                                        state.engine.label = state.engine.label.replace('$', '8');
                                        break;
                                     case 9:
                                        state.engine.label = state.engine.label.replace('$', '9');
                                        break;
                                     case 10: {
                                        int dollarIndex = state.engine.label.indexOf('$');
                                        if (dollarIndex != -1) {
                                            state.engine.label = state.engine.label.substring(0, dollarIndex) + "10" + state.engine.label.substring(dollarIndex + 1);
                                        }
                                        break;
                                     }
                                     default:
                                        break;
                                    }

                                    state.engine.menuPanel.drawWrappedText(state.engine.label, 0, state.engine.label.length(), state.engine.screenWidth - 16, state.engine.screenWidth / 2, state.engine.screenHeight / 3, 1, 0, -1, -1);
                                    panel.drawHelpBar();
                                    panel.drawSoftkey(0, 0);
                                    panel.drawSoftkey(1, 1);
                                    break;
                                 }
                                 case 7:
                                    state.engine.drawSegmentAt(274, state.engine.screenWidth - state.engine.getSegmentWidth(274) >> 1, state.engine.screenHeight - state.engine.getSegmentHeight(274) >> 1);
                                    // Steps 7 and 8 draw segment 274 or 268 centered, with
                                    // texts[73] placed at three quarters of the height.
                                    state.engine.menuPanel.drawWrappedText(panel.texts[73], 0, panel.texts[73].length(), state.engine.screenWidth - 16, state.engine.screenWidth >> 1, state.engine.screenHeight - (state.engine.screenHeight >> 2), 1, 0, -1, -1);
                                    break;
                                 case 8:
                                    state.engine.drawSegmentAt(268, state.engine.screenWidth - state.engine.getSegmentWidth(268) >> 1, state.engine.screenHeight - state.engine.getSegmentHeight(268) >> 1);
                                    state.engine.menuPanel.drawWrappedText(panel.texts[73], 0, panel.texts[73].length(), state.engine.screenWidth - 16, state.engine.screenWidth >> 1, state.engine.screenHeight - (state.engine.screenHeight >> 2), 1, 0, -1, -1);
                                    break;
                                 default:
                                    break;
                                }
                            }
                        }

                        if (showFps) {
                            elapsedTime = System.currentTimeMillis();
                            frameDuration = elapsedTime - startTime;
                            // frameDuration is the time in milliseconds since the last frame-rate
                            // overlay. It is raised to 1 so the division is never by zero; for
                            // example, 40 ms gives 25. startTime only moves while showFps is
                            // set, so the first figure after switching it on covers the whole time
                            // it was off.
                            if (frameDuration <= 0L) {
                                frameDuration = 1L;
                            }

                            int fps = (int)(1000L / frameDuration);
                            owner.label = "" + fps;
                            menuPanel.drawText(label, 0, label.length(), screenWidth >> 1, screenHeight, 9);
                            // The time is read again after drawing, so the time spent drawing the
                            // text counts toward the next frame's figure.
                            startTime = System.currentTimeMillis();
                        }

                        // flags bit 128 shows frameCount at three quarters of the width.
                        if ((flags & 128) != 0) {
                            owner.label = "" + frameCount;
                            menuPanel.drawText(label, 0, label.length(), (screenWidth >> 1) + (screenWidth >> 2), screenHeight, 9);
                        }

                        if ((flags & 32) != 0) {
                            if ((flags & 64) != 0) {
                                // Bit 64 forces a garbage collection before the memory figures are
                                // read and adds "G" to the label; debugMode adds "D".
                                System.gc();
                            }

                            // The clip is reset to the full screen because this overlay draws
                            // straight onto graphics after the scene, and a smaller clip left by
                            // earlier drawing would cut it off.
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, 50);
                            graphics.setColor(255, 255, 255);
                            long totalMemory = Runtime.getRuntime().totalMemory();
                            String prefix = "";
                            long freeMemory = Runtime.getRuntime().freeMemory();
                            // Both lines are right-aligned 10 pixels from the right edge inside
                            // the 50-pixel strip.
                            graphics.drawString("TotalMem: " + String.valueOf(totalMemory), screenWidth - 10, 10, Graphics.TOP | Graphics.RIGHT);
                            if (debugMode) {
                                prefix = "" + "D";
                            }

                            if ((flags & 64) != 0) {
                                prefix = prefix + "G";
                            }

                            // Used memory is totalMemory minus freeMemory, and both are read
                            // before any text is drawn.
                            graphics.drawString(prefix + " UsedMem: " + String.valueOf(totalMemory - freeMemory), screenWidth - 10, 30, Graphics.TOP | Graphics.RIGHT);
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // graphics is reset after every drawn frame, including one ended by an exception.
            graphics = null;
        }
    }

    /**
     * Paints the race view and the HUD.
     */
    private void paintFrame() {
            // Draw the 3D scene
            setClipArea(0, 29, this.screenWidth, screenHeight - 29 - 14);
            owner.renderer.drawHorizon();
            graphics.setClip(0, 29, this.screenWidth, screenHeight - 29 - 14);
            owner.renderer.beginFrame();
            owner.renderer.scrollTextures();
            owner.renderer.drawVisibleSprites();
            owner.renderer.cullSprites();

            // Draw the selected car's model enlarged
            if (controller.pinkSlipRace) {
                    // controller.pinkSlipOpponent is used as an actor index, and an eliminated car there
                    // is not drawn.
                    int index = controller.pinkSlipOpponent;
                    if (!actors[index].eliminated) {
                            CarView carView = actors[index].carModel;
                            int posX = actors[index].posX;
                            int posY = actors[index].height;
                            int posZ = actors[index].posZ;
                            float tx, ty, tz;
                            carView.transform.setIdentity();
                            // Positions are fixed point with 8 fractional bits; multiplying by
                            // 1/256 turns them into float units. For example, posX 512 gives
                            // 2.0. The extra 152 lifts the model by 152/256 before the 1.5x
                            // scale.
                            tx = (posX + carView.session.offsets[13][0]) * 0.00390625F;
                            ty = (posY + carView.session.offsets[13][1] + 152) * 0.00390625F;
                            tz = (posZ + carView.session.offsets[13][2]) * 0.00390625F;
                            carView.transform.postTranslate(tx, ty, tz);
                            carView.transform.postScale(1.5F, 1.5F, 1.5F);
                            carView.renderer.graphics3D.render(carView.specs.mesh, carView.transform);
                    }
            }

            // Draw the other cars; the drawing order depends on the player's state
            if (!actors[0].spunOut) {
                    // The other cars are drawn far-to-near or near-to-far depending on
                    // spunOut, so overlap order follows the player's state. Entries flagged
                    // isPlayer are skipped because actors[0] is drawn last, on top.
                    for (int ci = 9; ci > -1; ci--) {
                            if (!sortedActors[ci].isPlayer) {
                                    sortedActors[ci].render();
                            }
                    }
            } else {
                    for (int ci = 0; ci < 10; ci++) {
                            if (!sortedActors[ci].isPlayer) {
                                    sortedActors[ci].render();
                            }
                    }
            }
            actors[0].render();
            owner.renderer.endFrame();

            // Draw HUD
            GameSession session = hudScene;
            // Reset to the full screen before HUD drawing, since the scene pass left the
            // narrower rectangle.
            session.engine.setClipArea(0, 0, session.engine.screenWidth, session.engine.screenHeight);
            session.drawTopBar();

            // The race HUD appears only after the 4000 ms start sequence, and the countdown
            // only before it. At exactly 4000, neither block in this part draws.
            if(session.engine.elapsed > RaceCar.START_TIME)
            {
                session.engine.formatTime(session.engine.elapsed - RaceCar.START_TIME);
                // The time is right-aligned using the width of a fixed template, so its x does
                // not shift as the digits change.
                int timeX = session.engine.screenWidth - session.engine.menuPanel.measureText("00:00.00", 0, "00:00.00".length());
                session.engine.menuPanel.drawText(session.engine.label, 0, session.engine.label.length(), timeX, 0, 0);
                // The label is cleared so the speed text below is built from empty instead of
                // being appended to the time.
                session.engine.label = "";
                if(session.engine.useMph)
                {
                    // The speed is scaled by 559/65536 here and by 900/65536 in the other
                    // branch, each with its own unit text. For example, speed 7282 shows 62
                    // here and 100 there. Math.abs keeps negative speeds unsigned.
                    session.engine.label = new StringBuffer().append(session.engine.label).append(Math.abs((session.engine.actors[0].speed * 559) >> 16)).toString();
                    session.engine.label = new StringBuffer().append(session.engine.label).append(session.engine.messagePanel.texts[70]).toString();
                } else
                {
                    session.engine.label = new StringBuffer().append(session.engine.label).append(Math.abs((session.engine.actors[0].speed * 900) >> 16)).toString();
                    session.engine.label = new StringBuffer().append(session.engine.label).append(session.engine.messagePanel.texts[69]).toString();
                }
                session.engine.menuPanel.drawText(session.engine.label, 0, session.engine.label.length(), session.engine.screenWidth - 4, 27, 10);
                session.drawRacers();
                // The gauge sits 4 px above the 14 px bottom bar, with its top found from
                // segment 100's height.
                int gaugeY = session.engine.screenHeight - session.engine.getSegmentHeight(100) - 14 - 4;
                if(session.engine.actors[0].nitroPhase == 1)
                {
                    // This float fraction of the gauge width sets how much of segment 96 shows
                    // over frame 100. setClipArea narrows to fillWidth for that draw and is reset
                    // to full screen right after, so later HUD parts are not cut.
                    int fillWidth = (int)(((float)session.engine.actors[0].nitroTimer / session.engine.actors[0].nitroTime) * session.engine.getSegmentWidth(100));
                    session.engine.drawSegmentAt(100, 4, gaugeY);
                    session.engine.setClipArea(0, 0, fillWidth, session.engine.screenHeight);
                    session.engine.drawSegmentAt(96, 4, gaugeY);
                    session.engine.setClipArea(0, 0, session.engine.screenWidth, session.engine.screenHeight);
                } else
                if(session.engine.actors[0].nitroPhase == 2)
                {
                    int fillWidth = (int)(((float)session.engine.actors[0].nitroTimer / session.engine.actors[0].nitroRecharge) * session.engine.getSegmentWidth(100));
                    session.engine.drawSegmentAt(100, 4, gaugeY);
                    session.engine.setClipArea(0, 0, fillWidth, session.engine.screenHeight);
                    session.engine.drawSegmentAt(96, 4, gaugeY);
                    session.engine.setClipArea(0, 0, session.engine.screenWidth, session.engine.screenHeight);
                } else
                if(session.engine.actors[0].nitroPhase == 0)
                    if((session.engine.elapsed >> 6 & 1) == 0)
                        session.engine.drawSegmentAt(96, 4, gaugeY);
                    else
                        session.engine.drawSegmentAt(92, 4, gaugeY);
                if(session.engine.controller.copCount > 0)
                {
                    int damage = session.engine.actors[0].damageAccum;
                    // The damage bands are 0..14933, ..44799 and ..74665, which are 1, 3 and 5
                    // times 14933. Above 74665 the row blinks, switching every 1024 ms via bit
                    // 10.
                    if(damage <= 74665)
                    {
                        if(damage > 44799)
                            session.drawInfoRow(68, 60, 56);
                        else
                        if(damage > 14933)
                            session.drawInfoRow(68, 64, 56);
                        else
                            session.drawInfoRow(72, 64, 56);
                    } else
                    if((session.engine.elapsed >> 10 & 1) != 0)
                        session.drawInfoRow(68, 60, 52);
                    else
                        session.drawInfoRow(72, 64, 56);
                } else
                if(session.engine.controller.raceType != 0)
                {
                    if(session.engine.controller.raceType == 1)
                    {
                        session.drawDriftScore(15, 0);
                        session.drawRacePosition(15, session.engine.menuPanel.getLineHeight() - 2);
                    } else
                    if(session.engine.controller.raceType == 2)
                    {
                        int centerX = session.engine.screenWidth >> 1;
                        int baseY = session.engine.screenHeight - 14 - 4;
                        int arcWidth = session.engine.getSegmentWidth(86);
                        int arcX = centerX - (arcWidth >> 1);
                        int arcHeight = session.engine.getSegmentHeight(86);
                        int arcY = baseY - arcHeight;
                        session.engine.drawSegmentAt(86, arcX, arcY);
                        // Both ends are clamped to 0..180, so the marker stays on the half
                        // ellipse. The ellipse box is arcHeight << 1 tall so that its upper
                        // half matches segment 86. For example, needleAngle 90 gives 93 and 86.
                        int startAngle = 180 - (session.engine.needleAngle - 3);
                        int endAngle = 180 - (session.engine.needleAngle + 4);
                        if(startAngle < 0)
                            startAngle = 0;
                        if(startAngle > 180)
                            startAngle = 180;
                        if(endAngle < 0)
                            endAngle = 0;
                        if(endAngle > 180)
                            endAngle = 180;
                        int gear = session.engine.dragGear;
                        // Integer division gives the last third the remainder. For example, a
                        // window of 10 gives windowThird 3 and thirds of 3, 3 and 4 ticks.
                        int windowThird = (session.engine.actors[0].bestShifts[gear] - session.engine.actors[0].earliestShifts[gear]) / 3;
                        int blue = 0;
                        int green = 0;
                        int red = 0;
                        // Marker colour depends on which third of the gear's window the tick count is in
                        if(session.engine.actors[0].gaugeValue <= session.engine.actors[0].earliestShifts[gear] + (windowThird << 1))
                        {
                            if(session.engine.actors[0].gaugeValue <= session.engine.actors[0].earliestShifts[gear] + windowThird)
                            {
                                if(session.engine.actors[0].gaugeValue <= session.engine.actors[0].earliestShifts[gear] + 0)
                                {
                                    if(session.engine.actors[0].gaugeValue < session.engine.actors[0].earliestShifts[gear])
                                    {
                                        green = 255;
                                        blue = 255;
                                        red = 255;
                                    }
                                } else
                                {
                                    green = 0;
                                    blue = 0;
                                    red = 255;
                                }
                            } else
                            {
                                red = 255;
                                blue = 0;
                                green = 255;
                            }
                        } else
                        {
                            red = 0;
                            green = 255;
                            blue = 0;
                        }
                        // From gear 4 on, the marker is always white, whatever the tick window
                        // says.
                        if(session.engine.dragGear >= 4)
                        {
                            green = 255;
                            blue = 255;
                            red = 255;
                        }
                        // The wider window (needleAngle -3..+4) is filled with colour 0 first. The
                        // narrower coloured window (-1..+2) then goes on top, leaving a dark
                        // rim around the marker.
                        session.engine.fillArcShape(arcX, arcY, arcWidth, arcHeight << 1, startAngle, endAngle, 0);
                        startAngle = 180 - (session.engine.needleAngle - 1);
                        endAngle = 180 - (session.engine.needleAngle + 2);
                        if(startAngle < 0)
                            startAngle = 0;
                        if(startAngle > 180)
                            startAngle = 180;
                        if(endAngle < 0)
                            endAngle = 0;
                        if(endAngle > 180)
                            endAngle = 180;
                        session.engine.fillArcShape(arcX, arcY, arcWidth, arcHeight << 1, startAngle, endAngle, red << 16 | green << 8 | blue);
                        session.drawRacePosition(15, 0);
                        int padCenterX = session.engine.screenWidth >> 1;
                        int padBaseY = session.engine.screenHeight - 14 - 4;
                        int padHeight = session.engine.getSegmentHeight(78);
                        int markerY = 0;
                        int padX = padCenterX - (session.engine.getSegmentWidth(78) >> 1);
                        int markerHalf = session.engine.getSegmentWidth(82) >> 1;
                        int midX = session.engine.screenWidth >> 1;
                        int padHalf = session.engine.getSegmentWidth(78) >> 1;
                        int padY = padBaseY - padHeight;
                        session.engine.drawSegmentAt(78, padX, padY);
                        int markerX = 0;
                        // dragGear 0..5 picks the marker spot on pad 78. Its parity picks the
                        // top or bottom edge, and dragGear / 2 picks the left, middle or right
                        // column. Any other value leaves markerX and markerY at 0.
                        switch(session.engine.dragGear)
                        {
                            case 0:
                            case 2:
                            case 4:
                                markerY = padY - markerHalf;
                                break;
                            case 1:
                            case 3:
                            case 5:
                                markerY = (padY + padHeight) - markerHalf;
                                break;
                        }
                        switch(session.engine.dragGear)
                        {
                            case 0:
                            case 1:
                                markerX = (midX - padHalf) - markerHalf;
                                break;
                            case 2:
                            case 3:
                                markerX = midX - markerHalf;
                                break;
                            case 4:
                            case 5:
                                markerX = (midX + padHalf) - markerHalf;
                                break;
                        }
                        session.engine.drawSegmentAt(82, markerX, markerY);
                    }
                } else
                {
                    session.drawRacePosition(15, 0);
                }
            }
            // The hint is shown only in turn types 0 and 1, while nitroCharges is positive, the
            // car is not boosting and speed is above 0.
            if(session.engine.controller.raceType == 0 || session.engine.controller.raceType == 1)
                if(session.engine.actors[0].nitroCharges > 0 && !session.engine.actors[0].wasBoosting && session.engine.actors[0].speed > 0)
                {
                    String hint = session.engine.messagePanel.texts[67];
                    int margin = 20;
                    int wrapWidth = session.engine.screenWidth - margin;
                    int textX = session.engine.screenWidth >> 1;
                    int textY = session.engine.screenHeight >> 1;
                    session.engine.menuPanel.drawWrappedText(hint, 0, hint.length(), wrapWidth, textX, textY, 1, 0, -1, -1);
                }
            session.engine.setClipArea(0, 0, session.engine.screenWidth, session.engine.screenHeight);
            if(session.engine.elapsed >= RaceCar.START_TIME)
            {
                // messageExpiry is an expiry time on the elapsed clock. The message or segment stays
                // until elapsed catches up.
                if(session.engine.messageExpiry > session.engine.elapsed && session.engine.mode == 1)
                {
                    if(session.engine.messageText != null)
                    {
                        session.engine.setClipArea(0, 0, session.engine.screenWidth, session.engine.screenHeight);
                        int messageWidth = session.engine.screenWidth - 16;
                        int messageX = session.engine.screenWidth >> 1;
                        int messageY = (session.engine.screenHeight >> 2) + 10;
                        session.engine.menuPanel.drawWrappedText(session.engine.messageText, 0, session.engine.messageText.length(), messageWidth, messageX, messageY, 1, 0, -1, -1);
                    } else
                    if(session.engine.messageSegment != -1)
                    {
                        session.engine.setClipArea(0, 0, session.engine.screenWidth, session.engine.screenHeight);
                        session.engine.drawSegmentAt(session.engine.messageSegment, (session.engine.screenWidth >> 1) - 68, (session.engine.screenHeight >> 1) - 20);
                    } else
                    {
                        // With nothing to show, the expiry is moved into the past, so the next
                        // frame takes the resetStatus path.
                        session.engine.messageExpiry = session.engine.elapsed - 1;
                    }
                } else
                if(session.engine.messageExpiry > 0)
                    session.engine.resetStatus();
            } else
            {
                // Start countdown
                int countdownX = session.engine.screenWidth - session.engine.getSegmentWidth(34) >> 1;
                session.engine.drawSegmentAt(34, countdownX, 0);
                if(!session.engine.controller.rollingStart)
                {
                    // Countdown segments: none up to 1000 ms, 38 up to 2000, 46 up to 3000,
                    // then 42. A rolling start shows 42 at once.
                    if(session.engine.elapsed <= 3000)
                    {
                        if(session.engine.elapsed <= 2000)
                        {
                            if(session.engine.elapsed > 1000)
                                session.engine.drawSegmentAt(38, countdownX, 7);
                        } else
                        {
                            session.engine.drawSegmentAt(46, countdownX, 23);
                        }
                    } else
                    {
                        session.engine.drawSegmentAt(42, countdownX, 39);
                    }
                } else
                {
                    session.engine.drawSegmentAt(42, countdownX, 39);
                }
            }
            // Position readout
            if((session.engine.flags & 2) != 0)
            {
                // Debug readout when bit 2 of flags is set. The >> 8 drops the fractional bits
                // to show whole units.
                session.engine.label = (new StringBuffer()).append("").append(session.engine.actors[0].posX >> 8).toString();
                session.engine.menuPanel.drawText(session.engine.label, 0, session.engine.label.length(), session.engine.screenWidth - 68, session.engine.screenHeight - 68, 0);
                session.engine.label = (new StringBuffer()).append("").append(session.engine.actors[0].posZ >> 8).toString();
                session.engine.menuPanel.drawText(session.engine.label, 0, session.engine.label.length(), session.engine.screenWidth - 68, session.engine.screenHeight - 58, 0);
                session.engine.label = (new StringBuffer()).append("").append(session.engine.actors[0].height >> 8).toString();
                session.engine.menuPanel.drawText(session.engine.label, 0, session.engine.label.length(), session.engine.screenWidth - 68, session.engine.screenHeight - 48, 0);
            }
            session.engine.setClipArea(0, 0, session.engine.screenWidth, session.engine.screenHeight);
            session.engine.messagePanel.drawHelpBar();
            if(session.engine.mode == 1)
                session.engine.messagePanel.drawSoftkey(7, 0);

        // Counts painted frames only; it does not depend on elapsed.
        frameCounter++;
    }

    private void updateFrame(int dt) {
        if (damageTimer > 0) {
            damageTimer -= dt;
            if (damageTimer < 0) {
                damageTimer = 0;
            }
        }
        if (shakeTimer > 0) {
            // While the shake timer runs, time is slowed to a third, and everything below uses the
            // reduced dt. A step under 3 ms becomes 0, which skips all car physics for this call.
            dt /= 3;
            shakeTimer -= dt;
            if (shakeTimer < 0) {
                shakeTimer = 0;
            }
            updateCamera();
        }
        if (mode == 1 && (flags & 8) == 0) {
            elapsed += dt;
            // Integer division truncates, so idle time starts counting only once elapsed passes
            // 4000, not 5000.
            if ((5000 - elapsed) / 1000 <= 0) {
                idleTime += dt;
            }
        }
        // Bit 0x10000 of frame is a one-shot request. It advances cameraView through 0, 1, 2 and
        // is cleared so it fires once.
        if ((heldKeyMask & 0x10000) == 65536) {
            cameraView++;
            if (cameraView >= 3) {
                cameraView = 0;
            }
            updateCamera();
            heldKeyMask &= ~0x10000;
        }
        if (dt != 0) {
            int sortIdx = 1;
            // dt is non-zero here, so this division is safe. For example, dt = 50 gives invStep =
            // 1310.
            int invStep = 65536 / dt;
            // insertion sort of the cars by rankKey
            while (sortIdx < 10) {
                int j = sortIdx;
                int rank = sortedActors[sortIdx].rankKey;
                RaceCar temp = sortedActors[sortIdx];
                while (sortedActors[j - 1].rankKey > rank) {
                    sortedActors[j] = sortedActors[j - 1];
                    if (--j <= 0) {
                        break;
                    }
                }
                sortIdx++;
                sortedActors[j] = temp;
            }
            for (int k = 0; k < 10; k++) {
                drawOrder[k].integrate(dt);
            }
            if (elapsed < RaceCar.START_TIME) {
                // Before 4000 ms, all cars are held still unless an early start is allowed. In
                // that case only the player ticks, with driveTime forced very high.
                if (owner.controller.rollingStart) {
                    actors[0].driveTime = 500000000;
                    actors[0].tick(dt, invStep);
                } else {
                    for (int k = 0; k < 10; k++) {
                        sortedActors[k].speed = 0;
                        sortedActors[k].velX = 0;
                        sortedActors[k].velZ = 0;
                        sortedActors[k].pitchRate = 0;
                        sortedActors[k].rollRate = 0;
                        sortedActors[k].yawRate = 0;
                        sortedActors[k].rescueTimer = 0;
                    }
                }
            } else {
                for (int k = 0; k < 10; k++) {
                    drawOrder[k].tick(dt, invStep);
                }
            }
            // Each pair is tested once (m > k). Only active, recently hit cars within 1500 on both
            // axes are tested.
            for (int k = 0; k < 10; k++) {
                if (!sortedActors[k].eliminated && sortedActors[k].outOfViewTime <= 2000) {
                    for (int m = k + 1; m < 10; m++) {
                        if (sortedActors[m].eliminated || 
                        sortedActors[m].outOfViewTime > 2000 ||
                        Math.abs(sortedActors[k].posX - sortedActors[m].posX) >= 1500
                         || Math.abs(sortedActors[k].posZ - sortedActors[m].posZ) >= 1500) {
                            continue;
                        }
                        sortedActors[k].collideWith(sortedActors[m], dt, invStep);
                    }
                }
            }
            if (!owner.controller.raceOver) {
                if (elapsed >= 6000) {
                    decoyRespawnTimer += dt;
                    // respawn one removed decoy car a little behind the player
                    if (owner.controller.copCount > 0 && decoyRespawnTimer > 1000) {
                        int k = 0;
                        while (k < owner.controller.copCount) {
                            if (decoyActors[k].eliminated == false) {
                                k++;
                                continue;
                            }
                            decoyActors[k].eliminated = false;
                            decoyActors[k].lapCount = actors[0].lapCount;
                            decoyActors[k].damageAccum = 0;
                            int pointIndex = actors[0].pathIndex - 2;
                            decoyActors[k].aiMode = 0;
                            if (pointIndex < 0) {
                                pointIndex = 0;
                            }
                            int launchSpeed = actors[0].speed + 3000;
                            // The launch speed is the player's speed plus 3000, but never under a
                            // quarter of the decoy's maxSpeed.
                            if (launchSpeed < decoyActors[k].maxSpeed >> 2) {
                                launchSpeed = decoyActors[k].maxSpeed >> 2;
                            }
                            // Path points are 5 shorts each: x, z, then a heading. The heading is
                            // shifted into the 24-bit angle range and turned by 2^22, a quarter of
                            // that range.
                            decoyActors[k].heading = ((decoyActors[k].trackPoints[pointIndex * 5 + 2] << 8) + 4194304 & 16777215);
                            decoyActors[k].spunOut = false;
                            decoyActors[k].reversed = false;
                            decoyActors[k].posZ = decoyActors[k].trackPoints[pointIndex * 5 + 1] << 4;
                            decoyActors[k].posX = decoyActors[k].trackPoints[pointIndex * 5] << 4;
                            decoyActors[k].pathIndex = pointIndex;
                            decoyActors[k].snapToSegment(pointIndex);
                            decoyActors[k].outOfViewTime = 2000;
                            decoyActors[k].sinceStart = 0;
                            decoyActors[k].velX = (-lookupSine(decoyActors[k].heading >> 8) * launchSpeed >> 14);
                            decoyActors[k].velZ = (-lookupCosine(decoyActors[k].heading >> 8) * launchSpeed >> 14);
                            decoyActors[k].speed = 0;
                            decoyActors[k].wasBoosting = false;
                            decoyActors[k].spinRate = 0;
                            decoyActors[k].smoothedSpeed = decoyActors[k].maxSpeed;
                            decoyActors[k].modeTimer = 0;
                            decoyActors[k].lastForwardSpeed = 0;
                            decoyActors[k].damageAccum = 0;
                            decoyRespawnTimer = 0;
                            break;
                        }
                    }
                    for (int k = 0; k < owner.controller.copCount; k++) {
                        // A decoy is retired only after 1000 ms alive, once it has gone 14000
                        // without a hit or has fallen more than 4 behind.
                        if (decoyActors[k].eliminated || (decoyActors[k].outOfViewTime <= 14000 && decoyActors[k].raceGap <= 4) || decoyActors[k].sinceStart <= 1000) {
                            continue;
                        }
                        decoyActors[k].eliminated = true;
                    }
                }
                if (owner.controller.trafficResource != -1) {
                    for (int k = 0; k < 3; k++) {
                        RaceCar ghost = ghostCars[k];
                        // While the player spins hard, idle rivals try a fresh spawn on path E
                        // each frame. A spawn needs a point 20000 to 51000 away (Manhattan
                        // distance), ahead of the camera, and at least 1000 from every other
                        // active car. If it fails, the ghost stays eliminated and retries next
                        // frame.
                        if (actors[0].spinRate > 2000 && (ghost.outOfViewTime > 2000 || ghost.eliminated)) {
                            ghost.eliminated = true;
                            ghost.spinRate = 0;
                            ghost.velX = 0;
                            ghost.velZ = 0;
                            ghost.setPath(trafficPath, trafficPathCount, trafficPathLength);
                            ghost.spunOut = false;
                            ghost.reversed = false;
                            // Shifting before Math.abs keeps the argument from being
                            // Integer.MIN_VALUE, so the slot is always in 0 to pointCount-1.
                            int slot = Math.abs(random.nextInt() >> 16) % ghost.pointCount;
                            int base = slot * 5;
                            int dxA = actors[0].posX - (ghost.trackPoints[base] << 4);
                            int dzA = actors[0].posZ - (ghost.trackPoints[base + 1] << 4);
                            int dist = Math.abs(dxA) + Math.abs(dzA);
                            if (dist <= 20000 || dist >= 51000) {
                                continue;
                            }
                            int fwdX = -lookupSine(heading >> 8);
                            int fwdZ = -lookupCosine(heading >> 8);
                            int cx = ghost.trackPoints[base] << 4;
                            int cz = ghost.trackPoints[base + 1] << 4;
                            // only spawn ahead of the camera
                            if ((cx - camX) * fwdX + (cz - camZ) * fwdZ <= 0) {
                                continue;
                            }
                            int n;
                            for (n = 0; n < 10; n++) {
                                RaceCar other = sortedActors[n];
                                if (!other.eliminated && other.carIndex != ghost.carIndex) {
                                    int ddx = other.posX - cx;
                                    int ddz = other.posZ - cz;
                                    if (ddx * ddx + ddz * ddz < 1000000) {
                                        break;
                                    }
                                }
                            }
                            if (n == 10) {
                                ghost.eliminated = false;
                                ghost.aiMode = 0;
                                ghost.lapCount = 0;
                                int maxSpeed = ghost.maxSpeed;
                                if (!ghost.reversed) {
                                    ghost.heading = ((ghost.trackPoints[base + 2] << 8) + 4194304 & 16777215);
                                } else {
                                    ghost.heading = (-ghost.trackPoints[base + 2] << 8) - 4194304 & 16777215;
                                }
                                ghost.posX = cx;
                                ghost.posZ = cz;
                                ghost.lapCount = actors[0].lapCount;
                                ghost.pathIndex = slot;
                                ghost.snapToSegment(slot);
                                ghost.outOfViewTime = 0;
                                ghost.sinceStart = 0;
                                ghost.velX = (-lookupSine(ghost.heading >> 8) * maxSpeed >> 14);
                                ghost.velZ = (-lookupCosine(ghost.heading >> 8) * maxSpeed >> 14);
                                ghost.vertVel = 0;
                                ghost.speed = 0;
                                ghost.wasBoosting = false;
                                ghost.spinRate = 0;
                                ghost.smoothedSpeed = ghost.maxSpeed;
                                ghost.integrate(dt);
                                ghost.damageAccum = 0;
                                ghost.steering = 0;
                                ghost.modeTimer = 0;
                                // The spawn point list is kept in altTrackPoints before the ghost
                                // switches back to path A for driving.
                                ghost.altTrackPoints = ghost.trackPoints;
                                ghost.setPath(mainPath, mainPathCount, mainPathLength);
                            }
                            continue;
                        }
                        if (ghost.outOfViewTime > 2000) {
                            ghost.eliminated = true;
                            ghost.spinRate = 0;
                            ghost.velX = 0;
                            ghost.velZ = 0;
                            continue;
                        }
                        int dx = actors[0].posX - ghost.posX;
                        int dz = actors[0].posZ - ghost.posZ;
                        // A ghost is retired once it is more than 2000 from the player and behind
                        // the camera's heading.
                        if (Math.abs(dx) + Math.abs(dz) <= 2000 || dx * -lookupSine(heading >> 8) + dz * -lookupCosine(heading >> 8) <= 0) {
                            continue;
                        }
                        // 2001 marks the ghost as free, so the spawn branch can reuse it on a
                        // later pass.
                        ghost.outOfViewTime = 2001;
                        ghost.eliminated = true;
                        ghost.spinRate = 0;
                        ghost.velX = 0;
                        ghost.velZ = 0;
                    }
                }
            }
            for (int k = 0; k < 10; k++) {
                drawOrder[k].stepPhysics(dt, invStep);
            }
        }
        if (mode == 1) {
            // free becomes 0 when the player and a nearby decoy are both slower than 6000, which
            // means the player is boxed in.
            int free = 1;
            if (Math.abs(actors[0].speed) < 6000) {
                for (int k2 = 0; k2 < owner.controller.copCount; k2++) {
                    if (decoyActors[k2].eliminated == false && decoyActors[k2].distToPlayer < 2500 && Math.abs(decoyActors[k2].speed) < 6000) {
                        free = 0;
                        actors[0].boxedInTime += dt;
                        break;
                    }
                }
            }
            if (actors[0].boxedInTime > 0) {
                if (free != 0) {
                    // Once past 1000 ms, the countdown keeps running until 4000 even if the player
                    // breaks free.
                    if (actors[0].boxedInTime <= 1000 || actors[0].boxedInTime >= 4000) {
                        if (actors[0].boxedInTime > 1000) {
                            owner.setStatusMessage(owner.messagePanel.texts[185], false);
                        }
                        actors[0].boxedInTime = 0;
                    } else {
                        actors[0].boxedInTime += dt;
                    }
                }
                if (actors[0].boxedInTime > 1000) {
                    // This shows the seconds left. For example, boxedInTime = 2300 shows 3. Past
                    // 5000 the decoys switch to aiMode 4 and the state changes to 5.
                    owner.setStatusMessage(owner.messagePanel.texts[186] + " " + ((5000 - actors[0].boxedInTime) / 1000 + 1), false);
                    if (actors[0].boxedInTime > 5000) {
                        for (int k2 = 0; k2 < owner.controller.copCount; k2++) {
                            decoyActors[k2].aiMode = 4;
                        }
                        setState(5);
                    }
                }
            }
        } else if (mode == 4 || mode == 5) {
            // Damping is 5% per call and does not scale with dt.
            actors[0].velX = (int) (actors[0].velX * 0.95f);
            actors[0].velZ = (int) (actors[0].velZ * 0.95f);
            if (mode == 5) {
                int side = owner.random.nextInt() & 1;
                RaceCar player = actors[0];
                int offX = (player.world.random.nextInt() & 16383) - 8192;
                int offZ = (player.world.random.nextInt() & 16383) - 8192;
                player.spawnParticle(0, 250, 2000, player.posX + (player.wheels[side].screenX + offX >> 8) >> 1, player.posZ - (player.wheels[side].originY + offZ >> 8) >> 1, (player.wheels[side].originZ >> 8) + 15);
            }
            for (int k = 0; k < owner.controller.copCount; k++) {
                decoyActors[k].velX = (int) (decoyActors[k].velX * 0.95f);
                decoyActors[k].velZ = (int) (decoyActors[k].velZ * 0.95f);
            }
        }
        updateCameraTarget(dt);
        updateCamera(dt);
        updateVisibleCells();
        if (mode == 1) {
            // Place is 1 plus each rival that is ahead (negative gap) or level with a higher
            // segmentTime.
            int place = 1;
            for (int i = 1; i < owner.controller.opponentCount + 1; ++i) {
                if (actors[i].raceGap >= 0) {
                    if (actors[i].raceGap == 0 && actors[0].segmentTime < actors[i].segmentTime) {
                        ++place;
                    }
                    continue;
                }
                ++place;
            }
            racePosition = place;
            if (actors[0].finishPlace > 0) {
                startOutro();
            }
        }
        switch (owner.controller.raceType) {
            case 2: {
                if (actors[1].gear == 3 && actors[1].nitroTimer == 0 && !opponentNitroFired) {
                    actors[1].nitroTimer = actors[1].nitroTime;
                    actors[1].nitroPhase = 1;
                    opponentNitroFired = true;
                }
                if (elapsed >= RaceCar.START_TIME) {
                    int stage = dragGear;
                    // This reads gearSpeedBounds[stage + 1]. dragGear stops advancing at 4, so
                    // at least 6 entries are needed.
                    int start = gearSpeedBounds[stage];
                    float span = gearSpeedBounds[stage + 1] - start;
                    int speed = actors[0].speed;
                    if (span != 0.0f) {
                        ratio = (speed - start) / span;
                    } else {
                        ratio = speed - start;
                    }
                    int sampleLo = actors[0].needleStarts[stage];
                    int sampleHi = actors[0].bestShifts[stage];
                    int tolerance = shiftTolerances[stage];
                    int interp;
                    actors[0].gaugeValue = interp = (int) (ratio * (sampleHi - sampleLo) + sampleLo);
                    needleAngle = interp / 100 << 1;
                    if (interp >= owner.gearLimits[stage] + 1000) {
                        if ((shiftScore -= 5) < 0) {
                            shiftScore = 0;
                        }
                    } else if ((shiftScore += 5) > 100) {
                        shiftScore = 100;
                    }
                    if (interp < actors[0].earliestShifts[stage]) {
                        inShiftWindow = false;
                    } else {
                        inShiftWindow = true;
                    }
                    if (dragGear < 2 && actors[0].nitroPhase != 3) {
                        actors[0].nitroPhase = 2;
                        actors[0].nitroTimer = 0;
                    }
                    if (((heldKeyMask & 256) == 256 || (heldKeyMask & 2097152) == 2097152) && actors[0].nitroPhase == 0) {
                        actors[0].nitroTimer = actors[0].nitroTime;
                        actors[0].nitroPhase = 1;
                    }
                    if (!advanceRequested || dragGear >= 4) {
                        break;
                    }
                    inShiftWindow = false;
                    advanceRequested = false;
                    ++dragGear;
                    // There is no penalty within plus or minus tolerance of sampleHi. Otherwise
                    // shiftScore drops by the distance from sampleHi / 100.
                    if (interp <= sampleHi + tolerance) {
                        if (interp >= sampleHi - tolerance) {
                            break;
                        }
                        shiftScore -= (sampleHi - interp) / 100;
                        break;
                    }
                    shiftScore -= (interp - sampleHi) / 100;
                }
                break;
            }
        }
        // The track bindings for raceType 2 are reapplied on every call.
        if (owner.controller.raceType == 2) {
            actors[0].setPath(secondPath, secondPathCount, secondPathLength);
            actors[1].setPath(mainPath, mainPathCount, mainPathLength);
            actors[2].setPath(thirdPath, thirdPathCount, thirdPathLength);
            actors[3].setPath(fourthPath, fourthPathCount, fourthPathLength);
        }
    }

    final void setState(int newState) {
      changingState = true;
      int oldMode = mode;
      // The state is truncated to a byte, so only values from -128 to 127 survive unchanged.
      mode = (byte) newState;
      // State 3 skips the immediate repaint and collection.
      if (newState != 3) {
        forceRepaint();
        System.gc();
      }
      if (newState == 1) {
        try {
          heldKeyMask = 0;
          frameCounter = 0;
          resetStatus();
          shakeTimer = 0;
          damageTimer = 0;
          elapsed = 0;
          if (controller.copCount > 0)
            owner.elapsed = RaceCar.START_TIME;
          if (owner.controller.raceType != 2)
            actors[0].isPlayer = true;
          else
            actors[0].isPlayer = false;
          for (int i = 0; i < 4; i++)
            actors[i].spunOut = false;
          if (owner.controller.raceType == 2) {
            // Shifting left by 4 scales start positions by 16, so 10 becomes 160.
            actors[0].posX = secondPath[0] << 4;
            actors[0].posZ = secondPath[1] << 4;
            actors[1].posX = mainPath[0] << 4;
            actors[1].posZ = mainPath[1] << 4;
            actors[2].posX = thirdPath[0] << 4;
            actors[2].posZ = thirdPath[1] << 4;
            actors[3].posX = fourthPath[0] << 4;
            actors[3].posZ = fourthPath[1] << 4;
            for (int i = 0; i < 4; i++)
              if (actors[i].carModel.variant != null) {
                CarView tune = actors[i].carModel.specs.tunes[actors[i].carModel.variant.tuneIndex];
                actors[i].maxSpeed = tune.topSpeed * RaceCar.MPH_TO_SPEED;
                // Multiplication and division bind tighter than the shift, so this doubles brake: 3
                // gives 6.
                actors[i].brakeRate = tune.brake * 100 / 100 << 1;
              }

            // The speed range is cut into five equal steps, and the remainder stays in the first
            // entry. A top speed of 1003 gives a step of 200 and entries 3, 203, 403, 603, 803,
            // 1003.
            int topSpeed = actors[0].maxSpeed;
            int step = topSpeed / 5;
            gearSpeedBounds[0] = topSpeed - step * 5;
            gearSpeedBounds[1] = topSpeed - (step << 2);
            gearSpeedBounds[2] = topSpeed - step * 3;
            gearSpeedBounds[3] = topSpeed - (step << 1);
            gearSpeedBounds[4] = topSpeed - step;
            gearSpeedBounds[5] = topSpeed;
          }
          updateFrame(16);
        } catch (Exception exception) {
        }
      } else if (newState == 2) {
        try {
          forceRepaint();
          loadStep = -2;
          heldKeyMask = 0;
          pauseRequested = false;
          exitTimer = 0;
          actionPending = false;
          hintVariant = Math.abs(random.nextInt()) % 3;
          owner.loadImage(180, false);
        } catch (Exception exception) {
        }
      } else if (newState == 3) {
        try {
          heldKeyMask = 0;
          stateTime = 0;
          actionPending = false;
          menuAction = 0;
          stopMusic(306);
          stopSound(306);
          // A failure to start the player is caught on its own, so the remaining setup still runs.
          try {
            preloadSound(303);
          } catch (Exception e) {
          }
          pauseSounds();
          muteMusic(306, 0);
          stopSound(306);
          // The menu position is reset only when entering state 3 from a different state.
          if (oldMode != 3) {
            menuIndex = 0;
            menuPage = 0;
            owner.menuScreen.state = 0;
          }
        } catch (Exception e) {
        }
      } else if (newState == 4 || newState == 5 || mode == 6) {
        try {
          exitRequested = false;
          owner.controller.raceOver = true;
          stateTime = 0;
          heldKeyMask = 0;
          stopMusic(306);
          stopSound(306);
          try {
            preloadSound(303);
          } catch (Exception e) {
          }
          pauseSounds();
          loadImage(180, false);
          actors[0].driveTime = 0;
          actors[0].nitroTimer = 0;
          formatTime(elapsed - RaceCar.START_TIME);
          int cup = controller.cup;
          int course = controller.course;
          owner.controller.busted = false;
          if (mode == 5 || mode == 6) {
            racePosition = owner.controller.opponentCount + 1;
            if (mode == 5)
              owner.controller.busted = true;
          }
          // Multiplying by 6553 and shifting right by 16 divides by roughly ten, so a driftAccum of
          // 1000 adds 99.
          actors[0].score += actors[0].driftAccum * 6553 >> 16;
          if (actors[0].finishPlace > 0) {
            boolean isBetter = true;
            // The first 4000 ms of elapsed time are not part of the recorded time, matching
            // formatTime(elapsed - START_TIME) above.
            int newTime = owner.elapsed - RaceCar.START_TIME;
            int oldTime = owner.profile.bestTimes[cup][course];
            // An old time of zero or less counts as no record, so the new time is kept. Otherwise
            // minutes, then seconds, then hundredths are compared in turn.
            if (oldTime > 0) {
              int oldMin = oldTime / 60000;
              int newMin = newTime / 60000;
              if (newMin < oldMin)
                isBetter = true;
              else if (newMin > oldMin)
                isBetter = false;
              else {
                int oldSec = oldTime / 1000 % 60;
                int newSec = newTime / 1000 % 60;
                if (newSec < oldSec)
                  isBetter = true;
                else if (newSec > oldSec)
                  isBetter = false;
                else {
                  int oldMS = oldTime / 10 % 100;
                  int newMS = newTime / 10 % 100;
                  isBetter = newMS < oldMS || oldMS == 0;
                }
              }
            }
            if (isBetter)
              owner.profile.bestTimes[cup][course] = newTime;
            // Only a higher score replaces the stored one.
            if (owner.profile.bestScores[cup][course] < (int) actors[0].score)
              owner.profile.bestScores[cup][course] = (int) actors[0].score;
            owner.profile.saveProfile();
          }
          if (!owner.controller.demoRace) {
            boolean raceComplete = false;
            if (controller.copCount <= 0)
              raceComplete = racePosition == 1 && (menuScreen.carView.courses[cup][course].targetScore == 0 || actors[0].score >= menuScreen.carView.courses[cup][course].targetScore);
            else
              raceComplete = !controller.busted;
            if (raceComplete) {
              int newCup;
              // Each cup has four courses. Finishing course 3 moves on to course 0 of the next cup,
              // and going past cup 3 sets specialCarPending instead of unlocking a cell.
              int newCourse = course + 1;
              if (newCourse >= 4) {
                newCourse = 0;
                newCup = cup + 1;
                menuScreen.newCupPending = true;
              } else
                newCup = cup;
              if (newCup < 4) {
                // The next cell is unlocked only while it is still empty; otherwise newCupPending is
                // cleared.
                if (profile.isCourseLocked(newCup, newCourse)) {
                  profile.openCourses[newCup][newCourse] = 1;
                  controller.nextCourseUnlocked = true;
                } else
                  menuScreen.newCupPending = false;
              } else {
                menuScreen.newCupPending = false;
                menuScreen.specialCarPending = true;
              }
            }
            if (controller.pinkSlipRace) {
              if (pinkSlipWon) {
                // pinkSlipOpponent is used as a 1-based index into the course's cars. pinkSlipCarWon is set only when the id
                // was not already unlocked.
                int unlockId = menuScreen.carView.courses[cup][course].cars[controller.pinkSlipOpponent - 1];
                if (!profile.isUnlocked(unlockId))
                  controller.pinkSlipCarWon = true;
                profile.unlocked[unlockId] = 1;
              } else
                profile.unlocked[controller.selectedCar] = 0;
            } else if (controller.copCount > 0 && mode == 5)
              profile.unlocked[controller.selectedCar] = 0;
            profile.saveProfile();
          }
          if (mode == 6)
            stateTime = 0;
        } catch (Exception exception) {
        }
      } else if (newState == 7) {
        try {
          replayFrame = 0;
          owner.activeView = 0;
          owner.actors[0].nitroTimer = 0;
          owner.shakeTimer = 0;
          owner.damageTimer = 0;
          // Each of the ten enemies' previous eliminated flags is kept in savedEliminated before all are
          // marked eliminated. Both arrays need at least ten entries.
          for (int i = 0; i < 10; i++) {
            owner.savedEliminated[i] = sortedActors[i].eliminated;
            sortedActors[i].eliminated = true;
          }
          GameCanvas target = owner;
          int result;
          load: {
            if (target.owner.trackName(target.owner.clipIndex) != null) {
              short[] data;
              try {
                DataInputStream stream = new DataInputStream(target.getClass()
                    .getResourceAsStream("/" + target.owner.trackName(target.owner.clipIndex)));
                // Each value takes two bytes, so the count is half the available bytes. With 7
                // bytes, 3 values are read and the odd byte is left unread.
                int count = stream.available() >> 1;
                data = new short[count];
                // little-endian 16-bit values
                for (int k = 0; k < count; k++)
                  data[k] = (short) (stream.readUnsignedByte() | stream.readUnsignedByte() << 8);
                stream.close();
              } catch (Exception exception) {
                result = -1;
                break load;
              }
              // The old level arrays are dropped before the collector runs, so they can be reclaimed
              // before the new ones are allocated.
              target.nodes = null;
              target.cameraKeyCounts = null;
              target.cameraKeys = null;
              target.indices = null;
              target.carKeyCounts = null;
              target.carKeys = null;
              System.gc();
              // data[0] is never read. The header is at index 1, the node count at 2, and the nodes
              // start at 3, so every later read depends on these counts.
              target.replayLength = data[1];
              target.cameraKeyCounts = new short[3];
              target.nodeCount = data[2];
              target.nodes = new short[target.nodeCount];
              int pos = 3;
              for (int k = 0; k < target.nodeCount; k++)
                target.nodes[k] = data[pos++];
              target.cameraKeys = new short[3][][];
              // three layers, each a count followed by rows of four values
              for (int layer = 0; layer < 3; layer++) {
                target.cameraKeyCounts[layer] = data[pos++];
                target.cameraKeys[layer] = new short[target.cameraKeyCounts[layer]][4];
                for (int k = 0; k < target.cameraKeyCounts[layer]; k++)
                  for (int c = 0; c < 4; c++)
                    target.cameraKeys[layer][k][c] = data[pos++];
              }
              target.carTrackCount = data[pos++];
              target.indexCount = data[pos++];
              target.carKeyCounts = new short[target.carTrackCount][4];
              target.indices = new short[target.indexCount];
              for (int k = 0; k < target.indexCount; k++)
                target.indices[k] = data[pos++];
              target.carKeys = new short[target.carTrackCount][4][][];
              // each section holds four layers laid out like the ones above
              for (int section = 0; section < target.carTrackCount; section++) {
                for (int layer = 0; layer < 4; layer++) {
                  target.carKeyCounts[section][layer] = data[pos++];
                  target.carKeys[section][layer] = new short[target.carKeyCounts[section][layer]][4];
                  for (int k = 0; k < target.carKeyCounts[section][layer]; k++)
                    for (int c = 0; c < 4; c++)
                      target.carKeys[section][layer][k][c] = data[pos++];
                }
              }
              System.gc();
              // The result is the number of values consumed. It is -1 when there is no track name or
              // the read fails, and then endClip runs.
              result = pos;
            } else
              result = -1;
          }
          if (result == -1)
            owner.endClip();
          stateTime = 0;
          menuScreen.carView.setActive(true);
        } catch (Exception exception) {
        }
      } else if (newState == 8) {
        try {
          // State 8 runs the state-1 setup, so it ends with state set to 1.
          setState(1);
        } catch (Exception exception) {
        }
      }
      // State 3 keeps pauseRequested set and does not return to the menu here.
      if (newState != 3 && pauseRequested) {
        try {
          pauseRequested = false;
          openPauseMenu();
        } catch (Exception e) {
        }
      }
      changingState = false;
    }

    final int cos(int a) {
      // The table holds 256 entries per full turn, so adding 64 shifts by a quarter turn and cos(0)
      // reads entry 64. Indices wrap with & 0xff.
      return sineTable[a + 64 & 0xff];
    }

    final int sin(int a) {
      return sineTable[a & 0xff];
    }

    // interpolates between neighbouring table entries using the low 8 bits
    final int lookupSine(int a) {
      // The angle is 8.8 fixed point: the high byte picks the entry and the low byte is the
      // fraction. For 0x0180 the result lies halfway between entries 1 and 2, and entry 255
      // interpolates toward entry 0.
      int i = a >> 8 & 0xff;
      short x0 = sineTable[i];
      return x0 + ((sineTable[i + 1 & 0xff] - x0) * (a - (a & ~0xff)) >> 8);
    }

    private void pauseSounds() {
      if (soundSession != null)
        soundSession.stopAllSounds();
    }

    // The next frame's delta is measured from now
    private void resetFrameTiming() {
        lastFrameTime = System.currentTimeMillis();
    }

    public final void start() {
      lastFrameTime = System.currentTimeMillis();
      System.currentTimeMillis();
      // Only the first call creates the thread, while startTime is reset on every call.
      if (gameThread == null) {
        initialized = false;
        loading = true;
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
        gameThread = new Thread(this);
        gameThread.start();
      }
    }

    final boolean isDemoMode() {
      // Demo mode needs the application property UNITYDEMOMODE to be exactly "Y".
      return midlet.getAppProperty("UNITYDEMOMODE") != null && midlet.getAppProperty("UNITYDEMOMODE").equals("Y");
    }

    private boolean isInteractive() {
      // When previousMode is 2, menu entries 1 to 5 are not interactive.
      return !(previousMode == 2 && (menuIndex == 1 || menuIndex == 5 || menuIndex == 2 || menuIndex == 3 || menuIndex == 4));
    }

    final void formatTime(int time) {
      // The result has the form mm:ss.hh and is written to game.label, so 83450 ms gives "01:23.45".
      // Zero or negative times give "--:--.--".
      if (time > 0) {
        int hundredths = time / 10 % 100;
        int s = time / 1000 % 60;
        int m = time / 60000;
        if (m < 10) {
          owner.label = "0";
          owner.label += m;
        } else
          owner.label = new StringBuffer().append("").append(m).toString();
        owner.label += ":";
        if (s < 10)
          owner.label += 0;
        owner.label += s;
        owner.label += ".";
        if (hundredths < 10)
          owner.label += 0;
        owner.label += hundredths;
      } else {
        owner.label = "";
        owner.label += "--:--.--";
      }
    }

    private boolean sampleRotation(int[] out, int time, short[][] keys, int count)
    {
      // An empty track returns false and leaves out untouched. Negative times are mirrored to
      // positive.
      if (count > 0) {
        if (time < 0) {
            time = -time;
        }
        int start = findSegmentIndex(keys, count, time >> 16);
        int mid = (start != count - 1 ? start + 1 : start);
        int midTime = -1;
        int end;
        // a negative key time marks a control key; its magnitude is the control time
        if (keys[mid][0] < 0) {
          midTime = -keys[mid][0];
          end = mid + 1;

            boolean cond;
            if (keys[end][0] >= 0) {
                cond = true;
            } else {
                cond = false;
            }

            assertTrue(cond, "c:\\mobiledevelopment\\ff53d\\src\\game_state_cutscene_share_java.hpp", 432, owner);
        }
        else
        {
          end = mid;
          mid = -1;
        }

        // Equal times cover a zero-length span, which would divide by zero below. They also cover
        // the last key, where end equals start and its values are held.
        if (keys[start][0] == keys[end][0])
        {
          out[0] = keys[end][1];
          out[1] = keys[end][2];
          out[2] = keys[end][3];
          return true;
        }
        if (mid != -1)
        {
          int fraction;
          // Each side of the control key maps to 8192 steps, so the fraction runs 0..16384. Start
          // 10, control 20 and time 15.0 give (5<<16)/(10<<3) = 4096.
          if ((time >> 16) < midTime)
            fraction = (time - (keys[start][0] << 16)) / (midTime - keys[start][0] << 3);
          else {
            fraction = 8192 + (time - (midTime << 16)) / (keys[end][0] - midTime << 3);
          }
          int weightA = 32768 - (lookupCosine(fraction) << 1) << 1;
          int weightB = lookupSine(fraction) << 1 << 1;
          out[0] = lerpFixed4(keys[start][1], keys[mid][1], keys[end][1], weightA, weightB);
          out[1] = lerpFixed4(keys[start][2], keys[mid][2], keys[end][2], weightA, weightB);
          out[2] = lerpFixed4(keys[start][3], keys[mid][3], keys[end][3], weightA, weightB);
          return true; }
        // This fraction has 16 fraction bits. Keys at 10 and 20 sampled at 15.0 give (5<<16)/10 =
        // 32768.
        int fraction = (time - (keys[start][0] << 16)) / (keys[end][0] - keys[start][0]);
        out[0] = lerpFixed(keys[start][1], keys[end][1], fraction);
        out[1] = lerpFixed(keys[start][2], keys[end][2], fraction);
        out[2] = lerpFixed(keys[start][3], keys[end][3], fraction);
        return true;
      }

      return false;
    }

    private boolean sampleVector(int[] out, int time, short[][] keys, int count) {
      if (count > 0) {
        if (time < 0) {
            time = -time;
        }
        int start = findSegmentIndex(keys, count, time >> 16);
        int first = (start == count - 1 ? start : start + 1);
        int second = -1;
        int end;
        // negative key times mark one or two control keys before the end key
        if (keys[first][0] < 0) {
          int next = first + 1;
          if (keys[next][0] >= 0) {
            end = next;
            next = first;
          } else {
            end = next + 1;
          }
          second = next;
            boolean cond;
            if (keys[end][0] < 0) {
                cond = false;
            } else {
                cond = true;
            }

            assertTrue(cond, "c:\\mobiledevelopment\\ff53d\\src\\game_state_cutscene_share_java.hpp", 367, owner);
        }
        else
        {
          end = first;
          first = -1;
        }

        if (keys[start][0] == keys[end][0])
        {
          out[0] = keys[end][1];
          out[1] = keys[end][2];
          out[2] = keys[end][3];
          return true;
        }
        if (first != -1)
        {
          // startToFirst, secondToEnd and firstToSecond are shared scratch arrays, so this method must not run
          // twice at once.
          for (int axis = 0; axis < 3; axis++) {
            this.startToFirst[axis] = (keys[first][(axis + 1)] - keys[start][(axis + 1)]);
            this.secondToEnd[axis] = (keys[end][(axis + 1)] - keys[second][(axis + 1)]);
            this.firstToSecond[axis] = (keys[second][(axis + 1)] - keys[first][(axis + 1)]);
          }
          // Halving time and shifting the start key by 15 gives a Q15 fraction where 32768 is the
          // end key. Keys at 10 and 20 sampled at 15.0 give 163840 / 10 = 16384.
          int offset = (time >> 1) - (keys[start][0] << 15);
          int fraction = offset / (keys[end][0] - keys[start][0]);
          int weightA = lookupSine(fraction >> 1) << 1;
          int weightB = 32768 - (lookupCosine(fraction >> 1) << 1);
          int weightC = 32768 - (lookupCosine(fraction) << 1) >> 1;
          out[0] = (keys[start][1] + (weightA * this.startToFirst[0] >> 15) + (weightB * this.secondToEnd[0] >> 15) + (weightC * this.firstToSecond[0] >> 15));
          out[1] = (keys[start][2] + (weightA * this.startToFirst[1] >> 15) + (weightB * this.secondToEnd[1] >> 15) + (weightC * this.firstToSecond[1] >> 15));
          out[2] = (keys[start][3] + (weightA * this.startToFirst[2] >> 15) + (weightB * this.secondToEnd[2] >> 15) + (weightC * this.firstToSecond[2] >> 15));
          return true; }
        int offset = (time >> 1) - (keys[start][0] << 15);
        int fraction = offset / (keys[end][0] - keys[start][0]);
        out[0] = (keys[start][1] + (fraction * (keys[end][1] - keys[start][1]) >> 15));
        out[1] = (keys[start][2] + (fraction * (keys[end][2] - keys[start][2]) >> 15));
        out[2] = (keys[start][3] + (fraction * (keys[end][3] - keys[start][3]) >> 15));
        return true;
      }

      return false;
    }

    // Lets a caught Throwable leave a method that declares no checked exception
    private static RuntimeException rethrow(Throwable thrown) {
        if (thrown instanceof RuntimeException) {
            return (RuntimeException) thrown;
        }
        return new RuntimeException(thrown.toString());
    }

    public static byte[] readResourceBytes(String path)
    {
      byte[] result = null;
      InputStream stream;
      try
      {
        // path.getClass() is String.class, so a name without a leading slash resolves under
        // java/lang, and callers pass absolute paths.
        stream = new DataInputStream(path.getClass().getResourceAsStream(path));
      } catch (Exception e) {
        return result;
      }

      byte[] data;
      try
      {
        int read = 0;
        int offset = 0;
        Vector chunks = new Vector();
        byte[] chunk = new byte[1024];
        // Bytes fill 1024-byte chunks, and each full chunk is queued. 2500 bytes give two chunks
        // plus offset 452, so the array is 2048 + 452.
        do
        {
          offset += read;
          if (offset == 1024) {
            offset = 0;
            chunks.addElement(chunk);
            chunk = new byte[1024];
          }

          read = stream.read(chunk, offset, 1024 - offset);
        } while (read > 0);
        int count = chunks.size();
        data = new byte[(count << 10) + offset];
        for (int index = 0; index < count; index++) {
          System.arraycopy((byte[]) chunks.elementAt(index), 0, data, index << 10, 1024);
        }
        if (offset > 0)
          System.arraycopy(chunk, 0, data, count << 10, offset);
      }
      catch (Throwable error) {
        try {
          stream.close();
          throw error;
        } catch (Exception closeError) {
          return result;
        }
      }
      try {
        // result is set before close, so the bytes are still returned if close throws.
        result = data;
        stream.close();
        return data;
      } catch (Exception e) {
      }
      return result;
    }

    public static  Object3D [] loadM3gScene(String path){
        try{
            byte[] data = readResourceBytes(path);
            StreamReader reader = new StreamReader(data, 0);
            // The data must open with the fixed 12-byte identifier, and a mismatch throws with the
            // failing index.
            for (int i = 0; i < fileIdentifier.length; i++)
              if ((fileIdentifier[i] & 0xFF) != reader.readUnsignedByte())
                throw new IOException(i + " is not an M3G file");

            Vector objects = new Vector();
            Vector objectTags = new Vector();

            // Slot 0 holds null so file object indices are 1-based and index 0 reads as a null
            // reference.
            addElementSynced(null, objects, objectTags);

            Object[] header = readSection(reader, objects, objectTags);
            // The header section must hold exactly one object. Its flags decide whether one extra
            // section follows and give the end offset.
            if (header.length != 1) {
              throw new IOException("Header Section contains more than 1 object!");
            }
            ObjectFlags flags = (ObjectFlags)header[0];
            if (flags.hasExternalReferences) {
              readSection(reader, objects, objectTags);
            }
            int end = 0 + flags.totalFileSize;

            // Sections are read until the end offset, and overrunning it throws.
            while (reader.position < end) {
              readSection(reader, objects, objectTags);
            }
            if (reader.position != end) {
              throw new IOException("Read error in load, offset!=endOfFile");
            }
            Vector loadedObjects = new Vector();

            for (int k = 0; k < objects.size(); k++) {
              Object object = objects.elementAt(k);

              // The result omits null slots, strings, the header flags and entries tagged with
              // TAKEN_MARKER, which is compared by identity.
              if ((object != null) && (!(object instanceof String))) {
                if (((object instanceof ObjectFlags)) || 
                        ((objectTags.elementAt(k) == TAKEN_MARKER))) {
                  continue;
                }
                loadedObjects.addElement(object);
              }
            }

            Object3D[] result = new Object3D[loadedObjects.size()];
            loadedObjects.copyInto(result);


            return result;      
            } catch (Throwable thrown) {
            throw rethrow(thrown);
            }
    }

     private void cheatFinish(int place) {
      if (place >= 0) {
          switch (place) {

              case 0:
                if (controller.pinkSlipRace) {
                  // The pinkSlipOpponent car is stamped one lap behind when its gap is negative, or when tied
                  // and the player's segmentProgress is smaller.
                  this.actors[0].finishPlace = racePosition;
                  int opponentSlot = controller.pinkSlipOpponent;
                  if (actors[opponentSlot].raceGap < 0) { this.actors[opponentSlot].finishPlace = (this.racePosition - 1); } 
                  else if ((actors[opponentSlot].raceGap == 0) && (actors[0].segmentProgress < actors[opponentSlot].segmentProgress))
                  { this.actors[opponentSlot].finishPlace = (this.racePosition - 1); }
                }
                break;

              default:
                  // Only turn types 0 to 2 start playback. Other types ignore the place.
                  switch (this.owner.controller.raceType)   {

                    case 0:
                    case 1:
                    case 2:
                      this.actors[0].finishPlace = place;
                      this.actors[0].lapCount = this.owner.controller.turnDir;
                      startOutro();
                    break;
                  }
          }
          return;
      }
      // A negative place sets aiMode 4 on the first copCount decoy actors before switching to state 5.
      for (int i = 0; i < owner.controller.copCount; i++) {
          this.decoyActors[i].aiMode = 4;
      }

      this.actors[0].damageAccum = RaceCar.DAMAGE_MAX;

      setState(5);

    }

    private void startOutro()
    {
      // Setting raceOver makes advanceFrame skip the physics settle when the clip ends.
      this.owner.controller.raceOver = true;
      this.racePosition = this.actors[0].finishPlace;
      if (controller.pinkSlipRace) {
        pinkSlipWon = true;
        // On a pit stop, pinkSlipWon stays set unless the pinkSlipOpponent car already has a positive lap stamp
        // lower than the player's.
        if ((this.actors[controller.pinkSlipOpponent].finishPlace > 0) && (this.racePosition > this.actors[controller.pinkSlipOpponent].finishPlace)) {
            pinkSlipWon = false;
        }
      }
      switch (controller.raceType) {
      case 0:
        if (controller.copCount <= 0) {
          selectClip(4, 4);
        }
        else
          selectClip(7, 4);
        break;
      case 1:
        selectClip(5, 4);
        break;
      case 2:
        selectClip(6, 4);
        break;
      }

      initCamera(owner.drawOrder[0].pointCount - 1 - 1);
      setState(7);
    }

    private void advanceFrame(int delta)
    {
      replayFrame += delta;
      // Past the last frame the clip holds its last frame. Unless raceOver, the four cars settle over
      // 10 physics sub-steps and the scene syncs without sampling the clip.
      if (replayFrame >= replayLength) {
        replayFrame = (short)(replayLength - 1);
        if (!owner.controller.raceOver) {
          for (int i = 0; i < 10; i++)
          {
            for (int j = 0; j < 4; j++) {
                actors[j].tick(delta, 1310);
            }
            // Velocities are cleared after tick in every sub-step, so collisions and stepPhysics
            // start from zero.
            for (int j = 0; j < 4; j++) {
              actors[j].velX = 0; actors[j].velZ = 0; actors[j].vertVel = 0;
            }
            for (int j = 1; j < 4; j++) {
                actors[0].collideWith(actors[j], delta, 1310);
            }
            for (int j = 0; j < 4; j++) {
                actors[j].stepPhysics(delta, 1310);
            }
          }
          if (owner.controller.rollingStart) {
            // Direction values carry 14 fraction bits, so the shift leaves the remaining speed along
            // the heading.
            actors[0].velX = (actors[0].dirX * (actors[0].maxSpeed - actors[0].forwardSpeed) >> 14);
            actors[0].velZ = (actors[0].dirZ * (actors[0].maxSpeed - actors[0].forwardSpeed) >> 14);
            // When copCount is positive, each component is shifted twice, down to a quarter.
            if (owner.controller.copCount > 0) {
              actors[0].velX >>= 1;
              actors[0].velX >>= 1;
              actors[0].velZ >>= 1;
              actors[0].velZ >>= 1;
            }
          }
          owner.endClip();
          return;
        }
        // A clip with raceOver set switches to state 4 once and keeps sampling its final frame.
        if (mode != 4) {
          setState(4);
        }
      }
      int time = replayFrame << 16;
      sampleVector(sampledPosition, time, cameraKeys[0], cameraKeyCounts[0]);
      sampleRotation(sampledAngles, time, cameraKeys[1], cameraKeyCounts[1]);
      sampleRotation(sampledLens, time, cameraKeys[2], cameraKeyCounts[2]);
      // sampledLens[2] divides a 2^21 numerator, so the third channel of this track must never sample
      // to zero.
      int focalLength = 2097152 / sampledLens[2];
      int halfHeight = owner.screenHeight >> 1;
      // The angle has 2^24 units per full turn. Doubling the half-angle and scaling by 360/2^24
      // gives degrees, so a half-angle of 2^21 yields 90.
      owner.cameraFov = (owner.atan2Fixed(halfHeight, focalLength) << 1) * 360.0F / 1.6777216E07F;
      owner.renderer.setFov(owner.cameraFov);
      owner.camX = owner.clipOrigin[0];
      owner.camZ = owner.clipOrigin[1];
      owner.camY = owner.clipOrigin[2];
      // Track angles are shifted left by 8 to reach the 2^24-per-turn scale of the base angles.
      owner.pitch = (owner.clipAngles[0] + (sampledAngles[0] << 8));
      owner.heading = (owner.clipAngles[2] - (sampledAngles[1] << 8));
      tempTransform.setIdentity();
      // 2.1457672e-05 is 360/2^24, which turns 2^24-per-turn angles into degrees for M3G. 0.00390625
      // is 1/256 for positions held with 8 fraction bits.
      tempTransform.postRotate(owner.clipAngles[2] * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
      tempTransform.postRotate(owner.clipAngles[0] * 2.1457672e-05F, 1.0F, 0.0F, 0.0F);
      tempTransform.postTranslate(-(sampledPosition[0] * 0.00390625F), -(sampledPosition[1] * 0.00390625F), sampledPosition[2] * 0.00390625F);
      // Transform.get fills a row-major 4x4, so elements 3, 7 and 11 hold the rotated offset, which
      // is added back in 1/256 units.
      tempTransform.get(cameraMatrix);
      owner.camX += cameraMatrix[3] * 256.0F;
      owner.camZ += cameraMatrix[11] * 256.0F;
      owner.camY += cameraMatrix[7] * 256.0F;
      owner.camera.setIdentity();
      owner.camera.postTranslate(owner.camX * 0.00390625F, owner.camY * 0.00390625F, owner.camZ * 0.00390625F);
      owner.camera.postRotate(owner.heading * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
      owner.camera.postRotate(-(owner.pitch * 2.1457672e-05F), 1.0F, 0.0F, 0.0F);
      for (int index = 0; index < carTrackCount; index++) {
        // If the position track is empty, && skips the rotation sample and leaves the actor as it
        // was.
        if ((sampleVector(sampledPosition, time, carKeys[index][0], carKeyCounts[index][0])) && (sampleRotation(sampledAngles, time, carKeys[index][1], carKeyCounts[index][1]))) {
          int oldX = owner.drawOrder[index].posX;
          int oldZ = owner.drawOrder[index].posZ;
          if (index > controller.opponentCount) this.owner.drawOrder[index].eliminated = true; else
            owner.drawOrder[index].eliminated = false;
          owner.drawOrder[index].posX = owner.clipOrigin[0];
          owner.drawOrder[index].posZ = owner.clipOrigin[1];
          owner.drawOrder[index].height = owner.clipOrigin[2];
          owner.drawOrder[index].pitchAngle = (owner.clipAngles[0] + (sampledAngles[0] << 8));
          owner.drawOrder[index].rollAngle = (owner.clipAngles[1] + (sampledAngles[2] << 8));
          owner.drawOrder[index].heading = (owner.clipAngles[2] - (sampledAngles[1] << 8));
          tempTransform.setIdentity();
          tempTransform.postRotate(owner.clipAngles[2] * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
          tempTransform.postTranslate(-sampledPosition[0] * 0.00390625F, -(sampledPosition[1] * 0.00390625F), sampledPosition[2] * 0.00390625F);
          tempTransform.get(cameraMatrix);
          owner.drawOrder[index].posX += cameraMatrix[3] * 256.0F;
          owner.drawOrder[index].posZ += cameraMatrix[11] * 256.0F;
          owner.drawOrder[index].height += cameraMatrix[7] * 256.0F;
          owner.drawOrder[index].distToPlayer = 0;
          // motionTicks advances only when X or Z changed. A change in height alone does not count.
          if ((oldX != owner.drawOrder[index].posX) || (oldZ != owner.drawOrder[index].posZ)) {
            owner.drawOrder[index].carModel.motionTicks += 300;
          }
          owner.drawOrder[index].rebuildTransform();
        }
      }
      owner.updateVisibleCells();
    }

    private void updateCamera(final int deltaTime) {
      cameraFov = 90.f + fovAdjust + spotFovOffset;
      if (actors[0].nitroPhase == 1) {
        if (actors[0].nitroTimer > (actors[0].nitroTime >> 2))
          cameraFov += (actors[0].nitroTime - actors[0].nitroTimer) * 0.01f;
        else
          cameraFov += actors[0].nitroTimer * 0.025f;
      }

      // This keeps the value passed to setFov within 20..120.
      if (cameraFov >= 120.f) cameraFov = 120.f;
      else if (cameraFov <= 20.f) cameraFov = 20.f;
      if (done) {
        owner.renderer.setFov(cameraFov);
      }

      int camAngle = viewPitch;
      int camAngleY = viewYaw;
      boolean camSet = false;
      if (activeView != 2 && activeView != 10) {
        followOffset = actors[0].speed >> 6;
        if (actors[0].impactShake > 0) {
          int shakeAmount = actors[0].impactShake;
          // Capping impactShake itself also keeps it at 1200 for later frames.
          if (shakeAmount > 1200) {
            shakeAmount = 1200;
            actors[0].impactShake = shakeAmount;
          }
          followOffset -= (shakeAmount >> 5);
          camAngle += shakeAmount << 7;
        }
        // The clamp applies before the nitroPhase term and baseFollowOffset are added, so the final value can
        // leave -200..500.
        if (followOffset < -200) followOffset = -200;
        else if (followOffset > 500) followOffset = 500;
        if (actors[0].nitroPhase == 1)
          followOffset += (actors[0].nitroTimer - (actors[0].nitroTime >> 1)) / 50;
        followOffset += baseFollowOffset;
      } else {
        followOffset = baseFollowOffset;
      }
      int followOffsetX, followOffsetZ;
      followOffsetX = lookupSine(heading >> 8) * followOffset >> 14;
      followOffsetZ = lookupCosine(heading >> 8) * followOffset >> 14;

      if (damageTimer > 0) {
        // The shake is up to about ±0.35 degrees (16384 units) on each axis.
        camAngle += (random.nextInt() & 32767) - 16383;
        camAngleY += (random.nextInt() & 32767) - 16383;
      }

      if (spotFovOffset == 0) {
        slotCount = camX - (followOffsetX << 1);
        intS = camZ - (followOffsetZ << 1);
      } else {
        slotCount = camX;
        intS = camZ;
      }

      camera.setIdentity();
      // Positions carry 8 fraction bits, so 0.00390625 (1/256) converts them to scene units.
      camera.postTranslate(
          (camX + followOffsetX) * 0.00390625f,
          (camY + viewElevation + cameraLift) * 0.00390625f,
          (camZ + followOffsetZ) * 0.00390625f);
      if (activeView == 2) {
        // Angles are 24-bit fractions of a turn (16777216 per turn, masked with 0xffffff).
        // 2.1457672e-5 is 360/16777216, which turns them into the degrees postRotate expects.
        camera.postRotate(targetHeading * 2.1457672e-5f, 0.0f, 1.0f, 0.0f);
        camera.postRotate(camAngle * 2.1457672e-5f, 1.0f, 0.0f, 0.0f);
        camera.postRotate(0 * 2.1457672e-5f, 0.0f, 0.0f, 1.0f);
        camera.postRotate(camAngleY * 2.1457672e-5f, 0.0f, 1.0f, 0.0f);
        camSet = true;
      } else if (activeView == 10) {
        camera.postRotate(
            (targetHeading + 8388608) * 2.1457672e-5f, 0.0f, 1.0f, 0.0f); // look backward
        camera.postRotate(camAngle * 2.1457672e-5f, 1.0f, 0.0f, 0.0f);
        camera.postRotate(0 * 2.1457672e-5f, 0.0f, 0.0f, 1.0f);
        camera.postRotate(camAngleY * 2.1457672e-5f, 0.0f, 1.0f, 0.0f);
        camSet = true;
      }

      if (!camSet) {
        camera.postRotate(heading * 2.1457672e-5f, 0.0f, 1.0f, 0.0f);
        camera.postRotate(camAngle * 2.1457672e-5f, 1.0f, 0.0f, 0.0f);
        camera.postRotate(0 * 2.1457672e-5f, 0.0f, 0.0f, 1.0f);
        camera.postRotate(camAngleY * 2.1457672e-5f, 0.0f, 1.0f, 0.0f);
        // sample the ground left and right ahead of the camera to follow the slope
        float cameraBumpDistance = (6.5f - (cameraFov) / 90.f);
        // At cameraFov 90 the probes sit 5.5 * 256 = 1408 units ahead and 300 to each side.
        int bumpCheckDistanceClose = (int) (cameraBumpDistance * 256.0f);
        int bumpCheckSideOffset = -300;
        final int sinLookup = lookupSine(heading >> 8);
        final int cosLookup = lookupCosine(heading >> 8);
        groundProbe.screenX = actors[0].wheels[2].screenX;
        groundProbe.originY = actors[0].wheels[2].originY;
        groundProbe.originZ = actors[0].wheels[2].originZ;
        groundProbe.triangleIndex = actors[0].wheels[2].triangleIndex;
        final int probeAX =
            camX
                + (sinLookup * bumpCheckDistanceClose >> 14)
                + (-cosLookup * bumpCheckSideOffset >> 14);
        final int probeAZ =
            camZ
                + (cosLookup * bumpCheckDistanceClose >> 14)
                + (sinLookup * bumpCheckSideOffset >> 14);
        // placeOnMesh takes coordinates with 8 extra fraction bits and Z negated. groundProbe first
        // holds the wheel's state.
        trackMesh.placeOnMesh(probeAX << 8, -probeAZ << 8, groundProbe);
        // triangleIndex -1 means no mesh was found. The sample then falls back to the probe point at the
        // camera's own height.
        if (groundProbe.triangleIndex == -1) {
          groundProbe.screenX = probeAX << 8;
          groundProbe.originY = -probeAZ << 8;
          groundProbe.originZ = camY << 8;
        }
        // This projects the sampled point onto the heading, giving how far ahead of the camera it
        // lies.
        final int aheadA =
            (((groundProbe.screenX >> 8) - camX) * sinLookup
                    + ((-groundProbe.originY >> 8) - camZ) * cosLookup)
                >> 14;
        final int heightA = groundProbe.originZ;
        groundProbe.screenX = actors[0].wheels[3].screenX;
        groundProbe.originY = actors[0].wheels[3].originY;
        groundProbe.originZ = actors[0].wheels[3].originZ;
        groundProbe.triangleIndex = actors[0].wheels[3].triangleIndex;
        final int probeBX =
            camX
                + (sinLookup * bumpCheckDistanceClose >> 14)
                - (-cosLookup * bumpCheckSideOffset >> 14);
        final int probeBZ =
            camZ
                + (cosLookup * bumpCheckDistanceClose >> 14)
                - (sinLookup * bumpCheckSideOffset >> 14);
        trackMesh.placeOnMesh(probeBX << 8, -probeBZ << 8, groundProbe);
        if (groundProbe.triangleIndex == -1) {
          groundProbe.screenX = probeBX << 8;
          groundProbe.originY = -probeBZ << 8;
          groundProbe.originZ = camY << 8;
        }
        final int aheadB =
            (((groundProbe.screenX >> 8) - camX) * sinLookup
                    + ((-groundProbe.originY >> 8) - camZ) * cosLookup)
                >> 14;
        // The nearer probe sets the run of the slope. The rise only counts when the ground ahead is
        // above the camera.
        int slopeRun = (aheadA > aheadB) ? aheadB : aheadA;
        // Both heights carry 8 fraction bits. Shifting the sum by 9 averages them and drops the
        // fraction in one step.
        int groundHeight = heightA + groundProbe.originZ >> 9;
        int slopeAngle = 0;
        if (groundHeight > camY) {
          slopeAngle = atan2Fixed(groundHeight - camY, slopeRun) >> 8;
        }
        // ease the slope and then the pitch toward the new value
        slopeSpring -= slopeAngle;
        // The spring's decay factor depends on deltaTime.
        slopeSpring = slopeSpring * lookupDecay(-deltaTime << 3) >> 16;
        slopeSpring += slopeAngle;
        int pitchTarget = slopeSpring << 8;
        pitch -= pitchTarget;
        // Each call keeps 200/256 (about 78%) of the remaining gap to the target.
        pitch = pitch * 200 >> 8;
        pitch += pitchTarget;
        camera.postRotate(-(pitch * 2.1457672e-5f), 1.0f, 0.0f, 0.0f);
        // The constants multiply to 1/256, so the camera moves forward by twelve scene units after
        // scaling, plus 2 up.
        camera.postTranslate(0.0f, 2.0f, slopeRun * 0.00390625f * 256.0f * 0.00390625f);
        // cameraLift only takes effect in the first translate of the next call.
        cameraLift = cameraY;
      }
    }

    private void updateCameraTarget(final int deltaTime) {
      if (done) {
        if (cameraSpots != null) {
          int bestDistance = 999999999;
          int bestSpot = -1;
          for (int spot = 0; spot < cameraSpotCount; spot++) {
            // The shift applies to the difference, because - binds tighter than >>. Scaling down by
            // 16 keeps dx*dx + dz*dz small.
            int dx = cameraSpots[(spot << 2) + 1] - actors[0].posX >> 4;
            int dz = cameraSpots[(spot << 2) + 2] - actors[0].posZ >> 4;
            int distance = dx * dx + dz * dz;
            if (distance < bestDistance) {
              bestSpot = spot;
              bestDistance = distance;
            }
          }
          // a fixed camera spot close enough to the player takes over
          if (bestDistance < 400000) {
            camX = cameraSpots[(bestSpot << 2) + 1];
            camZ = cameraSpots[(bestSpot << 2) + 2];
            camY = cameraSpots[(bestSpot << 2) + 3];
            int dx = camX - actors[0].posX >> 4;
            int dz = camZ - actors[0].posZ >> 4;
            targetHeading = owner.atan2Fixed(dx, dz) & 0xffffff;
            heading = targetHeading;
            spotFovOffset = -60.0f;
            // Only the first takeover stores the view, so moving from spot to spot still restores
            // the earlier view.
            if (savedCameraView == -1) {
              savedCameraView = cameraView;
            }
            cameraView = 2;
            updateCamera();
            return;
          }
          // A nonzero spotFovOffset means a spot was active on the last call, so leaving it
          // restores the saved view.
          if (spotFovOffset != 0.0f) {
            cameraView = savedCameraView;
            savedCameraView = -1;
            updateCamera();
          }
          spotFovOffset = 0.0f;
        }
        camX = actors[0].posX;
        camZ = actors[0].posZ;
        camY = actors[0].height;
        targetHeading = actors[0].heading;
        if (mode == 5) {
          // 1048576 is a sixteenth of a turn (22.5 degrees).
          targetHeading = heading + 1048576;
        }
        if (actors[0].onGround && owner.activeView != 2) {
          if (actors[0].velX == 0 && actors[0].velZ == 0) {
            targetHeading = actors[0].heading;
          } else {
            targetHeading = atan2Fixed(-actors[0].velX, -actors[0].velZ) & 0xffffff;
          }
        }
        if (mode == 4 && owner.startupSession.nearestIndex == 0) {
          NavMesh ground = new NavMesh();
          // Mesh coordinates carry 8 more fraction bits than camX, which is pose << 4, and take Z
          // negated.
          trackMesh.placeOnMesh(
              drawOrder[0].startPose[0] << 12, -drawOrder[0].startPose[1] << 12, ground);
          camX = drawOrder[0].startPose[0] << 4;
          camZ = drawOrder[0].startPose[1] << 4;
          camY = ground.originZ >> 8;
          // The startPose angle is shifted from 16 to 24 bits, and 4194304 adds a quarter turn.
          targetHeading = (drawOrder[0].startPose[2] << 8) + 4194304;
          heading = (drawOrder[0].startPose[2] << 8) + 4194304;
          actors[0].nitroTimer = 0;
          damageTimer = 0;
          cameraView = 10;
          updateCamera();
          return;
        }
        targetHeading &= 0xffffff;
        // keep the heading within half a turn of the target
        if (heading - targetHeading > 8388608) heading -= 16777216;
        else if (heading - targetHeading < -8388608) heading += 16777216;
        // Differences under 25000 (about 0.54 degrees) snap straight to the target.
        if (Math.abs(heading - targetHeading) >= 25000) {
          heading -= targetHeading;
          if (elapsed > 5000 && actors[0].onGround) {
            // Turn speed grows with squared speed and is capped by maxTurnRate.
            int turnRate =
                (actors[0].velX * actors[0].velX + actors[0].velZ * actors[0].velZ >> 16) * 80;
            int maxTurnRate = 10000;
            if (!actors[0].drifting) {
              if (actors[0].driftAmount > 0) {
                if (actors[0].driftAmount < 1024) {
                  // driftAmount 0 gives 10000 and 1024 or more gives 1250. For example, 512 gives
                  // 1250 + 4375 = 5625.
                  maxTurnRate = 1250 + (8750 * (1024 - actors[0].driftAmount) >> 10);
                } else {
                  maxTurnRate = 1250;
                }
              }
            } else {
              maxTurnRate = 1250;
            }
            if (turnRate <= maxTurnRate) {
              maxTurnRate = turnRate;
            }
            if (heading > 0) {
              heading -= deltaTime * maxTurnRate;
              if (heading < 0) heading = 0;
            } else if (heading < 0) {
              heading += deltaTime * maxTurnRate;
              if (heading > 0) heading = 0;
            }
          } else {
            // Shifting each factor by 4 and the product by 8 scales by lookupDecay/65536, the same
            // scale as the >> 16 used for slopeSpring, while keeping the product smaller than an
            // unshifted multiply would be.
            heading = (heading >> 4) * (lookupDecay(-deltaTime * 12) >> 4) >> 8;
          }
          heading += targetHeading;
        } else {
          heading = targetHeading;
        }
        heading &= 0xffffff;
      }
    }

    final void loadImage(final int offset, final boolean mipMapping) {
      // The high half of assettable[offset+2] indexes a record. Its low 16 bits are a reference
      // count and its high 16 bits the image slot. The next word's low half is the file number.
      final short record = (short) (owner.assetTable[offset + 2] >> 16);
      short ref = (short) (owner.assetTable[record] & 65535);
      final short imgidx = (short) (owner.assetTable[record] >> 16);
      final short file = (short) (owner.assetTable[record + 1] & 65535);
      assertTrue(
          ref >= 0, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 1030, owner);
      final int newRef = ref + 1;
      // Only the first reference loads the PNG; later ones just count.
      if (0 == ref) {
        loadImageIntoSlot("/" + Integer.toString(file) + ".png", imgidx, false);
        if (0 != 0) loadImageIntoSlot("/f/" + Integer.toString(file) + ".png", imgidx, true);
      }
      // This keeps the high half (the slot index) and replaces only the count.
      owner.assetTable[record] = (owner.assetTable[record] & 0xFFFF0000) | newRef;
    }

    final void unloadImage(final int offset) {
      final int record = (short) (owner.assetTable[offset + 2] >> 16);
      int ref = (short) (owner.assetTable[record] & 65535);
      ref--;
      final short imgidx = (short) (owner.assetTable[record] >> 16);
      if (0 == ref) {
        assertTrue(
            images[imgidx] != null,
            "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp",
            1184,
            owner);
        images[imgidx] = null;
      }
      // An unload past zero leaves the count at 0 instead of going negative.
      if (ref < 0) ref = 0;
      owner.assetTable[record] = (owner.assetTable[record] & 0xFFFF0000) | ref;
    }

    final void releaseData(final int offset) {
      final short record = (short) (owner.assetTable[offset + 1] & 65535);
      int ref = (short) (owner.assetTable[record] & 65535);
      assertTrue(
          ref != 0, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 1351, owner);
      ref--;
      if (0 == ref) {
        final short dataidx = (short) (owner.assetTable[record] >> 16);
        assertTrue(
            dataBlocks[dataidx] != null,
            "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp",
            1356,
            owner);
        dataBlocks[dataidx] = null;
        // Collection is requested only when the last reference is released.
        System.gc();
      }
      owner.assetTable[record] = (owner.assetTable[record] & 0xFFFF0000) | ref;
    }

    final void loadData(final int offset) {
      try {
        final short record = (short) (owner.assetTable[offset + 1] & 65535);
        short ref = (short) (owner.assetTable[record] & 65535);
        assertTrue(
            ref >= 0, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 1315, owner);
        final int newRef = ref + 1;
        if (0 == ref) {
          final short dataidx = (short) (owner.assetTable[record] >> 16);
          assertTrue(
              dataBlocks[dataidx] == null,
              "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp",
              1320,
              owner);
          // A .dat resource starts with an int length followed by that many bytes.
          String file = "/" + Integer.toString(dataidx) + ".dat";
          DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(file));
          int datlen = dis.readInt();
          dataBlocks[dataidx] = new byte[datlen];
          dis.readFully(dataBlocks[dataidx]);
          dis.close();
        }
        owner.assetTable[record] = (owner.assetTable[record] & 0xFFFF0000) | newRef;
      } catch (Throwable thrown) {
        throw rethrow(thrown);
      }
    }

    /**
     * This clears and then fills up to 201 slots of strings, and returns how many were reached.
     */
    final int loadStrings(final String[] strings, final String filename, final int len) {
      try {
        for (int i = 0; i < 201; i++) strings[i] = null;

        DataInputStream dis = null;
        int i = 0;

        try {
          dis = new DataInputStream(getClass().getResourceAsStream("/" + filename));
          final int datlen = dis.available();
          final byte[] dat = new byte[datlen];
          final byte[] dat2 = new byte[datlen + 2];
          dis.readFully(dat);
          // prepend the length so the data can be read as one UTF string
          dat2[0] = (byte) (datlen >> 8);
          dat2[1] = (byte) datlen;
          for (int j = 0; j < datlen; j++) dat2[j + 2] = dat[j];
          final ByteArrayInputStream bais = new ByteArrayInputStream(dat2);
          dis.close();
          dis = null;
          dis = new DataInputStream(bais);
          String str;
          try {
            str = DataInputStream.readUTF(dis);
          } catch (Exception e) {
            str = "";
          }
          int pos = 0;
          boolean more = true;
          boolean full = false;
          while (!full) {
            if (strings[i] == null) strings[i] = "";

            if (more) {
              char c = str.charAt(pos++);
              // A '\r' is dropped, a '\n' starts the next slot, and a backslash followed by n
              // becomes a newline inside the string.
              if (c != '\n' && c != '\r') {
                c = (char) toCodePage(c);
                if (strings[i].endsWith("\\") && c == 'n') {
                  strings[i] = strings[i].substring(0, strings[i].length() - 1);
                  c = '\n';
                }
                strings[i] += c;
              } else if (c == '\n' && ++i < 201) {
                strings[i] = "";
              }
              if (pos >= str.length()) more = false;
            } else {
              // Once the text runs out, each remaining slot gets the marker for language languageIndex.
              switch (languageIndex) {
                case 0:
                  strings[i++] = "English!";
                  break;
                case 1:
                  strings[i++] = "French!";
                  break;
                case 2:
                  strings[i++] = "Italian!";
                  break;
                case 3:
                  strings[i++] = "German!";
                  break;
                case 4:
                  strings[i++] = "Spanish!";
                  break;
                default:
                  strings[i++] = "Random!";
              }
            }
            if (i >= 201) full = true;
          }
        } catch (Exception e) {
          // On a read error the count reached so far is returned, and filled slots stay as they are.
          return i;
        } finally {
          if (dis != null) {
            dis.close();
          }
        }
        return i;
      } catch (Throwable thrown) {
        throw rethrow(thrown);
      }
    }

    final Image loadImage(String path, int paletteIndex, int colorCount, int level) {
        if (!path.startsWith("/")) {
            path = new StringBuffer().append("/").append(path).toString();
        }
        dataLength = 0;
        if (fileData != null) {
            System.gc();
            fileData = null;
        }
        try {
            // Files that do not start with the PNG signature carry their length in the first four bytes
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(path));
            int header = 0;
            while (true) {
                int read = stream.read();
                if (read == -1) {
                    break;
                }
                // The first four bytes are read as one big-endian word. If it is not the PNG
                // signature word, it is taken as the byte count to load and the scan stops;
                // otherwise every byte is counted. A header of 0x00001000 loads 4096 bytes from
                // the start of the file, header included.
                if (dataLength < 4) {
                    header = (header << 8) + read;
                    if (dataLength == 3 && header != -1991225785) {
                        dataLength = header;
                        break;
                    }
                }
                dataLength++;
            }
            stream.close();
            // The stream is opened a second time because the first pass used up its bytes while
            // counting. The file must hold at least dataLength bytes or readFully fails.
            DataInputStream reader = new DataInputStream(this.getClass().getResourceAsStream(path));
            fileData = new byte[dataLength];
            try {
                reader.readFully(fileData);
            } finally {
                reader.close();
            }
        } catch (Exception ex) {
            fileData = null;
            return null;
        }
        // Restore the PNG signature
        fileData[0] = -119;
        fileData[1] = 80;
        fileData[2] = 78;
        fileData[3] = 71;
        // Locate the PLTE chunk, recolour its entries and refresh the chunk checksum
        int[] range = new int[2];
        findPlteChunk(1347179589, range);
        int[] bounds = range;
        // Recolouring must finish before the checksum step, since a PNG decoder rejects a chunk
        // whose CRC no longer matches its bytes.
        remapToPalette(fileData, bounds[0] + 4, bounds[1] - 4, paletteIndex, colorCount, level);
        appendCrc32(fileData, bounds[1], bounds[0]);
        Image image;
        try {
            image = Image.createImage(fileData, 0, dataLength);
        } catch (Exception ex) {
            image = null;
        }
        fileData = null;
        return image;
    }

    /**
     * Returns -1 only when the file cannot be read. A failed image decode still returns 0 and
     * leaves the slot as it was.
     */
    private int loadImageIntoSlot(String path, int slot, boolean alt) {
        String fullPath;
        if (!path.startsWith("/")) {
            fullPath = new StringBuffer().append("/").append(path).toString();
        } else {
            fullPath = path;
        }
        if (recolorMode != -1) {
            dataLength = 0;
            if (this.fileData != null) {
                System.gc();
                this.fileData = null;
            }
            try {
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream(fullPath));
                int headerWord = 0;
                while (true) {
                    int read = stream.read();
                    if (read == -1) {
                        break;
                    }
                    if (dataLength < 4) {
                        headerWord = (headerWord << 8) + read;
                        if (dataLength == 3 && headerWord != -1991225785) {
                            dataLength = headerWord;
                            break;
                        }
                    }
                    dataLength++;
                }
                stream.close();
                DataInputStream reader = new DataInputStream(this.getClass().getResourceAsStream(fullPath));
                this.fileData = new byte[dataLength];
                try {
                    reader.readFully(this.fileData);
                } finally {
                    reader.close();
                }
            } catch (Exception ex) {
                reportAssertLine(0, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 830, owner);
                this.fileData = null;
                return -1;
            } catch (Error err) {
                reportAssertLine(0, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 837, owner);
                this.fileData = null;
                return -1;
            }
            this.fileData[0] = -119;
            this.fileData[1] = 80;
            this.fileData[2] = 78;
            this.fileData[3] = 71;
            int[] range = new int[2];
            findPlteChunk(1347179589, range);
            byte[] data = this.fileData;
            int start = range[0] + 4;
            int size = range[1] - 4;
            // recolorMode picks the recolouring: 0 tints greys, and 1 remaps with
            // recolorArgs[0..2] as palette index, colour count and level. Other values keep the
            // palette unchanged, and -1 skips all byte handling and loads the path directly.
            switch (recolorMode) {
                case 0:
                    // Tint grey palette entries with the first colour
                    for (int pos = start; pos < start + size; pos += 3) {
                        int red = data[pos] & 0xff;
                        int green = data[pos + 1] & 0xff;
                        int blue = data[pos + 2] & 0xff;
                        if (red < 0) {
                            red += 255;
                        }
                        if (green < 0) {
                            green += 255;
                        }
                        if (blue < 0) {
                            blue += 255;
                        }
                        // Only grey entries are tinted, each channel scaled as tint * grey / 256
                        // from the 0xRRGGBB value in recolorArgs[0]. Tint 0xFF8000 on grey 128
                        // gives 127, 64, 0; white under a 255 channel comes out 254, never 255.
                        if (red == green && red == blue) {
                            byte outR = (byte) ((recolorArgs[0] >> 16 & 0xff) * red >> 8);
                            byte outG = (byte) ((recolorArgs[0] >> 8 & 0xff) * red >> 8);
                            byte outB = (byte) ((recolorArgs[0] & 0xff) * red >> 8);
                            data[pos] = outR;
                            data[pos+ 1] = outG;
                            data[pos+ 2] = outB;
                        }
                    }
                    break;
                case 1:
                    remapToPalette(data, start, size, recolorArgs[0], recolorArgs[1], recolorArgs[2]);
                    break;
                default:
                    break;
            }
            appendCrc32(this.fileData, range[1], range[0]);
            Exception failure;
            if (!alt) {
                try {
                    images[slot] = Image.createImage(this.fileData, 0, dataLength);
                } catch (Exception ex) {
                    failure = ex;
                }
            } else {
                try {
                    altImages[slot] = Image.createImage(this.fileData, 0, dataLength);
                } catch (Exception ex) {
                    failure = ex;
                }
            }
            this.fileData = null;
            return 0;
        }
        try {
            if (!alt) {
                images[slot] = Image.createImage(fullPath);
                return 0;
            }
            altImages[slot] = Image.createImage(fullPath);
            return 0;
        } catch (Exception ex) {
            reportAssert(0, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 764, path.concat(ex.toString()), owner);
            return 0;
        } catch (Error err) {
            reportAssert(0, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\asset_java.hpp", 771, path.concat(err.toString()), owner);
            return 0;
        }
    }

    private void remapToPalette(byte[] data, int start, int count, int paletteIndex, int colorCount, int level) {
        try {
            loadData(paletteIndex);
            short paletteOffset = (short) (owner.assetTable[paletteIndex + 1] & 0xffff);
            short paletteIdx = (short) (owner.assetTable[paletteOffset] >> 16);
            int paletteBase = owner.assetTable[paletteIndex];
            short paletteSize = (short) (owner.assetTable[paletteIndex + 1] >> 16);
            byte[] palette = dataBlocks[paletteIdx];
            boolean valid;
            // The palette size must be a whole number of blocks. A colorCount of 0 divides by zero
            // here; that exception, like any other in this method, returns at once and leaves
            // entries already rewritten in place.
            if (paletteSize % (colorCount * 3) != 0) {
                valid = false;
            } else {
                valid = true;
            }
            int end = start + count;
            assertTrue(valid, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndshare\\asset_share.hpp", 844, owner);
            // The palette bytes hold colorCount RGB triples per block. The first block is matched
            // against, and block level + 1 supplies the output. With colorCount 4 and level 1 the
            // stride is 24, so matches against bytes 0..11 past paletteBase are written from bytes
            // 24..35.
            int stride = colorCount * 3 * (level + 1);
            // Replace each colour with the entry of the chosen level that matches its nearest base colour
            for (; start < end; start += 3) {
                int bestDist = 16777215;
                int bestIdx = -1;
                int pr = data[start] & 0xff;
                int pg = data[start + 1] & 0xff;
                int pb = data[start + 2] & 0xff;
                for (int c = 0; c < colorCount; c++) {
                    int entry = paletteBase + c * 3;
                    int dr = pr - (palette[entry] & 0xff);
                    int dg = pg - (palette[entry + 1] & 0xff);
                    int db = pb - (palette[entry + 2] & 0xff);
                    int dist = dr * dr + dg * dg + db * db;
                    // The first entry always beats the initial bound. Strict comparison keeps the
                    // lowest index among equally near entries, and an exact match ends the search
                    // early.
                    if (bestIdx == -1 || dist < bestDist) {
                        bestDist = dist;
                        bestIdx = c;
                    }
                    if (bestDist == 0) {
                        break;
                    }
                }
                int outIdx = bestIdx * 3 + (paletteBase + stride);
                data[start] = palette[outIdx];
                data[start + 1] = palette[outIdx+ 1];
                data[start + 2] = palette[outIdx+ 2];
            }
            releaseData(paletteIndex);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    final void saveSettings() {
        int[] values = new int[28];
        values[0] = 51;
        values[1] = soundOn ? 1 : 0;
        values[2] = volume;
        values[3] = languageIndex;
        values[4] = firstLaunch ? 1 : 0;
        values[5] = useMph ? 1 : 0;
        assertTrue(true, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\system_java.hpp", 179, owner);
        // Six values are stored as big-endian ints, 24 bytes, in the order 51, soundOn, volume,
        // languageIndex, firstLaunch, useMph. A reader must use the same order and widths. volume 300 is
        // stored as 00 00 01 2C at bytes 8..11.
        byte[] bytes = new byte[24];
        for (int k = 0; k < 6; k++) {
            int value = values[k];
            int off = k << 2;
            bytes[off] = (byte) (value >> 24);
            bytes[off + 1] = (byte) (value >> 16);
            bytes[off+ 2] = (byte) (value >> 8);
            bytes[off + 3] = (byte) value;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("config", true);
            // Record ids in a new store start at 1, so the first save adds that record and later
            // saves overwrite it. Any failure is ignored and nothing is saved.
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            } finally {
                store.closeRecordStore();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void updateVisibleCells() {
        boolean valid;
        if (groundProbe.triangleIndex == -1) {
            valid = false;
        } else {
            valid = true;
        }
        int bestDist = 9999999;
        assertTrue(valid, "c:\\mobiledevelopment\\ff53d\\src\\game_state_play_share.hpp", 1188, owner);
        // Cells are 32768 world units on a side, offset by 8, with Z negated first. camX 65536
        // gives column 10 and camZ 98304 gives row 5; the arithmetic shift floors, so camX -1
        // gives 7.
        int camCellX = (camX >> 15) + 8;
        int camCellY = (-camZ >> 15) + 8;
        // Keeps the nearest cell by squared distance, the first one on ties, and stops on an exact
        // hit. With cellCount 0, cameraZ keeps its previous value.
        for (int cell = 0; cell < cellCount; cell++) {
            int dx = camCellX - cellCoords[cell << 1];
            int dy = camCellY - cellCoords[(cell << 1) + 1];
            int dist = dx * dx + dy * dy;
            if (dist == 0) {
                nearestCell = cell;
                break;
            }
            if (dist < bestDist) {
                nearestCell = cell;
                bestDist = dist;
            }
        }
        // Addition binds before the shift, so the sum of heading and viewYaw is shifted as a
        // whole.
        int angleIdx = heading + viewYaw >> 16;
        // The angle is split into 16 sectors of 16 units, 256 units per turn, and & 0xf wraps
        // across zero. Bits are set for the sectors at the angle and at plus and minus 11 and 22.
        // angleIdx 40 gives sectors 2, 1, 3, 1, 3, so visibleSectors is 14; angleIdx 5 reaches sector
        // 14 through 5 - 22 = -17.
        visibleSectors = 1 << (angleIdx >> 4 & 0xf) | 1 << (angleIdx- 11 >> 4 & 0xf) | 1 << (angleIdx+ 11 >> 4 & 0xf) | 1 << (angleIdx- 22 >> 4 & 0xf)
                | 1 << (angleIdx+ 22 >> 4 & 0xf);
        GameCanvas owner = this.owner;
        // These move the owner's points one step per call. It goes up to the length of
        // owner.cellLinks at owner.owner.nearestCell while frameDuration is under 142, and down to no
        // less than 12 while it is over; at exactly 142 it holds.
        if (owner.frameDuration < 142) {
            if (owner.detailLevel < owner.cellLinks[owner.owner.nearestCell].length) {
                owner.detailLevel++;
                return;
            }
        } else if (owner.frameDuration > 142 && owner.detailLevel > 12) {
            owner.detailLevel--;
        }
    }

    private void releaseResources() {
        inputEnabled = false;
        inputReady = false;
        try {
            // Only one branch runs: bit 0x2000 is checked first, then 0x1000, then 0x4000. Any
            // exception ends the release silently, so later steps in the branch are skipped.
            if ((screenMode & 0x2000) != 0) {
                stateAfterClip = -1;
                unloadImage(controller.skyImage);
                if (owner.controller.copCount <= 0) {
                    // Unloads these three only when raceType is 2.
                    if (controller.raceType != 0 && controller.raceType != 1 && controller.raceType == 2) {
                        unloadImage(86);
                        unloadImage(82);
                        unloadImage(78);
                    }
                } else {
                    unloadImage(72);
                    unloadImage(68);
                    unloadImage(64);
                    unloadImage(60);
                    unloadImage(56);
                    unloadImage(52);
                }
                unloadImage(28);
                unloadImage(24);
                unloadImage(20);
                unloadImage(100);
                unloadImage(96);
                unloadImage(92);
                unloadImage(112);
                unloadImage(106);
                unloadImage(180);
                unloadImage(34);
                unloadImage(42);
                unloadImage(46);
                unloadImage(38);
                stopAllSounds();
                resetStatus();
                if (cellLinks != null) {
                    for (int idx = 0; idx < cellCount; idx++) {
                        cellLinks[idx] = null;
                    }
                    cellLinks = null;
                    cellLinks= null;
                }
                if (cellCoords != null) {
                    cellCoords = null;
                    cellCoords = null;
                }
                if (tileTypes != null) {
                    tileTypes = null;
                    tileTypes = null;
                }
                if (tileIndices != null) {
                    tileIndices = null;
                    tileIndices = null;
                }
                if (tileData != null) {
                    tileData = null;
                    tileData= null;
                }
                if (scrollModes!= null) {
                    scrollModes= null;
                    scrollModes= null;
                }
                if (scrollDirections != null) {
                    scrollDirections = null;
                    scrollDirections = null;
                }
                if (scrollStepSizes != null) {
                    scrollStepSizes = null;
                    scrollStepSizes= null;
                }
                if (scrollStepScales != null) {
                    scrollStepScales = null;
                    scrollStepScales= null;
                }
                if (scrollPeriods != null) {
                    scrollPeriods= null;
                    scrollPeriods= null;
                }
                if (scrollRates!= null) {
                    scrollRates= null;
                    scrollRates= null;
                }
                if (spriteIds != null) {
                    spriteIds= null;
                    spriteIds= null;
                }
                if (spriteBuffers != null) {
                    spriteBuffers= null;
                    spriteBuffers= null;
                }
                if (markers != null) {
                    markers = null;
                    markers = null;
                }
                cameraSpotCount = 0;
                if (cameraSpots != null) {
                    cameraSpots= null;
                    cameraSpots= null;
                }
                auxCount= 0;
                if (auxData != null) {
                    auxData= null;
                    auxData= null;
                }
                // Buffers are released before the arrays are dropped, since afterwards the cars
                // can no longer be reached from here. The loops assume 4 actors, 3 decoys and 3
                // pool entries.
                for (int idx= 0; idx < 4; idx++) {
                    if (actors != null && actors[idx] != null) {
                        actors[idx].releaseBuffers();
                    }
                }
                if (actors != null) {
                    for (int idx= 0; idx < 4; idx++) {
                        actors[idx] = null;
                    }
                    actors= null;
                    actors= null;
                }
                if (decoyActors != null) {
                    if (decoyActors[0] != null) {
                        decoyActors[0].carModel=null;
                    }
                    // Renderers are cleared on the decoys before their buffers are released.
                    for (int idx= 0; idx < 3; idx++) {
                        if (decoyActors != null && decoyActors[idx] != null) {
                            decoyActors[idx].carModel = null;
                        }
                    }
                    for (int idx= 0; idx < 3; idx++) {
                        if (decoyActors != null && decoyActors[idx] != null) {
                            decoyActors[idx].releaseBuffers();
                        }
                    }
                    for (int idx= 0; idx < 3; idx++) {
                        decoyActors[idx] = null;
                    }
                    decoyActors= null;
                    decoyActors= null;
                }
                for (int idx= 0; idx < 3; idx++) {
                    if (ghostCars != null && ghostCars[idx] != null) {
                        ghostCars[idx].releaseBuffers();
                    }
                }
                if (ghostCars != null) {
                    for (int idx = 0; idx < 3; idx++) {
                        ghostCars[idx] = null;
                    }
                    ghostCars= null;
                    ghostCars= null;
                }
                if (mainPath != null) {
                    mainPath= null;
                }
                if (secondPath != null) {
                    secondPath= null;
                }
                if (thirdPath != null) {
                    thirdPath= null;
                }
                if (fourthPath != null) {
                    fourthPath= null;
                }
                if (trafficPath != null) {
                    trafficPath= null;
                }
                if (controller.extraImage != -1) {
                    unloadImage(controller.extraImage);
                }
                mainPathCount= 0;
                secondPathCount= 0;
                thirdPathCount= 0;
                fourthPathCount= 0;
                trafficPathCount= 0;
                thirdPathLength= 0;
                // trackMesh must be set here. The vertex and triangle loops clear only up to
                // count and vertexCount, after which both are reset to 0.
                NavMesh mesh = trackMesh;
                if (mesh.vertices != null) {
                    for (int idx= 0; idx < mesh.count; idx++) {
                        mesh.vertices[idx]= null;
                    }
                }
                mesh.vertices= null;
                mesh.count= 0;
                if (mesh.triangles != null) {
                    for (int idx= 0; idx < mesh.triangleCount; idx++) {
                        mesh.triangles[idx]= null;
                    }
                }
                mesh.triangles= null;
                mesh.triangleCount= 0;
                trackMesh= null;
                pathProbe= null;
                groundProbe= null;
                if (gearSpeedBounds != null) {
                    gearSpeedBounds= null;
                    gearSpeedBounds= null;
                }
                owner.renderer.releaseResources();
                return;
            }
            if ((screenMode & 0x1000) != 0) {
                MenuScreen menu = owner.menuScreen;
                menu.currentMenu= null;
                if (menu.introStep < 12) {
                    menu.app.unloadImage(256);
                }
                menu.app.unloadImage(118);
                menu.app.unloadImage(162);
                menu.app.unloadImage(168);
                menu.app.unloadImage(174);
                menu.app.unloadImage(180);
                menu.app.unloadImage(232);
                menu.app.unloadImage(228);
                menu.app.unloadImage(224);
                menu.app.unloadImage(220);
                menu.app.unloadImage(216);
                menu.app.unloadImage(212);
                menu.app.unloadImage(156);
                menu.app.unloadImage(152);
                menu.app.unloadImage(148);
                menu.app.unloadImage(144);
                menu.app.unloadImage(140);
                menu.app.unloadImage(136);
                menu.app.unloadImage(132);
                menu.app.unloadImage(128);
                menu.app.unloadImage(124);
                menu.visible= false;
                menu.app.stopAllSounds();
                menu.app.timerRunning= true;
                menu.meshes= null;
                menu.baseMesh= null;
                if (menu.carView != null) {
                    menu.carView.clear();
                }
                for (int idx= 0; idx < 4; idx++) {
                    menu.models[idx]= null;
                    menu.models[idx]= null;
                }
                System.gc();
                owner.renderer.releaseResources();
            } else if ((screenMode & 0x4000) != 0) {
                GameSession session = owner.startupSession;
                session.engine.firstLaunch=false;
                session.engine.unloadImage(280);
                session.engine.unloadImage(262);
                session.engine.unloadImage(268);
                session.engine.unloadImage(274);
                return;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void restoreState() {
        try {
            if ((screenMode & 0x2000) != 0) {
                owner.renderer.resetProjection();
                hintVariant= 0;
                // Unlike the release path, these loops call every element without a null check, so
                // each array must be fully populated. Otherwise the exception skips the rest and
                // active is not set.
                if (actors != null) {
                    for (int idx= 0; idx < 4; idx++) {
                        actors[idx].releaseBuffers();
                    }
                    actors= null;
                }
                if (decoyActors != null) {
                    for (int idx= 1; idx < 3; idx++) {
                        decoyActors[idx].carModel=null;
                    }
                    decoyActors= null;
                }
                if (ghostCars != null) {
                    for (int idx= 0; idx < 3; idx++) {
                        ghostCars[idx].releaseBuffers();
                    }
                    ghostCars= null;
                }
                // Fresh arrays of the same sizes, 4, 3 and 3, start with every entry null.
                int idx= 0;
                actors= new RaceCar[4];
                decoyActors= new RaceCar[3];
                ghostCars= new RaceCar[3];
                for (; idx < 4; idx++) {
                    actors[idx]= null;
                }
                for (int k= 0; k < 3; k++) {
                    decoyActors[k]= null;
                }
                for (int k= 0; k < 3; k++) {
                    ghostCars[k]= null;
                }
                changingState= false;
                resetGame();
                mode= 2;
                setState(2);
            } else if ((screenMode & 0x1000) == 0) {
                if ((screenMode & 0x4000) != 0) {
                    preloadSound(306);
                    stopAllSounds();
                    GameSession session = owner.startupSession;
                    // A value of -99 is left unchanged; any other value is reset to 0.
                    if (session.nearestIndex != -99) {
                        session.nearestIndex= 0;
                    }
                    session.language= 1;
                    session.partIndex= 1;
                    session.engine.loadImage(280, false);
                    session.engine.loadImage(262, false);
                    session.engine.loadImage(268, false);
                    session.engine.loadImage(274, false);
                }
            } else {
                owner.renderer.resetProjection();
                MenuScreen menu= owner.menuScreen;
                menu.messageShown= false;
                menu.app.heldDirection= 0;
                menu.app.preloadSound(306);
                menu.app.loadImage(256, false);
                menu.visible=true;
                menu.app.settingsChanged= false;
                menu.app.forceRepaint();
                menu.app.stateTime= 0;
                menu.introStep= -1;
            }
            // Reached only when no step above threw.
            inputEnabled= true;
            inputReady= false;
            return;
        } catch (Exception ex) {
            return;
        }
    }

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
            useMph = true;
            // Any exception during loading lands in the catch below, which marks the error and
            // returns before the main loop is entered.
            try {
                if (!initDone) {
                    renderer = new SceneRenderer(this);
                    menuScreen = new MenuScreen(this);
                    screenWidth = getWidth();
                    screenHeight = getHeight();
                    clipY = 0;
                    clipWidth = screenWidth;
                    clipHeight = screenHeight;
                    soundSession = new GameSession(this, false, false, false, false, false);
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
                    stream.readFully(tableBytes);
                    // the asset table is stored as big-endian ints
                    for (int entry = 0; entry < tableSize >> 2; entry++) {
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
                    int shortHandle = owner.openData(350);
                    // The cast to short limits the length to 32767 bytes. Values from 32768 up
                    // turn negative, and a negative array size throws NegativeArraySizeException.
                    // An entry of 0x01000000 means 256 bytes, so 128 shorts.
                    short shortBytes = (short) (owner.assetTable[351] >> 16);
                    sineTable = new short[shortBytes >> 1];
                    for (int entry = 0; entry < shortBytes >> 1; entry++) {
                        // Each read supplies one byte, and the pair is combined low byte first,
                        // unlike the big-endian header above. Reads of 0x34 then 0x12 give 0x1234.
                        sineTable[entry] = (short) (owner.readChar(shortHandle) | owner.readChar(shortHandle) << 8);
                    }
                    owner.releaseData(350);
                    int wordHandle = owner.openData(334);
                    short wordBytes = (short) (owner.assetTable[335] >> 16);
                    decayTable = new int[wordBytes >> 2];
                    for (int entry = 0; entry < wordBytes >> 2; entry++) {
                        // Four bytes, least significant first; the parentheses only group the ORs
                        // and do not change the result. Reads of 0x78, 0x56, 0x34, 0x12 give
                        // 0x12345678.
                        decayTable[entry] = owner.readChar(wordHandle) | (owner.readChar(wordHandle) << 8
                                | (owner.readChar(wordHandle) << 16 | owner.readChar(wordHandle) << 24));
                    }
                    owner.releaseData(334);
                    owner.firstLaunch = false;
                    resetState();
                    setSoundDefaults();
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
                            try {
                                store.getRecord(1, configBytes, 0);
                            } finally {
                                store.closeRecordStore();
                            }
                        } catch (RecordStoreNotFoundException notFound) {
                            owner.firstLaunch = true;
                            owner.volume = 0;
                            owner.setVolume(owner.volume);
                            saveSettings();
                            // Leaving the labelled block skips decoding configBytes, which holds
                            // no record on this path.
                            break readConfig;
                        } catch (Exception ex) {
                            owner.firstLaunch = true;
                            owner.volume = 0;
                            owner.setVolume(owner.volume);
                            resetState();
                            setSoundDefaults();
                            saveSettings();
                            // Same exit as above: the buffer is not decoded.
                            break readConfig;
                        }
                        // Record fields are big-endian ints, like the data.bin header and unlike
                        // the little-endian resource payloads. The field order is: 0 format tag, 1
                        // sound, 2 volume, 3 languageIndex, 4 firstLaunch, 5 useMph.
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
                            languageIndex = (byte) config[3];
                            firstLaunch = config[4] != 0;
                            owner.firstLaunch = false;
                            useMph = config[5] != 0;
                            assertTrue(true, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\system_java.hpp", 305, owner);
                        } else {
                            // A record with any other tag is replaced by saving the current
                            // settings.
                            saveSettings();
                        }
                    }
                    // Applies the volume read from the record, or the 0 set by the first-launch
                    // paths.
                    setVolume(volume);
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
                    hudPanel.resetSelection();
                    menuPanel.resetSelection();
                    sidePanel.resetSelection();
                    hudPanel.loadFont(470, 331);
                    menuPanel.loadFont(465, 328);
                    sidePanel.loadFont(460, 325);
                    // 16777215 is 0xFFFFFF.
                    hudPanel.resetColors(16777215);
                    menuPanel.resetColors(16777215);
                    sidePanel.resetColors(16777215);
                    activePanel = menuPanel;
                    backPanel = sidePanel;
                    currentPanel = menuPanel;
                    owner.renderer.initGraphics();
                    MenuScreen menu = owner.menuScreen;
                    // Starts at -1 because the menu update increments introStep before its switch,
                    // so the first menu frame runs case 0.
                    menu.introStep = -1;
                    menu.restoreSelection = false;
                    menu.musicStarted = false;
                    menu.messageShown = false;
                    menu.state = 0;
                    menu.lastRow = -1;
                    menu.selectedCol = -1;
                    menu.newCupPending = false;
                    menu.specialCarPending = false;
                    menu.allCarsPending = false;
                    menu.starterCarPending = false;
                    menu.extraCarRestored = false;
                    menu.specialCarRestored = false;
                    menu.started = false;
                    menu.carView = new CarView(menu.app, menu.app.renderer);
                    menu.buildMenus();
                    owner = this;
                    startupSession = new GameSession(this);
                    hudScene = new GameSession(this, false, false, false);
                    messagePanel = new GameSession(this, false, false);
                    profile = new GameSession(this, false);
                    controller = new RaceTrack(this);
                    camera = new Transform();
                    changingState = false;
                    actors = null;
                    decoyActors = null;
                    ghostCars = null;
                    trackMesh = null;
                    pathProbe = null;
                    groundProbe = null;
                    owner.clipOrigin = new int[3];
                    owner.clipAngles = new int[3];
                    owner.savedEliminated = new boolean[10];
                    replayFrame = 0;
                    startToFirst = new int[3];
                    secondToEnd = new int[3];
                    firstToSecond = new int[3];
                    sampledPosition = new int[3];
                    sampledAngles = new int[3];
                    sampledLens = new int[3];
                    tempTransform = new Transform();
                    cameraMatrix = new float[16];
                    topSpeeds = new int[5];
                    cruiseSpeeds = new int[5];
                    shiftTolerances = new int[5];
                    // Five slots in each of the three speed tables, all starting equal: top 7000,
                    // cruise 4200, acceleration 500.
                    for (int slot = 0; slot < 5; slot++) {
                        topSpeeds[slot] = 7000;
                        cruiseSpeeds[slot] = 4200;
                        shiftTolerances[slot] = 500;
                    }
                    gearLimits = new int[5];
                    gearLimits[0] = 1000;
                    gearLimits[1] = 4200;
                    gearLimits[2] = 4800;
                    gearLimits[3] = 5200;
                    gearLimits[4] = 5200;
                    // The same camera values that race loading step 13 sets for raceType 2.
                    fovAdjust = 10;
                    followAdjust = -270;
                    liftAdjust = 100;
                    cameraHeight = -130;
                    cameraTilt = -2;
                    brightness = 100;
                    // 16384 is 0x4000, so the first frames run the startup sequence handlers.
                    changeScreen(16384);
                    stateTime = 0;
                    // stateTime only advances while this is set.
                    timerRunning = true;
                    resetFrameTiming();
                    startTime = System.currentTimeMillis();
                    elapsedTime = 0L;
                    // With frameDuration at 1, each loop pass sleeps 15 ms plus the fixed 10 ms.
                    // That is at least 25 ms per pass, so at most 40 passes a second.
                    frameDuration = 1L;
                    showFps = false;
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
                // Checked again at the end of the pass. errorShown suppresses the shutdown calls,
                // but the loop still ends.
                if (fatalError) {
                    if (!errorShown) {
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
                                                    showFps = !showFps;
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
                                                    // driftScoring on all four actors to match. raceType 2,
                                                    // and any before a race has its actors, is left
                                                    // unchanged.
                                                    if (owner.controller.raceType != 2 && actors != null) {
                                                        if (owner.controller.raceType == 1) {
                                                            owner.controller.raceType = 0;
                                                            for (int car = 0; car < 4; car++) {
                                                                actors[car].driftScoring = false;
                                                            }
                                                        } else {
                                                            owner.controller.raceType = 1;
                                                            for (int car = 0; car < 4; car++) {
                                                                actors[car].driftScoring = true;
                                                            }
                                                        }
                                                    }
                                                } else if ((screenMode & 0x2000) != 0) {
                                                    if (mode == 1) {
                                                        if (found == 2) {
                                                            cheatFinish(1);
                                                        } else if (found == 12) {
                                                            cheatFinish(2);
                                                        } else if (found == 13) {
                                                            cheatFinish(3);
                                                        } else if (found == 14) {
                                                            cheatFinish(0);
                                                        } else if (found == 3) {
                                                            cheatFinish(-1);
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
                                                        } else if (found == 25 && actors[0].driftScoring) {
                                                            // Copies the course's target score to the player car,
                                                            // but only in a drift event.
                                                            actors[0].targetScore = menuScreen.carView.courses[controller.cup][controller.course].targetScore;
                                                        }
                                                    }
                                                } else if ((screenMode & 0x1000) != 0) {
                                                    MenuScreen menu = owner.menuScreen;
                                                    if (found == 11) {
                                                        menu.app.profile.saveProfile();
                                                        menu.app.resetKeys();
                                                        // 16384 returns to the startup sequence handled
                                                        // under the 0x4000 bit.
                                                        menu.app.changeScreen(16384);
                                                    } else if (found == 15) {
                                                        if (!menu.app.profile.soundOn) {
                                                            menu.app.profile.soundOn = true;
                                                        }
                                                    } else if (found == 24) {
                                                        menu.app.cheatActivated = true;
                                                    } else if (found == 0) {
                                                        menu.app.profile.soundOn = true;
                                                        menu.app.profile.finished = true;
                                                        // Marks all 16 course records: 4 cups by 4 courses.
                                                        for (int row = 0; row < 4; row++) {
                                                            for (int col = 0; col < 4; col++) {
                                                                menu.app.profile.openCourses[row][col] = 1;
                                                            }
                                                        }
                                                        menu.specialCarPending = true;
                                                    } else if (found == 1) {
                                                        // Unlocks all 32 car slots, 0 to 31.
                                                        for (int car = 0; car < 32; car++) {
                                                            menu.app.profile.unlock(car);
                                                        }
                                                        menu.app.profile.musicPlaying = true;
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
                                                MenuScreen menu = owner.menuScreen;
                                                // For the first 250 ms of a menu state only the
                                                // 0x200 key gets through. Any other key just clears
                                                // the held direction.
                                                if (menu.app.stateTime < 250 && (key & 0x200) != 512) {
                                                    menu.app.heldDirection = 0;
                                                } else {
                                                    // The first accepted key after a settings change
                                                    // reapplies the volume and plays sound 306 once.
                                                    if (menu.app.settingsChanged) {
                                                        menu.app.setVolume(menu.app.volume);
                                                        menu.app.applyVolume(false);
                                                        if ((menu.app.screenMode & 0x1000) != 0) {
                                                            menu.app.playSound(306);
                                                        } else {
                                                            menu.app.preloadSound(306);
                                                        }
                                                        menu.app.settingsChanged = false;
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
                                                                                    && ++menu.colorIndex >= menu.carView.courses[menu.lastRow][menu.selectedCol].carCount) {
                                                                                menu.colorIndex = 0;
                                                                            }
                                                                        } else if (--menu.colorIndex < 0) {
                                                                            menu.colorIndex = menu.carView.courses[menu.lastRow][menu.selectedCol].carCount - 1;
                                                                        }
                                                                        menu.selectCar(menu.carView.courses[menu.lastRow][menu.selectedCol].cars[menu.colorIndex]);
                                                                    }
                                                                } else {
                                                                    // step to the next or previous unlocked car
                                                                    if ((key & 4) != 4 && (key & 0x100000) != 1048576) {
                                                                        if ((key & 8) == 8 || (key & 0x400000) == 4194304) {
                                                                            GameSession session = menu.app.profile;
                                                                            int car = menu.carIndex;
                                                                            // Steps to the next slot whose unlocked entry is 1,
                                                                            // wrapping from 31 to 0. At least one entry must be
                                                                            // 1, or this loop never ends.
                                                                            do {
                                                                                if (++car >= 32) {
                                                                                    car = 0;
                                                                                }
                                                                            } while (session.unlocked[car] != 1);
                                                                            menu.carIndex = car;
                                                                        }
                                                                    } else {
                                                                        GameSession session = menu.app.profile;
                                                                        int car = menu.carIndex;
                                                                        do {
                                                                            if (--car < 0) {
                                                                                car = 31;
                                                                            }
                                                                        } while (session.unlocked[car] != 1);
                                                                        menu.carIndex = car;
                                                                    }
                                                                    menu.selectCar(menu.carIndex);
                                                                }
                                                            }
                                                            // menu.state 4 is a two-choice dialog, 5 is a paged
                                                            // text and 1 is a list scrolled by held keys. Any
                                                            // other value means normal menu navigation.
                                                            if (menu.state != 4) {
                                                                if (menu.state != 5) {
                                                                    if (menu.state != 1) {
                                                                        // Each direction has two key bits: left 4 or
                                                                        // 0x100000, right 8 or 0x400000, up 1 or 0x40000,
                                                                        // down 2 or 0x1000000. Accept is 0x80, 0x100 or
                                                                        // 0x200000, and back is 0x40 or 0x200. Since key
                                                                        // holds one bit, at most one of these branches
                                                                        // fires.
                                                                        if ((key & 4) != 4 && (key & 0x100000) != 1048576) {
                                                                            if ((key & 8) == 8 || (key & 0x400000) == 4194304) {
                                                                                menu.moveRight();
                                                                                menu.app.heldDirection = 8;
                                                                                menu.app.keyRepeatTime = 0;
                                                                            }
                                                                        } else {
                                                                            menu.moveLeft();
                                                                            menu.app.heldDirection = 4;
                                                                            menu.app.keyRepeatTime = 0;
                                                                        }
                                                                        if ((key & 1) == 1 || (key & 0x40000) == 262144) {
                                                                            menu.moveUp();
                                                                            menu.app.heldDirection = 1;
                                                                            menu.app.keyRepeatTime = 0;
                                                                        }
                                                                        if ((key & 2) == 2 || (key & 0x1000000) == 16777216) {
                                                                            menu.moveDown();
                                                                            menu.app.heldDirection = 2;
                                                                            menu.app.keyRepeatTime = 0;
                                                                        }
                                                                        if ((key & 0x80) == 128 || (key & 0x100) == 256
                                                                                || (key & 0x200000) == 2097152) {
                                                                            // proceed drops to 0 when the chosen cup or course
                                                                            // is locked, which keeps the item's submenu from
                                                                            // opening below.
                                                                            int proceed = 1;
                                                                            NavMesh item = menu.currentMenu.items[menu.currentMenu.screenX];
                                                                            int action = item.screenX;
                                                                            menu.app.stateTime = 0;
                                                                            if (action != 1) {
                                                                                if (action == 2) {
                                                                                    menu.goBack();
                                                                                }
                                                                            } else {
                                                                                menu.app.resetKeys();
                                                                                menu.showMessage(45, true);
                                                                            }
                                                                            // The action codes are tested one after another, and
                                                                            // each value triggers only its own branch. 9 starts
                                                                            // a random race, 6 picks a cup, 15 a course, 17 a
                                                                            // car, 18 a colour, 20 reselects the current car,
                                                                            // and 5 shows a notice once, guarded by the profile's audioUnavailable.
                                                                            if (action == 13) {
                                                                                menu.showMessage(34, false);
                                                                            }
                                                                            if (action == 12) {
                                                                                menu.showMessage(127, false);
                                                                            }
                                                                            if (action == 10) {
                                                                                menu.app.resetKeys();
                                                                                menu.loadText(GameSession.getHelpTextId(item.count), false);
                                                                            }
                                                                            if (action == 131072) {
                                                                                menu.showMessage(184, true);
                                                                            }
                                                                            if (action != 9) {
                                                                                if (action != 6) {
                                                                                    if (action != 15) {
                                                                                        if (action == 17) {
                                                                                            menu.app.controller.selectedCar = menu.carIndex;
                                                                                            menu.app.profile.carType = menu.carIndex;
                                                                                            // Course kind 3 starts the race at once with the
                                                                                            // player's own car and no colour. Other kinds go on
                                                                                            // to pick from the course's own car list by
                                                                                            // colorIndex.
                                                                                            if (menu.cells[menu.lastRow][menu.selectedCol].courseKind == 3) {
                                                                                                menu.app.controller.pinkSlipOpponent = -1;
                                                                                                menu.app.controller.pinkSlipRace = false;
                                                                                                menu.app.controller.selectCourse(menu.lastRow, menu.selectedCol);
                                                                                                menu.app.resetKeys();
                                                                                                menu.app.changeScreen(8192);
                                                                                            } else {
                                                                                                menu.selectCar(menu.carView.courses[menu.lastRow][menu.selectedCol].cars[menu.colorIndex]);
                                                                                            }
                                                                                        } else if (action != 18) {
                                                                                            if (action != 20) {
                                                                                                if (action == 5 && !menu.app.profile.audioUnavailable) {
                                                                                                    menu.showNotice(149);
                                                                                                    menu.app.profile.audioUnavailable = true;
                                                                                                    menu.app.profile.saveProfile();
                                                                                                }
                                                                                            } else {
                                                                                                menu.selectCar(menu.carIndex);
                                                                                            }
                                                                                        } else {
                                                                                            // pinkSlipOpponent is stored one above colorIndex. So
                                                                                            // -1, set for kind 3 and at menu start, stays apart
                                                                                            // from the first list entry, which is stored as 1.
                                                                                            menu.app.controller.pinkSlipOpponent = menu.colorIndex + 1;
                                                                                            menu.app.controller.pinkSlipRace = true;
                                                                                            menu.app.controller.selectCourse(menu.lastRow, menu.selectedCol);
                                                                                            menu.app.resetKeys();
                                                                                            menu.app.changeScreen(8192);
                                                                                        }
                                                                                    } else if (!menu.app.profile.isCourseLocked(menu.lastRow, menu.currentMenu.screenX)) {
                                                                                        menu.selectCar(menu.carIndex);
                                                                                        menu.colorIndex = 0;
                                                                                    } else {
                                                                                        proceed = 0;
                                                                                    }
                                                                                } else if (!menu.app.profile.isCourseLocked(menu.currentMenu.screenX, 0)) {
                                                                                    menu.lastRow = menu.currentMenu.screenX;
                                                                                    if (menu.selectedCol == -1) {
                                                                                        menu.selectedCol = 0;
                                                                                    }
                                                                                } else {
                                                                                    proceed = 0;
                                                                                }
                                                                            } else {
                                                                                // random demo race
                                                                                menu.app.controller.pinkSlipRace = false;
                                                                                // Values taken modulo 30 and 4 can never reach car
                                                                                // 30 or 31, or a cup or course of 4 and above.
                                                                                menu.app.controller.selectedCar = Math.abs(menu.app.nextRandom()) % 30;
                                                                                int cup = Math.abs(menu.app.nextRandom()) % 4;
                                                                                int course = Math.abs(menu.app.nextRandom()) % 4;
                                                                                menu.app.controller.selectCourse(cup, course);
                                                                                menu.app.controller.demoRace = true;
                                                                                menu.app.resetKeys();
                                                                                menu.app.changeScreen(8192);
                                                                            }
                                                                            // Records the current menu as the parent of the
                                                                            // submenu before opening it.
                                                                            if (item.parent != null && proceed != 0) {
                                                                                item.parent.parent = menu.currentMenu;
                                                                                menu.openMenu(item.parent);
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
                                                                                menu.app.heldDirection = 0;
                                                                                menu.app.keyRepeatTime = 0;
                                                                            } else {
                                                                                menu.app.heldDirection = 2;
                                                                            }
                                                                        } else {
                                                                            menu.app.heldDirection = 1;
                                                                        }
                                                                        if ((key & 0x40) == 64 || (key & 0x200) == 512) {
                                                                            menu.closeList();
                                                                            // Leaves plain 0x1000, clearing any extra low bits
                                                                            // of the screen value.
                                                                            menu.app.screenMode = 4096;
                                                                        }
                                                                    }
                                                                } else {
                                                                    if ((key & 0x80) == 128 || (key & 0x40) == 64 || (key & 0x100) == 256
                                                                            || (key & 0x200000) == 2097152 || (key & 0x200) == 512) {
                                                                        // The page scrolls forward by up to pageRows rows,
                                                                        // stopping at rowCount - pageRows - 1.
                                                                        for (int row = 0; row < menu.pageRows; row++) {
                                                                            if (menu.textOffset < menu.textLineCount - menu.pageRows - 1) {
                                                                                menu.textOffset++;
                                                                            }
                                                                        }
                                                                        menu.state = menu.previousState;
                                                                        menu.state = 0;
                                                                        if (menu.messageShown) {
                                                                            menu.messageShown = false;
                                                                        }
                                                                    }
                                                                    if (((key & 1) == 1 || (key & 0x40000) == 262144) && menu.textOffset > 0) {
                                                                        menu.textOffset--;
                                                                    }
                                                                    if (((key & 2) == 2 || (key & 0x1000000) == 16777216)
                                                                            && menu.textOffset + menu.textLimit < menu.textLineCount - 1
                                                                            && menu.textOffset < menu.textLineCount - 1) {
                                                                        menu.textOffset++;
                                                                    }
                                                                }
                                                            } else {
                                                                if ((key & 0x80) == 128 || (key & 0x40) == 64 || (key & 0x100) == 256
                                                                        || (key & 0x200000) == 2097152 || (key & 0x200) == 512) {
                                                                    menu.app.stateTime = 0;
                                                                    menu.state = menu.previousState;
                                                                    if ((key & 0x80) != 128 && (key & 0x100) != 256
                                                                            && (key & 0x200000) != 2097152) {
                                                                        menu.state = 0;
                                                                    } else if (menu.dialogChoice != 0) {
                                                                        menu.state = 0;
                                                                    } else {
                                                                        menu.state = 0;
                                                                        menu.activateItem();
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
                                                            menu.hideHint = true;
                                                        }
                                                    } else if ((key & 0x100) == 256 || (key & 0x200000) == 2097152) {
                                                        // Skips straight to the interactive menu; in attract
                                                        // mode it starts a random race instead.
                                                        menu.started = true;
                                                        menu.introStep = 12;
                                                        menu.app.stateTime = 0;
                                                        menu.app.unloadImage(256);
                                                        menu.app.settingsChanged = false;
                                                        menu.app.playSound(306);
                                                        if (menu.app.isDemoMode()) {
                                                            menu.app.controller.pinkSlipRace = false;
                                                            menu.app.controller.selectedCar = Math.abs(menu.app.nextRandom()) % 30;
                                                            int cup = Math.abs(menu.app.nextRandom()) % 4;
                                                            int course = Math.abs(menu.app.nextRandom()) % 4;
                                                            menu.app.controller.selectCourse(cup, course);
                                                            menu.app.controller.demoRace = true;
                                                            menu.app.resetKeys();
                                                            menu.app.changeScreen(8192);
                                                        }
                                                    }
                                                }
                                            } else if ((screenMode & 0x4000) != 0) {
                                                GameSession intro = owner.startupSession;
                                                GameSession panel = intro.engine.messagePanel;
                                                // Startup steps 9 and above take no input.
                                                if (intro.nearestIndex < 9) {
                                                    // intro.language counts milliseconds within a step.
                                                    // Step 2 ignores keys. Steps 7 and 8 can be cut
                                                    // short by an accept key during their first second.
                                                    // Setting language to 3001 is what tells the update
                                                    // to advance the step.
                                                    if (intro.language < 1000) {
                                                        if (intro.nearestIndex == 2) {
                                                            continue;
                                                        }
                                                        if (intro.nearestIndex == 7 || intro.nearestIndex == 8) {
                                                            if ((key & 0x100) != 256 && (key & 0x200000) != 2097152) {
                                                                continue;
                                                            }
                                                            intro.language = 3001;
                                                            continue;
                                                        }
                                                    }
                                                    // Keys are ignored for the first 400 ms of each
                                                    // remaining step.
                                                    if (intro.language >= 400) {
                                                        if (intro.nearestIndex == 3) {
                                                            // choice moves within 0 to 4. Any accept key applies
                                                            // it through messagePanel and moves on, skipping
                                                            // step 4 unless firstLaunch is set.
                                                            if ((key & 0x80) != 128 && (key & 0x100) != 256
                                                                    && (key & 0x200000) != 2097152) {
                                                                if ((key & 4) != 4 && (key & 0x100000) != 1048576
                                                                        || intro.position <= 0) {
                                                                    if (((key & 8) == 8 || (key & 0x400000) == 4194304)
                                                                            && intro.position < 4) {
                                                                        intro.position++;
                                                                    }
                                                                } else {
                                                                    intro.position--;
                                                                }
                                                                if ((key & 1) != 1 && (key & 0x40000) != 262144
                                                                        || intro.position <= 0) {
                                                                    if (((key & 2) == 2 || (key & 0x1000000) == 16777216)
                                                                            && intro.position < 4) {
                                                                        intro.position++;
                                                                    }
                                                                } else {
                                                                    intro.position--;
                                                                }
                                                            } else {
                                                                panel.setLanguage(intro.position);
                                                                panel.saveLanguage();
                                                                intro.language = 0;
                                                                intro.partIndex = 0;
                                                                intro.nearestIndex++;
                                                                if (intro.nearestIndex == 4 && !intro.engine.firstLaunch) {
                                                                    intro.nearestIndex++;
                                                                }
                                                            }
                                                        } else {
                                                            if (intro.nearestIndex != 4) {
                                                                if (intro.nearestIndex == 5) {
                                                                    // Key 0x80 turns sound on, at volume 2 if it was 0;
                                                                    // key 0x40 mutes. Settings are saved on every key in
                                                                    // this step, even one that changed nothing.
                                                                    if ((key & 0x80) == 128) {
                                                                        if (intro.engine.volume <= 0) {
                                                                            intro.engine.volume = 2;
                                                                        }
                                                                        intro.engine.setVolume(intro.engine.volume);
                                                                        intro.language = 3001;
                                                                    } else if ((key & 0x40) == 64) {
                                                                        intro.engine.volume = 0;
                                                                        intro.engine.setVolume(intro.engine.volume);
                                                                        intro.language = 3001;
                                                                    }
                                                                    intro.engine.saveSettings();
                                                                    continue;
                                                                }
                                                            } else {
                                                                // Step 4 only advances on an accept key, saving
                                                                // settings first.
                                                                if ((key & 0x80) != 128 && (key & 0x100) != 256
                                                                        && (key & 0x200000) != 2097152) {
                                                                    continue;
                                                                }
                                                                intro.engine.saveSettings();
                                                            }
                                                            // Any key ends the remaining steps below 9.
                                                            intro.language = 3001;
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (!changingState) {
                                            // The race screen takes no keys while a cutscene is
                                            // active. mode 1 drives, 2 loads, 3 is the menu
                                            // reached through openPauseMenu, 4 to 6 wait for a key
                                            // to leave, and 7 steps through replayFrame.
                                            int currentMode = mode;
                                            if (currentMode != 1) {
                                                if (currentMode != 2) {
                                                    if (currentMode == 3) {
                                                        if (stateTime >= 400) {
                                                            if (owner.menuScreen.state != 1) {
                                                                if ((key & 0x40) != 64 && (key & 0x200) != 512) {
                                                                    if (owner.menuScreen.state != 6 && owner.menuScreen.state != 7) {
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
                                                                            && owner.menuScreen.scrollPos + owner.menuScreen.textViewHeight / owner.menuScreen.lineHeight
                                                                            < owner.menuScreen.totalHeight) {
                                                                        owner.menuScreen.scrollPos++;
                                                                    }
                                                                } else if (owner.menuScreen.scrollPos > 0) {
                                                                    owner.menuScreen.scrollPos--;
                                                                    if (owner.menuScreen.scrollPos < 0) {
                                                                        owner.menuScreen.scrollPos = 0;
                                                                    }
                                                                }
                                                                if ((key & 0x40) == 64 || (key & 0x200) == 512) {
                                                                    owner.menuScreen.closeList();
                                                                }
                                                            }
                                                            if (menuPage == 0) {
                                                                if (menuIndex == 2) {
                                                                    // Volume moves one step per key within 0 to 5, and
                                                                    // only while sound 303 is not already playing, so
                                                                    // rapid presses cannot stack. Each change is saved
                                                                    // and confirmed by playing 303.
                                                                    if (!owner.isPlaying(303)) {
                                                                        if ((key & 4) != 4 && (key & 0x100000) != 1048576) {
                                                                            if (((key & 8) == 8 || (key & 0x400000) == 4194304)
                                                                                    && volume < 5) {
                                                                                volume++;
                                                                                soundOn = true;
                                                                                setVolume(volume);
                                                                                applyVolume(false);
                                                                                saveSettings();
                                                                                playSound(303);
                                                                            }
                                                                        } else if (volume > 0) {
                                                                            volume--;
                                                                            setVolume(volume);
                                                                            applyVolume(false);
                                                                            saveSettings();
                                                                            playSound(303);
                                                                        }
                                                                    }
                                                                } else if (menuIndex == 3 && ((key & 4) == 4
                                                                        || (key & 0x100000) == 1048576 || (key & 8) == 8
                                                                        || (key & 0x400000) == 4194304)) {
                                                                    // Either left or right toggles the units.
                                                                    owner.useMph = !owner.useMph;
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
                                                                openPauseMenu();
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
                                                                openPauseMenu();
                                                            } catch (Exception exception) {}
                                                        }
                                                    }
                                                } else if (owner.stateTime < 400 && (key & 0x200) != 512) {
                                                    owner.heldDirection = 0;
                                                } else if ((key & 0x200) != 512) {
                                                    if (loadStep != 15) {
                                                        if (((key & 0x80) == 128 || (key & 0x100) == 256
                                                                || (key & 0x200000) == 2097152) && loadStep == 16) {
                                                            continueRequested = true;
                                                        }
                                                    } else if ((key & 0x100) == 256 || (key & 0x200000) == 2097152) {
                                                        loadStep++;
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
                                                    // In raceType 2, pressing up while inShiftWindow is set
                                                    // requests one advance and clears inShiftWindow. Another
                                                    // advance needs inShiftWindow to be set again.
                                                    if (owner.controller.raceType == 2 && ((key & 1) == 1 || (key & 0x40000) == 262144)
                                                            && inShiftWindow) {
                                                        advanceRequested = true;
                                                        inShiftWindow = false;
                                                    }
                                                } else {
                                                    resetKeys();
                                                    openPauseMenu();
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
                                                MenuScreen menu = owner.menuScreen;
                                                menu.app.heldDirection = 0;
                                                menu.app.keyRepeatTime = 0;
                                            }
                                        } else if (!changingState && mode == 1) {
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
                                            if (!changingState) {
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
                                                            if (loadStep >= 0) {
                                                                // the race is loaded one step per frame
                                                                if (loadStep < 16) {
                                                                    if (loadStep > 13 && loadStep < 14 && owner.idleTicks >= 10) {
                                                                        loadStep += 40;
                                                                        if (loadStep >= 14) {
                                                                            loadStep = 14;
                                                                        }
                                                                    }
                                                                    // An exception thrown in any step reaches the update
                                                                    // catch before the increment at the end. So the same
                                                                    // step runs again on the next frame. Case 0 does
                                                                    // nothing, so the first loading frame only advances
                                                                    // the step.
                                                                    switch (loadStep) {
                                                                        case 1:
                                                                            owner.menuScreen.carView.loadAssets();
                                                                            if (owner.controller.copCount <= 0) {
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
                                                                                int handle = owner.openData(sceneResource);
                                                                                spriteCount = owner.readChar(handle);
                                                                                // With no sprites, the arrays are set to null rather
                                                                                // than kept from the previous course.
                                                                                if (spriteCount != 0) {
                                                                                    scrollModes = new short[spriteCount];
                                                                                    scrollDirections = new short[spriteCount];
                                                                                    scrollStepSizes = new short[spriteCount];
                                                                                    scrollPeriods = new short[spriteCount];
                                                                                    scrollStepScales = new int[spriteCount];
                                                                                    scrollRates = new int[spriteCount];
                                                                                    for (int sprite = 0; sprite < spriteCount; sprite++) {
                                                                                        scrollModes[sprite] = (short) owner.readChar(handle);
                                                                                        scrollDirections[sprite] = (short) owner.readChar(handle);
                                                                                        scrollStepSizes[sprite] = owner.readShort(handle);
                                                                                        scrollPeriods[sprite] = owner.readShort(handle);
                                                                                        // The scales are fixed-point reciprocals: 2^24 /
                                                                                        // width and 2^16 / height. A width of 64 gives
                                                                                        // 262144 and a height of 32 gives 2048. A zero width
                                                                                        // or height throws ArithmeticException, and the step
                                                                                        // is retried on the next frame.
                                                                                        scrollStepScales[sprite] = 16777216 / scrollStepSizes[sprite];
                                                                                        scrollRates[sprite] = 65536 / scrollPeriods[sprite];
                                                                                    }
                                                                                } else {
                                                                                    scrollModes = null;
                                                                                    scrollDirections = null;
                                                                                    scrollStepSizes = null;
                                                                                    scrollPeriods = null;
                                                                                    scrollRates = null;
                                                                                    scrollStepScales = null;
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
                                                                                assertTrue(markerCount >= 0, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp",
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
                                                                                    owner.renderer.loadMeshSlot(meshFiles[file], file);
                                                                                    // Drops each name as soon as its mesh is loaded.
                                                                                    meshFiles[file] = null;
                                                                                }
                                                                                texturedMeshCount = 0;
                                                                                for (int texture = 0; texture < textureCount; texture++) {
                                                                                    // One Appearance per texture, shared by every mesh
                                                                                    // part bound to it.
                                                                                    Appearance appearance = new Appearance();
                                                                                    appearance.setPolygonMode(owner.renderer.perspectivePolygonMode);
                                                                                    Image image = Image.createImage(new StringBuffer()
                                                                                            .append("/").append(textureFiles[texture]).toString());
                                                                                    Image2D image2d;
                                                                                    if (hasAlpha[texture]) {
                                                                                        // Alpha textures also get the renderer's alphaTestMode
                                                                                        // compositing.
                                                                                        image2d = new Image2D(Image2D.RGBA, image);
                                                                                        appearance.setCompositingMode(owner.renderer.alphaTestMode);
                                                                                    } else {
                                                                                        image2d = new Image2D(Image2D.RGB, image);
                                                                                    }
                                                                                    // M3G's Texture2D throws IllegalArgumentException
                                                                                    // for an image whose width or height is not a power
                                                                                    // of two, so the PNG files must be sized that way.
                                                                                    Texture2D texture2d = new Texture2D(image2d);
                                                                                    // No mipmaps and no smoothing; the texel replaces the
                                                                                    // incoming fragment colour.
                                                                                    texture2d.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
                                                                                    texture2d.setWrapping(Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT);
                                                                                    texture2d.setBlending(Texture2D.FUNC_REPLACE);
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
                                                                                int handle = owner.openData(gridResource);
                                                                                // Grid layout: the cell count, then for each cell
                                                                                // two coordinates, a link count and that many links.
                                                                                cellCount = owner.readShort(handle);
                                                                                assertTrue(cellCount > 0, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp",
                                                                                        2013, owner);
                                                                                cellLinks = new int[cellCount][];
                                                                                cellCoords = new int[cellCount << 1];
                                                                                for (int cell = 0; cell < cellCount; cell++) {
                                                                                    cellCoords[cell << 1] = owner.readChar(handle);
                                                                                    cellCoords[(cell << 1) + 1] = owner.readChar(handle);
                                                                                    short linkCount = owner.readShort(handle);
                                                                                    assertTrue(linkCount > 0, "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp",
                                                                                            2045, owner);
                                                                                    cellLinks[cell] = new int[linkCount];
                                                                                    for (int link = 0; link < linkCount; link++) {
                                                                                        // Two 16-bit values are packed high then low. Each
                                                                                        // is masked first, so a negative low half cannot
                                                                                        // overwrite the high half: 3 and -1 give 0x0003FFFF.
                                                                                        cellLinks[cell][link] = (owner.readShort(handle) & 0xffff) << 16
                                                                                                | owner.readShort(handle) & 0xffff;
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
                                                                            controller.opponentCount = owner.menuScreen.carView.courses[controller.cup][controller.course].carCount;
                                                                            if (controller.opponentCount == 1
                                                                                    && owner.menuScreen.carView.courses[controller.cup][controller.course].cars[0] == 31) {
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
                                                                                if (controller.trafficResource != -1) {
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
                                                                            cameraView = 0;
                                                                            exitPrompt();
                                                                            break;
                                                                        case 6:
                                                                            {
                                                                                int navResource = controller.navResource;
                                                                                int handle = owner.openData(navResource);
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
                                                                                NavMesh nav = trackMesh;
                                                                                nav.screenX = -1;
                                                                                // Each minimum is a 32-bit value stored as a high
                                                                                // word then a low word. The low word is masked so
                                                                                // its sign cannot reach the high half: words 1 and
                                                                                // -32768 give 0x18000, which is 98304.
                                                                                nav.originX = words[0] << 16;
                                                                                nav.originX |= words[1] & 0xffff;
                                                                                nav.originY = words[2] << 16;
                                                                                nav.originY |= words[3] & 0xffff;
                                                                                nav.originZ = words[4] << 16;
                                                                                nav.originZ |= words[5] & 0xffff;
                                                                                // A stored shift of 8 or more rounds each minimum
                                                                                // down to a multiple of 2^shift by clearing its low
                                                                                // bits (toward negative infinity for negative
                                                                                // values). A stored 12 gives shift 4, which turns
                                                                                // 98309 into 98304. Below 8 the values stay as read.
                                                                                nav.shift = words[6] - 8;
                                                                                int index = 7;
                                                                                if (nav.shift >= 0) {
                                                                                    nav.originX >>= nav.shift;
                                                                                    nav.originX <<= nav.shift;
                                                                                    nav.originY >>= nav.shift;
                                                                                    nav.originY <<= nav.shift;
                                                                                    nav.originZ >>= nav.shift;
                                                                                    nav.originZ <<= nav.shift;
                                                                                }
                                                                                nav.count = words[7];
                                                                                // index moves from 7 to 8 here, the first word of
                                                                                // the first point.
                                                                                index++;
                                                                                nav.vertices = new StreamReader[nav.count];
                                                                                for (int point = 0; point < nav.count; point++) {
                                                                                    nav.vertices[point] = new StreamReader(nav);
                                                                                    nav.vertices[point].x = words[index];
                                                                                    nav.vertices[point].y = words[index + 1];
                                                                                    nav.vertices[point].z = words[index + 2];
                                                                                    index += 3;
                                                                                }
                                                                                nav.triangleCount = words[index];
                                                                                index++;
                                                                                nav.triangles = new NavMesh[nav.triangleCount];
                                                                                for (int child = 0; child < nav.triangleCount; child++) {
                                                                                    nav.triangles[child] = new NavMesh(nav);
                                                                                    nav.triangles[child].triangleIndex = words[index];
                                                                                    nav.triangles[child].vertexIndices[0] = words[index + 1];
                                                                                    nav.triangles[child].vertexIndices[1] = words[index + 2];
                                                                                    nav.triangles[child].vertexIndices[2] = words[index + 3];
                                                                                    nav.triangles[child].adjacent[0] = words[index + 4];
                                                                                    nav.triangles[child].adjacent[1] = words[index + 5];
                                                                                    nav.triangles[child].adjacent[2] = words[index + 6];
                                                                                    index += 7;
                                                                                }
                                                                                // value holds -1 while the tree is built and
                                                                                // receives the start node only afterwards.
                                                                                trackMesh.screenX = controller.navFlagMask;
                                                                                owner.releaseData(navResource);
                                                                                int pathResource = controller.pathResource;
                                                                                int gateResource = controller.trafficResource;
                                                                                int pathHandle = owner.openData(pathResource);
                                                                                mainPathCount = owner.readShort(pathHandle);
                                                                                // Each path point takes 5 shorts. The path resource
                                                                                // holds the main and second paths, plus two more
                                                                                // only for raceType 2. For other race types, the
                                                                                // rest of the resource is not read.
                                                                                mainPath = new short[mainPathCount * 5];
                                                                                readPath(mainPath, mainPathCount, pathHandle);
                                                                                // The length is measured before preparePath runs on
                                                                                // the same data.
                                                                                mainPathLength = averageSegmentLength(mainPath, mainPathCount);
                                                                                preparePath(mainPath, mainPathCount);
                                                                                secondPathCount = owner.readShort(pathHandle);
                                                                                secondPath = new short[secondPathCount * 5];
                                                                                readPath(secondPath, secondPathCount, pathHandle);
                                                                                secondPathLength = averageSegmentLength(secondPath, secondPathCount);
                                                                                preparePath(secondPath, secondPathCount);
                                                                                if (owner.controller.raceType == 2) {
                                                                                    thirdPathCount = owner.readShort(pathHandle);
                                                                                    thirdPath = new short[thirdPathCount * 5];
                                                                                    readPath(thirdPath, thirdPathCount, pathHandle);
                                                                                    thirdPathLength = averageSegmentLength(thirdPath, thirdPathCount);
                                                                                    preparePath(thirdPath, thirdPathCount);
                                                                                    fourthPathCount = owner.readShort(pathHandle);
                                                                                    fourthPath = new short[fourthPathCount * 5];
                                                                                    readPath(fourthPath, fourthPathCount, pathHandle);
                                                                                    fourthPathLength = averageSegmentLength(fourthPath, fourthPathCount);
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
                                                                                // With no gate resource, trafficPath, its count and its
                                                                                // length keep whatever an earlier race left in them.
                                                                                if (gateResource != -1) {
                                                                                    int gateHandle = owner.openData(gateResource);
                                                                                    trafficPathCount = owner.readShort(gateHandle);
                                                                                    trafficPath = new short[trafficPathCount * 5];
                                                                                    readPath(trafficPath, trafficPathCount, gateHandle);
                                                                                    trafficPathLength = averageSegmentLength(trafficPath, trafficPathCount);
                                                                                    preparePath(trafficPath, trafficPathCount);
                                                                                    owner.releaseData(gateResource);
                                                                                }
                                                                                // the start point lies between the first points of both paths
                                                                                camX = (mainPath[0] << 4) + (secondPath[0] << 4) >> 1;
                                                                                camZ = (mainPath[1] << 4) + (secondPath[1] << 4) >> 1;
                                                                                camY = 0;
                                                                                if (owner.controller.cameraSpotResource != -1) {
                                                                                    int cachedHandle = owner.openData(owner.controller.cameraSpotResource);
                                                                                    cameraSpotCount = owner.readShort(cachedHandle);
                                                                                    cameraSpots = new int[cameraSpotCount << 2];
                                                                                    for (int entry = 0; entry < cameraSpotCount; entry++) {
                                                                                        int base = entry << 2;
                                                                                        // Each entry is four ints: the first as read, the
                                                                                        // second and fourth scaled by 16, and the third
                                                                                        // negated and scaled by 16. Stored 10, 5, 3, 7
                                                                                        // become 10, 80, -48, 112.
                                                                                        cameraSpots[base] = owner.readShort(cachedHandle);
                                                                                        cameraSpots[base + 1] = owner.readShort(cachedHandle) << 4;
                                                                                        cameraSpots[base + 2] = -owner.readShort(cachedHandle) << 4;
                                                                                        cameraSpots[base + 3] = owner.readShort(cachedHandle) << 4;
                                                                                    }
                                                                                    owner.releaseData(owner.controller.cameraSpotResource);
                                                                                } else {
                                                                                    cameraSpotCount = 0;
                                                                                    cameraSpots = null;
                                                                                }
                                                                                if (owner.controller.auxResource != -1) {
                                                                                    int auxHandle = owner.openData(owner.controller.auxResource);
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
                                                                                actors[0].posZ = secondPath[1] << 4;
                                                                                actors[1].posX = mainPath[0] << 4;
                                                                                actors[1].posZ = mainPath[1] << 4;
                                                                                actors[2].posX = thirdPath[0] << 4;
                                                                                actors[2].posZ = thirdPath[1] << 4;
                                                                                actors[3].posX = fourthPath[0] << 4;
                                                                                actors[3].posZ = fourthPath[1] << 4;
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
                                                                                if (controller.trafficResource != -1) {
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
                                                                                int opponent = loadStep - 9 + 1;
                                                                                if (opponent < controller.opponentCount + 1) {
                                                                                    actors[opponent].playerControlled = false;
                                                                                    actors[opponent].hidden = false;
                                                                                    actors[opponent].carModel.setCar(owner.menuScreen.carView.courses[controller.cup][controller.course].cars[opponent - 1]);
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
                                                                                        actors[car].laps = menuScreen.carView.courses[cup][course].laps;
                                                                                        actors[car].rivals = menuScreen.carView.courses[cup][course].rivals;
                                                                                        actors[car].speedRating = menuScreen.carView.courses[cup][course].speedRating;
                                                                                        actors[car].weather = menuScreen.carView.courses[cup][course].weather;
                                                                                    }
                                                                                }
                                                                                actors[0].carModel.setDetail(3);
                                                                                for (int car = 0; car < 4; car++) {
                                                                                    actors[car].posX = camX;
                                                                                    actors[car].posZ = camZ;
                                                                                    actors[car].height = 0;
                                                                                    actors[car].reset();
                                                                                    if (owner.controller.raceType == 1) {
                                                                                        actors[car].driftScoring = true;
                                                                                    }
                                                                                }
                                                                                // line the cars up across the start, alternating sides
                                                                                int angle = (actors[0].heading >> 8) + 16384;
                                                                                int stepX = -lookupSine(angle);
                                                                                int stepY = -lookupCosine(angle);
                                                                                int forward = 1;
                                                                                for (int car = 0; car < 4; car++) {
                                                                                    int distance;
                                                                                    if (forward != 0) {
                                                                                        distance = car * 600;
                                                                                    } else {
                                                                                        distance = -car * 600;
                                                                                    }
                                                                                    actors[car].posX = camX + (stepX * distance >> 14);
                                                                                    actors[car].posZ = camZ + (stepY * distance >> 14);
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
                                                                                targetHeading = actors[0].heading;
                                                                                heading = targetHeading;
                                                                                hudScene.resetCounters();
                                                                                break;
                                                                            }
                                                                        case 13:
                                                                            // Camera presets: raceType 2 uses the defaults set
                                                                            // at load, raceType 0 has its own set, and raceType
                                                                            // 1 has two sets chosen by mirrored.
                                                                            if (controller.raceType != 2) {
                                                                                if (controller.raceType != 0) {
                                                                                    if (controller.raceType == 1) {
                                                                                        if (!controller.secondCameraPreset) {
                                                                                            fovAdjust = -6;
                                                                                            followAdjust = 70;
                                                                                            liftAdjust = 270;
                                                                                            cameraHeight = 140;
                                                                                            cameraTilt = 14;
                                                                                        } else {
                                                                                            fovAdjust = 2;
                                                                                            followAdjust = -110;
                                                                                            liftAdjust = 20;
                                                                                            cameraHeight = -120;
                                                                                            cameraTilt = -11;
                                                                                        }
                                                                                    }
                                                                                } else {
                                                                                    fovAdjust = 6;
                                                                                    followAdjust = -270;
                                                                                    liftAdjust = 320;
                                                                                    cameraHeight = -80;
                                                                                    cameraTilt = 12;
                                                                                }
                                                                            } else {
                                                                                fovAdjust = 10;
                                                                                followAdjust = -270;
                                                                                liftAdjust = 100;
                                                                                cameraHeight = -130;
                                                                                cameraTilt = -2;
                                                                            }
                                                                            // A negative difficulty means none was chosen: cup 0
                                                                            // gets 1 and any later cup gets 3.
                                                                            if (controller.copCount < 0) {
                                                                                if (controller.cup >= 1) {
                                                                                    if (controller.cup >= 0) {
                                                                                        controller.copCount = 3;
                                                                                    } else {
                                                                                        controller.copCount = 2;
                                                                                    }
                                                                                } else {
                                                                                    controller.copCount = 1;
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
                                                                            // The intro clip per race type (trackName 0 to 3; a
                                                                            // cop race uses 3), followed by driving (state 1),
                                                                            // with its camera set at the start of the path.
                                                                            switch (controller.raceType) {
                                                                                case 0:
                                                                                    if (controller.copCount <= 0) {
                                                                                        selectClip(0, 1);
                                                                                        break;
                                                                                    }
                                                                                    selectClip(3, 1);
                                                                                    break;
                                                                                case 1:
                                                                                    selectClip(1, 1);
                                                                                    break;
                                                                                case 2:
                                                                                    selectClip(2, 1);
                                                                                    break;
                                                                                default:
                                                                                    break;
                                                                            }
                                                                            initCamera(0);
                                                                            // The race camera takes view 0 (step 5) and its place
                                                                            // at the start (step 12), which puts its probe on the
                                                                            // mesh, as the clip's updateVisibleCells asserts.
                                                                            updateCamera();
                                                                            updateCamera(0);
                                                                            shakeTimer = 0;
                                                                            damageTimer = 0;
                                                                            // Resetting stateTime restarts the 400 ms input
                                                                            // guard for the countdown.
                                                                            owner.stateTime = 0;
                                                                            break;
                                                                        case 15:
                                                                            // Undoes the increment below, so loading stays at
                                                                            // step 15 until a key moves it on.
                                                                            loadStep--;
                                                                            break;
                                                                        default:
                                                                            break;
                                                                    }
                                                                    loadStep++;
                                                                    // A continue request only counts when it arrives at
                                                                    // step 16.
                                                                    continueRequested = false;
                                                                } else if (continueRequested) {
                                                                    // Step 16 with a continue request begins the race
                                                                    // and switches to state 7.
                                                                    restartMusic();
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
                                                                owner.menuScreen.restoreSelection = true;
                                                                owner.menuScreen.savedColor = owner.menuScreen.colorIndex;
                                                                owner.menuScreen.savedCar = owner.menuScreen.carIndex;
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
                                                                if (owner.menuScreen.state != 6 && owner.menuScreen.state != 7) {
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
                                                                    owner.menuScreen.state = 0;
                                                                }
                                                            }
                                                            if (menuAction == 2) {
                                                                if (menuPage == 0) {
                                                                    if (owner.menuScreen.state != 6) {
                                                                        if (owner.menuScreen.state != 7) {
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
                                                                                setVolume(volume);
                                                                                applyVolume(false);
                                                                                restartMusic();
                                                                                if (actors[0].lapsCompleted > 2 && actors[0].finishTime > 0) {}
                                                                            } else if (menuIndex != 1) {
                                                                                if (menuIndex != 4) {
                                                                                    if (menuIndex == 5) {
                                                                                        menuScreen.state = 6;
                                                                                        menuIndex = 1;
                                                                                    }
                                                                                } else {
                                                                                    menuPage = 1;
                                                                                    menuIndex = 0;
                                                                                }
                                                                            } else if (previousMode != 2) {
                                                                                menuScreen.state = 7;
                                                                            }
                                                                        } else if (menuIndex == 0) {
                                                                            mode = 2;
                                                                            resetGame();
                                                                            setState(2);
                                                                            // A restart reloads from step 5, reusing everything
                                                                            // steps 1 to 4 loaded.
                                                                            loadStep = 5;
                                                                        } else {
                                                                            // Cancelling puts the highlight back on the item
                                                                            // that opened the dialog: 1 for restart, 5 for
                                                                            // leave.
                                                                            menuIndex = 1;
                                                                            menuScreen.state = 0;
                                                                        }
                                                                    } else if (menuIndex == 0) {
                                                                        actors[0].score = 0;
                                                                        shakeTimer = 0;
                                                                        resetKeys();
                                                                        menuScreen.lastRow = -1;
                                                                        // Leaving clears the player's score and the selected
                                                                        // cup before returning to the menu screen.
                                                                        changeScreen(4097);
                                                                    } else {
                                                                        menuIndex = 5;
                                                                        menuScreen.state = 0;
                                                                    }
                                                                } else if (menuPage == 1) {
                                                                    if (menuIndex != 0) {
                                                                        if (menuIndex == 1) {
                                                                            resetKeys();
                                                                            menuScreen.loadText(GameSession.getHelpTextId(1), false);
                                                                        } else if (menuIndex == 2) {
                                                                            menuPage = 0;
                                                                            menuIndex = 4;
                                                                        }
                                                                    } else {
                                                                        resetKeys();
                                                                        menuScreen.loadText(GameSession.getHelpTextId(0), false);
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
                                            MenuScreen menu = owner.menuScreen;
                                            // clock advances by the clamped delta and times the
                                            // preview delay.
                                            menu.timeBase += delta;
                                            // the menu is loaded one step per frame
                                            if (menu.introStep >= -1 && menu.introStep <= 10) {
                                                // introStep is incremented before its step runs.
                                                // Unlike race loading, a step that throws is
                                                // therefore not retried; the next frame goes on with
                                                // the following step.
                                                menu.introStep++;
                                                if (menu.introStep > 9 && menu.introStep < 10 && menu.app.idleTicks >= 10) {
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
                                                            menu.app.resetKeys();
                                                            menu.app.stateTime = 0;
                                                            menu.app.heldDirection = 0;
                                                            menu.messageShown = false;
                                                            menu.state = 0;
                                                            menu.app.controller.pinkSlipOpponent = -1;
                                                            menu.app.controller.selectedCar = -1;
                                                            menu.app.controller.pinkSlipRace = false;
                                                            menu.fontHeight = menu.app.menuPanel.getLineHeight();
                                                            menu.lineHeight = menu.fontHeight;
                                                            // Rounded down to whole rows. A screen height of 320
                                                            // and a row height of 16 give (320 - 18) / 16 = 18
                                                            // rows, which is 288 pixels.
                                                            menu.textViewHeight = (menu.app.screenHeight - 4 - 14) / menu.lineHeight * menu.lineHeight;
                                                            menu.leftMargin = 3;
                                                            menu.scrollBase = 0;
                                                            menu.cameraX = 706;
                                                            menu.cameraY = -500;
                                                            menu.cameraZ = 800;
                                                            menu.pitch = 0;
                                                            menu.yaw = 220;
                                                            menu.targetX = 706;
                                                            menu.targetY = -500;
                                                            menu.targetZ = 800;
                                                            menu.targetPitch = 0;
                                                            menu.targetYaw = 220;
                                                            menu.sweepPhase = 0;
                                                            menu.padding = 15;
                                                            // The panel is centred with 15-pixel margins. A
                                                            // 240-pixel screen gives width 210 and left edge 15.
                                                            // pageRows is boxHeight / 16, which is 10 rows on
                                                            // a 320-pixel screen.
                                                            menu.boxWidth = menu.app.screenWidth - (menu.padding << 1);
                                                            menu.boxHeight = menu.app.screenHeight / 2;
                                                            menu.boxTextHeight = 18;
                                                            menu.boxY = 50;
                                                            menu.boxX = menu.app.screenWidth / 2 - menu.boxWidth / 2;
                                                            menu.pageRows = menu.boxHeight / 16;
                                                            menu.carIndex = menu.app.profile.carType;
                                                            if (menu.app.profile.finished) {
                                                                menu.specialCarPending = false;
                                                            }
                                                            // Car slots are repaired on each menu entry. If car
                                                            // 0 is missing, it is granted. Otherwise at most one
                                                            // of these happens, in order: car 30 is granted once
                                                            // all of cars 0 to 29 are owned; car 30 or 31 is
                                                            // restored when its earned flag is set but the car
                                                            // is missing; or carIndex moves on to the next owned
                                                            // car.
                                                            if (menu.app.profile.isUnlocked(0)) {
                                                                GameSession session = menu.app.profile;
                                                                int owned = 0;
                                                                for (int car = 0; car <= 29; car++) {
                                                                    if (session.isUnlocked(car)) {
                                                                        owned++;
                                                                    }
                                                                }
                                                                int allOwned;
                                                                if (owned != 30) {
                                                                    allOwned = 0;
                                                                } else {
                                                                    allOwned = 1;
                                                                }
                                                                if (allOwned != 0 && !menu.app.profile.musicPlaying) {
                                                                    menu.app.profile.unlock(30);
                                                                    menu.app.profile.musicPlaying = true;
                                                                    menu.app.profile.saveProfile();
                                                                    menu.allCarsPending = true;
                                                                } else if (!menu.app.profile.isUnlocked(30) && menu.app.profile.musicPlaying) {
                                                                    menu.app.profile.unlock(30);
                                                                    menu.app.profile.saveProfile();
                                                                    menu.extraCarRestored = true;
                                                                } else if (!menu.app.profile.isUnlocked(31) && menu.app.profile.finished) {
                                                                    menu.app.profile.unlock(31);
                                                                    menu.app.profile.saveProfile();
                                                                    menu.specialCarRestored = true;
                                                                } else {
                                                                    // Needs at least one owned car.
                                                                    while (!menu.app.profile.isUnlocked(menu.carIndex)) {
                                                                        if (++menu.carIndex >= 32) {
                                                                            menu.carIndex = 0;
                                                                        }
                                                                    }
                                                                }
                                                            } else {
                                                                menu.app.profile.unlock(0);
                                                                menu.carIndex = 0;
                                                                menu.app.profile.saveProfile();
                                                                menu.starterCarPending = true;
                                                            }
                                                            menu.colorIndex = 0;
                                                            menu.previewCar = -1;
                                                            menu.app.damageTimer = 0;
                                                            menu.app.shakeTimer = 0;
                                                            menu.previewPending = true;
                                                            menu.previewReady = false;
                                                            break;
                                                        }
                                                    case 1:
                                                        menu.app.loadImage(118, false);
                                                        menu.app.loadImage(162, false);
                                                        menu.app.loadImage(168, false);
                                                        menu.app.loadImage(174, false);
                                                        menu.app.loadImage(180, false);
                                                        menu.app.loadImage(232, false);
                                                        menu.app.loadImage(228, false);
                                                        menu.app.loadImage(224, false);
                                                        menu.app.loadImage(220, false);
                                                        menu.app.loadImage(216, false);
                                                        menu.app.loadImage(212, false);
                                                        menu.app.loadImage(156, false);
                                                        menu.app.loadImage(152, false);
                                                        menu.app.loadImage(148, false);
                                                        menu.app.loadImage(144, false);
                                                        menu.app.loadImage(140, false);
                                                        menu.app.loadImage(136, false);
                                                        menu.app.loadImage(132, false);
                                                        menu.app.loadImage(128, false);
                                                        menu.app.loadImage(124, false);
                                                        break;
                                                    case 3:
                                                        // Views 1 to 3 get fixed cars in steps 4 to 6. View
                                                        // 0 is left for the delayed preview of the
                                                        // highlighted car.
                                                        menu.models = new CarView[4];
                                                        for (int view = 0; view < 4; view++) {
                                                            if (menu.models[view] == null) {
                                                                menu.models[view] = new CarView(menu.app, menu.app.renderer, null);
                                                            }
                                                        }
                                                        break;
                                                    case 4:
                                                        menu.models[1].setCar(30);
                                                        break;
                                                    case 5:
                                                        menu.models[2].setCar(20);
                                                        break;
                                                    case 6:
                                                        menu.models[3].setCar(31);
                                                        break;
                                                    case 7:
                                                        // Each of these loads gets a frame of its own.
                                                        menu.meshes = SceneRenderer.loadMeshes("ff5_3d_menu.m3g");
                                                        break;
                                                    case 8:
                                                        {
                                                            menu.carView.loadReflection();
                                                            menu.baseMesh = SceneRenderer.loadMeshes("reflection_plane.m3g")[0];
                                                            Appearance appearance = new Appearance();
                                                            appearance.setPolygonMode(menu.app.renderer.perspectivePolygonMode);
                                                            appearance.setCompositingMode(menu.app.renderer.spriteMode);
                                                            appearance.setTexture(0, menu.carView.reflectionTexture);
                                                            menu.baseMesh.setAppearance(0, appearance);
                                                            break;
                                                        }
                                                    case 9:
                                                        {
                                                            if (!menu.musicStarted) {
                                                                menu.app.startMusic(306);
                                                                menu.musicStarted = true;
                                                            }
                                                            // playTheme is cleared only when returning with no
                                                            // cup selected. Every other path plays sound 306
                                                            // after opening its menu.
                                                            int playTheme = 1;
                                                            menu.carView.setActive(true);
                                                            if (!menu.app.controller.demoRace) {
                                                                if (!menu.newCupPending) {
                                                                    if (!menu.specialCarPending) {
                                                                        // Returning from a race reopens that cup's course
                                                                        // list, highlighting the next course when nextCourseUnlocked
                                                                        // is set. A newly opened cup shows the cup list with
                                                                        // the new cup highlighted.
                                                                        if (menu.lastRow != -1 && menu.app.controller.raceOver) {
                                                                            switch (menu.lastRow) {
                                                                                case 0:
                                                                                    menu.openMenu(menu.firstCupMenu);
                                                                                    break;
                                                                                case 1:
                                                                                    menu.openMenu(menu.secondCupMenu);
                                                                                    break;
                                                                                case 2:
                                                                                    menu.openMenu(menu.thirdCupMenu);
                                                                                    break;
                                                                                case 3:
                                                                                    menu.openMenu(menu.fourthCupMenu);
                                                                                    break;
                                                                                default:
                                                                                    break;
                                                                            }
                                                                            if (menu.app.controller.nextCourseUnlocked) {
                                                                                menu.currentMenu.screenX = menu.app.controller.course + 1;
                                                                            } else {
                                                                                menu.currentMenu.screenX = menu.app.controller.course;
                                                                            }
                                                                            menu.cupMenu.screenX = menu.app.controller.cup;
                                                                        } else if (menu.lastRow == -1 && !menu.app.controller.demoRace) {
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
                                                                    menu.cupMenu.screenX = menu.app.controller.cup + 1;
                                                                }
                                                            } else {
                                                                menu.openMenu(menu.mainMenu);
                                                            }
                                                            if (playTheme != 0) {
                                                                menu.app.settingsChanged = false;
                                                                menu.app.playSound(306);
                                                            }
                                                            // Restores the car or colour screen left before the
                                                            // race. If the saved car is no longer owned, it
                                                            // moves on to the next owned one.
                                                            if (menu.restoreSelection) {
                                                                menu.carIndex = menu.savedCar;
                                                                while (!menu.app.profile.isUnlocked(menu.carIndex)) {
                                                                    if (++menu.carIndex >= 32) {
                                                                        menu.carIndex = 0;
                                                                    }
                                                                }
                                                                menu.app.controller.selectedCar = menu.carIndex;
                                                                // Kind 3 courses reopen the free car list; other
                                                                // kinds reopen the course's own car list at the
                                                                // saved colour index.
                                                                if (menu.cells[menu.lastRow][menu.selectedCol].courseKind != 3) {
                                                                    menu.selectCar(menu.carView.courses[menu.lastRow][menu.selectedCol].cars[menu.savedColor]);
                                                                    menu.openMenu(menu.colorMenu);
                                                                } else {
                                                                    menu.selectCar(menu.carIndex);
                                                                    menu.openMenu(menu.carMenu);
                                                                }
                                                                menu.restoreSelection = false;
                                                            }
                                                            menu.app.heldDirection = 0;
                                                            menu.app.keyRepeatTime = 0;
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
                                                        menu.app.stateTime = 0;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                menu.app.resetKeys();
                                                if (menu.introStep == 11 && menu.started) {
                                                    menu.introStep = 12;
                                                    menu.app.unloadImage(256);
                                                    menu.app.stateTime = 0;
                                                }
                                            } else if (menu.introStep == 12) {
                                                // While no dialog is up, one pending notice is shown
                                                // per frame, checked in this order: cheat, new cup,
                                                // special car, starter car, car 30 restored, car 31
                                                // restored, all cars owned.
                                                if (menu.state == 0) {
                                                    if (!menu.app.cheatActivated) {
                                                        if (!menu.newCupPending) {
                                                            if (menu.specialCarPending) {
                                                                menu.showNotice(148);
                                                                menu.app.profile.unlock(31);
                                                                menu.app.profile.finished = true;
                                                                menu.app.profile.saveProfile();
                                                                menu.specialCarPending = false;
                                                            } else if (!menu.starterCarPending) {
                                                                if (!menu.extraCarRestored) {
                                                                    if (!menu.specialCarRestored) {
                                                                        if (menu.allCarsPending) {
                                                                            menu.showNotice(125);
                                                                            menu.app.profile.saveProfile();
                                                                            menu.allCarsPending = false;
                                                                        }
                                                                    } else {
                                                                        menu.showNotice(194);
                                                                        menu.app.profile.saveProfile();
                                                                        menu.specialCarRestored = false;
                                                                    }
                                                                } else {
                                                                    menu.showNotice(194);
                                                                    menu.app.profile.saveProfile();
                                                                    menu.extraCarRestored = false;
                                                                }
                                                            } else {
                                                                menu.showNotice(126);
                                                                menu.app.profile.saveProfile();
                                                                menu.starterCarPending = false;
                                                            }
                                                        } else {
                                                            menu.showNotice(182);
                                                            menu.app.profile.saveProfile();
                                                            menu.newCupPending = false;
                                                        }
                                                    } else {
                                                        menu.showNotice(71);
                                                        menu.app.cheatActivated = false;
                                                    }
                                                }
                                                if (menu.currentMenu != null && menu.currentMenu.triangleCount == 5) {
                                                    menu.spin += delta >> 1;
                                                    // The preview car loads only on menus of extent 5,
                                                    // and only after timeBase passes the deadline.
                                                    if (menu.previewPending && menu.previewReady && menu.deadline < menu.timeBase) {
                                                        menu.models[0].setCar(menu.previewCar);
                                                        menu.previewPending = false;
                                                        menu.previewReady = false;
                                                        System.gc();
                                                    }
                                                }
                                                menu.targetPitch = 32;
                                                menu.targetYaw = 172;
                                                // The default blend of 0.005 applies to any extent
                                                // other than 1 to 4.
                                                float blend = 0.005F;
                                                // the menu camera eases towards a target chosen by the open menu
                                                if (menu.currentMenu.triangleCount == 1) {
                                                    // Extent 1 sweeps the camera between x -200 and 700,
                                                    // switching target when camX reaches or passes the
                                                    // current one.
                                                    if (menu.sweepPhase == 0) {
                                                        menu.targetX = -200;
                                                        menu.targetY = -500;
                                                        menu.targetZ = 1000;
                                                        if (menu.cameraX <= menu.targetX) {
                                                            menu.sweepPhase = 1;
                                                        }
                                                    }
                                                    if (menu.sweepPhase == 1) {
                                                        menu.targetX = 700;
                                                        menu.targetY = -500;
                                                        menu.targetZ = 900;
                                                        if (menu.cameraX >= menu.targetX) {
                                                            menu.sweepPhase = 0;
                                                        }
                                                    }
                                                    // The blend is proportional to delta. A 30 ms frame
                                                    // gives 30 / 9000, about 0.0033, for the slow sweep
                                                    // here, and 30 / 600 = 0.05 for extents 2 to 4.
                                                    blend = delta / 9000.0F;
                                                } else if (menu.currentMenu.triangleCount != 2) {
                                                    if (menu.currentMenu.triangleCount != 3) {
                                                        if (menu.currentMenu.triangleCount == 4) {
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
                                                menu.cameraX += scaledSign(menu.cameraX, menu.targetX, blend);
                                                menu.cameraY += scaledSign(menu.cameraY, menu.targetY, blend);
                                                menu.cameraZ += scaledSign(menu.cameraZ, menu.targetZ, blend);
                                                menu.pitch += scaledSign(menu.pitch, menu.targetPitch, blend);
                                                menu.yaw += scaledSign(menu.yaw, menu.targetYaw, blend);
                                            } else {
                                                // Without a key press, the start screen moves on by
                                                // itself after 10 seconds unless attract mode is on.
                                                if (menu.introStep == 11 && menu.app.stateTime > 10000 && !menu.app.isDemoMode()) {
                                                    menu.started = true;
                                                    menu.introStep = 12;
                                                    menu.app.stateTime = 0;
                                                    menu.app.unloadImage(256);
                                                    menu.app.settingsChanged = false;
                                                    menu.app.playSound(306);
                                                    if (menu.app.isDemoMode()) {
                                                        menu.app.controller.pinkSlipRace = false;
                                                        menu.app.controller.selectedCar = Math.abs(menu.app.nextRandom()) % 30;
                                                        int cup = Math.abs(menu.app.nextRandom()) % 4;
                                                        int course = Math.abs(menu.app.nextRandom()) % 4;
                                                        menu.app.controller.selectCourse(cup, course);
                                                        menu.app.controller.demoRace = true;
                                                        menu.app.resetKeys();
                                                        menu.app.changeScreen(8192);
                                                    }
                                                    // Leaves the update block, skipping the key repeat
                                                    // below for this frame.
                                                    break update;
                                                }
                                                // Keeps pushing the preview time 1 second ahead
                                                // while introStep is 11 or above 12.
                                                menu.deadline = menu.timeBase + 1000;
                                            }
                                            // key repeat for held directions
                                            if (menu.state < 3) {
                                                // Held directions repeat. In normal menus the first
                                                // repeat comes after 400 ms and then one follows
                                                // every frame, since the timer is not reset. In list
                                                // mode (menu.state 1), scrolling repeats every 100
                                                // ms.
                                                menu.app.keyRepeatTime += delta;
                                                if (menu.state != 1) {
                                                    if (menu.app.keyRepeatTime > 400) {
                                                        // On the main menu, held left repeats moveUp and
                                                        // held right repeats moveDown; held up and down do
                                                        // not repeat there.
                                                        if (menu.currentMenu != menu.mainMenu) {
                                                            if ((menu.app.heldDirection & 1) != 1 && (menu.app.heldDirection & 0x40000) != 262144) {
                                                                if ((menu.app.heldDirection & 2) != 2
                                                                        && (menu.app.heldDirection & 0x1000000) != 16777216) {
                                                                    if ((menu.app.heldDirection & 4) != 4
                                                                            && (menu.app.heldDirection & 0x100000) != 1048576) {
                                                                        if ((menu.app.heldDirection & 8) == 8
                                                                                || (menu.app.heldDirection & 0x400000) == 4194304) {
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
                                                        } else if ((menu.app.heldDirection & 4) != 4 && (menu.app.heldDirection & 0x100000) != 1048576) {
                                                            if ((menu.app.heldDirection & 8) == 8 || (menu.app.heldDirection & 0x400000) == 4194304) {
                                                                menu.moveDown();
                                                            }
                                                        } else {
                                                            menu.moveUp();
                                                        }
                                                    }
                                                } else if (menu.app.keyRepeatTime > 100) {
                                                    menu.app.keyRepeatTime = 0;
                                                    if ((menu.app.heldDirection & 1) != 1 && (menu.app.heldDirection & 0x40000) != 262144) {
                                                        if (((menu.app.heldDirection & 2) == 2 || (menu.app.heldDirection & 0x1000000) == 16777216)
                                                                && menu.scrollPos + (menu.textViewHeight + 15) / menu.lineHeight < menu.totalHeight) {
                                                            menu.scrollPos++;
                                                        }
                                                    } else if (menu.scrollPos > 0) {
                                                        menu.scrollPos--;
                                                        if (menu.scrollPos < 0) {
                                                            menu.scrollPos = 0;
                                                        }
                                                    }
                                                }
                                            }
                                        } else if ((screenMode & 0x4000) != 0) {
                                            GameSession intro = owner.startupSession;
                                            int step;
                                            if (delta > 10000) {
                                                step = 100;
                                            } else {
                                                step = delta;
                                            }
                                            GameSession panel = intro.engine.messagePanel;
                                            // Step 0 is left alone by this update.
                                            if (intro.nearestIndex != 0) {
                                                if (intro.language <= 3000) {
                                                    // Steps 3, 4, 5 and -99 wait for input: current is
                                                    // held at 1000 and elapsed counts instead. Other
                                                    // steps end after more than 3000 ms.
                                                    if (intro.nearestIndex != 5 && intro.nearestIndex != -99 && intro.nearestIndex != 4 && intro.nearestIndex != 3) {
                                                        intro.language += step;
                                                    } else {
                                                        intro.language = 1000;
                                                        intro.partIndex += step;
                                                    }
                                                }
                                                // Step 1 loads the saved profile, rereads the catalog
                                                // property and ends at once.
                                                if (intro.nearestIndex == 1) {
                                                    intro.engine.profile.load();
                                                    intro.engine.catalogEnabled = false;
                                                    intro.engine.catalogUrl = null;
                                                    if (midlet.getAppProperty("UNITYGAMECATALOGURL") != null) {
                                                        intro.engine.catalogEnabled = true;
                                                        intro.engine.catalogUrl = midlet.getAppProperty("UNITYGAMECATALOGURL");
                                                    }
                                                    intro.language = 3001;
                                                }
                                                // Integer division truncates toward zero, so
                                                // secondsLeft first drops below 0 at 12000 ms
                                                // elapsed. At 11500 it is -1 + 1 = 0; at 12000 it is
                                                // -2 + 1 = -1. Step 5 therefore ends by itself after
                                                // 12 seconds.
                                                int secondsLeft = (10000 - intro.partIndex) / 1000 + 1;
                                                if (intro.nearestIndex == 5 && secondsLeft < 0) {
                                                    intro.language = 3001;
                                                }
                                                if (intro.language > 3000) {
                                                    // Step -99 never advances here.
                                                    if (intro.nearestIndex != -99) {
                                                        intro.nearestIndex++;
                                                    }
                                                    intro.language = 0;
                                                    intro.partIndex = 0;
                                                    // The skips are checked one after another, so they
                                                    // can chain. From step 2, with a complete panel and
                                                    // firstLaunch clear, the next step is 5. Step 6 is
                                                    // always skipped.
                                                    if (intro.nearestIndex == 3 && panel.loadLanguage()) {
                                                        intro.nearestIndex++;
                                                    }
                                                    if (intro.nearestIndex == 4 && !intro.engine.firstLaunch) {
                                                        intro.nearestIndex++;
                                                    }
                                                    if (intro.nearestIndex == 6) {
                                                        intro.nearestIndex++;
                                                    }
                                                    intro.language = 0;
                                                    intro.partIndex = 0;
                                                }
                                                // From step 9 on, control passes to the menu screen.
                                                if (intro.nearestIndex >= 9) {
                                                    intro.engine.changeScreen(4096);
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
                    if (!errorShown) {
                        hideNotify();
                        releaseResources();
                        midlet.notifyDestroyed();
                    }
                    finished = true;
                }
                flush();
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
                handlePause(false);
            }
            // Checked on every pass, paused or not.
            if (resumePending) {
                resumePending = false;
                paused = false;
                // Resetting lastFrameTime keeps the paused time out of the next delta.
                lastFrameTime = System.currentTimeMillis();
                restartMusic();
            }
        }
    }
}
