package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Geometry;

/**
 * Sprite类
 * 
 * 精灵类，用于在2D环境中渲染和管理精灵
 */
public final class Sprite {
    /**
     * 分层数
     */
    public byte type = 0; //状态图层数
    public short drawX; //渲染x坐标
    public short drawY; //渲染y坐标
    private static byte stateNone = 0x00;
    public static byte stateIdle = 0x01; //待机
    public static byte stateWalk = 0x02; //奔跑
    public static byte stateJump = 0x03; //跳跃
    public static byte stateFall = 0x04;//下落
    public static byte stateHurt = 0x05; //击中
    private String name = null;
    /**
     * 暂未使用属性
     */
    private int frameSize = 8;
    
    public short posX;
    public short posY;
    private short range = 495;
    private byte layer = 3;
    private int target = -1;
    private int color = 0xff000000;
    private Image image = null;
    private byte frame = 0;
    private byte anchor = Graphics.HCENTER | Graphics.VCENTER; //绘制位置
    private boolean visible = true; //是否可见

    /**
     * 构造函数

     * @param image
     */
    public Sprite(int imageIndex, Image image) {
        // The layer index is stored as a byte, so values above 127 wrap to negative.
        this.type = (byte) imageIndex;
        this.image = image;
    }

    public final void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }
    
    /**
     * 更新渲染坐标
     * 
     * @param refX 参考x坐标
     * @param refY 参考y坐标
     * @param scrWidth 屏幕宽度
     * @param scrHeight 屏幕高度
     * @param order 渲染顺序
     */
    public final void updateDrawPosition(int refX, int refY, int scrWidth,
                                         int scrHeight, int order) {
        // Both coordinates are cut to short, so screen positions outside -32768..32767 wrap
        // around.
        drawX = (short) Geometry.toScreenX(posX, refX, scrWidth, order);
        drawY = (short) Geometry.toScreenY(posY, refY, scrHeight, order);
    }

    /**
     * 绘制精灵
     */
    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }

        if (image != null) {
            Geometry.drawImageAt(g, image, drawX, drawY, 
                    posX, posY, 0, anchor);
        }
    }

    /**
     * Returns a copy that is one element longer, with a null slot at index at. at must be in
     * 0..sprites.length, or arraycopy throws. num is not used, and the caller must store the new
     * element in that slot.
     */
    public final static Sprite[] insertSprite(Sprite[] sprites, int at, int num){
        int n = sprites.length;
        Sprite[] tmp = new Sprite[n + 1];
        System.arraycopy(sprites, 0, tmp, 0, at);
        System.arraycopy(sprites, at, tmp, at + 1, n - at);
        return tmp;
    }
}
