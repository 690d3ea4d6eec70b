/*
 * Finds the stage 6 enemy that carries item 60 and kills it, then waits for its drop to appear. It
 * picks the drop up with fire, checks the pickup notice and opens the item's special panel (36).
 */
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PickupTest {

    @Test
    public void stageSixPresetDropIsTakenWithFireAndOpensTheSpecialItemPanel() throws Exception {
        GameHarness.newGame();
        GameHarness.loadStage((byte) 6);
        GameHarness.finishScripts(30000);
        MonsterSprite carrier = null;
        // An enemy whose pendingEvent is 60 is the one that drops item 60. If several match, the
        // last one found is used.
        for (int i = 0; i < GameCanvas.instance.enemies.length; i++) {
            if (GameCanvas.instance.enemies[i].pendingEvent == 60) {
                carrier = GameCanvas.instance.enemies[i];
            }
        }
        assertNotNull("one enemy of stage 6 carries item 60", carrier);
        // a player of the stage's level: at level 1 every blow does the minimum of 1
        GameCanvas.player.level = 30;
        // Recomputes the attack from the new level before the fight.
        GameScreen.instance.recalcStats();
        GameHarness.defeat(carrier);
        final int[][] drop = new int[1][];
        GameHarness.waitFor("the preset drop", new GameHarness.Condition() {
            public boolean holds() {
                // Drops sit in triggers as int arrays: [0] is their x and [2] their item kind.
                for (int i = 0; i < GameCanvas.triggers.size(); i++) {
                    if (((int[]) GameCanvas.triggers.elementAt(i))[2] == 60) {
                        drop[0] = (int[]) GameCanvas.triggers.elementAt(i);
                    }
                }
                return drop[0] != null;
            }
        }, 5000);

        // With the player on the drop, fire is pressed on each poll until the drop is removed from
        // triggers.
        GameCanvas.player.originX = drop[0][0];
        GameHarness.waitFor("the drop taken with fire", new GameHarness.Condition() {
            public boolean holds() throws Exception {
                GameHarness.press(53);
                return !GameCanvas.triggers.contains(drop[0]);
            }
        }, 5000);
        int slot = 0;
        // Finds the inventory slot that now holds kind 60; its index is the number of steps right
        // in the item list.
        while (GameScreen.itemTable[slot][1] != 60) {
            slot++;
        }
        boolean notice = false;
        // Effects are int arrays; the pickup notice is the one whose [3] is 20.
        for (int i = 0; i < GameCanvas.effects.size(); i++) {
            notice |= ((int[]) GameCanvas.effects.elementAt(i))[3] == 20;
        }
        assertTrue("the pickup notice shows", notice);

        GameHarness.pressTo(-7, 23, 2000);
        GameHarness.selectBelow(2, 26);
        // One step right per slot puts the cursor on item 60, whose select opens panel 36.
        for (int i = 0; i < slot; i++) {
            GameHarness.press(-4);
        }
        GameHarness.pressTo(-5, 36, 2000);
    }
}
