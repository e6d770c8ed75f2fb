package main;

import javax.microedition.lcdui.Canvas;

import unnamed.Geometry;
import unnamed.Sprite;

/**
 * Canvas that runs the game and owns the per-frame entity logic. Nearly all state is static, so
 * one instance at a time is assumed and every sprite handler shares the same counters and tuning
 * values.
 */
public final class GameCanvas extends Canvas implements unnamed.Tickable, InputHandler, Runnable {
    public static int score;
    private static unnamed.TileMap map;
    private static unnamed.SpriteLists spriteManager;
    public static Sprite player;
    public static int frameCount;
    private static byte keyState;
    private static byte lastWeaponSlot;
    private static Sprite bossB;
    private static Sprite[] enemies;
    private static boolean enemiesActive;
    public static short levelTime;
    static byte stage;
    public static byte bossTypeA;
    public static byte menuItem;
    public static byte difficulty;
    public static short bonusPoints;
    public static short killCount;
    public static short hitCount;
    public static byte soundId;
    public static short x;
    public static short y;
    public static short explosionRangeY;
    public static short explosionRangeX;
    public static int bonusA;
    public static int attackRange;
    public static int chaseRange;
    public static int bonusD;
    public static int bonusC;
    public static int bonusG;
    static byte codeA;
    static byte codeB;
    static byte codeC;
    static byte gunnerFireDelay;
    static byte burstReload;
    private static final int angle345;
    private static final int angle15;
    private static final int angle285;
    private static final int angle75;
    private static final int angleBoundE;
    private static final int angleBoundF;
    private static byte[] animationData;

    /**
     * Runs one frame for one sprite. Kind 56 gets its own scripted logic. Every other kind gets
     * shared death handling, then kind-specific behaviour, then collision checks, and finally its
     * tile-map position is refreshed. Fields are read from player and the sprite lists, so both
     * must be set up before the first call.
     */
    private final void updateEntity(Sprite sprite) {
        if (sprite.kind == 56) {
            // Kind 56 does nothing while off screen, not even arming its trigger area.
            if (!isOnScreen(sprite))
                return;
            // The first on-screen kind-56 sprite is remembered in bossB and never replaced later,
            // even after it is removed.
            if (bossB == null)
                bossB = sprite;
            // the boss only acts while the boss-fight bit is set; until then it waits for the player to enter its area
            if (Geometry.hasBit(keyState, 8)) {
                Sprite sprite2 = sprite;
                // timers[1] counts down each frame. While it is positive, mirrored is cleared one
                // frame in four (frameCounter & 3 == 0). At zero the timer is pinned to 0 and
                // mirrored stays true from then on.
                sprite2.timers[1]--;
                if (sprite2.timers[1] <= 0) {
                    sprite2.timers[1] = 0;
                    sprite2.mirrored = true;
                } else if ((Geometry.frameCounter & 3) == 0)
                    sprite2.mirrored = false;
                else
                    sprite2.mirrored = true;
                if (Geometry.hasBit(keyState, 8)) {
                    switch (sprite2.state) {
                    case 0:
                        // A negative vars[0] sends the boss to state 4 with bossTypeA frames on
                        // its countdown. That state drives the exit sequence below.
                        if (sprite2.vars[0] < 0) {
                            sprite2.timers[4] = bossTypeA;
                            sprite2.setAnimation(4, 0);
                            break;
                        }
                        // Idle countdown. When it drops below zero, an attack is picked at random:
                        // values below 30 give state 1, values below 60 give state 2, and the rest
                        // give state 3. The timer is zeroed here and reloaded with bossTypeA when
                        // the chosen attack ends.
                        sprite2.timers[4]--;
                        if (sprite2.timers[4] < 0) {
                            int randomValue = Geometry.randomBetween(0, 100);
                            if (randomValue < 30)
                                sprite2.setAnimation(1, 0);
                            else if (randomValue < 60)
                                sprite2.setAnimation(2, 0);
                            else
                                sprite2.setAnimation(3, 0);
                            sprite2.timers[4] = 0;
                        }
                        break;
                    case 1:
                        // Each attack state waits for its animation (isReady) before acting, then
                        // reloads the bossTypeA countdown and returns to state 0.
                        if (sprite2.isReady()) {
                            int posX = player.posX;
                            int posY = player.posY;
                            int spriteFlag = 2;
                            int y = posY;
                            int x = posX;
                            int type = 57;
                            int listIndex = 9;
                            // Drops a kind-57 sprite at the player's current position into list 9,
                            // with flag byte 2.
                            unnamed.SpriteLists.add(listIndex, Sprite.create(type, x, y, (byte) spriteFlag));
                            sprite2.timers[4] = bossTypeA;
                            sprite2.setAnimation(0, 0);
                        }
                        break;
                    case 2:
                        if (sprite2.isReady()) {
                            // Reactivates every sprite in enemies at one point offset from the
                            // boss: 31 left plus a random shift of up to 20 each way, and 74 up.
                            // enemies must therefore be non-null, and each entry must be non-null.
                            enemiesActive = true;
                            int x = sprite2.posX - 31 + Geometry.randomBetween(-20, 20);
                            for (int j = 0; j < enemies.length; j++) {
                                enemies[j].posX = x;
                                enemies[j].posY = sprite2.posY - 74;
                                enemies[j].setAnimation(1, 0);
                                enemies[j].mirrored = true;
                            }
                            sprite2.timers[4] = bossTypeA;
                            sprite2.setAnimation(0, 0);
                        }
                        break;
                    case 3:
                        if (sprite2.isReady()) {
                            // The projectile starts 31 left of and 74 above the boss. Adding 31
                            // and 74 back in dx and dy measures the aim from that spawn point, not
                            // from the boss origin.
                            Sprite sprite3 = spawnDoor(55, sprite2.posX - 31, sprite2.posY - 74, (byte) 4);
                            sprite3.flags[0] = true;
                            sprite3.stats = new int[4];
                            int dx = player.posX - sprite2.posX + 31;
                            int dy = player.posY - sprite2.posY + 74;
                            int speed = 20;
                            // Fixed-point normalisation scaled to speed 20. Example: dx = 30, dy =
                            // 40 gives a distance of 50, a direction of (0.6, 0.8) and a stored
                            // velocity of (12, 16). stats[0..1] keep the player position at the
                            // moment of firing.
                            int sq_dist = dx * dx + dy * dy;
                            int dirX = unnamed.MathUtil.divide(unnamed.MathUtil.toFixed(dx),
                                    unnamed.MathUtil.sqrt(unnamed.MathUtil.toFixed(sq_dist)));
                            int dirY = unnamed.MathUtil.divide(unnamed.MathUtil.toFixed(dy),
                                    unnamed.MathUtil.sqrt(unnamed.MathUtil.toFixed(sq_dist)));
                            sprite3.stats[2] = unnamed.MathUtil
                                    .fromFixed(unnamed.MathUtil.multiply(unnamed.MathUtil.toFixed(speed), dirX));
                            sprite3.stats[3] = unnamed.MathUtil
                                    .fromFixed(unnamed.MathUtil.multiply(unnamed.MathUtil.toFixed(speed), dirY));
                            sprite3.stats[0] = player.posX;
                            sprite3.stats[1] = player.posY;
                            sprite3.setAnimation(1, 0);
                            sprite2.timers[4] = bossTypeA;
                            sprite2.setAnimation(0, 0);
                        }
                        break;
                    case 4:
                        // Exit sequence. While the countdown runs, the viewport is nudged by (3,
                        // 1) each frame unless the tile map reports busy, and mirrored alternates
                        // every frame.
                        sprite2.timers[4]--;
                        if (sprite2.timers[4] > 0) {
                            if (!unnamed.TileMap.busy)
                                moveViewport(3, 1);
                            if (Geometry.frameCounter % 2 == 0)
                                sprite2.mirrored = false;
                            else
                                sprite2.mirrored = true;
                        } else {
                            // Restores the keyState saved when the fight began and removes the
                            // boss. lastWeaponSlot is left at 8 rather than cleared.
                            keyState = lastWeaponSlot;
                            lastWeaponSlot = 8;
                            spriteManager.remove(sprite2);
                        }
                        sprite2.advance();
                        break;
                    default:
                        break;
                    }
                }
            } else if (unnamed.Collision.containsPoint(player.posX, player.posY, sprite.stats[3], sprite.stats[4],
                    sprite.stats[5], sprite.stats[6])) {
                // Entering the trigger rectangle (stats[3..6]) saves the current keyState and
                // replaces it with 8. That value is what the hasBit test above checks, and the
                // exit sequence restores the saved value.
                lastWeaponSlot = keyState;
                keyState = 8;
            }
        } else {
            // a freshly killed sprite switches to the death animation matching its current one
            if (sprite.vars[1] < 0 && !sprite.flags[1]) {
                if (sprite.kind != 42) {
                    // Maps the current state to one of the death animations 28 to 31. States not
                    // listed keep their animation but still set the latch.
                    switch (sprite.state) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 17:
                    case 40:
                    case 41:
                    case 42:
                        sprite.setAnimation(28, 0);
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 21:
                        sprite.setAnimation(30, 0);
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 23:
                        sprite.setAnimation(28, 0);
                        break;
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 19:
                        sprite.setAnimation(29, 0);
                        break;
                    case 16:
                        sprite.setAnimation(28, 0);
                        break;
                    case 18:
                        sprite.setAnimation(29, 0);
                        break;
                    case 20:
                        sprite.setAnimation(31, 0);
                        break;
                    case 22:
                        sprite.setAnimation(30, 0);
                        break;
                    case 24:
                        sprite.setAnimation(28, 0);
                        break;
                    case 25:
                        sprite.setAnimation(29, 0);
                        break;
                    case 26:
                        sprite.setAnimation(30, 0);
                        break;
                    case 27:
                        sprite.setAnimation(31, 0);
                        break;
                    default:
                        break;
                    }
                }
                sprite.flags[1] = true;
            }
            switch (sprite.state) {
            case 28:
            case 29:
            case 30:
            case 31:
                // In the death states the sprite cannot steer. When the animation finishes,
                // flags[2] and flags[3] are set and the frame is held at 1.
                sprite.velX = 0;
                sprite.velY = 0;
                if (sprite.isReady()) {
                    sprite.flags[3] = true;
                    sprite.flags[2] = true;
                    sprite.frame = 1;
                } else if (!sprite.flags[3]) {
                    // Knockback slide. stats[2] loses 100 per frame, so the push fades to zero.
                    // timers[18..19] form the push vector, and stats[0..1] scale its components.
                    // The same formula appears in the hurt states 24 to 27 below.
                    sprite.stats[2] -= 100;
                    // A value of zero or less becomes 0, which stops the slide. Positive values
                    // are passed through clamp.
                    int tv_c = sprite.stats[2] <= 0 ? 0 : unnamed.MathUtil.clamp(0, sprite.stats[2]);
                    byte byte2 = sprite.timers[18];
                    byte byte3 = sprite.timers[19];
                    int abs_long = byte2 * byte2 + byte3 * byte3;
                    int inv_len = unnamed.MathUtil.sqrt(unnamed.MathUtil.toFixed(abs_long));
                    sprite.velX = unnamed.MathUtil
                            .fromFixed(unnamed.MathUtil.multiply(unnamed.MathUtil.multiply(inv_len, tv_c), sprite.stats[0]));
                    sprite.velY = unnamed.MathUtil
                            .fromFixed(unnamed.MathUtil.multiply(unnamed.MathUtil.multiply(inv_len, tv_c), sprite.stats[1]));
                }
                break;
            default:
                break;
            }
            // After death, the sprite counts timers[27] up and alternates mirrored every frame. At
            // 30 it is removed from the sprite manager. Because removal happens here, the
            // kind-specific code below still runs in the frame of removal.
            if (sprite.flags[2]) {
                sprite.timers[27]++;
                if (sprite.timers[27] < 30) {
                    if ((Geometry.frameCounter & 1) == 0)
                        sprite.mirrored = false;
                    else
                        sprite.mirrored = true;
                } else
                    spriteManager.remove(sprite);
            }
            switch (sprite.kind) {
            case 4: {
                Sprite sprite3 = sprite;
                GameCanvas gameCanvas2 = this;
                // A negative vars[1] means the sprite is dead. Only the death handling above
                // applies until it is removed.
                if (sprite3.vars[1] < 0)
                    ;
                else {
                    // A positive vars[4] means the sprite is in a hit reaction, which handleDeath
                    // processes. Otherwise it chases the hero using bonusA.
                    if (sprite3.vars[4] <= 0)
                        gameCanvas2.chaseHero(sprite3, bonusA);
                    else
                        gameCanvas2.handleDeath(sprite3);
                    setInitialHealth(sprite3);
                    Sprite sprite4 = sprite3;
                    GameCanvas gameCanvas3 = gameCanvas2;
                    // directionIndex is the value timers[9] must reach before the next shot. Idle
                    // states preload timers[9] with it so the first shot is not delayed.
                    byte directionIndex = getDirectionIndex(sprite4);
                    switch (sprite4.state) {
                    case 0:
                    case 4:
                    case 8:
                    case 12:
                        // Each idle state fixes facing: 0 gives 3, 4 gives 2, 8 gives 1, 12 gives
                        // 0. The same mapping is reversed wherever an idle animation is chosen
                        // from facing.
                        switch (sprite4.state) {
                        case 0:
                            sprite4.facing = 3;
                            break;
                        case 4:
                            sprite4.facing = 2;
                            break;
                        case 8:
                            sprite4.facing = 1;
                            break;
                        case 12:
                            sprite4.facing = 0;
                            break;
                        default:
                            break;
                        }
                        sprite4.velX = 0;
                        sprite4.velY = 0;
                        sprite4.advance();
                        if (sprite4.target != null) {
                            sprite4.timers[9] = directionIndex;
                            turnTowardTarget(500, sprite4, animationData);
                        }
                        break;
                    case 3:
                    case 7:
                    case 11:
                    case 15:
                        sprite4.velX = 0;
                        sprite4.velY = 0;
                        sprite4.advance();
                        // Post-increment compare: the block runs when timers[15] held exactly
                        // codeC before this frame's increment. A value already past codeC keeps
                        // rising until the byte wraps.
                        if (sprite4.timers[15]++ == codeC) {
                            if (sprite4.target != null) {
                                sprite4.timers[9] = directionIndex;
                                turnTowardTarget(500, sprite4, animationData);
                            }
                            sprite4.timers[15] = 0;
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
                        // timers[10] is a fire delay. Once it reaches codeA it is held there, so
                        // firing is checked every frame until it is reset to 0.
                        if (sprite4.timers[10]++ == codeA) {
                            sprite4.timers[10] = codeA;
                            // A burst step happens only when pauseCount is 0 and timers[9] has
                            // wrapped to 0. After codeB steps, either the shooter keeps its target
                            // (timers[8] non-zero) or drops it, and in both cases it returns to
                            // the idle animation for its facing.
                            if (sprite4.pauseCount == 0 && sprite4.timers[9] == 0) {
                                turnTowardTarget(500, sprite4, animationData);
                                sprite4.timers[11]++;
                                if (sprite4.timers[11] == codeB) {
                                    sprite4.timers[11] = 0;
                                    if (sprite4.timers[8] != 0) {
                                        sprite4.timers[10] = 0;
                                        if (sprite4.flags[4])
                                            switch (sprite4.facing) {
                                            case 0:
                                                sprite4.setAnimation(12, 0);
                                                break;
                                            case 1:
                                                sprite4.setAnimation(8, 0);
                                                break;
                                            case 2:
                                                sprite4.setAnimation(4, 0);
                                                break;
                                            case 3:
                                                sprite4.setAnimation(0, 0);
                                                break;
                                            default:
                                                break;
                                            }
                                    } else {
                                        sprite4.timers[10] = 0;
                                        sprite4.target = null;
                                        switch (sprite4.facing) {
                                        case 0:
                                            sprite4.setAnimation(12, 0);
                                            break;
                                        case 1:
                                            sprite4.setAnimation(8, 0);
                                            break;
                                        case 2:
                                            sprite4.setAnimation(4, 0);
                                            break;
                                        case 3:
                                            sprite4.setAnimation(0, 0);
                                            break;
                                        default:
                                            break;
                                        }
                                    }
                                }
                            }
                            // When timers[9] reaches directionIndex it is held there until the
                            // animation is ready. It then fires, resets timers[9] to 0 and clears
                            // pauseCount.
                            if (sprite4.timers[9]++ == directionIndex) {
                                sprite4.timers[9] = directionIndex;
                                if (sprite4.isReady()) {
                                    sprite4.timers[9] = 0;
                                    gameCanvas3.fireInDirections(sprite4);
                                    sprite4.pauseCount = 0;
                                }
                            }
                            break;
                        }
                        // Reached only while the fire delay has not yet hit codeA, because the
                        // block above ends with its own break.
                        turnTowardTarget(500, sprite4, animationData);
                        break;
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        if (sprite4.vars[4] <= 0) {
                            sprite4.velX = 0;
                            sprite4.velY = 0;
                            sprite4.advance();
                            // Hurt states last 8 frames. Only the first 4 apply the knockback
                            // slide. On the 8th, timers[17] resets and the sprite returns to idle
                            // for its facing.
                            sprite4.timers[17]++;
                            if (sprite4.timers[17] >= 8) {
                                sprite4.timers[17] = 0;
                                switch (sprite4.facing) {
                                case 0:
                                    sprite4.setAnimation(12, 0);
                                    break;
                                case 1:
                                    sprite4.setAnimation(8, 0);
                                    break;
                                case 2:
                                    sprite4.setAnimation(4, 0);
                                    break;
                                case 3:
                                    sprite4.setAnimation(0, 0);
                                    break;
                                default:
                                    break;
                                }
                            } else if (sprite4.timers[17] <= 4) {
                                sprite4.stats[2] -= 100;
                                int tv_c = sprite4.stats[2] <= 0 ? 0
                                        : unnamed.MathUtil.clamp(0, sprite4.stats[2]);
                                byte byte2 = sprite4.timers[18];
                                byte byte3 = sprite4.timers[19];
                                int abs_long = byte2 * byte2 + byte3 * byte3;
                                int inv_len = unnamed.MathUtil.sqrt(unnamed.MathUtil.toFixed(abs_long));
                                sprite4.velX = unnamed.MathUtil.fromFixed(unnamed.MathUtil
                                        .multiply(unnamed.MathUtil.multiply(inv_len, tv_c), sprite4.stats[0]));
                                sprite4.velY = unnamed.MathUtil.fromFixed(unnamed.MathUtil
                                        .multiply(unnamed.MathUtil.multiply(inv_len, tv_c), sprite4.stats[1]));
                            }
                        } else {
                            // Outside the hit reaction, a hurt state just stands still until
                            // something changes the state.
                            sprite4.velX = 0;
                            sprite4.velY = 0;
                        }
                        break;
                    case 40:
                    case 41:
                        sprite4.advance();
                        if (sprite4.target != null)
                            sprite4.setAnimation(0, 0);
                        break;
                    case 42:
                        // Patrol between stats[3] and stats[3] + stats[5] at speed stats[9].
                        // Facing 0 moves right with flipX set, and facing 1 moves left. Turning
                        // only happens past an edge, so a sprite placed outside the range walks
                        // back toward it.
                        if (sprite4.posX < sprite4.stats[3] && sprite4.facing == 1) {
                            sprite4.velX = sprite4.stats[9];
                            sprite4.facing = 0;
                            sprite4.flipX = true;
                        } else if (sprite4.posX > sprite4.stats[3] + sprite4.stats[5] && sprite4.facing == 0) {
                            sprite4.velX = -sprite4.stats[9];
                            sprite4.facing = 1;
                            sprite4.flipX = false;
                        } else if (sprite4.facing == 1)
                            sprite4.velX = -sprite4.stats[9];
                        else if (sprite4.facing == 0)
                            sprite4.velX = sprite4.stats[9];
                        sprite4.advance();
                        // Tile-map position is refreshed right after moving, because this branch
                        // changes posX directly through advance.
                        map.updateAt(sprite4);
                        break;
                    default:
                        break;
                    }
                }
                break;
            }
            case 5: {
                Sprite sprite3 = sprite;
                GameCanvas gameCanvas2 = this;
                byte moveX = 0;
                byte moveY = 0;
                if (sprite3.vars[1] < 0)
                    ;
                else {
                    if (sprite3.vars[4] <= 0) {
                        int range = attackRange;
                        int outerRange = chaseRange;
                        Sprite sprite4 = sprite3;
                        Sprite hero = player;
                        int i_e_v = hero.posX - sprite4.posX;
                        // Both positions are shifted by 25, so the offsets cancel and this is just
                        // the raw vertical difference.
                        int i_f_v = hero.posY - 25 - (sprite4.posY - 25);
                        int sq_len = i_e_v * i_e_v + i_f_v * i_f_v;
                        // timers[8] equal to exactly 16 is an alerted state. In it the sprite
                        // heads to the player from any distance and only switches to normal
                        // engagement (bit 2) once inside chaseRange.
                        if (sprite4.timers[8] == 16) {
                            if (sq_len < outerRange * outerRange) {
                                sprite4.refs[1] = player;
                                sprite4.timers[8] = 0;
                                sprite4.timers[8] |= 2;
                                sprite4.timers[8] &= ~8;
                            } else {
                                // Picks one of eight directions by comparing the unit vector with
                                // the angle bounds. timers[6] and timers[7] hold the -1/0/1 step,
                                // and the byte passed to steerTowardsTarget codes the same
                                // direction 1 to 8.
                                int dirX = unnamed.MathUtil.divide(unnamed.MathUtil.toFixed(i_e_v),
                                        unnamed.MathUtil.sqrt(unnamed.MathUtil.toFixed(sq_len)));
                                int dirY = unnamed.MathUtil.divide(unnamed.MathUtil.toFixed(i_f_v),
                                        unnamed.MathUtil.sqrt(unnamed.MathUtil.toFixed(sq_len)));
                                if (dirX > angle345 && dirX <= angle15) {
                                    if (i_f_v >= 0) {
                                        sprite4.timers[6] = 0;
                                        sprite4.timers[7] = 1;
                                        steerTowardsTarget(sprite4, i_e_v, i_f_v, (byte) 2);
                                    } else {
                                        sprite4.timers[6] = 0;
                                        sprite4.timers[7] = -1;
                                        steerTowardsTarget(sprite4, i_e_v, i_f_v, (byte) 1);
                                    }
                                } else if (dirY >= angleBoundF && dirY <= angleBoundE) {
                                    if (i_e_v >= 0) {
                                        sprite4.timers[6] = 1;
                                        sprite4.timers[7] = 0;
                                        steerTowardsTarget(sprite4, i_e_v, i_f_v, (byte) 4);
                                    } else {
                                        sprite4.timers[6] = -1;
                                        sprite4.timers[7] = 0;
                                        steerTowardsTarget(sprite4, i_e_v, i_f_v, (byte) 3);
                                    }
                                } else if (dirX >= angle285 && dirX <= angle345) {
                                    if (i_f_v >= 0) {
                                        sprite4.timers[6] = -1;
                                        sprite4.timers[7] = 1;
                                        steerTowardsTarget(sprite4, i_e_v, i_f_v, (byte) 7);
                                    } else {
                                        sprite4.timers[6] = -1;
                                        sprite4.timers[7] = -1;
                                        steerTowardsTarget(sprite4, i_e_v, i_f_v, (byte) 5);
                                    }
                                } else if (dirX > angle15 && dirX <= angle75) {
                                    if (i_f_v >= 0) {
                                        sprite4.timers[6] = 1;
                                        sprite4.timers[7] = 1;
                                        steerTowardsTarget(sprite4, i_e_v, i_f_v, (byte) 8);
                                    } else {
                                        sprite4.timers[6] = 1;
                                        sprite4.timers[7] = -1;
                                        steerTowardsTarget(sprite4, i_e_v, i_f_v, (byte) 6);
                                    }
                                } else {
                                    // If no sector matched, the sprite keeps its previous step at
                                    // a fixed speed of 6.
                                    sprite4.velX = 6 * sprite4.timers[6];
                                    sprite4.velY = 6 * sprite4.timers[7];
                                }
                            }
                        } else if (player.flags[1]) {
                            clearStatus(sprite4);
                            sprite4.timers[8] = 0;
                        } else {
                            // Bits of timers[8] used here: 1 means target within attackRange, 2
                            // means engaged within chaseRange, 8 selects the faster speed.
                            // Engagement starts only from 0 or with bit 8 set, and starting clears
                            // bit 8.
                            if (sq_len < outerRange * outerRange
                                    && (sprite4.timers[8] == 0 || (sprite4.timers[8] & 8) != 0)) {
                                sprite4.refs[1] = player;
                                sprite4.timers[8] |= 2;
                                sprite4.timers[8] &= ~8;
                            }
                            // Leaving chaseRange clears all bits at once. This includes bit 1, so
                            // a target lock never outlives engagement.
                            if ((sprite4.timers[8] & 2) != 0 && sq_len > outerRange * outerRange) {
                                clearStatus(sprite4);
                                sprite4.timers[8] = 0;
                            }
                            if ((sprite4.timers[8] & 2) != 0) {
                                // Inside attackRange the player becomes the target once. Outside
                                // it the lock bit is cleared first, and on a later frame, with no
                                // target, the sprite steers back toward the player.
                                if (sq_len < range * range) {
                                    if ((sprite4.timers[8] & 1) == 0) {
                                        sprite4.target = player;
                                        sprite4.timers[8] |= 1;
                                    }
                                } else if ((sprite4.timers[8] & 1) != 0)
                                    sprite4.timers[8] &= ~1;
                                else if (sprite4.target == null) {
                                    int dirX = unnamed.MathUtil.divide(unnamed.MathUtil.toFixed(i_e_v),
                                            unnamed.MathUtil.sqrt(unnamed.MathUtil.toFixed(sq_len)));
                                    int dirY = unnamed.MathUtil.divide(unnamed.MathUtil.toFixed(i_f_v),
                                            unnamed.MathUtil.sqrt(unnamed.MathUtil.toFixed(sq_len)));
                                    if (dirX > angle345 && dirX <= angle15) {
                                        if (i_f_v >= 0) {
                                            sprite4.timers[6] = 0;
                                            sprite4.timers[7] = 1;
                                            steerTowardsTarget(sprite4, i_e_v, i_f_v, (byte) 2);
                                        } else {
                                            sprite4.timers[6] = 0;
                                            sprite4.timers[7] = -1;
                                            steerTowardsTarget(sprite4, i_e_v, i_f_v, (byte) 1);
                                        }
                                    } else if (dirY >= angleBoundF && dirY <= angleBoundE) {
                                        if (i_e_v >= 0) {
                                            sprite4.timers[6] = 1;
                                            sprite4.timers[7] = 0;
                                            steerTowardsTarget(sprite4, i_e_v, i_f_v, (byte) 4);
                                        } else {
                                            sprite4.timers[6] = -1;
                                            sprite4.timers[7] = 0;
                                            steerTowardsTarget(sprite4, i_e_v, i_f_v, (byte) 3);
                                        }
                                    } else if (dirX >= angle285 && dirX <= angle345) {
                                        if (i_f_v >= 0) {
                                            sprite4.timers[6] = -1;
                                            sprite4.timers[7] = 1;
                                            steerTowardsTarget(sprite4, i_e_v, i_f_v, (byte) 7);
                                        } else {
                                            sprite4.timers[6] = -1;
                                            sprite4.timers[7] = -1;
                                            steerTowardsTarget(sprite4, i_e_v, i_f_v, (byte) 5);
                                        }
                                    } else if (dirX > angle15 && dirX <= angle75) {
                                        if (i_f_v >= 0) {
                                            sprite4.timers[6] = 1;
                                            sprite4.timers[7] = 1;
                                            steerTowardsTarget(sprite4, i_e_v, i_f_v, (byte) 8);
                                        } else {
                                            sprite4.timers[6] = 1;
                                            sprite4.timers[7] = -1;
                                            steerTowardsTarget(sprite4, i_e_v, i_f_v, (byte) 6);
                                        }
                                    }
                                }
                            }
                        }
                        moveX = sprite3.timers[6];
                        moveY = sprite3.timers[7];
                        // With bit 8 set, speed comes from timers[5]; otherwise from timers[1].
                        // Velocity is the speed times the -1/0/1 step, so diagonals move faster
                        // than straight lines.
                        byte newSpeed = (sprite3.timers[8] & 8) != 0 ? sprite3.timers[5] : sprite3.timers[1];
                        sprite3.velX = newSpeed * moveX;
                        sprite3.velY = newSpeed * moveY;
                    } else
                        gameCanvas2.handleDeath(sprite3);
                    setInitialHealth(sprite3);
                    Sprite sprite4 = sprite3;
                    GameCanvas gameCanvas3 = gameCanvas2;
                    byte directionIndex = getDirectionIndex(sprite4);
                    switch (sprite4.state) {
                    case 0:
                    case 4:
                    case 8:
                    case 12:
                        switch (sprite4.state) {
                        case 0:
                            sprite4.facing = 3;
                            break;
                        case 4:
                            sprite4.facing = 2;
                            break;
                        case 8:
                            sprite4.facing = 1;
                            break;
                        case 12:
                            sprite4.facing = 0;
                            break;
                        default:
                            break;
                        }
                        sprite4.velX = 0;
                        sprite4.velY = 0;
                        sprite4.advance();
                        if (sprite4.target != null) {
                            sprite4.timers[9] = directionIndex;
                            turnTowardTarget(500, sprite4, animationData);
                        }
                        // From idle the walk animation follows the step. Animations 13, 9, 1 and 5
                        // are used with bit 8 set, and 14, 10, 2 and 6 without. A vertical step is
                        // applied last, so it wins over a horizontal one.
                        if ((sprite4.timers[8] & 8) == 0) {
                            if (moveX == 1) {
                                sprite4.setAnimation(14, 0);
                                sprite4.facing = 0;
                            }
                            if (moveX == -1) {
                                sprite4.setAnimation(10, 0);
                                sprite4.facing = 1;
                            }
                            if (moveY == 1) {
                                sprite4.setAnimation(2, 0);
                                sprite4.facing = 3;
                            }
                            if (moveY == -1) {
                                sprite4.setAnimation(6, 0);
                                sprite4.facing = 2;
                            }
                        } else {
                            if (moveX == 1) {
                                sprite4.setAnimation(13, 0);
                                sprite4.facing = 0;
                            }
                            if (moveX == -1) {
                                sprite4.setAnimation(9, 0);
                                sprite4.facing = 1;
                            }
                            if (moveY == 1) {
                                sprite4.setAnimation(1, 0);
                                sprite4.facing = 3;
                            }
                            if (moveY == -1) {
                                sprite4.setAnimation(5, 0);
                                sprite4.facing = 2;
                            }
                        }
                        break;
                    case 1:
                        sprite4.advance();
                        // In the fast-walk states, having no step or losing bit 8 returns the
                        // sprite to idle. A later check in the same frame can still switch it
                        // straight into another walk.
                        if (moveY == 0 && moveX == 0 || (sprite4.timers[8] & 8) == 0) {
                            sprite4.velX = 0;
                            sprite4.velY = 0;
                            sprite4.setAnimation(0, 0);
                            sprite4.facing = 3;
                        }
                        if (moveY == 0 && moveX != 0)
                            if (moveX == 1) {
                                sprite4.setAnimation(13, 0);
                                sprite4.facing = 0;
                            } else {
                                sprite4.setAnimation(9, 0);
                                sprite4.facing = 1;
                            }
                        if (moveY == -1) {
                            sprite4.setAnimation(5, 0);
                            sprite4.facing = 2;
                        }
                        break;
                    case 2:
                        sprite4.advance();
                        if (sprite4.target != null) {
                            sprite4.timers[9] = directionIndex;
                            turnTowardTarget(500, sprite4, animationData);
                        }
                        if (moveY == 0 && moveX == 0) {
                            sprite4.setAnimation(0, 0);
                            sprite4.facing = 3;
                        }
                        if (moveY == 0 && moveX != 0)
                            if (moveX == 1) {
                                sprite4.setAnimation(14, 0);
                                sprite4.facing = 0;
                            } else {
                                sprite4.setAnimation(10, 0);
                                sprite4.facing = 1;
                            }
                        if (moveY == -1) {
                            sprite4.setAnimation(6, 0);
                            sprite4.facing = 2;
                        }
                        break;
                    case 5:
                        sprite4.advance();
                        if (moveY == 0 && moveX == 0 || (sprite4.timers[8] & 8) == 0) {
                            sprite4.velX = 0;
                            sprite4.velY = 0;
                            sprite4.setAnimation(4, 0);
                            sprite4.facing = 2;
                        }
                        if (moveY == 0 && moveX != 0)
                            if (moveX == 1) {
                                sprite4.setAnimation(13, 0);
                                sprite4.facing = 0;
                            } else {
                                sprite4.setAnimation(9, 0);
                                sprite4.facing = 1;
                            }
                        if (moveY == 1) {
                            sprite4.setAnimation(1, 0);
                            sprite4.facing = 3;
                        }
                        break;
                    case 6:
                        sprite4.advance();
                        if (sprite4.target != null) {
                            sprite4.timers[9] = directionIndex;
                            turnTowardTarget(500, sprite4, animationData);
                        }
                        if (moveY == 0 && moveX == 0) {
                            sprite4.setAnimation(4, 0);
                            sprite4.facing = 2;
                        }
                        if (moveY == 0 && moveX != 0)
                            if (moveX == 1) {
                                sprite4.setAnimation(14, 0);
                                sprite4.facing = 0;
                            } else {
                                sprite4.setAnimation(10, 0);
                                sprite4.facing = 1;
                            }
                        if (moveY == 1) {
                            sprite4.setAnimation(2, 0);
                            sprite4.facing = 3;
                        }
                        break;
                    case 9:
                        sprite4.advance();
                        if (moveY == 0 && moveX == 0 || (sprite4.timers[8] & 8) == 0) {
                            sprite4.velX = 0;
                            sprite4.velY = 0;
                            sprite4.setAnimation(8, 0);
                            sprite4.facing = 1;
                        }
                        if (moveY != 0)
                            if (moveY == 1) {
                                sprite4.setAnimation(1, 0);
                                sprite4.facing = 3;
                            } else {
                                sprite4.setAnimation(5, 0);
                                sprite4.facing = 2;
                            }
                        if (moveX == 1) {
                            sprite4.setAnimation(13, 0);
                            sprite4.facing = 0;
                        }
                        break;
                    case 10:
                        sprite4.advance();
                        if (sprite4.target != null) {
                            sprite4.timers[9] = directionIndex;
                            turnTowardTarget(500, sprite4, animationData);
                        }
                        if (moveY == 0 && moveX == 0) {
                            sprite4.setAnimation(8, 0);
                            sprite4.facing = 1;
                        }
                        if (moveY != 0)
                            if (moveY == 1) {
                                sprite4.setAnimation(2, 0);
                                sprite4.facing = 3;
                            } else {
                                sprite4.setAnimation(6, 0);
                                sprite4.facing = 2;
                            }
                        if (moveX == 1) {
                            sprite4.setAnimation(14, 0);
                            sprite4.facing = 0;
                        }
                        break;
                    case 13:
                        sprite4.advance();
                        if (moveY == 0 && moveX == 0 || (sprite4.timers[8] & 8) == 0) {
                            sprite4.velX = 0;
                            sprite4.velY = 0;
                            sprite4.setAnimation(12, 0);
                            sprite4.facing = 0;
                        }
                        if (moveY != 0)
                            if (moveY == 1) {
                                sprite4.setAnimation(1, 0);
                                sprite4.facing = 3;
                            } else {
                                sprite4.setAnimation(5, 0);
                                sprite4.facing = 2;
                            }
                        if (moveX == -1) {
                            sprite4.setAnimation(9, 0);
                            sprite4.facing = 1;
                        }
                        break;
                    case 14:
                        sprite4.advance();
                        if (sprite4.target != null) {
                            sprite4.timers[9] = directionIndex;
                            turnTowardTarget(500, sprite4, animationData);
                        }
                        if (moveY == 0 && moveX == 0) {
                            sprite4.setAnimation(12, 0);
                            sprite4.facing = 0;
                        }
                        if (moveY != 0)
                            if (moveY == 1) {
                                sprite4.setAnimation(2, 0);
                                sprite4.facing = 3;
                            } else {
                                sprite4.setAnimation(6, 0);
                                sprite4.facing = 2;
                            }
                        if (moveX == -1) {
                            sprite4.setAnimation(10, 0);
                            sprite4.facing = 1;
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
                        sprite4.velX = 0;
                        sprite4.velY = 0;
                        // Same fire cycle as kind 4, but with gunnerFireDelay and burstReload.
                        // After a burst, bit 1 of timers[8] keeps the target. Otherwise the target
                        // is dropped and the sprite goes to walk or idle depending on whether it
                        // is moving.
                        if (sprite4.timers[10]++ == gunnerFireDelay) {
                            sprite4.timers[10] = gunnerFireDelay;
                            if (sprite4.pauseCount == 0 && sprite4.timers[9] == 0) {
                                turnTowardTarget(500, sprite4, animationData);
                                sprite4.timers[11]++;
                                if (sprite4.timers[11] == burstReload) {
                                    sprite4.timers[11] = 0;
                                    if ((sprite4.timers[8] & 1) != 0)
                                        sprite4.timers[10] = 0;
                                    else {
                                        sprite4.timers[10] = 0;
                                        sprite4.target = null;
                                        if (sprite4.velX == 0 && sprite4.velY == 0)
                                            switch (sprite4.facing) {
                                            case 0:
                                                sprite4.setAnimation(12, 0);
                                                break;
                                            case 1:
                                                sprite4.setAnimation(8, 0);
                                                break;
                                            case 2:
                                                sprite4.setAnimation(4, 0);
                                                break;
                                            case 3:
                                                sprite4.setAnimation(0, 0);
                                                break;
                                            default:
                                                break;
                                            }
                                        else
                                            switch (sprite4.facing) {
                                            case 0:
                                                sprite4.setAnimation(14, 0);
                                                break;
                                            case 1:
                                                sprite4.setAnimation(10, 0);
                                                break;
                                            case 2:
                                                sprite4.setAnimation(6, 0);
                                                break;
                                            case 3:
                                                sprite4.setAnimation(2, 0);
                                                break;
                                            default:
                                                break;
                                            }
                                    }
                                }
                            }
                            if (sprite4.timers[9]++ == directionIndex) {
                                sprite4.timers[9] = directionIndex;
                                if (sprite4.isReady()) {
                                    sprite4.timers[9] = 0;
                                    gameCanvas3.fireInDirections(sprite4);
                                    sprite4.pauseCount = 0;
                                }
                            }
                            break;
                        }
                        turnTowardTarget(500, sprite4, animationData);
                        break;
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                        if (sprite4.vars[4] <= 0) {
                            sprite4.velX = 0;
                            sprite4.velY = 0;
                            sprite4.advance();
                            sprite4.timers[17]++;
                            if (sprite4.timers[17] >= 8) {
                                sprite4.timers[17] = 0;
                                switch (sprite4.facing) {
                                case 0:
                                    sprite4.setAnimation(12, 0);
                                    break;
                                case 1:
                                    sprite4.setAnimation(8, 0);
                                    break;
                                case 2:
                                    sprite4.setAnimation(4, 0);
                                    break;
                                case 3:
                                    sprite4.setAnimation(0, 0);
                                    break;
                                default:
                                    break;
                                }
                            } else if (sprite4.timers[17] <= 4) {
                                sprite4.stats[2] -= 100;
                                int tv_c = sprite4.stats[2] <= 0 ? 0
                                        : unnamed.MathUtil.clamp(0, sprite4.stats[2]);
                                byte byte2 = sprite4.timers[18];
                                byte byte3 = sprite4.timers[19];
                                int abs_long = byte2 * byte2 + byte3 * byte3;
                                int inv_len = unnamed.MathUtil.sqrt(unnamed.MathUtil.toFixed(abs_long));
                                sprite4.velX = unnamed.MathUtil.fromFixed(unnamed.MathUtil
                                        .multiply(unnamed.MathUtil.multiply(inv_len, tv_c), sprite4.stats[0]));
                                sprite4.velY = unnamed.MathUtil.fromFixed(unnamed.MathUtil
                                        .multiply(unnamed.MathUtil.multiply(inv_len, tv_c), sprite4.stats[1]));
                            }
                        } else {
                            sprite4.velX = 0;
                            sprite4.velY = 0;
                        }
                        break;
                    default:
                        break;
                    }
                }
                break;
            }
            case 6: {
                Sprite sprite3 = sprite;
                GameCanvas gameCanvas2 = this;
                byte moveX = 0;
                byte moveY = 0;
                if (sprite3.vars[1] < 0)
                    ;
                else {
                    if (sprite3.vars[4] <= 0) {
                        int range = bonusD;
                        int searchRange = bonusC;
                        Sprite sprite4 = sprite3;
                        if (player.flags[1]) {
                            clearStatus(sprite4);
                            sprite4.timers[8] = 0;
                        } else {
                            Sprite hero = player;
                            int i_e_v = hero.posX - sprite4.posX;
                            int i_f_v = hero.posY - 25 - (sprite4.posY - 25);
                            int sq_len = i_e_v * i_e_v + i_f_v * i_f_v;
                            // Within bonusD of the player, a sprite with no status starts seeking
                            // cover: bit 4 is set and refs[2] holds the player.
                            if (sq_len < range * range) {
                                if (sprite4.timers[8] == 0) {
                                    sprite4.refs[2] = player;
                                    sprite4.timers[8] |= 4;
                                    sprite4.timers[14] = 0;
                                    int h_i = sprite4.posX;
                                    int h_j = sprite4.posY - 25;
                                    int h_k = hero.posX;
                                    int h_l = hero.posY - 25;
                                    int box_count = unnamed.SpriteLists.lists[0].length;
                                    int error_counter = 0;
                                    // look for an obstacle between this sprite and the player to take cover behind
                                    while (--box_count >= 0) {
                                        Sprite box = unnamed.SpriteLists.lists[0][box_count];
                                        int boxX = box.posX + box.boxX(1);
                                        int boxY = box.posY + box.boxY(1);
                                        int boxW = box.boxW(1);
                                        int boxH = box.boxH(1);
                                        boolean collide = unnamed.Collision.intersectsLine(boxX, boxY, boxW, boxH,
                                                h_i, h_j, h_k, h_l);
                                        if (collide) {
                                            sprite4.timers[14] = 1;
                                            sprite4.refs[3] = box;
                                            placeAtEdge(sprite4, box, boxX, boxY, boxW, boxH, hero, 25);
                                        } else {
                                            error_counter++;
                                        }
                                    }
                                    // If no box blocks the line, the nearest box centre within
                                    // bonusC is used instead. With an empty list both counts are 0
                                    // and this branch runs, but it finds nothing, so timers[14]
                                    // stays 0.
                                    if (error_counter == unnamed.SpriteLists.lists[0].length) {
                                        int box_count2 = unnamed.SpriteLists.lists[0].length;
                                        int nearest = Integer.MAX_VALUE;
                                        while (--box_count2 >= 0) {
                                            Sprite box = unnamed.SpriteLists.lists[0][box_count2];
                                            int centerX = box.posX + box.boxX(1) + box.boxW(1) / 2;
                                            int centerY = box.posY + box.boxY(1) + box.boxH(1) / 2;
                                            int dx = sprite4.posX - centerX;
                                            int dy = sprite4.posY - 25 - centerY;
                                            int boxDist = dx * dx + dy * dy;
                                            if (boxDist < searchRange * searchRange && boxDist < nearest) {
                                                nearest = boxDist;
                                                sprite4.refs[3] = box;
                                            }
                                        }
                                        if (nearest != Integer.MAX_VALUE) {
                                            sprite4.timers[14] = 1;
                                            Sprite box = sprite4.refs[3];
                                            int boxX = box.posX + box.boxX(1);
                                            placeAtEdge(sprite4, box, boxX, box.posY + box.boxY(1), box.boxW(1),
                                                    box.boxH(1), hero, 25);
                                        }
                                    }
                                }
                            } else if (sprite4.timers[8] != 0) {
                                clearStatus(sprite4);
                                sprite4.timers[8] &= ~4;
                                sprite4.timers[8] &= ~1;
                            }
                            if ((sprite4.timers[8] & 4) != 0)
                                switch (sprite4.timers[14]) {
                                case 1: {
                                    short backX = sprite4.vars[2];
                                    short backY = sprite4.vars[3];
                                    // vars[2..3] hold the cover destination. A zero on either axis
                                    // counts as having no destination, so a spot with x or y equal
                                    // to 0 can never be used.
                                    if (backX != 0 && backY != 0) {
                                        int toX = backX - sprite4.posX;
                                        // Target height is 10 above the feet here, unlike the 25
                                        // used for line-of-sight checks.
                                        int toY = backY - (sprite4.posY - 10);
                                        int toDist = toX * toX + toY * toY;
                                        // The arrival radius is timers[1], but never less than 5.
                                        // Example: timers[1] = 3 gives radius 5, so arrival
                                        // happens when the squared distance is 25 or less.
                                        byte distance = sprite4.timers[1] < 5 ? (byte) 5 : sprite4.timers[1];
                                        boolean arrived;
                                        if (toDist <= distance * distance) {
                                            sprite4.timers[6] = 0;
                                            sprite4.timers[7] = 0;
                                            arrived = true;
                                        } else {
                                            int dirX = unnamed.MathUtil.divide(unnamed.MathUtil.toFixed(toX),
                                                    unnamed.MathUtil.sqrt(unnamed.MathUtil.toFixed(toDist)));
                                            int dirY = unnamed.MathUtil.divide(unnamed.MathUtil.toFixed(toY),
                                                    unnamed.MathUtil.sqrt(unnamed.MathUtil.toFixed(toDist)));
                                            if (dirX >= angle345 && dirX <= angle15) {
                                                if (toY >= 0) {
                                                    sprite4.timers[6] = 0;
                                                    sprite4.timers[7] = 1;
                                                    steerTowardsTarget(sprite4, toX, toY, (byte) 2);
                                                } else {
                                                    sprite4.timers[6] = 0;
                                                    sprite4.timers[7] = -1;
                                                    steerTowardsTarget(sprite4, toX, toY, (byte) 1);
                                                }
                                            } else if (dirY >= angleBoundF && dirY <= angleBoundE) {
                                                if (toX >= 0) {
                                                    sprite4.timers[6] = 1;
                                                    sprite4.timers[7] = 0;
                                                    steerTowardsTarget(sprite4, toX, toY, (byte) 4);
                                                } else {
                                                    sprite4.timers[6] = -1;
                                                    sprite4.timers[7] = 0;
                                                    steerTowardsTarget(sprite4, toX, toY, (byte) 3);
                                                }
                                            } else if (dirX >= angle285 && dirX < angle345) {
                                                if (toY >= 0) {
                                                    sprite4.timers[6] = -1;
                                                    sprite4.timers[7] = 1;
                                                    steerTowardsTarget(sprite4, toX, toY, (byte) 7);
                                                } else {
                                                    sprite4.timers[6] = -1;
                                                    sprite4.timers[7] = -1;
                                                    steerTowardsTarget(sprite4, toX, toY, (byte) 5);
                                                }
                                            } else if (dirX > angle15 && dirX <= angle75) {
                                                if (toY >= 0) {
                                                    sprite4.timers[6] = 1;
                                                    sprite4.timers[7] = 1;
                                                    steerTowardsTarget(sprite4, toX, toY, (byte) 8);
                                                } else {
                                                    sprite4.timers[6] = 1;
                                                    sprite4.timers[7] = -1;
                                                    steerTowardsTarget(sprite4, toX, toY, (byte) 6);
                                                }
                                            }
                                            arrived = false;
                                        }
                                        // On arrival the destination is cleared, the player
                                        // becomes the target, bit 1 replaces bit 4, and the sprite
                                        // plays the animation for its facing (15, 11, 7 or 3).
                                        if (arrived) {
                                            sprite4.vars[2] = 0;
                                            sprite4.vars[3] = 0;
                                            sprite4.target = player;
                                            sprite4.timers[8] |= 1;
                                            sprite4.timers[8] &= ~4;
                                            switch (sprite4.facing) {
                                            case 0:
                                                sprite4.setAnimation(15, 0);
                                                break;
                                            case 1:
                                                sprite4.setAnimation(11, 0);
                                                break;
                                            case 2:
                                                sprite4.setAnimation(7, 0);
                                                break;
                                            case 3:
                                                sprite4.setAnimation(3, 0);
                                                break;
                                            default:
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                }
                                case 2:
                                    sprite4.timers[1] = -1;
                                    break;
                                default:
                                    break;
                                }
                            // While locked on from cover, refs[3] must still be set. As soon as
                            // the line to the player no longer crosses that box, cover and lock
                            // are both dropped.
                            if ((sprite4.timers[8] & 1) != 0) {
                                int h_i = sprite4.posX;
                                int h_j = sprite4.posY - 25;
                                int h_k = hero.posX;
                                int h_l = hero.posY - 25;
                                Sprite box = sprite4.refs[3];
                                boolean collisionDetected = unnamed.Collision.intersectsLine(box.posX + box.boxX(1),
                                        box.posY + box.boxY(1), box.boxW(1), box.boxH(1), h_i, h_j, h_k, h_l);
                                if (!collisionDetected) {
                                    clearStatus(sprite4);
                                    sprite4.timers[8] &= ~4;
                                    sprite4.timers[8] &= ~1;
                                }
                            }
                        }
                        moveX = sprite3.timers[6];
                        moveY = sprite3.timers[7];
                        // Cover movement always uses timers[1] as speed, with no fast variant.
                        sprite3.velX = sprite3.timers[1] * moveX;
                        sprite3.velY = sprite3.timers[1] * moveY;
                    } else
                        gameCanvas2.handleDeath(sprite3);
                    setInitialHealth(sprite3);
                    gameCanvas2.updateState(sprite3, moveX, moveY);
                }
                break;
            }
            case 30: {
                Sprite sprite3 = sprite;
                GameCanvas gameCanvas2 = this;
                if (sprite3.vars[1] < 0)
                    ;
                else {
                    if (sprite3.vars[4] <= 0)
                        gameCanvas2.chaseHero(sprite3, bonusG);
                    else
                        gameCanvas2.handleDeath(sprite3);
                    setInitialHealth(sprite3);
                    gameCanvas2.updateAnimation(sprite3);
                }
                break;
            }
            case 42: {
                Sprite sprite3 = sprite;
                sprite3.advance();
                Sprite sprite4 = player;
                // With vars[1] at 0 or below, the sprite freezes and counts stats[8] up. On the
                // 10th frame it spawns kind-32 debris, hits everything within explosionRangeX/Y,
                // and removes itself. The same fuse runs in state 1 after contact or death.
                if (sprite3.vars[1] <= 0) {
                    sprite3.velX = 0;
                    sprite3.velY = 0;
                    sprite3.stats[8]++;
                    if (sprite3.stats[8] >= 10) {
                        spawnDebris(32, sprite3.posX, sprite3.posY, (byte) 4);
                        attackTargetsInRange(sprite3, explosionRangeX, explosionRangeY, (byte) 3);
                        spriteManager.remove(sprite3);
                    }
                    break;
                }
                switch (sprite3.state) {
                case 0:
                    // Arms when the player enters the trigger rectangle stats[3..6].
                    if (unnamed.Collision.containsPoint(sprite4.posX, sprite4.posY, sprite3.stats[3], sprite3.stats[4],
                            sprite3.stats[5], sprite3.stats[6]))
                        sprite3.setAnimation(1, 0);
                    break;
                case 1: {
                    if (sprite3.flags[5] || sprite3.flags[1]) {
                        sprite3.velX = 0;
                        sprite3.velY = 0;
                        sprite3.stats[8]++;
                        if (sprite3.stats[8] >= 10) {
                            spawnDebris(32, sprite3.posX, sprite3.posY, (byte) 4);
                            attackTargetsInRange(sprite3, explosionRangeX, explosionRangeY, (byte) 3);
                            spriteManager.remove(sprite3);
                        }
                        break;
                    }
                    int speed = sprite3.stats[7];
                    int dx = sprite4.posX - sprite3.posX;
                    int dy = sprite4.posY - sprite3.posY;
                    int sq_len = dx * dx + dy * dy;
                    // Within 2 pixels (squared distance 4 or less) the sprite stops and sets
                    // flags[5], which starts the fuse on the next frame. This check also keeps the
                    // normalisation below from dividing by zero.
                    if (sq_len <= 4) {
                        sprite3.flags[5] = true;
                        sprite3.velX = 0;
                        sprite3.velY = 0;
                        break;
                    }
                    int dirX = unnamed.MathUtil.divide(unnamed.MathUtil.toFixed(dx),
                            unnamed.MathUtil.sqrt(unnamed.MathUtil.toFixed(sq_len)));
                    int dirY = unnamed.MathUtil.divide(unnamed.MathUtil.toFixed(dy),
                            unnamed.MathUtil.sqrt(unnamed.MathUtil.toFixed(sq_len)));
                    // Moves straight at the player at speed stats[7]. Example: dx = 6, dy = 8 with
                    // speed 10 gives velocity (6, 8).
                    sprite3.velX = unnamed.MathUtil
                            .fromFixed(unnamed.MathUtil.multiply(unnamed.MathUtil.toFixed(speed), dirX));
                    sprite3.velY = unnamed.MathUtil
                            .fromFixed(unnamed.MathUtil.multiply(unnamed.MathUtil.toFixed(speed), dirY));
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
            // Collision checks run only while timers[2] is 0 and never for kind 42. In list 1 only
            // kinds 19, 44, 52, 53 and 54 count, and one whose frame-1 hitbox is all zeros is
            // skipped. Every entry of list 0 is checked.
            if (sprite.kind != 42 && sprite.timers[2] == 0) {
                int index = unnamed.SpriteLists.lists[1].length;
                while (--index >= 0) {
                    Sprite other = unnamed.SpriteLists.lists[1][index];
                    switch (other.kind) {
                    case 19:
                    case 44:
                    case 52:
                    case 53:
                    case 54: {
                        int left = other.boxX(1);
                        int top = other.boxY(1);
                        int width = other.boxW(1);
                        int height = other.boxH(1);
                        if (left == 0 && top == 0 && width == 0 && height == 0)
                            break;
                        checkCollision(sprite, other);
                        break;
                    }
                    default:
                        break;
                    }
                }
                index = unnamed.SpriteLists.lists[0].length;
                while (--index >= 0)
                    checkCollision(sprite, unnamed.SpriteLists.lists[0][index]);
            }
            // Runs for every non-56 sprite, including one removed earlier this frame.
            map.updateAt(sprite);
        }
    }
}
