import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

    @Test
    public void startPassesTheGateAndTheLogosToTheSoundPrompt() throws Exception {
        GameHarness.boot();
        GameHarness.waitScreen(-3, 10000);
        GameHarness.waitScreen(-2, 10000);
        GameHarness.waitScreen(-1, 10000);
        GameHarness.waitScreen(33, 10000);
        assertEquals(33, GameScreen.currentScreen);
    }
}
