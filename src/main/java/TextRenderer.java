import java.io.DataInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

// Plays the animations of .anm3 files. A file names its image, then lists its animations:
//   UTF image, int count, then per animation: UTF id, int frames,
//   then per frame: int x, y, width, height (its rectangle in the image),
//   int offsetX, offsetY (the point drawn at the given position), int duration (ms).
// Files are counted as they are loaded and freed when the last user unloads them.
public final class TextRenderer {
	private static Hashtable files = new Hashtable(10);
	private static Hashtable useCounts = new Hashtable(10);
	private static String defaultFile;

	// When the animation started playing; below 0 before.
	public long startTime = -1;
	private GlyphSet sheet;
	private int first;
	private int[] durations;
	private int[] offsets;

	private TextRenderer(GlyphSet sheet, int first, int[] durations, int[] offsets) {
		this.sheet = sheet;
		this.first = first;
		this.durations = durations;
		this.offsets = offsets;
	}

	public final int getDuration() {
		int total = 0;
		for (int i = 0; i < durations.length; ++i) {
			total += durations[i];
		}

		return total;
	}

	public static final void load(String file) {
		Integer count = (Integer) useCounts.get(file);
		if (count != null) {
			useCounts.put(file, new Integer(count.intValue() + 1));
			return;
		}

		try {
			DataInputStream input = ResourceReader.openStream(file);
			String image = ResourceReader.readString(input);
			int animations = ResourceReader.readInt(input);
			Hashtable byId = new Hashtable(animations);
			Rect[] rects = new Rect[0];
			GlyphSet sheet = new GlyphSet(BitmapFont.loadImage(image), rects, file, image);

			for (int a = 0; a < animations; ++a) {
				String id = ResourceReader.readString(input);
				int frames = ResourceReader.readInt(input);
				int first = rects.length;
				int[] durations = new int[frames];
				int[] offsets = new int[frames * 2];
				Rect[] grown = new Rect[first + frames];
				System.arraycopy(rects, 0, grown, 0, first);
				rects = grown;

				for (int f = 0; f < frames; ++f) {
					rects[first + f] = new Rect(ResourceReader.readInt(input), ResourceReader.readInt(input),
							ResourceReader.readInt(input), ResourceReader.readInt(input));
					offsets[f * 2] = ResourceReader.readInt(input);
					offsets[f * 2 + 1] = ResourceReader.readInt(input);
					durations[f] = ResourceReader.readInt(input);
				}

				byId.put(id, new TextRenderer(sheet, first, durations, offsets));
			}

			input.close();
			sheet.frames = rects;
			files.put(file, byId);
			useCounts.put(file, new Integer(1));
			if (defaultFile == null) {
				defaultFile = file;
			}
		} catch (IOException exception) {
			throw new IllegalArgumentException(file);
		}
	}

	public static final void unload(String file) {
		Integer count = (Integer) useCounts.get(file);
		if (count == null) {
			return;
		}

		if (count.intValue() > 1) {
			useCounts.put(file, new Integer(count.intValue() - 1));
			return;
		}

		useCounts.remove(file);
		files.remove(file);
		if (file.equals(defaultFile)) {
			defaultFile = null;
		}
	}

	// Sets every animation back to not started.
	public static final void clear() {
		for (Enumeration all = files.elements(); all.hasMoreElements();) {
			for (Enumeration e = ((Hashtable) all.nextElement()).elements(); e.hasMoreElements();) {
				((TextRenderer) e.nextElement()).startTime = -1;
			}
		}
	}

	public static final void release() {
		files.clear();
		useCounts.clear();
		defaultFile = null;
	}

	public static final TextRenderer find(String file, String id) {
		Hashtable byId = (Hashtable) files.get(file);
		return byId == null ? null : (TextRenderer) byId.get(id);
	}

	// The file loaded first, that the canvas plays its own animations from.
	public static final String getDefault() {
		return defaultFile;
	}

	// Makes animation id of the default file ready to play from its start. The area it is shown in
	// (width x height) takes the frames at their own size.
	public static final void prepare(String id, int width, int height) {
		TextRenderer animation = find(defaultFile, id);
		if (animation != null) {
			animation.startTime = -1;
		}
	}

	// Draws the frame of animation id that is due at time, counted from startTime, or, when that is
	// below 0, from the animation's own start (its first draw). Returns true once a not looped
	// animation has played through; an id the file lacks draws nothing and has nothing left to play.
	public static final boolean draw(Graphics g, String id, String file, boolean mirrored, int x, int y, int time,
			long startTime, boolean looped, boolean centred) {
		TextRenderer animation = find(file, id);
		if (animation == null) {
			return true;
		}

		if (startTime < 0) {
			if (animation.startTime < 0) {
				animation.startTime = time;
			}
			startTime = animation.startTime;
		}

		int duration = animation.getDuration();
		long elapsed = time - startTime;
		boolean done = !looped && elapsed >= duration;
		if (looped && duration > 0) {
			elapsed %= duration;
		}

		int frame = 0;
		while (frame < animation.durations.length - 1 && elapsed >= animation.durations[frame]) {
			elapsed -= animation.durations[frame++];
		}

		Rect r = animation.sheet.frames[animation.first + frame];
		if (centred) {
			x -= r.width >> 1;
			y -= r.height >> 1;
		} else {
			x -= mirrored ? r.width - animation.offsets[frame * 2] : animation.offsets[frame * 2];
			y -= animation.offsets[frame * 2 + 1];
		}

		BitmapFont.drawFrameAt(g, animation.sheet, animation.first + frame, mirrored, x, y);
		return done;
	}
}
