/*
 * Pairs the current weather with the daily forecast so both can travel as one Parcelable, for
 * example as the "INTENT_KEY_DATA" extra of the update broadcast that WeatherClientService sends.
 * Each part is written as a Java-serialized value, and CREATOR reads them back in the same order.
 */
package com.brinedor.weather.ipc.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;

/**
 * 当前天气和每日预报，随 ACTION_UPDATE_WEATHER 广播传递
 */
public class WeatherSetModel implements Parcelable {

    private final WeatherModel weatherModel;
    private final WeatherDailyModel dailyModel;

    public WeatherSetModel(WeatherModel weatherModel, WeatherDailyModel dailyModel) {
        this.weatherModel = weatherModel;
        this.dailyModel = dailyModel;
    }

    public WeatherModel getWeatherModel() {
        return weatherModel;
    }

    public WeatherDailyModel getDailyModel() {
        return dailyModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match createFromParcel: current weather first, then the daily forecast.
        dest.writeSerializable(weatherModel);
        dest.writeSerializable(dailyModel);
    }

    public static final Creator<WeatherSetModel> CREATOR = new Creator<WeatherSetModel>() {
        @Override
        public WeatherSetModel createFromParcel(Parcel in) {
            // The casts depend on that order; swapping the writes would throw ClassCastException
            // here.
            return new WeatherSetModel((WeatherModel) in.readSerializable(), (WeatherDailyModel) in.readSerializable());
        }

        @Override
        public WeatherSetModel[] newArray(int size) {
            return new WeatherSetModel[size];
        }
    };
}
