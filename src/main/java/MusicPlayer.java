import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Holds one looping MIDI player per track and keeps at most one playing.
 */
public final class MusicPlayer {

	// sound resources
	static String[] musicFiles = { "menu.mid", "shanjiao.mid", "cunzi.mid", "shulin.mid", "dongxue.mid" };

	private static Player[] player = new Player[musicFiles.length];
	static int mute = 0;
	static int currentTrack = 0;
	
	// Constructor
	public MusicPlayer() {
		int i;

		// Load Music & Init
		for (i = 0; i < player.length; i++) {

			// A resource that fails to load leaves its player null; play, the stop calls and closeAll skip it.
			InputStream is = GameCanvas.openResource(getClass(), "/mid/" + musicFiles[i]);

			try {
				player[i] = Manager.createPlayer(is, "audio/midi");
				player[i].realize();
				player[i].prefetch();
				// A loop count of -1 repeats the track until it is stopped.
				player[i].setLoopCount(-1);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	//
	// Music player controller
	//
	public static void play(int index) {
		// When muted, nothing starts, and the track that is already playing is left running.
		if (mute != 0) {
			return;
		}

		// STOP ALL PLAYING
		stopAll();

		try {
			if (player[index].getState() != Player.STARTED) {
				player[index].start();
			}
		} catch (MediaException e) {
		} catch (Exception e) {
		}
	}

	
	public final static void stop(int index) {
		try {
			player[index].stop();
		} catch (Exception e) {
		}
	}

	public final static void stopOthers(int index) {
		for (int i = 0; i < player.length; i++) {
			if (i != index) {
				try {
					player[i].stop();
				} catch (Exception e) {
				}
			}
		}
	}

	// stop all players
	public static final void stopAll() {
		for (int i = 0; i < player.length; i++) {
			try {
				player[i].stop();
			} catch (Exception e) {
			}
		}
	}

	// destroy players
	public final static void closeAll() {
		for (int i = 0; i < player.length; i++) {
			if (player[i] != null) {
				player[i].close();
			}
		}
	}

} // end of class MusicPlayer
