/*
 * Kills the player with one oversized hit, waits for the continue screen (20) and picks retry,
 * which reloads stage 0 with the player alive.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeathTest {

    @Test
    public void deathOpensTheContinueScreenAndRetryReloadsTheStage() throws Exception {
        GameHarness.newGame();
        GameCanvas.player.takeHit(100000, 0);
        GameHarness.waitScreen(20, 20000);
        GameHarness.press(-2);
        assertEquals("the cursor is on retry", 0, GameScreen.screenTimer);
        // Select on retry goes through stage loading (1) before play (7).
        GameHarness.pressTo(-5, 1, 2000);
        GameHarness.waitScreen(7, 10000);
        assertEquals(0, GameCanvas.stage);
        assertEquals(true, GameCanvas.player.hitPoints > 0);
    }
}
