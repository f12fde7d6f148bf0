/*
 * Generic ORMLite data access base: the constructor gets the shared DatabaseHelper and a Dao for
 * the entity class, and subclasses call create and findById, which print any exception instead of
 * throwing.
 */
package com.nortalia.fullscreencallerid.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

public abstract class BaseDao<T , ID> {

	private Dao<T, ID> dao;
	private DatabaseHelper helper;
	
	public BaseDao(Context context , Class<T> clazz){
		try{
			helper = DatabaseHelper.getInstance(context);
			dao = helper.getDao(clazz);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public int create(T data){
	    // Stays -1 when the insert throws, including when the constructor failed and dao is null.
	    int retVal = -1;
        try{
            retVal = dao.create(data);
        }catch(Exception e){
            e.printStackTrace();
        }
        return retVal;
	}
	
	public T findById(ID id){
	    // Null means either no row or a failed query.
	    T retVal = null;
	    try{
	        retVal = dao.queryForId(id);
	    }catch(Exception e){
            e.printStackTrace();
        }
		return retVal ;
	}
}
