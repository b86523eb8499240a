package io.realm;

import android.util.JsonReader;

import gr.fenlavel.lola.DB.Favorites;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the JSON entry points that RealmJsonImpl calls. Favorites has no primary key, so an update
 * finds no row and a new object is created.
 */
public class FavoritesRealmProxy {

    public static Favorites createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        return ProxyJson.createOrUpdate(Favorites.class, realm, json, update);
    }

    public static Favorites createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        return ProxyJson.create(Favorites.class, realm, reader);
    }
}
