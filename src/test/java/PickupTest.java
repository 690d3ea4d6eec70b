import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {

    @Test
    public void aDroppedItemIsTakenWithFireAndShowsItsNotice() throws Exception {
        GameHarness.newGame();
        MonsterSprite enemy = GameCanvas.instance.enemies[0];
        // a preset drop id above 51 always drops
        enemy.pendingEvent = 55;
        enemy.dropLoot();
        assertEquals(1, GameCanvas.triggers.size());
        int used = GameScreen.countUsed(GameScreen.itemTable);

        GameCanvas.player.originX = ((int[]) GameCanvas.triggers.elementAt(0))[0];
        GameHarness.press(53);
        assertEquals("the drop is taken", 0, GameCanvas.triggers.size());
        assertEquals(used + 1, GameScreen.countUsed(GameScreen.itemTable));
        assertEquals(55, GameScreen.itemTable[used][1]);
        boolean notice = false;
        for (int i = 0; i < GameCanvas.effects.size(); i++) {
            notice |= ((int[]) GameCanvas.effects.elementAt(i))[3] == 20;
        }
        assertTrue("the pickup notice shows", notice);
    }
}
