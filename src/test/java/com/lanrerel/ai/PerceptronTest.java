/*
 * Runs the Perceptron program with System.out captured and checks the reported number of rounds.
 * It also checks that a clone learns on its own weights.
 */
package com.lanrerel.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The Perceptron program trains until all its patterns are learnt and reports its rounds.
 */
public class PerceptronTest
{
	@Test
	public void programTrainsAndReports()
	{
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream bout = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(bout, true));
		try
		{
			Perceptron.main(new String[0]);
		}
		finally
		{
			System.setOut(out);
		}
		String text = bout.toString();
		// The fixed training set finishes in exactly three rounds, so any change to the patterns
		// or the learning rule changes this text.
		assertTrue(text, text.contains("done after 3 learning rounds"));
	}

	@Test
	public void cloneLearnsApart() throws Exception
	{
		Perceptron p = new Perceptron(1, 2);
		// The clone must not share the weights: one learning step lifts the copy's weight 0 from 0
		// to 1, and the original stays at 0.
		Perceptron copy = (Perceptron) p.clone();
		copy.learn(new boolean[] {true, false}, true);
		assertEquals(1, copy.getWeight(0));
		assertEquals(0, p.getWeight(0));
	}
}
