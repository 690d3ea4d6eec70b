import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BossTest {

    @Test
    public void theBossDeathPlaysItsScriptAndOpensTheStageExit() throws Exception {
        GameHarness.newGame();
        GameHarness.finishScripts(30000);
        GameHarness.loadStage((byte) 4);
        GameHarness.finishScripts(30000);
        GameCanvas.player.originX = 1995;
        GameHarness.waitFor("the boss script", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.instance.scriptActive;
            }
        }, 3000);
        GameHarness.finishScripts(60000);
        MonsterSprite boss = GameCanvas.instance.enemies[0];
        assertEquals(0, GameCanvas.instance.scriptPlayed[2]);

        // a levelled-up player's attack: at level 1 every blow does the minimum of 1
        GameCanvas.player.maxHealth = 400;
        GameHarness.defeat(boss);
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
