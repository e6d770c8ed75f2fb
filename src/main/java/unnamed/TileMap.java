package unnamed;
import javax.microedition.lcdui.Graphics;
public final class TileMap {
    public static final class Entry { public String name; public int x, y; public short left, top, right, bottom; public int flags; public byte action, param; }
    public static Entry[] entries;
    public static int cameraX, cameraY, viewWidth, viewHeight, cameraStartX, cameraStartY, cols, rows, tileWidth, tileHeight, shakeOffset;
    public static boolean busy, shakeVertical, shakeHorizontal;
    public TileMap(int level) { throw new RuntimeException("TODO"); }
    public void release() { throw new RuntimeException("TODO"); }
    public void setViewSize(int w, int h) { throw new RuntimeException("TODO"); }
    public int getCell(int x, int y) { throw new RuntimeException("TODO"); }
    public void drawBackground(Graphics g) { throw new RuntimeException("TODO"); }
    public void drawForeground(Graphics g) { throw new RuntimeException("TODO"); }
    public void refresh(Sprite s) { throw new RuntimeException("TODO"); }
    public void scrollTo(boolean v, boolean h, int amp, int dur, boolean b) { throw new RuntimeException("TODO"); }
    public void scrollTo(int x, int y, int a, int b) { throw new RuntimeException("TODO"); }
    public void setMode(int m) { throw new RuntimeException("TODO"); }
    public void setZoom(short z) { throw new RuntimeException("TODO"); }
}
