/*
 * Stand-in for jsqlite, SpatiaLite's Java binding, which no registry serves: only the members that
 * SpeedLimitManager, TableResultCursor and the tile downloader call. It hands the SQL on to
 * org.xerial:sqlite-jdbc with Debian's mod_spatialite loaded, so the spatial SQL runs for real.
 */
package jsqlite;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** A compiled statement; positions count from 1. */
public class Stmt
{
	private final Database db;
	private final PreparedStatement statement;
	private ResultSet rs;

	Stmt(Database db, PreparedStatement statement)
	{
		this.db = db;
		this.statement = statement;
	}

	public void bind(int pos) throws Exception
	{
		set(pos, null);
	}

	public void bind(int pos, String value) throws Exception
	{
		set(pos, value);
	}

	public void bind(int pos, long value) throws Exception
	{
		set(pos, value);
	}

	private void set(int pos, Object value) throws Exception
	{
		synchronized (db)
		{
			try
			{
				statement.setObject(pos, value);
			}
			catch (SQLException e)
			{
				throw new Exception(e.getMessage());
			}
		}
	}

	/** Runs the statement on the first call; true while a result row is at hand. */
	public boolean step() throws Exception
	{
		synchronized (db)
		{
			try
			{
				if (rs == null)
				{
					if (!statement.execute())
					{
						return false;
					}
					rs = statement.getResultSet();
				}
				return rs.next();
			}
			catch (SQLException e)
			{
				throw new Exception(e.getMessage());
			}
		}
	}

	public void close() throws Exception
	{
		synchronized (db)
		{
			try
			{
				statement.close();
			}
			catch (SQLException e)
			{
				throw new Exception(e.getMessage());
			}
		}
	}
}
