package com.lanrerel.sql;

/**
 * Holds a pattern a column value has to match with SQL LIKE (% and _ are the wildcards).
 */
public class LikeCondition implements SQLConstraint
{
	private static final long serialVersionUID = 7016286513617405392L;
	private final String pattern;

	public LikeCondition(final String pattern)
	{
		this.pattern = pattern;
	}

	public String getValue()
	{
		return pattern;
	}
}
