package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.Collision;
import unnamed.Dialog;
import unnamed.Geometry;
import unnamed.MathUtil;
import unnamed.Sprite;
import unnamed.SpriteLists;
import unnamed.TileMap;
import unnamed.Tickable;

/**
 * Game screen and per-tick logic for the ending dialog, sprite spawning and weapon hits. Most
 * state is static, so every instance shares one player, one map and one weapon table.
 */
public final class GameCanvas extends Canvas implements Runnable, Renderable,
        Tickable {
    public static int cameraX2;

    /** Screen-sized offscreen image, created when the ending starts. */
    private static Image background;

    /** Graphics of the offscreen image. */
    private static Graphics bufferGraphics;

    private Dialog dialog;

    /** Tile map instance. */
    private static TileMap map;

    /** The player sprite. */
    public static Sprite player;

    public static int counter;

    private static byte keyState;
    private static byte lastWeaponSlot;

    /** The most recently fired bullet. */
    private static Sprite bossA;

    private int cursorX;
    private int cursorY;

    /** Type-4 HP field. */
    public static short hpType4;

    /** Type-5 HP field. */
    public static short hpType5;

    /** Type-6 HP field. */
    public static short cameraY2;

    /** Type-30 HP field. */
    public static short damageBase;

    static byte difficulty;
    static byte hudCol;
    static byte type6Data1;

    public static byte direction;
    public static byte level;

    public static short fireDelay;
    public static short viewHeight;
    public static short coins;

    public static byte attackPower;
    public static byte keyB;
    public static byte ammo;
    public static byte keyD;

    public static short cameraZoom;
    public static short anchorX;

    private Sprite focusSprite;

    static byte difficulty0;
    static byte difficulty1;
    static byte difficulty2;
    static byte difficulty3;

    /** Per-weapon parameters indexed by weapon number. */
    public static int[][] levelTable;

    private static int[][] animation;

    /**
     * Paints the sprites of the current dialog.
     */
    private void paintSprites(Graphics graphics) {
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
    private void updateSprites() {
        if (dialog == null) {
            return;
        }
        for (int index = 0; index < dialog.sprites.length; index++) {
            if (dialog.sprites[index] != null) {
                switch (dialog.sprites[index].kind) {
                    case 7: // move right 4/tick, drop past the right screen edge
                        dialog.sprites[index].advance();
                        dialog.sprites[index].posX += 4;
                        if (dialog.sprites[index].posX > TileMap.originX + TileMap.width
                                + 10) {
                            // Clearing the slot here means a sprite that has left the screen is
                            // not painted or ticked again; paintSprites skips null slots.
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
                            // Phase 0 spawns the effect over sprite 1 and sets sprite 1 to action
                            // 32. This relies on sprite 1 being present in the dialog; if slot 1
                            // is null the access throws.
                            case 11: // spawn an effect over sprite 1, start the ending when done
                                if (dialog.sprites[index].phase == 0) {
                                    dialog.addSprite(5, 1,
                                            dialog.sprites[1].posX,
                                            dialog.sprites[1].posY - 10,
                                            (byte) 2, 0);
                                    dialog.sprites[1].setAction(32, 0);
                                }
                                // The offscreen buffer is created only once, on the first
                                // completion, and reused after that; Geometry.finished is set
                                // before the ending starts.
                                if (dialog.sprites[index].isDone()) {
                                    Geometry.finished = true;
                                    if (background == null) {
                                        background = Image.createImage(
                                                Controller.screenWidth,
                                                Controller.screenHeight);
                                        bufferGraphics = background.getGraphics();
                                    }
                                    unnamed.Ending.start();
                                }
                                break;
                            case 14: // rise at a per-phase speed
                                switch (dialog.sprites[index].phase) {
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
                                if (dialog.sprites[index].isDone()) {
                                    // After the rise ends the sprite switches to action 11, and
                                    // the player's owner becomes dialog sprite 1, so the player
                                    // follows sprite 1 from then on.
                                    dialog.sprites[index].setAction(11, 0);
                                    player.owner = dialog.sprites[1];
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
                            case 18: // move right 2/tick until 22, then next phase
                                if (dialog.sprites[index].posX < 22) {
                                    dialog.sprites[index].advance();
                                    dialog.sprites[index].posX += 2;
                                } else {
                                    dialog.sprites[index].phase = 1;
                                }
                                break;
                            case 21: // slide right until done, switch to rise action
                                dialog.sprites[index].posX += 15;
                                if (dialog.sprites[index].isDone()) {
                                    dialog.sprites[index].setAction(14, 0);
                                }
                                break;
                        }
                        break;
                    case 64:
                        if (dialog.sprites[index].isDone()) {
                            dialog.sprites[index] = null;
                        }
                        break;
                    case 4:
                        switch (dialog.sprites[index].action) {
                            // For actions 28 and 32 isDone is called only for its side effect of
                            // stepping the animation; the result is ignored, so these sprites are
                            // never removed here.
                            case 28:
                                dialog.sprites[index].isDone();
                                break;
                            case 32:
                                dialog.sprites[index].isDone();
                                break;
                            case 40:
                            case 41:
                            case 43:
                                dialog.sprites[index].advance();
                                break;
                        }
                        break;
                    case 27: // drop when done
                        if (dialog.sprites[index].isDone()) {
                            dialog.sprites[index] = null;
                        }
                        break;
                    case 28: // drop when done
                        if (dialog.sprites[index].isDone()) {
                            dialog.sprites[index] = null;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Scrolls the map to the given position.
     */
    public static void moveViewport(int targetX, int targetY) {
        map.scrollTo(false, true, targetX, targetY, true);
    }

    /**
     * Returns true if the sprite lies within the view rectangle, padded by
     * 10 on the left and top and extended at the right and bottom.
     */
    private static boolean isOnScreen(Sprite p) {
        // The view rectangle is extended 10 to the left and top, so a sprite up to 10 past the
        // top-left edge still counts as on screen; width and height are only grown by 10 and 50.
        return Geometry.inRect(p.posX, p.posY, TileMap.originX - 10,
                TileMap.originY - 10, TileMap.width + 10, TileMap.height + 50);
    }

    public static final boolean isInRange(Sprite s, int leftPad, int topPad, int rightPad, int bottomPad) {
        return Geometry.inRect(s.posX, s.posY,
                TileMap.originX - leftPad, TileMap.originY,
                TileMap.width + rightPad, TileMap.height + bottomPad);
    }

    /**
     * Spawns a sprite into list 0 with stats[0] = 70.
     */
    private static Sprite spawnFlash(int initType, int posX, int posY, byte curAction) {
        Sprite p = Sprite.create(initType, posX, posY, (byte) 2);
        p.stats = new short[5];
        p.stats[0] = 70;
        unnamed.SpriteLists.add(0, p);
        return p;
    }

    /**
     * Spawns a sprite into list 7.
     */
    private static Sprite spawnMarker(int initType, int posX, int posY, byte curAction) {
        Sprite c = Sprite.create(initType, posX, posY, curAction);
        unnamed.SpriteLists.add(7, c);
        return c;
    }

    /**
     * Spawns a kind-33 sprite into list 4 with a single data byte of 5.
     */
    private static Sprite spawnSmoke(int x, int y, byte facing) {
        Sprite s = new Sprite(33, x, y, (byte) 3);
        s.data = new byte[1];
        s.data[0] = 5; // 1-byte data slot[0] = 5
        unnamed.SpriteLists.add(4, s);
        return s;
    }

    /**
     * Spawns a player shot at (posX, posY) travelling in the player's facing
     * direction, with the speed of the player's current weapon.
     */
    private static Sprite spawnPlayerShot(int initType, int posX, int posY, byte curAction,
            int angle) {
        Sprite p = Sprite.create(3, posX, posY, curAction);
        p.ints = new int[5];
        p.ints[0] = posX;
        p.ints[1] = posY;
        p.ints[2] = MathUtil.cosOf(MathUtil.toIndex(angle));
        p.ints[3] = MathUtil.sinOf(MathUtil.toIndex(angle));
        // player.data[20] is the current weapon index; it must be a valid row of levelTable or the
        // lookup throws. Column 1 of that row is the shot speed.
        byte weaponLevelIdx = player.data[20];
        int weaponSpeed = levelTable[weaponLevelIdx][1];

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

        p.stats = new short[5];
        p.stats[0] = 100;
        p.data = new byte[1];
        // The shot stores the weapon index it was fired with, so a later weapon switch does not
        // change a shot already in flight.
        p.data[0] = weaponLevelIdx;
        unnamed.SpriteLists.add(4, p);
        return p;
    }

    /**
     * Spawns a shot linked to the given sprite when that sprite has an owner
     * to aim at. Its stats[0] is 50, or 100 when a list-0 sprite lies on the
     * line from the shot to the target.
     */
    private static void spawnHomingShot(Sprite owner, int initType, int posX, int posY, byte curAction,
            int angle) {
        Sprite target = owner.owner;
        Sprite child = null;

        if (target != null) {
            child = Sprite.create(7, posX, posY, (byte) 3);

            child.ints = new int[5];
            child.ints[0] = posX;
            child.ints[1] = posY;
            child.ints[2] = MathUtil.cosOf(MathUtil.toIndex(angle));
            child.ints[3] = MathUtil.sinOf(MathUtil.toIndex(angle));

            child.links = new Sprite[1];
            child.links[0] = owner;
            unnamed.SpriteLists.add(6, child);
        }

        // child is non-null only when target was non-null, so with no owner to aim at this method
        // spawns nothing and adds nothing to list 6.
        if (child != null) {
            child.stats = new short[5];
            child.stats[0] = 50;

            if (target != null) {
                // Test each list-0 sprite against the line from this shot
                // to a point above the target.

                int ex = child.posX;
                int ey = child.posY;
                // The target point sits 25 above the target's position, so the line runs from the
                // shot to a point above the target's position rather than to its base.
                int tx = target.posX;
                int ty = target.posY - 25;
                // Lists are walked from the last index down; the first list-0 sprite that overlaps
                // the line sets stats[0] to 100 and ends the search, so later entries are never
                // tested.
                for (int i = unnamed.SpriteLists.lists[0].length; --i >= 0;) {
                    Sprite pm = unnamed.SpriteLists.lists[0][i];
                    if (Collision.overlaps(pm.posX + pm.hitX(1),
                            pm.posY + pm.hitY(1),
                            pm.hitW(1), pm.hitH(1),
                            ex, ey, tx, ty)) {
                        child.stats[0] = 100;
                        break;
                    }
                }
            }
        }
    }

    private static Sprite spawnTurret(int initType, int posX, int posY, byte curAction) {
        Sprite child = Sprite.create(initType, posX, posY, (byte) 2);
        child.setSize(10, 0);

        // data indices 21-24 hold offsets, and data[20] is set per kind below; kinds other than 4,
        // 5, 6 and 30 keep stats[1] at 0.
        child.data = new byte[28];
        child.data[21] = -11;
        child.data[23] = -30;
        child.data[22] = 12;
        child.data[24] = -9;
        child.data[8] = 0;

        child.stats = new short[5];
        child.stats[0] = 100;
        switch (child.kind) {
            case 4:
                child.stats[1] = hpType4;
                child.data[20] = 0;
                break;
            case 5:
                child.data[20] = 0;
                child.stats[1] = hpType5;
                child.data[5] = difficulty;
                child.data[1] = hudCol;
                break;
            case 6:
                child.data[20] = 0;
                child.stats[1] = cameraY2;
                child.data[1] = type6Data1;
                break;
            case 30:
                child.data[20] = 0;
                child.stats[1] = damageBase;
                break;
        }

        child.links = new Sprite[4];
        child.flags = new boolean[8];
        child.ints = new int[7];

        unnamed.SpriteLists.add(5, child);
        return child;
    }

    /**
     * Spawns a kind-55 sprite with one flag into list 9.
     */
    private static Sprite spawnDoor(int initType, int posX, int posY, byte curAction) {
        Sprite p = Sprite.create(55, posX, posY, (byte) 4);
        p.flags = new boolean[1];
        unnamed.SpriteLists.add(9, p);
        return p;
    }

    /**
     * Spawns a sprite into list 3, seeding its data and stats from the
     * static spawn settings.
     */
    private static Sprite spawnBoss(int initType, int posX, int posY, byte curAction) {
        Sprite child = Sprite.create(initType, posX, posY, (byte) 2);
        child.setSize(20, 35);

        child.data = new byte[28];
        child.data[21] = -13;
        child.data[23] = -30;
        child.data[22] = 12;
        child.data[24] = -9;
        child.facing = 3;

        // Boss data and stats[1] are copied from the static spawn settings at spawn time, so later
        // changes to those statics do not affect bosses already spawned.
        child.data[20] = keyD;
        child.data[1] = attackPower;
        child.data[3] = keyB;
        child.data[5] = ammo;

        child.stats = new short[5];
        child.stats[0] = 100;
        child.stats[1] = coins;

        child.links = new Sprite[4];
        child.flags = new boolean[8];
        child.ints = new int[7];

        unnamed.SpriteLists.add(3, child);
        return child;
    }

    /**
     * Spawns and registers an environment pickup/object actor, then selects
     * a visual action.
     */
    private static Sprite spawnPickup(int initType, int posX, int posY, byte curAction, byte action) {
        Sprite p = Sprite.create(initType, posX, posY, curAction);
        unnamed.SpriteLists.add(1, p);
        p.setAction(action, 0);
        return p;
    }

    /**
     * Spawns a sprite into list 9.
     */
    private static Sprite spawnDebris(int initType, int posX, int posY, byte curAction) {
        Sprite p = Sprite.create(initType, posX, posY, curAction);
        unnamed.SpriteLists.add(9, p);
        return p;
    }

    /**
     * Spawns a kind-31 sprite into list 6.
     */
    private static Sprite spawnBurst(int initType, int posX, int posY, byte curAction) {
        Sprite p = Sprite.create(31, posX, posY, (byte) 3);
        unnamed.SpriteLists.add(6, p);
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
     * marks every visible turret (kinds 4, 5, 6, 30) that is still alive,
     * spawning a marker above those not yet marked.
     */
    private void tickEnemyAttacks() {
        // The charge count in levelTable[4][9] is decremented before the test, so it is used up
        // even when the call then returns; at 0 it drops to -1 and nothing happens, and every
        // later call pushes it further below zero.
        if (--levelTable[4][9] < 0)
            return;

        map.setZoom(cameraZoom);
        for (int i = unnamed.SpriteLists.lists[5].length; --i >= 0;) {
            Sprite c = unnamed.SpriteLists.lists[5][i];
            switch (c.kind) {
                case 4:
                case 5:
                case 6:
                case 30:
                    // Only on-screen turrets with stats[1] at or above zero are marked; stats[4]
                    // equal to 0 means no marker has been spawned yet, so setting it to anchorX
                    // afterwards keeps later calls from spawning a second one. If anchorX is 0, a
                    // marker is spawned on every call.
                    if (isOnScreen(c) && (c.stats[1]) >= 0) {
                        if (c.stats[4] == 0) {
                            Sprite p = spawnDebris(36, c.posX, c.posY - 50, (byte) 4);
                            p.owner = c;
                        }
                        // Marking overwrites stats[4]; findTargetPoint resets it to 0 on a hit, so
                        // a turret that is hit gets a fresh marker the next time this runs.
                        c.stats[4] = anchorX;
                    }
                    break;
            }
        }
    }

    /**
     * Toggles the player's hold state. When bit 1 of the key state is set,
     * restores the saved key state; otherwise saves it, sets state 1 and
     * centres the cursor in the view.
     */
    private void updateInputState() {
        // When keyState bit 1 is set, the previous state is restored from lastWeaponSlot and the
        // slot is reset to 1. Otherwise keyState is saved, set to 1, and the cursor is centred in
        // the view. Repeated calls alternate between the two branches.
        if (Geometry.hasBit(keyState, 1)) {
            player.hold = true;
            keyState = lastWeaponSlot;
            lastWeaponSlot = 1;
        } else {
            player.hold = false;
            lastWeaponSlot = keyState;
            keyState = 1;
            cursorX = TileMap.originX + TileMap.width / 2;
            cursorY = TileMap.originY + TileMap.height / 2;
        }
    }

    /**
     * Fires a kind-43 bullet owned by the player from a point in front of
     * them, using one charge of weapon 3.
     */
    private static void fireBullet() {
        int x = 0, y = 0, info = 0;

        Sprite p = new Sprite(43, x, y, (byte) 3);
        // A charge of weapon 3 is taken with no check, so levelTable[3][9] can go below zero; any
        // check on remaining charges must happen before this is called.
        --levelTable[3][9];

        // one-byte data slot
        p.data = new byte[1];

        unnamed.SpriteLists.add(9, p);

        p.owner = player;

        switch (player.facing) {
            case 0: // right
                x = player.posX + 25;
                y = player.posY - 25;
                p.setPosition(x, y);
                p.setAction(3, info);
                break;
            case 1: // left
                x = player.posX - 25;
                y = player.posY - 25;
                p.setPosition(x, y);
                p.setAction(2, info);
                break;
            case 2: // up
                x = player.posX - 5;
                y = player.posY - 45;
                p.setPosition(x, y);
                p.setAction(0, info);
                break;
            case 3: // down
                x = player.posX - 3;
                y = player.posY - 12;
                p.setPosition(x, y);
                p.setAction(1, info);
                break;
        }

        // The key state is saved and replaced with 4 only when bit 8 is not already set, so an
        // earlier saved value is not overwritten.
        if (!Geometry.hasBit(keyState, 8)) {
            lastWeaponSlot = keyState;
            keyState = 4;
        }

        // bossA keeps only the most recent bullet and is replaced on every call.
        bossA = p;
    }

    /**
     * Fires a kind-37 sprite from a point in front of the player, using one
     * charge of weapon 5.
     */
    private static void fireSpecial() {
        int x = 0, y = 0, info = 0;
        Sprite s = new Sprite(37, x, y, (byte) 3);
        --levelTable[5][9];

        unnamed.SpriteLists.add(9, s);

        // For facing 0 the switch breaks, but the other cases return; both reach the end of the
        // method, so the result is the same.
        switch (player.facing) {
            case 0:
                x = player.posX + 25;
                y = player.posY - 25;
                s.setPosition(x, y);
                s.setAction(3, info);
                break;
            case 1:
                x = player.posX - 25;
                y = player.posY - 25;
                s.setPosition(x, y);
                s.setAction(2, info);
                return;
            case 2:
                x = player.posX - 5;
                y = player.posY - 45;
                s.setPosition(x, y);
                s.setAction(0, info);
                return;
            case 3:
                x = player.posX - 3;
                y = player.posY - 12;
                s.setPosition(x, y);
                s.setAction(1, info);
                return;
        }
    }

    /**
     * Switches the player's weapon while key 1024 is held.
     */
    private static void cycleWeapon() {
        if (Controller.isKeyHeld(1024)) {
            // Going past the last index wraps to 0; any other step is overwritten with
            // animation[1][10], so the index does not step by one.
            if (++player.data[20] >= animation.length) {
                player.data[20] = 0;
            } else {
                player.data[20] = (byte) animation[1][10];
            }
        }
    }

    /**
     * Spawns a kind-69 shot into list 4; the variant 1-5 selects its action
     * and velocity.
     */
    private static Sprite spawnAimedShot(int initType, int posX, int posY, byte curAction, int angle,
            int variant) {
        Sprite s = Sprite.create(69, posX, posY, (byte) 3);
        s.ints = new int[5];
        s.ints[0] = posX;
        s.ints[1] = posY;
        s.ints[2] = MathUtil.cosOf(MathUtil.toIndex(angle));
        s.ints[3] = MathUtil.sinOf(MathUtil.toIndex(angle));

        byte cur = player.data[20];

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

        s.stats = new short[5];
        s.stats[0] = 100;

        s.data = new byte[1];
        s.data[0] = cur;

        unnamed.SpriteLists.add(4, s);
        return s;
    }

    /**
     * Returns the fixed-point divisor for the sprite's kind, or 1 for other
     * kinds.
     */
    private static int getLevelFor(Sprite sprite) {
        switch (sprite.kind) {
            case 0x04:
                return MathUtil.toIndex(difficulty0);
            case 0x05:
                return MathUtil.toIndex(difficulty1);
            case 0x06:
                return MathUtil.toIndex(difficulty2);
            case 0x1E:
                return MathUtil.toIndex(difficulty3);
            default:
                return 1;
        }
    }

    /**
     * Finds the first sprite in lists 5 and 7 crossed by the given line,
     * damages it and returns the hit point relative to the view, or null if
     * nothing is hit. Turrets are also knocked back away from the player.
     */
    private int[] findTargetPoint(int[] bounds) {
        int rx = bounds[0], ry = bounds[1], rw = bounds[2], rh = bounds[3];

        for (int i = unnamed.SpriteLists.lists[5].length; --i >= 0;) {
            Sprite c = unnamed.SpriteLists.lists[5][i];
            int tx = c.posX + c.hitX(1);
            int ty = c.posY + c.hitY(1);
            int tw = c.hitW(1);
            int th = c.hitH(1);
            switch (c.kind) {
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x1E:
                    if (c.stats[1] >= 0 && Collision.overlaps(tx, ty, tw, th, rx, ry, rw, rh)) {
                        int rsx = 0, rsy = 0;
                        // rx equal to rw marks a vertical line: the hit point takes the line's x
                        // and the middle of the target's height, inset 10 at each end. Otherwise
                        // it takes the middle of the target's width, inset 5 at each end, and the
                        // line's y.
                        if (rx == rw) {
                            rsx = rx;
                            rsy = Geometry.midOf(ty + 10, ty + th - 10);
                        } else {
                            rsx = Geometry.midOf(tx + 5, tx + tw - 5);
                            rsy = ry;
                        }
                        // Only one focus effect exists at a time; it is spawned on the first hit
                        // while focusSprite is null, and is never cleared here.
                        if (focusSprite == null) {
                            focusSprite = spawnDebris(35, c.posX, c.posY - c.hitH(1) / 2,
                                    (byte) 4);
                        }
                        int damage = levelTable[4][2];
                        c.stats[1] -= damage;
                        c.data[17] = 0x00;
                        setFrameForType(c);
                        // Knock-back direction: from the player towards the sprite.
                        int rdx = c.posX - player.posX;
                        int rdy = (c.posY - 20) - (player.posY - 20);
                        // rdist is the squared distance, so the normalisation passes it through
                        // toIndex and fromIndex before scaling. If the sprite sits exactly at the
                        // player, rdx, rdy and rdist are all 0.
                        int rdist = (rdx * rdx) + (rdy * rdy);
                        int nx = MathUtil.scale(MathUtil.toIndex(rdx),
                                MathUtil.fromIndex(MathUtil.toIndex(rdist)));
                        int ny = MathUtil.scale(MathUtil.toIndex(rdy),
                                MathUtil.fromIndex(MathUtil.toIndex(rdist)));
                        c.ints[0] = nx;
                        c.ints[1] = ny;
                        // The push grows with the damage and is divided by the kind's level; the
                        // results are stored as bytes, so large values wrap.
                        int damageFp = MathUtil.toIndex(damage);
                        int pushX = MathUtil.mul(damageFp, c.ints[0]);
                        int pushY = MathUtil.mul(damageFp, c.ints[1]);
                        int lvl = getLevelFor(c);
                        int stepX = MathUtil.scale(pushX, lvl);
                        int stepY = MathUtil.scale(pushY, lvl);
                        c.data[18] = (byte) MathUtil.shift(stepX);
                        c.data[19] = (byte) MathUtil.shift(stepY);
                        // Writes ints[2] and data[17..19]; spawnTurret allocates ints of size 7
                        // and data of size 28, which is enough room for these indices.
                        c.ints[2] = 1000;
                        c.stats[4] = 0;
                        // The returned point is relative to the view origin, not map coordinates.
                        return new int[] { rsx - TileMap.originX, rsy - TileMap.originY };
                    }
                    break;
                case 0x2A:
                    if (Collision.overlaps(tx, ty, tw, th, rx, ry, rw, rh)) {
                        int rsx = 0, rsy = 0;
                        if (rx == rw) {
                            rsx = rx;
                            rsy = Geometry.midOf(ty + 10, ty + th - 10);
                        } else {
                            rsx = Geometry.midOf(tx + 5, tx + tw - 5);
                            rsy = ry;
                        }
                        if (focusSprite == null) {
                            focusSprite = spawnDebris(35, c.posX, c.posY - c.hitH(1) / 2,
                                    (byte) 4);
                        }
                        int damage = levelTable[4][2];
                        c.stats[1] -= damage;
                        return new int[] { rsx - TileMap.originX, rsy - TileMap.originY };
                    }
                    break;
                case 0x38:
                    if (Collision.overlaps(tx, ty, tw, th, rx, ry, rw, rh)) {
                        int rsx = 0, rsy = 0;
                        if (rx == rw) {
                            rsx = rx;
                            rsy = Geometry.midOf(ty + 10, ty + th - 10);
                        } else {
                            rsx = Geometry.midOf(tx + 5, tx + tw - 5);
                            rsy = ry;
                        }
                        // A kind-0x38 sprite is damaged only while data[1] is 0 or less; the hit
                        // then sets data[1] to direction, which blocks further damage until
                        // something lowers it again. The line still counts as hitting it either
                        // way.
                        if (c.data[1] <= 0) {
                            int damage = levelTable[4][2];
                            c.stats[0] -= damage;
                            c.data[1] = direction;
                        }
                        return new int[] { rsx - TileMap.originX, rsy - TileMap.originY };
                    }
                    break;
            }
        }

        // List 7 is checked only if nothing in list 5 was hit. Kinds other than 58 and 63 overlap
        // the line but are neither damaged nor returned, so the search continues past them.
        for (int i = unnamed.SpriteLists.lists[7].length; --i >= 0;) {
            Sprite c = unnamed.SpriteLists.lists[7][i];
            int tx = c.posX + c.hitX(1);
            int ty = c.posY + c.hitY(1);
            int tw = c.hitW(1);
            int th = c.hitH(1);
            if (Collision.overlaps(tx, ty, tw, th, rx, ry, rw, rh)) {
                int rsx = 0, rsy = 0;
                if (rx == rw) {
                    rsx = rx;
                    rsy = Geometry.midOf(ty + 10, ty + th - 10);
                } else {
                    rsx = Geometry.midOf(tx + 5, tx + tw - 5);
                    rsy = ry;
                }
                switch (c.kind) {
                    case 58:
                    case 63:
                        // Damage is subtracted from a byte, so a large levelTable[4][2] can wrap
                        // data[0].
                        c.data[0] -= levelTable[4][2];
                        if (focusSprite == null) {
                            focusSprite = spawnDebris(35, c.posX, c.posY - c.hitH(1) / 2,
                                    (byte) 4);
                        }
                        return new int[] { rsx - TileMap.originX, rsy - TileMap.originY };
                }
            }
        }
        return null;
    }

}
