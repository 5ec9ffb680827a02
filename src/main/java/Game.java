/*
 * Runs a two-part stage game on a MIDP canvas. The side-scrolling brawler half (playMode 0) is
 * followed by a depth-based shooter half (playMode 1), around which sit the title and menu
 * screens, story pages, a stage map, a results tally and local and online high-score tables. The
 * canvas calls update() once per tick and paint() to draw, and both branch on the static gameState
 * (20 map, 22 story, 31 play, 32 results, 33 and 34 game over) unless menuOpen sends them to
 * updateMenuInput() and paintMenu(). Every moving thing comes from one pool of 38 Lie objects
 * handed out by freeObject(); the enemies, enemyShots, magicShots and playerShots arrays point
 * into that pool and are kept dense by swap-removal. loadBasic() must run first, then startStage()
 * and loadWave() load per-stage sprites and spawn waves, releaseStage() drops them, and scores are
 * posted on a worker thread whose reply comes back through onServerResponse().
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class Game implements CommandListener, Runnable {
    /**
     * Set to 0 when the player lands from state 10 and to 1 when the following state-11 arc lands,
     * so that second arc runs only once.
     */
    public int bounced;
    /**
     * Vertical offset of the play field below the screen top; the constructor sets it to 0, so
     * viewH ends up as the full canvas height.
     */
    public static int HUD_Y = 16;
    public static MainCanvas view;
    public Sprite wayImage;
    public Sprite topImage;
    public Sprite swordsImage;
    public Sprite healthBarImage;
    public Sprite magicIcon;
    public Sprite panelImage;
    public Sprite portraitBg;
    /**
     * Dot strip drawn by drawHud: frames 0 and 1 are the filled and empty magic dots, frames 2 and
     * 3 the filled and empty health dots.
     */
    public Lie dots;
    public Sprite[] portraits;
    public int portraitWidth;
    public int portraitHeight;
    /**
     * Map flag animation: frame 0 is drawn for every available stage, and frames 1 to 3 cycle only
     * on the selected one.
     */
    public Lie flagAnim;
    public Font plainFont = MainCanvas.smallFont;
    public int optionFlag;
    public boolean hudDirty = true;
    public int bannerHold;
    public int groundScroll;
    public int wayBlink;
    public int resultHeight;
    /**
     * In states 22 and 32 the field behind the overlay is repainted only while this is set;
     * paintGame clears it after drawing once.
     */
    public boolean redrawBackground = true;
    /**
     * Flips every 5 ticks to blink the prompt text 58 on the results, game-over and splash
     * screens.
     */
    public boolean itemBlinkPhase;
    public int blinkTimer;
    /**
     * Progress of drawFade, 0 to 16, where 16 means every strip is complete; fadeMode 0 grows the
     * strips in and 1 shrinks them away.
     */
    public int fadeStep;
    public int fadeMode;
    /**
     * Banner phase used by update(): 0 fading the box in, 1 text fading up, holding for bannerHold
     * ticks and fading down, 2 fading the box out.
     */
    public int bannerState;
    public int bannerFade;
    public boolean bannerActive;
    /**
     * Results phase: 0 fading in the title bar, 1 growing the outer box, 2 opening the inner box
     * and then running the tally.
     */
    public int resultState;
    /**
     * Milliseconds of play, 50 per tick; stageClear turns it into the time left of a 300000
     * allowance, which the tally pays out.
     */
    public int stageTime;
    public String[] stageLabels;
    public int flagTimer;
    /**
     * Indexed like flagX/flagY and stageLabels: entries 0 to stageCount-1 are stages, the two
     * after them the extra entries.
     */
    public boolean[] stageAvailable;
    public int flagFrame;
    /**
     * Tile indices [column][row] into bgTiles, filled by startStage with values from 2 upward;
     * indices 0 and 1 are kept for the alternating top row.
     */
    public byte[][] groundTiles;
    /**
     * Becomes 1 when a results screen is left with score at or above secretScore; it makes the
     * last stage selectable on the map and is saved with progress.
     */
    public int secretUnlocked;
    private static Random random = new Random();
    private static int screenWidth;
    private static int screenHeight;
    /**
     * Play field size; the constructor replaces these defaults with the canvas size less HUD_Y.
     */
    public static int viewW = 240;
    public static int viewH = 180;
    private static int offsetX;
    private static int offsetY;
    private static int gameState;
    private static int playMode;
    /**
     * Object types whose templates loadSideSprites loads for every side-mode stage, on top of the
     * per-wave enemy templates.
     */
    public static final byte[] SIDE_SPRITES = {1, 18, 14, 15, 16, 17};
    /**
     * Object types whose templates loadShotSprites loads for every shot-mode stage.
     */
    public static final byte[] SHOT_SPRITES = {19, 20, 21, 22, 23, 29, 30, 31, 32, 33, 34, 35};
    /**
     * Maps an object type to its template slot in spriteTemplates and SPRITE_NAMES. Several types
     * share one slot, for example types 2 and 3 both use slot 2 and types 6 to 8 slot 4, so
     * loading or freeing a slot affects every type that maps to it.
     */
    public static final byte[] SPRITE_INDEX = {0, 1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 5, 6, 7, 8, 9, 10, 10, 11, 12, 13, 14,
            15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 12};
    public static final String[] SPRITE_NAMES = {"", "pchar", "enemyA", "enemyB", "enemyC", "enemyD", "enemyE",
            "bigdragon", "bomb", "blood", "finish", "bullet", "dragon", "syoujun", "pshot", "horming", "mahou", "a",
            "b", "c", "d", "e", "baku", "hit", "tama_c", "tama_e", "tama_f", "tama_g", "tama_h"};
    /**
     * Loaded sprite templates by slot; a null slot is loaded on demand by loadSpriteTemplate, and
     * loadWave and releaseStage null slots to free memory.
     */
    public Lie[] spriteTemplates = new Lie[SPRITE_NAMES.length];
    public Sprite[] bgTiles;
    public Sprite[] groundStrips;
    public Sprite skyImage;
    /**
     * The single object pool. An entry whose type is 0 is free; every other list holds references
     * into it, and sortObjects reorders it so drawing in pool order gives the right overlap.
     */
    private static Lie[] objects = new Lie[38];
    public static Lie player;
    public static Lie cursor;
    /**
     * Dense list of the first enemyCount live enemies; removal moves the last entry into the gap,
     * so loops over it must revisit an index after removing.
     */
    public static Lie[] enemies = new Lie[6];
    /**
     * Dense like enemies, with room for 12 shots; both fire methods refuse new shots when
     * enemyShotCount reaches 12.
     */
    public static Lie[] enemyShots = new Lie[12];
    public static Lie[] magicShots = new Lie[2];
    public static Lie[] playerShots = new Lie[6];
    public static int enemyCount;
    public static int enemyShotCount;
    public static int magicShotCount;
    public static int playerShotCount;
    private static int lockCount;
    /**
     * Up to three shot-mode enemies under the cursor, filled in update() and emptied when homing
     * shots fire, magic ends or a locked enemy is removed.
     */
    private static Lie[] lockedTargets = new Lie[3];
    /**
     * 32 ratio thresholds searched by binary search in getAngle, so they must ascend; the found
     * index is an angle within one eighth of a turn of 256 units.
     */
    private static short[] tanTable = new short[32];
    /**
     * Table for half a turn in 128 steps of a 256-unit circle. The second half is taken as the
     * negated entry 128 steps back, and the entry 64 steps on gives the perpendicular component.
     */
    public static short[] sinTable = new short[128];
    /**
     * [wave][slot][field] read from act<stage>.dat: six enemy slots of eight fields (type, hp
     * stored times 10, attack, speed, kill value, gem value, spawn x, spawn y). A slot with hp 0
     * is empty.
     */
    public static short[][][] actWaves;
    /**
     * Same layout as actWaves for shot<stage>.dat, but with six fields per slot and no spawn
     * position, because loadWave places shot-mode enemies by type.
     */
    public static short[][][] shotWaves;
    private static int actWaveCount;
    private static int shotWaveCount;
    /**
     * 17 rows of 24 values from charData.dat that initChar passes to Lie.init unchanged; row
     * type-1 belongs to object type type, so only types 1 to 17 are valid there.
     */
    private static int[][] charData;
    private static int charCount = 17;
    /**
     * 18 rows of 3 values for shot-mode types 19 to 36 (row type-19): the first two go to Lie.init
     * and the third becomes depthFrames.
     */
    private static int[][] shotCharData;
    private static int shotCharCount = 18;
    /**
     * Ten gem thresholds, each a byte from lvTbl.dat times 10; levelFor returns the first index
     * whose threshold is still above the gems.
     */
    private static short[] levelTable;
    private static String[] stageNames;
    /**
     * [stage][mode][page] story texts shown by showStory when a stage half starts.
     */
    private static String[][][] storyTexts;
    /**
     * [stage][mode][page] portrait ids with room for six pages; only page 0 is passed to
     * showStory.
     */
    private static int[][][] storyPortraits;
    private static int storyPage;
    private static int storyPortrait;
    /**
     * Story page layout computed by showStory from the 34-pixel text band and the font metrics.
     */
    public int linesPerPage;
    public int lineGap;
    public int textMargin;
    public int pageIndex;
    public int textFade;
    public int arrowBlink;
    /**
     * Number of screen pages for each story page, the line count divided by linesPerPage rounded
     * up.
     */
    public byte[] pageCounts;
    public String[][] storyLines;
    public int storyState;
    private static int[] bgIds;
    private static int[] groundIds;
    private static String[][] modeTitles;
    private static String[] extraTitles;
    /**
     * Height of the top tile row, set by loadSideSprites; hitTest subtracts it to turn a screen y
     * into a world y.
     */
    public static int groundTop = 100;
    /**
     * Depth of the walkable ground below the top row, viewH - groundTop; player y is clamped to
     * 0..fieldHeight.
     */
    public static int fieldHeight = 100;
    /**
     * Height of the sky band in shot mode; the ground rows start below it.
     */
    public static int skyHeight = 90;
    public static int scrollA;
    public static int scrollB;
    public static int scrollSpeed = 4;
    /**
     * Added to velZ every tick of a jump, jump attack or knockback; 196608 is 3 << 16 before
     * MainCanvas.scale.
     */
    public static final int GRAVITY = MainCanvas.scale(196608);
    /**
     * Latched to 1 when key bit 16 is seen, so an attack press during a jump or a locked state is
     * acted on once the player can attack.
     */
    public static int attackHeld;
    /**
     * True for the tick the guard key is held in side mode; it makes checkCollisions ignore
     * threats behind the player and use the attack box to block shots.
     */
    public static boolean guarding;
    /**
     * Tells hitTest to spawn the guard spark (type 16) instead of the hit spark; checkCollisions
     * sets it before each test.
     */
    public static boolean guardHit;
    /**
     * Side mode: world x of the left edge of the view. Shot mode: a scroll offset kept within the
     * sky width.
     */
    public static int cameraX;
    /**
     * Shot mode: 0 no scroll, 1 or 2 when the player is held near an edge, in which case enemies
     * and shots are shifted by player.speed the other way.
     */
    public static int scrollDir;
    public static int stage;
    public static int wave;
    /**
     * Highest stage index selectable on the map, besides the secret last stage; raised when the
     * shot half of that stage is cleared.
     */
    private static int unlockedStage;
    /**
     * Completed stages, capped at 9999 to fit the short it is saved as.
     */
    private static int clearCount;
    private static int stageCount;
    /**
     * Score needed for secretUnlocked; a config byte times 5000.
     */
    private static int secretScore;
    /**
     * Gem counts needed for the two extra map entries; config bytes times 100.
     */
    private static int[] extraThresholds;
    /**
     * Shared tick counter: the results box animation in state 32, the auto-exit delay from 100 in
     * state 34, and in shot mode the 5-tick wait between death and gameOver.
     */
    private static int counter;
    /**
     * Nonzero while magic runs: 30 ticks in side mode, 10 in shot mode; enemies, shots and
     * collisions pause in side mode until it returns to 0.
     */
    private static int magicTimer;
    /**
     * Shot-mode dash: positive counts down ticks of dashing right, negative counts up ticks of
     * dashing left, 0 means no dash.
     */
    private static int dashTimer;
    private static int cursorX;
    private static int cursorY;
    /**
     * Map stage under the cursor, or -1 when the cursor is over no available flag.
     */
    private static int selectedStage = -1;
    /**
     * Map positions of stageCount + 2 flags: the stages then the two extra entries.
     */
    private static short[] flagX;
    private static short[] flagY;
    private static int level;
    private static int gems;
    /**
     * Gems earned in the current stage; the tally moves them into gems one per tick.
     */
    private static int gemsGained;
    /**
     * Magic charge up to 990; each full 10 pays for one use. drawHud shows the units digit as dots
     * and the tens as a number.
     */
    private static int magicPoints;
    private static int score;
    private static int kills;
    /**
     * Set once by the tally when gems reach a higher level; paintGame then shows the level-up
     * message instead of the result rows.
     */
    private static boolean levelUp;
    private static boolean extraFlag = false;
    private static boolean loadingSprites;
    /**
     * True while loadWave is loading a side-mode wave, so paintGame can show the loading text and
     * hide the soft label.
     */
    private static boolean waveLoading;
    public boolean pauseRequested;
    public int groundPhase;
    public boolean settingsChanged;
    public boolean resetPending;
    /**
     * [0] enables the select key and [1] the back key; paintMenu draws a soft label for each
     * enabled one, and updateMenuInput ignores a disabled key.
     */
    public boolean[] menuItemEnabled = {false, false};
    /**
     * Menu kind: 0 a selectable list, 1 a wrapped message box, 2 a two-column list of labels and
     * menuValues.
     */
    public byte menuMode;
    public String menuTitle;
    public String[] menuItems;
    public String[] menuValues;
    public boolean[] itemChecked;
    /**
     * For rows whose itemChecked entry is set, the on/off value paintMenuItem appends and
     * onMenuSelect toggles.
     */
    public boolean[] itemState;
    /**
     * Rows visible at once; showMenuList keeps it odd and at most 5 so the cursor row can sit in
     * the middle.
     */
    public int visibleItems;
    public int itemGap;
    public int listHeight;
    /**
     * Y of the first list row's band; shared with paint code through this static.
     */
    public static int listTop;
    public int listFirstIndex;
    public static Sprite logoImage;
    public static Lie arrowImage;
    public static Lie softLabelAnim;
    public int menuStyle = 3;
    public boolean showPlayerName = false;
    public boolean loadScreen = false;
    public Font boldFont = MainCanvas.boldFont;
    public int menuCursor;
    /**
     * Menu screen phase: 2 logo, 3 splash waiting for a key, 0 fading in while flashTimer counts
     * down, 1 interactive.
     */
    public byte screenState = 2;
    public int itemSpacing;
    public static Sprite titleBg;
    public static Sprite splashImage;
    /**
     * True: rows from listFirstIndex are shown and the window moves when the cursor leaves it.
     * False: the cursor row stays in the middle and the list wraps around it.
     */
    public boolean listScrolls = false;
    public boolean menuDirty = true;
    public boolean firstFrame = true;
    public boolean handleMenuInput = true;
    /**
     * Right shift applied to row brightness in paintMenuItem; it counts down from 4 when a menu
     * opens so rows brighten in.
     */
    public int flashTimer;
    /**
     * Which message box is open; onMenuSelect branches on it to decide what the select and back
     * keys do.
     */
    public int messageCode;
    public int autoPlayCounter;
    public boolean menuOpen = false;
    public boolean hideList = true;
    /**
     * Offsets of the cursor underline, eased back to 0 by 4 each tick in updateMenuInput; list
     * input waits until they reach 0.
     */
    public int listOffsetX;
    public int listOffsetY;
    /**
     * Vertical slide of all rows after a move, eased back to 0 by 3 each tick; paintMenu draws one
     * extra row while it is nonzero.
     */
    public int listScrollDelta;
    public int introTimer;
    public final String defaultUrl;
    public final String defaultGameCode;
    public final String defaultPortalCode;
    public String portalCode;
    public String gameCode;
    public String webInAddress;
    public final String hiScoreId;
    public final String emptyScoreText;
    public final int scoreCount;
    /**
     * 1 shows the online score entry and the upload prompt after a name is entered; 0 removes
     * main-menu entry 4. An application property can override it.
     */
    public static int uploadEnabled = 1;
    /**
     * [0] is the local table saved in the hiscore record, [1] the last table received from the
     * server.
     */
    public String[][] highScoreNames;
    public int[][] highScoreValues;
    private Command okCommand;
    public Form nameForm;
    public int newScoreIndex;
    public TextField nameField;
    public String playerName;
    /**
     * 1 after an upload is chosen or requested, 0 when the local table is shown instead.
     */
    public byte lastSubmitResult;
    private ByteArrayOutputStream postBuffer;
    private DataOutputStream postStream;
    private String postUrl;
    public int postKind;
    /**
     * Byte offset in the post body where the key/value pairs start; run() XORs the bytes from
     * there onward.
     */
    public int postBodyStart;
    public static String[] mainMenu;
    /**
     * Main menu labels in order. onMenuSelect recognises an entry by comparing its label with
     * these, so the position of an entry here fixes the action it runs.
     */
    public static final String[] MENU_ITEMS = {MainCanvas.getText(2), MainCanvas.getText(1), MainCanvas.getText(3),
            MainCanvas.getText(4), MainCanvas.getText(5), MainCanvas.getText(6), MainCanvas.getText(8),
            MainCanvas.getText(7), MainCanvas.getText(9), MainCanvas.getText(10)};

    public Game() {
        defaultUrl = "http://scores.example/connectx/in";
        defaultGameCode = "GAME_CODE";
        defaultPortalCode = "PORTAL_CODE";
        portalCode = "PORTAL_CODE";
        gameCode = "GAME_CODE";
        webInAddress = "http://scores.example/connectx/in";
        hiScoreId = "hiscore";
        emptyScoreText = "- - -";
        scoreCount = 10;
        okCommand = new Command(MainCanvas.getText(11), Command.OK, 1);
        playerName = "";
        // Gives Lie instances a static way back to this game; set before any Lie is created below.
        Lie.game = this;
        HUD_Y = 0;
        viewW = MainCanvas.width;
        viewH = MainCanvas.height - HUD_Y;
        screenWidth = MainCanvas.width;
        screenHeight = MainCanvas.height;
        // Results box height: four fifths of the view less two text lines, capped at 100. For
        // viewH 200 and lineHeight 15 that is 160 - 30 = 130, capped to 100.
        resultHeight = viewH * 4 / 5 - MainCanvas.lineHeight * 2;
        if (resultHeight > 100) {
            resultHeight = 100;
        }
        offsetX = 0;
        offsetY = 0;
        loadingSprites = false;
        // The pool is filled once here; the rest of the code only reinitialises or releases these
        // 38 objects and never adds more.
        for (int i = 0; i < objects.length; i++) {
            objects[i] = new Lie();
        }
    }

    /**
     * Writes the 12-byte config record: int score, short gems, short magicPoints, byte
     * unlockedStage, short clearCount, byte secretUnlocked. loadProgress reads the same order, so
     * both must change together; gems and clearCount are capped at 9999 and magicPoints at 990
     * elsewhere to stay within a short.
     */
    private void saveProgress() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(score);
        out.writeShort(gems);
        out.writeShort(magicPoints);
        out.writeByte(unlockedStage);
        out.writeShort(clearCount);
        out.writeByte(secretUnlocked);
        MainCanvas.saveRecord("config", stream.toByteArray());
        out.close();
    }

    /**
     * Reads every shared table and resource, restores progress, settings and high scores, and
     * opens the main menu; it must run before any other game method. A resource shorter than
     * expected yields -1 values, because InputStream.read returns -1 at the end.
     */
    public void loadBasic() throws Exception {
        // -1 is not handled by any branch of update or paintGame, so nothing game-side runs until
        // the map or a stage sets a real state.
        gameState = -1;
        byte[] buffer = new byte[256];
        try {
            // Bit i of the first settings byte enables MainCanvas.soundEnabled[i]; a missing
            // record leaves the defaults, because the exception is ignored.
            byte[] settings = MainCanvas.getRecord("settings");
            for (int i = 0; i < MainCanvas.soundEnabled.length; i++) {
                MainCanvas.soundEnabled[i] = (settings[0] & 1 << i) != 0;
            }
        } catch (Exception ex) {}
        // Opens the pack that the getRes calls below read from, until closeData further down.
        MainCanvas.loadData("/0.pak");
        MainCanvas.initMidi();
        InputStream stream = MainCanvas.getRes("config.dat");
        // config.dat begins with the stage count, the secret score byte and the two extra-entry
        // bytes, followed by 16 bytes that are skipped.
        stageCount = stream.read();
        // The byte counts in units of 5000, so a byte of 3 gives a secret score of 15000.
        secretScore = stream.read() * 100 * 50;
        extraThresholds = new int[2];
        extraThresholds[0] = stream.read() * 100;
        extraThresholds[1] = stream.read() * 100;
        // reserved bytes
        stream.read();
        stream.read();
        stream.read();
        stream.read();
        stream.read();
        stream.read();
        stream.read();
        stream.read();
        stream.read();
        stream.read();
        stream.read();
        stream.read();
        stream.read();
        stream.read();
        stream.read();
        stream.read();
        // Next come two story page counts per stage, one for each play mode, which size the
        // portrait and text loops below.
        int[][] storyCounts = new int[stageCount][2];
        for (int i = 0; i < stageCount; i++) {
            for (int j = 0; j < 2; j++) {
                storyCounts[i][j] = stream.read();
            }
        }
        // One portrait id per story page follows; a count above 6 would not fit this inner length.
        storyPortraits = new int[stageCount][2][6];
        for (int i = 0; i < stageCount; i++) {
            for (int j = 0; j < 2; j++) {
                for (int k = 0; k < storyCounts[i][j]; k++) {
                    storyPortraits[i][j][k] = stream.read();
                }
            }
        }
        // One background id and then one ground id per stage, used to build the bg<id> and
        // ground<id> resource names.
        bgIds = new int[stageCount];
        groundIds = new int[stageCount];
        for (int i = 0; i < stageCount; i++) {
            bgIds[i] = stream.read();
        }
        for (int i = 0; i < stageCount; i++) {
            groundIds[i] = stream.read();
        }
        stream.close();
        InputStream mapStream = MainCanvas.getRes("mapData.dat");
        // mapData.dat holds one skipped byte, then an x,y byte pair for each stage flag plus the
        // two extra entries.
        flagX = new short[stageCount + 2];
        flagY = new short[stageCount + 2];
        mapStream.read();
        for (int i = 0; i < stageCount + 2; i++) {
            flagX[i] = (short) mapStream.read();
            flagY[i] = (short) mapStream.read();
        }
        mapStream.close();
        InputStream sinStream = MainCanvas.getRes("sintab.data");
        // sintab.data holds 128 big-endian shorts for sinTable, then 32 for tanTable; the high
        // byte keeps its sign and the low byte is masked so it adds unsigned.
        for (int i = 0; i < sinTable.length; i++) {
            sinStream.read(buffer, 0, 2);
            sinTable[i] = (short) (buffer[0] << 8 | buffer[1] & 0xff);
        }
        for (int i = 0; i < tanTable.length; i++) {
            sinStream.read(buffer, 0, 2);
            tanTable[i] = (short) (buffer[0] << 8 | buffer[1] & 0xff);
        }
        sinStream.close();
        InputStream charStream = MainCanvas.getRes("charData.dat");
        // charData.dat holds one skipped byte, then 24 bytes per character type.
        charData = new int[charCount][24];
        charStream.read();
        for (int i = 0; i < charCount; i++) {
            for (int j = 0; j < 24; j++) {
                charData[i][j] = charStream.read();
            }
        }
        charStream.close();
        // charDataShot.dat holds one skipped byte, then 3 bytes per shot-mode type.
        InputStream shotStream = MainCanvas.getRes("charDataShot.dat");
        shotCharData = new int[shotCharCount][3];
        shotStream.read();
        for (int i = 0; i < shotCharCount; i++) {
            for (int j = 0; j < 3; j++) {
                shotCharData[i][j] = shotStream.read();
            }
        }
        shotStream.close();
        InputStream levelStream = MainCanvas.getRes("lvTbl.dat");
        levelTable = new short[10];
        for (int i = 0; i < levelTable.length; i++) {
            levelTable[i] = (short) (levelStream.read() * 10);
        }
        levelStream.close();
        stageNames = new String[stageCount];
        // Stage names are consecutive text ids from 63.
        int nameTextId = 63;
        for (int i = 0; i < stageCount; i++) {
            stageNames[i] = MainCanvas.getText(nameTextId + i);
        }
        // Story pages take consecutive text ids from 67 in stage, mode, page order, so the counts
        // read above decide which id every later page gets.
        int storyTextId = 67;
        storyTexts = new String[stageCount][2][8];
        for (int i = 0; i < stageCount; i++) {
            for (int j = 0; j < 2; j++) {
                int numOfText = storyCounts[i][j];
                // The inner array is reallocated at the exact page count so showStory gets no
                // empty pages.
                storyTexts[i][j] = new String[numOfText];
                for (int k = 0; k < storyCounts[i][j]; k++) {
                    storyTexts[i][j][k] = MainCanvas.getText(storyTextId);
                    storyTextId++;
                }
            }
        }
        // Two mode titles per stage, from text id 80, shown in the message box when a stage half
        // starts.
        int titleTextId = 80;
        modeTitles = new String[stageCount][2];
        for (int i = 0; i < stageCount; i++) {
            for (int j = 0; j < 2; j++) {
                modeTitles[i][j] = MainCanvas.getText(titleTextId++);
            }
        }
        extraTitles = new String[2];
        for (int i = 0; i < 2; i++) {
            // Descriptions for the two extra map entries; selectStage reaches the same ids as 88 +
            // index - stageCount.
            extraTitles[i] = MainCanvas.getText(88 + i);
        }
        // Order matters here: loadProgress calls levelFor, which needs levelTable, and
        // showMenuList below needs softLabelAnim from loadMenuResources.
        loadProgress();
        loadHighScores();
        loadMenuResources();
        MainCanvas.closeData();
        if (uploadEnabled == 0) {
            // without upload the online score entry is left out
            mainMenu = new String[MENU_ITEMS.length - 1];
            // Copies entries 0 to 3 and 5 onward, dropping index 4; the remaining rows keep their
            // actions because onMenuSelect compares labels, not positions.
            System.arraycopy(MENU_ITEMS, 0, mainMenu, 0, 4);
            System.arraycopy(MENU_ITEMS, 5, mainMenu, 4, MENU_ITEMS.length - 5);
        } else {
            mainMenu = MENU_ITEMS;
        }
        showMenuList(mainMenu, null, true);
        enterMenuMode();
    }

    /**
     * Marks every cached layer (menu, field background and HUD) for a full redraw on the next
     * paint.
     */
    public void invalidateAll() {
        firstFrame = true;
        menuDirty = true;
        redrawBackground = true;
        hudDirty = true;
    }

    /**
     * Has an effect only during play with no menu open; the flag is read at the start of the next
     * play tick in update(), which then opens the pause menu.
     */
    public void requestPause(boolean pause) {
        if (pause && gameState == 31 && !menuOpen) {
            pauseRequested = true;
        }
    }

    /**
     * Returns the heading from (x1,y1) to (x2,y2) in 256-unit turns using integers only. A
     * negative y delta adds half a turn and negates both deltas; a negative x delta is mirrored.
     * The smaller delta divided by (larger >> 14) is a ratio where equal deltas give about 16384,
     * and a binary search returns the first tanTable index (0 to 32) not below it.
     */
    public static int getAngle(int x1, int y1, int x2, int y2) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int halfTurn = 0;
        if (dy < 0) {
            halfTurn = 128;
            dx = -dx;
            dy = -dy;
        }
        int mirrored = 0;
        if (dx < 0) {
            dx = -dx;
            mirrored = 1;
        }
        int ang;
        if (dx >= dy) {
            int step;
            // A larger delta under 1 << 14 (a quarter unit in 16.16) cannot be divided safely, so
            // close points, including identical ones, return 0.
            if ((step = dx >> 14) == 0) {
                return 0;
            }
            // Example: dx = 2 << 16 and dy = 1 << 16 give step 8 and tan 65536 / 8 = 8192, half
            // the value equal deltas produce.
            int tan = dy / step;
            int l = 0;
            int h = 32;
            while (h > l) {
                int m = l + h >> 1;
                if (tan <= tanTable[m]) {
                    h = m;
                } else {
                    l = m + 1;
                }
            }
            // Unmirrored x counts l forward from the fold base; mirrored x reflects as 128 - l and
            // wraps to a byte, so dx = -1 << 16, dy = 0 gives 128 when tanTable[0] is not
            // negative.
            if (mirrored == 0) {
                ang = halfTurn + l;
            } else {
                ang = halfTurn + (128 - l) & 0xff;
            }
        } else {
            int step;
            if ((step = dy >> 14) == 0) {
                return 0;
            }
            int tan = dx / step;
            int l = 0;
            int h = 32;
            while (h > l) {
                int m = l + h >> 1;
                if (tan <= tanTable[m]) {
                    h = m;
                } else {
                    l = m + 1;
                }
            }
            // In the steep case the ratio is taken the other way round, so the angle is counted
            // from the quarter turn at 64, adding l when x was mirrored and subtracting it
            // otherwise.
            if (mirrored != 0) {
                ang = halfTurn + (64 + l);
            } else {
                ang = halfTurn + (64 - l);
            }
        }
        return ang;
    }

    public static int getAngle(Lie obj1, Lie obj2) {
        return getAngle(obj1.posX, obj1.posY, obj2.posX, obj2.posY);
    }

    /**
     * Returns the pitch from obj1 to obj2 for the heading (0 to 255). The x delta, shifted up 8
     * and divided by the table entry a quarter turn from the heading, estimates the
     * horizontal distance along that heading and is paired with the z delta. When that entry is 0
     * the y delta is used instead.
     */
    public static int getPitch(Lie obj1, Lie obj2, int heading) {
        int distance = obj2.posY - obj1.posY;
        if (heading < 64) {
            if (sinTable[heading + 64] != 0) {
                distance = (obj2.posX - obj1.posX << 8) / sinTable[heading + 64];
            }
        } else if (heading < 128) {
            if (sinTable[heading - 64] != 0) {
                distance = (-(obj2.posX - obj1.posX) << 8) / sinTable[heading - 64];
            }
        } else if (heading < 192) {
            if (sinTable[heading - 64] != 0) {
                distance = (obj2.posX - obj1.posX << 8) / sinTable[heading - 64];
            }
        } else if (sinTable[heading - 192] != 0) {
            distance = (obj2.posX - obj1.posX << 8) / sinTable[heading - 192];
        }
        return getAngle(0, 0, distance, obj2.posZ - obj1.posZ);
    }

    /**
     * Stores the heading and sets velY and velX to v times the table values for it, shifted up 8.
     * Headings 128 to 255 reuse the first half with v negated. Example: ang 192 gives index 64
     * with v negated, so velY = sinTable[64] * -v << 8; index then becomes 128, and velX comes
     * from sinTable[0].
     */
    public static void setAngleVelocity(Lie o, int ang, int v) {
        int index = ang & 0xff;
        o.angle = index;
        if (index >= 128) {
            index -= 128;
            v = -v;
        }
        o.velY = sinTable[index] * v << 8;
        index += 64;
        if (index >= 128) {
            o.velX = -(sinTable[index - 128] * v) << 8;
        } else {
            o.velX = sinTable[index] * v << 8;
        }
    }

    /**
     * Sets a three-axis velocity from a heading and a pitch. velZ is the pitch's table value
     * times v, and the horizontal speed is the entry a quarter turn on, shifted down 8 and made
     * non-negative; setAngleVelocity then splits that speed into velX and velY along the heading,
     * overwriting the object's angle as well.
     */
    public static void setMotion(Lie o, int heading, int elevation, int v) {
        int angle = heading & 0xff;
        int pitch = elevation & 0xff;
        o.angle = angle;
        o.pitch = pitch;
        int signedV = v;
        if (pitch >= 128) {
            pitch -= 128;
            signedV = -v;
        }
        o.velZ = sinTable[pitch] * signedV << 8;
        pitch += 64;
        int speed;
        if (pitch >= 128) {
            speed = -(sinTable[pitch - 128] * signedV) >> 8;
        } else {
            speed = sinTable[pitch] * signedV >> 8;
        }
        if (speed < 0) {
            speed *= -1;
        }
        setAngleVelocity(o, angle, speed);
    }

    /**
     * Takes the top 16 bits of a random int (0 to 65535), multiplies by range and keeps the high
     * 16 bits, giving 0 to range-1 for a positive range. Example: range 5 with top bits 40000
     * gives 200000 >> 16 = 3. range times 65535 must fit in an int.
     */
    public static int randomRange(int range) {
        return range * (random.nextInt() >>> 16) >> 16;
    }

    /**
     * The load screen wins over everything, then an open menu, then the game state; each branch
     * draws the whole screen it needs.
     */
    public void paint(Graphics graphics) {
        if (loadScreen) {
            graphics.setFont(plainFont);
            graphics.setColor(0);
            graphics.setClip(0, 0, MainCanvas.width, MainCanvas.height);
            graphics.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
            String text = MainCanvas.getText(52);
            // Centres the loading text vertically; anchor 17 centres it horizontally on halfWidth.
            int y = (MainCanvas.height - MainCanvas.textHeight) / 2;
            MainCanvas.drawText(graphics, text, MainCanvas.halfWidth, y, 17, 0);
            return;
        }
        if (menuOpen) {
            paintMenu(graphics);
            return;
        }
        paintGame(graphics);
    }

    /**
     * Draws the screen for the current gameState. In state 31 the field is drawn every frame; in
     * states 22 and 32 it is drawn only while redrawBackground is set, and otherwise only the
     * overlay is painted.
     */
    public void paintGame(Graphics graphics) {
        if (gameState == 31) {
            // playing
            graphics.setFont(plainFont);
            if (playMode == 0) {
                drawSideField(graphics);
                // The wave indicator shows at wayBlink 20 and at every value not divisible by 5,
                // so after a wave loads it blinks while counting down and is hidden once it
                // reaches 0.
                if (wayBlink == 20 || wayBlink % 5 != 0) {
                    wayImage.draw(graphics, viewW - 1, HUD_Y + viewH / 2, 10);
                }
            } else {
                drawShotField(graphics);
                if (wayBlink == 20 || wayBlink % 5 != 0) {
                    // The shot half shows text 53 in the middle instead of the wayImage arrow.
                    MainCanvas.drawText(graphics, MainCanvas.getText(53), viewW >> 1, viewH - MainCanvas.textHeight >> 1,
                            17);
                }
            }
            if (waveLoading) {
                int y = viewH - 2 - panelImage.height;
                MainCanvas.drawText(graphics, MainCanvas.getText(52), viewW >> 1, y, 33);
            }
            drawHud(graphics);
            // Banner box: two text lines plus 12 px. In the shot half it sits mid-screen
            // rather than at the top.
            if (bannerActive) {
                int bannerHeight = (MainCanvas.textLineHeight << 1) + 12;
                int top = 0;
                if (playMode != 0) {
                    top = screenHeight / 2 - MainCanvas.textHeight;
                }
                drawFade(graphics, 0, top, viewW, bannerHeight, 0, fadeStep, 16, fadeMode);
                // Text only appears in phase 1; bannerFade 0 to 6 fades it in and out.
                if (bannerState == 1) {
                    int y = top + 4;
                    String title;
                    if (playMode == 0) {
                        // The title shows the stage number followed by -1 for the side half or -2
                        // for the shot half, so stage index 2 reads 3-1.
                        title = MainCanvas.getFormattedText(47, "" + (stage + 1) + "-1");
                    } else {
                        title = MainCanvas.getFormattedText(47, "" + (stage + 1) + "-2");
                    }
                    MainCanvas.drawFadingText(graphics, title, viewW >> 1, y, 17, 6, bannerFade);
                    int nameY = y + (MainCanvas.textLineHeight + 4);
                    MainCanvas.drawFadingText(graphics, stageNames[stage], viewW / 2, nameY, 17, 6, bannerFade);
                }
            }
            // The soft label is hidden while a wave loads.
            if (!waveLoading) {
                softLabelAnim.drawFrame(graphics, 0, MainCanvas.width - softLabelAnim.getWidth(),
                        MainCanvas.height - softLabelAnim.getHeight() - 1);
            }
        } else if (gameState == 20) {
            // stage map
            topImage.draw(graphics, 0, 0, 20);
            // Only available entries get a flag, so locked stages leave no mark on the map.
            for (int i = 0; i < stageAvailable.length; i++) {
                if (stageAvailable[i]) {
                    if (i == selectedStage && !bannerActive) {
                        // Only the flag under the cursor animates, using frames 1 to 3, and only
                        // once the banner has gone.
                        flagAnim.drawFrame(graphics, 1 + flagFrame, flagX[i], flagY[i]);
                    } else {
                        flagAnim.drawFrame(graphics, 0, flagX[i], flagY[i]);
                    }
                }
            }
            graphics.setFont(boldFont);
            if (bannerActive) {
                int bannerHeight = MainCanvas.fontHeight + 4;
                int top = (screenHeight - bannerHeight) / 2;
                drawFade(graphics, 0, top, viewW, bannerHeight, 0, fadeStep, 16, fadeMode);
                if (bannerState == 1) {
                    MainCanvas.drawFadingText(graphics, MainCanvas.getText(62), viewW / 2, top + 2, 17, 6, bannerFade);
                }
            } else {
                swordsImage.draw(graphics, cursorX, cursorY, 20);
                graphics.setColor(0);
                // Bottom info bar two text lines tall with a separating line above it.
                int barHeight = MainCanvas.lineHeight * 2 + 1;
                int barTop = screenHeight - barHeight;
                graphics.fillRect(0, barTop, screenWidth, barHeight);
                graphics.setColor(12368185);
                graphics.drawLine(0, barTop - 1, screenWidth, barTop - 1);
                graphics.setColor(16777215);
                if (selectedStage >= 0) {
                    // The stage number line is drawn only for real stages; the two extra entries
                    // after stageCount show just their label.
                    if (selectedStage < stageCount) {
                        MainCanvas.drawText(graphics, MainCanvas.getFormattedText(47, "" + (selectedStage + 1)),
                                screenWidth >> 1, screenHeight - MainCanvas.lineHeight * 2, 17, bannerFade);
                    }
                    MainCanvas.drawText(graphics, stageLabels[selectedStage], screenWidth >> 1,
                            screenHeight - MainCanvas.lineHeight, 17, bannerFade);
                }
                softLabelAnim.drawFrame(graphics, 0, MainCanvas.width - softLabelAnim.getWidth(),
                        MainCanvas.height - softLabelAnim.getHeight() - 1);
                // Frame 0 of the soft label sits at the right edge and frame 1 at the left.
                softLabelAnim.drawFrame(graphics, 1, 0, MainCanvas.height - softLabelAnim.getHeight() - 1);
            }
        } else if (gameState == 22) {
            // story text
            if (redrawBackground) {
                redrawBackground = false;
                if (playMode == 0) {
                    drawSideField(graphics);
                } else {
                    drawShotField(graphics);
                }
            }
            graphics.setFont(boldFont);
            int textY = textMargin;
            int textX = textMargin;
            // The arrow bobs one pixel because arrowBlink flips each tick; the +44 below puts its
            // bottom at y 43 or 44, inside the 34-px text band that starts at y 10.
            int arrowY = -arrowImage.getHeight() - 1 + arrowBlink;
            drawHud(graphics);
            arrowY += 44;
            // Text starts 44 px to the right, leaving room for the portrait, and 10 px down, so it
            // sits inside the band.
            textX += 44;
            textY += 10;
            graphics.setColor(0);
            graphics.fillRect(0, 10, viewW, 34);
            graphics.setColor(11313295);
            graphics.fillRect(0, 11, viewW, 1);
            graphics.fillRect(0, 42, viewW, 1);
            portraitBg.draw(graphics, 0, 3);
            portraits[storyPortrait].draw(graphics, 0, 0);
            // Draws this screen page's slice of the wrapped lines, stopping early on a short last
            // page.
            for (int line = 0; line < linesPerPage
                    && pageIndex * linesPerPage + line < storyLines[storyPage].length; line++) {
                MainCanvas.drawFadingText(graphics, storyLines[storyPage][pageIndex * linesPerPage + line], textX,
                        textY, 20, 4, textFade);
                textY += MainCanvas.fontHeight + lineGap;
            }
            arrowImage.drawFrame(graphics, 1, viewW - arrowImage.getWidth(), arrowY);
            softLabelAnim.drawFrame(graphics, 1, 1, MainCanvas.height - softLabelAnim.getHeight() - 1);
        } else if (gameState == 32) {
            // stage results
            if (redrawBackground) {
                redrawBackground = false;
                if (playMode == 0) {
                    drawSideField(graphics);
                } else {
                    drawShotField(graphics);
                }
            }
            drawHud(graphics);
            graphics.setFont(boldFont);
            graphics.translate(0, HUD_Y);
            graphics.setColor(0);
            // The outer box is resultHeight plus a text line above and below, and counter trims it
            // evenly from both ends. At stageClear's starting counter the box is exactly one text
            // line tall when textHeight and resultHeight are even: boxHeight - 2 * counter =
            // textHeight.
            int boxTop = (viewH - resultHeight) / 2;
            int top = boxTop - MainCanvas.textHeight - 2;
            int boxHeight = resultHeight + MainCanvas.textHeight * 2 + 4;
            if (resultState == 2) {
                graphics.setColor(0);
                graphics.fillRect(0, top, screenWidth, boxHeight);
            } else {
                top += counter;
                int openHeight = boxHeight - counter * 2;
                if (resultState == 0) {
                    drawFade(graphics, 0, top, screenWidth, openHeight, 0, fadeStep, 16, fadeMode);
                } else {
                    graphics.fillRect(0, top, screenWidth, openHeight);
                }
            }
            // The title line appears once the fade phase is over.
            if (resultState != 0) {
                MainCanvas.drawText(graphics, MainCanvas.getText(48), viewW / 2, top + 2, 17, 0);
            }
            if (resultState == 2) {
                graphics.setColor(4210752);
                // The inner box opens from its middle as counter drops toward 0.
                graphics.fillRect(0, boxTop + counter, viewW, resultHeight - counter * 2);
                graphics.setColor(6644858);
                graphics.drawRect(-1, boxTop + counter, viewW + 2, resultHeight - counter * 2);
                // The rows appear only after the inner box is fully open.
                if (counter == 0) {
                    int rowTop = boxTop;
                    if (levelUp) {
                        MainCanvas.drawText(graphics, MainCanvas.getText(49), viewW / 2, viewH / 2 - MainCanvas.lineHeight,
                                17, 0);
                        // Arguments are the old and new level as displayed, both one above the
                        // stored level, which has just been raised.
                        String[] args = {"" + level, "" + (level + 1)};
                        graphics.setColor(16777215);
                        MainCanvas.drawPlainText(graphics, MainCanvas.getFormattedText(50, args), viewW / 2, viewH / 2, 17,
                                0);
                    } else {
                        String[] labels = {MainCanvas.getText(59), MainCanvas.getText(55), MainCanvas.getText(54),
                                MainCanvas.getText(57), MainCanvas.getText(56)};
                        // Values are the seconds left, kill points at 50 each, score, gems this
                        // stage and total gems. Because the tally drains stageTime, kills and
                        // gemsGained into score and gems, the rows change live as it runs.
                        int[] values = {stageTime / 1000, kills * 50, score, gemsGained, gems};
                        int length = labels.length;
                        // Rows spread evenly over resultHeight. With resultHeight 100 and five
                        // rows of height 14: gap = (100 - 70) / 6 = 5, step 19.
                        int gap = (resultHeight - length * MainCanvas.textLineHeight) / (length + 1);
                        int step = gap + MainCanvas.textLineHeight;
                        int y = rowTop + gap;
                        graphics.setColor(16777215);
                        for (int row = 0; row < length; row++) {
                            // Rows 2 and 4 (score and total gems) use drawText in the bold font;
                            // the others use drawPlainText in the plain font.
                            if (row != 2 && row != 4) {
                                graphics.setFont(plainFont);
                                MainCanvas.drawPlainText(graphics, labels[row], viewW / 2 + 18, y, 24, 0);
                            } else {
                                graphics.setFont(boldFont);
                                MainCanvas.drawText(graphics, labels[row], viewW / 2 + 18, y, 24, 0);
                            }
                            MainCanvas.drawPlainText(graphics, "" + values[row], viewW / 2 + 22, y, 20, 0);
                            y += step;
                        }
                    }
                }
            }
        } else if (gameState == 33) {
            // game over fade
            drawFade(graphics, 0, 0, screenWidth, screenHeight, 4456448, fadeStep, 16, fadeMode);
        } else if (gameState == 34) {
            // game over
            graphics.setFont(boldFont);
            graphics.setColor(4456448);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(13389904);
            graphics.drawString(MainCanvas.getText(51), viewW >> 1, viewH - MainCanvas.lineHeight >> 1, 17);
        }
        // Blinking prompt text 58, placed under the results box in state 32 and at the screen
        // bottom otherwise.
        if (itemBlinkPhase) {
            int y;
            if (gameState == 32) {
                y = (viewH - resultHeight) / 2 + resultHeight + 2;
            } else {
                y = screenHeight - MainCanvas.lineHeight - 2;
            }
            graphics.setFont(boldFont);
            MainCanvas.drawText(graphics, MainCanvas.getText(58), viewW >> 1, y, 17);
        }
    }

    /**
     * Draws the side field shifted by cameraX: a row of alternating top tiles, the ground tile
     * grid, every live pool object in pool order (sortObjects keeps larger posY later, so nearer
     * objects overlap), then enemy health bars. The translate and clip are undone at the end so
     * the HUD draws in screen space.
     */
    private void drawSideField(Graphics graphics) {
        graphics.translate(0, HUD_Y);
        graphics.setClip(0, 0, viewW, viewH);
        int tileW = bgTiles[0].width;
        int tileH = bgTiles[0].height;
        // column is the first tile under the left edge and x its negative offset; for example,
        // cameraX 70 with 32-px tiles gives column 2 and x -6. topTile starts from the column's
        // parity, so the top row pattern stays fixed to the world while scrolling.
        int column = cameraX / tileW;
        int topTile = column % 2;
        int x = -cameraX % tileW;
        // One extra column covers the partly shown tile on the left, and another is added when the
        // width is not a whole number of tiles.
        int columns = viewW / tileW + 1;
        int rows = viewH / tileH;
        if (viewW % tileW != 0) {
            columns++;
        }
        for (int c = 0; c < columns; c++) {
            bgTiles[topTile].draw(graphics, x, 0);
            topTile = (topTile + 1) % 2;
            int y = tileH;
            for (int r = 0; r < rows; r++) {
                // startStage sizes groundTiles to the whole field width, and updateCamera clamps
                // cameraX so column + c stays inside it.
                bgTiles[groundTiles[column + c][r]].draw(graphics, x, y);
                y += tileH;
            }
            x += tileW;
        }
        for (int i = 0; i < objects.length; i++) {
            Lie obj = objects[i];
            // Objects with an odd delay are skipped this frame.
            if (obj.type != 0 && obj.delay % 2 == 0) {
                int sx = obj.screenX;
                int sy = obj.screenY;
                if (obj.type >= 1 && obj.type <= 12) {
                    // shadow
                    graphics.setColor(4210752);
                    graphics.fillArc(sx, sy + obj.getHeight() - Lie.toInt(obj.posZ) - 3, obj.getWidth(), 6, 0, 360);
                }
                // A lying frame is lowered by half its height so the body rests on the ground
                // line.
                if (obj.frame == obj.lyingFrame) {
                    sy += obj.frameHeight(obj.lyingFrame) / 2;
                }
                // Facing left uses the frames leftOffset further on in the same template.
                if (obj.facingRight) {
                    getSpriteTemplate(obj.type).drawFrame(graphics, obj.frame + obj.animOffset, sx, sy);
                } else {
                    getSpriteTemplate(obj.type).drawFrame(graphics, obj.frame + obj.animOffset + obj.leftOffset, sx, sy);
                }
            }
        }
        for (int i = 0; i < enemyCount; i++) {
            int barX = Lie.toInt(enemies[i].posX) - cameraX - this.healthBarImage.width / 2;
            int barY = enemies[i].screenY - this.healthBarImage.height;
            this.healthBarImage.draw(graphics, barX, barY);
            graphics.setColor(16770304);
            // The bar fill is 23 px at full health, scaled by hp/maxHp: hp 30 of 60 gives 11 px.
            graphics.fillRect(barX + 10, barY + 3, 23 * enemies[i].hp / enemies[i].maxHp, 3);
        }
        graphics.translate(0, -HUD_Y);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the shot scene: eight perspective ground rows below the sky band, the sky tiled with
     * wrap, then live pool objects in pool order, which sortObjects keeps with the largest posZ
     * first. Each object's frame is chosen here from its depth, so drawing also writes obj.frame.
     */
    private void drawShotField(Graphics graphics) {
        graphics.translate(0, HUD_Y);
        graphics.setClip(0, 0, viewW, viewH);
        int stripW = groundStrips[0].width;
        int columns = viewW / stripW + 1;
        int depth = -groundScroll + 180;
        int horizon = skyHeight;
        int phase = this.groundPhase;
        int divisor = 1638;
        // Row edges follow 65536/depth * (viewH - skyHeight) / 1638, with depth falling 20 per
        // row, so nearer rows are taller. With viewH - skyHeight at 90 and groundScroll 0: depth
        // 180 gives 20, 160 gives 22, 20 gives 180; base = horizon - 20 puts the first edge on the
        // horizon.
        int rowY = 65536 / depth * (viewH - skyHeight) / divisor;
        int base = horizon - rowY;
        // ground rows in perspective
        for (int row = 0; row < 8; row++) {
            depth -= 20;
            // With groundScroll near 20 the eighth row reaches depth 0, so depth is clamped to 1
            // before the division.
            if (depth <= 0) {
                depth = 1;
            }
            int nextY = 65536 / depth * (viewH - skyHeight) / divisor;
            // Each row is clipped to its own band, so the strip images are cut to the row height.
            graphics.setClip(0, rowY + base, viewW, nextY - rowY);
            int x = 0;
            for (int c = 0; c < columns; c++) {
                // Strips alternate row by row, and scrollShotField flips groundPhase every 20
                // scroll units, so the stripes appear to move toward the viewer.
                if (phase == 0) {
                    groundStrips[1].draw(graphics, x, rowY + base);
                } else {
                    groundStrips[0].draw(graphics, x, rowY + base);
                }
                x += stripW;
            }
            phase = (phase + 1) % 2;
            rowY = nextY;
        }
        graphics.setClip(0, 0, viewW, viewH);
        int skyW = skyImage.width;
        // The sky wraps on cameraX modulo its width, with the same extra-tile rule as the side
        // field columns.
        int skyX = -cameraX % skyW;
        int skyCount = viewW / skyW + 1;
        if (viewW % skyW != 0) {
            skyCount++;
        }
        for (int c = 0; c < skyCount; c++) {
            skyImage.draw(graphics, skyX, 0);
            skyX += skyW;
        }
        for (int i = 0; i < objects.length; i++) {
            Lie obj = objects[i];
            if (obj.type != 0 && obj.delay % 2 == 0) {
                // Depth frame: depthFrames * z / 160 whole steps of frameStep past baseFrame, so z
                // 0 to 159 picks one of depthFrames frames. Example: depthFrames 4 and z 80 give 4
                // * 80 / 160 = 2, so baseFrame + 2 * frameStep.
                obj.frame = obj.baseFrame + obj.depthFrames * Lie.toInt(obj.posZ) / 160 * obj.frameStep;
                // Objects are anchored at the bottom of the frame, shifted left by the frame's
                // stored x offset, so screenX/screenY mark the foot point.
                int dx = obj.screenX - obj.frameOffsets[obj.frame + obj.animOffset][0];
                int dy = obj.screenY - obj.frameHeight(obj.frame + obj.animOffset);
                obj.drawFrame(graphics, obj.frame + obj.animOffset, dx, dy);
                // Locked enemies get cursor frame 1 centred on the middle of their height.
                if (obj.locked) {
                    cursor.drawFrame(graphics, 1, obj.screenX - cursor.frameWidth(1) / 2,
                            obj.screenY - obj.getHeight() / 2 - cursor.frameHeight(1) / 2);
                }
            }
        }
        graphics.translate(0, -HUD_Y);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Anchor 36 in MIDP is BOTTOM|LEFT, so the panel's bottom edge sits on the view's bottom.
     */
    public void drawPanel(Graphics graphics, int y) {
        panelImage.draw(graphics, 0, viewH, 36);
    }

    /**
     * Draws the bottom panel with a row of health dots, a row of ten magic dots and the count of
     * full magic charges, then clears hudDirty.
     */
    private void drawHud(Graphics graphics) {
        drawPanel(graphics, HUD_Y);
        int step = dots.getWidth() - 1;
        // One health dot per 6 max hp, filled per 5 current hp, drawn right to left. Example:
        // maxHp 80 gives 13 dots, and hp 47 fills the first 9.
        int hpDots = player.maxHp / 6;
        int x = 1 + (hpDots - 1) * step;
        int panelTop = viewH - panelImage.height;
        x += 30;
        int y = panelTop + 33;
        int filled = player.hp / 5;
        for (int d = hpDots - 1; d >= 0; d--) {
            int frame;
            if (d < filled) {
                frame = 2;
            } else {
                frame = 3;
            }
            dots.drawFrame(graphics, frame, x, y);
            x -= step;
        }
        // The units digit of magicPoints fills that many of the ten dots; for 37, seven dots are
        // filled and the number shows 3.
        int mpDots = magicPoints % 10;
        int mpX = 1 + 9 * step;
        mpX += 30;
        int mpY = 21 + panelTop;
        for (int d = 9; d >= 0; d--) {
            int frame;
            if (d < mpDots) {
                frame = 0;
            } else {
                frame = 1;
            }
            dots.drawFrame(graphics, frame, mpX, mpY);
            mpX -= step;
        }
        String count = "" + magicPoints / 10;
        int iconX = viewW - boldFont.stringWidth(count) - 2;
        int textY = panelTop + 21;
        magicIcon.draw(graphics, iconX, textY - (boldFont.getHeight() - magicIcon.height) / 2, 40);
        graphics.setFont(boldFont);
        graphics.setColor(0);
        // Drawn twice, first in black one pixel right and down as a shadow, then in the row color;
        // the number is greyed during the last side-mode wave, when updatePlayer refuses magic.
        graphics.drawString(count, viewW, textY + 1, 40);
        if (playMode == 0 && wave == actWaveCount - 1) {
            graphics.setColor(8421504);
        } else {
            graphics.setColor(16777215);
        }
        graphics.drawString(count, viewW - 1, textY, 40);
        hudDirty = false;
    }

    /**
     * One game tick. An open menu takes the tick; otherwise the banner animation advances, then
     * the branch for gameState runs. Branches that switch screens return early, and the rest end
     * with a repaint request.
     */
    public synchronized void update() throws Exception {
        if (menuOpen) {
            updateMenuInput();
            return;
        }
        // Banner timeline: 16 ticks fading in, 6 ticks of text fade-up, bannerHold (20) ticks
        // held, 6 ticks of text fade-down, then 16 ticks with fadeMode 1 fading out, about 64
        // ticks in all.
        if ((gameState == 31 || gameState == 20) && bannerActive) {
            if (bannerState == 0) {
                if (++fadeStep >= 16) {
                    bannerState = 1;
                    bannerFade = 0;
                }
            } else if (bannerState == 1) {
                if (bannerHold > 0) {
                    if (bannerFade < 6) {
                        bannerFade++;
                    } else {
                        bannerHold--;
                    }
                } else if (--bannerFade <= 0) {
                    fadeStep = 0;
                    fadeMode = 1;
                    bannerState = 2;
                }
            } else if (++fadeStep >= 16) {
                bannerActive = false;
                bannerState = 0;
            }
        }
        if (gameState == 31) {
            // Key bit 2048, or a pending requestPause, opens the main menu titled with the stage
            // name.
            if (pauseRequested || view.isKeyDown(2048)) {
                view.clearKeys();
                pauseRequested = false;
                showMenuList(mainMenu, stageNames[stage], true);
                // The back key is enabled so the menu can be closed to resume the stage.
                setItemEnabled((byte) 1, true);
                enterMenuMode();
                return;
            }
            if (!bannerActive) {
                if (wayBlink > 0) {
                    wayBlink--;
                }
                if (playMode == 0) {
                    stageTime += 50;
                    // The next wave loads only when every enemy of this one is gone; after the
                    // last wave comes stageClear.
                    if (enemyCount == 0) {
                        if (wave + 1 < actWaveCount) {
                            wave++;
                            loadWave(stage, wave);
                            if (wave == actWaveCount - 1) {
                                hudDirty = true;
                                MainCanvas.playMusic(3, 0);
                            }
                        } else {
                            stageClear();
                        }
                    }
                    updatePlayer();
                    // While side magic runs, enemies, shots, collisions and the camera are frozen,
                    // but the pool tick below continues.
                    if (magicTimer == 0) {
                        for (int i = 0; i < magicShotCount; i++) {
                            magicShots[i].updateProjectile(null);
                        }
                        for (int i = 0; i < enemyCount; i++) {
                            enemies[i].think(player);
                        }
                        for (int i = 0; i < enemyShotCount; i++) {
                            enemyShots[i].updateProjectile(player);
                        }
                        checkCollisions();
                        updateCamera();
                    }
                    for (int i = 0; i < objects.length; i++) {
                        Lie obj = objects[i];
                        if (obj.type != 0) {
                            // tick() returning false ends the game. type is checked again so that
                            // objects which became free during tick get no screen update.
                            if (!obj.tick()) {
                                gameOver();
                            }
                            if (obj.type != 0) {
                                obj.updateScreenPosition();
                            }
                        }
                    }
                    sortObjects();
                } else {
                    stageTime += 50;
                    // Shot-mode death: counter is set to 5 when hp reaches 0, and the game ends
                    // when it runs out.
                    if (counter > 0) {
                        counter--;
                        if (counter == 0) {
                            gameOver();
                        }
                    } else {
                        if (enemyCount == 0) {
                            if (wave + 1 < shotWaveCount) {
                                wave++;
                                loadWave(stage, wave);
                                if (wave == shotWaveCount - 1) {
                                    MainCanvas.playMusic(3, 0);
                                }
                            } else {
                                stageClear();
                            }
                        }
                        if (magicTimer == 0) {
                            updateShooter();
                            int playerFrame = player.frame + player.animOffset;
                            byte[] box = player.hitBoxes[playerFrame];
                            int hitLeft = player.screenX + box[0] - player.frameOffsets[playerFrame][0];
                            int hitRight = player.screenX + box[2] - player.frameOffsets[playerFrame][0];
                            int hitTop = player.screenY - player.getHeight() + box[1];
                            int hitBottom = player.screenY - player.getHeight() + box[3];
                            for (int n = 0; n < enemyCount; n++) {
                                Lie enemy = enemies[n];
                                // Waiting enemies count down by 2 from an odd start, so delay
                                // stays odd, and drawShotField hides them, until it passes below
                                // zero and is clamped to 0. For example, 61 takes 31 ticks.
                                if (enemy.delay > 0) {
                                    enemy.delay -= 2;
                                    if (enemy.delay < 0) {
                                        enemy.delay = 0;
                                    }
                                } else {
                                    enemy.move();
                                    // A new lock needs lockCount 0 to 2 (it is negative during the
                                    // cooldown after firing) and the cursor rectangle overlapping
                                    // the enemy's box.
                                    if (lockCount >= 0 && lockCount < 3 && !enemy.locked
                                            && overlaps(cursor.screenX, cursor.screenX + cursor.getWidth(),
                                                    cursor.screenY, cursor.screenY + cursor.getHeight(), enemy)) {
                                        enemy.locked = true;
                                        lockedTargets[lockCount++] = enemy;
                                    }
                                    // While the player is held at an edge, the world moves
                                    // instead, by the same speed in 16.16.
                                    if (scrollDir == 1) {
                                        enemy.posX -= player.speed << 16;
                                    } else if (scrollDir == 2) {
                                        enemy.posX += player.speed << 16;
                                    }
                                    enemy.frame = enemy.baseFrame
                                            + enemy.depthFrames * Lie.toInt(enemy.posZ) / 160 * enemy.frameStep;
                                    if (enemy.posZ < 0) {
                                        // the enemy has reached the player plane
                                        if (dashTimer == 0 && overlaps(hitLeft, hitRight, hitTop, hitBottom, enemy)) {
                                            hudDirty = true;
                                            player.hp -= enemy.attack;
                                            if (player.hp <= 0) {
                                                player.hp = 0;
                                                // hp stays at 0, and counter = 5 starts the
                                                // countdown above toward gameOver.
                                                counter = 5;
                                            }
                                            player.animOffset = 5;
                                            player.frameDelay = 2;
                                            Lie spark = freeObject();
                                            if (spark != null) {
                                                initShot(spark, 29, 2);
                                                spark.setPosition(Lie.toInt(player.posX), Lie.toInt(player.posY),
                                                        Lie.toInt(player.posZ));
                                            }
                                            MainCanvas.playSound(17, 1);
                                        }
                                        // At the player plane, type 24 is removed (removeEnemy
                                        // still credits its kill and gem values), type 28
                                        // reverses, types 25 to 27 re-enter at depth 159, and
                                        // other types continue.
                                        if (enemy.type == 24) {
                                            removeEnemy(enemy);
                                            n--;
                                        } else if (enemy.type == 28) {
                                            enemy.velZ *= -1;
                                            enemy.refreshVelocity();
                                        } else {
                                            switch (enemy.type) {
                                                case 25:
                                                    enemy.setPosition(-viewW / 2, randomRange(viewH / 2) - viewH / 4, 159);
                                                    break;
                                                case 26:
                                                    enemy.setPosition(randomRange(viewW / 2) - viewW / 4,
                                                            randomRange(viewH / 2) - viewH / 4, 159);
                                                    break;
                                                case 27:
                                                    enemy.setPosition(randomRange(viewW / 2) - viewW / 4,
                                                            randomRange(viewH / 2) - viewH / 4, 159);
                                                    // Type 27 keeps its new spawn point in baseX/baseY
                                                    // and restarts 48 units off it at angle 0.
                                                    enemy.baseX = enemy.posX;
                                                    enemy.baseY = enemy.posY;
                                                    enemy.angle = 0;
                                                    enemy.posX = enemy.baseX + 48;
                                                    enemy.posY = enemy.baseY + 48;
                                                    break;
                                                default:
                                                    break;
                                            }
                                        }
                                    } else if (enemy.velZ > 0 && enemy.posZ >> 16 > 120) {
                                        enemy.velZ *= -1;
                                        enemy.refreshVelocity();
                                    }
                                }
                            }
                            // Enemy shots are removed as soon as they reach the player plane,
                            // whether or not they hit.
                            for (int n = 0; n < enemyShotCount; n++) {
                                Lie shot = enemyShots[n];
                                shot.move();
                                if (scrollDir == 1) {
                                    shot.posX -= player.speed << 16;
                                } else if (scrollDir == 2) {
                                    shot.posX += player.speed << 16;
                                }
                                shot.frame = shot.baseFrame + shot.depthFrames * Lie.toInt(shot.posZ) / 160 * shot.frameStep;
                                if (shot.posZ < 0) {
                                    if (dashTimer == 0 && overlaps(hitLeft, hitRight, hitTop, hitBottom, shot)) {
                                        hudDirty = true;
                                        player.hp -= shot.attack;
                                        if (player.hp <= 0) {
                                            player.hp = 0;
                                            counter = 5;
                                        }
                                        player.animOffset = 5;
                                        player.frameDelay = 2;
                                        Lie spark = freeObject();
                                        if (spark != null) {
                                            initShot(spark, 29, 2);
                                            spark.setPosition(Lie.toInt(player.posX), Lie.toInt(player.posY),
                                                    Lie.toInt(player.posZ));
                                        }
                                        MainCanvas.playSound(17, 1);
                                    }
                                    removeEnemyShot(shot);
                                    // removeEnemyShot moved the last shot into slot n, so n steps
                                    // back to examine it.
                                    n--;
                                }
                            }
                            for (int n = 0; n < playerShotCount; n++) {
                                Lie shot = playerShots[n];
                                if (shot.type == 22) {
                                    // homing shot
                                    if (shot.target != null) {
                                        // A homing shot steers toward its target only while still
                                        // in front of it in depth; once past it, or with no
                                        // target, it flies straight ahead at 8 units per tick
                                        // (524288 = 8 << 16).
                                        if (shot.posZ < shot.target.posZ) {
                                            shot.angle = getAngle(shot, shot.target);
                                            shot.pitch = getPitch(shot, shot.target, shot.angle);
                                            setMotion(shot, shot.angle, shot.pitch, 8);
                                        } else {
                                            shot.velY = 0;
                                            shot.velX = 0;
                                            shot.velZ = 524288;
                                        }
                                    } else {
                                        shot.velY = 0;
                                        shot.velX = 0;
                                        shot.velZ = 524288;
                                    }
                                }
                                shot.move();
                                if (scrollDir == 1) {
                                    shot.posX -= player.speed << 16;
                                } else if (scrollDir == 2) {
                                    shot.posX += player.speed << 16;
                                }
                                shot.frame = shot.baseFrame + shot.depthFrames * Lie.toInt(shot.posZ) / 160 * shot.frameStep;
                                // Shots are kept until depth 160 and removed past it.
                                if (Lie.toInt(shot.posZ) < 160) {
                                    int shotFrame = shot.frame + shot.animOffset;
                                    byte[] shotBox = shot.hitBoxes[shotFrame];
                                    int shotLeft = shot.screenX + shotBox[0] - shot.frameOffsets[shotFrame][0];
                                    int shotRight = shot.screenX + shotBox[2] - shot.frameOffsets[shotFrame][0];
                                    int shotTop = shot.screenY + shotBox[1] - shot.getHeight();
                                    int shotBottom = shot.screenY + shotBox[3] - shot.getHeight();
                                    int k = 0;
                                    while (k < enemyCount) {
                                        Lie enemy = enemies[k];
                                        // Skips an enemy that is still waiting, more than 100
                                        // depth units from the shot (6553600 = 100 << 16), at
                                        // depth 160 or more, or not overlapping. A shot damages at
                                        // most one enemy and is then removed.
                                        if (enemy.delay > 0 || shot.posZ - 6553600 > enemy.posZ
                                                || enemy.posZ > shot.posZ + 6553600 || enemy.posZ >= 10485760
                                                || !overlaps(shotLeft, shotRight, shotTop, shotBottom, enemy)) {
                                            k++;
                                            continue;
                                        }
                                        // A kill spawns spark 29 at the enemy and credits it
                                        // through removeEnemy; a non-lethal hit spawns spark 30 at
                                        // the shot's position.
                                        enemy.hp -= shot.attack;
                                        if (enemy.hp <= 0) {
                                            Lie spark = freeObject();
                                            if (spark != null) {
                                                initShot(spark, 29, 2);
                                                spark.setPosition(Lie.toInt(enemy.posX), Lie.toInt(enemy.posY),
                                                        Lie.toInt(enemy.posZ));
                                            }
                                            MainCanvas.playSound(12, 1);
                                            removeEnemy(enemy);
                                            k--;
                                        } else {
                                            Lie spark = freeObject();
                                            if (spark != null) {
                                                initShot(spark, 30, 2);
                                                spark.setPosition(Lie.toInt(shot.posX), Lie.toInt(shot.posY), 0);
                                            }
                                        }
                                        removePlayerShot(shot);
                                        // removePlayerShot moved the last shot into slot n, so n
                                        // steps back before the break.
                                        n--;
                                        break;
                                    }
                                } else {
                                    removePlayerShot(shot);
                                    n--;
                                }
                            }
                        } else {
                            magicTimer--;
                            if (magicTimer == 0) {
                                for (int n = 0; n < enemyCount; n++) {
                                    Lie enemy = enemies[n];
                                    // When the timer ends, magic deals three times the player's
                                    // attack to every enemy, waiting ones included, and clears all
                                    // locks.
                                    enemy.hp -= player.attack * 3;
                                    enemy.locked = false;
                                    if (enemy.hp <= 0) {
                                        Lie spark = freeObject();
                                        if (spark != null) {
                                            initShot(spark, 29, 2);
                                            spark.setPosition(Lie.toInt(enemy.posX), Lie.toInt(enemy.posY),
                                                    Lie.toInt(enemy.posZ));
                                        }
                                        MainCanvas.playSound(12, 1);
                                        removeEnemy(enemy);
                                        n--;
                                    }
                                }
                                for (int n = 0; n < lockedTargets.length; n++) {
                                    lockedTargets[n] = null;
                                }
                                lockCount = 0;
                            } else if (magicTimer < 8) {
                                Lie spark = freeObject();
                                if (spark != null) {
                                    initShot(spark, 29, 2);
                                    spark.setPosition(randomRange(viewW) - viewW / 2, randomRange(viewH) - viewH / 2, 1);
                                }
                            }
                        }
                    }
                }
            }
            // Shot mode animates and projects every live object each tick, even during the death
            // countdown or magic, then re-sorts by depth for drawing.
            if (playMode == 1) {
                scrollShotField();
                for (int i = 0; i < objects.length; i++) {
                    Lie obj = objects[i];
                    if (obj.type != 0) {
                        obj.advanceFrame();
                        obj.project();
                    }
                }
                sortObjects();
            }
        } else if (gameState == 20) {
            if (!bannerActive) {
                // The selected flag advances one of three frames every 2 ticks.
                if (--flagTimer <= 0) {
                    flagFrame = (flagFrame + 1) % 3;
                    flagTimer = 2;
                }
                // On the map bannerFade is reused for the label lines: it is reset to 4 when the
                // selection changes and counts down while a stage stays selected.
                if (selectedStage >= 0) {
                    if (bannerFade > 0) {
                        bannerFade--;
                    }
                } else if (bannerFade < 4) {
                    bannerFade++;
                }
                // The cursor moves 6 px per tick and is clamped to the view; the lower limit keeps
                // it above the two-line info bar.
                if (view.isKeyDown(4)) {
                    cursorX -= 6;
                    if (cursorX < 0) {
                        cursorX = 0;
                    }
                } else if (view.isKeyDown(8)) {
                    cursorX += 6;
                    if (cursorX > viewW - swordsImage.width) {
                        cursorX = viewW - swordsImage.width;
                    }
                }
                if (view.isKeyDown(1)) {
                    cursorY -= 6;
                    if (cursorY < 0) {
                        cursorY = 0;
                    }
                } else if (view.isKeyDown(2)) {
                    int maxY = viewH - swordsImage.height - MainCanvas.lineHeight * 2;
                    cursorY += 6;
                    if (cursorY > maxY) {
                        cursorY = maxY;
                    }
                }
                // Picks the first available flag whose rectangle overlaps the swords cursor; when
                // none does, the scan ends at the array length and the selection becomes -1.
                int n = 0;
                while (n < stageAvailable.length) {
                    if (!stageAvailable[n] || flagX[n] >= cursorX + swordsImage.width
                            || cursorX >= flagX[n] + flagAnim.getWidth() || flagY[n] >= cursorY + swordsImage.height
                            || cursorY >= flagY[n] + flagAnim.getHeight()) {
                        n++;
                        continue;
                    }
                    if (selectedStage != n) {
                        selectedStage = n;
                        bannerFade = 4;
                    }
                    break;
                }
                if (n == stageAvailable.length) {
                    selectedStage = -1;
                }
                // Key bit 16 or 1024 starts the selected stage, and does nothing with no
                // selection.
                if (view.isKeyDown(16) || view.isKeyDown(1024)) {
                    if (selectedStage != -1) {
                        selectStage(selectedStage);
                    }
                    return;
                }
                if (view.isKeyDown(2048)) {
                    MainCanvas.stopMusic();
                    showMenuList(mainMenu, stageNames[stage], true);
                    enterMenuMode();
                    return;
                }
            } else if (view.anyKeyPressed()) {
                bannerActive = false;
                view.clearKeys();
            }
        } else if (gameState == 22) {
            // storyState 0 fades a page in to textFade 4, 2 waits for a key, 1 fades out and then
            // moves to the next screen page or story page.
            if (storyState == 0) {
                if (textFade < 4) {
                    textFade++;
                } else {
                    storyState = 2;
                }
            } else if (storyState == 1) {
                if (textFade > 0) {
                    textFade--;
                } else {
                    pageIndex++;
                    if (pageIndex >= pageCounts[storyPage]) {
                        pageIndex = 0;
                        storyPage++;
                        if (storyPage >= storyLines.length) {
                            // Portrait 0 is dropped after the last page of a story that used it;
                            // startStage reloads the portraits when frame 0 is missing.
                            if (storyPortrait == 0) {
                                portraits[0] = null;
                            }
                            // The story always returns to play, both after a stage intro and after
                            // the magic text shown by updatePlayer.
                            gameState = 31;
                            hudDirty = true;
                        } else {
                            storyState = 0;
                        }
                    } else {
                        storyState = 0;
                    }
                }
            } else if (view.anyKeyPressed()) {
                storyState = 1;
                view.clearKeys();
            }
            if (arrowBlink == 0) {
                arrowBlink = 1;
            } else {
                arrowBlink = 0;
            }
            view.requestRepaint();
        } else if (gameState == 32) {
            if (resultState == 0) {
                if (++fadeStep >= 16) {
                    resultState = 1;
                    bannerFade = 0;
                } else {
                    redrawBackground = true;
                }
            } else if (resultState == 1) {
                // The outer box grows 2 px per tick at each edge until counter drops below 0.
                counter -= 2;
                if (counter < 0) {
                    // The inner box then opens from counter = resultHeight / 2 down to 0, 4 per
                    // tick.
                    counter = resultHeight >> 1;
                    resultState = 2;
                }
            } else if (resultState == 2) {
                if (counter > 0) {
                    counter -= 4;
                    if (counter < 0) {
                        counter = 0;
                    }
                } else if (counter == 0) {
                    // count the bonuses into the score
                    if (stageTime > 0) {
                        // Time bonus: 5000 ms per tick, worth 50 points. A key press or a
                        // remainder under 5000 moves the rest at once. Example: stageTime 12000
                        // gives +50, +50, then 2000 for +20. A negative stageTime pays nothing.
                        int amount = 5000;
                        if (view.anyKeyPressed() || stageTime < 5000) {
                            amount = stageTime;
                            view.clearKeys();
                        }
                        stageTime -= amount;
                        score += amount / 100;
                    } else if (kills > 0) {
                        // One kill per tick at 50 points, or all of them on a key.
                        int amount = 1;
                        if (view.anyKeyPressed()) {
                            amount = kills;
                            view.clearKeys();
                        }
                        kills -= amount;
                        score += amount * 50;
                    } else if (player.hp > 0) {
                        hudDirty = true;
                        // Leftover health pays 50 points per hp, five hp per tick; hudDirty makes
                        // the health dots drain with it.
                        int amount = 5;
                        if (view.anyKeyPressed() || player.hp < 5) {
                            amount = player.hp;
                            view.clearKeys();
                        }
                        score += amount * 50;
                        player.hp -= amount;
                    } else if (gemsGained > 0) {
                        // Stage gems move into the total one per tick, capped at 9999 so the saved
                        // short stays valid.
                        int amount = 1;
                        if (view.anyKeyPressed()) {
                            view.clearKeys();
                            amount = gemsGained;
                        }
                        gemsGained -= amount;
                        gems += amount;
                        if (gems > 9999) {
                            gems = 9999;
                        }
                    } else {
                        // Once every counter is empty the level is recomputed once from gems;
                        // levelUp switches the box to the level-up message.
                        if (!levelUp && levelFor(gems) > level) {
                            levelUp = true;
                            level = levelFor(gems);
                        }
                        if (view.anyKeyPressed()) {
                            loadScreen = true;
                            view.requestRepaint();
                            view.clearKeys();
                            itemBlinkPhase = false;
                            blinkTimer = 0;
                            // The secret stage is checked before saving, so secretUnlocked is
                            // stored with the rest of the progress.
                            if (score >= secretScore) {
                                secretUnlocked = 1;
                            }
                            MainCanvas.stopSound(2);
                            // The side half continues to the shot half of the same stage. The shot
                            // half raises unlockedStage when this was the newest stage, never past
                            // stageCount - 2, which leaves the last stage to secretUnlocked, then
                            // returns to the map.
                            if (playMode == 0) {
                                playMode = 1;
                                saveProgress();
                                startStage(stage);
                            } else {
                                if (stage == unlockedStage && stage < stageCount - 2) {
                                    unlockedStage++;
                                }
                                if (clearCount < 9999) {
                                    clearCount++;
                                }
                                saveProgress();
                                showStageMap(true);
                            }
                            return;
                        }
                    }
                    // Blinks the prompt every 5 ticks and forces a field redraw so the old prompt
                    // is painted over.
                    if (--blinkTimer <= 0) {
                        redrawBackground = true;
                        itemBlinkPhase = !itemBlinkPhase;
                        blinkTimer = 5;
                    }
                }
            }
        } else if (gameState == 33) {
            // One step past 16, the fade has covered the screen; the stage is then released before
            // the game-over text.
            if (++fadeStep > 16) {
                releaseStage();
                gameState = 34;
            }
        } else if (gameState == 34) {
            // counter starts at 100 in gameOver, so this leaves after 100 ticks or on a key. The
            // score is saved as 0; a qualifying score opens the name form, otherwise the main menu
            // returns with the back key disabled because there is no stage to resume.
            if (--counter == 0 || view.anyKeyPressed()) {
                view.clearKeys();
                itemBlinkPhase = false;
                blinkTimer = 0;
                int finalScore = score;
                score = 0;
                saveProgress();
                if (!checkHighScore(finalScore)) {
                    showMenuList(mainMenu, null, true);
                    enterMenuMode();
                    setItemEnabled((byte) 1, false);
                }
                return;
            }
            if (--blinkTimer <= 0) {
                itemBlinkPhase = !itemBlinkPhase;
                blinkTimer = 5;
            }
        }
        view.requestRepaint();
    }

    /**
     * Starts the game-over sequence: state 33 fades to a solid color over 17 ticks, then state 34
     * waits on counter.
     */
    public void gameOver() {
        MainCanvas.playMusic(1, 1);
        counter = 100;
        fadeStep = 0;
        fadeMode = 0;
        gameState = 33;
    }

    /**
     * Starts the results screen. stageTime becomes the time left of a 300000 ms allowance; 100000
     * ms played leaves 200000, a 2000-point bonus in the tally. counter starts so that the results
     * bar is one text line tall.
     */
    public void stageClear() {
        MainCanvas.playMusic(2, 0);
        stageTime = 300000 - stageTime;
        resultState = 0;
        fadeStep = 0;
        fadeMode = 0;
        counter = (resultHeight >> 1) + MainCanvas.textHeight / 2 + 2;
        gameState = 32;
    }

    /**
     * Eases cameraX a third of the way toward a target that leads the player by a tenth of the
     * view in the facing direction. The target is clamped to 0..viewW * (2 * wave + 1), so each
     * wave opens two more screen widths. Example: a gap of 90 moves 30, then 20, then 13; integer
     * division stops the camera once the gap is under 3.
     */
    private void updateCamera() {
        int center = Lie.toInt(player.posX) - viewW / 2;
        int target;
        if (player.facingRight) {
            target = center + viewW / 10;
        } else {
            target = center - viewW / 10;
        }
        if (target < 0) {
            target = 0;
        } else if (target > viewW * (2 * wave + 1)) {
            target = viewW * (2 * wave + 1);
        }
        if (cameraX < target) {
            cameraX += (target - cameraX) / 3;
            if (cameraX > target) {
                cameraX = target;
            }
        } else if (cameraX > target) {
            cameraX -= (cameraX - target) / 3;
            if (cameraX < target) {
                cameraX = target;
            }
        }
    }

    private void scrollShotField() {
        // The shot camera moves by player.speed per tick while scrolling and wraps within one sky
        // width, so it stays a small offset.
        if (scrollDir == 1) {
            cameraX += player.speed;
        } else if (scrollDir == 2) {
            cameraX -= player.speed;
        }
        if (cameraX < 0) {
            cameraX += skyImage.width;
        } else if (cameraX > skyImage.width) {
            cameraX -= skyImage.width;
        }
        // groundScroll wraps at 20 and flips groundPhase each time, which swaps the stripe pattern
        // drawn by drawShotField.
        groundScroll += scrollSpeed;
        if (groundScroll > 20) {
            groundScroll -= 20;
            groundPhase = (groundPhase + 1) % 2;
        }
        scrollA += scrollSpeed;
        scrollB += scrollSpeed;
        if (scrollA > 25) {
            scrollA -= 25;
        }
        if (scrollB > 25) {
            scrollB -= 25;
        }
    }

    /**
     * Side-mode combat for one tick. Each hitBoxes row holds two boxes: entries 0 to 3 (8 and 9 as
     * the x pair when facing left) serve as the body box, and entries 4 to 7 (10 and 11 facing
     * left) as the attack box, both relative to screenX/screenY. Three passes run: player and
     * magic attacks against enemies, enemy bodies against the player, and enemy shots against the
     * player or a guard.
     */
    private void checkCollisions() {
        byte[] box = player.hitBoxes[player.frame + player.animOffset];
        int attackX1 = player.screenX;
        int attackX2 = player.screenX;
        int attackTop = player.screenY + box[5];
        int attackBottom = player.screenY + box[7];
        int attackLeft;
        int attackRight;
        if (player.facingRight) {
            attackLeft = attackX1 + box[4];
            attackRight = attackX2 + box[6];
        } else {
            attackLeft = attackX1 + box[10];
            attackRight = attackX2 + box[11];
        }
        // Only type 17 magic gets a box; other slots stay zero-sized, and hitTest rejects those.
        int[] magicLeft = {0, 0};
        int[] magicRight = {0, 0};
        int[] magicTop = {0, 0};
        int[] magicBottom = {0, 0};
        for (int m = 0; m < magicShotCount; m++) {
            if (magicShots[m].type == 17) {
                byte[] magicBox = magicShots[m].hitBoxes[magicShots[m].frame + magicShots[m].animOffset];
                if (magicShots[m].facingRight) {
                    magicLeft[m] = magicShots[m].screenX + magicBox[4];
                    magicRight[m] = magicShots[m].screenX + magicBox[6];
                } else {
                    magicLeft[m] = magicShots[m].screenX + magicBox[10];
                    magicRight[m] = magicShots[m].screenX + magicBox[11];
                }
                magicTop[m] = magicShots[m].screenY + magicBox[5];
                magicBottom[m] = magicShots[m].screenY + magicBox[7];
            }
        }
        for (int n = 0; n < enemyCount; n++) {
            if (enemies[n].delay == 0) {
                int boxType = 0;
                // While guarding, an enemy behind the player is skipped, and guardHit makes a hit
                // spawn the guard spark.
                if (guarding) {
                    guardHit = true;
                    boxType = 1;
                    if (player.facingRight ? enemies[n].posX < player.posX : player.posX < enemies[n].posX) {
                        continue;
                    }
                }
                if (hitTest(attackLeft, attackRight, attackTop, attackBottom, enemies[n], boxType)) {
                    MainCanvas.playSound(18, 1);
                    // The player's state sets the effect: 6 and 8 knock down for double attack
                    // damage; 7 knocks down for double damage and adds a magic point; 0 shoves the
                    // enemy in state 9 without damage; any other state hits for single damage.
                    if (player.state != 8 && player.state != 6) {
                        if (player.state == 7) {
                            enemies[n].setState(10);
                            enemies[n].hp -= player.attack * 2;
                            if (magicPoints < 990) {
                                hudDirty = true;
                                magicPoints++;
                            }
                        } else if (player.state == 0) {
                            enemies[n].setState(9);
                            if (player.facingRight) {
                                // 3145728 is 48 << 16 before scaling, a shove of 48 units in
                                // 16.16.
                                enemies[n].posX += MainCanvas.scale(3145728);
                            } else {
                                enemies[n].posX -= MainCanvas.scale(3145728);
                            }
                        } else {
                            enemies[n].setState(9);
                            enemies[n].hp -= player.attack;
                        }
                    } else {
                        enemies[n].setState(10);
                        enemies[n].hp -= player.attack * 2;
                    }
                    // hp is clamped at 0 and the knockdown state is forced, whatever the effect
                    // above was.
                    if (enemies[n].hp <= 0) {
                        enemies[n].hp = 0;
                        enemies[n].setState(10);
                    }
                    // Any hit turns the enemy to face the player.
                    if (player.posX > enemies[n].posX) {
                        enemies[n].facingRight = true;
                    } else {
                        enemies[n].facingRight = false;
                    }
                }
                for (int m = 0; m < magicShotCount; m++) {
                    if (hitTest(magicLeft[m], magicRight[m], magicTop[m], magicBottom[m], enemies[n], 0)) {
                        MainCanvas.playSound(18, 1);
                        enemies[n].setState(10);
                        enemies[n].hp -= player.attack * 2;
                        if (magicPoints < 990) {
                            hudDirty = true;
                            magicPoints++;
                        }
                        if (enemies[n].hp <= 0) {
                            enemies[n].hp = 0;
                            enemies[n].setState(10);
                        }
                        if (player.posX > enemies[n].posX) {
                            enemies[n].facingRight = true;
                        } else {
                            enemies[n].facingRight = false;
                        }
                    }
                }
            }
        }
        // A nonzero player delay blocks body and shot hits; updatePlayer sets -10 when the player
        // gets up from state 11.
        if (player.delay != 0) {
            return;
        }
        int bodyX1 = player.screenX;
        int bodyX2 = player.screenX;
        int bodyTop = player.screenY + box[1];
        int bodyBottom = player.screenY + box[3];
        int bodyLeft;
        int bodyRight;
        if (player.facingRight) {
            bodyLeft = bodyX1 + box[0];
            bodyRight = bodyX2 + box[2];
        } else {
            bodyLeft = bodyX1 + box[8];
            bodyRight = bodyX2 + box[9];
        }
        for (int n = 0; n < enemyCount; n++) {
            if (guarding) {
                guardHit = false;
                if (player.facingRight ? player.posX < enemies[n].posX : enemies[n].posX < player.posX) {
                    continue;
                }
            }
            if (hitTest(bodyLeft, bodyRight, bodyTop, bodyBottom, enemies[n], 1)) {
                MainCanvas.playSound(18, 1);
                // In states 5 and 6, or against an enemy in state 8, the player is knocked down
                // for double damage; otherwise it is state 9 with single damage.
                if (player.state != 5 && player.state != 6 && enemies[n].state != 8) {
                    // A guarding player keeps its facing unless stateTimer is at least 21.
                    if (!guarding || player.stateTimer >= 21) {
                        if (player.posX > enemies[n].posX) {
                            player.facingRight = false;
                        } else {
                            player.facingRight = true;
                        }
                    }
                    player.setState(9);
                    player.hp -= enemies[n].attack;
                    hudDirty = true;
                } else {
                    if (player.posX > enemies[n].posX) {
                        player.facingRight = false;
                    } else {
                        player.facingRight = true;
                    }
                    player.setState(10);
                    player.hp -= enemies[n].attack * 2;
                    hudDirty = true;
                }
                if (player.hp <= 0) {
                    if (player.posX > enemies[n].posX) {
                        player.facingRight = false;
                    } else {
                        player.facingRight = true;
                    }
                    player.hp = 0;
                    player.setState(10);
                }
            }
        }
        for (int n = 0; n < enemyShotCount; n++) {
            guardHit = false;
            // A guarding player facing the shot blocks it with the attack box, which removes the
            // shot without damage; otherwise the body box is tested.
            if (guarding && (player.facingRight && player.screenX < enemyShots[n].screenX || !player.facingRight
                    && enemyShots[n].screenX + enemyShots[n].getWidth() < player.screenX + player.getWidth())) {
                guardHit = true;
                if (hitTest(attackLeft, attackRight, attackTop, attackBottom, enemyShots[n], 0)) {
                    removeEnemyShot(enemyShots[n]);
                    n--;
                }
            } else if (hitTest(bodyLeft, bodyRight, bodyTop, bodyBottom, enemyShots[n], 1)) {
                MainCanvas.playSound(18, 1);
                if (player.state != 5 && player.state != 6) {
                    player.setState(9);
                    player.hp -= enemyShots[n].attack;
                    hudDirty = true;
                } else {
                    player.setState(10);
                    player.hp -= enemyShots[n].attack * 2;
                    hudDirty = true;
                }
                if (player.hp <= 0) {
                    player.hp = 0;
                    player.setState(10);
                }
                // The player turns toward the side the shot came from, judged by its x velocity.
                if (enemyShots[n].velX < 0) {
                    player.facingRight = true;
                } else {
                    player.facingRight = false;
                }
                removeEnemyShot(enemyShots[n]);
                n--;
            }
        }
    }

    private int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    private int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    /**
     * Tests a screen rectangle against the target's body box (boxType 0) or attack box (boxType 1)
     * for its current frame and facing. Edges are strict, so touching boxes do not hit, and a
     * zero-size box on either side never hits. On a hit a spark is spawned at the centre of the
     * overlap, turned back into world coordinates with cameraX and groundTop: type 16 at height
     * scale(30) when guarding with guardHit set, type 15 otherwise.
     */
    private boolean hitTest(int left, int right, int top, int bottom, Lie target, int boxType) {
        if (left == right && top == bottom) {
            return false;
        }
        int x1 = target.screenX;
        int y1 = target.screenY;
        int x2 = target.screenX;
        int y2 = target.screenY;
        byte[] box = target.hitBoxes[target.frame + target.animOffset];
        if (boxType == 0) {
            if (target.facingRight) {
                x1 += box[0];
                y1 += box[1];
                x2 += box[2];
                y2 += box[3];
            } else {
                x1 += box[8];
                y1 += box[1];
                x2 += box[9];
                y2 += box[3];
            }
        } else if (boxType == 1) {
            if (target.facingRight) {
                x1 += box[4];
                y1 += box[5];
                x2 += box[6];
                y2 += box[7];
            } else {
                x1 += box[10];
                y1 += box[5];
                x2 += box[11];
                y2 += box[7];
            }
        }
        if (x1 == x2 && y1 == y2) {
            return false;
        }
        if (left < x2 && right > x1 && top < y2 && bottom > y1) {
            if (guarding && guardHit) {
                int centerX = (max(left, x1) + min(right, x2)) / 2;
                int centerY = (max(top, y1) + min(bottom, y2)) / 2;
                Lie spark = freeObject();
                if (spark != null) {
                    initChar(spark, 16, 2);
                    spark.setWorldPosition(cameraX + centerX, centerY - groundTop, MainCanvas.scale(30));
                    spark.facingRight = true;
                }
            } else {
                int centerX = (max(left, x1) + min(right, x2)) / 2;
                int centerY = (max(top, y1) + min(bottom, y2)) / 2;
                Lie spark = freeObject();
                if (spark != null) {
                    initChar(spark, 15, 2);
                    spark.setWorldPosition(cameraX + centerX, centerY - groundTop, 0);
                    spark.facingRight = true;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Shot-mode overlap test against the target's body box, anchored at the foot point the way
     * drawShotField draws it: the frame's x offset to the left and the frame height upward. Unlike
     * hitTest it spawns nothing.
     */
    private boolean overlaps(int left, int right, int top, int bottom, Lie target) {
        if (left == right && top == bottom) {
            return false;
        }
        int targetFrame = target.frame + target.animOffset;
        byte[] box = target.hitBoxes[targetFrame];
        int x1 = target.screenX + box[0] - target.frameOffsets[targetFrame][0];
        int x2 = target.screenX + box[2] - target.frameOffsets[targetFrame][0];
        int y1 = target.screenY - target.frameHeight(targetFrame) + box[1];
        int y2 = target.screenY - target.frameHeight(targetFrame) + box[3];
        if (x1 == x2 && y1 == y2) {
            return false;
        }
        if (left < x2 && right > x1 && top < y2 && bottom > y1) {
            return true;
        }
        return false;
    }

    /**
     * Exchange sort over the pool that compares only live objects; free entries stay put, and the
     * live ones end up ordered by ascending posY in side mode or descending posZ in shot mode,
     * which is the draw order.
     */
    private void sortObjects() {
        if (playMode == 0) {
            for (int i = 0; i < objects.length; i++) {
                for (int j = i; j < objects.length; j++) {
                    Lie first = objects[i];
                    Lie second = objects[j];
                    if (first.type != 0 && second.type != 0 && first.posY > second.posY) {
                        objects[i] = second;
                        objects[j] = first;
                    }
                }
            }
        } else {
            for (int i = 0; i < objects.length; i++) {
                for (int j = i; j < objects.length; j++) {
                    Lie first = objects[i];
                    Lie second = objects[j];
                    if (first.type != 0 && second.type != 0 && first.posZ < second.posZ) {
                        objects[i] = second;
                        objects[j] = first;
                    }
                }
            }
        }
    }

    /**
     * Clears all progress and writes it straight away, so the reset survives even if the game is
     * left before another save.
     */
    private void resetProgress() throws Exception {
        score = 0;
        gems = 0;
        magicPoints = 0;
        level = 0;
        unlockedStage = 0;
        clearCount = 0;
        secretUnlocked = 0;
        saveProgress();
    }

    /**
     * Reads the config record in saveProgress order. A missing or short record keeps whatever
     * fields were read before the failure, and level is always recomputed from gems.
     */
    private void loadProgress() {
        DataInputStream stream = null;
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(MainCanvas.getRecord("config"));
            stream = new DataInputStream(bytes);
            score = stream.readInt();
            gems = stream.readShort();
            magicPoints = stream.readShort();
            unlockedStage = stream.readByte();
            clearCount = stream.readShort();
            secretUnlocked = stream.readByte();
        } catch (Exception ex) {}
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (Exception ex) {}
        level = levelFor(gems);
    }

    /**
     * Returns the index of the first threshold above value, or 9 if none is. With thresholds 50
     * and 120 first, gems 80 give level 1.
     */
    private int levelFor(int value) {
        for (int i = 0; i < levelTable.length; i++) {
            if (value < levelTable[i]) {
                return i;
            }
        }
        return 9;
    }

    /**
     * Starts one half of a stage: resets per-stage counters, releases the previous stage, loads
     * that half's sprites and wave file, spawns wave 0 and shows the intro message. Its select key
     * shows the story, which then hands over to play. gameState is 31 already, but menuOpen keeps
     * play from running until the message and story are done.
     */
    private void startStage(int stageIndex) throws Exception {
        enemyCount = 0;
        enemyShotCount = 0;
        magicShotCount = 0;
        playerShotCount = 0;
        releaseStage();
        stage = stageIndex;
        wave = 0;
        cameraX = 0;
        counter = 0;
        magicTimer = 0;
        dashTimer = 0;
        gemsGained = 0;
        kills = 0;
        levelUp = false;
        fadeMode = 0;
        fadeStep = 0;
        bannerHold = 20;
        bannerActive = true;
        bannerState = 0;
        bannerFade = 0;
        stageTime = 0;
        itemBlinkPhase = false;
        // Portrait frames are reloaded when a previous story or the last wave dropped frame 0.
        if (portraits[0] == null) {
            MainCanvas.loadData("/0.pak");
            portraits = new Lie("portrait").frames;
        }
        int music;
        if (playMode == 0) {
            MainCanvas.loadData("/0.pak");
            loadSideSprites();
            player = freeObject();
            initChar(player, 1, 1);
            // Player stats grow with level: hp 80 + 5 * level in the side half and 50 + 5 * level
            // in the shot half, attack 5 * (level + 1).
            player.setStats(80 + level * 5, (level + 1) * 5, 8, 0, 0);
            player.setWorldPosition(24, fieldHeight >> 1, 0);
            player.facingRight = true;
            player.updateScreenPosition();
            InputStream stream = MainCanvas.getRes("act" + stageIndex + ".dat");
            actWaveCount = stream.read();
            actWaves = new short[actWaveCount][6][8];
            for (int w = 0; w < actWaveCount; w++) {
                for (int e = 0; e < 6; e++) {
                    for (int k = 0; k < 8; k++) {
                        actWaves[w][e][k] = (short) stream.read();
                    }
                    // The stored hp byte is multiplied by 10, so a byte of 12 spawns an enemy with
                    // 120 hp.
                    actWaves[w][e][1] *= 10;
                }
            }
            stream.close();
            // The field is viewW * (2 * waveCount + 1) wide, the camera's last clamp plus one
            // view, so groundTiles covers every column drawSideField can read.
            int fieldWidth = viewW * (2 * actWaveCount + 1);
            int columns = fieldWidth / bgTiles[0].width;
            if (fieldWidth % bgTiles[0].width != 0) {
                columns++;
            }
            int rows = fieldHeight / bgTiles[0].height;
            if (fieldHeight % bgTiles[0].height != 0) {
                rows++;
            }
            groundTiles = new byte[columns][rows];
            int variants = bgTiles.length - 2;
            for (int c = 0; c < columns; c++) {
                for (int r = 0; r < rows; r++) {
                    // Random ground tiles use indices 2 to bgTiles.length - 1; 0 and 1 are the
                    // top-row tiles.
                    groundTiles[c][r] = (byte) (2 + randomRange(variants));
                }
            }
            music = 4 + stage * 2;
        } else {
            MainCanvas.loadData("/2.pak");
            loadShotSprites();
            player = freeObject();
            initShot(player, 19, 2);
            player.setStats(50 + level * 5, (level + 1) * 5, 8, 0, 0);
            player.setPosition(0, 50, 0);
            player.project();
            cursor = freeObject();
            // The cursor never expires (Integer.MAX_VALUE duration) and has zero stats;
            // updateShooter moves it with the player.
            initShot(cursor, 20, Integer.MAX_VALUE);
            cursor.setStats(0, 0, 0, 0, 0);
            cursor.setPosition(0, 10, 1);
            cursor.project();
            scrollA = 5;
            scrollB = 0;
            InputStream stream = MainCanvas.getRes("shot" + stageIndex + ".dat");
            shotWaveCount = stream.read();
            shotWaves = new short[shotWaveCount][6][6];
            for (int w = 0; w < shotWaveCount; w++) {
                for (int e = 0; e < 6; e++) {
                    for (int k = 0; k < 6; k++) {
                        shotWaves[w][e][k] = (short) stream.read();
                    }
                    shotWaves[w][e][1] *= 10;
                }
            }
            stream.close();
            music = 5 + stage * 2;
        }
        loadWave(stage, wave);
        MainCanvas.closeData();
        showMessageBox(8, stageNames[stageIndex], modeTitles[stage][playMode], false);
        // The intro message can only be confirmed, not dismissed.
        setItemEnabled((byte) 0, true);
        setItemEnabled((byte) 1, false);
        enterMenuMode();
        gameState = 31;
        MainCanvas.playMusic(music, 0);
        loadScreen = false;
    }

    /**
     * Spawns the enemies of one wave into free pool objects and the enemies list, up to 6. In side
     * mode it first frees the templates the new wave does not need and loads the ones it does; in
     * shot mode each enemy's template is loaded and its start position and velocity are set by
     * type.
     */
    private void loadWave(int stageIndex, int waveIndex) throws Exception {
        if (playMode == 0) {
            if (waveIndex == actWaveCount - 1) {
                // Portrait frames are freed for the last wave, presumably for memory; startStage
                // reloads them when needed.
                portraits[0] = null;
                portraits[1] = null;
            }
            // During play the indicator blink restarts and a repaint is requested, so the loading
            // text can show while templates load.
            if (gameState == 31) {
                wayBlink = 20;
                waveLoading = true;
                view.requestRepaint();
            }
            // free the sprites the new wave does not use
            boolean[] used = new boolean[SPRITE_NAMES.length];
            for (int e = 0; e < 6; e++) {
                short type = actWaves[waveIndex][e][0];
                if (type >= 2) {
                    byte spriteIndex = SPRITE_INDEX[type];
                    if (actWaves[waveIndex][e][1] > 0) {
                        used[spriteIndex] = true;
                    }
                }
            }
            // Types 2 to 12 are the wave enemy types; their slots not in use by this wave are
            // nulled before loading, which keeps at most the current wave's templates in memory.
            for (int t = 2; t <= 12; t++) {
                if (!used[SPRITE_INDEX[t]]) {
                    spriteTemplates[SPRITE_INDEX[t]] = null;
                }
            }
            MainCanvas.loadData("/1.pak");
            System.gc();
            for (int e = 0; e < 6; e++) {
                short type = actWaves[waveIndex][e][0];
                short hp = actWaves[waveIndex][e][1];
                short attack = actWaves[waveIndex][e][2];
                short speed = actWaves[waveIndex][e][3];
                short killValue = actWaves[waveIndex][e][4];
                short gemValue = actWaves[waveIndex][e][5];
                short spawnX = actWaves[waveIndex][e][6];
                short spawnY = actWaves[waveIndex][e][7];
                if (hp != 0) {
                    Lie enemy = freeObject();
                    if (enemy != null && enemyCount < enemies.length) {
                        if (getSpriteTemplate(type) == null) {
                            loadSpriteTemplate(type);
                        }
                        enemies[enemyCount++] = enemy;
                        initChar(enemy, type, 1);
                        enemy.setStats(hp, attack, speed, killValue, gemValue);
                        // Enemies spawn past the right edge of the view: cameraX + viewW +
                        // scale(40) + spawnX, at y spawnY * 2.
                        enemy.setWorldPosition(cameraX + viewW + MainCanvas.scale(40) + spawnX, spawnY * 2, 0);
                    }
                }
            }
            MainCanvas.closeData();
            waveLoading = false;
        } else {
            for (int e = 0; e < 6; e++) {
                short type = shotWaves[waveIndex][e][0];
                short hp = shotWaves[waveIndex][e][1];
                short attack = shotWaves[waveIndex][e][2];
                short speed = shotWaves[waveIndex][e][3];
                short killValue = shotWaves[waveIndex][e][4];
                short gemValue = shotWaves[waveIndex][e][5];
                if (hp != 0) {
                    Lie enemy = freeObject();
                    if (enemy != null && enemyCount < enemies.length) {
                        // Shot-mode wave types 1 to 5 become object types 24 to 28.
                        loadSpriteTemplate(type + 23);
                        enemies[enemyCount++] = enemy;
                        initShot(enemy, type + 23, 2);
                        enemy.setStats(hp, attack, speed, killValue, gemValue);
                        // The staggered delay is always odd: slot e waits e * 20 + 21 plus 0, 2,
                        // 4, 6 or 8 ticks, so slot 2 waits 61 to 69. update() counts it down by 2,
                        // keeping the enemy hidden until it appears.
                        enemy.delay = e * 20 + 21 + 2 * randomRange(5);
                        switch (type + 23) {
                            case 24:
                                // Type 24 comes straight down from the top edge while closing in;
                                // the others start inside the middle half of the view at depth
                                // 159.
                                enemy.setPosition(randomRange(viewW / 2) - viewW / 4, -viewH / 2, 159);
                                enemy.velX = 0;
                                enemy.velY = enemy.speed << 14;
                                enemy.velZ = -enemy.zSpeed << 14;
                                break;
                            case 25:
                                enemy.setPosition(-viewW / 2, randomRange(viewH / 2) - viewH / 4, 159);
                                enemy.velX = enemy.speed << 16;
                                enemy.velY = 0;
                                enemy.velZ = -enemy.zSpeed << 14;
                                break;
                            case 26:
                                enemy.setPosition(randomRange(viewW / 2) - viewW / 4, randomRange(viewH / 2) - viewH / 4,
                                        159);
                                enemy.velX = 0;
                                enemy.velY = 0;
                                enemy.velZ = -enemy.zSpeed << 14;
                                break;
                            case 27:
                                enemy.setPosition(randomRange(viewW / 2) - viewW / 4, randomRange(viewH / 2) - viewH / 4,
                                        159);
                                enemy.baseX = enemy.posX;
                                enemy.baseY = enemy.posY;
                                enemy.velX = 0;
                                enemy.velY = 0;
                                enemy.velZ = -enemy.zSpeed << 14;
                                enemy.angle = 0;
                                enemy.posX = enemy.baseX + 48;
                                enemy.posY = enemy.baseY + 48;
                                break;
                            case 28:
                                enemy.setPosition(randomRange(viewW / 2) - viewW / 4, randomRange(viewH / 2) - viewH / 4,
                                        159);
                                enemy.velZ = -enemy.zSpeed << 14;
                                enemy.refreshVelocity();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            MainCanvas.closeData();
            waveLoading = false;
        }
    }

    /**
     * Initialises a shot-mode object from shotCharData row type-19, so type must be 19 to 36.
     * baseFrame is taken from the frame init sets, and lock, target and delay are cleared so a
     * reused pool object carries nothing over.
     */
    private void initShot(Lie obj, int type, int duration) {
        obj.init(type, shotCharData[type - 19][0], shotCharData[type - 19][1],
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, duration);
        obj.baseFrame = obj.frame;
        obj.depthFrames = shotCharData[type - 19][2];
        obj.locked = false;
        obj.target = null;
        obj.delay = 0;
    }

    /**
     * Initialises a side-mode object from the 24 values of charData row type-1, so type must be 1
     * to 17, and clears delay.
     */
    private void initChar(Lie obj, int type, int duration) {
        obj.init(type, charData[type - 1][0], charData[type - 1][1], charData[type - 1][2], charData[type - 1][3],
                charData[type - 1][4], charData[type - 1][5], charData[type - 1][6], charData[type - 1][7],
                charData[type - 1][8], charData[type - 1][9], charData[type - 1][10], charData[type - 1][11],
                charData[type - 1][12], charData[type - 1][13], charData[type - 1][14], charData[type - 1][15],
                charData[type - 1][16], charData[type - 1][17], charData[type - 1][18], charData[type - 1][19],
                charData[type - 1][20], charData[type - 1][21], charData[type - 1][22], charData[type - 1][23],
                duration);
        obj.delay = 0;
    }

    /**
     * Initialises an enemy bullet as type 18 with the owner's shot kind and frame, then sets its
     * hp, attack and speed.
     */
    private void initBullet(Lie obj, int shotKind, int shotFrame, int duration, int hp, int attack, int speed) {
        obj.init(18, shotKind, shotFrame,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                0, 0, duration);
        obj.setStats(hp, attack, speed, 0, 0);
    }

    /**
     * Loads the template for a type's slot only when that slot is empty, so types sharing a slot
     * load it once.
     */
    public void loadSpriteTemplate(int type) throws Exception {
        if (spriteTemplates[SPRITE_INDEX[type]] == null) {
            spriteTemplates[SPRITE_INDEX[type]] = new Lie(SPRITE_NAMES[SPRITE_INDEX[type]]);
        }
    }

    /**
     * Returns the first free pool object, or null when all 38 are in use; every caller checks for
     * null, so a full pool skips the spawn.
     */
    private static Lie freeObject() {
        for (int i = 0; i < objects.length; i++) {
            Lie obj = objects[i];
            if (obj.type == 0) {
                return obj;
            }
        }
        return null;
    }

    /**
     * Shot-mode player control for one tick; only one action runs per tick. The order is: the
     * two-tick hit reaction (animOffset 5 then 6) blocks input, then magic, then a dash in
     * progress, then a new dash, then movement, shooting and lock-on firing.
     */
    private void updateShooter() {
        if (player.animOffset == 5) {
            player.animOffset = 6;
            player.frameDelay = 2;
            return;
        }
        if (player.animOffset == 6) {
            player.animOffset = 0;
            player.frameDelay = 2;
            return;
        }
        // Magic costs 10 points and sets magicTimer 10; update() then counts it down and hits
        // every enemy at 0.
        if (view.isKeyDown(4096) && magicPoints >= 10) {
            Lie blast = freeObject();
            if (blast != null) {
                initShot(blast, 23, 3);
                blast.setPosition(Lie.toInt(player.posX), Lie.toInt(player.posY), 2);
                blast.facingRight = true;
                blast.duration = 6;
                magicTimer = 10;
                magicPoints -= 10;
                hudDirty = true;
                return;
            }
        }
        // A dash moves four times the walking step (speed << 18 against << 16) for 3 ticks and
        // leaves a trail; near the right quarter the world scrolls instead.
        if (dashTimer > 0) {
            dashTimer--;
            if (player.screenX > viewW * 3 / 4) {
                scrollDir = 1;
            } else {
                player.posX += player.speed << 18;
                if (cursor.screenX < viewW) {
                    cursor.posX += player.speed << 18;
                }
            }
            player.animOffset = 4;
            player.frameDelay = 2;
            Lie trail = freeObject();
            if (trail != null) {
                initShot(trail, 36, 4);
                trail.setPosition(Lie.toInt(player.posX), Lie.toInt(player.posY), Lie.toInt(player.posZ));
                trail.facingRight = true;
                trail.baseFrame = 3;
                trail.frame = 4;
                trail.frameStep = 1;
            }
            return;
        }
        if (dashTimer < 0) {
            dashTimer++;
            if (player.screenX < viewW / 4) {
                scrollDir = 2;
            } else {
                player.posX -= player.speed << 18;
                if (cursor.screenX > 0) {
                    cursor.posX -= player.speed << 18;
                }
            }
            player.animOffset = 3;
            player.frameDelay = 2;
            Lie trail = freeObject();
            if (trail != null) {
                initShot(trail, 36, 4);
                trail.setPosition(Lie.toInt(player.posX), Lie.toInt(player.posY), Lie.toInt(player.posZ));
                trail.facingRight = true;
                trail.baseFrame = 3;
                trail.frame = 3;
                trail.frameStep = 1;
            }
            return;
        }
        // x 0 is the middle of the view, so a new dash heads toward the centre: right from the
        // left half, left otherwise. releaseKey makes one press start one dash.
        if (view.isKeyDown(32)) {
            view.releaseKey(32);
            if (player.posX < 0) {
                dashTimer = 3;
            } else {
                dashTimer = -3;
            }
            Lie puff = freeObject();
            if (puff != null) {
                initShot(puff, 30, 2);
                puff.setPosition(Lie.toInt(player.posX), Lie.toInt(player.posY), Lie.toInt(player.posZ));
                puff.facingRight = true;
                puff.frame = 0;
                puff.animOffset = 0;
                puff.frameStep = 1;
                puff.frameDelay = 4;
            }
            return;
        }
        scrollDir = 0;
        if (view.isKeyDown(4)) {
            // Inside the middle half the player and cursor move; at the outer quarters scrollDir
            // shifts the world instead.
            if (player.screenX < viewW / 4) {
                scrollDir = 2;
            } else {
                player.posX -= player.speed << 16;
                if (cursor.screenX > 0) {
                    cursor.posX -= player.speed << 16;
                }
            }
            player.animOffset = 3;
            player.frameDelay = 2;
        } else if (view.isKeyDown(8)) {
            if (player.screenX > viewW * 3 / 4) {
                scrollDir = 1;
            } else {
                player.posX += player.speed << 16;
                if (cursor.screenX < viewW) {
                    cursor.posX += player.speed << 16;
                }
            }
            player.animOffset = 4;
            player.frameDelay = 2;
        } else if (cursor.posX < player.posX) {
            cursor.posX += player.speed << 16;
        } else if (cursor.posX > player.posX) {
            cursor.posX -= player.speed << 16;
        }
        if (view.isKeyDown(1)) {
            if (player.screenY > 20) {
                player.posY -= player.speed << 16;
                if (cursor.screenY > 0) {
                    cursor.posY -= player.speed << 16;
                }
            }
        } else if (view.isKeyDown(2)) {
            if (player.screenY < viewH) {
                player.posY += player.speed << 16;
                if (cursor.screenY < viewH) {
                    cursor.posY += player.speed << 16;
                }
            }
        } else if (cursor.posY < player.posY - 2621440) {
            cursor.posY += player.speed << 16;
        } else if (cursor.posY > player.posY - 1966080) {
            cursor.posY -= player.speed << 16;
        }
        if (view.isKeyDown(16)) {
            // One shot per press, aimed at the cursor's heading at 8 units, while moving away in
            // depth at 8 << 16.
            view.releaseKey(16);
            if (playerShotCount < playerShots.length) {
                Lie shot = freeObject();
                if (shot != null) {
                    playerShots[playerShotCount++] = shot;
                    initShot(shot, 21, Integer.MAX_VALUE);
                    shot.setStats(0, 20, 0, 0, 0);
                    shot.setPosition(Lie.toInt(player.posX), Lie.toInt(player.posY), Lie.toInt(player.posZ) + 1);
                    shot.project();
                    shot.angle = getAngle(shot, cursor);
                    setAngleVelocity(shot, shot.angle, 8);
                    shot.velZ = 524288;
                    MainCanvas.playSound(16, 1);
                }
            }
        }
        // fire homing shots at the locked targets
        if ((view.isKeyDown(8192) || lockCount == 3) && playerShotCount + lockCount < playerShots.length) {
            for (int i = 0; i < lockCount; i++) {
                Lie shot = freeObject();
                if (shot != null) {
                    playerShots[playerShotCount++] = shot;
                    initShot(shot, 22, Integer.MAX_VALUE);
                    shot.setStats(0, 10, 0, 0, 0);
                    shot.setPosition(Lie.toInt(player.posX), Lie.toInt(player.posY), Lie.toInt(player.posZ) + 1);
                    shot.project();
                    shot.velZ = 524288;
                    shot.target = lockedTargets[i];
                    lockedTargets[i].locked = false;
                    MainCanvas.playSound(16, 1);
                }
            }
            for (int i = 0; i < lockedTargets.length; i++) {
                lockedTargets[i] = null;
            }
            lockCount = -10;
        }
        if (lockCount < 0) {
            lockCount++;
        }
    }

    /**
     * Side-mode player control for one tick. First stateTimer, magic start or the magic in
     * progress, then, only when no magic runs, movement by state: jump arcs, knockback bounces,
     * walking, guarding, the attack combo, jumping and dashing. Movement is applied last as
     * whole-pixel steps, clamped to the view and the ground depth.
     */
    private void updatePlayer() {
        if (player.stateTimer > 0) {
            player.stateTimer--;
        } else if (magicTimer == 0) {
            // Magic needs key bit 4096, the player on the ground, 10 points and not the last wave.
            // It starts a 30-tick sequence with a type 13 object crossing the screen and shows
            // text 79 as a story page, so play pauses in state 22 first.
            if (view.isKeyDown(4096) && player.posZ == 0 && magicPoints >= 10 && wave != actWaveCount - 1) {
                hudDirty = true;
                magicPoints -= 10;
                player.setState(14);
                magicTimer = 30;
                Lie dragon = freeObject();
                if (dragon != null) {
                    initChar(dragon, 13, 1);
                    dragon.setWorldPosition(cameraX - dragon.getWidth(), viewH, -viewH - groundTop / 2);
                    dragon.velX = MainCanvas.scale(983040);
                    dragon.facingRight = true;
                }
                showStory(new String[]{MainCanvas.getText(79)}, 1);
                MainCanvas.playSound(15, 1);
            }
        } else {
            Lie flame = freeObject();
            if (flame != null) {
                initChar(flame, 14, 2);
                flame.setWorldPosition(cameraX + randomRange(viewW), randomRange(fieldHeight), 0);
                flame.facingRight = true;
            }
            // The type 13 object moves by its own velX here, because magic freezes the normal
            // update.
            for (int i = 0; i < objects.length; i++) {
                if (objects[i].type == 13) {
                    objects[i].posX += objects[i].velX;
                }
            }
            if (--magicTimer == 0) {
                player.setState(0);
                for (int i = 0; i < enemyCount; i++) {
                    // When the timer ends, every enemy at least partly on screen is knocked out,
                    // except type 12.
                    if (enemies[i].type != 12 && 0 < enemies[i].screenX + enemies[i].getWidth()
                            && enemies[i].screenX < viewW) {
                        enemies[i].hp = 0;
                        enemies[i].setState(10);
                    }
                }
                for (int i = 0; i < objects.length; i++) {
                    if (objects[i].type == 13) {
                        objects[i].release();
                    }
                }
            }
        }
        if (magicTimer == 0) {
            guarding = false;
            int dx = 0;
            int dy = 0;
            // Attack states 2, 3, 4 and 7 allow no movement; they only latch a fresh attack press.
            if (player.state != 2 && player.state != 3 && player.state != 4 && player.state != 7) {
                if (player.state == 8) {
                    if (player.facingRight) {
                        dx = player.speed * 3;
                    } else {
                        dx = -player.speed * 3;
                    }
                } else if (player.state == 5) {
                    // jumping
                    player.velZ += GRAVITY;
                    player.posZ += player.velZ;
                    // posZ is negative in the air, so passing above 0 is the landing; the player
                    // is put back on the ground in state 0.
                    if (player.posZ > 0) {
                        player.posZ = 0;
                        player.setState(0);
                        attackHeld = 0;
                    } else {
                        if (!view.isKeyDown(4) && !view.isKeyDown(64)) {
                            if (view.isKeyDown(8) || view.isKeyDown(128)) {
                                dx = player.speed + 1;
                                player.facingRight = true;
                            }
                        } else {
                            dx = -player.speed;
                            player.facingRight = false;
                        }
                        if (view.isKeyDown(16)) {
                            attackHeld = 1;
                        }
                        // An attack press in the air turns the jump into state 6, carrying the
                        // current dx in velX as a whole-pixel speed.
                        if (attackHeld > 0) {
                            player.setState(6);
                            player.velX = dx;
                        }
                    }
                } else if (player.state == 6) {
                    attackHeld = 0;
                    dx = player.velX;
                    player.velZ += GRAVITY;
                    player.posZ += player.velZ;
                    if (player.posZ > 0) {
                        player.posZ = 0;
                        player.setState(0);
                    }
                } else if (player.state != 9) {
                    if (player.state == 10) {
                        // knocked back
                        dx = MainCanvas.scale(6);
                        if (player.facingRight) {
                            dx = -dx;
                        }
                        player.velZ += GRAVITY;
                        player.posZ += player.velZ;
                        if (player.posZ >= 0) {
                            player.velZ = -MainCanvas.scale(524288);
                            player.posZ = 0;
                            player.setState(11);
                            MainCanvas.playSound(20, 1);
                            bounced = 0;
                        }
                    } else if (player.state == 11) {
                        if (bounced == 0) {
                            dx = MainCanvas.scale(6);
                            if (player.facingRight) {
                                dx = -dx;
                            }
                            player.velZ += GRAVITY;
                            player.posZ += player.velZ;
                            if (player.posZ >= 0) {
                                // On the second landing a player with 0 hp goes to state 12 and
                                // stays down; otherwise it settles and gets up when stateTimer
                                // runs out.
                                if (player.hp == 0) {
                                    player.setState(12);
                                } else {
                                    player.posZ = 0;
                                    player.velZ = 0;
                                }
                                bounced = 1;
                            }
                        }
                        if (player.stateTimer == 0) {
                            player.delay = -10;
                            player.setState(0);
                        }
                    } else if (player.state != 12) {
                        player.setState(0);
                        if (view.isKeyDown(1)) {
                            dy = -player.speed;
                            player.setState(1);
                        } else if (view.isKeyDown(2)) {
                            // Walking down and right steps speed + 1, while up and left step
                            // speed.
                            dy = player.speed + 1;
                            player.setState(1);
                        }
                        if (view.isKeyDown(4)) {
                            dx = -player.speed;
                            player.facingRight = false;
                            player.setState(1);
                        } else if (view.isKeyDown(8)) {
                            dx = player.speed + 1;
                            player.facingRight = true;
                            player.setState(1);
                        }
                        // Guard keys stop all movement and reset the combo.
                        if (view.isKeyDown(256) || view.isKeyDown(512)) {
                            player.setState(0);
                            player.frame += player.frameStep;
                            player.frameStep = 1;
                            guarding = true;
                            dy = 0;
                            dx = 0;
                            player.comboStep = 0;
                            player.comboTimer = 0;
                        }
                        if (view.isKeyDown(16)) {
                            attackHeld = 1;
                        }
                        if (attackHeld > 0) {
                            // comboStep picks the attack; step 2 adds a shockwave, and step 3
                            // casts two magic objects facing opposite ways, limited by the two
                            // magicShots slots.
                            if (player.comboStep == 0) {
                                player.setState(2);
                            } else if (player.comboStep == 1) {
                                player.setState(3);
                            } else if (player.comboStep == 2) {
                                player.setState(4);
                                Lie shockwave = freeObject();
                                if (shockwave != null) {
                                    initChar(shockwave, 16, 2);
                                    shockwave.setWorldPosition(Lie.toInt(player.posX), Lie.toInt(player.posY),
                                            MainCanvas.scale(-20));
                                    shockwave.facingRight = true;
                                }
                            } else if (player.comboStep == 3) {
                                Lie rightMagic = freeObject();
                                if (rightMagic != null && magicShotCount < magicShots.length) {
                                    magicShots[magicShotCount++] = rightMagic;
                                    initChar(rightMagic, 17, 1);
                                    rightMagic.setWorldPosition(Lie.toInt(player.posX), Lie.toInt(player.posY),
                                            MainCanvas.scale(-15));
                                    rightMagic.facingRight = true;
                                }
                                Lie leftMagic = freeObject();
                                if (leftMagic != null && magicShotCount < magicShots.length) {
                                    magicShots[magicShotCount++] = leftMagic;
                                    initChar(leftMagic, 17, 1);
                                    leftMagic.setWorldPosition(Lie.toInt(player.posX), Lie.toInt(player.posY),
                                            MainCanvas.scale(-15));
                                    leftMagic.facingRight = false;
                                }
                                player.setState(7);
                                MainCanvas.playSound(19, 1);
                            }
                        } else {
                            // Three ticks in a row without an attack reset the combo.
                            if (player.comboTimer++ == 2) {
                                player.comboStep = 0;
                                player.comboTimer = 0;
                            }
                            if (!view.isKeyDown(32) && !view.isKeyDown(64) && !view.isKeyDown(128)) {
                                if (view.isKeyDown(8192)) {
                                    view.releaseKey(8192);
                                    player.setState(8);
                                }
                            } else {
                                // Any jump key starts state 5 with an upward velZ of
                                // scale(1048576), 16 << 16 before scaling; key bit 8192 alone
                                // starts a dash.
                                player.setState(5);
                                player.velZ = -MainCanvas.scale(1048576);
                            }
                        }
                    }
                }
            } else {
                attackHeld = 0;
                if (view.isKeyDown(16)) {
                    attackHeld = 1;
                }
            }
            // Adds dx one pixel at a time and writes back whole pixels, dropping the fractional
            // part of posX; x stays within cameraX..cameraX + viewW.
            if (dx < 0) {
                int x = Lie.toInt(player.posX);
                while (dx++ < 0) {
                    x--;
                }
                if (x < cameraX) {
                    x = cameraX;
                }
                player.posX = x << 16;
            } else if (dx > 0) {
                int x = Lie.toInt(player.posX);
                while (dx-- > 0) {
                    x++;
                }
                if (x > cameraX + viewW) {
                    x = cameraX + viewW;
                }
                player.posX = x << 16;
            }
            if (dy < 0) {
                int y = Lie.toInt(player.posY);
                while (dy++ < 0) {
                    y--;
                }
                if (y < 0) {
                    y = 0;
                }
                player.posY = y << 16;
            } else if (dy > 0) {
                int y = Lie.toInt(player.posY);
                while (dy-- > 0) {
                    y++;
                }
                if (y > fieldHeight) {
                    y = fieldHeight;
                }
                player.posY = y << 16;
            }
        }
    }

    /**
     * Credits the enemy's kill and gem values, drops it from lockedTargets by moving the last lock
     * into its place, releases it and swap-removes it from enemies. The caller must revisit the
     * same index, because the last enemy now sits there.
     */
    public static void removeEnemy(Lie obj) {
        kills += obj.killValue;
        gemsGained += obj.gemValue;
        for (int i = 0; i < enemyCount; i++) {
            if (enemies[i] == obj) {
                if (obj.locked) {
                    obj.locked = false;
                    for (int k = 0; k < lockedTargets.length; k++) {
                        if (lockedTargets[k] == obj) {
                            lockedTargets[k] = lockedTargets[--lockCount];
                            lockedTargets[lockCount] = null;
                        }
                    }
                }
                enemies[i].release();
                enemies[i] = enemies[--enemyCount];
                enemies[enemyCount] = null;
                return;
            }
        }
    }

    /**
     * Fires a side-mode bullet from the owner's front edge at height scale(-40), moving
     * horizontally at speed 18 in 16.16. Nothing is fired when the pool or the 12-shot list is
     * full.
     */
    public void fireEnemyShot(Lie owner) {
        Lie shot = freeObject();
        if (shot != null && enemyShotCount < enemyShots.length) {
            enemyShots[enemyShotCount++] = shot;
            initBullet(shot, owner.shotKind, owner.shotFrame, 1, 1, 1, 18);
            int y = Lie.toInt(owner.posY);
            if (owner.facingRight) {
                shot.setWorldPosition(cameraX + owner.screenX + owner.getWidth(), y, MainCanvas.scale(-40));
                shot.velX = shot.speed << 16;
                shot.facingRight = true;
            } else {
                shot.setWorldPosition(cameraX + owner.screenX, y, MainCanvas.scale(-40));
                shot.velX = -shot.speed << 16;
                shot.facingRight = false;
            }
            shot.velY = 0;
        }
    }

    /**
     * Fires a shot-mode bullet of type 31 + kind from the owner toward the player. Its speed is
     * twice the owner's zSpeed, and setMotion sets all three velocities along the heading and
     * pitch at half that speed.
     */
    public void fireAimedShot(Lie owner, int kind) {
        Lie shot = freeObject();
        if (shot != null && enemyShotCount < enemyShots.length) {
            enemyShots[enemyShotCount++] = shot;
            initShot(shot, 31 + kind, Integer.MAX_VALUE);
            shot.setStats(0, owner.attack, owner.zSpeed * 2, 0, 0);
            shot.setPosition(Lie.toInt(owner.posX), Lie.toInt(owner.posY), Lie.toInt(owner.posZ) + 1);
            shot.project();
            shot.velZ = -shot.speed << 16;
            shot.angle = getAngle(shot, player);
            shot.pitch = getPitch(shot, player, shot.angle);
            setMotion(shot, shot.angle, shot.pitch, shot.speed / 2);
        }
    }

    /**
     * Swap-removal like removeEnemy, with the same rule that the caller revisits the index.
     */
    public static void removeEnemyShot(Lie obj) {
        for (int i = 0; i < enemyShotCount; i++) {
            if (enemyShots[i] == obj) {
                enemyShots[i].release();
                enemyShots[i] = enemyShots[--enemyShotCount];
                enemyShots[enemyShotCount] = null;
                return;
            }
        }
    }

    public static void removeMagic(Lie obj) {
        for (int i = 0; i < magicShotCount; i++) {
            if (magicShots[i] == obj) {
                magicShots[i].release();
                magicShots[i] = magicShots[--magicShotCount];
                magicShots[magicShotCount] = null;
                return;
            }
        }
    }

    public static void removePlayerShot(Lie obj) {
        for (int i = 0; i < playerShotCount; i++) {
            if (playerShots[i] == obj) {
                playerShots[i].release();
                playerShots[i] = playerShots[--playerShotCount];
                playerShots[playerShotCount] = null;
                return;
            }
        }
    }

    /**
     * Returns null when the type's slot is not loaded.
     */
    public Lie getSpriteTemplate(int type) {
        return spriteTemplates[SPRITE_INDEX[type]];
    }

    /**
     * Loads the side-half templates and tiles for the current stage. groundTop and fieldHeight
     * follow from the tile height, so this must run before the player is placed.
     */
    public void loadSideSprites() throws Exception {
        loadingSprites = true;
        bgTiles = null;
        for (int i = 0; i < SIDE_SPRITES.length; i++) {
            loadSpriteTemplate(SIDE_SPRITES[i]);
        }
        loadSpriteTemplate(13);
        bgTiles = new Lie("bg" + bgIds[stage]).frames;
        groundTop = bgTiles[0].height;
        fieldHeight = viewH - groundTop;
        wayImage = new Sprite("way.png");
        this.healthBarImage = new Sprite("healthbar.png");
        loadingSprites = false;
    }

    /**
     * Loads the shot-half templates, ground strips and sky for the current stage; skyHeight
     * becomes the sky image height, which sets the horizon used by drawShotField.
     */
    public void loadShotSprites() throws Exception {
        loadingSprites = true;
        for (int i = 0; i < SHOT_SPRITES.length; i++) {
            loadSpriteTemplate(SHOT_SPRITES[i]);
        }
        groundStrips = new Lie("ground" + groundIds[stage]).frames;
        skyImage = new Sprite("sky" + groundIds[stage] + ".png");
        skyHeight = skyImage.height;
        for (int i = 24; i < 29; i++) {
            loadSpriteTemplate(i);
        }
        loadingSprites = false;
    }

    /**
     * Frees every pool object, the stage images and all templates, then asks for garbage
     * collection; the enemy and shot lists are not emptied here, and startStage clears their
     * counts itself.
     */
    public void releaseStage() {
        for (int i = 0; i < objects.length; i++) {
            objects[i].release();
        }
        groundStrips = null;
        skyImage = null;
        bgTiles = null;
        wayImage = null;
        this.healthBarImage = null;
        for (int i = 0; i < spriteTemplates.length; i++) {
            spriteTemplates[i] = null;
        }
        System.gc();
    }

    /**
     * Draws a fade as 8 vertical strips, each starting one step after the previous one and
     * complete after steps - 7 steps, so all are complete at step == steps. Alpha follows the
     * strip's filled fraction. Mode 1 moves the filled part to the right and shrinks it, so the
     * same steps clear the area. Example: width 240, steps 16, step 5: strips are 31 px, strip 0
     * is 17 px wide at alpha 139, and strips 5 to 7 are empty.
     */
    public static void drawFade(Graphics graphics, int x, int y, int width, int height, int color, int step, int steps,
            int mode) {
        int stripWidth = width / 8 + 1;
        int fullStep = steps - 7;
        for (int s = 0; s < 8; s++) {
            int progress = step - s;
            if (progress < 0) {
                progress = 0;
            }
            int partWidth;
            if (progress >= fullStep) {
                partWidth = stripWidth;
            } else {
                partWidth = stripWidth * progress / fullStep;
            }
            int offset;
            if (mode == 1) {
                offset = s * stripWidth + partWidth;
                partWidth = stripWidth - partWidth;
            } else {
                offset = s * stripWidth;
            }
            MainCanvas.setAlphaColor(graphics, 255 * partWidth / stripWidth << 24 | color);
            graphics.fillRect(x + offset, y, partWidth, height);
        }
    }

    /**
     * Builds the map entries and opens the map state with its banner. The last stage is available
     * once secretUnlocked is set; other stages up to unlockedStage; and the two extra entries once
     * gems reach their thresholds. reset, or no previous selection, puts the cursor on the newest
     * stage.
     */
    public void showStageMap(boolean reset) throws Exception {
        stageLabels = new String[stageNames.length + 2];
        stageAvailable = new boolean[stageNames.length + 2];
        for (int i = 0; i < stageNames.length; i++) {
            if (i == stageNames.length - 1 && secretUnlocked == 1) {
                stageLabels[i] = stageNames[i];
                stageAvailable[i] = true;
            } else if (i > unlockedStage) {
                stageLabels[i] = "   ? ? ?   ";
                stageAvailable[i] = false;
            } else {
                stageLabels[i] = stageNames[i];
                stageAvailable[i] = true;
            }
        }
        for (int i = 0; i < 2; i++) {
            if (gems < extraThresholds[i]) {
                stageLabels[stageNames.length + i] = "   ? ? ?   ";
                stageAvailable[stageNames.length + i] = false;
            } else {
                // An unlocked extra entry is labelled text 90 followed by its number, 1 or 2.
                stageLabels[stageNames.length + i] = MainCanvas.getText(90) + " " + (i + 1);
                stageAvailable[stageNames.length + i] = true;
            }
        }
        releaseStage();
        if (topImage == null) {
            topImage = new Sprite("map.png");
        }
        if (selectedStage == -1 || reset) {
            selectedStage = unlockedStage;
        }
        // The cursor is centred on the selected flag.
        cursorX = flagX[selectedStage] + (flagAnim.getWidth() - swordsImage.width) / 2;
        cursorY = flagY[selectedStage] + (flagAnim.getHeight() - swordsImage.height) / 2;
        view.clearKeys();
        menuOpen = false;
        fadeMode = 0;
        fadeStep = 0;
        bannerHold = 20;
        bannerActive = true;
        bannerState = 0;
        bannerFade = 0;
        MainCanvas.playMusic(0, 0);
        gameState = 20;
        loadScreen = false;
    }

    /**
     * Wraps each page to fit beside the portrait and switches to state 22. Layout for lineHeight
     * 14 and fontHeight 12: linesPerPage 34 / 14 = 2, lineGap (34 - 24) / 3 = 3, textMargin (34 -
     * 30 + 3) / 2 = 3.
     */
    public void showStory(String[] pages, int portrait) {
        storyPortrait = portrait;
        int boxHeight = 34;
        int portraitSpace = 44;
        linesPerPage = boxHeight / MainCanvas.lineHeight;
        lineGap = (boxHeight - linesPerPage * MainCanvas.fontHeight) / (linesPerPage + 1);
        textMargin = (boxHeight - linesPerPage * (MainCanvas.fontHeight + lineGap) + lineGap) / 2;
        int length = pages.length;
        storyLines = new String[length][];
        pageCounts = new byte[length];
        for (int p = 0; p < length; p++) {
            storyLines[p] = wrapText(pages[p], MainCanvas.canvasWidth - textMargin * 2 - portraitSpace, boldFont);
            // Screen pages per story page, rounded up: 5 lines at 2 per page give 3.
            pageCounts[p] = (byte) (storyLines[p].length / linesPerPage);
            if (storyLines[p].length % linesPerPage != 0) {
                pageCounts[p]++;
            }
        }
        pageIndex = 0;
        storyPage = 0;
        view.clearKeys();
        storyState = 0;
        menuOpen = false;
        redrawBackground = true;
        gameState = 22;
        if (playMode == 0 && portrait == 0) {
            MainCanvas.playSound(13, 1);
        }
    }

    /**
     * Handles the select key (key 0) and back key (key 1) for every menu. In a message box
     * (menuMode 1) messageCode decides first: 1 and 7 ask about upload, 6 waits for it, 2 returns
     * to the name form, 8 starts the story, 9 confirms a new game, 10 opens the map, 11 confirms
     * leaving a stage, 12 confirms exit and 13 closes a score table. Codes 11 and 13 set key to 1
     * to fall through to the back handling.
     */
    public void onMenuSelect(int index, String label, byte key) throws Exception {
        if (menuMode == 1) {
            if (messageCode == 1 || messageCode == 7) {
                if (key == 0) {
                    // Upload chosen: a waiting message is shown and the new entry is posted on a
                    // thread; onServerResponse decides what follows.
                    lastSubmitResult = 1;
                    showMessageBox(6, MainCanvas.getText(41), MainCanvas.getText(44), false);
                    enterMenuMode();
                    try {
                        postScore(webInAddress, 1, gameCode, portalCode, highScoreNames[0][newScoreIndex], "score",
                                "" + highScoreValues[0][newScoreIndex]);
                    } catch (Exception ex) {}
                } else if (key == 1) {
                    lastSubmitResult = 0;
                    showHighScoreTable((byte) 0, true);
                }
                return;
            }
            if (messageCode == 6) {
                // Backing out of the waiting message brings the upload prompt back.
                showMessageBox(7, MainCanvas.getText(41), MainCanvas.getText(42), false);
                setItemEnabled((byte) 0, true);
                setItemEnabled((byte) 1, true);
                enterMenuMode();
                return;
            }
            if (messageCode == 2) {
                view.setDisplay(nameForm);
                return;
            }
            if (messageCode == 8) {
                showStory(storyTexts[stage][playMode], storyPortraits[stage][playMode][0]);
                return;
            }
            if (messageCode == 9) {
                if (key == 0) {
                    // The current score is checked before the reset. If it makes the table, the
                    // name form opens and resetPending sends the later table confirm to the map.
                    releaseStage();
                    if (checkHighScore(score)) {
                        resetPending = true;
                        resetProgress();
                    } else {
                        resetProgress();
                        showStageMap(true);
                    }
                    return;
                }
            } else {
                if (messageCode == 10) {
                    showStageMap(false);
                    return;
                }
                if (messageCode == 11) {
                    if (key == 0) {
                        showStageMap(true);
                        return;
                    }
                    key = 1;
                } else if (messageCode == 13) {
                    if (resetPending) {
                        resetPending = false;
                        showStageMap(true);
                        return;
                    }
                    key = 1;
                } else if (messageCode == 12 && key == 0) {
                    view.exitGame();
                }
            }
        }
        if (key == 0) {
            if (menuMode == 0) {
                // Main menu entries are recognised by label against MENU_ITEMS, which keeps
                // actions right when entry 4 is missing.
                if (menuItems == mainMenu) {
                    if (label.equals(MENU_ITEMS[0])) {
                        // During play the first entry asks before leaving the stage; otherwise it
                        // opens the map.
                        if (gameState == 31) {
                            showMessageBox(11, label, MainCanvas.getText(18), false);
                            setItemEnabled((byte) 0, true);
                        } else {
                            showStageMap(true);
                        }
                        return;
                    }
                    if (label.equals(MENU_ITEMS[1])) {
                        // A fresh start with no progress skips the confirmation.
                        if (gems == 0 && clearCount == 0 && score == 0) {
                            resetProgress();
                            showStageMap(true);
                        } else {
                            showMessageBox(9, label, MainCanvas.getText(17), false);
                            setItemEnabled((byte) 0, true);
                        }
                    } else if (label.equals(MENU_ITEMS[2])) {
                        showDetailList(0, new String[]{MainCanvas.getText(54), MainCanvas.getText(21),
                                MainCanvas.getText(22), MainCanvas.getText(23), MainCanvas.getText(24),
                                MainCanvas.getText(25)},
                                new String[]{"" + score, "" + clearCount, "" + (level + 1), "" + gems,
                                        "" + (80 + level * 5), "" + magicPoints, "" + score});
                    } else if (label.equals(MENU_ITEMS[3])) {
                        submitScore((byte) 0);
                    } else if (label.equals(MENU_ITEMS[4])) {
                        submitScore((byte) 1);
                    } else if (label.equals(MENU_ITEMS[5])) {
                        showMenuList(MainCanvas.settingLabels, label, false);
                        for (int i = 0; i < MainCanvas.settingLabels.length; i++) {
                            // Every settings row is a toggle showing the current sound flag.
                            itemChecked[i] = true;
                            itemState[i] = MainCanvas.soundEnabled[i];
                        }
                        setItemEnabled((byte) 1, true);
                    } else if (label.equals(MENU_ITEMS[6])) {
                        showMessageBox(0, label, view.getAboutText(), false);
                    } else if (label.equals(MENU_ITEMS[7])) {
                        showMessageBox(0, label, MainCanvas.getText(27), false);
                    } else if (label.equals(MENU_ITEMS[8])) {
                        StringBuffer buffer = new StringBuffer(MainCanvas.getText(28));
                        buffer.append(' ');
                        // Text 28 followed by text 29 or 30 depending on optionFlag.
                        if (optionFlag == 1) {
                            buffer.append(MainCanvas.getText(29));
                        } else {
                            buffer.append(MainCanvas.getText(30));
                        }
                        showMessageBox(0, label, buffer.toString(), false);
                    } else if (label.equals(MENU_ITEMS[9])) {
                        showMessageBox(12, label, MainCanvas.getText(19), false);
                        setItemEnabled((byte) 0, true);
                    }
                } else {
                    if (menuItems != MainCanvas.settingLabels) {
                        // Any other list is treated as a stage list, where locked rows carry the "
                        // ? ? ?   " literal; the identity comparison matches because that literal
                        // is the same interned string.
                        if (label != "   ? ? ?   ") {
                            selectStage(index);
                        }
                        return;
                    }
                    settingsChanged = true;
                    if (itemChecked[index]) {
                        itemState[index] = !itemState[index];
                        MainCanvas.soundEnabled[index] = itemState[index];
                        // Row 0 also stops the music or, during play, restarts the track for the
                        // current wave and half.
                        if (index == 0) {
                            if (!itemState[0]) {
                                MainCanvas.stopMusic();
                            } else if (gameState == 31) {
                                if (wave == actWaveCount - 1) {
                                    MainCanvas.playMusic(3, 0);
                                } else {
                                    int music = 4 + stage * 2;
                                    if (playMode == 1) {
                                        music++;
                                    }
                                    MainCanvas.playMusic(music, 0);
                                }
                            }
                        }
                    }
                }
            }
        } else if (key == 1) {
            if (menuItems == mainMenu) {
                // Back from the main menu closes it and resumes whatever state is underneath.
                menuOpen = false;
                hudDirty = true;
            } else {
                if (menuItems == MainCanvas.settingLabels && settingsChanged) {
                    try {
                        // Settings are saved only if changed, one bit per sound flag in a single
                        // byte, the format loadBasic reads.
                        byte[] data = {0};
                        for (int i = 0; i < MainCanvas.soundEnabled.length; i++) {
                            if (MainCanvas.soundEnabled[i]) {
                                data[0] |= 1 << i;
                            }
                        }
                        MainCanvas.saveRecord("settings", data);
                    } catch (Exception ex) {}
                    settingsChanged = false;
                }
                if (stageNames != null && gameState == 31) {
                    showMenuList(mainMenu, stageNames[stage], true);
                } else {
                    showMenuList(mainMenu, null, true);
                }
                if (gameState == 31) {
                    setItemEnabled((byte) 1, true);
                } else if (gameState == 20) {
                    MainCanvas.stopMusic();
                }
            }
        }
    }

    /**
     * Stages start their side half after dropping the title and map images and showing the load
     * screen; the two extra entries only show their description message.
     */
    public void selectStage(int index) throws Exception {
        if (index < stageCount) {
            MainCanvas.stopMusic();
            MainCanvas.playSound(14, 1);
            logoImage = null;
            titleBg = null;
            splashImage = null;
            topImage = null;
            loadScreen = true;
            view.requestRepaint();
            playMode = 0;
            startStage(index);
            loadScreen = false;
        } else {
            showMessageBox(10, stageLabels[index], MainCanvas.getText(88 + index - stageCount), false);
            enterMenuMode();
        }
    }

    /**
     * Opens the menu overlay and clears keys, so the press that opened it is not taken as a menu
     * choice.
     */
    public void enterMenuMode() {
        menuOpen = true;
        view.clearKeys();
    }

    /**
     * Loads the shared menu and HUD images once; titleBg being null is the sign that the set is
     * missing.
     */
    public void loadMenuResources() throws Exception {
        if (titleBg == null) {
            arrowImage = new Lie("arrow");
            softLabelAnim = new Lie("softlabel");
            logoImage = new Sprite("logo.png");
            titleBg = new Sprite("title.png");
            dots = new Lie("dots");
            magicIcon = new Sprite("magic.png");
            portraits = new Lie("portrait").frames;
            portraitWidth = portraits[0].width;
            portraitHeight = portraits[0].height;
            splashImage = new Sprite("splash.png");
            panelImage = new Sprite("panel.png");
            portraitBg = new Sprite("portrait_bg.png");
            swordsImage = new Sprite("swords.png");
            flagAnim = new Lie("flag");
        }
    }

    /**
     * Sets whether the select key (0) or back key (1) works for the current menu.
     */
    public void setItemEnabled(byte idx, boolean enable) {
        menuItemEnabled[idx] = enable;
    }

    /**
     * Lays out a selectable list: rows fill the space between listTop and the soft labels. The row
     * count is kept odd, at least 1 and at most 5, recentred when capped, and reduced to the item
     * count when all items fit. Example: listHeight 150, fontHeight 12, lineHeight 16 give 150 /
     * 20 = 7 rows, itemGap (150 - 84) / 8 = 8 and spacing 20; capping to 5 moves listTop down 20
     * and makes listHeight 108. The select key is enabled and the back key disabled.
     */
    public void showMenuList(String[] itemLabels, String title, boolean hideList) throws Exception {
        listScrolls = false;
        this.hideList = hideList;
        if (titleBg != null && hideList) {
            listTop = 4 + titleBg.height;
        } else {
            listTop = MainCanvas.width / 4;
            listScrolls = true;
        }
        menuMode = 0;
        this.menuTitle = title;
        this.menuItems = itemLabels;
        int bottomMargin = MainCanvas.textHeight;
        if (softLabelAnim.getHeight() > MainCanvas.textHeight) {
            bottomMargin = softLabelAnim.getHeight();
        }
        bottomMargin++;
        listHeight = MainCanvas.height - listTop - bottomMargin;
        visibleItems = listHeight / (MainCanvas.fontHeight + (MainCanvas.lineHeight - MainCanvas.fontHeight) * 2);
        if (visibleItems % 2 == 0) {
            visibleItems--;
        }
        if (visibleItems <= 0) {
            visibleItems = 1;
        }
        itemGap = (listHeight - MainCanvas.fontHeight * visibleItems) / (visibleItems + 1);
        itemSpacing = MainCanvas.fontHeight + itemGap;
        if (visibleItems > 5) {
            listTop += (visibleItems - 5) / 2 * itemSpacing;
            listHeight = itemGap + itemSpacing * 5;
            visibleItems = 5;
        }
        if (this.menuItems.length <= visibleItems) {
            listScrolls = true;
            visibleItems = this.menuItems.length;
        }
        listHeight = visibleItems * itemSpacing + itemGap;
        menuItemEnabled[0] = true;
        menuItemEnabled[1] = false;
        itemChecked = new boolean[this.menuItems.length];
        itemState = new boolean[this.menuItems.length];
        menuCursor = 0;
        listFirstIndex = 0;
        flashTimer = 4;
        firstFrame = true;
        // During the logo phase the screen state is left alone so the intro still runs; otherwise
        // the list fades in again.
        if (screenState != 2) {
            screenState = 0;
        }
    }

    /**
     * Shows a message wrapped to the canvas width less 18 as a scrollable box. The back key is
     * enabled and the select key disabled, so callers that need select enable it afterwards.
     */
    public void showMessageBox(int messageCode, String title, String message, boolean hideList) {
        this.hideList = hideList;
        if (titleBg != null && hideList) {
            listTop = 4 + titleBg.height;
        } else {
            listTop = MainCanvas.width / 4;
        }
        this.messageCode = messageCode;
        this.menuTitle = title;
        menuItems = wrapText(message, MainCanvas.width - 18, boldFont);
        listHeight = MainCanvas.height - listTop - softLabelAnim.getHeight() - 1;
        visibleItems = listHeight / MainCanvas.lineHeight;
        itemGap = (listHeight - MainCanvas.fontHeight * visibleItems) / (visibleItems + 1);
        itemSpacing = MainCanvas.fontHeight + itemGap;
        if (visibleItems > menuItems.length) {
            visibleItems = menuItems.length;
        }
        listHeight = visibleItems * itemSpacing + itemGap;
        menuCursor = 0;
        listFirstIndex = 0;
        menuMode = 1;
        listScrolls = false;
        menuItemEnabled[0] = false;
        menuItemEnabled[1] = true;
        flashTimer = 4;
        firstFrame = true;
        screenState = 0;
    }

    /**
     * Shows a two-column list of labels and menuValues under title text 20, with the same
     * scrolling and key defaults as a message box.
     */
    public void showDetailList(int messageCode, String[] detailHeads, String[] detailValues) {
        listTop = MainCanvas.width / 4;
        this.messageCode = messageCode;
        hideList = false;
        menuTitle = MainCanvas.getText(20);
        this.menuItems = detailHeads;
        this.menuValues = detailValues;
        listHeight = MainCanvas.height - listTop - softLabelAnim.getHeight() - 1;
        visibleItems = listHeight / MainCanvas.lineHeight;
        itemGap = (listHeight - MainCanvas.fontHeight * visibleItems) / (visibleItems + 1);
        itemSpacing = MainCanvas.fontHeight + itemGap;
        if (visibleItems > this.menuItems.length) {
            visibleItems = this.menuItems.length;
        }
        listHeight = visibleItems * itemSpacing + itemGap;
        menuCursor = 0;
        listFirstIndex = 0;
        menuMode = 2;
        listScrolls = false;
        menuItemEnabled[0] = false;
        menuItemEnabled[1] = true;
        flashTimer = 4;
        firstFrame = true;
        screenState = 0;
    }

    /**
     * Advances the menu screens one tick. Nothing runs while the canvas is hidden. While any list
     * animation offset is nonzero it eases toward 0 and keys wait, so one key press moves one row
     * per finished animation.
     */
    public void updateMenuInput() throws Exception {
        if (!view.isShown()) {
            return;
        }
        introTimer += 50;
        if (screenState == 2) {
            // logo
            if (introTimer - autoPlayCounter >= 1500) {
                blinkTimer = 4;
                screenState = 3;
                logoImage = null;
                firstFrame = true;
            }
        } else if (screenState == 3) {
            // splash waiting for a key
            if (view.anyKeyPressed()) {
                screenState = 0;
                splashImage = null;
                itemBlinkPhase = false;
                firstFrame = true;
            } else if (--blinkTimer <= 0) {
                blinkTimer = 4;
                itemBlinkPhase = !itemBlinkPhase;
            }
        } else if (screenState == 0) {
            // The fade-in lasts flashTimer ticks (4 after a menu opens); firstFrame forces a full
            // repaint each tick meanwhile.
            flashTimer--;
            if (flashTimer <= 0) {
                screenState = 1;
            }
            firstFrame = true;
        } else {
            if (listOffsetX < 0) {
                listOffsetX += 4;
                if (listOffsetX > 0) {
                    listOffsetX = 0;
                }
                menuDirty = true;
            } else if (listOffsetX > 0) {
                listOffsetX -= 4;
                if (listOffsetX < 0) {
                    listOffsetX = 0;
                }
                menuDirty = true;
            }
            if (listOffsetY < 0) {
                listOffsetY += 4;
                if (listOffsetY > 0) {
                    listOffsetY = 0;
                }
                menuDirty = true;
            } else if (listOffsetY > 0) {
                listOffsetY -= 4;
                if (listOffsetY < 0) {
                    listOffsetY = 0;
                }
                menuDirty = true;
            } else if (listScrollDelta < 0) {
                listScrollDelta += 3;
                if (listScrollDelta > 0) {
                    listScrollDelta = 0;
                }
                menuDirty = true;
            } else if (listScrollDelta > 0) {
                listScrollDelta -= 3;
                if (listScrollDelta < 0) {
                    listScrollDelta = 0;
                }
                menuDirty = true;
            } else if (view.isKeyDown(2)) {
                // In a list the cursor wraps past the end. Paged lists move the window when the
                // cursor leaves it, or else slide the underline; the centred list always slides
                // all rows. listOffsetX starts the underline at half the width difference between
                // the old and new labels.
                if (menuMode == 0) {
                    int oldCursor = menuCursor;
                    menuCursor++;
                    if (menuCursor >= menuItems.length) {
                        listFirstIndex = 0;
                        menuCursor -= menuItems.length;
                    }
                    if (listScrolls) {
                        if (menuCursor >= listFirstIndex + visibleItems) {
                            listFirstIndex++;
                            listScrollDelta = itemSpacing;
                        } else {
                            listOffsetY = -itemSpacing;
                        }
                    } else {
                        listScrollDelta = itemSpacing;
                    }
                    int oldMeasure = boldFont.stringWidth(menuItems[oldCursor]);
                    listOffsetX = boldFont.stringWidth(menuItems[menuCursor]) - oldMeasure >> 1;
                    MainCanvas.playSound(14, 1);
                } else if (menuCursor + visibleItems < menuItems.length) {
                    listScrollDelta = itemSpacing;
                    menuCursor++;
                    listFirstIndex = menuCursor;
                }
                menuDirty = true;
            } else if (view.isKeyDown(1)) {
                if (menuMode == 0) {
                    int oldCursor = menuCursor;
                    menuCursor--;
                    if (menuCursor < 0) {
                        menuCursor += menuItems.length;
                        // Wrapping up to the last item shows the final window of rows.
                        listFirstIndex = menuItems.length - visibleItems;
                    }
                    if (listScrolls) {
                        if (menuCursor < listFirstIndex) {
                            listFirstIndex--;
                            listScrollDelta = -itemSpacing;
                        } else {
                            listOffsetY = itemSpacing;
                        }
                    } else {
                        listScrollDelta = -itemSpacing;
                    }
                    int oldMeasure = boldFont.stringWidth(menuItems[oldCursor]);
                    listOffsetX = boldFont.stringWidth(menuItems[menuCursor]) - oldMeasure >> 1;
                    MainCanvas.playSound(14, 1);
                } else if (menuCursor > 0) {
                    listScrollDelta = -itemSpacing;
                    menuCursor--;
                    listFirstIndex = menuCursor;
                }
                menuDirty = true;
            } else {
                // Key bit 16 or 1024 selects; key bit 2048 goes back. Either works only if
                // enabled, and keys are cleared so a held key fires once.
                if (view.isKeyDown(16) || view.isKeyDown(1024)) {
                    if (menuItemEnabled[0] && handleMenuInput) {
                        onMenuSelect(menuCursor, menuItems[menuCursor], (byte) 0);
                    }
                    view.clearKeys();
                    menuDirty = true;
                    return;
                }
                if (view.isKeyDown(2048)) {
                    if (menuItemEnabled[1] && handleMenuInput) {
                        onMenuSelect(menuCursor, null, (byte) 1);
                    }
                    view.clearKeys();
                    menuDirty = true;
                    return;
                }
            }
        }
        view.requestRepaint();
    }

    /**
     * Draws the menu screens. The splash and logo draw alone; otherwise the background and title
     * draw only on the first frame, and the list band is redrawn only when it is first shown or
     * dirty, which keeps the static parts from being repainted every tick.
     */
    public void paintMenu(Graphics g) {
        if (screenState == 3) {
            splashImage.draw(g, 0, 0);
            titleBg.draw(g, (MainCanvas.canvasWidth - titleBg.width) / 2, 2);
            if (itemBlinkPhase) {
                MainCanvas.drawText(g, MainCanvas.getText(58), viewW >> 1, screenHeight - 1, 33);
            }
            return;
        }
        if (screenState == 2) {
            g.setColor(0);
            g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
            int logoX = MainCanvas.halfWidth - logoImage.width / 2;
            int logoY = MainCanvas.halfHeight - logoImage.height / 2;
            logoImage.draw(g, logoX, logoY);
            return;
        }
        g.setFont(boldFont);
        if (firstFrame) {
            if (titleBg != null && hideList) {
                g.setColor(0);
                g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
            } else if (topImage != null) {
                topImage.draw(g, 0, 0);
            } else {
                g.setColor(3487029);
                g.fillRect(0, 0, MainCanvas.width, MainCanvas.height);
            }
            if (titleBg != null && hideList) {
                titleBg.draw(g, (MainCanvas.canvasWidth - titleBg.width) / 2, 2);
            } else if (menuTitle != null) {
                int titleY;
                if (menuMode == 2) {
                    titleY = listTop - MainCanvas.fontHeight - 2;
                    g.setColor(6644858);
                    g.fillRect(0, titleY - 2, screenWidth, MainCanvas.fontHeight + 4);
                } else {
                    titleY = (MainCanvas.height / 4 - MainCanvas.fontHeight) / 2;
                    g.setColor(4539717);
                }
                if (menuMode == 2) {
                    portraits[2].draw(g, 1, listTop - portraitHeight);
                    g.setColor(16777215);
                    MainCanvas.drawPlainText(g, menuTitle, MainCanvas.width + portraitWidth >> 1, titleY, 17, 0);
                } else {
                    MainCanvas.drawText(g, menuTitle, MainCanvas.width >> 1, titleY, 17, 0);
                }
            }
        }
        if (!firstFrame && !menuDirty) {
            return;
        }
        g.setColor(0);
        g.fillRect(0, listTop, MainCanvas.width, listHeight);
        if (titleBg == null || !hideList) {
            g.setColor(6644858);
            g.drawLine(0, listTop - 1, MainCanvas.width, listTop - 1);
            g.drawLine(0, listTop + listHeight, MainCanvas.width, listTop + listHeight);
        }
        g.setClip(0, listTop, MainCanvas.width, listHeight);
        int listBaseIdx;
        // The first row drawn is listFirstIndex for paged lists, the cursor minus half the rows
        // for the centred list, and the cursor itself for message boxes.
        if (menuMode == 0) {
            if (listScrolls) {
                listBaseIdx = this.listFirstIndex;
            } else {
                listBaseIdx = menuCursor - this.visibleItems / 2;
            }
        } else {
            listBaseIdx = menuCursor;
        }
        int itemY = listTop + itemGap;
        int drawCount = this.visibleItems;
        if (drawCount > menuItems.length) {
            drawCount = menuItems.length;
        }
        // While rows slide, one extra row is drawn; sliding down also starts one row higher.
        if (listScrollDelta < 0) {
            drawCount++;
        } else if (listScrollDelta > 0) {
            itemY -= itemSpacing;
            listBaseIdx--;
            drawCount++;
        }
        for (int i = 0; i < drawCount; i++) {
            int scrollOffsetY = listScrollDelta;
            int idx = i + listBaseIdx;
            // Indices wrap, so the centred list shows items from the other end around the cursor.
            if (idx < 0) {
                idx += menuItems.length;
            } else if (idx >= menuItems.length) {
                idx -= menuItems.length;
            }
            if (idx >= menuItems.length) {
                break;
            }
            paintMenuItem(g, menuItems[idx], MainCanvas.width / 2, itemY + scrollOffsetY, idx);
            if (menuMode == 0 && idx == menuCursor) {
                // underline the selected item on both sides
                int itemSize = boldFont.stringWidth(menuItems[idx]);
                if (itemChecked[i]) {
                    itemSize += boldFont.stringWidth(MainCanvas.getText(36));
                }
                // The underline runs from each edge to near the label, adjusted by listOffsetX so
                // it slides while the cursor moves.
                int lineWidth = (MainCanvas.width - itemSize) / 2 + listOffsetX - 10;
                int baseLineY = itemY + boldFont.getBaselinePosition() / 2 + listOffsetY;
                g.setColor(16777215);
                g.fillRect(5, baseLineY, lineWidth, 2);
                g.fillRect(MainCanvas.width - lineWidth - 5, baseLineY, lineWidth, 2);
            }
            itemY += itemSpacing;
        }
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
        // The centred list shows the hint text 31 on its first frame; the other kinds show arrows
        // when more rows exist above or below.
        if (menuMode == 0 && !listScrolls) {
            if (firstFrame && menuMode == 0) {
                g.setFont(plainFont);
                MainCanvas.drawText(g, MainCanvas.getText(31), MainCanvas.width / 2,
                        MainCanvas.height - MainCanvas.lineHeight, 17, flashTimer);
            }
        } else {
            int arrowX = MainCanvas.canvasWidth - arrowImage.getWidth() - 2;
            if (this.listFirstIndex > 0) {
                arrowImage.drawFrame(g, 0, arrowX, listTop + 1);
            }
            if (this.listFirstIndex + this.visibleItems < menuItems.length) {
                arrowImage.drawFrame(g, 1, arrowX, listTop + listHeight - arrowImage.getHeight() - 1);
            }
        }
        if (firstFrame) {
            if (menuItemEnabled[0]) {
                softLabelAnim.drawFrame(g, 1, 1, MainCanvas.height - softLabelAnim.getHeight() - 1);
            }
            if (menuItemEnabled[1]) {
                softLabelAnim.drawFrame(g, 0, MainCanvas.width - softLabelAnim.getWidth() - 1,
                        MainCanvas.height - softLabelAnim.getHeight() - 1);
            }
        }
        menuDirty = false;
        firstFrame = false;
    }

    /**
     * Draws one row with brightness from its distance to the cursor row, capped at one spacing,
     * plus a fade at the band edges, all shifted down by flashTimer. Example: itemSpacing 20 gives
     * a maximum of 40; the cursor row gets 40, other rows 20, and with flashTimer 2 the cursor row
     * gets 10.
     */
    public void paintMenuItem(Graphics g, String text, int x, int y, int idx) {
        int maxFlashTime = itemSpacing << 1;
        int distance = 0;
        if (menuMode == 0) {
            int startY = listTop + itemGap;
            int cursorRowY;
            if (listScrolls) {
                cursorRowY = startY + ((menuCursor - listFirstIndex) * itemSpacing + listOffsetY);
            } else {
                cursorRowY = startY + (visibleItems >> 1) * itemSpacing;
            }
            int abs = Math.abs(y - cursorRowY);
            if (abs > itemSpacing) {
                abs = itemSpacing;
            }
            distance += abs;
        }
        // fade items at the list edges
        if (y - (listTop + itemGap) < 0) {
            distance += (maxFlashTime - distance) * (listTop + itemGap - y) / itemSpacing;
        } else if (y + itemSpacing - (listTop + listHeight) > 0) {
            distance += (maxFlashTime - distance) * (y + itemSpacing - (listTop + listHeight)) / itemSpacing;
        }
        int fade = maxFlashTime - distance >> flashTimer;
        if (menuMode == 2) {
            MainCanvas.drawFadingText(g, text, 1, y, 20, maxFlashTime, fade);
            MainCanvas.drawFadingText(g, menuValues[idx], viewW - 2, y, 24, maxFlashTime, fade);
        } else {
            StringBuffer buf = new StringBuffer(text);
            // Toggle rows append text 35 or 36 for the current state.
            if (menuMode == 0 && itemChecked[idx]) {
                buf.append(" ");
                if (itemState[idx]) {
                    buf.append(MainCanvas.getText(35));
                } else {
                    buf.append(MainCanvas.getText(36));
                }
            }
            MainCanvas.drawFadingText(g, buf.toString(), x, y, 17, maxFlashTime, fade);
        }
    }

    /**
     * Application properties, when present, replace the game code, portal code, post URL and
     * upload switch. A malformed upload number stops the rest of the property reads, keeping the
     * values already set. Both tables start as ten "- - -" rows with 0, and the hiscore record
     * (ten int and UTF pairs, then the last player name) fills the local one as far as it reads.
     */
    public void loadHighScores() throws Exception {
        try {
            String gameCodeProperty = MainCanvas.midlet.getAppProperty("ProvisionX-Highscore-gameCode");
            if (gameCodeProperty != null) {
                gameCode = gameCodeProperty.trim();
            }
            String portalCodeProperty = MainCanvas.midlet.getAppProperty("ProvisionX-Highscore-portalCode");
            if (portalCodeProperty != null) {
                portalCode = portalCodeProperty.trim();
            }
            String urlProperty = MainCanvas.midlet.getAppProperty("ProvisionX-Highscore-Url");
            if (urlProperty != null) {
                webInAddress = urlProperty.trim();
            }
            String uploadProperty = MainCanvas.midlet.getAppProperty("ms-highscoreUpload");
            if (uploadProperty != null) {
                uploadEnabled = Integer.parseInt(uploadProperty.trim());
            }
        } catch (Exception ex) {}
        highScoreNames = new String[2][scoreCount];
        highScoreValues = new int[2][scoreCount];
        for (int i = 0; i < scoreCount; i++) {
            highScoreValues[0][i] = 0;
            highScoreNames[0][i] = emptyScoreText;
            highScoreValues[1][i] = 0;
            highScoreNames[1][i] = emptyScoreText;
        }
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(MainCanvas.getRecord(hiScoreId));
            DataInputStream dis = new DataInputStream(bytes);
            for (int i = 0; i < scoreCount; i++) {
                highScoreValues[0][i] = dis.readInt();
                highScoreNames[0][i] = dis.readUTF();
            }
            playerName = dis.readUTF();
            dis.close();
        } catch (Exception ex) {}
    }

    /**
     * Asks whether to upload the new entry; both keys are enabled, key 0 to upload and key 1 to
     * show the local table.
     */
    public void showNameEntry() {
        showMessageBox(1, MainCanvas.getText(41), MainCanvas.getText(42), false);
        setItemEnabled((byte) 0, true);
        setItemEnabled((byte) 1, true);
        enterMenuMode();
    }

    /**
     * Handles OK on the name form. An empty name shows message 2, whose select returns to the
     * form. Otherwise the name goes into the new slot, and the table and name are saved in the
     * layout loadHighScores reads. Then comes the upload prompt or the local table, and the canvas
     * is shown again.
     */
    public void commandAction(Command command, Displayable d) {
        if (command == okCommand) {
            try {
                playerName = nameField.getString().trim();
                if (playerName.length() <= 0) {
                    showMessageBox(2, MainCanvas.getText(38), MainCanvas.getText(40), false);
                    enterMenuMode();
                    view.setDisplay(view);
                    return;
                }
                nameForm = null;
                nameField = null;
                highScoreNames[0][newScoreIndex] = playerName;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                for (byte i = 0; i < scoreCount; i++) {
                    dos.writeInt(highScoreValues[0][i]);
                    dos.writeUTF(highScoreNames[0][i]);
                }
                dos.writeUTF(playerName);
                byte[] data = baos.toByteArray();
                dos.close();
                MainCanvas.saveRecord(hiScoreId, data);
            } catch (Exception ex) {}
            if (uploadEnabled == 1) {
                showNameEntry();
            } else {
                showHighScoreTable((byte) 0, true);
            }
            view.setDisplay(view);
            return;
        }
    }

    /**
     * Finds the first entry the value beats strictly, shifts the lower entries down (dropping the
     * tenth) and opens the name form for the new slot. Ties rank below existing entries: on a
     * board of 900, 500, 500, 200 a score of 500 goes to index 3. Returns false, changing nothing,
     * when the value beats no entry.
     */
    public boolean checkHighScore(int value) {
        for (byte i = 0; i < scoreCount; i++) {
            if (value > highScoreValues[0][i]) {
                // shift the rest of the board
                for (byte j = 9; j > i; j--) {
                    highScoreValues[0][j] = highScoreValues[0][j - 1];
                    highScoreNames[0][j] = highScoreNames[0][j - 1];
                }
                newScoreIndex = i;
                highScoreValues[0][i] = value;
                nameForm = new Form(MainCanvas.getText(38));
                String[] param = {"" + (i + 1), "" + value};
                nameField = new TextField(MainCanvas.getFormattedText(39, param), playerName, 10, TextField.ANY);
                nameForm.append(nameField);
                nameForm.addCommand(okCommand);
                nameForm.setCommandListener(this);
                view.setDisplay(nameForm);
                return true;
            }
        }
        return false;
    }

    /**
     * Kind 1 requests the online table by posting the last new entry with purpose 2; kind 0 shows
     * the local table.
     */
    public void submitScore(byte kind) {
        this.lastSubmitResult = kind;
        if (this.lastSubmitResult == 1) {
            showMessageBox(0, MainCanvas.getText(5), MainCanvas.getText(45), false);
            enterMenuMode();
            try {
                postScore(webInAddress, 2, gameCode, portalCode, highScoreNames[0][newScoreIndex], "score",
                        "" + highScoreValues[0][newScoreIndex]);
            } catch (Exception ex) {}
        } else {
            showHighScoreTable((byte) 0, false);
        }
    }

    /**
     * Shows ten rows of "rank. name - value" from table 0 (local) or 1 (online); enableBack allows
     * only the select key, which closes the table.
     */
    public void showHighScoreTable(byte table, boolean enableBack) {
        String baseText;
        if (table == 0) {
            baseText = MainCanvas.getText(4);
        } else {
            baseText = MainCanvas.getText(5);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < scoreCount; i++) {
            sb.append((i + 1) + ". " + highScoreNames[table][i] + " - " + highScoreValues[table][i] + '\n');
        }
        showMessageBox(13, baseText, sb.toString(), false);
        if (enableBack) {
            setItemEnabled((byte) 0, true);
            setItemEnabled((byte) 1, false);
        }
        enterMenuMode();
    }

    /**
     * Handles the server reply on the worker thread, holding the game's lock as update does, so the
     * menu is not rebuilt while a frame updates or draws it. The reply is a long, then a type int;
     * type 1 carries an int, a string, a count capped at 10, and name and numeric-string pairs for
     * the online table, which is then shown. Any other type, a parse failure or a failed request
     * falls back to a message chosen by purpose.
     */
    public synchronized void onServerResponse(int purpose, byte[] data) {
        try {
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            dis.readLong();
            switch (dis.readInt()) {
                case 1: {
                    dis.readInt();
                    dis.readUTF();
                    int received = dis.readInt();
                    if (received > scoreCount) {
                        received = scoreCount;
                    }
                    for (int i = 0; i < received; i++) {
                        highScoreNames[1][i] = dis.readUTF();
                        highScoreValues[1][i] = Integer.parseInt(dis.readUTF());
                    }
                    dis.close();
                    showHighScoreTable((byte) 1, true);
                    return;
                }
                default:
                    break;
            }
        } catch (Exception ex) {}
        if (purpose == 2) {
            showMessageBox(0, MainCanvas.getText(5), MainCanvas.getText(46), false);
            enterMenuMode();
        } else if (purpose == 1) {
            showMessageBox(7, MainCanvas.getText(41), MainCanvas.getText(42), false);
            setItemEnabled((byte) 0, true);
            setItemEnabled((byte) 1, true);
            enterMenuMode();
        }
    }

    /**
     * Builds the post body: int purpose, UTF portal code, UTF game code, then UTF key and value
     * pairs, whose start is stored in postBodyStart. The request runs on a new thread through
     * run(), so this returns at once; the fields hold the pending request, so one post should
     * finish before another starts.
     */
    public void postScore(String url, int purpose, String gameCode, String portalCode, String playerName,
            String scoreGroup, String score) throws Exception {
        this.postKind = purpose;
        this.postUrl = url;
        postBuffer = new ByteArrayOutputStream();
        postStream = new DataOutputStream(postBuffer);
        postStream.writeInt(purpose);
        postStream.writeUTF(portalCode);
        postStream.writeUTF(gameCode);
        postBodyStart = postBuffer.size();
        postStream.writeUTF("playerName");
        postStream.writeUTF(playerName);
        postStream.writeUTF("scoreGroup");
        postStream.writeUTF(scoreGroup);
        postStream.writeUTF("score");
        postStream.writeUTF(score);
        postStream.writeUTF("ap-returnScoreGroup");
        postStream.writeUTF(scoreGroup);
        new Thread(this).start();
    }

    /**
     * Sends the pending post on the worker thread and reads the whole reply into memory. Any
     * failure, including a status other than 200, leaves response null; onServerResponse is still
     * called afterwards with the purpose.
     */
    public void run() {
        byte[] response = null;
        HttpConnection connection = null;
        try {
            byte[] body = postBuffer.toByteArray();
            postBuffer.close();
            postStream.close();
            connection = (HttpConnection) Connector.open(postUrl);
            postUrl = null;
            // the part after the header is XOR-scrambled with the key
            if ("SCORE_KEY_PLACEHOLDER" != null && "SCORE_KEY_PLACEHOLDER".length() > 0) {
                byte[] key = "SCORE_KEY_PLACEHOLDER".getBytes();
                // The key is applied by absolute body position (pos % key.length), starting at
                // postBodyStart, so the header stays readable.
                for (int pos = this.postBodyStart; pos < body.length; pos++) {
                    body[pos] ^= key[pos % key.length];
                }
            }
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Length", Integer.toString(body.length));
            connection.setRequestProperty("Connection", "close");
            OutputStream output = connection.openOutputStream();
            output.write(body);
            output.flush();
            output.close();
            DataInputStream input = connection.openDataInputStream();
            int responseCode = connection.getResponseCode();
            if (responseCode != 200) {
                input.close();
                throw new Exception("" + responseCode);
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            int read;
            while ((read = input.read()) != -1) {
                buffer.write(read);
            }
            response = buffer.toByteArray();
            buffer.close();
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        onServerResponse(postKind, response);
    }

    /**
     * Greedy word wrap into lines no wider than maxWidth in the given font. Lines also break at
     * explicit newlines, and a single word wider than the limit is cut to the longest prefix that
     * fits. Expects a non-empty text, since nextWrapPos reads the character at the start position.
     * Example: "aa bb cc" with room for "aa bb" gives "aa bb" and "cc".
     */
    public static String[] wrapText(String text, int maxWidth, Font font) {
        Vector lines = new Vector();
        int begin = 0;
        int length = text.length();
        String currentString = null;
        do {
            int end = begin;
            int newLine = text.indexOf('\n', end);
            do {
                int previousEnd = end;
                String previousString = currentString;
                end = nextWrapPos(text, end);
                // A newline before the next break point ends the line there; the end++ below skips
                // the newline itself.
                if (newLine > -1 && newLine < end) {
                    end = newLine;
                }
                currentString = text.substring(begin, end).trim();
                if (font.stringWidth(currentString) > maxWidth) {
                    if (previousEnd == begin) {
                        // a single word that does not fit is cut
                        for (int cut = currentString.length() - 1; cut > 0; cut--) {
                            String cutString = currentString.substring(0, cut);
                            if (font.stringWidth(cutString) <= maxWidth) {
                                end = previousEnd + cut;
                                currentString = cutString;
                                break;
                            }
                        }
                        break;
                    }
                    // A word that pushes past the width is left for the next line, which restarts
                    // at the previous break point.
                    end = previousEnd;
                    currentString = previousString;
                    break;
                }
                if (end == newLine) {
                    end++;
                    break;
                }
            } while (end < length);
            lines.addElement(currentString);
            begin = end;
        } while (begin < length);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Returns the next break point after begin: just past the next space, the end of the string,
     * or earlier at a character isCjkChar accepts, which can break anywhere. The loop only moves
     * begin when the space found is at index 0.
     */
    private static int nextWrapPos(String str, int begin) {
        if (isCjkChar(str.charAt(begin))) {
            return begin + 1;
        }
        int end = 0;
        int space;
        while (true) {
            space = str.indexOf(' ', begin);
            if (space != 0) {
                break;
            }
            begin++;
        }
        end = space;
        if (end == -1) {
            end = str.length();
        } else {
            end++;
        }
        for (int i = begin + 1; i < end; i++) {
            if (isCjkChar(str.charAt(i))) {
                return i;
            }
        }
        return end;
    }

    /**
     * Characters in these ranges (0x2E80 to 0xABFF, 0xF900 to 0xFAFF, 0xFF00 to 0xFFDF) may start
     * or end a line on their own.
     */
    private static boolean isCjkChar(int ch) {
        return ch >= 11904 && ch < 44032 || ch >= 63744 && ch < 64256 || ch >= 65280 && ch < 65504;
    }
}
