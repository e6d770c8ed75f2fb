package unnamed;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
public final class SmsPurchaseScreen {
    public static int selectedItem;
    public static boolean isUnlocked(int item) { throw new RuntimeException("TODO"); }
    public void show() { throw new RuntimeException("TODO"); }
    public void render(Graphics g) { throw new RuntimeException("TODO"); }
    public static void drawMenu(Graphics g, Font f) { throw new RuntimeException("TODO"); }
    public static void saveState() { throw new RuntimeException("TODO"); }
}
