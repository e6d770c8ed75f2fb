/*
 * Runs the game as one full-screen canvas. mainLoop applies any queued scene or state change,
 * turns key events into per-frame presses and updates the current scene under a lock, then
 * repaints and sleeps out the rest of the frame. Scenes never switch directly: setState,
 * changeScene, newGame and the other requesters only record a pending change, which the loop
 * applies at the start of the next frame by calling the scene's initState. Key callbacks write
 * held and latched under the class monitor, and the loop reads them through updateInput. The menu,
 * the popup box and an int-per-record store are helpers the scenes call.
 */
package main;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.Ending;
import unnamed.Geometry;

/**
 * The visible canvas once the game runs: the main loop, the scenes (1 LogoScene, 2 CartoonScene,
 * 6 the GameCanvas), key input, the title menu and the saved records.
 */
public final class Controller extends Canvas {
    /**
     * Screen metrics are set once in the constructor; frameDelay is the target frame length in
     * milliseconds that mainLoop sleeps out, 0 meaning no sleep.
     */
    public static int state, selection, frameDelay, screenWidth, screenHeight, centerX, centerY, originX, originY, areaWidth, areaHeight;
    public static boolean paused, waitingForKey, optionEnabled;
    /**
     * A non-null popup stops scene.update each frame and is drawn through its toString by
     * drawPopup; menu holds the array paintMenu casts to String[].
     */
    public static Object popup, menu;
    public static Image[][] images;
    public static String sharedData;

    /**
     * mainLoop compares popup with this object by reference, so unpausing clears only the notice
     * it set itself, not another popup.
     */
    private static final String PAUSE_NOTICE = "暂停";
    private static final String[] MENU_ITEMS = {"新游戏", "读取进度", "保存进度", "退出"};
    // What getMenuSelection answers for each item; the last, exit, ends the main loop.
    private static final int[] MENU_CODES = {-2, 3, 4, 0};
    // Record slots: 0 saved flag (< 0 no save), 1 level (GameCanvas.levelIndex), 2 and 3 kept as
    // written (defaults 100 and 0, nothing reads them).
    private static final String STORE = "save";
    // Paint and the frame's work never overlap.
    private static final Object LOCK = new Object();

    private static Controller instance;
    private static GameCanvas gameCanvas;
    private static Renderable scene;
    private static int sceneNumber;
    // The one pending transition (pendingScene 0: none), applied at the start of the next frame.
    private static int pendingScene, pendingState;
    private static boolean quit;
    // held: keys down now; latched: went down since the last updateInput; pressed: this frame's.
    private static int held, latched, pressed;
    private static Player sound;

    /**
     * GameCanvas.getCurrentDisplayable must return a GameCanvas here or the cast throws. Queuing
     * state 0 of scene 1 makes the first frame call the new LogoScene's initState.
     */
    public Controller() {
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        areaWidth = screenWidth;
        areaHeight = screenHeight;
        images = new Image[73][];
        gameCanvas = (GameCanvas) GameCanvas.getCurrentDisplayable();
        instance = this;
        quit = false;
        scene = new LogoScene();
        sceneNumber = 1;
        request(1, 0);
    }

    /**
     * The loop ends once getMenuSelection sets quit, and the music is stopped after the last
     * frame.
     */
    public void mainLoop() {
        while (!quit) {
            long start = GameCanvas.getTimeMillis();
            synchronized (LOCK) {
                if (pendingScene != 0) {
                    if (pendingScene != sceneNumber) {
                        // Only a different scene number builds a scene: the one GameCanvas is
                        // reused, and any number other than 6 or 2 gives a new LogoScene. A
                        // same-scene request keeps the object and only resets state.
                        scene = pendingScene == 6 ? (Renderable) gameCanvas
                                : pendingScene == 2 ? (Renderable) new CartoonScene() : new LogoScene();
                        sceneNumber = pendingScene;
                    }
                    state = pendingState;
                    // Cleared first: initState may itself ask for the next state.
                    pendingScene = 0;
                    // Clearing presses here keeps the key that caused the change from reaching the
                    // new state's first update.
                    latchInput();
                    scene.initState();
                }
                updateInput();
                if (paused) {
                    popup = PAUSE_NOTICE;
                } else if (popup == PAUSE_NOTICE) {
                    popup = null;
                }
                // The -1 mask matches any key bit; the frame that takes the key does not update
                // the scene.
                if (waitingForKey) {
                    if (isKeyPressed(-1)) {
                        waitingForKey = false;
                    }
                } else if (!paused && popup == null) {
                    scene.update();
                }
                // Counts every frame, paused or not.
                ++Geometry.frameCounter;
            }
            // Outside the lock: serviceRepaints waits for paint, and paint takes LOCK, so calling
            // it while holding LOCK could block the loop.
            repaint();
            serviceRepaints();
            // With frameDelay 50 and 20 ms of work the loop sleeps 30 ms; a frame that took 60 ms
            // goes straight on.
            long wait = frameDelay - (GameCanvas.getTimeMillis() - start);
            if (wait > 0) {
                try {
                    Thread.sleep(wait);
                } catch (InterruptedException e) {
                }
            }
        }
        Ending.stop();
    }

    /**
     * While Geometry.finished is set, GameCanvas paints whatever scene is current.
     */
    protected void paint(Graphics g) {
        synchronized (LOCK) {
            if (Geometry.finished) {
                gameCanvas.paintScene(g);
            } else {
                scene.render(g);
            }
        }
    }

    protected void keyPressed(int keyCode) {
        setKey(keyBit(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyBit(keyCode), false);
    }

    /**
     * Digits map to bits 0 to 9 before game actions are looked up, so a digit that is also a game
     * action still gives its digit bit. Keys matching nothing give 0 and change nothing.
     */
    private int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        switch (keyCode) {
            case KEY_STAR:
                return 1 << 10;
            case KEY_POUND:
                return 1 << 11;
            case -6:
                return 1 << 16;
            case -7:
                return 1 << 17;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1 << 12;
            case DOWN:
                return 1 << 13;
            case LEFT:
                return 1 << 14;
            case RIGHT:
                return 1 << 15;
            case FIRE:
                return 1 << 18;
        }
        return 0;
    }

    /**
     * Runs on the event thread; a release clears only held, so a press and release within one
     * frame still shows as pressed through latched.
     */
    private static synchronized void setKey(int bit, boolean down) {
        if (down) {
            held |= bit;
            latched |= bit;
        } else {
            held &= ~bit;
        }
    }

    // Drops the key presses made before a transition; keys held down stay held.
    private static synchronized void latchInput() {
        latched = 0;
        pressed = 0;
    }

    /**
     * Clears input so keys held down on the screen left behind do not stay held here.
     */
    public static void resume() {
        Display.getDisplay(Geometry.midlet).setCurrent(instance);
        resetInput();
    }

    /**
     * Only one change can wait; a second request before the next frame replaces the first.
     */
    private static void request(int scene, int s) {
        pendingScene = scene;
        pendingState = s;
    }

    /**
     * Keeps the current scene, so the loop resets only state and calls initState again.
     */
    public static void setState(int s) {
        request(sceneNumber, s);
    }

    public static void setState(int scene, int s) {
        request(scene, s);
    }

    public static void changeScene(int scene) {
        request(scene, 0);
    }

    /**
     * openScreen, openMenu and initState(int) all just queue a state of the current scene, like
     * setState.
     */
    public static void openScreen(int s) {
        setState(s);
    }

    public static void openMenu(int s) {
        setState(s);
    }

    public static void initState(int s) {
        setState(s);
    }

    /**
     * Slot 0 is written as 0, which is not below zero and so counts as a save, at level 0; then
     * state 0 of the GameCanvas is queued.
     */
    public static void newGame() {
        GameCanvas.levelIndex = 0;
        GameCanvas.continues = 3;
        setRecord(0, 0);
        setRecord(1, 0);
        setRecord(2, 100);
        setRecord(3, 0);
        request(6, 0);
    }

    public static void init() {
        popup = null;
        waitingForKey = false;
        resetInput();
    }

    /**
     * Called once per frame by mainLoop, so each press is visible to isKeyPressed for exactly one
     * frame.
     */
    public static synchronized void updateInput() {
        pressed = latched;
        latched = 0;
    }

    public static synchronized void resetInput() {
        held = 0;
        latched = 0;
        pressed = 0;
    }

    /**
     * m is a mask of keyBit bits; any bit in common answers true.
     */
    public static boolean isKeyPressed(int m) {
        return (pressed & m) != 0;
    }

    public static boolean isKeyHeld(int m) {
        return (held & m) != 0;
    }

    /**
     * The box is 20 pixels wider and taller than the text and centred on the screen: 60-pixel text
     * in a 16-pixel font gives an 80 x 36 box at (centerX - 40, centerY - 18).
     */
    public static void drawPopup(Graphics g) {
        String text = popup.toString();
        Font f = g.getFont();
        int w = f.stringWidth(text) + 20;
        int h = f.getHeight() + 20;
        g.setColor(0);
        g.fillRect(centerX - w / 2, centerY - h / 2, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect(centerX - w / 2, centerY - h / 2, w, h);
        g.drawString(text, centerX, centerY - f.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * Installs the fixed menu with the given item highlighted.
     */
    public static void setParams(int a, int selected, int c) {
        menu = MENU_ITEMS;
        selection = selected;
    }

    /**
     * 4100 is UP (bit 12) or key 2 (bit 2), and 8448 is DOWN (bit 13) or key 8 (bit 8); both wrap,
     * so UP from item 0 selects item 3. 262176 is FIRE (bit 18) or key 5 (bit 5). Exit answers 0,
     * the same as no choice, so it shows only through quit.
     */
    public static int getMenuSelection() {
        int n = MENU_ITEMS.length;
        if (isKeyPressed(4100)) {
            selection = (selection + n - 1) % n;
        }
        if (isKeyPressed(8448)) {
            selection = (selection + 1) % n;
        }
        // FIRE, 5 or the left soft key confirms.
        if (isKeyPressed(262176 | 1 << 16)) {
            if (selection == n - 1) {
                quit = true;
            }
            return MENU_CODES[selection];
        }
        return 0;
    }

    public static void setMenuState(int n) {
        selection = n;
    }

    /**
     * Rows are font height + 6 apart and the block is centred vertically: 4 items in a 14-pixel
     * font start at centerY - 40 on a 100-pixel black panel.
     */
    public static void paintMenu(Graphics g) {
        String[] items = (String[]) menu;
        int h = g.getFont().getHeight() + 6;
        int y = centerY - items.length * h / 2;
        g.setColor(0);
        g.fillRect(centerX - 50, y - 4, 100, items.length * h + 8);
        for (int i = 0; i < items.length; i++) {
            g.setColor(i == selection ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(items[i], centerX, y + i * h, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public static void fillScreen(Graphics g, int c) {
        g.setColor(c);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Slot i is record id i + 1, read as a big-endian int; a missing slot or a store error answers
     * -1.
     */
    public static int getRecord(int i) {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            int v = -1;
            if (i < rs.getNumRecords()) {
                byte[] b = rs.getRecord(i + 1);
                v = b[0] << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | (b[3] & 255);
            }
            rs.closeRecordStore();
            return v;
        } catch (RecordStoreException e) {
            return -1;
        }
    }

    /**
     * Pads with -1 records up to slot i first: on an empty store, setRecord(2, 100) adds records 1
     * to 3 and then overwrites record 3.
     */
    public static void setRecord(int i, int v) {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            // Slot i is record i + 1; slots never written read -1.
            while (rs.getNumRecords() <= i) {
                rs.addRecord(new byte[] {-1, -1, -1, -1}, 0, 4);
            }
            rs.setRecord(i + 1, new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v}, 0, 4);
            rs.closeRecordStore();
        } catch (RecordStoreException e) {
            // no storage: the progress is not kept
        }
    }

    /**
     * Stores the current level in slot 1 and n as the saved flag in slot 0.
     */
    public static void saveRecord(int n) {
        setRecord(1, GameCanvas.levelIndex);
        setRecord(0, n);
    }

    /**
     * Closes the previous effect first, so only one plays at a time; a missing file or player
     * error is swallowed and leaves no sound.
     */
    public static void playSound(int n) {
        try {
            if (sound != null) {
                sound.close();
            }
            sound = Manager.createPlayer(GameCanvas.loadResource(null, "/sound/" + n + ".mid"), "audio/midi");
            sound.start();
        } catch (Exception e) {
            // no sound on this device: go on silently
        }
    }
}
