import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {

    /** Whether the game has already been started */
    public static boolean started;

    /** Main game canvas and worker thread */
    private static MainCanvas canvas = null;

    public void startApp() {
	// startApp runs again on every resume, so the canvas is built only once.
	if (!started) {
	    started = true;
	    canvas = new MainCanvas(this);
	}
    }

    public void pauseApp() {
	if (canvas != null) {
	    canvas.onPause();
	}
    }

    public void destroyApp(boolean unconditional) { }

}
