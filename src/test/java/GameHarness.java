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
        press(music ? -5 : -7);
        waitScreen(37, 20000);
        press(35);
        waitScreen(2, 5000);
    }

    /** From the main menu: new game, skip the story text, load stage 0 and reach play. */
    public static void newGame() throws Exception {
        toMainMenu(false);
        press(-5);
        waitScreen(22, 3000);
        press(-5);
        waitScreen(7, 20000);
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
