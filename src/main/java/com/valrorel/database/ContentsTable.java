package com.valrorel.database;

/**
 * Defines contents_table, one row per download, with an integer _id primary key and columns for
 * title, progress, both sizes, speed, file URL, destination, state, error and quality, all added
 * through defineColumns when the Table constructor runs.
 */
public class ContentsTable extends Table {

    ContentsTable() {
        super("contents_table");
    }


    @Override
    protected void defineColumns() {
        addColumn(ID_COLUMN, ColumnType.LONG, true);
        addColumn("title", ColumnType.STRING);
        addColumn("progress", ColumnType.INT);
        addColumn("total_size", ColumnType.INT);
        addColumn("downloaded_size", ColumnType.INT);
        addColumn("speed", ColumnType.DOUBLE);
        addColumn("file_url", ColumnType.STRING);
        addColumn("destination_directory", ColumnType.STRING);

        addColumn("state", ColumnType.INT);
        addColumn("error", ColumnType.STRING);
        addColumn("quality", ColumnType.INT);
    }
}
