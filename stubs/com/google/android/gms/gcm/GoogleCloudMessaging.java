// Stand-in for Google Play services' GoogleCloudMessaging (play-services-gcm). register() hands out
// one token per install, made on first use and kept in the stand-in's own preferences
// ("com.google.android.gms.gcm", key "token"); the host fetches pushes for that token and sends
// them to GcmReceiver.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String PREFS = "com.google.android.gms.gcm";
    private static final String TOKEN = "token";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    // the state lives in the preferences, so every call may build its own instance
    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    public String register(String... senderIds) throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String token = prefs.getString(TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString();
                prefs.edit().putString(TOKEN, token).commit();
            }
            return token;
        }
    }
}
