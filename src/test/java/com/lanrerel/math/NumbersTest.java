/*
 * Spot checks for MyMath, MathOperator, RomanNumber and NumberStringFilter.IntFilter, each against
 * a hand-worked value.
 */
package com.lanrerel.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Test;

/**
 * Statistics helpers, operators, Roman numerals and number filters.
 */
public class NumbersTest {

	@Test
	public void numbersOperatorsAndRomanNumerals() throws Exception {
		assertEquals(3.0, MyMath.median(5, 1, 3), 0);
		assertEquals("b", MyMath.median(Map.of("a", 1, "b", 1, "c", 1)));
		// Mean 5, squared deviations sum to 32, 32 / 8 = 4, root 2: the deviation divides by n.
		assertEquals(2.0, MyMath.standardDeviation(2, 4, 4, 4, 5, 5, 7, 9), 1e-9);
		assertEquals(10, MyMath.sumOfDigits(1234));
		assertEquals(2, MyMath.min(5, 2, 8));
		// 2 raised to 3 gives 8.
		assertEquals(8, MathOperator.RAISE_TO_POWER.asNumber(2, 3).intValue());
		assertEquals(2.5, MathOperator.DIVIDE.asNumber(5.0, 2).doubleValue(), 0);

		// 1000 + 900 + 90 + 4, the last three each written as a subtractive pair.
		assertEquals("MCMXCIV", new RomanNumber(1994).toString());
		// Lower-case numerals are accepted.
		assertEquals(2024, new RomanNumber("mmxxiv").intValue());
		assertEquals(new RomanNumber(15), new RomanNumber(7).add(new RomanNumber(8)));

		// Terms are separated by semicolons: a lower bound, a single value and an inclusive range;
		// 99 and 21 fall outside all three.
		NumberStringFilter.IntFilter filter = new NumberStringFilter.IntFilter(">=100; 7; 10-20");
		assertTrue(filter.accept(100));
		assertTrue(filter.accept(7));
		assertTrue(filter.accept(15));
		assertFalse(filter.accept(21));
		assertFalse(filter.accept(99));
	}

	@Test
	public void roundsToScaleAndComparesMixedNumbers() {
		// -12.34 / 0.05 = -246.8, rounded to -247, times 0.05 gives -12.35.
		assertEquals(new BigDecimal("-12.35"), MyMath.roundToScale(new BigDecimal("-12.34"), new BigDecimal("0.05")));
		// 1.4 / 3 rounds to 0; the expected 0.0 keeps the one decimal of 1.4, and BigDecimal
		// equality compares scale as well.
		assertEquals(new BigDecimal("0.0"), MyMath.roundToScale(new BigDecimal("1.4"), new BigDecimal("3")));
		// A Long and a Float are compared by value: 1 < 1.5.
		assertTrue(MyMath.NUMBER_COMPARATOR.compare(1L, 1.5f) < 0);
	}
}
