/*
 * Base activity that applies the saved app language, tracks orientation changes, and listens for
 * bus-alert notifications while in the foreground. It also offers helpers for a progress bar, a
 * bottom HTML banner and scrolling a collapsing app bar. Observers for two notification codes are
 * registered in onResume and removed in onPause, onStop or onDestroy, guarded by m_bObserverAdded
 * so they are not added twice or removed when absent. Queued notifications are drained by
 * CBaseNotificationRunnable, which opens an alert-settings dialog or calls the subclass hook
 * onBusAlertsListUpdated. Each getStartupParams overload throws unless a subclass overrides it for
 * its fragment type.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.ui.fragments.CFavoritesFragment;
import il.co.ralvirex.WhereBus.ui.fragments.CRouteScheduleFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CAltRoutesFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CBusAlertSettingsDialog;
import il.co.ralvirex.WhereBus.ui.listFragments.CDriverTripsFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavRoutesListFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavStopsListFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavTripPlansListFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CPlainStopsListFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CRouteStopsListFragment;
import il.co.ralvirex.WhereBus.ui.listFragments.CStopRoutesListFragment;
import il.co.ralvirex.notificationCenter.CNotificationCenter;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.Locale;

import org.json.JSONException;

public abstract class CBaseNativeActivity extends CEBBaseActivity implements CServerFEDelegate {
    private ProgressBar m_pProgressBar;
    protected int m_CurrentOrientation;
    /**
     * Set by onConfigurationChanged when the orientation really changes, and cleared only by
     * onOrienationChangeCompleted.
     */
    protected boolean m_bOrientationChanged;
    /**
     * How far the app bar has collapsed, as a positive number: the negated AppBarLayout offset
     * recorded by the listener set in expandAppBar, 0 until that listener first fires.
     */
    private int m_LastVerticalOffset;
    private int m_LastContainerHeight;
    /**
     * Ensures the offset listener is added to the app bar only once.
     */
    private boolean m_bOffsetChangedListenerSet;
    private boolean m_bLayoutChangedListenerSet;
    /**
     * Mode of the previous expandAppBar call; starting at true means the first non-full-screen
     * call always scrolls.
     */
    private boolean m_bLastFullScren = true;
    protected CBaseNotificationRunnable m_pNotificationsHandler;
    /**
     * True while both notification observers are registered; it keeps add and remove calls paired.
     */
    private boolean m_bObserverAdded;
    private WebView m_pBottomNotificationWebView;
    /**
     * Set once the bottom web view lookup has been tried, so a layout without that view is not
     * searched again.
     */
    private boolean bBottomViewChecked;
    protected boolean m_bRealtimeForStopsTimerPending;
    protected RecyclerView m_pRecyclerView;

    abstract protected void onBusAlertsListUpdated();

    // the saved state is cleared so that the activity is not restored from it
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Activity activity = this;
        // Baseline orientation that onConfigurationChanged compares against.
        m_CurrentOrientation =getResources().getConfiguration().orientation;

        // Maps the stored language code to a locale; a null or unrecognised code falls back to
        // Hebrew.
        final String sCurrentLang = CWhereBusApp.getCurrentLangCode();
        if ((sCurrentLang != null) && sCurrentLang.equals("eng")) {
             CWhereBusApp.setLocale(activity, Locale.US);
        } else if ((sCurrentLang != null) && sCurrentLang.equals("rus")) {
            CWhereBusApp.setLocale(activity, new Locale.Builder().setLanguage("ru").build());
        } else if ((sCurrentLang != null) && sCurrentLang.equals("fra")){
            CWhereBusApp.setLocale(activity, new Locale.Builder().setLanguage("fr").build());
        } else if ((sCurrentLang != null) && sCurrentLang.equals("ara")){
            CWhereBusApp.setLocale(activity, new Locale.Builder().setLanguage("ar").build());
        } else {
            CWhereBusApp.setLocale(activity, new Locale.Builder().setLanguage("he").build());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real orientation change sets the flag; other configuration changes leave it as it
        // was.
        if (newConfig.orientation != m_CurrentOrientation) {
            m_CurrentOrientation = newConfig.orientation;
            m_bOrientationChanged = true;
        }
    }

    protected void onOrienationChangeCompleted() {
        // Until a subclass calls this, m_bOrientationChanged stays true after a rotation.
        m_bOrientationChanged = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkInterstitialAd();
        // A fresh handler is created each time the observers are added; onPause removes them and
        // clears the flag, so this runs again on every resume.
        if(!m_bObserverAdded) {
            m_pNotificationsHandler = new CBaseNotificationRunnable();
            CNotificationCenter
                    .addObserver(CNotificationCenter.NotificationMessageCode.showBusAlertNotification, m_pNotificationsHandler);
            CNotificationCenter
                    .addObserver(CNotificationCenter.NotificationMessageCode.busAlertsListUpdated, m_pNotificationsHandler);
            m_bObserverAdded = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Guarded by the flag, so once onPause has removed the observers this block does nothing.
        if(m_bObserverAdded) {
            CNotificationCenter.removeObserver(m_pNotificationsHandler,
                    CNotificationCenter.NotificationMessageCode.showBusAlertNotification);
            CNotificationCenter.removeObserver(m_pNotificationsHandler,
                    CNotificationCenter.NotificationMessageCode.busAlertsListUpdated);
            m_bObserverAdded = false;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(m_bObserverAdded) {
            CNotificationCenter.removeObserver(m_pNotificationsHandler,
                    CNotificationCenter.NotificationMessageCode.showBusAlertNotification);
            CNotificationCenter.removeObserver(m_pNotificationsHandler,
                    CNotificationCenter.NotificationMessageCode.busAlertsListUpdated);
            m_bObserverAdded = false;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        if(m_bObserverAdded) {
            CNotificationCenter.removeObserver(m_pNotificationsHandler,
                    CNotificationCenter.NotificationMessageCode.showBusAlertNotification);
            CNotificationCenter.removeObserver(m_pNotificationsHandler,
                    CNotificationCenter.NotificationMessageCode.busAlertsListUpdated);
            m_bObserverAdded = false;
        }
    }
    /**
     * Default no-op server callbacks; subclasses override them to react to responses or failures.
     */
    @Override
    public void onServerRequestFailed(CServerFE poServer, CDictionary pErrorInfo) {

    }

    @Override
    public void onServerResponse(CServerFE poServer, CDictionary pParams, CTrailcorderFIX.Cmessage_Base pRequest) throws JSONException {

    }

    /**
     * Default for this fragment type: throws, so only a subclass that overrides the overload for a
     * given fragment supplies its params; every other overload below behaves the same.
     */
    public boolean getStartupParams(CRouteScheduleFragment.startupParams params) throws NoSuchMethodException {
        throw new NoSuchMethodException();
    }

    public boolean getStartupParams(CDriverTripsFragment.startupParams params) throws NoSuchMethodException {
        throw new NoSuchMethodException();
    }

    public boolean getStartupParams(CAltRoutesFragment.startupParams params) throws NoSuchMethodException {
        throw new NoSuchMethodException();
    }

    public boolean getStartupParams(CFavRoutesListFragment.startupParams params) throws NoSuchMethodException {
        throw new NoSuchMethodException();
    }

    public boolean getStartupParams(CFavoritesFragment.startupParams params) throws NoSuchMethodException {
        throw new NoSuchMethodException();
    }

    public boolean getStartupParams(CFavStopsListFragment.startupParams params) throws NoSuchMethodException {
        throw new NoSuchMethodException();
    }

    public boolean getStartupParams(CFavTripPlansListFragment.startupParams params) throws NoSuchMethodException {
        throw new NoSuchMethodException();
    }

    public boolean getStartupParams(CPlainStopsListFragment.startupParams params) throws NoSuchMethodException {
        throw new NoSuchMethodException();
    }

    public boolean getStartupParams(CRouteStopsListFragment.startupParams params) throws NoSuchMethodException {
        throw new NoSuchMethodException();
    }

    public boolean getStartupParams(CStopRoutesListFragment.startupParams params) throws NoSuchMethodException {
        throw new NoSuchMethodException();
    }

    /**
     * Looks the bar up lazily and caches it; if the layout has no progressbar view nothing is
     * shown, and the lookup is retried on the next call.
     */
    public void showProgressDialog() {
        try {
            if (m_pProgressBar == null) {
                m_pProgressBar = findViewById(R.id.progressbar);
            }
            if (m_pProgressBar != null) {
                m_pProgressBar.setVisibility(View.VISIBLE);
            }

        } catch (Exception ignored) {
        }
    }

    /**
     * Does nothing until showProgressDialog has found the bar.
     */
    public void hideProgressDialog() {
        if (m_pProgressBar != null) {
            m_pProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * After a 100 ms delay, measures the view at its current width with unbounded height and sets
     * the pager's height to the result, so the pager fits its page. For example, a page measuring
     * 420 px tall in a 600 px pager shrinks the pager to 420. Layout params are reassigned only
     * when the height differs, which avoids a needless relayout; errors are swallowed.
     */
    protected void reMeasureViewSize(final ViewPager2 viewPager, final View view)  {
        try {
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        int width = View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY);
                        int height = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        view.measure(width, height);

                        ViewGroup.LayoutParams layoutParams = viewPager.getLayoutParams();
                        if (layoutParams.height != view.getMeasuredHeight()) {
                            layoutParams.height = view.getMeasuredHeight();
                            viewPager.setLayoutParams(layoutParams);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }, 100);
        } catch (Exception ignored) {
        }
    }

    /**
     * Acts only when bit 0x10 is set in the message's query flags; otherwise the banner keeps its
     * current state. A non-null bottom message is wrapped in a centred div and shown; a null
     * message hides the banner.
     */
    protected void showBottomNotificationMessage(CTrailcorderFIX.Cmessage_Base pMsgBase) {
        if ((pMsgBase != null)&&(pMsgBase.getBaseQueryFlags() != null)) {
            if((pMsgBase.getBaseQueryFlags() & 0x10)!=0) {
                if (m_pBottomNotificationWebView == null) {
                    // The web view is looked up once; if the layout lacks it, every later call
                    // returns here.
                    if (bBottomViewChecked) {
                         return;
                    }
                    m_pBottomNotificationWebView = findViewById(R.id.bottom_notification_webview);
                    bBottomViewChecked = true;
                    if(m_pBottomNotificationWebView == null ) {
                        return;
                    }
                }
                if (pMsgBase.getBaseBottomMsg() != null) {
                    // Base64 encoding keeps characters such as # and % in the message from being
                    // read as URL syntax by loadData.
                    String encodedHtml = Base64.encodeToString(("<div align=\"center\" width=\"100%\">" + pMsgBase.getBaseBottomMsg() + "</div>").getBytes(), Base64.NO_PADDING);
                    m_pBottomNotificationWebView.loadData(encodedHtml, "text/html; charset=utf-8", "base64");
                    m_pBottomNotificationWebView.setVisibility(View.VISIBLE);
                } else {
                    m_pBottomNotificationWebView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Feeds lScrollBy px of vertical scroll into the view's nested-scrolling parents on the main
     * thread. dispatchNestedPreScroll first lets a parent such as the app bar consume it, then
     * dispatchNestedScroll reports the full amount as unconsumed y.
     */
    private void scrollAppBar(final View view, final int lScrollBy) {
        Handler handler = new Handler(Looper.getMainLooper());
        // run the nested scroll on the main thread
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.startNestedScroll(View.SCROLL_AXIS_VERTICAL);
                int[] aiConsumed = new int[2];
                int[] offsetInWindow = new int[2];
                boolean result = view.dispatchNestedPreScroll(0,lScrollBy,aiConsumed, offsetInWindow);
                if(CWhereBusApp.DebugMode()) {
                    Log.d("CBaseNativeActivity", String.format(
                            Locale.US, "result = %d scrollby =%d consumed = %d offset = %d", result ? 1 : 0, lScrollBy, aiConsumed[1], offsetInWindow[1]));
                }
                int[] aiOffsets = new int[2];
                aiOffsets[0] = 0;
                aiOffsets[1] = -lScrollBy;
                boolean result2 = view.dispatchNestedScroll(0,0,0,lScrollBy, aiOffsets);
                if(CWhereBusApp.DebugMode()) {
                    Log.d("CBaseNativeActivity", String.format(Locale.US,"result = %d offset = %d", result2 ? 1 : 0, aiOffsets[1]));
                }
            }
        });
    }

    /**
     * Scrolls the app bar so that its collapsed distance reaches a target: 2 px in full screen,
     * otherwise half the root height minus the content height. For example, root 1200 and content
     * 400 give a target of 200; with a last offset of 50 the bar is scrolled by 150.
     */
    public void expandAppBar(final View rootContent, final  View contentToScrollTo, final boolean bFullScreen, final boolean bExpand) {
        if (contentToScrollTo == null) {
            return;
        }
        View recyclerView = contentToScrollTo;
        // Walks up from the content to the first NestedScrollView below rootContent; rootContent
        // must be an ancestor of contentToScrollTo for this walk to end.
        while(!recyclerView.equals(rootContent)) {
            if(recyclerView.getClass() == NestedScrollView.class) {
                break;
            }
            recyclerView = (View)recyclerView.getParent();
        }
        // no scroll view found below the root - use the content view itself
        if (recyclerView.equals(rootContent)) {
            recyclerView = contentToScrollTo;
        }
        // Only an exact NestedScrollView matches here and in the loop, not a subclass.
        if(recyclerView.getClass() == NestedScrollView.class) {
            try {
                // dispatch a down/up touch pair to the scroll view before scrolling
                MotionEvent oDownEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_DOWN, 0, 0, 0);
                ((NestedScrollView) recyclerView).dispatchTouchEvent(oDownEvent);
                MotionEvent oUpEvent = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(),
                        MotionEvent.ACTION_UP, 0, 0, 0);
                ((NestedScrollView) recyclerView).dispatchTouchEvent(oUpEvent);
            } catch (Exception ignored) {
            }
        }
        // The chosen view's direct parent must be an AppBarLayout, or this cast fails.
        final AppBarLayout pAppBar = (AppBarLayout)recyclerView.getParent();
        if (!m_bOffsetChangedListenerSet) {
            pAppBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // The offset reported by AppBarLayout is zero or negative, so it is stored
                    // negated as a positive collapsed distance.
                    m_LastVerticalOffset = -1 * verticalOffset;
                }
            });
            m_bOffsetChangedListenerSet = true;
        }
        int iAppBarCurrentHeight = rootContent.getHeight();
        int iScrollBy;
        int iContentHeight = 0;
        if (bFullScreen) {
            // In full screen the target offset is 2 px.
            iScrollBy = 2;
        } else {
            if (contentToScrollTo != null) {
                iContentHeight = contentToScrollTo.getHeight();
            }
            iScrollBy = (iAppBarCurrentHeight / 2) - iContentHeight;
        }
        //do this only if not switching modes or need to scroll up to keep last state
        if(bFullScreen == m_bLastFullScren) {
            // In the same mode, an expand request is skipped when the target is at or past the
            // current offset and the bar has already moved at least 5 px.
            if (((iScrollBy - m_LastVerticalOffset) >= 0) && bExpand) {//keep list visible in full screen mode, if possible
                if(m_LastVerticalOffset >= 5) {
                    m_bLastFullScren = bFullScreen;
                    return;
                }
            }
        }
        // Scrolls by the gap between the target and the current offset; for example, a full-screen
        // target of 2 with an offset of 80 scrolls by -78.
        scrollAppBar(recyclerView, iScrollBy - m_LastVerticalOffset);
        m_bLastFullScren = bFullScreen;
    }

    /**
     * Drains every queued notification in one run; an exception from one is printed and the loop
     * moves on to the next.
     */
    class CBaseNotificationRunnable extends CNotificationCenter.CNotificationRunnable {
        @Override
        public void run() {
            CNotificationCenter.CNotification notification = getNextNotification();
            while (notification != null) {
                try {
                    switch (notification.getMsgCode()) {
                        case showBusAlertNotification:
                            // The delegate builds a CBusAlertSettingsDialog for the route and bus
                            // data and shows it under the tag "busAlertEdit"; a null dialog or a
                            // creation error shows nothing.
                            showBusAlertNotification(notification.getData(), true, new CRalvirexActivity.IBusAlertDelegate() {
                                @Override
                                public void onShowBusAlert(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pLineRoute, CTrailcorderFIX.Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts pBusData) {
                                    CBusAlertSettingsDialog dialog;
                                    try {
                                        dialog = CBusAlertSettingsDialog.create(pLineRoute, pBusData, CBaseNativeActivity.this);
                                        if (dialog != null) {
                                            dialog.show(getSupportFragmentManager(), "busAlertEdit");
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            });
                            break;
                        case busAlertsListUpdated:
                            // Lets the concrete activity refresh whatever depends on the alert
                            // list.
                            onBusAlertsListUpdated();
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                notification = getNextNotification();
            }
        }
    }
}
