import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the real MIDlet in MicroEmulator's headless device inside the test JVM and drives it
 * with key events, as a player would.
 */
public final class GameHarness {

    private GameHarness() {
    }

    /** Starts GameMIDlet through the emulator; the splash/integrity gate runs first. */
    public static void boot() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
        waitFor("the game screen", new Condition() {
            public boolean holds() {
                return GameScreen.instance != null && GameScreen.instance.isShown();
            }
        }, 20000);
    }

    /** Boots, turns music on at the sound prompt (or off) and skips the opening with '#'. */
    public static void toMainMenu(boolean music) throws Exception {
        boot();
        waitScreen(33, 20000);
        pressTo(music ? -5 : -7, 37, 20000);
        pressTo(35, 2, 5000);
    }

    /** From the main menu: new game, skip the story text, load stage 0 and play its opening script through. */
    public static void newGame() throws Exception {
        toMainMenu(false);
        pressTo(-5, 22, 3000);
        pressTo(-5, 7, 20000);
        waitFor("the opening script", new Condition() {
            public boolean holds() {
                return GameCanvas.instance.scriptActive;
            }
        }, 3000);
        finishScripts(30000);
    }

    /** Answers dialogs with select until the running cutscene script gives control back. */
    public static void finishScripts(long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (GameCanvas.instance.scriptActive || GameScreen.currentScreen == 10) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("script still running (screen " + GameScreen.currentScreen + ")");
            }
            if (GameScreen.currentScreen == 10) {
                press(-5);
            }
            Thread.sleep(100);
        }
    }

    /** Walks to the enemy and attacks until it dies, keeping the player's health full. */
    public static void defeat(final MonsterSprite enemy) throws Exception {
        final MonsterSprite player = GameCanvas.player;
        Thread healer = new Thread() {
            public void run() {
                while (enemy.hitPoints > 0) {
                    player.hitPoints = player.maxHitPoints;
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
        long end = System.currentTimeMillis() + 120000;
        while (enemy.hitPoints > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the enemy is still alive with " + enemy.hitPoints + " at " + enemy.originX + "," + enemy.originY + " state " + enemy.state + " team " + enemy.team + "; player at " + player.originX + "," + player.originY + " state " + player.state + " frame " + player.frame + " screen " + GameScreen.currentScreen + " script " + GameCanvas.instance.scriptActive);
            }
            finishScripts(30000);
            // walks to the enemy, or turns to face it
            boolean enemyLeft = enemy.originX + enemy.width / 2 < player.originX + player.width / 2;
            if (Math.abs(player.originX - enemy.originX) > 24 || player.facingLeft != enemyLeft) {
                hold(enemyLeft ? -3 : -4, 100);
            }
            hold(53, 100);
        }
        finishScripts(30000);
    }

    /** Clears stage 0: kills its enemy, hands quest 0 in and walks out to the world map. */
    public static void clearStageZero() throws Exception {
        newGame();
        defeat(GameCanvas.instance.enemies[0]);
        talkTo(4);
        finishScripts(30000);
        if (TaskList.tasks[0][0] != 4) {
            throw new AssertionError("quest 0 was not handed in: state " + TaskList.tasks[0][0]);
        }
        walkToWorldMap();
    }

    /** Puts the player at the stage's right edge, whose exit leads to the world map. */
    public static void walkToWorldMap() throws Exception {
        GameCanvas.player.originX = GameCanvas.camera.mapSize[0] * 24 - 25;
        waitScreen(15, 3000);
        waitScreen(32, 10000);
    }

    /** Loads a stage as the world map does and waits for play. */
    public static void loadStage(byte stage) throws Exception {
        GameCanvas.stage = stage;
        GameScreen.setScreen((byte) 1);
        waitScreen(1, 2000);
        waitScreen(7, 10000);
    }

    /** Loads a stage, walks past the point that starts its boss script and defeats the boss. */
    public static void defeatStageBoss(byte stage, int scriptX) throws Exception {
        loadStage(stage);
        finishScripts(30000);
        GameCanvas.player.originX = scriptX;
        waitFor("the boss script", new Condition() {
            public boolean holds() {
                return GameCanvas.instance.scriptActive;
            }
        }, 3000);
        finishScripts(60000);
        // a levelled-up player's attack: at level 1 every blow does the minimum of 1
        GameCanvas.player.attack = 400;
        defeat(GameCanvas.instance.enemies[0]);
    }

    /** Puts the player beside an NPC slot and presses fire, which opens its dialog. */
    public static void talkTo(int npc) throws Exception {
        GameCanvas.player.originX = GameCanvas.instance.charPositions[npc][0] + 5;
        Thread.sleep(200);
        pressTo(53, 10, 2000);
    }

    /** Presses a key and waits for the screen it leads to. */
    public static void pressTo(int keyCode, int screen, long timeoutMs) throws Exception {
        press(keyCode);
        waitScreen(screen, timeoutMs);
    }

    /** Moves a menu's cursor down by steps and selects, waiting for the screen that opens. */
    public static void selectBelow(int steps, int screen) throws Exception {
        for (int i = 0; i < steps; i++) {
            press(-2);
        }
        pressTo(-5, screen, 2000);
    }

    /** Holds a key down for a while, as a player does to walk. */
    public static void hold(int keyCode, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(200);
    }

    /** Presses and releases a key through the emulator's display, on its event thread. */
    public static void press(int keyCode) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(250);
    }

    public static void waitScreen(final int screen, long timeoutMs) throws Exception {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                return GameScreen.currentScreen == screen;
            }
        }, timeoutMs);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    System.out.println("THREAD " + e.getKey().getName());
                    for (StackTraceElement el : e.getValue()) System.out.println("    " + el);
                }
                throw new AssertionError("timed out waiting for " + what + " (screen "
                        + GameScreen.currentScreen + ")");
            }
            Thread.sleep(20);
        }
    }
}
