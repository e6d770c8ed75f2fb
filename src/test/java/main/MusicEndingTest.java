/*
 * Checks the music track each scene asks for and plays the game's ending, driving one emulated
 * MIDlet run shared by both tests. A level is started by setting GameCanvas.levelIndex and
 * requesting state 6, then `settle` waits for the scene and Controller state, and `track()` reads
 * Ending.track. The ending test clears enemy list 5, puts the player below the last level's exit
 * and holds UP into the finale's talk. It then taps through the talk into the cut-scene, checks
 * that its final still is grey and not all black, and follows the ending text back to the title.
 */
package main;

import static main.TitleMenuTest.WAIT;
import static main.TitleMenuTest.at;
import static main.TitleMenuTest.field;
import static main.TitleMenuTest.frames;
import static main.TitleMenuTest.lock;
import static main.TitleMenuTest.request;
import static main.TitleMenuTest.scene;
import static main.TitleMenuTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The track each scene asks for, and the ending from the last level's exit to the title.
 * (Pause and resume of the music: TitleMenuTest.) In name order: a cut-scene cut short would hold
 * the next level in state 7.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MusicEndingTest {
    @BeforeClass
    public static void startTheGame() throws Exception {
        Emulator.start("main.TestMIDlet");
        Emulator.waitUntil("the logos", WAIT, () -> at("LogoScene", 0));
    }

    @Test
    public void eachSceneAsksForItsTrack() throws Exception {
        // This request lands on the title's CartoonScene at state 1, and that scene asks for track
        // 6.
        request(2, 1);
        settle("CartoonScene", 1);
        assertEquals(6, track());

        startLevel(0);
        settle("GameCanvas", 1);
        assertEquals(5, track());

        startLevel(1);
        // Level 1 opens on its story text in state 4 before play, so the story's track comes first
        // and the level's own track only after `skipText`.
        settle("GameCanvas", 4);
        assertEquals("the story's track", 7, track());
        skipText();
        settle("GameCanvas", 1);
        assertEquals(1, track());

        startLevel(8);
        settle("GameCanvas", 1);
        assertEquals(2, track());
    }

    @Test
    public void lastLevelsExitEndsTheGameAndReturnsToTheTitle() throws Exception {
        startLevel(8);
        settle("GameCanvas", 1);
        Object player = Emulator.get("main.GameCanvas", "player");
        synchronized (lock()) {
            // the boss and its guard are beaten: list 5 empty opens the exit (action 1)
            Object lists = Emulator.get("main.GameCanvas", "spriteManager");
            Object[] enemies = ((Object[][]) Emulator.get("unnamed.SpriteLists", "lists"))[5];
            for (Object e : enemies) {
                // `getMethod` needs an exact parameter type, so the method is looked up with each
                // sprite's own runtime class.
                lists.getClass().getMethod("remove", e.getClass()).invoke(lists, e);
            }
            // three tiles below the exit (15, 3)
            set(player, "posX", 15 * 24 + 12);
            set(player, "posY", 6 * 24 + 12);
        }
        Emulator.press(Emulator.UP);
        try {
            Emulator.waitUntil("the finale's talk (state 6)", WAIT, () -> at("GameCanvas", 6));
        } finally {
            Emulator.release(Emulator.UP);
        }
        assertEquals("the finale's script", 9, Emulator.get("main.GameCanvas", "scriptId"));
        frames(2);
        // At most 20 taps, each followed by two frames, and the loop stops as soon as the state
        // leaves 6, so a talk that never ends fails on the assertion below instead of hanging.
        for (int keys = 0; state() == 6 && keys < 20; keys++) {
            Emulator.tap(Emulator.FIRE, 20);
            frames(2);
        }
        assertTrue(at("GameCanvas", 7));

        Emulator.waitUntil("the cut-scene's end (Geometry.finished)", WAIT, () -> finished());
        // Controller paints the grey still through paintScene
        Image still = TitleMenuTest.paint(0);
        // 240 by 320 is the painted screen, read row by row with a scanline of 240.
        int[] all = new int[240 * 320];
        still.getRGB(all, 0, 240, 0, 0, 240, 320);
        boolean lit = false;
        for (int p : all) {
            int r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
            assertTrue("a grey pixel: " + Integer.toHexString(p), r == g && g == b);
            // Grey alone would pass for an all-black frame, so `lit` also requires at least one
            // pixel with a non-zero level.
            lit |= g != 0;
        }
        assertTrue("the last frame shows", lit);

        // State 8 is the ending text, and Geometry.finished is expected to be cleared again by the
        // time it shows.
        settle("GameCanvas", 8);
        assertFalse(finished());
        assertEquals("the ending's track", 7, track());
        skipText();
        Emulator.waitUntil("the title", WAIT,
                () -> scene().getClass().getName().equals("main.CartoonScene") && pending() == 0);
        assertFalse(finished());
    }

    private static void startLevel(int level) throws Exception {
        Emulator.set("main.GameCanvas", "levelIndex", level);
        request(6, 0);
    }

    /** State 4 or 8: a key shows the whole text, the next goes on. */
    private static void skipText() throws Exception {
        // The first key only hastens the text, so the wait compares against the first message's
        // length: for 10 characters `textTicks >> 1 > 10` holds from 22 ticks on, and the second
        // key then moves on.
        int length = ((String[]) field(scene(), "messages"))[0].length();
        Emulator.tap(Emulator.FIRE, 20);
        Emulator.waitUntil("the whole text at once", WAIT, () -> (Integer) field(scene(), "textTicks") >> 1 > length);
        Emulator.tap(Emulator.FIRE, 20);
    }

    private static int track() throws Exception {
        return (Integer) Emulator.get("unnamed.Ending", "track");
    }

    private static int state() throws Exception {
        return (Integer) Emulator.get("main.Controller", "state");
    }

    private static int pending() throws Exception {
        return (Integer) Emulator.get("main.Controller", "pendingScene");
    }

    private static boolean finished() throws Exception {
        return (Boolean) Emulator.get("unnamed.Geometry", "finished");
    }

    private static void set(Object o, String name, int value) throws Exception {
        // `getField` finds only public fields, and `setInt` takes the field as an int.
        o.getClass().getField(name).setInt(o, value);
    }
}
