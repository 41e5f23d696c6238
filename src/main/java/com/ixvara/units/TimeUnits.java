/*
 * Gives each of four duration units a fixed millisecond length through getRoundValue.
 */
package com.ixvara.units;

/**
 * Duration units, smallest first; the round value is the unit's length in milliseconds.
 */
public enum TimeUnits {
    /**
     * Each length is the one before it times 60 or 24, for example DAY = 24 × 3_600_000.
     */
    SECOND(1000L), MINUTE(60_000L), HOUR(3_600_000L), DAY(86_400_000L);

    private final long roundValue;

    TimeUnits(long roundValue) {
        this.roundValue = roundValue;
    }

    public long getRoundValue() {
        return roundValue;
    }
}
