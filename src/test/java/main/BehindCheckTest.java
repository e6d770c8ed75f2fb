/*
 * Starts TestMIDlet in the emulator and checks that the main loop comes up and keeps going. It
 * waits for the Controller screen and a few frames, then checks the 240x320 screen size and the
 * logo scene. It then sends one FIRE press and release and expects the title.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** TestMIDlet starts behind the start-up check and the game's main loop runs the logos, then the title, and takes keys. */
public class BehindCheckTest {
    @Test
    public void mainLoopShowsTheLogos() throws Exception {
        Emulator.start("main.TestMIDlet");
        Emulator.waitUntil("the Controller current", 5000,
                () -> Emulator.current() != null && Emulator.current().getClass().getName().equals("main.Controller"));
        // The frame count is read before waiting, so the next wait shows the loop keeps running,
        // not only that it started.
        final int frame = (Integer) Emulator.get("unnamed.Geometry", "frameCounter");
        Emulator.waitUntil("frames to pass", 5000,
                () -> (Integer) Emulator.get("unnamed.Geometry", "frameCounter") > frame + 3);
        assertEquals(240, Emulator.get("main.Controller", "screenWidth"));
        assertEquals(320, Emulator.get("main.Controller", "screenHeight"));
        assertEquals("main.LogoScene", Emulator.get("main.Controller", "scene").getClass().getName());
        Emulator.press(Emulator.FIRE);
        // Waits for the game's own held state, because a press is only delivered on the emulator's
        // event thread.
        Emulator.waitUntil("FIRE held", 2000, () -> (Boolean) Emulator.call("main.Controller", "isKeyHeld", 262176));
        Emulator.release(Emulator.FIRE);
        Emulator.waitUntil("FIRE released", 2000, () -> !(Boolean) Emulator.call("main.Controller", "isKeyHeld", 262176));
        // The long timeout gives the logos time to run out before the title shows.
        Emulator.waitUntil("the title (CartoonScene state 1)", 15000,
                () -> Emulator.get("main.Controller", "scene").getClass().getName().equals("main.CartoonScene")
                        && (Integer) Emulator.get("main.Controller", "state") == 1);
        assertFalse(Emulator.destroyed());
    }
}
