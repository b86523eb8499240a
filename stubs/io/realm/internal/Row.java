// Stand-in for Realm 0.80.1's io.realm.internal.Row: one managed object of a table, whose columns
// are read and written as the object's fields of the same names.
package io.realm.internal;

import java.lang.reflect.Field;

public class Row {

    private final Table table;
    private final Object object;

    public Row(Table table, Object object) {
        this.table = table;
        this.object = object;
    }

    public Table getTable() {
        return table;
    }

    public long getIndex() {
        return table.rows.indexOf(object);
    }

    public long getLong(long columnIndex) {
        return ((Number) get(columnIndex)).longValue();
    }

    /**
     * An int field stores the value narrowed to int here, so values beyond int range wrap
     * (4294967297 becomes 1); Realm itself keeps integer columns as 64-bit.
     */
    public void setLong(long columnIndex, long value) {
        set(columnIndex, field(columnIndex).getType() == int.class ? (Object) (int) value : (Object) value);
    }

    public boolean getBoolean(long columnIndex) {
        return (Boolean) get(columnIndex);
    }

    public void setBoolean(long columnIndex, boolean value) {
        set(columnIndex, value);
    }

    private Field field(long columnIndex) {
        try {
            Field field = object.getClass().getDeclaredField(table.getColumnName(columnIndex));
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private Object get(long columnIndex) {
        try {
            return field(columnIndex).get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private void set(long columnIndex, Object value) {
        try {
            field(columnIndex).set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
