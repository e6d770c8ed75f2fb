package unnamed;
/** The game's ten sprite lists, each an exact-length array without nulls. */
public final class SpriteLists {
    public static Sprite[][] lists;

    public SpriteLists() {
        // lists is static, so a new instance drops every sprite already added.
        lists = new Sprite[10][];
        for (int i = 0; i < lists.length; i++) {
            lists[i] = new Sprite[0];
        }
    }

    /**
     * The grown list is a new array, so a loop over the old array is not disturbed.
     */
    public static void add(int list, Sprite s) {
        Sprite[] old = lists[list];
        Sprite[] grown = new Sprite[old.length + 1];
        System.arraycopy(old, 0, grown, 0, old.length);
        grown[old.length] = s;
        lists[list] = grown;
    }

    // Removes s from the list holding it; the sprites after it move down one place.
    public void remove(Sprite s) {
        // Only the first occurrence goes; a sprite in no list leaves everything unchanged.
        for (int l = 0; l < lists.length; l++) {
            Sprite[] old = lists[l];
            for (int i = 0; i < old.length; i++) {
                if (old[i] == s) {
                    Sprite[] shrunk = new Sprite[old.length - 1];
                    System.arraycopy(old, 0, shrunk, 0, i);
                    System.arraycopy(old, i + 1, shrunk, i, shrunk.length - i);
                    lists[l] = shrunk;
                    return;
                }
            }
        }
    }

    /** a's box 1 grown by ga on each side overlaps b's box 1 grown by gb. */
    public static boolean collides(Sprite a, int ga, Sprite b, int gb) {
        int ax = a.posX + a.boxX(1) - ga, ay = a.posY + a.boxY(1) - ga;
        int bx = b.posX + b.boxX(1) - gb, by = b.posY + b.boxY(1) - gb;
        // The comparisons are strict, so touching edges don't collide: a at x 0, width 10, and b
        // at x 10 give 10 < 10, false.
        return ax < bx + b.boxWidth(1) + 2 * gb && bx < ax + a.boxWidth(1) + 2 * ga
                && ay < by + b.boxHeight(1) + 2 * gb && by < ay + a.boxHeight(1) + 2 * ga;
    }
}
