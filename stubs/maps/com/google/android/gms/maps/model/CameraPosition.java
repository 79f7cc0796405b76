// Stand-in for the Google Maps SDK (com.google.android.gms.maps): the camera's target, zoom, tilt and bearing.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        if (target == null) throw new NullPointerException("camera target must not be null.");
        this.target = target;
        this.zoom = zoom;
        // Unlike the Maps SDK, tilt outside 0 to 90 is not rejected and bearing is not wrapped
        // into 0 to 360.
        this.tilt = tilt;
        this.bearing = bearing;
    }

    @Override public String toString() { return "CameraPosition{target=" + target + ", zoom=" + zoom + ", tilt=" + tilt + ", bearing=" + bearing + "}"; }

    public static final class Builder {
        private LatLng m_pTarget;
        private float m_Zoom, m_Tilt, m_Bearing;

        public Builder target(LatLng location) { m_pTarget = location; return this; }
        public Builder zoom(float zoom) { m_Zoom = zoom; return this; }
        public Builder tilt(float tilt) { m_Tilt = tilt; return this; }
        public Builder bearing(float bearing) { m_Bearing = bearing; return this; }
        public CameraPosition build() { return new CameraPosition(m_pTarget, m_Zoom, m_Tilt, m_Bearing); }
    }
}
