/*
 * Defeats stage 4's boss after walking past x 1995 and waits for script 2 to finish. It then
 * leaves for the world map and checks that node 4 has become unlocked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BossTest {

    @Test
    public void theBossDeathPlaysItsScriptAndOpensTheStageExit() throws Exception {
        GameHarness.newGame();
        GameHarness.defeatStageBoss((byte) 4, 1995);
        GameHarness.waitFor("the script after the boss", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                // Answers the dialogs of the post-boss script so that its played flag can turn to
                // 1.
                GameHarness.finishScripts(60000);
                return GameCanvas.instance.scriptPlayed[2] == 1;
            }
        }, 20000);
        GameHarness.walkToWorldMap();
        assertEquals(1, GameScreen.instance.unlocked[4]);
    }
}
