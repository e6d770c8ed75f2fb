package unnamed;
public final class Ending {
    public static void stop() { throw new RuntimeException("TODO"); }
    public static boolean isPlaying() { throw new RuntimeException("TODO"); }
    public static void play(int n) { throw new RuntimeException("TODO"); }
    public static void playTitleMusic() { throw new RuntimeException("TODO"); }
    public static void pauseMusic() { throw new RuntimeException("TODO"); }
    public static void resumeMusic() { throw new RuntimeException("TODO"); }
    public static void start() { throw new RuntimeException("TODO"); }
}
