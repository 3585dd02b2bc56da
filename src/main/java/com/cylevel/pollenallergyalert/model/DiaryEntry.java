/*
 * Records one diary date with a severity level and a set of symptoms. The level defaults to the
 * medium value, and the symptoms are packed as bit flags into one int, each bit being a Symptom's
 * value.
 */
package com.cylevel.pollenallergyalert.model;

import java.io.Serializable;
import java.util.Date;

public class DiaryEntry implements Serializable {
    public static final int LEVEL_HIGH = 5;
    public static final int LEVEL_MEDIUM = 3;
    public static final int LEVEL_LOW = 1;
    private static final long serialVersionUID = -2562606822595673392L;
    private Date date;
    private int level = LEVEL_MEDIUM;
    private int symptoms = 0;

    public DiaryEntry() {
    }

    public DiaryEntry(Date date) {
        this.date = date;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void copyFrom(DiaryEntry other) {
        // Copies only when other is non-null and its date has the same day of the month
        // (deprecated Date.getDate), so month and year are not compared; this entry's date must be
        // non-null.
        if (other == null || date.getDate() != other.getDate().getDate()) {
            return;
        }
        level = other.getLevel();
        symptoms = other.getSymptoms();
    }

    public boolean hasSymptom(Symptom symptom) {
        // True only when every bit of the symptom's value is set; e.g. symptoms 5 tested with
        // RUNNY_NOSE (4) gives 5 & 4 = 4, so true.
        return (symptoms & symptom.getBitValue()) == symptom.getBitValue();
    }

    public Date getDate() {
        return date;
    }

    public void setSymptoms(int symptoms) {
        this.symptoms = symptoms;
    }

    public int getSymptoms() {
        return symptoms;
    }

    public void removeSymptom(Symptom symptom) {
        symptoms = symptoms & ~symptom.getBitValue();
    }

    public void addSymptom(Symptom symptom) {
        symptoms = symptoms | symptom.getBitValue();
    }

    /**
     * Raw-bit variants for ids that arrive as plain ints; adding 1 then 4 gives 5, and removing 4
     * from 5 leaves 1.
     */
    public void addSymptomBits(int bitValue) {
        symptoms = symptoms | bitValue;
    }

    public void removeSymptomBits(int bitValue) {
        symptoms = symptoms & ~bitValue;
    }
}
