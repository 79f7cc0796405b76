/*
 * Hosts four search panes, for routes, stops, trip plans and trains. Each pane is a child fragment
 * in its own frame, with a tab button, and only one is active at a time. setSearchFragment is the
 * entry point by type code (0 routes, 2 stops, 3 trip plan, 5 trains). It stores the chosen type
 * and calls the matching setXSearch(true), which deactivates the other three panes and attaches
 * its own child fragment on first use. onViewCreated wires the tabs, then opens either a buffered
 * deep link or the last stored type.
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
import il.co.ralvirex.WhereBus.ui.listFragments.CRouteSearchFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CStopsSearchFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CTripPlanSearchFragment;
import il.co.ralvirex.location.CLLocation;

public class CSearchFragment extends CEBBaseFragment {

    /**
     * The child fragment manager, set in onViewCreated before the first setSearchFragment call;
     * every pane activation commits through it.
     */
    private FragmentManager m_pFragmentManager;

    private FrameLayout m_pRoutesSearchFrameLayout;

    private CRouteSearchFragment m_pRouteSearchFragment;
    private LinearLayout m_pRouteSearchBtn;
    private TextView m_pRouteSearchLabel;
    private ImageView m_pRouteSearchIcon;

    // Trains Search
    private FrameLayout m_pTrainsSearchFrameLayout;

    /**
     * A second instance of the trip plan search class, told apart from the trip plan pane by the
     * mode code 5 passed to setActiveParams.
     */
    private CTripPlanSearchFragment m_pTrainSearchFragment;
    private LinearLayout m_pTrainSearchBtn;
    private TextView m_pTrainSearchLabel;
    private ImageView m_pTrainSearchIcon;

    // Trip Plan Search
    private FrameLayout m_pTripPlansSearchFrameLayout;

    /**
     * Uses mode code 3 on the same class as the trains pane.
     */
    private CTripPlanSearchFragment m_pTripPlanSearchFragment;
    private LinearLayout m_pTripPlanSearchBtn;
    private TextView m_pTripPlanSearchLabel;
    private ImageView m_pTripPlanSearchIcon;

    // Stops Search
    private FrameLayout m_pStopsSearchFrameLayout;

    private CStopsSearchFragment m_pStopsSearchFragment;
    private LinearLayout m_pStopsSearchBtn;
    private TextView m_pStopsSearchLabel;
    private ImageView m_pStopsSearchIcon;




    private TextView m_pDestinationSearchLabel;

    private TextView m_pCurrentLocationTextView;
    private TextView m_pDateTimeString;

    private TextView m_pAlertMsg;


    private EBStorageManager m_pStorageManager;

    protected CEBLocation m_pLastGPSLocation;

    /**
     * Holds trip plan coordinates from a deep link that arrived before onViewCreated, and whether
     * it is by train. They are kept until the panes exist, then applied once and cleared.
     */
    private Object[] m_pTripPlanDeepLinkCoords;
    private boolean m_bTripPlanDeepLinkByTrain;
    /**
     * Set at the end of onViewCreated; onTripPlanDeepLink uses it to choose between applying a
     * link now and buffering it.
     */
    private boolean m_bSearchFragmentInitialized;

    /**
     * Null until the first selection, so the first setSearchFragment call always runs.
     */
    private Integer m_pLastSearchType;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View viewRoot = inflater.inflate(R.layout.fragment_search, parent, false);

        return viewRoot;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onViewCreated(View viewRoot, Bundle savedInstanceState) {
        super.onViewCreated(viewRoot, savedInstanceState);
        // Needed before the initial setSearchFragment below, which both reads and writes the last
        // search type.
        m_pStorageManager = EBStorageManager.getInstance(this.getContext());
        m_pRoutesSearchFrameLayout = (FrameLayout) viewRoot.findViewById(R.id.routes_search_fragment_frame);
        m_pStopsSearchFrameLayout = (FrameLayout) viewRoot.findViewById(R.id.stops_search_fragment_frame);
        m_pTripPlansSearchFrameLayout = (FrameLayout) viewRoot.findViewById(R.id.trip_plans_search_fragment_frame);
        m_pTrainsSearchFrameLayout = (FrameLayout) viewRoot.findViewById(R.id.trains_search_fragment_frame);


        m_pRouteSearchLabel = (TextView) viewRoot.findViewById(R.id.search_a_route_label);
        m_pRouteSearchIcon = (ImageView) viewRoot.findViewById(R.id.search_a_route_icon);
        // Each pane's fragment is created anew with each view, but is attached only when its pane
        // is first activated.
        m_pRouteSearchFragment = new CRouteSearchFragment();
        m_pRouteSearchBtn = (LinearLayout) viewRoot.findViewById(R.id.search_a_route_btn);
        m_pRouteSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                 // Not forced, so tapping the tab that is already active does nothing.
                 setSearchFragment(0, null, false);
            }
        });

        m_pTrainSearchLabel = (TextView) viewRoot.findViewById(R.id.search_a_train_label);
        m_pTrainSearchIcon = (ImageView) viewRoot.findViewById(R.id.search_a_train_icon);
        m_pTrainSearchFragment = new CTripPlanSearchFragment();
        m_pTrainSearchBtn = (LinearLayout) viewRoot.findViewById(R.id.search_a_train_btn);
        m_pTrainSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {                             setSearchFragment(5, null, false);
            }
        });

        m_pTripPlanSearchLabel = (TextView) viewRoot.findViewById(R.id.plan_a_trip_label);
        m_pTripPlanSearchIcon = (ImageView) viewRoot.findViewById(R.id.plan_a_trip_icon);
        m_pTripPlanSearchFragment = new CTripPlanSearchFragment();
        m_pTripPlanSearchBtn = (LinearLayout) viewRoot.findViewById(R.id.plan_a_trip_btn);
        m_pTripPlanSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchFragment(3, null, false);
            }
        });



        m_pStopsSearchIcon = (ImageView) viewRoot.findViewById(R.id.stops_search_icon);
        m_pStopsSearchLabel = (TextView) viewRoot.findViewById(R.id.stops_search_label);
        m_pStopsSearchFragment = new CStopsSearchFragment();
        m_pStopsSearchBtn = (LinearLayout) viewRoot.findViewById(R.id.stops_search_btn);
        m_pStopsSearchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchFragment(2, null, false);
            }
        });

        // Must be assigned before the initial selection below, because the set methods begin
        // transactions on it.
        m_pFragmentManager = this.getChildFragmentManager();

        int nSearchType;
        // A pending deep link takes precedence over the stored type and is forced. It is cleared
        // so that a later view creation does not open it again.
        if (m_pTripPlanDeepLinkCoords != null) {
            setSearchFragment(m_bTripPlanDeepLinkByTrain ? 5 : 3, m_pTripPlanDeepLinkCoords, true);
            m_pTripPlanDeepLinkCoords = null;
        } else {
            // Passes 0, the routes code, to the stored-type lookup.
            nSearchType = m_pStorageManager.getLastSearchTypeUsed(0);
            setSearchFragment(nSearchType, null, true);
        }
        m_bSearchFragmentInitialized = true;
    }


    /**
     * In the active branch the tab is highlighted (teal, 12sp), the other three panes are switched
     * off, and the params are handed over before the frame is shown. The inactive branch calls
     * setInActive, greys the tab at 11sp and hides the frame.
     */
    private void setRouteSearch(boolean bActive, Object pSearchParam) {
        if (bActive) {
            m_pRouteSearchBtn.setActivated(true);
            m_pRouteSearchLabel.setTextColor(this.getResources().getColor(R.color.teal_blue));
            ImageViewCompat.setImageTintList(m_pRouteSearchIcon, ColorStateList.valueOf(this.getResources().getColor(R.color.teal_blue)));
            m_pRouteSearchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)12);

            setStopsSearch(false, null);
            setTrainsSearch(false, null);
            setTripPlanSearch(false, null);
            m_pRouteSearchFragment.setActiveParams(pSearchParam);
            // An empty frame means the fragment was never placed. Later activations only re-show
            // it and pass new params. Because replace is used, a second commit before the first
            // runs still leaves one fragment.
            if (m_pRoutesSearchFrameLayout.getChildCount() == 0) {
                FragmentTransaction pFT = m_pFragmentManager.beginTransaction();
                pFT.replace(R.id.routes_search_fragment_frame, m_pRouteSearchFragment);
                pFT.commit();
            }
            m_pRoutesSearchFrameLayout.setVisibility(View.VISIBLE);
        } else {
            m_pRouteSearchFragment.setInActive();
            m_pRouteSearchBtn.setActivated(false);
            m_pRouteSearchLabel.setTextColor(this.getResources().getColor(R.color.dark_blue_grey));
            m_pRouteSearchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)11);
            ImageViewCompat.setImageTintList(m_pRouteSearchIcon, ColorStateList.valueOf(this.getResources().getColor(R.color.dark_blue_grey)));

            m_pRoutesSearchFrameLayout.setVisibility(View.GONE);
        }


    }



    /**
     * Mirrors setRouteSearch for the stops pane and frame.
     */
    private void setStopsSearch(boolean bActive, Object pSearchParam) {

        if (bActive) {
            m_pStopsSearchBtn.setActivated(true);
            m_pStopsSearchLabel.setTextColor(this.getResources().getColor(R.color.teal_blue));
            ImageViewCompat.setImageTintList(m_pStopsSearchIcon, ColorStateList.valueOf(this.getResources().getColor(R.color.teal_blue)));
            m_pStopsSearchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)12);

            setTripPlanSearch(false, null);
            setRouteSearch(false, null);
            setTrainsSearch(false, null);
            m_pStopsSearchFragment.setActiveParams(pSearchParam);

            if (m_pStopsSearchFrameLayout.getChildCount() == 0) {

                FragmentTransaction pFT = m_pFragmentManager.beginTransaction();
                pFT.replace(R.id.stops_search_fragment_frame, m_pStopsSearchFragment);
                pFT.commit();
            }
            m_pStopsSearchFrameLayout.setVisibility(View.VISIBLE);
        } else {
            m_pStopsSearchFragment.setInActive();
            m_pStopsSearchBtn.setActivated(false);
            m_pStopsSearchLabel.setTextColor(this.getResources().getColor(R.color.dark_blue_grey));
            m_pStopsSearchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)11);
            ImageViewCompat.setImageTintList(m_pStopsSearchIcon, ColorStateList.valueOf(this.getResources().getColor(R.color.dark_blue_grey)));

            m_pStopsSearchFrameLayout.setVisibility(View.GONE);
        }
    }

    public void setTripPlanSearch(boolean bActive, Object pSearchParam) {
        if (bActive) {
            // Trip plans by train are shown in the trains search instead
            try {
                // A CTripPlanParams whose transportation type is 2 is sent to the trains pane
                // (type 5, forced), which deactivates this pane. Other params, such as deep-link
                // coordinate arrays, skip the check. Any exception during the check is swallowed
                // and the trip plan pane opens as usual.
                if ((pSearchParam != null) && (pSearchParam instanceof CTripPlanParams)) {
                    if ((((CTripPlanParams)pSearchParam).getTransportationType() != null) &&
                            (((CTripPlanParams)pSearchParam).getTransportationType().intValue() == 2)) {
                        setSearchFragment(5, pSearchParam, true);
                        return;
                    }
                }
            } catch (Exception ex) {}
            m_pTripPlanSearchBtn.setActivated(true);

            m_pTripPlanSearchLabel.setTextColor(this.getResources().getColor(R.color.teal_blue));
            m_pTripPlanSearchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)12);
            ImageViewCompat.setImageTintList(m_pTripPlanSearchIcon, ColorStateList.valueOf(this.getResources().getColor(R.color.teal_blue)));
            setStopsSearch(false, null);
            setRouteSearch(false, null);
            setTrainsSearch(false, null);

            // Mode 3 tells the shared search class that it is serving the trip plan pane.
            m_pTripPlanSearchFragment.setActiveParams(pSearchParam, 3);
            if (m_pTripPlansSearchFrameLayout.getChildCount() == 0) {
                FragmentTransaction pFT = m_pFragmentManager.beginTransaction();
                pFT.replace(R.id.trip_plans_search_fragment_frame, m_pTripPlanSearchFragment);
                pFT.commit();
            }
            m_pTripPlansSearchFrameLayout.setVisibility(View.VISIBLE);
        } else {
            m_pTripPlanSearchFragment.setInActive();
            m_pTripPlanSearchBtn.setActivated(false);
            m_pTripPlanSearchLabel.setTextColor(this.getResources().getColor(R.color.dark_blue_grey));
            m_pTripPlanSearchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)11);
            ImageViewCompat.setImageTintList(m_pTripPlanSearchIcon, ColorStateList.valueOf(this.getResources().getColor(R.color.dark_blue_grey)));

            m_pTripPlansSearchFrameLayout.setVisibility(View.GONE);
        }

    }


    /**
     * Mirrors setTripPlanSearch with mode 5 and without the transportation-type redirect.
     */
    public void setTrainsSearch(boolean bActive, Object pSearchParam) {
        if (bActive) {

            m_pTrainSearchBtn.setActivated(true);

            m_pTrainSearchLabel.setTextColor(this.getResources().getColor(R.color.teal_blue));
            m_pTrainSearchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)12);
            ImageViewCompat.setImageTintList(m_pTrainSearchIcon, ColorStateList.valueOf(this.getResources().getColor(R.color.teal_blue)));
            setStopsSearch(false, null);
            setRouteSearch(false, null);
            setTripPlanSearch(false, null);

            m_pTrainSearchFragment.setActiveParams(pSearchParam, 5);
            if (m_pTrainsSearchFrameLayout.getChildCount() == 0) {
                FragmentTransaction pFT = m_pFragmentManager.beginTransaction();
                pFT.replace(R.id.trains_search_fragment_frame, m_pTrainSearchFragment);
                pFT.commit();
            }
            m_pTrainsSearchFrameLayout.setVisibility(View.VISIBLE);
        } else {
            m_pTrainSearchFragment.setInActive();
            m_pTrainSearchBtn.setActivated(false);
            m_pTrainSearchLabel.setTextColor(this.getResources().getColor(R.color.dark_blue_grey));
            m_pTrainSearchLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float)11);
            ImageViewCompat.setImageTintList(m_pTrainSearchIcon, ColorStateList.valueOf(this.getResources().getColor(R.color.dark_blue_grey)));

            m_pTrainsSearchFrameLayout.setVisibility(View.GONE);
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
     * The location callbacks are empty, so this fragment does not react to location updates.
     */
    @Override
    protected void onNoLocationServicesActive() {

    }

    @Override
    public void onNewGPSLocation(CLLocation pLocation) {

    }

    @Override
    public void onNewGPSLocationName(CEBLocation pNewLoc, int nNumOfAddresses ) {

    }


    public void setSearchFragment(int searchType, Object pParam, boolean pForce) {
        // Runs only when the type changes or pForce is set; the Integer is unboxed for the
        // comparison. Example: with stops (2) active, a tap on stops passes 2 unforced and changes
        // nothing. An unlisted code such as 1 is still recorded and stored, but changes no pane.
        if ((m_pLastSearchType == null) || (m_pLastSearchType != searchType) || pForce) {
            m_pLastSearchType = searchType;
            m_pStorageManager.setLastSearchTypeUsed(searchType);

            if (searchType == 0) {
                setRouteSearch(true, pParam);
            } else if (searchType == 2) {
                setStopsSearch(true, pParam);
            } else if (searchType == 3) {
                setTripPlanSearch(true, pParam);
            }  else if (searchType == 5) {
                setTrainsSearch(true, pParam);
            }
        }
    }

    /**
     * Always forced, so re-selecting the current type re-applies it with null params.
     */
    public void onNewSearch(int nSearchType) {
        setSearchFragment(nSearchType, null, true);
    }


    /**
     * Before the view exists the coordinates and the train flag are kept. onViewCreated later opens
     * them in the trains pane (type 5) or the trip plan pane (type 3).
     */
    public void onTripPlanDeepLink(Object[] pCoords, boolean bTrain) {
        // A second link that arrives before the view exists overwrites the buffered one, and only
        // the latest is opened.
        if (m_bSearchFragmentInitialized) {
            if (bTrain) {
                setSearchFragment(5, pCoords, true);
            } else {
                setSearchFragment(3, pCoords, true);
            }
        } else {
            m_pTripPlanDeepLinkCoords = pCoords;
            m_bTripPlanDeepLinkByTrain = bTrain;
        }
    }




}
