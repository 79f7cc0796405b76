/*
 * Holds one CTripPlanLeg, fixed at construction, and returns it unchanged.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

public class CTripPlanLegWrapper {

	private final CTripPlanLeg m_pLeg;

	public CTripPlanLegWrapper(CTripPlanLeg i_leg) {
		m_pLeg = i_leg;
	}

	public CTripPlanLeg getLeg() {
		return m_pLeg;
	}
}
