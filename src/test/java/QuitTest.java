/*
 * From the menu, moving up then pressing the left soft key must end the MIDlet within 10 s.
 */
import org.junit.Test;

public class QuitTest {

    @Test
    public void quitOnTheMenuEndsTheMIDlet() throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.press(Game.UP);
        game.press(Game.LEFT_SOFT);
        game.waitFor("the MIDlet to end", game::ended, 10000);
    }
}
