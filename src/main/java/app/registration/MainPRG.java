/*
 * Runs a pseudo-3D car racing game as a MIDlet. startApp creates the canvas and starts a thread
 * whose run enters runMainMenu, which loads sprites and loops the main menu until exit. A series
 * goes through startRace: it picks the mode, the cars and the track, then for each race calls
 * runRace once per human in qualifying and once for the race, with ranking screens in between.
 * Every car is an index into dozens of parallel arrays. The per-frame update (computePlaces,
 * resolveCollisions, updateCar, updateLap) and the drawing code (drawTrack, drawNextCar,
 * drawCarFull) share them. loadLanguage must fill texts before the menus or initCar read it, and
 * loadTrack must run before any race.
 */
package app.registration;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class MainPRG extends MIDlet implements Runnable {
    
    //<editor-fold defaultstate="collapsed" desc="Variabili">
    String[] texts = new String[100];
    /**
     * Only entries 1 to 3 are used, one per save slot; saveMenu fills them from the record store
     * and overwrites the chosen one when saving.
     */
    String[] saveSlotNames = new String[4];
    
    short hudBarX = 70;
    short hudTextX = 130;
    short hudRowY = 130;
    short hudPanelY = 140;
    /**
     * Mirrors canvas.isUnlocked(): 1 when unlocked, 0 otherwise. At 0 the menus lock the 16-race
     * mode, save slot 2, every track but index 0 and every car but index 0, and a notice blinks.
     * updateLap also drops human control once a car completes its first lap.
     */
    short assistEnabled = 1;
    /**
     * Added to every AI speed bonus in updateAI. startRace resets it before each race, and
     * updateBonusBase recomputes it every drawn frame from the best human place as 1 + ((10 -
     * place) >> 2). Places 1 or 2 give 3, places 3 to 6 give 2, and 7 or lower give 1.
     */
    short bonusBase = 2;
    /**
     * Game key codes tested with canvas.isKeyDown during a race; runMainMenu sets them to keypad
     * 4, 5 and 6, and setupKeys can replace them with any key isReservedKey accepts.
     */
    short keyAccelerate = 0;
    short keySteerLeft = 0;
    short keySteerRight = 0;
    /**
     * Picked per race by canvas.random(3L). Above 0 the sky switches to a fixed dark colour and
     * drawn cars get a red rear light at some blink phases. Above 1 rain streaks and lightning
     * flashes are drawn. It also enlarges the divisor (10 + 2 * weather) of human steering in
     * updateCar.
     */
    short weather = 0;
    short screenX;
    short screenY;
    /**
     * First header token of the track map; chooseTrack loads "/pics/" + trackName as the minimap
     * picture drawn by drawMinimap.
     */
    String trackName = "";
    String trackTitle = "";
    String trackCode = "";
    /**
     * Header tokens four and five of the map, parsed as decimal integers and passed to setColor;
     * chooseTrack replaces skyColor with a fixed dark value when weather is above 0.
     */
    int skyColor = 0;
    int groundColor = 0;    
    /**
     * Selects texts[61 + trackIndex] as the track folder name and prizeValues/prizeIndex entries
     * on the track screen. Browsing wraps it within 0 to 15. Mode 3 starts it at canvas.random(4L)
     * and adds 1 + canvas.random(6L) after each race.
     */
    int trackIndex = 0;
    /**
     * Number of 4000-unit steps per map segment. updateLap counts carLaps down from mapScale - 1
     * and moves to the next map segment only when it wraps, and loadTrack multiplies trackLength
     * by it. With 2, a car changes map segment every 8000 depth units.
     */
    int mapScale = 2;
    /**
     * Frames counted by runRace once every human car, or every computer-driven car, is done. At
     * exactly 100 the wait screen is shown and drawing stops. Past 100, updateLap no longer
     * records best times in the race stage.
     */
    int finishTicks = 0;
    /**
     * Number of races in the series: chooseGameMode returns 1, 16 or 3, and startRace loops while
     * raceIndex < gameMode. Mode 1 lets chooseTrack browse tracks, mode 3 picks them at random,
     * and saving is offered only when the value is above 1.
     */
    short gameMode = 0;
    /**
     * Races completed in the current series. It is written to the save string after it is raised,
     * so a loaded series resumes at the next race.
     */
    short raceIndex = 0;
    String currentLabel = "";
    /**
     * Humans taking part, cycled 1 to 3 in the main menu. It decides how many seats chooseDriver
     * runs for, how many qualifying sessions run, and the race length of 4 + playerCount laps.
     */
    short playerCount = 1;
    /**
     * Picks the resource "/lang0" + languageIndex + ".txt"; the menu cycles it from 1 to
     * languageCount.
     */
    short languageIndex = 1;
    short languageCount = 2;
    
    /**
     * How many prize entries initPrizes creates; 16 covers every track index the track screen can
     * show.
     */
    short randomCount = 16;
    /**
     * Seat-to-car map: entry n (1..playerCount) is the car id human n drives, and entry 0 is
     * unused. saveMenu and loadState always persist entries 1 to 3, whatever playerCount is.
     */
    short[] selectedCarIds = new short[10];
    /**
     * initPrizes fills these per track index: a time in milliseconds shown through formatTime, and
     * the car whose card is shown beside it.
     */
    long[] prizeValues = new long[20];
    short[] prizeIndex = new short[20];

    /**
     * Per-segment map columns, filled by readTrackFile in file order: curve, hill, width, left
     * object, right object, left side, right side. The 210 entries bound segmentCount. updateLap
     * stages a car's current segment from them, and computeTrackPath turns segCurve into the
     * minimap outline.
     */
    short[] segCurve = new short[210]; 
    short[] segHill = new short[210]; 
    short[] segWidth = new short[210]; 
    short[] segLeftObject = new short[210]; 
    short[] segRightObject = new short[210]; 
    short[] segLeftSide = new short[210]; 
    short[] segRightSide = new short[210]; 
    /**
     * computeTrackPath sets viewMinX/viewMinY to one less than the smallest path point, so
     * drawMinimap can subtract them and keep dots at non-negative offsets. viewCenterX/viewCenterY
     * are the mean path point that drawTrackCurve centres the preview on.
     */
    short viewMinX = 0;
    short viewMinY = 0; 
    short viewCenterX = 0;
    short viewCenterY = 0; 
    /**
     * Minimap points: the track position at the start of each segment divided by 50, filled by
     * computeTrackPath. Entries after the last computed point up to 199 are zeroed.
     */
    short[] pathX = new short[210]; 
    short[] pathY = new short[210]; 
    short scrollX = 0; 
    /**
     * Phase of the wavy tiling in drawRoadBackground, raised by 5 on every call.
     */
    short scrollOffset = 0; 
    /**
     * Car id that drawNextCar tries next while drawTrack paints bands. It follows carSeat in place
     * order, and it is set to carCount to stop drawing cars for the frame.
     */
    short nextCar = 0; 
    short segmentCount = 0;
    /**
     * Depth of one full lap, segmentCount * 4000 * mapScale. drawNextCar takes depth differences
     * modulo it, and initCar places the grid just short of it.
     */
    long trackLength = 0L;    
    
    /**
     * Car id whose view, HUD and camera are drawn. It follows the focused human's car, except when
     * key 8 cycles the view through the cars in the race stage.
     */
    short playerCar = 0; 
    /**
     * Human seat (1..playerCount) currently at the controls. Qualifying loops it through every
     * seat, the race starts with findPlayerSlot, and switchCar rotates it.
     */
    short focusRank = 1; 
    /**
     * Copies of the viewed car's lateral position and depth. Only camera mode 1 smooths
     * cameraHeading, and in that mode drawNextCar measures other cars from cameraPos.
     */
    int cameraHeading;
    int cameraPos;    
    /**
     * Cycled 0, 1, 2 by key 9. In modes 0 and 2, drawCarFull draws the viewed car's own parts and
     * drawNextCar skips it. In mode 1 it is drawn as a sprite from a higher camera.
     */
    short cameraMode = 0; 
    /**
     * Restored when runRace ends and when a car leaves the pits, because finishing and pit entry
     * switch the viewed car's camera.
     */
    short savedCameraMode = 0; 
    /**
     * Cooldown for key 9: set to 5 on a camera change and counted down every frame. While it is
     * above 0 and infoTimer is 0, the camera mode name is shown.
     */
    short flashTimer = 10; 
    /**
     * While above 0, drawCarFull shows the car card instead of lap and place, and key 8 is ignored
     * until it drops below 20.
     */
    short infoTimer = 0; 
    /**
     * Moved one step toward 0 each frame from either sign. Positive values show texts[31] with the
     * value divided by 8, and make updateCar run the AI for the car whose index + 1 equals
     * focusRank. Negative values show texts[30].
     */
    short bonusTimer = 0; 
    /**
     * Frames left in the current human's turn, reset to 1000. It only counts down in the race
     * stage with more than one human. At 100 it starts a -50 bonusTimer warning, and at 0 runRace
     * calls switchCar.
     */
    int timeLeft = 0; 
    /**
     * Set by updateLap to +50 for a new best lap and -50 for an ordinary lap. The sign picks the
     * text drawCarFull shows, and runRace moves it one step toward 0 per frame.
     */
    short messageOffset = 0; 
    /**
     * Steps 0, 2, ... 10 and back to 0, raised by 2 per frame in every loop; values above 5 are
     * the visible half of every blink.
     */
    short blinkTick = 0; 
    /**
     * Index of the road-window entry whose curve and hill updateCar uses for drift and camera
     * sway: 2 for the viewed car in camera mode 1, otherwise 1.
     */
    short cameraSlot = 1; 
    
    /**
     * Filled by drawTrack, not with trig values. Entry k holds the sum of curve values (sinTable)
     * and hill values (cosTable) of window entries 2..k-1 for the viewed car. drawNextCar and
     * drawCarSprite read entry seg + 1 to bend a sprite with the road.
     */
    int[] sinTable = new int[15]; 
    int[] cosTable = new int[15]; 
    /**
     * Per-car road window, indexed [car][0..segmentsAhead]: entry 0 is at the car and entry
     * segmentsAhead is the farthest. updateLap pushes each new step in at the far end and shifts
     * the rest toward 0. Speed holds curve, Revs hill, Dist road half-width, Bar right object,
     * Side left object, Side2 right side and Side3 left side.
     */
    short[][] carSpeedHistory = new short[11][15]; 
    short[][] carRevsHistory = new short[11][15]; 
    short[][] carDistHistory = new short[11][15]; 
    short[][] carBarHistory = new short[11][15]; 
    short[][] carSideHistory = new short[11][15]; 
    short[][] carSideHistory2 = new short[11][15]; 
    short[][] carSideHistory3 = new short[11][15]; 
    
    /**
     * Screen coordinates of each visible window entry, computed by drawTrack before it paints.
     * They hold the left and right road edges, the same edges widened by 2 pixels per step toward
     * the car, and carShadowBase, the projection of a point 10000 off in y used as a band's lower
     * edge.
     */
    short[] carBarX = new short[15]; 
    short[] carBarLeft = new short[15]; 
    short[] carBarY = new short[15]; 
    short[] carBarTop = new short[15]; 
    short[] carRightX = new short[15]; 
    short[] carLeftX = new short[15]; 
    short[] carRightY = new short[15]; 
    short[] carLeftY = new short[15]; 
    short[] carShadowBase = new short[15]; 

    /**
     * Staging values for the next window step, copied from the map by updateLap when a car enters
     * a new segment. carStrain holds curve << 7, carTilt hill >> 6, and carTarget (width << 11) +
     * 10000. carGrip and carSteerGrip hold the right and left objects, carAccel and carBrake the
     * right and left sides.
     */
    short[] carStrain = new short[11]; 
    short[] carTilt = new short[11]; 
    short[] carTarget = new short[11]; 
    short[] carGrip = new short[11]; 
    short[] carSteerGrip = new short[11]; 
    short[] carAccel = new short[11]; 
    short[] carBrake = new short[11]; 
    /**
     * Indexed by gear 1..6, with entry 0 unused. gearRatios converts between engine speed carSpeed
     * and road speed carDistance; gearShift divides both acceleration and the per-frame drag.
     */
    short[] gearRatios = new short[7]; 
    short[] gearShift = new short[7]; 
    String[] carNames = new String[11]; 
    String[] carSponsors = new String[11]; 
    /**
     * Pit slot table: entry n holds the car using slot n, or 0 when free. findFreeLap hands out
     * slots from the highest index, updateCar fills and frees them, and resetCars clears the
     * table.
     */
    short[] carRank = new short[11]; 
    /**
     * Offset inside a body's 30-sprite block for the card portrait; 28 is where addDriverSprites
     * loads pilot_01.
     */
    short[] carPaint = new short[11]; 
    /**
     * 1 while throttle is applied, 0 otherwise. Manual upshift in updatePlayer needs it at 0, so
     * it fires only on the first frame of a press.
     */
    short[] carDamage = new short[11]; 
    
    /**
     * Frames in a row without throttle, reset when throttle is applied.
     */
    short[] carPitStops = new short[11]; 
    short[] carPitTime = new short[11]; 
    /**
     * Camera mode last used for each car, so moving the view or control with key 8 or switchCar
     * restores it.
     */
    short[] carCameraMode = new short[11]; 
    /**
     * Fuel and tyre levels, 9000 full and 0 empty. updateCar lowers fuel with road speed and tyres
     * with steering, pit states 3 and 4 refill them, and drawCarFull shows both as bars.
     */
    short[] carPosX = new short[11]; 
    short[] carPosY = new short[11]; 
    /**
     * carPrevX/Y keep the levels at the previous lap line, and carDeltaX/Y the drop since then
     * (previous minus current). updateLap uses the drop to predict whether the car can manage
     * another lap.
     */
    short[] carPrevX = new short[11]; 
    short[] carPrevY = new short[11];     
    short[] carDeltaX = new short[11]; 
    short[] carDeltaY = new short[11]; 
    /**
     * Pit-needed flag, set at each lap line when fuel or tyres are below last lap's use plus a
     * margin. It drives the pit warning and AI steering to the pit side, and it stops AI
     * acceleration inside the pit area.
     */
    boolean[] carOnScreen = new boolean[11]; 
    /**
     * Pit slot taken in updateCar while the car is in the pit area, 0 otherwise; the car stops
     * when its segment reaches slot + 3.
     */
    short[] carSlot = new short[11]; 
    /**
     * Steps left in the current map segment, counting down from mapScale - 1; carLapCounter
     * advances when it goes below 0.
     */
    short[] carLaps = new short[11]; 
    /**
     * Non-zero means updateCar reads keys for this car; 0 means updateAI drives it. It is cleared
     * for the seat losing control in switchCar, for finished cars and, without assist, after a
     * car's first lap.
     */
    short[] carDriver = new short[11]; 
    /**
     * Seat number (1 to 3) of the human owning the car, or 0 for computer cars; unlike carDriver
     * it stays set for the whole series.
     */
    short[] carPlayer = new short[11]; 
    /**
     * Current map segment of the car, 0..segmentCount; going past segmentCount completes a lap.
     */
    short[] carLapCounter = new short[11]; 
    short[] carFuel = new short[11]; 
    /**
     * Position 1..carCount by carDepth, recomputed at the start of each frame by computePlaces.
     * carSeat is its inverse and is sized one larger for the entry written after the last place.
     */
    short[] carPlace = new short[11]; 
    /**
     * Grid slot used only inside initCar: 11 - index in qualifying, and the qualifying rank in the
     * race.
     */
    short[] carRoadSpeed = new short[11]; 
    short[] carSeat = new short[12];
    short[] carTimer = new short[11]; 
    /**
     * Per-frame draw mark for drawNextCar: 0 untouched, 1 being checked, 2 finished for this
     * frame; drawTrack clears it every frame.
     */
    short[] carState = new short[11]; 
    /**
     * Steering value. Keys add ±75 per frame, updateAI sets it directly, and updateCar halves it
     * every frame. It also slows the car, shifts the cockpit and wears the tyres.
     */
    short[] carSteerTarget = new short[11]; 
    /**
     * Road speed, derived each frame as carSpeed * gearRatios[gear] / 800 and reduced by steering
     * and road edges. It moves the car and is shown divided by 5 on the HUD.
     */
    short[] carDistance = new short[11]; 
    /**
     * Engine speed, clamped to 0..8500 in updateCar. Acceleration adds to it, and recalcSpeed
     * rebuilds it from carDistance after gear changes.
     */
    short[] carSpeed = new short[11]; 
    /**
     * Gear 1..6. carShiftDir is this frame's shift request (+1, -1 or 0) and is cleared at the
     * start of updateCar.
     */
    short[] carGearIndex = new short[11]; 
    short[] carShiftDir = new short[11]; 
    /**
     * Per-car assists, each 0 or 1: automatic gear changes, and inverted throttle, where the car
     * accelerates unless the key is held.
     */
    short[] carAutoGear = new short[11];
    short[] carAutoThrottle = new short[11];
    /**
     * Pit stop state 0..5 and its animation counters. Progress raises the camera, shake pushes the
     * wheels outward, height drives the crew marker, and offset slides the marker in from the
     * screen edge.
     */
    short[] carPitState = new short[11]; 
    short[] carPitProgress = new short[11]; 
    short[] carPitShake = new short[11]; 
    short[] carPitHeight = new short[11]; 
    short[] carPitOffset = new short[11]; 
    boolean[] carPitDone = new boolean[11]; 
    /**
     * True on frames when the car is in the pit area near the right road edge. It blocks camera
     * changes and, together with carOnScreen, AI acceleration.
     */
    boolean[] carInPit = new boolean[11]; 
    /**
     * True while the car is within the first 14 map segments, the area where pit entry is checked.
     */
    boolean[] carBehind = new boolean[11]; 
    boolean[] carFlagged = new boolean[11]; 
    /**
     * Spark direction after a gear change (-1 after a downshift, 0 after an upshift), plus a
     * 20-frame timer set with it.
     */
    short[] carSparkDir = new short[11]; 
    short[] carSparkTimer = new short[11]; 
    short[] carFlash = new short[11]; 
    /**
     * carRankByTime holds each car's rank from qualifying, race or points, depending on the last
     * sort. carIdByRank is its inverse (1-based) and feeds the ranking screens and awardPoints.
     */
    short[] carRankByTime = new short[11]; 
    short[] carIdByRank = new short[11]; 
    /**
     * 1 once the car has finished the session, or when it takes no part in a qualifying session;
     * runRace waits on it.
     */
    short[] carDone = new short[11]; 
    /**
     * Championship points, kept across races, reset by clearPoints and restored from a save.
     */
    short[] carPoints = new short[11]; 
    /**
     * Completed laps. It starts at -1, so the first pass over the line gives 0 and records no lap
     * time.
     */
    short[] carLapNumber = new short[11]; 
    /**
     * Lap times in milliseconds from System.currentTimeMillis. carBestTime starts at the 500000
     * sentinel set by resetTimes, and carLapStart is moved forward by the time spent paused.
     */
    long[] carLapTime = new long[11]; 
    long[] carBestTime = new long[11]; 
    long[] carLapStart = new long[11]; 
    /**
     * Parity (0 or 1) that decides which alternate bands drawTrack paints in the stripe style;
     * updateLap flips it for the viewed car at every step.
     */
    short[] carSide = new short[11]; 
    /**
     * Lateral target chosen by updateAI or the pit code, in carHeading units.
     */
    short[] carSteerAim = new short[11]; 
    /**
     * Lateral position across the road, in the same units as the half-width in carDistHistory;
     * updateCar puts the car back inside whenever it passes that half-width.
     */
    int[] carHeading = new int[11]; 
    /**
     * carDepth is the distance travelled along the track and is not wrapped at laps. carDepth2 is
     * the distance into the current 4000-unit step; updateLap takes 4000 off whenever it goes
     * over.
     */
    int[] carDepth = new int[11]; 
    int[] carDepth2 = new int[11]; 
    /**
     * Body number 1..5 assigned by initCar; it selects the car's sprite block and carColor entry.
     */
    short[] carNumber = new short[11]; 
    /**
     * Per-side bounce values that jiggle wheels and cockpit. At the road edges they come from
     * canvas.random, otherwise from bits of carDepth.
     */
    short[] carSuspL = new short[11]; 
    short[] carSuspR = new short[11];
    /**
     * Yaw accumulator clamped to ±15000. Its value >> 8, taken modulo 360, is the angle that
     * splits road speed between lateral and forward motion.
     */
    int[] carYawRate = new int[11];
    /**
     * Per roadside object type, set by addCarSprite: 0 makes drawCarSprite pick frame 4 or 5 by
     * distance, and any other value picks frame 0.
     */
    short[] carLapFlag = new short[11];
    /**
     * Colour per body number, set in runMainMenu for bodies 1 to 5 and used for the stripes on
     * markers and the cockpit.
     */
    int[] carColor = new int[11]; 

    /**
     * Screen y of the horizon, computed each frame from viewY and cameraSway; the sky is filled
     * above it and the skyline drawn on it.
     */
    short  horizonY;
    short carCount = 1;                  // numero di auto in gara
    short lapsTotal = 1;                 // numero di giri per la gara
    short raceStage = 1;                 // stato di gara: (0: scelta circuito; 1: qualifica; 2: gara; 3: classifica finale)
    /**
     * Assist choices being edited in chooseDriver; startRace copies them to the chosen car.
     */
    short autoGear = 0;
    short autoThrottle = 0;
    String stageLabel = "";              // denominazione dello stage di gara (nome-fase) 
    String lapMessage;                   // messaggi di passaggio sul traguardo 
    /**
     * Horizontal offset of the skyline strip; updateCar moves it against the road curve and wraps
     * it to the sprite width.
     */
    int roadScroll = 0;
    /**
     * Vertical horizon shift accumulated from hills for the viewed car, clamped to ±1000.
     */
    int cameraSway = 0;
    short segmentsAhead = 8;             // numero di segmenti di strada visibili (profondità di disegno) 
    short flagSeen = 0;
    short shadowPhase = 0; 

    public short startCar = 1; 
    public short startSpeed = 0; 
    /**
     * Sprite slot bases. spriteOffset holds UI pictures (loading, wallpaper) and spriteBase HUD
     * and track pictures. spriteMenu holds car blocks of 30 slots per body, with shared wheel
     * frames at +3..+5, and spriteCarBase holds roadside objects in blocks of 15 per type.
     */
    public short spriteBase = 350; 
    public short spriteMenu = 50; 
    public short spriteCarBase = 450; 
    public short spriteOffset = 0; 
    public int flagCount = 0;
    
    private Display display;
    public RegistrationCanvas canvas;
    /**
     * Record store for the three save slots, opened and closed by saveMenu.
     */
    public RmsStore saveStore = new RmsStore();

    short spareValue = 0;
    /**
     * Total and completed steps for showLoading's progress bar.
     */
    short loadingTotal = 0;
    short loadingDone = 0;
    /**
     * Start countdown, raised by 5 per frame up to 220. drawCarFull lights one, two and then three
     * lamps, and sets startSignal to 10 once it passes 200.
     */
    int raceTicks = 0;
    /**
     * 10 once the start lights clear; until then updateCar applies neither key input nor AI.
     */
    short startSignal = 0;
    boolean started = false;
    /**
     * Ends runRace's loop; it is set only when checkAllFinished returns true after the finish
     * delay.
     */
    boolean raceFinished = false;
    //</editor-fold>    
    
    public void run() {
        // Runs on the thread started in startApp, so menus and races all run there, and the MIDlet
        // ends when runMainMenu returns.
        runMainMenu();
    }

    @Override
    public void startApp() {
        started = true;
        
        display = Display.getDisplay(this);
        canvas = new RegistrationCanvas();
        canvas.checkRegistration("007");       
        
        // An exception from setCurrent is ignored so the game thread still starts.
        try { display.setCurrent(canvas); } catch (Exception e) {}
        // The game runs on its own thread, so startApp returns to the platform right away.
        new Thread(this).start();
    }

    @Override
    public void pauseApp( ) {
        // Pausing ends the MIDlet instead of suspending it.
        notifyDestroyed();
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

//<editor-fold defaultstate="collapsed" desc="carInit">
    
    public void initCar(int idx) {        
        // Resets the visible road window to a straight road with half-width 8000 and no objects.
        // The updateLap loop further down then replays the track up to the grid position, so the
        // window matches where the car stands.
        for (int i = 0; i <= segmentsAhead; i++) {
            carSpeedHistory[idx][i] = 0;
            carRevsHistory[idx][i] = 0;
            carDistHistory[idx][i] = 8000;
            carBarHistory[idx][i] = 0;
            carSideHistory[idx][i] = 0;
            carSideHistory2[idx][i] = 0;
            carSideHistory3[idx][i] = 0;
        }
        
        carStrain[idx] = 0;
        carTilt[idx] = 0;
        carTarget[idx] = 8000;
        carGrip[idx] = 0;
        carSteerGrip[idx] = 0;
        carAccel[idx] = 0;
        carBrake[idx] = 0;
        
        carSlot[idx] = 0;
        carLaps[idx] = 0;
        carFuel[idx] = 0;
        carPosX[idx] = 9000; //fuel
        carPosY[idx] = 9000; //tyres
        
        carDriver[idx] = 0;        
        // Records the full levels as the previous lap values, so the first consumption delta is 0.
        saveCarPos(idx);
        updateCarDelta(idx);
        
        carDistance[idx] = 0;
        carPitState[idx] = 0;
        carPitProgress[idx] = 0;
        carPitShake[idx] = 0;
        carPitDone[idx] = false;
        carInPit[idx] = false;
        carBehind[idx] = false;
        carFlagged[idx] = false;
        carPitHeight[idx] = 0;
        carPitOffset[idx] = 0;
        
        // Qualifying grid: every car starts carCount steps short of the line, centred. With 5 cars
        // and trackLength 400000, each carDepth is 380000.
        if (raceStage == 1) {
            carDepth[idx] = (int) (-carCount * 4000 + trackLength);
            carHeading[idx] = 0;
            carRoadSpeed[idx] = (short) (11 - idx);
        }        
        // Race grid from the qualifying rank, read here before carRankByTime is overwritten
        // further down. Rank r starts r steps short of the line, odd ranks at +3000 and even ranks
        // at -3000. Rank 3 with trackLength 400000 gets depth 388000 and heading +3000.
        if (raceStage == 2) {
            carRoadSpeed[idx] = carRankByTime[idx];
            carDepth[idx] = (int) (-carRoadSpeed[idx] * 4000 + trackLength);
            carHeading[idx] = 0 + (carRoadSpeed[idx] % 2 * 2 - 1) * 3000;
        }

        // carDepth2 starts at the full depth, and each updateLap call takes off one 4000 step,
        // shifting a segment into the window and advancing carLapCounter. The lap fields updateLap
        // can change on a lap wrap are reset after the loop.
        carDepth2[idx] = carDepth[idx];
        carLapCounter[idx] = 0;

        while (carDepth2[idx] > 4000) {
            updateLap(idx);
        }

        // Stripe parity from the step number of the start depth: 388000 / 4000 = 97, which gives
        // 1.
        carSide[idx] = (short) canvas.mod(carDepth[idx] / 4000, 2);
        carTimer[idx] = 0;
        carPitStops[idx] = 0;
        carPitTime[idx] = 0;
        // The part-step left by the loop is dropped, so the car starts exactly at a step boundary
        // of its window.
        carDepth2[idx] = 0;
        // Bodies cycle 1..5: index 0 gets 1, index 4 gets 5, and index 5 gets 1 again.
        carNumber[idx] = (short)(idx % 5 + 1); //idx dell'immagine auto
        carSuspL[idx] = 0;
        carSuspR[idx] = 0;
        carYawRate[idx] = 0;
        carSpeed[idx] = 0;
        carGearIndex[idx] = 1;
        carSparkTimer[idx] = 0;
        carFlash[idx] = 0;
        // Starts at -1 so that crossing the line at the start makes it 0 without recording a lap
        // time.
        carLapNumber[idx] = -1;
        carLapTime[idx] = 0L;
        carLapStart[idx] = System.currentTimeMillis();
        carDone[idx] = 0;
        // Provisional ranks 1..carCount by index, replaced when the car finishes or the session
        // ends.
        carRankByTime[idx] = (short) (idx + 1);
        carIdByRank[carRankByTime[idx]] = (short) idx;
        // Names come from fixed offsets in the language table, so the order of the language file
        // decides them.
        carSponsors[idx] = texts[idx + 12];
        carNames[idx] = texts[idx + 32];
        carPaint[idx] = 28; //idx vernice
    }

    /**
     * Copies the current fuel and tyre levels as the reference for the next delta.
     */
    public void saveCarPos(int idx) {
        carPrevX[idx] = carPosX[idx];
        carPrevY[idx] = carPosY[idx];
    }  

    /**
     * Drop since the last saveCarPos, previous minus current, positive when the levels fell; 9000
     * then 6000 gives 3000.
     */
    public void updateCarDelta(int idx) {
        carDeltaX[idx] = (short) (carPrevX[idx] - carPosX[idx]);
        carDeltaY[idx] = (short) (carPrevY[idx] - carPosY[idx]);
    }
    
//</editor-fold>
    
//<editor-fold defaultstate="collapsed" desc="addCarSprites (car/driver/wheels)">
    
    public void addCarSprite(int idx, String dir, int lapMs) {
        // A non-zero lapMs gives the object type the single frame at offset 0 of its 15-slot
        // block. With 0, two distance frames load at offsets 4 and 5, and drawCarSprite chooses
        // between them.
        carLapFlag[idx] = (short) lapMs;        
        if (lapMs == 0) {
            canvas.loadSprite(spriteCarBase + (idx * 15) + 4, dir + "/obj_09");
            canvas.loadSprite(spriteCarBase + (idx * 15) + 5, dir + "/obj_10");
        } else {
            canvas.loadSprite(spriteCarBase + (idx * 15), dir + "/obj_01");
        }
    }

    public void addDriverSprites(int idx, String dir) {
        // Slots are spriteMenu + 30 * body + offset; offset 28 is the portrait that drawCarInfo
        // draws through carPaint.
        canvas.loadSprite(spriteMenu + (idx * 30) + 18, dir + "/CR_07");
        canvas.loadSprite(spriteMenu + (idx * 30) + 28, dir + "/pilot_01");
    }

    public void addCarSprites(int idx, String dir) {
        // Body block offsets 15, 18, 19 and 20. drawNextCar uses 15 + frame with frame 3..5, and
        // offset 15 of body 9 is the silhouette drawn by drawCarRow.
        canvas.loadSprite(spriteMenu + (idx * 30) + 15, dir + "/sil");
        canvas.loadSprite(spriteMenu + (idx * 30) + 18, dir + "/CR_07");
        canvas.loadSprite(spriteMenu + (idx * 30) + 19, dir + "/CR_09");
        canvas.loadSprite(spriteMenu + (idx * 30) + 20, dir + "/CR_11");
    }        
    
    public void addWheelSprites(String dir) {
        // Wheel frames shared by every car at spriteMenu + 3..5, matching the frame numbers 3..5
        // that drawNextCar uses.
        canvas.loadSprite(spriteMenu + 3, dir + "/wh_07");
        canvas.loadSprite(spriteMenu + 4, dir + "/wh_09");
        canvas.loadSprite(spriteMenu + 5, dir + "/wh_11");
    }        
//</editor-fold>
        
    public void runMainMenu()
    {
        // Canvas setup and the trig table must come before any drawing or sinOf call.
        canvas.initialize();      
        canvas.loadTrigTable("/SinCosTable.txt");        
        
        // Loads texts before any menu text or initCar reads it.
        loadLanguage(languageIndex);   
        
        keyAccelerate = Canvas.KEY_NUM4;
        keySteerLeft = Canvas.KEY_NUM5;
        keySteerRight = Canvas.KEY_NUM6;
       
        canvas.resetKeyFlags();
        canvas.repaintEnabled = true;
        canvas.clearBuffer();
        canvas.flushFrame();
        
        // The loading picture is loaded first because showLoading draws it at every step.
        canvas.loadSprite(spriteOffset + 2, "/pics/loading");
        // Eighteen showLoading calls follow against a total of 15, so the clamp in showLoading
        // holds the bar at full width for the last ones.
        loadingTotal = 15;
        loadingDone = 0;
        showLoading();
        canvas.loadSprite(spriteOffset + 5, "/pics/wallpaper_01");
        canvas.loadSprite(spriteBase + 1, "/pics/car_01/wheel");
        showLoading();
        canvas.loadSprite(spriteBase + 5, "/pics/car_01/signaloff");
        showLoading();
        canvas.loadSprite(spriteBase + 7, "/pics/car_01/revs");        
        canvas.loadSprite(spriteBase + 8, "/pics/car_01/cockpit");
        showLoading();
        canvas.loadSprite(spriteBase + 14, "/pics/car_01/start");
        showLoading();
        canvas.loadSprite(spriteBase + 16, "/pics/car_01/water");  
        showLoading();
        
        canvas.loadSprite(spriteBase + 50, "/pics/sole");        
        canvas.loadSprite(spriteBase + 51, "/pics/nuvolo");        
        canvas.loadSprite(spriteBase + 52, "/pics/pioggia");        
        canvas.loadSprite(spriteBase + 53, "/pics/cambio");
        canvas.loadSprite(spriteBase + 54, "/pics/acceleratore");
        showLoading();
        
        // Body 9 is the distant silhouette used by drawNextCar and by the menu markers.
        addCarSprites(9, "/pics/ecar_01");  
        showLoading();
        
        // Each body gets its portrait sprites and a colour for the stripe on its markers.
        addDriverSprites(1, "/pics/ecar_01");        
        carColor[1] = 0xEAE6E1;
        showLoading();
        
        addDriverSprites(2, "/pics/ecar_02");        
        carColor[2] = 0xD92317;
        showLoading();
        
        addDriverSprites(3, "/pics/ecar_03");        
        carColor[3] = 0x196318;        
        showLoading();
        
        addDriverSprites(4, "/pics/ecar_04");        
        carColor[4] = 0xD4C541;        
        showLoading();
        
        addDriverSprites(5, "/pics/ecar_05");        
        carColor[5] = 0x6EBAD0;        
        showLoading();
        
        addWheelSprites("/pics/wheel_01");        
        showLoading();
        
        // Fixed field size; the per-car arrays hold up to 11 entries.
        carCount = 5;
        segmentsAhead = 8;  
        
        // Road speed is carSpeed * ratio / 800: engine speed 8000 in gear 6 gives 2000, shown on
        // the HUD as 400.
        gearRatios[1] = 48;
        gearRatios[2] = 100;
        gearRatios[3] = 140;
        gearRatios[4] = 170;
        gearRatios[5] = 190;
        gearRatios[6] = 200;
        
        // Acceleration per frame is 10000 / gearShift (555 in gear 1, 111 in gear 6) and drag is
        // carSpeed / gearShift, so low gears both pull and lose more.
        gearShift[1] = 18;
        gearShift[2] = 26;
        gearShift[3] = 35;
        gearShift[4] = 50;
        gearShift[5] = 65;
        gearShift[6] = 90;
        showLoading();
        
        // Roadside object types 1, 2 and 5; drawTrack places type 5 beside pit segments.
        addCarSprite(1, "/pics/road_01/obj_01", 0);
        showLoading();
        
        addCarSprite(5, "/pics/box_01", 0);
        showLoading();
        
    	addCarSprite(2, "/pics/road_01/obj_02", 0);   
        showLoading();
        
        int done = 0; 
        
        canvas.running = true;
                      
        // Row pitch for the eight menu entries.
        int rh = (canvas.bufHeight / 8) - 2;
        int tx = canvas.bufWidth / 5;
        short sel = 0;
        int maxs = 8; //num voci menu
        
        // Three wobble phases 90 degrees apart, one per player marker, so the markers sway out of
        // step.
        short ax = 0;
        short ay = 90;
        short az = 180;        
        
        // Decides whether entry 6 is shown and reachable.
        canvas.unlocked = canvas.isUnlocked();
        
        if (canvas.unlocked) {
            assistEnabled = 1;
        }  else {
            assistEnabled = 0;
        }      
        
        // Black stripe transition, then a fresh frame timer before the loop.
        drawStripes(0, 0, 0);
        canvas.startTimer();
        canvas.setClipRect(canvas.clipX, canvas.clipY, canvas.bufWidth, canvas.bufHeight);
        
        while (done == 0)
        {
            blinkTick += 2;
            if (blinkTick > 10) blinkTick = 0;
            
            drawRoadBackground(spriteOffset + 5);
            canvas.graphics.setColor(200,190,0);
            canvas.drawLine(canvas.clipX + 10,canvas.clipH - 5, canvas.clipW - 10, canvas.clipH - 5);            
            canvas.drawText(0, tx, canvas.clipY + 5 + (rh * 0), texts[23], 1);
            canvas.drawText(0, tx, canvas.clipY + 5 + (rh * 1), texts[79], 1);
            // Entry 2 shows the player count; entry 4 shows the language name held in texts[0].
            canvas.drawText(0, tx, canvas.clipY + 5 + (rh * 2), texts[25] + " " + playerCount, 1);
            canvas.drawText(0, tx, canvas.clipY + 5 + (rh * 3), texts[26], 1);
            canvas.drawText(0, tx, canvas.clipY + 5 + (rh * 4), texts[27] + " " + texts[0], 1);
            canvas.drawText(0, tx, canvas.clipY + 5 + (rh * 5), texts[28], 1);
            
            // Entry 6 blinks only while locked; when unlocked it is not drawn and up/down skip it.
            if (blinkTick > 5 & assistEnabled == 0) canvas.drawText(0, tx, canvas.clipY + 5 + (rh * 6), texts[22], 1);            
            
            canvas.drawText(0, tx, canvas.clipY + 5 + (rh * 7), texts[29], 1);             
            
            // Each marker phase advances 10 degrees per frame.
            ax = (short) canvas.mod(ax + 10, 360);
            ay = (short) canvas.mod(ay + 10, 360);
            az = (short) canvas.mod(az + 10, 360);           
             
            // One marker per player at the selected row, each offset a little vertically and
            // wobbling sideways by sinOf / 50 pixels.
            if (playerCount > 2) 
            {            
                drawCarRow(3, (canvas.sinOf(ax) / 50) + tx - canvas.spriteWidth(spriteMenu + 270 + 15) - 4, canvas.clipY + 5 + (rh * sel));
            }
                        
            if (playerCount > 0)
            {            
                drawCarRow(1, (canvas.sinOf(az) / 50) + tx - canvas.spriteWidth(spriteMenu + 270 + 15) - 3, canvas.clipY + 7 + (rh * sel));
            }

            if (playerCount > 1)
            {            
                drawCarRow(2, (canvas.sinOf(ay) / 50) + tx - canvas.spriteWidth(spriteMenu + 270 + 15) - 5, canvas.clipY + 9 + (rh * sel));
            }

            canvas.flushFrame();
            
            canvas.limitFrameRate(100);
            
            if (isUpPressed())
            {
                canvas.clearKeys();
                sel--;
                // Skips the hidden entry when moving up, then clamps at the first entry.
                if (sel == 6 & assistEnabled != 0) sel--; //voce nascosta se sbloccato
                if (sel < 0) sel = 0;
            }
            
            if (isDownPressed())
            {
                canvas.clearKeys();
                sel++;
                if (sel == 6 & assistEnabled != 0) sel++; //voce nascosta se sbloccato
                if (sel >= maxs) sel = (short) (maxs - 1);
            }            
            
            if (isSelectPressed())
            {
                canvas.clearKeys();                
                
                // Entry 0 starts a new series and entry 1 loads one. The loading picture is
                // reloaded after startRace returns, because startRace may free its slot.
                if (sel == 0)
                {
                    startRace(true);                    
                    canvas.loadSprite(spriteOffset + 2, "/pics/loading");
                    drawStripes(0, 0, 0);
                    canvas.startTimer();
                }
                
                if (sel == 1)
                {
                    startRace(false);
                    canvas.loadSprite(spriteOffset + 2, "/pics/loading");
                    drawStripes(0, 0, 0);
                    canvas.startTimer();
                }
                
                // Cycles 1, 2, 3, 1.
                if (sel == 2)
                {
                    playerCount++; //PLAYER COUNT
                    if (playerCount > 3) { playerCount = 1; }
                }                
                if (sel == 3)
                {
                    canvas.setSoundEnabled(!canvas.soundEnabled); //SOUND ON/OFF
                }                
                
                if (sel == 4)
                {
                    languageIndex++; //LANGUAGE                    
                    if (languageIndex > languageCount) { languageIndex = 1; }
                    loadLanguage(languageIndex);
                }
                
                if (sel == 5)
                {
                    setupKeys();
                }
                
                // Only reachable while locked; refreshAssist re-reads the unlock state.
                if ((sel == 6) & (assistEnabled == 0))
                {
                    refreshAssist();                                                                                                        
                }
                
                if (sel == 7) //EXIT
                {
                    done = 1;
                }
            }
            
            // '#' leaves the menu at any time, waiting for release so the key does not reach the
            // next screen.
            if (canvas.isKeyDown(Canvas.KEY_POUND)) // '#'
            {
                done = 1;
                canvas.waitForKeyRelease(Canvas.KEY_POUND);
            }
        }  
                     
        // White stripe fade before ending the MIDlet.
        drawStripes(255,255,255);
        notifyDestroyed();
    }

    /**
     * Draws a menu marker: the body 9 silhouette, plus a line in carColor[car] two pixels below
     * its top, inset 6 and 5 pixels from its sides.
     */
    public void drawCarRow(int car, int x, int y)
    {
        canvas.drawSpriteTopLeft(spriteMenu + 270 + 15, x, y);
        canvas.graphics.setColor(carColor[car]);            
        canvas.graphics.drawLine(x + 6, y + 2, x + canvas.spriteWidth(spriteMenu + 270 + 15) - 5, y + 2);
    }
    
    /**
     * Asks the canvas for an unlock, then copies the new state into assistEnabled. Keys, frame
     * timer and repaint are reset afterwards so the menu loop resumes with no pending key.
     */
    public void refreshAssist()
    {
        canvas.requestUnlock();                                                        

        canvas.unlocked = canvas.isUnlocked();            

        if (canvas.unlocked) {
            assistEnabled = 1;
        }  else {
            assistEnabled = 0;
        }      

        canvas.clearKeys();
        canvas.startTimer();
        canvas.repaintEnabled = true;               
    }
    
//<editor-fold defaultstate="collapsed" desc="UI/menu">
    public short showWaitScreen(String message)
    {
        // Draws a single frame with the message between two lines and returns at once, without
        // waiting for a key as showMessage does; callers use it to cover slow loading.
        drawStripes(0, 0, 0);
        canvas.startTimer();
        
        canvas.repaintEnabled = true;
        canvas.clearKeys();
        drawRoadBackground(spriteOffset + 5);
        canvas.drawText(0, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipY + (canvas.bufHeight >> 1) - 5, message, 0);
        canvas.graphics.setColor(200,190,0);
        canvas.drawLine(canvas.clipX + 10, (canvas.bufHeight / 2) - 15, canvas.clipW - 10, (canvas.bufHeight / 2) - 15);            
        canvas.drawLine(canvas.clipX + 10, (canvas.bufHeight / 2) + 15, canvas.clipW - 10, (canvas.bufHeight / 2) + 15);
        canvas.flushFrame();

        return 1;
    }
        
    public short showMessage(String message)
    {
        // Redraws the message every frame until any key is pressed, then clears keys so that key
        // is not seen again; always returns 1.
        drawStripes(0, 0, 0);
        canvas.startTimer();
        
        int i = 0;
        canvas.clearKeys();
        while (i == 0)
        {
            drawRoadBackground(spriteOffset + 5);
            canvas.drawText(0, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipY + (canvas.bufHeight >> 1) - 5, message, 0);
            canvas.graphics.setColor(200,190,0);
            canvas.drawLine(canvas.clipX + 10, (canvas.bufHeight / 2) - 15, canvas.clipW - 10, (canvas.bufHeight / 2) - 15);            
            canvas.drawLine(canvas.clipX + 10, (canvas.bufHeight / 2) + 15, canvas.clipW - 10, (canvas.bufHeight / 2) + 15);
            canvas.flushFrame();
            canvas.limitFrameRate(100);
            
            if (canvas.lastPressedKey() != 0) { canvas.clearKeys(); i = 1; }            
        }

        return 1;
    }
    
    public short chooseGameMode()
    {
        // Entry pitch from the space below the logo, with the logo's width used as its height.
        int rh = (canvas.bufHeight - canvas.spriteWidth(spriteOffset + 2)) / 3;        
        int tx = canvas.bufWidth / 5;        
        
        short ax = 0;
        short ay = 45;
        short az = 90;                
        short sel = 0;
        
        int maxs = 3; //num voci menu
        drawStripes(0, 0, 0);
        canvas.startTimer();
        
        int done = 0;
        canvas.clearKeys();
        
        while (done == 0)
        {
            // The 16-race entry is locked without assist: select is ignored and a notice blinks
            // while it is highlighted.
            boolean locked = assistEnabled == 0 & sel == 1;
            
            blinkTick += 2;
            if (blinkTick > 10) blinkTick = 0;
                        
            drawRoadBackground(spriteOffset + 5);
            canvas.graphics.setColor(200,190,0);
            canvas.drawLine(canvas.clipX + 10,canvas.clipH - 5, canvas.clipW - 10, canvas.clipH - 5);
            
            canvas.drawSpriteCentered(spriteOffset + 2, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipY + 18);            
            
            canvas.drawText(0, tx, canvas.clipY + 20 + (rh * 1), texts[47], 1);
            canvas.drawText(0, tx, canvas.clipY + 20 + (rh * 2), texts[48], 1);
            canvas.drawText(0, tx, canvas.clipY + 20 + (rh * 3), texts[77], 1);
                                    
            ax = (short) canvas.mod(ax + 10, 360);
            ay = (short) canvas.mod(ay + 10, 360);
            az = (short) canvas.mod(az + 10, 360);           
             
            if (playerCount > 2) 
            {
                drawCarRow(3, (canvas.sinOf(ax) / 50) + tx - canvas.spriteWidth(spriteMenu + 270 + 15) - 4, canvas.clipY + 17 + (rh * (sel + 1)));
            }
                        
            if (playerCount > 0)
            {            
                drawCarRow(1, (canvas.sinOf(az) / 50) + tx - canvas.spriteWidth(spriteMenu + 270 + 15) - 3, canvas.clipY + 20 + (rh * (sel + 1)));                
            }

            if (playerCount > 1)
            {            
                drawCarRow(2, (canvas.sinOf(ay) / 50) + tx - canvas.spriteWidth(spriteMenu + 270 + 15) - 5, canvas.clipY + 23 + (rh * (sel + 1)));
            }            
            
            if (blinkTick > 5 & locked) canvas.drawText(0, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipY + (canvas.bufHeight >> 1) - 5, texts[46], 0);
            canvas.flushFrame();
            canvas.limitFrameRate(100);
            
            if (isUpPressed())
            {
                canvas.clearKeys();
                sel--;
                if (sel < 0) sel = 0;
            }

            if (isDownPressed())
            {
                canvas.clearKeys();
                sel++;
                if (sel >= maxs) sel = (short) (maxs - 1);
            }            

            if (isSelectPressed() & !locked)
            {
                done = 1;
                canvas.clearKeys();
                // Returns the number of races: entry 0 gives one race, entry 1 sixteen, entry 2
                // three random tracks.
                if (sel == 0) return 1;
                if (sel == 1) return 16;
                if (sel == 2) return 3;
            }            
        }

        return 1;
    }

    /**
     * Right-aligns val in exactly n characters: n - 1 spaces are prefixed and the last n
     * characters kept. padLeft(7, 2) is " 7", and a longer value loses its leading digits:
     * padLeft(123, 2) is "23".
     */
    public String padLeft(int val, int n)
    {
        String padding = "";
        for (short k = 1; k < n; k++) padding += " ";
        String s = (padding + val);
        return s.substring(s.length() - n, s.length());
    }

    public int saveMenu(boolean saving, String title)
    {
        int rh = (canvas.bufHeight - canvas.spriteWidth(spriteOffset + 2)) / 8;
        int tx = canvas.bufWidth / 3;        
        short ax = 0;
        short ay = 45;
        short az = 90;         
        // Starts on the back entry, index 3.
        short sel = 3;
        
        int maxs = 4; //num voci menu

        drawStripes(0, 0, 0);
        canvas.startTimer();
        
        int done = 0;
        canvas.clearKeys();
        
        saveSlotNames[1] = "";
        saveSlotNames[2] = "";
        saveSlotNames[3] = "";
        
        // If the store cannot be opened, the menu is skipped and 0 returned, so startRace treats
        // it as nothing loaded.
        if (!saveStore.open("SaveDB")) return 0;
        saveSlotNames[1] = saveStore.readRecord(1);
        saveSlotNames[2] = saveStore.readRecord(2);
        saveSlotNames[3] = saveStore.readRecord(3);
        
        if (saveSlotNames[1] == "") saveStore.addRecord("DBStore", "1");
        if (saveSlotNames[2] == "") saveStore.addRecord("DBStore", "2");
        if (saveSlotNames[3] == "") saveStore.addRecord("DBStore", "3");         
        
        String saveSlotValue = "";
               
        // Fixed-width save layout. Characters 0-7 hold gameMode, raceIndex, trackIndex and
        // playerCount, 2 each; 8-16 the three seat car ids, 3 each; 17-19 auto-gear digits; 20-22
        // auto-throttle digits; then 3 per car of points from 23. loadState reads the same
        // offsets, so the two must change together; mode 3, race 1, track 2 and 1 player begin " 3
        // 1 2 1".
        saveSlotValue += "" + padLeft(gameMode, 2) + 
                         "" + padLeft(raceIndex, 2) + 
                         "" + padLeft(trackIndex, 2) +
                         "" + padLeft(playerCount, 2);
                         
        saveSlotValue += "" + padLeft(selectedCarIds[1], 3) + 
                         "" + padLeft(selectedCarIds[2], 3) + 
                         "" + padLeft(selectedCarIds[3], 3);
        
        // Each assist is one digit, 0 or 1; seats beyond playerCount keep car id 0 and so record
        // car 0's settings.
        saveSlotValue += "" + carAutoGear[selectedCarIds[1]] +
                         "" + carAutoGear[selectedCarIds[2]] + 
                         "" + carAutoGear[selectedCarIds[3]];
        
        saveSlotValue += "" + carAutoThrottle[selectedCarIds[1]] +
                         "" + carAutoThrottle[selectedCarIds[2]] + 
                         "" + carAutoThrottle[selectedCarIds[3]];                  
        
        // With 5 cars the string is 23 + 15 = 38 characters.
        for (short ix = 0; ix < carCount; ix++)
        {
            saveSlotValue += padLeft(carPoints[ix], 3);
        }
        
        while (done == 0)
        {
            // Slot 2 is locked without assist.
            boolean locked = assistEnabled == 0 & sel == 1;
            
            blinkTick += 2;
            if (blinkTick > 10) blinkTick = 0;
            
            drawRoadBackground(spriteOffset + 5);
            canvas.graphics.setColor(200,190,0);
            canvas.drawLine(canvas.clipX + 10,canvas.clipY + 30, canvas.clipW - 10, canvas.clipY + 30);
            canvas.drawLine(canvas.clipX + 10,canvas.clipH - 20, canvas.clipW - 10, canvas.clipH - 20);
            
            canvas.drawText(0, canvas.clipX + 10, 0, title, 1);
            canvas.drawText(0, tx, canvas.clipY + 35 + (rh * 0), texts[80] + " 1", 1);
            canvas.drawText(0, tx, canvas.clipY + 35 + (rh * 1), texts[80] + " 2", 1);
            canvas.drawText(0, tx, canvas.clipY + 35 + (rh * 2), texts[80] + " 3", 1);
            canvas.drawText(0, tx, canvas.clipY + 35 + (rh * 3), texts[29], 1);                              

            ax = (short) canvas.mod(ax + 10, 360);           
            ay = (short) canvas.mod(ay + 10, 360);
            az = (short) canvas.mod(az + 10, 360);           
             
            if (playerCount > 2) 
            {            
                drawCarRow(3, (canvas.sinOf(ax) / 50) + tx - canvas.spriteWidth(spriteMenu + 270 + 15) - 4, canvas.clipY + 34 + (rh * sel));
            }
                        
            if (playerCount > 0)
            {            
                drawCarRow(1, (canvas.sinOf(az) / 50) + tx - canvas.spriteWidth(spriteMenu + 270 + 15) - 3, canvas.clipY + 37 + (rh * sel));                
            }

            if (playerCount > 1)
            {            
                drawCarRow(2, (canvas.sinOf(ay) / 50) + tx - canvas.spriteWidth(spriteMenu + 270 + 15) - 5, canvas.clipY + 39 + (rh * sel));
            }
            
            canvas.flushFrame();
            canvas.limitFrameRate(100);
            
            if (isUpPressed())
            {
                canvas.clearKeys();
                sel--;
                if (sel < 0) sel = 0;
            }

            if (isDownPressed())
            {
                canvas.clearKeys();
                sel++;
                if (sel >= maxs) sel = (short) (maxs - 1);                
            }       
               
            if (isSelectPressed() & !locked)
            {                
                done = 1;
                canvas.clearKeys();  
                // Entry 3 is back and only leaves the loop.
                if (sel != 3)
                {
                    if (saving)
                    {    
                        // If writing fails, done returns to 0 and the menu stays open; on success
                        // the slot is read back and the menu closes, returning 0.
                        saveSlotNames[sel + 1] = saveSlotValue;
                        
                        if (!saveStore.setRecord("DBStore", saveSlotNames[sel + 1], sel + 1)) { done = 0; continue; }
                        saveSlotValue = saveStore.readRecord(sel + 1);                                                                                                                                                                                
                    }
                    else
                    {
                        // A slot of 2 characters or fewer counts as empty and leaves the menu
                        // returning 0. A longer one closes the store before loadState and returns
                        // 1, so startRace skips the selection screens.
                        saveSlotValue = saveStore.readRecord(sel + 1);                       
                        if (saveSlotValue.length() > 2) { saveStore.close("SaveDB"); loadState(saveSlotValue); return 1; }
                    }
                }
            }     
        }

        saveStore.close("SaveDB");
        return 0;
    }

//</editor-fold>

    public String stripSpaces(String val) {
        // Keeps every character except spaces, so padded fields from padLeft parse: " 7" becomes
        // "7".
        String padding = "";
        for (short k = 0; k < val.length(); k++)
        {
            if (val.charAt(k) != ' ') padding += String.valueOf(val.charAt(k));
        }
        return padding;
    }    

    /**
     * Parses a string in saveMenu's layout. It needs at least 23 + 3 * carCount characters, all
     * digits apart from padding, or substring or Integer.parseInt throws. Car ids are parsed
     * before the assist digits because those index carAutoGear and carAutoThrottle by them.
     */
    public void loadState(String Name)
    {
        gameMode = (short) Integer.parseInt(stripSpaces(Name.substring(0, 2)));
        raceIndex = (short) Integer.parseInt(stripSpaces(Name.substring(2, 4)));
        trackIndex = (short) Integer.parseInt(stripSpaces(Name.substring(4, 6)));
        playerCount = (short) Integer.parseInt(stripSpaces(Name.substring(6, 8)));
                
        selectedCarIds[1] = (short) Integer.parseInt(stripSpaces(Name.substring(8, 11)));
        selectedCarIds[2] = (short) Integer.parseInt(stripSpaces(Name.substring(11, 14)));
        selectedCarIds[3] = (short) Integer.parseInt(stripSpaces(Name.substring(14, 17)));
        
        carAutoGear[selectedCarIds[1]] = (short) Integer.parseInt(stripSpaces(Name.substring(17, 18)));
        carAutoGear[selectedCarIds[2]] = (short) Integer.parseInt(stripSpaces(Name.substring(18, 19)));
        carAutoGear[selectedCarIds[3]] = (short) Integer.parseInt(stripSpaces(Name.substring(19, 20)));
        
        carAutoThrottle[selectedCarIds[1]] = (short) Integer.parseInt(stripSpaces(Name.substring(20, 21)));
        carAutoThrottle[selectedCarIds[2]] = (short) Integer.parseInt(stripSpaces(Name.substring(21, 22)));
        carAutoThrottle[selectedCarIds[3]] = (short) Integer.parseInt(stripSpaces(Name.substring(22, 23)));        
               
        for (short ix = 0; ix < carCount; ix++)
        {
            carPoints[ix] = (short) Integer.parseInt(stripSpaces(Name.substring(23 + (ix * 3), (23 + (3 * (ix + 1))))));                          
        } 
    }

    public boolean isSelectPressed()
    {
        // True while any of the listed key codes is down; the numeric codes go to canvas.isKeyDown
        // as they are, and the non-short-circuit | evaluates every test.
        return canvas.isKeyDown(-5) | 
               canvas.isKeyDown(Canvas.KEY_NUM5) | 
               canvas.isKeyDown(13) | 
                canvas.isKeyDown(32) | 
                 canvas.isKeyDown(-32);
    }
    
    public boolean isUpPressed()
    {
        // Same pattern as isSelectPressed: several codes are accepted for up, including keypad 2.
        return canvas.isKeyDown(-1) | 
               canvas.isKeyDown(Canvas.KEY_NUM2) | 
               canvas.isKeyDown(-10) | 
                canvas.isKeyDown(-59);                
    }

    public boolean isDownPressed()
    {
        return canvas.isKeyDown(-2) | 
               canvas.isKeyDown(Canvas.KEY_NUM8) | 
               canvas.isKeyDown(-11) | 
                canvas.isKeyDown(-60);                
    }
    
    public boolean isLeftPressed()
    {
        return canvas.isKeyDown(-3) | 
               canvas.isKeyDown(Canvas.KEY_NUM4) | 
               canvas.isKeyDown(-12) |
                canvas.isKeyDown(-61);                
    }

    public boolean isRightPressed()
    {
        return canvas.isKeyDown(-4) | 
               canvas.isKeyDown(Canvas.KEY_NUM6) | 
               canvas.isKeyDown(-13) | 
                canvas.isKeyDown(-62);                
    }    

    /**
     * Asks for accelerate, left and right in turn. Each variable is first set to keypad 8, which
     * isReservedKey rejects, so every loop runs at least once. It repeats, with a warning, until a
     * non-reserved key is pressed.
     */
    public void setupKeys()
    {
        drawStripes(0, 0, 0);
        canvas.startTimer();
        
        canvas.clearKeys();
        keyAccelerate = Canvas.KEY_NUM8;  
        
        while (isReservedKey(keyAccelerate))
        {
            canvas.startTimer();
            drawRoadBackground(spriteOffset + 5); 
            canvas.drawText(0, canvas.clipX + 10, canvas.clipY + 30 - 15, texts[55], 1);
            canvas.drawText(0, canvas.clipX + 10, canvas.clipY + (canvas.bufHeight / 3), texts[56], 1);
            canvas.drawText(0, canvas.clipX + 10, canvas.clipY + (canvas.bufHeight / 3) + 20, texts[43], 1);            
            
            canvas.graphics.setColor(200,190,0);
            canvas.drawLine(canvas.clipX + 10,canvas.clipY + 30, canvas.clipW - 10, canvas.clipY + 30);
            canvas.drawLine(canvas.clipX + 10,canvas.clipH - 20, canvas.clipW - 10, canvas.clipH - 20);                        
            
            canvas.flushFrame();
            canvas.limitFrameRate(100);
            
            keyAccelerate = canvas.waitForAnyKey();
            if (isReservedKey(keyAccelerate)) showMessage(texts[57]);
        }
        
        canvas.clearKeys();        
        keySteerLeft = Canvas.KEY_NUM8;

        while (isReservedKey(keySteerLeft))
        {            
            canvas.startTimer();
            drawRoadBackground(spriteOffset + 5);            
            canvas.drawText(0, canvas.clipX + 10, canvas.clipY + 30 - 15, texts[55], 1);
            canvas.drawText(0, canvas.clipX + 10, canvas.clipY + (canvas.bufHeight / 3), texts[56], 1);
            canvas.drawText(0, canvas.clipX + 10, canvas.clipY + (canvas.bufHeight / 3) + 20, texts[45], 1);
            
            canvas.graphics.setColor(200,190,0);
            canvas.drawLine(canvas.clipX + 10,canvas.clipY + 30, canvas.clipW - 10, canvas.clipY + 30);
            canvas.drawLine(canvas.clipX + 10,canvas.clipH - 20, canvas.clipW - 10, canvas.clipH - 20); 
            
            canvas.flushFrame();
            canvas.limitFrameRate(100);
            
            keySteerLeft = canvas.waitForAnyKey();
            if (isReservedKey(keySteerLeft)) showMessage(texts[57]);
        }
        
        canvas.clearKeys();
        
        keySteerRight = Canvas.KEY_NUM8;
        while (isReservedKey(keySteerRight))
        {
            canvas.startTimer();
            drawRoadBackground(spriteOffset + 5);
            canvas.drawText(0, canvas.clipX + 10, canvas.clipY + 30 - 15, texts[55], 1);
            canvas.drawText(0, canvas.clipX + 10, canvas.clipY + (canvas.bufHeight / 3), texts[56], 1);            
            canvas.drawText(0, canvas.clipX + 10, canvas.clipY + (canvas.bufHeight / 3) + 20, texts[44], 1);
            
            canvas.graphics.setColor(200,190,0);
            canvas.drawLine(canvas.clipX + 10,canvas.clipY + 30, canvas.clipW - 10, canvas.clipY + 30);
            canvas.drawLine(canvas.clipX + 10,canvas.clipH - 20, canvas.clipW - 10, canvas.clipH - 20);  
            
            canvas.flushFrame();
            canvas.limitFrameRate(100);
            
            keySteerRight = canvas.waitForAnyKey();
            if (isReservedKey(keySteerRight)) showMessage(texts[57]);
        }
        
        canvas.clearKeys();
    }

    // keys reserved by the game ('8', '9', '#', '*') cannot be assigned
    public boolean isReservedKey(int key)
    {
        // Bitwise | on booleans evaluates every comparison; the result is the same as with ||.
        return (key == Canvas.KEY_NUM8) | (key == Canvas.KEY_NUM9) | (key == Canvas.KEY_POUND) | (key == Canvas.KEY_STAR);
    }    
    
    public void startRace(boolean clearSelection)
    {
        drawStripes(0, 0, 0);
        canvas.startTimer();
        
        // Assists and camera choices are cleared for all cars; a loaded save or the driver choice
        // sets the human ones again.
        for (short ix = 0; ix < carCount; ix++)
        {
            carCameraMode[ix] = 0;  
            carAutoGear[ix] = 0;
            carAutoThrottle[ix] = 0;
        }
        
        resetTimes();
        resetCars();
        
        // Every car starts computer-driven; human seats are assigned below.
        for (short ix = 0; ix < carCount; ix++)
        {
            carDriver[ix] = 0;            
            carPlayer[ix] = carDriver[ix];            
        }
        
        int loaded = 0;
        // Only the load entry of the main menu opens the save menu here.
        if (clearSelection == false)
            loaded = saveMenu(false, texts[79]);
             
        if (loaded == 1)
        {
            // After a load, seats 1..playerCount get their saved cars back as both driver and
            // owner.
            for (int ix = 1; ix <= playerCount; ix++)
            {
                carDriver[selectedCarIds[ix]] = (short) ix;
                carPlayer[selectedCarIds[ix]] = (short) ix;            
            }
        }
        else {
            gameMode = chooseGameMode();
            // The loading picture is freed and the collector asked to run before the selection
            // screens; the end of each race and runMainMenu reload it.
            canvas.sprites[spriteOffset + 2] = null;
            System.gc();
            
            clearPoints();        
            short handCar;
            // Seats are handled in turn, so chooseDriver skips the cars earlier seats took through
            // carPlayer. A '#' in chooseDriver returns -10000 and abandons the series.
            for (int ix = 1; ix <= playerCount; ix++)
            {
                handCar = chooseDriver(ix, texts[24] + " " + ix);
                if (handCar == -10000) return;

                selectedCarIds[ix] = (short) handCar;
                carDriver[selectedCarIds[ix]] = (short) ix;
                carPlayer[selectedCarIds[ix]] = (short) ix;
                carAutoGear[selectedCarIds[ix]] = autoGear;
                carAutoThrottle[selectedCarIds[ix]] = autoThrottle;
            }

            // Single and 16-race series start at track 0; mode 3 starts at canvas.random(4L).
            trackIndex = 0;
            if (gameMode == 3) trackIndex = canvas.random(4L);
            raceIndex = 0;
        }
        
        // One iteration per race: track choice, qualifying, race, points and standings. Any screen
        // returning -10000 ends the series at once.
        while (raceIndex < gameMode)
        {                        
            // bonusBase is reset per race; updateBonusBase adjusts it while racing.
            bonusBase = (short) (3 + canvas.mod(gameMode, 1));
           
            // Stage 0 titles the first ranking screen with texts[5].
            raceStage = 0;
            
            weather = (short) canvas.random(3L);

            // Only single-race mode can browse tracks.
            if (chooseTrack(gameMode == 1) == -10000) return;            
 
            resetCars();
            showRanking(texts[5 + raceStage]);
            stageLabel = texts[5 + raceStage];

            //qualify
            lapsTotal = 1;             
            // Qualifying runs one one-lap session per human; in each, the computer cars and only
            // the focused human's car move.
            raceStage = 1;
            // Best times are cleared once before all sessions, so computer cars keep their fastest
            // lap across every session.
            resetTimes();
        
            for (focusRank = 1; focusRank <= playerCount; focusRank++)
            {
                resetCars();
                playerCar = selectedCarIds[focusRank];
                carDriver[selectedCarIds[focusRank]] = carPlayer[selectedCarIds[focusRank]];
                if (runRace() == -10000) return;            
            }
        
            // Ranks by best lap; initCar builds the race grid from this order.
            sortByBest();
            showRanking(texts[5 + raceStage]);
            stageLabel = texts[5 + raceStage];

            //race
            lapsTotal = (short) (4 + playerCount);           
            // Race length is 4 + playerCount laps, e.g. 6 with two humans.
            raceStage = 2;    

            // resetCars must follow sortByBest because initCar reads carRankByTime for the grid.
            resetCars();           
            resetTimes();
            
            // The human who qualified best drives first.
            focusRank = (short) findPlayerSlot();
            
            playerCar = selectedCarIds[focusRank];
            carDriver[selectedCarIds[focusRank]] = carPlayer[selectedCarIds[focusRank]];
            if (runRace() == -10000) return;            

            showRanking(texts[5 + raceStage]);
            stageLabel = texts[5 + raceStage];
            // Points use the finishing order that runRace left in carIdByRank; the results screen
            // shows the first three.
            awardPoints();
            showResults(texts[50], 3);
        
            //costructors
            sortByPoints();        
        
            // Stage 3 makes showRanking show points instead of times.
            raceStage = 3;
            showRanking(texts[5 + raceStage]);
            stageLabel = texts[5 + raceStage];           

            raceIndex++;
            // Mode 16 steps through tracks 0 to 15 in order; mode 3 jumps ahead 1 +
            // canvas.random(6L) tracks.
            if (gameMode == 3)
                trackIndex += 1 + canvas.random(6L);
            else
                trackIndex++;                        
            
            canvas.loadSprite(spriteOffset + 2, "/pics/loading");
            // After every race of a multi-race series the save menu opens in save mode.
            if (raceIndex > 0 & gameMode > 1) saveMenu(true, texts[78]);
        }  
        
        // The final screen shows only the leader of the points order sorted above.
        showResults(texts[49] + " " + texts[48], 1);        
    }

    /**
     * Finds the best qualifying rank held by a human car, then maps that car back to its seat. It
     * needs at least one car with carPlayer non-zero, since 100 is not a valid rank.
     */
    public int findPlayerSlot()
    {
        short m = 100;
        
        for (int ix = 0; ix < carCount; ix++)
        {
            if ((carRankByTime[ix] < m) & (carPlayer[ix] != 0)) m = carRankByTime[ix];                
        }                
        return findSeatIndex(carIdByRank[m]);
    }
    
    /**
     * Returns the seat whose car is carId, or 1 when none matches.
     */
    public int findSeatIndex(short carId)
    {
        for (short ix = 1; ix <= playerCount; ix++)
        {
            if (selectedCarIds[ix] == carId) { return ix; }                
        }                
        return 1;
    }    
    
    public void clearPoints()
    {
        for (short ix = 0; ix < carCount; ix++)
        {
            carPoints[ix] = 0;                
        }        
    }
    
    /**
     * 500000 ms is a sentinel larger than any expected lap; formatTime shows it as "8:20:00".
     */
    public void resetTimes() {
        for (short ix = 0; ix < carCount; ix++)
        {
            carBestTime[ix] = 500000L; 
        }            
    }
    
    /**
     * Points 10, 8, 6, 5, 4, 3, 2, 1 for the first eight ranks. Each award is guarded by carCount,
     * so with 5 cars ranks 6 to 8 are skipped.
     */
    public void awardPoints() 
    {
        if (carCount > 0) carPoints[carIdByRank[1]] += 10;
        if (carCount > 1) carPoints[carIdByRank[2]] += 8;
        if (carCount > 2) carPoints[carIdByRank[3]] += 6;
        if (carCount > 3) carPoints[carIdByRank[4]] += 5;
        if (carCount > 4) carPoints[carIdByRank[5]] += 4;
        if (carCount > 5) carPoints[carIdByRank[6]] += 3;
        if (carCount > 6) carPoints[carIdByRank[7]] += 2;
        if (carCount > 7) carPoints[carIdByRank[8]] += 1;        
    }    
    
    /**
     * One entry per track index: a random time from 80000 ms upward and a car id cycling through
     * carCount; 80000 + 4321 = 84321 shows as "1:24:32".
     */
    public void initPrizes()
    {
        for (int k = 0; k < randomCount; ++k)
        {
            prizeValues[k] = 80000 + canvas.random(10000L);
            prizeIndex[k] = (short)(k % carCount);
        }
    }

    /**
     * Scans pit slots from the highest index down and returns the first free one, or 0 when none
     * is free.
     */
    public short findFreeLap()
    {
        for (short ix = (short) (carCount - 1); ix >= 0; ix--)
        {
            if (carRank[ix] == 0)           
                return ix;                
        }
        
        return 0;
    }    

    /**
     * initCar runs for every car first, then the pit slot table is cleared, since initCar does not
     * touch it.
     */
    public void resetCars()
    {
        for (short i = 0; i < carCount; i++)
        {
            initCar(i);            
        }
        
        for (short i = 0; i < carCount; i++)
        {
            carRank[i] = 0;                    
        }
    }

    public int runRace()
    {
        drawStripes(0, 0, 0);
        canvas.startTimer();        
        
        // The camera starts on the viewed car's lateral position, depth and stored mode.
        cameraHeading = carHeading[playerCar];
        cameraPos = carDepth[playerCar];
        cameraMode = carCameraMode[playerCar];
        raceFinished = false;
        startSignal = 0;
        bonusTimer = 0;
        raceTicks = 0;
        messageOffset = 0;
        // The car card shows for the first 50 frames, and each human turn lasts 1000 frames.
        infoTimer = 50;
        timeLeft = 1000;
        finishTicks = 0;
        savedCameraMode = cameraMode;
        
        while (!raceFinished)
        {
            blinkTick += 2;
            if (blinkTick > 10) blinkTick = 0;
           
            // The horizon follows the viewed car's hill sway.
            horizonY = (short) (canvas.viewY + (cameraSway >> canvas.shift));
            
            canvas.graphics.setColor(skyColor);                        
            canvas.fillRectangle(canvas.clipX, canvas.clipY, canvas.bufWidth, horizonY);
            // Places are computed first, so collisions, AI and drawing all see this frame's order.
            computePlaces();                      

            if (raceStage == 2)
            {
                // Cars only interact in the race stage.
                resolveCollisions();
            }
            for (short ix = 0; ix < carCount; ix++) 
            {
                // In qualifying, only computer cars and the focused human's car are simulated; the
                // other human cars are marked done so the finish checks pass over them.
                if (raceStage != 1 | (raceStage == 1) & (carPlayer[ix] == 0) | (raceStage == 1) & (ix == selectedCarIds[focusRank]))
                {
                    updateCar(ix);
                    updateLap(ix);
                }
                else {                                                                    
                    carDone[ix] = 1;
                }
            }
            
            // Drawing stops once the finish delay has passed, so the remaining cars finish without
            // rendering.
            if (canvas.repaintEnabled)
            {
                drawTrack(playerCar);
                drawMinimap(playerCar);     
                if (weather > 1)
                {
                    drawRain(playerCar);
                }
                drawCarFull(playerCar);
                updateBonusBase();
            }

            if (raceTicks < 220) raceTicks += 5;

            // Key 8 moves the view to the next car in the race stage; infoTimer doubles as the
            // debounce.
            if (canvas.isKeyDown(Canvas.KEY_NUM8) & infoTimer < 20 & raceStage != 1) // '8': next car
            {
                playerCar += 1;
                infoTimer = 30;
                if (playerCar > carCount - 1) playerCar = 0;

                cameraHeading = carHeading[playerCar];
                cameraPos = carDepth[playerCar];
                cameraMode = carCameraMode[playerCar];
            }
            
            if (flashTimer > 0) flashTimer -= 1;

            // Time spent on the pause screen is added to every lap start, so lap times leave it
            // out.
            if (canvas.isKeyDown(Canvas.KEY_STAR)) // '*': pause
            {
                canvas.clearKeys();
                long time = System.currentTimeMillis();                          
                
                showMessage(texts[42]);
                
                time = System.currentTimeMillis() - time;
                for (short ix = 0; ix < carCount; ix++) 
                {
                    this.carLapStart[ix] += time;                    
                }                
            }

            // Each moves one step toward 0 per frame, from either side.
            if (messageOffset != 0) messageOffset -= canvas.sign(messageOffset);
            if (bonusTimer != 0) bonusTimer -= canvas.sign(bonusTimer);

            if (infoTimer > 0) infoTimer -= 1;

            if (timeLeft > 0)
            {
                // Turn countdown. At 100 frames left a negative bonus timer announces the change;
                // at 0, once the start has cleared, switchCar hands over control.
                if (raceStage == 2 & playerCount > 1) timeLeft -= 1;
                if (timeLeft == 100) bonusTimer = -50;
            }                                        
            else if ((startSignal == 10) & (raceStage == 2)) switchCar();

            // finishTicks counts once every human car is done, or once checkAllFinished finds
            // every computer-driven car done.
            if (allPlayersDone() | checkAllFinished()) 
            {                                                
                finishTicks += 1;

                if (finishTicks >= 100)
                {                        
                    // At exactly 100 the wait screen is shown once; from then on nothing is drawn
                    // and the loop runs until checkAllFinished ends it.
                    if (finishTicks == 100) showWaitScreen(texts[85]);
                    canvas.repaintEnabled = false;

                    if (checkAllFinished()) raceFinished = true;
                }                        
            }

            // Frames are flushed and throttled only before the finish delay.
            if (finishTicks < 100) 
            {                    
                canvas.flushFrame();                
                canvas.limitFrameRate(150);
            }

            // Key 9 cycles the camera, except while the car is in the pit area.
            if (canvas.isKeyDown(Canvas.KEY_NUM9) & flashTimer < 1 & !carInPit[playerCar]) // '9': camera
            {
                flashTimer = 5;
                cameraMode += 1;
                if (cameraMode > 2) cameraMode = 0;
                carCameraMode[playerCar] = cameraMode;
            }

            // '#' abandons the session; startRace returns on -10000.
            if (canvas.isKeyDown(Canvas.KEY_POUND)) // '#': quit
            {
                canvas.clearKeys();
                return -10000;
            }
        }

        for (short ix = 0; ix < carCount; ix++) //chi non e' arrivato si classifica al suo posto in pista
        {
            if (carDone[ix] == 0) { carRankByTime[ix] = carPlace[ix]; carIdByRank[carPlace[ix]] = ix; }
        }

        // Restores the mode saved when the viewed car finished or entered the pits.
        cameraMode = savedCameraMode;
        canvas.clearKeys();
        
        return 1;
    }
    
    /**
     * Walks places from the front through carSeat and sets bonusBase from the first place held by
     * a human car; it relies on computePlaces having filled carSeat this frame.
     */
    void updateBonusBase()
    {
        for (short rank = 1; rank <= carCount; rank++)
        {            
            if (carPlayer[carSeat[rank]] != 0)
            {                
                bonusBase = (short) (1 + ((10 - rank) >> 2));
                return;                    
            }
        }
    }
    
    /**
     * True when every car with carDriver 0 has carDone 1. On true it sets carDriver to 1 on every
     * car, so an immediate second call also returns true.
     */
    boolean checkAllFinished()
    { 
        for (int ix = 0; ix < carCount; ix++)
        {
            if ((carDriver[ix] == 0) && (carDone[ix] != 1)) return false;                            
        }
        
        for (int ix = 0; ix < carCount; ix++)
        {
            carDriver[ix] = 1;                                            
        }
        
        return true;    
    }
    
    /**
     * True when every human-owned car is done, and also when there are no human cars.
     */
    boolean allPlayersDone() {
        for (int ix = 0; ix < carCount; ix++)
        {
            if ((carPlayer[ix] != 0) && (carDone[ix] == 0)) return false;                            
        }
        return true;
    }    

    int chooseTrack(boolean browseTracks)
    {
        drawStripes(0, 0, 0);
        canvas.startTimer();
        
        // The wait screen covers the track load.
        showWaitScreen(texts[85]);
        
        // Prizes are rolled again each time the track screen opens.
        initPrizes();        
        
        // Camera and projection values for the rotating track preview; updateCar replaces the
        // camera values once racing.
        canvas.cameraX = 0;
        canvas.cameraY = 1000; 
        canvas.cameraZ = -1000;
        canvas.projScaleX = 1000;
        canvas.projScaleY = 1000;
        canvas.projDepth = 48;
        canvas.farClip = 9500;
        canvas.centerX = (short) (canvas.clipX - 1 + (canvas.bufWidth >> 1));
        canvas.viewY = (short) (canvas.clipH - 5 - 64);
        
        currentLabel = texts[61 + trackIndex];
        
        loadTrack(currentLabel);
        short ax = 0;
        short ay = 0;
        int i = 0;        
        canvas.startTimer();
        canvas.repaintEnabled = true;
        while (i == 0)
        {
            // Without assist only track 0 can be picked.
            boolean locked = assistEnabled == 0 & trackIndex > 0;
            
            blinkTick += 2;
            if (blinkTick > 10) blinkTick = 0;
            
            drawRoadBackground(spriteOffset + 5);
            
            if (canvas.isKeyDown(Canvas.KEY_POUND)) {
                canvas.waitForKeyRelease(Canvas.KEY_POUND);
                return -10000;
            }
            
            if (isSelectPressed() & !locked)
            {
                i = 1;
                canvas.clearKeys();
            }

            canvas.setClipRect(canvas.clipX, canvas.clipY + 10, canvas.bufWidth, canvas.bufHeight - 5);
            canvas.graphics.setColor(255, 255, 255);
            // Weather icon from sprite spriteBase + 50 + weather, loaded in runMainMenu as sole,
            // nuvolo and pioggia.
            canvas.drawRectangle(canvas.clipX + 9, canvas.clipY + 14, 11, 11);                
            canvas.drawSpriteTopLeft(spriteBase + 50 + weather, canvas.clipX + 10, canvas.clipY + 15);
            
            flagSeen = 0;
            // Preview rotation angle, 10 per frame; ay walks the red marker along the track one
            // segment per frame.
            ax += 10;
            if (ax > 360) ax = 0;

            // viewY is moved up for the preview and set back afterwards, since drawTrackCurve
            // projects with it.
            canvas.viewY = (short) (canvas.clipY + (canvas.bufHeight >> 2));            

            ay++;
            if (ay > segmentCount) ay = 0;
            if (canvas.repaintEnabled) drawTrackCurve(ax, ay);

            canvas.viewY = (short) (-5 + (canvas.bufHeight >> 1));
            
            int ty = canvas.clipH - 22;                                 
            
            // The prize card and prize time for the current track index.
            drawCarInfo(prizeIndex[trackIndex], canvas.bufWidth - 101 + canvas.clipX, ty);
            canvas.drawText(0, canvas.bufWidth - 10, canvas.clipY + 15, "" + formatTime(prizeValues[trackIndex]), -1);

            canvas.setClipRect(canvas.clipX, canvas.clipY, canvas.bufWidth, canvas.bufHeight);
            
            canvas.graphics.setColor(200,190,0);
            canvas.drawLine(canvas.clipX + 10,canvas.clipY + 10, canvas.clipW - 10, canvas.clipY + 10);
            canvas.drawLine(canvas.clipX + 10,canvas.clipH - 5, canvas.clipW - 10, canvas.clipH - 5);
            canvas.drawText(0, canvas.clipX + 10, 0, currentLabel, 1);
            
            // Browsing wraps between 0 and 15 and reloads the map at once, behind the wait screen.
            if (browseTracks) {
                if (isUpPressed() | isLeftPressed())                  
                {
                    canvas.clearKeys();                    
                    trackIndex--;
                    if (trackIndex < 0) trackIndex = 15;
                    showWaitScreen(texts[85]);
                    currentLabel = texts[61 + trackIndex];
                    loadTrack(currentLabel);
                    canvas.startTimer();                    
                    canvas.repaintEnabled = true;
                }
            
                if (isDownPressed() | isRightPressed()) 
                {
                    canvas.clearKeys();                    
                    trackIndex++;
                    if (trackIndex > 15) trackIndex = 0;
                    showWaitScreen(texts[85]);
                    currentLabel = texts[61 + trackIndex];
                    loadTrack(currentLabel);
                    canvas.startTimer();
                    canvas.repaintEnabled = true;
                }
            }

            if (blinkTick > 5 & locked) canvas.drawText(0, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipY + (canvas.bufHeight >> 1) - 5, texts[46], 0);
            
            canvas.flushFrame();
            
            canvas.limitFrameRate(150);
        }

        // Once a track is picked, its minimap, skyline and background pictures are loaded; weather
        // above 0 replaces the sky colour read from the map.
        canvas.loadSprite(spriteBase + 32, "/pics/" + trackName);
        
        if (weather > 0) skyColor = 0x505070;
        canvas.loadSprite(spriteBase + 10, "/pics/road_01/fondo_02"); //skyline
        canvas.loadSprite(spriteBase + 11, "/pics/road_01/back");        

        canvas.clearKeys();        
        
        // Never negative, so only -10000 signals an abort.
        return trackIndex;
    }    
    
    void showRanking(String title)
    {
        int tp;
        int tx;
        int i = 0;
        int rh;        
        
        // Rows start at mid-screen and scroll up 2 pixels per frame until tp passes 20 - 47 * 10 =
        // -450. With a 200-pixel buffer that takes 275 frames, unless select ends it first.
        tp = canvas.bufHeight / 2;
        rh = 47;                
       
        drawStripes(0, 0, 0);
        canvas.startTimer();        
        
        while (i == 0)
        {
            blinkTick += 2;
            if (blinkTick > 10) blinkTick = 0;
            
            drawRoadBackground(spriteOffset + 5);                        
            
            if (isSelectPressed()) { i = 1; canvas.clearKeys(); }

            canvas.setClipRect(canvas.clipX, canvas.clipY + 10, canvas.bufWidth, canvas.bufHeight - 15);
                        
            if (tp > (20 - rh * 10))
                tp -= 2;
            else
                i = 1;                        

            for (int rank = 1; rank <= carCount; rank++)
            {
                tx = canvas.bufWidth - 101;
                short car = carIdByRank[rank];                
                int ty = (rh * rank) + tp;
                
                // Only rows within the buffer height are drawn.
                if (ty < canvas.bufHeight + 15 & ty > 0) { 
                    // Human cars blink; computer cars are always drawn.
                    if (blinkTick > 5 || carPlayer[car] == 0) drawCarInfo(car, tx, ty);            
                    
                    // Qualifying and race show the best lap time; stage 3 shows points.
                    if (raceStage == 1)
                    {
                        canvas.drawText(0, tx + canvas.clipX + 40, ty - 25, texts[4] + ": " + formatTime(carBestTime[car]), 0);
                    }
                    if (raceStage == 2)
                    {
                        canvas.drawText(0, tx + canvas.clipX + 40, ty - 25, texts[4] + ": " + formatTime(carBestTime[car]), 0);
                    }
                    if (raceStage == 3)
                    {    
                        canvas.drawText(0, tx + canvas.clipX + 40, ty - 25, texts[11] + ": " + carPoints[car], 0);
                        canvas.graphics.setColor(240,230,0);                    
                    }
                    else {
                        canvas.graphics.setColor(240,100,0);                    
                    }                
                    
                    canvas.fillRectangle(tx + canvas.clipX + 87, ty - 15, 13, 13); 
                    canvas.drawText(1, tx + canvas.clipX + 94, ty - 14, "" + rank, 0);
                }                
            }
            canvas.setClipRect(canvas.clipX, canvas.clipY, canvas.bufWidth, canvas.bufHeight);
            
            canvas.drawText(0, canvas.clipX + 10, 0, title, 1);            
            canvas.graphics.setColor(200,190,0);
            canvas.drawLine(canvas.clipX + 10,canvas.clipY + 10, canvas.clipW - 10, canvas.clipY + 10);
            canvas.drawLine(canvas.clipX + 10,canvas.clipH - 5, canvas.clipW - 10, canvas.clipH - 5);
            
            canvas.flushFrame();

            canvas.limitFrameRate(150);
        }                
        
        canvas.clearKeys();
    }

    void showResults(String title, int k)
    {
        int tp;
        int tx;
        int i = 0;
        int rh;        

        tp = canvas.bufHeight / 2;
        rh = 35;
        
        int dy = 0;  
        
        // Where the list stops scrolling with rh 35: 35 for one row, -17 for two, -35 for three.
        // Unlike showRanking, this screen stays until select.
        if (k == 1) dy = rh * (2 - k);
        if (k == 2) dy = rh * (2 - k) - (rh / 2);
        if (k == 3) dy = rh * (3 - k) - rh;

        drawStripes(0, 0, 0);
        canvas.startTimer();        
        
        while (i == 0)
        {
            blinkTick += 2;
            if (blinkTick > 10) blinkTick = 0;
            
            drawRoadBackground(spriteOffset + 5);                        
            
            if (isSelectPressed()) { i = 1; canvas.clearKeys(); }

            canvas.setClipRect(canvas.clipX, canvas.clipY + 5, canvas.bufWidth, canvas.bufHeight - 10);
            
            if (tp > dy)
                tp -= 2;

            // <editor-fold defaultstate="collapsed" desc="Disegno classifica">                 
            for (int rank = 1; rank <= k; rank++)
            {
                // Alternate rows are shifted 8 pixels: rank 2 moves right, ranks 1 and 3 do not.
                tx = canvas.bufWidth - 120 + (canvas.mod(rank + 1, 2) << 3);
                short car = carIdByRank[rank];                
                int ty = (rh * rank) + tp;
                
                if (blinkTick > 5 || carPlayer[car] == 0) drawCarInfo(car, tx, ty);
                
                canvas.drawText(0, tx + canvas.clipX + 110, ty - 12, "pts.:" + carPoints[car], -1);
                
                if (k == 1)
                    canvas.graphics.setColor(0,190,200);
                else
                    canvas.graphics.setColor(100,100,200);
            }
            // </editor-fold>

            canvas.setClipRect(canvas.clipX, canvas.clipY, canvas.bufWidth, canvas.bufHeight);
            canvas.drawText(0, canvas.clipX + 10, 0, title, 1);            
            canvas.graphics.setColor(200,190,0);
            canvas.drawLine(canvas.clipX + 10,canvas.clipY + 10, canvas.clipW - 10, canvas.clipY + 10);
            canvas.drawLine(canvas.clipX + 10,canvas.clipH - 5, canvas.clipW - 10, canvas.clipH - 5);
            
            canvas.flushFrame();

            canvas.limitFrameRate(150);
        }        
        
        canvas.clearKeys();
    }

    void drawCarLabelBox(int x, int y)
    {
        canvas.graphics.setColor(40, 40, 150); //sfondo
        canvas.fillRectangle(x, y, 100, 15);        
        canvas.graphics.setColor(240, 240, 240); //bordo bianco
        canvas.drawRectangle(x, y, 100, 15);
    }    
    
    /**
     * Car card: the label box, the car's marker at the right in its body colour, a framed portrait
     * taken from the car's sprite block at offset carPaint, and the name and sponsor text.
     */
    void drawCarInfo(int car, int crx, int cry) {
        
        short sp = (short)(30 * carNumber[car]);    
 
        drawCarLabelBox(crx, cry);        
        
        drawCarRow(carNumber[car], crx + 70, cry + 5);
        canvas.graphics.setColor(255, 255, 255);
        canvas.drawRectangle(crx + 2 + 2, cry - 11, 15 + 1, 18 + 1);        
        canvas.drawSpriteTopLeft(spriteMenu + sp + carPaint[car], crx + 3 + 2, cry - 10);
        
        canvas.drawText(0, crx + 15 + 10, cry - 12, "" + carNames[car], 1); 
        canvas.drawText(0, crx + 15 + 10, cry + 2, "" + carSponsors[car], 1);
    }
     
    short chooseDriver(int seat, String title)
    {
        drawStripes(0, 0, 0);
        canvas.startTimer();
        
        int i = 0;                
        // Assists are reset for each seat being chosen.
        autoGear = 0;
        autoThrottle = 0;
        
        // Starts on the first car no earlier seat owns. It needs at least one car with carPlayer
        // 0, or the search never ends.
        int car = 0;
        while (carPlayer[car] != 0)
        {
            car += 1;
            if (car > carCount - 1) car = 0;
        }
        
        while (i == 0)
        {                                                 
            blinkTick += 2;
            if (blinkTick > 10) blinkTick = 0;
            
            // Without assist only car 0 can be chosen.
            boolean locked = assistEnabled == 0 & car > 0;
            
            drawRoadBackground(spriteOffset + 5);          
            
            if (canvas.isKeyDown(Canvas.KEY_POUND))
            {
                canvas.waitForKeyRelease(Canvas.KEY_POUND);
                return -10000;
            }
            if (isSelectPressed() & !locked)
            {
                i = 1;
                canvas.clearKeys();
            }
            
            // Up or down cycles assists: none, auto gear, auto throttle, both, then none again.
            if (isUpPressed() | isDownPressed()) { 
                canvas.clearKeys();
           
                if ((autoGear == 1) & (autoThrottle == 1))
                    { autoGear = 0; autoThrottle = 0;}                
                else if ((autoGear == 0) & (autoThrottle == 1))
                    { autoGear = 1; autoThrottle = 1;}
                else if ((autoGear == 0) & (autoThrottle == 0))
                    { autoGear = 1; autoThrottle = 0;}
                else if ((autoGear == 1) & (autoThrottle == 0))
                    { autoGear = 0; autoThrottle = 1;}
            }
            
            // Left and right wrap through the cars, skipping any already owned by a seat.
            if (isLeftPressed()) { 
                canvas.clearKeys();                                
                car -= 1;
                if (car < 0) car = carCount - 1;
                
                while (carPlayer[car] != 0)
                {
                    car -= 1;
                    if (car < 0) car = carCount - 1;
                }                
            }
            
            if (isRightPressed()) { 
                canvas.clearKeys();                
                car += 1;
                if (car > carCount - 1) car = 0;
                
                while (carPlayer[car] != 0)
                {
                    car += 1;
                    if (car > carCount - 1) car = 0;
                }
            }
                        
            canvas.setClipRect(canvas.clipX, canvas.clipY + 10, canvas.bufWidth, canvas.bufHeight - 10);

            // Cockpit preview of the highlighted car, with its card drawn above.
            drawCarSelection(car);            

            canvas.setClipRect(canvas.clipX, canvas.clipY + 10, canvas.bufWidth, canvas.bufHeight - 10 - 10);
            
            int tx = (canvas.bufWidth - 100) / 2;
            int ty = canvas.clipY + 25;
            
            drawCarInfo(car, tx + canvas.clipX, ty);
                        
            canvas.setClipRect(canvas.clipX, canvas.clipY, canvas.bufWidth, canvas.bufHeight);           
            canvas.drawText(0, canvas.clipX + 10, canvas.clipY, title, 1);
            
            canvas.graphics.setColor(200,190,0);
            canvas.drawLine(canvas.clipX + 10,canvas.clipY + 10, canvas.clipW - 10, canvas.clipY + 10);
            canvas.drawLine(canvas.clipX + 10,canvas.clipH - 5, canvas.clipW - 10, canvas.clipH - 5);
            
            if (blinkTick > 5 & locked) canvas.drawText(0, canvas.clipX + (canvas.bufWidth >> 1), (canvas.bufHeight >> 1) - 5, texts[46], 0);
            
            // Labels texts[83]/texts[84] for throttle and texts[81]/texts[82] for gears.
            if (autoThrottle == 1)
                canvas.drawText(0, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipH - 27, texts[83], 0);
            else
                canvas.drawText(0, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipH - 27, texts[84], 0);
            if (autoGear == 1)
                canvas.drawText(0, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipH - 16, texts[81], 0);
            else
                canvas.drawText(0, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipH - 16, texts[82], 0);

            canvas.flushFrame();
            canvas.limitFrameRate(100);
        }        
        
        canvas.clearKeys();         
        
        return (short) car;
    }

    /**
     * Cockpit preview laid out like drawCarFull's mode 0. Steering shifts the cockpit only while
     * carDistance is non-zero, carPitShake pushes the wheels outward, the suspension values lift
     * them, and a body-coloured stripe sits on top.
     */
    void drawCarSelection(int car)
    {
        short dx = (short) -(carSteerTarget[car] * 5 * canvas.signOfInt(canvas.absValue(carDistance[car])) >> canvas.shift);
        short cockpit = (short) (spriteBase + 8);
        short hw = (short) (canvas.spriteHeight(cockpit) * 4 / 10);
        short w = (short) (canvas.spriteWidth(cockpit) >> 1);
        short y = (short) (canvas.clipH - hw - 5);
        short sx = (short) (carSuspL[car] + carSuspR[car] >> 2);
        short cx = (short) ((canvas.bufWidth >> 1) + dx + canvas.clipX);
        
        canvas.graphics.setColor(0,0,0);
        canvas.fillRectangle(0, canvas.clipH - 20, canvas.bufWidth, 20);
        canvas.drawSpriteCentered(spriteBase + 1, cx + (dx << 1) - w - 3 - carPitShake[car], y - carSuspL[car] - 7);
        canvas.drawSpriteCentered(spriteBase + 1, cx + (dx << 1) + w + 3 + carPitShake[car], y - carSuspR[car] - 7);
        canvas.graphics.setColor(carColor[carNumber[car]]);
        canvas.drawLine(cx - 15, y - hw - 4 - sx, cx + 15, y - hw - 4);
        canvas.drawLine(cx - 10, y - hw - 5 - sx, cx + 10, y - hw - 5);
        canvas.graphics.setColor(0,0,0);
        canvas.drawLine(cx, y - hw - 3 - sx, cx, y - hw - 7 - sx);
        canvas.drawSpriteCentered(cockpit, cx, y - sx);
    }    

    /**
     * Place = 1 + the number of cars with a strictly greater carDepth, then carSeat[place] = car.
     * Cars with equal depth share a place, and the later index overwrites that carSeat entry;
     * depths 500, 900, 900 give places 3, 1, 1.
     */
    void computePlaces()
    {
        for (int ix = 0; ix < carCount; ix++)
        {
            carPlace[ix] = 1;
        }
        for (int ix = 0; ix < carCount; ix++)
        {
            for (int jx = 0; jx < carCount; jx++)
            {
                if (ix != jx && carDepth[ix] < carDepth[jx]) carPlace[ix]++;
            }
        }
        for (int ix = 0; ix < carCount; ix++)
        {
            carSeat[carPlace[ix]] = (short) ix;
        }
        carSeat[carCount + 1] = (short) (carCount + 1);
    }

    /**
     * Selection by points: each rank takes the first unranked car with the highest points not
     * above the previous rank's. top starts at -1, so cars with zero points still get a rank.
     * Points 10, 8, 10 give car 0, car 2, car 1.
     */
    void sortByPoints()
    {
        for (int ix = 0; ix < carCount; ix++)
        {
            carRankByTime[ix] = 0;
        }
        short limit = 1000;
        int best = 0;
        for (short rank = 1; rank <= carCount; rank++)
        {
            short top = -1;
            for (int ix = 0; ix < carCount; ix++)
            {
                if ((carPoints[ix] > top) & (carPoints[ix] <= limit) & (carRankByTime[ix] == 0))
                {
                    best = ix;
                    top = carPoints[best];
                }
            }
            carRankByTime[best] = rank;
            limit = top;
        }
        for (int ix = 0; ix < carCount; ix++)
        {
            carIdByRank[carRankByTime[ix]] = (short) ix;
        }
    }

    /**
     * Rank = 1 + the number of cars with a faster best lap; equal times share a rank.
     */
    void sortByBest()
    {
        for (int ix = 0; ix < carCount; ix++)
        {
            carRankByTime[ix] = 1;
        }
        for (int ix = 0; ix < carCount; ix++)
        {
            for (int jx = 0; jx < carCount; jx++)
            {
                if (ix != jx && carBestTime[ix] > carBestTime[jx]) carRankByTime[ix]++;
            }
        }
        for (int ix = 0; ix < carCount; ix++)
        {
            carIdByRank[carRankByTime[ix]] = (short) ix;
        }
    }

    /**
     * Checks each pair of neighbouring places, 1-2, 2-3, up to carCount-1 and carCount; cars
     * further apart in the order are never tested.
     */
    void resolveCollisions()
    {
        for (short ix = 1; ix < carCount; ix++)
        {
            resolveCollision(carSeat[ix], carSeat[ix + 1]);
        }
    }

    /**
     * Draws the car if it lies at or beyond band seg, then moves nextCar to the car in the next
     * place. Returns false when the car is nearer than this band, so it waits for a nearer band,
     * or when the list is exhausted. Either way drawTrack stops trying cars for this band.
     */
    boolean drawNextCar(short car, short seg)
    {
        if (carState[car] == 2) return true;

        int dist = 0;
        int offset = 0;
        int scale = 1;
        if (cameraMode == 0)
        {
            offset = 3000;
            scale = 1;
            // Distance ahead of the viewed car, wrapped to the lap length so a car just over the
            // line still counts as ahead.
            dist = canvas.mod(carDepth[car] - carDepth[playerCar], (int) trackLength);
        }
        if (cameraMode == 1)
        {
            offset = 5500;
            scale = 2;
            // In mode 1, distance is measured from the camera depth plus the 5500 offset, and
            // scale 2 moves the sprite frame one step further out.
            dist = canvas.mod(carDepth[car] - cameraPos, (int) trackLength) + offset;
        }
        if (cameraMode == 2)
        {
            offset = 2000;
            scale = 1;
            dist = canvas.mod(carDepth[car] - carDepth[playerCar], (int) trackLength);
        }
        carState[car] = 1;

        // The car must lie ahead within the window, (40 * (segmentsAhead - 1)) squared, which is
        // 78400 with 8 steps, on the same squared scale drawTrack uses per band. In qualifying
        // only the focused car is drawn.
        if (dist >= 0 && dist <= 40 * (segmentsAhead - 1) * 40 * (segmentsAhead - 1) && (raceStage != 1 || car == selectedCarIds[focusRank]))
        {
            // Painter's order: while bands farther than the car are still being painted, the car
            // waits. At distance 30000 it is not drawn at band 5 (31000 < 40000) but is at band 4
            // (31000 >= 25600).
            if (dist + 1000 < seg * 40 * seg * 40) return false;

            // In modes 0 and 2, drawCarFull draws the viewed car instead.
            if ((cameraMode != 2 && cameraMode != 0) || car != playerCar)
            {
                short steer = carSteerTarget[car];
                int depth = dist + offset;
                short body = carNumber[car];
                // Sprite frame from distance, clamped to 3..5; anything above 3 uses the distant
                // silhouette, body 9. Distance 12000 in mode 0 gives 2 + 1 = 3 and the full body;
                // 20000 gives 5.
                short frame = (short) ((dist + 500) / 5000 + scale);
                if (frame > 5) frame = 5;
                if (frame < 3) frame = 3;
                if (frame > 3) body = 9;

                // Same road bend as drawTrack: d2 grows with the square of depth, is multiplied by
                // the curve and hill sums stored for the next band, and is divided by 2^15.
                int d1 = depth >> 6;
                int d2 = d1 * (d1 >> 1);
                int dx = d2 * sinTable[seg + 1] >> 8 >> 7;
                int dy = d2 * cosTable[seg + 1] >> 8 >> 7;
                // A quarter of the steering value is added to the lateral position, so cars drift
                // toward the side they steer to.
                canvas.projectPoint(carHeading[car] + dx + (steer >> 2), -500 + dy, depth);
                screenX = canvas.screenPos[0];
                screenY = (short) (canvas.clipY + canvas.screenPos[1]);

                short bodySprite = (short) (spriteMenu + body * 30 + frame + 15);
                short wheelSprite = (short) (spriteMenu + frame);
                canvas.drawSpriteTopLeft(bodySprite, screenX - (canvas.spriteWidth(bodySprite) >> 1), screenY - canvas.spriteHeight(bodySprite));
                canvas.drawSpriteTopLeft(wheelSprite, screenX - (canvas.spriteWidth(bodySprite) >> 1) - canvas.spriteWidth(wheelSprite), screenY - canvas.spriteHeight(wheelSprite));
                canvas.drawSpriteTopLeft(wheelSprite, screenX + (canvas.spriteWidth(bodySprite) >> 1), screenY - canvas.spriteHeight(wheelSprite));

                // Other human cars get a label with their seat number.
                if ((carPlayer[car] > 0) & (car != playerCar))
                {
                    canvas.drawText(0, screenX, screenY - (canvas.spriteHeight(wheelSprite) << 1), "" + carPlayer[car] + "up", 0);
                }
                // With weather, a car whose index >> 2 equals blinkTick >> 2 gets a red rear light
                // pixel.
                if (weather > 0 && blinkTick >> 2 == car >> 2)
                {
                    canvas.graphics.setColor(255, 0, 0);
                    canvas.fillRectangle(screenX, screenY - (canvas.spriteHeight(wheelSprite) >> 2), 2, 1);
                }
                // Near cars show one spark pixel after a downshift: on the right first, on the
                // left at the next draw, then none.
                if (depth < 20000 && carSparkDir[car] != 0)
                {
                    canvas.graphics.setColor(200, 200, 0);
                    if (carSparkDir[car] == 1)
                    {
                        canvas.fillRectangle(screenX - (canvas.spriteWidth(wheelSprite) >> 1), screenY, 1, 1);
                        carSparkDir[car] = 0;
                    }
                    if (carSparkDir[car] == -1)
                    {
                        canvas.fillRectangle(screenX + (canvas.spriteWidth(wheelSprite) >> 1), screenY, 1, 1);
                        carSparkDir[car] = 1;
                    }
                }
            }
            // This car is done for the frame and the next place is tried. From the last place
            // nextCar becomes carCount, which stops drawTrack for the frame.
            carState[car] = 2;
            if (carPlace[car] < carCount)
            {
                nextCar = carSeat[carPlace[car] + 1];
                return true;
            }
            nextCar = carCount;
            return false;
        }
        // A car out of range is skipped but still advances the cursor. From the last place the
        // cursor stays on the same car, which then returns true at once as already done.
        carState[car] = 2;
        if (carPlace[car] <= carCount)
        {
            if (carPlace[car] < carCount)
                nextCar = carSeat[carPlace[car] + 1];
            else
                nextCar = carSeat[carPlace[car]];
            return true;
        }
        nextCar = carCount;
        return false;
    }

    /**
     * Runs every frame per car, and repeatedly from initCar. Each time carDepth2 passes 4000 it
     * takes off one step, pushes the staged map values into the far end of the car's window and
     * shifts the window toward the car.
     */
    void updateLap(int car)
    {
        if (carDepth2[car] > 4000)
        {
            carDepth2[car] -= 4000;

            if (car == playerCar)
            {
                carSide[car] = (short) (1 - carSide[car]);
            }
            
            // Objects and sides enter the window unchanged. Curve, hill and width move halfway
            // from the previous far value to the staged one: curve 0 with staged 640 enters as
            // 320, then 480 at the next step, approaching 640.
            carBarHistory[car][segmentsAhead] = this.carGrip[car];
            carSideHistory[car][segmentsAhead] = this.carSteerGrip[car];
            carSideHistory2[car][segmentsAhead] = this.carAccel[car];
            carSideHistory3[car][segmentsAhead] = this.carBrake[car];

            carSpeedHistory[car][segmentsAhead] += this.carStrain[car] - carSpeedHistory[car][segmentsAhead] >> 1;
            carRevsHistory[car][segmentsAhead] += this.carTilt[car] - carRevsHistory[car][segmentsAhead] >> 1;
            carDistHistory[car][segmentsAhead] += this.carTarget[car] - carDistHistory[car][segmentsAhead] >> 1;
            
            // The "+= next - current" form assigns the next entry's value; entry 0 drops out.
            for (int ds = 0; ds < segmentsAhead; ds++)
            {
                this.carSpeedHistory[car][ds] += carSpeedHistory[car][ds + 1] - carSpeedHistory[car][ds];
                this.carRevsHistory[car][ds] += carRevsHistory[car][ds + 1] - carRevsHistory[car][ds];
                this.carDistHistory[car][ds] += carDistHistory[car][ds + 1] - carDistHistory[car][ds];
                this.carBarHistory[car][ds] = carBarHistory[car][ds + 1];
                this.carSideHistory[car][ds] = carSideHistory[car][ds + 1];
                this.carSideHistory2[car][ds] = carSideHistory2[car][ds + 1];
                this.carSideHistory3[car][ds] = carSideHistory3[car][ds + 1];
            }
            
            // Staged values change only when a new map segment starts, every mapScale steps, so
            // each map segment fills mapScale window entries and the easing above spreads its
            // curve over them.
            this.carLaps[car] -= 1;
            if (this.carLaps[car] < 0)
            {
                this.carLaps[car] = (short) (this.mapScale - 1);
                this.carLapCounter[car] += 1;
                
                // Past the last segment a lap is complete: the time since carLapStart becomes the
                // lap time and the clock restarts.
                if (this.carLapCounter[car] > segmentCount)
                {                    
                    this.carLapTime[car] = (int) (System.currentTimeMillis() - this.carLapStart[car]);
                    this.carLapStart[car] = System.currentTimeMillis();
                    this.carLapCounter[car] = 0;
                    this.carLapNumber[car] += 1;
                    
                    // Without assist, a car loses human control once its first timed lap is done.
                    if (this.carLapNumber[car] > 0 & assistEnabled == 0)
                    {
                        this.carDriver[car] = 0;
                    }
                    
                    // Consumption over the lap just ended. A human car needs the pits when either
                    // level is below that lap's use plus 2000: fuel 9000 then 6000 uses 3000, and
                    // at 3000 a lap later it is below 5000. Computer cars use a random multiple of
                    // 500 as the margin.
                    this.updateCarDelta(car);
                    this.saveCarPos(car);

                    if (this.carPlayer[car] != 0)
                    {
                        this.carOnScreen[car] = this.carPosX[car] < this.carDeltaX[car] + 2000 | this.carPosY[car] < this.carDeltaY[car] + 2000;
                    }
                    else
                    {                        
                        this.carOnScreen[car] = this.carPosX[car] < this.carDeltaX[car] + 500 * canvas.random(4L) | this.carPosY[car] < this.carDeltaY[car] + 500 * canvas.random(4L);
                    }

                    // Lap 0 is the start crossing and is not timed. In the race stage, best times
                    // freeze after the finish delay while the rest finish without rendering.
                    if (this.carLapNumber[car] > 0)
                    {
                        if (this.carLapTime[car] < this.carBestTime[car])
                        {
                            if (!((raceStage == 2) & (finishTicks > 100))) {
                                this.carBestTime[car] = this.carLapTime[car];
                            }
                            
                            // Only the viewed car gets the best-lap (+50) or lap (-50) message.
                            if (car == playerCar)
                            {
                                this.lapMessage = formatTime(this.carBestTime[car]);
                                this.messageOffset = 50;
                            }                            
                        }
                        else if (car == playerCar)
                        {                                                                                                
                            this.lapMessage = formatTime(this.carLapTime[car]);
                            this.messageOffset = -50;
                        }
                    }

                    // Finishing: computer control takes over, the viewed car switches to camera
                    // mode 1, and the current place becomes the final rank.
                    if (this.carLapNumber[car] >= this.lapsTotal)
                    {                        
                        if (car == playerCar)
                        {
                            this.savedCameraMode = this.cameraMode;
                            this.cameraMode = 1;
                        }
                        
                        this.carDone[car] = 1;
                        this.carDriver[car] = 0;
                        
                        this.carRankByTime[car] = this.carPlace[car];
                        this.carIdByRank[carRankByTime[car]] = (short) car;
                        // A finisher's lap time is never left at or below that of the car ranked
                        // just ahead; it becomes that time plus canvas.random(500L). With 83000
                        // ahead and 82950 here, it becomes 83000 plus the random part.
                        if ((this.carPlace[car] > 1) && (this.carLapTime[car] <= this.carLapTime[this.carIdByRank[this.carRankByTime[car] - 1]]))
                        {
                            this.carLapTime[car] = carLapTime[this.carIdByRank[this.carRankByTime[car] - 1]] + canvas.random(500L);
                        }                        
                    }
                }

                // Stages the new segment: curve << 7, width << 11 plus 10000 (width 1 gives
                // 12048), hill >> 6. They enter the window over the next steps.
                this.carStrain[car] = (short) (this.segCurve[this.carLapCounter[car]] << 7);
                this.carTarget[car] = (short) ((this.segWidth[this.carLapCounter[car]] << 8 << 3) + 10000);
                this.carTilt[car] = (short) (this.segHill[this.carLapCounter[car]] >> 6);
                this.carAccel[car] = this.segRightSide[this.carLapCounter[car]];
                this.carBrake[car] = this.segLeftSide[this.carLapCounter[car]];
                this.carGrip[car] = this.segRightObject[this.carLapCounter[car]];
                this.carSteerGrip[car] = this.segLeftObject[this.carLapCounter[car]];                               
            }
        }
    }
   
    /**
     * Passes control to the next seat, wrapping from playerCount to 1, and hands the current
     * seat's car to the AI. It is only reached through timeLeft, which counts down only with more
     * than one human, so the new seat always differs from the current one.
     */
    public void switchCar()
    {
        timeLeft = 1000;
        short winner = (short)(focusRank + 1);
        if (winner > playerCount) winner = 1;
        carDriver[selectedCarIds[focusRank]] = 0;
        if (winner != focusRank)
        {
            focusRank = winner;
            
            playerCar = selectedCarIds[focusRank];
            carDriver[selectedCarIds[focusRank]] = carPlayer[selectedCarIds[focusRank]];
            this.cameraHeading = this.carHeading[playerCar];
            this.cameraPos = this.carDepth[playerCar];
            this.cameraMode = this.carCameraMode[playerCar];
            // The new driver's car card and a 100-frame countdown, shown as 12 down to 0, announce
            // the change.
            this.infoTimer = 50;
            this.bonusTimer = 100;
        }
    }    
    
    /**
     * Draws the map picture at the top-left, then one dot per car three segments behind its
     * counter, wrapping to the end of the lap, at half the path scale. The viewed car is red,
     * other humans orange and computer cars blue; qualifying shows only the focused car.
     */
    public void drawMinimap(int pos)
    {
        canvas.drawSpriteTopLeft(spriteBase + 32, canvas.clipX, canvas.clipY);
        canvas.graphics.setColor(0,0,0xff);          
        
        for (int k = 0; k < carCount; k++)
        {
            if ((raceStage == 2) | (k == selectedCarIds[focusRank]))
            {
                int m = carLapCounter[k] - 3;                
                if (m < 0) {
                    m += segmentCount;
                }

                if (playerCar == k) canvas.graphics.setColor(0xff,0,0);
                else if (carPlayer[k] != 0) canvas.graphics.setColor(255,155,0);
                else canvas.graphics.setColor(0,0,0xff);

                canvas.fillRectangle(canvas.clipX + ((pathX[m] - viewMinX) >> 1), canvas.clipY + ((pathY[m] - viewMinY) >> 1) - 1, 1, 1);
            }
        }
    }

    /**
     * Walks up to maxSegments segments, turning the heading by segCurve * 10 each segment
     * (segCurve 3 turns 30) and stepping by 100 scaled with the sine and cosine table values.
     * Positions are stored divided by 50. It clears the buffer to black and divides by the segment
     * count, so the map needs at least one segment.
     */
    public void computeTrackPath(int maxSegments)
    {
        int dir = 0;
        int x = 0;
        int y = 0;
        int m;
        viewMinX = 10000;
        viewMinY = 10000;
        viewCenterX = 0;
        viewCenterY = 0;
        canvas.startTimer();
        canvas.repaintEnabled = true;
        canvas.clearBuffer();
        canvas.graphics.setColor(0,0,0);
        canvas.fillRectangle(0,0,canvas.bufWidth, canvas.bufHeight);
        canvas.graphics.setColor(255,255,255);
        m = segmentCount;
        
        if (m > maxSegments) m = maxSegments;
        
        for (int k = 0; k < m; k++) 
        { 
            int ox = x;
            int oy = y;
            
            int c = dir + segCurve[k] * 10;
            
            dir = canvas.mod(c, 360);
            if ((x / 50) - 1 < viewMinX) viewMinX = (short) ((x / 50) - 1);
            if ((y / 50) - 1 < viewMinY) viewMinY = (short) ((y / 50) - 1);
            
            x += (short)((canvas.sinOf((short)dir) * 100) >> canvas.shift);
            y += (short)((canvas.cosOf((short)dir) * 100) >> canvas.shift);
            pathX[k] = (short)(ox / 50);
            pathY[k] = (short)(oy / 50);
            viewCenterX += pathX[k];
            viewCenterY += pathY[k];
        }
        
        // Clears the rest, so drawTrackCurve's reads past the last point find zeros.
        for (int k = m; k < 200; k++) { pathX[k] = 0; pathY[k] = 0; }
        viewCenterX /= m;
        viewCenterY /= m;
    }

    public void rebuildPath()
    {
        computeTrackPath(segmentCount);
    }     
    
    /**
     * Two streaks per frame at random points in the middle band; their slant grows with road speed
     * and with distance from the screen centre.
     */
    void drawRain(int car)
    {
        for (short ix = 1; ix <= 2; ix++)
        {
            short x1 = (short) canvas.random(canvas.bufWidth);
            short y1 = (short) (canvas.random(canvas.bufHeight >> 1) + (canvas.bufHeight >> 3));
            short x2 = (short) (x1 + ((carDistance[car] >> 9) * (x1 - (canvas.bufWidth >> 1)) >> 4));
            short y2 = (short) (y1 + 5);
                        
            short rn = (short) (200 + canvas.random(20L));
            
            canvas.graphics.setColor(rn, rn, rn + 10);
            canvas.drawLine(x1, y1, x2, y2);
        }                
    }
    
    /**
     * Draws the rotating preview: a line for every third path point, brighter when lower on
     * screen, a red marker from point oy to oy + 2, and the start sprite at point 0. The viewing
     * distance td grows with the larger centre coordinate.
     */
    public void drawTrackCurve(short ox, short oy)
    {
        int td;
                
        if (viewCenterX > viewCenterY) td = (viewCenterX << 4) + 1000; else td = (viewCenterY << 4) + 1000;
        
        for (int k = 0; k < segmentCount; k += 3)
        {
            int x = (pathX[k] - viewCenterX) << 5;
            int y = -((pathY[k] - viewCenterY) << 5);
            
            canvas.transformPoint(0, 0, td, x, 0, y, flagSeen, shadowPhase, ox);
            short x1 = canvas.screenPos[0];              
            short y1 = canvas.screenPos[1];
            
            int x2 = (pathX[k + 3] - viewCenterX) << 5;
            int y2 = -((pathY[k + 3] - viewCenterY) << 5);
            
            canvas.transformPoint(0, 0, td, x2, 0, y2, flagSeen, shadowPhase, ox);
            short x3 = canvas.screenPos[0];  
            short y3 = canvas.screenPos[1];
            
            // Brightness is a quarter of the sum of the two screen ys, clamped to 0..32 and scaled
            // to a grey of 0..250.
            int xl = (y1 + y3) >> 2;
            if (xl > 32) xl = 32;
            if (xl < 0) xl = 0;
            
            canvas.graphics.setColor(250 * xl >> 5, 250 * xl >> 5, 250 * xl >> 5);
            canvas.drawLine(x1, y1 - 10, x3, y3 - 10);            
        }

        int x = (pathX[oy] - viewCenterX) << 5;
        int y = -((pathY[oy] - viewCenterY) << 5);
         
        canvas.transformPoint(0, 0, td, x, 0, y, flagSeen, shadowPhase, ox);
        short x11 = canvas.screenPos[0];              
        short y11 = canvas.screenPos[1];

        int x2 = (pathX[oy + 2] - viewCenterX) << 5;
        int y2 = -((pathY[oy + 2] - viewCenterY) << 5);

        canvas.transformPoint(0, 0, td, x2, 0, y2, flagSeen, shadowPhase, ox);
        short x12 = canvas.screenPos[0];                        
        short y12 = canvas.screenPos[1];
        
        canvas.graphics.setColor(250,0,0);
        canvas.drawLine(x11, y11 - 10, x12, y12 - 10);            

        x = (pathX[0] - viewCenterX) << 5;
        y = -((pathY[0] - viewCenterY) << 5);
        
        canvas.transformPoint(0, 0, td, x, 0, y, flagSeen, shadowPhase, ox);
        short x1 = canvas.screenPos[0];
        short y1 = canvas.screenPos[1];
        
        canvas.drawSpriteTopLeft(spriteBase + 14, x1, -10 + y1 - canvas.spriteHeight(spriteBase + 14));        
    }      
    
    /**
     * Formats milliseconds as "m:ss:cc" (minutes, seconds, hundredths), with minutes unpadded;
     * 84321 gives 1, 24 and 32, "1:24:32".
     */
    public String formatTime(long ms)
    {
        long mi = ms / 60000;
        long rest = ms - mi * 60000;
        long s = rest / 1000;
        long cs = (rest - s * 1000) / 10;
        String s4;
        if (s < 10) {
            s4 = "0" + s;
        }
        else {
            s4 = "" + s;
        }
        String s5;
        if (cs < 10) {
            s5 = "0" + cs;
        }
        else {
            s5 = "" + cs;
        }
        return new StringBuffer("").append(mi).append(":").append(s4).append(":").append(s5).toString();
    }    
    
    /**
     * Draws one loading frame and advances the counter, clamped to loadingTotal. The bar is
     * (bufWidth - 20) * loadingDone / loadingTotal wide: 220 * 5 / 15 = 73 pixels on a 240-pixel
     * buffer.
     */
    private void showLoading()
    {                        
        canvas.repaintEnabled = true;
        canvas.clearBuffer();

        canvas.graphics.setColor(0,0,0);
        canvas.fillRectangle(canvas.clipX, canvas.clipY, canvas.bufWidth, canvas.bufHeight);
        
        canvas.drawSpriteCentered(spriteOffset + 2, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipY + (canvas.bufHeight >> 1));
        
        canvas.graphics.setColor(250,170,0);
        canvas.drawRectangle(canvas.clipX + 5, 
                            canvas.clipY + 5, 
                            canvas.bufWidth - 10, canvas.bufHeight - 10);

        loadingDone++;        
        if (loadingDone > loadingTotal) loadingDone = loadingTotal;               
               
        canvas.setClipRect(canvas.clipX + 10, canvas.clipH - 30, ((canvas.bufWidth - 20) * loadingDone) / loadingTotal, 20);
        canvas.graphics.setColor(250,100,100);
        canvas.fillRectangle(canvas.clipX + 10, canvas.clipH - 20, ((canvas.bufWidth - 20) * loadingDone) / loadingTotal, 10);        
               
        canvas.setClipRect(canvas.clipX, canvas.clipY, canvas.bufWidth, canvas.bufHeight);

        canvas.graphics.setColor(200, 200, 200);        
        canvas.drawRectangle(canvas.clipX + 10, canvas.clipH - 20, (canvas.bufWidth - 20), 10);
        canvas.drawText(1, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipH - 25, "Loading...", 0);
        
        canvas.flushFrame();
    }      
    
    /**
     * Fills the screen in four passes, each drawing every fourth line from offset k and flushing,
     * so the colour sweeps in as interlaced lines; the frame timer is reset afterwards for the
     * next screen.
     */
    private void drawStripes(int c0, int c1, int c2)
    {
        canvas.startTimer();             
        canvas.repaintEnabled = true;
        
        for (int k = 0; k <= 3; k++)
        { 
            canvas.graphics.setColor(c0, c1, c2);
            for (int n = k; n <= canvas.bufHeight; n += 4) canvas.graphics.drawLine(0, n, canvas.bufWidth, n);
            canvas.flushFrame();
            canvas.limitFrameRate(200);
        }
        
        canvas.startTimer();
        canvas.repaintEnabled = true;
    }
    
    /**
     * Throttle is on when the key state differs from the assist (key down without auto throttle,
     * or key up with it), and never in the pit area. Steering keys add or subtract 75 per frame.
     */
    void updatePlayer(int car)
    {    
        if ((canvas.isKeyDown(keyAccelerate) & carAutoThrottle[car] == 0 | !canvas.isKeyDown(keyAccelerate) & carAutoThrottle[car] == 1) & !carInPit[car])
        {
            carPitStops[car] = 0;  
            
            // Manual upshift on the first frame of a press when engine speed exceeds 2500 + 800 *
            // gear, which is 4100 in gear 2.
            if (carAutoGear[car] == 0 && carDamage[car] == 0 && carSpeed[car] > 2500 + (carGearIndex[car] * 800))
            {
                carShiftDir[car] = 1;
            }        
            
            carDamage[car] = 1;
            
            carSpeed[car] += 10000 / gearShift[carGearIndex[car]];
        }
        else
        {
            carPitStops[car] += 1; 
            carDamage[car] = 0;
            // Coasting below 50 road speed snaps to a stop.
            if (canvas.absValue(carDistance[car]) < 50) carDistance[car] = 0;
        }

        // Auto gears shift up above 8000 - 200 * gear and down below 3000 + 700 * (gear - 1): in
        // gear 3, up above 7400 and down below 4400. Manual driving only gets the automatic
        // downshift below 2000 + 800 * (gear - 1), 3600 in gear 3.
        if (carAutoGear[car] == 1)
        {
            if (carSpeed[car] > 8000 - (carGearIndex[car] * 200)) carShiftDir[car] = 1;
            if (carSpeed[car] < 3000 + ((carGearIndex[car] - 1) * 700)) carShiftDir[car] = -1;
        }
        else
        {
            if (carSpeed[car] < 2000 + ((carGearIndex[car] - 1) * 800)) carShiftDir[car] = -1;
        }

        // updateCar halves steering every frame, so holding one key settles the value at 75.
        if (canvas.isKeyDown(keySteerLeft)) carSteerTarget[car] += 75;
        if (canvas.isKeyDown(keySteerRight)) carSteerTarget[car] -= 75;                        
    }
    
    /**
     * Computer driving picks a lateral aim, steers toward it, then accelerates; k is the car one
     * place ahead, or 0 for the leader.
     */
    void updateAI(int car)
    {
        short k = 0;
        if (carPlace[car] > 1) k = carSeat[carPlace[car] - 1];
        
        // With a curve at window entry 3, the car aims 4000 inside the half-width on the side
        // given by the curve's sign.
        if (canvas.absValue(carSpeedHistory[car][3]) > 2)
        {
            if (carSpeedHistory[car][3] > 0)
                carSteerAim[car] = (short) (carDistHistory[car][segmentsAhead] - 4000);
            else
                carSteerAim[car] = (short) (-carDistHistory[car][segmentsAhead] + 4000);
        }
        else 
        {
            if (k > 0) 
            {
                // Behind a car more than 200 slower, it picks a side by the other car's aim and
                // the depth gap, to get past.
                if (carDistance[k] < (carDistance[car] - 200))
                {
                    if ((carSteerAim[k] < 0) && ((carDepth[k] - carDepth[car]) < 5000))
                        carSteerAim[car] = (short) (carDistHistory[car][segmentsAhead] - 4000);
                    else
                        carSteerAim[car] = (short) (-carDistHistory[car][segmentsAhead] + 4000);
                }
            }
            else if (carBehind[car]) carSteerAim[car] = (short) (-carDistHistory[car][2] + 4000);
            
            // A car that needs the pits aims 2000 inside the pit-side edge.
            if (carOnScreen[car]) carSteerAim[car] = (short) (carDistHistory[car][2] - 2000);
        }

        int direction = carSteerAim[car] - carHeading[car];
        carSteerTarget[car] = (short) -(direction >> 7);
        
        if (canvas.absValue(carSteerTarget[car]) > 200)
            carSteerTarget[car] = (short) (200 * canvas.sign(carSteerTarget[car]));

        if (!(carInPit[car] & carOnScreen[car]))
        {
            int m;
            if (carPlayer[car] == 0 | raceStage == 1)
            {
                m = car + bonusBase;
            }
            else
            {
                m = (11 - carPlace[car]) + bonusBase;
            }
            
            if (raceStage == 1)
            {
                carSpeed[car] += (8000 + (m * 300)) / (gearShift[carGearIndex[car]] + (canvas.absValue(carSpeedHistory[car][3] + carSpeedHistory[car][segmentsAhead]) >> 9));                            
            }
            if (raceStage == 2)
            {                
                carSpeed[car] += (7250 + (m * 250)) / (gearShift[carGearIndex[car]] + (canvas.absValue(carSpeedHistory[car][3] + carSpeedHistory[car][segmentsAhead]) >> 9));                                                          
            }        
        }

        if (carSpeed[car] > 8000 - (carGearIndex[car] * 200)) carShiftDir[car] = 1;
        if (carSpeed[car] < 3000 + ((carGearIndex[car] - 1) * 700)) carShiftDir[car] = -1;
    }
    
    void recalcSpeed(short car)
    {
        carSpeed[car] = (short) (800 * carDistance[car] / gearRatios[carGearIndex[car]]);
    }

    void updateCar(short car)
    {
        carShiftDir[car] = 0;

        if (startSignal == 10)
        {
            if (carDriver[car] != 0)
            {
                if ((bonusTimer > 0) & (car + 1 == focusRank))
                {
                    updateAI(car);
                }
                else
                {
                    updatePlayer(car);
                }
            }
            else
            {                                  
                updateAI(car);
            }
        }

        if (carSpeed[car] < 100) carSpeed[car] = 0;
        if (carSpeed[car] > 8500) carSpeed[car] = 8500;
        if (carSparkTimer[car] > 0) carSparkTimer[car] = (short) (carSparkTimer[car] - 1);
        
        if (carGearIndex[car] < 6 && carShiftDir[car] == 1)
        {
            carGearIndex[car] += 1;
            recalcSpeed(car);
            carSparkTimer[car] = 20;
            carSparkDir[car] = 0;
        }       

        if (carGearIndex[car] > 1 && carShiftDir[car] == -1)
        {
            carGearIndex[car] -= 1;
            recalcSpeed(car);
            carSparkTimer[car] = 20;
            carSparkDir[car] = -1;
        }        
        
        carSpeed[car] -= (carSpeed[car] / gearShift[carGearIndex[car]] + canvas.sign(carSpeed[car]));
        carSteerTarget[car] -= carSteerTarget[car] >> 1;
        
        carDistance[car] = (short) ((carSpeed[car] * gearRatios[carGearIndex[car]]) / 800);
        carDistance[car] -= (short) (carDistance[car] * canvas.absValue(carSteerTarget[car]) / 4850);
        
        if (carHeading[car] > carDistHistory[car][2] - 1000)
        {
            carDistance[car] -= carDistance[car] / 40;
            carSuspR[car] = (short) (canvas.random(canvas.sign(carDistance[car]) << 1) + 3);
            
            if (carHeading[car] > carDistHistory[car][2])
            {
                carDistance[car] -= carDistance[car] / 40;
                carHeading[car] = carDistHistory[car][2] - 100;
            }
        }
        else carSuspR[car] = (short) canvas.mod(carDepth[car] >> 8, 2);
           
        if (carHeading[car] < -carDistHistory[car][2] + 1000)
        {
            carDistance[car] -= carDistance[car] / 40;
            carSuspL[car] = (short) (canvas.random(canvas.sign(carDistance[car]) << 1) + 3);
            
            if (carHeading[car] < -carDistHistory[car][2])                
            {
                carDistance[car] -= carDistance[car] / 40;
                carHeading[car] = -carDistHistory[car][2] + 100;
            }
        }
        else carSuspL[car] = (short) canvas.mod(carDepth[car] >> 7, 2);
        
        recalcSpeed(car);
        
        cameraSlot = 1;
        if (car == playerCar)
        {    
            if (cameraMode == 0)
            {
                cameraSlot = 1;
            }
            
            if (cameraMode == 1)
            {
                cameraSlot = 2;
            }
            
            if (cameraMode == 2)
            {
                cameraSlot = 1;
            }            
        }
        
        carBehind[car] = carLapCounter[car] < 14;
        carInPit[car] = false;

        if (carBehind[car])
        {            
            if ((carHeading[car] > carDistHistory[car][2] - 7000) & (carPitState[car] != 5))
            {                
                carInPit[car] = true;
                if (carSlot[car] == 0)
                {                    
                    carSlot[car] = findFreeLap();
                    carRank[carSlot[car]] = car;
                }

                if (carLapCounter[car] < carSlot[car] + 3 && carDistance[car] < 400)
                {
                    carSpeed[car] += 10000 / gearShift[carGearIndex[car]];
                }
                else
                {
                    carDistance[car] -= carDistance[car] / 5 + (canvas.sign(carDistance[car]) << 1);
                }

                carSteerAim[car] = (short) (carDistHistory[car][2] - 4000);
                int direction = carSteerAim[car] - carHeading[car];
                carSteerTarget[car] = (short) -(direction >> 7);

                if (carLapCounter[car] >= carSlot[car] + 3)
                {
                    if (carPitState[car] == 0)
                    {
                        carPitHeight[car] = 0;
                        carPitOffset[car] = canvas.bufWidth;
                        
                        if (carDistance[car] < 10)
                        {
                            if (car == playerCar)
                            {
                                this.savedCameraMode = this.cameraMode;                                
                                this.cameraMode = 0;
                            }
                            carDistance[car] = 0;
                            carPitState[car] = 1;
                        }
                    }

                    if (carPitState[car] == 1)
                    {                        
                        if (carPitOffset[car] > 0) carPitOffset[car] = (short) (carPitOffset[car] - 10);
                        if (carPitHeight[car] < 90) carPitHeight[car] = (short) (carPitHeight[car] + 10);
                        if (carPitProgress[car] < 40) carPitProgress[car] = (short) (carPitProgress[car] + 2);                        
                        else carPitState[car] = 2;
                    }

                    if (carPitState[car] == 2)
                    {                        
                        if (carPitHeight[car] < 90) carPitHeight[car] = (short) (carPitHeight[car] + 10);
                        if (carPitShake[car] < 50) carPitShake[car] = (short) (carPitShake[car] + 4);
                        else carPitState[car] = 3;
                    }

                    if (carPitState[car] == 3)
                    {
                        carPosY[car] = 9000;
                        carPosX[car] += 100;
                        if (carPosX[car] > 9000) carPosX[car] = 9000;
                        if (carPitHeight[car] < 270) carPitHeight[car] = (short) (carPitHeight[car] + 10);
                        if (carPitShake[car] > 0) carPitShake[car] = (short) (carPitShake[car] - 3);
                        else carPitState[car] = 4;
                    }

                    if (carPitState[car] == 4)
                    {
                        carPosX[car] += 100;
                        if (carPosX[car] > 9000) carPosX[car] = 9000;
                        if (carPitOffset[car] < canvas.bufWidth) carPitOffset[car] = (short) (carPitOffset[car] + 10);
                        if (carPitHeight[car] < 270) carPitHeight[car] = (short) (carPitHeight[car] + 10);
                        if (carPitProgress[car] > 0) carPitProgress[car] = (short) (carPitProgress[car] - 2);
                        else if (canvas.isKeyDown(keyAccelerate) | carPosX[car] > 7000 + canvas.random(1500L) & carDriver[car] == 0)
                        {
                            if (car == playerCar) this.cameraMode = this.savedCameraMode;
                            carPrevX[car] = carPosX[car];
                            carPrevY[car] = carPosY[car];
                            carPitState[car] = 5;
                            carOnScreen[car] = false;
                            carRank[carSlot[car]] = 0;
                            carSlot[car] = 0;
                        }
                    }
                }
            }
        }
        else
        {            
            carPitState[car] = 0;            
        }

        int absSpeed = canvas.absValue(carDistance[car]) >> 3;
        int ff = carSpeedHistory[car][cameraSlot] * absSpeed;
        int cameraDrift = carRevsHistory[car][cameraSlot] * absSpeed;
        
        if (carPosY[car] > 0)
        {                                                
            carPosY[car] -= canvas.absValue(carSteerTarget[car] >> 3);
        }
        else
        {
            carPosY[car] = 0;                
        }
        
        short steerResponse = (short) (carPosY[car] >> 8 >> 3);

        if (carDriver[car] == 0)
        {
            carYawRate[car] += carSteerTarget[car] << 9;
        }
        else
        {
            carYawRate[car] += (carSteerTarget[car] << 9) * (5 + steerResponse) / (10 + (weather << 1));
        }

        if (carPosX[car] > 0)
            carPosX[car] -= (carDistance[car] >> 8 >> 1) + canvas.signOfInt(carDistance[car] >> 2);
        else
        {            
            carSpeed[car] -= carSpeed[car] >> 4;
            carPosX[car] = 0;
        }        

        carYawRate[car] += (ff >> 1) - (carYawRate[car] >> 2) - canvas.signOfInt(carYawRate[car]);
        if (carYawRate[car] > 15000) carYawRate[car] = 15000;
        if (carYawRate[car] < -15000) carYawRate[car] = -15000;

        short angle = (short) canvas.mod(carYawRate[car] >> 8, 360);
        int d1 = carDistance[car] * canvas.cosOf(angle);
        int d2 = carDistance[car] * canvas.sinOf(angle);
        carHeading[car] -= d1 >> 7;
        carDepth2[car] += d2 >> 6;
        carDepth[car] += d2 >> 6;

        carHeading[car] -= canvas.signOfInt(d1) << 1;
        carDepth2[car] += canvas.signOfInt(d2) << 1;
        carDepth[car] += canvas.signOfInt(d2) << 1;        
        
        if (car == this.playerCar)
        {
            this.cameraSway += cameraDrift >> 6;
            if (this.cameraSway > 1000) this.cameraSway = 1000;
            if (this.cameraSway < -1000) this.cameraSway = -1000;

            this.shadowPhase = 0;
            this.flagSeen = 0;

            if (this.cameraMode == 0)
            {
                this.cameraHeading = this.carHeading[car];
                this.cameraPos = this.carDepth[car];
                canvas.viewY = (short) (canvas.clipH - 40 - (canvas.clipY >> 1));
                canvas.cameraY = 3000 + (this.carPitProgress[car] << 4);
                canvas.cameraX = this.carHeading[car];
                canvas.cameraZ = -1000;
            }

            if (this.cameraMode == 1)
            {
                this.cameraHeading += this.carHeading[car] - this.cameraHeading >> 1;
                this.cameraPos += this.carDepth[car] - this.cameraPos;
                canvas.viewY = (short) (canvas.clipH - 35 - (canvas.clipY >> 1));
                canvas.cameraY = 4000;
                canvas.cameraX = this.cameraHeading;
                canvas.cameraZ = -1000;
            }

            if (this.cameraMode == 2)
            {
                this.cameraHeading = this.carHeading[car];
                this.cameraPos = this.carDepth[car];
                canvas.viewY = (short) (canvas.clipH - 30 - (canvas.clipY >> 1));
                canvas.cameraY = 3000 + (this.carPitProgress[car] << 4);
                canvas.cameraX = this.carHeading[car];
                canvas.cameraZ = -1000;
            }
            
            roadScroll -= (ff / 10000) + canvas.signOfInt(ff);
            this.roadScroll = canvas.mod(this.roadScroll, canvas.spriteWidth(spriteBase + 10));
        }        
    }
         
    void drawCarSprite(short carType, short segNum, int offsetX, int offsetY) {                
        int dm = ((4000 * segNum) - carDepth2[playerCar]) / 100;
        dm = dm * dm * canvas.signOfInt(dm);
        
        if (dm < 1500) return;
        if (dm > 40 * (segmentsAhead - 1) * 40 * (segmentsAhead - 1)) return;
        
        int ny;
        if (this.carLapFlag[carType] == 0)
        {
            ny = (dm >> 8 >> 5) + 2;                    
            if (ny > 5) ny = 5;
            if (ny < 4) ny = 4;
        }
        else
        {
            ny = 0;
        }
        int frame = spriteCarBase + (carType * 15) + ny;
        
        int d1 = dm >> 6;        
        int d2 = d1 * (d1 >> 1);        

        int dx = (d2 * sinTable[segNum + 1]) >> 8 >> 7;
        int dy = (d2 * cosTable[segNum + 1]) >> 8 >> 7;       
        
        canvas.projectPoint(offsetX + dx, offsetY + dy, dm);
        canvas.drawSpriteTopLeft(frame, canvas.screenPos[0] - (canvas.spriteWidth(frame) >> 1), canvas.clipY + canvas.screenPos[1] - canvas.spriteHeight(frame));        
    }
    
    void resolveCollision(short car1, short car2)
    {
        if (carInPit[car1] & carInPit[car2]) return;
        
        int head = carHeading[car1] - carHeading[car2];
        if (canvas.absValue(head) < 3000)
        {
            int depth = carDepth[car1] - carDepth[car2];
            
            if (canvas.absValue(depth) < 3000)
            {
                //Heading
                if (canvas.absValue(head) > 1000)
                {
                    carHeading[car1] += (3000 - canvas.absValue(head) >> 1) * canvas.signOfInt(head);
                    carHeading[car2] -= (3000 - canvas.absValue(head) >> 1) * canvas.signOfInt(head);
                }                
            
                //Depth
                if (carDepth[car1] > carDepth[car2]) 
                {
                    carDepth[car1] += 3000 - depth >> 1;                                            
                    carDepth2[car1] += 3000 - depth >> 1;                    
                }
                if (carDepth[car2] > carDepth[car1]) 
                {
                    carDepth[car2] -= 3000 - depth >> 1;                                                
                    carDepth2[car2] -= 3000 - depth >> 1;
                }
                
                if (car1 == this.playerCar) this.cameraPos = this.carDepth[car1];
                if (car2 == this.playerCar) this.cameraPos = this.carDepth[car2];
                
                if (canvas.signOfInt(depth) != canvas.signOfInt(carDistance[car1] - carDistance[car2]))
                {
                    short swap = carDistance[car1];
                    carDistance[car1] = carDistance[car2];
                    carDistance[car2] = swap;
                    recalcSpeed(car1);
                    recalcSpeed(car2);
                    
                    if (carSpeed[car1] < 100) carSpeed[car1] = 0;
                    if (carSpeed[car1] > 8500) carSpeed[car1] = 8500;

                    if (carSpeed[car2] < 100) carSpeed[car2] = 0;
                    if (carSpeed[car2] > 8500) carSpeed[car2] = 8500;
                }
            }
        }        
    }  
                
    void drawDashes(short x, short y, short c)
    {
        for (int k = 0; k < 3; k++)
        {
            canvas.drawSpriteTopLeft(spriteBase + 5, x + canvas.spriteWidth(spriteBase + 5) * k, y);
        }
        canvas.graphics.setColor(0xff, 0, 0);
        for (int k = 0; k < c; k++)
        {
            canvas.fillRectangle(x + canvas.spriteWidth(spriteBase + 5) * k + 3, y + 3, 5, 5);
        }
    }               
    
    void drawCarFull(int car)
    {
        String s;
        
        short dx = (short) -((carSteerTarget[car] << 1) * canvas.signOfInt(canvas.absValue(carDistance[car])) >> canvas.shift);                       
        short cockpit = (short) (spriteBase + 8);
        short hw = (short) (canvas.spriteHeight(cockpit) >> 1);
        short w = (short) (canvas.spriteWidth(cockpit) >> 1);
        short y = (short) (canvas.clipH - hw);
        short sx = (short) (carSuspL[car] + carSuspR[car] >> 2);
        short cx = (short) ((canvas.bufWidth >> 1) + dx + canvas.clipX);
                
        if (cameraMode == 0)
        {            
            canvas.graphics.setColor(0,0,0);            
            canvas.fillRectangle(0, canvas.clipH - 5, canvas.bufWidth, 5);
                                    
            canvas.drawSpriteCentered(spriteBase + 1, cx + (dx << 1) - w - carPitShake[car], y - carSuspL[car]);
            canvas.drawSpriteCentered(spriteBase + 1, cx + (dx << 1) + w + carPitShake[car], y - carSuspR[car]);
            canvas.drawSpriteCentered(cockpit, cx, y - sx);
        }
        
        if (cameraMode == 2)
        {
            canvas.graphics.setColor(carColor[carNumber[car]]);
            
            canvas.drawLine(cx - 15, y + 11, cx + 15, y + 11);
            canvas.drawLine(cx - 10, y + 10, cx + 10, y + 10);
            canvas.drawSpriteCentered(spriteBase + 1, cx + (dx << 1) - w - carPitShake[car], y + 10 - carSuspL[car]);
            canvas.drawSpriteCentered(spriteBase + 1, cx + (dx << 1) + w + carPitShake[car], y + 10 - carSuspR[car]);
        }            

        if (carBehind[car])
        {   
            if (carPitState[car] == 1 | carPitState[car] == 2)
            {            
                int ff = canvas.cosOf(carPitHeight[car]) >> 4;
                int fgh = y - 34 - (carPitOffset[car] >> 2);
                int fgw = cx + carPitOffset[car];
                canvas.graphics.setColor(100,100,110);
                canvas.fillRectangle(fgw, fgh - 1, canvas.bufWidth, 3);
                if (carPitHeight[car] < 180)
                {
                    canvas.graphics.setColor(255,0,0);
                    canvas.fillRectangle(fgw - 8, fgh - ff - canvas.clipY, 16, ff << 1);
                }
                else
                {
                    canvas.graphics.setColor(255,255,0);
                    canvas.fillRectangle(fgw - 8, fgh + ff - canvas.clipY, 16, canvas.absValue(ff << 1));
                }                    
            }

            if (carPitState[car] == 3 | carPitState[car] == 4)
            {
                int ff = canvas.cosOf(carPitHeight[car]) >> 4;
                int fgh = y - 34 - (carPitOffset[car] >> 2);
                int fgw = cx + carPitOffset[car];
                canvas.graphics.setColor(100,100,110);
                canvas.fillRectangle(fgw, fgh - 1, canvas.bufWidth, 3);
                if (carPitHeight[car] < 180)
                {
                    canvas.graphics.setColor(255,0,0);
                    canvas.fillRectangle(fgw - 8, fgh - ff - canvas.clipY, 16, ff << 1);
                }
                else
                {
                    canvas.graphics.setColor(255,255,0);
                    canvas.fillRectangle(fgw - 8, fgh + ff - canvas.clipY, 16, canvas.absValue(ff << 1));
                }                       
            }
        }                

        if (raceTicks < 220) //semaforo di partenza
        {
            if (raceTicks > 200) 
            {
                drawDashes(canvas.clipX, (short) (canvas.viewY - 12), (short) 0);
                startSignal = 10;
            }
            else if (raceTicks > 150) drawDashes(canvas.clipX, (short) (canvas.viewY - 12), (short) 3);
            else if (raceTicks > 100) drawDashes(canvas.clipX, (short) (canvas.viewY - 12), (short) 2);
            else drawDashes(canvas.clipX, (short) (canvas.viewY - 12), (short) 1);                 
        }        
        
        canvas.graphics.setColor(255, 0, 0);        
        
        int hx = canvas.clipW - 10;
        short hy = canvas.clipY;
        
        canvas.drawText(0, hx + 6, hy + 4, "" + carGearIndex[car], 0);         
        canvas.drawText(0, hx + 9, hy + 16, "" + (carDistance[car] / 5), -1);                                 
        
        if (finishTicks > 0 & raceStage == 2 & carDone[car] == 1)
        {
            canvas.drawText(0, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipY + (canvas.bufHeight >> 1) - 12, texts[1] + carRankByTime[car], 0);            
        }
        
        if (infoTimer > 0)
        {
            drawCarInfo(car, canvas.clipX, canvas.clipH - 20);
        }
        else
        {
            if (carLapNumber[car] >= 0)
            {                    
                if (1 + carLapNumber[car] <= lapsTotal) 
                {
                    s = texts[2] + (1 + carLapNumber[car]) + "/" + lapsTotal;
                    canvas.drawText(0, canvas.clipW - 2, canvas.clipH - 10, s, -1);                                
                }
                else 
                {
                    s = texts[2] + carLapNumber[car] + "/" + lapsTotal;
                    canvas.drawText(0, canvas.clipW - 2, canvas.clipH - 10, s, -1);                            
                }
            }
            else 
            {
                s = texts[2] + 0 + "/" + lapsTotal;
                canvas.drawText(0, canvas.clipW - 2, canvas.clipH - 10, s, -1);                                            
            }

            if (raceStage == 1)
            {
                canvas.drawText(0, canvas.clipX + 2, canvas.clipH - 10, stageLabel, 1);
            }
            else
            {
                canvas.drawText(0, canvas.clipX, canvas.clipH - 10, texts[1] + " " + carPlace[car], 1);                
            }

            if (carAutoGear[car] == 1 & (carAutoThrottle[car] == 0))
            {
                canvas.drawSpriteTopLeft(spriteBase + 53, canvas.clipX + 5, canvas.clipH - 20);
            }
            else if (carAutoGear[car] == 0 & (carAutoThrottle[car] == 1)) {
                canvas.drawSpriteTopLeft(spriteBase + 54, canvas.clipX + 5, canvas.clipH - 20);                
            }            
        }
        
        if (carLapNumber[car] < this.lapsTotal)
        {
            this.carLapTime[car] = (int) (System.currentTimeMillis() - this.carLapStart[car]); 
        }
        
        if (messageOffset > 0) canvas.drawText(0, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipY + (canvas.bufHeight >> 1), texts[4] + lapMessage, 0);
        if (messageOffset < 0) canvas.drawText(0, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipY + (canvas.bufHeight >> 1), texts[3] + lapMessage, 0);
        
        if (flashTimer > 0 & infoTimer <= 0)                 
            canvas.drawText(0, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipY + (canvas.bufHeight >> 1) + 10, texts[cameraMode + 51], 0);            
                
        if (bonusTimer != 0)
        {
            if (bonusTimer > 0)            
                canvas.drawText(1, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipH - 40, texts[31] + " " + canvas.absValue(bonusTimer >> 3), 0);
            else
                canvas.drawText(1, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipH - 40, texts[30] + " " + canvas.absValue(bonusTimer >> 3), 0);
        }        
        
        if (carBehind[car] & carOnScreen[car] & blinkTick > 5)
        {
            canvas.graphics.setColor(0,0,0);
            canvas.fillRectangle(canvas.clipX + 5, 25, 39, 28);
            canvas.graphics.setColor(255,200,0);
            canvas.drawRectangle(canvas.clipX + 5, 25, 39, 28);
            canvas.graphics.drawString("to Pit", canvas.clipX + 25, 35, Graphics.TOP | Graphics.HCENTER);
        }
        
        short fuel = (short) ((carPosX[car] >> 9) + 1);
        canvas.graphics.setColor(250 - (fuel << 3), fuel << 3, 0);        
        canvas.fillRectangle(canvas.clipW - 30, canvas.clipY + 17 - fuel, 5, fuel);
        
        short tyres = (short) ((carPosY[car] >> 9) + 1);
        canvas.graphics.setColor(250 - (tyres << 3), tyres << 3, 0);        
        canvas.fillRectangle(canvas.clipW - 38, canvas.clipY + 17 - tyres, 5, tyres);
        
        if (blinkTick > 5 | fuel > 10) canvas.drawText(0, canvas.clipW - 30, canvas.clipY + 18, "f", 1);
        if (blinkTick > 5 | tyres > 10) canvas.drawText(0, canvas.clipW - 38, canvas.clipY + 18, "t", 1);
        
        if (blinkTick > 5 & assistEnabled == 0)
            canvas.drawText(0, canvas.clipX + (canvas.bufWidth >> 1), canvas.clipH - 20, texts[54] + " " + texts[2] + "1", 0);        
    }            
    
    public void drawTrack(int car)
    {
        int top = 100000;
        int curveX = 0;
        int curveY = 0;
         
        for (int k = 0; k <= carCount; k++) { carState[k] = 0; } 
        nextCar = carSeat[1];
        
        for (short k = 2; k <= segmentsAhead; k++)
        {
            int dm = ((4000 * k) - carDepth2[car]) / 100;            
            long depth = dm * dm * canvas.signOfInt(dm);
            
            long d1 = depth >> 6;
            long d2 = d1 * (d1 >> 1); 
            
            sinTable[k] = curveX;
            cosTable[k] = curveY;
            
            int dx = (int) (d2 * sinTable[k] >> 8 >> 7);
            int dy = (int) (d2 * cosTable[k] >> 8 >> 7);                                                             
            
            canvas.projectPoint(-carDistHistory[car][k] + dx, dy + 10000, (int) depth);
            carShadowBase[k] = canvas.screenPos[1];                                
            
            canvas.projectPoint(-carDistHistory[car][k] + dx, dy, (int) depth);
            carBarLeft[k] = canvas.screenPos[0];                        
            carBarTop[k] = canvas.screenPos[1];
            
            canvas.projectPoint(carDistHistory[car][k] + dx, dy, (int) depth);
            carBarX[k] = canvas.screenPos[0];                        
            carBarY[k] = carBarTop[k];
            
            if (canvas.screenPos[1] < top) 
            {
                top = canvas.screenPos[1];
            }
            
            carRightX[k] = (short) (carBarX[k] + ((segmentsAhead - k) << 1));
            carRightY[k] = carBarY[k];
            carLeftX[k] = (short) (carBarLeft[k] - ((segmentsAhead - k) << 1));
            carLeftY[k] = carBarTop[k];

            curveX += carSpeedHistory[car][k];
            curveY += carRevsHistory[car][k]; 
        }        

        canvas.graphics.setColor(groundColor);                        
        canvas.fillRectangle(canvas.clipX, canvas.clipY + horizonY, canvas.bufWidth, top - (horizonY + canvas.clipY));        
        
        if ((canvas.random(20L) == 9) & (weather > 1))
        {
            canvas.graphics.setColor(240, 240, 250);                                    
            canvas.fillRectangle(canvas.clipX, canvas.clipY, canvas.bufWidth, horizonY + canvas.clipY);     
        }
        else
        {
            int count = (canvas.bufWidth / canvas.spriteWidth(spriteBase + 10)) + 1;
            for (int ix = -1; ix < count; ix++) canvas.drawSpriteTopLeft(spriteBase + 10, roadScroll + ix * canvas.spriteWidth(spriteBase + 10), canvas.clipY + horizonY - canvas.spriteHeight(spriteBase + 10));                                                         
        }   

        if (weather > 0)
        {
            hudBarX = 90;
            hudPanelY = 130;
            hudRowY = 150;
            hudTextX = 120;
        }
        else
        {
            hudBarX = 80;
            hudTextX = 130;
            hudRowY = 160;
            hudPanelY = 140;
        }

        int c = 50;
        canvas.graphics.setColor(100 + c, 100 + c, 100 + c);
        canvas.fillRectangle(0, top, canvas.bufWidth, canvas.bufHeight - top);

        for (short h = segmentsAhead; h >= 2; h--)
        {
            if (h < segmentsAhead)
            {
                boolean pit = (carBarHistory[car][h] == 5) | (carBarHistory[car][h] == 6);
                short grey = (short) ((canvas.absValue(carSideHistory3[car][h] + carSideHistory2[car][h]) << 3) + c);

                if (h % 2 == carSide[car])
                {
                    canvas.graphics.setColor(0, 0, 0);
                    if (carSideHistory2[car][h] < -8) canvas.drawLine(carRightX[h + 1], carShadowBase[h + 1], carRightX[h + 1], carRightY[h + 1]);
                    if (carSideHistory3[car][h] < -8) canvas.drawLine(carLeftX[h + 1], carShadowBase[h + 1], carLeftX[h + 1], carLeftY[h + 1]);

                    canvas.graphics.setColor(grey + 20, grey + 20, grey);
                    if (carSideHistory3[car][h] > 0) canvas.fillRectangle(0, carShadowBase[h], carLeftX[h + 1], carLeftY[h + 1] - carShadowBase[h]);
                    if (carSideHistory2[car][h] > 0) canvas.fillRectangle(carRightX[h + 1], carShadowBase[h], canvas.bufWidth - carRightX[h + 1], carRightY[h + 1] - carShadowBase[h]);

                    if (pit)
                        canvas.fillRectangle(carLeftX[h + 1] + (carRightX[h + 1] - carLeftX[h + 1]) * 2 / 3, carShadowBase[h], (carRightX[h + 1] - carLeftX[h + 1]) * 2 / 3, carShadowBase[h + 1] - carShadowBase[h]);
                    else if ((carSideHistory2[car][h] != 0) | (carSideHistory3[car][h] != 0))
                        canvas.fillRectangle(carLeftX[h + 1], carShadowBase[h], carRightX[h + 1] - carLeftX[h + 1], carShadowBase[h + 1] - carShadowBase[h]);

                    if (h < segmentsAhead - 2)
                    {
                        canvas.graphics.setColor(120 + c, 120 + c, 120 + c);
                        canvas.fillRectangle(0, carBarTop[h + 1], canvas.bufWidth, carBarTop[h] - carBarTop[h + 1]);

                        if (canvas.absValue(carSpeedHistory[car][h]) > 10)
                            canvas.graphics.setColor(200 + c, 200 + c, 200 + c);
                        else
                            canvas.graphics.setColor(200 + c, 150 + c, 0 + c);

                        if (carLeftY[h + 1] <= carLeftY[h]) canvas.drawLine(carLeftX[h] - 1, carLeftY[h], carLeftX[h + 1] - 1, carLeftY[h + 1]);
                        if (carRightY[h + 1] <= carRightY[h]) canvas.drawLine(carRightX[h] + 1, carRightY[h], carRightX[h + 1] + 1, carRightY[h + 1]);
                    }

                    if (canvas.absValue(carSpeedHistory[car][h]) > 10)
                        canvas.graphics.setColor(200 + c, 200 + c, 200 + c);
                    else
                        canvas.graphics.setColor(200 + c, 150 + c, 0 + c);

                    if (carLeftY[h + 1] <= carLeftY[h]) canvas.drawLine(carLeftX[h], carLeftY[h], carLeftX[h + 1], carLeftY[h + 1]);
                    if (carRightY[h + 1] <= carRightY[h]) canvas.drawLine(carRightX[h], carRightY[h], carRightX[h + 1], carRightY[h + 1]);

                    if (carBarHistory[car][h] != 0)
                    {
                        if (pit) drawCarSprite((short) 5, h, -1500 + carDistHistory[car][h], 50);
                        if (carBarHistory[car][h] != 0) drawCarSprite(carBarHistory[car][h], h, 4500 + carDistHistory[car][h], 50);
                    }
                }
                else
                {
                    canvas.graphics.setColor(grey + 20, grey + 20, grey);
                    if (carSideHistory3[car][h] > 0) canvas.fillRectangle(0, carShadowBase[h], carLeftX[h + 1], carLeftY[h] - carShadowBase[h]);
                    if (carSideHistory3[car][h] < 0 && carSideHistory3[car][h] >= -8) canvas.fillRectangle(carLeftX[h], carShadowBase[h], carLeftX[h + 1] - carLeftX[h], carLeftY[h + 1] - carShadowBase[h]);
                    if (carSideHistory2[car][h] > 0) canvas.fillRectangle(carRightX[h + 1], carShadowBase[h], canvas.bufWidth - carRightX[h + 1], carRightY[h + 1] - carShadowBase[h]);
                    if (carSideHistory2[car][h] < 0 && carSideHistory2[car][h] >= -8) canvas.fillRectangle(carRightX[h + 1], carShadowBase[h], carRightX[h] - carRightX[h + 1], carRightY[h + 1] - carShadowBase[h]);

                    canvas.graphics.setColor(20, 20, 20);
                    if (pit)
                        canvas.fillRectangle(carLeftX[h + 1] + (carRightX[h + 1] - carLeftX[h + 1]) * 2 / 3, carShadowBase[h], (carRightX[h + 1] - carLeftX[h + 1]) * 2 / 3, carShadowBase[h + 1] - carShadowBase[h]);
                    else if (((carSideHistory3[car][h] != 0) | (carSideHistory2[car][h] != 0)) && carSideHistory2[car][h] >= -8 && carSideHistory3[car][h] >= -8)
                        canvas.fillRectangle(carLeftX[h + 1], carShadowBase[h], carRightX[h + 1] - carLeftX[h + 1], carShadowBase[h + 1] - carShadowBase[h]);

                    if (canvas.absValue(carSpeedHistory[car][h]) > 10)
                        canvas.graphics.setColor(200 + c, 0 + c, 0 + c);
                    else
                        canvas.graphics.setColor(200 + c, 150 + c, 0 + c);

                    if (h < segmentsAhead - 2)
                    {
                        if (carLeftY[h + 1] <= carLeftY[h]) canvas.drawLine(carLeftX[h] - 1, carLeftY[h], carLeftX[h + 1] - 1, carLeftY[h + 1]);
                        if (carRightY[h + 1] <= carRightY[h]) canvas.drawLine(carRightX[h] + 1, carRightY[h], carRightX[h + 1] + 1, carRightY[h + 1]);
                    }

                    if (carLeftY[h + 1] <= carLeftY[h]) canvas.drawLine(carLeftX[h], carLeftY[h], carLeftX[h + 1], carLeftY[h + 1]);
                    if (carRightY[h + 1] <= carRightY[h]) canvas.drawLine(carRightX[h], carRightY[h], carRightX[h + 1], carRightY[h + 1]);

                    if (carSideHistory[car][h] != 0) drawCarSprite(carSideHistory[car][h], h, -4500 - carDistHistory[car][h], 50);
                }
            }

            // <editor-fold defaultstate="collapsed" desc="FOLLOWERS">
            if (nextCar < carCount)
            {
                // each call draws the next car in order and advances nextCar; at most three per segment
                for (int m = 0; drawNextCar(nextCar, h) && m < 3; m++) { }
            }
            // </editor-fold>            
        }
    } 
    
    public void loadTrack(String name)
    {
        readTrackFile("/tracks/" + name + "/map.txt");                
        trackLength = segmentCount * 4000 * mapScale;
        
        rebuildPath();
    }

    public void drawRoadBackground(int spriteName)
    {
        short bx = canvas.spriteWidth(spriteName);
        short hi = canvas.spriteHeight(spriteName);
        scrollOffset += 5;

        for (int x = 0; x <= canvas.bufWidth / bx + 1; x++)
        {
            for (int y = 0; y <= canvas.bufHeight / hi; y++)
            {
                int i = -(bx >> 1) + (x * bx) + (canvas.sinOf((short) canvas.mod((y * 30) + scrollOffset, 360)) >> 4);
                int j = (y * hi) - (hi >> 1);

                canvas.drawSpriteTopLeft(spriteName, i, j);
            }
        }
    }    
    
    public void readTrackFile(String path)
    {
        String s;
        char inc = '*';        
        int h = 0;
        
        InputStream in = this.getClass().getResourceAsStream(path);        
        DataInputStream main = new DataInputStream(in);   
        
        segmentCount = 0;
        int m0 = 0;
        
        while (inc != '#')
        {        
            s = "";            
            inc = '*';

            while (inc != ',' && inc != '#') 
            {
                try { 
                    inc = (char) main.read(); 
                    
                    if (inc != ',' && inc != '#' && inc != '\r' && inc != '\n' && inc != ' ')
                    {
                        s += inc;
                    }
                } catch (Exception e) {}
            }    
            
            if (inc != '#')
            {
                if (h == 0)
                {
                    if (m0 == 0) { trackName = s; }
                    if (m0 == 1) { trackTitle = s; }
                    if (m0 == 2) { trackCode = s; }
                    if (m0 == 3) { skyColor = Integer.parseInt(s); }
                    if (m0 == 4) { groundColor = Integer.parseInt(s); m0 = -1; h++; }
                    m0++; 
                }
                else
                {
                    if (m0 == 0) { segCurve[segmentCount] = (short) Integer.parseInt(s); } 
                    if (m0 == 1) { segHill[segmentCount] = (short) Integer.parseInt(s); }
                    if (m0 == 2) { segWidth[segmentCount] = (short) Integer.parseInt(s); }
                    if (m0 == 3) { segLeftObject[segmentCount] = (short) Integer.parseInt(s); }
                    if (m0 == 4) { segRightObject[segmentCount] = (short) Integer.parseInt(s); }
                    if (m0 == 5) { segLeftSide[segmentCount] = (short) Integer.parseInt(s); }
                    if (m0 == 6) { segRightSide[segmentCount] = (short) Integer.parseInt(s); 
                        segmentCount++;
                        m0 = -1; h++; }
                    m0++; 
                }
            }
        }      
        
        try
        {
            main.close();
            in.close();
        }
        catch (IOException ex) { }
    }    
    
    void loadLanguage(int n)
    {
        int i = 0;
        
        canvas.openResource("/lang0" + n + ".txt");
        
        while (!canvas.eof) {
            String s = canvas.readLine();
            if (!canvas.eof) {
                texts[i] = s;
                i++;
            }
        }
        
        canvas.closeResource();
    }    
}
