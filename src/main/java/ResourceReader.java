/*
 * Reads the jar's resources, giving data streams for binary files and a table of texts keyed by
 * number, and adds two small integer helpers for timing and ranges. init must be called with the
 * MIDlet before load, because load reads through the MIDlet's class. getText then answers from one
 * shared table that each load adds to; a later line with the same id replaces the earlier one.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public final class ResourceReader {
	private static MIDlet midlet;
	private static Hashtable texts = new Hashtable(100);

	// Opens a resource at the jar's root.
	public static final DataInputStream openStream(String name) throws IOException {
		// getResourceAsStream resolves a name without a leading slash against this class's
		// package, so one is added to start from the root.
		if (name.charAt(0) != '/') {
			name = '/' + name;
		}

		InputStream input = ResourceReader.class.getResourceAsStream(name);
		// A missing resource comes back as null; rethrowing it as IOException, with the name as
		// its message, lets callers treat it like any other read failure.
		if (input == null) {
			throw new IOException(name);
		}

		return new DataInputStream(input);
	}

	public static final String readString(DataInputStream input) throws IOException {
		return input.readUTF();
	}

	public static final int readInt(DataInputStream input) throws IOException {
		return input.readInt();
	}

	public static final void init(MIDlet app) {
		midlet = app;
	}

	// Reads the game's texts: UTF-8 lines of the form "id=text".
	public static final void load(String name) {
		try {
			InputStream input = midlet.getClass().getResourceAsStream('/' + name);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int b;
			while ((b = input.read()) != -1) {
				bytes.write(b);
			}
			input.close();

			// The whole file is buffered first so that decoding sees each multi-byte UTF-8
			// character whole.
			String data = new String(bytes.toByteArray(), "UTF-8");
			int start = 0;
			while (start < data.length()) {
				int end = data.indexOf('\n', start);
				if (end < 0) {
					end = data.length();
				}

				String line = data.substring(start, end);
				// Strips the carriage return of CRLF line ends, so the line "7=Hi\r\n" stores
				// "Hi".
				if (line.endsWith("\r")) {
					line = line.substring(0, line.length() - 1);
				}

				int equals = line.indexOf('=');
				// equals > 0 skips lines that have no '=' or an empty id; an id that is not a
				// number throws NumberFormatException out of load.
				if (equals > 0) {
					texts.put(new Integer(Integer.parseInt(line.substring(0, equals))), line.substring(equals + 1));
				}
				start = end + 1;
			}
		} catch (IOException exception) {
			// Any read failure surfaces unchecked, naming the file.
			throw new IllegalArgumentException(name);
		}
	}

	public static final String getText(int id) {
		// An id never loaded gives null.
		return (String) texts.get(new Integer(id));
	}

	// Moves linearly from `from` to `to` over duration ms from start; exactly `to` from then on.
	public static final int interpolate(long time, long start, int from, int to, int duration) {
		long elapsed = time - start;
		if (elapsed >= duration) {
			return to;
		}

		// Also covers a time before start.
		if (elapsed <= 0) {
			return from;
		}

		// The product is computed in long because elapsed is long; for example, from 0 to 100 over
		// 400 ms, at 100 ms this gives 0 + 100 * 100 / 400 = 25.
		return from + (int) ((to - from) * elapsed / duration);
	}

	public static final int clamp(int value, int min, int max) {
		if (value < min) {
			return min;
		}

		if (value > max) {
			return max;
		}

		return value;
	}
}
