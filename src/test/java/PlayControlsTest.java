import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayControlsTest {

    /** Straight shots in flight, not homing (image 100) nor ring shots (column 7 from 100). */
    private static int straightShots(Game game) throws Exception {
        int count = 0;
        for (int[] shot : game.rows("playerShots")) {
            if (shot[2] != -1 && shot[3] != 100 && shot[7] == -1) {
                count++;
            }
        }
        return count;
    }

    private static int ringShots(Game game) throws Exception {
        int count = 0;
        for (int[] shot : game.rows("playerShots")) {
            if (shot[2] != -1 && shot[7] >= 100) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void moveFireSwapBombChargeAndToggles() throws Exception {
        Game game = Game.start();
        game.toStage1();
        game.waitFor("auto-fire", () -> straightShots(game) > 0, 3000);

        // Moving stops at the edges: half the sprite less 10 px at the sides, 5 px above the top, none below.
        game.hold(Game.LEFT, () -> game.player()[0] == 1, 400);
        assertEquals(1, game.player()[0]);
        game.hold(54, () -> game.player()[0] == 157, 400);
        assertEquals(157, game.player()[0]);
        game.hold(Game.UP, () -> game.player()[1] == -5, 400);
        assertEquals(-5, game.player()[1]);
        game.hold(53, () -> game.player()[1] == 208 - 17, 400);
        assertEquals(208 - 17, game.player()[1]);

        game.press(49);
        assertEquals(2, game.i("characterType"));
        assertEquals(14, game.i("playerElement"));
        assertEquals(17, game.i("shotType"));
        game.press(49);
        assertEquals(1, game.i("characterType"));
        assertEquals(13, game.i("playerElement"));
        assertEquals(16, game.i("shotType"));

        // A bomb: every monster on screen takes at least 500 once the animation ends.
        game.waitFor("a monster", () -> game.monster(1) != -1 || game.monster(2) != -1, 20000);
        int[][] monsters = game.rows("monsters");
        int[] health = new int[monsters.length];
        game.press(51);
        assertTrue(game.is("bombActive"));
        for (int m = 0; m < monsters.length; m++) {
            health[m] = monsters[m][4] == -1 ? Integer.MIN_VALUE : monsters[m][3];
        }
        game.waitFor("the bomb to end", () -> !game.is("bombActive") && game.i("bombCount") == 2, 10000);
        for (int m = 0; m < monsters.length; m++) {
            if (health[m] != Integer.MIN_VALUE) {
                assertTrue("monster " + m, monsters[m][4] == -1 || monsters[m][3] <= health[m] - 500);
            }
        }

        // Holding 7 charges for 23 frames, costs 20 energy once, even when 7 is let go as the ring
        // fires, and fires the ring.
        assertEquals(100, game.player()[4]);
        game.hold(55, () -> game.is("chargeReleased"), 0);
        game.waitFor("the ring", () -> !game.is("chargeReleased"), 2000);
        assertTrue(ringShots(game) >= 12);
        int energy = game.player()[4];
        assertTrue("energy " + energy, energy >= 80 && energy <= 84);

        // '#' turns auto-fire off and saves it; then only 9 fires.
        game.press(35);
        assertFalse(game.is("autoFire"));
        assertEquals(0, Game.record(6)[1]);
        game.waitFor("the volleys to leave", () -> straightShots(game) == 0, 5000);
        long quiet = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < quiet) {
            assertEquals(0, straightShots(game));
            Thread.sleep(10);
        }
        game.press(57);
        assertTrue(straightShots(game) > 0);
        game.press(35);
        assertTrue(game.is("autoFire"));
        assertEquals(1, Game.record(6)[1]);

        game.press(42);
        assertFalse(game.is("soundOn"));
        assertEquals(0, Game.record(6)[0]);
        game.press(42);
        assertTrue(game.is("soundOn"));
        assertEquals(1, Game.record(6)[0]);

        // A paint that fails while * was the last key leaves the game running.
        game.set("lives", 19);
        game.waitFor("the failed paint", () -> ((String) game.get("errorText")).startsWith("pg3"), 2000);
        for (int frame = 0; frame < 3; frame++) {
            int blink = game.i("blinkTimer");
            game.waitFor("the next frame", () -> game.i("blinkTimer") != blink, 2000);
        }
    }
}
