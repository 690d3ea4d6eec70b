/*
 * Boots and waits for screens -3, -2 and -1, then the sound prompt (33). Select turns music on,
 * and the opening (37) must reach the main menu (2) within a minute.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startRunsLogosSoundPromptLoadingAndOpeningToTheMainMenu() throws Exception {
        GameHarness.boot();
        GameHarness.waitScreen(-3, 10000);
        GameHarness.waitScreen(-2, 10000);
        GameHarness.waitScreen(-1, 10000);
        GameHarness.waitScreen(33, 10000);
        GameHarness.pressTo(-5, 37, 20000);
        GameHarness.waitScreen(2, 60000);
        assertEquals(2, GameScreen.currentScreen);
    }
}
