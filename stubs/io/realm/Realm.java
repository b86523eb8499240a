// Stand-in for Realm 0.80.1's io.realm.Realm: an in-memory object store per realm file path
// (filesDir/default.realm). Managed objects are the plain model instances; a table per model class
// holds them, with a column per field of the model's own. Nothing is written to disk, and threads
// are not checked. As in 0.80.1, one instance per thread and path, and changes only inside a
// write transaction; cancelling drops the objects that the transaction created.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnType;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.io.Closeable;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Realm implements Closeable {

    private static final Map<String, Map<String, Table>> STORES = new HashMap<String, Map<String, Table>>();
    private static final ThreadLocal<Map<String, Realm>> INSTANCES = new ThreadLocal<Map<String, Realm>>() {
        @Override
        protected Map<String, Realm> initialValue() {
            return new HashMap<String, Realm>();
        }
    };

    private final String path;
    /** This path's tables by name; also the lock of every read and change of them. */
    final Map<String, Table> tables;
    /** The objects created in the open write transaction; null when none is open. */
    private List<RealmObject> created;

    private Realm(String path) {
        this.path = path;
        synchronized (STORES) {
            Map<String, Table> store = STORES.get(path);
            if (store == null) {
                store = new HashMap<String, Table>();
                STORES.put(path, store);
            }
            tables = store;
        }
    }

    public static Realm getInstance(Context context) {
        String path = realmFile(context);
        Map<String, Realm> instances = INSTANCES.get();
        Realm realm = instances.get(path);
        if (realm == null) {
            realm = new Realm(path);
            instances.put(path, realm);
        }
        return realm;
    }

    /** Deletes every object of the realm; objects still held elsewhere turn invalid. */
    public static boolean deleteRealmFile(Context context) {
        Map<String, Table> tables;
        synchronized (STORES) {
            tables = STORES.get(realmFile(context));
        }
        if (tables != null) {
            synchronized (tables) {
                for (Table table : tables.values()) {
                    for (Object object : table.rows) {
                        ((RealmObject) object).row = null;
                    }
                }
                tables.clear();
            }
        }
        return true;
    }

    private static String realmFile(Context context) {
        return new File(context.getFilesDir(), "default.realm").getAbsolutePath();
    }

    /** Nothing to release: the store lives in memory and the instance stays this thread's. */
    @Override
    public void close() {
    }

    public String getPath() {
        return path;
    }

    int getId() {
        return path.hashCode();
    }

    /** No thread or lifetime checks in this stand-in. */
    protected void checkIfValid() {
    }

    public void beginTransaction() {
        if (created != null) {
            throw new IllegalStateException("Nested transactions are not allowed. Use commitTransaction() after each beginTransaction().");
        }
        created = new ArrayList<RealmObject>();
    }

    public void commitTransaction() {
        checkInTransaction();
        created = null;
    }

    public void cancelTransaction() {
        checkInTransaction();
        delete(created);
        created = null;
    }

    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (RuntimeException e) {
            cancelTransaction();
            throw new RealmException("Error during transaction.", e);
        } catch (Error e) {
            cancelTransaction();
            throw e;
        }
    }

    public interface Transaction {
        void execute(Realm realm);
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<E>(this, clazz);
    }

    /** A new object with 0.80's defaults: "" for Strings, the epoch for Dates, an empty managed list. */
    public <E extends RealmObject> E createObject(Class<E> clazz) {
        checkInTransaction();
        E object;
        try {
            object = clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create an object of " + clazz.getName(), e);
        }
        for (Field field : fields(clazz)) {
            if (field.getType() == String.class) {
                set(field, object, "");
            } else if (field.getType() == Date.class) {
                set(field, object, new Date(0));
            } else if (field.getType() == RealmList.class) {
                RealmList<RealmObject> list = new RealmList<RealmObject>();
                list.managed = true;
                set(field, object, list);
            }
        }
        Table table = getTable(clazz);
        synchronized (tables) {
            table.rows.add(object);
        }
        object.realm = this;
        object.row = new Row(table, object);
        created.add(object);
        return object;
    }

    <E extends RealmObject> E createObject(Class<E> clazz, Object primaryKeyValue) {
        Table table = getTable(clazz);
        String key = table.getColumnName(table.getPrimaryKey());
        if (where(clazz).equal(key, primaryKeyValue).findFirst() != null) {
            throw new RealmException("Primary key constraint broken. Value already exists: " + primaryKeyValue);
        }
        E object = createObject(clazz);
        set(field(clazz, key), object, primaryKeyValue);
        return object;
    }

    /**
     * Copies an unmanaged object into the row with its primary key, or into a new row. Only
     * Messages comes here, so fields holding lists are not copied.
     */
    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (object.isValid() && object.realm.getPath().equals(path)) {
            return object;
        }
        Class<E> clazz = (Class<E>) object.getClass();
        Table table = getTable(clazz);
        if (table.getPrimaryKey() == Table.NO_PRIMARY_KEY) {
            throw new IllegalArgumentException("RealmObject has no @PrimaryKey defined: " + clazz.getSimpleName());
        }
        Field key = field(clazz, table.getColumnName(table.getPrimaryKey()));
        E managed = where(clazz).equal(key.getName(), get(key, object)).findFirst();
        if (managed == null) {
            managed = createObject(clazz, get(key, object));
        } else {
            checkInTransaction();
        }
        for (Field field : fields(clazz)) {
            if (field.getType() != RealmList.class) {
                set(field, managed, get(field, object));
            }
        }
        return managed;
    }

    /** The table of a model class, made on first use from the model's own fields. */
    Table getTable(Class<?> clazz) {
        synchronized (tables) {
            String name = "class_" + clazz.getSimpleName();
            Table table = tables.get(name);
            if (table == null) {
                table = new Table(name);
                for (Field field : fields(clazz)) {
                    table.addColumn(columnType(field.getType()), field.getName());
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        table.setPrimaryKey(field.getName());
                    }
                }
                tables.put(name, table);
            }
            return table;
        }
    }

    /** Deletes managed objects: out of their table, invalid, and so gone from every managed list. */
    void delete(List<? extends RealmObject> objects) {
        checkInTransaction();
        synchronized (tables) {
            for (RealmObject object : objects) {
                if (object.row != null) {
                    object.row.getTable().rows.remove(object);
                    object.row = null;
                }
            }
        }
    }

    private void checkInTransaction() {
        if (created == null) {
            throw new IllegalStateException("Changing Realm data can only be done from inside a transaction.");
        }
    }

    private static ColumnType columnType(Class<?> type) {
        if (type == boolean.class) {
            return ColumnType.BOOLEAN;
        } else if (type == int.class || type == long.class) {
            return ColumnType.INTEGER;
        } else if (type == double.class) {
            return ColumnType.DOUBLE;
        } else if (type == Date.class) {
            return ColumnType.DATE;
        } else if (type == RealmList.class) {
            return ColumnType.LINK_LIST;
        }
        return ColumnType.STRING;
    }

    /** The model's own instance fields, which are its columns. */
    static List<Field> fields(Class<?> clazz) {
        List<Field> fields = new ArrayList<Field>();
        for (Field field : clazz.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist.");
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
