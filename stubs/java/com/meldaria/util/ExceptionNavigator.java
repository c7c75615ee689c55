// Stand-in for the maker's utility library (com.meldaria.util), which is not available:
// walks the cause chain of an exception.
package com.meldaria.util;

public class ExceptionNavigator {

	/** The first non-empty message along the cause chain, or null when there is none. */
	public static String getFirstNotEmptyMessage(Throwable throwable) {
		for (Throwable t = throwable; t != null; t = t.getCause()) {
			String message = t.getMessage();
			if (message != null && message.trim().length() > 0)
				return message;
		}
		return null;
	}
}
