/*
 * Drives one player's run through the first stage as a chain of tests on a single shared program.
 * The step numbers in the names fix the run order, and each step starts from the screen and saved
 * state the step before it left, so no step can run alone or be moved. Input goes in as key
 * presses and timed holds on the shared canvas. Checks read the game's named values, static fields
 * and menus, mostly by polling with waitFor under a time limit. The helpers at the end search the
 * object list, scan pixels and sample the player's states while a key is held.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One player's way through the first stage, both halves, in the order a player meets them. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest extends Emulator {

    /**
     * Runs once for the whole class, so every step shares one started program. It waits for screen
     * state 3, presses fire, and then waits for state 1, where the first step chooses from the
     * menu.
     */
    @BeforeClass
    public static void startProgram() throws Exception {
        start(false);
        waitFor(() -> game.screenState == 3, 5000);
        press(FIRE);
        waitFor(() -> game.screenState == 1, 3000);
    }

    /** With no progress yet, the new game opens the stage map. */
    @Test
    public void step01NewGameOpensTheMap() throws Exception {
        // Item 1 is the new game, and with nothing unlocked yet it must lead straight to map state
        // 20 with the menu closed.
        choose(1);
        waitFor(() -> getInt("gameState") == 20, 3000);
        assertFalse(game.menuOpen);
        assertEquals(0, getInt("unlockedStage"));
    }

    /** Banner, cursor, flags with stage names, locked stages, extra entries, back. */
    @Test
    public void step02StageMap() throws Exception {
        // The map opens with its banner up, and input is only tested after the banner has cleared,
        // which can take up to 15 seconds.
        assertTrue(game.bannerActive);
        waitFor(() -> !game.bannerActive, 15000);
        assertEquals(0, getInt("selectedStage"));
        assertEquals("Old Road", game.stageLabels[0]);
        // A locked stage shows this fixed placeholder label instead of its name.
        assertEquals("   ? ? ?   ", game.stageLabels[1]);
        assertFalse(game.stageAvailable[1]);
        int x = getInt("cursorX");
        // Holding right for 300 ms moves the cursor off flag 0, so no stage is selected (-1);
        // holding left brings it back to stage 0.
        hold(RIGHT, 300);
        assertTrue(getInt("cursorX") > x);
        waitFor(() -> getInt("selectedStage") == -1, 1000);
        hold(LEFT, 300);
        waitFor(() -> getInt("selectedStage") == 0, 1000);
        // The first extra entry opens once the gems reach its threshold.
        set("gems", 100);
        // The map is reopened through menu item 2, so stageAvailable is worked out again from the
        // 100 gems just set.
        press(RIGHT_SOFT);
        waitFor(() -> game.menuOpen, 2000);
        choose(2);
        waitFor(() -> getInt("gameState") == 20 && !game.bannerActive, 15000);
        assertTrue(game.stageAvailable[4]);
        assertFalse(game.stageAvailable[5]);
        short[] flagX = (short[]) get("flagX");
        short[] flagY = (short[]) get("flagY");
        // Steps the cursor in 90 ms holds until it is within 8 pixels of flag 4's point. The loops
        // only move left and down, so they rely on the cursor starting to the right of and above
        // that flag.
        while (getInt("cursorX") > flagX[4] + 8) {
            hold(LEFT, 90);
        }
        while (getInt("cursorY") < flagY[4] - 8) {
            hold(DOWN, 90);
        }
        waitFor(() -> getInt("selectedStage") == 4, 1000);
        press(FIRE);
        // Firing on the open extra entry brings up message 10, whose menu lines joined by spaces
        // equal text 88.
        waitFor(() -> game.menuOpen && game.messageCode == 10, 2000);
        assertEquals(String.join(" ", game.menuItems), MainCanvas.getText(88));
        set("gems", 0);
        menuPress(RIGHT_SOFT);
        waitFor(() -> !game.menuOpen && getInt("gameState") == 20 && !game.bannerActive, 15000);
        // The map is reloaded once more through the main menu, so this step ends on state 20 with
        // the banner gone, where step03 presses fire.
        press(RIGHT_SOFT);
        waitFor(() -> game.menuOpen && game.menuItems == Game.mainMenu, 2000);
        choose(2);
        waitFor(() -> getInt("gameState") == 20 && !game.bannerActive, 15000);
    }

    /** The side half, from its title and story to the fight and the next wave. */
    @Test
    public void step03SideHalf() throws Exception {
        // Fire on stage 0 asks message 8 first, and playMode 0 marks the side half.
        press(FIRE);
        waitFor(() -> game.menuOpen && game.messageCode == 8, 3000);
        assertEquals(MainCanvas.getText(80), String.join(" ", game.menuItems));
        assertEquals(0, getInt("playMode"));
        menuPress(FIRE);
        waitFor(() -> getInt("gameState") == 22, 2000);
        assertEquals(MainCanvas.getText(67), String.join(" ", game.storyLines[0]));
        assertEquals(MainCanvas.getText(68), String.join(" ", game.storyLines[1]));
        readStory();
        waitFor(() -> !game.bannerActive, 15000);
        Lie player = Game.player;
        Lie enemy = Game.enemies[0];
        int enemyX = enemy.posX;
        int x = player.posX;
        // The held key must pass the player through state 1, and both the player and the first
        // enemy must have moved: the player right, the enemy left.
        assertTrue(statesWhileHeld(RIGHT, 300).contains(1));
        assertTrue(player.posX > x);
        assertTrue("enemies walk in", enemy.posX < enemyX);
        assertTrue(statesWhileHeld(49, 200).contains(5));
        waitFor(() -> player.state == 0, 2000);
        // A single press of key 49 must also reach state 5, not only a 200 ms hold.
        canvas.keyPressed(49);
        waitFor(() -> player.state == 5, 1000);
        canvas.keyReleased(49);
        assertTrue(statesWhileHeld(FIRE, 200).contains(6));
        waitFor(() -> player.state == 0, 2000);
        assertTrue(statesWhileHeld(35, 200).contains(8));
        waitFor(() -> player.state == 0, 2000);
        // Key 55 sets the guard flag. The 200 ms pause keeps the guard apart from the fire hold
        // that follows.
        canvas.keyPressed(55);
        waitFor(() -> Game.guarding, 1000);
        canvas.keyReleased(55);
        Thread.sleep(200);
        // Holding fire for 1600 ms must pass through all of states 2, 3, 4 and 7. The set of
        // states seen is printed if the check fails.
        Set<Integer> combo = statesWhileHeld(FIRE, 1600);
        assertTrue(combo.toString(), combo.containsAll(Set.of(2, 3, 4, 7)));
        // Magic saved up earlier in the game: the dragon and its story page.
        set("magicPoints", 10);
        waitFor(() -> player.state == 0, 2000);
        // With 10 points, key 42 starts the magic: the story page with text 79, player state 14
        // and an object of type 13.
        press(42);
        waitFor(() -> getInt("gameState") == 22, 1000);
        assertEquals(MainCanvas.getText(79), String.join(" ", game.storyLines[0]));
        assertEquals(14, player.state);
        assertTrue(hasObjectOfType(13));
        readStory();
        // After the story page the fight resumes in state 31, and fewer than 10 points remain.
        waitFor(() -> getInt("gameState") == 31 && player.state == 0, 6000);
        assertTrue("magic costs 10 points", getInt("magicPoints") < 10);
        // Health and magic dots on the panel.
        Image screen = Image.createImage(MainCanvas.width, MainCanvas.height);
        game.paint(screen.getGraphics());
        int[] panel = new int[MainCanvas.width * 20];
        screen.getRGB(panel, 0, MainCanvas.width, 0, MainCanvas.height - 20, MainCanvas.width, 20);
        assertTrue(contains(panel, 0xF0C83C));
        // Fights until wave 1 begins, then expects the kill count and music track 3.
        fightSideHalf(60000, () -> Game.wave == 1);
        assertTrue("the enemies were counted", getInt("kills") > 0);
        waitFor(() -> MainCanvas.currentTrack == 3, 1000);
    }

    /** From the pause menu, the music row stops and starts the music, back saves it. */
    @Test
    public void step04Settings() throws Exception {
        press(RIGHT_SOFT);
        waitFor(() -> game.menuOpen, 1000);
        // Item 6 opens the settings, whose first row is on because the music is playing.
        choose(6);
        waitFor(() -> game.menuItems == MainCanvas.settingLabels, 1000);
        assertTrue(game.itemState[0]);
        menuPress(FIRE);
        // Turning music off leaves no current player. Turning it back on starts track 3 again.
        waitFor(() -> !MainCanvas.soundEnabled[0], 1000);
        assertNull(MainCanvas.currentPlayer);
        menuPress(FIRE);
        waitFor(() -> MainCanvas.soundEnabled[0] && MainCanvas.currentPlayer != null, 1000);
        assertEquals(3, MainCanvas.currentTrack);
        menuPress(RIGHT_SOFT);
        waitFor(() -> game.menuItems == Game.mainMenu, 1000);
        // Back saves the settings record as the single byte 1.
        assertArrayEquals(new byte[] {1}, MainCanvas.getRecord("settings"));
        menuPress(RIGHT_SOFT);
        waitFor(() -> !game.menuOpen, 1000);
    }

    /** The results tally after the last enemy, the level up, and progress saved. */
    @Test
    public void step05Results() throws Exception {
        fightSideHalf(60000, () -> getInt("gameState") == 32);
        waitFor(() -> MainCanvas.currentTrack == 2, 1000);
        // Once the results reach row state 2 with the counter at 0, the score must grow within 300
        // ms as the rows tally.
        waitFor(() -> getInt("resultState") == 2 && getInt("counter") == 0, 5000);
        int score = getInt("score");
        Thread.sleep(300);
        assertTrue("the rows tally into the score", getInt("score") > score);
        waitFor(() -> (Boolean) get("levelUp"), 20000);
        assertEquals(1, getInt("level"));
        assertTrue(getInt("gems") >= 30);
        press(FIRE);
        // Fire after the level up moves on to playMode 1. The config record written at that point
        // starts with the score as an int and the gems as a short.
        waitFor(() -> getInt("playMode") == 1 && game.menuOpen, 5000);
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(MainCanvas.getRecord("config")));
        assertEquals(getInt("score"), record.readInt());
        assertEquals(getInt("gems"), record.readShort());
    }

    /** The shot half, its weapons and enemies, then the next stage on the map. */
    @Test
    public void step06ShotHalf() throws Exception {
        assertEquals(MainCanvas.getText(81), String.join(" ", game.menuItems));
        menuPress(FIRE);
        waitFor(() -> getInt("gameState") == 22, 2000);
        assertEquals(MainCanvas.getText(69), String.join(" ", game.storyLines[0]));
        readStory();
        waitFor(() -> getInt("gameState") == 31 && !game.menuOpen && !game.bannerActive, 15000);
        Lie player = Game.player;
        int x = player.posX;
        hold(LEFT, 200);
        assertTrue(player.posX < x);
        canvas.keyPressed(48);
        // Key 48 starts a dash. The timer must count back to 0 before the fire press that follows.
        waitFor(() -> getInt("dashTimer") != 0, 1000);
        canvas.keyReleased(48);
        Set<Integer> seen = new HashSet<>();
        waitFor(() -> getInt("dashTimer") == 0, 1000);
        press(FIRE);
        waitFor(() -> Game.playerShotCount > 0, 1000);
        waitFor(() -> Game.enemyShotCount > 0, 30000);
        set("magicPoints", 10);
        press(42);
        // In this half, key 42 with 10 points makes an object of type 23 and uses up all 10
        // points.
        waitFor(() -> hasObjectOfType(23), 1000);
        assertEquals(0, getInt("magicPoints"));
        // Plays for up to 90 seconds while state 31 lasts. Along the way it records the object
        // types 22 and 29 and a lock (-1) as they appear.
        long end = System.currentTimeMillis() + 90000;
        while (getInt("gameState") == 31 && System.currentTimeMillis() < end) {
            for (int type : new int[] {22, 29}) {
                if (hasObjectOfType(type)) {
                    seen.add(type);
                }
            }
            Lie target = null;
            for (int i = 0; i < Game.enemyCount; i++) {
                // The target is the last enemy whose delay is 0. If no enemy has a delay of 0, the
                // loop just waits 50 ms.
                if (Game.enemies[i].delay == 0) {
                    target = Game.enemies[i];
                }
            }
            if (((Object[]) get("lockedTargets"))[0] != null) {
                seen.add(-1);
                // While a target is locked, key 35 is pressed each pass.
                press(35);
            } else if (target == null) {
                Thread.sleep(50);
            } else if (!seen.contains(-1)) {
                // First the cursor is put on an enemy until it locks on.
                int dx = target.screenX - Game.cursor.screenX - 8;
                int dy = target.screenY - target.getHeight() / 2 - Game.cursor.screenY - 8;
                if (Math.abs(dx) > 6) {
                    hold(dx < 0 ? LEFT : RIGHT, 90);
                } else if (Math.abs(dy) > 6) {
                    hold(dy < 0 ? UP : DOWN, 90);
                } else {
                    Thread.sleep(50);
                }
            } else if (Math.abs(target.screenX - player.screenX) > 8) {
                hold(target.screenX < player.screenX ? LEFT : RIGHT, 90);
            } else {
                press(FIRE);
            }
        }
        assertTrue("locks, homing shots and sparks: " + seen, seen.containsAll(Set.of(-1, 22, 29)));
        waitFor(() -> getInt("resultState") == 2 && getInt("counter") == 0, 8000);
        // Waits up to 30 seconds for the tally to bring the time, kills, health and gems gained to
        // zero.
        waitFor(() -> getInt("stageTime") <= 0 && getInt("kills") == 0 && Game.player.hp == 0
                && getInt("gemsGained") == 0, 30000);
        Thread.sleep(200);
        press(FIRE);
        waitFor(() -> getInt("gameState") == 20, 5000);
        // Clearing both halves unlocks stage 1 and gives it its name on the map.
        assertEquals(1, getInt("unlockedStage"));
        assertEquals(1, getInt("clearCount"));
        assertTrue(game.stageAvailable[1]);
        assertEquals("Dark Forest", game.stageLabels[1]);
    }

    /** The map's track plays, stops when the canvas is hidden and restarts when shown. */
    @Test
    public void step07Music() throws Exception {
        waitFor(() -> MainCanvas.currentTrack == 0, 2000);
        assertEquals(Player.STARTED, MainCanvas.currentPlayer.getState());
        Display display = Display.getDisplay(MainCanvas.midlet);
        // Showing another screen drops the player, and pendingTrack keeps track 0 to resume.
        // Showing the canvas again restarts it and clears pendingTrack to -1.
        display.setCurrent(new Form("elsewhere"));
        waitFor(() -> MainCanvas.currentPlayer == null, 2000);
        assertEquals(0, MainCanvas.pendingTrack);
        display.setCurrent(canvas);
        waitFor(() -> MainCanvas.currentPlayer != null && MainCanvas.currentTrack == 0, 2000);
        assertEquals(Player.STARTED, MainCanvas.currentPlayer.getState());
        assertEquals(-1, MainCanvas.pendingTrack);
    }

    /** Starting again brings back score, gems, magic, stages and the secret stage. */
    @Test
    public void step08ProgressKept() throws Exception {
        int score = getInt("score");
        int gems = getInt("gems");
        assertTrue(score >= 10000);
        // Everything checked after the restart must come back from the saved records.
        restart();
        assertEquals(score, getInt("score"));
        assertEquals(gems, getInt("gems"));
        assertEquals(1, getInt("unlockedStage"));
        assertEquals(1, getInt("clearCount"));
        assertEquals(1, getInt("level"));
        assertEquals(1, game.secretUnlocked);
        assertTrue("the settings record is read", MainCanvas.soundEnabled[0]);
    }

    /** With progress: the question, the score to the table, the reset and the map. */
    @Test
    public void step09NewGameWithProgress() throws Exception {
        waitFor(() -> game.screenState == 3, 5000);
        press(FIRE);
        choose(1);
        // With progress saved, a new game first asks message 9, and fire then opens the name form.
        waitFor(() -> game.messageCode == 9, 2000);
        assertEquals(MainCanvas.getText(17), String.join(" ", game.menuItems));
        menuPress(FIRE);
        waitFor(() -> Display.getDisplay(MainCanvas.midlet).getCurrent() == game.nameForm, 2000);
        enterName("Ann");
        // After the name is sent, message 1 is dismissed with the right soft key, and message 13
        // is confirmed with fire to clear the progress.
        waitFor(() -> game.messageCode == 1, 2000);
        menuPress(RIGHT_SOFT);
        waitFor(() -> game.messageCode == 13, 2000);
        menuPress(FIRE);
        waitFor(() -> getInt("gameState") == 20, 3000);
        assertEquals(0, getInt("score"));
        assertEquals(0, getInt("gems"));
        assertEquals(0, getInt("level"));
        assertEquals(0, getInt("unlockedStage"));
        assertFalse(game.stageAvailable[1]);
    }

    /**
     * Linear scan of the objects array. It returns on the first match, or false if none matches.
     */
    static boolean hasObjectOfType(int type) throws Exception {
        for (Lie obj : (Lie[]) get("objects")) {
            if (obj.type == type) {
                return true;
            }
        }
        return false;
    }

    static boolean contains(int[] pixels, int rgb) {
        for (int pixel : pixels) {
            // Masks off the alpha byte, so 0xFFF0C83C matches 0xF0C83C.
            if ((pixel & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    /** The player's states seen while a key is held. */
    static Set<Integer> statesWhileHeld(int keyCode, long millis) throws Exception {
        Set<Integer> states = new HashSet<>();
        // Waits until no key is down, so a state left over from the previous input isn't sampled.
        // Sampling every 10 ms can miss a state that lasts less than that.
        waitFor(() -> canvas.keyState == 0, 2000);
        canvas.keyPressed(keyCode);
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            states.add(Game.player.state);
            Thread.sleep(10);
        }
        canvas.keyReleased(keyCode);
        return states;
    }
}
