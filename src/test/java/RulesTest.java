/*
 * Checks, inside the booted game, the helper rules the game code rests on: FixedMath percent
 * arithmetic, ResourceReader interpolation and texts, sprite and glyph sheets, animation timing
 * and load counting, SoundStore switching, and the drawing of MenuPanel, ValueSelector and
 * BitmapFont. A JUnit rule runs each test while holding the canvas lock, so the game thread cannot
 * update or draw while a test changes shared static state such as SoundStore.players, the current
 * font or MenuPanel.scrollOffset. Tests that swap such state put it back in finally blocks.
 * Drawing tests render into off-screen images and compare or count their pixels through
 * countColour.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/** The rules the jobs rest on, run inside the started game (images need the emulator). */
public class RulesTest {
	@BeforeClass
	public static void start() throws Exception {
		GameDriver.bootToMenu(false);
	}

	/** The game's thread updates and draws only while it holds the canvas, so each rule holds it too. */
	@Rule
	public final TestRule holdTheGame = new TestRule() {
		// Wraps the test's statement so it runs inside synchronized on the canvas; leaving the
		// block for any reason, including a failed assertion, releases the lock.
		public Statement apply(final Statement rule, Description description) {
			return new Statement() {
				public void evaluate() throws Throwable {
					synchronized (GameDriver.boot()) {
						rule.evaluate();
					}
				}
			};
		}
	};

	@Test
	public void fixedPointIsPercent() {
		// Values are percents: 100 over 400 is 25, 25 percent of 300 is 75, 100 percent keeps 220,
		// and 2 percent of 176 (3.52) comes back as 3.
		assertEquals(25, FixedMath.div(100, 400));
		assertEquals(75, FixedMath.mul(300, FixedMath.div(100, 400)));
		assertEquals(220, FixedMath.mul(220, 100));
		assertEquals(3, FixedMath.mul(176, 2));
		// The round trip must hold for large negative numbers and for Integer.MAX_VALUE alike.
		assertEquals(-123456789, FixedMath.fromFixed(FixedMath.toFixed(-123456789)));
		assertEquals(Integer.MAX_VALUE, FixedMath.fromFixed(FixedMath.toFixed(Integer.MAX_VALUE)));
		boolean[] seen = new boolean[2];
		// random(1) includes its bound, so 200 draws must give both 0 and 1.
		for (int i = 0; i < 200; ++i) {
			int r = FixedMath.random(1);
			assertTrue(r == 0 || r == 1);
			seen[r] = true;
		}
		assertTrue("random(1) gives both 0 and 1", seen[0] && seen[1]);
	}

	@Test
	public void interpolateIsLinearAndEndsExactly() {
		// Runs from -50 to 170 over 180 from start 1000: half way, at 1090, gives -50 plus 110,
		// i.e. 60. The end and any later time give exactly 170.
		assertEquals(-50, ResourceReader.interpolate(1000, 1000, -50, 170, 180));
		assertEquals(60, ResourceReader.interpolate(1090, 1000, -50, 170, 180));
		assertEquals(170, ResourceReader.interpolate(1180, 1000, -50, 170, 180));
		assertEquals(170, ResourceReader.interpolate(99999, 1000, -50, 170, 180));
		assertEquals(48, ResourceReader.clamp(10, 48, 204));
		assertEquals(204, ResourceReader.clamp(300, 48, 204));
		assertEquals(100, ResourceReader.clamp(100, 48, 204));
	}

	@Test
	public void everyTextTheCodeAsksForIsThere() {
		int[] ids = { 2, 3, 4, 5, 6, 8, 11, 12, 22, 23, 24, 25, 26, 29, 31, 33, 34, 35, 36, 37, 198, 199, 200, 201,
				202, 203, 204, 250, 257, 259, 261 };
		for (int i = 0; i < ids.length; ++i) {
			assertNotNull("text " + ids[i], ResourceReader.getText(ids[i]));
		}
		for (int level = 0; level < 18; ++level) {
			// Even levels take hint 39 plus the level and odd ones 129 plus the level, e.g. level
			// 4 gives 43 and level 3 gives 132.
			int hint = (level % 2 == 0 ? 39 : 129) + level;
			assertNotNull("hint " + hint, ResourceReader.getText(hint));
			assertTrue(GameCanvas.rangeType(hint) > 0);
		}
		assertEquals("New game", ResourceReader.getText(2));
		assertTrue(ResourceReader.getText(257).endsWith(" "));
	}

	@Test
	public void sheetsHoldEveryFrameTheCodeDraws() {
		// Interface frames the game draws; each must exist in the sheet, along with every glyph
		// from 181 to 311.
		int[] drawn = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12, 13, 28, 31, 32, 37, 40, 51, 54, 55, 56, 68, 69, 96 };
		GlyphSet ui = BitmapFont.getOrLoadFont("interface.obj", "interface_win.png");
		for (int i = 0; i < drawn.length; ++i) {
			assertNotNull("interface frame " + drawn[i], ui.frames[drawn[i]]);
		}
		GlyphSet font = BitmapFont.getOrLoadFont("font.obj", "font.png");
		for (int index = 181; index <= 311; ++index) {
			assertNotNull("glyph " + index, font.frames[index]);
		}
		GlyphSet portraits = BitmapFont.getOrLoadFont("mov.obj", "mult18.png");
		assertNotNull(portraits.frames[1]);
		assertNotNull(portraits.frames[2]);
		// the text measures with the glyphs: "No" is two glyphs of font 0
		assertEquals(2 * font.frames[194].width, BitmapFont.stringWidth("No", 0));
	}

	@Test
	public void animationsEndAfterTheirDurationUnlessLooped() throws Exception {
		TextRenderer.load("vzriv.anm3");
		Graphics g = Image.createImage(176, 220).getGraphics();
		int duration = TextRenderer.find("vzriv.anm3", "21").getDuration();
		assertTrue(duration > 0);
		// With start 1000, draw returns true only once elapsed time reaches the duration. With the
		// two final flags set true it still returns false five durations on.
		assertFalse(TextRenderer.draw(g, "21", "vzriv.anm3", false, 50, 50, 1000 + duration - 1, 1000L, false, false));
		assertTrue(TextRenderer.draw(g, "21", "vzriv.anm3", false, 50, 50, 1000 + duration, 1000L, false, false));
		assertFalse(TextRenderer.draw(g, "21", "vzriv.anm3", true, 50, 50, 1000 + 5 * duration, 1000L, true, false));

		// with no start given, the animation starts at its first draw
		TextRenderer own = TextRenderer.find("vzriv.anm3", "22");
		// A start of -1 makes the first draw store the current time, 500, as the animation's
		// start, so it ends at 500 plus the duration.
		own.startTime = -1;
		assertFalse(TextRenderer.draw(g, "22", "vzriv.anm3", false, 88, 110, 500, -1L, false, true));
		assertEquals(500, own.startTime);
		assertTrue(TextRenderer.draw(g, "22", "vzriv.anm3", false, 88, 110, 500 + duration, -1L, false, true));
		// Unloading balances the load so other tests see the file released.
		TextRenderer.unload("vzriv.anm3");
	}

	@Test
	public void filesAreFoundAfterLoadAndGoneAfterTheLastUnload() {
		assertNull(TextRenderer.find("Zombi3.anm3", "1"));
		// Loads are counted: two loads need two unloads before the file's ids are gone.
		TextRenderer.load("Zombi3.anm3");
		TextRenderer.load("Zombi3.anm3");
		assertNotNull(TextRenderer.find("Zombi3.anm3", "1"));
		assertNull(TextRenderer.find("Zombi3.anm3", "-1"));
		TextRenderer.unload("Zombi3.anm3");
		assertNotNull("still used once", TextRenderer.find("Zombi3.anm3", "1"));
		TextRenderer.unload("Zombi3.anm3");
		assertNull(TextRenderer.find("Zombi3.anm3", "1"));
		assertEquals("load.anm3", TextRenderer.getDefault());
	}

	@Test
	public void animationFilesHoldEveryIdTheActorsDraw() {
		String[] files = { "geroi.anm3", "interface.anm3", "lovywki.anm3", "vzriv.anm3", "Zombi1.anm3", "Zombi4.anm3" };
		// Each file pairs with frame table rows; ids below zero are skipped as having no frame.
		int[][] rows = { { 0, 4 }, { 1 }, { 2 }, { 2 }, { 3 }, { 3 } };
		for (int f = 0; f < files.length; ++f) {
			TextRenderer.load(files[f]);
			for (int r = 0; r < rows[f].length; ++r) {
				int[] ids = Actor.frameTable[rows[f][r]];
				for (int i = 0; i < ids.length; ++i) {
					if (ids[i] >= 0) {
						assertNotNull(files[f] + " id " + ids[i], TextRenderer.find(files[f], "" + ids[i]));
					}
				}
			}
			TextRenderer.unload(files[f]);
		}
	}

	@Test
	public void soundPlaysOnlyWhileEnabled() {
		FakePlayer music = new FakePlayer();
		FakePlayer win = new FakePlayer();
		Player[] saved = SoundStore.players;
		// Two fakes replace the real players and are restored in finally, so the game's own sounds
		// come back.
		SoundStore.players = new Player[] { music, win };
		try {
			SoundStore.setEnabled(false);
			SoundStore.play(0);
			assertFalse(music.started);

			SoundStore.setEnabled(true);
			music.mediaTime = 700;
			// The position is preset to 700 so the test can see play rewind to 0.
			SoundStore.play(0);
			assertTrue(music.started);
			assertEquals("starts from its beginning", 0, music.mediaTime);

			SoundStore.play(1);
			assertFalse("a new sound stops the one playing", music.started);
			assertTrue(win.started);
			SoundStore.stop();
			assertFalse(win.started);

			SoundStore.play(0);
			SoundStore.setEnabled(false);
			assertFalse("switching sound off stops it", music.started);
		} finally {
			SoundStore.players = saved;
		}
	}

	@Test
	public void yesNoToggleOnlyInYesNoDialogs() {
		// Only a yes/no panel toggles between 0 and 1; a message panel keeps -1.
		MenuPanel question = new MenuPanel(5, 220);
		question.setChoiceEnabled(true);
		assertEquals(0, question.choice);
		question.toggleChoice();
		assertEquals(1, question.choice);
		question.toggleChoice();
		assertEquals(0, question.choice);

		MenuPanel message = new MenuPanel(0, 220);
		message.toggleChoice();
		assertEquals(-1, message.choice);
	}

	@Test
	public void menuScrollMovesTheIndexAndKeepsItInView() {
		Graphics g = Image.createImage(176, 220).getGraphics();
		MenuPanel list = new MenuPanel(3, 220);
		int[] ids = new int[30];
		String[] labels = new String[30];
		for (int i = 0; i < ids.length; ++i) {
			ids[i] = 100 + i;
			labels[i] = "Item " + i;
		}
		// Thirty items with values 100 to 129; a slide-in at 0 rendered at 1000 leaves the panel
		// open.
		list.setMenu(ids, labels);
		list.slideIn(0);
		list.render(g, 1000);
		assertTrue(list.isOpen());

		// A false scroll at the top leaves the first item selected, while each true scroll moves
		// down one item, so 29 reach the last.
		MenuPanel.setScrollPending(false);
		list.render(g, 1010);
		assertEquals("stays on the first item", 100, list.getSelectedValue());
		for (int i = 0; i < 29; ++i) {
			MenuPanel.setScrollPending(true);
			list.render(g, 1020 + i);
		}
		assertEquals(129, list.getSelectedValue());
		assertTrue("the window follows the index", MenuPanel.scrollOffset > 0);
		MenuPanel.setScrollPending(true);
		list.render(g, 1100);
		assertEquals("stops at the last item", 129, list.getSelectedValue());
		// Changing the selected label leaves its value alone.
		list.setSelectedItem("Changed");
		assertEquals(129, list.getSelectedValue());
	}

	@Test
	public void textScrollsByPages() {
		Graphics g = Image.createImage(176, 220).getGraphics();
		MenuPanel text = new MenuPanel(0, 220);
		// Text 250 is the help text; one true scroll moves the offset by one page.
		text.setText(ResourceReader.getText(250));
		text.slideIn(0);
		text.render(g, 1000);
		assertEquals(0, MenuPanel.scrollOffset);
		MenuPanel.setScrollPending(true);
		text.render(g, 1010);
		int page = MenuPanel.scrollOffset;
		assertTrue("the help text is longer than one page", page > 0);
		// Ten more scrolls stop at the end on a whole-page offset, and a false scroll goes back
		// one page.
		for (int i = 0; i < 10; ++i) {
			MenuPanel.setScrollPending(true);
			text.render(g, 1020 + i);
		}
		int last = MenuPanel.scrollOffset;
		assertEquals("pages by whole pages", 0, last % page);
		MenuPanel.setScrollPending(false);
		text.render(g, 1100);
		assertEquals(last - page, MenuPanel.scrollOffset);
		// A slide-out at 2000 is finished by the render at 3000.
		text.slideOut(2000);
		text.render(g, 2100);
		text.render(g, 3000);
		assertTrue(text.isSlidOut());
	}

	@Test
	public void emptyPanelsAndHintsWithoutASpeakerRender() {
		Graphics g = Image.createImage(176, 220).getGraphics();
		MenuPanel empty = new MenuPanel(0, 220);
		empty.slideIn(0);
		empty.render(g, 1000);
		assertTrue(empty.isOpen());

		// a hint with no speaker (-1) shows its text across the panel
		Image screen = Image.createImage(176, 220);
		// A speakerless hint panel 60 high must, after two renders, show some pixel in the colour
		// the test looks for across the full width.
		MenuPanel hint = new MenuPanel(9, 60);
		hint.setText("Watch the zombies");
		hint.slideIn(0);
		hint.render(screen.getGraphics(), 1000);
		hint.render(screen.getGraphics(), 1010);
		assertTrue(countColour(screen, 0, 176, 0x402010) > 0);
		MenuPanel.unloadEffects();
	}

	@Test
	public void selectorBoxesAreCentred() {
		// Drawing at x 20 must give the same 156-pixel rows as at x 0, shifted by 20, so the
		// origin only translates the selector.
		ValueSelector selector = new ValueSelector(0, new String[] { "A" }, new int[] { 1 }, 176, 0);
		Image atZero = Image.createImage(176, 40);
		Image atTwenty = Image.createImage(176, 40);
		selector.draw(atZero.getGraphics(), 0, 0, 0);
		selector.draw(atTwenty.getGraphics(), 20, 0, 0);
		int[] row = new int[156];
		int[] shifted = new int[156];
		for (int y = 0; y < 40; ++y) {
			atZero.getRGB(row, 0, 156, 0, y, 156, 1);
			atTwenty.getRGB(shifted, 0, 156, 20, y, 156, 1);
			assertArrayEquals("row " + y + " moves with the origin", row, shifted);
		}

		Image framed = Image.createImage(200, 60);
		GlyphSet sheet = BitmapFont.getOrLoadFont("interface.obj", "interface_win.png");
		ValueSelector.drawTitledFrame(framed.getGraphics(), sheet, 20, 120, "A", 0);
		// New mutable images start all white, so scanning in from each side finds the first and
		// last columns holding any other colour. Their sum of 119 puts the box symmetric in 120
		// pixels, e.g. columns 10 and 109.
		int left = 0;
		while (countColour(framed, left, left + 1, 0xffffff) == framed.getHeight()) {
			++left;
		}
		int right = 199;
		while (countColour(framed, right, right + 1, 0xffffff) == framed.getHeight()) {
			--right;
		}
		assertEquals("the box is centred in 120", 119, left + right);
	}

	@Test
	public void glyphsMissingFromTheSheetAdvanceLikeTheMetricCharacter() {
		GlyphSet font = BitmapFont.findFont("font.obj", "font.png");
		Rect[] frames = new Rect[301];
		// Copying 300 frames into 301 slots leaves glyph 300 empty, and glyph 301 lies past the
		// array's end.
		System.arraycopy(font.frames, 0, frames, 0, 300);
		BitmapFont.setFont(new GlyphSet(font.image, frames, font.file, font.name));
		try {
			// \u00df maps to glyph 300, which is empty here; \u00bf maps to 301, past the sheet's end
			int e = BitmapFont.stringWidth("e", 0);
			// Both characters advance like e, the pair stays on one line within 100 pixels, and
			// drawing them must not throw.
			assertEquals(2 * e, BitmapFont.stringWidth("\u00df\u00bf", 0));
			assertEquals(1, BitmapFont.wrapText("\u00df \u00bf", 0, 100).length);
			BitmapFont.drawString(Image.createImage(20, 20).getGraphics(), 0, 0, "\u00df\u00bf", 0);
		} finally {
			BitmapFont.setFont(font);
		}
	}

	/** Pixels of the colour in columns from..to-1. */
	private static int countColour(Image image, int from, int to, int colour) {
		// One column at a time is read, with alpha masked off before the compare.
		int[] column = new int[image.getHeight()];
		int count = 0;
		for (int x = from; x < to; ++x) {
			image.getRGB(column, 0, 1, x, 0, 1, column.length);
			for (int y = 0; y < column.length; ++y) {
				if ((column[y] & 0xffffff) == colour) {
					++count;
				}
			}
		}
		return count;
	}

	/** A player that records what it is told. */
	static final class FakePlayer implements Player {
		/**
		 * Records start, stop and media time so SoundStore's calls can be checked; getState
		 * reports STARTED or PREFETCHED from the flag, and the other methods do nothing.
		 */
		boolean started;
		long mediaTime;

		public void start() {
			started = true;
		}

		public void stop() {
			started = false;
		}

		public long setMediaTime(long now) {
			mediaTime = now;
			return now;
		}

		public void realize() {
		}

		public void prefetch() {
		}

		public void deallocate() {
		}

		public void close() {
		}

		public long getMediaTime() {
			return mediaTime;
		}

		public int getState() {
			return started ? STARTED : PREFETCHED;
		}

		public long getDuration() {
			return 0;
		}

		public String getContentType() {
			return "audio/midi";
		}

		public void setLoopCount(int count) {
		}

		public void addPlayerListener(PlayerListener listener) {
		}

		public void removePlayerListener(PlayerListener listener) {
		}

		public Control[] getControls() {
			return null;
		}

		public Control getControl(String type) {
			return null;
		}
	}
}
