/*
 * Builds a paged list of routes serving a stop, filtered before paging. The factory keeps only
 * routes whose nearby floor and dock match the given values and stops after a limit. It wraps the
 * kept routes and serves them through loadInitial and loadRange with 10-item pages.
 */
package il.co.ralvirex.WhereBus.domain.DataSources;

import androidx.annotation.NonNull;
import androidx.paging.PagedList;
import androidx.paging.PositionalDataSource;

import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRouteWrapper;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class CRoutesListDataSource extends PositionalDataSource<CStopRouteWrapper> {
	private static final Executor s_pFetchExecutor = Executors.newSingleThreadExecutor();
	private static final Executor s_pNotifyExecutor = Executors.newSingleThreadExecutor();
	private final ArrayList<CStopRouteWrapper> m_pRoutes;

	public CRoutesListDataSource(ArrayList<CStopRouteWrapper> pRoutes) {
		m_pRoutes = pRoutes;
	}

	@Override
	public void loadInitial(@NonNull LoadInitialParams params, @NonNull LoadInitialCallback<CStopRouteWrapper> callback) {
		ArrayList<CStopRouteWrapper> pCurList = new ArrayList<>();

		// A start outside the list becomes 0.
		int iPosition = (params.requestedStartPosition < m_pRoutes.size()) ? params.requestedStartPosition : 0;

		// A positive load size copies from the start to the end of the list, not just one page.
		for (int i = iPosition; i < m_pRoutes.size() && params.requestedLoadSize > 0; ++i) {
			pCurList.add(m_pRoutes.get(i));
		}

		if (params.placeholdersEnabled) {
			callback.onResult(pCurList, iPosition, m_pRoutes.size());
		} else {
			callback.onResult(pCurList, iPosition);
		}
	}

	@Override
	public void loadRange(@NonNull LoadRangeParams params, @NonNull LoadRangeCallback<CStopRouteWrapper> callback) {
		ArrayList<CStopRouteWrapper> pCurList = new ArrayList<>();

		// Past-the-end starts give an empty result; otherwise at most loadSize routes are copied.
		if (params.startPosition < m_pRoutes.size()) {
			for (int i = params.startPosition; i < m_pRoutes.size() && i < params.startPosition + params.loadSize; ++i)
				pCurList.add(m_pRoutes.get(i));
		}

		callback.onResult(pCurList);
	}

	public static PagedList<CStopRouteWrapper> createRoutesPagedListWrapper(ArrayList<CStopRoute> pStops,
																			int iLimit,
																			String pszFloor,
																			String pszDock) {
		ArrayList<CStopRouteWrapper> arrWraps = new ArrayList<>();
		// i walks the input while j counts only routes that passed both filters.
		for (int i = 0, j = 0; i < pStops.size(); ++i) {
			// A null floor or dock disables that filter. The comparison calls equals on the filter
			// string, so a route with no floor simply fails to match.
			if ((pszFloor != null) && !pszFloor.equals(pStops.get(i).getNearByStopFloor()))
				continue;
			if ((pszDock != null) && !pszDock.equals(pStops.get(i).getNearByStopDock()))
				continue;
			arrWraps.add(new CStopRouteWrapper(pStops.get(i)));
			// A limit of 0 or less means no cap. With a limit of 3 and floor "2", the first three
			// routes on floor "2" are kept and the loop stops.
			if ((iLimit > 0) && (++j >= iLimit))
				break;
		}

		PagedList.Config pagedListConfig = new PagedList.Config.Builder()
				.setEnablePlaceholders(true)
				.setPrefetchDistance(10)
				.setInitialLoadSizeHint(10)
				.setPageSize(10).build();

		CRoutesListDataSource dataSource = new CRoutesListDataSource(arrWraps);

		PagedList.Builder builder =
				new PagedList.Builder<>(dataSource, pagedListConfig);

		// Loading and result delivery each run on a shared thread of their own.
		builder.setFetchExecutor(s_pFetchExecutor);
		builder.setNotifyExecutor(s_pNotifyExecutor);

		return builder.build();
	}
}
