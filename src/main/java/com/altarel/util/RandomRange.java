package com.altarel.util;

import java.util.Random;

/**
 * Draws whole numbers from min (included) to max (excluded), evenly.
 */
public class RandomRange {
    private final int min;
    private final int max;
    private final Random random = new Random();

    public RandomRange(int min, int max) {
        this.min = min;
        this.max = max;
    }

    public int next() {
        return min + random.nextInt(max - min);
    }
}
