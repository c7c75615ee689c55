/*
 * Pairs an entity property with the operator used against it, so that CompiledFilter can type and
 * check the value that fills each <VARIABLE> placeholder.
 */
package com.meldaria.filter.compiler;

import com.meldaria.filter.client.EntityProperty;
import com.meldaria.filter.client.FilterVariableEntry;

public class FilterVariableEntryImpl implements FilterVariableEntry {
	
	private EntityProperty property;
	private Operator operator;
	
	public FilterVariableEntryImpl(EntityProperty property, Operator operator) {
		this.property = property;
		this.operator = operator;
	}

	public String getOperator() {
		return operator.getMnemonic();
	}

	public EntityProperty getProperty() {
		return property;
	}

	public Operator getRelatedOperator()
	{
		return operator;
	}
}
