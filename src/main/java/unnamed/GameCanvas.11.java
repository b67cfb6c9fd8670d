package unnamed;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that loads palette-recoloured images, stores settings, and releases or restores resources
 * according to the mode bits in flags.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static final Object lock;
    private static byte[] fileIdentifier = {-85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10};
    private Image[] images;
    private int dataLength;
    private byte[] fileData;
    private int bufferOffset;
    private int[] bufferIndices;
    private Image[] altImages;
    private int cursorState;
    private NavMesh activeLayer;
    private int cameraPitch;
    private boolean active;
    private boolean flagBP;
    private boolean active2;
    private long frameBudget;
    private GameSession gameState;
    private GameCanvas owner;
    private int cachedCount;
    private int[] cachedIndices;
    private int auxCount;
    private int[] auxData;
    private int[] checkpointTimes;
    private boolean cutsceneActive;
    private int counterA;
    private int counterB;
    private int counterC;
    private int counterD;
    private int counterE;
    private int counterF;
    private short[] cornerA;
    private short[] cornerB;
    private short[] indexBufferC;
    private NavMesh cam;
    private RaceCar[] actorPool;
    private int cellCount;
    private int[] cellCoords;
    private int variant;
    byte byteA;
    int cooldownG;
    int mode;
    short pointCount;
    int heading;
    short[] shortArrayH;
    short[] normalIndexData;
    NavMesh activeCamera;
    int camX;
    int camZ;
    int[] assetTable;
    byte[][] tileData;
    boolean loaded;
    boolean loaded2;
    int counter2;
    boolean dirty;
    boolean braking;
    boolean muted;
    int flags;
    int imageCount2;
    boolean dirty2;
    GameSession hud;
    GameSession menuState2;
    GameSession activePanel;
    SceneRenderer audio;
    short[] animFrames;
    VertexBuffer[] vertexBuffers;
    int[] eventPairs;
    RaceTrack controller;
    RaceCar[] actors;
    RaceCar[] decoyActors;
    int objectCount;
    int frameCount;
    int animFrame;
    int cameraZ;
    int[][] cellLinks;
    short[] boneIndices;
    short[] boneWeights;
    int[] boneData;
    short[] boneIndices2;
    short[] keyTimesB;
    short[] keyValuesA;
    short[] keyValuesB;
    int[] intArrayK;
    int[] frameIndices;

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
            DataInputStream stream = new DataInputStream(((Object) this).getClass().getResourceAsStream(path));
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
            DataInputStream reader = new DataInputStream(((Object) this).getClass().getResourceAsStream(path));
            fileData = new byte[dataLength];
            reader.readFully(fileData);
            reader.close();
        } catch (Exception ex) {
        }
        // Restore the PNG signature
        fileData[0] = -119;
        fileData[1] = 80;
        fileData[2] = 78;
        fileData[3] = 71;
        // Locate the PLTE chunk, recolour its entries and refresh the chunk checksum
        int[] range = new int[2];
        findPeHeader(1347179589, range);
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
        if (bufferOffset != -1) {
            dataLength = 0;
            if (this.fileData != null) {
                System.gc();
                this.fileData = null;
            }
            try {
                DataInputStream stream = new DataInputStream(((Object) this).getClass().getResourceAsStream(fullPath));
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
                DataInputStream reader = new DataInputStream(((Object) this).getClass().getResourceAsStream(fullPath));
                this.fileData = new byte[dataLength];
                reader.readFully(this.fileData);
                reader.close();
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
            findPeHeader(1347179589, range);
            byte[] data = this.fileData;
            int start = range[0] + 4;
            int size = range[1] - 4;
            // bufferOffset picks the recolouring: 0 tints greys, and 1 remaps with
            // bufferIndices[0..2] as palette index, colour count and level. Other values keep the
            // palette unchanged, and -1 skips all byte handling and loads the path directly.
            switch (bufferOffset) {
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
                        // from the 0xRRGGBB value in bufferIndices[0]. Tint 0xFF8000 on grey 128
                        // gives 127, 64, 0; white under a 255 channel comes out 254, never 255.
                        if (red == green && red == blue) {
                            byte outR = (byte) ((bufferIndices[0] >> 16 & 0xff) * red >> 8);
                            byte outG = (byte) ((bufferIndices[0] >> 8 & 0xff) * red >> 8);
                            byte outB = (byte) ((bufferIndices[0] & 0xff) * red >> 8);
                            data[pos] = outR;
                            data[pos+ 1] = outG;
                            data[pos+ 2] = outB;
                        }
                    }
                    break;
                case 1:
                    remapToPalette(data, start, size, bufferIndices[0], bufferIndices[1], bufferIndices[2]);
                    break;
                default:
                    break;
            }
            appendCrc32(this.fileData, range[1], range[0]);
            Exception failure;
            if (!alt) {
                try {
                    images[slot] = Image.createImage(this.fileData, 0, dataLength);
                } catch (Exception ex2) {
                    failure = ex2;
                }
            } else {
                try {
                    altImages[slot] = Image.createImage(this.fileData, 0, dataLength);
                } catch (Exception ex2) {
                    failure = ex2;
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
            byte[] palette = tileData[paletteIdx];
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
                data[start] = (byte) palette[outIdx];
                data[start + 1] = (byte) palette[outIdx+ 1];
                data[start + 2] = (byte) palette[outIdx+ 2];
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
        int bit1;
        if (!loaded2) {
            bit1 = 0;
        } else {
            bit1 = 1;
        }
        values[1] = bit1;
        values[2] = counter2;
        values[3] = cooldownG;
        int bit4;
        if (!dirty) {
            bit4 = 0;
        } else {
            bit4 = 1;
        }
        values[4] = bit4;
        int bit5;
        if (!braking) {
            bit5 = 0;
        } else {
            bit5 = 1;
        }
        values[5] = bit5;
        assertTrue(true, "c:\\mobiledevelopment\\ff53d\\ndplatform\\ndjava\\system_java.hpp", 179, owner);
        // Six values are stored as big-endian ints, 24 bytes, in the order 51, loaded2, counter2,
        // cooldownG, dirty, braking. A reader must use the same order and widths. counter2 300 is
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
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            } else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private void updateVisibleCells() {
        boolean valid;
        if (activeLayer.edgeIndex == -1) {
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
                cameraZ = cell;
                break;
            }
            if (dist < bestDist) {
                cameraZ = cell;
                bestDist = dist;
            }
        }
        // Addition binds before the shift, so the sum of heading and cameraPitch is shifted as a
        // whole.
        int angleIdx = heading + cameraPitch >> 16;
        // The angle is split into 16 sectors of 16 units, 256 units per turn, and & 0xf wraps
        // across zero. Bits are set for the sectors at the angle and at plus and minus 11 and 22.
        // angleIdx 40 gives sectors 2, 1, 3, 1, 3, so objectCount is 14; angleIdx 5 reaches sector
        // 14 through 5 - 22 = -17.
        objectCount = 1 << (angleIdx >> 4 & 0xf) | 1 << (angleIdx- 11 >> 4 & 0xf) | 1 << (angleIdx+ 11 >> 4 & 0xf) | 1 << (angleIdx- 22 >> 4 & 0xf)
                | 1 << (angleIdx+ 22 >> 4 & 0xf);
        GameCanvas owner = this.owner;
        // These move the owner's animFrame one step per call. It goes up to the length of
        // owner.cellLinks at owner.owner.cameraZ while frameBudget is under 142, and down to no
        // less than 12 while it is over; at exactly 142 it holds.
        if (owner.frameBudget < 142) {
            if (owner.animFrame < owner.cellLinks[owner.owner.cameraZ].length) {
                owner.animFrame++;
                return;
            }
        } else if (owner.frameBudget > 142 && owner.animFrame > 12) {
            owner.animFrame--;
        }
    }

    private void releaseResources() {
        active = false;
        flagBP = false;
        try {
            // Only one branch runs: bit 0x2000 is checked first, then 0x1000, then 0x4000. Any
            // exception ends the release silently, so later steps in the branch are skipped.
            if ((flags & 0x2000) != 0) {
                cursorState = -1;
                unloadImage(controller.segmentType);
                if (owner.controller.phase <= 0) {
                    // Unloads these three only when turnType is 2.
                    if (controller.turnType != 0 && controller.turnType != 1 && controller.turnType == 2) {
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
                stopAllPlayers();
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
                if (boneIndices != null) {
                    boneIndices = null;
                    boneIndices = null;
                }
                if (boneWeights != null) {
                    boneWeights = null;
                    boneWeights = null;
                }
                if (boneData != null) {
                    boneData = null;
                    boneData= null;
                }
                if (boneIndices2!= null) {
                    boneIndices2= null;
                    boneIndices2= null;
                }
                if (keyTimesB != null) {
                    keyTimesB = null;
                    keyTimesB = null;
                }
                if (keyValuesA != null) {
                    keyValuesA = null;
                    keyValuesA= null;
                }
                if (frameIndices != null) {
                    frameIndices = null;
                    frameIndices= null;
                }
                if (keyValuesB != null) {
                    keyValuesB= null;
                    keyValuesB= null;
                }
                if (intArrayK!= null) {
                    intArrayK= null;
                    intArrayK= null;
                }
                if (animFrames != null) {
                    animFrames= null;
                    animFrames= null;
                }
                if (vertexBuffers != null) {
                    vertexBuffers= null;
                    vertexBuffers= null;
                }
                if (eventPairs != null) {
                    eventPairs = null;
                    eventPairs = null;
                }
                cachedCount = 0;
                if (cachedIndices != null) {
                    cachedIndices= null;
                    cachedIndices= null;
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
                        decoyActors[0].renderer=null;
                    }
                    // Renderers are cleared on the decoys before their buffers are released.
                    for (int idx= 0; idx < 3; idx++) {
                        if (decoyActors != null && decoyActors[idx] != null) {
                            decoyActors[idx].renderer = null;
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
                    if (actorPool != null && actorPool[idx] != null) {
                        actorPool[idx].releaseBuffers();
                    }
                }
                if (actorPool != null) {
                    for (int idx = 0; idx < 3; idx++) {
                        actorPool[idx] = null;
                    }
                    actorPool= null;
                    actorPool= null;
                }
                if (shortArrayH != null) {
                    shortArrayH= null;
                }
                if (normalIndexData != null) {
                    normalIndexData= null;
                }
                if (cornerA != null) {
                    cornerA= null;
                }
                if (cornerB != null) {
                    cornerB= null;
                }
                if (indexBufferC != null) {
                    indexBufferC= null;
                }
                if (controller.segmentEndC != -1) {
                    unloadImage(controller.segmentEndC);
                }
                counterA= 0;
                counterB= 0;
                counterC= 0;
                counterD= 0;
                counterE= 0;
                counterF= 0;
                // activeCamera must be set here. The vertex and triangle loops clear only up to
                // count and vertexCount, after which both are reset to 0.
                NavMesh mesh = activeCamera;
                if (mesh.vertices != null) {
                    for (int idx= 0; idx < mesh.count; idx++) {
                        mesh.vertices[idx]= null;
                    }
                }
                mesh.vertices= null;
                mesh.count= 0;
                if (mesh.triangles != null) {
                    for (int idx= 0; idx < mesh.vertexCount; idx++) {
                        mesh.triangles[idx]= null;
                    }
                }
                mesh.triangles= null;
                mesh.vertexCount= 0;
                activeCamera= null;
                cam= null;
                activeLayer= null;
                if (checkpointTimes != null) {
                    checkpointTimes= null;
                    checkpointTimes= null;
                }
                owner.audio.releaseResources();
                return;
            }
            if ((flags & 0x1000) != 0) {
                MenuScreen menu = owner.font;
                menu.currentMenu= null;
                if (menu.keyCode < 12) {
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
                menu.app.stopAllPlayers();
                menu.app.cutsceneOn= true;
                menu.meshes= null;
                menu.backgroundMesh= null;
                if (menu.spriteSet != null) {
                    menu.spriteSet.clear();
                }
                for (int idx= 0; idx < 4; idx++) {
                    menu.sprites[idx]= null;
                    menu.sprites[idx]= null;
                }
                System.gc();
                owner.audio.releaseResources();
            } else if ((flags & 0x4000) != 0) {
                GameSession session = owner.gameState;
                session.engine.dirty=false;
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
            if ((flags & 0x2000) != 0) {
                owner.audio.resetProjection();
                variant= 0;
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
                        decoyActors[idx].renderer=null;
                    }
                    decoyActors= null;
                }
                if (actorPool != null) {
                    for (int idx= 0; idx < 3; idx++) {
                        actorPool[idx].releaseBuffers();
                    }
                    actorPool= null;
                }
                // Fresh arrays of the same sizes, 4, 3 and 3, start with every entry null.
                int idx= 0;
                actors= new RaceCar[4];
                decoyActors= new RaceCar[3];
                actorPool= new RaceCar[3];
                for (; idx < 4; idx++) {
                    actors[idx]= null;
                }
                for (int k= 0; k < 3; k++) {
                    decoyActors[k]= null;
                }
                for (int k= 0; k < 3; k++) {
                    actorPool[k]= null;
                }
                cutsceneActive= false;
                resetGame();
                mode= 2;
                setState(2);
            } else if ((flags & 0x1000) == 0) {
                if ((flags & 0x4000) != 0) {
                    startPlayer(306);
                    stopAllPlayers();
                    GameSession session = owner.gameState;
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
                owner.audio.resetProjection();
                MenuScreen menu= owner.font;
                menu.showMessage= false;
                menu.app.byteA= 0;
                menu.app.startPlayer(306);
                menu.app.loadImage(256, false);
                menu.visible=true;
                menu.app.dirty2= false;
                menu.app.repaintNow();
                menu.app.cursor2= 0;
                menu.keyCode= -1;
            }
            // Reached only when no step above threw.
            active= true;
            flagBP= false;
            return;
        } catch (Exception ex) {
            return;
        }
    }
}
