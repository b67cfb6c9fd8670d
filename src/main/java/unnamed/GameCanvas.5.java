package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Game canvas. The paint routine draws the menus, the loading screen, the race results, the
// language screen and the optional frame-rate and memory overlays.
public final class GameCanvas extends Canvas implements Runnable {
    private static final Object lock;
    private static byte[] fileIdentifier = {-85, 74, 83, 82, 49, 56, 52, -69, 13, 10, 26, 10};
    private static byte[] typeTable = {-1, 23, 23, 23, 23, 24, 23, 23, 23, 24, 23, 26, 24, 23, 24, 24, 24, 25, 24, 23,
            23, 23, 9, -1, 25, 23, 23};
    /**
     * In paint, debugMode only adds "D" to the memory overlay label.
     */
    private static boolean debugMode;
    static Graphics graphics;
    /**
     * In mode 2, a negative menuState counts up once per frame, 0..14 is loading progress, 15
     * shows texts[73], and 16 or more shows the result page.
     */
    private int menuState;
    private int cellCount2;
    private boolean actionPending;
    private int waitCount;
    private int mode2;
    private boolean active;
    private boolean visible;
    private boolean active2;
    private long lastFrameMillis;
    private long elapsedTime;
    private long frameBudget;
    private GameSession hudScene;
    private GameSession gameState;
    /**
     * Several paint steps build text in owner.label and then draw this canvas's label field, so
     * the shown text matches only when owner refers to this instance.
     */
    private GameCanvas owner;
    private boolean cutsceneActive;
    private boolean altMode;
    private boolean errorShown;
    private int hintIndex;
    private int menuIndex;
    private int menuPage;
    private short overlayTimer;
    byte flagByte;
    GameWorld font;
    short[] shortData;
    int mode;
    int elapsed;
    byte[][] buffers;
    int screenWidth;
    int height;
    boolean loaded;
    boolean optionFlag;
    int counter2;
    boolean dirty;
    boolean braking;
    String message;
    int counter;
    boolean toggle;
    /**
     * Bits of flags read by paint: 32 shows the memory overlay, 64 forces a collection and adds
     * "G", and 128 shows frameCount.
     */
    int flags;
    /**
     * Bits of cursor2 read by paint: 8192 draws the screens chosen by mode, 4096 calls font.paint,
     * and 16384 draws the language and start steps.
     */
    int cursor2;
    int optionBits;
    boolean armed;
    boolean held;
    GameSession hud;
    GameSession menuState2;
    GameSession titlePanel;
    GameSession activePanel;
    GameSession backPanel;
    GameSession currentPanel;
    GameSession hudScene2;
    int auxValue;
    String label;
    RaceResult controller;
    int variant;
    Actor[] actors;
    int frameCount;

    /**
     * Synchronized, so a paint never overlaps another synchronized method on this canvas. It
     * returns at once while loaded is set.
     */
    public final synchronized void paint(Graphics screen) {
        if (loaded) {
            return;
        }
        else {
            // graphics holds this call's Graphics only while the frame is drawn and is set back to
            // null at the end.
            graphics = screen;
            if (errorShown) {
                // '-' binds tighter than '>>', so each coordinate is (screen size - value returned
                // for segment 298) / 2. With screenWidth 176 and a value of 100, x is 38. While
                // errorShown is set, nothing else is drawn.
                drawSegmentAt(298, screenWidth - getSegmentIndex(298) >> 1, height - getSegmentStart(298) >> 1);
            }
            else {
                // Nothing is drawn unless the canvas is both active and visible; graphics is still
                // reset to null afterwards.
                if (!loaded && active && visible) {
                    try {
                        // The cursor2 bits are tested in the order 8192, 4096, 16384, so only the
                        // first set bit decides what is drawn. The overlays further down are drawn
                        // in every case.
                        if ((cursor2 & 8192) != 0) {
                            // cutsceneActive skips all mode drawing under bit 8192, but the
                            // overlays are still drawn.
                            if (!cutsceneActive) {
                                switch(mode) {
                                 case 1:
                                    paintFrame();
                                    break;
                                 case 2: {
                                    GameSession scene = owner.hudScene2;
                                    setTint(0, 0, screenWidth, height);
                                    fillRectColored(0, 0, screenWidth, height, 0);
                                    // The bar geometry is a fixed share of the screen. For 176 x
                                    // 208 this gives barHeight 8, barWidth 140, barX 17, barY 187,
                                    // fillHeight 4, fillY 189, fullFill 137 and fillX 18. The fill
                                    // is centered inside the black bar, which has a 1-pixel frame
                                    // in the fill color.
                                    int barHeight = (int)((float)height * 0.04F);
                                    int barWidth = (int)((float)screenWidth * 0.8F);
                                    int barY = (int)((float)height - (float)height * 0.1F);
                                    int barX = (int)((float)screenWidth * 0.1F);
                                    int fillHeight = (int)((float)height * 0.02F);
                                    int fillY = barY + (barHeight - fillHeight >> 1);
                                    int fullFill = (int)((float)screenWidth * 0.78F);
                                    int stepFill = (int)((float)screenWidth * 0.78F);
                                    int fillX = barX + (barWidth - fullFill >> 1);
                                    // From 16 up, menuState shows the result page. Below 16 the
                                    // loading screen is drawn: 15 shows texts[73], and other
                                    // values draw the progress bar.
                                    if (menuState >= 16) {
                                        int textIndex;
                                        scene.drawHelpBar();
                                        scene.drawSoftkey(0, 0);
                                        switch(controller.kind) {
                                         case 0:
                                            if (controller.penalty <= 0) {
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
                                        drawSegmentAt(180, screenWidth - getSegmentIndex(180), 0);
                                        // '-' binds tighter than '>>', so titleY is
                                        // (getSegmentStart(180) minus both line heights) / 2,
                                        // which centers the two title lines vertically. Both lines
                                        // are right-aligned 2 pixels from the right edge.
                                        int titleY = owner.getSegmentStart(180) - owner.backPanel.getLineHeight() - owner.currentPanel.getLineHeight() >> 1;
                                        owner.backPanel.drawText(scene.texts[128], 0, scene.texts[128].length(), owner.screenWidth - 2, titleY, 2);
                                        // Track names are stored four per row from texts[81]. Row
                                        // 2, col 1 gives 81 + 8 + 1 = 90, so col has to stay in
                                        // 0..3 for each row to keep its own names.
                                        owner.currentPanel.drawText(scene.texts[81 + controller.row * 4 + controller.col], 0, scene.texts[81 + controller.row * 4 + controller.col].length(), owner.screenWidth - 2, titleY + owner.backPanel.getLineHeight(), 2);
                                        int textY = getSegmentStart(180) + 5;
                                        int textBottom = menuState2.drawWrappedText(scene.texts[textIndex], 0, scene.texts[textIndex].length(), screenWidth, screenWidth / 2, textY, 1, 0, -1, -1);
                                        int row = controller.row;
                                        int col = controller.col;
                                        if (font.spriteSet.cells[row][col].amount != 0) {
                                            owner.label = "";
                                            owner.label = owner.label + scene.texts[146];
                                            owner.label += font.spriteSet.cells[row][col].amount;
                                            menuState2.drawWrappedText(label, 0, label.length(), screenWidth, screenWidth / 2, textBottom + 16, 1, 0, -1, -1);
                                        }
                                    }
                                    else {
                                        int textY = barY - 16;
                                        if (menuState != 15) {
                                            menuState2.drawText(scene.texts[46], 0, scene.texts[46].length(), screenWidth / 2, textY, 1);
                                            fillRectColored(barX - 1, barY - 1, barWidth + 2, barHeight + 2, 16416779);
                                            fillRectColored(barX, barY, barWidth, barHeight, 0);
                                            int progress = menuState;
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
                                            menuState2.drawWrappedText(scene.texts[73], 0, scene.texts[73].length(), screenWidth, screenWidth / 2, textY, 1, 0, -1, -1);
                                        }

                                        int hintKind = controller.kind;
                                        if (controller.penalty > 0) {
                                            hintKind = 3;
                                        }

                                        // Hint texts form groups of three starting at 134.
                                        // hintKind is 0..3, with 3 used on a penalty, and
                                        // hintIndex picks a text within the group. Kind 3 with
                                        // hintIndex 2 gives 145, and the index stays within
                                        // 134..145 only while hintIndex is 0..2.
                                        int hintText = 134 + hintKind * 3 + hintIndex;
                                        int hintY = getSegmentStart(180) + 5;
                                        menuState2.drawWrappedText(scene.texts[hintText], 0, scene.texts[hintText].length(), screenWidth, screenWidth / 2, hintY, 1, 0, -1, -1);
                                    }

                                    if (cellCount2 > 0) {
                                        repaintNow();
                                        actionPending = true;
                                    }

                                    // A negative menuState counts up by one per painted frame, so
                                    // it acts as a frame countdown toward 0. The progress bar
                                    // stays empty while the value is not positive.
                                    if (menuState < 0) {
                                        ++menuState;
                                    }
                                    break;
                                 }
                                 case 3: {
                                    GameSession scene = owner.hudScene2;
                                    fillRectColored(0, 0, screenWidth, height, 0);
                                    if (owner.font.state == 1) {
                                        // setTint is called with the text area before the scroll
                                        // text and with the whole screen after it, so the
                                        // scrollbar and soft keys are drawn after the full-screen
                                        // call.
                                        setTint(0, 4, screenWidth, owner.font.textDelta);
                                        int scrollText = 1024 + owner.font.scrollBase;
                                        // One line more than fits whole is requested, so a partly
                                        // visible last line is still drawn. textDelta 160 with
                                        // lineHeight 14 gives 12 lines.
                                        owner.font.drawScrollText(scrollText, owner.font.scrollPos, owner.font.textDelta / owner.font.lineHeight + 1);
                                        setTint(0, 0, screenWidth, height);
                                        // The scrollbar appears only when the text is taller than
                                        // the area; totalHeight counts lines, since it is
                                        // multiplied by lineHeight. The track is textDelta - 7
                                        // pixels long. With textDelta 160, lineHeight 16,
                                        // totalHeight 40 and scrollPos 20, the thumb is 153 * 10 /
                                        // 40 = 38 pixels tall at thumbY 80 and is drawn from y 83.
                                        if (owner.font.totalHeight * owner.font.lineHeight > owner.font.textDelta) {
                                            fillRectColored(screenWidth - 4, 4, 3, owner.font.textDelta, 16711680);
                                            int thumbY = (owner.font.textDelta - 7) * owner.font.scrollPos / owner.font.totalHeight + 4;
                                            int thumbHeight = (owner.font.textDelta - 7) * (owner.font.textDelta / owner.font.lineHeight) / owner.font.totalHeight;
                                            // The clamp keeps the thumb within the track when the
                                            // visible line count exceeds totalHeight.
                                            if (thumbHeight > owner.font.textDelta - 7) {
                                                thumbHeight = owner.font.textDelta - 7;
                                            }

                                            fillRectColored(screenWidth - 3, thumbY + 3, 1, thumbHeight, 16777215);
                                        }

                                        scene.drawHelpBar();
                                        scene.drawSoftkey(2, 1);
                                    }
                                    else {
                                        setTint(0, 0, screenWidth, height);
                                        int menuY;
                                        switch(owner.font.state) {
                                         case 6:
                                            menuState2.drawWrappedText(scene.texts[55], 0, scene.texts[55].length(), screenWidth - 24, screenWidth / 2, 20, 1, 0, -1, -1);
                                            scene.drawHelpBar();
                                            scene.drawSoftkey(2, 1);
                                            scene.drawSoftkey(0, 0);
                                            menuY = getSegmentStart(220);
                                            // menuY is height - 15 - getSegmentStart(220) - 40.
                                            // With height 208 and 30 for segment 220, menuY is 123
                                            // and the two options are drawn at 125 and 145. The
                                            // highlight moves by 20 per menuIndex, so only 0 and 1
                                            // line up with an option.
                                            menuY = height - 15 - menuY - 20 - 20;
                                            drawSegmentAt(186, 0, menuY + 20 * menuIndex);
                                            activePanel.drawText(scene.texts[1], 0, scene.texts[1].length(), screenWidth / 2, menuY + 2, 1);
                                            activePanel.drawText(scene.texts[2], 0, scene.texts[2].length(), screenWidth / 2, menuY + 20 + 2, 1);
                                            break;
                                         case 7:
                                            menuState2.drawWrappedText(scene.texts[54], 0, scene.texts[54].length(), screenWidth - 24, screenWidth / 2, 20, 1, 0, -1, -1);
                                            scene.drawHelpBar();
                                            scene.drawSoftkey(2, 1);
                                            scene.drawSoftkey(0, 0);
                                            menuY = getSegmentStart(220);
                                            menuY = height - 15 - menuY - 20 - 20;
                                            drawSegmentAt(186, 0, menuY + 20 * menuIndex);
                                            activePanel.drawText(scene.texts[1], 0, scene.texts[1].length(), screenWidth / 2, menuY + 2, 1);
                                            activePanel.drawText(scene.texts[2], 0, scene.texts[2].length(), screenWidth / 2, menuY + 20 + 2, 1);
                                            break;
                                         default:
                                            if (menuPage == 0) {
                                                backPanel.drawText(scene.texts[49], 0, scene.texts[49].length(), screenWidth / 2, 12, 1);
                                            }
                                            else {
                                                backPanel.drawText(scene.texts[9], 0, scene.texts[9].length(), screenWidth / 2, 12, 1);
                                            }

                                            int selected = menuIndex;
                                            // In mode2 2 the highlight is limited to the first two
                                            // rows, and any nonzero menuIndex highlights row 1.
                                            if (mode2 == 2) {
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
                                            scene.drawHelpBar();
                                            scene.drawSoftkey(2, 1);
                                            if (menuPage == 0) {
                                                activePanel.drawText(scene.texts[50], 0, scene.texts[50].length(), screenWidth / 2, 42, 1);
                                                activePanel.drawText(scene.texts[53], 0, scene.texts[53].length(), screenWidth / 2, 62, 1);
                                                owner.label = "";
                                                owner.label = owner.label + scene.texts[72];
                                                owner.label += " ";
                                                owner.label += counter2;
                                                activePanel.drawText(label, 0, label.length(), screenWidth / 2, 82, 1);
                                                // The counter2 markers show only on row 2, and only
                                                // when bit 9 of optionBits is set and isPlaying(303)
                                                // is false. The left marker needs counter2 above 0
                                                // and the right one needs it below 5, so together
                                                // they show which way the value can still move
                                                // within 0..5.
                                                if (menuIndex == 2 && !owner.isPlaying(303) && (optionBits >> 9 & 1) == 1) {
                                                    if (counter2 > 0) {
                                                        drawMarkerRight(10, 88);
                                                    }

                                                    if (counter2 < 5) {
                                                        drawMarkerLeft(screenWidth - 10 - 4, 88);
                                                    }
                                                }

                                                owner.label = "";
                                                owner.label = owner.label + scene.texts[68];
                                                owner.label += " ";
                                                if (owner.braking) {
                                                    owner.label += scene.texts[70];
                                                }
                                                else {
                                                    owner.label += scene.texts[69];
                                                }

                                                activePanel.drawText(label, 0, label.length(), screenWidth / 2, 102, 1);
                                                // braking has only two values, so both markers
                                                // always show on row 3 when bit 9 is set.
                                                if (menuIndex == 3 && (optionBits >> 9 & 1) == 1) {
                                                    drawMarkerRight(10, 108);
                                                    drawMarkerLeft(screenWidth - 10 - 4, 108);
                                                }

                                                activePanel.drawText(scene.texts[9], 0, scene.texts[9].length(), screenWidth / 2, 122, 1);
                                                activePanel.drawText(scene.texts[51], 0, scene.texts[51].length(), screenWidth / 2, 142, 1);
                                                // Soft key 0 is left out while row 2 or row 3 is
                                                // selected.
                                                if (menuIndex != 2 && menuIndex != 3) {
                                                    scene.drawSoftkey(0, 0);
                                                }
                                            }
                                            else if (menuPage == 1) {
                                                activePanel.drawText(scene.texts[36], 0, scene.texts[36].length(), screenWidth / 2, 42, 1);
                                                activePanel.drawText(scene.texts[38], 0, scene.texts[38].length(), screenWidth / 2, 62, 1);
                                                activePanel.drawText(scene.texts[23], 0, scene.texts[23].length(), screenWidth / 2, 82, 1);
                                                scene.drawSoftkey(0, 0);
                                            }
                                        }

                                        // On this page actionPending follows waitCount. It stays
                                        // set while segment 298 is drawn centered over the menu
                                        // and is cleared as soon as waitCount is 0.
                                        if (waitCount != 0) {
                                            drawSegmentAt(298, screenWidth - getSegmentIndex(298) >> 1, height - getSegmentStart(298) >> 1);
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
                                    GameSession scene = owner.hudScene2;
                                    int resultIndex;
                                    // Variants 1..3 map to texts 74..76; any other value uses 77.
                                    switch(variant) {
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

                                    fillRectColored(0, 0, screenWidth, height, 0);
                                    scene.drawHelpBar();
                                    scene.drawSoftkey(0, 0);
                                    drawSegmentAt(180, screenWidth - getSegmentIndex(180), 0);
                                    int centerX = screenWidth >> 1;
                                    backPanel.drawWrappedText(scene.texts[189], 0, scene.texts[189].length(), screenWidth, screenWidth - 2, getSegmentStart(180) >> 1, 6, 0, -1, -1);
                                    int top = getSegmentStart(180) + 5;
                                    if (controller.penalty <= 0) {
                                        int row = controller.row;
                                        int col = controller.col;
                                        // Measure both columns so the result table can be centered.
                                        int labelWidth = owner.hud.measureText(scene.texts[117], 0, scene.texts[117].length());
                                        // Negative widths are raised to 0, so the following
                                        // Math.max comparisons start from a non-negative value.
                                        if (labelWidth <= 0) {
                                            labelWidth = 0;
                                        }

                                        int valueWidth = owner.hud.measureText(scene.texts[resultIndex], 0, scene.texts[resultIndex].length());
                                        if (valueWidth <= 0) {
                                            valueWidth = 0;
                                        }

                                        labelWidth = Math.max(labelWidth, owner.hud.measureText(scene.texts[118], 0, scene.texts[118].length()));
                                        formatTime(elapsed - 4000);
                                        valueWidth = Math.max(valueWidth, owner.hud.measureText(owner.label, 0, owner.label.length()));
                                        // The score and amount rows are measured only when the
                                        // cell has a nonzero amount, which matches the rows drawn
                                        // below.
                                        if (font.spriteSet.cells[row][col].amount != 0) {
                                            labelWidth = Math.max(labelWidth, owner.hud.measureText(scene.texts[119], 0, scene.texts[119].length()));
                                            owner.label = "";
                                            owner.label = owner.label + actors[0].score;
                                            valueWidth = Math.max(valueWidth, owner.hud.measureText(owner.label, 0, owner.label.length()));
                                            labelWidth = Math.max(labelWidth, owner.hud.measureText(scene.texts[120], 0, scene.texts[120].length()));
                                            owner.label = "";
                                            owner.label += font.spriteSet.cells[row][col].amount;
                                            valueWidth = Math.max(valueWidth, owner.hud.measureText(owner.label, 0, owner.label.length()));
                                        }

                                        int columnWidth;
                                        // While controller.done is false, an extra row labelled
                                        // texts[123] is drawn. Its value is texts[121] in altMode
                                        // and texts[122] otherwise, and the value column is
                                        // widened to fit it.
                                        if (!controller.done) {
                                            labelWidth = Math.max(labelWidth, owner.hud.measureText(scene.texts[123], 0, scene.texts[123].length()));
                                            if (!altMode) {
                                                columnWidth = Math.max(owner.hud.measureText(scene.texts[122], 0, scene.texts[122].length()), valueWidth);
                                            }
                                            else {
                                                columnWidth = Math.max(owner.hud.measureText(scene.texts[121], 0, scene.texts[121].length()), valueWidth);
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
                                        hud.drawText(scene.texts[117], 0, scene.texts[117].length(), labelRight, top, 2);
                                        hud.drawText(scene.texts[resultIndex], 0, scene.texts[resultIndex].length(), valueLeft, top, 0);
                                        hud.drawText(scene.texts[118], 0, scene.texts[118].length(), labelRight, timeY, 2);
                                        // The measuring pass replaced owner.label with the score
                                        // and amount strings, so formatTime runs again here before
                                        // owner.label is drawn as the time value. Its argument,
                                        // elapsed - 4000, must stay the same as in the measuring
                                        // pass so the drawn text matches the measured width.
                                        formatTime(elapsed - 4000);
                                        hud.drawText(owner.label, 0, owner.label.length(), valueLeft, timeY, 0);
                                        if (font.spriteSet.cells[row][col].amount != 0) {
                                            hud.drawText(scene.texts[119], 0, scene.texts[119].length(), labelRight, rowY, 2);
                                            owner.label = "";
                                            owner.label = owner.label + actors[0].score;
                                            hud.drawText(owner.label, 0, owner.label.length(), valueLeft, rowY, 0);
                                            int targetY = rowY + 16;
                                            rowY = targetY + 16;
                                            hud.drawText(scene.texts[120], 0, scene.texts[120].length(), labelRight, targetY, 2);
                                            owner.label = "";
                                            owner.label += font.spriteSet.cells[row][col].amount;
                                            hud.drawText(owner.label, 0, owner.label.length(), valueLeft, targetY, 0);
                                        }

                                        if (!controller.done) {
                                            hud.drawText(scene.texts[123], 0, scene.texts[123].length(), labelRight, rowY, 2);
                                            if (altMode) {
                                                hud.drawText(scene.texts[121], 0, scene.texts[121].length(), valueLeft, rowY, 0);
                                            }
                                            else {
                                                hud.drawText(scene.texts[122], 0, scene.texts[122].length(), valueLeft, rowY, 0);
                                            }

                                            int textY = rowY + 16 + 5;
                                            // In variant 1 the target counts as met when there is
                                            // no amount or when the first actor's score reaches
                                            // it. Then texts[147] shows while font.hasPending is
                                            // set, and otherwise texts[116] shows if
                                            // controller.hasBonus is set. In every other case
                                            // texts[124] is shown.
                                            if (variant == 1 && (font.spriteSet.cells[row][col].amount == 0 || actors[0].score >= font.spriteSet.cells[row][col].amount)) {
                                                if (!font.hasPending) {
                                                    if (controller.hasBonus) {
                                                        textY = menuState2.drawWrappedText(scene.texts[116], 0, scene.texts[116].length(), screenWidth, centerX, textY, 1, 0, -1, -1);
                                                    }
                                                }
                                                else {
                                                    textY = menuState2.drawWrappedText(scene.texts[147], 0, scene.texts[147].length(), screenWidth, centerX, textY, 1, 0, -1, -1);
                                                }
                                            }
                                            else {
                                                textY = menuState2.drawWrappedText(scene.texts[124], 0, scene.texts[124].length(), screenWidth, centerX, textY, 1, 0, -1, -1);
                                            }

                                            textY += 5;
                                            if (altMode) {
                                                if (controller.hasBoost) {
                                                    // controller.level is used 1-based here. A level of
                                                    // 0 would index -1, and the resulting exception is
                                                    // caught below, which ends the frame's drawing. Both
                                                    // this entry and variantIndex below are offsets into
                                                    // texts from 150.
                                                    int boostIndex = font.spriteSet.cells[row][col].levels[controller.level - 1] + 150;
                                                    owner.label = "";
                                                    owner.label += scene.texts[boostIndex];
                                                    owner.label += " ";
                                                    owner.label += scene.texts[187];
                                                    menuState2.drawWrappedText(label, 0, label.length(), screenWidth, centerX, textY, 1, 0, -1, -1);
                                                }
                                            }
                                            else {
                                                owner.label = "";
                                                owner.label += scene.texts[150 + controller.variantIndex];
                                                owner.label += " ";
                                                owner.label += scene.texts[188];
                                                menuState2.drawWrappedText(label, 0, label.length(), screenWidth, centerX, textY, 1, 0, -1, -1);
                                            }
                                        }
                                    }
                                    else if (mode != 5) {
                                        int textY = menuState2.drawWrappedText(scene.texts[115], 0, scene.texts[115].length(), screenWidth, centerX, top, 1, 0, -1, -1) + 5;
                                        if (!controller.done) {
                                            if (!font.hasPending) {
                                                if (controller.hasBonus) {
                                                    menuState2.drawWrappedText(scene.texts[116], 0, scene.texts[116].length(), screenWidth, centerX, textY, 1, 0, -1, -1);
                                                }
                                            }
                                            else {
                                                menuState2.drawWrappedText(scene.texts[147], 0, scene.texts[147].length(), screenWidth, centerX, textY, 1, 0, -1, -1);
                                            }
                                        }
                                    }
                                    else {
                                        int textY = menuState2.drawWrappedText(scene.texts[66], 0, scene.texts[66].length(), screenWidth, centerX, top, 1, 0, -1, -1) + 5;
                                        if (!controller.done) {
                                            menuState2.drawWrappedText(scene.texts[114], 0, scene.texts[114].length(), screenWidth, centerX, textY, 1, 0, -1, -1);
                                        }
                                    }
                                    break;
                                 }
                                 case 7:
                                    // Mode 7 draws nothing while overlayTimer is 0 or negative,
                                    // apart from the overlays.
                                    if (overlayTimer > 0) {
                                        hudScene.reset();
                                        owner.paintFrame();
                                        GameSession scene = owner.hudScene2;
                                        scene.drawHelpBar();
                                        scene.drawSoftkey(7, 0);
                                        scene.drawSoftkey(105, 1);
                                    }
                                    break;
                                 default:
                                    break;
                                }
                            }
                        }
                        else if ((cursor2 & 4096) != 0) {
                            owner.font.paint();
                        }
                        else if ((cursor2 & 16384) != 0) {
                            GameSession state = owner.gameState;
                            GameSession scene = state.engine.hudScene2;
                            // Only language values from 1 to 2999 draw this flow, and it always
                            // draws through state.engine rather than this canvas.
                            if (state.language < 3000 && state.language > 0) {
                                state.engine.setTint(0, 0, state.engine.screenWidth, state.engine.height);
                                state.engine.fillRectColored(0, 0, state.engine.screenWidth, state.engine.height, 16777215);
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
                                    state.engine.drawSegmentAt(298, state.engine.screenWidth - state.engine.getSegmentIndex(298) >> 1, state.engine.height - state.engine.getSegmentStart(298) >> 1);
                                    // Step 0 is drawn for exactly one painted frame before it
                                    // moves on to 1. Step 1 stays until nearestIndex changes.
                                    if (state.nearestIndex == 0) {
                                        ++state.nearestIndex;
                                    }
                                    break;
                                 case 2:
                                    state.engine.drawSegmentAt(262, state.engine.screenWidth - state.engine.getSegmentIndex(262) >> 1, state.engine.height - state.engine.getSegmentStart(262) >> 1);
                                    break;
                                 case 3: {
                                    state.engine.fillRectColored(0, 0, state.engine.screenWidth, state.engine.height, 0);
                                    int centerX = state.engine.screenWidth >> 1;
                                    // Each language row is 34 pixels tall starting at y 13, which
                                    // matches the names drawn at 17, 51, 85, 119 and 153, so
                                    // position must be 0..4. Position 2 fills from y 81, behind
                                    // "Italiano".
                                    state.engine.fillRectColored(4, 13 + state.position * 34, state.engine.screenWidth - 4, 34, 8429708);
                                    state.engine.menuState2.drawText("English", 0, "English".length(), centerX, 17, 1);
                                    state.engine.menuState2.drawText(state.engine.decodeText("Fran\u00e7ais"), 0, state.engine.decodeText("Fran\u00e7ais").length(), centerX, 51, 1);
                                    state.engine.menuState2.drawText("Italiano", 0, "Italiano".length(), centerX, 85, 1);
                                    state.engine.menuState2.drawText("Deutsch", 0, "Deutsch".length(), centerX, 119, 1);
                                    state.engine.menuState2.drawText(state.engine.decodeText("Espa\u00f1ol"), 0, state.engine.decodeText("Espa\u00f1ol").length(), centerX, 153, 1);
                                    state.engine.drawSegmentAt(280, 0, state.engine.height - state.engine.getSegmentStart(280));
                                    break;
                                 }
                                 case 4:
                                    if (state.engine.dirty) {
                                        // dirty is cleared before saveSettings runs. The save
                                        // therefore happens once per change even though this step
                                        // is painted repeatedly, and a save that throws is not
                                        // attempted again.
                                        state.engine.dirty = false;
                                        state.engine.saveSettings();
                                    }

                                    state.engine.fillRectColored(0, 0, state.engine.screenWidth, state.engine.height, 0);
                                    state.engine.menuState2.drawWrappedText(scene.texts[80], 0, scene.texts[80].length(), state.engine.screenWidth - 16, state.engine.screenWidth / 2, state.engine.height / 3, 1, 0, -1, -1);
                                    scene.drawHelpBar();
                                    scene.drawSoftkey(0, 0);
                                    break;
                                 case 5: {
                                    state.engine.fillRectColored(0, 0, state.engine.screenWidth, state.engine.height, 0);
                                    // The countdown comes from elapsed in milliseconds. Elapsed 0
                                    // gives 11, 500 gives 10 and 9999 gives 1. Elapsed 10500 also
                                    // gives 1, because integer division truncates toward zero, and
                                    // 11000 gives 0.
                                    int seconds = (10000 - state.elapsed) / 1000 + 1;
                                    boolean hasCounter;
                                    if (state.engine.counter2 > 0) {
                                        hasCounter = true;
                                    }
                                    else {
                                        hasCounter = false;
                                    }

                                    state.engine.label = "";
                                    if (!hasCounter) {
                                        if (seconds == 1) {
                                            state.engine.label = state.engine.label + scene.texts[190];
                                        }
                                        else {
                                            state.engine.label = state.engine.label + scene.texts[192];
                                        }
                                    }
                                    else if (seconds != 1) {
                                        state.engine.label = state.engine.label + scene.texts[193];
                                    }
                                    else {
                                        state.engine.label = state.engine.label + scene.texts[191];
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

                                    state.engine.menuState2.drawWrappedText(state.engine.label, 0, state.engine.label.length(), state.engine.screenWidth - 16, state.engine.screenWidth / 2, state.engine.height / 3, 1, 0, -1, -1);
                                    scene.drawHelpBar();
                                    scene.drawSoftkey(0, 0);
                                    scene.drawSoftkey(1, 1);
                                    break;
                                 }
                                 case 7:
                                    state.engine.drawSegmentAt(274, state.engine.screenWidth - state.engine.getSegmentIndex(274) >> 1, state.engine.height - state.engine.getSegmentStart(274) >> 1);
                                    // Steps 7 and 8 draw segment 274 or 268 centered, with
                                    // texts[73] placed at three quarters of the height.
                                    state.engine.menuState2.drawWrappedText(scene.texts[73], 0, scene.texts[73].length(), state.engine.screenWidth - 16, state.engine.screenWidth >> 1, state.engine.height - (state.engine.height >> 2), 1, 0, -1, -1);
                                    break;
                                 case 8:
                                    state.engine.drawSegmentAt(268, state.engine.screenWidth - state.engine.getSegmentIndex(268) >> 1, state.engine.height - state.engine.getSegmentStart(268) >> 1);
                                    state.engine.menuState2.drawWrappedText(scene.texts[73], 0, scene.texts[73].length(), state.engine.screenWidth - 16, state.engine.screenWidth >> 1, state.engine.height - (state.engine.height >> 2), 1, 0, -1, -1);
                                    break;
                                 default:
                                    break;
                                }
                            }
                        }

                        if (active2) {
                            elapsedTime = System.currentTimeMillis();
                            frameBudget = elapsedTime - lastFrameMillis;
                            // frameBudget is the time in milliseconds since the last frame-rate
                            // overlay. It is raised to 1 so the division is never by zero; for
                            // example, 40 ms gives 25. lastFrameMillis only moves while active2 is
                            // set, so the first figure after switching it on covers the whole time
                            // it was off.
                            if (frameBudget <= 0L) {
                                frameBudget = 1L;
                            }

                            int fps = (int)(1000L / frameBudget);
                            owner.label = "" + fps;
                            menuState2.drawText(label, 0, label.length(), screenWidth >> 1, height, 9);
                            // The time is read again after drawing, so the time spent drawing the
                            // text counts toward the next frame's figure.
                            lastFrameMillis = System.currentTimeMillis();
                        }

                        // flags bit 128 shows frameCount at three quarters of the width.
                        if ((flags & 128) != 0) {
                            owner.label = "" + frameCount;
                            menuState2.drawText(label, 0, label.length(), (screenWidth >> 1) + (screenWidth >> 2), height, 9);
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
                            graphics.setClip(0, 0, screenWidth, height);
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, screenWidth, 50);
                            graphics.setColor(255, 255, 255);
                            long totalMemory = Runtime.getRuntime().totalMemory();
                            String prefix = "";
                            long freeMemory = Runtime.getRuntime().freeMemory();
                            // Anchor 24 is Graphics.TOP | Graphics.RIGHT, so both lines are
                            // right-aligned 10 pixels from the right edge inside the 50-pixel
                            // strip.
                            graphics.drawString("TotalMem: " + String.valueOf(totalMemory), screenWidth - 10, 10, 24);
                            if (debugMode) {
                                prefix = "" + "D";
                            }

                            if ((flags & 64) != 0) {
                                prefix = prefix + "G";
                            }

                            String usedLabel = prefix + " UsedMem: ";
                            // Used memory is totalMemory minus freeMemory, and both are read
                            // before any text is drawn.
                            graphics.drawString(usedLabel + String.valueOf(totalMemory - freeMemory), screenWidth - 10, 30, 24);
                        }
                    }
                    catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }

            // graphics is reset after every drawn frame, including one ended by an exception.
            graphics = null;
        }
    }

}
