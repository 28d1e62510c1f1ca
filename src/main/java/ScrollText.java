/*
 * Wraps a text into lines and shows it inside a clip box in one of several modes chosen by a type
 * code. Type 3 scrolls all lines upward with a pause at the top, and type 8 slides one unwrapped
 * line leftward as a marquee; both advance one step inside paint, so speed follows the paint rate.
 * The other handled types show one page of linesPerPage lines at a time, moved by advance, back
 * and forward, and differ only in outline, colours and clipping. release drops the lines, after
 * which every method that reads them fails.
 */
import javax.microedition.lcdui.Graphics;

public final class ScrollText {
    private byte type;
    private String[] lines;
    private boolean paused;
    private int pauseTicks;
    private boolean finished;
    private int originX;
    private int scrollY;
    private int offsetX;
    private int offsetY;
    private int linesPerPage;
    /**
     * Index of the first line on the current page in the paged modes.
     */
    private int firstLine;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int pageIndex;

    /**
     * With fromFile, content is a resource name passed to TextFile.loadText; otherwise content is
     * the text itself. Either way it is wrapped to width with the shared font.
     */
    public ScrollText(byte type, String content, int x, int y, int width, int height, boolean fromFile) {
        this.pauseTicks = 0;
        this.paused = false;
        this.finished = false;
        this.type = type;
        try {
            if (fromFile) {
                this.lines = ImageLoader.wrapText(TextFile.loadText(content), MainCanvas.font, width);
            } else {
                this.lines = ImageLoader.wrapText(content, MainCanvas.font, width);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.lines = new String[0];
        }
        int maxLineWidth = 0;
        int lineIndex = 0;
        while (lineIndex < this.lines.length) {
            if (maxLineWidth < MainCanvas.font.stringWidth(this.lines[lineIndex])) {
                maxLineWidth = MainCanvas.font.stringWidth(this.lines[lineIndex]);
            }
            lineIndex++;
        }
        this.offsetX = (width - maxLineWidth) / 2;
        this.offsetY = (height - (this.lines.length * MainCanvas.fontHeight)) / 2;
        // Integer division counts only full font rows: height 100 with font height 16 gives 6
        // lines per page.
        this.linesPerPage = height / MainCanvas.fontHeight;
        switch (this.type) {
            case 3:
                // Only the leftover that is not a whole multiple of one reference character's
                // width, or of one font row, is centred. Height 100 with font height 16 leaves 4,
                // so offsetY is 2.
                this.offsetX = (width % MainCanvas.font.stringWidth("\u53e3")) / 2;
                this.offsetY = (height % MainCanvas.fontHeight) / 2;
                this.originX = x;
                // scrollY is shifted up by offsetY because paint adds offsetY back, so the first
                // line starts exactly at y.
                this.scrollY = y - this.offsetY;
                // Text that fits on one page is marked finished, which stops type 3 from scrolling
                // and makes advance report the end at once.
                if (this.linesPerPage >= this.lines.length) {
                    this.finished = true;
                    break;
                }
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
                this.offsetX = (width % MainCanvas.font.stringWidth("\u53e3")) / 2;
                this.offsetY = (height % MainCanvas.fontHeight) / 2;
                this.originX = x;
                this.scrollY = y;
                if (this.linesPerPage >= this.lines.length) {
                    this.finished = true;
                    break;
                }
                break;
            case 8:
                // The marquee ignores wrapping and shows the raw content as one vertically centred
                // line. It starts at width minus a third of the screen width.
                this.lines = new String[1];
                this.lines[0] = content;
                this.offsetX = 0;
                this.offsetY = (height / 2) - (MainCanvas.fontHeight / 2);
                this.originX = width - (MainCanvas.maxWidth / 3);
                this.scrollY = y;
                break;
        }
        // The clip box is the original rectangle; scroll uses it as the bounds for wrapping
        // around.
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        this.clipHeight = height;
    }

    /**
     * Only types 3 and 8 move; every other type returns without change.
     */
    private void scroll() {
        switch (this.type) {
            case 3:
                if (this.finished) {
                    return;
                }
                // Once the last line's bottom (scrollY plus line count times font height, e.g. 10
                // × 16 = 160) has risen to the box top, the text restarts just below the box
                // bottom and the pause is re-armed.
                if ((this.lines.length * MainCanvas.fontHeight) + this.scrollY <= this.clipY) {
                    this.paused = false;
                    this.scrollY = this.clipY + this.clipHeight;
                } else if (!this.paused || this.pauseTicks == 0) {
                    if (this.scrollY + this.offsetY - 2 >= this.clipY) {
                        this.scrollY -= 2;
                    } else if (this.paused) {
                        this.scrollY -= 2;
                    } else {
                        this.scrollY = this.clipY - this.offsetY;
                        this.paused = true;
                        this.pauseTicks = 10;
                    }
                } else if (this.pauseTicks > 0) {
                    this.pauseTicks--;
                }
                break;
            case 8:
                // The line moves 5 pixels left a step while any part of it is still right of the
                // box's left edge. Once it is fully past, it restarts at the box's right edge.
                if (MainCanvas.font.stringWidth(this.lines[0]) + this.originX > this.clipX) {
                    this.originX -= 5;
                } else {
                    this.originX = this.clipX + this.clipWidth;
                }
            default:
        }
    }

    public final void paint(Graphics g) {
        int i;
        // Drawing is clipped to the box, and the clip is reset to the whole screen at the end so
        // later drawing is not cut.
        g.setClip(this.clipX, this.clipY, this.clipWidth, this.clipHeight);
        switch (this.type) {
            case 3:
                i = 0;
                while (i < this.lines.length) {
                    // All lines are drawn every frame and the clip hides those outside the box.
                    // scroll runs after drawing, so the new position shows on the next frame.
                    DrawUtil.drawString(g, this.lines[i], this.originX + this.offsetX, (this.scrollY + this.offsetY) + (i * MainCanvas.fontHeight), 15321529, 0);
                    i++;
                }
                scroll();
                break;
            case 4:
                i = 0;
                // Only the current page is drawn: linesPerPage slots from firstLine on, skipping
                // slots past the last line.
                while (i < this.linesPerPage) {
                    if (i + this.firstLine < this.lines.length) {
                        // Four copies shifted one pixel right, down, left and up in colour 0 form
                        // an outline, then the unshifted copy is drawn on top in the text colour.
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], (this.originX + this.offsetX) + 1, (this.scrollY + this.offsetY) + (i * MainCanvas.fontHeight), 0, 0);
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], this.originX + this.offsetX, ((this.scrollY + this.offsetY) + 1) + (i * MainCanvas.fontHeight), 0, 0);
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], (this.originX + this.offsetX) - 1, (this.scrollY + this.offsetY) + (i * MainCanvas.fontHeight), 0, 0);
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], this.originX + this.offsetX, ((this.scrollY + this.offsetY) - 1) + (i * MainCanvas.fontHeight), 0, 0);
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], this.originX + this.offsetX, (this.scrollY + this.offsetY) + (i * MainCanvas.fontHeight), 16503920, 0);
                    }
                    i++;
                }
                break;
            case 5:
            case 6:
            case 10:
                i = 0;
                while (i < this.linesPerPage) {
                    if (i + this.firstLine < this.lines.length) {
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], this.originX + this.offsetX, (this.scrollY + this.offsetY) + (i * MainCanvas.fontHeight), 0, 0);
                    }
                    i++;
                }
                break;
            case 7:
                i = 0;
                while (i < this.linesPerPage) {
                    if (i + this.firstLine < this.lines.length) {
                        // Types 7 and 9 reset the clip to the whole screen before each line, so
                        // their text is not limited to the box.
                        g.setClip(0, 0, MainCanvas.maxWidth, MainCanvas.maxHeight);
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], this.originX + this.offsetX, (this.scrollY + this.offsetY) + (i * MainCanvas.fontHeight), 0, 0);
                    }
                    i++;
                }
                break;
            case 8:
                // Unlike type 3, the marquee steps before drawing, so each frame shows the
                // position just computed.
                scroll();
                DrawUtil.drawString(g, this.lines[0], this.originX, this.scrollY, 16777215, 0);
                break;
            case 9:
                i = 0;
                while (i < this.linesPerPage) {
                    if (i + this.firstLine < this.lines.length) {
                        g.setClip(0, 0, MainCanvas.maxWidth, MainCanvas.maxHeight);
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], (this.originX + this.offsetX) - 1, (this.scrollY + this.offsetY) + (i * MainCanvas.fontHeight), 0, 0);
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], (this.originX + this.offsetX) + 1, (this.scrollY + this.offsetY) + (i * MainCanvas.fontHeight), 0, 0);
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], this.originX + this.offsetX, ((this.scrollY + this.offsetY) + (i * MainCanvas.fontHeight)) - 1, 0, 0);
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], this.originX + this.offsetX, ((this.scrollY + this.offsetY) + (i * MainCanvas.fontHeight)) + 1, 0, 0);
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], this.originX + this.offsetX, (this.scrollY + this.offsetY) + (i * MainCanvas.fontHeight), 16777215, 0);
                    }
                    i++;
                }
                break;
            case 11:
                i = 0;
                while (i < this.linesPerPage) {
                    if (i + this.firstLine < this.lines.length) {
                        // Same outline pattern as type 4, with different outline and fill colours.
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], (this.originX + this.offsetX) + 1, (this.scrollY + this.offsetY) + (i * MainCanvas.fontHeight), 2691585, 0);
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], this.originX + this.offsetX, ((this.scrollY + this.offsetY) + 1) + (i * MainCanvas.fontHeight), 2691585, 0);
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], (this.originX + this.offsetX) - 1, (this.scrollY + this.offsetY) + (i * MainCanvas.fontHeight), 2691585, 0);
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], this.originX + this.offsetX, ((this.scrollY + this.offsetY) - 1) + (i * MainCanvas.fontHeight), 2691585, 0);
                        DrawUtil.drawString(g, this.lines[i + this.firstLine], this.originX + this.offsetX, (this.scrollY + this.offsetY) + (i * MainCanvas.fontHeight), 16316640, 0);
                    }
                    i++;
                }
                break;
            default:
        }
        g.setClip(0, 0, MainCanvas.maxWidth, MainCanvas.maxHeight);
    }

    public final boolean advance() {
        // Returns true when there is no later page; otherwise it moves to the next page and
        // returns false. With 20 lines at 6 a page, firstLine goes 0 → 6 → 12 → 18, and reaching
        // 18 sets finished (18 + 6 ≥ 20), so the next call returns true. Unlike forward, this
        // leaves pageIndex unchanged.
        if (this.finished || this.firstLine + this.linesPerPage >= this.lines.length) {
            return true;
        }
        this.firstLine += this.linesPerPage;
        if (this.firstLine + this.linesPerPage >= this.lines.length) {
            this.finished = true;
        }
        return false;
    }

    public final void back() {
        // Steps back only if a whole page fits before the current one; on the first page nothing
        // changes.
        if (this.firstLine - this.linesPerPage >= 0) {
            this.firstLine -= this.linesPerPage;
            this.pageIndex--;
        }
    }

    public final void forward() {
        // Steps forward only if the next page would start on an existing line; finished is not
        // touched here.
        if (this.firstLine + this.linesPerPage < this.lines.length) {
            this.firstLine += this.linesPerPage;
            this.pageIndex++;
        }
    }

    public final int getPageIndex() {
        return this.pageIndex;
    }

    public final int getPageCount() {
        // Ceiling division: 20 lines at 6 a page gives 3 + 1 = 4 pages, while 18 lines gives
        // exactly 3.
        if (this.lines.length % this.linesPerPage == 0) {
            return this.lines.length / this.linesPerPage;
        }
        return (this.lines.length / this.linesPerPage) + 1;
    }

    /**
     * Clears each line and then the array itself; paint, paging and getPageCount all read lines
     * afterwards.
     */
    public final void release() {
        int i = 0;
        while (i < this.lines.length) {
            this.lines[i] = null;
            i++;
        }
        this.lines = null;
    }
}
