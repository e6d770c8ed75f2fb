package main;

import static main.TitleMenuTest.WAIT;
import static main.TitleMenuTest.at;
import static main.TitleMenuTest.field;
import static main.TitleMenuTest.frame;
import static main.TitleMenuTest.frames;
import static main.TitleMenuTest.lock;
import static main.TitleMenuTest.request;
import static main.TitleMenuTest.scene;
import static main.TitleMenuTest.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The levels load and draw, the camera follows the player within the map, a script's talk
 * and cut-scene run through to play again, and the TileMap rules play rests on.
 */
public class LevelsTest {
    @BeforeClass
    public static void startTheGame() throws Exception {
        // All tests in this class share one MIDlet run, started once here, so each test sets its
        // own level and state instead of relying on a fresh game.
        Emulator.start("main.TestMIDlet");
        Emulator.waitUntil("the logos", WAIT, () -> at("LogoScene", 0));
        // LogoScene has set the frame time (100 ms); shorter frames keep the walks and cut-scenes short
        Emulator.set("main.Controller", "frameDelay", 20);
    }

    @Test
    public void everyLevelLoadsItsObjectsAndDraws() throws Exception {
        // Levels 0 to 8 inclusive, loaded in turn within the same run.
        for (int level = 0; level <= 8; level++) {
            load(level);
            synchronized (lock()) {
                // the game's packs are read through Geometry's one open pack
                String[] lines = ((String) Emulator.call("unnamed.Geometry", "readText", "/map/" + level + ".map", 0)).split("\n");
                // The second field of the first line is the row count; that many cell lines
                // follow, and every line after them describes one object.
                int rows = Integer.parseInt(lines[0].split(" ")[1]);
                List<int[]> all = sprites();
                for (int i = 1 + rows; i < lines.length; i++) {
                    String[] f = lines[i].split(" ");
                    // Fields 1 and 2 are the object's position and fields 3 to 6 a box relative to
                    // it; some sprite must stand in that box, with the 8 px slack of near.
                    int x = Integer.parseInt(f[1]), y = Integer.parseInt(f[2]);
                    assertTrue("level " + level + ": " + lines[i], near(all, x + Integer.parseInt(f[3]), y + Integer.parseInt(f[4]),
                            x + Integer.parseInt(f[5]), y + Integer.parseInt(f[6])));
                }
            }
            // level 1 opens its story and level 3 its purchase gate first
            Emulator.waitUntil("the level's first screen", WAIT, () -> at("GameCanvas", state()));
            // Any first screen other than play, such as level 1's story or level 3's gate, is left
            // through request(6, 1) so the player check below runs in play.
            if (state() != 1) {
                request(6, 1);
            }
            settle("GameCanvas", 1);
            // the player's frame where the camera puts it
            int x, y;
            synchronized (lock()) {
                Object p = Emulator.get("main.GameCanvas", "player");
                x = (Integer) field(p, "posX") - camera("cameraX");
                // The screen point 25 above the player's feet, after subtracting the camera, is
                // compared with pixel (12, 25) of each player frame.
                y = (Integer) field(p, "posY") - camera("cameraY") - 25;
            }
            int drawn = pixel(TitleMenuTest.paint(0), x, y);
            boolean player = false;
            for (Image frame : ((Image[][]) Emulator.get("main.Controller", "images"))[0]) {
                // Any one frame matching is enough, because which frame is in use is not read.
                player |= pixel(frame, 12, 25) == drawn;
            }
            assertTrue("level " + level + " draws the player", player);
        }
    }

    @Test
    public void cameraFollowsThePlayerAndStopsAtTheMapsEdges() throws Exception {
        load(2);
        settle("GameCanvas", 1);
        // This is the largest cameraX: the map's pixel width less the view. For example, 30
        // columns of 24 px with a 240 px view give 720 - 240 = 480.
        int width = camera("cols") * camera("tileWidth") - camera("viewWidth");
        int height = camera("rows") * camera("tileHeight") - camera("viewHeight");
        int half = camera("viewWidth") / 2;
        // the player starts near the bottom: the camera stands at the bottom edge, not centred on him
        assertEquals(height, camera("cameraY"));
        // Centring the player would need a cameraY past the bottom edge, so the camera must be
        // held at that edge.
        assertTrue(playerY() - camera("viewHeight") / 2 > height);

        int x = camera("cameraX");
        walk(Emulator.RIGHT);
        assertTrue(camera("cameraX") > x);
        assertEquals(width, camera("cameraX"));
        // Centring would push the camera past the right edge here, so cameraX equal to width shows
        // the clamp.
        assertTrue(playerX() - half > width);

        walk(Emulator.LEFT);
        assertEquals(0, camera("cameraX"));
        // At the left end the centring value is negative and cameraX is held at 0.
        assertTrue(playerX() - half < 0);

        // up the left side to a rock: the camera comes up with him and centres him again
        walk(Emulator.UP);
        assertTrue(camera("cameraY") < height);
        // Inside the map's range the camera centres exactly: cameraY = playerY - viewHeight / 2.
        assertEquals(playerY() - camera("viewHeight") / 2, camera("cameraY"));
    }

    @Test
    public void scriptTalksLineByLineThenItsCutSceneRunsAndPlayResumesAgainInALaterLevel() throws Exception {
        // level 0's script queues a sprite in its cut-scene; the second cut-scene in the same run
        // shows that the first one's end made way for it
        runScript(0, 1);
        // Level 2's cut-scene queues no sprite, so its dialog must end with none.
        runScript(2, 0);
    }

    @Test
    public void cellsOutsideTheMapAreWallsAndASpriteSlidesAlongAWall() throws Exception {
        load(0);
        settle("GameCanvas", 1);
        synchronized (lock()) {
            Object map = Emulator.get("main.GameCanvas", "map");
            int w = camera("cols") * camera("tileWidth"), h = camera("rows") * camera("tileHeight");
            int[][] outside = {{-1, 400}, {w, 400}, {400, -1}, {400, h}, {10, 400}};
            for (int[] p : outside) {
                // The first four points lie just outside each edge. The point {10, 400} lies
                // inside the map but in column 0, the border wall, which reads 0 as well.
                assertEquals(0, call(map, "getCell", p[0], p[1]));
            }
            // A cell inside the map reads non-zero, so 0 is not just what every call returns.
            assertTrue((Integer) call(map, "getCell", 400, 400) != 0);
            // the left border wall is column 0; kind 0's wall box reaches 24 left of its feet
            Object s = Emulator.call("unnamed.Sprite", "create", 0, 48, 400, (byte) 2);
            Emulator.type("unnamed.Sprite").getField("velX").setInt(s, -4);
            Emulator.type("unnamed.Sprite").getField("velY").setInt(s, 5);
            // A step left would bring the box's edge from 24 to 20, inside column 0. So x stays at
            // 48 and only the y step lands: 400 + 5 = 405.
            call(map, "refresh", s);
            assertArrayEquals(new int[] {48, 405}, new int[] {(Integer) field(s, "posX"), (Integer) field(s, "posY")});
        }
    }

    /** Walks into level's script, reads its talk through and waits out its cut-scene. */
    private static void runScript(int level, int cutSceneSprites) throws Exception {
        load(level);
        settle("GameCanvas", 1);
        // UP is released in finally so that a timeout never leaves the key held for the next test.
        Emulator.press(Emulator.UP);
        try {
            Emulator.waitUntil("the talk (state 6)", WAIT, () -> at("GameCanvas", 6));
        } finally {
            Emulator.release(Emulator.UP);
        }
        String[] messages = (String[]) field(scene(), "messages");
        // the script's talk: its id is the map's param, which is the level's number in these maps
        String talk;
        synchronized (lock()) {
            talk = (String) Emulator.call("unnamed.Geometry", "readText", "/script.pak", 2 * level);
        }
        assertArrayEquals(talk.split("\n"), messages);

        // each line types out, then a key shows the next; after the last the cut-scene starts
        List<String> shown = new ArrayList<String>();
        while (state() == 6) {
            Object panel = field(scene(), "dialogBox");
            Emulator.waitUntil("the line typed out", WAIT, () -> {
                String t = (String) field(panel, "text");
                return t != null && (Integer) field(panel, "offset") == t.length();
            });
            String line = (String) field(panel, "text");
            shown.add(line);
            Emulator.tap(Emulator.FIRE, 20);
            // Lines are compared by identity, so any new text object counts as the next line, even
            // one whose text equals the last.
            Emulator.waitUntil("the next line", WAIT, () -> state() != 6 || field(panel, "text") != line);
        }
        // Only the odd entries are typed out; with four messages these are entries 1 and 3.
        assertEquals(messages[1] + "|" + messages[3], String.join("|", shown));

        Emulator.waitUntil("the cut-scene (state 7)", WAIT, () -> at("GameCanvas", 7));
        assertTrue("the cut-scene's commands", !commands().isEmpty());
        // the camera glides to the exit at the top and holds there
        Emulator.waitUntil("the camera at the exit", WAIT, () -> camera("cameraY") == 0);
        assertEquals(7, state());
        Emulator.waitUntil("play again", WAIT, () -> at("GameCanvas", 1));
        // Once play resumes, the command queue must be drained.
        assertTrue(commands().isEmpty());
        Object dialog = field(scene(), "dialog");
        assertEquals(cutSceneSprites, ((Object[]) field(dialog, "sprites")).length);
        // play follows the player again and the script does not start over
        Emulator.waitUntil("the camera back on the player", WAIT,
                () -> camera("cameraY") == Math.min(playerY() - camera("viewHeight") / 2,
                        camera("rows") * camera("tileHeight") - camera("viewHeight")));
        assertEquals(1, state());
        int y = playerY();
        // Walking down proves the keys reach play again. State 1 afterwards shows the script did
        // not start over.
        Emulator.press(Emulator.DOWN);
        try {
            Emulator.waitUntil("the player walking", WAIT, () -> playerY() > y);
        } finally {
            Emulator.release(Emulator.DOWN);
        }
        assertTrue(at("GameCanvas", 1));
    }

    /** Starts level; returns just after the frame that loaded it. */
    private static void load(int level) throws Exception {
        int f;
        // The level and the state are set, and the frame counter read, under the same lock, so no
        // frame runs between them.
        synchronized (lock()) {
            Emulator.set("main.GameCanvas", "levelIndex", level);
            Emulator.call("main.Controller", "setState", 6, 0);
            f = frame();
        }
        long end = System.currentTimeMillis() + WAIT;
        while (true) {
            // initState(0) restarts the counter midway: only under the lock is the frame whole
            synchronized (lock()) {
                // A changed counter means at least one frame has run since setState.
                if (frame() != f) {
                    return;
                }
            }
            assertTrue("level " + level + " loading", System.currentTimeMillis() < end);
            Thread.sleep(1);
        }
    }

    /** Holds key until the player stops moving. */
    private static void walk(int key) throws Exception {
        Emulator.press(key);
        try {
            // last[2] counts the checks that found the player still. Each check is 3 frames apart,
            // and two such checks end the wait.
            int[] last = {playerX(), playerY(), 0};
            Emulator.waitUntil("the player stopped", WAIT, () -> {
                frames(3);
                boolean still = playerX() == last[0] && playerY() == last[1];
                last[0] = playerX();
                last[1] = playerY();
                return still && ++last[2] > 1;
            });
        } finally {
            Emulator.release(key);
        }
        // A few frames run after the release, so the camera has caught up before the caller reads
        // it.
        frames(3);
    }

    /** Where each sprite of the lists stands. */
    private static List<int[]> sprites() throws Exception {
        List<int[]> all = new ArrayList<int[]>();
        for (Object[] list : (Object[][]) Emulator.get("unnamed.SpriteLists", "lists")) {
            for (Object s : list) {
                all.add(new int[] {(Integer) field(s, "posX"), (Integer) field(s, "posY")});
            }
        }
        return all;
    }

    /** A sprite stands in the box, or a few pixels out of it (an enemy may have taken a step). */
    private static boolean near(List<int[]> all, int left, int top, int right, int bottom) {
        for (int[] s : all) {
            // The 8 px slack on every side lets an enemy that has already stepped still count.
            if (s[0] >= left - 8 && s[0] <= right + 8 && s[1] >= top - 8 && s[1] <= bottom + 8) {
                return true;
            }
        }
        return false;
    }

    private static int state() throws Exception {
        return (Integer) Emulator.get("main.Controller", "state");
    }

    private static int camera(String name) throws Exception {
        return (Integer) Emulator.get("unnamed.TileMap", name);
    }

    private static int playerX() throws Exception {
        return (Integer) field(Emulator.get("main.GameCanvas", "player"), "posX");
    }

    private static int playerY() throws Exception {
        return (Integer) field(Emulator.get("main.GameCanvas", "player"), "posY");
    }

    private static Vector<?> commands() throws Exception {
        return (Vector<?>) Emulator.get("unnamed.Dialog", "commands");
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        // The first public method with this name and argument count is used; overloads with the
        // same count are not told apart.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static int pixel(Image img, int x, int y) {
        int[] rgb = new int[1];
        img.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is masked off so that only the colour is compared.
        return rgb[0] & 0xFFFFFF;
    }
}
