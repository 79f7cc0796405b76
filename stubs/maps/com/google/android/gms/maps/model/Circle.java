// Stand-in for the Google Maps SDK (com.google.android.gms.maps): a circle (radius in metres) on the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Circle {
    private final Runnable m_pOnChange;
    private LatLng m_pCenter;
    private final double m_Radius;
    private final int m_StrokeColor;
    private final float m_StrokeWidth;

    /** Made by the stand-in GoogleMap: onChange redraws. */
    public Circle(CircleOptions options, Runnable onChange) {
        if (options.m_pCenter == null) throw new NullPointerException("center must not be null.");
        m_pOnChange = onChange;
        m_pCenter = options.m_pCenter;
        m_Radius = options.m_Radius;
        m_StrokeColor = options.m_StrokeColor;
        m_StrokeWidth = options.m_StrokeWidth;
    }

    public LatLng getCenter() { return m_pCenter; }
    public void setCenter(LatLng center) { if (center == null) throw new NullPointerException("center must not be null."); m_pCenter = center; m_pOnChange.run(); }
    public double getRadius() { return m_Radius; }
    public int getStrokeColor() { return m_StrokeColor; }
    public float getStrokeWidth() { return m_StrokeWidth; }
}
