/*
 * Drives the purchase screens through one emulated MIDlet run. Level 3 stops at a gate in state 9:
 * FIRE paints a red refusal and then returns to the title, and SOFT_RIGHT returns to the title
 * without trying. The mine test checks that item 4 stays locked, then finds level 0's kind-60
 * sprite and waits for it to arm on the player's touch and leave every sprite list. The revive
 * test kills the player with no continues left and goes from state 11 to 10 and back to 11 while
 * unpaid. After `markPaid(2)` the same two keys lead back to play with the player revived.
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
 * The purchases against the billing stand-in. The revive test marks the life paid for
 * the rest of this JVM, so the tests run in name order, it last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
    @BeforeClass
    public static void startTheGame() throws Exception {
        Emulator.start("main.TestMIDlet");
        Emulator.waitUntil("the logos", WAIT, () -> at("LogoScene", 0));
    }

    @Test
    public void levelThreeGateUnpaidOrCancelledGoesBackToTheTitle() throws Exception {
        startLevel(3);
        settle("GameCanvas", 9);
        // The gate's first screen has no pure red (0xFF0000) anywhere, so red found after FIRE
        // comes from the refusal.
        assertFalse(has(TitleMenuTest.paint(0), 0xFF0000));
        Emulator.tap(Emulator.FIRE, 20);
        // The refusal screen counts its frames from 0, so a count above 0 means it has started
        // showing.
        Emulator.waitUntil("the refusal", WAIT, () -> (Integer) field(scene(), "frameCount") > 0);
        // the screen says the purchase failed, in red
        assertTrue(has(TitleMenuTest.paint(0), 0xFF0000));
        waitForTheTitle();

        startLevel(3);
        settle("GameCanvas", 9);
        // SOFT_RIGHT leaves the gate without buying and takes the same way back to the title as a
        // refusal.
        Emulator.tap(Emulator.SOFT_RIGHT, 20);
        waitForTheTitle();
    }

    @Test
    public void minesStayLockedAndAMineWaitsForATouch() throws Exception {
        assertFalse((Boolean) Emulator.call("unnamed.SmsPurchaseScreen", "isUnlocked", 4));
        startLevel(0);
        settle("GameCanvas", 1);
        // level 0's mine (dilei, kind 60) lies on screen from the start
        Object mine = null;
        for (Object[] list : (Object[][]) Emulator.get("unnamed.SpriteLists", "lists")) {
            for (Object s : list) {
                // Every list is scanned; if several sprites were kind 60 the last one found would
                // be used.
                if ((Integer) field(s, "typeId") == 60) {
                    mine = s;
                }
            }
        }
        // The lambdas below need an effectively final copy of the found mine.
        Object m = mine;
        assertTrue((Boolean) Emulator.call("main.GameCanvas", "isOnScreen", m));
        // Twenty frames with the player away must leave it unarmed, so the arming can come only
        // from the touch.
        frames(20);
        assertFalse("armed untouched", (Boolean) field(m, "armed"));
        Object player = Emulator.get("main.GameCanvas", "player");
        synchronized (lock()) {
            // two tiles left of it
            set(player, "posX", (Integer) field(m, "posX") - 48);
            set(player, "posY", (Integer) field(m, "posY"));
        }
        Emulator.press(Emulator.RIGHT);
        try {
            Emulator.waitUntil("the touch arms it", WAIT, () -> (Boolean) field(m, "armed"));
        } finally {
            Emulator.release(Emulator.RIGHT);
        }
        Emulator.waitUntil("the blast", WAIT, () -> !inLists(m));
    }

    @Test
    public void reviveByBuyingALifeAtGameOver() throws Exception {
        startLevel(0);
        settle("GameCanvas", 1);
        Object player = Emulator.get("main.GameCanvas", "player");
        synchronized (lock()) {
            // no continues left, and a fatal wound
            Emulator.set("main.GameCanvas", "continues", 0);
            ((short[]) field(player, "shortData"))[1] = 0;
        }
        settle("GameCanvas", 11);
        // State 11 opens with its cursor on choice 0, the one that leads to the purchase screen,
        // state 10.
        assertEquals((byte) 0, field(scene(), "menuCursor"));
        Emulator.tap(Emulator.FIRE, 20);
        settle("GameCanvas", 10);
        // While the life is unpaid, FIRE on the purchase screen goes back to state 11 and leaves
        // the player dead.
        Emulator.tap(Emulator.FIRE, 20);
        settle("GameCanvas", 11);
        assertTrue("still dead", ((boolean[]) field(player, "flagData"))[1]);

        // the life (item 2) paid, in this test only
        Emulator.call("stubs.SmsBilling", "markPaid", 2);
        Emulator.tap(Emulator.FIRE, 20);
        settle("GameCanvas", 10);
        Emulator.tap(Emulator.FIRE, 20);
        settle("GameCanvas", 1);
        assertFalse("revived", ((boolean[]) field(player, "flagData"))[1]);
        // A revived player's HP is set back to GameCanvas.playerHp.
        assertEquals(Emulator.get("main.GameCanvas", "playerHp"), ((short[]) field(player, "shortData"))[1]);
        // Fifty more frames still in state 1 show that the revive holds and play does not fall
        // back to the game-over screen.
        frames(50);
        assertTrue("play goes on", at("GameCanvas", 1));
    }

    private static void startLevel(int level) throws Exception {
        Emulator.set("main.GameCanvas", "levelIndex", level);
        request(6, 0);
    }

    private static void waitForTheTitle() throws Exception {
        Emulator.waitUntil("the title", WAIT,
                () -> scene().getClass().getName().equals("main.CartoonScene")
                        && (Integer) Emulator.get("main.Controller", "pendingScene") == 0);
    }

    private static boolean inLists(Object s) throws Exception {
        // Scanned under the game's lock, so a frame cannot change the lists between one list and
        // the next.
        synchronized (lock()) {
            for (Object[] list : (Object[][]) Emulator.get("unnamed.SpriteLists", "lists")) {
                for (Object t : list) {
                    if (t == s) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private static boolean has(Image img, int rgb) {
        int[] all = new int[img.getWidth() * img.getHeight()];
        img.getRGB(all, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int p : all) {
            // The alpha byte is masked off, so only the RGB value is compared.
            if ((p & 0xFFFFFF) == rgb) {
                return true;
            }
        }
        return false;
    }

    private static void set(Object o, String name, int value) throws Exception {
        // Only a public field is found here, and it must take an int.
        o.getClass().getField(name).setInt(o, value);
    }
}
