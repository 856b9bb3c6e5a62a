package app.settings;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Keeps the latest app log lines and track points in memory, so that feedback can attach them as
 * files/applog.txt and files/tracklog.txt.
 */
public abstract class AppLogger
{
	private static final int MAX_LINES = 2000;
	private static final LinkedList<String> appLog = new LinkedList<String>();
	private static final LinkedList<String> trackLog = new LinkedList<String>();

	public static void log(String tag, String msg)
	{
		Log.d(tag, String.valueOf(msg));
		add(appLog, tag + ": " + msg);
	}

	/** One line of the track log: a GPS fix and what the sign showed for it. */
	public static void track(String line)
	{
		add(trackLog, line);
	}

	public static void saveAppLog(Context context) throws IOException
	{
		save(context, "applog.txt", appLog);
	}

	public static void saveTrackLog(Context context) throws IOException
	{
		save(context, "tracklog.txt", trackLog);
	}

	private static void add(LinkedList<String> lines, String line)
	{
		String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		synchronized (lines)
		{
			lines.add(stamp + " " + line);
			if (lines.size() > MAX_LINES)
			{
				lines.removeFirst();
			}
		}
	}

	private static void save(Context context, String name, LinkedList<String> lines) throws IOException
	{
		StringBuilder text = new StringBuilder();
		synchronized (lines)
		{
			for (String line : lines)
			{
				text.append(line).append('\n');
			}
		}
		FileOutputStream os = new FileOutputStream(new File(context.getFilesDir(), name));
		try
		{
			os.write(text.toString().getBytes("UTF-8"));
		}
		finally
		{
			os.close();
		}
	}
}
