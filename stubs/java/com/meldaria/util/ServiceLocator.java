// Stand-in for the maker's utility library (com.meldaria.util), which is not available:
// looks up a bean home in JNDI and checks it against the expected class.
package com.meldaria.util;

import javax.naming.InitialContext;
import javax.naming.NamingException;

public class ServiceLocator {

	public static Object getHome(String jndiName, Class homeClass) throws NamingException {
		Object home = new InitialContext().lookup(jndiName);
		if (!homeClass.isInstance(home))
			throw new NamingException("Objeto em '" + jndiName + "' não é um " + homeClass.getName());
		return home;
	}
}
