/*
 * Represents a named form tied to an entity by name, holding its form variables keyed by variable
 * name; adding a variable with an existing name replaces the earlier one.
 */
package com.meldaria.filter.helper;

import java.io.Serializable;
import java.util.HashMap;

public class Form implements Serializable {
	private HashMap variables;
	private String entityName;
	private String name;
	
	Form(String name,String entityName){
		this.name = name;
		this.entityName = entityName;
		variables = new HashMap();
	}
	
	public String getEntityName() {
		return entityName;
	}

	public FormVariable getFormVariable(String name) {
		return (FormVariable) variables.get(name);
	}

	public String getName() {
		return name;
	}

	public HashMap getVariables() {
		return variables;
	}

	public String toString() {
		return "name="+name+",entityName="+entityName;
	}

	void addFormVariable(FormVariable variable) {
		variables.put(variable.getName(), variable);
	}
}
