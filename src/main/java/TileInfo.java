/**
 * Plain record of one tile: an image set and index, two flag bytes and a category, all held as
 * small integers.
 */
public final class TileInfo {
    public byte imageSet;
    public short imageIndex;
    public byte drawFlags;
    public byte flags;
    public byte category;
}
