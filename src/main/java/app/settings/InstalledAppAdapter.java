/*
 * Lists installed applications as rows with a label, an icon and a checkbox bound to
 * AppPreferences. The constructor loads the enabled set and sorts the passed list in place by
 * display label, so positions follow that order. Each checkbox change adds or removes the row's
 * package and calls saveApps, which writes the set and reloads it, so the shared static table
 * stays in step with storage.
 */
package app.settings;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zennolix.mapsspeedlimits.R;

import java.util.Collections;
import java.util.List;

public class InstalledAppAdapter extends ArrayAdapter<ApplicationInfo>
{
	private Context context = null;
	private List<ApplicationInfo> apps = null;
	private PackageManager packageManager = null;
	private AppPreferences ap = null;

	public InstalledAppAdapter(Context context, int textViewResourceId, List<ApplicationInfo> objects)
	{
		super(context, textViewResourceId, objects);
		this.context = context;
		this.apps = objects;
		ap = new AppPreferences( context );
		// Loading here sets the loaded flag that saveApps checks; without it, a first toggle that
		// unchecks an app would store nothing.
		ap.loadApps();
		packageManager = context.getPackageManager();
		Collections.sort(apps, new ApplicationInfo.DisplayNameComparator(packageManager));
	}

	@Override
	public ApplicationInfo getItem(int position)
	{
		return apps != null ? apps.get(position) : null;
	}
	
	@Override
	public int getCount()
	{
		return apps != null ? apps.size() : 0;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{ 
		if( convertView == null )
		{
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.applications_row, null);
		}
	  
		ApplicationInfo appinfo = apps.get(position);
		if( appinfo != null )
		{	  
			TextView appname = convertView.findViewById(R.id.tvApplicationName);
			CheckBox appcheck = convertView.findViewById(R.id.cbApplicationRun);
			// The package name is carried on the tag, so a recycled row's listener acts on the app
			// now shown rather than the one it was first bound to.
			appcheck.setTag( appinfo.packageName );
			appcheck.setChecked( ap.isAppEnabled(appinfo.packageName) );
			appcheck.setOnCheckedChangeListener
			(
				new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton cb, boolean isChecked)
					{
						if( isChecked )
						{
							ap.addApp((String) cb.getTag());
						}
						else
						{
							ap.removeApp((String) cb.getTag());
						}
						ap.saveApps();
					}
				}
			);
			ImageView appicon = convertView.findViewById(R.id.ivApplicationIcon);
			
			// The label and icon are resolved through the PackageManager on every bind.
			appname.setText(appinfo.loadLabel(packageManager));
			appicon.setImageDrawable(appinfo.loadIcon(packageManager));
		}
		
		return convertView;
	}	
}
