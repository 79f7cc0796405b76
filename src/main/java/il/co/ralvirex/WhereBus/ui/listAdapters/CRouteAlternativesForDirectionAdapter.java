/*
 * Feeds a RecyclerView with one li_alt row per route alternative in the list given at
 * construction, filling each row through the view holder's setData. A row shows a 1-based index
 * label, the origin, destination and nearby stops, an optional walking distance and an optional
 * next-bus time, and sends button taps to the OnAltClickListener. The favorite star appears only
 * when the adapter was built with bShowFav. Favorite taps hand the holder itself to the listener
 * so the caller can later call updateFavIcon on that row. The list is kept by reference, so
 * changes to it need the usual adapter notify calls.
 */
package il.co.ralvirex.WhereBus.ui.listAdapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CAltRoute;

import java.util.ArrayList;
import java.util.Locale;

public class CRouteAlternativesForDirectionAdapter extends RecyclerView.Adapter<CRouteAlternativesForDirectionAdapter.CViewHolder> {

	private Context m_pContext;
	private ArrayList<CAltRoute> m_pRouteAlts;
	/**
	 * May be null; every click handler checks it before calling, so a null listener just makes the
	 * buttons do nothing.
	 */
	private OnAltClickListener m_pListener;
	/**
	 * Fixed at construction; setData reads it on every bind to show or hide the star.
	 */
	private final boolean m_bShowFav;

	/**
	 * onFavRouteEditClick also receives the holder so the receiver can refresh the star with
	 * updateFavIcon once the favorite state has changed.
	 */
	public interface OnAltClickListener {
		void onShowRouteStops(CAltRoute pRouteAlt);
		void onShowRouteSchedule(CAltRoute pRouteAlt);
		void onFavRouteEditClick(CAltRoute pRouteAlt, CViewHolder pViewHolder);
	}

	public CRouteAlternativesForDirectionAdapter(Context pContext, ArrayList<CAltRoute> pRouteAlternatives,
	                                             boolean bShowFav, OnAltClickListener pListener) {
		this.m_pContext = pContext;
		this.m_pRouteAlts = pRouteAlternatives;
		this.m_pListener = pListener;
		this.m_bShowFav = bShowFav;
	}

	@Override
	public CViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.li_alt, parent, false);
		return new CViewHolder(view);
	}

	@Override
	public void onBindViewHolder(final CViewHolder holder, int position) {
		CAltRoute pRouteAlt = m_pRouteAlts.get(position);
		// The position is passed on only to build the row's 1-based index label.
		holder.setData(pRouteAlt, position);
	}

	@Override
	public int getItemCount() {
		return this.m_pRouteAlts.size();
	}


	public class CViewHolder extends RecyclerView.ViewHolder {
		public TextView m_pRouteIndex, m_pOrigCity, m_pOrigStop, m_pDestCity, m_pDestStop;
		public TextView m_pNextBus;
		public Button m_pStopsBtn;
		public Button m_pScheduleBtn;
		private ImageView m_pFavBtn, m_pCompanyLogo;
		private final TextView m_pNearByCity, m_pNearByStop, m_pNearByWalkDistance, m_pNextBusLabel;

		public CViewHolder(View itemView) {

			super(itemView);
			m_pRouteIndex = itemView.findViewById(R.id.route_index);
			m_pOrigCity = itemView.findViewById(R.id.fromCity);
			m_pOrigStop = itemView.findViewById(R.id.fromStop);
			m_pDestCity = itemView.findViewById(R.id.toCity);
			m_pDestStop = itemView.findViewById(R.id.toStop);

			m_pNearByCity = itemView.findViewById(R.id.nearByCity);
			m_pNearByStop = itemView.findViewById(R.id.nearByStop);
			m_pNearByWalkDistance = itemView.findViewById(R.id.nearByWalkDistance);
			m_pNextBus = itemView.findViewById(R.id.nextBusText);
			m_pNextBusLabel = itemView.findViewById(R.id.nextBusLabel);

			m_pStopsBtn = itemView.findViewById(R.id.stops_button);
			m_pScheduleBtn = itemView.findViewById(R.id.schedule_button);
			m_pFavBtn = itemView.findViewById(R.id.route_fav_icon);
		}

		/**
		 * Holders are recycled, so every visibility is set in both branches and every click
		 * listener is replaced on each bind; otherwise a row could keep the star, distance or
		 * listener of the route it showed before.
		 */
		public void setData(final CAltRoute pRouteAlt, final int i) {
			String num = String.valueOf(i+1);

			String fullName = num;
			// The route name is appended only when it holds more than digits; for example,
			// position 0 with name "480" gives "1", and with name "12a" gives "1: (12a)".
			if (!TextUtils.isDigitsOnly(pRouteAlt.getRouteName())) {
				fullName += ": (" + pRouteAlt.getRouteName() + ")";
			}
			m_pRouteIndex.setText(fullName);
			// The trailing comma separates the city from the stop name shown in the next view.
			m_pOrigCity.setText(pRouteAlt.getFirstStopCity() + ",");
			m_pOrigStop.setText(pRouteAlt.getFirstStopName());
			m_pDestCity.setText(pRouteAlt.getLastStopCity() + ",");
			m_pDestStop.setText(pRouteAlt.getLastStopName());
			m_pNearByCity.setText(pRouteAlt.getNearByStopCity() + ",");
			m_pNearByStop.setText(pRouteAlt.getNearByStopName());

			if (m_bShowFav == true) {
				if (pRouteAlt.isFavorite()) {
					m_pFavBtn.setImageResource(R.drawable.ic_shape_star_full);
				} else {
					m_pFavBtn.setImageResource(R.drawable.ic_star_border);
				}

				m_pFavBtn.setVisibility(View.VISIBLE);
				// A new listener is created each bind and captures this row's pRouteAlt, so a
				// recycled holder reports the route it currently shows.
				m_pFavBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (m_pListener != null) {
							m_pListener.onFavRouteEditClick(pRouteAlt, CViewHolder.this);
						}
					}
				});
			} else {
				m_pFavBtn.setVisibility(View.GONE);
			}


			// A null or negative distance hides the walking-distance text completely.
			if (pRouteAlt.getNearByDistance() != null && pRouteAlt.getNearByDistance().intValue() >= 0) {
				String sDistance;
				// From 1000 meters up the kilometer format gets the value divided by 1000.0, so
				// 1500 gives 1.5; below that, 850 goes to the meters format as is. Locale.US keeps
				// a dot as the decimal mark on any device locale.
				if (pRouteAlt.getNearByDistance().intValue() >= 1000) {
					sDistance = String.format(Locale.US, m_pContext.getString(R.string.distance_km), pRouteAlt.getNearByDistance() / 1000.0);
				} else {
					sDistance = String.format(Locale.US, m_pContext.getString(R.string.distance_meters), pRouteAlt.getNearByDistance());
				}

				m_pNearByWalkDistance.setVisibility(View.VISIBLE);
				m_pNearByWalkDistance.setText(String.format(Locale.US, "(%s)", sDistance));
			} else {
				m_pNearByWalkDistance.setVisibility(View.GONE);
			}


			m_pStopsBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (m_pListener != null) {
						m_pListener.onShowRouteStops(pRouteAlt);
					}
				}
			});

			m_pScheduleBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (m_pListener != null) {
						m_pListener.onShowRouteSchedule(pRouteAlt);
					}
				}
			});

			// The next-bus text and its style are chosen from the route's display time and
			// distance strings; see setTimeAndDistance.
			setTimeAndDistance(pRouteAlt.getDistanceToDisplay(), pRouteAlt.getTimeToDisplay(2));
		}

		/**
		 * Changes only the star image, not the CAltRoute's favorite flag, so a later rebind shows
		 * whatever isFavorite returns.
		 */
		public void updateFavIcon(boolean bIsFav) {
			if (bIsFav == true) {
				m_pFavBtn.setImageResource(R.drawable.ic_shape_star_full);
			} else {
				m_pFavBtn.setImageResource(R.drawable.ic_star_border);
			}
		}

		/**
		 * A null sTime hides both label and value. Otherwise a non-empty sDistance selects the
		 * real-time style and a null or empty one the planned style.
		 */
		public void setTimeAndDistance(String sDistance, String sTime) {
			if (sTime != null) {
				this.m_pNextBus.setText(sTime);
				this.m_pNextBus.setVisibility(View.VISIBLE);
				this.m_pNextBusLabel.setVisibility(View.VISIBLE);
				this.m_pNextBusLabel.setText(m_pContext.getResources().getString(R.string.times) + ":");
				if (sDistance != null && sDistance.length() > 0) {
					this.m_pNextBus.setTextAppearance(m_pContext, R.style.ArrivalTimeReal);
				} else {
					this.m_pNextBus.setTextAppearance(m_pContext, R.style.ArrivalTimePlanned);
				}
			} else {
				this.m_pNextBus.setVisibility(View.GONE);
				this.m_pNextBusLabel.setVisibility(View.GONE);
			}
		}
	}
}
