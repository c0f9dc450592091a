package com.valrorel.database;

/**
 * Defines history_table with an integer _id column and a history_site text column as its primary
 * key.
 */
public class HistoryTable extends Table {

    public HistoryTable() {
        super("history_table");
    }

    @Override
    protected void defineColumns() {
        addColumn(ID_COLUMN, ColumnType.LONG);
        addColumn("history_site", ColumnType.STRING, true);
    }
}
