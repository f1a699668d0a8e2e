package com.sun.patchpro.util;

/**
 * A progress value from 0 to 100.
 */
public class Percentage {
    private int percentage;

    /**
     * @throws NumberFormatException when value is outside 0..100
     */
    public Percentage(int value) {
        setPercentage(value);
    }

    public int getPercentage() {
        return percentage;
    }

    /**
     * @throws NumberFormatException when value is outside 0..100
     */
    public void setPercentage(int value) {
        if (value < 0 || value > 100) {
            throw new NumberFormatException("Not a percentage: " + value);
        }
        percentage = value;
    }
}
