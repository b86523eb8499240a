// Stand-in for Google Play services' TagManager (play-services-tagmanager). No container is ever
// downloaded: a load always gives the default container from the app's raw resource.
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.PendingResult;

public class TagManager {
    private static final DataLayer dataLayer = new DataLayer();

    private final Context context;

    private TagManager(Context context) {
        this.context = context;
    }

    // the one shared state is the data layer, so every call may build its own instance
    public static TagManager getInstance(Context context) {
        return new TagManager(context.getApplicationContext());
    }

    public void setVerboseLoggingEnabled(boolean enable) {
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        return new PendingResult<>(new ContainerHolder(context, defaultContainerResourceId));
    }
}
