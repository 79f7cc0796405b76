// Stand-in for the Google Maps SDK (com.google.android.gms.maps): the map's UI switches (kept, not drawn).
package com.google.android.gms.maps;

public final class UiSettings {
    boolean m_bCompassEnabled = true, m_bZoomControlsEnabled;

    UiSettings() {}

    public void setCompassEnabled(boolean enabled) { m_bCompassEnabled = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { m_bZoomControlsEnabled = enabled; }
}
