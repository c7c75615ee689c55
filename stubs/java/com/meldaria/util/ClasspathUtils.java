// Stand-in for the maker's utility library (com.meldaria.util), which is not available:
// loads a class by name through the current thread's context class loader.
package com.meldaria.util;

public class ClasspathUtils {

	public static Class getClassFromContextClassLoader(String className) throws ClassNotFoundException {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null)
			loader = ClasspathUtils.class.getClassLoader();
		return Class.forName(className, true, loader);
	}
}
