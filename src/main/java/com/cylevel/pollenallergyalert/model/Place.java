/*
 * Stores a location as city, state, country and zip code, where two places count as the same when
 * city, state and country match case-insensitively; the zip code plays no part.
 */
package com.cylevel.pollenallergyalert.model;

import android.annotation.SuppressLint;

import java.io.Serializable;

public class Place implements Serializable {
    private static final long serialVersionUID = 6888863492963665622L;

    private String city = "";

    private String state = "";

    private String country = "US";

    private String zipCode;

    public Place() {
    }

    public Place(String city, String state, String zipCode) {
        this.city = city;
        this.state = state;
        this.zipCode = zipCode;
    }

    @SuppressLint("DefaultLocale")
    public int keyHash() {
        return (city.toLowerCase() + "\n"
                + state.toLowerCase() + "\n"
                + country.toLowerCase()).hashCode();
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCity() {
        return city;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getState() {
        return state;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCountry() {
        return country;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    public String getZipCode() {
        return zipCode;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when keyHash values match, so two places that differ only in zip code or letter
        // case are equal.
        return o != null && o instanceof Place && keyHash() == ((Place)o).keyHash();
    }

    @Override
    public String toString() {
        return city + ", " + state;
    }
}
