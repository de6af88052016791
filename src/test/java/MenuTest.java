/*
 * Drives the booted game through its start and its main menu by simulated keys, reading the canvas
 * state through GameDriver. The class hook boots the game once and answers the sound question No,
 * so every test shares one running game. Each test must therefore leave the game on the main menu,
 * resting on item 2.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start and the main menu, played by keys. */
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		// false answers No, which keeps sound off until the options test turns it on.
		GameDriver.bootToMenu(false);
	}

	@Test
	public void startReachesMainMenu() throws Exception {
		assertEquals(3, GameDriver.screen());
		assertEquals(3, GameDriver.mode());
		assertEquals(2, GameDriver.menu().getValue());
	}

	@Test
	public void leftAndRightStepThroughTheMenu() throws Exception {
		GameDriver.waitForMenu();
		// Ids in the order RIGHT steps through them, wrapping from 8 back to 2.
		int[] order = { 2, 3, 5, 4, 6, 8, 2 };
		for (int i = 1; i < order.length; ++i) {
			GameDriver.press(GameDriver.RIGHT);
			Thread.sleep(400);
			assertEquals(order[i], GameDriver.menu().getValue());
		}
		GameDriver.press(GameDriver.LEFT);
		Thread.sleep(400);
		assertEquals("wraps around", 8, GameDriver.menu().getValue());
		// Returns the menu from 8 to 2, where startReachesMainMenu expects it.
		GameDriver.press(GameDriver.RIGHT);
		Thread.sleep(400);
	}

	@Test
	public void helpAboutAndHighScoresOpenScrollAndClose() throws Exception {
		int[] items = { 3, 6, 4 };
		for (int i = 0; i < items.length; ++i) {
			GameDriver.waitForMenu();
			GameDriver.selectMenu(items[i]);
			MenuPanel dialog = GameDriver.waitForDialog(0);
			if (items[i] == 3) {
				GameDriver.press(GameDriver.DOWN);
				// DOWN then UP must bring the offset back to 0.
				assertTrue("help scrolls down", MenuPanel.scrollOffset > 0);
				GameDriver.press(GameDriver.UP);
				assertEquals(0, MenuPanel.scrollOffset);
			}
			GameDriver.press(GameDriver.FIRE);
			GameDriver.waitForNoDialog();
			assertTrue(dialog.isSlidOut());
		}
		GameDriver.waitForMenu();
	}

	@Test
	public void soundOnInOptionsStartsTheMenuMusic() throws Exception {
		RulesTest.FakePlayer music = new RulesTest.FakePlayer();
		// The fake player in slot 0 records start and stop, so the test can see whether the menu
		// music plays.
		SoundStore.players[0] = music;
		GameDriver.waitForMenu();
		assertFalse("sound was answered No", music.started);

		GameDriver.selectMenu(5);
		GameDriver.waitForDialog(7);
		// FIRE turns sound on and the music starts at once, while the dialog stays open.
		GameDriver.press(GameDriver.FIRE);
		assertTrue(music.started);
		assertTrue(GameCanvas.dialog.isOpen());
		GameDriver.press(GameDriver.RIGHT);
		assertFalse("off again", music.started);
		// The left soft key closes the options dialog.
		GameDriver.press(GameDriver.LEFT_SOFT);
		GameDriver.waitForNoDialog();
		GameDriver.waitForMenu();
	}

	@Test
	public void rightSoftKeyAsksToExit() throws Exception {
		GameDriver.waitForMenu();
		GameDriver.press(GameDriver.RIGHT_SOFT);
		MenuPanel question = GameDriver.waitForDialog(4);
		// The exit question opens on choice 0; DOWN moves it to 1, which FIRE takes as No.
		assertEquals(0, question.choice);
		GameDriver.press(GameDriver.DOWN);
		assertEquals(1, question.choice);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForMenu();
		assertTrue("No keeps the game running", GameCanvas.isRunning());
	}
}
