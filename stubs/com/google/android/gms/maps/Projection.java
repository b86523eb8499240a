// Stand-in for Google Maps' Projection (play-services-maps): the visible region of a Web-Mercator map
// of 256 dp tiles whose camera target is the centre of the view; bearing and tilt are ignored.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double world;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.world = 256 * density * Math.pow(2, camera.zoom);
    }

    public VisibleRegion getVisibleRegion() {
        double phi = Math.toRadians(camera.target.latitude);
        double x = (camera.target.longitude + 180) / 360 * world;
        double y = (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * world;
        LatLng southwest = new LatLng(latitude(y + height / 2.0), longitude(x - width / 2.0));
        LatLng northeast = new LatLng(latitude(y - height / 2.0), longitude(x + width / 2.0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }

    private double longitude(double x) {
        return x / world * 360 - 180;
    }

    private double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
    }
}
