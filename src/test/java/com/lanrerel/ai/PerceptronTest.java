package com.lanrerel.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J11: a perceptron learns the OR of its first two inputs and ignores the third.
 */
public class PerceptronTest
{
	@Test
	public void learnsOr()
	{
		boolean[][] inputs = { { false, false, true }, { true, false, false }, { false, true, true }, { true, true, false } };
		boolean[] results = { false, true, true, true };
		Perceptron p = new Perceptron(1, 3);
		for (int round = 0; round < 20; round++)
			for (int i = 0; i < inputs.length; i++)
				p.learn(inputs[i], results[i]);
		for (int i = 0; i < inputs.length; i++)
			assertEquals("pattern " + i, results[i], p.compute(inputs[i]));
		assertEquals(3, p.getLength());
	}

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
		assertTrue(text, text.contains("done after 3 learning rounds"));
	}
}
