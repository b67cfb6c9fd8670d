/*
 * Drives one race from a fresh home to its results using the shared helpers: StartupSteps reaches
 * the menu, RaceSteps starts cup 0, course 0 and later steers. Accelerate stays held throughout,
 * and a polling loop re-picks the steering key about every 30 ms while mode is 1 (driving). The
 * lap counter is checked on every poll, and the final lap count, scenery cell count, place, time
 * and opponents' laps are checked once the loop ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A race (cup 0, course 0: three laps against three opponents) driven with keys from the start to
 * the finish: accelerate held, left and right steering along the course's path.
 */
public class RaceDrivingIT {

    @Test
    public void aRaceIsDrivenToItsFinish() throws Exception {
        final GameDriver game = GameDriver.start(GameDriver.freshHome("race-driving"));
        StartupSteps.toMenu(game);
        RaceSteps.start(game, 0, 0);
        assertEquals("race type", 0, game.getInt("controller.raceType"));
        assertEquals("opponents", 3, game.getInt("controller.opponentCount"));
        // Read now to compare after the race, showing that driving leaves the scenery grid as
        // loaded.
        int cells = game.getInt("cellCount");

        // The start is held until the countdown ends, accelerate or not; 0 cycles the camera view.
        game.hold(GameDriver.UP);
        int view = game.getInt("cameraView");
        game.press('0');
        // The view wraps after three: from view 2 one press gives (2 + 1) % 3 = 0.
        assertEquals("camera view", (view + 1) % 3, game.getInt("cameraView"));
        game.await("the countdown's last second", 5000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt("elapsed") > 3000;
            }
        });
        // Elapsed above 3000 ms with accelerate held since before the countdown, yet speed 0,
        // shows the start is still held.
        assertEquals("speed before the start", 0, game.getInt("actors.0.speed"));

        int steer = 0;
        int lap = 0;
        long end = System.currentTimeMillis() + 60000;
        while (game.getInt("mode") == 1) {
            assertTrue("the race ends within a minute", System.currentTimeMillis() < end);
            int laps = game.getInt("actors.0.lapCount");
            // Polling every 30 ms or so, a counter that skips a lap or goes back fails here.
            assertTrue("laps are counted one by one", laps == lap || laps == lap + 1);
            lap = laps;
            steer = RaceSteps.steerTowardsPath(game, steer);
            Thread.sleep(30);
        }
        // The loop ends when mode leaves 1, which must come with the third lap counted.
        assertEquals("laps driven", 3, game.getInt("actors.0.lapCount"));
        assertEquals("scenery grid cells, as loaded", cells, game.getInt("cellCount"));
        assertTrue("finishing place", game.getInt("actors.0.finishPlace") > 0);
        assertTrue("race time", game.getInt("actors.0.finishTime") > 0);
        assertTrue("the opponents drove laps", game.getInt("actors.1.lapCount") > 0
                && game.getInt("actors.2.lapCount") > 0 && game.getInt("actors.3.lapCount") > 0);
        // Mode 4 is the results screen, reached only after the outro.
        game.await("the results after the outro", 6000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt("mode") == 4;
            }
        });
    }
}
