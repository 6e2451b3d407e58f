/*
 * Current conditions read from the "current" object: city, description, icon code and a
 * temperature in Celsius, with a Fahrenheit getter. toFahrenheit is package-private so that
 * WeatherDailyInfo uses the same conversion.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * 当前天气
 */
public class WeatherModel implements Serializable {

    private final String city;
    private final String weatherDesc;
    private final int weatherIconID;
    private final double currentTemp;

    public WeatherModel(String city, String weatherDesc, int weatherIconID, double currentTemp) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.weatherIconID = weatherIconID;
        this.currentTemp = currentTemp;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return toFahrenheit(currentTemp);
    }

    /**
     * Computed in double: -3.9 * 9 = -35.1, / 5 = -7.02, + 32 = 24.98.
     */
    static double toFahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }
}
