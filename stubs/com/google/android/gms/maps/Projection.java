// Stand-in for Google Maps (not served by any registry): a plain equirectangular projection of
// the camera's view, 256 pixels per degree at zoom 0, doubled at each zoom level.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final CameraPosition mCamera;

    Projection(CameraPosition camera) {
        mCamera = camera;
    }

    private double scale() {
        return 256 * Math.pow(2, mCamera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        return new Point((int) Math.round((location.longitude - mCamera.target.longitude) * scale()),
                (int) Math.round((mCamera.target.latitude - location.latitude) * scale()));
    }

    public LatLng fromScreenLocation(Point point) {
        return new LatLng(mCamera.target.latitude - point.y / scale(), mCamera.target.longitude + point.x / scale());
    }
}
