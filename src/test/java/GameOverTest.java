import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Pausing and leaving a stage, losing one, and the name and score tables after it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameOverTest extends Emulator {

    @BeforeClass
    public static void startProgram() throws Exception {
        start(true);
        waitFor(() -> game.screenState == 3, 5000);
        press(FIRE);
        choose(1);
        waitFor(() -> getInt("gameState") == 20 && !game.bannerActive, 15000);
    }

    @AfterClass
    public static void stopProgram() throws Exception {
        if (server != null) {
            stopServer();
        }
    }

    /** The pause menu, by the right soft key or by hiding the canvas, and leaving. */
    @Test
    public void step01Pause() throws Exception {
        playStage();
        press(RIGHT_SOFT);
        waitFor(() -> game.menuOpen, 1000);
        assertEquals("Old Road", game.menuTitle);
        int time = getInt("stageTime");
        Thread.sleep(300);
        assertEquals("play stops", time, getInt("stageTime"));
        menuPress(RIGHT_SOFT);
        waitFor(() -> !game.menuOpen, 1000);
        Display display = Display.getDisplay(MainCanvas.midlet);
        display.setCurrent(new Form("elsewhere"));
        waitFor(() -> !canvas.isShown(), 2000);
        display.setCurrent(canvas);
        waitFor(() -> game.menuOpen, 2000);
        choose(2);
        waitFor(() -> game.messageCode == 11, 1000);
        assertEquals(MainCanvas.getText(18), String.join(" ", game.menuItems));
        menuPress(FIRE);
        waitFor(() -> getInt("gameState") == 20 && !game.menuOpen, 2000);
    }

    /** Health at 0, the fade, text 51, then the name form for a score that ranks. */
    @Test
    public void step02GameOver() throws Exception {
        waitFor(() -> !game.bannerActive, 15000);
        playStage();
        set("score", 1234);
        Game.player.hp = 1;
        waitFor(() -> getInt("gameState") == 33, 60000);
        assertEquals(0, Game.player.hp);
        waitFor(() -> MainCanvas.currentTrack == 1, 1000);
        waitFor(() -> getInt("gameState") == 34, 3000);
        assertEquals("GAME OVER", MainCanvas.getText(51));
        press(FIRE);
        waitFor(() -> Display.getDisplay(MainCanvas.midlet).getCurrent() == game.nameForm, 2000);
        assertEquals("Rank 1, score 1234", game.nameField.getLabel());
        assertEquals(0, getInt("score"));
    }

    /** An empty name is refused; a name is saved with the table, then the upload prompt. */
    @Test
    public void step03NameEntry() throws Exception {
        enterName("  ");
        waitFor(() -> game.messageCode == 2, 1000);
        assertEquals(MainCanvas.getText(40), String.join(" ", game.menuItems));
        menuPress(RIGHT_SOFT);
        waitFor(() -> Display.getDisplay(MainCanvas.midlet).getCurrent() == game.nameForm, 2000);
        enterName("Bob");
        waitFor(() -> game.messageCode == 1 && canvas.isShown(), 2000);
        assertEquals(MainCanvas.getText(41), game.menuTitle);
        assertEquals(MainCanvas.getText(42), String.join(" ", game.menuItems));
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(MainCanvas.getRecord("hiscore")));
        assertEquals(1234, record.readInt());
        assertEquals("Bob", record.readUTF());
    }

    /** With no server the prompt comes back; with it, the online table shows the entry. */
    @Test
    public void step04Upload() throws Exception {
        stopServer();
        menuPress(FIRE);
        waitFor(() -> game.messageCode == 7, 5000);
        assertEquals(MainCanvas.getText(42), String.join(" ", game.menuItems));
        startServer();
        menuPress(FIRE);
        waitFor(() -> game.messageCode == 13, 5000);
        assertEquals(MainCanvas.getText(5), game.menuTitle);
        assertEquals("1. Bob - 1234", game.menuItems[0]);
        menuPress(FIRE);
        waitFor(() -> game.menuItems == Game.mainMenu, 2000);
    }

    /** The online table from the server, or text 46 when it can't be reached. */
    @Test
    public void step05OnlineRanking() throws Exception {
        choose(5);
        waitFor(() -> game.messageCode == 13, 5000);
        assertEquals("1. Bob - 1234", game.menuItems[0]);
        menuPress(FIRE);
        waitFor(() -> game.menuItems == Game.mainMenu, 2000);
        stopServer();
        choose(5);
        waitFor(() -> game.menuTitle.equals(MainCanvas.getText(5))
                && MainCanvas.getText(46).equals(String.join(" ", game.menuItems)), 5000);
        server = null;
    }

    /** Selects the first stage on the map and goes through its title and story into play. */
    static void playStage() throws Exception {
        press(FIRE);
        menuPress(FIRE);
        readStory();
        waitFor(() -> !game.bannerActive && !game.menuOpen, 15000);
    }
}
