/*
 * Shows PTL polylines on the map for the grid regions around a position. showPTLs maps coordinates
 * to a grid tile of roughly 5 km. When the tile changes, it works out the wanted region keys,
 * starts downloads for new regions and releases regions no longer wanted. Each download runs on
 * its own thread and hands the JSON to the main looper, where onNewPTLsReceived adds the PTLs to
 * the map. A PTL held by several regions is drawn once and counted in refCount, so it is removed
 * only when the last region holding it is released.
 */
package il.co.ralvirex.WhereBus.general;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.util.CDictionary;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CPubTransLanesLayer {

    private static final String TAG = "CPubTransLanesLayer";
    private final CGoogleMapHandler m_pMapHandler;

    /**
     * Known region keys, each mapped to true while wanted and to false when due for release.
     */
    CDictionary m_pLastPTLsKeys = new CDictionary();
    CDictionary m_pLastPTLsPolylines = new CDictionary();
    /**
     * Region key to the PTL entries that region holds. An empty dictionary is stored when its
     * download starts, so the region is not requested twice.
     */
    CDictionary m_pLastPTLsRegions = new CDictionary();
    /**
     * PTL key to its single shared entry. An entry here is on the map, and its refCount counts the
     * regions holding it.
     */
    CDictionary m_pCurrentActivePTLs = new CDictionary();
    private CTile m_pLastTile;
    private final String m_pRegionsURL;

    private ArrayList<Thread> m_pDownlodThreads;
    /**
     * Static, so shared by every layer. The value is false while a region downloads and true once
     * data arrived, and the key is absent if the region was never tried or its download failed.
     */
    private static CDictionary m_pPTLsRegionsChecked = new CDictionary();


    public CPubTransLanesLayer(CGoogleMapHandler pMapHandler) {
        m_pMapHandler = pMapHandler;
        m_pRegionsURL = CWhereBusApp.localStorageGetItem("PTLsRegionsURL", "");
    }

    /**
     * Builds "radius_x_y" keys for the center tile, followed by its eight neighbours unless
     * bCenterOnly is set. For a center of (661, 712) the first neighbour is (662, 712).
     */
    ArrayList<String> coordsToRegionString(LatLng pCoords, boolean bCenterOnly) {
        CTile center = coordsToRegion(pCoords);
        ArrayList<String> ret = new ArrayList<>();

        ret.add(String.format(Locale.US, "%d_%d_%d", ConstAndGlobals.PTLS_REGION_RADIUS, center.x, center.y));

        if (!bCenterOnly) {
            ret.add(String.format(Locale.US, "%d_%d_%d", ConstAndGlobals.PTLS_REGION_RADIUS, center.x +1, center.y));
            ret.add(String.format(Locale.US, "%d_%d_%d", ConstAndGlobals.PTLS_REGION_RADIUS, center.x - 1, center.y));
            ret.add(String.format(Locale.US, "%d_%d_%d", ConstAndGlobals.PTLS_REGION_RADIUS, center.x, center.y + 1));
            ret.add(String.format(Locale.US, "%d_%d_%d", ConstAndGlobals.PTLS_REGION_RADIUS, center.x + 1, center.y + 1));
            ret.add(String.format(Locale.US, "%d_%d_%d", ConstAndGlobals.PTLS_REGION_RADIUS, center.x - 1, center.y + 1));
            ret.add(String.format(Locale.US, "%d_%d_%d", ConstAndGlobals.PTLS_REGION_RADIUS, center.x, center.y - 1));
            ret.add(String.format(Locale.US, "%d_%d_%d", ConstAndGlobals.PTLS_REGION_RADIUS, center.x + 1, center.y - 1));
            ret.add(String.format(Locale.US, "%d_%d_%d", ConstAndGlobals.PTLS_REGION_RADIUS, center.x - 1, center.y - 1));
        }

        return ret;
    }

    /**
     * Tiles are counted in 5 km steps away from the equator and the prime meridian, with no tile
     * 0, and are negated to the south and west.
     */
    private CTile coordsToRegion(LatLng pCoords) {

        CTile ret = new CTile();
        double dYDegs;

        // Latitude exactly 0 goes to the first northern band, the same result ceil gives for any
        // small positive latitude.
        if (pCoords.latitude == 0)
            ret.y = 1;
        else {
            double lref = 40030.173592041145; /* cir. at lat 0 */
            dYDegs = pCoords.latitude;
            // For example, latitude 32.0 is 3558.2 km north, so y = ceil(711.6) = 712.
            ret.y = (int) Math.ceil(Math.abs(dYDegs) * lref / 360.0 / 5);
            if (pCoords.latitude < 0)
                ret.y *= -1;
        }

        dYDegs = 5.0 * (Math.abs(ret.y) - 1) * 360.0 / 40030.173592041145;
        if (pCoords.longitude == 0)
            ret.x = 1;
        else {
            // k is the parallel's circumference at the tile edge nearer the equator. For y = 712
            // that edge is about 31.97°, giving about 33958 km, so longitude 35.0 gives x =
            // ceil(660.3) = 661.
            double k = Math.cos((dYDegs) * Math.PI / 180.0) * 6371.0 * 6.283185307179586;
            ret.x = (int) Math.ceil(k * Math.abs(pCoords.longitude) / 360.0 / 5);
            if (pCoords.longitude < 0)
                ret.x *= -1;
        }

        return ret;
    }

    /**
     * Returns when no regions URL is stored or the position is still in the last tile. Otherwise
     * it marks every known key false, marks the wanted keys true, starts downloads for keys
     * without a region entry, then releases each region still marked false.
     */
    public void showPTLs(LatLng pCoords, boolean bCenterOnly) {
        if (m_pRegionsURL.length() == 0)
            return;

        CTile lastTile = coordsToRegion(pCoords);
        if ((m_pLastTile != null) && (lastTile.x == m_pLastTile.x) && (lastTile.y == m_pLastTile.y))
            return;

        m_pLastTile = lastTile;

        ArrayList<String> regionKeys = coordsToRegionString(pCoords, bCenterOnly);

        Iterator<String> keys = m_pLastPTLsKeys.keys();
        while (keys.hasNext()) {
            String currentKey = keys.next();
            try {
                m_pLastPTLsKeys.put(currentKey, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        //Set our new keys
        for (int i = 0; i < regionKeys.size(); i++) {
            try {
                m_pLastPTLsKeys.put(regionKeys.get(i), true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Object tmp = m_pLastPTLsRegions.opt(regionKeys.get(i));
            // Check if we need to download the region
            if (tmp == null) {
                try {
                    m_pLastPTLsRegions.put(regionKeys.get(i), new CDictionary());
                    downloadPTLs(regionKeys.get(i));
                } catch (JSONException e) {
                }
            }

        }

        keys = m_pLastPTLsKeys.keys();
        while (keys.hasNext()) {
            String currentKey = keys.next();
            // Each PTL of a released region loses one reference. At zero or below, both its
            // polylines leave the map and it leaves the active set. Otherwise the lowered count is
            // stored, so a PTL shared with a wanted region stays drawn.
            if (m_pLastPTLsKeys.optBoolean(currentKey, false) == false) {
                CDictionary pCurrentRegionPolylines = (CDictionary)m_pLastPTLsRegions.opt(currentKey);
                if (pCurrentRegionPolylines != null) {
                    Iterator<String> polyKeys = pCurrentRegionPolylines.keys();
                    while (polyKeys.hasNext()) {
                        String polyKey = polyKeys.next();
                        CDictionary pTmp = (CDictionary) pCurrentRegionPolylines.opt(polyKey);
                        int refs = pTmp.optInt("refCount", 0);
                        refs--;
                        if (refs <= 0) {
                            m_pMapHandler.removePTLPolyline((Polyline) pTmp.opt("polyline"));
                            m_pMapHandler.removePTLPolyline((Polyline) pTmp.opt("bgPolyline"));
                            m_pCurrentActivePTLs.remove(polyKey);
                        } else {
                            try {
                                pTmp.put("refCount", refs);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    m_pLastPTLsRegions.remove(currentKey);
                    if (CWhereBusApp.DebugMode())
                        Log.d(TAG, String.format(Locale.US, "Cleared region %s", currentKey));

                    // Removing through the iterator drops the key, so the region counts as unknown
                    // again.
                    keys.remove();
                }
            }
        }
    }

    /**
     * Returns while the region's download is running. A region already received is fetched again,
     * since showPTLs calls this only when the region has no entry in this layer.
     */
    private void downloadPTLs(String pRegion) {

        Object tmp = m_pPTLsRegionsChecked.opt(pRegion);
        if ((tmp != null) && (!((Boolean)tmp).booleanValue()) ) {
            return;
        }
        else
        if (tmp == null) {
            try {
                m_pPTLsRegionsChecked.put(pRegion, false); /* not received yet */
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        final String url = m_pRegionsURL + "/" + pRegion + ".json";

        if (m_pDownlodThreads == null)
            m_pDownlodThreads = new ArrayList<>();

        // Joins finished threads but clears the list only when none is alive, so the list keeps
        // growing while any download runs.
        boolean bThreadIsAlive = false;
        for (int i = 0; i < m_pDownlodThreads.size(); i++) {
            Thread pTmp = m_pDownlodThreads.get(i);
            if (!pTmp.isAlive()) {
                try {
                    pTmp.join();
                }
                catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }
            else
                bThreadIsAlive = true;
        }
        if (!bThreadIsAlive)
            m_pDownlodThreads.clear();

        Thread downloadThread = new Thread() {
            @Override
            public void run() {

                String str = "";
                BufferedReader in = null;
              
                try {
                    URL pURL = new URL(url);
                    in = new BufferedReader(new InputStreamReader(
                            pURL.openStream()));
                    char buf[] = new char[100000];

                    int retRead;
                    do {
                        retRead = in.read(buf);
                        if (retRead > 0)
                            str = str + (new String(buf, 0, retRead));
                    } while (retRead > 0);

                    in.close();
                }
                catch (Exception e) {
                    // On failure the reader is closed and the region's flag is removed on the main
                    // thread, so a later showPTLs can request the region again.
                    try {
                        if (in != null)
                            in.close();
                    }
                    catch (Exception e1) { }
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            m_pPTLsRegionsChecked.remove(pRegion);
                        }
                    });
                    return;
                }
 
                try {
                    final String finalText =  str;
                    final Handler handler = new Handler(Looper.getMainLooper());
                    // Setting the flag and updating the map both run on the main looper, so the
                    // shared dictionaries and the map are not changed from this download thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                m_pPTLsRegionsChecked.put(pRegion, true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            onNewPTLsReceived(finalText, pRegion);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        if (CWhereBusApp.DebugMode())
            Log.d(TAG, String.format(Locale.US, "started downloading region %s", pRegion));

        m_pDownlodThreads.add(downloadThread);
        downloadThread.start();
    }

    /**
     * Data for a region released during its download is ignored. Each JSON-object value becomes a
     * PTL. A key not yet active is added to the map with refCount 1. Otherwise the existing
     * entry's count goes up and that same entry is stored in this region, so a later release acts
     * on the shared object.
     */
    private void onNewPTLsReceived(String pPTLsDictStr, String pRegion){
        try {
            if (CWhereBusApp.DebugMode())
                Log.d(TAG, String.format(Locale.US, "Downloaded region %s", pRegion));

            CDictionary pCurrentRegionPolylines = (CDictionary)m_pLastPTLsRegions.opt(pRegion);
            if (pCurrentRegionPolylines != null) {
                CDictionary pFetchedPTLs = new CDictionary(pPTLsDictStr);
                Iterator<String> keys = pFetchedPTLs.keys();
                while (keys.hasNext()) {
                    String currentKey = keys.next();
                    Object obj = pFetchedPTLs.opt(currentKey);
                    if (obj instanceof JSONObject) {
                        CDictionary tmp = new CDictionary((JSONObject) obj);
                        Object dictObj = m_pCurrentActivePTLs.opt(currentKey);
                        if (dictObj == null) {
                            m_pCurrentActivePTLs.put(currentKey, tmp);
                            m_pMapHandler.addPTLPolygon(tmp);
                            pCurrentRegionPolylines.put(currentKey, tmp);
                            // showPTLs later reads "polyline" and "bgPolyline" from this same
                            // dictionary to take it off the map.
                            tmp.put("refCount", 1);
                        } else {
                            // For example, a PTL held by one region goes from refCount 1 to 2, so
                            // releasing either region leaves it drawn.
                            int refcount = ((CDictionary) dictObj).optInt("refCount", 1);
                            refcount++;
                            ((CDictionary) dictObj).put("refCount", refcount);
                            pCurrentRegionPolylines.put(currentKey, dictObj);
                        }
                    }
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class CTile {
        public int x = 0;
        public int y = 0;
        public CTile() {}
    }

}
