/*
 * Runs the game's front end: a startup script, the menu state machine, screen painting and saved
 * progress. On each key tick, onKey first steps the startup script one (opcode, argument) pair at
 * a time. After that it drives either the language picker, name entry, or the generic menu loop.
 * In that loop, setState fills parallel row arrays whose entries name a target state, and advance
 * and computeResult turn key bits into one of those targets. handlePendingState applies a target
 * only after any label slide has finished. Painting is chosen by screenMode and relies on static
 * layout values that layout() computes once. Settings and high scores are kept in a single
 * RecordStore record written by saveProgress and read back by loadProgress.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen implements GameData {
	/**
	 * One remembered selection per menu state 0..13, written by setState when a state is left and
	 * used by restoreCursor to put the cursor back.
	 */
	private int[] savedValues;
	/**
	 * Index into script; it moves by two per executed step and is reset to 0 when state 130 is
	 * entered.
	 */
	private static int scriptPos;
	public static GameCanvas canvas;
	public int state;
	/**
	 * Target state picked by advance and held until handlePendingState can apply it on a later
	 * call, after the slide animation has ended.
	 */
	private int pendingState;
	public int screenMode;
	/**
	 * Language choice, -1 until known; saved as the second int of the progress record.
	 */
	public int selectedRecord;
	/**
	 * Menu state that state 92 returns to; states 1, 4 and 5 set it.
	 */
	static int returnState;
	static int centerX;
	static int rowY;
	public static Image[] images;
	public static Image background;
	// startup steps as (opcode, argument) pairs, one pair per runScript call
	static final short[] script;
	/**
	 * Layout values shared by all painting; layout() fills them when the script switches to screen
	 * mode 6.
	 */
	private static int scrollStart;
	private static int scrollTick;
	private static int titleY;
	private static int panelY;
	private static int titleHeight;
	private static int panelHeight;
	private static int listX;
	private static int listWidth;
	private static int listPad;
	private static int scrollDist;
	private static int textY;
	private static int iconX;
	private static int iconY;
	private static int noticeY;
	private static int listBodyWidth;
	private static int panelSpan;
	private static int bodyX;
	private static int panelTop;
	private static int panelBottom;
	private static int innerTop;
	private static int innerY;
	private static int innerHeight;
	private static int rowTextWidth;
	/**
	 * Parallel row arrays, up to 10 entries: label, optional right-hand value text, target state
	 * returned on confirm, and option id.
	 */
	String[] labels;
	String[] values;
	int[] types;
	int[] optionIds;
	int count;
	int cursor;
	/**
	 * rowHeight and itemRowCount both come from font 0's line height in measureRows; rowGap and
	 * leftPad are worked out in updateLayout.
	 */
	int rowHeight;
	int rowGap;
	int leftPad;
	int listY;
	int scrollY;
	int infoX;
	int infoY;
	int scrollDelay;
	int visibleRows;
	int itemRowCount;
	int visibleItems;
	int scrollIndex;
	/**
	 * Bit 1 means more content above the view, bit 2 means more below; advance rebuilds it on
	 * every call.
	 */
	int scrollFlags;
	boolean overflowRows;
	boolean overflowItems;
	boolean hasTitle;
	boolean showingRows;
	boolean introFlag;
	String message;
	int defaultValue;
	int altValue;
	/**
	 * Horizontal slide of the carousel label: slideState counts elapsed frameDelta up to 200 and
	 * is 0 when no slide is running.
	 */
	static int slideState;
	static int slideDir;
	static int slideFrom;
	static int slideTo;
	static int slideSpeed;
	static int slideX;
	/**
	 * Three one-pixel border colours that paintHeader nests inside each other.
	 */
	static final int[] bandColors={11312814, 7757183, 2166312};
	/**
	 * The 64 characters that name entry cycles through.
	 */
	private static String alphabet;
	static char[] nameChars;
	static int nameLength;
	static int nameSlot;
	static int blinkTicks;
	static int blinkOn;
	static int alphaIndex;
	/**
	 * Auto-repeat for held keys: each repeat lowers the delay by 10, down to 80, and releasing the
	 * key resets both values to 200.
	 */
	private static long keyRepeatTicks;
	private static int keyRepeatDelay;
	boolean paused;
	
	/**
	 * Order matters: setState(130) rewinds the startup script so onKey runs it from the first
	 * pair, and initNameEntry seeds the name buffer with 'A'.
	 */
	public GameScreen(GameCanvas owner) {
		savedValues=new int[14];
		state=0;
		selectedRecord=-1;
		labels=new String[10];
		values=new String[10];
		types=new int[10];
		optionIds=new int[10];
		paused=false;
		canvas=owner;
		screenMode=0;
		this.initImages(true);
		this.setState(130);
		this.initNameEntry();
	}
	/**
	 * With reload true this only stops any slide. With false it also starts music and reloads
	 * images 4, 3, 9 and 8, which layout and the panel painters read.
	 */
	public void initImages(boolean reload) {
		slideState=0;
		if(!reload) {
			this.pauseAudio();
			this.loadImage(4);
			this.loadImage(3);
			this.loadImage(9);
			this.loadImage(8);
		}
	}
	/**
	 * Stops music and drops images 2, 3, 4, 8 and 9. initImages(false) must run before paintScreen
	 * can draw the frame and panels again.
	 */
	public void releaseImages(boolean reload) {
		this.resumeAudio();
		images[9]=null;
		images[4]=null;
		images[3]=null;
		images[2]=null;
		images[8]=null;
		System.gc();
	}
	public void onKey(int delta) {
		// The slide is advanced before state logic so handlePendingState sees it as finished on
		// the same tick it ends.
		this.updateSlide();
		switch(state) {
			case 16: {
				this.updateNameEntry(delta);
				break;
			}
			case 120: {
				// Confirm stores the highlighted language option and saves before state 99 loads
				// that language's strings.
				if((canvas.keysPressed&135200)!=0) {
					selectedRecord=optionIds[cursor];
					this.saveProgress();
					this.setState(99);
					break;
				}
				if((canvas.keysPressed&262144)!=0) {
					// Back acts only when the screen has a non-zero back target. setState(120)
					// builds this screen with altValue 0.
					if(altValue!=0) {
						canvas.setLabels(selectedRecord, 3);
						this.setState(altValue);
					}
					break;
				}
				// When the cursor moves, soft-key labels are refreshed for the newly highlighted
				// language.
				int previousCursor=cursor;this.advance();
				if(previousCursor!=cursor) {
					int labelMode=altValue!=0?3:0;
					canvas.setLabels(optionIds[cursor], labelMode);
				}
				break;
			}
			case 130: {
				// runScript returns true only once every pair has run. Rows can then be measured,
				// because opcode 3 has created font 0 by that point.
				if(this.runScript()) {
					this.measureRows();
					selectedRecord=canvas.readLanguageSetting();
					// A stored language in 0..32767 skips the picker; anything else, such as the
					// initial -1, shows it.
					if(selectedRecord>=0&&selectedRecord<32768) {
						this.setState(99);
						break;
					}
					this.setState(120);
				}
				break;
			}
			default: {
				handlePendingState();
				break;
			}
		}
	}
	/**
	 * Wraps around: with count 5, prevIndex(0) is 4 and nextIndex(4) is 0.
	 */
	int prevIndex(int idx) {
		if(idx>0) {
			return idx-1;
		}
		return count-1;
	}
	int nextIndex(int idx) {
		if(idx<count-1) {
			return idx+1;
		}
		return 0;
	}
	/**
	 * Menu cases rebuild the rows through showLocalized or showMessage, which clear the list, then
	 * add items and call restoreCursor, which also redoes the layout. Action cases do their work
	 * and recurse into setState with the screen to show next.
	 */
	public void setState(int newState) {
		int oldState=state;
		// Only states 0..13 have a slot in the 14-entry savedValues.
		if(oldState<=13) {
			savedValues[oldState]=this.currentValue();
		}
		state=newState;
		switch(state) {
			case 130: {
				scriptPos=0;
				break;
			}
			case 99: {
				canvas.loadBabble("/language", null, selectedRecord);
				if(canvas.state<0) {
					canvas.state=0;
				}
				this.pauseAudio();
				canvas.checkDemoBuild();
				// No break follows: state becomes 1 and control falls into case 1, so the main
				// menu is built in this same call.
				state=1;
			}
			case 1: {
				this.showLocalized(0, 1, 2, 0, 90);
				showingRows=true;
				returnState=1;
				// Demo builds zero nextLevel, so the continue row is not added.
				if(canvas.demoBuild) {
					canvas.nextLevel=0;
				}
				if(canvas.nextLevel>0) {
					this.addLocalized(27, 101);
				}
				this.addLocalized(26, 96);
				if(canvas.bestScore>0) {
					this.addLocalized(36, 12);
				}
				this.addLocalized(38, 15);
				this.addLocalized(28, 2);
				this.addLocalized(29, 3);
				this.addLocalized(30, 24);
				this.addLocalized(33, 90);
				this.restoreCursor();
				break;
			}
			case 2: {
				this.showLocalized(28, 1, 3, 0, 92);
				// The music toggle and the reset row appear only when options were opened from the
				// main menu, not from states 4 or 5.
				if(returnState==1) {
					this.addLocalizedWith(49, 30, 0);
					// The flag value 0 or 1 selects string 52 or 53 as the row's value text.
					this.setValueText(52+canvas.musicEnabled);
				}
				this.addLocalizedWith(50, 30, 1);
				this.setValueText(52+canvas.effectsEnabled);
				if(returnState==1) {
					this.addLocalized(54, 93);
				}
				this.restoreCursor();
				break;
			}
			case 3: {
				this.showLocalized(29, 1, 3, 0, 92);
				this.addLocalized(45, 20);
				this.addLocalized(46, 21);
				this.addLocalized(47, 22);
				this.addLocalized(48, 23);
				this.restoreCursor();
				break;
			}
			case 4: {
				this.showLocalized(39, 1, 9, 0, 0);
				introFlag=true;
				returnState=4;
				this.addLocalized(58, 111);
				this.addLocalized(59, 110);
				this.addLocalized(34, 2);
				this.addLocalized(35, 3);
				this.addLocalized(62, 45);
				this.restoreCursor();
				break;
			}
			case 5: {
				this.showLocalized(39, 1, 9, 0, 0);
				introFlag=true;
				returnState=5;
				this.addLocalized(34, 2);
				this.addLocalized(35, 3);
				this.addLocalized(62, 45);
				this.restoreCursor();
				break;
			}
			case 12: {
				this.showLocalized(36, 1, 3, 0, 1);
				// Adds one row per level up to bestScore, with level k as the option id that state
				// 115 reads through currentId.
				for(int k=1;k<=canvas.bestScore;k++) {
					this.addLocalizedWith(63+k-1, 115, k);
				}
				this.restoreCursor();
				break;
			}
			case 15: {
				this.showLocalized(38, 0, 3, 0, 1);
				// Always eight rows, the high-score names with their scores as right-hand value
				// text.
				for(int k=0;k<8;k++) {
					this.addItem(canvas.highScoreNames[k], 0);
					values[k]=""+canvas.highScores[k];
				}
				this.restoreCursor();
				break;
			}
			case 16: {
				this.showLocalized(37, 13, 0, 15, 0);
				nameSlot=canvas.rank;
				this.startNameEntry(canvas.rank);
				this.showLocalizedHint(75);
				break;
			}
			case 20: {
				this.showLocalized(40, 0, 3, 0, 3);
				this.showLocalizedHint(69);
				this.restoreCursor();
				break;
			}
			case 21: {
				this.showLocalized(41, 0, 3, 0, 3);
				this.showLocalizedHint(70);
				this.restoreCursor();
				break;
			}
			case 22: {
				this.showLocalized(42, 0, 3, 0, 3);
				this.showLocalizedHint(71);
				this.restoreCursor();
				break;
			}
			case 23: {
				this.showLocalized(43, 0, 3, 0, 3);
				this.showLocalizedHint(73);
				this.restoreCursor();
				break;
			}
			case 24: {
				this.showLocalized(30, 0, 3, 0, 1);
				this.showHint("Ghost Rider\n");
				this.showHint(canvas.versionLabel+"\n\n");
				this.showLocalizedHint(4);
				this.restoreCursor();
				break;
			}
			// Handles rows whose target is 30; the option id selects the flag, 0 for music and 1
			// for effects. State 2 is then rebuilt, and savedValues[2] holds that option id (see
			// currentValue), so the cursor returns to the toggled row.
			case 30: {
				int id=this.currentId();
				switch(id) {
					case 0: {
						canvas.musicEnabled^=1;
						canvas.audio.setMusicEnabled(canvas.musicEnabled!=0);
						if(canvas.musicEnabled!=0) {
							this.pauseAudio();
						}
						break;
					}
					case 1: {
						canvas.effectsEnabled^=1;
						canvas.audio.setEffectsEnabled(canvas.effectsEnabled!=0);
						break;
					}
				}
				this.saveProgress();
				this.setState(2);
				break;
			}
			case 45: {
				this.showLocalized(33, 4, 5, 114, 92);
				this.showLocalizedHint(76);
				this.restoreCursor();
				break;
			}
			case 60: {
				this.showMessage(canvas.localeCode, 0, 2, 0, 91);
				this.showLocalizedHint(81);
				this.restoreCursor();
				break;
			}
			case 90: {
				// In demo builds, confirming goes to state 60 before the exit state 91.
				this.showLocalized(33, 4, 5, canvas.demoBuild?60:91, 1);
				this.showLocalizedHint(76);
				this.restoreCursor();
				break;
			}
			case 91: {
				this.saveProgress();
				this.loadImage(0);
				screenMode=7;
				canvas.enterEnding();
				break;
			}
			case 92: {
				this.setState(returnState);
				break;
			}
			case 93: {
				this.showLocalized(44, 4, 5, 94, 2);
				this.showLocalizedHint(55);
				this.restoreCursor();
				break;
			}
			case 94: {
				canvas.reset(true);
				this.saveProgress();
				this.setState(2);
				break;
			}
			// With no saved level a new game starts at once; otherwise the player is first asked
			// to confirm.
			case 96: {
				if(canvas.nextLevel==0) {
					this.setState(100);
					break;
				}
				this.showLocalized(26, 4, 5, 100, 1);
				this.showLocalizedHint(79);
				this.showLocalizedHint(77);
				this.restoreCursor();
				break;
			}
			case 100: {
				canvas.flags[12]=0;
				canvas.score=0;
				canvas.beginLevel(0);
				break;
			}
			case 101: {
				canvas.score=0;
				canvas.beginLevel(canvas.nextLevel);
				break;
			}
			case 115: {
				canvas.startDemo(this.currentId(), false);
				break;
			}
			// Each available language is set as languageIndex right before its row is added with
			// string 6. Afterwards the first listed option becomes the current language and
			// selection.
			case 120: {
				this.showMessage(null, 1, 0, 0, 0);
				for(int k=0;k<canvas.languageAvailable.length;k++) {
					if(canvas.languageAvailable[k]) {
						canvas.languageIndex=(byte)k;
						this.addLocalizedWith(6, 120, k);
					}
				}
				cursor=0;
				selectedRecord=optionIds[0];
				canvas.languageIndex=(byte)selectedRecord;
				this.restoreCursor();
				break;
			}
		}
	}
	void changeState(int newState) {
		this.setState(newState);
	}
	/**
	 * Results of 100 and above go back to the caller unapplied, results 1..99 are applied here,
	 * and 0 means nothing was chosen.
	 */
	int pollState() {
		int result=this.advance();
		if(result>=100) {
			return result;
		}
		if(result>0) {
			this.setState(result);
		}
		return 0;
	}
	public void paint(Graphics g) {
		// screenMode is set by script opcode 1 and by state 91; any other mode draws nothing.
		switch(screenMode) {
			case 1: {
				this.paintGame(g, false);
				break;
			}
			case 6: {
				this.paintScreen(g);
				break;
			}
			case 2: {
				this.paintOverlay(g);
				break;
			}
			case 7: {
				this.paintGame(g, true);
				break;
			}
		}
	}
	void paintGame(Graphics g, boolean menuMode) {
		g.setColor(0, 0, 0);
		this.paintBackground(g);
		// Image 0 is centred; in menu mode on a networked canvas the area used for centring is 8
		// pixels shorter.
		this.drawIcon(g, 0, menuMode&&canvas.networked?8:0);
		if(menuMode) {
			g.setClip(0, 0, 120, 130);
			canvas.fonts[0].setPage(0);
			int lh=canvas.fonts[0].getLineHeight();
			canvas.fonts[0].drawString(g, canvas.getString(0), centerX, 0, 17);
			canvas.fonts[0].drawString(g, canvas.getString(1), centerX, lh, 17);
			int bottomY=130;
			if(canvas.networked) {
				bottomY-=8;
			}
			canvas.fonts[0].drawString(g, canvas.getString(2), centerX, bottomY-lh, 33);
			canvas.fonts[0].drawString(g, canvas.getString(3), centerX, bottomY, 33);
		}
	}
	void paintOverlay(Graphics g) {
		g.setColor(0, 0, 0);
		this.paintBackground(g);
		this.drawIcon(g, 1, 0);
	}
	/**
	 * The logical screen is 120 by 130; a larger canvas is cleared over its full size.
	 */
	void paintBackground(Graphics g) {
		int h=canvas.getHeight();
		int w=canvas.getWidth();
		if(h<=130&&w<=120) {
			g.setClip(0, 0, 120, 130);
			g.fillRect(0, 0, 120, 130);
		} else {
			g.setClip(0, 0, w, h);
			g.fillRect(0, 0, w, h);
		}
	}
	void drawIcon(Graphics g, int idx, int bottomPad) {
		if(images[idx]!=null) {
			// Shift binds looser than minus, so this centres the image: a width of 80 gives x 20,
			// and a height of 100 with pad 8 gives y 11.
			g.drawImage(images[idx], 120-images[idx].getWidth()>>1, 130-bottomPad-images[idx].getHeight()>>1, 20);
		}
	}
	/**
	 * With these constants: listX 8, titleY 7, textY 40, panelY 55, panelHeight 60, panelBottom
	 * 115, innerY 61, innerHeight 48, rowTextWidth 92. Images 4 and 9 must already be loaded; the
	 * script loads them before its final mode-6 step.
	 */
	void layout() {
		scrollTick=-78;
		scrollStart=-83;
		scrollDist=90;
		listPad=8;
		listWidth=Math.min(104, 120-(listPad<<1));
		titleHeight=26;
		int gap=7;
		titleY=gap;
		listX=120-listWidth>>1;
		textY=titleY+titleHeight+gap;
		panelY=textY+8+gap;
		panelHeight=130-panelY-8-gap;
		noticeY=panelY+panelHeight-5-images[9].getHeight()+12;
		iconX=listX+(listWidth-images[4].getWidth()>>1);
		iconY=titleY+(titleHeight-images[4].getHeight()>>1);
		panelTop=panelY;
		panelBottom=panelY+panelHeight;
		panelSpan=panelBottom-panelTop;
		listBodyWidth=listWidth;
		if(listBodyWidth<104) {
			listBodyWidth=Math.min(104, 118);
		}
		bodyX=120-listBodyWidth>>1;
		innerTop=panelTop;
		int inset=6;
		innerY=innerTop+inset;
		innerHeight=panelBottom-innerY-inset;
		rowTextWidth=listBodyWidth-2*inset;
	}
	void paintRedBackground(Graphics g) {
		g.setClip(0, 0, 120, 130);
		g.setColor(64, 0, 0);
		g.fillRect(0, 0, 120, 130);
	}
	/**
	 * Builds a border from 13-pixel cells of image 3: 0 top-left, 1 horizontal, 2 top-right, 3
	 * bottom-left, 4 vertical, 5 bottom-right. Edge cells are spread evenly in 8.8 fixed point.
	 * For w 104, span 94 gives 8 cells spaced 3043/256, about 11.9 px, and +127 rounds each cell
	 * to the nearest pixel.
	 */
	void drawFrame(Graphics g, int x, int y, int w, int h) {
		this.drawCorner(g, 0, x-listPad, y-listPad);
		int horizSpan=w-10;
		int horizCount=(horizSpan+13-1)/13;
		int horizStep=(horizSpan+13)*256/(horizCount+1);
		int pieceX=(x-listPad<<8)+127;
		for(int i=0;i<horizCount;i++) {
			pieceX+=horizStep;
			this.drawCorner(g, 1, pieceX>>8, y-listPad);
			this.drawCorner(g, 1, pieceX>>8, y+h-5);
		}
		this.drawCorner(g, 2, x+w-5, y-listPad);
		int vertSpan=h-10;
		int vertCount=(vertSpan+13-1)/13;
		int vertStep=(vertSpan+13)*256/(vertCount+1);
		int pieceY=(y-listPad<<8)+127;
		for(int k=0;k<vertCount;k++) {
			pieceY+=vertStep;
			this.drawCorner(g, 4, x-listPad, pieceY>>8);
			this.drawCorner(g, 4, x+w-5, pieceY>>8);
		}
		this.drawCorner(g, 3, x-listPad, y+h-5);
		this.drawCorner(g, 5, x+w-5, y+h-5);
		// drawCorner narrows the clip, so it is widened again to the full screen.
		g.setClip(0, 0, 120, 130);
	}
	/**
	 * Draws only the left column of vertical cells, using the same even spacing as drawFrame.
	 */
	void drawEdge(Graphics g, int x, int y, int w, int h) {
		int edgeInset=8;
		int edgeSpan=h-10;
		int edgeCount=(edgeSpan+13-1)/13;
		int edgeStep=(edgeSpan+13)*256/(edgeCount+1);
		int pieceY=(y-edgeInset<<8)+127;
		for(int i=0;i<edgeCount;i++) {
			pieceY+=edgeStep;
			this.drawCorner(g, 4, x-edgeInset, pieceY>>8);
		}
		g.setClip(0, 0, 120, 130);
	}
	void drawCorner(Graphics g, int idx, int x, int y) {
		// The clip shows one 13 by 13 cell, and the image is shifted left so cell idx lands there;
		// idx 2 shows source columns 26..38.
		int src=idx*13;
		g.setClip(x, y, 13, 13);
		g.drawImage(images[3], x-src, y, 20);
	}
	void drawTile(Graphics g, int img, int srcX, int srcY, int srcW, int srcH, int x, int y) {
		g.setClip(x, y, srcW, srcH);
		g.drawImage(images[img], x-srcX, y-srcY, 20);
	}
	void paintPanels(Graphics g) {
		// The title band runs red 0 to 100 downward, and the panel runs the other way.
		this.fillGradient(g, listX, titleY, listWidth, titleHeight, 0, 100);
		g.drawImage(images[4], iconX, iconY, 20);
		this.drawFrame(g, listX, titleY, listWidth, titleHeight);
		this.fillGradient(g, listX, panelY, listWidth, panelHeight, 100, 0);
		this.drawFrame(g, listX, panelY, listWidth, panelHeight);
		if(showingRows) {
			g.drawImage(images[9], listX-8, noticeY, 20);
			this.drawEdge(g, listX, panelY, listWidth, panelHeight);
		}
	}
	/**
	 * Steps the red channel per row in 8.8 fixed point: h 26 from 0 to 100 gives step 984, so the
	 * last row is about 96. h must not be 0.
	 */
	void fillGradient(Graphics g, int x, int y, int w, int h, int startVal, int endVal) {
		int step=(endVal-startVal)*256/h;
		int val=startVal<<8;
		for(int i=y;i<y+h;i++) {
			g.setColor(val>>8, 0, 0);
			g.fillRect(x, i, w, 1);
			val+=step;
		}
	}
	public void paintProgress(Graphics g, int val, int total) {
		g.setClip(0, 0, 120, 130);
		g.setColor(0);
		g.fillRect(0, 0, 120, 130);
		int barW=60;
		int barH=5;
		int fillW=0;
		// Negative progress is clamped; the fill is proportional, so val 3 of total 10 fills 18 of
		// 60 pixels.
		if(val<0) {
			val=0;
		}
		if(val>0) {
			fillW=barW*val/total;
		}
		int barX=60-barW/2;
		int barY=panelBottom-barH*2;
		if(canvas.dialogId>0) {
			canvas.fonts[0].setPage(0);
			canvas.fonts[0].drawString(g, canvas.getString(canvas.dialogId), centerX, rowY, 3);
		}
		canvas.fonts[0].setPage(1);
		canvas.fonts[0].drawString(g, canvas.getString(7), centerX, barY-barH, 33);
		g.setColor(8323072);
		g.fillRect(barX, barY, barW, barH);
		g.setColor(16764672);
		g.fillRect(barX, barY, fillW, barH);
		g.setColor(16777215);
		g.drawRect(barX, barY, barW, barH);
	}
	/**
	 * Runs one pair per call. For this script that means loading image 0, showing mode 1, loading
	 * progress, creating font 0, loading image 1, showing mode 2, resetting effects, loading
	 * images 3 to 9, and finally entering mode 6.
	 */
	public boolean runScript() {
		if(scriptPos>=script.length) {
			return true;
		}
		// opcodes: 1 switch screen mode, 2 load image, 3 create font, 4 load progress, 5 reset effects
		short opcode=script[scriptPos++];
		short arg=script[scriptPos++];
		switch(opcode) {
			case 1: {
				if(canvas.timer>0) {
					// A mode switch waits while canvas.timer is running: the pair is rewound so
					// the next call retries it.
					scriptPos-=2;
					return false;
				}
				screenMode=arg;
				switch(screenMode) {
					case 1: {
						canvas.timer=4500;
						System.gc();
						// The scene is constructed and its reference discarded, with collections
						// before and after.
						new GameScreen2(null);
						System.gc();
						System.gc();
						break;
					}
					case 2: {
						images[0]=null;
						canvas.timer=2500;
						System.gc();
						new TrackScene(null);
						System.gc();
						System.gc();
						break;
					}
					case 6: {
						// Mode 6 needs the layout values before any screen is painted; image 1 is
						// no longer needed then.
						this.layout();
						images[1]=null;
						System.gc();
						break;
					}
					default: {
						System.gc();
						break;
					}
				}
				return false;
			}
			case 2: {
				this.loadImage(arg);
				break;
			}
			case 3: {
				canvas.fonts[arg]=new BitmapFont(fontNames[arg], colorPalette[arg]);
				break;
			}
			case 4: {
				this.loadProgress();
				break;
			}
			case 5: {
				canvas.audio.resetEffects();
				break;
			}
		}
		System.gc();
		return false;
	}
	void loadImage(int idx) {
		String path="/"+imageNames[idx]+".png";
		try {
			// On failure the slot becomes null, and drawIcon then skips it.
			images[idx]=Image.createImage(path);
		}
		catch(Exception e) {
			images[idx]=null;
		}
	}
	public void showLocalized(int messageId, int softKeyA, int softKeyB, int defaultValue, int altValue) {
		// A message id of 0 or below gives a screen without a title.
		this.showMessage(messageId>0?canvas.getString(messageId):null, softKeyA, softKeyB, defaultValue, altValue);
	}
	/**
	 * Clears the rows and sets the values computeResult returns for confirm and back when no row
	 * supplies a target.
	 */
	public void showMessage(String message, int softKeyA, int softKeyB, int defaultValue, int altValue) {
		this.reset();
		this.message=message;
		hasTitle=message!=null;
		this.defaultValue=defaultValue;
		this.altValue=altValue;
		scrollDelay=0;
		infoX=20;
		infoY=65;
		canvas.updateLabels(softKeyA, softKeyB);
	}
	/**
	 * optionIds are not cleared here, and clearWrapped empties the wrapped hint text.
	 */
	public void reset() {
		count=0;
		showingRows=false;
		overflowRows=false;
		overflowItems=false;
		introFlag=false;
		scrollIndex=0;
		cursor=-1;
		altValue=0;
		defaultValue=0;
		for(int i=0;i<10;i++) {
			labels[i]=null;
			values[i]=null;
			types[i]=0;
		}
		canvas.clearWrapped();
		System.gc();
	}
	public void addLocalized(int id, int targetState) {
		this.addItemWithId(canvas.getString(id), targetState, 0);
	}
	public void addLocalizedWith(int id, int targetState, int arg) {
		this.addItemWithId(canvas.getString(id), targetState, arg);
	}
	public void addItem(String label, int targetState) {
		this.addItemWithId(label, targetState, 0);
	}
	public void addItemWithId(String label, int targetState, int optionId) {
		// Rows past the tenth are silently dropped.
		if(count<10) {
			labels[count]=label;
			types[count]=targetState;
			optionIds[count]=optionId;
			count++;
		}
	}
	/**
	 * Attaches the value text to the most recently added row, so at least one row must exist.
	 */
	public void setValueText(int id) {
		int idx=count-1;
		values[idx]=canvas.getString(id);
	}
	/**
	 * Hints are wrapped only on screens without rows, to rowTextWidth-3, which is 89 after layout.
	 */
	public void showLocalizedHint(int id) {
		if(count>0) {
			return;
		}
		canvas.wrapText(canvas.getString(id), 0, rowTextWidth-3);
	}
	public void showHint(String hint) {
		if(count>0) {
			return;
		}
		canvas.wrapText(hint, 0, rowTextWidth-3);
	}
	/**
	 * Spreads the spare height around the visible rows. innerHeight 48, rowHeight 10 and count 3
	 * give visibleRows 4 and free space 18, so rowGap is min(4,5)=4, leftPad is (18-8)/2=5, and
	 * listY is 66. rowHeight must be measured first.
	 */
	public void updateLayout() {
		listY=rowY;
		scrollY=centerX;
		int totalSpan=panelSpan;
		int areaTop=panelTop;
		int startY;
		int spaceHeight;
		int visible;
		int itemHeight;
		if(count>0) {
			startY=innerY;
			spaceHeight=innerHeight;
			visibleRows=innerHeight/rowHeight;
			visible=Math.min(count, visibleRows);
			itemHeight=rowHeight;
			overflowRows=count>visibleRows;
		} else {
			startY=innerY;
			spaceHeight=innerHeight;
			visibleItems=innerHeight/itemRowCount;
			visible=Math.min(canvas.wrappedLines.size(), visibleItems);
			itemHeight=itemRowCount;
			overflowItems=canvas.wrappedLines.size()>visibleItems;
		}
		int freeHeight=spaceHeight-visible*itemHeight;
		rowGap=Math.min(freeHeight/(visible+1), (itemHeight+1)/2);
		leftPad=(freeHeight-rowGap*(visible-1))/2;
		listY=startY+leftPad;
		scrollFlags=0;
		// Scrolls down until the restored cursor falls inside the view.
		while(cursor>scrollIndex+visibleRows-1) {
			scrollIndex++;
		}
	}
	/**
	 * The mask used for confirm depends on the left soft-key type. Confirm returns the row's
	 * target, or defaultValue if it has none. Back is checked second and overrides with altValue.
	 * Any non-zero result plays effect 15.
	 */
	public int computeResult() {
		int result=0;
		switch(canvas.leftSoftKey) {
			case 1:
			case 6:
			case 7:
			case 11: {
				if((canvas.keysPressed&135200)!=0) {
					if(cursor>=0) {
						result=types[cursor];
					}
					if(result<=0) {
						result=defaultValue;
					}
				}
				break;
			}
			default: {
				if((canvas.keysPressed&131072)!=0) {
					result=defaultValue;
				}
				break;
			}
		}
		switch(canvas.rightSoftKey) {
			case 3:
			case 12: {
				if((canvas.keysPressed&786432)!=0) {
					result=altValue;
				}
				break;
			}
			default: {
				if((canvas.keysPressed&262144)!=0) {
					result=altValue;
				}
				break;
			}
		}
		if(result!=0) {
			canvas.audio.playEffect(15);
		}
		return result;
	}
	public int currentValue() {
		// Toggle rows all share target 30, so their option id is what identifies them.
		int value=types[cursor];
		if(value==30) {
			value=optionIds[cursor];
		}
		return value;
	}
	public int currentId() {
		return optionIds[cursor];
	}
	/**
	 * Matches either a target state or a toggle's option id, and falls back to row 0.
	 */
	public void selectById(int id) {
		cursor=0;
		for(int i=0;i<count;i++) {
			if(types[i]==id||types[i]==30&&optionIds[i]==id) {
				cursor=i;
				break;
			}
		}
	}
	public int advance() {
		scrollFlags=0;
		// The carousel and the list react to different key masks.
		int next=showingRows?(canvas.keysPressed&16448)!=0?1:0:(canvas.keysPressed&33024)!=0?1:0;
		int prev=showingRows?(canvas.keysPressed&65552)!=0?1:0:(canvas.keysPressed&8196)!=0?1:0;
		if(count>0) {
			if(cursor>=0) {
				int moved=0;
				if(next!=0) {
					if(cursor<count-1) {
						cursor++;
						while(cursor>scrollIndex+visibleRows-1) {
							scrollIndex++;
						}
					} else {
						cursor=0;
						scrollIndex=0;
					}
					moved=1;
					// A carousel move starts a label slide: 11 brings the new label in from the
					// right, 10 from the left.
					if(showingRows) {
						this.startSlide(11);
					}
				}
				if(prev!=0) {
					if(cursor>0) {
						cursor--;
						while(cursor<scrollIndex) {
							scrollIndex--;
						}
					} else {
						// Wrapping to the last row shows the final page: count 7 with visibleRows
						// 4 gives scrollIndex 3.
						cursor=count-1;
						scrollIndex=count-visibleRows;
						if(scrollIndex<0) {
							scrollIndex=0;
						}
					}
					moved=1;
					if(showingRows) {
						this.startSlide(10);
					}
				}
				if(moved!=0) {
					canvas.audio.playEffect(16);
				}
				if(cursor>0) {
					scrollFlags|=1;
				}
				if(cursor<count-1) {
					scrollFlags|=2;
				}
			} else {
				// With no cursor, the keys scroll the view directly.
				if((canvas.keysPressed&33024)!=0&&scrollIndex<count-visibleRows) {
					scrollIndex++;
				}
				if((canvas.keysPressed&8196)!=0&&scrollIndex>0) {
					scrollIndex--;
				}
				if(scrollIndex>0) {
					scrollFlags|=1;
				}
			}
			if(scrollIndex<count-visibleRows) {
				scrollFlags|=2;
			}
		} else if(!canvas.wrappedLines.isEmpty()) {
			// Text screens scroll on keysDown, so holding a key keeps scrolling.
			if((canvas.keysDown&33024)!=0&&scrollIndex<canvas.wrappedLines.size()-visibleItems) {
				scrollIndex++;
			}
			if((canvas.keysDown&8196)!=0&&scrollIndex>0) {
				scrollIndex--;
			}
			if(scrollIndex>0) {
				scrollFlags|=1;
			}
			if(scrollIndex<canvas.wrappedLines.size()-visibleItems) {
				scrollFlags|=2;
			}
		}
		return this.computeResult();
	}
	/**
	 * Direction 1 stops the slide. Directions 10 and 11 start 90 pixels left or right of centre
	 * and end at centre.
	 */
	void startSlide(int dir) {
		slideDir=dir;
		switch(slideDir) {
			case 1: {
				slideState=0;
				return;
			}
			case 10: {
				slideFrom=centerX-scrollDist;
				slideTo=centerX;
				slideSpeed=4;
				break;
			}
			case 11: {
				slideFrom=centerX+scrollDist;
				slideTo=centerX;
				slideSpeed=4;
				break;
			}
		}
		slideX=slideFrom;
		slideState=1;
	}
	void updateSlide() {
		int delta=canvas.frameDelta;
		this.tickScroll();
		if(slideState>0) {
			slideState+=delta;
			slideX=canvas.interpolate(slideFrom, slideTo, slideState, 200, slideSpeed);
			// Past 200 the slide ends and slideDir becomes 1, which handlePendingState clears to
			// 0.
			if(slideState>200) {
				this.startSlide(1);
			}
		}
	}
	public void tickScroll() {
		// After its first wrap the counter cycles through -94..0.
		if(++scrollTick>0) {
			scrollTick-=95;
		}
	}
	public void restoreCursor() {
		cursor=0;
		if(state<=13) {
			this.selectById(savedValues[state]);
		}
		this.updateLayout();
	}
	/**
	 * Input is read only when no slide is running. A chosen target is applied on a later call, so
	 * a pending slide finishes before the screen changes.
	 */
	void handlePendingState() {
		if(slideDir==1) {
			slideDir=0;
		}
		if(slideDir==0) {
			if(pendingState!=0) {
				this.setState(pendingState);
				pendingState=0;
			} else {
				int next=this.advance();
				if(next>0) {
					pendingState=next;
				}
			}
		}
	}
	/**
	 * Edits the last character. Held keys cycle the alphabet in either direction with wrap-around;
	 * the first step comes at once, then after 190, 180, down to 80. Other masks remove a
	 * character, keeping at least one, or add one, up to six. Confirm stores the name in its slot,
	 * saves, and shows the high scores.
	 */
	int updateNameEntry(int delta) {
		keyRepeatTicks+=delta;
		blinkTicks+=delta;
		if(blinkTicks>=150) {
			blinkTicks=0;
			blinkOn^=1;
		}
		int charIndex=nameLength-1;
		if(keyRepeatTicks>=keyRepeatDelay) {
			if((canvas.keysDown&33024)!=0) {
				if(alphaIndex==0) {
					alphaIndex=alphabet.length()-1;
				} else {
					alphaIndex--;
				}
				nameChars[charIndex]=alphabet.charAt(alphaIndex);
				keyRepeatTicks=0;
				if(keyRepeatDelay>80) {
					keyRepeatDelay-=10;
				}
			} else if((canvas.keysDown&8196)!=0) {
				if(alphaIndex==alphabet.length()-1) {
					alphaIndex=0;
				} else {
					alphaIndex++;
				}
				nameChars[charIndex]=alphabet.charAt(alphaIndex);
				keyRepeatTicks=0;
				if(keyRepeatDelay>80) {
					keyRepeatDelay-=10;
				}
			} else {
				keyRepeatTicks=200;
				keyRepeatDelay=200;
			}
		}
		if((canvas.keysPressed&589840)!=0&&charIndex>0) {
			// Zeroing the dropped character marks it empty, so adding it again takes the current
			// alphabet letter.
			nameChars[charIndex]=0;
			charIndex--;
			nameLength--;
			alphaIndex=alphabet.indexOf(nameChars[charIndex]);
			if(alphaIndex<0) {
				alphaIndex=0;
			}
		} else if((canvas.keysPressed&16448)!=0&&charIndex<5) {
			charIndex++;
			nameLength++;
			if(nameChars[charIndex]==0) {
				nameChars[charIndex]=alphabet.charAt(alphaIndex);
			} else {
				alphaIndex=alphabet.indexOf(nameChars[charIndex]);
			}
			if(alphaIndex<0) {
				alphaIndex=0;
			}
		}
		if((canvas.keysPressed&135200)!=0) {
			canvas.highScoreNames[nameSlot]=new String(nameChars, 0, nameLength);
			this.saveProgress();
			this.setState(15);
		}
		return this.computeResult();
	}
	/**
	 * Shows the score at the top, the wrapped hint from the bottom up, and six character cells 12
	 * pixels apart starting at x 30, vertically halfway between the two. Unused cells show a
	 * placeholder, and the last character uses page 3 while the blink is on.
	 */
	void paintNameEntry(Graphics g, boolean theme2) {
		g.setClip(0, 0, 120, 130);
		int y=innerY;
		int bottomLimit=y+innerHeight;
		canvas.fonts[0].setPage(1);
		canvas.fonts[0].drawString(g, ""+canvas.highScores[nameSlot], centerX, y, 17);
		y+=rowHeight;
		canvas.fonts[0].setPage(1);
		for(int i=canvas.wrappedLines.size()-1;i>=0;i--) {
			canvas.fonts[0].drawString(g, (String)canvas.wrappedLines.elementAt(i), centerX, bottomLimit, 33);
			bottomLimit-=itemRowCount;
		}
		int x=30;
		int nameY=bottomLimit+y>>1;
		int step=0;
		for(int i=0;i<6;i++) {
			int themeOffset=0;
			char ch=95;
			if(i<nameLength) {
				ch=nameChars[i];
				if(i==nameLength-1&&blinkOn>0) {
					themeOffset=3;
				}
			}
			canvas.fonts[0].setPage(themeOffset);
			canvas.fonts[0].drawChar(g, ch, x, nameY, 3);
			x+=12;
		}
		g.setClip(0, 0, 120, 130);
	}
	/**
	 * Fills the list body with a gradient from 86 to 32 and draws the bands. The x offset is bodyX
	 * moved by midX-centerX.
	 */
	void paintHeader(Graphics g, int midX, int startY) {
		int x=bodyX+(midX-centerX);
		int y=innerTop;
		int h=panelBottom-innerTop;
		int w=listBodyWidth;
		int bandCount=bandColors.length;
		this.fillGradient(g, x, y, w, h, 86, 32);
		for(int i=0;i<bandCount;i++) {
			g.setColor(bandColors[i]);
			g.fillRect(x+i, y+i, w-(i<<1)-1, 1);
			g.fillRect(x+i, y+i, 1, h-(i<<1)-1);
			// The right and bottom edges take the colours in reverse order, so bandColors[0] is
			// innermost there.
			g.fillRect(x+w-bandCount+i, y+bandCount-1-i, 1, h-(bandCount-1-i<<1));
			g.fillRect(x+bandCount-1-i, y+h-bandCount+i, w-(bandCount-1-i<<1), 1);
		}
	}
	void paintScrollbar(Graphics g, int midX, int startY) {
		int x=bodyX+(midX-centerX);
		int y=innerTop;
		int h=panelBottom-innerTop;
		int w=listBodyWidth;
		int bandCount=bandColors.length;
		if(overflowItems||overflowRows) {
			g.drawImage(images[5], x+w-6, y-1, 20);
			g.drawImage(images[6], x+w-6, panelBottom-3-1-1, 20);
			int range;
			if(overflowItems) {
				range=canvas.wrappedLines.size()-visibleItems;
			} else {
				range=count-visibleRows;
			}
			// The thumb moves in proportion: innerHeight 48, range 3 and scrollIndex 2 give 2*36/3
			// = 24.
			int thumbY=scrollIndex*(innerHeight-12)/range;
			g.drawImage(images[7], x+w-6, innerY+thumbY, 20);
		}
	}
	void paintMessage(Graphics g) {
		this.drawShadowText(g, message, centerX, textY, 0);
	}
	/**
	 * The page-4 copy, offset by one pixel, is drawn first so the main text lies over it.
	 */
	void drawShadowText(Graphics g, String str, int x, int y, int pagePrimary) {
		canvas.fonts[0].setPage(4);
		canvas.fonts[0].drawString(g, str, x+1, y+7+1, 65);
		canvas.fonts[0].setPage(pagePrimary);
		canvas.fonts[0].drawString(g, str, x, y+7, 65);
	}
	/**
	 * Clipped to the list width. During a slide the neighbouring label is drawn 90 pixels away, on
	 * the side it is leaving. Two 7 by 12 halves of image 8 frame the label.
	 */
	void paintSelection(Graphics g) {
		int baseX=centerX;
		int prev=this.prevIndex(cursor);
		int next=this.nextIndex(cursor);
		g.setClip(listX-1, 0, listWidth+2, 130);
		if(slideState>0) {
			baseX=slideX;
			if(slideDir==11) {
				this.drawShadowText(g, labels[prev], baseX-scrollDist, textY, 3);
			} else if(slideDir==10) {
				this.drawShadowText(g, labels[next], baseX+scrollDist, textY, 3);
			}
		}
		this.drawShadowText(g, labels[cursor], baseX, textY, 0);
		g.setClip(0, 0, 120, 130);
		int highlightHalfW=listWidth/2;
		this.drawTile(g, 8, 0, 0, 7, 12, centerX-highlightHalfW-7, textY-2);
		this.drawTile(g, 8, 7, 0, 7, 12, centerX+highlightHalfW, textY-2);
		g.setClip(0, 0, 120, 130);
	}
	void paintList(Graphics g) {
		if(count<=0) {
			return;
		}
		int y=listY;
		this.paintHeader(g, centerX, y);
		// Draws only the rows in view, highlighting the cursor row. Rows with value text get a
		// left-aligned label and a right-aligned value.
		for(int i=scrollIndex;i<scrollIndex+visibleRows&&i<count;i++) {
			int textX=centerX;
			int leftBound=(120-listBodyWidth>>1)+3;
			int rightBound=(120+listBodyWidth>>1)-3;
			int rowTop=y;
			if(i==cursor) {
				g.setColor(10493984);
				g.fillRect(leftBound, rowTop, rightBound-leftBound, rowHeight);
				canvas.fonts[0].setPage(2);
			} else {
				canvas.fonts[0].setPage(1);
			}
			if(values[i]==null) {
				canvas.fonts[0].drawString(g, labels[i], textX, rowTop+8, 65);
			} else {
				canvas.fonts[0].drawString(g, labels[i], leftBound+3, rowTop+8, 68);
				canvas.fonts[0].drawString(g, values[i], rightBound-3-1, rowTop+8, 72);
			}
			y+=rowHeight+rowGap;
		}
		this.paintScrollbar(g, centerX, listY);
	}
	/**
	 * Draws the wrapped hint lines in view, one pixel left of centre.
	 */
	void paintTextList(Graphics g) {
		int y=listY;
		int x=centerX;
		x--;
		if(!canvas.wrappedLines.isEmpty()) {
			this.paintHeader(g, centerX, listY);
			canvas.fonts[0].setPage(1);
			for(int i=scrollIndex;i<scrollIndex+visibleItems&&i<canvas.wrappedLines.size();i++) {
				canvas.fonts[0].drawString(g, (String)canvas.wrappedLines.elementAt(i), x, y+9, 65);
				y+=itemRowCount+rowGap;
			}
			this.paintScrollbar(g, centerX, listY);
		}
	}
	/**
	 * A plain black screen without the panels.
	 */
	public void paintSimple(Graphics g) {
		g.setClip(0, 0, 120, 130);
		g.setColor(0);
		g.fillRect(0, 0, 120, 130);
		if(hasTitle) {
			this.paintMessage(g);
		}
		if(count<=0) {
			this.paintTextList(g);
			return;
		}
		this.paintList(g);
	}
	public void paintScreen(Graphics g) {
		this.paintRedBackground(g);
		this.paintPanels(g);
		if(showingRows) {
			this.paintSelection(g);
		} else {
			if(hasTitle) {
				this.paintMessage(g);
			}
			if(state==16) {
				this.paintHeader(g, centerX, listY);
				this.paintNameEntry(g, false);
				this.paintScrollbar(g, centerX, listY);
			} else {
				// Each of these draws nothing when its own content is empty.
				this.paintList(g);
				this.paintTextList(g);
			}
		}
	}
	void initNameEntry() {
		nameChars[0]='A';
		nameLength=1;
		alphaIndex=alphabet.indexOf(nameChars[nameLength-1]);
		if(alphaIndex<0) {
			alphaIndex=0;
		}
	}
	/**
	 * Repeat values of 200 let the first held-key frame step at once; nameChars keeps whatever
	 * name was typed before.
	 */
	void startNameEntry(int rank) {
		nameSlot=rank;
		blinkTicks=0;
		blinkOn=1;
		keyRepeatTicks=200;
		keyRepeatDelay=200;
	}
	/**
	 * Reads the fields in the order saveProgress writes them. An empty store or a wrong first int
	 * leaves the current values. Every exception is swallowed, and closing in finally is guarded
	 * the same way.
	 */
	void loadProgress() {
		RecordStore rs=null;
		ByteArrayInputStream bais=null;
		try {
			rs=RecordStore.openRecordStore("jarbasename-0", true);
			if(rs.getNumRecords()==0) {
				return;
			}
			byte[] data=rs.getRecord(1);
			bais=new ByteArrayInputStream(data);
			DataInputStream dis=new DataInputStream(bais);
			if(dis.readInt()!=191006) {
				return;
			}
			// stored language selection is not used here
			dis.readInt();
			canvas.musicEnabled=dis.readInt();
			canvas.effectsEnabled=dis.readInt();
			canvas.vibrateEnabled=dis.readInt();
			canvas.difficulty=dis.readInt();
			canvas.nextLevel=dis.readInt();
			canvas.bestScore=dis.readInt();
			// Reads 16 bytes of flags straight into canvas.flags.
			dis.read(canvas.flags, 0, 16);
			for(int slotIndex=0;slotIndex<8;slotIndex++) {
				int nameLen=dis.readInt();
				char[] name=new char[nameLen];
				for(int pos=0;pos<6;pos++) {
					char ch=dis.readChar();
					// Stored characters past the saved length are skipped.
					if(pos<nameLen) {
						name[pos]=ch;
					}
				}
				canvas.highScoreNames[slotIndex]=new String(name);
				canvas.highScores[slotIndex]=dis.readInt();
			}
			// Loaded settings are pushed to audio so playback matches them.
			canvas.audio.setEffectsEnabled(canvas.effectsEnabled!=0);
			canvas.audio.setMusicEnabled(canvas.musicEnabled!=0);
		}
		catch(Exception e) {}
		finally {
			try {rs.closeRecordStore();} catch(Exception e) {}
		}
		}
	/**
	 * Rewrites the whole record each time. Record 1 is updated if the store has records; otherwise
	 * the record is added, and RecordStore numbers the first one 1.
	 */
	void saveProgress() {
		RecordStore rs=null;
		try {
			rs=RecordStore.openRecordStore("jarbasename-0", true);
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			// record layout: magic, language, settings, flags, then 8 high-score entries (length, 6 chars, score)
			dos.writeInt(191006);
			dos.writeInt(selectedRecord);
			dos.writeInt(canvas.musicEnabled);
			dos.writeInt(canvas.effectsEnabled);
			dos.writeInt(canvas.vibrateEnabled);
			dos.writeInt(canvas.difficulty);
			dos.writeInt(canvas.nextLevel);
			dos.writeInt(canvas.bestScore);
			dos.write(canvas.flags, 0, 16);
			// Characters past nameLen are ignored on load, so this buffer is not cleared between
			// entries.
			char[] nameBuf=new char[6];
			for(int i=0;i<8;i++) {
				int nameLen=Math.min(canvas.highScoreNames[i].length(), 6);
				canvas.highScoreNames[i].getChars(0, nameLen, nameBuf, 0);
				dos.writeInt(nameLen);
				for(int j=0;j<6;j++) {
					dos.writeChar(nameBuf[j]);
				}
				dos.writeInt(canvas.highScores[i]);
			}
			dos.close();
			byte[] data=baos.toByteArray();
			if(rs.getNumRecords()>0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
		}
		catch(Exception e) {}
		finally {
			try {rs.closeRecordStore();} catch(Exception e) {}
		}
		}
	public void measureRows() {
		listY=0;
		scrollY=centerX;
		// Needs font 0, which script opcode 3 creates.
		rowHeight=canvas.fonts[0].getLineHeight();
		itemRowCount=canvas.fonts[0].getLineHeight();
	}
	/**
	 * Starts music 0 with loop count -1 and sets paused, which resumeIfPaused checks before
	 * replaying it.
	 */
	void pauseAudio() {
		paused=true;
		canvas.audio.playMusic(0, -1);
	}
	void resumeAudio() {
		paused=false;
		canvas.audio.stopMusic();
	}
	void resumeIfPaused() {
		if(paused) {
			this.pauseAudio();
		}
	}
	static {
		// centerX and rowY are the middle of the 120 by 130 screen.
		GameScreen.centerX=60;
		GameScreen.rowY=65;
		GameScreen.images=new Image[10];
		GameScreen.background=null;
		script=new short[] {2, 0, 1, 1, 4, 4, 3, 0, 2, 1, 1, 2, 5, 0, 2, 3, 2, 4, 2, 5, 2, 6, 2, 7, 2, 9, 2, 8, 1, 6};
		alphabet="ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789.-";
		GameScreen.nameChars=new char[6];
		GameScreen.blinkTicks=0;
		GameScreen.blinkOn=0;
	}
}
