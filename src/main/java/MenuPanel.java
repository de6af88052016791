/*
 * Renders a rectangular panel that slides vertically onto and off the screen and holds one of
 * several contents: a title, wrapped text, a scrollable list or two-column list, a selectable
 * menu, or a two-answer choice. Callers run init once to load the shared interface sheet, build a
 * panel, and fill it with setTitle, setText, setMenu or setLines. They then call slideIn and call
 * render each frame until it returns true after slideOut. render moves the state from 1 to 2 and
 * from 3 to 4 as each slide reaches its end value, and hands type 9 panels to drawTextPanel, which
 * uses a separately loaded effect sheet. Scroll position, menu highlight and the pending scroll
 * direction are static, so every panel and the static drawFrame share them; input code sets
 * scrollDir and the next render consumes it.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuPanel {
    private static GlyphSet interfaceSheet;
    private static GlyphSet effectSheet;
    /**
     * Guards init and dispose so the interface sheet is acquired and released once per load.
     */
    private static boolean loaded = false;
    private static int sideMargin;
    private static int borderPad;
    /**
     * rowSpan and baseSpan are static fixed-point values, so each constructor call replaces the
     * height that every panel renders with; FixedMath.fromFixed turns rowSpan back into pixels for
     * drawing.
     */
    private static long rowSpan;
    private static long baseSpan;
    private static int width;
    private static long defaultSpan = FixedMath.toFixed(180);
    /**
     * Slide state: -1 before slideIn, 1 sliding in, 2 fully open, 3 sliding out, 4 slid out.
     */
    public byte state = -1;
    /**
     * Time at which the current slide began, passed to ResourceReader.interpolate as its start
     * time.
     */
    private long stateTime;
    private String title = null;
    private short titleWidth;
    /**
     * -1 hides the choice; 0 or 1 marks which of the two answers is underlined.
     */
    public byte choice = -1;
    public int type = -1;
    /**
     * Text given to setText but not yet wrapped; the next render wraps it into lines, because the
     * wrap width depends on the speaker sprite and panel type.
     */
    private String pendingText;
    private String[] lines;
    private String[] items;
    /**
     * Index of the first visible row, shared by all panels and by drawFrame.
     */
    public static int scrollOffset;
    /**
     * Highlighted row in menu mode; getSelectedValue reads menuIds at this index.
     */
    public static int menuIndex;
    /**
     * Pending scroll request: negative moves up, positive moves down, zero does nothing; render
     * resets it to 0 after applying it.
     */
    public static byte scrollDir;
    /**
     * Below 0 means no effect sprite; otherwise it selects the effect frame, and the values 1 and
     * 2 also change the slide directions.
     */
    public int speaker = -1;
    private int[] menuIds;
    /**
     * startY, endY and speed are the from value, to value and duration given to
     * ResourceReader.interpolate; offsetY is the panel's current top.
     */
    private int startY;
    private int offsetY;
    private int endY;
    private int speed;
    /**
     * Frame ids for the bottom border row, created once by drawFrame and kept so the randomly
     * chosen cells stay the same on every frame.
     */
    private int[] cellIds;

    /**
     * Starts one span above the screen with target 0, matching slideIn's default path; only type 9
     * loads the effect sheet, which drawTextPanel needs.
     */
    public MenuPanel(final int type, final int span) {
        this.type = type;
        baseSpan = FixedMath.toFixed(span);
        rowSpan = baseSpan;
        startY = offsetY = -span;
        endY = 0;
        speed = 180;
        if (type == 9) {
            loadEffects();
        }
    }

    private static void loadEffects() {
        effectSheet = BitmapFont.getOrLoadFont("mov.obj", "mult18.png");
        BitmapFont.acquire(effectSheet);
    }

    public static void unloadEffects() {
        BitmapFont.release(effectSheet);
        effectSheet = null;
    }

    /**
     * Tiles frame index from left + 3 while a whole tile still fits, then draws one closing tile
     * flush against right - 3. Example with left 3, right 173 and tile width 10: tiles land at 6,
     * 16, ... 156, and the closing tile lands at 160, overlapping the last one so the row ends at
     * 170.
     */
    private static final void drawTiledRow(final Graphics graphics, final GlyphSet sheet, final int left, final int right, final int y, final int index) {
        for (int x = 0; x < right - left - 6 - sheet.frames[index].width; x += sheet.frames[index].width) {
            BitmapFont.drawFrameAt(graphics, sheet, index, false, left + 3 + x, y);
        }
        BitmapFont.drawFrameAt(graphics, sheet, index, false, right - 3 - sheet.frames[28].width, y);
    }

    /**
     * Draws a type 9 panel: a solid fill, an effect sprite that slides in from the left (or from
     * the right when speaker is 2), and wrapped text beside it. It returns true only once the
     * slide-out has finished (state 4).
     */
    private final boolean drawTextPanel(final Graphics graphics, final long time) {
        // spriteX and spriteY stay 0 when there is no speaker or the state is outside 1 to 3; no
        // sprite is drawn then.
        int spriteX = 0;
        int spriteY = 0;
        final int span = FixedMath.fromFixed(rowSpan);
        final int top = offsetY;
        final int right = width;
        final int bottom = top + span;
        // Clears the whole span each frame before the sprite and text are drawn over it.
        graphics.setColor(197379);
        graphics.fillRect(0, top, width, span);
        if (speaker >= 0 && state == 1) {
            if (speaker != 2) {
                // While sliding in, the sprite moves from just off the left edge to sideMargin, or
                // for speaker 2 from just off the right edge to borderPad inside it, over a fixed
                // 90 rather than the panel's speed.
                spriteX = ResourceReader.interpolate(time, stateTime, -effectSheet.frames[speaker].width, sideMargin, 90);
            }
            else {
                spriteX = ResourceReader.interpolate(time, stateTime, right, right - effectSheet.frames[speaker].width - borderPad, 90);
            }
            // Centres the sprite in the span relative to endY, the panel's final top, rather than
            // the moving offsetY. Example: span 60, sprite height 40 and endY 0 give spriteY 10.
            spriteY = (span - effectSheet.frames[speaker].height >> 1) + endY;
        }
        else if (speaker >= 0 && state == 2) {
            if (speaker != 2) {
                spriteX = sideMargin;
            }
            else {
                spriteX = right - effectSheet.frames[speaker].width - borderPad;
            }
            // Once open, the sprite is centred on the panel's current top.
            spriteY = (bottom - top - effectSheet.frames[speaker].height >> 1) + top;
        }
        else if (speaker >= 0 && state == 3) {
            if (speaker != 2) {
                // Slide-out reverses the slide-in path and centres relative to startY, the top
                // where the slide-out began.
                spriteX = ResourceReader.interpolate(time, stateTime, sideMargin, -effectSheet.frames[speaker].width, 90);
            }
            else {
                spriteX = ResourceReader.interpolate(time, stateTime, right - effectSheet.frames[speaker].width - borderPad, right, 90);
            }
            spriteY = (span - effectSheet.frames[speaker].height >> 1) + startY;
        }
        if (speaker >= 0 && (state == 1 || state == 2 || state == 3)) {
            BitmapFont.drawFrameAt(graphics, effectSheet, speaker, false, spriteX, spriteY);
        }
        // Wrapping is deferred to the first render; without a sprite (speaker below 0) the text takes
        // the whole width between the borders.
        if (pendingText != null) {
            if (speaker >= 0) {
                lines = BitmapFont.wrapText(pendingText, 0, width - effectSheet.frames[speaker].width - borderPad);
            }
            else {
                lines = BitmapFont.wrapText(pendingText, 0, width - (borderPad << 1));
            }
            // Clearing pendingText makes the wrap happen once; later frames reuse lines.
            pendingText = null;
        }
        if (lines != null) {
            // h starts as the full text height in pixels and is cut down below if it doesn't fit.
            int h = lines.length * BitmapFont.getLineHeight(0);
            int length = lines.length;
            int scrollFlag = 0; // 1 when scroll arrows are drawn
            int x;
            int w;
            if (speaker < 0) {
                x = borderPad;
                w = width - (borderPad << 1);
            }
            else {
                if (speaker != 2) {
                    // Text sits to the right of the sprite for speakers other than 2, and starts
                    // at sideMargin when the sprite is on the right.
                    x = sideMargin + effectSheet.frames[speaker].width;
                }
                else {
                    x = sideMargin;
                }
                w = width - sideMargin - effectSheet.frames[speaker].width - borderPad;
            }
            // On overflow, one frame-68 height is reserved at the bottom for the scroll frames and
            // length becomes the rows that fit. Example: span 60, frame 68 height 8 and line
            // height 13 give h 52 and length 4.
            if (h > bottom - top) {
                length = (h = bottom - top - interfaceSheet.frames[68].height) / BitmapFont.getLineHeight(0);
                if (scrollOffset != 0) {
                    scrollFlag = 1;
                    // Frames 68 and 69 sit side by side, centred in the text width; 68 shows only
                    // when scrolled past the top, 69 only while rows remain below.
                    BitmapFont.drawFrameAt(graphics, interfaceSheet, 68, false, x + (w - (interfaceSheet.frames[68].width << 1)) / 2, bottom - interfaceSheet.frames[68].height);
                }
                if (scrollOffset + length < lines.length) {
                    scrollFlag = 1;
                    BitmapFont.drawFrameAt(graphics, interfaceSheet, 69, false, x + (w - (interfaceSheet.frames[68].width << 1)) / 2 + interfaceSheet.frames[68].width, bottom - interfaceSheet.frames[68].height);
                }
            }
            // Pages by a whole screen of length rows. With 10 lines and 4 per page, down goes 0,
            // 4, 8, and a further down would reach 12 so it stays at 8; up from 2 clamps to 0.
            if (scrollDir < 0) {
                if ((scrollOffset -= length) < 0) {
                    scrollOffset = 0;
                }
                scrollDir = 0;
            }
            else if (scrollDir > 0) {
                if ((scrollOffset += length) >= lines.length) {
                    scrollOffset -= length;
                }
                scrollDir = 0;
            }
            int y;
            // Centres the text block vertically, leaving room for the scroll frames when they are
            // drawn, and clamps y to at least 1.
            if ((y = top + (bottom - top - ((scrollFlag != 0) ? interfaceSheet.frames[31].height : 0) - h >> 1)) < 1) {
                y = 1;
            }
            BitmapFont.drawLines(graphics, lines, x, y, w, h, 0, MenuPanel.scrollOffset, true, null);
        }
        // Returns true only in state 4, so callers keep rendering until the slide-out has
        // finished.
        if (state == 4) {
            return true;
        }
        return false;
    }

    public final boolean render(final Graphics graphics, final long time) {
        final int w = MenuPanel.width;
        // Only the two slide states advance here; in states 2 and 4 offsetY keeps its value.
        switch (state) {
            case 1: {
                offsetY = ResourceReader.interpolate(time, stateTime, startY, endY, speed);
                // The transition happens only when the interpolated value lands exactly on endY,
                // so it relies on ResourceReader.interpolate returning the end value once the duration has
                // passed.
                if (offsetY == endY) {
                    state = 2;
                    stateTime = time;
                    break;
                }
                break;
            }
            case 3: {
                // Same end check as the slide-in; reaching state 4 makes render return true.
                offsetY = ResourceReader.interpolate(time, stateTime, startY, endY, speed);
                if (offsetY == endY) {
                    state = 4;
                    stateTime = time;
                    break;
                }
                break;
            }
        }
        // Type 9 panels skip the framed layout and use a solid fill instead.
        if (type == 9) {
            return drawTextPanel(graphics, time);
        }
        final int span = FixedMath.fromFixed(rowSpan);
        final int top = offsetY;
        // Fills the span with frame 40 tiles, with columns up to and including x = w so the right
        // edge is covered.
        for (int y = 0; y < span; y += interfaceSheet.frames[40].height) {
            for (int px = 0; px <= w; px += interfaceSheet.frames[40].width) {
                BitmapFont.drawFrame(graphics, interfaceSheet, 40, false, px, offsetY + y, px, offsetY + y, interfaceSheet.frames[40].width, interfaceSheet.frames[40].height);
            }
        }
        // inner leaves 3 px on each side; w 176 gives left 3 and right 173.
        final int inner = w - 6;
        final int left;
        final int right = (left = w - inner >> 1) + inner;
        final int innerTop = top + 3;
        final int innerSpan = span - 9;
        // Passing cellIds in and storing the result keeps the bottom border cells created on the
        // first call; title and text are null, so drawFrame draws only the border and render lays
        // out the contents itself.
        cellIds = drawFrame(graphics, w, span, interfaceSheet, 0, top, cellIds, null, null, true);
        // textTop and textBottom bound the area between the top border row (frame 54) and the
        // bottom row (frame 55), then widen it by 2 px at each end.
        int textTop = top + (3 + interfaceSheet.frames[54].height);
        int textBottom = innerTop + innerSpan - interfaceSheet.frames[55].height;
        textTop -= 2;
        textBottom += 2;
        if (title != null && title.length() > 0) {
            // titleWidth is cached by setTitle, so centring the title needs no measuring each
            // frame.
            final int titleX = w - titleWidth >> 1;
            final int titleY = textTop;
            BitmapFont.drawString(graphics, titleX, titleY, title, 0);
            final int after = titleY + BitmapFont.getLineHeight(0);
            graphics.setColor(16711165);
            drawTiledRow(graphics, interfaceSheet, left, right, after, 28);
            textTop = after;
        }
        if (choice >= 0) {
            final String[] answers = {ResourceReader.getText(11), ResourceReader.getText(12)};
            // The answers fill the last two line heights above textBottom, and cy puts the
            // underline under the chosen one. With line height 12 and textBottom 200, answer 0 is
            // drawn at 176 and answer 1 at 188, and the underline sits at 187 for choice 0 or 199
            // for choice 1.
            int cy = textBottom - BitmapFont.getLineHeight(0);
            if (choice == 0) {
                cy -= BitmapFont.getLineHeight(0);
            }
            BitmapFont.stringWidth(answers[choice], 0);
            graphics.setColor(16384000);
            // Resets the clip to a fixed 176x220 area, overriding any clip that drawFrame left
            // behind.
            graphics.setClip(0, 0, 176, 220);
            // A 40 px wide, 2 px high rectangle centred in inner serves as the underline.
            graphics.drawRect(left + (inner - 40 >> 1), cy + BitmapFont.getLineHeight(0) - 1, 40, 2);
            final int step = BitmapFont.getLineHeight(0) << 1;
            for (int i = 0; i < answers.length; ++i) {
                BitmapFont.drawString(graphics, left + (inner - BitmapFont.stringWidth(answers[i], 0) >> 1), textBottom - (step >> 1) * (2 - i), answers[i], 0);
            }
            // Reserves the two answer lines plus 2 px, draws a rule above them, and shrinks the
            // content area so list text stays above the answers.
            textBottom -= step + 2;
            drawTiledRow(graphics, interfaceSheet, left, right, textBottom, 28);
            textBottom--;
        }
        if (pendingText != null) {
            if (speaker < 0) {
                // Wrap widths here are based on inner, unlike the screen-width-based ones in
                // drawTextPanel.
                lines = BitmapFont.wrapText(pendingText, 0, inner - (borderPad << 1));
            }
            else {
                lines = BitmapFont.wrapText(pendingText, 0, inner - borderPad - sideMargin);
            }
            pendingText = null;
        }
        // lines is dereferenced without a null check below. That is safe only because items starts
        // null and setText leaves it null, so items is set only by setLines, together with lines.
        if (lines != null || items != null) {
            final int itemFlag = items != null ? 1 : 0; // 1 when items are drawn beside the lines
            int listHeight;
            // Without overflow, visible equals lines.length; menu rows add 4 px of spacing per
            // line.
            int visible = (listHeight = lines.length * BitmapFont.getLineHeight(0)) / BitmapFont.getLineHeight(0);
            if (menuIds != null) {
                visible = (listHeight = lines.length * (BitmapFont.getLineHeight(0) + 4)) / (BitmapFont.getLineHeight(0) + 4);
            }
            int scrollFlag = 0; // 1 when scroll arrows are drawn
            // On overflow, the height of frame 31 is reserved for the scroll frames and visible
            // becomes the number of rows that fit.
            if (listHeight > textBottom - textTop) {
                listHeight = textBottom - textTop - interfaceSheet.frames[31].height;
                if (menuIds != null) {
                    visible = listHeight / (BitmapFont.getLineHeight(0) + 4);
                } else {
                    visible = listHeight / BitmapFont.getLineHeight(0);
                }
                if (scrollOffset != 0) {
                    scrollFlag = 1;
                    BitmapFont.drawFrameAt(graphics, interfaceSheet, 31, false,
                        left + (inner - (interfaceSheet.frames[31].width << 1)) / 2, textBottom - interfaceSheet.frames[31].height);
                }
                if (scrollOffset + visible < lines.length) {
                    scrollFlag = 1;
                    BitmapFont.drawFrameAt(graphics, interfaceSheet, 32, false,
                        left + (inner - (interfaceSheet.frames[31].width << 1)) / 2 + interfaceSheet.frames[31].width, textBottom - interfaceSheet.frames[31].height);
                }
            }
            // In menu mode a request moves the highlight one row and drags scrollOffset just
            // enough to keep it in view; other lists page by visible rows. Example: visible 3,
            // scrollOffset 0, menuIndex moving down from 2 to 3 reaches 0 + 3, so scrollOffset
            // becomes 3 - 3 + 1 = 1.
            if (scrollDir < 0) {
                if (menuIds != null) {
                    if (--menuIndex < 0) menuIndex = 0;
                    if (menuIndex < scrollOffset) scrollOffset = menuIndex;
                } else {
                    if ((scrollOffset -= visible) < 0) scrollOffset = 0;
                }
                scrollDir = 0;
            } else if (scrollDir > 0) {
                if (menuIds != null) {
                    // Moving past the last row undoes the increment, keeping menuIndex inside
                    // lines.
                    if (++menuIndex == lines.length) --menuIndex;
                    if (menuIndex >= scrollOffset + visible) scrollOffset = menuIndex - visible + 1;
                } else {
                    if ((scrollOffset += visible) >= lines.length) scrollOffset -= visible;
                }
                scrollDir = 0;
            }
            // Centres the list in the content area, minus the scroll frame height when those
            // frames are drawn.
            int listY = textTop + (
                    textBottom - textTop
                    - ((scrollFlag != 0) ? interfaceSheet.frames[31].height : 0)
                    - listHeight
                    >> 1);
            if (menuIds != null) {
                BitmapFont.stringWidth(lines[menuIndex], 0);
                // offset is the negated distance of the highlighted row from the top visible row,
                // so listY - offset lands on that row. With line height 12, menuIndex 3 and
                // scrollOffset 1, offset is -32 and the underline sits at listY + 43.
                final int offset = (scrollOffset - menuIndex) * (BitmapFont.getLineHeight(0) + 4);
                graphics.setColor(16384000);
                graphics.setClip(0, 0, 176, 220);
                graphics.drawRect(left + (inner - 40 >> 1), listY - offset + BitmapFont.getLineHeight(0) - 1, 40, 2);
            }
            int itemX;
            int itemW;
            // Without a speaker, borderPad insets both sides; otherwise sideMargin is on the left
            // and borderPad on the right.
            if (speaker < 0) {
                itemX = left + borderPad;
                itemW = inner - (borderPad << 1);
            }
            else {
                itemX = left + sideMargin;
                itemW = inner - (borderPad + sideMargin);
            }
            // Two-column drawing when items is set, spaced rows for menus, plain lines otherwise;
            // all of them start at scrollOffset.
            if (itemFlag != 0) {
                BitmapFont.drawTwoColumnLines(graphics, lines, items, itemX, listY, itemW, listHeight, 0, scrollOffset);
            }
            else if (menuIds != null) {
                BitmapFont.drawLinesSpaced(graphics, lines, itemX, listY, itemW, listHeight, 0, scrollOffset, 4, true, null);
            }
            else {
                BitmapFont.drawLines(graphics, lines, itemX, listY, itemW, listHeight, 0, scrollOffset, true, null);
            }
        }
        if (state == 4) {
            return true;
        }
        return false;
    }

    /**
     * Starts the slide-in from above the screen to y = 0. With speaker 1 the panel rises instead
     * from the 220 px bottom edge, stopping 1.5 heights of frame 96 above its own span.
     */
    public final void slideIn(final long time) {
        state = 1;
        stateTime = time;
        // Resets offsetY at once so the first render starts from the new start position. Example
        // for speaker 1: span 60 and frame 96 height 20 give endY 220 - 60 - 30 = 130.
        startY = offsetY = -FixedMath.fromFixed(rowSpan);
        endY = 0;
        if (speaker == 1) {
            startY = 220;
            endY = startY - FixedMath.fromFixed(rowSpan) - 3 * interfaceSheet.frames[96].height / 2;
        }
        speed = 180;
    }

    /**
     * Starts the slide-out from the current position down past the 220 px bottom, or up off the
     * top when speaker is 2.
     */
    public final void slideOut(final long time) {
        state = 3;
        stateTime = time;
        // Starts from the current offsetY, so the panel leaves from wherever it is without a jump.
        startY = offsetY;
        endY = 220;
        speed = 180;
        if (speaker == 2) {
            endY = -FixedMath.fromFixed(rowSpan);
        }
    }

    /**
     * Returns early when already loaded, so repeated calls don't acquire the sheet twice. If the
     * first lookup gives null, the font file is loaded and the lookup repeated. sideMargin and
     * borderPad are derived from the screen width through FixedMath.mul.
     */
    public static final void init(final Rect screen) {
        if (MenuPanel.loaded) {
            return;
        }
        MenuPanel.interfaceSheet = BitmapFont.getOrLoadFont("interface.obj", "interface_win.png");
        if (interfaceSheet == null) {
            BitmapFont.loadFontFile("interface.obj");
            MenuPanel.interfaceSheet = BitmapFont.getOrLoadFont("interface.obj", "interface_win.png");
        }
        BitmapFont.acquire(interfaceSheet);
        MenuPanel.width = screen.width;
        MenuPanel.sideMargin = FixedMath.mul(screen.width, 2);
        MenuPanel.borderPad = FixedMath.mul(screen.width, 2);
        MenuPanel.loaded = true;
    }

    /**
     * The effect sheet is left alone here; unloadEffects releases it. Resetting loaded lets a
     * later init load again, and clearing scrollDir stops a stale request from being applied.
     */
    public static final void dispose() {
        if (!MenuPanel.loaded) {
            return;
        }
        BitmapFont.release(interfaceSheet);
        interfaceSheet = null;
        loaded = false;
        scrollDir = 0;
    }

    public final void setTitle(final String title) {
        this.title = title;
        // Measured once here so render can centre the title each frame.
        titleWidth = (short)BitmapFont.stringWidth(this.title, 0);
    }

    /**
     * Throws while a menu is set; setMenu(null, ...) leaves menu mode first. An empty string
     * becomes null so nothing is wrapped, and the shared scroll state restarts at the top.
     */
    public final void setText(String text) {
        if (menuIds != null) {
            System.out.println("Setting a text is illegal while menu is active.");
            throw new IllegalStateException();
        }
        items = null;
        if (text.length() == 0) {
            text = null;
        }
        pendingText = text;
        lines = null;
        scrollOffset = 0;
        scrollDir = 0;
    }

    /**
     * Only records the request; the next render applies it as a page step or, in menu mode, a
     * one-row move.
     */
    public static final void setScrollPending(final boolean down) {
        scrollDir = (byte)(down ? 1 : -1);
    }

    public final void setChoiceEnabled(final boolean enabled) {
        // Enabling always starts at answer 0.
        choice = (byte)(enabled ? 0 : -1);
    }

    public final void toggleChoice() {
        // Does nothing while the choice is disabled at -1.
        if (choice == 0) {
            choice = 1;
        }
        else if (choice == 1) {
            choice = 0;
        }
    }

    public final boolean isSlidOut() {
        if (state == 4) {
            return true;
        }
        return false;
    }

    public final boolean isOpen() {
        if (state == 2) {
            return true;
        }
        return false;
    }

    /**
     * Copies both arrays, so later changes by the caller don't affect the menu. labels is expected
     * to be at least as long as ids; getSelectedValue indexes menuIds with a row index.
     */
    public final void setMenu(final int[] ids, final String[] labels) {
        // Clears any text or two-column content before installing the menu; null ids leave menu
        // mode.
        items = null;
        lines = null;
        pendingText = null;
        if (ids == null) {
            menuIds = null;
            lines = null;
        }
        else {
            menuIds = new int[ids.length];
            System.arraycopy(ids, 0, menuIds, 0, ids.length);
            lines = new String[labels.length];
            System.arraycopy(labels, 0, lines, 0, labels.length);
        }
        scrollDir = 0;
        scrollOffset = 0;
        menuIndex = 0;
    }

    public final int getSelectedValue() {
        // Returns -1 outside menu mode.
        if (menuIds == null) {
            return -1;
        }
        return menuIds[menuIndex];
    }

    public final void setSelectedItem(final String label) {
        // Replaces the highlighted row's label in place; lines must already be set by setMenu.
        lines[menuIndex] = label;
    }

    public final void setLines(final String[] lines, final String[] items) {
        // Hides the choice; render draws items in a second column beside lines. Scroll position is
        // not reset here.
        setChoiceEnabled(false);
        this.lines = null;
        this.lines = lines;
        this.items = items;
    }

    /**
     * Draws a tiled border: a row of frame 54 across the top, body rows of frame 51, and a bottom
     * row made from the frame ids in cellIds. While tiling the first body row it counts the inner
     * tiles, and when cellIds is null builds cols + 2 ids from that count; the array is returned
     * so callers can pass it back next time. An optional title with a rule and optional wrapped
     * text are drawn inside, the text paging with the shared scrollOffset and scrollDir.
     */
    public static int[] drawFrame(final Graphics graphics, final int width, final int height, final GlyphSet sheet, final int x, final int y, final int[] cellIds, final String title, final String text, final boolean thickBorder) {
        int[] result = cellIds;
        int rowY = y;
        // pad is 3 for a thick border and 1 otherwise; bottomY = height - 3 * pad, so height 60
        // with a thick border gives 51.
        final int pad = thickBorder ? 3 : 1;
        final int inner = width - 6;
        final int left;
        // inner leaves 3 px on each side: width 176 at x 0 gives left 3 and right 173.
        final int right = (left = x + (width - inner >> 1)) + inner;
        int top;
        rowY = (top = rowY + pad);
        final int bottomY = height - 3 * pad;
        BitmapFont.drawFrame(graphics, sheet, 54, false, left, rowY, x, y, width, height);
        for (int wc = left + sheet.frames[54].width; wc < right - sheet.frames[54].width; wc += sheet.frames[54].width) {
            BitmapFont.drawFrame(graphics, sheet, 54, false, wc, rowY, x, y, width, height);
        }
        BitmapFont.drawFrame(graphics, sheet, 54, false, right - sheet.frames[54].width, y + pad, x, y, width, height);
        int hc = (rowY += sheet.frames[54].height);
        int cols = 0;
        // Tiles body rows until the bottom border row would begin; the clip arguments keep tiles
        // inside the body area.
        while (hc < top + bottomY - sheet.frames[55].height) {
            BitmapFont.drawFrame(graphics, sheet, 51, false, left, hc, x, top, inner, bottomY - sheet.frames[55].height);
            for (int iter = left + sheet.frames[51].width; iter < right; iter += sheet.frames[51].width) {
                BitmapFont.drawFrame(graphics, sheet, 51, false, iter, hc, x, top, inner, bottomY - sheet.frames[55].height);
                // Counts only on the first body row, giving one count per inner column.
                if (hc == top + sheet.frames[54].height) {
                    ++cols;
                }
            }
            BitmapFont.drawFrame(graphics, sheet, 51, false, right - sheet.frames[51].width, hc, x, top, width, bottomY - sheet.frames[55].height);
            hc += sheet.frames[51].height;
        }
        if (result == null) {
            result = createCellIds(cols);
        }
        final int bottomEdge = top + bottomY - sheet.frames[55].height;
        BitmapFont.drawFrame(graphics, sheet, result[0], false, left, bottomEdge, x, y, width, height);
        BitmapFont.drawFrame(graphics, sheet, result[result.length - 1], false, right - sheet.frames[result[result.length - 1]].width, bottomEdge, x, y, width, height);
        int k = 1;
        // k walks cell ids from 1 for the middle cells, clipped to the span between the two end
        // caps.
        for (int iter = left + sheet.frames[result[0]].width; iter < right - sheet.frames[result[result.length - 1]].width; iter += sheet.frames[55].width, ++k) {
            BitmapFont.drawFrame(graphics, sheet,
                    result[k],
                    false,
                    iter,
                    bottomEdge,
                    left + sheet.frames[result[0]].width,
                    bottomEdge,
                    right - sheet.frames[result[result.length - 1]].width - (left + sheet.frames[result[0]].width),
                    height);
        }
        // The title starts 2 px above the first body row, mirroring render's layout.
        int titleY = rowY = top + sheet.frames[54].height - 2;
        if (title != null && title.length() > 0) {
            BitmapFont.drawString(graphics, x + (inner - BitmapFont.stringWidth(title, 0) >> 1), titleY, title, 0);
            graphics.setColor(16711165);
            drawTiledRow(graphics, sheet, left, right, titleY += BitmapFont.getLineHeight(0) - 1, 28);
        }
        final int afterTitle = titleY;
        final int textBottom = top + bottomY - sheet.frames[55].height;
        String[] wrapped = null;
        if (text != null) {
            // Wraps text on every call, with a 2 px margin on each side of inner.
            wrapped = BitmapFont.wrapText(text, 0, inner - 2 - 2);
        }
        if (wrapped != null) {
            int th;
            int rows = (th = wrapped.length * BitmapFont.getLineHeight(0)) / BitmapFont.getLineHeight(0);
            int scroll = 0;
            // Overflow and paging follow the same rules as render, taking the scroll frames from
            // interfaceSheet.
            if (th > textBottom - afterTitle) {
                rows = (th = textBottom - afterTitle - interfaceSheet.frames[31].height) / BitmapFont.getLineHeight(0);
                if (scrollOffset != 0) {
                    scroll = 1;
                    BitmapFont.drawFrameAt(graphics, interfaceSheet, 31, false, left + (inner - (interfaceSheet.frames[31].width << 1)) / 2, textBottom - interfaceSheet.frames[31].height);
                }
                if (scrollOffset + rows < wrapped.length) {
                    scroll = 1;
                    BitmapFont.drawFrameAt(graphics, interfaceSheet, 32, false, left + (inner - (interfaceSheet.frames[31].width << 1)) / 2 + interfaceSheet.frames[31].width, textBottom - interfaceSheet.frames[31].height);
                }
            }
            if (scrollDir < 0) {
                if ((scrollOffset -= rows) < 0) {
                    scrollOffset = 0;
                }
                scrollDir = 0;
            }
            else if (scrollDir > 0) {
                if ((scrollOffset += rows) >= wrapped.length) {
                    scrollOffset -= rows;
                }
                scrollDir = 0;
            }
            // Centres the text block vertically between the title and the bottom border.
            BitmapFont.drawLines(graphics, wrapped, left + 2, afterTitle + (textBottom - afterTitle - ((scroll != 0) ? interfaceSheet.frames[31].height : 0) - th >> 1), inner - 4, th, 0, scrollOffset, true, null);
        }
        return result;
    }

    /**
     * The end caps are always 55. Middle cells are 55 plus FixedMath.random(1).
     */
    private static int[] createCellIds(final int n) {
        int[] ids;
        (ids = new int[n + 2])[0] = ((FixedMath.random(1000) < 500) ? 55 : 55);
        ids[ids.length - 1] = ((FixedMath.random(1000) < 500) ? 55 : 55);
        for (int i = 1; i < ids.length - 1; ++i) {
            ids[i] = 55 + FixedMath.random(1);
        }
        return ids;
    }
}
