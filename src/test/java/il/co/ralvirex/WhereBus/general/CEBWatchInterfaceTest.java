/*
 * Opens the nearby-stops map at a manual location and pumps the main looper until the map
 * handler's map holds markers, then checks that the watch button is gone. It taps the "North Park"
 * marker and its info window, builds the stop screen from the intent the map started, and checks
 * that screen's name and hidden watch button.
 */
package il.co.ralvirex.WhereBus.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.ui.activities.CNearbyStopsMapActivity;
import il.co.ralvirex.WhereBus.ui.activities.CStopInfoActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The watch is a device. Without one, the screens that can show themselves on a watch offer no watch button and work as usual. */
@RunWith(RobolectricTestRunner.class)
public class CEBWatchInterfaceTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();

    /**
     * Twenty rounds of a 25 ms sleep and a looper drain, about half a second, let results posted
     * from other threads run on the main thread before the assertions.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void withoutAWatchTheStopsMapAndTheStopScreenShowNoWatchButton() throws Exception {
        Intent near = new Intent().putExtra("currentLocationMarkerLatitude", 32.09).putExtra("currentLocationMarkerLongitude", 34.783)
                .putExtra("currentLocationMarkerIsManual", true);
        CNearbyStopsMapActivity map = Robolectric.buildActivity(CNearbyStopsMapActivity.class, near).setup().get();
        CGoogleMapHandler handler = ReflectionHelpers.getField(map, "m_pMapHandler");
        // Polls up to 200 times, 25 ms apart (about 5 s), and stops as soon as the handler has a
        // map with at least one marker.
        for (int i = 0; i < 200 && (handler.m_pMap == null || handler.m_pMap.getMarkers().isEmpty()); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        idle();
        assertEquals(View.GONE, map.findViewById(R.id.show_on_watch_btn).getVisibility());

        Marker stop = null;
        for (Marker marker : handler.m_pMap.getMarkers())
            if ("North Park".equals(marker.getTitle()))
                stop = marker;
        handler.m_pMap.clickMarker(stop);
        handler.m_pMap.clickInfoWindow(stop);
        // Robolectric only records started activities, so the stop screen is built by hand from
        // the intent the map started.
        CStopInfoActivity stopScreen = Robolectric.buildActivity(CStopInfoActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        idle();
        assertEquals("North Park", ((TextView) stopScreen.findViewById(R.id.stop_name)).getText().toString());
        // For the stop screen the button only needs to be not VISIBLE, so either GONE or INVISIBLE
        // passes, while the map's button must be exactly GONE.
        assertNotEquals(View.VISIBLE, stopScreen.findViewById(R.id.stop_show_on_watch_btn).getVisibility());
    }
}
