package il.co.ralvirex.WhereBus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.collection.ArraySet;
import androidx.recyclerview.widget.RecyclerView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.general.CHFLocationUpdateConnection;
import il.co.ralvirex.WhereBus.general.EBLocationManager;
import il.co.ralvirex.WhereBus.general.EBStorageManager;
import il.co.ralvirex.WhereBus.general.RemoteData;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexApp;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import stubserver.CTransitServer;

/**
 * The host's part of a run under Robolectric: the server stand-in on this machine with the app pointed at it, a
 * location fix on the device, and MainActivity launched until its Nearby tab shows what the server answered.
 * A test class declares it once as a JUnit rule: it starts before each test and stops after it.
 */
public class CStandInHost extends ExternalResource {
    public static final double LATITUDE = 32.0700, LONGITUDE = 34.7800;
    private CTransitServer m_pServer;
    private Locale m_pLocale;

    public void start() throws IOException {
        // the app sets the JVM's default locale to the language it shows: each test gets back the one it started with
        m_pLocale = Locale.getDefault();
        // the app's singletons outlive a test in Robolectric's class loader: each run starts as a fresh process would
        ReflectionHelpers.setStaticField(EBLocationManager.class, "m_pInstance", null);
        ReflectionHelpers.setStaticField(EBStorageManager.class, "m_pInstance", null);
        ReflectionHelpers.setStaticField(CHFLocationUpdateConnection.class, "m_pConnection", null);
        // and so do AppCompat's night mode and its list of live screens, which a change of night mode would recreate
        ((ArraySet<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
        ReflectionHelpers.setStaticField(AppCompatDelegate.class, "sDefaultNightMode", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);
        m_pServer = new CTransitServer(0);
        System.setProperty(CRalvirexApp.SERVER_OVERRIDE_PROPERTY, m_pServer.getURL());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager pLocationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(pLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location pLocation = new Location(LocationManager.GPS_PROVIDER);
        pLocation.setLatitude(LATITUDE);
        pLocation.setLongitude(LONGITUDE);
        pLocation.setAccuracy(10);
        pLocation.setTime(System.currentTimeMillis());
        shadowOf(pLocationManager).simulateLocation(pLocation);
    }

    @Override
    protected void before() throws IOException { start(); }

    @Override
    protected void after() { stop(); }

    /** The stand-in itself, e.g. to set the clock its timetable is read with. */
    public CTransitServer server() { return m_pServer; }

    public void stop() {
        m_pServer.stop();
        System.clearProperty(CRalvirexApp.SERVER_OVERRIDE_PROPERTY);
        Locale.setDefault(m_pLocale);
    }

    /** Runs the main looper, with the server's answers arriving in between, until the view holds a list row. */
    public static boolean waitForList(View pRoot, int nListId) throws InterruptedException {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView pList = (RecyclerView) pRoot.findViewById(nListId);
            if (pList != null && pList.getChildCount() > 0)
                return true;
            Thread.sleep(25);
        }
        return false;
    }

    /** The server's answer to pRequest, sent the way the app sends its requests. */
    public static CTrailcorderFIX.Cmessage_Base ask(CTrailcorderFIX.Cmessage_Base pRequest) throws InterruptedException {
        CTrailcorderFIX.Cmessage_Base[] pAnswer = { null };
        RemoteData.submitFIXRequest(new CServerFEDelegate() {
            @Override
            public void onServerResponse(CServerFE pServer, CDictionary pRequestData, CTrailcorderFIX.Cmessage_Base pMsg) {
                pAnswer[0] = pMsg;
            }

            @Override
            public void onServerRequestFailed(CServerFE pServer, CDictionary pRequestData) {
            }
        }, pRequest);
        if (!waitFor(() -> pAnswer[0] != null))
            throw new AssertionError("no answer to " + pRequest);
        return pAnswer[0];
    }

    /** A bus on the road now, as the server reports the buses within 5 km of the device. */
    public static CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse.Cgroup_Buses busOnTheRoad() throws InterruptedException {
        CTrailcorderFIX.Cmessage_GetBusesAtLocationRequest pRequest = new CTrailcorderFIX.Cmessage_GetBusesAtLocationRequest();
        pRequest.setLatitude(LATITUDE);
        pRequest.setLongitude(LONGITUDE);
        pRequest.setMaxDistance(5000);
        return ((CTrailcorderFIX.Cmessage_GetBusesAtLocationResponse) ask(pRequest)).getBuses()[0];
    }

    /** Runs the main looper and moves its clock on (so delayed posts and timers fire) while answers arrive, until pDone holds. */
    public static boolean waitFor(BooleanSupplier pDone) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (pDone.getAsBoolean())
                return true;
            Thread.sleep(20);
        }
        return false;
    }

    public MainActivity launchMainActivity() throws InterruptedException {
        MainActivity pActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForList(pActivity.getWindow().getDecorView(), R.id.list_recyclerView);
        return pActivity;
    }

    /** The visible texts under pView with the given id, in screen order. */
    public static List<String> texts(View pView, int nId) {
        List<String> pTexts = new ArrayList<>();
        collect(pView, nId, pTexts);
        return pTexts;
    }

    private static void collect(View pView, int nId, List<String> pTexts) {
        if (pView.getVisibility() != View.VISIBLE)
            return;
        if (pView instanceof TextView && (nId == 0 || pView.getId() == nId) && ((TextView) pView).getText().length() > 0)
            pTexts.add(((TextView) pView).getText().toString());
        if (pView instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++)
                collect(((ViewGroup) pView).getChildAt(i), nId, pTexts);
    }
}
