package unnamed;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Main canvas and game thread; owns input state, the sound session and the loaded scene data.
 */
public final class GameCanvas extends Canvas implements Runnable {
    // Placeholder left in a reference slot once its object has been taken out
    private static final Object lock = new Object();
    // M3G file identifier
    private static byte[] fileIdentifier = {-85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10};
    private static byte[] codeTable = {-1, 23, 23, 23, 23, 24, 23, 23, 23, 24, 23, 26, 24, 23, 24, 24, 24, 25, 24, 23, 23, 23,
            9, -1, 25, 23, 23};
    private static boolean firstRun = false;
    private static boolean resourcesLoaded = false;
    private static boolean gamePaused = false;
    public static MIDlet midlet;
    static Graphics graphics;
    private Image[] images;
    private int imageCount;
    private byte[] dataBytes;
    private int bufferOffset;
    private int[] bufferIndices;
    private Image[] spriteImages;
    private long lastFrameMillis;
    private int frameCounter;
    private int tickCount;
    private int stateTimer;
    private boolean paused;
    private int gameState;
    private int nextState;
    private int previousState;
    private int[] keyStates;
    private int[] keyCodes;
    private boolean[] keyFlags;
    private boolean keyDown;
    private boolean keyUp;
    private int pressedKeys;
    private int releasedKeys;
    private NavMesh activeLayer;
    private int pitch;
    private int yaw;
    private int roll;
    private int speed;
    private int acceleration;
    private int steering;
    private int gear;
    private int lapCount;
    private int lapTime;
    private int bestLapTime;
    private boolean loaded;
    private boolean initialized;
    private boolean shown;
    private boolean hidden;
    private boolean resumeRequested;
    private int targetX;
    private int targetY;
    private int targetZ;
    private boolean running;
    private int loadProgress;
    private Thread thread;
    private int sleepTime;
    private int[] scores;
    private boolean vibrationEnabled;
    private boolean musicEnabled;
    private int selectedOption;
    private int optionCount;
    private boolean exitRequested;
    private long startTime;
    private long elapsedTime;
    private long pauseTime;
    private GameSession hudScene;
    private GameSession overlayScene;
    private GameCanvas owner;
    private int[] constants;
    private int rankPosition;
    private int[] rankings;
    private int checkpointIndex;
    private int[] checkpoints;
    private float ratio;
    private int[] lapTimes;
    private boolean fireHeld;
    private boolean braking;
    private boolean boosting;
    private int[] vertexX;
    private int[] vertexY;
    private int[] vertexZ;
    private int[] normals;
    private int baseX;
    private int baseY;
    private int baseZ;
    private int cameraX;
    private int cameraY;
    private boolean collision;
    private boolean offRoad;
    private int savedState;
    private int menuIndex;
    private int menuPage;
    private int scrollOffset;
    private int textLine;
    private int textCount;
    private int messageTimer;
    private int messageId;
    private int countdown;
    private int raceTime;
    private short[] animFrames;
    private short[] animTimes;
    private short[] animValues;
    private NavMesh cam;
    private int cameraDistance;
    private int cameraHeight;
    private float cameraAngle;
    private int cameraMode;
    private boolean cameraLocked;
    private RaceCar[] actorPool;
    private int actorCount;
    private int playerIndex;
    private int[] cellCoords;
    private int cellCount;
    private int currentCell;
    private int[] cellLinks;
    private int[][] cellNeighbors;
    private boolean forcedRepaint;
    private boolean errorShown;
    private int errorCode;
    private int trackIndex;
    private int carIndex;
    private GameSession soundManager;
    private long[] recordTimes;
    private int recordCount;
    private Random random;
    private short boneCount;
    private short keyframeCount;
    private short channelCount;
    private short[] boneIndices;
    private short[] boneParents;
    private short[][][] keyframeData;
    private short trackCount;
    private short sequenceCount;
    private short[] keyTimes;
    private short[][] keyValues;
    private short[][][][] animationTable;
    private int[] boneData;
    private int[] frameOffsets;
    private int[] eventPairs;
    private int[] eventTimes;
    private int[] cellFlags;
    private int[] cellTypes;
    private Transform boneTransform;
    private float[] matrixValues;
    byte difficulty;
    int level;
    float scale;
    SceneData scene;
    short[] indexBuffer;
    int indexCount;
    short vertexCount;
    int frame;
    int score;
    int lives;
    int bonus;
    Transform transform;
    boolean newRecord;
    int posX;
    int posY;
    int posZ;
    int heading;
    short[] texCoords;
    short[] colors;
    NavMesh navMesh;
    int viewWidth;
    int viewHeight;
    int zoom;
    int[] params;
    byte[][] resourceData;
    int screenWidth;
    int height;
    boolean soundOn;
    boolean vibraOn;
    int language;
    boolean demoMode;
    boolean trialMode;
    boolean unlocked;
    String playerName;
    int menuSelection;
    boolean touchEnabled;
    int raceMode;
    int selectedTrack;
    int selectedCar;
    boolean gameOver;
    boolean raceFinished;
    GameSession titleScene;
    GameSession menuScene;
    GameSession raceScene;
    GameSession resultScene;
    GameSession optionsScene;
    GameSession loadingScene;
    GameSession pauseScene;
    ResourceLoader resources;
    short[] triangleIndices;
    VertexBuffer[] vertexBuffers;
    int bufferCount;
    int[] stripLengths;
    int fontHeight;
    int lineHeight;
    String message;
    int messageX;
    int messageY;
    int hudX;
    int hudY;
    int speedX;
    int speedY;
    int mapX;
    int mapY;
    float mapScale;
    String statusText;
    int lapIndex;
    GameSession currentScene;
    InputHandler input;
    int opponentCount;
    RaceCar[] opponents;
    RaceCar[] players;
    RaceCar[] finishers;
    RaceCar[] standings;
    int mapWidth;
    int mapHeight;
    int tileSize;
    int rows;
    int columns;
    int layerCount;
    int[][] tileMap;
    int tileCount;
    short[] pathX;
    short[] pathY;
    int[] pathNodes;
    short[] segmentStart;
    short[] segmentEnd;
    short[] segmentWidth;
    short[] segmentCurve;
    int[] segmentFlags;
    int[] segmentLength;
    short segmentCount;

    public final void flush() {
        // repaint only queues a paint; serviceRepaints blocks until that paint has run, so the
        // caller sees a finished frame.
        repaint();
        serviceRepaints();
    }

    private void setBuffers(int i, int i1[]) {
        bufferOffset = i;
        bufferIndices = i1;
    }

    public GameCanvas(boolean flag) {
        this(false, false);
    }

    public static int convertFromBytes(byte[] buf, int start) {
        // Assembles a big-endian int from four bytes; masking with 0xff stops sign extension, so
        // bytes 0x00 0x00 0x01 0xFF give 511, not -1. start+3 must be inside buf.
        return (buf[start] & 0xff) << 24 | (buf[start + 1] & 0xff) << 16 | (buf[start + 2] & 0xff) << 8 | (buf[start + 3] & 0xff) << 0;
    }

    public static int getIntAt(byte[] abyte0, int i) {
        // Reads the big-endian int that starts four bytes after i, skipping the leading four-byte
        // field; i+7 must be inside the array.
        return convertFromBytes(abyte0, i + 4);
    }

    final synchronized boolean isPlaying(int i) {
        return soundManager.playing;
    }

    final int nextRandom() {
        return random.nextInt();
    }

    static int scaleValue(int i) {
        // 10 becomes 1170; inputs beyond about 18354347 in magnitude overflow and wrap.
        return i * 117;
    }

    public GameCanvas(boolean flag, boolean flag2) {}

    private static Object swapOutElement(Vector vector, Vector vector1, int i) {
        // The slot in vector1 is overwritten with the placeholder while vector keeps its element;
        // vector1 must already be at least i+1 long.
        vector1.setElementAt(lock, i);
        return vector.elementAt(i);
    }

    private static void addElementSynced(Object obj, Vector vector, Vector vector1) {
        vector.addElement(obj);
        // Keeps vector1 the same length as vector so every index is valid in both; the new slot in
        // vector1 starts out null.
        vector1.setSize(vector.size());
    }

    final void setTarget(int i, int x, int y, int z) {
        this.targetX = x;
        this.targetY = y;
        this.targetZ = z;
    }

    protected final void sizeChanged(int i, int k) {
        // Caches the canvas dimensions for layout.
        screenWidth = getWidth();
        height = getHeight();
    }

    public void pointerDragged(int i, int k) {}

    public void pointerReleased(int i, int k) {}

    public void pointerPressed(int i, int k) {}

    // Draws sprite 220 horizontally centered on x
    final void drawCursorCentered(int x, int y) {
        // Halving the width centres the sprite: width 20 at x 100 draws from x 90.
        drawSprite(220, x - (spriteWidth(220) >> 1), y);
    }

    // Draws sprite 232 horizontally centered on x
    final void drawPointerCentered(int x, int y) {
        drawSprite(232, x - (spriteWidth(232) >> 1), y);
    }

    // Quarter-turn phase offset of the sine table
    final int cos(int angle) {
        return sin(angle + 16384);
    }

    final void preloadSound(int i) {
        soundManager.createPlayer(i);
    }

    final void changeState(int i) {
        enterState(i);
    }

    public GameCanvas() {
        this(false);
    }

    public final synchronized void showNotify() {
        shown = true;
    }

    final void forceRepaint() {
        // The flag is up only for the duration of the blocking flush, so only the paint triggered
        // here sees it set.
        forcedRepaint = true;
        flush();
        forcedRepaint = false;
    }

    public final synchronized void hideNotify() {
        // Pauses before flagging the canvas as hidden and marking that a resume is pending.
        pauseGame();
        hidden = true;
        resumeRequested = true;
    }

    final void stopAllSounds() {
        GameSession sound = this.soundManager;
        // When muted nothing is touched, and playing keeps its value.
        if (!sound.muted) {
            sound.playing = false;
            for (int i = 0; i < 3; i++) {
                if (sound.channels[i] != null) {
                    try {
                        sound.channels[i].player.stop();
                        // The listener is removed before deallocate and close so the session
                        // receives no events from a player being torn down.
                        sound.channels[i].player.removePlayerListener(sound);
                        sound.channels[i].player.deallocate();
                        sound.channels[i].player.close();
                        sound.channels[i].player = null;
                        sound.channels[i].soundId = 0;
                        sound.channels[i] = null;
                    } catch (Throwable e) {}
                }
            }
        }
    }

    final synchronized void playMusic(int i) {
        GameSession sound = this.soundManager;
        if (!sound.muted) {
            // Always uses resource 306, creating its player on first use; if creation fails,
            // nothing plays.
            Player player = sound.findPlayer(306);
            if (player == null) {
                player = sound.createPlayer(306);
                if (player == null) {
                    return;
                }
            }
            try {
                // Stops whatever each of the three channels holds before the new player starts.
                for (int k = 0; k < 3; k++) {
                    if (sound.channels[k] != null) {
                        sound.stopPlayer(sound.channels[k].player);
                    }
                }
                // A loop count of -1 repeats until stopped.
                player.setLoopCount(-1);
                player.start();
                // Set only after start succeeds; if anything throws, the error is swallowed and
                // playing is left unchanged.
                sound.playing = true;
                return;
            } catch (Throwable e) {}
        }
    }

    final synchronized void playSound(int i) {
        GameSession sound = this.soundManager;
        if (!sound.muted) {
            int volume = sound.config.volume;
            Player player = sound.findPlayer(i);
            if (player == null) {
                player = sound.createPlayer(i);
                if (player == null) {
                    return;
                }
            }
            try {
                for (int k = 0; k < 3; k++) {
                    if (sound.channels[k] != null) {
                        sound.stopPlayer(sound.channels[k].player);
                    }
                }
                // A loop count of 1 plays the sound once.
                player.setLoopCount(1);
                player.start();
                sound.playing = true;
                return;
            } catch (Throwable e) {}
        }
    }

    /**
     * Reads one M3G section and returns its objects in file order; an empty section yields an
     * empty array.
     */
    private static Object[] readSection(StreamReader input1, Vector vector, Vector vector1) throws IOException {
        Vector vector2 = new Vector();
        // The first byte is the compression scheme; only 0 (uncompressed) is accepted, anything
        // else throws.
        if(input1.readUnsignedByte() == 0) {
            // Total section length, not needed when the data is uncompressed.
            input1.readInt();
            int uncompressedLength = input1.readInt();
            // End offset of the object data, measured from the position just after the length
            // field: position 9 with length 100 gives 109.
            int objIndex = uncompressedLength + input1.position;
            while(input1.position < objIndex) {
                Object obj = readObject(input1, vector, vector1, 0, -1, null);
                vector2.addElement(obj);
            }
            // Objects must end exactly on the section boundary; one that reads past it is rejected
            // rather than left to misalign the next section.
            if(input1.position != objIndex)
                throw new IOException("Read error in readSection, offset!=sectionDataEnd");
            // Consumes the trailing checksum so the stream is left at the start of the next
            // section.
            input1.readInt();
            Object aobj[] = new Object[vector2.size()];
            vector2.copyInto(aobj);
            return aobj;
        } else {
            throw new IOException("Loader currently only supports uncompressed M3G files.");
        }
    }
}
