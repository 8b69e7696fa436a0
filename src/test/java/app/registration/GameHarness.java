package app.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Base dei test: avvia la MIDlet vera in MicroEmulator senza finestra (come Headless),
 * preme i tasti sul canvas e attende, con una scadenza, che il gioco cambi stato.
 */
public abstract class GameHarness {

    /**
     * 42 and 35 are the MIDP Canvas codes of '*' and '#'; the arrow codes are the negative device
     * codes the game reads.
     */
    static final int KEY_STAR = 42, KEY_POUND = 35, KEY_UP = -1, KEY_DOWN = -2, KEY_LEFT = -3, KEY_RIGHT = -4;

    /**
     * Built once and shared by every test in the JVM, so the in-memory record stores outlive a
     * single MIDlet and carry saves between startGame calls.
     */
    private static Common emulator;

    /** Cio' che il gioco stampa sulla console dall'avvio del test. */
    protected static final ByteArrayOutputStream console = new ByteArrayOutputStream();

    protected MainPRG game;
    protected Thread gameThread;

    /** Avvia una nuova MIDlet e attende il menu principale. */
    protected MainPRG startGame() {
        // System.out is swapped only once, together with the emulator; a second swap would copy
        // each byte twice.
        if (emulator == null) {
            final PrintStream out = System.out;
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b) {
                    out.write(b);
                    // The game thread writes while the test thread reads and resets, so every
                    // access to console locks it.
                    synchronized (console) { console.write(b); }
                }
            }, true));
            emulator = new Common(new EmulatorContext() {
                private final DisplayComponent displayComponent = new NoUiDisplayComponent();
                private final InputMethod inputMethod = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fontManager = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return displayComponent; }
                public InputMethod getDeviceInputMethod() { return inputMethod; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fontManager; }
                public InputStream getResourceAsStream(String name) {
                    // Resources come from the classpath of the MIDlet's class, so the /tracks
                    // files under test resources are found.
                    return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
                }
                // Any platform request is refused.
                public boolean platformRequest(String url) { return false; }
            });
            List<String> params = new ArrayList<String>();
            // With the system class loader the MIDlet is the same MainPRG class the test sees, so
            // the cast in startGame and the field reads work.
            params.add("--usesystemclassloader");
            // Record stores live in memory: they last for the JVM and never touch disk.
            params.add("--rms");
            params.add("memory");
            params.add(MainPRG.class.getName());
            emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                    J2SEDevice.class);
        }
        // Cleared on each start, so consoleText holds only the current test's output.
        synchronized (console) { console.reset(); }
        // Threads alive before the MIDlet starts, so the game's own thread can be told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        emulator.initMIDlet(true);
        game = (MainPRG) MIDletBridge.getCurrentMIDlet();
        // The game thread is a new thread with a run method of this package on its stack.
        waitUntil("the game thread starts", 10000, () -> findGameThread(before) != null);
        gameThread = findGameThread(before);
        // Returns only once the main menu loop is running, so the first key is not lost in
        // loading.
        waitScreen("runMainMenu");
        return game;
    }

    private Thread findGameThread(Set<Thread> before) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // The first match wins.
            if (!before.contains(t) && stackHas(t, "run")) return t;
        }
        return null;
    }

    private static boolean stackHas(Thread t, String method) {
        for (StackTraceElement e : t.getStackTrace()) {
            if (e.getMethodName().equals(method) && e.getClassName().startsWith("app.registration.")) return true;
        }
        return false;
    }

    /** Vero se il thread del gioco sta eseguendo (a qualsiasi profondita') il metodo dato. */
    protected boolean in(String method) {
        return gameThread != null && stackHas(gameThread, method);
    }

    /**
     * La schermata attuale: il metodo che chiama limitFrameRate (ogni ciclo di schermata lo chiama
     * e vi attende la maggior parte del frame), altrimenti il metodo piu' interno del gioco.
     */
    protected String screen() {
        StackTraceElement[] stack = gameThread.getStackTrace();
        // stack[0] is the innermost frame, so stack[i + 1] is the caller of limitFrameRate.
        for (int i = 0; i + 1 < stack.length; i++) {
            if (stack[i].getMethodName().equals("limitFrameRate")) return stack[i + 1].getMethodName();
        }
        for (StackTraceElement e : stack) {
            if (e.getClassName().startsWith("app.registration.")) return e.getMethodName();
        }
        // A thread that has ended has an empty stack, so screen() then returns "" and no
        // waitScreen matches.
        return "";
    }

    protected void waitScreen(String method) {
        waitScreen(method, 30000);
    }

    protected void waitScreen(String method, long millis) {
        waitUntil("the screen " + method, millis, () -> method.equals(screen()));
    }

    protected void waitUntil(String what, long millis, BooleanSupplier condition) {
        // Polls every 50 ms; on timeout the failure carries the game thread's stack, to show where
        // it stopped.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + (gameThread == null ? "" : "; game thread at "
                        + Arrays.toString(gameThread.getStackTrace())));
            }
            sleep(50);
        }
    }

    /** Preme e rilascia un tasto come l'host: keyPressed, poi keyReleased dopo piu' di un frame. */
    protected void press(int key) {
        // Called from the test thread. The key stays down for 350 ms so at least one frame sees
        // it, and the 150 ms after release keeps the next press separate.
        game.canvas.keyPressed(key);
        sleep(350);
        game.canvas.keyReleased(key);
        sleep(150);
    }

    protected String consoleText() {
        synchronized (console) { return console.toString(); }
    }

    /** Scende nel menu principale fino alla voce data (la prima e' 0) e la sceglie. */
    protected void chooseMainMenuItem(int rows) {
        waitScreen("runMainMenu");
        // Rows count from 0 at the top; '5' selects.
        for (int i = 0; i < rows; i++) press(KEY_DOWN);
        press('5');
    }

    /** NEW GAME, gara singola, la prima auto con l'opzione di guida data (su premuto n volte), la prima pista. */
    protected void startSingleRace(int assistPresses) {
        chooseMainMenuItem(0);
        waitScreen("chooseGameMode");
        press('5');
        waitScreen("chooseDriver");
        // Each UP steps the assists: 1 press gives gear only, 2 throttle only, 3 both, 4 none
        // again.
        for (int i = 0; i < assistPresses; i++) press(KEY_UP);
        press('5');
        waitScreen("chooseTrack");
        press('5');
    }

    /** Attende la classifica di una fase della gara (la gara va in tempo reale: qualche minuto). */
    protected void ranking(int stage) {
        // 400 s, because a race of computer cars runs in real time.
        waitScreen("showRanking", 400000);
        assertEquals(stage, game.raceStage);
    }

    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Chiude il gioco: # lascia menu principale, scelte e gare, * la registrazione, 5 le altre schermate;
     * durante i passaggi tra schermate non preme nulla, perche' il tasto resterebbe alla seguente.
     */
    @After
    public void quitGame() {
        // Also called directly by a test to restart the MIDlet inside one test.
        List<String> poundScreens = Arrays.asList("runMainMenu", "chooseDriver", "chooseTrack", "runRace");
        List<String> selectScreens = Arrays.asList("chooseGameMode", "showRanking", "showResults", "saveMenu",
                "showMessage", "waitForAnyKey");
        // After 60 s the loop fails instead of hanging the build.
        long end = System.currentTimeMillis() + 60000;
        while (gameThread != null && gameThread.isAlive()) {
            assertTrue("the game does not quit: " + Arrays.toString(gameThread.getStackTrace()), System.currentTimeMillis() < end);
            String screen = screen();
            // Checked before the screen name, at any depth, because the registration prompt can
            // sit inside another screen.
            if (in("requestUnlock")) press(KEY_STAR);
            else if (poundScreens.contains(screen)) press(KEY_POUND);
            else if (selectScreens.contains(screen)) press('5');
            else sleep(50);
        }
    }
}
