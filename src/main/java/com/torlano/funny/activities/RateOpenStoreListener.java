/*
 * Dialog button handler that opens this app's store page and then marks rating done. It first
 * tries a market: link; when no app handles it, myStartActivity returns false and the https store
 * page is tried instead, with its result ignored.
 */
package com.torlano.funny.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.preference.PreferenceManager;

class RateOpenStoreListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;

	RateOpenStoreListener(final MainActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int witch)
	{
		Uri uri = Uri.parse("market://details?id=" + activity.getApplicationContext().getPackageName());
		Intent launch = new Intent(Intent.ACTION_VIEW, uri);

		if (activity.myStartActivity(launch) == false) {
			uri = Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getApplicationContext().getPackageName());
			launch = new Intent(Intent.ACTION_VIEW, uri);
			activity.myStartActivity(launch);
		}

		// Done is recorded whether or not either link opened.
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor sharedEdit = sharedPref.edit();
		sharedEdit.putBoolean("insolite_rate_done", true);
		sharedEdit.apply();

		dialog.cancel();
	}
}
