/*
 * Stand-in for jsqlite, SpatiaLite's Java binding, which no registry serves: only the members that
 * SpeedLimitManager, TableResultCursor and the tile downloader call. It hands the SQL on to
 * org.xerial:sqlite-jdbc with Debian's mod_spatialite loaded, so the spatial SQL runs for real.
 */
package jsqlite;

public final class Constants
{
	public static final int SQLITE_OPEN_READWRITE = 0x00000002;
}
