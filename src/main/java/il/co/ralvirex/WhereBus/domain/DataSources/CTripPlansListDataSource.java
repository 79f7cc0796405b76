/*
 * Exposes an in-memory list of wrapped trip plans to the Android paging library as a positional
 * source. The static factory wraps each plan, builds a data source over that list and a PagedList
 * with pages of 10 and placeholders on. The paging library then calls loadInitial once and
 * loadRange as the user scrolls, each slicing the same backing list by position.
 */
package il.co.ralvirex.WhereBus.domain.DataSources;

import androidx.annotation.NonNull;
import androidx.paging.PagedList;
import androidx.paging.PositionalDataSource;

import il.co.ralvirex.WhereBus.domain.Entities.CTripPlan;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanWrapper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CTripPlansListDataSource extends PositionalDataSource<CTripPlanWrapper> {

	/**
	 * Shared by every list this class builds, so all fetches run one at a time on a single
	 * background thread; the notify executor below likewise serializes result delivery.
	 */
	private static final ExecutorService s_pFetchExecutor = Executors.newSingleThreadExecutor();
	private static final ExecutorService s_pNotifyExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Held by reference from the constructor argument; paging positions are indexes straight into
	 * it.
	 */
	private final ArrayList<CTripPlanWrapper> m_pPlans;
	
	public CTripPlansListDataSource(ArrayList<CTripPlanWrapper> pPlans) {
		m_pPlans = pPlans;
	}
	
	@Override
	public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<CTripPlanWrapper> callback) {
		int i;
		ArrayList <CTripPlanWrapper> pList = new ArrayList<CTripPlanWrapper>();
		int nStartIndex = 0;
		
		// A start beyond the end falls back to 0: with 5 plans and a requested start of 7, loading
		// begins at index 0.
		if (params.requestedStartPosition < m_pPlans.size())
			nStartIndex = params.requestedStartPosition;
		
		for (i = nStartIndex; i < m_pPlans.size() && params.requestedLoadSize> 0; i++)
			pList.add(m_pPlans.get(i));
		
		// With placeholders the total count is reported so the list can size itself to all plans
		// up front.
		if (params.placeholdersEnabled)	
			callback.onResult(pList, nStartIndex, m_pPlans.size());
		else
			callback.onResult(pList, nStartIndex);
	}

	@Override
	public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<CTripPlanWrapper> callback) {
		int i;
		ArrayList <CTripPlanWrapper> pList = new ArrayList<CTripPlanWrapper>();
		
	    // The slice is clipped to the list end: with 25 plans, start 20 and load size 10 yield
	    // indexes 20 to 24, and a start past the end returns an empty page.
	    if (params.startPosition < m_pPlans.size()) {
	        for (i = params.startPosition; i < m_pPlans.size() && i < params.startPosition + params.loadSize; i++) {
	            pList.add(m_pPlans.get(i));
	        }
	    }
	    
	    callback.onResult(pList);
		
	}

	public static PagedList <CTripPlanWrapper> createTripPlansPagedListWrapper(ArrayList<CTripPlan> pPlans) {
		int i;
		ArrayList <CTripPlanWrapper> pList = new ArrayList <CTripPlanWrapper>();
		
		for (i = 0; i < pPlans.size(); i++)
			pList.add(new CTripPlanWrapper(pPlans.get(i)));
		
		final PagedList.Config pListConfig = new PagedList.Config.Builder()
				  .setEnablePlaceholders(true)
				  .setPrefetchDistance(10)
				  .setInitialLoadSizeHint(10)
				  .setPageSize(10)
				  .build();
		
		CTripPlansListDataSource pDataSource = new CTripPlansListDataSource(pList);
		
		return new PagedList.Builder<>(pDataSource, pListConfig)
			.setFetchExecutor(s_pFetchExecutor)
			.setNotifyExecutor(s_pNotifyExecutor)
			.build();
	}
	
}
