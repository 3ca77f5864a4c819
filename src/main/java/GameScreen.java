import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen implements GameData {
	private int[] savedValues;
	private static int scriptPos;
	public static GameCanvas canvas;
	public int state;
	private int pendingState;
	public int screenMode;
	public int selectedRecord;
	static int returnState;
	static int centerX;
	static int rowY;
	public static Image[] images;
	public static Image background;
	// startup steps as (opcode, argument) pairs, one pair per runScript call
	static final short[] script;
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
	String[] labels;
	String[] values;
	int[] types;
	int[] optionIds;
	int count;
	int cursor;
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
	int scrollFlags;
	boolean overflowRows;
	boolean overflowItems;
	boolean hasTitle;
	boolean showingRows;
	boolean introFlag;
	String message;
	int defaultValue;
	int altValue;
	static int slideState;
	static int slideDir;
	static int slideFrom;
	static int slideTo;
	static int slideSpeed;
	static int slideX;
	static final int[] bandColors={11312814, 7757183, 2166312};
	private static String alphabet;
	static char[] nameChars;
	static int nameLength;
	static int nameSlot;
	static int blinkTicks;
	static int blinkOn;
	static int alphaIndex;
	private static long keyRepeatTicks;
	private static int keyRepeatDelay;
	boolean paused;
	
	public GameScreen(GameCanvas var_canvas) {
		savedValues=new int[14];
		state=0;
		selectedRecord=-1;
		labels=new String[10];
		values=new String[10];
		types=new int[10];
		optionIds=new int[10];
		paused=false;
		canvas=var_canvas;
		screenMode=0;
		this.initImages(true);
		this.setState(130);
		this.initNameEntry();
	}
	public void initImages(boolean var_reload) {
		slideState=0;
		if(!var_reload) {
			this.pauseAudio();
			this.loadImage(4);
			this.loadImage(3);
			this.loadImage(9);
			this.loadImage(8);
		}
	}
	public void releaseImages(boolean var_reload) {
		this.resumeAudio();
		images[9]=null;
		images[4]=null;
		images[3]=null;
		images[2]=null;
		images[8]=null;
		System.gc();
	}
	public void onKey(int var_keys) {
		this.updateSlide();
		switch(state) {
			case 16: {
				this.updateNameEntry(var_keys);
				break;
			}
			case 120: {
				int local_checkPrevLabel=0;
				if((canvas.keysPressed&135200)!=0) {
					selectedRecord=optionIds[cursor];
					this.saveProgress();
					this.setState(99);
					break;
				}
				if((canvas.keysPressed&262144)!=0) {
					if(altValue!=0) {
						canvas.setLabels(selectedRecord, 3);
						this.setState(altValue);
					}
					break;
				}
				int local_previousCursor=cursor;this.advance();
				if(local_previousCursor!=cursor) {
					int local_labelMode=altValue!=0?3:0;
					canvas.setLabels(optionIds[cursor], local_labelMode);
				}
				break;
			}
			case 130: {
				if(this.runScript()) {
					this.measureRows();
					selectedRecord=canvas.readLanguageSetting();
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
	int prevIndex(int var_idx) {
		if(var_idx>0) {
			return var_idx-1;
		}
		return count-1;
	}
	int nextIndex(int var_idx) {
		if(var_idx<count-1) {
			return var_idx+1;
		}
		return 0;
	}
	public void setState(int var_state) {
		int local_oldState=state;
		if(local_oldState<=13) {
			savedValues[local_oldState]=this.currentValue();
		}
		state=var_state;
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
				state=1;
			}
			case 1: {
				this.showLocalized(0, 1, 2, 0, 90);
				showingRows=true;
				returnState=1;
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
				if(returnState==1) {
					this.addLocalizedWith(49, 30, 0);
					this.setValueText(52+canvas.soundEnabled);
				}
				this.addLocalizedWith(50, 30, 1);
				this.setValueText(52+canvas.musicEnabled);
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
				for(int local_k=1;local_k<=canvas.bestScore;local_k++) {
					this.addLocalizedWith(63+local_k-1, 115, local_k);
				}
				this.restoreCursor();
				break;
			}
			case 15: {
				this.showLocalized(38, 0, 3, 0, 1);
				for(int local_k=0;local_k<8;local_k++) {
					this.addItem(canvas.highScoreNames[local_k], 0);
					values[local_k]=""+canvas.highScores[local_k];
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
			case 30: {
				int test_id=this.currentId();
				switch(test_id) {
					case 0: {
						canvas.soundEnabled^=1;
						canvas.audio.setMusicEnabled(canvas.soundEnabled!=0);
						if(canvas.soundEnabled!=0) {
							this.pauseAudio();
						}
						break;
					}
					case 1: {
						canvas.musicEnabled^=1;
						canvas.audio.setEffectsEnabled(canvas.musicEnabled!=0);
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
			case 120: {
				this.showMessage(null, 1, 0, 0, 0);
				for(int local_k=0;local_k<canvas.languageAvailable.length;local_k++) {
					if(canvas.languageAvailable[local_k]) {
						canvas.languageIndex=(byte)local_k;
						this.addLocalizedWith(6, 120, local_k);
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
	void changeState(int var_a) {
		this.setState(var_a);
	}
	int pollState() {
		int local_gs=this.advance();
		if(local_gs>=100) {
			return local_gs;
		}
		if(local_gs>0) {
			this.setState(local_gs);
		}
		return 0;
	}
	public void paint(Graphics var_g) {
		switch(screenMode) {
			case 1: {
				this.paintGame(var_g, false);
				break;
			}
			case 6: {
				this.paintScreen(var_g);
				break;
			}
			case 2: {
				this.paintOverlay(var_g);
				break;
			}
			case 7: {
				this.paintGame(var_g, true);
				break;
			}
		}
	}
	void paintGame(Graphics var_g, boolean var_menuMode) {
		var_g.setColor(0, 0, 0);
		this.paintBackground(var_g);
		this.drawIcon(var_g, 0, var_menuMode&&canvas.networked?8:0);
		if(var_menuMode) {
			var_g.setClip(0, 0, 120, 130);
			canvas.fonts[0].setPage(0);
			int local_lh=canvas.fonts[0].getLineHeight();
			canvas.fonts[0].drawString(var_g, canvas.getString(0), centerX, 0, 17);
			canvas.fonts[0].drawString(var_g, canvas.getString(1), centerX, local_lh, 17);
			int local_bottomY=130;
			if(canvas.networked) {
				local_bottomY-=8;
			}
			canvas.fonts[0].drawString(var_g, canvas.getString(2), centerX, local_bottomY-local_lh, 33);
			canvas.fonts[0].drawString(var_g, canvas.getString(3), centerX, local_bottomY, 33);
		}
	}
	void paintOverlay(Graphics var_g) {
		var_g.setColor(0, 0, 0);
		this.paintBackground(var_g);
		this.drawIcon(var_g, 1, 0);
	}
	void paintBackground(Graphics var_g) {
		int local_h=((Canvas)canvas).getHeight();
		int local_w=((Canvas)canvas).getWidth();
		if(local_h<=130&&local_w<=120) {
			var_g.setClip(0, 0, 120, 130);
			var_g.fillRect(0, 0, 120, 130);
		} else {
			var_g.setClip(0, 0, local_w, local_h);
			var_g.fillRect(0, 0, local_w, local_h);
		}
	}
	void drawIcon(Graphics var_g, int var_idx, int var_bottomPad) {
		if(images[var_idx]!=null) {
			var_g.drawImage(images[var_idx], 120-images[var_idx].getWidth()>>1, 130-var_bottomPad-images[var_idx].getHeight()>>1, 20);
		}
	}
	void layout() {
		scrollTick=-78;
		scrollStart=-83;
		scrollDist=90;
		listPad=8;
		listWidth=Math.min(104, 120-(listPad<<1));
		titleHeight=26;
		int local_gap=7;
		titleY=local_gap;
		listX=120-listWidth>>1;
		textY=titleY+titleHeight+local_gap;
		panelY=textY+8+local_gap;
		panelHeight=130-panelY-8-local_gap;
		noticeY=panelY+panelHeight-5-images[9].getHeight()-(-12);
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
		int local_inset=6;
		innerY=innerTop+local_inset;
		innerHeight=panelBottom-innerY-local_inset;
		rowTextWidth=listBodyWidth-2*local_inset;
	}
	void paintRedBackground(Graphics var_g) {
		var_g.setClip(0, 0, 120, 130);
		var_g.setColor(64, 0, 0);
		var_g.fillRect(0, 0, 120, 130);
	}
	void drawFrame(Graphics var_g, int var_x, int var_y, int var_w, int var_h) {
		this.drawCorner(var_g, 0, var_x-listPad, var_y-listPad);
		int local_horizSpan=var_w-10;
		int local_horizCount=(local_horizSpan+13-1)/13;
		int local_horizStep=(local_horizSpan+13)*256/(local_horizCount+1);
		int local_x=(var_x-listPad<<8)+127;
		for(int local_i=0;local_i<local_horizCount;local_i++) {
			local_x+=local_horizStep;
			this.drawCorner(var_g, 1, local_x>>8, var_y-listPad);
			this.drawCorner(var_g, 1, local_x>>8, var_y+var_h-5);
		}
		this.drawCorner(var_g, 2, var_x+var_w-5, var_y-listPad);
		int local_vertSpan=var_h-10;
		int local_vertCount=(local_vertSpan+13-1)/13;
		int local_vertStep=(local_vertSpan+13)*256/(local_vertCount+1);
		int local_y=(var_y-listPad<<8)+127;
		for(int local_k=0;local_k<local_vertCount;local_k++) {
			local_y+=local_vertStep;
			this.drawCorner(var_g, 4, var_x-listPad, local_y>>8);
			this.drawCorner(var_g, 4, var_x+var_w-5, local_y>>8);
		}
		this.drawCorner(var_g, 3, var_x-listPad, var_y+var_h-5);
		this.drawCorner(var_g, 5, var_x+var_w-5, var_y+var_h-5);
		var_g.setClip(0, 0, 120, 130);
	}
	void drawEdge(Graphics var_g, int var_x, int var_y, int var_w, int var_h) {
		int local_edgeInset=8;
		int local_edgeSpan=var_h-10;
		int local_edgeCount=(local_edgeSpan+13-1)/13;
		int local_edgeStep=(local_edgeSpan+13)*256/(local_edgeCount+1);
		int local_y=(var_y-local_edgeInset<<8)+127;
		for(int local_i=0;local_i<local_edgeCount;local_i++) {
			local_y+=local_edgeStep;
			this.drawCorner(var_g, 4, var_x-local_edgeInset, local_y>>8);
		}
		var_g.setClip(0, 0, 120, 130);
	}
	void drawCorner(Graphics var_g, int var_idx, int var_x, int var_y) {
		int local_src=var_idx*13;
		var_g.setClip(var_x, var_y, 13, 13);
		var_g.drawImage(images[3], var_x-local_src, var_y, 20);
	}
	void drawTile(Graphics var_g, int var_img, int var_src_x, int var_src_y, int var_src_w, int var_src_h, int var_x, int var_y) {
		var_g.setClip(var_x, var_y, var_src_w, var_src_h);
		var_g.drawImage(images[var_img], var_x-var_src_x, var_y-var_src_y, 20);
	}
	void paintPanels(Graphics var_g) {
		this.fillGradient(var_g, listX, titleY, listWidth, titleHeight, 0, 100);
		var_g.drawImage(images[4], iconX, iconY, 20);
		this.drawFrame(var_g, listX, titleY, listWidth, titleHeight);
		this.fillGradient(var_g, listX, panelY, listWidth, panelHeight, 100, 0);
		this.drawFrame(var_g, listX, panelY, listWidth, panelHeight);
		if(showingRows) {
			var_g.drawImage(images[9], listX-8, noticeY, 20);
			this.drawEdge(var_g, listX, panelY, listWidth, panelHeight);
		}
	}
	void fillGradient(Graphics var_g, int var_x, int var_y, int var_w, int var_h, int var_startVal, int var_endVal) {
		int local_step=(var_endVal-var_startVal)*256/var_h;
		int local_val=var_startVal<<8;
		for(int local_i=var_y;local_i<var_y+var_h;local_i++) {
			var_g.setColor(local_val>>8, 0, 0);
			var_g.fillRect(var_x, local_i, var_w, 1);
			local_val+=local_step;
		}
	}
	public void paintProgress(Graphics var_g, int var_val, int var_total) {
		var_g.setClip(0, 0, 120, 130);
		var_g.setColor(0);
		var_g.fillRect(0, 0, 120, 130);
		int local_barW=60;
		int local_barH=5;
		int local_fillW=0;
		if(var_val<0) {
			var_val=0;
		}
		if(var_val>0) {
			local_fillW=local_barW*var_val/var_total;
		}
		int local_barX=60-local_barW/2;
		int local_barY=panelBottom-local_barH*2;
		if(canvas.dialogId>0) {
			canvas.fonts[0].setPage(0);
			canvas.fonts[0].drawString(var_g, canvas.getString(canvas.dialogId), centerX, rowY, 3);
		}
		canvas.fonts[0].setPage(1);
		canvas.fonts[0].drawString(var_g, canvas.getString(7), centerX, local_barY-local_barH, 33);
		var_g.setColor(8323072);
		var_g.fillRect(local_barX, local_barY, local_barW, local_barH);
		var_g.setColor(16764672);
		var_g.fillRect(local_barX, local_barY, local_fillW, local_barH);
		var_g.setColor(16777215);
		var_g.drawRect(local_barX, local_barY, local_barW, local_barH);
	}
	public boolean runScript() {
		if(scriptPos>=script.length) {
			return true;
		}
		// opcodes: 1 switch screen mode, 2 load image, 3 create font, 4 load progress, 5 reset effects
		short local_data=script[scriptPos++];
		short local_screen=script[scriptPos++];
		switch(local_data) {
			case 1: {
				if(canvas.timer>0) {
					scriptPos-=2;
					return false;
				}
				screenMode=local_screen;
				switch(screenMode) {
					case 1: {
						canvas.timer=4500;
						System.gc();
						GameScreen2 local_gameScreen2=new GameScreen2(null);
						local_gameScreen2=null;
						System.gc();
						System.gc();
						break;
					}
					case 2: {
						images[0]=null;
						canvas.timer=2500;
						System.gc();
						TrackScene local_trackScene=new TrackScene(null);
						local_trackScene=null;
						System.gc();
						System.gc();
						break;
					}
					case 6: {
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
				this.loadImage(local_screen);
				break;
			}
			case 3: {
				canvas.fonts[local_screen]=new BitmapFont(fontNames[local_screen], colorPalette[local_screen]);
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
	void loadImage(int var_idx) {
		String local_path="/"+imageNames[var_idx]+".png";
		try {
			images[var_idx]=Image.createImage(local_path);
		}
		catch(Exception local_e) {
			images[var_idx]=null;
		}
	}
	public void showLocalized(int var_messageId, int var_x, int var_y, int var_defaultValue, int var_altValue) {
		this.showMessage(var_messageId>0?canvas.getString(var_messageId):null, var_x, var_y, var_defaultValue, var_altValue);
	}
	public void showMessage(String var_message, int var_softKeyA, int var_softKeyB, int var_defaultValue, int var_altValue) {
		this.reset();
		message=var_message;
		hasTitle=var_message!=null;
		defaultValue=var_defaultValue;
		altValue=var_altValue;
		scrollDelay=0;
		infoX=20;
		infoY=65;
		canvas.updateLabels(var_softKeyA, var_softKeyB);
	}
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
		for(int local_i=0;local_i<10;local_i++) {
			labels[local_i]=null;
			values[local_i]=null;
			types[local_i]=0;
		}
		canvas.clearWrapped();
		System.gc();
	}
	public void addLocalized(int var_id, int var_targetState) {
		this.addItemWithId(canvas.getString(var_id), var_targetState, 0);
	}
	public void addLocalizedWith(int var_id, int var_targetState, int var_arg) {
		this.addItemWithId(canvas.getString(var_id), var_targetState, var_arg);
	}
	public void addItem(String var_label, int var_targetState) {
		this.addItemWithId(var_label, var_targetState, 0);
	}
	public void addItemWithId(String var_label, int var_targetState, int var_optionId) {
		if(count<10) {
			labels[count]=var_label;
			types[count]=var_targetState;
			optionIds[count]=var_optionId;
			count++;
		}
	}
	public void setValueText(int var_id) {
		int local_idx=count-1;
		values[local_idx]=canvas.getString(var_id);
	}
	public void showLocalizedHint(int var_id) {
		if(count>0) {
			return;
		}
		canvas.wrapText(canvas.getString(var_id), 0, rowTextWidth-3);
	}
	public void showHint(String var_hint) {
		if(count>0) {
			return;
		}
		canvas.wrapText(var_hint, 0, rowTextWidth-3);
	}
	public void updateLayout() {
		listY=rowY;
		scrollY=centerX;
		int local_totalSpan=panelSpan;
		int local_areaTop=panelTop;
		int local_startY;
		int local_spaceHeight;
		int local_visible;
		int local_itemHeight;
		if(count>0) {
			local_startY=innerY;
			local_spaceHeight=innerHeight;
			visibleRows=innerHeight/rowHeight;
			local_visible=Math.min(count, visibleRows);
			local_itemHeight=rowHeight;
			overflowRows=count>visibleRows;
		} else {
			local_startY=innerY;
			local_spaceHeight=innerHeight;
			visibleItems=innerHeight/itemRowCount;
			local_visible=Math.min(canvas.wrappedLines.size(), visibleItems);
			local_itemHeight=itemRowCount;
			overflowItems=canvas.wrappedLines.size()>visibleItems;
		}
		int local_freeHeight=local_spaceHeight-local_visible*local_itemHeight;
		rowGap=Math.min(local_freeHeight/(local_visible+1), (local_itemHeight+1)/2);
		leftPad=(local_freeHeight-rowGap*(local_visible-1))/2;
		listY=local_startY+leftPad;
		scrollFlags=0;
		while(cursor>scrollIndex+visibleRows-1) {
			scrollIndex++;
		}
	}
	public int computeResult() {
		int local_result=0;
		switch(canvas.leftSoftKey) {
			case 1:
			case 6:
			case 7:
			case 11: {
				if((canvas.keysPressed&135200)!=0) {
					if(cursor>=0) {
						local_result=types[cursor];
					}
					if(local_result<=0) {
						local_result=defaultValue;
					}
				}
				break;
			}
			default: {
				if((canvas.keysPressed&131072)!=0) {
					local_result=defaultValue;
				}
				break;
			}
		}
		switch(canvas.rightSoftKey) {
			case 3:
			case 12: {
				if((canvas.keysPressed&786432)!=0) {
					local_result=altValue;
				}
				break;
			}
			default: {
				if((canvas.keysPressed&262144)!=0) {
					local_result=altValue;
				}
				break;
			}
		}
		if(local_result!=0) {
			GameCanvas var_source=canvas;
			canvas.audio.playEffect(15);
		}
		return local_result;
	}
	public int currentValue() {
		int local_value=types[cursor];
		if(local_value==30) {
			local_value=optionIds[cursor];
		}
		return local_value;
	}
	public int currentId() {
		return optionIds[cursor];
	}
	public void selectById(int var_id) {
		cursor=0;
		for(int local_i=0;local_i<count;local_i++) {
			if(types[local_i]==var_id||types[local_i]==30&&optionIds[local_i]==var_id) {
				cursor=local_i;
				break;
			}
		}
	}
	public int advance() {
		scrollFlags=0;
		int local_next=showingRows?(canvas.keysPressed&16448)!=0?1:0:(canvas.keysPressed&33024)!=0?1:0;
		int local_prev=showingRows?(canvas.keysPressed&65552)!=0?1:0:(canvas.keysPressed&8196)!=0?1:0;
		if(count>0) {
			if(cursor>=0) {
				int local_moved=0;
				if(local_next!=0) {
					if(cursor<count-1) {
						cursor++;
						while(cursor>scrollIndex+visibleRows-1) {
							scrollIndex++;
						}
					} else {
						cursor=0;
						scrollIndex=0;
					}
					local_moved=1;
					if(showingRows) {
						this.startSlide(11);
					}
				}
				if(local_prev!=0) {
					if(cursor>0) {
						cursor--;
						while(cursor<scrollIndex) {
							scrollIndex--;
						}
					} else {
						cursor=count-1;
						scrollIndex=count-visibleRows;
						if(scrollIndex<0) {
							scrollIndex=0;
						}
					}
					local_moved=1;
					if(showingRows) {
						this.startSlide(10);
					}
				}
				if(local_moved!=0) {
					GameCanvas var_source=canvas;
					canvas.audio.playEffect(16);
				}
				if(cursor>0) {
					scrollFlags|=1;
				}
				if(cursor<count-1) {
					scrollFlags|=2;
				}
			} else {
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
	void startSlide(int var_dir) {
		slideDir=var_dir;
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
		int local_delta=canvas.frameDelta;
		this.tickScroll();
		if(slideState>0) {
			slideState+=local_delta;
			slideX=canvas.interpolate(slideFrom, slideTo, slideState, 200, slideSpeed);
			if(slideState>200) {
				this.startSlide(1);
			}
		}
	}
	public void tickScroll() {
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
	void handlePendingState() {
		if(slideDir==1) {
			slideDir=0;
		}
		if(slideDir==0) {
			if(pendingState!=0) {
				this.setState(pendingState);
				pendingState=0;
			} else {
				int local_next=this.advance();
				if(local_next>0) {
					pendingState=local_next;
				}
			}
		}
	}
	int updateNameEntry(int var_a) {
		keyRepeatTicks+=var_a;
		blinkTicks+=var_a;
		if(blinkTicks>=150) {
			blinkTicks=0;
			blinkOn^=1;
		}
		int local_charIndex=nameLength-1;
		if(keyRepeatTicks>=keyRepeatDelay) {
			if((canvas.keysDown&33024)!=0) {
				if(alphaIndex==0) {
					alphaIndex=alphabet.length()-1;
				} else {
					alphaIndex--;
				}
				nameChars[local_charIndex]=alphabet.charAt(alphaIndex);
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
				nameChars[local_charIndex]=alphabet.charAt(alphaIndex);
				keyRepeatTicks=0;
				if(keyRepeatDelay>80) {
					keyRepeatDelay-=10;
				}
			} else {
				keyRepeatTicks=200;
				keyRepeatDelay=200;
			}
		}
		if((canvas.keysPressed&589840)!=0&&local_charIndex>0) {
			nameChars[local_charIndex]=0;
			local_charIndex--;
			nameLength--;
			alphaIndex=alphabet.indexOf(nameChars[local_charIndex]);
			if(alphaIndex<0) {
				alphaIndex=0;
			}
		} else if((canvas.keysPressed&16448)!=0&&local_charIndex<5) {
			local_charIndex++;
			nameLength++;
			if(nameChars[local_charIndex]==0) {
				nameChars[local_charIndex]=alphabet.charAt(alphaIndex);
			} else {
				alphaIndex=alphabet.indexOf(nameChars[local_charIndex]);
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
	void paintNameEntry(Graphics var_g, boolean var_theme2) {
		var_g.setClip(0, 0, 120, 130);
		int local_y=innerY;
		int local_bottomLimit=local_y+innerHeight;
		canvas.fonts[0].setPage(1);
		canvas.fonts[0].drawString(var_g, ""+canvas.highScores[nameSlot], centerX, local_y, 17);
		local_y+=rowHeight;
		canvas.fonts[0].setPage(1);
		for(int local_i=canvas.wrappedLines.size()-1;local_i>=0;local_i--) {
			canvas.fonts[0].drawString(var_g, (String)canvas.wrappedLines.elementAt(local_i), centerX, local_bottomLimit, 33);
			local_bottomLimit-=itemRowCount;
		}
		int local_x=30;
		int local_rowY=local_bottomLimit+local_y>>1;
		int local_step=0;
		for(int local_i=0;local_i<6;local_i++) {
			int local_themeOffset=0;
			char local_ch=95;
			if(local_i<nameLength) {
				local_ch=nameChars[local_i];
				if(local_i==nameLength-1&&blinkOn>0) {
					local_themeOffset=3;
				}
			}
			canvas.fonts[0].setPage(local_themeOffset);
			canvas.fonts[0].drawChar(var_g, local_ch, local_x, local_rowY, 3);
			local_x+=12;
		}
		var_g.setClip(0, 0, 120, 130);
	}
	void paintHeader(Graphics var_g, int var_rowCount, int var_startY) {
		int local_x=bodyX+(var_rowCount-centerX);
		int local_y=innerTop;
		int local_h=panelBottom-innerTop;
		int local_w=listBodyWidth;
		int local_bandCount=bandColors.length;
		this.fillGradient(var_g, local_x, local_y, local_w, local_h, 86, 32);
		for(int local_i=0;local_i<local_bandCount;local_i++) {
			var_g.setColor(bandColors[local_i]);
			var_g.fillRect(local_x+local_i, local_y+local_i, local_w-(local_i<<1)-1, 1);
			var_g.fillRect(local_x+local_i, local_y+local_i, 1, local_h-(local_i<<1)-1);
			var_g.fillRect(local_x+local_w-local_bandCount+local_i, local_y+local_bandCount-1-local_i, 1, local_h-(local_bandCount-1-local_i<<1));
			var_g.fillRect(local_x+local_bandCount-1-local_i, local_y+local_h-local_bandCount+local_i, local_w-(local_bandCount-1-local_i<<1), 1);
		}
	}
	void paintScrollbar(Graphics var_g, int var_rowCount, int var_startY) {
		int local_x=bodyX+(var_rowCount-centerX);
		int local_y=innerTop;
		int local_h=panelBottom-innerTop;
		int local_w=listBodyWidth;
		int local_bandCount=bandColors.length;
		if(overflowItems||overflowRows) {
			var_g.drawImage(images[5], local_x+local_w-6, local_y-1, 20);
			var_g.drawImage(images[6], local_x+local_w-6, panelBottom-3-1-1, 20);
			int local_range;
			if(overflowItems) {
				local_range=canvas.wrappedLines.size()-visibleItems;
			} else {
				local_range=count-visibleRows;
			}
			int local_thumbY=scrollIndex*(innerHeight-12)/local_range;
			var_g.drawImage(images[7], local_x+local_w-6, innerY+local_thumbY, 20);
		}
	}
	void paintMessage(Graphics var_g) {
		this.drawShadowText(var_g, message, centerX, textY, 0);
	}
	void drawShadowText(Graphics var_g, String var_str, int var_x, int var_y, int var_pagePrimary) {
		canvas.fonts[0].setPage(4);
		canvas.fonts[0].drawString(var_g, var_str, var_x+1, var_y+7+1, 65);
		canvas.fonts[0].setPage(var_pagePrimary);
		canvas.fonts[0].drawString(var_g, var_str, var_x, var_y+7, 65);
	}
	void paintSelection(Graphics var_g) {
		int local_baseX=centerX;
		int local_prev=this.prevIndex(cursor);
		int local_next=this.nextIndex(cursor);
		var_g.setClip(listX-1, 0, listWidth+2, 130);
		if(slideState>0) {
			local_baseX=slideX;
			if(slideDir==11) {
				this.drawShadowText(var_g, labels[local_prev], local_baseX-scrollDist, textY, 3);
			} else if(slideDir==10) {
				this.drawShadowText(var_g, labels[local_next], local_baseX+scrollDist, textY, 3);
			}
		}
		this.drawShadowText(var_g, labels[cursor], local_baseX, textY, 0);
		var_g.setClip(0, 0, 120, 130);
		int local_highlightHalfW=listWidth/2;
		this.drawTile(var_g, 8, 0, 0, 7, 12, centerX-local_highlightHalfW-7, textY-2);
		this.drawTile(var_g, 8, 7, 0, 7, 12, centerX+local_highlightHalfW, textY-2);
		var_g.setClip(0, 0, 120, 130);
	}
	void paintList(Graphics var_g) {
		if(count<=0) {
			return;
		}
		int local_y=listY;
		this.paintHeader(var_g, centerX, local_y);
		for(int local_i=scrollIndex;local_i<scrollIndex+visibleRows&&local_i<count;local_i++) {
			int local_textX=centerX;
			int local_leftBound=(120-listBodyWidth>>1)+3;
			int local_rightBound=(120+listBodyWidth>>1)-3;
			int local_rowTop=local_y;
			if(local_i==cursor) {
				var_g.setColor(10493984);
				var_g.fillRect(local_leftBound, local_rowTop, local_rightBound-local_leftBound, rowHeight);
				canvas.fonts[0].setPage(2);
			} else {
				canvas.fonts[0].setPage(1);
			}
			if(values[local_i]==null) {
				canvas.fonts[0].drawString(var_g, labels[local_i], local_textX, local_rowTop+8, 65);
			} else {
				canvas.fonts[0].drawString(var_g, labels[local_i], local_leftBound+3, local_rowTop+8, 68);
				canvas.fonts[0].drawString(var_g, values[local_i], local_rightBound-3-1, local_rowTop+8, 72);
			}
			local_y+=rowHeight+rowGap;
		}
		this.paintScrollbar(var_g, centerX, listY);
	}
	void paintTextList(Graphics var_g) {
		int local_yTextMenu=listY;
		int local_x=centerX;
		local_x--;
		if(!canvas.wrappedLines.isEmpty()) {
			this.paintHeader(var_g, centerX, listY);
			canvas.fonts[0].setPage(1);
			for(int local_i=scrollIndex;local_i<scrollIndex+visibleItems&&local_i<canvas.wrappedLines.size();local_i++) {
				canvas.fonts[0].drawString(var_g, (String)canvas.wrappedLines.elementAt(local_i), local_x, local_yTextMenu+9, 65);
				local_yTextMenu+=itemRowCount+rowGap;
			}
			this.paintScrollbar(var_g, centerX, listY);
		}
	}
	public void paintSimple(Graphics var_g) {
		var_g.setClip(0, 0, 120, 130);
		var_g.setColor(0);
		var_g.fillRect(0, 0, 120, 130);
		if(hasTitle) {
			this.paintMessage(var_g);
		}
		if(count<=0) {
			this.paintTextList(var_g);
			return;
		}
		this.paintList(var_g);
	}
	public void paintScreen(Graphics var_g) {
		this.paintRedBackground(var_g);
		this.paintPanels(var_g);
		if(showingRows) {
			this.paintSelection(var_g);
		} else {
			if(hasTitle) {
				this.paintMessage(var_g);
			}
			if(state==16) {
				this.paintHeader(var_g, centerX, listY);
				this.paintNameEntry(var_g, false);
				this.paintScrollbar(var_g, centerX, listY);
			} else {
				this.paintList(var_g);
				this.paintTextList(var_g);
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
	void startNameEntry(int var_rank) {
		nameSlot=var_rank;
		blinkTicks=0;
		blinkOn=1;
		keyRepeatTicks=200;
		keyRepeatDelay=200;
	}
	void loadProgress() {
		RecordStore local_rs=null;
		ByteArrayInputStream local_bais=null;
		try {
			local_rs=RecordStore.openRecordStore("jarbasename-0", true);
			if(local_rs.getNumRecords()==0) {
				return;
			}
			byte[] local_data=local_rs.getRecord(1);
			local_bais=new ByteArrayInputStream(local_data);
			DataInputStream local_dis=new DataInputStream(local_bais);
			if(local_dis.readInt()!=191006) {
				return;
			}
			// stored language selection is not used here
			local_dis.readInt();
			canvas.soundEnabled=local_dis.readInt();
			canvas.musicEnabled=local_dis.readInt();
			canvas.vibrateEnabled=local_dis.readInt();
			canvas.difficulty=local_dis.readInt();
			canvas.nextLevel=local_dis.readInt();
			canvas.bestScore=local_dis.readInt();
			local_dis.read(canvas.flags, 0, 16);
			for(int local_slotIndex=0;local_slotIndex<8;local_slotIndex++) {
				int local_nameLen=local_dis.readInt();
				char[] local_name=new char[local_nameLen];
				for(int local_pos=0;local_pos<6;local_pos++) {
					char local_ch=local_dis.readChar();
					if(local_pos<local_nameLen) {
						local_name[local_pos]=local_ch;
					}
				}
				canvas.highScoreNames[local_slotIndex]=new String(local_name);
				canvas.highScores[local_slotIndex]=local_dis.readInt();
			}
			canvas.audio.setEffectsEnabled(canvas.musicEnabled!=0);
			canvas.audio.setMusicEnabled(canvas.soundEnabled!=0);
		}
		catch(Exception local_e) {}
		finally {
			try {local_rs.closeRecordStore();} catch(Exception local_e) {}
		}
		}
	void saveProgress() {
		RecordStore local_rs=null;
		try {
			local_rs=RecordStore.openRecordStore("jarbasename-0", true);
			ByteArrayOutputStream local_baos=new ByteArrayOutputStream();
			DataOutputStream local_dos=new DataOutputStream(local_baos);
			// record layout: magic, language, settings, flags, then 8 high-score entries (length, 6 chars, score)
			local_dos.writeInt(191006);
			local_dos.writeInt(selectedRecord);
			local_dos.writeInt(canvas.soundEnabled);
			local_dos.writeInt(canvas.musicEnabled);
			local_dos.writeInt(canvas.vibrateEnabled);
			local_dos.writeInt(canvas.difficulty);
			local_dos.writeInt(canvas.nextLevel);
			local_dos.writeInt(canvas.bestScore);
			local_dos.write(canvas.flags, 0, 16);
			char[] local_nameBuf=new char[6];
			for(int local_i=0;local_i<8;local_i++) {
				int local_nameLen=Math.min(canvas.highScoreNames[local_i].length(), 6);
				canvas.highScoreNames[local_i].getChars(0, local_nameLen, local_nameBuf, 0);
				local_dos.writeInt(local_nameLen);
				for(int local_j=0;local_j<6;local_j++) {
					local_dos.writeChar(local_nameBuf[local_j]);
				}
				local_dos.writeInt(canvas.highScores[local_i]);
			}
			local_dos.close();
			byte[] local_data=local_baos.toByteArray();
			if(local_rs.getNumRecords()>0) {
				local_rs.setRecord(1, local_data, 0, local_data.length);
			} else {
				local_rs.addRecord(local_data, 0, local_data.length);
			}
		}
		catch(Exception local_e) {}
		finally {
			try {local_rs.closeRecordStore();} catch(Exception local_e) {}
		}
		}
	public void measureRows() {
		listY=0;
		scrollY=centerX;
		rowHeight=canvas.fonts[0].getLineHeight();
		itemRowCount=canvas.fonts[0].getLineHeight();
	}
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
