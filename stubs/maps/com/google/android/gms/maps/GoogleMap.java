// Stand-in for the Google Maps SDK (com.google.android.gms.maps): keeps the markers, polylines, circles, camera and listeners that the code sets, and calls the listeners on clicks.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.RectF;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PointOfInterest;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;
    static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;

    private final MapView m_pView;
    private final Handler m_pHandler = new Handler(Looper.getMainLooper());
    private final List<Object> m_pObjects = new ArrayList<>();
    private final UiSettings m_pUiSettings = new UiSettings();
    private final int[] m_pPadding = new int[4];
    private CameraPosition m_pCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int m_MapType = MAP_TYPE_NORMAL;
    private MapStyleOptions m_pStyle;
    private CancelableCallback m_pPendingCallback;
    private boolean m_bIdlePending;
    private Marker m_pInfoWindowMarker;
    View m_pInfoWindowView;
    RectF m_pInfoWindowRect;
    private InfoWindowAdapter m_pInfoWindowAdapter;
    private OnMarkerClickListener m_pMarkerClickListener;
    private OnMapClickListener m_pMapClickListener;
    private OnMapLongClickListener m_pMapLongClickListener;
    private OnPoiClickListener m_pPoiClickListener;
    private OnPolylineClickListener m_pPolylineClickListener;
    private OnInfoWindowClickListener m_pInfoWindowClickListener;
    private OnCameraIdleListener m_pCameraIdleListener;
    private OnCameraMoveStartedListener m_pCameraMoveStartedListener;
    private OnMyLocationButtonClickListener m_pMyLocationButtonClickListener;
    private OnMyLocationClickListener m_pMyLocationClickListener;

    GoogleMap(MapView view) { m_pView = view; }

    public Marker addMarker(MarkerOptions options) { return added(new Marker(options, m_pObjects, this::changed, this::onInfoWindow)); }
    public Polyline addPolyline(PolylineOptions options) { return added(new Polyline(options, m_pObjects, this::changed)); }
    public Circle addCircle(CircleOptions options) { return added(new Circle(options, this::changed)); }

    private <T> T added(T object) { m_pObjects.add(object); changed(); return object; }
    private void changed() { m_pView.invalidate(); }

    public CameraPosition getCameraPosition() { return m_pCamera; }
    public Projection getProjection() { return new Projection(m_pCamera, m_pView.getWidth(), m_pView.getHeight(), m_pPadding, getTileSize()); }
    public UiSettings getUiSettings() { return m_pUiSettings; }
    public int getMapType() { return m_MapType; }
    public void setMapType(int type) { m_MapType = type; changed(); }
    public void setPadding(int left, int top, int right, int bottom) { m_pPadding[0] = left; m_pPadding[1] = top; m_pPadding[2] = right; m_pPadding[3] = bottom; changed(); }
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { m_pInfoWindowAdapter = adapter; }

    /** False, as in the SDK, when the style is not a JSON array. */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            if (style != null) new JSONArray(style.toString());
            m_pStyle = style;
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    float getTileSize() { return 256f * m_pView.getResources().getDisplayMetrics().density; }
    int[] getViewSize() { return new int[] { m_pView.getWidth() - m_pPadding[0] - m_pPadding[2], m_pView.getHeight() - m_pPadding[1] - m_pPadding[3] }; }

    public void moveCamera(CameraUpdate update) { setCamera(update.m_pApply.apply(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, null); }
    public void animateCamera(CameraUpdate update) { animateCamera(update, 0, null); }

    /** The camera jumps to its end position at once; the callback's onFinish and the idle listener run later on the main looper. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        setCamera(update.m_pApply.apply(this), OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION, callback);
    }

    /** reason 0: a gesture goes on (no start event); gestures post the idle event when the finger lifts. */
    void setCamera(CameraPosition camera, int reason, CancelableCallback callback) {
        CancelableCallback cancelled = m_pPendingCallback;
        m_pPendingCallback = callback;
        if (cancelled != null) cancelled.onCancel();
        if (reason != 0 && m_pCameraMoveStartedListener != null) m_pCameraMoveStartedListener.onCameraMoveStarted(reason);
        float bearing = (camera.bearing % 360 + 360) % 360;
        m_pCamera = new CameraPosition(camera.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom)), Math.max(0f, Math.min(90f, camera.tilt)), bearing);
        changed();
        if (callback != null) {
            m_pHandler.post(() -> {
                if (m_pPendingCallback != callback) return;
                m_pPendingCallback = null;
                callback.onFinish();
            });
        }
        if (reason == OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) postIdle();
    }

    void postIdle() {
        if (m_bIdlePending) return;
        m_bIdlePending = true;
        m_pHandler.post(() -> {
            m_bIdlePending = false;
            if (m_pCameraIdleListener != null) m_pCameraIdleListener.onCameraIdle();
        });
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) { m_pMarkerClickListener = listener; }
    public void setOnMapClickListener(OnMapClickListener listener) { m_pMapClickListener = listener; }
    public void setOnMapLongClickListener(OnMapLongClickListener listener) { m_pMapLongClickListener = listener; }
    public void setOnPoiClickListener(OnPoiClickListener listener) { m_pPoiClickListener = listener; }
    public void setOnPolylineClickListener(OnPolylineClickListener listener) { m_pPolylineClickListener = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { m_pInfoWindowClickListener = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { m_pCameraIdleListener = listener; }
    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) { m_pCameraMoveStartedListener = listener; }
    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) { m_pMyLocationButtonClickListener = listener; }
    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) { m_pMyLocationClickListener = listener; }

    private void onInfoWindow(Marker marker) {
        if (marker.isInfoWindowShown()) {
            if (m_pInfoWindowMarker != null && m_pInfoWindowMarker != marker) m_pInfoWindowMarker.hideInfoWindow();
            View view = buildInfoWindow(marker);
            if (view == null) { marker.hideInfoWindow(); return; }
            m_pInfoWindowMarker = marker;
            m_pInfoWindowView = view;
        } else if (marker == m_pInfoWindowMarker) {
            m_pInfoWindowMarker = null;
            m_pInfoWindowView = null;
            m_pInfoWindowRect = null;
        }
        changed();
    }

    /** As the SDK: the adapter's window, else its contents in a default frame, else title and snippet; none without adapter and title. */
    private View buildInfoWindow(Marker marker) {
        View window = m_pInfoWindowAdapter != null ? m_pInfoWindowAdapter.getInfoWindow(marker) : null;
        if (window != null) return window;
        View contents = m_pInfoWindowAdapter != null ? m_pInfoWindowAdapter.getInfoContents(marker) : null;
        Context context = m_pView.getContext();
        if (contents == null) {
            if (marker.getTitle() == null) return null;
            TextView text = new TextView(context);
            text.setTextColor(Color.BLACK);
            text.setText(marker.getSnippet() != null ? marker.getTitle() + "\n" + marker.getSnippet() : marker.getTitle());
            contents = text;
        }
        FrameLayout frame = new FrameLayout(context);
        int pad = Math.round(8 * context.getResources().getDisplayMetrics().density);
        frame.setPadding(pad, pad, pad, pad);
        frame.setBackgroundColor(Color.WHITE);
        frame.addView(contents);
        return frame;
    }

    Marker getInfoWindowMarker() { return m_pInfoWindowMarker; }

    /** Stand-in only: the markers on the map, in the order they were added. */
    public List<Marker> getMarkers() { return objects(Marker.class); }
    /** Stand-in only: the polylines on the map, in the order they were added. */
    public List<Polyline> getPolylines() { return objects(Polyline.class); }
    /** Stand-in only: the circles on the map, in the order they were added. */
    public List<Circle> getCircles() { return objects(Circle.class); }

    private <T> List<T> objects(Class<T> type) {
        List<T> list = new ArrayList<>();
        for (Object o : m_pObjects) if (type.isInstance(o)) list.add(type.cast(o));
        return Collections.unmodifiableList(list);
    }

    /**
     * Stand-in only: a tap on a marker, as the SDK handles it. The click listener runs first; when
     * there is none or it returns false, the info window opens and the camera centres on the marker.
     */
    public void clickMarker(Marker marker) {
        if (m_pMarkerClickListener != null && m_pMarkerClickListener.onMarkerClick(marker)) return;
        marker.showInfoWindow();
        LatLng position = marker.getPosition();
        animateCamera(new CameraUpdate(map -> new CameraPosition(position, m_pCamera.zoom, m_pCamera.tilt, m_pCamera.bearing)));
    }

    /** Stand-in only: a tap on the open info window of marker. */
    public void clickInfoWindow(Marker marker) { if (m_pInfoWindowClickListener != null) m_pInfoWindowClickListener.onInfoWindowClick(marker); }
    /** Stand-in only: a tap on a polyline (the SDK reports only clickable ones). */
    public void clickPolyline(Polyline polyline) { if (polyline.isClickable() && m_pPolylineClickListener != null) m_pPolylineClickListener.onPolylineClick(polyline); }
    /** Stand-in only: a tap on the map where no marker, polyline or info window is; closes the info window. */
    public void clickMap(LatLng point) {
        if (m_pInfoWindowMarker != null) m_pInfoWindowMarker.hideInfoWindow();
        if (m_pMapClickListener != null) m_pMapClickListener.onMapClick(point);
    }
    /** Stand-in only: a long press on the map. */
    public void longClickMap(LatLng point) { if (m_pMapLongClickListener != null) m_pMapLongClickListener.onMapLongClick(point); }
    /** Stand-in only: a tap on a point of interest. */
    public void clickPoi(PointOfInterest poi) { if (m_pPoiClickListener != null) m_pPoiClickListener.onPoiClick(poi); }

    /** Stand-in only: a tap at a view pixel, hit-tested against the info window, the markers (top z-index first) and the clickable polylines. */
    public void clickAt(float x, float y) {
        if (m_pInfoWindowRect != null && m_pInfoWindowRect.contains(x, y)) { clickInfoWindow(m_pInfoWindowMarker); return; }
        Marker marker = m_pView.markerAt(x, y);
        if (marker != null) { clickMarker(marker); return; }
        Polyline polyline = m_pView.polylineAt(x, y);
        if (polyline != null) { clickPolyline(polyline); return; }
        clickMap(getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y))));
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);
        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
        void onCancel();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraIdleListener { void onCameraIdle(); }
    public interface OnMapClickListener { void onMapClick(LatLng point); }
    public interface OnMapLongClickListener { void onMapLongClick(LatLng point); }
    public interface OnMarkerClickListener { boolean onMarkerClick(Marker marker); }
    public interface OnInfoWindowClickListener { void onInfoWindowClick(Marker marker); }
    public interface OnPoiClickListener { void onPoiClick(PointOfInterest poi); }
    public interface OnPolylineClickListener { void onPolylineClick(Polyline polyline); }
    public interface OnMyLocationButtonClickListener { boolean onMyLocationButtonClick(); }
    public interface OnMyLocationClickListener { void onMyLocationClick(Location location); }
}
