/*
 * Clears stage 0 and moves the world map marker between nodes. It checks that a locked node does
 * not load and that an unlocked node loads its stage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WorldMapTest {

    /**
     * State 9 means the marker has stopped on a node.
     */
    private static void moveMarker(int key) throws Exception {
        GameHarness.press(key);
        GameHarness.waitFor("the marker to arrive", new GameHarness.Condition() {
            public boolean holds() {
                return GameCanvas.player.state == 9;
            }
        }, 5000);
    }

    @Test
    public void clearingStageZeroOpensTheMapWhereOnlyUnlockedNodesLoad() throws Exception {
        GameHarness.clearStageZero();
        byte[] unlocked = GameScreen.instance.unlocked;
        // After stage 0, nodes 0 and 1 are unlocked and node 4 is not.
        assertEquals(1, unlocked[0]);
        assertEquals(1, unlocked[1]);
        assertEquals(0, unlocked[4]);
        assertEquals(0, GameScreen.instance.selectedNode);

        moveMarker(-4);
        assertEquals(1, GameScreen.instance.selectedNode);
        // The marker rests 5 px right of its node's x.
        assertEquals(GameScreen.instance.nodePositions[1][0] + 5, GameCanvas.player.originX);
        moveMarker(-2);
        assertEquals(4, GameScreen.instance.selectedNode);
        GameHarness.press(-5);
        // Select on locked node 4 stays on the map (32).
        assertEquals("a locked node does not load", 32, GameScreen.currentScreen);

        moveMarker(-1);
        assertEquals(1, GameScreen.instance.selectedNode);
        GameHarness.pressTo(-5, 1, 2000);
        GameHarness.waitScreen(7, 10000);
        // Node 1 loads stage 2.
        assertEquals(2, GameCanvas.stage);
        assertEquals(2, GameCanvas.camera.levelId);
    }
}
