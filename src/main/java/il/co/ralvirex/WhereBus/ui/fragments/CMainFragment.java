/*
 * Hosts a three-page home screen (nearby stops, favorites, search) in a ViewPager2 with tabs from
 * a TabLayoutMediator. It passes the host activity's callbacks to the page that should handle
 * them, switching to that tab first. Every tab change goes through setHomeScreenTab, a tab tap or
 * a page selection, and each one updates both m_LastTabUsed and the index saved in
 * EBStorageManager, so the chosen tab survives a rebuild of the pager. initializeViewPager must
 * run after the view exists: it builds the pages and restores the saved tab, and only then marks
 * the pager ready. Trip-plan requests that arrive earlier are queued for the search page, and two
 * back presses within three seconds finish the activity.
 */
package il.co.ralvirex.WhereBus.ui.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.MainActivity;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.WhereBus.ui.activities.CNearByBusesActivity;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavStopsListFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavTripPlansListFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CNearbyStopsListFragment;
import il.co.ralvirex.location.CLLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CMainFragment extends CEBBaseFragment {
    // region members
    private static final String TAG = "CMainFragment";
    /**
     * The page references are reassigned by CPagerAdapter.createFragment each time it builds a
     * page, so they point at the latest instances and stay null until the pager has created them.
     */
    private CSearchFragment m_pSearchFragment;
    private CFavoritesFragment m_pFavoritesFragment;
    private CNearbyStopsListFragment m_pNearbyStopsListFragment;
    private ViewPager2 m_pViewPager;
    /**
     * Index of the visible tab, 0 to 2, or -1 right after the view is built or the configuration
     * changes; -1 makes the next setHomeScreenTab skip both the stored-value read and the same-tab
     * early return.
     */
    private int  m_LastTabUsed;
    /**
     * Set by the first back press and never cleared; the three-second check on
     * m_pLastExitBtnClickTime decides whether a later press exits.
     */
    private boolean m_bExit;
    private boolean m_bViewPagerInitialized;
    private Date m_pLastExitBtnClickTime;
    private EBStorageManager m_pStorageManager;
    private IFragmentSwitchListener m_pFavoritesFragmentListener;
    private FloatingActionButton m_pFab;
    private Snackbar m_pSnackbar;
    /**
     * Only enableDriverMode sets this, and nothing in this class clears it.
     */
    private boolean m_bDriverMode = false;
    /**
     * Pending trip-plan request held until the search page is created; null means none is pending.
     */
    private Object[] m_pTripPlanDeepLinkCoords;
    private boolean m_bIsTripPlanByTrain;
    /**
     * Kept so that a rebuild can detach the old mediator and unregister the old page callback
     * before new ones are attached.
     */
    private TabLayoutMediator m_pTabLayoutMediator;
    private ViewPager2.OnPageChangeCallback m_pPageChangeCallback;
    // endregion members

    public void onTripPlanDeepLink(Object[] coords, boolean bIsByTrain) {
        // Before the pager exists the request is stored, initializeViewPager opens the search tab
        // and the pager hands the request to the search page it creates. Only the latest request
        // is kept, so a second call before that point replaces the first.
        if (m_bViewPagerInitialized) {
            m_pSearchFragment.onTripPlanDeepLink(coords, bIsByTrain);
            setHomeScreenTab(2, false);
        }
        else {
            m_pTripPlanDeepLinkCoords = coords;
            m_bIsTripPlanByTrain = bIsByTrain;
        }
    }

    // #region callbacks from main aactivity

    public void onNewLocationSelected(CEBLocation location, boolean bShowRoutes, boolean bSwitchToNearbyTab,
                                      boolean bAddToHistory, boolean  tripPlan) {

        // Bit 0x10 is tested before bit 8, so a location with both bits opens CNearByBusesActivity
        // (request code NEAR_BY_BUS_SELECTION_CODE) and never reaches the nearby tab.
        if (location.getNativeLocationFlags() != null && (location.getNativeLocationFlags() & 0x10) > 0) {
            Intent intent = new Intent(this.getActivity(), CNearByBusesActivity.class);
            startActivityForResult(intent, ConstAndGlobals.NEAR_BY_BUS_SELECTION_CODE);
      }
        else if (location.getNativeLocationFlags() != null && (location.getNativeLocationFlags() & 8) > 0) {
            setHomeScreenTab(0, false);
            m_pNearbyStopsListFragment.onNewLocationSelected(location, bShowRoutes, bSwitchToNearbyTab, bAddToHistory);
        }
        else {
            if(location !=null && location.getRegionCode()!=null ) {
                CWhereBusApp.setCurrentRegionCode(location.getRegionCode());
            }
            // Both flags lead to the same trip-plan request built from this one location, with
            // bAddToHistory passed as the by-train argument; the location goes to the nearby tab
            // only when neither flag is set.
            if(bShowRoutes==true){
                onTripPlanDeepLink(new Object[]{location},bAddToHistory);
            }
            else if(tripPlan==true){
                onTripPlanDeepLink(new Object[]{location},bAddToHistory);
            }
            else {
                setHomeScreenTab(0, false);
                m_pNearbyStopsListFragment.onNewLocationSelected(location, bShowRoutes, bSwitchToNearbyTab, bAddToHistory);
            }
        }
    }
    /**
     * Voice search results, like search errors below, are shown on the nearby tab, which is
     * selected first without animation.
     */
    public void onNewVoicSearchResults(ArrayList<CEBLocation>  pLocations, String pQueryString) {
        setHomeScreenTab(0, false);
        m_pNearbyStopsListFragment.onNewVoicSearchResults(pLocations, pQueryString);
    }

    public void onGotoMyLocation() {
        setHomeScreenTab(0, false);
        m_pNearbyStopsListFragment.onGotoMyLocation();
    }

    /**
     * Favorites sub-tab 0, 1 or 2 holds routes, stops or trip plans, matching the mapping the FAB
     * uses in initializeViewPager.
     */
    public void onShowFavRoutes(){
        m_pFavoritesFragment.setFavFragment(0,null);
        setHomeScreenTab(1, false);
    }

    public void onShowFavStops(){
        m_pFavoritesFragment.setFavFragment(1,null);
        setHomeScreenTab(1, false);
    }

    public void onShowFavTrips(){
        m_pFavoritesFragment.setFavFragment(2,null);
        setHomeScreenTab(1, false);
    }
    /**
     * Each search entry point sets the search page's mode (2 stops, 0 routes, 3 trips, 5 trains)
     * before showing tab 2 without a smooth scroll.
     */
    public void onShowStopsSearch() {
        m_pSearchFragment.setSearchFragment(2, null, false);
        setHomeScreenTab(2, false);
    }

    public void onShowRoutesSearch() {
        m_pSearchFragment.setSearchFragment(0, null,false);
        setHomeScreenTab(2, false);
    }

    public void onShowTripsSearch() {
        m_pSearchFragment.setSearchFragment(3, null, false);
        setHomeScreenTab(2, false);
    }

    public void onShowTrainsSearch() {
        m_pSearchFragment.setSearchFragment(5, null, false);
        setHomeScreenTab(2, false);
    }


    public void onSearchErrorNotification(String pErrorText, String pQueryString) {
        setHomeScreenTab(0, false);
        m_pNearbyStopsListFragment.onSearchErrorNotification(pErrorText, pQueryString);
   }

    /**
     * Alert changes go only to the nearby and favorites pages; on the search tab, or before any
     * tab is recorded (-1), the update is dropped.
     */
    public void onBusAlertsListUpdated() {
        switch (m_LastTabUsed) {
            case 0:
                m_pNearbyStopsListFragment.onBusAlertsListUpdated();
                break;
            case 1:
                m_pFavoritesFragment.onBusAlertsListUpdated();
                break;
        }
    }

    public void onResume(){
        super.onResume();
    }

    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);

        // this interface will be passed on to the CFavouritesFragment so that it may switch fragments in main fragment
        m_pFavoritesFragmentListener = new IFragmentSwitchListener() {
            @Override
            public void onSwitchTo(int nToFragment, int nToFragmentStartupParams, Object pFragmentStartupParams) {
                // nToFragment picks the home tab, and the two startup values are applied to that
                // page before it is shown with a smooth scroll; any value other than 0 to 2 does
                // nothing.
                switch (nToFragment) {
                    case 0:
                        m_pNearbyStopsListFragment.setActiveParams(pFragmentStartupParams);
                        setHomeScreenTab(0, true);
                        break;

                    case 1:
                        m_pFavoritesFragment.setFavFragment(nToFragmentStartupParams, pFragmentStartupParams);
                        setHomeScreenTab(1, true);
                        break;

                    case 2:
                        m_pSearchFragment.setSearchFragment(nToFragmentStartupParams,pFragmentStartupParams, true);
                        setHomeScreenTab(2, true);
                        break;
                }
            }

            @Override
            public void startTripPlanWithLocation(CEBLocation pExtraLocation, boolean bIsByTrain) {
                // A trip plan started from favorites takes the same path as a deep link, so it is
                // queued if the pager is not ready yet.
                onTripPlanDeepLink(new Object[] {pExtraLocation}, bIsByTrain);
}

        };
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root =  inflater.inflate(R.layout.fragment_main, container, false);

        return root;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The button stays hidden until the favorites page is selected; onPageSelected shows it
        // there and hides it on the other pages.
        m_pFab = (FloatingActionButton) view.findViewById(R.id.fab);
        m_pFab.setVisibility(View.GONE);
        m_pStorageManager = EBStorageManager.getInstance(getContext());
        // With -1, the tab restore in initializeViewPager always calls setCurrentItem, even when
        // the stored tab equals the previous one.
        m_LastTabUsed =-1;
        initializeViewPager();
    }

    public void enableDriverMode() {

        m_bDriverMode = true;
        // With GPS off the nearby tab is forced unless it is already showing. Reload is then
        // turned off, and onPageSelected keeps it off on every later page.
        if (!isGPSEnabled(this.getContext()) && m_LastTabUsed != 0)
            setHomeScreenTab(0, true);
        enableReload(false);
    }

    public boolean driverModeEnabled() {
        return m_bDriverMode;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change builds a fresh adapter and fresh pages; resetting to -1 lets the
        // saved tab be applied again to the new pager.
        m_LastTabUsed =-1;
        initializeViewPager();
    }

    // region reload
    protected boolean onReloadView() {
        // Any failure, including a host that is not MainActivity or a fragment with no activity,
        // is reported as false.
        try {
            ((MainActivity)getActivity()).reloadSelf();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }
    // endregion reload

    // region view pager page adapter definition
    public class CPagerAdapter extends FragmentStateAdapter {
        // Return a NEW fragment instance in createFragment(int)
        public CPagerAdapter(FragmentActivity fragment) {
                // Only this constructor is used here, so the pages belong to the activity's
                // fragment manager and lifecycle.
                super(fragment);
        }
        public CPagerAdapter(Fragment fragment) {
                super(fragment);
        }
        public CPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle){
            super(fragmentManager,lifecycle);
        }
        @Override
        public Fragment createFragment(int tabIndex) {

            // The page order (0 nearby, 1 favorites, 2 search) must match the tab titles in
            // onConfigureTab and the indexes used throughout this class; any other index builds a
            // nearby page.
            switch(tabIndex) {
                case 2:
                    // Each call creates a new instance and replaces the field, so the field always
                    // points at the latest page the adapter built. A deep link queued before the
                    // page existed is handed to it, and the page opens it once its view exists.
                    m_pSearchFragment = new CSearchFragment();
                    if (m_pTripPlanDeepLinkCoords != null) {
                        m_pSearchFragment.onTripPlanDeepLink(m_pTripPlanDeepLinkCoords, m_bIsTripPlanByTrain);
                        m_pTripPlanDeepLinkCoords = null;
                        m_bIsTripPlanByTrain = false;
                    }
                    return m_pSearchFragment;

                case 1:
                    m_pFavoritesFragment = new CFavoritesFragment();
                    return m_pFavoritesFragment;

                case 0:
                default:
                    m_pNearbyStopsListFragment= new CNearbyStopsListFragment();
                    return m_pNearbyStopsListFragment;
            }

        }

        /**
         * Must stay 3 to match the three tabs and the 0 to 2 range accepted by setHomeScreenTab.
         */
        @Override
        public int getItemCount() {
                // Show 3 total pages.
                return 3;
            }
    }
    // endregion view pager page adapter definition

    // region initialize view pager and in tern all inner fragments
    private void initializeViewPager() {
        m_pViewPager = (ViewPager2) getView().findViewById(R.id.main_pager);
        // On a rebuild the old mediator and page callback are removed first; otherwise the old
        // callback would keep firing alongside the new one.
        if (m_pTabLayoutMediator != null)
            m_pTabLayoutMediator.detach();
        if (m_pPageChangeCallback != null)
            m_pViewPager.unregisterOnPageChangeCallback(m_pPageChangeCallback);
        m_pViewPager.setAdapter(new CPagerAdapter(getActivity()));
        TabLayout tabLayout = (TabLayout) getView().findViewById(R.id.main_tabs);

        TabLayoutMediator mediator = new TabLayoutMediator(tabLayout, m_pViewPager, new TabLayoutMediator.TabConfigurationStrategy() {
            @Override
            public void onConfigureTab(TabLayout.Tab tab, int position) {
                // set the tab text depending on the page of the tab in the view

                switch (position) {
                    case 0:
                        tab.setText(R.string.nearby);
                        break;
                    case 1:
                        tab.setText(R.string.favorites);
                        break;
                    case 2:
                        tab.setText(R.string.title_activity_search);
                        break;
                    default:
                        // Reached only for positions above 2, which getItemCount never produces.
                        tab.setText("לא ידוע");
                }

            }
        }

        );
        mediator.attach();
        m_pTabLayoutMediator = mediator;

        // With three pages, a limit of 3 keeps every page created alongside the visible one. The
        // FAB click and the activity callbacks depend on this when they call into pages that are
        // not showing.
        m_pViewPager.setOffscreenPageLimit(3);
        // Swiping is off, so pages change only through tab taps handled by the mediator or through
        // setCurrentItem calls from this class.
        m_pViewPager.setUserInputEnabled(false);

        m_pViewPager.registerOnPageChangeCallback(m_pPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int pageIndex) {
                super.onPageSelected(pageIndex);
                // The debug check guards only the log line; the store and field updates below run
                // on every page selection, so the saved index follows each selection.
                if (CWhereBusApp.DebugMode())
                    Log.d(TAG, String.format(Locale.US, "on page select = %d , m_LastTabUsed = %d", pageIndex, m_LastTabUsed));
                    m_pStorageManager.setLastHomeScreenTabIndex(pageIndex);
                    m_LastTabUsed = pageIndex;

                // reload is enabled only on the nearby and favorites tabs, and never in driver mode
                    if (!driverModeEnabled() && (pageIndex==0 || pageIndex==1))
                        enableReload(true);
                    else
                        enableReload(false);

                    // The FAB gets a fresh click listener each time the favorites page is
                    // selected.
                    if (pageIndex==1) {
                        m_pFab.setVisibility(View.VISIBLE);
                        m_pFab.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The favorites sub-tab picks the search mode: routes 0 to 0,
                                // stops 1 to 2, trip plans 2 to 3. Any other value skips the new
                                // search but still opens the search tab.
                                switch(m_pFavoritesFragment.getCurrentTab()) {
                                    case 0:
                                        {
                                            m_pSearchFragment.onNewSearch(0);
                                             break;
                                        }
                                    case 1:
                                        {
                                            m_pSearchFragment.onNewSearch(2);
                                            break;
                                        }
                                    case 2:
                                        {
                                            m_pSearchFragment.onNewSearch(3);
                                            break;
                                        }
                                }
                                setHomeScreenTab(2, true);
                            }
                        });
                    }
                    else {
                        m_pFab.setVisibility(View.GONE);
                    }
            }
        });


        m_pViewPager.getAdapter().notifyDataSetChanged();

                    // If anything here throws, the pager falls back to tab 0. The pages do not
                    // exist yet: a pending deep link goes to the search page when the pager
                    // creates it.
                    try {
                        if(m_pTripPlanDeepLinkCoords != null){
                            setHomeScreenTab(2, false);
                        }
                        else {
                            // The saved index defaults to 0; setHomeScreenTab ignores a saved
                            // value outside 0 to 2, which leaves the pager on its first page.
                            setHomeScreenTab(m_pStorageManager.getLastHomeScreenTabIndex(0), false);
                       }
                    }
                    catch(Exception e) {
                        setHomeScreenTab(0, false);
                    }
         // Until this is set, onTripPlanDeepLink queues requests instead of calling into the
         // search page.
         m_bViewPagerInitialized = true;
    }
    // endregion initialize view pager and in tern all inner fragments

    public void setHomeScreenTab(int tab, boolean bSmoothScroll) {

        if (CWhereBusApp.DebugMode())
            Log.d(TAG, String.format(Locale.US,"setHomeScreenTab = %d , m_LastTabUsed = %d", tab, m_LastTabUsed));


        // Once a tab is recorded, the stored index is taken as current, since onPageSelected also
        // writes it when a tab is tapped. Example: with 1 stored, a call with 1 returns early, and
        // a call with 2 stores 2 and moves the pager.
        if (m_LastTabUsed>=0)
            m_LastTabUsed = m_pStorageManager.getLastHomeScreenTabIndex(-1);

        if (CWhereBusApp.DebugMode())
            Log.d(TAG, String.format(Locale.US,"setHomeScreenTab2 = %d , m_LastTabUsed = %d", tab, m_LastTabUsed));

        // Indexes outside 0 to 2 are ignored, leaving the pager and the stored index unchanged.
        if (tab >= 0 && tab <= 2) {
            if (m_LastTabUsed >= 0 && m_LastTabUsed == tab)
                return;

            // The field and storage are updated before setCurrentItem, so the onPageSelected it
            // triggers already sees the new tab.
            m_LastTabUsed = tab;
            m_pStorageManager.setLastHomeScreenTabIndex(m_LastTabUsed);
            m_pViewPager.setCurrentItem(tab, bSmoothScroll);
            if (CWhereBusApp.DebugMode())
                Log.d(TAG, String.format(Locale.US,"setHomeScreenTab3 = %d , m_LastTabUsed = %d", tab, m_LastTabUsed));

        }
    }

    /**
     * Works like setHomeScreenTab but clamps: a stored -1 or a value above 2 becomes 0, which is
     * written back and shown without animation.
     */
    private void resetHomePage() {
        if (m_LastTabUsed>=0)
            m_LastTabUsed = m_pStorageManager.getLastHomeScreenTabIndex(-1);

         if (m_LastTabUsed < 0 || m_LastTabUsed>2)
            m_LastTabUsed = 0;

        m_pStorageManager.setLastHomeScreenTabIndex(m_LastTabUsed);

        m_pViewPager.setCurrentItem(m_LastTabUsed, false);

    }

    @Override
    protected boolean onMenuBackPressed(){
         Date pNowTime = new Date();

         // Exiting needs a second press within 3000 ms of the last one, and a later press shows
         // the snackbar again and restarts the window. Example: presses at 0 ms and 2500 ms exit;
         // presses at 0 ms and 3500 ms do not.
         if (m_bExit && m_pLastExitBtnClickTime != null && pNowTime.getTime()< (m_pLastExitBtnClickTime.getTime() + 3*1000)){
             //below line is just to make sure that no snack bar were kept open after exit btn click.
             try {
                 if (m_pSnackbar != null) {
                     m_pSnackbar.dismiss();
                 }
             } catch (Exception e) {
                 e.printStackTrace();
             }

             getActivity().finish();
         } else {
             m_pSnackbar = Snackbar.make( getView(), getResources().getString(R.string.click_again_to_exit_app), Snackbar.LENGTH_SHORT);
             m_pSnackbar.show();
             m_bExit =true;
             m_pLastExitBtnClickTime = pNowTime;
         }
         return false;
    }
    /**
     * The location callbacks from the base class are left empty here.
     */
    @Override
    public void onNewGPSLocation(CLLocation location){}
    public void onNewGPSLocationName(CEBLocation location, int nResultCode) {}
    protected void onNoLocationServicesActive() {}

    // ned to pass this interface so that fav fragment can switch to the good fragment when clickin an item
    public interface IFragmentSwitchListener {
        void onSwitchTo(int nToFragment, int nToFragmentStartupParams, Object pFragmentStartupParams);
        void startTripPlanWithLocation(CEBLocation location, boolean bIsByTrain );
    }

    // hands the fragment switch listener to the favorites fragment's startup params
    public boolean getStartupParams(CFavoritesFragment.startupParams params){
        params.setParams(m_pFavoritesFragmentListener);
        return true;
    }


    /**
     * The list fragments' parameter requests are passed on to the current favorites page, which
     * answers them; NoSuchMethodException comes from that page's method signature.
     */
    public boolean getStartupParams(CFavTripPlansListFragment.startupParams params) throws NoSuchMethodException {
          return m_pFavoritesFragment.getStartupParams(params);
    }

    public boolean getStartupParams(CFavStopsListFragment.startupParams params) throws NoSuchMethodException {
        return m_pFavoritesFragment.getStartupParams(params);
    }

}
