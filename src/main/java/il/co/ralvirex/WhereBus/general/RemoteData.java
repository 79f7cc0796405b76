/*
 * Static helpers that send server requests through CServerFE, plus a lazily created singleton that
 * holds no state of its own.
 */
package il.co.ralvirex.WhereBus.general;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import org.json.JSONException;

public class RemoteData {

    private static RemoteData m_pInstance;
    /**
     * Static flag, written only in getURLS.
     */
    private static boolean m_bShowHomePage;
    // constructor

    private RemoteData() {
    }


    public static RemoteData getInstance() {
        if (m_pInstance == null) {
            m_pInstance = new RemoteData();
        }
        return m_pInstance;
    }


    /**
     * Sends a message of type 1182 with the given transData, or with a new dictionary when it is
     * null. Replies and failures go to the delegate, and a JSON error is only logged.
     */
    public static void getURLS(CServerFEDelegate delegate, CDictionary transData)
    {
        if (transData == null)
            transData = new CDictionary();
        else if (transData.optInt("refreshHomePage",-1)>=0){
            // A refreshHomePage value of 1 sets the flag and 0 clears it. The key is read only
            // when transData is not null, and a missing key leaves the flag unchanged.
            m_bShowHomePage = transData.optInt("refreshHomePage",-1)==1;
        }
        CServerFE pCom = new CServerFE(delegate);
        try {
            transData.put("msgType", 1182);
            pCom.submitDictionary(transData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




    public static void submitFIXRequest(CServerFEDelegate delegate, CTrailcorderFIX.Cmessage_Base requestMsg)
    {
        CServerFE.submitFIXRequest(delegate, requestMsg);
    }

}
