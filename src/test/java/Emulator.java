import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;

import org.microemu.app.Headless;

/**
 * Starts the program once per test JVM in the emulator, headless, as the start command does, and
 * plays it as a player would: keys go to MainCanvas.keyPressed and keyReleased with key codes.
 */
public class Emulator {

    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static Game game;
    static MainCanvas canvas;
    static int port;
    static Process server;

    /** Starts the program once, with the score server stand-in on a free port when asked. */
    static synchronized void start(boolean withServer) throws Exception {
        if (game != null) {
            return;
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        if (withServer) {
            startServer();
        }
        File jad = new File("target/test.jad");
        try (FileWriter out = new FileWriter(jad)) {
            out.write("MIDlet-1: Game,,MainMidlet\nMIDlet-Name: Game\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n"
                    + "ProvisionX-Highscore-Url: http://127.0.0.1:" + port + "/\n");
        }
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(), "MainMidlet"});
        waitFor(() -> Game.view != null && Game.view.game != null && Game.view.game.menuOpen, 20000);
        canvas = Game.view;
        game = canvas.game;
    }

    static void startServer() throws Exception {
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "" + port)
                .redirectErrorStream(true).start();
        int first = server.getInputStream().read();
        if (first < 0) {
            throw new IllegalStateException("the score server did not start");
        }
    }

    static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out in " + describe());
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key, held for three ticks. */
    static void press(int keyCode) throws Exception {
        hold(keyCode, 250);
    }

    static void hold(int keyCode, long millis) throws Exception {
        waitFor(() -> canvas.keyState == 0, 2000);
        canvas.keyPressed(keyCode);
        Thread.sleep(millis);
        canvas.keyReleased(keyCode);
        Thread.sleep(100);
    }

    /** Moves the menu cursor to the entry with this text id and selects it. */
    static void choose(int textId) throws Exception {
        String label = MainCanvas.getText(textId);
        for (int i = 0; i < 12 && !label.equals(game.menuItems[game.menuCursor]); i++) {
            menuPress(DOWN);
        }
        menuPress(FIRE);
    }

    /** Presses a key once the open menu has faded in and stopped moving. */
    static void menuPress(int keyCode) throws Exception {
        waitFor(() -> game.menuOpen && game.screenState == 1 && game.listScrollDelta == 0 && game.listOffsetY == 0
                && game.listOffsetX == 0, 3000);
        press(keyCode);
    }

    static Object get(String name) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    static void set(String name, Object value) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(game, value);
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = Game.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(game, args);
    }

    /** Fights the side half as a player would: lines up with the nearest enemy, faces it, attacks. */
    static void fightSideHalf(long millis, Condition until) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!until.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the fight took too long");
            }
            Lie player = Game.player;
            Lie target = null;
            for (int i = 0; i < Game.enemyCount; i++) {
                Lie enemy = Game.enemies[i];
                if (enemy != null && (target == null || Math.abs(enemy.posX - player.posX) < Math.abs(target.posX - player.posX))) {
                    target = enemy;
                }
            }
            if (target == null) {
                Thread.sleep(50);
                continue;
            }
            int dx = Lie.toInt(target.posX) - Lie.toInt(player.posX);
            int dy = Lie.toInt(target.posY) - Lie.toInt(player.posY);
            if (Math.abs(dy) > 6) {
                hold(dy < 0 ? UP : DOWN, 90);
            } else if (Math.abs(dx) > 34 || (dx > 0) != player.facingRight) {
                hold(dx > 0 ? RIGHT : LEFT, 90);
            } else {
                hold(FIRE, 90);
            }
        }
    }

    /** Reads the story pages shown now to their end, a key for each page once it has faded in. */
    static void readStory() throws Exception {
        waitFor(() -> getInt("gameState") == 22, 2000);
        while (true) {
            waitFor(() -> game.storyState == 2 || getInt("gameState") != 22, 3000);
            if (getInt("gameState") != 22) {
                return;
            }
            press(FIRE);
        }
    }

    /** Types a name into the name form and confirms it with its OK command. */
    static void enterName(String name) throws Exception {
        game.nameField.setString(name);
        game.commandAction((javax.microedition.lcdui.Command) get("okCommand"), game.nameForm);
    }

    /**
     * Leaves the program and starts it again in the same emulator: the old game loop ends, the
     * progress and settings held in memory are set to what a fresh start has, and the MIDlet
     * starts a new canvas and game, which read the records.
     */
    static void restart() throws Exception {
        MainMidlet midlet = MainCanvas.midlet;
        Field running = MainCanvas.class.getDeclaredField("running");
        running.setAccessible(true);
        MainCanvas.midlet = null;
        running.set(canvas, false);
        Thread.sleep(300);
        for (String name : new String[] {"score", "gems", "magicPoints", "unlockedStage", "clearCount", "level"}) {
            set(name, 0);
        }
        MainCanvas.soundEnabled[0] = !MainCanvas.soundEnabled[0];
        MainMidlet.started = false;
        MainCanvas old = canvas;
        midlet.startApp();
        waitFor(() -> Game.view != old && Game.view.game != null && Game.view.game.menuOpen, 20000);
        canvas = Game.view;
        game = canvas.game;
    }

    /** What the game is showing, for a failure message. */
    static String describe() throws Exception {
        return game == null ? "start" : "gameState " + get("gameState") + ", menuOpen " + game.menuOpen + ", message "
                + game.messageCode + ", screenState " + game.screenState + ", banner " + game.bannerActive + ", keys "
                + canvas.keyState + ", shown " + canvas.isShown();
    }
}
