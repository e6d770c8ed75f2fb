package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import main.GameCanvas;
public final class Geometry {
    public static MIDlet midlet;
    public static byte[][] entries;
    public static boolean pending, finished, checkEnabled = true;
    public static int optionValue, frameCounter;
    private static final Random random = new Random();

    /** Opens a pack (big-endian u16 count, then u32 length + bytes per entry); one at a time. */
    public static short loadPak(String path) {
        try {
            DataInputStream in = new DataInputStream(GameCanvas.loadResource(null, path));
            entries = new byte[in.readUnsignedShort()][];
            for (int i = 0; i < entries.length; i++) {
                entries[i] = new byte[in.readInt()];
                in.readFully(entries[i]);
            }
            in.close();
        } catch (IOException e) {
            // Any read failure, including a pack that ends early, becomes a RuntimeException
            // carrying the path.
            throw new RuntimeException(path);
        }
        return (short) entries.length;
    }

    public static void closePak() { entries = null; }

    public static Image loadImage(int i) { return Image.createImage(entries[i], 0, entries[i].length); }

    public static byte[] readEntry(int i) { return entries[i]; }

    /**
     * Falls back to the platform encoding if UTF-8 is unsupported (UnsupportedEncodingException is
     * an IOException).
     */
    public static String decode(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (IOException e) {
            return new String(b);
        }
    }

    /**
     * entries is null afterwards, so a pack that was open before must be loaded again.
     */
    public static String readText(String path, int i) {
        loadPak(path);
        String s = decode(entries[i]);
        closePak();
        return s;
    }

    /** As String.split on one char: empty pieces between separators stay, trailing ones go. */
    public static String[] split(String s, char c) {
        Vector v = new Vector();
        int from = 0, at;
        while ((at = s.indexOf(c, from)) >= 0) {
            v.addElement(s.substring(from, at));
            from = at + 1;
        }
        v.addElement(s.substring(from));
        int n = v.size();
        while (n > 1 && ((String) v.elementAt(n - 1)).length() == 0) n--;
        String[] out = new String[n];
        for (int i = 0; i < n; i++) out[i] = (String) v.elementAt(i);
        return out;
    }

    public static boolean hasFlag(byte v, int mask) { return (v & mask) != 0; }

    /** A random int in lo..hi, both included. */
    public static int randomRange(int lo, int hi) { return lo + random.nextInt(hi - lo + 1); }

    /**
     * Integer division truncates toward zero: midOf(-3, 0) is -1.
     */
    public static int midOf(int a, int b) { return (a + b) / 2; }

    /** Starts each level's frame count afresh. */
    public static void initialize() { frameCounter = 0; }

    /** A copy of a with n zero bytes inserted at index at. */
    public static byte[] insert(byte[] a, int at, int n) {
        byte[] b = new byte[a.length + n];
        System.arraycopy(a, 0, b, 0, at);
        System.arraycopy(a, at, b, at + n, a.length - at);
        return b;
    }

    /** The whole-degree angle (0 = down, 90 = right) closest to the direction (dx, dy); 0 for (0, 0). */
    public static int angleOf(int dx, int dy) {
        int best = 0;
        long bestCross = Long.MAX_VALUE;
        for (int a = 0; a < 360; a++) {
            int x = MathUtil.cosOf(a << 10), y = MathUtil.sinOf(a << 10);
            long cross = Math.abs((long) dx * y - (long) dy * x);
            // The positive dot product keeps only angles facing the direction; the smallest cross
            // product picks the one most nearly parallel. For (0, 0) no angle passes, so 0 is
            // returned.
            if ((long) dx * x + (long) dy * y > 0 && cross < bestCross) {
                bestCross = cross;
                best = a;
            }
        }
        return best;
    }

    /** Fills the rectangle with an ARGB colour, blended by its alpha (an ARGB row image drawn h times). */
    public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) return;
        int[] row = new int[w];
        for (int i = 0; i < w; i++) row[i] = argb;
        // One row image is drawn h times, which needs only w ints of memory instead of w * h.
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawImage(Graphics g, Image img, int x, int y, int tr) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), tr, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws img with its anchor point at (sx + x, sy + y): (sx, sy) is the origin x and y are measured from. */
    public static void drawImageAt(Graphics g, Image img, int sx, int sy, int x, int y, int tr, int anchor) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), tr, sx + x, sy + y, anchor);
    }

    /** Tiles img, turned by the Sprite transform mode, over the w x h area. */
    public static void drawFlipped(Graphics g, Image img, int x, int y, int w, int h, int mode) {
        int iw = img.getWidth(), ih = img.getHeight();
        // Transform modes 4 to 7 turn the image a quarter turn, so tile width and height swap.
        int tw = mode < 4 ? iw : ih, th = mode < 4 ? ih : iw;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Narrowing the clip cuts the last tiles at the area's edge. The caller's clip is restored
        // afterwards.
        g.clipRect(x, y, w, h);
        for (int j = y; j < y + h; j += th) {
            for (int i = x; i < x + w; i += tw) {
                g.drawRegion(img, 0, 0, iw, ih, mode, i, j, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Fills the rectangle with argb, its alpha divided by mode (a mode of 0 or 1 keeps it). */
    public static void fillBlendRect(Graphics g, int x, int y, int w, int h, int mode, int argb) {
        // For example, alpha 0x80 (128) with mode 2 becomes 64, and with mode 4 becomes 32.
        int alpha = (argb >>> 24) / (mode > 1 ? mode : 1);
        fillAlphaRect(g, x, y, w, h, alpha << 24 | argb & 0xFFFFFF);
    }

    /**
     * Draws s in fg with a one-pixel outline, wrapped to lines that fit w (and at '\n'), the
     * block placed in the box (x, y, w, h) by anchor (HCENTER/RIGHT, VCENTER/BOTTOM, else
     * top-left); gap is extra space between lines.
     */
    public static void drawTextBox(Graphics g, String s, int fg, int outline, int x, int y, int w, int h, int gap, int anchor) {
        Font f = g.getFont();
        Vector lines = new Vector();
        int start = 0, width = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int cw = f.charWidth(c);
            // The i > start test keeps at least one character per line, so a character wider than
            // w goes on a line of its own. The '\n' itself is not drawn.
            if (c == '\n' || (width + cw > w && i > start)) {
                lines.addElement(s.substring(start, i));
                start = c == '\n' ? i + 1 : i;
                // A wrapped character starts the next line, so its width carries over.
                width = c == '\n' ? 0 : cw;
            } else {
                width += cw;
            }
        }
        lines.addElement(s.substring(start));
        int lh = f.getHeight() + gap;
        int ty = y;
        // For example, with h 100, line height 20 and 3 lines, ty = y + 20.
        if ((anchor & Graphics.VCENTER) != 0) ty = y + (h - lh * lines.size()) / 2;
        else if ((anchor & Graphics.BOTTOM) != 0) ty = y + h - lh * lines.size();
        int tx = x, ta = Graphics.TOP | Graphics.LEFT;
        if ((anchor & Graphics.HCENTER) != 0) {
            tx = x + w / 2;
            ta = Graphics.TOP | Graphics.HCENTER;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            tx = x + w;
            ta = Graphics.TOP | Graphics.RIGHT;
        }
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int ly = ty + i * lh;
            // The outline colour is drawn at the four neighbouring offsets, then fg on top.
            g.setColor(outline);
            g.drawString(line, tx - 1, ly, ta);
            g.drawString(line, tx + 1, ly, ta);
            g.drawString(line, tx, ly - 1, ta);
            g.drawString(line, tx, ly + 1, ta);
            g.setColor(fg);
            g.drawString(line, tx, ly, ta);
        }
    }

    /** An arc of the w x h ellipse centred on (cx, cy), in argb's colour (alpha ignored). */
    public static void drawArc(Graphics g, int cx, int cy, int w, int h, int start, int arc, int argb) {
        g.setColor(argb);
        g.drawArc(cx - w / 2, cy - h / 2, w, h, start, arc);
    }

    /** For main.Sprite: the offset that puts ref at the middle of a size-wide screen. */
    public static int toScreenX(int pos, int ref, int size, int order) { return size / 2 - ref; }

    public static int toScreenY(int pos, int ref, int size, int order) { return size / 2 - ref; }
}
