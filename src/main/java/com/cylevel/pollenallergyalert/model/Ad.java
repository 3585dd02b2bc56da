/*
 * Carries pollen information for one genus: its allergenicity, common name, description and a list
 * of URIs. It is serializable so it can be cached inside the forecast detail that holds it.
 */
package com.cylevel.pollenallergyalert.model;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;

public class Ad implements Serializable {
    private static final long serialVersionUID = -9070300498242120366L;

    // Cached pollen info stores these fields by name, so the names stay: unitId holds the genus,
    // title the allergenicity and link the common name.
    private String unitId;
    private String title;
    private String link;
    private String description;
    private ArrayList<URI> uris;

    public Ad() {
    }

    /**
     * Sets only the genus; every other field stays null until its setter is called.
     */
    public Ad(String genus) {
        this.unitId = genus;
    }

    public String getGenus() {
        return unitId;
    }

    public void setGenus(String genus) {
        unitId = genus;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show through getUris.
     */
    public void setUris(ArrayList<URI> uris) {
        this.uris = uris;
    }

    public String getAllergenicity() {
        return title;
    }

    public void setAllergenicity(String allergenicity) {
        this.title = allergenicity;
    }

    public String getCommonName() {
        return link;
    }

    public void setCommonName(String commonName) {
        this.link = commonName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<URI> getUris() {
        return uris;
    }
}
