import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {

    @Test
    public void fireOverADropTakesItIntoTheInventoryWithItsNotice() throws Exception {
        GameHarness.newGame();
        GameHarness.finishScripts(30000);
        MonsterSprite player = GameCanvas.player;
        int used = GameScreen.instance.countUsed(GameScreen.itemTable);
        // a drop where the player stands, as dropLoot leaves one
        GameCanvas.addTrigger(player.originX, player.originY, 17, 2);
        GameHarness.press(53);
        assertEquals(0, GameCanvas.triggers.size());
        assertEquals(used + 1, GameScreen.instance.countUsed(GameScreen.itemTable));
        assertEquals(17, GameScreen.itemTable[used][1]);
        assertEquals(2, GameScreen.itemTable[used][2]);
        boolean notice = false;
        for (int i = 0; i < GameCanvas.effects.size(); i++) {
            notice |= ((int[]) GameCanvas.effects.elementAt(i))[3] == 20;
        }
        assertTrue("the pickup notice shows", notice);
    }
}
