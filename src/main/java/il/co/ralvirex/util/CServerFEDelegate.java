/*
 * Callbacks a CServerFE makes on the main thread, one per submitted request, each with that
 * request's dictionary.
 */
package il.co.ralvirex.util;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;

import org.json.JSONException;

public interface CServerFEDelegate {
    void onServerResponse(CServerFE sender, CDictionary request, CTrailcorderFIX.Cmessage_Base response) throws JSONException;
    void onServerRequestFailed(CServerFE sender, CDictionary request);
}
