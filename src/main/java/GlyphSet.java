import javax.microedition.lcdui.Image;

// One loaded sheet: its image (null while released), the rectangle of each frame by index,
// the file that lists the rectangles and the image's name.
public final class GlyphSet {
	public Image image;
	public Rect[] frames;
	public String file;
	public String name;

	public GlyphSet(Image image, Rect[] frames, String file, String name) {
		this.image = image;
		this.frames = frames;
		this.file = file;
		this.name = name;
	}
}
