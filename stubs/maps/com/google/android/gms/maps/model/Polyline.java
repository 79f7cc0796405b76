// Stand-in for the Google Maps SDK (com.google.android.gms.maps): a polyline on the stand-in GoogleMap, which keeps its state and draws it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Object> m_pOwner;
    private final Runnable m_pOnChange;
    private List<LatLng> m_pPoints;
    private List<StyleSpan> m_pSpans;
    private List<PatternItem> m_pPattern;
    private int m_Color;
    private float m_Width, m_ZIndex;
    private boolean m_bClickable;
    private Object m_pTag;

    /** Made by the stand-in GoogleMap: owner holds the map's objects, onChange redraws. */
    public Polyline(PolylineOptions options, List<Object> owner, Runnable onChange) {
        m_pOwner = owner;
        m_pOnChange = onChange;
        m_pPoints = new ArrayList<>(options.m_pPoints);
        m_pSpans = new ArrayList<>(options.m_pSpans);
        m_Color = options.m_Color;
        m_Width = options.m_Width;
        m_ZIndex = options.m_ZIndex;
    }

    public List<LatLng> getPoints() { return new ArrayList<>(m_pPoints); }
    public void setPoints(List<LatLng> points) { m_pPoints = new ArrayList<>(points); m_pOnChange.run(); }
    public int getColor() { return m_Color; }
    public void setColor(int color) { m_Color = color; m_pOnChange.run(); }
    public float getWidth() { return m_Width; }
    public void setWidth(float width) { m_Width = width; m_pOnChange.run(); }
    public float getZIndex() { return m_ZIndex; }
    public void setZIndex(float zIndex) { m_ZIndex = zIndex; m_pOnChange.run(); }
    public List<PatternItem> getPattern() { return m_pPattern; }
    public void setPattern(List<PatternItem> pattern) { m_pPattern = pattern == null ? null : new ArrayList<>(pattern); m_pOnChange.run(); }
    public void setSpans(List<StyleSpan> spans) { m_pSpans = new ArrayList<>(spans); m_pOnChange.run(); }
    public boolean isClickable() { return m_bClickable; }
    public void setClickable(boolean clickable) { m_bClickable = clickable; }
    public Object getTag() { return m_pTag; }
    public void setTag(Object tag) { m_pTag = tag; }
    public void remove() { if (m_pOwner.remove(this)) m_pOnChange.run(); }
}
