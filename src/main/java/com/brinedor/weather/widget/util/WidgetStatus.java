/*
 * Answers two questions from system services: whether the main app's package is installed, found
 * by asking PackageManager for it, and whether any WidgetProvider widget is placed.
 */
package com.brinedor.weather.widget.util;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.receiver.WidgetProvider;

public class WidgetStatus {

    public static boolean isMainAppInstalled(Context context) {
        try {
            // Flags 0: only the package's existence matters, and NameNotFoundException means it is
            // not installed.
            context.getPackageManager().getPackageInfo("com.brinedor.temperature.weather", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Refreshing is wanted while at least one of this app's widgets is on the home screen.
     */
    public static boolean isRefreshEnabled(Context context) {
        // An empty id array means no widget of this provider is placed, so refreshing is off.
        return AppWidgetManager.getInstance(context)
                .getAppWidgetIds(new ComponentName(context, WidgetProvider.class)).length > 0;
    }
}
