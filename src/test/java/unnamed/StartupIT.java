/*
 * Takes a first launch in a fresh home through each startup step, pressing one key per step and
 * checking the state that key changes. Steps 3 to 5 (questions) are awaited with true, the logos 7
 * and 8 with false; then the menu screen's introStep goes from 11 (title) to 12.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** From the MIDlet's start to the menu's title screen, answering each startup step with keys. */
public class StartupIT {

    @Test
    public void firstStartGoesThroughEveryStepToTheTitleScreen() throws Exception {
        final GameDriver game = GameDriver.start(GameDriver.freshHome("startup"));

        game.awaitStartupStep(3, true, 15000);                       // language choice
        game.press(GameDriver.DOWN);
        assertEquals("down moves the language choice", 1, game.getInt("startupSession.position"));
        game.press(GameDriver.FIRE);

        game.awaitStartupStep(4, true, 3000);                        // first-launch notice
        game.press(GameDriver.FIRE);

        game.awaitStartupStep(5, true, 3000);                        // sound on or off
        game.press(GameDriver.LEFT_SOFT);
        assertTrue("left soft turns the sound on", game.getBool("soundOn"));

        game.awaitStartupStep(7, false, 3000);                        // logos, skipped with FIRE
        game.press(GameDriver.FIRE);
        game.awaitStartupStep(8, false, 3000);
        game.press(GameDriver.FIRE);

        game.awaitScreen(0x1000, 5000);
        game.await("the title screen", 5000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt("menuScreen.introStep") == 11;
            }
        });
        assertTrue("the menu music plays", game.getBool("menuScreen.musicStarted"));
        // Waits until the title screen takes keys, so FIRE is not lost.
        game.awaitInput();
        game.press(GameDriver.FIRE);
        // Read straight after the press, so the step must change at once.
        assertEquals("FIRE leaves the title screen for the menu", 12, game.getInt("menuScreen.introStep"));
    }
}
