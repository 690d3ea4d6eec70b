import org.microemu.MIDletBridge;

/** Holds a key down through the emulator's display for a while, as a player does to walk. */
public final class MIDletKeys {

    private MIDletKeys() {
    }

    public static void hold(int keyCode, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(200);
    }
}
