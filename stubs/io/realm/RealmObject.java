// Stand-in for Realm 0.80.1's io.realm.RealmObject. A managed object is the model instance itself:
// realm and row are set while it belongs to a realm, and row is cleared when it is deleted.
package io.realm;

import io.realm.internal.Row;

public abstract class RealmObject {

    protected Realm realm;
    protected Row row;

    public boolean isValid() {
        return row != null;
    }
}
