/*
 * Checks the nearby tab of the main screen. It launches MainActivity through the CStandInHost rule
 * and collects the stop-name and distance texts from the rows of the RecyclerView. It then asserts
 * that there are several stops with one distance each, that distances never decrease, and that the
 * first row shows destinations and arrival times.
 */
package il.co.ralvirex.WhereBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();

    @Test
    public void nearbyTabListsTheStopsNearTheLocationNearestFirstWithTheirRoutes() throws Exception {
        View pScreen = m_pHost.launchMainActivity().getWindow().getDecorView();
        RecyclerView pList = (RecyclerView) pScreen.findViewById(R.id.list_recyclerView);

        List<String> pStops = CStandInHost.texts(pList, R.id.station_name_main);
        List<String> pDistances = CStandInHost.texts(pList, R.id.distance_main);
        assertTrue(pStops.size() > 1);
        assertEquals(pStops.size(), pDistances.size());
        // Each distance is compared with the one before it, which proves ascending order; the
        // message prints the whole list so a failure shows where the order breaks.
        for (int i = 1; i < pDistances.size(); i++)
            assertTrue(pDistances.toString(), metres(pDistances.get(i - 1)) <= metres(pDistances.get(i)));
        // the routes that serve the nearest stop, each with its next arrival
        View pNearest = pList.getChildAt(0);
        assertFalse(CStandInHost.texts(pNearest, R.id.li_destination_city).isEmpty());
        assertFalse(CStandInHost.texts(pNearest, R.id.li_arrival_time).isEmpty());
    }

    /**
     * Keeps only digits and dots, then multiplies by 1000 when the text contains "km"; "1.2 km"
     * gives 1200 and "350 m" gives 350, while a text with no digits makes parseDouble throw.
     */
    private static double metres(String sDistance) {
        double nValue = Double.parseDouble(sDistance.replaceAll("[^0-9.]", ""));
        return sDistance.contains("km") ? nValue * 1000 : nValue;
    }
}
