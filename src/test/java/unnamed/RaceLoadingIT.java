package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The random race from the main menu: a pause while it loads leaves for the menu, and a drift, a
 * drag and a cop course each load through every step to the briefing and start. (A race course
 * loads in RaceDrivingIT.)
 */
public class RaceLoadingIT {

    private static final int FIRE = GameDriver.FIRE, UP = GameDriver.UP;

    private static void awaitMenu(final GameDriver game) throws Exception {
        game.await("the menu", 5000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // Bit 0x1000 of screenMode marks the menu screen.
                return (game.getInt("screenMode") & 0x1000) != 0;
            }
        });
        game.awaitInput();
    }

    @Test
    public void aPauseLeavesTheLoadingAndEachEventTypeLoadsAndStarts() throws Exception {
        final GameDriver game = GameDriver.start(GameDriver.freshHome("race-loading"));
        StartupSteps.toMenu(game);

        // The MIDlet is paused and resumed within the first loading steps: loading stops, for the menu.
        game.set("random", RaceSteps.randomRaceOn(0, 0));
        // FIRE starts the race loading; the pause comes while it is still held.
        game.hold(FIRE);
        game.pauseApp();
        game.release(FIRE);
        game.startApp();
        awaitMenu(game);
        // Step 15 is where loading waits for a key, so below 15 loading stopped early.
        assertTrue("the race stopped loading", game.getInt("loadStep") < 15);

        // Cup 0 holds a drift (course 1), a drag (2) and a cop course (3) with one police car.
        int[][] events = {{1, 1, 0}, {2, 2, 0}, {3, 0, 1}};
        for (int i = 0; i < events.length; i++) {
            RaceSteps.start(game, 0, events[i][0]);
            assertEquals("race type", events[i][1], game.getInt("controller.raceType"));
            assertEquals("police cars", events[i][2], game.getInt("controller.copCount"));
            // Waits for the race clock to move, so the pause menu opens in a running race.
            final int time = game.getInt("elapsed");
            game.await("the race clock", 2000, new GameDriver.Condition() {
                public boolean holds() throws Exception {
                    return game.getInt("elapsed") > time;
                }
            });

            // Pause menu: up to its last item (quit), accept, up to yes, accept.
            int[] keys = {GameDriver.LEFT_SOFT, UP, FIRE, UP, FIRE};
            for (int k = 0; k < keys.length; k++) {
                game.awaitInput();
                game.press(keys[k]);
            }
            awaitMenu(game);
        }
    }
}
