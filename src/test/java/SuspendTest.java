/*
 * Calls hideNotify on the main menu, which switches to screen 38. Select then restores screen 2,
 * the screen shown before.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SuspendTest {

    @Test
    public void hideNotifySuspendsAndSelectResumesTheScreenBefore() throws Exception {
        GameHarness.toMainMenu(false);
        GameScreen.instance.hideNotify();
        assertEquals(38, GameScreen.currentScreen);
        GameHarness.press(-5);
        assertEquals(2, GameScreen.currentScreen);
    }
}
