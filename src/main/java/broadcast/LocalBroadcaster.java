package broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * App-local broadcasts, handed on to androidx's LocalBroadcastManager.
 */
public class LocalBroadcaster
{
	private final LocalBroadcastManager manager;

	private LocalBroadcaster(Context context)
	{
		manager = LocalBroadcastManager.getInstance(context);
	}

	public static LocalBroadcaster getInstance(Context context)
	{
		return new LocalBroadcaster(context);
	}

	public boolean sendBroadcast(Intent intent)
	{
		return manager.sendBroadcast(intent);
	}

	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		manager.registerReceiver(receiver, filter);
	}

	public void unregisterReceiver(BroadcastReceiver receiver)
	{
		manager.unregisterReceiver(receiver);
	}
}
