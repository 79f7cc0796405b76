// Stand-in for the Google Maps SDK (com.google.android.gms.maps): an icon image, kept as a Bitmap so the stand-in MapView can draw it.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    final Bitmap m_pBitmap;

    BitmapDescriptor(Bitmap bitmap) { m_pBitmap = bitmap; }
}
