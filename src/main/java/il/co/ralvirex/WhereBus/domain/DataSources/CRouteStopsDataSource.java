/*
 * Turns route stops into a paged list for the Android paging library. Raw stops, a station array
 * from a route response, or ready wrappers can be supplied. The array form wraps each station and
 * hands off to the wrapper form, so both use 4-item pages. Raw stops get 10-item pages. Loads run
 * through loadInitial and loadRange over one backing list, on executors shared by all lists built
 * here.
 */
package il.co.ralvirex.WhereBus.domain.DataSources;

import androidx.annotation.NonNull;
import androidx.paging.PagedList;
import androidx.paging.PositionalDataSource;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStopWrapper;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CRouteStopsDataSource extends PositionalDataSource<CRouteStopWrapper> {
	/**
	 * The caller's list itself; later changes to it show up in subsequent loads.
	 */
	private final ArrayList<CRouteStopWrapper> m_pStops;

	private static final Executor s_pFetchExecutor = Executors.newSingleThreadExecutor();
	private static final Executor s_pNotifyExecutor = Executors.newSingleThreadExecutor();

	public CRouteStopsDataSource(ArrayList<CRouteStopWrapper> pStops) {
		m_pStops = pStops;
	}

	@Override
	public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<CRouteStopWrapper> callback) {
		ArrayList<CRouteStopWrapper> pCurList = new ArrayList<>();

		// A start past the data resets to 0, so 6 stops with a start of 9 load from index 0.
		int iPosition = (params.requestedStartPosition < m_pStops.size()) ? params.requestedStartPosition : 0;

		// The load size acts only as an on/off switch here. A positive size copies everything from
		// the start to the end.
		for (int i = iPosition; i < m_pStops.size() && params.requestedLoadSize > 0; ++i) {
			pCurList.add(m_pStops.get(i));
		}

		if (params.placeholdersEnabled) {
			// Total count equals the list size, letting the paged list lay out placeholders for
			// stops not yet loaded.
			callback.onResult(pCurList, iPosition, m_pStops.size());
		} else {
			callback.onResult(pCurList, iPosition);
		}
	}

	@Override
	public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<CRouteStopWrapper> callback) {
		ArrayList<CRouteStopWrapper> pCurList = new ArrayList<>();

		// Starts at or beyond the size skip the copy and return an empty page.
		if (params.startPosition < m_pStops.size()) {
			// For 14 stops, start 8 and loadSize 4, indices 8 to 11 are copied.
			for (int i = params.startPosition; i < m_pStops.size() && i < params.startPosition + params.loadSize; ++i)
				pCurList.add(m_pStops.get(i));
		}

		callback.onResult(pCurList);
	}

	public static PagedList<CRouteStopWrapper> createRouteStopsPagedListWrapper(ArrayList<CRouteStop> pStops) {
		ArrayList<CRouteStopWrapper> arrWraps = new ArrayList<>();
		for (CRouteStop cStop : pStops) {
			arrWraps.add(new CRouteStopWrapper(cStop));
		}

		PagedList.Config pagedListConfig = new PagedList.Config.Builder()
				.setEnablePlaceholders(true)
				.setPrefetchDistance(10)
				.setInitialLoadSizeHint(10)
				.setPageSize(10).build();

		CRouteStopsDataSource dataSource = new CRouteStopsDataSource(arrWraps);

		PagedList.Builder builder =
				new PagedList.Builder<>(dataSource, pagedListConfig);

		builder.setFetchExecutor(s_pFetchExecutor);
		builder.setNotifyExecutor(s_pNotifyExecutor);

		return builder.build();
	}

	public static PagedList<CRouteStopWrapper> createRouteStopsPagedList(CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse.Cgroup_Stations pStops[]) {
		ArrayList<CRouteStopWrapper> arrWraps = new ArrayList<>();
		// A null array yields an empty list rather than an exception.
		if (pStops != null) {
			for (int i = 0; i < pStops.length; ++i) {
				arrWraps.add(new CRouteStopWrapper(new CRouteStop(null, pStops[i])));
			}
		}

		// Delegates so the array form gets the same 4-item configuration and shared executors.
		return createRouteStopsPagedList(arrWraps);
	}

	public static PagedList<CRouteStopWrapper> createRouteStopsPagedList(ArrayList<CRouteStopWrapper> pStops) {
		PagedList.Config pagedListConfig = new PagedList.Config.Builder()
				.setEnablePlaceholders(true)
				.setPrefetchDistance(4)
				.setInitialLoadSizeHint(4)
				.setPageSize(4).build();

		CRouteStopsDataSource dataSource = new CRouteStopsDataSource(pStops);

		PagedList.Builder builder =
				new PagedList.Builder<>(dataSource, pagedListConfig);

		// All lists share two single-thread executors, one for loading and one for delivering
		// results.
		builder.setFetchExecutor(s_pFetchExecutor);
		builder.setNotifyExecutor(s_pNotifyExecutor);

		return builder.build();
	}
}
