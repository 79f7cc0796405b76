/*
 * Sends route, stop and location requests from the phone to a nearby Wear OS watch, each as a
 * dictionary serialized to UTF-8 bytes. The static map m_pCapabilities caches a node ID per
 * capability; it is filled by listenForNodes, or holds the marker
 * "NODE_ID_FOR_INSTALL_APP_ON_WATCH" when the watch app must be installed. Each sendMessage
 * overload first needs a cached ID and a passing checkAllCapabilities. If either is missing, it
 * starts the lookup and install flow and returns without sending. checkAllCapabilities refreshes
 * m_pAllCapabilities asynchronously at most once a minute and uses it to enforce a minimum watch
 * app. startInstallActivityOnWatch clears all of this shared state before opening the store page
 * on the watch.
 */
package il.co.ralvirex.WhereBus.general;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.wear.remote.interactions.RemoteActivityHelper;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.Wearable;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteStop;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CEBWatchInterface {
    /**
     * m_bHasAllCapabilities becomes true only after a successful capability fetch.
     * m_bLatestVersionInstalled short-circuits checkAllCapabilities once the minimum app is
     * confirmed. m_bWatchAppInstalled is set when listenForNodes finds a nearby node.
     */
    private static boolean m_bAlreadyLauchedGooglePlay;
    private static boolean m_bHasAllCapabilities, m_bLatestVersionInstalled, m_bWatchAppInstalled;
    /**
     * m_pCapabilities maps a capability name to the nearby node ID or to the install marker.
     * m_pAllCapabilities maps every reachable capability that has a nearby node to that node's ID.
     * Both are replaced by empty dictionaries in the install flow.
     */
    private static CDictionary m_pCapabilities = new CDictionary(), m_pAllCapabilities = new CDictionary() ;
    /**
     * Time of the last getAllCapabilities request; null forces a new request on the next check.
     */
    private static Timestamp m_pLastCheckAllCapabilitiesTime;
    /**
     * The local-storage flag defaults to true, so the watch interface is on unless it was
     * explicitly stored as false; every public entry point checks it first.
     */
    public static boolean isWatchInterfaceEnabled(){
        return CWhereBusApp.localStorageGetItem("watchInterfaceEnabled", true);
    }
    /**
     * onNearByNodeFound may receive the install marker instead of a real node ID when the
     * capability is mandatory but no nearby node offers it.
     */
    public interface INearByNodeListener{
        void onNoNearByNodeFound();
        void onNearByNodeFound(String pID);
    }
    /**
     * Sends a "showRoute" request for a route the user selected, using the route's own
     * nearby-station fields for the target stop.
     */
    public static void sendMessage(final Context pContext, final String pCapability, String pPath, CStopRoute pSelectedRoute){
        if (!isWatchInterfaceEnabled()){
            return;
        }
        try{
            String pID = m_pCapabilities.optString(pCapability, "");
            // An empty ID means no lookup has happened yet, and the marker means the app must be
            // installed. Both go through startInstallActivityOnWatch, which runs listenForNodes,
            // so this call never sends; a later call finds the cached ID.
            if (pID.length()==0||pID.equals("NODE_ID_FOR_INSTALL_APP_ON_WATCH")){
                startInstallActivityOnWatch(pContext, pCapability);
                return;
            }

            // A false result means the minimum-version check failed and the store page is being
            // opened, so nothing is sent.
            if (!checkAllCapabilities(pContext)){
                return ;
            }

            CDictionary pToSend = new CDictionary();
            pToSend.put("D45", pSelectedRoute.getGTFSID());
            pToSend.put("D15", pSelectedRoute.getRouteID());
            pToSend.put("D46", pSelectedRoute.getNearByStationGTFSID());
            pToSend.put("D54", pSelectedRoute.getNearByStationName());
            pToSend.put("D50", pSelectedRoute.getNearByLatitude());
            pToSend.put("D51", pSelectedRoute.getNearByLongitude());
            pToSend.put("D25", CWhereBusApp.getTrailcorderSharingServerURL());
            pToSend.put("D48", CWhereBusApp.nativeVersionString());
            pToSend.put("D47", "showRoute");
            pToSend.put("D49", CWhereBusApp.buildUserAgentString(CServerFE.getInitialUserAgentString()));
            pToSend.put("D18", EBStorageManager.getInstance(pContext).getLatestSelectedLocation().getRealLatitude());
            pToSend.put("D19", EBStorageManager.getInstance(pContext).getLatestSelectedLocation().getRealLongitude());
            pToSend.put("serverDeviceID", CWhereBusApp.getServerDeviceID());
            pToSend.put("D52", CWhereBusApp.isNightMode());
            pToSend.put("D53", CWhereBusApp.localStorageGetItem("lastMapViewStatusKey", 1));
            pToSend.put("HFLocationUpdateForUsers.v2", CWhereBusApp.localStorageGetItem("HFLocationUpdateForUsers.v2", ""));
            pToSend.put("_rc", CWhereBusApp.getCurrentRegionCode());
            // The WebSocket URL key is included only when local storage holds a non-null value for
            // it.
            if (CWhereBusApp.localStorageGetItem("webSocketJSURL")!=null){
                pToSend.put("webSocketJSURL", CWhereBusApp.localStorageGetItem("webSocketJSURL"));
            }


            // The returned Task is not observed, so delivery failures go unreported and the toast
            // below shows either way.
            Wearable.getMessageClient(pContext).sendMessage(pID, pPath, pToSend.toString().getBytes(StandardCharsets.UTF_8));

            Toast.makeText(pContext, "מפת הקו תוצג בשעון. יש לשחרר את נעילת מסך השעון.", Toast.LENGTH_LONG).show();

        }catch (Exception e){
            if (CWhereBusApp.DebugMode()){
                Log.d("onNearByNodeFound", String.valueOf(e.getMessage()));
            }
        }
    }
    /**
     * Sends a route-map request built from a server route response. pAction is passed through as
     * D47, and pNearByStationGTFSID picks the focus stop when it matches one of the route's
     * stations.
     */
    public static void sendMessage(final Context pContext, final String pCapability, String pPath, CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse pRoutes, String pNearByStationGTFSID, String pAction){
        if (!isWatchInterfaceEnabled()){
            return;
        }
        try{
            String pID = m_pCapabilities.optString(pCapability, "");
            if (pID.length()==0||pID.equals("NODE_ID_FOR_INSTALL_APP_ON_WATCH")){
                startInstallActivityOnWatch(pContext, pCapability);
                return;
            }
            if (!checkAllCapabilities(pContext)){
                return ;
            }
            CDictionary pToSend = new CDictionary();

            // Look for the requested station, and for the station closest to the user as a fallback
            int iNearbyMatchIndex = -1;
            // The large start value lets any station with a non-null distance win the first
            // comparison. For distances 300, null, 120, the loop ends with iDistance 120 and
            // iNearbyMatchIndex 2.
            int iDistance = 99999999, iIndexFound = -1;
            for (int i = 0; i < pRoutes.getStations().length; i++){
                // The ID match is not break-checked, so if the ID appears at several stations the
                // last one wins.
                if (pNearByStationGTFSID!= null&&pNearByStationGTFSID.length()>0&&pNearByStationGTFSID.equals(pRoutes.getStations()[i].getGTFSStopID())){
                    iIndexFound = i;
                }

                // The comparison is strict, so between equally near stations the earliest one is
                // kept.
                if (pRoutes.getStations()[i].getNearByDistance()!= null&&pRoutes.getStations()[i].getNearByDistance() < iDistance){
                    iDistance = pRoutes.getStations()[i].getNearByDistance();
                    iNearbyMatchIndex = i;
                }

            }

            pToSend.put("D45", pRoutes.getGTFSID());
            pToSend.put("D15", pRoutes.getRouteID());

            pToSend.put("D25", CWhereBusApp.getTrailcorderSharingServerURL());
            pToSend.put("D48", CWhereBusApp.nativeVersionString());
            pToSend.put("D47", pAction);
            pToSend.put("D49", CWhereBusApp.buildUserAgentString(CServerFE.getInitialUserAgentString()));
            pToSend.put("D18", EBStorageManager.getInstance(pContext).getLatestSelectedLocation().getRealLatitude());
            pToSend.put("D19", EBStorageManager.getInstance(pContext).getLatestSelectedLocation().getRealLongitude());

            // An explicitly requested station takes precedence and also supplies D46 and D54. The
            // nearest-station fallback only sets coordinates, and with neither match no stop
            // fields are sent.
            if (iIndexFound>=0){
                pToSend.put("D50", pRoutes.getStations()[iIndexFound].getLatitude());
                pToSend.put("D51", pRoutes.getStations()[iIndexFound].getLongitude());
                pToSend.put("D46", pNearByStationGTFSID);
                pToSend.put("D54", pRoutes.getStations()[iIndexFound].getStationName());
            }else if (iNearbyMatchIndex>=0){
                pToSend.put("D50", pRoutes.getStations()[iNearbyMatchIndex].getLatitude());
                pToSend.put("D51", pRoutes.getStations()[iNearbyMatchIndex].getLongitude());
            }

            pToSend.put("serverDeviceID", CWhereBusApp.getServerDeviceID());
            pToSend.put("D52", CWhereBusApp.isNightMode());
            pToSend.put("D53", CWhereBusApp.localStorageGetItem("lastMapViewStatusKey", 1));
            pToSend.put("HFLocationUpdateForUsers.v2", CWhereBusApp.localStorageGetItem("HFLocationUpdateForUsers.v2", ""));
            pToSend.put("_rc", CWhereBusApp.getCurrentRegionCode());
            if (CWhereBusApp.localStorageGetItem("webSocketJSURL")!=null){
                pToSend.put("webSocketJSURL", CWhereBusApp.localStorageGetItem("webSocketJSURL"));
            }

            Wearable.getMessageClient(pContext).sendMessage(pID, pPath, pToSend.toString().getBytes(StandardCharsets.UTF_8));

            Toast.makeText(pContext, "מפת הקו תוצג בשעון. יש לשחרר את נעילת מסך השעון.", Toast.LENGTH_LONG).show();

        }catch (Exception e){
            if (CWhereBusApp.DebugMode()){
                Log.d("onNearByNodeFound", String.valueOf(e.getMessage()));
            }
        }
    }
    /**
     * Sends a "showRoutesForStop" request for one stop, including the IDs of the routes serving
     * it.
     */
    public static void sendMessage(final Context pContext, final String pCapability, String pPath, CRouteStop pStop){
        if (!isWatchInterfaceEnabled()){
            return;
        }
        try{
            String pID = m_pCapabilities.optString(pCapability, "");
            if (pID.length()==0||pID.equals("NODE_ID_FOR_INSTALL_APP_ON_WATCH")){
                startInstallActivityOnWatch(pContext, pCapability);
                return;
            }
            if (!checkAllCapabilities(pContext)){
                return ;
            }
            CDictionary pToSend = new CDictionary();

            pToSend.put("D25", CWhereBusApp.getTrailcorderSharingServerURL());
            pToSend.put("D48", CWhereBusApp.nativeVersionString());
            pToSend.put("D47", "showRoutesForStop");
            pToSend.put("D49", CWhereBusApp.buildUserAgentString(CServerFE.getInitialUserAgentString()));
            pToSend.put("D18", EBStorageManager.getInstance(pContext).getLatestSelectedLocation().getRealLatitude());
            pToSend.put("D19", EBStorageManager.getInstance(pContext).getLatestSelectedLocation().getRealLongitude());

            pToSend.put("D50", pStop.getLatitude());
            pToSend.put("D51", pStop.getLongitude());
            pToSend.put("D46", pStop.getGTFSStopID());
            pToSend.put("D54", pStop.getStationName());

            pToSend.put("serverDeviceID", CWhereBusApp.getServerDeviceID());
            pToSend.put("D52", CWhereBusApp.isNightMode());
            pToSend.put("D53", CWhereBusApp.localStorageGetItem("lastMapViewStatusKey", 1));
            pToSend.put("HFLocationUpdateForUsers.v2", CWhereBusApp.localStorageGetItem("HFLocationUpdateForUsers.v2", ""));
            pToSend.put("_rc", CWhereBusApp.getCurrentRegionCode());

            // The routes are fetched with the argument 500 exactly as given, and only entries with
            // a non-null file-level ID are listed.
            ArrayList<CStopRoute> list = pStop.getRoutesAtStop(500);

            // The list starts with a separator, so every ID is wrapped on both sides, for example
            // ";A;B;". A length of 1 means no ID was added, and D55 is then omitted.
            String sIDList = ";";
            for (int i=0 ;i < list.size(); i++){
                if (list.get(i).getFileLevelGTFSID()!= null){
                    sIDList+=list.get(i).getFileLevelGTFSID()+";";
                }
            }
            if (sIDList.length()>1){
                pToSend.put("D55", sIDList);
            }
            if (CWhereBusApp.localStorageGetItem("webSocketJSURL")!=null){
                pToSend.put("webSocketJSURL", CWhereBusApp.localStorageGetItem("webSocketJSURL"));
            }

            Wearable.getMessageClient(pContext).sendMessage(pID, pPath, pToSend.toString().getBytes(StandardCharsets.UTF_8));

            // This overload's toast text differs from the route overloads; it is shown once the
            // send is requested.
            Toast.makeText(pContext, "זמני האמת של הקווים בתחנה יוצגו בשעון. יש לשחרר את נעילת מסך השעון.", Toast.LENGTH_LONG).show();

        }catch (Exception e){
            if (CWhereBusApp.DebugMode()){
                Log.d("onNearByNodeFound", String.valueOf(e.getMessage()));
            }
        }
    }
    /**
     * A generic form in which the caller supplies the action, the target location, the optional
     * routes and the toast text. Each location field is added only when it is non-null.
     */
    public static void sendMessage(final Context pContext, final String pCapability, String pPath, CEBLocation pLocation, String pAction, ArrayList<CStopRoute> pRoutes, String pToastMessage){
        if (!isWatchInterfaceEnabled()){
            return;
        }
        try{
            String pID = m_pCapabilities.optString(pCapability, "");
            if (pID.length()==0||pID.equals("NODE_ID_FOR_INSTALL_APP_ON_WATCH")){
                startInstallActivityOnWatch(pContext, pCapability);
                return;
            }
            if (!checkAllCapabilities(pContext)){
                return ;
            }
            CDictionary pToSend = new CDictionary();

            pToSend.put("D25", CWhereBusApp.getTrailcorderSharingServerURL());
            pToSend.put("D48", CWhereBusApp.nativeVersionString());
            pToSend.put("D47", pAction);
            pToSend.put("D49", CWhereBusApp.buildUserAgentString(CServerFE.getInitialUserAgentString()));
            pToSend.put("D18", EBStorageManager.getInstance(pContext).getLatestSelectedLocation().getRealLatitude());
            pToSend.put("D19", EBStorageManager.getInstance(pContext).getLatestSelectedLocation().getRealLongitude());

            if (pLocation.getGTFSID() != null){
                pToSend.put("D46", pLocation.getGTFSID());
            }
            if (pLocation.getName() != null){
                pToSend.put("D54", pLocation.getName());
            }
            if (pLocation.getRealLatitude() != null){
                pToSend.put("D50", pLocation.getRealLatitude());
            }
            if (pLocation.getRealLongitude() != null){
                pToSend.put("D51", pLocation.getRealLongitude());
            }

            pToSend.put("serverDeviceID", CWhereBusApp.getServerDeviceID());
            pToSend.put("D52", CWhereBusApp.isNightMode());
            pToSend.put("D53", CWhereBusApp.localStorageGetItem("lastMapViewStatusKey", 1));
            pToSend.put("HFLocationUpdateForUsers.v2", CWhereBusApp.localStorageGetItem("HFLocationUpdateForUsers.v2", ""));
            pToSend.put("_rc", CWhereBusApp.getCurrentRegionCode());

            if (CWhereBusApp.localStorageGetItem("webSocketJSURL")!=null){
                pToSend.put("webSocketJSURL", CWhereBusApp.localStorageGetItem("webSocketJSURL"));
            }

            // Route IDs are attached only for the "showStopsMapWithBuses" action with a non-empty
            // list.
            if (pAction.equals("showStopsMapWithBuses")&&pRoutes != null){
                if (pRoutes.size() > 0){
                    // Unlike the stop overload, this list has no leading separator. For example
                    // two routes give "A;B;", and an empty string means none qualified.
                    String sIDList = "";
                    for (int i = 0; i< pRoutes.size(); i++){
                        CStopRoute route = pRoutes.get(i);
                        if (route.getFileLevelGTFSID()!= null){
                            sIDList+=route.getFileLevelGTFSID()+";";
                        }
                    }
                    if (sIDList.length()>0){
                        pToSend.put("D55", sIDList);
                    }
                }
            }


            Wearable.getMessageClient(pContext).sendMessage(pID, pPath, pToSend.toString().getBytes(StandardCharsets.UTF_8));

            Toast.makeText(pContext, pToastMessage, Toast.LENGTH_LONG).show();

        }catch (Exception e){
            if (CWhereBusApp.DebugMode()){
                Log.d("onNearByNodeFound", String.valueOf(e.getMessage()));
            }
        }
    }
    private static CEBWatchInterface m_pInstance;
    private final Context m_pContext;
    /**
     * Creates the instance lazily on the first call and returns that same object afterwards; later
     * pContext arguments are ignored.
     */
    CEBWatchInterface getInstance(Context pContext){
        if (m_pInstance != null){
            return m_pInstance;
        }else{
            m_pInstance = new CEBWatchInterface(pContext);
            return m_pInstance;
        }
    }
    private CEBWatchInterface(Context pContext){
        m_pContext = pContext;
    }

    /**
     * Returns false when the interface is off, or when a known minimum watch app is absent.
     * Otherwise it returns true, possibly before any capability data exists. For example, the very
     * first call has both flags false, skips the version check, starts a fetch and returns true.
     */
    public static boolean checkAllCapabilities(final Context pContext){
        if (!isWatchInterfaceEnabled()){
            return false;
        }
        // Once set, this stays true until startInstallActivityOnWatch resets it, so no further
        // fetches happen.
        if (m_bLatestVersionInstalled){
            return true;
        }

        try{
            if (m_bHasAllCapabilities){
                String sMinVersion = CWhereBusApp.localStorageGetItem("watchAppMinVersion", "");
                if (CWhereBusApp.DebugMode()){
                    Log.d("onNearByNodeFound", "min app version = "+sMinVersion);
                }

                // An empty stored minimum means no version requirement, so sending is allowed.
                if (sMinVersion.length()<=0){
                    return true;
                }

                // The stored minimum value is used as a capability name. If no nearby node
                // advertised it, the marker is cached under that name, so the listenForNodes call
                // inside startInstallActivityOnWatch returns the marker at once and opens the
                // store.
                if (m_pAllCapabilities.optString(sMinVersion, "").length()==0){
                    m_pCapabilities.put(sMinVersion, "NODE_ID_FOR_INSTALL_APP_ON_WATCH");
                    startInstallActivityOnWatch(pContext, sMinVersion);
                    return false;
                }else{

                    m_bLatestVersionInstalled = true;
                    if (CWhereBusApp.DebugMode()){
                        Log.d("onNearByNodeFound", "latest version installed");
                    }
                }
            }
        }catch (Exception e){

        }

        // Refresh the list of capabilities at most once a minute
        if (m_pLastCheckAllCapabilitiesTime == null||m_pLastCheckAllCapabilitiesTime.getTime()<(new Timestamp()).getTime()-60000){

            // The timestamp is set before the asynchronous request, so calls within the next 60000
            // ms do not request again even if this fetch fails.
            m_pLastCheckAllCapabilitiesTime = new Timestamp();

            // The result arrives later, so only subsequent calls to this method see the refreshed
            // m_pAllCapabilities.
            Wearable.getCapabilityClient(pContext).getAllCapabilities(CapabilityClient.FILTER_REACHABLE).addOnCompleteListener(new OnCompleteListener<Map<String, CapabilityInfo>>() {
                @Override
                public void onComplete(@NonNull Task<Map<String, CapabilityInfo>> task) {
                    try{
                        // getResult throws when the task failed; the catch then leaves
                        // m_bHasAllCapabilities false and the version check stays skipped.
                        for (String capability:task.getResult().keySet()){
                            if (CWhereBusApp.DebugMode()){
                                Log.d("onNearByNodeFound", "capability found = "+capability);
                            }
                            for (Node pNode:task.getResult().get(capability).getNodes()){
                                // Only nearby nodes are recorded; if several nearby nodes offer a
                                // capability, the last one iterated overwrites the others.
                                if (pNode.isNearby()){
                                    m_pAllCapabilities.put(capability, pNode.getId());
                                }
                            }
                        }
                        m_bHasAllCapabilities = true;
                    }catch (Exception e){

                    }
                }
            });
        }

        // Reached whenever the version check did not reject, including while the capability list
        // is still unknown.
        return true;
    }
    /**
     * A cached entry, real ID or marker, is reported synchronously. Otherwise the reachable nodes
     * for the capability are queried and the listener is called later on completion.
     */
    public static void listenForNodes(final Context pContext, final String pCapabilityName, final INearByNodeListener pListener){
        if (!isWatchInterfaceEnabled()){
            return;
        }

        if (pListener==null){
            if (CWhereBusApp.DebugMode()){
                Log.d("onNearByNodeFound", "no listener");
            }
            return ;
        }


        // Because the marker also counts as cached, a pending install keeps being reported until
        // the install flow clears m_pCapabilities.
        if (m_pCapabilities.optString(pCapabilityName, "").length()>0){
            pListener.onNearByNodeFound(m_pCapabilities.optString(pCapabilityName, ""));
            return ;
        }

        if (CWhereBusApp.DebugMode()){
            Log.d("onNearByNodeFound", pCapabilityName);
        }


        try {

            Task<CapabilityInfo> t = Wearable.getCapabilityClient(pContext)
                    .getCapability(
                            pCapabilityName, CapabilityClient.FILTER_REACHABLE);
            t.addOnCompleteListener(new OnCompleteListener<CapabilityInfo>() {
                @Override
                public void onComplete(@NonNull Task<CapabilityInfo> result) {
                    if (result.isCanceled()) {
                        return;
                    }

                    try {
                        if (CWhereBusApp.DebugMode()){
                            Log.d("onNearByNodeFound", "onComplete");
                        }
                        if (CWhereBusApp.DebugMode()){
                            Log.d("onNearByNodeFound", String.format(Locale.US, "nodes count = %d", result.getResult().getNodes().size()));
                        }
                        // The first nearby node wins and is cached; non-nearby nodes are only
                        // logged.
                        for (Node pNode : result.getResult().getNodes()) {
                            if (pNode.isNearby()) {
                                if (CWhereBusApp.DebugMode()){
                                    Log.d("onNearByNodeFound", "found nearby");
                                }
                                m_pCapabilities.put(pCapabilityName, pNode.getId());
                                pListener.onNearByNodeFound(pNode.getId());
                                m_bWatchAppInstalled = true;
                                return;
                            }else{
                                if (CWhereBusApp.DebugMode()){
                                    Log.d("onNearByNodeFound", "found not nearby"+pNode.getDisplayName());
                                }

                            }
                        }
                        if (CWhereBusApp.DebugMode()){
                            Log.d("onNearByNodeFound", "not found nearby");
                        }

                        // With no nearby node, a capability marked true in the mandatory list
                        // caches the marker and reports it as found, which starts the install
                        // flow. Otherwise nothing is cached, so the next call queries again.
                        JSONObject pMandatoryWatchCapabilities = CWhereBusApp.getWatchAppMandatoryCapabilities();
                        if (pMandatoryWatchCapabilities != null&&pMandatoryWatchCapabilities.optBoolean(pCapabilityName, false)){
                            m_pCapabilities.put(pCapabilityName, "NODE_ID_FOR_INSTALL_APP_ON_WATCH");
                            pListener.onNearByNodeFound("NODE_ID_FOR_INSTALL_APP_ON_WATCH");

                        }else{

                            pListener.onNoNearByNodeFound();

                        }

                    }catch (Exception e){
                        if (CWhereBusApp.DebugMode()){
                            Log.d("onNearByNodeFound", "not found nearby "+e.getMessage());
                        }
                        // A failed lookup is reported as no node and leaves the cache untouched.
                        pListener.onNoNearByNodeFound();
                    }
                }
            });
            // A canceled task also completes, but onComplete returns early for it, so only the
            // cancel handler reports onNoNearByNodeFound.
            t.addOnCanceledListener(new OnCanceledListener(){
                @Override
                public void onCanceled() {
                    if (CWhereBusApp.DebugMode()){
                        Log.d("onNearByNodeFound", "on canceled");
                    }
                    pListener.onNoNearByNodeFound();
                }
            });
        }catch (Exception e){
            if (CWhereBusApp.DebugMode()){
                Log.d("onNearByNodeFound", "last exception "+e.getMessage());
            }
            // Covers exceptions thrown synchronously while starting the query, before any listener
            // is attached.
            pListener.onNoNearByNodeFound();
        }
    }
    /**
     * Runs a node lookup for pCapability and acts only when the result is the install marker. A
     * real node ID is merely cached by listenForNodes, so the caller's next send can use it.
     */
    private static void startInstallActivityOnWatch(final Context pContext, final String pCapability){
        if (!isWatchInterfaceEnabled()){
            return;
        }

        listenForNodes(pContext, pCapability, new INearByNodeListener(){
            @Override
            public void onNoNearByNodeFound() {

            }

            @Override
            public void onNearByNodeFound(String pID) {
                // The reset clears the timestamp, flags and both dictionaries, marker included, so
                // the next send repeats the node lookup and the capability fetch after the user
                // installs the app.
                if (pID.equals("NODE_ID_FOR_INSTALL_APP_ON_WATCH")){
                    m_pLastCheckAllCapabilitiesTime = null;
                    m_bLatestVersionInstalled = false;
                    m_pCapabilities = new CDictionary();
                    m_pAllCapabilities = new CDictionary();
                    m_bHasAllCapabilities = false;
                    // The helper runs its work on the executor supplied by CServerFE.
                    final RemoteActivityHelper pHelper = new RemoteActivityHelper(pContext, CServerFE.getExecutor());
                    // Open the store page on the first connected watch
                    Wearable.getNodeClient(pContext).getConnectedNodes().addOnSuccessListener(nodes -> {
                        try{
                            // With no connected nodes, nothing happens and no toast is shown.
                            if (nodes.size()>0){
                                Toast.makeText(pContext, "להתקנת אייפה בוס בשעון, לחצו על לחצן ההתקנה שמופיע בשעון כעת", Toast.LENGTH_LONG).show();

                                // The first connected node is used, which is not necessarily the
                                // node checked for the capability.
                                String sTargetNodeID = nodes.get(0).getId();
                                Intent pIntent = new Intent(Intent.ACTION_VIEW)
                                        .addCategory(Intent.CATEGORY_BROWSABLE)
                                        .setData(Uri.parse("market://details?id=il.co.ralvirex.WhereBus"));

                                // Opens the app's store listing on the watch; failures are caught
                                // and only logged.
                                pHelper.startRemoteActivity(pIntent, sTargetNodeID);
                            }
                        }catch (Exception e){
                            Log.d("onNearByNodeFound", String.valueOf(e.getMessage()));
                            e.printStackTrace();
                        }
                    });

                }
            }
        });
    }
}
