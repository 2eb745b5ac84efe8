import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StageEndTest {

    /** Waits for the stage's next elite and wears it down, so the eighth kill falls to the game's own shots. */
    private static void killAnElite(Game game) throws Exception {
        game.set("eliteKills", 7);
        game.waitFor("an elite", () -> game.monster(2) != -1, 30000);
        game.rows("monsters")[game.monster(2)][3] = 0;
        game.waitFor("the eighth elite kill", () -> game.is("bossWarning"), 20000);
    }

    /** Waits for the summary and checks the bonus of 20 per kill lands once; returns the play time it shows. */
    private static long summary(Game game) throws Exception {
        game.waitState(Game.STATE_SUMMARY, 60000);
        int total;
        int destroyed;
        while (true) {
            boolean pending = game.is("stageClearPending");
            total = game.i("totalScore");
            destroyed = game.i("destroyedCount");
            if (pending && game.is("stageClearPending")) {
                break;
            }
            assertTrue("the summary paint came first", pending);
        }
        int bonus = total + destroyed * 20;
        game.waitFor("the bonus", () -> !game.is("stageClearPending") && game.i("totalScore") == bonus, 5000);
        int tick = game.i("tick");
        game.waitFor("more summary frames", () -> game.i("tick") > tick + 2, 5000);
        assertEquals(bonus, game.i("totalScore"));
        assertTrue(destroyed > 0);
        return ((Long) game.get("stageStartTime")).longValue();
    }

    @Test
    public void eliteKillsEndOddStagesAndBringBossesOnEvenOnes() throws Exception {
        Game game = Game.start();
        game.toStage1();
        long stageStart = System.currentTimeMillis();

        // A pause is left out of the play time.
        game.press(Game.RIGHT_SOFT);
        game.waitState(Game.STATE_PAUSE, 5000);
        long paused = System.currentTimeMillis();
        Thread.sleep(2000);
        game.press(Game.LEFT_SOFT);
        long pause = System.currentTimeMillis() - paused;
        assertEquals(Game.STATE_GAME, game.state());

        // Stage 1 is odd: the eighth elite kill ends it after the warning.
        killAnElite(game);
        assertEquals(-1, game.monster(3));
        long shown = summary(game);
        long played = System.currentTimeMillis() - stageStart - pause;
        assertTrue("play time " + shown + " against " + played, shown <= played + 500 && shown >= played - 1500);

        // As if stages 2 to 5 were played: the summary leads on to Chapter 6.
        game.set("stageNumber", 5);
        game.waitState(Game.STATE_CHAPTER, 10000);
        assertEquals(6, game.i("stageNumber"));
        game.waitState(Game.STATE_GAME, 10000);
        assertEquals(6, game.map("level"));
        assertEquals(26, game.i("spawnCount"));

        // Stage 6 is even: the warning brings the Phantom boss, and its death leads to the summary.
        killAnElite(game);
        game.waitFor("the boss", () -> game.monster(3) != -1, 20000);
        int boss = game.monster(3);
        assertEquals(6, game.rows("monsters")[boss][2]);
        assertTrue(game.is("spawnsStopped"));
        game.rows("monsters")[boss][3] = 1;
        game.waitFor("the boss to die", () -> game.is("bossDying"), 20000);
        summary(game);

        // After stage 6, the closing screen; the left soft key ends the run.
        int main = Game.colour("/main.png");
        game.waitFor("the closing screen", () -> game.i("tick") > 30 && game.pixel(5, 5) == main, 10000);
        assertEquals(Game.STATE_SUMMARY, game.state());
        assertEquals(6, game.i("stageNumber"));
        game.press(Game.LEFT_SOFT);
        assertEquals(0, game.i("stageNumber"));
        assertTrue(game.state() == Game.STATE_MENU || game.state() == Game.STATE_NAME);
    }
}
