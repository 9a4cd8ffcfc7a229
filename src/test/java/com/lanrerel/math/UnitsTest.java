/*
 * Converts measures between units: BaseUnit conversions of length, temperature and weight, square
 * units built from a length, and time intervals.
 */
package com.lanrerel.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.lanrerel.calendar.TimeInterval;

import org.junit.Test;

/**
 * Conversions between units and measures.
 */
public class UnitsTest {

	@Test
	public void convertsMeasures() {
		// One mile is exactly 1609.344 meters.
		assertEquals(1609.344, BaseUnit.convert(1, LengthUnit.MILE, LengthUnit.METER).doubleValue(), 1e-9);
		// 100 × 9/5 + 32 = 212: temperature needs an offset, not only a factor.
		assertEquals(212.0, BaseUnit.convert(100, Temperature.C, Temperature.F).doubleValue(), 1e-3);

		assertEquals(LengthUnit.INCH, LengthUnit.fromSymbol("in"));

		// 2 hectares are 2 × 10000 = 20000 square meters.
		Measurable area = AreaUnit.CONVERTER.convert(new Measure<AreaUnit>(2, AreaUnit.HA), new AreaUnit(LengthUnit.METER));
		assertEquals(20000.0, area.getAmount().doubleValue(), 1e-6);
		assertEquals("m", SIBaseUnit.fromType(SIBaseUnitType.LENGTH).getUnitSymbol());

		UnitConverter converter = BaseUnit.CONVERTER;
		Measurable kg = converter.convert(new Measure<Weight>(2.5, Weight.T), Weight.KG);
		assertEquals(2500.0, kg.getAmount().doubleValue(), 1e-9);
		assertEquals(Weight.KG, kg.getUnit());
		// A unit can convert a measure on its own: 1500 / 1000 = 1.5 km.
		assertEquals(1.5, LengthUnit.KM.convert(new Measure<LengthUnit>(1500, LengthUnit.METER)).getAmount().doubleValue(), 1e-9);
		try {
			// Converting an area to a length is refused.
			converter.convert(area, LengthUnit.METER);
			fail("an area is no BaseUnit");
		} catch (IllegalArgumentException expected) {
		}
		// 48 / 24 = 2 days.
		assertEquals(2.0, new TimeInterval.Converter(true).convert(new Measure<TimeInterval>(48, TimeInterval.HOUR), TimeInterval.DAY).getAmount().doubleValue(), 1e-9);
	}
}
