package main;

import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.Collision;
import unnamed.Dialog;
import unnamed.Ending;
import unnamed.Geometry;
import unnamed.Hud;
import unnamed.MathUtil;
import unnamed.SmsPurchaseScreen;
import unnamed.Sprite;
import unnamed.SpriteLists;
import unnamed.Tickable;
import unnamed.TileMap;

public final class GameCanvas extends Canvas implements Tickable, Renderable, Runnable {

   static short[] fullAmmo;
   private static short[] maxAmmo;
   private SmsPurchaseScreen menu;
   private static Image background;
   private Dialog dialog;
   private static boolean cutScenePending;
   private int frameCount;
   private static TileMap map;
   private static SpriteLists spriteManager;
   public static Sprite player;
   private Sprite server;
   public static int levelIndex;
   private static int scriptId;
   private boolean riding;
   private Sprite jeep;
   private static int wreckBlink;
   private static int wreckTicks;
   private static int jeepTicks;
   private static int jeepCountdown;
   private Sprite continueTitle;
   private Sprite continueDigit;
   private Hud talkFrame;
   private MessagePanel dialogBox;
   private short talkLine;
   private String[] messages;
   private int textTicks;
   private int lineWidth;
   private Image gameOverImage;
   private static byte playMode;
   private static byte savedPlayMode;
   private static Sprite boss;
   private static Sprite[] bossShells;
   public static short baseStat;
   public static short hpType42;
   static byte runSpeedType5;
   public static byte bossAttackDelay;
   public static byte bossTypeExtra;
   public static byte bossTypeB;
   public static byte level;
   public static short bossHp;
   public static short fireDelay;
   public static short playerHp;
   public static byte playerSpeed;
   public static byte itemB;
   public static byte playerRunSpeed;
   public static byte startWeapon;
   public static byte speedType42;
   public static byte patrolSpeedType4;
   public static int[][] weaponTable;
   private static int[][] carriedWeapons;
   private static Image[] uiImages;
   private static Image[] hpImages;
   private static Image[] secImages;
   private Font font;
   private Hud portraits;
    public static int continues;

    public static int counter;


    private int cursorX;
    private int cursorY;

    /** Type-4 HP field. */
    public static short hpType4;

    /** Type-5 HP field. */
    public static short hpType5;

    /** Type-6 HP field. */
    public static short hpType6;

    /** Type-30 HP field. */
    public static short hpType30;
    static byte speedType5;
    static byte speedType6;

    public static byte bossHitLock;
    public static short viewHeight;

    public static short cameraZoom;
    public static short markTicks;

    private Sprite laserMark;

    static byte knockbackDivisorType4;
    static byte knockbackDivisorType5;
    static byte knockbackDivisorType6;
    static byte knockbackDivisorType30;
    public static int score;
    private static boolean shellBurst;
    public static short levelTime;
    static byte stage;
    public static byte menuItem;
    public static short bonusPoints;
    public static short killCount;
    public static short hitCount;
    public static byte soundId;
    public static short blastRange;
    public static short blastDamage;
    public static int sightRangeType4;
    public static int attackRange;
    public static int chaseRange;
    public static int coverRangeType6;
    public static int coverSearchRangeType6;
    public static int sightRangeType30;
    static byte fireDelayType4;
    static byte burstType4;
    static byte aimTicksType4;
    static byte gunnerFireDelay;
    static byte burstType5;
    private static final int angle345 = -265;
    private static final int angle15 = 265;
    private static final int angle285 = -989;
    private static final int angle75 = 989;
    private static final int angleBoundE = 265;
    private static final int angleBoundF = -265;
    static byte[] aimActions;
    static byte blastKnockbackDivisor;
	public static int cameraY;
	public static short jerricanRange;

	private static boolean reloading;

	static byte aimTicksType6;
	static byte attackTicks;
	static byte attackRounds;
	static byte idleAimTicksType30;
	static byte burstType30;
	static byte aimTicksType30;


	static short sightRange;

	private static boolean laserOn;

	private static int[] laserSegment;
    private static int barValue;
    private static final int angle315 = -724;
    private static final int angle45 = 724;
    private static final int sin225 = -724;
    private Sprite jeepHint;
    private int jeepSpeedX;
    private int jeepDriftY;
    private int jeepSpeedY;
    private boolean ended;
    private boolean jeepWrecked;
    private static byte hitCounter;
    private static byte boardingTimer;
    public static short jerricanDamage;
    public static short mineRange;
    public static short mineDamage;
    static byte swingStep;
  /**
   * Boss 最大血量，用于计算 Boss 血条比例。
   */
  public static short bossMaxHp;
  /**
   * 小地图视窗中心的世界坐标。
   */
  private static int minimapCenterX;
  /**
   * 小地图视窗中心的世界坐标。
   */
  private static int minimapCenterY;
  /**
   * 第一条蓄力条的当前值。
   */
  private static short reloadTimer;
  /**
   * 小地图视窗的纵向偏移。
   */
  private static int minimapOffsetY;
  /**
   * 光标贴近地图边缘时置为 4，之后逐帧递减。
   */
  private int moveTimer;
  public static byte mode;
  /**
   * Game Over 选项的当前选中项。
   */
  private byte menuCursor;
  /**
   * 确认界面逐行显示的文本。
   */
  private static String[] menuLines;
  /**
   * 计费菜单的字体。
   */
  private Font largeFont;
   private static Graphics g;
   public static short enterTime;
   static byte key;
   public static byte img;
   public static byte s_index;
   public static short speed;
   public static byte minNum;
   public static byte hitTime;
   private static int unlock;
   private static String[] checkStrings;
   private static byte[] data;
   private int firstTime = 0;
   private int frameDelay;
   private long splashDuration;
   private static long actimeL;
   private static MIDlet midlet;
   private Image logo;
   private byte cnt = 2;
   private final byte[] state = new byte[256];
   private int x;
   private int y;
   private int h0;
   private int h1;
   private int h2;
   private int h3;
   private int h4;
   private long bitCount;
   private int bufferLength;
   private byte[] buffer;
   private int[] words;
   private static int runLevel;
   private static int ballTime = -39796443;
   private static long delay = 1204128796L;
   private static int interval = -2105965903;

   @Override
   public final void initState() {
      Controller.updateInput();
      Controller.paused = false;
      switch (Controller.state) {
         case 0:
            Ending.stop();
            if (map != null) {
               map.release();
            }

            if (Geometry.pending) {
               Geometry.pending = false;
            }

            background = null;
            g = null;
            // The config file is parsed only on the first state-0 entry; later entries keep
            // whatever Config already holds.
            if (!Config.loaded) {
               Config.load("/config1.ini");
               Config.loaded = true;
            }

            Controller.resetInput();
            this.riding = false;
            secImages = null;
            this.jeep = null;
            wreckBlink = 0;
            wreckTicks = 0;
            jeepTicks = 0;
            // Every state-0 entry restarts the jeep countdown at 15 and clears the wreck counters
            // and player, so these values never carry over from the previous level.
            jeepCountdown = 15;
            player = null;
            carriedWeapons = new int[1][11];
            // Row 0 of the carriedWeapons table aliases weaponTable[0] rather than copying it, so
            // the write on the next line is visible through carriedWeapons[0] as well.
            carriedWeapons[0] = weaponTable[0];
            // Column 8 (ammo) of weapon row 0 is reset to column 6 (full ammo) each time the level
            // is entered.
            weaponTable[0][8] = weaponTable[0][6];
            maxAmmo = fullAmmo;
            // -1 means no script has been touched yet; state 7 passes this value to Dialog.start.
            scriptId = -1;
            Controller.init();
            // The tile map, sprite lists and resources are all built from levelIndex (levels 1
            // and 3 get special handling below).
            map = new TileMap(levelIndex);
            spriteManager = new SpriteLists();
            this.loadResources(levelIndex);
            // Must run after the TileMap constructor, because the spawn loop below reads
            // TileMap.entries, and those entries are discarded once the loop ends.
            Geometry.initialize();

            // Spawn every object listed in the level's object table
            for (int i = TileMap.entries.length - 1; i >= 0; i--) {
               if (TileMap.entries[i].name.equals("player")) {
                  // The player is created through spawnPlayerUnit with type 0; if the table has no
                  // "player" entry, player stays null.
                  player = spawnPlayerUnit(0, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
               } else if (TileMap.entries[i].name.equals("jidishadai")) {
                  Sprite sprite = spawnSandbag(46, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  sprite.setAction(TileMap.entries[i].action, 0);
               } else if (TileMap.entries[i].name.equals("shadai")) {
                  Sprite sprite = spawnSandbag(1, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  sprite.setAction(TileMap.entries[i].action, 0);
               } else if (TileMap.entries[i].name.equals("jsq")) {
                  Sprite sprite = spawnMarker(50, TileMap.entries[i].x, TileMap.entries[i].y, (byte)3);
                  sprite.intData = new int[7];
                  // intData slots 3 to 6 hold a box in world coordinates: x and y are the entry
                  // position plus its left/top offsets, and width and height are right-left and
                  // bottom-top. With x=100, left=-20 and right=30, the box starts at 80 and is 50
                  // wide.
                  sprite.intData[3] = TileMap.entries[i].x + TileMap.entries[i].left;
                  sprite.intData[4] = TileMap.entries[i].y + TileMap.entries[i].top;
                  sprite.intData[5] = TileMap.entries[i].right - TileMap.entries[i].left;
                  sprite.intData[6] = TileMap.entries[i].bottom - TileMap.entries[i].top;
                  sprite.setAction(TileMap.entries[i].action, 0);
               } else if (TileMap.entries[i].name.equals("enemy01")) {
                  Sprite sprite = spawnSoldier(4, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  // Bit 0 of the entry flags means facing 1 here; for scenery entries further
                  // down, the same bit sets mirrored instead.
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.facing = 1;
                  }

                  sprite.intData = new int[10];
                  sprite.intData[3] = TileMap.entries[i].x + TileMap.entries[i].left;
                  sprite.intData[4] = TileMap.entries[i].y + TileMap.entries[i].top;
                  sprite.intData[5] = TileMap.entries[i].right - TileMap.entries[i].left;
                  sprite.intData[6] = TileMap.entries[i].bottom - TileMap.entries[i].top;
                  // Slots 7 and 8 keep the spawn position separately from the box in slots 3 to 6.
                  sprite.intData[7] = TileMap.entries[i].x;
                  sprite.intData[8] = TileMap.entries[i].y;
                  sprite.intData[9] = patrolSpeedType4;
                  sprite.setAction(TileMap.entries[i].action, 0);
               } else if (TileMap.entries[i].name.equals("enemy02")) {
                  Sprite sprite = spawnSoldier(5, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  sprite.setAction(TileMap.entries[i].action, 0);
               } else if (TileMap.entries[i].name.equals("enemy03")) {
                  Sprite sprite = spawnSoldier(6, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  sprite.setAction(TileMap.entries[i].action, 0);
               } else if (TileMap.entries[i].name.equals("enemy04")) {
                  spawnSoldier(30, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
               } else if (TileMap.entries[i].name.equals("bossQT")) {
                  Sprite sprite = Sprite.create(56, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  sprite.byteData = new byte[5];
                  sprite.shortData = new short[2];
                  sprite.flagData = new boolean[8];
                  sprite.byteData[0] = bossAttackDelay;
                  sprite.byteData[1] = 0;
                  sprite.byteData[2] = bossTypeB;
                  sprite.byteData[3] = level;
                  sprite.byteData[4] = 0;
                  sprite.shortData[0] = bossHp;
                  sprite.shortData[1] = fireDelay;
                  SpriteLists.add(5, sprite);
                  // Only one boss reference is kept: if the table holds several "bossQT" entries,
                  // the last one processed wins, and the shell pool is rebuilt each time.
                  boss = sprite;
                  sprite.intData = new int[7];
                  sprite.intData[3] = TileMap.entries[i].x + TileMap.entries[i].left;
                  sprite.intData[4] = TileMap.entries[i].y + TileMap.entries[i].top;
                  sprite.intData[5] = TileMap.entries[i].right - TileMap.entries[i].left;
                  sprite.intData[6] = TileMap.entries[i].bottom - TileMap.entries[i].top;
                  // A fixed pool of 12 sprites is allocated hidden and inactive at spawn time, so
                  // that nothing has to be created while the boss fight is running.
                  bossShells = new Sprite[12];

                  for (int slot = 0; slot < bossShells.length; slot++) {
                     bossShells[slot] = spawnBossShell(55, 0, 0, (byte)4);
                     // spawnBossShell must have given each pool sprite a flagData array, or this
                     // write would fail.
                     bossShells[slot].flagData[0] = false;
                     bossShells[slot].visible = false;
                  }
               } else if (TileMap.entries[i].name.equals("jerrican")) {
                  Sprite sprite = spawnMarker(58, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  sprite.byteData = new byte[1];
                  sprite.byteData[0] = 5;
               } else if (TileMap.entries[i].name.equals("huoyan")) {
                  spawnMarker(45, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
               } else if (TileMap.entries[i].name.equals("jipu")) {
                  // The "jipu" sprite is stored in this.jeep and carries a 28-byte data block
                  // seeded from the player's static start values; it is added to list 1, unlike the
                  // other objects.
                  this.jeep = Sprite.create(54, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  this.jeep.setSize(10, 0);
                  this.jeep.byteData = new byte[28];
                  // Slots 21 to 24 of byteData are filled with fixed signed values, and "enemy05"
                  // fills the same four slots with its own values.
                  this.jeep.byteData[21] = -48;
                  this.jeep.byteData[23] = -104;
                  this.jeep.byteData[22] = 47;
                  this.jeep.byteData[24] = 0;
                  this.jeep.byteData[20] = startWeapon;
                  this.jeep.byteData[1] = playerSpeed;
                  this.jeep.byteData[3] = itemB;
                  this.jeep.byteData[5] = playerRunSpeed;
                  this.jeep.shortData = new short[5];
                  this.jeep.shortData[0] = 100;
                  this.jeep.shortData[1] = playerHp;
                  this.jeep.linked = new Sprite[4];
                  this.jeep.flagData = new boolean[8];
                  this.jeep.intData = new int[7];
                  SpriteLists.add(1, this.jeep);
               } else if (TileMap.entries[i].name.equals("kache")) {
                  spawnScenery(52, TileMap.entries[i].x, TileMap.entries[i].y, (byte)3, TileMap.entries[i].action).flagData = new boolean[1];
               } else if (TileMap.entries[i].name.equals("kache3")) {
                  spawnScenery(53, TileMap.entries[i].x, TileMap.entries[i].y, (byte)3, TileMap.entries[i].action).flagData = new boolean[1];
               } else if (TileMap.entries[i].name.equals("deng")) {
                  Sprite sprite = spawnScenery(39, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("za2")) {
                  Sprite sprite = spawnScenery(44, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("cao1")) {
                  Sprite sprite = spawnScenery(8, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("cao2")) {
                  Sprite sprite = spawnScenery(9, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("cao3")) {
                  Sprite sprite = spawnScenery(10, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("chuan")) {
                  Sprite sprite = spawnScenery(11, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("duanqiao")) {
                  Sprite sprite = spawnScenery(12, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }

                  // The comparison is against the whole flags value, not a bit, so altState is set
                  // only when flags is exactly 10. Bit 0 of 10 is 0, so such an entry is never
                  // mirrored.
                  if (TileMap.entries[i].flags == 10) {
                     sprite.altState = true;
                  }
               } else if (TileMap.entries[i].name.equals("fucao")) {
                  Sprite sprite = spawnScenery(13, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("hua")) {
                  Sprite sprite = spawnScenery(15, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("mashengzi")) {
                  Sprite sprite = spawnScenery(16, TileMap.entries[i].x, TileMap.entries[i].y, (byte)4, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("shitou2")) {
                  Sprite sprite = spawnScenery(18, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("shuicao")) {
                  Sprite sprite = spawnScenery(20, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("shuzhuang")) {
                  Sprite sprite = spawnScenery(21, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("tong")) {
                  Sprite sprite = spawnScenery(22, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2, TileMap.entries[i].action);
                  // "tong" sets its action from param, after spawnScenery has already been given
                  // the entry's action.
                  sprite.setAction(TileMap.entries[i].param, 0);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("wenzi")) {
                  Sprite sprite = spawnMarker(23, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  sprite.byteData = new byte[1];
                  sprite.byteData[0] = 80;
                  sprite.flagData = new boolean[1];
               } else if (TileMap.entries[i].name.equals("yu")) {
                  Sprite sprite = spawnScenery(24, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("anbian")) {
                  Sprite sprite = spawnScenery(25, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("shu")) {
                  Sprite sprite = spawnScenery(19, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("guoguan")) {
                  Sprite sprite = spawnScenery(40, TileMap.entries[i].x, TileMap.entries[i].y, (byte)1, TileMap.entries[i].action);
                  sprite.shortData = new short[4];
                  // The four short slots store bottom, left, right, top in that order, which is
                  // not the order used by the intData boxes.
                  sprite.shortData[0] = TileMap.entries[i].bottom;
                  sprite.shortData[1] = TileMap.entries[i].left;
                  sprite.shortData[2] = TileMap.entries[i].right;
                  sprite.shortData[3] = TileMap.entries[i].top;
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("lubiao")) {
                  Sprite sprite = spawnScenery(41, TileMap.entries[i].x, TileMap.entries[i].y, (byte)1, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("jiguang")) {
                  Sprite sprite = spawnMarker(59, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  sprite.setAction(TileMap.entries[i].action, 0);
               } else if (TileMap.entries[i].name.equals("dilei")) {
                  Sprite sprite = spawnMarker(60, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  sprite.visible = false;
                  sprite.byteData = new byte[1];
               } else if (TileMap.entries[i].name.equals("fwq")) {
                  this.server = spawnMarker(63, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  this.server.byteData = new byte[1];
                  this.server.byteData[0] = 50;
               } else if (TileMap.entries[i].name.equals("enemy05")) {
                  Sprite sprite = Sprite.create(42, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  sprite.byteData = new byte[28];
                  sprite.byteData[21] = -11;
                  sprite.byteData[23] = -30;
                  sprite.byteData[22] = 12;
                  sprite.byteData[24] = -9;
                  sprite.intData = new int[9];
                  sprite.intData[3] = TileMap.entries[i].x + TileMap.entries[i].left;
                  sprite.intData[4] = TileMap.entries[i].y + TileMap.entries[i].top;
                  sprite.intData[5] = TileMap.entries[i].right - TileMap.entries[i].left;
                  sprite.intData[6] = TileMap.entries[i].bottom - TileMap.entries[i].top;
                  sprite.intData[7] = speedType42;
                  // Slot 0 starts at 100, the same starting value used in the "jipu" sprite's
                  // shortData[0].
                  sprite.shortData = new short[]{100, hpType42};
                  sprite.flagData = new boolean[8];
                  SpriteLists.add(5, sprite);
               } else if (TileMap.entries[i].name.equals("artillery")) {
                  Sprite sprite = spawnPlayerUnit(67, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  // spawnPlayerUnit must already supply an intData array of at least 7 entries,
                  // since this branch writes into it without allocating one.
                  sprite.intData[3] = TileMap.entries[i].x + TileMap.entries[i].left;
                  sprite.intData[4] = TileMap.entries[i].y + TileMap.entries[i].top;
                  sprite.intData[5] = TileMap.entries[i].right - TileMap.entries[i].left;
                  sprite.intData[6] = TileMap.entries[i].bottom - TileMap.entries[i].top;
               } else if (TileMap.entries[i].name.equals("weaponIcon")) {
                  Sprite sprite = Sprite.create(70, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  sprite.shortData = new short[2];
                  // The typeId switch has a single case, and 70 was just passed to create, so slot
                  // 1 ends up 0 exactly as the fresh array already holds.
                  switch (sprite.typeId) {
                     case 70:
                        sprite.shortData[1] = 0;
                  }

                  SpriteLists.add(2, sprite);
                  sprite.setAction(TileMap.entries[i].action, 0);
               } else if (TileMap.entries[i].name.equals("script")) {
                  Sprite sprite = spawnScenery(72, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
                  sprite.visible = false;
                  sprite.byteData = new byte[1];
                  sprite.intData = new int[7];
                  sprite.intData[3] = TileMap.entries[i].x + TileMap.entries[i].left;
                  sprite.intData[4] = TileMap.entries[i].y + TileMap.entries[i].top;
                  sprite.intData[5] = TileMap.entries[i].right - TileMap.entries[i].left;
                  sprite.intData[6] = TileMap.entries[i].bottom - TileMap.entries[i].top;
                  // The entry's param byte is kept so the hidden script sprite knows which action
                  // to run.
                  sprite.byteData[0] = TileMap.entries[i].param;
               }
            }

            // The object table is dropped once spawning ends; any code reading TileMap.entries
            // after this point sees null.
            TileMap.entries = null;
            // The collector is asked twice to free the level data before the image packs below are
            // loaded.
            System.gc();
            System.gc();
            this.updateHud();
            // Level 1 opens screen 4, which is the story text handled in state 4. When
            // checkEnabled is set, level 3 instead shows purchase screen 9 for item 1 unless that
            // item is unlocked; in every other case menu 1 opens.
            if (levelIndex == 1) {
               Controller.openScreen(4);
            } else if (Geometry.checkEnabled) {
               switch (levelIndex) {
                  case 3:
                     if (!SmsPurchaseScreen.isUnlocked(1)) {
                        SmsPurchaseScreen.selectedItem = 1;
                        Controller.openScreen(9);
                        // The break sits inside the if, so an unlocked item falls through to the
                        // default and opens the menu.
                        break;
                     }
                  default:
                     Controller.openMenu(1);
               }
            } else {
               Controller.openMenu(1);
            }

            // The view size is set only after spawning and menu selection, using the current
            // screen size.
            map.setViewSize(Controller.screenWidth, Controller.screenHeight);
            playMode = 2;
            savedPlayMode = 2;
            if (levelIndex == 1) {
               // The number of images in this pack comes from the pak header, and the array is
               // sized to match.
               short count = Geometry.loadPak("/sec.pak");
               secImages = new Image[count];

               for (int idx = 0; idx < count; idx++) {
                  secImages[idx] = Geometry.loadImage(idx);
               }

               Geometry.closePak();
            }

            Geometry.loadPak("/ui.pak");
            // The counts 21 and 19 are fixed rather than read from loadPak, so ui.pak and hp.pak
            // must each hold at least that many images.
            uiImages = new Image[21];

            for (int idx = 0; idx < 21; idx++) {
               uiImages[idx] = Geometry.loadImage(idx);
            }

            Geometry.closePak();
            Geometry.loadPak("/hp.pak");
            hpImages = new Image[19];

            for (int idx = 0; idx < 19; idx++) {
               hpImages[idx] = Geometry.loadImage(idx);
            }

            Geometry.closePak();
            break;
         case 1:
            // Music is started only if none is playing: track 5 for level 0, track 1 below level
            // 8, track 2 otherwise. If something is already playing, execution falls through to
            // the shared break.
            if (!Ending.isPlaying()) {
               if (levelIndex == 0) {
                  Ending.play(5);
               } else if (levelIndex < 8) {
                  Ending.play(1);
               } else {
                  Ending.play(2);
               }
               break;
            }
         case 3:
         case 5:
         case 10:
            break;
         case 2:
            this.frameCount = 0;
            Sprite.loadDefinition("/sprite/jixuyouxi.bin", 65);
            short continueCount = Geometry.loadPak("/sprite/jixuyouxi.pak");
            Controller.images[65] = new Image[continueCount];

            for (int idx = 0; idx < continueCount; idx++) {
               Controller.images[65][idx] = Geometry.loadImage(idx);
            }

            Geometry.closePak();
            Sprite.loadDefinition("/sprite/nums.bin", 66);
            short numberCount = Geometry.loadPak("/sprite/nums.pak");
            Controller.images[66] = new Image[numberCount];

            for (int idx = 0; idx < numberCount; idx++) {
               Controller.images[66][idx] = Geometry.loadImage(idx);
            }

            Geometry.closePak();
            this.continueTitle = Sprite.create(
               65,
               (Controller.screenWidth >> 1) + TileMap.cameraX,
               Controller.screenHeight
                  - 50
                  + TileMap.cameraY,
               (byte)2
            );
            this.continueDigit = Sprite.create(
               66,
               (Controller.screenWidth >> 1) + TileMap.cameraX,
               (Controller.screenHeight >> 1)
                  + TileMap.cameraY,
               (byte)2
            );
            break;
         case 4:
            this.textTicks = 0;
            // Characters per line are the screen width divided by the width of one CJK glyph,
            // minus 1 for a margin. With width 240 and a 12-pixel glyph, that gives 19.
            this.lineWidth = Controller.screenWidth / this.font.charWidth('\u6d4b') - 1;
            this.messages = Geometry.split(Geometry.readText("/story.pak", 0), '\n');
            Ending.stop();
            Ending.play(7);
            break;
         case 6:
            // The previous UI is released before the dialog images are loaded.
            this.disposeUi();
            this.talkLine = 0;
            Geometry.loadPak("/talk.pak");
            this.talkFrame = new Hud();

            for (int idx = 0; idx <= 1; idx++) {
               this.talkFrame.addImage(Geometry.loadImage(idx));
            }

            Geometry.closePak();
            Geometry.loadPak("/photo.pak");
            this.portraits = new Hud();

            for (int idx = 0; idx < 2; idx++) {
               this.portraits.addImage(Geometry.loadImage(idx));
            }

            Geometry.closePak();
            this.dialogBox = new MessagePanel(
               1, Tickable.SCREEN_WIDTH - (this.talkFrame.images[0].getWidth() << 1), 100 - this.talkFrame.heightOf(0), -1, -65536, 0, 0
            );
            this.dialogBox.offset = 0;
            break;
         case 7:
            // The cutScenePending flag makes sure the dialog is created and started only once,
            // however many times state 7 is entered. Nothing in this method resets the flag.
            if (!cutScenePending) {
               this.dialog = new Dialog(map, this);
               Dialog.start(scriptId);
               cutScenePending = true;
            }
            break;
         case 8:
            this.textTicks = 0;
            this.lineWidth = Controller.screenWidth / this.font.charWidth('\u6d4b') - 1;
            this.messages = Geometry.split(Geometry.readText("/end.pak", 0), '\n');
            Ending.stop();
            Ending.play(7);
            break;
         case 9:
            // menu must have been assigned before state 9 is entered; this method never assigns
            // it.
            this.menu.show();
            break;
         case 11:
            Geometry.loadPak("/gameover.pak");
            this.gameOverImage = Geometry.loadImage(0);
            Geometry.closePak();
      }
   }

    /**
     * Paints the sprites of the current dialog.
     */
    private void paintDialogSprites(Graphics graphics) {
        if (dialog == null) {
            return;
        }
        for (int index = 0; index < dialog.sprites.length; index++) {
            if (dialog.sprites[index] != null) {
                dialog.sprites[index].paint(graphics);
            }
        }
    }

    /**
     * Ticks the sprites of the current dialog according to their kind and
     * action, dropping finished ones.
     */
    private void updateDialogSprites() {
        if (dialog == null) {
            return;
        }
        for (int index = 0; index < dialog.sprites.length; index++) {
            if (dialog.sprites[index] != null) {
                switch (dialog.sprites[index].typeId) {
                    case 7: // move right 4/tick, drop past the right screen edge
                        dialog.sprites[index].advance();
                        dialog.sprites[index].posX += 4;
                        if (dialog.sprites[index].posX > TileMap.cameraX + TileMap.viewWidth
                                + 10) {
                            // Clearing the slot here means a sprite that has left the screen is
                            // not painted or ticked again; paintDialogSprites skips null slots.
                            dialog.sprites[index] = null;
                        }
                        break;
                    case 0:
                        switch (dialog.sprites[index].action) {
                            case 8: // animate
                                dialog.sprites[index].advance();
                                break;
                            case 9: // animate and move up 6/tick
                                dialog.sprites[index].advance();
                                dialog.sprites[index].posY -= 6;
                                break;
                            // Frame 0 spawns the effect over sprite 1 and sets sprite 1 to action
                            // 32. This relies on sprite 1 being present in the dialog; if slot 1
                            // is null the access throws.
                            case 11: // spawn an effect over sprite 1, start the ending when done
                                if (dialog.sprites[index].frame == 0) {
                                    dialog.addSprite(5, 1,
                                            dialog.sprites[1].posX,
                                            dialog.sprites[1].posY - 10,
                                            (byte) 2, 0);
                                    dialog.sprites[1].setAction(32, 0);
                                }
                                // The offscreen buffer is created only once, on the first
                                // completion, and reused after that; Geometry.finished is set
                                // before the ending starts.
                                if (dialog.sprites[index].animateOnce()) {
                                    Geometry.finished = true;
                                    if (background == null) {
                                        background = Image.createImage(
                                                Controller.screenWidth,
                                                Controller.screenHeight);
                                        g = background.getGraphics();
                                    }
                                    Ending.start();
                                }
                                break;
                            case 14: // rise at a per-frame speed
                                switch (dialog.sprites[index].frame) {
                                    case 0:
                                        dialog.sprites[index].posY -= 2;
                                        break;
                                    case 1:
                                        dialog.sprites[index].posY -= 10;
                                        break;
                                    case 2:
                                        dialog.sprites[index].posY -= 5;
                                        break;
                                    case 3:
                                        dialog.sprites[index].posY -= 3;
                                        break;
                                }
                                if (dialog.sprites[index].animateOnce()) {
                                    // After the rise ends the sprite switches to action 11, and
                                    // the player's target becomes dialog sprite 1, so the player
                                    // follows sprite 1 from then on.
                                    dialog.sprites[index].setAction(11, 0);
                                    player.target = dialog.sprites[1];
                                }
                                break;
                            case 17: // move right 6/tick until past 211
                                if (dialog.sprites[index].posX > 211) {
                                    dialog.sprites[index].setAction(9, 0);
                                } else {
                                    dialog.sprites[index].advance();
                                    dialog.sprites[index].posX += 6;
                                }
                                break;
                            case 18: // move right 2/tick until 22, then frame 1
                                if (dialog.sprites[index].posX < 22) {
                                    dialog.sprites[index].advance();
                                    dialog.sprites[index].posX += 2;
                                } else {
                                    dialog.sprites[index].frame = 1;
                                }
                                break;
                            case 21: // slide right until done, switch to rise action
                                dialog.sprites[index].posX += 15;
                                if (dialog.sprites[index].animateOnce()) {
                                    dialog.sprites[index].setAction(14, 0);
                                }
                                break;
                        }
                        break;
                    case 64:
                        if (dialog.sprites[index].animateOnce()) {
                            dialog.sprites[index] = null;
                        }
                        break;
                    case 4:
                        switch (dialog.sprites[index].action) {
                            // For actions 28 and 32 animateOnce is called only for its side effect
                            // of stepping the animation; the result is ignored, so these sprites
                            // are never removed here.
                            case 28:
                                dialog.sprites[index].animateOnce();
                                break;
                            case 32:
                                dialog.sprites[index].animateOnce();
                                break;
                            case 40:
                            case 41:
                            case 43:
                                dialog.sprites[index].advance();
                                break;
                        }
                        break;
                    case 27: // drop when done
                        if (dialog.sprites[index].animateOnce()) {
                            dialog.sprites[index] = null;
                        }
                        break;
                    case 28: // drop when done
                        if (dialog.sprites[index].animateOnce()) {
                            dialog.sprites[index] = null;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Shakes the view horizontally.
     */
    public static void shakeView(int amplitude, int duration) {
        map.shake(false, true, amplitude, duration, true);
    }

    /**
     * Returns true if the sprite lies within the view rectangle, padded by
     * 10 on the left and top and by 40 at the bottom.
     */
    private static boolean isOnScreen(Sprite p) {
        // The view rectangle is extended 10 to the left and top, so a sprite up to 10 past the
        // top-left edge still counts as on screen; width and height are only grown by 10 and 50.
        return Collision.containsPoint(p.posX, p.posY, TileMap.cameraX - 10,
                TileMap.cameraY - 10, TileMap.viewWidth + 10, TileMap.viewHeight + 50);
    }

    public static final boolean isInRange(Sprite s, int leftPad, int topPad, int rightPad, int bottomPad) {
        return Collision.containsPoint(s.posX, s.posY,
                TileMap.cameraX - leftPad, TileMap.cameraY - topPad,
                TileMap.viewWidth + rightPad, TileMap.viewHeight + bottomPad);
    }

    /**
     * Spawns a sprite into list 0 with shortData[0] = 70.
     */
    private static Sprite spawnSandbag(int typeId, int posX, int posY, byte layer) {
        Sprite p = Sprite.create(typeId, posX, posY, (byte) 2);
        p.shortData = new short[5];
        p.shortData[0] = 70;
        SpriteLists.add(0, p);
        return p;
    }

    /**
     * Spawns a sprite into list 7.
     */
    private static Sprite spawnMarker(int typeId, int posX, int posY, byte layer) {
        Sprite c = Sprite.create(typeId, posX, posY, layer);
        SpriteLists.add(7, c);
        return c;
    }

    /**
     * Spawns a kind-33 sprite into list 4 with a single data byte of 5.
     */
    private static Sprite spawnFlame(int x, int y, byte layer) {
        Sprite s = new Sprite(33, x, y, (byte) 3);
        s.byteData = new byte[1];
        s.byteData[0] = 5; // weapon row 5
        SpriteLists.add(4, s);
        return s;
    }

    /**
     * Spawns a player shot at (posX, posY) travelling in the player's facing
     * direction, with the speed of the player's current weapon.
     */
    private static Sprite spawnPlayerShot(int typeId, int posX, int posY, byte layer,
            int angle) {
        Sprite p = Sprite.create(3, posX, posY, layer);
        p.intData = new int[5];
        p.intData[0] = posX;
        p.intData[1] = posY;
        p.intData[2] = MathUtil.cosOf(MathUtil.toFixed(angle));
        p.intData[3] = MathUtil.sinOf(MathUtil.toFixed(angle));
        // player.byteData[20] is the current weapon index; it must be a valid row of weaponTable or
        // the lookup throws. Column 1 of that row is the shot speed.
        byte weapon = player.byteData[20];
        int weaponSpeed = weaponTable[weapon][1];

        // Action and velocity follow the player's facing.
        switch (player.facing) {
            case 0:
                p.setAction(3, 0);
                p.velX = weaponSpeed;
                break; // right
            case 1:
                p.setAction(2, 0);
                p.velX = -weaponSpeed;
                break; // left
            case 2:
                p.setAction(0, 0);
                p.velY = -weaponSpeed;
                break; // up
            case 3:
                p.setAction(1, 0);
                p.velY = weaponSpeed;
                break; // down
        }

        p.shortData = new short[5];
        p.shortData[0] = 100;
        p.byteData = new byte[1];
        // The shot stores the weapon index it was fired with, so a later weapon switch does not
        // change a shot already in flight.
        p.byteData[0] = weapon;
        SpriteLists.add(4, p);
        return p;
    }

    /**
     * Spawns a shot linked to the given sprite when that sprite has a target
     * to aim at. Its shortData[0] is 50, or 100 when a list-0 sprite lies on the
     * line from the shot to the target.
     */
    private static void spawnEnemyShot(Sprite shooter, int typeId, int posX, int posY, byte layer,
            int angle) {
        Sprite target = shooter.target;
        Sprite shot = null;

        if (target != null) {
            shot = Sprite.create(7, posX, posY, (byte) 3);

            shot.intData = new int[5];
            shot.intData[0] = posX;
            shot.intData[1] = posY;
            shot.intData[2] = MathUtil.cosOf(MathUtil.toFixed(angle));
            shot.intData[3] = MathUtil.sinOf(MathUtil.toFixed(angle));

            shot.linked = new Sprite[1];
            shot.linked[0] = shooter;
            SpriteLists.add(6, shot);
        }

        // shot is non-null only when target was non-null, so with no target to aim at this method
        // spawns nothing and adds nothing to list 6.
        if (shot != null) {
            shot.shortData = new short[5];
            shot.shortData[0] = 50;

            if (target != null) {
                // Test each list-0 sprite against the line from this shot
                // to a point above the target.

                int ex = shot.posX;
                int ey = shot.posY;
                // The target point sits 25 above the target's position, so the line runs from the
                // shot to a point above the target's position rather than to its base.
                int tx = target.posX;
                int ty = target.posY - 25;
                // Lists are walked from the last index down; the first list-0 sprite that overlaps
                // the line sets shortData[0] to 100 and ends the search, so later entries are never
                // tested.
                for (int i = SpriteLists.lists[0].length; --i >= 0;) {
                    Sprite cover = SpriteLists.lists[0][i];
                    if (Collision.intersectsLine(cover.posX + cover.boxX(1),
                            cover.posY + cover.boxY(1),
                            cover.boxWidth(1), cover.boxHeight(1),
                            ex, ey, tx, ty)) {
                        shot.shortData[0] = 100;
                        break;
                    }
                }
            }
        }
    }

    private static Sprite spawnSoldier(int typeId, int posX, int posY, byte layer) {
        Sprite soldier = Sprite.create(typeId, posX, posY, (byte) 2);
        soldier.setSize(10, 0);

        // byteData[21..24] hold offsets, and byteData[20] is set per kind below; kinds other than
        // 4, 5, 6 and 30 keep shortData[1] at 0.
        soldier.byteData = new byte[28];
        soldier.byteData[21] = -11;
        soldier.byteData[23] = -30;
        soldier.byteData[22] = 12;
        soldier.byteData[24] = -9;
        soldier.byteData[8] = 0;

        soldier.shortData = new short[5];
        soldier.shortData[0] = 100;
        switch (soldier.typeId) {
            case 4:
                soldier.shortData[1] = hpType4;
                soldier.byteData[20] = 0;
                break;
            case 5:
                soldier.byteData[20] = 0;
                soldier.shortData[1] = hpType5;
                soldier.byteData[5] = runSpeedType5;
                soldier.byteData[1] = speedType5;
                break;
            case 6:
                soldier.byteData[20] = 0;
                soldier.shortData[1] = hpType6;
                soldier.byteData[1] = speedType6;
                break;
            case 30:
                soldier.byteData[20] = 0;
                soldier.shortData[1] = hpType30;
                break;
        }

        soldier.linked = new Sprite[4];
        soldier.flagData = new boolean[8];
        soldier.intData = new int[7];

        SpriteLists.add(5, soldier);
        return soldier;
    }

    /**
     * Spawns a kind-55 sprite with one flag into list 9.
     */
    private static Sprite spawnBossShell(int typeId, int posX, int posY, byte layer) {
        Sprite p = Sprite.create(55, posX, posY, (byte) 4);
        p.flagData = new boolean[1];
        SpriteLists.add(9, p);
        return p;
    }

    /**
     * Spawns a sprite into list 3, seeding its byteData and shortData from the
     * static spawn settings.
     */
    private static Sprite spawnPlayerUnit(int typeId, int posX, int posY, byte layer) {
        Sprite sprite = Sprite.create(typeId, posX, posY, (byte) 2);
        sprite.setSize(20, 35);

        sprite.byteData = new byte[28];
        sprite.byteData[21] = -13;
        sprite.byteData[23] = -30;
        sprite.byteData[22] = 12;
        sprite.byteData[24] = -9;
        sprite.facing = 3;

        // byteData and shortData[1] are copied from the static spawn settings at spawn time, so
        // later changes to those statics do not affect sprites already spawned.
        sprite.byteData[20] = startWeapon;
        sprite.byteData[1] = playerSpeed;
        sprite.byteData[3] = itemB;
        sprite.byteData[5] = playerRunSpeed;

        sprite.shortData = new short[5];
        sprite.shortData[0] = 100;
        sprite.shortData[1] = playerHp;

        sprite.linked = new Sprite[4];
        sprite.flagData = new boolean[8];
        sprite.intData = new int[7];

        SpriteLists.add(3, sprite);
        return sprite;
    }

    /**
     * Spawns and registers a scenery object, then selects
     * a visual action.
     */
    private static Sprite spawnScenery(int typeId, int posX, int posY, byte layer, byte action) {
        Sprite p = Sprite.create(typeId, posX, posY, layer);
        SpriteLists.add(1, p);
        p.setAction(action, 0);
        return p;
    }

    /**
     * Spawns a sprite into list 9.
     */
    private static Sprite spawnEffect(int typeId, int posX, int posY, byte layer) {
        Sprite p = Sprite.create(typeId, posX, posY, layer);
        SpriteLists.add(9, p);
        return p;
    }

    /**
     * Spawns a kind-31 sprite into list 6.
     */
    private static Sprite spawnGrenade(int typeId, int posX, int posY, byte layer) {
        Sprite p = Sprite.create(31, posX, posY, (byte) 3);
        SpriteLists.add(6, p);
        return p;
    }

    /**
     * Key-hold query. Returns 1 for mask 4100, 2 for 8448, 3 for 16400 and
     * 4 for 32832 when that key is held; 0 otherwise.
     */
    private static int keyToDirection(int keyMask) {
        switch (keyMask) {
            case 4100:
                if (Controller.isKeyHeld(keyMask))
                    return 1;
                break;
            case 8448:
                if (Controller.isKeyHeld(keyMask))
                    return 2;
                break;
            case 16400:
                if (Controller.isKeyHeld(keyMask))
                    return 3;
                break;
            case 32832:
                if (Controller.isKeyHeld(keyMask))
                    return 4;
                break;
        }
        return 0;
    }

    /**
     * Uses one charge of weapon 4. If charges remain, applies the zoom and
     * marks every visible soldier (kinds 4, 5, 6, 30) that is still alive,
     * spawning a marker above those not yet marked.
     */
    private void markEnemies() {
        // The charge count in weaponTable[4][9] is decremented before the test, so it is used up
        // even when the call then returns; at 0 it drops to -1 and nothing happens, and every
        // later call pushes it further below zero.
        if (--weaponTable[4][9] < 0)
            return;

        map.setZoom(cameraZoom);
        for (int i = SpriteLists.lists[5].length; --i >= 0;) {
            Sprite soldier = SpriteLists.lists[5][i];
            switch (soldier.typeId) {
                case 4:
                case 5:
                case 6:
                case 30:
                    // Only on-screen soldiers with shortData[1] at or above zero are marked;
                    // shortData[4] equal to 0 means no marker has been spawned yet, so setting it
                    // to markTicks afterwards keeps later calls from spawning a second one. If
                    // markTicks is 0, a marker is spawned on every call.
                    if (isOnScreen(soldier) && soldier.shortData[1] >= 0) {
                        if (soldier.shortData[4] == 0) {
                            Sprite mark = spawnEffect(36, soldier.posX, soldier.posY - 50, (byte) 4);
                            mark.target = soldier;
                        }
                        // Marking overwrites shortData[4]; hitAlongLaser resets it to 0 on a hit,
                        // so a soldier that is hit gets a fresh marker the next time this runs.
                        soldier.shortData[4] = markTicks;
                    }
                    break;
            }
        }
    }

    /**
     * Toggles the minimap. When bit 1 of the play mode is set,
     * restores the saved play mode; otherwise saves it, sets mode 1 and
     * centres the cursor in the view.
     */
    private void toggleMinimap() {
        // When playMode bit 1 is set, the previous state is restored from savedPlayMode and the
        // slot is reset to 1. Otherwise playMode is saved, set to 1, and the cursor is centred in
        // the view. Repeated calls alternate between the two branches.
        if (Geometry.hasFlag(playMode, 1)) {
            player.hold = true;
            playMode = savedPlayMode;
            savedPlayMode = 1;
        } else {
            player.hold = false;
            savedPlayMode = playMode;
            playMode = 1;
            cursorX = TileMap.cameraX + TileMap.viewWidth / 2;
            cursorY = TileMap.cameraY + TileMap.viewHeight / 2;
        }
    }

    /**
     * Fires a kind-43 bullet, with the player as its target, from a point in
     * front of the player, using one charge of weapon 3.
     */
    private static void fireBullet() {
        int x = 0, y = 0;

        Sprite p = new Sprite(43, x, y, (byte) 3);
        // A charge of weapon 3 is taken with no check, so weaponTable[3][9] can go below zero; any
        // check on remaining charges must happen before this is called.
        --weaponTable[3][9];

        // one-byte data slot
        p.byteData = new byte[1];

        SpriteLists.add(9, p);

        p.target = player;

        switch (player.facing) {
            case 0: // right
                x = player.posX + 25;
                y = player.posY - 25;
                p.setPosition(x, y);
                p.setAction(3, 0);
                break;
            case 1: // left
                x = player.posX - 25;
                y = player.posY - 25;
                p.setPosition(x, y);
                p.setAction(2, 0);
                break;
            case 2: // up
                x = player.posX - 5;
                y = player.posY - 45;
                p.setPosition(x, y);
                p.setAction(0, 0);
                break;
            case 3: // down
                x = player.posX - 3;
                y = player.posY - 12;
                p.setPosition(x, y);
                p.setAction(1, 0);
                break;
        }

        // The play mode is saved and replaced with 4 only when bit 8 is not already set, so an
        // earlier saved value is not overwritten.
        if (!Geometry.hasFlag(playMode, 8)) {
            savedPlayMode = playMode;
            playMode = 4;
        }

        // boss is overwritten with this bullet on every call.
        boss = p;
    }

    /**
     * Fires a kind-37 sprite from a point in front of the player, using one
     * charge of weapon 5.
     */
    private static void fireSpecial() {
        int x = 0, y = 0;
        Sprite s = new Sprite(37, x, y, (byte) 3);
        --weaponTable[5][9];

        SpriteLists.add(9, s);

        // For facing 0 the switch breaks, but the other cases return; both reach the end of the
        // method, so the result is the same.
        switch (player.facing) {
            case 0:
                x = player.posX + 25;
                y = player.posY - 25;
                s.setPosition(x, y);
                s.setAction(3, 0);
                break;
            case 1:
                x = player.posX - 25;
                y = player.posY - 25;
                s.setPosition(x, y);
                s.setAction(2, 0);
                return;
            case 2:
                x = player.posX - 5;
                y = player.posY - 45;
                s.setPosition(x, y);
                s.setAction(0, 0);
                return;
            case 3:
                x = player.posX - 3;
                y = player.posY - 12;
                s.setPosition(x, y);
                s.setAction(1, 0);
                return;
        }
    }

    /**
     * Switches the player's weapon while key 1024 is held.
     */
    private static void cycleWeapon() {
        if (Controller.isKeyHeld(1024)) {
            // carriedWeapons holds the weapons carried: row 0 the first, row 1 the one picked up.
            // '*' goes from row 0 to the picked-up weapon's row (its column 10) and back to 0.
            if (++player.byteData[20] >= carriedWeapons.length) {
                player.byteData[20] = 0;
            } else {
                player.byteData[20] = (byte) carriedWeapons[1][10];
            }
        }
    }

    /**
     * Spawns a kind-69 shot into list 4; the variant 1-5 selects its action
     * and velocity.
     */
    private static Sprite spawnArtilleryShell(int typeId, int posX, int posY, byte layer, int angle,
            int variant) {
        Sprite s = Sprite.create(69, posX, posY, (byte) 3);
        s.intData = new int[5];
        s.intData[0] = posX;
        s.intData[1] = posY;
        s.intData[2] = MathUtil.cosOf(MathUtil.toFixed(angle));
        s.intData[3] = MathUtil.sinOf(MathUtil.toFixed(angle));

        byte weapon = player.byteData[20];

        // A variant outside 1-5 leaves the default action and zero velocity, while the shot is
        // still added to list 4.
        switch (variant) {
            case 1:
                s.setAction(0x04, 0);
                s.velX = 10;
                s.velY = 10;
                break;
            case 2:
                s.setAction(0x03, 0);
                s.velX = 5;
                s.velY = 10;
                break;
            case 3:
                s.setAction(0x02, 0);
                s.velY = -10;
                break;
            case 4:
                s.setAction(0x01, 0);
                s.velX = -5;
                s.velY = -10;
                break;
            case 5:
                s.setAction(0x00, 0);
                s.velX = -10;
                s.velY = -10;
                break;
        }

        s.shortData = new short[5];
        s.shortData[0] = 100;

        s.byteData = new byte[1];
        s.byteData[0] = weapon;

        SpriteLists.add(4, s);
        return s;
    }

    /**
     * Returns the fixed-point divisor for the sprite's kind, or 1 for other
     * kinds.
     */
    private static int knockbackDivisorOf(Sprite sprite) {
        switch (sprite.typeId) {
            case 0x04:
                return MathUtil.toFixed(knockbackDivisorType4);
            case 0x05:
                return MathUtil.toFixed(knockbackDivisorType5);
            case 0x06:
                return MathUtil.toFixed(knockbackDivisorType6);
            case 0x1E:
                return MathUtil.toFixed(knockbackDivisorType30);
            default:
                return 1;
        }
    }

    /**
     * Finds the first sprite in lists 5 and 7 crossed by the given line,
     * damages it and returns the hit point relative to the view, or null if
     * nothing is hit. Soldiers are also knocked back away from the player.
     */
    private int[] hitAlongLaser(int[] segment) {
        int x1 = segment[0], y1 = segment[1], x2 = segment[2], y2 = segment[3];

        for (int i = SpriteLists.lists[5].length; --i >= 0;) {
            Sprite c = SpriteLists.lists[5][i];
            int tx = c.posX + c.boxX(1);
            int ty = c.posY + c.boxY(1);
            int tw = c.boxWidth(1);
            int th = c.boxHeight(1);
            switch (c.typeId) {
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x1E:
                    if (c.shortData[1] >= 0 && Collision.intersectsLine(tx, ty, tw, th, x1, y1, x2, y2)) {
                        int hitX, hitY;
                        // x1 equal to x2 marks a vertical line: the hit point takes the line's x
                        // and the middle of the target's height, inset 10 at each end. Otherwise
                        // it takes the middle of the target's width, inset 5 at each end, and the
                        // line's y.
                        if (x1 == x2) {
                            hitX = x1;
                            hitY = Geometry.midOf(ty + 10, ty + th - 10);
                        } else {
                            hitX = Geometry.midOf(tx + 5, tx + tw - 5);
                            hitY = y1;
                        }
                        // Only one laser mark exists at a time; it is spawned on a hit while
                        // laserMark is null, which updatePlay sets again when the effect ends.
                        if (laserMark == null) {
                            laserMark = spawnEffect(35, c.posX, c.posY - c.boxHeight(1) / 2,
                                    (byte) 4);
                        }
                        int damage = weaponTable[4][2];
                        c.shortData[1] -= damage;
                        c.byteData[17] = 0x00;
                        setHurtAction(c);
                        // Knock-back direction: from the player towards the sprite.
                        int dx = c.posX - player.posX;
                        int dy = (c.posY - 20) - (player.posY - 20);
                        // distanceSquared is the squared distance, so the normalisation passes it
                        // through toFixed and sqrtFixed before scaling. If the sprite sits exactly
                        // at the player, dx, dy and distanceSquared are all 0.
                        int distanceSquared = (dx * dx) + (dy * dy);
                        int nx = MathUtil.divFixed(MathUtil.toFixed(dx),
                                MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                        int ny = MathUtil.divFixed(MathUtil.toFixed(dy),
                                MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                        c.intData[0] = nx;
                        c.intData[1] = ny;
                        // The push grows with the damage and is divided by the kind's knock-back
                        // divisor; the results are stored as bytes, so large values wrap.
                        int damageFp = MathUtil.toFixed(damage);
                        int pushX = MathUtil.mulFixed(damageFp, c.intData[0]);
                        int pushY = MathUtil.mulFixed(damageFp, c.intData[1]);
                        int divisor = knockbackDivisorOf(c);
                        int stepX = MathUtil.divFixed(pushX, divisor);
                        int stepY = MathUtil.divFixed(pushY, divisor);
                        c.byteData[18] = (byte) MathUtil.fromFixed(stepX);
                        c.byteData[19] = (byte) MathUtil.fromFixed(stepY);
                        // Writes intData[2] and byteData[17..19]; spawnSoldier allocates intData of
                        // size 7 and byteData of size 28, which is enough room for these indices.
                        c.intData[2] = 1000;
                        c.shortData[4] = 0;
                        // The returned point is relative to the view origin, not map coordinates.
                        return new int[] { hitX - TileMap.cameraX, hitY - TileMap.cameraY };
                    }
                    break;
                case 0x2A:
                    if (Collision.intersectsLine(tx, ty, tw, th, x1, y1, x2, y2)) {
                        int hitX, hitY;
                        if (x1 == x2) {
                            hitX = x1;
                            hitY = Geometry.midOf(ty + 10, ty + th - 10);
                        } else {
                            hitX = Geometry.midOf(tx + 5, tx + tw - 5);
                            hitY = y1;
                        }
                        if (laserMark == null) {
                            laserMark = spawnEffect(35, c.posX, c.posY - c.boxHeight(1) / 2,
                                    (byte) 4);
                        }
                        int damage = weaponTable[4][2];
                        c.shortData[1] -= damage;
                        return new int[] { hitX - TileMap.cameraX, hitY - TileMap.cameraY };
                    }
                    break;
                case 0x38:
                    if (Collision.intersectsLine(tx, ty, tw, th, x1, y1, x2, y2)) {
                        int hitX, hitY;
                        if (x1 == x2) {
                            hitX = x1;
                            hitY = Geometry.midOf(ty + 10, ty + th - 10);
                        } else {
                            hitX = Geometry.midOf(tx + 5, tx + tw - 5);
                            hitY = y1;
                        }
                        // A kind-0x38 sprite is damaged only while byteData[1] is 0 or less; the hit
                        // then sets byteData[1] to bossHitLock, which blocks further damage until
                        // something lowers it again. The line still counts as hitting it either
                        // way.
                        if (c.byteData[1] <= 0) {
                            int damage = weaponTable[4][2];
                            c.shortData[0] -= damage;
                            c.byteData[1] = bossHitLock;
                        }
                        return new int[] { hitX - TileMap.cameraX, hitY - TileMap.cameraY };
                    }
                    break;
            }
        }

        // List 7 is checked only if nothing in list 5 was hit. Kinds other than 58 and 63 overlap
        // the line but are neither damaged nor returned, so the search continues past them.
        for (int i = SpriteLists.lists[7].length; --i >= 0;) {
            Sprite c = SpriteLists.lists[7][i];
            int tx = c.posX + c.boxX(1);
            int ty = c.posY + c.boxY(1);
            int tw = c.boxWidth(1);
            int th = c.boxHeight(1);
            if (Collision.intersectsLine(tx, ty, tw, th, x1, y1, x2, y2)) {
                int hitX, hitY;
                if (x1 == x2) {
                    hitX = x1;
                    hitY = Geometry.midOf(ty + 10, ty + th - 10);
                } else {
                    hitX = Geometry.midOf(tx + 5, tx + tw - 5);
                    hitY = y1;
                }
                switch (c.typeId) {
                    case 58:
                    case 63:
                        // Damage is subtracted from a byte, so a large weaponTable[4][2] can wrap
                        // byteData[0].
                        c.byteData[0] -= weaponTable[4][2];
                        if (laserMark == null) {
                            laserMark = spawnEffect(35, c.posX, c.posY - c.boxHeight(1) / 2,
                                    (byte) 4);
                        }
                        return new int[] { hitX - TileMap.cameraX, hitY - TileMap.cameraY };
                }
            }
        }
        return null;
    }

    /**
     * Runs one frame for one sprite. Kind 56 gets its own scripted logic. Every other kind gets
     * shared death handling, then kind-specific behaviour, then collision checks, and finally its
     * tile-map position is refreshed. Fields are read from player and the sprite lists, so both
     * must be set up before the first call.
     */
    private final void updateEntity(Sprite sprite) {
        if (sprite.typeId == 56) {
            // Kind 56 does nothing while off screen, not even arming its trigger area.
            if (!isOnScreen(sprite))
                return;
            // The first on-screen kind-56 sprite is remembered in boss and never replaced later,
            // even after it is removed.
            if (boss == null)
                boss = sprite;
            // the boss only acts while the boss-fight bit is set; until then it waits for the
            // player to enter its area
            if (Geometry.hasFlag(playMode, 8)) {
                // byteData[1] (hit lock) counts down each frame. While it is positive, visible is
                // cleared one frame in four (frameCounter & 3 == 0). At zero the timer is pinned to
                // 0 and visible stays true from then on.
                sprite.byteData[1]--;
                if (sprite.byteData[1] <= 0) {
                    sprite.byteData[1] = 0;
                    sprite.visible = true;
                } else if ((Geometry.frameCounter & 3) == 0)
                    sprite.visible = false;
                else
                    sprite.visible = true;
                if (Geometry.hasFlag(playMode, 8)) {
                    switch (sprite.action) {
                    case 0:
                        // A negative shortData[0] (boss HP) sends the boss to state 4 with
                        // bossAttackDelay frames on its countdown. That state drives the exit
                        // sequence below.
                        if (sprite.shortData[0] < 0) {
                            sprite.byteData[4] = bossAttackDelay;
                            sprite.setAction(4, 0);
                            break;
                        }
                        // Idle countdown. When it drops below zero, an attack is picked at random:
                        // values below 30 give state 1, values below 60 give state 2, and the rest
                        // give state 3. The timer is zeroed here and reloaded with bossAttackDelay
                        // when the chosen attack ends.
                        sprite.byteData[4]--;
                        if (sprite.byteData[4] < 0) {
                            int randomValue = Geometry.randomRange(0, 100);
                            if (randomValue < 30)
                                sprite.setAction(1, 0);
                            else if (randomValue < 60)
                                sprite.setAction(2, 0);
                            else
                                sprite.setAction(3, 0);
                            sprite.byteData[4] = 0;
                        }
                        break;
                    case 1:
                        // Each attack state waits for its animation (animateOnce) before acting,
                        // then reloads the bossAttackDelay countdown and returns to state 0.
                        if (sprite.animateOnce()) {
                            // Drops a kind-57 sprite at the player's current position into list 9,
                            // on layer 2.
                            SpriteLists.add(9, Sprite.create(57, player.posX, player.posY, (byte) 2));
                            sprite.byteData[4] = bossAttackDelay;
                            sprite.setAction(0, 0);
                        }
                        break;
                    case 2:
                        if (sprite.animateOnce()) {
                            // Reactivates every sprite in bossShells at one point offset from the
                            // boss: 31 left plus a random shift of up to 20 each way, and 74 up.
                            // bossShells must therefore be non-null, and each entry must be
                            // non-null.
                            shellBurst = true;
                            int x = sprite.posX - 31 + Geometry.randomRange(-20, 20);
                            for (int j = 0; j < bossShells.length; j++) {
                                bossShells[j].posX = x;
                                bossShells[j].posY = sprite.posY - 74;
                                bossShells[j].setAction(1, 0);
                                bossShells[j].visible = true;
                            }
                            sprite.byteData[4] = bossAttackDelay;
                            sprite.setAction(0, 0);
                        }
                        break;
                    case 3:
                        if (sprite.animateOnce()) {
                            // The projectile starts 31 left of and 74 above the boss. Adding 31
                            // and 74 back in dx and dy measures the aim from that spawn point, not
                            // from the boss origin.
                            Sprite shell = spawnBossShell(55, sprite.posX - 31, sprite.posY - 74, (byte) 4);
                            shell.flagData[0] = true;
                            shell.intData = new int[4];
                            int dx = player.posX - sprite.posX + 31;
                            int dy = player.posY - sprite.posY + 74;
                            int speed = 20;
                            // Fixed-point normalisation scaled to speed 20. Example: dx = 30, dy =
                            // 40 gives a distance of 50, a direction of (0.6, 0.8) and a stored
                            // velocity of (12, 16). intData[0..1] keep the player position at the
                            // moment of firing.
                            int distanceSquared = dx * dx + dy * dy;
                            int dirX = MathUtil.divFixed(MathUtil.toFixed(dx),
                                    MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                            int dirY = MathUtil.divFixed(MathUtil.toFixed(dy),
                                    MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                            shell.intData[2] = MathUtil
                                    .fromFixed(MathUtil.mulFixed(MathUtil.toFixed(speed), dirX));
                            shell.intData[3] = MathUtil
                                    .fromFixed(MathUtil.mulFixed(MathUtil.toFixed(speed), dirY));
                            shell.intData[0] = player.posX;
                            shell.intData[1] = player.posY;
                            shell.setAction(1, 0);
                            sprite.byteData[4] = bossAttackDelay;
                            sprite.setAction(0, 0);
                        }
                        break;
                    case 4:
                        // Exit sequence. While the countdown runs, the view shakes (amplitude 3,
                        // 1 frame) unless the tile map is still shaking, and visible alternates
                        // every frame.
                        sprite.byteData[4]--;
                        if (sprite.byteData[4] > 0) {
                            if (!TileMap.shaking)
                                shakeView(3, 1);
                            if (Geometry.frameCounter % 2 == 0)
                                sprite.visible = false;
                            else
                                sprite.visible = true;
                        } else {
                            // Restores the playMode saved when the fight began and removes the
                            // boss. savedPlayMode is left at 8 rather than cleared.
                            playMode = savedPlayMode;
                            savedPlayMode = 8;
                            spriteManager.remove(sprite);
                        }
                        sprite.advance();
                        break;
                    default:
                        break;
                    }
                }
            } else if (Collision.containsPoint(player.posX, player.posY, sprite.intData[3], sprite.intData[4],
                    sprite.intData[5], sprite.intData[6])) {
                // Entering the trigger rectangle (intData[3..6]) saves the current playMode and
                // replaces it with 8. That value is what the hasFlag test above checks, and the
                // exit sequence restores the saved value.
                savedPlayMode = playMode;
                playMode = 8;
            }
        } else {
            // a freshly killed sprite switches to the death animation matching its current one
            if (sprite.shortData[1] < 0 && !sprite.flagData[1]) {
                if (sprite.typeId != 42) {
                    // Maps the current state to one of the death animations 28 to 31. States not
                    // listed keep their animation but still set the latch.
                    switch (sprite.action) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 17:
                    case 40:
                    case 41:
                    case 42:
                        sprite.setAction(28, 0);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 21:
                        sprite.setAction(30, 0);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 23:
                        sprite.setAction(28, 0);
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 19:
                        sprite.setAction(29, 0);
                        break;
                    case 16:
                        sprite.setAction(28, 0);
                        break;
                    case 18:
                        sprite.setAction(29, 0);
                        break;
                    case 20:
                        sprite.setAction(31, 0);
                        break;
                    case 22:
                        sprite.setAction(30, 0);
                        break;
                    case 24:
                        sprite.setAction(28, 0);
                        break;
                    case 25:
                        sprite.setAction(29, 0);
                        break;
                    case 26:
                        sprite.setAction(30, 0);
                        break;
                    case 27:
                        sprite.setAction(31, 0);
                        break;
                    default:
                        break;
                    }
                }
                sprite.flagData[1] = true;
            }
            switch (sprite.action) {
            case 28:
            case 29:
            case 30:
            case 31:
                // In the death states the sprite cannot steer. When the animation finishes,
                // flagData[2] and flagData[3] are set and the frame is held at 1.
                sprite.velX = 0;
                sprite.velY = 0;
                if (sprite.animateOnce()) {
                    sprite.flagData[3] = true;
                    sprite.flagData[2] = true;
                    sprite.frame = 1;
                } else if (!sprite.flagData[3]) {
                    // Knockback slide. intData[2] loses 100 per frame, so the push fades to zero.
                    // byteData[18..19] form the push vector, and intData[0..1] scale its
                    // components.
                    // The same formula appears in the hurt states 24 to 27 below.
                    sprite.intData[2] -= 100;
                    // A value of zero or less becomes 0, which stops the slide. Positive values
                    // are passed through MathUtil.max.
                    int fade = sprite.intData[2] <= 0 ? 0 : MathUtil.max(0, sprite.intData[2]);
                    byte pushX = sprite.byteData[18];
                    byte pushY = sprite.byteData[19];
                    int pushSquared = pushX * pushX + pushY * pushY;
                    int pushLength = MathUtil.sqrtFixed(MathUtil.toFixed(pushSquared));
                    sprite.velX = MathUtil
                            .fromFixed(MathUtil.mulFixed(MathUtil.mulFixed(pushLength, fade), sprite.intData[0]));
                    sprite.velY = MathUtil
                            .fromFixed(MathUtil.mulFixed(MathUtil.mulFixed(pushLength, fade), sprite.intData[1]));
                }
                break;
            default:
                break;
            }
            // After death, the sprite counts byteData[27] up and alternates visible every frame.
            // At 30 it is removed from the sprite manager. Because removal happens here, the
            // kind-specific code below still runs in the frame of removal.
            if (sprite.flagData[2]) {
                sprite.byteData[27]++;
                if (sprite.byteData[27] < 30) {
                    if ((Geometry.frameCounter & 1) == 0)
                        sprite.visible = false;
                    else
                        sprite.visible = true;
                } else
                    spriteManager.remove(sprite);
            }
            switch (sprite.typeId) {
            case 4: {
                // A negative shortData[1] means the sprite is dead. Only the death handling above
                // applies until it is removed.
                if (sprite.shortData[1] < 0)
                    ;
                else {
                    // A positive shortData[4] means the sprite is marked; tickAndCountDown stops
                    // it and counts the mark down. Otherwise watchForHero looks for the hero
                    // within sightRangeType4.
                    if (sprite.shortData[4] <= 0)
                        watchForHero(sprite, sightRangeType4);
                    else
                        tickAndCountDown(sprite);
                    updateHitChance(sprite);
                    // fireWait is the value byteData[9] must reach before the next shot. Idle
                    // states preload byteData[9] with it so the first shot is not delayed.
                    byte fireWait = getFireWait(sprite);
                    switch (sprite.action) {
                    case 0:
                    case 4:
                    case 8:
                    case 12:
                        // Each idle state fixes facing: 0 gives 3, 4 gives 2, 8 gives 1, 12 gives
                        // 0. The same mapping is reversed wherever an idle animation is chosen
                        // from facing.
                        switch (sprite.action) {
                        case 0:
                            sprite.facing = 3;
                            break;
                        case 4:
                            sprite.facing = 2;
                            break;
                        case 8:
                            sprite.facing = 1;
                            break;
                        case 12:
                            sprite.facing = 0;
                            break;
                        default:
                            break;
                        }
                        sprite.velX = 0;
                        sprite.velY = 0;
                        sprite.advance();
                        if (sprite.target != null) {
                            sprite.byteData[9] = fireWait;
                            turnTowardTarget(500, sprite, aimActions);
                        }
                        break;
                    case 3:
                    case 7:
                    case 11:
                    case 15:
                        sprite.velX = 0;
                        sprite.velY = 0;
                        sprite.advance();
                        // Post-increment compare: the block runs when byteData[15] held exactly
                        // aimTicksType4 before this frame's increment. A value already past
                        // aimTicksType4 keeps rising until the byte wraps.
                        if (sprite.byteData[15]++ == aimTicksType4) {
                            if (sprite.target != null) {
                                sprite.byteData[9] = fireWait;
                                turnTowardTarget(500, sprite, aimActions);
                            }
                            sprite.byteData[15] = 0;
                        }
                        break;
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        // byteData[10] is a fire delay. Once it reaches fireDelayType4 it is held
                        // there, so firing is checked every frame until it is reset to 0.
                        if (sprite.byteData[10]++ == fireDelayType4) {
                            sprite.byteData[10] = fireDelayType4;
                            // A burst step happens only when frame is 0 and byteData[9] has
                            // wrapped to 0. After burstType4 steps, either the shooter keeps its
                            // target (byteData[8] non-zero) or drops it. It returns to the idle
                            // animation for its facing when it drops the target, and when it keeps
                            // it only if flagData[4] is set.
                            if (sprite.frame == 0 && sprite.byteData[9] == 0) {
                                turnTowardTarget(500, sprite, aimActions);
                                sprite.byteData[11]++;
                                if (sprite.byteData[11] == burstType4) {
                                    sprite.byteData[11] = 0;
                                    if (sprite.byteData[8] != 0) {
                                        sprite.byteData[10] = 0;
                                        if (sprite.flagData[4])
                                            switch (sprite.facing) {
                                            case 0:
                                                sprite.setAction(12, 0);
                                                break;
                                            case 1:
                                                sprite.setAction(8, 0);
                                                break;
                                            case 2:
                                                sprite.setAction(4, 0);
                                                break;
                                            case 3:
                                                sprite.setAction(0, 0);
                                                break;
                                            default:
                                                break;
                                            }
                                    } else {
                                        sprite.byteData[10] = 0;
                                        sprite.target = null;
                                        switch (sprite.facing) {
                                        case 0:
                                            sprite.setAction(12, 0);
                                            break;
                                        case 1:
                                            sprite.setAction(8, 0);
                                            break;
                                        case 2:
                                            sprite.setAction(4, 0);
                                            break;
                                        case 3:
                                            sprite.setAction(0, 0);
                                            break;
                                        default:
                                            break;
                                        }
                                    }
                                }
                            }
                            // When byteData[9] reaches fireWait it is held there until the
                            // animation is done (animateOnce). It then fires, resets byteData[9]
                            // to 0 and sets frame to 0.
                            if (sprite.byteData[9]++ == fireWait) {
                                sprite.byteData[9] = fireWait;
                                if (sprite.animateOnce()) {
                                    sprite.byteData[9] = 0;
                                    fireEnemyShot(sprite);
                                    sprite.frame = 0;
                                }
                            }
                            break;
                        }
                        // Reached only while the fire delay has not yet hit fireDelayType4, because
                        // the block above ends with its own break.
                        turnTowardTarget(500, sprite, aimActions);
                        break;
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        if (sprite.shortData[4] <= 0) {
                            sprite.velX = 0;
                            sprite.velY = 0;
                            sprite.advance();
                            // Hurt states last 8 frames. Only the first 4 apply the knockback
                            // slide. On the 8th, byteData[17] resets and the sprite returns to idle
                            // for its facing.
                            sprite.byteData[17]++;
                            if (sprite.byteData[17] >= 8) {
                                sprite.byteData[17] = 0;
                                switch (sprite.facing) {
                                case 0:
                                    sprite.setAction(12, 0);
                                    break;
                                case 1:
                                    sprite.setAction(8, 0);
                                    break;
                                case 2:
                                    sprite.setAction(4, 0);
                                    break;
                                case 3:
                                    sprite.setAction(0, 0);
                                    break;
                                default:
                                    break;
                                }
                            } else if (sprite.byteData[17] <= 4) {
                                sprite.intData[2] -= 100;
                                int fade = sprite.intData[2] <= 0 ? 0
                                        : MathUtil.max(0, sprite.intData[2]);
                                byte pushX = sprite.byteData[18];
                                byte pushY = sprite.byteData[19];
                                int pushSquared = pushX * pushX + pushY * pushY;
                                int pushLength = MathUtil.sqrtFixed(MathUtil.toFixed(pushSquared));
                                sprite.velX = MathUtil.fromFixed(MathUtil
                                        .mulFixed(MathUtil.mulFixed(pushLength, fade), sprite.intData[0]));
                                sprite.velY = MathUtil.fromFixed(MathUtil
                                        .mulFixed(MathUtil.mulFixed(pushLength, fade), sprite.intData[1]));
                            }
                        } else {
                            // While marked (shortData[4] > 0), a hurt state just stands still
                            // until something changes the state.
                            sprite.velX = 0;
                            sprite.velY = 0;
                        }
                        break;
                    case 40:
                    case 41:
                        sprite.advance();
                        if (sprite.target != null)
                            sprite.setAction(0, 0);
                        break;
                    case 42:
                        // Patrol between intData[3] and intData[3] + intData[5] at speed
                        // intData[9]. Facing 0 moves right with mirrored set, and facing 1 moves
                        // left. Turning only happens past an edge, so a sprite placed outside the
                        // range walks back toward it.
                        if (sprite.posX < sprite.intData[3] && sprite.facing == 1) {
                            sprite.velX = sprite.intData[9];
                            sprite.facing = 0;
                            sprite.mirrored = true;
                        } else if (sprite.posX > sprite.intData[3] + sprite.intData[5] && sprite.facing == 0) {
                            sprite.velX = -sprite.intData[9];
                            sprite.facing = 1;
                            sprite.mirrored = false;
                        } else if (sprite.facing == 1)
                            sprite.velX = -sprite.intData[9];
                        else if (sprite.facing == 0)
                            sprite.velX = sprite.intData[9];
                        sprite.advance();
                        // The patrol velocity is applied here by map.refresh, and again by the
                        // refresh at the end of updateEntity.
                        map.refresh(sprite);
                        break;
                    default:
                        break;
                    }
                }
                break;
            }
            case 5: {
                byte moveX = 0;
                byte moveY = 0;
                if (sprite.shortData[1] < 0)
                    ;
                else {
                    if (sprite.shortData[4] <= 0) {
                        int dx = player.posX - sprite.posX;
                        // Both positions are shifted by 25, so the offsets cancel and this is just
                        // the raw vertical difference.
                        int dy = player.posY - 25 - (sprite.posY - 25);
                        int distanceSquared = dx * dx + dy * dy;
                        // byteData[8] equal to exactly 16 is an alerted state. In it the sprite
                        // heads to the player from any distance and only switches to normal
                        // engagement (bit 2) once inside chaseRange.
                        if (sprite.byteData[8] == 16) {
                            if (distanceSquared < chaseRange * chaseRange) {
                                sprite.linked[1] = player;
                                sprite.byteData[8] = 0;
                                sprite.byteData[8] |= 2;
                                sprite.byteData[8] &= ~8;
                            } else {
                                // Picks one of eight directions by comparing the unit vector with
                                // the angle bounds. byteData[6] and byteData[7] hold the -1/0/1
                                // step, and the byte passed to steerAlongObstacle codes the same
                                // direction 1 to 8.
                                int dirX = MathUtil.divFixed(MathUtil.toFixed(dx),
                                        MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                                int dirY = MathUtil.divFixed(MathUtil.toFixed(dy),
                                        MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                                if (dirX > angle345 && dirX <= angle15) {
                                    if (dy >= 0) {
                                        sprite.byteData[6] = 0;
                                        sprite.byteData[7] = 1;
                                        steerAlongObstacle(sprite, dx, dy, (byte) 2);
                                    } else {
                                        sprite.byteData[6] = 0;
                                        sprite.byteData[7] = -1;
                                        steerAlongObstacle(sprite, dx, dy, (byte) 1);
                                    }
                                } else if (dirY >= angleBoundF && dirY <= angleBoundE) {
                                    if (dx >= 0) {
                                        sprite.byteData[6] = 1;
                                        sprite.byteData[7] = 0;
                                        steerAlongObstacle(sprite, dx, dy, (byte) 4);
                                    } else {
                                        sprite.byteData[6] = -1;
                                        sprite.byteData[7] = 0;
                                        steerAlongObstacle(sprite, dx, dy, (byte) 3);
                                    }
                                } else if (dirX >= angle285 && dirX <= angle345) {
                                    if (dy >= 0) {
                                        sprite.byteData[6] = -1;
                                        sprite.byteData[7] = 1;
                                        steerAlongObstacle(sprite, dx, dy, (byte) 7);
                                    } else {
                                        sprite.byteData[6] = -1;
                                        sprite.byteData[7] = -1;
                                        steerAlongObstacle(sprite, dx, dy, (byte) 5);
                                    }
                                } else if (dirX > angle15 && dirX <= angle75) {
                                    if (dy >= 0) {
                                        sprite.byteData[6] = 1;
                                        sprite.byteData[7] = 1;
                                        steerAlongObstacle(sprite, dx, dy, (byte) 8);
                                    } else {
                                        sprite.byteData[6] = 1;
                                        sprite.byteData[7] = -1;
                                        steerAlongObstacle(sprite, dx, dy, (byte) 6);
                                    }
                                } else {
                                    // If no sector matched, the sprite keeps its previous step at
                                    // a fixed speed of 6.
                                    sprite.velX = 6 * sprite.byteData[6];
                                    sprite.velY = 6 * sprite.byteData[7];
                                }
                            }
                        } else if (player.flagData[1]) {
                            clearStatus(sprite);
                            sprite.byteData[8] = 0;
                        } else {
                            // Bits of byteData[8] used here: 1 means target within attackRange, 2
                            // means engaged within chaseRange, 8 selects the faster speed.
                            // Engagement starts only from 0 or with bit 8 set, and starting clears
                            // bit 8.
                            if (distanceSquared < chaseRange * chaseRange
                                    && (sprite.byteData[8] == 0 || (sprite.byteData[8] & 8) != 0)) {
                                sprite.linked[1] = player;
                                sprite.byteData[8] |= 2;
                                sprite.byteData[8] &= ~8;
                            }
                            // Leaving chaseRange clears all bits at once. This includes bit 1, so
                            // a target lock never outlives engagement.
                            if ((sprite.byteData[8] & 2) != 0 && distanceSquared > chaseRange * chaseRange) {
                                clearStatus(sprite);
                                sprite.byteData[8] = 0;
                            }
                            if ((sprite.byteData[8] & 2) != 0) {
                                // Inside attackRange the player becomes the target once. Outside
                                // it the lock bit is cleared first, and on a later frame, with no
                                // target, the sprite steers back toward the player.
                                if (distanceSquared < attackRange * attackRange) {
                                    if ((sprite.byteData[8] & 1) == 0) {
                                        sprite.target = player;
                                        sprite.byteData[8] |= 1;
                                    }
                                } else if ((sprite.byteData[8] & 1) != 0)
                                    sprite.byteData[8] &= ~1;
                                else if (sprite.target == null) {
                                    int dirX = MathUtil.divFixed(MathUtil.toFixed(dx),
                                            MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                                    int dirY = MathUtil.divFixed(MathUtil.toFixed(dy),
                                            MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                                    if (dirX > angle345 && dirX <= angle15) {
                                        if (dy >= 0) {
                                            sprite.byteData[6] = 0;
                                            sprite.byteData[7] = 1;
                                            steerAlongObstacle(sprite, dx, dy, (byte) 2);
                                        } else {
                                            sprite.byteData[6] = 0;
                                            sprite.byteData[7] = -1;
                                            steerAlongObstacle(sprite, dx, dy, (byte) 1);
                                        }
                                    } else if (dirY >= angleBoundF && dirY <= angleBoundE) {
                                        if (dx >= 0) {
                                            sprite.byteData[6] = 1;
                                            sprite.byteData[7] = 0;
                                            steerAlongObstacle(sprite, dx, dy, (byte) 4);
                                        } else {
                                            sprite.byteData[6] = -1;
                                            sprite.byteData[7] = 0;
                                            steerAlongObstacle(sprite, dx, dy, (byte) 3);
                                        }
                                    } else if (dirX >= angle285 && dirX <= angle345) {
                                        if (dy >= 0) {
                                            sprite.byteData[6] = -1;
                                            sprite.byteData[7] = 1;
                                            steerAlongObstacle(sprite, dx, dy, (byte) 7);
                                        } else {
                                            sprite.byteData[6] = -1;
                                            sprite.byteData[7] = -1;
                                            steerAlongObstacle(sprite, dx, dy, (byte) 5);
                                        }
                                    } else if (dirX > angle15 && dirX <= angle75) {
                                        if (dy >= 0) {
                                            sprite.byteData[6] = 1;
                                            sprite.byteData[7] = 1;
                                            steerAlongObstacle(sprite, dx, dy, (byte) 8);
                                        } else {
                                            sprite.byteData[6] = 1;
                                            sprite.byteData[7] = -1;
                                            steerAlongObstacle(sprite, dx, dy, (byte) 6);
                                        }
                                    }
                                }
                            }
                        }
                        moveX = sprite.byteData[6];
                        moveY = sprite.byteData[7];
                        // With bit 8 set, speed comes from byteData[5]; otherwise from byteData[1].
                        // Velocity is the speed times the -1/0/1 step, so diagonals move faster
                        // than straight lines.
                        byte newSpeed = (sprite.byteData[8] & 8) != 0 ? sprite.byteData[5] : sprite.byteData[1];
                        sprite.velX = newSpeed * moveX;
                        sprite.velY = newSpeed * moveY;
                    } else
                        tickAndCountDown(sprite);
                    updateHitChance(sprite);
                    byte fireWait = getFireWait(sprite);
                    switch (sprite.action) {
                    case 0:
                    case 4:
                    case 8:
                    case 12:
                        switch (sprite.action) {
                        case 0:
                            sprite.facing = 3;
                            break;
                        case 4:
                            sprite.facing = 2;
                            break;
                        case 8:
                            sprite.facing = 1;
                            break;
                        case 12:
                            sprite.facing = 0;
                            break;
                        default:
                            break;
                        }
                        sprite.velX = 0;
                        sprite.velY = 0;
                        sprite.advance();
                        if (sprite.target != null) {
                            sprite.byteData[9] = fireWait;
                            turnTowardTarget(500, sprite, aimActions);
                        }
                        // From idle the walk animation follows the step. Animations 13, 9, 1 and 5
                        // are used with bit 8 set, and 14, 10, 2 and 6 without. A vertical step is
                        // applied last, so it wins over a horizontal one.
                        if ((sprite.byteData[8] & 8) == 0) {
                            if (moveX == 1) {
                                sprite.setAction(14, 0);
                                sprite.facing = 0;
                            }
                            if (moveX == -1) {
                                sprite.setAction(10, 0);
                                sprite.facing = 1;
                            }
                            if (moveY == 1) {
                                sprite.setAction(2, 0);
                                sprite.facing = 3;
                            }
                            if (moveY == -1) {
                                sprite.setAction(6, 0);
                                sprite.facing = 2;
                            }
                        } else {
                            if (moveX == 1) {
                                sprite.setAction(13, 0);
                                sprite.facing = 0;
                            }
                            if (moveX == -1) {
                                sprite.setAction(9, 0);
                                sprite.facing = 1;
                            }
                            if (moveY == 1) {
                                sprite.setAction(1, 0);
                                sprite.facing = 3;
                            }
                            if (moveY == -1) {
                                sprite.setAction(5, 0);
                                sprite.facing = 2;
                            }
                        }
                        break;
                    case 1:
                        sprite.advance();
                        // In the fast-walk states, having no step or losing bit 8 returns the
                        // sprite to idle. A later check in the same frame can still switch it
                        // straight into another walk.
                        if (moveY == 0 && moveX == 0 || (sprite.byteData[8] & 8) == 0) {
                            sprite.velX = 0;
                            sprite.velY = 0;
                            sprite.setAction(0, 0);
                            sprite.facing = 3;
                        }
                        if (moveY == 0 && moveX != 0)
                            if (moveX == 1) {
                                sprite.setAction(13, 0);
                                sprite.facing = 0;
                            } else {
                                sprite.setAction(9, 0);
                                sprite.facing = 1;
                            }
                        if (moveY == -1) {
                            sprite.setAction(5, 0);
                            sprite.facing = 2;
                        }
                        break;
                    case 2:
                        sprite.advance();
                        if (sprite.target != null) {
                            sprite.byteData[9] = fireWait;
                            turnTowardTarget(500, sprite, aimActions);
                        }
                        if (moveY == 0 && moveX == 0) {
                            sprite.setAction(0, 0);
                            sprite.facing = 3;
                        }
                        if (moveY == 0 && moveX != 0)
                            if (moveX == 1) {
                                sprite.setAction(14, 0);
                                sprite.facing = 0;
                            } else {
                                sprite.setAction(10, 0);
                                sprite.facing = 1;
                            }
                        if (moveY == -1) {
                            sprite.setAction(6, 0);
                            sprite.facing = 2;
                        }
                        break;
                    case 5:
                        sprite.advance();
                        if (moveY == 0 && moveX == 0 || (sprite.byteData[8] & 8) == 0) {
                            sprite.velX = 0;
                            sprite.velY = 0;
                            sprite.setAction(4, 0);
                            sprite.facing = 2;
                        }
                        if (moveY == 0 && moveX != 0)
                            if (moveX == 1) {
                                sprite.setAction(13, 0);
                                sprite.facing = 0;
                            } else {
                                sprite.setAction(9, 0);
                                sprite.facing = 1;
                            }
                        if (moveY == 1) {
                            sprite.setAction(1, 0);
                            sprite.facing = 3;
                        }
                        break;
                    case 6:
                        sprite.advance();
                        if (sprite.target != null) {
                            sprite.byteData[9] = fireWait;
                            turnTowardTarget(500, sprite, aimActions);
                        }
                        if (moveY == 0 && moveX == 0) {
                            sprite.setAction(4, 0);
                            sprite.facing = 2;
                        }
                        if (moveY == 0 && moveX != 0)
                            if (moveX == 1) {
                                sprite.setAction(14, 0);
                                sprite.facing = 0;
                            } else {
                                sprite.setAction(10, 0);
                                sprite.facing = 1;
                            }
                        if (moveY == 1) {
                            sprite.setAction(2, 0);
                            sprite.facing = 3;
                        }
                        break;
                    case 9:
                        sprite.advance();
                        if (moveY == 0 && moveX == 0 || (sprite.byteData[8] & 8) == 0) {
                            sprite.velX = 0;
                            sprite.velY = 0;
                            sprite.setAction(8, 0);
                            sprite.facing = 1;
                        }
                        if (moveY != 0)
                            if (moveY == 1) {
                                sprite.setAction(1, 0);
                                sprite.facing = 3;
                            } else {
                                sprite.setAction(5, 0);
                                sprite.facing = 2;
                            }
                        if (moveX == 1) {
                            sprite.setAction(13, 0);
                            sprite.facing = 0;
                        }
                        break;
                    case 10:
                        sprite.advance();
                        if (sprite.target != null) {
                            sprite.byteData[9] = fireWait;
                            turnTowardTarget(500, sprite, aimActions);
                        }
                        if (moveY == 0 && moveX == 0) {
                            sprite.setAction(8, 0);
                            sprite.facing = 1;
                        }
                        if (moveY != 0)
                            if (moveY == 1) {
                                sprite.setAction(2, 0);
                                sprite.facing = 3;
                            } else {
                                sprite.setAction(6, 0);
                                sprite.facing = 2;
                            }
                        if (moveX == 1) {
                            sprite.setAction(14, 0);
                            sprite.facing = 0;
                        }
                        break;
                    case 13:
                        sprite.advance();
                        if (moveY == 0 && moveX == 0 || (sprite.byteData[8] & 8) == 0) {
                            sprite.velX = 0;
                            sprite.velY = 0;
                            sprite.setAction(12, 0);
                            sprite.facing = 0;
                        }
                        if (moveY != 0)
                            if (moveY == 1) {
                                sprite.setAction(1, 0);
                                sprite.facing = 3;
                            } else {
                                sprite.setAction(5, 0);
                                sprite.facing = 2;
                            }
                        if (moveX == -1) {
                            sprite.setAction(9, 0);
                            sprite.facing = 1;
                        }
                        break;
                    case 14:
                        sprite.advance();
                        if (sprite.target != null) {
                            sprite.byteData[9] = fireWait;
                            turnTowardTarget(500, sprite, aimActions);
                        }
                        if (moveY == 0 && moveX == 0) {
                            sprite.setAction(12, 0);
                            sprite.facing = 0;
                        }
                        if (moveY != 0)
                            if (moveY == 1) {
                                sprite.setAction(2, 0);
                                sprite.facing = 3;
                            } else {
                                sprite.setAction(6, 0);
                                sprite.facing = 2;
                            }
                        if (moveX == -1) {
                            sprite.setAction(10, 0);
                            sprite.facing = 1;
                        }
                        break;
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        sprite.velX = 0;
                        sprite.velY = 0;
                        // Same fire cycle as kind 4, but with gunnerFireDelay and burstType5. After
                        // a burst, bit 1 of byteData[8] keeps the target. Otherwise the target is
                        // dropped and the sprite goes to walk or idle depending on whether it is
                        // moving.
                        if (sprite.byteData[10]++ == gunnerFireDelay) {
                            sprite.byteData[10] = gunnerFireDelay;
                            if (sprite.frame == 0 && sprite.byteData[9] == 0) {
                                turnTowardTarget(500, sprite, aimActions);
                                sprite.byteData[11]++;
                                if (sprite.byteData[11] == burstType5) {
                                    sprite.byteData[11] = 0;
                                    if ((sprite.byteData[8] & 1) != 0)
                                        sprite.byteData[10] = 0;
                                    else {
                                        sprite.byteData[10] = 0;
                                        sprite.target = null;
                                        if (sprite.velX == 0 && sprite.velY == 0)
                                            switch (sprite.facing) {
                                            case 0:
                                                sprite.setAction(12, 0);
                                                break;
                                            case 1:
                                                sprite.setAction(8, 0);
                                                break;
                                            case 2:
                                                sprite.setAction(4, 0);
                                                break;
                                            case 3:
                                                sprite.setAction(0, 0);
                                                break;
                                            default:
                                                break;
                                            }
                                        else
                                            switch (sprite.facing) {
                                            case 0:
                                                sprite.setAction(14, 0);
                                                break;
                                            case 1:
                                                sprite.setAction(10, 0);
                                                break;
                                            case 2:
                                                sprite.setAction(6, 0);
                                                break;
                                            case 3:
                                                sprite.setAction(2, 0);
                                                break;
                                            default:
                                                break;
                                            }
                                    }
                                }
                            }
                            if (sprite.byteData[9]++ == fireWait) {
                                sprite.byteData[9] = fireWait;
                                if (sprite.animateOnce()) {
                                    sprite.byteData[9] = 0;
                                    fireEnemyShot(sprite);
                                    sprite.frame = 0;
                                }
                            }
                            break;
                        }
                        turnTowardTarget(500, sprite, aimActions);
                        break;
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        if (sprite.shortData[4] <= 0) {
                            sprite.velX = 0;
                            sprite.velY = 0;
                            sprite.advance();
                            sprite.byteData[17]++;
                            if (sprite.byteData[17] >= 8) {
                                sprite.byteData[17] = 0;
                                switch (sprite.facing) {
                                case 0:
                                    sprite.setAction(12, 0);
                                    break;
                                case 1:
                                    sprite.setAction(8, 0);
                                    break;
                                case 2:
                                    sprite.setAction(4, 0);
                                    break;
                                case 3:
                                    sprite.setAction(0, 0);
                                    break;
                                default:
                                    break;
                                }
                            } else if (sprite.byteData[17] <= 4) {
                                sprite.intData[2] -= 100;
                                int fade = sprite.intData[2] <= 0 ? 0
                                        : MathUtil.max(0, sprite.intData[2]);
                                byte pushX = sprite.byteData[18];
                                byte pushY = sprite.byteData[19];
                                int pushSquared = pushX * pushX + pushY * pushY;
                                int pushLength = MathUtil.sqrtFixed(MathUtil.toFixed(pushSquared));
                                sprite.velX = MathUtil.fromFixed(MathUtil
                                        .mulFixed(MathUtil.mulFixed(pushLength, fade), sprite.intData[0]));
                                sprite.velY = MathUtil.fromFixed(MathUtil
                                        .mulFixed(MathUtil.mulFixed(pushLength, fade), sprite.intData[1]));
                            }
                        } else {
                            sprite.velX = 0;
                            sprite.velY = 0;
                        }
                        break;
                    default:
                        break;
                    }
                }
                break;
            }
            case 6: {
                byte moveX = 0;
                byte moveY = 0;
                if (sprite.shortData[1] < 0)
                    ;
                else {
                    if (sprite.shortData[4] <= 0) {
                        if (player.flagData[1]) {
                            clearStatus(sprite);
                            sprite.byteData[8] = 0;
                        } else {
                            int heroDx = player.posX - sprite.posX;
                            int heroDy = player.posY - 25 - (sprite.posY - 25);
                            int distanceSquared = heroDx * heroDx + heroDy * heroDy;
                            // Within coverRangeType6 of the player, a sprite with no status starts
                            // seeking cover: bit 4 is set and linked[2] holds the player.
                            if (distanceSquared < coverRangeType6 * coverRangeType6) {
                                if (sprite.byteData[8] == 0) {
                                    sprite.linked[2] = player;
                                    sprite.byteData[8] |= 4;
                                    sprite.byteData[14] = 0;
                                    int x1 = sprite.posX;
                                    int y1 = sprite.posY - 25;
                                    int x2 = player.posX;
                                    int y2 = player.posY - 25;
                                    int boxIndex = SpriteLists.lists[0].length;
                                    int missCount = 0;
                                    // look for an obstacle between this sprite and the player to
                                    // take cover behind
                                    while (--boxIndex >= 0) {
                                        Sprite box = SpriteLists.lists[0][boxIndex];
                                        int boxX = box.posX + box.boxX(1);
                                        int boxY = box.posY + box.boxY(1);
                                        int boxW = box.boxWidth(1);
                                        int boxH = box.boxHeight(1);
                                        boolean collide = Collision.intersectsLine(boxX, boxY, boxW, boxH,
                                                x1, y1, x2, y2);
                                        if (collide) {
                                            sprite.byteData[14] = 1;
                                            sprite.linked[3] = box;
                                            chooseDetourPoint(sprite, box, boxX, boxY, boxW, boxH, player, 25);
                                        } else {
                                            missCount++;
                                        }
                                    }
                                    // If no box blocks the line, the nearest box centre within
                                    // coverSearchRangeType6 is used instead. With an empty list
                                    // both counts are 0 and this branch runs, but it finds nothing,
                                    // so byteData[14] stays 0.
                                    if (missCount == SpriteLists.lists[0].length) {
                                        int searchIndex = SpriteLists.lists[0].length;
                                        int nearest = Integer.MAX_VALUE;
                                        while (--searchIndex >= 0) {
                                            Sprite box = SpriteLists.lists[0][searchIndex];
                                            int centerX = box.posX + box.boxX(1) + box.boxWidth(1) / 2;
                                            int centerY = box.posY + box.boxY(1) + box.boxHeight(1) / 2;
                                            int dx = sprite.posX - centerX;
                                            int dy = sprite.posY - 25 - centerY;
                                            int boxDist = dx * dx + dy * dy;
                                            if (boxDist < coverSearchRangeType6 * coverSearchRangeType6 && boxDist < nearest) {
                                                nearest = boxDist;
                                                sprite.linked[3] = box;
                                            }
                                        }
                                        if (nearest != Integer.MAX_VALUE) {
                                            sprite.byteData[14] = 1;
                                            Sprite box = sprite.linked[3];
                                            int boxX = box.posX + box.boxX(1);
                                            chooseDetourPoint(sprite, box, boxX, box.posY + box.boxY(1), box.boxWidth(1),
                                                    box.boxHeight(1), player, 25);
                                        }
                                    }
                                }
                            } else if (sprite.byteData[8] != 0) {
                                clearStatus(sprite);
                                sprite.byteData[8] &= ~4;
                                sprite.byteData[8] &= ~1;
                            }
                            if ((sprite.byteData[8] & 4) != 0)
                                switch (sprite.byteData[14]) {
                                case 1: {
                                    short detourX = sprite.shortData[2];
                                    short detourY = sprite.shortData[3];
                                    // shortData[2..3] hold the detour point (the cover
                                    // destination). A zero on either axis counts as having no
                                    // destination, so a spot with x or y equal to 0 can never be
                                    // used.
                                    if (detourX != 0 && detourY != 0) {
                                        int toX = detourX - sprite.posX;
                                        // Target height is 10 above the feet here, unlike the 25
                                        // used for line-of-sight checks.
                                        int toY = detourY - (sprite.posY - 10);
                                        int toDist = toX * toX + toY * toY;
                                        // The arrival radius is byteData[1], but never less than 5.
                                        // Example: byteData[1] = 3 gives radius 5, so arrival
                                        // happens when the squared distance is 25 or less.
                                        byte arrivalRadius = sprite.byteData[1] < 5 ? 5 : sprite.byteData[1];
                                        boolean arrived;
                                        if (toDist <= arrivalRadius * arrivalRadius) {
                                            sprite.byteData[6] = 0;
                                            sprite.byteData[7] = 0;
                                            arrived = true;
                                        } else {
                                            int dirX = MathUtil.divFixed(MathUtil.toFixed(toX),
                                                    MathUtil.sqrtFixed(MathUtil.toFixed(toDist)));
                                            int dirY = MathUtil.divFixed(MathUtil.toFixed(toY),
                                                    MathUtil.sqrtFixed(MathUtil.toFixed(toDist)));
                                            if (dirX >= angle345 && dirX <= angle15) {
                                                if (toY >= 0) {
                                                    sprite.byteData[6] = 0;
                                                    sprite.byteData[7] = 1;
                                                    steerAlongObstacle(sprite, toX, toY, (byte) 2);
                                                } else {
                                                    sprite.byteData[6] = 0;
                                                    sprite.byteData[7] = -1;
                                                    steerAlongObstacle(sprite, toX, toY, (byte) 1);
                                                }
                                            } else if (dirY >= angleBoundF && dirY <= angleBoundE) {
                                                if (toX >= 0) {
                                                    sprite.byteData[6] = 1;
                                                    sprite.byteData[7] = 0;
                                                    steerAlongObstacle(sprite, toX, toY, (byte) 4);
                                                } else {
                                                    sprite.byteData[6] = -1;
                                                    sprite.byteData[7] = 0;
                                                    steerAlongObstacle(sprite, toX, toY, (byte) 3);
                                                }
                                            } else if (dirX >= angle285 && dirX < angle345) {
                                                if (toY >= 0) {
                                                    sprite.byteData[6] = -1;
                                                    sprite.byteData[7] = 1;
                                                    steerAlongObstacle(sprite, toX, toY, (byte) 7);
                                                } else {
                                                    sprite.byteData[6] = -1;
                                                    sprite.byteData[7] = -1;
                                                    steerAlongObstacle(sprite, toX, toY, (byte) 5);
                                                }
                                            } else if (dirX > angle15 && dirX <= angle75) {
                                                if (toY >= 0) {
                                                    sprite.byteData[6] = 1;
                                                    sprite.byteData[7] = 1;
                                                    steerAlongObstacle(sprite, toX, toY, (byte) 8);
                                                } else {
                                                    sprite.byteData[6] = 1;
                                                    sprite.byteData[7] = -1;
                                                    steerAlongObstacle(sprite, toX, toY, (byte) 6);
                                                }
                                            }
                                            arrived = false;
                                        }
                                        // On arrival the destination is cleared, the player
                                        // becomes the target, bit 1 replaces bit 4, and the sprite
                                        // plays the animation for its facing (15, 11, 7 or 3).
                                        if (arrived) {
                                            sprite.shortData[2] = 0;
                                            sprite.shortData[3] = 0;
                                            sprite.target = player;
                                            sprite.byteData[8] |= 1;
                                            sprite.byteData[8] &= ~4;
                                            switch (sprite.facing) {
                                            case 0:
                                                sprite.setAction(15, 0);
                                                break;
                                            case 1:
                                                sprite.setAction(11, 0);
                                                break;
                                            case 2:
                                                sprite.setAction(7, 0);
                                                break;
                                            case 3:
                                                sprite.setAction(3, 0);
                                                break;
                                            default:
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 2:
                                    sprite.byteData[1] = -1;
                                    break;
                                default:
                                    break;
                                }
                            // While locked on from cover, linked[3] must still be set. As soon as
                            // the line to the player no longer crosses that box, cover and lock
                            // are both dropped.
                            if ((sprite.byteData[8] & 1) != 0) {
                                int x1 = sprite.posX;
                                int y1 = sprite.posY - 25;
                                int x2 = player.posX;
                                int y2 = player.posY - 25;
                                Sprite box = sprite.linked[3];
                                boolean collisionDetected = Collision.intersectsLine(box.posX + box.boxX(1),
                                        box.posY + box.boxY(1), box.boxWidth(1), box.boxHeight(1), x1, y1, x2, y2);
                                if (!collisionDetected) {
                                    clearStatus(sprite);
                                    sprite.byteData[8] &= ~4;
                                    sprite.byteData[8] &= ~1;
                                }
                            }
                        }
                        moveX = sprite.byteData[6];
                        moveY = sprite.byteData[7];
                        // Cover movement always uses byteData[1] as speed, with no fast variant.
                        sprite.velX = sprite.byteData[1] * moveX;
                        sprite.velY = sprite.byteData[1] * moveY;
                    } else
                        tickAndCountDown(sprite);
                    updateHitChance(sprite);
                    updateState(sprite, moveX, moveY);
                }
                break;
            }
            case 30: {
                if (sprite.shortData[1] < 0)
                    ;
                else {
                    if (sprite.shortData[4] <= 0)
                        watchForHero(sprite, sightRangeType30);
                    else
                        tickAndCountDown(sprite);
                    updateHitChance(sprite);
                    updateAnimation(sprite);
                }
                break;
            }
            case 42: {
                sprite.advance();
                // With shortData[1] at 0 or below, the sprite freezes and counts intData[8] up. On
                // the 10th frame it spawns a kind-32 effect, hits everything within blastRange for
                // blastDamage, and removes itself. The same fuse runs in state 1 after contact or
                // death.
                if (sprite.shortData[1] <= 0) {
                    sprite.velX = 0;
                    sprite.velY = 0;
                    sprite.intData[8]++;
                    if (sprite.intData[8] >= 10) {
                        spawnEffect(32, sprite.posX, sprite.posY, (byte) 4);
                        attackTargetsInRange(sprite, blastDamage, blastRange, (byte) 3);
                        spriteManager.remove(sprite);
                    }
                    break;
                }
                switch (sprite.action) {
                case 0:
                    // Arms when the player enters the trigger rectangle intData[3..6].
                    if (Collision.containsPoint(player.posX, player.posY, sprite.intData[3], sprite.intData[4],
                            sprite.intData[5], sprite.intData[6]))
                        sprite.setAction(1, 0);
                    break;
                case 1: {
                    if (sprite.flagData[5] || sprite.flagData[1]) {
                        sprite.velX = 0;
                        sprite.velY = 0;
                        sprite.intData[8]++;
                        if (sprite.intData[8] >= 10) {
                            spawnEffect(32, sprite.posX, sprite.posY, (byte) 4);
                            attackTargetsInRange(sprite, blastDamage, blastRange, (byte) 3);
                            spriteManager.remove(sprite);
                        }
                        break;
                    }
                    int speed = sprite.intData[7];
                    int dx = player.posX - sprite.posX;
                    int dy = player.posY - sprite.posY;
                    int distanceSquared = dx * dx + dy * dy;
                    // Within 2 pixels (squared distance 4 or less) the sprite stops and sets
                    // flagData[5], which starts the fuse on the next frame. This check also keeps
                    // the normalisation below from dividing by zero.
                    if (distanceSquared <= 4) {
                        sprite.flagData[5] = true;
                        sprite.velX = 0;
                        sprite.velY = 0;
                        break;
                    }
                    int dirX = MathUtil.divFixed(MathUtil.toFixed(dx),
                            MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                    int dirY = MathUtil.divFixed(MathUtil.toFixed(dy),
                            MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                    // Moves straight at the player at speed intData[7]. Example: dx = 6, dy = 8
                    // with speed 10 gives velocity (6, 8).
                    sprite.velX = MathUtil
                            .fromFixed(MathUtil.mulFixed(MathUtil.toFixed(speed), dirX));
                    sprite.velY = MathUtil
                            .fromFixed(MathUtil.mulFixed(MathUtil.toFixed(speed), dirY));
                    break;
                }
                default:
                    break;
                }
                break;
            }
            default:
                break;
            }
            // Collision checks run only while byteData[2] is 0 and never for kind 42. In list 1
            // only kinds 19, 44, 52, 53 and 54 count, and one whose box 1 is all zeros is skipped.
            // Every entry of list 0 is checked.
            if (sprite.typeId != 42 && sprite.byteData[2] == 0) {
                int index = SpriteLists.lists[1].length;
                while (--index >= 0) {
                    Sprite other = SpriteLists.lists[1][index];
                    switch (other.typeId) {
                    case 19:
                    case 44:
                    case 52:
                    case 53:
                    case 54: {
                        int left = other.boxX(1);
                        int top = other.boxY(1);
                        int width = other.boxWidth(1);
                        int height = other.boxHeight(1);
                        if (left == 0 && top == 0 && width == 0 && height == 0)
                            break;
                        checkCollision(sprite, other);
                        break;
                    }
                    default:
                        break;
                    }
                }
                index = SpriteLists.lists[0].length;
                while (--index >= 0)
                    checkCollision(sprite, SpriteLists.lists[0][index]);
            }
            // Runs for every non-56 sprite, including one removed earlier this frame.
            map.refresh(sprite);
        }
    }

    /**
     * Damages everything of the selected kinds within range of the source.
     * Bit 1 of targets hits the player, bit 2 hits the other sprites.
     */
    private static void attackTargetsInRange(Sprite source, int damage, int range, byte targets) {
        // Bit 1 hits the player only while flagData[0] is clear and the player is within range of
        // the source. The player is pushed and damaged here but not given the 0..3 facing hit
        // animation unless typeId is 0.
        if (Geometry.hasFlag(targets, 1) && !player.flagData[0] && SpriteLists.collides(source, range, player, 4)) {
            int fixedDamage = MathUtil.toFixed(damage);
            int dx = player.posX - source.posX;
            int dy = player.posY - source.posY;
            // If the player stands exactly on the source, distanceSquared is 0 and the unit vector
            // divides by a zero square root; callers keep that in mind.
            int distanceSquared = dx * dx + dy * dy;
            // unit vector pointing away from the source, in fixed point
            int dirX = MathUtil.divFixed(MathUtil.toFixed(dx), MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
            int dirY = MathUtil.divFixed(MathUtil.toFixed(dy), MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
            player.intData[0] = dirX;
            player.intData[1] = dirY;
            // The knockback grows with damage: a damage of 10 along (0.6, 0.8) gives a push of (6,
            // 8) before scaling.
            int pushX = MathUtil.mulFixed(fixedDamage, dirX);
            int pushY = MathUtil.mulFixed(fixedDamage, dirY);
            // Knockback speed is the push divided by blastKnockbackDivisor, so
            // blastKnockbackDivisor must not be zero here. With blastKnockbackDivisor 2 the push
            // (6, 8) becomes a speed of (3, 4).
            int divisor = MathUtil.toFixed(blastKnockbackDivisor);
            int speedX = MathUtil.divFixed(pushX, divisor);
            int speedY = MathUtil.divFixed(pushY, divisor);
            // The speeds are narrowed to bytes, so they must stay within -128..127 or they wrap
            // around.
            player.byteData[18] = (byte) MathUtil.fromFixed(speedX);
            player.byteData[19] = (byte) MathUtil.fromFixed(speedY);
            // byteData[17] restarts at zero and intData[2] is set to 1000 together with the new
            // knockback speed; both are written on every hit.
            player.byteData[17] = 0;
            player.intData[2] = 1000;
            if (player.typeId == 0) {
                switch (player.facing) {
                    case 0:
                        player.setAction(42, 0);
                        break;
                    case 1:
                        player.setAction(43, 0);
                        break;
                    case 2:
                        player.setAction(41, 0);
                        break;
                    case 3:
                        player.setAction(40, 0);
                        break;
                    default:
                        break;
                }
            }
            // Damage is taken off shortData[1] after the knockback is set. The value is the
            // integer part of the fixed-point damage, which equals damage itself.
            player.shortData[1] -= MathUtil.fromFixed(fixedDamage);
        }
        // Bit 2 covers the sprites in list 5 and the types 58 and 63 in list 7. The source itself
        // is always skipped, so a sprite never damages itself.
        if (Geometry.hasFlag(targets, 2)) {
            int index = SpriteLists.lists[5].length;
            // The list is walked from the last index down to 0. An empty list skips the loop.
            while (--index >= 0) {
                Sprite other;
                if ((other = SpriteLists.lists[5][index]) != source && SpriteLists.collides(source, range, other, 4)) {
                    int fixedDamage = MathUtil.toFixed(damage);
                    int dx = other.posX - source.posX;
                    int dy = other.posY - source.posY;
                    int distanceSquared = dx * dx + dy * dy;
                    // Only types 4, 5, 6 and 30 get knockback and a death animation. Type 42 only
                    // loses health, type 56 uses its own cooldown, and every other type in range
                    // is left alone.
                    switch (other.typeId) {
                        case 4:
                        case 5:
                        case 6:
                        case 30:
                            {
                                // This is the same knockback as for the player, and it has the
                                // same zero-distance and zero-blastKnockbackDivisor conditions.
                                int dirX = MathUtil.divFixed(MathUtil.toFixed(dx), MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                                int dirY = MathUtil.divFixed(MathUtil.toFixed(dy), MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                                other.intData[0] = dirX;
                                other.intData[1] = dirY;
                                int pushX = MathUtil.mulFixed(fixedDamage, dirX);
                                int pushY = MathUtil.mulFixed(fixedDamage, dirY);
                                int divisor = MathUtil.toFixed(blastKnockbackDivisor);
                                int speedX = MathUtil.divFixed(pushX, divisor);
                                int speedY = MathUtil.divFixed(pushY, divisor);
                                other.byteData[18] = (byte) MathUtil.fromFixed(speedX);
                                other.byteData[19] = (byte) MathUtil.fromFixed(speedY);
                                other.byteData[17] = 0;
                                other.intData[2] = 1000;
                                // the death animation 28..31 follows the player's facing
                                switch (player.facing) {
                                    case 0:
                                        other.setAction(30, 0);
                                        break;
                                    case 1:
                                        other.setAction(28, 0);
                                        break;
                                    case 2:
                                        other.setAction(29, 0);
                                        break;
                                    case 3:
                                        other.setAction(31, 0);
                                        break;
                                    default:
                                        break;
                                }
                                other.shortData[1] -= MathUtil.fromFixed(fixedDamage);
                                continue;
                            }
                        case 42:
                            // Type 42 takes the raw damage with no knockback and no fixed-point
                            // round trip.
                            other.shortData[1] -= damage;
                            continue;
                        case 56:
                            // Type 56 is hit only while byteData[1] is 0 or below. The hit then
                            // sets byteData[1] to bossHitLock, so the blow counts once
                            // until that value drops back to 0 or below.
                            if (other.byteData[1] <= 0) {
                                // This reduces shortData[0], not shortData[1] as the other types
                                // use.
                                other.shortData[0] -= MathUtil.fromFixed(fixedDamage);
                                other.byteData[1] = bossHitLock;
                            }
                            continue;
                        default:
                            continue;
                    }
                }
            }
            // Types 58 and 63 in list 7 lose damage from byteData[0]. The range test runs only for
            // those types.
            int markerIndex = SpriteLists.lists[7].length;
            while (--markerIndex >= 0) {
                Sprite other = SpriteLists.lists[7][markerIndex];
                if (source != other) {
                    switch (other.typeId) {
                        case 58:
                        case 63:
                            if (SpriteLists.collides(source, range, other, 4)) {
                                // The subtraction is done on a byte, so a large damage value wraps
                                // the result.
                                other.byteData[0] -= damage;
                            }
                            continue;
                        default:
                            continue;
                    }
                }
            }
        }
    }

    /** Sets a sprite's chance in 100 of being hit from its type and current animation. */
    private static void updateHitChance(Sprite sprite) {
        // Only types 0, 4, 5 and 6 are handled; every other type keeps its current shortData[0].
        switch (sprite.typeId) {
            case 0:
                // For type 0, animations 2/10/18/26 and 32..35 get a lower hit chance than the
                // default of 100.
                switch (sprite.action) {
                    case 2:
                    case 10:
                    case 18:
                    case 26:
                        sprite.shortData[0] = 60;
                        return;
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                        sprite.shortData[0] = 50;
                        return;
                    default:
                        sprite.shortData[0] = 100;
                        return;
                }
            case 4:
            case 5:
            case 6:
                switch (sprite.action) {
                    case 3:
                    case 7:
                    case 11:
                    case 15:
                        sprite.shortData[0] = 50;
                        return;
                    default:
                        sprite.shortData[0] = 100;
                        return;
                }
            default:
                break;
        }
    }

    /** Puts a sprite back into its idle animation and clears its movement state. */
    private static void clearStatus(Sprite sprite) {
        // The idle animation comes from the facing. Facing 0..3 picks 12, 8, 4 or 0; any other
        // facing keeps the current animation.
        switch (sprite.facing) {
            case 0:
                sprite.setAction(12, 0);
                break;
            case 1:
                sprite.setAction(8, 0);
                break;
            case 2:
                sprite.setAction(4, 0);
                break;
            case 3:
                sprite.setAction(0, 0);
                break;
            default:
                break;
        }
        // Each array is null-checked on its own, so this works on sprites that carry only some of
        // the state arrays.
        if (sprite.flagData != null) {
            // Only flags 0..4 are cleared. Higher flags, such as the alert flag 7 that watchForHero
            // sets, survive the reset.
            sprite.flagData[2] = false;
            sprite.flagData[1] = false;
            sprite.flagData[0] = false;
            sprite.flagData[3] = false;
            sprite.flagData[4] = false;
        }
        if (sprite.byteData != null) {
            // Only these byte slots are cleared. The hurt ticks 17, knockback speeds 18..19 and
            // the box offsets 21..24 are kept.
            sprite.byteData[26] = 0;
            sprite.byteData[15] = 0;
            sprite.byteData[2] = 0;
            sprite.byteData[10] = 0;
            sprite.byteData[4] = 0;
            sprite.byteData[14] = 0;
            sprite.byteData[6] = 0;
            sprite.byteData[7] = 0;
            sprite.byteData[11] = 0;
            sprite.byteData[13] = 0;
            sprite.byteData[9] = 0;
            sprite.byteData[0] = 0;
        }
        if (sprite.shortData != null) {
            // Clearing shortData[2] and [3] drops any detour point that chooseDetourPoint stored.
            sprite.shortData[2] = 0;
            sprite.shortData[3] = 0;
        }
        // linked[0] is the obstacle that steerAlongObstacle follows. Clearing it ends any walk
        // around an obstacle.
        if (sprite.linked != null) {
            sprite.linked[0] = null;
            sprite.linked[1] = null;
            sprite.linked[3] = null;
            sprite.linked[2] = null;
        }
    }

    /** Lets a guard notice the player within the given radius and lock on to them. */
    private void watchForHero(Sprite guard, int radius) {
        // While the player has flagData[1] set, guards stop tracking, reset to idle and lose their
        // lock in byteData[8].
        if (player.flagData[1]) {
            clearStatus(guard);
            guard.byteData[8] = 0;
            return;
        }
        int dx = player.posX - guard.posX;
        // Both y values are shifted by 25, so the shift cancels out and dy is simply the
        // difference in y. The form matches the target.y - 25 aim point used elsewhere.
        int dy = player.posY - 25 - (guard.posY - 25);
        // This is a strict squared comparison. A player at exactly radius distance counts as out
        // of range.
        if (dx * dx + dy * dy < radius * radius) {
            // flagData[7] makes the alert effect spawn only once per guard, because clearStatus
            // never clears that flag.
            if (!guard.flagData[7]) {
                guard.flagData[7] = true;
                spawnEffect(64, guard.posX, guard.posY - guard.boxHeight(1), (byte) 4);
            }
            // The lock is taken only when byteData[8] is fully zero, and it sets bit 1 together
            // with the target.
            if (guard.byteData[8] == 0) {
                guard.target = player;
                guard.byteData[8] |= 1;
            }
            if ((guard.byteData[8] & 1) != 0) {
                int index = SpriteLists.lists[0].length;
                Sprite wall;
                int left;
                int top;
                int width;
                int height;
                // find a wall the guard is standing against; stop if there is none
                do {
                    if (--index < 0) {
                        return;
                    }
                    left = (wall = SpriteLists.lists[0][index]).boxX(2);
                    top = wall.boxY(2);
                    width = wall.boxWidth(2);
                    height = wall.boxHeight(2);
                } while (!Collision.containsPoint(guard.posX, guard.posY, left + wall.posX, top + wall.posY, width, height));
                // Idle animations 0/4/8/12 switch to the matching wall animation 3/7/11/15 and set
                // facing to 3/2/1/0. Any other animation only sets flagData[4].
                switch (guard.action) {
                    case 0:
                        guard.setAction(3, 0);
                        guard.facing = 3;
                        break;
                    case 4:
                        guard.setAction(7, 0);
                        guard.facing = 2;
                        break;
                    case 8:
                        guard.setAction(11, 0);
                        guard.facing = 1;
                        break;
                    case 12:
                        guard.setAction(15, 0);
                        guard.facing = 0;
                        break;
                    default:
                        break;
                }
                guard.flagData[4] = true;
            }
        } else if ((guard.byteData[8] & 1) != 0) {
            // On losing the player, the target is dropped only in the idle or wall animations. The
            // lock bits are cleared in every case.
            switch (guard.action) {
                case 0:
                case 3:
                case 4:
                case 7:
                case 8:
                case 11:
                case 12:
                case 15:
                    guard.target = null;
                    break;
                default:
                    break;
            }
            guard.byteData[8] = 0;
        }
    }

    /** Moves a sprite along the obstacle it is blocked by until it has passed its edge. */
    private static void steerAlongObstacle(Sprite sprite, int moveX, int moveY, byte mode) {
        // Modes 1, 2 and 5..8 handle horizontal sliding. Modes 3..8 handle vertical sliding, so
        // modes 5..8 run both passes.
        if (mode == 1 || mode == 2 || mode == 6 || mode == 5 || mode == 7 || mode == 8) {
            // byteData[4] values 1 and 2 need linked[0] to be the blocking obstacle, which is read
            // here without a null check.
            switch (sprite.byteData[4]) {
                case 1:
                case 2:
                    {
                        Sprite obstacle;
                        int left;
                        int right = (left = (obstacle = sprite.linked[0]).posX + obstacle.boxX(1)) + obstacle.boxWidth(1);
                        // The slide direction in byteData[13] is chosen once and then kept until
                        // the edge is passed. 1 means toward right/bottom and 2 means toward
                        // left/top.
                        if (moveX > 0 && sprite.byteData[13] == 0) {
                            sprite.byteData[13] = 1;
                        }
                        if (moveX < 0 && sprite.byteData[13] == 0) {
                            sprite.byteData[13] = 2;
                        }
                        if (moveX == 0 && sprite.byteData[13] == 0) {
                            // With no input, the sprite slides toward the nearer edge. For
                            // example, x=30 between left=20 and right=100 gives 10 < 70, so it
                            // goes left.
                            if (sprite.posX - left < right - sprite.posX) {
                                sprite.byteData[13] = 2;
                            } else {
                                sprite.byteData[13] = 1;
                            }
                        }
                        switch (sprite.byteData[13]) {
                            case 1:
                                sprite.byteData[6] = 1;
                                sprite.byteData[7] = 0;
                                // Leaving happens once x plus the offset in byteData[21] passes
                                // the right edge. Then the link, the contact side and the
                                // direction are all cleared together.
                                if (sprite.posX + sprite.byteData[21] > right) {
                                    sprite.linked[0] = null;
                                    sprite.byteData[4] = 0;
                                    sprite.byteData[13] = 0;
                                }
                                break;
                            case 2:
                                sprite.byteData[6] = -1;
                                sprite.byteData[7] = 0;
                                // The left exit uses byteData[22] as its offset, and it is
                                // compared against the left edge.
                                if (sprite.posX + sprite.byteData[22] < left) {
                                    sprite.linked[0] = null;
                                    sprite.byteData[4] = 0;
                                    sprite.byteData[13] = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
        if (mode == 3 || mode == 4 || mode == 6 || mode == 5 || mode == 7 || mode == 8) {
            switch (sprite.byteData[4]) {
                case 3:
                case 4:
                    {
                        Sprite obstacle;
                        int top;
                        int bottom = (top = (obstacle = sprite.linked[0]).posY + obstacle.boxY(1)) + obstacle.boxHeight(1);
                        if (moveY > 0 && sprite.byteData[13] == 0) {
                            sprite.byteData[13] = 1;
                        }
                        if (moveY < 0 && sprite.byteData[13] == 0) {
                            sprite.byteData[13] = 2;
                        }
                        if (moveY == 0 && sprite.byteData[13] == 0) {
                            if (sprite.posY - top < bottom - sprite.posY) {
                                sprite.byteData[13] = 2;
                            } else {
                                sprite.byteData[13] = 1;
                            }
                        }
                        switch (sprite.byteData[13]) {
                            // In the vertical pass a direction of 0 returns early. It is
                            // unreachable after the choice above unless moveY is 0 and the choice
                            // gives 0.
                            case 0:
                                return;
                            case 1:
                                sprite.byteData[6] = 0;
                                sprite.byteData[7] = 1;
                                if (sprite.posY + sprite.byteData[23] > bottom) {
                                    sprite.linked[0] = null;
                                    sprite.byteData[4] = 0;
                                    sprite.byteData[13] = 0;
                                    return;
                                }
                                break;
                            case 2:
                                sprite.byteData[6] = 0;
                                sprite.byteData[7] = -1;
                                if (sprite.posY + sprite.byteData[24] < top) {
                                    sprite.linked[0] = null;
                                    sprite.byteData[4] = 0;
                                    sprite.byteData[13] = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }

    /**
     * Picks the side of an obstacle to walk around, judged by the distance to the target,
     * and stores that point in shortData[2] and shortData[3].
     */
    private static void chooseDetourPoint(Sprite sprite, Sprite obstacle, int left, int top, int width, int height, Sprite target, int reserved) {
        // In the vertical cases types 46 and 1 add 10 to the y picked: 20 pixels below the
        // obstacle edge, or the top edge itself. Type 17 keeps the point picked, 10 pixels away.
        if (obstacle.typeId == 46) {
            switch (obstacle.action) {
                case 0:
                case 3:
                    {
                        // The distance is measured from the target's aim point (y minus 25) to a
                        // point 10 pixels above and 10 below the obstacle, at its centre x.
                        int centerX = left + width / 2;
                        int above = top - 10;
                        int dxAbove = target.posX - centerX;
                        int dyAbove = target.posY - 25 - above;
                        int distanceAbove = dxAbove * dxAbove + dyAbove * dyAbove;
                        int below = top + height + 10;
                        int dxBelow = target.posX - centerX;
                        int dyBelow = target.posY - 25 - below;
                        // If the target is closer to the top point, the detour goes below the
                        // obstacle, and the other way round. With top=100 and height=20 the point
                        // is y=140 or y=100.
                        if (distanceAbove < dxBelow * dxBelow + dyBelow * dyBelow) {
                            sprite.shortData[2] = (short) centerX;
                            sprite.shortData[3] = (short) (below + 10);
                            break;
                        }
                        sprite.shortData[2] = (short) centerX;
                        sprite.shortData[3] = (short) (above + 10);
                        break;
                    }
                case 1:
                case 2:
                    {
                        // For the horizontal orientations the same rule applies on the left and
                        // right sides. Left=50 and width=30 give x=90 or x=40.
                        int leftSide = left - 10;
                        int centerY = top + height / 2;
                        int dxLeft = target.posX - leftSide;
                        int dyLeft = target.posY - 25 - centerY;
                        int distanceLeft = dxLeft * dxLeft + dyLeft * dyLeft;
                        int rightSide = left + width + 10;
                        int dxRight = target.posX - rightSide;
                        int dyRight = target.posY - 25 - centerY;
                        // Because this rule is not symmetric, the sprite detours on the side away
                        // from whichever probe point is nearer the target.
                        if (distanceLeft < dxRight * dxRight + dyRight * dyRight) {
                            sprite.shortData[2] = (short) rightSide;
                            sprite.shortData[3] = (short) centerY;
                            break;
                        }
                        sprite.shortData[2] = (short) leftSide;
                        sprite.shortData[3] = (short) centerY;
                        break;
                    }
                default:
                    break;
            }
        }
        if (obstacle.typeId == 1) {
            switch (obstacle.action) {
                case 0:
                    {
                        int centerX = left + width / 2;
                        int above = top - 10;
                        int dxAbove = target.posX - centerX;
                        int dyAbove = target.posY - 25 - above;
                        int distanceAbove = dxAbove * dxAbove + dyAbove * dyAbove;
                        int below = top + height + 10;
                        int dxBelow = target.posX - centerX;
                        int dyBelow = target.posY - 25 - below;
                        if (distanceAbove < dxBelow * dxBelow + dyBelow * dyBelow) {
                            sprite.shortData[2] = (short) centerX;
                            sprite.shortData[3] = (short) (below + 10);
                            break;
                        }
                        sprite.shortData[2] = (short) centerX;
                        sprite.shortData[3] = (short) (above + 10);
                        break;
                    }
                case 1:
                    {
                        int leftSide = left - 10;
                        int centerY = top + height / 2;
                        int dxLeft = target.posX - leftSide;
                        int dyLeft = target.posY - 25 - centerY;
                        int distanceLeft = dxLeft * dxLeft + dyLeft * dyLeft;
                        int rightSide = left + width + 10;
                        int dxRight = target.posX - rightSide;
                        int dyRight = target.posY - 25 - centerY;
                        if (distanceLeft < dxRight * dxRight + dyRight * dyRight) {
                            sprite.shortData[2] = (short) rightSide;
                            sprite.shortData[3] = (short) centerY;
                            break;
                        }
                        sprite.shortData[2] = (short) leftSide;
                        sprite.shortData[3] = (short) centerY;
                        break;
                    }
                default:
                    break;
            }
        }
        if (obstacle.typeId == 17) {
            switch (obstacle.action) {
                case 0:
                    {
                        int centerX = left + width / 2;
                        int above = top - 10;
                        int dxAbove = target.posX - centerX;
                        int dyAbove = target.posY - 25 - above;
                        int distanceAbove = dxAbove * dxAbove + dyAbove * dyAbove;
                        int below = top + height + 10;
                        int dxBelow = target.posX - centerX;
                        int dyBelow = target.posY - 25 - below;
                        // Type 17 returns here while the other types break; the result is the
                        // same, since this is the last check.
                        if (distanceAbove < dxBelow * dxBelow + dyBelow * dyBelow) {
                            sprite.shortData[2] = (short) centerX;
                            sprite.shortData[3] = (short) below;
                            return;
                        }
                        sprite.shortData[2] = (short) centerX;
                        sprite.shortData[3] = (short) above;
                        break;
                    }
                default:
                    break;
            }
        }
    }

    private void tickAndCountDown(Sprite sprite) {
        stopMoving(sprite);
        // shortData[4] counts down once per update call, with no lower bound, so it can go
        // negative.
        sprite.shortData[4]--;
    }

    /** Resolves overlaps with obstacles and switches between walking and wall animations. */
    private void checkObstacles(Sprite sprite) {
        // Obstacles are checked only while byteData[2] is 0. clearStatus clears byteData[2].
        if (sprite.byteData[2] == 0) {
            int index = SpriteLists.lists[1].length;
            while (--index >= 0) {
                Sprite obstacle;
                switch ((obstacle = SpriteLists.lists[1][index]).typeId) {
                    case 19:
                    case 44:
                    case 52:
                    case 53:
                    case 54:
                        {
                            int left = obstacle.boxX(1);
                            int top = obstacle.boxY(1);
                            int width = obstacle.boxWidth(1);
                            int height = obstacle.boxHeight(1);
                            // Obstacles whose box 1 is all zeros have no solid area, so they are
                            // skipped.
                            if (left == 0 && top == 0 && width == 0 && height == 0) {
                                continue;
                            }
                            resolveOverlap(sprite, obstacle, 3, 3);
                            continue;
                        }
                    default:
                        continue;
                }
            }
            int unitIndex = SpriteLists.lists[3].length;
            while (--unitIndex >= 0) {
                Sprite obstacle;
                switch ((obstacle = SpriteLists.lists[3][unitIndex]).typeId) {
                    case 67:
                        {
                            int left = obstacle.boxX(1);
                            int top = obstacle.boxY(1);
                            int width = obstacle.boxWidth(1);
                            int height = obstacle.boxHeight(1);
                            if (left == 0 && top == 0 && width == 0 && height == 0) {
                                continue;
                            }
                            resolveOverlap(sprite, obstacle, 3, 3);
                            continue;
                        }
                    default:
                        continue;
                }
            }
            int markerIndex = SpriteLists.lists[7].length;
            while (--markerIndex >= 0) {
                Sprite obstacle;
                switch ((obstacle = SpriteLists.lists[7][markerIndex]).typeId) {
                    case 58:
                    case 63:
                        {
                            int left = obstacle.boxX(1);
                            int top = obstacle.boxY(1);
                            int width = obstacle.boxWidth(1);
                            int height = obstacle.boxHeight(1);
                            if (left == 0 && top == 0 && width == 0 && height == 0) {
                                continue;
                            }
                            resolveOverlap(sprite, obstacle, 3, 3);
                            continue;
                        }
                    default:
                        continue;
                }
            }
            // misses counts walls whose box 2 does not hold the sprite's position. The count is
            // compared with the list length afterwards.
            int misses = 0;
            int wallIndex = SpriteLists.lists[0].length;
            while (--wallIndex >= 0) {
                Sprite wall;
                int left = (wall = SpriteLists.lists[0][wallIndex]).boxX(2);
                int top = wall.boxY(2);
                int width = wall.boxWidth(2);
                int height = wall.boxHeight(2);
                // Walking animations 0/1, 8/9, 16/17 and 24/25 switch to wall animations 2, 10, 18
                // and 26 and set facing 3, 2, 0 and 1.
                if (Collision.containsPoint(sprite.posX, sprite.posY, left + wall.posX, top + wall.posY, width, height)) {
                    switch (sprite.action) {
                        case 0:
                        case 1:
                            sprite.setAction(2, 0);
                            sprite.facing = 3;
                            break;
                        case 8:
                        case 9:
                            sprite.setAction(10, 0);
                            sprite.facing = 2;
                            break;
                        case 16:
                        case 17:
                            sprite.setAction(18, 0);
                            sprite.facing = 0;
                            break;
                        case 24:
                        case 25:
                            sprite.setAction(26, 0);
                            sprite.facing = 1;
                            break;
                        default:
                            break;
                    }
                } else {
                    misses++;
                }
                // Overlap with every wall is resolved whether or not the sprite is inside box 2 of
                // that wall.
                resolveOverlap(sprite, wall, 3, 5);
            }
            // touching no wall at all: go back to walking
            if (misses == SpriteLists.lists[0].length) {
                // Wall animations 2/10/18/26 and 32..35 go back to walking animations 1, 9, 17 and
                // 25. With an empty wall list misses is 0, so this branch runs too.
                switch (sprite.action) {
                    case 2:
                    case 32:
                        sprite.setAction(1, 0);
                        sprite.facing = 3;
                        return;
                    case 10:
                    case 33:
                        sprite.setAction(9, 0);
                        sprite.facing = 2;
                        return;
                    case 18:
                    case 34:
                        sprite.setAction(17, 0);
                        sprite.facing = 0;
                        return;
                    case 26:
                    case 35:
                        sprite.setAction(25, 0);
                        sprite.facing = 1;
                        return;
                    default:
                        return;
                }
            }
        }
    }

	private void fireWeapon(Sprite hero) {
		// weapon slot of the player
		byte weapon = player.byteData[20];
		// spread within the weapon's angle range
		int maxSpread = weaponTable[weapon][4];
		// The same random spread is shared by every shot in one call, so the three-way spread of
		// weapon 3 keeps its 10-degree spacing.
		int spread = Geometry.randomRange(-maxSpread, maxSpread);
		switch(weapon) {
			case 0:
			case 1:
			case 2:
				switch(hero.action) {
					case 6:
						spawnPlayerShot(3, hero.posX-2, hero.posY-24, (byte)3, spread);
						break;
					case 12:
						spawnPlayerShot(3, hero.posX-3, hero.posY-35, (byte)3, spread+180);
						break;
					case 20:
						spawnPlayerShot(3, hero.posX+18, hero.posY-27, (byte)3, spread+90);
						break;
					case 28:
						spawnPlayerShot(3, hero.posX-18, hero.posY-27, (byte)3, spread+270);
						break;
				}
				break;
			case 3:
				switch(hero.facing) {
					case 0:
						spawnPlayerShot(3, hero.posX-3, hero.posY-35, (byte)3, spread+80);
						spawnPlayerShot(3, hero.posX-3, hero.posY-35, (byte)3, spread+90);
						spawnPlayerShot(3, hero.posX-3, hero.posY-35, (byte)3, spread+100);
						break;
					case 1:
						spawnPlayerShot(3, hero.posX-3, hero.posY-35, (byte)3, spread+260);
						spawnPlayerShot(3, hero.posX-3, hero.posY-35, (byte)3, spread+270);
						spawnPlayerShot(3, hero.posX-3, hero.posY-35, (byte)3, spread+280);
						break;
					case 2:
						spawnPlayerShot(3, hero.posX-3, hero.posY-35, (byte)3, spread+170);
						spawnPlayerShot(3, hero.posX-3, hero.posY-35, (byte)3, spread+180);
						spawnPlayerShot(3, hero.posX-3, hero.posY-35, (byte)3, spread+190);
						break;
					case 3:
						spawnPlayerShot(3, hero.posX-3, hero.posY-35, (byte)3, spread-10);
						spawnPlayerShot(3, hero.posX-3, hero.posY-35, (byte)3, spread+0);
						spawnPlayerShot(3, hero.posX-3, hero.posY-35, (byte)3, spread+10);
						break;
				}
				break;
			case 4:
				// Weapon 4 fires nothing. It only turns the laser on, with a fresh zeroed
				// laserSegment each time.
				laserOn = true;
				laserSegment = new int[4];
				break;
			case 5:
				map.setMode(1);
				Sprite flame = null;
				switch(hero.facing) {
					case 0:
						flame = spawnFlame(hero.posX+23, hero.posY-27, (byte)3);
						flame.setAction(3,0);
						break;
					case 1:
						flame = spawnFlame(hero.posX-23, hero.posY-27, (byte)3);
						flame.setAction(2,0);
						break;
					case 2:
						flame = spawnFlame(hero.posX-3, hero.posY-46, (byte)3);
						flame.setAction(0,0);
						break;
					case 3:
						flame = spawnFlame(hero.posX-2, hero.posY-10, (byte)3);
						flame.setAction(1,0);
						break;
				}
				break;
			default:
				break;
		}
		if (weapon != 4) {
			// out of ammunition
			if (--weaponTable[weapon][8] == 0) {
				reloading = true;
			}
		}
	}

	private void aimAtNearestEnemy(Sprite hero) {
		if (Controller.isKeyHeld(262176)) {
			Sprite[] enemyList = SpriteLists.lists[5];
			if (enemyList.length != 0) {
				int i = enemyList.length;
				while (--i >= 0) {
					// skip dead enemies
					if (!enemyList[i].flagData[1]) {
						int dx = enemyList[i].posX - hero.posX;
						int dy = (enemyList[i].posY - 25) - (hero.posY - 25);
						int distanceSquared;
						// An enemy is a candidate only inside sightRange, compared as squared
						// distances to avoid a square root. Kind 42 is never targeted. An enemy
						// out of range clears the target even if an earlier enemy in the loop had
						// set it.
						if ((distanceSquared = dx * dx + dy * dy) < sightRange * sightRange && enemyList[i].typeId != 42) {
							hero.target = enemyList[i];
							// direction cosines toward the target
							int dirX = MathUtil.divFixed(MathUtil.toFixed(dx), MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
							int dirY = MathUtil.divFixed(MathUtil.toFixed(dy), MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
							if (dirX > angle345 && dirX <= angle15) {
								if (dy >= 0) {
									hero.facing = 3;
									if (isNotAiming(hero)) {
										hero.setAction(3,0);
									}
									break;
								}
								hero.facing = 2;
								if (isNotAiming(hero)) {
									hero.setAction(11,0);
								}
								break;
							}
							if (dirY >= angleBoundF && dirY <= angleBoundE) {
								if (dx >= 0) {
									hero.facing = 0;
									if (isNotAiming(hero)) {
										hero.setAction(19,0);
									}
									break;
								}
								hero.facing = 1;
								if (isNotAiming(hero)) {
									hero.setAction(27,0);
								}
								break;
							}
							if (dirX >= angle285 && dirX <= angle345) {
								if (dy >= 0) {
									if (isNotAiming(hero)) {
										hero.setAction(3,0);
									}
									break;
								}
								if (isNotAiming(hero)) {
									hero.setAction(11,0);
								}
								break;
							}
							if (dirX > angle15 && dirX <= angle75) {
								if (dy >= 0) {
									if (isNotAiming(hero)) {
										hero.setAction(3,0);
									}
									break;
								}
								if (isNotAiming(hero)) {
									hero.setAction(11,0);
								}
								break;
							}
						} else {
							hero.target = null;
						}
					}
				}
			} else {
				hero.target = null;
			}
			int weapon = hero.byteData[20];
			// The hero falls back to an idle attack action only when it is not recharging, its
			// delay counter has run out, its weapon still has ammunition and no enemy is in
			// sight.
			if (!reloading && hero.byteData[9] <= 0) {
				if (weaponTable[weapon][8] > 0 && hero.target == null) {
					switch(hero.facing) {
						case 3:
							hero.setAction(6,0);
							break;
						case 2:
							hero.setAction(12,0);
							break;
						case 1:
							hero.setAction(28,0);
							break;
						case 0:
							hero.setAction(20,0);
							break;
					}
				}
			}
		}
	}

	private static void checkDeath(Sprite entity) {
		// This runs only while shortData[1] (HP) is under 10 and the entity is not already
		// flagged dead. Setting flagData[1] makes it a one-time change. flagData[6] suppresses the
		// death animation but not the flags.
		if (entity.shortData[1] < 10 && !entity.flagData[1]) {
			if (!entity.flagData[6]) {
				switch(entity.facing) {
					case 3:
						entity.setAction(7,0);
						break;
					case 2:
						entity.setAction(15,0);
						break;
					case 1:
						entity.setAction(31,0);
						break;
					case 0:
						entity.setAction(23,0);
						break;
				}
			}
			entity.flagData[1] = true;
			entity.flagData[2] = true;
		}
	}

	private void checkGameOver() {
		// After death, frameCount gives a delay of more than 40 frames before anything happens.
		// While continues is positive, one unit is used up to change to state 2 and the state is
		// saved. At zero the game-over image is loaded and state 11 is entered.
		if (player.flagData[1] && ++frameCount > 40) {
			if (continues > 0) {
				Controller.setState(2);
				--continues;
				SmsPurchaseScreen.saveState();
			} else {
				Geometry.loadPak("/gameover.pak");
				gameOverImage = Geometry.loadImage(0);
				Geometry.closePak();
				Controller.initState(11);
				Controller.setState(11);
			}
		}
	}

	public static void resetPlayer() {
		player.byteData[16] = 30;
		player.byteData[17] = 0;
		player.flagData[1] = false;
		player.flagData[3] = false;
		player.flagData[2] = false;
		// The restored shortData[1] comes from playerHp, so that value must be set before this is
		// called.
		player.shortData[1] = playerHp;
		player.mode = 2;
		switch (player.typeId) {
			case 0:
				player.setAction(8,0);
				break;
		}
		player.visible = true;
	}

	private void updateState(Sprite sprite, int moveX, int moveY) {
		byte fireWait = getFireWait(sprite);
		switch (sprite.action) {
			case 0:
			case 4:
			case 8:
			case 12:
				switch (sprite.action) {
					case 0:
						sprite.facing = 3;
						break;
					case 4:
						sprite.facing = 2;
						break;
					case 8:
						sprite.facing = 1;
						break;
					case 12:
						sprite.facing = 0;
						break;
				}

				sprite.velX = 0;
				sprite.velY = 0;
				sprite.advance();

				if (sprite.target != null) {
					sprite.byteData[9] = fireWait;
					turnTowardTarget(500, sprite, aimActions);
				}

				// The input checks run in order and each one overrides the last. A nonzero moveY
				// therefore wins over moveX when both are set.
				if (moveX == 1) {
					sprite.setAction(14,0);
					sprite.facing = 0;
				}

				if (moveX == -1) {
					sprite.setAction(10,0);
					sprite.facing = 1;
				}

				if (moveY == 1) {
					sprite.setAction(2,0);
					sprite.facing = 3;
				}

				if (moveY == -1) {
					sprite.setAction(6,0);
					sprite.facing = 2;
				}
				break;
			case 2:
				sprite.advance();

				if (moveY == 0 && moveX == 0) {
					sprite.setAction(0,0);
					sprite.facing = 3;
				}

				if (moveY == 0 && moveX != 0) {
					if (moveX == 1) {
						sprite.setAction(14,0);
						sprite.facing = 0;
					} else {
						sprite.setAction(10,0);
						sprite.facing = 1;
					}
				}

				if (moveY == -1) {
					sprite.setAction(6,0);
					sprite.facing = 2;
					return;
				}
				break;
			case 3:
			case 7:
			case 11:
			case 15:
				sprite.velX = 0;
				sprite.velY = 0;
				sprite.advance();

				if (moveX == 1) {
					sprite.setAction(14,0);
					sprite.facing = 0;
				}
				if (moveX == -1) {
					sprite.setAction(10,0);
					sprite.facing = 1;
				}
				if (moveY == 1) {
					sprite.setAction(2,0);
					sprite.facing = 3;
				}
				if (moveY == -1) {
					sprite.setAction(6,0);
					sprite.facing = 2;
				}
				// byteData[15] counts ticks between retargeting, so the sprite turns toward its
				// target only once every aimTicksType6+1 ticks.
				if (sprite.byteData[15]++ == aimTicksType6) {
					if (sprite.target != null) {
						sprite.byteData[9] = fireWait;
						turnTowardTarget(500, sprite, aimActions);
					}
					sprite.byteData[15] = 0;
					return;
				}
				break;
			case 6:
				sprite.advance();
				if (moveY == 0 && moveX == 0) {
					sprite.setAction(4,0);
					sprite.facing = 2;
				}
				if (moveY == 0 && moveX != 0) {
					if (moveX == 1) {
						sprite.setAction(14,0);
						sprite.facing = 0;
					} else {
						sprite.setAction(10,0);
						sprite.facing = 1;
					}
				}

				if (moveY == 1) {
					sprite.setAction(2,0);
					sprite.facing = 3;
					return;
				}
				break;
			case 10:
				sprite.advance();

				if (moveY == 0 && moveX == 0) {
					sprite.setAction(8,0);
					sprite.facing = 1;
				}

				if (moveY != 0) {
					if (moveY == 1) {
						sprite.setAction(2,0);
						sprite.facing = 3;
					} else {
						sprite.setAction(6,0);
						sprite.facing = 2;
					}
				}

				if (moveX == 1) {
					sprite.setAction(14,0);
					sprite.facing = 0;
					return;
				}
				break;
			case 14:
				sprite.advance();

				if (moveY == 0 && moveX == 0) {
					sprite.setAction(12,0);
					sprite.facing = 0;
				}

				if (moveY != 0) {
					if (moveY == 1) {
						sprite.setAction(2,0);
						sprite.facing = 3;
					} else {
						sprite.setAction(6,0);
						sprite.facing = 2;
					}
				}

				if (moveX == -1) {
					sprite.setAction(10,0);
					sprite.facing = 1;
					return;
				}
				break;
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				sprite.velX = 0;
				sprite.velY = 0;
				// byteData[10] counts ticks up to attackTicks. Until it reaches attackTicks the
				// sprite only keeps turning toward its target and does not fire.
				if (sprite.byteData[10]++ != attackTicks) {
					turnTowardTarget(500, sprite, aimActions);
					return;
				}
				sprite.byteData[10] = attackTicks;
				if (sprite.frame == 0 && sprite.byteData[9] == 0) {
					turnTowardTarget(500, sprite, aimActions);

					// After attackRounds volleys, bit 0 of byteData[8] decides what happens next.
					// If it is set, the sprite goes back to a sight action and keeps its target. If
					// it is clear, the target is dropped and the sprite goes to idle or walk
					// depending on whether it was moving.
					if (++sprite.byteData[11] == attackRounds) {
						sprite.byteData[11] = 0;
						if ((sprite.byteData[8] & 1) != 0) {
							sprite.byteData[15] = 0;
							sprite.byteData[10] = 0;
							switch(sprite.facing) {
								case 0:
									sprite.setAction(15,0);
									break;
								case 1:
									sprite.setAction(11, 0);
									break;
								case 2:
									sprite.setAction(7, 0);
									break;
								case 3:
									sprite.setAction(3, 0);
									break;
							}
						} else {
							sprite.byteData[10] = 0;
							sprite.target = null;

							if (sprite.velX == 0 && sprite.velY == 0) {
								switch(sprite.facing) {
									case 0:
										sprite.setAction(12, 0);
										break;
									case 1:
										sprite.setAction(8, 0);
										break;
									case 2:
										sprite.setAction(4, 0);
										break;
									case 3:
										sprite.setAction(0, 0);
										break;
								}
							} else {
								switch(sprite.facing) {
									case 0:
										sprite.setAction(14, 0);
										break;
									case 1:
										sprite.setAction(10, 0);
										break;
									case 2:
										sprite.setAction(6, 0);
										break;
									case 3:
										sprite.setAction(2, 0);
										break;
								}
							}
						}
					}
				}

				// byteData[9] works as a delay counter. A shot is fired only after it counts up to
				// fireWait and the one-shot animation has finished. It is then reset to 0 so the
				// next volley waits again.
				if (sprite.byteData[9]++ != fireWait) {
					break;
				}
				sprite.byteData[9] = fireWait;
				if (!sprite.animateOnce()) {
					break;
				}
				sprite.byteData[9] = 0;
				fireEnemyShot(sprite);
				sprite.frame = 0;
				return;
			case 24:
			case 25:
			case 26:
			case 27:
				// While shortData[4] is positive the sprite is frozen in place and its recoil timer
				// does not advance.
				if (sprite.shortData[4] > 0) {
					sprite.velX = 0;
					sprite.velY = 0;
					return;
				}

				sprite.velX = 0;
				sprite.velY = 0;
				sprite.advance();

				// After 8 recoil ticks the sprite returns to the idle action for its facing, which
				// is always 12, 8, 4 or 0.
				if (++sprite.byteData[17] >= 8) {
					sprite.byteData[17] = 0;
					switch(sprite.facing) {
						case 0:
							sprite.setAction(12, 0);
							break;
						case 1:
							sprite.setAction(8, 0);
							break;
						case 2:
							sprite.setAction(4, 0);
							break;
						case 3:
							sprite.setAction(0, 0);
							break;
					}
					return;
				}

				if (sprite.byteData[17] > 4) {
					break;
				}

				// knockback slows down each frame
				int speed = (sprite.intData[2] -= 100) <= 0 ? 0 : MathUtil.max(0, sprite.intData[2]);

				byte pushX = sprite.byteData[18];
				byte pushY = sprite.byteData[19];

				// The length is the fixed-point magnitude of the (byteData[18], byteData[19])
				// vector. It scales intData[0] and intData[1], so those two act as a direction and
				// this length as the strength.
				int length = MathUtil.sqrtFixed(MathUtil.toFixed(pushX*pushX + pushY*pushY));

				int dx = MathUtil.mulFixed(MathUtil.mulFixed(length, speed), sprite.intData[0]);

				int dy = MathUtil.mulFixed(MathUtil.mulFixed(length, speed), sprite.intData[1]);

				sprite.velX = MathUtil.fromFixed(dx);
				sprite.velY = MathUtil.fromFixed(dy);
				return;
			default:
				break;
		}
	}

	private void updateAnimation(Sprite sprite) {
		switch (sprite.action) {
			case 0:
			case 4:
			case 8:
			case 12:
				switch (sprite.action) {
					case 0:
						sprite.facing = 3;
						break;

					case 4:
						sprite.facing = 2;
						break;

					case 8:
						sprite.facing = 1;
						break;

					case 12:
						sprite.facing = 0;
						break;
				}

				sprite.velX = 0;
				sprite.velY = 0;
				sprite.advance();

				if (sprite.target != null && sprite.byteData[26]++ == idleAimTicksType30) {
					sprite.byteData[26] = 0;
					aimAtTarget(500, sprite);
				}

				return;

			case 3:
			case 7:
			case 11:
			case 15:
				sprite.velX = 0;
				sprite.velY = 0;
				sprite.advance();

				if (sprite.byteData[15]++ == aimTicksType30) {
					sprite.byteData[15] = 0;
					if (sprite.target != null) {
						aimAtTarget(500, sprite);
					}
				}

				break;

			case 24:
			case 25:
			case 26:
			case 27:
				if (sprite.shortData[4] > 0) {
					sprite.velX = 0;
					sprite.velY = 0;
					return;
				}

				sprite.velX = 0;
				sprite.velY = 0;
				sprite.advance();

				if (++sprite.byteData[17] >= 8) {
					sprite.byteData[17] = 0;
					switch(sprite.facing) {
						case 0:
							sprite.setAction(12, 0);
							break;
						case 1:
							sprite.setAction(8, 0);
							break;
						case 2:
							sprite.setAction(4, 0);
							break;
						case 3:
							sprite.setAction(0, 0);
							break;
					}
					return;
				}

				if (sprite.byteData[17] > 4) {
					break;
				}

				// knockback slows down each frame
				int speed = (sprite.intData[2] -= 100) <= 0 ? 0 : MathUtil.max(0, sprite.intData[2]);

				byte pushX = sprite.byteData[18];
				byte pushY = sprite.byteData[19];

				int length = MathUtil.sqrtFixed(MathUtil.toFixed(pushX*pushX + pushY*pushY));

				int dx = MathUtil.mulFixed(MathUtil.mulFixed(length, speed), sprite.intData[0]);

				int dy = MathUtil.mulFixed(MathUtil.mulFixed(length, speed), sprite.intData[1]);

				sprite.velX = MathUtil.fromFixed(dx);
				sprite.velY = MathUtil.fromFixed(dy);
				return;

			case 36:
			case 37:
			case 38:
			case 39:
				sprite.velX = 0;
				sprite.velY = 0;
				int previousFrame = sprite.frame;
				if (sprite.animateOnce()) {
					++sprite.byteData[11];
					if (sprite.byteData[11] == burstType30) {
						sprite.byteData[11] = 0;

						switch(sprite.facing) {
							case 0:
								sprite.setAction(12, 0);
								break;

							case 1:
								sprite.setAction(8, 0);
								break;

							case 2:
								sprite.setAction(4, 0);
								break;

							case 3:
								sprite.setAction(0, 0);
								break;
						}

						// The target is dropped when bit 0 of byteData[8] is clear or the target's
						// shortData[1] is negative. With bit 0 set the sprite keeps chasing the
						// same target after the attack ends.
						if ((sprite.byteData[8] & 1) == 0 || sprite.target.shortData[1] < 0) {
							sprite.target = null;
						}
					} else {
						// Rewinding to frame 2 repeats the tail of the attack, including frame 4,
						// so each of the burstType30 rounds releases its own projectile.
						sprite.frame = 2;
					}
				} else {
					// launch a projectile toward the target on the release frame
					if (sprite.frame == 4 && previousFrame != 4) {
						Sprite proj = null;
						switch(sprite.action) {
							case 36:
								proj = spawnGrenade(31, sprite.posX, sprite.posY, (byte)3);
								break;
							case 37:
								proj = spawnGrenade(31, sprite.posX, sprite.posY, (byte)3);
								break;
							case 38:
								proj = spawnGrenade(31, sprite.posX, sprite.posY, (byte)3);
								break;
							case 39:
								proj = spawnGrenade(31, sprite.posX, sprite.posY, (byte)3);
								break;
						}
						proj.target = sprite.target;
						proj.intData = new int[5];
						proj.intData[0] = sprite.posX;
						proj.intData[1] = sprite.posY;
						proj.byteData = new byte[1];
						int toX = sprite.target.posX - sprite.posX;
						int toY = sprite.target.posY - sprite.posY;
						int toDist = toX * toX + toY * toY;
						// Unit direction in fixed point: the offset divided by the square root of
						// the squared distance. For an offset of (30, 40) the distance is 50, so
						// the components are 0.6 and 0.8. A target on the same spot gives a zero
						// divisor.
						int dirX = MathUtil.divFixed(MathUtil.toFixed(toX), MathUtil.sqrtFixed(MathUtil.toFixed(toDist)));
						int dirY = MathUtil.divFixed(MathUtil.toFixed(toY), MathUtil.sqrtFixed(MathUtil.toFixed(toDist)));

						proj.intData[2] = dirX;
						proj.intData[3] = dirY;
						proj.byteData[0] = 7;

						// Distance bands use the squared distance, so 50000 is about 224 pixels
						// and 500 about 22. A squared distance of 50000 or more keeps the default
						// value 7, and each nearer band lowers the stored value by one, down to 1
						// under 500.
						if (toDist < 50000 && toDist >= 30000) {
							proj.byteData[0] = 6;
						}

						if (toDist < 30000 && toDist >= 15000) {
							proj.byteData[0] = 5;
						}

						if (toDist < 15000 && toDist >= 8000) {
							proj.byteData[0] = 4;
						}

						if (toDist < 8000 && toDist >= 4000) {
							proj.byteData[0] = 3;
						}

						if (toDist < 4000 && toDist >= 500) {
							proj.byteData[0] = 2;
						}

						if (toDist < 500) {
							proj.byteData[0] = 1;
						}
					}
				}
				break;
			default:
				break;
		}
	}

    /**
     * Picks the nearest sprite in list 5 that does not have flagData[1] set, within sightRange,
     * and fires one projectile at it. Distances are compared squared, so no root is taken in the
     * loop. Because the sightRange*sightRange test is strict, a sprite at exactly that range is not
     * picked.
     */
    private final void fireAtNearestEnemy(Sprite sprite) {
        int lowestDist = Integer.MAX_VALUE;
        int i = SpriteLists.lists[5].length;
        while (--i >= 0) {
            if (SpriteLists.lists[5][i].flagData[1]) continue;
            int dx = SpriteLists.lists[5][i].posX - sprite.posX;
            // Both y values are shifted by 25, which cancels out, so dy is the plain vertical
            // difference.
            int dy = SpriteLists.lists[5][i].posY - 25 - (sprite.posY - 25);
            int distanceSquared;
            if ((distanceSquared = dx * dx + dy * dy) >= sightRange * sightRange || lowestDist <= distanceSquared) continue;
            lowestDist = distanceSquared;
            sprite.target = SpriteLists.lists[5][i];
        }
        // The target is only overwritten on a closer find, so a target left from an earlier call
        // still fires when nothing is in range. The method clears it before returning.
        if (sprite.target == null) return;
        // Each shot spends one unit from weaponTable[1][9]; that counter is not checked before the
        // shot.
        weaponTable[1][9]--;
        Sprite proj = spawnGrenade(31, sprite.posX, sprite.posY, (byte)3);
        proj.target = sprite.target;
        proj.intData = new int[5];
        proj.intData[0] = sprite.posX;
        proj.intData[1] = sprite.posY;
        proj.byteData = new byte[1];
        int dx = sprite.target.posX - sprite.posX;
        int dy = sprite.target.posY - sprite.posY;
        int dist = dx * dx + dy * dy;
        // The direction components are dx and dy divided by the distance in MathUtil's fixed-point
        // form. intData[0..1] hold the launch point and intData[2..3] the direction.
        int dirX = MathUtil.divFixed(MathUtil.toFixed(dx), MathUtil.sqrtFixed(MathUtil.toFixed(dist)));
        int dirY = MathUtil.divFixed(MathUtil.toFixed(dy), MathUtil.sqrtFixed(MathUtil.toFixed(dist)));
        proj.intData[2] = dirX;
        proj.intData[3] = dirY;
        proj.byteData[0] = 7;
        // byteData[0] is a distance band from the squared distance, from 1 (under 500) up to 7
        // (50000 and over). For example dx = 100, dy = 50 gives 12500, which falls in band 4.
        if (dist < 50000 && dist >= 30000) {
            proj.byteData[0] = 6;
        } else if (dist < 30000 && dist >= 15000) {
            proj.byteData[0] = 5;
        } else if (dist < 15000 && dist >= 8000) {
            proj.byteData[0] = 4;
        } else if (dist < 8000 && dist >= 4000) {
            proj.byteData[0] = 3;
        } else if (dist < 4000 && dist >= 500) {
            proj.byteData[0] = 2;
        } else if (dist < 500) {
            proj.byteData[0] = 1;
        }
        sprite.target = null;
    }

    /**
     * Spawns one enemy shot from a muzzle offset that depends on action, for actions 16 to 23 only.
     * The angle is the base direction plus 45 degrees per action step.
     */
    private final void fireEnemyShot(Sprite sprite) {
        byte weapon = sprite.byteData[20];
        int adjx = -weaponTable[weapon][4];
        // adjy is the negation of adjx, so the base angle always lies on a diagonal taken from
        // column 4 of weaponTable for byteData[20].
        int adjy = -adjx;
        int baseAngle = Geometry.angleOf(adjx, adjy);
        switch (sprite.action) {
            case 16: {
                spawnEnemyShot(sprite, 7, sprite.posX - 13, sprite.posY - 24, (byte)3, baseAngle + 315);
                break;
            }
            case 17: {
                spawnEnemyShot(sprite, 7, sprite.posX + 1, sprite.posY - 16, (byte)3, baseAngle + 0);
                break;
            }
            case 18: {
                spawnEnemyShot(sprite, 7, sprite.posX + 15, sprite.posY - 22, (byte)3, baseAngle + 45);
                break;
            }
            case 19: {
                spawnEnemyShot(sprite, 7, sprite.posX + 25, sprite.posY - 28, (byte)3, baseAngle + 90);
                break;
            }
            case 20: {
                spawnEnemyShot(sprite, 7, sprite.posX + 17, sprite.posY - 39, (byte)3, baseAngle + 135);
                break;
            }
            case 21: {
                spawnEnemyShot(sprite, 7, sprite.posX - 2, sprite.posY - 48, (byte)3, baseAngle + 180);
                break;
            }
            case 22: {
                spawnEnemyShot(sprite, 7, sprite.posX - 18, sprite.posY - 40, (byte)3, baseAngle + 225);
                break;
            }
            case 23: {
                spawnEnemyShot(sprite, 7, sprite.posX - 22, sprite.posY - 28, (byte)3, baseAngle + 270);
            }
        }
    }

    /**
     * Picks one of eight facing animations from animData (which needs at least 8 entries) and sets
     * facing, but only for targets within 500 units. The bands are tested in order, so a value that
     * fits two of them takes the first. If no band matches, the facing is left unchanged. range is
     * not read.
     */
    private static void turnTowardTarget(int range, Sprite sprite, byte[] animData) {
        if (sprite.target == null) return;
        int dx = sprite.target.posX - sprite.posX;
        int dy = sprite.target.posY - 25 - (sprite.posY - 25);
        int dist;
        if ((dist = dx * dx + dy * dy) < 500 * 500) {
            int dirX = MathUtil.divFixed(MathUtil.toFixed(dx), MathUtil.sqrtFixed(MathUtil.toFixed(dist)));
            int dirY = MathUtil.divFixed(MathUtil.toFixed(dy), MathUtil.sqrtFixed(MathUtil.toFixed(dist)));
            if (dirX > angle345 && dirX <= angle15) {
                if (dy >= 0) {
                    sprite.setAction(animData[0], 0);
                    sprite.facing = 3;
                    return;
                }
                sprite.setAction(animData[1], 0);
                sprite.facing = 2;
                return;
            }
            if (dirY >= angleBoundF && dirY <= angleBoundE) {
                if (dx >= 0) {
                    sprite.setAction(animData[2], 0);
                    sprite.facing = 0;
                    return;
                }
                sprite.setAction(animData[3], 0);
                sprite.facing = 1;
                return;
            }
            // The diagonal bands set facing to 1 (negative x side) or 0 (positive x side) whatever
            // the sign of dy, so facing only keeps four values.
            if (dirX >= angle285 && dirX <= angle345) {
                if (dy >= 0) {
                    sprite.setAction(animData[4], 0);
                    sprite.facing = 1;
                    return;
                }
                sprite.setAction(animData[5], 0);
                sprite.facing = 1;
                return;
            }
            if (dirX > angle15 && dirX <= angle75) {
                if (dy >= 0) {
                    sprite.setAction(animData[6], 0);
                    sprite.facing = 0;
                    return;
                }
                sprite.setAction(animData[7], 0);
                sprite.facing = 0;
                return;
            }
        }
    }

    /**
     * A four-way form of turnTowardTarget using fixed animations 36 to 39. Unlike it, dy here uses
     * the raw y values. Angles outside both bands leave the sprite as it is.
     */
    private static void aimAtTarget(int range, Sprite sprite) {
        if (sprite.target == null) return;
        int dx = sprite.target.posX - sprite.posX;
        int dy = sprite.target.posY - sprite.posY;
        int dist;
        if ((dist = dx * dx + dy * dy) < 500 * 500) {
            int dirX = MathUtil.divFixed(MathUtil.toFixed(dx), MathUtil.sqrtFixed(MathUtil.toFixed(dist)));
            int dirY = MathUtil.divFixed(MathUtil.toFixed(dy), MathUtil.sqrtFixed(MathUtil.toFixed(dist)));
            if (dirX > angle315 && dirX <= angle45) {
                if (dy >= 0) {
                    sprite.setAction(36, 0);
                    sprite.facing = 3;
                    return;
                }
                sprite.setAction(37, 0);
                sprite.facing = 2;
                return;
            }
            if (dirY >= sin225 && dirY <= 90) {
                if (dx >= 0) {
                    sprite.setAction(39, 0);
                    sprite.facing = 0;
                    return;
                }
                sprite.setAction(38, 0);
                sprite.facing = 1;
                return;
            }
        }
    }

    /**
     * Sweeps sprite1's box (byteData[21..24] offsets from its position) against sprite2's box for
     * one step and clamps velX/velY so sprite1 stops flush instead of entering. Returns false at
     * once when sprite1 is not moving, so a still sprite never records a hit.
     */
    private final boolean checkCollision(Sprite sprite1, Sprite sprite2) {
        int left2;
        int left1;
        int top2;
        int top1;
        int right1;
        int bottom1;
        int right2;
        int bottom2;
        if (sprite1.velX == 0 && sprite1.velY == 0) {
            return false;
        }
        left1 = sprite1.byteData[21] + sprite1.posX;
        right1 = sprite1.byteData[22] + sprite1.posX;
        top1 = sprite1.byteData[23] + sprite1.posY;
        bottom1 = sprite1.byteData[24] + sprite1.posY;
        right2 = (left2 = sprite2.posX + sprite2.boxX(1)) + sprite2.boxWidth(1);
        bottom2 = (top2 = sprite2.posY + sprite2.boxY(1)) + sprite2.boxHeight(1);
        // Horizontal contact is tested only when the vertical spans already overlap. With a box
        // from 10 to 20 moving right by 5 toward left2 = 22, velX is cut to 2; the contact is
        // reported only on the frame the gap is exactly 0.
        if (top1 < bottom2 && bottom1 > top2) {
            int gap;
            if (sprite1.velX > 0 && right1 <= left2) {
                gap = left2 - right1;
                sprite1.velX = gap < sprite1.velX ? gap : sprite1.velX;
                if (gap == 0) {
                    // byteData[4] records the side of contact: 4 for moving right, 3 for left, 2
                    // for down, 1 for up. linked[0] keeps the sprite that was touched.
                    sprite1.byteData[4] = 4;
                    sprite1.linked[0] = sprite2;
                    return true;
                }
            }
            if (sprite1.velX < 0 && left1 >= right2) {
                gap = right2 - left1;
                sprite1.velX = gap > sprite1.velX ? gap : sprite1.velX;
                if (gap == 0) {
                    sprite1.byteData[4] = 3;
                    sprite1.linked[0] = sprite2;
                    return true;
                }
            }
        }
        // Vertical contact mirrors the horizontal case and is tested only when the horizontal
        // spans overlap. Since horizontal runs first, a contact in x wins over one in y within the
        // same call.
        if (right1 > left2 && left1 < right2) {
            int gap;
            if (sprite1.velY > 0 && bottom1 <= top2) {
                gap = top2 - bottom1;
                sprite1.velY = gap < sprite1.velY ? gap : sprite1.velY;
                if (gap == 0) {
                    sprite1.byteData[4] = 2;
                    sprite1.linked[0] = sprite2;
                    return true;
                }
            }
            if (sprite1.velY < 0 && top1 >= bottom2) {
                gap = bottom2 - top1;
                sprite1.velY = gap > sprite1.velY ? gap : sprite1.velY;
                if (gap == 0) {
                    sprite1.byteData[4] = 1;
                    sprite1.linked[0] = sprite2;
                    return true;
                }
            }
        }
        // Neither span overlaps here, so sprite1 is approaching a corner diagonally. Gaps are
        // measured from each leading edge: dx1/dy1 toward the near sides of sprite2 when moving
        // right or down, dx2/dy2 when moving left or up.
        int dx1 = left2 - right1;
        int dy1 = top2 - bottom1;
        int dx2 = right2 - left1;
        int dy2 = bottom2 - top1;
        if (sprite1.velX > 0 && sprite1.velY > 0 && right1 <= left2 && bottom1 <= top2) {
            // Both axes are clamped only when both gaps are shorter than the step. If one axis
            // would still fall short of the corner, the diagonal move is left as it is.
            if (dx1 < sprite1.velX && dy1 < sprite1.velY) {
                sprite1.velX = dx1 < sprite1.velX ? dx1 : sprite1.velX;
                sprite1.velY = dy1 < sprite1.velY ? dy1 : sprite1.velY;
            }
            // Any diagonal approach counts as a collision even when velocity is left unchanged,
            // but linked[0] and byteData[4] are not set on this path.
            resolveBlockedMovement(dx1, dy1, sprite1);
            return true;
        }
        if (sprite1.velX > 0 && sprite1.velY < 0 && right1 <= left2 && top1 >= bottom2) {
            if (dx1 < sprite1.velX && dy2 > sprite1.velY) {
                sprite1.velX = dx1 < sprite1.velX ? dx1 : sprite1.velX;
                sprite1.velY = dy2 > sprite1.velY ? dy2 : sprite1.velY;
            }
            resolveBlockedMovement(dx1, dy2, sprite1);
            return true;
        }
        if (sprite1.velX < 0 && sprite1.velY > 0 && left1 >= right2 && bottom1 <= top2) {
            if (dx2 > sprite1.velX && dy1 < sprite1.velY) {
                sprite1.velX = dx2 > sprite1.velX ? dx2 : sprite1.velX;
                sprite1.velY = dy1 < sprite1.velY ? dy1 : sprite1.velY;
            }
            resolveBlockedMovement(dx2, dy1, sprite1);
            return true;
        }
        if (sprite1.velX < 0 && sprite1.velY < 0 && left1 >= right2 && top1 >= bottom2) {
            if (dx2 > sprite1.velX && dy2 > sprite1.velY) {
                sprite1.velX = dx2 > sprite1.velX ? dx2 : sprite1.velX;
                sprite1.velY = dy2 > sprite1.velY ? dy2 : sprite1.velY;
            }
            resolveBlockedMovement(dx2, dy2, sprite1);
            return true;
        }
        return false;
    }

    /**
     * Only when sprite sits exactly on the corner (both gaps 0) is its velocity replaced by one
     * axis along facing, at speed byteData[1]. Facing 0 goes +x, 1 goes -x, 2 goes -y, 3 goes +y.
     * The other axis keeps its clamped value, and any facing outside 0..3 changes nothing.
     */
    private static void resolveBlockedMovement(int gapX, int gapY, Sprite sprite) {
        if (gapX == 0 && gapY == 0) {
            switch (sprite.facing) {
                case 0: {
                    sprite.velX = sprite.byteData[1];
                    return;
                }
                case 1: {
                    sprite.velX = -sprite.byteData[1];
                    return;
                }
                case 2: {
                    sprite.velY = -sprite.byteData[1];
                    return;
                }
                case 3: {
                    sprite.velY = sprite.byteData[1];
                    return;
                }
            }
        }
    }

    // On a straight contact, sprite1 is nudged sideways when it touches near an edge of sprite2.
    private final boolean resolveOverlap(Sprite sprite1, Sprite sprite2, int unused, int bandDivisor) {
        int left2;
        int left1;
        int top2;
        int top1;
        int right1;
        int bottom1;
        int right2;
        int bottom2;
        int band;
        if (sprite1.velX == 0 && sprite1.velY == 0) {
            return false;
        }
        left1 = sprite1.byteData[21] + sprite1.posX;
        right1 = sprite1.byteData[22] + sprite1.posX;
        top1 = sprite1.byteData[23] + sprite1.posY;
        bottom1 = sprite1.byteData[24] + sprite1.posY;
        right2 = (left2 = sprite2.posX + sprite2.boxX(1)) + sprite2.boxWidth(1);
        bottom2 = (top2 = sprite2.posY + sprite2.boxY(1)) + sprite2.boxHeight(1);
        int sprite1CenterX = left1 + (right1 - left1 >> 1);
        int sprite1CenterY = top1 + (bottom1 - top1 >> 1);
        // Flush contact also nudges sprite1 perpendicular by 3 when its center lies in an edge
        // band of sprite2, so it slides around the corner instead of sticking. The band width is
        // the side length of sprite2 divided by bandDivisor in fixed point; unused is not read.
        if (top1 < bottom2 && bottom1 > top2) {
            int gap;
            if (sprite1.velX > 0 && right1 <= left2) {
                gap = left2 - right1;
                sprite1.velX = gap < sprite1.velX ? gap : sprite1.velX;
                if (gap == 0) {
                    sprite1.byteData[4] = 4;
                    band = MathUtil.divFixed(MathUtil.toFixed(bottom2 - top2), MathUtil.toFixed(bandDivisor));
                    // When the center is inside both bands, which can happen for a short side or a
                    // wide band, the second test runs later and overrides the first, so the nudge
                    // is +3.
                    if (MathUtil.toFixed(sprite1CenterY) < MathUtil.toFixed(top2) + band) {
                        sprite1.velY = -3;
                    }
                    if (MathUtil.toFixed(sprite1CenterY) > MathUtil.toFixed(bottom2) - band) {
                        sprite1.velY = 3;
                    }
                    return true;
                }
            }
            if (sprite1.velX < 0 && left1 >= right2) {
                gap = right2 - left1;
                sprite1.velX = gap > sprite1.velX ? gap : sprite1.velX;
                if (gap == 0) {
                    sprite1.byteData[4] = 3;
                    band = MathUtil.divFixed(MathUtil.toFixed(bottom2 - top2), MathUtil.toFixed(bandDivisor));
                    if (MathUtil.toFixed(sprite1CenterY) < MathUtil.toFixed(top2) + band) {
                        sprite1.velY = -3;
                    }
                    if (MathUtil.toFixed(sprite1CenterY) > MathUtil.toFixed(bottom2) - band) {
                        sprite1.velY = 3;
                    }
                    return true;
                }
            }
        }
        if (right1 > left2 && left1 < right2) {
            int gap;
            if (sprite1.velY > 0 && bottom1 <= top2) {
                gap = top2 - bottom1;
                sprite1.velY = gap < sprite1.velY ? gap : sprite1.velY;
                if (gap == 0) {
                    sprite1.byteData[4] = 2;
                    band = MathUtil.divFixed(MathUtil.toFixed(right2 - left2), MathUtil.toFixed(bandDivisor));
                    if (MathUtil.toFixed(sprite1CenterX) < MathUtil.toFixed(left2) + band) {
                        sprite1.velX = -3;
                    }
                    if (MathUtil.toFixed(sprite1CenterX) > MathUtil.toFixed(right2) - band) {
                        sprite1.velX = 3;
                    }
                    return true;
                }
            }
            if (sprite1.velY < 0 && top1 >= bottom2) {
                gap = bottom2 - top1;
                sprite1.velY = gap > sprite1.velY ? gap : sprite1.velY;
                if (gap == 0) {
                    sprite1.byteData[4] = 1;
                    band = MathUtil.divFixed(MathUtil.toFixed(right2 - left2), MathUtil.toFixed(bandDivisor));
                    if (MathUtil.toFixed(sprite1CenterX) < MathUtil.toFixed(left2) + band) {
                        sprite1.velX = -3;
                    }
                    if (MathUtil.toFixed(sprite1CenterX) > MathUtil.toFixed(right2) - band) {
                        sprite1.velX = 3;
                    }
                    return true;
                }
            }
        }
        int dx1 = left2 - right1;
        int dy1 = top2 - bottom1;
        int dx2 = right2 - left1;
        int dy2 = bottom2 - top1;
        if (sprite1.velX > 0 && sprite1.velY > 0 && right1 <= left2 && bottom1 <= top2) {
            if (dx1 < sprite1.velX && dy1 < sprite1.velY) {
                sprite1.velX = dx1 < sprite1.velX ? dx1 : sprite1.velX;
                sprite1.velY = dy1 < sprite1.velY ? dy1 : sprite1.velY;
            }
            resolveBlockedMovementAlt(dx1, dy1, sprite1);
            return true;
        }
        if (sprite1.velX > 0 && sprite1.velY < 0 && right1 <= left2 && top1 >= bottom2) {
            if (dx1 < sprite1.velX && dy2 > sprite1.velY) {
                sprite1.velX = dx1 < sprite1.velX ? dx1 : sprite1.velX;
                sprite1.velY = dy2 > sprite1.velY ? dy2 : sprite1.velY;
            }
            resolveBlockedMovementAlt(dx1, dy2, sprite1);
            return true;
        }
        if (sprite1.velX < 0 && sprite1.velY > 0 && left1 >= right2 && bottom1 <= top2) {
            if (dx2 > sprite1.velX && dy1 < sprite1.velY) {
                sprite1.velX = dx2 > sprite1.velX ? dx2 : sprite1.velX;
                sprite1.velY = dy1 < sprite1.velY ? dy1 : sprite1.velY;
            }
            resolveBlockedMovementAlt(dx2, dy1, sprite1);
            return true;
        }
        if (sprite1.velX < 0 && sprite1.velY < 0 && left1 >= right2 && top1 >= bottom2) {
            if (dx2 > sprite1.velX && dy2 > sprite1.velY) {
                sprite1.velX = dx2 > sprite1.velX ? dx2 : sprite1.velX;
                sprite1.velY = dy2 > sprite1.velY ? dy2 : sprite1.velY;
            }
            resolveBlockedMovementAlt(dx2, dy2, sprite1);
            return true;
        }
        return false;
    }

    /**
     * Same as resolveBlockedMovement; it is called only from resolveOverlap.
     */
    private static void resolveBlockedMovementAlt(int gapX, int gapY, Sprite sprite) {
        if (gapX == 0 && gapY == 0) {
            switch (sprite.facing) {
                case 0: {
                    sprite.velX = sprite.byteData[1];
                    return;
                }
                case 1: {
                    sprite.velX = -sprite.byteData[1];
                    return;
                }
                case 2: {
                    sprite.velY = -sprite.byteData[1];
                    return;
                }
                case 3: {
                    sprite.velY = sprite.byteData[1];
                    return;
                }
            }
        }
    }

    /**
     * Returns false only for the aiming actions 11, 3, 19 and 27.
     */
    private static boolean isNotAiming(Sprite sprite) {
        if (sprite.action == 11 || sprite.action == 3 || sprite.action == 19 || sprite.action == 27) {
            return false;
        }
        return true;
    }

    /**
     * Sets the hurt action (24..27) for the sprite's action group. Actions with no case keep their
     * current action.
     */
    private static void setHurtAction(Sprite sprite) {
        switch (sprite.action) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 21:
            case 37: {
                sprite.setAction(26, 0);
                break;
            }
            case 22: {
                sprite.setAction(26, 0);
                break;
            }
            case 16: {
                sprite.setAction(24, 0);
                break;
            }
            case 8:
            case 9:
            case 10:
            case 11:
            case 23:
            case 38: {
                sprite.setAction(24, 0);
                break;
            }
            case 17: {
                sprite.setAction(24, 0);
                break;
            }
            case 0:
            case 1:
            case 2:
            case 3:
            case 36:
            case 40:
            case 41:
            case 42:
            case 43: {
                sprite.setAction(24, 0);
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15:
            case 19:
            case 39: {
                sprite.setAction(25, 0);
                break;
            }
            case 18: {
                sprite.setAction(25, 0);
                break;
            }
            case 20: {
                sprite.setAction(27, 0);
                break;
            }
        }
    }

    /**
     * Column 0 of weaponTable gives the fire wait for the weapon row stored in byteData[20]. It
     * needs a valid row index.
     */
    private static byte getFireWait(Sprite sprite) {
        return (byte)weaponTable[sprite.byteData[20]][0];
    }

    // Updates every sprite of object list 1 according to its type.
    private void updateObjects() {
        // The loop walks list 1 from the last index to the first, and the length is read once
        // before it starts.
        int index = SpriteLists.lists[1].length;
        while (--index >= 0) {
            Sprite sprite = SpriteLists.lists[1][index];
            switch (sprite.typeId) {
                case 11:
                case 12:
                case 13:
                case 15:
                case 16:
                case 20:
                case 21:
                case 24:
                case 25:
                case 39:
                case 41:
                    sprite.advance();
                    continue;

                case 54:
                    if (isOnScreen(sprite)) {
                        // Each axis is -1, 0 or 1. If both opposing keys are held, they cancel to
                        // 0.
                        int dirX = (Controller.isKeyHeld(16400) ? -1 : 0) + (Controller.isKeyHeld(32832) ? 1 : 0);
                        int dirY = (Controller.isKeyHeld(4100) ? 1 : 0) + (Controller.isKeyHeld(8448) ? -1 : 0);
                        switch (sprite.action) {
                            case 0:
                                sprite.velX = 0;
                                sprite.velY = 0;
                                if (riding) {
                                    sprite.setAction(1, 0);
                                } else if (player.posX < sprite.posX && player.posY > sprite.posY - sprite.boxHeight(1) && player.posY < sprite.posY &&
                                        SpriteLists.collides(player, 1, sprite, 1)) {
                                    if (jeepHint != null) {
                                        jeepHint.advance();
                                    } else {
                                        // The effect sprite is created only once, on the first
                                        // frame the player stands in the zone. Later frames only
                                        // update it. It is removed as soon as the player leaves
                                        // the zone or the key below is pressed.
                                        jeepHint = spawnEffect(68, sprite.posX - 50, sprite.posY - 80, (byte) 4);
                                        jeepHint.setAction(5, 0);
                                    }
                                    // The effect sprite is removed before `ended` is set, so no
                                    // orphan effect stays in the sprite manager. `hitCounter` and
                                    // `boardingTimer` are reset together with the player's animation
                                    // change.
                                    if (Controller.isKeyHeld(262176)) {
                                        if (jeepHint != null) {
                                            spriteManager.remove(jeepHint);
                                            jeepHint = null;
                                        }
                                        hitCounter = 0;
                                        boardingTimer = 12;
                                        ended = true;
                                        player.setAction(22, 0);
                                    }
                                } else if (jeepHint != null) {
                                    spriteManager.remove(jeepHint);
                                    jeepHint = null;
                                }
                                break;

                            case 1:
                                if (!jeepWrecked) {
                                    sprite.velX = jeepSpeedX * dirX;
                                    // Vertical velocity is `jeepDriftY` plus `jeepSpeedY` per unit
                                    // of `dirY`. For example, with `jeepDriftY` 2, `jeepSpeedY` 3
                                    // and `dirY` -1 the velocity is 2 + 3 × -1 = -1.
                                    sprite.velY = jeepDriftY + jeepSpeedY * dirY;
                                    sprite.advance();
                                    // The scroll target leads by half the box height in the
                                    // direction of `dirY`. For example, with a box height of 40
                                    // and `dirY` 1 the target is posY - 40 + 20 = posY - 20. With
                                    // `dirY` 0 it is the top of the box.
                                    map.scrollTo(sprite.posX, sprite.posY - sprite.boxHeight(1) + sprite.boxHeight(1) / 2 * dirY, 100, 25);
                                }
                                break;
                        }
                        int i;
                        for (i = SpriteLists.lists[1].length; --i >= 0; ) {
                            Sprite other = SpriteLists.lists[1][i];
                            // This is the lower edge of the other sprite's box, and it is used
                            // below as its vertical reference.
                            int bottom = other.posY + other.boxHeight(1) + other.boxY(1);
                            switch (other.typeId) {
                                case 52:
                                case 53:
                                    if (SpriteLists.collides(sprite, 1, other, 1)) {
                                        // Overlapping type 52 and 53 sprites are pushed apart at 3
                                        // per axis. Each one moves away from the other.
                                        sprite.velX = sprite.posX < other.posX ? -3 : 3;
                                        other.velX = other.posX < sprite.posX ? -3 : 3;
                                        sprite.velY = sprite.posY < bottom ? -3 : 3;
                                        other.velY = bottom < sprite.posY ? -3 : 3;
                                        map.refresh(other);
                                    }
                                    break;
                            }
                        }

                        for (i = SpriteLists.lists[0].length; --i >= 0; ) {
                            Sprite sandbag = SpriteLists.lists[0][i];
                            switch (sandbag.typeId) {
                                case 1:
                                    if (SpriteLists.collides(sprite, 1, sandbag, 1)) {
                                        spawnDust(sandbag.posX, sandbag.posY);
                                        spriteManager.remove(sandbag);
                                    }
                            }
                        }

                        for (i = SpriteLists.lists[5].length; --i >= 0; ) {
                            Sprite enemy = SpriteLists.lists[5][i];
                            // Only sprites with shortData[1] > 0 react. Setting shortData[1] to -1
                            // below makes each sprite react once, not on every frame it stays
                            // overlapped.
                            if (SpriteLists.collides(sprite, 1, enemy, 1) && enemy.shortData[1] > 0) {
                                int left = enemy.posX + enemy.boxX(1);
                                int top = enemy.posY + enemy.boxY(1);
                                int width = enemy.boxWidth(1);
                                int height = enemy.boxHeight(1);
                                spawnEffect(27, Geometry.randomRange(left, left + width), Geometry.randomRange(top, top + height), (byte) 4);
                                enemy.shortData[1] = -1;
                                int dx = enemy.posX - player.posX;
                                // The two -20 offsets cancel, so dy equals the plain difference
                                // in posY.
                                int dy = enemy.posY + -20 - (player.posY + -20);
                                int distanceSquared = dx * dx + dy * dy;
                                // This normalizes (dx, dy) in fixed point. For example, dx 30 and
                                // dy 40 give a distanceSquared of 2500, a root of 50, and a
                                // direction of (0.6, 0.8).
                                int nx = MathUtil.divFixed(MathUtil.toFixed(dx), MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                                int ny = MathUtil.divFixed(MathUtil.toFixed(dy), MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                                enemy.intData[0] = nx;
                                enemy.intData[1] = ny;
                                int pushSpeed = MathUtil.toFixed(300);
                                // The unit direction is scaled by 300 in fixed point. With (0.6,
                                // 0.8) that gives (180, 240), which is then divided by the
                                // kind's knock-back divisor.
                                int pushX = MathUtil.mulFixed(pushSpeed, nx);
                                int pushY = MathUtil.mulFixed(pushSpeed, ny);
                                int divisor = knockbackDivisorOf(enemy);
                                int stepX = MathUtil.divFixed(pushX, divisor);
                                int stepY = MathUtil.divFixed(pushY, divisor);
                                // The cast to byte keeps only the low 8 bits. A speed outside
                                // -128..127 wraps around instead of clamping.
                                enemy.byteData[18] = (byte) MathUtil.fromFixed(stepX);
                                enemy.byteData[19] = (byte) MathUtil.fromFixed(stepY);
                                enemy.intData[2] = 1000;
                                enemy.shortData[4] = 0;
                                enemy.byteData[17] = 0;
                            }
                        }
                        // This block runs on every frame once the sprite's shortData[1] is
                        // negative or `jeepCountdown` has reached 0. Each frame advances
                        // `wreckBlink` and `wreckTicks` and marks `jeepWrecked`. While
                        // `jeepWrecked` is set, action 1 stops taking input.
                        if (sprite.shortData[1] < 0 || jeepCountdown == 0) {
                            sprite.velX = 0;
                            sprite.velY = 0;
                            // `visible` flips on each frame by the parity of `wreckBlink`, which
                            // makes the sprite blink.
                            sprite.visible = wreckBlink % 2 == 0;
                            wreckTicks++;
                            jeepWrecked = true;
                            wreckBlink++;
                            // After 41 frames of blinking, the counters are reset, `jeepCountdown`
                            // is restored to 15 and the controller moves to state 2.
                            if (wreckBlink > 40) {
                                wreckTicks = 0;
                                wreckBlink = 0;
                                jeepWrecked = false;
                                jeepCountdown = 15;
                                wreckTicks = 0;
                                Controller.setState(2);
                            }
                        }
                        // While `riding` is set, `jeepCountdown` drops by one every 22 ticks and
                        // never goes below 0. Starting from 15, it reaches 0 after 330 ticks,
                        // which triggers the block above.
                        if (riding && ++jeepTicks % 22 == 0) {
                            jeepCountdown = jeepCountdown <= 0 ? 0 : jeepCountdown - 1;
                        }
                        map.refresh(sprite);
                    }
                    break;

                case 72:
                    // The trigger rectangle is stored in intData[3..6] as x, y, width and height.
                    // It is not taken from the sprite's box.
                    if (Collision.intersects(player.posX + player.boxX(1), player.posY + player.boxY(1), player.boxWidth(1),
                            player.boxHeight(1), sprite.intData[3], sprite.intData[4], sprite.intData[5], sprite.intData[6])) {
                        Controller.playSound(7);
                        // The id is read before removal so it stays available after the sprite
                        // leaves the list.
                        scriptId = sprite.byteData[0];
                        spriteManager.remove(sprite);
                    }
                    break;

                case 53:
                case 52:
                    switch (sprite.action) {
                        case 0:
                        case 2:
                            sprite.velX = 0;
                            sprite.velY = 0;
                            sprite.advance();
                            if (jeep != null) {
                                // This is the gap between the jeep's top and the bottom of this
                                // sprite's box. A gap smaller than the jeep's height switches
                                // to action 1.
                                int gap = jeep.posY - (sprite.posY + sprite.boxHeight(1) + sprite.boxY(1));
                                if (gap < jeep.boxHeight(1)) {
                                    sprite.setAction(1, 0);
                                }
                            }
                            break;

                        case 1:
                        case 3:
                            int i;
                            for (i = SpriteLists.lists[0].length; --i >= 0; ) {
                                Sprite sandbag = SpriteLists.lists[0][i];
                                switch (sandbag.typeId) {
                                    case 1:
                                        if (SpriteLists.collides(sprite, 1, sandbag, 1)) {
                                            spawnDust(sandbag.posX, sandbag.posY);
                                            spriteManager.remove(sandbag);
                                        }
                                }
                            }
                            for (i = SpriteLists.lists[5].length; --i >= 0; ) {
                                Sprite enemy = SpriteLists.lists[5][i];
                                if (SpriteLists.collides(sprite, 1, enemy, 1) && enemy.shortData[1] > 0) {
                                    int left = enemy.posX + enemy.boxX(1);
                                    int top = enemy.posY + enemy.boxY(1);
                                    int width = enemy.boxWidth(1);
                                    int height = enemy.boxHeight(1);
                                    spawnEffect(27, Geometry.randomRange(left, left + width), Geometry.randomRange(top, top + height), (byte) 4);
                                    enemy.shortData[1] = -1;
                                    int dx = enemy.posX - player.posX;
                                    int dy = enemy.posY + -20 - (player.posY + -20);
                                    int distanceSquared = dx * dx + dy * dy;
                                    int nx = MathUtil.divFixed(MathUtil.toFixed(dx), MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                                    int ny = MathUtil.divFixed(MathUtil.toFixed(dy), MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                                    enemy.intData[0] = nx;
                                    enemy.intData[1] = ny;
                                    int pushSpeed = MathUtil.toFixed(300);
                                    int pushX = MathUtil.mulFixed(pushSpeed, nx);
                                    int pushY = MathUtil.mulFixed(pushSpeed, ny);
                                    int divisor = knockbackDivisorOf(enemy);
                                    int stepX = MathUtil.divFixed(pushX, divisor);
                                    int stepY = MathUtil.divFixed(pushY, divisor);
                                    enemy.byteData[18] = (byte) MathUtil.fromFixed(stepX);
                                    enemy.byteData[19] = (byte) MathUtil.fromFixed(stepY);
                                    enemy.intData[2] = 1000;
                                    enemy.shortData[4] = 0;
                                    enemy.byteData[17] = 0;
                                }
                            }
                            sprite.advance();
                            // velY is set after update(), so the -5 only takes effect on the next
                            // frame's update.
                            sprite.velY = -5;
                            break;
                    }
                    // flagData[0] marks this sprite as the one being resolved. It must be cleared
                    // again below, or later sprites would stop their scan at it.
                    sprite.flagData[0] = true;
                    Sprite[] others = SpriteLists.lists[1];
                    // Each colliding index is put at the front of hits. Because idx counts down,
                    // hits ends up in ascending index order.
                    byte[] hits = new byte[0];
                    // idx is a byte, so this depends on list 1 holding at most 128 sprites. A
                    // longer list would make the starting index negative.
                    for (byte idx = (byte) (others.length - 1); idx >= 0; idx--) {
                        if (SpriteLists.collides(sprite, 1, others[idx], 1)) {
                            (hits = Geometry.insert(hits, 0, 1))[0] = idx;
                        }
                    }
                    // Push overlapping objects apart; stop at the first one flagged as being
                    // processed.
                    scan:
                    for (int h = hits.length - 1; h >= 0; h--) {
                        Sprite other = SpriteLists.lists[1][hits[h]];
                        switch (other.typeId) {
                            case 52:
                            case 53:
                                if (other.flagData[0]) {
                                    break scan;
                                }
                                if (sprite.posX < other.posX) {
                                    sprite.velX = -3;
                                    other.velX = 3;
                                } else {
                                    sprite.velX = 3;
                                    other.velX = -3;
                                }
                                if (sprite.posY < other.posY) {
                                    sprite.velY = -3;
                                    other.velY = 3;
                                } else {
                                    sprite.velY = 3;
                                    other.velY = -3;
                                }
                                break;
                        }
                    }
                    sprite.flagData[0] = false;
                    map.refresh(sprite);
                    break;

                case 62:
                    switch (sprite.action) {
                        case 0:
                            sprite.advance();
                            break;
                    }
                    break;

                case 40:
                    sprite.advance();
                    // The box is taken from shortData: x offset shortData[1], width shortData[2] -
                    // shortData[1], y offset shortData[3], and height shortData[0] - shortData[3].
                    if (Collision.intersects(sprite.posX + sprite.shortData[1], sprite.posY + sprite.shortData[3], sprite.shortData[2] - sprite.shortData[1], (sprite.shortData[0] - sprite.shortData[3]), player.posX + player.boxX(1),
                            player.posY + player.boxY(1), player.boxWidth(1), player.boxHeight(1))) {
                        switch (sprite.action) {
                            case 0:
                                switch (server.action) {
                                    case 0:
                                        dialog = new Dialog(map, this);
                                        // The dialog receives these commands in the order they are
                                        // added.
                                        Dialog.commands.addElement(new String[]{"7", "ON"});
                                        Dialog.commands.addElement(new String[]{"6", "1"});
                                        Dialog.commands.addElement(new String[]{"1", String.valueOf(server.posX), String.valueOf(server.posY), "slide"});
                                        Dialog.commands.addElement(new String[]{"6", "1"});
                                        Dialog.commands.addElement(new String[]{"3", "22"});
                                        Dialog.commands.addElement(new String[]{"6", "1"});
                                        Dialog.commands.addElement(new String[]{"7", "OFF"});
                                        Dialog.commands.addElement(new String[]{"6", "1"});
                                        // `cutScenePending` is set together with the new dialog.
                                        cutScenePending = true;
                                        // The player is moved 40 against each facing value, so the
                                        // trigger box is no longer overlapped on the next frame.
                                        switch (player.facing) {
                                            case 0:
                                                player.posX -= 40;
                                                break;
                                            case 1:
                                                player.posX += 40;
                                                break;
                                            case 2:
                                                player.posY += 40;
                                                break;
                                            case 3:
                                                player.posY -= 40;
                                                break;
                                        }
                                        Controller.playSound(7);
                                        break;
                                    case 1:
                                        nextLevel();
                                        break;
                                }
                                break;
                            case 1:
                                // Action 1 completes only when list 5 is empty.
                                if (SpriteLists.lists[5].length == 0) {
                                    nextLevel();
                                }
                                break;
                            case 2:
                                nextLevel();
                                break;
                        }
                    }
                    break;
            }
        }
    }

    // The weapon icons of list 2 are removed when the player touches them or when their timer runs
    // out.
    private void updateWeaponIcons() {
        // The length is read once and the list is walked from the end toward index 0. A sprite
        // removed during the walk has already been visited.
        int index = SpriteLists.lists[2].length;
        while (--index >= 0) {
            Sprite sprite = SpriteLists.lists[2][index];
            sprite.advance();
            if (SpriteLists.collides(sprite, 10, player, 4)) {
                switch (sprite.typeId) {
                    case 70:
                        // The slot being left has its maxAmmo entry reset to its fullAmmo
                        // entry. A byteData[20] value outside 0..5 resets nothing.
                        switch (player.byteData[20]) {
                            case 0:
                                maxAmmo[0] = fullAmmo[0];
                                break;
                            case 1:
                                maxAmmo[1] = fullAmmo[1];
                                break;
                            case 2:
                                maxAmmo[2] = fullAmmo[2];
                                break;
                            case 3:
                                maxAmmo[3] = fullAmmo[3];
                                break;
                            case 4:
                                maxAmmo[4] = fullAmmo[4];
                                break;
                            case 5:
                                maxAmmo[5] = fullAmmo[5];
                                break;
                            default:
                                break;
                        }
                        player.byteData[9] = 0;
                        switch (sprite.action) {
                            case 0:
                                {
                                    int[] prev = carriedWeapons[0];
                                    (carriedWeapons = new int[2][11])[0] = prev;
                                    carriedWeapons[1] = weaponTable[4];
                                    player.byteData[20] = 4;
                                    // Setting column 8 from column 6 restarts that slot's
                                    // countdown at its full length. drawLaserBeam counts slot 4's
                                    // column 8 down by one per drawn frame.
                                    weaponTable[4][8] = weaponTable[4][6];
                                    weaponTable[4][9] = 9;
                                    break;
                                }
                            case 1:
                                {
                                    int[] prev = carriedWeapons[0];
                                    (carriedWeapons = new int[2][11])[0] = prev;
                                    carriedWeapons[1] = weaponTable[2];
                                    player.byteData[20] = 2;
                                    weaponTable[2][8] = weaponTable[2][6];
                                    weaponTable[2][9] = 9;
                                    break;
                                }
                            case 2:
                                {
                                    int[] prev = carriedWeapons[0];
                                    (carriedWeapons = new int[2][11])[0] = prev;
                                    carriedWeapons[1] = weaponTable[3];
                                    player.byteData[20] = 3;
                                    weaponTable[3][8] = weaponTable[3][6];
                                    weaponTable[3][9] = 9;
                                    break;
                                }
                            case 3:
                                {
                                    int[] prev = carriedWeapons[0];
                                    (carriedWeapons = new int[2][11])[0] = prev;
                                    carriedWeapons[1] = weaponTable[1];
                                    player.byteData[20] = 1;
                                    weaponTable[1][8] = weaponTable[1][6];
                                    weaponTable[1][9] = 9;
                                    break;
                                }
                            case 4:
                                {
                                    int[] prev = carriedWeapons[0];
                                    (carriedWeapons = new int[2][11])[0] = prev;
                                    carriedWeapons[1] = weaponTable[5];
                                    player.byteData[20] = 5;
                                    weaponTable[5][8] = weaponTable[5][6];
                                    weaponTable[5][9] = 9;
                                    break;
                                }
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                spriteManager.remove(sprite);
            }
            // The lifetime counter is decremented every frame, even on a frame when the sprite was
            // touched. Only an exact hit of zero removes the sprite, so a timer that starts at 0
            // or below is never removed by this check.
            if (--sprite.shortData[1] == 0) {
                spriteManager.remove(sprite);
            }
        }
    }

    // Per-type behaviour of the hazards in list 7.
    private void updateHazards() {
        int index = SpriteLists.lists[7].length;
        while (true) {
            if (--index < 0) {
                return;
            }
            Sprite sprite = SpriteLists.lists[7][index];
            switch (sprite.typeId) {
                case 23:
                    // Spawning runs only on every fourth frame, when the low two bits of the frame
                    // are zero. Each spawn uses up one of byteData[0]. When none are left, the
                    // sprite is removed on the next fourth frame.
                    if (sprite.flagData[0] && (Geometry.frameCounter & 3) == 0) {
                        if (sprite.byteData[0] > 0) {
                            Sprite spawned;
                            (spawned = spawnSoldier(5, sprite.posX + Geometry.randomRange(-10, 10), sprite.posY + Geometry.randomRange(-10, 10), (byte) 2)).byteData[8] = 16;
                            spawned.target = player;
                            sprite.byteData[0]--;
                            continue;
                        }
                        spriteManager.remove(sprite);
                    }
                    continue;
                case 45:
                    if (isOnScreen(sprite)) {
                        sprite.advance();
                        // A hit needs the player to be near, without flagData[0], and at a
                        // non-negative shortData[1]. Each hit takes 10 from shortData[1], so it can
                        // go negative, and that blocks further hits until it rises again.
                        if (SpriteLists.collides(sprite, 2, player, 1) && !player.flagData[0] && player.shortData[1] >= 0) {
                            player.shortData[1] -= 10;
                            player.byteData[17] = 0;
                            // Facings 0, 1, 2 and 3 map to actions 39, 38, 37 and 36. Any other
                            // facing keeps the current action.
                            switch (player.facing) {
                                case 0:
                                    player.setAction(39, 0);
                                    continue;
                                case 1:
                                    player.setAction(38, 0);
                                    continue;
                                case 2:
                                    player.setAction(37, 0);
                                    continue;
                                case 3:
                                    player.setAction(36, 0);
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                    continue;
                case 50:
                    {
                        sprite.advance();
                        int halfSpan;
                        // Actions 0 and 1 move vertically and take their size from intData[6].
                        // Every other action takes intData[5], but only actions 2 and 3 then
                        // move.
                        if (sprite.action != 0 && sprite.action != 1) {
                            halfSpan = MathUtil.toFixed(sprite.intData[5] >> 1);
                        } else {
                            halfSpan = MathUtil.toFixed(sprite.intData[6] >> 1);
                        }
                        // intData[0] is advanced by swingStep once for the cosine and again for
                        // the sine. Over one frame it moves by 2 × swingStep, so with swingStep = 1
                        // it goes from 10 to 12, and cos and sin are read from different values
                        // (11 and 12).
                        int cos = MathUtil.cosOf(MathUtil.toFixed(sprite.intData[0] += swingStep));
                        int sin = MathUtil.sinOf(MathUtil.toFixed(sprite.intData[0] += swingStep));
                        switch (sprite.action) {
                            case 0:
                            case 1:
                                {
                                    // Only y changes here. It is halfSpan times the sine, plus
                                    // the offset in intData[4], plus half the extent in intData[6].
                                    int newY = MathUtil.fromFixed(MathUtil.mulFixed(halfSpan, sin)) + sprite.intData[4] + (sprite.intData[6] >> 1);
                                    sprite.setPosition(sprite.posX, newY);
                                    continue;
                                }
                            case 2:
                            case 3:
                                // Only x changes here. It is halfSpan times the cosine, plus the
                                // offset in intData[3], plus half the extent in intData[5].
                                sprite.setPosition(MathUtil.fromFixed(MathUtil.mulFixed(halfSpan, cos)) + sprite.intData[3] + (sprite.intData[5] >> 1), sprite.posY);
                                continue;
                            default:
                                continue;
                        }
                    }
                case 58:
                    // This sprite is not advanced here. Its byteData[0] must be run down elsewhere
                    // before it explodes and is removed.
                    if (sprite.byteData[0] <= 0) {
                        spawnEffect(32, sprite.posX, sprite.posY, (byte) 4);
                        attackTargetsInRange(sprite, jerricanDamage, jerricanRange, (byte) 3);
                        spriteManager.remove(sprite);
                    }
                    continue;
                case 59:
                    if (isOnScreen(sprite)) {
                        sprite.advance();
                        if (SpriteLists.collides(sprite, 2, player, 1) && !player.flagData[0] && player.shortData[1] >= 0) {
                            player.shortData[1] -= 10;
                            player.byteData[17] = 0;
                            switch (player.facing) {
                                case 0:
                                    player.setAction(39, 0);
                                    continue;
                                case 1:
                                    player.setAction(38, 0);
                                    continue;
                                case 2:
                                    player.setAction(37, 0);
                                    continue;
                                case 3:
                                    player.setAction(36, 0);
                                    continue;
                                default:
                                    continue;
                            }
                        }
                    }
                    continue;
                case 60:
                    if (isOnScreen(sprite)) {
                        sprite.advance();
                        // A touch by the player, unlock 4, or a touch by any sprite of list 5
                        // arms the sprite. armed is never cleared here.
                        if (SpriteLists.collides(sprite, 12, player, 4) || SmsPurchaseScreen.isUnlocked(4)) {
                            sprite.armed = true;
                        }
                        int i = SpriteLists.lists[5].length;
                        while (--i >= 0) {
                            if (SpriteLists.collides(sprite, 12, SpriteLists.lists[5][i], 4)) {
                                sprite.armed = true;
                            }
                        }
                        // Once armed, the counter advances one per on-screen frame. The explosion
                        // happens on the 11th such frame, when the count passes 10.
                        if (sprite.armed && ++sprite.byteData[0] > 10) {
                            spawnEffect(32, sprite.posX, sprite.posY, (byte) 4);
                            attackTargetsInRange(sprite, mineDamage, mineRange, (byte) 3);
                            spriteManager.remove(sprite);
                        }
                    }
                    continue;
                case 63:
                    sprite.advance();
                    switch (sprite.action) {
                        case 0:
                            // Action 0 is not removed. When byteData[0] is at or below zero, it
                            // spawns an effect once and switches to action 1.
                            if (sprite.byteData[0] <= 0) {
                                spawnEffect(32, sprite.posX, sprite.posY, (byte) 4);
                                sprite.setAction(1, 0);
                            }
                            continue;
                        default:
                            continue;
                    }
                default:
                    continue;
            }
        }
    }

    // Draws the colour-cycling laser beam from the player in the facing direction.
    private final void drawLaserBeam(Graphics graphics) {
        if (laserOn) {
            int[] row = weaponTable[4];
            // The countdown in slot 4's column 8 drops by one on every drawn frame while the beam
            // is active. reloading is set only when it lands exactly on 0.
            if (--row[8] == 0) {
                reloading = true;
            }
            int range = weaponTable[4][3];
            // screenX and screenY are the player's position in screen space. Map lookups add the
            // map offset back to get world space.
            int screenX = player.posX - TileMap.cameraX;
            int screenY = player.posY - TileMap.cameraY;
            // The colour cycles red, green, blue with the frame number, one step per frame.
            switch (Geometry.frameCounter % 3) {
                case 0:
                    graphics.setColor(16711680);
                    break;
                case 1:
                    graphics.setColor(65280);
                    break;
                case 2:
                    graphics.setColor(255);
                    break;
                default:
                    break;
            }
            switch (player.facing) {
                case 0:
                    {
                        int startX;
                        int endX = startX = screenX + 28;
                        int startY;
                        int endY = startY = screenY - 28;
                        int hit = 0;
                        int step = 0;
                        // The beam walks out one pixel at a time while cells are non-zero
                        // (open). It stops at the first blocked cell (0), so range limits how far
                        // it looks.
                        while (step < range) {
                            endX = startX + step;
                            if (map.getCell(endX + TileMap.cameraX, startY + TileMap.cameraY) != 0) {
                                step++;
                                continue;
                            }
                            // The marker sprite is created only once. After laserMark is set,
                            // later stops do not spawn another one.
                            if (laserMark == null) {
                                laserMark = spawnEffect(35, endX + TileMap.cameraX, startY + TileMap.cameraY, (byte) 4);
                            }
                            hit = 1;
                            break;
                        }
                        // If no blocked cell lies within range, the line runs the full range.
                        if (hit == 0) {
                            endX = startX + range;
                        }
                        // laserSegment holds the segment in world space as x0, y0, x1, y1. A
                        // non-null result from hitAlongLaser replaces the end of the line.
                        laserSegment[0] = startX + TileMap.cameraX;
                        laserSegment[1] = startY + TileMap.cameraY;
                        laserSegment[2] = endX + TileMap.cameraX;
                        laserSegment[3] = startY + TileMap.cameraY;
                        int[] hitPoint;
                        if ((hitPoint = hitAlongLaser(laserSegment)) != null) {
                            endX = hitPoint[0];
                            endY = hitPoint[1];
                        }
                        // Two lines one pixel apart make the beam two pixels thick. Horizontal
                        // beams are offset in y and vertical beams in x.
                        graphics.drawLine(startX, startY, endX, endY);
                        graphics.drawLine(startX, startY + 1, endX, endY + 1);
                        break;
                    }
                case 1:
                    {
                        int startX;
                        // Each facing has its own start offset from the player. Facings 0 and 1
                        // run horizontally and facings 2 and 3 run vertically.
                        int endX = startX = screenX - 28;
                        int startY;
                        int endY = startY = screenY - 28;
                        int hit = 0;
                        int step = 0;
                        while (step < range) {
                            endX = startX - step;
                            if (map.getCell(endX + TileMap.cameraX, startY + TileMap.cameraY) != 0) {
                                step++;
                                continue;
                            }
                            if (laserMark == null) {
                                laserMark = spawnEffect(35, endX + TileMap.cameraX, startY + TileMap.cameraY, (byte) 4);
                            }
                            hit = 1;
                            break;
                        }
                        if (hit == 0) {
                            endX = startX - range;
                        }
                        laserSegment[0] = startX + TileMap.cameraX;
                        laserSegment[1] = startY + TileMap.cameraY;
                        laserSegment[2] = endX + TileMap.cameraX;
                        laserSegment[3] = startY + TileMap.cameraY;
                        int[] hitPoint;
                        if ((hitPoint = hitAlongLaser(laserSegment)) != null) {
                            endX = hitPoint[0];
                            endY = hitPoint[1];
                        }
                        graphics.drawLine(startX, startY, endX, endY);
                        graphics.drawLine(startX, startY + 1, endX, endY + 1);
                        return;
                    }
                case 2:
                    {
                        int startX;
                        int endX = startX = screenX - 5;
                        int startY;
                        int endY = startY = screenY - 45;
                        int hit = 0;
                        int step = 0;
                        while (step < range) {
                            endY = startY - step;
                            if (map.getCell(startX + TileMap.cameraX, endY + TileMap.cameraY) != 0) {
                                step++;
                                continue;
                            }
                            if (laserMark == null) {
                                laserMark = spawnEffect(35, startX + TileMap.cameraX, endY + TileMap.cameraY, (byte) 4);
                            }
                            hit = 1;
                            break;
                        }
                        if (hit == 0) {
                            endY = startY - range;
                        }
                        laserSegment[0] = startX + TileMap.cameraX;
                        laserSegment[1] = startY + TileMap.cameraY;
                        laserSegment[2] = startX + TileMap.cameraX;
                        laserSegment[3] = endY + TileMap.cameraY;
                        int[] hitPoint;
                        if ((hitPoint = hitAlongLaser(laserSegment)) != null) {
                            endX = hitPoint[0];
                            endY = hitPoint[1];
                        }
                        graphics.drawLine(startX, startY, endX, endY);
                        graphics.drawLine(startX + 1, startY, endX + 1, endY);
                        return;
                    }
                case 3:
                    {
                        int startX;
                        int endX = startX = screenX - 3;
                        int startY;
                        int endY = startY = screenY - 13;
                        int hit = 0;
                        int step = 0;
                        while (step < range) {
                            endY = startY + step;
                            if (map.getCell(startX + TileMap.cameraX, endY + TileMap.cameraY) != 0) {
                                step++;
                                continue;
                            }
                            if (laserMark == null) {
                                laserMark = spawnEffect(35, startX + TileMap.cameraX, endY + TileMap.cameraY, (byte) 4);
                            }
                            hit = 1;
                            break;
                        }
                        if (hit == 0) {
                            endY = startY + range;
                        }
                        laserSegment[0] = startX + TileMap.cameraX;
                        laserSegment[1] = startY + TileMap.cameraY;
                        laserSegment[2] = startX + TileMap.cameraX;
                        laserSegment[3] = endY + TileMap.cameraY;
                        int[] hitPoint;
                        if ((hitPoint = hitAlongLaser(laserSegment)) != null) {
                            endX = hitPoint[0];
                            endY = hitPoint[1];
                        }
                        graphics.drawLine(startX, startY, endX, endY);
                        graphics.drawLine(startX + 1, startY, endX + 1, endY);
                        return;
                    }
                // Facings other than 0 to 3 draw nothing, but the countdown above has still been
                // advanced.
                default:
                    break;
            }
        }
    }

  /**
   * 绘制状态栏：计数、血格、武器与换弹条、边框及 Boss 血条。
   *
   * @param g 绘图上下文
   */
  private void drawStatusBar(Graphics g) {
    // The player's current HP is read once here; the heart row below uses this value even if it
    // changes while the frame is being drawn.
    short hp = player.shortData[1];

    g.drawImage(hpImages[0], 3, 3, Graphics.TOP | Graphics.LEFT);
    g.drawImage(hpImages[1], 3 + hpImages[0].getWidth(), 3, Graphics.TOP | Graphics.LEFT);
    g.drawImage(hpImages[2], 3 + hpImages[0].getWidth(), 3 + hpImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);
    g.drawImage(hpImages[3],
                3 + hpImages[0].getWidth() + hpImages[2].getWidth(),
        5 + hpImages[1].getHeight(),
                Graphics.TOP | Graphics.LEFT);

    // Negative counts are drawn as 0. Values of 65535 and above draw no digits at all. Values from
    // 100 up to 65534 always show as "100", built from hpImages[8] for the 1 followed by
    // hpImages[7] twice for the two 0s.
    int count = continues < 0 ? 0 : continues;
    int x = 3 + hpImages[0].getWidth() + hpImages[2].getWidth() + hpImages[3].getWidth();
    int y = 3 + hpImages[1].getHeight();

    if (count < 65535) {
      int digitWidth = hpImages[7].getWidth();
      if (count >= 100) {
        g.drawImage(hpImages[8], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(hpImages[7], x + digitWidth, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(hpImages[7], x + (digitWidth << 1), y, Graphics.TOP | Graphics.LEFT);
      } else if (count >= 10) {
        // Digit images start at hpImages[7], so digit d is hpImages[d + 7]. For example, 42
        // draws hpImages[11] and then hpImages[9], each one hpImages[7]'s width apart.
        int tens = count / 10;
        int units = count % 10;
        g.drawImage(hpImages[tens + 7], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(hpImages[units + 7], x + digitWidth, y, Graphics.TOP | Graphics.LEFT);
      } else if (count >= 0) {
        int units = count % 10;
        g.drawImage(hpImages[units + 7], x, y, Graphics.TOP | Graphics.LEFT);
      }
    }

    int cellX = 3 + hpImages[0].getWidth();
    int cellY = 6;
    if (hp < 0) {
      hp = 0;
    }
    // Every full 10 HP adds one cell, and any remainder is dropped, so 37 HP draws 3 cells. The
    // cell image depends on the count: hpImages[4] above 7 cells, hpImages[5] for 5 to 7, and
    // hpImages[6] for 4 or fewer.
    int cellCount = hp / 10;
    if (cellCount > 7) {
      for (int i = 0; i < cellCount; i++) {
        g.drawImage(hpImages[4],
                    cellX + i * hpImages[4].getWidth(),
                    cellY,
                    Graphics.TOP | Graphics.LEFT);
      }
    } else if (cellCount > 4) {
      for (int i = 0; i < cellCount; i++) {
        g.drawImage(hpImages[5],
                    cellX + i * hpImages[5].getWidth(),
                    cellY,
                    Graphics.TOP | Graphics.LEFT);
      }
    } else {
      for (int i = 0; i < cellCount; i++) {
        g.drawImage(hpImages[6],
                    cellX + i * hpImages[6].getWidth(),
                    cellY,
                    Graphics.TOP | Graphics.LEFT);
      }
    }
    int weaponX = Controller.screenWidth - (uiImages[9].getWidth() + uiImages[11].getWidth()) - 3;
    int y2 = uiImages[8].getHeight() + 6;
    g.drawImage(uiImages[10],
                weaponX + uiImages[8].getWidth(),
                y2 - 3,
                Graphics.BOTTOM | Graphics.LEFT);
    // The current clip is saved so that the reload-bar clipping below can be undone by the setClip
    // call after the weapon icon.
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    if (reloading) {
        g.drawImage(uiImages[9], weaponX, y2 - 3, Graphics.BOTTOM | Graphics.LEFT);
        int weaponBottom = y2 - 3;
        int reloadBarW = uiImages[8].getWidth();
        int reloadBarH = uiImages[8].getHeight();

        // Fill ratio = reloadTimer / weaponTable[weapon][7], in fixed point. The clip's left edge
        // moves right by (1 - ratio) of the bar width, so only the right-hand part of the bar
        // stays visible. For example, with a bar width of 40 and a ratio of 0.25, the clip starts
        // 30 pixels in. A zero in column 7 reaches MathUtil.divFixed as its divisor.
        int reloadTime = weaponTable[player.byteData[20]][7];
        int ratio = MathUtil.divFixed(MathUtil.toFixed(reloadTimer), MathUtil.toFixed(reloadTime));
        int fullWidth = MathUtil.toFixed(reloadBarW);
        int filledWidth = MathUtil.mulFixed(ratio, fullWidth);
        int clipLeft = weaponX + MathUtil.fromFixed(fullWidth - filledWidth);

        g.setClip(clipLeft, weaponBottom - reloadBarH, reloadBarW, reloadBarH);
    }
    // When reloading is set, this image and the weapon icon below are both limited by the clip
    // above. When it is not set, they draw in full.
    g.drawImage(uiImages[8], weaponX, y2 - 3, Graphics.BOTTOM | Graphics.LEFT);
    byte weapon = player.byteData[20];
    int iconX = weaponX + uiImages[8].getWidth() / 2;
    int iconY = y2 - 3 - uiImages[8].getHeight() / 2;
    int ammoX = weaponX + uiImages[8].getWidth();
    int ammoTop = y2 - 3 - uiImages[10].getHeight();
    // The weapon type in byteData[20] selects the icon. Type values do not map to image indices in
    // order: 1 uses 18 and 4 uses 15. A value outside 0 to 5 draws no icon.
    switch (weapon) {
      case 0:
          g.drawImage(uiImages[14], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 1:
          g.drawImage(uiImages[18], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 2:
          g.drawImage(uiImages[16], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 3:
          g.drawImage(uiImages[17], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 4:
          g.drawImage(uiImages[15], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 5:
          g.drawImage(uiImages[19], iconX, iconY, Graphics.HCENTER | Graphics.VCENTER);
        break;
    }
    g.setClip(clipX, clipY, clipW, clipH);
    g.drawImage(uiImages[6], ammoX + 20, ammoTop + 6, 0);
    drawNumber(g, ammoX - 8, ammoTop + 6, weaponTable[weapon][8]);
    drawNumber(g, ammoX + 16, ammoTop + 6, maxAmmo[weapon]);
    int barRight = Controller.screenWidth - 3;
    int barBottom = uiImages[8].getHeight() + uiImages[12].getHeight() + 3;

    int clipX2 = g.getClipX();
    int clipY2 = g.getClipY();
    int clipW2 = g.getClipWidth();
    int clipH2 = g.getClipHeight();
    int reloadTime = weaponTable[weapon][7];
    // The second bar follows the same clipping rule, with barValue over the same column 7.
    if (reloading) {
      g.drawImage(uiImages[13], barRight, barBottom, Graphics.BOTTOM | Graphics.RIGHT);
        int barW = uiImages[12].getWidth();
        int barH = uiImages[12].getHeight();
        int barLeft = barRight - barW;
        int ratio = MathUtil.divFixed(MathUtil.toFixed(barValue),
                                      MathUtil.toFixed(reloadTime));
        int fullWidth = MathUtil.toFixed(barW);
        int filledWidth = MathUtil.mulFixed(ratio, fullWidth);
        int emptyWidth = fullWidth - filledWidth;

        g.setClip(barLeft + MathUtil.fromFixed(emptyWidth),
                  barBottom - barH,
                  barW,
                  barH);
    }
    // This is the second bar, drawn right-aligned at the top right. The number from column 9 is
    // drawn over it before the clip is restored.
    g.drawImage(uiImages[12], barRight, barBottom, Graphics.BOTTOM | Graphics.RIGHT);
    drawNumber(g, barRight - 36, barBottom - 14, weaponTable[weapon][9]);

      int smallIconX = Controller.screenWidth - 3 - uiImages[12].getWidth() + 2;
      int barTop = barBottom - uiImages[12].getHeight();

      // Small icon for each weapon type; this mapping differs from the large icon mapping above.
      switch (weapon) {
          case 0:
              g.drawImage(uiImages[0], smallIconX, barTop + 2, Graphics.TOP | Graphics.LEFT);
              break;
          case 1:
              g.drawImage(uiImages[4], smallIconX, barTop + 2, Graphics.TOP | Graphics.LEFT);
              break;
          case 2:
              g.drawImage(uiImages[2], smallIconX, barTop + 2, Graphics.TOP | Graphics.LEFT);
              break;
          case 3:
              g.drawImage(uiImages[3], smallIconX, barTop + 2, Graphics.TOP | Graphics.LEFT);
              break;

          case 4:
              g.drawImage(uiImages[1], smallIconX, barTop + 2, Graphics.TOP | Graphics.LEFT);
              break;
          case 5:
              g.drawImage(uiImages[5], smallIconX, barTop + 2, Graphics.TOP | Graphics.LEFT);
              break;
          default:
              break;
      }
      // The clip is restored here, so the frame and Boss bar are drawn without the bar clipping.
      g.setClip(clipX2, clipY2, clipW2, clipH2);

    int width = Controller.screenWidth;
    int height = Controller.screenHeight;
    // Three nested rectangles, each inset by 1 pixel, form the screen border.
    g.setColor(9568249);
    g.drawRect(0, 0, width - 1, height - 1);
    g.setColor(39663);
    g.drawRect(1, 1, width - 2, height - 2);
    g.setColor(3879020);
    g.drawRect(2, 2, width - 4, height - 4);
    // Flag 8 of playMode enables the Boss bar. boss and a non-zero bossMaxHp are then required,
    // because shortData[0] is divided by bossMaxHp.
    if (Geometry.hasFlag(playMode, 8)) {
      short remainingHp = boss.shortData[0];
      int barY = Controller.screenHeight - 30;
      g.setColor(0);
      // Three black outlines, each shrinking by 1 pixel per side, make a 3-pixel frame around the
      // bar area spanning from 1/4 to 1/4 + 3/4 of the view width.
      for (int i = 0; i < 3; i++) {
        g.drawRect((TileMap.viewWidth >> 2) + i,
                   i + 2 + barY,
                   (TileMap.viewWidth * 3 >> 2) - (i << 1),
                   14 - (i << 1));
      }
      int hpRatio = MathUtil.divFixed(MathUtil.toFixed(remainingHp),
                                      MathUtil.toFixed(bossMaxHp));
      g.setColor(16711680);
      g.fillRect((TileMap.viewWidth >> 2) + 4, barY + 6, (TileMap.viewWidth * 3 >> 2) - 8, 8);
      g.setColor(16511494);
      // The yellow fill covers HP/max of the red background width. For example, with half HP and a
      // view width of 240, the background is 172 pixels wide and the fill is 86.
      g.fillRect((TileMap.viewWidth >> 2) + 4,
                 barY + 6,
                 MathUtil.fromFixed(MathUtil.mulFixed(hpRatio,
                                                  MathUtil.toFixed((TileMap.viewWidth * 3 >> 2) - 8))),
                 8);
    }
    g.drawImage(hpImages[18], 3, Controller.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
    g.drawImage(hpImages[17],
                Controller.screenWidth - 3,
                Controller.screenHeight - 3,
                Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * 玩家处于受击动作时叠加全屏红色闪光。
   */
  private static void drawDamageFlash(Graphics g) {
    // byteData[17] is reset to 0 when the player is hit by a line, so no flash is drawn on that
    // frame. The flash only applies during hit actions 36 to 39.
    if (player.byteData[17] > 1) {
      switch (player.action) {
        case 36:
        case 37:
        case 38:
        case 39:
          // Three ARGB blends are stacked with the same mode argument of 4.
          Geometry.fillBlendRect(g, 0, 0, Controller.screenWidth, Controller.screenHeight, 4, -65536);
          Geometry.fillBlendRect(g, 0, 0, Controller.screenWidth, Controller.screenHeight, 4, -1426128896);
          Geometry.fillBlendRect(g, 0, 0, Controller.screenWidth, Controller.screenHeight, 4, 1627324416);
          break;
        default:
          break;
      }
    }
  }

  /**
   * 在对话框区域绘制一行提示文字。
   */
  private static void drawPrompt(Graphics g, String text) {
    Geometry.fillAlphaRect(g,
               Tickable.boxX,
               Tickable.boxY + (Tickable.boxHeight >> 1) - 10,
               Tickable.boxWidth,
               20,
               -16777216);
    Geometry.drawTextBox(g,
               text,
               -1,
               -16777216,
               Tickable.boxX,
               Tickable.boxY,
               Tickable.boxWidth,
               Tickable.boxHeight,
               0,
               Graphics.HCENTER | Graphics.VCENTER);
  }

  /**
   * 每四帧在玩家周围绘制一次红色圆环。
   */
  private static void drawTargetRing(Graphics g) {
    // The ring is drawn on one frame out of four, which makes it blink.
    if ((Geometry.frameCounter & 3) == 0) {
      Geometry.drawArc(g,
                 player.posX - TileMap.cameraX,
                 player.posY - TileMap.cameraY,
                 240,
                 240,
                 0,
                 360,
                 -65536);
    }
  }

  /* 绘制以小地图光标为中心的局部视窗。 */

  private final void drawMinimap(Graphics g) {
    if (Geometry.hasFlag(playMode, 1)) {
      int w = uiImages[20].getWidth();
      int h = uiImages[20].getHeight();
      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      int viewW = TileMap.viewWidth;
      int viewH = TileMap.viewHeight;
      int viewportX = TileMap.viewWidth / 2;
      int viewportY = TileMap.viewHeight / 2;
      int mapMaxX = map.cols * map.tileWidth;
      int mapMaxY = map.rows * map.tileHeight;
      // When the cursor comes within half a view of any map edge, the viewport centre shifts
      // toward the cursor and moveTimer is reset to 4.
      if (cursorX < viewportX) {
        viewportX += cursorX - viewportX;
        moveTimer = 4;
      }
      if (cursorY < viewportY) {
        viewportY += cursorY - viewportY;
        moveTimer = 4;
      }
      if (cursorY > mapMaxY - viewportY) {
        moveTimer = 4;
        viewportY += cursorY - (mapMaxY - viewportY);
      }
      if (cursorX > mapMaxX - viewportX) {
        moveTimer = 4;
        viewportX += cursorX - (mapMaxX - viewportX);
      }
      // moveTimer counts down by 1 per frame until it reaches 0, and is held at 4 only while the
      // cursor stays near an edge.
      if (moveTimer <= 4 && moveTimer != 0) {
        moveTimer--;
      }
      int frameY = viewportY + minimapOffsetY;
      // minimapCenterX/Y keep the viewport centre in world coordinates. minimapOffsetY adds a
      // vertical offset to both the screen position and minimapCenterY.
      minimapCenterX = viewportX + TileMap.cameraX;
      minimapCenterY = frameY + TileMap.cameraY;
      g.setClip(0, 0, viewW, viewH);
      g.setColor(0);
      g.fillRect(0, 0, viewW, viewH);
      // clipRect narrows the full-view clip to the frame image's size, so the map only shows
      // through the viewport. The original clip is restored at the end.
      g.clipRect(viewportX - w / 2, frameY - h / 2, w, h);
      map.drawBackground(g);
      drawLasers(g);
      map.drawForeground(g);
      g.drawImage(uiImages[20], viewportX, frameY, Graphics.HCENTER | Graphics.VCENTER);
      g.setClip(clipX, clipY, clipW, clipH);
    }
  }

  /**
   * 绘制类型为 50 的精灵发出的激光，激光沿 action 所指的方向延伸到地图阻挡处，并对沿线目标做命中判定。
   */
  private final void drawLasers(Graphics g) {
    int i = SpriteLists.lists[7].length;
    // List 7 is scanned from the last element back to the first. Only sprites of kind 50 emit
    // lines.
    while (--i >= 0) {
      Sprite laser;
      if ((laser = SpriteLists.lists[7][i]).typeId == 50) {
        // The line colour cycles red, green and blue on successive frames.
        switch (Geometry.frameCounter % 3) {
          case 0:
            g.setColor(16711680);
            break;
          case 1:
            g.setColor(65280);
            break;
          case 2:
            g.setColor(255);
            break;
        }
        int xp = laser.posX - TileMap.cameraX;
        int yp = laser.posY - TileMap.cameraY;
        int length = 0;
        // The action value sets the direction: 0 right, 1 left, 2 up, 3 down. The line extends
        // while the cell is non-zero, up to one view width or height. length keeps the last
        // passable step, so a blocked first cell gives a zero-length line, which is still
        // hit-tested.
        switch (laser.action) {
          case 0:
            for (int step = 0;
                 (step < TileMap.viewWidth) &&
                 (map.
                  getCell(laser.posX + 8 + step, laser.posY - 4) != 0);
                 ++step) {
              length = step;
            }
            g.drawLine(xp + 8, yp - 4, xp + 8 + length, yp - 4);
            hitTestLine(laser.posX + 8, laser.posY - 4, laser.posX + 8 + length, laser.posY - 4);
            break;
          case 1:
            for (int step = 0;
                 (step < TileMap.viewWidth) &&
                 (map.
                  getCell(laser.posX - 8 - step, laser.posY - 4) != 0);
                 ++step) {
              length = step;
            }
            g.drawLine(xp - 8, yp - 4, xp - 8 - length, yp - 4);
            hitTestLine(laser.posX - 8, laser.posY - 4, laser.posX - 8 - length, laser.posY - 4);
            break;
          case 2:
            for (int step = 0;
                 (step < TileMap.viewHeight) &&
                 (map.
                  getCell(laser.posX, laser.posY - 15 - step) != 0);
                 ++step) {
              length = step;
            }
            g.drawLine(xp, yp - 15, xp, yp - 15 - length);
            hitTestLine(laser.posX, laser.posY - 15, laser.posX, laser.posY - 15 - length);
            break;
          case 3:
            for (int step = 0;
                 (step < TileMap.viewHeight) &&
                 (map.
                  getCell(laser.posX, laser.posY + step) != 0);
                 ++step) {
              length = step;
            }
            g.drawLine(xp, yp, xp, yp + length);
            hitTestLine(laser.posX, laser.posY, laser.posX, laser.posY + length);
            break;
        }
      }
    }

  }

  /**
   * 对玩家与 lists[5] 中的精灵做线段命中判定，命中者进入受击动作并扣 5 点血。
   */
  private static void hitTestLine(int x1, int y1, int x2, int y2) {
    // A hit is tested against collision box 1. flagData[0] makes the target ignore the hit.
    // The 5 HP loss is applied on every frame the line overlaps the target.
    if (Collision.intersectsLine(player.posX + player.boxX(1), player.posY + player.boxY(1),
                    player.boxWidth(1), player.boxHeight(1), x1, y1, x2, y2)) {
      if (!player.flagData[0]) {
        // Only player kind 0 changes action. The reaction depends on facing, and HP is reduced for
        // every kind.
        if (player.typeId == 0) {
          switch (player.facing) {
            case 0:
              player.setAction(39, 0);
              break;
            case 1:
              player.setAction(38, 0);
              break;
            case 2:
              player.setAction(37, 0);
              break;
            case 3:
              player.setAction(36, 0);
              break;
          }
        }
        player.byteData[17] = 0;
        player.shortData[1] -= 5;
      }
    }
    int j = SpriteLists.lists[5].length;
    while (--j >= 0) {
      Sprite enemy;
      if (Collision.intersectsLine((enemy = SpriteLists.lists[5][j]).posX + enemy.boxX(1),
                      enemy.posY + enemy.boxY(1), enemy.boxWidth(1), enemy.boxHeight(1), x1, y1,
                      x2, y2)) {
        if (!enemy.flagData[0]) {
          // Kinds 4, 5, 6 and 30 react using the player's facing, not their own. Kind 42 only
          // loses HP. Other kinds are not affected.
          switch (enemy.typeId) {
            case 4:
            case 5:
            case 6:
            case 30:
              switch (player.facing) {
                case 0:
                  enemy.setAction(30, 0);
                  break;
                case 1:
                  enemy.setAction(28, 0);
                  break;
                case 2:
                  enemy.setAction(29, 0);
                  break;
                case 3:
                  enemy.setAction(31, 0);
                  break;
              }
              enemy.shortData[1] -= 5;
              break;
            case 42:
              enemy.shortData[1] -= 5;
              break;
          }
        }
      }
    }

  }

  /**
   * 按当前场景绘制整帧画面，最后叠加弹出层与“按任意键继续”提示。
   */
  public final void render(Graphics g) {
    switch (Controller.state) {
      case 1:
        // When both shake flags are set, the offset is applied on both axes. translate
        // accumulates, so the caller is responsible for resetting it between frames.
        if (TileMap.shakeVertical) {
          g.translate(0, TileMap.shakeOffset);
        }
        if (TileMap.shakeHorizontal) {
          g.translate(TileMap.shakeOffset, 0);
        }
        if ((!TileMap.shakeHorizontal) && (!TileMap.shakeVertical)) {
          g.translate(0, 0);
        }
        // With the minimap on, the normal map, status bar and laser-beam drawing are skipped. The
        // damage flash and overlay still draw.
        if (!Geometry.hasFlag(playMode, 1)) {
          map.drawBackground(g);
          if (player.byteData[20] == 1) {
            drawTargetRing(g);
          }
          drawLaserBeam(g);
          drawLasers(g);
          map.drawForeground(g);
          // The status bar is hidden while a popup is open, so it is not drawn under the popup.
          if (Controller.popup == null) {
            drawStatusBar(g);
          }
        } else {
          drawMinimap(g);
        }
        drawDamageFlash(g);
        if (riding) {
          drawJeepCountdown(g, jeepCountdown);
        }
        break;
      case 7:
        map.drawBackground(g);
        paintDialogSprites(g);
        drawLaserBeam(g);
        drawLasers(g);
        map.drawForeground(g);
        Dialog.draw(g);
        break;
      case 6:
        map.drawBackground(g);
        drawLaserBeam(g);
        drawLasers(g);
        map.drawForeground(g);
        Dialog.draw(g);
        drawTalk(g);
        break;
      case 4:
      case 8:
        drawSlide(g, textTicks >> 1);
        break;
      case 2:
        g.setColor(0);
        g.fillRect(0, 0, Controller.screenWidth, Controller.screenHeight);
        if (continueTitle != null) {
          if (continueDigit != null) {
            continueTitle.paint(g);
            continueDigit.paint(g);
          }
        }
        break;
      case 9:
        menu.render(g);
        break;
      case 10:
        SmsPurchaseScreen.drawMenu(g, largeFont);
        break;
      case 11:
        g.setColor(0);
        g.fillRect(0, 0, Controller.screenWidth, Controller.screenHeight);
        if (gameOverImage != null) {
          g.drawImage(gameOverImage,
                      Controller.screenWidth >> 1,
                      30,
                      Graphics.TOP | Graphics.HCENTER);
        }
        g.setColor(16777215);
        g.setFont(font);

        // The selected option flashes red, green or blue on even frames modulo 6 and is not drawn
        // on odd frames. The other option stays white.
        if (menuCursor == 0) {
          if (Geometry.frameCounter % 6 == 0) {
            g.setColor(16711680);
            g.drawString("\u8d2d\u4e70\u751f\u547d\u539f\u5730\u590d\u6d3b",
                         Controller.screenWidth >> 1,
                         (Controller.screenHeight >> 1) + 40,
                         Graphics.TOP | Graphics.HCENTER);
          } else if (Geometry.frameCounter % 6 == 2) {
            g.setColor(65280);
            g.drawString("\u8d2d\u4e70\u751f\u547d\u539f\u5730\u590d\u6d3b",
                         Controller.screenWidth >> 1,
                         (Controller.screenHeight >> 1) + 40,
                         Graphics.TOP | Graphics.HCENTER);
          } else if (Geometry.frameCounter % 6 == 4) {
            g.setColor(255);
            g.drawString("\u8d2d\u4e70\u751f\u547d\u539f\u5730\u590d\u6d3b",
                         Controller.screenWidth >> 1,
                         (Controller.screenHeight >> 1) + 40,
                         Graphics.TOP | Graphics.HCENTER);
          }
          g.setColor(16777215);
          g.drawString("\u8fd4\u56de\u9996\u9875\u91cd\u65b0\u5f00\u59cb",
                       Controller.screenWidth >> 1,
                       (Controller.screenHeight >> 1) + 65,
                       Graphics.TOP | Graphics.HCENTER);
        } else {
          g.setColor(16777215);
          g.drawString("\u8d2d\u4e70\u751f\u547d\u539f\u5730\u590d\u6d3b",
                       Controller.screenWidth >> 1,
                       (Controller.screenHeight >> 1) + 40,
                       Graphics.TOP | Graphics.HCENTER);
          if (Geometry.frameCounter % 6 == 0) {
            g.setColor(16711680);
            g.drawString("\u8FD4\u56DE\u9996\u9875\u91CD\u65B0\u5F00\u59CB",
                         Controller.screenWidth >> 1,
                         (Controller.screenHeight >> 1) + 65,
                         Graphics.TOP | Graphics.HCENTER);
          } else if (Geometry.frameCounter % 6 == 2) {
            g.setColor(65280);
            g.drawString("\u8fd4\u56de\u9996\u9875\u91cd\u65b0\u5f00\u59cb",
                         Controller.screenWidth >> 1,
                         (Controller.screenHeight >> 1) + 65,
                         Graphics.TOP | Graphics.HCENTER);
          } else if (Geometry.frameCounter % 6 == 4) {
            g.setColor(255);
            g.drawString("\u8fd4\u56de\u9996\u9875\u91cd\u65b0\u5f00\u59cb",
                         Controller.screenWidth >> 1,
                         (Controller.screenHeight >> 1) + 65,
                         Graphics.TOP | Graphics.HCENTER);
          }
        }
        g.setColor(16777215);
        g.drawString("\u786e\u8ba4", 3, Controller.screenHeight - 3,
                     Graphics.BOTTOM | Graphics.LEFT);
        break;
      case 12:
        g.setColor(0);
        g.fillRect(0, 0, Controller.screenWidth, Controller.screenHeight);
        g.setColor(16777215);
        // Lines are spaced 25 pixels apart starting from the top. No check is made that they fit
        // on screen.
        for (int i = 0; i < menuLines.length; i++) {
          g.drawString(menuLines[i],
                       Controller.screenWidth >> 1,
                       0 + i * 25,
                       Graphics.TOP | Graphics.HCENTER);
        }
          g.drawString("确定", 5, Controller.screenHeight - 5,
                       Graphics.BOTTOM | Graphics.LEFT);
          g.drawString("取消", Controller.screenWidth - 5, Controller.screenHeight - 5,
                       Graphics.BOTTOM | Graphics.RIGHT);
        break;
    }
    // The popup and the key prompt are drawn last in every scene, so they appear on top.
    if (Controller.popup != null) {
      Controller.drawPopup(g);
    }
    if (Controller.waitingForKey) {
      drawPrompt(g, "按任意键继续");
    }
  }

   private void drawSlide(Graphics g, int time) {
      g.setColor(0);
      g.fillRect(0, 0, Controller.screenWidth, Controller.screenHeight);
      int length = this.messages[0].length();
      int shown = time;
      if(time >= length) {
         shown = length;
      }

      String[] lines = new String[shown / this.lineWidth + 1];

      for(int i = 0; i < lines.length; ++i) {
         if(i == lines.length - 1) {
            lines[i] = this.messages[0].substring(i * this.lineWidth, i * this.lineWidth + shown % this.lineWidth);
            // blinking cursor after the last typed character
            if(time % 2 == 0) {
               lines[i] = lines[i] + "\u258c";
            }
         } else {
            lines[i] = this.messages[0].substring(i * this.lineWidth, (i + 1) * this.lineWidth);
         }
      }

      g.setFont(this.font);
      g.setColor(49408);

      for(int i = 0; i < lines.length; ++i) {
         g.drawString(lines[i], 10, 30 + i * 30, Graphics.TOP | Graphics.LEFT);
      }

      if(this.textTicks >> 1 > this.messages[0].length()) {
         g.setColor(16711680);
         g.setFont(this.largeFont);
         g.drawString("按确定键继续", Controller.screenWidth >> 1, Controller.screenHeight - 5,
                      Graphics.BOTTOM | Graphics.HCENTER);
      }

   }

   private void updateTalk() {
      if(this.dialogBox.isFinished()) {
         if(this.talkLine >= this.messages.length) {
            Controller.setState(7);
         } else {
            this.dialogBox.show(this.messages[this.talkLine + 1]);
            this.talkLine = (short)(this.talkLine + 2);
         }
      }
   }

   private void drawTalk(Graphics g) {
      if(Controller.state == 6) {
         Geometry.fillAlphaRect(g, boxX, boxY + boxHeight - 100 - 30, boxWidth, 100, -16777216);
         this.talkFrame.draw(g, 0, boxX, boxY + boxHeight - 100 - 30, boxWidth, 100, 0, Graphics.TOP | Graphics.LEFT);
         this.talkFrame.draw(g, 0, boxX, boxY + boxHeight - 100 - 30, boxWidth, 100, 2, Graphics.TOP | Graphics.RIGHT);
         this.talkFrame.draw(g, 0, boxX, boxY + boxHeight - 100 - 30, boxWidth, 100, 1, Graphics.BOTTOM | Graphics.LEFT);
         this.talkFrame.draw(g, 0, boxX, boxY + boxHeight - 100 - 30, boxWidth, 100, 3, Graphics.BOTTOM | Graphics.RIGHT);
         int cornerW = this.talkFrame.cornerWidth(0);
         int cornerH = this.talkFrame.heightOf(0);
         int edge = this.talkFrame.heightOf(1);
         Geometry.drawFlipped(g, this.talkFrame.images[1], boxX + cornerW, boxY + (boxHeight - 100) - 30, boxWidth - (cornerW << 1), edge, 0);
         Geometry.drawFlipped(g, this.talkFrame.images[1], boxX + cornerW, boxY + (boxHeight - edge) - 30, boxWidth - (cornerW << 1), edge, 1);
         Geometry.drawFlipped(g, this.talkFrame.images[1], boxX, boxY + (boxHeight - 100 + cornerH) - 30, edge, 100 - (cornerH << 1), 6);
         Geometry.drawFlipped(g, this.talkFrame.images[1], boxX + boxWidth - edge, boxY + (boxHeight - 100 + cornerH) - 30, edge, 100 - (cornerH << 1), 5);
         this.dialogBox.draw(g, boxX + cornerW, boxY + boxHeight - 100 - 30, boxWidth - (cornerW << 1), 100, 3);
         // skip a leading byte order mark
         char ch = this.messages[this.talkLine - 2].toUpperCase().toCharArray()[0];
         if(ch == '\ufeff') {
            ch = this.messages[this.talkLine - 2].toUpperCase().toCharArray()[1];
         }

         switch(ch) {
         case 77:
            this.portraits.draw(g, 0, boxX, boxY - 30, boxWidth, boxHeight - 100, 0, Graphics.BOTTOM | Graphics.LEFT);
            break;
         case 87:
            this.portraits.draw(g, 1, boxX, boxY - 30, boxWidth, boxHeight - 100, 0, Graphics.BOTTOM | Graphics.RIGHT);
         }
      }

   }

   private static void drawNumber(Graphics g, int x, int y, int value) {
      if(value < 0) {
         value = 0;
      }

      int clipX = g.getClipX();
      int clipY = g.getClipY();
      int clipW = g.getClipWidth();
      int clipH = g.getClipHeight();
      if(value < '\uffff') {
         int digitWidth = uiImages[7].getWidth() / 10;
         int digitHeight = uiImages[7].getHeight();
         if(value >= 10000) {
            int digit = value / 10000;
            int srcOffset = digitWidth * digit;
            int digitX = x + digitWidth * 0;
            g.setClip(digitX, y, digitWidth, digitHeight);
            g.drawImage(uiImages[7], digitX - srcOffset, y, 0);
         }

         if(value >= 1000) {
            int digit = value / 1000 % 10;
            int srcOffset = digitWidth * digit;
            int digitX = x + digitWidth * 1;
            g.setClip(digitX, y, digitWidth, digitHeight);
            g.drawImage(uiImages[7], digitX - srcOffset, y, 0);
         }

         if(value >= 100) {
            int digit = value / 100 % 10;
            int srcOffset = digitWidth * digit;
            int digitX = x + digitWidth * 2;
            g.setClip(digitX, y, digitWidth, digitHeight);
            g.drawImage(uiImages[7], digitX - srcOffset, y, 0);
         }

         if(value >= 10) {
            int digit = value / 10 % 10;
            int srcOffset = digitWidth * digit;
            int digitX = x + digitWidth * 3;
            g.setClip(digitX, y, digitWidth, digitHeight);
            g.drawImage(uiImages[7], digitX - srcOffset, y, 0);
         }

         int digit = value % 10;
         int srcOffset = digitWidth * digit;
         int digitX = x + digitWidth * 4;
         g.setClip(digitX, y, digitWidth, digitHeight);
         g.drawImage(uiImages[7], digitX - srcOffset, y, 0);
      }

      g.setClip(clipX, clipY, clipW, clipH);
   }

   public final void paintScene(Graphics screen) {
      if(Controller.popup != null) {
         Controller.drawPopup(this.g);
      } else {
         switch(Controller.state) {
         case 1:
            if(TileMap.shakeVertical) {
               this.g.translate(0, TileMap.shakeOffset);
            }

            if(TileMap.shakeHorizontal) {
               this.g.translate(TileMap.shakeOffset, 0);
            }

            if(!TileMap.shakeHorizontal && !TileMap.shakeVertical) {
               this.g.translate(0, 0);
            }

            if(!Geometry.hasFlag(playMode, 1)) {
               map.drawBackground(this.g);
               if(player.byteData[20] == 1) {
                  drawTargetRing(this.g);
               }

               drawLaserBeam(this.g);
               drawLasers(this.g);
               map.drawForeground(this.g);
            } else {
               drawMinimap(this.g);
            }

            drawStatusBar(this.g);
            drawDamageFlash(this.g);
            if(this.riding) {
               this.drawJeepCountdown(this.g, jeepCountdown);
            }
            break;
         case 2:
            this.g.setColor(0);
            this.g.fillRect(0, 0, Controller.screenWidth, Controller.screenHeight);
            if(this.continueTitle != null && this.continueDigit != null) {
               this.continueTitle.paint(this.g);
               this.continueDigit.paint(this.g);
            }
            break;
         case 3:
         case 5:
         default:
            break;
         case 4:
            this.drawSlide(this.g, this.textTicks >> 1);
            break;
         case 6:
            map.drawBackground(this.g);
            drawLaserBeam(this.g);
            drawLasers(this.g);
            map.drawForeground(this.g);
            Dialog.draw(this.g);
            this.drawTalk(this.g);
            break;
         case 7:
            map.drawBackground(this.g);
            this.paintDialogSprites(this.g);
            drawLaserBeam(this.g);
            drawLasers(this.g);
            map.drawForeground(this.g);
            Dialog.draw(this.g);
         }
      }

      if(Controller.waitingForKey) {
         drawPrompt(this.g, "按任意键继续");
      }

      // turn the back buffer grey, using its green channel as the brightness
      int[] pixels = new int[background.getWidth() * background.getHeight()];
      background.getRGB(pixels, 0, background.getWidth(), 0, 0, background.getWidth(), background.getHeight());

      for(int i = 0; i < pixels.length; ++i) {
         int grey = pixels[i] >> 8 & 255;
         if(pixels[i] != 16777215) {
            pixels[i] = grey << 16 | grey << 8 | grey | -16777216;
         }
      }

      Image greyImage = Image.createRGBImage(pixels, Controller.screenWidth, Controller.screenHeight, true);
      screen.drawImage(greyImage, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   private void tick() {
   }

   private static final void DrawEffect(Graphics g, String text, int x, int y) {
      g.setColor(0);
      g.drawString(text, x, y - 1, 20);
      g.drawString(text, x - 1, y, 20);
      g.drawString(text, x + 1, y, 20);
      g.drawString(text, x, y + 1, 20);
      g.setColor(16777215);
      g.drawString(text, x, y, 20);
   }

   public void startGame() throws Exception {
      ((GameMIDlet)midlet).startGame();
      ((GameMIDlet)midlet).restartGame();
   }

   public GameCanvas(MIDlet m) {
      this.frameDelay = 64;
      this.splashDuration = 2048L;
      actimeL = 0L;
      midlet = m;
      this.loadImageResources();
      this.setFullScreenMode(true);
      Display.getDisplay(midlet).setCurrent(this);
   }

   public void run() {
      while(actimeL < this.splashDuration) {
         if(this.isShown()) {
            long t = System.currentTimeMillis();
            this.tick();
            this.repaint();
            this.serviceRepaints();
            int n = (int)(System.currentTimeMillis() - t);
            if(n < this.frameDelay) {
               try {
                  Thread.sleep((long)(this.frameDelay - n));
               } catch (Exception e) {
                  ;
               }

               actimeL += (long)this.frameDelay;
            } else {
               actimeL += (long)this.frameDelay;
            }
         }
      }

      this.incrementRunLevel();

      try {
         this.startGame();
      } catch (Exception e) {
         ;
      }

   }

   public void start2() {
      new Thread(this).start();
   }

   private void initRc4(byte[] key) {
      for(int i = 0; i < 256; ++i) {
         this.state[i] = (byte)i;
      }

      int p2 = 0;

      for(int i = 0; i < 256; ++i) {
         p2 = p2 + this.state[i] + key[i % key.length] & 255;
         byte a = this.state[i];
         this.state[i] = this.state[p2];
         this.state[p2] = a;
      }

      this.x = 0;
      this.y = 0;
   }

   // Layout: version byte, 7 salt bytes, then RC4 data holding length, marker, payload and a SHA-1 check.
   private byte[] decryptPayload(byte[] key, byte[] data) {
      int length = data.length;
      if(length >= 36 && data[0] == this.cnt) {
         this.initSha1();
         this.updateSha1(data, 1, 7);
         this.updateSha1(key, 0, key.length);
         byte[] rc4Key = this.digestSha1();
         this.initRc4(rc4Key);
         byte[] deciphered = new byte[length - 8];
         this.rc4Crypt(data, 8, deciphered, 0, length - 8);
         this.initSha1();
         this.updateSha1(data, 0, 8);
         this.updateSha1(deciphered, 0, length - 28);
         byte[] expectedMac = this.digestSha1();

         for(int i = 0; i < 20; ++i) {
            if(expectedMac[i] != deciphered[length - 28 + i]) {
               throw new IllegalArgumentException();
            }
         }

         int originalLength = readIntBE(deciphered, 0);
         int magic = readIntBE(deciphered, 4);
         byte[] payload = new byte[originalLength];
         if(magic == -1) {
            System.arraycopy(deciphered, 8, payload, 0, length - 8 - 28);
            return payload;
         } else {
            throw new IllegalArgumentException();
         }
      } else {
         throw new IllegalArgumentException();
      }
   }

   private void rc4Crypt(byte[] src, int srcOff, byte[] dest, int destOff, int len) {
      int i = this.x;
      int j = this.y;

      for(int index = 0; index < len; ++index) {
         i = i + 1 & 255;
         j = j + this.state[i] & 255;
         byte t = this.state[i];
         this.state[i] = this.state[j];
         this.state[j] = t;
         byte p3 = this.state[i];
         byte p4 = this.state[j];
         byte c = src[srcOff + index];
         int i1 = p3 + p4 & 255;
         dest[destOff + index] = (byte)(c ^ this.state[i1]);
      }

      this.x = i;
      this.y = j;
   }

   private byte[] loadPayload() {
      try {
         byte[] key = new byte[16];
         System.arraycopy(this.decodeString("c7<<75f8").getBytes(), 0, key, 0, 8);
         System.arraycopy(this.decodeString("g555gde4").getBytes(), 0, key, 8, 8);
         return this.decryptPayload(key, data);
      } catch (Exception e) {
         return null;
      }
   }

   private void loadImageResources() {
      try {
         data = this.loadPayload();
         int index = 0;

         for(int i = 0; i < checkStrings.length; ++i) {
            checkStrings[i] = new StringBuffer("").append((data[index] & 255) << 24 | (data[index + 1] & 255) << 16 | (data[index + 2] & 255) << 8 | data[index + 3] & 255).toString();
            index += 4;
         }

         this.logo = Image.createImage(data, 80, data.length - 80);
         data = null;
         if(this.logo == null) {
            midlet.notifyDestroyed();
         }
      } catch (Exception e) {
         data = null;
         midlet.notifyDestroyed();
      }

   }

   private final void initSha1() {
      this.h0 = 1732584193;
      this.h1 = -271733879;
      this.h2 = -1732584194;
      this.h3 = 271733878;
      this.h4 = 0;
      this.bitCount = 0L;
      this.bufferLength = 0;
      this.h4 = -1009589776;
      this.buffer = new byte[64];
      this.words = new int[80];
   }

   private static void writeIntBE(byte[] data, int offset, int value) {
      data[offset] = (byte)(value >>> 24);
      data[offset + 1] = (byte)(value >>> 16);
      data[offset + 2] = (byte)(value >>> 8);
      data[offset + 3] = (byte)value;
   }

   private void sha1Block(byte[] block, int offset) {
      int[] w = this.words;

      int i;
      for(i = 0; i < 16; ++i) {
         w[i] = block[offset++] << 24 | (block[offset++] & 255) << 16 | (block[offset++] & 255) << 8 | block[offset++] & 255;
      }

      for(i = 16; i < 80; ++i) {
         int T = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
         w[i] = T << 1 | T >>> 31;
      }

      int a = this.h0;
      int b = this.h1;
      int c = this.h2;
      int d = this.h3;
      int e = this.h4;

      for(i = 0; i < 20; ++i) {
         int T2 = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[i] + 1518500249;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = T2;
      }

      while(i < 40) {
         int T1 = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] + 1859775393;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = T1;
         ++i;
      }

      while(i < 60) {
         int T = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[i] - 1894007588;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = T;
         ++i;
      }

      while(i < 80) {
         int T3 = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[i] - 899497514;
         e = d;
         d = c;
         c = b << 30 | b >>> 2;
         b = a;
         a = T3;
         ++i;
      }

      this.h0 += a;
      this.h1 += b;
      this.h2 += c;
      this.h3 += d;
      this.h4 += e;
      this.bitCount += 512L;
   }

   private final void finishSha1(byte[] digest, int offset) {
      if(this.buffer != null) {
         byte[] b = this.buffer;
         int i = this.bufferLength;
         long count = this.bitCount + (long)(this.bufferLength << 3);
         b[i++] = -128;
         if(i > 56) {
            while(i < 64) {
               b[i++] = 0;
            }

            this.sha1Block(b, 0);
            i = 0;
         }

         while(i < 56) {
            b[i++] = 0;
         }

         writeIntBE(b, 56, (int)(count >> 32));
         writeIntBE(b, 60, (int)count);
         this.sha1Block(b, 0);
         this.buffer = null;
         this.words = null;
      }

      writeIntBE(digest, offset, this.h0);
      writeIntBE(digest, offset + 4, this.h1);
      writeIntBE(digest, offset + 8, this.h2);
      writeIntBE(digest, offset + 12, this.h3);
      writeIntBE(digest, offset + 16, this.h4);
   }

   private final byte[] digestSha1() {
      byte[] hash = new byte[20];
      this.finishSha1(hash, 0);
      return hash;
   }

   private final void updateSha1(byte[] data, int offset, int len) {
      if(this.bufferLength > 0) {
         int fill = 64 - this.bufferLength;
         if(len >= fill) {
            System.arraycopy(data, offset, this.buffer, this.bufferLength, fill);
            this.sha1Block(this.buffer, 0);
            this.bufferLength = 0;
            offset += fill;
            len -= fill;
         }
      }

      while(len >= 64) {
         this.sha1Block(data, offset);
         offset += 64;
         len -= 64;
      }

      System.arraycopy(data, offset, this.buffer, this.bufferLength, len);
      this.bufferLength += len;
   }

   public static Displayable getCurrentDisplayable() {
      return Display.getDisplay(midlet).getCurrent() == null?null:(runLevel < 1?null:Display.getDisplay(midlet).getCurrent());
   }

   public static long getTimeMillis() {
      return runLevel >= 1?System.currentTimeMillis():0L;
   }

   public static InputStream loadResource(Class caller, String name) {
      if(runLevel >= 1) {
         InputStream is;
         if(caller != null) {
            is = caller.getResourceAsStream(name);
         } else {
            if(!name.startsWith("/")) {
               name = new StringBuffer().append("/").append(name).toString();
            }

            is = "".getClass().getResourceAsStream(name);
         }

         return is;
      } else {
         return null;
      }
   }

   private String decodeString(String s) {
      char[] data = new char[s.length()];
      s.getChars(0, s.length(), data, 0);
      int o = 0;

      for(int i = 0; i < data.length; ++i) {
         data[i] = (char)(data[i] - '\u0001' ^ o++);
      }

      return new String(data);
   }

   private void incrementRunLevel() {
      ++runLevel;
   }

   private static final int hashString(String s) {
      byte[] bytes = s.getBytes();
      int hash = 147;

      try {
         int k = bytes.length;

         while(k > 0) {
            --k;
            hash = hash * 147 ^ bytes[k];
         }

         return hash;
      } catch (Exception e) {
         return hash;
      }
   }

   private static int readIntBE(byte[] data, int offset) {
      return (data[offset] & 255) << 24 | (data[offset + 1] & 255) << 16 | (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
   }

   public void paint(Graphics graphics) {
      if(runLevel < 1) {
         if(this.firstTime < 20) {
            checkStrings[this.firstTime] = this.decodeString(checkStrings[this.firstTime]);
            ++this.firstTime;
         }

         graphics.setColor(0);
         graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         graphics.setColor(16777215);
         if(this.logo != null) {
            graphics.drawImage(this.logo, this.getWidth() / 2, this.getHeight() / 2, 3);
         }
      }

   }

   public static boolean isHash18Mismatch() {
      return interval != hashString(checkStrings[18]) - actimeL;
   }

   public static boolean isHash14Mismatch() {
      return ballTime != hashString(checkStrings[14]) - actimeL;
   }

   public static boolean isHash15Mismatch() {
      return delay != (long)hashString(checkStrings[15]) - actimeL;
   }

   // FIRE or 5, or the left soft key; the right soft key cancels.
   private static final int CONFIRM = 262176 | 65536;
   private static final int CANCEL = 131072;

   public final void update() {
      switch (Controller.state) {
         case 1:
            this.updatePlay();
            break;
         case 2:
            // the continue screen counts 9 to 0, one digit (kind 66's action) in 10 frames
            this.continueTitle.advance();
            this.continueDigit.setAction(9 - this.frameCount / 10, 0);
            if (Controller.isKeyPressed(CONFIRM)) {
               resetPlayer();
               this.frameCount = 0;
               Controller.setState(1);
            } else if (++this.frameCount >= 100) {
               Controller.setState(11);
            }
            break;
         case 4:
         case 8:
            if (Controller.isKeyPressed(CONFIRM)) {
               if (this.textTicks >> 1 <= this.messages[0].length()) {
                  this.textTicks = this.messages[0].length() + 1 << 1;
               } else if (Controller.state == 4) {
                  // the story's track stops, so the level's starts in initState 1
                  Ending.stop();
                  Controller.setState(1);
               } else {
                  Controller.changeScene(2);
               }
            }
            this.textTicks++;
            break;
         case 6:
            this.updateTalk();
            break;
         case 7:
            if (Geometry.finished) {
               // the ending's grey still, then its text
               if (++this.frameCount > 40) {
                  Geometry.finished = false;
                  cutScenePending = false;
                  scriptId = -1;
                  this.frameCount = 0;
                  Controller.setState(8);
               }
               break;
            }
            this.updateDialogSprites();
            // Dialog.draw runs the queue; the cut-scene is over when it is empty
            if (Dialog.commands.isEmpty()) {
               cutScenePending = false;
               scriptId = -1;
               Controller.setState(1);
            }
            break;
         case 9:
            // frameCount > 0: the purchase was refused and the screen says so
            if (this.frameCount > 0) {
               if (++this.frameCount > 30 || Controller.isKeyPressed(-1)) {
                  this.frameCount = 0;
                  Controller.changeScene(2);
               }
            } else if (Controller.isKeyPressed(CONFIRM)) {
               if (SmsPurchaseScreen.buy()) {
                  Controller.openMenu(1);
               } else {
                  this.frameCount = 1;
               }
            } else if (Controller.isKeyPressed(CANCEL)) {
               Controller.changeScene(2);
            }
            break;
         case 10:
            if (Controller.isKeyPressed(CONFIRM)) {
               // item 2: a life
               SmsPurchaseScreen.selectedItem = 2;
               if (SmsPurchaseScreen.buy()) {
                  resetPlayer();
                  this.frameCount = 0;
                  Controller.setState(1);
               } else {
                  Controller.setState(11);
               }
            } else if (Controller.isKeyPressed(CANCEL)) {
               Controller.setState(11);
            }
            break;
         case 11:
            if (Controller.isKeyPressed(4100 | 8448)) {
               this.menuCursor = (byte)(1 - this.menuCursor);
            } else if (Controller.isKeyPressed(CONFIRM)) {
               if (this.menuCursor == 0) {
                  Controller.setState(10);
               } else {
                  this.frameCount = 0;
                  Controller.changeScene(2);
               }
            }
            break;
         case 12:
            if (menuLines == null) {
               menuLines = new String[]{"", "读取进度", "关卡 " + (Controller.getRecord(1) + 1)};
            }
            if (Controller.isKeyPressed(CONFIRM)) {
               levelIndex = Controller.getRecord(1);
               // no record keeps the continues: a loaded game gets a fresh start's
               continues = 3;
               Controller.setState(0);
            } else if (Controller.isKeyPressed(CANCEL)) {
               Controller.changeScene(2);
            }
      }
   }

   // State 1: the player, every list by its handler, the camera, a script's talk, death.
   private void updatePlay() {
      this.updatePlayer();
      for (int i = SpriteLists.lists[3].length; --i >= 0;) {
         Sprite s = SpriteLists.lists[3][i];
         // the artillery fires its five-way sweep while the player stands in its box holding FIRE
         if (s.typeId == 67) {
            s.advance();
            if (Controller.isKeyHeld(262176)
                  && Collision.containsPoint(player.posX, player.posY, s.intData[3], s.intData[4], s.intData[5], s.intData[6])
                  && --s.byteData[9] <= 0) {
               s.byteData[0] = (byte)(s.byteData[0] % 5 + 1);
               spawnArtilleryShell(69, s.posX, s.posY - 30, (byte)3, 0, s.byteData[0]);
               s.byteData[9] = (byte)weaponTable[player.byteData[20]][0];
            }
         }
      }

      for (int i = SpriteLists.lists[5].length; --i >= 0;) {
         this.updateEntity(SpriteLists.lists[5][i]);
      }

      this.updateObjects();
      this.updateWeaponIcons();
      this.updateHazards();
      // the player's shots: kind 3 flies along intData[2..3] at its weapon's speed, 69 by its
      // velocity, 33 (the flame) stays for its animation
      for (int i = SpriteLists.lists[4].length; --i >= 0;) {
         Sprite s = SpriteLists.lists[4][i];
         int w = s.byteData[0];
         boolean gone;
         if (s.typeId == 33) {
            gone = s.animateOnce();
         } else {
            s.advance();
            if (s.typeId == 3) {
               s.velX = s.intData[2] * weaponTable[w][1] >> 10;
               s.velY = s.intData[3] * weaponTable[w][1] >> 10;
            }
            s.posX += s.velX;
            s.posY += s.velY;
            int dx = s.posX - s.intData[0];
            int dy = s.posY - s.intData[1];
            gone = map.getCell(s.posX, s.posY) == 0 || dx * dx + dy * dy > weaponTable[w][3] * weaponTable[w][3];
         }
         if (gone || hitEnemy(s, weaponTable[w][2])) {
            spriteManager.remove(s);
         }
      }

      // the enemies' bullets (kind 7) and the grenades (kind 31, thrown by both sides) at row 0's
      // speed; a grenade bursts at its target, a wall, or after byteData[0] * 32 pixels
      for (int i = SpriteLists.lists[6].length; --i >= 0;) {
         Sprite s = SpriteLists.lists[6][i];
         s.advance();
         s.posX += s.intData[2] * weaponTable[0][1] >> 10;
         s.posY += s.intData[3] * weaponTable[0][1] >> 10;
         if (s.typeId == 31) {
            int dx = s.posX - s.intData[0];
            int dy = s.posY - s.intData[1];
            if (dx * dx + dy * dy >= s.byteData[0] * s.byteData[0] * 1024
                  || SpriteLists.collides(s, 0, s.target, 0) || map.getCell(s.posX, s.posY) == 0) {
               blast(s, s.target == player ? 1 : 2);
            }
         } else if (SpriteLists.collides(s, 0, player, 0)) {
            // player.shortData[0] is the chance in 100 to be hit (lower in cover)
            if (Geometry.randomRange(0, 99) < player.shortData[0]) {
               hurtPlayer(weaponTable[0][2]);
            }
            spriteManager.remove(s);
         } else if (!isOnScreen(s) || map.getCell(s.posX, s.posY) == 0) {
            spriteManager.remove(s);
         }
      }

      // the boss's burst (action 2): its twelve spare shells fly out in a ring
      if (shellBurst) {
         shellBurst = false;
         for (int j = 0; j < bossShells.length; j++) {
            bossShells[j].velX = MathUtil.cosOf(MathUtil.toFixed(j * 360 / bossShells.length)) * 6 >> 10;
            bossShells[j].velY = MathUtil.sinOf(MathUtil.toFixed(j * 360 / bossShells.length)) * 6 >> 10;
         }
      }

      for (int i = SpriteLists.lists[9].length; --i >= 0;) {
         Sprite s = SpriteLists.lists[9][i];
         // jeepHint is the jeep's hint, run by the jeep
         if (s == this.jeepHint) {
            continue;
         }
         switch (s.typeId) {
            case 36:
               // the mark over a marked enemy, until the mark runs out or the enemy dies
               if (s.target.shortData[4] <= 0 || s.target.shortData[1] < 0) {
                  spriteManager.remove(s);
               } else {
                  s.advance();
                  s.setPosition(s.target.posX, s.target.posY - 50);
               }
               break;
            case 55:
               // the boss's shells; hidden ones wait in its pool
               if (s.visible) {
                  s.advance();
                  if (s.flagData[0]) {
                     // aimed: bursts on the place the player stood
                     s.posX += s.intData[2];
                     s.posY += s.intData[3];
                     int dx = s.intData[0] - s.posX;
                     int dy = s.intData[1] - s.posY;
                     if (dx * dx + dy * dy <= s.intData[2] * s.intData[2] + s.intData[3] * s.intData[3]) {
                        blast(s, 1);
                     }
                  } else {
                     s.posX += s.velX;
                     s.posY += s.velY;
                     if (SpriteLists.collides(s, 0, player, 0)) {
                        hurtPlayer(weaponTable[0][2]);
                        s.visible = false;
                     } else if (!isOnScreen(s)) {
                        s.visible = false;
                     }
                  }
               }
               break;
            default:
               if (s.animateOnce()) {
                  switch (s.typeId) {
                     case 43:
                        // fireBullet's mode ends with its blast
                        if (playMode == 4) {
                           playMode = savedPlayMode;
                        }
                        blast(s, 2);
                        break;
                     case 37:
                        blast(s, 2);
                        break;
                     case 57:
                        blast(s, 1);
                        break;
                     default:
                        spriteManager.remove(s);
                  }
                  // the laser's hit mark may show again
                  if (s == laserMark) {
                     laserMark = null;
                  }
               }
         }
      }

      // in the jeep the jeep moves the camera
      if (!this.riding) {
         map.scrollTo(player.posX, player.posY, 100, 25);
      }

      // a script object was touched (updateObjects): its talk, then (state 7) its cut-scene;
      // cutScenePending alone: the exit's own cut-scene is queued
      if (scriptId >= 0) {
         this.messages = Geometry.split(Geometry.readText("/script.pak", 2 * scriptId), '\n');
         Controller.setState(6);
      } else if (cutScenePending) {
         Controller.setState(7);
      }

      this.checkGameOver();
   }

   // Player actions by facing (0 right, 1 left, 2 up, 3 down): idle; +1 walk, +2 by a wall.
   private static final byte[] IDLE = {16, 24, 8, 0};
   private static final byte[] FIRE = {20, 28, 12, 6};
   private static final byte[] HURT = {39, 38, 37, 36};
   // keyToDirection's 1 up, 2 down, 3 left, 4 right
   private static final int[] KEYS = {4100, 8448, 16400, 32832};
   private static final byte[] FACING = {2, 3, 1, 0};
   private static final byte[] STEP_X = {0, 0, -1, 1};
   private static final byte[] STEP_Y = {-1, 1, 0, 0};

   // The player from the keys: arrows walk, FIRE fires (aiming at an enemy in sight), '*' the next
   // weapon, '#' the weapon's special, '0' the minimap. Also the reload, the jeep, hurt, death.
   private void updatePlayer() {
      Sprite p = player;
      int w = p.byteData[20];
      p.velX = 0;
      p.velY = 0;
      laserOn = false;
      if (this.riding) {
         // riding the jeep (this.jeep): hidden at its place, out of harm's way
         p.visible = false;
         p.flagData[0] = true;
         p.setPosition(this.jeep.posX, this.jeep.posY);
         return;
      }

      // byteData[16]: frames of safety after a revive, blinking
      if (p.byteData[16] > 0) {
         p.byteData[16]--;
      }
      p.flagData[0] = p.byteData[16] > 0;
      p.visible = !p.flagData[0] || (Geometry.frameCounter & 1) == 0;
      if (reloading && ++reloadTimer >= weaponTable[w][7]) {
         weaponTable[w][8] = weaponTable[w][6];
         reloading = false;
         reloadTimer = 0;
      }
      barValue = reloadTimer;
      if (p.byteData[9] > 0) {
         p.byteData[9]--;
      }

      if (p.flagData[1]) {
         p.animateOnce();
         return;
      }
      if (p.action == 22) {
         // getting into the jeep (updateObjects): the ride starts after boardingTimer frames
         p.advance();
         if (--boardingTimer <= 0) {
            this.riding = true;
            this.jeepSpeedX = 4;
            this.jeepSpeedY = -4;
            // the jeep made its "get in" hint again while the player got in; nothing removes it later
            if (this.jeepHint != null) {
               spriteManager.remove(this.jeepHint);
               this.jeepHint = null;
            }
         }
         return;
      }

      int d = 0;
      for (int k = 0; k < 4 && d == 0; k++) {
         d = keyToDirection(KEYS[k]);
      }
      if (p.action >= 36) {
         // hurt: 36-39 by hazards and shots (the arrows still move, out of a fire's reach),
         // 40-43 by blasts, which push for 4 frames
         p.advance();
         if (++p.byteData[17] >= 8) {
            p.setAction(IDLE[p.facing], 0);
         } else if (p.action >= 40) {
            if (p.byteData[17] <= 4) {
               p.velX = p.byteData[18];
               p.velY = p.byteData[19];
            }
         } else if (d != 0) {
            p.velX = STEP_X[d - 1] * p.byteData[1];
            p.velY = STEP_Y[d - 1] * p.byteData[1];
         }
      } else if (Geometry.hasFlag(playMode, 1)) {
         // the minimap: the arrows move its centre
         if (d != 0) {
            this.cursorX += 8 * STEP_X[d - 1];
            this.cursorY += 8 * STEP_Y[d - 1];
         }
         if (Controller.isKeyPressed(1)) {
            this.toggleMinimap();
         }
      } else {
         if (Controller.isKeyPressed(1)) {
            this.toggleMinimap();
         }
         if (Controller.isKeyPressed(1024)) {
            cycleWeapon();
            w = p.byteData[20];
         }
         if (Controller.isKeyPressed(2048) && weaponTable[w][9] > 0) {
            switch (w) {
               case 1:
                  this.fireAtNearestEnemy(p);
                  break;
               case 3:
                  // during the boss fight `boss` holds the boss, which fireBullet would replace
                  if (!Geometry.hasFlag(playMode, 8)) {
                     fireBullet();
                  }
                  break;
               case 4:
                  this.markEnemies();
                  break;
               case 5:
                  fireSpecial();
            }
         }

         if (Controller.isKeyHeld(262176)) {
            this.aimAtNearestEnemy(p);
            // byteData[9] counts the frames to the next shot; the laser (4) burns while held
            if (!reloading && weaponTable[w][8] > 0 && (w == 4 || p.byteData[9] <= 0)) {
               p.setAction(FIRE[p.facing], 0);
               this.fireWeapon(p);
               p.byteData[9] = (byte)weaponTable[w][0];
            }
         } else if (d != 0) {
            p.facing = FACING[d - 1];
            p.velX = STEP_X[d - 1] * p.byteData[1];
            p.velY = STEP_Y[d - 1] * p.byteData[1];
            if (p.action != IDLE[p.facing] + 1 && p.action != IDLE[p.facing] + 2) {
               p.setAction(IDLE[p.facing] + 1, 0);
            }
         } else if (p.action != IDLE[p.facing] && p.action != IDLE[p.facing] + 2) {
            p.setAction(IDLE[p.facing], 0);
         }
         p.advance();
      }

      this.checkObstacles(p);
      map.refresh(p);
      updateHitChance(p);
      checkDeath(p);
   }

   // A shot touching a live enemy (list 5) or a jerrican or server (list 7) damages it, as
   // hitAlongLaser does; answers whether it hit.
   private static boolean hitEnemy(Sprite s, int damage) {
      for (int l = 5; l <= 7; l += 2) {
         for (int i = SpriteLists.lists[l].length; --i >= 0;) {
            Sprite t = SpriteLists.lists[l][i];
            if (SpriteLists.collides(s, 0, t, 0)) {
               switch (t.typeId) {
                  case 4:
                  case 5:
                  case 6:
                  case 30:
                     if (t.shortData[1] < 0) {
                        break;
                     }
                     t.shortData[1] = (short)(t.shortData[1] - damage);
                     t.byteData[17] = 0;
                     setHurtAction(t);
                     return true;
                  case 42:
                     t.shortData[1] = (short)(t.shortData[1] - damage);
                     return true;
                  case 56:
                     if (t.byteData[1] <= 0) {
                        t.shortData[0] = (short)(t.shortData[0] - damage);
                        t.byteData[1] = bossHitLock;
                     }
                     return true;
                  case 58:
                  case 63:
                     t.byteData[0] = (byte)(t.byteData[0] - damage);
                     return true;
               }
            }
         }
      }
      return false;
   }

   // The hit reaction hazards use (36-39 by facing).
   private static void hurtPlayer(int damage) {
      if (!player.flagData[0] && !player.flagData[1]) {
         player.setAction(HURT[player.facing], 0);
         player.byteData[17] = 0;
         player.shortData[1] = (short)(player.shortData[1] - damage);
      }
   }

   // s bursts and goes: targets 1 hits the player, 2 the others (attackTargetsInRange).
   private static void blast(Sprite s, int targets) {
      // attackTargetsInRange divides by the distance to each sprite it hits: never 0
      for (int i = SpriteLists.lists[5].length; i >= 0; i--) {
         Sprite t = i < SpriteLists.lists[5].length ? SpriteLists.lists[5][i] : player;
         if (s.posX == t.posX && s.posY == t.posY) {
            s.posY--;
         }
      }
      spawnEffect(32, s.posX, s.posY, (byte)4);
      attackTargetsInRange(s, blastDamage, blastRange, (byte)targets);
      spriteManager.remove(s);
   }
   // Every level loads every kind the game creates (65 and 66 are loaded by the continue screen).
   private void loadResources(int level) {
      byte[] kinds = {0, 1, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16, 18, 19, 20, 21, 22, 23, 24, 25, 27, 28,
            30, 31, 32, 33, 35, 36, 37, 39, 40, 41, 42, 43, 44, 45, 46, 50, 52, 53, 54, 55, 56, 57, 58, 59, 60,
            62, 63, 64, 67, 68, 69, 70, 72};

      for (int k = 0; k < kinds.length; k++) {
         Sprite.loadDefinition("/sprite/" + kinds[k] + ".bin", kinds[k]);
         short count = Geometry.loadPak("/sprite/" + kinds[k] + ".pak");
         Controller.images[kinds[k]] = new Image[count];

         for (int idx = 0; idx < count; idx++) {
            Controller.images[kinds[k]][idx] = Geometry.loadImage(idx);
         }

         Geometry.closePak();
      }
   }
   // The fonts and the purchase screen the level's screens draw with; set up at every level load.
   private void updateHud() {
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
      this.largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
      this.menu = new SmsPurchaseScreen();
   }
   // Drops the previous talk panel's images before a new talk loads its own.
   private void disposeUi() {
      this.talkFrame = null;
      this.portraits = null;
      this.dialogBox = null;
      System.gc();
   }
   // A marked enemy (shortData[4] > 0, markEnemies) stands still; its mark (kind 36) follows
   // it in updatePlay.
   private void stopMoving(Sprite sprite) {
      sprite.velX = 0;
      sprite.velY = 0;
   }

   // A vehicle smashed a sandbag at (x, y): its dust.
   private void spawnDust(int x, int y) {
      spawnEffect(28, x, y, (byte)4);
   }

   // The level's exit: the next level; after the last (8), script 9, whose cut-scene ends the game.
   private void nextLevel() {
      if (levelIndex < 8) {
         levelIndex++;
         Controller.setState(0);
      } else {
         scriptId = 9;
         this.frameCount = 0;
      }
   }

   // The jeep's countdown at the top centre.
   private void drawJeepCountdown(Graphics g, int countdown) {
      drawNumber(g, (Controller.screenWidth >> 1) - (uiImages[7].getWidth() / 10 << 2), 5, countdown);
   }
}
