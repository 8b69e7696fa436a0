/*
 * Drives the KEYS item: each reserved key gets a refusal message and the prompt stays open, then
 * three free keys are taken in press order.
 */
package app.registration;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeysTest extends GameHarness {

    /** Il tasto riservato apre il messaggio di rifiuto e lascia la richiesta aperta. */
    private void refuse(int key) {
        press(key);
        waitScreen("showMessage", 5000);
        // '0' is not reserved, and it closes the refusal message before the prompt is awaited
        // again.
        press('0');
        waitUntil("the key prompt", 5000, () -> in("waitForAnyKey"));
    }

    @Test
    public void keysTakesThreeNewKeysAndRefusesReservedOnes() {
        startGame();
        chooseMainMenuItem(5); // KEYS
        waitUntil("the key prompt", 5000, () -> in("waitForAnyKey"));
        refuse('8');
        refuse('9');
        refuse(KEY_POUND);
        refuse(KEY_STAR);
        // The three presses become accelerate, steer left and steer right, in that order.
        press('1');
        press('3');
        press('7');
        waitScreen("runMainMenu", 5000);
        assertEquals('1', game.keyAccelerate);
        assertEquals('3', game.keySteerLeft);
        assertEquals('7', game.keySteerRight);
    }
}
