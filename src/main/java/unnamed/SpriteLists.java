package unnamed;
public final class SpriteLists {
    public static Sprite[][] lists;
    public SpriteLists() { throw new RuntimeException("TODO"); }
    public static void add(int list, Sprite s) { throw new RuntimeException("TODO"); }
    public void remove(Sprite s) { throw new RuntimeException("TODO"); }
    public static boolean collides(Sprite a, int ga, Sprite b, int gb) { throw new RuntimeException("TODO"); }
}
