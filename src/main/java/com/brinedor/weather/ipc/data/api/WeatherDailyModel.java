/*
 * Holds the forecast days as a list of WeatherDailyInfo, in the order WeatherDataManager.parse
 * read them, with index 0 meant to be today. Temperatures are stored as received, which the Fah
 * getters treat as Celsius and convert through WeatherModel.toFahrenheit on each call. Both
 * classes are Serializable so that WeatherSetModel can write them into a Parcel.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 每日预报，第一天是今天
 */
public class WeatherDailyModel implements Serializable {

    /**
     * The caller's list is held and returned as given, not copied.
     */
    private final ArrayList<WeatherDailyInfo> weathers;

    public WeatherDailyModel(ArrayList<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public ArrayList<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    public static class WeatherDailyInfo implements Serializable {

        private final long dt;
        private final double tempMax;
        private final double tempMin;
        private final int weatherIconID;

        /**
         * @param dt the day, as Unix seconds
         */
        public WeatherDailyInfo(long dt, double tempMax, double tempMin, int weatherIconID) {
            this.dt = dt;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.weatherIconID = weatherIconID;
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        /**
         * For example, a max of 1.5 gives 34.7.
         */
        public double getTempMaxFah() {
            return WeatherModel.toFahrenheit(tempMax);
        }

        /**
         * For example, a min of -4 gives 24.8.
         */
        public double getTempMinFah() {
            return WeatherModel.toFahrenheit(tempMin);
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
