/*
 * Draws the weather widget and wires its buttons, driven by broadcasts and the standard widget
 * callbacks. onReceive routes this app's custom actions to methods that build a RemoteViews for
 * the weather_widget layout and push it to every instance of this provider. updateWeatherViews
 * does the full redraw from a WeatherSetModel, then reapplies the saved background and click
 * targets with partial updates. The settings icon and whole-widget click depend on whether the
 * main app is installed. Lifecycle callbacks start the refresh alarm when widgets appear, and stop
 * the service and alarm when the last one is removed.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.BitmapUtil;
import com.brinedor.weather.widget.util.DateFormatUtil;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.SharedPrefsHelper;
import com.brinedor.weather.widget.util.TextStyleUtil;
import com.brinedor.weather.widget.util.WidgetStatus;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * widget视图管理类
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Set once updateWeatherViews has drawn real data; onUpdate skips its redraw from cache while
     * this is true.
     */
    private boolean weatherUpdated = false;
    /**
     * Holds the last background key read from preferences, overwritten on every
     * applyCustomBackground call.
     */
    private String lastBackgroundKey;

    /**
     * setPackage limits the broadcast to receivers in this app, which is how InstallationReceiver
     * and ScreenListenerReceiver reach onReceive below. Failures are printed and otherwise
     * ignored.
     */
    public static void sendAction(Context context, String action) {
        try {
            Intent intent = new Intent(action);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 接收处理广播入口
     * 1。刷新成功更新界面
     * 2。安装或移除主app时切换按钮。
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // super dispatches the standard widget broadcasts to onUpdate, onEnabled, onDeleted and
        // onDisabled. The switch then handles this app's own actions, and any other action falls
        // through with no effect.
        super.onReceive(context, intent);

        switch (intent.getAction()) {
            case "com.weather.widget.WeatherClockWidgetVenezia.ACTION_UPDATE_WEATHER":
                // The model arrives as a Parcelable extra; if it is missing, updateWeatherViews
                // ignores the null and the widget stays unchanged.
                updateWeatherViews(context, -1, intent.getParcelableExtra("INTENT_KEY_DATA"));
                break;
            case "com.weather.widget.WeatherClockWidgetVenezia.INSTALLED_MAINAPP":
                showSettingsButton(context);
                // The settings icon and the content click are pushed as two separate partial
                // updates.
                bindWidgetClickAlways(context);
                break;
            case "com.weather.widget.WeatherClockWidgetVenezia.REMOVE_MAINAPP":
                EventLogger.logEvent("移除主天气app");
                showLogoFallback(context);
                bindWidgetClick(context);
                break;
            case "com.weather.widget.WeatherClockWidgetVenezia.CLICK_REFRESH":
                EventLogger.logEvent("点击刷新按钮");
                // This only shows the spinner and restarts the refresh schedule, which also
                // requests weather right away when online.
                showRefreshProgress(context);
                break;

            case "com.weather.widget.WeatherClockWidgetVenezia.CLICK_SKIN":
                applyCustomBackground(context);
                break;

        }
    }

    //应用已保存的壁纸
    private void applyCustomBackground(Context context) {
        lastBackgroundKey = SharedPrefsHelper.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        // Null or empty means no background was saved, and the current image is left alone.
        if (lastBackgroundKey != null && !lastBackgroundKey.equals("")) {

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);//更新桌面ui
            remoteViews.setImageViewBitmap(R.id.widget_background,
                    BitmapUtil.transformBitmap(BitmapUtil.loadBitmap(lastBackgroundKey), 2));

            ComponentName componentName = new ComponentName(context, WidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Only the background image is sent, as a partial update, so the other views keep
            // their state.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Every update pass re-arms the alarm through scheduleRefresh.
        PeriodicRefreshReceiver.scheduleRefresh(context);
        // Redraws from the model cached by WeatherDataManager; if that model is null, nothing is
        // drawn.
        if (!weatherUpdated) {
            WeatherSetModel setModel = WeatherDataManager.getInstance(context).getWeatherSetModel();
            if (setModel != null) {
                updateWeatherViews(context, 0, setModel);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        EventLogger.logEvent("添加桌面小部件");
        // onEnabled runs when the first instance is added, so the refresh cycle starts even before
        // any onUpdate.
        PeriodicRefreshReceiver.scheduleRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        EventLogger.logEvent("移除桌面小部件");
        // onDisabled runs when the last instance is removed; stopping the service and cancelling
        // the alarm ends background refresh.
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelRefresh(context);
        super.onDisabled(context);
    }

    private void showRefreshProgress(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        // INVISIBLE keeps the icon's space while the progress view shows, so the layout does not
        // shift.
        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);

        PeriodicRefreshReceiver.scheduleRefresh(context);

        // A new Timer per click, cancelled by its task once run; the task builds its own
        // RemoteViews because it runs after this method has returned.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                RemoteViews restoreViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                restoreViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                restoreViews.setViewVisibility(R.id.progress, View.GONE);

                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), restoreViews);
                timer.cancel();
            }
        };

        // 5 * 1000 = 5,000 ms after the click the icon comes back, whether or not new data has
        // arrived by then.
        timer.schedule(task, 5 * PeriodicRefreshReceiver.MILLIS_PER_SECOND);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Both this update and the timer's are partial, so they touch only the refresh icon and
        // the progress view.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }

    /**
     * 更新天气信息
     */
    public void updateWeatherViews(Context context, int appWidgetId, WeatherSetModel weatherSetModel) {
        // Nothing is drawn unless the set model, its current-weather model and the app's
        // WeatherConfig are all non-null.
        if (weatherSetModel != null) {
            WeatherModel weatherModel = weatherSetModel.getWeatherModel();
            if (weatherModel != null) {
                // The flag is set before the config check, so a null config still stops onUpdate
                // from redrawing from cache.
                weatherUpdated = true;
                //如果数据不为空.
                WeatherConfig weatherConfig = App.getInstance().getWeatherConfig();
                //  温度单位数据
                if (weatherConfig != null) {

                    //需要库存的 widget 元件 ComponentName
                    ComponentName componentName = new ComponentName(context, WidgetProvider.class);
                    //widget 主题页
                    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);//更新桌面ui
                    remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
                    remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);

                    // Every successful draw makes the icon and content visible and hides
                    // loading_error.
                    remoteViews.setViewVisibility(R.id.loading_error, View.GONE);
                    //设置城市
                    remoteViews.setTextViewText(R.id.city, weatherModel.getCity());
                    //天气描述
                    remoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());
                    // The pixel size for the temperature text, which is rendered into a bitmap
                    // with TextStyleUtil's typeface rather than set as text.
                    int size = context.getResources().getDimensionPixelSize(R.dimen.widget_sp);

                    //设置天气icon
                    remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));

                    // Unit 0 selects the plain getters and any other value the Fah getters; the
                    // daily rows repeat the same choice. The int cast drops the fraction toward
                    // zero, so 21.8 shows as 21° and -3.7 as -3°. Locale.ENGLISH keeps Western
                    // digits.
                    if (weatherConfig.getTemperatureUnit() == 0) {
                        Bitmap tempBitmap = BitmapUtil.textToBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()),
                                TextStyleUtil.getTypeface(), size, Color.WHITE);

                        remoteViews.setImageViewBitmap(R.id.temp, tempBitmap);
                    } else {
                        Bitmap tempBitmap = BitmapUtil.textToBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()),
                                TextStyleUtil.getTypeface(), size, Color.WHITE);

                        remoteViews.setImageViewBitmap(R.id.temp, tempBitmap);
                    }
                    // Sets the skin and refresh clicks on this RemoteViews before the full update,
                    // and pushes the settings icon and content click as partial updates.
                    bindClickHandlers(context, remoteViews);
                    WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();
                    // Without daily data, the max/min text and the forecast rows are not set here,
                    // so the full update shows the layout's defaults for them.
                    if (weatherDailyModel != null && weatherDailyModel.getWeathers() != null) {//请求成功


                        List<WeatherDailyModel.WeatherDailyInfo> list;

                        // At most five days are used: day 0 fills the max/min header and days 1 to
                        // 4 become rows. Example: seven days gives subList(0, 5), one header and
                        // four rows. A single day gives the header and no rows.
                        if (weatherDailyModel.getWeathers().size() > 5) {
                            list = weatherDailyModel.getWeathers().subList(0, 5);
                        } else {
                            list = weatherDailyModel.getWeathers();
                        }

                        // Removes any children the container holds before the rows are added.
                        remoteViews.removeAllViews(R.id.linearLayout);

                        for (int i = 0; i < list.size(); i++) {
                            final WeatherDailyModel.WeatherDailyInfo weatherDailyInfo = list.get(i);

                            if (i == 0) {
                                if (weatherConfig.getTemperatureUnit() == 0) {
                                    remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH,
                                            "%d°/%d°",
                                            (int) weatherDailyInfo.getTempMax(), (int) weatherDailyInfo.getTempMin()));
                                } else {
                                    remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH,
                                            "%d°/%d°",
                                            (int) weatherDailyInfo.getTempMaxFah(), (int) weatherDailyInfo.getTempMinFah()));

                                }

                                // Day 0 only feeds the header and gets no row.
                                continue;
                            }


                            //初始化一个新的Item视图
                            RemoteViews itemView = new RemoteViews(context.getPackageName(), R.layout.item);
                            //设置Item视图上的数据
                            if (weatherConfig.getTemperatureUnit() == 0) {
                                itemView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH,
                                        "%d°/%d°",
                                        (int) weatherDailyInfo.getTempMax(), (int) weatherDailyInfo.getTempMin()));
                            } else {
                                itemView.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH,
                                        "%d°/%d°",
                                        (int) weatherDailyInfo.getTempMaxFah(), (int) weatherDailyInfo.getTempMinFah()));
                            }
                            // Each row shows the weekday of its getDt value, that day's max/min in
                            // the chosen unit, and its icon.
                            itemView.setTextViewText(R.id.item_week, DateFormatUtil.formatWeekday(weatherDailyInfo.getDt()));
                            itemView.setImageViewResource(R.id.item_weather, getWeatherIconRes(weatherDailyInfo.getWeatherIconID()));
                            remoteViews.addView(R.id.linearLayout, itemView);
                        }


                    }

                    AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
                    // One RemoteViews for every instance, so all widgets of this provider show the
                    // same data. This full update replaces what was pushed before it, so the
                    // background, settings icon and widget click are pushed after it.
                    appWidgetManager.updateAppWidget(componentName, remoteViews);
                    //设置widget背景
                    applyCustomBackground(context);
                    bindClickHandlers(context, remoteViews);
                }
            }
        }

    }


    /**
     * 根据天气代码 ，设置图片
     *
     * @param weatherCode
     */
    public int getWeatherIconRes(int weatherCode) {
        // Codes outside 1 to 19, such as 0 or 20, keep the default clear icon. Several codes share
        // an image: 6 and 7 both give brokenclouds, and 11 to 14 give rain.
        int rid = R.mipmap.clear;

        switch (weatherCode) {
            //晴，有云
            case 1:
                rid = R.mipmap.nt_clear;
                break;
            case 2:
                rid = R.mipmap.fewclouds;
                break;
            case 3:
                rid = R.mipmap.nt_fewclouds;
                break;
            //多云
            case 4:
                rid = R.mipmap.scatteredclouds;
                break;
            case 5:
                rid = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                rid = R.mipmap.brokenclouds;
                break;
            case 7:
                rid = R.mipmap.brokenclouds;
                break;
            case 8:
                rid = R.mipmap.fog;
                break;
            case 9:
                rid = R.mipmap.fog;
                break;
            case 10:
                rid = R.mipmap.hazy;
                break;
            //雨
            case 11:
                rid = R.mipmap.rain;
                break;
            case 12:
                rid = R.mipmap.rain;
                break;
            case 13:
                rid = R.mipmap.rain;
                break;
            case 14:
                rid = R.mipmap.rain;
                break;
            //雪
            case 15:
                rid = R.mipmap.snow;
                break;
            case 16:
                rid = R.mipmap.tstorms;
                break;
            case 17:
                rid = R.mipmap.snow;
                break;
            case 18:
                rid = R.mipmap.snow;
                break;
            case 19:
                rid = R.mipmap.rain;
                break;
        }
        return rid;
    }

    /**
     * getLaunchIntentForPackage returns null when the package has no launchable activity; the
     * exception from addFlags is then caught with the others and only printed.
     */
    public void launchMainApp(Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");

            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used when the main app is absent: the settings slot shows the logo, and tapping it sends
     * CLICK_WIDGET to WeatherClientService instead of CLICK_SETTING.
     */
    public void showLogoFallback(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            // Every PendingIntent here uses request code 0. They stay distinct because each
            // carries a different action, and FLAG_UPDATE_CURRENT reuses an existing match.
            remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class)
                            .setAction("com.weather.widget.WeatherClockWidgetVenezia.CLICK_WIDGET"),
                    PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }

    /**
     * Counterpart of showLogoFallback for when the main app is installed: the settings icon shows,
     * and tapping it sends CLICK_SETTING.
     */
    public void showSettingsButton(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction("com.weather.widget.WeatherClockWidgetVenezia.CLICK_SETTING"),
                PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }

    /**
     * Pushes the same CLICK_WIDGET binding on the content area as bindWidgetClickAlways; this one
     * also catches and prints exceptions.
     */
    public void bindWidgetClick(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        try {
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class)
                            .setAction("com.weather.widget.WeatherClockWidgetVenezia.CLICK_WIDGET"),
                    PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }

    public void bindWidgetClickAlways(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

        remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction("com.weather.widget.WeatherClockWidgetVenezia.CLICK_WIDGET"),
                PendingIntent.FLAG_UPDATE_CURRENT));

        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }

    /**
     * Checks installation twice and pushes two partial updates, one for the settings icon and one
     * for the content click. It then sets the skin and refresh clicks on the given RemoteViews,
     * which the caller must push itself.
     */
    private void bindClickHandlers(Context context, RemoteViews remoteViews) {
        if (WidgetStatus.isMainAppInstalled(context)) {
            showSettingsButton(context);
        } else {
            showLogoFallback(context);
        }

        if (!WidgetStatus.isMainAppInstalled(context)) {
            bindWidgetClick(context);
        } else {
            bindWidgetClickAlways(context);
        }

        //skin
        Intent skinIntent = new Intent(context, WeatherClientService.class);
        skinIntent.setAction("com.weather.widget.WeatherClockWidgetVenezia.CLICK_SKIN");
        PendingIntent skinPendingIntent = PendingIntent.getService(context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_skin, skinPendingIntent);
        //refresh
        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.WeatherClockWidgetVenezia.CLICK_REFRESH");
        PendingIntent refreshPendingIntent = PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh, refreshPendingIntent);
    }
}
