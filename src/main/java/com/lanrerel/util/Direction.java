package com.lanrerel.util;

/**
 * Directions of movement: the four of a plane and the two along a sequence.
 */
public enum Direction
{
	UP, DOWN, LEFT, RIGHT, FORWARD, BACKWARD;

	/**
	 * @return true for the directions in a plane (UP, DOWN, LEFT, RIGHT)
	 */
	public boolean is2Dimensional()
	{
		return this == UP || this == DOWN || this == LEFT || this == RIGHT;
	}
}
