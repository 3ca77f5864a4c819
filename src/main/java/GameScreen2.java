/*
 * Runs one race of a pseudo-3D driving and shooting game. init fixes the stage and difficulty,
 * builds the trig and perspective tables and creates the shared TrackScene. updateLoading loads
 * the images on its first tick, and resetLevel puts the player, the rivals and all counters into
 * their starting state. Each paint call then advances one frame in a fixed order: player speed,
 * steering and weapons, then sky, camera and road, then hazard spawns driven by the song, then
 * entity update, sort and render through world, then particles, queued sound and the HUD. The HUD
 * also drains the score clock and runs the end-of-race phases. Much state sits in static fields
 * (canvas, world, phase, popups, particle slots, trig tables), and init must run before
 * updateLoading because loadImage writes into world's frame-size arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the state of one race screen. GameData and Data supply the shared constant tables (songs,
 * hazard waves, HUD frame rectangles) that the methods index by stage and frame.
 */
public class GameScreen2 implements GameData, Data {
   public static GameCanvas canvas;
   public static TrackScene world;
   /**
    * sinTable and cosTable cover 0 to 359 whole degrees and are filled by initTables from one
    * quarter-wave table. The speedometer needle divides their values by 852 to get its pixel
    * length.
    */
   static short[] sinTable = new short[360];
   static short[] cosTable = new short[360];
   public static boolean infiniteAmmo = false;
   /**
    * Four particle slots of four ints each: life, x, y, kind. A life of zero marks a free slot.
    * spawnParticle sets life to 4, and drawParticles steps it 4, 8, 12 and then wraps it to 0 with
    * the mask, so each particle is drawn for three frames.
    */
   static int[] effectSlots = new int[16];
   /**
    * Popup slot arrays indexed in parallel. showPopup fills only slots 0 to 3, drawPopups walks
    * all eight, and a slot is free while popupActive is 0.
    */
   static int[] popupActive = new int[8];
   static int[] popupTimer = new int[8];
   static int[] popupX = new int[8];
   static int[] popupY = new int[8];
   static String[] popupText = new String[8];
   /**
    * Race phase. It is 0 while driving, and changeState sets other values; drawHud counts
    * phaseTimer down and picks the next step from this value. Score drain, sound dispatch and
    * player control only run while it is 0.
    */
   static int phase = 0;
   static int sessionCounter = 0;
   static int phaseTimer = 0;
   static int phaseProgress = 0;
   static int slotCount = 4;
   static int stage = 1;
   static int difficulty = 1;
   static boolean demoMode = false;
   static int tickCount; // loading progress counter
   static Random random = new Random();
   /**
    * Timestamp taken once at the start of each paint, so that ammo reload checks in updatePlayer
    * and drawHud compare against the same instant.
    */
   private static long nowMillis = 0L;
   /**
    * Consumed by updatePlayer only while a target is locked (followState 9): it adds charge to
    * world.bannerSpan and is then zeroed.
    */
   static int missileCharge = 0;
   /**
    * Fixed point with 8 fractional bits; the HUD shows score >> 8. It doubles as the race clock:
    * drawHud subtracts 16 each driving frame, and reaching 0 calls changeState(3). drawSky also
    * derives sky brightness from it.
    */
   int score = 0;
   int scoreFlash = 0;
   boolean nightMode = false;
   int variant = 0;
   int checkpointPos = 0;
   int segmentIndex = 1;
   int weaponMode = 1;
   int fireDelay = 0;
   int chargeTimer = 0;
   int chargeState = 0;
   int hitFlash = 0;
   int shakeOffset = 0;
   int hitCounter = 0;
   int scrollDistance = 0;
   int killCount = 0;
   int killGoal = 5;
   int boostMeter = 0;
   int bonusCountdown = 0;
   int bonusValue = 0;
   int weaponType = 0;
   int comboLevel = 0;
   int comboStep = 0;
   int comboDamage = 0;
   int bulletCount = 0;
   int lastSpawnZ = 0;
   int zoneTop = 0;
   int zoneBottom = 0;
   int laneTarget = 0;
   int lastLane = 0;
   int screenY = 0;
   int startZ = 0;
   int cycleIndex = 0;
   int idleTimer = 0;
   /**
    * Rows of lateral positions for night-mode hazard rows. cycleIndex walks them and wraps back to
    * 1, so the first five-lane row is used only once per setSong.
    */
   int[][] patternSets;
   int[][] defaultPatterns = {{-400, -200, 0, 200, 400}, {-200, 0, 200}, {-200, 200}, {0}, {-200}, {200}};
   public static int animTimer = 0;
   int tiltOffset = 0;
   /**
    * Inset of the road edge from the left of the 384-unit virtual view, per scanline counted up
    * from the horizon. At index 0 the road is 384 - 2*178 = 28 units wide, and larger indices give
    * smaller insets and a wider road nearer the bottom.
    */
   int[] perspectiveTable = new int[]{178, 176, 175, 172, 170, 169, 166, 164, 162, 160, 158, 156, 155, 152, 150, 149, 146, 144, 143, 140, 138, 137, 134, 132, 131, 128, 126, 125, 122, 120, 118, 116, 114, 112, 111, 108, 106, 105, 102, 100, 99, 96, 94, 93, 90, 88, 87, 84, 82, 81, 78, 76, 75, 73, 70, 68, 67, 64, 62, 61, 58, 56, 55, 52, 50, 49, 46, 44, 43, 40, 38, 37, 34, 32, 31, 29, 26, 25, 23, 20, 18, 17, 14, 12, 11, 8, 6, 5, 2, 0};
   /**
    * The road is laid out in a virtual width of 384 on a 120-pixel screen. initTables sets
    * lineBase to -(384 - 120) / 2 = -132 so that the middle of the virtual view lands on the
    * screen.
    */
   int viewWidth = 384;
   int halfWidth = 192;
   int[] laneMask = new int[]{1, 1, 1, 0, 1, 1, 1, 1};
   int[] laneOffsets = new int[120];
   int[] scanlineOffsets = new int[480];
   /**
    * Distance between stripe boundaries in 8.8 depth units (10240 >> 8 = 40).
    */
   int scrollStep = 10240;
   /**
    * Depth of each stripe boundary, spaced by scrollStep. drawTrack adds the player speed every
    * frame and pulls them all back by scrollStep whenever layerTimer passes it, so the values stay
    * bounded while the stripes appear to scroll without end.
    */
   int[] sectionStarts = new int[]{0, 10240, 20480, 30720, 40960, 51200, 61440, 71680, 81920, 92160, 102400, 112640};
   /**
    * Stripe widths per section, rescaled by 120/176 in initTables: 1 becomes 0, 2 becomes 1, 3
    * becomes 2, 4 becomes 2, 5 becomes 3 and 6 becomes 4 pixels. The last entries belong to the
    * nearest rows.
    */
   int[] sectionLengths = new int[]{1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6};
   int[] perspectiveTab;
   int tempCloud = 0;
   int layerTimer = 0;
   int stripeFlip = 0;
   int lastSteer = 0;
   int cloudTarget = 0;
   int bgScroll = 0;
   int steerSpeed = 0;
   int smoothSteer = 0;
   int lastBgTime = 0;
   int pendingBeat = 0;
   int pendingRest = 0;
   int horizonY = 130;
   int groundY;
   int[] lineOffsets = new int[120];
   int[] lineDepth = new int[120];
   int bgY = -20;
   /**
    * Three RGB components per stage, read at (stage - 1) * 3 and scaled by brightness in drawSky.
    */
   int[] skyColors = new int[]{192, 80, 144, 210, 105, 210, 165, 61, 214, 155, 0, 0, 239, 62, 20, 192, 80, 144};
   int[] starPositions = new int[64];
   int frameSkip = 0;
   int lastFrame = 0;
   int lineBase = 0;
   int nextEventTime = 0;
   int eventOffset = 0;
   int scaleFactor = 4096;
   int sweepPhase = 0;
   int sweepCount = 0;
   int pendingEffect = -1;
   int fadeStep = 0;
   int fadeLevel = 0;
   int nextEventTime2 = 0;
   int burstCount = 0;
   /**
    * Per-difficulty horizon correction. updateCamera adds horizonBase minus this value, so
    * difficulty 1 (70) adds nothing. drawSky also uses it as the lowest bgY allowed while
    * world.countdown is 2.
    */
   int[] horizonOffsets = new int[]{0, 70, 70, 70, 70, 70, 70};
   int horizonBase = 70;
   int spawnTick = 0;
   int spawnDelay = 0;
   int groundHeight = 90;
   int bannerOffset = 30;
   /**
    * Row index (used with perspectiveTab) of the nearest point on the road. Finish-line and
    * night-zone positions are measured back from it in depth units >> 8.
    */
   int bottomLine = 442;
   int coastLine = 470;
   int lineGap = 6;
   int tiltPhase = 0;
   int tiltCount = 0;
   int[] skyGradientA = new int[]{4210752, 3158064};
   int[] skyGradientB = new int[]{4210752, 6316128};
   int[] stripeColors = new int[]{64, 96};
   int[] groundColorsA = new int[]{526344, 526344, 395276, 395276, 1049600};
   int[] groundColorsB = new int[]{526344, 526344, 395276, 395276, 1049600};
   int[] bossColors = new int[]{16777215, 0, 12636384, 12636384, 12624000};
   int stripeWidth;
   /**
    * Starting score per stage in fixed point: 76800 shows as 300, 38400 as 150 and 12800 as 50. At
    * 16 per frame, 300 displayed units last 4800 frames.
    */
   int[] levelStartScore = new int[]{0, 76800, 76800, 76800, 76800, 38400, 12800};
   /**
    * Pairs of (note, repeat count). A note of 255 is a jump: its second value is the song position
    * to continue from.
    */
   short[] song;
   int[] pitchOffsets = new int[]{0, -10, -10, -10, 0, 0, 0};
   int songPos = 0;
   int noteRemaining = 1;
   int noteTimer = 0;
   int currentNote = 0;
   int songCounter = 0;
   /**
    * Kills needed per stage, read at stage - 1 by setSong.
    */
   int[] killGoals = new int[]{5, 8, 12, 5, 5, 5};
   private int topSpeed = 5900;
   int accelStep = 0;
   int brakeStep = 0;
   int steerStep = 0;
   int forwardSpeed = 0;
   int steerDecay = 0;
   int maxSteer = 5120;
   int maxAngle = 450;
   /**
    * Gear boundaries on world.speed[0]. updatePlayer overwrites entries 6 and 7 each frame with
    * the current top speed, which rises by 1000 during nitro.
    */
   int[] speedThresholds = new int[]{0, 1000, 2000, 3000, 4000, 5000, topSpeed, topSpeed};
   int speedSmoothed = 0;
   int speedLevel = 0;
   /**
    * Per-stage values copied into maxAngle by resetGame, which then clamps the player's lateral
    * position to plus or minus that value.
    */
   int[] levelTimeLimits = new int[]{0, 450, 850, 450, 450, 450, 450};
   int[] levelRewards = new int[]{11, 22, 28, 11, 11, 22, 28};
   int popupCount = 0;
   int bannerX = 0;
   int bannerY = 0;
   int[] scoreHistory = new int[8];
   String label = "";
   int intermissionCount = 0;
   int bannerScroll = 0;
   int[] bannerColors = new int[]{15769600, 14716928, 13664256, 14716928};
   /**
    * Wall-clock time (ms) at which the next round reloads, and the delay that produced it.
    */
   long nextAmmoTime = 0L;
   long ammoDelay = 0L;
   int ammo = 0;
   /**
    * Reload delay in ms, indexed by the ammo count after firing or reloading: 2000 when empty,
    * 1000 for 1 to 3, and 0 when full.
    */
   int[] ammoReloadTimes = new int[]{2000, 1000, 1000, 1000, 0};
   int flashTimer = 0;
   /**
    * Three result rows shown by drawResults. resultPending holds what is still to be counted up
    * into resultScores.
    */
   int[] resultScores = new int[3];
   int[] resultPending = new int[3];
   /**
    * Number of scoring bumps from checkCollision; worth 50 points each on the results screen.
    */
   int enemyBumps;
   int resultDelay = 50;
   int resultStage = 0;
   int damageTotal = 0;
   /**
    * 1 is raised to 2 at the next paint and reset to 0 only after a full update frame, so drawHud
    * skips the score drain on that frame.
    */
   public static int paused = 0;
   int sfxCount = 0;
   int sfxTimer = 0;
   int queuedSfx = 0;
   int sfxPriority = 1;
   int pendingSfx = -1;

   /**
    * Stores the owner in the static canvas field, which every instance shares.
    */
   public GameScreen2(GameCanvas owner) {
      canvas = owner;
   }

   /**
    * menuScreen state 115 marks a demo run, which blocks the resume-from-flags path in resetGame.
    * Stage and difficulty both take the level, and initTables runs before TrackScene is built. The
    * return value is always 4.
    */
   public int init(int level) {
      demoMode = false;
      if (GameCanvas.menuScreen.state == 115) {
         demoMode = true;
      }

      stage = level;
      difficulty = level;
      this.initTables();
      world = new TrackScene(this);
      tickCount = 0;
      return 4;
   }

   /**
    * Loads the four images only on the call where tickCount is 0; any failure is swallowed and the
    * sprite slot stays as it was. The return value counts calls: 1, 2, 3 and so on.
    */
   public int updateLoading() {
      try {
         if (tickCount == 0) {
            this.loadImage(0, "player");
            this.loadImage(1, "hud");
            this.loadImage(3, "bg01");
            this.loadImage(5, "weapons");
         }
      } catch (Exception e) {
      }

      return ++tickCount;
   }

   public void clearSprites() {
      for (int index = 0; index < TrackScene.sprites.length; ++index) {
         TrackScene.sprites[index] = null;
      }

   }

   /**
    * Resets labels, then race state via resetGame, then the random curve timers.
    */
   public void resetLevel() {
      canvas.updateLabels(0, 8);
      this.resetGame();
      this.resetTimers();
   }

   public void handleInput(int key) {
   }

   /**
    * Order matters here. updatePlayer sets speed, tiltOffset and cloudTarget. drawSky sets bgY,
    * which updateCamera needs for horizonY and which drawTrack uses after it. Entities must be
    * updated before sorting and rendering. processEvents plays the sound queued by the earlier
    * steps, and drawHud may change phase last.
    */
   public void paint(Graphics g) {
      nowMillis = System.currentTimeMillis();
      if (paused == 1) {
         paused = 2;
      }

      // While the canvas is paused nothing advances. Playing effects are stopped once, and
      // queuedSfx is zeroed so they are not stopped again.
      if (canvas.paused) {
         paused = 2;
         if (this.queuedSfx > 0) {
            GameCanvas.audio.stopAllEffects();
            this.queuedSfx = 0;
            this.sfxTimer = 0;
         }
      } else {
         this.updatePlayer();
         this.drawSky(g);
         this.updateCamera(g);
         this.playSong();
         world.updateEntities(g);
         world.updateDuel();
         world.sortByDepth();
         world.renderEntities(g, false);
         this.drawParticles(g);
         this.processEvents();
         this.drawHud(g);
         paused = 0;
         ++animTimer;
      }
   }

   private void loadImage(int index, String name) {
      try {
         TrackScene.sprites[index] = Image.createImage("/" + name + ".png");
         world.frameX[index] = TrackScene.sprites[index].getWidth();
         world.frameY[index] = TrackScene.sprites[index].getHeight();
      } catch (Exception e) {
      }

   }

   public void drawSky(Graphics g) {
      // The sky gradient fills from top up to row -4 in 4-pixel bands. span is the divisor used to
      // spread the fade over those rows.
      int top = this.horizonY - 4 + this.bannerOffset;
      int span = top;
      // Brightness runs from 5120 to 25600, that is 20% to 100%. With score 76800 it would be 0,
      // so it clamps to 5120. With score 0 it is 25600, so the sky brightens as the score clock
      // runs down.
      int brightness = 25600 - this.score / 3;
      // The background image sits so its bottom lies groundHeight above row 130, and it is lifted
      // further by world.startOffset in whole units.
      this.bgY = 130 - this.groundHeight - world.frameY[3] - (world.startOffset >> 8);
      if (world.countdown == 2 && this.bgY < this.horizonOffsets[difficulty]) {
         this.bgY = this.horizonOffsets[difficulty];
      }

      if (brightness < 5120) {
         brightness = 5120;
      }

      if (brightness > 25600) {
         brightness = 25600;
      }

      // Colours are kept in 8.8 fixed point so the per-band steps keep a fraction. Each band
      // lowers a channel by its step only while that does not go below zero.
      int red = (this.skyColors[(stage - 1) * 3] << 8) * brightness / 25600;
      int green = (this.skyColors[(stage - 1) * 3 + 1] << 8) * brightness / 25600;
      int blue = (this.skyColors[(stage - 1) * 3 + 2] << 8) * brightness / 25600;
      int redStep = red / span * 4;
      int greenStep = green / span * 4;
      int blueStep = blue / span * 4;
      // The night variant 0 replaces the gradient and scrolling background with a flat fill and
      // blinking points. Each point's colour cycles in 16 steps, offset by its index and advancing
      // every 4 frames.
      if (this.nightMode && this.variant == 0) {
         g.setColor(0, 0, blue >> 8);
         g.fillRect(0, 0, 120, 130);

         for (int star = 0; star < this.starPositions.length; star += 2) {
            g.setColor(4210816 + ((animTimer >> 2) + star & 15) * 263172);
            g.fillRect(this.starPositions[star], this.starPositions[star + 1], 1, 1);
         }
      } else {
         for (int band = top; band >= -4; band -= 4) {
            g.setColor(red >> 8, green >> 8, blue >> 8);
            g.fillRect(0, band, 120, 4);
            if (red >= redStep) {
               red -= redStep;
            }

            if (green >= greenStep) {
               green -= greenStep;
            }

            if (blue >= blueStep) {
               blue -= blueStep;
            }
         }

         // Difficulty 2 blacks out everything between the background's bottom edge and the
         // horizon.
         if (difficulty == 2) {
            int tunnelTop = this.bgY + world.frameY[3];
            g.setColor(0);
            g.fillRect(0, tunnelTop, 120, this.horizonY - tunnelTop);
         }

         // bgScroll is 16.16 fixed point. It moves against the current curve scaled by player
         // speed and is wrapped into plus or minus one image width, so drawing at most four copies
         // covers the 120-pixel screen.
         this.bgScroll -= this.cloudTarget * world.speed[0] >> 7;
         int width = world.frameX[3];
         if (this.bgScroll >= width << 16) {
            this.bgScroll -= width << 16;
         }

         if (this.bgScroll <= -(width << 16)) {
            this.bgScroll += width << 16;
         }

         g.drawImage(TrackScene.sprites[3], this.bgScroll >> 16, this.bgY, 0);
         // When the offset is positive the copy to its left fills the gap; otherwise the copy to
         // the right does. When the image is narrower than the screen, one more copy is added on
         // each side.
         if (this.bgScroll >> 16 >= 0) {
            g.drawImage(TrackScene.sprites[3], (this.bgScroll >> 16) - width, this.bgY, 0);
            if (120 > width) {
               g.drawImage(TrackScene.sprites[3], (this.bgScroll >> 16) - width - width, this.bgY, 0);
               g.drawImage(TrackScene.sprites[3], (this.bgScroll >> 16) + width, this.bgY, 0);
            }
         } else {
            g.drawImage(TrackScene.sprites[3], (this.bgScroll >> 16) + width, this.bgY, 0);
            if (120 > width) {
               g.drawImage(TrackScene.sprites[3], (this.bgScroll >> 16) + width + width, this.bgY, 0);
               g.drawImage(TrackScene.sprites[3], (this.bgScroll >> 16) - width, this.bgY, 0);
            }
         }

         // Blanks the ground area so drawTrack paints onto black.
         g.setColor(0);
         g.fillRect(0, this.horizonY, 120, 130 - this.horizonY);
      }

   }

   public void updateCamera(Graphics g) {
      int level = difficulty;
      // horizonY follows the background image, so a bump that shifts bgY also shifts the road.
      this.horizonY = this.bgY + world.frameY[3] + (this.horizonBase - this.horizonOffsets[level]);
      this.groundY = this.horizonY - 28;
      int offset = 0;
      this.tempCloud = this.cloudTarget;

      // Builds a lateral shift for each scanline. lineOffsets grows by tiltOffset >> 8 per line
      // from lineBase, and lineDepth starts at the curve value and loses 1/16 per line. For
      // example, a curve of 10000 gives 10000, 9375, 8790 and so on. drawTrack adds both and
      // shifts by 8 to place each row.
      for (int line = 0; line < this.lineOffsets.length; ++line) {
         this.lineOffsets[line] = (this.lineBase << 8) + offset;
         this.lineDepth[line] = this.tempCloud;
         offset += this.tiltOffset >> 8;
         this.tempCloud -= this.tempCloud >> 4;
      }

      // Distance timer for curves. After 200000 to 499999 units of travel, eventOffset toggles
      // between straight and a random curve: -5000 to 5000 in steps of 2500 on difficulty 2, or
      // -10000 to 10000 elsewhere. It is forced straight on difficulty 1 once the race state is
      // set, and always on stage 6.
      this.lastBgTime += world.speed[0];
      if (this.lastBgTime >= this.nextEventTime) {
         this.lastBgTime = 0;
         this.nextEventTime = randomInt(300000) + 200000;
         if (this.eventOffset != 0) {
            this.eventOffset = 0;
         } else if (level == 2) {
            this.eventOffset = -5000 + randomInt(5) * 2500;
         } else {
            this.eventOffset = -10000 + randomInt(9) * 2500;
         }

         if (level == 1 && world.raceState > 0 || stage == 6) {
            this.eventOffset = 0;
         }
      }

      // cloudTarget eases toward eventOffset by a tenth of player speed per frame without
      // overshooting. At speed 4500 it moves 450 per frame, so a full 10000 curve builds up over
      // 23 frames.
      if (this.cloudTarget < this.eventOffset) {
         this.cloudTarget += world.speed[0] / 10;
         if (this.cloudTarget > this.eventOffset) {
            this.cloudTarget = this.eventOffset;
         }
      }

      if (this.cloudTarget > this.eventOffset) {
         this.cloudTarget -= world.speed[0] / 10;
         if (this.cloudTarget < this.eventOffset) {
            this.cloudTarget = this.eventOffset;
         }
      }

      // Maps the leader's distance ahead of the view into a row back from 442. Values inside 0 to
      // 442 are stored and values beyond 442 clamp to 442. Negative values leave the previous
      // finish line in place.
      if (world.leaderIndex > 0) {
         int line = 442 - (world.worldZ[world.leaderIndex] - world.viewLeft >> 8);
         if (line >= 0 && line <= 442) {
            world.finishLine = line;
         }

         if (line > 442) {
            world.finishLine = 442;
         }
      }

      this.drawTrack(g);
   }

   /**
    * Draws the road from the nearest row (y = horizonY + groundHeight) up to the horizon, one
    * pixel row per step. section starts at the nearest stripe boundary and moves farther each time
    * the row passes that boundary's projected row, which toggles flip to alternate the stripe
    * colours.
    */
   private void drawTrack(Graphics g) {
      int section = this.sectionStarts.length - 1;
      this.stripeWidth = this.sectionLengths[section];
      int flip = this.stripeFlip;
      int shade = 0;
      int y = this.horizonY + this.groundHeight;
      int top = this.horizonY;
      int row = this.groundHeight;
      int level = difficulty;
      // Ground gradient in eight bands. The colour steps by groundColorsB each band, and nothing
      // is drawn if the horizon is within 8 pixels of the bottom.
      if (level != 2 && !this.nightMode) {
         int color = this.groundColorsA[level - 1];
         int bandHeight = (130 - top) / 8;
         if (bandHeight > 0) {
            for (int band = top; band < 130; band += bandHeight) {
               g.setColor(color);
               g.fillRect(0, band, 120, bandHeight);
               color += this.groundColorsB[level - 1];
            }
         }
      }

      if (level == 2) {
         int color = this.groundColorsA[level - 1];
         int colorStep = this.groundColorsB[level - 1];
         int bandHeight = (130 - top) / 8;
         if (bandHeight > 0) {
            for (int band = top; band < 130; band += bandHeight) {
               g.setColor(color);
               g.fillRect(0, band, 120, bandHeight);
               color += colorStep;
            }
         }

         // Draws the finish block between the rows projected from finishY and finishLine, narrowed
         // by a quarter of the road margin. It also blacks out the screen on both sides above it,
         // from world.horizonY down to the block's top.
         if (world.finishLine != 0) {
            int finishBottom = top + this.perspectiveTab[world.finishLine];
            int finishTop = top + this.perspectiveTab[world.finishY];
            int clamped = world.finishLine;
            // The row used for the block's width is capped at 438 before the perspectiveTab
            // lookup.
            if (clamped > 438) {
               clamped = 438;
            }

            int depth = this.perspectiveTab[clamped];
            int margin = (this.halfWidth - this.perspectiveTable[depth]) / 4;
            int shift = this.lineOffsets[depth] + this.lineDepth[depth] >> 8;
            int left = this.perspectiveTable[depth] + shift + margin;
            int right = this.viewWidth - this.perspectiveTable[depth] + shift - margin;
            g.setColor(0);
            g.fillRect(left, finishTop, right - left, finishBottom - finishTop);
            int farDepth = this.perspectiveTab[world.finishY];
            int farMargin = (this.halfWidth - this.perspectiveTable[farDepth]) / 3;
            int farShift = this.lineOffsets[farDepth] + this.lineDepth[farDepth] >> 8;
            int farLeft = this.perspectiveTable[farDepth] + farShift + farMargin;
            int farRight = this.viewWidth - this.perspectiveTable[farDepth] + farShift - farMargin;
            g.setColor(0);
            g.fillRect(0, world.horizonY, farLeft, finishTop - world.horizonY);
            g.fillRect(farRight, world.horizonY, 120 - farRight, finishTop - world.horizonY);
         }

         // Each row computes the outer road edges and inner edges one third of the way in from the
         // outer ones. From race state 2 the whole road is filled; before that only the middle
         // strip is filled, plus the shoulders on flip-0 sections.
         for (int line = this.groundHeight; line >= 0; --line) {
            int index = line;
            int margin = (this.halfWidth - this.perspectiveTable[index]) / 3;
            int shift = this.lineOffsets[index] + this.lineDepth[index] >> 8;
            int outerLeft = this.perspectiveTable[index] + shift + margin;
            int outerRight = this.viewWidth - this.perspectiveTable[index] + shift - margin;
            int innerLeft = this.halfWidth - this.perspectiveTable[index] - margin + this.perspectiveTable[index] + shift;
            int innerRight = this.viewWidth - this.perspectiveTable[index] + shift - (this.halfWidth - this.perspectiveTable[index]) + margin;
            g.setColor(this.stripeColors[flip] - (shade & 255));
            if (world.raceState >= 2) {
               g.fillRect(outerLeft, y, outerRight - outerLeft, 1);
            } else {
               g.fillRect(innerLeft, y, innerRight - innerLeft, 1);
               if (flip == 0) {
                  g.setColor(this.skyGradientB[flip] - shade);
                  g.fillRect(outerLeft, y, innerLeft - outerLeft, 1);
                  g.fillRect(innerRight, y, outerRight - innerRight, 1);
               }
            }

            // A row at or above the current section boundary gets black shoulders, and from the
            // finish line down or from finishY up also a pair of diagonal lines, clipped to the
            // area below the horizon. The stripe then flips and section moves one boundary
            // farther, stopping at 0.
            if (row <= this.perspectiveTab[this.sectionStarts[section] >> 8]) {
               g.setColor(0);
               g.fillRect(outerLeft, y, innerLeft - outerLeft, 1);
               g.fillRect(innerRight, y, outerRight - innerRight, 1);
               if (index >= this.perspectiveTab[world.finishLine] || index <= this.perspectiveTab[world.finishY]) {
                  g.setClip(0, top, 120, 130);
                  g.drawLine(outerRight, y, outerRight + 200, y - 100);
                  g.drawLine(outerLeft, y, outerLeft - 200, y - 100);
                  g.setClip(0, 0, 120, 130);
               }

               flip = 1 - flip;
               if (section > 0) {
                  --section;
               }
            }

            --y;
            --row;
         }
      } else if (this.nightMode) {
         int roadColor;
         if (this.variant == 0) {
            roadColor = 4210816;
         } else {
            roadColor = 3158064;
         }

         for (int line = this.groundHeight; line >= 0; --line) {
            int index = line;
            if (this.variant == 0 && line <= this.perspectiveTab[this.zoneTop] || this.variant > 0 && line <= this.perspectiveTab[this.zoneBottom] && line >= this.perspectiveTab[this.zoneTop]) {
               if (this.variant > 0 && line == this.perspectiveTab[this.zoneTop]) {
                  g.setColor(12384);
                  int left = this.perspectiveTable[index] + (this.lineOffsets[index] + this.lineDepth[index] >> 8);
                  int right = this.viewWidth - this.perspectiveTable[index] + (this.lineOffsets[index] + this.lineDepth[index] >> 8);
                  g.fillRect(left, y, right - left, this.perspectiveTab[this.zoneBottom] - this.perspectiveTab[this.zoneTop]);
                  g.setColor(0);

                  for (int x = left; x < right; x += (right - left) / 6) {
                     g.drawLine(x, y, x, y + (this.perspectiveTab[this.zoneBottom] - this.perspectiveTab[this.zoneTop]));
                  }
               }

               --y;
               --row;
            } else {
               int left = this.perspectiveTable[index] + (this.lineOffsets[index] + this.lineDepth[index] >> 8);
               int right = this.viewWidth - this.perspectiveTable[index] + (this.lineOffsets[index] + this.lineDepth[index] >> 8);
               g.setColor(roadColor - shade);
               g.fillRect(left, y, right - left, 1);
               if (row <= this.perspectiveTab[this.sectionStarts[section] >> 8]) {
                  g.setColor(0);
                  g.fillRect(left, y, right - left, 1);
                  flip = 1 - flip;
                  if (section > 0) {
                     --section;
                  }
               }

               // shade grows on every odd row, so colours that subtract it darken toward the
               // horizon.
               if ((y & 1) == 1) {
                  shade += 65793;
               }

               --y;
               --row;
            }
         }

         g.setColor(0);
         if (this.variant == 0) {
            // Six lane lines at lateral -500, -300, -100, 100, 300 and 500, each projected by
            // world from zoneTop out to row 450.
            for (int lane = -500; lane <= 500; lane += 200) {
               int[] near = world.computeScreenPos(0, this.zoneTop, lane, 0);
               int[] far = world.computeScreenPos(0, 450, lane, 0);
               g.drawLine(near[0], near[1], far[0], far[1]);
            }
         }
      } else if (level >= 3) {
         // Difficulty 3 and up draws only the two edge stripes on flip-0 sections, blacking the
         // screen outside them. The stripe width changes with each section crossed.
         int edgeColor = this.bossColors[stage - 1];

         for (int line = this.groundHeight; line >= 0; --line) {
            int index = line;
            if (flip == 0) {
               int left = this.perspectiveTable[index] + (this.lineOffsets[index] + this.lineDepth[index] >> 8);
               int right = this.viewWidth - this.perspectiveTable[index] + (this.lineOffsets[index] + this.lineDepth[index] >> 8);
               int innerLeft = this.halfWidth - this.perspectiveTable[index] - (this.halfWidth - this.perspectiveTable[index]) / 3 + this.perspectiveTable[index] + (this.lineOffsets[index] + this.lineDepth[index] >> 8);
               int innerRight = this.viewWidth - this.perspectiveTable[index] + (this.lineOffsets[index] + this.lineDepth[index] >> 8) - (this.halfWidth - this.perspectiveTable[index]) + (this.halfWidth - this.perspectiveTable[index]) / 3;
               g.setColor(0);
               g.fillRect(0, y, left, 1);
               g.fillRect(right, y, 120 - right, 1);
               g.setColor(edgeColor - shade);
               g.fillRect(left, y, this.stripeWidth, 1);
               g.fillRect(right, y, this.stripeWidth, 1);
            }

            if (row <= this.perspectiveTab[this.sectionStarts[section] >> 8]) {
               flip = 1 - flip;
               if (section > 0) {
                  --section;
               }

               this.stripeWidth = this.sectionLengths[section];
            }

            shade += 65793;
            --y;
            --row;
         }
      } else {
         // The default road draws the inner and outer stripe pairs on flip-0 sections only. shade
         // is masked for the outer pair so that only its upper bytes darken.
         for (int line = this.groundHeight; line >= 0; --line) {
            int index = line;
            if (flip == 0) {
               int left = this.perspectiveTable[index] + (this.lineOffsets[index] + this.lineDepth[index] >> 8);
               int right = this.viewWidth - this.perspectiveTable[index] + (this.lineOffsets[index] + this.lineDepth[index] >> 8);
               int innerLeft = this.halfWidth - this.perspectiveTable[index] - (this.halfWidth - this.perspectiveTable[index]) / 3 + this.perspectiveTable[index] + (this.lineOffsets[index] + this.lineDepth[index] >> 8);
               int innerRight = this.viewWidth - this.perspectiveTable[index] + (this.lineOffsets[index] + this.lineDepth[index] >> 8) - (this.halfWidth - this.perspectiveTable[index]) + (this.halfWidth - this.perspectiveTable[index]) / 3;
               g.setColor(16316664 - shade);
               g.fillRect(innerLeft, y, this.stripeWidth, 1);
               g.fillRect(innerRight, y, this.stripeWidth, 1);
               g.setColor(16316416 - (shade & 16776960));
               g.fillRect(left, y, this.stripeWidth, 1);
               g.fillRect(right, y, this.stripeWidth, 1);
            }

            if (row <= this.perspectiveTab[this.sectionStarts[section] >> 8]) {
               flip = 1 - flip;
               if (section > 0) {
                  --section;
               }

               this.stripeWidth = this.sectionLengths[section];
            }

            shade += 131586;
            --y;
            --row;
         }
      }

      g.setClip(0, 0, 120, 130);

      // Advances every stripe boundary by the player's speed. Each time layerTimer collects one
      // scrollStep, all boundaries are pulled back by it and stripeFlip toggles, so the pattern
      // continues seamlessly. At speed 4500 this happens about every 2.3 frames.
      for (int index = 0; index < this.sectionStarts.length; ++index) {
         this.sectionStarts[index] += world.speed[0];
      }

      this.layerTimer += world.speed[0];

      while (this.layerTimer >= this.scrollStep) {
         this.layerTimer -= this.scrollStep;

         for (int index = 0; index < this.sectionStarts.length; ++index) {
            this.sectionStarts[index] -= this.scrollStep;
         }

         this.stripeFlip = 1 - this.stripeFlip;
      }

      g.setClip(0, 0, 120, 130);
   }

   /**
    * Plays the song as a track of beats. noteTimer drops by player speed, and each time it crosses
    * 0 one beat of 122880 units passes. A note repeats for its count of beats before the position
    * moves two entries on, and a 255 note jumps to the stored position. Once songPos runs past the
    * end, nothing more spawns.
    */
   private void playSong() {
      if (this.songPos >= this.song.length) {
         return;
      }

      this.noteTimer -= world.speed[0];
      if (this.noteTimer <= 0) {
         this.noteTimer += 122880;
         if (this.noteRemaining <= 0) {
            this.songPos += 2;
            if (this.songPos < this.song.length) {
               this.noteRemaining = this.song[this.songPos + 1];
            }

            // On stage 1 once the race state is set, note 0 is used instead of the song's note
            // while variant is 0.
            if (stage == 1 && world.raceState > 0 && this.variant == 0) {
               this.currentNote = 0;
            } else {
               this.currentNote = this.song[this.songPos];
            }

            if (this.currentNote == 255) {
               this.songPos = this.song[this.songPos + 1];
               this.currentNote = this.song[this.songPos];
               this.noteRemaining = this.song[this.songPos + 1];
            }
         }

         // On stage 6 a popup is shown on the second beat, because songCounter is still 1 there.
         if (stage == 6 && this.songCounter == 1) {
            this.showPopup(GameCanvas.getString(93), world.screenX[0], 98);
         }

         ++this.songCounter;

         // Each beat spawns every hazard of the current note. The hazard wave holds triples of
         // (type, lateral, depth offset), placed at scrollDistance + noteTimer plus the offset
         // shifted into 8.8 units.
         for (int index = 0; index < Data.hazardWaves[this.currentNote].length; index += 3) {
            world.spawnHazard(Data.hazardWaves[this.currentNote][index], Data.hazardWaves[this.currentNote][index + 1], this.scrollDistance + this.noteTimer + (Data.hazardWaves[this.currentNote][index + 2] << 8));
         }

         --this.noteRemaining;
      }
   }

   private void resetTimers() {
      this.nextEventTime = randomInt(300000) + 200000;
      this.eventOffset = 0;
      this.nextEventTime2 = randomInt(300000) + 200000;
      this.sweepCount = 0;
   }

   /**
    * Puts every per-race value back to its stage default. The world fields must be reset here
    * because world persists between races while this state is rebuilt.
    */
   private void resetGame() {
      GameCanvas.fonts[0].setPage(0);
      this.setSong(Data.songs[stage]);
      this.maxAngle = this.levelTimeLimits[stage];
      this.weaponMode = 0;
      this.damageTotal = 0;
      world.viewMode = 1;
      this.pendingEffect = -1;
      this.score = this.levelStartScore[stage];
      this.screenY = 0;
      this.sfxCount = 0;
      this.sfxTimer = 0;
      this.queuedSfx = -1;
      this.sfxPriority = 1;
      this.pendingSfx = -1;
      SoundManager.currentSound = -1;
      this.scrollDistance = 0;
      world.leaderIndex = 0;
      world.finishLine = 0;
      world.finishY = 0;
      this.cycleIndex = 0;
      world.hitCount = 0;
      world.trophyOffset = 0;
      this.popupCount = 0;
      phase = 0;
      this.shakeOffset = 120;
      world.raceState = 0;
      this.comboLevel = 0;
      this.comboStep = 0;
      this.comboDamage = 0;
      this.ammo = 4;
      this.boostMeter = 0;
      world.duelState = 0;
      world.duelTimer = 300 + randomInt(300);
      world.nitroTime = 0L;
      this.boostMeter = 0;
      world.flagTimer = 0;
      world.bannerSpan = 0;
      this.hitCounter = 0;
      world.firstLapDone = 0;
      this.bulletCount = 0;

      int index;
      for (index = 0; index < popupActive.length; ++index) {
         popupActive[index] = 0;
      }

      // TrackScene is assumed to hold 32 entity slots. Each gets a random 30 to 59 in subState.
      for (index = 0; index < 32; ++index) {
         world.visible[index] = 0;
         world.entityType[index] = 0;
         world.healthBar[index] = 100;
         world.deadTimer[index] = 0;
         world.animFrame[index] = 0;
         world.hitCooldown[index] = 0;
         world.subState[index] = randomInt(30) + 30;
         world.flashTimer[index] = 0;
         world.swerveTimer[index] = 0;
      }

      for (index = 0; index < effectSlots.length; ++index) {
         effectSlots[index] = 0;
      }

      // Slot 0 is the player, starting at depth 10 and speed 4500.
      world.entityType[0] = 1;
      world.lateralPos[0] = 0;
      world.worldZ[0] = 10;
      world.speed[0] = 4500;
      world.healthBar[0] = 100;
      this.enemyBumps = 0;
      this.killCount = 0;
      world.duelCooldown = 0;
      world.countdown = 0;
      world.startSpeed = 0;
      world.startOffset = 0;
      this.nightMode = false;
      this.variant = 0;
      this.hitFlash = 0;
      int[] startLanes = new int[]{0, -200, 100, -100, 300, -150};

      // Rivals 1 to 5 start from 600 units ahead, 200 apart (153600, 204800 and so on in 8.8).
      // Their speed is 4500 + 50i and their target speed 5200 + 100i, so later rivals are faster.
      for (index = 1; index < 6; ++index) {
         world.entityType[index] = 2;
         world.targetLateral[index] = startLanes[index];
         world.lateralPos[index] = world.targetLateral[index];
         world.worldZ[index] = 600 + (index - 1) * 200 << 8;
         world.speed[index] = 4500 + 50 * index;
         world.targetSpeed[index] = 5200 + index * 100;
         world.tiltAngle[index] = world.targetSpeed[index];
         world.spawnTimer[index] = 10 + randomInt(30);
      }

      // Stages 4 and 5, and a resumed stage 1 outside demo mode, skip the kill phase. They start
      // in race state 1 with the rivals placed behind and marked by deadTimer -1. Stage 5 also
      // places hazard 34 100 units ahead.
      if (stage >= 4 && stage < 6 || !demoMode && stage == 1 && GameCanvas.flags[12] > 0) {
         if (stage == 5) {
            world.spawnHazard(34, 0, world.worldZ[0] + 25600);
         }

         world.raceState = 1;

         for (index = 1; index < 6; ++index) {
            world.worldZ[index] = -200 - index * 200 << 8;
            world.deadTimer[index] = -1;
         }
      }

      world.lastMode = 64;
      // Resuming stage 1 restores health, boost and score from the canvas flags. flags[10] is a
      // signed low byte, so -56 becomes 200; with flags[11] = 1 the score becomes (256 + 200) <<
      // 8.
      if (stage == 1 && GameCanvas.flags[12] > 0 && !demoMode) {
         world.healthBar[0] = GameCanvas.flags[12];
         this.boostMeter = GameCanvas.flags[13];
         this.score = GameCanvas.flags[10];
         if (this.score < 0) {
            this.score = 256 + this.score;
         }

         this.score = (GameCanvas.flags[11] << 8) + this.score << 8;
      }

   }

   /**
    * Restarts song playback from the first pair and reloads the kill goal for the stage. The
    * night-mode switch calls it again mid-race.
    */
   private void setSong(short[] notes) {
      this.song = notes;
      this.patternSets = this.defaultPatterns;
      this.noteRemaining = this.song[1];
      this.songCounter = 0;
      this.songPos = 0;
      this.noteTimer = 0;
      this.currentNote = this.song[0];
      this.killGoal = this.killGoals[stage - 1];
   }

   private void updatePlayer() {
      int[] speedSteps = new int[]{60, 60, 50, 40, 30, 15};
      // Top speed is 5900, or 6900 during nitro. The gear is the highest index whose threshold the
      // speed exceeds; at speed 4500 that is gear 4.
      int limit = this.topSpeed;
      if (world.nitroTime > 0L) {
         limit += 1000;
      }

      this.speedThresholds[6] = limit;
      this.speedThresholds[7] = limit;
      this.segmentIndex = 1;

      for (int gear = 1; gear < 7; ++gear) {
         if (world.speed[0] > this.speedThresholds[gear]) {
            this.segmentIndex = gear;
         }
      }

      // Accelerate and brake steps shrink toward the next gear boundary and in higher gears. At
      // speed 4500 in gear 4, accelStep = (5000 - 4500 + 30) / 12 = 44 and brakeStep = (550 / 12)
      // * 2 = 90. Both are kept at least 1.
      this.accelStep = (this.speedThresholds[this.segmentIndex + 1] - world.speed[0] + 30) / (this.segmentIndex * 3);
      this.brakeStep = (this.speedThresholds[this.segmentIndex + 1] - world.speed[0] + 50) / (this.segmentIndex * 3) * 2;
      if (this.accelStep <= 0) {
         this.accelStep = 1;
      }

      if (this.brakeStep <= 0) {
         this.brakeStep = 1;
      }

      // speedSmoothed eases a quarter of the way toward the gap to the next gear each frame.
      // speedLevel is that gap in steps of 80.
      this.speedSmoothed -= (this.speedSmoothed - (this.speedThresholds[this.segmentIndex + 1] - world.speed[0])) / 4;
      this.speedLevel = this.speedSmoothed / 80;
      // While dead or outside phase 0 the player loses control and coasts down by 100 per frame,
      // but distance and countdown still advance.
      if (world.deadTimer[0] > 0 || phase > 0) {
         this.steerSpeed = 0;
         if (world.speed[0] > 0) {
            world.speed[0] -= 100;
            if (world.speed[0] < 0) {
               world.speed[0] = 0;
            }
         }

         this.scrollDistance += world.speed[0];
         world.updateCountdown();
      } else {
         if (world.nitroTime > 0L && world.speed[0] < limit) {
            world.speed[0] += this.accelStep;
            if (world.speed[0] > limit) {
               world.speed[0] = limit;
            }
         }

         // The throttle key group (mask 8196) adds accelStep twice per frame, but only outside
         // nitro, which accelerates on its own. Entering the 4950 to 5500 band lights hudFlash at
         // 14. While the key stays held it only falls to 8, and every fourth frame with it lit
         // adds 1 boost.
         if ((canvas.keysDown & 8196) != 0 && world.nitroTime == 0L) {
            if (world.speed[0] < limit) {
               world.speed[0] += this.accelStep;
               world.speed[0] += this.accelStep;
            } else {
               world.speed[0] = limit;
            }

            if (world.hudFlash > 0 && (animTimer & 3) == 0) {
               this.addBoost(1);
            }

            if (world.hudFlash == 0 && world.speed[0] >= this.speedThresholds[5] - 50 && world.speed[0] <= this.speedThresholds[5] + 500) {
               world.hudFlash = 14;
               world.sparkTimer = 1;
            } else if (world.sparkTimer == 1 && world.hudFlash > 8) {
               --world.hudFlash;
            }
         } else if ((canvas.keysDown & 33024) != 0) {
            if (world.speed[0] > 500) {
               world.speed[0] -= this.brakeStep;
            }

            if (world.speed[0] < 500) {
               world.speed[0] = 500;
            }
         } else if (world.speed[0] < limit - 900) {
            world.speed[0] += this.accelStep >> 1;
         } else {
            world.speed[0] -= world.speed[0] - (limit - 900) >> 4;
         }

         if ((canvas.keysDown & 8196) == 0) {
            world.sparkTimer = 0;
         }

         if (world.sparkTimer == 0 && world.hudFlash > 0) {
            --world.hudFlash;
         }

         // Steering response scales with speed. At speed 4000, steerStep is 1000, steerDecay 500
         // and forwardSpeed 4500.
         this.steerStep = 500 + world.speed[0] / 8;
         this.forwardSpeed = 500 + world.speed[0] / 1;
         this.steerDecay = this.steerStep >> 1;
         if (this.steerDecay == 0) {
            this.steerDecay = 1;
         }

         // One key group drives steerSpeed down to -maxSteer and the other up to +maxSteer; with
         // neither held it decays to 0. A positive steerBias blocks the first group and a negative
         // one forces decay in place of the second, until steerBias counts back to 0.
         if ((canvas.keysDown & 16448) != 0 && world.steerBias <= 0) {
            if (this.steerSpeed > -this.maxSteer) {
               this.steerSpeed -= this.steerStep;
               if (this.steerSpeed < -this.maxSteer) {
                  this.steerSpeed = -this.maxSteer;
               }
            }
         } else if ((canvas.keysDown & 65552) == 0 || world.steerBias < 0) {
            if (this.steerSpeed > 0) {
               this.steerSpeed -= this.steerDecay;
               if (this.steerSpeed < 0) {
                  this.steerSpeed = 0;
               }
            } else if (this.steerSpeed < 0) {
               this.steerSpeed += this.steerDecay;
               if (this.steerSpeed > 0) {
                  this.steerSpeed = 0;
               }
            }
         } else if (this.steerSpeed < this.maxSteer) {
            this.steerSpeed += this.steerStep;
            if (this.steerSpeed >= this.maxSteer) {
               this.steerSpeed = this.maxSteer;
            }
         }

         // Dodge move. Pressing a steering group while the curve pushes beyond 4000 the other way
         // arms state 1 with a 12-frame window. Releasing inside the window gives state 2, and
         // pressing again gives state 3, which adds 5 boost and 40 frames of fireDelay and shows a
         // popup only the first time (hitFlash).
         if (this.fireDelay == 0 && world.countdown == 0) {
            if ((canvas.keysDown & 65552) != 0 || (canvas.keysDown & 16448) != 0) {
               if (this.chargeState == 0 && ((canvas.keysDown & 65552) != 0 && this.cloudTarget < -4000 || (canvas.keysDown & 16448) != 0 && this.cloudTarget > 4000)) {
                  this.chargeState = 1;
                  this.chargeTimer = 12;
               }

               if (this.chargeState == 2) {
                  this.fireDelay = 40;
                  if (this.hitFlash == 0) {
                     this.showPopup(GameCanvas.getString(84), world.screenX[0], world.screenY[0] - 30);
                     this.hitFlash = 1;
                  }

                  this.addBoost(5);
                  this.chargeState = 3;
               }
            }

            if ((canvas.keysDown & 65552) == 0 && (canvas.keysDown & 16448) == 0 && this.chargeState == 1 && this.chargeTimer > 0) {
               this.chargeState = 2;
            }
         }

         if (this.chargeTimer > 0) {
            --this.chargeTimer;
         }

         // Once the window has run out with no steering key held, the move resets fully, including
         // any remaining fireDelay.
         if ((canvas.keysDown & 65552) == 0 && (canvas.keysDown & 16448) == 0 && this.chargeTimer == 0) {
            this.chargeState = 0;
            this.fireDelay = 0;
         }

         if (this.fireDelay > 0) {
            --this.fireDelay;
         }

         if (world.steerBias > 0) {
            --world.steerBias;
         } else if (world.steerBias < 0) {
            ++world.steerBias;
         }

         world.decayBoost();
         // Lateral motion per frame is (steerSpeed * forwardSpeed / 1800) >> 8 plus the curve's
         // drift. At full lock, steerSpeed 5120 and forwardSpeed 4500 give 12800 >> 8 = 50 units.
         // A curve of 10000 at speed 4000 drifts 4000 >> 8 = 15 units, halved while fireDelay
         // runs.
         int steerShift = this.steerSpeed * this.forwardSpeed / 1800;
         int driftShift = this.cloudTarget * world.speed[0] / 10000;
         if (this.fireDelay > 0) {
            driftShift = this.cloudTarget * world.speed[0] / 20000;
         }

         // While nitroCooldown is set, steering follows a smoothed value and uses a larger
         // divisor, more so once the race state is set.
         if (world.nitroCooldown > 0) {
            this.smoothSteer += (this.steerSpeed - this.smoothSteer) / 4;
            if (world.raceState > 0) {
               steerShift = this.smoothSteer * this.forwardSpeed / 2900;
            } else {
               steerShift = this.smoothSteer * this.forwardSpeed / 2200;
            }
         }

         world.prevLeadPosY = world.lateralPos[0];
         world.lateralPos[0] -= steerShift >> 8;
         world.lateralPos[0] -= driftShift >> 8;
         // tiltOffset mirrors the player's lateral position and feeds updateCamera's per-line
         // offsets, so the road slides opposite to the car.
         this.tiltOffset = -world.lateralPos[0] << 8;
         if (world.lateralPos[0] > this.maxAngle) {
            world.lateralPos[0] = this.maxAngle;
         } else if (world.lateralPos[0] < -this.maxAngle) {
            world.lateralPos[0] = -this.maxAngle;
         }

         // The weapon key cycles 0, 1, 2. Stages 1 and 2 skip mode 1, and stage 6 always stays on
         // mode 2. Any lock in progress is dropped unless resetTargeting keeps it.
         if ((canvas.keysPressed & 131072) != 0) {
            ++this.weaponMode;
            if (this.weaponMode > 2) {
               this.weaponMode = 0;
            }

            if (stage < 3 && this.weaponMode == 1 || stage == 6) {
               this.weaponMode = 2;
            }

            this.resetTargeting();
         }

         if (world.flagTimer > 0 && world.followState == 9 && missileCharge > 0) {
            world.bannerSpan += 2560;
            if (world.bannerSpan > 25600) {
               world.bannerSpan = 25600;
            }

            world.bannerFlag = 1;
            missileCharge = 0;
         }

         if ((canvas.keysPressed & 4128) != 0) {
            // Shot spread is only set when steering is zero or negative: -40 at rest, rising to 0
            // at full negative lock (-5120 >> 7 = -40).
            int spread = 0;
            if (this.steerSpeed <= 0) {
               spread = -40 - (this.steerSpeed >> 7);
            }

            // Mode 0 fires one type-4 shot for one round. The reload delay is then read for the
            // new ammo count, so firing the last round waits 2000 ms.
            if (this.weaponMode == 0 && this.ammo > 0) {
               world.comboCount = 10;
               this.pendingSfx = 12;
               world.spawnEntity(4, world.screenX[0], world.screenY[0], world.viewLeft + 3072, world.lateralPos[0] + 50, world.lateral[0] + 180 - world.startOffset / 40, 3000, 0);
               if (!infiniteAmmo) {
                  --this.ammo;
               }

               this.ammoDelay = this.ammoReloadTimes[this.ammo];
               this.nextAmmoTime = nowMillis + this.ammoDelay;
            }

            // Mode 1 needs two rounds and fires a pair of type-5 shots at 20 units either side,
            // homing on the two nearest targets. If only one target is found, both shots share it.
            if (this.weaponMode == 1 && this.ammo > 1) {
               int[] targets = world.findNearestPair(0, 400);
               world.comboCount = 10;
               this.pendingSfx = 13;
               world.spawnEntity(5, world.screenX[0], world.screenY[0], world.viewLeft + 3072, world.lateralPos[0] + spread - 20, world.lateral[0] + 140 - world.startOffset / 40, 2048, targets[0]);
               if (targets[1] == 0) {
                  targets[1] = targets[0];
               }

               world.spawnEntity(5, world.screenX[0], world.screenY[0], world.viewLeft + 3072, world.lateralPos[0] + spread + 20, world.lateral[0] + 140 - world.startOffset / 40, 2048, targets[1]);
               if (!infiniteAmmo) {
                  this.ammo -= 2;
               }

               this.ammoDelay = this.ammoReloadTimes[this.ammo];
               this.nextAmmoTime = nowMillis + this.ammoDelay;
            }

            // Mode 2 starts a lock on the nearest target if none is active, remembering which side
            // it is on, and resets the 21 banner points (every fourth entry from index 2).
            if (this.weaponMode == 2 && world.flagTimer == 0) {
               int[] targets = world.findNearestPair(0, 400);
               world.followIndex = targets[0];
               if (world.lateralPos[targets[0]] < world.lateralPos[0]) {
                  world.tiltLevel = -1;
               } else {
                  world.tiltLevel = 1;
               }

               world.flagTimer = 1;

               for (int point = 0; point < 80 + 4; point += 4) {
                  world.flagPoints[2 + point] = 180;
               }

               world.wobbleX = 8;
               world.wobbleY = 8;
               world.followState = 0;
            }

            if (world.flagTimer == 0) {
               world.followIndex = 0;
            }
         }

         // While locked, the captured target is pinned level with the player, 200 units to its
         // recorded side. The charge drains by the target's health each frame until it is full,
         // and the lock ends when the target dies.
         if (world.flagTimer > 0 && world.followState >= 9) {
            if (world.bannerSpan < 25600) {
               world.bannerSpan -= world.healthBar[world.followIndex];
            }

            if (world.bannerSpan < 0) {
               world.bannerSpan = 0;
            }

            world.worldZ[world.followIndex] = world.worldZ[0];
            if (world.tiltLevel == 1) {
               world.lateralPos[world.followIndex] = world.lateralPos[0] + 200;
            } else {
               world.lateralPos[world.followIndex] = world.lateralPos[0] - 200;
            }

            if (world.deadTimer[world.followIndex] > 0) {
               world.flagTimer = 0;
               world.followIndex = 0;
            }
         } else if (world.flagTimer > 11 && world.followState == 0 && world.worldZ[world.followIndex] > world.worldZ[0] && world.worldZ[world.followIndex] < world.worldZ[0] + 10240) {
            if (world.raceState == 2) {
               if (world.fleeTimer[world.followIndex] == 0) {
                  world.fanfareTimer = 1;
                  if (world.tiltLevel == 1 && world.screenX[world.followIndex] < world.bannerY + world.bannerX && world.screenX[world.followIndex] > world.bannerY) {
                     this.fireShot(world.followIndex, false);
                  }

                  if (world.tiltLevel == -1 && world.screenX[world.followIndex] > world.bannerY + world.bannerX && world.screenX[world.followIndex] < world.bannerY) {
                     this.fireShot(world.followIndex, false);
                  }
               }
            } else if (world.tiltLevel == 1 && world.screenX[world.followIndex] < world.bannerY + world.bannerX && world.screenX[world.followIndex] > world.bannerY
                  || world.tiltLevel == -1 && world.screenX[world.followIndex] > world.bannerY + world.bannerX && world.screenX[world.followIndex] < world.bannerY) {
               this.pendingSfx = 14;
               world.followState = 9;
               world.bannerSpan = 0;

               for (int point = 0; point < 80 + 4; point += 4) {
                  world.flagPoints[2 + point] = 0;
               }

               this.showPopup(GameCanvas.getString(83), world.screenX[world.followIndex], world.screenY[world.followIndex] - 30);
            }
         }

         if (this.nightMode) {
            int spacingCut = 0;
            if (stage == 6) {
               spacingCut = 1000;
            }

            if (this.variant == 0) {
               // Night variant 0 ends once the player is 100 units past lastSpawnZ. That starts a
               // countdown, switches to the night song and puts rival 1 800 units ahead.
               if (GameCanvas.demoBuild && world.worldZ[0] > this.checkpointPos) {
                  canvas.setPendingAction(6);
               }

               if (this.lastSpawnZ - world.worldZ[0] < -25600 && world.countdown == 0) {
                  world.countdown = 1;
                  world.startOffset = 0;
                  world.startSpeed = -2000;
                  this.variant = 2;
                  this.setSong(Data.nightSong);
                  world.worldZ[1] = world.worldZ[0] + 204800;
               }
            } else if (this.lastSpawnZ - world.worldZ[0] < -(2000 - spacingCut << 8)) {
               this.lastSpawnZ = world.worldZ[0] + 128000;

               int slot;
               for (slot = 6; slot < 32; ++slot) {
                  if (world.visible[slot] == 0 && world.entityType[slot] > 0) {
                     world.entityType[slot] = 0;
                  }
               }

               for (slot = 0; slot < this.patternSets[this.cycleIndex].length; ++slot) {
                  world.spawnHazard(21, this.patternSets[this.cycleIndex][slot], world.worldZ[0] + 115200);
               }

               for (slot = 0; slot < this.patternSets[this.cycleIndex].length; ++slot) {
                  world.spawnHazard(42, this.patternSets[this.cycleIndex][slot], world.worldZ[0] + 89600);
               }

               ++this.cycleIndex;
               if (this.cycleIndex >= this.patternSets.length) {
                  this.cycleIndex = 1;
               }
            }

            // The zone spans 200 rows back from 442 minus the distance to lastSpawnZ, clamped to 0
            // to 442. Right after a spawn that distance is 500, so both ends clamp to 0, and the
            // zone then slides toward the player.
            int edge = this.bottomLine - (this.lastSpawnZ - world.worldZ[0] >> 8);
            this.zoneTop = edge - 200;
            this.zoneBottom = edge;
            if (this.zoneTop < 0) {
               this.zoneTop = 0;
            }

            if (this.zoneBottom < 0) {
               this.zoneBottom = 0;
            }

            if (this.zoneTop > this.bottomLine) {
               this.zoneTop = this.bottomLine;
            }

            if (this.zoneBottom > this.bottomLine) {
               this.zoneBottom = this.bottomLine;
            }

            // When the zone reaches the bottom rows while still over 52 rows tall, a countdown of
            // type 2 starts with a forward start speed.
            if (this.zoneBottom >= this.bottomLine - 2 && this.zoneTop < this.bottomLine - 52 && this.variant >= 2 && world.countdown == 0 && phase == 0) {
               world.countdown = 2;
               world.startSpeed = 2000;
            }
         }

         world.updateCountdown();
         this.scrollDistance += world.speed[0];
      }
   }

   /**
    * Drops the current lock unless it is past frame 59 in followState 1.
    */
   public void resetTargeting() {
      if (world.flagTimer <= 59 || world.followState != 1) {
         world.flagTimer = 0;
         world.followIndex = 0;
      }

   }

   /**
    * Handles entity index lying within plus or minus range laterally and within 40 units past
    * viewRight. startOffset records how deep the overlap is. Past 30 units (7680), or at any speed
    * over 2000, it becomes a bump: a countdown with backward speed of a third of the player's,
    * plus 5 displayed points while the score is under 295 and the stage is below 6.
    */
   public void checkCollision(int index, int range) {
      if (world.countdown == 0 && world.lateralPos[index] < world.lateralPos[0] + range && world.lateralPos[index] > world.lateralPos[0] - range && world.worldZ[index] <= world.viewRight + 10240 && world.worldZ[index] >= world.viewRight) {
         world.startOffset = -(world.viewRight + 10240 - world.worldZ[index]);
         if (world.startOffset < -7680 || world.speed[0] > 2000) {
            world.countdown = 1;
            world.startSpeed = -(world.speed[0] / 3);
            world.startOffset = -7680;
            if (this.score >> 8 < 295 && stage < 6) {
               this.score += 1280;
               this.scoreFlash = 32;
               this.showPopup(GameCanvas.getString(87), world.screenX[index], world.screenY[index] - 30);
               this.pendingSfx = 6;
               ++this.enemyBumps;
            }
         } else {
            world.startOffset = 0;
         }

         if (world.flagTimer > 0) {
            this.resetTargeting();
         }
      }

   }

   /**
    * Damage depends on race state. Before it, a ram costs 1 and a shot 10. During it, a shot costs
    * 5 (2 on stage 5), and a ram costs 1 only on every fourth frame (every eighth on stage 5) and
    * 0 otherwise. The target flees for 16 frames (32 on stage 2) at the player's speed minus 100,
    * or plus 200 when rammed in a race.
    */
   public void fireShot(int index, boolean rammed) {
      int rammedDamage = -1;
      int shotDamage = -10;
      if (world.raceState > 0) {
         rammedDamage = 0;
         if (stage == 5) {
            shotDamage = -2;
            if ((animTimer & 7) == 0) {
               rammedDamage = -1;
            }
         } else {
            shotDamage = -5;
            if ((animTimer & 3) == 0) {
               rammedDamage = -1;
            }
         }
      }

      if (stage == 2) {
         world.fleeTimer[index] = 32;
      } else {
         world.fleeTimer[index] = 16;
      }

      world.swerveTimer[index] = 0;
      if (world.raceState > 0) {
         world.speed[index] = world.speed[0] - 100;
         if (rammed) {
            world.speed[index] = world.speed[0] + 200;
         }
      } else {
         world.speed[index] = world.speed[0] - 100;
      }

      if (rammed) {
         this.applyDamage(index, rammedDamage);
      } else {
         this.applyDamage(index, shotDamage);
      }

      world.stunTimer[index] = 0;
      if (!rammed) {
         spawnParticle(world.screenX[index], world.screenY[index] - 17, 0);
         this.pendingSfx = 14;
      }

   }

   /**
    * Drives entity types 64 to 67 while visible and alive. They are kept between 20 units behind
    * viewRight and 220 units ahead of the player, and they fire type-12 entities on a distance
    * clock held in comboDamage.
    */
   public void updateEnemy(int index) {
      switch (world.entityType[index]) {
      case 64:
      case 65:
      case 66:
      case 67:
         if (world.visible[index] == 0 || world.deadTimer[index] > 0) {
            break;
         }

         if (world.worldZ[index] >= world.worldZ[0] + 56320) {
            world.worldZ[index] = world.worldZ[0] + 56320;
         }

         if (stage == 2) {
            this.screenY = this.bottomLine - (this.startZ - world.viewLeft >> 8);
            if (this.screenY > this.bottomLine) {
               this.screenY = this.bottomLine;
            }
         }

         // The clock advances by player speed except on stage 1 variant 0. Above 1048576 the
         // entity pulls ahead at player speed + 1000, and above 1245184 while more than 200 units
         // ahead it fires and the clock resets to 1048832. At speed 4500 that means a shot about
         // every 44 frames.
         if (stage != 1 || this.variant != 0) {
            this.comboDamage += world.speed[0];
         }

         if (this.comboDamage > 1048576 && world.worldZ[index] < world.worldZ[0] + 56320) {
            world.speed[index] = world.speed[0] + 1000;
         }

         if (world.worldZ[index] < world.viewRight - 5120) {
            world.worldZ[index] = world.viewRight - 5120;
            if (world.speed[index] < world.speed[0]) {
               world.speed[index] = world.speed[0];
            }
         }

         if (world.worldZ[index] > world.worldZ[0] + 51200 && this.comboDamage > 1048576 && this.comboDamage > 1245184) {
            this.comboDamage = 1048832;
            world.spawnEntity(12, world.screenX[index], world.screenY[index], world.worldZ[index], world.lateralPos[index], world.lateral[index] + 140, 3000, index);
            ++this.comboStep;
            // comboLevel 0, 1 and 3 advance after 6 shots and level 2 after 12. Level 4 wraps to
            // 0, and the clock restarts from 0, giving a longer pause before the next series.
            if ((this.comboLevel >= 2 && this.comboLevel != 3 || this.comboStep != 6) && (this.comboLevel != 2 || this.comboStep != 12)) {
               break;
            }

            this.comboStep = 0;
            ++this.comboLevel;
            if (this.comboLevel == 4) {
               this.comboLevel = 0;
            }

            this.comboDamage = 0;
         }
         break;
      default:
         break;
      }

   }

   public void addDamage(int amount) {
      this.showPopup("" + amount, world.screenX[0], world.screenY[0]);
      this.damageTotal += amount;
      this.pendingSfx = 6;
   }

   /**
    * During nitro the player takes no damage, and enemies take double damage and are pushed faster
    * (+100 for entity 1 in a race, else +500). Otherwise damage to an enemy feeds the boost meter:
    * a 10-point shot adds 10 boost.
    */
   public void applyDamage(int index, int amount) {
      if (index == 0 && world.nitroTime > 0L) {
         return;
      }

      if (index > 0 && world.nitroTime > 0L) {
         amount *= 2;
         if (index == 1 && world.raceState > 0) {
            world.speed[index] += 100;
         } else {
            world.speed[index] += 500;
         }
      } else if (index > 0) {
         this.addBoost(-amount);
      }

      if (index == 0 && amount < 0) {
         this.resetTargeting();
      }

      world.healthBar[index] += amount;
      // Death triggers once per entity, because deadTimer must still be 0. Enemy kills count
      // toward killGoal, and reaching it in race state 0 starts the race.
      if (world.healthBar[index] <= 0 && world.deadTimer[index] == 0) {
         world.healthBar[index] = 0;
         world.deadTimer[index] = 1;
         this.pendingSfx = 14;
         if (index > 0) {
            ++this.killCount;
            if (world.fleeTimer[index] > 0 && world.worldZ[index] < world.worldZ[0] + 17920) {
               world.worldZ[index] = world.worldZ[0] + 17920;
               world.speed[index] = world.speed[0] + 500;
            }

            if (this.killCount >= this.killGoal && world.raceState == 0) {
               world.raceState = 1;
               this.showPopup(GameCanvas.getString(82), world.screenX[index], world.screenY[index] - 30);
            } else if (index == 1 && world.raceState > 0) {
               this.showPopup(GameCanvas.getString(96 + this.weaponType), world.screenX[0], world.screenY[0] - 20);
               this.showPopup(GameCanvas.getString(100), world.screenX[0], world.screenY[0] - 10);
               if (stage == 4) {
                  if (world.lastMode == 66) {
                     this.changeState(2);
                  } else {
                     ++world.lastMode;
                     world.raceState = 1;
                     this.shakeOffset = 120;
                     this.comboStep = 0;
                     this.comboLevel = 0;
                     this.comboDamage = 0;
                  }
               } else {
                  this.changeState(2);
               }
            } else {
               this.showPopup(GameCanvas.getString(82), world.screenX[index], world.screenY[index] - 30);
            }
         }
      }

      world.flashTimer[index] = 30;
   }

   /**
    * Ignored while nitro runs. Reaching 100 starts 200 frames of nitro, which drawHud counts down.
    */
   private void addBoost(int amount) {
      if (world.nitroTime > 0L) {
         return;
      }

      this.boostMeter += amount;
      if (this.boostMeter >= 100) {
         this.boostMeter = 100;
         world.nitroTime = 200L;
         this.bonusCountdown = 10;
         this.bonusValue = -268435456;
         world.hudFlash = 14;
         this.showPopup(GameCanvas.getString(85), world.screenX[0], world.screenY[0] - 30);
      }
   }

   private void drawHud(Graphics g) {
      int flashColor = 0;
      // Bar widths in pixels: health out of 42, boost out of 45.
      int healthWidth = 42 * world.healthBar[0] / 100;
      int boostWidth = 45 * this.boostMeter / 100;
      g.setClip(1, 1, Data.hudFrames[0][2], Data.hudFrames[0][3]);
      g.drawImage(TrackScene.sprites[1], 1 - Data.hudFrames[0][0], 1 - Data.hudFrames[0][1], 0);
      g.setClip(1, 1 + Data.hudFrames[0][3], Data.hudFrames[0][6], Data.hudFrames[0][7]);
      g.drawImage(TrackScene.sprites[1], 1 - Data.hudFrames[0][4], 1 + Data.hudFrames[0][3] - Data.hudFrames[0][5], 0);
      if (world.nitroTime > 0L) {
         int frame = (Data.flameFrames[animTimer & 7] << 2) + 1;
         g.setClip(6, 12 - Data.spriteFrames[1][frame + 3], Data.spriteFrames[1][frame + 2], Data.spriteFrames[1][frame + 3]);
         g.drawImage(TrackScene.sprites[0], 6 - Data.spriteFrames[1][frame], 12 - Data.spriteFrames[1][frame + 3] - Data.spriteFrames[1][frame + 1], 0);
         int nextFrame = (Data.flameFrames[animTimer + 1 & 7] << 2) + 1;
         g.setClip(6 + (Data.spriteFrames[1][nextFrame + 2] >> 1), 12 - Data.spriteFrames[1][nextFrame + 3], Data.spriteFrames[1][nextFrame + 2], Data.spriteFrames[1][nextFrame + 3]);
         g.drawImage(TrackScene.sprites[0], 6 + (Data.spriteFrames[1][nextFrame + 2] >> 1) - Data.spriteFrames[1][nextFrame], 12 - Data.spriteFrames[1][nextFrame + 3] - Data.spriteFrames[1][nextFrame + 1], 0);
      }

      int remaining = 250 - (this.score >> 8);
      if (remaining < 0) {
         remaining = 0;
      }

      int fadeColor = remaining * 16777216;
      g.setClip(0, 0, 120, 130);
      // From race state 2 a panel slides in from x = 120, moving a quarter of the remaining
      // distance each frame until it reaches bossPanelX, with its label blinking during the slide.
      // Entity 1's health bar is 38 pixels wide and blinks while it flashes.
      if (world.raceState >= 2) {
         g.setClip(this.shakeOffset, 9, Data.hudFrames[1][2], Data.hudFrames[1][3]);
         g.drawImage(TrackScene.sprites[1], this.shakeOffset - Data.hudFrames[1][0], 9 - Data.hudFrames[1][1], 0);
         g.setClip(0, 0, 120, 130);
         g.setColor(0);
         g.fillRect(this.shakeOffset + Data.hudFrames[1][4] - 2, 9 + Data.hudFrames[1][5], Data.hudFrames[1][6] + 2, Data.hudFrames[1][7]);
         g.setColor(106, 110, 122);

         for (int part = 4; part < 12; part += 4) {
            g.fillRect(this.shakeOffset + Data.hudFrames[1][4 + part], 9 + Data.hudFrames[1][5 + part], Data.hudFrames[1][6 + part], Data.hudFrames[1][7 + part]);
         }

         g.setClip(this.shakeOffset + (Data.hudFrames[1][2] - Data.weaponIcons[(this.weaponType << 2) + 2] >> 1), 9 + (Data.hudFrames[1][3] - Data.weaponIcons[(this.weaponType << 2) + 3] >> 1), Data.weaponIcons[(this.weaponType << 2) + 2], Data.weaponIcons[(this.weaponType << 2) + 3]);
         g.drawImage(TrackScene.sprites[1], this.shakeOffset + (Data.hudFrames[1][2] - Data.weaponIcons[(this.weaponType << 2) + 2] >> 1) - Data.weaponIcons[this.weaponType << 2], 9 + (Data.hudFrames[1][3] - Data.weaponIcons[(this.weaponType << 2) + 3] >> 1) - Data.weaponIcons[(this.weaponType << 2) + 1], 0);
         g.setClip(0, 0, 120, 130);
         if (world.flashTimer[1] > 0 && (world.flashTimer[1] & 3) < 2) {
            g.setColor(16776960);
         } else {
            g.setColor(32768);
         }

         g.fillRect(this.shakeOffset + Data.bossBarX, 25, 38 * world.healthBar[1] / 100, 2);
         if (this.shakeOffset > Data.bossPanelX) {
            int slide = this.shakeOffset - Data.bossPanelX >> 2;
            this.shakeOffset -= slide;
            if (slide == 0) {
               this.shakeOffset = Data.bossPanelX;
            }

            if ((animTimer & 1) == 1) {
               GameCanvas.fonts[0].drawString(g, GameCanvas.getString(96 + this.weaponType), this.shakeOffset + Data.bossLabelX, 33, 0);
            }
         }
      }

      if (world.raceState == 0 && stage != 6) {
         int counterWidth = GameCanvas.fonts[0].stringWidth("" + this.killCount + "/" + this.killGoal);
         GameCanvas.fonts[0].drawString(g, "" + this.killCount + "/" + this.killGoal, Data.killCounterX - (counterWidth >> 1), 24, 0);
      }

      if (world.flagTimer > 0 && world.followState == 9) {
         int barX = world.screenX[0] + Data.spriteFrames[1][4] / 2;
         int barY = world.screenY[0] - (Data.spriteFrames[1][4] - Data.spriteFrames[1][4] / 4);
         int barWidth = world.bannerSpan * 20 / 100 >> 8;
         g.setColor(Data.chargeColors[world.bannerFlag]);
         g.fillRect(barX, barY, barWidth, 3);
         g.setColor(16776960);
         g.drawRect(barX, barY, 20, 3);
         world.bannerFlag = 0;
      }

      if (world.nitroTime > 0L) {
         int flameColor = randomInt(7) * 268435456 + 1073741824;
      }

      // The score blinks on half of each 4-frame cycle while it is under 21 or while scoreFlash
      // runs.
      if (this.score >> 8 >= 21 && this.scoreFlash <= 0 || (animTimer & 3) >= 2) {
         GameCanvas.fonts[0].drawString(g, "" + (this.score >> 8), 21, 24, 0);
      }

      if (this.scoreFlash > 0) {
         --this.scoreFlash;
      }

      // The clock drains 16 per driving frame, one displayed point per 16 frames. At 0 it clamps
      // and ends the race with phase 3.
      if (phase == 0 && paused == 0) {
         if (this.score > 0) {
            this.score -= 16;
         } else {
            this.score = 0;
            if (phase == 0) {
               this.changeState(3);
            }
         }
      }

      if (world.flashTimer[0] > 0 && (world.flashTimer[0] & 3) < 2) {
         flashColor = 16776960;
      }

      g.setColor(13631488 | flashColor);
      g.fillRect(25, 8, healthWidth, 2);
      g.setColor(this.bannerColors[animTimer & 3]);
      g.fillRect(18, 14, boostWidth, 1);
      // Nitro keeps ammo full. Otherwise one round returns whenever nextAmmoTime passes, and
      // flashTimer blinks the gauge for 8 frames.
      if (world.nitroTime > 0L) {
         this.ammo = 4;
      }

      if (this.ammo < 4 && this.nextAmmoTime <= nowMillis) {
         ++this.ammo;
         this.ammoDelay = this.ammoReloadTimes[this.ammo];
         this.nextAmmoTime = nowMillis + this.ammoDelay;
         this.flashTimer = 8;
      }

      g.setClip(4, Data.weaponPanelY, Data.hudFrames[2][2], Data.hudFrames[2][3]);
      g.drawImage(TrackScene.sprites[1], 4 - Data.hudFrames[2][0], Data.weaponPanelY - Data.hudFrames[2][1], 0);
      if (this.weaponMode < 2) {
         g.setClip(0, Data.weaponPanelY + 0, Data.hudFrames[7][2], Data.hudFrames[7][3]);
         g.drawImage(TrackScene.sprites[1], 4 - Data.hudFrames[7][0] - 4, Data.weaponPanelY - Data.hudFrames[7][1] + 0, 0);
         if (this.flashTimer <= 0 || (this.flashTimer & 1) != 0) {
            // The ammo fill is clipped down by 4 pixels per missing round.
            g.setClip(0, Data.weaponPanelY + (4 - this.ammo) * 4 + 0, Data.hudFrames[8][2], Data.hudFrames[8][3]);
            g.drawImage(TrackScene.sprites[1], 4 - Data.hudFrames[8][0] - 4, Data.weaponPanelY - Data.hudFrames[8][1] + 0, 0);
         }

         g.setClip(0, 0, 120, 130);
      }

      if (this.flashTimer > 0) {
         --this.flashTimer;
      }

      g.setClip(4 + Data.hudFrames[9 + this.weaponMode][4], Data.weaponPanelY + Data.hudFrames[9 + this.weaponMode][5], Data.hudFrames[9 + this.weaponMode][2], Data.hudFrames[9 + this.weaponMode][3]);
      g.drawImage(TrackScene.sprites[1], 4 + Data.hudFrames[9 + this.weaponMode][4] - Data.hudFrames[9 + this.weaponMode][0], Data.weaponPanelY + Data.hudFrames[9 + this.weaponMode][5] - Data.hudFrames[9 + this.weaponMode][1], 0);
      if (this.weaponMode == 1) {
         g.setClip(4 + Data.hudFrames[9 + this.weaponMode][6], Data.weaponPanelY + Data.hudFrames[9 + this.weaponMode][7], Data.hudFrames[9 + this.weaponMode][2], Data.hudFrames[9 + this.weaponMode][3]);
         g.drawImage(TrackScene.sprites[1], 4 + Data.hudFrames[9 + this.weaponMode][6] - Data.hudFrames[9 + this.weaponMode][0], Data.weaponPanelY + Data.hudFrames[9 + this.weaponMode][7] - Data.hudFrames[9 + this.weaponMode][1], 0);
      }

      g.setClip(0, 0, 120, 130);
      // Needle angle is 100 + speed / 17 degrees, wrapped at 360. Speed is capped at 5000 without
      // nitro, and beyond 5000 only half counts with nitro. So 0 gives 100, 5000 gives 394, which
      // wraps to 34, and 6900 in nitro gives 90.
      int needleSpeed = world.speed[0];
      if (world.nitroTime == 0L && needleSpeed > 5000) {
         needleSpeed = 5000;
      } else if (world.nitroTime > 0L) {
         needleSpeed = 5000 + (needleSpeed - 5000) / 2;
      }

      int angle = 100 + needleSpeed / 17;
      if (angle >= 360) {
         angle -= 360;
      }

      g.setClip(Data.gaugeX, Data.gaugeY, Data.hudFrames[3][2], Data.hudFrames[3][3]);
      g.drawImage(TrackScene.sprites[1], Data.gaugeX - Data.hudFrames[3][0], Data.gaugeY - Data.hudFrames[3][1], 0);
      g.setColor(5279984);

      int tick;
      for (tick = 4; tick < Data.hudFrames[3].length - 2; tick += 2) {
         g.fillRect(Data.gaugeX + Data.hudFrames[3][tick], Data.gaugeY + Data.hudFrames[3][tick + 1], 1, 1);
      }

      g.setColor(16711680);
      g.fillRect(Data.gaugeX + Data.hudFrames[3][tick], Data.gaugeY + Data.hudFrames[3][tick + 1], 3, 2);
      g.setClip(0, 0, 120, 130);
      g.setColor(16777215);
      g.drawLine(Data.gaugeX + (Data.hudFrames[3][2] >> 1), Data.gaugeY + (Data.hudFrames[3][3] >> 1), Data.gaugeX + (Data.hudFrames[3][2] >> 1) + cosTable[angle] / 852, Data.gaugeY + (Data.hudFrames[3][3] >> 1) + sinTable[angle] / 852);
      this.drawPopups(g);
      // The phase message fades in over 20 frames (progress +5 up to 100), then its wrapped lines
      // are centred vertically on black strips. Phases 5 and 7 draw the results table instead.
      if (phase > 0) {
         world.nitroTime = 0L;
         if (phaseProgress < 100) {
            phaseProgress += 5;
         }

         if (phase != 5 && phase != 7) {
            if (phaseProgress == 100) {
               int lineHeight = GameCanvas.fonts[0].getLineHeight();
               int lineY = (130 - GameCanvas.wrappedLines.size() * lineHeight) / 2 + (lineHeight >> 1);

               for (int line = 0; line < GameCanvas.wrappedLines.size(); ++line) {
                  g.setColor(0);
                  g.fillRect(0, lineY - lineHeight + 2, 120, lineHeight + 1);
                  String text = (String) GameCanvas.wrappedLines.elementAt(line);
                  GameCanvas.fonts[0].drawString(g, text, (120 - GameCanvas.fonts[0].stringWidth(text)) / 2, lineY, 0);
                  lineY += lineHeight;
               }

               ++this.intermissionCount;
            }
         } else {
            this.drawResults(g);
         }

         --phaseTimer;
         // When phaseTimer reaches 0: phase 7 and phase 5 request action 1, phase 3 action 2 and
         // phase 1 action 3. Phases 2 and 4 move to the results phase 5, and phase 6 resumes
         // driving at speed 4000.
         if (phaseTimer == 0) {
            if (phase == 7) {
               canvas.setPendingAction(1);
            } else if (phase != 2 && phase != 4 && phase != 5) {
               if (phase == 3) {
                  canvas.setPendingAction(2);
               } else if (phase == 1) {
                  canvas.setPendingAction(3);
               } else {
                  phase = 0;
                  world.speed[0] = 4000;
               }
            } else if (phase != 5) {
               this.changeState(5);
               this.initResults();
            } else {
               canvas.setPendingAction(1);
            }
         }

         // Phases 1, 2, 4 and 6 wait for input by holding the timer at 2. A weapon or fire key
         // press sets it to 1, so the next countdown reaches 0. Phases 3 and 7 expire after the
         // 100 frames set by changeState.
         if (phase == 1 || phase == 6 || phase == 2 || phase == 4) {
            this.flushInput(g);
            if ((canvas.keysPressed & 131072) == 0 && (canvas.keysPressed & 4128) == 0) {
               phaseTimer = 2;
            } else {
               phaseTimer = 1;
            }
         }
      }

      // The boost bar shows the nitro time left out of 200. Nitro restores 1 health every 8 frames
      // while health is below 100.
      if (world.nitroTime > 0L) {
         this.boostMeter = (int) world.nitroTime * 100 / 200;
         --world.nitroTime;
         if ((world.nitroTime & 7L) == 0L && world.healthBar[0] < 100) {
            ++world.healthBar[0];
         }

         if (world.nitroTime == 0L) {
            world.nitroTime = 0L;
            this.boostMeter = 0;
         }
      }

   }

   /**
    * The total row starts from the running game score. Stage 6 tallies damageTotal in place of
    * score and bumps.
    */
   private void initResults() {
      this.resultScores[2] = GameCanvas.score;
      this.resultScores[1] = 0;
      this.resultScores[0] = 0;
      if (stage == 6) {
         this.resultPending[0] = this.damageTotal;
      } else {
         this.resultPending[0] = this.score >> 8;
         this.resultPending[1] = this.enemyBumps;
      }

      this.resultDelay = 4;
      this.resultStage = 0;
   }

   private void drawResults(Graphics g) {
      int rowHeight = 15;
      int top = 52;
      int valueX = 120 - GameCanvas.fonts[0].stringWidth("00000");
      GameCanvas.fonts[0].setPage(0);
      GameCanvas.fonts[0].drawString(g, GameCanvas.getString(88), (120 - GameCanvas.fonts[0].stringWidth(GameCanvas.getString(88))) / 2, top, 0);

      for (int row = 0; row < 3; ++row) {
         GameCanvas.fonts[0].drawString(g, GameCanvas.getString(89 + row), 2, top + rowHeight + row * rowHeight, 0);
         GameCanvas.fonts[0].drawString(g, "" + this.resultScores[row], valueX, top + rowHeight + row * rowHeight, 0);
      }

      // The tally counts up with 4-frame pauses between rows. Row 0 adds 100 for each 10 pending
      // and 10 for each single one, so 25 pending gives +100, +100, then five +10, for 250. Row 1
      // adds 50 per bump. The totals are added into row 2 except in phase 7.
      if (this.resultDelay > 0) {
         --this.resultDelay;
      } else if (this.resultStage == 0) {
         if (this.resultPending[0] > 0) {
            if (this.resultPending[0] >= 10) {
               this.resultScores[0] += 100;
               this.resultPending[0] -= 10;
            } else {
               this.resultScores[0] += 10;
               --this.resultPending[0];
            }
         } else {
            ++this.resultStage;
            this.resultDelay = 4;
         }
      } else if (this.resultStage == 1) {
         if (this.resultPending[1] > 0) {
            this.resultScores[1] += 50;
            --this.resultPending[1];
         } else {
            ++this.resultStage;
            this.resultDelay = 4;
         }
      } else if (this.resultStage == 2) {
         ++this.resultStage;
         if (phase != 7) {
            this.resultScores[2] = this.resultScores[2] + this.resultScores[0] + this.resultScores[1];
         }

         GameCanvas.score = this.resultScores[2];
      }

      phaseTimer = 2;
      this.flushInput(g);
      // A key press skips the count-up by adding everything still pending at once. A press after
      // the tally has finished sets phaseTimer to 1 so drawHud leaves the results.
      if ((canvas.keysPressed & 131072) != 0 || (canvas.keysPressed & 4128) != 0) {
         if (this.resultStage == 3) {
            phaseTimer = 1;
         }

         if (this.resultStage <= 2) {
            this.resultScores[0] += this.resultPending[0] * 10;
            this.resultScores[1] += this.resultPending[1] * 50;
            this.resultScores[2] = this.resultScores[2] + this.resultScores[0] + this.resultScores[1];
            this.resultPending[0] = 0;
            this.resultPending[1] = 0;
         }

         this.resultStage = 3;
         GameCanvas.score = this.resultScores[2];
      }

   }

   private void flushInput(Graphics g) {
      canvas.updateLabels(6, 8);
   }

   /**
    * Stage 2 turns phase 2 into phase 4. The message for the phase is string 100 + phase, wrapped
    * to 112 pixels, and the timer restarts at 100.
    */
   public void changeState(int newPhase) {
      GameCanvas.audio.stopAllEffects();
      if (newPhase == 2 && stage == 2) {
         newPhase = 4;
      }

      phase = newPhase;
      phaseProgress = 0;
      phaseTimer = 100;
      GameCanvas.clearWrapped();
      GameCanvas.wrapText(GameCanvas.getString(100 + phase), 0, 112);
   }

   private void initTables() {
      // Builds full-circle tables from one quarter wave using sin(a) = cos(90 - a) and sign flips
      // per quadrant. Data.cosines is read at indices 0 to 90.
      for (int angle = 0; angle < 90; ++angle) {
         cosTable[angle] = Data.cosines[angle];
         cosTable[angle + 270] = Data.cosines[90 - angle];
         cosTable[angle + 180] = (short) -Data.cosines[angle];
         cosTable[angle + 90] = (short) -Data.cosines[90 - angle];
         sinTable[angle] = Data.cosines[90 - angle];
         sinTable[angle + 90] = Data.cosines[angle];
         sinTable[angle + 180] = (short) -Data.cosines[90 - angle];
         sinTable[angle + 270] = (short) -Data.cosines[angle];
      }

      // tab.bin holds row positions for a 220-row ground. Scaling by 130/220 fits them to this
      // screen, and groundHeight goes from 90 to 53.
      this.perspectiveTab = loadIntArray("tab.bin");
      this.groundHeight = this.groundHeight * 130 / 220;

      for (int index = 0; index < this.perspectiveTab.length; ++index) {
         this.perspectiveTab[index] = this.perspectiveTab[index] * 130 / 220;
      }

      for (int index = 0; index < this.sectionLengths.length; ++index) {
         this.sectionLengths[index] = this.sectionLengths[index] * 120 / 176;
      }

      // Recomputed from viewWidth so the two cannot disagree.
      this.halfWidth = this.viewWidth >> 1;
      this.lineBase = -(this.viewWidth - 120 >> 1);

      for (int index = 0; index < this.perspectiveTab.length; ++index) {
         this.scanlineOffsets[index] = this.perspectiveTab[index] << 8;
      }

      // spread runs of equal scanline values into fractional steps
      int runStart = 0;
      int runLength = 0;
      // A run of 4 equal values gets +0, +64, +128 and +192, so depth steps through the run
      // instead of jumping.
      for (int index = 0; index < this.scanlineOffsets.length; ++index) {
         if (this.scanlineOffsets[index] == this.scanlineOffsets[runStart]) {
            ++runLength;
         } else if (runLength > 1) {
            int fraction = 0;
            for (int step = runStart; step < index; ++step) {
               this.scanlineOffsets[step] += fraction;
               fraction += 256 / runLength;
            }

            runStart = index;
            runLength = 1;
         } else {
            runStart = index;
            runLength = 1;
         }
      }

      // Start horizon at 130 - 53 = 77, until updateCamera recomputes it.
      this.horizonY = 130 - this.groundHeight;
   }

   /**
    * Returns 0 to bound - 1. A bound of 0 throws ArithmeticException, which is caught and gives 0.
    */
   public static int randomInt(int bound) {
      try {
         return Math.abs(random.nextInt() % bound);
      } catch (Exception e) {
         return 0;
      }
   }

   /**
    * Takes the first free slot of four. When all are busy the particle is dropped.
    */
   public static void spawnParticle(int x, int y, int kind) {
      for (int slot = 0; slot < 16; slot += 4) {
         if (effectSlots[slot] == 0) {
            effectSlots[slot] = 4;
            effectSlots[slot + 1] = x;
            effectSlots[slot + 2] = y;
            effectSlots[slot + 3] = kind;
            return;
         }
      }

   }

   /**
    * The circle grows from 12 to 16 to 20 pixels as life goes 4, 8, 12, with the colour shifting
    * per step by kind (0 or other).
    */
   public void drawParticles(Graphics g) {
      for (int slot = 0; slot < 16; slot += 4) {
         if (effectSlots[slot] > 0) {
            int size = 8 + effectSlots[slot];
            if (effectSlots[slot + 3] == 0) {
               g.setColor(14737408 - effectSlots[slot] * 264192);
            } else {
               g.setColor(57568 - effectSlots[slot] * 2052);
            }

            g.fillArc(effectSlots[slot + 1] - (size >> 1), effectSlots[slot + 2] - (size >> 1), size, size, 0, 360);
            effectSlots[slot] += 4;
            effectSlots[slot] &= 15;
         }
      }

   }

   /**
    * Sound requests only play in phase 0. An id of 7 or more stops the previously queued effect
    * first and becomes the new queued one.
    */
   private void processEvents() {
      if (phase == 0) {
         if (this.pendingSfx != -1) {
            if (this.pendingSfx >= 7) {
               if (this.queuedSfx >= 0) {
                  GameCanvas.audio.stopEffect(this.queuedSfx);
               }

               this.queuedSfx = this.pendingSfx;
               this.sfxTimer = 0;
               this.sfxPriority = 10;
            }

            // only sound ids from 7 up are played
            if (this.pendingSfx < 7) {
               this.pendingSfx = -1;
            } else {
               GameCanvas.audio.playEffect(this.pendingSfx);
            }

            this.pendingSfx = -1;
         }

      } else {
         this.sfxTimer = 0;
      }
   }

   /**
    * Popups are centred horizontally, whatever x is passed, and kept at y 20 or lower. A popup
    * overlapping an active one within a line height is pushed one line below it. With four active
    * popups the new one is dropped.
    */
   public void showPopup(String text, int x, int y) {
      int lineHeight = GameCanvas.fonts[0].getLineHeight();

      for (int slot = 0; slot < 4; ++slot) {
         if (popupActive[slot] == 0) {
            popupTimer[slot] = 40;
            popupActive[slot] = 1;
            popupText[slot] = text;
            int left = 120 - GameCanvas.fonts[0].stringWidth(popupText[slot]) >> 1;
            if (y < 20) {
               y = 20;
            }

            for (int other = 0; other < 4; ++other) {
               if (slot != other && popupActive[other] > 0 && y >= popupY[other] - lineHeight && y < popupY[other] + lineHeight) {
                  y = popupY[other] + lineHeight;
               }
            }

            popupX[slot] = left;
            popupY[slot] = y;
            return;
         }
      }

   }

   /**
    * Each popup lives 20 frames (timer 40, minus 2 per frame) and rises 8 pixels per frame. Its
    * bar widens from 0 to 152 pixels as the timer falls. Text 120 pixels or wider is split at its
    * first space into two centred lines.
    */
   public void drawPopups(Graphics g) {
      for (int slot = 0; slot < 8; ++slot) {
         if (popupActive[slot] > 0) {
            int textCenter = GameCanvas.fonts[0].stringWidth(popupText[slot]) / 2;
            g.setColor(16711680);
            int barX = popupX[slot] + textCenter - (80 - (popupTimer[slot] << 1));
            int barY = popupY[slot] + 3 - GameCanvas.fonts[0].getLineHeight();
            int barWidth = 80 - (popupTimer[slot] << 1) << 1;
            g.fillRect(barX, barY, barWidth, GameCanvas.fonts[0].getLineHeight());
            if (GameCanvas.fonts[0].stringWidth(popupText[slot]) >= 120) {
               String first = popupText[slot].substring(0, popupText[slot].indexOf(" "));
               GameCanvas.fonts[0].drawString(g, first, 120 - GameCanvas.fonts[0].stringWidth(popupText[slot].substring(0, popupText[slot].indexOf(" "))) >> 1, popupY[slot], 0);
               String second = popupText[slot].substring(popupText[slot].indexOf(" ") + 1, popupText[slot].length());
               int secondX = 120 - GameCanvas.fonts[0].stringWidth(popupText[slot].substring(popupText[slot].indexOf(" ") + 1, popupText[slot].length())) >> 1;
               GameCanvas.fonts[0].drawString(g, second, secondX, popupY[slot] + GameCanvas.fonts[0].getLineHeight(), 0);
            } else {
               GameCanvas.fonts[0].drawString(g, popupText[slot], popupX[slot], popupY[slot], 0);
            }

            popupY[slot] -= 8;
            popupTimer[slot] -= 2;
            if (popupTimer[slot] == 0) {
               popupActive[slot] = 0;
            }
         }
      }

   }

   /**
    * Reads a count and then that many big-endian ints from a resource at the root of the class
    * path. On an IOException it returns what it had: null before the count, or a partly filled
    * array.
    */
   public static int[] loadIntArray(String name) {
      int[] values = null;

      try {
         InputStream input = Runtime.getRuntime().getClass().getResourceAsStream("/" + name);
         DataInputStream stream = new DataInputStream(input);
         int count = stream.readInt();
         values = new int[count];

         for (int index = 0; index < count; ++index) {
            values[index] = stream.readInt();
         }

         input.close();
         return values;
      } catch (IOException e) {
         return values;
      }
   }
}
