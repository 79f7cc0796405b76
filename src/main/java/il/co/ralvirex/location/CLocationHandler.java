/*
 * Keeps location updates running while callers hold a use count. Fixes arrive on the main looper
 * through the listener, are stored as the latest GPS or other fix under the object lock, and are
 * posted to CNotificationCenter. The network provider is added once any caller asks for it and
 * stays until releaseAll. getCurrentLocation can mix the stored fixes with the manager's
 * last-known fixes.
 */
package il.co.ralvirex.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import il.co.ralvirex.notificationCenter.CNotificationCenter;

import java.util.ArrayList;

/**
 * Wraps LocationManager's GPS and network providers. Updates run while at least one user holds
 * the handler (acquire/release); each fix is kept and announced as newHighAccuracyLocation (GPS)
 * or newLowAccuracyLocation (any other provider).
 */
public class CLocationHandler {
    private static final String TAG = "CLocationHandler";

    private final Context m_pContext;
    private final LocationManager m_pLocationManager;
    /**
     * The number of acquire calls not yet matched by release.
     */
    private int m_nUsers;
    /**
     * Whether the network provider is requested as well as GPS. It is only cleared by releaseAll.
     */
    private boolean m_bNetwork;
    /**
     * True while the listener is registered. It makes startUpdates and stopUpdates no-ops when
     * repeated.
     */
    private boolean m_bUpdating;
    /**
     * This is the minimum time between updates in milliseconds. The minimum distance is always
     * passed as 0.
     */
    private long m_UpdateIntervalMillis = 5000;
    /**
     * These hold the newest fix of any kind, the newest GPS fix, and the newest fix from any other
     * provider.
     */
    private CLLocation m_pLastLocation;
    private CLLocation m_pLastGPSLocation;
    private CLLocation m_pLastNetworkLocation;

    /**
     * Only fixes are handled; status and enable/disable callbacks are ignored.
     */
    private final LocationListener m_pListener = new LocationListener() {
        @Override public void onLocationChanged(Location location) { onNewLocation(location); }
        @Override public void onStatusChanged(String provider, int status, Bundle extras) { }
        @Override public void onProviderEnabled(String provider) { }
        @Override public void onProviderDisabled(String provider) { }
    };

    public CLocationHandler(Context pContext) {
        m_pContext = pContext.getApplicationContext() != null ? pContext.getApplicationContext() : pContext;
        m_pLocationManager = (LocationManager) m_pContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * When the first caller that wants the network provider arrives, updates are stopped so that
     * startUpdates registers both providers. Otherwise startUpdates does nothing if updates are
     * already running.
     */
    public synchronized void acquire(boolean bNetwork) {
        ++m_nUsers;
        if (bNetwork && !m_bNetwork) {
            m_bNetwork = true;
            stopUpdates();
        }
        startUpdates();
    }

    /**
     * The guard keeps the count from going below zero on extra release calls. Reaching zero stops
     * updates and drops the network request.
     */
    public synchronized void release() {
        if (m_nUsers > 0 && --m_nUsers == 0)
            releaseAll();
    }

    public synchronized void releaseAll() {
        m_nUsers = 0;
        m_bNetwork = false;
        stopUpdates();
    }

    /**
     * Non-positive or unchanged intervals are ignored. When updates are running, they are
     * re-registered so the new interval takes effect.
     */
    public synchronized void setUpdateInterval(long millis) {
        if (millis <= 0 || millis == m_UpdateIntervalMillis)
            return;
        m_UpdateIntervalMillis = millis;
        if (m_bUpdating) {
            stopUpdates();
            startUpdates();
        }
    }

    /**
     * Updates start only when there is a manager and at least one location permission. GPS is
     * requested whenever the device has it; network only when m_bNetwork is set. Callbacks go to
     * the main looper.
     */
    private void startUpdates() {
        if (m_bUpdating || m_pLocationManager == null || !locationServicesAllowed())
            return;
        try {
            if (m_pLocationManager.getProvider(LocationManager.GPS_PROVIDER) != null)
                m_pLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, m_UpdateIntervalMillis, 0f, m_pListener, Looper.getMainLooper());
            if (m_bNetwork && m_pLocationManager.getProvider(LocationManager.NETWORK_PROVIDER) != null)
                m_pLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, m_UpdateIntervalMillis, 0f, m_pListener, Looper.getMainLooper());
            // The flag is set even when neither provider exists on the device.
            m_bUpdating = true;
        } catch (SecurityException | IllegalArgumentException e) {
            Log.w(TAG, "location updates not started", e);
            return;
        }
        // Once registered, a cached fix is announced right away, but only if nothing was received
        // before. This gives observers a position before the first update.
        CLLocation pKnown = getCurrentLocation(true, false);
        if (pKnown != null && m_pLastLocation == null) {
            m_pLastLocation = pKnown;
            announce(pKnown);
        }
    }

    private void stopUpdates() {
        if (!m_bUpdating)
            return;
        // The flag is cleared before removal, so a failing removeUpdates, which is only logged,
        // still leaves the handler able to start again.
        m_bUpdating = false;
        try {
            m_pLocationManager.removeUpdates(m_pListener);
        } catch (Exception e) {
            Log.w(TAG, "removeUpdates failed", e);
        }
    }

    /**
     * Any provider other than GPS, including passive, is stored as the network fix. The
     * notification is posted outside the lock.
     */
    private void onNewLocation(Location location) {
        if (location == null)
            return;
        CLLocation pLocation = new CLLocation(location);
        synchronized (this) {
            if (LocationManager.GPS_PROVIDER.equals(location.getProvider()))
                m_pLastGPSLocation = pLocation;
            else
                m_pLastNetworkLocation = pLocation;
            m_pLastLocation = pLocation;
        }
        announce(pLocation);
    }

    /**
     * Coalescing replaces a location notification that an observer has not yet consumed. The code
     * follows the fix's provider: GPS is high accuracy, everything else is low accuracy.
     */
    private static void announce(CLLocation pLocation) {
        CNotificationCenter.enqueueNotification(LocationManager.GPS_PROVIDER.equals(pLocation.getProvider())
                ? CNotificationCenter.NotificationMessageCode.newHighAccuracyLocation
                : CNotificationCenter.NotificationMessageCode.newLowAccuracyLocation, pLocation, true);
    }

    /**
     * Returns null when there is no manager, no permission, or the provider is unknown.
     */
    private Location lastKnown(String provider) {
        try {
            return m_pLocationManager == null ? null : m_pLocationManager.getLastKnownLocation(provider);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Compares fix times; on a tie, or when b is older, a is kept.
     */
    private static Location newer(Location a, Location b) {
        if (a == null) return b;
        if (b == null) return a;
        return b.getTime() > a.getTime() ? b : a;
    }

    /**
     * The freshest fix known: with bUseGPSStatus a GPS fix wins over any other; otherwise the
     * newest of the received and last-known fixes. With bAllowCached false only fixes received
     * while updates run count.
     */
    public CLLocation getCurrentLocation(boolean bAllowCached, boolean bUseGPSStatus) {
        // The stored fixes are copied under the lock, and the manager is queried outside it.
        Location pGPS, pOther;
        synchronized (this) {
            pGPS = m_pLastGPSLocation;
            pOther = m_pLastNetworkLocation;
        }
        if (bAllowCached) {
            if (pGPS == null)
                pGPS = lastKnown(LocationManager.GPS_PROVIDER);
            // With caching, the other fix is the newest of the received network fix and the
            // last-known network and passive fixes. The received GPS fix is only replaced by the
            // last-known one when none was received.
            pOther = newer(pOther, newer(lastKnown(LocationManager.NETWORK_PROVIDER), lastKnown(LocationManager.PASSIVE_PROVIDER)));
        }
        // Example: GPS at time 100 and network at time 200. With bUseGPSStatus the GPS fix is
        // returned; without it, the network fix is returned because it is newer.
        Location pBest = bUseGPSStatus && pGPS != null ? pGPS : newer(pGPS, pOther);
        if (pBest == null)
            return null;
        // Stored fixes are already CLLocation and are returned as they are. Last-known fixes are
        // wrapped.
        return pBest instanceof CLLocation ? (CLLocation) pBest : new CLLocation(pBest);
    }

    public synchronized CLLocation getLastLocation() {
        return m_pLastLocation;
    }

    /**
     * A received network fix is preferred; otherwise the manager's last-known network fix is
     * wrapped, or null is returned.
     */
    public CLLocation getCurrentNetworkLocation() {
        synchronized (this) {
            if (m_pLastNetworkLocation != null)
                return m_pLastNetworkLocation;
        }
        Location pKnown = lastKnown(LocationManager.NETWORK_PROVIDER);
        return pKnown == null ? null : new CLLocation(pKnown);
    }

    public ArrayList<LocationProvider> getAllProviders() {
        ArrayList<LocationProvider> pProviders = new ArrayList<>();
        if (m_pLocationManager != null) {
            // Provider names for which getProvider returns null are skipped.
            for (String pName : m_pLocationManager.getAllProviders()) {
                LocationProvider pProvider = m_pLocationManager.getProvider(pName);
                if (pProvider != null)
                    pProviders.add(pProvider);
            }
        }
        return pProviders;
    }

    public boolean gpsProviderEnabled() {
        return providerEnabled(LocationManager.GPS_PROVIDER);
    }

    public boolean networkProviderEnabled() {
        return providerEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private boolean providerEnabled(String provider) {
        try {
            return m_pLocationManager != null && m_pLocationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    public boolean locationServicesAllowed() {
        // Either fine or coarse permission is enough to start updates.
        return m_pContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || m_pContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Metres along the trail from fromIndex to toIndex (clamped into the trail, swapped when
     * reversed). Summing stops as soon as maxDistance is reached, so the result is then at least
     * maxDistance.
     */
    public static float calcDistanceBetweenTrailIndexes(ArrayList<CLLocation> pTrail, int fromIndex, int toIndex, float maxDistance) {
        // A missing trail, or one with fewer than two points, gives 0.
        if (pTrail == null || pTrail.size() < 2)
            return 0f;
        // Example: fromIndex 7, toIndex 2 and 5 points give nFrom 2 and nTo 4.
        int nFrom = Math.max(0, Math.min(Math.min(fromIndex, toIndex), pTrail.size() - 1));
        int nTo = Math.max(0, Math.min(Math.max(fromIndex, toIndex), pTrail.size() - 1));
        float distance = 0f;
        // The limit is checked before each segment is added, so the result can exceed maxDistance
        // by at most one segment.
        for (int i = nFrom; i < nTo && distance < maxDistance; ++i)
            distance += pTrail.get(i).distanceTo(pTrail.get(i + 1));
        return distance;
    }
}
