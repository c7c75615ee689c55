/*
 * Serializable pair of a form key and its stored configuration text, which FilterManagerImpl
 * Base64-decodes and deserializes.
 */
package com.meldaria.filter;

import java.io.Serializable;

public class FilterConfig implements Serializable{

	private String form;
	private String conf;
	
	public FilterConfig(String form, String conf){
		this.form = form;
		this.conf = conf;
	}
	
	public String getConf() {
		return conf;
	}
	public String getForm() {
		return form;
	}	
	
}
