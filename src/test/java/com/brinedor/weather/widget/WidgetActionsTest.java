/*
 * Robolectric tests that drive the weather widget through HomeScreen helpers and check what each
 * action leaves behind: which service actions start, what the widget views show, which activity
 * opens and which alarms are scheduled. A test places a widget, delivers broadcasts, clicks views
 * or fires alarms, and then drains the queues of started services and activities. Each helper that
 * reads a queue takes items off it, so a check sees only what the latest action started. Install
 * state, alarms and network come from the shadowed package, alarm and connectivity managers.
 */
package com.brinedor.weather.widget;

import static com.brinedor.weather.widget.HomeScreen.REQUEST_WEATHER;
import static com.brinedor.weather.widget.HomeScreen.app;
import static com.brinedor.weather.widget.HomeScreen.broadcast;
import static com.brinedor.weather.widget.HomeScreen.runStartedServices;
import static com.brinedor.weather.widget.HomeScreen.text;
import static com.brinedor.weather.widget.HomeScreen.widgetView;
import static com.brinedor.weather.widget.WeatherWidgetTest.iconShown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.brinedor.weather.widget.receiver.InstallationReceiver;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.List;

/**
 * The widget's buttons, the main app's install and removal, screen-on, the refresh
 * alarm and the widget's removal.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetActionsTest {

    /**
     * The package whose install, removal and launch activity the widget reacts to; installMainApp
     * registers it.
     */
    private static final String MAIN_APP = "com.brinedor.temperature.weather";
    private static final String ALARM = PeriodicRefreshReceiver.PERIODIC_ALARM_ACTION;

    /**
     * Adds the package plus an activity with a MAIN/LAUNCHER filter, so the package answers
     * launcher queries such as PackageManager.getLaunchIntentForPackage and clicks can open it.
     */
    private static void installMainApp() throws Exception {
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = MAIN_APP;
        pm.installPackage(info);
        ComponentName launcher = new ComponentName(MAIN_APP, MAIN_APP + ".MainActivity");
        pm.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(launcher, filter);
    }

    /**
     * Weather drawn on the widget binds its buttons.
     */
    private static int placeWidgetWithWeather() {
        // Services started while placing and drawing are drained here, so a later click returns
        // only what the click itself started.
        int id = HomeScreen.placeWidget();
        broadcast(WeatherWidgetTest.weather(2, 3));
        runStartedServices();
        return id;
    }

    /**
     * Returns what runStartedServices reports after the click, which the tests compare with
     * service action names.
     */
    private static List<String> click(int widgetId, int viewId) {
        widgetView(widgetId).findViewById(viewId).performClick();
        return runStartedServices();
    }

    /**
     * getNextStartedActivity takes the head of the queue, so back-to-back calls each check one new
     * start, and null means nothing was started since the last call.
     */
    private static String startedActivityPackage() {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getPackageName();
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Android's part: Robolectric registers manifest receivers by their actions alone and drops
     * the package scheme, so the package broadcast is delivered here as Android delivers it.
     */
    private static void packageBroadcast(String action, String packageName) {
        // A null package name gives an intent with no data URI, which one test uses to check that
        // such a broadcast starts nothing; idling the main looper runs work the receiver posted
        // before the test asserts.
        new InstallationReceiver().onReceive(app(), new Intent(action, packageName == null ? null : Uri.parse("package:" + packageName)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void refreshClickShowsTheSpinnerForFiveSecondsAndRefetches() throws Exception {
        int id = placeWidgetWithWeather();
        // One click starts two services in this order: the click action, then the weather request.
        assertEquals(List.of("com.weather.widget.WeatherClockWidgetVenezia.CLICK_REFRESH", REQUEST_WEATHER),
                click(id, R.id.iv_refresh));
        assertEquals(View.VISIBLE, widgetView(id).findViewById(R.id.progress).getVisibility());
        assertEquals(View.INVISIBLE, widgetView(id).findViewById(R.id.iv_refresh).getVisibility());
        assertEquals("Rome", text(widgetView(id), R.id.city));
        // The time from showing the spinner to hiding it, rounded to whole seconds, must be 5, so
        // 5.4 s passes and 5.6 s, which rounds to 6, fails.
        long shown = System.nanoTime();
        HomeScreen.idleUntil(() -> widgetView(id).findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(5, Math.round((System.nanoTime() - shown) / 1e9));
        assertEquals(View.VISIBLE, widgetView(id).findViewById(R.id.iv_refresh).getVisibility());
        assertEquals("Rome", text(widgetView(id), R.id.city));
    }

    @Test
    public void skinClickAppliesTheWallpaperAtHalfSize() {
        int id = placeWidgetWithWeather();
        ImageView background = widgetView(id).findViewById(R.id.widget_background);
        click(id, R.id.iv_skin);
        // The first click happens before any wallpaper is set.
        assertNull("no wallpaper, background as it was", background.getDrawable());

        // A 40 by 30 wallpaper must come back as 20 by 15, halved on each side.
        PhoneWallpaperShadow.setWallpaper(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        click(id, R.id.iv_skin);
        assertEquals("Rome", text(widgetView(id), R.id.city));
        Bitmap shown = ((BitmapDrawable) background.getDrawable()).getBitmap();
        assertEquals(20, shown.getWidth());
        assertEquals(15, shown.getHeight());
        // A later weather broadcast must leave the applied background in place; the view is looked
        // up again in case the redraw replaced it.
        broadcast(WeatherWidgetTest.weather(2, 3));
        assertNotNull(((ImageView) widgetView(id).findViewById(R.id.widget_background)).getDrawable());
    }

    @Test
    public void widgetAndSettingsClicksOpenTheMainApp() throws Exception {
        installMainApp();
        int id = placeWidgetWithWeather();
        // With the main app installed, the settings button shows the settings icon.
        assertEquals(R.mipmap.icon_settings, iconShown(widgetView(id).findViewById(R.id.iv_setting)));
        click(id, R.id.relativeLayout);
        assertEquals(MAIN_APP, startedActivityPackage());
        click(id, R.id.iv_setting);
        assertEquals(MAIN_APP, startedActivityPackage());
    }

    @Test
    public void mainAppInstallShowsSettingsOpensItAndRefreshes_removalFallsBackToTheLogo() throws Exception {
        int id = placeWidgetWithWeather();
        // Takes the alarm that placing the widget scheduled off the queue, so the peek after the
        // install sees the alarm scheduled later.
        alarms().getNextScheduledAlarm();

        installMainApp();
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        assertEquals(MAIN_APP, startedActivityPackage());
        assertEquals(R.mipmap.icon_settings, iconShown(widgetView(id).findViewById(R.id.iv_setting)));
        assertEquals("Rome", text(widgetView(id), R.id.city));
        assertEquals(List.of(REQUEST_WEATHER), runStartedServices());
        // 30 × 60 × 1000 = 1,800,000 ms, a 30-minute repeat.
        assertEquals(30 * 60 * 1000L, alarms().peekNextScheduledAlarm().getIntervalMs());
        click(id, R.id.relativeLayout);
        assertEquals(MAIN_APP, startedActivityPackage());

        // The package is dropped first, so the package manager already lacks it when the removal
        // broadcast is handled, as on a device.
        shadowOf(app().getPackageManager()).removePackage(MAIN_APP);
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, MAIN_APP);
        assertEquals(R.mipmap.weather_logo, iconShown(widgetView(id).findViewById(R.id.iv_setting)));
        // Without the main app, a widget click starts only the CLICK_WIDGET service action and
        // opens no activity.
        assertEquals(List.of("com.weather.widget.WeatherClockWidgetVenezia.CLICK_WIDGET"), click(id, R.id.relativeLayout));
        assertNull(startedActivityPackage());
    }

    @Test
    public void mainAppInstallActsOnlyOnItsFirstInstall() throws Exception {
        installMainApp();
        // A broadcast naming another package, or no package at all, must open nothing even though
        // the main app is installed.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, "com.example.other");
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, null);
        assertNull(startedActivityPackage());

        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        assertEquals(MAIN_APP, startedActivityPackage());
        // A second ADDED broadcast for the same package opens nothing.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, MAIN_APP);
        assertNull(startedActivityPackage());
    }

    @Test
    public void screenOnRefreshesAtMostEveryTenMinutes() throws Exception {
        installMainApp();
        HomeScreen.placeWidget();
        // Drains what placing the widget started, so the first screen-on is judged alone.
        runStartedServices();

        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(List.of(REQUEST_WEATHER), runStartedServices());
        // A second screen-on right after the first falls inside the ten-minute limit and requests
        // nothing.
        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(List.of(), runStartedServices());
    }

    private static List<String> fireAlarm() {
        // Peeking leaves the alarm scheduled, so each call fires the same alarm again.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        return runStartedServices();
    }

    @Test
    public void alarmRequestsWeatherOnlyOnlineWithAWidgetPlaced() {
        // With no widget placed, the alarm starts only its own action and requests no weather.
        PeriodicRefreshReceiver.scheduleRefresh(app());
        runStartedServices();
        assertEquals(List.of(ALARM), fireAlarm());

        HomeScreen.placeWidget();
        runStartedServices();
        assertEquals(List.of(ALARM, REQUEST_WEATHER), fireAlarm());

        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(List.of(ALARM), fireAlarm());
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndCancelsTheAlarm() {
        int id = HomeScreen.placeWidget();
        runStartedServices();
        // The launcher's part: Android tells the provider that its last widget is gone.
        shadowOf(AppWidgetManager.getInstance(app())).getAppWidgetProviderFor(id)
                .onReceive(app(), new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));

        // Disabling the provider must stop WeatherClientService.
        assertEquals(new ComponentName(app(), WeatherClientService.class), shadowOf(app()).getNextStoppedService().getComponent());
        // A null peek means no alarm is left scheduled.
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
