/*
 * Reacts to the platform's package add and remove broadcasts, but only for the main weather app's
 * package. While a preference flag is still unset, an add records the flag and tells the widget
 * through a package-scoped broadcast. If the main app is then reported installed, it also launches
 * it and starts the periodic refresh. A removal sends the matching removal broadcast so the widget
 * falls back to its logo.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.SharedPrefsHelper;
import com.brinedor.weather.widget.util.WidgetStatus;

/**
 * 监听主app的安装和卸载，首次安装时打开主程序
 */
public class InstallationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry the package as their data, so without data there is nothing to
        // match and the receiver returns early.
        if (intent == null || intent.getData() == null) {
            return;
        }

        String action = intent.getAction();
        // For a package: URI, the scheme-specific part is the bare package name that the cases
        // below compare.
        String data = intent.getData().getSchemeSpecificPart();

        switch (action) {
            case Intent.ACTION_PACKAGE_ADDED:  // 安装软件
                if ("com.brinedor.temperature.weather".equals(data)) {

                    // Setting the flag here makes this branch run only once per preference store,
                    // so later adds of the main app skip the launch and the scheduling.
                    if (!SharedPrefsHelper.getBoolean(context, "first_installed", false)) {
                        SharedPrefsHelper.putBoolean(context, "first_installed", true);
                        EventLogger.logEvent("激活天气主app");

                        // This is sent before the launch, so WidgetProvider swaps its buttons
                        // whether or not the launch below succeeds.
                        WidgetProvider.sendAction(context, "com.weather.widget.WeatherClockWidgetVenezia.INSTALLED_MAINAPP");
                        if (WidgetStatus.isMainAppInstalled(context)) {

                            final PackageManager packageManager = context.getPackageManager();
                            try {
                                Intent launchIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                // NEW_TASK is needed to start an activity from a receiver context.
                                // Any launch failure, including a null launch intent, is
                                // swallowed, and refresh scheduling still follows.
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                        | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(launchIntent);
                            } catch (Exception e) {
                            }


                            PeriodicRefreshReceiver.scheduleRefresh(context);

                        }
                    }
                }
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather".equals(data)) {

                    // Removal leaves first_installed set, so installing the main app again does
                    // not repeat the launch.
                    EventLogger.logEvent("移除主天气app");
                    WidgetProvider.sendAction(context, "com.weather.widget.WeatherClockWidgetVenezia.REMOVE_MAINAPP");
                }
                break;
        }
    }
}
