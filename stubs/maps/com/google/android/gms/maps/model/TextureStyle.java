// Stand-in for the Google Maps SDK (com.google.android.gms.maps): an image stamped along a stroke.
package com.google.android.gms.maps.model;

public final class TextureStyle {
    final BitmapDescriptor m_pImage;

    private TextureStyle(BitmapDescriptor image) { m_pImage = image; }

    public static Builder newBuilder(BitmapDescriptor image) { return new Builder(image); }

    public static final class Builder {
        private final BitmapDescriptor m_pImage;

        private Builder(BitmapDescriptor image) { m_pImage = image; }

        public TextureStyle build() { return new TextureStyle(m_pImage); }
    }
}
