/*
 * Holds one CTripPlan reference, set once in the constructor and returned as is.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

public class CTripPlanWrapper {
        private final CTripPlan m_pPlan;
    public CTripPlanWrapper( CTripPlan pPlan)
    {
        m_pPlan = pPlan;
    }

    public CTripPlan getPlan()
    {
        return m_pPlan;
    }
}
