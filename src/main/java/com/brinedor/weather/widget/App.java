package com.brinedor.weather.widget;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.util.SharedPrefsHelper;

public class App extends Application {

    private static App instance;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Android delivers SCREEN_ON and SCREEN_OFF only to receivers registered at run time.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenListenerReceiver(), filter);
    }

    /**
     * The temperature unit is a stored setting, 0 (°C) until set.
     */
    public WeatherConfig getWeatherConfig() {
        return new WeatherConfig((int) SharedPrefsHelper.getLong(this, "KEY_TEMPERATURE_UNIT", 0L));
    }
}
