/*
 * A measured amount paired with its unit. Adapter simply holds both, accepts nulls, and prints
 * them joined by a space.
 */
package com.lanrerel.math;

import java.io.Serializable;

public interface Measurable extends Serializable {

	Unit getUnit();
	
	Number getAmount();
	
	class Adapter implements Measurable {

		private static final long serialVersionUID = -4732670841725524110L;
		
		private final Unit unit;
		
		private final Number number;
	
		public Adapter(Unit unit, Number number) {
			this.unit = unit;
			this.number = number;
		}
		
		@Override
		public Unit getUnit() {
			return unit;
		}
		
		@Override
		public Number getAmount() {
			return number;
		}
		
		@Override
		public String toString() {
			return getAmount() + " " + getUnit();
		}
		
	}
}
