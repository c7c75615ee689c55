/*
 * Represents one filter entity with its bean and value-object names and its tables. The tables are
 * kept in a sorted map keyed by table alias, so getTable looks them up by alias, not by name.
 */
package com.meldaria.filter.helper;

import com.meldaria.filter.client.EntityTable;
import com.meldaria.filter.client.FilterEntity;

import java.util.Map;
import java.util.TreeMap;

public class FilterEntityImpl implements FilterEntity {

	private Map tables;
	private String beanName;
	private String name;
	private String valueObjectName;

	FilterEntityImpl(String name, String beanName, String valueObjectName) {
		this.name = name;
		this.beanName = beanName;
		this.valueObjectName = valueObjectName;
		tables = new TreeMap();
	}

	public String getBeanName() {
		return beanName;
	}

	public String getName() {
		return name;
	}

	public EntityTable getTable(String alias) {
		return (EntityTable) tables.get(alias);
	}

	public Map getTables() {
		return tables;
	}

	public String getValueObjectName() {
		return valueObjectName;
	}

	public String toString() {
		return "name=" + name + ",BeanName=" + beanName;
	}

	/**
	 * Adding a second table with the same alias replaces the first.
	 */
	void addTable(EntityTable table) {
		tables.put(table.getAlias(), table);
	}

}
