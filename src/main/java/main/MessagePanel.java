package main;
import javax.microedition.lcdui.Graphics;
public final class MessagePanel {
    public int offset;
    public MessagePanel(int a, int w, int h, int fg, int fg2, int b, int c) { throw new RuntimeException("TODO"); }
    public void show(String s) { throw new RuntimeException("TODO"); }
    public boolean isFinished() { throw new RuntimeException("TODO"); }
    public void draw(Graphics g, int a, int b, int c, int d, int e) { throw new RuntimeException("TODO"); }
}
