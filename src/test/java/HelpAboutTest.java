/*
 * Opens Help (menu item 3) and About (item 4) and checks each through canvas fields and sampled
 * screen pixels, then returns to the menu from both.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpAboutTest {

    private static final int ARROW = 0xff915d39;

    /** Help scrolls between 0 and -490 with arrows for the text left; About draws its page; both go back. */
    @Test
    public void helpScrollsWithinItsTextAndAboutDrawsItsPage() throws Exception {
        Game game = Game.start();
        game.openPage(3, 3);
        assertEquals(0, game.i("textOffset"));
        // The down arrow at y 203 and the up arrow at y 7 are told apart by colour at x 88, and at
        // offset 0 only the down arrow may show.
        game.waitFor("the down arrow", () -> game.pixel(88, 203) == ARROW && game.pixel(88, 7) != ARROW, 5000);

        // The 1000 ms minimum keeps down held after -490 is reached, so the assert below checks
        // the offset stays clamped there.
        game.hold(Game.DOWN, () -> game.i("textOffset") == -490, 1000);
        assertEquals(-490, game.i("textOffset"));
        game.waitFor("only the up arrow", () -> game.pixel(88, 203) != ARROW && game.pixel(88, 7) == ARROW, 5000);
        game.hold(Game.UP, () -> game.i("textOffset") == 0, 1000);
        assertEquals(0, game.i("textOffset"));

        game.press(Game.RIGHT_SOFT);
        assertEquals(0, game.i("menuPage"));
        // The menu cursor is still on Help, so one step down selects About, page 5.
        game.press(Game.DOWN);
        game.press(Game.LEFT_SOFT);
        game.waitFor("the About page", () -> game.i("menuPage") == 5, 5000);
        int logo = Game.colour("/logo.png");
        game.waitFor("the logo strip on black", () -> game.pixel(88, 108) == logo && game.pixel(5, 5) == 0xff000000, 5000);
        game.press(Game.RIGHT_SOFT);
        assertEquals(0, game.i("menuPage"));
        assertEquals(Game.STATE_MENU, game.state());
    }
}
