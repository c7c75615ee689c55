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
   * @param rootEntityName Nome da entidade requisitada
   * 
   * @return FilterEntity
   */
  public FilterEntity getFilterEntity(String rootEntityName) throws FilterException;
  
  
  /**
   * Filters are addressed by root entity, query and position. Position is the same index carried
   * by FilterDescriptor.
   */
  public Filter getFilter(String rootEntityName, int queryID, int position) throws FilterException;
  
  public FilterDescriptor addFilter(String rootEntityName, int queryID, Filter filter) throws FilterException;
  
  /**
   * This overload replaces the expression of the filter at the given position. The one below takes
   * a Map of variable values instead.
   */
  public void alterFilter(String rootEntityName, int queryID, int position, String filterExpression) throws FilterException;
  
  public void alterFilter( String rootEntityName, int queryID, int position, Map filterVariables ) throws FilterException;
  
  public FilterDescriptor getCurrentFilterDescriptor(String rootEntityName, int queryID) throws FilterException;
  
  public Collection getAllFilters(String rootEntityName, int queryID) throws FilterException;

  public void removeFilter(String rootEntityName, int queryID, int idx) throws FilterException;

  /**
   * Fixed criteria and sort criteria are supplied alongside the active filter for the query.
   */
  public Collection applyFilter(String rootEntityName, int queryID, HashMap fixedCriterias, ArrayList sortCriterias) throws FilterException;

  public void desactiveFilter(String rootEntityName, int queryID) throws FilterException;

  public void makeActive(String rootEntityName, int queryID, int position) throws FilterException;

  public Collection getCurrentFilterVariables(String rootEntityName, int queryID) throws FilterException;
}
