package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import main.Controller;
import main.GameCanvas;
/**
 * A sprite of one kind: posX/posY is its feet (bottom centre) in the world. The kind's
 * definition gives its actions (per frame an image index and the image's top-left offset from
 * posX/posY) and its boxes (1 body, 2 wall contact; x, y relative to posX/posY).
 */
public final class Sprite {
    public int typeId, action, frame, posX, posY, velX, velY, facing, mode;
    public boolean mirrored, visible = true, altState, hold, armed;
    public Sprite target;
    public Sprite[] linked;
    public byte[] byteData;
    public short[] shortData;
    public int[] intData;
    public boolean[] flagData;
    // By kind: actionTable[kind][action] = image, dx, dy per frame; boxTable[kind] = x, y, w, h of boxes 1, 2.
    private static short[][][] actionTable = new short[73][][];
    private static short[][] boxTable = new short[73][];

    // The layer is where the caller puts the sprite; create adds it to no list.
    public Sprite(int typeId, int x, int y, byte layer) {
        this.typeId = typeId;
        posX = x;
        posY = y;
    }

    public static Sprite create(int typeId, int x, int y, byte layer) {
        return new Sprite(typeId, x, y, layer);
    }

    /** Reads a definition: u8 actions, per action u8 frames, per frame s16 image, dx, dy; u8 boxes, per box s16 x, y, w, h. */
    public static void loadDefinition(String path, int typeId) {
        DataInputStream in = new DataInputStream(GameCanvas.loadResource(null, path));
        try {
            short[][] actions = new short[in.readUnsignedByte()][];
            for (int a = 0; a < actions.length; a++) {
                // Three shorts per frame (image, dx, dy), so the frame count is length / 3
                // everywhere below.
                actions[a] = new short[3 * in.readUnsignedByte()];
                for (int i = 0; i < actions[a].length; i++) {
                    actions[a][i] = in.readShort();
                }
            }
            short[] boxes = new short[4 * in.readUnsignedByte()];
            for (int i = 0; i < boxes.length; i++) {
                boxes[i] = in.readShort();
            }
            in.close();
            // The tables change only after the whole file has been read.
            actionTable[typeId] = actions;
            boxTable[typeId] = boxes;
        } catch (IOException e) {
            // Only the IOException's text reaches the caller, as an unchecked exception.
            throw new RuntimeException(e.toString());
        }
    }

    // The frames of the current action; an action the kind lacks shows action 0.
    private short[] frames() {
        short[][] actions = actionTable[typeId];
        // An action at or past the kind's count falls back to action 0.
        return actions[action < actions.length ? action : 0];
    }

    public void setAction(int action, int frame) {
        this.action = action;
        this.frame = frame;
    }

    // Nothing reads the size the spawn code gives (10,0 or 20,35); the definition's boxes rule.
    public void setSize(int a, int b) {
    }

    public void advance() {
        // Wraps after the last frame: with 4 frames, frame 3 goes to 0.
        frame = (frame + 1) % (frames().length / 3);
    }

    /**
     * Stops on the last frame and answers true there on every later call.
     */
    public boolean animateOnce() {
        if (frame + 1 < frames().length / 3) {
            frame++;
            return false;
        }
        return true;
    }

    public void paint(Graphics g) {
        Image[] images = Controller.images[typeId];
        // A kind with no images loaded draws nothing.
        if (!visible || images == null) {
            return;
        }
        short[] f = frames();
        // The modulo keeps a frame number left from a longer action within this action's frames.
        int i = frame % (f.length / 3) * 3;
        Image img = images[f[i]];
        int x = posX - TileMap.cameraX;
        int y = posY - TileMap.cameraY + f[i + 2];
        if (mirrored) {
            // dx is mirrored about posX: with dx = -10 and width 20, both ways cover posX - 10 to
            // posX + 10.
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), javax.microedition.lcdui.game.Sprite.TRANS_MIRROR,
                    x - f[i + 1] - img.getWidth(), y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawImage(img, x + f[i + 1], y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public int boxX(int box) {
        // Boxes are numbered from 1: box 1 is entries 0..3 and box 2 is entries 4..7.
        return boxTable[typeId][4 * box - 4];
    }

    public int boxY(int box) {
        return boxTable[typeId][4 * box - 3];
    }

    public int boxWidth(int box) {
        return boxTable[typeId][4 * box - 2];
    }

    public int boxHeight(int box) {
        return boxTable[typeId][4 * box - 1];
    }
}
