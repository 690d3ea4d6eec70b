import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class TalkTest {

    @Test
    public void openingScriptGivesControlBackAndFireByAnNpcOpensItsDialog() throws Exception {
        GameHarness.newGame();
        assertEquals(1, GameCanvas.instance.scriptPlayed[0]);
        assertFalse(GameCanvas.instance.scriptActive);
        assertEquals(7, GameScreen.currentScreen);

        GameHarness.talkTo(4);
        assertEquals(8, GameScreen.storyChapter);
        assertEquals(0, GameScreen.storyLine);
        GameHarness.press(-5);
        assertEquals("select advances to the next line", 1, GameScreen.storyLine);
        assertEquals(10, GameScreen.currentScreen);
        GameHarness.pressTo(-5, 7, 3000);

        // a dialog that a script or quest opens while a skill shot is alive still draws and closes
        GameHarness.press(55);
        GameHarness.press(55);
        GameCanvas.player.accelerationY = 200;
        GameHarness.press(57);
        GameHarness.waitFor("the skill shot", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.warpZones.size() > 0;
            }
        }, 2000);
        GameCanvas.instance.startLevel(8);
        Thread.sleep(1000);
        GameHarness.press(-5);
        GameHarness.pressTo(-5, 7, 3000);
    }
}
