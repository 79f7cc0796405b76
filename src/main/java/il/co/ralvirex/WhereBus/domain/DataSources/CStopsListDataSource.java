/*
 * Presents a list of bus stops to the Android paging library. The factory wraps each stop,
 * configures 10-item pages with placeholders and builds a PagedList over a new data source. That
 * source answers the first load with loadInitial and later page requests with loadRange, both by
 * index into one backing list.
 */
package il.co.ralvirex.WhereBus.domain.DataSources;

import androidx.annotation.NonNull;
import androidx.paging.PagedList;
import androidx.paging.PositionalDataSource;

import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStopWrapper;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CStopsListDataSource extends PositionalDataSource<CRouteStopWrapper> {
	/**
	 * Stored by reference; both load methods index this same list.
	 */
	private final ArrayList<CRouteStopWrapper> m_pBusStops;
	private static final Executor s_pFetchExecutor = Executors.newSingleThreadExecutor();
	private static final Executor s_pNotifyExecutor = Executors.newSingleThreadExecutor();

	public CStopsListDataSource(ArrayList<CRouteStopWrapper> pBusStops) {
		m_pBusStops = pBusStops;
	}

	@Override
	public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<CRouteStopWrapper> callback) {
		ArrayList<CRouteStopWrapper> pCurList = new ArrayList<>();

		// Requests beyond the data restart at 0, e.g. start 15 on 10 stops reads from index 0.
		int iPosition = (params.requestedStartPosition < m_pBusStops.size()) ? params.requestedStartPosition : 0;

		// Once the load size is positive, the whole tail from the start position is copied.
		for (int i = iPosition; i < m_pBusStops.size() && params.requestedLoadSize > 0; ++i) {
			pCurList.add(m_pBusStops.get(i));
		}

		if (params.placeholdersEnabled) {
			// The total passed is the full stop count, so the list can reserve placeholder slots
			// for all stops.
			callback.onResult(pCurList, iPosition, m_pBusStops.size());
		} else {
			callback.onResult(pCurList, iPosition);
		}
	}

	@Override
	public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<CRouteStopWrapper> callback) {
		ArrayList<CRouteStopWrapper> pCurList = new ArrayList<>();

		if (params.startPosition < m_pBusStops.size()) {
			// Copies up to loadSize stops from the start, clipped at the end; start 30 on 20 stops
			// gives an empty page.
			for (int i = params.startPosition; i < m_pBusStops.size() && i < params.startPosition + params.loadSize; ++i)
				pCurList.add(m_pBusStops.get(i));
		}

		callback.onResult(pCurList);
	}

	public static PagedList<CRouteStopWrapper> createStopsPagedListWrapper(ArrayList<CRouteStop> pLegs) {
		ArrayList<CRouteStopWrapper> arrWraps = new ArrayList<>();
		// Wraps stops in input order, so position i matches input index i.
		for (int i = 0; i < pLegs.size(); ++i)
			arrWraps.add(new CRouteStopWrapper(pLegs.get(i)));

		PagedList.Config pagedListConfig = new PagedList.Config.Builder()
				.setEnablePlaceholders(true)
				.setPrefetchDistance(10)
				.setInitialLoadSizeHint(10)
				.setPageSize(10).build();

		CStopsListDataSource dataSource = new CStopsListDataSource(arrWraps);

		PagedList.Builder builder =
				new PagedList.Builder<>(dataSource, pagedListConfig);

		// All built lists share two single-thread executors, one for fetching and one for
		// notifying.
		builder.setFetchExecutor(s_pFetchExecutor);
		builder.setNotifyExecutor(s_pNotifyExecutor);

		return builder.build();
	}
}
