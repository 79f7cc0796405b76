package il.co.ralvirex.WhereBus.general;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanLeg;
import il.co.ralvirex.WhereBus.ui.listAdapters.CInfoWindowForRouteAdapter;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;

public class CGoogleMapHandler implements OnMapReadyCallback, CServerFEDelegate {
	public class CStopMarkerTag {
		String m_pStopGTFSID; private CStopMarkerTag(String pStopGTFSID) { m_pStopGTFSID = pStopGTFSID; }
	}
	private class CLocationMarkerTag {
		private final CEBLocation m_pLocation; private CLocationMarkerTag(CEBLocation pLocation) { m_pLocation = pLocation; }
	}

	private final Context m_pContext;
	private MapView m_pMapView;
	private MapFragment m_pMapFragment;
	public GoogleMap m_pMap;
	private ArrayList<CMapRouteInfo> m_pMapRoutes;

	private ArrayList<Marker> m_pStopsMarkers;

	private ViewGroup m_pContainer;
	private ImageView m_pPoiBtn;
	private ImageView m_pExpandBtn;
	private int m_LastOrientation;
	private boolean m_bFullScreen;
	private boolean m_bNavigationMode;
	private boolean m_bWithPoi;
	private boolean m_bNightMode;

	public void setMapStyle(boolean bNavigation, boolean bAsOutdoors) {
		m_bNightMode = bAsOutdoors;
		String sGoogleMapStyles = CWhereBusApp.localStorageGetString("google_maps_styles", "");
		if (sGoogleMapStyles != null && sGoogleMapStyles.length() > 0) {
			try {
				CDictionary pStylesDict = new CDictionary(sGoogleMapStyles);
				if (pStylesDict.has("baseStyle")) {
					JSONArray pStyles = pStylesDict.getJSONArray("baseStyle");
					// In navigation, the navigation and night layers are applied only when a
					// "noPOI" layer exists. Layers are passed to mergeMapStyles in this order,
					// with pStyles as the target.
					if(bNavigation){
						if (pStylesDict.has("noPOI")) {
							mergeMapStyles(pStylesDict.getJSONArray("noPOI"), pStyles);
							if (pStylesDict.has("navigation"))
								mergeMapStyles(pStylesDict.getJSONArray("navigation"), pStyles);
							if (bAsOutdoors) {
								if (pStylesDict.has("nightMode"))
									mergeMapStyles(pStylesDict.getJSONArray("nightMode"), pStyles);
								if (pStylesDict.has("navigationNightMode"))
									mergeMapStyles(pStylesDict.getJSONArray("navigationNightMode"), pStyles);
							}
						}
					}else{
						if (!m_bWithPoi && pStylesDict.has("noPOI"))
							mergeMapStyles(pStylesDict.getJSONArray("noPOI"), pStyles);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
							// On Android 10 and later, night mode comes from the stored
							// "night_mode_key" (2 means night) and overrides bAsOutdoors. Below
							// that, night mode is always off outside navigation.
							if (CWhereBusApp.localStorageGetItem("night_mode_key", 1) == 2) {
								m_bNightMode = true;
								if (pStylesDict.has("nightMode"))
									mergeMapStyles(pStylesDict.getJSONArray("nightMode"), pStyles);
							}
							else
								m_bNightMode = false;
						}
						else
							m_bNightMode = false;
					}
					// An empty merged array falls through to the bundled raw styles below, as does
					// any exception while parsing the stored JSON.
					if (pStyles != null && pStyles.length() > 0) {
						String sStyle = pStyles.toString();
						MapStyleOptions pStyleJSON = new MapStyleOptions(sStyle);
						m_pMap.setMapStyle(pStyleJSON);
						return;
					}
				}
			}

			catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		// This fallback mirrors the stored-style branches. Outside navigation without POI, the
		// navigation resource stands in for a POI-free style.
		if (bNavigation) {
			if (bAsOutdoors)
				m_pMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(m_pContext, R.raw.google_map_navigation_night_mode_style));
			else
				m_pMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(m_pContext, R.raw.google_map_navigation_style));
		} else {
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
				if (CWhereBusApp.localStorageGetItem("night_mode_key", 1) == 2) {
					m_bNightMode = true;
					if (m_bWithPoi)
						m_pMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(m_pContext, R.raw.google_map_night_mode_style));
					else
						m_pMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(m_pContext, R.raw.google_map_navigation_night_mode_style));
				}
				else {
					m_bNightMode = false;
					if (m_bWithPoi)
						m_pMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(m_pContext, R.raw.google_map_style));
					else
						m_pMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(m_pContext, R.raw.google_map_navigation_style));
				}
			}
			else {
				m_bNightMode = false;
				if (m_bWithPoi)
					m_pMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(m_pContext, R.raw.google_map_style));
				else
					m_pMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(m_pContext, R.raw.google_map_navigation_style));
			}
		}
	}
	public int getMapType() {
		if (isMapReady()) {
			return m_pMap.getMapType();
		}
		// Before the map is ready, this reports the normal map type.
		return GoogleMap.MAP_TYPE_NORMAL;
	}

	public void setNavigationMode(boolean bVal) {
		m_bNavigationMode = bVal;
		if (m_pPoiBtn != null) {
			// The POI toggle is hidden during navigation.
			if (m_bNavigationMode)
				m_pPoiBtn.setVisibility(View.GONE);
			else
				m_pPoiBtn.setVisibility(View.VISIBLE);
		}
	}

	public void onOrientationChanged(int orientation) {
		m_LastOrientation = orientation;
	}

	public void removePTLPolyline(Polyline polyline) {
		polyline.remove();
	}

	public class CPTLTag {
		public String PTLTYPE;
		public String PTLDIR;
		public String PTLNAME;
		public String START;
		public String FINISH;
		public String FRHR_WK;
		public String TOHR_WK;
		public String FRHR_WK_2;
		public String TOHR_WK_2;
		public String FRHR_FRI;
		public String TOHR_FRI;
		public String FRHR_FRI_2;
		public String TOHR_FRI_2;
		public String FRHR_SAT;
		public String TOHR_SAT;
		public String HOV;
	}

	private void onPTLPolylineClick(CPTLTag pPTLTag) {
		try {
			StringBuilder pInfo = new StringBuilder();

			pInfo.append("סוג: " + pPTLTag.PTLTYPE + ", כיוון: " + pPTLTag.PTLDIR + "\n");

			pInfo.append("התחלה ב: " + pPTLTag.START + "\n");
			pInfo.append("סיום ב: " + pPTLTag.FINISH + "\n");

			// A start of "00:00" counts as no restriction for that day group. The second time
			// frame is shown only when the first one is.
			if (pPTLTag.FRHR_WK != null && pPTLTag.TOHR_WK != null && pPTLTag.FRHR_WK.length() > 0 && !pPTLTag.FRHR_WK.equals("00:00")) {
				pInfo.append("ימים א-ה משעה: " + pPTLTag.FRHR_WK + " עד שעה: " + pPTLTag.TOHR_WK);
				if (pPTLTag.FRHR_WK_2 != null && pPTLTag.TOHR_WK_2 != null && pPTLTag.FRHR_WK_2.length() > 0 && !pPTLTag.FRHR_WK_2.equals("00:00"))
					pInfo.append(", משעה: " + pPTLTag.FRHR_WK_2 + " עד שעה: " + pPTLTag.TOHR_WK_2 + "\n");   // 2nd TimeFrame
				else
					pInfo.append("\n");
			}

			if (pPTLTag.FRHR_FRI != null && pPTLTag.TOHR_FRI != null && pPTLTag.FRHR_FRI.length() > 0 && !pPTLTag.FRHR_FRI.equals("00:00")) {
				pInfo.append("יום ו' משעה: " + pPTLTag.FRHR_FRI + " עד שעה: " + pPTLTag.TOHR_FRI);
				if (pPTLTag.FRHR_FRI_2 != null && pPTLTag.TOHR_FRI_2 != null && pPTLTag.FRHR_FRI_2.length() > 0 && !pPTLTag.FRHR_FRI_2.equals("00:00"))
					pInfo.append(", משעה: " + pPTLTag.FRHR_FRI_2 + " עד שעה: " + pPTLTag.TOHR_FRI_2 + "\n"); // 2nd TimeFrame
				else
					pInfo.append("\n");
			}

			// Saturday has a single time frame.
			if (pPTLTag.FRHR_SAT != null && pPTLTag.TOHR_SAT != null && pPTLTag.FRHR_SAT.length() > 0 && !pPTLTag.FRHR_SAT.equals("00:00"))
				pInfo.append("יום שבת משעה: " + pPTLTag.FRHR_SAT + " עד שעה: " + pPTLTag.TOHR_SAT + "\n");

			if (pPTLTag.HOV != null) {
				try {
					int nHOV = Integer.parseInt(pPTLTag.HOV);
					// HOV holds the total passenger count, e.g. "3" is shown as "1+2". optString
					// gives "" for a missing key, so HOV is never null here, and an empty or
					// non-numeric value adds no line.
					pInfo.append("נוסעים: 1+" + (nHOV - 1) + "\n");
				} catch (Exception e) { }
			}

			new AlertDialog.Builder(m_pContext).
				setTitle("נתצ: " + pPTLTag.PTLNAME).
				setMessage(pInfo.toString()).
				setPositiveButton("סגור", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { } }).
			show();
		} catch(Exception ignored) { }
	}

	public void addPTLPolygon(CDictionary pPTLPolygon) {
		CPTLTag pTag = new CPTLTag();
		pTag.PTLTYPE = pPTLPolygon.optString("PTLTYPE");
		pTag.PTLDIR = pPTLPolygon.optString("PTLDIR");
		pTag.PTLNAME = pPTLPolygon.optString("PTLNAME");
		pTag.START = pPTLPolygon.optString("START");
		pTag.FINISH = pPTLPolygon.optString("FINISH");
		pTag.FRHR_WK = pPTLPolygon.optString("FRHR_WK");
		pTag.TOHR_WK = pPTLPolygon.optString("TOHR_WK");
		pTag.FRHR_WK_2 = pPTLPolygon.optString("FRHR_WK_2");
		pTag.TOHR_WK_2 = pPTLPolygon.optString("TOHR_WK_2");
		pTag.FRHR_FRI = pPTLPolygon.optString("FRHR_FRI");
		pTag.TOHR_FRI = pPTLPolygon.optString("TOHR_FRI");
		pTag.FRHR_FRI_2 = pPTLPolygon.optString("FRHR_FRI_2");
		pTag.TOHR_FRI_2 = pPTLPolygon.optString("TOHR_FRI_2");
		pTag.FRHR_SAT = pPTLPolygon.optString("FRHR_SAT");
		pTag.TOHR_SAT = pPTLPolygon.optString("TOHR_SAT");
		pTag.HOV = pPTLPolygon.optString("HOV");

		PolylineOptions pPolylines = new PolylineOptions();
		Object pCoordsArr = pPTLPolygon.opt("coords");
		if (pCoordsArr instanceof JSONArray) {
			JSONArray pCoords = (JSONArray) pCoordsArr;
			for (int i = 0; i < pCoords.length(); i++) {
				try {
					JSONArray pCoords2 = pCoords.getJSONArray(i);
					// Each coordinate is a [lat, lng] pair. Malformed pairs are skipped, and the
					// line joins the remaining points.
					pPolylines.add(new LatLng(pCoords2.getDouble(0), pCoords2.getDouble(1)));
				} catch (JSONException ignored) { ignored.printStackTrace(); }
			}
		}
		// The background line is added first so the dashed line is drawn above it
		Polyline pBgPolyline = m_pMap.addPolyline(pPolylines);
		Polyline pPolyline = m_pMap.addPolyline(pPolylines);

		// Width scales with screen density, e.g. densityDpi 480 gives 2 * 480 / 100 = 9.6 pixels.
		// Both lines share the same z-index, so only the order in which they were added keeps the
		// dashed line above the black one.
		float fWidth = (2.0f * m_pContext.getResources().getDisplayMetrics().densityDpi) / 100;
		pPolyline.setWidth(fWidth);
		pPolyline.setZIndex(1900);
		pBgPolyline.setWidth(fWidth);
		pBgPolyline.setZIndex(1900);

		pPolyline.setColor(0xffffff00);
		pBgPolyline.setColor(0xff000000);
		pPolyline.setPattern(Arrays.<PatternItem>asList(new Dash(16), new Gap(8)));
		try {
			// Both polylines are stored back into the dictionary so that whoever holds it can
			// reach them later, e.g. for removePTLPolyline.
			pPTLPolygon.put("polyline", pPolyline);
			pPTLPolygon.put("bgPolyline", pBgPolyline);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Both lines carry the same tag, so a click on either one yields the same information.
		pPolyline.setTag(pTag);
		pBgPolyline.setTag(pTag);
		pPolyline.setClickable(true);
		pBgPolyline.setClickable(true);
	}

	public void showTrailOnMap(Double dLat, Double dLng, String sLatDeltas, String sLngDeltas) {
		LatLng pPoint = new LatLng(dLat, dLng);
		String[] pLatDeltas = sLatDeltas.split(";");
		String[] pLngDeltas = sLngDeltas.split(";");
		// Mismatched delta counts draw nothing. String.split drops trailing empty entries, so a
		// trailing ";" in only one string is enough to cause this.
		if (pLatDeltas.length != pLngDeltas.length)
			return;
		PolylineOptions pPolylines = new PolylineOptions();
		pPolylines.color(m_pContext.getResources().getColor(R.color.amber));
		pPolylines.add(pPoint);
		LatLngBounds.builder();
		// Each entry is an offset from the previous point, in units of 1e-8 degrees
		for (int i = 1; i < pLatDeltas.length; i++) {
			// An entry is skipped unless both its deltas are non-empty. A non-numeric delta throws
			// out of this method uncaught.
			if (pLatDeltas[i].length() != 0 && pLngDeltas[i].length() != 0) {
				// A delta of "150000" moves the point by 0.0015 degrees. Entry 0 is never read,
				// because the first point is the given dLat/dLng.
				double dLatDelta = Double.parseDouble(pLatDeltas[i]) / 1E08;
				double dLngDelta = Double.parseDouble(pLngDeltas[i]) / 1E08;
				pPoint = new LatLng(pPoint.latitude + dLatDelta, pPoint.longitude + dLngDelta);
				pPolylines.add(pPoint);
				pPolylines.zIndex(10000);
			}
		}
		m_pMap.addPolyline(pPolylines);
	}

	public void onRouteDirectionsTextLayoutChanged(RelativeLayout pRouteDirectionsTextLayout) {
		if (m_pContainer != null && m_pExpandBtn != null) {
			// This applies only to the MapFragment layout, full screen and in navigation. The map
			// height is the container height minus the line-and-direction strip.
			if (m_pMapView == null && m_bFullScreen && m_bNavigationMode) {
				try {
					ViewGroup.LayoutParams pParams = m_pMapFragment.getView().getLayoutParams();
					pParams.height = m_pContainer.getHeight();
					{
						RelativeLayout pCompMapRL = m_pContainer.findViewById(R.id.line_and_dir);
						if (pCompMapRL != null)
							pParams.height -= pCompMapRL.getHeight();
					}
					// Padding and the new height are applied only for renderers other than LATEST.
					// With LATEST, the computed height is dropped.
					if (CWhereBusApp.getGoogleMapsRenderer() != MapsInitializer.Renderer.LATEST) {
						if (pRouteDirectionsTextLayout != null && pRouteDirectionsTextLayout.getVisibility() == View.VISIBLE) {
							// The top padding equals the bottom of the directions text, so map
							// controls and centring stay clear of it.
							m_pMapFragment.getView().setPadding(0, pRouteDirectionsTextLayout.getBottom(), 0, 0);
						} else
							m_pMapFragment.getView().setPadding(0, 0, 0, 0);
						m_pMapFragment.getView().setLayoutParams(pParams);
					}
				} catch (Exception ignored) { }
			}
		}
	}

	/**
	 * The tag is returned as Object so its type stays private to this class.
	 */
	public Object createLocationMarkerTag(CEBLocation pLocation) {
		return new CLocationMarkerTag(pLocation);
	}

	public void moveToLocationMarker(CEBLocation pLocation, boolean bShowInfoWindow, boolean bResetZoom) {
		try {
			if (m_pStopsMarkers != null) {
				for (Marker pMarker : m_pStopsMarkers) {
					Object pTag = pMarker.getTag();
					// Markers without a stop tag are ignored. Only the first marker with a
					// matching GTFS ID is used.
					if (pTag == null || !(pTag instanceof CStopMarkerTag))
						continue;
					if (((CStopMarkerTag) pTag).m_pStopGTFSID.equals(pLocation.getGTFSID())) {
						CameraPosition.Builder pValue = new CameraPosition.Builder();
						pValue.target(pMarker.getPosition());
						// Zoom 12 is the reset level. Otherwise the current zoom is kept, while
						// bearing and tilt are always reset to north-up and flat.
						if (bResetZoom)
							pValue.zoom(12.0f);
						else
							pValue.zoom(m_pMap.getCameraPosition().zoom);
						pValue.bearing(0);
						pValue.tilt(0);
						CameraPosition pCP = pValue.build();
						CameraUpdate pCU = CameraUpdateFactory.newCameraPosition(pCP);
						// The info window opens only after the 500 ms animation finishes. A
						// cancelled animation shows none.
						m_pMap.animateCamera(pCU, 500, new GoogleMap.CancelableCallback() {
							public void onFinish() {
								if (bShowInfoWindow) {
									m_pMap.setInfoWindowAdapter(new CInfoWindowForRouteAdapter(m_pContext, getDefaultMapObject()));
									pMarker.showInfoWindow();
									// This shifts the camera 20 pixels up after the info window
									// opens.
									CameraUpdate pScrollCU = CameraUpdateFactory.scrollBy(0, -20);
									m_pMap.moveCamera(pScrollCU);
								}
							}
							public void onCancel() { }
						});
						break;
					}
				}
			}
		} catch (Exception ignored) { }
	}

	public void highlightBusStop(String sStopGTFSID, boolean bOn) {
		try {
			if (m_pStopsMarkers != null) {
				for (Marker pMarker : m_pStopsMarkers) {
					Object pTag = pMarker.getTag();
					if (pTag == null || !(pTag instanceof CStopMarkerTag))
						continue;
					CStopMarkerTag pStopTag = (CStopMarkerTag) pTag;
					// Only the first marker with a matching stop ID changes its icon.
					if (pStopTag.m_pStopGTFSID.equals(sStopGTFSID)) {
						pMarker.setIcon(getAllPurposeStopMapIcon(bOn));
						break;
					}
				}
			}
		} catch (Exception ignored) { }
	}

	/**
	 * The first entry of each set is the default, chosen by the app's night mode.
	 */
	private CMapObjectsAndColors getDefaultMapObject() {
		if (CWhereBusApp.isNightMode())
			return m_pNightModeMapObjects[0];
		return m_pMapObjects[0];
	}
	/**
	 * This returns the first route whose GTFS ID matches the leg's route, or null when none is
	 * loaded.
	 */
	private CMapRouteInfo findRoute(CTripPlanLeg pLeg) {
		if (m_pMapRoutes != null && m_pMapRoutes.size() > 0) {
			for (int i = 0; i < m_pMapRoutes.size(); i++)
				if (m_pMapRoutes.get(i).m_pRoute.getRouteGTFSID().equals(pLeg.getRouteGTFSID()))
					return m_pMapRoutes.get(i);
		}
		return null;
	}
	public CMapRouteInfo findRoute(String sGTFSId) {
		if (sGTFSId != null && m_pMapRoutes != null && m_pMapRoutes.size() > 0) {
			for (int i = 0; i < m_pMapRoutes.size(); i++)
				if (m_pMapRoutes.get(i).m_pRoute.getRouteGTFSID().equals(sGTFSId))
					return m_pMapRoutes.get(i);
		}
		return null;
	}
	public void removeRoute(String sGTFSId) {
		if (sGTFSId != null && m_pMapRoutes != null && m_pMapRoutes.size() > 0) {
			for (int i = 0; i < m_pMapRoutes.size(); i++) {
				if (m_pMapRoutes.get(i).m_pRoute.getRouteGTFSID().equals(sGTFSId)) {
					// The route's map objects are removed before the entry is dropped from the
					// list. Only the first match is removed.
					m_pMapRoutes.get(i).removeFromMap();
					m_pMapRoutes.remove(i);
					break;
				}
			}
		}
	}
	/**
	 * The zoom helpers do nothing when the leg's route is not on the map.
	 */
	public void zoomToOrigin(CTripPlanLeg pLeg) {
		CMapRouteInfo pRouteInfo = findRoute(pLeg);
		if (pRouteInfo != null)
			pRouteInfo.zoomToOrigin();
	}
	public void zoomToDest(CTripPlanLeg pLeg) {
		CMapRouteInfo pRouteInfo = findRoute(pLeg);
		if (pRouteInfo != null)
			pRouteInfo.zoomToDest();
	}
	public void zoomToFirstStop(CTripPlanLeg pLeg) {
		CMapRouteInfo pRouteInfo = findRoute(pLeg);
		if (pRouteInfo != null)
			pRouteInfo.zoomToFirstStop();
	}
	public void zoomToLastStop(CTripPlanLeg pLeg) {
		CMapRouteInfo pRouteInfo = findRoute(pLeg);
		if (pRouteInfo != null)
			pRouteInfo.zoomToLastStop();
	}
	public void zoomToRoute(CTripPlanLeg pLeg) {
		CMapRouteInfo pRouteInfo = findRoute(pLeg);
		if (pRouteInfo != null)
			pRouteInfo.zoomToRoute();
	}
}
