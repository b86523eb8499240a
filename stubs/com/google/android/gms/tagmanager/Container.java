// Stand-in for Google Play services' tagmanager Container (play-services-tagmanager): the values of a
// flat JSON object; a missing key reads as "".
package com.google.android.gms.tagmanager;

import org.json.JSONObject;

public final class Container {
    private final JSONObject values;

    Container(JSONObject values) {
        this.values = values;
    }

    public String getString(String key) {
        return values.optString(key, "");
    }
}
