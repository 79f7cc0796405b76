/*
 * Pages the legs of a planned trip through the Android paging library. The factory wraps every
 * leg, applies 10-item pages with placeholders and builds a PagedList over a new source.
 * loadInitial fills the first block and loadRange fills later windows. Both read one shared list
 * of wrappers by position.
 */
package il.co.ralvirex.WhereBus.domain.DataSources;

import androidx.annotation.NonNull;
import androidx.paging.PagedList;
import androidx.paging.PositionalDataSource;

import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanLeg;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanLegWrapper;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CTripPlanLegsListDataSource extends PositionalDataSource<CTripPlanLegWrapper> {
	/**
	 * The caller's list, kept without copying; loads read it at the time they run.
	 */
	private final ArrayList<CTripPlanLegWrapper> m_pLegs;

	private static final Executor s_pFetchExecutor = Executors.newSingleThreadExecutor();
	private static final Executor s_pNotifyExecutor = Executors.newSingleThreadExecutor();

	public CTripPlanLegsListDataSource(ArrayList<CTripPlanLegWrapper> pLegs) {
		m_pLegs = pLegs;
	}

	@Override
	public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<CTripPlanLegWrapper> callback) {
		ArrayList<CTripPlanLegWrapper> pCurList = new ArrayList<>();

		// If the start is not inside the list, loading begins at 0 instead.
		int iPosition = (params.requestedStartPosition < m_pLegs.size()) ? params.requestedStartPosition : 0;

		// A positive load size lets the copy run to the last leg, so the initial block covers
		// every leg from the start.
		for (int i = iPosition; i < m_pLegs.size() && params.requestedLoadSize > 0; ++i) {
			pCurList.add(m_pLegs.get(i));
		}

		// The total given equals the leg count, and position plus block size reaches it because
		// the block runs to the end.
		if (params.placeholdersEnabled) {
			callback.onResult(pCurList, iPosition, m_pLegs.size());
		} else {
			callback.onResult(pCurList, iPosition);
		}
	}

	@Override
	public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<CTripPlanLegWrapper> callback) {
		ArrayList<CTripPlanLegWrapper> pCurList = new ArrayList<>();

		if (params.startPosition < m_pLegs.size()) {
			// The end bound is start plus loadSize or the leg count, whichever is smaller; 7 legs,
			// start 5 and size 10 return legs 5 and 6.
			for (int i = params.startPosition; i < m_pLegs.size() && i < params.startPosition + params.loadSize; ++i)
				pCurList.add(m_pLegs.get(i));
		}

		callback.onResult(pCurList);
	}

	public static PagedList<CTripPlanLegWrapper> createTripPlanLegsPagedListWrapper(ArrayList<CTripPlanLeg> pLegs) {
		ArrayList<CTripPlanLegWrapper> arrWraps = new ArrayList<>();
		// One wrapper per leg, in input order.
		for (int i = 0; i < pLegs.size(); ++i)
			arrWraps.add(new CTripPlanLegWrapper(pLegs.get(i)));

		PagedList.Config pagedListConfig = new PagedList.Config.Builder()
				.setEnablePlaceholders(true)
				.setPrefetchDistance(10)
				.setInitialLoadSizeHint(10)
				.setPageSize(10).build();

		CTripPlanLegsListDataSource dataSource = new CTripPlanLegsListDataSource(arrWraps);

		PagedList.Builder builder =
				new PagedList.Builder<>(dataSource, pagedListConfig);

		// Loads run in order on one shared thread, and results are delivered on another.
		builder.setFetchExecutor(s_pFetchExecutor);
		builder.setNotifyExecutor(s_pNotifyExecutor);

		return builder.build();
	}
}
