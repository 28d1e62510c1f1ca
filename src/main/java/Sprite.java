/*
 * Draws one frame of a Cell's animations at a screen position. setImage and setAnimation pick the
 * frame table and restart at frame 0. nextFrame and previousFrame step within the animation and
 * stop at its ends rather than wrapping. Without a Cell, or with an animation past the table, the
 * frame count reads 1 and paint draws nothing.
 */
import javax.microedition.lcdui.Graphics;

// An animated picture: the animations of a Cell, one frame shown at a screen position.
public class Sprite {
    public Cell sheet;
    public int frameTicks;
    public int stateTicks;
    private int animation;
    private int frame;
    private boolean flipped;
    private boolean visible;
    private int x;
    private int y;

    public final void setImage(Cell cell) {
        // A new picture also restarts at animation 0, frame 0, so old indexes are not carried
        // over.
        sheet = cell;
        animation = 0;
        frame = 0;
    }

    // nothing in the game tests collisions, so the rectangle is not kept
    public final void setCollisionRect(int x, int y, int width, int height) {
    }

    public final void setAnimation(int animation) {
        this.animation = animation;
        // The frame goes back to 0 even when the animation is unchanged, so calling this again
        // restarts the animation.
        frame = 0;
    }

    public final int getAnimation() {
        return animation;
    }

    // the number of animations of the picture
    public final int getAnimationCount() {
        return sheet == null || sheet.frames == null ? 0 : sheet.frames.length;
    }

    public final void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    public final boolean isFlipped() {
        return flipped;
    }

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final boolean isVisible() {
        return visible;
    }

    public final void nextFrame() {
        if (frame < getFrameCount() - 1) {
            frame++;
        }
    }

    public final void previousFrame() {
        if (frame > 0) {
            frame--;
        }
    }

    // 1 is the first frame
    public final int getFrame() {
        return frame + 1;
    }

    public final int getFrameCount() {
        // This also covers a missing sheet, since getAnimationCount then gives 0.
        if (animation >= getAnimationCount()) {
            return 1;
        }
        return sheet.frames[animation].length;
    }

    public final boolean isLastFrame() {
        return frame == getFrameCount() - 1;
    }

    public final void rewind() {
        frame = 0;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void paint(Graphics g) {
        if (sheet == null || sheet.image == null || animation >= getAnimationCount()) {
            return;
        }
        short[] f = sheet.frames[animation][frame];
        // The frame's dx and dy are added to the position. Frame {16, 0, 16, 24, -8, -24} at (100,
        // 80) cuts a 16x24 region from (16, 0) and draws it at (92, 56). Mirroring flips the
        // region but not the offsets.
        g.drawRegion(sheet.image, f[0], f[1], f[2], f[3], flipped ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
    }
}
