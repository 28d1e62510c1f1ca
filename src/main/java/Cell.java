/*
 * Reads and shares the picture and frame table of each sprite kind. prepare looks the kind up in
 * the static pool. On a miss, a fresh Cell reads the image and the .dat table once and is pooled.
 * prepare then copies that Cell's image and frames references into this one, so every Cell of a
 * kind shares the same arrays. load calls prepare only while frames is null, and release drops
 * this Cell's references but leaves the pooled copy in place.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// The picture of one sprite kind: "/sprite<kind>.png" and its table "/sprite<kind>.dat"
// (byte animations; per animation byte frames; per frame shorts sx, sy, w, h, dx, dy).
public final class Cell {
    /**
     * Maps each kind to the Cell that read it; the table is made on the first prepare.
     */
    public static Hashtable pool;
    public Image image;
    public short[][][] frames;

    public final void load(int kind) {
        if (frames == null) {
            prepare(kind);
        }
    }

    public final void prepare(int kind) {
        if (pool == null) {
            pool = new Hashtable();
        }
        Integer key = new Integer(kind);
        Cell loaded = (Cell) pool.get(key);
        if (loaded == null) {
            loaded = new Cell();
            loaded.read(kind);
            pool.put(key, loaded);
        }
        image = loaded.image;
        frames = loaded.frames;
    }

    private void read(int kind) {
        image = ImageLoader.loadImage("sprite" + kind);
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/sprite" + kind + ".dat"));
            frames = new short[in.readByte()][][];
            for (int a = 0; a < frames.length; a++) {
                frames[a] = new short[in.readByte()][6];
                for (int f = 0; f < frames[a].length; f++) {
                    for (int i = 0; i < 6; i++) {
                        frames[a][f][i] = in.readShort();
                    }
                }
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void release() {
        image = null;
        frames = null;
    }
}
