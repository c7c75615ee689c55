package com.meldaria.filter.client;

import java.io.Serializable;

/** A estrutura que referencia a um filtro cadastrado e sua posição dentro da lista de filtros. 
  */
public class FilterDescriptor implements Serializable{

  /**
   * Identifies a saved filter and its position in the list of filters.
   */
  private String filterName;
  /**
   * Defaults to 0 until it is set.
   */
  private int filterIndex;
  
  public FilterDescriptor(){  }

  public void setFilterIndex(int filterIndex){
    this.filterIndex = filterIndex;
  }
  
  public int getFilterIndex(){
    return this.filterIndex;
  }

  public void setFilterName(String filterName){
    this.filterName= filterName;
  }

  public String getFilterName(){ return filterName; }
}
