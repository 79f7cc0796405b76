// Stand-in for the Google Maps SDK (com.google.android.gms.maps): told when a GoogleMap is ready for use.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
