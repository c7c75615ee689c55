/*
 * Exposes a filter variable's entity property and its operator as text.
 */
package com.meldaria.filter.client;

import java.io.Serializable;

public interface FilterVariableEntry extends Serializable{
  
  public EntityProperty getProperty();
  public String getOperator();

}
