/*
 * Runs the front-end menus. buildMenus fills a 4 by 4 grid of course cells and links NavMesh nodes
 * into a tree rooted at mainMenu. The move methods and goBack change the selected index or the
 * current menu, and activateItem carries out the actions of leaf items. paint draws whichever
 * screen introStep and state select on each frame, and loadText with drawScrollText forms a
 * separate scrolling text view. Fields such as currentMenu, lastRow, selectedCol, previewCar and
 * deadline connect input handling to drawing, so buildMenus must run before any navigation or
 * paint.
 */
package unnamed;

import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

final class MenuScreen
{
    /**
     * Number of filled entries in lines and lineFlags, set by loadText; drawScrollText never reads
     * past it.
     */
    private int lineCount;
    /**
     * Tilt in degrees about the x axis for the kind 5 preview; paint sets it to 30 on every frame
     * before using it.
     */
    private int tiltAngle;
    /**
     * Text shown by the dialogs; showMessage and showNotice copy it from the message table, and
     * paint wraps it for drawing.
     */
    private String title;
    /**
     * One Transform reused for every model in paint; it is reset to identity at the start of each
     * 3D pass, so its turns and moves last only one frame.
     */
    private Transform transform;
    /**
     * Lines of the scroll view, split at line breaks, with escape prefixes already replaced or
     * stripped; closeList sets it back to null.
     */
    private String[] lines;
    /**
     * Per-line flags for lines: the low 8 bits hold the wrapped row count, bit 256 centres the
     * line and bit 1024 draws a band behind it.
     */
    private int[] lineFlags;
    boolean restoreSelection;
    boolean musicStarted;
    int savedColor;
    int savedCar;
    /**
     * Tick count that deadline is compared with; selectCar and goBack both arm the deadline 1000
     * ticks past it.
     */
    int timeBase;
    int deadline;
    /**
     * Raised by selectCar when the preview car changes; while it is set, the kind 5 preview model
     * is not drawn.
     */
    boolean previewPending;
    /**
     * Raised by paint once it has drawn the waiting sprite after the deadline passed.
     */
    boolean previewReady;
    /**
     * Turn of the preview model in 1/32 degree steps; paint rotates by spin >> 5 degrees, so 2880
     * gives 90 degrees.
     */
    int spin;
    int fontHeight;
    /**
     * Index of the first visible item of the current menu; openMenu sets it to 0, and paint
     * recomputes it on every frame.
     */
    int pageStart;
    boolean messagePending;
    boolean newCupPending;
    /**
     * When set, introStep 0 shows only the fill, without the centred sprite.
     */
    boolean hideHint;
    /**
     * At introStep values from 1 to 9, paint draws text 46 only while this is set.
     */
    boolean messageShown;
    /**
     * Wrapped row count of the dialog text; paint compares it with textOffset + textLimit to
     * decide on the down pointer.
     */
    int textLineCount;
    /**
     * First wrapped row shown in the message box; reset to 0 whenever a dialog opens.
     */
    int textOffset;
    /**
     * Number of wrapped rows the box shows, starting at textOffset; taken from pageRows when a
     * dialog opens.
     */
    int textLimit;
    /**
     * Dialog text is wrapped to screenWidth minus three times this value, both when rows are
     * counted and when they are drawn, so the two stay in step.
     */
    int padding;
    /**
     * Width of the message box body; the borders add 2 and 4 pixels around it.
     */
    int boxWidth;
    /**
     * Height of the box's text area, not counting the 5-pixel header strip.
     */
    int boxHeight;
    /**
     * Height of the strip under the text area that holds the button.
     */
    int boxTextHeight;
    /**
     * Top of the box body; the header strip, the text and the pointer positions are all measured
     * from it.
     */
    int boxY;
    /**
     * Left edge of the box body; the pointers are centred on boxX + boxWidth / 2.
     */
    int boxX;
    /**
     * Rows a dialog shows at once; copied into textLimit whenever a dialog opens.
     */
    int pageRows;
    GameCanvas app;
    boolean visible;
    boolean specialCarPending;
    boolean allCarsPending;
    boolean starterCarPending;
    boolean extraCarRestored;
    boolean specialCarRestored;
    // The title screen was left once, so returning to the menu skips it
    boolean started;
    /**
     * Row of the selected cell, which also equals the cup index. The reset action sets it to -1,
     * so it must be back in 0 to 3 before a cell view or colorMenu is drawn.
     */
    int lastRow;
    /**
     * Column of the selected cell; paint writes it from the selection while it draws a row menu.
     */
    int selectedCol;
    /**
     * Chosen car slot, in the range 0 to 31 that the unlocked-slot search in paint covers.
     */
    int carIndex;
    /**
     * Zero-based; paint shows it plus one, so index 0 reads as 1/total.
     */
    int colorIndex;
    /**
     * Car shown in the preview; selectCar compares against it, so picking the same car again does
     * nothing.
     */
    int previewCar;
    /**
     * 4 by 4 grid of course cells, indexed by row and then by column; the constructor allocates it
     * and buildMenus fills it.
     */
    GameSession[][] cells;
    /**
     * Screen mode that paint draws from: loadText sets 1 for the scroll text, showMessage sets 4
     * for the yes/no box, showNotice sets 5 for the message box, and closeList sets 0.
     */
    byte state;
    /**
     * State in force when the last dialog opened.
     */
    byte previousState;
    /**
     * Highlighted dialog choice, 0 or 1; in the yes/no screen, 0 highlights text 1 and 1
     * highlights text 2.
     */
    int dialogChoice;
    /**
     * Number of main items actually built: 6, or 7 when app.catalogEnabled is set.
     */
    int mainItemCount;
    /**
     * First wrapped row shown by the scroll view; it also places the scroll bar thumb.
     */
    int scrollPos;
    /**
     * Pixel height of one wrapped row in the scroll view; paint divides by it, so it must not be 0
     * while state is 1.
     */
    int lineHeight;
    /**
     * Top of the scroll text in 1/256 pixel units; drawScrollText shifts it right by 8 bits to get
     * pixels.
     */
    int scrollBase;
    /**
     * Total wrapped rows of the loaded text plus one, because loadText starts the sum at 1.
     */
    int totalHeight;
    int textViewHeight;
    /**
     * X position of left-aligned scroll lines; loadText sets it to 3.
     */
    int leftMargin;
    /**
     * Chooses what paint draws: 0 gives the splash, 11 the logo with text 73, and 12 the menus and
     * dialogs. 10 and any value above 12 draw nothing, and other values give the optional text 46.
     */
    int introStep;
    NavMesh[] secondCupItems;
    NavMesh secondCupMenu;
    NavMesh[] thirdCupItems;
    NavMesh thirdCupMenu;
    NavMesh[] fourthCupItems;
    NavMesh fourthCupMenu;
    NavMesh[] garageItems;
    NavMesh garageMenu;
    NavMesh[] optionsItems;
    NavMesh optionsMenu;
    NavMesh[] helpTopicItems;
    NavMesh helpTopicMenu;
    /**
     * Menu currently shown and acted on; buildMenus starts it at mainMenu and openMenu switches
     * it.
     */
    NavMesh currentMenu;
    /**
     * Preview models; paint uses index 0 for the kind 5 preview and indices 1 to 3 for the row of
     * three models.
     */
    CarView[] models;
    /**
     * Car table. getEntry maps a car to an entry whose engine, tune and body indices select the
     * ratings drawn as bars, and courses lists the cars of each cell.
     */
    CarView carView;
    /**
     * Camera offset in 1/256 units; paint multiplies it by 0.00390625, which is 1/256, so a value
     * of 512 moves two units.
     */
    int cameraX;
    int cameraY;
    int cameraZ;
    int targetX;
    int targetY;
    int targetZ;
    /**
     * Turn in degrees about x for menus that are not kind 5.
     */
    int pitch;
    int targetPitch;
    /**
     * Turn in degrees about y for menus that are not kind 5, applied after pitch.
     */
    int yaw;
    int targetYaw;
    int sweepPhase;
    /**
     * Scene meshes, drawn only for menus of kinds 1 to 4.
     */
    Mesh[] meshes;
    /**
     * Drawn after the models, both in kind 5 and in kinds 1 to 4.
     */
    Mesh baseMesh;
    /**
     * Sized 7 so the optional catalog item fits; when it is left out, the last slot stays null and
     * count keeps paint away from it.
     */
    NavMesh[] mainItems;
    NavMesh mainMenu;
    NavMesh[] languageItems;
    NavMesh languageMenu;
    NavMesh[] carItems;
    NavMesh carMenu;
    NavMesh[] colorItems;
    NavMesh colorMenu;
    NavMesh[] cupItems;
    NavMesh cupMenu;
    NavMesh[] firstCupItems;
    NavMesh firstCupMenu;

    /**
     * Fills the cell grid and builds the menu tree bottom-up, because each item takes its submenu
     * as a constructor argument and that submenu must already exist. It needs the cells array from
     * the constructor and reads app.catalogEnabled. It ends with mainMenu current and both pending
     * flags cleared.
     */
    final void buildMenus()
    {
        // Each cell gets a GameSession that is given this screen; the per-cell values below then
        // overwrite its fields.
        for (int row = 0; row < 4; ++row)
        {
            for (int col = 0; col < 4; ++col)
            {
                this.cells[row][col] = new GameSession(this);
            }
        }

        // --- cell values (sprites, labels, states) ---
        this.cells[0][0].spriteId = 168;
        this.cells[0][1].spriteId = 118;
        this.cells[0][2].spriteId = 162;
        this.cells[0][3].spriteId = 168;
        this.cells[1][0].spriteId = 118;
        this.cells[1][1].spriteId = 162;
        this.cells[1][2].spriteId = 162;
        this.cells[1][3].spriteId = 162;
        this.cells[2][0].spriteId = 168;
        this.cells[2][1].spriteId = 174;
        this.cells[2][2].spriteId = 162;
        this.cells[2][3].spriteId = 168;
        this.cells[3][0].spriteId = 174;
        this.cells[3][1].spriteId = 168;
        this.cells[3][2].spriteId = 118;
        this.cells[3][3].spriteId = 168;
        // In this table kindTextId is always 11 plus courseKind, so 0 gives 11 and 3 gives 14. The
        // caption comes from one and the icons from the other, so change the two together.
        this.cells[0][0].kindTextId = 11;
        this.cells[0][1].kindTextId = 12;
        this.cells[0][2].kindTextId = 13;
        this.cells[0][3].kindTextId = 14;
        this.cells[1][0].kindTextId = 12;
        this.cells[1][1].kindTextId = 14;
        this.cells[1][2].kindTextId = 13;
        this.cells[1][3].kindTextId = 11;
        this.cells[2][0].kindTextId = 11;
        this.cells[2][1].kindTextId = 12;
        this.cells[2][2].kindTextId = 13;
        this.cells[2][3].kindTextId = 14;
        this.cells[3][0].kindTextId = 13;
        this.cells[3][1].kindTextId = 14;
        this.cells[3][2].kindTextId = 12;
        this.cells[3][3].kindTextId = 11;
        // courseKind chooses the icon pair in the cup rows and the badge of the selected cell. In
        // the detail view kind 3 hides the car count and only kind 1 shows the best score.
        this.cells[0][0].courseKind = 0;
        this.cells[0][1].courseKind = 1;
        this.cells[0][2].courseKind = 2;
        this.cells[0][3].courseKind = 3;
        this.cells[1][0].courseKind = 1;
        this.cells[1][1].courseKind = 3;
        this.cells[1][2].courseKind = 2;
        this.cells[1][3].courseKind = 0;
        this.cells[2][0].courseKind = 0;
        this.cells[2][1].courseKind = 1;
        this.cells[2][2].courseKind = 2;
        this.cells[2][3].courseKind = 3;
        this.cells[3][0].courseKind = 2;
        this.cells[3][1].courseKind = 3;
        this.cells[3][2].courseKind = 1;
        this.cells[3][3].courseKind = 0;
        // Each sprite id pairs with one location text here: 168 with 104, 162 with 102, and both
        // 118 and 174 with 103.
        this.cells[0][0].locationTextId = 104;
        this.cells[0][1].locationTextId = 103;
        this.cells[0][2].locationTextId = 102;
        this.cells[0][3].locationTextId = 104;
        this.cells[1][0].locationTextId = 103;
        this.cells[1][1].locationTextId = 102;
        this.cells[1][2].locationTextId = 102;
        this.cells[1][3].locationTextId = 102;
        this.cells[2][0].locationTextId = 104;
        this.cells[2][1].locationTextId = 103;
        this.cells[2][2].locationTextId = 102;
        this.cells[2][3].locationTextId = 104;
        this.cells[3][0].locationTextId = 103;
        this.cells[3][1].locationTextId = 104;
        this.cells[3][2].locationTextId = 103;
        this.cells[3][3].locationTextId = 104;

        // --- menu tree (bottom level) ---
        this.colorItems = new NavMesh[1];
        // Leaf item with no submenu; it is the only entry of colorMenu.
        this.colorItems[0] = new NavMesh(this, 101, 18, -1, null);
        // The last constructor argument is the menu's kind, read back as triangleCount in paint: 5
        // gives the rotating preview with rating bars and 6 gives the cell detail view.
        this.colorMenu = new NavMesh(this, 15,
                this.colorItems, 1, 5);
        this.carItems = new NavMesh[1];
        // The only item of carMenu leads on to colorMenu, so a row cell opens carMenu and then
        // colorMenu.
        this.carItems[0] = new NavMesh(this, 100, 17, -1, this.colorMenu);
        this.carMenu = new NavMesh(this, 15,
                this.carItems, 1, 5);
        // All four items share carMenu as their submenu, so every cell in a row opens the
        // same detail menu.
        this.firstCupItems = new NavMesh[4];
        this.firstCupItems[0] = new NavMesh(this, 81, 15, -1, this.carMenu);
        this.firstCupItems[1] = new NavMesh(this, 81, 15, -1, this.carMenu);
        this.firstCupItems[2] = new NavMesh(this, 81, 15, -1, this.carMenu);
        this.firstCupItems[3] = new NavMesh(this, 81, 15, -1, this.carMenu);
        this.firstCupMenu = new NavMesh(this, 15,
                this.firstCupItems, 4, 6);
        this.secondCupItems = new NavMesh[4];
        this.secondCupItems[0] = new NavMesh(this, 81, 15, -1, this.carMenu);
        this.secondCupItems[1] = new NavMesh(this, 81, 15, -1, this.carMenu);
        this.secondCupItems[2] = new NavMesh(this, 81, 15, -1, this.carMenu);
        this.secondCupItems[3] = new NavMesh(this, 81, 15, -1, this.carMenu);
        this.secondCupMenu = new NavMesh(this, 16,
                this.secondCupItems, 4, 6);
        this.thirdCupItems = new NavMesh[4];
        this.thirdCupItems[0] = new NavMesh(this, 81, 15, -1, this.carMenu);
        this.thirdCupItems[1] = new NavMesh(this, 81, 15, -1, this.carMenu);
        this.thirdCupItems[2] = new NavMesh(this, 81, 15, -1, this.carMenu);
        this.thirdCupItems[3] = new NavMesh(this, 81, 15, -1, this.carMenu);
        this.thirdCupMenu = new NavMesh(this, 17,
                this.thirdCupItems, 4, 6);
        this.fourthCupItems = new NavMesh[4];
        this.fourthCupItems[0] = new NavMesh(this, 81, 15, -1, this.carMenu);
        this.fourthCupItems[1] = new NavMesh(this, 81, 15, -1, this.carMenu);
        this.fourthCupItems[2] = new NavMesh(this, 81, 15, -1, this.carMenu);
        this.fourthCupItems[3] = new NavMesh(this, 81, 15, -1, this.carMenu);
        this.fourthCupMenu = new NavMesh(this, 18,
                this.fourthCupItems, 4, 6);
        // Cup items are listed in row order, and paint uses a cup item's list position as the cell
        // row, so this order must match rows 0 to 3. Their first numbers, 15 to 18, are also the
        // text ids of the row menus they open.
        this.cupItems = new NavMesh[4];
        // The second number, 6, is the action that paint tests with isCourseLocked(screenX, 0)
        // before it offers the select softkey.
        this.cupItems[0] = new NavMesh(this, 15, 6, -1, this.firstCupMenu);
        this.cupItems[1] = new NavMesh(this, 16, 6, -1, this.secondCupMenu);
        this.cupItems[2] = new NavMesh(this, 17, 6, -1, this.thirdCupMenu);
        this.cupItems[3] = new NavMesh(this, 18, 6, -1, this.fourthCupMenu);
        this.cupMenu = new NavMesh(this, 6,
                this.cupItems, 4, 2);
        this.garageItems = new NavMesh[1];
        // garageMenu has one placeholder item and itemsHidden set, so paint draws no list or
        // arrows for it and never offers the select softkey there.
        this.garageItems[0] = new NavMesh(this, 0, 0, -1, null);
        this.garageMenu = new NavMesh(this, 4,
                this.garageItems, 1, 5);
        this.garageMenu.itemsHidden = true;
        this.languageItems = new NavMesh[5];
        // All language items share action 12, which activateItem handles by passing the chosen
        // item's count to setLanguage; the items differ in their first and third numbers.
        this.languageItems[0] = new NavMesh(this, 25, 12, 0, null);
        this.languageItems[1] = new NavMesh(this, 28, 12, 1, null);
        this.languageItems[2] = new NavMesh(this, 29, 12, 2, null);
        this.languageItems[3] = new NavMesh(this, 26, 12, 3, null);
        this.languageItems[4] = new NavMesh(this, 27, 12, 4, null);
        this.languageMenu = new NavMesh(this, 24,
                this.languageItems, 5, 0);
        // Slots are filled out of order, but every slot from 0 to 4 ends up set before optionsMenu
        // reads the array.
        this.optionsItems = new NavMesh[5];
        // Second numbers are the actions tested elsewhere: 11 is stepped by moveLeft and moveRight
        // as the volume, 16 toggles useMph, and 13 is the progress reset in activateItem.
        this.optionsItems[0] = new NavMesh(this, 72, 11, 0, null);
        this.optionsItems[1] = new NavMesh(this, 68, 16, 0, null);
        this.optionsItems[2] = new NavMesh(this, 107, 13, 0, null);
        this.optionsItems[4] = new NavMesh(this, 23, 2, 0, null);
        // The only options item with a submenu; it opens languageMenu.
        this.optionsItems[3] = new NavMesh(this, 24, 0, 0, this.languageMenu);
        this.optionsMenu = new NavMesh(this, 7,
                this.optionsItems, 5, 3);
        this.helpTopicItems = new NavMesh[5];
        // Help topic items use action 10, which has no case in activateItem, and the last one uses
        // action 2.
        this.helpTopicItems[0] = new NavMesh(this, 36, 10, 0, null);
        this.helpTopicItems[1] = new NavMesh(this, 38, 10, 1, null);
        this.helpTopicItems[2] = new NavMesh(this, 39, 10, 2, null);
        this.helpTopicItems[3] = new NavMesh(this, 40, 10, 3, null);
        this.helpTopicItems[4] = new NavMesh(this, 23, 2, 4, null);
        this.helpTopicMenu = new NavMesh(this, 8,
                this.helpTopicItems, 5, 4);

        // --- menu tree (top level) ---
        this.mainItemCount = 0;
        this.mainItems = new NavMesh[7];
        // Items are appended through mainItemCount, so the optional catalog entry leaves no gap.
        // The quit item with action 1 is always added last, and goBack relies on this when it
        // selects count minus 1.
        this.mainItems[this.mainItemCount++] = new NavMesh(this, 3, 9, 0, null);
        this.mainItems[this.mainItemCount++] = new NavMesh(this, 5, 5, 0, this.cupMenu);
        this.mainItems[this.mainItemCount++] = new NavMesh(this, 4, 20, 0, this.garageMenu);
        this.mainItems[this.mainItemCount++] = new NavMesh(this, 7, 0, 0, this.optionsMenu);

        // Only with app.catalogEnabled is an item with action 131072 added; activateItem turns
        // that action into a platform request for app.catalogUrl.
        if (app.catalogEnabled)
        {
            this.mainItems[this.mainItemCount++] = new NavMesh(this, 183, 131072, 0, null);
        }

        this.mainItems[this.mainItemCount++] = new NavMesh(this, 8, 0, 0, this.helpTopicMenu);
        this.mainItems[this.mainItemCount++] = new NavMesh(this, 10, 1, 0, null);
        this.mainMenu = new NavMesh(this, 51, this.mainItems, this.mainItemCount, 1);
        // count is set again from mainItemCount, so the menu's item count is the number of items
        // built and not the array length of 7.
        this.mainMenu.count = this.mainItemCount;
        this.currentMenu = this.mainMenu;
        this.messagePending = false;
        this.newCupPending = false;
    }

    /**
     * Leaves the scroll view: it drops both text arrays and returns to state 0. drawScrollText
     * must not run again until loadText fills lines.
     */
    final void closeList()
    {
        this.lines = null;
        this.lineFlags = null;
        this.messagePending = false;
        this.state = 0;
    }

    /**
     * Switches menus without touching the new menu's selected index, so a menu that is reopened
     * still highlights the item chosen last time. A garbage collection is requested before the
     * switch.
     */
    final void openMenu(NavMesh menu)
    {
        System.gc();
        this.currentMenu = menu;
        this.pageStart = 0;
    }

    /**
     * Loads text index from the message table into the scroll view. The text is split at line
     * breaks into at most 128 lines, backslash escapes are handled, and each line's wrapped row
     * count is stored with its style bits in lineFlags. A text with more than 127 line breaks
     * would overrun the 128-entry arrays.
     */
    final void loadText(int index, boolean flag)
    {
        this.leftMargin = 3;
        int start = 0;
        System.gc();
        this.lines = new String[128];
        this.lineFlags = new int[128];
        this.lineCount = 0;
        String source = app.messagePanel.texts[index];
        int length = source.length();

        for (int pos = 0; pos < length; ++pos)
        {
            // Character 10 is the line break: the text before it becomes one line, and start moves
            // past it.
            if (source.charAt(pos) == 10)
            {
                this.lines[this.lineCount] = source.substring(start, pos);
                ++this.lineCount;
                start = pos + 1;
            }
        }

        // The part after the last break is always added, so a text without breaks gives one line,
        // and a text ending in a break gives an empty last line.
        this.lines[this.lineCount] = source.substring(start);
        ++this.lineCount;
        int line = 0;
        // Starts at 1, so totalHeight is one more than the sum of all rows; drawScrollText clamps
        // its first row to totalHeight minus 1.
        this.totalHeight = 1;
        // flags carries style bits from one line to the next, so a centring escape lasts until a
        // later escape clears it.
        int flags = 0;

        for (; line < this.lineCount; ++line)
        {
            // a highlighted block only lasts for one line
            if ((flags & 1280) == 1280)
            {
                // Clearing both bits also drops centring, so after an \h line the following lines
                // are left-aligned, even if \c was active before it.
                flags &= -1281;
            }

            // Only lines of at least two characters that start with a backslash are escapes. The
            // second character chooses the effect, and the two-character prefix is removed unless
            // the line is replaced; an unknown second character only drops the prefix.
            if (this.lines[line].length() >= 2 && this.lines[line].charAt(0) == '\\')
            {
                boolean stripPrefix = true;
                switch (this.lines[line].charAt(1))
                {
                    // 'a', 's' and 'v' replace the whole line with the MIDlet name, with "v"
                    // followed by the version, or with the vendor property, and the rest of the
                    // line is lost.
                    case 97:
                        this.lines[line] = "" + GameCanvas.midlet.getAppProperty("MIDlet-Name");
                        stripPrefix = false;
                        break;
                    // 'c' sets centring alone and clears any band bit, 'h' sets centring with a
                    // band for this line only, and 'l' clears centring.
                    case 99:
                        flags = 256;
                        break;
                    case 104:
                        flags = 1280;
                        break;
                    case 108:
                        flags &= -257;
                        break;
                    case 115:
                        this.lines[line] = "v" + GameCanvas.midlet.getAppProperty("MIDlet-Version");
                        stripPrefix = false;
                        break;
                    case 118:
                        this.lines[line] = "" + GameCanvas.midlet.getAppProperty("MIDlet-Vendor");
                        stripPrefix = false;
                }

                if (stripPrefix)
                {
                    this.lines[line] = this.lines[line].substring(2);
                }
            }

            // Keeps only the style bits, so the row count of the previous line does not leak into
            // this one.
            int styleBits = flags & -256;
            // Rows are counted at screenWidth minus 8, the same width drawScrollText wraps at, so
            // the stored counts match what is drawn.
            int rows = app.menuPanel.countLines(this.lines[line], 0, this.lines[line].length(), app.screenWidth - 8, 0, 1, 0);

            // An empty line still takes one row.
            if (rows < 1)
            {
                rows = 1;
            }

            // The count must fit in the low 8 bits beside the style bits; 255 or more rows fails
            // the assertion.
            boolean fits = rows < 255;
            // Example: a centred line that wraps into 3 rows is stored as 256 | 3 = 259.
            flags = styleBits | rows;

            GameCanvas.assertTrue(fits, "c:\\mobiledevelopment\\ff53d\\src\\menu_share.hpp", 2917, app);
            this.totalHeight += rows;
            this.lineFlags[line] = flags;
        }

        // Ends in state 1 at the top of the text, with both scroll values at 0.
        this.messagePending = false;
        this.state = 1;
        this.scrollBase = 0;
        this.scrollPos = 0;
    }

    /**
     * Allocates the empty 4 by 4 cell array and the shared Transform; the cells and menus stay
     * unset until buildMenus runs.
     */
    public MenuScreen(GameCanvas app)
    {
        this.cells = new GameSession[4][4];
        this.transform = new Transform();
        this.app = app;
    }

    /**
     * Opens a message box (state 5) for text index, remembering the previous state. textLineCount
     * holds the wrapped row count, which paint uses to decide on the scroll arrows.
     */
    final void showNotice(int index)
    {
        GameSession data = app.messagePanel;
        this.previousState = this.state;
        this.state = 5;
        this.dialogChoice = 0;
        this.title = data.texts[index];
        // Rows are counted at the width and position the box text is drawn with, so textLineCount
        // agrees with the pointers drawn over the box.
        this.textLineCount = app.menuPanel.countLines(data.texts[index], 0, data.texts[index].length(), app.screenWidth - this.padding * 3, this.boxY + 5, 1, 0);
        this.textOffset = 0;
        this.textLimit = this.pageRows;
    }

    /**
     * Opens a yes/no box (state 4). dialogChoice 0 selects the first choice and 1 the second; it also
     * picks which choice the highlight is drawn on.
     */
    final void showMessage(int index, boolean firstSelected)
    {
        GameSession data = this.app.messagePanel;
        this.previousState = this.state;
        this.state = 4;

        if (!firstSelected)
        {
            this.dialogChoice = 1;
        }
        else
        {
            this.dialogChoice = 0;
        }
        this.title = data.texts[index];
        // Same row counting and window reset as showNotice, so the text starts at its first row.
        this.textLineCount = this.app.menuPanel.countLines(data.texts[index], 0, data.texts[index].length(), this.app.screenWidth - this.padding * 3, this.boxY + 5, 1, 0);
        this.textOffset = 0;
        this.textLimit = this.pageRows;
    }

    /**
     * Does nothing when the car is unchanged. Otherwise the car table's loaded assets are dropped
     * and a timeout is armed 1000 ticks after timeBase, so paint can show the waiting sprite once
     * the deadline passes.
     */
    final void selectCar(int car)
    {
        if (car != this.previewCar)
        {
            // The assets are cleared before previewPending is raised; while it is pending, paint
            // skips the kind 5 model and shows sprite 298 once the deadline has passed.
            this.app.menuScreen.carView.clear();
            // Example: at timeBase 4000 the deadline becomes 5000, and because paint needs
            // deadline below timeBase, the sprite first appears at 5001.
            this.deadline = this.timeBase + 1000;
            this.previewPending = true;
            this.previewCar = car;
        }
    }

    // --- input and navigation ---
    final void moveLeft()
    {
        // The selected item's action id decides what left does: 16 toggles the units and 11 lowers
        // the volume; other items ignore it.
        int action = this.currentMenu.items[this.currentMenu.screenX].screenX;

        if (action != 16)
        {
            // The volume never goes below 0. Reaching 0 stops sound 306, and any other value
            // restarts 306 only if nothing is playing.
            if (action == 11 && this.app.volume > 0)
            {
                // Each step applies the new level and then saves the settings, so every volume
                // change is stored at once.
                --this.app.volume;
                this.app.setVolume(this.app.volume);
                this.app.applyVolume(false);

                if (this.app.volume == 0)
                {
                    // At 0, sound 306 is stopped both as music and as sound.
                    this.app.stopMusic(306);
                    this.app.stopSound(306);
                }
                else if (!this.app.isPlaying(306))
                {
                    // Otherwise 306 is stopped, preloaded and played again only when it is not
                    // already playing, so stepping down during playback does not restart it.
                    this.app.stopMusic(306);
                    this.app.stopSound(306);
                    this.app.preloadSound(306);
                    this.app.playSound(306);
                }
                this.app.saveSettings();
            }

            return;
        }
        // Toggling useMph does not call saveSettings in this method.
        this.app.useMph = this.app.useMph ? false : true;
    }

    /**
     * Mirror of moveLeft: 16 toggles the units and 11 raises the volume, up to 5.
     */
    final void moveRight()
    {
        int action = this.currentMenu.items[this.currentMenu.screenX].screenX;
        if (action != 16)
        {
            if (action == 11)
            {
                int old = this.app.volume;
                // At 5 nothing changes and the settings are not saved.
                if (this.app.volume < 5)
                {
                    ++this.app.volume;
                    // Any raise also sets soundOn, so stepping up from 0 turns sound back on.
                    this.app.soundOn = true;
                    this.app.setVolume(this.app.volume);
                    this.app.applyVolume(false);

                    // Going from 0 to 1 plays 306 directly, without the stop and preload steps
                    // used on later raises.
                    if (old == 0 && this.app.volume > 0)
                    {
                        this.app.playSound(306);
                    }
                    else if (!this.app.isPlaying(306))
                    {
                        this.app.stopMusic(306);
                        this.app.stopSound(306);
                        this.app.preloadSound(306);
                        this.app.playSound(306);
                    }

                    this.app.saveSettings();
                }
            }
            return;
        }
        this.app.useMph = this.app.useMph ? false : true;
    }

    /**
     * Moves the selection up with wrap-around: with 4 items, index 0 becomes 3. An empty menu is
     * left unchanged.
     */
    final void moveUp()
    {
        if (this.currentMenu.count >= 1)
        {
            --this.currentMenu.screenX;
            if (this.currentMenu.screenX < 0)
            {
                this.currentMenu.screenX = this.currentMenu.count - 1;
            }
        }
    }

    /**
     * Moves the selection down with wrap-around: with 4 items, index 3 becomes 0. An empty menu is
     * left unchanged.
     */
    final void moveDown()
    {
        if (this.currentMenu.count >= 1)
        {
            ++this.currentMenu.screenX;
            if (this.currentMenu.screenX >= this.currentMenu.count)
            {
                this.currentMenu.screenX = 0;
            }
        }
    }

    /**
     * Acts as back: with a parent it returns there, and at the top level it selects the last main
     * item and opens the confirmation dialog for text 45. stateTime is reset so blinking arrows
     * restart in phase.
     */
    final void goBack()
    {
        app.stateTime = 0;

        // A menu without a parent counts as the top level.
        if (this.currentMenu.parent != null)
        {
            // State 2 is cleared to 0 when going up a level; other states are kept.
            if (this.state == 2)
            {
                this.state = 0;
            }

            // Leaving colorMenu selects carIndex as the preview car, which may drop the car
            // table's assets and arm the deadline.
            if (this.currentMenu == this.colorMenu)
            {
                this.selectCar(this.carIndex);
            }

            this.openMenu(this.currentMenu.parent);
            // This is set after selectCar, so the deadline is pushed 1000 ticks past timeBase on
            // every back step.
            this.deadline = this.timeBase + 1000;
            return;
        }

        this.mainMenu.screenX = this.mainMenu.count - 1;
        this.currentMenu.items[this.currentMenu.screenX].screenX = 1;
        this.showMessage(45, true);
    }

    // --- scrolling text view (using wrapped lines) ---
    final void drawScrollText(int origin, int firstRow, int rowCount)
    {
        // origin is the top in 1/256 pixels, firstRow is the first wrapped row to show and
        // rowCount is the number of rows to fill; whole lines are drawn, starting from the one
        // that holds firstRow.
        int rowsBefore = 0;
        int top = origin >> 8;

        // firstRow is kept between 0 and totalHeight minus 1.
        if (firstRow < 0)
        {
            firstRow = 0;
        }

        if (firstRow >= this.totalHeight)
        {
            firstRow = this.totalHeight - 1;
        }

        int line;
        for (line = 0; line < this.lineCount; ++line)
        {
            int rows = this.lineFlags[line] & 255;
            if (rowsBefore + rows > firstRow)
            {
                int skipped = firstRow - rowsBefore;
                top -= skipped * this.lineHeight;
                rowCount += skipped;
                break;
            }

            rowsBefore += rows;
        }

        // If no line holds firstRow, line equals lineCount and the loop below draws nothing.
        int endRow = rowCount + firstRow;
        int rows;
        // Stops once the rows reach endRow or the lines run out; the last line drawn may extend
        // past the view.
        for (; firstRow < endRow && line < this.lineCount; firstRow += rows)
        {
            rows = this.lineFlags[line] & 255;
            // Bit 1024 draws a band from x 3, screenWidth minus 8 wide and starting 3 pixels above
            // the text, covering all of the line's rows.
            if ((this.lineFlags[line] & 1024) == 1024)
            {
                this.app.fillRectColored(3, top - 3, this.app.screenWidth - 3 - 5, this.lineHeight * rows + 3, 8947848);
            }

            // Empty lines draw no text but still advance by their rows.
            if (this.lines[line] != null && this.lines[line].length() > 0)
            {
                // Bit 256 centres the line on screenWidth / 2, and otherwise it starts at
                // leftMargin; both wrap at screenWidth minus 8, the width loadText counted with.
                if ((this.lineFlags[line] & 256) == 256)
                {
                    this.app.menuPanel.drawWrappedText(this.lines[line], 0, this.lines[line].length(), this.app.screenWidth - 8, this.app.screenWidth / 2, top - 3, 1, 0, -1, -1);
                }
                else
                {
                    this.app.menuPanel.drawWrappedText(this.lines[line], 0, this.lines[line].length(), this.app.screenWidth - 8, this.leftMargin, top - 3, 0, 0, -1, -1);
                }
            }

            ++line;
            top += this.lineHeight * rows;
        }
    }

    /**
     * Carries out the action held in the selected item's screenX. Only actions 131072, 13, 12 and
     * 1 do anything here; any other action, including those of items with submenus, has no effect
     * in this method.
     */
    final void activateItem()
    {
        NavMesh item = this.currentMenu.items[this.currentMenu.screenX];
        int action = item.screenX;
        GameSession table = this.app.messagePanel;

        // When platformRequest returns true the platform wants the MIDlet to exit first, so the
        // quit flag fatalError is raised. Any exception from the request is ignored and no other action is
        // taken.
        if (action == 131072)
        {
            try
            {
                if (GameCanvas.midlet.platformRequest(this.app.catalogUrl))
                {
                    this.app.fatalError = true;
                }
            }
            catch (Exception e)
            {
            }
        }

        // Action 13 resets and saves progress, goes back to car 0, clears the row and column
        // selection to -1, and then steps back one menu.
        if (action == 13)
        {
            this.app.profile.clearProfile();
            this.app.profile.saveProfile();
            this.carIndex = 0;
            this.selectCar(this.carIndex);
            this.lastRow = -1;
            this.selectedCol = -1;
            // The cup list and the first row list both go back to their first items.
            this.cupMenu.screenX = 0;
            this.firstCupMenu.screenX = 0;
            this.goBack();
            return;
        }

        if (action == 12)
        {
            // Keys are reset before the language changes, the chosen item's count is passed as the
            // language, and it is saved before going back one level.
            this.app.resetKeys();
            table.setLanguage(item.count);
            table.saveLanguage();
            this.goBack();
        }
        else if (action == 1)
        {
            // Action 1 belongs to the last main item; it raises fatalError.
            this.app.fatalError = true;
        }
    }

    // --- main draw routine ---
    final void paint()
    {
        // Chooses a screen by introStep first and by state second. Most branches start by filling
        // the whole screen with 0, so nothing from the last frame shows through.
        app.setClipArea(0, 0, app.screenWidth, app.screenHeight);
        GameSession table = app.messagePanel;
        // Set to 1 when the selected item can be confirmed; softkey 0 is then drawn after the list
        // is laid out.
        int highlight = 0;

        if (this.introStep != 0)
        {
            // Steps 11 and 12 go on to the message box and waiting sprite checks further down;
            // every other step above 9 returns at once.
            if (this.introStep > 9)
            {
                if (this.introStep != 11)
                {
                    if (this.introStep != 12)
                    {
                        return;
                    }

                    // On screen mode 4098 a random text is loaded into the scroll view instead
                    // of drawing menus. The scroll start is pushed down one screen height in 1/256
                    // pixel units, so the text starts below the view.
                    if (this.app.screenMode == 4098 && this.state != 1)
                    {
                        this.app.fillRectColored(0, 0, this.app.screenWidth, this.app.screenHeight, 0);

                        try
                        {
                            this.app.resetKeys();
                            // loadText leaves state at 1, so the condition above fails on later
                            // frames and the text is loaded only once.
                            this.loadText(GameSession.getHelpTextId(3), true);
                            this.scrollBase += this.app.screenHeight << 8;
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    else if (this.state != 1)
                    {
                        // States other than 1 and 4 draw the menu; state 5 draws it as well, and
                        // the message box is laid over it further down.
                        if (this.state != 4)
                        {
                            // buildMenus sets currentMenu, so a missing menu means nothing can be
                            // drawn yet.
                            if (this.currentMenu == null)
                            {
                                return;
                            }

                            this.app.setClipArea(0, 0, this.app.screenWidth, this.app.screenHeight);
                            GameSession menuTable = this.app.messagePanel;
                            this.app.setClipArea(0, 0, this.app.screenWidth, this.app.screenHeight);
                            this.app.fillRectColored(0, 0, this.app.screenWidth, this.app.screenHeight, 0);

                            // Kind 6 needs lastRow and selectedCol between 0 and 3, because they
                            // index cells, the best times and courses.
                            if (this.currentMenu.triangleCount == 6)
                            {
                                // details of the selected cell
                                int centerY = this.app.screenHeight - 15 - 60 - 20 + 40 >> 1;
                                // Subtraction binds tighter than >>, so centerY is (screenHeight -
                                // 55) >> 1. Example: screenHeight 208, sprite height 90 and font
                                // height 12 give centerY 76, spriteY 36, gap 30 / 12 = 2, and
                                // label rows at 35, 67 and 99.
                                int spriteHeight = this.app.getSegmentHeight(this.cells[this.lastRow][this.selectedCol].spriteId);
                                int fontHeight = this.app.hudPanel.getLineHeight();
                                int third = spriteHeight / 3;
                                int spriteY = centerY - (spriteHeight >> 1) + 5;
                                int gap = third / fontHeight;
                                int firstY = spriteY + gap - 3;
                                int secondY = firstY + (third + gap);
                                int labelY = firstY;
                                this.app.drawSegmentAt(180, this.app.screenWidth - this.app.getSegmentWidth(180), 0);
                                this.app.drawSegmentAt(this.cells[this.lastRow][this.selectedCol].spriteId, 0, spriteY);
                                this.app.hudPanel.drawText(menuTable.texts[97], 0, menuTable.texts[97].length(), this.app.screenWidth - 8, labelY, 2);
                                // The next line draws app.label, so this relies on formatTime
                                // leaving its text in that shared field.
                                this.app.formatTime(this.app.profile.bestTimes[this.lastRow][this.selectedCol]);
                                this.app.hudPanel.drawText(this.app.label, 0, this.app.label.length(), this.app.screenWidth - 8, labelY + fontHeight, 2);

                                // Courses of kind 3 skip the car count.
                                if (this.cells[this.lastRow][this.selectedCol].courseKind != 3)
                                {
                                    int found = 0;
                                    int member = 0;
                                    this.app.hudPanel.drawText(menuTable.texts[99], 0, menuTable.texts[99].length(), this.app.screenWidth - 8, secondY, 2);
                                    // Counts the unlocked cars of the cell's course and shows
                                    // found/total; with cars 2, 5 and 9, of which 2 and 9 are
                                    // unlocked, it shows 2/3.
                                    int total = this.carView.courses[this.lastRow][this.selectedCol].carCount;

                                    for (; member < total; member++)
                                    {
                                        int id = this.app.menuScreen.carView.courses[this.lastRow][this.selectedCol].cars[member];
                                        if (this.app.profile.isUnlocked(id))
                                        {
                                            found++;
                                        }
                                    }

                                    // app.label is shared scratch text, so it is cleared before
                                    // each new value is built.
                                    this.app.label = "";
                                    this.app.label += found;
                                    this.app.label += "/";
                                    this.app.label += total;
                                    this.app.hudPanel.drawText(this.app.label, 0, this.app.label.length(), this.app.screenWidth - 8, secondY + fontHeight, 2);
                                }

                                int thirdY = secondY + (third + gap);
                                // Only kind 1 shows the best score, as the third pair.
                                if (this.cells[this.lastRow][this.selectedCol].courseKind == 1)
                                {
                                    this.app.hudPanel.drawText(menuTable.texts[98], 0, menuTable.texts[98].length(), this.app.screenWidth - 8, thirdY, 2);
                                    this.app.label = "";
                                    this.app.label += this.app.profile.bestScores[this.lastRow][this.selectedCol];
                                    this.app.hudPanel.drawText(this.app.label, 0, this.app.label.length(), this.app.screenWidth - 8, thirdY + fontHeight, 2);
                                }
                            }
                            else if (this.currentMenu.triangleCount == 5)
                            {
                                CarView entry = this.carView.getEntry(this.previewCar);
                                // The two title lines are centred vertically within the height of
                                // sprite 180, which is drawn at the top right.
                                int titleY = 0 + (this.app.getSegmentHeight(180) - this.app.backPanel.getLineHeight() - this.app.currentPanel.getLineHeight()) >> 1;
                                this.app.drawSegmentAt(180, this.app.screenWidth - this.app.getSegmentWidth(180), 0);
                                // The name text is 108 plus the entry's index, and the subtitle
                                // text is 150 plus the car, so both ranges of the text table
                                // must cover every entry and car.
                                this.app.backPanel.drawText(menuTable.texts[108 + entry.nameIndex], 0, menuTable.texts[108 + entry.nameIndex].length(), this.app.screenWidth - 2, titleY, 2);
                                this.app.currentPanel.drawText(menuTable.texts[150 + this.previewCar], 0, menuTable.texts[150 + this.previewCar].length(), this.app.screenWidth - 2, titleY + this.app.backPanel.getLineHeight(), 2);
                            }

                            // --- 3D preview ---
                            this.tiltAngle = 30;
                            this.app.renderer.setViewport(0, 0, this.app.screenWidth, this.app.screenHeight);
                            this.app.camMode = 0;
                            this.app.setClipArea(0, 0, this.app.screenWidth, this.app.screenHeight);
                            GameCanvas.graphics.setClip(0, 0, this.app.screenWidth, this.app.screenHeight);
                            // The transform starts fresh on each frame, so pitch, yaw and the
                            // camera values act as absolute settings, not as steps.
                            this.transform.setIdentity();

                            if (this.currentMenu.triangleCount != 5)
                            {
                                // Menus that are not kind 5 turn by pitch about x and yaw about y,
                                // then move by the camera offset scaled by 1/256; the turn of 0
                                // about z changes nothing.
                                this.transform.postRotate(this.pitch, 1.0F, 0.0F, 0.0F);
                                this.transform.postRotate(this.yaw, 0.0F, 1.0F, 0.0F);
                                this.transform.postRotate(0.0F, 0.0F, 0.0F, 1.0F);
                                this.transform.postTranslate(this.cameraX * 0.00390625F, this.cameraY * 0.00390625F, this.cameraZ * 0.00390625F);
                            }
                            else
                            {
                                // The preview model sits 3.90625 units along negative z, is tilted
                                // by tiltAngle and turned by spin >> 5 degrees.
                                this.transform.postTranslate(0.0F, 0.2390625F, -3.90625F);
                                this.transform.postRotate(this.tiltAngle, 1.0F, 0.0F, 0.0F);
                                this.transform.postRotate(this.spin >> 5, 0.0F, 1.0F, 0.0F);
                            }

                            this.app.renderer.setFov(90.0F);
                            this.app.camera.setIdentity();
                            this.app.renderer.beginFrame();

                            // Kinds 1 to 4 draw the scene meshes and then the row of three models;
                            // kind 5 draws only the preview model, and kinds 0 and 6 draw no 3D
                            // geometry.
                            if (this.currentMenu.triangleCount == 1 || this.currentMenu.triangleCount == 2 || this.currentMenu.triangleCount == 3 || this.currentMenu.triangleCount == 4)
                            {
                                for (int meshIndex = 0; meshIndex < this.meshes.length; meshIndex++)
                                {
                                    this.app.renderer.graphics3D.render(this.meshes[meshIndex], this.transform);
                                }
                            }

                            if (this.currentMenu.triangleCount != 1 && this.currentMenu.triangleCount != 2 && this.currentMenu.triangleCount != 3 && this.currentMenu.triangleCount != 4)
                            {
                                // The kind 5 preview is drawn only while no car change is
                                // pending, that is while previewPending is false. Each model is drawn
                                // twice, the second time turned 180 degrees about z, and the
                                // transform is turned back before the base is drawn.
                                if (this.currentMenu.triangleCount == 5 && !this.previewPending)
                                {
                                    this.models[0].setDetail(3);
                                    this.models[0].render(this.transform, false, 0, 15);
                                    this.transform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                                    this.models[0].render(this.transform, false, 0, 15);
                                    this.transform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                                    this.app.renderer.graphics3D.render(this.baseMesh, this.transform);
                                }
                            }
                            else
                            {
                                // Three models are drawn in a row. Each is drawn at detail 2 and
                                // then at detail 1 turned 180 degrees, and every turn and move is
                                // undone before the next step. The second model sits 2.375 units
                                // along x after a -22 degree turn, and the third mirrors it.
                                this.models[1].setDetail(2);
                                this.models[1].render(this.transform, false, 0, 15);
                                this.transform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                                this.models[1].setDetail(1);
                                this.models[1].render(this.transform, false, 0, 15);
                                this.transform.postRotate(-180.0F, 0.0F, 0.0F, 1.0F);
                                // This z move of 0.46875 is not undone, so the second and third
                                // models sit that far along z from the first.
                                this.transform.postTranslate(0.0F, 0.0F, 0.46875F);
                                this.transform.postRotate(-22.0F, 0.0F, 1.0F, 0.0F);
                                this.transform.postTranslate(2.375F, 0.0F, 0.0F);
                                this.models[2].setDetail(2);
                                this.models[2].render(this.transform, false, 0, 15);
                                this.transform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                                this.models[2].setDetail(1);
                                this.models[2].render(this.transform, false, 0, 15);
                                this.transform.postRotate(-180.0F, 0.0F, 0.0F, 1.0F);
                                this.transform.postTranslate(-2.375F, 0.0F, 0.0F);
                                // The first +22 undoes the -22 turn, and the second mirrors it for
                                // the third model.
                                this.transform.postRotate(22.0F, 0.0F, 1.0F, 0.0F);
                                this.transform.postRotate(22.0F, 0.0F, 1.0F, 0.0F);
                                this.transform.postTranslate(-2.375F, 0.0F, 0.0F);
                                this.models[3].setDetail(2);
                                this.models[3].render(this.transform, false, 0, 15);
                                this.transform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                                this.models[3].setDetail(1);
                                this.models[3].render(this.transform, false, 0, 15);
                                // Two half turns make a full turn, so baseMesh is drawn in the
                                // third model's position and heading; moving that model also moves
                                // the base.
                                this.transform.postRotate(180.0F, 0.0F, 0.0F, 1.0F);
                                this.app.renderer.graphics3D.render(this.baseMesh, this.transform);
                            }

                            this.app.renderer.endFrame();
                            this.app.setClipArea(0, 0, this.app.screenWidth, this.app.screenHeight);

                            if (this.currentMenu.triangleCount == 5)
                            {
                                // With screenHeight 208, quarter is 48 and the side arrows are
                                // centred on y 72, that is 3/8 of the height above the 14-pixel
                                // strip.
                                int quarter = this.app.screenHeight - 14 >> 2;
                                int arrowY = quarter + (quarter >> 1) - (this.app.getSegmentHeight(228) >> 1);

                                if (this.currentMenu == this.carMenu || this.currentMenu == this.garageMenu)
                                {
                                    // Shows carIndex's position among the unlocked slots against
                                    // countUnlocked, for example 3/5.
                                    int unlocked = this.app.profile.countUnlocked();
                                    // The arrows blink with bit 9 of stateTime and appear only
                                    // when there is more than one choice.
                                    if (unlocked > 1 && (this.app.stateTime >> 9 & 1) != 0)
                                    {
                                        this.app.drawSegmentAt(228, 4, arrowY);
                                        this.app.drawSegmentAt(224, this.app.screenWidth - this.app.getSegmentWidth(224) - 4, arrowY);
                                    }

                                    // Gives the 1-based position of carIndex among the unlocked
                                    // slots 0 to 31, or -1 if it is not unlocked. With slots 0, 2
                                    // and 5 unlocked and carIndex 5, the position is 3.
                                    int slot = 0;
                                    GameSession progress = this.app.profile;
                                    int wanted = this.carIndex;
                                    int position = 0;

                                    // position of the chosen car among the unlocked ones
                                    while (true)
                                    {
                                        if (slot >= 32)
                                        {
                                            position = -1;
                                            break;
                                        }

                                        if (progress.isUnlocked(slot))
                                        {
                                            position++;
                                            if (slot == wanted)
                                            {
                                                break;
                                            }
                                        }

                                        slot++;
                                    }

                                    this.app.label = "";
                                    this.app.label += position;
                                    this.app.label += "/";
                                    this.app.label += unlocked;
                                    this.app.hudPanel.drawText(this.app.label, 0, this.app.label.length(), 0, this.app.getSegmentHeight(180) - 1, 8);
                                }
                                else if (this.currentMenu == this.colorMenu)
                                {
                                    // In colorMenu the total is the car count of the selected
                                    // cell's course, so lastRow and selectedCol must be valid
                                    // here.
                                    int total = this.carView.courses[this.lastRow][this.selectedCol].carCount;
                                    if (total > 1 && (this.app.stateTime >> 9 & 1) != 0)
                                    {
                                        this.app.drawSegmentAt(228, 4, arrowY);
                                        this.app.drawSegmentAt(224, this.app.screenWidth - this.app.getSegmentWidth(224) - 4, arrowY);
                                    }

                                    this.app.label = "";
                                    this.app.label += this.colorIndex + 1;
                                    this.app.label += "/";
                                    this.app.label += total;
                                    this.app.hudPanel.drawText(this.app.label, 0, this.app.label.length(), 0, this.app.getSegmentHeight(180) - 1, 8);
                                }

                                // rating bars
                                GameSession statsTable = this.app.messagePanel;
                                // The bars describe the preview car's entry: the engine, tune and
                                // body ratings, each divided by 10.
                                CarView entry = this.carView.getEntry(this.previewCar);
                                int barWidth = this.app.getSegmentWidth(212);
                                int rowHeight = this.app.hudPanel.getLineHeight() - 4;
                                int shownRows;
                                // shownRows keeps the bars above the visible list, which has at
                                // most 3 rows of 20 pixels each.
                                if (this.currentMenu.count < 3)
                                {
                                    shownRows = this.currentMenu.count;
                                }
                                else
                                {
                                    shownRows = 3;
                                }

                                // The three label widths are compared so that widest ends up as
                                // the largest of texts 11, 13 and 12.
                                int firstWidth = this.app.hudPanel.measureText(statsTable.texts[11], 0, statsTable.texts[11].length());
                                int secondWidth = this.app.hudPanel.measureText(statsTable.texts[13], 0, statsTable.texts[13].length());
                                int widest = this.app.hudPanel.measureText(statsTable.texts[12], 0, statsTable.texts[12].length());
                                int blockHeight = rowHeight * 3;
                                int wider;
                                if (firstWidth > secondWidth)
                                {
                                    wider = firstWidth;
                                }
                                else
                                {
                                    wider = secondWidth;
                                }

                                if (wider > widest)
                                {
                                    if (firstWidth > secondWidth)
                                    {
                                        widest = firstWidth;
                                    }
                                    else
                                    {
                                        widest = secondWidth;
                                    }
                                }

                                // The label column and ten bars are centred together, and the bars
                                // start 2 pixels right of the widest label. Example: screenWidth
                                // 176, bar width 6 and widest 50 give (176 - 60 - 2 - 50) >> 1 =
                                // 32, plus 52, so barsX is 84.
                                int barsX = (this.app.screenWidth - barWidth * 10 - 2 - widest >> 1) + widest + 2;
                                // The block sits above the list: it allows for the bottom margin
                                // of 15, 20 pixels per shown row, three bar rows and a 10-pixel
                                // gap.
                                int barsY = this.app.screenHeight - 15 - shownRows * 20 - blockHeight - 10;
                                int[] values = new int[3];
                                int[] labels = new int[3];
                                // Integer division, so a rating of 47 becomes 4.
                                values[0] = this.carView.engines[entry.engineIndex].rating / 10;
                                values[1] = this.carView.tunes[entry.tuneIndex].rating / 10;
                                values[2] = this.carView.bodies[entry.bodyIndex].rating / 10;
                                labels[0] = 11;
                                labels[1] = 13;
                                labels[2] = 12;

                                for (int stat = 0; stat < 3; stat++)
                                {
                                    this.app.hudPanel.drawText(statsTable.texts[labels[stat]], 0, statsTable.texts[labels[stat]].length(), barsX - 2, barsY + rowHeight * stat, 2);

                                    for (int bar = 0; bar < 10; bar++)
                                    {
                                        int barX = barsX + barWidth * bar;
                                        int barY = barsY + rowHeight * stat + 4;
                                        // Bars 0 up to value use sprite 212 and the rest use 216,
                                        // so a value of 4 fills five bars, 0 still fills one, and
                                        // 9 or more fills all ten.
                                        if (bar > values[stat])
                                        {
                                            this.app.drawSegmentAt(216, barX, barY);
                                        }
                                        else
                                        {
                                            this.app.drawSegmentAt(212, barX, barY);
                                        }
                                    }
                                }
                            }

                            table.drawHelpBar();

                            // Dialogs get softkeys 0 and 1; other states get softkey 2, plus
                            // softkey 0 when highlight is set.
                            if (this.state != 4 && this.state != 5)
                            {
                                // Select is offered unless the item is changed with left and right
                                // (actions 11 and 16), the menu is garageMenu, or the item opens a
                                // locked cup (action 6 at row screenX, column 0) or a locked cell
                                // (action 15 at row lastRow, column screenX).
                                if (this.currentMenu.items[this.currentMenu.screenX].screenX != 11
                                        && this.currentMenu.items[this.currentMenu.screenX].screenX != 16
                                        && this.currentMenu != this.garageMenu
                                        && (this.currentMenu.items[this.currentMenu.screenX].screenX != 6 || !this.app.profile.isCourseLocked(this.currentMenu.screenX, 0))
                                        && (this.currentMenu.items[this.currentMenu.screenX].screenX != 15 || !this.app.profile.isCourseLocked(this.lastRow, this.currentMenu.screenX)))
                                {
                                    highlight = 1;
                                }

                                table.drawSoftkey(2, 1);
                            }
                            else
                            {
                                table.drawSoftkey(0, 0);
                                table.drawSoftkey(1, 1);
                            }

                            if (this.state == 3)
                            {
                                int length = ((Object[]) null).length;
                                return;
                            }

                            // visibleCount is at most 3; topY leaves room for the 15-pixel bottom
                            // margin, an arrow above and below the list, and 20 pixels per row.
                            int centerX = this.app.screenWidth >> 1;
                            int visibleCount = this.currentMenu.count < 3 ? this.currentMenu.count : 3;
                            int arrowHeight = this.app.getSegmentHeight(220);
                            int topY = this.app.screenHeight - 15 - arrowHeight - visibleCount * 20 - 1 - arrowHeight;

                            if (highlight != 0)
                            {
                                table.drawSoftkey(0, 0);
                            }

                            // With more than 3 items the selection is kept in the middle row
                            // except at the ends. Example with 5 items: selections 0 to 4 give
                            // pageStart 0, 0, 1, 2 and 2.
                            if (this.currentMenu.count > 3)
                            {
                                if (this.currentMenu.screenX != 0)
                                {
                                    if (this.currentMenu.screenX != this.currentMenu.count - 1)
                                    {
                                        this.pageStart = this.currentMenu.screenX - 1;
                                    }
                                    else
                                    {
                                        this.pageStart = this.currentMenu.screenX - 3 + 1;
                                    }
                                }
                                else
                                {
                                    this.pageStart = 0;
                                }
                            }
                            else
                            {
                                this.pageStart = 0;
                            }

                            // The up arrow shows only when items are hidden above; it blinks on
                            // bit 9 of stateTime.
                            if (this.state != 4 && this.state != 5 && this.pageStart != 0 && (this.app.stateTime >> 9 & 1) != 0 && !this.currentMenu.itemsHidden)
                            {
                                this.app.drawCursorCentered(this.app.screenWidth / 2, topY);
                            }

                            // Draws up to 3 rows from pageStart, 20 pixels apart, unless
                            // itemsHidden is set; the selected row gets sprite 186 behind it.
                            int count = this.currentMenu.count;
                            int index = this.pageStart;
                            int drawn = 0;
                            int rowY = topY + arrowHeight;

                            while (index < count && drawn < 3 && index < count && !this.currentMenu.itemsHidden)
                            {
                                if (index == this.currentMenu.screenX)
                                {
                                    this.app.drawSegmentAt(186, 0, rowY);
                                }

                                // An item's triangleCount chooses how its row is drawn; the cases
                                // match the first numbers given when buildMenus created the items,
                                // such as 72 for the volume item and 81 for the cell items.
                                int type = this.currentMenu.items[index].triangleCount;
                                switch (type)
                                {
                                    // The garage row adds the unlocked count out of 32, the same
                                    // number of slots the position search checks.
                                    case 4:
                                        int unlocked = this.app.profile.countUnlocked();
                                        this.app.label = "";
                                        this.app.label += table.texts[type];
                                        this.app.label += " ";
                                        this.app.label += unlocked;
                                        this.app.label += "/";
                                        this.app.label += 32;
                                        this.app.activePanel.drawText(this.app.label, 0, this.app.label.length(), centerX, rowY + 2, 1);
                                        break;
                                    case 15:
                                    case 16:
                                    case 17:
                                    case 18:
                                        // For row items, index is the row number, so the list
                                        // position must match the row order used in cupItems.
                                        if (!this.app.profile.isCourseLocked(index, 0))
                                        {
                                            this.app.activePanel.drawText(table.texts[type], 0, table.texts[type].length(), 20, rowY + 2, 0);
                                        }
                                        else
                                        {
                                            this.app.activePanel.drawText(table.texts[63], 0, table.texts[63].length(), 20, rowY + 2, 0);
                                        }

                                        // Four cell icons sit at the right edge, 17 pixels apart:
                                        // column 0 at screenWidth - 68 and column 3 at screenWidth
                                        // - 17.
                                        for (int col = 0; col < 4; ++col)
                                        {
                                            int icon = 0;
                                            int cellState = this.cells[index][col].courseKind;

                                            // A locked cell shows icon 132. An open cell shows one
                                            // of two icons for its courseKind, chosen by
                                            // canAdvance; the icon used when canAdvance is true
                                            // equals that kind's badge further down.
                                            if (!this.app.profile.isCourseLocked(index, col))
                                            {
                                                switch (cellState)
                                                {
                                                    case 0:
                                                        if (!this.app.profile.canAdvance(index, col))
                                                        {
                                                            icon = 140;
                                                        }
                                                        else
                                                        {
                                                            icon = 136;
                                                        }

                                                        break;
                                                    case 1:
                                                        if (!this.app.profile.canAdvance(index, col))
                                                        {
                                                            icon = 148;
                                                        }
                                                        else
                                                        {
                                                            icon = 144;
                                                        }

                                                        break;
                                                    case 2:
                                                        if (!this.app.profile.canAdvance(index, col))
                                                        {
                                                            icon = 156;
                                                        }
                                                        else
                                                        {
                                                            icon = 152;
                                                        }

                                                        break;
                                                    case 3:
                                                        if (!this.app.profile.canAdvance(index, col))
                                                        {
                                                            icon = 128;
                                                        }
                                                        else
                                                        {
                                                            icon = 124;
                                                        }
                                                }
                                            }
                                            else
                                            {
                                                icon = 132;
                                            }

                                            this.app.drawSegmentAt(icon, this.app.screenWidth - 17 * (4 - col), rowY);
                                        }

                                        break;
                                    case 68:
                                        this.app.label = "";
                                        this.app.label += table.texts[type];
                                        this.app.label += " ";

                                        // The label adds text 69 or text 70 depending on useMph;
                                        // both blinking arrows show on the selected row, since
                                        // either direction toggles the setting.
                                        if (!this.app.useMph)
                                        {
                                            this.app.label += table.texts[69];
                                        }
                                        else
                                        {
                                            this.app.label += table.texts[70];
                                        }

                                        this.app.activePanel.drawText(this.app.label, 0, this.app.label.length(), centerX, rowY + 2, 1);

                                        if (index == this.currentMenu.screenX && (this.app.stateTime >> 9 & 1) == 1)
                                        {
                                            this.app.drawLeftArrow(10, rowY + 7);
                                            this.app.drawRightArrow(this.app.screenWidth - 10 - 4, rowY + 7);
                                        }

                                        break;
                                    case 72:
                                        this.app.label = "";
                                        this.app.label += table.texts[72];
                                        this.app.label += " ";
                                        this.app.label += this.app.volume;
                                        this.app.activePanel.drawText(this.app.label, 0, this.app.label.length(), centerX, rowY + 2, 1);

                                        // Arrows appear only where moveLeft and moveRight would
                                        // still change the volume: no left arrow at 0 and no right
                                        // arrow at 5.
                                        if (index == this.currentMenu.screenX && (this.app.stateTime >> 9 & 1) == 1)
                                        {
                                            if (this.app.volume > 0)
                                            {
                                                this.app.drawLeftArrow(10, rowY + 7);
                                            }

                                            if (this.app.volume < 5)
                                            {
                                                this.app.drawRightArrow(this.app.screenWidth - 10 - 4, rowY + 7);
                                            }
                                        }

                                        break;
                                    case 81:
                                        // Drawing a cell item copies the selection into
                                        // selectedCol, so the detail view and colorMenu read the
                                        // column last shown here.
                                        this.selectedCol = this.currentMenu.screenX;
                                        // A course whose openCourses entry is 0 shows text 63;
                                        // otherwise its name is text 81 + 4 * lastRow + index, so
                                        // row 2, column 1 uses text 90.
                                        if (this.app.profile.openCourses[this.lastRow][index] == 0)
                                        {
                                            this.app.activePanel.drawText(table.texts[63], 0, table.texts[63].length(), centerX, rowY + 2, 1);
                                        }
                                        else
                                        {
                                            this.app.activePanel.drawText(table.texts[81 + 4 * this.lastRow + index], 0, table.texts[81 + 4 * this.lastRow + index].length(), centerX, rowY + 2, 1);
                                        }

                                        // The caption and badge describe the selected cell rather
                                        // than the row being drawn, and they sit at the top of the
                                        // screen.
                                        int captionY = 0 + (this.app.getSegmentHeight(180) - this.app.backPanel.getLineHeight() - this.app.currentPanel.getLineHeight()) >> 1;
                                        this.app.backPanel.drawText(table.texts[this.cells[this.lastRow][this.selectedCol].kindTextId], 0, table.texts[this.cells[this.lastRow][this.selectedCol].kindTextId].length(), this.app.screenWidth - 2, captionY, 2);
                                        this.app.currentPanel.drawText(table.texts[this.cells[this.lastRow][this.selectedCol].locationTextId], 0, table.texts[this.cells[this.lastRow][this.selectedCol].locationTextId].length(), this.app.screenWidth - 2, captionY + this.app.backPanel.getLineHeight(), 2);
                                        int badge = 0;
                                        switch (this.cells[this.lastRow][this.selectedCol].courseKind)
                                        {
                                            case 0:
                                                badge = 136;
                                                break;
                                            case 1:
                                                badge = 144;
                                                break;
                                            case 2:
                                                badge = 152;
                                                break;
                                            case 3:
                                                badge = 124;
                                        }

                                        this.app.drawSegmentAt(badge, 15, 0);
                                        break;
                                    default:
                                        this.app.activePanel.drawText(table.texts[type], 0, table.texts[type].length(), centerX, rowY + 2, 1);
                                }

                                ++drawn;
                                ++index;
                                rowY += 20;
                            }

                            // The down pointer appears only when items remain below the last drawn
                            // row.
                            if (this.state != 4 && this.state != 5 && index != this.currentMenu.count && count > 0 && (this.app.stateTime >> 9 & 1) == 1 && !this.currentMenu.itemsHidden)
                            {
                                this.app.drawPointerCentered(this.app.screenWidth / 2, rowY);
                            }
                        }
                        else
                        {
                            // The yes/no screen replaces the menu: the title wraps at screenWidth
                            // - 24 from y 20, and texts 1 and 2 are the two choices.
                            this.app.fillRectColored(0, 0, this.app.screenWidth, this.app.screenHeight, 0);
                            this.app.menuPanel.drawWrappedText(this.title, 0, this.title.length(), this.app.screenWidth - 24, this.app.screenWidth >> 1, 20, 1, 0, -1, -1);
                            int arrowHeight = this.app.getSegmentHeight(220);
                            // The two choices sit just above the bottom margin, and the highlight
                            // moves 20 pixels down for dialogChoice 1.
                            int choiceY = this.app.screenHeight - 15 - arrowHeight - 20 - 20;
                            this.app.drawSegmentAt(186, 0, choiceY + 20 * this.dialogChoice);
                            this.app.activePanel.drawText(table.texts[1], 0, table.texts[1].length(), this.app.screenWidth >> 1, choiceY + 2, 1);
                            this.app.activePanel.drawText(table.texts[2], 0, table.texts[2].length(), this.app.screenWidth >> 1, choiceY + 20 + 2, 1);
                            table.drawHelpBar();
                            table.drawSoftkey(0, 0);
                            table.drawSoftkey(1, 1);
                        }
                    }
                    else
                    {
                        this.app.fillRectColored(0, 0, this.app.screenWidth, this.app.screenHeight, 0);
                        this.app.setClipArea(0, 0, this.app.screenWidth, this.app.screenHeight);
                        // the scroll origin is kept in 1/256 pixel units
                        this.drawScrollText(1024 + this.scrollBase, this.scrollPos, this.app.screenHeight / this.lineHeight + 1);
                        // The scroll bar appears only when the text is taller than the screen.
                        if (this.totalHeight * this.lineHeight > this.app.screenHeight)
                        {
                            int barBottom = this.app.screenHeight - 15;
                            int track = barBottom - 7;
                            int barHeight = barBottom;
                            this.app.setClipArea(0, 0, this.app.screenWidth, this.app.screenHeight);
                            this.app.fillRectColored(this.app.screenWidth - 4, 4, 3, barHeight, 16711680);
                            // Example: screenHeight 208, lineHeight 16, totalHeight 40 and
                            // scrollPos 10 give a track of 186, thumbY 186 * 10 / 40 + 4 = 50 and
                            // thumbHeight 186 * 12 / 40 = 55, drawn from y 53.
                            int thumbY = track * this.scrollPos / this.totalHeight + 4;
                            int thumbHeight = track * (barHeight / this.lineHeight) / this.totalHeight;
                            if (thumbHeight > track)
                            {
                                thumbHeight = track;
                            }
                            this.app.fillRectColored(this.app.screenWidth - 3, thumbY + 3, 1, thumbHeight, 16777215);
                        }
                        this.app.setClipArea(0, 0, this.app.screenWidth, this.app.screenHeight);
                        table.drawHelpBar();
                        table.drawSoftkey(2, 1);
                    }
                }
                else
                {
                    // introStep 11 centres sprite 256 and wraps text 73 at three quarters of the
                    // screen height.
                    this.app.fillRectColored(0, 0, this.app.screenWidth, this.app.screenHeight, 0);
                    this.app.drawSegmentAt(256, this.app.screenWidth - this.app.getSegmentWidth(256) >> 1, this.app.screenHeight - this.app.getSegmentHeight(256) >> 1);
                    this.app.menuPanel.drawWrappedText(table.texts[73], 0, table.texts[73].length(), this.app.screenWidth - 16, this.app.screenWidth >> 1, this.app.screenHeight - (this.app.screenHeight >> 2), 1, 0, -1, -1);
                }

                // State 5 lays the box over whatever was drawn above it: two one-pixel borders, a
                // 5-pixel header strip, the text area and a button strip of boxTextHeight below.
                if (this.state == 5)
                {
                    this.app.fillRectColored(this.boxX - 2, this.boxY - 2, this.boxWidth + 4, this.boxHeight + this.boxTextHeight + 4 + 5, 0);
                    this.app.fillRectColored(this.boxX - 1, this.boxY - 1, this.boxWidth + 2, this.boxHeight + this.boxTextHeight + 2 + 5, 16777215);
                    this.app.fillRectColored(this.boxX, this.boxY, this.boxWidth, this.boxHeight + 5, 0);
                    this.app.fillRectColored(this.boxX, this.boxY + this.boxHeight + 5, this.boxWidth, this.boxTextHeight, 5592405);
                    this.app.fillRectColored(this.boxX, this.boxY, this.boxWidth, 5, 5592405);
                    // Only wrapped rows from textOffset to textOffset + textLimit are drawn, at
                    // the same width showNotice counted with.
                    this.app.menuPanel.drawWrappedText(this.title, 0, this.title.length(), this.app.screenWidth - this.padding * 3, this.app.screenWidth / 2, this.boxY + 3 + 2, 1, 0, this.textOffset, this.textOffset + this.textLimit);
                    if (this.state == 4)
                    {
                        int[] positions = new int[] {0, 0};
                        positions[1] = this.app.screenWidth / 3;
                        int[] choiceX = positions;
                        choiceX[0] = choiceX[1] << 1;
                        int buttonY = this.boxY + this.boxHeight + 3 + 5;
                        this.app.fillRectColored(choiceX[this.dialogChoice] - 20, buttonY, 40, 13, 0);
                        this.app.menuPanel.drawText(table.texts[2], 0, table.texts[2].length(), choiceX[0], buttonY - 3, 1);
                        this.app.menuPanel.drawText(table.texts[1], 0, table.texts[1].length(), choiceX[1], buttonY - 3, 1);
                    }
                    else
                    {
                        // The message box has one centred button showing text 22.
                        int buttonX = this.app.screenWidth >> 1;
                        int buttonY = this.boxY + this.boxHeight + 3 + 5;
                        this.app.fillRectColored(buttonX - 20, buttonY, 40, 13, 0);
                        this.app.menuPanel.drawText(table.texts[22], 0, table.texts[22].length(), buttonX, buttonY - 3 + 2, 1);
                    }

                    // The down pointer blinks while rows remain below the window, measured against
                    // textLineCount minus 1.
                    if (this.textOffset + this.textLimit < this.textLineCount - 1 && (this.app.stateTime >> 9 & 1) == 1)
                    {
                        this.app.drawPointerCentered(this.boxX + (this.boxWidth >> 1), this.boxY + this.boxHeight + 3);
                    }

                    // The up cursor blinks once the window has moved past row 0.
                    if (this.textOffset > 0 && (this.app.stateTime >> 9 & 1) == 1)
                    {
                        this.app.drawCursorCentered(this.boxX + (this.boxWidth >> 1), this.boxY + 2);
                    }
                }

                // The waiting sprite shows only while a car change is pending in a kind 5 menu and
                // timeBase has passed deadline; drawing it sets previewReady.
                if (!this.previewPending || this.currentMenu.triangleCount != 5 || this.deadline >= this.timeBase)
                {
                    return;
                }

                this.app.drawSegmentAt(298, this.app.screenWidth - this.app.getSegmentWidth(298) >> 1, this.app.screenHeight - this.app.getSegmentHeight(298) >> 1);
                this.previewReady = true;
            }
            else if (this.messageShown)
            {
                // The text sits 2 pixels below where sprite 298 would be centred, even though the
                // sprite is not drawn in this branch.
                int messageY = (this.app.screenHeight - this.app.getSegmentHeight(298) >> 1) + this.app.getSegmentHeight(298) + 2;
                this.app.menuPanel.drawText(table.texts[46], 0, table.texts[46].length(), this.app.screenWidth >> 1, messageY, 1);
                return;
            }
        }
        else
        {
            app.fillRectColored(0, 0, app.screenWidth, app.screenHeight, 0);

            if (!this.hideHint)
            {
                app.drawSegmentAt(256, (app.screenWidth - app.getSegmentWidth(256)) >> 1, (app.screenHeight - app.getSegmentHeight(256)) >> 1);
            }
        }
    }
}
