/*
 * Holds the enabled Bluetooth addresses in a per-instance Hashtable, persisted as a pipe-joined
 * string under "bluetoothconfig". addDevice, isBluetoothConnected and isDeviceEnabled load on
 * first use. saveDevices writes only after a load, so an instance that never loaded leaves the
 * stored string untouched.
 */
package app.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.zennolix.mapsspeedlimits.BluetoothReceiver;

import java.util.Enumeration;
import java.util.Hashtable;

public class BluetoothPreferences
{
	private Hashtable devices = new Hashtable();
	private SharedPreferences prefs;
	private boolean loaded = false;

	public BluetoothPreferences(Context context)
	{
		prefs = context.getSharedPreferences("com.zennolix.mapsspeedlimits", Context.MODE_PRIVATE);
	}
	
	public void addDevice(String btaddr)
	{
		if( !loaded )
		{
			this.loadDevices();
		}
		if( !this.devices.containsKey(btaddr) )
		{
			this.devices.put(btaddr, new int[]{1});
		}		
	}

	public boolean isBluetoothConnected()
	{
		if( !loaded )
		{
			this.loadDevices();
		}
		
		Enumeration e = devices.keys();
		while( e.hasMoreElements() )
		{
			String btaddr = (String)e.nextElement();
			// Returns true as soon as any saved address is a key in the receiver's static
			// connectedDevices table; with no saved devices the result is false.
			if( BluetoothReceiver.connectedDevices.containsKey(btaddr) )
			{
				AppLogger.log("BluetoothPreferenceManager/getBluetoothConnected", "true");
				return true;
			}
		}
		
		AppLogger.log("BluetoothPreferenceManager/getBluetoothConnected", "false");
		return false;
	}	
	
	public void loadDevices()
	{
		loaded = true;
		String btdevicestr = prefs.getString("bluetoothconfig", "");
		this.devices.clear();
		// An empty string means no devices, and unlike the app list no defaults are added; "AA|BB"
		// becomes keys AA and BB.
		if( !btdevicestr.equals("") )
		{
			String[] btdevices = btdevicestr.split("\\|");
			for( int i=0; i < btdevices.length; i++ )
			{
				try
				{
					this.devices.put(btdevices[i], new int[]{1});
				}
				catch( Exception e )
				{
				}
			}	
		}
	}
	
	public void removeDevice( String btaddr)
	{
		this.devices.remove(btaddr);
	}
	
	public boolean isDeviceEnabled( String btaddr )
	{
		if( !loaded )
		{
			this.loadDevices();
		}		
		return this.devices.containsKey(btaddr);
	}
	
	public void saveDevices()
	{
		if( !loaded )
		{
			return;
		}
		
		final String DELIMITER = "|";
		String txt = "";
		Enumeration keys = this.devices.keys();
		while( keys.hasMoreElements() )
		{
			String btaddr = (String)keys.nextElement();
			txt += (txt=="" ? "" : DELIMITER) + btaddr;
		}	
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString("bluetoothconfig", txt);
		editor.commit();
	}
}
