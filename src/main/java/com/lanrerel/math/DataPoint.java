package com.lanrerel.math;

import com.lanrerel.Todo;
import com.lanrerel.Warning;
import com.lanrerel.util.DetailedString;
import com.lanrerel.util.PatternExtractor;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * DataPoint allows the efficient calculation of minimum, maximum, sum, average
 * and standard deviation from millions of values. For example, given the value
 * 1, 1, 1.5, 2 and 2.5, the data point will store:
 * <ul>
 * <li>sum: 8</li>
 * <li>count: 5</li>
 * <li>min: 1</li>
 * <li>max: 2.5</li>
 * <li>squareSum: 14.5</li>
 * </ul>
 * These data can then be used to calculate the avg and standard deviation of
 * the values assigned to a particular data point.
 *
 */
public class DataPoint implements Serializable,Addable<DataPoint>,DetailedString {
    private static final long serialVersionUID = -8152653242073879032L;

    public enum ValueType {
        COUNT(), SUM(), MIN(), MAX(), AVERAGE(), STANDARD_DEVIATION()
    }


    /**
     * A comparator to order data points based on the following criteria in this
     * order: sum, max, count, min, and standard deviation. Note that this
     * comparator from a consistent ordering because it compares the data point
     * fields individually.
     *
     */
    public static final Comparator<DataPoint> SUM_COMPARATOR = new Comparator<DataPoint>() {
        @Override
        public int compare(final DataPoint dp1, final DataPoint dp2) {
            int c = dp1.sum.compareTo(dp2.sum);
            if(c!=0) return c;

            c = dp1.max.compareTo(dp2.max);
            if(c!=0) return c;

            c = (int) Math.signum(dp1.count-dp2.count);
            if(c!=0) return c;

            c = -dp1.min.compareTo(dp2.min);
            if(c!=0) return c;

            return new Double(dp1.getStandardDeviation()).compareTo(dp2
                    .getStandardDeviation());
        }
    };

    /**
     * A comparator to order data points based on the following criteria in this
     * order: count, sum, max, min, and standard deviation. Note that this
     * comparator from a consistent ordering because it compares the data point
     * fields individually.
     *
     */
    public static final Comparator<DataPoint> COUNT_COMPARATOR = new Comparator<DataPoint>() {
        @Override
        public int compare(final DataPoint dp1, final DataPoint dp2) {
            int c = (int) Math.signum(dp1.count-dp2.count);
            if(c!=0) return c;

            c = dp1.sum.compareTo(dp2.sum);
            if(c!=0) return c;

            c = dp1.max.compareTo(dp2.max);
            if(c!=0) return c;

            c = -dp1.min.compareTo(dp2.min);
            if(c!=0) return c;

            return new Double(dp1.getStandardDeviation()).compareTo(dp2
                    .getStandardDeviation());
        }
    };

    private final long count;
    private final BigDecimal sum;
    private final BigDecimal min;
    private final BigDecimal max;
    private final BigDecimal squareSum;

    /**
     * Creates a data point with a count of 0. This is a pointless instance,
     * which must be added to an existing instance to be useful:
     * <pre>
    DataPoint dp1 = //already existing
    DataPoint dp2 = new DataPoint();
    DataPoint dp3 = dp2.add(dp1);</pre>
     */
    @Warning({
            "The instance constructed like this itself is pointless unless used to add another instance to avoid null pointer!",
            "All methods that divide by the count will throw an exception."
        })
    public DataPoint() {
        count = 0;
        sum = BigDecimal.ZERO;
        min = BigDecimal.ZERO;
        max = BigDecimal.ZERO;
        squareSum = BigDecimal.ZERO;
    }

    public DataPoint(final Number n) {
        this(MyMath.valueOf(n));
    }

    /**
     * Creates a data point
     *
     * @param n
     *            the initial value
     */
    public DataPoint(final BigDecimal n) {
        this(n, n, n);
    }

    public DataPoint(final Number sum, final Number min, final Number max) {
        this(MyMath.valueOf(sum), MyMath.valueOf(min), MyMath.valueOf(max));
    }

    /**
     * Creates a real data point. The count is initialized to 1. squareSum is
     * initialized to max*max.
     *
     * @param sum
     *            the sum of the data point. See {@link #getValue(ValueType)}
     *
     * @param min
     *            the minimum value. See {@link #getValue(ValueType)}
     * @param max
     *            the maximum value. See {@link #getValue(ValueType)}
     */
    public DataPoint(final BigDecimal sum, final BigDecimal min, final BigDecimal max) {
        this(1, sum, min, max, max.multiply(max));
    }

    public DataPoint(final Number count, final Number sum, final Number min, final Number max,
            final Number squareSum) {
        this(count.intValue(), MyMath.valueOf(sum), MyMath.valueOf(min), MyMath.valueOf(max),
                MyMath.valueOf(squareSum));
    }

    /**
     * Allows the creation of an arbitrary data point. Use with caution.
     *
     * @param count
     *            the count of data included in the data point
     * @param sum
     *            the sum of all data included in the data point
     * @param min
     *            the minimum value included in the data point
     * @param max
     *            the maximum value included in the data point
     * @param squareSum
     *            the sum of the squares of all data included in the data point
     */
    public DataPoint(
            final int count, final BigDecimal sum, final BigDecimal min,
            final BigDecimal max, final BigDecimal squareSum) {
        if(count<1) throw new IllegalArgumentException("illegal count: "+count);
        if(sum==null||min==null||max==null) throw new NullPointerException();

        this.count = count;
        this.sum = sum;
        this.min = min;
        this.max = max;
        this.squareSum = squareSum;
    }

    public BigDecimal getValue(final ValueType type) {
        switch(type) {
            case COUNT:
                return BigDecimal.valueOf(count);

            case MAX:
                return max;

            case MIN:
                return min;

            case SUM:
                return sum;

            case AVERAGE:
                return BigDecimal.valueOf(getAverage());

            case STANDARD_DEVIATION:
                return BigDecimal.valueOf(getStandardDeviation());

            default:
                throw new AssertionError();
        }
    }

    /**
     * Adds a data point to the current data point instance. The minimum and
     * maximum values, sum, number of values, and square sum are updated
     * accordingly.
     *
     * @param dp
     *            the data point to add to the current instance
     */
    @Override
    public DataPoint add(final DataPoint dp) {
        if(dp==null) return this;
        if(dp.getCount()==0) return this;
        if(count==0) return dp;

        return new DataPoint(count+dp.count, sum.add(dp.sum),
                min.compareTo(dp.min)>0?dp.min:min,
                max.compareTo(dp.max)<1?dp.max:max,
                squareSum.add(dp.squareSum));
    }

    /**
     * Adds a value to the current data point instance. The minimum and maximum
     * values, sum, count of values, and square sum are updated accordingly.
     *
     * @param number
     *            the value to add
     */

    public DataPoint add(final Number number) {
        return add(MyMath.valueOf(number));
    }
    public DataPoint add(final BigDecimal number) {
        if(count==0) return new DataPoint(number);
        return new DataPoint(count+1, sum.add(number),
                min.compareTo(number)>0?number:min,
                max.compareTo(number)<0?number:max,
                squareSum.add(number.multiply(number)));
    }

    /**
     * Computes the standard deviation of all values included in the current
     * data point. Note that the computation may suffer from loss of accuracy if
     * a value is very large.
     *
     * @return the standard deviation of all values included in the current data
     *         point
     */
    @Todo("implement this method so that it wouldn't suffer accuracy loss on hight square sums")
    @Warning("the current implementation is inappropriate for high values due to rounding issues")
    public double getStandardDeviation() {
        double av = getAverage();
        double dev =  squareSum.doubleValue()/count-av*av;
        return Math.sqrt(Math.abs(dev));
    }

    /**
     * Computes the sample standard deviation of all values included in the
     * current data point. Note that the computation may suffer from loss of
     * accuracy if a value is very large.
     *
     * @return the sample standard deviation of all values included in the
     *         current data point
     */
    @Todo("implement this method so that it wouldn't suffer accuracy loss on hight square sums")
    @Warning("the current implementation is inappropriate for high values due to rounding issues")
    public double getSampleStandardDeviation() {
        double av = getAverage();
        double dev =  (squareSum.doubleValue()-count*av*av)/(count-1);
        return Math.sqrt(Math.abs(dev));
    }
    /**
     * Computes the average of all values included in the current data point.
     *
     * @return the average of all values included in the data point
     */
    public double getAverage() {
        return sum.doubleValue()/count;
    }

    /**
     * Returns the count number of values included in this data point.
     *
     * @return the countNumber of values included in this data point
     */
    public final long getCount() {
        return count;
    }

    /**
     * Returns the sum of all values included in this data point.
     *
     * @return the sum of all values included in this data point
     */
    public final BigDecimal getSum() {
        return sum;
    }

    /**
     * Returns the minimum value included in this data point.
     *
     * @return the minimum value included in this data point
     */
    public final BigDecimal getMin() {
        return min;
    }

    /**
     * Returns the maximum value included in this data point.
     *
     * @return the maximum value included in this data point
     */
    public final BigDecimal getMax() {
        return max;
    }

    /**
     * Returns the square sum of all values included in this data point. It is
     * the aggregation of the squares of all values included in this data point.
     *
     * @return the square sum of all values included in this data point
     */
    public final BigDecimal getSquareSum() {
        return squareSum;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        long result = 1;
        result = prime*result+count;
        result = prime*result+max.hashCode();
        result = prime*result+min.hashCode();
        result = prime*result+sum.hashCode();
        return (int) result;
    }

    @Override
    public boolean equals(final Object obj) {
        if(this==obj) return true;
        if(obj==null) return false;
        if(getClass()!=obj.getClass()) return false;

        DataPoint dp = (DataPoint)obj;
        if(count!=dp.count) return false;
        if(!sum.equals(dp.sum)) return false;
        if(!min.equals(dp.min)) return false;
        if(!max.equals(dp.max)) return false;
        if(!squareSum.equals(dp.squareSum)) return false;

        return true;
    }

    @Override
    public String toString() {
        return sum+" ("+count+")";
    }

    @Override
    public String toDetailedString() {
        StringBuilder sb = new StringBuilder("count: "+count);
        sb.append("\nsum: "+sum);
        sb.append("\nmin: "+min);
        sb.append("\nmax: "+max);
        sb.append("\nsquareSum: "+squareSum);
        sb.append("\naverage: "+getAverage());
        sb.append("\nstandard variation: "+getStandardDeviation());
        return sb.toString();
    }

    /**
     * Aggregates all data points with the same pattern in a new map.
     *
     * @param data
     *            the raw data to aggregate
     * @param pe
     *            the pattern extractor
     *
     * @return the aggregated map calculated from the raw data and the pattern
     *         extractor
     */
    public static <T, P> HashMap<P, DataPoint> aggregate(
            final Map<T, DataPoint> data, final PatternExtractor<? super T, ? extends P> pe) {
        HashMap<P, DataPoint> map = new HashMap<P, DataPoint>();
        for(Map.Entry<T, DataPoint> me: data.entrySet()) {
            P pattern = pe.extractPattern(me.getKey());
            DataPoint dp = map.get(pattern);
            if(dp==null) dp = me.getValue();
            else dp = dp.add(me.getValue());
            map.put(pattern, dp);
        }
        return map;
    }

    /**
     * Converts the data map to a double map where the value is given by the specified value type
     * @param <T> the key type
     * @param data the data map
     * @param type the value type
     * @return a converted double map
     */
    public static <T> HashMap<T, Double> convertToDoubleMap(Map<T, DataPoint> data, ValueType type) {
        HashMap<T, Double> map = new HashMap<T, Double>(data.size());
        for(Map.Entry<T, DataPoint> entry: data.entrySet()) {
            map.put(entry.getKey(), entry.getValue().getValue(type).doubleValue());
        }
        return map;
    }

    public static <T> HashMap<T, BigDecimal> convertToValueMap(Map<T, DataPoint> data, ValueType type) {
        HashMap<T, BigDecimal> map = new HashMap<T, BigDecimal>(data.size());
        for(Map.Entry<T, DataPoint> entry: data.entrySet()) {
            map.put(entry.getKey(), entry.getValue().getValue(type));
        }
        return map;
    }
}
