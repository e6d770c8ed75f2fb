package unnamed;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
public final class Dialog {
    public static Vector commands;
    public Sprite[] sprites;
    public Dialog(TileMap map, Tickable owner) { throw new RuntimeException("TODO"); }
    public static void start(int id) { throw new RuntimeException("TODO"); }
    public void addSprite(int a, int b, int x, int y, byte layer, int c) { throw new RuntimeException("TODO"); }
    public static void draw(Graphics g) { throw new RuntimeException("TODO"); }
}
