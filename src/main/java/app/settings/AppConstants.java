package app.settings;

/**
 * Database, tile and tile-server settings. SERVER_URL can be pointed elsewhere with the system
 * property "mapsspeedlimits.server".
 */
public abstract class AppConstants
{
	/** Tiles are squares of the web map grid at this zoom; the quadkey carries x and y in as many bits. */
	public static final int TILE_ZOOM = 14;
	public static final int zoom = TILE_ZOOM;

	public static final String DB_FILE_NAME = "speedlimits.sqlite";
	public static final String OLD_DB_FILE_NAME = "speedlimits_old.sqlite";

	/** Ages and intervals in milliseconds. */
	public static final long TILE_MAX_AGE = 30L * 24 * 60 * 60 * 1000;
	public static final long FAILED_TILE_MAX_AGE = 10L * 60 * 1000;
	public static final long POLL_INTERVAL = 1000;
	public static final int CONNECT_TIMEOUT = 10000;
	public static final int READ_TIMEOUT = 20000;

	public static String SERVER_URL = System.getProperty("mapsspeedlimits.server", "https://tiles.app.example/speedlimits");
}
