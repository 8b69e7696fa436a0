/*
 * Calls the game's rule methods directly on a MIDlet started before each test and waiting in the
 * main menu. The rules covered are points, rankings, time format, save and load, track files, the
 * record store wrapper, the app code and reserved keys. Most tests set arrays on the game by hand
 * and check the result without key presses. The save test drives the slot menu from a second
 * thread.
 */
package app.registration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

/** Le regole su cui poggiano i lavori, chiamate sulla MIDlet avviata (ferma nel menu principale). */
public class RulesTest extends GameHarness {

    @Before
    public void start() {
        startGame();
    }

    @Test
    public void pointsGoTenEightSixFiveFourAndAddUp() {
        game.clearPoints();
        game.carIdByRank[1] = 3; game.carIdByRank[2] = 0; game.carIdByRank[3] = 4;
        game.carIdByRank[4] = 1; game.carIdByRank[5] = 2;
        // Rank r's car gets the r-th of 10, 8, 6, 5, 4: car 3 gets 10, car 0 8, car 4 6, car 1 5,
        // car 2 4.
        game.awardPoints();
        assertArrayEquals(new short[] { 8, 5, 4, 10, 6 }, Arrays.copyOf(game.carPoints, 5));
        // A second call adds the same again, so every total doubles.
        game.awardPoints();
        assertArrayEquals(new short[] { 16, 10, 8, 20, 12 }, Arrays.copyOf(game.carPoints, 5));
    }

    @Test
    public void rankingsByBestLapByPointsAndByTrackPosition() {
        long[] best = { 41000, 38000, 500000, 39500, 45000 };
        System.arraycopy(best, 0, game.carBestTime, 0, 5);
        // By best lap: car 1 (38000), car 3 (39500), car 0 (41000), car 4 (45000), car 2 (500000).
        // carRankByTime gives each car its 1-based rank, and carIdByRank from index 1 gives the
        // car at each rank.
        game.sortByBest();
        assertArrayEquals(new short[] { 3, 1, 5, 2, 4 }, Arrays.copyOf(game.carRankByTime, 5));
        assertArrayEquals(new short[] { 1, 3, 0, 4, 2 }, Arrays.copyOfRange(game.carIdByRank, 1, 6));

        short[] points = { 10, 30, 0, 10, 22 };
        System.arraycopy(points, 0, game.carPoints, 0, 5);
        // By points, most first: car 1 (30), car 4 (22), then the tie at 10 with car 0 before car
        // 3, and car 2 (0) last.
        game.sortByPoints();
        assertArrayEquals(new short[] { 1, 4, 0, 3, 2 }, Arrays.copyOfRange(game.carIdByRank, 1, 6));

        int[] depth = { 100, 500, 300, 200, 400 };
        System.arraycopy(depth, 0, game.carDepth, 0, 5);
        // Greatest depth takes first place: car 1 (500), 4 (400), 2 (300), 3 (200), 0 (100).
        // carPlace holds each car's place, and carSeat from 1 lists the cars in place order.
        game.computePlaces();
        assertArrayEquals(new short[] { 5, 1, 3, 4, 2 }, Arrays.copyOf(game.carPlace, 5));
        assertArrayEquals(new short[] { 1, 4, 2, 3, 0, 6 }, Arrays.copyOfRange(game.carSeat, 1, 7));
    }

    @Test
    public void lapTimesShowMinutesSecondsHundredths() {
        // Input is milliseconds: 83456 is 1 min 23.456 s, shown with hundredths 45; 5009 shows 00,
        // since 9 ms is under a hundredth; 720090 is 12 min 0.09 s.
        assertEquals("1:23:45", game.formatTime(83456));
        assertEquals("0:05:00", game.formatTime(5009));
        assertEquals("12:00:09", game.formatTime(720090));
    }

    @Test
    public void saveMenuValueReadsBackThroughLoadState() throws Exception {
        game.gameMode = 16; game.raceIndex = 12; game.trackIndex = 11; game.playerCount = 3;
        game.selectedCarIds[1] = 4; game.selectedCarIds[2] = 0; game.selectedCarIds[3] = 2;
        game.carAutoGear[4] = 1; game.carAutoThrottle[2] = 1;
        short[] points = { 120, 8, 0, 75, 6 };
        System.arraycopy(points, 0, game.carPoints, 0, 5);
        // il gioco attende nella schermata del codice, che non usa le frecce ne' il tasto -32: il test guida il salvataggio
        chooseMainMenuItem(6);
        waitUntil("the app code screen", 5000, () -> in("displayText"));
        // saveMenu blocks until a slot is written, so it runs on its own thread while this thread
        // presses keys on the canvas.
        Thread saving = new Thread(() -> game.saveMenu(true, "SAVE"));
        saving.start();
        sleep(1000);
        press(KEY_UP); // slot 3 (il 2 e' bloccato finche' non registrato)
        // With SaveDB closed the write fails and saveMenu stays open; after reopening, the second
        // press of key -32 writes slot 3 and saveMenu returns.
        game.saveStore.close("SaveDB"); // la memoria chiusa rifiuta la scrittura: il menu resta aperto
        press(-32);
        assertTrue("a refused save keeps the menu open", saving.isAlive());
        game.saveStore.open("SaveDB");
        press(-32);
        saving.join(10000);
        assertFalse(saving.isAlive());

        RmsStore store = new RmsStore();
        store.open("SaveDB");
        // Slot 3 is read back as record 3 through a separate RmsStore.
        String value = store.readRecord(3);
        store.close("SaveDB");
        // Clearing every saved field first shows that loadState alone restores them.
        game.gameMode = 0; game.raceIndex = 0; game.trackIndex = 0; game.playerCount = 1;
        Arrays.fill(game.selectedCarIds, (short) 0);
        Arrays.fill(game.carAutoGear, (short) 0);
        Arrays.fill(game.carAutoThrottle, (short) 0);
        game.clearPoints();
        game.loadState(value);
        assertEquals(16, game.gameMode);
        assertEquals(12, game.raceIndex);
        assertEquals(11, game.trackIndex);
        assertEquals(3, game.playerCount);
        assertArrayEquals(new short[] { 4, 0, 2 }, Arrays.copyOfRange(game.selectedCarIds, 1, 4));
        assertEquals(1, game.carAutoGear[4]);
        // carAutoGear[0] must stay 0, so only the flags that were set come back.
        assertEquals(0, game.carAutoGear[0]);
        assertEquals(1, game.carAutoThrottle[2]);
        assertArrayEquals(points, Arrays.copyOf(game.carPoints, 5));
    }

    @Test
    public void trackFileGivesHeaderSegmentsAndLength() {
        game.loadTrack("AUSTRALIA");
        assertEquals("map_01", game.trackName);
        assertEquals("AUSTRALIA", game.trackTitle);
        assertEquals("T01", game.trackCode);
        assertEquals(0x70A0E0, game.skyColor);
        assertEquals(0x308030, game.groundColor);
        // The AUSTRALIA map has 44 segments, and the length is 44 segments of 4000 units times
        // mapScale.
        assertEquals(44, game.segmentCount);
        assertEquals(44L * 4000 * game.mapScale, game.trackLength);
        assertEquals(3, game.segCurve[16]);
        assertEquals(5, game.segRightObject[1]);
        assertEquals(1, game.segRightSide[43]);
        for (int t = 61; t <= 76; t++) {
            game.readTrackFile("/tracks/" + game.texts[t] + "/map.txt");
            int curves = 0;
            for (int k = 0; k < game.segmentCount; k++) curves += game.segCurve[k];
            // Each track's curve values over all its segments must sum to 36, and each file's
            // title must match its folder name.
            assertEquals(game.texts[t] + " closes", 36, curves);
            assertEquals(game.texts[t], game.trackTitle);
        }
    }

    @Test
    public void recordStoreReadsMissingAsEmptyAndSetReplaces() {
        RmsStore store = new RmsStore();
        store.open("RulesDB");
        // A missing record reads as the empty string rather than failing.
        assertEquals("", store.readRecord(1));
        store.addRecord("RulesDB", "first");
        assertEquals("first", store.readRecord(1));
        store.setRecord("RulesDB", "x", 1);
        assertEquals("x", store.readRecord(1));
        // A non-ASCII letter must survive the write and the read.
        store.setRecord("RulesDB", "CITTÀ", 1);
        assertEquals("CITTÀ", store.readRecord(1));
        store.close("RulesDB");
        // Once the store is closed, addRecord returns false instead of writing.
        assertFalse(store.addRecord("RulesDB", "second"));
    }

    @Test
    public void appCodeEndsWithItsCheckDigitAndIsMadeOnce() throws Exception {
        String code = game.canvas.getAppCode();
        int sum = 0;
        for (int i = 0; i < 6; i++) sum += code.charAt(i) - '0';
        // The seventh digit is the sum of the first six mod 10: for 007123 the sum is 13, so the
        // digit would be 3.
        assertEquals(sum % 10, code.charAt(6) - '0');
        game.canvas.checkRegistration("007");
        // A registration attempt must not make a new app code.
        assertEquals(code, game.canvas.getAppCode());
    }

    @Test
    public void reservedKeysAreEightNinePoundStar() {
        for (int key : new int[] { '8', '9', KEY_POUND, KEY_STAR }) assertTrue(game.isReservedKey(key));
        for (int key : new int[] { '4', '5', '6', '0', KEY_UP }) assertFalse(game.isReservedKey(key));
    }
}
