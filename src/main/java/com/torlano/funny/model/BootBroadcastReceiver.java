/*
 * Broadcast receiver whose onReceive returns at once without reading its context or intent.
 */
package com.torlano.funny.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
