/*
 * Uses the pause menu's item and equipment panels to equip, drop and unequip items. It also checks
 * how a drop behaves when the inventory is full.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {

    /**
     * Sums every bonus field that recalcStats fills, so a raise in any single stat shows up as a
     * larger total.
     */
    private static int bonuses() {
        GameScreen s = GameScreen.instance;
        return s.accelerationXBonus + s.attackBonus + s.defenseBonus + s.resistChanceBonus + s.maxHitPointsBonus + s.maxEnergyBonus + s.priorityBonus;
    }

    @Test
    public void pausePanelsEquipUnequipAndDrop() throws Exception {
        GameHarness.newGame();
        // Adds three of kind 31, the item that gets equipped, and one of kind 5.
        GameScreen.instance.addItemByKind((byte) 31, (byte) 3);
        GameScreen.instance.addItemByKind((byte) 5, (byte) 1);
        // -7 opens the pause menu (23). Select opens panel 24 and -7 returns to 23.
        GameHarness.pressTo(-7, 23, 2000);
        GameHarness.pressTo(-5, 24, 2000);
        GameHarness.pressTo(-7, 23, 2000);

        // Two steps down open the item list (26). Select opens the action menu (29), where one
        // step down reaches action 1, equip.
        GameHarness.selectBelow(2, 26);
        GameHarness.pressTo(-5, 29, 2000);
        GameHarness.selectBelow(1, 26);
        // statTable[2] is the slot: [0] is 1 when it is filled and [1] holds the item kind.
        assertEquals("equipping moves the item to its slot", 31, GameScreen.statTable[2][1]);
        assertEquals(1, GameScreen.statTable[2][0]);
        // Kind 31 has left the inventory for the slot, so only kind 5 is still counted.
        assertEquals(1, GameScreen.countUsed(GameScreen.itemTable));
        int before = bonuses();
        GameScreen.instance.recalcStats();
        assertTrue("the equipped item raises a stat", bonuses() > before);

        // The action cursor is kept in slotCursors[5]. From 1 (equip), one step down reaches 2,
        // drop.
        GameHarness.pressTo(-5, 29, 2000);
        assertEquals("the action cursor stays where it was", 1, GameScreen.slotCursors[5]);
        GameHarness.selectBelow(1, 26);
        assertEquals("dropping removes it", 0, GameScreen.countUsed(GameScreen.itemTable));

        // Select on kind 60 opens panel 36 rather than the action menu; the soft key backs out
        // through each panel.
        GameScreen.instance.addItemByKind((byte) 60, (byte) 2);
        GameHarness.pressTo(-5, 36, 2000);
        GameHarness.pressTo(-5, 28, 2000);
        GameHarness.pressTo(-7, 36, 2000);
        GameHarness.pressTo(-7, 26, 2000);

        // From the pause menu, the equipment panel (25) and its action menu (27) unequip slot 2,
        // which puts kind 31 back in the inventory.
        GameHarness.pressTo(-7, 23, 2000);
        GameHarness.selectBelow(1, 25);
        GameHarness.selectBelow(2, 27);
        GameHarness.selectBelow(1, 25);
        assertEquals("unequipping empties the slot", 0, GameScreen.statTable[2][0]);
        assertTrue("the unequipped item is back in the inventory", GameScreen.instance.hasItem(31));

        // Kinds 1 to 18, plus one more of kind 18, fill the inventory for the drop below.
        for (byte item = 1; item <= 18; item++) {
            GameScreen.instance.addItemByKind(item, (byte) 1);
        }
        GameScreen.instance.addItemByKind((byte) 18, (byte) 1);
        GameHarness.pressTo(-7, 23, 2000);
        GameHarness.selectBelow(2, 26);
        // Moves the item cursor to the second item before opening its actions.
        GameHarness.press(-4);
        GameHarness.pressTo(-5, 29, 2000);
        // Steps down until the cursor is on action 2, drop, the same action as earlier.
        while (GameScreen.slotCursors[5] != 2) {
            GameHarness.press(-2);
        }
        GameHarness.pressTo(-5, 26, 2000);
        assertEquals("a drop from a full inventory leaves one copy of the last stack", 19, GameScreen.countUsed(GameScreen.itemTable));
        assertEquals(2, GameScreen.itemTable[18][0]);

        // Backs out through the pause menu to play (7).
        GameHarness.pressTo(-7, 23, 2000);
        GameHarness.pressTo(-7, 7, 2000);
    }
}
