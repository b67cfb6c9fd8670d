package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The race's pause menu (mode 3): the MIDlet's pause opens it and stops the race, and its resume
 * goes on there; the left soft key opens it in the race and in the clip; its items resume, set the
 * volume and units, show help, and restart and quit, each through its confirmation.
 */
public class PauseIT {

    private static final int FIRE = GameDriver.FIRE, UP = GameDriver.UP, DOWN = GameDriver.DOWN;

    /** Waits until the field at path holds value (a key's action runs in a later frame). */
    private static void expect(final GameDriver game, final String path, final int value) throws Exception {
        game.await(path + " " + value, 5000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt(path) == value;
            }
        });
    }

    private static void keys(GameDriver game, int[] keys) throws Exception {
        for (int k = 0; k < keys.length; k++) {
            game.awaitInput();
            game.press(keys[k]);
        }
    }

    @Test
    public void aPausedRaceResumesItsItemsWorkAndItQuitsThroughTheConfirmation() throws Exception {
        final GameDriver game = GameDriver.start(GameDriver.freshHome("pause"));
        StartupSteps.toMenu(game);
        RaceSteps.start(game, 0, 0);
        game.await("the race clock", 2000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt("elapsed") > 500;
            }
        });

        // The MIDlet's pause opens the pause menu over the race, stops the music and the loop.
        game.pauseApp();
        expect(game, "mode", 3);
        expect(game, "previousMode", 1);
        assertFalse("music", game.getBool("soundSession.musicPlaying"));
        final int frames = game.getInt("frameCount");
        int time = game.getInt("elapsed");
        Thread.sleep(300);
        assertEquals("frames while paused", frames, game.getInt("frameCount"));

        // Its resume goes on in the pause menu; resume there drives on from the same time.
        game.startApp();
        game.await("frames again", 2000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt("frameCount") > frames;
            }
        });
        expect(game, "mode", 3);
        keys(game, new int[] {FIRE});
        expect(game, "mode", 1);
        final int resumedAt = game.getInt("elapsed");
        assertTrue("the race clock went on from " + time + ", not " + resumedAt, resumedAt >= time && resumedAt < time + 500);
        game.await("the race clock", 2000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt("elapsed") > resumedAt;
            }
        });

        // Items 2 and 3: right turns the volume up, left toggles the units.
        int volume = game.getInt("volume");
        boolean units = game.getBool("useMph");
        keys(game, new int[] {GameDriver.LEFT_SOFT, DOWN, DOWN, GameDriver.RIGHT, DOWN, GameDriver.LEFT});
        assertEquals("volume", volume + 1, game.getInt("volume"));
        assertTrue("units", units != game.getBool("useMph"));

        // Help (item 4) opens page 1, whose first item shows a text; back closes it; its last item
        // returns to page 0.
        keys(game, new int[] {DOWN, FIRE, FIRE});
        expect(game, "menuScreen.state", 1);
        keys(game, new int[] {GameDriver.RIGHT_SOFT, UP, FIRE});
        expect(game, "menuPage", 0);
        expect(game, "menuIndex", 4);

        // Back on page 0 resumes the race.
        keys(game, new int[] {GameDriver.RIGHT_SOFT});
        expect(game, "mode", 1);

        // Restart (item 1): no keeps the menu, yes reloads from step 5 to the start key.
        keys(game, new int[] {GameDriver.LEFT_SOFT, DOWN, FIRE});
        expect(game, "menuScreen.state", 7);
        keys(game, new int[] {FIRE});
        expect(game, "menuScreen.state", 0);
        expect(game, "menuIndex", 1);
        keys(game, new int[] {FIRE, UP, FIRE});
        expect(game, "mode", 2);
        assertTrue("reloads from step 5", game.getInt("loadStep") >= 5);
        game.await("loading step 15", 10000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt("mode") == 2 && game.getInt("loadStep") == 15;
            }
        });
        keys(game, new int[] {FIRE, FIRE});
        expect(game, "mode", 7);

        // In the clip, quit: left soft key, up to the last item, accept, up from no to yes, accept.
        keys(game, new int[] {GameDriver.LEFT_SOFT, UP, FIRE});
        expect(game, "previousMode", 7);
        expect(game, "menuScreen.state", 6);
        keys(game, new int[] {UP, FIRE});
        game.awaitScreen(0x1000, 5000);
    }
}
