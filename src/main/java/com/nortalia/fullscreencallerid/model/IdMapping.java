/*
 * ORMLite entity for one key-to-value row; key is the primary key, so CallerDao's findById looks
 * rows up by it.
 */
package com.nortalia.fullscreencallerid.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable
public class IdMapping {
	
	@DatabaseField(id = true)
	private String key;
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@DatabaseField
	private String value;

	public void setKey(String key) {
		this.key = key;
	}
}
