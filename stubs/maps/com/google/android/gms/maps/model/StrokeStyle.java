// Stand-in for the Google Maps SDK (com.google.android.gms.maps): a stroke color with an optional stamped texture.
package com.google.android.gms.maps.model;

public final class StrokeStyle {
    final int m_Color;
    final TextureStyle m_pStamp;

    private StrokeStyle(int color, TextureStyle stamp) { m_Color = color; m_pStamp = stamp; }

    public static Builder colorBuilder(int color) { return new Builder(color); }

    public static final class Builder {
        private final int m_Color;
        private TextureStyle m_pStamp;

        private Builder(int color) { m_Color = color; }

        public Builder stamp(TextureStyle stamp) { m_pStamp = stamp; return this; }
        public StrokeStyle build() { return new StrokeStyle(m_Color, m_pStamp); }
    }
}
