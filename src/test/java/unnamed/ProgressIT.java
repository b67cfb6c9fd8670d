package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * Career results and the saved profile (RMS store FFL_profile): a won race keeps its time as the
 * course's record, opens the next course and wins the car at stake, all read back by a new start;
 * a lost pink slip takes the player's car; reset progress empties the profile.
 */
public class ProgressIT {

    /**
     * BACK is the right soft key, pressed here to step back out of the menus.
     */
    private static final int DOWN = GameDriver.DOWN, UP = GameDriver.UP, FIRE = GameDriver.FIRE,
            BACK = GameDriver.RIGHT_SOFT;

    /**
     * The results screen's setup (setState(4)) sets the mode first and restarts the screen's clock
     * before it saves, so the clock counting again from below 400 ms tells that the setup is done.
     */
    private static void awaitResults(final GameDriver game, long timeoutMs) throws Exception {
        game.await("the results", timeoutMs, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt("mode") == 4 && game.getInt("stateTime") < 400;
            }
        });
        game.awaitInput();
    }

    /** Accepts the results and waits for the menu to take keys. */
    private static void acceptResults(final GameDriver game) throws Exception {
        game.press(FIRE);
        game.await("the menu", 8000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // Bit 0x1000 of screenMode marks the menu screen; introStep 12 is its interactive
                // stage, as StartupSteps waits for.
                return (game.getInt("screenMode") & 0x1000) != 0 && game.getInt("menuScreen.introStep") == 12;
            }
        });
        game.awaitInput();
    }

    @Test
    public void aWonRaceIsKeptForANewStartALostPinkSlipTakesTheCarAndResetEmptiesIt() throws Exception {
        File home = GameDriver.freshHome("progress");
        final GameDriver game = GameDriver.start(home);
        StartupSteps.toMenu(game);

        // Career (its first visit shows a notice), cup 0, course 0, the player's car 0 and the
        // first car of the course's list (car 1) at stake.
        game.keys(new int[] {DOWN, FIRE, FIRE, FIRE, FIRE, FIRE});
        // The five keys above reach the car at stake; this FIRE accepts it and starts the race
        // loading.
        game.press(FIRE);
        RaceSteps.load(game);
        // Opponent 1 is the car whose unlocked flag is checked after the win and after the loss.
        assertTrue("a pink slip", game.getBool("controller.pinkSlipRace") && game.getInt("controller.pinkSlipOpponent") == 1);

        // Three laps, steered along the course's path with accelerate held.
        game.hold(UP);
        int steer = 0;
        long end = System.currentTimeMillis() + 60000;
        // No assertion here: the loop also stops after 60 s, and awaitResults then fails if the
        // race did not finish.
        while (game.getInt("mode") == 1 && System.currentTimeMillis() < end) {
            steer = RaceSteps.steerTowardsPath(game, steer);
            Thread.sleep(30);
        }
        game.release(UP);
        // Leaves no key held into the results screen.
        if (steer != 0) {
            game.release(steer);
        }
        awaitResults(game, 8000);
        assertEquals("first place", 1, game.getInt("racePosition"));
        int record = game.getInt("actors.0.finishTime");
        // The home is fresh, so this first finish becomes the record of cup 0, course 0.
        assertEquals("the race time is the course's record", record, ((int[][]) game.get("profile.bestTimes"))[0][0]);
        assertEquals("the next course opened", 1, ((int[][]) game.get("profile.openCourses"))[0][1]);
        assertEquals("the car at stake won", 1, ((int[]) game.get("profile.unlocked"))[1]);

        // Back in the menu on the cup's course list, the opened course highlighted; then exit.
        acceptResults(game);
        assertSame(game.get("menuScreen.firstCupMenu"), game.get("menuScreen.currentMenu"));
        // screenX 1 means course 1, the one just opened, is highlighted.
        assertEquals(1, game.getInt("menuScreen.currentMenu.screenX"));
        game.keys(new int[] {BACK, BACK, BACK});
        game.press(FIRE);
        game.await("the exit", 3000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getBool("finished");
            }
        });

        // A new start reads the profile at its step 1, before the sound question.
        final GameDriver again = GameDriver.start(home);
        // A later start begins at the sound question, and the profile is read at step 1, so by
        // step 5 it is loaded.
        again.awaitStartupStep(5, true, 15000);
        assertEquals("the record read back", record, ((int[][]) again.get("profile.bestTimes"))[0][0]);
        assertEquals("the opened course read back", 1, ((int[][]) again.get("profile.openCourses"))[0][1]);
        assertEquals("the car won read back", 1, ((int[]) again.get("profile.unlocked"))[1]);

        // Career, cup 0, course 0 (its record in the list), the player's car 1 and the car at stake.
        StartupSteps.fromSoundQuestion(again, GameDriver.LEFT_SOFT, 3000);
        // No notice this time: Career's notice shows only on its first visit.
        again.keys(new int[] {DOWN, FIRE, FIRE});
        assertEquals("the course shown", 0, again.getInt("menuScreen.selectedCol"));
        // RIGHT moves the car choice from car 0 to car 1, the car won above.
        again.keys(new int[] {FIRE, GameDriver.RIGHT, FIRE});
        again.press(FIRE);
        RaceSteps.load(again);
        assertEquals("the player's car", 1, again.getInt("controller.selectedCar"));

        // A lost pink slip: the player waits at the start while the car at stake (actor 1) drives
        // some path points ahead (the entry's keys move the player a little); then the code's own
        // table entry 14 ends the race with the places as they stand.
        again.await("the car at stake ahead", 12000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // A gap below -5 is taken to mean the car at stake is more than five path points
                // ahead.
                return again.getInt("actors.1.raceGap") < -5;
            }
        });
        int[][] sequences = (int[][]) again.get("cheatSequences");
        // '#' starts the code entry; entry 14 runs to its -1 terminator.
        again.press('#');
        for (int i = 0; sequences[14][i] != -1; i++) {
            again.press(CheatsIT.keyFor(sequences[14][i]));
        }
        awaitResults(again, 10000);
        assertTrue("not first", again.getInt("racePosition") > 1);
        assertEquals("the player's car lost", 0, ((int[]) again.get("profile.unlocked"))[1]);
        assertEquals("car 0 kept", 1, ((int[]) again.get("profile.unlocked"))[0]);

        // Options, reset progress, yes (the question starts on no): the profile is new again.
        acceptResults(again);
        // Two BACKs reach the main menu; DOWN, DOWN, FIRE opens options; DOWN, DOWN, FIRE asks to
        // reset; UP moves from no to yes.
        again.keys(new int[] {BACK, BACK, DOWN, DOWN, FIRE, DOWN, DOWN, FIRE, UP, FIRE});
        assertEquals("no record", 0, ((int[][]) again.get("profile.bestTimes"))[0][0]);
        assertEquals("course 1 shut", 0, ((int[][]) again.get("profile.openCourses"))[0][1]);
    }
}
