/*
 * Background service that, once created, keeps a main-thread Handler ticking a counter every
 * minute and asks the system to restart it after it is killed. A crash handler installed on the
 * main thread schedules the service to start again five seconds later and exits the process.
 * isRunning lets other code check whether it is among the running services. The service cannot be
 * bound.
 */
package com.torlano.funny.model;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

public class InsoliteService extends Service
{
    private Model model;
    private Handler handler;
    /**
     * 60000 ms between ticks.
     */
    private static final long TIMER_INTERVAL = 1 * 60 * 1000;
    private long count;

    public InsoliteService()
    {
        super();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Kept so the crash handler can pass the error on when a restart cannot be scheduled.
        final Thread.UncaughtExceptionHandler defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable ex) {
                Intent intent = new Intent(getApplicationContext(), InsoliteService.class);
                // FLAG_ONE_SHOT with a fixed request code allows only one pending restart at a
                // time. From API 31 a mutability flag is required, and getService fails without one.
                PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 240768, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                if(pendingIntent != null)
                {
                    AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
                    if(alarmManager != null)
                    {
                        // Wakes the device 5000 ms from now on the boot-relative clock.
                        // System.exit ends the process, so the default handler below runs only
                        // when the PendingIntent or the AlarmManager was null.
                        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 5000, pendingIntent);
                        System.exit(2);
                    }
                }
                if(defaultUEH != null)
                    defaultUEH.uncaughtException(thread, ex);
            }
        });

        model = Model.getModel(this);
        count = 0;

        // Bound to the looper of the thread running onCreate, so the runnable runs on that thread.
        handler = new Handler();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                count++;
                // Re-posting itself on each run keeps the loop going until onDestroy clears the
                // queue.
                handler.postDelayed(this, TIMER_INTERVAL);
            }
        };
        handler.post(runnable);
    
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_STICKY asks the system to recreate the service after killing it, passing a null
        // intent.
        return START_STICKY;
    }
	
	@Override
	public void onDestroy()
	{
        if(handler != null)
             handler.removeCallbacksAndMessages(null);
        // The handler set in onCreate holds this service; the main thread goes back to the default.
        Thread.currentThread().setUncaughtExceptionHandler(null);

        super.onDestroy();
    }

    private static boolean isServiceRunning(Context context, Class<?> serviceClass)
    {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by class name against the running services; manager is assumed non-null.
        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if(serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }

    public static boolean isRunning(Context context)
    {
        return isServiceRunning(context, InsoliteService.class);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
}
