package unnamed;

/** Answers the startup steps of a first launch the shortest way, up to the interactive menu. */
final class StartupSteps {

    static void toMenu(GameDriver game) throws Exception {
        // Sound is turned on unless a caller picks the key.
        toMenu(game, GameDriver.LEFT_SOFT);
    }

    /** soundKey answers the sound question: the left soft key turns sound on, the right one off. */
    static void toMenu(final GameDriver game, int soundKey) throws Exception {
        // Language and notice steps come only on a first launch; a later start goes straight to
        // fromSoundQuestion.
        game.awaitStartupStep(3, true, 15000);
        game.press(GameDriver.FIRE);
        game.awaitStartupStep(4, true, 3000);
        game.press(GameDriver.FIRE);
        fromSoundQuestion(game, soundKey, 3000);
    }

    /** From the sound question, which every start asks (a later start begins there), to the menu. */
    static void fromSoundQuestion(final GameDriver game, int soundKey, long timeoutMs) throws Exception {
        // timeoutMs covers the wait from the start; each later step is given a fixed time.
        game.awaitStartupStep(5, true, timeoutMs);
        game.press(soundKey);
        game.awaitStartupStep(7, false, 3000);
        game.press(GameDriver.FIRE);
        game.awaitStartupStep(8, false, 3000);
        game.press(GameDriver.FIRE);
        game.await("the title screen", 8000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return (game.getInt("screenMode") & 0x1000) != 0 && game.getInt("menuScreen.introStep") == 11;
            }
        });
        // Waits until the title screen takes keys, so this FIRE leaves it.
        game.awaitInput();
        game.press(GameDriver.FIRE);
        game.await("the interactive menu", 3000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt("menuScreen.introStep") == 12;
            }
        });
        game.awaitInput();
    }
}
