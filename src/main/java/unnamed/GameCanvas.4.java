package unnamed;

import com.ixtatec.fastfurious53d.FastFurious53D;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    private static final Object lock;
    // M3G (JSR 184) file identifier
    private static byte[] fileIdentifier = {-85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10};
    public static MIDlet midlet;
    static Graphics graphics;
    private Image[] images;
    private int bufferOffset;
    private Image[] altImages;
    private int frameCounter;
    private int readPos;
    private boolean dirtyFlag;
    private int mode2;
    private NavMesh activeLayer;
    private int pitch;
    private int heightSpring;
    private int clipX;
    private int clipWidth;
    private int clipHeight;
    private boolean firstFrame;
    private int[] frameTimes;
    private int pressedKeys2;
    private int releasedKeys;
    private GameCanvas owner;
    private int[] constants;
    private int[] checkpointTimes;
    private boolean fireHeld;
    private boolean advanceRequested;
    private boolean crashedFlag;
    private int counterA;
    private int counterB;
    private int counterE;
    private int counterD;
    private int counterC;
    private int counterF;
    private short[] indexBufferC;
    private NavMesh cam;
    private int cameraY2;
    private int savedState;
    private boolean altMode;
    private int sizeD;
    private int[] activationKeys;
    private int[][] keyPatterns;
    private boolean patternEntered;
    private GameSession menuPanel;
    private long[] crcTable;
    private int countT;
    private Random random;
    byte byteA;
    int cooldownG;
    float distanceOffset;
    int mode;
    short pointCount;
    int elapsed;
    int idleTime;
    int cursor;
    int frame;
    boolean done;
    int heading;
    int param;
    short[] shortArrayH;
    short[] normalIndexData;
    NavMesh activeCamera;
    int camX;
    int camZ;
    int[] assetTable;
    byte[][] tileData;
    int screenWidth;
    int height;
    boolean loaded;
    boolean loaded2;
    int counter2;
    boolean dirty;
    boolean active;
    String label;
    int selection;
    boolean visible;
    int count;
    int flags;
    int position;
    boolean pending;
    boolean dirty2;
    GameSession hud;
    GameSession hudScene2;
    GameSession activePanel;
    GameModule gameModule;
    int countE;
    int countF;
    String messageText;
    int angle;
    int countH;
    int cameraLimit;
    String messageText2;
    RaceTrack controller3;
    int countL;
    RaceCar[] enemies;
    RaceCar[] actors2;
    int animX;
    int animY;
    int objectCount;
    int offset;
    int animFrame;
    short[] boneIndices;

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
            // The message stays until elapsed passes this mark, 1500 units ahead. countF -1
            // matches resetStatus and resetGame.
            countE = elapsed + 1500;
            countF = -1;
            messageText = message;
        }
    }

    final void resetStatus() {
        countE = 0;
        countF = -1;
        messageText = null;
    }

    private void resetState() {
        cooldownG = -1;
        dirty = false;
    }

    private void markStarted() {
        loaded2 = true;
        counter2 = 1;
    }

    final void applyVolume(boolean muted) {
        GameSession session = menuPanel;
        // Levels 0 to 5 map onto the 0 to 100 range of VolumeControl, so level 3 gives 60. Only
        // the first three slots are set, and empty ones are skipped.
        int volume = (session.engine.volumeLevel * 100) / 5;
        for (int i = 0; i < 3; i++) {
            if (session.soundSlots[i] != null) {
                VolumeControl volumecontrol = (VolumeControl)((Controllable)session.soundSlots[i].player).getControl("VolumeControl");
                volumecontrol.setLevel(volume);
            }
        }
    }

    final void runTriggers(int slot) {
        short blockRef = (short) (owner.assetTable[slot + 1] & 0xFFFF);
        short segmentCount = (short) (owner.assetTable[blockRef] >> 16);
        for (int i = 0; i < segmentCount; i++) {
            // The +1 selects the second word of the record, whose low half names the image to
            // unload.
            int triggerIndex = readHalfword(blockRef, i) + 1;
            unloadImage((short) (owner.assetTable[triggerIndex] & 0xFFFF));
            setBuffers(-1, null);
        }
    }

    final void runBlock(int slot) {
        setBuffers(0, null);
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
            setBuffers(0, new int[] { encoded });
            loadImage((short) arg2, false);
        }

        // The buffer is cleared once after the loop, so each loadImage runs with the buffer set
        // just before it.
        setBuffers(-1, null);
    }

    final int loadSegmentCount(int segmentIndex) {
        try {
            loadData(segmentIndex);
            // The second word of the slot points to a descriptor whose high half is the segment
            // count. readPos is left at the first word of the slot. Any exception returns -1 after
            // printing.
            short segmentDescriptor = (short) (owner.assetTable[segmentIndex + 1] & 0xFFFF);
            short segmentCount = (short) (owner.assetTable[segmentDescriptor] >> 16);
            readPos = owner.assetTable[segmentIndex];
            return segmentCount;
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
        int clipWidth = getSegmentIndex(segmentIndex);
        int clipHeight = getSegmentStart(segmentIndex);
        int drawX = baseX + offsetX;
        int drawY = baseY + offsetY;
        int atlasRef = (short) (owner.assetTable[segmentIndex + 2] >> 16);
        int atlasX = (short) (owner.assetTable[segmentIndex + 2] & 0xFFFF);
        int atlasY = (short) (owner.assetTable[segmentIndex + 3] >> 16);
        // Example: drawX 50 with atlasX 30 gives sourceX 20.
        int sourceX = drawX - atlasX;
        int sourceY = drawY - atlasY;
        int atlasWidth = (short) (owner.assetTable[atlasRef] >> 16);
        drawClippedImage(atlasWidth, sourceX, sourceY, drawX, drawY, clipWidth, clipHeight, false);
    }

    // Fixed-point multiply with 14 fractional bits
    private int mulFixed(int a, int b) {
        // The range checks use the 64-bit product, but the return recomputes a * b in 32 bits, so
        // the product must fit in an int. Example: 1.0 * 2.0 = 16384 * 32768 = 2^29, giving 32768.
        long product = (long) a * (long) b;
        assertTrue((product >= Integer.MIN_VALUE), "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1884, owner);
        assertTrue((product <= Integer.MAX_VALUE), "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1885, owner);
        return (a * b) >> 14;
    }

    private int divFixed14(int numerator, int denominator) {
        // Example: 1 / 2 gives 8192, which is 0.5 with 14 fractional bits. A zero denominator
        // throws ArithmeticException.
        long scaledValue = ((long) numerator << 14) / (long) denominator;
        assertTrue((scaledValue >= Integer.MIN_VALUE), "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1891, owner);
        assertTrue((scaledValue <= Integer.MAX_VALUE), "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1892, owner);
        return (int) scaledValue;
    }

    private int divFixed22(int numerator, int denominator) {
        // This works like divFixed14 but with 22 fractional bits, so numerators need 8 more bits
        // of headroom.
        long scaledValue = ((long) numerator << 22) / (long) denominator;
        assertTrue((scaledValue >= Integer.MIN_VALUE), "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1898, owner);
        assertTrue((scaledValue <= Integer.MAX_VALUE), "c:\\mobiledevelopment\\ff53d\\src\\game_share.hpp", 1899, owner);
        return (int) scaledValue;
    }

    // Table lookup with linear interpolation between neighbouring entries
    final int lookupSin(int angle) {
        int n = -angle;
        // The angle must be zero or negative. Its negation splits into a table index (n >> 12) and
        // a 12-bit fraction. The index must stay at or below 254 so that its neighbour exists,
        // which means n < 255 * 4096. Example: n = 3 * 4096 + 2048 returns the midpoint of entries
        // 3 and 4.
        assertTrue(((n >= 0)), "c:\\mobiledevelopment\\ff53d\\src\\game_share.h", 277, owner);
        assertTrue(((1 + (n >> 12)) < 256), "c:\\mobiledevelopment\\ff53d\\src\\game_share.h", 278, owner);
        int i = constants[n >> 12];
        return (i) + ((((constants[1 + (n >> 12)]) - (i)) * (n - (n & -4096))) >> 12);
    }

    final int lookupCos(int angle) {
        int n = -angle;
        // This uses the same table with 8-bit steps, so n must stay below 255 * 256 = 65280.
        assertTrue(((n >= 0)), "c:\\mobiledevelopment\\ff53d\\src\\game_share.h", 289, owner);
        assertTrue(((1 + (n >> 8)) < 256), "c:\\mobiledevelopment\\ff53d\\src\\game_share.h", 290, owner);
        int i = constants[n >> 8];
        return (i) + ((((constants[1 + (n >> 8)]) - (i)) * (n - (n & -256))) >> 8);
    }

    final void playMusic(int musicId) {
        GameSession session = menuPanel;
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

    private void stopGame(boolean muted) {
        byteA = 0;
        pointCount = 0;
        // Nothing happens when muted or loaded, but byteA and pointCount are cleared either way.
        // With flag 0x2000 clear, the screen is refreshed and 306 is silenced. With it set, this
        // returns to the menu except in mode 8. Exceptions are swallowed.
        if (!muted && !loaded) {
            try {
                byteA = 0;
                pointCount = 0;
                if ((flags & 0x2000) == 0) {
                    updateCurrentScreen();
                    dirty2 = true;
                    notifyListener(306, 0);
                    dispatchEvent(306);
                } else if (mode != 8) {
                    returnToMenu();
                }
            } catch (Exception e) {
            }
        }
    }

    private void cleanupPlayers() {
        try {
            dispatchEvent(303);
            if (counter2 > 0) {
                startPlayer(306);
                // This only runs once markStarted has set counter2. Flag 0x1000 chooses a single
                // play over looping.
                if ((flags & 0x1000) == 0) {
                    owner.loopPlayer(306);
                } else {
                    owner.playOnce(306);
                }
            }
        } catch (Exception e) {
        }
    }

    private void returnToMenu() {
        frame = 0;
        // Mode 2 only redraws. Otherwise mode2 records the mode being left, except when that mode
        // is 3, so repeated calls keep the earlier mode.
        if (mode != 2) {
            if (mode != 3) {
                mode2 = mode;
            }
            setState(3);
        } else {
            dirtyFlag = true;
            updateCurrentScreen();
        }
    }

    private void resetGame() {
        camX = 0;
        camZ = 0;
        cameraY2 = 0;
        distanceOffset = 0.0F;
        savedState = -1;
        heading = 0;
        pitch = 0;
        shortArrayH = null;
        normalIndexData = null;
        indexBufferC = null;
        counterA = 0;
        counterB = 0;
        counterE = 0;
        counterD = 0;
        counterC = 0;
        counterF = 0;
        countL = 1;
        altMode = true;
        heightSpring = 0;
        animFrame = 20;
        activeCamera = new NavMesh(false, false, false);
        cam = new NavMesh();
        activeLayer = new NavMesh();
        enemies = null;
        actors2 = null;
        animX = 0;
        animY = 0;
        frame = 0;
        elapsed = 0;
        idleTime = 0;
        sizeD = 0;
        objectCount = 0;
        frameCounter = 0;
        countE = 0;
        countF = -1;
        mode2 = 1;
        done = true;
        cursor = 0;
        messageText = null;
        // controller3 must already exist, because it is not recreated here.
        controller3.braking = false;
        checkpointTimes = new int[]
                {
                    0, 2500, 5000, 8000, 10000, 14000
                };
        angle = 1;
        countH = 0;
        fireHeld = false;
        crashedFlag = false;
        advanceRequested = false;
        cameraLimit = 100;
    }

    public GameCanvas(FastFurious53D midlet) {
        this();
        images = new Image[30];
        tileData = new byte[13][];
        bufferOffset = -1;
        altImages = new Image[30];
        frameTimes = new int[5];
        messageText2 = "";
        menuPanel = null;
        crcTable = new long[256];
        countT = 0;
        random = new Random(System.currentTimeMillis());
        int[] difficultyGrip = {3, 7, 8, 5};
        int[] difficultySpeed = {-1, 3, 3, -1};
        int[] difficultyAcceleration = {500, 3200, 20000, 90000};
        int[][] baseAcceleration = {{150, 125, 100, 75}, {1000, 750, 500, 250}, {3000, 2750, 2400, 2000}, {5000, 4200, 3700, 3000}};
        int[] accelRamp = {50, 35, 25, 15};
        int[][] difficultyLimits = {{300000, 350000, 420000, 550000}, {570000, 600000, 750000, 800000},
                {1000000, 1200000, 1500000, 1800000}, {2200000, 3300000, 6000000, 8000000}};
        activationKeys = new int[]{16};
        // Each row is a sequence of single-bit key flags ended by -1.
        keyPatterns = new int[][]{
            {4194304, 8388608, 524288, 4194304, -1}, {262144, 262144, 8388608, 8388608, -1}, {33554432, 1048576, 4194304, 131072, -1}, {524288, 524288, 16777216, 1048576, -1},
            {1048576, 262144, 8388608, 16777216, -1}, {262144, 4194304, 8388608, 8388608, -1}, {524288, 8388608, 524288, 33554432, -1}, {16777216, 1048576, 4194304, 524288, -1},
            {4194304, 262144, 8388608, 8388608, -1}, {16777216, 4194304, 16777216, 8388608, -1}, {262144, 65536, 65536, 2097152, -1}, {8388608, 8388608, 524288, 16777216, -1},
            {33554432, 1048576, 4194304, 262144, -1}, {33554432, 1048576, 4194304, 524288, -1}, {33554432, 1048576, 4194304, 1048576, -1}, {33554432, 1048576, 4194304, 8388608, -1},
            {33554432, 1048576, 4194304, 16777216, -1}, {2097152, 16777216, 4194304, 8388608, -1}, {524288, 8388608, 8388608, 16777216, -1}, {524288, 524288, 262144, 1048576, -1},
            {262144, 65536, 65536, 4194304, -1}, {1048576, 262144, 8388608, 262144, -1}, {8388608, 262144, 262144, 4194304, -1}, {262144, 8388608, 8388608, 1048576, -1},
            {8388608, 4194304, 8388608, 524288, -1}, {524288, 8388608, 524288, 16777216, -1}, {16777216, 8388608, 2097152, 4194304, -1}
        };
        patternEntered = false;
        this.midlet = midlet;
        // owner is assigned last, so it is still null when passed here.
        assertTrue(isDoubleBuffered(), "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\thegamej2me.hpp", 196, owner);
        firstFrame = false;
        owner = this;
    }

    final int getSegmentStart(int segmentDescriptor) {
        return (short) (owner.assetTable[segmentDescriptor + 1] & 0xFFFF);
    }

    final int getSegmentIndex(int segmentDescriptor) {
        return (short) (owner.assetTable[segmentDescriptor + 1] >> 16);
    }

    final void fillArcShape(int x, int y, int width, int height, int startAngle, int endAngle, int color) {
        graphics.setColor(color);
        graphics.setClip(0, clipX, clipWidth, clipHeight);
        // fillArc takes the arc extent, not an end angle, hence the subtraction.
        graphics.fillArc(x, y, width, height, startAngle, endAngle - startAngle);
    }

    final void fillRectColored(int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.setClip(0, clipX, clipWidth, clipHeight);
        graphics.fillRect(x, y, width, height);
    }

    final void drawMarkerLeft(int x, int y) {
        graphics.setClip(0, 0, screenWidth, height);
        graphics.setColor(255, 174, 64);
        // Rows of widths 1, 2, 3, 2, 1 extending right from x form a small triangle.
        graphics.drawLine(x, y, x, y);
        graphics.drawLine(x, y + 1, x + 1, y + 1);
        graphics.drawLine(x, y + 2, x + 2, y + 2);
        graphics.drawLine(x, y + 3, x + 1, y + 3);
        graphics.drawLine(x, y + 4, x, y + 4);
    }

    final void drawMarkerRight(int x, int y) {
        graphics.setClip(0, 0, screenWidth, height);
        graphics.setColor(255, 174, 64);
        // This mirrors drawMarkerLeft, anchored at column 12 and extending left.
        graphics.drawLine(12, y, 12, y);
        graphics.drawLine(11, y + 1, 12, y + 1);
        graphics.drawLine(10, y + 2, 12, y + 2);
        graphics.drawLine(11, y + 3, 12, y + 3);
        graphics.drawLine(12, y + 4, 12, y + 4);
    }

    private void initCamera(int segmentBase) {
        owner.cameraMoveX = 0;
        owner.cameraMoveY = 0;
        owner.cameraMoveZ = 0;
        owner.cameraTurn = 0;
        short[] bones = owner.boneIndices;
        owner.cameraTicks = 0;
        NavMesh navmesh = new NavMesh();
        // Each track point is five ints. The mesh gets the first two shifted by 12 and pressedKeys
        // gets them shifted by 4, so offsetZ >> 8 brings the mesh result back to the pressedKeys
        // scale. The second coordinate is negated for the mesh.
        owner.activeCamera.placeOnMesh(owner.actors2[0].trackPoints[segmentBase * 5] << 12, -owner.actors2[0].trackPoints[segmentBase * 5 + 1] << 12, navmesh);
        owner.pressedKeys[0] = owner.actors2[0].trackPoints[segmentBase * 5] << 4;
        owner.pressedKeys[1] = owner.actors2[0].trackPoints[segmentBase * 5 + 1] << 4;
        owner.pressedKeys[2] = navmesh.offsetZ >> 8;
        owner.heldKeys[0] = 0;
        owner.heldKeys[1] = 0;
        // 0x400000 is a quarter turn, since a half turn is 0x800000. Every cursorState other than
        // 4 adds a further half turn.
        if (owner.cursorState == 4) {
            owner.heldKeys[2] = (owner.actors2[0].trackPoints[5 * segmentBase + 2] << 8) + 0x400000;
        } else {
            owner.heldKeys[2] = (owner.actors2[0].trackPoints[5 * segmentBase + 2] << 8) + 0x400000 + 0x800000;
        }
    }

    private void setPosition(int speed, int direction) {
        owner.cursorY = speed;
        owner.cursorState = direction;
        NavMesh navmesh = new NavMesh();
        // camX and camZ are shifted up by 8 for the mesh and offsetZ is shifted back down by 8, so
        // all three pressedKeys share one scale.
        owner.activeCamera.placeOnMesh(owner.camX << 8, -owner.camZ << 8, navmesh);
        int i = navmesh.offsetZ >> 8;
        owner.pressedKeys[0] = owner.camX;
        owner.pressedKeys[1] = owner.camZ;
        owner.pressedKeys[2] = i;
        owner.heldKeys[0] = owner.pitch;
        owner.heldKeys[1] = 0;
        // This is a half turn from the first racer's heading, so it faces the opposite way.
        owner.heldKeys[2] = owner.actors2[0].heading - 0x800000;
    }

    protected final synchronized void keyPressed(int keyCode) {
        int flags = 0;
        // Codes whose bits 4 to 19 read 0x9000 are ignored. Flags accumulate by OR, so a key
        // pressed twice sets the same bit once.
        if ((keyCode & 0xFFFF0) != 0x90000) {
            flags = keyToFlag(keyCode);
        }
        if (flags != 0) {
            pressedKeys2 |= flags;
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

    private synchronized void notifyListener(int event, int param) {
        if (menuPanel != null) {
            menuPanel.setVolume(306, 0);
        }
    }

    final synchronized void dispatchEvent(int event) {
        if (menuPanel != null) {
            // With no panel, the event is dropped.
            menuPanel.stopSound(event);
        }
    }

    protected final synchronized void keyReleased(int keyCode) {
        int flags = keyToFlag(keyCode);
        if (flags != 0) {
            releasedKeys |= flags;
        }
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

}
