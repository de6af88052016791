/*
 * Holds one animated sprite's position, motion and animation state, and links live actors into a
 * static doubly linked list that insertSorted keeps in ascending targetY order. startMove records
 * a start point and a linear motion; update then recomputes targetX or targetY from elapsed time
 * each frame, bounded by the play area, and finishMove makes the reached point the new start.
 * getFileName picks the animation file from type and variant, and release, load and draw pass
 * that name to TextRenderer. activeCount counts type-3 actors that have been built but not yet
 * released with true.
 */
import javax.microedition.lcdui.Graphics;

public final class Actor {
  public int startX;
  public int targetX;
  public int offsetX;
  public int startY;
  public int targetY;
  public int offsetY;
  public int moveStartTime;
  public int moveDuration;
  public int moveDistance;
  /**
   * 3 and 4 move along x (3 subtracts the distance, 4 adds it); 1 and 2 move along y (1 subtracts,
   * 2 adds).
   */
  public int moveType;
  public byte type;
  public byte variant;
  public int frame;
  public int repeat;
  public boolean looped;
  public boolean drawn;
  public boolean loaded;
  public boolean mirrored;
  /**
   * update only moves the actor while this is 1; startMove sets it and finishMove clears it.
   */
  public byte inMotion;
  public boolean active;
  public int[] attributes;
  public int frameTick;
  public int travel;
  public int counter;
  public int timer;
  public byte moving;
  public boolean pending;
  public Actor parent;
  public boolean finished;
  public int tag;
  public byte moveAxis;
  public static int[][] frameTable;
  public static String[] fileNames;
  public static int[][] stateTable;
  public static int[][] timingTable;
  public static byte activeCount;
  public Actor nextInList = null;
  public Actor prevInList = null;
  public static Actor head = null;

  static {
    // Indexed by type; type 5 has no file, so getFileName can return null and release skips
    // unloading in that case.
    fileNames = new String[] {"geroi.anm3", "interface.anm3", "lovywki.anm3", "Zombi1.anm3", "geroi.anm3", null};
    // One row per type, mapping an animation frame index to the id that draw passes as a string;
    // -1 entries appear in some rows.
    frameTable = new int[][] {
        {40, 41, 42, 43, 44, 23, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 28, 29, 30, 25, 26, 27},
        {5, 6, 11, 7, 8, 12, 9, 10, 13, 2, 3, 4, 1, 14},
        {20, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 10, 10, 14, -1, -1, -1, 17, -1, -1, -1, -1, 30, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 11, 11, 15, -1, -1, -1,
         18, -1, -1, -1, -1, 10, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 12, 12, 16, -1, -1, -1, 19, -1, -1, -1, -1, 13, 13, 50, -1, -1, -1, 22, -1, -1, -1, -1, 40,
         40, 41, 42, -1, -1, 44, 45, 46, -1, 43, 50, 50, 51, 52, -1, -1, 54, 55, 56, -1, 53, 60, 60, -1, -1, -1, -1, 62, -1, -1, -1, 61, 70, 70, 71, 72, -1, -1, 74,
         75, 76, -1, 73, 80, 80, -1, -1, -1, -1, 82, -1, -1, -1, 81, 83, 83, -1, -1, -1, -1, 85, -1, -1, -1, 84, 90, 90, -1, -1, -1, -1, 92, -1, -1, -1, 91, 86, 86,
         -1, -1, -1, -1, 88, -1, -1, -1, 87, 41, 41, 42, -1, -1, -1, 45, 46, -1, -1, 43, 51, 51, 52, -1, -1, -1, 55, 56, -1, -1, 53, 93, 93, 94, -1, -1, -1, 96, 97,
         -1, -1, 95},
        {1, 2, 1, 9, 10, 11, 3, 4, 5, 13, 15, 6, 7, 8, 14, 21, 22, 21, 29, 30, 31, 23, 24, 25, 33, 35, 26, 27, 28, 34, 41, 42, 41, 49, 50, 51, 43, 44, 45, 53,
         55, 46, 47, 48, 54, 1, 2, -1, -1, -1, -1, 3, 3, 4, 7, 7, 5, 5, 6, 8},
        {46, 47, 48, 49}};
    stateTable = new int[][] {{2, 1, 2, 1}, {1, 1, 3, 2}, {2, 2, 2, 2}, {1, 1, 4, 3}, {2, 2, 2, 2}, {1, 1, 5, 3}, {1, 1, 6, 4}, {2, 2, 2, 2},
        {2, 1, 2, 1}, {1, 1, 1, 1}, {1, 1, 1, 1}, {1, 1, 1, 1}, {1, 1, 1, 1}, {1, 1, 1, 1}, {1, 1, 1, 1}, {2, 1, 2, 1}, {2, 1, 2, 1}, {1, 1, 1, 1}};
    timingTable = new int[][] {{6, 6, 8, 12, 1, 2, 750}, {4, 4, 6, 10, 1, 1, 750}, {4, 4, 6, 10, 1, 1, 900}, {6, 6, 0, 0, 1, 1, 250}};
  }

  public Actor(byte type) {
    this.type = type;
    this.loaded = false;
    if (this.type == 3) {
      ++activeCount;
    }
  }

  /**
   * Always unlinks the actor from the list; unloadFile additionally unloads its file and
   * updates activeCount. The actor's own links are left as they were.
   */
  public final void release(boolean unloadFile) {
    if (unloadFile) {
      String file;
      if ((file = this.getFileName()) != null) {
        TextRenderer.unload(file);
      }
      if (this.type == 3) {
        --activeCount;
      }
    }
    if (this.nextInList != null) {
      this.nextInList.prevInList = this.prevInList;
    }
    if (this.prevInList != null) {
      this.prevInList.nextInList = this.nextInList;
    } else if (head == this) {
      head = this.nextInList;
    }
  }

  public static void releaseAll() {
    // Each call removes the current head, so the loop ends once the list is empty.
    while (head != null) {
      head.release(true);
    }
  }

  private void appendToList() {
    Actor current = head;
    Actor last = head;
    // Walks to the tail; an empty list leaves last null and the actor becomes head.
    while (current != null) {
      last = current;
      current = current.nextInList;
    }
    if (last == null) {
      this.prevInList = null;
      this.nextInList = null;
      head = this;
    } else {
      this.nextInList = null;
      this.prevInList = last;
      last.nextInList = this;
    }
  }

  // keeps the list ordered by y so that lower actors are drawn later
  public final void insertSorted() {
    if (head == null) {
      this.prevInList = null;
      this.nextInList = null;
      head = this;
      return;
    }
    Actor current = head;
    while (current != null) {
      // Strictly less than, so an actor with equal targetY goes after existing ones: inserting y =
      // 50 into 40, 50, 60 places it between the 50 and the 60.
      if (this.targetY < current.targetY) {
        this.nextInList = current;
        this.prevInList = current.prevInList;
        if (current.prevInList != null) {
          current.prevInList.nextInList = this;
        } else {
          head = this;
        }
        current.prevInList = this;
        return;
      }
      current = current.nextInList;
    }
    // No actor lies lower, so this one goes at the tail.
    this.appendToList();
  }

  public final void setPosition(int x, int y) {
    // Sets both the start and the current point.
    this.targetX = x;
    this.startX = this.targetX;
    this.targetY = y;
    this.startY = this.targetY;
  }

  public final void startMove(int startTime, int moveType, int duration, int distance) {
    this.moveType = moveType;
    this.startX = this.targetX;
    this.startY = this.targetY;
    this.moveStartTime = startTime;
    this.moveDuration = duration;
    this.moveDistance = distance;
    // moveAxis is reset here, so vertical motion then comes only from moveType 1 or 2.
    this.inMotion = 1;
    this.moveAxis = 0;
  }

  public final void update(int time, int maxX, int maxY, boolean keepMargin) {
    if (this.inMotion == 1) {
      // Horizontal motion; with keepMargin x stays between 32 and maxX - 32 after ResourceReader.clamp.
      if (this.moveType == 3 || this.moveType == 4) {
        int dx = interpolate(time, this.moveStartTime, this.moveDuration, this.moveDistance);
        if (this.moveType == 3) {
          dx = -dx;
        }
        this.targetX = this.startX + dx;
        int left;
        int right;
        if (keepMargin) {
          left = 32;
          right = 32;
        } else {
          right = left = 0;
        }
        this.targetX = ResourceReader.clamp(this.targetX, left, maxX - right);
      }
      // Vertical motion; with keepMargin the bounds passed to ResourceReader.clamp are 48 at the top and
      // maxY - 16 at the bottom.
      if (this.moveType == 1 || this.moveType == 2 || this.moveAxis == 1 || this.moveAxis == 2) {
        int dy = interpolate(time, this.moveStartTime, this.moveDuration, this.moveDistance);
        if (this.moveType == 1 || this.moveAxis == 1) {
          dy = -dy;
        }
        this.targetY = this.startY + dy;
        int top;
        int bottom;
        if (keepMargin) {
          top = 48;
          bottom = 16;
        } else {
          bottom = top = 0;
        }
        this.targetY = ResourceReader.clamp(this.targetY, top, maxY - bottom);
      }
    }
  }

  public final void finishMove() {
    // Copies the reached point into startX and startY and stops motion so later updates leave it
    // in place.
    this.setPosition(this.targetX, this.targetY);
    this.inMotion = 0;
    this.moveAxis = 0;
  }

  public static int interpolate(long time, long startTime, int duration, int distance) {
    // Linear and not capped at duration: time 500, start 0, duration 1000, distance 64 gives 32;
    // at 2000 it gives 128, so only the clamp in update bounds it. A zero duration throws
    // ArithmeticException.
    return (int) ((time - startTime) * distance / duration);
  }

  public final void load() {
    // Loads the actor's animation file and marks the actor loaded.
    TextRenderer.load(this.getFileName());
    this.loaded = true;
  }

  public final void setAnimation(int frame, int repeat, boolean looped) {
    this.frame = frame;
    this.repeat = repeat;
    this.looped = looped;
    this.drawn = false;
    this.mirrored = false;
    this.finished = false;
  }

  public final String getFileName() {
    String name = fileNames[this.type];
    // Type 2 with variant 1, 3, 5 or 6 uses its own file instead of the table entry.
    if (this.type == 2 && (this.variant == 1 || this.variant == 3 || this.variant == 5 || this.variant == 6)) {
      name = "vzriv.anm3";
    }
    // Type 3 variants 0 to 3 each select their own file; other variants keep the table entry.
    if (this.type == 3) {
      if (this.variant == 0) {
        name = "Zombi1.anm3";
      }
      if (this.variant == 1) {
        name = "Zombi2.anm3";
      }
      if (this.variant == 2) {
        name = "Zombi3.anm3";
      }
      if (this.variant == 3) {
        name = "Zombi4.anm3";
      }
    }
    return name;
  }

  public final void draw(Graphics g, int x, int y, int time) {
    // drawn is set once TextRenderer.draw reports true and is cleared again only by
    // setAnimation.
    if (TextRenderer.draw(g, "" + frameTable[this.type][this.frame], this.getFileName(), this.mirrored, x, y, time, this.repeat, this.looped, false)) {
      this.drawn = true;
    }
  }
}
