package com.cylevel.pollenallergyalert.model;

import java.io.Serializable;

public class DayDetail implements Serializable {
    private static final long serialVersionUID = -4659163536850612827L;

    // Cached forecasts store these fields by name, so the names stay: warning holds the pollen
    // type, advice its name, summary its family and ad its pollen info.
    private String warning;
    private String advice;
    private String summary;
    private Ad ad;

    public String getFamily() {
        return summary;
    }

    public void setPollenInfo(Ad pollenInfo) {
        this.ad = pollenInfo;
    }

    public void setFamily(String family) {
        this.summary = family;
    }

    public Ad getPollenInfo() {
        return  ad;
    }

    public void setName(String name) {
        this.advice = name;
    }

    public String getName() {
        return advice;
    }

    public void setPollenType(String pollenType) {
        this.warning = pollenType;
    }

    public String getPollenType() {
        return warning;
    }
}
