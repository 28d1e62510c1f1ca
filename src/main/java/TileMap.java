/*
 * Loads tile maps from a packed resource and draws the visible part of one map through a movable
 * camera. The resource starts with a check number and a table of entry names and sizes; readHeader
 * turns that table into absolute entry offsets. readEntry seeks to one entry and reads tile size,
 * grid size, background colour, sheet names, layers, per-cell attribute bytes, tile descriptors
 * and groups. loadImages must run after each entry read to cut the sheets into tile images before
 * paint, and setViewSize must be given a view so the camera's visible cell range is right.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
    private String path;
    private byte entryCount;
    private byte currentMap;
    private String[] names;
    private long[] sizes;
    private long[] offsets;
    private byte tileWidth;
    private byte tileHeight;
    private short columns;
    private short rows;
    private TileInfo[] tileInfos;
    private ShortData[] groups;
    private Image[][] tileImages;
    private String[] imageNames;
    /**
     * Indexed [layer][row][col]. 0 is empty, 1 to tileInfoCount is a 1-based descriptor, and
     * larger values name a group offset by tileInfoCount.
     */
    private short[][][] layers;
    /**
     * One byte per cell, indexed [row][col].
     */
    private byte[][] attributes;
    private short tileInfoCount;
    private short groupCount;
    private byte layerCount;
    private byte imageCount;
    private int cameraX;
    private int cameraY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Visible cell range: start values are inclusive and end values exclusive, and the range may
     * extend past the map edges.
     */
    private int startRow;
    private int startCol;
    private int endRow;
    private int endCol;
    /**
     * Set to 1 when the view is not a whole number of tiles wide or high, adding one more column
     * or row.
     */
    private int padWidth;
    private int padHeight;
    /**
     * Set at the end of construction even when reading failed; paint checks only this flag.
     */
    private boolean loaded;
    private boolean hasBackground;
    private int backgroundColor;

    /**
     * Linear search over entry names that returns -1 when absent; readEntry treats -1 as not
     * found.
     */
    private byte indexOf(String entryName) {
        boolean found = false;
        byte foundIndex = -1;
        int i = 0;
        while (i < this.entryCount && !found) {
            if (this.names[i].equals(entryName)) {
                found = true;
                foundIndex = (byte) i;
            }
            i++;
        }
        return foundIndex;
    }

    /**
     * A header error skips the entry read and an entry error is only printed; either way loaded
     * becomes true.
     */
    public TileMap(String path, String mapName) {
        this.path = path;
        try {
            readHeader(this.path);
            try {
                this.currentMap = indexOf(mapName);
                readEntry(this.path, this.currentMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.loaded = true;
    }

    /**
     * Rereads only the header of the new resource; the current map data stays until the next entry
     * read.
     */
    public final void setPath(String path) {
        this.path = path;
        try {
            readHeader(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void readHeader(String path) throws IOException {
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
        // On a wrong check number the method returns without error and leaves the table unset.
        if (dis.readInt() != 1396917574) {
            dis.close();
            return;
        }
        this.entryCount = dis.readByte();
        this.names = new String[this.entryCount];
        this.sizes = new long[this.entryCount];
        this.offsets = new long[this.entryCount];
        int i = 0;
        while (i < this.entryCount) {
            this.names[i] = dis.readUTF();
            this.sizes[i] = dis.readLong();
            i++;
        }
        // Map data starts after the magic number, the count and the name/size table.
        long pos = 5;
        i = 0;
        while (i < this.entryCount) {
            // Each table row is a 2-byte UTF length, the name and an 8-byte size. After the 5-byte
            // start (4-byte int plus 1-byte count), a 4-character name adds 2 + 4 + 8 = 14, giving
            // 19.
            pos += 2 + ((long) this.names[i].length());
            pos += 8;
            i++;
        }
        i = 0;
        while (i < this.entryCount) {
            // Entries are stored back to back in table order, so each offset is the running sum of
            // earlier sizes. Sizes 100 and 50 after a 19-byte table give offsets 19 and 119.
            this.offsets[i] = pos;
            pos += this.sizes[i];
            i++;
        }
        dis.close();
    }

    /**
     * screenWidth is not read; this always loads entry 0 of the current path.
     */
    public final void loadFirstMap(int screenWidth) {
        try {
            this.currentMap = 0;
            readEntry(this.path, this.currentMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readEntry(String path, byte entryIndex) throws IOException {
        // A negative index from indexOf prints a message and leaves the current map data
        // untouched.
        if (entryIndex < 0) {
            System.out.println("未找到地图");
            return;
        }
        // Descriptors, groups and sliced images are dropped before reading, so loadImages must run
        // again before paint.
        releaseData();
        DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(path));
        // A fresh stream is opened for each read and skipped to the entry's absolute offset.
        dis.skip(this.offsets[entryIndex]);
        byte tw = dis.readByte();
        byte th = dis.readByte();
        short c = dis.readShort();
        short r = dis.readShort();
        int bgColor = dis.readInt();
        this.imageCount = dis.readByte();
        this.imageNames = new String[this.imageCount];
        int i = 0;
        while (i < this.imageCount) {
            this.imageNames[i] = dis.readUTF();
            i++;
        }
        this.layerCount = dis.readByte();
        // Layer data is stored layer by layer and row by row, two bytes per cell.
        short[][][] layers = new short[this.layerCount][r][c];
        int k = 0;
        while (k < this.layerCount) {
            int layerRow = 0;
            while (layerRow < r) {
                int layerCol = 0;
                while (layerCol < c) {
                    layers[k][layerRow][layerCol] = dis.readShort();
                    layerCol++;
                }
                layerRow++;
            }
            k++;
        }
        byte[][] attributes = new byte[r][c];
        i = 0;
        while (i < r) {
            int attrCol = 0;
            while (attrCol < c) {
                attributes[i][attrCol] = dis.readByte();
                attrCol++;
            }
            i++;
        }
        this.tileInfoCount = dis.readShort();
        TileInfo[] ti = new TileInfo[this.tileInfoCount];
        i = 0;
        while (i < this.tileInfoCount) {
            ti[i] = new TileInfo();
            ti[i].imageSet = dis.readByte();
            ti[i].imageIndex = dis.readShort();
            // Two ints per descriptor are read and discarded to stay aligned with the stream.
            dis.readInt();
            dis.readInt();
            ti[i].drawFlags = dis.readByte();
            ti[i].flags = dis.readByte();
            ti[i].category = dis.readByte();
            i++;
        }
        this.groupCount = dis.readShort();
        // Each group holds count (x, y) short pairs; drawing uses only its first x.
        ShortData[] sh = new ShortData[this.groupCount];
        i = 0;
        while (i < this.groupCount) {
            sh[i] = new ShortData();
            sh[i].count = dis.readShort();
            sh[i].xs = new short[sh[i].count];
            sh[i].ys = new short[sh[i].count];
            int pointIndex = 0;
            while (pointIndex < sh[i].count) {
                sh[i].xs[pointIndex] = dis.readShort();
                sh[i].ys[pointIndex] = dis.readShort();
                pointIndex++;
            }
            i++;
        }
        // Size and layers are assigned only after the whole entry is read, so a failure part-way
        // keeps the previous ones.
        this.rows = r;
        this.columns = c;
        this.tileHeight = th;
        this.tileWidth = tw;
        copyLayers(layers);
        this.attributes = attributes;
        this.tileInfos = ti;
        this.groups = sh;
        // A stored colour of -1 means no background fill.
        if (bgColor == -1) {
            this.hasBackground = false;
        } else {
            this.hasBackground = true;
            this.backgroundColor = bgColor;
        }
        dis.close();
    }

    /**
     * Builds new outer arrays per layer and copies the row references from src into them.
     */
    private void copyLayers(short[][][] src) {
        this.layers = new short[src.length][][];
        int i = 0;
        while (i < src.length) {
            this.layers[i] = new short[src[i].length][src[i][0].length];
            System.arraycopy(src[i], 0, this.layers[i], 0, src[i].length);
            i++;
        }
    }

    private void sliceImages(Image[] image) {
        this.imageCount = (byte) image.length;
        this.tileImages = new Image[this.imageCount][];
        int k = 0;
        while (k < this.imageCount) {
            int iw = image[k].getWidth();
            int ih = image[k].getHeight();
            // Sheets are cut left to right, then top to bottom. A 64×32 sheet with 16×16 tiles
            // gives 4 × 2 = 8 cells, numbered 0 to 3 in the first row and 4 to 7 in the second,
            // which is what imageIndex addresses.
            int cells = (iw / this.tileWidth) * (ih / this.tileHeight);
            int i = 0;
            this.tileImages[k] = new Image[cells];
            int y = 0;
            while (y < ih) {
                int x = 0;
                while (x < iw) {
                    this.tileImages[k][i] = Image.createImage(image[k], x, y, this.tileWidth, this.tileHeight, 0);
                    i++;
                    x += this.tileWidth;
                }
                y += this.tileHeight;
            }
            k++;
        }
    }

    /**
     * Sheet names come from the last entry read; a sheet that fails to load is only reported and
     * leaves its slot null.
     */
    public final void loadImages(String imageFolder) {
        Image[] image = new Image[this.imageCount];
        int i = 0;
        while (i < this.imageCount) {
            try {
                image[i] = Image.createImage(new StringBuffer(String.valueOf(imageFolder)).append("/").append(this.imageNames[i]).toString());
            } catch (IOException e) {
                System.out.println("未找到地图所需资源文件");
            }
            i++;
        }
        sliceImages(image);
    }

    /**
     * Map size in pixels: 40 columns of 16-pixel tiles gives 640.
     */
    public final int getPixelWidth() {
        return this.columns * this.tileWidth;
    }

    public final int getPixelHeight() {
        return this.rows * this.tileHeight;
    }

    public final short getColumns() {
        return this.columns;
    }

    public final short getRows() {
        return this.rows;
    }

    /**
     * x is the column and y the row, while the arrays are indexed [row][col]; no bounds check is
     * made.
     */
    public final short getLayerTile(int layerNum, int x, int y) {
        return this.layers[layerNum][y][x];
    }

    public final byte getAttribute(int x, int y) {
        return this.attributes[y][x];
    }

    /**
     * Layers and attributes are kept; only descriptors, groups and tile images are released.
     */
    public final void releaseData() {
        int i;
        if (this.tileInfos != null) {
            i = 0;
            while (i < this.tileInfos.length) {
                this.tileInfos[i] = null;
                i++;
            }
            this.tileInfos = null;
        }
        if (this.groups != null) {
            i = 0;
            while (i < this.groups.length) {
                this.groups[i] = null;
                i++;
            }
            this.groups = null;
        }
        if (this.tileImages == null) {
            return;
        }
        i = 0;
        while (i < this.tileImages.length) {
            this.tileImages[i] = null;
            i++;
        }
        this.tileImages = null;
    }

    /**
     * tileId is 1-based, as in layers.
     */
    public final boolean hasFlag(int tileId, byte flag) {
        if (tileId > this.tileInfos.length) {
            return false;
        }
        return (this.tileInfos[tileId - 1].flags & flag) != 0;
    }

    /**
     * Columns start at cameraX / tileWidth and span viewWidth / tileWidth tiles, plus padWidth,
     * plus one more when the camera is not tile-aligned. With tile 16, view 100 and camera 20:
     * startCol 1 and endCol 1 + 6 + 1 + 1 = 9, so pixels 16 to 143 cover the view's 20 to 119.
     */
    private void updateViewport() {
        int padLeft = 0;
        if (this.cameraX % this.tileWidth != 0) {
            padLeft = 1;
        }
        int padTop = 0;
        if (this.cameraY % this.tileHeight != 0) {
            padTop = 1;
        }
        this.startCol = this.cameraX / this.tileWidth;
        this.endCol = (this.startCol + (this.viewWidth / this.tileWidth)) + this.padWidth + padLeft;
        this.startRow = this.cameraY / this.tileHeight;
        this.endRow = (this.startRow + (this.viewHeight / this.tileHeight)) + this.padHeight + padTop;
    }

    /**
     * Shifts the camera by a pixel delta and recomputes the visible range.
     */
    public final void moveCamera(int dx, int dy) {
        this.cameraX += dx;
        this.cameraY += dy;
        updateViewport();
    }

    public final void setCamera(int x, int y) {
        this.cameraX = x;
        this.cameraY = y;
        updateViewport();
    }

    /**
     * Needs a loaded map's tile size, since both divisors are tileWidth and tileHeight.
     */
    public final void setViewSize(int w, int h) {
        this.viewWidth = w;
        this.viewHeight = h;
        if (this.viewWidth % this.tileWidth != 0) {
            this.padWidth = 1;
        }
        if (this.viewHeight % this.tileHeight != 0) {
            this.padHeight = 1;
        }
        updateViewport();
    }

    public final int getCameraX() {
        return this.cameraX;
    }

    public final int getCameraY() {
        return this.cameraY;
    }

    /**
     * Changes only the fill colour; a map whose stored colour was -1 still gets no fill.
     */
    public final void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    /**
     * index is 1-based; the descriptor picks the sheet, the cell within it and the flags passed to
     * DrawUtil.
     */
    private final void drawTile(Graphics g, int x, int y, int index) {
        DrawUtil.drawImage(g, this.tileImages[this.tileInfos[index - 1].imageSet][this.tileInfos[index - 1].imageIndex], x, y, this.tileInfos[index - 1].drawFlags);
    }

    // Tiles above the plain tile range refer to a group; its first entry is drawn.
    private final void drawAnimatedTile(Graphics g, int x, int y, int index) {
        // Tile tileInfoCount + 1 is group 0, so with 30 descriptors tile 33 uses group 2. That
        // group's first x is used directly as a 0-based descriptor index.
        int newIndex = index - this.tileInfoCount - 1;
        byte imageSet = this.tileInfos[this.groups[newIndex].xs[0]].imageSet;
        short imageIndex = this.tileInfos[this.groups[newIndex].xs[0]].imageIndex;
        DrawUtil.drawImage(g, this.tileImages[imageSet][imageIndex], x, y, this.tileInfos[this.groups[newIndex].xs[0]].drawFlags);
    }

    public final void paint(Graphics g) {
        if (this.loaded) {
            int row;
            int col;
            short tile;
            // The background fill covers only the view size, starting at the screen origin.
            if (this.hasBackground) {
                DrawUtil.fillRect(g, 0, 0, this.viewWidth, this.viewHeight, this.backgroundColor);
            }
            int i = 0;
            // Layers are drawn in array order, so later layers cover earlier ones.
            while (i < this.layers.length) {
                row = this.startRow;
                while (row < this.endRow) {
                    col = this.startCol;
                    while (col < this.endCol) {
                        // Cells outside the map are skipped; they occur at the padded edges or
                        // when the camera is off the map.
                        if (row >= 0 && col >= 0 && row < this.rows && col < this.columns) {
                            tile = this.layers[i][row][col];
                            // 0 draws nothing. Screen position is cell position minus camera:
                            // column 5 of 16-pixel tiles with cameraX 20 draws at x 60.
                            if (tile > 0 && tile <= this.tileInfoCount) {
                                drawTile(g, (this.tileWidth * col) - this.cameraX, (this.tileHeight * row) - this.cameraY, tile);
                            }
                            if (tile > this.tileInfoCount) {
                                drawAnimatedTile(g, (this.tileWidth * col) - this.cameraX, (this.tileHeight * row) - this.cameraY, tile);
                            }
                        }
                        col++;
                    }
                    row++;
                }
                i++;
            }
        }
    }
}
