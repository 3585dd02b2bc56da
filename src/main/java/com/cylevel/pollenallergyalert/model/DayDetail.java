package com.cylevel.pollenallergyalert.model;

import java.io.Serializable;

public class DayDetail implements Serializable {
    private static final long serialVersionUID = -4659163536850612827L;

    private String warning;
    private String advice;
    private String summary;
    private Ad ad;

    public String getSummary() {
        return summary;
    }

    public void setAd(Ad ad) {
        this.ad = ad;
    }

    public void setSummary(String summary) {
        this.summary = summary;
    }

    public Ad getAd() {
        return  ad;
    }

    public void setAdvice(String advice) {
        this.advice = advice;
    }

    public String getAdvice() {
        return advice;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public String getWarning() {
        return warning;
    }
}
