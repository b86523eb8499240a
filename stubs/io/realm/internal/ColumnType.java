// Stand-in for Realm 0.80.1's io.realm.internal.ColumnType: the kinds of field the models have.
package io.realm.internal;

public enum ColumnType {
    BOOLEAN, INTEGER, DOUBLE, STRING, DATE, LINK_LIST
}
