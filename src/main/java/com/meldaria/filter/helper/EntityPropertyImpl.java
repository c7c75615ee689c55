/*
 * Holds one mapped column of a table: its name, SQL column, value type and the uppercased
 * qualified name that form clauses are written with.
 */
package com.meldaria.filter.helper;

import com.meldaria.filter.client.EntityProperty;

public class EntityPropertyImpl implements EntityProperty {
	private String name;
	private String column;
	private String type;
	private String table;
	private String fullName;
	private String alias;

	EntityPropertyImpl(String name, String column, String type, String table, String alias) {
		this.name = name;
		this.column = column;
		this.type = type;
		this.table = table;
		// A column with no dot is qualified by its table: table orders and column id give
		// ORDERS.ID, while column o.id is kept as O.ID.
		if(column.indexOf('.')==-1)
			fullName = table.toUpperCase() + '.' + column.toUpperCase();
		else
			fullName = column.toUpperCase();
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public String getColumn() {
		return column;
	}
	
	public String getDisplayName(){
		return alias + "." + name;
	}

	public String getFullName(){
		return fullName;
	}
	
	public String getName() {
		return name;
	}
	
	public String getType() {
		return type;
	}

	public String toString() {
		return "name="+name+",column="+column+",type="+type+",table="+table+",fullName="+fullName;
	}
}
