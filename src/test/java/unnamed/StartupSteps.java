package unnamed;

/** Answers the startup steps of a first launch the shortest way, up to the interactive menu. */
final class StartupSteps {

    static void toMenu(final GameDriver game) throws Exception {
        game.awaitStartupStep(3, true, 15000);
        game.press(GameDriver.FIRE);
        game.awaitStartupStep(4, true, 3000);
        game.press(GameDriver.FIRE);
        game.awaitStartupStep(5, true, 3000);
        game.press(GameDriver.LEFT_SOFT);
        game.awaitStartupStep(7, false, 3000);
        game.press(GameDriver.FIRE);
        game.awaitStartupStep(8, false, 3000);
        game.press(GameDriver.FIRE);
        game.await("the title screen", 8000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return (game.getInt("screenMode") & 0x1000) != 0 && game.getInt("font.introStep") == 11;
            }
        });
        game.awaitInput();
        game.press(GameDriver.FIRE);
        game.await("the interactive menu", 3000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.getInt("font.introStep") == 12;
            }
        });
        game.awaitInput();
    }
}
