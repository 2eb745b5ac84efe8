/*
 * Presses the left soft key as soon as the title shows and expects the menu within 2.5 s, well
 * under the title's usual 3 s wait.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleSkipTest {

    @Test
    public void leftSoftKeyOnTheTitleOpensTheMenuAtOnce() throws Exception {
        Game game = Game.start();
        game.waitState(Game.STATE_TITLE, 15000);
        long title = System.currentTimeMillis();
        game.press(Game.LEFT_SOFT);
        game.toMenu();
        long waited = System.currentTimeMillis() - title;
        assertTrue("menu after " + waited + " ms", waited < 2500);
    }
}
