/*
 * Loads stages 0 to 18 through the harness. It checks that each stage's map level id matches the
 * stage and lets any opening script finish before the next load.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StagesTest {

    @Test
    public void everyStageLoadsItsMapAndReachesPlay() throws Exception {
        GameHarness.newGame();
        for (byte stage = 0; stage <= 18; stage++) {
            GameHarness.loadStage(stage);
            assertEquals(stage, GameCanvas.instance.camera.levelId);
            GameHarness.finishScripts(60000);
        }
    }
}
