/*
 * Describes one table as a name plus a map from column name to SQL type text. The map is filled by
 * the subclass's defineColumns during construction, and BaseDbHelper turns it into CREATE TABLE
 * SQL.
 */
package com.valrorel.database;

import java.util.Hashtable;

public abstract class Table {

    public static String ID_COLUMN        = "_id";
    public static String PRIMARY_KEY      = "primary key";
    public static String INTEGER_TYPE     = "integer";
    public static String TEXT_TYPE        = "text";

    private String tableName = null;
    private Hashtable<String, String> columns = null;


    public Table(String tableName) {
        this.tableName = tableName;
        this.columns = new Hashtable<>();
        // defineColumns runs inside this constructor, before any subclass field initializers, so
        // it may use only the columns map and static constants.
        defineColumns();
    }

    protected abstract void defineColumns();

    protected void addColumn(String columnName, ColumnType columnType) {
        // Adding the same name twice overwrites the earlier type.
        columns.put(columnName, columnType.toString());
    }

    protected void addColumn(String columnName, ColumnType columnType, boolean bPrimaryKey) {
        if (bPrimaryKey == true) {
            // For example, LONG becomes "integer primary key".
            columns.put(columnName, columnType.toString() + " "+ PRIMARY_KEY);
        } else {
            addColumn(columnName, columnType);
        }
    }

    public String getTableName() {
        return tableName;
    }

    public Hashtable<String, String> getColumns() {
        return columns;
    }

    protected enum ColumnType
    {
        INT     ("integer"),
        LONG    ("integer"),
        DOUBLE  ("real"),
        STRING  ("text"),
        CUSTOM  ("blob");

        private final String sqlType;

        ColumnType(String sqlType) {
            this.sqlType = sqlType;
        }

        @Override
        public String toString() { return sqlType; }
    };
}
