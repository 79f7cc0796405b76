/*
 * A shared base for the app's screens, giving each subclass location monitoring, toolbar menu
 * handling, a progress bar, timers, startup-parameter lookup and helpers that build requests or
 * open other activities. onCreate fetches the location and storage manager singletons, and
 * monitorLocationUpdates reads the location manager field directly, so it must run after onCreate.
 * While monitoring is on, updates from EBLocationManager's LiveData streams reach the subclass
 * through the abstract and overridable hooks, filtered by the GPS and manual flags. The Back,
 * Cancel and Reload menu items are shown or hidden from flags when the menu is built, and taps go
 * to overridable handlers. getStartupParams requests climb through the parent fragments and then
 * reach the hosting activity.
 */
package il.co.ralvirex.WhereBus.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.MainActivity;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.WhereBus.general.EBLocationManager;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.WhereBus.ui.activities.CBaseNativeActivity;
import il.co.ralvirex.WhereBus.ui.activities.CEfobusAboutActivity;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;
import il.co.ralvirex.WhereBus.ui.listFragments.CAltRoutesFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CDriverTripsFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavRoutesListFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavStopsListFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavTripPlansListFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CPlainStopsListFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CRouteStopsListFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CStopRoutesListFragment;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CRalvirexTimersManager;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Subclasses must implement the three location hooks: onNoLocationServicesActive, onNewGPSLocation
 * and onNewGPSLocationName. Every other lifecycle and menu method has a working default here.
 */
public abstract class CEBBaseFragment extends Fragment {

    /**
     * The static counter is shared by all instances and incremented on each construction.
     * m_CreateCount keeps the value from before the increment, so the first fragment built gets 0,
     * the second gets 1, and so on.
     */
    public static int createCount = 0;
    public final int m_CreateCount;

    /**
     * A null value means no radius has been recorded yet, and getLastRadiusUsed then falls back to
     * the app-wide default.
     */
    protected Integer m_LastRadiusUsed;

    /**
     * Captured in onCreateOptionsMenu and later used by enableReload. Until the menu exists this
     * is null, so enableReload only stores its flag, and the flag takes effect once the menu is
     * created.
     */
    protected Menu m_pMenu;
    /**
     * These flags are read only while the menu is being built. They start out false, so the
     * matching items stay hidden unless a subclass sets a flag first.
     */
    protected boolean m_bBackEnabled;
    protected boolean m_bCancelEnabled;
    protected boolean m_bReloadEnabled;

    /**
     * Invoked on every resume and from reMeasureLayout, so a container can remeasure when this
     * page's content changes.
     */
    public ILayoutComplete m_pLayoutListener;

    /**
     * Created lazily by the first setTimeout or replaceAndSetTimeout call, so fragments that never
     * use timers never build one.
     */
    private CRalvirexTimersManager m_pTimersManager;
    /**
     * Tracks whether observers are registered, so monitorLocationUpdates neither registers them
     * twice nor stops updates that were never started.
     */
    private boolean m_bMonitoringLocationUpdates;
    /**
     * When false, GPS LiveData changes are ignored unless a simulated location is in use (see
     * isUseGPSLocation).
     */
    private boolean m_bUseGPSLocation;
    private boolean m_bUseManualLocation;

    /**
     * Looked up once per view hierarchy. It is cleared in onDestroyView so that a recreated view
     * gets a fresh lookup instead of a reference to the destroyed bar.
     */
    private ProgressBar m_pProgressBar;

    private EBLocationManager m_pLocationManager;
    private EBStorageManager m_pStorageManager;

    public interface ILayoutComplete
    {
        public void onLayoutCompleted();
    }

    /**
     * Receives a day offset counted from today. The spinner built in this class always passes null
     * for the day.
     */
    public interface IWeekDaysSpinnerClickInterface
    {
        public void onDayOffsetSelected(int dayOffset, Timestamp pDay);
    }

    public CEBBaseFragment()
    {
        super();

        m_CreateCount = createCount++;
    }

    public void setOnLayoutCompletedListener(ILayoutComplete pListener)
    {
        m_pLayoutListener = pListener;
    }

    /**
     * Notifies only while the fragment is resumed, so pages that are off screen or paused do not
     * make their container resize.
     */
    protected void reMeasureLayout()
    {
        if (isResumed()) {
            if (m_pLayoutListener != null) {
                m_pLayoutListener.onLayoutCompleted();
            }
        }
    }

    /**
     * After a one-second delay, the view is measured at exactly its current width with an
     * unspecified height, which yields its natural content height. The pager is then set to that
     * height. For example, content measuring 840px inside a 600px pager makes the pager 840px
     * tall. When the heights already match, setLayoutParams is skipped to avoid an extra layout
     * pass. Failures are swallowed, including a view that has not been laid out yet.
     */
    protected void reMeasureViewSize(final ViewPager2 pViewPager, final View pView) {
        try {
            pView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(pView.getWidth(), View.MeasureSpec.EXACTLY);
                        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        pView.measure(widthMeasureSpec, heightMeasureSpec);

                        ViewGroup.LayoutParams params = pViewPager.getLayoutParams();
                        if (params.height != pView.getMeasuredHeight()) {
                            params.height = pView.getMeasuredHeight();
                            pViewPager.setLayoutParams(params);
                        }
                    } catch (Exception e)
                    {

                    }
                }
            }, 1000);
        }catch (Exception e)
        {

        }

    }

    /**
     * Returns the recorded radius if there is one, otherwise CGeneralUtils' nearby-stops radius,
     * so callers always receive a number.
     */
    public int getLastRadiusUsed()
    {
        if (m_LastRadiusUsed != null)
        {
            return m_LastRadiusUsed;
        }
        else
        {
            return CGeneralUtils.getNearByStopsRadius();
        }

    }

    /**
     * Returns null until onCreate has fetched the location manager. Passing false asks the manager
     * for its current location with that option off.
     */
    public CLLocation getRealCurrentLocation()
    {
        if (m_pLocationManager != null)
        {
            return m_pLocationManager.getCurrentLocation(false);
        }
        else
        {
            return null;
        }
    }

    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both managers are singletons. They are fetched here because monitorLocationUpdates and
        // getRealCurrentLocation read the fields without the lazy getters.
        m_pLocationManager = EBLocationManager.getInstance();
        m_pStorageManager = EBStorageManager.getInstance(getContext());
    }

    /**
     * The lazy fallback covers calls made before onCreate, when the field is still null.
     */
    protected EBStorageManager getStorageManager()
    {
        if (m_pStorageManager == null)
            m_pStorageManager = EBStorageManager.getInstance(getContext());

        return m_pStorageManager;
    }

    protected EBLocationManager getLocationManager()
    {
        if (m_pLocationManager == null)
            m_pLocationManager = EBLocationManager.getInstance();

        return m_pLocationManager;
    }

    /**
     * The keyboard is hidden for the window that owns the given view. A detached fragment (null
     * activity) or a view with no window fails silently.
     */
    public void hideSoftKeyboard(View pView) {
        try {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(pView.getWindowToken(), 0);
        }catch (Exception e)
        {

        }
    }

    /**
     * After a 200ms delay, looks up the activity's scroll-to-top button. It shows the button when
     * the scroll offset is strictly above 100px and hides it otherwise: at 150 it is visible, at
     * 100 it is gone. Tapping the button smooth-scrolls back to the top. Visibility is first set
     * from the current offset so that a restored scroll position shows the button at once, and the
     * listener set here replaces any earlier one on this scroll view.
     */
    protected void monitorScrollingEvents(final NestedScrollView pScrollView)
    {
        if (pScrollView == null) {
            return;
        }

        // A Handler built with no argument uses the looper of the calling thread, so the delayed
        // work runs on that same thread.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    FloatingActionButton pFab = getActivity().findViewById(R.id.scroll_to_top_fab);
                    if (pFab == null)
                        return;

                    if (pScrollView.getScrollY() > 100) {
                        pFab.setVisibility(View.VISIBLE);
                    } else
                        pFab.setVisibility(View.GONE);

                    pScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                        @Override
                        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                            if (scrollY > 100) {
                                pFab.setVisibility(View.VISIBLE);
                            } else
                                pFab.setVisibility(View.GONE);
                        }
                    });

                    pFab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            pScrollView.smoothScrollTo(0, 0);
                        }
                    });
                } catch (Exception e)
                {

                }
            }
        }, 200);
    }

    /**
     * Every resume notifies the layout listener, because the page size may have changed while the
     * fragment was away. The app bar background is restored only when the host is MainActivity and
     * is the root of its task.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (m_pLayoutListener != null) {
            m_pLayoutListener.onLayoutCompleted();
        }

        if (getActivity().isTaskRoot() && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).restoreAppbarBackgound();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * The cached bar belongs to the view that is being destroyed, so the reference is dropped
     * here.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m_pProgressBar = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child screen asked to go back home: pass the request up unless we are the root
        if (requestCode == CRalvirexActivity.GENERAL_ACTIVITY_CODE)
        {
            // Acts only when the result carries goBackHome=true and this activity is not the task
            // root. It forwards the same flag in its own result and finishes, so each activity in
            // the stack unwinds in turn until the root, which ignores the flag.
            if (data!=null && data.getBooleanExtra("goBackHome", false) && !getActivity().isTaskRoot()) {
                Intent iMainIntent = new Intent();
                iMainIntent.putExtra("goBackHome", true);

                getActivity().setResult(Activity.RESULT_OK, iMainIntent);
                getActivity().finish();
            }
        }
    }

    /**
     * Stores the flag first, so that it still applies when the menu is built later. If the menu
     * does not exist yet, the lookup throws and the error is swallowed.
     */
    protected void enableReload(boolean bEnable) {
        m_bReloadEnabled = bEnable;

        try {
            MenuItem mi;
            mi = m_pMenu.findItem(R.id.ReloadBtn);
            if (mi != null) {
                if (m_bReloadEnabled)
                    mi.setVisible(true);
                else
                    mi.setVisible(false);
            }
        }catch (Exception e) {}
    }

    /**
     * A menu may lack any of the three items, and findItem then returns null and that item is
     * skipped. Back and Cancel visibility is fixed at this point. Reload can also be changed later
     * through enableReload.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItem mi;
        m_pMenu = menu;

        mi = menu.findItem(R.id.CancelBtn);
        if (mi != null) {
            if (m_bCancelEnabled)
                mi.setVisible(true);
            else
                mi.setVisible(false);
        }

        mi = m_pMenu.findItem(R.id.BackBtn);
        if (mi != null) {
            if (m_bBackEnabled)
                mi.setVisible(true);
            else
                mi.setVisible(false);
        }

        mi = m_pMenu.findItem(R.id.ReloadBtn);
        if (mi != null) {
            if (m_bReloadEnabled)
                mi.setVisible(true);
            else
                mi.setVisible(false);
        }

        // The base implementation runs after the items are configured.
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * For the Back, Cancel and Reload ids, the subclass hook's result is returned directly and the
     * superclass is not consulted. With the default hooks these items therefore report false,
     * meaning not handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.BackBtn:
                return onMenuBackPressed();
            case R.id.CancelBtn:
                return onMenuCancelPressed();
            case R.id.ReloadBtn:
                return onReloadView();
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The default hooks return false, meaning the tap was not consumed. Subclasses override them
     * to act and return true.
     */
    protected boolean onMenuBackPressed() {
        return false;
    }

    protected boolean onMenuCancelPressed() {
        return false;
    }

    protected boolean onReloadView() {
        return false;
    }

    /**
     * Delegates to the lazily created timers manager, passing the timeout value through unchanged.
     */
    public void setTimeout(CRalvirexTimersManager.CTimeoutHanlder pTimeoutHandler, long timeoutULSECs)
    {
        if (m_pTimersManager == null){
            m_pTimersManager = new CRalvirexTimersManager();
        }

        m_pTimersManager.setTimeout(pTimeoutHandler, timeoutULSECs);
    }

    /**
     * Same delegation, adding the id and replace flag that the timers manager uses to identify and
     * possibly replace an existing timeout.
     */
    public void setTimeout(CRalvirexTimersManager.CTimeoutHanlder pTimeoutHandler, long timeoutULSECs, int nID, boolean bReplace)
    {
        if (m_pTimersManager == null){
            m_pTimersManager = new CRalvirexTimersManager();
        }

        m_pTimersManager.setTimeout(pTimeoutHandler, timeoutULSECs, nID, bReplace);
    }

    /**
     * Same lazy creation, then the manager's replace-and-set call for the given id.
     */
    public void replaceAndSetTimeout(CRalvirexTimersManager.CTimeoutHanlder pTimeoutHandler, long timeoutULSECs, int nID)
    {
        if (m_pTimersManager == null){
            m_pTimersManager = new CRalvirexTimersManager();
        }

        m_pTimersManager.replaceAndSetTimeout(pTimeoutHandler, timeoutULSECs, nID);
    }

    /**
     * Builds a route search request with empty company, text, route and id filters. It asks for
     * next-bus results with full-day schedule times in full formatted text. The start point is
     * chosen in order: the real coordinates if both are non-null, otherwise the plain coordinates
     * if both are non-null, otherwise 0,0. For example, a real latitude paired with a null real
     * longitude falls through to the plain pair.
     */
    public static CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest buildSearchRoutesForBrowserRequest(CEBLocation pWantedCurrentLocation, int routesSearchType, int daysAhead)
    {
        CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest pSearchRequest = new CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest();

        pSearchRequest.setSearchRoutesType(routesSearchType);
        pSearchRequest.setWithStationDescription(true);
        pSearchRequest.setMaxDaysAhead(daysAhead);
        pSearchRequest.setCompanyName("");
        pSearchRequest.setSearchText("");
        pSearchRequest.setRouteName("");
        pSearchRequest.setRoutesIDs("");

        //
        // Do we return for next bus only?
        //
        pSearchRequest.setForNextBus(true);

        //
        // We want full day scheduled time table
        //
        pSearchRequest.setFullDayScheduledTimes(true);

        //
        // And in full formmatted text
        //
        pSearchRequest.setFullFormatScheduledTimes(true);

        if ((pWantedCurrentLocation != null) && (pWantedCurrentLocation.getRealLatitude() != null) && (pWantedCurrentLocation.getRealLongitude() != null))
        {
            pSearchRequest.setLatitudeFrom(pWantedCurrentLocation.getRealLatitude());
            pSearchRequest.setLongitudeFrom(pWantedCurrentLocation.getRealLongitude());
        }
        else
        if ((pWantedCurrentLocation != null) && (pWantedCurrentLocation.getLatitude() != null) && (pWantedCurrentLocation.getLongitude() != null))
        {
            pSearchRequest.setLatitudeFrom(pWantedCurrentLocation.getLatitude());
            pSearchRequest.setLongitudeFrom(pWantedCurrentLocation.getLongitude());
        }
        else
        {
            // Without any usable location the origin is sent as latitude 0, longitude 0.
            pSearchRequest.setLatitudeFrom((double) 0);
            pSearchRequest.setLongitudeFrom((double) 0);
        }

        return pSearchRequest;
    }

    /**
     * Repeated calls with the same value return immediately. A start needs startLocationUpdates to
     * return non-null, and then four LiveData observers are registered with this fragment as
     * lifecycle owner. GPS use is turned on only when manual location is not already in use.
     * Manual updates set the manual flag but do not clear the GPS flag, so both kinds of callback
     * can keep firing.
     */
    public void monitorLocationUpdates(boolean bMonitor)
    {
        if (m_bMonitoringLocationUpdates == true && bMonitor == true)
            return;

        if (m_bMonitoringLocationUpdates == false && bMonitor == false)
            return;

        if (bMonitor == true) {
            // On a null result, the monitoring flag stays false, so a later call with true tries
            // to start again.
            if (m_pLocationManager.startLocationUpdates()!=null) {
                m_bMonitoringLocationUpdates = true;
                if (isUseManualLocation() == false)
                    setUseGPSLocation(true);

                m_pLocationManager.getManualLocationNameLiveData().observe(this, new Observer<CEBLocation>() {
                    @Override
                    public void onChanged(CEBLocation pLocation) {
                        setUseManualLocation(true);
                        onNewManualLocationName(pLocation);
                    }
                });

                m_pLocationManager.getGPSLocationNameLiveData().observe(this, new Observer<CEBLocation>() {
                    @Override
                    public void onChanged(CEBLocation pLocation) {
                        if (isUseGPSLocation())
                            onNewGPSLocationName(pLocation, 1);
                    }
                });

                m_pLocationManager.getManualLocationLiveData().observe(this, new Observer<CEBLocation>() {
                    @Override
                    public void onChanged(CEBLocation pLocation) {
                        setUseManualLocation(true);
                        onNewManualLocation(pLocation);
                    }
                });

                m_pLocationManager.getGPSLocationLiveData().observe(this, new Observer<CLLocation>() {
                    @Override
                    public void onChanged(CLLocation pLocation) {
                        if (isUseGPSLocation())
                            onNewGPSLocation(pLocation);
                    }
                });
            }
            else {
                // The subclass decides how to react when no location service could be started, for
                // example by prompting the user.
                onNoLocationServicesActive();
            }
        }
        else {
            // Stopping clears the GPS flag and removes only this fragment's observers before
            // stopping updates. The manual-location flag is left as it was.
            m_bMonitoringLocationUpdates = false;
            setUseGPSLocation(false);

            m_pLocationManager.getGPSLocationLiveData().removeObservers(this);
            m_pLocationManager.getGPSLocationNameLiveData().removeObservers(this);
            m_pLocationManager.getManualLocationLiveData().removeObservers(this);
            m_pLocationManager.getManualLocationNameLiveData().removeObservers(this);
            m_pLocationManager.stopLocationUpdates();
        }
    }

    protected abstract void onNoLocationServicesActive();
    public abstract void onNewGPSLocation(CLLocation pLocation);
    public abstract void onNewGPSLocationName(CEBLocation pLocation, int nLocalityLevel);

    /**
     * Manual-location hooks are optional. By default they do nothing, while the manual flag is
     * still set by the observer.
     */
    public void onNewManualLocationName(CEBLocation pLocation) {
    }

    public void onNewManualLocation(CEBLocation pLocation) {
    }

    public void setUseManualLocation(boolean bUseLocation)
    {
        m_bUseManualLocation = bUseLocation;
    }

    /**
     * A simulated location forces GPS callbacks through whatever the flag holds.
     */
    public boolean isUseGPSLocation()
    {
        if (EBLocationManager.useSimulatedLocation())
            return true;

        return m_bUseGPSLocation;
    }

    public void setUseGPSLocation(boolean bUseLocation)
    {
        m_bUseGPSLocation = bUseLocation;
    }

    public boolean isUseManualLocation()
    {
        return m_bUseManualLocation;
    }


    // Parent Fragment implements that method, we pass it to on to our parents, until it get to the activity that actually data
    public boolean getStartupParams(CRouteScheduleFragment.startupParams pParams) throws NoSuchMethodException {
        // The request first goes to the parent fragment, which repeats this same lookup on its own
        // parent and then its activity. A missing or non-CEBBaseFragment parent throws, and the
        // error is caught. If no parent returns true, the hosting CBaseNativeActivity is asked.
        // When the activity is absent or of another type, NoSuchMethodException is thrown. With
        // two nested levels whose lookups all return false, the activity is asked once per level.
        try {
            boolean bRet = ((CEBBaseFragment) getParentFragment()).getStartupParams(pParams);
            if (bRet == true)
                return bRet;
        } catch (Exception e) {

        }

        try {
            CBaseNativeActivity pActivity = (CBaseNativeActivity) getActivity();
            boolean bRet = pActivity.getStartupParams(pParams);

            return bRet;
        } catch (Exception e) {
            throw new NoSuchMethodException();
        }
    }

    // Parent Fragment implements that method, we pass it to on to our parents, until it get to the activity that actually data
    public boolean getStartupParams(CDriverTripsFragment.startupParams pParams) throws NoSuchMethodException {
        // Same parent-first, then-activity lookup, for the driver trips screen's parameters.
        try {
            boolean bRet = ((CEBBaseFragment) getParentFragment()).getStartupParams(pParams);
            if (bRet == true)
                return bRet;
        } catch (Exception e) {

        }

        try {
            CBaseNativeActivity pActivity = (CBaseNativeActivity) getActivity();
            boolean bRet = pActivity.getStartupParams(pParams);

            return bRet;
        } catch (Exception e) {
            throw new NoSuchMethodException();
        }
    }

    // Parent Fragment implements that method, we pass it to on to our parents, until it get to the activity that actually data
    public boolean getStartupParams(CAltRoutesFragment.startupParams pParams) throws NoSuchMethodException {
        // Same lookup, for the alternative routes screen's parameters.
        try {
            boolean bRet = ((CEBBaseFragment) getParentFragment()).getStartupParams(pParams);
            if (bRet == true)
                return bRet;
        } catch (Exception e) {

        }

        try {
            CBaseNativeActivity pActivity = (CBaseNativeActivity) getActivity();
            boolean bRet = pActivity.getStartupParams(pParams);

            return bRet;
        } catch (Exception e) {
            throw new NoSuchMethodException();
        }
    }

    // Parent Fragment implements that method, we pass it to on to our parents, until it get to the activity that actually data
    public boolean getStartupParams(CFavRoutesListFragment.startupParams pParams) throws NoSuchMethodException {
        // Same lookup, for the favorite routes list's parameters.
        try {
            boolean bRet = ((CEBBaseFragment) getParentFragment()).getStartupParams(pParams);
            if (bRet == true)
                return bRet;
        } catch (Exception e) {

        }

        try {
            CBaseNativeActivity pActivity = (CBaseNativeActivity) getActivity();
            boolean bRet = pActivity.getStartupParams(pParams);

            return bRet;
        } catch (Exception e) {
            throw new NoSuchMethodException();
        }
    }

    // Parent Fragment implements that method, we pass it to on to our parents, until it get to the activity that actually data
    public boolean getStartupParams(CFavoritesFragment.startupParams pParams) throws NoSuchMethodException {
        // Same lookup, for the favorites screen's parameters.
        try {
            boolean bRet = ((CEBBaseFragment) getParentFragment()).getStartupParams(pParams);
            if (bRet == true)
                return bRet;
        } catch (Exception e) {

        }

        try {
            CBaseNativeActivity pActivity = (CBaseNativeActivity) getActivity();
            boolean bRet = pActivity.getStartupParams(pParams);

            return bRet;
        } catch (Exception e) {
            throw new NoSuchMethodException();
        }
    }

    // Parent Fragment implements that method, we pass it to on to our parents, until it get to the activity that actually data
    public boolean getStartupParams(CFavStopsListFragment.startupParams pParams) throws NoSuchMethodException {
        // Same lookup, for the favorite stops list's parameters.
        try {
            boolean bRet = ((CEBBaseFragment) getParentFragment()).getStartupParams(pParams);
            if (bRet == true)
                return bRet;
        } catch (Exception e) {

        }

        try {
            CBaseNativeActivity pActivity = (CBaseNativeActivity) getActivity();
            boolean bRet = pActivity.getStartupParams(pParams);

            return bRet;
        } catch (Exception e) {
            throw new NoSuchMethodException();
        }
    }

    // Parent Fragment implements that method, we pass it to on to our parents, until it get to the activity that actually data
    public boolean getStartupParams(CFavTripPlansListFragment.startupParams pParams) throws NoSuchMethodException {
        // Same lookup, for the favorite trip plans list's parameters.
        try {
            boolean bRet = ((CEBBaseFragment) getParentFragment()).getStartupParams(pParams);
            if (bRet == true)
                return bRet;
        } catch (Exception e) {

        }

        try {
            CBaseNativeActivity pActivity = (CBaseNativeActivity) getActivity();
            boolean bRet = pActivity.getStartupParams(pParams);

            return bRet;
        } catch (Exception e) {
            throw new NoSuchMethodException();
        }
    }

    // Parent Fragment implements that method, we pass it to on to our parents, until it get to the activity that actually data
    public boolean getStartupParams(CPlainStopsListFragment.startupParams pParams) throws NoSuchMethodException {
        // Same lookup, for the plain stops list's parameters.
        try {
            boolean bRet = ((CEBBaseFragment) getParentFragment()).getStartupParams(pParams);
            if (bRet == true)
                return bRet;
        } catch (Exception e) {

        }

        try {
            CBaseNativeActivity pActivity = (CBaseNativeActivity) getActivity();
            boolean bRet = pActivity.getStartupParams(pParams);

            return bRet;
        } catch (Exception e) {
            throw new NoSuchMethodException();
        }
    }

    // Parent Fragment implements that method, we pass it to on to our parents, until it get to the activity that actually data
    public boolean getStartupParams(CRouteStopsListFragment.startupParams pParams) throws NoSuchMethodException {
        // Same lookup, for the route stops list's parameters.
        try {
            boolean bRet = ((CEBBaseFragment) getParentFragment()).getStartupParams(pParams);
            if (bRet == true)
                return bRet;
        } catch (Exception e) {

        }

        try {
            CBaseNativeActivity pActivity = (CBaseNativeActivity) getActivity();
            boolean bRet = pActivity.getStartupParams(pParams);

            return bRet;
        } catch (Exception e) {
            throw new NoSuchMethodException();
        }
    }

    // Parent Fragment implements that method, we pass it to on to our parents, until it get to the activity that actually data
    public boolean getStartupParams(CStopRoutesListFragment.startupParams pParams) throws NoSuchMethodException {
        // Same lookup, for the stop routes list's parameters.
        try {
            boolean bRet = ((CEBBaseFragment) getParentFragment()).getStartupParams(pParams);
            if (bRet == true)
                return bRet;
        } catch (Exception e) {

        }

        try {
            CBaseNativeActivity pActivity = (CBaseNativeActivity) getActivity();
            boolean bRet = pActivity.getStartupParams(pParams);

            return bRet;
        } catch (Exception e) {
            throw new NoSuchMethodException();
        }
    }

    /**
     * The progress bar is looked up once per view and then cached. Without a view, or without the bar in
     * the layout, nothing is shown and no error escapes.
     */
    public void showProgressDialog()
    {
        try {
            // Before onCreateView, getView() is null, and the resulting exception is swallowed
            // below.
            if (m_pProgressBar == null)
                m_pProgressBar = (ProgressBar) getView().findViewById(R.id.progressbar);

            if (m_pProgressBar != null) {
                m_pProgressBar.setVisibility(View.VISIBLE);
            }
        }catch (Exception e)
        {

        }
    }

    /**
     * Only hides a bar that showProgressDialog has already cached. If it was never shown, or the
     * view was destroyed, nothing happens.
     */
    public void hideProgressDialog()
    {
        if (m_pProgressBar != null) {
            m_pProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the spinner with three entries: today, tomorrow and all week. Position 0 maps to
     * offset 0 and position 1 to offset 1, while the last position (2) is reported as offset 6.
     */
    protected void setWeekDaysSelectorSpinnerForRoutesList(Spinner pSpinner, final IWeekDaysSpinnerClickInterface pListener)
    {
        final String[] pTimesArray;

        Calendar calendar = Calendar.getInstance();

        String[] pTimesAllWeek = new String[3];
        pTimesAllWeek[0] = getString(R.string.today);
        pTimesAllWeek[1] = getString(R.string.tomorrow);
        pTimesAllWeek[2] = getString(R.string.all_week);

        pTimesArray = pTimesAllWeek;

        ArrayAdapter adapter = new ArrayAdapter(getActivity(),  R.layout.times_spinner_item_small, pTimesAllWeek);
        pSpinner.setAdapter(adapter);
        pSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The last entry ("all week") maps to a six day offset
                    if (position == pTimesArray.length - 1)
                        position = 6;

                    if (pListener != null)
                        pListener.onDayOffsetSelected(position, null);
                } catch (Exception e) {

                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // The initial selection is the all-week entry, index 2, which the listener reports as
        // offset 6.
        pSpinner.setSelection(2);
    }

    /**
     * Opens route info with driver mode always set to auto-start. The vehicle ref and departure
     * time are added only when non-null, with the time stored as its getTime() value, so the
     * receiving activity must handle both being absent.
     */
    public void onStartNavigation(Long nRouteID, boolean bAutoStartByVehicleRef, String pVehicleRef, Timestamp pDepartureTime)
    {
        Intent iRouteInfoIntent = new Intent(getActivity(), CRouteInfoActivity.class);
        iRouteInfoIntent.putExtra("routeID", nRouteID);
        iRouteInfoIntent.putExtra("autoStartDriverMode", true);
        iRouteInfoIntent.putExtra("autoStartByVehicleRef", bAutoStartByVehicleRef);

        if (pVehicleRef != null)
            iRouteInfoIntent.putExtra("vehicleRef", pVehicleRef);

        if (pDepartureTime != null)
            iRouteInfoIntent.putExtra("driverModeVehicleDepartureTime", pDepartureTime.getTime());

        startActivity(iRouteInfoIntent);
    }

    public void showWrongStopLocationDialog()
    {
        Intent iWbHelpIntent = new Intent(getActivity(), CEfobusAboutActivity.class);
        // The current time in milliseconds is appended as the t parameter, so each opening
        // requests a distinct page address.
        iWbHelpIntent.putExtra("webViewURL", String.format(Locale.US, "%s?t=%d", "https://www.transitapp.example/wrongBusStopLocation.html", (new Date()).getTime()));
        iWbHelpIntent.putExtra("webViewTitle", getString(R.string.efobus_wrong_stop_location_dialog_title));
        startActivity(iWbHelpIntent);
    }

    /**
     * True only when the location permission is granted and location services are switched on.
     * Either one missing gives false.
     */
    public static boolean isGPSEnabled(Context pContext)
    {
        return EBLocationManager.isLocationServicesPermissionGranted(pContext)
                && EBLocationManager.isLocationServicesEnabled(pContext);
    }
}
