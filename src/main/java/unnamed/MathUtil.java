package unnamed;
public final class MathUtil {
    public static int toFixed(int v) { throw new RuntimeException("TODO"); }
    public static int fromFixed(int v) { throw new RuntimeException("TODO"); }
    public static int mulFixed(int a, int b) { throw new RuntimeException("TODO"); }
    public static int divFixed(int a, int b) { throw new RuntimeException("TODO"); }
    public static int sqrtFixed(int v) { throw new RuntimeException("TODO"); }
    public static int cosOf(int a) { throw new RuntimeException("TODO"); }
    public static int sinOf(int a) { throw new RuntimeException("TODO"); }
    public static int max(int a, int b) { throw new RuntimeException("TODO"); }
}
