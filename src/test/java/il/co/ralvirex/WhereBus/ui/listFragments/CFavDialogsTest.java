/*
 * Robolectric tests that drive the app's favourite editors, its bus-alert bell and its trip
 * planner through the host rule, as a user would. Each test launches the main activity, taps
 * views, waits for the dialog it expects with nextDialog, and then checks toasts, the entries kept
 * by the storage manager and the intents that were started. Taps that save or change something are
 * followed by idle(), so that the main looper runs the queued work before the results are read.
 * Every test or its helper assigns m_pActivity before anything reads it.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import static il.co.ralvirex.WhereBus.ui.fragments.CFavoritesFragmentTest.openFavoritesTab;
import static il.co.ralvirex.WhereBus.ui.fragments.CFavoritesFragmentTest.page;
import static il.co.ralvirex.WhereBus.ui.fragments.CFavoritesFragmentTest.roseGarden;
import static il.co.ralvirex.WhereBus.ui.fragments.CFavoritesFragmentTest.starRoute5TowardsNorthParkAtCentralTerminal;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CStandInHost;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.MainActivity;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.WhereBus.ui.activities.CEfobusAboutActivity;
import il.co.ralvirex.WhereBus.ui.activities.CStopInfoActivity;
import il.co.ralvirex.WhereBus.ui.fragments.CSearchFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The favourite editors (stop, route), the bus-alert editor's purchase check, and the trip planner's time picker and save dialog. */
@RunWith(RobolectricTestRunner.class)
public class CFavDialogsTest {
    /**
     * A fresh host rule for each test; it supplies launchMainActivity, and its static waitFor and
     * texts helpers poll the views and read their text.
     */
    @Rule
    public final CStandInHost m_pHost = new CStandInHost();
    /**
     * Set by each test, or by the helper it calls, to the activity that launchMainActivity
     * returned.
     */
    private MainActivity m_pActivity;

    @Test
    public void stopStarKeepsTheRoutesPickedAtTheStopAndRemovesTheStopAfterConfirmation() throws Exception {
        m_pActivity = m_pHost.launchMainActivity();
        m_pActivity.findViewById(R.id.station_name_main).performClick();
        // Robolectric only records the started intent, so the stop screen is built from that
        // intent and set up by hand.
        Intent pIntent = shadowOf(m_pActivity).getNextStartedActivity();
        CStopInfoActivity pStopScreen = Robolectric.buildActivity(CStopInfoActivity.class, pIntent).setup().get();

        pStopScreen.findViewById(R.id.favorite_stop_btn).performClick();
        // Passing null accepts any dialog that is showing, since none was open before the star was
        // tapped.
        AlertDialog pEditor = nextDialog(null);
        assertEquals("Add a favorite stop - Central Terminal", texts(pEditor).get(0));
        assertEquals(List.of("5 to North Park", "5 to South Station", "12 from Shaked to Gan Tamar"), items(pEditor.getListView()));
        // Checks the first row, "5 to North Park", which the storage check below expects as route
        // 10051 at stop 21001.
        pEditor.getListView().performItemClick(null, 0, 0);
        pEditor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the queued save, so the toast and the stored entry exist before they are asserted.
        idle();
        assertEquals("Stop added to favorites", ShadowToast.getTextOfLatestToast());
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes[] pRoutes = storage().findFavoriteStopEntry("21001").getRoutes();
        assertEquals(1, pRoutes.length);
        assertEquals("10051", pRoutes[0].getRouteGTFSID());

        // opened again it edits the stored choice, and can remove the stop
        pStopScreen.findViewById(R.id.favorite_stop_btn).performClick();
        // The first editor is passed in so that, if it is still the latest dialog, the wait does
        // not return it and waits for the new one.
        pEditor = nextDialog(pEditor);
        assertEquals("Update a favorite stop - Central Terminal", texts(pEditor).get(0));
        assertTrue(pEditor.getListView().isItemChecked(0));
        assertFalse(pEditor.getListView().isItemChecked(2));
        // The neutral button removes the stop; it asks for confirmation first and deletes nothing
        // yet.
        pEditor.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AlertDialog pConfirm = nextDialog(pEditor);
        assertEquals("Remove the stop from favorites?", texts(pConfirm).get(0));
        pConfirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(storage().findFavoriteStopEntry("21001"));
    }

    @Test
    public void routeStarInTheFavouritesListEditsTheStopsKeptForTheRoute() throws Exception {
        RecyclerView pList = openRouteEditorFromFavourites();
        AlertDialog pEditor = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update a favorite route - 5", texts(pEditor).get(0));
        ListView pStops = pEditor.getListView();
        // Route 5 has seven stops, numbered from 1; index 2 is stop 3, Central Terminal, which is
        // checked because the route was starred there.
        assertEquals(7, pStops.getAdapter().getCount());
        assertEquals("3. Central Terminal <21001>", pStops.getAdapter().getItem(2));
        assertTrue(pStops.isItemChecked(2));
        // Checks index 3 as well, so two stops are saved; the second stored one is 21002.
        pStops.performItemClick(null, 3, 0);
        pEditor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals("Favorite route updated", ShadowToast.getTextOfLatestToast());
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops[] pStored = storage().findFavoriteRouteEntry("10051").getStops();
        assertEquals(2, pStored.length);
        assertEquals("21002", pStored[1].getGTFSStopID());
        // the list now shows the route at both stops
        assertTrue(CStandInHost.waitFor(() -> CStandInHost.texts(pList, R.id.station_name).size() == 2));
        assertTrue(CStandInHost.texts(pList, R.id.station_name).get(1).startsWith("Olive Square"));
    }

    @Test
    public void routeEditorWithNoStopAndNoNearestStopWarnsAndKeepsTheFavourite() throws Exception {
        openRouteEditorFromFavourites();
        AlertDialog pEditor = (AlertDialog) ShadowDialog.getLatestDialog();
        // Unchecks index 2, the only checked stop, which leaves no stop picked.
        pEditor.getListView().performItemClick(null, 2, 0);
        pEditor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Saving with nothing picked opens a warning instead, and the stored stop 21001 stays
        // unchanged.
        AlertDialog pWarning = nextDialog(pEditor);
        assertEquals("Pick at least one item", texts(pWarning).get(0));
        assertEquals("21001", storage().findFavoriteRouteEntry("10051").getStops()[0].getGTFSStopID());
    }

    @Test
    public void unpaidUserTappingTheBusAlertBellGetsTheAdFreePageNotTheEditor() throws Exception {
        // the home screen fetches the server's settings, which name its ad-free page
        m_pActivity = m_pHost.launchMainActivity();
        View pBell = m_pActivity.findViewById(R.id.bus_alert_icons_layout);
        // The bell shows only after the home screen has loaded the server's settings, so the test
        // waits for it.
        assertTrue(CStandInHost.waitFor(pBell::isShown));
        assertTrue(m_pActivity.findViewById(R.id.bus_alert_icon_inactive).isShown());
        pBell.performClick();
        idle();

        Intent pIntent = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(CEfobusAboutActivity.class.getName(), pIntent.getComponent().getClassName());
        assertEquals(CWhereBusApp.localStorageGetItem("AdFreePageURL"), pIntent.getStringExtra("webViewURL"));
        // The ad-free page comes from the local stub server, so its address is the loopback one.
        assertTrue(pIntent.getStringExtra("webViewURL").startsWith("http://127.0.0.1:"));
        // Neither the alert editor fragment nor any dialog may appear for a user who has not paid.
        assertNull(m_pActivity.getSupportFragmentManager().findFragmentByTag("busAlertEdit"));
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void timePickerSetsTheDepartureDayAndTime() throws Exception {
        View pPlanner = openTripPlanner();
        ((Spinner) pPlanner.findViewById(R.id.date_time_spinner)).setSelection(1);
        android.app.AlertDialog pPicker = nextDialog(null);
        assertEquals("Select the departure time", CStandInHost.texts(pPicker.getWindow().getDecorView(), R.id.dialog_title).get(0));
        NumberPicker pDay = pPicker.findViewById(R.id.date_picker);
        TimePicker pTime = pPicker.findViewById(R.id.time_picker);
        // The day picker offers seven days; index 0 is today and 1 is tomorrow.
        assertEquals(7, pDay.getDisplayedValues().length);
        assertArrayEquals(new String[] {"Today", "Tomorrow"}, new String[] {pDay.getDisplayedValues()[0], pDay.getDisplayedValues()[1]});
        assertEquals(0, pDay.getValue());
        // The picker starts at the current hour of the device clock.
        assertEquals(Calendar.getInstance().get(Calendar.HOUR_OF_DAY), (int) pTime.getHour());

        // Day 1, 04:00 gives the spinner text "Leave tomorrow at 04:00".
        pickDeparture(pPicker, 1, 4, 0);
        assertEquals("Leave tomorrow at 04:00", ((Spinner) pPlanner.findViewById(R.id.date_time_spinner)).getSelectedItem());
    }

    @Test
    public void plannedTripIsSavedAsAFavouriteAndAddedToTheCalendar() throws Exception {
        View pPlanner = openTripPlanner();
        ((Spinner) pPlanner.findViewById(R.id.date_time_spinner)).setSelection(1);
        android.app.AlertDialog pPicker = nextDialog(null);
        pickDeparture(pPicker, 1, 4, 0);
        pPlanner.findViewById(R.id.send_query_btn).performClick();
        assertTrue(CStandInHost.waitFor(() -> ((ViewGroup) pPlanner.findViewById(R.id.results_recyclerview)).getChildCount() > 0));
        // Registers an activity that handles calendar inserts before the save dialog opens; the
        // dialog is then checked to show the calendar option.
        Intent pCalendarInsert = new Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI);
        ResolveInfo pCalendarApp = new ResolveInfo();
        pCalendarApp.activityInfo = new ActivityInfo();
        pCalendarApp.activityInfo.packageName = "com.example.calendar";
        pCalendarApp.activityInfo.name = "EditEvent";
        shadowOf(m_pActivity.getPackageManager()).addResolveInfoForIntent(pCalendarInsert, pCalendarApp);

        pPlanner.findViewById(R.id.save_as_fav_btn).performClick();
        android.app.AlertDialog pSave = nextDialog(pPicker);
        List<String> pTexts = CStandInHost.texts(pSave.getWindow().getDecorView(), 0);
        assertTrue(pTexts.toString(), pTexts.containsAll(List.of("Save the trip", "From: Current location (GPS)", "To: Rose Garden, Shaked")));
        assertTrue(pSave.findViewById(R.id.save_trip_plan_to_calendar).isShown());
        // Save stays disabled until a title is typed.
        assertFalse(pSave.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        ((EditText) pSave.findViewById(R.id.save_favorite_dialog_edittext)).setText("  Early roses ");
        pSave.findViewById(R.id.save_trip_plan_to_calendar).performClick();
        pSave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        CTrailcorderFIX.C_class_NativeTripPlanParams pSaved = null;
        // Keeps the last entry that is in use and marked as a favourite; if there is none, pSaved
        // stays null and the assertion after the loop fails.
        for (CTrailcorderFIX.C_class_NativeTripPlanParams pEntry : storage().getFavoriteTripPlansParamsEntries())
            if (pEntry != null && !pEntry.getFreeEntry() && Boolean.TRUE.equals(pEntry.getIsFavorite()))
                pSaved = pEntry;
        assertEquals("Early roses", pSaved.getTripPlanTitle());
        Intent pEvent = shadowOf(m_pActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, pEvent.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, pEvent.getData());
        assertEquals("Early roses", pEvent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Rose Garden, Shaked", pEvent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // the event spans one of the trips planned for tomorrow from 04:00
        Calendar pFrom = Calendar.getInstance();
        // Only the day, hour and minute are changed, so pFrom keeps the current seconds and
        // milliseconds. For example, at 10:15:42 today it becomes 04:00:42 tomorrow.
        pFrom.add(Calendar.DAY_OF_YEAR, 1);
        pFrom.set(Calendar.HOUR_OF_DAY, 4);
        pFrom.set(Calendar.MINUTE, 0);
        long nBegin = pEvent.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        // The window starts one minute before pFrom, which covers the kept seconds, and ends 20
        // hours later. A trip at 04:00:00 tomorrow lies 42 s before the pFrom of the example
        // above, and still passes.
        assertTrue(nBegin >= pFrom.getTimeInMillis() - 60000 && nBegin < pFrom.getTimeInMillis() + 20 * 3600000L);
        assertTrue(pEvent.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) > nBegin);
    }

    /** Stars route 5 at Central Terminal, opens the Favorites tab and taps the route's star there; returns the list once the editor shows. */
    private RecyclerView openRouteEditorFromFavourites() throws Exception {
        m_pActivity = m_pHost.launchMainActivity();
        // Stars the route through the shared helper, so the Favorites tab has a route row to tap.
        starRoute5TowardsNorthParkAtCentralTerminal(m_pActivity);
        View pRoutes = openFavoritesTab(m_pActivity).findViewById(R.id.fav_routes_fragment_frame);
        assertTrue(CStandInHost.waitForList(pRoutes, R.id.list_recyclerView));
        pRoutes.findViewById(R.id.li_route_fav_icon).performClick();
        // the editor opens once the server has sent the route's stops
        nextDialog(null);
        return pRoutes.findViewById(R.id.list_recyclerView);
    }

    /** The Search tab's trip planner with the device's location as origin and the Rose Garden as destination, as the location search returns them. */
    private View openTripPlanner() throws Exception {
        m_pActivity = m_pHost.launchMainActivity();
        ((TabLayout) m_pActivity.findViewById(R.id.main_tabs)).getTabAt(2).view.performClick();
        idle();
        View pSearch = page(m_pActivity, CSearchFragment.class);
        pSearch.findViewById(R.id.plan_a_trip_btn).performClick();
        idle();
        View pPlanner = pSearch.findViewById(R.id.trip_plans_search_fragment_frame);
        ShadowActivity pShadow = shadowOf(m_pActivity);
        pPlanner.findViewById(R.id.search_origin).performClick();
        // Answers the origin search with the GPS flag; the save dialog later shows it as "Current
        // location (GPS)".
        pShadow.receiveResult(pShadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("isGPSLocation", true));
        pPlanner.findViewById(R.id.search_destination).performClick();
        // Answers the destination search with the Rose Garden serialised as a string under the
        // CEBLocation class name.
        pShadow.receiveResult(pShadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(CEBLocation.class.getName(), roseGarden().toString()));
        idle();
        return pPlanner;
    }

    /**
     * Sets the day index and the time on the picker, then confirms; the idle lets the spinner show
     * the new text.
     */
    private static void pickDeparture(android.app.AlertDialog pPicker, int nDaysAhead, int nHour, int nMinute) {
        ((NumberPicker) pPicker.findViewById(R.id.date_picker)).setValue(nDaysAhead);
        ((TimePicker) pPicker.findViewById(R.id.time_picker)).setHour(nHour);
        ((TimePicker) pPicker.findViewById(R.id.time_picker)).setMinute(nMinute);
        pPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the confirm, so callers can read the spinner text straight away.
        idle();
    }

    /** Waits for a dialog other than pPrevious to be shown. */
    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T nextDialog(Dialog pPrevious) throws InterruptedException {
        // Waits for a dialog that differs from pPrevious and is showing, because the latest dialog
        // can still be the one already handled.
        assertTrue(CStandInHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != pPrevious
                && ShadowDialog.getLatestDialog().isShowing()));
        // The cast is not checked; a caller that expects the wrong dialog type gets a
        // ClassCastException at its assignment.
        return (T) ShadowDialog.getLatestDialog();
    }

    private static List<String> texts(Dialog pDialog) {
        // Reads the dialog's whole window; the tests take entry 0 as the dialog's title or
        // message.
        return CStandInHost.texts(pDialog.getWindow().getDecorView(), 0);
    }

    private static List<String> items(ListView pList) {
        List<String> pItems = new ArrayList<>();
        for (int i = 0; i < pList.getAdapter().getCount(); i++)
            pItems.add(String.valueOf(pList.getAdapter().getItem(i)));
        return pItems;
    }

    private static EBStorageManager storage() {
        // Uses the application context, so the tests read the same storage manager that the
        // screens write to.
        return EBStorageManager.getInstance(CWhereBusApp.getContext());
    }

    private static void idle() {
        // Runs only the tasks that are already due on the main looper; it does not advance the
        // clock.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
