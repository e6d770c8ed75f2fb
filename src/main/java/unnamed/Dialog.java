package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import main.Controller;

/**
 * A cut-scene: the command queue and the sprites it shows. A command is a String[] whose first
 * field is its code: {"1", x, y, "slide"} glides the camera to centre (x, y) 8 pixels a frame;
 * {"2", kind, action, x, y} adds a sprite at world (x, y); {"3", n} waits n frames; {"6", n}
 * waits 10n frames; {"7", "ON"|"OFF"} shows or hides the letterbox bars. A command stays at
 * the head of the queue until it is done; the cut-scene is over when the queue is empty.
 */
public final class Dialog {
    public static Vector commands = new Vector();
    public Sprite[] sprites = new Sprite[0];
    private static Dialog current;
    private static boolean bars;
    private static int ticks;
    private final TileMap map;

    public Dialog(TileMap map, Tickable owner) {
        this.map = map;
        // The constructor replaces the shared queue, so commands queued by start before it are
        // dropped. Only the latest Dialog runs from draw.
        current = this;
        commands = new Vector();
        bars = false;
        ticks = 0;
    }

    /** Queues script id's cut-scene: entry 2 * id + 1 of /script.pak, one command a line, fields split at commas. */
    public static void start(int id) {
        // id 0 reads entry 1 and id 3 reads entry 7. readText closes the pack afterwards, so any
        // pack open before is gone.
        String[] lines = Geometry.split(Geometry.readText("/script.pak", 2 * id + 1), '\n');
        for (int i = 0; i < lines.length; i++) {
            commands.addElement(Geometry.split(lines[i], ','));
        }
    }

    public void addSprite(int kind, int action, int x, int y, byte layer, int frame) {
        Sprite s = Sprite.create(kind, x, y, layer);
        s.setAction(action, frame);
        // Grows by one slot per sprite; sprites are never removed.
        Sprite[] grown = new Sprite[sprites.length + 1];
        System.arraycopy(sprites, 0, grown, 0, sprites.length);
        grown[sprites.length] = s;
        sprites = grown;
    }

    /**
     * Called once a frame while a talk or cut-scene is shown, so it also runs the queue (Dialog's
     * only per-frame call), except under a popup, when the game is paused; then the bars.
     */
    public static void draw(Graphics g) {
        if (current != null && Controller.popup == null) {
            current.run();
        }
        if (bars) {
            g.setColor(0);
            // The bars are 30 pixels high, at the top and bottom of the view.
            g.fillRect(0, 0, TileMap.viewWidth, 30);
            g.fillRect(0, TileMap.viewHeight - 30, TileMap.viewWidth, 30);
        }
    }

    // Runs commands until one is not done this frame.
    private void run() {
        while (!commands.isEmpty()) {
            String[] c = (String[]) commands.elementAt(0);
            // Only the first character picks the command, so "10" acts as '1'. Unknown codes are
            // dropped without effect.
            switch (c[0].charAt(0)) {
                case '1':
                    int x = TileMap.cameraX;
                    int y = TileMap.cameraY;
                    map.scrollTo(Integer.parseInt(c[1]), Integer.parseInt(c[2]), 100, 8);
                    // The glide is done on the first frame the camera did not move.
                    if (x != TileMap.cameraX || y != TileMap.cameraY) {
                        return;
                    }
                    break;
                case '2':
                    addSprite(Integer.parseInt(c[1]), Integer.parseInt(c[2]), Integer.parseInt(c[3]), Integer.parseInt(c[4]), (byte) 2, 0);
                    break;
                case '3':
                    // ticks counts the frames spent on this command: {"3", "5"} waits four frames
                    // and finishes on the fifth.
                    if (++ticks < Integer.parseInt(c[1])) {
                        return;
                    }
                    break;
                case '6':
                    // For example, {"6", "3"} lasts 30 frames.
                    if (++ticks < 10 * Integer.parseInt(c[1])) {
                        return;
                    }
                    break;
                case '7':
                    // Any value other than "ON" hides the bars.
                    bars = c[1].equals("ON");
            }
            // Reset so that each wait counts from zero.
            ticks = 0;
            commands.removeElementAt(0);
        }
    }
}
