package unnamed;
public final class MathUtil {
    // Unit vector components of the angles 0..359 in Q10 (0 = down, 90 = right): SIN_X is the x
    // component, COS_Y the y component.
    private static final int[] SIN_X = new int[360];
    private static final int[] COS_Y = new int[360];

    static {
        for (int i = 0; i < 360; i++) {
            double r = Math.toRadians(i);
            // Adding 0.5 before floor rounds to nearest: sin 90° gives 1024 and sin 30° gives 512.
            SIN_X[i] = (int) Math.floor(Math.sin(r) * 1024 + 0.5);
            COS_Y[i] = (int) Math.floor(Math.cos(r) * 1024 + 0.5);
        }
    }

    public static int toFixed(int v) { return v << 10; }
    public static int fromFixed(int v) { return v >> 10; }
    /**
     * The product is taken in long so two Q10 values can't overflow before the shift, e.g. 1536 *
     * 2048 >> 10 = 3072 (1.5 * 2.0 = 3.0).
     */
    public static int mulFixed(int a, int b) { return (int) ((long) a * b >> 10); }
    public static int divFixed(int a, int b) { return (int) (((long) a << 10) / b); }

    public static int sqrtFixed(int v) {
        // v is shifted by 10 so the integer root is again Q10: v = 4096 (4.0) gives n = 4194304
        // and root 2048 (2.0).
        long n = (long) v << 10, r = 0, bit = 1L << 40;
        while (bit > n) bit >>= 2;
        while (bit != 0) {
            if (n >= r + bit) {
                n -= r + bit;
                r = (r >> 1) + bit;
            } else {
                r >>= 1;
            }
            bit >>= 2;
        }
        return (int) r;
    }

    /** The x component of the direction at a (Q10 degrees): the callers store it as the x step. */
    public static int cosOf(int a) { return SIN_X[degrees(a)]; }

    /** The y component of the direction at a (Q10 degrees). */
    public static int sinOf(int a) { return COS_Y[degrees(a)]; }

    public static int max(int a, int b) { return a > b ? a : b; }

    private static int degrees(int a) {
        // The shift floors and % keeps the sign, so a = -512 gives -1, then 359.
        int d = (a >> 10) % 360;
        return d < 0 ? d + 360 : d;
    }
}
