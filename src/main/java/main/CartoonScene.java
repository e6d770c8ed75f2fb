/*
 * Plays the opening picture sequence and then the title screen and its menu, with Controller.state
 * choosing the stage: 0 steps through pages of elements, 1 shows the cover with a blinking prompt,
 * and 2 shows the cover under the menu and acts on its choices. The constructor parses the
 * sequence data into the static cartoon arrays and gives the Hud two cover images. initState must
 * run for state 0 before render, because only it fills imgs. update advances page and render reads
 * it, so both see the same page.
 */
package main;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Ending;
import unnamed.Geometry;
import unnamed.Hud;

/**
 * 动画场景类
 * 负责播放游戏开场动画和过场动画
 */
public final class CartoonScene
        implements Renderable {

    //~ Instance fields ------------------------------------------------------

    /**
     * 当前页面索引
     * 标记当前播放的动画页面
     */
    private int page;
    
    /**
     * 动画图片数组
     * 存储动画过程中使用的图片
     */
    private Image[] imgs;
    
    /**
     * 动画数据数组
     * 存储动画的配置数据
     */
    private static int[][][] cartoon;
    
    /**
     * 动画文本数组
     * 存储动画的文本内容
     */
    private static String[][][] cartoon_text;
    
    /**
     * HUD渲染器
     * 负责HUD元素的渲染
     */
    private Hud ui;

    //~ Constructors ---------------------------------------------------------

    /**
     * 加载动画数据
     * 从资源文件中读取动画配置数据
     */
    private void loadCartoon() {
        // Any failure while reading or parsing is caught and only printed, so cartoon may be left
        // null or only partly filled.
        try {
            InputStream cf = GameCanvas.loadResource("".getClass(),
                    "/cartoon.txt");

            //读整个动画文件
            DataInputStream dis = new DataInputStream(cf);
            // The whole resource is copied into memory byte by byte, then decoded once by toString
            // with the platform default charset.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int i = 0;
            while ((i = dis.read()) != -1) {
                out.write(i);
            }
            dis.close();

            //把整个动画文件分割成字符串数组
            String[] c = Geometry.split(out.toString(), '\n');
            //trim
            for (i = 0; i < c.length; i++) {
                // Trimming strips any carriage return left by CRLF line ends, which parseInt would
                // otherwise reject.
                c[i] = c[i].trim();
            }

            //读动画各页的内容
            int n = Integer.parseInt(c[0]); //获得总页数

            //分配内存
            cartoon = new int[n][][];
            cartoon_text = new String[n][][];
            n = 0; //页码索引

            for (i = 1; i < c.length; i++) {
                int t = Integer.parseInt(c[i]); //获得某页图片总数
                cartoon_text[n] = new String[t][]; //分配内存
                cartoon[n] = new int[t][]; //分配内存

                for (int j = 0; j < t; j++) {
                    // Moves i from the count line onto each element line; the outer loop's i++
                    // then lands on the next page's count line.
                    i++; //读下一行字符串数据
                    String[] str = Geometry.split(c[i], ',');
                    
                    //trim
                    for (int k = 0; k < str.length; k++) {
                        str[k] = str[k].trim();
                    }

                    //分配内存
                    cartoon_text[n][j] = new String[str.length];
                    cartoon[n][j] = new int[str.length];

                    cartoon_text[n][j] = str;
                }
                n++;
            }

            //解析动画内容
            for (i = 0; i < cartoon_text.length; i++) {
                for (int j = 0; j < cartoon_text[i].length; j++) {
                    for (int k = 0; k < cartoon_text[i][j].length; k++) {
                        // Each token becomes one int, so every cartoon[i][j] has as many values as
                        // its line had fields.
                        cartoon[i][j][k] = parseValue(cartoon_text[i][j][k]);
                    }

                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Plain text goes to parseInt as decimal. A value containing 0x or 0X has the characters after
     * its first two summed as hex digits, each multiplied by 16 to the power of its place from the
     * right. For example, "0x1F" gives 1×16 + 15×1 = 31. Any non-hex character makes the whole
     * result 0. Eight-digit values such as 0xFF000000 wrap to a negative int with the same bits as
     * the literal.
     */
    private int parseValue(String value) {
        char[] ch = value.toCharArray();

        //若为十进制
        if (value.indexOf("0x") == -1 &&
                value.indexOf("0X") == -1) {
            return Integer.parseInt(value);
        }

        int result = 0;

        int len = value.length();

        //若为十六进制数
        int base = 16;
        for (int i = 0; i < len - 2; i++) {
            int k = 0;

            switch (ch[i + 2]) {
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    k = ch[i + 2] - '0';

                    break;

                case 'a':
                case 'A':
                    k = 10;

                    break;

                case 'b':
                case 'B':
                    k = 11;

                    break;

                case 'c':
                case 'C':
                    k = 12;

                    break;

                case 'd':
                case 'D':
                    k = 13;

                    break;

                case 'e':
                case 'E':
                    k = 14;

                    break;

                case 'f':
                case 'F':
                    k = 15;

                    break;

                default:
                    return 0;
            }
            //该位的权值
            int power = 1;
            // The power is the number of hex digits to the right of this one: the value has len -
            // 2 digits, and i + 1 of them are at or before this position.
            for (int p = 0; p < len - i - 3; p++) {
                power *= base;
            }
            result += k * power;
        }

        return result;
    }

    /**
     * 构造函数
     * 初始化动画场景，加载资源和图片
     */
    public CartoonScene() {
        // The data must be parsed before any state-0 update or render reads cartoon.
        loadCartoon(); //初始化动画数据
        Geometry.loadPak("/cover.pak");

        ui = new Hud();

        for (int i = 0; i < 2; i++) {
            ui.addImage(Geometry.loadImage(i));
        }

        //完成资源加载，释放图片集数据
        Geometry.closePak();
        Controller.setParams(0,
                    Controller.optionEnabled ? Geometry.optionValue :
                    0,
                    100);
        Ending.playTitleMusic(); //播放片头音乐

    }

    //~ Methods --------------------------------------------------------------

    /**
     * initState - 加载图片
     * 根据不同的动画阶段加载相应的图片
     */
    public final void initState() {
        // Images load only for state 0; the later states draw only the Hud images loaded in the
        // constructor.
        switch (Controller.state) {
            case 0:
                //加载动画所需图片
                imgs = new Image[Geometry.loadPak("/cartoon.pak")];
                for (int i = 0; i < imgs.length; i++) {
                    imgs[i] = Geometry.loadImage(i);
                }
                Geometry.closePak(); //回收内存
                break;
            default:
                break;
        }
    }

    /**
     * 更新动画状态
     * 控制动画的播放流程和交互逻辑
     */
    public final void update() {
        // Track 6 is started again whenever nothing is playing.
        if (! (Ending.isPlaying())) {
            Ending.play(6); //开机画面音乐
        }
        switch (Controller.state) {
            case 0:

                // Pages advance on even frames only. Past the last page, page is stepped back so
                // render stays inside cartoon, and the title state follows; with 3 pages, page
                // goes 1, 2, then 3 is clamped back to 2.
                if (Geometry.frameCounter % 2 == 0) { //控制图片帧的动画
                    page++;
                    if (page >= cartoon.length) {
                        page--;
                        Controller.setState(1);
                    }
                }
                // Key -1 skips the rest of the sequence from any page.
                if (Controller.isKeyPressed( -1)) {
                    Controller.setState(1);
                }
                break;

            case 1:
                if (Controller.isKeyPressed( -1)) {
                    // Parameters are reset only when no menu exists yet, just before state 2 draws
                    // it.
                    if (Controller.menu == null) {
                        Controller.setParams(0, 0, 0);
                    }
                    Controller.setState(2);
                }
                break;

            case 2:
                switch (Controller.getMenuSelection()) {
                    case -2: //创建新游戏
                        Controller.setState(1);
                        Controller.newGame();

                        Controller.menu = null; //为了进入菜单界面，待优化
                        break;
                    case 3: //读取进度
                        // A negative record 0 counts as no save. In that case level and continues
                        // become 0 and 3, records 0 to 3 get 0, 0, 100 and 0, and state 6 starts
                        // with 0; otherwise state 6 starts with 12.
                        if (Controller.getRecord(0) < 0) {
                            GameCanvas.levelIndex = 0; //初始化存档点
                            GameCanvas.continues = 3; //初始化存档点
                            Controller.setRecord(0, 0);
                            Controller.setRecord(1, 0);
                            Controller.setRecord(2, 100);
                            Controller.setRecord(3, 0);
                            Controller.setMenuState(1); //菜单状态
                            Controller.setState(6, 0); //输入锁住状态置否
                        } else {
                            Controller.setState(6, 12);

                        }
                        break;
                    case 4: //存储状态
                        Controller.setState(6, 0); //输入锁住状态置否
                        Controller.saveRecord(1);

                        GameCanvas.levelIndex = Controller.getRecord(1); //初始化存档点

                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * 绘制动画
     * 根据当前动画阶段绘制相应的内容
     */
    public final void render(Graphics g) {
        Controller.fillScreen(g, -16777216);

        // Mask 0x19 is binary 11001, so this matches selection 0, 3 or 4 and repeats the same fill
        // as above.
        if (Controller.state == 1 ||
            (Controller.state == 2 &&
             (1 << Controller.selection & 0x19) != 0)) {
            Controller.fillScreen(g, -16777216);
        }

        switch (Controller.state) {
            case 0:
                for (int i = 0; i < cartoon[page].length; i++) {
                    // Field 0 selects the element kind; kinds other than 0 and 1 draw nothing.
                    switch (cartoon[page][i][0]) {
                        case 0: //动画帧
                            int transform = 0;
                            // For an image element, [1] indexes imgs, [2] and [3] give x and y,
                            // and a nonzero [4] goes to fillAlphaRect over the image bounds. Flip
                            // code [5] maps 1 to 2 and 2 to 1, and any other code draws
                            // untransformed.
                            switch (cartoon[page][i][5]) {
                                case 0:
                                    transform = 0;
                                    break;
                                case 1:
                                    transform = 2;
                                    break;
                                case 2:
                                    transform = 1;
                                    break;
                                default:
                                    break;
                            }
                            Geometry.drawImage(g, imgs[cartoon[page][i][1]], cartoon[page][i][2], cartoon[page][i][3], transform);

                            if (cartoon[page][i][4] != 0) {
                                Geometry.fillAlphaRect(g, cartoon[page][i][2], cartoon[page][i][3], imgs[cartoon[page][i][1]].getWidth(), imgs[cartoon[page][i][1]].getHeight(), cartoon[page][i][4]);

                            }
                            break;
                        // For a rectangle, [1] to [4] are x, y, width and height. setColor uses
                        // only the low 24 bits, so the fill is white.
                        case 1: //矩形色块
                            g.setColor(0x00ffffff);
                            g.fillRect(cartoon[page][i][1], cartoon[page][i][2], cartoon[page][i][3], cartoon[page][i][4]); //矩形色块

                            break;
                    }
                }
                break;
            case 1:
                paintScreen(g);

                // The prompt shows on 7 frames of every 10, which makes it blink; it is drawn
                // bottom-centred 30 pixels above the origin.
                if (Geometry.frameCounter % 10 < 7) {
                    ui.draw(g, 0,
                               Controller.originX, Controller.originY - 30,
                               Controller.areaWidth, Controller.areaHeight,
                           0,
                            Graphics.HCENTER | Graphics.BOTTOM); //UI绘制
                }

                break;

            case 2:
                paintScreen(g);

                if (Controller.menu != null) {
                    Controller.paintMenu(g);
                }

                break;

            case 3:
                paintScreen(g);

                break;
            default:

                break;
        }
    }

    /**
     * Draws Hud entry 1 centred on the Controller origin, the backdrop for states 1 to 3.
     */
    private final void paintScreen(Graphics g) {
        ui.draw(g, 1, Controller.originX,
                Controller.originY,
                Controller.areaWidth, Controller.areaHeight,
                0,
                Graphics.HCENTER | Graphics.VCENTER); //UI绘制
    }

    /**
     * 绘制动画覆盖层
     * 在动画之上绘制覆盖层效果
     */
    public final void paintOverlay(Graphics g) {}

}
