/*
 * Robolectric tests that serve a fixed Oslo data file from WeatherServer before each test, stop it
 * afterwards, and check the widget through HomeScreen. Some tests fill the cache by calling
 * requestWeather directly, and fetchAndShow fetches through the started service. Others broadcast
 * a hand-built update to check the drawing rules: Celsius and Fahrenheit text, a header for today
 * with at most four forecast rows, the icon fallback, and an update with no data.
 */
package com.brinedor.weather.widget;

import static com.brinedor.weather.widget.HomeScreen.REQUEST_WEATHER;
import static com.brinedor.weather.widget.HomeScreen.app;
import static com.brinedor.weather.widget.HomeScreen.broadcast;
import static com.brinedor.weather.widget.HomeScreen.text;
import static com.brinedor.weather.widget.HomeScreen.widgetView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.util.SharedPrefsHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import weatherserver.WeatherServer;

/**
 * Placing the widget, and the weather fetched and drawn.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetTest {

    /**
     * The same action string WeatherClientService broadcasts after a successful fetch.
     */
    static final String UPDATE_WEATHER = "com.weather.widget.WeatherClockWidgetVenezia.ACTION_UPDATE_WEATHER";

    private HttpServer server;

    @Before
    public void serveOslo() throws IOException {
        // Written in the line format WeatherServer reads: current fields, then one day line per
        // forecast day; with two days, the first becomes the header and the second the only row.
        Path data = Files.createTempFile("weather", ".txt");
        Files.writeString(data, "city=Oslo\ndescription=Light snow\nicon=15\ntemp=-3.9\n"
                + "day=2026-12-16,1.5,-4,15\nday=2026-12-17,3,-2,11\n");
        server = WeatherServer.start(data, WeatherServer.DEFAULT_PORT);
    }

    @After
    public void stopServer() {
        // Stopping frees the port for the next test's server.
        server.stop(0);
    }

    @Test
    public void placedWidgetDrawsCachedWeatherAndArmsTheRefresh() throws Exception {
        // Fills the cache, then stops the server, so the only weather the new widget can show
        // comes from the cache.
        WeatherDataManager.getInstance(app()).requestWeather();
        server.stop(0);

        int id = HomeScreen.placeWidget();

        assertEquals("Oslo", text(widgetView(id), R.id.city));
        assertEquals(View.GONE, widgetView(id).findViewById(R.id.loading_error).getVisibility());
        // Placement must still start a fresh weather request even though cached weather is shown.
        assertEquals(REQUEST_WEATHER, shadowOf(app()).getNextStartedService().getAction());
        AlarmManager alarmManager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // A repeating refresh alarm of 30 * 60 * 1000 = 1,800,000 ms, which is 30 minutes.
        assertEquals(30 * 60 * 1000L, shadowOf(alarmManager).peekNextScheduledAlarm().getIntervalMs());
    }

    /**
     * With an empty cache the loading/error view shows at first; after the started services run
     * and the fetch thread finishes, Oslo appears.
     */
    private View fetchAndShow() throws Exception {
        int id = HomeScreen.placeWidget();
        assertEquals(View.VISIBLE, widgetView(id).findViewById(R.id.loading_error).getVisibility());
        HomeScreen.runStartedServices();
        HomeScreen.idleUntil(() -> text(widgetView(id), R.id.city).equals("Oslo"));
        View view = widgetView(id);
        assertEquals("Light snow", text(view, R.id.weather_des));
        // Two days minus today, which goes in the header, leaves one row.
        assertEquals(1, ((ViewGroup) view.findViewById(R.id.linearLayout)).getChildCount());
        return view;
    }

    @Test
    public void fetchedWeatherIsDrawnInCelsius() throws Exception {
        View view = fetchAndShow();
        // 1.5 shows as 1, so the fraction is dropped, not rounded.
        assertEquals("1°/-4°", text(view, R.id.max_min));
        assertEquals("3°/-2°", text(view, R.id.item_temp));
    }

    @Test
    public void fetchedWeatherIsDrawnInFahrenheit() throws Exception {
        // Stored before placement; any non-zero unit selects °F through App.getWeatherConfig.
        SharedPrefsHelper.putLong(app(), "KEY_TEMPERATURE_UNIT", 1);
        View view = fetchAndShow();
        // 1.5 → 34.7 → 34 and -4 → 24.8 → 24.
        assertEquals("34°/24°", text(view, R.id.max_min));
        // 3 → 37.4 → 37 and -2 → 28.4 → 28.
        assertEquals("37°/28°", text(view, R.id.item_temp));
    }

    @Test
    public void failedFetchKeepsTheCachedWeather() throws Exception {
        WeatherDataManager manager = WeatherDataManager.getInstance(app());
        // The first fetch caches Oslo; after the stop, the second fetch's connection is refused.
        manager.requestWeather();
        server.stop(0);

        assertThrows(IOException.class, manager::requestWeather);
        // The IOException came before the put, so the cached text is unchanged.
        assertEquals("Oslo", manager.getWeatherSetModel().getWeatherModel().getCity());
    }

    /**
     * Builds an update broadcast without the network: Rome at 18° with the given icon, and days
     * 86400 s apart with max 20 + i and min 10 + i.
     */
    static Intent weather(int icon, int days) {
        ArrayList<WeatherDailyModel.WeatherDailyInfo> list = new ArrayList<>();
        for (int i = 0; i < days; i++) {
            list.add(new WeatherDailyModel.WeatherDailyInfo(1797422400L + i * 86400L, 20 + i, 10 + i, icon));
        }
        return new Intent(UPDATE_WEATHER).putExtra("INTENT_KEY_DATA",
                new WeatherSetModel(new WeatherModel("Rome", "Clear", icon, 18), new WeatherDailyModel(list)));
    }

    static int iconShown(ImageView view) {
        // Resource id the shown drawable was created from, so it can be compared with mipmap ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void forecastShowsTodayInTheHeaderAndAtMostFourRows() {
        int id = HomeScreen.placeWidget();
        broadcast(weather(11, 7));
        ViewGroup rows = widgetView(id).findViewById(R.id.linearLayout);
        assertEquals("20°/10°", text(widgetView(id), R.id.max_min));
        assertEquals(4, rows.getChildCount());
        assertEquals("24°/14°", text(rows.getChildAt(3), R.id.item_temp));
        assertEquals(R.mipmap.rain, iconShown(rows.getChildAt(0).findViewById(R.id.item_weather)));

        // A single day gives a header only; the seven-day rows from before are gone, because a
        // full update replaces the views.
        broadcast(weather(11, 1));
        assertEquals(0, ((ViewGroup) widgetView(id).findViewById(R.id.linearLayout)).getChildCount());
    }

    @Test
    public void iconCodesOutsideOneToNineteenShowClear() {
        int id = HomeScreen.placeWidget();
        broadcast(weather(16, 2));
        assertEquals(R.mipmap.tstorms, iconShown(widgetView(id).findViewById(R.id.icon_weather)));
        broadcast(weather(20, 2));
        assertEquals(R.mipmap.clear, iconShown(widgetView(id).findViewById(R.id.icon_weather)));
        broadcast(weather(0, 2));
        assertEquals(R.mipmap.clear, iconShown(widgetView(id).findViewById(R.id.icon_weather)));
    }

    @Test
    public void updateWithoutDataLeavesTheWidgetAsItWas() {
        int id = HomeScreen.placeWidget();
        broadcast(new Intent(UPDATE_WEATHER));
        assertEquals(View.VISIBLE, widgetView(id).findViewById(R.id.loading_error).getVisibility());
        assertEquals("", text(widgetView(id), R.id.city));
    }
}
