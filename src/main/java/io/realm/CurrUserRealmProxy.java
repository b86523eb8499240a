package io.realm;

import android.util.JsonReader;

import gr.fenlavel.lola.DB.CurrUser;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the JSON entry points that RealmJsonImpl calls. CurrUser has no primary key, so an update
 * finds no row and a new object is created.
 */
public class CurrUserRealmProxy {

    public static CurrUser createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        return ProxyJson.createOrUpdate(CurrUser.class, realm, json, update);
    }

    public static CurrUser createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        return ProxyJson.create(CurrUser.class, realm, reader);
    }
}
