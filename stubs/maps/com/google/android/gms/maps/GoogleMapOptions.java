// Stand-in for the Google Maps SDK (com.google.android.gms.maps): options for a new MapView; the app sets none.
package com.google.android.gms.maps;

public final class GoogleMapOptions {
}
