package com.lanrerel.math;

import com.lanrerel.util.UniversalComparator;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * MyMath provides several additional mathematical functions. The results if of
 * functions in this library are appropriate to calculate with and to assume
 * about any number that is returned.
 */
public final class MyMath {

	private MyMath() {
	}

	// ---------------------------------------------------------------------------
	// basic algorithms

	/**
	 * Returns a formatted string for the number of bytes.
	 * 
	 * @param bytes
	 *            the bytes to format as string
	 * @param si
	 *            <code>true</code> if the international system of units
	 *            should be used, else <code>false</code>
	 * @return a formatted string
	 */
	public static String asFormattedString(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		int exp;
		// The exponent picks the prefix. For example, 1536 bytes gives exp = 1, so "1.5 KiB" with
		// si false and "1.5 kB" with si true. Negative values are below the unit and print as
		// plain bytes.
		exp = (int) (Math.log(bytes) / Math.log(unit));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		// String.format uses the default locale, so the decimal separator can vary.
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
	}

	/**
	 * Returns if the event is then true if the passed chance of 0 .. 1 is
	 * true.
	 * 
	 * @param chance
	 *            0 .. 1
	 * @return a boolean
	 */
	public static boolean takeChance(double chance) {
		// Math.random is in [0, 1), so a chance of 1 or more is always true.
		return Math.random() <= chance;
	}

	/**
	 * Returns just one of the elements of the collection.
	 * 
	 * @param c
	 *            a collection
	 * @return the selected
	 */
	public static Object selectRandom(Collection<?> c) {
		return selectRandom(c.toArray());
	}

	/**
	 * Returns just one of the arguments passed.
	 * 
	 * @param values
	 *            a function call with several arguments
	 * @return the selected
	 */
	public static Object selectRandom(Object... values) {
		// The index always lies in [0, length). An empty array throws
		// ArrayIndexOutOfBoundsException.
		return values[(int) (Math.random() * values.length)];
	}

	/**
	 * Returns the sum of all digits of a number.
	 * 
	 * @param number
	 *            a number
	 * @return sum of digits
	 */
	public static int sumOfDigits(long number) {
		int sum = 0;
		long tmp = number;
		// Only positive numbers enter the loop, so zero and negative numbers return 0. For
		// example, 1234 gives 10.
		while (tmp > 0) {
			sum += (tmp % 10);
			tmp /= 10;
		}
		return sum;
	}

	/**
	 * Returns the BigDecimal value of a number.
	 * 
	 * @param n
	 *            a number
	 * @return a BigDecimal value
	 */
	public static BigDecimal valueOf(Number n) {
		// this checks for null and should be done first
		if (n == null) {
			// Null maps to zero rather than throwing, and all callers depend on this.
			return BigDecimal.ZERO;
		}
		if (n instanceof BigDecimal) {
			return (BigDecimal) n;
		} else if (n instanceof Long) {
			return BigDecimal.valueOf((Long) n);
		} else if (n instanceof Integer) {
			return BigDecimal.valueOf((Integer) n);
		} else if (n instanceof BigInteger) {
			return new BigDecimal((BigInteger) n);
		} else if (n instanceof Float) {
			// Going through the float's string keeps 0.1f as 0.1, not 0.100000001490116...
			return new BigDecimal(n.toString());
		} else if (n instanceof Double) {
			// BigDecimal.valueOf(double) uses Double.toString, with the same effect for doubles.
			// NaN and infinities throw NumberFormatException.
			return BigDecimal.valueOf((Double) n);
		} else if (n instanceof AtomicLong) {
			return BigDecimal.valueOf(((AtomicLong) n).longValue());
		} else if (n instanceof AtomicInteger) {
			return BigDecimal.valueOf(((AtomicInteger) n).longValue());
		} else if (n instanceof Byte) {
			return BigDecimal.valueOf((Byte) n);
		} else if (n instanceof Short) {
			return BigDecimal.valueOf((Short) n);
		} else if (n instanceof RomanNumber) {
			return BigDecimal.valueOf(n.intValue());
		} else if (n instanceof Money) {
			// Money returns its amount already scaled to the currency.
			return ((Money) n).getValue();
		}
		// Other Number types go through double, so precision beyond a double is lost.
		return new BigDecimal(Double.toString(n.doubleValue()));
	}

	/**
	 * Calculates the sign of number. 0 is 0, negative is -1 and positive is 1.
	 * 
	 * @param n
	 *            a number
	 * @return an int
	 */
	public static int sign(Number n) {
		// Comparing against a BigDecimal always takes the exact BigDecimal path, which yields
		// exactly -1, 0 or 1.
		return NUMBER_COMPARATOR.compare(n, BigDecimal.ZERO);
	}

	// ---------------------------------------------------------------------------
	// comparator

	public final static Comparator<Number> NUMBER_COMPARATOR = new Comparator<Number>() {

		@Override
		public int compare(Number n1, Number n2) {
			// Any BigDecimal operand forces exact comparison; otherwise Double, then Long decide.
			// Mixed types such as Integer with Float or Short fall to the BigDecimal path at the
			// end.
			if (n1 instanceof BigDecimal || n2 instanceof BigDecimal) {
				return valueOf(n1).compareTo(valueOf(n2));
			} else if (n1 instanceof Double || n2 instanceof Double) {
				// Double.compareTo puts NaN above every value and -0.0 below 0.0.
				return Double.valueOf(n1.doubleValue()).compareTo(n2.doubleValue());
			} else if ((n1 instanceof Long || n1 instanceof Integer) && (n2 instanceof Long || n2 instanceof Integer)) {
				return Long.valueOf(n1.longValue()).compareTo(n2.longValue());
			} else if (n1 instanceof Float && n2 instanceof Float) {
				return Float.valueOf(n1.floatValue()).compareTo(n2.floatValue());
			} else if (n1 instanceof Integer && n2 instanceof Integer) {
				return Integer.valueOf(n1.intValue()).compareTo(n2.intValue());
			} else {
				return valueOf(n1).compareTo(valueOf(n2));
			}
		}
	};

	/**
	 * Returns a new Comparator used for sorting Strings and Numbers.
	 * 
	 * @return a Comparator object compatible to Strings and Numbers
	 */
	public static Comparator<Object> getStringNumberComparator() {
		return new Comparator<Object>() {
			UniversalComparator uc = UniversalComparator.getDefaultInstance();
			Comparator<Number> nc = NUMBER_COMPARATOR;
			// NumberFormat is not synchronized, so one comparator instance should serve one thread
			// at a time.
			NumberFormat nf = NumberFormat.getInstance();

			@Override
			public int compare(Object o1, Object o2) {
				Number n1 = null;
				if (o1 instanceof Number) {
					n1 = (Number) o1;
				} else {
					try {
						// NumberFormat.parse reads a leading number and may ignore the rest, so
						// "12abc" counts as 12. A null object throws NullPointerException.
						n1 = nf.parse(o1.toString());
					} catch (ParseException ignore) {
					}
				}
				Number n2 = null;
				if (o2 instanceof Number) {
					n2 = (Number) o2;
				} else {
					try {
						n2 = nf.parse(o2.toString());
					} catch (ParseException ignore) {
					}
				}

				if (n1 != null && n2 != null) {
					return nc.compare(n1, n2);
				}
				// Used when either side is not numeric.
				return uc.compare(o1, o2);
			}

		};
	}

	// ---------------------------------------------------------------------------
	// simplified penny exact currency round function

	/**
	 * Rounds accurately a value to two places after decimal. Use money for
	 * better exact results.
	 * 
	 * @param value
	 *            the value to round
	 * @return the rounded value
	 * @deprecated
	 */
	@Deprecated
	public static double roundToCurrency(double value) {
		BigDecimal d = BigDecimal.valueOf(value);
		// For example, 2.345 becomes 2.35.
		d = d.setScale(2, RoundingMode.HALF_UP);
		return d.doubleValue();
	}

	// ---------------------------------------------------------------------------
	// round to nearest value

	/**
	 * Rounds a number to have no rest value (precision error) if divided by a
	 * factor.
	 * 
	 * @param value
	 *            the value to round
	 * @param factor
	 *            the factor to round to
	 * @return the number without any rest value if it would be divided by the
	 *         factor
	 */
	public static BigDecimal roundToScale(BigDecimal value, BigDecimal factor) {
		// A zero factor returns the value unchanged; the remainder below would otherwise divide by
		// zero.
		if (factor.compareTo(BigDecimal.ZERO) == 0) {
			return value;
		}
		// For example, value 12.34 and factor 0.05 give r = 0.04 and d = 12.30.
		BigDecimal r = value.remainder(factor, MathContext.UNLIMITED);
		BigDecimal d = value.subtract(r);
		// If the remainder is at least half the factor in magnitude, the value rounds away from
		// zero to the next multiple. For example, 0.04 is at least half of 0.05, giving 12.35.
		if (r.abs().multiply(BigDecimal.valueOf(2)).compareTo(factor.abs()) >= 0) {
			// further increase magnitude
			d = r.signum() < 0 ? d.subtract(factor.abs()) : d.add(factor.abs());
		}
		return d;
	}

	/**
	 * Rounds a value to have no rest value (precision error) if divided by a
	 * factor.
	 * 
	 * @param number
	 *            the value to round
	 * @param factor
	 *            the factor to round to
	 * @return the number without any rest value if it would be divided by the
	 *         factor
	 */
	public static double roundToScale(double number, double factor) {
		if (factor == 0) {
			return number;
		}
		// IEEEremainder rounds the quotient to the nearest even integer, so ties go to the even
		// multiple. For example, 7.5 with factor 5 gives 10, while 2.5 with factor 5 gives 0.
		return number - Math.IEEEremainder(number, factor);
	}

	// ---------------------------------------------------------------------------
	// stochastic functions for double values

	public static double average(double... population) {
		return mean(population);
	}

	/**
	 * Returns the simple average of a list of double values.
	 * 
	 * @param population
	 *            a population
	 * @return a double
	 */
	public static double mean(double... population) {
		// An empty array gives 0 / 0 = NaN.
		return sum(population) / population.length;
	}

	/**
	 * Returns the sum of all values of a list of double values.
	 * 
	 * @param population
	 *            a population
	 * @return a double
	 */
	public static double sum(double... population) {
		double sum = 0;
		for (int i = 0; i < population.length; i++) {
			sum += population[i];
		}
		return sum;
	}

	/**
	 * Returns the range of a population of double values.
	 * 
	 * @param population
	 *            a population
	 * @return a double
	 */
	public static double range(double... population) {
		// An empty array gives -Infinity.
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < population.length; i++) {
			if (population[i] < min) {
				min = population[i];
			}
			if (population[i] > max) {
				max = population[i];
			}
		}
		return max - min;
	}

	/**
	 * Returns the median of a population of double values. If the number of
	 * numbers is even the average of the two middle values is returned.
	 * 
	 * @param population
	 *            a population
	 * @return a double
	 */
	public static double median(double... population) {
		double[] numbers = new double[population.length];
		// Sorting a copy leaves the caller's array untouched. An empty array throws
		// ArrayIndexOutOfBoundsException.
		System.arraycopy(population, 0, numbers, 0, population.length);

		Arrays.sort(numbers);
		if (numbers.length % 2 == 0) {
			return (numbers[numbers.length / 2 - 1] + numbers[numbers.length / 2]) / 2;
		} else {
			return numbers[numbers.length / 2];
		}
	}

	/**
	 * Returns the variance for the population of numbers.
	 * 
	 * @see var
	 * @param population
	 *            a population
	 * @return a double
	 */
	public static double variance(double... population) {
		double mean = average(population);
		double dsum = 0;

		for (int i = 0; i < population.length; i++) {
			double diff = population[i] - mean;
			dsum += diff * diff;
		}
		// The population variance divides by n, while var divides by n - 1.
		return dsum / population.length;
	}

	/**
	 * Returns the variance for a random sampling.
	 * 
	 * @see variance
	 * @param sample
	 *            a random sampling
	 * @return a double
	 */
	public static double var(double... sample) {
		double mean = average(sample);
		double dsum = 0;

		for (int i = 0; i < sample.length; i++) {
			double diff = sample[i] - mean;
			dsum += diff * diff;
		}
		// A single sample gives 0 / 0 = NaN.
		return dsum / (sample.length - 1);
	}

	/**
	 * Returns the standard deviation for a population of numbers.
	 * 
	 * @see stdDev
	 * @param population
	 *            a population
	 * @return a double
	 */
	public static double standardDeviation(double... population) {
		return Math.sqrt(variance(population));
	}

	/**
	 * Returns the standard deviation for a random sampling.
	 * 
	 * @see standardDeviation
	 * @param sample
	 *            a population
	 * @return a double
	 */
	public static double stdDev(double... sample) {
		return Math.sqrt(var(sample));
	}

	/**
	 * Returns the maximum of a list of values using the default UniversalComparator.
	 * 
	 * @param values
	 *            a list of values
	 * @return an Object value
	 */
	public static Object max(Object... values) {
		if (values.length == 0) {
			return null;
		}
		Object max = values[0];
		UniversalComparator comp = UniversalComparator.getDefaultInstance();
		for (int i = 1; i < values.length; i++) {
			// A result below 1 includes ties, so among equal maxima the later element wins. Nulls
			// after the first element are skipped.
			if (values[i] != null && comp.compare(max, values[i]) < 1) {
				max = values[i];
			}
		}
		return max;
	}

	/**
	 * Returns the minimum of a list of values using the default UniversalComparator.
	 * 
	 * @param values
	 *            a list of values
	 * @return an Object value
	 */
	public static Object min(Object... values) {
		if (values.length == 0) {
			return null;
		}
		Object min = values[0];
		UniversalComparator comp = UniversalComparator.getDefaultInstance();
		for (int i = 1; i < values.length; i++) {
			if (values[i] != null && comp.compare(min, values[i]) > 0) {
				min = values[i];
			}
		}
		return min;
	}

	/**
	 * Returns the minimum double of a list of values.
	 * 
	 * @param values
	 *            a list of values
	 * @return a double
	 */
	public static double minDouble(double... values) {
		// An empty array gives +Infinity, and NaN is never selected.
		double result = Double.POSITIVE_INFINITY;
		for (int i = 0; i < values.length; i++) {
			if (values[i] < result) {
				result = values[i];
			}
		}
		return result;
	}

	/**
	 * Returns the maximum double of a list of values.
	 * 
	 * @param values
	 *            a list of values
	 * @return a double
	 */
	public static double maxDouble(double... values) {
		double result = Double.NEGATIVE_INFINITY;
		for (int i = 0; i < values.length; i++) {
			if (values[i] > result) {
				result = values[i];
			}
		}
		return result;
	}

	/**
	 * Returns the maximum float of a list of values.
	 * 
	 * @param values
	 *            a list of values
	 * @return a float
	 */
	public static float maxFloat(float... values) {
		float result = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < values.length; i++) {
			if (values[i] > result) {
				result = values[i];
			}
		}
		return result;
	}

	/**
	 * Returns the maximum long of a list of values.
	 * 
	 * @param values
	 *            a list of values
	 * @return a long
	 */
	public static long maxLong(long... values) {
		// An empty array gives Long.MIN_VALUE.
		long result = Long.MIN_VALUE;
		for (long value : values) {
			if (value > result) {
				result = value;
			}
		}
		return result;
	}

	/**
	 * Returns the maximum integer of a list of values.
	 * 
	 * @param values
	 *            a list of values
	 * @return an int
	 */
	public static int maxInt(int... values) {
		int result = Integer.MIN_VALUE;
		for (int value : values) {
			if (value > result) {
				result = value;
			}
		}
		return result;
	}

	/**
	 * Returns the minimum integer of a list of values.
	 * 
	 * @param values
	 *            a list of values
	 * @return an int
	 */
	public static int minInt(int... values) {
		int result = Integer.MAX_VALUE;
		for (int value : values) {
			if (value < result) {
				result = value;
			}
		}
		return result;
	}

	/**
	 * Returns the index of the maximum of a list of values.
	 * 
	 * @param values
	 *            a list of values
	 * @return a double
	 */
	public static double maxIndex(double... values) {
		double result = Double.NEGATIVE_INFINITY;
		int index = 0;
		for (int i = 0; i < values.length; i++) {
			// Strict comparison keeps the first index among equal maxima. An empty array returns
			// 0.
			if (values[i] > result) {
				result = values[i];
				index = i;
			}
		}
		return index;
	}

	/**
	 * Returns the index of the minimum of a list of values.
	 * 
	 * @param values
	 *            a list of values
	 * @return a double
	 */
	public static double minIndex(double... values) {
		double result = Double.POSITIVE_INFINITY;
		int index = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i] < result) {
				result = values[i];
				index = i;
			}
		}
		return index;
	}

	/**
	 * Returns the sigmoid of a value.
	 * 
	 * @param x
	 *            a value value (-infinity .. +infinity)
	 * @return the value between 0 .. 1 where -infinity is mapped to 0 and
	 *         infinity to 1 and 0 is mapped to 0.5
	 */
	public static double sigmoid(double x) {
		return sigmoid(x, 1);
	}

	/**
	 * Returns the sigmoid of a value scaled by a flattening factor.
	 * 
	 * @param x
	 *            a value value (-infinity .. +infinity)
	 * @param flatteningFactor
	 *            a constant value
	 * @return the value between 0 .. 1 where -infinity is mapped to 0 and
	 *         infinity to 1 and 0 is mapped to 0.5
	 */
	public static double sigmoid(double x, double flatteningFactor) {
		// A larger factor flattens the curve. For example, sigmoid(2, 2) equals sigmoid(1), about
		// 0.731.
		return 1 / (1 + Math.exp(-x / flatteningFactor));
	}

	/**
	 * Returns the softmax value for one element of a vector. The softmax is a
	 * value between 0 and 1.
	 * 
	 * @param index
	 *            index to take smoth value for
	 * @param x
	 *            a numeric vector
	 * @return the softmax value of the index value
	 */
	public static double softmax(int index, double... x) {
		double sum = 0;
		for (int i = 0; i < x.length; i++) {
			sum += Math.exp(x[i]);
		}
		// For example, softmax(0, 0, 0) = 0.5.
		return Math.exp(x[index]) / sum;
	}

	/**
	 * Returns the median of a number map.
	 * 
	 * @param <T>
	 *            the key type
	 * @param <N>
	 *            the number type
	 * @param map
	 *            a number map
	 * @return the most central value of the map
	 */
	public static <T extends Comparable<?>, N extends Number> T median(Map<T, N> map) {
		SortedMap<T, N> tree = null;
		if (map instanceof SortedMap) {
			// A SortedMap keeps its own key order; any other map is re-sorted by natural key
			// order.
			tree = (SortedMap<T, N>) map;
		} else {
			tree = new TreeMap<T, N>();
			tree.putAll(map);
		}

		int sum = 0;
		for (Map.Entry<T, N> me : tree.entrySet()) {
			// Values act as weights truncated by intValue.
			sum += me.getValue().intValue();
		}
		int tally = 0;
		for (Map.Entry<T, N> me : tree.entrySet()) {
			tally += me.getValue().intValue();
			// This returns the first key whose running weight reaches half the total. For example,
			// {1:2, 2:1, 3:3} has sum 6 and half 3, so the result is key 2, as for {1:1, 2:1, 3:1}.
			if (2 * tally >= sum) {
				return me.getKey();
			}
		}
		// An empty map throws NoSuchElementException here.
		return tree.lastKey();
	}

	/**
	 * Returns true if the object has a number type.
	 * 
	 * @param o
	 *            an object
	 * @return an boolean value
	 */
	public static boolean isNumber(Object o) {
		// A null object throws NullPointerException.
		return isNumberType(o.getClass());
	}

	/**
	 * Returns true if the class type is a number type.
	 * 
	 * @param ct
	 *            a class type
	 * @return an boolean value
	 */
	public static boolean isNumberType(Class<?> ct) {
		// Primitive class literals are not Number subclasses, so they are listed separately.
		return Number.class.isAssignableFrom(ct) || long.class.equals(ct) || int.class.equals(ct)
				|| double.class.equals(ct) || float.class.equals(ct) || byte.class.equals(ct)
				|| short.class.equals(ct);
	}

	// ---------------------------------------------------------------------------
	// static constants

	public static final double FIB = 1.618033988749895;
}
