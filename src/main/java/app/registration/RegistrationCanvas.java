package app.registration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class RegistrationCanvas extends Canvas {
    public boolean running = true;
    public boolean firstPaint = true;
    public boolean unlocked = false;

	Class resFileSrc;
	
	public short shift = 7;	//Shift a virgola fissa per le tabelle trigonometriche
	
	//Numero di codici tasto gestiti
	static final short KEY_LIMIT = 100;
	
	InputStream res;
	
	public boolean eof = false;	//Risorsa terminata

	public boolean soundEnabled = true;
	
	public long remainder;	//Tempo residuo accumulato dal limitatore di frame
	public long timePerFrame;	//Istante dell'ultimo frame
	public boolean repaintEnabled;//Il frame corrente va disegnato?
	public boolean mtf_ready;
	
	public boolean isTranslated = false;
	
	public short SPRITE_TOTAL = 0, SPRITE_START = 0, MODE_TOTAL = 0;
	
	Random r = new Random();
	
	//LE CAMERE
	public int cameraX, cameraY, cameraZ;
    public short projScaleX, projScaleY, projDepth, farClip;	//E la prospettiva
	public int rx, ry, rz;	//Punto ruotato
	public long sx, sy, t;	//Punto nello spazio della camera
	public int ax, ay, az;	//Punto traslato
	public short centerX, viewY;		//Posizione centro schermo
	//Ritorna il risultato della conversione
	public short screenPos[] = new short[2];
	
	short[][] cbs_array;
	
	Pair[] pairsTable = new Pair[4];
	short[] trianglesTable = new short[16];
	short[] sinTable = new short[361];
	short[] cosTable = new short[361];
	boolean lastUvWasX = true;
	short currentCoord = 0;
	char bufChar;
	public boolean created = false;
	
	//Canvas buffer
	public Graphics graphics;
	public Image BufferImage;
	//Queste variabili rappresentano i limiti dell'area "canvas" in pixel
	public int x_offset, y_offset;
	public short bufWidth, bufHeight;
	public int DisplayWidth, DisplayHeight;
	public short clipX, clipW;	//Riservate per la definizione del clipping
	public short clipY, clipH;	//area di buffer attiva in questo momento
	
	//Stato dei tasti con codice positivo e negativo
	private boolean[] keyPressed = new boolean[KEY_LIMIT];
	private boolean[] negKeyPressed = new boolean[KEY_LIMIT];
	
	public short spriteCount = 0;
	public Image[] sprites = new Image[600];
	
	//Metodi per la gestione del clipping
	public void setClipRect(int x, int y, int width, int height) {
		// Drawing helpers do nothing on frames that limitFrameRate drops.
		if (!repaintEnabled) return;
		graphics.setClip(x, y, width, height);
	}
	public void drawLine(int x1, int y1, int x2, int y2) {
		if (!repaintEnabled) return;
		graphics.drawLine(x1, y1, x2, y2);
	}
	public void fillRectangle(int x, int y, int width, int height) {
		if (!repaintEnabled) return;
		graphics.fillRect(x, y, width, height);
	}
	public void drawRectangle(int x, int y, int width, int height) {
		if (!repaintEnabled) return;
		graphics.drawRect(x, y, width, height);
	}
	
    //Metodi
	public void initialize() {
		//Impostiamo la classe dalla quale possono essere lette le risorse
		resFileSrc = this.getClass();
		bufWidth = 128; bufHeight = 128;
		
		DisplayWidth = getWidth(); DisplayHeight = getHeight();
		//Il buffer non supera le dimensioni dello schermo
		if (DisplayWidth <= bufWidth) bufWidth = (short)DisplayWidth;
		if (DisplayHeight <= bufHeight) bufHeight = (short)DisplayHeight;
		//Il buffer viene centrato sullo schermo
		x_offset = (DisplayWidth - bufWidth) >> 1;
		y_offset = (DisplayHeight - bufHeight) >> 1;
		
		clipX = 0;
		clipW = bufWidth;
		clipY = 0;
		clipH = bufHeight;
		//Inizializzata un buffer temporaneo su cui sara effettuata qualsiasi operazione di disegno
		BufferImage = Image.createImage(bufWidth, bufHeight);
		//Grafica per buffer
		graphics = BufferImage.getGraphics();
        graphics.setFont( Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL) );
		cameraX = 0; cameraY = 1000; cameraZ = -1000;
		projScaleX = 1000; projScaleY = 1000;
		projDepth = 48;
		farClip = 9500;
		centerX = (short)((bufWidth >> 1) - 1);
		viewY = (short)((bufHeight >> 1) - 5);
		r.setSeed(System.currentTimeMillis());
		cbs_array = new short[DisplayHeight + 2][2];
	}
	
	//Scrive un testo sul buffer; shadow == 1 aggiunge l'ombra, align: 1 sinistra, 0 centro, -1 destra
	public void drawText(int shadow, int x, int y, String text, int align) {
		if (!repaintEnabled) return;
		int anchor = 0;
		if (align == 1) anchor = Graphics.TOP | Graphics.LEFT;
		else if (align == 0) anchor = Graphics.TOP | Graphics.HCENTER;
		else if (align == -1) anchor = Graphics.TOP | Graphics.RIGHT;
		if (shadow == 1) {
			graphics.setColor(0);
			graphics.drawString(text, x + 1, y + 1, anchor);
		}
		graphics.setColor(255, 255, 255);
		graphics.drawString(text, x, y, anchor);
	}
	
	//Carica un'immagine provando le estensioni gif, png e jpg
	public void loadSprite(int index, String name) {
		try {
			sprites[index] = Image.createImage(name + ".gif");
		} catch (IOException e) {
			try {
				sprites[index] = Image.createImage(name + ".png");
			} catch (IOException e2) {
				try {
					sprites[index] = Image.createImage(name + ".jpg");
				} catch (IOException e3) {
					System.out.println("LoadBob Failed: " + name);
				}
			}
		}
	}
	
	//Cancella tutti i tasti "premuti"
	public void resetKeyFlags() {
		for (short i = 0; i < keyPressed.length; i++)
			keyPressed[i] = false;
		for (short i = 0; i < negKeyPressed.length; i++)
			negKeyPressed[i] = false;
	}
	
	public short spriteHeight(int index) {
		return (short)sprites[index].getHeight();
	}
	
	public short spriteWidth(int index) {
		return (short)sprites[index].getWidth();
	}
	
	public void drawSpriteTopLeft(int index, int x, int y) {
		if (repaintEnabled) graphics.drawImage(sprites[index], x, y, Graphics.TOP | Graphics.LEFT);
	}
	
	public void drawSpriteCentered(int index, int x, int y) {
		if (repaintEnabled) graphics.drawImage(sprites[index], x, y, Graphics.HCENTER | Graphics.VCENTER);
	}
	
	protected void paint(Graphics g) {
		if (!repaintEnabled) return;
        // The buffer may be smaller than the display; the borders are cleared once, and later
        // paints cover only the buffer area.
        if (firstPaint) {
            // Pulisce lo sfondo durante il primo ridisegno
            g.setColor(0,0,0);
            g.setClip(0, 0, DisplayWidth, DisplayHeight);
            g.fillRect(0, 0, DisplayWidth, DisplayHeight);
            firstPaint = false;
        }
        
        g.drawImage(BufferImage, x_offset, y_offset, Graphics.LEFT | Graphics.TOP);
	}
	
	//Ritorna il seno dalla tabella
	public short sinOf(short angle) {
		return sinTable[angle];
	}
	//Ritorna il coseno dalla tabella
	public short cosOf(short angle) {
		return cosTable[angle];
	}
	
	//Legge dal file le coppie seno/coseno separate da spazi e terminate da #
	public void loadTrigTable(String resFile) {
		String stringaNumero = "";
		//Indice della coppia attuale
		short part = 0;
		openResource(resFile);
		bufChar = readChar();
		//I valori letti si alternano tra Seno e Coseno
		while (bufChar != '#') {
			while ( (bufChar == ' ') & (bufChar != '#') )
				bufChar = readChar();
			stringaNumero = "";
			while ( (bufChar != ' ') & (bufChar != '#') ) {
				stringaNumero += bufChar;
				bufChar = readChar();
			}
			try {
				// lastUvWasX is a field, so the sine/cosine alternation carries over between
				// calls. A value that fails to parse is skipped without toggling it.
				if (lastUvWasX) {
					// File values are hundredths rescaled to the 7-bit fixed point, e.g. 100
					// becomes 128 and 50 becomes 64.
					sinTable[part] = (short)(Integer.parseInt(stringaNumero) * 128 / 100);
					lastUvWasX = false;
				} else {
					cosTable[part] = (short)(Integer.parseInt(stringaNumero) * 128 / 100);
					lastUvWasX = true;
					part ++;
				}
			} catch (NumberFormatException e) {
				System.out.println("NumberFormatException");
			}
		}
		closeResource();
	}
	
	//Calcola il modulo
	public int mod(int n, int mod) {
		int res = n - ( (n / mod) * mod) ;
		if (res < 0) res += mod;
		return res;
	}

	//Calcola il segno
	public short sign(short a) {
		if (a > 0) return 1;
		if (a < 0) return -1;
		return 0;
	}
	
	public int absValue(int a) {
		return Math.abs(a);
	}
	
	//Ritorna lo stato di un tasto; i codici negativi usano un array separato
	public synchronized boolean isKeyDown(int KeyDown) {
		if (KeyDown < 0) return negKeyPressed[-KeyDown];
		else return keyPressed[KeyDown];
	}
	
	//Rilascia il tasto
	protected synchronized void keyReleased(int KeyCode) {
		if (KeyCode < 0) negKeyPressed[-KeyCode] = false;
		else keyPressed[KeyCode] = false;
	}
	
	//Premere il tasto
	protected synchronized void keyPressed(int KeyCode) {
		if (KeyCode < 0) negKeyPressed[-KeyCode] = true;
		else keyPressed[KeyCode] = true;
	}
	
	//Rilascia il tasto
	public void releaseKey(int KeyCode) {
		if (KeyCode < 0) negKeyPressed[-KeyCode] = false;
		else keyPressed[KeyCode] = false;
	}
	
	//Attende che il tasto venga rilasciato
	public void waitForKeyRelease(int KeyBail) {
		do {
		} while (isKeyDown(KeyBail));
	}
	
	//Cancella tutti i tasti "premuti"
	public void clearKeys() {
		for (short i = 0; i < keyPressed.length; i++)
			keyPressed[i] = false;
		for (short i = 0; i < negKeyPressed.length; i++)
			negKeyPressed[i] = false;
	}
	
	//Attende finche non viene premuto un tasto e poi lo ritorna
	public short waitForAnyKey() {
		short Pressed = 0;
		while (Pressed == 0) {
				for (short i = (short)(-negKeyPressed.length + 1); i < keyPressed.length; i++) if (isKeyDown(i)) Pressed = i; 
		}
		waitForKeyRelease(Pressed);
		return Pressed;
	}
	
	//Controlla e fornisce l'ultimo tasto "premuto"
	public short lastPressedKey() {
		short Pressed = 0;
		for (short i = (short)(-negKeyPressed.length + 1); i < keyPressed.length; i++) 
			if (isKeyDown(i)) Pressed = i; 
		return Pressed;
	}
	
	public void startTimer() {
		//Carichiamo il tempo di inizio del frame
		timePerFrame = System.currentTimeMillis();
		repaintEnabled = true;
	}
	
	//Limita il framerate ad un certo valore di frame al secondo
	public void limitFrameRate(int millisXframe) {
		long LastTimeOneFrame = System.currentTimeMillis();
		//Trova i millisecondi passati dall'ultimo frame
		long millisPassed = LastTimeOneFrame - timePerFrame;
		//Aggiorniamo il resto di tempo da passare
		remainder += millisXframe - millisPassed;
		if (remainder > 0) {
			// A frame that was just skipped does not wait; it only re-enables drawing.
			if (repaintEnabled) {
				//Attesa attiva fino all'esaurimento del resto
				long dt = 0;
				do dt = System.currentTimeMillis() - LastTimeOneFrame;
				while (remainder - dt > 0);
				remainder -= dt;
			} 
			repaintEnabled = true;
			
		} else {
			//In ritardo: il frame non viene disegnato
			repaintEnabled = false;
			// Once lag exceeds eight frames (e.g. below -320 at 40 ms), dropping frames is
			// abandoned and the budget restarts at zero, so drawing resumes.
			if (remainder < -(millisXframe << 3)) {
				//Troppo ritardo: si riparte da zero
				repaintEnabled = true;
				remainder = 0;
			}
		}
		timePerFrame = System.currentTimeMillis();
	}
	
	//Aggiorna il frame rendendolo effettivamente visibile
	public void flushFrame() {
		if (!repaintEnabled) return;
		this.repaint();
		this.serviceRepaints();
	}
	
	//Prepara lo schermo al ridisegno pulendolo completamente, clip compresa
	public void clearBuffer() {
		if (!repaintEnabled) return;
		graphics.setClip(0, 0, bufWidth, bufHeight);
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, bufWidth, bufHeight);
	}
	
	//Proietta un punto del mondo rispetto alla camera
	public void projectPoint(int kpx, int kpy, int kpz) {
		//Dal mondo - le camere
		sx = kpx - cameraX;
		sy = kpy - cameraY;
		t = kpz - cameraZ;
		//Toglie tutti i punti dietro l'origine
		if (t < 0) t = 0;
		//Prospettiva; la Y e` invertita sullo schermo
		screenPos[0] = (short)(sx * projScaleX / ((t * projDepth >> 2) + farClip) + centerX);
		screenPos[1] = (short)(viewY - sy * projScaleY / ((t * projDepth >> 2) + farClip));
	}
	
	//Ruota, trasla e proietta un punto; ritorna le coordinate sullo schermo
	public short[] transformPoint(int DisplacementX, int DisplacementY, int DisplacementZ, int kpx, int kpy, int kpz, short rax, short ray, short raz) {
		//Rotazione dell'oggetto
		rx = (kpx * sinOf(raz) + kpz * cosOf(raz)) >> shift;
		ry = kpy;
		rz = (-kpx * cosOf(raz) + kpz * sinOf(raz)) >> shift;
		//Traslazione + le camere
		ax = rx - cameraX + DisplacementX;
		ay = ry - cameraY + DisplacementY;
		az = rz - cameraZ + DisplacementZ;
		//Rotazione della camera
		sx = (ax * sinOf(rax) + az * cosOf(rax)) >> shift;
		sy = ay;
		t = (-ax * cosOf(rax) + az * sinOf(rax)) >> shift;
		//Togliamo le coordinate dietro
		if (t < 0) t = 0;
		//Prospettiva; la Y e` invertita sullo schermo
		screenPos[0] = (short)(sx * projScaleX / ((t * projDepth >> 2) + farClip) + centerX);
		screenPos[1] = (short)(viewY - sy * projScaleY / ((t * projDepth >> 2) + farClip));
		return screenPos;
	}

    public RegistrationCanvas() {
    }

	//legge una linea dal resource file
	public String readLine() {
		String buffer ="";
		char bufC = 0;
		//CR || EOF
		while ( (bufC != 13) & (bufC != 0xFFFF) ) {
			try {
				bufC = (char)res.read();
				if (bufC == 0xFFFF) eof = true;
				if ( (bufC != 13) & (bufC != 0xFFFF) ) buffer += bufC;
			} catch (Exception e) {
				System.out.println("Can't line input");
				return "";
			}
		}
		
		//Salta il carattere che segue il CR
		try {
			bufC = (char)res.read();
		} catch (Exception e) {
			System.out.println("Can't read end of file");
			return "";
		}
		
		return buffer;
	}

	//legge un carattere dal resource file
	public char readChar() {
		char buffer=32;	//spazio
		try {
			buffer = (char)res.read();
		} catch (IOException e) {
			System.out.println("Can't read char");
		}
		return buffer;
	}

	//apre un file di risorsa
	public void openResource(String resName) {
		res = null;
		// getResourceAsStream resolves the name relative to this class's package unless it starts
		// with '/'.
		res = resFileSrc.getResourceAsStream(resName);
		eof = false;
	}

	//chiude un file di risorsa
	public void closeResource() {
		try {
			res.close();
			eof = false;
		} catch (IOException e) {
			System.out.println("Can't close file");
		}
	}
	
	public short signOfInt(int n) {	
		if (n < 0) return -1;
		if (n > 0) return 1;
		return 0;
	}
	
	/**
	 * Scales the absolute value of a random int into roughly 0..pieces.
	 */
	public int random(long pieces) {	
		long t1 = r.nextInt();
		if (t1 < 0) t1 = -t1;
		return (int)(pieces * t1 / Integer.MAX_VALUE);
	}
	
	public void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
	}
	
	//Ritorna true (e rilascia il tasto) se e` premuto un tasto di conferma
	private boolean pressedKey(){	
		// Each confirm key is cleared after use, so a single press is consumed only once.
		if (isKeyDown(-5))
			{ releaseKey(-5); return true; }
		if (isKeyDown(5))
			{ releaseKey(5); return true; }
		if (isKeyDown(32))
			{ releaseKey(32); return true; }
		if (isKeyDown(13))
			{ releaseKey(13); return true; }
		if (isKeyDown(42)) 	//*
			{ waitForKeyRelease(42); return true; }
		return false;
	}	
	
	//Crea gli RMS di registrazione e, se manca, genera e salva l'AppCode
	public void checkRegistration(String productId){	
		RecordStore rs;
		System.out.println("Your product id is " + productId);
		try { rs = RecordStore.openRecordStore( "PR", true ); }
		catch( Exception e ) { 	
			System.out.println("Protection Error: Creating Program Registration RMS Data");
			return; 
		}
		try {
			rs.closeRecordStore();
		} catch (Exception e) { 
			System.out.println("Protection Error: Cannot close RMS data"); 
		}
			
		//legge AC
		String AC2;
		try { rs = RecordStore.openRecordStore( "PAC", true ); }
		catch( Exception e ) { 	
			System.out.println("Protection Error: Creating AppCode RMS Data");
			return; 
		}
		// The AppCode is generated only while "PAC" is empty, so later calls keep the first one. A
		// count error (-1) writes nothing.
		if (getNumEl(rs) == 0) { 
			AC2 = generateAppCode(productId); //AC è stato generato
			System.out.println("AppCode created (" + AC2 + ")");
			try {
				writeEl(AC2, rs);	//lo inserisce nell'RMS
			} catch (Exception e) {
				System.out.println("Protection Error: Cannot write AppCode");
				return;
			}
		}
		try {
			rs.closeRecordStore();
		} catch (Exception e) { 
			System.out.println("Protection Error: Cannot close RMS data"); 
		}
	}
	
	//restituisce il numero di record presenti nell'RMS
	private int getNumEl(RecordStore rs){	
		int num = -1;
		try{
			num = rs.getNumRecords();
		}catch(Exception e){
			System.out.println("RMS error: Cannot check number of records");
		}
		return num;
	}
	
	//Aggiunge un record all'RMS
	private void writeEl(String element, RecordStore rs) throws Exception {	
		byte[] app = new byte[element.length()];
		app = element.getBytes();
		rs.addRecord( app, 0, app.length );			
	}
	
	//Legge l'ultimo record dell'RMS
	private String  readLastEl(RecordStore rs) throws Exception {	
		String ret = "";
		byte[] app = new byte[150];
		// This takes the highest ID handed out so far, assuming the last added record is still
		// present.
		app = rs.getRecord(rs.getNextRecordID()-1);
		// Each byte becomes one char with no charset decoding.
		for (int i = 0; i < app.length; i++) ret = ret + ((char)app[i]);
		return ret;
	}
	
	//Dato long, ritorna un long random
	private long randomLong(long pieces) {
		long t1 = 0;
		long t2 = 2147483647;
		t1 = (long)r.nextInt();
		if (t1 < 0) t1 = -t1;
		return (long)(pieces * t1 / t2);
	}
	
	//Da byte a char, ritorna un char a partire dal byte passato
	private char itochar(byte digit) {
		if (digit <= 9) { 
			return (char)(digit + 48); 
		} else {
			System.out.println("Conversion error: wrong bytecode");
			return '?';
		}
	}
	
	//Da char a byte, ritorna un byte a partire dal char passato
	private byte chartoi(char digit) {
		byte exitCode = -1;
		if (((byte)digit >= 48) & ((byte)digit <= 57)) exitCode = (byte)((byte)digit - 48);
		else System.out.println("Conversion error: '" + digit + "' is a wrong char");
		return exitCode;
	}
	
	//Genera un appCode a partire dal relativo ID passato come parametro
	private String generateAppCode(String AppID) {	
		byte digit;
		int check = 0;
		String code = "";
		// A wrong length is only logged; generation goes on.
		if (AppID.length() != 3) System.out.println("GenerateAppCode Error: invalid application id!!!");
		code = AppID;
		for (int i = 0; i < 3; i++) {	//AppCode=AppID+3 numeri random+1 numero per il check
			digit = (byte)randomLong(10);
			check += digit;
			code += itochar(digit);
		}
		
		char[] idchar = new char[AppID.length()];
		idchar = AppID.toCharArray();
		for (int i = 0; i < idchar.length; i++) {
			check += chartoi(idchar[i]);
		}
		code += itochar( (byte)(check % 10) );
		return code;
	}
	
	//Legge l'AppCode salvato nell'RMS
	public String getAppCode() throws Exception {	
		RecordStore rs = null;
		String AC;
		// create=false: this throws if checkRegistration never ran. requestUnlock catches it and
		// returns.
		rs = RecordStore.openRecordStore("PAC", false);
		rs.getNextRecordID();
		AC = readLastEl(rs);
		rs.closeRecordStore();
		return AC;				
	}
	
	//Data la chiave di registrazione, ritorna il RC a partire da essa
	private String generateRegCode(String BoxCode, String AppCode) {	
		byte[] bc = new byte[BoxCode.length()];
		byte[] ac = new byte[AppCode.length()];
		byte[] elemSum = new byte[16];
		String k = "2754318209768193";
		byte[] kb = new byte[16];
		if ((bc.length >= 12) & (ac.length >= 7)) {
			//Copia nei vettori i codici passati come parametro
			bc = BoxCode.toUpperCase().getBytes();
			ac = AppCode.getBytes();
			kb = k.getBytes();
			//Ogni blocco di 4 elementi contiene tre cifre del BC e una cifra del AC
			for (int i = 0; i < 4; i++) {
				elemSum[0+i*4] = chartoi((char)bc[0+i*3]);
				elemSum[1+i*4] = chartoi((char)bc[1+i*3]);
				elemSum[2+i*4] = chartoi((char)bc[2+i*3]);
				elemSum[3+i*4] = chartoi((char)ac[3+i]);
			}
			//Somma ogni elemento del vettore elemSum con una parte della chiave fissa
			for (int i = 0; i < elemSum.length; i++) elemSum[i] = (byte)( (elemSum[i] + chartoi((char)kb[i])) % 10 );
			//Da elemSum vengono estratte otto cifre sommando gli elementi a coppie
			String code = "";
			// Adjacent pairs fold into 8 digits, e.g. 3 and 9 give (3+9)%10 = 2.
			for (int i = 0; i < 8; i++) {
				code += itochar((byte)( (elemSum[i*2] + elemSum[i*2+1]) % 10 ));
			}
			return code;
		}
		return "NULL";
	}
	
	//Se il programma e' stato registrato, ritorna true, altrimenti false
	public boolean isUnlocked(){	
		boolean registered = false;
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("PR", false);  
		} catch (Exception e) {
			System.out.println("Protection Error: Unable to access protection RMS Data");
			return false;
		}
		int recorders = getNumEl(rs);
		if (recorders == 0) registered = false;
		else registered = true;
		System.out.println("Protection unlocked: " + registered);
		try {
			rs.closeRecordStore();
		} catch (Exception e) { 
			System.out.println("Protection Error: Cannot close RMS data"); 
		}
		return registered;
	}
	
	//Invocata quando l'utente ha correttamente registrato il programma.
	//Scrive nel relativo RMS un valore predefinito
	private void writeRegistered(){	
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("PR", false);  
		} catch (Exception e) {
			System.out.println("Protection Error: Unable to access protection RMS Data");
			return;
		}
		int recorders = getNumEl(rs);
		// At most one marker record is written; repeated registrations leave the store unchanged.
		if (recorders == 0) {
		    try {
		    	writeEl("Ottavia", rs);
		    } catch(Exception e) {
				System.out.println("Protection Error: Cannot write ProtectionUnlock");
		    	return; 
			}
		} else {
			System.out.println("Application has already been registered");
		}
		try {
			rs.closeRecordStore();
		} catch (Exception e) { 
			System.out.println("Protection Error: Cannot close RMS data"); 
		}
	}
	
	//Mostra un riquadro con due messaggi; se input e' true legge invece un codice numerico
	//(# cancella, * o un tasto di conferma conferma)
	private String input(String message, String message2, boolean input) {	

		int XTop = bufWidth>>1, YTop = (bufHeight>>1);
		int RoundSquareWidth = 120, RoundSquareHeight = 120;
		int space = 2;
		String key = "";
		XTop -= RoundSquareWidth >> 1; YTop -= RoundSquareHeight >> 1;	//Centra il riquadro nel buffer
		// Forced on so the drawText and flushFrame guards let the dialog draw.
		repaintEnabled = true;
		
		int blinkTimer = 0;
		boolean blinkShower;
		while (true) {
			
			graphics.setClip(0, 0, bufWidth, bufHeight);
			graphics.setColor(0, 0, 0);
			graphics.fillRect(0, 0, bufWidth, bufHeight);
			graphics.setColor(0xFF, 0xCC, 0x33);
			//Disegna il contenitore
			graphics.fillRoundRect(XTop, YTop, RoundSquareWidth, RoundSquareHeight, 10, 10);
			//Disegna il titolo e i due caratteri *, #
			if (input) {
				graphics.setColor(200, 200, 200);
				graphics.fillRoundRect(XTop, YTop, RoundSquareWidth, 20, 10, 10);
				graphics.setColor(0xFF, 0xFF, 0xFF);
				graphics.drawLine(XTop, YTop + 20, XTop + RoundSquareWidth, YTop + 20);
				graphics.drawLine(XTop, YTop + 21, XTop + RoundSquareWidth, YTop + 21);
				//Titolo lampeggiante
				blinkShower = ((System.currentTimeMillis() / 400) % 2 > 0) | (blinkTimer > 100);
				if (blinkShower) {
					drawText(1, XTop + (RoundSquareWidth>>1), YTop + 6, message, 0);
					blinkTimer ++;
				}
				graphics.drawLine(XTop, YTop + 20, XTop + RoundSquareWidth, YTop + 20);
				graphics.drawLine(XTop, YTop + 22, XTop + RoundSquareWidth, YTop + 22);
				drawText(1, XTop + (RoundSquareWidth>>1), YTop + 40, "#  TO DELETE", 0);
				drawText(1, XTop + (RoundSquareWidth>>1), YTop + 60, "*  TO CONFIRM", 0);
				drawText(1, XTop + (RoundSquareWidth>>1), YTop + 90, key + "-" , 0);
			} else {
				drawText(1, XTop + (RoundSquareWidth>>1), YTop + 40, message, 0);
				drawText(1, XTop + (RoundSquareWidth>>1), YTop + 60, message2, 0);
			}
			//Disegna il bordo
			graphics.setColor(0xFF, 0xFF, 0xFF);
			graphics.drawRoundRect(XTop, YTop, RoundSquareWidth, RoundSquareHeight, 10, 10);
			flushFrame();
			//Tasti numerici
			if (isKeyDown(48)) 	//0
				{ releaseKey(48); key = key + "0"; }
			if (isKeyDown(49)) 	//1
				{ releaseKey(49); key = key + "1"; }
			if (isKeyDown(50)) 	//2
				{ releaseKey(50); key = key + "2"; }
			if (isKeyDown(51)) 	//3
				{ releaseKey(51); key = key + "3"; }
			if (isKeyDown(52)) 	//4
				{ releaseKey(52); key = key + "4"; }
			if (isKeyDown(53)) 	//5
				{ releaseKey(53); key = key + "5"; }
			if (isKeyDown(54)) 	//6
				{ releaseKey(54); key = key + "6"; }
			if (isKeyDown(55)) 	//7
				{ releaseKey(55); key = key + "7"; }
			if (isKeyDown(56)) 	//8
				{ releaseKey(56); key = key + "8"; }
			if (isKeyDown(57)) 	//9
				{ releaseKey(57); key = key + "9"; }
			// '*' (42) confirms here too; releasing it prevents an immediate confirm in the next
			// dialog.
			if (pressedKey() || isKeyDown(42))  {
				releaseKey(42);
				return key;
			}
			//# cancella l'ultima cifra
			if (isKeyDown(35)) {
				releaseKey(35);
				if (key.length() > 0) key = key.substring(0, key.length()-1);
			}
		}
	}
	
	private String askInput(String message) {
		return input(message, "", true);
	}
	
	private void displayText(String message, String message2) {
		input(message, message2, false);
	}
	
	//Mostra l'AppCode, chiede BoxCode e RegCode e registra l'applicazione se il codice e' valido
	public void requestUnlock() {	
		String BC = "????", AC, RC;
		
		try {
			AC = getAppCode();
		} catch (Exception ex) {
			System.out.println("Cannot retrieve the AppCode");
			return;
		}
		displayText("YOUR APP.CODE IS", AC);
		BC = askInput("ENTER BOX.CODE");
		System.out.println("BoxCode is " + BC);
		RC = askInput("ENTER REG.CODE");
		System.out.println("RegCode is " + RC);
		String generatedCode = generateRegCode(BC, AC);
		// input only returns digit strings, so a "NULL" result for short codes never matches.
		if (generatedCode.equals(RC.toUpperCase())) {
			//registra l'applicazione
			writeRegistered();
			displayText("APPLICATION","REGISTERED");
			System.out.println("Application unlocked!");
		} else {
			displayText("INVALID","REGISTRATION");
			System.out.println("Wrong registration code!");
		}
	}
}
