import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StagesTest {

    @Test
    public void everyStageLoadsItsMapAndReachesPlay() throws Exception {
        GameHarness.newGame();
        GameHarness.finishScripts(30000);
        for (byte stage = 0; stage <= 18; stage++) {
            GameCanvas.stage = stage;
            GameScreen.setScreen((byte) 1);
            GameHarness.waitScreen(1, 2000);
            GameHarness.waitScreen(7, 10000);
            assertEquals(stage, GameCanvas.instance.camera.levelId);
            GameHarness.finishScripts(60000);
        }
    }
}
