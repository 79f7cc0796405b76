/*
 * A trip-planning search screen. It keeps one active CTripPlanParams (origin, destination, time
 * mode, start time) that the to/from fields, the time spinner, the recent-search list and outside
 * callers change, and it sends that object as a trip plan request whose sorted results replace the
 * recents list. Changes to the origin, destination or active params end in resetToFromFields,
 * which redraws both fields, gates the buttons, re-syncs the time spinner and can drop the
 * results. A response goes through onTripPlanResponse, which builds the plans, indexes their legs
 * and starts a real-time loop (fetchNextBusTimes, then onGetNextBusTimeResponse) that attaches
 * live times, drops passed plans, re-sorts the list and may send the query again. When the origin
 * is a bus being ridden, a route fetch and a next-bus-time fetch first choose a boarding station.
 * A call to setActiveParams that arrives before the view is built is kept and replayed at the end
 * of onViewCreated.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CTripPlansListDataSource;
import il.co.ralvirex.WhereBus.domain.DataSources.CTripPlansParamsDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteForMap;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlan;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanLeg;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParams;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.WhereBus.general.CVoiceDirectionsHandler;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.WhereBus.ui.activities.CLocationSearchActivity;
import il.co.ralvirex.WhereBus.ui.activities.CTripPlanDetailsActivity;
import il.co.ralvirex.WhereBus.ui.fragments.CDateTimePickerFragment;
import il.co.ralvirex.WhereBus.ui.fragments.CSaveFavoriteTripDialogFragment;
import il.co.ralvirex.WhereBus.ui.listAdapters.CRecentTripPlansAdapter;
import il.co.ralvirex.WhereBus.ui.listAdapters.CTripPlansAdapter;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.location.CLocationHandler;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CRalvirexTimersManager;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;

public class CTripPlanSearchFragment extends CEBBaseListFragment {

    private RelativeLayout					m_pSearchCriteriaLayout;
    private TextView						m_pAlertMsg;
    private RecyclerView					m_pRecentsRecyclerview;
    private CRecentTripPlansAdapter			m_pRecentsAdapter;
    private TextView						m_pSendQueryBtn;
    private TextView						m_pSaveAsFavBtn;
    private TextView						m_pChangeDirectionBtn;
    private CTripPlansAdapter				m_pResultsAdapter;
    private RecyclerView					m_pResultsRecyclerview;
    private TextView						m_pListTitle;
    private TextView						m_pTo;
    private TextView						m_pFrom;
    private ImageView						m_pFavToBtn;
    private ImageView						m_pFavFromBtn;
    private ImageView						m_pClearToBtn;
    private ImageView						m_pClearFromBtn;
    private LinearLayout					m_pNotificationArea;
    private TextView						m_pNotificationMsgText;
    private TextView						m_pRefreshBtn;
    private CardView						m_pRecentsCardview;
    private LinearLayout					m_pListTitleLayout;
    private Spinner							m_pTimesSpinner;
    private Spinner							m_pSortBySpinner;
    private ArrayAdapter<String>			m_pTimesAdapter;
    private ArrayAdapter<String>			m_pSortByAdapter;
    /**
     * Index 0 is "now", 1 opens the departure picker and 2 opens the arrival picker;
     * resetTimeSpinner adds or replaces a fourth entry at index 3 with the label of the chosen
     * time, and picking "now" removes it.
     */
    private ArrayList<String>				m_pTimesOptions = new ArrayList<String>(4);
    /**
     * Position 1 sorts by travel time and position 0 by arrival time, as passed to
     * sortTripPlanResult.
     */
    private ArrayList<String>				m_pSortByOptions = new ArrayList<String>(2);
    /**
     * Only enableSendQueryBtn sets this flag; the button stays clickable, so the click handler
     * checks the flag and the style only shows the state.
     */
    private boolean							m_bSendQueryBtnEnabled;
    private boolean							m_bSaveAsFavBtnEnabled;
    private TextView						m_pLocationName;
    private TextView						m_pCurrentLocationTextView;
    /**
     * Holds the argument of a setActiveParams call made before onViewCreated finished, either a
     * CTripPlanParams or an Object[] destination tuple, until onViewCreated replays it.
     */
    private Object 							m_pPendingTripPlanParams;
    /**
     * Set by setActiveParams and read when the view is created: 5 picks the trains layout,
     * train-station-only location search, transportation type 2 and the recents filter for type-2
     * entries; 3 filters recents the other way.
     */
    private int 							m_TriPlanTypeToUse;
    /**
     * Cleared at the start of each send and set to the caller's favorite flag once the request
     * goes out; while true, enableSaveAsBtn keeps the save button disabled.
     */
    private boolean							m_bIsFavorite;
    private String							m_pTitleParam;
    private Timestamp						m_pStartTimeParam;
    private CDateTimePickerFragment.IClickListener	m_pListenerParam;
    private TextView						m_pClickedField;
    private LinearLayout					m_pRootLayout;
    private CTripPlanParams					m_pTripPlanParams;
    private RelativeLayout					m_pSortByLayout;
    /**
     * Full plan list from the last response, sorted in place by sortTripPlanResult; null means no
     * results, which resetToFromFields(true) and the destroy callbacks set.
     */
    private ArrayList<CTripPlan>			m_pTripPlans;
    private TextView						m_pSelectedTimeText;
    private ImageView						m_pGotOffBusBtn;
    private View                            m_pClearHistoryBtn;
    private NestedScrollView 				m_pScrollView;
    /**
     * The GPS fix whose place name was last requested; on first use it is seeded at coordinates
     * (0,0) so that distances can be measured.
     */
    private CEBLocation						m_pLastGPSLocation;
    /**
     * Maps a file-level GTFS id to the legs of all plans with that id; createTripPlansLegs
     * rebuilds it and onGetNextBusTimeResponse reads it to match real-time entries to legs.
     */
    private CDictionary						m_pTripPlansLegsDict;
    /**
     * Throttles checkObsoleteTripPlans to one scan per 30000 ms.
     */
    private Timestamp						m_pLastObsoleteCheckTime;
    private CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse		m_pLastBusesResponse;
    private ArrayList<CStopRoute>			m_pNearByBuses;
    /**
     * Milliseconds between real-time fetches: the server's seconds times 1000, or 15000 when the
     * server sends none; it stays 0 until the first real-time response.
     */
    private int								m_RealtimeRefreshInterval;
	/**
	 * Time spinner position recorded at the end of resetTimeSpinner (0 or 3); a cancelled picker
	 * moves the spinner back to it.
	 */
	private int								m_LastSpinnerSelectedVale;
	/**
	 * Set at the end of onViewCreated; until then setActiveParams only stores its input.
	 */
	private boolean 						m_bFragmentInitialized;

	/**
	 * Tells the caller of onSaveAsFavoriteParams which params stand after a save or a delete, so
	 * it can adopt them as active.
	 */
	private interface IFavListener {
		public void onTripPlanParamsSaved(CTripPlanParams pParams);
		public void onTripPlanParamsDeleted(CTripPlanParams pParams);
	}
    
	public CTripPlanSearchFragment() {
		super();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Each new view starts from a params object built on a fresh recent-entry slot from
        // storage, so later updateRecentTripPlanParams calls have an entry to write to.
        m_pTripPlanParams = new CTripPlanParams(getStorageManager().addRecentTripPlanParamsEntry());
        
        m_pSearchCriteriaLayout = (RelativeLayout)getView().findViewById(R.id.set_time_rltv);
        m_pSearchCriteriaLayout.setVisibility(View.VISIBLE);
        m_pSendQueryBtn = (TextView)getView().findViewById(R.id.send_query_btn);
        m_pAlertMsg = (TextView)getView().findViewById(R.id.message_text);
        m_pListTitle = (TextView) getView().findViewById(R.id.list_title_text);
        m_pListTitleLayout = (LinearLayout) getView().findViewById(R.id.list_title_layout);
        m_pRootLayout = (LinearLayout)getView().findViewById(R.id.root_layout);
        m_pNotificationArea = (LinearLayout)getView().findViewById(R.id.trip_plan_search_notification_area);
        m_pNotificationMsgText = (TextView)getView().findViewById(R.id.notification_msg_text);
        m_pRefreshBtn = (TextView)getView().findViewById(R.id.refresh_search);
        m_pRecentsCardview = (CardView)getView().findViewById(R.id.recents_cardview);
        m_pAlertMsg.setVisibility(View.GONE);
        m_pClearHistoryBtn = view.findViewById(R.id.clear_history_btn);
        m_pGotOffBusBtn = (ImageView)view.findViewById(R.id.got_off_bus_icon);
        m_pScrollView = (NestedScrollView) getView().findViewById(R.id.fragment_scroll_view);
        
        // On any exception while sending, the fragment falls back to the latest stored params,
        // scrolls up and redraws the fields with results cleared; a second exception is ignored.
        m_pSendQueryBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
                try {
                    if (m_bSendQueryBtnEnabled)
                        onSendTripPlanRequest(true, false);
                } catch (Exception e) {
                    try {
                        m_pTripPlanParams = new CTripPlanParams(getStorageManager().getLatestTripPlanParams());
                        m_pScrollView.smoothScrollTo(0, 0);
                        resetToFromFields(true);
                    } catch (Exception e2) {
                    }
                }
			}
		});
        
        
        m_pRecentsRecyclerview = (RecyclerView)getView().findViewById(R.id.recents_recyclerview);
        m_pRecentsRecyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        // Tapping a recent entry adjusts it for GPS, writes it back through storage as the latest
        // entry, and makes the copy that storage returns the active params.
        m_pRecentsAdapter = new CRecentTripPlansAdapter(false, new CRecentTripPlansAdapter.IClickListener() {

			@Override
			public void onTripPlanParamsClick(CTripPlanParams pParams) {
                pParams.adjustForGPS();
				m_pTripPlanParams = new CTripPlanParams(getStorageManager().updateRecentTripPlanParams(pParams));
                m_pScrollView.smoothScrollTo(0, 0);
				resetToFromFields(true);
			}

			@Override
			public void onFavBtnClick(CTripPlanParams pParams) {
				// The star on a recent entry opens the save dialog for that entry; deleting
				// reloads the recents list, and saving makes the saved params active and scrolls
				// up.
				onSaveAsFavoriteParams(pParams, new IFavListener() {
					@Override
					public void onTripPlanParamsDeleted(CTripPlanParams pParams) {
						showRecentsView(true);
					}
					@Override
					public void onTripPlanParamsSaved(CTripPlanParams pParams) {
						m_pTripPlanParams = pParams;
                        m_pScrollView.smoothScrollTo(0, 0);
                        resetToFromFields(true);
					}
				});
			}
        	
        });
        m_pRecentsRecyclerview.setAdapter(m_pRecentsAdapter);

        m_pChangeDirectionBtn = (TextView)getView().findViewById(R.id.trip_search_change_direction);
        // Works only if the params pass checkQueryParams, including the 500 distance check; it
        // swaps the ends, redraws without dropping results and sends at once, so the on-the-bus
        // prompt can still appear.
        m_pChangeDirectionBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (checkQueryParams(m_pTripPlanParams, false)) {
					m_pTripPlanParams.changeDirection();
					resetToFromFields(false);
                    onSendTripPlanRequest(true, false);
				}
				
			}
		});

        m_pSaveAsFavBtn = (TextView)getView().findViewById(R.id.save_as_fav_btn);
        // The flag is false until results exist and while they came from a favorite request; both
        // callbacks adopt the returned params and reload recents only when that list is showing.
        m_pSaveAsFavBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
                if (m_bSaveAsFavBtnEnabled) {
                    onSaveAsFavoriteParams(m_pTripPlanParams, new IFavListener() {
                        @Override
                        public void onTripPlanParamsSaved(CTripPlanParams pParams) {
                            m_pTripPlanParams = pParams;
                            if (isRecentsViewVisible()) {
                                // reload recents data
                                showRecentsView(true);
                            }
                        }
                        @Override
                        public void onTripPlanParamsDeleted(CTripPlanParams pParams) {
                            m_pTripPlanParams = pParams;
                            if (isRecentsViewVisible()) {
                                // reload recents data
                                showRecentsView(true);
                            }
                        }
                    });
                }
			}
		});

        m_pResultsRecyclerview = (RecyclerView)getView().findViewById(R.id.results_recyclerview);
        m_pResultsRecyclerview.setLayoutManager(new LinearLayoutManager(getContext()));
        m_pResultsAdapter = new CTripPlansAdapter(new CTripPlansAdapter.IClickListener() {
            @Override
            public void onTripPlanSelected(CTripPlan pTripPlan) {
                Intent intent = new Intent(getContext(), CTripPlanDetailsActivity.class);
                intent.putExtra(CTripPlan.class.getName(), pTripPlan.toString());
                // The plan goes as its string form. Both click paths open the same details screen
                // with code GENERAL_ACTIVITY_CODE.
                startActivityForResult(intent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
            }

            @Override
            public void onRouteClick(CTripPlan pTripPlan, CTripPlanLeg leg) {
                Intent intent = new Intent(getContext(), CTripPlanDetailsActivity.class);
                intent.putExtra(CTripPlan.class.getName(), pTripPlan.toString());
                startActivityForResult(intent, CRalvirexActivity.GENERAL_ACTIVITY_CODE);
            }
        });
        m_pResultsRecyclerview.setAdapter(m_pResultsAdapter);

        m_pTo = (TextView)getView().findViewById(R.id.search_destination);
        m_pFavToBtn = (ImageView)getView().findViewById(R.id.mark_as_favorite_icon_dest);
        m_pClearToBtn = (ImageView)getView().findViewById(R.id.clear_icon_dest);
        // Extras configure the location search screen: train mode allows only train stations and
        // no GPS, a GPS origin (type 6) disables GPS for the destination, and bus selection is
        // always disabled here.
        m_pTo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), CLocationSearchActivity.class);
				
				if (m_TriPlanTypeToUse == 5) {
					intent.putExtra("disableGPSSelection", true);
					intent.putExtra("trainStationsOnly", true);
				} else if (m_pTripPlanParams.getToFromType() == 6)
					intent.putExtra("disableGPSSelection", true);
				intent.putExtra("disableBusSelection", true);
				intent.putExtra("requestCode", ConstAndGlobals.REQUEST_CODE_DEST_LOCATION);
				startActivityForResult(intent, ConstAndGlobals.REQUEST_CODE_DEST_LOCATION);
			}
		});
        
        m_pClearToBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
                m_pTripPlanParams.clearLocationTo();
                resetToFromFields(true);
			}
		});
        // Toggles the destination as a stored favorite, then redraws without dropping results so
        // the star icon follows storage.
        m_pFavToBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
                CEBLocation pLocation = m_pTripPlanParams.getToLocation();
                if (pLocation != null) {
    				if (getStorageManager().isFavoriteLocation(pLocation))
    					getStorageManager().removeFavoriteLocation(pLocation);
    				else
    					getStorageManager().addFavoriteLocationEntry(pLocation);
                    resetToFromFields(false);
                }
				
			}
		});
        
        m_pFrom = (TextView)getView().findViewById(R.id.search_origin);
        m_pFavFromBtn = (ImageView)getView().findViewById(R.id.mark_as_favorite_icon_origin);
        m_pClearFromBtn = (ImageView)getView().findViewById(R.id.clear_icon_origin);
        // Train mode sets only the station filter; a GPS destination (type 5) disables GPS and bus
        // choices for the origin; otherwise GPS is allowed and buses are disabled. A bus result
        // comes back as routeCommonID and is handled in onActivityResult.
        m_pFrom.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getContext(), CLocationSearchActivity.class);
				if (m_TriPlanTypeToUse == 5)
					intent.putExtra("trainStationsOnly", true);
				else if (m_pTripPlanParams.getToFromType() != null && m_pTripPlanParams.getToFromType() == 5) {
					intent.putExtra("disableGPSSelection", true);
					intent.putExtra("disableBusSelection", true);
				} else {
					intent.putExtra("disableGPSSelection", false);
					intent.putExtra("disableBusSelection", true);
				}
				intent.putExtra("requestCode", ConstAndGlobals.REQUEST_CODE_ORIGIN_LOCATION);
				startActivityForResult(intent, ConstAndGlobals.REQUEST_CODE_ORIGIN_LOCATION);
			}
		});
        
        m_pFavFromBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
                CEBLocation pLocation = m_pTripPlanParams.getFromLocation();
                if (pLocation != null) {
					if (getStorageManager().isFavoriteLocation(pLocation))
						getStorageManager().removeFavoriteLocation(pLocation);
					else
						getStorageManager().addFavoriteLocationEntry(pLocation);
					resetToFromFields(false);
                }
			}
		});
        
        // After the origin is cleared, setFromField may switch it to the GPS origin (type 6) at
        // once if a current location is known.
        m_pClearFromBtn.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
                m_pTripPlanParams.clearLocationFrom();
                resetToFromFields(true);
			}
		});
        
        m_pSortByLayout = (RelativeLayout)getView().findViewById(R.id.trip_plan_sort_by_layout);
        m_pSortBySpinner = (Spinner)getView().findViewById(R.id.sort_by_spinner);
        // The sort row stays hidden until showResultsView gets a non-empty list.
        m_pSortByLayout.setVisibility(View.GONE);
        m_pSortByOptions.clear();
        m_pSortByOptions.add(0, getString(R.string.trip_plan_sort_by_arrival_times));
        m_pSortByOptions.add(1, getString(R.string.trip_plan_sort_by_travel_times));
        m_pSortByAdapter = new ArrayAdapter<String>(getContext(), R.layout.times_spinner_item, m_pSortByOptions);
        m_pSortByAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        m_pSortBySpinner.setAdapter(m_pSortByAdapter);
        m_pSortBySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Re-sorts the stored plans in place and shows at most
                // CGeneralUtils.maxTripPlansToShow() of them.
                showResultsView(sortTripPlanResult(CGeneralUtils.maxTripPlansToShow(), m_pSortBySpinner.getSelectedItemPosition() == 1));
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        
        m_pTimesSpinner = (Spinner)getView().findViewById(R.id.date_time_spinner);
        m_pTimesSpinner.setVisibility(View.VISIBLE);
        m_pTimesOptions.clear();
        m_pTimesOptions.add(0, getString(R.string.now));
        m_pTimesOptions.add(1, getString(R.string.departure_time));
        m_pTimesOptions.add(2, getString(R.string.arrival_time));
        m_pTimesAdapter = new ArrayAdapter<String>(getContext(), R.layout.times_spinner_item, m_pTimesOptions);
        m_pTimesAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        m_pTimesSpinner.setAdapter(m_pTimesAdapter);
        // Position 0 sets departure type 0, start time now, and drops the custom entry; positions
        // 1 and 2 open the picker at the current start time, and a picked time goes to
        // resetTimeSpinner with type 0 for departure or 1 for arrival.
        m_pTimesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // onDestroyView and onDestroy set the params to null; without this return the
                // switch below would dereference null.
                if (m_pTripPlanParams == null)
                    return;

                Timestamp pCurrentSelection = m_pTripPlanParams.getStartTime();
                if (pCurrentSelection == null)
                    pCurrentSelection = new Timestamp();

                switch (position) {
                    case 0:// now
                        m_pTripPlanParams.setDepartureArrivalType(0);
                        m_pTripPlanParams.setStartTime(new Timestamp());
                        if (m_pTimesOptions.size() > 3)
                            m_pTimesOptions.remove(3);
                        break;
                    case 1: // departure at
                        showDateTimePicker(pCurrentSelection, getString(R.string.select_time_for_departure), new CDateTimePickerFragment.IClickListener() {

                            @Override
                            public void onTimeSelected(Calendar pCal) {
                                resetTimeSpinner(0, pCal);
                            }

                            @Override
                            public void onCancel() {
                                // A cancel moves the spinner back only when the last settled
                                // position was 0 or 3; an exception from setSelection is ignored.
                                if (m_LastSpinnerSelectedVale == 0 || m_LastSpinnerSelectedVale == 3) {
                                    try {
                                        m_pTimesSpinner.setSelection(m_LastSpinnerSelectedVale);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                        break;
                    case 2: // arrival at
                        showDateTimePicker(pCurrentSelection, getString(R.string.select_time_for_arrival), new CDateTimePickerFragment.IClickListener() {

                            @Override
                            public void onTimeSelected(Calendar pCal) {
                                resetTimeSpinner(1, pCal);
                            }

                            @Override
                            public void onCancel() {
                                if (m_LastSpinnerSelectedVale == 0 || m_LastSpinnerSelectedVale == 3) {
                                    try {
                                        m_pTimesSpinner.setSelection(m_LastSpinnerSelectedVale);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        });
                        break;

                }

			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        
      // The clear button asks for confirmation before any stored recents are deleted.
      m_pClearHistoryBtn.setOnClickListener(new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			onClearHistoryBtnClick();
		}
	});

        // Initial drawing order: fields and time spinner, then results hidden, then the recents
        // list loaded from storage.
        resetToFromFields(false);
        showResultsView(null);
        showRecentsView(true);

		// The flag is set before the replay so that setActiveParams takes its initialized path
		// instead of storing the input again.
		m_bFragmentInitialized = true;
		if (m_pPendingTripPlanParams != null) {
			setActiveParams(m_pPendingTripPlanParams, m_TriPlanTypeToUse);
			m_pPendingTripPlanParams = null;
		}
	}

    /**
     * Only the positive button acts: it removes every stored recent plan, reloads the list (which
     * hides the card once nothing is left) and shows a toast.
     */
    private void onClearHistoryBtnClick() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        getStorageManager().removeAllRecentTripPlans();
                        showRecentsView(true);
                        Toast.makeText(getActivity(), R.string.trip_plans_deleted_msg, Toast.LENGTH_LONG).show();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setMessage(R.string.confirm_trip_plans_delete);
        builder.setPositiveButton(getString(R.string.confirm_btn_label), dialogClickListener);
        builder.setNegativeButton(getString(R.string.cancel_btn_label), dialogClickListener);
        builder.show();
    }
	
	/**
	 * The picker is shown as a child fragment tagged "dateTimePicker" and reports through the
	 * given listener.
	 */
	private void showDateTimePicker(Timestamp pCurrentSelection, String pTitle, CDateTimePickerFragment.IClickListener pListener) {
        CDateTimePickerFragment frag = new CDateTimePickerFragment(pCurrentSelection, pTitle, pListener);

		frag.show(getChildFragmentManager(), "dateTimePicker");
	}
  
    private boolean isRecentsViewVisible() {
        return (m_pRecentsRecyclerview.getVisibility() == View.VISIBLE);
    }
  
	/**
	 * With false, only the list and the clear button are hidden, and the card and title stay as
	 * they are. With true, results are hidden and the stored recent entries are filtered; the card
	 * is shown when at least one entry is left and hidden otherwise, and the notification area is
	 * hidden either way.
	 */
	private void showRecentsView(boolean bEnabled) {
		if (!bEnabled) {
			m_pRecentsRecyclerview.setVisibility(View.GONE);
            m_pClearHistoryBtn.setVisibility(View.GONE);
		} else {
            boolean bIsGPSAvailable = getStorageManager().getLatestGPSLocation() != null;
			showResultsView(null);
            CTrailcorderFIX.C_class_NativeTripPlanParams[] recentParams = getStorageManager().getRecentTripPlansParamsEntries();
            ArrayList<CTripPlanParams> pRecentsArray = new ArrayList<CTripPlanParams>();
            for (int i = 0; i < recentParams.length; i++) {
                if (recentParams[i] != null && !recentParams[i].getFreeEntry()) {
                    // Example: in mode 5 only entries with transportation type 2 are kept; in mode
                    // 3 entries with type 2 are dropped; any other mode keeps all of them.
                    if (m_TriPlanTypeToUse == 5) {
                        // exclude from results if we are planning a train trip and the  entry was a bus trip plan params
                        if (recentParams[i].getTransportationType() == null || recentParams[i].getTransportationType() != 2)
                            continue;
                    } else if (m_TriPlanTypeToUse == 3) {
                        // exclude from results if we are planning a bus trip and the entry was a train trip plan params
                        if (recentParams[i].getTransportationType() != null && recentParams[i].getTransportationType() == 2)
                            continue;
                    }

                    // Without a GPS fix, entries with type 5 or 6, or whose origin flags contain
                    // 0x10, are dropped. Example: an entry with type 6 is hidden until a fix
                    // exists.
                    if (bIsGPSAvailable ||
                            (recentParams[i].getToFromType() != 5 && recentParams[i].getToFromType() != 6 &&
                                (recentParams[i].getFromToLocations()[0].getNativeLocationFlags() == null || (recentParams[i].getFromToLocations()[0].getNativeLocationFlags() & 0x10) == 0)))
                        pRecentsArray.add(new CTripPlanParams(recentParams[i]));
                }
            }
			if (pRecentsArray.size() > 0) {
				m_pRecentsAdapter.submitList(CTripPlansParamsDataSource.createTripPlansParamsPagedListWrapper(pRecentsArray));
                reMeasureLayout();
				m_pRecentsCardview.setVisibility(View.VISIBLE);
		        m_pRecentsRecyclerview.setVisibility(View.VISIBLE);
                m_pListTitle.setText(R.string.recent_searches);
				m_pListTitleLayout.setVisibility(View.VISIBLE);
                m_pClearHistoryBtn.setVisibility(View.VISIBLE);
			} else {
				m_pRecentsCardview.setVisibility(View.GONE);
			}
			m_pNotificationArea.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Sets the params start time to pCal and their type to departureArrived in every case, but the
	 * spinner shows "now" when pCal is under 2 minutes ahead. Example: at 10:00, a pick of 10:01
	 * shows "now"; 10:30 today shows the today label with 10:30 at index 3. Type 1 uses the
	 * arrival labels; any other value uses the departure labels.
	 */
	private void resetTimeSpinner(int departureArrived, Calendar pCal) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
        Calendar pNow = Calendar.getInstance();
        Calendar pTomorrow = Calendar.getInstance();
        // "Today" and "tomorrow" are decided by comparing only the day of the week.
        pTomorrow.add(Calendar.DAY_OF_WEEK, 1);

        String sTime;
        // 2 * 60 * 1000 = 120000 ms, so a time up to two minutes ahead, or any past time, counts
        // as now.
        if (pCal.getTimeInMillis() < (pNow.getTimeInMillis() + 2 * 60 * 1000)) {
            m_pTimesSpinner.setSelection(0);
            if (m_pTimesOptions.size() > 3)
                m_pTimesOptions.remove(3);
        } else {
            if (pCal.get(Calendar.DAY_OF_WEEK) == pNow.get(Calendar.DAY_OF_WEEK)) {
                // today
                if (departureArrived == 1)
                    sTime = String.format(Locale.US, getString(R.string.trip_plan_arrival_today_on), dateFormat.format(pCal.getTime()));
                else
                    sTime = String.format(Locale.US, getString(R.string.trip_plan_departure_today_on), dateFormat.format(pCal.getTime()));
            } else if (pCal.get(Calendar.DAY_OF_WEEK) == pTomorrow.get(Calendar.DAY_OF_WEEK)) {
                // tomorrow
                if (departureArrived == 1)
                    sTime = String.format(Locale.US, getString(R.string.trip_plan_arrival_tomorrow_on), dateFormat.format(pCal.getTime()));
                else
                    sTime = String.format(Locale.US, getString(R.string.trip_plan_departure_tomorrow_on), dateFormat.format(pCal.getTime()));
            } else if (departureArrived == 1)
                sTime = String.format(Locale.US, getString(R.string.trip_plan_arrival_on_day), CGeneralUtils.getDayOfWeekShortName(pCal.get(Calendar.DAY_OF_WEEK) - 1), dateFormat.format(pCal.getTime()));
            else
                sTime = String.format(Locale.US, getString(R.string.trip_plan_departure_on_day), CGeneralUtils.getDayOfWeekShortName(pCal.get(Calendar.DAY_OF_WEEK) - 1), dateFormat.format(pCal.getTime()));

            // With only the three base options the label is added at index 3; otherwise index 3 is
            // replaced.
            if (m_pTimesOptions.size() < 4) {
                m_pTimesOptions.add(sTime);
            } else
                m_pTimesOptions.set(3, sTime);
            m_pTimesSpinner.setSelection(3);
        }
		m_pTripPlanParams.setStartTime(new Timestamp(pCal.getTime()));
		m_pTripPlanParams.setDepartureArrivalType(departureArrived);

        // The adapter wraps m_pTimesOptions directly, so it is told after the list changes.
        m_pTimesAdapter.notifyDataSetChanged();
        m_LastSpinnerSelectedVale = m_pTimesSpinner.getSelectedItemPosition();
	}

    /**
     * Called after each change to the ends or the active params. bClearResultList drops the plans
     * and shows recents again; false keeps the results on screen.
     */
    private void resetToFromFields(boolean bClearResultList) {
        setToField();
        setFromField();
        if (bClearResultList)
            m_pTripPlans = null;

        // If either field shows no text, send and save are disabled and the swap button is hidden.
        if (m_pTo.getText().length() == 0 || m_pFrom.getText().length() == 0) {
            enableSaveAsBtn(false);
            enableSendQueryBtn(false);
            m_pChangeDirectionBtn.setVisibility(View.INVISIBLE);
        } else {
            enableSendQueryBtn(true);
            try {
                // The swap button is hidden when the origin has no flags or carries 0x10, the
                // riding-on-bus origin; any exception in these checks disables send and save and
                // hides the swap.
                if (m_pTripPlanParams.getFromLocation().getNativeLocationFlags() == null || (m_pTripPlanParams.getFromLocation().getNativeLocationFlags() & 0x10) != 0)
                    m_pChangeDirectionBtn.setVisibility(View.INVISIBLE);
                else
                    m_pChangeDirectionBtn.setVisibility(View.VISIBLE);
                // With results, each plan that starts in the future writes its start and end into
                // the params, so the last such plan in list order wins. Example: start 10:20 with
                // minutes 620 to 665 gives 45 minutes, so the end is 11:05.
                if (m_pTripPlans != null && m_pTripPlans.size() > 0) {
                    enableSaveAsBtn(true);
                    for (int i = 0; i < m_pTripPlans.size(); i++) {
                        CTripPlan pPlan = m_pTripPlans.get(i);
                        if (pPlan.getStartTime().getTime() > new Date().getTime()) {
                            int tripDuration = pPlan.getEndMinute() - pPlan.getStartMinute();
                            m_pTripPlanParams.setTripStartTime(pPlan.getStartTime());
                            m_pTripPlanParams.setTripEndTime(new Timestamp(new Timestamp(pPlan.getStartTime().getTime() + tripDuration * 60 * 1000)));
                        }
                    }
                } else
                    enableSaveAsBtn(false);
            } catch (Exception e) {
                enableSaveAsBtn(false);
                enableSendQueryBtn(false);
                m_pChangeDirectionBtn.setVisibility(View.INVISIBLE);
            }
        }

        // The spinner is re-synced from the params: a missing or past start time shows "now",
        // otherwise the stored type and time are used.
        if (m_pTripPlanParams.getStartTime() == null || m_pTripPlanParams.getStartTime().getTime() <= new Date().getTime())
            resetTimeSpinner(0, Calendar.getInstance());
        else {
            Calendar pCal = Calendar.getInstance();
            pCal.setTimeInMillis(m_pTripPlanParams.getStartTime().getTime());
            resetTimeSpinner(m_pTripPlanParams.getDepartureArrivalType(), pCal);
        }

        // showRecentsView(true) also hides the results list.
        if (bClearResultList)
            showRecentsView(bClearResultList);

        // Once the fields are complete, any earlier validation alert is hidden.
        if (m_bSendQueryBtnEnabled)
            showAlertMessage(null);
    }
    
    private void enableSendQueryBtn(boolean enabled) {
        m_bSendQueryBtnEnabled = enabled;
        if (m_bSendQueryBtnEnabled)
            m_pSendQueryBtn.setTextAppearance(getActivity(), R.style.enabled_btn);
        else
            m_pSendQueryBtn.setTextAppearance(getActivity(), R.style.disabled_btn);
    }
	
	/**
	 * The save button is enabled only when asked and the current results did not come from a
	 * favorite request.
	 */
	private void enableSaveAsBtn(boolean enabled) {
        m_bSaveAsFavBtnEnabled =  enabled && !m_bIsFavorite;
        if (m_bSaveAsFavBtnEnabled)
            m_pSaveAsFavBtn.setTextAppearance(getActivity(), R.style.enabled_btn);
        else
            m_pSaveAsFavBtn.setTextAppearance(getActivity(), R.style.disabled_btn);
	}
	
	/**
	 * Type 5 shows the GPS label with the clear icon but no star; otherwise the destination name
	 * is shown with a star that follows storage, or both icons are hidden when no destination is
	 * set.
	 */
	private void setToField() {
        if (m_pTripPlanParams.getToFromType() == 5) {
            m_pTo.setText(R.string.gps_current_location);
            m_pFavToBtn.setVisibility(View.INVISIBLE);
            m_pClearToBtn.setVisibility(View.VISIBLE);
        } else {
            CEBLocation pLocation = m_pTripPlanParams.getToLocation();
            if (pLocation != null) {
                m_pTo.setText(pLocation.getFullName());
                m_pFavToBtn.setVisibility(View.VISIBLE);
                m_pClearToBtn.setVisibility(View.VISIBLE);
                if (getStorageManager().isFavoriteLocation(pLocation))
                    m_pFavToBtn.setImageResource(R.drawable.ic_shape_star_full);
                else
                    m_pFavToBtn.setImageResource(R.drawable.ic_shape_star_border);
            } else {
                m_pTo.setText("");
                m_pFavToBtn.setVisibility(View.INVISIBLE);
                m_pClearToBtn.setVisibility(View.INVISIBLE);
            }
        }
	}
	
	/**
	 * A 0x10 origin shows its name and the got-off button, which clears the current bus in
	 * storage. Type 6 shows the GPS label. Otherwise the origin name is shown; when there is no
	 * origin but a current location exists, the params switch to type 6, so this redraw can change
	 * the params.
	 */
	private void setFromField() {
		if (m_pTripPlanParams.getFromLocation() != null && m_pTripPlanParams.getFromLocation().getNativeLocationFlags() != null &&
		    (m_pTripPlanParams.getFromLocation().getNativeLocationFlags() & 0x10) != 0) {
			m_pFrom.setText(m_pTripPlanParams.getFromLocation().getFullName());
			m_pFavFromBtn.setVisibility(View.GONE);
			m_pClearFromBtn.setVisibility(View.GONE);
            if (m_pGotOffBusBtn != null) {
                m_pGotOffBusBtn.setVisibility(View.VISIBLE);
                m_pGotOffBusBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getStorageManager().clearCurrentBus();
                    }
                });
            }
		} else if (m_pTripPlanParams.getToFromType() == 6) {
            if (m_pGotOffBusBtn != null)
                m_pGotOffBusBtn.setVisibility(View.GONE);
            m_pFrom.setText(R.string.gps_current_location);
            m_pFavFromBtn.setVisibility(View.INVISIBLE);
            m_pClearFromBtn.setVisibility(View.INVISIBLE);
        } else {
            if (m_pGotOffBusBtn != null)
                m_pGotOffBusBtn.setVisibility(View.GONE);
            CEBLocation pFromLocation = m_pTripPlanParams.getFromLocation();
            if (pFromLocation != null) {
                m_pFrom.setText(pFromLocation.getFullName());
                m_pFavFromBtn.setVisibility(View.VISIBLE);
                m_pClearFromBtn.setVisibility(View.VISIBLE);
                if (getStorageManager().isFavoriteLocation(pFromLocation))
                    m_pFavFromBtn.setImageResource(R.drawable.ic_shape_star_full);
                else
                    m_pFavFromBtn.setImageResource(R.drawable.ic_shape_star_border);
            } else {
                if (getRealCurrentLocation() != null) {
                    m_pTripPlanParams.setToFromType(6);
                    m_pFrom.setText(R.string.gps_current_location);
                    m_pFavFromBtn.setVisibility(View.INVISIBLE);
                    m_pClearFromBtn.setVisibility(View.INVISIBLE);
                } else {
                    m_pFavFromBtn.setVisibility(View.INVISIBLE);
                    m_pClearFromBtn.setVisibility(View.INVISIBLE);
                    m_pFrom.setText("");
                }
            }
        }
	}
	
	/**
	 * Writes the params back to recents through storage and wraps each returned plan. With plans
	 * it indexes legs, sorts, shows, redraws and forces a real-time fetch; with none it hides both
	 * lists and shows a no-results notice whose refresh clears both ends.
	 */
	@Override
	protected void onTripPlanResponse(CTrailcorderFIX.Cmessage_TripPlanResponse fixMsg) {
		hideProgressDialog();
		if (m_pTripPlanParams != null) {
			m_pTripPlanParams = new CTripPlanParams(getStorageManager().updateRecentTripPlanParams(m_pTripPlanParams));
			m_pTripPlans = new ArrayList<CTripPlan>();
			
			CTrailcorderFIX.Cmessage_TripPlanResponse.Cgroup_Plans[] aPlans = fixMsg.getPlans();
			if (aPlans != null && aPlans.length > 0) {
				for (int i = 0; i < aPlans.length; i++) {
					CTripPlan pPlan = new CTripPlan(aPlans[i], m_pTripPlanParams);
					m_pTripPlans.add(pPlan);
					// A plan whose first leg is on the bus and whose route matches the stored
					// current bus has that leg's pickup stop hidden.
					if (pPlan.getLegs().get(0).isOnTheBus()) {
						CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBusInfo = getStorageManager().getCurrentBusInfo();
						if (pBusInfo != null && pBusInfo.getRouteGTFSID().equals(pPlan.getLegs().get(0).getRouteGTFSID())) {
							// hide the PICKUP part from trip plans for the current bus
							pPlan.getLegs().get(0).hidePickStop();
						}
					}
				}

                // The legs index must exist before any real-time response is matched;
                // resetToFromFields runs after sorting, so the trip start and end it copies follow
                // the sorted order.
                createTripPlansLegs();
                showResultsView(sortTripPlanResult(CGeneralUtils.maxTripPlansToShow(), m_pSortBySpinner.getSelectedItemPosition() == 1));
                resetToFromFields(false);
				m_pNotificationArea.setVisibility(View.GONE);
                // Forced, so the fetch starts even if an earlier timer is still pending.
                fetchNextBusTimes(true);

			} else {
                showResultsView(null);
                resetToFromFields(false);
                showRecentsView(false);
                m_pRecentsCardview.setVisibility(View.GONE);
                m_pListTitleLayout.setVisibility(View.GONE);
				m_pNotificationArea.setVisibility(View.VISIBLE);
				m_pNotificationMsgText.setText(R.string.no_trip_results_found);
				m_pRefreshBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
                        m_pTripPlanParams.clearLocationTo();
                        m_pTripPlanParams.clearLocationFrom();
                        resetToFromFields(true);
					}
				});
			}
			
			// Runs after both branches, so server text replaces the generic message and shows the
			// area even when results are listed.
			if (fixMsg.getNotificationText() != null) {
				m_pNotificationMsgText.setText(fixMsg.getNotificationText());
				m_pNotificationArea.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void onErrorNotificationFromServer(
			CDictionary dmSource,
			CTrailcorderFIX.Cmessage_ErrorNotification fixMsg) {
		
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();	
		// Later callbacks, such as the time spinner listener, see null params after this.
		m_pTripPlanParams = null;
		m_pTripPlans = null;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Clears the same state as onDestroy once the view is gone, so a later onViewCreated
		// starts from new params.
		m_pTripPlanParams = null;
		m_pTripPlans = null;
	}
	
	@Override
	public void onServerRequestFailed(CServerFE source, CDictionary dm) {
		// A failed request only closes the progress dialog; the screen keeps its last state and
		// shows no message.
		hideProgressDialog();
	}

	@Override
	protected void onNoLocationServicesActive() {
	}

	@Override
	public void onNewGPSLocationName(CEBLocation location, int nRequestCode) {
	}
	
	/**
	 * Sorts m_pTripPlans in place and returns at most nMaxTripPlansToShow plans; a null list gives
	 * an empty list. In either sort mode, when plan1 is on the bus and a current bus exists, a
	 * plan whose first leg matches that bus's route sorts before one that does not.
	 */
	private ArrayList<CTripPlan> sortTripPlanResult(final int nMaxTripPlansToShow, final boolean bSortByTripTime) {
		final CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBusInfo = getStorageManager().getCurrentBusInfo();

        if (m_pTripPlans == null)
            return new ArrayList<CTripPlan>();

		// Lists with 0 or 1 plans are returned unsorted.
		if (m_pTripPlans.size() >= 2) {		
			Collections.sort(m_pTripPlans, new Comparator<CTripPlan>() {

				@Override
				public int compare(CTripPlan pPlan1, CTripPlan pPlan2) {
					// Travel time is end minute minus start minute. Example: A from 600 to 640 is
					// 40 and B from 605 to 635 is 30, so B comes first.
					if (bSortByTripTime) {
						if (pBusInfo != null && pPlan1.isOnTheBus()) {
							if (pPlan1.getLegs().get(0).getRouteGTFSID().equals(pBusInfo.getRouteGTFSID())) {
								if (!pPlan2.getLegs().get(0).getRouteGTFSID().equals(pBusInfo.getRouteGTFSID()))
									return -1;
							} else {
								if (pPlan2.getLegs().get(0).getRouteGTFSID().equals(pBusInfo.getRouteGTFSID()))
									return 1;
 							}

						}
						// sort by least traveling time
						int nTimePlan1 = pPlan1.getEndMinute() - pPlan1.getStartMinute();
						int nTimePlan2 = pPlan2.getEndMinute() - pPlan2.getStartMinute();
						if (nTimePlan1 < nTimePlan2)
							return -1;
						else if (nTimePlan1 > nTimePlan2)
							return 1;
						else
							return 0;
					} else {
						// sort by least end arrival time
                   	 	if (m_pTripPlanParams.getDepartureArrivalType() == 0) {
                   	 		if (pBusInfo != null && pPlan1.isOnTheBus()) {
                   	 			if (pPlan1.getLegs().get(0).getRouteGTFSID().equals(pBusInfo.getRouteGTFSID())) {
								if (!pPlan2.getLegs().get(0).getRouteGTFSID().equals(pBusInfo.getRouteGTFSID()))
									return -1;
							} else {
								if (pPlan2.getLegs().get(0).getRouteGTFSID().equals(pBusInfo.getRouteGTFSID()))
									return 1;
 							}
							
						}
                   	 		// With departure type 0 the smaller end-minute sort key comes first;
                   	 		// with any other type the order is reversed and the largest key comes
                   	 		// first.
                   	 		return pPlan1.getEndMinuteForSort().compareTo(pPlan2.getEndMinuteForSort());
                   	 	} else
                   	 		return pPlan2.getEndMinuteForSort().compareTo(pPlan1.getEndMinuteForSort());
					}
				}
				
			});
		}
		// Below the limit the stored list object itself is returned; at or above it a new list
		// holds the first entries. Example: limit 4 with 6 plans returns plans 0 to 3.
		if (m_pTripPlans.size() < nMaxTripPlansToShow)
			return m_pTripPlans;
		else {
			ArrayList<CTripPlan> pResultsToShow = new ArrayList<CTripPlan>();
			for (CTripPlan pTripPlan : m_pTripPlans) {
				pResultsToShow.add(pTripPlan);
				if (pResultsToShow.size() >= nMaxTripPlansToShow)
					break;
			}
			return pResultsToShow;
		} 
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is chosen when the view is created, so mode 5 must already be set through
		// setActiveParams to get the trains layout.
		if (m_TriPlanTypeToUse == 5)
			return inflater.inflate(R.layout.fragment_trains_search, container, false);
		else
			return inflater.inflate(R.layout.fragment_trip_plan_search, container, false);
	}
	
	/**
	 * Before initialization the input is only stored. After it, a CTripPlanParams becomes active;
	 * an Object[] is turned into a new destination on a fresh entry with a GPS origin; null or
	 * another type keeps the current params. The redraw and send run 500 ms later.
	 */
	public void setActiveParams(Object pTripPlanParams, int nSearchType) {
		m_TriPlanTypeToUse = nSearchType;

		if (m_bFragmentInitialized) {
			if (pTripPlanParams != null && pTripPlanParams instanceof CTripPlanParams)
				m_pTripPlanParams = (CTripPlanParams)pTripPlanParams;
			else if (pTripPlanParams instanceof Object[])
				m_pTripPlanParams = null;
			try {
				if (m_pTripPlanParams == null) {
					m_pTripPlanParams = new CTripPlanParams(getStorageManager().addRecentTripPlanParamsEntry());
				}
			} catch(Exception e) {
			}
			if (pTripPlanParams != null && pTripPlanParams instanceof Object[] && m_pTripPlanParams != null) {
				m_pTripPlanParams.setToFromType(6);
				Object[] pTemp = (Object[])pTripPlanParams;
				CEBLocation pNewToLoc = null;
				
				// Tuple forms: [0] is a CEBLocation, or [0] and [1] are latitude and longitude
				// Doubles with an optional [2] name. Example: {32.1, 34.8, "Park"} gives a
				// destination at those coordinates named Park with flags 0.
				if (pTemp[0] instanceof CEBLocation)
					pNewToLoc = (CEBLocation)pTemp[0];
				else {
					pNewToLoc = new CEBLocation(new CLLocation(((Double)pTemp[0]).doubleValue(), ((Double)pTemp[1]).doubleValue()));
					pNewToLoc.setNativeLocationFlags(0);
					if (pTemp.length > 2) {
						String sName = (String)pTemp[2];
						// An empty name is replaced by the with_no_name string; the destination
						// field text is filled only if it is empty.
						if (sName.length() == 0)
							sName = getActivity().getResources().getString(R.string.with_no_name);
						pNewToLoc.setName(sName);
						if (m_pTo.getText().length() == 0)
							m_pTo.setText(sName);
					}
				}
				// The tuple path always sends with departure now and as a non-favorite request.
				m_pTripPlanParams.setToLocation(pNewToLoc);
				m_pTripPlanParams.setDepartureArrivalType(0);
				m_pTripPlanParams.setStartTime(new Timestamp());
				m_pTripPlanParams.setIsFavorite(false);
				pTripPlanParams = m_pTripPlanParams;
			}
			// The Handler is created on the calling thread's looper. After 500 ms it scrolls up
			// and redraws with results cleared, then sends unless the input was null; any
			// exception is ignored.
			final Object finalPParams = pTripPlanParams;
			(new Handler()).postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						if (finalPParams != null) {
							m_pScrollView.smoothScrollTo(0, 0);
							m_pTripPlanParams = (CTripPlanParams)finalPParams;
							resetToFromFields(true);
							// Sent without the on-the-bus check; the favorite flag is the params'
							// getIsFavorite, with null counting as false.
							onSendTripPlanRequest(false, finalPParams != null && ((CTripPlanParams)finalPParams).getIsFavorite() != null && ((CTripPlanParams)finalPParams).getIsFavorite());
						} else {
							m_pScrollView.smoothScrollTo(0, 0);
							resetToFromFields(true);
						}
					} catch(Exception e) {
					}

				}
			}, 500);
		} else
			m_pPendingTripPlanParams = pTripPlanParams;
	}
	
	/**
	 * Runs checkQueryParams without the distance check, then opens the save dialog. Deleting
	 * clears the favorite in storage; saving with a title stores a favorite and/or adds a calendar
	 * event, and the listener hears only when at least one of these happened.
	 */
	private void onSaveAsFavoriteParams(CTripPlanParams pParams, final IFavListener pListener) {
		if (checkQueryParams(pParams, true)) {
			new CSaveFavoriteTripDialogFragment(pParams, false , new CSaveFavoriteTripDialogFragment.ISaveListener() {
				
				@Override
				public void onDeleteFavorite(CTripPlanParams pParams) {
					CTripPlanParams pTripPlanParams = new CTripPlanParams(getStorageManager().clearFavorite(pParams));
					if (pListener != null)
						pListener.onTripPlanParamsDeleted(pTripPlanParams);
				}
				
				@Override
				public void onSaveTripPlan(CTripPlanParams pParams, String sTitle, boolean bSaveAsFavorite, boolean bAddToCalendar) {
					// An empty title is treated as a delete and clears the favorite in storage.
					if (sTitle.length() > 0) {
						boolean bSaved = false;
						if (bSaveAsFavorite) {
							pParams = new CTripPlanParams(getStorageManager().saveAsFavorite(pParams, sTitle));
							bSaved = true;
						}
						if (bAddToCalendar) {
							// The dialog title is copied into the params only when they have no
							// title yet.
							if (sTitle != null && pParams.getTripPlanTitle() == null)
								pParams.setTripPlanTitle(sTitle);
							addCalendarEvent(pParams);
							bSaved = true;
						}
						if (bSaved) {
							if (pListener != null)
								pListener.onTripPlanParamsSaved(pParams);
						}
					} else {
						CTripPlanParams pTripPlanParams = new CTripPlanParams(getStorageManager().clearFavorite(pParams));
						if (pListener != null)
							pListener.onTripPlanParamsDeleted(pTripPlanParams);
					}
						
					
				}
			}).show(getChildFragmentManager(), "SaveFavoriteTripDialog");
			
		}
	}
	
	/**
	 * null hides the results list and the sort row. An empty list hides the shared card and the
	 * sort row. A non-empty list hides recents and shows the results, title and sort row; any
	 * non-null list hides the notification area.
	 */
	private void showResultsView(ArrayList<CTripPlan> tripPlans) {
		if (tripPlans != null) {
			if (tripPlans.size() > 0) {
				showRecentsView(false);
				m_pResultsAdapter.submitList(CTripPlansListDataSource.createTripPlansPagedListWrapper(tripPlans));
                reMeasureLayout();
                m_pRecentsCardview.setVisibility(View.VISIBLE);
                m_pResultsRecyclerview.setVisibility(View.VISIBLE);
				m_pListTitle.setText(R.string.trip_plan_results_title);
				m_pListTitleLayout.setVisibility(View.VISIBLE);
                m_pSortByLayout.setVisibility(View.VISIBLE);
			} else {
				m_pRecentsCardview.setVisibility(View.GONE);
                m_pSortByLayout.setVisibility(View.GONE);
			}
			m_pNotificationArea.setVisibility(View.GONE);
		} else {
			m_pResultsRecyclerview.setVisibility(View.GONE);
			m_pSortByLayout.setVisibility(View.GONE);
		}
	}
	
	public void setInActive() {
		// nothing to do here
	}
	
	/**
	 * Validates the params, may divert to the on-the-bus prompt, records the ends as recent
	 * locations, fills the request from the params and preferences, and sends it either directly
	 * or through the ride-on-bus lookup.
	 */
	private void onSendTripPlanRequest(boolean bCheckForBus, boolean bIsFavoriteRequest) {
		m_bIsFavorite = false;
		if (checkQueryParams(m_pTripPlanParams, false)) {
			// With a GPS origin and a stored current bus, the confirm dialog takes over; both of
			// its buttons call back with bCheckForBus false, so the prompt does not repeat.
			if (bCheckForBus && m_pTripPlanParams.getToFromType() == 6) {
				// get the current bus
				CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBusInfo = getStorageManager().getCurrentBusInfo();
				if (pBusInfo != null) {
					confirmOnTheBusTripPlan(new CStopRoute(pBusInfo));
					return;
				}
			}
			
			// The favorite flag is set only when the request really goes out, after the prompt
			// check.
			m_bIsFavorite = bIsFavoriteRequest;
			
			CEBLocation pFrom = m_pTripPlanParams.getFromLocation();
			CEBLocation pTo = m_pTripPlanParams.getToLocation();

            // A GPS end is not stored as recent, and an end whose flags have bit 0x10 or 0x08 set
            // is skipped. The list code passed depends on the end and on train mode.
            if (m_pTripPlanParams.getToFromType() == 6 ||
                    m_pTripPlanParams.getToFromType() == 5) {
				if (m_pTripPlanParams.getToFromType() == 6) {
					if ((pTo.getNativeLocationFlags() & 0x18) == 0) {
						if (m_TriPlanTypeToUse == 5)
							getStorageManager().updateRecentLocations(pTo, 512);
						else
							getStorageManager().updateRecentLocations(pTo, 128);
					}
				} else if (m_pTripPlanParams.getToFromType() == 5) {
					if ((pFrom.getNativeLocationFlags() & 0x18) == 0) {
						if (m_TriPlanTypeToUse == 5)
							getStorageManager().updateRecentLocations(pFrom, 256);
						else
							getStorageManager().updateRecentLocations(pFrom, 64);
					}
				}
			} else {
                if ((pFrom.getNativeLocationFlags() & 0x18) == 0) {
                	if (m_TriPlanTypeToUse == 5)
                		getStorageManager().updateRecentLocations(pFrom, 256);      		
                	else
                		getStorageManager().updateRecentLocations(pFrom, 64);
                }
                if ((pTo.getNativeLocationFlags() & 0x18) == 0) {
                	if (m_TriPlanTypeToUse == 5)
                		getStorageManager().updateRecentLocations(pTo, 512);
                	else
                		getStorageManager().updateRecentLocations(pTo, 128);
                }
			}
            
    		CTrailcorderFIX.Cmessage_TripPlanRequest fixMsg = new CTrailcorderFIX.Cmessage_TripPlanRequest();
    		// Request fields are copied from the params as they stand after checkQueryParams.
    		fixMsg.setBaseQueryFlags(16);
    		fixMsg.setDepartureArrivalType(m_pTripPlanParams.getDepartureArrivalType());
    		fixMsg.setToFromType(m_pTripPlanParams.getToFromType());
    		fixMsg.setStartTime(m_pTripPlanParams.getStartTime());
    		
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
    		
    		// Train mode always uses type 2. Otherwise buses only gives 1, trains only gives 2,
    		// and both on or both off gives 0.
    		int nTransportationType = 0;
    		if (m_TriPlanTypeToUse == 5)
    			nTransportationType = 2;
    		else {
    			boolean bIncludeBuses = preferences.getBoolean(getString(R.string.plan_a_trip_include_buses_key), true);
    			boolean bIncludeTrains = preferences.getBoolean(getString(R.string.plan_a_trip_include_trains_key), true);
    			if (!bIncludeBuses || !bIncludeTrains) {
                    if (bIncludeBuses)
                    	nTransportationType = 1;
                    else if (bIncludeTrains)
                    	nTransportationType = 2;
                }
    		}
    		

            // The type is kept in the params as well as the request; the walking limits that
            // follow are preference values times 100, so the defaults give 200 for a transfer and
            // 500 for start and end.
            m_pTripPlanParams.setTransportationType(nTransportationType);
    		// set max walking distance per transportation type
    		m_pTripPlanParams.setMaxWalkingDistanceTransffer((int)(preferences.getInt(getString(R.string.walking_distance_transfer_key), 2) * 100));
    		m_pTripPlanParams.setMaxWalkingDistanceStart((int)(preferences.getInt(getString(R.string.walking_distance_start_key), 5) * 100)); 		
    		m_pTripPlanParams.setMaxWalkingDistanceEnd((int)(preferences.getInt(getString(R.string.walking_distance_end_key), 5) * 100));
            fixMsg.setTransportationType(nTransportationType);
    		fixMsg.setMaxWalkingDistanceEnd(m_pTripPlanParams.getMaxWalkingDistanceEnd());
    		fixMsg.setMaxWalkingDistanceStart(m_pTripPlanParams.getMaxWalkingDistanceStart());
    		fixMsg.setMaxWalkingDistanceTransffer(m_pTripPlanParams.getMaxWalkingDistanceTransffer());
            fixMsg.setLatitudeFrom(pFrom.getRealLatitude());
            fixMsg.setLongitudeFrom(pFrom.getRealLongitude());
            fixMsg.setLatitudeTo(pTo.getRealLatitude());
            fixMsg.setLongitudeTo(pTo.getRealLongitude());
    		// The plan count asked for is the preference times 5; the default 6 asks for 30.
    		fixMsg.setMaxTripPlansCount(preferences.getInt(getString(R.string.pref_num_of_plans_key), 6) * 5);

            // Only a destination with provider id 988 whose resource id starts with "_FL|" and
            // contains "|_D|" or "|_A|" sends that resource id as the destination station id.
            if (pTo.getProviderID() != null && pTo.getProviderID() == 988 && pTo.getResourceID() != null &&
                pTo.getResourceID().startsWith("_FL|") &&
                    (pTo.getResourceID().contains("|_D|") || pTo.getResourceID().contains("|_A|")))
                // set the GTFS id for the "to" train station field
                fixMsg.setStationToGTFSID(pTo.getResourceID());

    		// A 0x10 origin with a stored current bus goes through the route lookup, and the
    		// progress dialog appears only when the final request is sent. Otherwise the fragment
    		// is the delegate for the response and the dialog appears now.
    		if (pFrom.getNativeLocationFlags() != null && (pFrom.getNativeLocationFlags() & 0x10) != 0 && getStorageManager().getCurrentBusInfo() != null) {
    			// for riding on bus resend the request for the final station only 
    			// if the bus actually passed it
    			sendTripPlanRequestForCurrentBus(fixMsg, getStorageManager().getCurrentBusInfo());
    		} else {
                RemoteData.submitFIXRequest(this, fixMsg);

                showProgressDialog();
            }
            
		}
	}
	
	/**
	 * Fetches the current bus's route with track diffs. A response of type 1051 becomes a
	 * CRouteForMap, the latest GPS fix is placed on the trail starting from the bus's trail index,
	 * and a stop ahead is chosen. Failures and exceptions end the chain with no message.
	 */
	private void sendTripPlanRequestForCurrentBus(final CTrailcorderFIX.Cmessage_TripPlanRequest pTripPlanReq, final CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBusInfo) {
		CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest fixRouteMsg = new CTrailcorderFIX.Cmessage_GetRouteForBrowserRequest();
		fixRouteMsg.setRouteID(pBusInfo.getRouteID());
		fixRouteMsg.setWithRouteAlts(false);
		fixRouteMsg.setWithTrackDiffs(true);
		RemoteData.submitFIXRequest(new CServerFEDelegate() {
			
			@Override
			public void onServerResponse(CServerFE source, CDictionary dmSource, CTrailcorderFIX.Cmessage_Base fixMsg)
					throws JSONException {
				if (fixMsg != null && fixMsg.header().getMsgType() == 1051) {
					try {
						CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse fixRouteMsg = (CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse)fixMsg;
						CRouteForMap pRouteForMap = new CRouteForMap(fixRouteMsg);
						CEBLocation pLocation = getStorageManager().getLatestGPSLocation();
						ArrayList<CLLocation> pRouteCoords = pRouteForMap.getCoords();
						if (pRouteCoords != null) {
							CLLocation pBusLocation = new CLLocation(pLocation.getLatitude(), pLocation.getLongitude());
							int nNearestTrailIndex = CVoiceDirectionsHandler.findNearestIndexOnRoute(pRouteCoords, pBusInfo.getBusIndexOnTrail(), pBusLocation, null);
							// The chain continues only when the nearest trail index is at or after
							// the bus's own index.
							if (nNearestTrailIndex >= pBusInfo.getBusIndexOnTrail()) {
								// The chosen stop is the first one after the nearest index that is
								// more than 200 along the trail, or the last stop. Example:
								// nearest 120, stops at 130 (150 away) and 160 (260 away) picks
								// the one at 160.
								final ArrayList<CRouteForMap.CMapStop> pMapStops = pRouteForMap.getStops();
								// find nearest stop
								for (int i = 0; i < pMapStops.size(); i++) {
                                    // check if the last stop
									if (i == pMapStops.size() - 1 || (pMapStops.get(i).getIndexOnTrail() > nNearestTrailIndex &&
                                                CLocationHandler.calcDistanceBetweenTrailIndexes(pRouteCoords, nNearestTrailIndex, pMapStops.get(i).getIndexOnTrail(), 100000000f) > 200)) {
										getNextBusTimeForVehicleRef(pBusInfo, pRouteForMap, i, pTripPlanReq);
										break;
									}
								}
							}
						}
						
					} catch (Exception e) {}
				}
			}
			
			@Override
			public void onServerRequestFailed(CServerFE source, CDictionary dmSource) {
			}
		}, fixRouteMsg);
	}
	
	/**
	 * Asks for this vehicle's next-bus times 8 hours ahead. A type-1104 response is sorted by GTFS
	 * sequence, and the first fitting entry replaces the request's start coordinates with its
	 * station id before the trip plan request is sent.
	 */
	private void getNextBusTimeForVehicleRef(CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBusInfo,
			final CRouteForMap pRouteForBrowser, final int nDestOrderIndex,	final CTrailcorderFIX.Cmessage_TripPlanRequest fixMsgOrig) {
		CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest fixMsg = new CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest();
		fixMsg.setAllDetailsResponse(true);
		fixMsg.setHoursAhead(8);
		fixMsg.setCompanyID(pBusInfo.getCompanyID());
		fixMsg.setEndStationGTFSID(pBusInfo.getLastStopGTFSID());
		fixMsg.setFileLevelGTFSID(pBusInfo.getFileLevelGTFSID());
		fixMsg.setRouteGTFSID(pBusInfo.getRouteGTFSID());
		fixMsg.setRouteName(pBusInfo.getRouteName());
		fixMsg.setRegionCode(CWhereBusApp.getCurrentRegionCode());
		fixMsg.setVehicleRef(pBusInfo.getVehicleRef());

		RemoteData.submitFIXRequest(new CServerFEDelegate() {
			
			@Override
			public void onServerResponse(CServerFE source, CDictionary dmSource, CTrailcorderFIX.Cmessage_Base fixMsg)
					throws JSONException {
				if (fixMsg.header().getMsgType() == 1104) {
					CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses[] nextBuses = ((CTrailcorderFIX.Cmessage_GetNextBusTimeResponse)fixMsg).getNextBuses();
					if (nextBuses == null)
						return;
					Calendar cal = Calendar.getInstance();
					int nNowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
					// nDestOrderIndex is the stop index chosen in
					// sendTripPlanRequestForCurrentBus; its sequence is the lower bound for a
					// boarding entry.
					CRouteForMap.CMapStop pCurrentStop = pRouteForBrowser.getStops().get(nDestOrderIndex);
					CRouteForMap.CMapStop pLastStop = pRouteForBrowser.getStops().get(pRouteForBrowser.getStops().size() - 1);
					// sort the nextBuses array by GTFS seq
                    for(int i = 0; i < nextBuses.length; i++){
                        // A selection sort that swaps in place. Example: sequences 5, 2, 8 become
                        // 2, 5, 8.
                        CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses min = nextBuses[i];
                        for(int j = i+1; j < nextBuses.length; j++){
                            if(min.getGTFSSeq() > nextBuses[j].getGTFSSeq()) {
                                nextBuses[i] = nextBuses[j];
                                nextBuses[j] = min;
                                min = nextBuses[i];
                            }
                        }
                    }
                    if (nextBuses != null && nextBuses.length > 0) {
                        for (int i = 0; i < nextBuses.length; i++) {
                            if (nextBuses[i].getAimedDepartureTime() != null) {
                                Calendar calDepartureDate = Calendar.getInstance();
                                // Minutes-of-day cannot cross midnight. When the first timed entry's
                                // departure falls on another day of the month than today,
                                // now-minutes moves up by 1440. Example: 23:50 is 1430, which
                                // becomes 2870.
                                calDepartureDate.setTimeInMillis(nextBuses[i].getAimedDepartureTime().getTime());
                                if (cal.get(Calendar.DAY_OF_MONTH) != calDepartureDate.get(Calendar.DAY_OF_MONTH))
                                    nNowMinutes += 24 * 60;
                                break;
                            }
                        }
                    }
					for (int i = 0; i < nextBuses.length; i++) {
						if (nextBuses[i].getNextDepartureIndex() != null)
							continue;
						// Entries with a next-departure index are skipped. An entry fits when its
						// sequence is at or past the chosen stop and it has no average arrival, is
						// at or past the last stop, or has an average arrival after now. Example:
						// with stop sequence 12 and now 600, an entry with sequence 15 and average
						// 605 fits.
						if (nextBuses[i].getGTFSSeq() >= pCurrentStop.getGTFSSeq() && 
							(nextBuses[i].getAvgArrivalTime() == null ||
							(nextBuses[i].getGTFSSeq() >= pLastStop.getGTFSSeq() || nextBuses[i].getAvgArrivalTime() > nNowMinutes))) {
							
							// Clearing the coordinates leaves the station id alone to define the
							// start.
							fixMsgOrig.setLatitudeFrom(null);
							fixMsgOrig.setLongitudeFrom(null);
							fixMsgOrig.setStationFromGTFSID(nextBuses[i].getStationGTFSID());
							RemoteData.submitFIXRequest(new CServerFEDelegate() {
								@Override
								public void onServerResponse(CServerFE source, CDictionary dmSource, CTrailcorderFIX.Cmessage_Base fixMsg) throws JSONException {
									// A type-1152 response goes to onTripPlanResponse, the same
									// handler as a direct request.
									if (fixMsg.header().getMsgType() == 1152) {
										CTrailcorderFIX.Cmessage_TripPlanResponse fixTripPlanResp = (CTrailcorderFIX.Cmessage_TripPlanResponse)fixMsg;
										onTripPlanResponse(fixTripPlanResp);
									}
								}
								
								@Override
								public void onServerRequestFailed(CServerFE source, CDictionary dmSource) {
                                    hideProgressDialog();
                                    if (CWhereBusApp.DebugMode())
                                        Log.d("fd", "dfgs");
								}
							}, fixMsgOrig);
									
							showProgressDialog();
							return;
						}
					}
				}

			}
			
			@Override
			public void onServerRequestFailed(CServerFE source, CDictionary dmSource) {
			}
		}, fixMsg);
	}
	
	/**
	 * null hides the alert line; any other text shows it.
	 */
	private void showAlertMessage(String pMessage) {
		if (pMessage != null) {
			m_pAlertMsg.setText(pMessage);
			m_pAlertMsg.setVisibility(View.VISIBLE);
		} else {
			m_pAlertMsg.setVisibility(View.GONE);
        }
	}
	
	/**
	 * The fields are redrawn for every returning screen, including the details screen, before the
	 * empty-data return, so a change to the stored current bus shows in the origin field.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// check if we need to set the from location based on current bus
		setFromField();
		setToField();
		if (data == null)
			return;
        CEBLocation pLocation = null;
		// A route common ID means a bus was picked. It is used only for the origin
		// (REQUEST_CODE_ORIGIN_LOCATION) and is ignored for the destination.
		String sRouteCommonID = data.getStringExtra("routeCommonID");
		// GPS picks set type 5 for the destination (REQUEST_CODE_DEST_LOCATION) or 6 for the origin
		// (REQUEST_CODE_ORIGIN_LOCATION).
		if (data.getBooleanExtra("isGPSLocation", false)) {
			// A GPS pick takes effect only when storage holds a latest selected location; it
			// clears the chosen end before setting its type.
			if (getStorageManager().getLatestSelectedLocation() != null) {
				if (requestCode == ConstAndGlobals.REQUEST_CODE_DEST_LOCATION) {
                    m_pTripPlanParams.clearLocationTo();
                    m_pTripPlanParams.setToFromType(5);
                } else if (requestCode == ConstAndGlobals.REQUEST_CODE_ORIGIN_LOCATION) {
                    m_pTripPlanParams.clearLocationFrom();
                    m_pTripPlanParams.setToFromType(6);
                }
					
                resetToFromFields(true);
			}
		} else if (sRouteCommonID != null) {
			// is current bus
			if (requestCode == ConstAndGlobals.REQUEST_CODE_ORIGIN_LOCATION) {
				// The bus origin is built with flag 0x10, a label made of the route name and the
				// last stop city or else its name, the route common id as GTFS id, and the extras'
				// coordinates (default 0) as both shown and real position.
				pLocation = new CEBLocation();
				pLocation.setNativeLocationFlags(0x10);
                m_pTripPlanParams.clearLocationFrom();
				String sLocName = getString(R.string.riding_on_bus) + " " + data.getStringExtra("routeName");
				if (data.getStringExtra("lastStopCity") != null)
					sLocName = sLocName + " " + getString(R.string.trip_plan_to_label) + data.getStringExtra("lastStopCity");
				else if (data.getStringExtra("lastStopName") != null)
					sLocName = sLocName + " " + getString(R.string.trip_plan_to_label) + data.getStringExtra("lastStopName");
				pLocation.setName(sLocName);
				pLocation.setGTFSID(data.getStringExtra("routeCommonID"));
				pLocation.setLatitude(data.getDoubleExtra("latitude", 0d));
				pLocation.setLongitude(data.getDoubleExtra("longitude", 0d));
				pLocation.setRealLatitude(data.getDoubleExtra("latitude", 0d));
				pLocation.setRealLongitude(data.getDoubleExtra("longitude", 0d));
                m_pTripPlanParams.setFromLocation(pLocation);
                resetToFromFields(true);
			}
		} else {
			//  found gps, street or favorite
			pLocation = CEBLocation.createFromString(data.getStringExtra(CEBLocation.class.getName()));
			// Picking a concrete location for an end that was GPS switches the type to 3. Example:
			// a GPS destination (type 5) with a street picked for the destination becomes type 3.
			if (pLocation != null) {
                if (requestCode == ConstAndGlobals.REQUEST_CODE_DEST_LOCATION) {
                    if (m_pTripPlanParams.getToFromType() == 5)
                        m_pTripPlanParams.setToFromType(3);
                    m_pTripPlanParams.setToLocation(pLocation);
                } else if (requestCode == ConstAndGlobals.REQUEST_CODE_ORIGIN_LOCATION) {
                    if (m_pTripPlanParams.getToFromType() == 6)
                        m_pTripPlanParams.setToFromType(3);
                    m_pTripPlanParams.setFromLocation(pLocation);
                }
                resetToFromFields(true);
			}
		}
	}
	
	/**
	 * Calls adjustForGPS on the params first, which can change them. Missing ends show the
	 * matching alert and return false. With both ends present, an origin under 500 from the active
	 * destination fails unless bSkipDistanceCheck is set.
	 */
	private boolean checkQueryParams(CTripPlanParams pParams, boolean bSkipDistanceCheck) {
        pParams.adjustForGPS();
		boolean bResult = false;
		if (pParams.getToLocation() == null) {
			if (pParams.getFromLocation() == null)
				showAlertMessage(getString(R.string.choose_origin_and_dest));
			else
				showAlertMessage(getString(R.string.choose_destination));
		} else if (pParams.getFromLocation() == null)
			showAlertMessage(getString(R.string.choose_origin));
		else  {
            if (bSkipDistanceCheck || !(pParams.getFromLocation().distanceTo(m_pTripPlanParams.getToLocation()) < 500)) {
                bResult = true;
            } else
                showAlertMessage(String.format(getString(R.string.distance_less_than), 500));
		}
		return bResult;
	}
	
	/**
	 * Fetches only while resumed and while real time applies, and an unforced call does nothing
	 * while a timer is pending. Each distinct first-leg pickup is requested 4 hours ahead, and the
	 * timer then repeats the fetch.
	 */
	private void fetchNextBusTimes(boolean bForceFetch) {
		if (!isResumed())
			return;
		
		if (!isRealTimeEnabled())
			return;
		
		if (m_bRealtimeForStopsTimerPending && !bForceFetch)
			return;

		CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[] pNextBusArray = buildEntriesForNextBus(m_pTripPlans);
		if (pNextBusArray != null && pNextBusArray.length > 0) {
			CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest fixMsg = new CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest();
			fixMsg.setAllDetailsResponse(true);
			fixMsg.setHoursAhead(4);
			fixMsg.setNextBuses(pNextBusArray);
			fixMsg.setWithBusIndexOnTrail(true);
			fixMsg.setRegionCode(CWhereBusApp.getCurrentRegionCode());
			fixMsg.setWithLastBusInfo(true);
			
			RemoteData.submitFIXRequest(this, fixMsg);

			// The pending flag is set before the timer starts, so an unforced call from onResume
			// does not start a second loop.
			m_bRealtimeForStopsTimerPending = true;
			// Timer TRIP_PLAN_SEARCH_FETCH_NEXTBUS_TIME_CODE re-runs the fetch after the
			// server-given interval. It is replaced, not stacked, on each call.
			replaceAndSetTimeout(new CRalvirexTimersManager.CTimeoutHanlder() {
				
				@Override
				public void onTimeout(int nTimerID) {
					m_bRealtimeForStopsTimerPending = false;
					if (isRealTimeEnabled())
						fetchNextBusTimes(false);
				}
			}, m_RealtimeRefreshInterval, ConstAndGlobals.TRIP_PLAN_SEARCH_FETCH_NEXTBUS_TIME_CODE);
		}
	}
	
	/**
	 * Real time applies only when the first plan has no day offset, departure type is 0, the first
	 * plan starts within 30 * 60 * 1000 = 1800000 ms of now, and the fragment is resumed. Example:
	 * a first plan at 10:45 seen at 10:00 turns it off.
	 */
	private boolean isRealTimeEnabled() {
		if (m_pTripPlans == null || m_pTripPlans.size() == 0)
			return false;
		if (m_pTripPlans.get(0).getStopTimesDayOffset() > 0)
			return false;
		if (m_pTripPlanParams.getDepartureArrivalType() != 0)
			return false;
		if (m_pTripPlans.get(0).getStartTime().getTime() > new Date().getTime() + 30 * 60 * 1000)
			return false;
		return isResumed();
	}
	
	/**
	 * Builds one request entry per distinct file-level and pickup-station pair, taken from the
	 * first route of each plan; plans without routes add nothing.
	 */
	private CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[] buildEntriesForNextBus(ArrayList<CTripPlan> pTripPlans) {
		CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[] pNextBusArray = null;
		if (pTripPlans != null && pTripPlans.size() > 0) {
			ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses> pArray = new ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses>();
			CDictionary pEntries = new CDictionary();
			for (CTripPlan pTripPlan: pTripPlans) {
				CTrailcorderFIX.Cmessage_TripPlanResponse.Cgroup_Plans.Cgroup_Routes[] routes = pTripPlan.getRoutes(); 
				if (routes != null) {
					CTrailcorderFIX.Cmessage_TripPlanResponse.Cgroup_Plans.Cgroup_Routes firstRoute = routes[0];
					addNextBusEntry(pArray, pEntries, firstRoute.getPickUpStationGTFSID(),	firstRoute.getFileLevelGTFSID(), firstRoute.getGTFSID());
				}
			}
			
			
			pNextBusArray = pArray.toArray(new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[0]);
		}
		
		return pNextBusArray;
	}
	
	private void addNextBusEntry(ArrayList<CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses> pArray,
			CDictionary pEntries, String sStationID, String fileLevelID, String routeID) {
		if (sStationID != null) {	
			// Key example: file level "A" and station "S9" give "A|S9", so a second plan with the
			// same first pickup adds no entry.
			String sKey = String.format(Locale.US, "%s|%s", fileLevelID, sStationID);
			if (pEntries.opt(sKey) == null) {
				CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses pNextBuses = new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses();
				pNextBuses.setFileLevelGTFSID(fileLevelID);
				pNextBuses.setRouteGTFSID(routeID);
				pNextBuses.setStationGTFSID(sStationID);
				try {
					pEntries.put(sKey, pNextBuses);
					pArray.add(pNextBuses);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Rebuilds the index from m_pTripPlans; legs from several plans that share a file-level id are
	 * kept together in one list.
	 */
	private void createTripPlansLegs() {
		m_pTripPlansLegsDict = new CDictionary();
		for (CTripPlan pTripPlan: m_pTripPlans) {
			ArrayList<CTripPlanLeg> pLegs = pTripPlan.getLegs();
			for (CTripPlanLeg pLeg: pLegs) {
				ArrayList<CTripPlanLeg> pEntries = (ArrayList<CTripPlanLeg>)m_pTripPlansLegsDict.opt(pLeg.getFileLevelGTFSID());
				if (pEntries != null) {
					pEntries.add(pLeg);
				} else {
					pEntries = new ArrayList<CTripPlanLeg>();
					pEntries.add(pLeg);

					try {
						m_pTripPlansLegsDict.put(pLeg.getFileLevelGTFSID(), pEntries);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
			}
		}
	}
	
	/**
	 * Clears real-time data only on the first leg of each plan, before new entries are attached.
	 */
	private void resetAllRealtimeInfo(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses[] pNextBuses) {
		for (CTripPlan pTripPlan: m_pTripPlans) {
			ArrayList<CTripPlanLeg> pLegs = pTripPlan.getLegs();
			if (pLegs != null && pLegs.size() > 0)
				pLegs.get(0).clearRealtimeInfo();
		}
	}
	
	/**
	 * Sets the refresh interval, clears the first legs' data, then attaches each entry without a
	 * next-departure index to legs with the same file-level id. A match needs the same station id,
	 * the same sequence and the same departure time, checked at pickup first and then at dropoff.
	 * Then passed plans are removed, the list is re-sorted and shown, and the obsolete check runs.
	 */
	@Override
	public void onGetNextBusTimeResponse(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse fixMsg) {
		if (fixMsg == null)
			return;
		if (!isRealTimeEnabled())
			return;

		if (fixMsg.getRealtimesRefreshIntervalSeconds() != null)
			m_RealtimeRefreshInterval = fixMsg.getRealtimesRefreshIntervalSeconds() * 1000;
		else
			m_RealtimeRefreshInterval = 15000;
		
		CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses[] pNextBuses = fixMsg.getNextBuses();
		
		resetAllRealtimeInfo(pNextBuses);
		
		if (pNextBuses != null) {
			// update realtime data and sort plans 
			for(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses pNext: pNextBuses) {
				if (pNext.getNextDepartureIndex() != null)
					continue;
				ArrayList<CTripPlanLeg> pLegs = (ArrayList<CTripPlanLeg>)m_pTripPlansLegsDict.opt(pNext.getFileLevelGTFSID());
				if (pLegs != null) {
					for (CTripPlanLeg pLeg: pLegs) {
						// An entry that matches the pickup is never also tried as the dropoff of
						// the same leg.
						if (pLeg.getPickupStop().getGTFSStopID().equals(pNext.getStationGTFSID()) && 
							pNext.getGTFSSeq() != null && pNext.getGTFSSeq() == pLeg.getPickUpStationSeq() &&
							pLeg.hasSameDepartureTime(pNext)) {
							
								pLeg.getPickupStop().addRealtimeInfo(pNext);
                            
						} else if (pLeg.getDropoffStop().getGTFSStopID().equals(pNext.getStationGTFSID()) && 
								pNext.getGTFSSeq() != null && pNext.getGTFSSeq() == pLeg.getDropOffStationSeq() &&
								pLeg.hasSameDepartureTime(pNext)) {
							// passenger on the last station
							if (pLeg.isOnTheBus()) {
								// make sure we are not current on the bus showing it for other buses
								CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses  pBusInfo = getStorageManager().getCurrentBusInfo();
								// For an on-the-bus leg, dropoff data is attached only when the
								// stored current bus has the same route and the entry's vehicle
								// ref equals the bus's.
								if (pBusInfo != null && pBusInfo.getRouteGTFSID().equals(pLeg.getRouteGTFSID())) {
									// we are on this bus for sure
									if (pNext.getVehicleRef() != null && pNext.getVehicleRef().equals(pBusInfo.getVehicleRef()))
										pLeg.getDropoffStop().addRealtimeInfo(pNext);
								}
							} else {
                                pLeg.getDropoffStop().addRealtimeInfo(pNext);
							}
						}
					}
				}
			}
			// remove buses that passed
			removePassedBusesTripPlans();
            showResultsView(sortTripPlanResult(CGeneralUtils.maxTripPlansToShow(), m_pSortBySpinner.getSelectedItemPosition() == 1));
			checkObsoleteTripPlans();
		}
	}
	
	/**
	 * On-the-bus plans and plans without pickup data or a pickup time are skipped. A plan is
	 * dropped when the entry's aimed departure, as minutes of the day, is after the scheduled
	 * pickup by under 420 minutes. Example: pickup 600 and aimed 605 drops it.
	 */
	private void removePassedBusesTripPlans() {
		boolean bModified = false;
		for (CTripPlan pTripPlan : m_pTripPlans) {
			if (pTripPlan.isOnTheBus())
				continue;
			CTripPlanLeg pLeg = pTripPlan.getLegs().get(0);
			CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses pNextBus = pLeg.getPickupNextBusTimeEntry();
			if (pNextBus == null)
				continue;
			int nPickupIndex = pLeg.getPickupStopTimesIndex();
			if (nPickupIndex < 0)
				continue;
			Integer nPickupTime = pLeg.getDepartureTimeForIndex(nPickupIndex);
			if (nPickupTime == null)
				continue;
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(pNextBus.getAimedDepartureTime().getTime());
			int nNowMinutes = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
			if (nNowMinutes > nPickupTime && nNowMinutes - nPickupTime < 7 * 60) {
				// the bus passed this trip plan
				pTripPlan.makeObsolete();
				bModified = true;
			} else if (pTripPlan.getDistanceToStart() <= ConstAndGlobals.MIN_TRIP_PLAN_DIST_TO_START_FOR_WALK_TIME_CALCULATION)
				continue;
			else {
				// check if bus is too late for the trip plan
				float fWalkSeconds = pTripPlan.getDistanceToStart() * 0.6944444F;
				Date pNow = new Date();
				long nSecondsDiff = (pNextBus.getNextBusTime().getTime() - pNow.getTime()) / 1000;
				// Walking time is the distance to the start times 0.6944444 seconds. Example: 432
				// gives 300 seconds, and a bus due in 270 seconds fails because 300 is at least
				// 290.
				if (fWalkSeconds >= nSecondsDiff + 20) {
					pTripPlan.makeObsolete();
					bModified = true;
				}
					
			}
		}
		
		// After any drop, the list is rebuilt without obsolete plans and the legs index is rebuilt
		// to match.
		if (bModified) {
			// remove obsolete trip plans
			ArrayList<CTripPlan> pNewResults = new ArrayList<CTripPlan>();
			for (CTripPlan pTripPlan: m_pTripPlans) {
				if (!pTripPlan.isObsolete())
					pNewResults.add(pTripPlan);
			}
			m_pTripPlans = pNewResults;
			createTripPlansLegs();
		}
	}
	
	/**
	 * Runs at most once per 30000 ms; if any first-leg pickup time has passed, the whole query is
	 * sent again with the bus check.
	 */
	private void checkObsoleteTripPlans() {
		Timestamp pNow = new Timestamp();
		if (m_pLastObsoleteCheckTime != null && pNow.getTime() <= m_pLastObsoleteCheckTime.getTime() + 30000)
			return;
		m_pLastObsoleteCheckTime = pNow;
		// check if the last time displayed for first leg of any trip plan is bigger than the current time
		for (CTripPlan pTripPlan : m_pTripPlans) {
			if (pTripPlan.getLegs().get(0).hasPickupTimePassed()) {
				// refresh all trip plan
				onSendTripPlanRequest(true, false);
				break;
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Unforced, so a loop still marked pending does not start again on resume.
		fetchNextBusTimes(false);
        monitorScrollingEvents(m_pScrollView);
	}
	
	/**
	 * Both answers send without the bus check; "yes" first replaces the origin with the bus's
	 * location.
	 */
	public void confirmOnTheBusTripPlan(final CStopRoute pBusStopRoute) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
		String sRouteName = pBusStopRoute.getRouteName();
		
		if (pBusStopRoute.getEndStationDescription() != null)
			sRouteName = sRouteName + " " + getString(R.string.trip_plan_to_label) + pBusStopRoute.getEndStationDescription();
		else if (pBusStopRoute.getEndStationName() != null)
			sRouteName = sRouteName + " " + getString(R.string.trip_plan_to_label) + pBusStopRoute.getEndStationName();
		builder.setMessage(String.format(Locale.US, getString(R.string.are_you_on_the_bus_prompt), sRouteName));
		
		builder.setPositiveButton(R.string.confirm_btn_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setFromToBusLocation(pBusStopRoute);
				onSendTripPlanRequest(false, false);
			}
		});
		
		builder.setNegativeButton(R.string.cancel_btn_label, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onSendTripPlanRequest(false, false);
			}
		});
		builder.show();
	}
	
	/**
	 * When the end and first station descriptions are equal, the end name is preferred in the
	 * label; otherwise the end description is preferred. The location gets flag 0x10, the route
	 * common id and the nearby coordinates as both shown and real position, and the redraw drops
	 * the results.
	 */
	private void setFromToBusLocation(CStopRoute pBusRoute) {
        m_pTripPlanParams.clearLocationFrom();
		CEBLocation pLocation = new CEBLocation();
		pLocation.setNativeLocationFlags(0x10);
		String sLocName = getString(R.string.riding_on_bus) + " " + pBusRoute.getRouteName();
		if (pBusRoute.getEndStationDescription() != null && pBusRoute.getEndStationDescription().equals(pBusRoute.getFirstStationDescription())) {
			if (pBusRoute.getEndStationName() != null)
				sLocName = sLocName + " " + getString(R.string.trip_plan_to_label) + pBusRoute.getEndStationName();
			else if (pBusRoute.getEndStationDescription() != null)
				sLocName = sLocName + " " + getString(R.string.trip_plan_to_label) + pBusRoute.getEndStationDescription();
		} else if (pBusRoute.getEndStationDescription() != null)
			sLocName = sLocName + " " + getString(R.string.trip_plan_to_label) + pBusRoute.getEndStationDescription();
		else if (pBusRoute.getEndStationName() != null)
			sLocName = sLocName + " " + getString(R.string.trip_plan_to_label) + pBusRoute.getEndStationName();
		pLocation.setName(sLocName);
		pLocation.setGTFSID(pBusRoute.getRouteCommonID());
		pLocation.setLatitude(pBusRoute.getNearByLatitude());
		pLocation.setLongitude(pBusRoute.getNearByLongitude());
		pLocation.setRealLatitude(pLocation.getLatitude());
		pLocation.setRealLongitude(pLocation.getLongitude());
        m_pTripPlanParams.setFromLocation(pLocation);
        resetToFromFields(true);
	}
	
	@Override
	public void onNewGPSLocation(CLLocation pLocation) {
		if (isUseGPSLocation()) {
			CEBLocation pGPSLocation = getStorageManager().getLatestGPSLocation();
			if (m_pLastGPSLocation == null)
				m_pLastGPSLocation = new CEBLocation(new CLLocation(0d, 0d));
			if (pGPSLocation != null) {
				double fDistance = pGPSLocation.realDistanceTo(m_pLastGPSLocation);
				double fFakeDistance = pGPSLocation.distanceTo(m_pLastGPSLocation);
				// When either fix lacks a real latitude, the plain distanceTo value is used
				// instead of realDistanceTo.
				if (m_pLastGPSLocation.getRealLatitude() == null || pGPSLocation.getRealLatitude() == null)
					fDistance = fFakeDistance;
				// A new name is fetched after more than 100 and over 60000 ms, more than 33.33 and
				// over 120000 ms, or more than 50 while the fix has no speed or a speed under
				// 2.7777777. Example: 40 moved over 150000 ms passes the second test.
				if ((fDistance > 100.0 && 
						(pGPSLocation.getLastUpdateTime().getTime() - m_pLastGPSLocation.getLastUpdateTime().getTime()) > 60000L) ||
                        fDistance > 33.333333333333336 && 
                                (pGPSLocation.getLastUpdateTime().getTime() - m_pLastGPSLocation.getLastUpdateTime().getTime()) > 120000L ||
                        (fDistance > 50.0 && (!pLocation.hasSpeed() || pLocation.getSpeed() < 2.7777777F))) {
					m_pLastGPSLocation = pGPSLocation;
					// Fetch Name of the location if changed enough
					getLocationManager().fetchNameForLocation(m_pLastGPSLocation, ConstAndGlobals.TYPE_GPS_LOCATION, 8);
				}
			}
		}
		CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBusInfo = getStorageManager().getCurrentBusInfo();
        CEBLocation pFromStation = m_pTripPlanParams.getFromLocation();
        // Applies when the origin's flags are exactly 0x10 or the origin is GPS (type 6). With a
        // current bus, a different route common id replaces the origin; with no bus, a 0x10 origin
        // reverts to GPS and the redraw keeps the results.
        if (pFromStation != null && pFromStation.getNativeLocationFlags() != null && (pFromStation.getNativeLocationFlags() == 0x10 || m_pTripPlanParams.getToFromType() == 6)) {
        	if (pBusInfo != null) {
        		// we are on the bus
        		if (pFromStation.getGTFSID() == null || !pFromStation.getGTFSID().equals(pBusInfo.getRouteCommonID())) {
        			// update the info for the current bus
        			CStopRoute pBusStopRoute = new CStopRoute(pBusInfo);
                    setFromToBusLocation(pBusStopRoute);
        		}
        	} else if (pFromStation.getNativeLocationFlags() == 0x10) {
        		// we are not on the bus anymore
                m_pTripPlanParams.clearLocationFrom();
                m_pTripPlanParams.setToFromType(6);
                resetToFromFields(false);
        	}
        }
	}
}
