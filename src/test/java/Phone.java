import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet GhostRider in MicroEmulator, headless, under the emulator's own MIDlet class
 * loader, and reaches the game's classes and fields through that loader.
 */
public class Phone {
    /**
     * Keypad codes are the characters '2', '4', '5', '6' and '8' (50 to 56), which press() and
     * hold() pass to the game unchanged.
     */
    static final int KEY_2 = 50, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54, KEY_8 = 56;
    /**
     * Negative codes stand for game actions, which keyCode() turns into the emulator's own key
     * code for that action.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

    final ClassLoader loader;
    final Object canvas;

    Phone(ClassLoader loader, Object canvas) {
        this.loader = loader;
        this.canvas = canvas;
    }

    /** Starts the MIDlet and waits until its game thread runs. */
    static Phone start() throws Exception {
        // The MIDlet current before the start is remembered so that one left over from an earlier
        // start is not taken for the new one.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--quiet", "GhostRider"});
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before) {
                ClassLoader loader = midlet.getClass().getClassLoader();
                // The static engine field stays null until the MIDlet has built its canvas, so
                // polling goes on until it is set.
                Object canvas = field(loader.loadClass("GhostRider"), null, "engine");
                if (canvas != null) {
                    return new Phone(loader, canvas);
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("the MIDlet did not start");
    }

    /** Starts the MIDlet, cuts the splash screens short and picks English. */
    static Phone toMainMenu() throws Exception {
        Phone phone = toLanguageMenu();
        phone.press(KEY_5);
        // State 1 with rows counted and the slide over is the main menu ready for keys; a key sent
        // earlier would be lost.
        phone.waitFor("the main menu", () -> phone.menuState() == 1 && phone.i(phone.menu(), "count") > 0 && phone.menuAtRest());
        return phone;
    }

    /** Ends the game thread, so that the next start has the emulator to itself. */
    void stop() throws Exception {
        set(canvas, "thread", null);
        // The pause gives the game loop time to run out before the next start.
        Thread.sleep(120);
    }

    Class<?> type(String name) throws Exception {
        return loader.loadClass(name);
    }

    static Field find(Class<?> type, String name) throws Exception {
        // getDeclaredField sees only the class's own fields, so the search climbs to the
        // superclasses; a field in a subclass hides one of the same name further up.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object field(Class<?> type, Object target, String name) throws Exception {
        return find(type, name).get(target);
    }

    /** A static field: get("GameCanvas", "mode"). */
    Object get(String className, String name) throws Exception {
        return field(type(className), null, name);
    }

    /** An instance field. */
    Object get(Object target, String name) throws Exception {
        return field(target.getClass(), target, name);
    }

    int i(String className, String name) throws Exception {
        return ((Number) get(className, name)).intValue();
    }

    int i(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    /** An element of an int array of an instance. */
    int at(Object target, String name, int index) throws Exception {
        // Array.get boxes the element, so this reads int, byte, short or long arrays alike, but
        // not char or boolean ones.
        return ((Number) Array.get(get(target, name), index)).intValue();
    }

    void put(Object target, String name, int index, int value) throws Exception {
        // Array.setInt only widens, so it fails on a byte or short array.
        Array.setInt(get(target, name), index, value);
    }

    void set(String className, String name, Object value) throws Exception {
        find(type(className), name).set(null, value);
    }

    void set(Object target, String name, Object value) throws Exception {
        find(target.getClass(), name).set(target, value);
    }

    /**
     * A method is matched by name and argument count only, subclass first. Among overloads with
     * the same count, whichever getDeclaredMethods lists first is called. Boxed arguments are
     * unboxed by invoke.
     */
    Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Unlike call(), this looks only at the named class, not its superclasses.
     */
    Object callStatic(String className, String name, Object... args) throws Exception {
        for (Method m : type(className).getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    Object menu() throws Exception {
        return get("GameCanvas", "menuScreen");
    }

    int menuState() throws Exception {
        Object menu = menu();
        // -1 while no menu screen exists.
        return menu == null ? -1 : i(menu, "state");
    }

    Object play() throws Exception {
        return get("GameCanvas", "playScreen");
    }

    Object world() throws Exception {
        return get("GameScreen2", "world");
    }

    /** Presses a key (a keypad key code, or a game action code) for a few frames. */
    void press(int code) throws Exception {
        hold(code);
        // a key pressed and released within one frame is lost: hold it until the game has seen it
        int key = ((Integer) call(canvas, "keyToAction", keyCode(code))).intValue();
        long end = System.currentTimeMillis() + 3000;
        while ((i(canvas, "keysDown") & key) == 0 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // The waits before and after the release let the game see the key held and then free, so
        // the next press counts as new.
        Thread.sleep(100);
        release(code);
        Thread.sleep(100);
    }

    void hold(int code) throws Exception {
        call(canvas, "keyPressed", keyCode(code));
    }

    void release(int code) throws Exception {
        call(canvas, "keyReleased", keyCode(code));
    }

    private int keyCode(int code) throws Exception {
        if (code < 0) {
            // Game actions map to the MIDP constants UP 1, LEFT 2, RIGHT 5, DOWN 6 and FIRE 8. For
            // example, LEFT (-3) reads index 3 and gives 2. Slot 0 of the table is never read, and
            // codes below -5 fall outside it.
            return ((Integer) call(canvas, "getKeyCode", -code == 5 ? 8 : new int[] {0, 1, 6, 2, 5}[-code])).intValue();
        }
        return code;
    }

    /**
     * The soft keys are raised as a flag, not as key events. The pause lets the game read the
     * flag.
     */
    void leftSoft() throws Exception {
        set(canvas, "leftPressed", true);
        Thread.sleep(150);
    }

    void rightSoft() throws Exception {
        set(canvas, "rightPressed", true);
        Thread.sleep(150);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition) throws Exception {
        waitFor(what, condition, 20000);
    }

    void waitFor(String what, Condition condition, int millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so it is tried at least once even with no
        // time left. An exception from it ends the wait at once.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited in vain for " + what);
            }
            Thread.sleep(20);
        }
    }

    // Helpers of the menu tests.

    /** Starts the MIDlet and cuts the splash screens short (their timer), up to the language menu. */
    static Phone toLanguageMenu() throws Exception {
        Phone phone = start();
        phone.waitFor("the language menu", () -> {
            // The splash timer is zeroed on every poll, so each splash screen ends on its next
            // frame.
            phone.set("GameCanvas", "timer", 0);
            // State 120 with five rows is the language menu, one row per language.
            return phone.menuState() == 120 && phone.i(phone.menu(), "count") == 5;
        });
        return phone;
    }

    /** Whether the menu has stopped sliding: it takes no key while it slides. */
    boolean menuAtRest() throws Exception {
        return i("GameScreen", "slideState") == 0 && i("GameScreen", "slideDir") == 0;
    }

    /** The menu's rows (or carousel items). */
    String[] labels() throws Exception {
        Object menu = menu();
        // The labels array can be longer than the menu; only the first count entries are rows.
        return java.util.Arrays.copyOf((String[]) get(menu, "labels"), i(menu, "count"));
    }

    /**
     * Moves the menu's cursor to the row with this label the short way round (LEFT/RIGHT in the
     * main menu's carousel, UP/DOWN in lists), waiting out each slide, and picks it with 5.
     */
    void choose(String label) throws Exception {
        Object menu = menu();
        waitFor("a cursor at rest", () -> i(menu, "cursor") >= 0 && menuAtRest());
        int count = i(menu, "count");
        int target = java.util.Arrays.asList(labels()).indexOf(label);
        if (target < 0) {
            throw new AssertionError("no " + label + " in " + java.util.Arrays.toString(labels()));
        }
        boolean carousel = (Boolean) get(menu, "showingRows");
        while (i(menu, "cursor") != target) {
            int from = i(menu, "cursor");
            // Adding count keeps the left side non-negative before the %. With count 5, cursor 4
            // and target 1, (1 - 4 + 5) % 5 = 2 <= 2, so the cursor moves forward; ties go
            // forward.
            boolean forward = (target - from + count) % count <= count / 2;
            press(carousel ? (forward ? RIGHT : LEFT) : (forward ? DOWN : UP));
            // Each step waits until the cursor has left its row and the slide is over, since a key
            // sent during a slide is lost.
            waitFor("the cursor to move", () -> i(menu, "cursor") != from && menuAtRest());
        }
        press(KEY_5);
    }

    /** The game's save record (record 1 of its record store), as the game last wrote it. */
    byte[] record() throws Exception {
        // The store is opened without being created, so this throws if the game has not saved yet.
        return javax.microedition.rms.RecordStore.openRecordStore("jarbasename-0", false).getRecord(1);
    }

    /** The lines of text that the current screen shows (GameCanvas.wrappedLines). */
    java.util.List<?> lines() throws Exception {
        // The game's Vector is copied, so later wrapping does not change the list handed back.
        return new java.util.ArrayList<>((java.util.Vector<?>) get("GameCanvas", "wrappedLines"));
    }
}
