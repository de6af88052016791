import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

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
			waitFor("the canvas is shown", new Condition() {
				public boolean holds() throws Exception {
					MIDlet midlet = (MIDlet) field("midlet");
					return midlet != null && Display.getDisplay(midlet).getCurrent() instanceof GameCanvas;
				}
			}, 30000);
			canvas = (GameCanvas) Display.getDisplay((MIDlet) field("midlet")).getCurrent();
		}
		return canvas;
	}

	/** Boots and answers the sound question, until the main menu takes keys. */
	static GameCanvas bootToMenu(boolean sound) throws Exception {
		boot();
		if (screen() != 3) {
			waitFor("the sound question", new Condition() {
				public boolean holds() {
					return GameCanvas.dialog != null && GameCanvas.dialog.type == 5 && GameCanvas.dialog.isOpen();
				}
			}, 15000);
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
		canvas.keyReleased(key);
		Thread.sleep(120);
	}

	static void hold(int key, int millis) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(millis);
		canvas.keyReleased(key);
		Thread.sleep(120);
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

	/** Waits until a dialog of the given type is open and takes keys. */
	static MenuPanel waitForDialog(final int type) throws Exception {
		waitFor("dialog type " + type, new Condition() {
			public boolean holds() throws Exception {
				MenuPanel d = GameCanvas.dialog;
				return d != null && d.type == type && d.isOpen() && mode() == 1;
			}
		}, 15000);
		return GameCanvas.dialog;
	}

	static void waitForNoDialog() throws Exception {
		waitFor("the dialog to close", new Condition() {
			public boolean holds() {
				return GameCanvas.dialog == null;
			}
		}, 10000);
	}
}
