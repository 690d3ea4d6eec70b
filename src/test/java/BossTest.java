import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BossTest {

    @Test
    public void theBossDeathPlaysItsScriptAndOpensTheStageExit() throws Exception {
        GameHarness.newGame();
        GameHarness.finishScripts(30000);
        GameHarness.defeatStageBoss((byte) 4, 1995);
        GameHarness.waitFor("the script after the boss", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                GameHarness.finishScripts(60000);
                return GameCanvas.instance.scriptPlayed[2] == 1;
            }
        }, 20000);
        GameCanvas.player.originX = GameCanvas.camera.mapSize[0] * 24 - 25;
        GameHarness.waitScreen(15, 3000);
        GameHarness.waitScreen(32, 10000);
        assertEquals(1, GameScreen.instance.unlocked[4]);
    }
}
