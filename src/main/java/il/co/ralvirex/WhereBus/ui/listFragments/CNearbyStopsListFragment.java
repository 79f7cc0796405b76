/*
 * Shows the public-transport stops and routes near the user, found by GPS or picked by hand, above
 * an embedded map whose camera centre also drives stop lookups. Location callbacks call the base
 * class's stop fetch; onGetStationAtLocationResponse, sendSearchRoutesRequest and
 * onSearchRoutesForBrowserResponse then fill the list. Separately, each camera-idle event either
 * fetches stops around the map centre or re-sorts the cached ones in refreshStopsListIfNeeded.
 * Flags such as m_bForceReloadAll, m_bUseLastKnowLocation and m_bCenterMyLocation carry one-shot
 * intent from one callback to the next. All views and the map handler are bound in onViewCreated,
 * and the map's lifecycle runs by hand from there to onDestroyView.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.paging.PagedList;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.appbar.AppBarLayout;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CStopsListDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStopWrapper;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.general.CEBWatchInterface;
import il.co.ralvirex.WhereBus.general.CEmbeddedMapView;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.EBLocationManager;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.activities.CLocationSearchActivity;
import il.co.ralvirex.WhereBus.ui.activities.CNearByBusesActivity;
import il.co.ralvirex.WhereBus.ui.activities.CNearbyStopsMapActivity;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;
import il.co.ralvirex.WhereBus.ui.fragments.CFavoritesFragment;
import il.co.ralvirex.WhereBus.ui.fragments.CMainFragment;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;

public class CNearbyStopsListFragment extends CBaseStopsListFragment 
{
	private View m_pTitleLayout;
	protected TextView m_pCurrentLocationName, m_pNotificationMsg;
	private TextView m_pMainMessageText;
    protected ImageView m_pLocationIcon;
    protected ImageView m_pFavIcon;
    protected ImageView m_pEditLocationBtn;
    private ImageView m_pMapCenterImage;
    private View m_pManualLocationSearchBtn;
    protected RelativeLayout m_pLocationLayout, m_pNotificationLayout;
    private ImageView m_pShowStopsMapBtn;
    private ImageView m_pShowOnWatchBtn;
    private ImageView m_pShowCurrentBusBtn, m_pClearCurrentBusBtn;
    /**
     * GPS location that last triggered a reload. onNewGPSLocation measures each new fix against
     * it, in both distance and time, to decide whether to reload.
     */
    private CEBLocation m_pLastGPSLocation;
    /**
     * Vehicle ref whose "riding on bus" title is currently shown. A repeat call for the same
     * vehicle only refreshes the show/clear buttons, and the location tap handlers open that bus's
     * route only when it matches.
     */
    private String m_pLastVehicleForLocationName;
    private String m_pWatchNodeID;
    /**
     * Location most recently asked about by fetchNameForMapLocation or fetched for the map. The
     * watch button sends this location.
     */
    private CEBLocation m_pLastMapLocationForName;
    /**
     * Centre of the last map-driven stops fetch. The camera-idle listener fetches again only when
     * the new centre is more than 1000 m from it.
     */
    private CEBLocation m_pLastLocationForStopsMap;
    /**
     * Location the share button builds its message from. It is set whenever a non-empty title is
     * shown.
     */
    private CEBLocation m_pLastLocationForShare;
    /**
     * Signature of the nearest stops, built as their GTFS IDs joined with "|". A new name lookup
     * runs only when the signature changes. Null forces the next cached refresh to look up the
     * name again.
     */
    private String m_pLastMapStopsSig;
    private CGoogleMapHandler m_pMapHandler;
    private CEmbeddedMapView m_pRouteMapView;
    protected CardView m_pSetLocationCardview;
    protected CardView m_pTurnOnLocationCardview;
    protected CardView m_pGrantPermissionCardview;
    protected Button m_pTurnOnLocationServicesBtn;
    protected Button m_pGrantPermissionBtn;
    private boolean m_bAllwaysExpand;
    private NestedScrollView m_pScroller2;
    private ImageView m_pShareBtn;
    private RelativeLayout m_pShowFavBusesLayout;
    private ImageView m_pShowFavBusesBtn;
    /**
     * One-shot flags read by the camera-idle listener. When m_bUseLastKnowLocation is set, the
     * next idle event takes the stored GPS or manual location instead of the map centre.
     * m_bCenterMyLocation additionally first asks for the own-location marker to be moved under
     * the centre image.
     */
    private boolean m_bCenterMyLocation;
    /**
     * Toggled by the favourite-buses toolbar button. onPause and onResume re-apply it to the map
     * handler.
     */
    private boolean m_bShowBusesOnMap;
    /**
     * Buses of favourite routes, built on every next-bus response. They are kept even while bus
     * markers are hidden, so turning the toggle on can show them at once.
     */
    private ArrayList<CStopRoute> m_pLastBusesForMap;
    private boolean m_bUseLastKnowLocation;
    /**
     * Set when the camera moved because a stop marker was tapped. Together with
     * m_LastCameraMoveReason and m_pLastCameraMoveTime, it pauses GPS-driven recentring for two
     * minutes.
     */
    private boolean m_bCameraMovedByStopClick;
    private int m_LastCameraMoveReason;
    /**
     * Zoom and centre captured when a camera move starts. A pinch that changed the zoom re-pins
     * the old centre under the centre image instead of moving to a new place.
     */
    private float m_LastCameraStartMoveZoom;
    private CEBLocation m_pLastCameraStartMovePosition;
    private Date m_pLastCameraMoveTime;
    /**
     * GTFS ID of the stop marker currently highlighted. It is un-highlighted before the next one
     * is highlighted.
     */
    private String m_pLastHighlightedStopGTFSID;
    /**
     * Stays false until the first station response arrives. Until then, showNoRoutesFoundMsg does
     * nothing.
     */
    private boolean m_bInitialStopsListReceive;
    private boolean m_bNoLocationServices;
    private boolean m_bPromptedForLocationServices;
    private ImageView m_pHomeBtn;
    private boolean m_bFullScreen;
    private AppBarLayout m_pAppBarLayout;
    /**
     * Passed to stop fetches as the force-reload argument. Most code paths that consume it reset
     * it to false after the fetch.
     */
    protected boolean m_bForceReloadAll;
    private CMainFragment.IFragmentSwitchListener m_pListener = null;
    private CFavoritesFragment.startupParams m_pSetParamsCallback;
    private View m_pAppBarScroller;
    private boolean m_bOffsetChangedListenerSet;
    /**
     * How far the app bar is collapsed, as a positive pixel count. It is the negated AppBarLayout
     * offset, and expandAppBar subtracts it so its scroll is relative to the current position.
     */
    private int m_LastVerticalOffset;
    /**
     * Radius seen at the last resume. A change in settings between resumes forces a reload with
     * the new radius.
     */
    private Integer m_pLastRadius;
    private ImageView m_pMyLocationBtn;
    /**
     * One-shot request to expand the app bar and recentre the map if the next station response has
     * no stops. It is set after a jump of more than 10 km.
     */
    private boolean m_bExpandIfNoStops;
    /**
     * Search radius for stop fetches. It comes from settings, is raised to 1000 once when no
     * routes are found, and is reset when the setting changes.
     */
    private Integer m_pRadiusToUse;
    private CoordinatorLayout m_pCoordinatorLayout;
    private Toolbar m_pToolbar;
    private CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations[] m_pMapStops;
    private Marker m_pMapCenterMarker;
    private WebView m_pNotificationWebView;
    private boolean m_bRoutesFound;
    /**
     * Smallest stop-times day offset among the returned routes. It starts at 100 for each
     * response, and real time is enabled only when it is 0.
     */
    private int m_MinStopTimesDayOffset;
    /**
     * Stops returned by the last map-centre fetch. refreshStopsListIfNeeded checks them against
     * the saved nearby-stops dictionary.
     */
    private ArrayList<CRouteStop> m_pStopsList;
    /**
     * Stops that the last routes search was sent for, keyed by GTFS stop ID, with the location of
     * that search.
     */
    private CDictionary m_pSavedNearByStopsDict;
    private CEBLocation m_pSavedNearByLocation;
    Spinner m_pWeekDaysSpinner;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The radius is read once here. onResume compares it again on each return to the screen.
        m_pRadiusToUse = CGeneralUtils.getNearByStopsRadius();
    }

    @Override
    protected void onNoLocationServicesActive()
	{
		// The no-location view is shown only once. A granted location permission clears the flag
		// in onRequestPermissionsResult, so the prompt can appear again.
		if (!m_bPromptedForLocationServices)
		{
			setNoLocation();
			m_bPromptedForLocationServices = true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_nearby_stops, false, 1, false, false);
	}

	@Override
	protected void onSearchRoutesForBrowserResponse(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse pResponse)
	{
		// The progress dialog was opened by sendSearchRoutesRequest, so every response closes it.
		hideProgressDialog();
		showSystemMessage(pResponse.getSystemMessage(), pResponse.getTopAd());

    	getStorageManager().setRouteIsAlpha(pResponse.getRouteNameIsAlpha());
    	// An empty answer at a small radius triggers one retry at 1000 m; e.g. radius 500 finds
    	// nothing, so the radius becomes 1000 and the last location reloads with a forced reload.
    	// Only an empty answer at 1000 or more shows the no-routes message.
    	if (pResponse.getRoutes() == null || pResponse.getRoutes().length == 0)
        {
    		m_bRoutesFound = false;
    		if (m_pRadiusToUse < 1000)
    		{
    			//Try again with 1000
    	        m_bForceReloadAll = true;
    			m_pRadiusToUse = 1000;
    			reloadLastLocation();
    		}
    		else
    			showNoRoutesFoundMsg();
        }
    	else
    	{
    		m_bRoutesFound = true;
    		// Finds the earliest day with stop times. For example, offsets 3, 1, 0 give 3, then 1,
    		// then 0, and the loop stops at 0 because nothing can be lower. isRealTimeEnabled
    		// relies on this value.
    		m_MinStopTimesDayOffset = 100;
    		//check if we have any routes on today or one of the next days
    		for (int i = 0; i < pResponse.getRoutes().length; i++)
    		{
    			if (pResponse.getRoutes()[i].getStopTimesDayOffset() >= m_MinStopTimesDayOffset)
    				continue;
    			m_MinStopTimesDayOffset = pResponse.getRoutes()[i].getStopTimesDayOffset();
    			if (m_MinStopTimesDayOffset == 0)
    				break;
    		}
	    	setHasLocation();
    	}

		// Base handling runs after the visibility and real-time state above have been updated for
		// this response.
		super.onSearchRoutesForBrowserResponse(pResponse);
	}
	
	private void showNoRoutesFoundMsg()
	{
		// Before the first station response, there is no list to replace, so an early empty retry
		// result is not shown.
		if(!m_bInitialStopsListReceive)
			return;

		m_pRecyclerView.setVisibility(View.GONE);
	    m_pListTitle.setVisibility(View.GONE);
    	m_pNotificationMsg.setVisibility(View.GONE);
		m_pFavIcon.setVisibility(View.GONE);
	    m_pEditLocationBtn.setVisibility(View.VISIBLE);
	    m_pCurrentLocationName.setVisibility(View.VISIBLE);
        m_pLocationIcon.setVisibility(View.VISIBLE);
	    m_pNotificationLayout.setVisibility(View.VISIBLE);
	    m_pMainMessageText.setText(R.string.no_rides_found_for_location);
	    m_pMainMessageText.setVisibility(View.VISIBLE);
	    // Picks which help card to show. Without permission, only the grant card is shown. With
	    // permission but location off, only the turn-on card is shown. With both, neither card is
	    // shown.
	    if (EBLocationManager.isLocationServicesPermissionGranted(getContext()))
	    {
	    	m_pGrantPermissionCardview.setVisibility(View.GONE);
		    if (EBLocationManager.isLocationServicesEnabled(getContext()))
		    	m_pTurnOnLocationCardview.setVisibility(View.GONE);
		    else
		    	m_pTurnOnLocationCardview.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	m_pGrantPermissionCardview.setVisibility(View.VISIBLE);
	    	m_pTurnOnLocationCardview.setVisibility(View.GONE);
	    }
	}
	private void initialize(CMainFragment.IFragmentSwitchListener listener)
    {
        m_pListener = listener;
    }

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) 
	{
		super.onViewCreated(view, savedInstanceState);

		// Listener for the base class's startup parameters. It stores the fragment-switch listener
		// that later starts trip plans.
		CFavoritesFragment.startupParams startupCallback = new CFavoritesFragment.startupParams() {
			@Override
			public void setParams(CMainFragment.IFragmentSwitchListener listener)
			{
				initialize(listener);
			}
		};
		m_pSetParamsCallback = startupCallback;
		// Asked only when no listener was set yet. A NoSuchMethodException is printed and the
		// fragment carries on without a listener, so trip-plan requests are then dropped.
		if (m_pListener == null)
		{
			try {
				getStartupParams(startupCallback);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}

        // The first stop fetch after the view is created always bypasses cached data.
        m_bForceReloadAll = true;
		m_pTurnOnLocationServicesBtn = view.findViewById(R.id.turn_on_gps_btn);
		m_pGrantPermissionBtn = view.findViewById(R.id.grant_permission_btn);
    	m_pTurnOnLocationCardview = view.findViewById(R.id.turn_on_gps_cardview);
    	m_pGrantPermissionCardview = view.findViewById(R.id.grant_permission_cardview);
    	m_pSetLocationCardview = view.findViewById(R.id.set_location_cardview);
	    m_pFavIcon = view.findViewById(R.id.fav_location_main);
	    m_pShowCurrentBusBtn = view.findViewById(R.id.show_current_bus_btn);
	    m_pClearCurrentBusBtn = view.findViewById(R.id.got_off_bus_icon);
	    m_pEditLocationBtn = view.findViewById(R.id.edit_location);
	    m_pManualLocationSearchBtn = view.findViewById(R.id.set_location_btn);
	    m_pNotificationMsg = view.findViewById(R.id.notification_msg_text); 
	    m_pCurrentLocationName = view.findViewById(R.id.location_text); 
	    m_pLocationIcon = view.findViewById(R.id.location_icon); 
	    m_pMapCenterImage = view.findViewById(R.id.map_center_image);
	    m_pLocationLayout = view.findViewById(R.id.location_field);
	    m_pNotificationLayout = view.findViewById(R.id.main_notification_message); 
	    m_pMainMessageText = view.findViewById(R.id.main_default_message);
	    m_pShowStopsMapBtn = view.findViewById(R.id.route_on_map_btn);
	    m_pNotificationWebView = view.findViewById(R.id.notification_webview);

		// The map view is not hosted by a fragment that forwards lifecycle events, so create,
		// start and resume are called here. onDestroyView ends them in the matching order.
		m_pRouteMapView = view.findViewById(R.id.embedded_google_map_view);
		m_pRouteMapView.setVisibility(View.VISIBLE);
		m_pRouteMapView.onCreate(savedInstanceState);
		m_pRouteMapView.onStart();
		m_pRouteMapView.onResume();
		m_pAppBarScroller = view.findViewById(R.id.app_bar_scroller);
		m_pCoordinatorLayout = view.findViewById(R.id.nearby_stops_coordinator_layout);
		m_pToolbar = view.findViewById(R.id.toolbar_transparent);
		m_pAppBarLayout = view.findViewById(R.id.nearby_stops_app_bar);
		m_pTitleLayout = view.findViewById(R.id.fragment_title_cardview);
	    m_pHomeBtn = view.findViewById(R.id.home_btn);
	    m_pHomeBtn.setVisibility(View.GONE);
	    m_pScroller2 = view.findViewById(R.id.app_bar_scroller2);
	    m_pShowOnWatchBtn = view.findViewById(R.id.show_on_watch_btn);
	    m_pShowOnWatchBtn.setVisibility(View.GONE);
	    m_pMyLocationBtn = view.findViewById(R.id.toolbar_my_location_icon);
	    m_pShareBtn = view.findViewById(R.id.route_share_btn);
	    m_pShowFavBusesLayout = view.findViewById(R.id.toolbar_show_fav_buses_layout);
        m_pShowFavBusesBtn = view.findViewById(R.id.toolbar_show_fav_buses_icon);
        m_bAllwaysExpand = false;
        // The map handler owns the embedded map. Its callbacks feed back into this fragment's
        // camera and full-screen state.
        m_pMapHandler = new CGoogleMapHandler(m_pRouteMapView, m_pCoordinatorLayout, m_pTitleLayout, getActivity(), new CGoogleMapHandler.IClickListener() {
			@Override
			public void onStopClick(CEBLocation location, Long routeID, boolean bMapFullScreen) {

			}

			@Override
			public void onStopClick(String gtfsStopID, boolean bMapFullScreen) {
                // A stop tap counts as a user gesture. onNewGPSLocation then leaves the camera
                // alone for two minutes.
                m_LastCameraMoveReason = GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE;
				m_bCameraMovedByStopClick = true;
			}

			@Override
			public void onMapFullScreenChanged(boolean bFullScreen) {
				// Full-screen changes re-run the app-bar sizing so the map fills the space or
				// returns to half height.
				m_bFullScreen = bFullScreen;
				expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, m_bAllwaysExpand);
			}

			@Override
			public void onMapTypeChanged() {

			}

			@Override
			public void onBusIconClick(CStopRoute pRoute) {

			}

			@Override
			public void onMapReady() {
				// Once the map is ready, the first camera-idle event centres on the user's own
				// location.
				m_pMapHandler.hideExpandBtn();
				m_bUseLastKnowLocation = true;
				m_bCenterMyLocation = true;
				m_pMapHandler.showMyLocation(true, false, null);
			}
		});

        // The initial tints match the "off" state of m_bShowBusesOnMap, which starts false.
        m_pShowFavBusesBtn.setImageTintList(ColorStateList.valueOf(getActivity().getColor(R.color.turquoise_blue)));
        m_pShowFavBusesBtn.setBackgroundTintList(ColorStateList.valueOf(getActivity().getColor(R.color.white)));
        m_pShowFavBusesBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Flips the toggle. Off turns off high-frequency location updates and clears bus
                // markers with an empty list. On turns updates back on and redraws the buses
                // cached from the last next-bus response, if there are any. The tints swap to mark
                // the state.
                m_bShowBusesOnMap = m_bShowBusesOnMap == true ? false : true;
                if (!m_bShowBusesOnMap)
                {
                    m_pMapHandler.enableHFLocationUpdate(false);
                    m_pMapHandler.showBusMarkers(new ArrayList<CStopRoute>(), false);
                    m_pShowFavBusesBtn.setImageTintList(ColorStateList.valueOf(getActivity().getColor(R.color.turquoise_blue)));
                    m_pShowFavBusesBtn.setBackgroundTintList(ColorStateList.valueOf(getActivity().getColor(R.color.white)));
                }
                else
                {
                    m_pMapHandler.enableHFLocationUpdate(true);
                    if (m_pLastBusesForMap != null)
                        m_pMapHandler.showBusMarkers(m_pLastBusesForMap, false);
                    m_pShowFavBusesBtn.setImageTintList(ColorStateList.valueOf(getActivity().getColor(R.color.white)));
                    m_pShowFavBusesBtn.setBackgroundTintList(ColorStateList.valueOf(getActivity().getColor(R.color.turquoise_blue)));
                }
            }
        });

        // Hidden until setCurrentLocationName shows a non-empty title.
        m_pShareBtn.setVisibility(View.GONE);
	    m_pShareBtn.setOnClickListener(new View.OnClickListener()
	    {
	        public void onClick(View view)
	        {
	            // Builds a plain-text share with the location's coordinates, plus the URL-encoded
	            // title when encoding gives a non-empty result. With no share location yet, the
	            // tap does nothing.
	            if (m_pLastLocationForShare != null)
	            {
	                Intent shareIntent = new Intent();
	                shareIntent.setAction(Intent.ACTION_SEND);
	                String sEncodedName = "";
	                try
	                {
	                    sEncodedName = URLEncoder.encode((String) m_pCurrentLocationName.getText(), "UTF8");
	                }
	                catch (UnsupportedEncodingException e)
	                {
	                }
	                String shareText =  "הקליקו על הקישור המצורף על מנת לקבל הוראות הגעה בתחבורה הציבורית ל -  " + m_pCurrentLocationName.getText() + "\n\n\n";
	                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "הוראות הגעה ל: " + m_pCurrentLocationName.getText());
	                if (sEncodedName != null && sEncodedName.length() > 0)
	                {
	                    String formatStr = shareText + "https://www.transit-share.example/navigation?destLat=%f&destLng=%f&destName=%s";
	                    // Locale.US keeps a dot as the decimal separator; e.g. latitude 32.5 is
	                    // written "32.500000", never "32,500000".
	                    shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.US, formatStr, m_pLastLocationForShare.getLatitude(), m_pLastLocationForShare.getLongitude(), sEncodedName));
	                }
	                else
	                {
	                    String formatStr = shareText + "https://www.transit-share.example/navigation?destLat=%f&destLng=%f";
	                    shareIntent.putExtra(Intent.EXTRA_TEXT, String.format(Locale.US, formatStr, m_pLastLocationForShare.getLatitude(), m_pLastLocationForShare.getLongitude()));
	                }
	                shareIntent.setType("text/plain");
	                Intent chooserIntent = Intent.createChooser(shareIntent, null);
	                startActivity(chooserIntent);
	            }
	        }
	    });

        m_pMyLocationBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onGotoMyLocation();
            }
        });

	    m_pLocationLayout.setOnClickListener(new View.OnClickListener()
	    {
		@Override
		public void onClick(View v)
		{
		    // While riding a tracked bus whose vehicle is already shown as the location name, a
		    // tap opens that bus's route. Any other tap opens location search under request code
		    // REQUEST_CODE_LOCATION_SEARCH.
		    if (isUseGPSLocation() && getStorageManager().getCurrentBusInfo() != null)
		    {
			CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses currBusInfo = getStorageManager().getCurrentBusInfo();
			if (m_pLastVehicleForLocationName != null && m_pLastVehicleForLocationName.equals(currBusInfo.getVehicleRef()))
			{
				Intent intent = new Intent(getActivity(), CRouteInfoActivity.class);
				intent.putExtra("routeID", currBusInfo.getRouteID());
				intent.putExtra("vehicleRef", m_pLastVehicleForLocationName);
				startActivity(intent);
				
				return;
			}
		    }
		    Intent intent = new Intent(getContext(), CLocationSearchActivity.class);
		    intent.putExtra("requestCode", ConstAndGlobals.REQUEST_CODE_LOCATION_SEARCH);
		    startActivityForResult(intent, ConstAndGlobals.REQUEST_CODE_LOCATION_SEARCH);
		    
		}
	    });
	    // Opens the current bus's route only when the shown title belongs to that same vehicle.
	    // Otherwise the tap does nothing.
	    m_pShowCurrentBusBtn.setOnClickListener(new View.OnClickListener()
	    {
		@Override
		public void onClick(View v) 
		{
		    if (isUseGPSLocation() && getStorageManager().getCurrentBusInfo() != null)
		    {
			CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses currBusInfo = getStorageManager().getCurrentBusInfo();
			if (m_pLastVehicleForLocationName != null && m_pLastVehicleForLocationName.equals(currBusInfo.getVehicleRef()))
			{
			    Intent intent = new Intent (getActivity(), CRouteInfoActivity.class);
			    intent.putExtra("routeID", currBusInfo.getRouteID());
			    intent.putExtra("vehicleRef", m_pLastVehicleForLocationName);
			    startActivity(intent);
			}
		    }
		}
	    });
	    // Forgets the bus the user was riding. The title changes only on the next
	    // setCurrentLocationName call.
	    m_pClearCurrentBusBtn.setOnClickListener(new View.OnClickListener()
	    {
		@Override
		public void onClick(View v)
		{
		    if (isUseGPSLocation() && getStorageManager().getCurrentBusInfo() != null)
		    {
			getStorageManager().clearCurrentBus();
		    }
		}
	    });

	    m_pEditLocationBtn.setOnClickListener(new View.OnClickListener() 
	    {
		@Override
		public void onClick(View v) 
		{
		    Intent intent = new Intent(getContext(), CLocationSearchActivity.class);
		    intent.putExtra("requestCode", ConstAndGlobals.REQUEST_CODE_LOCATION_SEARCH);
		    startActivityForResult(intent, ConstAndGlobals.REQUEST_CODE_LOCATION_SEARCH);
		}
	    });


	    // The stops map gets the current search location as its marker, and whether it was picked
	    // by hand. Without a search location, it opens with no marker extras. The result comes
	    // back under REQUEST_CODE_SHOW_STOPS_MAP.
	    m_pShowStopsMapBtn.setOnClickListener(new View.OnClickListener()
	    {
		@Override
		public void onClick(View v) 
		{
	        Intent intent = new Intent(getContext(), CNearbyStopsMapActivity.class);
	        if (m_pLocationForSearchRoutes != null)
	        {
	            intent.putExtra("currentLocationMarkerLatitude", m_pLocationForSearchRoutes.getLatitude());
	            intent.putExtra("currentLocationMarkerLongitude", m_pLocationForSearchRoutes.getLongitude());
	            intent.putExtra("currentLocationMarkerIsManual", isUseManualLocation());
	        }
	        startActivityForResult(intent, ConstAndGlobals.REQUEST_CODE_SHOW_STOPS_MAP);
		}
	    });
	    m_pManualLocationSearchBtn.setOnClickListener(new View.OnClickListener()
	    {
		@Override
		public void onClick(View v) 
		{
		    Intent intent = new Intent(getContext(), CLocationSearchActivity.class);
		    intent.putExtra("requestCode", ConstAndGlobals.REQUEST_CODE_LOCATION_SEARCH);
		    startActivityForResult(intent, ConstAndGlobals.REQUEST_CODE_LOCATION_SEARCH);
		}
	    });
	    // Returning from settings (REQUEST_CODE_LOCATION_SERVICES_SETTINGS) resets to the
	    // no-location state, see onLocationServicesSettingsCompleted.
	    m_pTurnOnLocationServicesBtn.setOnClickListener(new View.OnClickListener()
	    {
		@Override
		public void onClick(View v) 
		{
		    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		    startActivityForResult(intent, ConstAndGlobals.REQUEST_CODE_LOCATION_SERVICES_SETTINGS);
		}
	    });
		// Explains the permission first, then sends the user to the app details settings. That
		// return also uses REQUEST_CODE_LOCATION_SERVICES_SETTINGS.
		m_pGrantPermissionBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
	    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
        		LayoutInflater inflater = requireActivity().getLayoutInflater();
            	View titleView = inflater.inflate(R.layout.dialog_layout, null);
        		TextView titleText = titleView.findViewById(R.id.dialog_title);
        		titleText.setText(R.string.grant_location_services_permission);
        		builder.setCustomTitle(titleView);
	    		builder.setView(inflater.inflate(R.layout.grant_permission_view, null));
	    		builder.setPositiveButton(R.string.take_me_to_permissions_screen, new DialogInterface.OnClickListener() 
	    		{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						Intent intent = new Intent();
		                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		                Uri uri = Uri.fromParts("package", CWhereBusApp.getInst().getPackageName(), null);
		                intent.setData(uri);
						startActivityForResult(intent, ConstAndGlobals.REQUEST_CODE_LOCATION_SERVICES_SETTINGS);
					}
	    		});
	    		builder.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener()
	    		{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						//Don't do anything
					}
	    			
	    		});
	    		builder.show();
			}
	    });

	    // The list title is shown from the start. setNoLocation and showNoRoutesFoundMsg hide it
	    // again.
	    m_pListTitle.setText(R.string.stops_and_routes);
	    m_pListTitle.setVisibility(View.VISIBLE);

	    setWeekDaysSpinner(getView());

		// Starts with the app bar at its non-expanded position; bExpand is false, so it scrolls by
		// the full container height minus the current collapse.
		expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, false);
		// Pads the bottom of the map by half the app-bar offset, so the visible map centre follows
		// the collapse; e.g. offset -200 gives 200*50/100 = 100 the other way, -100. Any exception
		// from the handler is ignored.
		m_pAppBarLayout.addOnOffsetChangedListener( new AppBarLayout.OnOffsetChangedListener()
		{
			@Override
			public void onOffsetChanged (AppBarLayout appBarLayout, int verticalOffset)
			{
				try
				{
					m_pMapHandler.setBottomPadding(verticalOffset*50/100);
				}
				catch(Exception e)
				{
				}
			}
		});

		// Records why and at what zoom each camera move began. A user gesture clears the
		// stop-click flag, so only the gesture reason then pauses GPS recentring.
		m_pMapHandler.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
			@Override
			public void onCameraMoveStarted(int reason) {
				m_LastCameraMoveReason = reason;
				m_LastCameraStartMoveZoom = m_pMapHandler.getCurrentZoom();
				if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
					m_bCameraMovedByStopClick = false;
			}
		});
		m_pMapHandler.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener(){
            @Override
            public void onCameraIdle() {
            	// The idle time is kept so onNewGPSLocation can pause recentring for two minutes
            	// after the user moves the map. The paths that recentre on the user set it back to
            	// null.
            	m_pLastCameraMoveTime = new Date();
            	CEBLocation centerLocation = null;
            	// Below zoom 10, the map snaps back to the user's location at zoom 10 instead of
            	// searching such a wide area.
            	if (m_pMapHandler.getCurrentZoom() < 10) //Zoomed out too far, go back to my location
            	{
            		m_pLastCameraMoveTime = null;
            		m_bUseLastKnowLocation = true;
            		m_bCenterMyLocation = true;
            		m_pMapHandler.showMyLocation(true, false, null, 10f);
            		return;
            	}
            	if (m_bUseLastKnowLocation)
            	{
            		// First idle after a recentre request: it moves the own-location marker under
            		// the centre image and returns. That move fires another idle, which has
            		// m_bCenterMyLocation off and so takes the stored location below.
            		if (m_bCenterMyLocation)
            		{
                		m_bCenterMyLocation = false;
                		// Centre of the centre image in map-view pixels; e.g. image left 100,
                		// width 40, map left 0, gives x = 100 - 0 + 20 = 120. The same point is
                		// used in the marker-click handler.
                		Point screenPoint = new Point(m_pMapCenterImage.getLeft() - m_pRouteMapView.getLeft() + m_pMapCenterImage.getWidth()/2, m_pMapCenterImage.getTop() - m_pRouteMapView.getTop() + m_pMapCenterImage.getHeight()/2);
    	                Marker myMarker = m_pMapHandler.getMyLocationMarker();
    	                if (myMarker != null && m_pMapHandler.moveMarkerToScreenLocation(myMarker, screenPoint))
                    		return;
            		}
                	m_pLastCameraMoveTime = null;
            		// Manual mode wins over GPS. If neither mode is on, centerLocation stays null
            		// and the map centre is used instead.
            		if (isUseManualLocation())
                		centerLocation = getStorageManager().getLatestManualLocation();
            		else if (isUseGPSLocation())
                		centerLocation = getStorageManager().getLatestGPSLocation();
            	}
            	if (centerLocation == null)
            	{
            		try
            		{
	                    Point screenPoint = new Point(m_pMapCenterImage.getLeft() - m_pRouteMapView.getLeft() + m_pMapCenterImage.getWidth()/2, m_pMapCenterImage.getTop() - m_pRouteMapView.getTop() + m_pMapCenterImage.getHeight()/2);
	                    // If the zoom changed during the move, as in a pinch, the previous centre
	                    // is moved back under the centre image. The return waits for the idle
	                    // event that move causes.
	                    if (m_LastCameraStartMoveZoom != m_pMapHandler.getCurrentZoom() && m_pLastCameraStartMovePosition != null)
	                    {
	                        if (m_pMapHandler.moveCoordsToScreenLocation(m_pLastCameraStartMovePosition.toLatLng(), screenPoint))
	                        	return;
	                    }
	                	// Otherwise, the coordinates under the centre image become the new centre.
	                	// Any exception leaves it null and the event is dropped.
	                	LatLng latLng = m_pMapHandler.getCoordsFromImageOnScreen(screenPoint);
	                    if (latLng != null)
	                    	centerLocation = new CEBLocation(latLng);
            		}
            		catch(Exception e)
            		{
            			
            		}
            	}
            	m_bUseLastKnowLocation = false;              		

            	if (centerLocation == null)
            		return;

            	// Becomes the anchor that a later pinch-zoom re-pins.
            	m_pLastCameraStartMovePosition = centerLocation;
            
            	// A new server fetch happens only after the centre moves more than 1 km; e.g. a
            	// 700 m pan only re-sorts the cached stops around the new point.
            	if (m_pLastLocationForStopsMap == null || m_pLastLocationForStopsMap.distanceTo(centerLocation) > 1000d)
                {
                	m_pLastLocationForStopsMap = centerLocation;
                	m_pLastMapLocationForName = centerLocation;

                	fetchStopsListForMapLocation(m_pLastLocationForStopsMap);
                }
                else
                	refreshStopsListIfNeeded(centerLocation);
            }
		});

		// A stop marker opens its info window and is moved under the centre image. That move fires
		// camera idle, which refreshes the list around the stop. A bus marker shows its route
		// info. Returning true consumes the click, so the map's default marker handling is
		// skipped; other markers and exceptions return false.
		m_pMapHandler.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				try {
					if (marker.getTag() instanceof CGoogleMapHandler.CStopMarkerTag)
					{
						m_pMapHandler.showInfoWindow(marker);
						Point screenPoint = new Point(m_pMapCenterImage.getLeft() - m_pRouteMapView.getLeft() + m_pMapCenterImage.getWidth() / 2, m_pMapCenterImage.getTop() - m_pRouteMapView.getTop() + m_pMapCenterImage.getHeight() / 2);
						m_pMapHandler.moveMarkerToScreenLocation(marker, screenPoint);

						return true;
					}
					else if (marker.getTag() instanceof CGoogleMapHandler.CNearByBusMarkerTag)
					{
						m_pMapHandler.showInfoWindowForRoute(marker);

						return true;
					}
				}
				catch(Exception e)
				{
					return false;
				}
				return false;
			}
		});

        m_pMapHandler.showMap(false);

		// The watch button appears only after a nearby watch node is found. It sends the last map
		// location, and the buses when the bus toggle is on, under a mode string chosen by
		// m_bShowBusesOnMap.
		CEBWatchInterface.listenForNodes(getActivity(), "show_stops_on_map",
			new CEBWatchInterface.INearByNodeListener() {
				@Override
				public void onNearByNodeFound(String nodeId)
				{
					m_pWatchNodeID = nodeId;
					m_pShowOnWatchBtn.setVisibility(View.VISIBLE);
					m_pShowOnWatchBtn.setOnClickListener(new View.OnClickListener()
					{
						@Override
						public void onClick(View v) {
							// Nothing is sent until a map location with both coordinates is known.
							if (m_pLastMapLocationForName == null || m_pLastMapLocationForName.getLatitude() == null || m_pLastMapLocationForName.getLongitude() == null)
								return;
							CEBWatchInterface.sendMessage(
									getActivity(),
									"show_stops_on_map",
									"/start-activity",
									m_pLastMapLocationForName,
									m_bShowBusesOnMap == true?"showStopsMapWithBuses":"showStationsMap",
									m_pLastBusesForMap,
									"מפת התחנות תוצג בשעון. יש לשחרר את נעילת מסך השעון.");
						}
					});
				}
				@Override
				public void onNoNearByNodeFound() {}
			});
	}

	public void onGotoMyLocation()
	{
		// Clearing the last move time ends the two-minute pause at once, so GPS updates recentre
		// again. The app bar is expanded and the next camera idle centres on the user.
		m_pLastCameraMoveTime = null;
		expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
		m_bUseLastKnowLocation = true;
		m_bCenterMyLocation = true;
		m_pMapHandler.showMyLocation(true, false, null);
	}

	private void refreshStopsListIfNeeded(CEBLocation pLocation)
	{
		//true when the cached stops cover all stops near the location
    	boolean bForceRefresh = false;
        // Any missing cache (stops at location, map stops, or saved dictionary) sends a server
        // fetch. Otherwise only the map stops within 300 m are checked against the saved
        // dictionary. All of them present gives the cached path. One missing, or none within 300
        // m, fetches again; e.g. stop A at 120 m is saved but B at 250 m is not, so it fetches.
        if (m_pStopsAtLocation == null || m_pStopsList == null || m_pSavedNearByStopsDict == null)
        	bForceRefresh = false;
    	else
        {
        	bForceRefresh = false;
    		for (int i = 0; i < m_pStopsList.size(); i++)
    		{
    			if (pLocation.distanceTo(m_pStopsList.get(i)) > 300d)
    				continue;
    			bForceRefresh = true;
	    		if (!m_pSavedNearByStopsDict.has(m_pStopsList.get(i).getGTFSStopID()))
	    		{
	    			bForceRefresh = false;
	    			break;
	    		}
    		}
		}
    	if (!bForceRefresh)
    	{
            // A server fetch will bring a new stop set, so the signature is cleared and the title
            // is looked up for this point.
            m_pLastMapStopsSig = null;
            fetchNameForMapLocation(pLocation);
            setHasLocation();

    		fetchStopsListForLocation(pLocation, true, false, m_pRadiusToUse, m_bForceReloadAll, false);
    	}
    	else
    	{
    		// Cached path with no stops: only the no-routes message is shown.
    		if (m_pStopsAtLocation == null || m_pStopsAtLocation.size() <= 0)
    		{
    			showNoRoutesFoundMsg();
    			return;
    		}

            sortBusStopsByDistance(m_pStopsAtLocation, pLocation); //Sort again, since we use a new location here
    		
	        //See if location major stops changed
    		String sig = "";
    		// Signature of the stops within 300 m, in distance order; e.g. stops 11 at 80 m, 12 at
    		// 250 m and 13 at 400 m give "11|12|". The loop stops at 13, since all later stops are
    		// farther.
    		for (int i = 0; i < m_pStopsAtLocation.size(); i++)
    		{
    			CRouteStop subStop = m_pStopsAtLocation.get(i);
    			if (subStop.getNearByDistance() > 300)
    				break;
    			sig += subStop.getGTFSStopID() + "|";
    		}
    		// The title is looked up again only when the nearby stops changed or none are within
    		// 300 m; a pan that keeps the same near stops skips the request.
    		if (m_pLastMapStopsSig == null || !sig.equals(m_pLastMapStopsSig) || sig.length() == 0)
			{
				m_pLastMapStopsSig = sig;
				fetchNameForMapLocation(pLocation);
				setHasLocation();
			}

			refreshStopsList(false);

			// After the re-sort, index 0 is the nearest stop, so it gets the highlight and the
			// previous one loses it.
			if (m_pMapHandler != null && m_pMapHandler.isMapReady())
			{
				if (m_pLastHighlightedStopGTFSID != null)
					m_pMapHandler.highlightBusStop(m_pLastHighlightedStopGTFSID, false);
				m_pMapHandler.highlightBusStop(m_pStopsAtLocation.get(0).getGTFSStopID(), true);
				m_pLastHighlightedStopGTFSID = m_pStopsAtLocation.get(0).getGTFSStopID();
			}
    	}
	}

    public void fetchNameForMapLocation(CEBLocation pLocation)
    {
    	// Recorded before the request, so the watch button uses this point even if the name lookup
    	// fails.
    	m_pLastMapLocationForName = pLocation;

        CTrailcorderFIX.Cmessage_GetStationAtLocationRequest request = new CTrailcorderFIX.Cmessage_GetStationAtLocationRequest();
        request.setClientWaypointID(6L);
        request.setLatitude(pLocation.getLatitude());
        request.setLongitude(pLocation.getLongitude());
        // Copies the coordinates into the real-location fields, which fetchStopsListForMapLocation
        // sends in its request.
        pLocation.setRealLatitude(pLocation.getLatitude());
        pLocation.setRealLongitude(pLocation.getLongitude());
        request.setMaxDistance(100);
        // Only a response of message type 1031 is passed on. Failure is ignored, so the title
        // keeps its previous text.
        RemoteData.submitFIXRequest(new CServerFEDelegate()
        {
            @Override
            public void onServerResponse(CServerFE pServer, CDictionary pRequestDict, CTrailcorderFIX.Cmessage_Base pResponse)
                    throws JSONException
            {
                if (pResponse != null && pResponse.header().getMsgType() == 1031)
                {
                    onNameForMapLocationReceived((CTrailcorderFIX.Cmessage_GetStationAtLocationResponse) pResponse, pLocation);
                }
            }

            @Override
            public void onServerRequestFailed(CServerFE pServer, CDictionary pRequestDict)
            {
            }
        }, request);
    }

    private void onNameForMapLocationReceived(CTrailcorderFIX.Cmessage_GetStationAtLocationResponse pResponse, CEBLocation pSearchLocation)
    {
        // A response without a name leaves the title unchanged.
        if (pResponse.getName() != null && pResponse.getName().length() > 0)
        {
            // The result keeps the searched location's other fields but takes the server's
            // coordinates, name, and optional description and city.
            CEBLocation location = new CEBLocation(pSearchLocation);
            location.setLatitude(pResponse.getLatitude());
            location.setLongitude(pResponse.getLongitude());
            location.setName(pResponse.getName());
            if (pResponse.getDescription() != null)
                location.setDescription(pResponse.getDescription());
            if (pResponse.getCityName() != null)
                location.setCityName(pResponse.getCityName());
            // Bit 2 of the search type marks a GTFS stop. It takes the GTFS ID, and a station ID
            // only together with it, in which case native flags become 4. Otherwise bit 1 stores
            // the station ID as the record ID.
            if (pResponse.getSearchLocationType() != null && (pResponse.getSearchLocationType() & 2) > 0) //GTFS Stop
            {
                if (pResponse.getGTFSID() != null)
                {
                    location.setGTFSID(pResponse.getGTFSID());
                    if (pResponse.getStationID() != null)
                    {
                        location.setStationID(pResponse.getStationID());
                        location.setNativeLocationFlags(4);
                    }
                }
            }
            else if (pResponse.getSearchLocationType() != null && (pResponse.getSearchLocationType() & 1) > 0)
            {
                if (pResponse.getStationID() != null)
                {
                    location.setRecordID(pResponse.getStationID());
                }
            }

            // Map-driven names never include the riding-bus text.
            setCurrentLocationName(location, false);
        }
    }

    protected boolean fetchStopsListForMapLocation(CEBLocation pLocation)
    {
		if (pLocation != null)
    	{
			CTrailcorderFIX.Cmessage_GetStationAtLocationRequest request = new CTrailcorderFIX.Cmessage_GetStationAtLocationRequest();
            // Asks for several real stations within 1500 m of the real coordinates. The
            // valid-location flag is set only when the native flags are exactly 8.
            request.setLatitude(pLocation.getRealLatitude());
            request.setLongitude(pLocation.getRealLongitude());
            request.setHasValidLocation((pLocation.getNativeLocationFlags() != null && pLocation.getNativeLocationFlags() == 8) ? true : false);
            request.setClientWaypointID(ConstAndGlobals.REAL_LOCATION_INDICATOR);
            request.setMaxDistance(1500);
            request.setMultipleStations(true);
            request.setRealStationOnly(true);
            RemoteData.submitFIXRequest(new CServerFEDelegate()
            {
                @Override
                public void onServerResponse(CServerFE pServer, CDictionary pRequestDict, CTrailcorderFIX.Cmessage_Base pResponse)
                        throws JSONException
                {
                    // Any other message type, or a failed request, hides the share button and
                    // leaves the stops unchanged.
                    if (pResponse != null && pResponse.header().getMsgType() == 1031)
                    {
                        onStopsListForMapReceived((CTrailcorderFIX.Cmessage_GetStationAtLocationResponse)pResponse, pLocation);
                    }
                	else
                	{
            			m_pShareBtn.setVisibility(View.GONE);
                	}
                }

                @Override
                public void onServerRequestFailed(CServerFE pServer, CDictionary pRequestDict)
                {
                	m_pShareBtn.setVisibility(View.GONE);
                }
            }, request);

            // True means only that a request was sent. A null location sends nothing and returns
            // false.
            return true;
    	}
    	m_pShareBtn.setVisibility(View.GONE);

		return false;
    }

    private void showFavBusesBtn(boolean bShow)
    {
        if (bShow)
            m_pShowFavBusesLayout.setVisibility(View.VISIBLE);
        else
            m_pShowFavBusesLayout.setVisibility(View.GONE);
    }
    /**
     * Replaces the map stop list with one CRouteStop per returned station, draws them as markers,
     * then decides between cached and fetched lists. A null station array gives an empty list.
     */
    private void onStopsListForMapReceived(CTrailcorderFIX.Cmessage_GetStationAtLocationResponse pResponse, CEBLocation pLocation)
    {
        m_pMapStops = pResponse.getStations();

        ArrayList<CRouteStop> stopToAddList = new ArrayList<CRouteStop>();
        if (m_pMapStops != null)
        {
            for (int i = 0; i < m_pMapStops.length; i++)
            {
                CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations m_pMapStop = m_pMapStops[i];
                //add the new stop to the list
                CRouteStop newStop = new CRouteStop(m_pMapStop);
                stopToAddList.add(newStop);
            }
        }
        m_pStopsList = stopToAddList;
        m_pMapHandler.showStopMarkers(m_pStopsList, true, false, null, false);

        refreshStopsListIfNeeded(pLocation);
    }

    protected void setWeekDaysSpinner(View pView)
    {
        try
        {
            // Looked up once per view. The spinner is always hidden on this screen.
            if (m_pWeekDaysSpinner != pView.findViewById(R.id.week_days_spinner))
            {
                m_pWeekDaysSpinner = (Spinner) pView.findViewById(R.id.week_days_spinner);
                m_pWeekDaysSpinner.setVisibility(View.GONE);
            }
        }
        catch (Exception e)
        {
        }
    }

	@Override
	protected void onFavRouteAdded(String pRouteGTFSID)
	{
		onFavRouteUpdated(pRouteGTFSID);
	}

	@Override
	protected void onFavRouteUpdated(String pRouteGTFSID)
	{
		//Updated only within existing stops, no need to get more info
		refreshStopsList(true);
	}

	/**
	 * With bUpdateFavs, each route's favourite flag is reloaded from storage before sorting. The
	 * list is then re-sorted and resubmitted. If m_pStopsAtLocation is still null, as on a resume
	 * before any load, the exception is caught and the list stays as it was.
	 */
	private void refreshStopsList(boolean bUpdateFavs)
	{
		try
		{
			if (bUpdateFavs)
			{
				for (int i = 0; i < m_pStopsAtLocation.size(); i++)
				{
					CRouteStop subStop = m_pStopsAtLocation.get(i);
					for (CStopRoute route : subStop.getRoutesAtStop())
					{
						route.isFavorite(getStorageManager().isFavoriteRoute(route.getGTFSID(), route.getNearByStationGTFSID(), true));
					}
				}
			}
			sortAllRoutesLists();
			showStopsList(CStopsListDataSource.createStopsPagedListWrapper(m_pStopsAtLocation));
		}
		catch (Exception e)
		{
			
		}
	}
	@Override
	protected void onFavRouteDeleted(String pRouteGTFSID)
	{
		refreshStopsList(true);
	}

	@Override
	protected void onFaveStopAdded(String pStopGTFSID)
	{
		onFaveStopUpdated(pStopGTFSID);
	}

	@Override
	protected void onFaveStopDeleted(String pStopGTFSID)
	{
		// Only the first stop with a matching GTFS ID is changed. The whole list is then
		// resubmitted.
		for (int i = 0; i < m_pStopsAtLocation.size(); i++)
		{
			CRouteStop subStop = m_pStopsAtLocation.get(i);
			if (subStop.getGTFSStopID().equals(pStopGTFSID))
			{
				subStop.isFavorite(false);
				break;
			}
		}
		showStopsList(CStopsListDataSource.createStopsPagedListWrapper(m_pStopsAtLocation));
	}

	@Override
	protected void onFaveStopUpdated(String pStopGTFSID)
	{
		for (int i = 0; i < m_pStopsAtLocation.size(); i++)
		{
			CRouteStop subStop = m_pStopsAtLocation.get(i);
			if (subStop.getGTFSStopID().equals(pStopGTFSID))
			{
				subStop.isFavorite(true);
				break;
			}
		}
		showStopsList(CStopsListDataSource.createStopsPagedListWrapper(m_pStopsAtLocation));
	}

	@Override
	protected boolean isRealTimeEnabled()
	{
		// Real time is on only when routes were found and at least one has stop times today, at
		// offset 0.
		return m_bRoutesFound && m_MinStopTimesDayOffset == 0;
	}
	
	@Override
	public void showStopsList(PagedList<CRouteStopWrapper> stops) 
	{
		m_pStopsListAdapter.submitList(stops);
		// A list hidden by the no-location or no-routes views becomes visible again once data is
		// submitted.
		if (m_pRecyclerView.getVisibility() == View.GONE)
			m_pRecyclerView.setVisibility(View.VISIBLE);		
	}

	public void setNoLocation()
	{
	    m_pRecyclerView.setVisibility(View.GONE);
	    m_pListTitle.setVisibility(View.GONE);
		m_pFavIcon.setVisibility(View.GONE);
		m_pShowStopsMapBtn.setVisibility(View.GONE);
	    m_pCurrentLocationName.setVisibility(View.GONE);
	    m_pLocationIcon.setVisibility(View.GONE);
	    m_pMainMessageText.setVisibility(View.GONE);
	    m_pNotificationLayout.setVisibility(View.VISIBLE);
		m_pNotificationMsg.setText(R.string.no_location_services_msg);
		m_pNotificationMsg.setVisibility(View.VISIBLE);
	    // The grant card appears only when the system says a rationale should be shown. Otherwise
	    // both cards stay hidden while permission is missing.
	    if (EBLocationManager.isLocationServicesPermissionGranted(getContext()))
	    {
	    	m_pGrantPermissionCardview.setVisibility(View.GONE);
		    if (EBLocationManager.isLocationServicesEnabled(getContext()))
		    	m_pTurnOnLocationCardview.setVisibility(View.GONE);
		    else
		    	m_pTurnOnLocationCardview.setVisibility(View.VISIBLE);
	    }
	    else
	    {
	    	if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
	    		m_pGrantPermissionCardview.setVisibility(View.VISIBLE);
	    	else
	    		m_pGrantPermissionCardview.setVisibility(View.GONE);
	    	m_pTurnOnLocationCardview.setVisibility(View.GONE);
	    }
	    // Recorded for the base class.
	    m_bNoLocationServices = true;
	}
	
	public void setHasLocation()
	{
		m_bNoLocationServices = false;
        // The stops-map button is always shown. The list views return only when routes were found,
        // so a no-routes message is not replaced here.
        m_pShowStopsMapBtn.setVisibility(View.VISIBLE);
        if (m_bRoutesFound)
        {
            m_pRecyclerView.setVisibility(View.VISIBLE);
            m_pRecyclerView.setNestedScrollingEnabled(false);
            m_pListTitle.setVisibility(View.VISIBLE);
            m_pMainMessageText.setVisibility(View.GONE);
            m_pCurrentLocationName.setVisibility(View.VISIBLE);
            m_pLocationIcon.setVisibility(View.VISIBLE);
            m_pNotificationLayout.setVisibility(View.GONE);
            try
            {
                // The notification message stays visible while the location manager has no current
                // fix. Any exception leaves it as it was.
                if (getLocationManager().getCurrentLocation(false) != null)
                    m_pNotificationMsg.setVisibility(View.GONE);
                else
                    m_pNotificationMsg.setVisibility(View.VISIBLE);
            }
            catch(Exception e)
            {
            	
            }
        }
	}
	
	private void setFavoriteIcon(boolean isFavoriteLocation)
	{
		if (isFavoriteLocation)
			m_pFavIcon.setImageResource(R.drawable.ic_shape_star_full);
		else
			m_pFavIcon.setImageResource(R.drawable.ic_star_border);
	}
	
	private void setCurrentLocationName(CEBLocation pLocation, boolean bIncludeBusInfo)
	{
		String locationName = "";
		// The riding-bus title is used only in GPS mode, with a current bus stored, and when the
		// caller allows bus info. Map-driven names pass false.
		if (isUseGPSLocation() && getStorageManager().getCurrentBusInfo() != null && bIncludeBusInfo == true)
		{
		    Date now = new Date();
		    CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses currBusInfo = getStorageManager().getCurrentBusInfo();
		    // Same vehicle as the title already shows: only the buttons are refreshed. The clear
		    // button appears once the bus's last report is over 60 s old; e.g. a last report at T
		    // and now T + 90 s shows "clear", not "show".
		    if (m_pLastVehicleForLocationName != null && m_pLastVehicleForLocationName.equals(currBusInfo.getVehicleRef()))
		    {
		        if (now.getTime() > currBusInfo.getLastBusTimestamp().getTime() + 60000L)
		        {
		            m_pClearCurrentBusBtn.setVisibility(View.VISIBLE);
		            m_pShowCurrentBusBtn.setVisibility(View.GONE);
		        }
		        else
		        {
		            m_pShowCurrentBusBtn.setVisibility(View.VISIBLE);
		            m_pClearCurrentBusBtn.setVisibility(View.GONE);
		        }
		        m_pShareBtn.setVisibility(View.GONE);
		        return;
		    }

			//Show welcome to bus_route
			m_pLastVehicleForLocationName = currBusInfo.getVehicleRef();
			locationName = getString(R.string.riding_on_bus) + " " + currBusInfo.getRouteName();
			// Destination text: if the first and last stops are in the same city, the last stop
			// name is preferred and the city is the fallback. Otherwise the city is preferred and
			// the stop name is the fallback. With neither, only the route name is shown.
			if (currBusInfo.getLastStopCity() != null && currBusInfo.getLastStopCity().equals(currBusInfo.getFirstStopCity()))
			{
			    if (currBusInfo.getLastStopName() != null)
			        locationName += " " + getString(R.string.trip_plan_to_label)  + currBusInfo.getLastStopName();
			    else if (currBusInfo.getLastStopCity() != null)
			        locationName += " " + getString(R.string.trip_plan_to_label)  + currBusInfo.getLastStopCity();
			}
			else if (currBusInfo.getLastStopCity() != null)
			    locationName += " " + getString(R.string.trip_plan_to_label)  + currBusInfo.getLastStopCity();
			else if (currBusInfo.getLastStopName() != null)
			    locationName += " " + getString(R.string.trip_plan_to_label) + currBusInfo.getLastStopName();

			m_pFavIcon.setVisibility(View.GONE);
			if (now.getTime() > currBusInfo.getLastBusTimestamp().getTime() + 60000L)
			{
		        m_pClearCurrentBusBtn.setVisibility(View.VISIBLE);
		        m_pShowCurrentBusBtn.setVisibility(View.GONE);
			}
			else
			{
		        m_pShowCurrentBusBtn.setVisibility(View.VISIBLE);
		        m_pClearCurrentBusBtn.setVisibility(View.GONE);
			}
		}
		else
		{
			m_pShowCurrentBusBtn.setVisibility(View.GONE);
		    m_pClearCurrentBusBtn.setVisibility(View.GONE);

		    // Leaving bus mode forgets the vehicle, so a later ride shows its title again.
		    m_pLastVehicleForLocationName = null;
		    
	        //Show name
            if (pLocation != null && pLocation.getName() != null && pLocation.getName().length() > 0)
            {
                // Title is "name, city" when a city is known; e.g. name "Central" and city "Haifa"
                // give "Central, Haifa".
                if (pLocation.getCityName() != null && pLocation.getCityName().length() > 0)
                    locationName = pLocation.getName() + ", " + pLocation.getCityName();
                else
                    locationName = pLocation.getName();
            }
            if (locationName.isEmpty())
                m_pFavIcon.setVisibility(View.GONE);
            else
            {
                m_pFavIcon.setVisibility(View.VISIBLE);
                setFavoriteIcon(getStorageManager().isFavoriteLocation(pLocation));
                // The star toggles the location in storage and in its icon. It reads the stored
                // state on every tap, not the state when the title was set.
                m_pFavIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) 
                    {
                        if (!getStorageManager().isFavoriteLocation(pLocation))
                        {
                            getStorageManager().updateFavoriteLocation(pLocation);
                            m_pFavIcon.setImageResource(R.drawable.ic_shape_star_full);
                            Toast.makeText(getContext(), getString(R.string.place_added_to_favs), Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            getStorageManager().removeFavoriteLocation(pLocation);
                            m_pFavIcon.setImageResource(R.drawable.ic_shape_star_border);
                            Toast.makeText(getContext(), getString(R.string.place_removed_from_favs), Toast.LENGTH_LONG).show();
                        }
                    }
                });

            }
		}
		
		// Share follows the title. In the riding branch pLocation may be null, so the share tap
		// then has no location and does nothing.
		if (locationName.length() > 0)
		{
			m_pLastLocationForShare = pLocation;
			m_pShareBtn.setVisibility(View.VISIBLE);
		}
		else
			m_pShareBtn.setVisibility(View.GONE);
		m_pCurrentLocationName.setText(locationName);
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Location search results count only when confirmed with data. A return from settings
		// (REQUEST_CODE_LOCATION_SERVICES_SETTINGS) counts whatever the result.
		if (requestCode == ConstAndGlobals.REQUEST_CODE_LOCATION_SEARCH && data != null 
				&& resultCode == Activity.RESULT_OK)
		{
			onLocationSelectionCompleted(resultCode, data);
		}
		else if (requestCode == ConstAndGlobals.REQUEST_CODE_LOCATION_SERVICES_SETTINGS)
		{
			onLocationServicesSettingsCompleted();
		}
    }
	
	public void onNewLocationSelected(final CEBLocation pLocation, boolean bStartTripPlanWithLocation, boolean bShowStopInfo, boolean bTripPlanByTrain)
	{
	    // Bit 0x10 in the native flags opens the nearby-buses picker. Bit 8 switches to GPS and
	    // reloads, forcing a full reload only when coming from manual mode. Any other location
	    // becomes the manual location, unless a trip plan or stop info was asked for.
	    if (pLocation.getNativeLocationFlags() != null && (pLocation.getNativeLocationFlags() & 0x10) > 0)
	    {
	        Intent intent = new Intent(getActivity(), CNearByBusesActivity.class);
	        startActivityForResult(intent, ConstAndGlobals.NEAR_BY_BUS_SELECTION_CODE);
	    }
	    else if (pLocation.getNativeLocationFlags() != null && (pLocation.getNativeLocationFlags() & 8) > 0)
	    {
    		setUseGPSLocation(true);
	    	if (isUseManualLocation())
	    	{
	    		setUseManualLocation(false);
		        m_bForceReloadAll = true;
	    	}
		    if (m_pMapHandler != null)
		    	m_pMapHandler.setUseManualLocationOnly(false);
		    reloadLastLocation();
	    }
		else
		{
		    // The region code, when present, updates the app-wide region before any further use.
		    if (pLocation != null && pLocation.getRegionCode() != null)
		    {
		        CWhereBusApp.setCurrentRegionCode(pLocation.getRegionCode());
		    }

		    if (bStartTripPlanWithLocation)
		    {
		        if (m_pListener != null)
		            m_pListener.startTripPlanWithLocation(pLocation, bTripPlanByTrain);
		    }
		    else if (bShowStopInfo)
		    {
		        onStopClicked(pLocation);
			}
		    else
		    {
			    // Bit 1 in the native flags also saves the place as a favourite before it becomes
			    // the latest manual location.
			    if (pLocation.getNativeLocationFlags() != null && (pLocation.getNativeLocationFlags() & 1) > 0)
			        getStorageManager().updateFavoriteLocation(pLocation);
			    getStorageManager().updateLatestManualLocation(pLocation, 1024);
				setUseManualLocation(true);
				setCurrentLocationName(pLocation, true);
			    if (m_pMapHandler != null)
			    	m_pMapHandler.setUseManualLocationOnly(true);
				// The manual name is shown before the reload, so the title does not wait for the
				// server.
				reloadLastLocation();
		    }
		}
	}
	private void onLocationServicesSettingsCompleted()
	{
		//Reload GPS and see if we get a proper name
		getStorageManager().invalidateLastGPSLocation();
		setUseGPSLocation(false);
		setUseManualLocation(false); //Still no location, so we need to "reset" to GPS even though it didn't work
		// Handler() binds to the calling thread's looper. The no-location view is applied 100 ms
		// later, after the return from settings has settled.
		new Handler().postDelayed(new Runnable() 
		{
		    public void run() 
		    {
		    	setNoLocation();
		    }
		}, 100);
		
	}
	private void onLocationSelectionCompleted(int result, Intent data)
	{
		// The result's extras choose the path: isGPSLocation switches to GPS. Otherwise the
		// location is parsed from the string extra under CEBLocation's class name, and an
		// unparsable one ends here. startQuickTripPlan and showStopInfo are checked in that order,
		// and the remaining case sets a manual location just as onNewLocationSelected does.
		if (data.getBooleanExtra("isGPSLocation", false))
		{
			setUseGPSLocation(true);
	    	if (isUseManualLocation())
	    	{
	    		setUseManualLocation(false);
		        m_bForceReloadAll = true;
	    	}
		    if (m_pMapHandler != null)
		    	m_pMapHandler.setUseManualLocationOnly(false);
			reloadLastLocation();
		}
		else
		{
            CEBLocation pLocation = CEBLocation.createFromString(data.getStringExtra(CEBLocation.class.getName()));
            if (pLocation == null)
            {
            	return;
            }

		    if (data.getBooleanExtra("startQuickTripPlan", false))
		    {
		        if (m_pListener != null)
		            m_pListener.startTripPlanWithLocation(pLocation, data.getBooleanExtra("isTripPlanByTrain", false));
		    }
			else if (data.getBooleanExtra("showStopInfo", false))
			{
			    onStopClicked(pLocation);
			}
		    else
		    {
    		    if (pLocation.getNativeLocationFlags() != null && (pLocation.getNativeLocationFlags() & 1) > 0)
    		    	getStorageManager().updateFavoriteLocation(pLocation);
    		    getStorageManager().updateLatestManualLocation(pLocation, 1024);
    			setUseManualLocation(true);
    			setCurrentLocationName(pLocation, true);
			    if (m_pMapHandler != null)
			    	m_pMapHandler.setUseManualLocationOnly(true);
    			reloadLastLocation();
		    }
		}
	}

	@Override
    protected void sendSearchRoutesRequest(CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations[] pStops, CDictionary pSavedNearByStopsDict, CEBLocation pNearByLocation)
    {
		// Saved for refreshStopsListIfNeeded, which uses this dictionary to decide whether stops
		// near the map centre are already covered.
		m_pSavedNearByStopsDict = pSavedNearByStopsDict;
		m_pSavedNearByLocation = pNearByLocation;
    	m_pScrollView.smoothScrollTo(0, 0);

		try {
			// The first stop in pStops is highlighted on the map. An empty array or a map that is
			// not ready throws, and that is ignored.
			if (m_pLastHighlightedStopGTFSID != null)
				m_pMapHandler.highlightBusStop(m_pLastHighlightedStopGTFSID, false);
			m_pMapHandler.highlightBusStop(pStops[0].getGTFSStopID(), true);
			m_pLastHighlightedStopGTFSID = pStops[0].getGTFSStopID();
		} catch(Exception e) {}

		CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest request = buildSearchRoutesForBrowserRequest(pNearByLocation, 11, 6);
    	request.setBaseQueryFlags(16);
    	// One favourite-routes entry per saved stop, holding only its GTFS stop ID with company 0.
    	// The array size equals the dictionary length, so every key fills exactly one slot.
    	CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest.Cgroup_FavoriteRoutes[] favoriteRoutes = request.allocateFavoriteRoutes(pSavedNearByStopsDict.length());
	    Iterator<String> keys = pSavedNearByStopsDict.keys();
	    int iRoute = 0;
	    while (keys.hasNext())
	    {
	    	favoriteRoutes[iRoute] = new CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest.Cgroup_FavoriteRoutes();
	    	favoriteRoutes[iRoute].setCompanyID(0);
	    	favoriteRoutes[iRoute].setGTFSStopID(keys.next());
	        iRoute++;
	    }
	    
	    // This fragment is the delegate, so onServerRequestFailed and
	    // onErrorNotificationFromServer close the dialog opened next.
	    RemoteData.submitFIXRequest(CNearbyStopsListFragment.this, request);
	    showProgressDialog();
    }
	
	@Override
	public void onServerRequestFailed(CServerFE pServer, CDictionary pRequestDict)
	{
		hideProgressDialog();
	}

	@Override
	public void onNewManualLocation(CEBLocation pLocation) 
	{
		// The list is prepared and the manual title is shown before the fetch. The force flag is
		// consumed by this fetch.
		setHasLocation();
		setCurrentLocationName(pLocation, true);
    	fetchStopsListForCurrentLocation(true, m_pRadiusToUse, m_bForceReloadAll, false);
        m_bForceReloadAll = false;
		if (m_pMapHandler != null)
		{
			// Recentres the map on the new manual location at the next camera idle.
			m_bUseLastKnowLocation = true;
			m_bCenterMyLocation = true;
			m_pMapHandler.showMyLocation(true, false, null);
		}
	}

	@Override
	public void onNewManualLocationName(CEBLocation pLocation)
	{
	}

	@Override
	public void onNoLocationsHistoryFound() 
	{
		setNoLocation();		
	}

	@Override
	public void onNewGPSLocationName(CEBLocation pLocation, int reason) 
	{
	    if (!isGPSEnabled(getContext()))
	        return;

	    m_pNotificationMsg.setVisibility(View.GONE);
		if (isUseGPSLocation())
		{
		    CEBLocation pLatestGPSLocation = getStorageManager().getLatestGPSLocation();
		    // Seeds the last GPS location at 0,0 so later comparisons have a starting point.
		    if (m_pLastGPSLocation == null)
                m_pLastGPSLocation = new CEBLocation(new CLLocation(0d, 0d));
			if (pLatestGPSLocation != null)
			{
				setCurrentLocationName(pLatestGPSLocation, true);
			}
			setHasLocation();
		}
	}

	@Override
	public void onNewGPSLocation(CLLocation pLocation)
	{
	    if (!isGPSEnabled(getContext()))
	        return;

	    showDriverModeCardView(true);
	    m_pNotificationMsg.setVisibility(View.GONE);

	    Date now = new Date();
		if (isUseGPSLocation())
		{
		    // While the user browses the map by gesture or stop tap, fixes are ignored for 120 s
		    // after the last camera idle; e.g. a pan that settled 90 s ago still blocks updates.
		    if ((m_LastCameraMoveReason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE || m_bCameraMovedByStopClick) && m_pLastCameraMoveTime != null && m_pLastCameraMoveTime.getTime() >= now.getTime() - 120000)
		        return; //do not update when user is browsing map
		    
		    CEBLocation pLatestGPSLocation = getStorageManager().getLatestGPSLocation();
		    boolean bFirstGPSLocation = false;
		    // First fix: the seed is dated 120 s ago, so the 5 s gap check and the time-based
		    // reload checks pass at once. It is marked first, so a big jump does not set the
		    // expand request.
		    if (m_pLastGPSLocation == null)
		    {
                m_pLastGPSLocation = new CEBLocation(new CLLocation(0d, 0d, new Date().getTime() - 120000));
                bFirstGPSLocation = true;
		    }
			if (pLatestGPSLocation != null)
			{
			    // Fixes stored less than 5 s after the last handled one are dropped.
			    if (pLatestGPSLocation.getLastUpdateTime().getTime() - m_pLastGPSLocation.getLastUpdateTime().getTime() < 5000) //Too soon after the last handled location, ignore it
			        return;

	            double distance = pLatestGPSLocation.realDistanceTo(m_pLastGPSLocation);
			    double regularDistance = pLatestGPSLocation.distanceTo(m_pLastGPSLocation);
			    // The real-coordinate distance is used only when both locations have real
			    // coordinates. Otherwise the plain distance is used.
			    if (m_pLastGPSLocation.getRealLatitude() == null || pLatestGPSLocation.getRealLatitude() == null)
			        distance = regularDistance;

			    // Over 10 km forces a full reload. Over 100 m with a smaller accuracy value than
			    // the last fix also forces one.
			    if (distance > 10000)
			    {
			        m_bForceReloadAll = true;
			        if (!bFirstGPSLocation) //Might as well expand it in this case.. a lot of changes
			            m_bExpandIfNoStops = true;
			    }
			    else if (distance > 100 && pLocation.getAccuracy() < m_pLastGPSLocation.getAccuracy())
			        m_bForceReloadAll = true;

				// Reloads when forced, or over 100 m after more than 60 s, or over 33.3 m after
				// more than 120 s, or over 50 m while moving slower than 10 km/h (2.78 m/s) or
				// with no speed. For example, 40 m after 130 s reloads, and 60 m at 1.5 m/s
				// reloads.
				if (m_bForceReloadAll || 
						(distance > 100 && (pLatestGPSLocation.getLastUpdateTime().getTime() - m_pLastGPSLocation.getLastUpdateTime().getTime() > 60000)) ||
						(distance > (3d*100d)/9d && (pLatestGPSLocation.getLastUpdateTime().getTime() - m_pLastGPSLocation.getLastUpdateTime().getTime() > 120000)) ||
						(distance > 50 && (!pLocation.hasSpeed() || pLocation.getSpeed() < 10.0f / 3.6f)) //Going more than 50 meters but not on a vehicle?
			    		)
				{
				    // The title is cleared first, the name and stops are fetched for the new fix,
				    // the force flag is consumed, and the map recentres on the user at the next
				    // idle.
				    m_pLastGPSLocation = pLatestGPSLocation;
					setCurrentLocationName(null, true);
					getLocationManager().fetchNameForLocation(m_pLastGPSLocation, ConstAndGlobals.TYPE_GPS_LOCATION, 8);
					fetchStopsListForCurrentLocation(true, m_pRadiusToUse, m_bForceReloadAll, false);
	                m_bForceReloadAll = false;
					if (m_pMapHandler != null) {
						m_bUseLastKnowLocation = true;
						m_bCenterMyLocation = true;
						m_pMapHandler.showMyLocation(true, false, null);
					}
				}
				else if (CWhereBusApp.DebugMode())
				{
				    if (getStorageManager().getCurrentBusInfo() != null)
				    {
				        //updating name, since route info notifications might updated it..			        
				        setCurrentLocationName(null, true);
				    }
				    else if (m_pLastVehicleForLocationName != null)
				    {
	                    m_pLastGPSLocation = pLatestGPSLocation;
	                    setCurrentLocationName(null, true);
	                    getLocationManager().fetchNameForLocation(m_pLastGPSLocation, ConstAndGlobals.TYPE_GPS_LOCATION, 8);
						fetchStopsListForCurrentLocation(true, m_pRadiusToUse, m_bForceReloadAll, false);
	                    m_bForceReloadAll = false;
						if (m_pMapHandler != null) {
							m_bUseLastKnowLocation = true;
							m_bCenterMyLocation = true;
							m_pMapHandler.showMyLocation(true, false, null);
						}
				    }
				}
			}
			// Any fix that passes the GPS checks restores the list views, even when no reload was
			// done.
			setHasLocation();
		}
	}

	@Override
	public void onDestroyView()
	{
		// Ends the embedded map's lifecycle, which is driven by hand.
		m_pRouteMapView.onPause();
		m_pRouteMapView.onStop();
		m_pRouteMapView.onDestroy();
		super.onDestroyView();
	}
	@Override
	protected void onErrorNotificationFromServer(CDictionary pRequestDict, CTrailcorderFIX.Cmessage_ErrorNotification pError)
	{
		// The progress dialog was opened by sendSearchRoutesRequest, so a server error must close
		// it too.
		hideProgressDialog();
	}
	@Override
	public void onPause()
	{
		super.onPause();
		// With the bus toggle off, high-frequency updates stop and bus markers are cleared with an
		// empty list. With it on, updates stay enabled.
		if (!m_bShowBusesOnMap)
		{
			m_pMapHandler.enableHFLocationUpdate(false);
			m_pMapHandler.showBusMarkers(new ArrayList<CStopRoute>(), false);
		}
		else
			m_pMapHandler.enableHFLocationUpdate(true);
	}
	@Override
	public void onResume() 
	{
		super.onResume();
		try
		{
			// Favourite flags may have changed on another screen, so they are reloaded from
			// storage.
			refreshStopsList(true);
	        // The first resume only records the radius. Later resumes compare it, and a change
	        // replaces the working radius and forces a reload; e.g. 500 changed to 800 reloads
	        // with 800.
	        if (m_pLastRadius == null)
	        	m_pLastRadius = CGeneralUtils.getNearByStopsRadius();
	        else
	        {
	        	int radius = CGeneralUtils.getNearByStopsRadius();
	        	if (radius != m_pLastRadius)
	        	{
	        		m_pRadiusToUse = radius;
	        		m_bForceReloadAll = true;
	                reloadLastLocation();
	        	}
	    		m_pLastRadius = radius;
	        }

			if (!m_bShowBusesOnMap)
			{
				m_pMapHandler.enableHFLocationUpdate(false);
				m_pMapHandler.showBusMarkers(new ArrayList<CStopRoute>(), false);
			}
			else
				m_pMapHandler.enableHFLocationUpdate(true);
		}
		catch (Exception e)
		{}
        
    	// Runs outside the try, so it happens even if the refresh above threw.
    	monitorScrollingEvents(m_pScroller2);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		// MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION is the location permission request. A grant
		// allows the no-location prompt again and drops the old fix.
		if (requestCode == ConstAndGlobals.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION)
		{	
			try
			{
				for (int i = 0; i < permissions.length; i++)
				{
					if (permissions[i].compareTo(Manifest.permission.ACCESS_FINE_LOCATION) == 0 &&
							grantResults[i] == PackageManager.PERMISSION_GRANTED)
					{
						m_bPromptedForLocationServices = false;
						getStorageManager().invalidateLastGPSLocation();
						// Uses the current thread's looper, and applies the no-location view 100
						// ms later, as after returning from settings.
						new Handler(Looper.myLooper()).postDelayed(new Runnable() 
					    {
					        public void run() 
					        {
					        	setNoLocation();
					        }
					    }, 100);
					}
				}
			}
			catch(Exception e)
			{}
		}
	}
	
	@Override
	protected void onGetStationAtLocationResponse(CTrailcorderFIX.Cmessage_GetStationAtLocationResponse pResponse, CTrailcorderFIX.Cmessage_GetStationAtLocationRequest pRequest)
	{
		// Marks that a station response arrived, so no-routes messages can be shown from now on.
		m_bInitialStopsListReceive = true;
		//No stops found
		CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations[] stops = pResponse.getStations();
		if (stops == null || stops.length == 0)
		{
    		m_bRoutesFound = false;
		    showNoRoutesFoundMsg();
		    // After a big jump with no stops found, the app bar expands, and 2 s later the map
		    // recentres on the user. The delay is so the expand does not upset the full-screen
		    // state.
		    if (m_bExpandIfNoStops)
		    {
		    	expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
		    	if (m_pMapHandler != null) 
		    	{
		    		//Some delay to make sure full screen doesn't get messed
		    		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() 
		    		{
		    		    public void run() 
		    		    {
		    		        //Move map to last location
		    				m_bUseLastKnowLocation = true;
		    				m_bCenterMyLocation = true;
				    		m_pMapHandler.showMyLocation(true, false, null);
		    		    }
		    		}, 2000);
		    	}
		    }
		}
		// The expand request is cleared on every response, so it applies to one lookup only.
		m_bExpandIfNoStops = false;
		super.onGetStationAtLocationResponse(pResponse, pRequest);
	}
	
	private void showSystemMessage(String pSystemMessage, String pTopAd)
	{
		// The system message wins. The top ad is used only when there is no system message, and
		// with neither the web view is hidden.
		if (pSystemMessage == null)
			pSystemMessage = pTopAd;
		if (pSystemMessage != null)
		{
			pSystemMessage = "<div align=\"center\" width=\"100%\">" + pSystemMessage + "</div>";

        	// The HTML is sent as base64 with loadData, so characters such as '#' or '%' in the
        	// message are not read as URL syntax.
        	String base64Msg = Base64.encodeToString(pSystemMessage.getBytes(), Base64.NO_PADDING);
        	m_pNotificationWebView.loadData(base64Msg, "text/html; charset=utf-8", "base64");
        	m_pNotificationWebView.setVisibility(View.VISIBLE);
		}
		else
        	m_pNotificationWebView.setVisibility(View.GONE);
	}

	@Override
	protected void onFavRouteEditClicked(CStopRoute route)
	{
		// Toggles the route at this stop in both directions, stop-to-route and route-to-stop, then
		// refreshes favourite flags through the matching callback.
		if (getStorageManager().isFavoriteRoute(route.getGTFSID(), route.getStopGTFSID(), false))
		{
			getStorageManager().removeFavRouteFromStop(route);
			getStorageManager().removeFavStopFromRoute(route);
			onFavRouteDeleted(route.getGTFSID());
		}
		else
		{
			getStorageManager().addFavRouteToStop(route);
			getStorageManager().addFavStopToRoute(route);
			onFavRouteAdded(route.getGTFSID());
		}
	}
	private void scrollAppBar(final View pView, final int pixels)
	{
		// Fakes a vertical drag of the given pixel count through the nested-scrolling API on the
		// main thread, so the coordinator's app-bar behaviour moves as if the user had scrolled.
		// The consumed array is overwritten before the second dispatch.
		new Handler(Looper.getMainLooper()).post(new Runnable() 
		{
		    public void run() 
		    {
	    		pView.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
	    		int[] consumed = new int[2];
	    		int[] offsetInWindow = new int[2];
	    		pView.dispatchNestedPreScroll(0, pixels, consumed, offsetInWindow);
	    		consumed[0] = 0;
	    		consumed[1] = -pixels;
	    		pView.dispatchNestedScroll(0, 0, 0, pixels, consumed);
		    }
		});  		
	}
	public void expandAppBar(View pContainer, View pScrollableHackView, boolean bFullScreen, boolean bExpand)
	{
		// Walks up from the given view to its first NestedScrollView ancestor. If it reaches the
		// container first, the view itself is used. The parent of the chosen view is cast to the
		// AppBarLayout.
		if (pScrollableHackView == null)
			return;
		
		View pScroller = pScrollableHackView;
		while(true)
		{
			if (pScroller.equals(pContainer))
			{
				pScroller = pScrollableHackView;
				break;
			}
			if (pScroller.getClass() == NestedScrollView.class)
				break;
			pScroller = (View)pScroller.getParent();
		}
		
		final AppBarLayout appBar = (AppBarLayout)pScroller.getParent();
		// The offset listener is added only once per fragment, however many times this runs.
		if (!m_bOffsetChangedListenerSet)
		{
			appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener()
			{
				@Override
				public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset)
				{
					m_LastVerticalOffset = verticalOffset * -1;
				}
			});
			m_bOffsetChangedListenerSet = true;
		}
		final View finalPScroller = pScroller;
		new Handler(Looper.getMainLooper()).post(new Runnable() 
		{
			public void run() 
			{
				// Target scroll after layout: collapse by the full container height; expand to
				// full screen by 2 px; otherwise to half height minus the view's height. The
				// current collapse is subtracted. For example, height 1600, view 300, collapsed
				// 100: expand gives 800 - 300 - 100 = 400.
				int pixels = pContainer.getHeight();
				if (bExpand)
				{
					if (bFullScreen)
						pixels = 2;
					else
					{
						pixels /= 2;
						if (pScrollableHackView != null)
							pixels -= pScrollableHackView.getHeight(); 
					}
				}
				scrollAppBar(finalPScroller, pixels - m_LastVerticalOffset);
			}
		});
	}
	@Override
	public void onGetNextBusTimeResponse(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse pResponse)
	{
		super.onGetNextBusTimeResponse(pResponse);
		// Builds bus markers from the favourite routes at the current stops. Each vehicle ref is
		// added once, and the first route that lists it wins.
		if (m_pMapHandler != null && m_pMapHandler.isMapReady())
		{
			//get unique buses and refresh the bus markers
	        try
	        {
	            ArrayList<CStopRoute> busesToAddList = new ArrayList<CStopRoute>();
	            CDictionary uniqueBuses = new CDictionary();
	            Iterator<String> stopIDs = m_pStopsAtCurrentLocationDict.keys();
	            if (stopIDs != null)
	            {
	                while (stopIDs.hasNext()) 
	                {
	                    String stopGTFSID = stopIDs.next();
	                    CRouteStop stop = (CRouteStop)m_pStopsAtCurrentLocationDict.opt(stopGTFSID);
	                    if (stop != null)
	                    {
	                        CDictionary routes = stop.getRoutesDict();
	                        if (routes != null)
	                        {
	                            Iterator<String> routeIDs = routes.keys();
	                            if (routeIDs != null)
	                            {
	                                while (routeIDs.hasNext())
	                                {
	                                    String routeID = routeIDs.next();
	                                    CStopRoute route = stop.getRoute(routeID);
	                                    if (route == null || !route.isFavorite())
	                                        continue;
	                                    ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses> nextBuses = route.getNextBusTimeEntries(100);
	                                    if (nextBuses != null)
	                                    {
	                                        for (int i = 0; i < nextBuses.size(); i++)
	                                        {
	                                            CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses reqBus = nextBuses.get(i);
	                                            if (reqBus.getVehicleRef() == null)
	                                                continue;
	                                            if (!uniqueBuses.optBoolean(reqBus.getVehicleRef(), false))
	                                            {
	                                                uniqueBuses.put(reqBus.getVehicleRef(), true);
	                                                CStopRoute bus = new CStopRoute(route);
	                                                bus.setVehicleRef(reqBus.getVehicleRef());
	                                                // Coordinates arrive as strings. A string that does
	                                                // not parse throws, and the catch drops the whole
	                                                // update, leaving the button and markers as they
	                                                // were.
	                                                bus.setNearByLatitude(Double.parseDouble(reqBus.getLastBusLatitudeString()));
	                                                bus.setNearByLongitude(Double.parseDouble(reqBus.getLastBusLongitudeString()));
	                                                bus.m_pNearByBusDepartureTime = reqBus.getAimedDepartureTime();
	                                                bus.m_pNearByBusLastTimestamp = reqBus.getLastBusTimestamp();
	                                                busesToAddList.add(bus);
	                                            }
	                                        }
	                                    }
	                                }
	                            }
	                        }
	                    }
	                }
	
	            }
	            // The toolbar toggle is shown only when at least one favourite bus is known. The
	            // list is always cached, but drawn only when the toggle is on.
	            if (busesToAddList.size() > 0)
	                showFavBusesBtn(true);
	            else
	                showFavBusesBtn(false);

	            m_pLastBusesForMap = busesToAddList;
                if (m_bShowBusesOnMap)
                    m_pMapHandler.showBusMarkers(busesToAddList, false);
			}
	        catch(Exception e)
	        {
	        	
	        }

		}
	}

	public void onNewVoicSearchResults(ArrayList<CEBLocation> pLocations, String pInitialLocationSearchQuery)
	{
	    Intent intent = new Intent(getActivity(), CLocationSearchActivity.class);
	    intent.putExtra("requestCode", ConstAndGlobals.REQUEST_CODE_LOCATION_SEARCH);
	    intent.putExtra("initialVoiceInputQuery", pInitialLocationSearchQuery);
	    // Each location's string form is passed to the search activity, which shows them as the
	    // first results for the voice query.
	    String [] results = new String[pLocations.size()];
	    for (int i = 0; i < pLocations.size(); i++)
	        results[i] = pLocations.get(i).toString();
	    intent.putExtra("initialVoiceInputResults", results);
	    startActivityForResult(intent, ConstAndGlobals.REQUEST_CODE_LOCATION_SEARCH);    
	}

	public void onSearchErrorNotification(String pErrorMsg, String pInitialLocationSearchQuery)
	{
        Intent intent = new Intent(getActivity(), CLocationSearchActivity.class);
        intent.putExtra("requestCode", ConstAndGlobals.REQUEST_CODE_LOCATION_SEARCH);
	    intent.putExtra("initialVoiceInputQuery", pInitialLocationSearchQuery);
	    // Reopens location search with the query and the error text, so the user can retry there.
	    intent.putExtra("locationSearchErrorNotification", pErrorMsg);
        startActivityForResult(intent, ConstAndGlobals.REQUEST_CODE_LOCATION_SEARCH);
	}

	public void onBusAlertsListUpdated()
	{
		//The stop list already takes this data into account
	    refreshStopsList(true);
	}

    public void setActiveParams (Object oParams)
    {

    }

}
