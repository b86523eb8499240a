package io.realm;

import android.util.JsonReader;

import gr.fenlavel.lola.DB.Blocked;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the JSON entry points that RealmJsonImpl calls. Blocked has no primary key, so an update
 * finds no row and a new object is created.
 */
public class BlockedRealmProxy {

    public static Blocked createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        return ProxyJson.createOrUpdate(Blocked.class, realm, json, update);
    }

    public static Blocked createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        return ProxyJson.create(Blocked.class, realm, reader);
    }
}
