package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Dialog;
import unnamed.Ending;
import unnamed.Geometry;
import unnamed.Hud;
import unnamed.SmsPurchaseScreen;
import unnamed.Sprite;
import unnamed.SpriteLists;
import unnamed.Tickable;
import unnamed.TileMap;

public final class GameCanvas extends Canvas implements Tickable, Renderable, Runnable {

   public static int sharedState;
   private static short[] durations;
   private static short[] activeStates;
   private SmsPurchaseScreen menu;
   private static Image background;
   private static Graphics bufferGraphics;
   private Dialog dialog;
   private static boolean loading;
   private int frameCount;
   private static TileMap map;
   private static SpriteLists spriteManager;
   public static Sprite player;
   private Sprite focus;
   public static int frameCount2;
   private static int lastHitId;
   private boolean bossActive;
   private Sprite cursor;
   private static int cameraX2;
   private static int cameraY2;
   private static int phase;
   private static int lives;
   private Sprite leftPanel;
   private Sprite bottomPanel;
   private Hud gaugeSprite;
   private MessagePanel dialogBox;
   private short cooldown;
   private String[] messages;
   private int offsetX;
   private int lineWidth;
   private Image gameOverImage;
   private static byte keyState;
   private static byte lastWeaponSlot;
   private static Sprite bossB;
   private static Sprite[] enemies;
   public static short baseStat;
   public static short damageBonus;
   static byte direction;
   static byte difficulty;
   public static byte bossTypeA;
   public static byte bossTypeExtra;
   public static byte bossTypeB;
   public static byte level;
   public static short animSpeed;
   public static short fireDelay;
   public static short coins;
   public static byte attackPower;
   public static byte itemB;
   public static byte ammo;
   public static byte itemD;
   public static byte itemE;
   public static byte itemF;
   public static int[][] levelTable;
   private static int[][] animation;
   private static Image[] digitImages;
   private static Image[] barImages;
   private static Image[] digitImages2;
   private Font font;
   private Hud menuHud;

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
            bufferGraphics = null;
            // The config file is parsed only on the first state-0 entry; later entries keep
            // whatever Config already holds.
            if (!Config.loaded) {
               Config.load("/config1.ini");
               Config.loaded = true;
            }

            Controller.resetInput();
            this.bossActive = false;
            digitImages2 = null;
            this.cursor = null;
            cameraX2 = 0;
            cameraY2 = 0;
            phase = 0;
            // Every state-0 entry restarts the lives counter at 15 and clears camera, phase and
            // player, so these values never carry over from the previous level.
            lives = 15;
            player = null;
            animation = new int[1][11];
            // Row 0 of the animation table aliases levelTable[0] rather than copying it, so the
            // write on the next line is visible through animation[0] as well.
            animation[0] = levelTable[0];
            // Column 8 of the level row is reset to column 6 each time the level is entered.
            levelTable[0][8] = levelTable[0][6];
            activeStates = durations;
            // -1 means no hit has been recorded yet; state 7 passes this value to Dialog.start.
            lastHitId = -1;
            Controller.init();
            // The tile map, sprite lists and resources are all built from frameCount2, which
            // serves as the level index here (1 and 3 get special handling below).
            map = new TileMap(frameCount2);
            spriteManager = new SpriteLists();
            this.loadResources(frameCount2);
            // Must run after the TileMap constructor, because the spawn loop below reads
            // TileMap.entries, and those entries are discarded once the loop ends.
            Geometry.initialize();

            // Spawn every object listed in the level's object table
            for (int i = TileMap.entries.length - 1; i >= 0; i--) {
               if (TileMap.entries[i].name.equals("player")) {
                  // The player is created through spawnBoss with type 0; if the table has no
                  // "player" entry, player stays null.
                  player = spawnBoss(0, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
               } else if (TileMap.entries[i].name.equals("jidishadai")) {
                  Sprite sprite = spawnFlash(46, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  sprite.setAction(TileMap.entries[i].action, 0);
               } else if (TileMap.entries[i].name.equals("shadai")) {
                  Sprite sprite = spawnFlash(1, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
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
                  Sprite sprite = spawnTurret(4, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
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
                  sprite.intData[9] = itemF;
                  sprite.setAction(TileMap.entries[i].action, 0);
               } else if (TileMap.entries[i].name.equals("enemy02")) {
                  Sprite sprite = spawnTurret(5, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  sprite.setAction(TileMap.entries[i].action, 0);
               } else if (TileMap.entries[i].name.equals("enemy03")) {
                  Sprite sprite = spawnTurret(6, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  sprite.setAction(TileMap.entries[i].action, 0);
               } else if (TileMap.entries[i].name.equals("enemy04")) {
                  spawnTurret(30, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
               } else if (TileMap.entries[i].name.equals("bossQT")) {
                  Sprite sprite = Sprite.create(56, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  sprite.byteData = new byte[5];
                  sprite.shortData = new short[2];
                  sprite.flagData = new boolean[8];
                  sprite.byteData[0] = bossTypeA;
                  sprite.byteData[1] = 0;
                  sprite.byteData[2] = bossTypeB;
                  sprite.byteData[3] = level;
                  sprite.byteData[4] = 0;
                  sprite.shortData[0] = animSpeed;
                  sprite.shortData[1] = fireDelay;
                  SpriteLists.add(5, sprite);
                  // Only one boss reference is kept: if the table holds several "bossQT" entries,
                  // the last one processed wins, and the enemy pool is rebuilt each time.
                  bossB = sprite;
                  sprite.intData = new int[7];
                  sprite.intData[3] = TileMap.entries[i].x + TileMap.entries[i].left;
                  sprite.intData[4] = TileMap.entries[i].y + TileMap.entries[i].top;
                  sprite.intData[5] = TileMap.entries[i].right - TileMap.entries[i].left;
                  sprite.intData[6] = TileMap.entries[i].bottom - TileMap.entries[i].top;
                  // A fixed pool of 12 sprites is allocated hidden and inactive at spawn time, so
                  // that nothing has to be created while the boss fight is running.
                  enemies = new Sprite[12];

                  for (int slot = 0; slot < enemies.length; slot++) {
                     enemies[slot] = spawnDoor(55, 0, 0, (byte)4);
                     // spawnDoor must have given each pool sprite a flagData array, or this write
                     // would fail.
                     enemies[slot].flagData[0] = false;
                     enemies[slot].visible = false;
                  }
               } else if (TileMap.entries[i].name.equals("jerrican")) {
                  Sprite sprite = spawnMarker(58, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  sprite.byteData = new byte[1];
                  sprite.byteData[0] = 5;
               } else if (TileMap.entries[i].name.equals("huoyan")) {
                  spawnMarker(45, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
               } else if (TileMap.entries[i].name.equals("jipu")) {
                  // The "jipu" sprite is stored in this.cursor and carries a 28-byte data block
                  // seeded from the static item and coin fields; it is added to list 1, unlike the
                  // other objects.
                  this.cursor = Sprite.create(54, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  this.cursor.setState(10, 0);
                  this.cursor.byteData = new byte[28];
                  // Slots 21 to 24 of byteData are filled with fixed signed values, and "enemy05"
                  // fills the same four slots with its own values.
                  this.cursor.byteData[21] = -48;
                  this.cursor.byteData[23] = -104;
                  this.cursor.byteData[22] = 47;
                  this.cursor.byteData[24] = 0;
                  this.cursor.byteData[20] = itemD;
                  this.cursor.byteData[1] = attackPower;
                  this.cursor.byteData[3] = itemB;
                  this.cursor.byteData[5] = ammo;
                  this.cursor.shortData = new short[5];
                  this.cursor.shortData[0] = 100;
                  this.cursor.shortData[1] = coins;
                  this.cursor.linked = new Sprite[4];
                  this.cursor.flagData = new boolean[8];
                  this.cursor.intData = new int[7];
                  SpriteLists.add(1, this.cursor);
               } else if (TileMap.entries[i].name.equals("kache")) {
                  spawnFlashFramed(52, TileMap.entries[i].x, TileMap.entries[i].y, (byte)3, TileMap.entries[i].action);
               } else if (TileMap.entries[i].name.equals("kache3")) {
                  spawnFlashFramed(53, TileMap.entries[i].x, TileMap.entries[i].y, (byte)3, TileMap.entries[i].action);
               } else if (TileMap.entries[i].name.equals("deng")) {
                  Sprite sprite = spawnPickup(39, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("za2")) {
                  Sprite sprite = spawnPickup(44, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("cao1")) {
                  Sprite sprite = spawnPickup(8, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("cao2")) {
                  Sprite sprite = spawnPickup(9, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("cao3")) {
                  Sprite sprite = spawnPickup(10, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("chuan")) {
                  Sprite sprite = spawnPickup(11, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("duanqiao")) {
                  Sprite sprite = spawnPickup(12, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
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
                  Sprite sprite = spawnPickup(13, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("hua")) {
                  Sprite sprite = spawnPickup(15, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("mashengzi")) {
                  Sprite sprite = spawnPickup(16, TileMap.entries[i].x, TileMap.entries[i].y, (byte)4, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("shitou2")) {
                  Sprite sprite = spawnPickup(18, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("shuicao")) {
                  Sprite sprite = spawnPickup(20, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("shuzhuang")) {
                  Sprite sprite = spawnPickup(21, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("tong")) {
                  Sprite sprite = spawnPickup(22, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2, TileMap.entries[i].action);
                  // "tong" sets its action from param, after spawnPickup has already been given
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
                  Sprite sprite = spawnPickup(24, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("anbian")) {
                  Sprite sprite = spawnPickup(25, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("shu")) {
                  Sprite sprite = spawnPickup(19, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2, TileMap.entries[i].action);
                  if ((TileMap.entries[i].flags & 1) != 0) {
                     sprite.mirrored = true;
                  }
               } else if (TileMap.entries[i].name.equals("guoguan")) {
                  Sprite sprite = spawnPickup(40, TileMap.entries[i].x, TileMap.entries[i].y, (byte)1, TileMap.entries[i].action);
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
                  Sprite sprite = spawnPickup(41, TileMap.entries[i].x, TileMap.entries[i].y, (byte)1, TileMap.entries[i].action);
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
                  this.focus = spawnMarker(63, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  this.focus.byteData = new byte[1];
                  this.focus.byteData[0] = 50;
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
                  sprite.intData[7] = itemE;
                  // Slot 0 starts at 100, the same starting value used in the "jipu" sprite's
                  // shortData[0].
                  sprite.shortData = new short[]{100, damageBonus};
                  sprite.flagData = new boolean[8];
                  SpriteLists.add(5, sprite);
               } else if (TileMap.entries[i].name.equals("artillery")) {
                  Sprite sprite = spawnBoss(67, TileMap.entries[i].x, TileMap.entries[i].y, (byte)2);
                  // spawnBoss must already supply an intData array of at least 7 entries, since
                  // this branch writes into it without allocating one.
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
                  Sprite sprite = spawnPickup(72, TileMap.entries[i].x, TileMap.entries[i].y, (byte)0, TileMap.entries[i].action);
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
            if (frameCount2 == 1) {
               Controller.openScreen(4);
            } else if (Geometry.checkEnabled) {
               switch (frameCount2) {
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
            keyState = 2;
            lastWeaponSlot = 2;
            if (frameCount2 == 1) {
               // The number of images in this pack comes from the pak header, and the array is
               // sized to match.
               short count = Geometry.loadPak("/sec.pak");
               digitImages2 = new Image[count];

               for (int idx = 0; idx < count; idx++) {
                  digitImages2[idx] = Geometry.loadImage(idx);
               }

               Geometry.closePak();
            }

            Geometry.loadPak("/ui.pak");
            // The counts 21 and 19 are fixed rather than read from loadPak, so ui.pak and hp.pak
            // must each hold at least that many images.
            digitImages = new Image[21];

            for (int idx = 0; idx < 21; idx++) {
               digitImages[idx] = Geometry.loadImage(idx);
            }

            Geometry.closePak();
            Geometry.loadPak("/hp.pak");
            barImages = new Image[19];

            for (int idx = 0; idx < 19; idx++) {
               barImages[idx] = Geometry.loadImage(idx);
            }

            Geometry.closePak();
            break;
         case 1:
            // Music is started only if none is playing: track 5 for level 0, track 1 below level
            // 8, track 2 otherwise. If something is already playing, execution falls through to
            // the shared break.
            if (!Ending.isPlaying()) {
               if (frameCount2 == 0) {
                  Ending.play(5);
               } else if (frameCount2 < 8) {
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
            this.leftPanel = Sprite.create(
               65,
               (Controller.screenWidth >> 1) + TileMap.cameraStartX,
               Controller.screenHeight
                  - 50
                  + TileMap.cameraStartY,
               (byte)2
            );
            this.bottomPanel = Sprite.create(
               66,
               (Controller.screenWidth >> 1) + TileMap.cameraStartX,
               (Controller.screenHeight >> 1)
                  + TileMap.cameraStartY,
               (byte)2
            );
            break;
         case 4:
            this.offsetX = 0;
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
            this.cooldown = 0;
            Geometry.loadPak("/talk.pak");
            this.gaugeSprite = new Hud();

            for (int idx = 0; idx <= 1; idx++) {
               this.gaugeSprite.addImage(Geometry.loadImage(idx));
               // This builds a label string and then throws it away; it has no effect.
               new StringBuffer("backDailogImage:   ").append(idx).toString();
            }

            Geometry.closePak();
            Geometry.loadPak("/photo.pak");
            this.menuHud = new Hud();

            for (int idx = 0; idx < 2; idx++) {
               this.menuHud.addImage(Geometry.loadImage(idx));
               new StringBuffer("photo:   ").append(idx).toString();
            }

            Geometry.closePak();
            this.dialogBox = new MessagePanel(
               1, Tickable.SCREEN_WIDTH - (this.gaugeSprite.images[0].getWidth() << 1), 100 - this.gaugeSprite.heightOf(0), -1, -65536, 0, 0
            );
            this.dialogBox.offset = 0;
            break;
         case 7:
            // The loading flag makes sure the dialog is created and started only once, however
            // many times state 7 is entered. Nothing in this method resets the flag.
            if (!loading) {
               this.dialog = new Dialog(map, this);
               Dialog.start(lastHitId);
               loading = true;
            }
            break;
         case 8:
            this.offsetX = 0;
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
}
