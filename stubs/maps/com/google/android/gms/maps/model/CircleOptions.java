// Stand-in for the Google Maps SDK (com.google.android.gms.maps): the settings of a circle to add.
package com.google.android.gms.maps.model;

public final class CircleOptions {
    LatLng m_pCenter;
    double m_Radius;
    int m_StrokeColor = 0xff000000;
    float m_StrokeWidth = 10f;

    public CircleOptions center(LatLng center) { m_pCenter = center; return this; }
    public CircleOptions radius(double radius) { m_Radius = radius; return this; }
    public CircleOptions strokeColor(int color) { m_StrokeColor = color; return this; }
    public CircleOptions strokeWidth(float width) { m_StrokeWidth = width; return this; }
}
