/*
 * Creates a SQLite database's tables from the Table definitions a subclass returns, turning each
 * one's column map into a CREATE TABLE IF NOT EXISTS statement. onCreate builds every table, while
 * onUpgrade here does nothing, so each subclass decides what an upgrade runs.
 */
package com.valrorel.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class BaseDbHelper extends SQLiteOpenHelper {

    protected Context context;

    public BaseDbHelper(Context context, String dbName, int version) {
        super(context, dbName, null, version);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * A null or empty list creates nothing. Because of IF NOT EXISTS, this can run again on an
     * existing database without failing on tables already present.
     */
    protected void createTables(SQLiteDatabase sqLiteDatabase) {
        List<Table> tables;

        tables = getTables();

        if (tables != null && tables.size() > 0) {
            for (Table oTable : tables) {

                String createSql = buildCreateSql(oTable.getTableName(), oTable.getColumns());
                sqLiteDatabase.execSQL(createSql);
            }
        }
    }


    /**
     * Columns follow Hashtable iteration order, not the order they were added. Each column becomes
     * " name type" followed by a comma, and the closing " )", with any table-level primary key
     * clause before it, is appended in the branch where the iterator has no further entries. For
     * example, _id "integer primary key" and title "text" give "CREATE TABLE IF NOT EXISTS t ( _id
     * integer primary key, title text )".
     */
    private String buildCreateSql(String tableName, Hashtable<String, String> columns) {
        String sql = "CREATE TABLE IF NOT EXISTS " + tableName + " (";

        Iterator<Map.Entry<String, String>> iter = columns.entrySet().iterator();
        String primaryKeyStr = "";
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();

            String key = entry.getKey();
            String val = entry.getValue();
            // an entry keyed "primary key" holds the table-level primary key columns
            if (key.equals(Table.PRIMARY_KEY)) {
                primaryKeyStr = val;
                continue;
            }
            sql += " " + key + " " + val;
            if (iter.hasNext()) {
                sql += ",";
            } else {
                if (!primaryKeyStr.isEmpty()) {
                    sql += ", primary key (" + primaryKeyStr + ")";
                }
                sql += " )";
            }

        }
        return sql;
    }


    /**
     * Returns the tables to build; returning null is allowed and creates no tables.
     */
    protected abstract List<Table> getTables();

}
