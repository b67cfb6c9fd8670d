/*
 * Keeps a player's profile in a record store, plays MIDI sounds cut from packed asset data, and
 * draws HUD pieces and bitmap-font text for GameCanvas. The profile is written big-endian into one
 * fixed 337-byte record by writeInt and writeShort and read back by readInt and readShort, and all
 * four move the shared position cursor. Sounds live in three slots that playSound fills and
 * stopSound empties, and player events keep audioUnavailable and musicPlaying current. For text,
 * loadFont picks a glyph block and a colour image, then measureText and drawText walk glyph
 * entries, and countLines and drawWrappedText apply the same greedy word wrap.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Holds the saved profile, the sound slots, the bitmap font and HUD state. Each constructor
 * allocates only the arrays that its own methods use. The profile methods need the (GameCanvas,
 * boolean) constructor: bestScores, bestTimes and openCourses as 4x4 and unlocked as 32 entries. drawDriftScore
 * and resetCounters need the three-boolean constructor: popupScores and unlocked as 5 entries. Some
 * fields change role: position is both the byte cursor for save/load and the green target for
 * findNearestSlot, and language holds the font data length after loadFont.
 */
public final class GameSession implements PlayerListener {

    /**
     * Set by DEVICE_UNAVAILABLE events; while true, playSound and stopSound return at once.
     */
    public boolean audioUnavailable;
    public GameCanvas engine;
    public int language;
    public boolean soundOn;
    public boolean finished;
    public boolean musicPlaying;
    /**
     * Outside the profile, this is the write index of the popup ring in drawDriftScore and the
     * widest-line result of the drawWrappedText pre-pass.
     */
    public int carType;
    private long popupScores[];
    public int position;
    public int bestTimes[][];
    public int bestScores[][];
    public int openCourses[][];
    public int unlocked[];
    private char fontData[];
    public int colorB;
    public int colorR;
    /**
     * Asset-table index of the colour image that findNearestSlot picked; drawText reads its tile
     * id from here.
     */
    public int nearestIndex;
    /**
     * Index of the loaded font block, or -1 when none is loaded; in the part-mesh constructor a
     * nonzero value instead means the part meshes share one new Appearance.
     */
    public int partIndex;
    /**
     * Sixteen per-slot offsets of x, y and z, filled by loadCarMesh; allocated only by the
     * six-argument int constructor.
     */
    public short offsets[][];
    public Mesh meshes[];
    String texts[];
    /**
     * Three sound slots; each StreamReader pairs a sound type (its position field) with the Player
     * created for it.
     */
    StreamReader soundSlots[];
    // Menu cell (GameSession(MenuScreen)): image, title and subtitle text ids, and course kind 0..3.
    int spriteId;
    int kindTextId;
    int courseKind;
    int locationTextId;

    /**
     * Loads the four car meshes for the entry chosen by position and gives all of them one shared
     * Appearance that uses the renderer's compositing mode.
     */
    void applyAppearance()
    {
        // Dropping the old array before loading means the previous meshes need not stay reachable
        // while the new ones are read.
        if(meshes != null)
            meshes = null;
        meshes = SceneRenderer.loadMeshes(CarView.carMeshIds[position]);
        GameCanvas.assertTrue(meshes.length == 4, carmeshdata_hpp, 102, engine);
        Appearance appearance = new Appearance();
        appearance.setCompositingMode(engine.renderer.depthMode);
        for(int i = 0; i < meshes.length; i++)
        {
            // Each mesh must arrive without an appearance at index 0, so the shared one never
            // replaces data stored in the mesh.
            GameCanvas.assertTrue(meshes[i].getAppearance(0) == null, carmeshdata_hpp, 114, engine);
            meshes[i].setAppearance(0, appearance);
        }

        System.gc();
    }

    /**
     * Loads part meshes for CarView.partMeshIds[colorB]; carType holds the expected mesh count, as
     * set by the five-argument int constructor.
     */
    void applyPartAppearance()
    {
        if(meshes != null)
            meshes = null;
        meshes = SceneRenderer.loadMeshes(CarView.partMeshIds[colorB]);
        GameCanvas.assertTrue(meshes.length == carType, carmeshpartdata_hpp, 89, engine);
        // A nonzero partIndex gives every part the shared Appearance; zero requires every part to
        // already carry its own.
        if(partIndex != 0)
        {
            Appearance appearance = new Appearance();
            appearance.setCompositingMode(engine.renderer.depthMode);
            for(int i = 0; i < meshes.length; i++)
            {
                GameCanvas.assertTrue(meshes[i].getAppearance(0) == null, carmeshpartdata_hpp, 102, engine);
                meshes[i].setAppearance(0, appearance);
            }

        } else
        {
            for(int j = 0; j < meshes.length; j++)
                GameCanvas.assertTrue(meshes[j].getAppearance(0) != null, carmeshpartdata_hpp, 114, engine);

        }
    }

    /**
     * Also chooses which of engine's text panels serve as active, back and current, then loads the
     * 201 UI strings for the language.
     */
    void setLanguage(int lang)
    {
        language = lang;
        engine.languageIndex = language;
        // Language 0 uses menuPanel as active and sidePanel as back; every other language uses
        // hudPanel as active and menuPanel as back.
        if(engine.languageIndex != 0)
        {
            engine.activePanel = engine.hudPanel;
            engine.backPanel = engine.menuPanel;
            engine.currentPanel = engine.hudPanel;
        } else
        {
            engine.activePanel = engine.menuPanel;
            engine.backPanel = engine.sidePanel;
            engine.currentPanel = engine.menuPanel;
        }
        // The array is created once and reused, so changing language overwrites the strings in
        // place.
        if(texts == null)
            texts = new String[201];
        try
        {
            String file;
            switch(language)
            {
            case 0: // '\0'
                file = "text_eng.txt";
                break;

            case 1: // '\001'
                file = "text_fre.txt";
                break;

            case 2: // '\002'
                file = "text_itl.txt";
                break;

            case 3: // '\003'
                file = "text_ger.txt";
                break;

            case 4: // '\004'
                file = "text_spn.txt";
                break;

            // Any index outside 0..4 falls back to the same file as language 0.
            default:
                file = "text_eng.txt";
                break;
            }
            // A short read is reported through the assertion helper; texts keeps whatever entries
            // were filled.
            if(engine.loadStrings(texts, file, 201) != 201)
                GameCanvas.reportAssertLine(0, gametext_hpp, 110, engine);
            return;
        }
        catch(Exception e) { }
    }


    /**
     * Writes the profile record. Layout: 1 marker byte, carType and language as ints, four flags
     * as shorts, then bestTimes, bestScores and openCourses as 16 ints each and unlocked as 32
     * ints; 1 + 8 + 8 + 192 + 128 = 337 bytes.
     */
    public void save(boolean reset)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("FFL_profile", true);
            // A record is written only when the store is empty or holds more than one record. An
            // existing single record is left as it is, so saveProfile deletes the store before
            // saving new values.
            if(rs.getNumRecords() != 1)
            {
                // A store holding two or more records is deleted and recreated, so the new record
                // is the only one and load can read it as record 1.
                if(rs.getNumRecords() > 0)
                {
                    rs.closeRecordStore();
                    RecordStore.deleteRecordStore("FFL_profile");
                    rs = RecordStore.openRecordStore("FFL_profile", true);
                }
                // With reset true, the written record holds defaults, not the current in-memory
                // values.
                if(reset)
                    resetDefaults();
                byte[] record = new byte[337];
                position = 0;
                // The first byte is a format marker that load compares before trusting the rest.
                record[position] = 51;
                position++;
                writeInt(record, carType);
                writeInt(record, language);
                writeShort(record, !soundOn ? 0 : 1);
                writeShort(record, !finished ? 0 : 1);
                writeShort(record, !musicPlaying ? 0 : 1);
                writeShort(record, !audioUnavailable ? 0 : 1);
                for(int i = 0; i < 4; i++)
                {
                    for(int j = 0; j < 4; j++)
                        writeInt(record, bestTimes[i][j]);

                }

                for(int k = 0; k < 4; k++)
                {
                    for(int l = 0; l < 4; l++)
                        writeInt(record, bestScores[k][l]);

                }

                for(int row = 0; row < 4; row++)
                {
                    for(int col = 0; col < 4; col++)
                        writeInt(record, openCourses[row][col]);

                }

                // Needs the 32-entry unlocked array from the (GameCanvas, boolean) constructor; a
                // shorter array throws here and lands in the generic catch.
                for(int car = 0; car < 32; car++)
                    writeInt(record, unlocked[car]);

                try
                {
                    rs.addRecord(record, 0, record.length);
                }
                catch(RecordStoreException e)
                {
                    // Closed first, so that clearProfile can delete the store.
                    rs.closeRecordStore();
                    throw e;
                }
            }
            rs.closeRecordStore();
            // A successful pass clears the flag that a full store sets below.
            engine.cheatActivated = false;
            return;
        }
        catch(RecordStoreFullException e)
        {
            // A full store raises engine.cheatActivated and then wipes the profile back to
            // defaults.
            engine.cheatActivated = true;
            clearProfile();
            return;
        }
        catch(InvalidRecordIDException e)
        {
            clearProfile();
            return;
        }
        catch(RecordStoreException e)
        {
            clearProfile();
            return;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Reached only after the generic catch; any other failure also leaves the profile at
        // defaults.
        clearProfile();
        return;
    }

    /**
     * Reads the profile back into memory. The save(true) call first makes sure the store holds
     * exactly one record, writing a default one when it is empty or holds several.
     */
    public void load()
    {
        save(true);
        try
        {
            RecordStore rs = RecordStore.openRecordStore("FFL_profile", false);
            // Every check below that fails (record count, null data, length not 337, wrong marker)
            // deletes the store and resets the in-memory profile to defaults.
            if(rs.getNumRecords() != 1)
            {
                rs.closeRecordStore();
                clearProfile();
                return;
            }
            byte bytes[] = rs.getRecord(1);
            rs.closeRecordStore();
            if(bytes == null)
            {
                clearProfile();
                return;
            }
            if(bytes.length != 337)
            {
                clearProfile();
                return;
            }
            if(bytes[0] != 51)
            {
                clearProfile();
                return;
            }
            // The cursor is moved past the marker byte, so reads start at offset 1, the same place
            // save started writing.
            position = 0;
            position++;
            carType = readInt(bytes);
            language = readInt(bytes);
            // Flags were stored as the shorts 0 or 1; any nonzero value reads as true.
            soundOn = readShort(bytes) == 0 ? false : true;
            finished = readShort(bytes) == 0 ? false : true;
            musicPlaying = readShort(bytes) == 0 ? false : true;
            audioUnavailable = readShort(bytes) == 0 ? false : true;
            for(int i = 0; i < 4; i++)
            {
                for(int j = 0; j < 4; j++)
                    bestTimes[i][j] = readInt(bytes);

            }

            for(int k = 0; k < 4; k++)
            {
                for(int l = 0; l < 4; l++)
                    bestScores[k][l] = readInt(bytes);

            }

            for(int row = 0; row < 4; row++)
            {
                for(int col = 0; col < 4; col++)
                    openCourses[row][col] = readInt(bytes);

            }

            for(int car = 0; car < 32; car++)
                unlocked[car] = readInt(bytes);

        }
        catch(RecordStoreFullException e)
        {
            engine.cheatActivated = true;
            clearProfile();
            return;
        }
        catch(RecordStoreException e)
        {
            clearProfile();
        }
    }

    /**
     * Profile defaults: every score, time and course is cleared except course (0,0), and only car
     * 0 is unlocked.
     */
    private void resetDefaults()
    {
        engine.cheatActivated = false;
        carType = 0;
        language = 0;
        soundOn = false;
        finished = false;
        musicPlaying = false;
        audioUnavailable = false;
        for(int i = 0; i < 4; i++)
        {
            for(int j = 0; j < 4; j++)
            {
                bestTimes[i][j] = 0;
                bestScores[i][j] = 0;
            }

        }

        for(int k = 0; k < 4; k++)
        {
            for(int l = 0; l < 4; l++)
                openCourses[k][l] = 0;

        }

        openCourses[0][0] = 1;
        for(int car = 0; car < 32; car++)
            unlocked[car] = 0;

        unlocked[0] = 1;
    }

    public GameSession(MenuScreen menu)
    {
    }

    /**
     * Draws three segments left to right at y = 33 from x = 4 with a 2-pixel gap; for widths 20
     * and 30 they start at x = 4, 26 and 58.
     */
    void drawInfoRow(int seg, int seg2, int seg3)
    {
        engine.drawSegmentAt(seg, 4, 33);
        int x = 4 + (engine.getSegmentWidth(seg) + 2);
        engine.drawSegmentAt(seg2, x, 33);
        x += engine.getSegmentWidth(seg2) + 2;
        engine.drawSegmentAt(seg3, x, 33);
    }

    /**
     * Drift-HUD instance: allocates the five-entry popup ring used by drawDriftScore and
     * resetCounters.
     */
    public GameSession(GameCanvas canvas, boolean car, boolean partColor, boolean partBox)
    {
        engine = canvas;
        popupScores = new long[5];
        unlocked = new int[5];
        resetCounters();
    }

    public GameSession(GameCanvas canvas)
    {
        engine = canvas;
    }

    public GameSession(GameCanvas canvas, boolean car, boolean partColor)
    {
        engine = canvas;
    }

    public GameSession(GameCanvas canvas, boolean car, boolean partColor, boolean partBox, boolean boost)
    {
        engine = canvas;
    }

    /**
     * Part-mesh instance for applyPartAppearance; language here holds the length of the unlocked
     * array, each entry starting at 0.
     */
    public GameSession(GameCanvas canvas, int part, int meshCount, int shared, int partBox)
    {
        engine = canvas;
        colorB = part;
        carType = meshCount;
        partIndex = shared;
        language = partBox;
        unlocked = new int[language];
        for(int i = 0; i < language; i++)
            unlocked[i] = 0;

    }

    /**
     * Keeps the language index as a single byte in its own store; the cast is exact for indexes
     * 0..4.
     */
    void saveLanguage()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("currentLanguage2", true);
            byte bytes[] = new byte[1];
            bytes[0] = (byte)language;
            // A store that does not hold exactly one record is recreated with a fresh single
            // record; otherwise record 1 is overwritten.
            if(rs.getNumRecords() != 1)
            {
                rs.closeRecordStore();
                RecordStore.deleteRecordStore("currentLanguage2");
                rs = RecordStore.openRecordStore("currentLanguage2", true);
                rs.addRecord(bytes, 0, 1);
            } else
            {
                byte record[] = rs.getRecord(1);
                record[0] = (byte)language;
                rs.setRecord(1, record, 0, 1);
            }
            rs.closeRecordStore();
            return;
        }
        catch(RecordStoreFullException e)
        {
            // A full store only raises the flag; the store itself is left in place.
            engine.cheatActivated = true;
            return;
        }
        catch(Exception e)
        {
            // Other failures delete the language store, so the next loadLanguage finds nothing and
            // falls back to 0.
            deleteLanguageStore();
            return;
        }
    }

    GameSession()
    {
    }

    /**
     * Clears the selection and colour targets; partIndex -1 means no font block is loaded, so
     * releaseFont and loadFont unload nothing.
     */
    void resetSelection()
    {
        partIndex = -1;
        nearestIndex = -1;
        colorR = 0;
        position = 0;
        colorB = 0;
        carType = 0;
    }

    /**
     * Car-view instance: position selects the entries of CarView.carMeshIds and carOffsetIds used
     * by applyAppearance and loadCarMesh. colorB and language are derived from the other values,
     * for example carType 2 gives colorB 42.
     */
    public GameSession(GameCanvas canvas, int carMesh, int boost, int partIndex, int carType, int carCount)
    {
        offsets = new short[16][3];
        engine = canvas;
        position = carMesh;
        this.partIndex = boost;
        this.carType = carType;
        colorR = carCount;
        colorB = carType + 40;
        language = carCount - 40;
    }

    /**
     * Sound instance: only this constructor allocates the three slots that playSound, stopSound,
     * findPlayer and stopAllSounds index.
     */
    GameSession(GameCanvas canvas, boolean car, boolean partColor, boolean partBox, boolean boost, boolean partsData)
    {
        soundSlots = new StreamReader[3];
        engine = canvas;
    }

    /**
     * Profile instance: allocates the arrays with the sizes the 337-byte record layout expects,
     * then fills in the defaults.
     */
    public GameSession(GameCanvas canvas, boolean partBox)
    {
        bestScores = new int[4][4];
        bestTimes = new int[4][4];
        openCourses = new int[4][4];
        unlocked = new int[32];
        engine = canvas;
        resetDefaults();
    }

    public boolean canAdvance(int i, int j)
    {
        // Cells are walked in row-major order over the 4x4 openCourses grid: (1,3) checks (2,0), and
        // the last cell depends on finished. Requires i ≤ 3.
        if(i == 3 && j == 3)
            return finished;
        int next = j + 1;
        if(next >= 4)
        {
            i++;
            next = 0;
        }
        return !isCourseLocked(i, next);
    }

    /**
     * Black 29-pixel strip across the top; drawRacers uses the same 29-pixel top margin.
     */
    public void drawTopBar()
    {
        engine.fillRectColored(0, 0, engine.screenWidth, 29, 0);
    }

    void drawHelpBar()
    {
        engine.drawSegmentAt(192, 0, engine.screenHeight - engine.getSegmentHeight(192));
    }

    /**
     * Softkey icons are 14 pixels square, placed 3 pixels from the bottom-left corner, or from the
     * bottom-right corner when side is 1.
     */
    void drawSoftkey(int code, int side)
    {
        int y = engine.screenHeight - 14;
        int x = 3;
        if(side == 1)
            x = (engine.screenWidth - 3) - 14;
        switch(code)
        {
        case 0: // '\0'
            engine.drawSegmentAt(198, x, y);
            return;

        case 1: // '\001'
            engine.drawSegmentAt(202, x, y);
            return;

        case 2: // '\002'
            engine.drawSegmentAt(206, x, y);
            return;

        case 7: // '\007'
            engine.drawSegmentAt(106, x, y);
            return;
        }
        // Codes other than 0, 1, 2 and 7 draw texts[code], right-aligned for the right softkey and
        // left-aligned for the left.
        if(side != 0)
        {
            engine.menuPanel.drawText(texts[code], 0, texts[code].length(), engine.screenWidth - 3, engine.screenHeight - 14, 2);
            return;
        } else
        {
            engine.menuPanel.drawText(texts[code], 0, texts[code].length(), 3, engine.screenHeight - 14, 0);
            return;
        }
    }

    /**
     * Reads 16 offset triples from the car's data block; the header short must equal 16.
     */
    void loadCarMesh()
    {
        int segId = CarView.carOffsetIds[position];
        int handle = engine.openData(segId);
        GameCanvas.assertTrue(engine.readShort(handle) == 16, carmeshdata_hpp, 170, engine);
        for(int i = 0; i < 16; i++)
        {
            // The file stores x, z, y. Each value is shifted right by 2 (arithmetic, so 40 becomes
            // 10 and -6 becomes -2), and z is negated.
            offsets[i][0] = (short)(engine.readShort(handle) >> 2);
            offsets[i][2] = (short)(-(engine.readShort(handle) >> 2));
            offsets[i][1] = (short)(engine.readShort(handle) >> 2);
        }

        engine.releaseData(segId);
    }

    /**
     * Counts entries equal to exactly 1 across the 32 car slots; needs the profile constructor's
     * array.
     */
    public int countUnlocked()
    {
        int count = 0;
        for(int i = 0; i < 32; i++)
            if(isUnlocked(i))
                count++;

        return count;
    }

    /**
     * Deletes the stored profile, ignoring a failed delete such as a missing store, and resets the
     * in-memory values; it writes no new record, so the next save or load creates one.
     */
    public void clearProfile()
    {
        try
        {
            RecordStore.deleteRecordStore("FFL_profile");
        }
        catch(RecordStoreException e) { }
        resetDefaults();
        System.err.println("Profile Cleared");
    }

    /**
     * musicPlaying is cleared only when the player was actually stopped; any exception is
     * swallowed.
     */
    void stopPlayer(Player player)
    {
        try
        {
            // A player in any other state than STARTED is left alone.
            if(player.getState() == Player.STARTED)
            {
                player.stop();
                musicPlaying = false;
            }
            return;
        }
        catch(Throwable t) { }
    }

    /**
     * Listener callback for every player that playSound creates; it only updates the audio flags.
     */
    public void playerUpdate(Player player, String name, Object value)
    {
        if(name.equals(PlayerListener.DEVICE_UNAVAILABLE))
        {
            audioUnavailable = true;
            return;
        }
        if(name.equals(PlayerListener.DEVICE_AVAILABLE))
            audioUnavailable = false;
        else
        if(name.equals(PlayerListener.END_OF_MEDIA))
            musicPlaying = false;
    }

    /**
     * Converts a level on a 0..5 scale to the 0..100 VolumeControl range, for example 3 becomes
     * 60, and applies it only if a slot already holds the sound.
     */
    void setVolume(int type, int level)
    {
        level = (level * 100) / 5;
        Player player = findPlayer(type);
        if(player != null)
        {
            VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
            volumeControl.setLevel(level);
        }
    }

    /**
     * Any nonzero cell counts as open; the profile only writes 0 and 1.
     */
    public boolean isCourseLocked(int i, int j)
    {
        return openCourses[i][j] == 0;
    }

    /**
     * Only the exact value 1 counts as unlocked.
     */
    public boolean isUnlocked(int i)
    {
        return unlocked[i] == 1;
    }

    /**
     * Sets the target colour to white, with position as the green part, and refreshes nearestIndex
     * when a font block is loaded.
     */
    void resetColors(int i)
    {
        colorR = 255;
        position = 255;
        colorB = 255;
        if(partIndex >= 0)
            findNearestSlot();
    }

    /**
     * Big-endian: 300 is written as the bytes 0, 0, 1, 44, and the cursor advances by 4.
     */
    private void writeInt(byte data[], int value)
    {
        data[position] = (byte)(value >> 24);
        data[position + 1] = (byte)(value >> 16);
        data[position + 2] = (byte)(value >> 8);
        data[position + 3] = (byte)value;
        position += 4;
    }

    private void writeShort(byte data[], int value)
    {
        data[position] = (byte)(value >> 8);
        data[position + 1] = (byte)value;
        position += 2;
    }

    /**
     * The high byte is sign-extended, so 0xFF 0xFF reads as -1; the profile flags only use 0 and
     * 1.
     */
    public int readShort(byte data[])
    {
        int r = data[position] << 8 | data[position + 1] & 0xff;
        position += 2;
        return r;
    }

    /**
     * Inverse of writeInt; the top byte's sign becomes the sign of the result, so negative ints
     * round-trip.
     */
    public int readInt(byte data[])
    {
        int r = data[position] << 24 | (data[position + 1] & 0xff) << 16 | (data[position + 2] & 0xff) << 8 | data[position + 3] & 0xff;
        position += 4;
        return r;
    }

    /**
     * Maps 0..3 to the text ids 41..44; any other index throws ArrayIndexOutOfBoundsException.
     */
    static int getHelpTextId(int i)
    {
        int ids[] = {
            41, 42, 43, 44
        };
        return ids[i];
    }

    /**
     * Deletes the store so that save(false) sees it empty and writes the current in-memory values.
     */
    public void saveProfile()
    {
        try
        {
            RecordStore.deleteRecordStore("FFL_profile");
        }
        catch(RecordStoreNotFoundException e) { }
        catch(RecordStoreException e)
        {
            // On any other delete failure the in-memory profile is reset to defaults first, so
            // those defaults are what save writes.
            clearProfile();
        }
        save(false);
    }

    void releaseFont()
    {
        if(fontData != null)
            fontData = null;
        if(partIndex >= 0)
            engine.unloadBlockImages(partIndex);
        // -1 marks no font block loaded; getLineHeight and findNearestSlot must not run until
        // loadFont is called again.
        partIndex = -1;
    }

    /**
     * Order matters: the old block is unloaded, the new one loaded, partIndex set before
     * findNearestSlot reads it, and only then is the glyph data copied.
     */
    void loadFont(int newIndex, int fontId)
    {
        if(partIndex >= 0)
            engine.unloadBlockImages(partIndex);
        partIndex = newIndex;
        engine.loadBlockImages(partIndex);
        findNearestSlot();
        int handle = engine.openData(fontId);
        // The entry count comes from the high 16 bits of the asset entry after fontId; the cast
        // limits it to a short.
        short size = (short)(engine.assetTable[fontId + 1] >> 16);
        fontData = new char[size];
        for(int i = 0; i < size; i++)
            fontData[i] = engine.readChar(handle);

        // Stored as the bound measureText checks glyph indexes against.
        language = size;
        engine.releaseData(fontId);
    }

    /**
     * Draws a vertical progress track at the right edge, centred between the 29-pixel top bar and
     * the 14-pixel softkey row, with one marker per active racer.
     */
    void drawRacers()
    {
        int trackH = engine.getSegmentHeight(112) - 5 - 3;
        int x = engine.screenWidth - engine.getSegmentWidth(112);
        int y = (engine.screenHeight - 29 - 14 - trackH >> 1) + 29;
        int yBase = y + trackH + 5;
        engine.drawSegmentAt(112, x, y);
        // Assumes at least 10 entries in engine.sortedActors.
        for(int i = 0; i < 10; i++)
        {
            if(engine.sortedActors[i].eliminated || engine.sortedActors[i].useAltPath)
                continue;
            // Progress fraction times track height, measured up from the bottom; with trackH 100,
            // pathIndex 30 and pointCount 60 the marker sits 50 + 3 pixels above yBase.
            int py = yBase - (int)((float)engine.sortedActors[i].pathIndex / engine.sortedActors[i].pointCount * trackH) - 3;
            // The player's car, or car 0 when raceType is 2, gets marker 24; rivals get 20 and the
            // rest get 28. Each marker's right edge sits at x + 3, centred vertically on py.
            if(engine.sortedActors[i].isPlayer || engine.controller.raceType == 2 && engine.sortedActors[i].carIndex == 0)
            {
                int px = x + 3 - engine.getSegmentWidth(24);
                engine.drawSegmentAt(24, px, py - (engine.getSegmentHeight(24) >> 1));
                continue;
            }
            if(engine.sortedActors[i].isRival)
            {
                int px = x + 3 - engine.getSegmentWidth(20);
                engine.drawSegmentAt(20, px, py - (engine.getSegmentHeight(20) >> 1));
            } else
            {
                int px = x + 3 - engine.getSegmentWidth(28);
                engine.drawSegmentAt(28, px, py - (engine.getSegmentHeight(28) >> 1));
            }
        }

    }

    /**
     * Draws the race place in sidePanel's font, then "/total" in menuPanel's font just right of
     * it.
     */
    void drawRacePosition(int i, int y)
    {
        engine.label = "";
        engine.label = (new StringBuffer()).append(engine.label).append(engine.racePosition).toString();
        engine.sidePanel.drawText(engine.label, 0, engine.label.length(), 19, y - 3, 0);
        int columnWidth = engine.sidePanel.measureText(engine.label, 0, engine.label.length());
        engine.label = "";
        engine.label = (new StringBuffer()).append(engine.label).append("/").toString();
        engine.label = (new StringBuffer()).append(engine.label).append(engine.controller.opponentCount + 1).toString();
        // The player's place out of opponentCount + 1 cars; the total is shown in a different font
        // placed 3 pixels lower than the place.
        engine.menuPanel.drawText(engine.label, 0, engine.label.length(), 19 + columnWidth, y, 0);
    }

    /**
     * Both arguments are replaced at once: the popup origin is always the screen's horizontal
     * centre, a quarter screen height plus 14 pixels above the bottom.
     */
    void drawDriftScore(int popupX, int popupY)
    {
        popupX = engine.screenWidth >> 1;
        popupY = (engine.screenHeight - (engine.screenHeight >> 2)) - 14;
        int dx = (engine.screenWidth >> 1) - popupX;
        int dy = engine.screenHeight - popupY;
        // Three states: a pending award is pushed into the popup ring; an active drift shows the
        // multiplier and value; a drift in its grace window shows the same with a leading "+".
        if(engine.actors[0].driftAward == 0L)
        {
            if(engine.actors[0].driftStart == 0L)
            {
                if(engine.actors[0].driftDeadline != 0L)
                {
                    engine.label = "";
                    engine.label = (new StringBuffer()).append(engine.label).append("x").toString();
                    engine.label = (new StringBuffer()).append(engine.label).append(engine.actors[0].multiplier).toString();
                    engine.menuPanel.drawText(engine.label, 0, engine.label.length(), popupX, popupY - engine.menuPanel.getLineHeight(), 1);
                    engine.label = "";
                    engine.label = (new StringBuffer()).append(engine.label).append("+").toString();
                    // 6553 / 65536 is about 0.1, so the value is divided by ten and rounded down;
                    // driftAccum 250 shows as 24.
                    engine.label = (new StringBuffer()).append(engine.label).append(engine.actors[0].driftAccum * 6553 >> 16).toString();
                    engine.menuPanel.drawText(engine.label, 0, engine.label.length(), popupX, popupY, 1);
                }
            } else
            {
                engine.label = "";
                engine.label = (new StringBuffer()).append(engine.label).append("x").toString();
                engine.label = (new StringBuffer()).append(engine.label).append(engine.actors[0].multiplier).toString();
                engine.menuPanel.drawText(engine.label, 0, engine.label.length(), popupX, popupY - engine.menuPanel.getLineHeight(), 1);
                engine.label = "";
                engine.label = (new StringBuffer()).append(engine.label).append(engine.actors[0].driftAccum * 6553 >> 16).toString();
                engine.menuPanel.drawText(engine.label, 0, engine.label.length(), popupX, popupY, 1);
            }
        } else
        {
            // popupScores and unlocked form a five-entry ring of score popups, with carType as the
            // write index. unlocked holds the start time here, not unlock flags.
            popupScores[carType] = engine.actors[0].driftAccum;
            unlocked[carType] = engine.elapsed;
            // The ring wraps after 5 entries, overwriting the oldest popup.
            carType = (carType + 1) % 5;
            engine.actors[0].driftAward = 0L;
        }
        long popupTotal = 0L;
        for(int k = 0; k < 5; k++)
        {
            if(popupScores[k] == 0L)
                continue;
            // A popup lives for 1500 units of engine.elapsed and is cleared once that age is
            // reached.
            int diff = engine.elapsed - unlocked[k];
            if(diff < 1500)
            {
                engine.label = "";
                engine.label = (new StringBuffer()).append(engine.label).append("+").toString();
                engine.label = (new StringBuffer()).append(engine.label).append(popupScores[k]).toString();
                // 43 / 65536 is about 1/1524, so at diff 1500 the popup has moved about 0.98 of dy
                // from its start. The x offset is zero because popupX is half the screen width.
                engine.menuPanel.drawText(engine.label, 0, engine.label.length(), popupX + ((dx * diff * 43) >> 16), popupY + ((dy * diff * 43) >> 16), 1);
                popupTotal += popupScores[k];
            } else
            {
                popupScores[k] = 0L;
            }
        }

        engine.label = "";
        // Points still shown in live popups are left out of the corner total until their popups
        // expire.
        engine.label = (new StringBuffer()).append(engine.label).append(engine.actors[0].score - popupTotal).toString();
        engine.menuPanel.drawText(engine.label, 0, engine.label.length(), 19, 0, 0);
    }

    /**
     * Returns true only when a stored index in 0..4 was found; setLanguage then also loads that
     * language's strings. In every other case language ends as 0.
     */
    boolean loadLanguage()
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("currentLanguage2", false);
            if(rs.getNumRecords() == 1)
            {
                byte bytes[];
                try
                {
                    // The finally block closes the store even if the read throws.
                    bytes = rs.getRecord(1);
                }
                finally
                {
                    rs.closeRecordStore();
                }
                language = bytes[0];
                if(language > -1 && language < 5)
                {
                    setLanguage(language);
                    return true;
                }
                language = 0;
                return false;
            }
            rs.closeRecordStore();
            language = 0;
            return false;
        }
        catch(InvalidRecordIDException e)
        {
            // A missing store (openRecordStore with createIfNecessary false throws) or a bad
            // record ends up here and deletes the store.
            deleteLanguageStore();
        }
        catch(Exception e)
        {
            deleteLanguageStore();
        }
        language = 0;
        return false;
    }

    /**
     * Releases only the first slot whose sound type matches; if any step throws, the remaining
     * steps are skipped and the slot stays occupied.
     */
    void stopSound(int type)
    {
        if(audioUnavailable)
            return;
        for(int i = 0; i < 3; i++)
        {
            if(soundSlots[i] == null || soundSlots[i].position != type)
                continue;
            try
            {
                soundSlots[i].player.stop();
                soundSlots[i].player.removePlayerListener(this);
                soundSlots[i].player.deallocate();
                soundSlots[i].player.close();
                soundSlots[i].player = null;
                soundSlots[i].position = 0;
                soundSlots[i] = null;
            }
            catch(Throwable t) { }
            return;
        }

    }

    /**
     * Builds a MIDI player for the sound type from packed data, stores it in the first free slot
     * and returns it realized and prefetched but not started; every failure returns null.
     */
    Player playSound(int type)
    {
        if(audioUnavailable)
            return null;
        // Every loaded sound is released first, so the slots are emptied before the new one is
        // created.
        for(int i = 0; i < 3; i++)
            if(soundSlots[i] != null)
                stopSound(soundSlots[i].position);

        Player player = findPlayer(type);
        if(player != null)
            return player;
        try
        {
            engine.loadData(type);
            // Asset-table layout used here: entry type holds the byte offset, the next entry holds
            // the length (high 16 bits) and a chunk index (low 16 bits), and that chunk's entry
            // gives the data-block id.
            short chunkIdx = (short)(engine.assetTable[type + 1] & 0xffff);
            short tileId = (short)(engine.assetTable[chunkIdx] >> 16);
            int byteOffset = engine.assetTable[type];
            short length = (short)(engine.assetTable[type + 1] >> 16);
            byte tileBytes[] = new byte[length];
            for(int i = 0; i < length; i++)
                tileBytes[i] = engine.dataBlocks[tileId][byteOffset + i];

            ByteArrayInputStream reader = new ByteArrayInputStream(tileBytes, 0, tileBytes.length);
            player = Manager.createPlayer(reader, "audio/midi");
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            for(int i = 0; i < 3; i++)
            {
                if(soundSlots[i] != null)
                    continue;
                soundSlots[i] = new StreamReader(type, player);
                break;
            }

            // Applies engine.volume on the 0..5 scale; this must come after the slot is filled,
            // since setVolume finds the player through the slots.
            setVolume(type, engine.volume);
            reader.close();
            engine.releaseData(type);
            return player;
        }
        catch(MediaException e)
        {
            return null;
        }
        catch(Exception e)
        {
            return null;
        }
        catch(Throwable t) { }
        return null;
    }

    /**
     * Clears the popup ring and its write index; needs the five-entry arrays from the four-boolean
     * constructor.
     */
    public void resetCounters()
    {
        carType = 0;
        for(int i = 0; i < 5; i++)
        {
            popupScores[i] = 0L;
            unlocked[i] = 0;
        }

    }

    /**
     * Stops started players but leaves them in their slots, so findPlayer can still return them.
     */
    void stopAllSounds()
    {
        try
        {
            for(int i = 0; i < 3; i++)
                if(soundSlots[i] != null)
                    stopPlayer(soundSlots[i].player);

            musicPlaying = false;
        }
        catch(Throwable t) { }
    }

    Player findPlayer(int type)
    {
        for(int i = 0; i < 3; i++)
            if(soundSlots[i] != null && soundSlots[i].position == type)
                return soundSlots[i].player;

        return null;
    }

    /**
     * Picks the colour image whose RGB entry is closest, by squared distance, to (colorR,
     * position, colorB). With the target (255, 255, 255), a white candidate scores 0 and a black
     * one 195075.
     */
    private void findNearestSlot()
    {
        short baseOffset = (short)(engine.assetTable[partIndex + 1] & 0xffff);
        int minDist = Integer.MAX_VALUE;
        short count = (short)(engine.assetTable[baseOffset] >> 16);
        int bestIndex = -1;
        for(int i = 0; i < count; i++)
        {
            int idx = engine.readHalfword(baseOffset, i);
            short idxR = (short)(engine.assetTable[idx] >> 16);
            short idxG = (short)(engine.assetTable[idx] & 0xffff);
            short idxB = (short)(engine.assetTable[idx + 1] >> 16);
            // Entries with red above 255 are only a fallback: the first one is taken while no
            // in-range entry has been seen, and any later in-range entry replaces it because
            // minDist is still at its maximum. Zero candidates leave -1.
            if(idxR <= 255)
            {
                int dr = idxR - colorR;
                int dg = idxG - position;
                int db = idxB - colorB;
                int dist = dr * dr + dg * dg + db * db;
                if(dist < minDist)
                {
                    bestIndex = idx;
                    minDist = dist;
                }
            } else
            if(bestIndex == -1)
            {
                bestIndex = idx;
            }
        }

        nearestIndex = bestIndex;
    }

    private static void deleteLanguageStore()
    {
        try
        {
            RecordStore.deleteRecordStore("currentLanguage2");
        }
        catch(Exception e) { }
    }

    /**
     * Glyph block height from the low 16 bits of its entry, plus 2 pixels of spacing; requires
     * partIndex ≥ 0.
     */
    int getLineHeight()
    {
        return (short)(engine.assetTable[partIndex] & 0xffff) + 2;
    }

    /**
     * Writes 1, the only value isUnlocked accepts.
     */
    public void unlock(int i)
    {
        unlocked[i] = 1;
    }

    /**
     * Draws one line of glyphs. Align bits: 1 centres and 2 right-aligns horizontally (1 wins if
     * both are set); 4 centres and 8 bottom-aligns vertically. With width 40 and align 1, dstX 100
     * starts at 80.
     */
    void drawText(String s, int start, int length, int dstX, int dstY, int align)
    {
        int textWidth = measureText(s, start, length);
        int textHeight = getLineHeight();
        if((align & 1) != 0)
            dstX -= textWidth >> 1;
        else
        if((align & 2) != 0)
            dstX -= textWidth;
        if((align & 4) != 0)
            dstY -= textHeight >> 1;
        else
        if((align & 8) != 0)
            dstY -= textHeight;
        // The glyph image is the tile belonging to the colour slot chosen by findNearestSlot.
        int baseOffset = (short)(engine.assetTable[nearestIndex + 1] & 0xffff) + 2;
        short tileId = (short)(engine.assetTable[baseOffset] >> 16);
        short clipTile = (short)(engine.assetTable[tileId] >> 16);
        int charLimit = start + length;
        for(int i = start; i < charLimit; i++)
        {
            // each glyph takes 8 entries: x offset, y offset (both 16-bit), width, height, y shift (16-bit)
            int glyphOffset = 6 + (s.charAt(i) - 31 << 3);
            // Each 16-bit glyph field is stored low byte first. 'A' (65) starts at 6 + 34 * 8 =
            // 278.
            int clipX = (fontData[glyphOffset + 1] & 0xff) << 8 | fontData[glyphOffset] & 0xff;
            int clipY = (fontData[glyphOffset + 2 + 1] & 0xff) << 8 | fontData[glyphOffset + 2] & 0xff;
            // Shifting the image origin by the glyph's source offset places that glyph's cell
            // exactly at dstX, dstY.
            int srcX = dstX - clipX;
            int srcY = dstY - clipY;
            int clipW = fontData[glyphOffset + 4];
            int clipH = fontData[glyphOffset + 5];
            int yShift = (fontData[glyphOffset + 6 + 1] & 0xff) << 8 | fontData[glyphOffset + 6] & 0xff;
            engine.drawClippedImage(clipTile, srcX, srcY + yShift, dstX, dstY + yShift, clipW, clipH, false);
            dstX += clipW;
        }

    }

    int measureText(String s, int start, int length)
    {
        int width = 0;
        int limit = start + length;
        for(int i = start; i < limit; i++)
        {
            // Picks the width entry of the glyph. The bound is language, which loadFont sets to
            // the font data length, so characters past the end of the font add no width.
            int index = 6 + (s.charAt(i) - 31 << 3) + 4;
            if(index < language)
                width += fontData[index];
        }

        return width;
    }

    /**
     * Returns the nearest of the next space, '\001' or '\n' positions, as GameCanvas.indexOfChar
     * reports them.
     */
    private int findWordEnd(String s, int start, int limit)
    {
        int spacePos = GameCanvas.indexOfChar(s, start, limit, ' ');
        int breakPos = GameCanvas.indexOfChar(s, start, limit, '\001');
        int newlinePos = GameCanvas.indexOfChar(s, start, limit, '\n');
        int minBreak = breakPos < newlinePos ? breakPos : newlinePos;
        int wordEnd;
        if(spacePos >= minBreak)
        {
            wordEnd = breakPos >= newlinePos ? newlinePos : breakPos;
        } else
        {
            wordEnd = spacePos;
        }
        return wordEnd;
    }

    /**
     * Counts lines with the same wrapping rules as drawWrappedText, scanning from index 0 up to
     * length, so both agree on line count for the same text and width.
     */
    int countLines(String text, int start, int length, int maxWidth, int x, int y, int align)
    {
        int pos = 0;
        int lineCount = 0;
        int limit = length;
        do
        {
            // skip one line break, then any spaces
            boolean skipChar = pos < limit && (text.charAt(pos) == '\001' || text.charAt(pos) == '\n');
            do
            {
                if(skipChar)
                {
                    skipChar = false;
                    pos++;
                    continue;
                }
                if(pos < limit && text.charAt(pos) == ' ')
                {
                    skipChar = true;
                    continue;
                }
                break;
            } while(true);
            if(pos >= limit)
                break;
            int wordEnd = findWordEnd(text, pos, limit);
            // When the character after the delimiter is '!', '.' or '?', the word extends past it,
            // so a word followed by a space and then that mark keeps the mark on its own line.
            if(wordEnd + 1 < limit && (text.charAt(wordEnd + 1) == '!' || text.charAt(wordEnd + 1) == '.' || text.charAt(wordEnd + 1) == '?'))
                wordEnd = findWordEnd(text, wordEnd + 1, limit);
            int breakPos;
            // Greedy fill: words are added while the text up to the next word end still fits in
            // maxWidth; an explicit break character or the end of the text stops the line.
            do
            {
                breakPos = wordEnd;
                if(breakPos >= limit - 1 || text.charAt(breakPos) == '\001' || text.charAt(breakPos) == '\n')
                    break;
                wordEnd = findWordEnd(text, breakPos + 1, limit);
                if(wordEnd + 1 < limit && (text.charAt(wordEnd + 1) == '!' || text.charAt(wordEnd + 1) == '.' || text.charAt(wordEnd + 1) == '?'))
                    wordEnd = findWordEnd(text, wordEnd + 1, limit);
            } while(measureText(text, pos, wordEnd - pos) <= maxWidth);
            // Moves back one character at a time until the line fits, which also splits a single
            // word wider than maxWidth.
            while(measureText(text, pos, breakPos - pos) > maxWidth)
                breakPos--;
            for(int lineEnd = breakPos; lineEnd >= pos && text.charAt(lineEnd - 1) == ' '; lineEnd--) { }
            pos = breakPos;
            lineCount++;
        } while(true);
        return lineCount;
    }

    /**
     * Draws wrapped lines starting at y and returns the y just below the last line drawn. Lines
     * are numbered from 0; when firstLine and lastLine are both set, only that range is drawn, and
     * drawing stops after line lastLine.
     */
    int drawWrappedText(String text, int start, int length, int maxWidth, int x, int y, int align, int style, int firstLine, int lastLine)
    {
        int limit = length;
        int lineIdx = 0;
        int pos = 0;
        // The vertical-alignment pre-pass wraps on spaces only, keeps the widest line width in
        // carType and sums line heights to shift y.
        if((align & 0xc) != 0)
        {
            // measure the whole block first to apply vertical alignment
            int measurePos = 0;
            int totalHeight = 0;
            carType = 0;
            do
            {
                if(measurePos < limit && text.charAt(measurePos) == ' ')
                {
                    measurePos++;
                    continue;
                }
                if(measurePos >= limit)
                    break;
                int wordEnd = GameCanvas.indexOfChar(text, measurePos, limit, ' ');
                int breakPos;
                do
                {
                    breakPos = wordEnd;
                    if(breakPos >= limit - 1)
                        break;
                    wordEnd = GameCanvas.indexOfChar(text, breakPos + 1, limit, ' ');
                } while(measureText(text, measurePos, wordEnd - measurePos) <= maxWidth);
                int lineW;
                do
                {
                    lineW = measureText(text, measurePos, breakPos - measurePos);
                    if(lineW <= maxWidth)
                        break;
                    breakPos--;
                } while(true);
                if(carType < lineW)
                    carType = lineW;
                totalHeight += getLineHeight();
                measurePos = breakPos;
            } while(true);
            if((align & 4) != 0)
                y -= totalHeight >> 1;
            else
            if((align & 8) != 0)
                y -= totalHeight;
            // Only horizontal bits are left for drawText, since the block has already been moved
            // vertically.
            align &= 3;
        }
        do
        {
            // skip one line break, then any spaces
            boolean skipChar = pos < limit && (text.charAt(pos) == '\001' || text.charAt(pos) == '\n');
            do
            {
                if(skipChar)
                {
                    skipChar = false;
                    pos++;
                    continue;
                }
                if(pos < limit && text.charAt(pos) == ' ')
                {
                    skipChar = true;
                    continue;
                }
                break;
            } while(true);
            if(pos >= limit)
                return y;
            int lineStart = pos;
            int wordEnd = findWordEnd(text, lineStart, limit);
            if(wordEnd + 1 < limit && (text.charAt(wordEnd + 1) == '!' || text.charAt(wordEnd + 1) == '.' || text.charAt(wordEnd + 1) == '?'))
                wordEnd = findWordEnd(text, wordEnd + 1, limit);
            do
            {
                pos = wordEnd;
                if(pos >= limit - 1 || text.charAt(pos) == '\001' || text.charAt(pos) == '\n')
                    break;
                wordEnd = findWordEnd(text, pos + 1, limit);
                if(wordEnd + 1 < limit && (text.charAt(wordEnd + 1) == '!' || text.charAt(wordEnd + 1) == '.' || text.charAt(wordEnd + 1) == '?'))
                    wordEnd = findWordEnd(text, wordEnd + 1, limit);
            } while(measureText(text, lineStart, wordEnd - lineStart) <= maxWidth);
            while(measureText(text, lineStart, pos - lineStart) > maxWidth)
                pos--;
            int lineEnd;
            // Trailing spaces are trimmed from what is drawn but still consumed, since pos stays
            // at the break.
            for(lineEnd = pos; lineEnd >= lineStart && text.charAt(lineEnd - 1) == ' '; lineEnd--) { }
            if(firstLine != -1 && lastLine != -1)
            {
                if(lineIdx >= firstLine && lineIdx <= lastLine)
                {
                    drawText(text, lineStart, lineEnd - lineStart, x, y, align);
                    y += getLineHeight();
                }
            } else
            {
                drawText(text, lineStart, lineEnd - lineStart, x, y, align);
                y += getLineHeight();
            }
            if(++lineIdx > lastLine && lastLine != -1)
                return y;
        } while(true);
    }

    /**
     * Labels passed to the assertion helpers together with a number identifying each check.
     */
    private static final String carmeshdata_hpp = "c:\\mobiledevelopment\\ff53d\\src\\carmeshdata.hpp";
    private static final String carmeshpartdata_hpp = "c:\\mobiledevelopment\\ff53d\\src\\carmeshpartdata.hpp";
    private static final String gametext_hpp = "c:\\mobiledevelopment\\ff53d\\src\\gametext.hpp";
}
