/*
 * Checks the settings rows of the main menu. Players cycle 1, 2, 3 and back to 1, sound flips the
 * canvas flag, and language swaps the text table between English and Italian.
 */
package app.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest extends GameHarness {

    @Test
    public void playersCycleOneTwoThreeOne() {
        startGame();
        assertEquals(1, game.playerCount);
        chooseMainMenuItem(2);
        waitUntil("two players", 2000, () -> game.playerCount == 2);
        // The menu stays on a settings row after choosing it, so '5' chooses the same row again.
        press('5');
        waitUntil("three players", 2000, () -> game.playerCount == 3);
        press('5');
        waitUntil("one player", 2000, () -> game.playerCount == 1);
    }

    @Test
    public void soundTogglesTheFlag() {
        startGame();
        assertTrue(game.canvas.soundEnabled);
        chooseMainMenuItem(3);
        waitUntil("sound off", 2000, () -> !game.canvas.soundEnabled);
        press('5');
        waitUntil("sound on", 2000, () -> game.canvas.soundEnabled);
    }

    @Test
    public void languageSwitchesToItalianAndBack() {
        startGame();
        assertEquals("ENGLISH", game.texts[0]);
        String[] english = game.texts.clone();
        chooseMainMenuItem(4);
        waitUntil("Italian", 2000, () -> "ITALIANO".equals(game.texts[0]));
        assertEquals("NUOVA PARTITA", game.texts[23]);
        assertFalse(english[23].equals(game.texts[23]));
        // Texts 61 to 76 are the sixteen track names, which stay English in both languages because
        // each names a folder under /tracks holding map.txt.
        for (int i = 61; i <= 76; i++) {
            assertEquals("track names are folder names", english[i], game.texts[i]);
            assertTrue(english[i], getClass().getResource("/tracks/" + english[i] + "/map.txt") != null);
        }
        // Every text from 0 to 85 must exist and be non-empty in Italian too.
        for (int i = 0; i <= 85; i++) assertTrue("text " + i, game.texts[i] != null && game.texts[i].length() > 0);
        press('5');
        waitUntil("English again", 2000, () -> "ENGLISH".equals(game.texts[0]));
        assertEquals("NEW GAME", game.texts[23]);
    }
}
