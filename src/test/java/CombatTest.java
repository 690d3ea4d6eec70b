import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CombatTest {

    @Test
    public void meleeHurtsAndKillsTheStageEnemyForExperience() throws Exception {
        GameHarness.newGame();
        GameHarness.finishScripts(30000);
        final MonsterSprite enemy = GameCanvas.instance.enemies[0];
        final MonsterSprite player = GameCanvas.player;
        int health = enemy.velocityX;
        int experience = player.lives;
        // keeps the player's health full for the length of the fight
        Thread healer = new Thread() {
            public void run() {
                while (enemy.velocityX > 0) {
                    player.velocityX = player.velocityY;
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        healer.setDaemon(true);
        healer.start();
        player.originX = enemy.originX - 40;
        for (int i = 0; i < 100 && enemy.velocityX > 0; i++) {
            GameHarness.finishScripts(30000);
            if (Math.abs(player.originX - enemy.originX) > 24) {
                MIDletKeys.hold(player.originX < enemy.originX ? -4 : -3, 100);
            }
            MIDletKeys.hold(53, 100);
        }
        assertTrue("the enemy was hurt", enemy.velocityX < health);
        assertTrue("the enemy died", enemy.velocityX <= 0);
        assertTrue("killing gives experience", player.lives > experience);
    }
}
