/*
 * Started service that dispatches on the intent action. The weather request runs
 * WeatherDataManager.requestWeather on a new thread and broadcasts the result back to this
 * package. The skin click saves the wallpaper and then forwards the action to WidgetProvider,
 * refresh clicks and the periodic alarm are forwarded unchanged, and the widget and settings
 * clicks launch the main app. A missing or unknown action does nothing, and every command returns
 * START_NOT_STICKY.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.SharedPrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 天气服务：获取天气，并处理小部件的点击和刷新闹钟
 */
public class WeatherClientService extends Service {

    /**
     * Each call reaches onStartCommand with the given action, whether or not the service is
     * already running.
     */
    public static void startAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is used only through started commands.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Android may pass a null intent, which is treated the same as having no action.
        String action = intent == null ? null : intent.getAction();
        if (action != null) {
            switch (action) {
                case "com.weather.widget.WeatherClockWidgetVeneziaservice.REQUEST_WEATHER_DAT":
                    // The network fetch needs its own thread, because Android throws
                    // NetworkOnMainThreadException for network I/O on the main thread.
                    new Thread(this::requestWeather).start();
                    break;
                case "com.weather.widget.WeatherClockWidgetVenezia.CLICK_SKIN":
                    // Saves before forwarding, so the stored background path is written before the
                    // action is sent on.
                    saveWallpaper();
                    WidgetProvider.sendAction(this, action);
                    break;
                case "com.weather.widget.WeatherClockWidgetVenezia.CLICK_REFRESH":
                case PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION:
                    WidgetProvider.sendAction(this, action);
                    break;
                case "com.weather.widget.WeatherClockWidgetVenezia.CLICK_WIDGET":
                case "com.weather.widget.WeatherClockWidgetVenezia.CLICK_SETTING":
                    new WidgetProvider().launchMainApp(this);
                    break;
            }
        }
        // If the process is killed, the service is not restarted to redo the command.
        return START_NOT_STICKY;
    }

    /**
     * Runs off the main thread; a failed fetch leaves the cache and the widget as they were.
     */
    private void requestWeather() {
        try {
            WeatherSetModel setModel = WeatherDataManager.getInstance(this).requestWeather();
            // setPackage limits delivery to this app, and the model travels as a Parcelable extra;
            // nothing is sent when the fetch fails.
            sendBroadcast(new Intent("com.weather.widget.WeatherClockWidgetVenezia.ACTION_UPDATE_WEATHER")
                    .setPackage(getPackageName())
                    .putExtra("INTENT_KEY_DATA", setModel));
        } catch (Exception e) {
            // Catching Exception covers IOException, JSONException and runtime errors, so a failed
            // fetch is only logged and does not crash the process.
            EventLogger.logEvent("获取天气失败: " + e);
        }
    }

    /**
     * Saves the phone's current wallpaper to a file of the app, for the skin button to apply.
     */
    private void saveWallpaper() {
        Drawable wallpaper = WallpaperManager.getInstance(this).getDrawable();
        // A null wallpaper or a drawable that is not a bitmap leaves the file and the stored path
        // unchanged.
        if (!(wallpaper instanceof BitmapDrawable)) {
            return;
        }
        // Fixed file name, so each save overwrites the one before.
        File file = new File(getFilesDir(), "widget_background.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            ((BitmapDrawable) wallpaper).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            // An IOException from opening the file skips this put, so the old path stays stored.
            SharedPrefsHelper.putString(this, "KEY_LASTEST_WIDGET_BACKGROUND", file.getPath());
        } catch (IOException e) {
            EventLogger.logEvent("保存壁纸失败: " + e);
        }
    }
}
