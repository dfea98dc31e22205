/*
 * Dialog button handler that postpones the rate prompt: it moves the stored rate time to now plus
 * G.RATE_LATER_HOURS hours, under the key rateTheApp reads, then cancels the dialog.
 */
package com.torlano.funny.activities;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.torlano.funny.model.G;

import java.util.Date;

class RateLaterListener implements DialogInterface.OnClickListener
{
	final MainActivity activity;

	RateLaterListener(final MainActivity activity)
	{
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int witch)
	{
		long rateTime = new Date().getTime();
		// 48 hours in milliseconds: 3,600,000 × 48 = 172,800,000. This fits in int before being
		// added to the long.
		rateTime = rateTime + (3600000 * G.RATE_LATER_HOURS);

		final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
		SharedPreferences.Editor sharedEdit = sharedPref.edit();
		// Only the time moves; the use count stays, so the prompt can return on the first launch
		// after this time.
		sharedEdit.putLong("insolite_rate_time", rateTime);
		sharedEdit.apply();

		dialog.cancel();
	}
}
