/*
 * Maps a string key to a persistent random UUID: lookup goes through BaseDao.findById, and a
 * missing key gets a fresh UUID saved as a new IdMapping row.
 */
package com.nortalia.fullscreencallerid.database;

import android.content.Context;

import com.nortalia.fullscreencallerid.model.IdMapping;

import java.util.UUID;

public class CallerDao extends BaseDao<IdMapping, String> {

	public CallerDao(Context context) {
		super(context, IdMapping.class);
	}
	
	public boolean exists(String key){
		boolean retVal = false;
		IdMapping mapping = findById(key);
		retVal = mapping != null;
		return retVal;
	}
	
	public String getOrCreateId(String key){
		IdMapping mapping = findById(key);
		
		String retVal;
		if(mapping == null){
			retVal = UUID.randomUUID().toString();
			mapping = new IdMapping();
			mapping.setKey(key);
			mapping.setValue(retVal);
			// If this insert fails, the new UUID is still returned but not stored, so the next
			// call for the key yields another one.
			create(mapping);
		}else{
			retVal = mapping.getValue();
		}
		
		return retVal;
	}
}
