import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TalkTest {

    @Test
    public void openingScriptGivesControlBackAndFireByAnNpcOpensItsDialog() throws Exception {
        GameHarness.newGame();
        GameHarness.finishScripts(30000);
        assertEquals(1, GameCanvas.instance.scriptPlayed[0]);
        assertFalse(GameCanvas.instance.scriptActive);
        assertEquals(7, GameScreen.currentScreen);

        GameHarness.talkTo(4);
        assertEquals(8, GameScreen.storyChapter);
        assertEquals(0, GameScreen.storyLine);
        GameHarness.press(-5);
        assertEquals("select advances to the next line", 1, GameScreen.storyLine);
        assertEquals(10, GameScreen.currentScreen);
        GameHarness.press(-5);
        GameHarness.waitScreen(7, 3000);
    }
}
