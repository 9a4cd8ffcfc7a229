package com.lanrerel.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * J39: conversions between units and measures.
 */
public class UnitsTest {

	@Test
	public void convertsMeasures() {
		assertEquals(1609.344, BaseUnit.convert(1, LengthUnit.MILE, LengthUnit.METER).doubleValue(), 1e-9);
		assertEquals(212.0, BaseUnit.convert(100, Temperature.C, Temperature.F).doubleValue(), 1e-3);

		assertEquals(LengthUnit.INCH, LengthUnit.fromSymbol("in"));

		Measurable area = AreaUnit.CONVERTER.convert(new Measure<AreaUnit>(2, AreaUnit.HA), new AreaUnit(LengthUnit.METER));
		assertEquals(20000.0, area.getAmount().doubleValue(), 1e-6);
		assertEquals("m", SIBaseUnit.fromType(SIBaseUnitType.LENGTH).getUnitSymbol());
	}
}
