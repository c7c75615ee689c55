// Stand-in for the maker's utility library (com.meldaria.util), which is not available:
// the two string helpers that the filter engine calls.
package com.meldaria.util;

public class StringUtils {

	/** The number padded on the left with zeros up to the given length. */
	public static String stringZero(Integer number, int length) {
		StringBuffer result = new StringBuffer(number.toString());
		while (result.length() < length)
			result.insert(0, '0');
		return result.toString();
	}

	/** Every occurrence of toFind in text replaced with toReplace. */
	public static String replaceString(String text, String toFind, String toReplace) {
		return text.replace(toFind, toReplace);
	}
}
