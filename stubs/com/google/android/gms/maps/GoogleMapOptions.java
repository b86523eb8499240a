// Stand-in for Google Maps' GoogleMapOptions (play-services-maps): lite mode changes nothing in a map
// that draws nothing.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
    boolean liteMode;

    public GoogleMapOptions liteMode(boolean enabled) {
        liteMode = enabled;
        return this;
    }
}
