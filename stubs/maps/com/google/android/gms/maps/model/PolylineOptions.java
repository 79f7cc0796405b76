// Stand-in for the Google Maps SDK (com.google.android.gms.maps): the settings of a polyline to add.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    final List<LatLng> m_pPoints = new ArrayList<>();
    final List<StyleSpan> m_pSpans = new ArrayList<>();
    int m_Color = 0xff000000;
    float m_Width = 10f, m_ZIndex;

    public PolylineOptions add(LatLng point) { m_pPoints.add(point); return this; }
    public PolylineOptions addAll(Iterable<LatLng> points) { for (LatLng point : points) m_pPoints.add(point); return this; }
    public PolylineOptions addSpan(StyleSpan span) { m_pSpans.add(span); return this; }
    public PolylineOptions color(int color) { m_Color = color; return this; }
    public PolylineOptions zIndex(float zIndex) { m_ZIndex = zIndex; return this; }
}
