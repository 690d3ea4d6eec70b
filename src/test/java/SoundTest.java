/*
 * Reads the MusicPlayer's player array to see which track is playing. It checks the startup track,
 * the music setting's off and on toggle, and the track of each stage.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    /** The index of the one track that is playing, or -1 when none is. */
    static int playingTrack() throws Exception {
        // The array is private and static, so it is read by reflection with a null instance.
        // Player.STARTED is the MMAPI state of a playing player.
        Field field = MusicPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        Player[] players = (Player[]) field.get(null);
        int playing = -1;
        for (int i = 0; i < players.length; i++) {
            if (players[i].getState() == Player.STARTED) {
                // Fails at once if a second started player turns up.
                assertEquals("only one track plays at a time", -1, playing);
                playing = i;
            }
        }
        return playing;
    }

    private static void expectTrack(final int track) throws Exception {
        GameHarness.waitFor("track " + track, new GameHarness.Condition() {
            public boolean holds() throws Exception {
                return playingTrack() == track;
            }
        }, 3000);
    }

    @Test
    public void musicOnPlaysTheStartupTrackTheSettingSwitchesItAndEachStagePlaysItsTrack() throws Exception {
        GameHarness.toMainMenu(true);
        expectTrack(2);

        // Four steps right open the settings (4); each select turns music off, then back on to
        // track 2.
        for (int i = 0; i < 4; i++) {
            GameHarness.press(-4);
        }
        GameHarness.pressTo(-5, 4, 2000);
        GameHarness.press(-5);
        expectTrack(-1);
        GameHarness.press(-5);
        expectTrack(2);
        GameHarness.pressTo(-7, 2, 2000);

        GameHarness.pressTo(-5, 22, 2000);
        GameHarness.pressTo(-5, 7, 20000);
        expectTrack(2);
        // Each pair is a stage and the track its loading must start: stage 2 starts track 1, 5
        // starts 0, 9 starts 3 and 17 starts 4.
        byte[][] stageTracks = {{2, 1}, {5, 0}, {9, 3}, {17, 4}};
        for (int i = 0; i < stageTracks.length; i++) {
            GameHarness.finishScripts(30000);
            GameHarness.loadStage(stageTracks[i][0]);
            expectTrack(stageTracks[i][1]);
        }
    }
}
