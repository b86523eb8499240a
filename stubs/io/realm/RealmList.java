// Stand-in for Realm 0.80.1's io.realm.RealmList. A list made with new RealmList<>() acts like an
// ArrayList; a managed one (a field of a managed object) holds managed objects only and drops
// those deleted from the realm.
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RealmList<E extends RealmObject> extends AbstractList<E> {

    private final List<E> objects = new ArrayList<E>();
    boolean managed;

    public RealmList() {
    }

    @Override
    public E get(int location) {
        return live().get(location);
    }

    @Override
    public int size() {
        return live().size();
    }

    @Override
    public void add(int location, E object) {
        if (object == null) {
            throw new IllegalArgumentException("RealmList does not accept null values");
        }
        if (managed && !object.isValid()) {
            throw new IllegalArgumentException("Only objects in the Realm can be added to its lists");
        }
        live().add(location, object);
        modCount++;
    }

    private List<E> live() {
        if (managed) {
            for (Iterator<E> it = objects.iterator(); it.hasNext(); ) {
                if (!it.next().isValid()) {
                    it.remove();
                }
            }
        }
        return objects;
    }
}
