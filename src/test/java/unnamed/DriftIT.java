package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A drift course (cup 0, course 1) driven with keys: drifts chained within two seconds of each other
 * raise the multiplier, and when the chain ends its points times the multiplier go to the score and
 * float up on the HUD.
 */
public class DriftIT {

    @Test
    public void aChainOfDriftsIsScoredWithItsMultiplier() throws Exception {
        final GameDriver game = GameDriver.start(GameDriver.freshHome("drift"));
        StartupSteps.toMenu(game);
        RaceSteps.start(game, 0, 1);
        assertEquals("race type", 1, game.getInt("controller.raceType"));

        // Flat out round the course, steering for the path, until a second drift joins the chain.
        game.hold(GameDriver.UP);
        int steer = 0;
        long end = System.currentTimeMillis() + 30000;
        while (game.getInt("actors.0.multiplier") < 2) {
            assertTrue("a chain of drifts within 30 s", System.currentTimeMillis() < end);
            steer = RaceSteps.steerTowardsPath(game, steer);
            Thread.sleep(30);
        }
        // A chain with one drift may already have scored; the new chain adds to that.
        final int before = game.getInt("actors.0.score");

        // Braking to a stop ends the chain two seconds after the last drift.
        if (steer != 0) {
            game.release(steer);
        }
        game.release(GameDriver.UP);
        game.hold(GameDriver.DOWN);
        int points = 0;
        end = System.currentTimeMillis() + 8000;
        while (true) {
            // The chain's points, read before the score, which the award sets first.
            int accumulated = game.getInt("actors.0.driftAccum");
            if (game.getInt("actors.0.score") != before) {
                break;
            }
            points = accumulated * 6553 >> 16;
            assertTrue("the chain's score within 8 s", System.currentTimeMillis() < end);
            Thread.sleep(30);
        }
        int multiplier = game.getInt("actors.0.multiplier");
        final long score = points * multiplier;
        assertTrue("the multiplier", multiplier >= 2);
        assertEquals("points times the multiplier", score, game.getInt("actors.0.score") - before);
        game.await("the HUD's popup of the score", 1000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return ((long[]) game.get("hudScene.popupScores"))[0] == score;
            }
        });
    }
}
