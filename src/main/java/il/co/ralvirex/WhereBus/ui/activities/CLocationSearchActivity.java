/*
 * Shows a location picker: a search field with a result list over a Google map, and it returns the
 * chosen place to the calling activity as a result Intent. onCreate wires the map handler and the
 * list adapter, then onFreeTextSearch reads the intent extras to set flags, the hint, the
 * recent-location mask and the free-text handler that feeds results back through
 * showSearchResults. Picks from the list, the map's info windows or the handler all end in
 * returnSelectedLocation, onUseGPSLocation or a sub-activity whose result is passed back. A
 * nearby-stops mode fetches stations around the map centre and turns the responses into stop
 * markers in onGetStationAtLocationResponse.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.material.appbar.AppBarLayout;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.general.CFreeTextSearchHandler;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.WhereBus.general.CGoogleMapHandler;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.EBLocationManager;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.listAdapters.CLocationSearchAdapter;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;

import org.json.JSONException;

/**
 * Also serves as the server delegate for the nearby-stops requests, while taps on the map use
 * their own anonymous delegate.
 */
public class CLocationSearchActivity extends CBaseNativeActivity implements CServerFEDelegate {

	/**
	 * The list most recently given to the adapter, either the default list built by
	 * resetSearchResults or results carried in the intent.
	 */
	private ArrayList<CEBLocation> m_pSearchResults;
	/**
	 * Holds results decoded from the "initialVoiceInputResults" extra until the first onResume
	 * shows them once and clears the field.
	 */
	private ArrayList<CEBLocation> m_pSearchResultsFromIntent;
	private CGoogleMapHandler m_pMapHandler;
	private WebView m_pSearchNotificationWebView;
	private ImageView m_pVoiceSearchBtn;
	private ImageView m_pMyLocationBtn;
	private ImageView m_pShowStopsBtn;
	private ImageView m_pHomeBtn;
	private AppBarLayout m_pAppBarLayout;
	private View m_pAppBarScroller;
 	private Toolbar m_pToolbar;
	/**
	 * Set when the query text was put in by code rather than typed, so the next text change is
	 * passed to the handler with false as its second argument.
	 */
	private boolean m_bQueryStringIsFromVoiceInput;
	private MapFragment m_pMapFragment;
	private NestedScrollView m_pInnerScrollView;
	private SearchView m_pSearchView;
	private CoordinatorLayout m_pCoordinatorLayout;
	/**
	 * Mirrors the map handler's full-screen state and is passed to every expandAppBar call.
	 */
	private boolean m_bFullScreen;
	private boolean m_OldScrollDir;
	/**
	 * True until the first onResume, so the list is built from intent results only on the first
	 * resume.
	 */
	private boolean m_bFirstTime;
	private boolean m_bEnableBusSearch;
	private boolean m_bShowingNearbyStops;
	/**
	 * Mask passed to getRecentLocationsEntriesAsList; onFreeTextSearch may replace the default
	 * according to the request code and the train-only flag.
	 */
	private int m_NativeLocationFlags = 1024;

	private RecyclerView m_pRecyclerView;
	private EBLocationManager m_pLocationManager;
	private EBStorageManager m_pStorageManager;
	private CLocationSearchAdapter m_pSearchAdapter;
	CFreeTextSearchHandler m_pFreeTextHandler;
	private boolean m_bGPSEnabled;
	private boolean m_bRouteSearchEnabled;
	private NestedScrollView m_pScrollView;
	/**
	 * Centre used for the last nearby-stops fetch; null means the next camera idle at zoom 14 or
	 * more fetches again.
	 */
	private CEBLocation m_pLastLocationForStopsMap;
	/**
	 * Stations from the latest nearby-stops response, kept so showStopInfo can find a tapped stop
	 * by its GTFS ID.
	 */
	private CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations m_pMapStops[];
	private boolean m_bEnableNearByStops;
	private boolean m_bTrainStationsOnly;
	/**
	 * Set when the stops button is shown, so the toggle runs once the map is ready rather than
	 * before.
	 */
	private boolean m_bToggleNearByStopsWhenMapIsReady;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must be set before onResume so the first resume can show the results carried in the
		// intent.
		m_bFirstTime = true;

		setOrientation (Configuration.ORIENTATION_PORTRAIT);

		m_pStorageManager  = EBStorageManager.getInstance(this);

		setContentView(R.layout.activity_search);
		m_pCoordinatorLayout = (CoordinatorLayout)findViewById(R.id.main_content);
		m_pAppBarLayout = (AppBarLayout)findViewById(R.id.appbar_location_search);
		m_pToolbar = (Toolbar)findViewById(R.id.toolbar_transparent);
		m_pHomeBtn = (ImageView)findViewById(R.id.home_btn);
		m_pMyLocationBtn = (ImageView)findViewById(R.id.toolbar_my_location_icon);
		m_pShowStopsBtn = (ImageView)findViewById(R.id.toolbar_show_stops_icon);
		m_pScrollView = (NestedScrollView) findViewById(R.id.location_search_scrollView);
		m_pAppBarScroller = findViewById(R.id.app_bar_scroller);
		m_pVoiceSearchBtn = (ImageView) findViewById(R.id.voice_search_btn);
		m_pSearchView = (SearchView) findViewById(R.id.search_field);
		m_pSearchNotificationWebView = (WebView) findViewById(R.id.search_notification_webview);
		// Empty text hides the notification view until a message arrives.
		showSearchNotificationMessage("");

		m_pMapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.location_search_map_fragment);
		// The map handler gets the coordinator and scroller views so it can work with the app bar
		// layout; empty callbacks are events this screen ignores.
		m_pMapHandler = new CGoogleMapHandler(m_pMapFragment, m_pCoordinatorLayout, m_pAppBarScroller, new CGoogleMapHandler.IClickListener() {
			@Override
			public void onMapTypeChanged() {

			}

			@Override
			public void onMapFullScreenChanged(boolean bFull) {
				// Going full screen drops focus from the search field, which hides the keyboard,
				// before the app bar is resized.
				m_bFullScreen = bFull;
				if (m_bFullScreen) {
					m_pSearchView.clearFocus();
				}
				expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
			}

			@Override
			public void onStopClick(String stopID, boolean bMapFullScreen) {

			}

			@Override
			public void onStopClick(CEBLocation stopLocation, Long routeId, boolean bMapFullScreen) {

			}

			@Override
			public void onBusIconClick(CStopRoute stopRoute) {
			}

			@Override
			public void onMapReady() {
				// The flag is cleared first so later map-ready calls do not toggle nearby stops
				// off again; errors from the toggle are ignored.
				if (m_bToggleNearByStopsWhenMapIsReady) {
					m_bToggleNearByStopsWhenMapIsReady = false;
					try {
						onShowNearByStopsToggle();
					} catch (Exception e) { }
				}

				// Info-window listeners are set here, once the map exists.
				m_pMapHandler.setOnLocationInfoWindowClickListener(new CGoogleMapHandler.IInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(String stopId) {
						// A stop's info window opens stop details only while nearby stops are
						// shown.
						if (m_bShowingNearbyStops) {
							showStopInfo(stopId);
						}
					}

					@Override
					public void onInfoWindowClick(CEBLocation selectedLocation) {
						// Trip-plan mode is started for a trip-plan or a flight prefix, and the
						// flight prefix is also passed as the airport flag.
						returnSelectedLocation(selectedLocation, m_pFreeTextHandler.hasTripPlanPrefix() || m_pFreeTextHandler.hasFlightPrefix(), m_pFreeTextHandler.hasStopPrefix(), m_pFreeTextHandler.isTripPlanByTrain(), m_pFreeTextHandler.hasFlightPrefix());
					}
				});

				// Location services are checked only once the map is ready, since the resulting
				// location updates call into the map handler.
				ensureLocationServices();
			}
		});
		// Keeps the map's bottom padding in step with how far the app bar has collapsed.
		m_pAppBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			@Override
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				try {
					// Integer arithmetic on the offset, which AppBarLayout reports as zero or
					// negative: an offset of -200 gives -14000 / 100 = -140.
					int padBottom = ((int) ((verticalOffset * 70) / 100));
					m_pMapHandler.setBottomPadding(padBottom);
				} catch (Exception e) {

				}
			}
		});
		// The app bar starts in the state set by m_bFullScreen, which is still false here.
		m_pMapHandler.showMap(true);
		expandAppBar(m_pCoordinatorLayout,  m_pAppBarScroller, m_bFullScreen, false);

		m_pRecyclerView = findViewById(R.id.locations_results_recyclerview);
		m_pRecyclerView.setVisibility(View.VISIBLE);

		// The adapter's callbacks remove favourites, show a row on the map or return a row as the
		// chosen place.
		m_pSearchAdapter = new CLocationSearchAdapter(
				this,
				new CLocationSearchAdapter.LocationSearchCallbacksListener() {
					@Override
					public void OnFavLocationEditClick(CEBLocation location, ImageView starIcon) {
						// The star icon is set back to its empty border at once, so the row
						// changes without the list being rebuilt.
						m_pStorageManager.removeFavoriteLocation(location);
						Toast.makeText(CLocationSearchActivity.this, getString(R.string.place_removed_from_favs), Toast.LENGTH_LONG).show();
						starIcon.setImageResource(R.drawable.ic_shape_star_border);
					}

					@Override
					public void onLocationMapIconClick(CEBLocation location, View starIcon) {

						// The tapped row is scrolled into view before the app bar expands so the
						// map can show the marker.
						CGeneralUtils.scrollIntoView(starIcon, m_pScrollView);
						expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
						m_pMapHandler.showLocationMarker(location, true, m_pMapHandler.createLocationMarkerTag(location));
						m_pSearchView.clearFocus();
					}

					@Override
					public void onLocationSelected(CEBLocation location) {
						returnSelectedLocation(location, m_pFreeTextHandler.hasTripPlanPrefix() || m_pFreeTextHandler.hasFlightPrefix(), m_pFreeTextHandler.hasStopPrefix(), m_pFreeTextHandler.isTripPlanByTrain(), m_pFreeTextHandler.hasFlightPrefix());
					}
				});
		m_pRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		m_pRecyclerView.setAdapter(m_pSearchAdapter);

		// setupToolbar must run before checkIntent, since onFreeTextSearch uses the views it sets
		// up.
		resetAdUnitID(CWhereBusApp.getBannerAdUnit(), R.id.adView);
		setupToolbar();
		// Reads all the launch extras; runs before the map click listeners are set.
		checkIntent(getIntent());

		m_pMapHandler.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			public void onMapLongClick(LatLng position) {
			}
		});
		// A plain tap asks the server for the place at that point and shows a marker when a named
		// place comes back.
		m_pMapHandler.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			public void onMapClick(LatLng point) {
				fetchLocationForCoords(point);
			}
		});
		// A tapped map point of interest becomes a named location marker at once, with no server
		// request.
		m_pMapHandler.setOnPoiClickListener(new GoogleMap.OnPoiClickListener()
		{
			@Override
			public void onPoiClick(PointOfInterest pPOI) {
				CEBLocation pLocation = new CEBLocation(pPOI.latLng.latitude, pPOI.latLng.longitude);
				pLocation.setName(pPOI.name);
				expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
				m_pMapHandler.showLocationMarker(pLocation, true, m_pMapHandler.createLocationMarkerTag(pLocation));
				m_pSearchView.clearFocus();
			}
		});
	}

	/**
	 * Shows a message above the results: text that starts with a fixed host prefix is loaded as a
	 * page, and any other text is centred in a div and loaded as base64 HTML; null or empty text
	 * hides the view.
	 */
	private void showSearchNotificationMessage(String msg) {
		if (msg != null && msg.length() > 0){
			if (msg.startsWith("https://www.sample-host.example/")){
				m_pSearchNotificationWebView.loadUrl(msg);
			}
			else {
				String theWebFileContent = "<div align=\"center\" width=\"100%\">" + msg + "</div>";
				// The HTML goes in as base64, which avoids escaping; NO_PADDING drops the trailing
				// "=" characters.
				String webViewResultsString = Base64.encodeToString(theWebFileContent.getBytes(), Base64.NO_PADDING);
				m_pSearchNotificationWebView.loadData(webViewResultsString, "text/html; charset=utf-8", "base64");
			}

			m_pSearchNotificationWebView.setVisibility(View.VISIBLE);
			// A shown message also resets the list to the default entries with bOnCreate false.
			resetSearchResults(false);
		}
		else {
			m_pSearchNotificationWebView.setVisibility(View.GONE);
		}
	}

	/**
	 * Chooses how a picked location leaves this screen: flag bit 0x10, the bus entry added by
	 * resetSearchResults, opens the nearby-buses picker, bit 8 returns it as a GPS location, and
	 * anything else is returned as a string extra with the mode flags.
	 */
	private void returnSelectedLocation(CEBLocation selectedLocation, boolean startQuickTripPlan, boolean showStopInfo, boolean bIsTripPlanByTrain, boolean isAirport) {
		// Bit 0x10 is checked before bit 8, so a copy carrying both opens the bus picker.
		if (selectedLocation.getNativeLocationFlags() != null && (selectedLocation.getNativeLocationFlags() & 0x10) > 0) {
			Intent intent = new Intent(this, CNearByBusesActivity.class);
			startActivityForResult(intent, ConstAndGlobals.NEAR_BY_BUS_SELECTION_CODE);
		}
		else if (selectedLocation.getNativeLocationFlags() != null && (selectedLocation.getNativeLocationFlags() & 8) > 0) {
			onUseGPSLocation(selectedLocation);
		}
		else {
			// Saves the picked region as the current region before the result is sent.
			if (selectedLocation != null && selectedLocation.getRegionCode() != null) {
				CWhereBusApp.setCurrentRegionCode(selectedLocation.getRegionCode());
			}
			Intent intent = new Intent();
			intent.putExtra(CEBLocation.class.getName(), selectedLocation.toString());
			// Trip-plan mode wins over stop info; when both are true only "startQuickTripPlan" and
			// "isTripPlanByTrain" are set.
			if (startQuickTripPlan) {
				intent.putExtra("startQuickTripPlan", true);
				intent.putExtra("isTripPlanByTrain", bIsTripPlanByTrain);
			}
			else if (showStopInfo) {
				intent.putExtra("showStopInfo", true);
			}
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Makes the app bar undraggable so only code expands or collapses it, then wires the up, home
	 * and my-location buttons.
	 */
	private void setupToolbar() {
		CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) m_pAppBarLayout.getLayoutParams();
		AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
		behavior.setDragCallback(
				new AppBarLayout.Behavior.DragCallback() {
					@Override
					public boolean canDrag(AppBarLayout appBarLayout) {
						return false;
					}
				});
		params.setBehavior(behavior);
		setSupportActionBar(m_pToolbar);
		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayHomeAsUpEnabled(true);
		}
		m_pToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// Home returns RESULT_OK with "goBackHome" set rather than just closing.
		m_pHomeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("goBackHome", true);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// Clears focus and expands the app bar before centring the map on the device location.
		m_pMyLocationBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				m_pSearchView.clearFocus();
				expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
				m_pMapHandler.showMyLocation(true, true, m_pMyLocationBtn);
			}
		});
	}

	/**
	 * Entry point for the launch intent; all the work is done in onFreeTextSearch.
	 */
	public void checkIntent(Intent intent) {

		onFreeTextSearch(intent);
	}

	/**
	 * Builds the screen's mode from the intent extras, creates the free-text handler that turns
	 * typed text into results, and preloads any voice query, results or error message.
	 */
	private void onFreeTextSearch(Intent intent) {
		m_pLocationManager = EBLocationManager.getInstance();
		boolean bDisableGPSSelection = intent.getBooleanExtra("disableGPSSelection", false);
		// Bus selection is off unless the caller passes false, and it is only offered when GPS
		// selection is on and a current location exists.
		boolean bDisableBusSelection = intent.getBooleanExtra("disableBusSelection", true);
		m_bEnableNearByStops = intent.getBooleanExtra("enableNearbyStops", false);
		m_bTrainStationsOnly = intent.getBooleanExtra("trainStationsOnly", false);
		if (!bDisableGPSSelection && m_pLocationManager.getCurrentLocation(false) != null) {
			m_bGPSEnabled = true;
			if (bDisableBusSelection) {
				m_bEnableBusSearch = false;
			}
			else {
				m_bEnableBusSearch = true;
			}
		}
		else {
			m_bGPSEnabled = false;
			m_bEnableBusSearch = false;
		}

		// Origin and destination requests get their own hints and recent-location masks; any other
		// known code gets the generic hint, and only the location-search code turns route search
		// on.
		int iRequesterCode = intent.getIntExtra("requestCode", -1);
		if (iRequesterCode != -1) {
			if (iRequesterCode == ConstAndGlobals.REQUEST_CODE_DEST_LOCATION) {
				m_pSearchView.setQueryHint(getString(R.string.where_do_you_want_to_be));
				if (m_bTrainStationsOnly) {
					m_NativeLocationFlags = 768;
				}
				else {
					m_NativeLocationFlags = 192;
				}
			}
			else if (iRequesterCode == ConstAndGlobals.REQUEST_CODE_ORIGIN_LOCATION) {
				m_pSearchView.setQueryHint(getString(R.string.where_do_you_want_to_start));
				if (m_bTrainStationsOnly) {
					m_NativeLocationFlags = 768;
				}
				else {
					m_NativeLocationFlags = 192;
				}
			}
			else {
				m_pSearchView.setQueryHint(getString(R.string.search_for_a_location));
				if (iRequesterCode == ConstAndGlobals.REQUEST_CODE_LOCATION_SEARCH) {
					m_bRouteSearchEnabled = true;
					if (m_bEnableNearByStops) {
						m_NativeLocationFlags = 1024;
					}
				}
			}
		}

		// The stops button is shown only when nearby stops are enabled and a previous selected
		// location exists for the first fetch.
		if (m_bEnableNearByStops && m_pStorageManager.getLatestSelectedLocation() != null) {
			m_pShowStopsBtn.setVisibility(View.VISIBLE);
			m_pShowStopsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onShowNearByStopsToggle();
				}
			});
			m_bToggleNearByStopsWhenMapIsReady = true;
		}

		// The handler is built after every flag above is set, because it gets their values when it
		// is constructed.
		m_pFreeTextHandler = new CFreeTextSearchHandler(CLocationSearchActivity.this, false, false, m_bRouteSearchEnabled, m_bTrainStationsOnly, m_bGPSEnabled, hasValidGPSLocation(), new CFreeTextSearchHandler.IFreeTextSearchInterface() {
			@Override
			public void onErrorNotification(String errorString, String apiURL) {
				showSearchNotificationMessage(errorString);
			}

			@Override
			public void onEmptyQueryString() {
				resetSearchResults(false);
			}

			@Override
			public void onNewSearchResults(ArrayList<CEBLocation> searchResults, String suggestedRegionCode) {
				showSearchResults(searchResults);
			}

			@Override
			public void onLocationSelected(CEBLocation pLocation, boolean bStartQuickTripPlan, boolean bShowStopInfo, boolean bTripPlanByTrain, boolean bIsAirport) {
				returnSelectedLocation(pLocation, bStartQuickTripPlan, bShowStopInfo, bTripPlanByTrain, bIsAirport);
			}

			@Override
			public void onShowRoutesSearch() {

			}

			@Override
			public void onShowTrainsSearch() {

			}

			@Override
			public void onShowStopsSearch() {

			}

			@Override
			public void onShowTripsSearch() {

			}

			@Override
			public void onShowFavStops() {

			}

			@Override
			public void onShowFavRoutes() {

			}

			@Override
			public void onShowFavTrips() {

			}

			@Override
			public void onLightMode() {

			}

			@Override
			public void onDarkMode() {

			}

			@Override
			public void onMyLocation() {

			}

			@Override
			public void onRouteAlternativesReceived(CTrailcorderFIX.Cmessage_SearchRouteAlternativesResponse result) {
				onShowRouteAlternatives(result);
			}
		});
		m_pVoiceSearchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onVoiceSearchBtn();
			}
		});

		// This reads getIntent() rather than the intent parameter, so it always uses the launch
		// intent.
		String[] initialQueryResults = getIntent().getStringArrayExtra("initialVoiceInputResults");
		if (initialQueryResults != null && initialQueryResults.length > 0) {
			m_pSearchResultsFromIntent = new ArrayList<CEBLocation>();
			for (int i = 0; i < initialQueryResults.length; i++) {
				m_pSearchResultsFromIntent.add(CEBLocation.createFromString(initialQueryResults[i]));
			}
		}
		// Focus goes to the search field only when no preloaded results arrived.
		setSearchView((m_pSearchResultsFromIntent == null || m_pSearchResultsFromIntent.size() == 0));
		String initialQueryString = intent.getStringExtra("initialVoiceInputQuery");
		m_pFreeTextHandler.setInitialQueryString(initialQueryString);
		// The flag stops the coming text-change event from being handled as typing.
		if (initialQueryString != null && initialQueryString.length() > 0) {
			m_bQueryStringIsFromVoiceInput = true;
			m_pSearchView.setQuery(initialQueryString, false);
		}

		String initialErrorString = intent.getStringExtra("locationSearchErrorNotification");
		// An error extra, when present, is shown and resets the list; null hides the notification
		// view.
		showSearchNotificationMessage(initialErrorString);
	}

	/**
	 * Hands route alternatives to the alternatives screen, using the first route's name as the
	 * title; this screen finishes in every case, even when no alternatives came back.
	 */
	private void onShowRouteAlternatives(CTrailcorderFIX.Cmessage_SearchRouteAlternativesResponse result) {
		CTrailcorderFIX.Cmessage_SearchRouteAlternativesResponse.Cgroup_AltRoutes[] altRoutes = result.getAltRoutes();
		if (altRoutes != null && altRoutes.length > 0) {
			Intent intent = new Intent(this, CAltRoutesActivity.class);
			String altRoutesStringIntent[] = new String[altRoutes.length];
			for (int i = 0; i < altRoutesStringIntent.length; i++) {
				altRoutesStringIntent[i] = altRoutes[i].toString();
			}
			intent.putExtra("routeName", altRoutes[0].getRouteName());
			intent.putExtra(ConstAndGlobals.ALT_ROUTES_LIST_KEY, altRoutesStringIntent);
			startActivityForResult(intent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
		}
		finish();
	}

	/**
	 * Turns nearby-stop markers on or off; on, it fetches stops around the map centre, or around
	 * the last selected location if the map has no centre yet, and refetches whenever the camera
	 * settles far enough away.
	 */
	private void onShowNearByStopsToggle() {
		if (!m_bShowingNearbyStops) {
			m_bShowingNearbyStops = true;
			LatLng pCurrentCenter = m_pMapHandler.getCurrentPosition();
			if (pCurrentCenter != null) {
				m_pLastLocationForStopsMap = new CEBLocation(pCurrentCenter);
			}
			else {
				m_pLastLocationForStopsMap = m_pStorageManager.getLatestSelectedLocation();
			}
			fetchStopsListForLocation(m_pLastLocationForStopsMap);

			expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);

			m_pMapHandler.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
				@Override
				public void onCameraIdle() {
					// Below zoom 14 the markers are cleared and the saved centre is dropped, so
					// zooming back in fetches again.
					if (m_pMapHandler.getCurrentZoom() >= 14) {
						LatLng pCurrentCenter = m_pMapHandler.getCurrentPosition();
						if (pCurrentCenter != null) {
							CEBLocation pCenterLocation = new CEBLocation(pCurrentCenter);
							// Refetches only after the centre moves more than 1000 by distanceTo,
							// which limits server requests while panning.
							if (m_pLastLocationForStopsMap == null || m_pLastLocationForStopsMap.distanceTo(pCenterLocation) > 1000) {
								m_pLastLocationForStopsMap = pCenterLocation;
								fetchStopsListForLocation(m_pLastLocationForStopsMap);
							}
						}
					}
					else {
						m_pMapHandler.showStopMarkers(new ArrayList<CRouteStop>(), true, false, null, false);
						m_pLastLocationForStopsMap = null;
					}
				}
			});
		}
		else {
			// Turning off removes the markers and both camera listeners.
			m_bShowingNearbyStops = false;
			m_pMapHandler.clearStopMarkers();
			m_pMapHandler.setOnCameraIdleListener(null);
			m_pMapHandler.setOnCameraMoveStartedListener(null);
		}
	}

	/**
	 * Sends a request for real stations within 1500 of the location; the response comes back to
	 * onServerResponse and always returns true.
	 */
	protected boolean fetchStopsListForLocation(CEBLocation theLocation) {
		CTrailcorderFIX.Cmessage_GetStationAtLocationRequest pRequest = new CTrailcorderFIX.Cmessage_GetStationAtLocationRequest();
		pRequest.setLatitude(theLocation.getRealLatitude());
		pRequest.setLongitude(theLocation.getRealLongitude());
		// The valid-location flag is true only when the location's flags equal 8 exactly, not when
		// bit 8 is merely set.
		pRequest.setHasValidLocation(theLocation.getNativeLocationFlags() != null && theLocation.getNativeLocationFlags() == 8);
		pRequest.setClientWaypointID(ConstAndGlobals.REAL_LOCATION_INDICATOR);
		pRequest.setMaxDistance(1500);
		pRequest.setMultipleStations(true);
		pRequest.setRealStationOnly(true);
		RemoteData.submitFIXRequest(this, pRequest);
		return true;
	}

    /**
     * Looks up the place within 100 of a tapped point; the reply goes to an anonymous delegate,
     * not to this activity.
     */
    protected boolean fetchLocationForCoords(LatLng coord) {
		CTrailcorderFIX.Cmessage_GetStationAtLocationRequest pGetLocationRequest = new CTrailcorderFIX.Cmessage_GetStationAtLocationRequest();
		pGetLocationRequest.setLatitude(coord.latitude);
		pGetLocationRequest.setLongitude(coord.longitude);
		pGetLocationRequest.setClientWaypointID((long)6);
		pGetLocationRequest.setMaxDistance(100);
		RemoteData.submitFIXRequest(new CServerFEDelegate() {
			@Override
			public void onServerResponse(CServerFE server, CDictionary wdRequestParameters, CTrailcorderFIX.Cmessage_Base theResponse) throws JSONException {
				// Any reply of another message type, or none at all, is ignored before the cast
				// below.
				if (theResponse == null || theResponse.header().getMsgType() != 1031) {
					return;
				}

				CTrailcorderFIX.Cmessage_GetStationAtLocationResponse pLocationResponse = (CTrailcorderFIX.Cmessage_GetStationAtLocationResponse) theResponse;
				CEBLocation pLocation = new CEBLocation(pLocationResponse);
				// A marker is shown only for a result that has coordinates and a name.
				if (pLocation.getLatitude() != null && pLocation.getLongitude() != null && pLocation.getName() != null) {
					expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, true);
					m_pMapHandler.showLocationMarker(pLocation, true, m_pMapHandler.createLocationMarkerTag(pLocation));
					m_pSearchView.clearFocus();
				}
			}

			@Override
			public void onServerRequestFailed(CServerFE server, CDictionary wdRequestParameters) {

			}
		}, pGetLocationRequest);
		return true;
	}

	/**
	 * On the first resume only, the list is filled from the results carried in the intent, or
	 * built from the defaults if there are none.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (m_bFirstTime) {
			m_bFirstTime = false;
			resetSearchResults(true);
		}

	}

	/**
	 * Styles the SearchView's inner text box, found by its framework id, and wires focus and text
	 * changes; bType requests focus at once.
	 */
	private void setSearchView(boolean bType) {
		SearchView searchView = m_pSearchView;
		EditText searchPlate = (EditText) searchView.findViewById(searchView.getContext().getResources()
				.getIdentifier("android:id/search_src_text", null, null));
		searchPlate.setTextColor(getResources().getColor(R.color.dark_blue_grey));
		searchPlate.setTextSize(15);
		searchPlate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, false);
				m_pSearchView.requestFocus();
			}
		});

		if (bType) {
			m_pSearchView.requestFocus();
		}
		m_pSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					return;
				}
				expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, false);
				// Focus on an empty field brings back the default list of GPS, favourite and
				// recent places.
				if (m_pSearchView.getQuery().length() == 0) {
					resetSearchResults(false);
				}
			}
		});
		m_pSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				// Submit is consumed and does nothing; results only come from text changes.
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// The voice flag is used once: the first change after a voice query is passed with
				// false, later ones with true.
				if (m_bQueryStringIsFromVoiceInput) {
					m_bQueryStringIsFromVoiceInput = false;
					m_pFreeTextHandler.onNewQueryText(newText, false);
				}
				else {
					m_pFreeTextHandler.onNewQueryText(newText, true);
				}
				return false;
			}
		});
	}

	/**
	 * Shows at most 20 rows: a list of 35 gives a new list of its first 20, while shorter lists go
	 * to the adapter unchanged.
	 */
	private void sendListToAdapter(ArrayList<CEBLocation> list) {
		if (list.size() > 20) {
			ArrayList<CEBLocation> tmp = new ArrayList<CEBLocation>();
			for (int i = 0; i < 20; i++) {
				tmp.add(list.get(i));
			}
			m_pSearchAdapter.submitList(tmp);
		}
		else {
			m_pSearchAdapter.submitList(list);
		}
	}

	private void showSearchResults(ArrayList<CEBLocation> searchResults) {
		sendListToAdapter(searchResults);
		m_pRecyclerView.scrollToPosition(0);
		// Hides any notification message once results arrive.
		showSearchNotificationMessage("");
	}

	/**
	 * Returns the location with "isGPSLocation" set so the caller can treat it as the current
	 * position.
	 */
	private void onUseGPSLocation(CEBLocation pLocation) {
		Intent intent = new Intent();
		intent.putExtra(CEBLocation.class.getName(), pLocation.toString());
		intent.putExtra("isGPSLocation", true);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * With bOnCreate and preloaded results, shows those once and clears them; otherwise builds
	 * GPS, favourites, then recent places, each recent one skipped if equals() matches an earlier
	 * entry.
	 */
	public void resetSearchResults(boolean bOnCreate) {
		try {
			if (bOnCreate && m_pSearchResultsFromIntent != null && m_pSearchResultsFromIntent.size() > 0) {
				m_pSearchResults = m_pSearchResultsFromIntent;
				m_pSearchResultsFromIntent = null;
				sendListToAdapter(m_pSearchResults);
				return;
			}
		} catch (Exception e) {

		}

		// Example: a GPS fix with bus search on, two favourites and three recents of which one
		// equals a favourite gives 1 + 1 + 2 + 2 = 6 rows.
		ArrayList<CEBLocation> topResults = new ArrayList<CEBLocation>();
		CEBLocation gpsLocation = m_pStorageManager.getLatestGPSLocation();
		if (gpsLocation != null && m_bGPSEnabled) {
			topResults.add(gpsLocation);
			// The bus entry is a copy of the GPS location with flags 16, the bit
			// returnSelectedLocation sends to the nearby-buses picker.
			if (m_bEnableBusSearch) {
				CEBLocation gpsLocation2 = new CEBLocation(gpsLocation);
				gpsLocation2.setNativeLocationFlags(16);
				topResults.add(gpsLocation2);
			}
		}

		// Favourites are left out in train-stations-only mode.
		if (!m_bTrainStationsOnly) {
			topResults.addAll(m_pStorageManager.getFavoriteLocationsEntriesAsList());
		}
		boolean bFound;
		ArrayList<CEBLocation> recentLocations = m_pStorageManager.getRecentLocationsEntriesAsList(m_NativeLocationFlags);
		for (int iRecentLoc = 0; iRecentLoc < recentLocations.size(); iRecentLoc++) {
			bFound = false;
			for (int iTopResult = 0; iTopResult < topResults.size(); iTopResult++) {
				if (recentLocations.get(iRecentLoc).equals(topResults.get(iTopResult))) {
					bFound = true;
					break;
				}
			}
			if (!bFound) {
				topResults.add(recentLocations.get(iRecentLoc));
			}
		}
		m_pSearchResults = topResults;
		sendListToAdapter(m_pSearchResults);
	}

	/**
	 * Routes server replies by message type; only station-at-location replies are handled, and any
	 * other type is ignored.
	 */
	@Override
	public void onServerResponse(CServerFE server, CDictionary wdRequestParameters, CTrailcorderFIX.Cmessage_Base theResponse
	) throws JSONException
	{
		int iMsgType = theResponse.header().getMsgType();
		switch (iMsgType) {

			case 1031:
				onGetStationAtLocationResponse(
						(CTrailcorderFIX.Cmessage_GetStationAtLocationResponse)theResponse,
						(CTrailcorderFIX.Cmessage_GetStationAtLocationRequest)wdRequestParameters.get(CTrailcorderFIX.Cmessage_Base.class.getName())
				);

				break;

			default:
				break;
		}
	}

	/**
	 * Passes sub-activity results back to the caller; returning from stop info always finishes
	 * with RESULT_OK, even without data.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == ConstAndGlobals.REQUEST_CODE_STOP_INFO) {
			setResult(RESULT_OK);
			finish();
			return;
		}

		if (data == null) {
			return;
		}

		// A bus pick is passed back only when it has a positive route ID and both string IDs;
		// otherwise the screen stays open.
		if (requestCode == ConstAndGlobals.NEAR_BY_BUS_SELECTION_CODE) {
			Long routeID = data.getLongExtra("routeID", 0);
			String routeGTFSID = data.getStringExtra("routeGTFSID");
			String routeCommonID = data.getStringExtra("routeCommonID");
			if (routeID > 0 && routeGTFSID != null && routeCommonID != null) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
		else if (requestCode == ConstAndGlobals.REQUEST_CODE_VOICE_INPUT && data != null) {
			try {
				ArrayList<String> returnValue = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (returnValue != null && returnValue.size() > 0 && returnValue.get(0).length() > 0) {
					m_pSearchView.setQuery(returnValue.get(0), false);
					// The first recognised phrase fills the field and is sent to the handler
					// directly; errors while reading it are ignored.
					m_pFreeTextHandler.onNewQueryText(returnValue.get(0), false);
				}
			} catch (Exception err) {

			}
		}
	}

	@Override
	protected void onNoLocationServicesActive() {

	}

	/**
	 * Each new GPS fix refreshes the my-location display without moving the camera.
	 */
	@Override
	public void onNewGPSLocation(CLLocation newLocation) {
		m_pMapHandler.showMyLocation(false, false, null);
	}

	@Override
	protected void onBusAlertsListUpdated() {

	}
	/**
	 * Turns a station reply into stop markers, dropping it if nearby stops were turned off while
	 * the request was in flight.
	 */
	protected void onGetStationAtLocationResponse(CTrailcorderFIX.Cmessage_GetStationAtLocationResponse pResponse, CTrailcorderFIX.Cmessage_GetStationAtLocationRequest pRequest)
    {
		if (!m_bShowingNearbyStops) {
			return;
		}
		// The stations array is kept so a tapped info window can be matched to a stop later.
		m_pMapStops = pResponse.getStations();
		ArrayList<CRouteStop> stopsList = new ArrayList<CRouteStop>();
		if (m_pMapStops != null)
		{
			for (int iStopIndex = 0; iStopIndex < m_pMapStops.length; iStopIndex++)
			{
				CTrailcorderFIX.Cmessage_GetStationAtLocationResponse.Cgroup_Stations pStopAtLocation = m_pMapStops[iStopIndex];
				CRouteStop pRouteStop = new CRouteStop(pStopAtLocation);
				stopsList.add(pRouteStop);
			}
		}
		m_pMapHandler.showStopMarkers(stopsList, true, false, getString(R.string.click_for_details), false);
	}

	/**
	 * Finds the stop with a matching GTFS ID in the last stations reply and opens its details; no
	 * match, or a stop with no ID, opens nothing.
	 */
	private void showStopInfo(String gtfsID) {
		try {
			if (m_pMapStops != null && m_pMapStops.length > 0) {
				for (int i = 0; i < m_pMapStops.length; i++) {
					if (m_pMapStops[i].getGTFSStopID().equals(gtfsID)) {
						CEBLocation stopLocation = new CEBLocation(m_pMapStops[i]);
						Intent intent = new Intent(this, CStopInfoActivity.class);
						intent.putExtra(CEBLocation.class.getName(), stopLocation.toString());
						startActivityForResult(intent, ConstAndGlobals.REQUEST_CODE_STOP_INFO);
						return;
					}
				}
			}
		} catch (Exception err) {

		}
	}

	/**
	 * When the keyboard appears, the app bar is collapsed so the field and the list stay visible.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
			m_bKeyboardVisible = true;
			expandAppBar(m_pCoordinatorLayout, m_pAppBarScroller, m_bFullScreen, false);
		}
		else if (newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
			m_bKeyboardVisible = false;
		}
	}

	@Override
	public void onServerRequestFailed(CServerFE server, CDictionary wdRequestParameters) {

	}
}
