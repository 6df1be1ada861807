// Stand-in for Google Maps (not served by any registry).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    BitmapDescriptor icon;
    boolean draggable;
    LatLng position;

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }
}
