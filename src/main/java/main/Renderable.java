/*
 * Scene calls from Controller: initState on state changes, update on unpaused frames, render on
 * paint.
 */
package main;

import javax.microedition.lcdui.Graphics;

public interface Renderable {
    void initState();
    void update();
    void render(Graphics g);
}
