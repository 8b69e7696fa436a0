/*
 * Enters a wrong registration code and checks the outcome. The game prints the box and reg codes
 * and a wrong-code line on the console, then returns to the main menu. It stays locked, with
 * assists still disabled.
 */
package app.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class RegistrationTest extends GameHarness {

    @Test
    public void wrongCodeShowsInvalidRegistrationAndStaysLocked() throws Exception {
        startGame();
        assertEquals(0, game.assistEnabled);
        chooseMainMenuItem(6); // REGISTER, visibile finche' non registrato
        waitUntil("the app code screen", 10000, () -> in("requestUnlock"));
        // Star moves on from each step: the app code, then the box code entry, then the reg code
        // entry.
        press(KEY_STAR); // YOUR APP.CODE IS
        for (char c : "123".toCharArray()) press(c);
        press(KEY_POUND); // cancella il 3
        press(KEY_STAR);
        // With the 3 erased, the box code read is 12.
        waitUntil("the box code", 5000, () -> consoleText().contains("BoxCode is 12\n"));
        press('4');
        press(KEY_STAR);
        waitUntil("the reg code", 5000, () -> consoleText().contains("RegCode is 4\n"));
        waitUntil("the answer", 5000, () -> in("displayText"));
        press(KEY_STAR); // INVALID REGISTRATION
        waitUntil("the wrong code", 5000, () -> consoleText().contains("Wrong registration code!"));
        waitScreen("runMainMenu");
        assertFalse(game.canvas.unlocked);
        assertFalse(game.canvas.isUnlocked());
        assertEquals(0, game.assistEnabled);
    }
}
