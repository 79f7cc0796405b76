/*
 * Holds one CTripPlanParams reference, fixed at construction, and returns it unchanged.
 */
package il.co.ralvirex.WhereBus.domain.Entities;

public class CTripPlanParamsWrapper {
    private final CTripPlanParams m_pParams;

    public CTripPlanParams getParams()
    {
        return m_pParams;
    }

    public CTripPlanParamsWrapper( CTripPlanParams pParams)
    {
        m_pParams = pParams;
    }
}
