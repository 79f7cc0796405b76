/*
 * Shows a favorites screen with three sections (routes 0, stops 1, trip plans 2), each a child
 * list fragment placed in its own frame. A tap on a section button calls setFavFragment, which
 * runs that section's set method: it highlights the button, collapses the other two sections,
 * hands the params to the list fragment and adds the fragment to its frame the first time. The
 * chosen section is saved through EBStorageManager and restored in onViewCreated. Child fragments
 * fetch their search listeners through the getStartupParams overloads, and those listeners forward
 * to the main listener's onSwitchTo.
 */
package il.co.ralvirex.WhereBus.ui.fragments;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParams;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavRoutesListFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavStopsListFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavTripPlansListFragment;
import il.co.ralvirex.location.CLLocation;

public class CFavoritesFragment extends CEBBaseFragment {

    /**
     * Main-screen listener that the search listeners forward to; it stays null until initialize
     * runs, and every use checks for null first.
     */
    private CMainFragment.IFragmentSwitchListener m_pListener = null;
    private CFavRoutesListFragment m_pRoutesFragment;
    private CFavTripPlansListFragment m_pTripPlansFragment;
    private FragmentManager m_pFragmentManager;
    private LinearLayout m_pRouteSearchBtn, m_pTripPlanSearchBtn, m_pStopsSearchBtn;
    private FrameLayout m_pFavStopsFrameLayout, m_pFavRoutesFrameLayout, m_pFavTripPlansFrameLayout;
    private ImageView m_pRouteSearchIcon, m_pStopsSearchIcon, m_pTripPlanSearchIcon;
    private TextView m_pDateTimeString, m_pRouteSearchLabel, m_pStopsSearchLabel, m_pTripPlanSearchLabel,m_pAlertMsg, m_pCurrentLocationTextView, m_pDestinationSearchLabel;
    private EBStorageManager m_pStorageManager;
    private CFavRoutesListFragment.IShowRouteSearch m_pShowRouteSearchListener;
    private CFavTripPlansListFragment.IShowTripPlanSearch m_pShowTripPlanSearchListener;
    private CFavStopsListFragment.IShowStopSearch m_pShowStopSearchListener;
    private CFavStopsListFragment m_pStopsFragment;
    /**
     * Section now shown (0, 1 or 2), or null before the first selection; onBusAlertsListUpdated,
     * setFavFragment and getCurrentTab all read it.
     */
    private Integer m_pLastFavType;
    /**
     * Callback given to getStartupParams so the listener arrives through initialize.
     */
    private startupParams m_pSetParamsCallback;

    /**
     * Callback type through which this fragment receives the main listener.
     */
    public interface startupParams {
        void setParams(CMainFragment.IFragmentSwitchListener pListener);
    }



    /**
     * Passes the update only to the visible section's list; trip plans (2) and an unset section
     * get nothing.
     */
    public void onBusAlertsListUpdated() {
        if (m_pLastFavType == null)
            return;

        if(m_pLastFavType == 0) {
            m_pRoutesFragment.onBusAlertsListUpdated();
        }
        else if(m_pLastFavType == 1) {
            m_pStopsFragment.onBusAlertsListUpdated();
        }
    }

    /**
     * This screen takes no action on location events; these overrides are empty.
     */
    @Override
    public void onNewGPSLocation(CLLocation pLoc) {

    }

    @Override
    protected void onNoLocationServicesActive() {

    }

    @Override
    public void onNewGPSLocationName(CEBLocation pLocation, int pError) {

    }

    /**
     * Called only from the startup callback and stores the main listener.
     */
    private void initialize(CMainFragment.IFragmentSwitchListener pMainActivityListener)
    {
        m_pListener = pMainActivityListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pThisFragment = inflater.inflate(R.layout.fragment_favorites, container, false);
        return pThisFragment;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * The order of steps matters here: the listener, the three search listeners and the fragment
     * manager must all be set before the last line calls setFavFragment, which commits child
     * fragments and needs them.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        //get initialization data from main
        m_pSetParamsCallback = new startupParams() {
            @Override
            public void setParams(CMainFragment.IFragmentSwitchListener pListener) {
                initialize( pListener);
            }
        };

        // Asks for the listener only when none is held, so a listener already held survives view
        // recreation; if the request throws, the error is printed and the listener stays null.
        if (m_pListener == null)
        {
            try {
                getStartupParams(m_pSetParamsCallback);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        }

        m_pStorageManager = EBStorageManager.getInstance(getContext());

        m_pFavRoutesFrameLayout = (FrameLayout) view.findViewById(R.id.fav_routes_fragment_frame);
        m_pFavStopsFrameLayout = (FrameLayout) view.findViewById(R.id.fav_stops_fragment_frame);
        m_pFavTripPlansFrameLayout = (FrameLayout) view.findViewById(R.id.fav_trip_plans_fragment_frame);

        m_pRouteSearchLabel = view.findViewById(R.id.search_a_route_label);
        m_pRouteSearchIcon = view.findViewById(R.id.search_a_route_icon);
        // Kept so the routes list can pull it through getStartupParams; the null check keeps a tap
        // from failing when no main listener was received.
        saveParamsForDialog(new CFavRoutesListFragment.IShowRouteSearch() {
            @Override
            public void onShowSearch()
            {
                if(m_pListener != null)
                    m_pListener.onSwitchTo(2,0, null);
            }
        });
        // The list fragments are created here but are attached only when their section is first
        // shown.
        m_pRoutesFragment = new CFavRoutesListFragment();
        m_pRouteSearchBtn = view.findViewById(R.id.search_a_route_btn);
        m_pRouteSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFavFragment(0, null);
            }
        });

        // The trip-plan listener has two entry points, one with a CTripPlanParams and one without;
        // both forward to the main listener with the same first two arguments and differ only in
        // the params passed.
        saveParamsForDialog(new CFavTripPlansListFragment.IShowTripPlanSearch() {
            @Override
            public void onShowSearchTripPlanWithParams(CTripPlanParams pParams)
            {
                if(m_pListener != null)
                    m_pListener.onSwitchTo(2,3, pParams);
            }
            @Override
            public void onShowSearch() {
                //go to search trip plan
                if(m_pListener != null)
                    m_pListener.onSwitchTo(2,3, null);
            }
        });
        m_pTripPlanSearchLabel = view.findViewById(R.id.plan_a_trip_label);
        m_pTripPlanSearchIcon = view.findViewById(R.id.plan_a_trip_icon);
        m_pTripPlansFragment = new CFavTripPlansListFragment();
        m_pTripPlanSearchBtn = view.findViewById(R.id.plan_a_trip_btn);
        m_pTripPlanSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFavFragment(2, null);
            }
        });

        m_pStopsSearchIcon = view.findViewById(R.id.stops_search_icon);
        m_pStopsSearchLabel = view.findViewById(R.id.stops_search_label);
        saveParamsForDialog(new CFavStopsListFragment.IShowStopSearch() {
            @Override
            public void onShowSearch()
            {
                if(m_pListener != null)
                    m_pListener.onSwitchTo(2,2, null);
            }
        });
        m_pStopsFragment = new CFavStopsListFragment();
        m_pStopsSearchBtn = view.findViewById(R.id.stops_search_btn);
        m_pStopsSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setFavFragment(1, null);
            }
        });

        // Child manager, so the list fragments belong to this fragment and are placed in its
        // frames.
        m_pFragmentManager = getChildFragmentManager();
        // Cleared so that setFavFragment's "same section" guard cannot skip restoring the stored
        // section after the view is rebuilt.
        m_pLastFavType = null;
        // Restores the saved section, with 0 (routes) as the default when none is stored.
        setFavFragment(m_pStorageManager.getLastFavTypeUsed(0), null);

    }

    /**
     * Three overloads keep one listener per list type; the matching getStartupParams overload
     * returns it to the child.
     */
    private void saveParamsForDialog(CFavTripPlansListFragment.IShowTripPlanSearch pShowTripPlanSearchListener)
    {
        m_pShowTripPlanSearchListener = pShowTripPlanSearchListener;
    }

    private void saveParamsForDialog(CFavRoutesListFragment.IShowRouteSearch pShowRouteSearchListener)
    {
        m_pShowRouteSearchListener = pShowRouteSearchListener;
    }

    private void saveParamsForDialog(CFavStopsListFragment.IShowStopSearch pShowStopSearchListener)
    {
        m_pShowStopSearchListener = pShowStopSearchListener;
    }

    /**
     * With pSet true it shows routes and calls the other two setters with false; the false
     * branches only hide and never call back, so the calls cannot loop.
     */
    private void setRouteSearch(boolean pSet, Object pParams)
    {
        if(pSet)
        {
            m_pRouteSearchBtn.setActivated(true);
            // Active style is teal_blue at 12 sp; the inactive branch uses dark_blue_grey at 11
            // sp.
            m_pRouteSearchLabel.setTextColor(getResources().getColor(R.color.teal_blue));
            ImageViewCompat.setImageTintList(m_pRouteSearchIcon, ColorStateList.valueOf(getResources().getColor(R.color.teal_blue)));
            m_pRouteSearchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            setStopsSearch(false, pParams);
            setTripPlanSearch(false, pParams);
            m_pRoutesFragment.setActiveParams(pParams);
            // Adds the list fragment only while the frame is empty, so later selections just show
            // the existing one again.
            if(m_pFavRoutesFrameLayout.getChildCount() == 0)
            {
                FragmentTransaction pTransaction = m_pFragmentManager.beginTransaction();
                pTransaction.replace(R.id.fav_routes_fragment_frame, m_pRoutesFragment);
                pTransaction.commit();
            }
            m_pFavRoutesFrameLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            m_pRouteSearchBtn.setActivated(false);
            m_pRouteSearchLabel.setTextColor(getResources().getColor(R.color.dark_blue_grey));
            m_pRouteSearchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
            ImageViewCompat.setImageTintList(m_pRouteSearchIcon, ColorStateList.valueOf(getResources().getColor(R.color.dark_blue_grey)));
            m_pFavRoutesFrameLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as setRouteSearch for the stops section and its frame.
     */
    private void setStopsSearch(boolean pSet, Object pParams)
    {
        if(pSet)
        {
            m_pStopsSearchBtn.setActivated(true);
            m_pStopsSearchLabel.setTextColor(getResources().getColor(R.color.teal_blue));
            ImageViewCompat.setImageTintList(m_pStopsSearchIcon, ColorStateList.valueOf(getResources().getColor(R.color.teal_blue)));
            m_pStopsSearchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            setTripPlanSearch(false, pParams);
            setRouteSearch(false, pParams);
            m_pStopsFragment.setActiveParams(pParams);
            if(m_pFavStopsFrameLayout.getChildCount() == 0)
            {
                FragmentTransaction pTransaction = m_pFragmentManager.beginTransaction();
                pTransaction.replace(R.id.fav_stops_fragment_frame, m_pStopsFragment);
                pTransaction.commit();
            }
            m_pFavStopsFrameLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            m_pStopsSearchBtn.setActivated(false);
            m_pStopsSearchLabel.setTextColor(getResources().getColor(R.color.dark_blue_grey));
            m_pStopsSearchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
            ImageViewCompat.setImageTintList(m_pStopsSearchIcon, ColorStateList.valueOf(getResources().getColor(R.color.dark_blue_grey)));
            m_pFavStopsFrameLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Public, unlike the other two setters, but works the same way; passing false from outside
     * hides the trip-plan section without showing another one.
     */
    public void setTripPlanSearch(boolean pSet, Object pParams)
    {
        if(pSet)
        {
            m_pTripPlanSearchBtn.setActivated(true);
            m_pTripPlanSearchLabel.setTextColor(getResources().getColor(R.color.teal_blue));
            m_pTripPlanSearchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            ImageViewCompat.setImageTintList(m_pTripPlanSearchIcon, ColorStateList.valueOf(getResources().getColor(R.color.teal_blue)));
            setStopsSearch(false, pParams);
            setRouteSearch(false, pParams);
            m_pTripPlansFragment.setActiveParams(pParams);
            // The replace runs only once per frame, under the same empty-frame check as the other
            // sections.
            if(m_pFavTripPlansFrameLayout.getChildCount() == 0)
            {
                FragmentTransaction pTransaction = m_pFragmentManager.beginTransaction();
                pTransaction.replace(R.id.fav_trip_plans_fragment_frame, m_pTripPlansFragment);
                pTransaction.commit();
            }
            m_pFavTripPlansFrameLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            m_pTripPlanSearchBtn.setActivated(false);
            m_pTripPlanSearchLabel.setTextColor(getResources().getColor(R.color.dark_blue_grey));
            m_pTripPlanSearchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.0f);
            ImageViewCompat.setImageTintList(m_pTripPlanSearchIcon, ColorStateList.valueOf(getResources().getColor(R.color.dark_blue_grey)));
            m_pFavTripPlansFrameLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing when pSection equals the current section, and the params are then ignored too:
     * with stops shown, setFavFragment(1, p) does not change anything. A value other than 0 to 2
     * runs no setter but is still saved as the last section.
     */
    public void setFavFragment(int pSection, Object pParams)
    {
        if(m_pLastFavType == null || m_pLastFavType != pSection) {
            if (pSection == 0) {
                setRouteSearch(true, pParams);

            } else if (pSection == 1) {
                setStopsSearch(true, pParams);
            } else if (pSection == 2) {
                setTripPlanSearch(true, pParams);
            }
            m_pLastFavType = pSection;
            // Saved on every change so the next onViewCreated opens the same section.
            m_pStorageManager.setLastFavTypeUsed(m_pLastFavType);
        }
    }

    /**
     * Unboxes m_pLastFavType, so it needs a section to be set; onViewCreated's setFavFragment call
     * always sets one.
     */
    public int getCurrentTab()
    {
        return  m_pLastFavType;
    }

    /**
     * Hands the routes list its stored search listener; the listener set in onViewCreated is
     * passed even if it is still null, and true is always returned.
     */
    @Override
    public boolean getStartupParams(CFavRoutesListFragment.startupParams pTarget)
    {
        pTarget.setParams(m_pShowRouteSearchListener);
        return  true;
    }

    @Override
    public boolean getStartupParams(CFavTripPlansListFragment.startupParams pTarget)
    {
        pTarget.setParams(m_pShowTripPlanSearchListener);
        return  true;
    }

    /**
     * Stops counterpart of the overloads above; it also always returns true.
     */
    @Override
    public boolean getStartupParams(CFavStopsListFragment.startupParams pTarget)
    {
        pTarget.setParams(m_pShowStopSearchListener);
        return  true;
    }
}
