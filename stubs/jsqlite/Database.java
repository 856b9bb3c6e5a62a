/*
 * Stand-in for jsqlite, SpatiaLite's Java binding, which no registry serves: only the members that
 * SpeedLimitManager, TableResultCursor and the tile downloader call. It hands the SQL on to
 * org.xerial:sqlite-jdbc with Debian's mod_spatialite loaded, so the spatial SQL runs for real.
 */
package jsqlite;

import org.sqlite.SQLiteConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One connection. Its calls, and those of its statements, take turns, so the tile downloader's
 * thread and the lookups use it one at a time.
 */
public class Database
{
	private Connection connection;

	public synchronized void open(String filename, int mode) throws Exception
	{
		try
		{
			SQLiteConfig config = new SQLiteConfig();
			config.enableLoadExtension(true);
			connection = config.createConnection("jdbc:sqlite:" + filename);
			exec("SELECT load_extension('mod_spatialite')", null);
		}
		catch (SQLException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	/** No caller passes a callback: rows of exec are dropped. */
	public synchronized void exec(String sql, Object callback) throws Exception
	{
		try (Statement statement = connection().createStatement())
		{
			statement.execute(sql);
		}
		catch (SQLException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	public synchronized TableResult get_table(String sql) throws Exception
	{
		TableResult table = new TableResult();
		try (Statement statement = connection().createStatement())
		{
			if (statement.execute(sql))
			{
				ResultSet rs = statement.getResultSet();
				table.ncolumns = rs.getMetaData().getColumnCount();
				while (rs.next())
				{
					String[] row = new String[table.ncolumns];
					for (int i = 0; i < row.length; i++)
					{
						row[i] = rs.getString(i + 1);
					}
					table.rows.add(row);
				}
				table.nrows = table.rows.size();
			}
		}
		catch (SQLException e)
		{
			throw new Exception(e.getMessage());
		}
		return table;
	}

	public synchronized Stmt compile(String sql) throws Exception
	{
		try
		{
			return new Stmt(this, connection().prepareStatement(sql));
		}
		catch (SQLException e)
		{
			throw new Exception(e.getMessage());
		}
	}

	private Connection connection() throws Exception
	{
		if (connection == null)
		{
			throw new Exception("database not open");
		}
		return connection;
	}
}
