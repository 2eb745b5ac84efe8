/*
 * Ends a stage-1 run with a forced score of 5000 and no lives left, declines the continue, and
 * types a name on the name screen. The name and final score must then head the hi-score list. They
 * must also be stored in one of record-store records 1 to 5 as name, a dollar sign and score, in
 * writeUTF form.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

public class HighScoreTest {

    /**
     * Reads one letter straight from the canvas byte array, so each check sees the value the game
     * is editing.
     */
    private static char letter(Game game, int index) throws Exception {
        return (char) ((byte[]) game.get("nameBytes"))[index];
    }

    /** Ending the run (continue: No) with a score above fifth place asks for a name and stores it. */
    @Test
    public void aHighScoreIsNamedAndStored() throws Exception {
        Game game = Game.start();
        game.toStage1();
        game.set("lives", 0);
        game.set("totalScore", 5000);
        // With health 5, the next touch of the hurt tile, which costs 10, is fatal.
        game.player()[3] = 5;
        game.steerOntoHurtStrip();
        game.waitState(Game.STATE_GAME_OVER, 10000);
        // Left moves the choice to No, so the left soft key ends the run instead of continuing.
        game.press(Game.LEFT);
        assertFalse(game.is("continueYes"));
        game.press(Game.LEFT_SOFT);
        assertEquals(Game.STATE_NAME, game.state());
        int score = game.i("finalScore");
        assertTrue(score >= 5000);

        // Down steps a letter up, up steps it down, and both wrap between Z and A through a space.
        assertEquals("WWW", new String((byte[]) game.get("nameBytes")));
        // Starting from W, five down presses give X, Y, Z, the space and A, and two up presses
        // then go back through the space to Z.
        String expected = "XYZ A";
        for (int i = 0; i < expected.length(); i++) {
            game.press(Game.DOWN);
            assertEquals(expected.charAt(i), letter(game, 0));
        }
        game.press(Game.UP);
        assertEquals(' ', letter(game, 0));
        game.press(Game.UP);
        assertEquals('Z', letter(game, 0));
        game.press(Game.RIGHT);
        // Key code 49 acts as up here, turning the second letter from W to V.
        game.press(49);
        assertEquals('V', letter(game, 1));
        game.press(Game.LEFT);
        game.press(Game.LEFT);
        // From cursor 1, two lefts land on 2, so the cursor wraps across the three letters.
        assertEquals(2, game.i("nameCursor"));

        game.press(Game.LEFT_SOFT);
        assertEquals(Game.STATE_MENU, game.state());
        assertEquals(1, game.i("menuPage"));
        assertEquals("ZVW", ((String[]) game.get("recordNames"))[0]);
        assertEquals(score, game.ints("recordScores")[0]);
        boolean stored = false;
        // No record order is assumed, so any of ids 1 to 5 may hold the new entry.
        for (int id = 1; id <= 5; id++) {
            stored |= new DataInputStream(new ByteArrayInputStream(Game.record(id))).readUTF().equals("ZVW$" + score);
        }
        assertTrue(stored);
    }
}
