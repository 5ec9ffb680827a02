/*
 * A full-screen game canvas that reads the text table, shows a splash and starts a worker thread.
 * The thread loads the game, then calls its update about every 85 ms while the canvas is shown and
 * not paused. Key events become bit flags in keyState, which the game polls through isKeyDown and
 * anyKeyPressed. Static helpers share one set of MIDI players, and currentPlayer and currentTrack
 * name the one track playing. hideNotify and the loop use pendingTrack to restart music after the
 * app returns. Resources come from an in-memory pack filled by loadData, or else from the jar, and
 * loadTexts must run before getText.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends GameCanvas implements Runnable {

    /**
     * Face 0 and style 0 are the system face and the plain style, so this is the small plain font.
     */
    public static final Font smallFont = Font.getFont(0, 0, Font.SIZE_SMALL);
    public static final Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Baseline position is the ascent only, while the height fields below add descent and leading.
     */
    public static final int textHeight = smallFont.getBaselinePosition();
    public static final int textLineHeight = smallFont.getHeight();
    public static final int fontHeight = boldFont.getBaselinePosition();
    public static final int lineHeight = boldFont.getHeight();

    public static int width;
    public static int height;
    public static int halfWidth;
    public static int halfHeight;
    public Display display;
    private boolean running = false;
    private boolean showingSplash = true;
    public Game game;
    public static int canvasWidth;
    public static int canvasHeight;
    /**
     * Bit mask of the keys now held, using the codes from getGameAction.
     */
    public int keyState;
    private static Random random = new Random();
    /**
     * Holds one entry per label in settingLabels, and index 0 decides whether playSound starts any
     * track.
     */
    public static boolean[] soundEnabled = {
        true
    };
    public static String[] settingLabels;
    public static MainMidlet midlet;
    public boolean displayChanged;
    public static boolean paused;
    /**
     * -1 means no track is waiting. Otherwise it holds a track to restart once the canvas is shown
     * again.
     */
    public static int pendingTrack = -1;

    public boolean initialized = false;

    public static final String[] musicNames = {
        "map", "gameover", "clear", "boss", "stage1a", "stage1s", "stage2a", "stage2s", "stage3a", "stage3s"
    };
    
    /**
     * An entry of 1 marks a track as music that playSound starts and stopMusic and hideNotify
     * handle.
     */
    public static final byte[] musicLoops = {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    
    /**
     * Maps a track number to a player slot, here one to one.
     */
    public static final byte[] musicIndexes = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9
    };
    
    public static Player[] players = new Player[musicNames.length];
    public static Player currentPlayer;
    /**
     * A slot stays false until initMidi has created and prefetched its player, and playSound and
     * stopSound do nothing for such slots.
     */
    private static boolean[] trackLoaded = new boolean[10];
    public static int currentTrack = -1;
    public static byte[][] resourceData;
    public static String[] resourceNames;
    public static String[] texts;

    public MainCanvas(MainMidlet midlet) {
        // Passing false keeps key events on, so keyPressed and keyReleased are still called
        // alongside GameCanvas polling.
        super(false);
        setFullScreenMode(true);

        try {
            MainCanvas.midlet = midlet;
            display = Display.getDisplay(midlet);

            canvasWidth = getWidth();
            canvasHeight = getHeight();

            width = canvasWidth;
            height = canvasHeight;

            // Halves by shifting, so 240 gives 120 and an odd 177 gives 88.
            halfWidth = width >> 1;
            halfHeight = height >> 1;

            // Runs after midlet is assigned, because loadTexts reads through midlet.getClass(),
            // and before the thread starts, because the splash and settingLabels call getText.
            loadTexts("/lang.dat");
            settingLabels = new String[] {getText(32)};

            display.setCurrent(this);

            new Thread(this).start();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure here ends the loop flag and leaves an error alert that stays until
            // dismissed.
            showError(ex.toString());
        }
    }

    public String getAboutText() {
        return getText(26);
    }

    public static int scale(int i) {
        return i;
    }

    /**
     * Treats the top byte as opacity over white. For example, 0x80FF0000 gives alpha 127, so red
     * stays 255 while green and blue become 127 each, a pale red. A top byte of 0 gives pure
     * white.
     */
    public static void setAlphaColor(Graphics g, int color) {
        int alpha = 255 - (color >> 24 & 255);
        int r = color >> 16 & 255, g2 = color >> 8 & 255, b = color & 255;
        g.setColor(
            (255 - r) * alpha / 255 + r,
            (255 - g2) * alpha / 255 + g2,
            (255 - b) * alpha / 255 + b);
    }

    /**
     * A new store gets its first record as id 1, and later saves overwrite id 1, so each store
     * holds one record. The store is closed even when writing fails.
     */
    public static void saveRecord(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        try {
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Opening without create makes a missing store throw to the caller instead of creating an
     * empty one.
     */
    public static byte[] getRecord(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    /**
     * Draws a black copy one pixel right and down as a shadow, then white text on top, both lifted
     * 2 pixels.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor) {
        y = y - 2;
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the whole string in the darker yellow, then clips to a band half the baseline tall
     * from y and redraws it lighter, which gives a two-tone glyph. With a baseline of 12 the band
     * is 6 pixels. The shift darkens each channel: shift 1 turns 0xbc into 0x5e. clipRect
     * intersects with the caller's clip, which is then restored.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int shift) {
        y = y - 2;
        g.setColor((0xbc >> shift) << 16 | (0xb9 >> shift) << 8 | 0x39 >> shift);
        g.drawString(text, x, y, anchor);
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(0, y, canvasWidth, g.getFont().getBaselinePosition() - (g.getFont().getBaselinePosition() / 2));
        g.setColor((0xf8 >> shift) << 16 | (0xf2 >> shift) << 8 | 0x62 >> shift);
        g.drawString(text, x, y, anchor);
        g.setClip(cx, cy, cw, ch);
    }

    /**
     * Grey level 0xff >> shift: shift 0 is white, 1 is 0x7f, and 8 is black.
     */
    public static void drawPlainText(Graphics g, String text, int x, int y, int anchor, int shift) {
        y = y - 2;
        int value = 0xff >> shift;
        g.setColor(value << 16 | value << 8 | value);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Grey grows with elapsed/total. With a total of 10, an elapsed of 0 is black, 5 gives 127,
     * and 10 is white.
     */
    public static void drawFadingText(Graphics g, String text, int x, int y, int anchor, int total, int elapsed) {
        y = y - 2;
        int value = 0xff * elapsed / total;
        g.setColor(value << 16 | value << 8 | value);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Does nothing when next is already current.
     */
    public void setDisplay(Displayable next) {
        Displayable current = display.getCurrent();
        if (current != next) {
            // Marks that the next hideNotify comes from a switch the game made, so music keeps its
            // state and the game is told so. The mark comes first, since hideNotify may run before
            // setCurrent returns.
            if (current == this) displayChanged = true;
            display.setCurrent(next);
        }
    }

    /**
     * Clears the keys, because releases made while hidden never reach keyReleased.
     */
    public void showNotify() {
        keyState = 0;
        if (game != null) {
            game.invalidateAll();
        }
    }

    /**
     * When the hide was not a game-made switch, a looping track that is playing is saved to
     * pendingTrack for the loop to restart. Then music stops and the game gets requestPause(true).
     * A switch made through setDisplay gets requestPause(false) and leaves the music alone.
     */
    public void hideNotify() {
        keyState = 0;
        if (game != null) {
            if (!displayChanged) {
                if (currentPlayer != null && currentPlayer.getState() == Player.STARTED && currentTrack >= 0 && musicLoops[currentTrack] == 1) {
                    pendingTrack = currentTrack;
                }
                stopMusic();
                game.requestPause(true);
            } else {
                game.requestPause(false);
            }
        }
        // Reset so that a later hide not caused by setDisplay is treated as the app going to
        // the background.
        displayChanged = false;
    }

    public void onPause() {

    }

    /**
     * The game draws into the off-screen buffer from getGraphics. Flushing also runs before a game
     * exists.
     */
    public void requestRepaint() {
        if (game != null) {
            game.paint(getGraphics());
        }
        flushGraphics();
    }

    public void paint(Graphics g) {
        if (showingSplash) {
            g.setColor(0);
            g.fillRect(0, 0, canvasWidth, canvasHeight);
            g.setFont(smallFont);
            // Text 52 is centered horizontally, with its top at mid-height, until run finishes
            // loadBasic.
            drawText(g, getText(52), halfWidth, halfHeight, Graphics.TOP | Graphics.HCENTER, 0);
        } else {
            // The emulator's flushGraphics repaints through paint, which shows the off-screen
            // buffer.
            super.paint(g);
        }
    }

    // maps key codes to the game's key bits
    public int getGameAction(int keyCode) {
        // 48 to 57 are the characters '0' to '9' and 42 is '*'. Digits 2, 8, 4, 6 and 5 give the
        // same bits as up, down, left, right and fire below, so the keypad and the joystick act
        // alike.
        switch (keyCode) {
            // soft keys and number pad
            case -7:
                return 2048;
            case -6:
                return 1024;
            case 42:
                return 4096;
            case 48:
                return 32;
            case 49:
                return 64;
            case 50:
                return 1;
            case 51:
                return 128;
            case 52:
                return 4;
            case 53:
                return 16;
            case 54:
                return 8;
            case 55:
                return 256;
            case 56:
                return 2;
            case 57:
                return 512;

        }

        // Only keys not matched above reach the platform's own game-action mapping.
        switch (super.getGameAction(keyCode)) {
            case Canvas.UP:
                return 1;
            case Canvas.LEFT:
                return 4;
            case Canvas.RIGHT:
                return 8;
            case Canvas.DOWN:
                return 2;
            case Canvas.FIRE:
                return 16;
        }

        // Unmapped keys still set a bit, so anyKeyPressed reports them.
        return 8192;
    }

    /**
     * A press counts only while no key is held, so a second key pressed during another is ignored.
     */
    public void keyPressed(int keyCode) {
        if (keyState == 0) pressKey(getGameAction(keyCode));
    }

    public boolean isKeyDown(int i) {
        return (keyState & i) != 0;
    }

    /**
     * Clears the bit even if the press was ignored. All unmapped keys share bit 8192, so releasing
     * any one of them clears it.
     */
    public void keyReleased(int keyCode) {
        releaseKey(getGameAction(keyCode));
    }

    public void pressKey(int i) {
        keyState |= i;
    }

    public void releaseKey(int i) {
        keyState &= ~i;
    }

    public void clearKeys() {
        keyState = 0;
    }

    public boolean anyKeyPressed() {
        return keyState != 0;
    }

    /**
     * The loop ends after its current pass, and then run destroys the midlet.
     */
    public void exitGame() {
        running = false;
    }

    public void showError(String text) {
        exitGame();
        Alert alert = new Alert("Fatal error!", text, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        display.setCurrent(alert);
    }

    public void run() {
        try {
            // Set before the Game is built and loaded.
            Game.view = this;

            game = new Game();

            game.loadBasic();

            running = true;
            // From here on, paint shows the off-screen buffer instead of the splash.
            showingSplash = false;

            while (running) {
                long startTime = System.currentTimeMillis();
                if (isShown() && !paused) {
                    // Retries each frame until the player reports STARTED. If sound is off or the
                    // track is not loaded, nothing starts and the track stays pending.
                    if (pendingTrack >= 0) {
                        playSound(pendingTrack, 0);
                        if (currentPlayer != null && currentPlayer.getState() == Player.STARTED) {
                            pendingTrack = -1;
                        }
                    }

                    game.update();
                }

                // The frame budget is 85 ms. Work of 30 ms sleeps 55 ms, while 80 ms of work gives
                // 5, which is raised to 10, so each frame sleeps at least 10 ms.
                int delay = 85 - (int) (System.currentTimeMillis() - startTime);
                if (delay < 10) delay = 10;

                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (Exception ex) {}
                }
            }

            // Reached only after exitGame or showError set running to false.
            if (midlet != null) {
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
            }

        } catch (Exception ex) {
            // An exception from loading or from any update ends the game behind an error alert.
            ex.printStackTrace();
            showError(ex.toString());
        }
    }

    // music
    public static void onMusicEnded(int track) {
        
    }

    /**
     * A loops value of 0 means repeat forever, as playSound treats it.
     */
    public static void playMusic(int track, int loops) {
        playSound(track, loops);
    }

    public static void stopMusic(int track) {
        stopSound(track);
    }

    /**
     * Stops only when the current track is music, and then forgets it. Exceptions from the player
     * are dropped.
     */
    public static void stopMusic(){
		try {
			if(currentPlayer != null && currentTrack != -1 && musicLoops[currentTrack] == 1) {
				currentPlayer.stop();
				currentPlayer = null;
				currentTrack = -1;
			}
		} catch(Exception ex) {}
	}

    /**
     * Each track goes through getRes, so it may come from the loaded pack or from the jar. A track
     * that fails keeps trackLoaded false, and the loop moves on to the next.
     */
    public static void initMidi() {
        String ext = ".mid";
        for (int i = 0; i < musicNames.length; i++) {
            trackLoaded[i] = false;
            try {
                InputStream is = getRes(musicNames[i] + ext);
                String mime = "audio/midi";
                players[i] = Manager.createPlayer(is, mime);
                players[i].realize();
                players[i].prefetch();
                trackLoaded[i] = true;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Whatever is playing is stopped first, even the same track, so a call restarts it. Only music
     * tracks start, and only while sound is enabled. With sound off this just silences the current
     * track. For setLoopCount, -1 is endless, 1 plays once and n plays n times.
     */
    public static void playSound(int track, int loops) {
        try {
            if (track >= musicIndexes.length) return;
            byte index = musicIndexes[track];
            if (!trackLoaded[index]) return;
            if (currentPlayer != null){
				currentPlayer.stop();
				currentPlayer = null;
				currentTrack = -1;
			}
            if (musicLoops[index] == 1 && soundEnabled[0]) {
                currentPlayer = players[index];
                if(loops == 0){
					loops = -1;
				}
                currentPlayer.setLoopCount(loops);
                currentPlayer.start();
                currentTrack = index;
            }
        } catch (Exception ex) {}
    }

    /**
     * Stops only if this track is the one now playing.
     */
    public static void stopSound(int track) {
        try {
            if (track >= musicIndexes.length) return;
            byte index = musicIndexes[track];
            if (!trackLoaded[index]) return;
            if (currentPlayer != null && currentTrack == index) {
                currentPlayer.stop();
                currentPlayer = null;
                currentTrack = -1;
            }
        } catch(Exception ex){}
    }

    // res
    public static void loadData(String fileName) throws Exception {
        // A loaded pack stays until closeData releases it; calls in between keep it.
        if (resourceNames != null) return;
        // The pack holds a short base offset and a short count. Then comes one entry per resource,
        // made of a UTF name, an int offset and a short size.
        InputStream is = midlet.getClass().getResourceAsStream(fileName);
        DataInputStream dis = new DataInputStream(is);
        short baseOffset = dis.readShort();
        int count = dis.readShort();
        resourceNames = new String[count];
        int[] offsets = new int[count];
        int[] sizes = new int[count];
        for (int i = 0; i < count; i++) {
            resourceNames[i] = dis.readUTF();
            offsets[i] = dis.readInt() + baseOffset;
            sizes[i] = dis.readShort();
        }
        // Blobs follow the table back to back, in table order, and each is read by its size.
        resourceData = new byte[sizes.length][];
        for (int i = 0; i < sizes.length; i++) {
            resourceData[i] = new byte[sizes[i]];
            dis.readFully(resourceData[i]);
        }
        dis.close();
    }

    /**
     * Looks in the loaded pack first by exact name, where the first match wins. Otherwise it reads
     * the jar resource at "/" plus the name, byte by byte.
     */
    public static byte[] readResource(String fileName) throws Exception {
        if (resourceNames != null) {
            for (int i = 0; i < resourceNames.length; i++) {
                if (resourceNames[i].equals(fileName)) {
                    return resourceData[i];
                }
            }
        }
        DataInputStream is = new DataInputStream(midlet.getClass().getResourceAsStream("/" + fileName));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i;
        while ((i = is.read()) != -1) {
            out.write(i);
        }
        is.close();
        return out.toByteArray();
    }

    public static InputStream getRes(String fileName) throws Exception {
        return new ByteArrayInputStream(readResource(fileName));
    }

    /**
     * After this, readResource goes to the jar, and the next loadData reads the pack again.
     */
    public static void closeData() {
        resourceNames = null;
        resourceData = null;
    }

    // text
    public static int loadTexts(String fileName) throws Exception {
        texts = null;
        InputStream is = midlet.getClass().getResourceAsStream(fileName);
        DataInputStream dis = new DataInputStream(is);
        texts = new String[dis.readInt()];
        for (int i = 0; i < texts.length; i++) {
            texts[i] = dis.readUTF();
        }
        dis.close();
        return texts.length;
    }

    public static String getText(int index) {
        // An index past the table gives a visible marker, such as "No text: 60" on a 53-entry
        // table.
        return (index < texts.length) ? texts[index] : "No text: " + index;
    }

    /**
     * Each argument fills the first "%U" still left, in order, so "%U of %U" with {"3","5"} gives
     * "3 of 5". Arguments beyond the placeholders change nothing.
     */
    public static String getFormattedText(int index, String[] args) {
        String text = getText(index);
        if (args.length == 1) {
            text = replacePlaceholder(text, "%U", args[0]);
        } else {
            for (int i = 0; i < args.length; i++) {
                text = replacePlaceholder(text, "%U", args[i]);
            }
        }
        return text;
    }

    public static String getFormattedText(int index, String s) {
        return replacePlaceholder(getText(index), "%U", s);
    }

    /**
     * Replaces only the first match, and returns the text unchanged when there is none.
     */
    public static String replacePlaceholder(String text, String placeholder, String replace) {
        String result;
        int pos = text.indexOf(placeholder);
        if (pos >= 0) {
            result = text.substring(0, pos) + replace + text.substring(pos + placeholder.length());
        } else {
            result = text;
        }
        return result;
    }
}
