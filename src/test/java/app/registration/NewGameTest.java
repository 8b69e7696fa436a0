/*
 * Walks NEW GAME through mode, driver and track choice. Locked choices ignore the select key,
 * leaving the screen unchanged. Free choices go on to the next screen, ending in the qualifying
 * ranking.
 */
package app.registration;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest extends GameHarness {

    /** Il tasto di scelta su una voce bloccata lascia la schermata com'e'. */
    private void refusedOn(String screen) {
        // The half-second pause gives the game time to change screen if it would, so the screen
        // still being the same shows the press was refused.
        press('5');
        sleep(500);
        waitScreen(screen, 1000);
    }

    @Test
    public void modesAndDriverChoiceRespectTheLocks() {
        startGame();
        chooseMainMenuItem(0);
        waitScreen("chooseGameMode");
        press(KEY_DOWN); // CHAMPIONSHIP
        refusedOn("chooseGameMode");
        press(KEY_DOWN); // RANDOM SERIES
        press('5');
        waitScreen("chooseDriver");
        assertEquals(3, game.gameMode);
        // Each up press steps the gear and throttle assists from off-off: gear only, throttle
        // only, both, then off again.
        int[][] assists = { { 1, 0 }, { 0, 1 }, { 1, 1 }, { 0, 0 } };
        for (int[] a : assists) {
            press(KEY_UP);
            assertEquals(a[0], game.autoGear);
            assertEquals(a[1], game.autoThrottle);
        }
        press(KEY_RIGHT); // seconda auto
        refusedOn("chooseDriver");
        // From the second car two lefts wrap round to the last car, also locked, and one right
        // wraps on to the first.
        press(KEY_LEFT);
        press(KEY_LEFT); // dalla prima all'ultima
        refusedOn("chooseDriver");
        press(KEY_RIGHT);
        press('5');
        waitUntil("the track", 10000, () -> in("chooseTrack"));
        // selectedCarIds[1] is player one's car, 0 being the first car.
        assertEquals(0, game.selectedCarIds[1]);
    }

    @Test
    public void singleRaceBrowsesTheSixteenTracks() {
        startGame();
        chooseMainMenuItem(0);
        waitScreen("chooseGameMode");
        press('5');
        waitScreen("chooseDriver");
        assertEquals(1, game.gameMode);
        press('5');
        waitScreen("chooseTrack");
        assertEquals(game.texts[61], game.currentLabel);
        // Track 1 shows its title but is locked, so the select below is refused.
        press(KEY_RIGHT);
        waitScreen("chooseTrack");
        assertEquals(1, game.trackIndex);
        assertEquals(game.texts[62], game.trackTitle);
        refusedOn("chooseTrack");
        press(KEY_LEFT);
        waitScreen("chooseTrack");
        // Two lefts from track 1 pass track 0 and wrap to 15, and one right from 15 returns to 0,
        // so the sixteen tracks form a ring.
        press(KEY_LEFT);
        waitScreen("chooseTrack");
        assertEquals(15, game.trackIndex);
        assertEquals(game.texts[76], game.trackTitle);
        press(KEY_RIGHT);
        waitScreen("chooseTrack");
        assertEquals(0, game.trackIndex);
        press('5');
        waitScreen("showRanking");
    }
}
