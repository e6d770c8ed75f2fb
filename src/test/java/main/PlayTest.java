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
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs in play, in one MIDlet run: each test starts its level afresh. Level 0
 * (tools/levels.py) holds everything near the start; level 8 the boss.
 */
public class PlayTest {
    /**
     * One MIDlet run for the whole class; each test begins with startLevel.
     */
    @BeforeClass
    public static void startTheGame() throws Exception {
        Emulator.start("main.TestMIDlet");
        Emulator.waitUntil("the logos", WAIT, () -> at("LogoScene", 0));
        // the game counts frames, not time: run them faster than the device's 100 ms
        Emulator.set("main.Controller", "frameDelay", 25);
    }

    @Test
    public void playerWalksFourWaysAndStopsAtTheWall() throws Exception {
        startLevel(0);
        Object p = player();
        int x = x(p), y = y(p);
        // Each walk only has to pass 8 px from the start. Left and right are both measured from
        // the starting x, so the right walk crosses back over the start.
        walk(Emulator.UP, "up", () -> y(p) < y - 8);
        walk(Emulator.LEFT, "left", () -> x(p) < x - 8);
        walk(Emulator.RIGHT, "right", () -> x(p) > x + 8);
        // the border wall's row 39 starts at y 936, a few steps below the start
        Emulator.press(Emulator.DOWN);
        try {
            Emulator.waitUntil("down", WAIT, () -> y(p) > y + 8);
            int[] last = {y(p), 0};
            // last[1] counts consecutive frames without a change in y; five in a row counts as
            // stopped.
            Emulator.waitUntil("stopped", WAIT, () -> {
                frames(1);
                last[1] = y(p) == last[0] ? last[1] + 1 : 0;
                last[0] = y(p);
                return last[1] >= 5;
            });
        } finally {
            Emulator.release(Emulator.DOWN);
        }
        assertTrue(y(p) > y + 20);
        // The stop must come before the wall row: 39 * 24 = 936.
        assertTrue(y(p) < 936);
    }

    @Test
    public void eachWeaponFiresAndStarSwitches() throws Exception {
        startLevel(0);
        Object p = player();
        // out of the enemy's reach, facing up
        moveTo(p, 600, 880);
        // The step sets the player facing up, so the shots fly away from the enemy.
        walk(Emulator.UP, "a step up", () -> y(p) < 880);
        // Index is the pickup's action, value the weapon row it gives: action 0 gives row 4,
        // action 4 gives row 5.
        int[] rowOfPickup = {4, 2, 3, 1, 5};
        int row = 0;
        fire(row);
        for (int action = 0; action < rowOfPickup.length; action++) {
            // a weaponIcon with this action, dropped at the player's feet, as the level's spawn makes one
            synchronized (lock()) {
                Object icon = Emulator.call("unnamed.Sprite", "create", 70, x(p), y(p), (byte) 2);
                put(icon, "shortData", new short[2]);
                Emulator.call("unnamed.SpriteLists", "add", 2, icon);
                // The action is set after the icon has joined list 2.
                invoke(icon, "setAction", action, 0);
            }
            row = rowOfPickup[action];
            int r = row;
            Emulator.waitUntil("weapon row " + row, WAIT, () -> weapon() == r);
            fire(row);
        }
        // '*' goes back to the first row and on to the one picked up
        star();
        assertEquals(0, weapon());
        fire(0);
        star();
        assertEquals(row, weapon());
    }

    @Test
    public void enemyChasesShootsIsHitAndDies() throws Exception {
        startLevel(0);
        Object enemy = list(5)[0];
        assertEquals(4, field(enemy, "typeId"));
        // enemy01 stands 6 tiles up the road: the player at the start is within its reach
        Emulator.waitUntil("the enemy's lock on the player", WAIT, () -> field(enemy, "target") == player());
        // A kind-7 sprite in list 6 is one of the enemy's shots.
        Emulator.waitUntil("the enemy's shots", WAIT, () -> find(6, 7) != null);
        short hp = hp(enemy);
        Emulator.press(Emulator.FIRE);
        try {
            Emulator.waitUntil("the enemy hit", WAIT, () -> hp(enemy) < hp);
            Emulator.waitUntil("the enemy dead and gone", WAIT, () -> list(5).length == 0);
        } finally {
            Emulator.release(Emulator.FIRE);
        }
        // A dead enemy's HP ends below 0, not at exactly 0.
        assertTrue(hp(enemy) < 0);
    }

    @Test
    public void walkingOntoTheWeaponIconTakesIt() throws Exception {
        startLevel(0);
        assertEquals(0, weapon());
        Object icon = list(2)[0];
        // the icon lies 4 tiles to the left of the start
        walk(Emulator.LEFT, "the icon taken", () -> list(2).length == 0);
        // The reference still reads after the icon has left list 2.
        assertEquals(70, field(icon, "typeId"));
        // its action 0 gives weapon row 4
        assertEquals(4, weapon());
    }

    @Test
    public void theFireHurts() throws Exception {
        startLevel(0);
        Object p = player();
        Object enemy = list(5)[0];
        // the enemy out of the way, so only the fire can hurt
        synchronized (lock()) {
            invoke(enemy, "setPosition", 372, 100);
        }
        // With no enemy shots left, the fire is the only source of damage.
        Emulator.waitUntil("no enemy shots", WAIT, () -> list(6).length == 0);
        Object fire = find(7, 45);
        // just left of huoyan
        moveTo(p, x(fire) - 36, y(fire) + 20);
        short hp = hp(p);
        walk(Emulator.RIGHT, "hurt", () -> hp(p) < hp);
        int action = (Integer) field(p, "action");
        // Actions 36 to 39 are the player's hurt actions.
        assertTrue(action >= 36 && action <= 39);
    }

    @Test
    public void jeepIsEnteredAndDriven() throws Exception {
        startLevel(0);
        Object p = player();
        Object j = find(1, 54);
        // above the jeep's left half: walking down brings the player against its top
        moveTo(p, x(j) - 20, y(j) - 140);
        walk(Emulator.DOWN, "the get-in hint", () -> field(scene(), "jeepHint") != null);
        // FIRE there starts getting in (action 22); the ride begins 12 frames after it is let go
        walk(Emulator.FIRE, "getting in", () -> (Integer) field(p, "action") == 22);
        Emulator.waitUntil("riding", WAIT, () -> (Boolean) field(scene(), "riding"));
        int x = x(j), y = y(j);
        walk(Emulator.RIGHT, "driven right", () -> x(j) > x + 8);
        walk(Emulator.UP, "driven up", () -> y(j) < y - 8);
        // While riding, the player's x follows the jeep and the player is hidden.
        assertEquals(x(j), x(p));
        assertFalse((Boolean) field(p, "visible"));
        // the countdown run out: the wreck blinks 41 frames, shown on the last, then the continues
        Emulator.set("main.GameCanvas", "jeepCountdown", 0);
        // State 2 is the continue screen.
        settle("GameCanvas", 2);
        assertTrue((Boolean) field(j, "visible"));
    }

    @Test
    public void bossFightStartsAndEnds() throws Exception {
        startLevel(8);
        Object p = player();
        Object boss = Emulator.get("main.GameCanvas", "boss");
        assertEquals(56, field(boss, "typeId"));
        // a little below the boss's area; walking up enters it
        moveTo(p, x(boss), y(boss) + 170);
        // playMode 8 marks the boss fight.
        walk(Emulator.UP, "the fight", () -> playMode() == 8);
        // its HP (shortData[0], 300) nearly spent, so one hit ends the fight
        synchronized (lock()) {
            ((short[]) field(boss, "shortData"))[0] = 5;
        }
        Emulator.press(Emulator.FIRE);
        try {
            Emulator.waitUntil("the boss beaten", WAIT, () -> ((short[]) field(boss, "shortData"))[0] < 0);
        } finally {
            Emulator.release(Emulator.FIRE);
        }
        // its exit blinks for bossAttackDelay frames, then it goes and the fight's playMode is
        // restored
        Emulator.waitUntil("the boss gone", WAIT, () -> !contains(5, boss));
        // playMode changes from 8 only after the boss has left list 5.
        assertNotEquals(8, playMode());
    }

    @Test
    public void exitLeadsToLevelOneStory() throws Exception {
        startLevel(0);
        Object p = player();
        Object exit = find(1, 40);
        // just below guoguan
        moveTo(p, x(exit), y(exit) + 90);
        Emulator.press(Emulator.UP);
        try {
            Emulator.waitUntil("level 1", WAIT, () -> (Integer) Emulator.get("main.GameCanvas", "levelIndex") == 1);
        } finally {
            Emulator.release(Emulator.UP);
        }
        settle("GameCanvas", 4);
    }

    @Test
    public void dyingWithContinuesShowsTheContinueScreenAndAKeyRevives() throws Exception {
        startLevel(0);
        // Three continues; one death must leave 2.
        Emulator.set("main.GameCanvas", "continues", 3);
        kill();
        settle("GameCanvas", 2);
        assertEquals(2, Emulator.get("main.GameCanvas", "continues"));
        Emulator.tap(Emulator.FIRE, 20);
        settle("GameCanvas", 1);
        Object p = player();
        // flagData[1] is the dead flag, cleared on revival with HP back at 100.
        assertFalse(((boolean[]) field(p, "flagData"))[1]);
        assertEquals(100, hp(p));
    }

    @Test
    public void dyingWithNoneLeftOffersTwoChoicesAndBackToTheTitle() throws Exception {
        startLevel(0);
        Emulator.set("main.GameCanvas", "continues", 0);
        kill();
        settle("GameCanvas", 11);
        int first = cursor();
        Emulator.tap(Emulator.DOWN, 20);
        // The cursor flips between 0 and 1, so the other choice is 1 - first.
        Emulator.waitUntil("the other choice", WAIT, () -> cursor() == 1 - first);
        Emulator.tap(Emulator.UP, 20);
        Emulator.waitUntil("the first choice", WAIT, () -> cursor() == first);
        // Choice 1 goes back to the title.
        if (first == 0) {
            Emulator.tap(Emulator.DOWN, 20);
            Emulator.waitUntil("back to the title chosen", WAIT, () -> cursor() == 1);
        }
        Emulator.tap(Emulator.FIRE, 20);
        settle("CartoonScene", 0);
    }

    // ---- helpers ----

    private static void startLevel(int level) throws Exception {
        Emulator.set("main.GameCanvas", "levelIndex", level);
        request(6, 0);
        // Every test here starts in play (state 1).
        settle("GameCanvas", 1);
    }

    /** The player's HP to 0 as damage does; the game sees the death on its next frame. */
    private static void kill() throws Exception {
        synchronized (lock()) {
            ((short[]) field(player(), "shortData"))[1] = 0;
        }
    }

    private static void walk(int key, String what, Emulator.Condition c) throws Exception {
        Emulator.press(key);
        try {
            Emulator.waitUntil(what, WAIT, c);
        } finally {
            Emulator.release(key);
        }
        // One frame after the release lets the game see the key is up.
        frames(1);
    }

    /** Holding FIRE spawns the row's shots in list 4 (the laser, row 4, only turns its beam on). */
    private static void fire(int row) throws Exception {
        Emulator.press(Emulator.FIRE);
        try {
            Emulator.waitUntil("row " + row + " firing", WAIT, () -> {
                if (row == 4) {
                    // The laser spawns no shots in list 4; laserOn is the only sign that it fires.
                    return (Boolean) Emulator.get("main.GameCanvas", "laserOn");
                }
                for (Object s : list(4)) {
                    // byteData[0] of a shot is the weapon row that fired it.
                    if (((byte[]) field(s, "byteData"))[0] == row) {
                        return true;
                    }
                }
                return false;
            });
        } finally {
            Emulator.release(Emulator.FIRE);
        }
        frames(2);
    }

    /** '*' held for a frame. */
    private static void star() throws Exception {
        int w = weapon();
        Emulator.press('*');
        try {
            Emulator.waitUntil("the weapon switched", WAIT, () -> weapon() != w);
        } finally {
            Emulator.release('*');
        }
    }

    private static Object player() throws Exception {
        return Emulator.get("main.GameCanvas", "player");
    }

    private static int weapon() throws Exception {
        // byteData[20] is the player's current weapon row.
        return ((byte[]) field(player(), "byteData"))[20];
    }

    private static int playMode() throws Exception {
        return (Byte) Emulator.get("main.GameCanvas", "playMode");
    }

    private static int cursor() throws Exception {
        return (Byte) field(scene(), "menuCursor");
    }

    private static Object[] list(int n) throws Exception {
        return ((Object[][]) Emulator.get("unnamed.SpriteLists", "lists"))[n];
    }

    /** A sprite of kind `kind` in list n, or null. */
    private static Object find(int n, int kind) throws Exception {
        for (Object s : list(n)) {
            if ((Integer) field(s, "typeId") == kind) {
                return s;
            }
        }
        return null;
    }

    private static boolean contains(int n, Object sprite) throws Exception {
        for (Object s : list(n)) {
            if (s == sprite) {
                return true;
            }
        }
        return false;
    }

    private static int x(Object s) throws Exception {
        return (Integer) field(s, "posX");
    }

    private static int y(Object s) throws Exception {
        return (Integer) field(s, "posY");
    }

    private static short hp(Object s) throws Exception {
        return ((short[]) field(s, "shortData"))[1];
    }

    private static void moveTo(Object s, int x, int y) throws Exception {
        synchronized (lock()) {
            invoke(s, "setPosition", x, y);
        }
        frames(2);
    }

    private static void put(Object o, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared in the object's own class, private ones
        // included.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    private static Object invoke(Object o, String name, Object... args) throws Exception {
        // Only methods declared in the object's own class are searched; inherited ones are not
        // found.
        for (Method m : o.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(o, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
