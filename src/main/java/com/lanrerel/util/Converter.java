package com.lanrerel.util;

/**
 * Converts objects of type X to type Y and back.
 */
public interface Converter<X, Y>
{
	Y convert(X obj) throws IllegalArgumentException, UnsupportedOperationException;

	X convertBack(Y obj) throws IllegalArgumentException, UnsupportedOperationException;

	public static class Adapter
	{
		private Adapter()
		{
		}

		/**
		 * @return a PatternExtractor that converts with c
		 */
		public static <X, Y> PatternExtractor<X, Y> toExtractor(final Converter<X, Y> c)
		{
			return new PatternExtractor<X, Y>()
			{
				public Y extractPattern(X obj)
				{
					return c.convert(obj);
				}
			};
		}

		/**
		 * @return a converter that runs c the other way round
		 */
		public static <X, Y> Converter<Y, X> reverse(final Converter<X, Y> c)
		{
			return new Converter<Y, X>()
			{
				public X convert(Y obj)
				{
					return c.convertBack(obj);
				}

				public Y convertBack(X obj)
				{
					return c.convert(obj);
				}
			};
		}
	}
}
