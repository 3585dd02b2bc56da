package com.cylevel.pollenallergyalert.model;

import java.io.Serializable;

public class PollenDay implements Serializable {
    private static final long serialVersionUID = 4275170182749627107L;

    // Cached forecasts store these fields by name, so the names stay: treeLevel holds the high
    // temperature, grassLevel the low, weedLevel the chance of rain, moldLevel the humidity,
    // ragweedLevel the wind speed and category the weather condition code.
    private float overallIndex;
    private int treeLevel;
    private int grassLevel;
    private int weedLevel;
    private int moldLevel;
    private int ragweedLevel;
    private String category;

    public float getOverallIndex() {
        return overallIndex;
    }

    public void setOverallIndex(float overallIndex) {
        this.overallIndex = overallIndex;
    }

    public void setHighTemperature(int highTemperature) {
        this.treeLevel = highTemperature;
    }

    public int getHighTemperature() {
        return treeLevel;
    }

    public void setLowTemperature(int lowTemperature) {
        this.grassLevel = lowTemperature;
    }

    public int getLowTemperature() {
        return grassLevel;
    }

    public void setPrecipitationChance(int precipitationChance) {
        this.weedLevel = precipitationChance;
    }

    public String getWeatherCondition() {
        return category;
    }

    public void setHumidity(int humidity) {
        this.moldLevel = humidity;
    }

    public int getPrecipitationChance() {
        return weedLevel;
    }

    public void setWindSpeed(int windSpeed) {
        this.ragweedLevel = windSpeed;
    }

    public int getHumidity() {
        return moldLevel;
    }

    public int getWindSpeed() {
        return ragweedLevel;
    }

    public void setWeatherCondition(String weatherCondition) {
        this.category = weatherCondition;
    }
}
