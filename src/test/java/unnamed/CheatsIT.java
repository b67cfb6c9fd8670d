package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cheat keys: '#' and then one of the code's own key sequences, taken from its table. */
public class CheatsIT {

    // The digit key whose flag keyToFlag gives: '0' is 0x10000, each next digit the next bit.
    static int keyFor(int flag) {
        int key = '0';
        while (flag > 0x10000) {
            flag >>= 1;
            key++;
        }
        return key;
    }

    @Test
    public void aSequenceFromTheTableTakesEffectInTheMenu() throws Exception {
        final GameDriver game = GameDriver.start(GameDriver.freshHome("cheats"));
        StartupSteps.toMenu(game);
        assertTrue("a new profile does not own every car", count(game) < 32);

        int[][] sequences = (int[][]) game.get("cheatSequences");
        int[] lead = (int[]) game.get("cheatKeys");
        assertEquals(16, lead[0]);
        game.press('#');
        for (int i = 0; sequences[1][i] != -1; i++) {
            game.press(keyFor(sequences[1][i]));
        }
        game.await("every car unlocked", 2000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return count(game) == 32;
            }
        });
    }

    private static int count(GameDriver game) throws Exception {
        int[] unlocked = (int[]) game.get("profile.unlocked");
        int n = 0;
        for (int i = 0; i < unlocked.length; i++) {
            if (unlocked[i] != 0) {
                n++;
            }
        }
        return n;
    }
}
