/*
 * Persistence contract for users' saved filters, keyed by a form identifier and a user code.
 * FilterManagerImpl creates an implementation from a configured class name and treats a
 * FinderException from these methods as a missing record. addFilter returns the index it assigns
 * to the new filter.
 */
package com.meldaria.filter;

import com.meldaria.filter.client.Filter;
import com.meldaria.filter.client.FilterDescriptor;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface FilterDataSource extends Serializable{
	
	public int addFilter(String formName, int codUsuario, Filter filter) throws Exception;
	
	public void alterFilter(String formName, int filterIndex, int codUsuario, Map filterData) throws Exception;
		
	public Collection findByFormAndUser(String formName, int codUsuario) throws Exception;
	
	public FilterConfig findByPrimaryKey(String formName, int codUsuario) throws Exception;
	
	public void setCurrentFilter(String formName, int codUsuario, FilterDescriptor filterDescriptor) throws Exception;
	
	public void removeFilter(String formName, int codUsuario) throws Exception;	
}
