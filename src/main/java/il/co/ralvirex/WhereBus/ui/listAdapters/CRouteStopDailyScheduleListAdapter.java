/*
 * Paged RecyclerView adapter showing one schedule row per CStopTimesWrapper, each bound by the
 * holder's setTimesData from the wrapped CStopTimes. Binding uses the next-bus, actual-time and
 * alert fields to choose which time, icons and tap targets a row shows, and taps reach
 * IClickListener with the item looked up by the holder's current adapter position. m_pContext is
 * set only in onAttachedToRecyclerView and is used for text styles during binding, so the adapter
 * must be attached before rows bind. The diff callback matches rows by arrival sequence and always
 * reports changed contents, so every matched row is rebound when a new paged list arrives.
 */
package il.co.ralvirex.WhereBus.ui.listAdapters;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CStopTimes;
import il.co.ralvirex.WhereBus.domain.Entities.CStopTimesWrapper;
import il.co.ralvirex.WhereBus.general.CGeneralUtils;
import il.co.ralvirex.fix.CUTCTimeStamp;

import java.util.Calendar;
import java.util.List;

public class CRouteStopDailyScheduleListAdapter extends PagedListAdapter<CStopTimesWrapper, CRouteStopDailyScheduleListAdapter.CViewHolder> {

	/**
	 * Null until onAttachedToRecyclerView sets it from the RecyclerView.
	 */
	private Context m_pContext;

	/**
	 * May be null; the vehicle and details handlers skip the call when it is, and alert handlers
	 * are only installed when it is not.
	 */
	private final IClickListener m_pListener;

	public CRouteStopDailyScheduleListAdapter(IClickListener pListener) {
		// The diff callback is static, which lets it be handed to the superclass constructor
		// before any instance field exists.
		super(m_pDiffCallback);
		this.m_pListener = pListener;
	}

	@Override
	public CViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.li_stop_times, parent, false);
		return new CViewHolder(view);
	}


	/**
	 * Payloads are ignored and the row is always fully rebound; the payload from getChangePayload
	 * is an empty Bundle carrying no data anyway.
	 */
	@Override
	public void onBindViewHolder(final @NonNull CViewHolder holder, int position,
	                             @NonNull List<Object> payloads) {
		onBindViewHolder(holder, position);
	}

	@Override
	public void onBindViewHolder(final @NonNull CViewHolder viewHolder, int position) {
		final CStopTimes pBusTimes = getItem(position).getStopTimes();
		viewHolder.setTimesData(pBusTimes);
	}

	public interface IClickListener {
		void onShowBusOnMapClick(CStopTimes pBusTimes, View view);
		void onShowVehicleOnMapClick(CStopTimes pBusTimes, View view);
		void onBusAlertBtnClick(CStopTimes pBusTimes, View view);
	}

	public class CViewHolder extends RecyclerView.ViewHolder {

		private TextView m_pDepartureTime, m_pArrivalTime, m_pNextBusTime, m_pVehicleRef;
		private final LinearLayout m_pArrivalTimeLayout, m_pBusAlertIconsLayout, m_pNextBusLayout, m_pDetailsLayout;
		private final ImageView m_pNextBusIcon, m_pCurrentBusIcon, m_pBusAlertIconActive, m_pBusAlertIconInActive;

		public CViewHolder(View itemView) {
			super(itemView);
			m_pDepartureTime = itemView.findViewById(R.id.departure_time);
			m_pArrivalTime = itemView.findViewById(R.id.arrival_time);
			m_pArrivalTimeLayout = itemView.findViewById(R.id.arrival_time_layout);
			m_pBusAlertIconsLayout = itemView.findViewById(R.id.bus_alert_icons_layout);

			m_pNextBusTime = itemView.findViewById(R.id.next_bus_time);
			m_pNextBusIcon = itemView.findViewById(R.id.next_bus_icon);
			m_pCurrentBusIcon = itemView.findViewById(R.id.current_bus_icon);
			m_pBusAlertIconActive = itemView.findViewById(R.id.bus_alert_icon_active);
			m_pBusAlertIconInActive = itemView.findViewById(R.id.bus_alert_icon_inactive);
			m_pNextBusLayout = itemView.findViewById(R.id.next_bus_layout);
			m_pDetailsLayout = itemView.findViewById(R.id.stop_times_details_layout);
			m_pVehicleRef = itemView.findViewById(R.id.vehicle_ref);

		}

		/**
		 * Starts by resetting the arrival style, underline, click listeners and alert icons,
		 * because a recycled holder may still carry the alert setup of another row.
		 */
		public void setTimesData(@NonNull final CStopTimes pBusTimes) {
			this.m_pDepartureTime.setText(pBusTimes.getDepartureTime());
			this.m_pArrivalTime.setText(pBusTimes.getArrivalTime());
			this.m_pArrivalTime.setTextAppearance(m_pContext, R.style.ArrivalTimePlanned);
			// Clears only the underline bit, which the alert branch below sets on alertable rows,
			// leaving other paint flags untouched.
			this.m_pArrivalTime.setPaintFlags(this.m_pArrivalTime.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
			this.m_pArrivalTimeLayout.setOnClickListener(null);
			this.m_pBusAlertIconsLayout.setOnClickListener(null);

			if (pBusTimes.getVehicleRef() != null) {
				this.m_pVehicleRef.setText(CGeneralUtils.formatLicensePlateNumber(pBusTimes.getVehicleRef()));
				this.m_pVehicleRef.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// NO_POSITION means the row is being removed or not yet laid out. Looking
						// the item up by current position gets the live data instead of the
						// CStopTimes captured at bind time.
						if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
						if (m_pListener != null) {
							CStopTimesWrapper wrapper = getItem(getAdapterPosition());
							m_pListener.onShowVehicleOnMapClick(wrapper.getStopTimes(), itemView);
						}
					}
				});

				this.m_pVehicleRef.setVisibility(View.VISIBLE);
			}
			else {
				this.m_pVehicleRef.setText("");
				this.m_pVehicleRef.setOnClickListener(null);
				this.m_pVehicleRef.setVisibility(View.INVISIBLE);
			}

			this.m_pBusAlertIconInActive.setVisibility(View.GONE);
			this.m_pBusAlertIconActive.setVisibility(View.GONE);

			// Three cases follow; each one assigns both flags, so the initial true for
			// bShowAlertIcon is always overwritten.
			boolean bShowDetails, bShowAlertIcon = true;
			// Case 1, a predicted next-bus time exists: it is shown in the real-time style, and
			// both the details tap and the alert controls are allowed.
			if (pBusTimes.getNextBusTimeToDisplay() != null) {
				this.m_pNextBusIcon.setVisibility(View.VISIBLE);
				this.m_pNextBusTime.setVisibility(View.VISIBLE);
				this.m_pNextBusTime.setTextAppearance(m_pContext, R.style.ArrivalTimeReal);
				this.m_pNextBusTime.setText(pBusTimes.getNextBusTimeToDisplay());
				bShowDetails = true;
				bShowAlertIcon = true;
			} else {

				// Case 2, an actual time exists and is not earlier than the planned departure,
				// compared as strings; for example "08:15" against "08:10" counts as reached. The
				// actual time is shown in the history style.
				if (pBusTimes.getActualTimeToday() != null &&
						pBusTimes.getActualTimeToday().compareTo(pBusTimes.getDepartureTime()) >= 0) {
					this.m_pNextBusIcon.setVisibility(View.GONE);
					this.m_pNextBusTime.setVisibility(View.VISIBLE);
					this.m_pNextBusTime.setText(pBusTimes.getActualTimeToday());
					this.m_pNextBusTime.setTextAppearance(m_pContext, R.style.ArrivalTimeRealHistory);

					// A bus still on the way keeps its icon and details tap but gets no alert
					// control; a finished one gets neither.
					if (pBusTimes.isStillOnTheWay()) {
						this.m_pNextBusIcon.setVisibility(View.VISIBLE);
						bShowDetails = true;
						bShowAlertIcon = false;
					} else {
						bShowDetails = false;
						bShowAlertIcon = false;
					}
				} else {
					// Case 3, nothing real-time yet: the time text is blanked but kept visible,
					// alerts stay possible and there is no details tap.
					this.m_pNextBusIcon.setVisibility(View.GONE);
					this.m_pNextBusTime.setVisibility(View.VISIBLE);
					this.m_pNextBusTime.setText("");
					bShowDetails = false;
					bShowAlertIcon = true;
				}
			}

			if (pBusTimes.isCurrentBus()) {
				this.m_pCurrentBusIcon.setVisibility(View.VISIBLE);
			} else {
				this.m_pCurrentBusIcon.setVisibility(View.GONE);
			}

			// Alert controls need all of: the case above allowing them, a listener, and bus alerts
			// being enabled in the app.
			if (bShowAlertIcon && m_pListener != null && CWhereBusApp.isBusAlertsEnabled(true)) {

				if (pBusTimes.canHaveBusAlert()) {

					new CUTCTimeStamp();
					// Both values are minutes since midnight. With the clock at 14:05, nTimeNow is
					// 845, so an arrival of 850 today is alertable and 840 is not; a non-zero day
					// offset is alertable at any time.
					int nDepartureTime = pBusTimes.getArrivalTimeMins();
					Calendar pDate = Calendar.getInstance();
					int nTimeNow = pDate.get(Calendar.HOUR_OF_DAY) * 60 + pDate.get(Calendar.MINUTE);
					// Alerts only for another day or for a time still ahead today
					if (pBusTimes.getDayOffset() != 0 || nDepartureTime > nTimeNow) {

						this.m_pArrivalTime.setPaintFlags(this.m_pArrivalTime.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

						// The active icon and alertable style need a positive alert ID that is
						// also active; any other row gets the inactive icon offering to create
						// one.
						if (pBusTimes.getAlertID() > 0 && pBusTimes.isActiveAlert()) {
							this.m_pArrivalTime.setTextAppearance(m_pContext, R.style.ArrivalTimePlannedAlertable);
							this.m_pBusAlertIconActive.setVisibility(View.VISIBLE);
						} else {
							this.m_pBusAlertIconInActive.setVisibility(View.VISIBLE);
						}


						// The arrival time and the alert icons both open the same alert action.
						// Any exception from the lookup or the callback, such as a row with no
						// position, is caught and the tap is dropped.
						this.m_pArrivalTimeLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								try {
									CStopTimesWrapper wrapper = getItem(getAdapterPosition());
									m_pListener.onBusAlertBtnClick(wrapper.getStopTimes(), CViewHolder.this.itemView);
								} catch (Exception e) {}
							}
						});

						this.m_pBusAlertIconsLayout.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								try {
									CStopTimesWrapper wrapper = getItem(getAdapterPosition());
									m_pListener.onBusAlertBtnClick(wrapper.getStopTimes(), CViewHolder.this.itemView);
								} catch (Exception e) {}
							}
						});

					}
				}
			}

			// The details area opens the bus on the map only in the cases that set bShowDetails;
			// otherwise its listener is cleared so a recycled row does not keep an old one.
			if (m_pListener != null && bShowDetails) {
				this.m_pDetailsLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
						CStopTimesWrapper wrapper = getItem(getAdapterPosition());
						m_pListener.onShowBusOnMapClick(wrapper.getStopTimes(), CViewHolder.this.itemView);
					}
				});
			} else {
				this.m_pDetailsLayout.setOnClickListener(null);
			}
		}
	}

	/**
	 * The only place m_pContext is assigned; binding reads it for setTextAppearance.
	 */
	@Override
	public void onAttachedToRecyclerView(RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		m_pContext = recyclerView.getContext();
	}

	private static final DiffUtil.ItemCallback<CStopTimesWrapper> m_pDiffCallback = new DiffUtil.ItemCallback<CStopTimesWrapper>() {

		@Override
		public boolean areItemsTheSame(@NonNull CStopTimesWrapper oldItem, @NonNull CStopTimesWrapper newItem) {
			// Rows are identified by arrival sequence alone, so two wrappers with the same
			// sequence count as one row even if every other field differs.
			return oldItem.getStopTimes().getArrivalSeq() == newItem.getStopTimes().getArrivalSeq();
		}

		@Override
		public boolean areContentsTheSame(@NonNull CStopTimesWrapper oldItem, @NonNull CStopTimesWrapper newItem) {
			// Always false, so every matched row is rebound on each new list and picks up fresh
			// real-time values.
			return false;
		}

		@Nullable
		@Override
		public Object getChangePayload(@NonNull CStopTimesWrapper oldItem, @NonNull CStopTimesWrapper newItem) {
			// A non-null payload, even an empty one, lets the item animator rebind the existing
			// holder instead of cross-fading in a new one; the payload contents are never read.
			Bundle diff = new Bundle();
			return diff;
		}
	};
}
