/*
 * Describes one form field: the property it refers to, the SQL operator written before its value,
 * and an optional right-hand template in which CompiledFilter substitutes ${var-value}.
 */
package com.meldaria.filter.helper;

import com.meldaria.filter.client.EntityProperty;

import java.io.Serializable;

public class FormVariable implements Serializable {
	private String name;
	private String refersTo;
	private String operator;
	private String rvalue;
	private EntityProperty entityProperty;
	
	public FormVariable(String name, String refersTo, String operator, String rvalue) {
		this.name = name;
		this.refersTo = refersTo;
		// A null or blank operator defaults to =; any other operator is kept as given, without
		// trimming.
		this.operator = operator!=null&&operator.trim().length()!=0 ? operator : "=";
		this.rvalue = rvalue;
	}

	public void setEntityProperty(EntityProperty entityProperty){
		this.entityProperty = entityProperty;
	}
	
	public EntityProperty getEntityProperty(){
		return entityProperty;
	}
	
	public String getName() {
		return name;
	}

	public String getOperator(){
		return operator;
	}
	
	public String getRefersTo() {
		return refersTo;
	}

	public String getRvalue(){
		return rvalue;
	}
	
	public String toString() {
		return "name="+name+",refersTo="+refersTo;
	}
}
