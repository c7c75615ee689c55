/*
 * Standard MBean interface exposing the JNDI name setter and the start and stop lifecycle
 * operations.
 */
package com.meldaria.filter;

public interface FilterEngineMBean {

	public abstract void setJndiName(String jndiName);

	public abstract void start() throws Exception;

	public abstract void stop() throws Exception;

}
