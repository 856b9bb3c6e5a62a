/*
 * Keeps the enabled package names in a Hashtable and mirrors them to one pipe-joined string under
 * the "applications" key in private shared preferences. Callers load, change entries with addApp
 * or removeApp, then call saveApps, which writes the string and reloads the table from it.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Enumeration;
import java.util.Hashtable;

public class AppPreferences
{
	/**
	 * Static, so every instance shares one set while each keeps its own loaded flag; only the keys
	 * matter, and the int[]{1} values are placeholders.
	 */
	private static Hashtable enabledApps = new Hashtable();
	private static Hashtable cache = new Hashtable();

	private SharedPreferences prefs;
	
	private boolean pendingSave = false;
	private boolean loaded = false;
	
	public AppPreferences(Context context)
	{
		prefs = context.getSharedPreferences("com.zennolix.mapsspeedlimits", Context.MODE_PRIVATE);
	}
	
	public void addApp(String pkgname)
	{
		if( !loaded )
		{
			this.loadApps();
		}
		if( !enabledApps.containsKey(pkgname) )
		{
			enabledApps.put(pkgname, new int[]{1});
		}		
	}
	
	public void loadApps()
	{
		loaded = true;
		String appstr = prefs.getString("applications", "");
		AppLogger.log("APM", "read " + appstr);
		enabledApps.clear();
		if( appstr != "" )
		{
			// The pipe is escaped because split takes a regex; "a|b" yields keys a and b.
			String[] apps = appstr.split("\\|");
			for( int i=0; i < apps.length; i++ )
			{
				try
				{
					enabledApps.put(apps[i], new int[]{1});
				}
				catch( Exception e )
				{
				}
			}
		}
		else
		{
			//Need to init with defaults
			enabledApps.put("com.zennolix.mapsspeedlimits", new int[]{1});
			enabledApps.put("com.google.android.apps.maps", new int[]{1});
		}		
	}
	
	public void removeApp( String pkgname)
	{
		if( enabledApps.containsKey(pkgname) )
		{
			enabledApps.remove(pkgname);
		}		
	}
	
	public boolean isAppEnabled( String pkgname )
	{
		return enabledApps.containsKey(pkgname);
	}
	
	public void saveApps()
	{
		if( !loaded )
		{
			return;
		}
		final String DELIMITER = "|";
		String txt = "";
		// The package also used as the preferences file name is put back before writing, so it is
		// always stored as enabled.
		if( !enabledApps.containsKey("com.zennolix.mapsspeedlimits") )
		{
			//Need to hold on to this one in any case
			enabledApps.put("com.zennolix.mapsspeedlimits", new int[]{1});
		}
		Enumeration keys = enabledApps.keys();
		while( keys.hasMoreElements() )
		{
			String pkg = (String)keys.nextElement();
			txt += (txt=="" ? "" : DELIMITER) + pkg;
		}	
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("applications", txt);
		editor.commit();
		
		loaded = false;
		this.loadApps();
	}
}
