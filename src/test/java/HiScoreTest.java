import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HiScoreTest {

    /** The five stored entries are shown highest first; the right soft key goes back. */
    @Test
    public void showsTheStoredScoresHighestFirst() throws Exception {
        Game game = Game.start();
        // Stored before the game reads the store at the end of the splash.
        RecordStore store = RecordStore.openRecordStore("Long", true);
        String[] entries = { "AAA$300", "BBB$1200", "CCC$50", "DDD$700", "EEE$900" };
        for (String entry : entries) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(entry);
            store.addRecord(bytes.toByteArray(), 0, bytes.size());
        }
        store.addRecord(new byte[] { 1, 1 }, 0, 2);
        store.closeRecordStore();

        game.openPage(1, 1);
        assertArrayEquals(new String[] { "BBB", "EEE", "DDD", "AAA", "CCC" }, (String[]) game.get("recordNames"));
        assertArrayEquals(new int[] { 1200, 900, 700, 300, 50 }, game.ints("recordScores"));
        assertEquals(Game.colour("/main.png"), game.pixel(5, 5));
        game.press(Game.RIGHT_SOFT);
        assertEquals(0, game.i("menuPage"));
        assertEquals(Game.STATE_MENU, game.state());
    }
}
