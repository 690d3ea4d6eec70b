/*
 * Checks that the opening script has played and returned control, then pages through NPC 4's
 * dialog. It opens a dialog while a skill shot is alive, and on stage 14 reaches two raised NPCs
 * by jumping onto their floors.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class TalkTest {

    @Test
    public void openingScriptGivesControlBackAndFireByAnNpcOpensItsDialog() throws Exception {
        GameHarness.newGame();
        assertEquals(1, GameCanvas.instance.scriptPlayed[0]);
        assertFalse(GameCanvas.instance.scriptActive);
        assertEquals(7, GameScreen.currentScreen);

        GameHarness.talkTo(4);
        assertEquals(8, GameScreen.storyChapter);
        assertEquals(0, GameScreen.storyLine);
        GameHarness.press(-5);
        assertEquals("select advances to the next line", 1, GameScreen.storyLine);
        assertEquals(10, GameScreen.currentScreen);
        GameHarness.pressTo(-5, 7, 3000);

        // a dialog that a script or quest opens while a skill shot is alive still draws and closes
        GameHarness.press(55);
        GameHarness.press(55);
        GameCanvas.player.energy = 200;
        GameHarness.press(57);
        GameHarness.waitFor("the skill shot", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.warpZones.size() > 0;
            }
        }, 2000);
        // Opens chapter 8 directly, as a script would, while the shot is still on screen.
        GameCanvas.instance.startChapter(8);
        Thread.sleep(1000);
        GameHarness.press(-5);
        GameHarness.pressTo(-5, 7, 3000);

        // stage 14's NPCs 7 and 10 stand a tile up, on floors the player jumps onto
        GameHarness.loadStage((byte) 14);
        GameHarness.finishScripts(30000);
        // Talking to NPC 7 gives task 6, and NPC 10 opens chapter 45.
        jumpOntoFloorBy(7);
        GameHarness.pressTo(53, 10, 2000);
        GameHarness.finishScripts(30000);
        assertEquals("NPC 7 gives task 6", 2, TaskList.tasks[6][0]);
        jumpOntoFloorBy(10);
        GameHarness.pressTo(53, 10, 2000);
        assertEquals(45, GameScreen.storyChapter);
    }

    /** Jumps while holding right and lets go over the NPC's floor, landing on it. */
    private static void jumpOntoFloorBy(int npc) throws Exception {
        // floorLeft is 10 px left of the NPC. The player starts 40 px further left, holds right
        // and jumps, and lets go once past floorLeft.
        final MonsterSprite player = GameCanvas.player;
        final int floorLeft = GameCanvas.instance.charPositions[npc][0] - 10;
        player.originX = floorLeft - 40;
        Thread.sleep(300);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(-4);
        Thread.sleep(150);
        GameHarness.hold(-1, 100);
        GameHarness.waitFor("the jump over the floor", new GameHarness.Condition() {
            public boolean holds() {
                return player.originX >= floorLeft;
            }
        }, 3000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(-4);
        GameHarness.waitFor("the landing", new GameHarness.Condition() {
            public boolean holds() {
                return player.state == 9;
            }
        }, 3000);
        // One tile (24 px) above ground row 311 gives 287.
        assertEquals("feet on the raised floor", 287, player.originY);
    }
}
