package unnamed;
public final class Collision {
    /** The segment (x1,y1)-(x2,y2) meets the closed rectangle; touching an edge or corner counts. */
    public static boolean intersectsLine(int rx, int ry, int rw, int rh, int x1, int y1, int x2, int y2) {
        // The bounding boxes are tested first because the corner test below treats the segment as
        // an infinite line.
        if (Math.max(x1, x2) < rx || Math.min(x1, x2) > rx + rw
                || Math.max(y1, y2) < ry || Math.min(y1, y2) > ry + rh) {
            return false;
        }
        // Misses only if all four corners lie strictly on one side of the line.
        long dx = x2 - x1, dy = y2 - y1;
        int pos = 0, neg = 0;
        for (int i = 0; i < 4; i++) {
            // i = 0..3 walks the corners (rx,ry), (rx+rw,ry), (rx,ry+rh), (rx+rw,ry+rh). The sign
            // of s tells which side of the line a corner lies on.
            long s = dx * (ry + (i >> 1) * rh - y1) - dy * (rx + (i & 1) * rw - x1);
            if (s > 0) pos++;
            else if (s < 0) neg++;
        }
        return pos != 4 && neg != 4;
    }

    /** Strict overlap of two rectangles given as x, y, width, height; touching edges do not count. */
    public static boolean intersects(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh) {
        // For example, a at x 0 with width 10 and b at x 10 do not overlap, because 10 < 10 is
        // false.
        return ax < bx + bw && bx < ax + aw && ay < by + bh && by < ay + ah;
    }

    public static boolean containsPoint(int px, int py, int rx, int ry, int rw, int rh) {
        // Half-open: a point on the right or bottom edge is outside.
        return px >= rx && px < rx + rw && py >= ry && py < ry + rh;
    }
}
