/*
 * Plays stage 1 of the demo build through Phone. ride starts a new game from the main menu and
 * waits for mode 24 with a world whose slot 0 speed is positive. It then caches the world and the
 * play screen and pushes the song position and duel timer far away. Each test then writes the
 * world's per-slot int arrays, with slot 0 as the player, or the play screen's fields. It presses
 * keys or calls game methods, and polls until the game reacts. The After hook ends the game thread
 * before the next test starts the MIDlet again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The ride of stage 1 in the demo build, played from the main menu. */
public class RideTest {
    /**
     * Set by ride; JUnit makes a fresh instance for each test, so this is null only if the start
     * threw.
     */
    Phone phone;
    /**
     * The world and play screen are read once after ride; the tests use these same objects
     * throughout.
     */
    Object world;
    Object play;

    @After
    public void stop() throws Exception {
        if (phone != null) phone.stop();
    }

    /** New Game from the main menu, until stage 1 rides. */
    void ride() throws Exception {
        phone = Phone.toMainMenu();
        phone.press(Phone.KEY_5);
        // The main menu's cursor rests on row 0 after toMainMenu, so KEY_5 starts a new game. Mode
        // 24 with a positive player speed is taken as the ride having begun.
        phone.waitFor("stage 1", () -> phone.i("GameCanvas", "mode") == 24 && phone.world() != null
                && phone.at(phone.world(), "speed", 0) > 0);
        world = phone.world();
        play = phone.play();
        // no hazards and no duel come in the way of a test
        phone.set(play, "songPos", 1000);
        // 1 << 30 is 1073741824, set so this timer stays far away for the length of a test.
        phone.set(world, "duelTimer", 1 << 30);
    }

    /**
     * Reads one element of an int array of the world; index 0 is the player.
     */
    int at(String name, int index) throws Exception {
        return phone.at(world, name, index);
    }

    void put(String name, int index, int value) throws Exception {
        phone.put(world, name, index, value);
    }

    /** Puts slot index a few units ahead of the player, in a fixed lane, with this much health. */
    void placeAhead(int index, int units, int across, int health) throws Exception {
        // Both the lane and its target are set to the same offset, so the slot starts in that lane
        // relative to the player.
        put("lateralPos", index, at("lateralPos", 0) + across);
        put("targetLateral", index, at("lateralPos", 0) + across);
        put("subState", index, 100000);
        // Matching the player's speed keeps the gap about constant while the test waits.
        put("tiltAngle", index, at("speed", 0));
        put("speed", index, at("speed", 0));
        put("healthBar", index, health);
        // A unit is 256 in worldZ, so 40 units put the slot 10240 past the player.
        put("worldZ", index, at("worldZ", 0) + (units << 8));
        // Gives the game thread time to run with the new values before the test goes on.
        Thread.sleep(100);
    }

    @Test
    public void newGameRidesStageOne() throws Exception {
        ride();
        assertEquals(1, phone.i("GameScreen2", "stage"));
        // Pushes the next event far away and clears the offset and cloud target, so nothing
        // interrupts the throttle and steering checks.
        phone.set(play, "nextEventTime", 1 << 30);
        phone.set(play, "eventOffset", 0);
        phone.set(play, "cloudTarget", 0);
        int z = at("worldZ", 0);
        phone.hold(Phone.UP);
        phone.waitFor("full throttle", () -> at("speed", 0) > 5500);
        phone.release(Phone.UP);
        int fast = at("speed", 0);
        phone.hold(Phone.DOWN);
        // The brake is seen once speed falls more than 150 below the top speed just reached.
        phone.waitFor("the brake", () -> at("speed", 0) < fast - 150);
        phone.release(Phone.DOWN);
        // Starting from lateral position 0 makes more than 100 within one second a measure of
        // steering right alone.
        put("lateralPos", 0, 0);
        phone.hold(Phone.RIGHT);
        phone.waitFor("the bike to the right", () -> at("lateralPos", 0) > 100, 1000);
        phone.release(Phone.RIGHT);
        // 100 << 8 is 25600, so the ride must have covered more than 100 units since the start of
        // the test.
        assertTrue(at("worldZ", 0) > z + (100 << 8));
        assertTrue(phone.i(play, "score") < 76800);
    }

    @Test
    public void aFireballSpendsAmmoAndKillsARiderThatComesBack() throws Exception {
        ride();
        // A rider in slot 1, 40 units ahead and 50 across, with health 10.
        placeAhead(1, 40, 50, 10);
        phone.press(Phone.FIRE);
        // The test expects ammo to drop to 3 with this shot and to come back to 4 within three
        // seconds.
        phone.waitFor("the shot", () -> phone.i(play, "ammo") == 3);
        phone.waitFor("the kill", () -> at("deadTimer", 1) > 0);
        assertEquals(1, phone.i(play, "killCount"));
        phone.waitFor("the reload", () -> phone.i(play, "ammo") == 4, 3000);
        // Slot 1 is taken as refilled once its death timer is 0 again and its health is back at
        // 100.
        phone.waitFor("a new rider", () -> at("deadTimer", 1) == 0 && at("healthBar", 1) == 100, 5000);
        // The left soft key switches to the chain, weapon mode 2.
        phone.leftSoft();
        phone.waitFor("the chain", () -> phone.i(play, "weaponMode") == 2);
    }

    @Test
    public void theChainCatchesARiderAndFinishesIt() throws Exception {
        ride();
        phone.leftSoft();
        phone.waitFor("the chain", () -> phone.i(play, "weaponMode") == 2);
        // Slot 2 is put close, 15 units ahead and 150 across, within the chain's catch.
        placeAhead(2, 15, 150, 100);
        phone.press(Phone.KEY_5);
        // The catch is seen when the world's follow state becomes 9 with slot 2 as the followed
        // index.
        phone.waitFor("the catch", () -> phone.i(world, "followState") == 9 && phone.i(world, "followIndex") == 2);
        // Presses up to 40 times and stops as soon as slot 2 has a death timer.
        for (int n = 0; n < 40 && at("deadTimer", 2) == 0; n++) {
            phone.press(Phone.KEY_5);
        }
        assertTrue(at("deadTimer", 2) > 0);
        assertEquals(1, phone.i(play, "killCount"));
        // A flag timer of 0 is taken as the chain having come back.
        phone.waitFor("the chain back", () -> phone.i(world, "flagTimer") == 0);
    }

    @Test
    public void theKillGoalBringsTheBossAndTheNightEndsTheDemo() throws Exception {
        ride();
        // With four kills already, the kill from this shot reaches the goal that starts the boss
        // fight.
        phone.set(play, "killCount", 4);
        placeAhead(3, 40, 50, 10);
        phone.press(Phone.FIRE);
        phone.waitFor("the boss fight", () -> phone.i(world, "raceState") == 2);
        // Slot 1 becomes type 65 for the boss and slot 3 is left at death timer -1.
        assertEquals(65, at("entityType", 1));
        assertEquals(1, phone.i(play, "weaponType"));
        assertEquals(-1, at("deadTimer", 3));
        phone.waitFor("the boss panel", () -> phone.i(play, "shakeOffset") == 72);
        assertTrue((Boolean) phone.get(play, "nightMode"));
        int end = phone.i(play, "checkpointPos");
        assertTrue(end > at("worldZ", 0));
        // Flag 12 is still 0 at this point in the demo.
        assertEquals(0, ((byte[]) phone.get("GameCanvas", "flags"))[12]);
        // Moves the player to 1024, that is 4 units, short of the checkpoint, so the stage ends
        // within a moment.
        put("worldZ", 0, end - 1024);
        // Menu state 60 with mode 11 is the demo-over screen.
        phone.waitFor("the demo-over screen", () -> phone.menuState() == 60 && phone.i("GameCanvas", "mode") == 11);
    }

    @Test
    public void theGoalKillOfAnotherRiderWithRiderOneOnScreenBringsTheBoss() throws Exception {
        ride();
        // Slot 1 goes 100 units ahead and 200 to the left, far enough to be visible before the
        // goal kill.
        placeAhead(1, 100, -200, 100);
        phone.waitFor("rider 1 on screen", () -> at("visible", 1) == 1);
        phone.set(play, "killCount", 4);
        placeAhead(3, 40, 50, 10);
        phone.press(Phone.FIRE);
        phone.waitFor("the boss fight", () -> phone.i(world, "raceState") == 2);
        // The boss that replaces rider 1 gets type 64 plus levelTypes[1], and its death timer
        // stays 0.
        assertEquals(64 + ((int[]) phone.get("GameData", "levelTypes"))[1], at("entityType", 1));
        assertEquals(0, at("deadTimer", 1));
        // Slots 2 to 5 all end with death timer -1.
        for (int index = 2; index < 6; index++) {
            assertEquals(-1, at("deadTimer", index));
        }
    }

    @Test
    public void aFireballThatReachesTheBossAfterTimeUpLeavesTheGameOver() throws Exception {
        ride();
        phone.set(play, "cloudTarget", 0);
        // Setting race state 1 directly brings the boss without a kill goal.
        phone.set(world, "raceState", 1);
        phone.waitFor("the boss", () -> phone.i(world, "raceState") == 2);
        // Huge timers and a lead of 200 units keep the boss in place, far enough for the fireball
        // still to be flying at time up.
        put("fleeTimer", 1, 1 << 30);
        put("subState", 1, 1 << 30);
        placeAhead(1, 200, 50, 1);
        phone.hold(Phone.FIRE);
        phone.waitFor("the shot", () -> phone.i(play, "ammo") == 3);
        // The score is zeroed while fire is still held, so time runs out before the fireball
        // lands.
        phone.set(play, "score", 0);
        phone.release(Phone.FIRE);
        phone.waitFor("time up", () -> phone.i("GameScreen2", "phase") == 3);
        phone.waitFor("the fireball past the boss", () -> {
            // Slots 6 to 31 are scanned for type 4, taken here as fireballs; the wait ends when
            // none is left.
            for (int index = 6; index < 32; index++) {
                if (at("entityType", index) == 4) return false;
            }
            return true;
        });
        assertEquals(3, phone.i("GameScreen2", "phase"));
        // After time up the phase stays 3 and the boss's death timer is still 0, so the late hit
        // did not kill it.
        assertEquals(0, at("deadTimer", 1));
    }

    @Test
    public void aCrashEndsInGameOver() throws Exception {
        ride();
        // With only 5 health left, the hazard's hit is enough to crash.
        put("healthBar", 0, 5);
        // spawnHazard is given type 40, the player's lane and a point 30 units, 7680 in worldZ,
        // ahead.
        phone.call(world, "spawnHazard", 40, at("lateralPos", 0), at("worldZ", 0) + (30 << 8));
        phone.waitFor("the crash", () -> at("deadTimer", 0) > 0);
        // Phase 1 is game over; KEY_5 then leads to menu state 1 in mode 11.
        phone.waitFor("game over", () -> phone.i("GameScreen2", "phase") == 1);
        phone.press(Phone.KEY_5);
        phone.waitFor("the main menu", () -> phone.menuState() == 1 && phone.i("GameCanvas", "mode") == 11);
    }

    @Test
    public void timeRunningOutEndsInGameOverAndAHighScoreIsEntered() throws Exception {
        ride();
        phone.set("GameCanvas", "score", 20000);
        // The game's total score is 20000, and the play screen's score is set to 32 before time
        // runs out.
        phone.set(play, "score", 32);
        phone.waitFor("time up", () -> phone.i("GameScreen2", "phase") == 3);
        phone.waitFor("the name entry", () -> phone.menuState() == 16, 8000);
        phone.press(Phone.KEY_5);
        phone.waitFor("the table", () -> phone.menuState() == 15);
        // 20000 enters the table first, the previous first entry of 10000 moves to second, and the
        // entered name is "A".
        assertEquals(20000, ((int[]) phone.get("GameCanvas", "highScores"))[0]);
        assertEquals(10000, ((int[]) phone.get("GameCanvas", "highScores"))[1]);
        assertEquals("A", ((String[]) phone.get("GameCanvas", "highScoreNames"))[0]);
    }

    @Test
    public void pauseResumesOpensOptionsAndHelpAndQuitsToTheMenu() throws Exception {
        ride();
        phone.rightSoft();
        // The right soft key pauses into menu state 5.
        phone.waitFor("the pause menu", () -> phone.menuState() == 5 && (Boolean) phone.get(phone.canvas, "paused"));
        // worldZ must stay unchanged over 200 ms while paused.
        int z = at("worldZ", 0);
        Thread.sleep(200);
        assertEquals(z, at("worldZ", 0));
        phone.rightSoft();
        phone.waitFor("the ride again", () -> !(Boolean) phone.get(phone.canvas, "paused") && at("worldZ", 0) > z);
        String[] rows = {"OPTIONS", "HELP", "MAIN MENU"};
        // The state each pause row opens, in the order of rows.
        int[] states = {2, 3, 45};
        for (int k = 0; k < 3; k++) {
            phone.rightSoft();
            phone.waitFor("the pause menu", () -> phone.menuState() == 5 && phone.i(phone.menu(), "count") == 3);
            phone.choose(rows[k]);
            int state = states[k];
            phone.waitFor(rows[k], () -> phone.menuState() == state);
        }
        // From state 45 the left soft key confirms the return to the main menu in mode 11.
        phone.leftSoft();
        phone.waitFor("the main menu", () -> phone.menuState() == 1 && phone.i("GameCanvas", "mode") == 11);
    }

    @Test
    public void damageFillsHellfireWhichShieldsThePlayer() throws Exception {
        ride();
        // Slot 0 takes 10 of its 100 health and gets a flash timer.
        phone.call(play, "applyDamage", 0, -10);
        assertEquals(90, at("healthBar", 0));
        assertTrue(at("flashTimer", 0) > 0);
        // With the boost meter at 95, slot 4's hit sets nitroTime, a long field, to 200.
        phone.set(play, "boostMeter", 95);
        phone.call(play, "applyDamage", 4, -10);
        assertEquals(200L, phone.get(world, "nitroTime"));
        assertEquals(90, at("healthBar", 4));
        phone.call(play, "applyDamage", 0, -10);
        // While shielded the player's health does not fall below 90.
        assertTrue(at("healthBar", 0) >= 90);
        phone.call(play, "applyDamage", 4, -10);
        // The second hit on slot 4 takes it from 90 to 70.
        assertEquals(70, at("healthBar", 4));
        phone.waitFor("the steering smoothed", () -> phone.i(world, "nitroCooldown") == 20);
    }

    @Test
    public void aChainSwingThatCatchesNothingComesBack() throws Exception {
        ride();
        phone.leftSoft();
        phone.press(Phone.KEY_5);
        int reach = 0;
        // Records the furthest reach of the swing on either side while the flag timer runs; the
        // test expects 60.
        while (phone.i(world, "flagTimer") > 0) {
            reach = Math.max(reach, Math.abs(phone.i(world, "bannerX")));
            Thread.sleep(10);
        }
        assertEquals(60, reach);
        // followIndex stays 0 because the swing caught no rider.
        assertEquals(0, phone.i(world, "followIndex"));
        phone.press(Phone.KEY_5);
        // Once the chain is back, another press starts a new swing.
        assertTrue(phone.i(world, "flagTimer") > 0);
    }

    @Test
    public void aRiderPullsAlongsideAndStrikes() throws Exception {
        ride();
        // Slot 5 waits 60 units ahead and 300 across, and a duel timer of 1 starts the duel at
        // once.
        placeAhead(5, 60, 300, 100);
        phone.set(world, "duelTimer", 1);
        phone.waitFor("the duel", () -> phone.i(world, "duelState") == 5);
        phone.waitFor("the strike", () -> at("healthBar", 0) < 100 && phone.i(world, "duelState") == 0);
        // The strike takes 5 of the player's 100 health, and a duel cooldown follows it.
        assertEquals(95, at("healthBar", 0));
        assertTrue(phone.i(world, "duelCooldown") > 0);
    }

    @Test
    public void theRoadIsSeenInPerspectiveAndDrawnFarToNear() throws Exception {
        ride();
        // The x screen coordinate is element 0 and y is element 1. The far point must be more than
        // 40 pixels higher on screen, more lateral offset moves right, and more height moves up.
        int[] near = (int[]) phone.call(world, "computeScreenPos", 0, 442, 0, 0);
        int[] far = (int[]) phone.call(world, "computeScreenPos", 0, 100, 0, 0);
        int[] right = (int[]) phone.call(world, "computeScreenPos", 0, 442, 400, 0);
        int[] up = (int[]) phone.call(world, "computeScreenPos", 0, 442, 0, 200);
        assertTrue(near[1] > 120 && far[1] < near[1] - 40);
        assertTrue(right[0] > near[0] + 50);
        assertTrue(up[1] < near[1] - 10);
        assertTrue(at("screenY", 0) > 120);
        placeAhead(1, 100, 0, 100);
        placeAhead(2, 30, 0, 100);
        phone.waitFor("both seen", () -> at("visible", 1) == 1 && at("visible", 2) == 1);
        // Slot 2 at 30 units is nearer than slot 1 at 100, so the pair is returned as [2, 1].
        int[] pair = (int[]) phone.call(world, "findNearestPair", 0, 400);
        assertEquals(2, pair[0]);
        assertEquals(1, pair[1]);
        Thread.sleep(100);
        int[] order = (int[]) phone.get(world, "drawOrder");
        String sequence = "";
        for (int n = 0; n < phone.i(world, "drawCount"); n++) {
            // Keeps only slots 0 to 2 in draw order. "120" means the farthest, slot 1, is drawn
            // first and the player last.
            if (order[n] < 3) sequence += order[n];
        }
        assertEquals("120", sequence);
    }

    @Test
    public void ridingIntoARiderSideOnRamsItAndBlocksSteeringTowardsIt() throws Exception {
        ride();
        // Zero units ahead and 80 across put slot 4 right beside the player.
        placeAhead(4, 0, 80, 100);
        phone.waitFor("the ram", () -> at("healthBar", 4) < 100);
        // The ram takes 1 health, biases steering, and starts slot 4's flee timer.
        assertEquals(99, at("healthBar", 4));
        assertTrue(phone.i(world, "steerBias") > 0);
        assertTrue(at("fleeTimer", 4) > 0);
    }
}
