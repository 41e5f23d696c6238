/*
 * Extends DoubleAccumulator with a count of accumulated values, so results such as an average or
 * "no value yet" can be derived.
 */
package com.ixvara.mementofx.aggr.functions;

import java.util.concurrent.atomic.DoubleAccumulator;
import java.util.function.DoubleBinaryOperator;

/**
 * A double accumulator that also counts the values it took.
 */
public class DoubleAccumulator2 extends DoubleAccumulator {
    /**
     * Changed only inside the synchronized accumulate.
     */
    private long count;

    public DoubleAccumulator2(DoubleBinaryOperator function, double identity) {
        super(function, identity);
    }

    @Override
    public synchronized void accumulate(double x) {
        super.accumulate(x);
        count++;
    }

    public long getCount() {
        return count;
    }

    /**
     * Lets callers tell a real result from the bare identity, such as the infinity that min and
     * max start from.
     */
    public boolean isAccumulated() {
        return count > 0;
    }
}
