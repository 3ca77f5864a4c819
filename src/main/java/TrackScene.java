/*
 * Runs and draws every moving thing on the road, holding each in one slot of 32 parallel arrays,
 * where an entityType of 0 marks a free slot. Each frame updateEntities advances the player, ticks
 * timers, steers each slot by its type, moves it, projects it to a screen point through the
 * owner's perspective tables, frees slots that left the view and tests hits, then moves the chain
 * links. sortByDepth must run after that and before renderEntities, which draws in its order.
 * raceState is 0 while riders race, 1 once the boss is due and 2 once it is in view. updateDuel,
 * updateCountdown and decayBoost are separate public steps, not called from updateEntities.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world of a level: the player, the riders, the boss, the shots and the hazards on the road.
 * Each frame it moves them, projects them through GameScreen2's perspective tables, lets them
 * meet and draws them far to near. Slot 0 is the player, 1..5 the riders (1 becomes the boss),
 * 6..31 shots and hazards.
 */
public class TrackScene {
   /**
    * Static, so shared by every scene; a slot is picked by the first number of a Data.spriteFrames
    * row.
    */
   public static Image[] sprites = new Image[6];
   GameScreen2 owner;
   int[] frameX = new int[6];
   int[] frameY = new int[6];
   /**
    * 1 player, 2 rider, 4 fireball, 5 homing missile, 12 boss shot, 21 and 34 ramp, 40 obstacle,
    * 42 marker, 64 and up a boss; 0 frees the slot.
    */
   int[] entityType = new int[32];
   /**
    * Set by project to 1 while the depth line lies between 0 and the owner's bottomLine.
    */
   int[] visible = new int[32];
   /**
    * Distance along the road in 1/256 units; shifting right by 8 gives depth lines, so 76800 is
    * 300 units.
    */
   int[] worldZ = new int[32];
   int[] lateralPos = new int[32];
   /**
    * Height above the road, which raises the screen point in computeScreenPos.
    */
   int[] lateral = new int[32];
   int[] speed = new int[32];
   int[] screenX = new int[32];
   int[] screenY = new int[32];
   int[] healthBar = new int[32];
   /**
    * 0 alive; positive counts frames since the crash; negative means retired and skipped.
    */
   int[] deadTimer = new int[32];
   int[] flashTimer = new int[32];
   int[] fleeTimer = new int[32];
   int[] stunTimer = new int[32];
   int[] swerveTimer = new int[32];
   int[] hitCooldown = new int[32];
   int[] subState = new int[32];
   int[] animFrame = new int[32];
   int[] targetLateral = new int[32];
   int[] targetSpeed = new int[32];
   int[] tiltAngle = new int[32];
   int[] spawnTimer = new int[32];
   int[] target = new int[32];
   int[] drawOrder = new int[32];
   int drawCount = 0;
   /**
    * One array reused by findNearestPair, so each call overwrites what the previous caller got.
    */
   int[] nearest = new int[2];
   /**
    * 21 chain links of four ints each: screen x, screen y and a wave angle that decays every
    * frame.
    */
   int[] flagPoints = new int[84];
   long nitroTime;
   int raceState;
   /**
    * 0 on the road, 1 airborne after a ramp, 2 falling into a road gap; collisions with the player
    * are off while it is nonzero.
    */
   int countdown;
   /**
    * Vertical offset of the player sprite in 1/256 pixels; startSpeed is its change per frame.
    */
   int startOffset;
   int startSpeed;
   /**
    * Projection origin 3072 behind the player, so the player sits 12 lines above bottomLine.
    */
   int viewLeft;
   int viewRight;
   int leaderIndex;
   int finishLine;
   int finishY;
   int horizonY;
   int hudFlash;
   int sparkTimer;
   /**
    * Set to plus or minus 8 or 10 when a rider touches the player.
    */
   int steerBias;
   int nitroCooldown;
   /**
    * Compared with the player's lateralPos to pick the lean frame.
    */
   int prevLeadPosY;
   int comboCount;
   /**
    * Slot the chain is hooked to once followState reaches 9.
    */
   int followIndex;
   int followState;
   /**
    * Chain frame counter; 0 means no chain.
    */
   int flagTimer;
   /**
    * Multiplies the chain reach, so its sign picks the side the chain swings to.
    */
   int tiltLevel;
   /**
    * Wobble amplitudes of the chain; each loses 1 every fourth chain frame.
    */
   int wobbleX;
   int wobbleY;
   /**
    * bannerX is the span from the chain's start to its far end; bannerY holds the player's screen
    * x, where the chain starts.
    */
   int bannerX;
   int bannerY;
   int bannerSpan;
   int bannerFlag;
   int fanfareTimer;
   /**
    * On stage 4 this is the whole boss type rather than an offset from 64.
    */
   int lastMode;
   int viewMode;
   int hitCount;
   int trophyOffset;
   int firstLapDone;
   /**
    * Slot of the dueling rider, 0 for none.
    */
   int duelState;
   int duelTimer;
   int duelCooldown;

   public TrackScene(GameScreen2 owner) {
      this.owner = owner;
   }

   public void updateEntities(Graphics g) {
      // The player moves before the loop, so viewLeft and every steering step read this frame's
      // position.
      this.worldZ[0] += this.speed[0];
      this.viewLeft = this.worldZ[0] - 3072;
      this.viewRight = this.worldZ[0];
      this.horizonY = this.owner.horizonY;
      // This also remakes the boss while raceState is 1 and slot 1 holds a dead boss or a type
      // other than bossType().
      if (this.raceState == 1 && (this.entityType[1] != this.bossType() || this.deadTimer[1] != 0)) {
         this.startBoss();
      }

      for (int index = 0; index < 32; ++index) {
         if (this.entityType[index] == 0) {
            continue;
         }

         // These three timers only count down to 0 here; other code sets them.
         if (this.flashTimer[index] > 0) {
            --this.flashTimer[index];
         }

         if (this.fleeTimer[index] > 0) {
            --this.fleeTimer[index];
         }

         if (this.hitCooldown[index] > 0) {
            --this.hitCooldown[index];
         }

         // Retired slots are hidden and skip moving, projection and collision, yet keep their
         // type.
         if (this.deadTimer[index] < 0) {
            this.visible[index] = 0;
            continue;
         }

         // Crashed slots get no steering but still move, slowing by 200 a frame, and updateDead
         // may retire them at once.
         if (this.deadTimer[index] > 0) {
            this.updateDead(index);
            if (this.deadTimer[index] < 0) {
               continue;
            }
         } else if (this.entityType[index] == 2) {
            this.steerRider(index);
         } else if (this.entityType[index] >= 64) {
            this.steerBoss(index);
         } else if (this.entityType[index] == 5) {
            this.steerMissile(index);
         } else if (this.entityType[index] == 12) {
            // A boss shot slides toward the player's lane by at most 6 per frame.
            this.lateralPos[index] += this.clamp(this.lateralPos[0] - this.lateralPos[index], 6);
         }

         // Slot 0 already moved before the loop.
         if (index > 0) {
            this.worldZ[index] += this.speed[index];
         }

         int line = this.project(index);
         this.owner.updateEnemy(index);
         int type = this.entityType[index];
         boolean shot = type == 4 || type == 5 || type == 12;
         // Slots other than the player, riders and bosses are freed once their line passes 479
         // behind the view; shots are also freed past the far end below 0, while hazards ahead
         // stay until they come into view.
         if (index > 0 && type < 64 && type != 2 && (line > 479 || shot && line < 0)) {
            this.entityType[index] = 0;
         } else {
            this.collide(index);
         }
      }

      if (this.comboCount > 0) {
         --this.comboCount;
      }

      this.updateChain();
      // isEnemy needs slot 1 to be visible, so raceState stays 1 until the boss, placed 300 units
      // ahead, comes within the drawn lines.
      if (this.raceState == 1 && this.isEnemy(1)) {
         this.raceState = 2;
      }

      if (this.raceState >= 2) {
         if (GameScreen2.stage == 2) {
            this.leaderIndex = 1;
            // For example, a finishLine of 100 gives a finishY of 40; anything up to 60 gives 0.
            this.finishY = Math.max(0, this.finishLine - 60);
         }

         // nightMode, which startNight sets, keeps this to once per ride.
         if (GameScreen2.stage == 1 && !this.owner.nightMode) {
            this.startNight();
         }
      }
   }

   /**
    * Stage 4 takes lastMode as the whole type; other stages add levelTypes[stage] to 64.
    */
   private int bossType() {
      if (GameScreen2.stage == 4) {
         return this.lastMode;
      }

      return 64 + GameData.levelTypes[GameScreen2.stage];
   }

   // slot 1 becomes the boss, 300 units ahead; the other riders leave the race
   private void startBoss() {
      this.owner.resetTargeting();
      this.entityType[1] = this.bossType();
      // The boss type minus 64, the index that Data.weaponIcons groups portraits by.
      this.owner.weaponType = this.entityType[1] - 64;
      this.healthBar[1] = 100;
      this.deadTimer[1] = 0;
      this.fleeTimer[1] = 0;
      this.flashTimer[1] = 0;
      this.worldZ[1] = this.worldZ[0] + 76800;
      this.speed[1] = this.speed[0];
      this.lateralPos[1] = 0;
      this.targetLateral[1] = 0;
      // Riders 2..5 are retired with deadTimer -1, so updateDead never respawns them.
      for (int index = 2; index < 6; ++index) {
         this.deadTimer[index] = -1;
         this.visible[index] = 0;
      }

      // Cancels any duel, whose slot may now hold the boss.
      this.duelState = 0;
   }

   // stage 1: the boss fight rides into the night, the road ends 2500 units ahead
   private void startNight() {
      this.owner.nightMode = true;
      this.owner.variant = 0;
      // 640000 is 2500 units; the same point becomes the checkpoint.
      this.owner.lastSpawnZ = this.worldZ[0] + 640000;
      this.owner.checkpointPos = this.owner.lastSpawnZ;
      // Star pairs are (x, y): x from randomInt(120), y from randomInt(horizonY).
      for (int index = 0; index < this.owner.starPositions.length; index += 2) {
         this.owner.starPositions[index] = GameScreen2.randomInt(120);
         this.owner.starPositions[index + 1] = GameScreen2.randomInt(this.owner.horizonY);
      }

      // The checkpoint save is skipped in demo builds and in demo play. The byte casts keep low
      // bytes: score bits 8..23 go to flags 10 and 11, so a score of 51200 stores 0xC8 and 0;
      // health and boostMeter each take one byte.
      if (!GameCanvas.demoBuild && !GameScreen2.demoMode) {
         GameCanvas.flags[10] = (byte) (this.owner.score >> 8);
         GameCanvas.flags[11] = (byte) (this.owner.score >> 16);
         GameCanvas.flags[12] = (byte) this.healthBar[0];
         GameCanvas.flags[13] = (byte) this.owner.boostMeter;
         GameCanvas.menuScreen.saveProgress();
      }
   }

   /**
    * Called once per frame while deadTimer is positive.
    */
   private void updateDead(int index) {
      ++this.deadTimer[index];
      if (index == 0) {
         // The player's timer only counts up; after 40 frames in phase 0 the owner gets
         // changeState(1).
         if (this.deadTimer[0] >= 40 && GameScreen2.phase == 0) {
            this.owner.changeState(1);
         }

         return;
      }

      this.speed[index] = Math.max(0, this.speed[index] - 200);
      // Riders wait 40 frames; bosses keep counting until startBoss replaces them while raceState
      // is 1.
      if (this.entityType[index] == 2 && this.deadTimer[index] >= 40) {
         if (this.raceState == 0) {
            // a new rider comes in from behind the camera or over the horizon
            this.worldZ[index] = this.worldZ[0] + (GameScreen2.randomInt(2) == 0 ? -25600 : 102400);
            // (randomInt(5) - 2) * 200 picks a lane on a 200 grid centred on 0.
            this.lateralPos[index] = (GameScreen2.randomInt(5) - 2) * 200;
            this.targetLateral[index] = this.lateralPos[index];
            this.speed[index] = this.speed[0];
            this.healthBar[index] = 100;
            this.deadTimer[index] = 0;
            this.flashTimer[index] = 0;
            this.fleeTimer[index] = 0;
         } else {
            // Once the boss is due, a fallen rider stays out.
            this.deadTimer[index] = -1;
            this.visible[index] = 0;
         }
      }
   }

   // riders change lanes now and then and keep within 150 units ahead of the player
   private void steerRider(int index) {
      // The cruise speed goal is held in tiltAngle; in a duel, updateDuel's targetSpeed is used
      // instead and the lateral step doubles.
      int goal = this.tiltAngle[index];
      int step = 8;
      if (this.duelState == index) {
         goal = this.targetSpeed[index];
         step = 16;
      } else {
         // Outside a duel, a new lane is chosen every 30 + randomInt(60) frames.
         if (--this.subState[index] <= 0) {
            this.subState[index] = 30 + GameScreen2.randomInt(60);
            this.targetLateral[index] = (GameScreen2.randomInt(5) - 2) * 200;
         }

         int ahead = this.worldZ[index] - this.worldZ[0];
         // 38400 is 150 units ahead, where the rider slows to player speed minus 1000; 12800 is 50
         // units behind, where it speeds up to player speed plus 600.
         if (ahead > 38400) {
            goal = this.speed[0] - 1000;
         } else if (ahead < -12800) {
            goal = this.speed[0] + 600;
         }

         this.targetSpeed[index] = goal;
      }

      // Speed eases by at most 60 a frame and holds while fleeTimer runs; a speed of 5000 heading
      // for 5200 becomes 5060.
      if (this.fleeTimer[index] == 0) {
         this.speed[index] += this.clamp(goal - this.speed[index], 60);
      }

      this.lateralPos[index] += this.clamp(this.targetLateral[index] - this.lateralPos[index], step);
   }

   // the boss weaves and holds 30 units ahead, except while it charges off to shoot
   private void steerBoss(int index) {
      if (--this.subState[index] <= 0) {
         // Boss lanes are 150 apart.
         this.subState[index] = 40 + GameScreen2.randomInt(60);
         this.targetLateral[index] = (GameScreen2.randomInt(5) - 2) * 150;
      }

      this.lateralPos[index] += this.clamp(this.targetLateral[index] - this.lateralPos[index], 6);
      // With comboDamage above 1048576, or fleeTimer running, the boss keeps its current speed.
      if (this.fleeTimer[index] == 0 && this.owner.comboDamage <= 1048576) {
         // The gap to the point 30 units ahead, shifted right by 4 and bounded to -2000..600, is
         // added to the player's speed; a boss 50 units ahead gets (7680 - 12800) >> 4 = -320.
         this.speed[index] = this.speed[0] + Math.max(-2000, Math.min(600, this.worldZ[0] + 7680 - this.worldZ[index] >> 4));
      }
   }

   private void steerMissile(int index) {
      int aim = this.target[index];
      // It homes only on a living rider or boss in a slot above 0; otherwise the missile flies
      // straight.
      if (aim > 0 && this.deadTimer[aim] == 0 && (this.entityType[aim] == 2 || this.entityType[aim] >= 64)) {
         this.lateralPos[index] += this.clamp(this.lateralPos[aim] - this.lateralPos[index], 16);
      }
   }

   private int clamp(int value, int limit) {
      return Math.max(-limit, Math.min(limit, value));
   }

   private boolean isEnemy(int index) {
      // from the goal kill until startBoss, rider 1 is not hit: it is about to become the boss
      return (this.entityType[index] == 2 || this.entityType[index] >= 64) && this.deadTimer[index] == 0 && this.visible[index] != 0
            && (index != 1 || this.raceState != 1 || this.entityType[1] == this.bossType());
   }

   // the ride goes on: no time up or stage end, and the bike is not crashing
   private boolean playing() {
      return GameScreen2.phase == 0 && this.deadTimer[0] == 0;
   }

   private int project(int index) {
      // For example, a slot 100 units ahead of the player gives (25600 + 3072) >> 8 = 112, so its
      // line is bottomLine - 112.
      int line = this.owner.bottomLine - (this.worldZ[index] - this.viewLeft >> 8);
      int[] pos = this.computeScreenPos(index, line, this.lateralPos[index], this.lateral[index]);
      this.screenX[index] = pos[0];
      this.screenY[index] = pos[1];
      if (index == 0) {
         // Raises or lowers the player sprite during jumps and falls.
         this.screenY[0] += this.startOffset >> 8;
      }

      this.visible[index] = line >= 0 && line <= this.owner.bottomLine ? 1 : 0;
      return line;
   }

   private void collide(int index) {
      int type = this.entityType[index];
      // Nothing hits the player while it is crashed, outside phase 0 or in the air.
      boolean playerFree = index > 0 && this.playing() && this.countdown == 0;
      int across = this.lateralPos[index] - this.lateralPos[0];
      int ahead = this.worldZ[index] - this.worldZ[0];
      if (type == 4 || type == 5) {
         // A fireball or missile hits the first living rider or boss in slots 1..5 within 4096 in
         // depth and 80 across, and is then freed.
         for (int other = 1; other < 6; ++other) {
            if (this.playing() && this.isEnemy(other) && Math.abs(this.worldZ[index] - this.worldZ[other]) < 4096 && Math.abs(this.lateralPos[index] - this.lateralPos[other]) < 80) {
               this.owner.fireShot(other, false);
               this.entityType[index] = 0;
               return;
            }
         }
      } else if (type == 12) {
         if (playerFree && Math.abs(ahead) < 4096 && Math.abs(across) < 70) {
            this.owner.applyDamage(0, -10);
            GameScreen2.spawnParticle(this.screenX[0], this.screenY[0] - 17, 1);
            this.entityType[index] = 0;
         }
      } else if (playerFree && (type == 21 || type == 34)) {
         this.owner.checkCollision(index, 100);
      } else if (type == 40) {
         // The window reaches back by the player's speed plus 1024, so a fast bike cannot pass an
         // obstacle in one frame; at speed 2048 it spans -3072..1024. Markers (42) match no branch
         // and never collide.
         if (playerFree && ahead <= 1024 && ahead > -this.speed[0] - 1024 && Math.abs(across) < 70) {
            this.owner.applyDamage(0, -10);
            GameScreen2.spawnParticle(this.screenX[0], this.screenY[0] - 17, 1);
            this.entityType[index] = 0;
         }
      } else if (playerFree && this.isEnemy(index) && this.hitCooldown[index] == 0
            && Math.abs(ahead) < 2048 && Math.abs(across) < 110) {
         // side-on contact: the player rams the rider and can't steer into it for a moment
         this.owner.fireShot(index, true);
         this.steerBias = across > 0 ? 8 : -8;
         // Gives 10 frames before the same rider can be rammed again.
         this.hitCooldown[index] = 10;
      }
   }

   // the Hell Chain: it swings out for 12 frames, holds its reach, then comes back
   private void updateChain() {
      // The chain is idle while flagTimer is 0.
      if (this.flagTimer == 0) {
         return;
      }

      ++this.flagTimer;
      this.bannerY = this.screenX[0];
      int handY = this.screenY[0] - 18;
      int endY = handY;
      // Hooked: the victim is dragged at the player's speed and the chain ends at it; a bannerSpan
      // of 25600 or more, with the victim still an enemy, passes minus its whole health to
      // applyDamage.
      if (this.followState >= 9) {
         int victim = this.followIndex;
         this.speed[victim] = this.speed[0];
         this.bannerX = this.screenX[victim] - this.bannerY;
         endY = this.screenY[victim] - 12;
         if (this.bannerSpan >= 25600 && this.isEnemy(victim) && this.playing()) {
            this.owner.applyDamage(victim, -this.healthBar[victim]);
         }
      } else {
         // A nonzero fanfareTimer cuts the swing short and jumps to the return.
         if (this.fanfareTimer != 0) {
            this.fanfareTimer = 0;
            if (this.flagTimer < 21) {
               this.flagTimer = 21;
            }
         }

         // Reach grows by 5 per frame to 60 at frame 12, holds through frame 20, then shrinks by 7
         // a frame down to 7 at frame 27; frame 24 gives 28. At frame 28 the chain ends.
         int reach = 60;
         if (this.flagTimer <= 12) {
            reach = this.flagTimer * 5;
         } else if (this.flagTimer > 20) {
            reach = (28 - this.flagTimer) * 7;
         }

         this.bannerX = this.tiltLevel * reach;
         if (this.flagTimer >= 28) {
            this.flagTimer = 0;
            this.followIndex = 0;
         }
      }

      if ((this.flagTimer & 3) == 0) {
         this.wobbleX = Math.max(0, this.wobbleX - 1);
         this.wobbleY = Math.max(0, this.wobbleY - 1);
      }

      // Each link lies link/20 of the way from the hand to the end, plus a wave whose phase steps
      // 18 degrees per link; its angle loses a quarter plus 1 each frame, so 100 becomes 74, then
      // 55.
      for (int link = 0; link < 21; ++link) {
         int angle = this.flagPoints[4 * link + 2];
         angle -= (angle >> 2) + 1;
         if (angle < 0) {
            angle = 0;
         }

         this.flagPoints[4 * link + 2] = angle;
         int wave = (angle + link * 18) % 360;
         this.flagPoints[4 * link] = this.bannerY + this.bannerX * link / 20 + GameScreen2.cosTable[wave] * this.wobbleX / 17040;
         this.flagPoints[4 * link + 1] = handY + (endY - handY) * link / 20 + GameScreen2.sinTable[wave] * this.wobbleY / 8520;
      }
   }

   // a rider comes alongside every duelTimer frames, strikes the player once and backs off
   public void updateDuel() {
      // Duels run only in phase 0, before the boss, while the player is not crashed.
      if (GameScreen2.phase != 0 || this.raceState != 0 || this.deadTimer[0] != 0) {
         this.duelState = 0;
         return;
      }

      if (this.duelState == 0) {
         // While idle, the cooldown runs out first, then duelTimer; when it expires, the nearest
         // enemy up to 400 units ahead becomes the duelist with 200 frames to strike, or the
         // search repeats in 50.
         if (this.duelCooldown > 0) {
            --this.duelCooldown;
         } else if (--this.duelTimer <= 0) {
            this.duelState = this.findNearestPair(0, 400)[0];
            this.duelTimer = this.duelState > 0 ? 200 : 50;
         }

         return;
      }

      int rider = this.duelState;
      int side = this.lateralPos[rider] >= this.lateralPos[0] ? 1 : -1;
      // The rider pulls alongside, 140 off on the side it already holds, at the player's speed
      // plus the gap shifted right by 3 and bounded to 800; a rider 20 units behind gets +640.
      this.targetLateral[rider] = this.lateralPos[0] + side * 140;
      this.targetSpeed[rider] = this.speed[0] + this.clamp(this.worldZ[0] - this.worldZ[rider] >> 3, 800);
      // The duel ends if the rider crashed, changed type or ran out of time.
      if (this.deadTimer[rider] != 0 || this.entityType[rider] != 2 || --this.duelTimer <= 0) {
         this.endDuel();
      } else if (Math.abs(this.worldZ[rider] - this.worldZ[0]) < 2048 && Math.abs(this.lateralPos[rider] - this.lateralPos[0]) < 160) {
         this.owner.applyDamage(0, -5);
         this.steerBias = side * 10;
         GameScreen2.spawnParticle(this.screenX[0] + side * 8, this.screenY[0] - 17, 1);
         this.speed[rider] = this.speed[0] - 600;
         this.targetLateral[rider] = this.lateralPos[0] + side * 300;
         this.endDuel();
      }
   }

   /**
    * A 100-frame cooldown, then 300 + randomInt(300) frames until the next search.
    */
   private void endDuel() {
      this.duelState = 0;
      this.duelCooldown = 100;
      this.duelTimer = 300 + GameScreen2.randomInt(300);
   }

   /**
    * An insertion sort by worldZ, largest first, so nearer slots draw over farther ones; equal
    * depths keep slot order.
    */
   public void sortByDepth() {
      this.drawCount = 0;
      for (int index = 0; index < 32; ++index) {
         if (this.entityType[index] != 0 && this.visible[index] != 0) {
            int place = this.drawCount++;
            while (place > 0 && this.worldZ[this.drawOrder[place - 1]] < this.worldZ[index]) {
               this.drawOrder[place] = this.drawOrder[place - 1];
               --place;
            }

            this.drawOrder[place] = index;
         }
      }
   }

   public void renderEntities(Graphics g, boolean overlay) {
      for (int n = 0; n < this.drawCount; ++n) {
         int index = this.drawOrder[n];
         int type = this.entityType[index];
         int dead = this.deadTimer[index];
         // Flashing slots skip two frames in four; crashed ones blink the same way, and crashed
         // non-players vanish after 30 frames.
         if (this.flashTimer[index] > 0 && (this.flashTimer[index] & 2) != 0 || dead > 0 && ((dead & 2) != 0 || dead > 30 && index > 0)) {
            continue;
         }

         int row = this.owner.perspectiveTab[this.owner.bottomLine - (this.worldZ[index] - this.viewLeft >> 8)];
         // Sprite size comes from the perspective row: 36 and up gives the nearest frame 0, below
         // 8 the farthest frame 3; row 25 gives frame 1.
         int far = row >= 36 ? 0 : row >= 20 ? 1 : row >= 8 ? 2 : 3;
         if (type == 1) {
            int lean = this.lateralPos[0] - this.prevLeadPosY;
            // Frame 2 when the player moved more than 3 right of prevLeadPosY, frame 1 when more
            // than 3 left.
            this.drawFrame(g, 1, lean > 3 ? 2 : lean < -3 ? 1 : 0, this.screenX[0], this.screenY[0]);
         } else if (type == 2) {
            this.drawFrame(g, 0, far, this.screenX[index], this.screenY[index]);
         } else if (type >= 64) {
            // Four frames per boss: type 65 at distance 2 is frame 6.
            this.drawFrame(g, 2, (type - 64 << 2) + far, this.screenX[index], this.screenY[index]);
         } else if (type == 4 || type == 5) {
            this.drawFrame(g, 3, type - 4, this.screenX[index], this.screenY[index]);
         } else if (type == 12) {
            this.drawFrame(g, 3, 2, this.screenX[index], this.screenY[index]);
         } else if (type == 21 || type == 34) {
            this.drawFrame(g, 4, far, this.screenX[index], this.screenY[index]);
         } else if (type == 40 || type == 42) {
            // Row 4 holds the ramp in frames 0..3, the obstacle in 4..7 and the marker in 8..11.
            this.drawFrame(g, 4, (type == 40 ? 4 : 8) + far, this.screenX[index], this.screenY[index]);
         }
      }

      // drawFrame leaves the clip on the last sprite, so the full screen is restored before the
      // chain is drawn.
      g.setClip(0, 0, 120, 130);
      if (this.flagTimer > 0) {
         g.setColor(0xB0B0B0);
         // 20 segments join the 21 link points, with a 2x2 dot on every other one.
         for (int link = 0; link < 20; ++link) {
            g.drawLine(this.flagPoints[4 * link], this.flagPoints[4 * link + 1], this.flagPoints[4 * link + 4], this.flagPoints[4 * link + 5]);
            if ((link & 1) == 0) {
               g.fillRect(this.flagPoints[4 * link] - 1, this.flagPoints[4 * link + 1] - 1, 2, 2);
            }
         }
      }
   }

   // a frame of Data.spriteFrames[row] with its bottom centre at (x, y)
   private void drawFrame(Graphics g, int row, int frame, int x, int y) {
      // Frames are four shorts each after the image slot. For row 0, frame 1: at is 5, the source
      // is (24,0) at 16x20; drawn at (60,100), the clip is (52,80,16,20) and the sheet goes to
      // (28,80), so only that frame shows.
      short[] frames = Data.spriteFrames[row];
      int at = 1 + (frame << 2);
      int w = frames[at + 2];
      int h = frames[at + 3];
      g.setClip(x - (w >> 1), y - h, w, h);
      g.drawImage(sprites[frames[0]], x - (w >> 1) - frames[at], y - h - frames[at + 1], 0);
   }

   private int freeSlot() {
      // Slots 0..5 belong to the player and the riders, so only 6..31 are handed out, the first
      // free one first.
      for (int slot = 6; slot < 32; ++slot) {
         if (this.entityType[slot] == 0) {
            return slot;
         }
      }

      return -1;
   }

   // the slot taken, or -1 when all are in use
   public int spawnHazard(int type, int lateral, int z) {
      int slot = this.freeSlot();
      if (slot > 0) {
         this.entityType[slot] = type;
         this.lateralPos[slot] = lateral;
         this.worldZ[slot] = z;
         this.speed[slot] = 0;
         this.lateral[slot] = 0;
         this.deadTimer[slot] = 0;
         this.healthBar[slot] = 100;
         // Stays hidden until project sets visible on the slot's first frame.
         this.visible[slot] = 0;
         this.flashTimer[slot] = 0;
         this.fleeTimer[slot] = 0;
      }

      return slot;
   }

   // shots: 4 fireball and 5 homing missile fly ahead of the player, 12 the boss's back at it
   public void spawnEntity(int type, int x, int y, int z, int lateralPos, int height, int speed, int target) {
      // Reuses spawnHazard, then shows the shot at once at (x, y) with its height and target.
      int slot = this.spawnHazard(type, lateralPos, z);
      if (slot > 0) {
         this.lateral[slot] = height;
         this.screenX[slot] = x;
         this.screenY[slot] = y;
         this.target[slot] = target;
         this.visible[slot] = 1;
         if (type == 12) {
            // A boss shot takes the speed of slot target minus speed; other shots move at the
            // player's speed plus speed.
            this.speed[slot] = this.speed[target] - speed;
         } else {
            this.speed[slot] = this.speed[0] + speed;
         }
      }
   }

   // the nearest and the next nearest living rider or boss ahead of entity from, 0 for none
   public int[] findNearestPair(int from, int range) {
      this.nearest[0] = 0;
      this.nearest[1] = 0;
      // range is in units, so 400 gives 102400. Only slots strictly ahead count; a slot exactly as
      // far as the best becomes the second.
      int best = range << 8;
      int second = best;
      for (int index = 1; index < 32; ++index) {
         int ahead = this.worldZ[index] - this.worldZ[from];
         if (this.isEnemy(index) && ahead > 0 && ahead < second) {
            if (ahead < best) {
               this.nearest[1] = this.nearest[0];
               second = best;
               this.nearest[0] = index;
               best = ahead;
            } else {
               this.nearest[1] = index;
               second = ahead;
            }
         }
      }

      return this.nearest;
   }

   // the screen point {x, y} of a depth line, a lateral position and a height above the road
   public int[] computeScreenPos(int index, int line, int lateral, int height) {
      // perspectiveTab maps a depth line, clamped to 0..479, to a row below the horizon, capped at
      // 89.
      int row = this.owner.perspectiveTab[Math.max(0, Math.min(479, line))];
      if (row > 89) {
         row = 89;
      }

      // half is the road's half width at that row, reached at lateral 512: with a half of 40,
      // lateral 256 lands 20 pixels right of the curved centre.
      int half = this.owner.halfWidth - this.owner.perspectiveTable[row];
      return new int[]{this.owner.halfWidth + (this.owner.lineOffsets[row] + this.owner.lineDepth[row] >> 8) + lateral * half / 512,
            this.owner.horizonY + row - height * half / 1024};
   }

   // countdown 1: in the air until landing; 2: falling into a gap of the night road
   public void updateCountdown() {
      if (this.countdown == 0) {
         return;
      }

      // startSpeed gains 250 a frame, pulling the sprite down: starting from -2500, the offset is
      // back at 0 after 21 frames.
      this.startOffset += this.startSpeed;
      this.startSpeed += 250;
      // A jump ends on landing, when the offset is back at 0 or more; a fall ends 100 pixels down,
      // past 25600.
      if (this.countdown == 2 ? this.startOffset > 25600 : this.startOffset >= 0) {
         if (this.countdown == 2) {
            // The fall switches the owner to state 6 only in phase 0.
            if (GameScreen2.phase == 0) {
               this.owner.changeState(6);
            }

            // back on the road past the gap
            this.owner.lastSpawnZ = this.worldZ[0] - 51200;
         }

         this.countdown = 0;
         this.startOffset = 0;
         this.startSpeed = 0;
      }
   }

   public void decayBoost() {
      // While nitroTime is positive, the cooldown stays at 20; after that it falls by 1 per frame
      // to 0.
      if (this.nitroTime > 0L) {
         this.nitroCooldown = 20;
      } else if (this.nitroCooldown > 0) {
         --this.nitroCooldown;
      }
   }
}
