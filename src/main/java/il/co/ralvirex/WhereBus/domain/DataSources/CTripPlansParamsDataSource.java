/*
 * Serves a fixed list of wrapped trip-plan parameter sets to the Android paging library by
 * position. The factory wraps each parameter object, hands the resulting list to a new data
 * source, and builds a PagedList with 10-item pages, a prefetch distance of 10 and placeholders
 * on. The library first calls loadInitial for the opening slice and total count, then loadRange
 * for later windows, both reading the same backing list.
 */
package il.co.ralvirex.WhereBus.domain.DataSources;

import androidx.annotation.NonNull;
import androidx.paging.PagedList;
import androidx.paging.PositionalDataSource;

import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParams;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParamsWrapper;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CTripPlansParamsDataSource extends PositionalDataSource<CTripPlanParamsWrapper> {
	/**
	 * Static, so every list created here shares one fetch thread and one notify thread, and their
	 * loads run one after another.
	 */
	private static final Executor s_pFetchExecutor = Executors.newSingleThreadExecutor();
	private static final Executor s_pNotifyExecutor = Executors.newSingleThreadExecutor();
	/**
	 * The caller's list itself, indexed directly by paging position.
	 */
	private final ArrayList<CTripPlanParamsWrapper> m_pParams;
	
	public CTripPlansParamsDataSource(ArrayList<CTripPlanParamsWrapper> pParams) {
		m_pParams = pParams;
		
	}

	@Override
	public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<CTripPlanParamsWrapper> callback) {
		int i;
		ArrayList <CTripPlanParamsWrapper> pList = new ArrayList<CTripPlanParamsWrapper>();
		int nStartIndex = 0;
		
		// Out-of-range start positions restart at 0; for example, 3 entries and a requested start
		// of 4 load from index 0.
		if (params.requestedStartPosition < m_pParams.size())
			nStartIndex = params.requestedStartPosition;
		
		for (i = nStartIndex; i < m_pParams.size() && params.requestedLoadSize> 0; i++)
			pList.add(m_pParams.get(i));
		
		// Reporting the full size lets placeholders stand in for entries not yet loaded.
		if (params.placeholdersEnabled)	
			callback.onResult(pList, nStartIndex, m_pParams.size());
		else
			callback.onResult(pList, nStartIndex);
	
	}

	@Override
	public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<CTripPlanParamsWrapper> callback) {
		int i;
		ArrayList <CTripPlanParamsWrapper> pList = new ArrayList<CTripPlanParamsWrapper>();

	    // Returns at most loadSize entries and stops at the end: 12 entries, start 10 and size 10
	    // give indexes 10 and 11.
	    if (params.startPosition < m_pParams.size()) {
	        for (i = params.startPosition; i < m_pParams.size() && i < params.startPosition + params.loadSize; i++) {
	            pList.add(m_pParams.get(i));
	        }
	    }

	    callback.onResult(pList);

	}

	public static PagedList <CTripPlanParamsWrapper> createTripPlansParamsPagedListWrapper(ArrayList<CTripPlanParams> pParams) {
		int i;

		ArrayList <CTripPlanParamsWrapper> pList = new ArrayList <CTripPlanParamsWrapper>();
		for (i = 0; i < pParams.size(); i++)
			pList.add(new CTripPlanParamsWrapper(pParams.get(i)));

		final PagedList.Config pListConfig = new PagedList.Config.Builder()
			.setEnablePlaceholders(true)
		    .setPrefetchDistance(10)
		    .setInitialLoadSizeHint(10)
		    .setPageSize(10)
		    .build();

		CTripPlansParamsDataSource pDataSource = new CTripPlansParamsDataSource(pList);

		return new PagedList.Builder<>(pDataSource, pListConfig)
			.setFetchExecutor(s_pFetchExecutor)
			.setNotifyExecutor(s_pNotifyExecutor)
			.build();

	}


}
