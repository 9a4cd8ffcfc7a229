/*
 * Defines objects that carry a millisecond timestamp, with a shared comparator that orders them by
 * it and an extractor that wraps it in a new Date.
 */
package com.lanrerel.calendar;

import com.lanrerel.util.PatternExtractor;

import java.util.Comparator;
import java.util.Date;

public interface Timed {

    Comparator<Timed> COMPARATOR
            = new Comparator<Timed>() {
                public int compare(Timed t1, Timed t2) {
                    long n = t1.getTime() - t2.getTime();
                    // The difference is a long, so it is reduced to -1, 0 or 1 to fit the int that
                    // compare returns.
                    return n < 0L ? -1 : n == 0L ? 0 : 1;
                }
            };
    PatternExtractor<Timed, Date> DATE_EXTRACTOR
            = new PatternExtractor<Timed, Date>() {
                public Date extractPattern(Timed timed) {
                    return new Date(timed.getTime());
                }
            };

    long getTime();
}
