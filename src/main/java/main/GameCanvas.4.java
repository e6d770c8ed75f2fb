package main;

import javax.microedition.lcdui.Canvas;

import unnamed.Collision;
import unnamed.Geometry;
import unnamed.MathUtil;
import unnamed.Sprite;
import unnamed.SpriteLists;
import unnamed.Tickable;

public final class GameCanvas extends Canvas implements Tickable, Renderable, Runnable {
    public static Sprite player;
    public static int frameCount2;
    public static short cameraY2;
    static byte difficulty;
    public static byte direction;
    public static byte level;
    public static short animSpeed;
    public static short fireDelay;
    public static short coins;
    public static byte attackPower;
    static byte aimOffset;

    /**
     * Damages everything of the selected kinds within range of the source.
     * Bit 1 of targets hits the player, bit 2 hits the other sprites.
     */
    private static void applyAreaDamage(Sprite source, int damage, int range, byte targets) {
        // Bit 1 hits the player only while flags[0] is clear and the player is within range of the
        // source. The player is pushed and damaged here but not given the 0..3 facing hit
        // animation unless type is 0.
        if (Geometry.hasFlag(targets, 1) && !GameCanvas.player.flags[0] && SpriteLists.inRange(source, range, GameCanvas.player, 4)) {
            int fixedDamage = MathUtil.toFixed(damage);
            Sprite hero = GameCanvas.player;
            int dx = hero.x - source.x;
            int dy = hero.y - source.y;
            // If the player stands exactly on the source, distanceSquared is 0 and the unit vector
            // divides by a zero square root; callers keep that in mind.
            int distanceSquared = dx * dx + dy * dy;
            // unit vector pointing away from the source, in fixed point
            int dirX = MathUtil.divFixed(MathUtil.toFixed(dx), MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
            int dirY = MathUtil.divFixed(MathUtil.toFixed(dy), MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
            hero.intVars[0] = dirX;
            hero.intVars[1] = dirY;
            // The knockback grows with damage: a damage of 10 along (0.6, 0.8) gives a push of (6,
            // 8) before scaling.
            int pushX = MathUtil.mulFixed(fixedDamage, dirX);
            int pushY = MathUtil.mulFixed(fixedDamage, dirY);
            // Knockback speed is the push divided by aimOffset, so aimOffset must not be zero
            // here. With aimOffset 2 the push (6, 8) becomes a speed of (3, 4).
            int divisor = MathUtil.toFixed(aimOffset);
            int speedX = MathUtil.divFixed(pushX, divisor);
            int speedY = MathUtil.divFixed(pushY, divisor);
            // The speeds are narrowed to bytes, so they must stay within -128..127 or they wrap
            // around.
            hero.byteVars[18] = (byte) MathUtil.fromFixed(speedX);
            hero.byteVars[19] = (byte) MathUtil.fromFixed(speedY);
            // byteVars[17] restarts at zero and intVars[2] is set to 1000 together with the new
            // knockback speed; both are written on every hit.
            hero.byteVars[17] = 0;
            hero.intVars[2] = 1000;
            if (hero.type == 0) {
                switch (hero.facing) {
                    case 0:
                        hero.setAnimation(42, 0);
                        break;
                    case 1:
                        hero.setAnimation(43, 0);
                        break;
                    case 2:
                        hero.setAnimation(41, 0);
                        break;
                    case 3:
                        hero.setAnimation(40, 0);
                        break;
                    default:
                        break;
                }
            }
            // Damage is taken off shortVars[1] after the knockback is set. The value is the
            // integer part of the fixed-point damage, which equals damage itself.
            hero.shortVars[1] -= MathUtil.fromFixed(fixedDamage);
        }
        // Bit 2 covers the sprites in list 5 and the types 58 and 63 in list 7. The source itself
        // is always skipped, so a sprite never damages itself.
        if (Geometry.hasFlag(targets, 2)) {
            int index = SpriteLists.lists[5].length;
            // The list is walked from the last index down to 0. An empty list skips the loop.
            while (--index >= 0) {
                Sprite other;
                if ((other = SpriteLists.lists[5][index]) != source && SpriteLists.inRange(source, range, other, 4)) {
                    int fixedDamage = MathUtil.toFixed(damage);
                    int dx = other.x - source.x;
                    int dy = other.y - source.y;
                    int distanceSquared = dx * dx + dy * dy;
                    // Only types 4, 5, 6 and 30 get knockback and a hit animation. Type 42 only
                    // loses health, type 56 uses its own cooldown, and every other type in range
                    // is left alone.
                    switch (other.type) {
                        case 4:
                        case 5:
                        case 6:
                        case 30:
                            {
                                // This is the same knockback as for the player, and it has the
                                // same zero-distance and zero-aimOffset conditions.
                                int dirX = MathUtil.divFixed(MathUtil.toFixed(dx), MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                                int dirY = MathUtil.divFixed(MathUtil.toFixed(dy), MathUtil.sqrtFixed(MathUtil.toFixed(distanceSquared)));
                                other.intVars[0] = dirX;
                                other.intVars[1] = dirY;
                                int pushX = MathUtil.mulFixed(fixedDamage, dirX);
                                int pushY = MathUtil.mulFixed(fixedDamage, dirY);
                                int divisor = MathUtil.toFixed(aimOffset);
                                int speedX = MathUtil.divFixed(pushX, divisor);
                                int speedY = MathUtil.divFixed(pushY, divisor);
                                other.byteVars[18] = (byte) MathUtil.fromFixed(speedX);
                                other.byteVars[19] = (byte) MathUtil.fromFixed(speedY);
                                other.byteVars[17] = 0;
                                other.intVars[2] = 1000;
                                // the hit animation follows the player's facing
                                switch (GameCanvas.player.facing) {
                                    case 0:
                                        other.setAnimation(30, 0);
                                        break;
                                    case 1:
                                        other.setAnimation(28, 0);
                                        break;
                                    case 2:
                                        other.setAnimation(29, 0);
                                        break;
                                    case 3:
                                        other.setAnimation(31, 0);
                                        break;
                                    default:
                                        break;
                                }
                                other.shortVars[1] -= MathUtil.fromFixed(fixedDamage);
                                continue;
                            }
                        case 42:
                            // Type 42 takes the raw damage with no knockback and no fixed-point
                            // round trip.
                            other.shortVars[1] -= damage;
                            continue;
                        case 56:
                            // Type 56 is hit only while byteVars[1] is 0 or below. The hit then
                            // sets byteVars[1] to the current direction, so the blow counts once
                            // until that value drops back to 0 or below.
                            if (other.byteVars[1] <= 0) {
                                // This reduces shortVars[0], not shortVars[1] as the other types
                                // use.
                                other.shortVars[0] -= MathUtil.fromFixed(fixedDamage);
                                other.byteVars[1] = direction;
                            }
                            continue;
                        default:
                            continue;
                    }
                }
            }
            // Types 58 and 63 in list 7 lose damage from byteVars[0]. The range test runs only for
            // those types.
            int index1 = SpriteLists.lists[7].length;
            while (--index1 >= 0) {
                Sprite other = SpriteLists.lists[7][index1];
                if (source != other) {
                    switch (other.type) {
                        case 58:
                        case 63:
                            if (SpriteLists.inRange(source, range, other, 4)) {
                                // The subtraction is done on a byte, so a large damage value wraps
                                // the result.
                                other.byteVars[0] -= damage;
                            }
                            continue;
                        default:
                            continue;
                    }
                }
            }
        }
    }

    /** Sets the starting health of a sprite from its type and current animation. */
    private static void resetHealth(Sprite sprite) {
        // Only types 0, 4, 5 and 6 are handled; every other type keeps its current shortVars[0].
        switch (sprite.type) {
            case 0:
                // For type 0, animations 2/10/18/26 and 32..35 start at lower health than the
                // default of 100.
                switch (sprite.animation) {
                    case 2:
                    case 10:
                    case 18:
                    case 26:
                        sprite.shortVars[0] = 60;
                        return;
                    case 32:
                    case 33:
                    case 34:
                    case 35:
                        sprite.shortVars[0] = 50;
                        return;
                    default:
                        sprite.shortVars[0] = 100;
                        return;
                }
            case 4:
            case 5:
            case 6:
                switch (sprite.animation) {
                    case 3:
                    case 7:
                    case 11:
                    case 15:
                        sprite.shortVars[0] = 50;
                        return;
                    default:
                        sprite.shortVars[0] = 100;
                        return;
                }
            default:
                break;
        }
    }

    /** Puts a sprite back into its idle animation and clears its movement state. */
    private static void resetState(Sprite sprite) {
        // The idle animation comes from the facing. Facing 0..3 picks 12, 8, 4 or 0; any other
        // facing keeps the current animation.
        switch (sprite.facing) {
            case 0:
                sprite.setAnimation(12, 0);
                break;
            case 1:
                sprite.setAnimation(8, 0);
                break;
            case 2:
                sprite.setAnimation(4, 0);
                break;
            case 3:
                sprite.setAnimation(0, 0);
                break;
            default:
                break;
        }
        // Each array is null-checked on its own, so this works on sprites that carry only some of
        // the state arrays.
        if (sprite.flags != null) {
            // Only flags 0..4 are cleared. Higher flags, such as the alert flag 7 that trackPlayer
            // sets, survive the reset.
            sprite.flags[2] = false;
            sprite.flags[1] = false;
            sprite.flags[0] = false;
            sprite.flags[3] = false;
            sprite.flags[4] = false;
        }
        if (sprite.byteVars != null) {
            // Only these byte slots are cleared. Knockback speeds 17..19 and the bounds 21..24 are
            // kept.
            sprite.byteVars[26] = 0;
            sprite.byteVars[15] = 0;
            sprite.byteVars[2] = 0;
            sprite.byteVars[10] = 0;
            sprite.byteVars[4] = 0;
            sprite.byteVars[14] = 0;
            sprite.byteVars[6] = 0;
            sprite.byteVars[7] = 0;
            sprite.byteVars[11] = 0;
            sprite.byteVars[13] = 0;
            sprite.byteVars[9] = 0;
            sprite.byteVars[0] = 0;
        }
        if (sprite.shortVars != null) {
            // Clearing shortVars[2] and [3] drops any detour point that chooseDetourPoint stored.
            sprite.shortVars[2] = 0;
            sprite.shortVars[3] = 0;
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
    private void trackPlayer(Sprite guard, int radius) {
        // While the player has flags[1] set, guards stop tracking, reset to idle and lose their
        // lock in byteVars[8].
        if (GameCanvas.player.flags[1]) {
            resetState(guard);
            guard.byteVars[8] = 0;
            return;
        }
        Sprite hero = GameCanvas.player;
        int dx = hero.x - guard.x;
        // Both y values are shifted by 25, so the shift cancels out and dy is simply the
        // difference in y. The form matches the target.y - 25 aim point used elsewhere.
        int dy = hero.y - 25 - (guard.y - 25);
        int distanceSquared;
        // This is a strict squared comparison. A player at exactly radius distance counts as out
        // of range.
        if ((distanceSquared = dx * dx + dy * dy) < radius * radius) {
            // flags[7] makes the alert effect spawn only once per guard, because resetState never
            // clears that flag.
            if (!guard.flags[7]) {
                guard.flags[7] = true;
                spawnEffect(64, guard.x, guard.y - guard.boxHeight(1), (byte) 4);
            }
            // The lock is taken only when byteVars[8] is fully zero, and it sets bit 1 together
            // with the target.
            if (guard.byteVars[8] == 0) {
                guard.target = GameCanvas.player;
                guard.byteVars[8] |= 1;
            }
            if ((guard.byteVars[8] & 1) != 0) {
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
                    left = (wall = SpriteLists.lists[0][index]).boxLeft(2);
                    top = wall.boxTop(2);
                    width = wall.boxWidth(2);
                    height = wall.boxHeight(2);
                } while (!Collision.containsPoint(guard.x, guard.y, left + wall.x, top + wall.y, width, height));
                // Idle animations 0/4/8/12 switch to the matching wall animation 3/7/11/15 and set
                // facing to 3/2/1/0. Any other animation only sets flags[4].
                switch (guard.animation) {
                    case 0:
                        guard.setAnimation(3, 0);
                        guard.facing = 3;
                        break;
                    case 4:
                        guard.setAnimation(7, 0);
                        guard.facing = 2;
                        break;
                    case 8:
                        guard.setAnimation(11, 0);
                        guard.facing = 1;
                        break;
                    case 12:
                        guard.setAnimation(15, 0);
                        guard.facing = 0;
                        break;
                    default:
                        break;
                }
                guard.flags[4] = true;
            }
        } else if ((guard.byteVars[8] & 1) != 0) {
            // On losing the player, the target is dropped only in the idle or wall animations. The
            // lock bits are cleared in every case.
            switch (guard.animation) {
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
            guard.byteVars[8] = 0;
        }
    }

    /** Moves a sprite along the obstacle it is blocked by until it has passed its edge. */
    private static void steerAlongObstacle(Sprite sprite, int moveX, int moveY, byte mode) {
        // Modes 1, 2 and 5..8 handle horizontal sliding. Modes 3..8 handle vertical sliding, so
        // modes 5..8 run both passes.
        if (mode == 1 || mode == 2 || mode == 6 || mode == 5 || mode == 7 || mode == 8) {
            // byteVars[4] values 1 and 2 need linked[0] to be the blocking obstacle, which is read
            // here without a null check.
            switch (sprite.byteVars[4]) {
                case 1:
                case 2:
                    {
                        Sprite obstacle;
                        int left;
                        int right = (left = (obstacle = sprite.linked[0]).x + obstacle.boxLeft(1)) + obstacle.boxWidth(1);
                        // The slide direction in byteVars[13] is chosen once and then kept until
                        // the edge is passed. 1 means toward right/bottom and 2 means toward
                        // left/top.
                        if (moveX > 0 && sprite.byteVars[13] == 0) {
                            sprite.byteVars[13] = 1;
                        }
                        if (moveX < 0 && sprite.byteVars[13] == 0) {
                            sprite.byteVars[13] = 2;
                        }
                        if (moveX == 0 && sprite.byteVars[13] == 0) {
                            // With no input, the sprite slides toward the nearer edge. For
                            // example, x=30 between left=20 and right=100 gives 10 < 70, so it
                            // goes left.
                            if (sprite.x - left < right - sprite.x) {
                                sprite.byteVars[13] = 2;
                            } else {
                                sprite.byteVars[13] = 1;
                            }
                        }
                        switch (sprite.byteVars[13]) {
                            case 1:
                                sprite.byteVars[6] = 1;
                                sprite.byteVars[7] = 0;
                                // Leaving happens once x plus the offset in byteVars[21] passes
                                // the right edge. Then the link, the contact side and the
                                // direction are all cleared together.
                                if (sprite.x + sprite.byteVars[21] > right) {
                                    sprite.linked[0] = null;
                                    sprite.byteVars[4] = 0;
                                    sprite.byteVars[13] = 0;
                                }
                                break;
                            case 2:
                                sprite.byteVars[6] = -1;
                                sprite.byteVars[7] = 0;
                                // The left exit uses byteVars[22] as its offset, and it is
                                // compared against the left edge.
                                if (sprite.x + sprite.byteVars[22] < left) {
                                    sprite.linked[0] = null;
                                    sprite.byteVars[4] = 0;
                                    sprite.byteVars[13] = 0;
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
            switch (sprite.byteVars[4]) {
                case 3:
                case 4:
                    {
                        Sprite obstacle;
                        int top;
                        int bottom = (top = (obstacle = sprite.linked[0]).y + obstacle.boxTop(1)) + obstacle.boxHeight(1);
                        if (moveY > 0 && sprite.byteVars[13] == 0) {
                            sprite.byteVars[13] = 1;
                        }
                        if (moveY < 0 && sprite.byteVars[13] == 0) {
                            sprite.byteVars[13] = 2;
                        }
                        if (moveY == 0 && sprite.byteVars[13] == 0) {
                            if (sprite.y - top < bottom - sprite.y) {
                                sprite.byteVars[13] = 2;
                            } else {
                                sprite.byteVars[13] = 1;
                            }
                        }
                        switch (sprite.byteVars[13]) {
                            // In the vertical pass a direction of 0 returns early. It is
                            // unreachable after the choice above unless moveY is 0 and the choice
                            // gives 0.
                            case 0:
                                return;
                            case 1:
                                sprite.byteVars[6] = 0;
                                sprite.byteVars[7] = 1;
                                if (sprite.y + sprite.byteVars[23] > bottom) {
                                    sprite.linked[0] = null;
                                    sprite.byteVars[4] = 0;
                                    sprite.byteVars[13] = 0;
                                    return;
                                }
                                break;
                            case 2:
                                sprite.byteVars[6] = 0;
                                sprite.byteVars[7] = -1;
                                if (sprite.y + sprite.byteVars[24] < top) {
                                    sprite.linked[0] = null;
                                    sprite.byteVars[4] = 0;
                                    sprite.byteVars[13] = 0;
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
     * and stores that point in shortVars[2] and shortVars[3].
     */
    private static void chooseDetourPoint(Sprite sprite, Sprite obstacle, int left, int top, int width, int height, Sprite target, int reserved) {
        // Types 46 and 1 aim 10 pixels beyond the point picked, 20 in total from the obstacle
        // edge. Type 17 aims only 10 pixels away.
        if (obstacle.type == 46) {
            switch (obstacle.animation) {
                case 0:
                case 3:
                    {
                        // The distance is measured from the target's aim point (y minus 25) to a
                        // point 10 pixels above and 10 below the obstacle centre.
                        int centerX = left + width / 2;
                        int above = top - 10;
                        int dxAbove = target.x - centerX;
                        int dyAbove = target.y - 25 - above;
                        int distanceAbove = dxAbove * dxAbove + dyAbove * dyAbove;
                        int below = top + height + 10;
                        int dxBelow = target.x - centerX;
                        int dyBelow = target.y - 25 - below;
                        // If the target is closer to the top point, the detour goes below the
                        // obstacle, and the other way round. With top=100 and height=20 the point
                        // is y=140 or y=80.
                        if (distanceAbove < dxBelow * dxBelow + dyBelow * dyBelow) {
                            sprite.shortVars[2] = (short) centerX;
                            sprite.shortVars[3] = (short) (below + 10);
                            break;
                        }
                        sprite.shortVars[2] = (short) centerX;
                        sprite.shortVars[3] = (short) (above + 10);
                        break;
                    }
                case 1:
                case 2:
                    {
                        // For the horizontal orientations the same rule applies on the left and
                        // right sides. Left=50 and width=30 give x=90 or x=40.
                        int leftSide = left - 10;
                        int centerY = top + height / 2;
                        int dxLeft = target.x - leftSide;
                        int dyLeft = target.y - 25 - centerY;
                        int distanceLeft = dxLeft * dxLeft + dyLeft * dyLeft;
                        int rightSide = left + width + 10;
                        int dxRight = target.x - rightSide;
                        int dyRight = target.y - 25 - centerY;
                        // Because this rule is not symmetric, the sprite detours on the side away
                        // from whichever probe point is nearer the target.
                        if (distanceLeft < dxRight * dxRight + dyRight * dyRight) {
                            sprite.shortVars[2] = (short) rightSide;
                            sprite.shortVars[3] = (short) centerY;
                            break;
                        }
                        sprite.shortVars[2] = (short) leftSide;
                        sprite.shortVars[3] = (short) centerY;
                        break;
                    }
                default:
                    break;
            }
        }
        if (obstacle.type == 1) {
            switch (obstacle.animation) {
                case 0:
                    {
                        int centerX = left + width / 2;
                        int above = top - 10;
                        int dxAbove = target.x - centerX;
                        int dyAbove = target.y - 25 - above;
                        int distanceAbove = dxAbove * dxAbove + dyAbove * dyAbove;
                        int below = top + height + 10;
                        int dxBelow = target.x - centerX;
                        int dyBelow = target.y - 25 - below;
                        if (distanceAbove < dxBelow * dxBelow + dyBelow * dyBelow) {
                            sprite.shortVars[2] = (short) centerX;
                            sprite.shortVars[3] = (short) (below + 10);
                            break;
                        }
                        sprite.shortVars[2] = (short) centerX;
                        sprite.shortVars[3] = (short) (above + 10);
                        break;
                    }
                case 1:
                    {
                        int leftSide = left - 10;
                        int centerY = top + height / 2;
                        int dxLeft = target.x - leftSide;
                        int dyLeft = target.y - 25 - centerY;
                        int distanceLeft = dxLeft * dxLeft + dyLeft * dyLeft;
                        int rightSide = left + width + 10;
                        int dxRight = target.x - rightSide;
                        int dyRight = target.y - 25 - centerY;
                        if (distanceLeft < dxRight * dxRight + dyRight * dyRight) {
                            sprite.shortVars[2] = (short) rightSide;
                            sprite.shortVars[3] = (short) centerY;
                            break;
                        }
                        sprite.shortVars[2] = (short) leftSide;
                        sprite.shortVars[3] = (short) centerY;
                        break;
                    }
                default:
                    break;
            }
        }
        if (obstacle.type == 17) {
            switch (obstacle.animation) {
                case 0:
                    {
                        int centerX = left + width / 2;
                        int above = top - 10;
                        int dxAbove = target.x - centerX;
                        int dyAbove = target.y - 25 - above;
                        int distanceAbove = dxAbove * dxAbove + dyAbove * dyAbove;
                        int below = top + height + 10;
                        int dxBelow = target.x - centerX;
                        int dyBelow = target.y - 25 - below;
                        // Type 17 returns here while the other types break; the result is the
                        // same, since this is the last check.
                        if (distanceAbove < dxBelow * dxBelow + dyBelow * dyBelow) {
                            sprite.shortVars[2] = (short) centerX;
                            sprite.shortVars[3] = (short) below;
                            return;
                        }
                        sprite.shortVars[2] = (short) centerX;
                        sprite.shortVars[3] = (short) above;
                        break;
                    }
                default:
                    break;
            }
        }
    }

    private void tickAndCountDown(Sprite sprite) {
        updateSprite(sprite);
        // shortVars[4] counts down once per update call, with no lower bound, so it can go
        // negative.
        sprite.shortVars[4]--;
    }

    /** Resolves overlaps with obstacles and switches between walking and wall animations. */
    private void checkObstacles(Sprite sprite) {
        // Obstacles are checked only while byteVars[2] is 0. resetState clears byteVars[2].
        if (sprite.byteVars[2] == 0) {
            int index = SpriteLists.lists[1].length;
            while (--index >= 0) {
                Sprite obstacle;
                switch ((obstacle = SpriteLists.lists[1][index]).type) {
                    case 19:
                    case 44:
                    case 52:
                    case 53:
                    case 54:
                        {
                            int left = obstacle.boxLeft(1);
                            int top = obstacle.boxTop(1);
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
            int index1 = SpriteLists.lists[3].length;
            while (--index1 >= 0) {
                Sprite obstacle;
                switch ((obstacle = SpriteLists.lists[3][index1]).type) {
                    case 67:
                        {
                            int left = obstacle.boxLeft(1);
                            int top = obstacle.boxTop(1);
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
            int index2 = SpriteLists.lists[7].length;
            while (--index2 >= 0) {
                Sprite obstacle;
                switch ((obstacle = SpriteLists.lists[7][index2]).type) {
                    case 58:
                    case 63:
                        {
                            int left = obstacle.boxLeft(1);
                            int top = obstacle.boxTop(1);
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
            int index3 = SpriteLists.lists[0].length;
            while (--index3 >= 0) {
                Sprite wall;
                int left = (wall = SpriteLists.lists[0][index3]).boxLeft(2);
                int top = wall.boxTop(2);
                int width = wall.boxWidth(2);
                int height = wall.boxHeight(2);
                // Walking animations 0/1, 8/9, 16/17 and 24/25 switch to wall animations 2, 10, 18
                // and 26 and set facing 3, 2, 0 and 1.
                if (Collision.containsPoint(sprite.x, sprite.y, left + wall.x, top + wall.y, width, height)) {
                    switch (sprite.animation) {
                        case 0:
                        case 1:
                            sprite.setAnimation(2, 0);
                            sprite.facing = 3;
                            break;
                        case 8:
                        case 9:
                            sprite.setAnimation(10, 0);
                            sprite.facing = 2;
                            break;
                        case 16:
                        case 17:
                            sprite.setAnimation(18, 0);
                            sprite.facing = 0;
                            break;
                        case 24:
                        case 25:
                            sprite.setAnimation(26, 0);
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
                switch (sprite.animation) {
                    case 2:
                    case 32:
                        sprite.setAnimation(1, 0);
                        sprite.facing = 3;
                        return;
                    case 10:
                    case 33:
                        sprite.setAnimation(9, 0);
                        sprite.facing = 2;
                        return;
                    case 18:
                    case 34:
                        sprite.setAnimation(17, 0);
                        sprite.facing = 0;
                        return;
                    case 26:
                    case 35:
                        sprite.setAnimation(25, 0);
                        sprite.facing = 1;
                        return;
                    default:
                        return;
                }
            }
        }
    }
}
