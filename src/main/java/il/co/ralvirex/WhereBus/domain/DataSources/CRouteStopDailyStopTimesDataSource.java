/*
 * Pages a day's list of stop times for a route stop to the Android paging library. The static
 * factory wraps each entry, fixes 10-item pages with placeholders and builds a PagedList over a
 * new source. loadInitial serves the first block and loadRange serves later windows, both indexing
 * one shared backing list.
 */
package il.co.ralvirex.WhereBus.domain.DataSources;

import androidx.annotation.NonNull;
import androidx.paging.PagedList;
import androidx.paging.PositionalDataSource;

import il.co.ralvirex.WhereBus.domain.Entities.CStopTimes;
import il.co.ralvirex.WhereBus.domain.Entities.CStopTimesWrapper;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CRouteStopDailyStopTimesDataSource extends PositionalDataSource<CStopTimesWrapper> {
	private static final Executor s_pFetchExecutor = Executors.newSingleThreadExecutor();
	private static final Executor s_pNotifyExecutor = Executors.newSingleThreadExecutor();
	/**
	 * Holds the list it was given, not a copy, so both load methods see its contents as they are
	 * when they run.
	 */
	private final ArrayList<CStopTimesWrapper> m_pStopTimes;

	public CRouteStopDailyStopTimesDataSource(ArrayList<CStopTimesWrapper> pStopTimes) {
		m_pStopTimes = pStopTimes;
	}

	@Override
	public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<CStopTimesWrapper> callback) {
		ArrayList<CStopTimesWrapper> pCurList = new ArrayList<>();

		// Out-of-range starts snap to 0; for an empty list the start is 0 and the page is empty.
		int iPosition = (params.requestedStartPosition < m_pStopTimes.size()) ? params.requestedStartPosition : 0;

		for (int i = iPosition; i < m_pStopTimes.size() && params.requestedLoadSize > 0; ++i) {
			pCurList.add(m_pStopTimes.get(i));
		}

		// With placeholders on, the total tells the list its full size. Because the copied block
		// runs to the end, position plus block size equals that total.
		if (params.placeholdersEnabled) {
			callback.onResult(pCurList, iPosition, m_pStopTimes.size());
		} else {
			callback.onResult(pCurList, iPosition);
		}
	}

	@Override
	public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<CStopTimesWrapper> callback) {
		ArrayList<CStopTimesWrapper> pCurList = new ArrayList<>();

		// A start at or past the size yields an empty page instead of an index error.
		if (params.startPosition < m_pStopTimes.size()) {
			// The bound start plus loadSize stops the copy one page on, e.g. start 10 and size 10
			// copies indices 10 to 19 when they exist.
			for (int i = params.startPosition; i < m_pStopTimes.size() && i < params.startPosition + params.loadSize; ++i)
				pCurList.add(m_pStopTimes.get(i));
		}

		callback.onResult(pCurList);
	}

	public static PagedList<CStopTimesWrapper> createStopTimesPagedListWrapper(ArrayList<CStopTimes> pStopTimes) {
		ArrayList<CStopTimesWrapper> arrWraps = new ArrayList<>();
		// Wrapping keeps input order, so position i in the paged list is entry i of the input.
		for (int i = 0; i < pStopTimes.size(); ++i)
			arrWraps.add(new CStopTimesWrapper(pStopTimes.get(i)));

		PagedList.Config pagedListConfig = new PagedList.Config.Builder()
				.setEnablePlaceholders(true)
				.setPrefetchDistance(10)
				.setInitialLoadSizeHint(10)
				.setPageSize(10).build();

		CRouteStopDailyStopTimesDataSource dataSource = new CRouteStopDailyStopTimesDataSource(arrWraps);

		PagedList.Builder builder =
				new PagedList.Builder<>(dataSource, pagedListConfig);

		// Loading and delivery never share a thread, because each has its own shared executor.
		builder.setFetchExecutor(s_pFetchExecutor);
		builder.setNotifyExecutor(s_pNotifyExecutor);

		return builder.build();
	}
}
