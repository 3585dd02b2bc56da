package com.cylevel.pollenallergyalert.model;

import java.io.Serializable;

public class PollenDay implements Serializable {
    private static final long serialVersionUID = 4275170182749627107L;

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

    public void setTreeLevel(int treeLevel) {
        this.treeLevel = treeLevel;
    }

    public int getTreeLevel() {
        return treeLevel;
    }

    public void setGrassLevel(int grassLevel) {
        this.grassLevel = grassLevel;
    }

    public int getGrassLevel() {
        return grassLevel;
    }

    public void setWeedLevel(int weedLevel) {
        this.weedLevel = weedLevel;
    }

    public String getCategory() {
        return category;
    }

    public void setMoldLevel(int moldLevel) {
        this.moldLevel = moldLevel;
    }

    public int getWeedLevel() {
        return weedLevel;
    }

    public void setRagweedLevel(int ragweedLevel) {
        this.ragweedLevel = ragweedLevel;
    }

    public int getMoldLevel() {
        return moldLevel;
    }

    public int getRagweedLevel() {
        return ragweedLevel;
    }

    public void setCategory(String category) {
        this.category = category;
    }
}
