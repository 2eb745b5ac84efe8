import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {

    /** Down (7 or the arrow) and up (1 or the arrow) step through the six items and wrap at both ends. */
    @Test
    public void upAndDownWrapThroughTheSixItems() throws Exception {
        Game game = Game.start();
        game.toMenu();
        String[] items = (String[]) game.get("menuItems");
        assertEquals("Start Hi-Score Option Help About Quit", String.join(" ", items));
        for (int step = 1; step <= 6; step++) {
            game.press(step % 2 == 0 ? 55 : Game.DOWN);
            assertEquals(step % 6, game.i("menuIndex"));
        }
        game.press(Game.UP);
        assertEquals(5, game.i("menuIndex"));
        game.press(49);
        assertEquals(4, game.i("menuIndex"));
        game.press(55);
        game.press(55);
        assertEquals(0, game.i("menuIndex"));
        assertEquals(Game.STATE_MENU, game.state());
        assertEquals(0, game.i("menuPage"));
    }
}
