package main;

import javax.microedition.midlet.MIDlet;

import unnamed.Ending;
import unnamed.Geometry;

/**
 * 主MIDlet类，游戏的入口点
 * 负责应用程序的生命周期管理和游戏初始化
 */
public class GameMIDlet
        extends MIDlet //midp2.0
        implements Runnable //多线程
{
    /**
     * 游戏主控制器实例
     * 管理游戏的所有核心逻辑和状态
     */
    private Controller game;
    
    /**
     * 应用程序启动标志
     * 用于跟踪是否已经初始化过
     */
    public static int startCount = 0;

    /**
     * MIDlet启动入口
     * 由Java ME运行时调用，启动应用程序
     */
    public void startApp() {
        // The first call builds the canvas; every later call comes after pauseApp, so it only
        // resumes the game.
        if (startCount == 0) {
            GameCanvas gameCanvas = new GameCanvas(this);
            gameCanvas.start2(); //初始化游戏界面
            startCount++;
        } else {
            resumeGame();
        }
    }

    /**
     * MIDlet暂停
     * 当应用程序被暂停时调用
     */
    public void pauseApp() {
        // Music stops before the flag is set, and resumeGame restarts it before clearing the flag,
        // so sound and game state change together.
        Ending.pauseMusic();
        Controller.paused = true; //暂停游戏
    }

    /**
     * MIDlet销毁
     * 当应用程序即将被销毁时调用
     * @param unconditional 是否无条件销毁
     */
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * 游戏主线程运行方法
     * 启动游戏主循环
     */
    public void run() {
        // Blocks until the main loop returns; only then does the MIDlet end itself.
        game.mainLoop(); //游戏主循环
        this.destroyApp(true);
    }

    /**
     * 初始化游戏
     * 设置MIDlet引用并创建游戏控制器和主线程
     */
    public void initGame() {
        // Geometry.midlet must be set before the Controller is built and the loop thread starts.
        Geometry.midlet = this;
        game = new Controller();
        // The loop runs on its own thread so startApp returns to the runtime quickly.
        new Thread(this).start(); //游戏主循环新线程
    }

    /**
     * 恢复游戏
     * 从暂停状态恢复游戏
     */
    public void resumeGame() {
        Controller.resume();
        Ending.resumeMusic(); //重启音乐
        Controller.paused = false; //取消暂停
    }

    /**
     * 开始游戏
     * 初始化游戏并开始游戏循环
     */
    public void startGame() {
        initGame();
    }

    /**
     * 重启游戏
     * 恢复暂停的游戏
     */
    public void restartGame() {
        resumeGame();
    }
}
