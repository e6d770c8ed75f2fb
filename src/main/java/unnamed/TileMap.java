package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
public final class TileMap {
    public static final class Entry { public String name; public int x, y; public short left, top, right, bottom; public int flags; public byte action, param; }
    public static Entry[] entries;
    public static int cameraX, cameraY, viewWidth, viewHeight, cols, rows, tileWidth, tileHeight, shakeOffset;
    public static boolean shaking, shakeVertical, shakeHorizontal;
    private static int shakeTime;
    private byte[][] cells;
    private Image[] tiles;

    /**
     * Reads "/map/<level>.map", a pack whose entry 0 is text: "cols rows tileWidth tileHeight
     * cameraX cameraY", one line of digits per tile row (the tile image, 0 = wall),
     * then one line per object: "name x y left top right bottom flags action param".
     */
    public TileMap(int level) {
        String[] lines = Geometry.split(Geometry.readText("/map/" + level + ".map", 0), '\n');
        int[] v = numbers(Geometry.split(lines[0], ' '), 0);
        cols = v[0];
        rows = v[1];
        tileWidth = v[2];
        tileHeight = v[3];
        cameraX = v[4];
        cameraY = v[5];
        // A row keeps its raw characters; '0' is subtracted on reading, so one digit is one tile.
        cells = new byte[rows][];
        for (int r = 0; r < rows; r++) {
            cells[r] = lines[1 + r].getBytes();
        }
        entries = new Entry[lines.length - 1 - rows];
        for (int i = 0; i < entries.length; i++) {
            String[] f = Geometry.split(lines[1 + rows + i], ' ');
            Entry e = entries[i] = new Entry();
            e.name = f[0];
            v = numbers(f, 1);
            e.x = v[0];
            e.y = v[1];
            // These fields are narrowed by the casts: a param of 200 is stored as -56.
            e.left = (short) v[2];
            e.top = (short) v[3];
            e.right = (short) v[4];
            e.bottom = (short) v[5];
            e.flags = v[6];
            e.action = (byte) v[7];
            e.param = (byte) v[8];
        }
        // The tile images come from their own pack, read in full before closePak.
        short n = Geometry.loadPak("/map/tiles.pak");
        tiles = new Image[n];
        for (int i = 0; i < n; i++) {
            tiles[i] = Geometry.loadImage(i);
        }
        Geometry.closePak();
        // The shake state is static and would otherwise carry over from the previous map.
        shaking = shakeVertical = shakeHorizontal = false;
        shakeOffset = 0;
    }

    private static int[] numbers(String[] f, int from) {
        int[] v = new int[f.length - from];
        for (int i = 0; i < v.length; i++) {
            // A field that isn't a number throws NumberFormatException out of the constructor.
            v[i] = Integer.parseInt(f[from + i]);
        }
        return v;
    }

    public void release() {
        // The static camera and entries stay; getCell still answers 0 outside the map without
        // cells.
        cells = null;
        tiles = null;
    }

    public void setViewSize(int w, int h) {
        viewWidth = w;
        viewHeight = h;
    }

    public int getCell(int x, int y) {
        // Outside the map counts as wall (0), so isFree keeps sprites inside.
        if (x < 0 || y < 0 || x >= cols * tileWidth || y >= rows * tileHeight) {
            return 0;
        }
        // A pixel maps to its cell by division: with tileWidth 16, x = 40 is column 2.
        return cells[y / tileHeight][x / tileWidth] - '0';
    }

    /** The visible tiles, then every sprite of the lists near the view, lower ones (greater y) over upper ones. */
    public void drawBackground(Graphics g) {
        for (int r = cameraY / tileHeight; r < rows && r * tileHeight < cameraY + viewHeight; r++) {
            for (int c = cameraX / tileWidth; c < cols && c * tileWidth < cameraX + viewWidth; c++) {
                g.drawImage(tiles[cells[r][c] - '0'], c * tileWidth - cameraX, r * tileHeight - cameraY, Graphics.TOP | Graphics.LEFT);
            }
        }
        int n = 0;
        for (int l = 0; l < SpriteLists.lists.length; l++) {
            n += SpriteLists.lists[l].length;
        }
        Sprite[] sorted = new Sprite[n];
        n = 0;
        for (int l = 0; l < SpriteLists.lists.length; l++) {
            for (int i = 0; i < SpriteLists.lists[l].length; i++) {
                Sprite s = SpriteLists.lists[l][i];
                // 80 pixels around the view, so a sprite whose position is just outside still shows its part inside
                if (Collision.containsPoint(s.posX, s.posY, cameraX - 80, cameraY - 80, viewWidth + 160, viewHeight + 160)) {
                    int j = n++;
                    // An insertion sort by posY: it is stable, so sprites on the same row keep
                    // list order, and greater y is painted later, on top.
                    for (; j > 0 && sorted[j - 1].posY > s.posY; j--) {
                        sorted[j] = sorted[j - 1];
                    }
                    sorted[j] = s;
                }
            }
        }
        for (int i = 0; i < n; i++) {
            sorted[i].paint(g);
        }
    }

    public void drawForeground(Graphics g) {
        // The maps have no layer above the sprites.
    }

    /** Moves the sprite by its velocity, one axis at a time, unless its wall box (box 2) would then touch a wall. */
    public void refresh(Sprite s) {
        // x is tried before y, so a sprite blocked on one axis still slides along the other.
        if (isFree(s, s.posX + s.velX, s.posY)) {
            s.posX += s.velX;
        }
        if (isFree(s, s.posX, s.posY + s.velY)) {
            s.posY += s.velY;
        }
    }

    // Tests the corners of the wall box, so a wall must be at least as thick as the widest box.
    private boolean isFree(Sprite s, int x, int y) {
        int left = x + s.boxX(2);
        int top = y + s.boxY(2);
        int right = left + s.boxWidth(2) - 1;
        int bottom = top + s.boxHeight(2) - 1;
        // A point counts as free only if all four corners are on non-wall cells.
        return getCell(left, top) != 0 && getCell(right, top) != 0 && getCell(left, bottom) != 0 && getCell(right, bottom) != 0;
    }

    /** Shakes the view by amplitude pixels, the sign turning each frame, for duration calls of scrollTo. */
    public void shake(boolean vertical, boolean horizontal, int amplitude, int duration, boolean b) {
        shakeVertical = vertical;
        shakeHorizontal = horizontal;
        // The sign flips on each scrollTo; with duration 2 it flips twice and resets to 0 on the
        // third call.
        shakeOffset = amplitude;
        shakeTime = duration;
        shaking = true;
    }

    /**
     * Once a frame: moves the camera toward centring (x, y), by `percent` per cent of the way but
     * at most `most` pixels on each axis, within the map's edges; and runs the shake.
     */
    public void scrollTo(int x, int y, int percent, int most) {
        // The target puts x at the view's centre; hi and lo stop the camera at the right edge and
        // at 0.
        cameraX += step(x - (viewWidth >> 1) - cameraX, cols * tileWidth - viewWidth - cameraX, -cameraX, percent, most);
        cameraY += step(y - (viewHeight >> 1) - cameraY, rows * tileHeight - viewHeight - cameraY, -cameraY, percent, most);
        if (shaking) {
            if (--shakeTime < 0) {
                shaking = shakeVertical = shakeHorizontal = false;
                shakeOffset = 0;
            } else {
                shakeOffset = -shakeOffset;
            }
        }
    }

    // d clamped to [lo, hi], scaled by percent, then clamped to [-most, most].
    private static int step(int d, int hi, int lo, int percent, int most) {
        // Integer division truncates: percent 25 with d 3 gives 0, so the camera may settle up to
        // 3 pixels short.
        d = Math.max(lo, Math.min(d, hi)) * percent / 100;
        return Math.max(-most, Math.min(d, most));
    }

    public void setMode(int m) {
        // One drawing mode: the maps have nothing a mode would change.
    }

    public void setZoom(short z) {
        // Drawn at one scale: MIDP has no scaled drawing and nothing reads a zoom.
    }
}
