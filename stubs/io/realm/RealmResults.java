// Stand-in for Realm 0.80.1's io.realm.RealmResults: the objects a query found, in table order.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final List<E> objects;

    RealmResults(Realm realm, Class<E> clazz, List<E> objects) {
        this.realm = realm;
        this.clazz = clazz;
        this.objects = objects;
    }

    @Override
    public E get(int location) {
        return objects.get(location);
    }

    @Override
    public int size() {
        return objects.size();
    }

    /** Deletes the objects from the realm; needs a write transaction. */
    @Override
    public void clear() {
        realm.delete(objects);
        objects.clear();
    }

    /** Sorts these results in place by a field whose values are Comparable (nulls first). */
    public void sort(String fieldName, boolean sortAscending) {
        final Field field = Realm.field(clazz, fieldName);
        Comparator<E> order = new Comparator<E>() {
            @Override
            @SuppressWarnings("unchecked")
            public int compare(E a, E b) {
                Comparable<Object> x = (Comparable<Object>) Realm.get(field, a);
                Object y = Realm.get(field, b);
                return x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
            }
        };
        Collections.sort(objects, sortAscending ? order : Collections.reverseOrder(order));
    }
}
