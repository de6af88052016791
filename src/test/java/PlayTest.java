/*
 * Drives the running game by key presses from the main menu and checks level play: winning a
 * level, trap catches, running out of traps, the pause menu, quitting then continuing, and losing
 * with either answer. All tests share one booted game and its static state in GameCanvas, Game and
 * Actor. Each test first goes back to the main menu through backToMenu, or reuses a level already
 * playing through reachLevelOne. Keys go in through GameDriver.press, and results are read from
 * static fields such as Game.values, Game.cells and GameCanvas.score.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level play, from the main menu, by keys. */
public class PlayTest {
	/**
	 * Difficulty arguments for startNewGame; tests that pass 0 use that value directly.
	 */
	private static final int NORMAL = 1;
	private static final int HARD = 2;

	@BeforeClass
	public static void start() throws Exception {
		// Boots once for the whole class, so each test inherits whatever screen the previous one
		// left.
		GameDriver.bootToMenu(false);
	}

	private static boolean playing() throws Exception {
		// The null check keeps phase from being read when no game exists; all three values must
		// match for a level to count as running.
		return GameDriver.screen() == 5 && GameCanvas.game != null && GameCanvas.game.phase == 5;
	}

	/** Back to the main menu: a level that plays quits through the pause menu, a level's end says No. */
	private static void backToMenu() throws Exception {
		// A 40-second deadline turns a stuck menu into a failed assertion instead of a hang.
		long end = System.currentTimeMillis() + 40000;
		while (!(GameDriver.screen() == 3 && GameDriver.mode() == 3 && GameCanvas.dialog == null)) {
			assertTrue("back to the main menu", System.currentTimeMillis() < end);
			MenuPanel dialog = GameCanvas.dialog;
			// Keys go only to an open dialog while mode reads 1; otherwise the loop just waits for
			// the next poll.
			if (dialog != null && dialog.isOpen() && GameDriver.mode() == 1) {
				// In the pause menu it moves Down until the entry with value 25, the one it quits
				// with, is selected.
				if (dialog.type == 3) {
					while (dialog.getSelectedValue() != 25) {
						GameDriver.press(GameDriver.DOWN);
					}
				} else if (dialog.choice == 0 && (dialog.type == 8 || dialog.type == 10)) {
					GameDriver.press(GameDriver.DOWN);
				}
				GameDriver.press(GameDriver.FIRE);
			} else if (dialog == null && playing()) {
				// With no dialog while a level runs, the right soft key opens the pause menu.
				GameDriver.press(GameDriver.RIGHT_SOFT);
			}
			Thread.sleep(100);
		}
	}

	private static int levelZombies(int level) {
		// The first four entries of the level's row add up to the zombies the level sends, e.g. a
		// row starting 3, 2, 1, 0 gives 6. Tests compare this with zombies still coming plus those
		// on the field.
		int[] row = Actor.stateTable[level];
		return row[0] + row[1] + row[2] + row[3];
	}

	private static int armedCells() {
		int armed = 0;
		for (int k = 0; k < Game.cells.length; ++k) {
			// Column 2 of each cell counts as armed, so the sum is the number of traps laid.
			armed += Game.cells[k][2];
		}
		return armed;
	}

	/** Wins the first level and plays on, unless level 1 or later already plays. */
	private static Game reachLevelOne() throws Exception {
		// Reusing a running level 1 or later saves replaying level 0 for every test that needs it.
		if (playing() && GameCanvas.getCurrentLevel() >= 1) {
			return GameCanvas.game;
		}
		backToMenu();
		GameDriver.startNewGame(NORMAL);
		// Each catch scores 10, so the target is 10 per zombie of level 0, e.g. 60 for 6 zombies.
		GameDriver.catchZombies(10 * levelZombies(0), 120000);
		GameDriver.waitForDialog(8);
		// Fire confirms the win dialog's default first answer and plays on.
		GameDriver.press(GameDriver.FIRE);
		return GameDriver.waitForPlay();
	}

	@Test
	public void winningALevelPlaysOnWithTheNext() throws Exception {
		backToMenu();
		GameDriver.startNewGame(NORMAL);
		assertEquals(0, GameCanvas.getCurrentLevel());
		GameDriver.catchZombies(10 * levelZombies(0), 120000);
		MenuPanel won = GameDriver.waitForDialog(8);
		// While the win dialog shows, the level counter already reads the next level.
		assertEquals(6, GameCanvas.game.phase);
		assertEquals(1, GameCanvas.getCurrentLevel());
		assertEquals(10 * levelZombies(0), GameCanvas.score);
		assertEquals(0, won.choice);

		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForPlay();
		assertEquals(1, GameCanvas.getCurrentLevel());
		// The next level starts with all its zombies still to come or on the field, no traps laid,
		// and the score carried over.
		assertEquals(levelZombies(1), GameDriver.coming() + GameDriver.count(3));
		assertEquals(0, armedCells());
		assertEquals(10 * levelZombies(0), GameCanvas.score);
	}

	@Test
	public void trapCatchesOnlyAZombieThatStepsOnIt() throws Exception {
		backToMenu();
		final Game game = GameDriver.startNewGame(HARD);
		// Hard gives one trap per zombie plus one spare.
		assertEquals("traps: the level's zombies and one spare on hard", levelZombies(0) + 1, Game.values[4]);
		assertEquals(levelZombies(0), GameDriver.coming() + GameDriver.count(3));
		GameDriver.waitFor("a zombie", new GameDriver.Condition() {
			public boolean holds() {
				return GameDriver.count(3) > 0;
			}
		}, 10000);

		// Holding the canvas lock stops the game thread, so actors can be read and moved without
		// updates in between.
		final GameCanvas canvas = GameDriver.boot();
		int score = GameCanvas.score;
		final Actor[] target = new Actor[1];
		synchronized (canvas) {
			Actor hero = null;
			for (Actor a = Actor.head; a != null; a = a.nextInList) {
				// Picks the zombie with the largest targetY and the hero, type 0.
				if (a.type == 3 && (target[0] == null || a.targetY > target[0].targetY)) {
					target[0] = a;
				}
				if (a.type == 0) {
					hero = a;
				}
			}
			Actor zombie = target[0];
			// FixedMath.mul works in percent, so the zombie moves in 60 percent of its variant's
			// timing, e.g. 500 becomes 300.
			assertEquals("quicker on hard", FixedMath.mul(Actor.timingTable[zombie.variant][6], 60), zombie.moveDuration);
			// no more zombies come, and the trap beside lies where no other zombie walks
			Game.values[0] = Game.values[1] = Game.values[2] = Game.values[3] = 0;
			// The first trap lands 20 pixels to one side of the zombie; if another zombie walks
			// within 20 pixels of that spot, the side flips.
			int offset = 20;
			for (Actor a = Actor.head; a != null; a = a.nextInList) {
				if (a.type == 3 && a != zombie && Math.abs(a.targetX - zombie.targetX - offset) < 20) {
					offset = -offset;
				}
			}
			// The first Fire lays the trap beside into cell 0, and the second lays the trap under
			// the zombie into cell 1.
			hero.setPosition(zombie.targetX + offset, hero.targetY);
			game.handleKey(GameDriver.FIRE, 0);
			hero.setPosition(zombie.targetX, hero.targetY);
			game.handleKey(GameDriver.FIRE, 0);
		}
		int beside = 0;
		int under = 1;
		assertEquals(target[0].targetX, Game.cells[under][0]);
		GameDriver.waitFor("the catch", new GameDriver.Condition() {
			public boolean holds() {
				synchronized (canvas) {
					boolean gone = true;
					for (Actor a = Actor.head; a != null; a = a.nextInList) {
						gone &= a != target[0];
					}
					// The wait also ends if the level leaves play, so the score assertions report
					// the failure instead of a timeout.
					return gone || game.phase != 5;
				}
			}
		}, 20000);
		// One catch adds exactly 10; the trap beside stays armed and only the one stepped on is
		// used.
		assertEquals(score + 10, GameCanvas.score);
		assertEquals("the trap beside stays", 1, Game.cells[beside][2]);
		assertEquals("the trap under is used", 0, Game.cells[under][2]);
	}

	@Test
	public void outOfTrapsOffersTenMore() throws Exception {
		backToMenu();
		GameDriver.startNewGame(0);
		int traps = Game.values[4];
		// One Fire per trap uses up every trap before the out-of-traps dialog, which adds ten when
		// its default answer is confirmed.
		for (int i = 0; i < traps; ++i) {
			GameDriver.press(GameDriver.FIRE);
		}
		assertEquals(0, Game.values[4]);
		GameDriver.waitForDialog(6);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForNoDialog();
		assertEquals(10, Game.values[4]);
	}

	@Test
	public void pauseMenuStopsThePlayUntilContinue() throws Exception {
		backToMenu();
		GameDriver.startNewGame(0);
		// The pause leaves the timer unchanged for 600 ms, and Continue (value 24) is selected
		// first.
		Thread.sleep(300);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForDialog(3);
		int timer = GameCanvas.game.timer;
		Thread.sleep(600);
		assertEquals("paused", timer, GameCanvas.game.timer);
		assertEquals(24, GameCanvas.dialog.getSelectedValue());
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForNoDialog();
		Thread.sleep(600);
		assertTrue("plays on", GameCanvas.game.timer > timer);
		assertEquals(2, GameDriver.mode());
	}

	@Test
	public void quitThenContinueResumesTheLevel() throws Exception {
		reachLevelOne();
		// Fire lays a trap and the second of play moves the timer, so the snapshot has something
		// to restore.
		GameDriver.press(GameDriver.FIRE);
		Thread.sleep(1000);
		GameDriver.press(GameDriver.RIGHT_SOFT);
		GameDriver.waitForDialog(3);
		int level = GameCanvas.getCurrentLevel();
		int score = GameCanvas.score;
		int traps = Game.values[4];
		int zombies = GameDriver.coming() + GameDriver.count(3);
		int timer = GameCanvas.game.timer;
		int armed = armedCells();
		int trapX = Game.cells[0][0];
		assertTrue(armed > 0 && timer > 0);
		// Three Downs select the pause menu's quit entry.
		for (int i = 0; i < 3; ++i) {
			GameDriver.press(GameDriver.DOWN);
		}
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForMenu();

		// After quitting, the main menu's first entry is Continue, and it restores every snapshot
		// value; only the timer may move on.
		assertEquals("Continue comes first", 24, GameDriver.menu().getValue());
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForPlay();
		assertEquals(level, GameCanvas.getCurrentLevel());
		assertEquals(score, GameCanvas.score);
		assertEquals(traps, Game.values[4]);
		assertEquals(zombies, GameDriver.coming() + GameDriver.count(3));
		assertEquals(armed, armedCells());
		assertEquals(trapX, Game.cells[0][0]);
		assertTrue(GameCanvas.game.timer >= timer);
	}

	@Test
	public void losingThenTryAgainReplaysTheLevelFromItsStart() throws Exception {
		reachLevelOne();
		int level = GameCanvas.getCurrentLevel();
		int startScore = Game.values[5];
		// Nothing is done until the level is lost; Game.values[5] holds the score the level
		// started with.
		MenuPanel lost = GameDriver.waitForDialog(10);
		assertEquals(7, GameCanvas.game.phase);
		assertEquals(0, lost.choice);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForMenu();

		assertEquals(24, GameDriver.menu().getValue());
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForPlay();
		assertEquals(level, GameCanvas.getCurrentLevel());
		assertEquals(startScore, GameCanvas.score);
		assertEquals(0, armedCells());
		// On normal the traps are the zombies plus 3 minus 1, e.g. 6 zombies give 8; hard gives
		// one spare, as in the trap test.
		assertEquals(levelZombies(level) + 3 - NORMAL, Game.values[4]);
		assertEquals(levelZombies(level), GameDriver.coming() + GameDriver.count(3));
		// A timer below 3000 shows the level started over.
		assertTrue(GameCanvas.game.timer < 3000);
	}

	@Test
	public void losingThenNoPutsTheScoreInTheHighScores() throws Exception {
		backToMenu();
		GameDriver.startNewGame(HARD);
		// One catch on hard gives a score of 10 before the loss.
		GameDriver.catchZombies(10, 60000);
		GameDriver.waitForDialog(10);
		int reached = GameCanvas.score;
		// Down then Fire answers No, which ends the game.
		GameDriver.press(GameDriver.DOWN);
		GameDriver.press(GameDriver.FIRE);
		GameDriver.waitForMenu();

		assertEquals(0, GameCanvas.getCurrentLevel());
		// With the game over, the main menu offers no Continue, so its first entry has value 2.
		assertEquals("no Continue", 2, GameDriver.menu().getValue());
		// The high score table is read through GameDriver.field.
		int[] high = (int[]) GameDriver.field("highScores");
		boolean entered = false;
		for (int i = 0; i < high.length; ++i) {
			entered |= high[i] == reached;
		}
		assertTrue("score " + reached + " in the high scores", entered);
	}
}
