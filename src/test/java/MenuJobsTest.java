import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuJobsTest extends Emulator {

    @BeforeClass
    public static void startProgram() throws Exception {
        start(false);
    }

    @Test
    public void startShowsTheSplashThenTheMainMenu() throws Exception {
        waitFor(() -> game.screenState == 3, 5000);
        press(FIRE);
        waitFor(() -> game.screenState == 1, 3000);
        assertEquals(MainCanvas.getText(2), game.menuItems[0]);
        assertEquals(10, game.menuItems.length);
    }
}
