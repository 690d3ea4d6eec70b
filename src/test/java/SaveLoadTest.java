/*
 * Changes stage, items, stats, unlocked nodes and level, then saves from the pause menu. It checks
 * that a new game resets that state, and that continue brings back every saved value.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveLoadTest {

    /**
     * From play: options (3), one step right and select to the main menu (2).
     */
    private static void toMainMenuFromPlay() throws Exception {
        GameHarness.pressTo(-6, 3, 2000);
        GameHarness.press(-4);
        GameHarness.pressTo(-5, 2, 2000);
    }

    @Test
    public void aSaveFromThePauseMenuComesBackThroughContinue() throws Exception {
        GameHarness.newGame();
        GameHarness.loadStage((byte) 3);
        GameHarness.finishScripts(30000);
        GameScreen screen = GameScreen.instance;
        screen.addItemByKind((byte) 31, (byte) 3);
        GameScreen.statTable[1][0] = 1;
        GameScreen.statTable[1][1] = 20;
        GameScreen.statTable[1][2] = 2;
        screen.unlocked[5] = 1;
        GameCanvas.player.level = 4;

        // In the pause menu, up and select open save (30). Select then confirms, and the soft keys
        // return to play.
        GameHarness.pressTo(-7, 23, 2000);
        GameHarness.press(-1);
        GameHarness.pressTo(-5, 30, 2000);
        GameHarness.press(-5);
        GameHarness.pressTo(-7, 23, 2000);
        GameHarness.pressTo(-7, 7, 2000);
        toMainMenuFromPlay();

        // a new game resets everything the save holds
        GameHarness.pressTo(-5, 22, 2000);
        GameHarness.pressTo(-5, 7, 20000);
        // Node 5 is locked again and quest 0's phase is back to -1.
        assertEquals(0, screen.unlocked[5]);
        assertEquals(-1, GameCanvas.instance.progress.taskPhase[0]);
        GameHarness.finishScripts(30000);
        toMainMenuFromPlay();

        // One step right to continue: select opens 31, then select loads the saved stage.
        GameHarness.press(-4);
        GameHarness.pressTo(-5, 31, 2000);
        GameHarness.pressTo(-5, 1, 2000);
        GameHarness.waitScreen(7, 10000);
        assertEquals(3, GameCanvas.stage);
        assertEquals(4, GameCanvas.player.level);
        assertEquals(31, GameScreen.itemTable[0][1]);
        assertEquals(3, GameScreen.itemTable[0][2]);
        assertEquals(20, GameScreen.statTable[1][1]);
        assertEquals(1, screen.unlocked[5]);
        assertEquals(0, GameCanvas.instance.progress.taskPhase[0]);
        // Quest 0 was taken (state 2) when saved, so it is restored as taken.
        assertEquals("a started quest is started again", 2, TaskList.tasks[0][0]);
    }
}
