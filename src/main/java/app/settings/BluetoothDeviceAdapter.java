/*
 * Shows Bluetooth devices as rows with a name and a checkbox whose state comes from a
 * BluetoothPreferences instance loaded once in the constructor. Toggling a checkbox adds or
 * removes that device's address and saves right away, so the stored "bluetoothconfig" string
 * changes with each click.
 */
package app.settings;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zennolix.mapsspeedlimits.R;

import java.util.List;

public class BluetoothDeviceAdapter extends ArrayAdapter<BluetoothDevice>
{
	private Context context = null;
	private List devices = null;
	private BluetoothPreferences btprefs = null;

	public BluetoothDeviceAdapter(Context context, int textViewResourceId, List objects)
	{
		super(context, textViewResourceId, objects);
		this.context = context;
		this.devices = objects;
		this.btprefs = new BluetoothPreferences( context );
		this.btprefs.loadDevices();		
	}

	@Override
	public BluetoothDevice getItem(int position)
	{
		// Returns null when no list was given, and getCount then reports zero.
		return devices != null ? (BluetoothDevice)devices.get(position) : null;
	}
	
	@Override
	public int getCount()
	{
		return devices != null ? devices.size() : 0;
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
			convertView = inflater.inflate(R.layout.btdevices_row, null);
		}
	  
		BluetoothDevice device = (BluetoothDevice)this.devices.get(position);
		if( device != null )
		{	  
			TextView tvDeviceName = convertView.findViewById(R.id.tvDeviceName);
			CheckBox cbDevice = convertView.findViewById(R.id.cbDevice);
			// The address travels on the tag so the listener acts on whichever device the recycled
			// row now shows. It is set before setChecked, so a listener from an earlier binding
			// that fires there writes back the state just read for this address.
			cbDevice.setTag( device.getAddress() );
			cbDevice.setChecked( this.btprefs.isDeviceEnabled(device.getAddress()) );
			cbDevice.setOnCheckedChangeListener
			(
				new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton cb, boolean isChecked)
					{
						if( isChecked )
						{
							btprefs.addDevice((String) cb.getTag());
						}
						else
						{
							btprefs.removeDevice((String) cb.getTag());
						}
						btprefs.saveDevices();
					}
				}
			);
			tvDeviceName.setText(device.getName());
		}
		
		return convertView;
	}	
}
