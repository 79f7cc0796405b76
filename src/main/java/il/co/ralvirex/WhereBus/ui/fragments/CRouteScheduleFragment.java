/*
 * Shows a route's timetable for one chosen stop over the next seven days, mixing the printed
 * schedule with live and historical bus data fetched from the server. Picking a stop in the
 * spinner starts two stop-times requests, one for the route's first station and one for the chosen
 * stop. When both replies are in, the day buttons go live and today is clicked. Today's view is
 * then rebuilt from the stop's arrival history and enriched with next-bus replies. The day being
 * shown, the cached replies and m_pStopTimes are shared by all these callbacks.
 */
package il.co.ralvirex.WhereBus.ui.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.MainActivity;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CRouteStopDailyStopTimesDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CStopTimes;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;
import il.co.ralvirex.WhereBus.ui.listAdapters.CRouteStopDailyScheduleListAdapter;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;

/**
 * Fragment that also serves as the server delegate for its own requests, so every reply it asks
 * for comes back through onServerResponse and is routed by message type.
 */
public class CRouteScheduleFragment extends CEBBaseFragment implements CServerFEDelegate {

    /** interface for communications with parent activity */
    public interface startupParams {
        /**
         * Called with the route description and an optional stop sequence number to preselect; the
         * implementation here forwards both to initialize.
         */
        public abstract void setParams(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse routeInfoRsp, Integer nearByStopSeq);
    }
    
    /**
     * Receives map and alert actions; each use checks it for null, so the fragment works without a
     * listener.
     */
    private IClickListener              m_pListener;
    /**
     * Built anew in onViewCreated and handed to getStartupParams so the owner can supply the route
     * data.
     */
    private startupParams               m_pSetParamsCallback;

    /** parameters on this fragment */
    private CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse routeInfoRsp;
    /**
     * GTFS sequence number of the stop to preselect, or null when there is none or initialize
     * rejected the value.
     */
    private Integer                     m_pNearByStopSeq;
    private DateFormat                  m_pDateFormat;
    /**
     * Adapter position to scroll to once the fragment resumes; zero means nothing is pending.
     */
    private int                         m_ScrollToEntryOnResume;
    /**
     * When true, the next spinner selection also asks the listener to show the stop on the map;
     * the spinner callback sets it back to true after every selection.
     */
    private boolean                     m_bUpdateMapAfterSelectStop;
    /**
     * Spinner position of the stop whose data is being shown, used as an index into routeInfoRsp's
     * stations.
     */
    private int                         m_LastPositionQueried;
    /**
     * Route-station ID of the selected stop, compared with reply fields to drop replies for a stop
     * that is no longer selected.
     */
    private Long                        m_pLastRouteStationIDQueried;
    /**
     * Vehicle ref whose row gets flagged as the current bus when live times are matched.
     */
    private String                      m_pVehicleRefCandidate;

    /** UI components */
    private TextView                    m_pDateTextView;
    private TextView                    m_pWeekDayTextView;
    private TextView                    m_pWeekDayLabel;
    private TextView                    m_pTimesList;
    private RelativeLayout[]            m_pDaysBtns;
    private String[]                    m_pDaysOfTheWeek;
    private NestedScrollView            m_pScrollView;
    private int                         m_ParentScrollViewScrollY;
    private int                         m_ParentScrollViewPadding;
    private View                        m_pTopLevelLayout;
    private Spinner                     m_pStopsSpinner;
    private CardView                    m_StopTimesTableTitleCardView;
    private LinearLayout                m_pNextBusTitleLayout;
    private TextView                    m_pVehicleRefTitle;
    private RecyclerView                m_pRecyclerView;
    private CRouteStopDailyScheduleListAdapter m_pStopTimesAdapter;

    /**
     * Offset in days from today of the day button last clicked, 0 to 6; live times are applied
     * only while it is 0.
     */
    private int                         m_CurrentDayOffsetDisplayed;
    /**
     * Set once both stop-times replies for the selected stop have arrived; onResume replays a
     * saved next-bus reply only when it is true.
     */
    private boolean                     m_bCanShowNextBusTimes;

    /** cached data for server responses */
    private CTrailcorderFIX.Cmessage_GetStopTimesResponse         m_pLastStopTimesResponse;
    /**
     * Stop-times reply for the route's first station, the source of the departure column.
     */
    private CTrailcorderFIX.Cmessage_GetStopTimesResponse         m_pLastStopDepartureTimesResponse;
    /**
     * Next-bus reply handed over by the owner, applied in onResume and then discarded.
     */
    private CTrailcorderFIX.Cmessage_GetNextBusTimeResponse       m_pLastGetNextBusTimeResponseFromParent;
    /**
     * Last arrival-history reply, kept so today's button can rebuild the list from it without a
     * new request.
     */
    private CTrailcorderFIX.Cmessage_GetStationNextBusHistoryResponse m_pLastNextBusHistoryResponse;

    private ArrayAdapter                            m_pSpinnerAdapter;
    private ArrayList<String>                       m_pStopsForSpinner;

    /**
     * Rows currently shown in the list; null while a day is being rebuilt, which makes
     * onGetNextBusTimeResponse ignore live data.
     */
    private ArrayList<CStopTimes>       				m_pStopTimes;
    
    /**
     * Station index stored in every row built afterwards; setBusAlertID uses it to find the row's
     * station.
     */
    private int                                     m_LastNextBusHistoryStopIndex;

    public CRouteScheduleFragment() {
        // Required empty public constructor
    }

    /**
     * Stored only; it takes effect at the next matching of live times.
     */
    public void setVehicleRefCandidate(String VehicleRefCandidate) {
        m_pVehicleRefCandidate = VehicleRefCandidate;
    }

    /**
     * Only stored here; onResume applies it if the schedule is ready by then.
     */
    public void saveGetNextBusTimeResponse(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse rsp) {
        m_pLastGetNextBusTimeResponseFromParent = rsp;
    }
    
    /** re-display the schedule of the currently selected day */
    public void refreshCurrentScheduleView() {
    	// Re-runs the click handler of the displayed day so its rows are rebuilt; before the day
    	// buttons have handlers the click has no effect.
    	m_pDaysBtns[m_CurrentDayOffsetDisplayed].performClick();
    }

    /**
     * Same replay as refreshCurrentScheduleView, but any exception, for example before the buttons
     * exist, is ignored.
     */
    public void onBusAlertsListUpdated() {
        try {
            m_pDaysBtns[m_CurrentDayOffsetDisplayed].performClick();
        } catch (Exception e) {

        }
    }

    public void setOnClickListener(IClickListener listener) {
        m_pListener = listener;
    }

    /**
     * Stores the route data and builds one spinner label per station, in station order, so spinner
     * position i maps to stations[i].
     */
    private void initialize(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse rsp, Integer nearByStopSeq) {
        routeInfoRsp = rsp;
        m_pNearByStopSeq = nearByStopSeq;

        m_pStopsForSpinner = new ArrayList<>();
        CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations[] arr = rsp.getStations();
        for (CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations cgroup : arr) {
            // Each label is the GTFS sequence, the station name and the displayable stop ID, e.g.
            // "3. Central 12345".
            m_pStopsForSpinner.add(String.format(Locale.US, "%d. %s %s",
                    cgroup.getGTFSSeq(),
                    cgroup.getStationName(),
                    CGeneralUtils.getGTFSStopIDToDisplay(cgroup.getGTFSStopID()))
            );
        }

        // The preselection is dropped when there are no stations, none was given, or it is
        // negative or above the last station's sequence; the size check comes first, so
        // arr[arr.length - 1] is never read on an empty array.
        if (m_pStopsForSpinner.size() == 0 || nearByStopSeq == null ||
                nearByStopSeq < 0 || nearByStopSeq > arr[arr.length - 1].getGTFSSeq()) {
            m_pNearByStopSeq = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_route_schedule, container, false);
    }

    /**
     * Wires the stop spinner, the seven day buttons and the stop-times list, and asks the owner
     * for the route data if it is not already held.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Cleared before the startup callback, so only a preselection delivered through initialize
        // on this pass can survive; when routeInfoRsp is already set, none is kept.
        m_pNearByStopSeq = null;

        // getting parent's data
        m_pSetParamsCallback = new startupParams() {
            @Override
            public void setParams(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse rsp, Integer nearByStopSeq) {
                initialize(rsp, nearByStopSeq);
            }
        };
        // Asks for route data only when none is held, so a recreated view keeps the earlier data;
        // a failure here is ignored.
        try {
            if (routeInfoRsp == null)
                getStartupParams(m_pSetParamsCallback);
        } catch (Exception e) {}

        m_pDateFormat = null;
        m_pDaysOfTheWeek = null;
        m_pLastStopTimesResponse = null;

        m_pScrollView = getView().findViewById(R.id.route_schedule_nested_scroll_view);

        // The adapter wraps the label list built by initialize, so labels and station positions
        // stay aligned.
        m_pSpinnerAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, m_pStopsForSpinner);
        m_pSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        m_pDateFormat       = CGeneralUtils.getDateFormat();
        m_pDaysOfTheWeek    = getResources().getStringArray(R.array.days_of_the_week_full_names);
        m_pTopLevelLayout   = view.findViewById(R.id.top_level_layout);
        m_pStopsSpinner     = view.findViewById(R.id.stops_spinner);
        m_pStopsSpinner.setAdapter(m_pSpinnerAdapter);

        m_StopTimesTableTitleCardView = view.findViewById(R.id.stop_times_title_card_view);
        m_pNextBusTitleLayout = view.findViewById(R.id.next_bus_title_layout);
        m_pVehicleRefTitle = view.findViewById(R.id.vehicle_ref_title);

        // Each selection drops every cached reply, since they belong to the previous stop, and
        // then requests fresh schedules.
        m_pStopsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View selectedItemView, int position, long id) {
                CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations[] stations = routeInfoRsp.getStations();
                m_pLastStopDepartureTimesResponse = null;
                m_pLastStopTimesResponse = null;
                m_pLastNextBusHistoryResponse = null;
                // The first station's schedule is always requested, because it supplies the
                // departure times shown beside the selected stop's times.
                onGetStopSchedule(0);
                m_pLastRouteStationIDQueried = stations[position].getRouteStationID();
                m_LastPositionQueried = position;
                // Position 0 is the first station itself, so a second request would duplicate the
                // one just sent.
                if (position > 0) {
                    onGetStopSchedule(position);
                }
                // Skipped for a selection made while the flag is false; the flag is then reset, so
                // later user picks always move the map.
                if (m_bUpdateMapAfterSelectStop && m_pListener != null) {
                    m_pListener.onShowStopOnMapClick(stations[position].getGTFSSeq());
                }
                m_bUpdateMapAfterSelectStop = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // calendar
        Calendar cal = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK is 1 for Sunday through 7 for Saturday, so subtracting one yields a
        // 0-based array index.
        int today = cal.get(Calendar.DAY_OF_WEEK);

        m_pDateTextView = view.findViewById(R.id.date);
        m_pWeekDayTextView = view.findViewById(R.id.day_of_the_week);
        m_pWeekDayLabel = view.findViewById(R.id.day_label);
        m_pTimesList = view.findViewById(R.id.times_list);

        LinearLayout weekDayLayout = view.findViewById(R.id.week_days_layout);

        // One button per day from today up to six days ahead; a button's index is its day offset,
        // used throughout as m_CurrentDayOffsetDisplayed.
        m_pDaysBtns = new RelativeLayout[7]; // days of the week
        for (int i = 0; i < m_pDaysBtns.length; i++) {
            // initialize button
            LinearLayout oneDayBtnLayout = (LinearLayout) getLayoutInflater().inflate(R.layout.week_day_btn, weekDayLayout, false);
            // Each template holds a button and a gap view; both are moved into the week row, and
            // the last button gets no gap, giving seven buttons and six gaps.
            m_pDaysBtns[i] = oneDayBtnLayout.findViewById(R.id.single_day_layout);
            oneDayBtnLayout.removeView((RelativeLayout) m_pDaysBtns[i]);
            weekDayLayout.addView(m_pDaysBtns[i]);
            if (i < m_pDaysBtns.length - 1) {
                View viewOfGap = oneDayBtnLayout.findViewById(R.id.week_day_gap); // gap between two text views
                oneDayBtnLayout.removeView(viewOfGap);
                weekDayLayout.addView(viewOfGap);
            }

            // set day of the week
            TextView weekDayTextView = m_pDaysBtns[i].findViewById(R.id.week_day_text);
            // Wraps around the week: with today a Friday (6) and i = 3, (6 + 3 - 1) % 7 = 1, the
            // array's second name.
            weekDayTextView.setText(m_pDaysOfTheWeek[(today + i - 1) % 7]);

            // set label
            TextView weekDayLabel = m_pDaysBtns[i].findViewById(R.id.week_day_second_line_text);
            // Only the first two buttons get a second line, today and tomorrow; the rest get an
            // empty one.
            if (i < 2) {
                if (i == 0) {
                    weekDayLabel.setText(R.string.today_btn_text);
                } else {
                    weekDayLabel.setText(R.string.tomorrow_btn_text);
                }
            } else {
                weekDayLabel.setText("");
            }
        }

        // A positive preselection also shows that stop on the map at the first automatic
        // selection.
        if (m_pNearByStopSeq != null) {
            if (m_pNearByStopSeq > 0) {
                m_bUpdateMapAfterSelectStop = true;
            }
            try {
                // Sequence numbers are turned into positions by subtracting one, so sequence 1
                // selects the first station; an exception from a bad value is ignored.
                m_pStopsSpinner.setSelection(m_pNearByStopSeq - 1);
            } catch (Exception e) {}
        }

        // Row actions from the stop-times list: show the bus, open the vehicle's route, or edit a
        // bus alert.
        m_pStopTimesAdapter = new CRouteStopDailyScheduleListAdapter(new CRouteStopDailyScheduleListAdapter.IClickListener() {
            @Override
            public void onShowBusOnMapClick(CStopTimes stopTimesEntry, View clickedItem) {
                if (m_pListener != null) {
                    // The real departure time, shortened to HH:MM, is preferred; the scheduled
                    // departure string is the fallback.
                    String defaultTime = stopTimesEntry.getDepartureTime();
                    String otherTime;
                    if (stopTimesEntry.getRealDepartureTime() != null) {
                        otherTime = CGeneralUtils.formatTimeHHMM(stopTimesEntry.getRealDepartureTime());
                    } else {
                        otherTime = defaultTime;
                    }
                    m_pListener.onShowBusOnMapClick(routeInfoRsp.getRouteID(), otherTime);
                    CGeneralUtils.scrollIntoView(clickedItem, m_pScrollView);
                }
            }

            @Override
            public void onShowVehicleOnMapClick(CStopTimes pStopTimes, View clickedItem) {
                // Rows without a vehicle ref do nothing; otherwise the server is asked about that
                // one vehicle through a request with a single route group.
                if (pStopTimes.getVehicleRef() != null) {
                    CTrailcorderFIX.Cmessage_GetBusesForRoutesRequest pRoutesRequest = new CTrailcorderFIX.Cmessage_GetBusesForRoutesRequest();
                    // allocateRoutes(1) sizes the group array, and the only slot is filled on the
                    // next lines before sending.
                    CTrailcorderFIX.Cmessage_GetBusesForRoutesRequest.Cgroup_Routes[] busRoute = pRoutesRequest.allocateRoutes(1);

                    busRoute[0] = new CTrailcorderFIX.Cmessage_GetBusesForRoutesRequest.Cgroup_Routes();
                    busRoute[0].setVehicleRef(pStopTimes.getVehicleRef());
                    RemoteData.submitFIXRequest(new CServerFEDelegate() {
                        @Override
                        public void onServerResponse(CServerFE fe, CDictionary responseDictionary, CTrailcorderFIX.Cmessage_Base pMsg) throws JSONException {
                            int busMsgType = pMsg.header().getMsgType();
                            // Only a reply of type 1260 is handled, cast to the buses-for-routes
                            // reply; a failed request is ignored.
                            if (busMsgType == 1260) {
                                CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses[] buses = ((CTrailcorderFIX.Cmessage_GetBusesForRoutesResponse) pMsg).getBuses();
                                if (buses != null && buses.length > 0) {
                                    // Only the first bus returned is used to open the route
                                    // screen.
                                    CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses oneBus = buses[0];

                                    // launch activity on selected details
                                    Intent routeInfoIntent = new Intent(getActivity(), CRouteInfoActivity.class);
                                    routeInfoIntent.putExtra("routeGTFSID", oneBus.getRouteGTFSID());
                                    routeInfoIntent.putExtra("routeName", oneBus.getRouteName());
                                    routeInfoIntent.putExtra("endStopGTFSID",oneBus.getLastStopGTFSID());
                                    routeInfoIntent.putExtra("companyID", oneBus.getCompanyID());
                                    routeInfoIntent.putExtra("vehicleRef", pStopTimes.getVehicleRef());
                                    // The route screen gets the bus's route, end stop and company
                                    // plus the row's vehicle ref as extras.
                                    startActivityForResult(routeInfoIntent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
                                }
                            }
                        }

                        @Override
                        public void onServerRequestFailed(CServerFE fe, CDictionary fixDictionary) {

                        }
                    }, pRoutesRequest);
                }
            }

            @Override
            public void onBusAlertBtnClick(CStopTimes stopTimesEntry, View clickedItem) {
                // Any exception thrown by the listener while opening the alert settings is
                // ignored.
                if (m_pListener != null) {
                    try {
                        m_pListener.onShowBusAlertSettings(routeInfoRsp, stopTimesEntry);
                    } catch (Exception e) {
                    }
                }
            }
        });

        //Setting the Adapter with the recyclerview
        m_pRecyclerView = getView().findViewById(R.id.stop_times_recyclerView);
        m_pRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        m_pRecyclerView.setFocusable(false);
        m_pRecyclerView.setAdapter(m_pStopTimesAdapter);
    }

    /**
     * Requests the printed schedule of the station at this position, starting from today's date.
     */
    private void onGetStopSchedule(int stopPosition) {
        CTrailcorderFIX.Cmessage_GetStopTimesRequest pReq = new CTrailcorderFIX.Cmessage_GetStopTimesRequest();
        CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations[] stations = routeInfoRsp.getStations();
        pReq.setRouteStationID(stations[stopPosition].getRouteStationID());
        Calendar calendar = Calendar.getInstance();
        // The date is packed as a decimal yyyymmdd integer; Calendar months are 0-based, hence the
        // +1, so the fifth of March ends in 0305.
        pReq.setStopTimesStartDate(
                10000 * calendar.get(Calendar.YEAR) +
                        100 * (calendar.get(Calendar.MONTH) + 1) +
                        calendar.get(Calendar.DAY_OF_MONTH)
        );
        RemoteData.submitFIXRequest(this, pReq);
    }

    /**
     * Requests today's arrival history at this station; the index is stored first so rows built
     * from the reply carry this station.
     */
    private void onGetStopNextBusHistory(int stopPosition) {
        m_LastNextBusHistoryStopIndex = stopPosition;
        CTrailcorderFIX.Cmessage_GetStationNextBusHistoryRequest pRequest = new CTrailcorderFIX.Cmessage_GetStationNextBusHistoryRequest();
        pRequest.setCompanyID(routeInfoRsp.getCompanyID());
        CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations[] stations = routeInfoRsp.getStations();
        // The route's last station is sent as the end station to identify the direction of travel.
        pRequest.setEndStationGTFSID(stations[stations.length - 1].getGTFSStopID());
        pRequest.setFileLevelGTFSID(routeInfoRsp.getFileLevelGTFSID());
        pRequest.setGTFSStopID(stations[stopPosition].getGTFSStopID());
        pRequest.setRouteID(routeInfoRsp.getRouteID());
        pRequest.setRouteName(routeInfoRsp.getRouteName());
        pRequest.setRouteStationID(stations[stopPosition].getRouteStationID());
        Calendar calendar = Calendar.getInstance();
        pRequest.setStopTimesDate(
                10000 * calendar.get(Calendar.YEAR) +
                        100 * (calendar.get(Calendar.MONTH) + 1) +
                        calendar.get(Calendar.DAY_OF_MONTH)
        );
        RemoteData.submitFIXRequest(this, pRequest);
    }

    /**
     * Routes the server's replies by message type; a null message is ignored, and any exception
     * while handling a reply is ignored too.
     */
    @Override
    public void onServerResponse(CServerFE fe, CDictionary fixDictionary, CTrailcorderFIX.Cmessage_Base pMsg) throws JSONException {
        if (pMsg == null)
            return;
        try {
            int MsgType = pMsg.header().getMsgType();
            switch (MsgType)
            {
                // Type 1104 is applied as a next-bus reply without asking for more times.
                case 1104:
                    onGetNextBusTimeResponse((CTrailcorderFIX.Cmessage_GetNextBusTimeResponse) pMsg, false);
                    break;
                // Type 1108 carries a stop-times reply for either the first station or the
                // selected stop.
                case 1108:
                    onGetStopTimesResponse((CTrailcorderFIX.Cmessage_GetStopTimesResponse) pMsg);
                    break;
                case 1189:
                    // A reply for a stop that is no longer selected is dropped.
                    if (m_pLastRouteStationIDQueried.equals(((CTrailcorderFIX.Cmessage_Base) fixDictionary.opt(CTrailcorderFIX.Cmessage_Base.class.getName())).getField("RouteStationID")))
                        onGetStationNextBusHistoryResponse((CTrailcorderFIX.Cmessage_GetStationNextBusHistoryResponse) pMsg);
                    break;
            }
        } catch (Exception e) {}
    }

    /**
     * Merges live next-bus data into today's rows: each reported bus is matched to a row by its
     * HH:MM departure time, buses with no matching row are added as extra rows, and the list is
     * redrawn. Does nothing unless today is shown and rows exist. When fetchMoreIfExists is true
     * and some reported buses stayed unmatched, a wider request follows.
     */
    public void onGetNextBusTimeResponse(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse nextBusTimeResponse, boolean fetchMoreIfExists) {
        if (m_CurrentDayOffsetDisplayed != 0) // next bus times only for current date
            return;

        if (m_pStopTimes == null)
            return;

        // get all real time info
        CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations[] stations = routeInfoRsp.getStations();
        CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations cStation = stations[m_LastPositionQueried];
        CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses[] nextBuses = nextBusTimeResponse.getNextBuses();

        CDictionary nextBusTimes = new CDictionary();
        boolean silentTimesFound = false;
        // Builds a map from departure time to one reported bus, ignoring buses from another GTFS
        // file or without a sequence number.
        if (nextBuses != null) {
            for (int i = 0; i < nextBuses.length; i++) {
                CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses nextBus = nextBuses[i];
 				// Times are keyed as HH:MM; a bus whose aimed departure falls on a different day
 				// of the month gets a leading "-", so it never matches today's rows.
 				if (nextBus.getFileLevelGTFSID().equals(routeInfoRsp.getFileLevelGTFSID()) && nextBus.getGTFSSeq() != null) {
                	String departureTime = CGeneralUtils.formatTimeHHMM(nextBus.getAimedDepartureTime());
                    Calendar nextBusTimeCal = Calendar.getInstance();
                    Calendar currentDayCal = Calendar.getInstance();
                    nextBusTimeCal.setTimeInMillis(nextBus.getAimedDepartureTime().getTime());
                    if (nextBusTimeCal.get(Calendar.DATE) != currentDayCal.get(Calendar.DATE)) { // Next bus time is for another day
                        departureTime = "-" + departureTime;
                    }
 					
                    // first
                	CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses tmpNextBus = (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses) nextBusTimes.opt(departureTime);
                	// The first bus for a time is kept; a later one with the same time replaces it
                	// only if it has not passed the stop.
                	if (tmpNextBus == null) {
                        try {
                            nextBusTimes.put(departureTime, nextBus);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // last for stop
                    else if (nextBus.getGTFSSeq() <= cStation.getGTFSSeq()) {
                    	// The replacement must be further along than the kept bus, or the kept bus
                    	// must already be past the stop: with the stop at sequence 10, a kept bus
                    	// at 12 gives way to one at 7, and a kept bus at 5 gives way to one at 8.
                    	if (nextBus.getGTFSSeq() > tmpNextBus.getGTFSSeq() || cStation.getGTFSSeq() < tmpNextBus.getGTFSSeq()) {
                            try {
                                nextBusTimes.put(departureTime, nextBus);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
				}	
			}
        }

        // Starts at the number of buses reported; each bus settled against a row decrements it, so
        // what remains counts buses still unmatched.
        int numberOfNextBusTimesNotInSchedule = nextBusTimes.length();
        // Seek vehicle-ref
        for (int i = 0; i < m_pStopTimes.size(); i++) { // For each column...
        	CStopTimes pSched = m_pStopTimes.get(i);
            // Cleared for every row so that only rows matched in this pass can be flagged as the
            // candidate vehicle.
            pSched.setCurrentBus(false);
        	CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses pNextBus = (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses) nextBusTimes.opt(m_pStopTimes.get(i).getDepartureTime());
			if (pNextBus != null) { // ... that includes the next bus time...
				m_pStopTimes.get(i).setVehicleRef(pNextBus.getVehicleRef()); // ...write the vehicle-ref.
                // The row is flagged as the current bus only when the vehicle refs are equal and
                // both are non-null.
                if (m_pVehicleRefCandidate != null && pNextBus.getVehicleRef() != null && m_pVehicleRefCandidate.equals(pNextBus.getVehicleRef()))
                    m_pStopTimes.get(i).setCurrentBus(true);
				// Removing the matched time leaves only buses with no schedule row, which are
				// added below.
				nextBusTimes.remove(m_pStopTimes.get(i).getDepartureTime());
				// Bus sequence compared with the selected stop's: equal means at the stop, greater
				// means already passed, smaller means still on its way.
				if (pNextBus.getGTFSSeq().equals(cStation.getGTFSSeq())) { // If the next bus time is for this station... 
					m_pStopTimes.get(i).setNextBusTime(pNextBus.getNextBusTime()); // ...write the next bus time
				} else if (pNextBus.getGTFSSeq() > cStation.getGTFSSeq()) { // If the next bus has already passed this stop... 
					m_pStopTimes.get(i).setNextBusTime(null); // ...delete the next bus time
					m_pStopTimes.get(i).setActualTimeToday(getString(R.string.already_passed), true); // ...write "already passed"
				} else {
                    // A bus still on its way gets an estimated time only when both average arrival
                    // times exist and the row's is not smaller than the bus's.
                    if (pNextBus.getAvgArrivalTime() != null && pSched.getArrivalHistoryEntry() != null &&
                            pSched.getArrivalHistoryEntry().getAvgArrivalTime() != null &&
                            pSched.getArrivalHistoryEntry().getAvgArrivalTime() >= pNextBus.getAvgArrivalTime()) {
                        // diff in avg minutes between arrival of this bus and avg of last bus times
                        int avgDiff = pSched.getArrivalHistoryEntry().getAvgArrivalTime() - pNextBus.getAvgArrivalTime();
                        // The difference in minutes is added to the bus's next time: row average
                        // 14 and bus average 9 give 5 minutes, or 300000 ms later.
                        long estimatedNextBusTime = pNextBus.getNextBusTime().getTime() + avgDiff * 60 * 1000;
                        m_pStopTimes.get(i).setNextBusTime(new Timestamp(estimatedNextBusTime));
                    } else {
                        // With no estimate the row keeps its time and the decrement is skipped, so
                        // this bus still counts as unmatched for the wider fetch.
                        continue;
                    }
                }
				
				// Runs for an exact-stop or passed match and for a successful estimate.
				numberOfNextBusTimesNotInSchedule--;
			} else {
				// Rows with no reported bus lose any next-bus time from an earlier reply.
				m_pStopTimes.get(i).setNextBusTime(null);
			}
        }

        // Each time left in the map becomes an extra row with "*" in the schedule columns, then
        // the list is re-sorted.
        if (nextBusTimes.length() > 0) { // There are next bus times beyond those in the schedule
            for (Iterator<String> iterator = nextBusTimes.keys(); iterator.hasNext(); ) { 
            	CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses pNextBus = (CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses) nextBusTimes.opt(iterator.next());
            	if (pNextBus != null) {
					// Get time without seconds
                    String departureTime = CGeneralUtils.formatTimeHHMM(pNextBus.getAimedDepartureTime());
                    Calendar nextBusTimeCal = Calendar.getInstance();
                    Calendar currentDayCal = Calendar.getInstance();
                    nextBusTimeCal.setTimeInMillis(pNextBus.getAimedDepartureTime().getTime());
                    if (nextBusTimeCal.get(Calendar.DATE) != currentDayCal.get(Calendar.DATE)) { // Next bus time is for another day
                        departureTime = "-" + departureTime;
                    }
                    // The new row's index is the current list size, and its day offset is 0 since
                    // live data is only shown for today.
                    CStopTimes pSched = new CStopTimes(m_LastNextBusHistoryStopIndex, m_pStopTimes.size(), departureTime, "*", "*", null, pNextBus.getAimedDepartureTime(), pNextBus.getVehicleRef(), 0); // Add the bus
                    if (m_pVehicleRefCandidate != null && pSched.getVehicleRef() != null && m_pVehicleRefCandidate.equals(pSched.getVehicleRef()))
                        pSched.setCurrentBus(true);
                    m_pStopTimes.add(pSched);
                    silentTimesFound = true;
            	}
            }
            // Sorts by the departure string; "-" sorts before digits, so buses from another day
            // come first, and "07:05" comes before "12:30".
            Collections.sort(m_pStopTimes, new Comparator<CStopTimes>() {
                @Override
                public int compare(CStopTimes stopTimes1, CStopTimes stopTimes2) {
                    return stopTimes1.getDepartureTime().compareTo(stopTimes2.getDepartureTime());
                }
            });
            // The second pass rebuilds the same map, and every time now has a row, so nothing is
            // added and the recursion stops there; that pass also redraws and decides the wider
            // fetch.
            if (silentTimesFound) { // match again now that the extra times are in the list
                onGetNextBusTimeResponse(nextBusTimeResponse, fetchMoreIfExists);
                return;
            }
        }
        // Reached when no extra rows were added, either on the first pass or on the recursive one.
        showStopTimesTable(true, true);

        // From onServerResponse the flag is false, so this only happens when onResume replays the
        // owner's reply.
        if (numberOfNextBusTimesNotInSchedule > 0 && fetchMoreIfExists) {
            fetchNextBusTimes();
        }
    }

    /**
     * Asks for next-bus times for the whole route up to eight hours ahead, with full details, bus
     * positions on the trail and last-bus info.
     */
    private void fetchNextBusTimes() {
        CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations[] stations = routeInfoRsp.getStations();
        CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations cStation = stations[m_LastPositionQueried];

        CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest busTimeRequest = new CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest();
        busTimeRequest.setAllDetailsResponse(true);
        // The eight-hour window decides how far ahead the server looks for buses.
        busTimeRequest.setHoursAhead(8);
        busTimeRequest.setCompanyID(routeInfoRsp.getCompanyID());
        // The end station is again the route's last station, matching the history request.
        busTimeRequest.setEndStationGTFSID(routeInfoRsp.getStations()[routeInfoRsp.getStations().length - 1].getGTFSStopID());
        busTimeRequest.setFileLevelGTFSID(routeInfoRsp.getFileLevelGTFSID());
        busTimeRequest.setRouteGTFSID(routeInfoRsp.getGTFSID());
        busTimeRequest.setRouteName(routeInfoRsp.getRouteName());
        busTimeRequest.setWithBusIndexOnTrail(true);
        busTimeRequest.setRegionCode(CWhereBusApp.getCurrentRegionCode());
        busTimeRequest.setWithLastBusInfo(true);
        RemoteData.submitFIXRequest(this, busTimeRequest);
    }

    /**
     * Builds today's rows from the stop's arrival history, sorted by aimed departure, shows them,
     * and asks for next-bus data to fill in live times.
     */
    private void onGetStationNextBusHistoryResponse(CTrailcorderFIX.Cmessage_GetStationNextBusHistoryResponse pRsp) {
        try {
            m_pLastNextBusHistoryResponse = pRsp;
            // Kept for today's button while another day is displayed.
            if (m_CurrentDayOffsetDisplayed != 0)
                return;
            // The list is rebuilt from scratch, so rows from a previous day or reply are dropped.
            m_pStopTimes = new ArrayList<>();
            int numberOfLastTimePassedPosition = 0;
            Timestamp currentDate = new Timestamp();
            if (pRsp != null) {
                CTrailcorderFIX.Cmessage_GetStationNextBusHistoryResponse.Cgroup_Arrivals[] arrivals = pRsp.getArrivals();
                if (arrivals != null) {
                    // The sort reorders the reply's own array, which is also the cached reply, so
                    // a later rebuild sees it already sorted.
                    Arrays.sort(arrivals, new Comparator<CTrailcorderFIX.Cmessage_GetStationNextBusHistoryResponse.Cgroup_Arrivals>() {
                        @Override
                        public int compare(CTrailcorderFIX.Cmessage_GetStationNextBusHistoryResponse.Cgroup_Arrivals one, CTrailcorderFIX.Cmessage_GetStationNextBusHistoryResponse.Cgroup_Arrivals other) {
                            return one.getAimedDepartureTime().compareTo(other.getAimedDepartureTime());
                        }
                    });
                }
                for (int i = 0; arrivals != null && i < arrivals.length; i++) {
                	CTrailcorderFIX.Cmessage_GetStationNextBusHistoryResponse.Cgroup_Arrivals historyOneBus = arrivals[i];
                    // Each row holds its departure time, the first arrival's scheduled time, its
                    // own scheduled time with deviation, the history entry, the aimed departure
                    // and the vehicle ref, with day offset 0.
                    CStopTimes thisColumn = new CStopTimes(m_LastNextBusHistoryStopIndex, i,
                            CGeneralUtils.formatTimeHHMM(historyOneBus.getAimedDepartureTime()),
                            CGeneralUtils.formatTimeHHMM(arrivals[0].getNextBusScheduledTime()),
                            CGeneralUtils.formatTimeHHMMWithSDev(historyOneBus.getNextBusScheduledTime()),
                            historyOneBus,
                            historyOneBus.getAimedDepartureTime(),
                            historyOneBus.getVehicleRef(),
                            0
                    );
                    // Attaches any saved alert before the row is added, so the list shows it at
                    // once.
                    setBusAlertID(thisColumn);
                    
                    // Populate real time data
                    if (historyOneBus.getNextBusTime() != null) {
                        thisColumn.setActualTimeToday(CGeneralUtils.formatTimeHHMM(historyOneBus.getNextBusTime()), false);
                    }

                    // calc last departure time passed

                    if (historyOneBus.getNextBusScheduledTime().getTime() < currentDate.getTime()) {
                        // Arrivals are sorted, so this ends as the index of the last arrival
                        // scheduled before now; it stays 0 if none is.
                        numberOfLastTimePassedPosition = i;
                    }

                    m_pStopTimes.add(thisColumn);
                }
            }

            // Live data is requested only when there is something to enrich; an empty history
            // shows the no-buses message instead.
            if (m_pStopTimes.size() > 0) {
                // display
                showStopTimesTable(true, true);
                // get average times and next bus
                fetchNextBusTimes();
            } else {
                // Hides the list and shows the text view; no new text is set here.
                showStopTimesTable(false, false);
            }

            // scroll to last time passed
            if (numberOfLastTimePassedPosition > 0) {
                // Index 0 is never scrolled to; when the fragment is not resumed, the scroll is
                // deferred to onResume.
                if (isResumed()) {
                    RecyclerView.ViewHolder lastTimePassedViewHolder = m_pRecyclerView.findViewHolderForAdapterPosition(numberOfLastTimePassedPosition);
                    CGeneralUtils.scrollIntoView(lastTimePassedViewHolder.itemView, m_pScrollView);
                } else {
                    // postpone scroll until view is resume
                    m_ScrollToEntryOnResume = numberOfLastTimePassedPosition;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Attaches the saved alert ID matching a row's route, station, minute of day and day offset,
     * but only when alerts are enabled and the row's time in minutes is not negative.
     */
    private void setBusAlertID(CStopTimes stopTimes) {
        if (!CWhereBusApp.isBusAlertsEnabled(false)) {
            return;
        }

        // A negative value means the row has no usable time, so no alert can match it.
        int timeInMins = stopTimes.getArrivalTimeMins();
        if (timeInMins < 0) {
            return;
        }

        CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations[] stations = routeInfoRsp.getStations();
        CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations cStation = stations[stopTimes.getStopIndex()];

        // Single-slot array used as an out parameter: getBusAlertID writes the ID into slot 0 and
        // returns whether the alert is custom.
        long timeOut[] = {0};
        boolean isCustom = CWhereBusApp.getBusAlertID(
                routeInfoRsp.getGTFSID(),
                cStation.getGTFSStopID(),
                timeInMins,
                stopTimes.getDayOffset(),
                timeOut
        );

        // IDs of 0 or below mean no alert, and the row is left unchanged.
        long alertID = timeOut[0];
        if (alertID > 0) {
            stopTimes.setAlertID(alertID, isCustom);
        }
    }

    /**
     * Pairs the two stop-times replies for the selected stop; the day buttons get handlers and
     * today is shown only once both have arrived.
     */
    private void onGetStopTimesResponse(CTrailcorderFIX.Cmessage_GetStopTimesResponse pRsp) {
        m_bCanShowNextBusTimes = false;

        // A reply for the selected stop is stored; when that stop is the first station (position
        // 0), the one reply serves both roles.
        if (m_pLastRouteStationIDQueried != null && pRsp.getRouteStationID().equals(m_pLastRouteStationIDQueried)) {
            m_pLastStopTimesResponse = pRsp;
            if (m_LastPositionQueried == 0) { // first time we query first selected stop
                m_pLastStopDepartureTimesResponse = pRsp;
            }
        } else if (routeInfoRsp.getStations()[0].getRouteStationID().equals(pRsp.getRouteStationID())) {
            // A reply for the first station while another stop is selected fills the departure
            // side only.
            m_pLastStopDepartureTimesResponse = pRsp;
        }

        // Waits for the other reply; which one arrives first does not matter.
        if (m_pLastStopDepartureTimesResponse == null || m_pLastStopTimesResponse == null) {
            return;
        }

        // Set after the check above, so a reply that leaves a side still missing keeps onResume
        // from replaying live data.
        m_bCanShowNextBusTimes = true;

        // Handlers are set on every pair of replies, so each click reads the latest cached
        // replies.
        for (int i = 0; i < m_pDaysBtns.length; i++) {
            m_pDaysBtns[i].setClickable(true);
            m_pDaysBtns[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View clickedView) {
                    try {
                        // The first station's times are passed first and the selected stop's
                        // second.
                        showScheduleForSelectedDate(clickedView, m_pLastStopDepartureTimesResponse.getStopTimes(), m_pLastStopTimesResponse.getStopTimes());
                    } catch (Exception e) {}
                }
            });
        }
        // History is not requested for the first station (position 0), so today's rows there come
        // from the printed schedule.
        if (m_LastPositionQueried > 0) {
            onGetStopNextBusHistory(m_LastPositionQueried);
        }
        // Clicking today builds the initial list right away, before the history reply replaces it.
        m_pDaysBtns[0].performClick();
    }

    /**
     * Returns the times string of the first group whose inclusive day-offset range holds the
     * offset: with groups 0–4 and 5–6, offset 5 selects the second; null when none does.
     */
    private String getStopTimesForDayOffset(CTrailcorderFIX.Cmessage_GetStopTimesResponse.Cgroup_StopTimes[] stopTimes, int clickedDayOffset) {
        for (int yy = 0; yy < stopTimes.length; yy++) {
            // Both ends are inclusive, so a group covering only offset 3 has start 3 and end 3.
            if (clickedDayOffset >= stopTimes[yy].getStopTimesDayOffsetStart() && clickedDayOffset <= stopTimes[yy].getStopTimesDayOffsetEnd()) {
                return stopTimes[yy].getStopTimes();
            }
        }
        return null;
    }

    /**
     * Updates the date header, marks only the clicked button as active, and rebuilds the rows for
     * that day. Today uses the cached arrival history when there is one; other days use the
     * printed schedule.
     */
    private void showScheduleForSelectedDate(View clickedView, CTrailcorderFIX.Cmessage_GetStopTimesResponse.Cgroup_StopTimes[] stopTimes, CTrailcorderFIX.Cmessage_GetStopTimesResponse.Cgroup_StopTimes[] stopTimesLongFormat) {
        try {
            ArrayList<CStopTimes> schedule = new ArrayList<>();
            // Cleared first, so live data arriving during the rebuild is ignored until rows are
            // set again.
            m_pStopTimes = null;

            for (int i = 0; i < m_pDaysBtns.length; i++) { // go over all week day buttons
                if (m_pDaysBtns[i].equals(clickedView)) {
                    // Button index equals the day offset, as the buttons were created in day order
                    // starting today.
                    m_CurrentDayOffsetDisplayed = i;

                    Calendar cal = Calendar.getInstance(); // today
                    // Adds the offset to today's date, so the month and year roll over as needed.
                    cal.add(Calendar.DATE, i);
                    String dateString = m_pDateFormat.format(cal.getTime());
                    m_pDateTextView.setText(dateString);
                    // DAY_OF_WEEK is 1 to 7, hence day - 1 as the array index.
                    int day = cal.get(Calendar.DAY_OF_WEEK);
                    if (i == 0) {
                        m_pWeekDayLabel.setText(R.string.today);
                        m_pWeekDayTextView.setText("(" + m_pDaysOfTheWeek[day - 1] + ")");
                    } else if (i == 1) {
                        m_pWeekDayLabel.setText(R.string.tomorrow);
                        m_pWeekDayTextView.setText("(" + m_pDaysOfTheWeek[day - 1] + ")");
                    } else {
                        m_pWeekDayLabel.setText("");
                        m_pWeekDayTextView.setText(m_pDaysOfTheWeek[day - 1]);
                    }

                    // Today with a cached history reply is rebuilt from history rather than from
                    // the printed schedule.
                    if (i == 0 && m_pLastNextBusHistoryResponse != null) {
                        m_pDaysBtns[i].setActivated(true);
                        onGetStationNextBusHistoryResponse(m_pLastNextBusHistoryResponse);
                    } else {
                        m_pDaysBtns[i].setActivated(true);
                        // Uses continue rather than return so the remaining buttons are still
                        // deactivated.
                        if (stopTimesLongFormat == null || stopTimes == null) {
                            m_pTimesList.setText(getResources().getString(R.string.no_buses_for_this_day_msg));
                            showStopTimesTable(false, false);
                            // Same reason as above: the loop must reach every later button.
                            continue;
                        }

                        // find the matching set
                        String currentDayTimeStringLongFormat = getStopTimesForDayOffset(stopTimes, i);
                        String currentDayTimeStringShortFormat = getStopTimesForDayOffset(stopTimesLongFormat, i);
                        if (currentDayTimeStringLongFormat == null || currentDayTimeStringShortFormat == null) {
                            m_pTimesList.setText(getResources().getString(R.string.no_buses_for_this_day_msg));
                            showStopTimesTable(false, false);
                            continue;
                        }

                        // Each day's times are one ";"-separated string, giving one entry per
                        // trip.
                        String stopShortFormatTimes[] = currentDayTimeStringShortFormat.split(";");
                        String stopLongFormatTimes[] = currentDayTimeStringLongFormat.split(";");
                        
                        // Scheduled departure times for this stop
                        if (stopShortFormatTimes.length >= 1) {
                            int stopIndex = 0;
                            // Chooses between showing full time strings and the first five
                            // characters only.
                            boolean showSeconds = MainActivity.isLongFormatScheduledTimesEnabled();
                            if (showSeconds) {
                                // Column values: the first station's time for this trip, the
                                // selected stop's first time and this trip's time at the stop.
                                CStopTimes thisColumn = new CStopTimes(m_LastNextBusHistoryStopIndex, stopIndex, stopLongFormatTimes[stopIndex], stopShortFormatTimes[stopIndex], stopShortFormatTimes[stopIndex], null, null, null, i);
                                setBusAlertID(thisColumn);
                                schedule.add(thisColumn);
                                for (int u = 1; u < stopShortFormatTimes.length; u++) { // Add the rest
                                    CStopTimes oneColumn = new CStopTimes(m_LastNextBusHistoryStopIndex, u, stopLongFormatTimes[u],
                                            stopShortFormatTimes[0], stopShortFormatTimes[u], null, null, null, i);
                                    setBusAlertID(oneColumn);
                                    schedule.add(oneColumn);
                                }
                            } else {
                                // substring(0, 5) keeps the first five characters, so "07:15:00"
                                // becomes "07:15".
                                CStopTimes thisColumn = new CStopTimes(m_LastNextBusHistoryStopIndex, stopIndex, stopLongFormatTimes[stopIndex].substring(0, 5),
                                        stopShortFormatTimes[stopIndex].substring(0, 5), stopShortFormatTimes[stopIndex].substring(0, 5), null, null, null, i);
                                setBusAlertID(thisColumn);
                                schedule.add(thisColumn);
                                for (int u = 1; u < stopShortFormatTimes.length; u++) { // Add the rest
                                    CStopTimes oneColumn = new CStopTimes(m_LastNextBusHistoryStopIndex, u, stopLongFormatTimes[u].substring(0, 5),
                                            stopShortFormatTimes[0].substring(0, 5), stopShortFormatTimes[u].substring(0, 5), null, null, null, i);
                                    setBusAlertID(oneColumn);
                                    schedule.add(oneColumn);
                                }
                            }
                            // The static schedule is shown without next-bus columns, since live
                            // data only applies to today.
                            m_pStopTimes = schedule;
                            showStopTimesTable(true, false);
                        } else {
                            m_pTimesList.setText(getResources().getString(R.string.no_buses_for_this_day_msg));
                            showStopTimesTable(false, false);
                        }
                    }
                } else {
                    m_pDaysBtns[i].setActivated(false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps between the stop-times list and the text message; INVISIBLE keeps the hidden view's
     * space, so the layout does not jump.
     */
    private void showStopTimesTable(boolean visible, boolean isCurrentDay) {
        if (visible) {
            // Hides the no-buses text so it does not show behind the list.
            m_pTimesList.setVisibility(View.INVISIBLE);
            m_pRecyclerView.setVisibility(View.VISIBLE);
            // Passes m_pStopTimes as the current list through the data-source wrapper on every
            // redraw.
            m_pStopTimesAdapter.submitList(CRouteStopDailyStopTimesDataSource.createStopTimesPagedListWrapper(m_pStopTimes));
            // Next-bus and vehicle headings are shown only for today, since the columns under them
            // are filled only from live data.
            if (isCurrentDay) {
                m_pNextBusTitleLayout.setVisibility(View.VISIBLE);
                m_pVehicleRefTitle.setVisibility(View.VISIBLE);
            } else {
                m_pNextBusTitleLayout.setVisibility(View.INVISIBLE);
                m_pVehicleRefTitle.setVisibility(View.INVISIBLE);
            }
            m_StopTimesTableTitleCardView.setVisibility(View.VISIBLE);
            reMeasureLayout();
        } else {
            m_pTimesList.setVisibility(View.VISIBLE);
            m_pRecyclerView.setVisibility(View.INVISIBLE);
            m_StopTimesTableTitleCardView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Performs a scroll deferred from the history handler, then applies any next-bus reply the
     * owner saved while the schedule was not ready.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Any failure, such as the row not being laid out yet, is ignored, and the pending
            // scroll then stays set.
            if (m_ScrollToEntryOnResume > 0) {
                CGeneralUtils.scrollIntoView(
                        m_pRecyclerView.findViewHolderForAdapterPosition(m_ScrollToEntryOnResume).itemView,
                        m_pScrollView);
                m_ScrollToEntryOnResume = 0;
            }
        } catch (Exception e) {}

        // Replayed with fetchMoreIfExists set, so buses not matched in the schedule can start the
        // wider next-bus request.
        if (m_pLastGetNextBusTimeResponseFromParent != null && m_bCanShowNextBusTimes)
            onGetNextBusTimeResponse(m_pLastGetNextBusTimeResponseFromParent, true);

        // Cleared whether it was used or not, so a saved reply is never applied twice.
        m_pLastGetNextBusTimeResponseFromParent = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Selects the given stop by its GTFS sequence and sets whether the selection should also move
     * the map.
     */
    public void selectCurrentStop(CEBLocation pCurrentStop, boolean bUpdateMap) {
        try {
            m_bUpdateMapAfterSelectStop = bUpdateMap;
            // Sequence minus one gives the spinner position, the same mapping used for the
            // preselected stop.
            m_pStopsSpinner.setSelection(pCurrentStop.getGTFSSeq() - 1);
        } catch (Exception e) {}
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    /// CEBBaseFragment
    @Override
    public void onNewGPSLocation(CLLocation pLoc) {
    }
    @Override
    public void onNewGPSLocationName(CEBLocation pEBLocation, int errorCode) {
    }
    @Override
    protected void onNoLocationServicesActive() {
    }
    @Override
    public void onServerRequestFailed(CServerFE fe, CDictionary fixDictionary) {
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Actions the owner handles for this fragment.
     */
    public interface IClickListener {
        /**
         * Receives the selected station's GTFS sequence number.
         */
        void onShowStopOnMapClick(int stopIndex);
        /**
         * Receives the route ID and a departure time as HH:MM, real when known, otherwise
         * scheduled.
         */
        void onShowBusOnMapClick(Long routeId, String fullDepartureTime);
        /**
         * Receives the whole route description together with the row the alert button belongs to.
         */
        void onShowBusAlertSettings(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse routeInfoRsp, CStopTimes pStopTimes);
    }
}
