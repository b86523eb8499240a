package io.realm;

import android.util.JsonReader;

import gr.fenlavel.lola.DB.UsersTexted;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the JSON entry points that RealmJsonImpl calls. UsersTexted has no primary key, so an update
 * finds no row and a new object is created.
 */
public class UsersTextedRealmProxy {

    public static UsersTexted createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        return ProxyJson.createOrUpdate(UsersTexted.class, realm, json, update);
    }

    public static UsersTexted createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        return ProxyJson.create(UsersTexted.class, realm, reader);
    }
}
