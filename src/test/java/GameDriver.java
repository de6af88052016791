import static org.junit.Assert.*;

import java.lang.reflect.Field;

/** Starts the game once per test JVM in MicroEmulator's headless host and plays it by keys. */
final class GameDriver {
	static final int FIRE = 53, LEFT = 52, RIGHT = 54, UP = 50, DOWN = 56, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	interface Condition {
		boolean holds() throws Exception;
	}

	private static GameCanvas canvas;

	static synchronized GameCanvas boot() throws Exception {
		if (canvas == null) {
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "GameMidlet" });
			waitFor("the game to run", new Condition() {
				public boolean holds() throws Exception {
					return screen() != 0;
				}
			}, 30000);
			Field f = GameMidlet.class.getDeclaredField("canvas");
			f.setAccessible(true);
			canvas = (GameCanvas) f.get(field("midlet"));
		}
		return canvas;
	}

	/** Boots and answers the sound question, until the main menu takes keys. */
	static GameCanvas bootToMenu(boolean sound) throws Exception {
		boot();
		if (screen() != 3) {
			waitForDialog(5);
			if (!sound) {
				press(DOWN);
			}
			press(FIRE);
		}
		waitForMenu();
		return canvas;
	}

	static void waitForMenu() throws Exception {
		waitFor("the main menu", new Condition() {
			public boolean holds() throws Exception {
				return screen() == 3 && mode() == 3 && GameCanvas.dialog == null;
			}
		}, 15000);
	}

	static Object field(String name) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/** The canvas's state: 1 splash, 2 transition, 3 main menu, 5 play, 500 sound question. */
	static int screen() throws Exception {
		return ((int[]) field("state"))[0];
	}

	/** Who takes keys: 1 a dialog, 2 the play, 3 the main menu. */
	static int mode() throws Exception {
		return ((Integer) field("mode")).intValue();
	}

	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(120);
		taken("keyDown");
		canvas.keyReleased(key);
		Thread.sleep(120);
		taken("keyUp");
	}

	/** Waits until the game's next update has dispatched the key, however slow the machine. */
	private static void taken(final String key) throws Exception {
		waitFor("the game to take the key", new Condition() {
			public boolean holds() throws Exception {
				synchronized (canvas) {
					return field(key).equals(field("KEY_NONE"));
				}
			}
		}, 5000);
	}

	static void waitFor(String what, Condition condition, int millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Waits until a dialog of the given type is open and takes keys: it opens as it is drawn, and
	 * takes keys from the next update on, after that update has dispatched the keys it found. */
	static MenuPanel waitForDialog(final int type) throws Exception {
		waitFor("dialog type " + type, new Condition() {
			public boolean holds() throws Exception {
				MenuPanel d = GameCanvas.dialog;
				return d != null && d.type == type && d.isOpen() && mode() == 1;
			}
		}, 40000);
		return GameCanvas.dialog;
	}

	static void waitForNoDialog() throws Exception {
		waitFor("the dialog to close", new Condition() {
			public boolean holds() {
				return GameCanvas.dialog == null;
			}
		}, 10000);
	}

	static ValueSelector menu() throws Exception {
		return (ValueSelector) field("menu");
	}

	/** Steps the main menu right until it shows id, then selects it. */
	static void selectMenu(int id) throws Exception {
		for (int i = 0; i < 10 && menu().getValue() != id; ++i) {
			press(RIGHT);
			Thread.sleep(400);
		}
		assertEquals(id, menu().getValue());
		press(FIRE);
	}

	/** From the main menu: New game at a difficulty (0 easy to 2 hard), until the level plays. */
	static Game startNewGame(int difficulty) throws Exception {
		selectMenu(2);
		Thread.sleep(600);
		if (GameCanvas.dialog != null && GameCanvas.dialog.type == 1) {
			waitForDialog(1);
			press(FIRE);
		}
		waitForDialog(2);
		for (int i = 0; i < difficulty; ++i) {
			press(DOWN);
		}
		press(FIRE);
		return waitForPlay();
	}

	/** Waits until the level plays and takes keys, closing its hint. */
	static Game waitForPlay() throws Exception {
		waitFor("the level to start", new Condition() {
			public boolean holds() throws Exception {
				synchronized (canvas) {
					return screen() == 5 && GameCanvas.game != null && GameCanvas.game.phase == 5;
				}
			}
		}, 20000);
		if (GameCanvas.dialog != null) {
			waitForDialog(9);
			press(FIRE);
			waitForNoDialog();
		}
		waitFor("keys to the play", new Condition() {
			public boolean holds() throws Exception {
				return mode() == 2;
			}
		}, 5000);
		return GameCanvas.game;
	}

	static int count(int type) {
		synchronized (canvas) {
			int n = 0;
			for (Actor a = Actor.head; a != null; a = a.nextInList) {
				if (a.type == type) {
					++n;
				}
			}
			return n;
		}
	}

	static int coming() {
		return Game.values[0] + Game.values[1] + Game.values[2] + Game.values[3];
	}

	/** The lowest zombie with no trap in its way, as its x and the hero's x; null if none. */
	private static int[] aim() {
		synchronized (canvas) {
			Actor hero = null;
			Actor target = null;
			for (Actor a = Actor.head; a != null; a = a.nextInList) {
				if (a.type == 0) {
					hero = a;
				}
				if (a.type == 3 && a.targetY < 170 && (target == null || a.targetY > target.targetY)) {
					boolean covered = false;
					for (Actor t = Actor.head; t != null; t = t.nextInList) {
						covered |= t.type == 2 && t.variant == 0 && Math.abs(t.targetX - a.targetX) < 10;
					}
					if (!covered) {
						target = a;
					}
				}
			}
			return hero == null || target == null ? null : new int[] { target.targetX, hero.targetX };
		}
	}

	/** Plays as a player would: walks under the zombies and drops traps until points more are scored,
	 * taking ten traps more when they run out. */
	static void catchZombies(int points, int millis) throws Exception {
		int goal = GameCanvas.score + points;
		long end = System.currentTimeMillis() + millis;
		int held = 0;
		while (GameCanvas.score < goal && GameCanvas.game.phase == 5 && System.currentTimeMillis() < end) {
			MenuPanel dialog = GameCanvas.dialog;
			if (dialog != null && dialog.type == 6 && dialog.isOpen() && mode() == 1) {
				press(FIRE);
			}
			int[] aim = dialog == null ? aim() : null;
			int want = 0;
			if (aim != null && Math.abs(aim[0] - aim[1]) <= 4) {
				if (held != 0) {
					canvas.keyReleased(held);
					held = 0;
					Thread.sleep(80);
				}
				press(FIRE);
			} else if (aim != null) {
				want = aim[0] < aim[1] ? LEFT : RIGHT;
			}
			if (want != held) {
				if (held != 0) {
					canvas.keyReleased(held);
					Thread.sleep(80);
				}
				if (want != 0) {
					canvas.keyPressed(want);
				}
				held = want;
			}
			Thread.sleep(30);
		}
		if (held != 0) {
			canvas.keyReleased(held);
		}
		assertTrue("scored " + points, GameCanvas.score >= goal);
	}
}
