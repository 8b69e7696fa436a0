package app.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaceTest extends GameHarness {

    /** Parte la qualifica e attende che il riquadro col nome dell'auto sparisca dal cruscotto. */
    private void raceHudAfterNameBox(int assistPresses, int gearAssist, int throttleAssist) {
        startGame();
        startSingleRace(assistPresses);
        waitScreen("showRanking");
        press('5');
        waitScreen("runRace");
        assertEquals(gearAssist, game.carHasFlag[game.playerCar]);
        assertEquals(throttleAssist, game.carHasFlag2[game.playerCar]);
        waitUntil("the name box to go", 30000, () -> game.pitTimer == 0);
        sleep(1500);
        assertTrue("the game thread died", gameThread.isAlive());
        waitScreen("runRace", 1000);
    }

    @Test
    public void autoGearIconDrawsInTheRace() {
        raceHudAfterNameBox(1, 1, 0);
    }

    @Test
    public void autoThrottleIconDrawsInTheRace() {
        raceHudAfterNameBox(2, 0, 1);
    }
}
