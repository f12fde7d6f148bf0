/*
 * Owns the SQLite database named fullscreencallerid at schema version 1 through ORMLite.
 * getInstance lazily builds one helper per process, which every BaseDao shares. When the database
 * file is first made, onCreate creates the IdMapping table; an error there is printed and not
 * rethrown.
 */
package com.nortalia.fullscreencallerid.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.nortalia.fullscreencallerid.model.IdMapping;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
    
    /**
     * Set once, under the class lock in getInstance.
     */
    private static DatabaseHelper instance;

    public DatabaseHelper(Context context) {
        super(context, "fullscreencallerid", null, 1);
        
    }
    
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is used so the singleton does not keep a reference to an
            // Activity passed in.
            instance = new DatabaseHelper(context.getApplicationContext());
        }

        return instance;
    }
    
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, IdMapping.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
            int newVersion) {
        
    }

}
