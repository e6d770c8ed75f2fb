package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
public final class Hud {
    public Image[] images;

    public Hud() { images = new Image[0]; }

    /**
     * Each call copies the array one longer, so an image's index is its place in the order added.
     */
    public void addImage(Image image) {
        Image[] a = new Image[images.length + 1];
        System.arraycopy(images, 0, a, 0, images.length);
        a[images.length] = image;
        images = a;
    }

    public int heightOf(int i) { return images[i].getHeight(); }

    public int cornerWidth(int i) { return images[i].getWidth(); }

    /**
     * Draws image i, turned by transform tr, with its anchor point on the same point of the
     * rectangle (x, y, w, h), (x, y) being its top-left corner: TOP|LEFT at (x, y),
     * HCENTER|VCENTER at its centre, BOTTOM|RIGHT at (x + w, y + h).
     */
    public void draw(Graphics g, int i, int x, int y, int w, int h, int tr, int anchor) {
        // HCENTER is tested before RIGHT and VCENTER before BOTTOM, so the centre wins when both
        // are set; an odd w rounds down, e.g. w = 7 gives x + 3.
        if ((anchor & Graphics.HCENTER) != 0) x += w / 2;
        else if ((anchor & Graphics.RIGHT) != 0) x += w;
        if ((anchor & Graphics.VCENTER) != 0) y += h / 2;
        else if ((anchor & Graphics.BOTTOM) != 0) y += h;
        Image img = images[i];
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), tr, x, y, anchor);
    }
}
