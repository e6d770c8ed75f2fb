package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.Geometry;
import unnamed.MathUtil;
import unnamed.SmsPurchaseScreen;
import unnamed.Sprite;
import unnamed.SpriteLists;
import unnamed.Tickable;
import unnamed.TileMap;

public final class GameCanvas extends Canvas implements Tickable, Renderable, Runnable {
    public static int cameraX2;
    private static short[] durations;
    private static short[] activeStates;
    private static TileMap map;
    private static SpriteLists spriteManager;
    public static Sprite player;
    public static int frameCount2;
    public static short cameraY2;
    static byte difficulty;
    public static byte direction;
    public static short animSpeed;
    public static short fireDelay;
    public static short coins;
    public static byte attackPower;
    public static byte itemB;
    private Sprite focusSprite;
    public static short anchorY;
    public static short dropX;
    public static short spawnY;
    public static short spawnX;
    static byte flagA;
    public static int[][] levelTable;
    private static int[][] savedTable;
    private static boolean charging;
    private static boolean active;
    private static int[] bonusSlots;

    // Sprites of group 2 are removed when the player touches them or when their timer runs out.
    private void updateSpecialSprites2() {
        // The length is read once and the list is walked from the end toward index 0. A sprite
        // removed during the walk has already been visited.
        int length = SpriteLists.lists[2].length;
        while (--length >= 0) {
            Sprite sprite = SpriteLists.lists[2][length];
            GameCanvas game = this;
            sprite.advance();
            if (SpriteLists.isTouching(sprite, 10, player, 4)) {
                Sprite spriteAlias = sprite;
                int type;
                switch (type = sprite.type) {
                    case 70:
                        // The slot being left has its activeStates entry reset to its full
                        // duration. A counters[20] value outside 0..5 resets nothing.
                        switch (player.counters[20]) {
                            case 0:
                                activeStates[0] = durations[0];
                                break;
                            case 1:
                                activeStates[1] = durations[1];
                                break;
                            case 2:
                                activeStates[2] = durations[2];
                                break;
                            case 3:
                                activeStates[3] = durations[3];
                                break;
                            case 4:
                                activeStates[4] = durations[4];
                                break;
                            case 5:
                                activeStates[5] = durations[5];
                                break;
                            default:
                                break;
                        }
                        player.counters[9] = 0;
                        switch (spriteAlias.subtype) {
                            case 0:
                                {
                                    Object o = null;
                                    int[] prev = savedTable[0];
                                    (savedTable = new int[2][11])[0] = prev;
                                    savedTable[1] = levelTable[4];
                                    player.counters[20] = 4;
                                    // Setting column 8 from column 6 restarts that slot's
                                    // countdown at its full length. drawAimGuide counts slot 4's
                                    // column 8 down by one per drawn frame.
                                    levelTable[4][8] = levelTable[4][6];
                                    levelTable[4][9] = 9;
                                    break;
                                }
                            case 1:
                                {
                                    Object o = null;
                                    int[] prev = savedTable[0];
                                    (savedTable = new int[2][11])[0] = prev;
                                    savedTable[1] = levelTable[2];
                                    player.counters[20] = 2;
                                    levelTable[2][8] = levelTable[2][6];
                                    levelTable[2][9] = 9;
                                    break;
                                }
                            case 2:
                                {
                                    Object o = null;
                                    int[] prev = savedTable[0];
                                    (savedTable = new int[2][11])[0] = prev;
                                    savedTable[1] = levelTable[3];
                                    player.counters[20] = 3;
                                    levelTable[3][8] = levelTable[3][6];
                                    levelTable[3][9] = 9;
                                    break;
                                }
                            case 3:
                                {
                                    Object o = null;
                                    int[] prev = savedTable[0];
                                    (savedTable = new int[2][11])[0] = prev;
                                    savedTable[1] = levelTable[1];
                                    player.counters[20] = 1;
                                    levelTable[1][8] = levelTable[1][6];
                                    levelTable[1][9] = 9;
                                    break;
                                }
                            case 4:
                                {
                                    Object o = null;
                                    int[] prev = savedTable[0];
                                    (savedTable = new int[2][11])[0] = prev;
                                    savedTable[1] = levelTable[5];
                                    player.counters[20] = 5;
                                    levelTable[5][8] = levelTable[5][6];
                                    levelTable[5][9] = 9;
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
            if (--sprite.timers[1] == 0) {
                spriteManager.remove(sprite);
            }
        }
    }

    // Per-type behaviour of the sprites in group 7.
    private void updateSprites2() {
        int length = SpriteLists.lists[7].length;
        while (true) {
            if (--length < 0) {
                return;
            }
            Sprite sprite = SpriteLists.lists[7][length];
            GameCanvas game = this;
            int type;
            switch (type = sprite.type) {
                case 23:
                    // Spawning runs only on every fourth frame, when the low two bits of the frame
                    // are zero. Each spawn uses up one of counters[0]. When none are left, the
                    // sprite is removed on the next fourth frame.
                    if (sprite.flags[0] && (Geometry.frame & 3) == 0) {
                        if (sprite.counters[0] > 0) {
                            Sprite spawned;
                            (spawned = spawnTurret(5, sprite.x + Geometry.randomRange(-10, 10), sprite.y + Geometry.randomRange(-10, 10), (byte) 2)).counters[8] = 16;
                            spawned.target = player;
                            sprite.counters[0]--;
                            continue;
                        }
                        spriteManager.remove(sprite);
                    }
                    continue;
                case 45:
                    if (isOnScreen(sprite)) {
                        sprite.advance();
                        // A hit needs the player to be near, not flagged, and at a non-negative
                        // timers[1]. Each hit takes 10 from timers[1], so it can go negative, and
                        // that blocks further hits until it rises again.
                        if (SpriteLists.isNear(sprite, 2, player, 1) && !player.flags[0] && player.timers[1] >= 0) {
                            player.timers[1] -= 10;
                            player.counters[17] = 0;
                            // Directions 0, 1, 2 and 3 map to animations 39, 38, 37 and 36. Any
                            // other direction keeps the current animation.
                            switch (player.direction) {
                                case 0:
                                    player.setAnimation(39, 0);
                                    continue;
                                case 1:
                                    player.setAnimation(38, 0);
                                    continue;
                                case 2:
                                    player.setAnimation(37, 0);
                                    continue;
                                case 3:
                                    player.setAnimation(36, 0);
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
                        int cell;
                        // Subtypes 0 and 1 move vertically and take their size from values[6].
                        // Every other subtype takes values[5], but only subtypes 2 and 3 then
                        // move.
                        if (sprite.subtype != 0 && sprite.subtype != 1) {
                            cell = MathUtil.toCell(sprite.values[5] >> 1);
                        } else {
                            cell = MathUtil.toCell(sprite.values[6] >> 1);
                        }
                        // values[0] is advanced by flagA once for the column and again for the
                        // row. Over one frame it moves by 2 × flagA, so with flagA = 1 it goes
                        // from 10 to 12, and col and row are read from different values (11 and
                        // 12).
                        int col = MathUtil.cellX(MathUtil.toCell(sprite.values[0] += flagA));
                        int row = MathUtil.cellY(MathUtil.toCell(sprite.values[0] += flagA));
                        switch (sprite.subtype) {
                            case 0:
                            case 1:
                                {
                                    // Only y changes here. It is the cell's pixel position plus
                                    // the offset in values[4], plus half the extent in values[6].
                                    int newY = MathUtil.toPixel(MathUtil.toIndex(cell, row)) + sprite.values[4] + (sprite.values[6] >> 1);
                                    sprite.moveTo(sprite.x, newY);
                                    continue;
                                }
                            case 2:
                            case 3:
                                // Only x changes here. It is the cell's pixel position plus the
                                // offset in values[3], plus half the extent in values[5].
                                sprite.moveTo(MathUtil.toPixel(MathUtil.toIndex(cell, col)) + sprite.values[3] + (sprite.values[5] >> 1), sprite.y);
                                continue;
                            default:
                                continue;
                        }
                    }
                case 58:
                    // This sprite is not advanced here. Its counters[0] must be run down elsewhere
                    // before it explodes and is removed.
                    if (sprite.counters[0] <= 0) {
                        spawnDebris(32, sprite.x, sprite.y, (byte) 4);
                        attackTargetsInRange(sprite, dropX, anchorY, (byte) 3);
                        spriteManager.remove(sprite);
                    }
                    continue;
                case 59:
                    if (isOnScreen(sprite)) {
                        sprite.advance();
                        if (SpriteLists.isNear(sprite, 2, player, 1) && !player.flags[0] && player.timers[1] >= 0) {
                            player.timers[1] -= 10;
                            player.counters[17] = 0;
                            switch (player.direction) {
                                case 0:
                                    player.setAnimation(39, 0);
                                    continue;
                                case 1:
                                    player.setAnimation(38, 0);
                                    continue;
                                case 2:
                                    player.setAnimation(37, 0);
                                    continue;
                                case 3:
                                    player.setAnimation(36, 0);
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
                        // A touch by the player, unlock 4, or a touch by any sprite of group 5
                        // arms the sprite. hit is never cleared here.
                        if (SpriteLists.isTouching(sprite, 12, player, 4) || SmsPurchaseScreen.isUnlocked(4)) {
                            sprite.hit = true;
                        }
                        int length1 = SpriteLists.lists[5].length;
                        while (--length1 >= 0) {
                            if (SpriteLists.isTouching(sprite, 12, SpriteLists.lists[5][length1], 4)) {
                                sprite.hit = true;
                            }
                        }
                        // Once armed, the counter advances one per on-screen frame. The explosion
                        // happens on the 11th such frame, when the count passes 10.
                        if (sprite.hit && ++sprite.counters[0] > 10) {
                            spawnDebris(32, sprite.x, sprite.y, (byte) 4);
                            attackTargetsInRange(sprite, spawnX, spawnY, (byte) 3);
                            spriteManager.remove(sprite);
                        }
                    }
                    continue;
                case 63:
                    sprite.advance();
                    switch (sprite.subtype) {
                        case 0:
                            // Subtype 0 is not removed. While counters[0] stays at or below zero,
                            // it spawns debris and resets its animation on every frame.
                            if (sprite.counters[0] <= 0) {
                                spawnDebris(32, sprite.x, sprite.y, (byte) 4);
                                sprite.setAnimation(1, 0);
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

    // Draws the colour-cycling aim line from the player in the facing direction.
    private final void drawAimGuide(Graphics graphics) {
        if (active) {
            int[] row = levelTable[4];
            // The countdown in slot 4's column 8 drops by one on every drawn frame while the guide
            // is active. charging is set only when it lands exactly on 0.
            int timer = row[8] - 1;
            row[8] = timer;
            int timerCopy = timer;
            if (timer == 0) {
                charging = true;
            }
            Object o = null;
            int range = levelTable[4][3];
            // dx and dy are the player's position in screen space. Map lookups add the map offset
            // back to get world space.
            int dx = player.x - TileMap.offsetX;
            int dy = player.y - TileMap.offsetY;
            int spare1 = 0;
            int spare2 = 0;
            int spare3 = 0;
            int spare4 = 0;
            int spare5 = 0;
            int colorIndex;
            // The colour cycles red, green, blue with the frame number, one step per frame.
            switch (colorIndex = Geometry.frame % 3) {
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
            switch (player.direction) {
                case 0:
                    {
                        int startX;
                        int endX = startX = dx + 28;
                        int startY;
                        int endY = startY = dy - 28;
                        int hit = 0;
                        int step = 0;
                        // The guide walks out one pixel at a time while tiles are non-zero. It
                        // stops at the first empty tile, so range limits how far it looks.
                        while (step < range) {
                            endX = startX + step;
                            if (map.getTile(endX + TileMap.offsetX, startY + TileMap.offsetY) != 0) {
                                step++;
                                continue;
                            }
                            // The marker sprite is created only once. After focusSprite is set,
                            // later stops do not spawn another one.
                            if (focusSprite == null) {
                                focusSprite = spawnDebris(35, endX + TileMap.offsetX, startY + TileMap.offsetY, (byte) 4);
                            }
                            hit = 1;
                            break;
                        }
                        // If no empty tile lies within range, the line runs the full range.
                        if (hit == 0) {
                            endX = startX + range;
                        }
                        // bonusSlots holds the segment in world space as x0, y0, x1, y1. A
                        // non-null result from findTargetPoint replaces the end of the line.
                        bonusSlots[0] = startX + TileMap.offsetX;
                        bonusSlots[1] = startY + TileMap.offsetY;
                        bonusSlots[2] = endX + TileMap.offsetX;
                        bonusSlots[3] = startY + TileMap.offsetY;
                        int[] hitPoint;
                        if ((hitPoint = findTargetPoint(bonusSlots)) != null) {
                            endX = hitPoint[0];
                            endY = hitPoint[1];
                        }
                        // Two lines one pixel apart make the guide two pixels thick. Horizontal
                        // guides are offset in y and vertical guides in x.
                        graphics.drawLine(startX, startY, endX, endY);
                        graphics.drawLine(startX, startY + 1, endX, endY + 1);
                        break;
                    }
                case 1:
                    {
                        int startX;
                        // Each facing has its own start offset from the player. Facings 0 and 1
                        // run horizontally and facings 2 and 3 run vertically.
                        int endX = startX = dx - 28;
                        int startY;
                        int endY = startY = dy - 28;
                        int hit = 0;
                        int step = 0;
                        while (step < range) {
                            endX = startX - step;
                            if (map.getTile(endX + TileMap.offsetX, startY + TileMap.offsetY) != 0) {
                                step++;
                                continue;
                            }
                            if (focusSprite == null) {
                                focusSprite = spawnDebris(35, endX + TileMap.offsetX, startY + TileMap.offsetY, (byte) 4);
                            }
                            hit = 1;
                            break;
                        }
                        if (hit == 0) {
                            endX = startX - range;
                        }
                        bonusSlots[0] = startX + TileMap.offsetX;
                        bonusSlots[1] = startY + TileMap.offsetY;
                        bonusSlots[2] = endX + TileMap.offsetX;
                        bonusSlots[3] = startY + TileMap.offsetY;
                        int[] hitPoint;
                        if ((hitPoint = findTargetPoint(bonusSlots)) != null) {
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
                        int endX = startX = dx - 5;
                        int startY;
                        int endY = startY = dy - 45;
                        int hit = 0;
                        int step = 0;
                        while (step < range) {
                            endY = startY - step;
                            if (map.getTile(startX + TileMap.offsetX, endY + TileMap.offsetY) != 0) {
                                step++;
                                continue;
                            }
                            if (focusSprite == null) {
                                focusSprite = spawnDebris(35, startX + TileMap.offsetX, endY + TileMap.offsetY, (byte) 4);
                            }
                            hit = 1;
                            break;
                        }
                        if (hit == 0) {
                            endY = startY - range;
                        }
                        bonusSlots[0] = startX + TileMap.offsetX;
                        bonusSlots[1] = startY + TileMap.offsetY;
                        bonusSlots[2] = startX + TileMap.offsetX;
                        bonusSlots[3] = endY + TileMap.offsetY;
                        int[] hitPoint;
                        if ((hitPoint = findTargetPoint(bonusSlots)) != null) {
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
                        int endX = startX = dx - 3;
                        int startY;
                        int endY = startY = dy - 13;
                        int hit = 0;
                        int step = 0;
                        while (step < range) {
                            endY = startY + step;
                            if (map.getTile(startX + TileMap.offsetX, endY + TileMap.offsetY) != 0) {
                                step++;
                                continue;
                            }
                            if (focusSprite == null) {
                                focusSprite = spawnDebris(35, startX + TileMap.offsetX, endY + TileMap.offsetY, (byte) 4);
                            }
                            hit = 1;
                            break;
                        }
                        if (hit == 0) {
                            endY = startY + range;
                        }
                        bonusSlots[0] = startX + TileMap.offsetX;
                        bonusSlots[1] = startY + TileMap.offsetY;
                        bonusSlots[2] = startX + TileMap.offsetX;
                        bonusSlots[3] = endY + TileMap.offsetY;
                        int[] hitPoint;
                        if ((hitPoint = findTargetPoint(bonusSlots)) != null) {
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
}
