/*
 * Follows quests 0, 3 and 1 from being taken to being handed in. In tasks, entry [0] is the state
 * (2 taken, 3 done, 4 handed in) and [12] is quest 0's kill count.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class QuestTest {

    @Test
    public void questsAreTakenCountedHandedInRewardedAndLogged() throws Exception {
        GameHarness.newGame();
        TaskList tasks = GameCanvas.instance.progress;
        assertEquals("the opening script gives the kill quest", 2, TaskList.tasks[0][0]);

        // Talking to NPC 2 accepts quest 3.
        GameHarness.talkTo(2);
        GameHarness.finishScripts(30000);
        assertEquals("talking to its NPC accepts the quest", 2, TaskList.tasks[3][0]);

        GameHarness.defeat(GameCanvas.instance.enemies[0]);
        assertEquals("the kill is counted", 1, TaskList.tasks[0][12]);
        assertEquals(3, TaskList.tasks[0][0]);

        // The reward fills the first unused slot, so its index equals the count before the
        // hand-in.
        int used = GameScreen.countUsed(GameScreen.itemTable);
        GameHarness.talkTo(4);
        GameHarness.finishScripts(30000);
        assertEquals("handed in", 4, TaskList.tasks[0][0]);
        assertEquals(1, tasks.taskPhase[0]);
        assertEquals("the reward item", used + 1, GameScreen.countUsed(GameScreen.itemTable));
        assertEquals(31, GameScreen.itemTable[used][1]);
        assertTrue("the follow-up quest starts", TaskList.tasks[1][0] >= 2);

        MonsterSprite player = GameCanvas.player;
        int level = player.level;
        int experience = player.experience;
        // Quest 1, the follow-up, is handed in to NPC 3 on stage 3.
        GameHarness.loadStage((byte) 3);
        GameHarness.finishScripts(30000);
        GameHarness.talkTo(3);
        GameHarness.finishScripts(30000);
        assertEquals("the follow-up is handed in on stage 3", 4, TaskList.tasks[1][0]);
        // A 100-experience reward can cause a level-up that resets experience, so either result
        // passes.
        assertTrue("its experience reward", player.level > level || player.experience >= experience + 100);

        GameHarness.pressTo(-7, 23, 2000);
        // Three steps down in the pause menu open the quest log (35), and quest 3 shows there as
        // pending.
        GameHarness.selectBelow(3, 35);
        assertTrue(tasks.pendingTasks.contains(new Integer(3)));
        GameHarness.pressTo(-7, 23, 2000);
    }
}
