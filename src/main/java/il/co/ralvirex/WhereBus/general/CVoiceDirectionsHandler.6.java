package il.co.ralvirex.WhereBus.general;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteForMap;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Locale;
import java.util.Set;
import org.json.JSONException;

/**
 * Drives spoken and on-screen route directions for navigation. It uses one TTS engine for the
 * navigation locale and a second one for Hebrew.
 */
public class CVoiceDirectionsHandler
{
    private Integer m_UserGender = 1;
    private Integer m_VoiceGender = 1;

    /**
     * Speech-rate multiplier, where 1.0 is normal speed.
     */
    private float m_VoiceSpeechSpeed;
    private long  m_AimedDepartureTimeMilli;

    private String m_pVehicleRef;
    private CDictionary m_pNavigationColorsDict;
    private int m_ArrowResID;
    private int m_LastArrowID;
    private TextView m_pRouteDirectionsTextView;
    private ImageView m_pRouteDirectionsArrowIconView;
    private Locale m_pNavigationLocale;
    private TextToSpeech m_pTTS;
    private MediaPlayer m_pMediaPlayer;
    private MediaPlayer m_pNotificationsMediaPlayer;
    private boolean m_bVoiceDirectionsEnabled;
    private Integer m_pDirectionsAttributes;

    private float m_LastStepDist = 999999.0f;   // 999.999 km

    private ArrayList<CNavigationRoute> m_pNavigationRoutes;

    private ArrayList<CRouteForMap.CMapStop> m_pRouteStops;
    private CRouteForMap m_pMapRoute;

    private final RelativeLayout m_pRouteDirectionsTextLayout;
    private boolean m_bDirectionsTextLayoutVisible;

    private boolean m_bVoiceDirectionsOff;

    private TextToSpeech m_pHebTTS;
    private boolean m_bTTSInitialized;
    private boolean m_bHebTTSInitialized;
    private boolean m_bHebrewTTSSupported;
    private boolean m_bTTSFullyLoaded;
    private boolean m_bHebTTSFullyLoaded;

    private boolean m_bNavigationStartedNotificationPlayed;

    private final CRalvirexActivity m_pActivity;
    private final CGoogleMapHandler m_pMapHandler;

    private boolean m_bNightMode;
    private boolean m_bNavigating;

    private String m_pVoiceID;

    private void initializeHebTTs()
    {
        try
        {
            m_pHebTTS = new TextToSpeech(m_pActivity, new TextToSpeech.OnInitListener()
            {
                @Override
                public void onInit(int status)
                {
                    try
                    {
                        if (status == TextToSpeech.SUCCESS && m_pHebTTS != null)
                        {
                            // Setup runs on the main thread one second after a successful init. If
                            // stopNavigation nulls the engine within that second, the resulting
                            // exception is swallowed.
                            Handler pHandler = new Handler(Looper.getMainLooper());
                            pHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        // Set before the language check, so it becomes true even
                                        // when Hebrew is unsupported.
                                        m_bHebTTSInitialized = true;

                                        m_pHebTTS.setPitch(1.0f);
                                        m_pHebTTS.setSpeechRate(m_VoiceSpeechSpeed);

                                        // see if Hebrew is supported
                                        Locale heLang = new Locale("he");
                                        // LANG_MISSING_DATA also counts as supported here.
                                        // reloadTTSData later sets the language again once the
                                        // data reports LANG_AVAILABLE.
                                        if (m_pHebTTS.setLanguage(heLang) != TextToSpeech.LANG_NOT_SUPPORTED)
                                        {
                                            m_bHebrewTTSSupported = true;

                                            try
                                            {
                                                m_pHebTTS.setVoice(getSortedVoices(m_pHebTTS, heLang).get(0));
                                            }
                                            catch (Exception ignore)
                                            {}

                                            m_pHebTTS.setOnUtteranceProgressListener(m_pUtteranceProgressListener);
                                        }
                                    }
                                    catch (Exception ignore)
                                    {}
                                }
                            }, 1000);
                        }
                    }
                    catch (Exception ignore)
                    {}
                }
            }, "com.google.android.tts"); // the Google TTS engine
        }
        catch (Exception ignore)
        {}
    }

    // completes the TTS setup once the language data is available
    private void reloadTTSData()
    {
        // Safe to call repeatedly. Each fully-loaded flag is set once, so the language and voice
        // are applied only once per engine.
        if (m_bTTSFullyLoaded == false)
        {
            if (m_pTTS.isLanguageAvailable(m_pNavigationLocale) == TextToSpeech.LANG_AVAILABLE)
            {
                m_bTTSFullyLoaded = true;

                // reset language as the voice pack is loaded now so we won't get error
                m_pTTS.setLanguage(m_pNavigationLocale);

                // reset voice
                resetTTSVoice();
            }
        }

        boolean bHebTTSIsReady = hebTTSIsReady();
        if (bHebTTSIsReady && m_bHebTTSFullyLoaded == false)
        {
            Locale heLang = new Locale("he");
            if (m_pHebTTS.isLanguageAvailable(heLang) == TextToSpeech.LANG_AVAILABLE)
            {
                m_bHebTTSFullyLoaded = true;

                // reset language as the voice pack is loaded now so we won't get error
                m_pHebTTS.setLanguage(heLang);

                try
                {
                    // select the first (IsNetworkConnectionRequired = false) voice
                    m_pHebTTS.setVoice(getSortedVoices(m_pHebTTS, heLang).get(0));
                }
                catch (Exception ignore)
                {}
            }
        }
    }

    /**
     * Returns the offline voices for the language's ISO3 code, sorted by name.
     */
    private ArrayList<Voice> getSortedVoices(TextToSpeech pTTS, Locale lang)
    {
        ArrayList<Voice> pLocalizedVoices = new ArrayList<>();

        Set<Voice> pVoices = pTTS.getVoices();
        if (pVoices != null)
        {
            for (Voice voice : pVoices)
            {
                // Matching on the ISO3 code ignores the region, and also matches both "he" and the
                // legacy "iw" (both give "heb"). Only offline voices are kept.
                if (voice.isNetworkConnectionRequired() == false && voice.getLocale().getISO3Language().equals(lang.getISO3Language()))
                {
                    pLocalizedVoices.add(voice);
                }
            }

            // sort by name
            if (pLocalizedVoices.size() > 0)
            {
                // Sorting by name makes get(0) pick the same voice every time, whatever order the
                // Set returns. A name that throws while comparing is treated as equal.
                pLocalizedVoices.sort(new Comparator<Voice>()
                {
                    @Override
                    public int compare(Voice lhs, Voice rhs)
                    {
                        try
                        {
                            if (lhs.getName().compareTo(rhs.getName()) > 0)
                            {
                                return 1;
                            }
                            else if (lhs.getName().compareTo(rhs.getName()) < 0)
                            {
                                return -1;
                            }
                        }
                        catch (Exception ignore)
                        {}

                        return 0;
                    }
                });

                return pLocalizedVoices;
            }
        }

        // Returns null, not an empty list, when there are no voices or none match. Callers that do
        // get(0) catch the exception and keep the engine's current voice.
        return null;
    }

    /**
     * Applies the saved voice or the first sorted voice, then the speech rate for both engines.
     */
    private void resetTTSVoice()
    {
        try
        {
            // choose saved voice if possible, or the first available one
            if (m_pVoiceID != null && m_pVoiceID.length() > 0)
            {
                // The saved ID is matched against voice names. If it is not found, the current
                // voice stays and there is no fallback to the first voice.
                for (Voice voice : getSortedVoices(m_pTTS, m_pNavigationLocale))
                {
                    if (voice.getName().equals(m_pVoiceID))
                    {
                        m_pTTS.setVoice(voice);
                        break;
                    }
                }
            }
            else
            {
                // select the first (IsNetworkConnectionRequired = false) voice
                try
                {
                    m_pTTS.setVoice(getSortedVoices(m_pTTS, m_pNavigationLocale).get(0));
                }
                catch (Exception ignore)
                {}
            }

            m_pTTS.setSpeechRate(m_VoiceSpeechSpeed);
            if (hebTTSIsReady())
            {
                m_pHebTTS.setSpeechRate(m_VoiceSpeechSpeed);
            }
        }
        catch (Exception ignore)
        {}
    }

    private boolean playNavigationStartedNotification()
    {
        // Returns the current flag so the caller can retry until it returns true. The flag is set
        // only when a map route exists.
        if (m_bTTSInitialized == false || m_bNavigationStartedNotificationPlayed) // TTS not ready or already played
        {
            return m_bNavigationStartedNotificationPlayed;
        }

        // first play some route commercial
        if (m_pMapRoute != null)
        {
            String routeCommercial;

            if (m_UserGender == 1)
            {
                routeCommercial = m_pActivity.getString(R.string.voice_directions_you_selected_route_male);
            }
            else
            {
                routeCommercial = m_pActivity.getString(R.string.voice_directions_you_selected_route_female);
            }

            // some handling for route names in Hebrew which include alef - remove it from voice text
            int alefPos = m_pMapRoute.getRouteName().indexOf("\u05d0");
            // Only the text before the first alef is spoken, followed by the aleph suffix string.
            // An alef at index 0 gives alefPos 0, so the whole name is spoken.
            if (alefPos > 0)
            {
                routeCommercial = routeCommercial + " " + m_pMapRoute.getRouteName().substring(0, alefPos) + " " + m_pActivity.getString(R.string.voice_directions_route_suffix_aleph);
            }
            else
            {
                routeCommercial = routeCommercial + " " + m_pMapRoute.getRouteName();
            }

            speak(routeCommercial, false, true, false, 0);

            if (CWhereBusApp.DebugMode())
            {
                Log.d("RouteNavigator", String.format(Locale.US, "voice direction = %s", routeCommercial));
            }

            // play the time too
            if (m_pVehicleRef != null)
            {
                Calendar calNow = Calendar.getInstance();
                // 10*60*1000 = 600000 ms. Departures up to ten minutes past, and any future ones,
                // are announced.
                if (m_AimedDepartureTimeMilli >= (calNow.getTimeInMillis() - 10*60*1000)) // departure no more than 10 minutes ago
                {
                    calNow.setTimeInMillis(m_AimedDepartureTimeMilli);
                    // 24-hour clock with zero-padded minutes. For example, 7:05 is spoken, not
                    // 7:5.
                    String strTime = String.format(Locale.US, "%s %d:%02d", m_pActivity.getString(R.string.departure_time), calNow.get(Calendar.HOUR_OF_DAY), calNow.get(Calendar.MINUTE));
                    speak(strTime, false, true, false, 0);

                    if (CWhereBusApp.DebugMode())
                    {
                        Log.d("RouteNavigator", String.format(Locale.US, "voice direction = %s", strTime));
                    }
                }
            }
            else
            {
                // With no vehicle reference, the stored last-navigation vehicle is cleared.
                CWhereBusApp.localStorageRemoveItem("lastNavigationVehicleRef");
            }

            m_bNavigationStartedNotificationPlayed = true;

            if (CWhereBusApp.DebugMode())
            {
                Log.d("RouteNavigator", "left playNavigationStartedNotification");
            }
        }

        // Reads the value startNavigation stores, so this prompt depends on the preference at
        // start time. It is spoken even when there is no map route.
        if (0 == CWhereBusApp.localStorageGetItem("voiceDirectionEnabled", 0))
        {
            speak(m_pActivity.getString(R.string.voice_directions_activate), false, true, false, 0);

            if (CWhereBusApp.DebugMode())
            {
                Log.d("RouteNavigator", String.format(Locale.US, "voice direction = %s", m_pActivity.getString(R.string.voice_directions_activate)));
            }
        }

        return m_bNavigationStartedNotificationPlayed;
    }

    /**
     * Flags are cleared first, then the view is hidden, then engines and players are released. The
     * TTS fields are nulled so the null checks in callbacks and hebTTSIsReady see the stop.
     */
    public void stopNavigation()
    {
        m_bVoiceDirectionsEnabled = false;
        m_bNavigating = false;

        // hide layout first
        if (m_pRouteDirectionsTextLayout != null)
        {
            m_pRouteDirectionsTextLayout.setVisibility(View.GONE);
            m_bDirectionsTextLayoutVisible = false;
        }

        if (m_pTTS != null)
        {
            m_pTTS.shutdown();

            m_pTTS = null;
        }

        if (m_pHebTTS != null)
        {
            m_pHebTTS.shutdown();

            m_pHebTTS = null;
        }

        // Reset so playNavigationStartedNotification returns early until TTS is initialized again.
        m_bTTSInitialized = false;
        m_bHebTTSInitialized = false;

        if (m_pMediaPlayer != null)
        {
            // Each player is stopped before it is released, and then nulled so it is released only
            // once.
            m_pMediaPlayer.stop();
            m_pMediaPlayer.release();
            m_pMediaPlayer = null;
        }

        if (m_pNotificationsMediaPlayer != null)
        {
            m_pNotificationsMediaPlayer.stop();
            m_pNotificationsMediaPlayer.release();
            m_pNotificationsMediaPlayer = null;
        }
    }

    public void enableVoiceDirections(boolean bEnable)
    {
        m_bVoiceDirectionsEnabled = bEnable;
    }

    public void turnOffVoiceDirection(boolean bOff)
    {
        m_bVoiceDirectionsOff = bOff;
    }

    public boolean voiceDirectionsEnabled()
    {
        return m_bVoiceDirectionsEnabled;
    }

    public boolean voiceDirectionsTurnedOff()
    {
        return m_bVoiceDirectionsOff;
    }

    public void startNavigation()
    {
        m_bNavigating = true;

        //get the main route - the first one
        CNavigationRoute pMainRoute = getMainNavigationRoute();

        pMainRoute.restAll();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_pActivity);

        m_bVoiceDirectionsEnabled = sharedPref.getBoolean(m_pActivity.getString(R.string.driver_mode_enable_voice_directions_key), false);

        // Stored as 1 or 0 for playNavigationStartedNotification to read.
        CWhereBusApp.localStorageStoreItem("voiceDirectionEnabled", m_bVoiceDirectionsEnabled ? 1 : 0);

        String pUserGenderValue = sharedPref.getString(m_pActivity.getString(R.string.pref_user_gender_key), "male");
        // Any value other than "Elik", including the default "Osnat", gives voice gender 2.
        String pVoiceGenderValue = sharedPref.getString(m_pActivity.getString(R.string.pref_voice_gender_key), "Osnat");
        m_pVoiceID = sharedPref.getString(m_pActivity.getString(R.string.pref_voice_id_key), "");

        int speed = sharedPref.getInt(m_pActivity.getString(R.string.pref_voice_speech_speed_key), 0);

        // Preference is an offset in percent from normal speed. For example, 0 gives 1.0f, 50
        // gives 1.5f and -50 gives 0.5f.
        m_VoiceSpeechSpeed = (100 + speed) / 100.0f;

        // Gender codes: 1 is male, 2 is female. Any value other than "female" counts as male.
        if (pUserGenderValue.equals("female"))
        {
            m_UserGender = 2;
        }
        else
        {
            m_UserGender = 1;
        }

        if (pVoiceGenderValue.equals("Elik"))
        {
            m_VoiceGender = 1;
        }
        else
        {
            m_VoiceGender = 2;
        }

        m_LastStepDist = 999999.0f;

        m_bDirectionsTextLayoutVisible = false;
        m_pRouteDirectionsTextView = null;
        m_pRouteDirectionsArrowIconView = null;
        m_ArrowResID = 0;
        m_LastArrowID = 0;

        initializeTTS(pMainRoute);
    }

    /**
     * Creates the list and a placeholder route on first use, so callers never get null. Index 0 is
     * always the main route.
     */
    private CNavigationRoute getMainNavigationRoute()
    {
        if (m_pNavigationRoutes == null)
        {
            m_pNavigationRoutes = new ArrayList<>();
        }

        if (m_pNavigationRoutes.size() == 0)
        {
            m_pNavigationRoutes.add(new CNavigationRoute(null, null));
        }

        return m_pNavigationRoutes.get(0);
    }

    public void showByPassCoordsOnMap(CNavigationRoute pNavigationRoute, boolean bAdjustToViewPort)
    {
        // The polyline is built once and cached on the route. Until then, a call with
        // bAdjustToViewPort false draws nothing.
        if (pNavigationRoute.m_pPolyline == null)
        {
            if (bAdjustToViewPort == false)
            {
                return;
            }

            PolylineOptions pPolyline = new PolylineOptions();
            for (int i=0; i<pNavigationRoute.m_pTrailCoords.size(); i++)
            {
                LatLng pP = new LatLng(pNavigationRoute.m_pTrailCoords.get(i).getLatitude(), pNavigationRoute.m_pTrailCoords.get(i).getLongitude());
                pPolyline.add(pP);
            }

            pNavigationRoute.m_pPolyline = m_pMapHandler.addPolyline(pPolyline);
        }

        if (m_bNightMode)
        {
            // Colors come from the server dictionary, with built-in ARGB defaults when a key is
            // absent.
            m_pMapHandler.adjustPolylineSize(pNavigationRoute.m_pPolyline, true, m_pNavigationColorsDict.optInt("nightModeNavigationBypassColor", -16711681), true, true);
        }
        else
        {
            m_pMapHandler.adjustPolylineSize(pNavigationRoute.m_pPolyline, true, m_pNavigationColorsDict.optInt("navigationBypassColor", -16724992), true, true);
        }
    }

    public void showWalkingCoordsOnMap(CNavigationRoute pNavigationRoute, boolean bAdjustToViewPort, int color)
    {
        if (pNavigationRoute.m_pPolyline == null)
        {
            if (bAdjustToViewPort == false)
            {
                return;
            }

            PolylineOptions pPolyline = new PolylineOptions();
            for (int i=0; i<pNavigationRoute.m_pTrailCoords.size(); i++)
            {
                LatLng pP = new LatLng(pNavigationRoute.m_pTrailCoords.get(i).getLatitude(), pNavigationRoute.m_pTrailCoords.get(i).getLongitude());
                pPolyline.add(pP);
            }

            pNavigationRoute.m_pPolyline = m_pMapHandler.addPolyline(pPolyline);
            // Pattern and color are set only when the polyline is created. Later calls only resize
            // it with the given color.
            pNavigationRoute.m_pPolyline.setPattern(ConstAndGlobals.LOOK_AHEAD_PATTERN_DOTTED);
            pNavigationRoute.m_pPolyline.setColor(color);
        }

        m_pMapHandler.adjustPolylineSize(pNavigationRoute.m_pPolyline, false, color, false, false);
    }


    public void onGetRouteNavigationParamsResponse(CTrailcorderFIX.Cmessage_GetRouteNavigationParamsResponse pMessage)
    {
        getMainNavigationRoute().m_pNavigationDirections = pMessage.getRouteNavigationDirections();
        m_pDirectionsAttributes = pMessage.getDirectionsAttributes();

        if (pMessage.getNavigationColors() != null)
        {
            try
            {
                // Malformed color JSON leaves the previous dictionary in place.
                m_pNavigationColorsDict = new CDictionary(pMessage.getNavigationColors());
            }
            catch (JSONException ignore)
            {}
        }

        // Null fields in the response keep the values from earlier responses.
        if (pMessage.getVehicleRef() != null)
        {
            m_pVehicleRef = pMessage.getVehicleRef();
        }

        if (pMessage.getAimedDepartureTime() != null)
        {
            m_AimedDepartureTimeMilli = pMessage.getAimedDepartureTime().getTime();
        }

        // TTS setup and step extraction happen only during navigation and with non-empty
        // directions. Steps also need trail coordinates, which setNavigationRoute supplies.
        if (m_bNavigating && getMainNavigationRoute().m_pNavigationDirections != null && getMainNavigationRoute().m_pNavigationDirections.length() > 0)
        {
            initializeTTS(getMainNavigationRoute());

            if (getMainNavigationRoute().m_pTrailCoords != null)
            {
                extractNavigationSteps(getMainNavigationRoute());
            }

            if (pMessage.getRouteBypassesDirections() != null && pMessage.getRouteBypassesDirections().length() > 0)
            {
                extractBypassesSteps(pMessage.getRouteBypassesDirections());
            }
        }
    }

    public boolean hasNavigationDirections()
    {
        return (getMainNavigationRoute().m_pNavigationDirections != null && getMainNavigationRoute().m_pNavigationDirections.length() > 0);
    }

    public void setNavigationRoute(CGoogleMapHandler.CMapRouteInfo pRouteInfo)
    {
        m_pMapRoute = pRouteInfo.getRoute();
        m_pRouteStops = pRouteInfo.getRouteStops();
        getMainNavigationRoute().m_pTrailCoords = pRouteInfo.getTrailCoords();

        // Also extracts here, so steps are built whichever of this or the directions response
        // arrives last.
        extractNavigationSteps(getMainNavigationRoute());
    }
}
