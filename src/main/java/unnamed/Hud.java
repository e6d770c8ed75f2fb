package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
public final class Hud {
    public Image[] images;
    public Hud() { throw new RuntimeException("TODO"); }
    public void addImage(Image i) { throw new RuntimeException("TODO"); }
    public int heightOf(int i) { throw new RuntimeException("TODO"); }
    public int cornerWidth(int i) { throw new RuntimeException("TODO"); }
    public void draw(Graphics g, int i, int x, int y, int w, int h, int tr, int anchor) { throw new RuntimeException("TODO"); }
}
