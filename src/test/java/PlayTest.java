/*
 * Starts a game and checks the player on stage 0: standing, walking, jumping, the diving attack,
 * skills and camera scroll. It ends by opening the options menu and going through it to the main
 * menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

public class PlayTest {

    @Test
    public void newGameReachesStageZeroWherePlayerStandsWalksJumpsAndOpensTheOptionsMenu() throws Exception {
        GameHarness.newGame();
        assertEquals(0, GameCanvas.stage);
        MonsterSprite player = GameCanvas.player;
        // Ground row 311 means the tile just below the feet, at y 312, must be a map tile and not
        // -1.
        assertEquals("feet one pixel above the ground row", 311, player.originY);
        assertTrue(GameCanvas.instance.camera.tileAt(player.originX, player.originY + 1) != -1);

        int x = player.originX;
        GameHarness.hold(-4, 600);
        assertTrue("walking right moves the player", player.originX > x);
        assertEquals(311, player.originY);
        GameHarness.finishScripts(30000);

        // -1 jumps. Sampling every 25 ms for one second keeps the smallest y, which is the top of
        // the jump.
        GameHarness.press(-1);
        int top = player.originY;
        for (int i = 0; i < 40; i++) {
            top = Math.min(top, player.originY);
            Thread.sleep(25);
        }
        assertTrue("a jump rises", top < 311 - 20);
        GameHarness.waitFor("landing", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.player.originY == 311;
            }
        }, 3000);

        // Raw key events skip press's 250 ms pause, so fire lands while the player is still
        // airborne (state 5 or 6).
        DisplayAccess keys = MIDletBridge.getMIDletAccess().getDisplayAccess();
        keys.keyPressed(-1);
        keys.keyReleased(-1);
        GameHarness.waitFor("the jump", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.player.state == 5 || GameCanvas.player.state == 6;
            }
        }, 1000);
        keys.keyPressed(53);
        keys.keyReleased(53);
        GameHarness.waitFor("fire in the air, the diving attack", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.player.state == 25;
            }
        }, 1000);
        GameHarness.waitFor("landing", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.player.state == 9;
            }
        }, 5000);

        // Key 57 uses the current skill: the state turns to 12 and 60 energy is spent.
        int energy = player.energy;
        GameHarness.press(57);
        assertEquals("the first skill", 12, player.state);
        assertEquals("a skill costs 60 energy", energy - 60, player.energy);
        GameHarness.press(55);
        assertEquals("7 selects the next skill", 1, player.cycleIndex);

        // Three seconds of walking right take the player far enough that the camera scrolls past x
        // 0.
        GameHarness.hold(-4, 3000);
        assertTrue("the camera follows the player", GameCanvas.camera.cameraX > 0);

        // -6 opens the options menu (3) and select resumes play. Opened again, one step right and
        // select go to the main menu.
        GameHarness.pressTo(-6, 3, 2000);
        GameHarness.pressTo(-5, 7, 2000);
        GameHarness.pressTo(-6, 3, 2000);
        GameHarness.press(-4);
        GameHarness.pressTo(-5, 2, 2000);
    }
}
