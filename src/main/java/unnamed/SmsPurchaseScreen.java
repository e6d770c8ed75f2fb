package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Controller;
import stubs.SmsBilling;

/**
 * The game's purchase screens: 9 offers selectedItem (1 the levels after level 3, 4 the mines),
 * 10 a life. The purchase itself goes to the billing stand-in stubs.SmsBilling.
 */
public final class SmsPurchaseScreen {
    /**
     * Callers set this before buy; render and the mine text read it too.
     */
    public static int selectedItem;
    // The last purchase of this screen was answered unpaid.
    private static boolean refused;

    public static boolean isUnlocked(int item) {
        return SmsBilling.isPaid(item);
    }

    /** Sends the purchase of selectedItem; answers whether it was paid. */
    public static boolean buy() {
        // Kept static so that render shows the failure line after an unpaid answer.
        refused = !SmsBilling.buy(selectedItem);
        return !refused;
    }

    public void show() {
        // Each visit starts without the last visit's failure line; refused is static, so this
        // clears it for every instance.
        refused = false;
    }

    public void render(Graphics g) {
        int w = Controller.screenWidth;
        g.setColor(0);
        g.fillRect(0, 0, w, Controller.screenHeight);
        g.setFont(Font.getDefaultFont());
        // 16777215 is white (0xFFFFFF); 16711680 below is red (0xFF0000).
        g.setColor(16777215);
        g.drawString("短信购买", w >> 1, 40, Graphics.TOP | Graphics.HCENTER);
        // Only item 4 gets the mine text; any other item shows the levels text.
        g.drawString(selectedItem == 4 ? "购买地雷" : "开启后续关卡",
                     w >> 1, 80, Graphics.TOP | Graphics.HCENTER);
        if (refused) {
            g.setColor(16711680);
            g.drawString("购买未成功", w >> 1, 120, Graphics.TOP | Graphics.HCENTER);
        }
        drawSoftKeys(g);
    }

    public static void drawMenu(Graphics g, Font f) {
        g.setColor(0);
        g.fillRect(0, 0, Controller.screenWidth, Controller.screenHeight);
        g.setFont(f);
        g.setColor(16777215);
        g.drawString("购买生命原地复活", Controller.screenWidth >> 1,
                     Controller.screenHeight >> 1, Graphics.BASELINE | Graphics.HCENTER);
        drawSoftKeys(g);
    }

    // Called when a continue is used. Nothing to save: no life is bought through the continues,
    // and the billing stand-in keeps no record.
    public static void saveState() {
    }

    /**
     * Confirm sits bottom left and back sits bottom right, both 5 pixels in from the corner.
     */
    private static void drawSoftKeys(Graphics g) {
        g.setColor(16777215);
        g.drawString("确定", 5, Controller.screenHeight - 5, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", Controller.screenWidth - 5, Controller.screenHeight - 5,
                     Graphics.BOTTOM | Graphics.RIGHT);
    }
}
