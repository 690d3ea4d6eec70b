import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {

    @Test
    public void meleeHurtsAndKillsTheStageEnemyForExperience() throws Exception {
        GameHarness.newGame();
        MonsterSprite enemy = GameCanvas.instance.enemies[0];
        int health = enemy.velocityX;
        int experience = GameCanvas.player.lives;
        GameHarness.defeat(enemy);
        assertTrue("the enemy was hurt", enemy.velocityX < health);
        assertTrue("the enemy died", enemy.velocityX <= 0);
        assertTrue("killing gives experience", GameCanvas.player.lives > experience);
    }
}
