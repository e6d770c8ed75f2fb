package main;
public final class Config {
    public static boolean loaded;
    public static void load(String path) { throw new RuntimeException("TODO"); }
}
