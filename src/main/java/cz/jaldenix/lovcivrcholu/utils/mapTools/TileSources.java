/*
 * Supplies osmdroid online tile sources for two map styles, each paired with a sample tile URL in
 * zoom/x/y order. The standard style is osmdroid's built-in Mapnik source, and the other is a
 * custom XYTileSource with 256 px PNG tiles at zoom levels 0 to 18.
 */
package cz.jaldenix.lovcivrcholu.utils.mapTools;

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.TileSourcePolicy;
import org.osmdroid.tileprovider.tilesource.XYTileSource;

public class TileSources
{
	public static OnlineTileSourceBase getNormalTileSource()
	{
		return TileSourceFactory.MAPNIK;
	}

	public static String getNormalTileSourceExample()
	{
		return "https://a.tile.openstreetmap.org/15/17684/11271.png";
	}

	public static OnlineTileSourceBase getBulbTileSource()
	{
		return new XYTileSource("Lovci mapy v1", 0, 18, 256, ".png", new String[] { "https://tiles.example/tiles/" }, "© OpenStreetMap contributors", new TileSourcePolicy(4, 8));
	}

	public static String getBulbTileSourceExample()
	{
		return "https://tiles.example/tiles/15/17684/11271.png";
	}
}
