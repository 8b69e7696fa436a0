/*
 * Runs races in real time through the emulator. One test plays a whole single race weekend: grid,
 * one-lap qualifying, five-lap race, race results, standings and final results. The other two
 * start a single race with one assist chosen and check that it reaches the player's car. They also
 * check that the race screen keeps drawing once the name box has gone.
 */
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
        // One up press in the driver choice gives gear assist only, and two give throttle assist
        // only.
        assertEquals(gearAssist, game.carAutoGear[game.playerCar]);
        assertEquals(throttleAssist, game.carAutoThrottle[game.playerCar]);
        waitUntil("the name box to go", 30000, () -> game.infoTimer == 0);
        // The pause lets the race screen draw for a while after the name box goes, before checking
        // the thread is alive and still in runRace.
        sleep(1500);
        assertTrue("the game thread died", gameThread.isAlive());
        waitScreen("runRace", 1000);
    }

    @Test
    public void singleRaceWeekendQualifiesRacesAndScores() {
        startGame();
        startSingleRace(3); // cambio e acceleratore automatici
        ranking(0); // griglia
        press('5');
        waitScreen("runRace");
        assertEquals(1, game.raceStage);
        assertEquals(1, game.lapsTotal);
        ranking(1); // qualifica: un giro a testa, tempi delle auto del computer
        for (int car = 1; car < game.carCount; car++) assertTrue(game.carBestTime[car] < 500000);
        // Ranks run from 1 to carCount, so comparing each rank with the next checks the qualifying
        // order runs from the fastest best lap.
        for (int rank = 1; rank < game.carCount; rank++)
            assertTrue(game.carBestTime[game.carIdByRank[rank]] <= game.carBestTime[game.carIdByRank[rank + 1]]);
        press('5');

        waitScreen("runRace");
        assertEquals(2, game.raceStage);
        assertEquals(5, game.lapsTotal);
        // When the start signal reads 10, '9' sets camera mode 1.
        waitUntil("the start lights", 30000, () -> game.startSignal == 10);
        press('9');
        assertEquals(1, game.cameraMode);
        waitUntil("the name box to go", 30000, () -> game.infoTimer == 0);
        press('8');
        assertEquals(1, game.playerCar);
        long lapStart = game.carLapStart[0];
        // Star pauses and '0' resumes after about a second; car 0's lap start must move forward by
        // at least that second, so paused time is not counted.
        press(KEY_STAR);
        waitScreen("showMessage", 2000);
        sleep(1000);
        press('0');
        waitScreen("runRace", 2000);
        assertTrue("pause stops the clock", game.carLapStart[0] >= lapStart + 1000);
        int player = game.selectedCarIds[1];
        // Waits up to five minutes of real-time racing for the player's first lap.
        waitUntil("the player's first lap", 300000, () -> game.carLapNumber[player] >= 1);
        assertEquals("the demo hands the car to the computer", 0, game.carDriver[player]);

        ranking(2);
        press('5');
        waitScreen("showResults");
        // Ranks 1 to 5 get 10, 8, 6, 5, 4 points, the scale RulesTest also checks.
        short[] points = { 10, 8, 6, 5, 4 };
        for (int rank = 1; rank <= 5; rank++) assertEquals(points[rank - 1], game.carPoints[game.carIdByRank[rank]]);
        press('5');
        ranking(3); // classifica del campionato
        press('5');
        waitScreen("showResults");
        // With only one race run, the standings leader holds the winner's 10 points.
        assertEquals(10, game.carPoints[game.carIdByRank[1]]);
        press('5');
        waitScreen("runMainMenu");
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
