// Stand-in for Realm 0.80.1's io.realm.internal.Table: one model class's rows, kept in memory as
// the plain model objects themselves, with the column names of their fields.
package io.realm.internal;

import java.util.ArrayList;
import java.util.List;

public class Table {

    public static final long NO_PRIMARY_KEY = -2;

    private final String name;
    private final List<String> columnNames = new ArrayList<String>();
    private final List<ColumnType> columnTypes = new ArrayList<ColumnType>();
    private long primaryKey = NO_PRIMARY_KEY;
    /** The managed objects, in insertion order. */
    public final List<Object> rows = new ArrayList<Object>();

    public Table(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long addColumn(ColumnType type, String name) {
        columnNames.add(name);
        columnTypes.add(type);
        return columnNames.size() - 1;
    }

    public long getColumnCount() {
        return columnNames.size();
    }

    public String getColumnName(long columnIndex) {
        return columnNames.get((int) columnIndex);
    }

    public ColumnType getColumnType(long columnIndex) {
        return columnTypes.get((int) columnIndex);
    }

    public long getColumnIndex(String name) {
        return columnNames.indexOf(name);
    }

    public void setPrimaryKey(String columnName) {
        primaryKey = getColumnIndex(columnName);
    }

    public long getPrimaryKey() {
        return primaryKey;
    }

    public Row getRow(long index) {
        return new Row(this, rows.get((int) index));
    }

    public long findFirstLong(long columnIndex, long value) {
        for (int i = 0; i < rows.size(); i++) {
            if (getRow(i).getLong(columnIndex) == value) {
                return i;
            }
        }
        return -1;
    }
}
