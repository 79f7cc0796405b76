// Stand-in for the Google Maps SDK (com.google.android.gms.maps): a dot in a stroke pattern, as long as the stroke is wide.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {}
}
