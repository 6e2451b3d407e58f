package com.brinedor.weather.widget;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Android's and the launcher's part, as Robolectric lets a test play it: placing the widget,
 * running the services that were started and delivering what is queued on the main thread.
 */
final class HomeScreen {

    static final String REQUEST_WEATHER = "com.weather.widget.WeatherClockWidgetVeneziaservice.REQUEST_WEATHER_DAT";

    private HomeScreen() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static int placeWidget() {
        // A full update replaces what the widget shows, as on Android.
        shadowOf(AppWidgetManager.getInstance(app())).setAlwaysRecreateViewsDuringUpdate(true);
        int id = shadowOf(AppWidgetManager.getInstance(app())).createWidget(WidgetProvider.class, R.layout.weather_widget);
        shadowOf(Looper.getMainLooper()).idle();
        return id;
    }

    static View widgetView(int id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    static String text(View root, int viewId) {
        return ((TextView) root.findViewById(viewId)).getText().toString();
    }

    /**
     * Sends the broadcast to this app and delivers it.
     */
    static void broadcast(Intent intent) {
        app().sendBroadcast(intent.setPackage(app().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs every started service command, and what those start in turn, as Android would.
     *
     * @return the actions run
     */
    static List<String> runStartedServices() {
        List<String> actions = new ArrayList<>();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app()).getNextStartedService()) != null; ) {
            actions.add(intent.getAction());
            Robolectric.buildService(WeatherClientService.class, intent).create().startCommand(0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    /**
     * Delivers main-thread work until the condition holds, as a fetch ends on its own thread.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
