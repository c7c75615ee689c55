/*
 * Groups the properties of one table under its name and alias, keyed by lowercased property name,
 * so getEntityProperty finds Id, ID and id alike; the TreeMap keeps getProperties sorted by that
 * key.
 */
package com.meldaria.filter.helper;

import com.meldaria.filter.client.EntityProperty;
import com.meldaria.filter.client.EntityTable;

import java.util.Map;
import java.util.TreeMap;

public class EntityTableImpl implements EntityTable {

	private String name;
	private String alias;
	private TreeMap properties;

	EntityTableImpl(String name, String alias) {
		this.name = name;
		this.alias = alias;
		properties = new TreeMap();
	}

	public String getAlias() {
		return alias;
	}

	public EntityProperty getEntityProperty(String name) {
		return (EntityProperty) properties.get(name.toLowerCase());
	}

	public String getName() {
		return name;
	}

	public Map getProperties() {
		return properties;
	}

	public String toString() {
		return "name="+name+",alias="+alias;
	}

	/**
	 * A property with the same lowercased name replaces the earlier entry.
	 */
	void addEntityProperty(EntityProperty property) {
		properties.put(property.getName().toLowerCase(), property);
	}

}
