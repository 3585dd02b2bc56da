package com.cylevel.pollenallergyalert.model;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;

public class Ad implements Serializable {
    private static final long serialVersionUID = -9070300498242120366L;

    private String unitId;
    private String title;
    private String link;
    private String description;
    private ArrayList<URI> uris;

    public Ad() {
    }

    public Ad(String unitId) {
        this.unitId = unitId;
    }

    public String getUnitId() {
        return unitId;
    }

    public void setUnitId(String id) {
        unitId = id;
    }

    public void setUris(ArrayList<URI> uris) {
        this.uris = uris;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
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
