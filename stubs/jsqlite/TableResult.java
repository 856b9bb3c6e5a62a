/*
 * Stand-in for jsqlite, SpatiaLite's Java binding, which no registry serves: only the members that
 * SpeedLimitManager, TableResultCursor and the tile downloader call. It hands the SQL on to
 * org.xerial:sqlite-jdbc with Debian's mod_spatialite loaded, so the spatial SQL runs for real.
 */
package jsqlite;

import java.util.Vector;

/** All rows of a query, each a String[] with null for SQL NULL. */
public class TableResult
{
	public int ncolumns = 0;
	public int nrows = 0;
	public Vector rows = new Vector();

	public void clear()
	{
		rows.clear();
		ncolumns = 0;
		nrows = 0;
	}
}
