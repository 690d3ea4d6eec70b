/*
 * Defeats stage 18's boss and answers every dialog until the ending screen (18) appears. It then
 * checks that script 15 played and that the game returns to the main menu (2).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {

    @Test
    public void theLastStageScriptLeadsToTheEndingAndBackToTheMainMenu() throws Exception {
        GameHarness.newGame();
        GameHarness.defeatStageBoss((byte) 18, 3040);
        GameHarness.waitFor("the closing script and its ending fade", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // Screen 10 is a dialog: pressing select on each poll pages it along so the
                // closing script can reach the ending.
                if (GameScreen.currentScreen == 10) {
                    GameHarness.press(-5);
                }
                return GameScreen.currentScreen == 18;
            }
        }, 30000);
        assertEquals(1, GameCanvas.instance.scriptPlayed[15]);
        GameHarness.waitScreen(2, 10000);
    }
}
