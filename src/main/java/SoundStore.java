import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// The game's sounds on MMAPI: one player per loaded sound. A sound the machine cannot play
// is skipped, as on a phone with no speaker.
public final class SoundStore {
	// Content types by the kind that load is given.
	private static final String[] types = new String[] { "audio/midi" };
	static Player[] players = new Player[0];
	private static int count;
	private static boolean enabled;
	private static Player playing;

	public static final void init(int size) {
		players = new Player[size];
		count = 0;
	}

	// Loads the next sound; loops as MMAPI's setLoopCount takes it (-1 for ever).
	public static final void load(String path, int kind, int loops) {
		int index = count++;

		try {
			InputStream input = SoundStore.class.getResourceAsStream(path);
			Player player = Manager.createPlayer(input, types[kind]);
			player.realize();
			player.setLoopCount(loops);
			player.prefetch();
			players[index] = player;
			System.out.println("sound " + path + ": player created");
		} catch (Throwable error) {
			System.out.println("sound " + path + ": skipped, " + error);
		}
	}

	// Starts sound index from its beginning, stopping what plays; only while sound is enabled.
	public static final void play(int index) {
		if (!enabled || index >= players.length || players[index] == null) {
			return;
		}

		stop();

		try {
			players[index].setMediaTime(0);
			players[index].start();
			playing = players[index];
			System.out.println("sound " + index + ": started");
		} catch (Throwable error) {
			System.out.println("sound " + index + ": skipped, " + error);
		}
	}

	public static final void setEnabled(boolean on) {
		enabled = on;
		if (!on) {
			stop();
		}
	}

	public static final void stop() {
		if (playing != null) {
			try {
				playing.stop();
			} catch (Throwable error) {
			}
			playing = null;
		}
	}
}
