// Stand-in for the Google Maps SDK (com.google.android.gms.maps): a polyline span with a stroke style.
package com.google.android.gms.maps.model;

public final class StyleSpan {
    private final StrokeStyle m_pStyle;

    public StyleSpan(StrokeStyle style) { m_pStyle = style; }
}
