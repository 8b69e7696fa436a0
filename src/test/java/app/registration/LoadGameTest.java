package app.registration;

import org.junit.Test;

public class LoadGameTest extends GameHarness {

    @Test
    public void exitFromTheSlotsStartsANewGameAndLoadGameOpensAgain() {
        startGame();
        chooseMainMenuItem(1); // LOAD GAME
        waitScreen("saveMenu");
        press('5'); // EXIT
        waitScreen("chooseMenuItem");
        press('5');
        waitScreen("chooseDriver");
        press(KEY_POUND);
        chooseMainMenuItem(0); // il menu resta su LOAD GAME
        waitScreen("saveMenu", 10000);
    }
}
