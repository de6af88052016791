/*
 * Draws and drives a horizontal option picker: a tiled track with a framed box that shows one
 * label from a fixed list and maps it to an int value. The constructor copies the labels and
 * values and sizes the box from the shared sprite sheet, so loadAssets must run first. step moves
 * the selection with wraparound and starts a 400 ms slide, which draw plays back and ends; draw
 * must keep being called for a later step to take effect. Box width and offset are static fields
 * shared by every instance and by drawTitledFrame, so the last writer sets them for all.
 */
import javax.microedition.lcdui.Graphics;

public final class ValueSelector {

  private static GlyphSet spriteSheet;
  public int kind;
  private String[] labels;
  private int[] values;
  private static int trackWidth;
  /**
   * Index into both labels and values, starting at 0; the two arrays are read with the same index,
   * so they are expected to be the same length.
   */
  private int selected;
  private int previousSelected;
  private int fontId;
  private int textY;
  /**
   * Timer value at which the current slide began, or -1 when idle; step only changes the selection
   * while this is -1.
   */
  private int animStart;
  /**
   * The direction of the last step; forward slides the box to the left in draw.
   */
  private boolean forward;
  private static int innerWidth;
  private static int innerOffset;


  public ValueSelector(int kind, String[] labels, int[] values, int trackWidth, int fontId) {
    this.labels = new String[labels.length];
    System.arraycopy(labels, 0, this.labels, 0, labels.length);
    this.values = new int[values.length];
    System.arraycopy(values, 0, this.values, 0, values.length);
    this.kind = kind;
    ValueSelector.trackWidth = trackWidth;
    // (7 + w) << 1 groups as (7 + w) * 2, so the box is the track minus 7 + w on each side,
    // rounded down to whole tiles of frame 55, plus two end tiles; with w = 8 and trackWidth =
    // 100: 100 - 30 = 70, 70 / 8 * 8 = 64, plus 16 gives 80.
    innerWidth = (trackWidth - (7 + spriteSheet.frames[55].width << 1))
        / spriteSheet.frames[55].width * spriteSheet.frames[55].width + (spriteSheet.frames[55].width << 1);
    this.fontId = fontId;
    // The next three steps centre the font vertically in a frame-40 row: (row height - font
    // height) / 2.
    ValueSelector.innerOffset = spriteSheet.frames[40].height >> 1;
    textY = spriteSheet.frames[40].height;
    textY -= BitmapFont.getLineHeight(this.fontId);
    textY >>= 1;
    animStart = -1;
  }


  public final void draw(Graphics graphics, int originX, int originY, int gameTimer) {
    for (int step = 0; step <= trackWidth; step += spriteSheet.frames[40].width) {
      BitmapFont.drawFrameAt(graphics, spriteSheet, 40, false, originX + step, originY);
    }

    for (int step = 0; step <= trackWidth; step += spriteSheet.frames[1].width) {
      BitmapFont.drawFrameAt(graphics, spriteSheet, 1, false, originX + step, originY);
      BitmapFont.drawFrameAt(graphics, spriteSheet, 1, false, originX + step, originY + spriteSheet.frames[40].height - spriteSheet.frames[1].height);
    }

    int x = originX + (trackWidth - innerWidth >> 1);
    // One and a half track widths, for example 150 for a 100-wide track, so the box travels well
    // past the track edge before it turns back.
    int slideDistance = 3 * trackWidth >> 1;
    int direction = 0;
    int displayIndex = selected;
    // This is the only place a finished slide is cleared, which is why step stays blocked until
    // draw runs after 400 ms.
    if ((animStart >= 0) && (gameTimer - animStart > 400)) {
      animStart = -1;
    }
    // the box slides out showing the previous label and back in with the new one over 400 ms
    if (animStart >= 0) {
      // If the helpers scale 2 * slideDistance by elapsed / 400, then with slideDistance 150 the
      // progress is 75 at 100 ms and 225 at 300 ms.
      int animProgress = FixedMath.mul(slideDistance << 1, FixedMath.div(gameTimer - animStart, 400));
      direction = this.forward ? -1 : 1;
      if (animProgress > slideDistance) {
        // Second half: 225 - 300 gives -75, so the box comes back from the opposite side and
        // reaches 0 offset at 400 ms.
        x += direction * (animProgress - (slideDistance << 1));
      } else {
        x += direction * animProgress;
        // First half: the box moves away, still showing the label it had before step.
        displayIndex = previousSelected;
      }
    }

    int y = originY + ValueSelector.innerOffset + 2;
    BitmapFont.drawFrameAt(graphics, spriteSheet, 55, false, x, y);
    BitmapFont.drawFrameAt(graphics, spriteSheet, 54, false, x, y - spriteSheet.frames[54].height);
    BitmapFont.drawFrameAt(graphics, spriteSheet, 55, false, x + innerWidth - spriteSheet.frames[55].width, y);
    BitmapFont.drawFrameAt(graphics, spriteSheet, 54, false, x + innerWidth - spriteSheet.frames[54].width, y - spriteSheet.frames[54].height);
    // Fills between the two end tiles in steps of one tile, with frame 54 always stacked directly
    // above frame 55.
    for (int step = spriteSheet.frames[55].width; step <= innerWidth - (spriteSheet.frames[55].width << 1); step += spriteSheet.frames[55].width) {
      BitmapFont.drawFrameAt(graphics, spriteSheet, 55, false, x + step, y);
      BitmapFont.drawFrameAt(graphics, spriteSheet, 54, false, x + step, y - spriteSheet.frames[54].height);
    }
    // Frame 11 is centred in a 10-pixel margin at each end of the box.
    BitmapFont.drawFrameAt(graphics, spriteSheet, 11, false, x + (10 - spriteSheet.frames[11].width >> 1), y - (spriteSheet.frames[11].height >> 1));
    BitmapFont.drawFrameAt(graphics, spriteSheet, 11, false, x + innerWidth - 10 + (10 - spriteSheet.frames[11].width >> 1), y - (spriteSheet.frames[11].height >> 1));
    // Frame 37 sits just inside each margin; the right copy is drawn mirrored.
    BitmapFont.drawFrameAt(graphics, spriteSheet, 37, false, x + 10, y - (spriteSheet.frames[37].height >> 1));
    BitmapFont.drawFrameAt(graphics, spriteSheet, 37, true, x + innerWidth - 10 - spriteSheet.frames[37].width, y - (spriteSheet.frames[37].height >> 1));
    // Text space is the box minus both frame-37 sprites, both 10-pixel margins and a 1-pixel gap
    // on each side.
    int textWidth = innerWidth - (spriteSheet.frames[37].width + 10 + 1 << 1);
    int textX = x + spriteSheet.frames[37].width + 1 + 10;
    BitmapFont.drawText(graphics, labels[displayIndex], fontId, gameTimer, 20, true, true, textX, originY + textY + 2, textWidth, BitmapFont.getLineHeight(fontId));
  }

  public final int step(boolean forward, int gameTimer) {
    // While a slide is running the press is ignored and the current value is returned unchanged.
    if (animStart < 0) {
      previousSelected = selected;

      if (forward) {
        selected++;
        if (selected == labels.length) {
          selected = 0;
        }
      }
      if (!forward) {
        selected--;
        if (selected < 0) {
          selected = labels.length - 1;
        }
      }
      animStart = gameTimer;
      this.forward = forward;
    }
    // Returns the value for the new index at once, even though draw keeps showing the old label
    // for the first half of the slide.
    return values[selected];
  }

  public final int getValue() {
    return values[selected];
  }

  public static int getRowHeight() {
    // Height of one frame-40 track tile, which is also the height draw fills.
    return spriteSheet.frames[40].height;
  }

  public static final void loadAssets() {
    // Loading only when null makes repeated calls harmless; releaseAssets sets it back to null so
    // a later load works.
    if (spriteSheet == null) {
      spriteSheet = BitmapFont.getOrLoadFont("interface.obj", "interface_win.png");
      BitmapFont.acquire(spriteSheet);
    }
  }

  public static final void releaseAssets() {
    if (spriteSheet != null) {
      BitmapFont.release(spriteSheet);
      spriteSheet = null;
    }
  }

  /**
   * Draws a titled box centred in width at y, using the given sheet instead of the shared one, and
   * returns the row height so callers can advance y. It overwrites the static innerOffset and
   * innerWidth that every selector's draw reads; innerOffset here is half the row height minus 1,
   * one pixel less than the constructor sets.
   */
  public static int drawTitledFrame(Graphics graphics, GlyphSet sheet, int y, int width, String title, int gameTimer) {
    int rowHeight = sheet.frames[40].height;
    innerOffset = (rowHeight >> 1) - 1;
    innerWidth = (width - (7 + sheet.frames[55].width << 1)) / sheet.frames[55].width * sheet.frames[55].width + (sheet.frames[55].width << 1);
    int x = width - innerWidth >> 1;
    BitmapFont.drawFrameAt(graphics, sheet, 55, false, x, y + innerOffset);
    BitmapFont.drawFrameAt(graphics, sheet, 54, false, x, y + innerOffset - sheet.frames[54].height);
    BitmapFont.drawFrameAt(graphics, sheet, 55, false, x + innerWidth - sheet.frames[55].width, y + innerOffset);
    BitmapFont.drawFrameAt(graphics, sheet, 54, false, x + innerWidth - sheet.frames[54].width, y + innerOffset - sheet.frames[54].height);

    for (int step = sheet.frames[55].width; step <= innerWidth - (sheet.frames[55].width << 1); step += sheet.frames[55].width) {
      BitmapFont.drawFrameAt(graphics, sheet, 55, false, x + step, y + innerOffset);
      BitmapFont.drawFrameAt(graphics, sheet, 54, false, x + step, y + innerOffset - sheet.frames[54].height);
    }

    BitmapFont.drawFrameAt(graphics, sheet, 11, false, x + (10 - sheet.frames[11].width >> 1), y + innerOffset - (sheet.frames[11].height >> 1));
    BitmapFont.drawFrameAt(graphics, sheet, 11, false, x + innerWidth - 10 + (10 - sheet.frames[11].width >> 1), y + innerOffset - (sheet.frames[11].height >> 1));

    // 22 is 2 * (10 + 1): the 10-pixel margin and 1-pixel gap on each side.
    int textWidth = innerWidth - 22;
    BitmapFont.drawText(graphics, title, 0, gameTimer, 20, true, true, x + 10 + 1, y + innerOffset - (BitmapFont.getLineHeight(0) >> 1), textWidth, BitmapFont.getLineHeight(0));
    return rowHeight;
  }

}
