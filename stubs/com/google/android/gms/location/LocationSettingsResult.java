// Stand-in for Google Play services' LocationSettingsResult (play-services-location): the app only
// declares a PendingResult of it.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Result;

public abstract class LocationSettingsResult implements Result {
}
