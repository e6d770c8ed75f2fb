/*
 * Shows a series of logo images from a single pack, one per Controller.state, each on a background
 * colour read from the pack. A logo advances after 20 updates or a key press. After the last logo,
 * a data entry is decoded into Controller.sharedData and the scene changes. The pack stays open
 * from the constructor until that point.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Geometry;

public final class LogoScene implements Renderable {

    private String logoPath = "/logo.pak";

    private Image logoImage;
    private byte[] colors;
    private int bgColor;
    private int logoCount;
    private int timer;
    
    public LogoScene() {
        // 初始化静态配置
        Controller.frameDelay = 100; // fpsInterval
        // 加载颜色数据
        Geometry.loadPak(logoPath);
        // The last two pack entries are data, not logos: the one at logoCount is decoded into
        // sharedData, and the one after it holds the background colours.
        logoCount = Geometry.entries.length - 2;
        colors = Geometry.readEntry(logoCount + 1);
    }

    public final void initState() {
        logoImage = Geometry.loadImage(Controller.state);
        // Controller.state doubles as the logo index, so state 1 uses image 1 and colour bytes 3
        // to 5.
        int idx = Controller.state * 3;
        if (colors.length > idx) {
            bgColor = 0xFF000000 | 
                      ((colors[idx] & 0xFF) << 16) | 
                      ((colors[idx + 1] & 0xFF) << 8) | 
                      (colors[idx + 2] & 0xFF);
        }
        timer = 0;
    }

    public final void update() {
        if (timer >= 20 || Controller.isKeyPressed(-1)) {
            // With four pack entries, logoCount is 2, so state 1 is the last logo and leaving it
            // decodes entry 2.
            if (Controller.state < (logoCount - 1)) {
                Controller.setState(Controller.state + 1);
            } else {
                Controller.sharedData = 
                    Geometry.decode(
                        Geometry.readEntry(logoCount));
                Geometry.closePak();
                Controller.changeScene(2);
                
            }
        }
        timer++;
    }

    public final void render(Graphics g) {
        if (logoImage != null) {
            Controller.fillScreen(g, bgColor);
            Geometry.drawImageAt(g, logoImage, 0, 0, Controller.centerX, Controller.centerY, 0, 
                         Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void paintOverlay(Graphics g) { /* 空实现 */ }
}
