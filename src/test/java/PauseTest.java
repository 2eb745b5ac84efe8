/*
 * Pauses the stage-0 fight three times, once for each pause entry: Resume (cursor 1), Menu (2) and
 * Quit (3). While paused, a boss row copied before a one-second sleep must be unchanged. After
 * Resume, pauseStart must hold about the wall time spent paused.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {

    /** The right soft key pauses play; Resume goes on without counting the pause, Menu leaves, Quit ends the MIDlet. */
    @Test
    public void resumeMenuAndQuitFromThePause() throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.startFight();
        // Waits until the boss's y passes 0, so a change of position can be seen on screen.
        game.waitFor("the boss on screen", () -> game.monster(3) != -1 && game.rows("monsters")[game.monster(3)][1] > 0, 10000);

        game.press(Game.RIGHT_SOFT);
        game.waitState(Game.STATE_PAUSE, 5000);
        long paused = System.currentTimeMillis();
        assertEquals(1, game.i("pauseCursor"));
        int main = Game.colour("/main.png");
        game.waitFor("the pause screen", () -> game.pixel(5, 5) == main, 5000);
        int[] boss = game.rows("monsters")[game.monster(3)].clone();
        Thread.sleep(1000);
        assertArrayEquals("the boss stands still", boss, game.rows("monsters")[game.monster(3)]);

        game.press(Game.LEFT_SOFT);
        // Measured from the pause screen appearing to after the resume press, so the 500 ms
        // tolerance covers the polling gaps at both ends.
        long pause = System.currentTimeMillis() - paused;
        assertEquals(Game.STATE_GAME, game.state());
        long counted = ((Long) game.get("pauseStart")).longValue();
        assertTrue("pause " + counted + " against " + pause, Math.abs(counted - pause) < 500);
        // A change in either coordinate shows monsters are being updated again.
        game.waitFor("the boss to move again", () -> game.rows("monsters")[game.monster(3)][0] != boss[0]
                || game.rows("monsters")[game.monster(3)][1] != boss[1], 5000);

        game.press(Game.RIGHT_SOFT);
        game.waitState(Game.STATE_PAUSE, 5000);
        game.press(Game.DOWN);
        assertEquals(2, game.i("pauseCursor"));
        game.press(Game.LEFT_SOFT);
        assertEquals(Game.STATE_MENU, game.state());
        assertEquals(0, game.i("menuPage"));

        game.startFight();
        game.press(Game.RIGHT_SOFT);
        game.waitState(Game.STATE_PAUSE, 5000);
        // Up from Resume wraps to Quit, cursor 3, whose confirmation ends the MIDlet.
        game.press(Game.UP);
        assertEquals(3, game.i("pauseCursor"));
        game.press(Game.LEFT_SOFT);
        game.waitFor("the MIDlet to end", game::ended, 10000);
    }
}
