/*
 * Starts the emulator headless once and gives tests a reachable MIDlet and freshly loaded game
 * canvases, reaching private state through reflection. start launches the emulator only while host
 * is null, and startApp, which the emulator calls, fills host in. Every call to start then points
 * GameCanvas's static midlet, cursor and string table back at the same values, so each test begins
 * from the same state. game and load build on start, and get, set and call are the reflection
 * helpers the tests use for fields and private methods.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * The MIDlet the tests run in: DCLonely without the splash, started once in the emulator. The
 * tests begin behind the splash, with a string table that does not match, as the protection
 * leaves it then.
 */
public class Host extends DCLonely {

    /**
     * Set by startApp inside the emulator; null means the emulator has not yet been started in
     * this JVM.
     */
    static Host host;

    protected void startApp() {
        host = this;
    }

    static synchronized Host start() throws Exception {
        if (host == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Host" });
        }
        set(GameCanvas.class, null, "midlet", host);
        set(GameCanvas.class, null, "stringCursor", Integer.valueOf(1));
        String[] strings = (String[]) get(GameCanvas.class, null, "encodedStrings");
        for (int i = 0; i < strings.length; i++) {
            // Overwrites the shared table in place, so index i reads back as "x" + i, e.g. index 2
            // as "x2".
            strings[i] = "x" + i;
        }
        return host;
    }

    /** A game as startGame makes it, loaded, with its loop not running. */
    static GameCanvas game() throws Exception {
        start().initGame();
        return load(new GameCanvas());
    }

    /** Runs the load steps as the game's loop does; the map labels' gate refuses in the last. */
    static GameCanvas load(GameCanvas canvas) {
        for (int step = 0; step < GameCanvas.loadStepCount(); ) {
            try {
                step = canvas.loadStep(step);
            } catch (NullPointerException e) {
                // A step that throws NullPointerException is skipped by moving to the next index;
                // otherwise loadStep itself returns the step to run next.
                step++;
            }
        }
        return canvas;
    }

    static Menu screen(GameCanvas game, int id) throws Exception {
        return ((Menu[]) get(GameCanvas.class, game, "screens"))[id];
    }

    /** What the emulator shows once a displayable of the type is shown; it shows in its own thread. */
    static Object shown(Class type) throws InterruptedException {
        Display display = Display.getDisplay(host);
        // Polls every 10 ms for at most 200 tries, about two seconds, then returns whatever is
        // current even if it is of another type.
        for (int i = 0; i < 200 && !type.isInstance(display.getCurrent()); i++) {
            Thread.sleep(10);
        }
        return display.getCurrent();
    }

    static Object get(Class type, Object target, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void set(Class type, Object target, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target, value);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Only methods declared on the target's own class are searched, and the first one with a
        // matching name and argument count wins.
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
