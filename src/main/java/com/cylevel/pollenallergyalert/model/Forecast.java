/*
 * Holds a forecast for one place. The map itself holds each day's weather keyed by day index in
 * ascending order, and a second sorted map holds the pollen details per index. The constructor
 * creates an empty place, an empty detail map and a timestamp of now; units default to degrees
 * Fahrenheit and miles per hour.
 */
package com.cylevel.pollenallergyalert.model;

import android.support.annotation.NonNull;

import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

public class Forecast extends TreeMap<Integer,PollenDay> {
    private static final long serialVersionUID = 5484712401546123118L;

    private Place place;
    private SortedMap<Integer,DayDetail> details;
    private Date date;
    private String temperatureUnit = "\u00b0F";
    private String windUnit = "MPH";

    public Forecast() {
        details = new TreeMap<Integer,DayDetail>();
        place = new Place();
        date = new Date();
    }

    public Place getPlace() {
        return place;
    }

    /**
     * Get-or-create: a missing day gets a new empty PollenDay inserted, so code filling the
     * forecast can write through the result; detailAt follows the same pattern, which keeps its
     * result non-null.
     */
    public PollenDay pollenAt(int day) {
        PollenDay pd = get(day);
        if (pd == null) {
            pd = new PollenDay();
            put(day, pd);
        }
        return pd;
    }

    public void setTemperatureUnit(String temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    @NonNull
    public DayDetail detailAt(int index) {
        DayDetail dd = details.get(index);
        if (dd == null) {
            dd = new DayDetail();
            details.put(index, dd);
        }
        return dd;
    }

    public Date getDate() {
        return date;
    }

    public void setWindUnit(String windUnit) {
        this.windUnit = windUnit;
    }

    public SortedMap<Integer,DayDetail> getDetails() {
        return details;
    }

    public String getTemperatureUnit() {
        return temperatureUnit;
    }

    public String getWindUnit() {
        return windUnit;
    }
}
