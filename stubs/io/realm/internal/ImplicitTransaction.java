// Stand-in for Realm 0.80.1's io.realm.internal.ImplicitTransaction: the tables of one realm
// file, by name ("class_Messages").
package io.realm.internal;

import java.util.Map;

public class ImplicitTransaction {

    private final Map<String, Table> tables;

    public ImplicitTransaction(Map<String, Table> tables) {
        this.tables = tables;
    }

    public boolean hasTable(String name) {
        return tables.containsKey(name);
    }

    public Table getTable(String name) {
        Table table = tables.get(name);
        if (table == null) {
            table = new Table(name);
            tables.put(name, table);
        }
        return table;
    }
}
