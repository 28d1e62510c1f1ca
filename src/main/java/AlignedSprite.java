/*
 * Draws one page image, picked by a 1-based index into the page's image list. It is placed
 * horizontally against the screen width and vertically within the height its row spans, with an
 * optional highlight behind it or rule under it when visible.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AlignedSprite extends Widget {
    private int imageIndex;
    private int alignX;
    private int alignY;

    /**
     * posX and boxHeight go to the base constructor together with type code 5; the second argument
     * is ignored.
     */
    public AlignedSprite(int posX, int unused, boolean visible, int boxHeight) {
        super((byte) 5, posX, visible, boxHeight);
    }

    public final void setParams(int imageIndex, int alignX, int alignY) {
        this.imageIndex = imageIndex;
        this.alignX = alignX;
        this.alignY = alignY;
    }

    public final void draw(Graphics g) {
        Image image;
        // The index is 1-based: 0, negatives and values past the list end all fall back to the
        // default image.
        if (imageIndex <= 0 || imageIndex > PageView.images.size()) {
            image = PageLayout.defaultImage;
        } else {
            image = (Image) PageView.images.elementAt(imageIndex - 1);
        }
        this.x = this.baseX;
        this.y = this.baseY;
        // alignX 2 centres on the screen width and 3 right-aligns with a 5-pixel margin; any other
        // value keeps baseX.
        switch (this.alignX) {
            case 2:
                this.x = (MainCanvas.maxWidth - this.width) >> 1;
                break;
            case 3:
                this.x = (MainCanvas.maxWidth - this.width) - 5;
                break;
        }
        // The row span is the gap to the next entry in offsets, so offsets 40 and 100 give 60.
        // With height 20 and alignY 2 the image then sits 20 below baseY; the last row keeps its
        // own height.
        int spanHeight = this.height;
        if (this.index < PageLayout.offsets.size() - 1) {
            spanHeight = PageLayout.offsets.get(this.index + 1) - PageLayout.offsets.get(this.index);
        }
        switch (this.alignY) {
            case 2:
                this.y = this.baseY + ((spanHeight - this.height) >> 1);
                break;
            case 3:
                this.y = this.baseY + (spanHeight - this.height);
                break;
        }
        this.y += this.offsetY;
        if (this.visible) {
            g.setColor(this.highlightColor);
            if (this.type == PageLayout.LINE) {
                g.fillRect(this.x - 1, this.y - 1, this.width + 2, this.height + 2);
            } else {
                g.drawLine(this.x, (this.y + this.height) + 1, this.x + this.width, (this.y + this.height) + 1);
            }
        }
        if (image != null) {
            // Anchor 20 is TOP|LEFT, so x,y is the image's top-left corner; with no image only the
            // box outline is drawn.
            g.drawImage(image, this.x, this.y, 20);
        } else {
            g.drawRect(this.x, this.y, this.width, this.height);
        }
    }
}
