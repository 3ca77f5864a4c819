import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrackScene {
  static final int MAX = 32;
  public static Image[] sprites = new Image[6];
  GameScreen2 owner;
  int[] frameX = new int[6], frameY = new int[6];
  int[] entityType = new int[MAX], visible = new int[MAX], worldZ = new int[MAX], lateralPos = new int[MAX],
        lateral = new int[MAX], speed = new int[MAX], screenX = new int[MAX], screenY = new int[MAX],
        healthBar = new int[MAX], deadTimer = new int[MAX], flashTimer = new int[MAX], fleeTimer = new int[MAX],
        stunTimer = new int[MAX], swerveTimer = new int[MAX], hitCooldown = new int[MAX], subState = new int[MAX],
        animFrame = new int[MAX], targetLateral = new int[MAX], targetSpeed = new int[MAX], tiltAngle = new int[MAX],
        spawnTimer = new int[MAX];
  int[] flagPoints = new int[84];
  long nitroTime;
  int raceState, countdown, startOffset, startSpeed, viewLeft, viewRight, leaderIndex, finishLine, finishY, horizonY,
      hudFlash, sparkTimer, steerBias, nitroCooldown, prevLeadPosY, comboCount, followIndex, followState, flagTimer,
      tiltLevel, wobbleX, wobbleY, bannerX, bannerY, bannerSpan, bannerFlag, fanfareTimer, lastMode, viewMode,
      hitCount, trophyOffset, firstLapDone, duelState, duelTimer, duelCooldown;
  public TrackScene(GameScreen2 owner) { this.owner = owner; }
  public void updateEntities(Graphics g) {}
  public void updateDuel() {}
  public void sortByDepth() {}
  public void renderEntities(Graphics g, boolean overlay) {}
  public void spawnHazard(int type, int lateral, int z) {}
  public void spawnEntity(int type, int x, int y, int z, int lateralPos, int height, int speed, int target) {}
  public int[] findNearestPair(int from, int range) { return new int[2]; }
  public int[] computeScreenPos(int index, int line, int lateral, int height) { return new int[2]; }
  public void updateCountdown() {}
  public void decayBoost() {}
}
