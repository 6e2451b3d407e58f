/*
 * Throttles refreshes triggered by the screen turning on, using a stored wall-clock timestamp to
 * allow at most one per ten minutes. When allowed, it schedules the refresh alarm if the main app
 * is installed; otherwise it asks the widget to show its refresh spinner.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.SharedPrefsHelper;
import com.brinedor.weather.widget.util.WidgetStatus;

public class ScreenListenerReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenListenerReceiver";

    /**
     * 10 * 60,000 = 600,000 ms between screen-on refreshes.
     */
    private static final long SCREEN_ON_INTERVAL_MILLIS = 10 * PeriodicRefreshReceiver.ONE_MINUTE_MILLIS;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        switch (intent.getAction()) {
            case Intent.ACTION_SCREEN_ON:
                refreshOnScreenOn(context);
                break;
            case Intent.ACTION_SCREEN_OFF:
                break;
        }
    }

    private void refreshOnScreenOn(Context context) {
        // The default of 0 makes the first screen-on always pass the interval check.
        long lastRefreshTime = SharedPrefsHelper.getLong(context, "screen_on", 0L);
        long now = System.currentTimeMillis();
        // Example: with the last refresh at T and the screen on at T + 300,000, 300,000 < 600,000,
        // so nothing runs and the stored time stays T. The next attempt is still measured from T.
        if (now - lastRefreshTime >= SCREEN_ON_INTERVAL_MILLIS) {
            SharedPrefsHelper.putLong(context, "screen_on", now);
            if (WidgetStatus.isMainAppInstalled(context)) {
                //已安装
                PeriodicRefreshReceiver.scheduleRefresh(context);
            } else {
                //没有安装主app

                WidgetProvider.sendAction(context, "com.weather.widget.WeatherClockWidgetVenezia.CLICK_REFRESH");

            }
        }
    }
}
