/*
 * Drives the game's menus end to end through Phone, which runs the MIDlet headless and reads and
 * writes its fields by reflection. Each test reaches a screen with keys or soft keys as a player
 * would. It then polls with waitFor until the menu state and row count match, and only then
 * asserts on labels, fields, audio objects or the saved record. The After hook ends the game
 * thread so that the next test's start has the emulator to itself.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** The menu jobs, each driven with keys from the menus as a player would. */
public class MenuTest {
    /**
     * The German main menu as Arrays.toString prints its six labels, checked on this start and
     * again on the next start.
     */
    static final String GERMAN = "[NEUES SPIEL, HIGHSCORES, OPTIONEN, HILFE, INFO, BEENDEN]";
    /**
     * JUnit makes a fresh instance for each test, so this stays null when the start throws before
     * the assignment.
     */
    Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) phone.stop();
    }

    /**
     * Phone.toMainMenu only waits for state 1 with some rows and a resting slide. This also waits
     * for all six rows and the cursor on row 0, so that choose's shortest-way count starts from
     * the first row.
     */
    void toMainMenu() throws Exception {
        phone = Phone.toMainMenu();
        phone.waitFor("the whole main menu", () -> at(1, 6) && phone.i(phone.menu(), "cursor") == 0);
    }

    /**
     * Because menuState returns -1 when there is no menu screen, the count is only read once a
     * menu exists.
     */
    boolean at(int state, int count) throws Exception {
        return phone.menuState() == state && phone.i(phone.menu(), "count") == count;
    }

    /**
     * Reads n big-endian ints from byte offset from, as DataInputStream.readInt does. For example,
     * from 8 and n 6 read bytes 8 to 31; a record shorter than that throws EOFException.
     */
    int[] ints(byte[] record, int from, int n) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record, from, 4 * n));
        int[] values = new int[n];
        for (int k = 0; k < n; k++) values[k] = in.readInt();
        return values;
    }

    @Test
    public void aChosenLanguageSpeaksInTheMenusAndSkipsTheLanguageMenuAtTheNextStart() throws Exception {
        // The language menu is state 120 with five rows.
        phone = Phone.toLanguageMenu();
        phone.choose("DEUTSCH");
        phone.waitFor("the main menu", () -> at(1, 6));
        assertEquals(GERMAN, Arrays.toString(phone.labels()));
        assertEquals("W\u00C4HLEN", phone.get(phone.canvas, "leftLabel"));
        // After picking DEUTSCH the test expects 2 in the int at bytes 4 to 7 of the save record.
        assertEquals(2, ints(phone.record(), 4, 1)[0]);

        // the next start: the game's own start sequence again (a new menu screen and its script)
        Object before = phone.menu();
        phone.set("GameCanvas", "languageIndex", (byte) 0);
        phone.set("GameCanvas", "mode", 0);
        phone.waitFor("the main menu of the next start", () -> {
            // Zeroing the timer on every poll cuts the splash screens short. The assertion throws
            // inside the condition as soon as the language menu appears, so the test fails at once
            // instead of waiting out the timeout.
            phone.set("GameCanvas", "timer", 0);
            assertNotEquals("the language menu", 120, phone.menuState());
            return phone.menu() != before && at(1, 6);
        });
        assertEquals(GERMAN, Arrays.toString(phone.labels()));
    }

    @Test
    public void optionsSwitchMusicAndEffectsAndResetTheGameAfterAskingAndSaveEachTime() throws Exception {
        toMainMenu();
        Object audio = phone.get("GameCanvas", "audio");
        phone.choose("OPTIONS");
        phone.waitFor("the options", () -> at(2, 3));
        assertEquals("[MUSIC, SOUND FX, RESET GAME]", Arrays.toString(phone.labels()));
        // Progress is set here so that the record written on each toggle shows it, and the reset
        // can be seen to clear it.
        phone.set("GameCanvas", "nextLevel", 3); // some progress, saved with the settings
        phone.set("GameCanvas", "bestScore", 2);
        byte[] flags = (byte[]) phone.get("GameCanvas", "flags");
        // The nonzero byte lets the all-zero check after the reset prove that the reset wrote
        // zeros.
        flags[12] = 1;
        phone.choose("MUSIC");
        phone.waitFor("music off", () -> phone.i("GameCanvas", "musicEnabled") == 0 && at(2, 3));
        phone.choose("SOUND FX");
        phone.waitFor("effects off", () -> phone.i("GameCanvas", "effectsEnabled") == 0 && at(2, 3));
        assertEquals("[OFF, OFF]", Arrays.toString(Arrays.copyOf((String[]) phone.get(phone.menu(), "values"), 2)));
        assertFalse((Boolean) phone.get(audio, "musicEnabled"));
        assertFalse((Boolean) phone.get(audio, "effectsEnabled"));
        assertNull("the music stopped", phone.get(audio, "musicPlayer"));
        // Bytes 8 to 31 hold six ints. The last two, 3 and 2, match nextLevel and bestScore set
        // above, and the first two are 0 once music and effects are off.
        assertArrayEquals(new int[] {0, 0, 1, 1, 3, 2}, ints(phone.record(), 8, 6));

        phone.choose("RESET GAME");
        // State 93 is the question screen; the wait also needs its text wrapped into lines before
        // reading it.
        phone.waitFor("the question", () -> phone.menuState() == 93 && phone.lines().size() > 0);
        assertEquals("RESET GAME", phone.get(phone.menu(), "message"));
        assertEquals("YES", phone.get(phone.canvas, "leftLabel"));
        phone.leftSoft();
        phone.waitFor("the options again", () -> at(2, 3));
        assertEquals(0, phone.i("GameCanvas", "nextLevel"));
        assertEquals(0, phone.i("GameCanvas", "bestScore"));
        assertArrayEquals(new byte[16], flags);
        byte[] record = phone.record();
        // The same six ints with the last two zeroed show that the settings survive while progress
        // goes.
        assertArrayEquals("settings kept, progress cleared", new int[] {0, 0, 1, 1, 0, 0}, ints(record, 8, 6));
        // Bytes 32 to 47 are compared with 16 zero bytes, the length the flags array is checked
        // against above.
        assertArrayEquals(new byte[16], Arrays.copyOfRange(record, 32, 48));
    }

    @Test
    public void theFourHelpPagesAndAboutOpenAndGoBack() throws Exception {
        toMainMenu();
        phone.choose("HELP");
        phone.waitFor("the help menu", () -> at(3, 4));
        String[] pages = phone.labels();
        assertEquals("[OBJECTIVE, CONTROLS, WEAPONS, HELLFIRE]", Arrays.toString(pages));
        // These are the string indices passed to getString for each page, in label order.
        int[] texts = {69, 70, 71, 73};
        for (int k = 0; k < 4; k++) {
            phone.choose(pages[k]);
            // Page k opens in menu state 20 + k, so CONTROLS opens in 21.
            int state = 20 + k;
            phone.waitFor(pages[k], () -> phone.menuState() == state && phone.lines().size() > 0);
            assertEquals(pages[k], phone.get(phone.menu(), "message"));
            String text = (String) phone.callStatic("GameCanvas", "getString", texts[k]);
            // Only the first wrapped line is compared, as a prefix of the full text.
            assertTrue(text.startsWith((String) phone.lines().get(0)));
            phone.rightSoft();
            // The copy gives the lambda an effectively final value. Going back leaves the cursor
            // on the page just left.
            int row = k;
            phone.waitFor("the help menu on " + pages[k], () -> at(3, 4) && phone.i(phone.menu(), "cursor") == row);
        }
        phone.rightSoft();
        phone.waitFor("the main menu", () -> at(1, 6));
        phone.choose("ABOUT");
        phone.waitFor("about", () -> phone.menuState() == 24 && phone.lines().size() > 2);
        assertEquals("[Ghost Rider, v: 0.0.3]", phone.lines().subList(0, 2).toString());
        phone.rightSoft();
        // ABOUT is index 4 of the six main menu labels, so going back returns the cursor to it.
        phone.waitFor("the main menu on ABOUT", () -> at(1, 6) && phone.i(phone.menu(), "cursor") == 4);
    }

    @Test
    public void theHighScoreTableListsTheEightNamesAndScores() throws Exception {
        toMainMenu();
        phone.choose("HIGH SCORES");
        Object menu = phone.menu();
        // The table is state 15 with eight rows. The wait also needs the last value filled, so all
        // eight are there to compare.
        phone.waitFor("the table", () -> at(15, 8) && ((String[]) phone.get(menu, "values"))[7] != null);
        assertEquals(Arrays.toString((String[]) phone.get("GameData", "playerNames")), Arrays.toString(phone.labels()));
        int[] scores = (int[]) phone.get("GameData", "scoreTable");
        String[] values = (String[]) phone.get(menu, "values");
        // Each row's value is the decimal string of the score at the same index.
        for (int k = 0; k < 8; k++) assertEquals(String.valueOf(scores[k]), values[k]);
    }

    @Test
    public void quitAsksThenTheDemoOverScreenExitsTheMidlet() throws Exception {
        toMainMenu();
        // The exit is detected later by the current MIDlet no longer being this one.
        Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        phone.choose("QUIT");
        phone.waitFor("the question", () -> phone.menuState() == 90 && phone.lines().size() > 0);
        assertEquals("QUIT", phone.get(phone.menu(), "message"));
        assertEquals("[Are you sure?]", phone.lines().toString());
        phone.leftSoft();
        // State 60 is the demo-over screen; a right soft key of 2 is what the wait takes as its
        // key being ready.
        phone.waitFor("demo over", () -> phone.menuState() == 60 && phone.i(phone.canvas, "rightSoftKey") == 2);
        assertTrue((Boolean) phone.get("GameCanvas", "demoBuild"));
        assertEquals("EXIT", phone.get(phone.canvas, "rightLabel"));
        phone.rightSoft();
        phone.waitFor("the ending", () -> phone.i("GameCanvas", "mode") == 30);
        phone.leftSoft(); // cuts the ending's 3 s short
        // Mode 99 alone is not enough; the emulator must also have dropped this MIDlet.
        phone.waitFor("the exit", () -> phone.i("GameCanvas", "mode") == 99
                && org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
        assertTrue((Boolean) phone.get(phone.canvas, "exitRequested"));
        Thread thread = (Thread) phone.get(phone.canvas, "thread");
        phone.waitFor("the game thread to end", () -> !thread.isAlive(), 2000);
    }

    @Test
    public void hidingSuspendsTheGameAndAKeyResumesIt() throws Exception {
        toMainMenu();
        Object audio = phone.get("GameCanvas", "audio");
        // Calls the canvas's hide callback directly, as the platform would when the screen is
        // covered.
        phone.call(phone.canvas, "hideNotify");
        assertEquals(1, phone.i(phone.canvas, "state"));
        assertEquals(0, phone.i(phone.canvas, "leftSoftKey"));
        assertNull(phone.get(audio, "musicPlayer"));
        // After 200 ms the game must still be suspended, so only a key brings it back.
        Thread.sleep(200);
        assertEquals("still suspended", 1, phone.i(phone.canvas, "state"));
        phone.press(Phone.KEY_5);
        phone.waitFor("the game again", () -> phone.i(phone.canvas, "state") == 0
                && phone.i(phone.canvas, "leftSoftKey") == 1 && phone.i(phone.canvas, "rightSoftKey") == 2);
        phone.waitFor("the music again", () -> phone.get(audio, "musicPlayer") != null);
        // KEY_5 would pick NEW GAME in the main menu, so staying at state 1 with six rows shows
        // the key was used only to resume.
        assertTrue("the key only resumes", at(1, 6));
    }

    @Test
    public void theMenuMusicPlaysAMoveSoundsAndNewGameStopsTheMusic() throws Exception {
        toMainMenu();
        Object audio = phone.get("GameCanvas", "audio");
        // The audio object's listener must be the same object as GameCanvas.sounds.
        assertSame(phone.get("GameCanvas", "sounds"), phone.get(audio, "soundListener"));
        Object music = phone.get(audio, "musicPlayer");
        assertNotNull("the menu music", music);
        assertNotNull(phone.get(music, "player"));
        assertNull(phone.get(audio, "effectPlayer"));
        // Moving the carousel right both moves the cursor to row 1 and starts an effect player.
        phone.press(Phone.RIGHT);
        phone.waitFor("the move's sound", () -> phone.get(audio, "effectPlayer") != null);
        assertEquals(1, phone.i(phone.menu(), "cursor"));
        // From cursor 1, choose computes (0 - 1 + 6) % 6 = 5, which is more than 6 / 2 = 3, so it
        // presses LEFT once before picking.
        phone.choose("NEW GAME");
        // Any mode from 23 up counts as the level having started.
        phone.waitFor("the level", () -> phone.i("GameCanvas", "mode") >= 23);
        assertNull("the music stopped", phone.get(audio, "musicPlayer"));
    }
}
