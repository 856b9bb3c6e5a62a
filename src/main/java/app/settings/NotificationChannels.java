/*
 * Builds a NotificationChannel from the given id, name and importance level.
 */
package app.settings;

import android.app.NotificationChannel;

public abstract class NotificationChannels
{
	public static NotificationChannel createChannel(String id, CharSequence name, int importance)
	{
		return( new NotificationChannel(id, name, importance) );
	}
}
