/*
 * Receives Firebase Cloud Messaging data messages and turns each one into either in-app feedback
 * or a system notification. On API 26 and above, onCreate makes sure two notification channels
 * exist. One is for messages, with the packaged mess sound and private lock-screen visibility; the
 * other covers everything else, with the default sound. onMessageReceived reads title, text,
 * sound, badge, do and with from the data map. In the foreground it broadcasts or shows an alert
 * through the Model; otherwise it posts a notification that reopens MainActivity with the same
 * extras. onNewToken forwards refreshed tokens to the Model.
 */
package com.torlano.funny.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torlano.funny.R;
import com.torlano.funny.activities.MainActivity;

import java.util.Date;
import java.util.Map;
import java.util.Random;

public class FcmListenerService extends FirebaseMessagingService
{
	private static final String channelIdMessages = "insolite_messages";
	private static final String channelIdOthers = "insolite_others";
	private static final String EXTRA_TITLE = "title";
	private static final String EXTRA_TEXT = "text";
	private static final String EXTRA_SOUND = "sound";
	private static final String EXTRA_BADGE = "badge";
	private static final String EXTRA_DO = "do";
	private static final String EXTRA_WITH = "with";
	/**
	 * Time of the last sound played by a pre-API-26 notification, shared by all instances; it
	 * starts at 0, so the first sound always plays.
	 */
	private static long lastSoundTime = 0;

	/**
	 * A channel's sound, vibration, visibility and badge are set only when the channel is first
	 * created. For an existing channel only the name is refreshed, when the string resource no
	 * longer matches it, because Android keeps the other settings once a channel exists.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			if(notificationManager != null)
			{
				// Le channel message
				NotificationChannel channel = notificationManager.getNotificationChannel(channelIdMessages);
				if(channel == null)
				{
					NotificationApiHelper.prepare();
					channel = NotificationApiHelper.createChannel(channelIdMessages, getString(R.string.channel_name_messages),
							NotificationManager.IMPORTANCE_DEFAULT);
					channel.enableVibration(false);
					channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
					Uri sound = getSoundFromName(this, "mess");
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(
							AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
							.build();
					channel.setSound(sound, audioAttributes);
					channel.setShowBadge(true);
					notificationManager.createNotificationChannel(channel);
				}
				else
				{
					String name = getString(R.string.channel_name_messages);
					// createNotificationChannel on an existing id updates only its name and
					// description, so this renames the channel without touching the user's
					// settings.
					if(name != null && !name.contentEquals(channel.getName()))
					{
						channel.setName(name);
						channel.setDescription("");
						notificationManager.createNotificationChannel(channel);
					}
				}

				// Le channel Others
				channel = notificationManager.getNotificationChannel(channelIdOthers);
				if(channel == null)
				{
					NotificationApiHelper.prepare();
					channel = NotificationApiHelper.createChannel(channelIdOthers, getString(R.string.channel_name_others),
							NotificationManager.IMPORTANCE_DEFAULT);
					channel.enableVibration(false);
					channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
					Uri sound = getSoundFromName(this, "default");
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(
							AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
					channel.setSound(sound, audioAttributes);
					channel.setShowBadge(true);
					notificationManager.createNotificationChannel(channel);
				}
				else
				{
					String name = getString(R.string.channel_name_others);
					if(name != null && !name.contentEquals(channel.getName()))
					{
						channel.setName(name);
						channel.setDescription("");
						notificationManager.createNotificationChannel(channel);
					}
				}
			}
		}
	}

	/**
	 * Null or empty tokens are dropped, and when Model.getModel() returns null the token is not
	 * sent.
	 */
	@Override
	public void onNewToken(String token)
	{
		super.onNewToken(token);
		// Envoi du token au serveur
		if(token != null && !token.equals(""))
		{
			Model model = Model.getModel();
			if(model != null)
				model.apiUpdateToken(token);
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		super.onMessageReceived(message);

		Map<String, String> data = message.getData();

		final String title = data.get(EXTRA_TITLE);
		final String text = data.get(EXTRA_TEXT);
		final String sound = data.get(EXTRA_SOUND);
		final String strBadge = data.get(EXTRA_BADGE);
		final String doAction = data.get(EXTRA_DO);
		final String withParam = data.get(EXTRA_WITH);

		// Messages without text are ignored entirely, including their badge.
		if(text != null && text.length() > 0)
		{
			Model model = Model.getInstance();
			if(model != null && model.isAppInForeground())
			{
				// Both do and with must be non-empty to be routed as an action. The broadcast is
				// limited to this package by setPackage and carries message, action and param as
				// extra keys.
				if(doAction != null && doAction.length() > 0 && withParam != null && withParam.length() > 0)
				{
					Intent dataIntent = new Intent(G.BROADCAST_PUSH);
					dataIntent.setPackage(getPackageName());
					dataIntent.putExtra(EXTRA_TITLE, title);
					dataIntent.putExtra("message", text);
					dataIntent.putExtra("action", doAction);
					dataIntent.putExtra("param", withParam);
					sendBroadcast(dataIntent);
				}
				else
				{
					// Otherwise the requested sound plays once, or nothing for an unknown name,
					// and the Model shows an alert dialog.
					Uri soundUri = getSoundFromName(this, sound);
					if(soundUri != null)
					{
						final Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), soundUri);
						// getRingtone gives null when the sound cannot be opened; the alert still shows.
						if(r != null)
							r.play();
					}
					model.dialogAlertPush(title, text);
				}
			}
			else
			{
				// The app name replaces a missing or empty title.
				String tmpTitle = title;
				if(tmpTitle == null || tmpTitle.length() == 0)
					tmpTitle = getApplicationContext().getString(R.string.app_name);

				Intent repIntent = new Intent(this, MainActivity.class);
				// SINGLE_TOP with CLEAR_TOP brings an existing MainActivity to the top and hands
				// it these extras instead of stacking a new instance.
				repIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				repIntent.putExtra(EXTRA_TITLE, tmpTitle);
				repIntent.putExtra("message", text);

				if(doAction != null)
					repIntent.putExtra("action", doAction);
				if(withParam != null)
					repIntent.putExtra("param", withParam);

				// getIdentifier returns 0 when no drawable named notification exists.
				int icon = getApplicationContext().getResources().getIdentifier("notification", "drawable", getApplicationContext().getPackageName());

				NotificationCompat.Builder notificationBuilder;
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					String channelId = channelIdOthers;
					// Only the action mess goes to the messages channel; on these versions the
					// sound comes from the channel, not from the sound field.
					if("mess".equals(doAction))
						channelId = channelIdMessages;
					notificationBuilder = new NotificationCompat.Builder(this, channelId).setSmallIcon(icon)
							.setWhen(System.currentTimeMillis()).setContentTitle(tmpTitle).setContentText(text);
					notificationBuilder.setColor(NotificationApiHelper.getColor(this, R.color.backGround));
				}
				else
				{
					notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(icon).setWhen(System.currentTimeMillis())
							.setContentTitle(tmpTitle).setContentText(text);
				}
				// Failures while looking up or decoding the large icon are ignored, so the
				// notification is still posted without it.
				try
				{
					int logo = getApplicationContext().getResources().getIdentifier("icon", "drawable",
							getApplicationContext().getPackageName());
					notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), logo));
				}
				catch(Throwable ignored)
				{
				}

				Random generator = new Random();
				// The random id keeps notifications from replacing each other. As the
				// PendingIntent request code, it also keeps each PendingIntent distinct, so an
				// earlier one's extras are not reused.
				int notificationId = generator.nextInt(Integer.MAX_VALUE);

				// API 31 and above require an explicit mutability flag; older versions get 0.
				int flag =  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ? PendingIntent.FLAG_MUTABLE : 0;
				PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, repIntent, flag);
				notificationBuilder.setContentIntent(pendingIntent);

				// Before API 26 the sound is set per notification, and one within 3000 ms of the
				// last played sound is dropped. Sounds at 0 ms and 1200 ms leave the second
				// silent; a third at 3500 ms plays and resets the clock.
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				{
					Uri soundUri = getSoundFromName(this, sound);
					if(soundUri != null)
					{
						// Gérer les bips consécutifs
						long currentTime = new Date().getTime();
						if(Math.abs(currentTime - lastSoundTime) >= 3000)
						{
							notificationBuilder.setSound(soundUri);
							lastSoundTime = currentTime;
						}
						else
							notificationBuilder.setSound(null);
					}
					else
					{
						notificationBuilder.setSound(null);
					}
				}
				// Tapping the notification dismisses it.
				notificationBuilder.setAutoCancel(true);
				NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
				if(notificationManager != null)
					notificationManager.notify(notificationId, notificationBuilder.build());
				// The badge is updated only when the badge key is present: "3" gives 3, while a
				// non-number leaves 0, which is still applied.
				int badge = 0;
				if(strBadge != null)
				{
					try
					{
						badge = Integer.valueOf(strBadge);
					}
					catch(Exception ignored)
					{
					}
					Model.setAppBadge(this, badge);
				}
			}
		}
	}

	/**
	 * Maps mess and tic to raw resources in this package, and default to the system notification
	 * sound; null, empty or any other name gives null, meaning silence.
	 */
	private Uri getSoundFromName(Context context, String name)
	{
		Uri soundUri = null;
		if(name != null && name.length() > 0)
		{
			if("mess".equals(name))
			{
				soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/mess");
			}
			else if("tic".equals(name))
			{
				soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/tic");
			}
			else if("default".equals(name))
			{
				soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			}
		}
		return soundUri;
	}
}
