/*
 * Keeps widget weather fresh with an inexact repeating alarm and handles its tick. scheduleRefresh
 * asks WeatherClientService for data right away, then arms a 30-minute elapsed-realtime alarm.
 * cancelRefresh disarms the alarm with an equal PendingIntent. onReceive starts the same data
 * request on the periodic action, but only while connected and with refresh enabled.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.ConnectionChecker;
import com.brinedor.weather.widget.util.WidgetStatus;
import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * 循环更新广播
 */
public class PeriodicRefreshReceiver extends BroadcastReceiver {

    public static final long MICROS_PER_SECOND = 1000L * 1000L;
    public static final int MILLIS_PER_SECOND = 1000;
    /**
     * 60 * 1000 = 60,000 ms; ONE_HOUR_MILLIS is 3,600,000 ms, well inside int range.
     */
    public static final int ONE_MINUTE_MILLIS = 60 * MILLIS_PER_SECOND;
    public static final int ONE_HOUR_MILLIS = 60 * ONE_MINUTE_MILLIS;

    public static final String PERIODIC_ALARM_ACTION =
            "com.weather.widget.WeatherClockWidgetVenezia.receiver.action.widget.PERIODIC_ALARM";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // If any check fails or the intent is null, the tick is dropped without retry, and the
        // next alarm tries again.
        if (ConnectionChecker.isConnected() && WidgetStatus.isRefreshEnabled(context) && intent != null) {
            final String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case PERIODIC_ALARM_ACTION:
                        WeatherClientService.startAction(context,
                                "com.weather.widget.WeatherClockWidgetVeneziaservice.REQUEST_WEATHER_DAT");
                        break;
                }
            }
        }

    }

    /**
     * When offline it does nothing: no immediate request and no alarm, and any alarm set earlier
     * stays as it was.
     */
    public static void scheduleRefresh(Context context) {

        if (ConnectionChecker.isConnected()) {
            final AlarmManager alarmManager = (AlarmManager) context
                    .getSystemService(Context.ALARM_SERVICE);
            // 30 * 60,000 = 1,800,000 ms, used both as the first delay and as the repeat interval.
            int timeout = 30 * ONE_MINUTE_MILLIS;

            WeatherClientService.startAction(context,
                    "com.weather.widget.WeatherClockWidgetVeneziaservice.REQUEST_WEATHER_DAT");
            // The service component, the action and request code 0 identify this PendingIntent;
            // FLAG_UPDATE_CURRENT reuses a matching one.
            final PendingIntent intent = PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION),
                    PendingIntent.FLAG_UPDATE_CURRENT);
            // Cancelling first restarts the schedule from this call, so the first tick comes about
            // 30 minutes after the latest call rather than after an older one.
            alarmManager.cancel(intent);
            // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and may wake the
            // device. Inexact repeating lets the system batch the ticks.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + timeout, timeout, intent);
        }
    }

    public static void cancelRefresh(Context context) {
        final AlarmManager alarmManager = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        // This is built equal to the scheduled intent so that AlarmManager.cancel matches the
        // alarm; FLAG_CANCEL_CURRENT also cancels the existing PendingIntent.
        final PendingIntent intent = PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class).setAction(PERIODIC_ALARM_ACTION),
                PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(intent);

    }

}
