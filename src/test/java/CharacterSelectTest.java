/*
 * Drives the character-select screen (state 2), reached from the menu's first item with the left
 * soft key. It checks the chosen character type by reflection and the selection frame by screen
 * pixels. Leaving with the right soft key and coming back resets the choice to type 1. Confirming
 * starts stage 0 with the boss, its sprite and the level-2 map loaded.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class CharacterSelectTest {

    /**
     * Colour the selection frame is drawn in, sampled from the emulator's display image at x 22.
     */
    private static final int FRAME = 0xffa04040;

    /** Up and down switch Shadowblade and Deadflame, right soft key goes back, left soft key starts the Phantom fight. */
    @Test
    public void switchesCharactersAndStartsTheStageZeroFight() throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.press(Game.LEFT_SOFT);
        game.waitState(2, 5000);
        assertEquals(1, game.i("characterType"));
        // Rows y 70 and y 150 stand for the two entries, and exactly one may show the frame, so a
        // frame left on the other entry keeps the wait going.
        game.waitFor("the frame on Shadowblade", () -> game.pixel(22, 70) == FRAME && game.pixel(22, 150) != FRAME, 5000);
        game.press(Game.DOWN);
        assertEquals(3, game.i("characterType"));
        game.waitFor("the frame on Deadflame", () -> game.pixel(22, 150) == FRAME && game.pixel(22, 70) != FRAME, 5000);
        game.press(49);
        assertEquals(1, game.i("characterType"));
        game.press(55);
        assertEquals(3, game.i("characterType"));

        game.press(Game.RIGHT_SOFT);
        game.toMenu();
        // Coming back in must start again from type 1, not from the 3 chosen before leaving.
        game.press(Game.LEFT_SOFT);
        game.waitState(2, 5000);
        assertEquals(1, game.i("characterType"));
        game.press(Game.LEFT_SOFT);
        game.waitState(Game.STATE_GAME, 5000);
        assertEquals(0, game.i("stageNumber"));
        int[][] monsters = game.rows("monsters");
        int boss = -1;
        // Keeps the last live kind-3 row, reading columns 4 and 15 the same way Game.monster does.
        for (int m = 0; m < monsters.length; m++) {
            if (monsters[m][4] != -1 && monsters[m][15] == 3) {
                boss = m;
            }
        }
        assertEquals("the Phantom boss (base image 6)", 6, monsters[boss][2]);
        assertNotNull(((Object[]) game.get("bossSprites"))[6]);
        assertEquals("the level-2 map", 2, game.map("level"));
    }
}
