/*
 * Drives the game, held at its language menu, by calling its methods and fields by name through
 * the shared Phone, then checks the string table, the bitmap font's widths and glyph drawing, word
 * wrapping, interpolation curves and the save record. One Phone serves every test: it is started
 * once and stopped at once, so no game thread runs while a test works. The tests then read and
 * write GameCanvas statics directly. Nothing resets those statics between tests, so each test sets
 * every value it checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the menus rest on, run on a game stopped at the language menu (font loaded). */
public class RulesTest {
    /**
     * Shared by all tests; the language index, settings, flags and score tables it holds stay
     * changed from one test to the next.
     */
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        phone = Phone.toLanguageMenu();
        phone.stop(); // no game thread: the calls below have the game's statics to themselves
    }

    @AfterClass
    public static void stop() throws Exception {
        // A second stop at the end; the null check covers a start that failed before phone was
        // assigned.
        if (phone != null) phone.stop();
    }

    static String string(int id) throws Exception {
        // A null from getString passes the cast, which is why the loop below asserts each id is
        // not null.
        return (String) phone.callStatic("GameCanvas", "getString", id);
    }

    @Test
    public void stringIdsUpTo5AreFixedUpTo13FollowTheLanguageAndFrom14ComeFromTheLanguageFile() throws Exception {
        // Rows are language indexes 0 to 4; columns are ids 6, 13, 14, 26 and 107 in that order.
        String[][] expected = { // id 6, 13, 14, 26, 107
            {"ENGLISH", "EXIT", "BACK", "NEW GAME", "RESULTS"},
            {"FRAN\u00C7AIS", "QUITTER", "RETOUR", "NOUVELLE PARTIE", "R\u00C9SULTATS"},
            {"DEUTSCH", "BEENDEN", "ZUR\u00DCCK", "NEUES SPIEL", "ERGEBNIS"},
            {"ITALIANO", "ESCI", "INDIETRO", "NUOVA PARTITA", "RISULTATI"},
            {"ESPA\u00D1OL", "SALIR", "ATR\u00C1S", "NUEVA PARTIDA", "RESULTADOS"}};
        for (int language = 0; language < 5; language++) {
            phone.callStatic("GameCanvas", "loadBabble", "/language", null, language);
            assertEquals(language, phone.i("GameCanvas", "languageIndex"));
            assertEquals("(c) 2007", string(0));
            assertEquals("v", string(5));
            String[] found = {string(6), string(13), string(14), string(26), string(107)};
            assertArrayEquals(expected[language], found);
            for (int id = 14; id <= 107; id++) {
                assertNotNull("language " + language + ", id " + id, string(id));
            }
        }
        // Setting the index without loading a file splits the ranges: id 12 turns German, while id
        // 14 still comes from language 4, the last file the loop loaded.
        phone.set("GameCanvas", "languageIndex", (byte) 2); // ids 6..13 follow the index alone
        assertEquals("W\u00C4HLEN", string(12));
        assertEquals("ATR\u00C1S", string(14)); // still the last file loaded
    }

    static int width(String s) throws Exception {
        return (Integer) phone.call(font(), "stringWidth", s);
    }

    static int width(String s, int start, int n) throws Exception {
        return (Integer) phone.call(font(), "stringWidth", s, start, n);
    }

    static Object font() throws Exception {
        // Entry 0 of GameCanvas.fonts is the font loaded before the language menu; every width and
        // drawing check measures with it.
        return ((Object[]) phone.get("GameCanvas", "fonts"))[0];
    }

    @Test
    public void theFontAddsAdvancesTakesTheLastGlyphsOwnWidthAndDrawsUnknownCharactersAsQuestionMarks() throws Exception {
        assertEquals(0, width(""));
        // The whole-string form adds the advances and takes the last glyph's own width, so "one"
        // is the advances of "o" and "n" plus the width of "e". The ranged form adds the advances
        // only, as the next check shows.
        assertEquals(width("on", 0, 2) + width("e"), width("one"));
        assertEquals(width("on", 0, 2) + width("e", 0, 1), width("one", 0, 3));
        assertNotEquals(width("e"), width("e", 0, 1));
        assertEquals(width("two", 0, 3), width("one two", 4, 3));
        // A count running past the end is cut there: from index 4, 99 characters measure only
        // "two".
        assertEquals("n cut at the end", width("two", 0, 3), width("one two", 4, 99));
        assertEquals("beyond the font", width("?"), width("\u20AC"));
        assertEquals("no glyph", width("?", 0, 1), width("a\u0080", 1, 1));
        assertNotEquals("a space keeps its width", width("?", 0, 1), width(" ", 0, 1));
        // Anchor 17 is HCENTER|TOP and 20 is TOP|LEFT. A newline, below the font, drawn centred at
        // x 10 gives the same pixels as '?' drawn left-anchored there.
        assertArrayEquals("one character below the font, centred", drawn('?', 20), drawn('\n', 17));
    }

    static int[] drawn(char c, int anchor) throws Exception {
        // A new 20 by 20 image for each call, read back as 400 ARGB pixels row by row, so two
        // drawings compare pixel for pixel.
        Image image = Image.createImage(20, 20);
        phone.call(font(), "drawChar", image.getGraphics(), c, 10, 0, anchor);
        int[] rgb = new int[400];
        image.getRGB(rgb, 0, 20, 0, 0, 20, 20);
        return rgb;
    }

    static String wrap(String text, int width) throws Exception {
        // The wrapped lines are cleared first, so the result holds only this call's lines.
        phone.callStatic("GameCanvas", "clearWrapped");
        phone.callStatic("GameCanvas", "wrapText", text, 0, width);
        return phone.lines().toString();
    }

    @Test
    public void wrapTextBreaksAtSpacesBeforeTheWidthAtControlCharactersAndDropsLeadingSpaces() throws Exception {
        // "one two" exactly fills this width, so the third word wraps. At one pixel less the break
        // falls after "one".
        int oneTwo = width("one two", 0, 7);
        assertEquals("[one two, three]", wrap("one two three", oneTwo));
        assertEquals("[one, two, three]", wrap("one two three", oneTwo - 1));
        // Each newline ends a line, so two in a row leave an empty line between "ab" and "cd". The
        // space before them is not kept.
        assertEquals("[ab, , cd]", wrap("ab \n\ncd", 100));
        assertEquals("leading spaces take no room", "[ab cd]", wrap("  ab cd", width("ab cd", 0, 5)));
        // No space falls inside "abcdefghij", so at width 10 the word is not split.
        assertEquals("a long word stays whole", "[abcdefghij, klm]", wrap("abcdefghij klm", 10));
    }

    static int interpolate(int a, int mode) throws Exception {
        // Runs from 0 to 1000 over 200 time units. Here a is the time and mode picks the curve.
        return (Integer) phone.callStatic("GameCanvas", "interpolate", 0, 1000, a, 200, mode);
    }

    @Test
    public void interpolateRunsFromTheStartToTheEndLinearlyOrEasedAndClampsTheTime() throws Exception {
        // -5 and 250 lie outside 0 to 200 and check that the time is clamped.
        int[] times = {-5, 0, 50, 100, 150, 200, 250};
        // Linear at 50 gives 1000 * 50 / 200 = 250. Mode 19 is 16 + 3: the ease out run backwards,
        // so at 50 it gives 923, the forward ease out value at 150.
        int[][] expected = {
            {0, 0, 250, 500, 750, 1000, 1000}, // 0 linear
            {0, 0, 76, 292, 617, 1000, 1000}, // 2 ease in
            {0, 0, 382, 707, 923, 1000, 1000}, // 3 ease out
            {0, 0, 146, 500, 853, 1000, 1000}, // 4 ease in and out
            {1000, 1000, 750, 500, 250, 0, 0}, // 16: backwards
            {1000, 1000, 923, 707, 382, 0, 0}}; // 19: backwards, ease out
        int[] modes = {0, 2, 3, 4, 16, 19};
        for (int m = 0; m < modes.length; m++) {
            int[] found = new int[times.length];
            for (int k = 0; k < times.length; k++) found[k] = interpolate(times[k], modes[m]);
            assertArrayEquals("mode " + modes[m], expected[m], found);
        }
    }

    @Test
    public void theSaveRecordHoldsMagicLanguageSettingsFlagsAndEightScoresIn208BytesAndLoadsBack() throws Exception {
        Object menu = phone.menu();
        int[] settings = {0, 1, 0, 2, 3, 4}; // music, effects, vibrate, difficulty, next level, best
        String[] names = {"musicEnabled", "effectsEnabled", "vibrateEnabled", "difficulty", "nextLevel", "bestScore"};
        for (int k = 0; k < 6; k++) phone.set("GameCanvas", names[k], settings[k]);
        byte[] flags = (byte[]) phone.get("GameCanvas", "flags");
        flags[0] = 5;
        flags[15] = 6;
        String[] players = (String[]) phone.get("GameCanvas", "highScoreNames");
        int[] scores = (int[]) phone.get("GameCanvas", "highScores");
        players[0] = "LONGNAME";
        players[7] = "Al";
        scores[7] = 77;
        // The selected record is what the save writes second in the head, as the language that
        // readLanguageSetting returns at the end.
        phone.set(menu, "selectedRecord", 4);
        phone.call(menu, "saveProgress");

        byte[] record = phone.record();
        // Eight ints (32 bytes), sixteen flag bytes and eight 20-byte score entries (4 length + 12
        // chars + 4 score) make 208.
        assertEquals(208, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        int[] head = new int[8];
        for (int k = 0; k < 8; k++) head[k] = in.readInt();
        assertArrayEquals(new int[] {191006, 4, 0, 1, 0, 2, 3, 4}, head);
        byte[] savedFlags = new byte[16];
        in.readFully(savedFlags);
        assertArrayEquals(flags, savedFlags);
        String[] entries = new String[8];
        for (int k = 0; k < 8; k++) {
            // Each entry holds the name length, six chars and the score. "LONGNAME" is cut to six
            // characters, "LONGNA".
            int length = in.readInt();
            char[] name = new char[6];
            for (int c = 0; c < 6; c++) name[c] = in.readChar();
            entries[k] = new String(name, 0, length) + "=" + in.readInt();
        }
        assertEquals("[LONGNA=10000, Beth=5000, Carl=2000, Dina=1000, Eric=500, Fay=200, Gus=100, Al=77]",
                Arrays.toString(entries));

        // Everything is overwritten before loading, so each value checked after loadProgress must
        // come from the record.
        for (int k = 0; k < 6; k++) phone.set("GameCanvas", names[k], 9);
        Arrays.fill(flags, (byte) 0);
        players[7] = "X";
        scores[7] = 0;
        phone.call(menu, "loadProgress");
        for (int k = 0; k < 6; k++) assertEquals(names[k], settings[k], phone.i("GameCanvas", names[k]));
        assertArrayEquals(savedFlags, flags);
        assertEquals("LONGNA Al 77", players[0] + " " + players[7] + " " + scores[7]);
        assertEquals("the language", 4, phone.call(phone.canvas, "readLanguageSetting"));
    }
}
