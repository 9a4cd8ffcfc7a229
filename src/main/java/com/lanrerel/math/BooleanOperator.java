package com.lanrerel.math;

import com.lanrerel.util.ValueRetriever;

import java.io.IOException;

/**
 * Encapsulates Boolean operators.
 * <br>For instance, the AND operator returns <b>true</b> if both values
 * are true.
 *
 */
public enum BooleanOperator {

	AND, OR, XOR, NOR;
	
	/**
	 * Checks whether the given values result in true when combined
	 * with this operator as defined by the operator.
	 * 
	 * @param first
	 * @param second
	 * @return true if and only if the operator combination is true
	 * @throws IOException 
	 */
	public boolean isTrueFor(ValueRetriever<Boolean> first, ValueRetriever<Boolean> second)
			throws IOException {
		// AND and OR short-circuit, so the second retriever is not queried when the first already
		// decides. XOR and NOR always query both.
		switch (this) {
			case AND : return first.getRelevantValue() && second.getRelevantValue();
			case OR : return first.getRelevantValue() || second.getRelevantValue();
			default : return isTrueFor(first.getRelevantValue(), second.getRelevantValue());
		}
	}
	
	public boolean isTrueFor(boolean first, boolean second){
		switch(this){
			case AND : return first && second;
			case OR : return first || second;
			case XOR : return first ^ second;
			case NOR : return !first && !second;
			// Reached only if a constant is added to the enum without a case here.
			default : throw new AssertionError();
		}
	}
	
	public boolean isFalseFor(boolean first, boolean second){
		return !isTrueFor(first, second);
	}
	
	public boolean isFalseFor(ValueRetriever<Boolean> first, ValueRetriever<Boolean> second)
			throws IOException {
		return !isTrueFor(first, second);
	}
	
	public static BooleanOperator fromString(String exp){
		exp = exp.trim();
		for(BooleanOperator bo : values()){
			if (exp.equalsIgnoreCase(bo.name()))
				return bo;
		}
		// Unknown names give null, not an exception; matching ignores case and surrounding
		// whitespace.
		return null;
	}
}
