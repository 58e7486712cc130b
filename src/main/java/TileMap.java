/**
 * Scroll and size state for one background layer. Sizes are powers of two so that masks can wrap
 * positions.
 */
public final class TileMap
{
	/** Map sizes in tiles (width, height). */
	private final int[][] _sizetable =
		new int[][]{
		new int[]{32,32},
		new int[]{64,32},
		new int[]{32,64},
		new int[]{64,64}
	};
	/** Tile sizes. */
	private final int[] _tilesizes =
		new int[]{8,16};
	/** Bit shifts matching the tile sizes. */
	private final int[] _bitshifts =
		new int[]{3,4};
	/** Tile size (8/16). */
	public int tileSize;
	/** Bit shift based on size. */
	public int tileShift;
	/** Whether enabled. */
	public boolean enabled;
	/** Bits per pixel of the current mode, 0 when the layer has none. */
	public int bitsPerPixel;
	/** Width and height. */
	private int width, height;
	/** Horizontal scroll. */
	public int hScroll;
	/** Current offset, current wrapped tile, etc. */
	public int offset, vScroll, mapWidth, mapHeight, column, row, tileCount, bitMask;
	/** The bit of a tile row's first pixel: 128, or 32768 for 16-pixel tiles. */
	public int halfSize;
	public int charBase;
	public int mapBase;
	/** Map id. */
	public int index;
	
	/**
	 * Defaults match setSizeIndex(0) and setMapSize(0): 8-pixel tiles on a 32x32 map, so
	 * 256x256 pixels.
	 */
	public TileMap(int aIndex)
	{
		this.tileSize = 8;
		this.tileShift = 3;
		this.enabled = false;
		this.bitsPerPixel = 2;
		this.width = 32;
		this.height = 32;
		this.hScroll = 0;
		this.offset = 0;
		this.vScroll = 0;
		this.mapWidth = 256;
		this.mapHeight = 256;
		this.column = 0;
		this.row = 0;
		this.tileCount = 32;
		this.bitMask = 128;
		this.halfSize = 128;
		this.index = aIndex;
	}
	
	/**
	 * aSize must be 0 or 1. mapWidth is recomputed here and in setMapSize, so the two may be
	 * called in either order.
	 */
	public final void setSizeIndex(int aSize)
	{
		// Set tile-size based on index.
		this.tileSize = this._tilesizes[aSize];
		this.tileShift = this._bitshifts[aSize];
		
		// Adjust some calculations (about tilesize)
		this.mapWidth = this.tileSize * this.width;
		this.mapHeight = this.tileSize * this.height;
		// With 8-pixel tiles this gives 128, the default value.
		this.halfSize = (1 << (this.tileSize - 1));
	}
	
	/**
	 * aIndex must be 0 to 3. The pixel sizes that result are 256, 512 or 1024, always a power of
	 * two.
	 */
	public final void setMapSize(int aIndex)
	{
		// Set maps based on size.
		this.width = this._sizetable[aIndex][0];
		this.height = this._sizetable[aIndex][1];
		
		// Adjust calculations (about map size)
		this.mapWidth = this.tileSize * this.width;
		this.mapHeight = this.tileSize * this.height;
	}
	
	public final void setHScroll(int aValue)
	{
		// Set the scroll.
		// Then calculate tile indexes on each scanline.
		this.hScroll = aValue;
		// The mask only wraps correctly because mapWidth is a power of two.
		this.offset = aValue & (this.mapWidth - 1);
		this.row = this.offset >> this.tileShift;
		this.column = this.offset & (this.tileSize - 1);
		
		// Calculate the number of tiles per line.
		// Round up!
		this.tileCount = (this.row + (256 >> this.tileShift) + 
			(this.column == 0 ? 0 : 1));
		
		// The next bitmask: The first column displays the last
		// pixel of a tile row, the last one the first.
		this.bitMask = (1 << ((this.tileSize - 1) - this.column));
	}
	
	public final void reset()
	{
		// Reset values to the defaults.
		this.tileSize = 8;
		this.tileShift = 3;
		this.enabled = false;
		this.bitsPerPixel = 2;
		this.width = 32;
		this.height = 32;
		this.hScroll = 0;
		this.offset = 0;
		this.vScroll = 0;
		this.mapWidth = 256;
		this.mapHeight = 256;
		this.column = 0;
		this.row = 0;
		this.tileCount = 32;
		this.bitMask = 128;
		this.halfSize = 128;
		this.charBase = 0;
		this.mapBase = 0;
	}
}
