/*
 * Dialog button handler that stops the rate prompt for the current app version: it sets the done
 * flag rateTheApp checks and cancels the dialog. A new version clears the flag again.
 */
package com.torlano.funny.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

class RateNeverListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;

	RateNeverListener(final MainActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int witch)
	{
		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor sharedEdit = sharedPref.edit();
		sharedEdit.putBoolean("insolite_rate_done", true);
		sharedEdit.apply();

		dialog.cancel();
	}
}
