package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/**
 * The main menu driven with keys: locked cups and courses stay shut, a volume change outlives an
 * exit and a new start, the About page shows the suite's attributes, and a career course leads into
 * the race loading screen.
 */
public class MenuIT {

    private static final int DOWN = GameDriver.DOWN, UP = GameDriver.UP, FIRE = GameDriver.FIRE,
            BACK = GameDriver.RIGHT_SOFT;

    @Test
    public void menuKeepsLockedCoursesShutSavesVolumeExitsAndStartsACareerRace() throws Exception {
        File home = GameDriver.freshHome("menu");
        final GameDriver game = GameDriver.start(home);
        StartupSteps.toMenu(game);

        // Career (main item 1): the first visit shows a notice over the cup list.
        game.keys(new int[] {DOWN, FIRE});
        assertEquals("the career notice", 5, game.getInt("menuScreen.state"));
        game.keys(new int[] {FIRE, DOWN, FIRE});
        assertSame("cup 2 is locked", game.get("menuScreen.cupMenu"), game.get("menuScreen.currentMenu"));
        game.keys(new int[] {UP, FIRE, DOWN, FIRE});
        assertSame("course 2 of cup 1 is locked", game.get("menuScreen.firstCupMenu"), game.get("menuScreen.currentMenu"));

        // Options (main item 3): right raises the volume, which is saved at once.
        game.keys(new int[] {BACK, BACK, DOWN, DOWN, FIRE});
        assertSame(game.get("menuScreen.optionsMenu"), game.get("menuScreen.currentMenu"));
        int volume = game.getInt("volume") + 1;
        game.keys(new int[] {GameDriver.RIGHT});
        assertEquals(volume, game.getInt("volume"));

        // Back at the top asks whether to exit, with yes chosen; FIRE ends the MIDlet.
        game.keys(new int[] {BACK, BACK});
        assertEquals("the exit question", 4, game.getInt("menuScreen.state"));
        game.press(FIRE);
        game.await("the MIDlet to be destroyed", 3000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getBool("midlet.destroyed") && game.getBool("finished");
            }
        });

        // The next start reads the volume back from the config store; language and notice are
        // not asked again.
        final GameDriver again = GameDriver.start(home);
        assertTrue(again.canvas != game.canvas);
        again.awaitStartupStep(5, true, 15000);
        assertEquals("the volume read back", volume, again.getInt("volume"));
        StartupSteps.fromSoundQuestion(again, GameDriver.LEFT_SOFT, 0);

        // Help (main item 5, after the more-games link), About (its item 3): the suite's attributes.
        again.keys(new int[] {DOWN, DOWN, DOWN, DOWN, DOWN, FIRE, UP, UP, FIRE});
        Object[] lines = (Object[]) again.get("menuScreen.lines");
        assertEquals("Racing Game", lines[1]);
        assertEquals("v1.0.0", lines[2]);
        assertEquals("Game Developer", lines[3]);

        // Career, cup 1, course 1, the car, its colour: the race loading screen.
        again.keys(new int[] {BACK, BACK, UP, UP, UP, UP, FIRE, FIRE, FIRE, FIRE});
        again.press(FIRE);
        again.awaitScreen(0x2000, 5000);
    }
}
