/*
 * Accumulates a running total: add increases it by d and returns the new sum.
 */
package com.braletro.tookkit.stats;

public class Counter {

    private int value;
    private long startTime = System.currentTimeMillis();
    private int total = 0;

    public Counter() {

    }

    public int add(int d) {
        total += d;
        return total;
    }

    private int getValue() {
        return value;
    }

}
