/*
 * Runs the game from the story into stage 1. It then checks that the loaded spawn table and cell
 * grid match bytes read straight from the bundled resources.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.Test;

public class StageFlowTest {

    /** The stage-0 fight ends in the story; the left soft key skips it to Chapter 1, and stage 1 runs on its map and spawn table. */
    @Test
    public void stageZeroStoryChapterOneThenStageOne() throws Exception {
        Game game = Game.start();
        game.toMenu();
        game.startFight();
        game.waitState(Game.STATE_STORY, 60000);
        assertEquals(0, game.i("stageNumber"));
        int offset = game.i("textOffset");
        // The story counts as scrolling once textOffset is more than 5 below its first reading.
        game.waitFor("the story to scroll", () -> game.i("textOffset") < offset - 5, 5000);
        game.press(Game.LEFT_SOFT);
        assertEquals(Game.STATE_CHAPTER, game.state());
        assertEquals(1, game.i("stageNumber"));
        game.waitState(Game.STATE_GAME, 10000);

        // mon1.dat starts with an entry count and a skipped byte, then 4 bytes per entry; a count
        // of 3 reads 2 + 12 bytes.
        DataInputStream data = new DataInputStream(StageFlowTest.class.getResourceAsStream("/mon1.dat"));
        byte[][] table = new byte[data.readByte()][];
        data.readByte();
        for (int entry = 0; entry < table.length; entry++) {
            byte[] row = new byte[4];
            data.readFully(row);
            // The fourth byte is repeated as a fifth to match the five-byte rows in spawnTable.
            table[entry] = new byte[] { row[0], row[1], row[2], row[3], row[3] };
        }
        assertEquals(table.length, game.i("spawnCount"));
        byte[][] loaded = (byte[][]) game.get("spawnTable");
        // Entry 0 may have spawned already; it is checked as the first wave below.
        for (int entry = 1; entry < table.length; entry++) {
            assertArrayEquals(table[entry], loaded[entry]);
        }

        // The first 704 bytes are read raw as 11 rows of 64 cells, so cell 130 is row 2, column 2,
        // and a byte of -2 is expected as -1.
        byte[] map = new byte[704];
        new DataInputStream(StageFlowTest.class.getResourceAsStream("/map.png")).readFully(map);
        byte[][] grid = (byte[][]) game.map("cellGrid");
        for (int cell = 0; cell < 704; cell++) {
            assertEquals(map[cell] == -2 ? -1 : map[cell], grid[cell / 64][cell % 64]);
        }

        int scroll = (Integer) game.map("scrollY");
        game.waitFor("the map to scroll", () -> (Integer) game.map("scrollY") < scroll, 5000);
        game.waitFor("the first wave", () -> {
            for (int[] monster : game.rows("monsters")) {
                // A row counts if field 4 is not -1 and fields 2 and 7 equal entry 0's first two
                // bytes.
                if (monster[4] != -1 && monster[2] == table[0][0] && monster[7] == table[0][1]) {
                    return true;
                }
            }
            return false;
        }, 5000);
    }
}
