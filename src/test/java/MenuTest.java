/*
 * Walks the start screens and each main menu entry in one emulator started without the score
 * server, so every step runs on the program the step before left behind. Name ordering runs the
 * steps in sequence: each begins on the main menu the previous one returned to, and the exit has
 * to come last because it ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start and the main menu's screens, ending with the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Emulator {

    @BeforeClass
    public static void startProgram() throws Exception {
        start(false);
    }

    /** Logo, title splash with the blinking prompt, then a key opens the main menu. */
    @Test
    public void step01Start() throws Exception {
        // screenState 2 shows the logo; by screenState 3 the logo image has been set to null.
        assertEquals(2, game.screenState);
        assertNotNull(Game.logoImage);
        waitFor(() -> game.screenState == 3, 5000);
        assertNull(Game.logoImage);
        // Waiting for the blink phase to turn on and then off shows that the prompt blinks rather
        // than just being drawn.
        waitFor(() -> game.itemBlinkPhase, 2000);
        waitFor(() -> !game.itemBlinkPhase, 2000);
        press(FIRE);
        waitFor(() -> game.screenState == 1, 3000);
        // The text ids in menu order, which is not numeric order: 8 comes before 7.
        int[] ids = {2, 1, 3, 4, 5, 6, 8, 7, 9, 10};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(MainCanvas.getText(ids[i]), game.menuItems[i]);
        }
    }

    /** The status list. */
    @Test
    public void step02Status() throws Exception {
        choose(3);
        waitFor(() -> game.menuMode == 2, 1000);
        assertEquals(MainCanvas.getText(20), game.menuTitle);
        assertEquals(MainCanvas.getText(21), game.menuItems[1]);
        // The values are compared as the strings the list shows.
        assertArrayEquals(new String[] {"0", "0", "1", "0", "80", "0"},
                java.util.Arrays.copyOf(game.menuValues, 6));
        backToMainMenu();
    }

    /** The local table, ten rows of rank, name and score. */
    @Test
    public void step03LocalHighScores() throws Exception {
        choose(4);
        waitFor(() -> game.messageCode == 13, 1000);
        assertEquals(MainCanvas.getText(4), game.menuTitle);
        assertEquals(10, game.menuItems.length);
        // Each row is rank, name, then score; these rows carry the dash placeholder name and 0.
        assertEquals("1. - - - - 0", game.menuItems[0]);
        assertEquals("10. - - - - 0", game.menuItems[9]);
        backToMainMenu();
    }

    /** Help, about and info message boxes. */
    @Test
    public void step04HelpAboutInfo() throws Exception {
        // Each pair is a main menu entry's text id and the id of the text its box shows.
        int[][] entries = {{7, 27}, {8, 26}, {9, 28}};
        for (int[] entry : entries) {
            choose(entry[0]);
            waitFor(() -> game.menuMode == 1 && game.menuTitle.equals(MainCanvas.getText(entry[0])), 1000);
            String shown = String.join(" ", game.menuItems);
            // The box's lines are wrapped, so only the text's first line, up to its newline, can
            // be matched directly.
            assertTrue(shown, shown.startsWith(MainCanvas.getText(entry[1]).split("\n")[0]));
            // Every wrapped line must fit in the bold font within 18 pixels less than the screen
            // width.
            int width = MainCanvas.width - 18;
            for (String line : game.menuItems) {
                assertTrue(line, MainCanvas.boldFont.stringWidth(line) <= width);
            }
            backToMainMenu();
        }
        // This entry's box also ends with text 30, after its own text.
        choose(9);
        waitFor(() -> game.menuMode == 1, 1000);
        assertTrue(String.join(" ", game.menuItems).endsWith(MainCanvas.getText(30)));
        backToMainMenu();
    }

    /** Exit asks, and select ends the MIDlet. */
    @Test
    public void step05Exit() throws Exception {
        choose(10);
        waitFor(() -> game.messageCode == 12, 1000);
        assertEquals(MainCanvas.getText(19), String.join(" ", game.menuItems));
        MainMidlet midlet = MainCanvas.midlet;
        menuPress(FIRE);
        // Ending the MIDlet removes its context from the emulator's bridge, which is what this
        // waits for.
        waitFor(() -> MIDletBridge.getMIDletContext(midlet) == null, 3000);
    }

    static void backToMainMenu() throws Exception {
        // The right soft key leaves each of these screens; the check compares the array object
        // itself, not its contents.
        menuPress(RIGHT_SOFT);
        waitFor(() -> game.menuItems == Game.mainMenu, 1000);
    }
}
