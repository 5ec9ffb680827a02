import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that owns the display and runs the game loop on its own thread.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    public static boolean midiSupported; 

    public static final Font
    plainFont = Font.getFont(
    Font.FACE_SYSTEM,
    Font.STYLE_PLAIN,
    Font.SIZE_SMALL),
    boldFont = Font.getFont(
    Font.FACE_SYSTEM,
    Font.STYLE_BOLD,
    Font.SIZE_SMALL);

    public static final int
    plainBaseline = plainFont.getBaselinePosition(),
    plainHeight = plainFont.getHeight(),
    boldBaseline = boldFont.getBaselinePosition(),
    boldHeight = boldFont.getHeight();

    public static int
    viewWidth,
    viewHeight,
    centerX,
    centerY;

    /** Display screen */
    private Display display;

    /** Whether the game loop is running */
    private boolean running = false;

    /** Whether the game is still loading */
    private boolean loading = true;

    /** Main game instance */
    public Game game;

    /** Screen dimensions */
    public static int
    screenWidth,
    screenHeight;

    /** Bitfield of currently held keys */
    public int keyState;

    /** Shared random number generator */
    private static Random random = new Random();

    /** Sound enable flags */
    public static boolean[] soundEnabled = { true };

    /** Text chosen at startup depending on MIDI support */
    public static String[] titleText;

    /** Reference to the main MIDlet */
    public static MainMidlet midlet;

    /** Platform type: 0=normal, 1=SX1 */
    public static byte platformType = 0;

    /** Whether the game was backgrounded rather than paused */
    public boolean switchedAway = false;

    /** Paused state flag */
    public boolean paused;

    /** Whether a repaint has been requested */
    public boolean needsRepaint;

    /** Sound player helper */
    public static SoundPlayer soundPlayer;

    /** Packed resource table */
    public static byte[][] resourceData;
    public static String[] resourceNames;

    /** Text string table */
    public static String[] textStrings;

    public GameCanvas(MainMidlet midlet) {
	try {
	    GameCanvas.midlet = midlet;
	    display = Display.getDisplay(midlet);
	    screenWidth = getWidth();
	    screenHeight = getHeight();
	    viewWidth = screenWidth;
	    viewHeight = screenHeight;
	    centerX = viewWidth >> 1;
	    centerY = viewHeight >> 1;
	    // Must run before any getText call, since textStrings stays null until then.
	    loadTextTable("/lang.dat");
	    try {
		// Probing for the MMAPI Player class picks the title text and the sound path. If the
		// class is absent, midiSupported stays false and Nokia tone sounds are used.
		Class.forName("javax.microedition.media.Player");
		midiSupported = true;
	    } catch (Exception e) { }
	    titleText = new String[] {
		midiSupported ? getText(32) :
		getText(33)
	    };
	    String platform = System.getProperty("microedition.platform");
	    if (platform != null) {
		// Lower-casing lets "sx1" match in any letter case.
		platform = platform.trim().toLowerCase();
	    }
	    if (platform != null && platform.indexOf("sx1") != -1) {
		platformType = 1;
	    }
	    new Thread(this).start();
	    display.setCurrent(this);
	} catch (Exception e) {
	    e.printStackTrace();
	    showFatalError(e.toString());
	}
    }

    public String getPlatformLabel() {
	if (platformType == 1) {
	    return getText(92);
	} else {
	    return getText(26);
	}
    }

    public void onPause() { }

    public static int identity(int n) {
	return n;
    }

    /** Set the color, blended toward white by the given color's alpha */
    public static void setColorWithAlpha(Graphics g, int srcRgb) {
	// The top byte is inverted: 0 gives full white and 0xFF keeps the source color. For
	// 0x80FF0000, alpha is 127 and the color is (255, 127, 127).
	int alpha = 255 - (srcRgb >> 24 & 0xff);
	int srcR = srcRgb >> 16 & 0xff;
	int srcG = srcRgb >> 8 & 0xff;
	int srcB = srcRgb & 0xff;
	g.setColor((255 - srcR) * alpha / 255 + srcR,
	    (255 - srcG) * alpha / 255 + srcG,
	    (255 - srcB) * alpha / 255 + srcB);
    }

    /** Save persistent data */
    public static void saveRecord(String name, byte[] data) throws Exception {
	// Deleting first leaves the store empty, so the data always becomes record 1. Failures here,
	// such as a missing store, are ignored.
	try { RecordStore.deleteRecordStore(name); } catch (Exception e) { }
	RecordStore recordStore = RecordStore.openRecordStore(name, true);
	try {
	    if (recordStore.getNumRecords() == 0) {
		recordStore.addRecord(data, 0, data.length);
	    } else {
		recordStore.setRecord(1, data, 0, data.length);
	    }
	} finally {
	    recordStore.closeRecordStore();
	}
    }

    /** Load persistent data */
    public static byte[] loadRecord(String name) throws Exception {
	// Fails if the store does not exist, since it is not created here.
	RecordStore recordStore = RecordStore.openRecordStore(name, false);
	try {
	    return recordStore.getRecord(1);
	} finally {
	    recordStore.closeRecordStore();
	}
    }

    /** Draw a string with a shadow */
    public static void drawShadowedString(
    Graphics g, String s, int x, int y, int anchor) {
	g.setColor(0x000000);
	g.drawString(s, x + 1, y + 1, anchor);
	g.setColor(0xffffff);
	g.drawString(s, x, y, anchor);
    }

    /** Draw a string in two tones, the upper part in the lighter one */
    public static void drawGradientString(
    Graphics g, String s, int x, int y, int anchor, int shift) {
	// Each step of shift halves every channel: shift 1 turns 188 into 94.
	g.setColor((188 >> shift) << 16 | (185 >> shift) << 8 |
	    (57 >> shift));
	g.drawString(s, x, y, anchor);
	// Intersecting with the current clip limits the lighter second pass to the upper rows: a
	// baseline of 11 gives 11 - 5 = 6 rows.
	g.clipRect(0, y, screenWidth, g.getFont().getBaselinePosition() -
	    g.getFont().getBaselinePosition() / 2);
	g.setColor((248 >> shift) << 16 | (242 >> shift) << 8 |
	    (98 >> shift));
	g.drawString(s, x, y, anchor);
	// Resets to the full screen, discarding any clip the caller had set.
	g.setClip(0, 0, screenWidth, screenHeight);
    }

    /** Draw a string in a gray level darkened by the given shift */
    public static void drawFadedString(
    Graphics g, String s, int x, int y, int anchor, int alpha) {
	// The argument is a shift count: 0 gives white, 1 gives 127 and 8 gives black.
	alpha = 255 >> alpha;
	g.setColor(alpha << 16 | alpha << 8 | alpha);
	g.drawString(s, x, y, anchor);
    }

    /** Draw a string in a gray level scaled by alpha / baseline */
    public static void drawScaledFadedString(
    Graphics g, String s, int x, int y, int anchor, int baseline, int alpha) {
	// For a valid gray level, alpha should lie between 0 and baseline: 3 of 4 gives 191. A
	// baseline of 0 throws.
	alpha = 255 * alpha / baseline;
	g.setColor(alpha << 16 | alpha << 8 | alpha);
	g.drawString(s, x, y, anchor);
    }

    /** Change the current displayable and notify the canvas if it was
     * backgrounded */
    public void switchDisplayable(Displayable d) {
	Displayable orig = display.getCurrent();
	if (orig != d) {
	    // Marks the switch as made by the game, so hideNotify does not pause it. The mark comes
	    // first, since hideNotify may run before setCurrent returns.
	    if (orig == this) {
		switchedAway = true;
	    }
	    display.setCurrent(d);
	}
    }

    /** Called when the canvas is shown and resumes the game */
    public void showNotify() {
	switchedAway = false;
	// Keys held while hidden get no release event, so the bitfield is cleared.
	keyState = 0;
	if (game != null) {
	    game.invalidateAll();
	}
    }

    /** Called when the canvas is hidden and pauses the game */
    public void hideNotify() {
	keyState = 0;
	if (running && game != null) {
	    // Only a hide the game did not cause pauses it. It also stops music that loops without
	    // end, so the music can be replayed on resume.
	    if (!switchedAway) {
		paused = true;
		soundPlayer.stopLooping();
	    }
	    game.requestPause(true);
	}
	// Cleared so the next hide counts as external unless switchDisplayable runs again.
	switchedAway = false;
    }

    /** Signal that a frame is ready for drawing */
    public void requestRepaint() {
	needsRepaint = true;
	repaint();
	// serviceRepaints blocks until paint has run, so the caller waits for the frame to be drawn.
	serviceRepaints();
    }

    /** Draw the loading, pause or game screen */
    public void paint(Graphics g) {
	if (loading) {
	    g.setColor(0x000000);
	    g.fillRect(0, 0, screenWidth, screenHeight);
	    g.setFont(plainFont);
	    drawGradientString(g, getText(52),
	    centerX,
	    centerY, Graphics.HCENTER | Graphics.TOP, 0);
	} else if (paused) {
	    g.setColor(0x000000);
	    g.fillRect(0, 0, screenWidth, screenHeight);
	    g.setFont(plainFont);
	    drawGradientString(g, getText(91),
	    centerX,
	    centerY, Graphics.HCENTER | Graphics.TOP, 0);
	} else if (running && needsRepaint) {
	    needsRepaint = false;
	    game.paint(g);
	}
    }

    /** Translate a generic key event to a bitfield value for the keys */
    public int getGameAction(int keyCode) {
	// Returns key bits instead of standard game actions. Positive codes are keypad characters ('0'
	// is 48, '*' is 42, '#' is 35), and -6 and -7 are the soft keys. The SX1 layout gives several
	// keys different bits.
	if (platformType == 1) {
	    switch (keyCode) {
		case -6: return 1024;
		case -7: return 2048;
		case 50: return 1;
		case 48: return 512;
		case 56: return 8;
		case 52: return 2;
		case 54: return 128;
		case 42: return 4096;
		case 35: return 8192;
		case 51: return 4;
		case 49: return 64;
		case 57: return 16;
		case 55: return 32;
		case 53: return 256;
	    }
	} else {
	    switch (keyCode) {
		case -6: return 1024;
		case -7: return 2048;
		case 50: return 1;
		case 52: return 4;
		case 54: return 8;
		case 56: return 2;
		case 48: return 32;
		case 55: return 256;
		case 57: return 512;
		case 49: return 64;
		case 51: return 128;
		case 53: return 16;
		case 42: return 4096;
	    }
	}
	// Codes not listed fall back to the standard actions, so on the normal layout the arrow keys
	// share bits with 2, 4, 6, 8 and 5. Anything else sets 32768, which still counts for
	// anyKeyHeld.
	switch (super.getGameAction(keyCode)) {
	    case LEFT: return 4;
	    case RIGHT: return 8;
	    case UP: return 1;
	    case DOWN: return 2;
	    case FIRE: return 16;
	    default: return 32768;
	}
    }

    /** Resume the game if Star is pressed while paused */
    public void keyPressed(int keyCode) {
	// Star resumes the game and is consumed, so the game never sees this press.
	if (paused && keyCode == 42) {
	    paused = false;
	    soundPlayer.resumePending();
	    return;
	}
	int keyFlag = getGameAction(keyCode);
	pressKey(keyFlag);
    }

    /** Check if a key bit is held */
    public boolean isKeyHeld(int mask) {
	return (keyState & mask) != 0;
    }

    /** Clear the key bit of a released key */
    public void keyReleased(int keyCode) {
	// Uses the same mapping as keyPressed so the same bit is cleared.
	int keyFlag = getGameAction(keyCode);
	releaseKey(keyFlag);
    }

    /** Signal a key press */
    public void pressKey(int keyFlag) {
	keyState |= keyFlag;
    }

    /** Signal a key release */
    public void releaseKey(int keyFlag) {
	keyState &= ~keyFlag;
    }

    /** Check if any key is held */
    public boolean anyKeyHeld() {
	return (keyState != 0);
    }

    /** Clear all held keys */
    public void clearKeys() {
	keyState = 0;
    }

    /** Stop all sounds and end the worker loop */
    public void shutdown() {
	stopAllSounds();
	// Ending the loop makes run() notify the MIDlet that it is destroyed.
	running = false;
    }

    /** Display a modal alert describing a fatal error */
    public void showFatalError(String s) {
	shutdown();
	Alert alert = new Alert("Fatal error!", s, null, AlertType.ERROR);
	alert.setTimeout(Alert.FOREVER);
	display.setCurrent(alert);
    }

    /** Game worker thread */
    public void run() {
	try {
	    soundPlayer = new SoundPlayer(this);
	    game = new Game();
	    game.loadBasic();
	    running = true;
	    loading = false;
	    while (running) {
		long timeBegin = System.currentTimeMillis();
		// The loop keeps running while hidden or paused but does not advance the game.
		if (isShown() && !paused) {
		    game.update();
		}
		// Targets 70 ms per frame with at least 10 ms of sleep: an update of 45 ms sleeps 25, and
		// one of 65 ms sleeps 10.
		int sleepTime = 70 - (int)(
		System.currentTimeMillis() - timeBegin);
		if (sleepTime < 10) sleepTime = 10;
		if (sleepTime > 0) {
		    try {
			Thread.sleep(sleepTime);
		    } catch (Exception e) { }
		}
	    }
	    if (midlet != null) {
		midlet.destroyApp(true);
		midlet.notifyDestroyed();
	    }
	} catch (Exception e) {
	    e.printStackTrace();
	    showFatalError(e.toString());
	}
    }

    public static void idle(int n) { }

    /** Play a sound and loop it if necessary */
    public static void playSoundEffect(int id, int loopCount) {
	soundPlayer.playSound(id, loopCount);
    }

    /** Stop one sound only */
    public static void stopSoundEffect(int id) {
	soundPlayer.stopSound(id);
    }

    /** Stop all sounds */
    public static void stopAllSounds() {
	// A fatal error in the constructor comes before the worker has made the player.
	if (soundPlayer != null) {
	    soundPlayer.stopAll();
	}
    }

    /** Load all sounds at once */
    public static void loadAllSounds() {
	soundPlayer.loadSounds();
    }

    /** Play a sound, or keep it for later if the canvas is hidden or
     * paused */
    public static void playSoundDeferred(int id, int loopCount) {
	soundPlayer.playOrDefer(id, loopCount);
    }

    /** Load resource names and sizes */
    public static void loadResourceTable(String filename) throws Exception {
	// Loaded only once; later calls keep the first table.
	if (resourceNames == null) {
	    InputStream inputStream = midlet.getClass().getResourceAsStream(filename);
	    DataInputStream dataInputStream = new DataInputStream(inputStream);
	    // Format: short base offset and short count, then per entry a UTF name, int offset and
	    // short size, followed by the data blocks in entry order.
	    short baseOffset = dataInputStream.readShort();
	    short objectCount = dataInputStream.readShort();
	    resourceNames = new String[objectCount];
	    int[] objectOffset = new int[objectCount];
	    int[] objectSize = new int[objectCount];
	    for (int i = 0; i < objectCount; i++) {
		resourceNames[i] = dataInputStream.readUTF();
		objectOffset[i] = dataInputStream.readInt() + baseOffset;
		// Sizes are signed shorts, so each block must stay under 32768 bytes.
		objectSize[i] = dataInputStream.readShort();
	    }
	    resourceData = new byte[objectSize.length][];
	    // Blocks are read in sequence right after the table.
	    for (int i = 0; i < objectSize.length; i++) {
		resourceData[i] = new byte[objectSize[i]];
		dataInputStream.readFully(resourceData[i]);
	    }
	    dataInputStream.close();
	}
    }

    public static byte[] readResource(String name) throws Exception {
	if (resourceNames != null) {
	    int objectIndex = -1;
	    for (int i = 0; i < resourceNames.length; i++) {
		if (resourceNames[i].equals(name)) {
		    objectIndex = i;
		    break;
		}
	    }
	    // The shared array is returned rather than a copy, so callers must not change it.
	    if (objectIndex != -1) {
		return resourceData[objectIndex];
	    }
	}
	// Names not in the packed table are read from the JAR root.
	DataInputStream is = new DataInputStream(
	midlet.getClass().getResourceAsStream("/" + name));
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	int data;
	while ((data = is.read()) != -1) {
	    baos.write(data);
	}
	is.close();
	return baos.toByteArray();
    }

    public static InputStream openResourceStream(String name) throws Exception {
	return new ByteArrayInputStream(readResource(name));
    }

    public static void tick() { }

    /** Load a table of text strings from the given file */
    public static int loadTextTable(String filename) throws Exception {
	textStrings = null;
	InputStream inputStream = midlet.getClass().getResourceAsStream(filename);
	DataInputStream dataInputStream = new DataInputStream(inputStream);
	// Format: an int count followed by that many UTF strings.
	textStrings = new String[dataInputStream.readInt()];
	for (int i = 0; i < textStrings.length; i++) {
	    textStrings[i] = dataInputStream.readUTF();
	}
	dataInputStream.close();
	return textStrings.length;
    }

    /** Return the string with the given id */
    public static String getText(int id) {
	// Ids past the end give a visible placeholder instead of failing.
	if (id < textStrings.length) {
	    return textStrings[id];
	} else {
	    return "No text: " + id;
	}
    }

    /** Return the specified text string with the given substitutions */
    public static String formatText(int id, String[] replacements) {
	String text = getText(id);
	// Each pass fills the next "%U" in order: "%U of %U" with {"3", "5"} becomes "3 of 5". Extra
	// replacements are dropped, and a replacement that contains "%U" would be filled by the next
	// pass.
	if (replacements.length == 1) {
	    text = replacePlaceholder(text, "%U", replacements[0]);
	} else {
	    for (int i = 0; i < replacements.length; i++) {
		text = replacePlaceholder(text, "%U", replacements[i]);
	    }
	}
	return text;
    }

    /** Return the specified text string with the given argument */
    public static String formatTextArg(int id, String replacement) {
	String text = getText(id);
	text = replacePlaceholder(text, "%U", replacement);
	return text;
    }

    /** Return the modified string with the first instance of the
     * given string replaced with another string */
    public static String replacePlaceholder(
    String text, String from, String to) {
	String ret;
	int index;
	// Only the first occurrence is replaced.
	if ((index = text.indexOf(from)) >= 0) {
	    ret = text.substring(
	    0, index) + to + text.substring(index + from.length());
	} else {
	    ret = text;
	}
	return ret;
    }

}
