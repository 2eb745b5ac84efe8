/*
 * Toggles Sound and Shooting on the Option page and checks that record 6 changes only when the
 * page is left. A restarted MIDlet must then read both flags back off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionTest {

    /** Sound and Shooting toggle, the right soft key saves record 6, and the next start reads them back. */
    @Test
    public void togglesAreSavedAndReadBackOnTheNextStart() throws Exception {
        Game game = Game.start();
        game.openPage(2, 2);
        // Key code 52 turns off Sound on the selected row and leaves auto-fire on.
        game.press(52);
        assertFalse(game.is("soundOn"));
        assertTrue(game.is("autoFire"));
        game.press(Game.DOWN);
        assertTrue(game.is("shootingRowSelected"));
        game.press(Game.RIGHT);
        assertFalse(game.is("autoFire"));
        // Record 6 keeps the old flags, sound then auto-fire, until the right soft key saves the
        // page.
        assertArrayEquals(new byte[] { 1, 1 }, Game.record(6));
        game.press(Game.RIGHT_SOFT);
        assertEquals(0, game.i("menuPage"));
        assertArrayEquals(new byte[] { 0, 0 }, Game.record(6));

        // Three ups from Option (2) wrap to Quit (5). The restart keeps the in-memory record store
        // that records the quit.
        game.press(Game.UP);
        game.press(Game.UP);
        game.press(Game.UP);
        assertEquals(5, game.i("menuIndex"));
        game.press(Game.LEFT_SOFT);
        game.waitFor("the MIDlet to end", game::ended, 10000);

        Game next = Game.restart();
        next.toMenu();
        assertFalse(next.is("soundOn"));
        assertFalse(next.is("autoFire"));
    }
}
