/*
 * Checks the game just after start: English texts loaded, loading complete, an app code of 007
 * plus four digits, an empty PR record store and a locked canvas.
 */
package app.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest extends GameHarness {

    @Test
    public void startShowsTheMainMenuWithAppCode() throws Exception {
        startGame();
        assertEquals("NEW GAME", game.texts[23]);
        assertEquals("EXIT", game.texts[29]);
        assertEquals(game.loadingTotal, game.loadingDone);
        String appCode = game.canvas.getAppCode();
        assertTrue(appCode, appCode.matches("007\\d{4}"));
        // With false, openRecordStore does not create the store, so PR must already exist.
        RecordStore pr = RecordStore.openRecordStore("PR", false);
        assertEquals(0, pr.getNumRecords());
        pr.closeRecordStore();
        assertFalse(game.canvas.unlocked);
    }
}
