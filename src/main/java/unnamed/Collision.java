package unnamed;
public final class Collision {
    public static boolean intersectsLine(int rx, int ry, int rw, int rh, int x1, int y1, int x2, int y2) { throw new RuntimeException("TODO"); }
    public static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) { throw new RuntimeException("TODO"); }
    public static boolean containsPoint(int px, int py, int rx, int ry, int rw, int rh) { throw new RuntimeException("TODO"); }
}
