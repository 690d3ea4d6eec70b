/*
 * Drives the main menu with the arrow keys, checking cursor wrap-around, help page turning and
 * return from the about screen. It ends in the credits, which shut the MIDlet down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MenuTest {

    @Test
    public void mainMenuWrapsHelpPagesTurnAboutReturnsAndCreditsExit() throws Exception {
        GameHarness.toMainMenu(false);
        // Left from entry 0 wraps to 5, the last entry; right from 5 wraps back to 0.
        GameHarness.press(-3);
        assertEquals(5, GameScreen.menuCursor);
        GameHarness.press(-4);
        assertEquals(0, GameScreen.menuCursor);

        // Two steps right and select open help (5), where screenTimer is the page index. Right
        // stops at page 1, the last page, and left goes back to 0.
        GameHarness.press(-4);
        GameHarness.press(-4);
        GameHarness.pressTo(-5, 5, 2000);
        GameHarness.press(-4);
        assertEquals(1, GameScreen.screenTimer);
        GameHarness.press(-4);
        assertEquals("the last page stays", 1, GameScreen.screenTimer);
        GameHarness.press(-3);
        assertEquals(0, GameScreen.screenTimer);
        GameHarness.pressTo(-7, 2, 2000);

        // Three steps right open about (6), and the right soft key (-7) returns to the main menu
        // (2).
        GameHarness.press(-4);
        GameHarness.press(-4);
        GameHarness.press(-4);
        GameHarness.pressTo(-5, 6, 2000);
        GameHarness.pressTo(-7, 2, 2000);

        // One step left then selects credits (21), which ends the game and clears
        // GameMIDlet.instance.
        GameHarness.press(-3);
        GameHarness.pressTo(-5, 21, 2000);
        GameHarness.waitFor("exitGame", new GameHarness.Condition() {
            public boolean holds() {
                return GameMIDlet.instance == null;
            }
        }, 10000);
        assertNull(GameMIDlet.instance);
    }
}
