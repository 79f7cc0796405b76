// Stand-in for the Google Maps SDK (com.google.android.gms.maps): only the renderer kinds, which the app records.
package com.google.android.gms.maps;

public final class MapsInitializer {
    private MapsInitializer() {}

    public enum Renderer { LEGACY, LATEST }
}
