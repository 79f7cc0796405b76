/*
 * Exposes a list of cities along a route's stops to the Android paging library. Two static
 * factories build PagedLists over new sources. The first wraps raw city entries and uses 10-item
 * pages. The second takes ready wrappers and uses 4-item pages. Every list built here shares one
 * fetch thread and one notify thread, so loads from different lists queue behind each other.
 */
package il.co.ralvirex.WhereBus.domain.DataSources;

import androidx.annotation.NonNull;
import androidx.paging.PagedList;
import androidx.paging.PositionalDataSource;

import il.co.ralvirex.WhereBus.domain.Entities.CRouteStopsCity;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStopsCityWrapper;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CRouteStopsCitiesDataSource extends PositionalDataSource<CRouteStopsCityWrapper> {
	private static final Executor s_pFetchExecutor = Executors.newSingleThreadExecutor();
	private static final Executor s_pNotifyExecutor = Executors.newSingleThreadExecutor();

	/**
	 * The backing list is stored by reference and read by index in both load methods.
	 */
	private final ArrayList<CRouteStopsCityWrapper> m_pCities;

	public CRouteStopsCitiesDataSource(ArrayList<CRouteStopsCityWrapper> pCities) {
		m_pCities = pCities;
	}

	@Override
	public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<CRouteStopsCityWrapper> callback) {
		ArrayList<CRouteStopsCityWrapper> pCurList = new ArrayList<>();

		// Any start not below the size becomes 0, e.g. a start of 12 with 8 cities reads from 0.
		int iPosition = (params.requestedStartPosition < m_pCities.size()) ? params.requestedStartPosition : 0;

		// Whenever the load size is positive, the copy runs to the end of the list, so the first
		// result may hold more items than requested.
		for (int i = iPosition; i < m_pCities.size() && params.requestedLoadSize > 0; ++i) {
			pCurList.add(m_pCities.get(i));
		}

		if (params.placeholdersEnabled) {
			callback.onResult(pCurList, iPosition, m_pCities.size());
		} else {
			callback.onResult(pCurList, iPosition);
		}
	}

	@Override
	public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<CRouteStopsCityWrapper> callback) {
		ArrayList<CRouteStopsCityWrapper> pCurList = new ArrayList<>();

		if (params.startPosition < m_pCities.size()) {
			// Copies from the start up to start plus loadSize, stopping early at the end of the
			// list.
			for (int i = params.startPosition; i < m_pCities.size() && i < params.startPosition + params.loadSize; ++i)
				pCurList.add(m_pCities.get(i));
		}

		// An empty list is still delivered when the start lies beyond the data.
		callback.onResult(pCurList);
	}

	public static PagedList<CRouteStopsCityWrapper> createRouteStopsCitiesPagedListWrapper(ArrayList<CRouteStopsCity> pLegs) {
		ArrayList<CRouteStopsCityWrapper> arrWraps = new ArrayList<>();
		// Builds one wrapper per city, in input order.
		for (CRouteStopsCity cCity : pLegs) {
			arrWraps.add(new CRouteStopsCityWrapper(cCity));
		}

		PagedList.Config pagedListConfig = new PagedList.Config.Builder()
				.setEnablePlaceholders(true)
				.setPrefetchDistance(10)
				.setInitialLoadSizeHint(10)
				.setPageSize(10).build();

		CRouteStopsCitiesDataSource dataSource = new CRouteStopsCitiesDataSource(arrWraps);

		PagedList.Builder builder =
				new PagedList.Builder<>(dataSource, pagedListConfig);

		builder.setFetchExecutor(s_pFetchExecutor);
		builder.setNotifyExecutor(s_pNotifyExecutor);

		return builder.build();
	}

	/**
	 * Unlike the 10-item factory, this one uses the caller's wrappers as given, pages in steps of
	 * 4 and starts loading when within 4 items of a loaded edge.
	 */
	public static PagedList<CRouteStopsCityWrapper> createRouteStopsCitiesPagedList(ArrayList<CRouteStopsCityWrapper> pCities) {
		PagedList.Config pagedListConfig = new PagedList.Config.Builder()
				.setEnablePlaceholders(true)
				.setPrefetchDistance(4)
				.setInitialLoadSizeHint(4)
				.setPageSize(4).build();

		CRouteStopsCitiesDataSource dataSource = new CRouteStopsCitiesDataSource(pCities);

		PagedList.Builder builder =
				new PagedList.Builder<>(dataSource, pagedListConfig);

		// As in the 10-item builder, fetching and notifying each run on a shared single thread.
		builder.setFetchExecutor(s_pFetchExecutor);
		builder.setNotifyExecutor(s_pNotifyExecutor);

		return builder.build();
	}
}
