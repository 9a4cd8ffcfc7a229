package com.lanrerel.util;

/**
 * A filter that can tell why it rejects an entry.
 */
public interface VerboseFilter<T> extends Filter<T>
{
	/**
	 * @return the message explaining why the entry is not accepted
	 */
	String getRejectionMessage(T entry);

	public static class Adapter
	{
		private Adapter()
		{
		}

		public static <T> String extractMessage(Filter<? super T> filter, T entry)
		{
			return extractMessage(filter, entry, "not accepted: " + entry);
		}

		/**
		 * Returns the rejection message of a VerboseFilter, or defaultMessage for other filters
		 * and for a null message.
		 */
		@SuppressWarnings("unchecked")
		public static <T> String extractMessage(Filter<? super T> filter, T entry, String defaultMessage)
		{
			if (filter instanceof VerboseFilter)
			{
				String msg = ((VerboseFilter<T>) filter).getRejectionMessage(entry);
				if (msg != null)
					return msg;
			}
			return defaultMessage;
		}
	}
}
