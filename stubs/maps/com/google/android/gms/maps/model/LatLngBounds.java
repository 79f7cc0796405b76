// Stand-in for the Google Maps SDK (com.google.android.gms.maps): a latitude/longitude box (no antimeridian handling).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude (" + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() { return new Builder(); }

    public LatLngBounds including(LatLng point) { return new Builder().include(southwest).include(northeast).include(point).build(); }

    public static final class Builder {
        private double m_South = Double.POSITIVE_INFINITY, m_North = Double.NEGATIVE_INFINITY;
        private double m_West = Double.POSITIVE_INFINITY, m_East = Double.NEGATIVE_INFINITY;

        public Builder include(LatLng point) {
            m_South = Math.min(m_South, point.latitude);
            m_North = Math.max(m_North, point.latitude);
            // Longitudes take a plain minimum and maximum here, unlike the SDK, whose builder may
            // widen the box across the antimeridian when that makes it narrower.
            m_West = Math.min(m_West, point.longitude);
            m_East = Math.max(m_East, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (m_South > m_North) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(m_South, m_West), new LatLng(m_North, m_East));
        }
    }
}
