package unnamed;
import javax.microedition.lcdui.Graphics;
public final class Sprite {
    public int typeId, action, frame, posX, posY, velX, velY, facing, mode;
    public boolean mirrored, visible = true, altState, hold, hit;
    public Sprite target;
    public Sprite[] linked;
    public byte[] byteData;
    public short[] shortData;
    public int[] intData;
    public boolean[] flagData;
    public Sprite(int typeId, int x, int y, byte layer) { throw new RuntimeException("TODO"); }
    public static Sprite create(int typeId, int x, int y, byte layer) { throw new RuntimeException("TODO"); }
    public static void loadDefinition(String path, int typeId) { throw new RuntimeException("TODO"); }
    public void setAction(int action, int frame) { throw new RuntimeException("TODO"); }
    public void setSize(int a, int b) { throw new RuntimeException("TODO"); }
    public void advance() { throw new RuntimeException("TODO"); }
    public boolean animateOnce() { throw new RuntimeException("TODO"); }
    public void paint(Graphics g) { throw new RuntimeException("TODO"); }
    public void setPosition(int x, int y) { throw new RuntimeException("TODO"); }
    public int boxX(int box) { throw new RuntimeException("TODO"); }
    public int boxY(int box) { throw new RuntimeException("TODO"); }
    public int boxWidth(int box) { throw new RuntimeException("TODO"); }
    public int boxHeight(int box) { throw new RuntimeException("TODO"); }
}
