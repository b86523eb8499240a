/*
 * Sends JSON import requests to the static method of the proxy class that matches the requested
 * model class. Both methods cover the same five model classes, and any other class raises a
 * RealmException naming it. The object-based path passes the update flag on to the proxy; the
 * streaming path has no such flag.
 */
package io.realm;

import android.util.JsonReader;

import gr.fenlavel.lola.DB.Blocked;
import gr.fenlavel.lola.DB.CurrUser;
import gr.fenlavel.lola.DB.Favorites;
import gr.fenlavel.lola.DB.Messages;
import gr.fenlavel.lola.DB.UsersTexted;

import io.realm.exceptions.RealmException;
import io.realm.internal.RealmJson;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class RealmJsonImpl implements RealmJson {

    @Override
    public <E extends RealmObject> E createOrUpdateUsingJsonObject(Class<E> clazz, Realm realm, JSONObject json, boolean update) throws JSONException {
        // Class.equals matches only the exact model class, so a subclass, including a proxy class,
        // is not matched and reaches the exception.
        if(clazz.equals(CurrUser.class)) {
            return (E) CurrUserRealmProxy.createOrUpdateUsingJsonObject(realm, json, update);
        } else if(clazz.equals(UsersTexted.class)) {
            return (E) UsersTextedRealmProxy.createOrUpdateUsingJsonObject(realm, json, update);
        } else if(clazz.equals(Favorites.class)) {
            return (E) FavoritesRealmProxy.createOrUpdateUsingJsonObject(realm, json, update);
        } else if(clazz.equals(Messages.class)) {
            return (E) MessagesRealmProxy.createOrUpdateUsingJsonObject(realm, json, update);
        } else if(clazz.equals(Blocked.class)) {
            return (E) BlockedRealmProxy.createOrUpdateUsingJsonObject(realm, json, update);
       } else {
            throw new RealmException("Could not find the generated proxy class for " + clazz);
        }
    }

    @Override
    public <E extends RealmObject> E createUsingJsonStream(Class<E> clazz, Realm realm, JsonReader reader) throws IOException {
        if(clazz.equals(CurrUser.class)) {
            return (E) CurrUserRealmProxy.createUsingJsonStream(realm, reader);
        } else if(clazz.equals(UsersTexted.class)) {
            return (E) UsersTextedRealmProxy.createUsingJsonStream(realm, reader);
        } else if(clazz.equals(Favorites.class)) {
            return (E) FavoritesRealmProxy.createUsingJsonStream(realm, reader);
        } else if(clazz.equals(Messages.class)) {
            return (E) MessagesRealmProxy.createUsingJsonStream(realm, reader);
        } else if(clazz.equals(Blocked.class)) {
            return (E) BlockedRealmProxy.createUsingJsonStream(realm, reader);
        } else {
            throw new RealmException("Could not find the generated proxy class for " + clazz);
        }
    }
}
