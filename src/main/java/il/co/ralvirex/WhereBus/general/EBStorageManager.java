/*
 * Stores the app's favorites and recents (routes, stops, places and trip plans) inside the storage
 * object that CWhereBusApp.reloadNativeLocalStorage returns, and uses recent GPS fixes to guess
 * which bus the user is riding. Each list is an array of slots with a free flag: the get methods
 * create a one-slot free array when none exists, the add methods reuse the first free slot or call
 * the matching extend method to append one, and removing a single favorite or recent marks its
 * slot free instead of shrinking the array. Lookups skip free slots, and update methods stamp the
 * time and re-sort so that in-use entries come first, newest first. Each GPS fix is added to a
 * five-minute history guarded by a reentrant lock. Once ten fixes exist, a nearby-buses request is
 * sent, and its answer goes through a small candidate window so that a vehicle is reported only
 * after two picks agree.
 */
package il.co.ralvirex.WhereBus.general;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CAltRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CStopRoute;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParams;
import il.co.ralvirex.WhereBus.ui.listFragments.CFavRouteStopsSelectorDialog;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * getInstance creates one shared instance lazily and returns it on every later call, so the GPS
 * history and the bus-candidate fields below are shared by all callers.
 */
public class EBStorageManager {

    /**
     * The lazily created shared instance. It is null until the first getInstance call.
     */
    private static EBStorageManager m_pInstance;

    /**
     * Guards the stored GPS slot and the fix history. It must be reentrant because
     * getLatestGPSLocation, updateLatestGPSLocation and invalidateLastGPSLocation hold it while
     * calling findLatestGPSLocation, which locks it again on the same thread.
     */
    private ReentrantLock           m_pGPSLocationLock;
    /**
     * Fixes in ascending time order, trimmed so that newest minus oldest stays under five minutes.
     * It is null until the first CLLocation update, and getLastGPSLocations hands out this same
     * list object.
     */
    private ArrayList<CLLocation>   m_pLastGPSLocations;
    /**
     * Minimum milliseconds between nearby-bus requests. It starts at 13000 and, when a detect
     * interval is configured, grows by 1000 after each request sent until it is no longer below
     * that interval.
     */
    private long                    m_BusLocationsRefreshInterval;
    /**
     * Detect interval read from the local storage key autoOTBDetectInt2. The value -1 means not
     * read yet. After a read, a value of 0 or less switches to the three-day fallback in
     * busLocationsRefreshInterval.
     */
    private long                    m_OTBDetectInterval;
    /**
     * The fix at which the last nearby-bus request was sent. A new request needs enough time and
     * distance since this fix.
     */
    private CLLocation              m_pLastGPSLocationForNearByRefresh;
    /**
     * Sliding window of vehicle refs chosen from recent server answers, where null stands for no
     * bus found. Once the window has filled, it holds two entries.
     */
    private ArrayList<String>       m_pVehicleRefCandidates;
    /**
     * Older of the last two window entries, copied out when the window overflows.
     */
    private String                  m_pPrevVehicleRefCandidate;
    /**
     * Newer of the last two window entries. getCurrentBusInfo compares it with the older one.
     */
    private String                  m_pVehicleRefCandidate;
    /**
     * Bus record from the last accepted candidate, or null when the last answer had no bus.
     */
    private CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses m_pLastVehicleRefBusInfo;

    /**
     * Counter for trip-plan IDs. It is static but reseeded by every constructor call. Slot
     * creation and getNewTripPlanID each take its current value and then advance it.
     */
    private static       long       m_TripPlansParamsID;
    private static final int        MAX_RECENTS         = 64;

    public static final String      RECENT_ROUTES       = "recentRoutes";
    public static final String      FAVORITE_ROUTES     = "favoriteRoutes";
    public static final String      FAVORITE_STOPS      = "favoriteStops";
    public static final String      FAVORITE_PLACES     = "favoritePlaces";
    public static final String      RECENT_PLACES       = "recentLocations";
    public static final String      RECENT_TRIPS        = "recentTrips";
    public static final String      FAVORITE_TRIPS      = "favoriteTrips";
    public static final String      RECENT_STOPS        = "recentStops";


    public EBStorageManager() {
        m_pGPSLocationLock = new ReentrantLock();
        // Seeds the ID counter with the current time in milliseconds, so the IDs issued in this
        // run start from that clock value.
        m_TripPlansParamsID         = Calendar.getInstance().getTimeInMillis();
        // A 13-second starting gap between nearby-bus requests. clearCurrentBus restores the same
        // value.
        m_BusLocationsRefreshInterval = 1000 * 13;
        // -1 makes the first interval query read autoOTBDetectInt2 from local storage.
        m_OTBDetectInterval         = -1;
    }

    /**
     * The Context argument is not read by this code. The first call builds the instance and later
     * calls return it unchanged.
     */
    public static EBStorageManager getInstance( Context pContext ) {

        if ( m_pInstance == null ) {
            m_pInstance = new EBStorageManager();
        }

        return m_pInstance;
    }

    // --------------------------------------------------------------------------------
    // Favorites Routes
    // --------------------------------------------------------------------------------
    public CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes[] getFavRoutesEntries() {

        // Returns the stored favorite-route array after normalizing it, or a fresh one-slot array
        // marked free when none is stored. It returns null only when storage is missing or
        // allocation fails.
        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;

        // Get Local Storage
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage != null ) {

            int iLoop;
            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes[] arEntries;

            // If there are entries already allocated return them to caller
            if ( pLocalStorage.getFavoriteRoutes() != null ) {

                // Normalizes the array on every read. A route with no GTFS ID, or with no stops
                // and no true always-show flag, is marked free so that lookups and isFavoriteRoute
                // treat it as absent. Example: ID "r1", stops empty and always-show null leads to
                // a free slot.
                CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes[] temp = pLocalStorage.getFavoriteRoutes();
                for (CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes route : temp) {
                    if (route.getRouteGTFSID() == null) {
                        route.setFreeEntry(true);
                    } else {
                        if (
                            ((route.getStops() == null || route.getStops().length == 0) &&
                             (route.getAlwaysShowNearbyStop() == null || !route.getAlwaysShowNearbyStop()))) {
                            route.setFreeEntry(true);
                        }
                    }
                }

                return temp;
            }

            // Allocate initial entry
            arEntries = pLocalStorage.allocateFavoriteRoutes(1);
            // The new slot is filled with a free entry object, so later scans that call
            // getFreeEntry meet an object rather than null.
            if ( arEntries != null ) {

                for (iLoop = 0; iLoop < arEntries.length; iLoop++) {
                    arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes();
                    arEntries[iLoop].setFreeEntry( true );
                }

                return arEntries;
            }
        }

        return null;
    }

    public CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes findFavoriteRouteEntry( String pRouteGTFSID ) {

        // Scans linearly for the first in-use entry whose route GTFS ID equals the argument. A
        // null argument matches nothing, because equals is called on the stored ID.
        int iLoop;
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes[] arEntries;

        // Get route list
        arEntries = getFavRoutesEntries();
        if (arEntries != null) {

            for (iLoop = 0; iLoop < arEntries.length; iLoop++) {

                // Skip free entries
                if ( arEntries[iLoop].getFreeEntry() ) {
                    continue;
                }

                // Check if we have route ID
                if ( arEntries[iLoop].getRouteGTFSID() == null ) {
                    continue;
                }

                // Compare
                if ( arEntries[iLoop].getRouteGTFSID().equals( pRouteGTFSID )) {
                    return arEntries[iLoop];
                }
            }
        }

        return null;
    }

    public boolean isFavoriteRoute( String pRouteGTFSID, String pFromStationGTFSID, boolean pAlwaysShowStopCheck ) {

        // Answers in two modes, depending on whether a stop is given. Callers that pass a stop
        // also choose whether the route's always-show flag may stand in for that stop.
        int iLoop;

        // With no stop given, the route counts as favorite when it has at least one saved stop or
        // its always-show-nearby-stop flag is true.
        if ( pFromStationGTFSID == null ) {

            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes pFavRoute;

            pFavRoute = findFavoriteRouteEntry( pRouteGTFSID );
            if ( pFavRoute == null ) {
                return false;
            }

            if ( pFavRoute.getStops() != null && pFavRoute.getStops().length != 0 ) {
                return true;
            }

            return ( pFavRoute.getAlwaysShowNearbyStop() != null && pFavRoute.getAlwaysShowNearbyStop() );

        } else {

            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops pFavStop;

            // With a stop given, that stop's own favorite route list is checked first. Any listed
            // route with the same GTFS ID makes the answer true, whatever the flag says.
            pFavStop = findFavoriteStopEntry( pFromStationGTFSID );
            if ( pFavStop != null ) {

                CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes[] arRoutes;

                arRoutes = pFavStop.getRoutes();
                if ( arRoutes != null ) {

                    for (iLoop = 0; iLoop < arRoutes.length; iLoop++) {
                        if ( arRoutes[iLoop].getRouteGTFSID() == null ) {
                            continue;
                        }
                        if ( arRoutes[iLoop].getRouteGTFSID().equals( pRouteGTFSID )) {
                            return true;
                        }
                    }
                }
            }

            // The route's always-show flag counts for a specific stop only on request. Example:
            // isFavoriteRoute(r, s, false) is false for a route that is favorite only through the
            // flag.
            if ( !pAlwaysShowStopCheck ) {
                return false;
            }

            // Check the route's always-show-nearby-stop flag
            {
                CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes pFavRoute;

                pFavRoute = findFavoriteRouteEntry( pRouteGTFSID );
                if ( pFavRoute != null ) {
                    return ( pFavRoute.getAlwaysShowNearbyStop() != null && pFavRoute.getAlwaysShowNearbyStop() );
                }
            }
        }

        return false;
    }

    public void removeFavoriteRoute( String pRouteGTFSID ) {

        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes pEntry;

        pEntry = findFavoriteRouteEntry( pRouteGTFSID );
        if ( pEntry != null ) {
            // Clearing the ID as well as setting free keeps the slot free on later reads, because
            // getFavRoutesEntries re-marks any route without an ID as free.
            pEntry.setRouteGTFSID( null );
            pEntry.setFreeEntry( true );
        }
    }

    public CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes[] extendFavRoutesEntries() {

        // Grows the favorite-route array by one. Old entries are copied by reference into the
        // first slots, and the last slot gets a new free entry. Example: three stored routes give
        // a four-slot array whose index 3 is new. With nothing stored yet, it falls back to the
        // one-slot start.
        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes[] arOldEntries;
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes[] arEntries;

        // Get Local Storage
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage == null ) {
            return null;
        }

        if ( pLocalStorage.getFavoriteRoutes() == null ) {
            return getFavRoutesEntries();
        }

        // Get entries
        arOldEntries = pLocalStorage.getFavoriteRoutes();

        // Allocate extended list of entries
        arEntries = pLocalStorage.allocateFavoriteRoutes(arOldEntries.length + 1);
        if ( arEntries == null ) {
            return null;
        }

        // The copy loop keeps old positions unchanged, so add methods can rely on the appended
        // slot sitting at the old length.
        for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {
            if ( iLoop < arOldEntries.length ) {
                arEntries[iLoop] = arOldEntries[iLoop];
            } else {
                arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes();
                arEntries[iLoop].setFreeEntry( true );
            }
        }

        return arEntries;
    }

    public CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes  addFavoriteRouteEntry() {

        // Hands back a slot for a new favorite route. The first null or free slot is replaced by a
        // fresh object so that fields of a freed route do not carry over. The returned entry is
        // still marked free, and the caller must mark it in use and fill it.
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes[]  arEntries;
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes           pEntry;

        // Get route list
        arEntries = getFavRoutesEntries();
        if ( arEntries != null ) {

            for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {

                pEntry = arEntries[iLoop];

                if (  pEntry == null || pEntry.getFreeEntry() ) {

                    arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes();
                    arEntries[iLoop].setFreeEntry( true );

                    // Free entry
                    return arEntries[iLoop];
                }
            }

            // Allocate one more entry by extending the list
            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes[] arExtended = extendFavRoutesEntries();
            // With no free slot, the extended array's index equal to the old length is the
            // appended slot. Example: an old length of 2 returns index 2 of the new 3-slot array.
            if ( arExtended != null ) {
                return arExtended[ arEntries.length ];
            }
        }

        return null;
    }

    // --------------------------------------------------------------------------------
    // Favorite Stops
    // --------------------------------------------------------------------------------
    public CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops[] getFavStopsEntries() {

        // Same lifecycle as getFavRoutesEntries, but for favorite stops. A missing array becomes
        // one free slot.
        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;

        // Get Local Storage
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage != null ) {

            int iLoop;
            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops[] arEntries;

            // If there are entries already allocated return them to caller
            if ( pLocalStorage.getFavoriteStops() != null ) {

                // A stop flagged as must-have-routes that has no routes is freed on every read, so
                // findFavoriteStopEntry stops returning it.
                CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops[] temp = pLocalStorage.getFavoriteStops();
                for (CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops stop : temp) {
                    if (
                        (stop.getRoutes() == null || stop.getRoutes().length == 0) &&
                         (stop.getMustHaveRoutes() != null && stop.getMustHaveRoutes())) {
                        stop.setFreeEntry( true );
                    }
                }

                return pLocalStorage.getFavoriteStops();
            }

            // Allocate initial entry
            arEntries = pLocalStorage.allocateFavoriteStops(1);
            if ( arEntries != null ) {

                for (iLoop = 0; iLoop < arEntries.length; iLoop++) {
                    arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops();
                    arEntries[iLoop].setFreeEntry( true );
                }

                return arEntries;
            }
        }

        return null;
    }

    public CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops findFavoriteStopEntry( String pStopGTFSID ) {

        // A null stop ID returns null without reading storage.
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops[] arEntries;

        if ( pStopGTFSID != null ) {

            // Get stops list
            arEntries = getFavStopsEntries();
            if (arEntries != null) {

                for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {

                    // Skip empty and free entries
                    if ( ( arEntries[iLoop] == null ) || ( arEntries[iLoop].getGTFSStopID() == null ) || ( arEntries[iLoop].getFreeEntry() ) ) {
                        // Skips null slots, slots without a stop ID and free slots, so only live
                        // favorites can match.
                        continue;
                    }

                    // Compare
                    if (arEntries[iLoop].getGTFSStopID().compareTo( pStopGTFSID ) == 0) {

                        // Stop must have routes but has none -- clear it out
                        if ( ( arEntries[iLoop].getRoutes() == null || arEntries[iLoop].getRoutes().length == 0 ) && ( arEntries[iLoop].getMustHaveRoutes() != null && arEntries[iLoop].getMustHaveRoutes() ) ) {
                            arEntries[iLoop].setFreeEntry( true );
                            return null;
                        }
                        // compareTo returning 0 here is plain string equality. The first in-use
                        // match wins, and later duplicates are not examined.
                        return arEntries[iLoop];
                    }
                }
            }
        }

        return null;
    }

    public CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops[] extendFavStopsEntries() {

        // Grows the favorite-stop array by one, keeping old entries at their indexes. The appended
        // slot is a new object with no fields set.
        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops[] arOldEntries;
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops[] arEntries;

        // Get Local Storage
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage == null ) {
            return null;
        }

        if ( pLocalStorage.getFavoriteStops() == null ) {
            return getFavStopsEntries();
        }

        // Get entries
        arOldEntries = pLocalStorage.getFavoriteStops();

        // Allocate extended list of entries
        arEntries = pLocalStorage.allocateFavoriteStops(arOldEntries.length + 1);
        if ( arEntries == null ) {
            return null;
        }

        for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {
            if ( iLoop < arOldEntries.length ) {
                arEntries[iLoop] = arOldEntries[iLoop];
            } else {
                arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops();
            }
        }

        return arEntries;
    }

    public CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops  addFavoriteStopEntry() {

        // Reuses the first null or free stop slot by replacing it with a new object that has no
        // fields set. addFavRouteToStop then marks the slot in use and sets the stop ID and name.
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops[]  arEntries;
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops           pEntry;

        // Get stops list
        arEntries = getFavStopsEntries();
        if ( arEntries != null ) {

            for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {

                pEntry = arEntries[iLoop];

                if (  pEntry == null || pEntry.getFreeEntry() ) {

                    arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops();

                    // Free entry
                    return arEntries[iLoop];
                }
            }

            // Allocate one more entry by extending the list
            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops[] arExtended = extendFavStopsEntries();
            if ( arExtended != null ) {
                // With no free slot, the element at the old length in the extended array is the
                // newly appended stop slot.
                return arExtended[ arEntries.length ];
            }
        }

        return null;
    }

    public boolean isFavoriteStop( String pStopGTFSID, String pRouteGTFSID, boolean pIncludeAllStopsOfRoute ) {

        // Without a route, answers whether the stop has a live favorite entry. With a route, the
        // route's own favorite data decides.
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops   pEntry;

        if ( pRouteGTFSID == null ) {

            pEntry = findFavoriteStopEntry( pStopGTFSID );

            return (pEntry != null);

        } else {

            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes   pFavRoute;

            // Try to find route
            pFavRoute = findFavoriteRouteEntry( pRouteGTFSID );
            // When the caller includes all stops of a route, a favorite route with always-show set
            // makes every stop count as favorite.
            if ( ( pIncludeAllStopsOfRoute && pFavRoute != null ) && ( pFavRoute.getAlwaysShowNearbyStop() != null && pFavRoute.getAlwaysShowNearbyStop() ) ) {
                return true;
            }

            if ( pFavRoute == null ) {
                return false;
            }

            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops[] arStops;
            arStops = pFavRoute.getStops();
            if (arStops == null) {
                return false;
            }
            // Otherwise, the stop must appear in the route's saved stop list. Saved stops without
            // an ID are ignored.
            for (int iLoop = 0; iLoop < arStops.length; iLoop++) {
                if (arStops[iLoop].getGTFSStopID() != null && arStops[iLoop].getGTFSStopID().equals(pStopGTFSID)) {
                    return true;
                }
            }
        }

        return false;
    }

    public void removeFavoriteStop( String pStopGTFSID ) {

        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops   pEntry;

        pEntry = findFavoriteStopEntry( pStopGTFSID );
        if ( pEntry != null ) {
            // Only the free flag changes. The stop's route list stays in the slot until the slot
            // is reused.
            pEntry.setFreeEntry( true );
        }
    }

    // --------------------------------------------------------------------------------
    // Recent Locations
    // --------------------------------------------------------------------------------
    public CTrailcorderFIX.C_class_NativeLocation[] getRecentLocationsEntriesAll() {

        // Returns the raw recent-location array, free slots included, with no flag filtering.
        // addRecentLocationEntry scans it and updateRecentLocations sorts it. When nothing is
        // stored, it starts as one free slot.
        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;

        // Get Local Storage
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage != null ) {

            int iLoop;
            CTrailcorderFIX.C_class_NativeLocation[] arEntries;

            // If there are entries already allocated return them to caller
            if ( pLocalStorage.getRecentLocations() != null ) {
                return pLocalStorage.getRecentLocations();
            }

            // Allocate initial entry
            arEntries = pLocalStorage.allocateRecentLocations(1);
            if ( arEntries != null ) {

                for (iLoop = 0; iLoop < arEntries.length; iLoop++) {
                    // The array is typed as native locations, but its elements are created as
                    // recent-location entries.
                    arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentLocations();
                    arEntries[iLoop].setFreeEntry( true );
                }

                return arEntries;
            }
        }

        return null;
    }

    public ArrayList<CTrailcorderFIX.C_class_NativeLocation> getRecentLocationsEntries( int pFlags ) {

        // Returns the in-use recents whose flags share a bit with pFlags, capped at 30. If none
        // match, it returns a one-element list holding a free placeholder. It returns null when
        // storage is missing or growing fails.
        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;

        // Get Local Storage
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if (  pLocalStorage != null ) {

            CTrailcorderFIX.C_class_NativeLocation[] arEntries;
            arEntries = pLocalStorage.getRecentLocations();
            // A missing or empty array is grown once and the call is repeated, so the caller gets
            // at least the placeholder described below.
            if ( arEntries == null || arEntries.length <= 0 ) {

                if ( ( arEntries = extendRecentLocationsEntries( pFlags ) ) != null && arEntries.length > 0 ) {
                    return getRecentLocationsEntries( pFlags );
                }

                return null;
            }

            ArrayList<CTrailcorderFIX.C_class_NativeLocation> arFiltered;

            // Create filtered array with maximum 30 elements
            arFiltered = new ArrayList<>();

            // Collects in-use entries whose flags share at least one bit with pFlags. Example:
            // stored 5 matches pFlags 4 (5 & 4 = 4), while stored 1 does not. Matches beyond the
            // thirtieth are marked free, so this read also trims the list. When the array is in
            // sortLocationsEntries order, the freed matches are the oldest.
            for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {
                if (arEntries[iLoop] != null) {
                    if (!arEntries[iLoop].getFreeEntry()) {
                        if ((arEntries[iLoop].getNativeLocationFlags() != null) && ((arEntries[iLoop].getNativeLocationFlags() & pFlags) != 0)) {

                            if ( arFiltered.size() < 30 ) {
                                arFiltered.add( arEntries[iLoop] );
                            } else {
                                arEntries[iLoop].setFreeEntry( true );
                            }
                        }
                    }
                }
            }

            if (arFiltered.size() > 0) {
                return arFiltered;
            }

            // No filtered entries -- find empty entry
            for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {
                // With no match, the first free slot is given pFlags and returned alone as a
                // placeholder the caller can fill. Its free flag stays true, so the AsList helper
                // drops it.
                if (arEntries[iLoop] != null && arEntries[iLoop].getFreeEntry() != null && arEntries[iLoop].getFreeEntry()) {
                    arEntries[iLoop].setNativeLocationFlags(pFlags);
                    arFiltered.add(arEntries[iLoop]);
                    return arFiltered;
                }
            }

            // No empty entry -- extend entries and retry
            if ( ( arEntries = extendRecentLocationsEntries( pFlags ) ) != null && arEntries.length > 0 ) {
                // Reached only when every slot is in use under other flags. One slot is appended,
                // which is free and carries pFlags, and the repeated call returns it as the
                // placeholder.
                return getRecentLocationsEntries( pFlags );
            }
        }

        return null;
    }

    public CTrailcorderFIX.C_class_NativeLocation[] extendRecentLocationsEntries( int pFlags ) {

        // Appends one slot to the recent-location array, or creates a one-slot array when none
        // exists. Old entries keep their indexes.
        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentLocations[] arOldEntries;
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentLocations[] arEntries;

        // Get Local Storage
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage == null ) {
            return null;
        }

        // Get entries
        arOldEntries = pLocalStorage.getRecentLocations();

        if ( arOldEntries == null ) {

            // Allocate initial entry
            arEntries = pLocalStorage.allocateRecentLocations( 1 );
        } else {

            // Allocate extended list of entries
            arEntries = pLocalStorage.allocateRecentLocations( arOldEntries.length + 1 );
        }

        if ( arEntries == null ) {
            return null;
        }

        for ( int iLoop = 0; iLoop < arEntries.length; iLoop++ ) {

            // New slots are free and carry the current time and the caller's flags, so filtering
            // by pFlags and sorting treat them like other entries.
            if ( arOldEntries != null && iLoop < arOldEntries.length ) {
                arEntries[iLoop] = arOldEntries[iLoop];
            } else {
                arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentLocations();
                arEntries[iLoop].setFreeEntry(true);
                arEntries[iLoop].setLastUpdateTime( new Timestamp() );
                arEntries[iLoop].setNativeLocationFlags( pFlags );
            }
        }

        return arEntries;
    }

    public CTrailcorderFIX.C_class_NativeLocation addRecentLocationEntry( int pFlags ) {

        // Returns a slot for a new recent location under pFlags, reusing the first null or free
        // slot of the unfiltered array or appending one.
        CTrailcorderFIX.C_class_NativeLocation[]  arEntries;
        CTrailcorderFIX.C_class_NativeLocation           pEntry;

        // Get locations list
        arEntries = getRecentLocationsEntriesAll();
        if ( arEntries != null ) {

            for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {

                pEntry = arEntries[iLoop];

                // The scan uses the unfiltered array, so a slot freed under any flags can be
                // reused for pFlags. The reused slot is replaced by a fresh free object stamped
                // with the time and flags.
                if (  pEntry == null || pEntry.getFreeEntry() ) {

                    arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentLocations();
                    arEntries[iLoop].setLastUpdateTime( new Timestamp() );
                    arEntries[iLoop].setFreeEntry( true );

                    // Free entry
                    arEntries[iLoop].setNativeLocationFlags( pFlags );
                    return arEntries[iLoop];
                }
            }

            // Allocate one more entry by extending the list
            CTrailcorderFIX.C_class_NativeLocation[] arExtended = extendRecentLocationsEntries( pFlags );
            if ( arExtended != null ) {
                // The appended slot sits at the old length of the array.
                return arExtended[ arEntries.length ];
            }
        }

        return null;
    }

    public ArrayList<CEBLocation> getFavoriteLocationsEntriesAsList() {

        // Wraps every favorite location that is not free in a new CEBLocation. A null free flag
        // counts as in use. The result is an empty list, never null, when nothing qualifies.
        ArrayList<CEBLocation>    arEntries;
        CTrailcorderFIX.C_class_NativeLocation[]         arStations;

        arEntries   = new ArrayList<>();
        arStations  = getFavoriteLocationsEntries();
        if ( ( arEntries != null ) && ( arStations != null ) && ( arStations.length > 0 ) ) {

            for (int iLoop = 0; iLoop < arStations.length; iLoop++) {
                if ((arStations[iLoop].getFreeEntry() == null) || (!arStations[iLoop].getFreeEntry())) {
                    arEntries.add(new CEBLocation(arStations[iLoop]));
                }
            }

        }

        return arEntries;
    }

    public ArrayList<CEBLocation> getRecentLocationsEntriesAsList( int pFlags ) {

        // Wraps the filtered recents for pFlags. The free placeholder that
        // getRecentLocationsEntries returns when nothing matches is dropped, so the list can be
        // empty even though a slot was handed back.
        ArrayList<CEBLocation>                              arEntries;
        ArrayList<CTrailcorderFIX.C_class_NativeLocation>   arStations;

        arEntries   = new ArrayList<>();
        arStations  = getRecentLocationsEntries( pFlags );
        if ( ( arEntries != null ) && ( arStations != null ) && ( arStations.size() > 0 ) ) {

            for (int iLoop = 0; iLoop < arStations.size(); iLoop++) {
                if ( ( arStations.get(iLoop).getFreeEntry() == null ) || ( !arStations.get(iLoop).getFreeEntry()) ) {
                    arEntries.add(new CEBLocation(arStations.get(iLoop)));
                }
            }

        }

        return arEntries;
    }

    // --------------------------------------------------------------------------------
    // Favorite Locations
    // --------------------------------------------------------------------------------
    public CTrailcorderFIX.C_class_NativeLocation[] getFavoriteLocationsEntries() {

        // Favorite locations follow the same slot lifecycle. New slots get the current time, the
        // free flag and flags value 1.
        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;

        // Get Local Storage
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage != null ) {

            int                                     iLoop;
            CTrailcorderFIX.C_class_NativeLocation[]           arEntries;

            // If there are entries already allocated return them to caller
            if ( pLocalStorage.getFavoriteLocations() != null ) {
                return pLocalStorage.getFavoriteLocations();
            }

            // Allocate initial entry
            arEntries = pLocalStorage.allocateFavoriteLocations(1);
            if ( arEntries != null ) {

                for (iLoop = 0; iLoop < arEntries.length; iLoop++) {
                    arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteLocations();
                    arEntries[iLoop].setLastUpdateTime(new Timestamp());
                    arEntries[iLoop].setFreeEntry(true);
                    arEntries[iLoop].setNativeLocationFlags(1);
                }

                return arEntries;
            }
        }

        return null;
    }

    public CTrailcorderFIX.C_class_NativeLocation[] extendFavoriteLocationsEntries() {

        // Grows the favorite-location array by one slot, which is free, stamped with the time and
        // carries flags value 1. Old entries keep their indexes.
        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;
        CTrailcorderFIX.C_class_NativeLocation[] arOldEntries;
        CTrailcorderFIX.C_class_NativeLocation[] arEntries;

        // Get Local Storage
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage == null ) {
            return null;
        }

        if ( pLocalStorage.getFavoriteLocations() == null ) {
            return getFavoriteLocationsEntries();
        }

        // Get entries
        arOldEntries = pLocalStorage.getFavoriteLocations();

        // Allocate extended list of entries
        arEntries = pLocalStorage.allocateFavoriteLocations(arOldEntries.length + 1);
        if ( arEntries == null ) {
            return null;
        }

        for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {
            if ( iLoop < arOldEntries.length ) {
                arEntries[iLoop] = arOldEntries[iLoop];
            } else {
                arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteLocations();
                arEntries[iLoop].setLastUpdateTime( new Timestamp() );
                arEntries[iLoop].setFreeEntry( true );
                arEntries[iLoop].setNativeLocationFlags(1);
            }
        }

        return arEntries;
    }

    public CTrailcorderFIX.C_class_NativeLocation addFavoriteLocationEntry() {

        // Reuses the first null or free favorite-location slot by replacing it with a fresh free
        // object with flags value 1, or appends a slot. The caller must copy data in and mark the
        // slot in use.
        CTrailcorderFIX.C_class_NativeLocation[]  arEntries;
        CTrailcorderFIX.C_class_NativeLocation           pEntry;

        // Get favorite locations list
        arEntries = getFavoriteLocationsEntries();
        if ( arEntries != null ) {

            for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {

                pEntry = arEntries[iLoop];

                if (  pEntry == null || pEntry.getFreeEntry() ) {

                    arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteLocations();
                    arEntries[iLoop].setLastUpdateTime( new Timestamp() );
                    arEntries[iLoop].setFreeEntry( true );

                    // Free entry
                    arEntries[iLoop].setNativeLocationFlags(1);
                    return arEntries[iLoop];
                }
            }

            // Allocate one more entry by extending the list
            CTrailcorderFIX.C_class_NativeLocation[] arExtended = extendFavoriteLocationsEntries();
            if ( arExtended != null ) {
                // The appended slot sits at the old length of the array.
                return arExtended[ arEntries.length ];
            }
        }

        return null;
    }

    public void updateFavoriteLocation( CTrailcorderFIX.C_class_NativeLocation pLocationToUpdate ) {

        // Refreshes an existing favorite, matched by station or record ID, or adds a new one, then
        // re-sorts the whole favorite array.
        CTrailcorderFIX.C_class_NativeLocation   pEntry;

        pEntry = findFavoriteLocationEntry( pLocationToUpdate );
        if ( pEntry != null ) {
            pEntry.setLastUpdateTime( new Timestamp() );
            // Clears bit 8 on refresh. Example: stored 13 becomes 13 & ~8 = 5, and stored 1 stays
            // 1.
            pEntry.setNativeLocationFlags( pEntry.getNativeLocationFlags() & ~8 );
        } else {

            // Not found -- create new favorite entry
            pEntry = addFavoriteLocationEntry();

            // New favorites take flags 5, which is 1 plus bit 4, when a station ID is present, and
            // 1 otherwise.
            pEntry.copyFrom( pLocationToUpdate );
            pEntry.setLastUpdateTime( new Timestamp() );
            pEntry.setFreeEntry( false );
            if (pLocationToUpdate.getStationID() != null) {
                pEntry.setNativeLocationFlags(5);
            } else {
                pEntry.setNativeLocationFlags(1);
            }
        }

        // Sorting after each change keeps in-use favorites first, ordered newest first.
        sortLocationsEntries( getFavoriteLocationsEntries() );
    }

    public void removeFavoriteLocation( CTrailcorderFIX.C_class_NativeLocation pLocationToRemove ) {

        CTrailcorderFIX.C_class_NativeLocation   pEntry;

        // A location with neither a station ID nor a record ID matches nothing, so nothing is
        // freed.
        pEntry = findFavoriteLocationEntry( pLocationToRemove );
        if ( pEntry != null ) {
            pEntry.setFreeEntry( true );
        }
    }

    private CTrailcorderFIX.C_class_NativeLocation findFavoriteLocationEntry(CTrailcorderFIX.C_class_NativeLocation pLocationToUpdate ) {
        // Station ID takes precedence. A location with both IDs is matched by station ID only, and
        // with neither ID it matches nothing.
        if ( pLocationToUpdate.getStationID() != null ) {
            return getFavoriteLocationByStationID( pLocationToUpdate.getStationID() );
        } else if ( pLocationToUpdate.getRecordID() != null ) {
            return getFavoriteLocationByRecordID( pLocationToUpdate.getRecordID() );
        } else {
            return null;
        }
    }

    public CTrailcorderFIX.C_class_NativeLocation getFavoriteLocationByRecordID( long pRecordID ) {

        // Returns the first live favorite with this record ID, or null.
        CTrailcorderFIX.C_class_NativeLocation[]  arEntries;

        // Get favorite locations list
        arEntries = getFavoriteLocationsEntries();
        if (arEntries != null) {

            for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {

                // Skip empty and free entries
                if ( ( arEntries[iLoop] == null ) || arEntries[iLoop].getFreeEntry() ) {
                    continue;
                }

                // Check if we have record ID
                if ( ( arEntries[iLoop].getRecordID() == null )
                        ) {
                    continue;
                }

                // Compare
                if ( arEntries[iLoop].getRecordID() == pRecordID ) {
                    // getRecordID returns a boxed value (it is null-checked above), so == against
                    // the primitive argument unboxes it and compares by value.
                    return arEntries[iLoop];
                }
            }
        }

        return null;
    }

    public CTrailcorderFIX.C_class_NativeLocation getFavoriteLocationByStationID( long pStationID ) {

        // Returns the first live favorite with this station ID, or null. As with record IDs, the
        // boxed station ID is unboxed for the comparison.
        CTrailcorderFIX.C_class_NativeLocation[]  arEntries;

        // Get favorite locations list
        arEntries = getFavoriteLocationsEntries();
        if (arEntries != null) {

            for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {

                // Skip empty and free entries
                if ( ( arEntries[iLoop] == null ) || arEntries[iLoop].getFreeEntry() ) {
                    continue;
                }

                // Check if we have station ID
                if ( ( arEntries[iLoop].getStationID() == null )) {
                    continue;
                }

                // Compare
                if ( arEntries[iLoop].getStationID() == pStationID ) {
                    return arEntries[iLoop];
                }
            }
        }

        return null;
    }

    public boolean isFavoriteLocation( CEBLocation pLocation ) {

        // A CEBLocation is matched through the same station-then-record ID rule as
        // updateFavoriteLocation.
        if ( findFavoriteLocationEntry( pLocation ) != null ) {
            return true;
        }

        return false;
    }

    public CEBLocation getLatestSelectedLocation() {

        // Picks the newer of the GPS and manual slots by last update time. Equal times go to the
        // manual slot, a free slot is ignored, and the result is null when both slots are free.
        CEBLocation pGpsLatest = getLatestGPSLocation();
        CEBLocation pManualLatest = getLatestManualLocation();

        if ( pGpsLatest != null && !pGpsLatest.getFreeEntry() ) {
            if ( pManualLatest != null && !pManualLatest.getFreeEntry() ) {
                if( pGpsLatest.getLastUpdateTime().getTime() > pManualLatest.getLastUpdateTime().getTime() ) {
                    return pGpsLatest;
                } else {
                    return pManualLatest;
                }
            } else {
                return pGpsLatest;
            }
        } else if ( pManualLatest != null && !pManualLatest.getFreeEntry() ) {
            return pManualLatest;
        }

        return null;
    }

    public CEBLocation getLatestGPSLocation() {

        // The lock is held across the read and the copy, so an update from another thread cannot
        // change the slot in the middle.
        try {

            m_pGPSLocationLock.lock();

            CEBLocation pReturnValue;
            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentGPSLocations   pGPSLocation = findLatestGPSLocation();
            // A missing or free GPS slot yields null.
            if ( pGPSLocation == null || pGPSLocation.getFreeEntry() ) {
                if ( pGPSLocation != null ) {
                    pGPSLocation.setFreeEntry( true );
                }
                return null;
            }

            // The value handed back is a new CEBLocation built from the slot. The flag and
            // coordinate changes below are applied to that new object.
            pReturnValue = new CEBLocation( pGPSLocation );
            if ( pReturnValue.getNativeLocationFlags() != null ) {
                // Sets bit 8 and clears bit 1. Example: stored 5 gives (5 | 8) & ~1 = 12. With no
                // stored flags, the result is 8.
                pReturnValue.setNativeLocationFlags( ( pReturnValue.getNativeLocationFlags() | 8 ) & ~1 );
            } else {
                pReturnValue.setNativeLocationFlags( 8 );
            }
            // Latitude and longitude are replaced by the real coordinates stored alongside them in
            // the slot.
            pReturnValue.setLatitude( pReturnValue.getRealLatitude() );
            pReturnValue.setLongitude( pReturnValue.getRealLongitude() );

            return pReturnValue;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m_pGPSLocationLock.unlock();
        }

        return null;
    }

    private CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentGPSLocations findLatestGPSLocation() {

        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;

        // Returns element 0 of the recent-GPS array, creating a one-slot array holding a new empty
        // entry when none exists. Exceptions are printed and turn into null.
        try {

            m_pGPSLocationLock.lock();

            // Get Local Storage
            pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
            if (pLocalStorage == null) {
                return null;
            }

            // Only index 0 is read. The GPS history is kept in memory, not in this array.
            if (pLocalStorage.getRecentGPSLocations() != null && pLocalStorage.getRecentGPSLocations().length > 0) {
                return pLocalStorage.getRecentGPSLocations()[0];
            }

            // Allocate initial entry
            return pLocalStorage.allocateRecentGPSLocations(1)[0] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentGPSLocations();

        } catch ( Exception e ) {
            e.printStackTrace();
        } finally {
            m_pGPSLocationLock.unlock();
        }

        return null;
    }

    private CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentManualLocations findLatestManualLocation() {

        // Manual-location counterpart of findLatestGPSLocation: slot 0, created empty on demand,
        // with no lock.
        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;

        // Get Local Storage
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage == null ) {
            return null;
        }

        if (pLocalStorage.getRecentManualLocations() != null && pLocalStorage.getRecentManualLocations().length > 0) {
            return pLocalStorage.getRecentManualLocations()[0];
        }

        // Allocate initial entry
        return pLocalStorage.allocateRecentManualLocations(1)[0] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentManualLocations();
    }

    public CEBLocation getLatestManualLocation() {

        // Wraps the slot even when it is free. getLatestSelectedLocation checks the free flag
        // itself.
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentManualLocations   pManuallyLocation = findLatestManualLocation();
        if ( pManuallyLocation != null ) {
            return new CEBLocation( pManuallyLocation );
        }

        return null;
    }

    private CTrailcorderFIX.C_class_NativeLocation findRecentLocationByRecordID( long pRecordID, int pFlags ) {

        // Searches only the entries getRecentLocationsEntries returns for pFlags, so the same
        // place stored under other flags is not found. That call may also free matches past the
        // thirtieth.
        ArrayList<CTrailcorderFIX.C_class_NativeLocation>  arEntries;

        // Get recent locations list
        arEntries = getRecentLocationsEntries( pFlags );
        if (arEntries != null) {

            for (int iLoop = 0; iLoop < arEntries.size(); iLoop++) {

                // Skip empty and free entries
                if ( ( arEntries.get(iLoop) == null ) || arEntries.get(iLoop).getFreeEntry() ) {
                    continue;
                }

                // Check if we have record ID
                if ( ( arEntries.get(iLoop).getRecordID() == null )
                        ) {
                    continue;
                }

                // Compare
                if ( arEntries.get(iLoop).getRecordID() == pRecordID ) {
                    return arEntries.get(iLoop);
                }
            }
        }

        return null;
    }

    private CTrailcorderFIX.C_class_NativeLocation findRecentLocationByStationID( long pStationID, int pFlags ) {

        // Station-ID twin of findRecentLocationByRecordID, using the same pFlags filter and value
        // comparison.
        ArrayList<CTrailcorderFIX.C_class_NativeLocation>  arEntries;

        // Get recent locations list
        arEntries = getRecentLocationsEntries( pFlags );
        if (arEntries != null) {

            for (int iLoop = 0; iLoop < arEntries.size(); iLoop++) {

                // Skip empty and free entries
                if ( ( arEntries.get(iLoop) == null ) || arEntries.get(iLoop).getFreeEntry() ) {
                    continue;
                }

                // Check if we have station ID
                if ( ( arEntries.get(iLoop).getStationID() == null )
                        ) {
                    continue;
                }

                // Compare
                if ( arEntries.get(iLoop).getStationID() == pStationID ) {
                    return arEntries.get(iLoop);
                }
            }
        }

        return null;
    }

    public void removeRecentLocation( CTrailcorderFIX.C_class_NativeLocation pLocationToRemove ) {

        CTrailcorderFIX.C_class_NativeLocation   pEntry;

        // Uses the location's own flags as the filter, so the entry is found only if the stored
        // entry shares a bit with them.
        pEntry = findRecentLocationEntry( pLocationToRemove, pLocationToRemove.getNativeLocationFlags() );
        if ( pEntry != null ) {
            pEntry.setFreeEntry( true );
        }
    }

    private CTrailcorderFIX.C_class_NativeLocation findRecentLocationEntry( CTrailcorderFIX.C_class_NativeLocation pLocationToUpdate, int pFlags ) {

        // Same precedence as favorites: station ID first, then record ID, otherwise no match.
        if ( pLocationToUpdate.getStationID() != null ) {
            return findRecentLocationByStationID( pLocationToUpdate.getStationID(), pFlags );
        } else if ( pLocationToUpdate.getRecordID() != null ) {
            return findRecentLocationByRecordID( pLocationToUpdate.getRecordID(), pFlags );
        } else {
            return null;
        }
    }

    public void updateRecentLocations( CTrailcorderFIX.C_class_NativeLocation pLocationToUpdate, int pFlags ) {

        // Finds or creates the recent entry for this place under pFlags, stamps it with the time,
        // and re-sorts the whole recent array.
        CTrailcorderFIX.C_class_NativeLocation   pEntry;

        pEntry = findRecentLocationEntry( pLocationToUpdate, pFlags );
        if ( pEntry != null ) {
            pEntry.setLastUpdateTime( new Timestamp() );
            // An existing entry's flags are replaced by pFlags. Other fields are not copied from
            // pLocationToUpdate.
            pEntry.setNativeLocationFlags(pFlags);
        } else {

            // Not found -- create new entry
            pEntry = addRecentLocationEntry( pFlags );

            pEntry.copyFrom( pLocationToUpdate );
            pEntry.setLastUpdateTime( new Timestamp() );
            pEntry.setFreeEntry( false );
            if (pLocationToUpdate.getStationID() != null) {
                // New entries with a station ID get bit 4 added. Example: pFlags 1 becomes 5.
                pEntry.setNativeLocationFlags( pFlags | 4 );
            } else {
                pEntry.setNativeLocationFlags( pFlags );
            }
        }

        // Keep sorting
        sortLocationsEntries( getRecentLocationsEntriesAll() );
    }

    public void sortLocationsEntries( CTrailcorderFIX.C_class_NativeLocation[] pEntries ) {

        // Sorts in place. Entries with a null element, free flag or time go after complete ones,
        // free entries go after in-use ones, and in-use entries are ordered newest first. Example:
        // in-use times 100, 300 and 200 plus one free slot become 300, 200, 100, free. Arrays
        // shorter than two are left untouched.
        if ( pEntries != null && pEntries.length >= 2 ) {
            Arrays.sort( pEntries, new Comparator<CTrailcorderFIX.C_class_NativeLocation>() {
                @Override
                public int compare( CTrailcorderFIX.C_class_NativeLocation location, CTrailcorderFIX.C_class_NativeLocation t1 ) {

                    if ( location != null && location.getFreeEntry() != null && location.getLastUpdateTime() != null ) {
                        if ( t1 != null && t1.getFreeEntry() != null && t1.getLastUpdateTime() != null ) {
                            if ( location.getFreeEntry()) {
                                return 1;
                            }

                            if ( t1.getFreeEntry()) {
                                return -1;
                            }

                            if ( location.getLastUpdateTime().getTime() < t1.getLastUpdateTime().getTime()) {
                                return 1;
                            }

                            if ( location.getLastUpdateTime().getTime() > t1.getLastUpdateTime().getTime()) {
                                return -1;
                            }

                            return 0;
                        } else {
                            return -1;
                        }
                    } else {
                        return 1;
                    }
                }
            } );
        }
    }

    public CTrailcorderFIX.C_class_TNativeLocalStorage          getLocalStorage() {
        // Each call fetches the storage object afresh from CWhereBusApp with the same argument
        // that every other method here uses.
        return CWhereBusApp.reloadNativeLocalStorage( true );
    }

    public int       getLastHomeScreenTabIndex( int pDefaultValue ) {

        CTrailcorderFIX.C_class_TNativeLocalStorage pLocalStorage;

        // Returns the stored tab index, or the caller's default when storage or the value is
        // missing.
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage != null ) {
            if ( pLocalStorage.getHomeScreenTabIndex() != null ) {
                return pLocalStorage.getHomeScreenTabIndex();
            }
        }

        return pDefaultValue;
    }

    public void      setLastHomeScreenTabIndex( int pTabIndex ) {

        CTrailcorderFIX.C_class_TNativeLocalStorage pLocalStorage;

        // Does nothing when storage is missing.
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage != null ) {
            pLocalStorage.setHomeScreenTabIndex( pTabIndex );
        }
    }

    public void removeAllRecentLocations( int pLocationsFlags ) {

        // Frees only what the filtered read returns, which is up to 30 matches, because that read
        // has already freed the others. When nothing matches, only the placeholder slot is
        // touched, and it is already free.
        ArrayList<CTrailcorderFIX.C_class_NativeLocation> arEntries = getRecentLocationsEntries( pLocationsFlags );
        if ( arEntries != null ) {
            for (int iLoop = 0; iLoop < arEntries.size(); iLoop++) {
                arEntries.get(iLoop).setFreeEntry( true );
            }
        }
    }

    public CEBLocation updateLatestGPSLocation( CEBLocation pLocation ) {

        // Overwrites the GPS slot with the given place, setting both the displayed and the real
        // coordinates to its latitude and longitude, and returns a CEBLocation of the slot. The
        // slot's last update time is not changed. If anything throws, the argument itself is
        // returned.
        try {

            m_pGPSLocationLock.lock();

            CEBLocation pReturnValue;
            CTrailcorderFIX.C_class_NativeLocation   pEntry;

            pEntry = findLatestGPSLocation();

            pEntry.setAddress( pLocation.getAddress() );
            pEntry.setCityName( pLocation.getCityName() );
            pEntry.setDescription( pLocation.getDescription() );
            pEntry.setGTFSID( pLocation.getGTFSID() );
            pEntry.setLatitude( pLocation.getLatitude() );
            pEntry.setLongitude( pLocation.getLongitude() );
            pEntry.setRealLatitude( pLocation.getLatitude() );
            pEntry.setRealLongitude( pLocation.getLongitude() );
            pEntry.setName( pLocation.getName() );
            pEntry.setRecordID( pLocation.getRecordID() );
            pEntry.setStationID( pLocation.getStationID() );
            pEntry.setFreeEntry( false );

            pReturnValue = new CEBLocation( pEntry );
            return pReturnValue;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m_pGPSLocationLock.unlock();
        }

        return pLocation;
    }

    public CEBLocation updateLatestManualLocation( CEBLocation pLocation, int pFlags ) {

        CEBLocation pReturnValue;
        CTrailcorderFIX.C_class_NativeLocation   pEntry;

        // Copies the place into the manual slot, stamps it and marks it in use. The slot is then
        // recorded in recent locations, which matches an existing recent by station or record ID
        // or creates one with pFlags.
        pEntry = findLatestManualLocation();

        pEntry.copyFrom( pLocation );
        pEntry.setLastUpdateTime( new Timestamp() );
        pEntry.setFreeEntry( false );

        updateRecentLocations( pEntry, pFlags );

        pReturnValue = new CEBLocation( pEntry );
        return pReturnValue;
    }

    // --------------------------------------------------------------------------------
    // Recent Routes
    // --------------------------------------------------------------------------------
    public CTrailcorderFIX.C_class_NativeRoute[] getRecentRoutesEntries() {

        // Recent routes use the same slot lifecycle. New slots are free and stamped with the
        // current time so the comparator can read their time.
        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;

        // Get Local Storage
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage != null ) {

            int iLoop;
            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentRoutes[] arEntries;

            // If there are entries already allocated return them to caller
            if ( pLocalStorage.getRecentRoutes() != null ) {
                return pLocalStorage.getRecentRoutes();
            }

            // Allocate initial entry
            arEntries = pLocalStorage.allocateRecentRoutes(1);
            if ( arEntries != null ) {

                for (iLoop = 0; iLoop < arEntries.length; iLoop++) {
                    arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentRoutes();
                    arEntries[iLoop].setFreeEntry( true );
                    arEntries[iLoop].setLastUpdateTime( new Timestamp() );
                }

                return arEntries;
            }
        }

        return null;
    }

    public CTrailcorderFIX.C_class_NativeRoute[] extendRecentRoutesEntries() {

        // Grows the recent-route array by one free, time-stamped slot, keeping old entries at
        // their indexes. With nothing stored, it starts the one-slot array.
        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentRoutes[] arOldEntries;
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentRoutes[] arEntries;

        // Get Local Storage
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage == null ) {
            return null;
        }

        if ( pLocalStorage.getRecentRoutes() == null ) {
            return getRecentRoutesEntries();
        }

        // Get entries
        arOldEntries = pLocalStorage.getRecentRoutes();

        // Allocate extended list of entries
        arEntries = pLocalStorage.allocateRecentRoutes(arOldEntries.length + 1);
        if ( arEntries == null ) {
            return null;
        }

        for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {
            if ( iLoop < arOldEntries.length ) {
                arEntries[iLoop] = arOldEntries[iLoop];
            } else {
                arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentRoutes();
                arEntries[iLoop].setFreeEntry( true );
                arEntries[iLoop].setLastUpdateTime( new Timestamp() );
            }
        }

        return arEntries;
    }

    public CTrailcorderFIX.C_class_NativeRoute addRecentRouteEntry() {

        // Reuses the first null or free recent-route slot, replaced by a fresh free object, or
        // appends one. The caller copies data in and marks the slot in use.
        CTrailcorderFIX.C_class_NativeRoute[]  arEntries;
        CTrailcorderFIX.C_class_NativeRoute           pEntry;

        // Get route list
        arEntries = getRecentRoutesEntries();
        if ( arEntries != null ) {

            for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {

                pEntry = arEntries[iLoop];

                if (  pEntry == null || pEntry.getFreeEntry() ) {

                    arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentRoutes();
                    arEntries[iLoop].setLastUpdateTime( new Timestamp() );
                    arEntries[iLoop].setFreeEntry( true );

                    // Free entry
                    return arEntries[iLoop];
                }
            }

            // Allocate one more entry by extending the list
            CTrailcorderFIX.C_class_NativeRoute[] arExtended = extendRecentRoutesEntries();
            if ( arExtended != null ) {
                // The appended slot sits at the old length of the array.
                return arExtended[ arEntries.length ];
            }
        }

        return null;
    }

    public void removeRecentRoute( CTrailcorderFIX.C_class_NativeRoute pRouteToRemove ) {

        CTrailcorderFIX.C_class_NativeRoute   pEntry;

        // Matches by route GTFS ID only, so any recent with that ID is freed even if other fields
        // differ.
        pEntry = findRecentRouteEntry( pRouteToRemove.getRouteGTFSID() );
        if ( pEntry != null ) {
            pEntry.setFreeEntry( true );
        }
    }

    public CTrailcorderFIX.C_class_NativeRoute findRecentRouteEntry( String pRouteGTFSID ) {

        // Returns the first live recent whose route GTFS ID equals the argument. A null argument
        // matches nothing.
        CTrailcorderFIX.C_class_NativeRoute[] arEntries;

        // Get route list
        arEntries = getRecentRoutesEntries();
        if (arEntries != null) {

            for ( CTrailcorderFIX.C_class_NativeRoute route : arEntries ) {

                // Skip empty and free entries
                if (( route == null) || route.getFreeEntry() ) {
                    continue;
                }

                // Check if we have route ID
                if ( ( route.getRouteGTFSID() == null )
                        ) {
                    continue;
                }

                // Compare
                if ( route.getRouteGTFSID().equals( pRouteGTFSID ) ) {
                    return route;
                }
            }
        }

        return null;
    }

    public void updateRecentRoutes( CTrailcorderFIX.C_class_NativeRoute pRouteToUpdate ) {

        CTrailcorderFIX.C_class_NativeRoute   pEntry;

        // An existing route only has its time refreshed, and its stored fields are not
        // overwritten. A new route is copied into a free slot and marked in use.
        pEntry = findRecentRouteEntry( pRouteToUpdate.getRouteGTFSID() );
        if ( pEntry != null ) {
            pEntry.setLastUpdateTime( new Timestamp() );
        } else {

            // Not found -- create new entry
            pEntry = addRecentRouteEntry();

            pEntry.copyFrom( pRouteToUpdate );
            pEntry.setLastUpdateTime( new Timestamp() );
            pEntry.setFreeEntry( false );
        }

        // Keep sorting
        sortRoutesEntries( getRecentRoutesEntries() );
    }

    public void sortRoutesEntries( CTrailcorderFIX.C_class_NativeRoute[] pEntries ) {

        // Uses the same order as sortLocationsEntries (in use newest first, free last) but has no
        // null checks. Every element needs a non-null free flag and, when in use, a time.
        if ( pEntries != null ) {
            Arrays.sort( pEntries, new Comparator<CTrailcorderFIX.C_class_NativeRoute>() {
                @Override
                public int compare( CTrailcorderFIX.C_class_NativeRoute route, CTrailcorderFIX.C_class_NativeRoute t1 ) {

                    if ( route.getFreeEntry()) {
                        return 1;
                    }

                    if ( t1.getFreeEntry()) {
                        return -1;
                    }

                    if ( route.getLastUpdateTime().getTime() < t1.getLastUpdateTime().getTime()) {
                        return 1;
                    }

                    if ( route.getLastUpdateTime().getTime() > t1.getLastUpdateTime().getTime()) {
                        return -1;
                    }

                    return 0;
                }
            } );
        }
    }

    public void removeAllRecentRoutes() {

        CTrailcorderFIX.C_class_TNativeLocalStorage pLocalStorage;

        // Drops the whole array. The next getRecentRoutesEntries call starts again with one free
        // slot.
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );

        if ( pLocalStorage != null ) {
            pLocalStorage.setRecentRoutes( null );
        }

    }

    public void removeAllRecentTripPlans() {

        CTrailcorderFIX.C_class_TNativeLocalStorage pLocalStorage;

        // Drops the recent trip-plan array. The next read creates a single free slot with a new
        // ID.
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );

        if ( pLocalStorage != null ) {
            pLocalStorage.setRecentTripPlansParams( null );
        }

    }

    public CTrailcorderFIX.C_class_NativeRoute  toNativeRoute( CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes pFromRoute ) {

        // Builds a new native route from a search result through fillNativeRoute.
        CTrailcorderFIX.C_class_NativeRoute pReturnValue;

        pReturnValue = new CTrailcorderFIX.C_class_NativeRoute();

        fillNativeRoute( pFromRoute, pReturnValue );

        return pReturnValue;
    }

    public CTrailcorderFIX.C_class_NativeRoute  toNativeRoute( CTrailcorderFIX.Cmessage_GetRouteForBrowserResponse    pFromRoute ) {

        // First and last stop fields come from the first and last elements of the stations array,
        // so the array must have at least one element. With one station, both ends are that
        // station.
        CTrailcorderFIX.C_class_NativeRoute pReturnValue;

        pReturnValue = new CTrailcorderFIX.C_class_NativeRoute();

        pReturnValue.setCompanyID( pFromRoute.getCompanyID() );
        pReturnValue.setCompanyName( pFromRoute.getCompanyName() );
        pReturnValue.setFirstStopCity( pFromRoute.getStations()[0].getStationDescription() );
        pReturnValue.setFirstStopGTFSID( pFromRoute.getStations()[0].getGTFSStopID() );
        pReturnValue.setFirstStopName( pFromRoute.getStations()[0].getStationName() );
        pReturnValue.setGTFSDirection( pFromRoute.getGTFSDirection() );
        pReturnValue.setLastStopCity( pFromRoute.getStations()[pFromRoute.getStations().length - 1].getStationDescription() );
        pReturnValue.setLastStopGTFSID( pFromRoute.getStations()[pFromRoute.getStations().length - 1].getGTFSStopID() );
        pReturnValue.setLastStopName( pFromRoute.getStations()[pFromRoute.getStations().length - 1].getStationName() );
        pReturnValue.setRouteID( pFromRoute.getRouteID() );
        pReturnValue.setRouteName( pFromRoute.getRouteName() );
        pReturnValue.setRouteGTFSID( pFromRoute.getGTFSID() );
        pReturnValue.setRouteNameIsAlpha( pFromRoute.getRouteNameIsAlpha() );

        return pReturnValue;
    }

    // --------------------------------------------------------------------------------
    // Favorite Trip Plans
    // --------------------------------------------------------------------------------
    public CTrailcorderFIX.C_class_NativeTripPlanParams[] getFavoriteTripPlansParamsEntries() {

        // Favorite trip plans use the same slot lifecycle. Each new slot also takes an ID from the
        // shared counter, so later lookups by ID can find it.
        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;

        // Get Local Storage
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage != null ) {

            int iLoop;
            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteTripPlansParams[] arEntries;

            // If there are entries already allocated return them to caller
            if ( pLocalStorage.getFavoriteTripPlansParams() != null ) {
                return pLocalStorage.getFavoriteTripPlansParams();
            }

            // Allocate initial entry
            arEntries = pLocalStorage.allocateFavoriteTripPlansParams(1);
            if ( arEntries != null ) {

                for (iLoop = 0; iLoop < arEntries.length; iLoop++) {
                    arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteTripPlansParams();
                    // Post-increment hands out the current counter value and advances it. Example:
                    // counter 500 gives this slot ID 500 and leaves 501.
                    arEntries[iLoop].setID( m_TripPlansParamsID++ );
                    arEntries[iLoop].setFreeEntry( true );
                    arEntries[iLoop].setLastUpdateTime( new Timestamp() );
                }

                return arEntries;
            }
        }

        return null;
    }

    public CTrailcorderFIX.C_class_NativeTripPlanParams[] getRecentTripPlansParamsEntries() {

        // Recent trip plans work the same way and draw IDs from the same counter as favorites.
        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;

        // Get Local Storage
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage != null ) {

            int iLoop;
            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentTripPlansParams[] arEntries;

            // If there are entries already allocated return them to caller
            if ( pLocalStorage.getRecentTripPlansParams() != null ) {
                return pLocalStorage.getRecentTripPlansParams();
            }

            // Allocate initial entry
            arEntries = pLocalStorage.allocateRecentTripPlansParams(1);
            if ( arEntries != null ) {

                for (iLoop = 0; iLoop < arEntries.length; iLoop++) {
                    arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentTripPlansParams();
                    arEntries[iLoop].setID( m_TripPlansParamsID++ );
                    arEntries[iLoop].setFreeEntry( true );
                    arEntries[iLoop].setLastUpdateTime( new Timestamp() );
                }

                return arEntries;
            }
        }

        return null;
    }

    public CTrailcorderFIX.C_class_NativeTripPlanParams[] extendFavoriteTripPlansParamsEntries() {

        // Grows the favorite trip-plan array by one free, stamped slot with a new ID. Old slots
        // keep their IDs and positions.
        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteTripPlansParams[] arOldEntries;
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteTripPlansParams[] arEntries;

        // Get Local Storage
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage == null ) {
            return null;
        }

        if ( pLocalStorage.getFavoriteTripPlansParams() == null ) {
            return getFavoriteTripPlansParamsEntries();
        }

        // Get entries
        arOldEntries = pLocalStorage.getFavoriteTripPlansParams();

        // Allocate extended list of entries
        arEntries = pLocalStorage.allocateFavoriteTripPlansParams(arOldEntries.length + 1);
        if ( arEntries == null ) {
            return null;
        }

        for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {
            if ( iLoop < arOldEntries.length ) {
                arEntries[iLoop] = arOldEntries[iLoop];
            } else {
                arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteTripPlansParams();
                arEntries[iLoop].setID( m_TripPlansParamsID++ );
                arEntries[iLoop].setFreeEntry( true );
                arEntries[iLoop].setLastUpdateTime( new Timestamp() );
            }
        }

        return arEntries;
    }

    public CTrailcorderFIX.C_class_NativeTripPlanParams[] extendRecentTripPlansParamsEntries() {

        // Recent-plan counterpart of extendFavoriteTripPlansParamsEntries.
        CTrailcorderFIX.C_class_TNativeLocalStorage   pLocalStorage;
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentTripPlansParams[] arOldEntries;
        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentTripPlansParams[] arEntries;

        // Get Local Storage
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage == null ) {
            return null;
        }

        if ( pLocalStorage.getRecentTripPlansParams() == null ) {
            return getRecentTripPlansParamsEntries();
        }

        // Get entries
        arOldEntries = pLocalStorage.getRecentTripPlansParams();

        // Allocate extended list of entries
        arEntries = pLocalStorage.allocateRecentTripPlansParams(arOldEntries.length + 1);
        if ( arEntries == null ) {
            return null;
        }

        for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {
            if ( iLoop < arOldEntries.length ) {
                arEntries[iLoop] = arOldEntries[iLoop];
            } else {
                arEntries[iLoop] = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentTripPlansParams();
                arEntries[iLoop].setID( m_TripPlansParamsID++ );
                arEntries[iLoop].setFreeEntry( true );
                arEntries[iLoop].setLastUpdateTime( new Timestamp() );
            }
        }

        return arEntries;
    }


    public  void    addFavoriteLocationEntry( CEBLocation pCurLocation ) {

        // Stores pCurLocation as a new favorite without checking for an existing match. The stored
        // entry is then copied back, so the caller's object carries the flags and time just set.
        CTrailcorderFIX.C_class_NativeLocation  pEntry;

        pEntry = addFavoriteLocationEntry();

        pEntry.copyFrom( pCurLocation );
        pEntry.setLastUpdateTime( new Timestamp() );
        pEntry.setFreeEntry( false );
        // Flags 5 when the copied entry has a station ID, and 1 otherwise. This is the same rule
        // as updateFavoriteLocation.
        pEntry.setNativeLocationFlags( pEntry.getStationID() != null ? 5 : 1 );

        pCurLocation.copyFrom( pEntry );
    }

    public CTrailcorderFIX.C_class_NativeTripPlanParams addFavoriteTripPlanParamsEntry() {

        // Returns the first free favorite plan slot as it is, old fields and ID included, or the
        // last slot of an array one longer. The caller must copy data in and mark the slot in use.
        CTrailcorderFIX.C_class_NativeTripPlanParams[] arEntries;

        arEntries = getFavoriteTripPlansParamsEntries();
        for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {
            if ( ( arEntries[iLoop] != null ) && ( arEntries[iLoop].getFreeEntry() ) ) {
                return arEntries[iLoop];
            }
        }

        // Run out of space, add one and return the new one
        arEntries = extendFavoriteTripPlansParamsEntries();
        // The extended array's last slot is the one just appended.
        return arEntries[ arEntries.length - 1 ];
    }

    public CTrailcorderFIX.C_class_NativeTripPlanParams addRecentTripPlanParamsEntry() {

        // Recent-plan counterpart of addFavoriteTripPlanParamsEntry. The first free slot is reused
        // with its existing ID.
        CTrailcorderFIX.C_class_NativeTripPlanParams[] arEntries;

        arEntries = getRecentTripPlansParamsEntries();
        for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {
            if ( ( arEntries[iLoop] != null ) && ( arEntries[iLoop].getFreeEntry() ) ) {
                return arEntries[iLoop];
            }
        }

        // Run out of space, add one and return the new one
        arEntries = extendRecentTripPlansParamsEntries();
        return arEntries[ arEntries.length - 1 ];
    }

    public CTrailcorderFIX.C_class_NativeTripPlanParams   findFavoriteTripPlanParamsEntry( CTrailcorderFIX.C_class_NativeTripPlanParams pTripPlanParams ) {

        // Matches by ID only, through isEqual, and free slots are included. A free slot with the
        // same ID is still returned.
        CTrailcorderFIX.C_class_NativeTripPlanParams[] arEntries;

        // Get trip plans list
        arEntries = getFavoriteTripPlansParamsEntries();
        for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {

            if ( isEqual( arEntries[iLoop], pTripPlanParams ) ) {
                return arEntries[iLoop];
            }
        }

        return null;
    }

    public CTrailcorderFIX.C_class_NativeTripPlanParams   findRecentTripPlanParamsEntry( CTrailcorderFIX.C_class_NativeTripPlanParams pTripPlanParams ) {

        // Same ID-only scan over the recent plans.
        CTrailcorderFIX.C_class_NativeTripPlanParams[] arEntries;

        // Get trip plans list
        arEntries = getRecentTripPlansParamsEntries();
        for (int iLoop = 0; iLoop < arEntries.length; iLoop++) {

            if ( isEqual( arEntries[iLoop], pTripPlanParams ) ) {
                return arEntries[iLoop];
            }
        }

        return null;
    }

    private boolean isEqual( CTrailcorderFIX.C_class_NativeTripPlanParams pTripPlanParams1, CTrailcorderFIX.C_class_NativeTripPlanParams pTripPlanParams2 ) {

        // Two plans are equal only when both are non-null and carry equal non-null IDs. Titles,
        // places and all other fields are ignored.
        if ( pTripPlanParams1 == null ) {
            return false;
        }

        if ( pTripPlanParams2 == null ) {
            return false;
        }

        if (    ( pTripPlanParams1.getID() != null ) && ( pTripPlanParams2.getID() != null ) && ( pTripPlanParams2.getID().equals( pTripPlanParams1.getID() ) )) {
            return true;
        }

        return false;
    }

    public CTrailcorderFIX.C_class_NativeTripPlanParams updateRecentTripPlanParams( CTrailcorderFIX.C_class_NativeTripPlanParams pTripPlanParams ) {

        // Finds the recent plan by ID or takes a slot for it, copies the caller's data in, marks
        // it in use and not favorite, stamps it, and re-sorts the recents.
        CTrailcorderFIX.C_class_NativeTripPlanParams    pTrip;

        pTrip = findRecentTripPlanParamsEntry( pTripPlanParams );
        if ( pTrip == null ) {

            // Allocate new entry
            pTrip = addRecentTripPlanParamsEntry();

            // Take the entry's ID
            pTripPlanParams.setID( pTrip.getID() );
        }

        // This copy runs after the ID hand-over, so the slot keeps its own ID and the caller's
        // object now shares it. Later calls with that object then find this entry.
        pTrip.copyFrom( pTripPlanParams );
        pTrip.setFreeEntry( false );
        pTrip.setIsFavorite( false );
        pTrip.setLastUpdateTime( new Timestamp() );

        // Keep sorting
        sortTripPlanParams( getRecentTripPlansParamsEntries() );

        return pTrip;
    }

    public void sortTripPlanParams( CTrailcorderFIX.C_class_NativeTripPlanParams[] pEntries ) {

        // Same order as sortRoutesEntries (in use newest first, free last), with the same need for
        // non-null elements, flags and times.
        if ( pEntries != null ) {
            Arrays.sort( pEntries, new Comparator<CTrailcorderFIX.C_class_NativeTripPlanParams>() {
                @Override
                public int compare( CTrailcorderFIX.C_class_NativeTripPlanParams params, CTrailcorderFIX.C_class_NativeTripPlanParams t1 ) {

                    if ( params.getFreeEntry() ) {
                        return 1;
                    }

                    if ( t1.getFreeEntry() ) {
                        return -1;
                    }

                    if ( params.getLastUpdateTime().getTime() < t1.getLastUpdateTime().getTime()) {
                        return 1;
                    }

                    if ( params.getLastUpdateTime().getTime() > t1.getLastUpdateTime().getTime()) {
                        return -1;
                    }

                    return 0;
                }
            } );
        }
    }

    public CTrailcorderFIX.C_class_NativeTripPlanParams getLatestTripPlanParams() {

        // Takes the first in-use recent plan. With the newest-first order that
        // updateRecentTripPlanParams keeps, this is the most recent plan.
        CTrailcorderFIX.C_class_NativeTripPlanParams[] arEntries = getRecentTripPlansParamsEntries();

        for(int iLoop = 0; iLoop < arEntries.length; iLoop++) {
            if ( ( arEntries[iLoop] != null ) && !arEntries[iLoop].getFreeEntry() ) {
                return arEntries[iLoop];
            }
        }

        // With no plan in use, a free slot is returned rather than null.
        return addRecentTripPlanParamsEntry();
    }

    public long   getNewTripPlanID() {
        // Returns the current counter value and advances it. The sequence is shared with slot
        // creation.
        return m_TripPlansParamsID++;
    }

    public CTrailcorderFIX.C_class_NativeTripPlanParams     saveAsFavorite( CTripPlanParams pTripParam, String pTitle ) {

        // Takes a favorite slot and gives its ID to pTripParam before copying, so both objects
        // share it. The slot is then marked in use, stamped, flagged favorite and titled, and the
        // favorites are re-sorted.
        CTrailcorderFIX.C_class_NativeTripPlanParams    pTripEntry;

        // Take a free entry or add new one
        pTripEntry = addFavoriteTripPlanParamsEntry();

        // Take the entry's ID
        pTripParam.setID( pTripEntry.getID() );

        // Copy data
        pTripEntry.copyFrom( pTripParam );

        // Update values
        pTripEntry.setFreeEntry( false );
        pTripEntry.setLastUpdateTime( new Timestamp() );
        pTripEntry.setIsFavorite( true );

        // Set title
        pTripEntry.setTripPlanTitle( pTitle );

        // Keep sorting
        sortTripPlanParams( getFavoriteTripPlansParamsEntries() );

        return pTripEntry;
    }

    public CTripPlanParams clearFavorite( CTripPlanParams pTripParams ) {

        // Frees the favorite whose ID matches, if any. The caller's object is marked not favorite
        // in either case and returned.
        CTrailcorderFIX.C_class_NativeTripPlanParams    pTripEntry;

        // Find trip in favorites
        pTripEntry = findFavoriteTripPlanParamsEntry( pTripParams );
        if ( pTripEntry != null ) {
            pTripEntry.setFreeEntry( true );
            pTripEntry.setIsFavorite( false );
        }

        pTripParams.setIsFavorite( false );

        return pTripParams;
    }

    public  int    getLastFavTypeUsed( int pDefValue ) {

        CTrailcorderFIX.C_class_TNativeLocalStorage pLocalStorage;

        // Returns the stored value, or pDefValue when storage or the value is missing.
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage != null ) {
            if ( pLocalStorage.getLastFavTypeUsed() != null ) {
                return pLocalStorage.getLastFavTypeUsed();
            }
        }

        return pDefValue;
    }

    public  int    getLastSearchTypeUsed( int pDefValue ) {

        CTrailcorderFIX.C_class_TNativeLocalStorage pLocalStorage;

        // Returns the stored value, or pDefValue when storage or the value is missing.
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage != null ) {
            if ( pLocalStorage.getLastSearchTypeUsed() != null ) {
                return pLocalStorage.getLastSearchTypeUsed();
            }
        }

        return pDefValue;
    }

    public  void    setLastFavTypeUsed( int pValue ) {

        CTrailcorderFIX.C_class_TNativeLocalStorage pLocalStorage;

        // Does nothing when storage is missing.
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage != null ) {
            pLocalStorage.setLastFavTypeUsed( pValue );
        }
    }

    public  void    setLastSearchTypeUsed( int pValue ) {

        CTrailcorderFIX.C_class_TNativeLocalStorage pLocalStorage;

        // Does nothing when storage is missing.
        pLocalStorage = CWhereBusApp.reloadNativeLocalStorage( true );
        if ( pLocalStorage != null ) {
            pLocalStorage.setLastSearchTypeUsed( pValue );
        }
    }

    public void fillNativeRoute( CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes pSrcRoute, CTrailcorderFIX.C_class_AltRoute pNativeRoute ) {

        // Maps the search-result fields onto the route, including the nearby-stop data, which the
        // browser-response toNativeRoute overload does not set. Fields absent from the source stay
        // as they were on pNativeRoute.
        pNativeRoute.setCompanyID( pSrcRoute.getCompanyID() );
        pNativeRoute.setCompanyName( pSrcRoute.getCompanyName() );
        pNativeRoute.setFirstStopCity( pSrcRoute.getFirstStationDescription() );
        pNativeRoute.setFirstStopGTFSID( pSrcRoute.getFirstStationGTFSID() );
        pNativeRoute.setFirstStopName( pSrcRoute.getFirstStationName() );
        pNativeRoute.setGTFSDirection( pSrcRoute.getGTFSDirection() );
        pNativeRoute.setLastStopCity( pSrcRoute.getEndStationDescription() );
        pNativeRoute.setLastStopGTFSID( pSrcRoute.getEndStationGTFSID() );
        pNativeRoute.setLastStopName( pSrcRoute.getEndStationName() );
        pNativeRoute.setRouteID( pSrcRoute.getRouteID() );
        pNativeRoute.setRouteName( pSrcRoute.getRouteName() );
        pNativeRoute.setRouteGTFSID( pSrcRoute.getGTFSID() );
        pNativeRoute.setNearByDistance( pSrcRoute.getNearByDistance() );
        pNativeRoute.setNearByStopCity( pSrcRoute.getNearByStationDescription() );
        pNativeRoute.setNearByStopGTFSID( pSrcRoute.getNearByStationGTFSID() );
        pNativeRoute.setNearByStopName( pSrcRoute.getNearByStationName() );
    }

    public CAltRoute    toAltRoute( CTrailcorderFIX.Cmessage_SearchRoutesForBrowserResponse.Cgroup_Routes pSrcRoute ) {
        // Conversion is done entirely by the CAltRoute constructor.
        return new CAltRoute(pSrcRoute);
    }

    public void updateLatestGPSLocation( CLLocation pLocation ) {

        // Runs under the GPS lock, updating the in-memory history, then the stored GPS slot, then
        // the nearby-bus check. Exceptions are printed and swallowed, and the lock is released in
        // finally.
        try {

            m_pGPSLocationLock.lock();

            if ( m_pLastGPSLocations == null ) {
                m_pLastGPSLocations = new ArrayList<CLLocation>();
            }

            // Only fixes newer than the last one are appended. The list then drops its oldest
            // items while newest minus oldest is at least 300000 ms. Example: times 0, 100, 200
            // and 310 s drop the 0 s fix, leaving a 210 s span.
            if ( ( m_pLastGPSLocations.size() == 0 ) || ( m_pLastGPSLocations.get( m_pLastGPSLocations.size() - 1 ).getTime() < pLocation.getTime() ) ) {
                m_pLastGPSLocations.add( pLocation ); // add last position
                // Keep only the last 5 minutes of positions
                while ( m_pLastGPSLocations.get( m_pLastGPSLocations.size() - 1 ).getTime() - m_pLastGPSLocations.get( 0 ).getTime() >= ( 1000 * 60 * 5 ) ) {
                    m_pLastGPSLocations.remove( 0 );
                }
            }

            // The stored slot is updated even when the history ignored an out-of-order fix.
            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_RecentGPSLocations pLocationEntry = findLatestGPSLocation();
            if ( ( pLocationEntry.getLatitude() != null ) && ( pLocationEntry.getLongitude() != null ) ) {
                // Moving more than 100 away from the stored coordinates clears the address, city,
                // description and name, because they described the old spot. The coordinates are
                // replaced below.
                if ( pLocation.distanceTo( new CLLocation( pLocationEntry.getLatitude(), pLocationEntry.getLongitude() ) ) > 100 ) {
                    pLocationEntry.setAddress( null );
                    pLocationEntry.setCityName( null );
                    pLocationEntry.setDescription( null );
                    pLocationEntry.setName( null );
                }
            }

            pLocationEntry.setRealLatitude( pLocation.getLatitude() );
            pLocationEntry.setRealLongitude( pLocation.getLongitude() );
            pLocationEntry.setLatitude( pLocation.getLatitude() );
            pLocationEntry.setLongitude( pLocation.getLongitude() );
            if ( pLocation.hasAccuracy() ) {
                pLocationEntry.setAccuracy( (double) pLocation.getAccuracy() );
            }

            // The slot takes the fix's own time rather than the current clock, so
            // getLatestSelectedLocation compares fix time against manual-edit time.
            pLocationEntry.setLastUpdateTime( new Timestamp( pLocation.getTime() ) );
            pLocationEntry.setFreeEntry( false );

            // Bus detection runs for each fix, while the GPS lock is still held.
            checkNearByBuses();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m_pGPSLocationLock.unlock();
        }

    }

    private boolean shouldRefreshBusesLocations( CLLocation pLocation ) {

        // Both conditions must hold: more time than the current interval since the reference fix,
        // and more than 30 away from it. Example: with a 13000 ms interval, a fix 14 s later but
        // only 20 away does not refresh.
        if ( pLocation.getTime() > m_pLastGPSLocationForNearByRefresh.getTime() + busLocationsRefreshInterval(false) &&
             pLocation.distanceTo( m_pLastGPSLocationForNearByRefresh ) > 30 ) {
            return true;
        }

        return false;
    }

    public void resetOTBDetectInterval() {
        // Setting -1 makes the next interval query reread autoOTBDetectInt2 from local storage.
        m_OTBDetectInterval = -1;
    }

    public void setSlowBusLocationsRefreshInterval() {

        // Reads the detect interval on first use. When it is positive, the request gap jumps
        // straight to it instead of growing 1000 ms at a time.
        if ( m_OTBDetectInterval < 0 ) {
            m_OTBDetectInterval = CWhereBusApp.localStorageGetItem( "autoOTBDetectInt2", 0L );
        }

        if ( m_OTBDetectInterval > 0 ) {
            m_BusLocationsRefreshInterval = m_OTBDetectInterval;
        }
    }

    private long busLocationsRefreshInterval( boolean pFromDetectTimeoutHandler ) {

        // Lazily reads the detect interval from local storage. The default of 0 selects the
        // fallback below.
        if ( m_OTBDetectInterval < 0 ) {
            m_OTBDetectInterval = CWhereBusApp.localStorageGetItem("autoOTBDetectInt2", 0L);
        }

        if ( m_OTBDetectInterval > 0 ) {

            // Only calls made after a request was sent grow the interval. Example: a detect
            // interval of 20000 takes it 13000, 14000 and so on up to 20000. With 20500, the step
            // from 20000 goes to 21000, because 20000 is still below it.
            if ( pFromDetectTimeoutHandler &&
                 m_BusLocationsRefreshInterval < m_OTBDetectInterval ) {
                m_BusLocationsRefreshInterval += 1000;
            }

            return m_BusLocationsRefreshInterval;
        } else {
            // With no detect interval configured, the gap is 1000*60*60*24*3 = 259200000 ms, which
            // is three days.
            return 1000 * 60 * 60 * 24 * 3;
        }
    }

    private void checkNearByBuses() {

        try {

            ArrayList<CLLocation>            arLocations;

            // Needs at least ten fixes in the five-minute history before any request is
            // considered.
            if ( ( arLocations = getLastGPSLocations() ) != null && arLocations.size() >= 10 ) {

                CLLocation pLastKnown;

                pLastKnown = arLocations.get( arLocations.size() - 1 );

                // The first qualifying call only records the reference fix. The time test then
                // compares the fix with itself and fails, so no request goes out until later fixes
                // pass it.
                if ( m_pLastGPSLocationForNearByRefresh == null ) {
                    m_pLastGPSLocationForNearByRefresh = pLastKnown;
                }

                if ( shouldRefreshBusesLocations( pLastKnown ) ) {

                    // The reference moves to this fix before sending, so the next request needs a
                    // fresh interval and distance from here.
                    m_pLastGPSLocationForNearByRefresh = pLastKnown;

                    // Called for its side effect: it grows the interval toward the detect interval
                    // after each request sent.
                    busLocationsRefreshInterval(true);

                    CServerFEDelegate             pServerDelegate;
                    CTrailcorderFIX.Cmessage_GetBusesAtLocationRequest  pMsg;

                    pMsg = new CTrailcorderFIX.Cmessage_GetBusesAtLocationRequest();

                    pMsg.setLatitude( pLastKnown.getLatitude() );
                    pMsg.setLongitude( pLastKnown.getLongitude() );
                    pMsg.setMaxDistance( 100 );

                    // Add additional locations, but only based on last 3 minutes with minimum interval of 20 m
                    CLLocation pPrev = pLastKnown;
                    // Pairs are written as "lat,lon|" with Locale.US so the decimal separator is a
                    // dot. The newest fix comes first.
                    String szCoordsStr = String.format( Locale.US, "%f,%f|", pLastKnown.getLatitude(), pLastKnown.getLongitude() );
                    // Walks from newest to oldest and stops at fixes older than three minutes
                    // before the newest. Only fixes at least 20 from the last added point are
                    // added. The newest fix itself is skipped, because its distance to pPrev is 0.
                    // Example: fixes 15 and 40 from the newest, with the 40 one older, give the
                    // newest plus the 40 one.
                    for ( int iLoop = arLocations.size(); iLoop > 0; iLoop-- ) {
                        CLLocation pPrevLoc = arLocations.get( iLoop - 1 );
                        if ( pPrevLoc.getTime() < ( pLastKnown.getTime() - ( 1000 * 60 * 3 ) ) ) {
                            break;
                        }
                        if ( pPrevLoc.distanceTo( pPrev ) < 20 ) {
                            continue;
                        }
                        szCoordsStr += String.format( Locale.US, "%f,%f|", pPrevLoc.getLatitude(), pPrevLoc.getLongitude() );
                        pPrev = pPrevLoc;
                    }

                    pMsg.setCoordsString( szCoordsStr );

                    // The answer arrives through this delegate. The candidate window is updated
                    // only from a successful response of the expected type.
                    pServerDelegate = new CServerFEDelegate() {
                        @Override
                        public void onServerResponse(CServerFE pServer, CDictionary pDictInfo, CTrailcorderFIX.Cmessage_Base pMsg)
                                throws JSONException {

                            // Only responses whose header message type equals 0x04ea are cast and
                            // handled. Any other type is ignored.
                            if (pMsg.header().getMsgType() == 0x04ea) {

                                CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse pResp;
                                pResp = (CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse) pMsg;

                                CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pLastKnownBus;
                                pLastKnownBus = findCurrentVehicle( pResp );
                                if ( pLastKnownBus != null ) {
                                    setVehicleRefCandidate( pLastKnownBus );
                                } else {
                                    // No matching bus is still recorded as a null candidate, which
                                    // breaks any agreement in the window.
                                    setVehicleRefCandidate( null );
                                }
                            }
                        }

                        // Failures change nothing. A later request is sent only once the time and
                        // distance tests pass again from the fix just used.
                        @Override
                        public void onServerRequestFailed(CServerFE pServer, CDictionary pDictInfo) {

                        }
                    };

                    RemoteData.submitFIXRequest( pServerDelegate, pMsg );
                }
            }
        } catch ( Exception ignore ) { }
    }

    private CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses findCurrentVehicle( CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse pResp ) {

        // Tracks vehicle refs already scored in this response, so a bus listed twice is scored
        // once.
        CDictionary     pVehicleRef         = new CDictionary();
        // The large start value lets the first scored bus always become the best fit.
        float           fMinimalDistance    = 1000000000;
        String          szVehicleRef        = null;

        CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses    pCurrentBusInfo;

        // The bus already confirmed by two agreeing candidates, or null. It gets a wider
        // acceptance radius below.
        pCurrentBusInfo = getCurrentBusInfo();

        ArrayList<CLLocation>            arLocations;

        // Requires the same ten-fix minimum as checkNearByBuses, because the history may have
        // changed since the request was sent.
        if ( ( arLocations = getLastGPSLocations() ) != null && arLocations.size() >= 10 ) {

            try {
                CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBestFit;
                                                    pBestFit = null;

                CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses[]  arBuses;
                arBuses = pResp.getBuses();
                if ( arBuses != null ) {
                    for (int iLoop = 0; iLoop < arBuses.length; iLoop++) {
                        CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses    pBusInfo;

                        // Skips buses already scored in this response and those missing a ref, a
                        // timestamp or coordinates.
                        pBusInfo = arBuses[iLoop];

                        // Skip already handled vehicles and incomplete entries
                        if (
                                ( pBusInfo.getVehicleRef() != null && pVehicleRef.optBoolean( pBusInfo.getVehicleRef(), false )) ||
                                        ( pBusInfo.getVehicleRef() == null ) ||
                                        ( pBusInfo.getLastBusTimestamp() == null ) ||
                                        ( pBusInfo.getLatitude() == null ) ||
                                        ( pBusInfo.getLongitude() == null ) ) {
                            continue;
                        }

                        pVehicleRef.put( pBusInfo.getVehicleRef(), true );

                        long iTimestamp;
                        iTimestamp = pBusInfo.getLastBusTimestamp().getTime();

                        // Loop backwards on our locations, find something thats close to the timestamp
                        for (int iInnerLoop = arLocations.size(); iInnerLoop > 0; iInnerLoop--) {
                            // Finds the newest own fix that is not later than the bus report.
                            // Example: fixes at 100 s and 110 s with a bus timestamp of 105 s pick
                            // the 100 s fix. A bus reported before the oldest fix finds no fix and
                            // is not scored.
                            CLLocation pMyLocation = arLocations.get( iInnerLoop - 1 );
                            if (iTimestamp >= pMyLocation.getTime()) {
                                // Possible candidate
                                CLLocation pBusLocation;
                                float fDistance;

                                pBusLocation = new CLLocation( pBusInfo.getLatitude(), pBusInfo.getLongitude() );
                                fDistance = pMyLocation.distanceTo( pBusLocation );
                                // The debug log also shows the distance to the next newer fix,
                                // when there is one, to help compare neighbouring fixes.
                                if (CWhereBusApp.DebugMode()) {
                                    String szLogMsg;

                                    szLogMsg = String.format(Locale.US, "route name = %s , vehicleRef = %s, dist = %f, time diff = %d", pBusInfo.getRouteName(), pBusInfo.getVehicleRef(), fDistance, pBusInfo.getLastBusTimestamp().getTime() - pMyLocation.getTime());
                                    if (iInnerLoop < arLocations.size() - 1) {
                                        CLLocation pNextLoc = arLocations.get(iInnerLoop);
                                        float fDist = pNextLoc.distanceTo(pBusLocation);

                                        szLogMsg += String.format(Locale.US, " nextDist = %f, nextTimeDiff = %d", fDist, pBusInfo.getLastBusTimestamp().getTime() - pNextLoc.getTime());
                                    }
                                    Log.d("StorageManager", szLogMsg);
                                }
                                // Check if this is current bus
                                if ( pCurrentBusInfo != null && fDistance < 150 && pCurrentBusInfo.getVehicleRef().equals( pBusInfo.getVehicleRef() ) ) {
                                    // Take this anyway
                                    return pBusInfo;
                                }

                                // Just above, the confirmed bus is returned at once when it lies
                                // within 150, even if another bus is closer. Otherwise, the
                                // closest bus so far is kept.
                                if (fDistance < fMinimalDistance) {
                                    fMinimalDistance = fDistance;
                                    szVehicleRef = pBusInfo.getVehicleRef();
                                    pBestFit = pBusInfo;
                                }
                                // Only the first qualifying fix is used for each bus, and older
                                // fixes are not tried.
                                break;
                            }
                        }
                    }
                }

                // Accept bus only if it is under 50 m
                if ( pBestFit == null || szVehicleRef == null || fMinimalDistance >= 50 ) {
                    // The best fit must be under 50 away. Example: best distances of 48 and 60
                    // select the 48 bus, while a single bus at 55 gives null.
                    if (CWhereBusApp.DebugMode()) {
                        String szLogMsg;

                        szLogMsg = "no bus selected 1";
                        Log.d( "StorageManager", szLogMsg );
                    }
                    return null;
                }

                if (CWhereBusApp.DebugMode()) {
                    String szLogMsg;

                    if ( pCurrentBusInfo != null && !pCurrentBusInfo.getVehicleRef().equals( pBestFit.getVehicleRef() ) ) { // check if new vehicle
                        szLogMsg = String.format(Locale.US, "new bus selected - route name = %s vehicle = %s", pBestFit.getRouteName(), szVehicleRef);
                        Log.d("StorageManager", szLogMsg);
                    }
                }
                // The chosen bus becomes one candidate vote in setVehicleRefCandidate. It is not
                // confirmed here.
                return pBestFit;
            } catch ( Exception ignore ) {
                ignore.printStackTrace();
                if (CWhereBusApp.DebugMode()) {
                    String szLogMsg;

                    szLogMsg = "no bus selected 2";
                    Log.d( "StorageManager", szLogMsg );
                }
            }

        }

        return null;
    }

    private void setVehicleRefCandidate( CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses pBusInfo ) {

        // Filters repeats of the last accepted vehicle. A report that is not newer than the last
        // one, or that moved less than 100 from it, is dropped without voting.
        if ( m_pLastVehicleRefBusInfo != null && pBusInfo != null && pBusInfo.getLastBusTimestamp() != null && pBusInfo.getVehicleRef() != null && pBusInfo.getVehicleRef().equals( m_pLastVehicleRefBusInfo.getVehicleRef() ) ) {

            // Ignore if LastBusTimestamp less or equal than last known LastBusTimestamp
            if ( pBusInfo.getLastBusTimestamp().getTime() <= m_pLastVehicleRefBusInfo.getLastBusTimestamp().getTime() ) {
                return;
            }

            if ( new CLLocation( pBusInfo.getLatitude(), pBusInfo.getLongitude() ).distanceTo( new CLLocation( m_pLastVehicleRefBusInfo.getLatitude(), m_pLastVehicleRefBusInfo.getLongitude() ) ) < 100 ) {
                return;
            }
        }

        // The window starts empty after construction or clearCurrentBus.
        if ( m_pVehicleRefCandidates == null ) {
            m_pVehicleRefCandidates = new ArrayList<String>();
        }

        if ( pBusInfo != null ) {
            m_pVehicleRefCandidates.add( pBusInfo.getVehicleRef() );
        } else {
            m_pVehicleRefCandidates.add( null );
        }

        // On the third entry, the last two are copied out and the oldest removed, keeping two
        // entries. Example: [A, B] plus C gives previous B, current C and window [B, C]. The first
        // two votes set neither field.
        if ( m_pVehicleRefCandidates.size() > 2 ) {
            m_pPrevVehicleRefCandidate  = m_pVehicleRefCandidates.get( m_pVehicleRefCandidates.size() - 2 );
            m_pVehicleRefCandidate      = m_pVehicleRefCandidates.get( m_pVehicleRefCandidates.size() - 1 );

            m_pVehicleRefCandidates.remove( 0 );
        }

        // The last accepted bus is replaced even by null, so a null vote also clears it.
        m_pLastVehicleRefBusInfo = pBusInfo;
    }

    public CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses getCurrentBusInfo() {
        // Confirms a bus only when the last two votes name the same vehicle and that vehicle is
        // the last accepted one. Example: votes B, B with last bus B return B, while B, C or B,
        // null return null.
        if ( ( m_pPrevVehicleRefCandidate != null ) && ( m_pVehicleRefCandidates != null ) && ( m_pLastVehicleRefBusInfo != null ) ) {
            if ( m_pPrevVehicleRefCandidate.equals(m_pVehicleRefCandidate) && ( m_pVehicleRefCandidate.equals( m_pLastVehicleRefBusInfo.getVehicleRef() ) ) ) {
                return m_pLastVehicleRefBusInfo;
            }
        }
        return null;
    }

    public void clearCurrentBus() {
        // Resets the window and the request gap to 13000 ms. Voting then starts over from an empty
        // window.
        m_pLastVehicleRefBusInfo    = null;
        m_pPrevVehicleRefCandidate  = null;
        m_pVehicleRefCandidates     = null;
        m_BusLocationsRefreshInterval = 1000 * 13;
    }

    public ArrayList<CLLocation> getLastGPSLocations() {
        // Returns the live history list, or null before the first fix. Callers see later appends
        // and trims.
        return m_pLastGPSLocations;
    }

    public void invalidateLastGPSLocation() {

        try {

            m_pGPSLocationLock.lock();

            // Marking the slot free makes getLatestGPSLocation return null, and makes
            // getLatestSelectedLocation fall back to the manual slot.
            findLatestGPSLocation().setFreeEntry( true );
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            m_pGPSLocationLock.unlock();
        }
    }

    public CTrailcorderFIX.C_class_NativeTripPlanParams addRecentTripPlanParamsEntry(CTripPlanParams pTripPlanElement) {

        CTrailcorderFIX.C_class_NativeTripPlanParams    pTripEntry;

        // Copies the element into a recent slot but restores the slot's own ID and leaves the slot
        // free, so getLatestTripPlanParams still skips it. Lookups by ID can still find it.
        pTripEntry = addRecentTripPlanParamsEntry();
        if ( pTripEntry != null ) {

            Long lID;

            lID = pTripEntry.getID();
            pTripEntry.copyFrom( pTripPlanElement );
            pTripEntry.setID( lID );
            pTripEntry.setIsFavorite( false );
            pTripEntry.setFreeEntry( true );
        }

        return pTripEntry;
    }


    public int getRestartCount() {

        // Initializes a missing count to 0 and stores it. With no storage at all, 10 is returned.
        CTrailcorderFIX.C_class_TNativeLocalStorage m_LocalStorage = getLocalStorage();
        if ( m_LocalStorage != null ) {
            if ( m_LocalStorage.getRestartCount() == null ) {
                m_LocalStorage.setRestartCount( 0 );
            }
            return m_LocalStorage.getRestartCount();
        }
        return 10;
    }

    public void setRestartCount( int pCount ) {

        // Does nothing when storage is missing.
        CTrailcorderFIX.C_class_TNativeLocalStorage m_LocalStorage = getLocalStorage();
        if ( m_LocalStorage != null ) {
            m_LocalStorage.setRestartCount( pCount );
        }
    }

    public void setRouteIsAlpha( Boolean pIsAlpha ) {
        // Does nothing when storage is missing.
        CTrailcorderFIX.C_class_TNativeLocalStorage m_LocalStorage = getLocalStorage();
        if ( m_LocalStorage != null ) {
            m_LocalStorage.setRouteNameIsAlpha( pIsAlpha );
        }
    }

    public boolean getRouteIsAlpha() {

        CTrailcorderFIX.C_class_TNativeLocalStorage m_LocalStorage = getLocalStorage();
        // A missing storage or value reads as false.
        if ( m_LocalStorage != null && m_LocalStorage.getRouteNameIsAlpha() != null ) {
            return m_LocalStorage.getRouteNameIsAlpha();
        }
        return false;
    }

    public boolean addFavRouteToStop( CStopRoute pFavRoute ) {

        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops   pEntry;

        try {

            // Finds the stop's favorite entry or creates one, marked in use, stamped, and given
            // the stop ID and name.
            pEntry = findFavoriteStopEntry( pFavRoute.getNearByStationGTFSID() );
            if ( pEntry == null ) {
                pEntry = addFavoriteStopEntry();
                pEntry.setFreeEntry( false );
                pEntry.setLastUpdateTime( new Timestamp() );
                pEntry.setGTFSStopID( pFavRoute.getNearByStationGTFSID() );
                pEntry.setStationName( pFavRoute.getNearByStationName() );
            }

            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes[] pRoutesArray;
            pRoutesArray = pEntry.getRoutes();

            ArrayList<CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes> pBuilderArray;
            pBuilderArray = new ArrayList<CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes>();

            // A route already listed at this stop makes the call return false without changes. A
            // stop entry created just above stays in use.
            if ( pRoutesArray != null ) {
                for (int iLoop = 0; iLoop < pRoutesArray.length; iLoop++) {
                    if ( ( pRoutesArray[iLoop].getRouteGTFSID() != null ) && ( pRoutesArray[iLoop].getRouteGTFSID().equals( pFavRoute.getGTFSID() ) ) ) {
                        return false;
                    }
                    pBuilderArray.add( pRoutesArray[iLoop] );
                }
            }

            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes pRouteEntry;

            pRouteEntry = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes();
            pRouteEntry.setCompanyID( pFavRoute.getCompanyID() );
            pRouteEntry.setEndStationGTFSID( pFavRoute.getEndStationGTFSID() );
            pRouteEntry.setRouteGTFSID( pFavRoute.getGTFSID() );
            pRouteEntry.setRouteID( pFavRoute.getRouteID() );
            pRouteEntry.setRouteName( pFavRoute.getRouteName() );
            pBuilderArray.add( pRouteEntry );

            // The route list is rebuilt as a new array one element longer, with old routes first
            // and the new route last.
            pRoutesArray = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes[ pBuilderArray.size() ];
            pBuilderArray.toArray( pRoutesArray );

            pEntry.setRoutes( pRoutesArray );
            return true;

        } catch (Exception e) {
            // Any exception, such as the NullPointerException that follows when
            // addFavoriteStopEntry returns null, yields false.
            return false;
        }
    }

    public boolean removeFavRouteFromStop( CStopRoute pFavRoute ) {

        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops   pEntry;

        try {

            // Returns false when the stop has no live favorite entry.
            pEntry = findFavoriteStopEntry( pFavRoute.getNearByStationGTFSID() );
            if ( pEntry == null ) {
                return false;
            }

            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes[] pRoutesArray;
            pRoutesArray = pEntry.getRoutes();

            ArrayList<CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes> pBuilderArray;
            pBuilderArray = new ArrayList<CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes>();

            boolean bFoundRoute;
            bFoundRoute = false;
            // Every route with a matching ID is dropped, not only the first. All others keep their
            // order.
            if ( pRoutesArray != null ) {
                for (int iLoop = 0; iLoop < pRoutesArray.length; iLoop++) {
                    if ( ( pRoutesArray[iLoop].getRouteGTFSID() != null ) && ( pRoutesArray[iLoop].getRouteGTFSID().equals( pFavRoute.getGTFSID() ) ) ) {
                        bFoundRoute = true;
                    } else {
                        pBuilderArray.add( pRoutesArray[iLoop] );
                    }
                }
            }

            // The stop stays a favorite even when its list becomes empty, unless it is flagged
            // must-have-routes, in which case the next getFavStopsEntries read frees it.
            if ( bFoundRoute ) {
                pRoutesArray = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteStops.Cgroup_Routes[pBuilderArray.size()];
                pBuilderArray.toArray(pRoutesArray);

                pEntry.setRoutes( pRoutesArray );
            } else {
                return false;
            }

            return true;

        } catch (Exception e) {
            return false;
        }
    }

    public boolean addFavStopToRoute( CStopRoute pFavRoute ) {

        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes   pEntry;

        try {

            // Finds the route's favorite entry or creates one, filled from pFavRoute and marked in
            // use.
            pEntry = findFavoriteRouteEntry( pFavRoute.getGTFSID() );
            if ( pEntry == null ) {
                pEntry = addFavoriteRouteEntry();
                pEntry.setFreeEntry( false );
                pEntry.setLastUpdateTime( new Timestamp() );
                pEntry.setRouteGTFSID( pFavRoute.getGTFSID() );
                pEntry.setCompanyID( pFavRoute.getCompanyID() );
                pEntry.setEndStationGTFSID( pFavRoute.getEndStationGTFSID() );
                pEntry.setFirstStopCity( pFavRoute.getFirstStationDescription() );
                pEntry.setLastStopCity( pFavRoute.getEndStationDescription() );
                pEntry.setFirstStopName( pFavRoute.getFirstStationName() );
                pEntry.setLastStopName( pFavRoute.getEndStationName() );
                pEntry.setRouteID( pFavRoute.getRouteID() );
                pEntry.setRouteName( pFavRoute.getRouteName() );
            }

            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops[] pStopsArray;
            pStopsArray = pEntry.getStops();

            ArrayList<CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops> pBuilderArray;
            pBuilderArray = new ArrayList<CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops>();

            if ( pStopsArray != null ) {
                for (int iLoop = 0; iLoop < pStopsArray.length; iLoop++) {
                    // A stop already saved for this route returns false without changes.
                    if ( ( pStopsArray[iLoop].getGTFSStopID() != null ) && ( pStopsArray[iLoop].getGTFSStopID().equals( pFavRoute.getNearByStationGTFSID() ) ) ) {
                        return false;
                    }
                    pBuilderArray.add( pStopsArray[iLoop] );
                }
            }

            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops pStopEntry;

            pStopEntry = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops();
            pStopEntry.setGTFSStopID( pFavRoute.getNearByStationGTFSID() );
            pStopEntry.setGTFSSeq( pFavRoute.getNearByGTFSSeq() );
            pBuilderArray.add( pStopEntry );

            // The stop list is rebuilt one element longer, with the new stop and its sequence
            // number appended last.
            pStopsArray = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops[ pBuilderArray.size() ];
            pBuilderArray.toArray( pStopsArray );

            pEntry.setStops( pStopsArray );
            return true;

        } catch (Exception e) {
            // Any exception, such as a null slot from addFavoriteRouteEntry, yields false.
            return false;
        }
    }

    public boolean removeFavStopFromRoute( CStopRoute pFavRoute ) {

        CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes   pEntry;

        try {

            // Returns false when the route is not a live favorite.
            pEntry = findFavoriteRouteEntry( pFavRoute.getGTFSID() );
            if ( pEntry == null ) {
                return false;
            }

            CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops[] pStopsArray;
            pStopsArray = pEntry.getStops();

            ArrayList<CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops> pBuilderArray;
            pBuilderArray = new ArrayList<CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops>();

            boolean bFoundStop;
            bFoundStop = false;
            if ( pStopsArray != null ) {
                for (int iLoop = 0; iLoop < pStopsArray.length; iLoop++) {
                    // Every saved stop with the matching ID is removed.
                    if ( ( pStopsArray[iLoop].getGTFSStopID() != null ) && ( pStopsArray[iLoop].getGTFSStopID().equals( pFavRoute.getNearByStationGTFSID() ) ) ) {
                        bFoundStop = true;
                    } else {
                        pBuilderArray.add( pStopsArray[iLoop] );
                    }
                }
            }

            if ( bFoundStop ) {
                // Removing the last stop frees the route unless always-show is set. In that case
                // the route keeps an empty stop array and still counts as favorite through the
                // flag.
                if (
                    ( pBuilderArray.size() == 0 ) &&
                     ( pEntry.getAlwaysShowNearbyStop() == null || !pEntry.getAlwaysShowNearbyStop() )
                   ) {
                    pEntry.setStops( null );
                    pEntry.setFreeEntry( true );
                } else {
                    pStopsArray = new CTrailcorderFIX.C_class_TNativeLocalStorage.Cgroup_FavoriteRoutes.Cgroup_Stops[pBuilderArray.size()];
                    pBuilderArray.toArray(pStopsArray);
                    pEntry.setStops(pStopsArray);
                }
            } else {
                return false;
            }

            return true;

        } catch (Exception e) {
            return false;
        }
    }

    public void confirmFavRouteDelete( Context pContext, final CStopRoute pRoute, final CFavRouteStopsSelectorDialog.IFavRouteEditListener pListener ) {

        // Shows a confirm dialog. Only the positive button removes the route, shows a toast and
        // notifies the listener, while cancel does nothing.
        AlertDialog.Builder pBuilder = new AlertDialog.Builder(pContext, R.style.AlertDialogCustom);
        pBuilder.setMessage(R.string.remove_route_from_favs_ques);
        pBuilder.setPositiveButton(R.string.confirm_btn_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // removeFavoriteRoute clears the ID and frees the slot, so the route stops
                        // being favorite in every mode of isFavoriteRoute.
                        EBStorageManager.this.removeFavoriteRoute( pRoute.getGTFSID() );
                        Toast.makeText(pContext, R.string.route_removed_from_favs, Toast.LENGTH_LONG ).show();
                        if ( pListener != null ) {
                            pListener.onFavRouteDeleted(pRoute.getGTFSID());
                        }
                    }
                });

        pBuilder.setNegativeButton(R.string.cancel_btn_label,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

        pBuilder.show();
    }

    public void onEditFavoriteRoute(final FragmentActivity pContext, final CStopRoute pRoute, final CFavRouteStopsSelectorDialog.IFavRouteEditListener pListener ) {

        // A route that is favorite but fails isValidFav goes straight to delete confirmation.
        // Otherwise the stop selector dialog opens.
        if ( pRoute.isFavorite() && !pRoute.isValidFav() ) {
            // The wrapper shows a toast for each event before forwarding it to the caller's
            // listener, which may be null.
            confirmFavRouteDelete( pContext, pRoute, new CFavRouteStopsSelectorDialog.IFavRouteEditListener() {

                    @Override
                    public void onFavRouteUpdated(String pRouteGTFSID) {
                        Toast.makeText(pContext, R.string.fav_route_updated, Toast.LENGTH_LONG).show();
                        if (pListener != null) {
                            pListener.onFavRouteUpdated( pRouteGTFSID );
                        }
                    }

                    @Override
                    public void onFavRouteDeleted(String pRouteGTFSID) {
                        Toast.makeText(pContext, R.string.route_removed_from_favs, Toast.LENGTH_LONG).show();
                        if (pListener != null) {
                            pListener.onFavRouteDeleted( pRouteGTFSID );
                        }
                    }

                    @Override
                    public void onFavRouteAdded(String pRouteGTFSID) {
                        Toast.makeText(pContext, R.string.route_added_to_favs, Toast.LENGTH_LONG).show();
                        if (pListener != null) {
                            pListener.onFavRouteAdded( pRouteGTFSID );
                        }
                    }
                }
            );
        } else {
            // The selector dialog edits the favorite stops of this route ID and reports updates,
            // deletions and additions through the wrapper below.
            CFavRouteStopsSelectorDialog dialog = new CFavRouteStopsSelectorDialog( pContext, pRoute.getGTFSID(), new CFavRouteStopsSelectorDialog.IFavRouteEditListener() {

                @Override
                public void onFavRouteUpdated(String pRouteGTFSID) {
                    Toast.makeText(pContext, R.string.fav_route_updated, Toast.LENGTH_LONG).show();
                    if (pListener != null) {
                        pListener.onFavRouteUpdated(pRouteGTFSID);
                    }
                }

                @Override
                public void onFavRouteDeleted(String pRouteGTFSID) {
                    Toast.makeText(pContext, R.string.route_removed_from_favs, Toast.LENGTH_LONG).show();
                    if (pListener != null) {
                        pListener.onFavRouteDeleted(pRouteGTFSID);
                    }
                }

                @Override
                public void onFavRouteAdded(String pRouteGTFSID) {
                    Toast.makeText(pContext, R.string.route_added_to_favs, Toast.LENGTH_LONG).show();
                    if (pListener != null) {
                        pListener.onFavRouteAdded(pRouteGTFSID);
                    }
                }
            } );
            // Shown through the activity's support fragment manager under the tag "favRouteEdit".
            dialog.show( pContext.getSupportFragmentManager(), "favRouteEdit");
        }
    }

}
