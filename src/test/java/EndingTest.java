import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {

    @Test
    public void theLastStageScriptLeadsToTheEndingAndBackToTheMainMenu() throws Exception {
        GameHarness.newGame();
        GameHarness.finishScripts(30000);
        GameHarness.loadStage((byte) 18);
        GameHarness.finishScripts(30000);
        GameCanvas.player.originX = 3040;
        GameHarness.waitFor("the last boss script", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.instance.scriptActive;
            }
        }, 3000);
        GameHarness.finishScripts(60000);
        GameCanvas.player.maxHealth = 400;
        GameHarness.defeat(GameCanvas.instance.enemies[0]);
        GameHarness.waitFor("the closing script and its ending fade", new GameHarness.Condition() {
            public boolean holds() throws Exception {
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
