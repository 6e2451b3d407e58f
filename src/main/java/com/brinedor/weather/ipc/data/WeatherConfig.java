package com.brinedor.weather.ipc.data;

/**
 * 天气显示设置
 */
public class WeatherConfig {

    private final int temperatureUnit;

    /**
     * @param temperatureUnit 0 for °C, any other value for °F
     */
    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
