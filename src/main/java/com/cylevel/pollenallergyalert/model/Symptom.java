/*
 * Lists twelve symptoms, each with a distinct power-of-two bit value so any set of them fits in
 * one int. Each constant supplies its own string resource for its label through a
 * constant-specific body. DiaryEntry combines these values with bitwise OR and tests them with
 * AND.
 */
package com.cylevel.pollenallergyalert.model;

import com.cylevel.pollenallergyalert.R;

import java.io.Serializable;

public enum Symptom implements Serializable {
    /**
     * Values double from 1 to 2048, one bit each; all twelve together make 4095, and SNEEZING with
     * HEADACHE makes 17.
     */
    SNEEZING(1) {
        @Override
        public int getLabelResId() {
            return R.string.symptom_sneezing;
        }
    },
    ITCHY_EYES(2) {
        @Override
        public int getLabelResId() {
            return R.string.symptom_itchy_eyes;
        }
    },
    RUNNY_NOSE(4) {
        @Override
        public int getLabelResId() {
            return R.string.symptom_runny_nose;
        }
    },
    RED_EYES(8) {
        @Override
        public int getLabelResId() {
            return R.string.symptom_red_eyes;
        }
    },
    HEADACHE(16) {
        @Override
        public int getLabelResId() {
            return R.string.symptom_headache;
        }
    },
    WATERY_EYES(32) {
        @Override
        public int getLabelResId() {
            return R.string.symptom_watery_eyes;
        }
    },
    COUGHING(64) {
        @Override
        public int getLabelResId() {
            return R.string.symptom_coughing;
        }
    },
    WHEEZING(128) {
        @Override
        public int getLabelResId() {
            return R.string.symptom_wheezing;
        }
    },
    SHORTNESS_OF_BREATH(256) {
        @Override
        public int getLabelResId() {
            return R.string.symptom_shortness_of_breath;
        }
    },
    FATIGUE(512) {
        @Override
        public int getLabelResId() {
            return R.string.symptom_fatigue;
        }
    },
    SORE_THROAT(1024) {
        @Override
        public int getLabelResId() {
            return R.string.symptom_sore_throat;
        }
    },
    NASAL_CONGESTION(2048) {
        @Override
        public int getLabelResId() {
            return R.string.symptom_nasal_congestion;
        }
    };

    private int bitValue;

    /**
     * The bit value is fixed per constant; another constant would need the next unused power of
     * two, 4096, so that hasSymptom does not confuse it with existing bits.
     */
    private Symptom(int bitValue) {
        this.bitValue = bitValue;
    }

    public int getBitValue() {
        return bitValue;
    }

    /**
     * Each constant returns the string resource id used to display its label.
     */
    abstract public int getLabelResId();
}
