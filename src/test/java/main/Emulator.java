package main;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs one MIDlet in MicroEmulator's headless host inside the test JVM (one per JVM: surefire
 * forks a fresh JVM for each test class). MicroEmulator loads the game's classes through its own
 * class loader, so the game's statics are reached by name through the MIDlet's loader;
 * javax.microedition.* is shared with the test.
 */
public final class Emulator {
    /** Key codes of MicroEmulator's devices: digits are '0'..'9', '*' and '#' their characters. */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** MIDletBridge's MIDlet-to-context map, replaced so the MIDlets can be seen; it drops a MIDlet when it ends. */
    private static Map<Object, Object> contexts;
    private static MIDlet midlet;

    public interface Condition {
        boolean holds() throws Exception;
    }

    private Emulator() {
    }

    /** Starts MIDlet class `name` at 240x320, headless; returns once its startApp has returned. */
    public static void start(final String name) throws Exception {
        // Set before Headless.main so the put of the new MIDlet is caught; only the first one of
        // that class is kept.
        contexts = new HashMap<Object, Object>() {
            // The emulator's threads put and remove while the test thread calls containsKey, so
            // each call is synchronized.
            public synchronized Object put(Object key, Object value) {
                // Matched by name: the MIDlet's class comes from MicroEmulator's loader, not the
                // test's.
                if (midlet == null && key != null && key.getClass().getName().equals(name)) {
                    midlet = (MIDlet) key;
                }
                return super.put(key, value);
            }

            public synchronized Object remove(Object key) {
                return super.remove(key);
            }

            public synchronized boolean containsKey(Object key) {
                return super.containsKey(key);
            }
        };
        setField(MIDletBridge.class, "midletContexts", contexts);
        Headless.main(new String[] {"--resizableDevice", "240", "320", name});
        if (midlet == null) {
            throw new AssertionError("MicroEmulator made no " + name);
        }
    }

    /** The MIDlet has ended (notifyDestroyed, or its start failed). */
    public static boolean destroyed() {
        // Valid only after start: before it, contexts and midlet are unset.
        return !contexts.containsKey(midlet);
    }

    /** The game's class `name` as the running MIDlet sees it. */
    public static Class<?> type(String name) throws ClassNotFoundException {
        // false: the lookup alone runs no static initialiser.
        return Class.forName(name, false, midlet.getClass().getClassLoader());
    }

    public static Object get(String className, String field) throws Exception {
        return field(type(className), field).get(null);
    }

    public static void set(String className, String field, Object value) throws Exception {
        setField(type(className), field, value);
    }

    /** Calls the static method `method` of the game's class that takes args.length arguments. */
    public static Object call(String className, String method, Object... args) throws Exception {
        // Only this class's own methods; when two share the name and count, the first listed is
        // called.
        for (Method m : type(className).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(className + "." + method);
    }

    /** The MIDlet's current screen; null once it has ended. */
    public static Displayable current() {
        // Null once the MIDlet has ended.
        return destroyed() ? null : Display.getDisplay(midlet).getCurrent();
    }

    /** Key events go through MicroEmulator's display, as the device's keys do (delivered on its event thread). */
    public static void press(int key) {
        display().keyPressed(key);
    }

    public static void release(int key) {
        display().keyReleased(key);
    }

    /** Press, wait `ms`, release. */
    public static void tap(int key, long ms) throws InterruptedException {
        press(key);
        Thread.sleep(ms);
        release(key);
    }

    /** Polls `c` every 20 ms; fails the test with `what` after timeoutMs or once the MIDlet has ended. */
    public static void waitUntil(String what, long timeoutMs, Condition c) throws Exception {
        // The condition is tested first, so one that already holds returns at once; an ended
        // MIDlet is reported before a timeout.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!c.holds()) {
            if (destroyed()) {
                throw new AssertionError("the MIDlet ended while waiting for: " + what);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for: " + what);
            }
            Thread.sleep(20);
        }
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private static Field field(Class<?> c, String name) throws Exception {
        // Declared fields only, no superclass fields; setAccessible lets private ones be read.
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void setField(Class<?> c, String name, Object value) throws Exception {
        // Static fields only: the target object is null.
        field(c, name).set(null, value);
    }
}
