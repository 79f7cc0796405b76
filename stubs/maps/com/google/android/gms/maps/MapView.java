// Stand-in for the Google Maps SDK (com.google.android.gms.maps): a view holding one stand-in GoogleMap; it draws a plain background, circles, polylines, markers (icon, dot, title) and the open info window, and turns taps, long presses and drags into map clicks and camera moves.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class MapView extends FrameLayout {
    private final GoogleMap m_pMap = new GoogleMap(this);
    private final Paint m_pPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector m_pGestures;
    private boolean m_bDragging;

    public MapView(Context context) { this(context, null, 0); }
    public MapView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    /**
     * The options are ignored here, unlike the Maps SDK, which applies them to the new map.
     */
    public MapView(Context context, GoogleMapOptions options) { this(context, null, 0); }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        // Only taps, long presses and one-finger drags become map actions. The Maps SDK also zooms
        // on pinch and double tap, and rotates and tilts on two-finger gestures; this stub does
        // none of these.
        m_pGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent e) { return true; }
            @Override public boolean onSingleTapUp(MotionEvent e) { m_pMap.clickAt(e.getX(), e.getY()); return true; }
            @Override public void onLongPress(MotionEvent e) { m_pMap.longClickMap(m_pMap.getProjection().fromScreenLocation(new Point(Math.round(e.getX()), Math.round(e.getY())))); }

            @Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                CameraPosition camera = m_pMap.getCameraPosition();
                Point center = m_pMap.getProjection().toScreenLocation(camera.target);
                LatLng target = m_pMap.getProjection().fromScreenLocation(new Point(Math.round(center.x + dx), Math.round(center.y + dy)));
                m_pMap.setCamera(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing), m_bDragging ? 0 : GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE, null);
                m_bDragging = true;
                return true;
            }
        });
    }

    /** The map is handed over on the main looper, as with the SDK, whatever the lifecycle calls so far. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onMapReady(m_pMap);
            m_pMap.postIdle();
        });
    }

    /**
     * These lifecycle calls do nothing in this stub, so the map shows without them. In the Maps
     * SDK, a MapView must be forwarded them before it shows a map.
     */
    public void onCreate(Bundle savedInstanceState) {}
    public void onStart() {}
    public void onResume() {}
    public void onPause() {}
    public void onStop() {}
    public void onDestroy() {}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = m_pGestures.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_UP && m_bDragging) {
            m_bDragging = false;
            m_pMap.postIdle();
        }
        return handled || super.onTouchEvent(event);
    }

    Marker markerAt(float x, float y) {
        Projection projection = m_pMap.getProjection();
        float slop = 16 * getResources().getDisplayMetrics().density;
        List<Marker> markers = new ArrayList<>(m_pMap.getMarkers());
        markers.sort(Comparator.comparingDouble(Marker::getZIndex).reversed());
        for (Marker marker : markers) {
            if (!marker.isVisible()) continue;
            Point at = projection.toScreenLocation(marker.getPosition());
            RectF box = marker.drawIcon(null, at);
            if (box != null ? box.contains(x, y) : Math.hypot(x - at.x, y - at.y) <= slop) return marker;
        }
        return null;
    }

    Polyline polylineAt(float x, float y) {
        Projection projection = m_pMap.getProjection();
        float slop = 12 * getResources().getDisplayMetrics().density;
        List<Polyline> polylines = new ArrayList<>(m_pMap.getPolylines());
        polylines.sort(Comparator.comparingDouble(Polyline::getZIndex).reversed());
        for (Polyline polyline : polylines) {
            if (!polyline.isClickable()) continue;
            double[] prev = null;
            for (LatLng point : polyline.getPoints()) {
                double[] p = projection.toScreen(point);
                if (prev != null && distanceToSegment(x, y, prev, p) <= Math.max(slop, polyline.getWidth() / 2)) return polyline;
                prev = p;
            }
        }
        return null;
    }

    private static double distanceToSegment(double x, double y, double[] a, double[] b) {
        double dx = b[0] - a[0], dy = b[1] - a[1], len = dx * dx + dy * dy;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((x - a[0]) * dx + (y - a[1]) * dy) / len));
        return Math.hypot(x - (a[0] + t * dx), y - (a[1] + t * dy));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        boolean hybrid = m_pMap.getMapType() == GoogleMap.MAP_TYPE_HYBRID;
        // Only a flat colour is drawn, with no tiles, so every map type other than hybrid looks
        // the same.
        canvas.drawColor(hybrid ? 0xff40503c : 0xffeeebe4);
        Projection projection = m_pMap.getProjection();
        float density = getResources().getDisplayMetrics().density;
        m_pPaint.setStyle(Paint.Style.STROKE);
        m_pPaint.setStrokeCap(Paint.Cap.ROUND);
        m_pPaint.setStrokeJoin(Paint.Join.ROUND);
        for (Circle circle : m_pMap.getCircles()) {
            double[] c = projection.toScreen(circle.getCenter());
            double metresPerPixel = 2 * Math.PI * 6378137 * Math.cos(Math.toRadians(circle.getCenter().latitude)) / projection.worldSize();
            m_pPaint.setColor(circle.getStrokeColor());
            m_pPaint.setStrokeWidth(circle.getStrokeWidth());
            m_pPaint.setPathEffect(null);
            canvas.drawCircle((float) c[0], (float) c[1], (float) (circle.getRadius() / metresPerPixel), m_pPaint);
        }
        List<Polyline> polylines = new ArrayList<>(m_pMap.getPolylines());
        polylines.sort(Comparator.comparingDouble(Polyline::getZIndex));
        for (Polyline polyline : polylines) {
            Path path = new Path();
            for (LatLng point : polyline.getPoints()) {
                double[] p = projection.toScreen(point);
                if (path.isEmpty()) path.moveTo((float) p[0], (float) p[1]); else path.lineTo((float) p[0], (float) p[1]);
            }
            m_pPaint.setColor(polyline.getColor());
            m_pPaint.setStrokeWidth(polyline.getWidth());
            m_pPaint.setPathEffect(polyline.getPattern() == null ? null : new DashPathEffect(intervals(polyline.getPattern(), polyline.getWidth()), 0));
            canvas.drawPath(path, m_pPaint);
        }
        m_pPaint.setPathEffect(null);
        m_pPaint.setStyle(Paint.Style.FILL);
        m_pPaint.setTextSize(12 * density);
        List<Marker> markers = new ArrayList<>(m_pMap.getMarkers());
        markers.sort(Comparator.comparingDouble(Marker::getZIndex));
        Marker infoMarker = m_pMap.getInfoWindowMarker();
        float infoTop = 0;
        for (Marker marker : markers) {
            if (!marker.isVisible()) continue;
            Point at = projection.toScreenLocation(marker.getPosition());
            RectF box = marker.drawIcon(canvas, at);
            // Every visible marker also gets a red dot and its title drawn as a label. The Maps
            // SDK draws neither and shows the title only in the info window.
            m_pPaint.setColor(0xffd03030);
            canvas.drawCircle(at.x, at.y, 3 * density, m_pPaint);
            if (marker.getTitle() != null) {
                m_pPaint.setColor(hybrid ? Color.WHITE : 0xff202020);
                canvas.drawText(marker.getTitle(), (box != null ? box.right : at.x) + 4 * density, at.y + 4 * density, m_pPaint);
            }
            if (marker == infoMarker) infoTop = box != null ? box.top : at.y - 4 * density;
        }
        m_pMap.m_pInfoWindowRect = null;
        if (infoMarker != null && m_pMap.m_pInfoWindowView != null && infoMarker.isVisible()) {
            android.view.View window = m_pMap.m_pInfoWindowView;
            window.measure(MeasureSpec.makeMeasureSpec(getWidth() > 0 ? getWidth() : 4096, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            Point at = projection.toScreenLocation(infoMarker.getPosition());
            RectF rect = new RectF(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            rect.offset(at.x - rect.width() / 2, infoTop - rect.height());
            canvas.save();
            canvas.translate(rect.left, rect.top);
            window.draw(canvas);
            canvas.restore();
            m_pMap.m_pInfoWindowRect = rect;
        }
    }

    /** On/off lengths for a DashPathEffect; a Dot is as long as the stroke is wide. */
    private static float[] intervals(List<PatternItem> pattern, float width) {
        List<Float> lengths = new ArrayList<>();
        for (PatternItem item : pattern) {
            boolean on = !(item instanceof Gap);
            float length = item instanceof Dash ? ((Dash) item).length : item instanceof Gap ? ((Gap) item).length : Math.max(1f, width);
            if (lengths.isEmpty() && !on) lengths.add(0f);
            if (lengths.size() % 2 == (on ? 1 : 0)) lengths.set(lengths.size() - 1, lengths.get(lengths.size() - 1) + length);
            else lengths.add(length);
        }
        if (lengths.size() % 2 == 1) lengths.add(0f);
        float[] out = new float[Math.max(2, lengths.size())];
        for (int i = 0; i < lengths.size(); i++) out[i] = lengths.get(i);
        if (lengths.isEmpty()) out[0] = 1;
        return out;
    }
}
