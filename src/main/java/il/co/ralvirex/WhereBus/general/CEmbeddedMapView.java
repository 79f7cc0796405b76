/*
 * A Google Maps MapView that keeps touch gestures for itself inside scrolling parents. On every
 * dispatched touch event it asks the parent not to intercept, so the map can pan and zoom. Its
 * constructors only forward to MapView.
 */
package il.co.ralvirex.WhereBus.general;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapView;

public class CEmbeddedMapView extends MapView {
    public CEmbeddedMapView(@NonNull Context context) {
        super(context);
    }

    public CEmbeddedMapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CEmbeddedMapView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CEmbeddedMapView(@NonNull Context context, GoogleMapOptions options) {
        super(context, options);
    }

    /**
     * The request repeats on every event because a ViewGroup clears the disallow-intercept flag
     * when a new gesture starts with ACTION_DOWN.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Disallow the parent to intercept touch events.
        this.getParent().requestDisallowInterceptTouchEvent(true);
        // Handle MapView's touch events.
        return super.dispatchTouchEvent(ev);
    }
}
