package main;
import javax.microedition.lcdui.Graphics;
import unnamed.Geometry;
/** A text panel that types its text out a few characters per draw. */
public final class MessagePanel {
    /** Characters of the text shown so far. */
    public int offset;
    private final int gap, width, height, fg, outline;
    private String text;

    /** gap: extra pixels between lines; w x h: the text area, centred in the box draw gets. */
    public MessagePanel(int gap, int w, int h, int fg, int outline, int b, int c) {
        this.gap = gap;
        this.width = w;
        this.height = h;
        this.fg = fg;
        this.outline = outline;
    }

    public void show(String s) {
        text = s;
        offset = 0;
    }

    /**
     * True when nothing has been shown yet, or the text is fully typed and a key was pressed this
     * frame. A key pressed while typing shows the whole text at once.
     */
    public boolean isFinished() {
        if (text == null) return true;
        // Mask -1 means any key.
        if (!Controller.isKeyPressed(-1)) return false;
        if (offset < text.length()) {
            offset = text.length();
            return false;
        }
        return true;
    }

    /** Draws the text typed so far in the box (x, y, w, h), then types n more characters. */
    public void draw(Graphics g, int x, int y, int w, int h, int n) {
        if (text == null) return;
        // The text is drawn before offset advances, so the first draw after show draws nothing.
        // For a 5-character text with n = 2, successive draws show 0, 2, 4, 5, 5... characters.
        Geometry.drawTextBox(g, text.substring(0, offset), fg, outline,
                x + (w - width) / 2, y + (h - height) / 2, width, height, gap, Graphics.TOP | Graphics.LEFT);
        offset = Math.min(offset + n, text.length());
    }
}
