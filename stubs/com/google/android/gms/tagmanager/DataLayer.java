// Stand-in for Google Play services' tagmanager DataLayer (play-services-tagmanager): the app only
// fetches it; nothing is pushed.
package com.google.android.gms.tagmanager;

public class DataLayer {
    DataLayer() {
    }
}
