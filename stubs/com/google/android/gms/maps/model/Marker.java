// Stand-in for Google Maps (not served by any registry): a marker's state, drawn nowhere.
package com.google.android.gms.maps.model;

public final class Marker {

    private LatLng mPosition;
    private String mTitle;
    private boolean mVisible = true;
    private boolean mInfoWindowShown;
    private boolean mRemoved;

    public Marker(MarkerOptions options) {
        mPosition = options.position;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public void remove() {
        mRemoved = true;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
    }

    public void hideInfoWindow() {
        mInfoWindowShown = false;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }
}
