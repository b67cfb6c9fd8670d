package unnamed;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the packaged MIDlet suite in MicroEmulator's headless host, as a user starts it, and lets a
 * test press keys, pause and resume the MIDlet, and read the game's state. The game's classes are
 * loaded by MicroEmulator's MIDlet class loader, so its fields are read by name.
 */
final class GameDriver {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    final Object canvas;

    private GameDriver(Object canvas) {
        this.canvas = canvas;
    }

    /** Starts the suite with its record stores under home; an empty home is a first launch. */
    static GameDriver start(File home) throws Exception {
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "file", System.getProperty("suite.jar", "target/racer-1.0.jar")});
        for (int i = 0; i < 200; i++) {
            Displayable current = display().getCurrent();
            if (current != null && current.getClass().getName().equals("unnamed.GameCanvas")) {
                return new GameDriver(current);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("the MIDlet did not show its canvas");
    }

    /** A home folder with no saved game in it. */
    static File freshHome(String name) {
        File home = new File("target/it-home/" + name);
        delete(home);
        return home;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    private static DisplayAccess display() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    void press(int key) throws InterruptedException {
        hold(key);
        release(key);
    }

    void hold(int key) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(80);
    }

    void release(int key) throws InterruptedException {
        display().keyReleased(key);
        Thread.sleep(80);
    }

    void pauseApp() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    /** The platform ends the MIDlet, as on closing the application. */
    void destroyApp() throws Exception {
        MIDletBridge.getMIDletAccess().destroyApp(true);
    }

    void startApp() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
    }

    /**
     * A field of the canvas, or a path of fields from it such as "menuScreen.introStep"; a number in the
     * path is an array index, as in "actors.0.speed".
     */
    Object get(String path) throws Exception {
        Object o = canvas;
        String[] names = path.split("\\.");
        for (int i = 0; i < names.length && o != null; i++) {
            o = Character.isDigit(names[i].charAt(0)) ? Array.get(o, Integer.parseInt(names[i]))
                    : field(o.getClass(), names[i]).get(o);
        }
        return o;
    }

    /** Sets a field of the canvas, or the last field of a path as get reads it. */
    void set(String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        Object o = dot < 0 ? canvas : get(path.substring(0, dot));
        field(o.getClass(), path.substring(dot + 1)).set(o, value);
    }

    int getInt(String path) throws Exception {
        return ((Number) get(path)).intValue();
    }

    boolean getBool(String path) throws Exception {
        return ((Boolean) get(path)).booleanValue();
    }

    private static Field field(Class c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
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

    interface Condition {
        boolean holds() throws Exception;
    }

    /** Waits until the condition holds, failing with what was awaited after timeoutMs. */
    void await(String what, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(30);
        }
    }

    /** Waits for a screen bit (0x4000 startup, 0x1000 menu, 0x2000 race). */
    void awaitScreen(final int bit, long timeoutMs) throws Exception {
        await("screen " + Integer.toHexString(bit), timeoutMs, new Condition() {
            public boolean holds() throws Exception {
                return (getInt("screenMode") & bit) != 0 && getBool("inputEnabled");
            }
        });
    }

    /** Waits until the current screen takes keys (each screen ignores them for a moment). */
    void awaitInput() throws Exception {
        await("keys to be taken", 3000, new Condition() {
            public boolean holds() throws Exception {
                return getBool("inputEnabled") && getInt("stateTime") >= 400;
            }
        });
    }

    /** Presses each key and waits until the screen takes keys again (accept and back restart its timer). */
    void keys(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
            awaitInput();
        }
    }

    /**
     * Waits for a startup step (the startup session's step counter) and, with settle, until the
     * step takes keys (its first 400 ms ignore them).
     */
    void awaitStartupStep(final int step, final boolean settle, long timeoutMs) throws Exception {
        await("startup step " + step, timeoutMs, new Condition() {
            public boolean holds() throws Exception {
                return (getInt("screenMode") & 0x4000) != 0 && getInt("startupSession.nearestIndex") == step
                        && (!settle || getInt("startupSession.language") >= 400);
            }
        });
    }
}
