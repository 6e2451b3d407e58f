/*
 * Runs the app end to end so a person can look at the result. It serves a data file with
 * WeatherServer, places the widget, runs the services that placement started, waits until the
 * fetched city shows, then fires the refresh alarm and runs the services again. It prints what the
 * widget's text views show and draws the widget view to target/widget.png. The server is stopped
 * in finally so that its port is freed even when a step fails.
 */
package com.brinedor.weather.widget;

import static com.brinedor.weather.widget.HomeScreen.text;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.file.Path;

import weatherserver.WeatherServer;

/**
 * The start example: the weather server stand-in serves the data file named by -Dweather.data,
 * the widget is placed on a Robolectric home screen, Android's part (services, the refresh alarm)
 * is played, and what the widget shows is printed and drawn to target/widget.png.
 * Run: mvn test -Dtest=StartExample [-Dweather.data=FILE]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void run() throws Exception {
        // Used when -Dweather.data is not given; the path is relative to the working directory.
        String data = System.getProperty("weather.data", "stubs/weatherserver/sample-weather.txt");
        HttpServer server = WeatherServer.start(Path.of(data), WeatherServer.DEFAULT_PORT);
        try {
            int id = HomeScreen.placeWidget();
            // Placing the widget starts services; runStartedServices runs them and returns their
            // actions for printing.
            System.out.println("Widget placed; services run: " + HomeScreen.runStartedServices());
            // The fetch ends on its own thread, so this polls until the city text is non-empty and
            // fails with "timed out" after 10 seconds.
            HomeScreen.idleUntil(() -> !text(HomeScreen.widgetView(id), R.id.city).isEmpty());

            AlarmManager alarmManager = (AlarmManager) HomeScreen.app().getSystemService(Context.ALARM_SERVICE);
            // Fires the alarm that the widget scheduled, which starts the periodic refresh through
            // the service.
            shadowOf(alarmManager).fireAlarm(shadowOf(alarmManager).peekNextScheduledAlarm());
            System.out.println("Refresh alarm fired; services run: " + HomeScreen.runStartedServices());

            View view = HomeScreen.widgetView(id);
            // The temperature is drawn as an image, so there is no text to read and it is taken
            // from the cache instead.
            WeatherModel current = WeatherDataManager.getInstance(HomeScreen.app()).getWeatherSetModel().getWeatherModel();
            System.out.println("City:        " + text(view, R.id.city));
            System.out.println("Description: " + text(view, R.id.weather_des));
            System.out.println("Temperature: " + (int) current.getCurrentTemp() + "° (drawn as an image)");
            System.out.println("Today:       " + text(view, R.id.max_min));
            // Holds one row per forecast day after today.
            ViewGroup rows = view.findViewById(R.id.linearLayout);
            for (int i = 0; i < rows.getChildCount(); i++) {
                View row = rows.getChildAt(i);
                System.out.println("  " + text(row, R.id.item_week) + "  " + text(row, R.id.item_temp));
            }

            // The view is not attached to a window, so it must be measured and laid out at a fixed
            // 700x520 before drawing, or it would draw at zero size.
            view.measure(View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(520, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, 700, 520);
            Bitmap bitmap = Bitmap.createBitmap(700, 520, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // FileOutputStream throws if the target directory does not exist in the working
            // directory.
            try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Widget drawn to target/widget.png");
        } finally {
            // stop(0) closes the server without waiting for exchanges in progress.
            server.stop(0);
        }
    }
}
