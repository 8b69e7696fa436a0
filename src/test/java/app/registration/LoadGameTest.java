/*
 * Checks saving and loading a series through the slot menu, backed by the SaveDB record store. The
 * first test plays a random series through its first race, saves in slot 1, ends the MIDlet and
 * reloads the slot in a new one. The other two tests check that EXIT in the slot list and an empty
 * slot both lead to a new game's mode choice.
 */
package app.registration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class LoadGameTest extends GameHarness {

    @Test
    public void seriesSavesAfterARaceAndLoadGameResumesIt() {
        startGame();
        // la serie casuale parte da una pista a caso: finche' non e' la prima (le altre sono bloccate), # e di nuovo
        while (true) {
            chooseMainMenuItem(0);
            waitScreen("chooseGameMode");
            // Two rows down is RANDOM SERIES, the mode the assert below reads as 3.
            press(KEY_DOWN);
            press(KEY_DOWN);
            press('5');
            waitScreen("chooseDriver");
            press('5');
            waitScreen("chooseTrack");
            if (game.trackIndex == 0) break;
            // Pound leaves the track choice for the main menu, so the loop starts again from NEW
            // GAME.
            press(KEY_POUND);
        }
        assertEquals(3, game.gameMode);
        press('5');
        // Stages 0, 1 and 2 are grid, qualifying and race; 3 further on is the series standings.
        ranking(0);
        press('5');
        ranking(1);
        press('5');
        ranking(2);
        press('5');
        waitScreen("showResults");
        short[] awarded = Arrays.copyOf(game.carPoints, 5);
        // Sorting drops the car order, so the check only asks that each of 10, 8, 6, 5, 4 went out
        // once.
        Arrays.sort(awarded); // ogni posto una volta, anche quello dell'auto del giocatore che non e' arrivata
        assertArrayEquals(new short[] { 4, 5, 6, 8, 10 }, awarded);
        press('5');
        ranking(3);
        press('5');
        waitScreen("saveMenu");
        // After its first race the series stands at race index 1.
        assertEquals(1, game.raceIndex);
        short[] points = Arrays.copyOf(game.carPoints, 5);
        int nextTrack = game.trackIndex;
        // Three presses up reach slot 1, and the same three are used to load it below.
        press(KEY_UP);
        press(KEY_UP);
        press(KEY_UP); // slot 1
        press('5');
        waitScreen("chooseTrack"); // la gara seguente della serie
        // Track names start at texts 61, so the label for track n is texts[61 + n].
        assertEquals(game.texts[61 + nextTrack], game.currentLabel);
        // Ending this MIDlet now lets the second startGame run a new one against the same
        // emulator, which must still find the save.
        quitGame();

        startGame();
        chooseMainMenuItem(1); // LOAD GAME
        waitScreen("saveMenu");
        press(KEY_UP);
        press(KEY_UP);
        press(KEY_UP);
        press('5');
        waitScreen("chooseTrack");
        assertEquals(3, game.gameMode);
        assertEquals(1, game.raceIndex);
        assertEquals(nextTrack, game.trackIndex);
        assertEquals(game.texts[61 + nextTrack], game.currentLabel);
        // Every car's points must come back exactly as they stood when saved.
        assertArrayEquals(points, Arrays.copyOf(game.carPoints, 5));
    }

    @Test
    public void exitFromTheSlotsStartsANewGameAndLoadGameOpensAgain() {
        startGame();
        chooseMainMenuItem(1); // LOAD GAME
        waitScreen("saveMenu");
        press('5'); // EXIT
        waitScreen("chooseGameMode");
        press('5');
        waitScreen("chooseDriver");
        // Pound from the driver choice returns to the main menu.
        press(KEY_POUND);
        chooseMainMenuItem(0); // il menu resta su LOAD GAME
        waitScreen("saveMenu", 10000);
    }

    @Test
    public void anEmptySlotStartsANewGame() throws Exception {
        startGame();
        try {
            // Deleting SaveDB empties every slot, so the slot chosen below holds no save.
            RecordStore.deleteRecordStore("SaveDB");
        } catch (RecordStoreNotFoundException e) {
            // nessun salvataggio ancora
        }
        chooseMainMenuItem(1); // LOAD GAME
        waitScreen("saveMenu");
        press(KEY_UP); // slot 3
        press('5');
        waitScreen("chooseGameMode");
    }
}
