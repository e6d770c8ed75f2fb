package main;

import static main.TitleMenuTest.WAIT;
import static main.TitleMenuTest.at;
import static main.TitleMenuTest.field;
import static main.TitleMenuTest.frames;
import static main.TitleMenuTest.request;
import static main.TitleMenuTest.scene;
import static main.TitleMenuTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The story text, the status bar and the talk panel draw from the UI packs. The talk test
 * leaves its cut-scene running (it takes seconds), so the tests run in name order, it last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameScreensTest {
    /**
     * One MIDlet serves every test, as MicroEmulator runs one per JVM; each test starts its level
     * by request.
     */
    @BeforeClass
    public static void startTheGame() throws Exception {
        Emulator.start("main.TestMIDlet");
        Emulator.waitUntil("the logos", WAIT, () -> at("LogoScene", 0));
    }

    @Test
    public void levelOneStoryTypesOutAndKeysGoOnToPlay() throws Exception {
        startLevel(1);
        settle("GameCanvas", 4);
        // Compared after four frames, so the text must have moved on.
        int typed = textTicks();
        frames(4);
        assertTrue("the story types out", textTicks() > typed);
        // the typed part of /story.pak's text, in shades of green on black
        assertTrue(has(TitleMenuTest.paint(0), 0xFF00FF, 0));
        int length = ((String[]) field(scene(), "messages"))[0].length();
        Emulator.tap(Emulator.FIRE, 20);
        // Holds once textTicks passes twice the first message's length, e.g. 61 for 30 characters.
        Emulator.waitUntil("the whole text at once", WAIT, () -> textTicks() >> 1 > length);
        // The first FIRE only finishes the text; the second leaves state 4.
        assertTrue(at("GameCanvas", 4));
        Emulator.tap(Emulator.FIRE, 20);
        settle("GameCanvas", 1);
    }

    @Test
    public void statusBarDrawsHpPak() throws Exception {
        startLevel(0);
        settle("GameCanvas", 1);
        // hp.pak's entry 0 at the top-left corner (3, 3)
        Image portrait = ((Image[]) Emulator.get("main.GameCanvas", "hpImages"))[0];
        // The entry is drawn at (3, 3), so its pixel (1, 1) lands at (4, 4).
        assertEquals(pixel(portrait, 1, 1), pixel(TitleMenuTest.paint(0), 4, 4));
        // the last shot reloads: the second bar (ui.pak 12, top right) shows its charged part
        synchronized (TitleMenuTest.lock()) {
            ((int[][]) Emulator.get("main.GameCanvas", "weaponTable"))[0][8] = 1;
        }
        Emulator.press(Emulator.FIRE);
        // Released even if the wait fails, so no key stays down into the later tests of this JVM.
        try {
            Emulator.waitUntil("reloading", WAIT, () -> (Boolean) Emulator.get("main.GameCanvas", "reloading"));
        } finally {
            Emulator.release(Emulator.FIRE);
        }
        // A one-slot array, as the lambda can't assign a local; the paint and barValue are read
        // under one lock so they match.
        Image[] frame = new Image[1];
        Emulator.waitUntil("half reloaded", WAIT, () -> {
            synchronized (TitleMenuTest.lock()) {
                frame[0] = TitleMenuTest.paint(0);
                return (Integer) Emulator.get("main.GameCanvas", "barValue") >= 10;
            }
        });
        Image bar = ((Image[]) Emulator.get("main.GameCanvas", "uiImages"))[12];
        // The bar's pixel (58, 7) at screen (235, 40) means the bar is drawn at (177, 33).
        assertEquals(pixel(bar, 58, 7), pixel(frame[0], 235, 40));
    }

    @Test
    public void walkingIntoAScriptOpensTheTalkPanelAndKeysEndIt() throws Exception {
        startLevel(0);
        settle("GameCanvas", 1);
        // level 0's script object stands a few steps up the road
        Emulator.press(Emulator.UP);
        try {
            Emulator.waitUntil("the talk (state 6)", WAIT, () -> at("GameCanvas", 6));
        } finally {
            Emulator.release(Emulator.UP);
        }
        frames(2);
        // the speaker's photo (photo.pak) and the panel's corners (talk.pak)
        Image frame = TitleMenuTest.paint(0);
        Object photos = field(scene(), "portraits");
        Object panel = field(scene(), "talkFrame");
        // has never matches black, so these sampled pixels must not be black.
        assertTrue(has(frame, 0xFFFFFF, pixel(((Image[]) field(photos, "images"))[0], 40, 50)));
        assertTrue(has(frame, 0xFFFFFF, pixel(((Image[]) field(panel, "images"))[0], 8, 8)));
        // each key shows a line whole, then the next: the two speakers' lines take two keys at least
        int keys = 0;
        // At most 20 keys, so a panel that never ends fails instead of looping.
        while (state() == 6 && keys < 20) {
            Emulator.tap(Emulator.FIRE, 20);
            keys++;
            frames(2);
        }
        assertTrue(keys >= 2);
        // then the script's cut-scene
        assertEquals(7, state());
    }

    private static void startLevel(int level) throws Exception {
        // Set before request so the new game scene reads this level.
        Emulator.set("main.GameCanvas", "levelIndex", level);
        request(6, 0);
    }

    private static int state() throws Exception {
        return (Integer) Emulator.get("main.Controller", "state");
    }

    private static int textTicks() throws Exception {
        return (Integer) field(scene(), "textTicks");
    }

    private static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops alpha, so images compare by colour only.
        return rgb[0] & 0xFFFFFF;
    }

    /** Some pixel's colour, masked by mask, is rgb. */
    private static boolean has(Image img, int mask, int rgb) {
        int[] all = new int[img.getWidth() * img.getHeight()];
        img.getRGB(all, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int p : all) {
            // Black pixels never count, whatever mask and rgb are.
            if ((p & mask) == rgb && (p & 0xFFFFFF) != 0) {
                return true;
            }
        }
        return false;
    }
}
