/*
 * Plays the full version through the Phone harness: it sets GameCanvas fields to grant progress,
 * presses keys and waits on game fields read by name. fullVersion opens the main menu with the
 * given progress, ride waits until a stage is under way, killBoss leaves a boss one fireball from
 * death and fires, and results steps through the clear and results screens. The tests cover a
 * stage clear, a ramp jump and a fall, the checkpoint continue, level select with twin missiles,
 * stage 4's three bosses and the last stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The full version's paths, reached by the test's own call GameCanvas.demoBuild = false. */
public class FullGameTest {
    Phone phone;

    @After
    public void stop() throws Exception {
        // Stops the harness after every test, including failed ones; phone is still null if
        // toMainMenu never returned.
        if (phone != null) phone.stop();
    }

    /** The main menu of the full version, with this much progress. */
    void fullVersion(int nextLevel, int bestScore) throws Exception {
        phone = Phone.toMainMenu();
        phone.set("GameCanvas", "demoBuild", false);
        phone.set("GameCanvas", "nextLevel", nextLevel);
        phone.set("GameCanvas", "bestScore", bestScore);
        // The fields are set before menu state 1 is entered again, so that state sees the full
        // version and this progress.
        phone.call(phone.menu(), "setState", 1);
    }

    Object ride(int stage) throws Exception {
        // Mode 24, with the world built and the player moving, marks a stage under way.
        phone.waitFor("stage " + stage, () -> phone.i("GameCanvas", "mode") == 24 && phone.i("GameScreen2", "stage") == stage
                && phone.world() != null && phone.at(phone.world(), "speed", 0) > 0);
        return phone.world();
    }

    /** Waits for the boss and brings it down with a fireball. */
    void killBoss(Object world, int type) throws Exception {
        phone.waitFor("boss " + type, () -> phone.i(world, "raceState") == 2 && phone.at(world, "entityType", 1) == type);
        int lane = phone.at(world, "lateralPos", 0) + 50;
        // A huge subState keeps steerBoss from picking a new lane. The boss sits 50 across, inside
        // the 80 in which collide lets a shot hit, and 30 units ahead, the distance steerBoss
        // holds and beyond the 2048 ram distance.
        phone.put(world, "subState", 1, 100000);
        phone.put(world, "targetLateral", 1, lane);
        phone.put(world, "lateralPos", 1, lane);
        phone.put(world, "worldZ", 1, phone.at(world, "worldZ", 0) + (30 << 8));
        // With one health point left and four ammo, a single fireball ends the boss; the rise in
        // killCount confirms it.
        phone.put(world, "healthBar", 1, 1);
        int kills = phone.i(phone.play(), "killCount");
        phone.set(phone.play(), "ammo", 4);
        Thread.sleep(100);
        phone.press(Phone.FIRE);
        phone.waitFor("the boss down", () -> phone.i(phone.play(), "killCount") > kills);
    }

    /** The stage-clear message, then the results: a key ends the tally, the next goes on. */
    void results() throws Exception {
        // Key 5 leaves the clear message, a second press ends the tally at resultStage 3, and a
        // third goes on to the next stage.
        phone.waitFor("stage clear", () -> phone.i("GameScreen2", "phase") == 2);
        phone.press(Phone.KEY_5);
        phone.waitFor("the results", () -> phone.i("GameScreen2", "phase") == 5);
        phone.press(Phone.KEY_5);
        phone.waitFor("the tally", () -> phone.i(phone.play(), "resultStage") == 3);
        phone.press(Phone.KEY_5);
    }

    @Test
    public void theBossFallsTheResultsTallyAndStageTwoLoads() throws Exception {
        fullVersion(0, 0);
        phone.choose("NEW GAME");
        Object world = ride(1);
        // raceState 1 makes updateEntities turn slot 1 into the stage 1 boss, type 65.
        phone.set(world, "raceState", 1);
        killBoss(world, 65);
        results();
        ride(2);
        assertTrue(phone.i("GameCanvas", "score") > 0);
        assertEquals(1, phone.i("GameCanvas", "bestScore"));
        assertEquals(2, phone.i("GameCanvas", "nextLevel"));
    }

    @Test
    public void aRampJumpsAGapForTimeAndAFallResumes() throws Exception {
        fullVersion(0, 0);
        phone.choose("NEW GAME");
        Object world = ride(1);
        Object play = phone.play();
        phone.set(play, "score", 51200);
        phone.set(play, "variant", 2);
        // A ramp 60 units ahead in the player's lane, with the night road ending 110 units ahead,
        // so the jump has to clear the gap.
        phone.call(world, "spawnHazard", 21, phone.at(world, "lateralPos", 0), phone.at(world, "worldZ", 0) + (60 << 8));
        phone.set(play, "lastSpawnZ", phone.at(world, "worldZ", 0) + (110 << 8));
        phone.set(play, "nightMode", true);
        phone.waitFor("the jump", () -> phone.i(world, "countdown") == 1);
        phone.waitFor("the landing", () -> phone.i(world, "countdown") == 0 && phone.i(world, "startOffset") == 0);
        // The landing lies more than 200 units past the old road end.
        assertTrue(phone.at(world, "worldZ", 0) > phone.i(play, "lastSpawnZ") + (200 << 8));
        assertEquals(0, phone.i("GameScreen2", "phase"));
        assertEquals(1, phone.i(play, "enemyBumps"));
        assertTrue(phone.i(play, "score") > 51200 + 1280 - 16 * 100);
        // With no ramp before this road end 40 units ahead, the bike falls; updateCountdown then
        // calls state 6 and moves lastSpawnZ behind the player.
        phone.set(play, "lastSpawnZ", phone.at(world, "worldZ", 0) + (40 << 8));
        phone.waitFor("the fall", () -> phone.i(world, "countdown") == 2);
        phone.waitFor("get ready", () -> phone.i("GameScreen2", "phase") == 6);
        phone.press(Phone.KEY_5);
        phone.waitFor("the ride again", () -> phone.i("GameScreen2", "phase") == 0);
        assertTrue(phone.i(play, "lastSpawnZ") < phone.at(world, "worldZ", 0));
        assertEquals(0, phone.i(world, "countdown"));
    }

    @Test
    public void continueRestoresTheStageOneCheckpoint() throws Exception {
        fullVersion(0, 0);
        phone.choose("NEW GAME");
        Object world = ride(1);
        phone.put(world, "healthBar", 0, 70);
        // Health 70 with raceState 1: the boss appears, raceState reaches 2, and startNight saves
        // 70 into flags[12].
        phone.set(world, "raceState", 1);
        phone.waitFor("the checkpoint", () -> ((byte[]) phone.get("GameCanvas", "flags"))[12] == 70);
        phone.rightSoft();
        phone.waitFor("the pause menu", () -> phone.menuState() == 5 && phone.i(phone.menu(), "count") == 3);
        phone.choose("MAIN MENU");
        phone.waitFor("the question", () -> phone.menuState() == 45);
        phone.leftSoft();
        phone.waitFor("the main menu", () -> phone.menuState() == 1 && phone.i(phone.menu(), "count") == 7);
        // CONTINUE has to load that checkpoint, both the health and the boss phase.
        phone.choose("CONTINUE");
        world = ride(1);
        assertEquals(70, phone.at(world, "healthBar", 0));
        assertTrue(phone.i(world, "raceState") > 0);
    }

    @Test
    public void levelSelectPlaysStageThreeWithTwinHomingMissiles() throws Exception {
        // A bestScore of 3 offers three stages in level select.
        fullVersion(0, 3);
        phone.choose("LEVEL SELECT");
        phone.waitFor("the stages", () -> phone.menuState() == 12 && phone.i(phone.menu(), "count") == 3);
        phone.choose("STAGE 3");
        Object world = ride(3);
        Object play = phone.play();
        assertTrue((Boolean) phone.get("GameScreen2", "demoMode"));
        assertEquals(12, phone.i(play, "killGoal"));
        // The left soft key switches to weapon mode 1, the twin homing missiles.
        phone.leftSoft();
        phone.waitFor("twin missiles", () -> phone.i(play, "weaponMode") == 1);
        // Puts rider 2 100 units ahead as a target.
        phone.put(world, "worldZ", 2, phone.at(world, "worldZ", 0) + (100 << 8));
        Thread.sleep(100);
        phone.press(Phone.FIRE);
        phone.waitFor("the shots", () -> phone.i(play, "ammo") == 2);
        int missiles = 0;
        // Shots live only in slots 6..31.
        for (int slot = 6; slot < 32; slot++) {
            if (phone.at(world, "entityType", slot) == 5) missiles++;
        }
        assertEquals(2, missiles);
    }

    @Test
    public void stageFourHasThreeBosses() throws Exception {
        fullVersion(4, 4);
        phone.choose("CONTINUE");
        Object world = ride(4);
        // Stage 4 brings bosses 64, 65 and 66 one after another.
        killBoss(world, 64);
        killBoss(world, 65);
        killBoss(world, 66);
        phone.waitFor("stage clear", () -> phone.i("GameScreen2", "phase") == 2);
    }

    @Test
    public void theLastBossShootsAndFallsAndStageFiveEndsTheGame() throws Exception {
        fullVersion(5, 5);
        phone.choose("CONTINUE");
        Object world = ride(5);
        phone.waitFor("the boss", () -> phone.i(world, "raceState") == 2);
        // Above steerBoss's 1048576 limit, the boss stops holding its distance, and a boss shot
        // (type 12) is awaited.
        phone.set(phone.play(), "comboDamage", 1245000);
        phone.waitFor("a boss shot", () -> {
            for (int slot = 6; slot < 32; slot++) {
                if (phone.at(world, "entityType", slot) == 12) return true;
            }
            return false;
        });
        killBoss(world, 67);
        results();
        // Finishing stage 5 opens name entry and resets nextLevel to 0.
        phone.waitFor("the name entry", () -> phone.menuState() == 16 && phone.i("GameCanvas", "mode") == 11);
        assertEquals(0, phone.i("GameCanvas", "nextLevel"));
    }
}
