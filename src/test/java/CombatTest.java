/*
 * Kills stage 0's enemy through the harness and checks damage, death and an experience gain. It
 * then checks that stage 14's step stops a sprite walking into it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {

    @Test
    public void meleeHurtsAndKillsTheStageEnemyForExperience() throws Exception {
        GameHarness.newGame();
        MonsterSprite enemy = GameCanvas.instance.enemies[0];
        int health = enemy.hitPoints;
        int experience = GameCanvas.player.experience;
        GameHarness.defeat(enemy);
        assertTrue("the enemy was hurt", enemy.hitPoints < health);
        assertTrue("the enemy died", enemy.hitPoints <= 0);
        assertTrue("killing gives experience", GameCanvas.player.experience > experience);

        GameHarness.loadStage((byte) 14);
        // The enemy stands centred near x 314, with feet on row 311. A 4-pixel move left would end
        // at 310 minus half its width, but the step snaps it to 312.
        enemy.originX = (short) (314 - enemy.width / 2);
        enemy.originY = 311;
        enemy.moveAndSnap(-4, 0);
        assertEquals("walking left into stage 14's step, it stops at the step's right edge", 312, enemy.originX);
    }
}
