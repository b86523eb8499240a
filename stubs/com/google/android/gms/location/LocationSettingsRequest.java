// Stand-in for Google Play services' LocationSettingsRequest (play-services-location): the app only
// declares a field of its Builder type.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    public static final class Builder {
    }
}
