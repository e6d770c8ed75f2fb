package main;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
public final class Controller extends Canvas {
    public static int state, selection, frameDelay, screenWidth, screenHeight, centerX, centerY, originX, originY, areaWidth, areaHeight;
    public static boolean paused, waitingForKey, optionEnabled;
    public static Object popup, menu;
    public static Image[][] images;
    public static String sharedData;
    public Controller() { throw new RuntimeException("TODO"); }
    public void mainLoop() { throw new RuntimeException("TODO"); }
    protected void paint(Graphics g) { throw new RuntimeException("TODO"); }
    public static void resume() { throw new RuntimeException("TODO"); }
    public static void setState(int s) { throw new RuntimeException("TODO"); }
    public static void setState(int scene, int s) { throw new RuntimeException("TODO"); }
    public static void changeScene(int s) { throw new RuntimeException("TODO"); }
    public static void openScreen(int s) { throw new RuntimeException("TODO"); }
    public static void openMenu(int s) { throw new RuntimeException("TODO"); }
    public static void initState(int s) { throw new RuntimeException("TODO"); }
    public static void newGame() { throw new RuntimeException("TODO"); }
    public static void init() { throw new RuntimeException("TODO"); }
    public static void updateInput() { throw new RuntimeException("TODO"); }
    public static void resetInput() { throw new RuntimeException("TODO"); }
    public static boolean isKeyPressed(int m) { throw new RuntimeException("TODO"); }
    public static boolean isKeyHeld(int m) { throw new RuntimeException("TODO"); }
    public static void drawPopup(Graphics g) { throw new RuntimeException("TODO"); }
    public static void setParams(int a, int b, int c) { throw new RuntimeException("TODO"); }
    public static int getMenuSelection() { throw new RuntimeException("TODO"); }
    public static void setMenuState(int n) { throw new RuntimeException("TODO"); }
    public static void paintMenu(Graphics g) { throw new RuntimeException("TODO"); }
    public static void fillScreen(Graphics g, int c) { throw new RuntimeException("TODO"); }
    public static int getRecord(int i) { throw new RuntimeException("TODO"); }
    public static void setRecord(int i, int v) { throw new RuntimeException("TODO"); }
    public static void saveRecord(int n) { throw new RuntimeException("TODO"); }
    public static void playSound(int n) { throw new RuntimeException("TODO"); }
}
