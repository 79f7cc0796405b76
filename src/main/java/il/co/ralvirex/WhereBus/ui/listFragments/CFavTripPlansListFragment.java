/*
 * Shows the user's saved favorite trip plans in a list, or a "no favorites" message with a button
 * that opens trip search when none are saved. The host's IShowTripPlanSearch listener arrives
 * through a startupParams callback that is passed to getStartupParams in onViewCreated, unless a
 * listener is already set. showRecentsView rebuilds the list from storage when the view is
 * created, on every resume, and after a confirmed removal. Tapping a row stores it as a recent
 * entry and hands it to the listener. Tapping its favorite button asks for confirmation before
 * clearing the favorite.
 */
package il.co.ralvirex.WhereBus.ui.listFragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.DataSources.CTripPlansParamsDataSource;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParams;
import il.co.ralvirex.WhereBus.ui.fragments.CSaveFavoriteTripDialogFragment;
import il.co.ralvirex.WhereBus.ui.listAdapters.CRecentTripPlansAdapter;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;

import java.util.ArrayList;
import java.util.Locale;

/**
 class: CFavTripPlansListFragment
 purpose: 	Fragment class for showing the favorites list of trip plans
 */


public class CFavTripPlansListFragment extends CEBBaseListFragment {
    /**
     * Public no-argument constructor, as Android needs to re-create the fragment; all setup
     * happens in the lifecycle callbacks.
     */
    public CFavTripPlansListFragment() {}

    /**
     * Reports the outcome of a favorite change. In onViewCreated, a deletion refreshes the list
     * and a save is ignored.
     */
    public interface IFavListener {
        void onTripPlanParamsDeleted(@NonNull CTripPlanParams pParams);
        void onTripPlanParamsSaved(@NonNull CTripPlanParams pParams);
    }

    /**
     * Implemented by the host to open trip search, either empty (from the no-favorites button) or
     * prefilled with a tapped plan.
     */
    public interface IShowTripPlanSearch {
        void onShowSearch();
        void onShowSearchTripPlanWithParams(@NonNull CTripPlanParams pParams);
    }

    public void setActiveParams(Object params) {
    }

    /**
     * Handed to getStartupParams so the caller can inject the search listener into initialize
     * without a constructor argument.
     */
    public interface startupParams  {
        void setParams(IShowTripPlanSearch pListener);
    }
    /**
     * Stays null until initialize runs; every use is null-checked, so taps are silently ignored
     * when no listener was supplied.
     */
    private IShowTripPlanSearch	m_pListener = null;
    private startupParams	m_pSetParamsCallback;

    /**
     * Created in onViewCreated; showRecentsView replaces its contents with a fresh paged list on
     * each refresh.
     */
    private CRecentTripPlansAdapter m_pRecentsAdapter;

    private TextView m_pListTitle;
    private LinearLayout m_pNoFavsMsgLayout;

    /**
     * Only stores the listener; it is reached solely through m_pSetParamsCallback.
     */
    private void	initialize(IShowTripPlanSearch pListener) {
        m_pListener = pListener;
    }

    @Override
    public void	onViewCreated (View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Re-created on every view creation so the callback is bound to this instance.
        m_pSetParamsCallback = new startupParams() {
            public void setParams(IShowTripPlanSearch pListener) {
                CFavTripPlansListFragment.this.initialize(pListener);
            }
        };
        // Startup params are fetched only while no listener is set; any exception from
        // getStartupParams is swallowed and leaves the listener null.
        if (m_pListener == null) {
            try {
                getStartupParams(m_pSetParamsCallback);
            }
            catch (Exception e) {
            }
        }
        // getView() is valid here because onCreateView has already returned the inflated
        // fragment_favs_list layout.
        m_pListTitle = (TextView) getView().findViewById(R.id.fragment_list_title);
        m_pNoFavsMsgLayout = (LinearLayout) getView().findViewById(R.id.no_favs_message_layout);
        m_pRecyclerView = (RecyclerView) getView().findViewById(R.id.list_recyclerView);
        m_pRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        m_pRecentsAdapter = new CRecentTripPlansAdapter(true, new CRecentTripPlansAdapter.IClickListener() {
            @Override
            public void onTripPlanParamsClick(@NonNull CTripPlanParams pParams) {
                // The tapped params are adjusted before being stored, so the recent entry and the
                // search both see the adjusted values.
                pParams.adjustForGPS();
                // The stored entry returned by storage is wrapped in a new object and flagged as
                // favorite, since it came from the favorites list.
                CTripPlanParams pSavedParams = new CTripPlanParams(getStorageManager().addRecentTripPlanParamsEntry(pParams));
                pSavedParams.setIsFavorite(true);
                if (m_pListener != null)
                    m_pListener.onShowSearchTripPlanWithParams(pSavedParams);
            }

            @Override
            public void onFavBtnClick(@NonNull CTripPlanParams pParams) {
                // The favorite button here only removes; it always goes through the confirmation
                // dialog, never toggling directly.
                confirmFavTripPlanDelete(pParams, new IFavListener() {
                    @Override
                    public void onTripPlanParamsDeleted(@NonNull CTripPlanParams pParams) {
                        // Rebuilding from storage drops the removed entry, and shows the empty
                        // message if it was the last one.
                        showRecentsView();
                    }

                    @Override
                    public void onTripPlanParamsSaved(@NonNull CTripPlanParams pParams) {
                    }
                });
            }

        });
        m_pRecyclerView.setAdapter(m_pRecentsAdapter);
        // First population, so the list or the empty message is visible as soon as the view
        // exists.
        showRecentsView();
    }

    /**
     * Storage is cleared, a toast is shown and pListener is notified only on the positive button;
     * cancel just closes the dialog and changes nothing.
     */
    public void confirmFavTripPlanDelete(@NonNull CTripPlanParams pParams, IFavListener pListener) {
        // Final local captured by the positive-button listener below.
        final @NonNull CTripPlanParams pTripPlanParams = pParams;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        // The plan's title is inserted into the localized question pattern, formatted with
        // Locale.US.
        builder.setMessage(String.format(Locale.US,getString(R.string.remove_trip_plan_from_favs_ques), pParams.getTripPlanTitle()));
        builder.setPositiveButton(R.string.confirm_btn_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                getStorageManager().clearFavorite(pTripPlanParams);
                Toast.makeText(getActivity(), R.string.trip_plan_removed_from_favs, Toast.LENGTH_LONG).show();
                if (pListener != null)
                    pListener.onTripPlanParamsDeleted(pTripPlanParams);
            }
        });
        builder.setNegativeButton(R.string.cancel_btn_label, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id)
            {
            }
        });
        builder.show();
    }

    /**
     * Reads every stored native entry, keeps the favorites, then shows either the list with its
     * title or the empty-state layout.
     */
    private void	showRecentsView() {
        CTrailcorderFIX.C_class_NativeTripPlanParams[] tripPlansParams = getStorageManager().getFavoriteTripPlansParamsEntries();
        ArrayList<CTripPlanParams> pTripPlansArray = new ArrayList<CTripPlanParams>();
        for (int i = 0; i < tripPlansParams.length; i++) {
            CTrailcorderFIX.C_class_NativeTripPlanParams pEntry = tripPlansParams[i];
            // Null slots, free entries and entries whose favorite flag is null or false are all
            // skipped; for example, stored entries [free, favorite, non-favorite] give a one-item
            // list.
            if (pEntry!= null && !pEntry.getFreeEntry())
                if (pEntry.getIsFavorite() != null && pEntry.getIsFavorite())
                    pTripPlansArray.add(new CTripPlanParams(pEntry));
        }

        if (pTripPlansArray.size() > 0) {
            m_pRecentsAdapter.submitList(CTripPlansParamsDataSource.createTripPlansParamsPagedListWrapper(pTripPlansArray));

            // Called after the new list is submitted so the layout height follows the new item
            // count.
            reMeasureLayout();
            m_pNoFavsMsgLayout.setVisibility(View.GONE);
            m_pRecyclerView.setVisibility(View.VISIBLE);

            m_pListTitle.setText(R.string.favorite_trip_plans);
            m_pListTitle.setVisibility(View.VISIBLE);
        }
        else {
            // With no favorites the title and list are hidden and the message layout takes their
            // place.
            m_pListTitle.setVisibility(View.GONE);
            m_pRecyclerView.setVisibility(View.GONE);
            m_pNoFavsMsgLayout.setVisibility(View.VISIBLE);
            showNoFavsMsg();
        }
    }

    /**
     * Sets the three message texts and the search-button click on each call; the button opens
     * empty search through the listener, if one is set.
     */
    private void	showNoFavsMsg() {
        ((TextView)getView().findViewById(R.id.no_favorite_text_line1)).setText(R.string.not_chosen_fav_trips);
        ((TextView)getView().findViewById(R.id.no_favorite_text_line2)).setText(R.string.to_select_favorite_trip);
        ((TextView)getView().findViewById(R.id.goto_search_btn)).setText(R.string.search_for_a_trip);
        ((TextView)getView().findViewById(R.id.goto_search_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (m_pListener != null)
                    m_pListener.onShowSearch();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager attaches the returned
        // view.
        View view = inflater.inflate(R.layout.fragment_favs_list, container, false);
        return view;
    }

    /**
     * Shows the save-favorite dialog for a plan and maps its answers onto storage calls, then
     * reports the outcome through pListener.
     */
    private void	onSaveAsFavoriteParams(@NonNull CTripPlanParams pTripPlan, boolean pFavoriteOn, final IFavListener pListener) {
        CSaveFavoriteTripDialogFragment dialog = new CSaveFavoriteTripDialogFragment(pTripPlan, pFavoriteOn,
                new CSaveFavoriteTripDialogFragment.ISaveListener() {
                    @Override
                    public void onDeleteFavorite(@NonNull CTripPlanParams pTripPlan) {
                        CTripPlanParams	pSavedParams = new CTripPlanParams(getStorageManager().clearFavorite(pTripPlan));
                        if (pListener != null)
                            pListener.onTripPlanParamsDeleted(pSavedParams);
                    }
                    @Override
                    public void onSaveTripPlan(@NonNull CTripPlanParams pTripPlan, String pTitle, boolean pSaveFavorite, boolean pAddToCalendar) {
                        // An empty title counts as a delete request. A non-empty title saves the
                        // favorite, adds a calendar event, or both. The listener is called once
                        // only if at least one was done; e.g. save=false and calendar=true adds an
                        // event for the unsaved params and reports them as saved.
                        if (pTitle.length() > 0) {
                            boolean	pDoCallback = false;
                            if (pSaveFavorite) {
                                // Replaced by the stored entry, so a calendar event added next
                                // uses the saved version.
                                pTripPlan = new CTripPlanParams(getStorageManager().saveAsFavorite(pTripPlan, pTitle));
                                pDoCallback = true;
                            }
                            if (pAddToCalendar) {
                                addCalendarEvent(pTripPlan);
                                pDoCallback = true;
                            }
                            if (pDoCallback)
                                if (pListener != null)
                                    pListener.onTripPlanParamsSaved(pTripPlan);
                        }
                        else {
                            CTripPlanParams	pSavedParams = new CTripPlanParams(getStorageManager().clearFavorite(pTripPlan));
                            if (pListener != null)
                                pListener.onTripPlanParamsDeleted(pSavedParams);
                        }
                    }
                });
        // Shown on the child fragment manager so the dialog's lifetime follows this fragment.
        dialog.show(getChildFragmentManager(), "SaveFavoriteTripDialog");

    }

    @Override
    public void	onResume() {
        super.onResume();
        // Refreshing on resume picks up favorites changed elsewhere while this fragment was
        // paused.
        showRecentsView();
        monitorScrollingEvents((NestedScrollView)getView().findViewById(R.id.list_scrollView));
    }

    @Override
    protected void		onErrorNotificationFromServer(@NonNull CDictionary pEventDetails, @NonNull CTrailcorderFIX.Cmessage_ErrorNotification pErrorNotification) {
    }
    private void	saveParamsForDialog(CTripPlanParams pTripPlanParams, boolean pFavorite, CSaveFavoriteTripDialogFragment.ISaveListener pListener) {
    }

    @Override
    public void		onNewGPSLocation(@NonNull CLLocation pLocation) {
    }
    @Override
    public void		onNewGPSLocationName(@NonNull CEBLocation pLocation, int pDistance) {
    }
    @Override
    protected void		onNoLocationServicesActive() {
    }
    @Override
    public void		onServerRequestFailed(@NonNull CServerFE pRequest, @NonNull CDictionary pReply) {
    }

}
