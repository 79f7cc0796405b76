/*
 * Base activity that tracks where the user is, either from GPS or from a location the user set by
 * hand, and passes updates to subclasses through empty hook methods. onResume starts location
 * updates and subscribes to four LiveData streams on the shared EBLocationManager, then arms a
 * 10-second timer that retries or stops monitoring depending on activity state. onPause, onStop
 * and onDestroy unsubscribe and stop updates. The two flags decide which hooks fire: a manual
 * update switches the activity to manual mode, and GPS hooks fire only while GPS mode is on.
 */
package il.co.ralvirex.WhereBus.ui.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.widget.Toast;

import androidx.lifecycle.Observer;

import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.general.ConstAndGlobals;
import il.co.ralvirex.WhereBus.general.EBLocationManager;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.fix.Timestamp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CRalvirexTimersManager;

//------------
public class CEBBaseActivity extends CRalvirexActivity {
    //class members
    private boolean						m_bMonitoringLocationUpdates;
    /**
     * True once monitorLocationUpdates has enabled GPS; gates the GPS observers so their hooks
     * stay silent otherwise.
     */
    private boolean                     m_bUseGPSLocation;
    /**
     * Set to true by the first manual-location callback and left set; while true, starting
     * monitoring does not enable GPS mode.
     */
    private boolean                     m_bUseManualLocation;

    private EBStorageManager 			m_pStorageManager;
    private EBLocationManager 			m_pLocationManager;

    public boolean isUseManualLocation() {
        return m_bUseManualLocation;
    }

    public boolean hasValidGPSLocation()
    {
        // Reads the last stored GPS fix, so this can answer even when live updates are off.
        CEBLocation pLocation = getStorageManager().getLatestGPSLocation();
        if(pLocation != null && pLocation.getLastUpdateTime() != null)
        {
            Timestamp ts = new Timestamp();
            // valid if updated within the last two minutes
            if(pLocation.getLastUpdateTime().getTime() > (ts.getTime() - 120000L)){
                return true;
            }
        }
        return false;
    }

    public void setUseManualLocation(boolean bUseManualLocation) {
        m_bUseManualLocation = bUseManualLocation;
    }


    public void onVoiceSearchBtn(){
        Intent pIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        pIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_WEB_SEARCH);
        pIntent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH, true);
        pIntent.putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true);
        // The recognizer is asked for Hebrew (Israel) while language switching and detection stay
        // on.
        pIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "he-IL");

        pIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.search_for_place_or_stop));
        try {
            // The recognized text comes back through onActivityResult under
            // ConstAndGlobals.REQUEST_CODE_VOICE_INPUT.
            startActivityForResult(pIntent, ConstAndGlobals.REQUEST_CODE_VOICE_INPUT);
        } catch (ActivityNotFoundException e) {
            // Shown when no app on the device can handle speech recognition.
            Toast.makeText(this, "Voice search is not available on this device", Toast.LENGTH_SHORT).show();
        } catch (Exception ignored) {
        }
    }

    public boolean isUseGPSLocation() {
        return m_bUseGPSLocation;
    }

    /**
     * Returns null if onCreate has not yet set the location manager.
     */
    public CLLocation getRealCurrentLocation(){
        if(m_pLocationManager != null){
            return(m_pLocationManager.getCurrentLocation(false));
        }
        return null;
    }

    public void setUseGPSLocation(boolean bUseGPSLocation) {
        m_bUseGPSLocation = bUseGPSLocation;
    }

    /**
     * Called by the manual-location observer; empty here, subclasses may override this and the
     * hooks below.
     */
    public void onNewManualLocation(CEBLocation pLocation){
    }

    public void onNewGPSLocation(CLLocation pLocation){
    }

    public void onNewManualLocationName(CEBLocation pLocation){
    }

    public void onNewGPSLocationName(CEBLocation pLocation){
    }

    /**
     * Called when startLocationUpdates returns null, so no observers were registered.
     */
    protected void onNoLocationServicesActive(){

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        m_pStorageManager = EBStorageManager.getInstance(this);
        m_pLocationManager = EBLocationManager.getInstance();
    }

    /**
     * Idempotent toggle: a request matching the current state returns at once, so the 10-second
     * poll and the lifecycle callbacks can call it repeatedly without adding duplicate observers.
     */
    public void monitorLocationUpdates(boolean bMonitor){
        if(m_bMonitoringLocationUpdates && bMonitor){
            return;
        }
        if (!m_bMonitoringLocationUpdates && !bMonitor) {
            return;
        }

        if(bMonitor) {
            // A null result leaves the monitoring flag false, so the next poll tick tries again.
            if(m_pLocationManager.startLocationUpdates() != null) {
                m_bMonitoringLocationUpdates = true;
                if(!isUseManualLocation()){
                    setUseGPSLocation(true);
                }

                // Observers are bound to this activity's lifecycle as owner, which is also the key
                // used to remove them below.
                m_pLocationManager.getManualLocationNameLiveData().observe(this, new Observer<CEBLocation>() {
                    @Override
                    public void onChanged(CEBLocation pLocation) {
                        setUseManualLocation(true);
                        onNewManualLocationName(pLocation);
                    }
                });
                m_pLocationManager.getGPSLocationNameLiveData().observe(this, new Observer<CEBLocation>() {
                    @Override
                    public void onChanged(CEBLocation pLocation) {
                        if(isUseGPSLocation()) {
                            onNewGPSLocationName(pLocation);
                        }
                    }
                });
                m_pLocationManager.getManualLocationLiveData().observe(this, new Observer<CEBLocation>() {
                    @Override
                    public void onChanged(CEBLocation pLocation) {
                        setUseManualLocation(true);
                        onNewManualLocation(pLocation);
                    }
                });
                m_pLocationManager.getGPSLocationLiveData().observe(this, new Observer<CLLocation>() {
                    @Override
                    public void onChanged(CLLocation pLocation) {
                        if(isUseGPSLocation()) {
                            onNewGPSLocation(pLocation);
                        }
                    }
                });
            }else{
                onNoLocationServicesActive();
            }
        }else{
            // Only the GPS flag is cleared; the manual flag survives so the next start still keeps
            // GPS mode off.
            m_bMonitoringLocationUpdates = false;
            setUseGPSLocation(false);

            m_pLocationManager.getGPSLocationLiveData().removeObservers(this);
            m_pLocationManager.getGPSLocationNameLiveData().removeObservers(this);
            m_pLocationManager.getManualLocationLiveData().removeObservers(this);
            m_pLocationManager.getManualLocationNameLiveData().removeObservers(this);

            m_pLocationManager.stopLocationUpdates();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes a hold on the app-level location handler, matched by releaseLocationHandler in
        // onStop.
        CWhereBusApp.getLocationHandler(true, true);
        monitorLocationUpdates(true);
        pollForLocationServices();
    }


    //poll for location enabled
    private void pollForLocationServices(){
        // Each tick while active re-requests monitoring (a no-op if already on) and re-arms
        // itself; the first tick in any other state stops monitoring and ends the loop. The timer
        // is keyed by ConstAndGlobals.LOCATION_SERVICES_TIME_CODE.
        replaceAndSetTimeout(new CRalvirexTimersManager.CTimeoutHanlder() {
            @Override
            public void onTimeout(int iId) {
                if(getState() == TActivityState.active){
                    monitorLocationUpdates(true);
                    pollForLocationServices();
                }else{
                    monitorLocationUpdates(false);
                }
            }
        }, 10000L, ConstAndGlobals.LOCATION_SERVICES_TIME_CODE);
    }

    /**
     * Clears both modes so neither GPS nor manual observers drive the hooks until a new location
     * arrives.
     */
    public void onNoLocationsHistoryFound()
    {
        setUseManualLocation(false);
        setUseGPSLocation(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        monitorLocationUpdates(false);
        CWhereBusApp.releaseLocationHandler(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        monitorLocationUpdates(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        monitorLocationUpdates(false);
    }

    //------------------------------------------------------------------------------------
    protected EBStorageManager getStorageManager(){
        // Falls back to fetching the instance if onCreate has not yet set the field.
        if(m_pStorageManager == null){
            m_pStorageManager = EBStorageManager.getInstance(this);
        }
        return(m_pStorageManager);
    }

    //------------------------------------------------------------------------------------
    protected EBLocationManager getLocationManager(){
        if(m_pLocationManager == null){
            m_pLocationManager = EBLocationManager.getInstance();
        }
        return(m_pLocationManager);
    }

    //------------------------------------------------------------------------------------
    protected void ensureLocationServices(){
        // Posted to the main looper so the state check and permission request run on the UI
        // thread.
        Handler pHandler = new Handler(Looper.getMainLooper());
        pHandler.post(new Runnable() {
            @Override
            public void run() {
                // Anything but active, paused or stopped skips the request entirely.
                if(getState() == TActivityState.active || getState() == TActivityState.paused ||
                        getState() == TActivityState.stopped) {
                    if (!EBLocationManager.isLocationServicesPermissionGranted(CEBBaseActivity.this)) {
                        boolean shouldProvideRationale = shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
                        // When a rationale should be shown, nothing is requested here.
                        if(!shouldProvideRationale){
                            String permissions[] = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
                            // Request permission. It's possible this can be auto answered if device policy
                            // sets the permission in a given state or the user denied the permission
                            // previously and checked "Never ask again".
                            CEBBaseActivity.this.requestPermissions(permissions, ConstAndGlobals.MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                        }
                    }
                }
            }
        });
    }
}
//----------------------------------------------------------------
