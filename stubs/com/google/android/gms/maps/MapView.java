// Stand-in for Google Maps' MapView (play-services-maps): an empty FrameLayout owning one GoogleMap,
// whose projection takes this view's size.
package com.google.android.gms.maps;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    final GoogleMap map = new GoogleMap(this);

    public MapView(Context context) {
        super(context);
    }
}
