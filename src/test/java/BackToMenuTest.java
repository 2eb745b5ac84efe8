import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BackToMenuTest {

    /** The left soft key in play abandons the game for the menu, from where a new game starts. */
    @Test
    public void leftSoftKeyInPlayReturnsToTheMenu() throws Exception {
        Game game = Game.start();
        game.toStage1();
        game.waitFor("a score", () -> game.i("totalScore") > 0, 30000);
        game.press(Game.LEFT_SOFT);
        assertEquals(Game.STATE_MENU, game.state());
        assertEquals(0, game.i("menuPage"));
        assertEquals(0, game.i("menuIndex"));
        assertEquals(0, game.i("stageNumber"));
        assertEquals(0, game.i("totalScore"));
        int cover = Game.colour("/fengmian.png");
        game.waitFor("the cover", () -> game.pixel(5, 5) == cover, 5000);

        game.startFight();
        assertEquals(0, game.i("stageNumber"));
    }
}
