/*
 * Turns music off at the sound prompt, then checks that no track is playing once the main menu is
 * shown.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundOffTest {

    @Test
    public void musicOffAtThePromptPlaysNothing() throws Exception {
        GameHarness.toMainMenu(false);
        Thread.sleep(500);
        assertEquals(-1, SoundTest.playingTrack());
    }
}
