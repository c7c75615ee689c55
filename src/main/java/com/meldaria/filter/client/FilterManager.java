package com.meldaria.filter.client;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public interface FilterManager extends Serializable {
  
  /**
   * Retorna a entidade de filtro.
   * 
   * @param formName Nome do formulário cuja entidade é requisitada
   * 
   * @return FilterEntity
   */
  public FilterEntity getFilterEntity(String formName) throws FilterException;
  
  
  /**
   * Filters are addressed by form, index and user. The index is the one carried by
   * FilterDescriptor.
   */
  public Filter getFilter(String formName, int filterIndex, int codUsuario) throws FilterException;
  
  public FilterDescriptor addFilter(String formName, int codUsuario, Filter filter) throws FilterException;
  
  /**
   * This overload replaces the expression of the filter at the given index. The one below takes
   * a Map of the filter's data instead, with the expression under "expression".
   */
  public void alterFilter(String formName, int filterIndex, int codUsuario, String filterExpression) throws FilterException;
  
  public void alterFilter( String formName, int filterIndex, int codUsuario, Map filterData ) throws FilterException;
  
  public FilterDescriptor getCurrentFilterDescriptor(String formName, int codUsuario) throws FilterException;
  
  public Collection getAllFilters(String formName, int codUsuario) throws FilterException;

  public void removeFilter(String formName, int filterIndex, int codUsuario) throws FilterException;

  /**
   * Fixed criteria (the form variables) and the values of the active filter's variables are
   * supplied alongside the active filter for the user.
   */
  public Collection applyFilter(String formName, int codUsuario, HashMap formVariables, ArrayList filterVariables) throws FilterException;

  public void desactiveFilter(String formName, int codUsuario) throws FilterException;

  public void makeActive(String formName, int filterIndex, int codUsuario) throws FilterException;

  public Collection getCurrentFilterVariables(String formName, int codUsuario) throws FilterException;
}
