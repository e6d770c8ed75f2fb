package main;

import javax.microedition.lcdui.Canvas;

import unnamed.Geometry;
import unnamed.MathUtil;
import unnamed.Sprite;
import unnamed.Tickable;

public final class GameCanvas extends Canvas implements Tickable, Renderable, Runnable {

    public static int frameCount2;
    public static byte direction;
    public static byte level;
    public static short animSpeed;
    public static short fireDelay;
    public static short anchorX;
    private static int barValue;
    public static short anchorY;
    public static int[][] levelTable;
    private static final int angleLeftMin;
    private static final int angleLeftMax;
    private static final int angleFrontMin;
    private static final int angleBottom;
    private static final int angleLimitUpper;
    private static final int angleLimitLower;
    static short aggroRange;
    private static final int angle315;
    private static final int angle45;
    private static final int sin225;

    /**
     * Picks the nearest sprite in list 5 that does not have flags[1] set, within aggroRange, and
     * fires one projectile at it. Distances are compared squared, so no root is taken in the loop.
     * Because the aggroRange*aggroRange test is strict, a sprite at exactly that range is not
     * picked.
     */
    private final void findNearestTarget(Sprite sprite) {
        int lowestDist = Integer.MAX_VALUE;
        int i = unnamed.SpriteLists.lists[5].length;
        while (--i >= 0) {
            if (unnamed.SpriteLists.lists[5][i].flags[1]) continue;
            int dx = unnamed.SpriteLists.lists[5][i].x - sprite.x;
            // Both y values are shifted by 25, which cancels out, so dy is the plain vertical
            // difference.
            int dy = unnamed.SpriteLists.lists[5][i].y - 25 - (sprite.y - 25);
            int temp;
            if ((temp = dx * dx + dy * dy) >= aggroRange * aggroRange || lowestDist <= temp) continue;
            lowestDist = temp;
            sprite.target = unnamed.SpriteLists.lists[5][i];
        }
        // The target is only overwritten on a closer find, so a target left from an earlier call
        // still fires when nothing is in range. The method clears it before returning.
        if (sprite.target == null) return;
        // Each shot spends one unit from levelTable[1][9]; that counter is not checked before the
        // shot.
        levelTable[1][9]--;
        Sprite proj = spawnBurst(31, sprite.x, sprite.y, (byte)3);
        proj.target = sprite.target;
        proj.args = new int[5];
        proj.args[0] = sprite.x;
        proj.args[1] = sprite.y;
        proj.stats = new byte[1];
        int dx = sprite.target.x - sprite.x;
        int dy = sprite.target.y - sprite.y;
        int dist = dx * dx + dy * dy;
        // The direction components are dx and dy divided by the distance in MathUtil's fixed-point
        // form. args[0..1] hold the launch point and args[2..3] the direction.
        int sinAngle = MathUtil.scale(MathUtil.sqrt(dx), MathUtil.root(MathUtil.sqrt(dist)));
        int cosAngle = MathUtil.scale(MathUtil.sqrt(dy), MathUtil.root(MathUtil.sqrt(dist)));
        proj.args[2] = sinAngle;
        proj.args[3] = cosAngle;
        proj.stats[0] = 7;
        // stats[0] is a distance band from the squared distance, from 1 (under 500) up to 7 (50000
        // and over). For example dx = 100, dy = 50 gives 12500, which falls in band 4.
        if (dist < 50000 && dist >= 30000) {
            proj.stats[0] = 6;
        } else if (dist < 30000 && dist >= 15000) {
            proj.stats[0] = 5;
        } else if (dist < 15000 && dist >= 8000) {
            proj.stats[0] = 4;
        } else if (dist < 8000 && dist >= 4000) {
            proj.stats[0] = 3;
        } else if (dist < 4000 && dist >= 500) {
            proj.stats[0] = 2;
        } else if (dist < 500) {
            proj.stats[0] = 1;
        }
        sprite.target = null;
    }

    /**
     * Spawns one homing shot from a muzzle offset that depends on type, for types 16 to 23 only.
     * The angle is the base direction plus 45 degrees per type step.
     */
    private final void fireInDirections(Sprite sprite) {
        byte dir = sprite.stats[20];
        int adjx = -dirTable[dir][4];
        // adjy is the negation of adjx, so the base angle always lies on a diagonal taken from
        // column 4 of dirTable for stats[20].
        int adjy = -adjx;
        int dirAngle = Geometry.angleOf(adjx, adjy);
        switch (sprite.type) {
            case 16: {
                spawnHomingShot(sprite, 7, sprite.x - 13, sprite.y - 24, (byte)3, dirAngle + 315);
                break;
            }
            case 17: {
                spawnHomingShot(sprite, 7, sprite.x + 1, sprite.y - 16, (byte)3, dirAngle + 0);
                break;
            }
            case 18: {
                spawnHomingShot(sprite, 7, sprite.x + 15, sprite.y - 22, (byte)3, dirAngle + 45);
                break;
            }
            case 19: {
                spawnHomingShot(sprite, 7, sprite.x + 25, sprite.y - 28, (byte)3, dirAngle + 90);
                break;
            }
            case 20: {
                spawnHomingShot(sprite, 7, sprite.x + 17, sprite.y - 39, (byte)3, dirAngle + 135);
                break;
            }
            case 21: {
                spawnHomingShot(sprite, 7, sprite.x - 2, sprite.y - 48, (byte)3, dirAngle + 180);
                break;
            }
            case 22: {
                spawnHomingShot(sprite, 7, sprite.x - 18, sprite.y - 40, (byte)3, dirAngle + 225);
                break;
            }
            case 23: {
                spawnHomingShot(sprite, 7, sprite.x - 22, sprite.y - 28, (byte)3, dirAngle + 270);
            }
        }
    }

    /**
     * Picks one of eight facing animations from animData (which needs at least 8 entries) and sets
     * dir, but only for targets within 500 units. The bands are tested in order, so a value that
     * fits two of them takes the first. If no band matches, the facing is left unchanged. targy is
     * not read.
     */
    private static void turnTowardTarget(int targy, Sprite sprite, byte[] animData) {
        if (sprite.target == null) return;
        int dx = sprite.target.x - sprite.x;
        int dy = sprite.target.y - 25 - (sprite.y - 25);
        int dist;
        if ((dist = dx * dx + dy * dy) < 500 * 500) {
            int angleXFront = MathUtil.scale(MathUtil.sqrt(dx), MathUtil.root(MathUtil.sqrt(dist)));
            int angleYFront = MathUtil.scale(MathUtil.sqrt(dy), MathUtil.root(MathUtil.sqrt(dist)));
            if (angleXFront > angleLeftMin && angleXFront <= angleLeftMax) {
                if (dy >= 0) {
                    sprite.setAnimation(animData[0], 0);
                    sprite.dir = 3;
                    return;
                }
                sprite.setAnimation(animData[1], 0);
                sprite.dir = 2;
                return;
            }
            if (angleYFront >= angleLimitLower && angleYFront <= angleLimitUpper) {
                if (dx >= 0) {
                    sprite.setAnimation(animData[2], 0);
                    sprite.dir = 0;
                    return;
                }
                sprite.setAnimation(animData[3], 0);
                sprite.dir = 1;
                return;
            }
            // The diagonal bands set dir to 1 (negative x side) or 0 (positive x side) whatever
            // the sign of dy, so dir only keeps four values.
            if (angleXFront >= angleFrontMin && angleXFront <= angleLeftMin) {
                if (dy >= 0) {
                    sprite.setAnimation(animData[4], 0);
                    sprite.dir = 1;
                    return;
                }
                sprite.setAnimation(animData[5], 0);
                sprite.dir = 1;
                return;
            }
            if (angleXFront > angleLeftMax && angleXFront <= angleBottom) {
                if (dy >= 0) {
                    sprite.setAnimation(animData[6], 0);
                    sprite.dir = 0;
                    return;
                }
                sprite.setAnimation(animData[7], 0);
                sprite.dir = 0;
                return;
            }
        }
    }

    /**
     * A four-way form of turnTowardTarget using fixed animations 36 to 39. Unlike it, dy here uses
     * the raw y values. Angles outside both bands leave the sprite as it is.
     */
    private static void aimAtTarget(int targy, Sprite sprite) {
        if (sprite.target == null) return;
        int dx = sprite.target.x - sprite.x;
        int dy = sprite.target.y - sprite.y;
        int dist;
        if ((dist = dx * dx + dy * dy) < 500 * 500) {
            int angleXFront = MathUtil.scale(MathUtil.sqrt(dx), MathUtil.root(MathUtil.sqrt(dist)));
            int angleYFront = MathUtil.scale(MathUtil.sqrt(dy), MathUtil.root(MathUtil.sqrt(dist)));
            if (angleXFront > angle315 && angleXFront <= angle45) {
                if (dy >= 0) {
                    sprite.setAnimation(36, 0);
                    sprite.dir = 3;
                    return;
                }
                sprite.setAnimation(37, 0);
                sprite.dir = 2;
                return;
            }
            if (angleYFront >= sin225 && angleYFront <= 90) {
                if (dx >= 0) {
                    sprite.setAnimation(39, 0);
                    sprite.dir = 0;
                    return;
                }
                sprite.setAnimation(38, 0);
                sprite.dir = 1;
                return;
            }
        }
    }

    /**
     * Sweeps sprite1's box (stats[21..24] offsets from its position) against sprite2's box for one
     * step and clamps velX/velY so sprite1 stops flush instead of entering. Returns false at once
     * when sprite1 is not moving, so a still sprite never records a hit.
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
        left1 = sprite1.stats[21] + sprite1.x;
        right1 = sprite1.stats[22] + sprite1.x;
        top1 = sprite1.stats[23] + sprite1.y;
        bottom1 = sprite1.stats[24] + sprite1.y;
        right2 = (left2 = sprite2.x + sprite2.offsetLeft(1)) + sprite2.offsetRight(1);
        bottom2 = (top2 = sprite2.y + sprite2.offsetTop(1)) + sprite2.offsetBottom(1);
        // Horizontal contact is tested only when the vertical spans already overlap. With a box
        // from 10 to 20 moving right by 5 toward left2 = 22, velX is cut to 2; the contact is
        // reported only on the frame the gap is exactly 0.
        if (top1 < bottom2 && bottom1 > top2) {
            int overlap;
            if (sprite1.velX > 0 && right1 <= left2) {
                overlap = left2 - right1;
                sprite1.velX = overlap < sprite1.velX ? overlap : sprite1.velX;
                if (overlap == 0) {
                    // stats[4] records the side of contact: 4 for moving right, 3 for left, 2 for
                    // down, 1 for up. hits[0] keeps the sprite that was touched.
                    sprite1.stats[4] = 4;
                    sprite1.hits[0] = sprite2;
                    return true;
                }
            }
            if (sprite1.velX < 0 && left1 >= right2) {
                overlap = right2 - left1;
                sprite1.velX = overlap > sprite1.velX ? overlap : sprite1.velX;
                if (overlap == 0) {
                    sprite1.stats[4] = 3;
                    sprite1.hits[0] = sprite2;
                    return true;
                }
            }
        }
        // Vertical contact mirrors the horizontal case and is tested only when the horizontal
        // spans overlap. Since horizontal runs first, a contact in x wins over one in y within the
        // same call.
        if (right1 > left2 && left1 < right2) {
            int overlap;
            if (sprite1.velY > 0 && bottom1 <= top2) {
                overlap = top2 - bottom1;
                sprite1.velY = overlap < sprite1.velY ? overlap : sprite1.velY;
                if (overlap == 0) {
                    sprite1.stats[4] = 2;
                    sprite1.hits[0] = sprite2;
                    return true;
                }
            }
            if (sprite1.velY < 0 && top1 >= bottom2) {
                overlap = bottom2 - top1;
                sprite1.velY = overlap > sprite1.velY ? overlap : sprite1.velY;
                if (overlap == 0) {
                    sprite1.stats[4] = 1;
                    sprite1.hits[0] = sprite2;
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
            // but hits[0] and stats[4] are not set on this path.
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
     * Only when sprite1 sits exactly on the corner (both gaps 0) is its velocity replaced by one
     * axis along dir, at speed stats[1]. Dir 0 goes +x, 1 goes -x, 2 goes -y, 3 goes +y. The other
     * axis keeps its clamped value, and any dir outside 0..3 changes nothing.
     */
    private static void resolveBlockedMovement(int resolvedX, int resolvedY, Sprite sprite) {
        if (resolvedX == 0 && resolvedY == 0) {
            switch (sprite.dir) {
                case 0: {
                    sprite.velX = sprite.stats[1];
                    return;
                }
                case 1: {
                    sprite.velX = -sprite.stats[1];
                    return;
                }
                case 2: {
                    sprite.velY = -sprite.stats[1];
                    return;
                }
                case 3: {
                    sprite.velY = sprite.stats[1];
                    return;
                }
            }
        }
    }

    // On a straight contact, sprite1 is nudged sideways when it touches near an edge of sprite2.
    private final boolean checkCollisionWithSteer(Sprite sprite1, Sprite sprite2, int renderflag2, int renderflag3) {
        int left2;
        int left1;
        int top2;
        int top1;
        int right1;
        int bottom1;
        int right2;
        int bottom2;
        int temp;
        if (sprite1.velX == 0 && sprite1.velY == 0) {
            return false;
        }
        left1 = sprite1.stats[21] + sprite1.x;
        right1 = sprite1.stats[22] + sprite1.x;
        top1 = sprite1.stats[23] + sprite1.y;
        bottom1 = sprite1.stats[24] + sprite1.y;
        right2 = (left2 = sprite2.x + sprite2.offsetLeft(1)) + sprite2.offsetRight(1);
        bottom2 = (top2 = sprite2.y + sprite2.offsetTop(1)) + sprite2.offsetBottom(1);
        int sprite1CenterX = left1 + (right1 - left1 >> 1);
        int sprite1CenterY = top1 + (bottom1 - top1 >> 1);
        // Flush contact also nudges sprite1 perpendicular by 3 when its center lies in an edge
        // band of sprite2, so it slides around the corner instead of sticking. The band width is
        // the side length of sprite2 scaled by renderflag3 through MathUtil; renderflag2 is not
        // read.
        if (top1 < bottom2 && bottom1 > top2) {
            int overlap;
            if (sprite1.velX > 0 && right1 <= left2) {
                overlap = left2 - right1;
                sprite1.velX = overlap < sprite1.velX ? overlap : sprite1.velX;
                if (overlap == 0) {
                    sprite1.stats[4] = 4;
                    temp = MathUtil.scale(MathUtil.sqrt(bottom2 - top2), MathUtil.sqrt(renderflag3));
                    // When the center is inside both bands, which can happen for a short side or a
                    // wide band, the second test runs later and overrides the first, so the nudge
                    // is +3.
                    if (MathUtil.sqrt(sprite1CenterY) < MathUtil.sqrt(top2) + temp) {
                        sprite1.velY = -3;
                    }
                    if (MathUtil.sqrt(sprite1CenterY) > MathUtil.sqrt(bottom2) - temp) {
                        sprite1.velY = 3;
                    }
                    return true;
                }
            }
            if (sprite1.velX < 0 && left1 >= right2) {
                overlap = right2 - left1;
                sprite1.velX = overlap > sprite1.velX ? overlap : sprite1.velX;
                if (overlap == 0) {
                    sprite1.stats[4] = 3;
                    temp = MathUtil.scale(MathUtil.sqrt(bottom2 - top2), MathUtil.sqrt(renderflag3));
                    if (MathUtil.sqrt(sprite1CenterY) < MathUtil.sqrt(top2) + temp) {
                        sprite1.velY = -3;
                    }
                    if (MathUtil.sqrt(sprite1CenterY) > MathUtil.sqrt(bottom2) - temp) {
                        sprite1.velY = 3;
                    }
                    return true;
                }
            }
        }
        if (right1 > left2 && left1 < right2) {
            int overlap;
            if (sprite1.velY > 0 && bottom1 <= top2) {
                overlap = top2 - bottom1;
                sprite1.velY = overlap < sprite1.velY ? overlap : sprite1.velY;
                if (overlap == 0) {
                    sprite1.stats[4] = 2;
                    temp = MathUtil.scale(MathUtil.sqrt(right2 - left2), MathUtil.sqrt(renderflag3));
                    if (MathUtil.sqrt(sprite1CenterX) < MathUtil.sqrt(left2) + temp) {
                        sprite1.velX = -3;
                    }
                    if (MathUtil.sqrt(sprite1CenterX) > MathUtil.sqrt(right2) - temp) {
                        sprite1.velX = 3;
                    }
                    return true;
                }
            }
            if (sprite1.velY < 0 && top1 >= bottom2) {
                overlap = bottom2 - top1;
                sprite1.velY = overlap > sprite1.velY ? overlap : sprite1.velY;
                if (overlap == 0) {
                    sprite1.stats[4] = 1;
                    temp = MathUtil.scale(MathUtil.sqrt(right2 - left2), MathUtil.sqrt(renderflag3));
                    if (MathUtil.sqrt(sprite1CenterX) < MathUtil.sqrt(left2) + temp) {
                        sprite1.velX = -3;
                    }
                    if (MathUtil.sqrt(sprite1CenterX) > MathUtil.sqrt(right2) - temp) {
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
     * Same as resolveBlockedMovement; it is only called from the steering collision path.
     */
    private static void resolveBlockedMovementAlt(int resolvedX, int resolvedY, Sprite sprite) {
        if (resolvedX == 0 && resolvedY == 0) {
            switch (sprite.dir) {
                case 0: {
                    sprite.velX = sprite.stats[1];
                    return;
                }
                case 1: {
                    sprite.velX = -sprite.stats[1];
                    return;
                }
                case 2: {
                    sprite.velY = -sprite.stats[1];
                    return;
                }
                case 3: {
                    sprite.velY = sprite.stats[1];
                    return;
                }
            }
        }
    }

    /**
     * Returns false only for types 11, 3, 19 and 27.
     */
    private static boolean isNotBlockedType(Sprite mob) {
        if (mob.type == 11 || mob.type == 3 || mob.type == 19 || mob.type == 27) {
            return false;
        }
        return true;
    }

    /**
     * Sets the animation for the sprite's type group. Types with no case keep their current
     * animation.
     */
    private static void setFrameForType(Sprite sprite) {
        switch (sprite.type) {
            case 4:
            case 5:
            case 6:
            case 7:
            case 21:
            case 37: {
                sprite.setAnimation(26, 0);
                break;
            }
            case 22: {
                sprite.setAnimation(26, 0);
                break;
            }
            case 16: {
                sprite.setAnimation(24, 0);
                break;
            }
            case 8:
            case 9:
            case 10:
            case 11:
            case 23:
            case 38: {
                sprite.setAnimation(24, 0);
                break;
            }
            case 17: {
                sprite.setAnimation(24, 0);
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
                sprite.setAnimation(24, 0);
                break;
            }
            case 12:
            case 13:
            case 14:
            case 15:
            case 19:
            case 39: {
                sprite.setAnimation(25, 0);
                break;
            }
            case 18: {
                sprite.setAnimation(25, 0);
                break;
            }
            case 20: {
                sprite.setAnimation(27, 0);
                break;
            }
        }
    }

    /**
     * Column 0 of dirTable gives the direction index for the direction stored in stats[20]. It
     * needs a valid row index.
     */
    private static byte getDirectionIndex(Sprite sprite) {
        byte n = sprite.stats[20];
        return (byte)dirTable[n][0];
    }
}
