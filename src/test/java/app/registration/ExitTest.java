/*
 * Checks both ways the main menu ends the MIDlet, pound and the item seven rows down, by waiting
 * for the game thread to end.
 */
package app.registration;

import org.junit.Test;

public class ExitTest extends GameHarness {

    @Test
    public void poundInTheMainMenuEndsTheMidlet() {
        startGame();
        press(KEY_POUND);
        waitUntil("the end of the MIDlet", 5000, () -> !gameThread.isAlive());
    }

    @Test
    public void exitItemEndsTheMidlet() {
        startGame();
        chooseMainMenuItem(7); // EXIT, dopo REGISTER
        waitUntil("the end of the MIDlet", 5000, () -> !gameThread.isAlive());
    }
}
