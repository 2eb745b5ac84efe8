import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorScreenTest {

    /** A corrupt option record makes the game loop throw: the error screen shows, and key 0 ends the MIDlet. */
    @Test
    public void anExceptionInTheLoopShowsTheErrorScreenUntilKeyZero() throws Exception {
        Game game = Game.start();
        game.openPage(2, 2);
        game.set("optionBytes", null);
        game.key("keyPressed", 52);
        game.waitState(Game.STATE_ERROR, 5000);
        game.key("keyReleased", 52);
        assertTrue(((String) game.get("errorText")).contains("NullPointerException"));
        game.waitFor("the red error text", () -> {
            for (int x = 0; x < 60; x++) {
                for (int y = 20; y < 40; y++) {
                    if (game.pixel(x, y) == 0xffff0000) {
                        return true;
                    }
                }
            }
            return false;
        }, 5000);
        Thread.sleep(3000);
        assertEquals(Game.STATE_ERROR, game.state());
        // The loop is stopped, so the key goes straight to the canvas.
        game.key("keyPressed", 48);
        game.waitFor("the MIDlet to end", game::ended, 10000);
    }
}
