/*
 * Serves an in-memory list of driver trips to the Android paging library. The static factory wraps
 * each trip, sets up 10-item pages and builds a PagedList over a new data source. The PagedList
 * then calls loadInitial once and loadRange for later pages. Both read the same backing list by
 * index, so positions always match the input order.
 */
package il.co.ralvirex.WhereBus.domain.DataSources;

import androidx.annotation.NonNull;
import androidx.paging.PagedList;
import androidx.paging.PositionalDataSource;

import il.co.ralvirex.WhereBus.domain.Entities.CDriverTrip;
import il.co.ralvirex.WhereBus.domain.Entities.CDriverTripWrapper;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CDriverTripsDataSource extends PositionalDataSource<CDriverTripWrapper> {
	private static final Executor s_pFetchExecutor = Executors.newSingleThreadExecutor();
	private static final Executor s_pNotifyExecutor = Executors.newSingleThreadExecutor();
	private final ArrayList<CDriverTripWrapper> m_pTrips;

	public CDriverTripsDataSource(ArrayList<CDriverTripWrapper> pTrips) {
		m_pTrips = pTrips;
	}

	@Override
	public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<CDriverTripWrapper> callback) {
		ArrayList<CDriverTripWrapper> pCurList = new ArrayList<>();

		// A requested start past the end falls back to 0, so a start of 7 on 5 trips loads from
		// index 0.
		int iPosition = (params.requestedStartPosition < m_pTrips.size()) ? params.requestedStartPosition : 0;

		// The load size only gates this loop. When it is positive, every trip from the start to
		// the end is copied, so the first page holds the whole rest of the list.
		for (int i = iPosition; i < m_pTrips.size() && params.requestedLoadSize > 0; ++i) {
			pCurList.add(m_pTrips.get(i));
		}

		if (params.placeholdersEnabled) {
			callback.onResult(pCurList, iPosition, m_pTrips.size());
		} else {
			callback.onResult(pCurList, iPosition);
		}
	}

	@Override
	public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<CDriverTripWrapper> callback) {
		ArrayList<CDriverTripWrapper> pCurList = new ArrayList<>();

		if (params.startPosition < m_pTrips.size()) {
			// At most loadSize items are copied, clipped at the list end; with 25 trips, start 20
			// and size 10, items 20 to 24 come back.
			for (int i = params.startPosition; i < m_pTrips.size() && i < params.startPosition + params.loadSize; ++i)
				pCurList.add(m_pTrips.get(i));
		}

		callback.onResult(pCurList);
	}

	public static PagedList<CDriverTripWrapper> createDriverTripsPagedListWrapper(ArrayList<CDriverTrip> pLegs) {
		ArrayList<CDriverTripWrapper> arrWraps = new ArrayList<>();
		// Each trip gets a fresh wrapper in the same order, so wrapper index i is trip i.
		for (int i = 0; i < pLegs.size(); ++i)
			arrWraps.add(new CDriverTripWrapper(pLegs.get(i)));

		PagedList.Config pagedListConfig = new PagedList.Config.Builder()
				.setEnablePlaceholders(true)
				.setPrefetchDistance(10)
				.setInitialLoadSizeHint(10)
				.setPageSize(10).build();

		CDriverTripsDataSource dataSource = new CDriverTripsDataSource(arrWraps);

		PagedList.Builder builder =
				new PagedList.Builder<>(dataSource, pagedListConfig);

		// All built lists share two single-thread executors, so loads run in order on one
		// thread and results are delivered on the other.
		builder.setFetchExecutor(s_pFetchExecutor);
		builder.setNotifyExecutor(s_pNotifyExecutor);

		return builder.build();
	}
}
