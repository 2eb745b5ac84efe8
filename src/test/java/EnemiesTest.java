import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EnemiesTest {

    private static final int RED = 0xffff0000;

    /** Puts an item of the given type over the player, as a drop would, for collectItems to pick up. */
    private static void dropOnPlayer(Game game, int type) throws Exception {
        int[][] items = game.rows("items");
        int[] player = game.player();
        for (int[] item : items) {
            if (item[3] == -1) {
                item[0] = (player[0] + 3) * 10;
                item[1] = (player[1] + 3) * 10;
                item[2] = type;
                item[4] = item[5] = item[8] = 0;
                item[6] = item[7] = 12;
                item[3] = 1;
                game.waitFor("the pickup", () -> item[3] == -1, 5000);
                return;
            }
        }
    }

    @Test
    public void wavesShotsHurtTilesAndItems() throws Exception {
        Game game = Game.start();
        game.toStage1();

        // Touching the stage's hurt tile costs 10 health, as the bar shows.
        game.waitFor("the full health bar", () -> game.pixel(119, 4) == RED, 3000);
        game.steerOntoHurtStrip();
        game.hold(Game.UP, () -> game.player()[1] <= 160, 0);
        game.waitFor("the hurt tile", () -> game.player()[3] < 100, 5000);
        assertEquals(90, game.player()[3]);
        assertTrue(game.is("invincible"));
        game.waitFor("the shorter health bar", () -> game.pixel(119, 4) != RED && game.pixel(100, 4) == RED, 3000);
        game.hold(54, () -> game.player()[0] >= 79, 0);

        // The first wave comes from the table.
        byte[][] table = (byte[][]) game.get("spawnTable");
        assertTrue(table[0][3] < table[0][4]);

        // A shot takes its damage once, and again when the monster's element differs from the
        // player's and neither is neutral (15). A kill adds the monster's score.
        int[][] monsters = game.rows("monsters");
        int[] health = new int[monsters.length];
        boolean[] alive = new boolean[monsters.length];
        boolean crossHit = false;
        boolean singleHit = false;
        int kills = 0;
        int score = game.i("totalScore");
        long end = System.currentTimeMillis() + 40000;
        while (!(crossHit && singleHit && kills > 0)) {
            assertTrue("hits seen: cross " + crossHit + ", single " + singleHit + ", kills " + kills, System.currentTimeMillis() < end);
            int killed = 0;
            for (int m = 0; m < monsters.length; m++) {
                int[] monster = monsters[m];
                boolean live = monster[4] != -1;
                if (alive[m] && monster[3] < health[m]) {
                    int damage = health[m] - monster[3];
                    if (monster[18] != 13 && monster[18] != 15) {
                        assertEquals("damage " + damage + " to element " + monster[18], 0, damage % 50);
                        crossHit = true;
                    } else if (damage % 50 == 25) {
                        singleHit = true;
                    }
                    if (!live) {
                        killed += monster[19];
                        kills++;
                    }
                }
                alive[m] = live;
                health[m] = monster[3];
            }
            int now = game.i("totalScore");
            assertTrue("score " + score + " to " + now + " for kills worth " + killed, now - score >= killed);
            score = now;
            Thread.sleep(2);
        }

        // An item does its effect: a shield (which also keeps hits off the shot power below), more
        // shot power, and at the top of the shot power 100 points instead.
        dropOnPlayer(game, 1);
        game.waitFor("the shield", () -> game.is("shielded") && game.i("shieldDuration") == 100, 2000);

        // Bombs and lives stop at 9, the HUD's last digit.
        for (int n = 0; n < 8; n++) {
            dropOnPlayer(game, 5);
            dropOnPlayer(game, 6);
        }
        assertEquals(9, game.i("bombCount"));
        assertEquals(9, game.i("lives"));
        while (game.i("shotPower") < 3) {
            int power = game.i("shotPower");
            dropOnPlayer(game, 2);
            game.waitFor("more shot power", () -> game.i("shotPower") == power + 1, 2000);
        }
        int before = game.i("totalScore");
        dropOnPlayer(game, 2);
        game.waitFor("100 points", () -> game.i("totalScore") >= before + 100, 2000);
        assertEquals(3, game.i("shotPower"));
        assertNotEquals(0, game.i("missionScore"));
    }
}
