// Stand-in for the Google Maps SDK (com.google.android.gms.maps): a camera change, worked out against the map it is applied to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.Function;

public final class CameraUpdate {
    final Function<GoogleMap, CameraPosition> m_pApply;

    CameraUpdate(Function<GoogleMap, CameraPosition> apply) { m_pApply = apply; }
}
