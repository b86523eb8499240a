// Stand-in for Google Play services' ConnectionResult (play-services-base): the outcome of a failed
// connection. The stand-in client never fails, so none is ever made: only what the app calls.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public abstract class ConnectionResult {
    public static final int SUCCESS = 0;

    public abstract int getErrorCode();

    public abstract boolean hasResolution();

    public abstract void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException;
}
