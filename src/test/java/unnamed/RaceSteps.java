package unnamed;

import java.util.Random;

/** Starts the main menu's random race on a chosen course and takes it through loading to driving. */
final class RaceSteps {

    /** A Random whose first three numbers make the random race (car, cup, course) pick this course. */
    static Random randomRaceOn(int cup, int course) {
        // Searches seeds from 0: a cup or course outside 0..3 never matches, and the loop never
        // returns.
        for (long seed = 0; ; seed++) {
            Random random = new Random(seed);
            // The first number picks the car, which is left to chance.
            random.nextInt();
            if (Math.abs(random.nextInt()) % 4 == cup && Math.abs(random.nextInt()) % 4 == course) {
                // A new Random on the same seed, so the game draws these same three numbers from
                // the start.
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

    /** Left, right or no steering key, for the heading towards the path point four ahead. */
    private static int steering(GameDriver game) throws Exception {
        short[] points = (short[]) game.get("actors.0.trackPoints");
        // Four points ahead, wrapping past the last point to the first.
        int next = (game.getInt("actors.0.pathIndex") + 4) % game.getInt("actors.0.pointCount");
        // Five shorts per point, x then z first; shifted left by 4 (times 16) into position units.
        double dx = (points[next * 5] << 4) - game.getInt("actors.0.posX");
        double dz = (points[next * 5 + 1] << 4) - game.getInt("actors.0.posZ");
        // A car moves along (-sin, -cos) of its heading, 2^24 to a turn; left turns it up.
        double turn = Math.atan2(-dx, -dz) - game.getInt("actors.0.heading") * Math.PI * 2 / (1 << 24);
        // Brings the angle into -π..π, so the shorter side is taken: 3π/2 becomes -π/2, a right
        // turn.
        turn = Math.atan2(Math.sin(turn), Math.cos(turn));
        // A dead band of 0.05 rad (about 3°) keeps the keys from flipping on every call.
        return turn > 0.05 ? GameDriver.LEFT : turn < -0.05 ? GameDriver.RIGHT : 0;
    }

    /** Holds the key that turns the player's car towards its path instead of held; returns it (0: none). */
    static int steerTowardsPath(GameDriver game, int held) throws Exception {
        int key = steering(game);
        // Keys change only when the steering does, so a key stays held across calls.
        if (key != held) {
            if (held != 0) {
                game.release(held);
            }
            if (key != 0) {
                game.hold(key);
            }
        }
        return key;
    }

    private static void awaitLoadingStep(final GameDriver game, final int step) throws Exception {
        try {
            game.await("loading step " + step, 10000, new GameDriver.Condition() {
                public boolean holds() throws Exception {
                    return game.getInt("mode") == 2 && game.getInt("loadStep") == step;
                }
            });
        } catch (AssertionError e) {
            // Replaces the timeout message with the step loading actually reached.
            throw new AssertionError("loading stopped at step " + game.getInt("loadStep") + ", not " + step);
        }
    }
}
