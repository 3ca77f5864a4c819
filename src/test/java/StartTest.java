/*
 * Starts the game from nothing and follows it through both splash screens and the language menu to
 * the English main menu. Each step polls the menu's state with waitFor instead of sleeping. Every
 * test gets its own Phone, stopped after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class StartTest {
    Phone phone;

    @After
    public void stop() throws Exception {
        if (phone != null) phone.stop();
    }

    @Test
    public void theSplashScreensPassAndEnglishReachesTheMainMenu() throws Exception {
        phone = Phone.start();
        // The menu can still be null at first, so it is checked before its screenMode is read.
        phone.waitFor("the first splash", () -> phone.menu() != null && phone.i(phone.menu(), "screenMode") == 1);
        phone.waitFor("the second splash", () -> phone.i(phone.menu(), "screenMode") == 2, 8000);
        // The labels array can be longer than count, so only the first count labels are compared.
        phone.waitFor("the language menu", () -> phone.menuState() == 120 && phone.i(phone.menu(), "count") == 5, 8000);
        Object menu = phone.menu();
        assertEquals("[ENGLISH, FRAN\u00C7AIS, DEUTSCH, ITALIANO, ESPA\u00D1OL]",
                Arrays.toString(Arrays.copyOf((String[]) phone.get(menu, "labels"), 5)));
        // Pressing 5 picks English, the first entry, as the language index 0 checked below shows.
        phone.press(Phone.KEY_5);
        phone.waitFor("the main menu", () -> phone.menuState() == 1 && phone.i(phone.menu(), "count") == 6);
        assertEquals(0, phone.i("GameCanvas", "languageIndex"));
        String[] items = Arrays.copyOf((String[]) phone.get(menu, "labels"), phone.i(menu, "count"));
        assertEquals("[NEW GAME, HIGH SCORES, OPTIONS, HELP, ABOUT, QUIT]", Arrays.toString(items));
        assertTrue(phone.i(menu, "screenMode") == 6);
    }
}
