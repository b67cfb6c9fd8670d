package unnamed;

import java.util.Random;

/** Starts the main menu's random race on a chosen course and takes it through loading to driving. */
final class RaceSteps {

    /** A Random whose first three numbers make the random race (car, cup, course) pick this course. */
    static Random randomRaceOn(int cup, int course) {
        for (long seed = 0; ; seed++) {
            Random random = new Random(seed);
            random.nextInt();
            if (Math.abs(random.nextInt()) % 4 == cup && Math.abs(random.nextInt()) % 4 == course) {
                return new Random(seed);
            }
        }
    }

    /**
     * From the main menu, its first item (random race) highlighted, through every loading step, the
     * key at step 15, the briefing at step 16 and the intro clip (skipped with FIRE), to driving.
     */
    static void start(final GameDriver game, int cup, int course) throws Exception {
        game.set("random", randomRaceOn(cup, course));
        game.press(GameDriver.FIRE);
        load(game);
    }

    /** From the race loading screen (a race chosen in the menu) to driving, as start goes on. */
    static void load(final GameDriver game) throws Exception {
        toIntro(game);
        game.awaitInput();
        game.press(GameDriver.FIRE);
        game.await("driving", 3000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt("mode") == 1;
            }
        });
    }

    /** From the race loading screen through the key at step 15 and the briefing to the intro clip. */
    static void toIntro(final GameDriver game) throws Exception {
        awaitLoadingStep(game, 15);
        game.awaitInput();
        game.press(GameDriver.FIRE);
        awaitLoadingStep(game, 16);
        game.awaitInput();
        game.press(GameDriver.FIRE);
        game.await("the intro clip", 3000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt("mode") == 7;
            }
        });
    }

    private static void awaitLoadingStep(final GameDriver game, final int step) throws Exception {
        try {
            game.await("loading step " + step, 10000, new GameDriver.Condition() {
                public boolean holds() throws Exception {
                    return game.getInt("mode") == 2 && game.getInt("menuState") == step;
                }
            });
        } catch (AssertionError e) {
            throw new AssertionError("loading stopped at step " + game.getInt("menuState") + ", not " + step);
        }
    }
}
