/*
 * Implements a route search screen. An empty search field shows the stored recent routes in a
 * RecyclerView. Typed text becomes a server route search, or a vehicle lookup when it is long
 * enough. The route search's results replace the recents list with a child CAltRoutesFragment,
 * which reads them back through getStartupParams. The fields m_bRouteQuerySubmitted and
 * m_pLastRouteName carry state between submits and answers. They decide whether a new submit is
 * sent or dropped. Route, schedule, vehicle and alert taps open CRouteInfoActivity or a bus alert
 * dialog.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CRoutesListDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CAltRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.activities.CEfobusAboutActivity;
import il.co.ralvirex.WhereBus.ui.activities.CRouteInfoActivity;
import il.co.ralvirex.WhereBus.ui.listAdapters.CRoutesListAdapter;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.notificationCenter.CNotificationCenter;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CRalvirexBillingImpl;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;

import org.json.JSONException;

public class CRouteSearchFragment extends CEBBaseListFragment
{
    /**
     * The view fields are bound in onViewCreated and stay null until it runs, which is why
     * setActiveParams checks the search field before using it.
     */
    private EditText m_pRouteSearchField;
    private TextView m_pSendQueryBtn;
    private TextView m_pAlertMsg;
    private FrameLayout m_pFragmentFrameLayout;
    private ImageView m_pClearTextBtn;
    private ImageView m_pQRCodeBtn;

    /**
     * Created once per view and fed only by showRecentRoutes; search results go to the child
     * fragment instead.
     */
    private CRoutesListAdapter m_pRoutesAdapter;
    /**
     * Set on each submitted search and used both to drop repeats and in the not-found message. It
     * is null after a failure and "" after recents are shown.
     */
    private String m_pLastRouteName;
    /**
     * True from a route search submit until its answer or failure arrives; while true,
     * submitSearchRouteRequest returns early.
     */
    private boolean m_bRouteQuerySubmitted;
    /**
     * Set true only when showRecentRoutes lists at least one entry, and false once results are
     * shown; onResume reloads recents only while it is true.
     */
    private boolean m_bShowingRecents;
    /**
     * showRecentRoutes sets this true and showAltRoutesFragment sets it false; every GPS fix
     * passes it to showDriverModeCardView.
     */
    private boolean m_bShowDriverModeCardView;

    private CardView m_pRecentsCardview;
    private LinearLayout m_pRecentsTitleLayout;

    /**
     * These three are written by saveParamsForFragment before the child fragment is created, and
     * read back by getStartupParams.
     */
    private ArrayList<CAltRoute> m_pAltRoutesParam;
    private boolean m_bWithTitleParam;
    private boolean m_bShowFavParam;


    @Override
    protected  void onErrorNotificationFromServer(CDictionary pResult, CTrailcorderFIX.Cmessage_ErrorNotification pNotification)
    {
        // An error answer ends the search as a failed request does.
        onServerRequestFailed(null, pResult);
    }

    @Override
    protected  void onNoLocationServicesActive()
    {

    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        m_pRouteSearchField = (EditText) view.findViewById(R.id.search_route_field);
        Typeface tf = ResourcesCompat.getFont(getContext(), R.font.open_sans_hebrew);
        m_pRouteSearchField.setTypeface(tf);
        // The stored setting picks the keyboard: true gives a text keyboard, false a numeric one.
        if (getStorageManager().getRouteIsAlpha())
            m_pRouteSearchField.setInputType(InputType.TYPE_CLASS_TEXT);
        else
            m_pRouteSearchField.setInputType(InputType.TYPE_CLASS_NUMBER);
        m_pRouteSearchField.setHint(getString(R.string.route_name));

        m_pClearTextBtn = (ImageView) view.findViewById(R.id.clear_text_btn);
        m_pQRCodeBtn = (ImageView) view.findViewById(R.id.qr_code_btn);
        // INVISIBLE rather than GONE keeps the button's space in the layout, so the field does not
        // shift when it appears with the first typed character.
        m_pClearTextBtn.setVisibility(View.INVISIBLE);
        m_pSendQueryBtn = (TextView) view.findViewById(R.id.send_route_query_btn);
        m_pAlertMsg = (TextView) view.findViewById(R.id.route_search_message_text);
        m_pAlertMsg.setVisibility(View.GONE);

        m_pRecentsCardview = (CardView) getView().findViewById(R.id.recents_cardview);
        m_pRecyclerView = (RecyclerView) view.findViewById(R.id.recent_routes_recyclerview);
        m_pFragmentFrameLayout = (FrameLayout) view.findViewById(R.id.route_search_framelayout);

        //////////////////////////////////////////////////////////////////////////////////////
        // Routes Adapter through paged list
        m_pRoutesAdapter = new CRoutesListAdapter(null, getChildFragmentManager(), getContext(), true, false, false, false, false, new CRoutesListAdapter.IClickListener()
        {
            // Opens route info with the route's identifiers. The station is added only when the
            // adapter supplies one.
            @Override
            public void onRouteClick(CStopRoute pRoute, String pStationGTFSID)
            {
                Intent cInfoIntent = new Intent(getActivity(), CRouteInfoActivity.class);
                cInfoIntent.putExtra("routeGTFSID", pRoute.getGTFSID());
                cInfoIntent.putExtra("routeName", pRoute.getRouteName());
                cInfoIntent.putExtra("endStopGTFSID", pRoute.getEndStopGTFSID());
                cInfoIntent.putExtra("companyID", pRoute.getCompanyID());
                if (pStationGTFSID != null)
                    cInfoIntent.putExtra("stationGTFSID", pStationGTFSID);
                startActivityForResult(cInfoIntent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
            }

            // Delegates to the fragment's own onStartNavigation with only the route ID; the
            // remaining arguments are fixed.
            @Override
            public void onStartNavigation(CStopRoute pRoute)
            {
                CRouteSearchFragment.this.onStartNavigation(pRoute.getRouteID(), false, null, null);
            }


            // This callback and the other empty ones below take no action on this screen.
            @Override
            public void onMiniMapVisibiltyChanged(CStopRoute pRoute, int pVisibility)
            {
            }


            @Override
            public void onFavRouteEditClick(CStopRoute pRoute)
            {
                CRouteSearchFragment.this.onFavRouteEditClicked(pRoute);
            }


            @Override
            public void onShowStopOnMapClick(CStopRoute pRoute, CEBLocation pStop)
            {
            }


            @Override
            public void onShowPaymentApp(CEBLocation pStop)
            {
            }


            // Sends the same route extras as onRouteClick. It adds the stop's GTFS ID and sequence
            // only when a stop is given, and always passes the fixed value 21 under
            // modeForRouteInfo.
            @Override
            public void onShowStopScheduleClick(CStopRoute pRoute, CEBLocation pStop)
            {
                Intent cInfoIntent = new Intent(getActivity(), CRouteInfoActivity.class);
                cInfoIntent.putExtra("routeGTFSID", pRoute.getGTFSID());
                cInfoIntent.putExtra("routeName", pRoute.getRouteName());
                cInfoIntent.putExtra("endStopGTFSID", pRoute.getEndStopGTFSID());
                cInfoIntent.putExtra("companyID", pRoute.getCompanyID());
                if (pStop != null)
                {
                    cInfoIntent.putExtra("stationGTFSID", pStop.getGTFSID());
                    cInfoIntent.putExtra("stationGTFSSeq", pStop.getGTFSSeq());
                }
                cInfoIntent.putExtra("modeForRouteInfo", 21);
                startActivityForResult(cInfoIntent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
            }


            @Override
            public void onStopClick(CEBLocation pStop)
            {
            }


            @Override
            public void onBusOnMapClick(CStopRoute pRoute, View pAnchor)
            {
            }


            // This overload has no route stop and passes null for it. On save, the dialog's
            // delegate enqueues busAlertsListUpdated, so anything listening for that code can
            // refresh.
            @Override
            public void onBusAlertIconClick(CStopRoute pRoute, long pLongAlertID, boolean bActive)
            {
                // Need to present "add bus alert config screen"
                CBusAlertSettingsDialog cDialog = CBusAlertSettingsDialog.create(pRoute, null, pLongAlertID, null, getActivity(), new CBusAlertSettingsDialog.IBusAlertUpdateDelegate()
                {
                    @Override
                    public void onBusAlertUpdated()
                    {
                        CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.busAlertsListUpdated, true);
                    }
                });
                // create can return null, and then no dialog is shown.
                if (cDialog != null)
                    cDialog.show(getActivity().getSupportFragmentManager(), "busAlertEdit");
            }


            // Same as the overload above, except that the chosen route stop is passed through to
            // the dialog.
            @Override
            public void onBusAlertIconClick(CStopRoute pRoute, CRouteStop pRouteStop, long pLongAlertID, boolean bActive)
            {
                // Need to present "add bus alert config screen"
                CBusAlertSettingsDialog cDialog = CBusAlertSettingsDialog.create(pRoute, pRouteStop, pLongAlertID, null, getActivity(), new CBusAlertSettingsDialog.IBusAlertUpdateDelegate()
                {
                    @Override
                    public void onBusAlertUpdated()
                    {
                        CNotificationCenter.enqueueNotification(CNotificationCenter.NotificationMessageCode.busAlertsListUpdated, true);
                    }
                });
                if (cDialog != null)
                    cDialog.show(getActivity().getSupportFragmentManager(), "busAlertEdit");
            }


            @Override
            public void onFavStopEditClick(CStopRoute pRoute, CEBLocation pRouteStop)
            {

            }


            @Override
            public void onShowRouteAlternatives(CStopRoute pRoute)
            {

            }

        });

        m_pRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        m_pRecyclerView.setAdapter(m_pRoutesAdapter);
        m_pRecyclerView.setVisibility(View.VISIBLE);


        m_pRecentsTitleLayout = (LinearLayout)view.findViewById(R.id.recent_routes_title_layout);


        m_pSendQueryBtn.setTextAppearance(getActivity(), R.style.disabled_btn);



        showRecentRoutes();

        /////////////////////////////////////////////////////////////////////////////////////
        // Clear History Btn
        view.findViewById(R.id.clear_route_history_btn).setOnClickListener(new View.OnClickListener()
        {
            // Asks for confirmation first. Only the positive button deletes; the negative button
            // just closes the dialog.
            @Override
            public void onClick(View view)
            {
                DialogInterface.OnClickListener pDialogClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                getStorageManager().removeAllRecentRoutes();

                                // With the store emptied, showRecentRoutes finds no entries and
                                // hides the whole recents card.
                                showRecentRoutes();
                                Toast.makeText(getActivity(), R.string.recent_routes_deleted, Toast.LENGTH_LONG).show();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                //No button clicked
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
                builder.setMessage(R.string.delete_recent_routes_ques);
                builder.setPositiveButton(R.string.confirm_btn_label, pDialogClickListener);
                builder.setNegativeButton(R.string.cancel_btn_label, pDialogClickListener);
                builder.show();

            }
        });


        /////////////////////////////////////////////////
        // Clear Btn
        m_pClearTextBtn.setOnClickListener(new View.OnClickListener()
        {
            // Setting empty text fires afterTextChanged, which also hides the clear button and
            // reloads the recents.
            @Override
            public void onClick(View view)
            {
                m_pRouteSearchField.setText("");
                m_pAlertMsg.setVisibility(View.GONE);
            }
        });



        /////////////////////////////////////////////////
        // QRCode Btn
        if (CWhereBusApp.localStorageGetItem("QRCodeReaderURL", "").length() > 0)
        {
            // The button appears only when a QR reader URL is stored. onQRCodeBtnClicked reads the
            // URL again at tap time.
            m_pQRCodeBtn.setVisibility(View.VISIBLE);
            m_pQRCodeBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    onQRCodeBtnClicked();
                }
            });
        }
        else
        {
            m_pQRCodeBtn.setVisibility(View.GONE);
        }


        /////////////////
        // Editbox handlers
        m_pRouteSearchField.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }


                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2)
                {

                }


                // Every edit hides the alert text. An empty field shows the recents, which also
                // resets m_pLastRouteName to "", so the previous name can then be searched again.
                @Override
                public void afterTextChanged(Editable editable)
                {
                    m_pAlertMsg.setVisibility(View.GONE);
                    if (m_pRouteSearchField.getText().toString().length() == 0)
                    {
                        m_pClearTextBtn.setVisibility(View.INVISIBLE);
                        m_pSendQueryBtn.setTextAppearance(getActivity(), R.style.disabled_btn);
                        showRecentRoutes();
                    }
                    else
                    {
                        m_pSendQueryBtn.setTextAppearance(getActivity(), R.style.enabled_btn);
                        m_pClearTextBtn.setVisibility(View.VISIBLE);
                    }

                }
            }
        );
        // Only the key-down of Enter is handled and consumed by returning true. All other keys
        // return false, so normal typing reaches the field.
        m_pRouteSearchField.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                    m_pRouteSearchField.clearFocus();
                    if (m_pRouteSearchField.getText().toString().length() == 0)
                    {
                        m_pSendQueryBtn.setTextAppearance(getActivity(), R.style.disabled_btn);
                        showRecentRoutes();
                    }
                    else
                    {
                        m_pSendQueryBtn.setTextAppearance(getActivity(), R.style.enabled_btn);
                        submitSearchRouteRequest(m_pRouteSearchField.getText().toString());
                    }
                    return true;
                }
                return false;
            }
        });

        // Taps go through onSendQueryBtnClick, which shares its branching with the Enter key
        // handler.
        m_pSendQueryBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onSendQueryBtnClick();
            }
        });

        m_pSendQueryBtn.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // Gaining focus acts as a click on the send button
                if (hasFocus)
                    onSendQueryBtnClick();
            }
        });
    }


    /**
     * Clears the last scanned code before opening the reader. Otherwise an earlier code could be
     * sent by a later onShowVehicleOnMap, which reads getLastQRCodeScanned.
     */
    private void onQRCodeBtnClicked()
    {
        String cURL = null;

        CWhereBusApp.setLastQRCodeScanned(null);

        if (CWhereBusApp.localStorageGetItem("QRCodeReaderURL", "").length() > 0)
            cURL = CWhereBusApp.localStorageGetItem("QRCodeReaderURL", "");
        // cURL stays null when the stored URL is empty, and then nothing opens.
        if (cURL != null)
        {

            //////////////////////////////////
            // Use the Android variant of the HTML page
            if (cURL.indexOf(".html") > 0)
                cURL = cURL.replace(".html", "-Android.html");

            ////////////////////////////////////////////////////////////////
            // QRCode Reader - Activity Presentation
            Intent cIntent = new Intent(getActivity(), CEfobusAboutActivity.class);
            // The auto-start extra is added only when driver mode is enabled; otherwise it is
            // absent.
            if (CRalvirexBillingImpl.isDriverModeEnabled())
                cIntent.putExtra("autoStartDriverMode", true);
            cIntent.putExtra("webViewURL", cURL);
            cIntent.putExtra("webViewTitle", "");
            startActivity(cIntent);

        }
    }


    /**
     * Same branching as the Enter key handler, but it also hides any alert first, so an old "not
     * found" message does not stay up during a new search.
     */
    private void onSendQueryBtnClick()
    {
        m_pAlertMsg.setVisibility(View.GONE);
        m_pRouteSearchField.clearFocus();
        if (m_pRouteSearchField.getText().toString().length() == 0)
        {
            m_pSendQueryBtn.setTextAppearance(getActivity(), R.style.disabled_btn);
            showRecentRoutes();
        }
        else
        {
            m_pSendQueryBtn.setTextAppearance(getActivity(), R.style.enabled_btn);
            submitSearchRouteRequest(m_pRouteSearchField.getText().toString());
        }
    }


    /**
     * Any exception from hideSoftKeyboard is swallowed, so calls from onPause, onStop and
     * setInActive never throw from here.
     */
    public void hideKeyboard()
    {
        try
        {
            hideSoftKeyboard(getView());
        }
        catch (Exception err)
        {

        }
    }


    @Override
    public void onPause()
    {
        hideKeyboard();
        super.onPause();
    }

    @Override
    public void onStop()
    {
        hideKeyboard();
        super.onStop();
    }


    /**
     * The focus is cleared and the keyboard hidden even when the call then returns early because a
     * query is pending.
     */
    private void submitSearchRouteRequest(String pRouteName)
    {
    	m_pRouteSearchField.clearFocus();
        hideKeyboard();

    	// Ignore while a query is still pending
    	if (m_bRouteQuerySubmitted)
    		return;

        // Show VEHICLE on map ////////////////////////////////////////////////
        if (pRouteName.length() >= 7) // Texts of 7 or more characters are treated as a vehicle ref
        {
            onShowVehicleOnMap(pRouteName);
            return;
        }
        ///////////////////////////////////////////////////////////////////////

    	if (pRouteName.length() > 0)
    	{
            // Searching the same name twice does nothing. showRecentRoutes resets the last name to
            // "", so the same name can be searched again once recents have been shown. A failed
            // request clears the stored name, so the identical text can be retried.
            if ((m_pLastRouteName == null) || (!pRouteName.equals(m_pLastRouteName)))
            {
                m_pAlertMsg.setVisibility(View.GONE);
            	m_pLastRouteName = pRouteName;
            	// The pending flag is raised before the request is sent, so a second Enter or
            	// button tap during the wait returns early.
            	CEBLocation cLatestSelectedLocation = getStorageManager().getLatestSelectedLocation();
        		m_bRouteQuerySubmitted = true;
                // Scrolls the list back to the top so the new search starts from its first row.
                m_pRecyclerView.scrollToPosition(0);
                // Built by the base helper from the latest selected location. Example: typing
                // "480" sends company "All" and search text "All_480".
                CTrailcorderFIX.Cmessage_SearchRoutesForBrowserRequest cRequest = buildSearchRoutesForBrowserRequest(cLatestSelectedLocation, 1, 7);
                cRequest.setBaseQueryFlags(0x00000010);
        		cRequest.setCompanyName("All");
                cRequest.setSearchText("All_" + pRouteName);
                cRequest.setForNextBus(false);
                // This fragment is the delegate. Both onSearchRoutesForBrowserResponse and
                // onServerRequestFailed below close the progress dialog and clear the pending
                // flag.
                RemoteData.submitFIXRequest(this, cRequest);

        		showProgressDialog();
            }
        }
    }


    /**
     * Sends a route-ID request for the typed vehicle ref, along with the current location, the
     * last QR code and the calling app when known. Unlike a route search, it raises no pending
     * flag and shows no progress dialog. Its own anonymous delegate handles the answer.
     */
    private void onShowVehicleOnMap(String pVehicleRefOrRouteGTFSID)
    {
        if (pVehicleRefOrRouteGTFSID != null)
        {
            CTrailcorderFIX.Cmessage_GetRouteIDRequest cRequest = new CTrailcorderFIX.Cmessage_GetRouteIDRequest();
            try
            {
                // If the location can't be read, the exception is swallowed and the request goes
                // out without coordinates.
                CLLocation cLoc = getLocationManager().getCurrentLocation(true);
                cRequest.setLatitude(cLoc.getLatitude());
                cRequest.setLongitude(cLoc.getLongitude());
            }
            catch (Exception err)
            {

            }
            cRequest.setVehicleRef(pVehicleRefOrRouteGTFSID);
            cRequest.setQRCode(CWhereBusApp.getLastQRCodeScanned());
            try
            {
                // A caller that started this activity for a result is sent as package plus "."
                // plus class name. Otherwise the referrer URI is used. Any error leaves the caller
                // unset.
                ComponentName pCallingAppComponent = getActivity().getCallingActivity();
                if (pCallingAppComponent != null)
                    cRequest.setCallerAppURL(pCallingAppComponent.getPackageName() + "." + pCallingAppComponent.getClassName());
                else
                {
                    Uri pReferAppURI = getActivity().getReferrer();
                    if (pReferAppURI != null)
                        cRequest.setCallerAppURL(pReferAppURI.toString());
                }
            }
            catch (Exception err)
            {

            }
            RemoteData.submitFIXRequest(new CServerFEDelegate()
            {
                @Override
                public void onServerRequestFailed(CServerFE pConnection, CDictionary pResult)
                {
                    // Any failure of this lookup shows the no-rides message in the alert text.
                    showAlertMessage(getString(R.string.no_rides_for_vehicle));
                }

                @Override
                public void onServerResponse(CServerFE pConnection, CDictionary pResult, CTrailcorderFIX.Cmessage_Base pMessage) throws JSONException
                {
                    // Only the two message types tested here are handled; any other answer is
                    // ignored silently. This branch opens route info for the first bus in the list
                    // and passes the typed ref as vehicleRef.
                    if (pMessage.header().getMsgType().intValue() == 1260)
                    {
                        CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses[] pBuses = ((CTrailcorderFIX.Cmessage_GetBusesForRoutesResponse) pMessage).getBuses();
                        if ((pBuses != null) && (pBuses.length > 0))
                        {
                            CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBus = pBuses[0];
                            Intent cInfoIntent = new Intent(getActivity(), CRouteInfoActivity.class);
                            cInfoIntent.putExtra("routeGTFSID", pBus.getRouteGTFSID());
                            cInfoIntent.putExtra("routeName", pBus.getRouteName());
                            cInfoIntent.putExtra("endStopGTFSID", pBus.getLastStopGTFSID());
                            cInfoIntent.putExtra("companyID", pBus.getCompanyID());
                            cInfoIntent.putExtra("vehicleRef", pVehicleRefOrRouteGTFSID);
                            startActivityForResult(cInfoIntent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
                        }
                        else
                            showAlertMessage(getString(R.string.no_rides_for_vehicle));
                    }
                    else if (pMessage.header().getMsgType().intValue() == 1277)
                    {
                        // A null or non-positive route ID shows the no-rides message. A positive
                        // one opens route info by routeID, adding vehicleRef only when the answer
                        // carries one. It uses startActivity, so no result is returned.
                        CTrailcorderFIX.Cmessage_GetRouteIDResponse cResponse = (CTrailcorderFIX.Cmessage_GetRouteIDResponse) pMessage;
                        if ((cResponse.getRouteID() != null) && (cResponse.getRouteID() > 0))
                        {
                            Intent cInfoIntent = new Intent(getActivity(), CRouteInfoActivity.class);
                            cInfoIntent.putExtra("routeID", cResponse.getRouteID());
                            if (cResponse.getVehicleRef() != null)
                                cInfoIntent.putExtra("vehicleRef", cResponse.getVehicleRef());
                            startActivity(cInfoIntent);
                        }
                        else
                            showAlertMessage(getString(R.string.no_rides_for_vehicle));
                    }
                }
            }, cRequest);
        }
    }


    /**
     * Each new GPS fix reapplies the driver mode card's visibility from the current flag.
     */
    @Override
    public void onNewGPSLocation(CLLocation pLocation)
    {
        showDriverModeCardView(m_bShowDriverModeCardView);
    }


    @Override
    public void onNewGPSLocationName(CEBLocation pLocation, int pError)
    {

    }

    /**
     * Also reached from onErrorNotificationFromServer with a null connection; neither argument is
     * used here.
     */
    @Override
    public void onServerRequestFailed(CServerFE pConnection, CDictionary pResult)
    {
        hideProgressDialog();
        m_bRouteQuerySubmitted = false;
        m_pLastRouteName = null;
    }


    /**
     * Clears the pending flag but keeps m_pLastRouteName, so the same name is not sent again until
     * the text changes. Example: an empty answer for "480" shows the not-found string, then "
     * 480".
     */
    @Override
    protected void onSearchRoutesForBrowserResponse(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse pResponse)
    {
        hideProgressDialog();
        m_bRouteQuerySubmitted = false;
        if ((pResponse == null) || (pResponse.getRoutes() == null) || (pResponse.getRoutes().length == 0))
        {
            // Only the results frame is hidden. The recents list keeps whatever visibility it had.
            showAlertMessage(getString(R.string.no_alt_routes_found_for) + " " + m_pLastRouteName);
            m_pFragmentFrameLayout.setVisibility(View.GONE);
        }
        else
            showAltRoutesFragment(pResponse);
    }


    /**
     * Hides the recents title and list but keeps the card visible, because the results frame sits
     * inside it. The driver mode card flag is cleared for later GPS fixes.
     */
    private void showAltRoutesFragment(CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse pResponse)
    {
        m_bShowingRecents = false;
        m_bShowDriverModeCardView = false;
        m_pRecentsTitleLayout.setVisibility(View.GONE);
        m_pRecyclerView.setVisibility(View.GONE);
        m_pAlertMsg.setVisibility(View.GONE);
        m_pRecentsCardview.setVisibility(View.VISIBLE);
        m_pFragmentFrameLayout.setVisibility(View.VISIBLE);
        m_pRouteSearchField.clearFocus();


        //////////////////////////////////////////////////////////////////////////////////////
        // Build the alternative routes and show them in a child fragment
        CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes[] pRoutes = pResponse.getRoutes();
        ArrayList<CAltRoute> alAltRoutes = new ArrayList<CAltRoute>();
        CAltRoute cAltRoute;
        // Each server route is converted by the storage manager and marked as a favorite when
        // stored as one.
        for(int i=0; i<pRoutes.length; i++)
        {
            cAltRoute = getStorageManager().toAltRoute(pRoutes[i]);
            cAltRoute.isFavorite(getStorageManager().isFavoriteRoute(cAltRoute.getRouteGTFSID(), null, false));
            alAltRoutes.add(cAltRoute);
        }
        // The routes are saved before the child fragment is created, since the child obtains them
        // through getStartupParams. The title and favorite flags are both fixed at true.
        saveParamsForFragment(alAltRoutes, true, true);
        final CAltRoutesFragment cFragement = new CAltRoutesFragment();
        // The child is swapped in 500 ms later, not at once. The commit is allowed even after the
        // state was saved. Any exception from the transaction is swallowed, for example when the
        // fragment is no longer attached. In that case the frame stays empty while the recents list is hidden.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    FragmentManager cFM = getChildFragmentManager();
                    cFM.beginTransaction()
                            .replace(R.id.route_search_framelayout, cFragement)
                            .commitAllowingStateLoss();
                }
                catch(Exception pErr)
                {
                }
            }
        }, 500);
        //////////////////////////////////////////////////////////////////////////////////////
    }


    private void saveParamsForFragment(ArrayList<CAltRoute> pAltRoutes, boolean bWithTitle, boolean bShowFav)
    {
        m_pAltRoutesParam = pAltRoutes;
        m_bWithTitleParam = bWithTitle;
        m_bShowFavParam = bShowFav;
    }


    /**
     * Shows the message in the inline alert text rather than as a toast. Later edits, send taps
     * and recents reloads hide it again.
     */
    private void showAlertMessage(String cMessageToShow)
    {
        m_pAlertMsg.setText(cMessageToShow);
        m_pAlertMsg.setVisibility(View.VISIBLE);
    }


    /**
     * Resets m_pLastRouteName to "", so the next search runs even if it repeats the previous name.
     */
    private void showRecentRoutes()
    {
        m_pLastRouteName = "";
        ArrayList<CStopRoute> alRecents = new ArrayList<>();
        CTrailcorderFIX.C_class_NativeRoute[] pEntries = getStorageManager().getRecentRoutesEntries();
        if (pEntries != null)
        {
            for(int i=0; i<pEntries.length; i++)
            {
                // An entry is shown only when it is non-null, not marked free, and has a route
                // GTFS ID. Every other non-null entry is removed from storage. Example: three
                // entries with one free gives two rows and one removal.
                if ((pEntries[i] != null) && !pEntries[i].getFreeEntry() && (pEntries[i].getRouteGTFSID() != null))
                {
                    CStopRoute cStopRoute = new CStopRoute(pEntries[i]);
                    if (getStorageManager().isFavoriteRoute(cStopRoute.getGTFSID(), null, false))
                        cStopRoute.isFavorite(true);
                    alRecents.add(cStopRoute);
                }
                else
                {
                    if (pEntries[i] != null)
                        getStorageManager().removeRecentRoute(pEntries[i]);
                }
            }
        }
        if (alRecents.size() > 0)
        {
            m_pRecentsTitleLayout.setVisibility(View.VISIBLE);
            m_pRecyclerView.setVisibility(View.VISIBLE);
            m_pAlertMsg.setVisibility(View.GONE);
            m_pFragmentFrameLayout.setVisibility(View.GONE);
            // The recents are wrapped as a paged list for the adapter, and reMeasureLayout runs
            // after the new list is submitted.
            m_pRoutesAdapter.submitList(CRoutesListDataSource.createRoutesPagedListWrapper(alRecents, 0, null, null));
            reMeasureLayout();
            m_pRecentsCardview.setVisibility(View.VISIBLE);
            m_bShowingRecents = true;
        }
        else
            m_pRecentsCardview.setVisibility(View.GONE);
        // With no recents, the whole card is hidden and m_bShowingRecents keeps its earlier value.
        // The driver mode flag is set to true in both cases.
        m_bShowDriverModeCardView = true;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_route_search, container, false);
    }


    /**
     * Recents are reloaded only when they were on screen, so storage changes made elsewhere
     * appear. Results from a search are not reloaded. Scroll monitoring is attached again on every
     * resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (m_bShowingRecents)
            showRecentRoutes();
        monitorScrollingEvents((NestedScrollView)getView().findViewById(R.id.fragment_scroll_view));
    }


    /**
     * Each of the three outcomes (add, delete, update) reloads the recents, so the favorite marks
     * on their rows match the store.
     */
    protected void onFavRouteEditClicked(CStopRoute pRoute)
    {
        getStorageManager().onEditFavoriteRoute(getActivity(), pRoute, new CFavRouteStopsSelectorDialog.IFavRouteEditListener()
        {
            @Override
            public void onFavRouteUpdated(String pRouteGTFSID)
            {
                CRouteSearchFragment.this.onFavRouteUpdated(pRouteGTFSID);
            }


            @Override
            public void onFavRouteDeleted(String pRouteGTFSID)
            {
                CRouteSearchFragment.this.onFavRouteDeleted(pRouteGTFSID);
            }


            @Override
            public void onFavRouteAdded(String pRouteGTFSID)
            {
                CRouteSearchFragment.this.onFavRouteAdded(pRouteGTFSID);
            }
        });
    }


    private void onFavRouteAdded(String pRouteGTFSID)
    {
        // Refresh Recents
        showRecentRoutes();
    }


    private void onFavRouteDeleted(String pRouteGTFSID)
    {
        // Refresh Recents
        showRecentRoutes();
    }


    private void onFavRouteUpdated(String pRouteGTFSID)
    {
        // Refresh Recents
        showRecentRoutes();
    }


    /**
     * The argument is ignored. Clearing the text fires afterTextChanged, which brings back the
     * recents list.
     */
    public void setActiveParams(Object cStartupParams)
    {
        if (m_pRouteSearchField != null)
            m_pRouteSearchField.setText("");
    }


    /**
     * Always returns true. The route list is null until a first search has produced results.
     */
    @Override
    public boolean getStartupParams(CAltRoutesFragment.startupParams cParams)
    {
        // Supply the saved alternative routes to the child fragment
        cParams.setParams(m_pAltRoutesParam, m_bWithTitleParam, m_bShowFavParam);
        return true;
    }

    /**
     * Only hides the keyboard, through the same exception-swallowing path as onPause and onStop.
     */
    public void setInActive()
    {
        hideKeyboard();
    }
}
