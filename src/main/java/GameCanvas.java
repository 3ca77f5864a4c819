/*
 * A MIDP canvas that runs the game loop on its own thread, turns key and soft-key events into
 * per-frame bit masks, and holds the shared static state for menus, levels, scores and localized
 * text. The constructor starts the thread. Each pass of run() merges buffered input, ticks a mode
 * timer and dispatches on mode to the menu screen (GameScreen) or the play screen (GameScreen2),
 * then repaints, with paint choosing what to draw by paintMode. Level flow goes loadLevel, then
 * runScript, then beginLoad (mode 23, loading), then mode 24 (play), and back to the menu through
 * finishLevel. While hidden, state stays at 1 and mode logic is skipped until a key press or paint
 * moves it to 3, which the loop turns back to 0. getString serves low indices from built-in tables
 * and higher ones from the data read by loadBabble, so loadBabble must run before those are
 * requested.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable, CommandListener,
		GameData {
	private MIDlet midlet;
	public Display display;
	/**
	 * run() keeps looping only while this field still refers to its own thread, so assigning
	 * anything else ends the loop after the current pass; volatile makes that write visible to the
	 * loop thread.
	 */
	volatile Thread thread = null;
	
	/**
	 * 0 is running, 1 is suspended by hideNotify, and 3 is a requested resume that the loop turns
	 * back into 0. The constructor's -1 is not above 0, so modes still run, but hideNotify only
	 * suspends from 0.
	 */
	int state;
	/**
	 * Set on resume; once more than 1000 ms have passed, the loop calls menuScreen.resumeIfPaused
	 * and zeroes this. 0 means nothing is waiting.
	 */
	long idleStartTime;
	long pausedAt;
	long pauseDuration;
	
	/** Whether the game has received the pause signal. */
	boolean paused;
	
	/** Time in milliseconds since the last frame. */
    static int frameDelta = 50;						//delta time
    int elapsedTime = 0;							//elapsed time
	
	long lastTime = 0;
	long frameCount = 0;

	boolean finished = false;
	/** Whether the user signaled to quit the game. */
	boolean exitRequested = false;
	
	static int musicEnabled = 1;
	static int effectsEnabled = 1;
	static int vibrateEnabled = 1;
	static int difficulty = 1;
	static int nextLevel = 0;
	static int bestScore = 0;
	static byte[] flags = new byte[16];
	/**
	 * Eight entries, seeded from GameData in the constructor and kept in descending score order by
	 * finishLevel's insertion.
	 */
	static String[] highScoreNames = new String[8];
	static int[] highScores = new int[8];

	/**
	 * Exists only while loading or playing; every path that leaves play sets it to null, so the
	 * next mode 23 pass builds a fresh one.
	 */
	static GameScreen2 playScreen;
	static GameScreen menuScreen;

	static int score;
	static int rank;

	public static BitmapFont[] fonts = new BitmapFont[1];
	static SoundManager audio = new SoundManager(); 
	static EffectTable sounds = new EffectTable();

	/** Version label. */
	String versionLabel;	
	
	public static final Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	
	/** Which mode the game is currently in. */
	static int mode = 0;
	static int paintMode = 0;
	
	/** Mode timer */
	static int timer = 0;
	
	/** Level index. */
	static int levelIndex;
	/** Position in the level script. */
	static int scriptPos;
	
	/**
	 * Set through setPendingAction; a nonzero value ends play in mode 24. Values 2 and 3 go to
	 * finishLevel, 1 and 6 complete the level and continue the script.
	 */
	static int pendingAction;
	
	static boolean busy;
	static boolean levelDone;
	
	static boolean levelFlag;
	
	static int subLevel;
	/** Loading progress target. */
	static int loadTarget;
	/** Loading progress indicator. */
	static int loadProgress;
	static int dialogIndex;
	static int dialogId;
	/**
	 * Byte codes for the current level, consumed by runScript starting at scriptPos.
	 */
	static byte[] script;
	
	static int titleIndex;
	static String titleText;
	
	boolean demoMode = false;
	
	/** Keys currently held down. */
    public int keysDown = 0;
    /**
     * keysDown from the previous frame; keysPressed holds only the bits that went down this frame.
     */
    public int keysPrevious = 0;
    public int keysPressed = 0;
    /**
     * Filled by the key callbacks between frames and folded into keysDown by updateInput.
     */
    protected int keysPendingDown = 0;
    protected int keysPendingUp = 0;
    
    /**
     * Soft-key ids; 0 shows an empty label and id n shows getString(11 + n). togglePause only
     * pauses when the right id is 8 and only resumes when it is 9.
     */
    int leftSoftKey = 0;
    int rightSoftKey = 0;
    
    int pausedLeftKey;
    int pausedRightKey;
    int hiddenLeftKey;
    int hiddenRightKey;

    String leftLabel;
    String rightLabel;
	
    /**
     * Rebuilt by setLeftLabel and setRightLabel whenever a label changes; commandAction matches
     * presses against the current instances.
     */
    Command leftCommand = new Command(" ", Command.SCREEN, 0x01);
    Command rightCommand = new Command(" ", Command.OK, 0x02);
	boolean leftPressed;
	boolean rightPressed;
	
	private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * Output of wrapText, which only appends, so callers need clearWrapped first.
	 */
	public static Vector wrappedLines = new Vector();
	
	/** Eased motion curve. */
	static final int[] easeTable = {
		0x0000, 0x0032, 0x0064, 0x0096, 0x00c8, 0x00f9, 0x0129, 0x0159, 0x0188, 0x01b6,
		0x01e3, 0x020e, 0x0239, 0x0262, 0x028a, 0x02b0, 0x02d4, 0x02f7, 0x0318, 0x0336,
		0x0353, 0x036e, 0x0387, 0x039e, 0x03b2, 0x03c4, 0x03d4, 0x03e1, 0x03ec, 0x03f5,
		0x03fb, 0x03ff, 0x0400
	};
	
	public static boolean languageSet = false; 
    public static boolean debugMode = false;
    public static boolean networked = false;
    public static boolean demoBuild = false;
    public static boolean soundOn = false;
    
    public static String localeCode; //locale string
    boolean[] languageAvailable; //available languages
    static byte[] babbleData;
    /**
     * Column in localizedStrings and index into localeTags.
     */
    static byte languageIndex = (byte)0; //language (0 = English)
    
    /**
     * Wraps babbleData; getString rewinds it to the start on every call.
     */
    protected static DataInputStream babbleStream;

    /** Supported locale tags. */
    public static final String[] localeTags = {
            "en-GB",
            "fr-FR",
            "de-DE",
			"it-IT",
        	"es-ES",
    };
    
    /**
     * Returned directly by getString for indices 0 to 5.
     */
    static String[] bootStrings = new String[] {
        "(c) 2007",
		"Acme Games",
		"www.northwind-games.example",
        "/ghostrider",
        "Northwind, Ghost Rider the character, the Hell Cycle, the Hell Chain, " +
        "Blackheart, Gressil, Abigor, Wallow and The Hidden characters: " +
        "TM & \u00A9 2007 Northwind Characters, Inc.\nAll rights reserved.\n" +
        "www.northwind.example\n" +
        "Ghost Rider, Motion Picture Artwork Copyright 2007 Bluefield " +
        "Studios, Inc.\nAll Rights Reserved.\nTM & \u00A9 2007 Acme Games, " +
        "Inc. \nAll rights reserved.\n\n" +
        "TM & \u00A9 2007 NORTHWIND. Copyright 2007 Bluefield Studios, Inc. \n" +
        "TM & \u00A9 2007 Acme Games, Inc. \n" +
        "All rights reserved.\n\n" +
        "Developed by Acme Games, Inc.\n\nwww.acmegames.example\n\nhelp@acmegames.example",
        "v"
    };
    
    /**
     * Rows serve getString indices 6 to 13 and columns follow languageIndex; for example,
     * getString(8) reads row 2.
     */
    static final String[][] localizedStrings = {
    	// Language menu
    	{"ENGLISH", "FRAN\u00C7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00D1OL"},
    	{"Loading", "Chargement...", "L\u00E4dt", "Caricamento", "Cargando"},
    	{"GAME SUSPENDED", "Partie arr\u00EAt\u00E9e", "Spiel unterbr.", "PARTITA SOSPESA", "JUEGO EN PAUSA"},
    	{"PRESS ANY KEY", "Appuyer 1 touche", "Taste dr\u00FCcken", "PREMI UN TASTO", "PULSA UNA TECLA"},
		{"TO CONTINUE", "POUR CONTINUER", "UM FORTZUFAHREN", "PER CONTINUARE", "PARA CONTINUAR"},
    	{"Tap Screen", "appuie sur l'\u00E9cran", "Display antippen", "Premi Schermo", "TOCA LA PANTALLA"},
    	{"SELECT", "SELECT.", "W\u00C4HLEN", "SELEZ.", "ELEGIR"},
    	{"EXIT", "QUITTER", "BEENDEN", "ESCI", "SALIR"},
    };
	
	/** Creates the canvas. */
	public GameCanvas(MIDlet midlet) {
		state = -1;
		this.midlet = midlet;
		
		// Get display.
        this.display = Display.getDisplay(this.midlet);		
		leftPressed = false;
		rightPressed = false;
		// Both commands are registered with a blank label at first; setLeftLabel and setRightLabel
		// swap them out later.
		this.addCommand(leftCommand);
        this.addCommand(rightCommand);
        this.setCommandListener(this);
		
		audio.setSoundListener(sounds);
		audio.setEffectsEnabled(true);
		audio.setMusicEnabled(true);

		// Seeds the high-score table from the defaults in GameData.
		for (int i = 0; i < 8; i++) {
        	highScoreNames[i] = GameData.playerNames[i];
        	highScores[i] = GameData.scoreTable[i];
		}

		mode = 0;
		
		// Once the thread starts, its first pass sees mode 0 and builds the menu screen.
		display.setCurrent(this);
		thread = new Thread(this);
		thread.start();
		lastTime = System.currentTimeMillis();
		
		// Index 5 comes from bootStrings, so this works before any language data is loaded.
		versionLabel = getString(5) + ": " + "0.0.3";	
		clearInput();
	} 

	/**
	 * Called by the platform and also by the loop when isShown() is false. It suspends only from
	 * state 0, saving the soft-key ids so the resume path in run() can restore them.
	 */
	protected void hideNotify() {
		if (state == 0) {
			state = 1;
			pausedAt = System.currentTimeMillis();
			
			audio.stopAllEffects();
			audio.stopMusic();
			
			hiddenLeftKey = leftSoftKey;
			hiddenRightKey = rightSoftKey;
            updateLabels(0, 0);
            
            if (playScreen != null) playScreen.paused = 1;
		}
	}
	
	/**
	 * Empty; resuming waits for a key press (resumeFromNotify) or for paint to move state on.
	 */
	protected void showNotify() {
	}
	
	/** Called before each turn of the game loop. */
	void update() {
	}
	
	/** Game loop. */
    public void run() {

        Thread currentThread = Thread.currentThread();
        
        while (currentThread == thread) {
        	update();
        	
        	long now = System.currentTimeMillis();
        	frameDelta = (int) (now - lastTime);
        	lastTime = now;
        	
            elapsedTime += frameDelta;
            frameCount++;
            
            // Runs before the mode logic so keysPressed reflects presses since the last frame.
            updateInput();

            // Mode transition timer.
            if (timer > 0) {
                timer -= frameDelta;
                if ((keysPressed & 0x20000) != 0) timer = 0;
                if (timer < 0) timer = 0;
            }
            
            // While suspended, all mode logic is skipped and only repainting continues.
            if (state > 0) {
            	if (state == 3) {
            		state = 0;
                    idleStartTime = System.currentTimeMillis();
                    // Time spent suspended, from pausedAt taken in hideNotify.
                    pauseDuration = System.currentTimeMillis() - pausedAt;
                    pausedAt = 0;
				    updateLabels(hiddenLeftKey, hiddenRightKey);
				}
            } else {
                // One second after a resume, the menu screen is asked to resume and the play
                // screen's sfxTimer is cleared.
                if (idleStartTime != 0 && System.currentTimeMillis() - idleStartTime > 1000) {
                    idleStartTime = 0;
                    menuScreen.resumeIfPaused();
                    if (playScreen != null) playScreen.sfxTimer = 0;
                }
            	
            	switch (mode) {
            	case 0:
            		menuScreen = new GameScreen(this);
            		mode = 11;
            		paintMode = 10;
            		break;
            	case 11:
            		menuScreen.onKey(frameDelta);
            		break;
            	case 23:
            		// The play screen is created on the first loading pass; init returns the
            		// progress value that counts as fully loaded.
            		if (playScreen == null) {
            			playScreen = new GameScreen2(this);
            			loadTarget = playScreen.init(dialogIndex);
            		}
            		
            		loadProgress = playScreen.updateLoading();
            		
            		// Once loading reaches the target, play starts unpaused with a freshly reset
            		// level.
            		if (loadProgress >= loadTarget) {
            			mode = 24;
            			paintMode = 13;
            			paused = false;
            			playScreen.resetLevel();
            		}
            		
            		break;
            	case 24:
                    // The right soft key toggles pause; 5 is the menu state passed to changeState.
                    if ((keysPressed & 0x40000) != 0) togglePause(5);
                    
            		if (paused) {
            			// Pause-menu results: 112 reloads the same level, 113 treats the level as
            			// complete and continues the script, 114 records progress if the level is
            			// already done and returns to the menu without a high-score check.
            			switch (menuScreen.pollState()) {
            			case 112:
            				playScreen.clearSprites();
            				playScreen = null;
            				beginLoad(levelIndex);
            				break;
            			case 113:
            				playScreen.clearSprites();
            				playScreen = null;
            				levelDone = true;
            				runScript();
            				break;
            			case 114:
            				playScreen.clearSprites();
            				playScreen = null;
            				advanceLevel();
            				finishLevel(false);
            				break;
            			}
                		// Leaves the mode while paused, so the play screen gets no input or
                		// update.
                		break;
            		}

            		playScreen.handleInput(frameDelta);
            		// The play screen is dropped before branching, so every case starts the next
            		// step without it.
            		if (pendingAction != 0) {
            			playScreen.clearSprites();
            			playScreen = null;
            			
            			switch (pendingAction) {
            			case 3:
            				// The high-score check is skipped in demo mode.
            				finishLevel(!demoMode);
            				break;
            			case 6:
            			case 1:
            				
            				// Demo builds go back to the menu (state 60) instead of continuing the
            				// script.
            				if (demoBuild) {
            					mode = 11;
            					paintMode = 10;
            					menuScreen.initImages(false);
            					menuScreen.setState(60);
            					break;
                			}
            				
							// bestScore is compared with and raised to levelIndex, so it keeps the
							// highest level index completed here.
							if (levelIndex > bestScore) bestScore = levelIndex;
							levelDone = true;
							runScript();
							break;
            			case 2:
            				finishLevel(!demoMode);
            				break;
            			}
            		}
            		break;
            	case 30:
            	case 31:
            		// Once enterEnding's 3000 ms run out (or the left soft key zeroes timer), the
            		// loop requests exit.
            		if (timer == 0) {
            			exitRequested = true;
            			mode = 99;
            		}
            		break;
            	}
            	
            	// Catches a hidden canvas even if the platform did not call hideNotify.
            	if (!isShown()) hideNotify();
            }
            
            // serviceRepaints makes the paint finish before the frame timing below is measured.
            repaint();
            serviceRepaints();
            
            long loopTime = System.currentTimeMillis() - lastTime;
            
			try {
				// Aims for about 50 ms per frame; for example, a pass that took 18 ms sleeps 32.
				// Modes 23 and 21 never sleep.
				long delay = 50 - loopTime;
				if (mode == 23 || mode == 21) delay = 0;
				if (delay > 1) Thread.sleep(delay);
				else Thread.yield();
			} catch (Exception e) { }
			
			// Stops audio and ends the MIDlet; break leaves the loop at once.
			if (exitRequested) {
				audio.stopAllEffects();
				audio.stopMusic();
				midlet.notifyDestroyed();
				break;
			}
        }

    }


	/**
	 * Pausing needs right soft-key id 8 and saves both soft keys; unpausing needs id 9 and
	 * restores them.
	 */
	void togglePause(int target) {
		if (!paused) {
    		if (rightSoftKey == 8) {
    			paused = true;
		        pausedLeftKey = leftSoftKey;
		        pausedRightKey = rightSoftKey;
				audio.stopAllEffects();
    			menuScreen.changeState(target);
    		}
    	} else if (rightSoftKey == 9) {
    		paused = false;
	        updateLabels(pausedLeftKey, pausedRightKey);
    	}
	}


	public void beginLevel(int level) {
		levelFlag = false;
		busy = false;
		loadLevel(level);
	}
	
	/**
	 * Loads a level.
	 * */
	void loadLevel(int level) {
		// Sets the level, saves progress, picks the title from levelTypes and restarts the script
		// at its first byte.
		levelIndex = level;
		nextLevel = level;
		menuScreen.saveProgress();
		setTitle(levelTypes[levelIndex]);
		script = GameData.levelScripts[level];
		scriptPos = 0;
		subLevel = 0;
		levelDone = false;
		runScript();
	}

	/**
	 * Runs a level script command.
	 */
	void runScript() {
		// Demo mode never runs scripts and goes straight to the menu. Otherwise codes are read
		// until one acts: 6 and any other value of 10 or more are skipped, 98 loads the next
		// level, 100 resets and ends with a high-score check, and values below 10 start loading
		// that entry. For example, with script {1, 6, 2, 98}, the first call loads 1, the next
		// call skips 6 and loads 2, and the one after moves to the next level.
		if (demoMode) {
			finishLevel(false);
			return;
		}
		
		byte code = script[scriptPos++];
		switch (code) {
		case 6:
			runScript();
			break;
		case 98:
			loadLevel(levelIndex + 1);
			break;
		case 100:
			reset(false);
			finishLevel(true);
			break;
		default:
			if (code < 10) beginLoad(code);
			else runScript();
			break;
		}
	}

	/**
	 * Advances the level.
	 */
	void advanceLevel() {
		// Only records progress for a completed, non-demo level; past the last script, the next
		// level wraps to 0.
		if (levelDone && !demoMode) {
			nextLevel = levelIndex + 1;
			if (nextLevel >= levelScripts.length) {
				reset(false);
			}
			menuScreen.saveProgress();
		}
	}
	
	/**
	 * Clears nextLevel and every flag; bestScore is cleared only when fully is true.
	 */
	void reset(boolean fully) {
		nextLevel = 0;
		for (int i = 0; i < flags.length; i++) flags[i] = 0;
		if (fully) bestScore = 0;
	}

	/** Starts loading a level. */
	void beginLoad(int n) {
		// Puts the canvas into loading mode: progress restarts at 0 of 100 until the play screen
		// reports its own target.
		menuScreen.releaseImages(true);
		levelFlag = false;
		dialogIndex = n;

		loadProgress = 0;
		loadTarget = 100;
		
		pendingAction = 0;
		busy = false;
		mode = 23;
		paintMode = 11;
		
		// For example, with subLevel 0 and levelIndex 2, dialogId is 64; otherwise it is 68.
		dialogId = subLevel == 0 ? 63 + levelIndex - 1 : 68;
		updateLabels(0, 0);
	}

	void setPendingAction(int a) {
		pendingAction = a;
	}
	
	void setTitle(int n) {
		titleIndex = n;
		titleText = levelNames[titleIndex];
	}

	/**
	 * Always returns to the menu. With highScore set, score is inserted at the first rank it
	 * strictly beats: with scores {500, 400, 300, ...} and score 350, rank is 2, entries 2 to 6
	 * shift down one and highScores[2] becomes 350. highScoreNames[rank] is left holding the old
	 * name. A tie ranks below the existing entry.
	 */
	void finishLevel(boolean highScore) {
		demoMode = false;
		mode = 11;
		paintMode = 10;
		menuScreen.initImages(false);
		if (highScore) {
			for (int i = 0; i < highScoreNames.length; i++) {
				if (score > highScores[i]) {
					rank = i;
					for (int j = highScoreNames.length - 1; j > rank; j--) {
						highScores[j] = highScores[j - 1];
						highScoreNames[j] = highScoreNames[j - 1];
					}
					highScores[rank] = score;
					menuScreen.setState(16);
					return;
				}
			}
		}
		menuScreen.setState(1);
	}

	/**
	 * Starts the demo mode.
	 */
	void startDemo(int level, boolean pushMode) {
		// demoMode makes runScript end the level straight away and keeps finishLevel's high-score
		// check off when play ends.
		score = 0;
		demoMode = true;
		levelIndex = level;
		subLevel = 0;
		beginLoad(levelIndex);
	}
	
    public void paint(Graphics g) {
    	try {
    		// While suspended, it draws a black 120x130 screen with two centered lines; for
    		// example, with a font height of 12 they go at y 47 and 83. Any other positive state
    		// becomes 3, which the loop treats as a resume.
    		if (state > 0) {
    		     g.setColor(0);
    		     g.setClip(0, 0, 120, 130);
    		     g.fillRect(0, 0, 120, 130);
    		     if (state == 1) {
    		    	 g.setColor(0xffffff);
    		         g.setFont(largeFont);
    		         int fh = largeFont.getHeight();
    		         g.drawString(getString(8), 60, 65 - fh - fh / 2, Graphics.TOP | Graphics.HCENTER);
    		         g.drawString(getString(9), 60, 65 + fh + fh / 2, Graphics.TOP | Graphics.HCENTER);
    		     } else state = 3;
    		} else {
        		switch (paintMode) {
        		case 10:
        			menuScreen.paint(g);
        			break;
        		case 11:
            		menuScreen.paintProgress(g, loadProgress, loadTarget);
            		break;
        		case 13:
            		playScreen.paint(g);
            		if (paused) menuScreen.paintSimple(g);
            		break;
        		}
        	}
        	
    		// The overlay is drawn on every screen except active, unpaused play.
    		if (paintMode != 13 || paused) paintOverlay(g);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    /**
     * Synchronized with updateInput so a press is folded into exactly one frame.
     */
    public synchronized void commandAction(Command command, Displayable arg1) {
		if (command == leftCommand) leftPressed = true;
		if (command == rightCommand) rightPressed = true;
	}
	
    /** Marks that the suspended program should resume. */
    void resumeFromNotify() {
    	// Only a suspended, visible canvas is marked for resume; input is cleared in every case,
    	// so the wake-up key does not reach the game.
    	if (state == 1 && this.isShown()) {
    		state = 3;
    	}
    	clearInput();
    }
    
	/**
	 * For example, with keysDown 0x1000 and a pending down of 0x2000, keysDown becomes 0x3000 and
	 * keysPressed 0x2000. A key pressed and released within one frame is added and then cleared,
	 * so it never appears in keysPressed.
	 */
	synchronized void updateInput() {
        keysPrevious = keysDown;
		keysDown |= keysPendingDown;
		keysDown &= ~keysPendingUp;
		keysPressed = keysDown & ~keysPrevious;
		keysPendingDown = 0;
		keysPendingUp = 0;
		if (leftPressed) keysPressed |= 0x20000;
		if (rightPressed) keysPressed |= 0x40000;
		leftPressed = false;
		rightPressed = false;
	}
	
    void clearInput() {
		keysPendingUp = 0;
		keysPendingDown = 0;
		keysPrevious = 0;
		keysPressed = 0;
		keysDown = 0;
	}
    
    /**
     * Digits map to bits 0 to 9 (KEY_NUM5 gives 0x20), directions and FIRE map to 0x1000 to
     * 0x10000, and anything else gives 0. Soft-key bits come only from commands.
     */
    int keyToAction(int keyCode) {
    	int key = 0;
    	
    	// numbers should also be accepted
    	if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9)
    		return 1 << (keyCode - Canvas.KEY_NUM0);
    	
    	int gameAction = getGameAction(keyCode);
    	// When the key has no game action, the raw key code is compared with the action constants
    	// instead.
    	if (gameAction == 0) gameAction = keyCode;
    	switch (gameAction) {
		case UP:
			key = 0x2000;
			break;
		case DOWN:
			key = 0x8000;
			break;
		case LEFT:
			key = 0x10000;
			break;
		case RIGHT:
			key = 0x4000;
			break;
		case FIRE:
			key = 0x1000;
			break;
		}
		
		return key;
    }
    
    /**
     * A key press while suspended or hidden only resumes; otherwise, FIRE or digit 5 (mask 0x1020)
     * also raises the play screen's missileCharge.
     */
    protected synchronized void keyPressed(int keyCode) {
        if (state > 0 || !isShown()) {
        	resumeFromNotify();
        } else {
            int key = keyToAction(keyCode);
            keysPendingDown |= key;
		    if (playScreen != null && (keysPendingDown & 0x1020) != 0) {
			    playScreen.missileCharge += 1;
			}
        }
    }
    
    protected synchronized void keyReleased(int keyCode) {
		keysPendingUp |= keyToAction(keyCode);
    }
    
    /**
     * A non-negative leftKey also becomes languageIndex and sets the left id to 1. A negative one
     * nulls both labels without touching the commands.
     */
    public void setLabels(int leftKey, int rightKey) {
		if (leftKey >= 0) {
		    languageIndex = (byte)leftKey;
			leftSoftKey = 1;
			this.rightSoftKey = rightKey;
			setLeftLabel(leftSoftKey);
			setRightLabel(this.rightSoftKey);
		} else {
			leftSoftKey = 0;
			this.rightSoftKey = 0;
			leftLabel = null;
			rightLabel = null;
		}
	}
    
    /**
     * Rebuilds only the commands whose id changed.
     */
    public void updateLabels(int l, int r) {
    	if (leftSoftKey != l) setLeftLabel(l);
    	if (rightSoftKey != r) setRightLabel(r);
    }
	
    public void setLeftLabel(int sk) {
    	leftSoftKey = sk;
    	if (leftSoftKey > 0) {
    		// For example, id 2 gives getString(13).
    		leftLabel = getString(12 + leftSoftKey - 1);
    	} else {
    		leftLabel = "";
    	}
    	
		this.removeCommand(leftCommand);
		leftCommand = new Command(leftLabel, Command.SCREEN, 1);
		this.addCommand(leftCommand);
	}
	
	public void setRightLabel(int sk) {
    	rightSoftKey = sk;
    	if (rightSoftKey > 0) {
    		rightLabel = getString(12 + rightSoftKey - 1);
    	} else {
    		rightLabel = "";
    	}
    	
		this.removeCommand(rightCommand);
		rightCommand = new Command(rightLabel, Command.OK, 2);
		this.addCommand(rightCommand);
	}
	
	public void paintOverlay(Graphics g) {
		
	}

	/**
	 * Enters the ending wait: soft keys are blanked and the loop exits after 3000 ms.
	 */
	public void enterEnding() {
		mode = 30;
		updateLabels(0, 0);
		timer = 3000;
	}
	
	public static void clearWrapped() {
    	wrappedLines.removeAllElements();
    }
	
	/**
	 * Word wrap: characters up to 32 are break points, and control characters below 32 force a
	 * break. At each break point, the text from lineStart is measured; while it is wider than
	 * maxWidth, a line is emitted up to breakIndex, the last break point before the current word.
	 * The tail after the loop goes through the same width test.
	 */
	public static void wrapText(String s, int font, int maxWidth) {
        int lineStart = 0, breakIndex = 0, wordIndex = 0, charIndex = 0;
        boolean newLine = false; // Used when an explicit newline is encountered.
        
        while (charIndex < s.length()) {
            char c = s.charAt(charIndex);
            
            if (c <= 32) {
                if (c < 32) { // Control characters such as '\n' force a line break.
                    newLine = true;
                } else if (charIndex == lineStart) { // If the first character on a line is a space, skip it.
                    lineStart = ++charIndex;
                    breakIndex = charIndex;
                    continue;
                }
                
                wordIndex = charIndex;
                int lineWidth = measureText(s, font, lineStart, charIndex);

                while (lineWidth > maxWidth) {
                    // With no earlier break point on the line (one word wider than maxWidth), the
                    // line breaks at the current break point instead.
                    if (lineStart >= breakIndex) breakIndex = charIndex;
                    addLine(s, lineStart, breakIndex);
                    lineStart = breakIndex + 1;
                    breakIndex = charIndex;
                    
                    if (charIndex > lineStart) {
                        lineWidth = measureText(s, font, lineStart, charIndex);
                    } else {
                        lineWidth = 0;
                    }
                    
                    // Once the remaining width is 0, a pending forced break is dropped.
                    if (lineWidth == 0) newLine = false;
                }
                
                breakIndex = wordIndex;

                if (newLine) {
                    addLine(s, lineStart, charIndex);
                    lineStart = ++charIndex;
                    breakIndex = charIndex;
                    newLine = false;
                    continue;
                }
            }
            charIndex++;
        }
        
        if (charIndex > lineStart) {
            if (measureText(s, font, lineStart, charIndex) > maxWidth && lineStart < breakIndex) {
                addLine(s, lineStart, breakIndex);
                lineStart = breakIndex + 1;
            }
            addLine(s, lineStart, charIndex);
        }
    }
    
    public static int measureText(String s, int font, int start, int end) {
        
        switch (font) {
        default:
        	// Width of s from start up to end (exclusive), using fonts[font].
        	return fonts[font].stringWidth(s, start, end - start);
        }
    }
    
    private static void addLine(String text, int start, int end) {
    	String line = text.substring(start, end);
		// Trimmed, so spaces at the edges of a line are not stored.
		wrappedLines.addElement(line.trim());
	}
	
	/** Interpolates between two values with an optional easing curve. */
	static int interpolate(int from, int to, int a, int b, int mode) {
		int delta = to - from;
		
		if (a < 0) a = 0;
		if (a > b) a = b;
		
		int t = (a << 10) / b;
		if ((mode & 16) > 0) t = 1024 - t;
		
		switch (mode & 15) {
		//ease in
		case 2:
			t = 1024 - lookupEase(1024 - t);
			break;
		//ease out
		case 3:
			t = lookupEase(t);
			break;
		//ease in & out
		case 4:
			if (t >= 512) {
				// Each half uses the table over double the range, halved, so the curve meets 512
				// at the middle.
				t = 512 + (lookupEase((t - 512) * 2) >> 1);
			} else {
				t = 512 - (lookupEase((512 - t) * 2) >> 1);
			}
			break;
		//linear
		default:
			break;
		}

		return from + (delta * t >> 10);
	}
	
	/** Eased function looked up from a 32-step table + linear interpolation. */
	static int lookupEase(int t) {
		// t is in 0 to 1024; the top bits pick a step and the low 5 bits interpolate. For example,
		// t = 100 gives step 3 and sub 4, so 150 + ((200 - 150)*4 >> 5) = 156.
		int step = t >> 5;
		int sub = t & 31;
		
		int offset = easeTable[step];
		//step interpolation
		if (sub > 0) {
			offset += (easeTable[step + 1] - offset) * sub >> 5;
		}
		return offset;
	}
	
	/**
	 * Compares the hash of the trimmed app property with a fixed value; a missing or different
	 * value leaves demoBuild true.
	 */
	void checkDemoBuild() {
		// assume a demo build unless this property holds the expected value
		demoBuild = true;
		String var = midlet.getAppProperty("HO-Demo");
		if (var != null) {
			var = var.trim();
			int code = var.hashCode();
			if (code == -1747175931) {
				demoBuild = false;
			}
		}
	}

	/** List language choices and detect which language (if any) is the only one installed. */
	int detectLanguage() {
	    int numChoices = GameCanvas.localeTags.length;
	    languageAvailable = new boolean[numChoices];
	    int lastAvailable = -1;
	    int availableCount = 0;
	    String langList = midlet.getAppProperty("HO-LangList");
	    //Offer the language options that are present
	    if (langList != null) {
		    for (int i = 0; i < numChoices; i++) {
		    	// A plain substring search in the property value.
		    	if (langList.indexOf(GameCanvas.localeTags[i]) >= 0) {
		    		System.out.println(GameCanvas.localeTags[i]);
	    			languageAvailable[i] = true;
	    			lastAvailable = i;
	    			availableCount++;
		        }
		    }
	    }
	    
	    //if only 1 choice is available of all languages then return that
	    if (availableCount == 1) return lastAvailable;
	    //if no choice is available of *supported* languages then allow selection of any language
	    if (availableCount == 0) {
	    	for (int i = 0; i < languageAvailable.length; i++) {
	    		languageAvailable[i] = true;
	    	}
	    }

	    return -1;
	}

	/** The language saved with the progress; without one, the only language offered, else the phone's locale. */
	int readLanguageSetting() {
		int only = detectLanguage();
		int saved = -1;
		try {
			RecordStore rs = RecordStore.openRecordStore("jarbasename-0", true);
			if (rs.getNumRecords() > 0) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
				if (dis.readInt() == 191006) saved = dis.readInt();
			}
			rs.closeRecordStore();
		} catch (Exception e) {}
		if (saved >= 0 && saved < localeTags.length) return saved;
		if (only >= 0) return only;
		return findLocale(null);
	}

	/** Find the index of a locale string specified by the user. */
	public static int findLocale (String firstChoice)
	{
	    int tag = -1;
	    String userChoice = null;
	    try {
	    	userChoice = firstChoice != null ? firstChoice : System.getProperty ("microedition.locale");
	    } catch (Exception e) {}
	    if (userChoice != null) {
	        // Finds a match in the list of localized strings.
	        // Assumes well-formed locale identifiers.
	        // Locals should be of the form <language>[-<country>[<variant]]
	        // That is, 'en', 'en-US', 'en-US-GEO', etc.
	        for (int i=0; i < localeTags.length; ++i) {
	            if (localeTags[i].toLowerCase().compareTo (userChoice.toLowerCase()) == 0) {
	                tag = i;
	                break;
	            }
	        }
	        //if a match for the tag was not found, match on the language portion only
	        if (tag == -1) {
	        	for (int i = 0; i < localeTags.length; i++) {
	        		if (localeTags[i].toLowerCase().substring (0, 2).compareTo (userChoice.toLowerCase().substring (0, 2)) == 0) {
	        			tag = i | 0x8000;
	        			break;
	        		}
	        	}
	        }
	    }
	    return tag;
	}

	public static void loadBabble(String babbleName, String localeStr, int localeIndex) {
	    try {
	    	if (localeIndex < 0) {
	    		localeIndex = findLocale(localeStr);
	    		if (localeIndex == -1) localeIndex = 0;
	    	}

	        // Masks off the partial-match flag from findLocale.
	        languageIndex = (byte)(localeIndex & 0x7fff);
	        // The resource name is babbleName plus "." plus the locale tag, such as "name.de-DE".
	        InputStream is = Runtime.getRuntime().getClass().getResourceAsStream (babbleName + "." + localeTags[languageIndex]);

	        DataInputStream td = new DataInputStream (is);
	        
	        int babbleSize = td.readInt();
	        babbleData = new byte[babbleSize];
	        int loadOffset = 0;
	        
	        // read may return fewer bytes than asked for, so it repeats until babbleSize bytes are
	        // filled.
	        do {
	            loadOffset += td.read (babbleData, loadOffset, babbleSize - loadOffset);
	        } while (loadOffset < babbleSize);
	        td.close();
	    } catch (IOException iox) {
	        System.out.println("ERROR: Couldn't load babble file." + iox);
	    }

		babbleStream = new DataInputStream(new ByteArrayInputStream(babbleData));
	}
	
	/**
	 * Indices 14 and up read the loaded data: the int at byte 4*(i-14) is an offset counted from
	 * just after that int, then 2 more bytes are skipped and a UTF string is read. For example, i
	 * = 16 reads the int at bytes 8 to 11. An IOException gives null.
	 */
	public static String getString(int stringIndex) {
	    try {

	        // Check if the string are hard coded.
	           
	        if (stringIndex <= 5) return bootStrings[stringIndex];
	        else if (stringIndex <= 13) return localizedStrings[stringIndex - 6][languageIndex];

	        stringIndex -= 14;

	        babbleStream.reset();
	        babbleStream.skip (stringIndex << 2);
	        int stringOffset = babbleStream.readInt();
	        babbleStream.skip (stringOffset);
	        babbleStream.skip (2);
	        return babbleStream.readUTF();
	    } catch (IOException iox) {
	        System.out.println ("Couldn't find word " + stringIndex + " "+ iox);
	        return null;
	    }
	}
}
