// Stand-in for the Google Maps SDK (com.google.android.gms.maps): the settings of a marker to add.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng m_pPosition;
    String m_pTitle, m_pSnippet;
    BitmapDescriptor m_pIcon;
    float m_AnchorU = 0.5f, m_AnchorV = 1f, m_ZIndex;
    boolean m_bVisible = true;

    public MarkerOptions position(LatLng latlng) { m_pPosition = latlng; return this; }
    public MarkerOptions title(String title) { m_pTitle = title; return this; }
    public MarkerOptions snippet(String snippet) { m_pSnippet = snippet; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { m_pIcon = icon; return this; }
    public MarkerOptions anchor(float u, float v) { m_AnchorU = u; m_AnchorV = v; return this; }
    public MarkerOptions visible(boolean visible) { m_bVisible = visible; return this; }
    public MarkerOptions zIndex(float zIndex) { m_ZIndex = zIndex; return this; }
}
