// Stand-in for the Google Maps SDK (com.google.android.gms.maps): a framework Fragment whose view is a stand-in MapView.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
    private MapView m_pMapView;
    private final List<OnMapReadyCallback> m_pPending = new ArrayList<>();

    public MapFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        m_pMapView = new MapView(inflater.getContext());
        for (OnMapReadyCallback callback : m_pPending) m_pMapView.getMapAsync(callback);
        m_pPending.clear();
        return m_pMapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m_pMapView = null;
    }

    /** Handed over on the main looper once the fragment has its view. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (m_pMapView != null) m_pMapView.getMapAsync(callback); else m_pPending.add(callback);
    }
}
