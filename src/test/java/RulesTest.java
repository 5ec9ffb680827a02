/*
 * Checks the game's rules by calling its methods and setting its fields directly, using reflection
 * for private members, instead of going through key input. The loop is paused at startup so it
 * cannot change fields a test has just set. A test that fakes a state either restores what the
 * paused game had or releases the stage objects it took. No order is fixed for these tests.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules that play rests on, called directly on the started program while its loop is paused.
 */
public class RulesTest extends Emulator {

    @BeforeClass
    public static void startProgram() throws Exception {
        start(false);
        // The short sleep gives the loop time to reach its pause before the first test touches the
        // game.
        MainCanvas.paused = true;
        Thread.sleep(200);
    }

    @After
    public void showCanvas() {
        Display.getDisplay(MainCanvas.midlet).setCurrent(canvas);
    }

    @Test
    public void anglesAndVelocitiesFollowTheSineTable() {
        // One unit in 16.16 fixed point; a full turn is 256 angle steps, with 0 along +x and 64
        // along +y.
        int one = 1 << 16;
        assertEquals(0, Game.getAngle(0, 0, one, 0));
        assertEquals(64, Game.getAngle(0, 0, 0, one));
        assertEquals(128, Game.getAngle(0, 0, -one, 0));
        assertEquals(192, Game.getAngle(0, 0, 0, -one));
        assertEquals(32, Game.getAngle(0, 0, one, one));
        assertEquals(160, Game.getAngle(0, 0, -one, -one));
        // For (2, 1) the true angle is about 26.6 degrees; 26.6 / 360 * 256 is about 18.9, which
        // gives 19.
        assertEquals(19, Game.getAngle(0, 0, 2 * one, one));
        // 100 raw units is far below one pixel in 16.16, too short a distance to have an angle.
        assertEquals("points too close give 0", 0, Game.getAngle(0, 0, 100, 100));
        Lie shot = new Lie();
        Game.setAngleVelocity(shot, 64, 3);
        assertEquals(3 << 16, shot.velY);
        assertEquals(0, shot.velX);
        Game.setAngleVelocity(shot, 128 + 32, 2);
        // Angle 160 is past 128, so both components take the negated table entry at 160 - 128 =
        // 32; halfway between the axes, x and y come out equal.
        assertEquals(-Game.sinTable[32] * 2 << 8, shot.velX);
        assertEquals(shot.velX, shot.velY);
        assertEquals(160, shot.angle);
    }

    @Test
    public void wrapTextBreaksAtSpacesNewlinesAndCutsLongWords() {
        javax.microedition.lcdui.Font font = MainCanvas.boldFont;
        // A width that fits exactly "aa bb" forces the break before "cc".
        int width = font.stringWidth("aa bb");
        assertArrayEquals(new String[] {"aa bb", "cc"}, Game.wrapText("aa bb cc", width, font));
        // A newline breaks the line even when the width would hold everything.
        assertArrayEquals(new String[] {"aa", "bb cc"}, Game.wrapText("aa\nbb cc", 1000, font));
        String[] cut = Game.wrapText("abcdefghijkl", font.stringWidth("abcd"), font);
        assertEquals("abcd", cut[0]);
        // A word wider than the line is cut at the width, and its pieces joined together give the
        // whole word back.
        assertEquals("abcdefghijkl", String.join("", cut));
    }

    @Test
    public void theTallyPaysTimeKillsHealthThenGemsAndKeysPayAtOnce() throws Exception {
        // A bare object with hp 7 serves as the player whose hp the tally reads.
        Lie player = new Lie();
        player.hp = 7;
        Game.player = player;
        set("gameState", 32);
        set("resultState", 2);
        set("counter", 0);
        set("stageTime", 12000);
        set("kills", 2);
        set("gemsGained", 3);
        set("gems", 28);
        set("level", 0);
        set("score", 0);
        set("levelUp", false);
        // These two fields are flipped for the tally and restored at the end of the test.
        game.menuOpen = false;
        game.loadScreen = true;
        int[] scores = new int[9];
        for (int i = 0; i < scores.length; i++) {
            game.update();
            scores[i] = getInt("score");
        }
        // The score rises by 50, 50 and 20, then 50 and 50, then 250, then 100, and holds at 570
        // once everything is paid.
        assertArrayEquals(new int[] {50, 100, 120, 170, 220, 470, 570, 570, 570}, scores);
        // Gems reach 30 by the ninth update and 31 two updates later, which adds the 3 of
        // gemsGained to 28.
        assertEquals(30, getInt("gems"));
        game.update();
        game.update();
        assertEquals(31, getInt("gems"));
        // 31 gems cross the first level threshold, so level goes from 0 to 1.
        assertTrue("gems past the first threshold raise the level", (Boolean) get("levelUp"));
        assertEquals(1, getInt("level"));
        set("stageTime", 12000);
        set("kills", 3);
        // Each press of key code 16 pays a whole part in one update: 120 for the same stageTime of
        // 12000, then 150 for 3 kills, matching the 120 and the 50 per kill that the first run
        // paid in steps.
        canvas.pressKey(16);
        game.update();
        assertEquals(570 + 120, getInt("score"));
        canvas.pressKey(16);
        game.update();
        assertEquals(570 + 120 + 150, getInt("score"));
        canvas.clearKeys();
        set("gameState", -1);
        // Returns the game to a state that is not the tally: menu open and no load screen.
        game.menuOpen = true;
        game.loadScreen = false;
    }

    @Test
    public void aScoreRanksBelowEqualScoresAndShiftsTheTable() throws Exception {
        // A full table of ten rows; the two 500s show where an equal score is placed.
        int[] values = {900, 500, 500, 200, 10, 9, 8, 7, 6, 5};
        System.arraycopy(values, 0, game.highScoreValues[0], 0, 10);
        for (int i = 0; i < 10; i++) {
            game.highScoreNames[0][i] = "n" + i;
        }
        // 5 only equals the lowest entry, and an equal score does not rank, so the table is
        // unchanged.
        assertFalse(game.checkHighScore(5));
        assertArrayEquals(values, game.highScoreValues[0]);
        // 500 goes below both existing 500s, at index 3; each row from there moves down one, and
        // the last row, 5 with name n9, drops off.
        assertTrue(game.checkHighScore(500));
        assertEquals(3, game.newScoreIndex);
        assertArrayEquals(new int[] {900, 500, 500, 500, 200, 10, 9, 8, 7, 6}, game.highScoreValues[0]);
        assertEquals("n3", game.highScoreNames[0][4]);
        assertEquals("n8", game.highScoreNames[0][9]);
    }

    @Test
    public void progressIsSavedAndReadBack() throws Exception {
        set("score", 12345);
        set("gems", 90);
        set("magicPoints", 37);
        set("unlockedStage", 2);
        set("clearCount", 4);
        game.secretUnlocked = 1;
        // The fields are zeroed between save and load, so only the record can bring the values
        // back.
        call("saveProgress", new Class[0]);
        for (String name : new String[] {"score", "gems", "magicPoints", "unlockedStage", "clearCount", "level"}) {
            set(name, 0);
        }
        game.secretUnlocked = 0;
        call("loadProgress", new Class[0]);
        assertEquals(12345, getInt("score"));
        assertEquals(90, getInt("gems"));
        assertEquals(37, getInt("magicPoints"));
        assertEquals(2, getInt("unlockedStage"));
        assertEquals(4, getInt("clearCount"));
        assertEquals(1, game.secretUnlocked);
        // level comes back as 2, worked out from the 90 gems.
        assertEquals("level from the gems", 2, getInt("level"));
        // A short record keeps what was read before it ran out.
        MainCanvas.saveRecord("config", new byte[] {0, 0, 0, 7, 0});
        set("gems", 55);
        // The five bytes hold one int, 7, and then too little for anything more, so score becomes
        // 7 while gems keep the 55 set just before.
        call("loadProgress", new Class[0]);
        assertEquals(7, getInt("score"));
        assertEquals(55, getInt("gems"));
    }

    @Test
    public void hitTestUsesTheBoxOfTheFacingAndOverlapsTheFootPoint() throws Exception {
        // Template 15 is loaded because a hit leaves a spark of that type.
        game.loadSpriteTemplate(1);
        game.loadSpriteTemplate(15);
        Lie target = new Lie();
        target.type = 2;
        Lie sheet = game.getSpriteTemplate(1);
        // The target borrows template 1's sheet while its type stays 2, so only that sheet's boxes
        // matter here.
        target.frames = sheet.frames;
        target.frameOffsets = sheet.frameOffsets;
        target.hitBoxes = sheet.hitBoxes;
        // Side-half boxes are offsets from screenX and screenY, so frame 0's body box covers x 104
        // to 120 and y 54 to 98.
        target.screenX = 100;
        target.screenY = 50;
        target.facingRight = true;
        Class<?>[] types = {int.class, int.class, int.class, int.class, Lie.class, int.class};
        // Frame 0: body box 4,4 to 20,48 and no attack box.
        assertTrue((Boolean) call("hitTest", types, 90, 105, 60, 70, target, 0));
        assertTrue("a hit leaves a spark", StageTest.hasObjectOfType(15));
        assertFalse("touching edges do not hit", (Boolean) call("hitTest", types, 90, 104, 60, 70, target, 0));
        // The last argument picks the box: 0 for the body, 1 for the attack.
        assertFalse("no attack box, no hit", (Boolean) call("hitTest", types, 90, 140, 40, 100, target, 1));
        target.frame = 5;
        assertTrue((Boolean) call("hitTest", types, 130, 135, 60, 70, target, 1));
        // Facing left switches to the left-facing x pair, which moves the attack box from 130..135
        // to a span that meets 80..90.
        target.facingRight = false;
        assertFalse((Boolean) call("hitTest", types, 130, 135, 60, 70, target, 1));
        assertTrue((Boolean) call("hitTest", types, 80, 90, 60, 70, target, 1));
        Class<?>[] boxTypes = {int.class, int.class, int.class, int.class, Lie.class};
        target.frame = 0;
        // Foot point 100,50 and foot x 12: the body box spans 92..108 and 6..50.
        assertTrue((Boolean) call("overlaps", boxTypes, 80, 93, 40, 45, target));
        // 92 only touches the box's left edge, and y up to 6 only touches its top, so neither case
        // overlaps.
        assertFalse((Boolean) call("overlaps", boxTypes, 80, 92, 40, 45, target));
        assertFalse((Boolean) call("overlaps", boxTypes, 90, 100, 0, 6, target));
        // Releases the stage objects, including the spark the hit left.
        call("releaseStage", new Class[0]);
    }

    @Test
    public void animationsEndAsTheirStatesSay() throws Exception {
        for (int type : new int[] {1, 2, 15}) {
            game.loadSpriteTemplate(type);
        }
        // freeObject hands out a pool entry, and initChar gives it type 1.
        Lie player = (Lie) call("freeObject", new Class[0]);
        call("initChar", new Class[] {Lie.class, int.class, int.class}, player, 1, 1);
        // Attack states 2, 3 and 4 and magic state 7 each hold for one tick and end on the second;
        // each end moves the player's comboStep on by one, wrapping 3 to 0.
        for (int step = 1; step <= 4; step++) {
            player.setState(step < 4 ? step + 1 : 7);
            player.tick();
            assertEquals(step < 4 ? step + 1 : 7, player.state);
            player.tick();
            assertEquals("an attack returns to standing", 0, player.state);
            assertEquals("the combo moves on", step % 4, player.comboStep);
        }
        // loopTicks survives setState, so standing and then walking again lands on the same walk
        // frame instead of restarting the walk.
        player.setState(1);
        player.tick();
        int phase = player.animOffset;
        player.setState(0);
        player.setState(1);
        assertEquals("walking keeps its place in the loop", phase, player.animOffset);
        player.tick();
        // The walk here has two frames of one tick each, so the next tick moves to the other
        // frame.
        assertEquals((phase + 1) % 2, player.animOffset);
        // The player's stateTimer never counts down in tick, because only types 2 to 12 run the
        // knockdown; tick reports the death once the timer is 0, which the test sets by hand.
        player.setState(12);
        assertTrue(player.tick());
        player.stateTimer = 0;
        assertFalse("the dead player has lain his time", player.tick());

        Lie spark = (Lie) call("freeObject", new Class[0]);
        call("initChar", new Class[] {Lie.class, int.class, int.class}, spark, 15, 2);
        // Types 14 to 16 end when their standing loop has played once: five ticks leave the spark
        // alive, and the sixth releases it to type 0.
        for (int i = 0; i < 5; i++) {
            spark.tick();
        }
        assertEquals(15, spark.type);
        spark.tick();
        assertEquals("an effect ends with its animation", 0, spark.type);

        Lie enemy = (Lie) call("freeObject", new Class[0]);
        call("initChar", new Class[] {Lie.class, int.class, int.class}, enemy, 2, 1);
        enemy.setStats(30, 3, 3, 2, 5);
        Game.enemies[0] = enemy;
        Game.enemyCount = 1;
        set("kills", 0);
        // With hp 0 the knockdown ends by removing the enemy, which adds its killValue of 2 to
        // kills and empties the list.
        enemy.hp = 0;
        enemy.setState(10);
        int ticks = 0;
        // The 100-tick cap ends the loop even if the enemy is never removed; height is negative
        // posZ, so posZ must never go above 0.
        while (enemy.type != 0 && ticks++ < 100) {
            enemy.tick();
            assertTrue(enemy.posZ <= 0);
        }
        assertEquals(0, Game.enemyCount);
        assertEquals(2, getInt("kills"));
        // stateTimer 12 only counts down once the enemy lies still on the ground, so the flight,
        // the bounce and the lying take more than 12 ticks.
        assertTrue("it flew, bounced and lay", ticks > 12);
        call("releaseStage", new Class[0]);
    }

    @Test
    public void shotHalfPosesReturnAndEffectsEnd() throws Exception {
        game.loadSpriteTemplate(19);
        game.loadSpriteTemplate(29);
        Class<?>[] types = {Lie.class, int.class, int.class};
        Lie dragon = (Lie) call("freeObject", new Class[0]);
        call("initShot", types, dragon, 19, 2);
        dragon.animOffset = 4;
        dragon.frameDelay = 2;
        // The first call only counts frameDelay down to 1; the second steps to offset 5, past the
        // animation, and a type that is not an effect wraps back to 0.
        dragon.advanceFrame();
        assertEquals(4, dragon.animOffset);
        dragon.advanceFrame();
        assertEquals(0, dragon.animOffset);
        Lie blast = (Lie) call("freeObject", new Class[0]);
        call("initShot", types, blast, 29, 2);
        // Type 29 is one of the effects released when its animation runs out, here on the sixth
        // step.
        for (int i = 0; i < 5; i++) {
            blast.advanceFrame();
        }
        assertEquals(29, blast.type);
        blast.advanceFrame();
        assertEquals(0, blast.type);
        dragon.setPosition(40, 20, 0);
        dragon.project();
        int nearX = dragon.screenX;
        dragon.setPosition(40, 20, 160);
        dragon.project();
        // At depth 0 the scale is 256, so x 40 lands 40 right of the middle; at depth 160 the
        // scale is 80 * 256 / 240 = 85, and 40 * 85 >> 8 = 13.
        assertEquals(Game.viewW / 2 + 40, nearX);
        assertEquals("far objects draw toward the middle", Game.viewW / 2 + 13, dragon.screenX);
        call("releaseStage", new Class[0]);
    }

    @Test
    public void packsAreSearchedFirstUntilClosedAndTextsAreFilledIn() throws Exception {
        // Written into target/test-classes so that it is found as the resource /test.pak; it
        // carries an entry config.dat holding the bytes 9, 8, 7.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(1);
        out.writeUTF("config.dat");
        out.writeInt(0);
        out.writeShort(3);
        out.write(new byte[] {9, 8, 7});
        try (FileOutputStream file = new FileOutputStream("target/test-classes/test.pak")) {
            file.write(bytes.toByteArray());
        }
        MainCanvas.loadData("/test.pak");
        MainCanvas.loadData("/0.pak");
        // With both packs loaded, config.dat comes from test.pak, and the stream holds only that
        // entry's three bytes.
        DataInputStream packed = new DataInputStream(MainCanvas.getRes("config.dat"));
        assertEquals(9, packed.read());
        assertEquals(3, packed.available() + 1);
        MainCanvas.closeData();
        // After closing, getRes falls back to the jar's own file, whose first byte is 4.
        assertEquals("the jar's own file after closing", 4, MainCanvas.getRes("config.dat").read());
        assertEquals("No text: 999", MainCanvas.getText(999));
        assertEquals("Level 1 -> 2", MainCanvas.getFormattedText(50, new String[] {"1", "2"}));
        assertEquals("Stage 2-1", MainCanvas.getFormattedText(47, "2-1"));
        // Only one %U is filled in; the later %U in text 39 stays as it is.
        assertEquals("Rank 3, score %U", MainCanvas.replacePlaceholder(MainCanvas.getText(39), "%U", "3"));
    }

    @Test
    public void aCellDrawnWithAnAnchorIsPlacedByItsOwnSize() throws Exception {
        Image sheet = Image.createImage(8, 4);
        Graphics g = sheet.getGraphics();
        g.setColor(0xFF0000);
        g.fillRect(0, 0, 4, 4);
        g.setColor(0x0000FF);
        g.fillRect(4, 0, 4, 4);
        // The loaded image is replaced with the two-colour 8 by 4 sheet: red in columns 0 to 3,
        // blue in 4 to 7.
        Sprite source = new Sprite("way.png");
        source.image = Image.createImage(sheet);
        // Cell column 1 of 4-wide cells is pixels 4 to 7, all blue, the same kind of cell indexing
        // Lie uses with its 1 by 1 cells.
        Sprite cell = new Sprite(source, 1, 0, 4, 4);
        Image screen = Image.createImage(20, 20);
        Graphics s = screen.getGraphics();
        s.setColor(0xFFFFFF);
        s.fillRect(0, 0, 20, 20);
        // Centred on 10,10 the 4 by 4 cell covers 8 to 11 in both axes; anchored bottom right at
        // 20,20 it covers 16 to 19, so 12,12 and 15,15 stay white.
        cell.draw(s, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
        cell.draw(s, 20, 20, Graphics.RIGHT | Graphics.BOTTOM);
        int[] rgb = new int[400];
        screen.getRGB(rgb, 0, 20, 0, 0, 20, 20);
        assertEquals("centred cell", 0x0000FF, rgb[8 * 20 + 8] & 0xFFFFFF);
        assertEquals(0x0000FF, rgb[11 * 20 + 11] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[12 * 20 + 12] & 0xFFFFFF);
        assertEquals("cell in the bottom right corner", 0x0000FF, rgb[16 * 20 + 16] & 0xFFFFFF);
        assertEquals(0xFFFFFF, rgb[15 * 20 + 15] & 0xFFFFFF);
    }
}
