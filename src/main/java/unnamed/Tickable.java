/*
 * Constants only: a 240-pixel screen width and a 240x320 box at the origin.
 */
package unnamed;
public interface Tickable {
    int SCREEN_WIDTH = 240;
    int boxX = 0, boxY = 0, boxWidth = 240, boxHeight = 320;
}
