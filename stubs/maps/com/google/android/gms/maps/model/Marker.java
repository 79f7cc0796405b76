// Stand-in for the Google Maps SDK (com.google.android.gms.maps): a marker on the stand-in GoogleMap, which keeps its state and draws it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;

import java.util.List;
import java.util.function.Consumer;

public final class Marker {
    private final List<Object> m_pOwner;
    private final Runnable m_pOnChange;
    private final Consumer<Marker> m_pOnInfoWindow;
    private LatLng m_pPosition;
    private String m_pTitle, m_pSnippet;
    private BitmapDescriptor m_pIcon;
    private float m_AnchorU, m_AnchorV, m_Rotation, m_ZIndex;
    private boolean m_bVisible, m_bInfoWindowShown;
    private Object m_pTag;

    /** Made by the stand-in GoogleMap: owner holds the map's objects, onChange redraws, onInfoWindow hears show/hide. */
    public Marker(MarkerOptions options, List<Object> owner, Runnable onChange, Consumer<Marker> onInfoWindow) {
        if (options.m_pPosition == null) throw new IllegalArgumentException("no position set for marker");
        m_pOwner = owner;
        m_pOnChange = onChange;
        m_pOnInfoWindow = onInfoWindow;
        m_pPosition = options.m_pPosition;
        m_pTitle = options.m_pTitle;
        m_pSnippet = options.m_pSnippet;
        m_pIcon = options.m_pIcon;
        m_AnchorU = options.m_AnchorU;
        m_AnchorV = options.m_AnchorV;
        m_ZIndex = options.m_ZIndex;
        m_bVisible = options.m_bVisible;
    }

    public LatLng getPosition() { return m_pPosition; }
    public void setPosition(LatLng latlng) { if (latlng == null) throw new NullPointerException("latlng cannot be null - a position is required."); m_pPosition = latlng; m_pOnChange.run(); }
    public String getTitle() { return m_pTitle; }
    public void setTitle(String title) { m_pTitle = title; m_pOnChange.run(); }
    public String getSnippet() { return m_pSnippet; }
    public void setSnippet(String snippet) { m_pSnippet = snippet; m_pOnChange.run(); }
    public void setIcon(BitmapDescriptor icon) { m_pIcon = icon; m_pOnChange.run(); }
    public void setAnchor(float u, float v) { m_AnchorU = u; m_AnchorV = v; m_pOnChange.run(); }
    public void setRotation(float rotation) { m_Rotation = rotation; m_pOnChange.run(); }
    public float getZIndex() { return m_ZIndex; }
    public void setZIndex(float zIndex) { m_ZIndex = zIndex; m_pOnChange.run(); }
    public boolean isVisible() { return m_bVisible; }
    public Object getTag() { return m_pTag; }
    public void setTag(Object tag) { m_pTag = tag; }
    public boolean isInfoWindowShown() { return m_bInfoWindowShown; }

    public void showInfoWindow() {
        if (!m_bVisible || !m_pOwner.contains(this)) return;
        m_bInfoWindowShown = true;
        m_pOnInfoWindow.accept(this);
    }

    public void hideInfoWindow() {
        if (!m_bInfoWindowShown) return;
        m_bInfoWindowShown = false;
        m_pOnInfoWindow.accept(this);
    }

    public void remove() {
        hideInfoWindow();
        if (m_pOwner.remove(this)) m_pOnChange.run();
    }

    /**
     * Stand-in only: the screen box of the icon anchored at the marker's screen point, drawn when
     * canvas is not null; null when the marker has no icon (the map then shows a plain dot).
     */
    public RectF drawIcon(Canvas canvas, Point at) {
        // A marker with no icon gives no box here, whereas the SDK draws its default marker image
        // for it.
        if (m_pIcon == null) return null;
        Bitmap bitmap = m_pIcon.m_pBitmap;
        RectF box = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        box.offset(at.x - m_AnchorU * box.width(), at.y - m_AnchorV * box.height());
        if (canvas != null) {
            canvas.save();
            canvas.rotate(m_Rotation, at.x, at.y);
            canvas.drawBitmap(bitmap, box.left, box.top, null);
            canvas.restore();
        }
        return box;
    }

}
