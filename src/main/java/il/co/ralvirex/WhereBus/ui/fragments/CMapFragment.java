/*
 * Shows a small Google map. After the view is inflated, its MapView is wrapped in a
 * CGoogleMapHandler, which is then asked to show the map. The handler's click and map events go to
 * an empty listener, and the location callbacks do nothing, so this fragment only displays the
 * map.
 */
package il.co.ralvirex.WhereBus.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.MapView;

import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.location.CLLocation;

public class CMapFragment extends CEBBaseFragment {
    private MapView m_pMapView;
    private CGoogleMapHandler m_pMapHandler;

    // region overrides
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    public void onResume(){
        super.onResume();

    }
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.map_layout_for_small_fragment, container, false);
    }
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        m_pMapView = (MapView) view.findViewById(R.id.google_map_view);
        // Every listener method is empty, so bus or stop taps, full-screen changes and map
        // readiness reach no code in this fragment.
        m_pMapHandler = new CGoogleMapHandler(m_pMapView, null, null, getActivity(), new CGoogleMapHandler.IClickListener() {
            @Override
            public void onBusIconClick(CStopRoute stopRoute) {

            }

            @Override
            public void onStopClick(String stopGTFSID, boolean bMapFullScreen) {

            }

            @Override
            public void onMapFullScreenChanged(boolean isFullScreen) {

            }

            @Override
            public void onMapReady() {

            }

            @Override
            public void onMapTypeChanged() {

            }

            @Override
            public void onStopClick(CEBLocation location, Long routeID, boolean bMapFullScreen) {

            }
        });

        // Called after the handler is built, from onViewCreated, so the MapView is already
        // inflated.
        m_pMapHandler.showMap(false);
    }

    protected void onNoLocationServicesActive() {}

    @Override
    public void onNewGPSLocation(CLLocation loc) {
    }

    @Override
    public void onNewGPSLocationName(CEBLocation location, int nResultCode) {
    }

    // endregion overrides
}
