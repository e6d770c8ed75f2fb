package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
public final class Geometry {
    public static MIDlet midlet;
    public static byte[][] entries;
    public static boolean pending, finished, checkEnabled = true;
    public static int optionValue, frameCounter;
    public static short loadPak(String path) { throw new RuntimeException("TODO"); }
    public static void closePak() { throw new RuntimeException("TODO"); }
    public static Image loadImage(int i) { throw new RuntimeException("TODO"); }
    public static byte[] readEntry(int i) { throw new RuntimeException("TODO"); }
    public static String decode(byte[] b) { throw new RuntimeException("TODO"); }
    public static String readText(String path, int i) { throw new RuntimeException("TODO"); }
    public static String[] split(String s, char c) { throw new RuntimeException("TODO"); }
    public static boolean hasFlag(byte v, int mask) { throw new RuntimeException("TODO"); }
    public static int randomRange(int lo, int hi) { throw new RuntimeException("TODO"); }
    public static int midOf(int a, int b) { throw new RuntimeException("TODO"); }
    public static void initialize() { throw new RuntimeException("TODO"); }
    public static byte[] insert(byte[] a, int at, int n) { throw new RuntimeException("TODO"); }
    public static int angleOf(int dx, int dy) { throw new RuntimeException("TODO"); }
    public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) { throw new RuntimeException("TODO"); }
    public static void drawImage(Graphics g, Image img, int x, int y, int tr) { throw new RuntimeException("TODO"); }
    public static void drawImageAt(Graphics g, Image img, int sx, int sy, int x, int y, int tr, int anchor) { throw new RuntimeException("TODO"); }
    public static void drawFlipped(Graphics g, Image img, int a, int b, int c, int d, int e) { throw new RuntimeException("TODO"); }
    public static void fillBlendRect(Graphics g, int x, int y, int w, int h, int mode, int argb) { throw new RuntimeException("TODO"); }
    public static void drawTextBox(Graphics g, String s, int fg, int outline, int x, int y, int w, int h, int a, int anchor) { throw new RuntimeException("TODO"); }
    public static void drawArc(Graphics g, int cx, int cy, int w, int h, int start, int arc, int argb) { throw new RuntimeException("TODO"); }
    public static int toScreenX(int a, int b, int c, int d) { throw new RuntimeException("TODO"); }
    public static int toScreenY(int a, int b, int c, int d) { throw new RuntimeException("TODO"); }
}
