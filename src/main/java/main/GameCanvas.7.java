package main;

import javax.microedition.lcdui.Canvas;

import unnamed.Collision;
import unnamed.Dialog;
import unnamed.Geometry;
import unnamed.MathUtil;
import unnamed.Sprite;
import unnamed.SpriteLists;
import unnamed.Tickable;
import unnamed.TileMap;

public final class GameCanvas extends Canvas implements Tickable, InputHandler, Runnable {
    private Sprite effectSprite;
    private Dialog dialog;
    private static boolean loading;
    private static TileMap map;
    private static SpriteLists spriteManager;
    public static Sprite player;
    private Sprite focus;
    public static int frameCount2;
    private static int lastHitId;
    private int moveSpeedX;
    private int baseY;
    private int minX;
    private boolean ended;
    private boolean bossActive;
    private Sprite cursor;
    private boolean hasSave;
    private static int phase;
    private static int lives;
    private static int blinkTick;
    private static int blinkDelay;
    public static short cameraY2;
    static byte difficulty;
    public static byte direction;
    public static short animSpeed;
    public static short fireDelay;
    public static short coins;
    public static byte attackPower;
    public static short anchorX;
    private static int barValue;
    private static byte hitCounter;
    private static byte attackTimer;
    public static short anchorY;

    // Updates every sprite of object list 1 according to its type.
    private void updateObjects() {
        // The loop walks group 1 from the last index to the first, and the length is read once
        // before it starts.
        int l = SpriteLists.groups[1].length;
        while (--l >= 0) {
            Sprite sprite = SpriteLists.groups[1][l];
            switch (sprite.type) {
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
                    sprite.update();
                    continue;

                case 54:
                    if (isOnScreen(sprite)) {
                        // Each axis is -1, 0 or 1. If both opposing keys are held, they cancel to
                        // 0.
                        int dirX = (Controller.isKeyDown(16400) ? -1 : 0) + (Controller.isKeyDown(32832) ? 1 : 0);
                        int dirY = (Controller.isKeyDown(4100) ? 1 : 0) + (Controller.isKeyDown(8448) ? -1 : 0);
                        switch (sprite.subType) {
                            case 0:
                                sprite.velX = 0;
                                sprite.velY = 0;
                                if (bossActive) {
                                    sprite.setAnimation(1, 0);
                                } else if (player.posX < sprite.posX && player.posY > sprite.posY - sprite.boxHeight(1) && player.posY < sprite.posY &&
                                        SpriteLists.collides(player, 1, sprite, 1)) {
                                    if (effectSprite != null) {
                                        effectSprite.update();
                                    } else {
                                        // The effect sprite is created only once, on the first
                                        // frame the player stands in the zone. Later frames only
                                        // update it. It is removed as soon as the player leaves
                                        // the zone or the key below is pressed.
                                        effectSprite = spawnDebris(68, sprite.posX - 50, sprite.posY - 80, (byte) 4);
                                        effectSprite.setAnimation(5, 0);
                                    }
                                    // The effect sprite is removed before `ended` is set, so no
                                    // orphan effect stays in the sprite manager. `hitCounter` and
                                    // `attackTimer` are reset together with the player's animation
                                    // change.
                                    if (Controller.isKeyDown(262176)) {
                                        if (effectSprite != null) {
                                            spriteManager.remove(effectSprite);
                                            effectSprite = null;
                                        }
                                        hitCounter = 0;
                                        attackTimer = 12;
                                        ended = true;
                                        player.setAnimation(22, 0);
                                    }
                                } else if (effectSprite != null) {
                                    spriteManager.remove(effectSprite);
                                    effectSprite = null;
                                }
                                break;

                            case 1:
                                if (!hasSave) {
                                    sprite.velX = moveSpeedX * dirX;
                                    // Vertical velocity is `baseY` plus `minX` per unit of `dirY`.
                                    // For example, with `baseY` 2, `minX` 3 and `dirY` -1 the
                                    // velocity is 2 + 3 × -1 = -1.
                                    sprite.velY = baseY + minX * dirY;
                                    sprite.update();
                                    // The scroll target leads by half the box height in the
                                    // direction of `dirY`. For example, with a box height of 40
                                    // and `dirY` 1 the target is posY - 40 + 20 = posY - 20. With
                                    // `dirY` 0 it is the top of the box.
                                    map.scrollTo(sprite.posX, sprite.posY - sprite.boxHeight(1) + sprite.boxHeight(1) / 2 * dirY, 100, 25);
                                }
                                break;
                        }
                        int i2;
                        for (i2 = SpriteLists.groups[1].length; --i2 >= 0; ) {
                            Sprite sprite1 = SpriteLists.groups[1][i2];
                            // This is the lower edge of the other sprite's box, and it is used
                            // below as its vertical reference.
                            int bottom = sprite1.posY + sprite1.boxHeight(1) + sprite1.boxY(1);
                            switch (sprite1.type) {
                                case 52:
                                case 53:
                                    if (SpriteLists.collides(sprite, 1, sprite1, 1)) {
                                        // Overlapping type 52 and 53 sprites are pushed apart at 3
                                        // per axis. Each one moves away from the other.
                                        sprite.velX = sprite.posX < sprite1.posX ? -3 : 3;
                                        sprite1.velX = sprite1.posX < sprite.posX ? -3 : 3;
                                        sprite.velY = sprite.posY < bottom ? -3 : 3;
                                        sprite1.velY = bottom < sprite.posY ? -3 : 3;
                                        map.refresh(sprite1);
                                    }
                                    break;
                            }
                        }

                        for (i2 = SpriteLists.groups[0].length; --i2 >= 0; ) {
                            Sprite sprite2 = SpriteLists.groups[0][i2];
                            switch (sprite2.type) {
                                case 1:
                                    if (SpriteLists.collides(sprite, 1, sprite2, 1)) {
                                        createSprite(sprite2.posX, sprite2.posY);
                                        spriteManager.remove(sprite2);
                                    }
                            }
                        }

                        for (i2 = SpriteLists.groups[5].length; --i2 >= 0; ) {
                            Sprite sprite3 = SpriteLists.groups[5][i2];
                            // Only sprites with attrs[1] > 0 react. Setting attrs[1] to -1 below
                            // makes each sprite react once, not on every frame it stays
                            // overlapped.
                            if (SpriteLists.collides(sprite, 1, sprite3, 1) && sprite3.attrs[1] > 0) {
                                int left1 = sprite3.posX + sprite3.boxX(1);
                                int top1 = sprite3.posY + sprite3.boxY(1);
                                int w1 = sprite3.boxWidth(1);
                                int h1 = sprite3.boxHeight(1);
                                spawnDebris(27, Geometry.randomRange(left1, left1 + w1), Geometry.randomRange(top1, top1 + h1), (byte) 4);
                                sprite3.attrs[1] = -1;
                                int dx1 = sprite3.posX - player.posX;
                                // The two -20 offsets cancel, so dy1 equals the plain difference
                                // in posY.
                                int dy1 = sprite3.posY + -20 - (player.posY + -20);
                                int dist1 = dx1 * dx1 + dy1 * dy1;
                                // This normalizes (dx1, dy1) in fixed point. For example, dx1 30
                                // and dy1 40 give a dist1 of 2500, a root of 50, and a direction
                                // of (0.6, 0.8).
                                int ndx1 = MathUtil.divide(MathUtil.toFixed(dx1), MathUtil.sqrt(MathUtil.toFixed(dist1)));
                                int ndy1 = MathUtil.divide(MathUtil.toFixed(dy1), MathUtil.sqrt(MathUtil.toFixed(dist1)));
                                sprite3.data[0] = ndx1;
                                sprite3.data[1] = ndy1;
                                int debrisSpeed1 = MathUtil.toFixed(300);
                                // The unit direction is scaled by 300 in fixed point. With (0.6,
                                // 0.8) that gives (180, 240), which is then divided by the
                                // sprite's level.
                                int vx1 = MathUtil.multiply(debrisSpeed1, ndx1);
                                int vy1 = MathUtil.multiply(debrisSpeed1, ndy1);
                                int level1 = getLevelFor(sprite3);
                                int spd1 = MathUtil.divide(vx1, level1);
                                int spd2 = MathUtil.divide(vy1, level1);
                                // The cast to byte keeps only the low 8 bits. A per-level speed
                                // outside -128..127 wraps around instead of clamping.
                                sprite3.byteData[18] = (byte) MathUtil.toInt(spd1);
                                sprite3.byteData[19] = (byte) MathUtil.toInt(spd2);
                                sprite3.data[2] = 1000;
                                sprite3.attrs[4] = 0;
                                sprite3.timer = 0;
                            }
                        }
                        // This block runs on every frame once the sprite's attrs[1] is negative or
                        // `blinkDelay` has reached 0. Each frame advances `phase` and `lives` and
                        // marks `hasSave`. While `hasSave` is set, subtype 1 stops taking input.
                        if (sprite.attrs[1] < 0 || blinkDelay == 0) {
                            sprite.velX = 0;
                            sprite.velY = 0;
                            // `hidden` flips on each frame by the parity of `phase`, which makes
                            // the sprite blink.
                            sprite.hidden = phase % 2 != 0;
                            lives++;
                            hasSave = true;
                            phase++;
                            // After 41 frames of blinking, the counters are reset, `blinkDelay` is
                            // restored to 15 and the controller moves to state 2.
                            if (phase > 40) {
                                lives = 0;
                                phase = 0;
                                hasSave = false;
                                blinkDelay = 15;
                                lives = 0;
                                Controller.setState(2);
                            }
                        }
                        // While `bossActive` is set, `blinkDelay` drops by one every 22 ticks and
                        // never goes below 0. Starting from 15, it reaches 0 after 330 ticks,
                        // which triggers the block above.
                        if (bossActive && ++blinkTick % 22 == 0) {
                            blinkDelay = blinkDelay <= 0 ? 0 : blinkDelay - 1;
                        }
                        map.refresh(sprite);
                    }
                    break;

                case 72:
                    // The trigger rectangle is stored in data[3..6] as x, y, width and height. It
                    // is not taken from the sprite's box.
                    if (Collision.intersects(player.posX + player.boxX(1), player.posY + player.boxY(1), player.boxWidth(1),
                            player.boxHeight(1), sprite.data[3], sprite.data[4], sprite.data[5], sprite.data[6])) {
                        Controller.playSound(7);
                        // The id is read before removal so it stays available after the sprite
                        // leaves the list.
                        lastHitId = sprite.byteData[0];
                        spriteManager.remove(sprite);
                    }
                    break;

                case 53:
                case 52:
                    switch (sprite.subType) {
                        case 0:
                        case 2:
                            sprite.velX = 0;
                            sprite.velY = 0;
                            sprite.update();
                            if (cursor != null) {
                                // This is the gap between the cursor's top and the bottom of this
                                // sprite's box. A gap smaller than the cursor's height switches
                                // the animation.
                                int spill = cursor.posY - (sprite.posY + sprite.boxHeight(1) + sprite.boxY(1));
                                if (spill < cursor.boxHeight(1)) {
                                    sprite.setAnimation(1, 0);
                                }
                            }
                            break;

                        case 1:
                        case 3:
                            int i2;
                            for (i2 = SpriteLists.groups[0].length; --i2 >= 0; ) {
                                Sprite sprite4 = SpriteLists.groups[0][i2];
                                switch (sprite4.type) {
                                    case 1:
                                        if (SpriteLists.collides(sprite, 1, sprite4, 1)) {
                                            createSprite(sprite4.posX, sprite4.posY);
                                            spriteManager.remove(sprite4);
                                        }
                                }
                            }
                            for (i2 = SpriteLists.groups[5].length; --i2 >= 0; ) {
                                Sprite sprite5 = SpriteLists.groups[5][i2];
                                if (SpriteLists.collides(sprite, 1, sprite5, 1) && sprite5.attrs[1] > 0) {
                                    int left1 = sprite5.posX + sprite5.boxX(1);
                                    int top1 = sprite5.posY + sprite5.boxY(1);
                                    int w1 = sprite5.boxWidth(1);
                                    int h1 = sprite5.boxHeight(1);
                                    spawnDebris(27, Geometry.randomRange(left1, left1 + w1), Geometry.randomRange(top1, top1 + h1), (byte) 4);
                                    sprite5.attrs[1] = -1;
                                    int dx1 = sprite5.posX - player.posX;
                                    int dy1 = sprite5.posY + -20 - (player.posY + -20);
                                    int dist1 = dx1 * dx1 + dy1 * dy1;
                                    int ndx1 = MathUtil.divide(MathUtil.toFixed(dx1), MathUtil.sqrt(MathUtil.toFixed(dist1)));
                                    int ndy1 = MathUtil.divide(MathUtil.toFixed(dy1), MathUtil.sqrt(MathUtil.toFixed(dist1)));
                                    sprite5.data[0] = ndx1;
                                    sprite5.data[1] = ndy1;
                                    int debrisSpeed1 = MathUtil.toFixed(300);
                                    int vx1 = MathUtil.multiply(debrisSpeed1, ndx1);
                                    int vy1 = MathUtil.multiply(debrisSpeed1, ndy1);
                                    int level1 = getLevelFor(sprite5);
                                    int spd1 = MathUtil.divide(vx1, level1);
                                    int spd2 = MathUtil.divide(vy1, level1);
                                    sprite5.byteData[18] = (byte) MathUtil.toInt(spd1);
                                    sprite5.byteData[19] = (byte) MathUtil.toInt(spd2);
                                    sprite5.data[2] = 1000;
                                    sprite5.attrs[4] = 0;
                                    sprite5.timer = 0;
                                }
                            }
                            sprite.update();
                            // velY is set after update(), so the -5 only takes effect on the next
                            // frame's update.
                            sprite.velY = -5;
                            break;
                    }
                    // flags[0] marks this sprite as the one being resolved. It must be cleared
                    // again below, or later sprites would stop their scan at it.
                    sprite.flags[0] = true;
                    Sprite[] others = SpriteLists.groups[1];
                    // Each colliding index is put at the front of hits. Because idx counts down,
                    // hits ends up in ascending index order.
                    byte[] hits = new byte[0];
                    // idx is a byte, so this depends on group 1 holding at most 128 sprites. A
                    // longer group would make the starting index negative.
                    for (byte idx = (byte) (others.length - 1); idx >= 0; idx--) {
                        if (SpriteLists.collides(sprite, 1, others[idx], 1)) {
                            (hits = Geometry.insert(hits, 0, 1))[0] = idx;
                        }
                    }
                    // Push overlapping objects apart; stop at the first one flagged as being processed.
                    scan:
                    for (int h = hits.length - 1; h >= 0; h--) {
                        Sprite other = SpriteLists.groups[1][hits[h]];
                        switch (other.type) {
                            case 52:
                            case 53:
                                if (other.flags[0]) {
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
                    sprite.flags[0] = false;
                    map.refresh(sprite);
                    break;

                case 62:
                    switch (sprite.subType) {
                        case 0:
                            sprite.animate();
                            break;
                    }
                    break;

                case 40:
                    sprite.update();
                    // The box is taken from attrs: x offset attrs[1], width attrs[2] - attrs[1], y
                    // offset attrs[3], and height attrs[0] - attrs[3].
                    if (Collision.intersects(sprite.posX + sprite.attrs[1], sprite.posY + sprite.attrs[3], sprite.attrs[2] - sprite.attrs[1], (sprite.attrs[0] - sprite.attrs[3]), player.posX + player.boxX(1),
                            player.posY + player.boxY(1), player.boxWidth(1), player.boxHeight(1))) {
                        new StringBuffer("\u5f53\u524d\u8fc7\u5173\u7cbe\u7075\u7c7b\u578b\u4e3a:").append(sprite.subType).toString();
                        switch (sprite.subType) {
                            case 0:
                                switch (focus.subType) {
                                    case 0:
                                        dialog = new Dialog(map, this);
                                        // The dialog receives these commands in the order they are
                                        // added.
                                        Dialog.commands.addElement(new String[]{"7", "ON"});
                                        Dialog.commands.addElement(new String[]{"6", "1"});
                                        Dialog.commands.addElement(new String[]{"1", String.valueOf(focus.posX), String.valueOf(focus.posY), "slide"});
                                        Dialog.commands.addElement(new String[]{"6", "1"});
                                        Dialog.commands.addElement(new String[]{"3", "22"});
                                        Dialog.commands.addElement(new String[]{"6", "1"});
                                        Dialog.commands.addElement(new String[]{"7", "OFF"});
                                        Dialog.commands.addElement(new String[]{"6", "1"});
                                        // `loading` is set together with the new dialog.
                                        loading = true;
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
                                        tick2();
                                        break;
                                }
                                break;
                            case 1:
                                // Subtype 1 completes only when group 5 is empty.
                                if (SpriteLists.groups[5].length == 0) {
                                    tick2();
                                }
                                break;
                            case 2:
                                tick2();
                                break;
                        }
                    }
                    break;
            }
        }
    }
}
