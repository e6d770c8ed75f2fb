package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Collision;
import unnamed.Dialog;
import unnamed.Geometry;
import unnamed.MathUtil;
import unnamed.SmsPurchaseScreen;
import unnamed.Sprite;
import unnamed.SpriteLists;
import unnamed.Tickable;
import unnamed.TileMap;

/**
 * 游戏主画布，按场景状态绘制关卡、状态栏、小地图与计费界面。
 */
public final class GameCanvas
    extends Canvas
    implements
    Tickable,
    Renderable,
    Runnable {
  public static short animSpeed;
  public static short fireDelay;
  public static short coins;
  /**
   * Boss 最大血量，用于计算 Boss 血条比例。
   */
  public static short bossMaxHp;

  static byte difficulty;
  public static int frameCount2;
  /**
   * 叠加层绘制时传入的参数。
   */
  private static int blinkDelay;
  /**
   * 按武器类型索引的参数表：第 7 列为蓄力上限，第 8、9 列为状态栏显示的数值。
   */
  public static int[][] levelTable;
  /**
   * 状态栏右侧的武器图标、蓄力条与小地图框图像。
   */
  private static Image[] digitImages;
  /**
   * 第二条蓄力条的当前值。
   */
  private static int barValue;
  /**
   * 小地图视窗中心的世界坐标。
   */
  private static int screenX;
  /**
   * 小地图视窗中心的世界坐标。
   */
  private static int screenY;
  /**
   * 第一条蓄力条的当前值。
   */
  private static short chargeTimer;
  /**
   * 为真时按当前值裁剪并绘制蓄力条。
   */
  private static boolean charging;
  /**
   * 状态栏左侧的框体、血格与数字图像。
   */
  private static Image[] barImages;
  /**
   * 小地图视窗的纵向偏移。
   */
  private static int fireCooldown;
  /**
   * 小地图光标的世界坐标。
   */
  private int cursorX;
  /**
   * 小地图光标的世界坐标。
   */
  private int cursorY;
  /**
   * 光标贴近地图边缘时置为 4，之后逐帧递减。
   */
  private int moveTimer;
  private int offsetX;
  public static short cameraY2;
  public static byte direction;
  static byte stage;
  public static byte mode;
  /**
   * Game Over 选项文字的字体。
   */
  private Font font;
  /**
   * 当前关卡地图。
   */
  private static TileMap map;
  /**
   * 场景 2 中绘制的两个精灵。
   */
  private Sprite leftPanel;
  private Sprite bottomPanel;
  /**
   * 计费界面。
   */
  private SmsPurchaseScreen purchaseDialog;
  /**
   * Game Over 图像。
   */
  private Image gameOverImage;
  /**
   * Game Over 选项的当前选中项。
   */
  private byte menuCursor;
  /**
   * 确认界面逐行显示的文本。
   */
  private static String[] menuLines;
  /**
   * 为真时绘制叠加层。
   */
  private boolean bossActive;
  /**
   * 玩家精灵。
   */
  public static Sprite player;
  /**
   * 当前 Boss，其血量显示在底部血条中。
   */
  private static Sprite bossB;
  /**
   * 状态栏显示的计数，达到 100 及以上时显示为 100。
   */
  public static int cameraX2;
  /**
   * 按武器类型索引、显示于状态栏的数值。
   */
  private static short[] activeStates;
  /**
   * 计费菜单的字体。
   */
  private Font largeFont;
  /**
   * 显示标志位：1 为小地图，8 为 Boss 血条。
   */
  private static byte keyState;

  /**
   * 绘制状态栏：计数、血格、武器与蓄力条、边框及 Boss 血条。
   *
   * @param g 绘图上下文
   */
  private void drawStatusBar(Graphics g) {
    // The player's current HP is read once here; the heart row below uses this value even if it
    // changes while the frame is being drawn.
    short playerHp = player.stats[1];

    g.drawImage(barImages[0], 3, 3, Graphics.TOP | Graphics.LEFT);
    g.drawImage(barImages[1], 3 + barImages[0].getWidth(), 3, Graphics.TOP | Graphics.LEFT);
    g.drawImage(barImages[2], 3 + barImages[0].getWidth(), 3 + barImages[1].getHeight(), Graphics.TOP | Graphics.LEFT);
    g.drawImage(barImages[3],
                3 + barImages[0].getWidth() + barImages[2].getWidth(),
        5 + barImages[1].getHeight(),
                Graphics.TOP | Graphics.LEFT);

    // Negative counts are drawn as 0. Values of 65535 and above draw no digits at all. Values from
    // 100 up to 65534 always show as "100", built from barImages[8] for the 1 followed by
    // barImages[7] twice for the two 0s.
    int score2 = cameraX2 < 0 ? 0 : cameraX2;
    int x = 3 + barImages[0].getWidth() + barImages[2].getWidth() + barImages[3].getWidth();
    int y = 3 + barImages[1].getHeight();

    if (score2 < 65535) {
      int floor = barImages[7].getWidth();
      if (score2 >= 100) {
        g.drawImage(barImages[8], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(barImages[7], x + floor, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(barImages[7], x + (floor << 1), y, Graphics.TOP | Graphics.LEFT);
      } else if (score2 >= 10) {
        // Digit images start at barImages[7], so digit d is barImages[d + 7]. For example, 42
        // draws barImages[11] and then barImages[9], each one barImages[7]'s width apart.
        int tens = score2 / 10;
        int units = score2 % 10;
        g.drawImage(barImages[tens + 7], x, y, Graphics.TOP | Graphics.LEFT);
        g.drawImage(barImages[units + 7], x + floor, y, Graphics.TOP | Graphics.LEFT);
      } else if (score2 >= 0) {
        int units = score2 % 10;
        g.drawImage(barImages[units + 7], x, y, Graphics.TOP | Graphics.LEFT);
      }
    }

    int startXPos = 3 + barImages[0].getWidth();
    short hp = playerHp;
    int yPosition = 6;
    int n = startXPos;
    if (hp < 0) {
      hp = 0;
    }
    // Every full 10 HP adds one cell, and any remainder is dropped, so 37 HP draws 3 cells. The
    // cell image depends on the count: barImages[4] above 7 cells, barImages[5] for 5 to 7, and
    // barImages[6] for 4 or fewer.
    int life = hp / 10;
    if (life > 7) {
      for (int i = 0; i < life; i++) {
        g.drawImage(barImages[4],
                    n + i * barImages[4].getWidth(),
                    yPosition,
                    Graphics.TOP | Graphics.LEFT);
      }
    } else if (life > 4) {
      for (int i = 0; i < life; i++) {
        g.drawImage(barImages[5],
                    n + i * barImages[5].getWidth(),
                    yPosition,
                    Graphics.TOP | Graphics.LEFT);
      }
    } else {
      for (int i = 0; i < life; i++) {
        g.drawImage(barImages[6],
                    n + i * barImages[6].getWidth(),
                    yPosition,
                    Graphics.TOP | Graphics.LEFT);
      }
    }
    int clipX = Controller.screenWidth - (digitImages[9].getWidth() + digitImages[11].getWidth()) - 3;
    int y2 = digitImages[8].getHeight() + 6;
    g.drawImage(digitImages[10],
                clipX + digitImages[8].getWidth(),
                y2 - 3,
                Graphics.BOTTOM | Graphics.LEFT);
    // The current clip is saved so that the charge-bar clipping below can be undone by the setClip
    // call after the weapon icon.
    int clipX2 = g.getClipX();
    int clipY = g.getClipY();
    int clipW = g.getClipWidth();
    int clipH = g.getClipHeight();
    if (charging) {
        g.drawImage(digitImages[9], clipX, y2 - 3, Graphics.BOTTOM | Graphics.LEFT);
        int y3 = y2 - 3;
        int chargeBarW = digitImages[8].getWidth();
        int chargeBarH = digitImages[8].getHeight();

        // Fill ratio = chargeTimer / levelTable[weapon][7], in fixed point. The clip's left edge
        // moves right by (1 - ratio) of the bar width, so only the right-hand part of the bar
        // stays visible. For example, with a bar width of 40 and a ratio of 0.25, the clip starts
        // 30 pixels in. A zero in column 7 reaches fixedDiv as its divisor.
        int power = levelTable[player.attrs[20]][7];
        int percent = MathUtil.fixedDiv(MathUtil.toFixed(chargeTimer), MathUtil.toFixed(power));
        int norm = MathUtil.toFixed(chargeBarW);
        int y3NormFull = MathUtil.toFixed(chargeBarW);
        int curNorm = MathUtil.fixedMul(percent, y3NormFull);
        int y3ClipX = clipX + MathUtil.toInt(norm - curNorm);

        g.setClip(y3ClipX, y3 - chargeBarH, chargeBarW, chargeBarH);
    }
    // When charging is set, this image and the weapon icon below are both limited by the clip
    // above. When it is not set, they draw in full.
    g.drawImage(digitImages[8], clipX, y2 - 3, Graphics.BOTTOM | Graphics.LEFT);
    byte currentState = player.attrs[20];
    int xP = clipX + digitImages[8].getWidth() / 2;
    int yP = y2 - 3 - digitImages[8].getHeight() / 2;
    int c = clipX + digitImages[8].getWidth();
    int k = y2 - 3 - digitImages[10].getHeight();
    // The weapon type in attrs[20] selects the icon. Type values do not map to image indices in
    // order: 1 uses 18 and 4 uses 15. A value outside 0 to 5 draws no icon.
    switch (currentState) {
      case 0:
          g.drawImage(digitImages[14], xP, yP, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 1:
          g.drawImage(digitImages[18], xP, yP, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 2:
          g.drawImage(digitImages[16], xP, yP, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 3:
          g.drawImage(digitImages[17], xP, yP, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 4:
          g.drawImage(digitImages[15], xP, yP, Graphics.HCENTER | Graphics.VCENTER);
        break;
      case 5:
          g.drawImage(digitImages[19], xP, yP, Graphics.HCENTER | Graphics.VCENTER);
        break;
    }
    g.setClip(clipX2, clipY, clipW, clipH);
    g.drawImage(digitImages[6], c + 20, k + 6, 0);
    drawScore(g, c - 8, k + 6, levelTable[currentState][8]);
    drawScore(g, c + 16, k + 6, activeStates[player.attrs[20]]);
    int iX = Controller.screenWidth - 3;
    int iY = digitImages[8].getHeight() + digitImages[12].getHeight() + 3;

    int preWidth = Controller.screenWidth;
    int postWidth = Controller.screenHeight;

    int clipS = g.getClipX();
    int clipY2 = g.getClipY();
    int clipS2 = g.getClipWidth();
    int clipS3 = g.getClipHeight();
    byte sTraditional = player.attrs[20];
    int dmgRatio = levelTable[sTraditional][7];
    // The second bar follows the same clipping rule, with barValue over the same column 7. Its
    // clip's vertical origin is taken from screenHeight minus iY, not from iY itself.
    if (charging) {
      g.drawImage(digitImages[13], iX, iY, Graphics.BOTTOM | Graphics.RIGHT);
        int barW = digitImages[12].getWidth();
        int barH = digitImages[12].getHeight();
        int dmgRatioY = iX - barW;
        int dmgRatioY2 = postWidth - iY;
        int dmgRatioY3 = MathUtil.fixedDiv(MathUtil.toFixed(barValue),
                                           MathUtil.toFixed(dmgRatio));
        int noDMM = MathUtil.toFixed(barW);
        int dmgRatioY3Value = MathUtil.fixedMul(dmgRatioY3,
                                                MathUtil.toFixed(barW));
        int finalDmgRatio = noDMM - dmgRatioY3Value;

        g.setClip(dmgRatioY + MathUtil.toInt(finalDmgRatio),
                  dmgRatioY2 - barH,
                  barW,
                  barH);
    }
    // This is the second bar, drawn right-aligned at the top right. The number from column 9 is
    // drawn over it before the clip is restored.
    g.drawImage(digitImages[12], iX, iY, Graphics.BOTTOM | Graphics.RIGHT);
    drawScore(g, iX - 36, iY - 14, levelTable[player.attrs[20]][9]);

      byte sTraditionalTd = player.attrs[20];
      int nextX = preWidth - 3 - digitImages[12].getWidth() + 2;
      int i_to1 = iY - digitImages[12].getHeight();

      // Small icon for each weapon type; this mapping differs from the large icon mapping above.
      switch (sTraditionalTd) {
          case 0:
              g.drawImage(digitImages[0], nextX, i_to1 + 2, Graphics.TOP | Graphics.LEFT);
              break;
          case 1:
              g.drawImage(digitImages[4], nextX, i_to1 + 2, Graphics.TOP | Graphics.LEFT);
              break;
          case 2:
              g.drawImage(digitImages[2], nextX, i_to1 + 2, Graphics.TOP | Graphics.LEFT);
              break;
          case 3:
              g.drawImage(digitImages[3], nextX, i_to1 + 2, Graphics.TOP | Graphics.LEFT);
              break;

          case 4:
              g.drawImage(digitImages[1], nextX, i_to1 + 2, Graphics.TOP | Graphics.LEFT);
              break;
          case 5:
              g.drawImage(digitImages[5], nextX, i_to1 + 2, Graphics.TOP | Graphics.LEFT);
              break;
          default:
              break;
      }
      // The clip is restored here, so the frame and Boss bar are drawn without the bar clipping.
      g.setClip(clipS, clipY2, clipS2, clipS3);

    int width = Controller.screenWidth;
    int height = Controller.screenHeight;
    // Three nested rectangles, each inset by 1 pixel, form the screen border.
    g.setColor(9568249);
    g.drawRect(0, 0, width - 1, height - 1);
    g.setColor(39663);
    g.drawRect(1, 1, width - 2, height - 2);
    g.setColor(3879020);
    g.drawRect(2, 2, width - 4, height - 4);
    // Bit 8 of keyState enables the Boss bar. bossB and a non-zero bossMaxHp are then required,
    // because stats[0] is divided by bossMaxHp.
    if (Geometry.hasFlag(keyState, 8)) {
      short b = bossB.stats[0];
      int barY = Controller.screenHeight - 30;
      Graphics g7 = g;
      g7.setColor(0);
      // Three black outlines, each shrinking by 1 pixel per side, make a 3-pixel frame around the
      // bar area spanning from 1/4 to 1/4 + 3/4 of the view width.
      for (int i2 = 0; i2 < 3; i2++) {
        g7.drawRect((TileMap.viewWidth >> 2) + i2,
                    i2 + 2 + barY,
                    (TileMap.viewWidth * 3 >> 2) - (i2 << 1),
                    14 - (i2 << 1));
      }
      int barBorder = MathUtil.fixedDiv(MathUtil.toFixed(b),
                                        MathUtil.toFixed(bossMaxHp));
      g7.setColor(16711680);
      g7.fillRect((TileMap.viewWidth >> 2) + 4, barY + 6, (TileMap.viewWidth * 3 >> 2) - 8, 8);
      g7.setColor(16511494);
      // The yellow fill covers HP/max of the red background width. For example, with half HP and a
      // view width of 240, the background is 172 pixels wide and the fill is 86.
      g7.fillRect((TileMap.viewWidth >> 2) + 4,
                  barY + 6,
                  MathUtil.toInt(MathUtil.fixedMul(barBorder,
                                                   MathUtil.toFixed((TileMap.viewWidth * 3 >> 2) - 8))),
                  8);
    }
    g.drawImage(barImages[18], 3, Controller.screenHeight - 3, Graphics.BOTTOM | Graphics.LEFT);
    g.drawImage(barImages[17],
                Controller.screenWidth - 3,
                Controller.screenHeight - 3,
                Graphics.BOTTOM | Graphics.RIGHT);
  }

  /**
   * 玩家处于受击动作时叠加全屏红色闪光。
   */
  private static void drawDamageFlash(Graphics g) {
    // attrs[17] is reset to 0 when the player is hit by a line, so no flash is drawn on that
    // frame. The flash only applies during hit actions 36 to 39.
    if (player.attrs[17] > 1) {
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
  private static void drawDialog(Graphics g, String keyword) {
    Geometry.fillAlphaRect(g,
               Tickable.boxX,
               Tickable.boxY + (Tickable.boxHeight >> 1) - 10,
               Tickable.boxWidth,
               20,
               -16777216);
    Geometry.drawTextBox(g,
               keyword,
               -1,
               -16777216,
               Tickable.boxX,
               Tickable.boxY,
               Tickable.boxWidth,
               Tickable.boxHeight,
               0,
               3);
  }

  /**
   * 每四帧在玩家周围绘制一次红色圆环。
   */
  private static void drawTargetRing(Graphics g) {
    // The ring is drawn on one frame out of four, which makes it blink.
    if ((Geometry.frameCounter & 3) == 0) {
      Geometry.drawArc(g,
                 player.x - TileMap.cameraX,
                 player.y - TileMap.cameraY,
                 240,
                 240,
                 0,
                 360,
                 -65536);
    }
  }

  /* 绘制以小地图光标为中心的局部视窗。 */

  private final void drawMinimap(Graphics g) {
    if (Geometry.hasFlag(keyState, 1)) {
      int w = digitImages[20].getWidth();
      int h = digitImages[20].getHeight();
      int x = g.getClipX();
      int y = g.getClipY();
      int w2 = g.getClipWidth();
      int h2 = g.getClipHeight();
      int mapW = TileMap.viewWidth;
      int mapH = TileMap.viewHeight;
      int mapX = TileMap.viewWidth / 2;
      int mapY = TileMap.viewHeight / 2;
      int mapMaxX = map.cols * map.tileWidth;
      int mapMaxY = map.rows * map.tileHeight;
      // When the cursor comes within half a view of any map edge, the viewport centre shifts
      // toward the cursor and moveTimer is reset to 4.
      if (cursorX < mapX) {
        mapX += cursorX - mapX;
        moveTimer = 4;
      }
      if (cursorY < mapY) {
        mapY += cursorY - mapY;
        moveTimer = 4;
      }
      if (cursorY > mapMaxY - mapY) {
        moveTimer = 4;
        mapY += cursorY - (mapMaxY - mapY);
      }
      if (cursorX > mapMaxX - mapX) {
        moveTimer = 4;
        mapX += cursorX - (mapMaxX - mapX);
      }
      // moveTimer counts down by 1 per frame until it reaches 0, and is held at 4 only while the
      // cursor stays near an edge.
      if (moveTimer <= 4 && moveTimer != 0) {
        moveTimer--;
      }
      int mX = mapX;
      int mY = mapY + fireCooldown;
      // screenX/Y keep the viewport centre in world coordinates. fireCooldown adds a vertical
      // offset to the screen position only.
      screenX = mX + TileMap.cameraX;
      screenY = mY + TileMap.cameraY;
      g.setClip(0, 0, mapW, mapH);
      g.setColor(0);
      g.fillRect(0, 0, mapW, mapH);
      // clipRect narrows the full-view clip to the frame image's size, so the map only shows
      // through the viewport. The original clip is restored at the end.
      g.clipRect(mX - w / 2, mY - h / 2, w, h);
      map.drawBackground(g);
      drawAimLines(g);
      map.drawForeground(g);
      g.drawImage(digitImages[20], mX, mY, Graphics.HCENTER | Graphics.VCENTER);
      g.setClip(x, y, w2, h2);
    }
  }

  /**
   * 绘制类型为 50 的精灵发出的激光，激光沿朝向延伸到地图阻挡处，并对沿线目标做命中判定。
   */
  private final void drawAimLines(Graphics g) {
    int i = SpriteLists.groups[7].length;
    // Group 7 is scanned from the last element back to the first. Only sprites of kind 50 emit
    // lines.
    while (--i >= 0) {
      Sprite candidate;
      if ((candidate = SpriteLists.groups[7][i]).kind == 50) {
        Sprite laser = candidate;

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
        int xp = laser.x - TileMap.cameraX;
        int yp = laser.y - TileMap.cameraY;
        int dx = 0;
        // The action value sets the direction: 0 right, 1 left, 2 up, 3 down. The line extends
        // while the cell is non-zero, up to one view width or height. dx keeps the last passable
        // step, so a blocked first cell gives a zero-length line, which is still hit-tested.
        switch (laser.action) {
          case 0:
            for (int i2 = 0;
                 (i2 < TileMap.viewWidth) &&
                 (map.
                  getCell(laser.x + 8 + i2, laser.y - 4) != 0);
                 ++i2) {
              dx = i2;
            }
            g.drawLine(xp + 8, yp - 4, xp + 8 + dx, yp - 4);
            hitTestLine(laser.x + 8, laser.y - 4, laser.x + 8 + dx, laser.y - 4);
            break;
          case 1:
            for (int j = 0;
                 (j < TileMap.viewWidth) &&
                 (map.
                  getCell(laser.x - 8 - j, laser.y - 4) != 0);
                 ++j) {
              dx = j;
            }
            g.drawLine(xp - 8, yp - 4, xp - 8 - dx, yp - 4);
            hitTestLine(laser.x - 8, laser.y - 4, laser.x - 8 - dx, laser.y - 4);
            break;
          case 2:
            for (int k = 0;
                 (k < TileMap.viewHeight) &&
                 (map.
                  getCell(laser.x, laser.y - 15 - k) != 0);
                 ++k) {
              dx = k;
            }
            g.drawLine(xp, yp - 15, xp, yp - 15 - dx);
            hitTestLine(laser.x, laser.y - 15, laser.x, laser.y - 15 - dx);
            break;
          case 3:
            for (int l = 0;
                 (l < TileMap.viewHeight) &&
                 (map.
                  getCell(laser.x, laser.y + l) != 0);
                 ++l) {
              dx = l;
            }
            g.drawLine(xp, yp, xp, yp + dx);
            hitTestLine(laser.x, laser.y, laser.x, laser.y + dx);
            break;
        }
      }
    }

  }

  /**
   * 对玩家与第 5 组精灵做线段命中判定，命中者进入受击动作并扣 5 点血。
   */
  private static void hitTestLine(int startXPos, int y1, int yPosition,
      int startState) {
    // A hit is tested against collision box 1. flags[0] makes the target ignore the hit. The 5 HP
    // loss is applied on every frame the line overlaps the target.
    if (Collision.rectHitsLine(player.x + player.boxX(1), player.y + player.boxY(1),
                    player.boxWidth(1), player.boxHeight(1), startXPos, y1, yPosition,
                    startState)) {
      if (!player.flags[0]) {
        // Only player kind 0 changes action. The reaction depends on facing, and HP is reduced for
        // every kind.
        if (player.kind == 0) {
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
        player.attrs[17] = 0;
        player.stats[1] -= 5;
      }
    }
    int j = SpriteLists.groups[5].length;
    while (--j >= 0) {
      Sprite me;
      if (Collision.rectHitsLine((me = SpriteLists.groups[5][j]).x + me.boxX(1),
                      me.y + me.boxY(1), me.boxWidth(1), me.boxHeight(1), startXPos, y1,
                      yPosition, startState)) {
        if (!me.flags[0]) {
          // Kinds 4, 5, 6 and 30 react using the player's facing, not their own. Kind 42 only
          // loses HP. Other kinds are not affected.
          switch (me.kind) {
            case 4:
            case 5:
            case 6:
            case 30:
              switch (player.facing) {
                case 0:
                  me.setAction(30, 0);
                  break;
                case 1:
                  me.setAction(28, 0);
                  break;
                case 2:
                  me.setAction(29, 0);
                  break;
                case 3:
                  me.setAction(31, 0);
                  break;
              }
              me.stats[1] -= 5;
              break;
            case 42:
              me.stats[1] -= 5;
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
    switch (Controller.scene) {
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
        // With the minimap on, the normal map, status bar and aim-guide drawing are skipped. The
        // damage flash and overlay still draw.
        if (!Geometry.hasFlag(keyState, 1)) {
          map.drawBackground(g);
          if (player.attrs[20] == 1) {
            drawTargetRing(g);
          }
          drawAimGuide(g);
          drawAimLines(g);
          map.drawForeground(g);
          // The status bar is hidden while a popup is open, so it is not drawn under the popup.
          if (Controller.popup == null) {
            drawStatusBar(g);
          }
        } else {
          drawMinimap(g);
        }
        drawDamageFlash(g);
        if (bossActive) {
          drawOverlay(g, blinkDelay);
        }
        break;
      case 7:
        map.drawBackground(g);
        paintSprites(g);
        drawAimGuide(g);
        drawAimLines(g);
        map.drawForeground(g);
        Dialog.draw(g);
        break;
      case 6:
        map.drawBackground(g);
        drawAimGuide(g);
        drawAimLines(g);
        map.drawForeground(g);
        Dialog.draw(g);
        drawResultScreen(g);
        break;
      case 4:
      case 8:
        drawHintText(g, offsetX >> 1);
        break;
      case 2:
        g.setColor(0);
        g.fillRect(0, 0, Controller.screenWidth, Controller.screenHeight);
        if (leftPanel != null) {
          if (bottomPanel != null) {
            leftPanel.paint(g);
            bottomPanel.paint(g);
          }
        }
        break;
      case 9:
        purchaseDialog.render(g);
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
        g.drawString("\u786e\u8ba4", 3, Controller.screenHeight - 3, 36);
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
      drawDialog(g, "按任意键继续");
    }
  }
}
