package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.media.Player;

import org.junit.Test;

/**
 * The music players that the menu and a race start, and the startup's sound answer obeyed.
 * MicroEmulator's MIDI VolumeControl accepts a level but keeps none, so the level cannot be read
 * back; what shows is that with the answer "off" (volume 0) a race starts no music.
 */
public class SoundIT {

    @Test
    public void theStartupsSoundAnswerDecidesWhetherTheMenuAndRaceMusicPlays() throws Exception {
        File home = GameDriver.freshHome("sound");
        GameDriver on = GameDriver.start(home);
        StartupSteps.toMenu(on, GameDriver.LEFT_SOFT);
        // The sound question's "on" sets volume 2.
        assertEquals("the startup's 'on' sets a volume", 2, on.getInt("volume"));
        awaitMusic(on, "the menu");
        RaceSteps.start(on, 0, 0);
        awaitMusic(on, "the race");
        // Ends the first run, so the second start reads the same home and begins at the sound
        // question, hence its 15 s wait.
        on.destroyApp();

        GameDriver off = GameDriver.start(home);
        StartupSteps.fromSoundQuestion(off, GameDriver.RIGHT_SOFT, 15000);
        assertEquals("the startup's 'off' sets volume 0", 0, off.getInt("volume"));
        RaceSteps.start(off, 0, 0);
        // Gives the race 300 ms to start music before asserting that none plays.
        Thread.sleep(300);
        assertTrue("no music in the race", !playing(off));
    }

    private static void awaitMusic(final GameDriver game, String where) throws Exception {
        game.await("music in " + where, 3000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return playing(game);
            }
        });
    }

    // The menu theme's player (sound 306) in one of the sound session's three slots, started.
    private static boolean playing(GameDriver game) throws Exception {
        Object[] slots = (Object[]) game.get("soundSession.soundSlots");
        for (int i = 0; i < slots.length; i++) {
            // Only the first slot holding sound 306 is checked.
            if (slots[i] != null && game.getInt("soundSession.soundSlots." + i + ".position") == 306) {
                Player player = (Player) game.get("soundSession.soundSlots." + i + ".player");
                // Only STARTED counts; a player created but not started reads as silent.
                return player != null && player.getState() == Player.STARTED;
            }
        }
        return false;
    }
}
