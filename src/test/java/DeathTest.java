import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DeathTest {

    /** Worn down to 5 health, the player dies on the hurt tile. */
    private static void dieOnTheHurtStrip(Game game) throws Exception {
        game.player()[3] = 5;
        game.steerOntoHurtStrip();
        game.waitFor("the death", () -> game.is("dying") || game.state() == Game.STATE_GAME_OVER, 10000);
    }

    @Test
    public void respawnGameOverAndContinues() throws Exception {
        Game game = Game.start();
        game.toStage1();

        // With a life left the player comes back with one fewer, full health and three bombs.
        game.set("lives", 1);
        dieOnTheHurtStrip(game);
        game.waitFor("the respawn", () -> !game.is("dying") && game.i("lives") == 0, 10000);
        assertEquals(100, game.player()[3]);
        assertEquals(3, game.i("bombCount"));
        assertEquals(Game.STATE_GAME, game.state());

        // With none, game over; continuing restarts the stage and counts the continue in the score.
        dieOnTheHurtStrip(game);
        game.waitState(Game.STATE_GAME_OVER, 5000);
        int main = Game.colour("/main.png");
        game.waitFor("the game-over screen", () -> game.pixel(5, 5) == main, 5000);
        assertTrue(game.is("continueYes"));
        int score = game.i("totalScore");
        assertEquals(0, score % 10);
        game.press(Game.LEFT_SOFT);
        assertEquals(Game.STATE_GAME, game.state());
        assertEquals(score + 1, game.i("totalScore"));
        assertEquals(2, game.i("lives"));
        assertEquals(1, game.i("stageNumber"));
        assertEquals(1024 - 208, game.map("scrollY"));

        // After three continues none is offered: any key ends the run.
        game.set("totalScore", 3);
        game.set("lives", 0);
        dieOnTheHurtStrip(game);
        game.waitState(Game.STATE_GAME_OVER, 5000);
        game.press(Game.LEFT_SOFT);
        assertEquals(0, game.i("stageNumber"));
        assertTrue(game.state() == Game.STATE_MENU || game.state() == Game.STATE_NAME);
    }
}
