// Stand-in for Realm 0.80.1's io.realm.RealmQuery: equality conditions on a model's fields,
// matched against the objects of its table.
package io.realm;

import io.realm.internal.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;
    private final Map<Field, Object> conditions = new LinkedHashMap<Field, Object>();

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return equal(fieldName, value);
    }

    public RealmQuery<E> equalTo(String fieldName, int value) {
        return equal(fieldName, value);
    }

    RealmQuery<E> equal(String fieldName, Object value) {
        conditions.put(Realm.field(clazz, fieldName), value);
        return this;
    }

    /**
     * Unlike Realm, whose RealmResults are live and follow later writes, this returns a fixed
     * snapshot of the objects that matched at the time of the call.
     */
    public RealmResults<E> findAll() {
        List<E> found = new ArrayList<E>();
        Table table = realm.getTable(clazz);
        synchronized (realm.tables) {
            for (Object object : table.rows) {
                if (matches(object)) {
                    found.add(clazz.cast(object));
                }
            }
        }
        return new RealmResults<E>(realm, clazz, found);
    }

    /** The first match, or null when none. */
    public E findFirst() {
        RealmResults<E> found = findAll();
        return found.isEmpty() ? null : found.get(0);
    }

    private boolean matches(Object object) {
        for (Map.Entry<Field, Object> condition : conditions.entrySet()) {
            Object value = Realm.get(condition.getKey(), object);
            if (value == null ? condition.getValue() != null : !value.equals(condition.getValue())) {
                return false;
            }
        }
        return true;
    }
}
