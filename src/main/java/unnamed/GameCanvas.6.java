package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that paints the race view and overlays the HUD on top of the 3D scene each frame.
 */
public final class GameCanvas extends Canvas implements Runnable {
        static Graphics graphics;

        private int frameCounter;
        private GameSession hudScene;
        private GameCanvas owner;

        private static final Object lock;
        MenuScreen menuScreen;
        int mode;
        int elapsed;
        int cursor;
        byte[][] tileData;
        int screenWidth;
        int height;
        boolean loaded;
        boolean loaded2;
        int counter2;
        boolean dirty;
        boolean braking;
        boolean enabled;
        int idleTicks;
        boolean muted;
        int flags;
        int imageCount2;
        int cursor2;
        boolean cutsceneOn;
        boolean dirty2;
        GameSession hud;
        GameSession font;
        GameSession panelC;
        GameSession backPanel;
        GameSession hudScene2;
        SceneRenderer audio;
        int countE;
        int countF;
        String messageText;
        int angle;
        int countH;
        String label;
        RaceTrack controller;
        RaceCar[] actors;
        RaceCar[] enemies;
        short[] boneIndices;
        short[] boneWeights;

        private static byte[] fileIdentifier = new byte[]{-85, 74, 83, 82, 49, 56, 52, -69,
                13, 10, 26, 10};

        private static byte[] codeBytes = new byte[]{-1, 23, 23, 23, 23, 24, 23, 23, 23, 24, 23,
                26, 24, 23, 24, 24, 24, 25, 24, 23, 23, 23, 9, -1, 25, 23, 23};

        /**
         * Paints the race view and the HUD.
         */
        private void paintFrame() {
                // Draw the 3D scene
                setTint(0, 29, this.screenWidth, height - 29 - 14);
                owner.audio.drawHorizon();
                graphics.setClip(0, 29, this.screenWidth, height - 29 - 14);
                owner.audio.beginFrame();
                owner.audio.scrollTextures();
                owner.audio.drawVisibleSprites();
                owner.audio.cullSprites();

                // Draw the selected car's model enlarged
                if (controller.pitStop) {
                        // controller.startX is used as an actor index, and an eliminated car there
                        // is not drawn.
                        int index = controller.startX;
                        if (!actors[index].eliminated) {
                                CarView carView = actors[index].renderer;
                                int posX = actors[index].posX;
                                int posY = actors[index].height;
                                int posZ = actors[index].posZ;
                                float tx, ty, tz;
                                carView.transform.setIdentity();
                                // Positions are fixed point with 8 fractional bits; multiplying by
                                // 1/256 turns them into float units. For example, posX 512 gives
                                // 2.0. The extra 152 lifts the model by 152/256 before the 1.5x
                                // scale.
                                tx = (float)(posX + carView.session.offsets[13][0]) * 0.00390625F;
                                ty = (float)(posY + carView.session.offsets[13][1] + 152) * 0.00390625F;
                                tz = (float)(posZ + carView.session.offsets[13][2]) * 0.00390625F;
                                carView.transform.postTranslate(tx, ty, tz);
                                carView.transform.postScale(1.5F, 1.5F, 1.5F);
                                carView.scene.sceneRenderer.graphics3D.render(carView.model.mesh, carView.transform);
                        }
                }

                // Draw the other cars; the drawing order depends on the player's state
                if (!actors[0].spunOut) {
                        // The other cars are drawn far-to-near or near-to-far depending on
                        // spunOut, so overlap order follows the player's state. Entries flagged
                        // isPlayer are skipped because actors[0] is drawn last, on top.
                        for (int ci = 9; ci > -1; ci--) {
                                if (!enemies[ci].isPlayer) {
                                        enemies[ci].render();
                                }
                        }
                } else {
                        for (int ci = 0; ci < 10; ci++) {
                                if (!enemies[ci].isPlayer) {
                                        enemies[ci].render();
                                }
                        }
                }
                actors[0].render();
                owner.audio.endFrame();

                // Draw HUD
                GameSession session = hudScene;
                // Reset to the full screen before HUD drawing, since the scene pass left the
                // narrower rectangle.
                session.engine.setTint(0, 0, session.engine.screenWidth, session.engine.height);
                session.updateHud();

                // The race HUD appears only after the 4000 ms start sequence, and the countdown
                // only before it. At exactly 4000, neither block in this part draws.
                if(session.engine.elapsed > 4000)
                {
                    int hudWidth = session.engine.screenWidth;
                    int raceTime = session.engine.elapsed - 4000;
                    session.engine.formatTime(raceTime);
                    // The time is right-aligned using the width of a fixed template, so its x does
                    // not shift as the digits change.
                    int timeX = hudWidth - session.engine.font.measureText("00:00.00", 0, "00:00.00".length());
                    session.engine.font.drawText(session.engine.label, 0, session.engine.label.length(), timeX, 0, 0);
                    // The label is cleared so the speed text below is built from empty instead of
                    // being appended to the time.
                    session.engine.label = "";
                    if(session.engine.braking)
                    {
                        StringBuffer speedBuffer = new StringBuffer();
                        GameCanvas speedTarget = session.engine;
                        // The speed is scaled by 559/65536 here and by 900/65536 in the other
                        // branch, each with its own unit text. For example, speed 7282 shows 62
                        // here and 100 there. Math.abs keeps negative speeds unsigned.
                        speedTarget.label = speedBuffer.append(speedTarget.label).append(Math.abs((session.engine.actors[0].speed * 559) >> 16)).toString();
                        StringBuffer unitBuffer = new StringBuffer();
                        GameCanvas unitTarget = session.engine;
                        unitTarget.label = unitBuffer.append(unitTarget.label).append(session.engine.hudScene2.texts[70]).toString();
                    } else
                    {
                        StringBuffer speedBuffer = new StringBuffer();
                        GameCanvas speedTarget = session.engine;
                        speedTarget.label = speedBuffer.append(speedTarget.label).append(Math.abs((session.engine.actors[0].speed * 900) >> 16)).toString();
                        StringBuffer unitBuffer = new StringBuffer();
                        GameCanvas unitTarget = session.engine;
                        unitTarget.label = unitBuffer.append(unitTarget.label).append(session.engine.hudScene2.texts[69]).toString();
                    }
                    session.engine.font.drawText(session.engine.label, 0, session.engine.label.length(), session.engine.screenWidth - 4, 27, 10);
                    session.drawRacers();
                    // The gauge sits 4 px above the 14 px bottom bar, with its top found from
                    // segment 100's height.
                    int gaugeY = session.engine.height - session.engine.getSegmentStart(100) - 14 - 4;
                    if(session.engine.actors[0].phase == 1)
                    {
                        // This float fraction of the gauge width sets how much of segment 96 shows
                        // over frame 100. setTint narrows to fillWidth for that draw and is reset
                        // to full screen right after, so later HUD parts are not cut.
                        int fillWidth = (int)(((float)session.engine.actors[0].stateTimer / session.engine.actors[0].stateStart) * session.engine.getSegmentIndex(100));
                        session.engine.drawSegmentAt(100, 4, gaugeY);
                        session.engine.setTint(0, 0, fillWidth, session.engine.height);
                        session.engine.drawSegmentAt(96, 4, gaugeY);
                        session.engine.setTint(0, 0, session.engine.screenWidth, session.engine.height);
                    } else
                    if(session.engine.actors[0].phase == 2)
                    {
                        int fillWidth = (int)(((float)session.engine.actors[0].stateTimer / session.engine.actors[0].stateLimit) * session.engine.getSegmentIndex(100));
                        session.engine.drawSegmentAt(100, 4, gaugeY);
                        session.engine.setTint(0, 0, fillWidth, session.engine.height);
                        session.engine.drawSegmentAt(96, 4, gaugeY);
                        session.engine.setTint(0, 0, session.engine.screenWidth, session.engine.height);
                    } else
                    if(session.engine.actors[0].phase == 0)
                        if((session.engine.elapsed >> 6 & 1) == 0)
                            session.engine.drawSegmentAt(96, 4, gaugeY);
                        else
                            session.engine.drawSegmentAt(92, 4, gaugeY);
                    if(session.engine.controller.phase > 0)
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
                    if(session.engine.controller.turnType != 0)
                    {
                        if(session.engine.controller.turnType == 1)
                        {
                            session.drawPositionCounter(15, 0);
                            session.drawLapCounter(15, session.engine.font.getLineHeight() - 2);
                        } else
                        if(session.engine.controller.turnType == 2)
                        {
                            int centerX = session.engine.screenWidth >> 1;
                            int baseY = session.engine.height - 14 - 4;
                            int arcWidth = session.engine.getSegmentIndex(86);
                            int arcX = centerX - (arcWidth >> 1);
                            int arcHeight = session.engine.getSegmentStart(86);
                            int arcY = baseY - arcHeight;
                            session.engine.drawSegmentAt(86, arcX, arcY);
                            // Both ends are clamped to 0..180, so the marker stays on the half
                            // ellipse. The ellipse box is arcHeight << 1 tall so that its upper
                            // half matches segment 86. For example, angle 90 gives 93 and 86.
                            int startAngle = 180 - (session.engine.angle - 3);
                            int endAngle = 180 - (session.engine.angle + 4);
                            if(startAngle < 0)
                                startAngle = 0;
                            if(startAngle > 180)
                                startAngle = 180;
                            if(endAngle < 0)
                                endAngle = 0;
                            if(endAngle > 180)
                                endAngle = 180;
                            int slot = session.engine.countH;
                            // Integer division gives the last third the remainder. For example, a
                            // window of 10 gives arcTime 3 and thirds of 3, 3 and 4 ticks.
                            int arcTime = (session.engine.actors[0].sampleC[slot] - session.engine.actors[0].sampleB[slot]) / 3;
                            int blue = 0;
                            int green = 0;
                            int red = 0;
                            // Marker colour depends on which third of the slot's window the tick count is in
                            if(session.engine.actors[0].tickCount <= session.engine.actors[0].sampleB[slot] + (arcTime << 1))
                            {
                                if(session.engine.actors[0].tickCount <= session.engine.actors[0].sampleB[slot] + arcTime)
                                {
                                    if(session.engine.actors[0].tickCount <= session.engine.actors[0].sampleB[slot] + 0)
                                    {
                                        if(session.engine.actors[0].tickCount < session.engine.actors[0].sampleB[slot])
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
                            // From slot 4 on, the marker is always white, whatever the tick window
                            // says.
                            if(session.engine.countH >= 4)
                            {
                                green = 255;
                                blue = 255;
                                red = 255;
                            }
                            // The wider window (angle -3..+4) is filled with colour 0 first. The
                            // narrower coloured window (-1..+2) then goes on top, leaving a dark
                            // rim around the marker.
                            session.engine.fillArcShape(arcX, arcY, arcWidth, arcHeight << 1, startAngle, endAngle, 0);
                            startAngle = 180 - (session.engine.angle - 1);
                            endAngle = 180 - (session.engine.angle + 2);
                            if(startAngle < 0)
                                startAngle = 0;
                            if(startAngle > 180)
                                startAngle = 180;
                            if(endAngle < 0)
                                endAngle = 0;
                            if(endAngle > 180)
                                endAngle = 180;
                            session.engine.fillArcShape(arcX, arcY, arcWidth, arcHeight << 1, startAngle, endAngle, red << 16 | green << 8 | blue);
                            session.drawLapCounter(15, 0);
                            int padCenterX = session.engine.screenWidth >> 1;
                            int padBaseY = session.engine.height - 14 - 4;
                            int padHeight = session.engine.getSegmentStart(78);
                            int markerY = 0;
                            int padX = padCenterX - (session.engine.getSegmentIndex(78) >> 1);
                            int markerHalf = session.engine.getSegmentIndex(82) >> 1;
                            int midX = session.engine.screenWidth >> 1;
                            int padHalf = session.engine.getSegmentIndex(78) >> 1;
                            int padY = padBaseY - padHeight;
                            session.engine.drawSegmentAt(78, padX, padY);
                            int markerX = 0;
                            // countH 0..5 picks the marker spot on pad 78. Its parity picks the
                            // top or bottom edge, and countH / 2 picks the left, middle or right
                            // column. Any other value leaves markerX and markerY at 0.
                            switch(session.engine.countH)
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
                            switch(session.engine.countH)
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
                        session.drawLapCounter(15, 0);
                    }
                }
                // The hint is shown only in turn types 0 and 1, while passCount is positive, the
                // car is not boosting and speed is above 0.
                if(session.engine.controller.turnType == 0 || session.engine.controller.turnType == 1)
                    if(session.engine.actors[0].passCount > 0 && !session.engine.actors[0].wasBoosting && session.engine.actors[0].speed > 0)
                    {
                        String hint = session.engine.hudScene2.texts[67];
                        int margin = 20;
                        int wrapWidth = session.engine.screenWidth - margin;
                        int textX = session.engine.screenWidth >> 1;
                        int textY = session.engine.height >> 1;
                        session.engine.font.drawWrappedText(hint, 0, hint.length(), wrapWidth, textX, textY, 1, 0, -1, -1);
                    }
                session.engine.setTint(0, 0, session.engine.screenWidth, session.engine.height);
                if(session.engine.elapsed >= 4000)
                {
                    // countE is an expiry time on the elapsed clock. The message or segment stays
                    // until elapsed catches up.
                    if(session.engine.countE > session.engine.elapsed && session.engine.mode == 1)
                    {
                        if(session.engine.messageText != null)
                        {
                            session.engine.setTint(0, 0, session.engine.screenWidth, session.engine.height);
                            int messageWidth = session.engine.screenWidth - 16;
                            int messageX = session.engine.screenWidth >> 1;
                            int messageY = (session.engine.height >> 2) + 10;
                            session.engine.font.drawWrappedText(session.engine.messageText, 0, session.engine.messageText.length(), messageWidth, messageX, messageY, 1, 0, -1, -1);
                        } else
                        if(session.engine.countF != -1)
                        {
                            session.engine.setTint(0, 0, session.engine.screenWidth, session.engine.height);
                            session.engine.drawSegmentAt(session.engine.countF, (session.engine.screenWidth >> 1) - 68, (session.engine.height >> 1) - 20);
                        } else
                        {
                            // With nothing to show, the expiry is moved into the past, so the next
                            // frame takes the resetStatus path.
                            session.engine.countE = session.engine.elapsed - 1;
                        }
                    } else
                    if(session.engine.countE > 0)
                        session.engine.resetStatus();
                } else
                {
                    // Start countdown
                    int countdownX = session.engine.screenWidth - session.engine.getSegmentIndex(34) >> 1;
                    session.engine.drawSegmentAt(34, countdownX, 0);
                    if(!session.engine.controller.wrecked)
                    {
                        // Countdown segments: none up to 1000 ms, 38 up to 2000, 46 up to 3000,
                        // then 42. A wrecked controller shows 42 at once.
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
                    session.engine.font.drawText(session.engine.label, 0, session.engine.label.length(), session.engine.screenWidth - 68, session.engine.height - 68, 0);
                    session.engine.label = (new StringBuffer()).append("").append(session.engine.actors[0].posZ >> 8).toString();
                    session.engine.font.drawText(session.engine.label, 0, session.engine.label.length(), session.engine.screenWidth - 68, session.engine.height - 58, 0);
                    session.engine.label = (new StringBuffer()).append("").append(session.engine.actors[0].height >> 8).toString();
                    session.engine.font.drawText(session.engine.label, 0, session.engine.label.length(), session.engine.screenWidth - 68, session.engine.height - 48, 0);
                }
                session.engine.setTint(0, 0, session.engine.screenWidth, session.engine.height);
                session.engine.hudScene2.drawHelpBar();
                if(session.engine.mode == 1)
                    session.engine.hudScene2.drawSoftkey(7, 0);

            // Counts painted frames only; it does not depend on elapsed.
            frameCounter++;
        }

}
