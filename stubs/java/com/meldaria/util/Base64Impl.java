// Stand-in for the maker's utility library (com.meldaria.util), which is not available:
// Base64 of the serialized filters, handed on to java.util.Base64.
package com.meldaria.util;

import java.util.Base64;

public class Base64Impl {

	public static byte[] decode(String data) {
		return Base64.getDecoder().decode(data);
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
