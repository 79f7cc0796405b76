/*
 * Holds a single driver trip, which it returns unchanged.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

public class CDriverTripWrapper {


	private final CDriverTrip m_pDriverTrip;
	
	public CDriverTripWrapper(CDriverTrip pDriverTrip) {

		m_pDriverTrip = pDriverTrip;
		
	}

	public CDriverTrip getDriverTrip() {
		return m_pDriverTrip;
	}
	
}
