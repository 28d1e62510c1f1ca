/**
 * Loads one of thirty scene files into the inherited tile map by room id and answers whether a
 * tile cell blocks movement. load records the id in GameController.mapId, picks the file, sets the
 * active layer list, loads map 0 and its images, then sets the background colour and copies the
 * map's pixel size into public fields. isBlocked clamps the column, treats rows outside the map as
 * open, and scans each active layer for a non-empty tile carrying flag 1. isBlocked reads
 * activeLayers, which only a recognised id in load assigns, so load must first run with an id from
 * 0 to 29.
 */
public final class Scene extends TileMap
{
    /**
     * Reset to 0 by every load; its use is outside this class.
     */
    public int cursor;
    /**
     * Set to the loaded map's pixel width at the end of load.
     */
    public int width;
    /**
     * Reset to 0 by every load along with cursor.
     */
    public int offset;
    /**
     * Set to the loaded map's pixel height at the end of load.
     */
    public int height;
    /**
     * Indices of the layers isBlocked checks; every case in load sets it to layer 0 alone.
     */
    private byte activeLayers[];

    public Scene(String scenePath, String startMapName)
    {
        super(scenePath, startMapName);
    }

    public final void load(byte roomId)
    {
// Recorded before the switch, so even an unrecognised id is stored in mapId.
GameController.mapId = roomId;
        // Ids map to files as follows: 0 is standard.sce, 1 to 20 are story1 to story20, 21 to 23
        // are challenge1 to challenge3, and 24 to 29 are lucky1 to lucky6. For example, id 22
        // loads challenge2.sce.
        switch(roomId)
        {
        // Every case runs the same steps in the same order: set the path, set the layers, load map
        // 0, then load images. Only the file name differs.
        case 0:
            setPath("standard.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 1:
            setPath("story1.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 2:
            setPath("story2.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 3:
            setPath("story3.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 4:
            setPath("story4.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 5:
            setPath("story5.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 6:
            setPath("story6.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 7:
            setPath("story7.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 8:
            setPath("story8.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 9:
            setPath("story9.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 10:
            setPath("story10.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 11:
            setPath("story11.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 12:
            setPath("story12.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 13:
            setPath("story13.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 14:
            setPath("story14.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 15:
            setPath("story15.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 16:
            setPath("story16.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 17:
            setPath("story17.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 18:
            setPath("story18.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 19:
            setPath("story19.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 20:
            setPath("story20.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 21:
            setPath("challenge1.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 22:
            setPath("challenge2.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 23:
            setPath("challenge3.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 24:
            setPath("lucky1.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 25:
            setPath("lucky2.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 26:
            setPath("lucky3.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 27:
            setPath("lucky4.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 28:
            setPath("lucky5.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        case 29:
            setPath("lucky6.sce");
            activeLayers = (new byte[] {
                0
            });
            loadFirstMap(0);
            loadImages("");
            break;

        // Any other id, negative or above 29, leaves the path, layers and map unchanged, but the
        // steps after the switch still run on whatever map was loaded before.
        default:
            break;
        }
        // Background colour is packed RGB 0xb8a8c8, the same for every scene.
        setBackgroundColor(0xb8a8c8);
        cursor = 0;
        // Width and height are read after the map loads, so they describe the newly selected
        // scene.
        width = getPixelWidth();
        offset = 0;
        height = getPixelHeight();
    }

    /**
     * The first two parameters are not read. Out-of-range columns are clamped to the edge: with 10
     * columns, col -3 checks column 0 and col 12 checks column 9.
     */
    public final boolean isBlocked(byte ignoredLayer, byte ignoredFlag, int col, int row)
    {
        if(col < 0)
            col = 0;
        if(col >= getColumns())
            col = getColumns() - 1;
        // Rows above or below the map count as open, unlike columns, which are clamped.
        if(row < 0 || row >= getRows())
            return false;
        int activeLayerCount = activeLayers.length;
        // Returns true at the first active layer whose tile at the cell is non-zero and has flag
        // 1; tile 0 never blocks.
        for(int k = 0; k < activeLayerCount; k ++) {
            short blockTile;
            if((blockTile = getLayerTile(activeLayers[k], col, row)) != 0 && hasFlag(blockTile, (byte)1))
                return true;
        }

        // No active layer had a blocking tile at this cell.
        return false;
    }
}
