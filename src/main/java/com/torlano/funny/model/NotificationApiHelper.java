/*
 * Static wrappers that FcmListenerService uses to create notification channels and read colors;
 * prepare does nothing. The shown callers invoke them only on API 26 and above.
 */
package com.torlano.funny.model;

import android.app.NotificationChannel;

final class NotificationApiHelper
{
	// Dummy prepare function to call the API
	static void prepare() { }

	static int getColor(final FcmListenerService service,
						final int id)
	{
		return service.getColor(id);
	}

	static NotificationChannel createChannel(final String id,
                                             final CharSequence name,
                                             final int importance)
	{
		return new NotificationChannel(id, name, importance);
	}
}
