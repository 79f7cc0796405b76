// Stand-in for the Google Maps SDK (com.google.android.gms.maps): one element of a stroke pattern (Dash, Gap or Dot).
package com.google.android.gms.maps.model;

public class PatternItem {
    PatternItem() {}
}
