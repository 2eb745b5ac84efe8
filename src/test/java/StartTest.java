/*
 * Samples pixels against colours taken from the image resources, and times the title-to-menu step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    /** The splash fades the logo in on black, the title shows the cover, and the menu follows 3 s later. */
    @Test
    public void splashTitleThenMenuAfterThreeSeconds() throws Exception {
        Game game = Game.start();
        int logo = Game.colour("/logo.png");
        game.waitFor("the logo on the splash", () -> game.state() == 0 && game.pixel(88, 94) == logo, 15000);
        assertEquals(0xff000000, game.pixel(5, 5));
        game.waitState(Game.STATE_TITLE, 15000);
        long title = System.currentTimeMillis();
        assertEquals(Game.colour("/fengmian.png"), game.pixel(5, 5));
        game.toMenu();
        long waited = System.currentTimeMillis() - title;
        // 2900 rather than 3000 leaves 100 ms for timing jitter.
        assertTrue("menu after " + waited + " ms", waited >= 2900);
        // The box is sampled two line heights plus 4 above the bottom of the 176×208 screen, 52 in
        // from the right; a lineHeight of 16 gives y 172.
        int box = game.i("lineHeight") * 2 + 4;
        game.waitFor("the menu box", () -> game.pixel(176 - 52, 208 - box) == 0xffedcf81, 5000);
        assertEquals(0, game.i("menuIndex"));
    }
}
