/*
 * Stand-in for the phone's media manager (javax.microedition.media.Manager), not part of the game.
 * MicroEmulator's own Manager plays MIDI but answers null for AMR, which the phones the game was
 * made for play. This one hands MIDI on to MicroEmulator's MidiAudioPlayer and gives AMR a silent
 * player that keeps the MMAPI player states. It stands ahead of microemu-midp on the classpath of
 * the start command and of the tests, and is not packaged in the game's jar.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

public final class Manager {

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
		if ("audio/midi".equals(type)) {
			MidiAudioPlayer player = new MidiAudioPlayer();
			player.open(stream, type);
			return player;
		}
		if ("audio/amr".equals(type)) {
			return new SilentPlayer(type);
		}
		throw new MediaException("Unsupported content type: " + type);
	}

	/** MicroEmulator's players report here when they close; nothing is tracked. */
	static void mediaDone(Object player) {
	}

	/** Keeps the MMAPI states and their order; makes no sound. */
	static final class SilentPlayer implements Player {
		private final String contentType;
		private int state = UNREALIZED;
		private long mediaTime = 0;

		SilentPlayer(String contentType) {
			this.contentType = contentType;
		}

		private void checkOpen() {
			if (state == CLOSED) {
				throw new IllegalStateException("Player is closed");
			}
		}

		public void realize() throws MediaException {
			checkOpen();
			if (state == UNREALIZED) {
				state = REALIZED;
			}
		}

		public void prefetch() throws MediaException {
			realize();
			if (state == REALIZED) {
				state = PREFETCHED;
			}
		}

		public void start() throws MediaException {
			prefetch();
			state = STARTED;
		}

		public void stop() throws MediaException {
			checkOpen();
			if (state == STARTED) {
				state = PREFETCHED;
			}
		}

		public void deallocate() {
			checkOpen();
			if (state == STARTED || state == PREFETCHED) {
				state = REALIZED;
			}
		}

		public void close() {
			state = CLOSED;
		}

		public long setMediaTime(long now) throws MediaException {
			checkOpen();
			if (state == UNREALIZED) {
				throw new IllegalStateException("Player is unrealized");
			}
			mediaTime = now < 0 ? 0 : now;
			return mediaTime;
		}

		public long getMediaTime() {
			checkOpen();
			return mediaTime;
		}

		public int getState() {
			return state;
		}

		public long getDuration() {
			checkOpen();
			return TIME_UNKNOWN;
		}

		public String getContentType() {
			checkOpen();
			return contentType;
		}

		public void setLoopCount(int count) {
			checkOpen();
			if (state == STARTED) {
				throw new IllegalStateException("Player is started");
			}
			if (count == 0) {
				throw new IllegalArgumentException("Loop count 0");
			}
		}

		public void addPlayerListener(PlayerListener listener) {
			checkOpen();
		}

		public void removePlayerListener(PlayerListener listener) {
			checkOpen();
		}

		public Control[] getControls() {
			checkOpen();
			return new Control[0];
		}

		public Control getControl(String controlType) {
			checkOpen();
			return null;
		}
	}
}
