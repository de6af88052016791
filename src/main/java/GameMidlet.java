import javax.microedition.midlet.MIDlet;

// The start: runs the one GameCanvas on its own thread.
public final class GameMidlet extends MIDlet {
	private GameCanvas canvas;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(this);
			new Thread(canvas).start();
		}
	}

	protected void pauseApp() {
		GameCanvas.pauseGame();
	}

	protected void destroyApp(boolean unconditional) {
		GameCanvas.stopRunning();
	}
}
