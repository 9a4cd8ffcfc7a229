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
		assertEquals(12.0, BaseUnit.convert(1, LengthUnit.FEET, LengthUnit.INCH).doubleValue(), 1e-9);
		assertEquals(2500.0, BaseUnit.convert(2.5, Weight.T, Weight.KG).doubleValue(), 1e-9);
		assertEquals(212.0, BaseUnit.convert(100, Temperature.C, Temperature.F).doubleValue(), 1e-3);
		assertEquals(273.15, BaseUnit.convert(0, Temperature.C, Temperature.K).doubleValue(), 1e-3);

		Measurable m = LengthUnit.KM.convert(new Measure<LengthUnit>(1500.0, LengthUnit.METER));
		assertEquals(LengthUnit.KM, m.getUnit());
		assertEquals(1.5, m.getAmount().doubleValue(), 1e-9);
		assertEquals(LengthUnit.INCH, LengthUnit.fromSymbol("in"));

		Measurable area = AreaUnit.CONVERTER.convert(new Measure<AreaUnit>(2, AreaUnit.HA), new AreaUnit(LengthUnit.METER));
		assertEquals(20000.0, area.getAmount().doubleValue(), 1e-6);
		assertEquals("m", SIBaseUnit.fromType(SIBaseUnitType.LENGTH).getUnitSymbol());
	}
}
