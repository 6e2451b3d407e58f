/*
 * Fetches the weather JSON from the server URL held in a string resource, parses it into a
 * WeatherSetModel, and keeps the raw JSON text in the app's preferences. requestWeather parses
 * before it stores, so only text that parsed is ever cached. getWeatherSetModel parses that cached
 * text again on each call and returns null when nothing is stored or it no longer parses.
 * getInstance hands out one shared instance per application context.
 */
package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.SharedPrefsHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * 天气数据：从天气服务器获取，并缓存最后一次的结果
 */
public class WeatherDataManager {

    /**
     * Preferences key for the raw JSON text of the last fetch that parsed, not for a parsed model.
     */
    private static final String KEY_WEATHER_JSON = "KEY_WEATHER_JSON";

    /**
     * Shared instance, replaced whenever getInstance receives a different application context than
     * the one it holds.
     */
    private static WeatherDataManager instance;

    private final Context context;

    private WeatherDataManager(Context context) {
        this.context = context;
    }

    public static synchronized WeatherDataManager getInstance(Context context) {
        // Reduces any context to the application context, so the static instance never holds an
        // Activity or Service passed in.
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new WeatherDataManager(appContext);
        }
        return instance;
    }

    /**
     * The last weather fetched, kept in the app's preferences across a process restart; null
     * before the first fetch.
     */
    public WeatherSetModel getWeatherSetModel() {
        // No parsed copy is kept in memory; the cached text is parsed on every call.
        String json = SharedPrefsHelper.getString(context, KEY_WEATHER_JSON, null);
        try {
            return json == null ? null : parse(json);
        } catch (JSONException e) {
            // Cached text that no longer parses is treated the same as an empty cache.
            return null;
        }
    }

    /**
     * GETs the weather server's JSON and caches it; on any failure the cache stays as it was.
     */
    public WeatherSetModel requestWeather() throws IOException, JSONException {
        // getInputStream throws IOException on a refused connection or an HTTP error status, which
        // happens before anything is cached.
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.weather_server_url)).openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the body until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // The body is decoded as UTF-8 whatever the response headers say.
            String json = out.toString(StandardCharsets.UTF_8.name());
            // Parsing comes before the put, so a malformed body throws JSONException and the
            // previous cache stays; failedFetchKeepsTheCachedWeather relies on this.
            WeatherSetModel setModel = parse(json);
            SharedPrefsHelper.putString(context, KEY_WEATHER_JSON, json);
            return setModel;
        } finally {
            // In finally, so the connection is released on failure as well as on success.
            connection.disconnect();
        }
    }

    /**
     * Expects an object with "current" {city, description, icon, temp} and a "daily" array of {dt,
     * max, min, icon}; a missing key or an unconvertible value throws JSONException.
     */
    private static WeatherSetModel parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject current = root.getJSONObject("current");
        WeatherModel weatherModel = new WeatherModel(current.getString("city"), current.getString("description"),
                current.getInt("icon"), current.getDouble("temp"));

        JSONArray daily = root.getJSONArray("daily");
        ArrayList<WeatherDailyModel.WeatherDailyInfo> weathers = new ArrayList<>();
        // Keeps the server's order, so daily[0] becomes the first day, meant to be today; an empty
        // array gives an empty list.
        for (int i = 0; i < daily.length(); i++) {
            JSONObject day = daily.getJSONObject(i);
            weathers.add(new WeatherDailyModel.WeatherDailyInfo(day.getLong("dt"), day.getDouble("max"),
                    day.getDouble("min"), day.getInt("icon")));
        }
        return new WeatherSetModel(weatherModel, new WeatherDailyModel(weathers));
    }
}
