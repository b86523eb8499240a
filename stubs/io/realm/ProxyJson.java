// Stand-in for the field-by-field JSON code that Realm 0.80.1's annotation processor writes into
// each XRealmProxy (createOrUpdateUsingJsonObject, createUsingJsonStream), done once by reflection
// over the model's own fields: String, int, boolean, double, Date (epoch ms) and a RealmList of
// models (an array of objects).
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ProxyJson {

    private ProxyJson() {
    }

    /**
     * For a model without a primary key an update finds no row, so a new object is always made.
     * Fields missing or null in the JSON keep the new object's defaults.
     */
    static <E extends RealmObject> E createOrUpdate(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        E object = realm.createObject(clazz);
        for (Field field : Realm.fields(clazz)) {
            String name = field.getName();
            Class<?> type = field.getType();
            if (json.isNull(name)) {
                continue;
            } else if (type == RealmList.class) {
                JSONArray array = json.getJSONArray(name);
                for (int i = 0; i < array.length(); i++) {
                    list(field, object).add(createOrUpdate(elementClass(field), realm, array.getJSONObject(i), update));
                }
            } else if (type == String.class) {
                Realm.set(field, object, json.getString(name));
            } else if (type == int.class) {
                Realm.set(field, object, json.getInt(name));
            } else if (type == boolean.class) {
                Realm.set(field, object, json.getBoolean(name));
            } else if (type == double.class) {
                Realm.set(field, object, json.getDouble(name));
            } else if (type == Date.class) {
                Realm.set(field, object, new Date(json.getLong(name)));
            }
        }
        return object;
    }

    /** Unknown names and null values are skipped; with a repeated name the last value wins. */
    static <E extends RealmObject> E create(Class<E> clazz, Realm realm, JsonReader reader) throws IOException {
        E object = realm.createObject(clazz);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            Field field = null;
            for (Field f : Realm.fields(clazz)) {
                if (f.getName().equals(name)) {
                    field = f;
                }
            }
            Class<?> type = field == null ? null : field.getType();
            if (type == null || reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else if (type == RealmList.class) {
                reader.beginArray();
                while (reader.hasNext()) {
                    list(field, object).add(create(elementClass(field), realm, reader));
                }
                reader.endArray();
            } else if (type == String.class) {
                Realm.set(field, object, reader.nextString());
            } else if (type == int.class) {
                Realm.set(field, object, reader.nextInt());
            } else if (type == boolean.class) {
                Realm.set(field, object, reader.nextBoolean());
            } else if (type == double.class) {
                Realm.set(field, object, reader.nextDouble());
            } else if (type == Date.class) {
                Realm.set(field, object, new Date(reader.nextLong()));
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return object;
    }

    @SuppressWarnings("unchecked")
    private static RealmList<RealmObject> list(Field field, RealmObject object) {
        return (RealmList<RealmObject>) Realm.get(field, object);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends RealmObject> elementClass(Field field) {
        return (Class<? extends RealmObject>) ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0];
    }
}
