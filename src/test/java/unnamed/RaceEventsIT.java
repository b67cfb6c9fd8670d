package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A cop chase lost by standing still (busted, the results), then a drag race whose intro clip
 * plays to its end and leads into the race, where UP changes gear only in the shift window, at a
 * cost outside the tolerance, and FIRE fires the nitro.
 */
public class RaceEventsIT {

    private static void awaitValue(final GameDriver game, final String path, final String value, long timeoutMs)
            throws Exception {
        game.await(path + " " + value, timeoutMs, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // String.valueOf compares any value by its text; a null reads as "null".
                return value.equals(String.valueOf(game.get(path)));
            }
        });
    }

    /**
     * Presses UP once the needle reads from in the shift window and returns the shift score as the
     * gear changes; the score creeps back by 5 a frame, so it is read at once.
     */
    private static int shiftAt(final GameDriver game, final int from) throws Exception {
        final int stage = game.getInt("dragGear");
        game.await("the needle at " + from, 5000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getBool("inShiftWindow") && game.getInt("actors.0.gaugeValue") >= from;
            }
        });
        // The press runs on its own thread, so the loop below sees the gear change while the key
        // is still down and reads the score before it creeps back.
        new Thread() {
            public void run() {
                try {
                    game.press(GameDriver.UP);
                } catch (InterruptedException e) {
                    // the test is ending
                }
            }
        }.start();
        long end = System.currentTimeMillis() + 1000;
        // No sleep: the score is read on the first poll after the gear changes.
        while (game.getInt("dragGear") == stage) {
            assertTrue("UP in the shift window changes gear", System.currentTimeMillis() < end);
        }
        return game.getInt("shiftScore");
    }

    @Test
    public void aCopBustsAStillCarAndADragIsShiftedInItsWindow() throws Exception {
        final GameDriver game = GameDriver.start(GameDriver.freshHome("race-events"));
        StartupSteps.toMenu(game);

        // Cop chase (cup 0, course 3): a rolling start with no keys; the police car comes in two
        // path points behind the player, draws up, and after a second the countdown runs out.
        RaceSteps.start(game, 0, 3);
        // The police car starts out eliminated; "false" means it has come into the race.
        awaitValue(game, "decoyActors.0.eliminated", "false", 5000);
        assertTrue("the police car comes in behind",
                game.getInt("decoyActors.0.pathIndex") < game.getInt("actors.0.pathIndex"));
        // The countdown's message begins with text 186 of the message panel.
        final String busted = ((String[]) game.get("messagePanel.texts"))[186];
        game.await("the countdown", 10000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return String.valueOf(game.get("messageText")).startsWith(busted);
            }
        });
        // A busted chase ends in mode 5, not the results mode 4 of a finished race.
        awaitValue(game, "mode", "5", 6000);
        awaitValue(game, "controller.busted", "true", 1000);
        game.awaitInput();
        game.press(GameDriver.FIRE);
        game.awaitScreen(0x1000, 8000);
        awaitValue(game, "menuScreen.introStep", "12", 8000);
        game.awaitInput();

        // Drag race (cup 0, course 2): the intro clip plays to its end and the race starts.
        game.set("random", RaceSteps.randomRaceOn(0, 2));
        game.press(GameDriver.FIRE);
        RaceSteps.toIntro(game);
        int length = game.getInt("replayLength");
        // Allows the whole clip plus 2 s before driving must start.
        awaitValue(game, "mode", "1", length + 2000);
        assertEquals("the clip ran to its last frame", length - 1, game.getInt("replayFrame"));
        // Under 4 s shows the clock began after the clip, not while it played.
        assertTrue("the race clock starts", game.getInt("elapsed") < 4000);

        // UP in the shift window changes gear, and below the window (the needle drops with each
        // gear) it does not; a shift far below the window's top costs shift score, one within the
        // tolerance none.
        shiftAt(game, 0);
        game.press(GameDriver.UP);
        assertEquals("no gear change below the window", 1, game.getInt("dragGear"));
        // From 0 the shift comes at the window's low end, far below its top.
        int early = shiftAt(game, 0);
        assertTrue("an early shift costs score: " + early, early < 100);
        int stage = game.getInt("dragGear");
        int top = ((int[]) game.get("actors.0.bestShifts"))[stage];
        int tolerance = ((int[]) game.get("shiftTolerances"))[stage];
        // A needle no lower than top minus the tolerance scores the full 100.
        assertEquals("a shift within the tolerance", 100, shiftAt(game, top - tolerance));

        // The nitro, charged from the third gear on, fires with FIRE.
        awaitValue(game, "actors.0.nitroPhase", "0", 3000);
        game.press(GameDriver.FIRE);
        assertEquals("nitro", 1, game.getInt("actors.0.nitroPhase"));
        // Three shifts were made, so the car is in gear 3.
        assertEquals("the car's gear", 3, game.getInt("actors.0.gear"));
    }
}
