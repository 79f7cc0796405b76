package il.co.ralvirex.WhereBus.general;
import android.media.MediaPlayer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.WhereBus.domain.Entities.CRouteForMap;
import il.co.ralvirex.fix.CFIXBinary;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.location.CLocationHandler;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import org.json.JSONException;
import org.json.JSONObject;
import android.text.TextUtils;
import androidx.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import il.co.ralvirex.fix.Timestamp;
import java.util.Calendar;
import org.json.JSONArray;
import android.speech.tts.Voice;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.Comparator;
import java.util.Set;
import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import com.google.android.gms.maps.model.Polyline;

/**
 * Builds the spoken text for the current navigation step of a route and plays it.
 */
public class CVoiceDirectionsHandler
{
	/**
	 * Playback state kept between calls for one route. resetAll starts the trail index at 1 and
	 * sets every other field to 0.
	 */
	class CNavigationRoutePlayParams
	{
		/**
		 * Step index in m_pNavigationSteps where the next scan in getVoiceDirectionsText begins;
		 * it moves past a step once the trail position is inside it, or right after a continue or
		 * depart step is handled.
		 */
		public int m_LastDirectionsStepIndex;
		/**
		 * Step that m_LastStepNotificationsFlags belongs to; when the scan settles on a different
		 * step the flags are cleared to 0, so each step gets its own set of distance
		 * announcements.
		 */
		public int m_LastStepNotificationsFlagsIndex;
		/**
		 * One bit per distance band already announced for the current step: 0x01 under 50 m, 0x02
		 * under 100 m, 0x04 under 200 m, 0x08 under 500 m, 0x10 under 1 km, 0x20 under 1.5 km.
		 * Announcing a band also sets the bits of every farther band, so e.g. after the 200 m
		 * announcement (0x3C) the 500 m, 1 km and 1.5 km bands cannot fire later.
		 */
		public int m_LastStepNotificationsFlags;
		/**
		 * Last depart step and the bearing string resource it announced; a following depart step
		 * with the same bearing text is not announced again. An arrive step sets the step to -1.
		 */
		public int m_LastDepartStep;
		public int m_LastDepartDirectionBearing;
		/**
		 * Last continue step and its direction string resource; a continue step that directly
		 * follows one with the same direction adds no instruction.
		 */
		public int m_LastContinueStep;
		public int m_LastContinueDirection;
		/**
		 * Trail index into m_pRouteCoordsForVoiceDirections of the last position used for
		 * directions; resetAll sets it to 1 and playVoiceDirections moves it forward as the
		 * vehicle advances.
		 */
		public int m_LastIndexOnTrailForVoiceDirections;

		public CNavigationRoutePlayParams()
		{
		}

		/**
		 * Reached through CNavigationRoute.resetAll from startNavigation and
		 * resetMainNavigationRouteSteps, so a new navigation starts announcing from the first
		 * step.
		 */
		public void resetAll()
		{
			m_LastDirectionsStepIndex = 0;
			m_LastIndexOnTrailForVoiceDirections = 1;
			m_LastStepNotificationsFlagsIndex = 0;
			m_LastStepNotificationsFlags = 0;
			m_LastContinueStep = 0;
			m_LastContinueDirection = 0;
			m_LastDepartStep = 0;
			m_LastDepartDirectionBearing = 0;
		}
	}

	/**
	 * One queued playback item: the sequence number taken from m_LastAudioFileSeq, the mp3 path
	 * or, in TTS mode, the text itself, and whether onMediaPlayCompleted may drop it as obsolete.
	 */
	private class CPendingAudioEntry
	{
		private final int m_Seq;
		private final String m_pFileName;
		private final boolean m_bMandatory;

		public CPendingAudioEntry(int seq, String pFileName, boolean bMandatory)
		{
			m_Seq = seq;
			m_pFileName = pFileName;
			m_bMandatory = bMandatory;
		}
	}

	/**
	 * Used only by the utterance listener; the rest of the class logs under the literal tag
	 * "RouteNavigator", which has the same value.
	 */
	private static final String TAG = "RouteNavigator";

	/**
	 * A value that no real bearing in the 0 to 359 range can equal, so it works as a sentinel in
	 * findNearestIndexOnRoute.
	 */
	private static final int INVALID_BEARING = 99999999;
	private static final float INVALID_DIST = 100000000.0f;

	private final CRalvirexActivity m_pActivity;
	private final CGoogleMapHandler m_pMapHandler;

	/**
	 * 1 for male and 2 for female, set in startNavigation; 2 selects the female wording of each
	 * instruction string.
	 */
	private Integer m_UserGender = 1;
	/**
	 * 2 unless the voice preference holds the one value that maps to 1; sent to the server and
	 * included in the mp3 cache hash, so a different voice yields a different cached file.
	 */
	private Integer m_VoiceGender = 1;

	private final RelativeLayout m_pRouteDirectionsTextLayout;

	/**
	 * Lane arrows container, looked up from the directions layout on the first
	 * showNavigationArrows call after the layout is visible.
	 */
	private LinearLayout m_pNavDirectionArrowsLayout;
	/**
	 * Drawable currently shown in the main arrow icon, kept so speak sets the image only when the
	 * arrow changes.
	 */
	private int m_LastArrowID;

	private ImageView m_pRouteDirectionsArrowIconView;
	private TextView m_pRouteDirectionsTextView;

	/**
	 * Element 0 is the main route; getMainNavigationRoute creates the list and an empty main route
	 * on first use.
	 */
	private ArrayList<CNavigationRoute> m_pNavigationRoutes;

	private ArrayList<CRouteForMap.CMapStop> m_pRouteStops;

    /**
     * Start time of the alert sound that precedes a server notification;
     * isPlayingNotificationSound holds the TTS queue for at most 2 seconds from it.
     */
    @Nullable
    private Date m_pLastNotificationMessagePlayStartTime;
	/**
	 * Route whose steps are being announced; while null, playVoiceDirections and
	 * getCurrentNavigationSteps use the main route.
	 */
	private CNavigationRoute m_pCurrentNavigationRoute;
	/**
	 * Trail from the driver's position to the route start, built by extractPreRouteNavigation;
	 * shown on request as an extra bypass line.
	 */
	private CNavigationRoute m_pPreRouteNavigationTrail;
	/**
	 * Alternative routes parsed from the server response, each with its own trail and polyline;
	 * rebuilt on each extractBypassesSteps call.
	 */
	private ArrayList<CNavigationRoute> m_pBypassRoutes;
	private boolean m_bHasPreRouteNavigation;
	/**
	 * Tracks whether the pre-route trail was added to m_pBypassRoutes, so showing it twice does
	 * not add it twice.
	 */
	private boolean m_bPreRouteNavigationTrailVisible;
	/**
	 * One-shot flag: set by onNotificationFromServer and consumed by the next entry added in
	 * enqueueTTSSpeak, which then plays the alert sound before speaking.
	 */
	private boolean m_bAddNotificationSound;
	/**
	 * Set while the alert sound plays and cleared in its completion listener; enqueueTTSSpeak does
	 * not send queued text during that window.
	 */
	private boolean m_bPlayingNotificationSound;
	/**
	 * Set by getVoiceDirectionsText when the next step is more than 150 m away or when the scan is
	 * within the last ten steps of the route.
	 */
	private boolean m_bCanPostServerNotification;
	private boolean m_bNightMode;
	/**
	 * Time the directions text was last replaced; used with m_LastDirectionsDisplayDuration to
	 * hold a message on screen.
	 */
	private Date m_LastDirectionsDisplayTime;
	/**
	 * Hold time in milliseconds of the text on screen; 0 means the next message may replace it at
	 * once.
	 */
	private long m_LastDirectionsDisplayDuration;
	/**
	 * Counts speak calls that reached the voice path; at 0 an empty text is fetched first, before
	 * the first direction.
	 */
	private int m_SpeakCount;
	/**
	 * Set by startNavigation and cleared by stopNavigation; onGetRouteNavigationParamsResponse
	 * only parses directions while it is set.
	 */
	private boolean m_bNavigating;
	/**
	 * Counter for the "no directions" message: any step whose modifier is not "no directions"
	 * resets it to 0, each announced step with that modifier adds one, and after the message is
	 * spoken it is set to 1 or 3. At 2 the message is appended after an instruction, and any
	 * nonzero value keeps GPS tracing on and blocks the "and then" extension.
	 */
	private int m_PlayNoDirectionsNotificationCount;
	/**
	 * Set by the first speak call that finds the layout; showNavigationArrows does nothing until
	 * then, and stopNavigation clears it.
	 */
	private boolean m_bDirectionsTextLayoutVisible;

	/**
	 * Timed record of trail indexes passed on the main route, kept for 5 minutes;
	 * onGetNextBusTimeResponse matches a bus position timestamp against the time this device
	 * passed the same index.
	 */
	private ArrayList<CDictionary> m_pTrailIndexesBackLog;
	/**
	 * Trail index and next stop sequence at the moment the current GPS trace was started; both are
	 * sent with the trace.
	 */
	private int m_IndexOnTrailForGPSTrace;
	private Integer m_NextStopGTFSSeqForGPSTrace;

	/**
	 * Time of the first location of the trace; the trace itself holds the raw locations kept by
	 * addLocationForNoDirections.
	 */
	private long m_GPSTraceStartTime;
	private ArrayList<CLLocation> m_pGPSTrace;
	/**
	 * Route chosen for navigation, set by setNavigationRoute; its GTFS ids feed the nav id, the
	 * GPS trace and the next-bus requests.
	 */
	private CRouteForMap m_pMapRoute;
	/**
	 * Bit field from the server: tracing needs bit 0x01 or 0x02, and with both bits set it runs
	 * even when directions exist. sendGPSTraceToServer clears bit 0x01 when no nav id can be made.
	 */
	private Integer m_pDirectionsAttributes;
	/**
	 * Hex SHA-1 id made once per handler by generateNavID and sent with every GPS trace.
	 */
	private String m_pNavID;
	private CRouteForMap.CMapStop m_pNextStop;
	/**
	 * Last stop that setNextStop announced; also the stop used for the next-bus query at arrival.
	 */
	private CRouteForMap.CMapStop m_pPrevNextStop;

	/**
	 * Count of successive matches of the candidate vehicle in next-bus responses; the candidate
	 * becomes m_pVehicleRef on the third match.
	 */
	private int m_CandidateVehicleRefCount;
	private String m_pCandidateVehicleRef;
	/**
	 * Vehicle the device is thought to be riding, from server responses or from candidate
	 * matching; used to find this vehicle's own entries in next-bus responses.
	 */
	private String m_pVehicleRef;

    private float m_LastStepDist = 999999.0f;   // 999.999 km

	/**
	 * 1 Hebrew, 2 English, 3 Arabic, 4 Russian, 5 French, set from the navigation locale; code 1
	 * leaves the language out of the mp3 hash and the speech request.
	 */
	private int m_CurrentLanguageCode;

	/**
	 * Speech rate from the speed preference as (100 + speed) / 100, e.g. a preference of 20 gives
	 * 1.2 and -50 gives 0.5.
	 */
	private float m_VoiceSpeechSpeed;

	/**
	 * Planned departure of the vehicle from the server; spoken at start only if it is no more than
	 * 10 minutes in the past.
	 */
	private long m_AimedDepartureTimeMilli;
	/**
	 * Drawable of the instruction being built, chosen in getVoiceDirectionsText and read by speak;
	 * 0 hides the arrow icon.
	 */
	private int m_ArrowResID;
	/**
	 * Sequence number of the newest audio item; each new spoken message takes the next number so
	 * playback keeps the order in which messages were made.
	 */
	private int m_LastAudioFileSeq;
	/**
	 * Sequence of the last finished audio item; an item plays only when its number is exactly one
	 * above this.
	 */
	private int m_LastAudioSeqPlayed;
	/**
	 * Font size last applied to the text view, so setTextSize runs only when the preference
	 * changes.
	 */
	private int m_LastDirectionsFontSize;
	private int m_LastMandatryTTSSeq;
	/**
	 * Distance band bits already announced for the speed camera ahead: 2 under 100 m, 4 under 200
	 * m, 8 under 500 m, 16 under 1 km, 32 under 1.5 km; cleared when the camera ahead is 1.5 km or
	 * more away.
	 */
	private int m_LastSpeedCameraNotificationsFlags;
	private int m_LastTTSSeqPlayed;
    private boolean m_bHebTTSFullyLoaded = false;
    private boolean m_bHebTTSInitialized = false;
	private boolean m_bNavigationStartedNotificationPlayed;
    /**
     * Set by reloadTTSData once the engine reports the language data as available; until then each
     * message sent to the main engine first retries that check.
     */
    private boolean m_bTTSFullyLoaded = false;
	/**
	 * Set after the engine's delayed setup or by enableDefaultTTS; speak produces no audio until
	 * it is true.
	 */
	private boolean m_bTTSInitialized;
    /**
     * True when text is spoken by TextToSpeech; false in Hebrew mode, where text becomes an mp3
     * fetched from the server and played by MediaPlayer.
     */
    private boolean m_bUseAndroidTTS = false;
	/**
	 * Loaded from the driver-mode preference in startNavigation; speak voices nothing while it is
	 * false.
	 */
	private boolean m_bVoiceDirectionsEnabled;
	/**
	 * User mute switch checked next to m_bVoiceDirectionsEnabled; text is still shown while muted.
	 */
	private boolean m_bVoiceDirectionsOff;
    /**
     * Second engine set to Hebrew, used by sendToTTS for the Hebrew words inside non-Hebrew
     * directions.
     */
    @Nullable
    private TextToSpeech m_pHebTTS;
	/**
	 * Time of the last speed camera check that found a camera ahead; later checks wait 10 seconds
	 * from it.
	 */
	private Date m_pLastSpeedCameraNotificationTime;
    @Nullable
    private MediaPlayer m_pMediaPlayer;
    @Nullable
    private MediaPlayer m_pNotificationsMediaPlayer;
    @Nullable
    private ArrayList<CPendingAudioEntry> m_pPendingFileToPlay;
    @Nullable
    private TextToSpeech m_pTTS;
	private String m_pTTSQueuedText;
    /**
     * Pending utterances as dictionaries with the keys text, utteranceId, useHebTTS and, when an
     * alert sound is wanted, soundToPlayBefore.
     */
    @Nullable
    private ArrayList<CDictionary> m_pTTSSpeakQueue;
	/**
	 * Saved voice name from preferences; when empty resetTTSVoice picks the first offline voice by
	 * name.
	 */
	private String m_pVoiceID;
	/**
	 * Lets street names be spoken for every language, not only in Hebrew mode.
	 */
	private boolean m_bAllowNamesForAllLanguages = true;

	// Utterances whose id starts with "partial" do not complete the current media play
	private UtteranceProgressListener m_pUtteranceProgressListener = new UtteranceProgressListener()
	{
		@Override
		public void onStart(String utteranceId)
		{
			if (CWhereBusApp.DebugMode())
			{
				Log.d(TAG, String.format(Locale.US, "on start - id=%s", utteranceId));
			}
		}

		@Override
		public void onDone(String utteranceId)
		{
			if (CWhereBusApp.DebugMode())
			{
				Log.d(TAG, String.format(Locale.US, "on done - id=%s", utteranceId));
			}
			// Completion and both error callbacks end an utterance the same way, so a failed
			// utterance does not leave the queue waiting.
			onUtteranceEnded(utteranceId);
		}

		@Override
		public void onError(String utteranceId)
		{
			if (CWhereBusApp.DebugMode())
			{
				Log.d(TAG, String.format(Locale.US, "on error - id=%s", utteranceId));
			}
			onUtteranceEnded(utteranceId);
		}

		@Override
		public void onError(String utteranceId, int errorCode)
		{
			super.onError(utteranceId, errorCode);
			if (CWhereBusApp.DebugMode())
			{
				Log.d(TAG, String.format(Locale.US, "on error %d - id=%s", errorCode, utteranceId));
			}
			onUtteranceEnded(utteranceId);
		}

		// Progress callbacks arrive on a TTS thread, so the queue work is moved to the UI thread.
		private void onUtteranceEnded(final String utteranceId)
		{
			CVoiceDirectionsHandler.this.m_pActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Only the final piece of a message, which carries the plain sequence id,
					// marks the audio item as finished; the split pieces from sendToTTS just let
					// the queue move on.
					if (!utteranceId.startsWith("partial"))
					{
						onMediaPlayCompleted(null);
					}
					// A call with no text only tries to send the next queued utterance.
					enqueueTTSSpeak(null, null, false);
				}
			});
		}
	};

	/**
	 * The colors dictionary starts empty so showByPassCoordsOnMap uses its default colors until
	 * the server sends its own.
	 */
	public CVoiceDirectionsHandler(CRalvirexActivity pActivity, CGoogleMapHandler googleMapsHandler, RelativeLayout RouteDirectionsTextLayout)
	{
		m_LastStepDist = 999999.0f;

		m_pActivity = pActivity;
		m_pMapHandler = googleMapsHandler;
		m_bNavigating = false;
		m_pNavigationColorsDict = new CDictionary();

		m_pRouteDirectionsTextLayout = RouteDirectionsTextLayout;

		// Directions use the app's default locale; initializeTTS maps its language to
		// m_CurrentLanguageCode.
		m_pNavigationLocale = CWhereBusApp.getDefaultLocale();
	}

	public void setNextStop(CRouteForMap.CMapStop nextStop)
	{
		m_pNextStop = nextStop;

		// Announces only when the stop differs from the last one seen, so repeated calls with the
		// same stop speak once; a change is recorded even when the announcement is turned off.
		if (m_pPrevNextStop == null ? m_pNextStop != null : !m_pPrevNextStop.equals(m_pNextStop))
		{
			m_pPrevNextStop = m_pNextStop;

			if (m_pNextStop != null && !isVoiceDirectionTypeDisabled(R.string.next_stop_title))
			{
				String s = String.format(Locale.US, "%s: %s", m_pActivity
						.getString(R.string.next_stop_title), m_pNextStop.getName().replace("/", " "));

				if (m_pNextStop.getGTFSFloor() != null)
				{
					s += " " + m_pActivity.getString(R.string.gtfs_floor_colon) + " " + m_pNextStop.getGTFSFloor();
				}

				if (m_pNextStop.getGTFSDock() != null)
				{
					s += " " + m_pActivity.getString(R.string.gtfs_dock_colon) + " " + m_pNextStop.getGTFSDock();
				}

				// Marked mandatory so onMediaPlayCompleted stops dropping queued items at this
				// one.
				speak(s, false, true, false, 0);

				if (CWhereBusApp.DebugMode())
				{
					Log.d(TAG, String.format(Locale.US, "voice direction = %s", s));
				}
			}
		}
	}

	/**
	 * A vehicle id is returned only once candidate matching has confirmed it, i.e. when the
	 * confirmed id equals the current candidate; an id set only from server messages gives null.
	 */
	public String getResolvedVehicleRef()
	{
		if (m_pVehicleRef != null && m_pCandidateVehicleRef != null && m_pVehicleRef
				.equals(m_pCandidateVehicleRef))
		{
			return m_pVehicleRef;
		}

		return null;
	}

	public boolean isUsingAndroidTTS()
	{
		return m_bUseAndroidTTS;
	}

	public void onNotificationFromServer(String sMessage, Integer duration)
	{
		// Server notifications are voiced only through TTS, with the alert sound first and the
		// text held on screen for the given duration or 4000 ms.
		if (isUsingAndroidTTS())
		{
			m_bAddNotificationSound = true;
			speak(sMessage, false, true, false, (duration == null ? 4000 : duration));
		}
	}

	public boolean canPostServerNotification()
	{
		return m_bCanPostServerNotification;
	}

	public ArrayList<CNavigationRoute> getBypassRoutes()
	{
		return m_pBypassRoutes;
	}

	/**
	 * Re-applies the night or day color to every bypass line; showByPassCoordsOnMap also draws any
	 * bypass that has no polyline yet.
	 */
	public void setNightMode(boolean bNightMode)
	{
		m_bNightMode = bNightMode;
		if (m_pBypassRoutes != null)
		{
			for (int i = 0; i < m_pBypassRoutes.size(); i++)
			{
				showByPassCoordsOnMap(m_pBypassRoutes.get(i), true);
			}
		}
	}

	public ArrayList<JSONObject> getCurrentNavigationSteps()
	{
		// Falls back to the main route's steps when no current route is set or it has no steps;
		// null when neither has steps.
		if (m_pCurrentNavigationRoute != null && m_pCurrentNavigationRoute.m_pNavigationSteps != null)
		{
			return m_pCurrentNavigationRoute.m_pNavigationSteps;
		}

		CNavigationRoute navigationRoute = getMainNavigationRoute();
		if (navigationRoute != null && navigationRoute.m_pNavigationSteps != null)
		{
			return navigationRoute.m_pNavigationSteps;
		}

		return null;
	}

	/**
	 * Null clears the selection; a different route replaces it and is drawn at once, while the
	 * same route again does nothing.
	 */
	public void setCurrentNavigationRoute(CNavigationRoute navigationRoute)
	{
		if (navigationRoute == null)
		{
			m_pCurrentNavigationRoute = null;
		} else if (m_pCurrentNavigationRoute == null || !m_pCurrentNavigationRoute.equals(navigationRoute))
		{
			m_pCurrentNavigationRoute = navigationRoute;
			showByPassCoordsOnMap(navigationRoute, true);
		}
	}

	/**
	 * A vehicle id in the response replaces the stored one; a missing id keeps the current value.
	 */
	public void onUpdateVehicleLocationResponse(CTrailcorderFIX.Cmessage_UpdateVehicleLocationResponse msg)
	{
		if (msg.getVehicleRef() != null)
		{
			m_pVehicleRef = msg.getVehicleRef();
		}

		CWhereBusApp.localStorageRemoveItem("lastNavigationVehicleRef");
	}

	public boolean hasPreRouteNavigation()
	{
		return m_bHasPreRouteNavigation;
	}

	/**
	 * Works only when the main route has directions and a pre-route trail was parsed; showing
	 * draws the trail and adds it to the bypass list once.
	 */
	public void showPreRouteNavigation(boolean bShow)
	{
		if (hasNavigationDirections() && m_pPreRouteNavigationTrail != null)
		{
			if (bShow)
			{
				if (!m_bPreRouteNavigationTrailVisible)
				{
					showByPassCoordsOnMap(m_pPreRouteNavigationTrail, true);
					m_pBypassRoutes.add(m_pPreRouteNavigationTrail);
					m_bPreRouteNavigationTrailVisible = true;
				}
			} else
			{
				// Hiding takes the trail off the list and the map; any exception, such as a second
				// hide when the polyline is already null, is ignored.
				try
				{
					m_pBypassRoutes.remove(m_pPreRouteNavigationTrail);
					m_pPreRouteNavigationTrail.m_pPolyline.remove();
					m_pPreRouteNavigationTrail.m_pPolyline = null;
				} catch (Exception ignored)
				{

				}

				m_bPreRouteNavigationTrailVisible = false;
			}
		}
	}

	public void resetMainNavigationRouteSteps()
	{
		CNavigationRoute mainNavigationRoute = getMainNavigationRoute();
		if (mainNavigationRoute != null)
		{
			mainNavigationRoute.resetAll();
		}
	}

	/**
	 * The polyline is removed from the map only when the route was in the bypass list; a null list
	 * or any other exception is ignored.
	 */
	public void removeObsoleteByPass(CNavigationRoute navigationRoute)
	{
		try
		{
			if (m_pBypassRoutes.remove(navigationRoute))
			{
				if (navigationRoute.m_pPolyline != null)
					navigationRoute.m_pPolyline.remove();
			}
		} catch (Exception ignored)
		{

		}
	}

	/**
	 * Records a GPS trace for the server while the server's direction attributes ask for it,
	 * skipping null or predicted locations.
	 */
	public void addLocationForNoDirections(
			CLLocation currentLocation,
			int indexOnTrail,
			int nextStopGTFSSeq)
	{
		// Tracing needs bit 0x01 or 0x02 of the attributes; the nav id is made on the first
		// accepted location.
		if (m_pDirectionsAttributes != null && ((m_pDirectionsAttributes & 0x03) != 0) && currentLocation != null && !currentLocation.isPredicted())
		{
			if (m_pNavID == null)
			{
				m_pNavID = generateNavID();
			}

			// The trace runs while a "no directions" message is active, or at all times when both
			// attribute bits are set; otherwise any trace longer than ten points is sent and the
			// trace is dropped.
			if ((m_PlayNoDirectionsNotificationCount > 0) || ((m_pDirectionsAttributes & 0x03) == 0x03))
			{
				if (m_pGPSTrace == null)
				{
					m_IndexOnTrailForGPSTrace = indexOnTrail;
					m_GPSTraceStartTime = currentLocation.getTime();
					m_NextStopGTFSSeqForGPSTrace = nextStopGTFSSeq;
					m_pGPSTrace = new ArrayList<>();
				}

				// A point is kept only if it moved from the last kept point and is at least one
				// second newer, e.g. fixes at 0 s, 0.5 s and 1.2 s keep the first and the third.
				if (m_pGPSTrace.size() == 0)
				{
					m_pGPSTrace.add(currentLocation);
				} else if (((currentLocation.distanceTo(m_pGPSTrace.get(m_pGPSTrace.size() - 1)) > 0) && (currentLocation.getTime() >= (m_pGPSTrace.get(m_pGPSTrace.size() - 1).getTime() + 1000))))
				{
					m_pGPSTrace.add(currentLocation);
				}

				// Send the trace every 10 minutes and start a new one
				if ((currentLocation.getTime() - m_pGPSTrace.get(0).getTime()) > (10 * 60000))
				{
					// Sends and clears the trace, then the recursive call starts a new trace with
					// this location as its first point and fresh start values.
					sendGPSTraceToServer(true);

					addLocationForNoDirections(currentLocation, indexOnTrail, nextStopGTFSSeq);
				}
			} else
			{
				if ((m_pGPSTrace != null) && (m_pGPSTrace.size() > 10))
				{
					sendGPSTraceToServer(true);
				}

				m_pGPSTrace = null;
			}
		}
	}

	/**
	 * Sends the trace as a start point plus semicolon-separated differences, with the trip length;
	 * the reply is ignored and nothing happens when there is no trace.
	 */
	public void sendGPSTraceToServer(boolean bClearTrace)
	{
		if (m_pGPSTrace == null) return;
		CTrailcorderFIX.Cmessage_UpdateGPSTraceRequest msg = new CTrailcorderFIX.Cmessage_UpdateGPSTraceRequest();

		if (m_pNavID == null)
		{
			m_pNavID = generateNavID();
		}

		// Without a nav id, bit 0x01 of the attributes is cleared and nothing is sent.
		if (m_pNavID == null)
		{
			m_pDirectionsAttributes &= ~0x01;
		} else
		{
			// The trace carries the route, the nav id and the trail index and stop where it began,
			// so the server can place it on the route.
			msg.setRouteGTFSID(m_pMapRoute.getRouteGTFSID());
			msg.setRouteNavID(m_pNavID);
			msg.setIndexOnTrail(m_IndexOnTrailForGPSTrace);
			msg.setNextStopGTFSSeq(m_NextStopGTFSSeqForGPSTrace);

			msg.setStartLatitude(m_pGPSTrace.get(0).getLatitude());
			msg.setStartLongitude(m_pGPSTrace.get(0).getLongitude());
			msg.setStartAccuracy((int) m_pGPSTrace.get(0).getAccuracy());
			msg.setStartMilli(m_pGPSTrace.get(0).getTime());

			// The codes select latitude (2), longitude (1), accuracy (3) and time (4) differences
			// between consecutive points.
			msg.setLatitudeDiffs(coordsToDiff(m_pGPSTrace, 2));
			msg.setLongitudeDiffs(coordsToDiff(m_pGPSTrace, 1));
			msg.setAccuracyDiffs(coordsToDiff(m_pGPSTrace, 3));
			msg.setTimeDiffs(coordsToDiff(m_pGPSTrace, 4));

			// Path length summed over all trace points, truncated to whole meters.
			double d = CLocationHandler.calcDistanceBetweenTrailIndexes(m_pGPSTrace, 0, m_pGPSTrace.size(), INVALID_DIST);
			msg.setTripDistance((int) d);

			// The request is sent once with no handling of the reply or of a failure.
			CServerFEDelegate feDelegate = new CServerFEDelegate()
			{
				@Override
				public void onServerResponse(CServerFE fe, CDictionary params, CTrailcorderFIX.Cmessage_Base msg) throws JSONException {}
				@Override
				public void onServerRequestFailed(CServerFE fe, CDictionary params) {}
			};

			RemoteData.submitFIXRequest(feDelegate, msg);
		}

		// Callers pass true to start a fresh trace on the next location.
		if (bClearTrace)
		{
			m_pGPSTrace = null;
		}
	}

	// Encodes the differences between consecutive trail points of the selected value as a ';'-separated list
	private String coordsToDiff(ArrayList<CLLocation> trail, int which)
	{
		// Codes selecting which value is differenced; they match the codes used by
		// sendGPSTraceToServer.
		int SUB_METERS = 3;
		int SUB_TIME = 4;
		int SUB_LATITUDE = 2;
		int SUB_LONGITUDE = 1;
		// Latitude and longitude differences are scaled by 10^8 and truncated to integers, e.g. a
		// change from 32.00000000 to 32.00001000 becomes 1000.
		int SUB_FACTOR_LATLON = 100000000;

		String ret = "";
		int iSize = trail.size();

		// n points yield n - 1 values; a trace of one point gives an empty string.
		for (int i = 0; i < (iSize - 1); i++)
		{
			Integer i0 = 0;
			if (which == SUB_LATITUDE)
			{
				// Each value is the next point minus this one, so a reader rebuilds the trail by
				// adding the values in order to the start point.
				i0 = (int) ((trail.get(i + 1).getLatitude() - trail.get(i).getLatitude()) * SUB_FACTOR_LATLON);
			} else if (which == SUB_LONGITUDE)
			{
				i0 = (int) ((trail.get(i + 1).getLongitude() - trail.get(i).getLongitude()) * SUB_FACTOR_LATLON);
			} else if (which == SUB_METERS)
			{
				i0 = (int) (trail.get(i + 1).getAccuracy() - trail.get(i).getAccuracy());
			} else if (which == SUB_TIME)
			{
				// Time differences are in milliseconds, cast to int.
				long lDiff = trail.get(i + 1).getTime() - trail.get(i).getTime();
				i0 = (int) lDiff;
			}

			// The first value has no leading separator, so the result reads like "1000;-250;0".
			if (i == 0)
			{
				ret = i0.toString();
			} else
			{
				ret = ret + ";" + i0.toString();
			}
		}

		return ret;
	}

	// Rebuilds locations from ';'-separated latitude/longitude differences, starting from the second entry
	public static void diffsToCoords(CLLocation baseLocation, String latDiffStr, String longDiffStr, ArrayList<CLLocation> outLocations)
	{
		// Same 10^8 scale that coordsToDiff uses.
		int SUB_FACTOR_LATLON = 100000000;

		String[] latDiffArr = latDiffStr.split(";");
		String[] lonDiffArr = longDiffStr.split(";");
		Double lat;
		Double lon;
		CLLocation prevLocation = baseLocation;
		CLLocation newLocation;


		// Lists of different lengths add nothing to the output.
		if (latDiffArr.length != lonDiffArr.length)
		{
			return;
		}

		// Element 0 is skipped and each later pair is added to the previous point, e.g. base
		// (32.0, 34.8) with "0;1000;2000" and "0;500;0" adds (32.00001, 34.800005) and then
		// (32.00003, 34.800005).
		for (int i = 1; i < latDiffArr.length; i++)
		{
			// An empty element, such as from a trailing separator, ends the decoding.
			if (latDiffArr[i].length() == 0 || lonDiffArr[i].length() == 0)
			{
				break;
			}
			lat = Double.parseDouble(latDiffArr[i]) / SUB_FACTOR_LATLON;
			lon = Double.parseDouble(lonDiffArr[i]) / SUB_FACTOR_LATLON;

			newLocation = new CLLocation(
					prevLocation.getLatitude() + lat,
					prevLocation.getLongitude() + lon);
			outLocations.add(newLocation);

			prevLocation = newLocation;
		}
	}

	/**
	 * Returns a hex SHA-1 id built from the server device id, the route GTFS id and the current
	 * time, so each navigation gets a new id; null when no route id is known or hashing fails.
	 */
	private String generateNavID()
	{
		if (m_pMapRoute != null && m_pMapRoute.getRouteGTFSID() != null)
		{
			try
			{
				// Hashes "deviceId|routeId|millis" followed by a fixed byte string.
				MessageDigest d = MessageDigest.getInstance("SHA-1");
				String s = String.format(Locale.US, "%s|%s|%d",
						CWhereBusApp.getServerDeviceID(),
						m_pMapRoute.getRouteGTFSID(),
						(new Date()).getTime());
				final byte[] b = s.getBytes("UTF-8");
				d.update(b, 0, b.length);

				d.update("NAV_ID_SALT_PLACEHOLDER".getBytes("UTF-8"));
				byte[] digest = d.digest();
				CFIXBinary bin = new CFIXBinary(digest);

				// The hex text of the 20-byte digest is the id.
				return bin.ToHex();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Builds the " and then ..." tail for the step after the current one when its maneuver point
	 * is closer than minDistFromNextCrossing meters along the trail; null otherwise or on any
	 * exception.
	 */
	public String fetchNextStepText(CNavigationRoute route, int minDistFromNextCrossing)
	{
		try
		{
			CNavigationRoutePlayParams params = route.m_pPlayNavigationParams;
			// The last step has no next step to chain.
			if (params.m_LastDirectionsStepIndex < (route.m_pNavigationSteps.size() - 1))
			{
				JSONObject s1 = route.m_pNavigationSteps.get(params.m_LastDirectionsStepIndex);
				JSONObject s2 = route.m_pNavigationSteps.get(params.m_LastDirectionsStepIndex + 1);

				JSONObject m1 = s1.getJSONObject("maneuver");
				JSONObject m2 = s2.getJSONObject("maneuver");

				// Maneuver indexes come from validateStep; a missing index (-1) or a next maneuver
				// behind the current one prevents chaining.
				int i1 = m1.optInt("maneuverIndexOnTrail", -1);
				int i2 = m2.optInt("maneuverIndexOnTrail", -1);

				if ((i1 >= 0) && (i2 >= i1))
				{
					// Trail distance between the two maneuvers, e.g. indexes 40 and 55 with 120 m
					// between them chain when the limit is 200 m.
					int dist = (int) CLocationHandler.calcDistanceBetweenTrailIndexes(route.m_pRouteCoordsForVoiceDirections, i1, i2, INVALID_DIST);
					if (dist < minDistFromNextCrossing)
					{
						// A throwaway play state placed at the current maneuver makes
						// getVoiceDirectionsText treat the next step as the upcoming one without
						// touching the real state's flags.
						CNavigationRoutePlayParams nextStepsParams = new CNavigationRoutePlayParams();
						nextStepsParams.m_LastDirectionsStepIndex = params.m_LastDirectionsStepIndex + 1;
						nextStepsParams.m_LastIndexOnTrailForVoiceDirections = i1;
						// When both maneuvers map to the same trail index, the start is moved one
						// back so it stays below the next maneuver's index.
						if (i1 == i2)
						{
							nextStepsParams.m_LastIndexOnTrailForVoiceDirections--;
						}
						nextStepsParams.m_LastContinueStep = params.m_LastContinueStep;
						nextStepsParams.m_LastDepartStep = params.m_LastDepartStep;
						nextStepsParams.m_LastDepartDirectionBearing = params.m_LastDepartDirectionBearing;

						// Called with no location, no distance prefix and no speaking, so only the
						// text is built; shared fields such as m_ArrowResID and m_LastStepDist are
						// still written by that call.
						String nextStepsText = getVoiceDirectionsText(route, nextStepsParams, null, false, false);
						if (nextStepsText != null)
						{
							// The leading space lets the caller append this directly to its own
							// sentence.
							return " " + m_pActivity.getString(R.string.voice_directions_and_then) + " " + nextStepsText;
						}
					}
				}
			}
		} catch (Exception ex)
		{
		}

		return null;
	}

	private Locale m_pNavigationLocale;
	private boolean m_bUseHebrewDirections;
    private boolean m_bHebrewTTSSupported = false;
	private CDictionary m_pNavigationColorsDict;

	/**
	 * Scans steps from m_LastDirectionsStepIndex, skips steps already passed, stops without text
	 * while inside a step, and for the first step ahead picks the nearest distance band not yet
	 * announced. It then builds the instruction from string resources, may add road names and the
	 * next step, and speaks it when bCanSpeak is set. Returns the text, or null when no band is
	 * due or nothing was built; it also updates the play state, the arrow, m_LastStepDist and the
	 * server-posting flag.
	 */
	private String getVoiceDirectionsText (CNavigationRoute route, CNavigationRoutePlayParams playParams, CLLocation rCurrLocation, boolean bCanUseDistances, boolean bCanSpeak)
	{
		String rVoiceDirections = null;
		String rDirectionsText;
		String rInstructionsText;
		int DirectionsTextResID;
		boolean bCanSpeakStreetNames;
		boolean bCanSpeakSpecialInstructions;
		boolean bCanUseDistancesForNavigation;
		boolean bSpeakArrivalText;

		int currentIndexOnTrail = playParams.m_LastIndexOnTrailForVoiceDirections;
		// Lane arrows are refreshed on every call, before the step scan.
		showNavigationArrows (route, currentIndexOnTrail);
		int stepsLen = route.m_pNavigationSteps.size();
		int startStep = playParams.m_LastDirectionsStepIndex;
		// The loop ends at the first step that is not behind the vehicle; only passed steps make
		// it go on.
		for (int step = startStep; step < stepsLen; step++)
		{
			JSONObject rDirectionsStep = route.m_pNavigationSteps.get (step);

			// get the direction type
			String ManeuverType, ManeuverModifier, Exit;
			ManeuverType = "turn";
			ManeuverModifier = "straight";
			Exit = "";
			// A step without a maneuver is treated as a plain straight turn.
			JSONObject rDirectionsStepManeuver = rDirectionsStep.optJSONObject ("maneuver");
			if ( rDirectionsStepManeuver != null )
			{
				ManeuverType = rDirectionsStepManeuver.optString ("type", "turn");
				ManeuverModifier = rDirectionsStepManeuver.optString ("modifier", "straight");
				Exit = rDirectionsStepManeuver.optString ("exit", "");
			}
			// Any step with real directions clears the "no directions" counter.
			if ( !ManeuverModifier.equals ("no directions") )
			{
				m_PlayNoDirectionsNotificationCount = 0;
			}
			if (CWhereBusApp.DebugMode())
			{
				Log.d ("RouteNavigator",
					   String.format(Locale.US, "index on trail = %d , step number = %d, ManeuverType=%s", currentIndexOnTrail, step, ManeuverType));
			}

			// get distance to step start in meters from current index on trail
			int stepFirstIndex, stepLastIndex;
			// Step bounds come from validateStep; -1 marks a step that was never placed on the
			// trail.
			stepFirstIndex = rDirectionsStep.optInt ("stepFirstIndexOnTrail", -1);
			stepLastIndex = rDirectionsStep.optInt ("stepLastIndexOnTrail", -1);
			// Meters along the voice trail from the current position to the step start.
			float Dist = CLocationHandler.calcDistanceBetweenTrailIndexes (route.m_pRouteCoordsForVoiceDirections, currentIndexOnTrail, stepFirstIndex, 1E08f);
			if ( currentIndexOnTrail >= stepFirstIndex && currentIndexOnTrail <= stepLastIndex )
			{
				// inside this step, start from the next step next time
				playParams.m_LastDirectionsStepIndex = step + 1;
				break;
			}
			else if ( currentIndexOnTrail >= stepFirstIndex )
			{
				// step already passed //
				if ( ManeuverType.equals ("depart") && ManeuverModifier.equals ("no directions") )
				{
					// A passed depart step without directions still voices the "no directions"
					// message and the distance to the following step, then the scan goes on.
					rDirectionsText = m_pActivity.getString (R.string.voice_directions_no_directions);
					// say the no directions message
					speak (rDirectionsText, false, false, false, 0);
					if (CWhereBusApp.DebugMode())
					{
						Log.d ("RouteNavigator",
							   String.format(Locale.US, "voice direction = %s", rDirectionsText));
					}
					// Distance text to the step after the one the scan started from; empty when
					// that step is under 100 m away or missing.
					rDirectionsText = buildNoInstructionNotification (route, currentIndexOnTrail, playParams.m_LastDirectionsStepIndex + 1);
					if ( rDirectionsText != null && rDirectionsText.length() > 0 )
					{
						// say "no directions" followed by another voice instruction
						speak (rDirectionsText, false, false, false, 0);
						if (CWhereBusApp.DebugMode())
						{
							Log.d ("RouteNavigator",
									String.format(Locale.US, "voice direction = %s", rDirectionsText));
						}
						// Setting 1 keeps GPS tracing on and stops the "and then" tail from being
						// added.
						m_PlayNoDirectionsNotificationCount = 1;
					}
				}
				// go on to the next step //
				continue;
			}

			// The flags belong to one step; reaching a new step clears them.
			if ( playParams.m_LastStepNotificationsFlagsIndex != step )
			{
				playParams.m_LastStepNotificationsFlagsIndex = step;
				playParams.m_LastStepNotificationsFlags = 0;
			}
			// The scan start is kept on this step until the vehicle enters it, so later calls see
			// it again for closer bands.
			playParams.m_LastDirectionsStepIndex = step;

			// enable notification posting to the server for far away distances
			m_bCanPostServerNotification = false;
			// Notifications may be posted to the server only while the next step is more than 150
			// m away.
			if ( Dist > 150f )
			{
				m_bCanPostServerNotification = true;
			}

			boolean bSpeakText = false;
			boolean bDistanceVoiceDisabled = false;
			boolean bUseDistanceText = false;
			boolean bCanAddNextStep = false;
			bCanSpeakStreetNames = false;
			bCanUseDistancesForNavigation = true;
			// Limit for chaining the following step: 200 m normally, 50 m when this step is under
			// 50 m away.
			int NextStepDistance = 200;
			int Flags = playParams.m_LastStepNotificationsFlags;
			rInstructionsText = "";
			DirectionsTextResID = 0;
			// Bands are tried from nearest to farthest and the first one whose bit is clear fires,
			// e.g. at 430 m with no bits set the 500 m band fires and sets 0x38; at 180 m the 200
			// m band then fires and sets 0x3C.
			if ( Dist < 50f && ( playParams.m_LastStepNotificationsFlags & 0x01 ) != 0x01 )
			{
				// set distance again in case we changed direction
				Dist = CLocationHandler.calcDistanceBetweenTrailIndexes (route.m_pRouteCoordsForVoiceDirections, currentIndexOnTrail, stepFirstIndex, 1E08f);
				// All six bits are set, so nothing more is said for this step.
				Flags |= 0x3F;
				// less than 50 meters
				NextStepDistance = 50;
				bSpeakText = true;
				// No "in about" prefix is used this close to the step.
				bCanUseDistancesForNavigation = false;
				bCanAddNextStep = true;
			}
			else if ( Dist < 100f && ( playParams.m_LastStepNotificationsFlags & 0x02 ) != 0x02 )
			{
				// less than 100 meters
				bDistanceVoiceDisabled = isVoiceDirectionTypeDisabled (R.string.voice_directions_in_about_100_meters);
				bSpeakText = true;
				Flags |= 0x3E;
				DirectionsTextResID = R.string.voice_directions_in_about_100_meters;
				if ( m_bUseHebrewDirections || m_bAllowNamesForAllLanguages )
				{
					// allow using street names but not if the user disabled it
					bCanSpeakStreetNames = !isVoiceDirectionTypeDisabled (R.string.voice_directions_street_names);
				}
			}
			else if ( Dist < 200f && ( playParams.m_LastStepNotificationsFlags & 0x04 ) != 0x04 )
			{
				// less than 200 meters
				bDistanceVoiceDisabled = isVoiceDirectionTypeDisabled (R.string.voice_directions_in_about_200_meters);
				bSpeakText = true;
				Flags |= 0x3C;
				DirectionsTextResID = R.string.voice_directions_in_about_200_meters;
				bCanAddNextStep = true;
			}
			else if ( Dist < 500f && ( playParams.m_LastStepNotificationsFlags & 0x08 ) != 0x08 )
			{
				// less than 500 meters
				bDistanceVoiceDisabled = isVoiceDirectionTypeDisabled (R.string.voice_directions_in_about_500_meters);
				bSpeakText = true;
				Flags |= 0x38;
				DirectionsTextResID = R.string.voice_directions_in_about_500_meters;
				bCanAddNextStep = true;
				if ( m_bUseHebrewDirections || m_bAllowNamesForAllLanguages )
				{
					// allow using street names but not if the user disabled it
					bCanSpeakStreetNames = !isVoiceDirectionTypeDisabled (R.string.voice_directions_street_names);
				}
			}
			else if ( Dist < 1000f && ( playParams.m_LastStepNotificationsFlags & 0x10 ) != 0x10 )
			{
				// less than 1 KM
				bDistanceVoiceDisabled = isVoiceDirectionTypeDisabled (R.string.voice_directions_in_about_1_km);
				bSpeakText = true;
				Flags |= 0x30;
				DirectionsTextResID = R.string.voice_directions_in_about_1_km;
				if ( m_bUseHebrewDirections || m_bAllowNamesForAllLanguages )
				{
					// allow using street names but not if the user disabled it
					bCanSpeakStreetNames = !isVoiceDirectionTypeDisabled (R.string.voice_directions_street_names);
				}
			}
			else if ( Dist < 1500f && ( playParams.m_LastStepNotificationsFlags & 0x20 ) != 0x20 )
			{
				// less than 1.5 KM
				bDistanceVoiceDisabled = isVoiceDirectionTypeDisabled (R.string.voice_directions_in_about_1500_meters);
				bSpeakText = true;
				Flags |= 0x20;
				DirectionsTextResID = R.string.voice_directions_in_about_1500_meters;
			}
			else if ( Dist > 1500f && Dist < ( m_LastStepDist - 200 ) )
			{
				// distance greater than 1.5 KM
				bSpeakText = true;
				// Far steps are re-announced only after the distance drops 200 m below the last
				// far announcement, e.g. said at 5000 m, next under 4800 m; this text is only
				// shown, never voiced.
				bDistanceVoiceDisabled = true;
				// dont allow using street names when playing "about xx KM"
				bCanSpeakStreetNames = false;
				// Distance in kilometers as a float passed to the resource format.
				rInstructionsText = String.format(Locale.US, m_pActivity.getString (R.string.voice_directions_in_about_X_KM), Dist / 1000f);
				bUseDistanceText = true;
			}

			if ( bSpeakText )
			{
				// The far branch records its distance here as the reference for the 200 m drop.
				// Any band announcement resets the reference, so the next far announcement is not
				// held back.
				if ( bUseDistanceText )
				{
					m_LastStepDist = Dist;
				}
				else
				{
					m_LastStepDist = 999999f;
				}
				int Index;
				bCanSpeakSpecialInstructions = false;
				bSpeakArrivalText = false;
				ArrayList<Integer> rInstructions = new ArrayList<> ();
				// The arrow is reset for each announcement; modifiers without a case, such as
				// straight, leave no arrow.
				m_ArrowResID = 0;
				// Maps the maneuver modifier to an arrow and to a direction string; unknown
				// modifiers use the straight string.
				switch (ManeuverModifier)
				{
				case "left":
					// need to turn left
					m_ArrowResID = R.drawable.ic_baseline_turn_left_24;
					Index = R.string.voice_directions_left;
					break;
				case "right":
					// need to turn right
					m_ArrowResID = R.drawable.ic_baseline_turn_right_24;
					Index = R.string.voice_directions_right;
					break;
				case "sharp left":
					// need to sharp left
					m_ArrowResID = R.drawable.ic_baseline_turn_left_24;
					Index = R.string.voice_sharp_left;
					break;
				case "sharp right":
					// need to sharp right
					m_ArrowResID = R.drawable.ic_baseline_turn_right_24;
					Index = R.string.voice_sharp_right;
					break;
				case "slight left":
					// need to slight left
					m_ArrowResID = R.drawable.ic_baseline_turn_slight_left_24;
					Index = R.string.voice_slight_left;
					break;
				case "slight right":
					// need to slight right
					m_ArrowResID = R.drawable.ic_baseline_turn_slight_right_24;
					Index = R.string.voice_slight_right;
					break;
				case "uturn":
					// need to make a uturn
					m_ArrowResID = R.drawable.ic_baseline_u_turn_left_24;
					Index = R.string.voice_directions_uturn;
					break;
				// Pickup-only and drop-off-only are said only when their preference is on,
				// otherwise the step is read as straight.
				case "pickupOnly":
					// need to pickup passengers
					if ( !isVoiceDirectionTypeDisabled (R.string.voice_directions_pickup_only) )
					{
						Index = R.string.voice_directions_pickup_only;
					}
					else {
						Index = R.string.voice_directions_straight;
					}
					break;
				case "dropoffOnly":
					// need to drop off passengers
					if ( !isVoiceDirectionTypeDisabled (R.string.voice_directions_dropoff_only) )
					{
						Index = R.string.voice_directions_dropoff_only;
					}
					else {
						Index = R.string.voice_directions_straight;
					}
					break;
				case "no directions":
					// no directions
					Index = R.string.voice_directions_straight;
					// Each announcement of a step with this modifier raises the counter; at 2 the
					// "no directions" message is added after the instruction.
					m_PlayNoDirectionsNotificationCount++;
					break;
				case "straight":
					// need to go straight
					Index = R.string.voice_directions_straight;
					break;
				default:
					// unknown direction
					Index = R.string.voice_directions_straight;
					break;
				}

				// Roundabout maneuvers get no arrow icon; the exit ordinal is said only for exits
				// 1 to 7.
				if ( ManeuverType.equals ("exit roundabout") || ( ManeuverType.equals ("roundabout") && Exit.length() > 0 ) || ManeuverType.equals ("roundabout turn") )
				{
					m_ArrowResID = 0;
					// Gender 2 picks the female form of each phrase throughout this switch.
					if ( m_UserGender == 2 )
					{
						// roundabout
						rInstructions.add (R.string.voice_directions_roundabout_exit_female);
					}
					else
					{
						// roundabout
						rInstructions.add (R.string.voice_directions_roundabout_exit);
					}
					if ( ManeuverType.equals ("roundabout turn") )
					{
						// when roundabout turn and the language is Hebrew or Russian, add the direction before the exit number
						if ( m_bUseHebrewDirections || m_pNavigationLocale.getLanguage().equals ("ru") )
						{
							rInstructions.add (Index);
						}
					}
					// Exit values other than "1" to "7" add no ordinal.
					if ( Exit.equals ("1") )
					{
						// 1st exit
						rInstructions.add (R.string.voice_directions_roundabout_exit_1st);
					}
					else if ( Exit.equals ("2") )
					{
						// 2nd exit
						rInstructions.add (R.string.voice_directions_roundabout_exit_2nd);
					}
					else if ( Exit.equals ("3") )
					{
						// 3rd exit
						rInstructions.add (R.string.voice_directions_roundabout_exit_3rd);
					}
					else if ( Exit.equals ("4") )
					{
						// 4th exit
						rInstructions.add (R.string.voice_directions_roundabout_exit_4th);
					}
					else if ( Exit.equals ("5") )
					{
						// 5th exit
						rInstructions.add (R.string.voice_directions_roundabout_exit_5th);
					}
					else if ( Exit.equals ("6") )
					{
						// 6th exit
						rInstructions.add (R.string.voice_directions_roundabout_exit_6th);
					}
					else if ( Exit.equals ("7") )
					{
						// 7th exit
						rInstructions.add (R.string.voice_directions_roundabout_exit_7th);
					}
					// Roundabout instructions may carry road names.
					bCanSpeakSpecialInstructions = true;
				}
				else if ( ManeuverType.equals ("end of road") )
				{
					// end of road turn
					if ( m_UserGender == 2 )
					{
						// end of road turn
						rInstructions.add (R.string.voice_directions_turn_at_end_of_road_female);
					}
					else
					{
						// end of road turn
						rInstructions.add (R.string.voice_directions_turn_at_end_of_road);
					}
					rInstructions.add (Index);
					bCanSpeakSpecialInstructions = true;
				}
				else if ( ManeuverType.equals ("new name") )
				{
					if ( m_UserGender == 2 )
					{
						// continue at the road
						rInstructions.add (R.string.voice_directions_continue_female);
					}
					else
					{
						// continue at the road
						rInstructions.add (R.string.voice_directions_continue);
					}
					rInstructions.add (Index);
					bCanSpeakSpecialInstructions = true;
				}
				else if ( ManeuverType.equals ("turn") || ManeuverType.equals ("on ramp") )
				{
					// A turn with a straight modifier is said as "continue" followed by the
					// straight string.
					if ( Index == R.string.voice_directions_straight )
					{
						if ( m_UserGender == 2 )
						{
							// continue
							rInstructions.add (R.string.voice_directions_continue_female);
						}
						else
						{
							// continue
							rInstructions.add (R.string.voice_directions_continue);
						}
					}
					else
					{
						if ( m_UserGender == 2 )
						{
							// do turn
							rInstructions.add (R.string.voice_directions_do_turn_female);
						}
						else
						{
							// do turn
							rInstructions.add (R.string.voice_directions_do_turn);
						}
					}
					// On-ramps swap turn arrows for ramp arrows on the same side.
					if ( ManeuverType.equals ("on ramp") )
					{
						// on ramp
						if ( m_ArrowResID == R.drawable.ic_baseline_turn_right_24 || m_ArrowResID == R.drawable.ic_baseline_turn_slight_right_24 )
						{
							m_ArrowResID = R.drawable.ic_baseline_ramp_right_24;
						}
						else if ( m_ArrowResID == R.drawable.ic_baseline_turn_left_24 || m_ArrowResID == R.drawable.ic_baseline_turn_slight_left_24 )
						{
							m_ArrowResID = R.drawable.ic_baseline_ramp_left_24;
						}
					}
					rInstructions.add (Index);
					bCanSpeakSpecialInstructions = true;
				}
				else if ( ManeuverType.equals ("merge") )
				{
					if ( m_UserGender == 2 )
					{
						// merge
						rInstructions.add (R.string.voice_directions_merge_female);
					}
					else
					{
						// merge
						rInstructions.add (R.string.voice_directions_merge);
					}
					// ramp arrow
					if ( m_ArrowResID == R.drawable.ic_baseline_turn_right_24 || m_ArrowResID == R.drawable.ic_baseline_turn_slight_right_24 )
					{
						m_ArrowResID = R.drawable.ic_baseline_ramp_right_24;
					}
					else if ( m_ArrowResID == R.drawable.ic_baseline_turn_left_24 || m_ArrowResID == R.drawable.ic_baseline_turn_slight_left_24 )
					{
						m_ArrowResID = R.drawable.ic_baseline_ramp_left_24;
					}
					rInstructions.add (Index);
					bCanSpeakSpecialInstructions = true;
				}
				else if ( ManeuverType.equals ("fork") || ManeuverType.equals ("off ramp") )
				{
					// Only left or right family modifiers produce a fork phrase; any other
					// modifier leaves the list empty, so nothing is said and no flags are
					// committed for this step.
					if ( Index == R.string.voice_directions_left || Index == R.string.voice_slight_left || Index == R.string.voice_sharp_left )
					{
						if ( m_UserGender == 2 )
						{
							// fork left
							rInstructions.add (R.string.voice_directions_fork_left_female);
						}
						else
						{
							// fork left
							rInstructions.add (R.string.voice_directions_fork_left);
						}
						// fork left
						m_ArrowResID = R.drawable.ic_baseline_fork_left_24;
					}
					else if ( Index == R.string.voice_directions_right || Index == R.string.voice_slight_right || Index == R.string.voice_sharp_right )
					{
						if ( m_UserGender == 2 )
						{
							// fork right
							rInstructions.add (R.string.voice_directions_fork_right_female);
						}
						else
						{
							// fork right
							rInstructions.add (R.string.voice_directions_fork_right);
						}
						// fork right
						m_ArrowResID = R.drawable.ic_baseline_fork_right_24;
					}
					// Forks may carry road names; off-ramps may not.
					if ( ManeuverType.equals ("fork") )
					{
						bCanSpeakSpecialInstructions = true;
					}
				}
				else if ( ManeuverType.equals ("continue") )
				{
					// A continue right after a continue with the same direction adds no text, so
					// the step is skipped silently.
					if ( playParams.m_LastContinueStep == step - 1 && playParams.m_LastContinueDirection == Index )
					{
						// same direction as the previous continue step, dont repeat it
						playParams.m_LastContinueStep = step;
					}
					else
					{
						if ( Index == R.string.voice_directions_uturn )
						{
							if ( m_UserGender == 2 )
							{
								// make uturn
								rInstructions.add (R.string.voice_directions_do_uturn_female);
							}
							else
							{
								// make uturn
								rInstructions.add (R.string.voice_directions_do_uturn);
							}
						}
						else {
							if ( m_UserGender == 2 )
							{
								// continue
								rInstructions.add (R.string.voice_directions_continue_female);
							}
							else
							{
								// continue
								rInstructions.add (R.string.voice_directions_continue);
							}
							rInstructions.add (Index);
						}
						bCanSpeakSpecialInstructions = true;
					}
					// The scan start moves past a continue step once it is handled, so it is never
					// announced again at closer bands.
					playParams.m_LastContinueStep = step;
					playParams.m_LastContinueDirection = Index;
					playParams.m_LastDirectionsStepIndex = step + 1;
				}
				else if ( ManeuverType.equals ("depart") )
				{
					// bearing_after maps to one of eight compass strings; a missing bearing (-1)
					// maps to the north string but the modifier string is said instead.
					int BearingAfter = rDirectionsStepManeuver.optInt ("bearing_after", -1);
					int BearingTextID = directionsBearingToText (BearingAfter);
					// A depart that follows a depart with the same compass text is not repeated.
					if ( playParams.m_LastDepartStep == step - 1 && playParams.m_LastDepartDirectionBearing == BearingTextID )
					{
						// same bearing as the previous depart step, dont repeat it
						playParams.m_LastDepartStep = step;
					}
					else
					{
						if ( m_UserGender == 2 )
						{
							// drive north/east/south/west
							rInstructions.add (R.string.voice_directions_continue_driving_female);
						}
						else
						{
							// drive north/east/south/west
							rInstructions.add (R.string.voice_directions_continue_driving);
						}
						if ( BearingAfter >= 0 )
						{
							rInstructions.add (BearingTextID);
						}
						else
						{
							rInstructions.add (Index);
						}
						bCanSpeakSpecialInstructions = true;
						// no "in about" distance text before the drive direction
						bCanUseDistancesForNavigation = false;
					}
					playParams.m_LastDepartStep = step;
					playParams.m_LastDepartDirectionBearing = BearingTextID;
					// Like continue, a depart step is handled once and the scan moves past it.
					playParams.m_LastDirectionsStepIndex = step + 1;
				}
				else if ( ManeuverType.equals ("arrive") )
				{
					// An arrival breaks the chain of depart steps, so the next depart is always
					// announced.
					playParams.m_LastDepartStep = -1;
					// Within 50 m, and only when speaking, the arrived phrase is used and the
					// server is asked for arrival and next-bus times; otherwise the will-arrive
					// phrase is used.
					if ( !( Dist > 50f ) && bCanSpeak )
					{
						if ( m_UserGender == 2 )
						{
							// arrived to the next stop
							rInstructions.add (R.string.voice_directions_arrived_to_stop_female);
						}
						else
						{
							// arrived to the next stop
							rInstructions.add (R.string.voice_directions_arrived_to_stop);
						}
						if ( rCurrLocation != null )
						{
							fetchAndPlayArrivalTimeToLastStop (rCurrLocation, currentIndexOnTrail);
						}
						bSpeakArrivalText = true;
					}
					else
					{
						if ( m_UserGender == 2 )
						{
							// will arrive to the next stop
							rInstructions.add (R.string.voice_directions_will_arrive_to_next_stop_female);
						}
						else
						{
							// will arrive to the next stop
							rInstructions.add (R.string.voice_directions_will_arrive_to_next_stop);
						}
					}
					// Pickup or drop-off restrictions at the stop are added after the arrival
					// phrase.
					if ( Index == R.string.voice_directions_pickup_only || Index == R.string.voice_directions_dropoff_only )
					{
						rInstructions.add (Index);
					}
					// An arrival never gets an "and then" tail.
					bCanAddNextStep = false;
				}
				else if ( ManeuverType.equals ("no directions") )
				{
					// no directions
					if ( m_PlayNoDirectionsNotificationCount < 2 )
					{
						// Steps of type "no directions" speak the message and the distance to the
						// following step while the counter is below 2, then set it to 3 so it is
						// not repeated; they add no instruction text.
						rDirectionsText = m_pActivity.getString (R.string.voice_directions_no_directions);
						// say the no directions message
						speak (rDirectionsText, bDistanceVoiceDisabled, false, false, 0);
						if ( !bDistanceVoiceDisabled )
						{
							if (CWhereBusApp.DebugMode())
							{
								Log.d ("RouteNavigator",
										String.format(Locale.US, "voice direction = %s", rDirectionsText));
							}
						}
						rDirectionsText = buildNoInstructionNotification (route, currentIndexOnTrail, playParams.m_LastDirectionsStepIndex + 1);
						if ( rDirectionsText != null && rDirectionsText.length() > 0 )
						{
							// say "no directions" followed by another voice instruction
							speak (rDirectionsText, bDistanceVoiceDisabled, false, false, 0);
							if ( !bDistanceVoiceDisabled )
							{
								if (CWhereBusApp.DebugMode())
								{
									Log.d ("RouteNavigator",
											String.format(Locale.US, "voice direction = %s", rDirectionsText));
								}
							}
						}
						m_PlayNoDirectionsNotificationCount = 3;
					}
				}

				// Text is built and flags are committed only when at least one phrase was
				// collected.
				if ( rInstructions.size() > 0 )
				{
					// With distances allowed, a band phrase is put first, or the far-distance text
					// is kept with a comma after it; otherwise any prefix is dropped.
					if ( bCanUseDistancesForNavigation && bCanUseDistances )
					{
						if ( bUseDistanceText )
						{
							// starting with about xx KM
							rInstructionsText = rInstructionsText + ",";
						}
						else
						{
							// starting with in about xx
							rInstructions.add (0, DirectionsTextResID);
							rInstructionsText = "";
						}
					}
					else
					{
						rInstructionsText = "";
					}

					// add the directions to the instructions
					rInstructionsText = rInstructionsText + m_pActivity.getString (rInstructions.get (0));
					for ( int direction = 1; direction < rInstructions.size(); direction++ )
					{
						rInstructionsText = rInstructionsText + " " + m_pActivity.getString (rInstructions.get (direction));
					}

					// The band bits are committed here, so a step that produced no phrases is
					// tried again on the next call.
					playParams.m_LastStepNotificationsFlags = Flags;

					if ( bCanSpeakSpecialInstructions )
					{
						// check if the step ref or name can be played
						String name = rDirectionsStep.optString ("ref", "");
						// A numeric road ref is said as "to road N", with the street name after it
						// when names are allowed, but only for turn-type modifiers.
						if ( name.length() > 0 && TextUtils.isDigitsOnly (name) )
						{
							if ( Index == R.string.voice_directions_right || Index == R.string.voice_directions_left ||
								 Index == R.string.voice_sharp_left || Index == R.string.voice_sharp_right || Index == R.string.voice_slight_left || Index == R.string.voice_slight_right )
							{
								// to road
								rInstructionsText = rInstructionsText + " " + String.format(Locale.US, "%s %s", m_pActivity.getString (R.string.voice_directions_to_road), name);
								if ( bCanSpeakStreetNames )
								{
									name = rDirectionsStep.optString ("name", "");
									if ( name.length() > 0 )
									{
										rInstructionsText = rInstructionsText + " " + name;
									}
								}
							}
						}
						else if ( bCanSpeakStreetNames )
						{
							// to road name
							name = rDirectionsStep.optString ("name", "");
							if ( name.length() > 0 )
							{
								if ( Index == R.string.voice_directions_right || Index == R.string.voice_directions_left ||
									 Index == R.string.voice_sharp_left || Index == R.string.voice_sharp_right || Index == R.string.voice_slight_left || Index == R.string.voice_slight_right )
								{
									// to road name
									rInstructionsText = rInstructionsText + " " + String.format(Locale.US, "%s %s", m_pActivity.getString (R.string.trip_plan_to_label), name);
								}
							}
						}
					}

					// The next step is chained only when no "no directions" message is active, the
					// band allows chaining and distances are in use.
					if ( m_PlayNoDirectionsNotificationCount == 0 && bCanAddNextStep && bCanUseDistances )
					{
						String rNextStepText = fetchNextStepText (route, NextStepDistance);
						if ( rNextStepText != null )
						{
							// add the next step text to the current step text
							rInstructionsText = rInstructionsText + rNextStepText;
							// Chaining also mutes the 100 m band, e.g. after a chained 500 m
							// announcement the bits are 0x3A and the 200 m band can still fire.
							playParams.m_LastStepNotificationsFlags |= 0x02;
						}
						if ( bCanSpeak )
						{
							// Both branches speak the same way; they differ only in whether the
							// tail was added.
							speak (rInstructionsText, bDistanceVoiceDisabled, bSpeakArrivalText, false, 0);
						}
					}
					else
					{
						if ( bCanSpeak )
						{
							speak (rInstructionsText, bDistanceVoiceDisabled, bSpeakArrivalText, false, 0);
						}
					}
					if ( bCanSpeak )
					{
						if (CWhereBusApp.DebugMode())
						{
							Log.d ("RouteNavigator",
									String.format(Locale.US, "voice direction = %s", rInstructionsText));
						}
					}

					// check if need to speak the no directions instruction
					if ( m_PlayNoDirectionsNotificationCount == 2 )
					{
						// The second announcement of a "no directions" step adds the message and
						// the distance to the following step.
						rDirectionsText = m_pActivity.getString (R.string.voice_directions_no_directions);
						// say the no directions message
						speak (rDirectionsText, bDistanceVoiceDisabled, false, false, 0);
						if ( !bDistanceVoiceDisabled )
						{
							if (CWhereBusApp.DebugMode())
							{
								Log.d ("RouteNavigator",
										String.format(Locale.US, "voice direction = %s", rDirectionsText));
							}
						}
						// Distance is measured to the step after the scan's current step.
						rDirectionsText = buildNoInstructionNotification (route, currentIndexOnTrail, playParams.m_LastDirectionsStepIndex + 1);
						if ( rDirectionsText != null && rDirectionsText.length() > 0 )
						{
							// say "no directions" followed by another voice instruction
							speak (rDirectionsText, bDistanceVoiceDisabled, false, false, 0);
							if ( !bDistanceVoiceDisabled )
							{
								if (CWhereBusApp.DebugMode())
								{
									Log.d ("RouteNavigator",
											String.format(Locale.US, "voice direction = %s", rDirectionsText));
								}
							}
						}
					}
					// The built text is returned even when it was not spoken, which is how
					// fetchNextStepText gets its tail.
					rVoiceDirections = rInstructionsText;
				}
			}
			else if ( ManeuverType.equals ("no directions") && m_PlayNoDirectionsNotificationCount < 2 )
			{
				// When no band is due, a "no directions" step still speaks its message once,
				// guarded by the counter.
				rDirectionsText = m_pActivity.getString (R.string.voice_directions_no_directions);
				// say the no directions message
				speak (rDirectionsText, bDistanceVoiceDisabled, false, false, 0);
				if ( !bDistanceVoiceDisabled )
				{
					if (CWhereBusApp.DebugMode())
					{
						Log.d ("RouteNavigator",
								String.format(Locale.US, "voice direction = %s", rDirectionsText));
					}
				}
				rDirectionsText = buildNoInstructionNotification (route, currentIndexOnTrail, playParams.m_LastDirectionsStepIndex + 1);
				if ( rDirectionsText != null && rDirectionsText.length() > 0 )
				{
					// say "no directions" followed by another voice instruction
					speak (rDirectionsText, bDistanceVoiceDisabled, false, false, 0);
					if ( !bDistanceVoiceDisabled )
					{
						if (CWhereBusApp.DebugMode())
						{
							Log.d ("RouteNavigator",
									String.format(Locale.US, "voice direction = %s", rDirectionsText));
						}
					}
				}
				// 3 blocks any further repeat of the message until a step with directions resets
				// the counter.
				m_PlayNoDirectionsNotificationCount = 3;
			}
			// only the first step that was not passed yet is handled
			break;
		}

		// Within the last ten steps posting to the server is allowed at any distance.
		if ( playParams.m_LastDirectionsStepIndex > stepsLen - 10 )
		{
			// at the last steps notify the server as soon as possible
			m_bCanPostServerNotification = true;
		}

		return (rVoiceDirections);
	}

    /**
     * Returns true when the user turned off the given kind of message; a missing preference counts
     * as enabled, and unknown string ids are never disabled.
     */
    private boolean isVoiceDirectionTypeDisabled(int stringResourceID){
        boolean playVoice = false;
        switch (stringResourceID){
            case R.string.next_stop_title:
                // Preferences are read on each call, so changes take effect on the next message.
                playVoice= PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_next_stop_key),true);
                break;
            case R.string.voice_directions_dropoff_only:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_dropoff_only_key),true);
                break;
            case R.string.voice_directions_estimated_time_at_last_stop:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_estimated_time_at_last_stop_key),true);
                break;
            case R.string.voice_directions_in_about_100_meters:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_in_about_100_meters_key),true);
                break;
            case R.string.voice_directions_in_about_1500_meters:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_in_about_1500_meters_key),true);
                break;
            case R.string.voice_directions_in_about_1_km:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_in_about_1_km_key),true);
                break;
            case R.string.voice_directions_in_about_200_meters:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_in_about_200_meters_key),true);
                break;
            case R.string.voice_directions_in_about_500_meters:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_in_about_500_meters_key),true);
                break;
            case R.string.voice_directions_next_bus:
                // Next-bus messages also need a flag in app local storage, which defaults to
                // false.
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_next_bus_key),true)
                        && CWhereBusApp.localStorageGetItem("driverNextBusNotificationsEnabled",false);
                break;
            case R.string.voice_directions_pickup_only:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_pickup_only_key),true);
                break;
            case R.string.voice_directions_speed_camera_ahead:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_speed_camera_key),true);
                break;
            case R.string.voice_directions_street_names:
                playVoice=PreferenceManager.getDefaultSharedPreferences(m_pActivity).getBoolean(m_pActivity.getString(R.string.voice_directions_street_names_key),true);
                break;
            default:
                return false;
        }
        // The switch holds whether to play, so the result is its negation.
        return !playVoice;
    }
    /**
     * Called for each location update: waits until the start announcement has played, copies the
     * trail once, and re-evaluates directions only after the vehicle moves more than 15 m from the
     * last used trail point. When that yields no text on the main route, it checks the speed
     * cameras ahead at most every 10 seconds.
     */
    public void playVoiceDirections(CLLocation pCurLocation,ArrayList<JSONObject> pSpeedCameras) {
        // Returns false until TTS is ready and the route announcement has played, so no direction
        // can come before it.
        if (!playNavigationStartedNotification())
            return;
        Date pCurrentTime=new Date();
        // The main route is used when no current route was chosen; getMainNavigationRoute never
        // returns null.
        CNavigationRoute pCurrentNavigation=m_pCurrentNavigationRoute;
        if (m_pCurrentNavigationRoute == null) {
            pCurrentNavigation=getMainNavigationRoute();
        }
        CNavigationRoutePlayParams pPlayParams=pCurrentNavigation.m_pPlayNavigationParams;
        // Nothing to do without steps or after the last step was passed.
        if (pCurrentNavigation.m_pNavigationSteps == null || pCurrentNavigation.m_pNavigationSteps.size() == 0 || pPlayParams.m_LastDirectionsStepIndex >= pCurrentNavigation.m_pNavigationSteps.size()) {
            return;//could not get directions
        }
        // Voice directions work on a copy of the trail, made once per route and reused afterwards.
        if (pCurrentNavigation.m_pRouteCoordsForVoiceDirections == null) {
            //copy trail coords for voice directions.
            String debugInfo="{steps:[";

            pCurrentNavigation.m_pRouteCoordsForVoiceDirections = new ArrayList<CLLocation>();
            for (int i = 0; i < pCurrentNavigation.m_pTrailCoords.size(); i++) {
                pCurrentNavigation.m_pRouteCoordsForVoiceDirections.add(pCurrentNavigation.m_pTrailCoords.get(i));
            }
            if (CWhereBusApp.DebugMode()) {
                // In debug mode each step JSON gets its position as stepNumber for the logs.
                for (int i = 0; i < pCurrentNavigation.m_pNavigationSteps.size(); i++) {
                    try {
                        pCurrentNavigation.m_pNavigationSteps.get(i).put("stepNumber", i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    debugInfo += pCurrentNavigation.m_pNavigationSteps.get(i).toString()+",";
                }
            }
            if (CWhereBusApp.DebugMode()) {
                debugInfo+="{}]}";
            }
        }
        // The index starts at 1 after resetAll, so the copied trail needs at least two points or
        // get throws.
        CLLocation lastLocationOnRouteForDirections = pCurrentNavigation.m_pRouteCoordsForVoiceDirections.get(pPlayParams.m_LastIndexOnTrailForVoiceDirections);
        // Straight-line distance from the last used trail point to the new location.
        float distaceFromLastDirectionLocation = lastLocationOnRouteForDirections.distanceTo(pCurLocation);
        // Below 15 m the position on the trail is not searched again and no direction is
        // evaluated.
        if (distaceFromLastDirectionLocation > 15.0f) {//we are more than 15 meters away from last point used for voice directions.
            //check if we reached next step.
            int newIndexInRouteForVoiceDirections= findNearestIndexOnRoute(pCurrentNavigation.m_pTrailCoords, pPlayParams.m_LastIndexOnTrailForVoiceDirections, pCurLocation, null);
            // Only the main route's positions go into the back log used for vehicle matching.
            if (pCurrentNavigation.equals(getMainNavigationRoute())) {
                addTrailIndexesBackLogEntry(newIndexInRouteForVoiceDirections);
            }
            //if distance from last location used for voice directions is more than 15 meter, just check if we reached new step and if so play voice directions.
            pPlayParams.m_LastIndexOnTrailForVoiceDirections = newIndexInRouteForVoiceDirections;
            // Distances are allowed and text is spoken on this path.
            String voiceDirectionText = getVoiceDirectionsText(pCurrentNavigation,pPlayParams,pCurLocation,true,true);
                if (voiceDirectionText == null || voiceDirectionText.length()==0) {
                    // Speed cameras are checked only on the main route, only when no direction was
                    // produced, and at most every 10 seconds.
                    if ((m_pLastSpeedCameraNotificationTime==null || (pCurrentTime.getTime()- m_pLastSpeedCameraNotificationTime.getTime())>10000) && pCurrentNavigation.equals(getMainNavigationRoute()) && pSpeedCameras!= null)
                    {
                        for (int i=0;i<pSpeedCameras.size();i++){
                            JSONObject pSpeedCamera=pSpeedCameras.get(i);
                            int speedCameraIndexOnTrail=pSpeedCamera.optInt("indexOnTrail",-1);
                            // Only the first camera in the list that lies ahead on the trail is
                            // considered.
                            if (speedCameraIndexOnTrail > newIndexInRouteForVoiceDirections){
                                m_pLastSpeedCameraNotificationTime=pCurrentTime;

                                // Trail distance to the camera, with 1500 passed as the last
                                // argument.
                                float distanceToSpeedCamera=CLocationHandler.calcDistanceBetweenTrailIndexes(pCurrentNavigation.m_pTrailCoords,newIndexInRouteForVoiceDirections,speedCameraIndexOnTrail,1500f);
                                if (distanceToSpeedCamera<1500) {
                                    // A copy of the bits shows whether this pass set a new band.
                                    int lastSpeedCameraNotificationsFlagsCopy=m_LastSpeedCameraNotificationsFlags;
                                    boolean speedCameraVoiceDirDisabled=isVoiceDirectionTypeDisabled(R.string.voice_directions_speed_camera_ahead);
                                    String sDistanceToSpeedCamera;
                                    if (m_UserGender==1)
                                        sDistanceToSpeedCamera=m_pActivity.getString(R.string.voice_directions_speed_camera_ahead_male)+" ";
                                    else
                                        sDistanceToSpeedCamera=m_pActivity.getString(R.string.voice_directions_speed_camera_ahead_female)+" ";
                                    // Bands are tried from nearest to farthest and each fires
                                    // once, like the step bands, e.g. at 450 m bit 8 is set and
                                    // the 500 m phrase is added.
                                    if (distanceToSpeedCamera<100.0f && ((m_LastSpeedCameraNotificationsFlags&2)==0)){
                                        sDistanceToSpeedCamera+=m_pActivity.getString(R.string.voice_directions_in_about_100_meters);
                                        m_LastSpeedCameraNotificationsFlags|=2;
                                        speedCameraVoiceDirDisabled=speedCameraVoiceDirDisabled|| isVoiceDirectionTypeDisabled(R.string.voice_directions_in_about_100_meters);

                                    }else if (distanceToSpeedCamera<200.0f && ((m_LastSpeedCameraNotificationsFlags&4)==0)){
                                        sDistanceToSpeedCamera+=m_pActivity.getString(R.string.voice_directions_in_about_200_meters);
                                        m_LastSpeedCameraNotificationsFlags|=4;
                                        speedCameraVoiceDirDisabled=speedCameraVoiceDirDisabled|| isVoiceDirectionTypeDisabled(R.string.voice_directions_in_about_200_meters);
                                    }else if (distanceToSpeedCamera<500.0f && ((m_LastSpeedCameraNotificationsFlags&8)==0)){
                                        sDistanceToSpeedCamera+=m_pActivity.getString(R.string.voice_directions_in_about_500_meters);
                                        m_LastSpeedCameraNotificationsFlags|=8;
                                        speedCameraVoiceDirDisabled=speedCameraVoiceDirDisabled|| isVoiceDirectionTypeDisabled(R.string.voice_directions_in_about_500_meters);

                                    }else if (distanceToSpeedCamera<1000.0f && ((m_LastSpeedCameraNotificationsFlags&16)==0)){
                                        sDistanceToSpeedCamera+=m_pActivity.getString(R.string.voice_directions_in_about_1_km);
                                        m_LastSpeedCameraNotificationsFlags|=16;
                                        speedCameraVoiceDirDisabled=speedCameraVoiceDirDisabled|| isVoiceDirectionTypeDisabled(R.string.voice_directions_in_about_1_km);
                                    }else if (distanceToSpeedCamera<1500.0f && ((m_LastSpeedCameraNotificationsFlags&32)==0)){
                                        sDistanceToSpeedCamera+=m_pActivity.getString(R.string.voice_directions_in_about_1500_meters);
                                        m_LastSpeedCameraNotificationsFlags|=32;
                                        speedCameraVoiceDirDisabled=speedCameraVoiceDirDisabled|| isVoiceDirectionTypeDisabled(R.string.voice_directions_in_about_1500_meters);
                                    }
                                    // Speaks only when a new band fired; the phrase is voiced only
                                    // if both the camera and that band are enabled.
                                    if (lastSpeedCameraNotificationsFlagsCopy!=m_LastSpeedCameraNotificationsFlags) {
                                        speak(sDistanceToSpeedCamera, speedCameraVoiceDirDisabled, true, false, 0);
                                    }
                                }else {
                                    // A camera 1.5 km or more away clears the bits, so the next
                                    // camera starts fresh.
                                    m_LastSpeedCameraNotificationsFlags = 0x000;

                                }
                                // Stops after the first camera ahead, whether or not anything was
                                // said.
                                break;
                            }
                        }

                    }

                }
            }
        }

    /**
     * Returns the time at which the vehicle passed a trail index in the range n to n + 2, scanning
     * the back log in insertion order, e.g. with entries 97, 99 and 101 and n = 100 it returns the
     * time for 101; 0 when none matches.
     */
    private long getBackLogTimeForIndex(int nIndexOnRoute) {
        if (m_pTrailIndexesBackLog == null)
            return 0;
        for (int i=0;i<m_pTrailIndexesBackLog.size();i++){
            CDictionary pTrailBackLogEntry=m_pTrailIndexesBackLog.get(i);
            // A negative or missing index ends the search with 0.
            int nEntryIndex=pTrailBackLogEntry.optInt("trailBackLogEntryIndex", -1);
            if (nEntryIndex<0)
                return 0;
            if (nEntryIndex<nIndexOnRoute)
                continue;

            // Entries more than two indexes past n are skipped and the scan goes on.
            if (nEntryIndex>=nIndexOnRoute && nEntryIndex< nIndexOnRoute+3)
                return pTrailBackLogEntry.optLong("trailBackLogEntryTime", 0);
        }
        return 0;
    }

    /**
     * Appends the trail index with the current time after dropping entries older than 5 minutes
     * from the head; entries are appended in time order, so the oldest are at the head.
     */
    private void addTrailIndexesBackLogEntry(int nNewIndexInRouteForVoiceDirections) {
        CDictionary pNewIndexesInRouteForVoiceDirection= new CDictionary();
        Date pCurrentTime=new Date();
        if (m_pTrailIndexesBackLog==null)
            m_pTrailIndexesBackLog=new ArrayList<CDictionary>();
        //remove items older than 5 minutes
        while (m_pTrailIndexesBackLog.size()>0 && m_pTrailIndexesBackLog.get(0).optLong("trailBackLogEntryTime", 0)< pCurrentTime.getTime()-300000)
            m_pTrailIndexesBackLog.remove(0);
        // A JSON put failure drops this entry silently.
        try {
            pNewIndexesInRouteForVoiceDirection.put("trailBackLogEntryIndex",nNewIndexInRouteForVoiceDirections);
            pNewIndexesInRouteForVoiceDirection.put("trailBackLogEntryTime",new Date().getTime());
            m_pTrailIndexesBackLog.add(pNewIndexesInRouteForVoiceDirection);
        } catch (JSONException e) {
        }
    }

    /**
     * Returns "about N" distance text to the step at nextstep, rounded: 100 to 2000 m goes to the
     * nearest 100 m, e.g. 1240 gives 1200; above 2000 m to the nearest km, e.g. 2600 gives 3.
     * Returns an empty string when the step is not ahead, is under 100 m away or does not exist.
     */
    private String buildNoInstructionNotification(CNavigationRoute pCurrentNavigation, int curIndexOnTrail, int nextstep) {
        String stepOverOnlyDistanceText="";
        try {
            // An index past the end throws and is caught, giving the empty string.
            int nextStepIndex =pCurrentNavigation.m_pNavigationSteps.get(nextstep).optInt("stepFirstIndexOnTrail",-1);
            if (nextStepIndex > curIndexOnTrail) {
                int nDistaceToIndex= (int)CLocationHandler.calcDistanceBetweenTrailIndexes(pCurrentNavigation.m_pRouteCoordsForVoiceDirections,curIndexOnTrail,nextStepIndex,100000000f);
                // Adding half the unit before integer division rounds to the nearest unit.
                if (nDistaceToIndex>=100 && nDistaceToIndex<=2000)
                    stepOverOnlyDistanceText=String.format(Locale.US,m_pActivity.getString(R.string.voice_directions_distance_meters),((nDistaceToIndex+50)/100)*100);
                else if (nDistaceToIndex>2000)
                    stepOverOnlyDistanceText=String.format(Locale.US,m_pActivity.getString(R.string.voice_directions_distance_kilometers),(nDistaceToIndex+500)/1000);
            }
        } catch (Exception ignored) {

        }
        return stepOverOnlyDistanceText;
    }


    /**
     * Asks the server for bus times when the vehicle arrives at a stop: the arrival time at the
     * route's last stop, and the next bus at the stop just reached; the reply goes to
     * onGetNextBusTimeResponse.
     */
    private void fetchAndPlayArrivalTimeToLastStop(final CLLocation curLocation,final int currentIndexOnTrail) {
        if (isVoiceDirectionTypeDisabled(R.string.voice_directions_estimated_time_at_last_stop) && isVoiceDirectionTypeDisabled(R.string.voice_directions_next_bus))
            return;

        CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest pBusFinderRequest = new CTrailcorderFIX.Cmessage_GetEfoBusNextBusTimeRequest();
        pBusFinderRequest.setAllDetailsResponse(true);
        // Looks up to four hours ahead and asks for each bus's trail index, which the response
        // handling uses for ordering and matching.
        pBusFinderRequest.setHoursAhead(4);
        pBusFinderRequest.setWithLastBusInfo(true);
        pBusFinderRequest.setRegionCode(CWhereBusApp.getCurrentRegionCode());
        pBusFinderRequest.setWithBusIndexOnTrail(true);

        if (curLocation != null) {
            pBusFinderRequest.setLongitude(curLocation.getLongitude());
            pBusFinderRequest.setLatitude(curLocation.getLatitude());
            // Query flag 1 and this vehicle's id are sent only when next-bus messages are off.
            if (isVoiceDirectionTypeDisabled(R.string.voice_directions_next_bus)) {
                pBusFinderRequest.setQueryFlags(1);
                if (m_pVehicleRef != null) {
                    pBusFinderRequest.setVehicleRef(m_pVehicleRef);
                }
            }
        }

        // Slot 0 is for the last stop and slot 1 for the current stop; a slot whose message is
        // turned off stays null.
        CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses pNextBuses[] = new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[2];

        // The last stop is the final element of the route's stop list.
        final CRouteForMap.CMapStop pLastStop = m_pRouteStops.get(m_pRouteStops.size() - 1);
        if (!isVoiceDirectionTypeDisabled(R.string.voice_directions_estimated_time_at_last_stop)) {
            CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses pNextBusTimeForLastStopRequest = new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses();
            pNextBusTimeForLastStopRequest.setFileLevelGTFSID(m_pMapRoute.getFileLevelGTFSID());
            pNextBusTimeForLastStopRequest.setRouteGTFSID(m_pMapRoute.getRouteGTFSID());
            pNextBusTimeForLastStopRequest.setStationGTFSID(pLastStop.getGTFSStopID());
            pNextBuses[0] = pNextBusTimeForLastStopRequest;
        }
        CRouteForMap.CMapStop pCurrentStop=null;
        if (!isVoiceDirectionTypeDisabled(R.string.voice_directions_next_bus) && m_pPrevNextStop != null) {
            CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses pNextBusTimeForCurrentStopRequest = new CTrailcorderFIX.Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses();
            pNextBusTimeForCurrentStopRequest.setFileLevelGTFSID(m_pMapRoute.getFileLevelGTFSID());
            pNextBusTimeForCurrentStopRequest.setRouteGTFSID(m_pMapRoute.getRouteGTFSID());
            pNextBusTimeForCurrentStopRequest.setStationGTFSID(m_pPrevNextStop.getGTFSStopID());
            pNextBuses[1] = pNextBusTimeForCurrentStopRequest;
            // The stop object is taken from the route list at position GTFS sequence minus 1.
            pCurrentStop= m_pRouteStops.get(m_pPrevNextStop.getGTFSSeq() - 1);
        }
        pBusFinderRequest.setNextBuses(pNextBuses);
        final CRouteForMap.CMapStop finalCurrentStop = pCurrentStop;
        RemoteData.submitFIXRequest(new CServerFEDelegate() {
            @Override
            public void onServerResponse(CServerFE fe, CDictionary params, CTrailcorderFIX.Cmessage_Base pMessage) {
                if (pMessage != null) {
                    // Only a response with message type 1104 is handled; any other reply and
                    // failures are ignored.
                    if (pMessage.header().getMsgType() == 1104) {
                        onGetNextBusTimeResponse((CTrailcorderFIX.Cmessage_GetNextBusTimeResponse) pMessage, pLastStop, finalCurrentStop, currentIndexOnTrail);
                    }
                }
            }

            @Override
            public void onServerRequestFailed(CServerFE fe, CDictionary params) {

            }
        }, pBusFinderRequest);
    }

    /**
     * pStartStop is the last stop and pNextBusStop is the stop just reached; MaxIndexOnTrail is
     * the vehicle's trail index at arrival. Speaks the next bus time and the arrival time at the
     * last stop, and uses the replies to confirm which vehicle the device rides.
     */
    private void onGetNextBusTimeResponse(CTrailcorderFIX.Cmessage_GetNextBusTimeResponse response, CRouteForMap.CMapStop pStartStop, CRouteForMap.CMapStop pNextBusStop, int MaxIndexOnTrail) {
        if(isVoiceDirectionTypeDisabled(R.string.voice_directions_estimated_time_at_last_stop) && isVoiceDirectionTypeDisabled(R.string.voice_directions_next_bus)) {
            return;
        }
        // With next-bus messages off only the last-stop arrival time is said, and only for this
        // vehicle's entry with a time still ahead.
        if(isVoiceDirectionTypeDisabled(R.string.voice_directions_next_bus)) {
            // we only need to say the estimated time of arrival at the last stop
            if(pStartStop == null || m_pVehicleRef == null) {
                return;
            }
            Date CurrentTime = new Date();
            if(response.getNextBuses() != null && response.getNextBuses().length > 0) {
                for(int i=0; i < response.getNextBuses().length; i++) {
                    CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses StopBusEntry = response.getNextBuses()[i];
                    if(StopBusEntry != null && StopBusEntry.getStationGTFSID().equals(pStartStop.getGTFSStopID())) {
                        if(StopBusEntry.getVehicleRef() != null && StopBusEntry.getVehicleRef().equals(m_pVehicleRef)) {
                            if (StopBusEntry.getNextBusTime() != null && StopBusEntry.getNextBusTime().getTime() > CurrentTime.getTime()) {
                                playEstimatedArrivalTime(StopBusEntry.getNextBusTime(), m_pActivity.getString(R.string.voice_directions_estimated_time_at_last_stop));
                            }
                        }
                    }
                }
            }
        }
        else {
            try {
                Date CurrentTime = new Date();

                CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses PotentialNextBusEntry = null;
                CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses RelevantNextBusEntry = null;
                CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses StopBusEntry = null;

                if (response.getNextBuses() != null && response.getNextBuses().length > 0) {
                    // Sorts entries by bus trail index, largest first, so buses farther along come
                    // first and the next bus behind follows the vehicle's own entry.
                    CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses SortedArr[] = response.getNextBuses();
                    // bubble sort of the nextBuses array according to bus index on trail (descending)
                    for(int i = 0; i < SortedArr.length - 1; i++) {
                        CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses Temp1 = SortedArr[i];
                        for(int j = i+1; j < SortedArr.length; j++) {
                            CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses Temp2 = SortedArr[j];
                            if (Temp1.getBusIndexOnTrail().intValue() < Temp2.getBusIndexOnTrail().intValue()) {
                                SortedArr[i] = Temp2;
                                SortedArr[j] = Temp1;
                                Temp1 = Temp2;
                            }
                        }
                    }
                    for (int i = 0; i < SortedArr.length; i++) {
                        CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses BusEntry = SortedArr[i];
                        // Only buses at or behind the vehicle's position are considered.
                        if (BusEntry != null && BusEntry.getBusIndexOnTrail().intValue() <= MaxIndexOnTrail) {
                            if (pNextBusStop != null && !isVoiceDirectionTypeDisabled(R.string.voice_directions_next_bus)) {
                                // find the next bus that will reach the first selected stop
                                if (BusEntry.getStationGTFSID().equals(pNextBusStop.getGTFSStopID())) {
                                    // The first matching entry at the current stop is taken as
                                    // this vehicle; the entry after it is the next bus.
                                    if (PotentialNextBusEntry == null) {
                                        // With no confirmed vehicle, a bus counts as a candidate
                                        // when its last position time is within 5 seconds of the
                                        // time this device passed the same trail index.
                                        if (m_pVehicleRef == null) {
                                            if (BusEntry.getVehicleRef() != null) {
                                                // A time gap above 5 seconds drops the candidate.
                                                if (Math.abs(getBackLogTimeForIndex(BusEntry.getBusIndexOnTrail().intValue()) - BusEntry.getLastBusTimestamp().getTime()) > 5000) {
                                                    // allow few seconds for time differences
                                                    m_pCandidateVehicleRef = null;
                                                } else {
                                                    if (m_pCandidateVehicleRef == null || !m_pCandidateVehicleRef.equals(BusEntry.getVehicleRef())) {
                                                        m_pCandidateVehicleRef = BusEntry.getVehicleRef();
                                                        m_CandidateVehicleRefCount = 1;
                                                    } else {
                                                        // The post-increment confirms on the third
                                                        // successive match: the count goes 1, then 2, then
                                                        // the check 2 >= 2 passes.
                                                        if (m_CandidateVehicleRefCount++ >= 2) {
                                                            m_pVehicleRef = m_pCandidateVehicleRef;
                                                            PotentialNextBusEntry = BusEntry;
                                                        }
                                                    }
                                                }
                                            }
                                        } else if (BusEntry.getVehicleRef() != null && m_pVehicleRef.equals(BusEntry.getVehicleRef())) {
                                            // A confirmed vehicle whose time no longer matches is
                                            // dropped when it is also the current candidate,
                                            // clearing everything found so far.
                                            if (Math.abs(getBackLogTimeForIndex(BusEntry.getBusIndexOnTrail().intValue()) - BusEntry.getLastBusTimestamp().getTime()) > 5000) {
                                                // allow few seconds for time differences
                                                if (m_pCandidateVehicleRef != null && m_pVehicleRef.equals(m_pCandidateVehicleRef)) {
                                                    m_pVehicleRef = null;
                                                    m_pCandidateVehicleRef = null;
                                                    PotentialNextBusEntry = null;
                                                    RelevantNextBusEntry = null;
                                                    StopBusEntry = null;
                                                }
                                            } else {
                                                PotentialNextBusEntry = BusEntry;
                                            }
                                        }
                                    } else if (RelevantNextBusEntry == null) {
                                        // The first entry after this vehicle at the same stop is
                                        // the next bus.
                                        RelevantNextBusEntry = BusEntry;
                                    }
                                }
                            }
                            // The last-stop arrival time is taken only from this vehicle's own
                            // entry.
                            if (pStartStop != null && StopBusEntry == null
                                    && !isVoiceDirectionTypeDisabled(R.string.voice_directions_estimated_time_at_last_stop)
                                    && m_pVehicleRef != null
                                    && BusEntry.getStationGTFSID().equals(pStartStop.getGTFSStopID())) {
                                if(BusEntry.getVehicleRef() != null && m_pVehicleRef.equals(BusEntry.getVehicleRef()) ) {
                                    StopBusEntry = BusEntry;
                                }
                            }
                        }
                    }
                }
                // The next bus is announced only when it is due within the next 15 minutes.
                if (RelevantNextBusEntry != null) {
                    if (RelevantNextBusEntry.getNextBusTime().getTime() > CurrentTime.getTime() &&
                        RelevantNextBusEntry.getNextBusTime().getTime() < CurrentTime.getTime() + 1000 * 60 * 15) {
                        // Whole minutes, rounded down, e.g. 7.5 minutes ahead gives 7.
                        playEstimatedNextBusTime((int) ((RelevantNextBusEntry.getNextBusTime().getTime() - CurrentTime.getTime()) / 60000));
                    }
                }
                if (StopBusEntry != null) {
                    // give the estimated arrival time at the last stop after a short delay
                    CTrailcorderFIX.Cmessage_GetNextBusTimeResponse.Cgroup_NextBuses pLastStopBusEntry = StopBusEntry;
                    // The arrival time is said 5 seconds later on the main thread, after the
                    // arrival and next-bus messages.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            playEstimatedArrivalTime(pLastStopBusEntry.getNextBusTime(), m_pActivity.getString(R.string.voice_directions_estimated_time_at_last_stop));
                        }
                    }, 5000L);
                }
            }
            catch(Exception e) {

            }
        }
    }

    /**
     * Says the next bus time in minutes: above 1 uses the minutes phrase, 0 or 1 the one-minute
     * phrase, and negative values say nothing.
     */
    private void playEstimatedNextBusTime(int EstimatedTimeMins) {
        String VoiceDirections = null;
        if(EstimatedTimeMins > 1) {
            VoiceDirections = String.format(Locale.US, m_pActivity.getString(R.string.voice_directions_estimated_next_bus_time_minutes), EstimatedTimeMins);
        }
        else if(EstimatedTimeMins < 0) {
            // negative estimate - nothing to say
        }
        else {
            // 0 or 1 minute
            VoiceDirections = m_pActivity.getString(R.string.voice_directions_estimated_next_bus_time_1_minute);
        }
        if(VoiceDirections != null) {
            speak(VoiceDirections, false, true, false, 0);
            if (CWhereBusApp.DebugMode()) {
                Log.d("RouteNavigator", String.format(Locale.US, "voice direction = %s", VoiceDirections));
            }
        }
    }

    /**
     * Says the sentence start followed by the time as hours and minutes in the device's time zone,
     * e.g. "... 14:05".
     */
    private void playEstimatedArrivalTime(Timestamp EstimatedTime, String StartOfSentence) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(EstimatedTime.getTime());
        int Hours = c.get(Calendar.HOUR_OF_DAY);
        int Minutes = c.get(Calendar.MINUTE);
        // Minutes are zero-padded to two digits.
        String VoiceDirections = String.format(Locale.US, "%s %d:%02d", StartOfSentence, Hours, Minutes);
        speak(VoiceDirections, false, true, false, 0);
        if (CWhereBusApp.DebugMode()) {
            Log.d("RouteNavigator", String.format(Locale.US, "voice direction = %s", VoiceDirections));
        }
    }

    /**
     * Shows lane arrows for the next intersection once it is within 1.5 km, using the
     * intersections that extractAllIntersectionsOnRoute placed on the trail; the cached next
     * intersection on the route object avoids scanning the whole list each time.
     */
    private void showNavigationArrows(CNavigationRoute pRoute, int CurrentIndexOnTrail) {
        if(CurrentIndexOnTrail <= 0) {
            return;
        }
        // Arrows appear only after speak has made the directions layout visible.
        if(!m_bDirectionsTextLayoutVisible) {
            return;
        }
        if(m_pNavDirectionArrowsLayout == null) {
            m_pNavDirectionArrowsLayout = m_pRouteDirectionsTextLayout.findViewById(R.id.nav_direction_arrows_layout);
        }
        try {
            // Once the vehicle passes the cached intersection, the scan moves forward from its
            // list position to the first intersection ahead; none left hides the arrows.
            if(CurrentIndexOnTrail > pRoute.m_NextIntersectionIndexOnTrail) {
                boolean bNextIntersectionFound = false;
                // The cached values are updated here; the lanes are drawn on a later call.
                for(int i = pRoute.m_NextIntersectionIndex; i < pRoute.m_pIntersections.size(); i++) {
                    JSONObject pIntersection = pRoute.m_pIntersections.get(i);
                    int IntersectionIndexOnTrail = pIntersection.optInt("intersectionIndexOnTrail", -1);
                    if(IntersectionIndexOnTrail > CurrentIndexOnTrail) {
                        bNextIntersectionFound = true;
                        pRoute.m_NextIntersectionIndexOnTrail = IntersectionIndexOnTrail;
                        pRoute.m_NextIntersectionIndex = i;
                        if (CWhereBusApp.DebugMode()) {
                            Log.d("RouteNavigator", String.format(Locale.US, "current index on trail = %d\nnext intersection index = %d\nnext intersection trail index=%d\nhas lanes = %d",
                                CurrentIndexOnTrail, i,
                                IntersectionIndexOnTrail,
                                pIntersection.optBoolean("intersectionHasLanes", false)?1:0));
                        }
                        break;
                    }
                }
                if(!bNextIntersectionFound) {
                    m_pNavDirectionArrowsLayout.setVisibility(View.GONE);
                }
            }
            else {
                // Before the cached intersection is reached its lanes are drawn once;
                // intersectionLanesVisible marks them as drawn.
                JSONObject pIntersection = pRoute.m_pIntersections.get(pRoute.m_NextIntersectionIndex);
                if(!pIntersection.optBoolean("intersectionHasLanes", false)) {
                    // no lane information for the next intersection
                    m_pNavDirectionArrowsLayout.setVisibility(View.GONE);
                }
                else if(!pIntersection.optBoolean("intersectionLanesVisible", false)) {
                    // All lane icons are hidden first, so lanes that are not present stay hidden.
                    for(int i = 0; i < m_pNavDirectionArrowsLayout.getChildCount(); i++) {
                        m_pNavDirectionArrowsLayout.getChildAt(i).setVisibility(View.GONE);
                    }
                    final int MAX_INTERSECTION_DISTANCE_TO_SHOW_ARROWS = 1500; // 1.5 km
                    // The lane layout is drawn only while the intersection is still ahead.
                    int IntersectionIndexOnTrail = pIntersection.optInt("intersectionIndexOnTrail", -1);
                    if(IntersectionIndexOnTrail <= CurrentIndexOnTrail) {
                        return;
                    }
                    // Distance is measured on the main trail, not the voice trail copy.
                    float DistanceToNextIntersection = CLocationHandler.calcDistanceBetweenTrailIndexes(pRoute.m_pTrailCoords, CurrentIndexOnTrail, IntersectionIndexOnTrail, 100000000.0f);
                    if(DistanceToNextIntersection > MAX_INTERSECTION_DISTANCE_TO_SHOW_ARROWS) {
                        // too far away from next intersection
                        m_pNavDirectionArrowsLayout.setVisibility(View.GONE);
                        return;
                    }
                    // Up to six lanes map to the six icon views; later lanes are skipped.
                    JSONArray pLanes = pIntersection.optJSONArray("lanes");
                    for (int i = 0; i < pLanes.length(); i++) {
                        JSONObject pLane = pLanes.optJSONObject(i);
                        if (pLane != null) {
                            boolean bValid = pLane.optBoolean("valid", false);
                            int LaneArrowId = 0;
                            switch (i) {
                                case 0:
                                    LaneArrowId = R.id.nav_direction_arrow_icon_0;
                                    break;
                                case 1:
                                    LaneArrowId = R.id.nav_direction_arrow_icon_1;
                                    break;
                                case 2:
                                    LaneArrowId = R.id.nav_direction_arrow_icon_2;
                                    break;
                                case 3:
                                    LaneArrowId = R.id.nav_direction_arrow_icon_3;
                                    break;
                                case 4:
                                    LaneArrowId = R.id.nav_direction_arrow_icon_4;
                                    break;
                                case 5:
                                    LaneArrowId = R.id.nav_direction_arrow_icon_5;
                                    break;
                                default:
                                    break;
                            }
                            if(LaneArrowId == 0) {
                                continue;
                            }
                            // The first indication sets the arrow; a second indication turns
                            // slight turns into ramps and straight into forks.
                            JSONArray pIndications = pLane.optJSONArray("indications");
                            if (pIndications != null && pIndications.length() > 0) {
                                int ArrowID = 0;
                                String indication = pIndications.optString(0, "");
                                if (indication.compareTo("uturn") == 0) {
                                    ArrowID = R.drawable.ic_baseline_u_turn_left_24;
                                } else if (indication.compareTo("sharp right") == 0) {
                                    ArrowID = R.drawable.baseline_turn_sharp_right_24;
                                } else if (indication.compareTo("right") == 0) {
                                    ArrowID = R.drawable.ic_baseline_turn_right_24;
                                } else if (indication.compareTo("slight right") == 0) {
                                    if(pIndications.length() > 1 && pIndications.optString(1, "").compareTo("straight") == 0) {
                                        // Ramp Right
                                        ArrowID = R.drawable.ic_baseline_ramp_right_24;
                                    }
                                    else {
                                        ArrowID = R.drawable.ic_baseline_turn_slight_right_24;
                                    }
                                } else if (indication.compareTo("straight") == 0) {
                                    if(pIndications.length() > 1 && pIndications.optString(1, "").compareTo("right") == 0) {
                                        // Fork Right
                                        ArrowID = R.drawable.ic_baseline_fork_right_24;
                                    }
                                    else if(pIndications.length() > 1 && pIndications.optString(1, "").compareTo("left") == 0) {
                                        // Fork Left
                                        ArrowID = R.drawable.ic_baseline_fork_left_24;
                                    }
                                    else {
                                        ArrowID = R.drawable.baseline_straight_24;
                                    }
                                } else if (indication.compareTo("slight left") == 0) {
                                    if(pIndications.length() > 1 && pIndications.optString(1, "").compareTo("straight") == 0) {
                                        // Ramp Left
                                        ArrowID = R.drawable.ic_baseline_ramp_left_24;
                                    }
                                    else {
                                        ArrowID = R.drawable.ic_baseline_turn_slight_left_24;
                                    }
                                } else if (indication.compareTo("left") == 0) {
                                    ArrowID = R.drawable.ic_baseline_turn_left_24;
                                } else if (indication.compareTo("sharp left") == 0) {
                                    ArrowID = R.drawable.baseline_turn_sharp_left_24;
                                }
                                if (ArrowID != 0 && LaneArrowId != 0) {
                                    ImageView arrowView = (ImageView) m_pNavDirectionArrowsLayout.findViewById(LaneArrowId);
                                    if(arrowView != null) {
                                        arrowView.setVisibility(View.VISIBLE);
                                        arrowView.setImageResource(ArrowID);
                                        // Lanes valid for the route are tinted white and the
                                        // others dark grey.
                                        if (bValid) {
                                            arrowView.setImageTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.white)));
                                        } else {
                                            arrowView.setImageTintList(ColorStateList.valueOf(m_pActivity.getResources().getColor(R.color.dark_grey)));
                                        }
                                    }
                                }
                            }
                        }
                        try {
                            // The intersection is marked as drawn and the container shown once any
                            // lane was handled.
                            pIntersection.put("intersectionLanesVisible", true);
                            m_pNavDirectionArrowsLayout.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        }
        catch(Exception e) {
            // Any failure, such as a missing lanes array, hides the arrows.
            m_pNavDirectionArrowsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the text with the current arrow and, when voice is on, queues it for audio;
     * bSkipDisplay in fact suppresses only the voice, and the text is still shown. bMandatory
     * protects the audio item from being dropped, and DisplayDurationMSecs holds the text against
     * later messages.
     */
    private void speak(String directions, boolean bSkipDisplay, boolean bMandatory, boolean bAppendDirectionsText, long DisplayDurationMSecs) {
        String displayText;
        // In Hebrew mode the shown text keeps Hebrew letters and all non-Hebrew characters but
        // drops other marks of the Hebrew block, such as vowel points; the spoken text is not
        // changed.
        if(m_bUseHebrewDirections) {
            // drop characters of the Hebrew block that are not letters (such as vowel points)
            char[] chars = directions.toCharArray();
            displayText = "";
            for (int i = 0; i < chars.length; i++) {
                if(chars[i] >= (char) 0x5d0 && chars[i] <= (char) 0x5ea) { // Hebrew letters range
                    displayText = displayText + chars[i];
                }
                else if(chars[i] < (char) 0x590 || chars[i] > (char) 0x5ff) { // not Hebrew
                    displayText = displayText + chars[i];
                }
            }
        }
        else {
            displayText = directions;
        }
        // The first call shows the layout and looks up its text and arrow views.
        if(m_pRouteDirectionsTextLayout != null) {
            if (!m_bDirectionsTextLayoutVisible) {
                m_bDirectionsTextLayoutVisible = true;
                m_pRouteDirectionsTextLayout.setVisibility(View.VISIBLE);
                m_pRouteDirectionsTextView = m_pRouteDirectionsTextLayout.findViewById(R.id.nav_route_directions_text);
                m_pRouteDirectionsArrowIconView = m_pRouteDirectionsTextLayout.findViewById(R.id.nav_direction_arrow_icon);
            }
            // directions text
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(m_pActivity);
            // The font preference is doubled and capped at 36 sp, e.g. 15 gives 30 and 20 gives
            // 36.
            int FontSize = sharedPreferences.getInt(m_pActivity.getString(R.string.driver_mode_notification_font_size_key), 12) * 2;
            if(FontSize > 36) {
                FontSize = 36;
            }
            if (m_LastDirectionsFontSize != FontSize) {
                m_pRouteDirectionsTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FontSize);
                m_LastDirectionsFontSize = FontSize;
            }
            Date CurrentTime = new Date();
            // New text replaces the old one only when no hold is active or the hold has run out,
            // e.g. a 4000 ms notification keeps its text for 4 seconds.
            if(m_LastDirectionsDisplayDuration == 0 || (CurrentTime.getTime() - m_LastDirectionsDisplayTime.getTime()) > m_LastDirectionsDisplayDuration) {
                // Appending adds to the text already shown rather than replacing it.
                if(bAppendDirectionsText) {
                    m_pRouteDirectionsTextView.setText(m_pRouteDirectionsTextView.getText() + displayText);
                }
                else {
                    m_pRouteDirectionsTextView.setText(displayText);
                }
                // The arrow image is reloaded only when it changes; 0 hides the icon.
                if (m_ArrowResID != 0) {
                    if (m_LastArrowID != m_ArrowResID) {
                        m_pRouteDirectionsArrowIconView.setImageResource(m_ArrowResID);
                        m_LastArrowID = m_ArrowResID;
                        m_pRouteDirectionsArrowIconView.setVisibility(View.VISIBLE);
                    }
                } else {
                    m_pRouteDirectionsArrowIconView.setVisibility(View.INVISIBLE);
                    m_LastArrowID = m_ArrowResID;
                }
                m_LastDirectionsDisplayDuration = DisplayDurationMSecs;
                m_LastDirectionsDisplayTime = CurrentTime;
            }
        }
        // say it out loud
        if(m_bVoiceDirectionsEnabled && !m_bVoiceDirectionsOff && !bSkipDisplay) {
            // Audio needs TTS set up, either by the engine or by enableDefaultTTS.
            if(m_bTTSInitialized) {
                // Before the first direction an empty text is fetched, reusing the current
                // sequence number.
                if (m_SpeakCount == 0) {
                    // play an empty sound file before the first direction
                    fetchAndPlaySoundFile("", true, false);
                }
                m_SpeakCount++;
                // Hebrew mode without Android TTS fetches a server mp3; otherwise the text itself
                // is queued as the audio item.
                if (m_bUseHebrewDirections && !m_bUseAndroidTTS) {
                    fetchAndPlaySoundFile(directions, false, bMandatory);
                } else {
                    // The sequence number is taken now, so messages play in the order speak was
                    // called.
                    m_LastAudioFileSeq++;
                    playSoundFile(directions, m_LastAudioFileSeq, bMandatory);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////
    private void showDirectionsTrailOnMap(CNavigationRoute pRoute) {
        // Debug only: builds a route from the direction steps' own geometry and draws it, to
        // compare with the route trail.
        try {
            CDictionary pNavigation = new CDictionary(pRoute.m_pNavigationDirections);

            JSONArray mapRoutes = pNavigation.optJSONArray("routes");
            if (mapRoutes != null && mapRoutes.length() > 0) {
                JSONObject pMapRoute = mapRoutes.optJSONObject(0);
                // A one-element list serves as a mutable start index for the step alignment.
                ArrayList<Integer> pIndicesOnTrail = new ArrayList<Integer>();
                int StartIndexOnTrail = 0;
                pIndicesOnTrail.add(Integer.valueOf(StartIndexOnTrail));
                ArrayList<CLLocation> navDirectionsTrailCoords = new ArrayList<CLLocation>();
                ArrayList<JSONObject> navDirectionsSteps = new ArrayList<JSONObject>();
                CNavigationRoute pDirectionsRoute = new CNavigationRoute(navDirectionsTrailCoords, navDirectionsSteps);
                // cleanTrail is true, so the trail is built from the steps' geometry as they are
                // read.
                extractNavigationRouteSteps(navDirectionsTrailCoords, pIndicesOnTrail, pMapRoute, navDirectionsSteps, true, true);
                showByPassCoordsOnMap(pDirectionsRoute, true);
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the server directions of a route into steps placed on its existing trail, then finds
     * the intersections; returns at once while no directions are stored.
     */
    public void extractNavigationSteps(CNavigationRoute pRoute) {
        if(pRoute.m_pNavigationDirections == null || pRoute.m_pNavigationDirections.length() == 0) {
            return;
        }

        ArrayList<JSONObject> pNavigationSteps = new ArrayList<JSONObject>();

        try {
            CDictionary pNavigation = new CDictionary(pRoute.m_pNavigationDirections);

            JSONArray mapRoutes = pNavigation.optJSONArray("routes");
            if (mapRoutes != null && mapRoutes.length() > 0) {
                JSONObject pMapRoute = mapRoutes.optJSONObject(0);

                ArrayList<Integer> pIndicesOnTrail = new ArrayList<Integer>();
                int StartIndexOnTrail = 0;
                pIndicesOnTrail.add(Integer.valueOf(StartIndexOnTrail));

                // cleanTrail is false, so steps are matched to the route's own trail, which stays
                // unchanged.
                extractNavigationRouteSteps(pRoute.m_pTrailCoords, pIndicesOnTrail, pMapRoute, pNavigationSteps, true, false);
                if(CWhereBusApp.DebugMode()) {
                    showDirectionsTrailOnMap(pRoute);
                }
            }
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        // Steps are replaced even when parsing failed, leaving an empty list.
        pRoute.m_pNavigationSteps = pNavigationSteps;

        // Intersections are placed after the steps, since they are read from the steps.
        extractAllIntersectionsOnRoute(pRoute);
    }

    // -----------------------------------------------------------------------------------------
    // extractAllIntersectionsOnRoute
    //
    // Extract all intersections on the route.
    // -----------------------------------------------------------------------------------------
    private void extractAllIntersectionsOnRoute(CNavigationRoute navigationRoute) {
        // Places each step's intersections on the trail in route order and stores their trail
        // index in the intersection JSON.
        if (navigationRoute != null && navigationRoute.m_pNavigationSteps != null &&
            navigationRoute.m_pNavigationSteps.size() > 0) {

            CLLocation location;
            int lastStepIntersectionIndexOnTrail;
            int intersectionIndexOnTrail = 0;
            JSONArray intersections;
            JSONArray lanes;

            for (int stepIndex = 0; stepIndex < navigationRoute.m_pNavigationSteps.size(); stepIndex++) {
                JSONObject jsonObject = navigationRoute.m_pNavigationSteps.get(stepIndex);

                if (jsonObject != null) {
                    intersections = jsonObject.optJSONArray("intersections");

                    if (intersections != null && intersections.length() > 0) {
                        for (int intersectionIndex = 0; intersectionIndex < intersections.length(); intersectionIndex++) {
                            jsonObject = intersections.optJSONObject(intersectionIndex);

                            try {

                                JSONArray location2D = jsonObject.optJSONArray("location");

                                location = new CLLocation(location2D.getDouble(1), location2D.getDouble(0));

                                lastStepIntersectionIndexOnTrail = intersectionIndexOnTrail;
                                // Each search starts at the previous intersection's index, so
                                // indexes only move forward.
                                intersectionIndexOnTrail = findNextIndexOnRoute(navigationRoute.m_pTrailCoords, intersectionIndexOnTrail, location);

                                // An intersection mapped to the same or an earlier index is not
                                // added.
                                if (intersectionIndexOnTrail > lastStepIntersectionIndexOnTrail) {
                                    jsonObject.put("intersectionIndexOnTrail", intersectionIndexOnTrail);

                                    lanes = jsonObject.optJSONArray("lanes");

                                    if (lanes != null && lanes.length() > 0) {
                                        jsonObject.put("intersectionHasLanes", true);
                                    }

                                    // Intersections with lanes get intersectionHasLanes, which
                                    // showNavigationArrows checks.
                                    navigationRoute.m_pIntersections.add(jsonObject);
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // extractNavigationRouteSteps
    //
    // Extract directions steps JSONArray from the route.
    // -----------------------------------------------------------------------------------------
    public void extractNavigationRouteSteps(	ArrayList<CLLocation> trailCoords,
                                                ArrayList<Integer> lastPossibleIndex, JSONObject jsonRoute,
                                                ArrayList<JSONObject> pNavigationSteps, boolean isMatchingJson,
                                                boolean cleanTrail) {
        // Reads legs and their steps, keeps steps that have full geometry and pass validateStep,
        // and adds them to pNavigationSteps with their trail indexes. lastPossibleIndex holds one
        // index that validateStep moves forward, so each step is searched after the previous one.
        // With cleanTrail the step geometry is appended to trailCoords first, so the trail is
        // built from the steps; legs holding "matchings" are parsed again from their first match
        // with isMatchingJson false.
        try {

            JSONArray legs = jsonRoute.optJSONArray("legs");

            if (legs != null && legs.length() > 0) {
                boolean departFound = false;
                JSONArray steps;
                JSONObject leg;
                JSONObject manuever;

                for (int legIndex = 0; legIndex < legs.length(); legIndex++) {
                    leg = legs.optJSONObject(legIndex);

                    if (leg != null) {
                        if (leg.has("steps")) {
                            steps = leg.optJSONArray("steps");

                            // For matched routes one depart step is allowed per leg; in the
                            // recursive call the flag carries across legs.
                            if (isMatchingJson) {
                                departFound = false;
                            }

                            if (steps != null && steps.length() > 0) {

                                for (int i = 0; i < steps.length(); i++) {

                                    JSONObject step = steps.optJSONObject(i);

                                    if (step != null) {
                                        double distance = step.optDouble("distance", 0);
                                        // Geometry is [longitude, latitude]; a point with fewer
                                        // than two values makes the whole step invalid.
                                        ArrayList<CLLocation> stepTrailCoords = new ArrayList<CLLocation>();
                                        boolean isValid = true;

                                        JSONObject geometry = step.optJSONObject("geometry");

                                        if (geometry != null) {

                                            JSONArray geometryCoords = geometry.optJSONArray("coordinates");

                                            if (geometryCoords != null) {

                                                for (int c = 0; c < geometryCoords.length(); c++) {
                                                    JSONArray trailCoordinate = geometryCoords.optJSONArray(c);

                                                    // The order is swapped into latitude, longitude for
                                                    // CLLocation.
                                                    if (trailCoordinate != null && trailCoordinate.length() >= 2) {
                                                        stepTrailCoords.add(new CLLocation(trailCoordinate.getDouble(1), trailCoordinate.getDouble(0)));
                                                    }
                                                    else {
                                                        //Invalid step. should not track it.
                                                        //Break the loop and do not added the step to the result array.
                                                        isValid = false;
                                                        break;
                                                    }
                                                }

                                                if (isValid) {

                                                    // Coordinates are appended before the step is
                                                    // validated, so a step rejected later still adds its
                                                    // points to the trail.
                                                    if (cleanTrail) {
                                                        // Add the step coords to the route coords array.
                                                        for (int v = 0; v < stepTrailCoords.size(); v++) {
                                                            trailCoords.add(stepTrailCoords.get(v));
                                                        }
                                                    }

                                                    // Validate the step.
                                                    manuever = step.optJSONObject("maneuver");

                                                    if (manuever != null) {

                                                        // A step without a type is rejected later by
                                                        // validateStep.
                                                        String maneuverType = manuever.optString("type", "");

                                                        // A depart step is valid only in case that we did not add a depart step type before.
                                                        if (!maneuverType.equals("depart")) {

                                                            if (maneuverType.equals("arrive")) {

                                                                if (!isMatchingJson) {
                                                                    // Only the arrive step of the last step of the last leg is checked,
                                                                    // any other arrive step is not added.
                                                                    if (legIndex != legs.length() - 1 || i != steps.length() - 1) {
                                                                        continue;
                                                                    }
                                                                }

                                                                // Arrive steps are validated the same way but only
                                                                // move the start index.
                                                                isValid = validateStep(trailCoords, lastPossibleIndex,
                                                                        stepTrailCoords, distance, step, manuever);
                                                            }
                                                            else {
                                                                // Check if the direction start with a valid point already added to the trail coords array.
                                                                // In case it is, then, according to distance diff, check for the first and last points indexes on the route.
                                                                isValid = validateStep(trailCoords, lastPossibleIndex, stepTrailCoords,
                                                                        distance, step, manuever);
                                                            }
                                                        }
                                                        else if (!departFound) {
                                                            // Only the first depart step is validated; later
                                                            // ones are dropped.
                                                            isValid = validateStep(trailCoords, lastPossibleIndex, stepTrailCoords,
                                                                    distance, step, manuever);
                                                            departFound = true;
                                                        }
                                                        else {
                                                            isValid = false;
                                                        }
                                                    }
                                                    else {
                                                        isValid = false;
                                                    }
                                                }
                                            }
                                            else {
                                                isValid = false;
                                            }
                                        }
                                        else {
                                            isValid = false;
                                        }

                                        // Add the valid step to the array.
                                        if (isValid) {
                                            // Marks whether the step came from the route itself or
                                            // from a nested match.
                                            step.put("isMainRouteStep", isMatchingJson);
                                            pNavigationSteps.add(step);
                                        }
                                    }
                                }
                            }
                        } else if (leg.has("matchings")) {

                            // A leg without steps may hold matchings; only the first match is
                            // used.
                            JSONArray matchings = leg.optJSONArray("matchings");

                            if (matchings != null && matchings.length() > 0) {

                                JSONObject match = matchings.optJSONObject(0);
                                extractNavigationRouteSteps(trailCoords, lastPossibleIndex,
                                        match, pNavigationSteps, false, cleanTrail);
                            }
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    // -----------------------------------------------------------------------------------------
    // extractBypassesSteps
    //
    // Extract directions steps JSONArray from the route.
    // -----------------------------------------------------------------------------------------
    private void extractBypassesSteps(String json) {
        // Replaces the bypass list with the routes in the JSON, builds each trail from its steps
        // and draws it; a "preRouteNavigation" object is parsed first.
        if (json != null && json.length() != 0) {
            // The list is recreated on every call, so earlier bypasses are no longer tracked here.
            m_pBypassRoutes = new ArrayList<CNavigationRoute>();

            try {
                CDictionary localJsonResult = new CDictionary(json);
                JSONArray routesArr = localJsonResult.optJSONArray("routes");
                JSONObject preRoute = localJsonResult.optJSONObject("preRouteNavigation");

                // The pre-route trail is parsed before the bypass routes.
                if (preRoute != null) {
                    extractPreRouteNavigation(preRoute);
                }

                if (routesArr != null && routesArr.length() > 0) {

                    for (int i = 0; i < routesArr.length(); i++) {
                        ArrayList<Integer> lastPossibleIndex = new ArrayList<Integer>();
                        lastPossibleIndex.add(0);
                        JSONObject jsonRoute = routesArr.optJSONObject(i);
                        ArrayList<CLLocation> trailCoords = new ArrayList<CLLocation>();
                        ArrayList<JSONObject> pNavigationSteps = new ArrayList<JSONObject>();
                        CNavigationRoute pTurnByTurnRoute = new CNavigationRoute(trailCoords, pNavigationSteps);
                        m_pBypassRoutes.add(pTurnByTurnRoute);
                        // cleanTrail true builds each bypass trail from its own step geometry.
                        extractNavigationRouteSteps(trailCoords, lastPossibleIndex, jsonRoute, pNavigationSteps, true, true);
                        showByPassCoordsOnMap(pTurnByTurnRoute, true);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    // -----------------------------------------------------------------------------------------
    // extractPreRouteNavigation
    //
    // Extract pre route directions steps JSONArray from the given pre route navigation object.
    // -----------------------------------------------------------------------------------------
    private void extractPreRouteNavigation(JSONObject preRouteNavigation) {
        // Builds the pre-route trail from the given start and end points and the encoded segments
        // in "legs", and sets m_bHasPreRouteNavigation only after all of that succeeds.
        m_bHasPreRouteNavigation = false;

        try {

            // 1000 lies outside any valid coordinate, so it marks a missing value.
            double latFrom = preRouteNavigation.optDouble("latFrom", 1000);
            double lngFrom = preRouteNavigation.optDouble("lngFrom", 1000);
            double latTo = preRouteNavigation.optDouble("latTo", 1000);
            double lngTo = preRouteNavigation.optDouble("lngTo", 1000);

            // All four coordinates must be present; otherwise nothing is built.
            if (latFrom != 1000 && lngFrom != 1000 && latTo != 1000 && lngTo != 1000) {
                JSONArray legs = preRouteNavigation.getJSONArray("legs");

                if (legs != null && legs.length() > 0) {
                    // The trail starts at the given start point, then the decoded segments, then
                    // the end point.
                    ArrayList<CLLocation> trailCoords = new ArrayList<CLLocation>();
                    if (latFrom != 1000 && lngFrom != 1000) {
                        trailCoords.add(new CLLocation(latFrom, lngFrom));
                    }
                    JSONArray stepsJsonArr = new JSONArray();
                    extractPreRouteNavigation(legs, trailCoords, stepsJsonArr);
                    if (latTo != 1000 && lngTo != 1000) {
                        trailCoords.add(new CLLocation(latTo, lngTo));
                    }
                    ArrayList<Integer> lastPossibleIndex = new ArrayList<Integer>();
                    lastPossibleIndex.add(0);
                    // The steps are checked against a separate copy of the trail.
                    ArrayList<CLLocation> trailPropCoords = new ArrayList<CLLocation>();
                    for (CLLocation tmpCoords : trailCoords) {
                        trailPropCoords.add(tmpCoords);
                    }
                    ArrayList<JSONObject> pNavigationSteps = new ArrayList<JSONObject>();
                    CNavigationRoute pTurnByTurnRoute = new CNavigationRoute(trailPropCoords,
                            pNavigationSteps);
                    JSONObject prouteJson = new JSONObject();
                    prouteJson.put("steps", stepsJsonArr);
                    JSONArray pJsonArr = new JSONArray();
                    pJsonArr.put(prouteJson);
                    JSONObject pRoute = new JSONObject();
                    pRoute.put("legs", pJsonArr);
                    // The collected steps are wrapped as a route with one leg and placed on the
                    // trail without changing it.
                    extractNavigationRouteSteps(trailPropCoords, lastPossibleIndex, pRoute,
                            pNavigationSteps, true, false);
                    m_pPreRouteNavigationTrail = pTurnByTurnRoute;

                    // Any exception before this point leaves the flag false and the previous trail
                    // unchanged.
                    m_bHasPreRouteNavigation = true;
                }
            }
        } catch (Exception ex) {

        }	}

    // -----------------------------------------------------------------------------------------
    // extractPreRouteNavigation
    //
    // Extract directions steps JSONArray from the given navigation json steps array.
    // -----------------------------------------------------------------------------------------
    private void extractPreRouteNavigation(JSONArray steps, ArrayList<CLLocation> trailCoords, JSONArray parentFillArr) {
        // Decodes each encoded segment onto the end of trailCoords and collects its non-arrive
        // steps into parentFillArr, shifting their trail indexes to positions on the combined
        // trail.
        for (int i = 0; i < steps.length(); i++) {
            try {
                JSONObject parent = steps.getJSONObject(i);
                int originalFirstIndexOnTrail = parent.getInt("originalFirstIndexOnTrail");
                // Offset from the segment's original trail indexes to the combined trail, e.g.
                // original first index 500 with 21 points already collected gives 479, so a step
                // starting at 510 becomes 31.
                int subtractFromAllIndexes = originalFirstIndexOnTrail - trailCoords.size();
                CLLocation startCoords = new CLLocation(parent.getDouble("startLatitude"), parent.getDouble("startLongitude"));
                String latDiffs = parent.getString("latitudeDiffs");
                String lngDiffs = parent.getString("longitudeDiffs");
                // Decoding adds points from the second difference on, relative to the segment
                // start point.
                diffsToCoords(startCoords, latDiffs, lngDiffs, trailCoords);

                CDictionary direction = new CDictionary(parent.getString("directions"));
                direction.remove("dropoff");
                direction.remove("pickup");
                // Required keys throw when missing, and the exception skips the whole segment.
                int firstIndexOnTrail = direction.getInt("firstIndexOnTrail");
                int lastIndexOnTrail = direction.getInt("lastIndexOnTrail");
                direction.put("firstIndexOnTrail", firstIndexOnTrail - subtractFromAllIndexes);
                direction.put("lastIndexOnTrail", lastIndexOnTrail - subtractFromAllIndexes);
                JSONArray stepsJsonArr = direction.optJSONArray("steps");
                if (stepsJsonArr != null && stepsJsonArr.length() > 0) {

                    for (int j = 0; j < stepsJsonArr.length(); j++) {
                        JSONObject step = stepsJsonArr.getJSONObject(j);
                        JSONObject maneuver = step.getJSONObject("maneuver");
                        String maneuverType = maneuver.getString("type");
                        // Arrive steps of each segment are dropped, so only the final end point
                        // closes the trail.
                        if (!maneuverType.equals("arrive")) {
                            int stepFirstIndexOnTrail = step.getInt("stepFirstIndexOnTrail");
                            int stepLastIndexOnTrail = step.getInt("stepLastIndexOnTrail");
                            step.put("stepFirstIndexOnTrail", stepFirstIndexOnTrail - subtractFromAllIndexes);
                            step.put("stepLastIndexOnTrail", stepLastIndexOnTrail - subtractFromAllIndexes);
                            parentFillArr.put(step);
                        }
                    }
                } else {
                    // Without steps the first match's legs supply the steps, shifted the same way.
                    JSONArray matchings = direction.optJSONArray("matchings");
                    if (matchings != null && matchings.length() > 0) {
                        JSONObject matchingJson = matchings.getJSONObject(0);
                        JSONArray matchingsArr = matchingJson.getJSONArray("legs");
                        for (int j = 0; j < matchingsArr.length(); j++) {
                            JSONObject matching = matchingsArr.getJSONObject(j);
                            JSONArray stepsJsonArrX = matching.optJSONArray("steps");
                            if (stepsJsonArrX != null && stepsJsonArrX.length() > 0) {
                                for (int k = 0; k < stepsJsonArrX.length(); k++) {

                                    JSONObject step = stepsJsonArrX.getJSONObject(k);
                                    JSONObject maneuver = step.getJSONObject("maneuver");
                                    String maneuverType = maneuver.getString("type");
                                    if (!maneuverType.equals("arrive")) {
                                        int stepFirstIndexOnTrail = step.getInt("stepFirstIndexOnTrail");
                                        int stepLastIndexOnTrail = step.getInt("stepLastIndexOnTrail");
                                        step.put("stepFirstIndexOnTrail", stepFirstIndexOnTrail - subtractFromAllIndexes);
                                        step.put("stepLastIndexOnTrail", stepLastIndexOnTrail - subtractFromAllIndexes);
                                        parentFillArr.put(step);
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failed segment is logged and the loop goes on with the next one.
                e.printStackTrace();
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // findNextIndexOnRoute
    //
    // Returns the next possible index on the trail array for the given location.
    // ------------------------------------------------------------------------------------------
    public static int findNextIndexOnRoute(ArrayList<CLLocation> trailCoords, int fromIndex, CLLocation location) {
        // Searches forward from fromIndex for the closest trail point, never returning index 0
        // unless fromIndex is 0 and nothing closer is found. It stops early once it has passed a
        // point within 10 m, or once the closest point is under 80 m and the current one is 150 m
        // farther, e.g. distances 40, 12, 8, 15 return the point at 8 m.
        float minDistance = 100000000.0f;
        int nextPossibleIndex = fromIndex;

        for (int i = fromIndex; i < trailCoords.size(); i++) {

            // Index 0 is skipped, so the result is at least 1 when fromIndex is 0 and the trail
            // has more points.
            if (i == 0) {
                continue;
            }

            CLLocation current = trailCoords.get(i);
            float distance = current.distanceTo(location);

            if (distance < minDistance) {
                nextPossibleIndex = i;
                minDistance = distance;
            } else {

                // Once past a point within 10 m, distances can only grow, so the search ends.
                if (minDistance < 10) {
                    // If we reached here, then it means that we passed the closes point to the location.
                    // Return the nextPossibleIndex.
                    return nextPossibleIndex;
                } else if (minDistance < 80 && distance > (minDistance + 150)) {
                    // If the min distance is minimal and the current distance is more than 150 meeters higher, then return.
                    return nextPossibleIndex;
                }
            }
        }
        // If no point comes closer, or fromIndex is beyond the trail, fromIndex is returned.
        return nextPossibleIndex;
    }

    // ------------------------------------------------------------------------------------------
    // validateStep
    //
    // Returns true if the given step's first and lat indexes correspond correctly with the coords on
    // the given trail by the distance diff.
    // Returns false otherwize.
    // ------------------------------------------------------------------------------------------
    private boolean validateStep(ArrayList<CLLocation> trailCoords, ArrayList<Integer> lastPossibleIndex, ArrayList<CLLocation> stepTrailCoords, double distance, JSONObject step, JSONObject maneuver) {

        // Places a step on the trail and writes stepFirstIndexOnTrail, stepLastIndexOnTrail and
        // maneuverIndexOnTrail into its JSON, then accepts it only if it fits the trail. Depart
        // and arrive steps are accepted once placed; other steps need both end points within 50 m
        // of the trail and a trail length within 70 m of the step's distance. Acceptance moves
        // lastPossibleIndex to the step's last index.
        String maneuverType = maneuver.optString("type", "");

        // Steps without a type are invalid.
        if (maneuverType.length() == 0) {
            return false;
        }

        // Steps without a valid location are invalid.
        JSONArray locationCoordsJsonArr = maneuver.optJSONArray("location");
        if (locationCoordsJsonArr == null || locationCoordsJsonArr.length() < 2) {
            return false;
        }

        // Roundabout is invalid.
        if (maneuverType.equals("roundabout")) {
            return false;
        }

        // Add the first direction.
        int stepFirstPossibleIndex = findNextIndexOnRoute(trailCoords, lastPossibleIndex.get(0), stepTrailCoords.get(0));
        // The maneuver point is searched from the step's first index, so it cannot fall before the
        // step start.
        int stepManeuverIndex = -1;
        int stepLastIndex = -1;
        int firstPossibleIndex = stepFirstPossibleIndex;

        // The step has a valid type, but still might not be aligned correctly (order of directions) to the trail array.
        // Calculate the first and last step index on the trail.
        try
        {
            // Maneuver location is [longitude, latitude].
            CLLocation manueverLocation = new CLLocation(locationCoordsJsonArr.getDouble(1), locationCoordsJsonArr.getDouble(0));

            stepManeuverIndex = findNextIndexOnRoute(trailCoords, stepFirstPossibleIndex, manueverLocation);

        } catch (JSONException ex) {
            stepManeuverIndex = stepFirstPossibleIndex;
        }

        // The step's last point is searched from its first index too.
        stepFirstPossibleIndex = findNextIndexOnRoute(trailCoords, stepFirstPossibleIndex, stepTrailCoords.get(stepTrailCoords.size() - 1));
        stepLastIndex = stepFirstPossibleIndex;

        // Set the step first and valid indexes on the trail.
        try
        {
            // Indexes are written before the checks, so a rejected step still carries them.
            step.put("stepFirstIndexOnTrail", firstPossibleIndex);
            step.put("stepLastIndexOnTrail", stepLastIndex);
            maneuver.put("maneuverIndexOnTrail", stepManeuverIndex);
        } catch (Exception e) {
        }

        // Depart and arrive skip the alignment checks.
        if (maneuverType.equals("depart") || maneuverType.equals("arrive")) {
            // Mark the last possible index on the main trail to the arrived index.
            // In case of depart, it mark the depart index as the last index on the mp array.
            lastPossibleIndex.set(0, stepLastIndex);
        } else {

            // Trail points at the step's first and last index must lie within 50 m of the step's
            // first and last geometry points.
            CLLocation stepFirstPossibleLocation = trailCoords.get(firstPossibleIndex);
            CLLocation stepLastPossibleLocation = trailCoords.get(stepLastIndex);

            // In case that the step's first or last indexes are very far from the first or last indexes of the given trail's array, then,
            // this step does not align corectly to the trail coords. (pass 50 meters distance).
            if (stepFirstPossibleLocation.distanceTo(stepTrailCoords.get(0)) > 50 ||
                    stepLastPossibleLocation.distanceTo(stepTrailCoords.get(stepTrailCoords.size() - 1)) > 50) {

                return false;
            }

            // Check the diff between the two arrays.
            CLLocation prevLocation = trailCoords.get(firstPossibleIndex);
            // Sums the trail length between the step's first and last index.
            float totalDiff = 0.0f;
            for (int i = (firstPossibleIndex + 1); i <= stepLastIndex; i++) {
                CLLocation currentLocation = trailCoords.get(i);
                totalDiff = totalDiff + (currentLocation.distanceTo(prevLocation));
                prevLocation = currentLocation;
            }
            // Accepts when the trail length is within 70 m of the step distance, e.g. step 300 m
            // with trail 340 m passes and 380 m fails; a failed step does not move the start
            // index.
            if (Math.abs(totalDiff - distance) < 70) {
                // Mark the last possible index to the arrived index.
                lastPossibleIndex.set(0, stepLastIndex);
            } else {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // TTurnDirection
    //
    // enum to define the turn direction when calling calcBearingDiff
    // ------------------------------------------------------------------------------------------
    enum TTurnDirection
    {
        turnDirectionLeft,
        turnDirectionRight,
        turnDirectionStraight,
        /**
         * Straight and unknown both make calcBearingDiff take the shorter way round.
         */
        turnDirectionUnKnown
    };

    // ------------------------------------------------------------------------------------------
    // calcBearingDiff
    //
    // Returns the difference between two bearings.
    // ------------------------------------------------------------------------------------------
    public static int calcBearingDiff(int bearingFrom, int bearingTo, TTurnDirection turnDirection)
    {
        // Returns the signed turn from one bearing to another: positive clockwise for a right
        // turn, negative for a left turn, and the smaller of the two for any other direction. E.g.
        // from 350 to 10 gives 20 to the right, -340 to the left and 20 otherwise; from 10 to 350
        // the shorter way is -20.
        bearingFrom = bearingFrom % 360;
        bearingTo = bearingTo % 360;

        int diff = bearingTo - bearingFrom;

        if (diff == 0) {
            return 0;
        }

        // Right turns are counted clockwise in the range 1 to 359.
        if (turnDirection == TTurnDirection.turnDirectionRight) {
            if (diff > 0)
                return diff;
            else {
                return 360 + diff;
            }
        } else if (turnDirection == TTurnDirection.turnDirectionLeft) {
            if (diff > 0)
                return (360 - diff) * -1;
            else
                return diff;
        }
        else // Any other direction - In this case we want to find the closest angle no matter the direction.
        {
            // Ties between the two ways go to the right-hand value.
            int leftDiff = calcBearingDiff(bearingFrom, bearingTo, TTurnDirection.turnDirectionLeft);
            int rightDiff = calcBearingDiff(bearingFrom, bearingTo, TTurnDirection.turnDirectionRight);

            if (Math.abs(leftDiff) < Math.abs(rightDiff)) {
                return leftDiff;
            } else {
                return rightDiff;
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // findNearestIndexOnRoute
    //
    // Returns the index on the trail array for the given location.
    // It returns the currentPossibleIndex OR the nextPossibleIndex.
    // Use whenever trying to find the nearest index by a location in a trail that contains U turns.
    // ------------------------------------------------------------------------------------------
    public static int findNearestIndexOnRoute(ArrayList<CLLocation> trailCoords, int fromIndex, CLLocation location, ArrayList<Float> fixedDistances) {
        // Like findNextIndexOnRoute, but the give-up limit depends on how far the search went, and
        // it stops where the trail turns back on itself, so a position on a road driven both ways
        // is placed on the earlier pass. When fixedDistances is given, its first element receives
        // the distance to the chosen point.
        float minDistance = 100000000.0f;
        int currentPossibleIndex = fromIndex;
        // INVALID_BEARING marks that no heading has been recorded yet.
        int bearing = INVALID_BEARING;
        // 200 is the distance after which we want to search the nearest index with longer distance from it.
        double distanceDiff = 0;
        // Starts lenient: a point must be 1000 m beyond the nearest one to end the search.
        double distanceThreshold = 1000.0;

        for (int i = fromIndex; i < trailCoords.size(); i++) {

            if (i == 0) {
                continue;
            }

            CLLocation current = trailCoords.get(i);
            float distance = current.distanceTo(location);
            // Sums the distances of points seen since the last new nearest point.
            distanceDiff += distance;
            if (distanceDiff > 200) // after 200 accumulated meeters, stop sooner once the current point is 150 meeters beyond the nearest one.
                distanceThreshold = 150.0;

            if (distance < minDistance) {

                // The next part is for making sure we do not calculate a U turn path. Only points closer than 500 meeters are checked for retracting our way.
                if (distance < 500 && i < (trailCoords.size() - 1)) {
                    // The bearing from the previous to the next neighbour stands for the trail
                    // heading at this point.
                    CLLocation next = trailCoords.get(i + 1);
                    CLLocation prev = trailCoords.get(i - 1);
                    int nextPrevDistance = (int)prev.distanceTo(next);
                    int nextPrevBearing = (int)prev.bearingTo(next);

                    if (nextPrevDistance > 5) {
                        if (bearing != INVALID_BEARING) {
                            // A heading reversed by more than 120 degrees from the last
                            // candidate's, while within 80 m, ends the search at the earlier
                            // candidate, e.g. headings 90 and then 270.
                            int diff = calcBearingDiff(nextPrevBearing, bearing, TTurnDirection.turnDirectionUnKnown);
                            if ((diff < -120 || diff > 120) && distance < 80) {
                                // In this case we are retracting our way between 2 points and the distance is less than 80 meters.
                                // we found the closest point.
                                break;
                            }
                        }
                        bearing = nextPrevBearing;
                    }
                }

                // A new nearest point resets the sum and the lenient limit.
                currentPossibleIndex = i;
                minDistance = distance;
                distanceDiff = 0;
                distanceThreshold = 1000.0;
            } else {

                // E.g. nearest 30 m at index 12 and then points at 60, 90 and 120 m: the sum
                // passes 200, the limit drops to 150, and a point at 190 m ends the search with
                // index 12.
                if (minDistance < 10) {
                    // If we reached here, then it means that we passed the closes point to the location.
                    // Return the currentPossibleIndex.
                    break;
                } else if (minDistance < 80 && distance > (minDistance + distanceThreshold)) {
                    // If the min distance is minimal and the current point is far beyond it, then stop looking.
                    break;
                }
            }
        }

        // The caller's list is filled at index 0 whether it is empty or not.
        if (fixedDistances != null)	{
            if (fixedDistances.size() == 0) {
                fixedDistances.add(minDistance);
            }
            else {
                fixedDistances.set(0, minDistance);
            }
        }

        return currentPossibleIndex;
    }

    // ----------------------------------------------------------------------------------------
    // enableDefaultTTS
    //
    // Enables the default TTS implementation.
    // ----------------------------------------------------------------------------------------
    private void enableDefaultTTS() {
        // Fallback when the engine fails: marks TTS ready without an engine and plays server mp3
        // files in Hebrew.
        m_bUseAndroidTTS = false;
        m_bTTSInitialized = true;
        m_bUseHebrewDirections = true;
        // Hebrew.
        m_CurrentLanguageCode = 1;

        // Announce the "Navigation Started" message.
        playNavigationStartedNotification();
    }


    public void initializeTTS(CNavigationRoute navigationRoute) {

        // Creates the engine once per navigation, only when the route has directions; later calls
        // only re-apply the voice and speed when Android TTS is in use.
        if (!m_bTTSInitialized && m_pTTS == null && navigationRoute.m_pNavigationDirections != null)
        {
            m_SpeakCount = 0;

            try
            {
                // The listener runs when the engine has started; the engine is created for the
                // Google TTS package.
                m_pTTS = new TextToSpeech(m_pActivity, new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {

                        try
                        {
                            if (status == TextToSpeech.SUCCESS && m_pTTS != null )
                            {
                                // Language codes: 1 Hebrew, 2 English, 3 Arabic, 4 Russian, 5 French.
                                if (m_pNavigationLocale.getLanguage().equals("he") || m_pNavigationLocale.getLanguage().equals("iw"))
                                {
                                    m_CurrentLanguageCode = 1;
                                }
                                else if(m_pNavigationLocale.getLanguage().equals("ru")) {
                                    m_CurrentLanguageCode = 4;
                                }
                                else if(m_pNavigationLocale.getLanguage().equals("en")) {
                                    m_CurrentLanguageCode = 2;
                                }
                                else if(m_pNavigationLocale.getLanguage().equals("fr")) {
                                    m_CurrentLanguageCode = 5;
                                }
                                else if(m_pNavigationLocale.getLanguage().equals("ar")) {
                                    m_CurrentLanguageCode = 3;
                                }

                                // Locales without a mapped language keep the previous code.
                                Handler handler = new Handler(Looper.getMainLooper());

                                // Give the TexToSpeech service 1 second to properly initialize itself.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        try
                                        {
                                            // Marking TTS ready here lets
                                            // playNavigationStartedNotification and speak begin.
                                            m_bTTSInitialized = true;

                                            m_pTTS.setPitch(1.0f);
                                            m_pTTS.setSpeechRate(m_VoiceSpeechSpeed);

                                            int langResult = m_pTTS.setLanguage(m_pNavigationLocale);
                                            // Hebrew mode stays on when the language is not
                                            // supported or the language code is 1.
                                            m_bUseHebrewDirections = true;

                                            // Android TTS is used for non-Hebrew languages, in
                                            // debug mode, or when the local storage flag "D71" is
                                            // false; otherwise Hebrew is played from server mp3
                                            // files.
                                            if (langResult != TextToSpeech.LANG_NOT_SUPPORTED) {
                                                if (m_CurrentLanguageCode != 1) {
                                                    m_bUseHebrewDirections = false;
                                                }

                                                // The Hebrew helper engine is set up only for
                                                // non-Hebrew directions, in debug mode or when the
                                                // flag "D72" is false.
                                                if (m_bUseHebrewDirections == false || CWhereBusApp.DebugMode() || !CWhereBusApp.localStorageGetItem("D71", false)) {
                                                    m_bUseAndroidTTS = true;
                                                    if (m_bUseHebrewDirections == false && (CWhereBusApp.DebugMode() || !CWhereBusApp.localStorageGetItem("D72", false))) {
                                                        initializeHebTTs();
                                                    }
                                                }
                                            }

                                            // Chooses the voice before the start announcement is
                                            // spoken.
                                            resetTTSVoice();

                                            // Announce the "Navigation Started" message.
                                            playNavigationStartedNotification();
                                        }
                                        catch (Exception ex)
                                        {
                                            // Any failure in the delayed setup falls back to
                                            // server mp3 playback.
                                            enableDefaultTTS();
                                        }
                                    }
                                }, 1000);
                            }
                            else
                            {
                                enableDefaultTTS();
                            }
                        }
                        catch (Exception ex)
                        {
                            enableDefaultTTS();
                        }
                    }
                }, "com.google.android.tts");
            }
            catch (Exception ex)
            {
                enableDefaultTTS();
            }

            if (m_pTTS != null)
            {
                // The listener is attached right after creation, before onInit runs.
                m_pTTS.setOnUtteranceProgressListener(m_pUtteranceProgressListener);
            }
        }
        else if (m_bUseAndroidTTS) {
            // A new route while TTS is running only re-applies the voice and rate.
            resetTTSVoice();
        }
    }

    private void initializeHebTTs()
    {
        try
        {
            // Second engine for Hebrew words in other languages; it is marked supported only when
            // the Hebrew language can be set.
            m_pHebTTS = new TextToSpeech(m_pActivity, new TextToSpeech.OnInitListener()
            {
                @Override
                public void onInit(int status)
                {
                    try
                    {
                        if (status == TextToSpeech.SUCCESS && m_pHebTTS != null)
                        {
                            Handler pHandler = new Handler(Looper.getMainLooper());
                            pHandler.postDelayed(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    try
                                    {
                                        m_bHebTTSInitialized = true;

                                        m_pHebTTS.setPitch(1.0f);
                                        m_pHebTTS.setSpeechRate(m_VoiceSpeechSpeed);

                                        // see if Hebrew is supported
                                        Locale heLang = new Locale("he");
                                        // Only a supported Hebrew language sets the flag that
                                        // hebTTSIsReady needs.
                                        if (m_pHebTTS.setLanguage(heLang) != TextToSpeech.LANG_NOT_SUPPORTED)
                                        {
                                            m_bHebrewTTSSupported = true;

                                            try
                                            {
                                                // The first offline Hebrew voice by name; failure
                                                // keeps the engine's default voice.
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
        // Called before sending a message until both engines report their language data as
        // available; each engine's language and voice are then set again.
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

        // The Hebrew engine is checked only once it is ready.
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
     * Returns the offline voices for the given language sorted by name, or null when there are
     * none, so get(0) on the result throws and callers catch it.
     */
    private ArrayList<Voice> getSortedVoices(TextToSpeech pTTS, Locale lang)
    {
        ArrayList<Voice> pLocalizedVoices = new ArrayList<>();

        // getVoices may return null, which leads to the null result.
        Set<Voice> pVoices = pTTS.getVoices();
        if (pVoices != null)
        {
            for (Voice voice : pVoices)
            {
                // Languages are compared by ISO 639-2 code, so "he" and "iw" locales match.
                if (voice.isNetworkConnectionRequired() == false && voice.getLocale().getISO3Language().equals(lang.getISO3Language()))
                {
                    pLocalizedVoices.add(voice);
                }
            }

            // sort by name
            if (pLocalizedVoices.size() > 0)
            {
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

        // Null rather than an empty list when nothing matches.
        return null;
    }

    private void resetTTSVoice()
    {
        // Uses the saved voice name when set, otherwise the first offline voice; a saved name that
        // is not found leaves the current voice.
        try
        {
            // choose saved voice if possible, or the first available one
            if (m_pVoiceID != null && m_pVoiceID.length() > 0)
            {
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

            // The rate is re-applied to both engines, since the speed preference may have changed.
            m_pTTS.setSpeechRate(m_VoiceSpeechSpeed);
            if (hebTTSIsReady())
            {
                m_pHebTTS.setSpeechRate(m_VoiceSpeechSpeed);
            }
        }
        catch (Exception ignore)
        {}
    }

    /**
     * Speaks "you selected route" with the route name once, and the departure time when known;
     * returns whether this was done, which gates playVoiceDirections.
     */
    private boolean playNavigationStartedNotification()
    {
        // Returns false before TTS is ready and true after the announcement, without speaking
        // again.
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
            // A route name with an alef after its first character is cut there and followed by a
            // suffix string.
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
                // Departure time is said only if it is at most 10 minutes in the past; with no
                // time stored it is 0 and never said.
                if (m_AimedDepartureTimeMilli >= (calNow.getTimeInMillis() - 10*60*1000)) // departure no more than 10 minutes ago
                {
                    calNow.setTimeInMillis(m_AimedDepartureTimeMilli);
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
                // Without a known vehicle the stored last vehicle id is removed.
                CWhereBusApp.localStorageRemoveItem("lastNavigationVehicleRef");
            }

            // Set only when a route is known; with no route the call returns false and is tried
            // again on the next location.
            m_bNavigationStartedNotificationPlayed = true;

            if (CWhereBusApp.DebugMode())
            {
                Log.d("RouteNavigator", "left playNavigationStartedNotification");
            }
        }

        // While the stored voice flag is 0 the activation prompt is shown each time this point is
        // reached; speak does not voice it when voice is off.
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
     * Stops voice output and releases both engines and both players; a later startNavigation sets
     * TTS up again.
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

        // Clearing these lets initializeTTS create new engines on the next start.
        m_bTTSInitialized = false;
        m_bHebTTSInitialized = false;

        if (m_pMediaPlayer != null)
        {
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

    /**
     * Starts a navigation: resets the main route's play state, loads voice preferences, resets the
     * display state and sets up TTS.
     */
    public void startNavigation()
    {
        m_bNavigating = true;

        //get the main route - the first one
        CNavigationRoute pMainRoute = getMainNavigationRoute();

        // Announcements start again from the first step.
        pMainRoute.resetAll();

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(m_pActivity);

        m_bVoiceDirectionsEnabled = sharedPref.getBoolean(m_pActivity.getString(R.string.driver_mode_enable_voice_directions_key), false);

        CWhereBusApp.localStorageStoreItem("voiceDirectionEnabled", m_bVoiceDirectionsEnabled ? 1 : 0);

        String pUserGenderValue = sharedPref.getString(m_pActivity.getString(R.string.pref_user_gender_key), "male");
        String pVoiceGenderValue = sharedPref.getString(m_pActivity.getString(R.string.pref_voice_gender_key), "Osnat");
        m_pVoiceID = sharedPref.getString(m_pActivity.getString(R.string.pref_voice_id_key), "");

        int speed = sharedPref.getInt(m_pActivity.getString(R.string.pref_voice_speech_speed_key), 0);

        // E.g. a speed preference of 0 gives rate 1.0.
        m_VoiceSpeechSpeed = (100 + speed) / 100.0f;

        // Any value other than "female" counts as male.
        if (pUserGenderValue.equals("female"))
        {
            m_UserGender = 2;
        }
        else
        {
            m_UserGender = 1;
        }

        // Only one voice value maps to 1; every other value maps to 2.
        if (pVoiceGenderValue.equals("Elik"))
        {
            m_VoiceGender = 1;
        }
        else
        {
            m_VoiceGender = 2;
        }

        // Resets the far-distance reference so the first far announcement is not held back.
        m_LastStepDist = 999999.0f;

        m_bDirectionsTextLayoutVisible = false;
        m_pRouteDirectionsTextView = null;
        m_pRouteDirectionsArrowIconView = null;
        m_ArrowResID = 0;
        m_LastArrowID = 0;

        // Without directions yet TTS is not created here; onGetRouteNavigationParamsResponse calls
        // initializeTTS when they arrive.
        initializeTTS(pMainRoute);
    }

    /**
     * Creates the list and an empty main route on first use, so the result is never null.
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

    /**
     * Draws the route's trail once as a polyline and applies the bypass color for day or night;
     * server colors come from the navigation colors dictionary with built-in defaults.
     */
    public void showByPassCoordsOnMap(CNavigationRoute pNavigationRoute, boolean bAdjustToViewPort)
    {
        if (pNavigationRoute.m_pPolyline == null)
        {
            // With no polyline and bAdjustToViewPort false nothing is drawn.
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

        // The color and size are re-applied on every call, which lets setNightMode recolor
        // existing lines.
        if (m_bNightMode)
        {
            m_pMapHandler.adjustPolylineSize(pNavigationRoute.m_pPolyline, true, m_pNavigationColorsDict.optInt("nightModeNavigationBypassColor", -16711681), true, true);
        }
        else
        {
            m_pMapHandler.adjustPolylineSize(pNavigationRoute.m_pPolyline, true, m_pNavigationColorsDict.optInt("navigationBypassColor", -16724992), true, true);
        }
    }

    /**
     * Same as showByPassCoordsOnMap but with a dotted pattern and the caller's color.
     */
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
            // Pattern and color are set only when the polyline is created.
            pNavigationRoute.m_pPolyline.setPattern(ConstAndGlobals.LOOK_AHEAD_PATTERN_DOTTED);
            pNavigationRoute.m_pPolyline.setColor(color);
        }

        m_pMapHandler.adjustPolylineSize(pNavigationRoute.m_pPolyline, false, color, false, false);
    }


    /**
     * Stores the server's directions, attributes, colors, vehicle and departure time; while
     * navigating with directions it also sets up TTS and parses the route steps and bypasses.
     */
    public void onGetRouteNavigationParamsResponse(CTrailcorderFIX.Cmessage_GetRouteNavigationParamsResponse pMessage)
    {
        getMainNavigationRoute().m_pNavigationDirections = pMessage.getRouteNavigationDirections();
        m_pDirectionsAttributes = pMessage.getDirectionsAttributes();

        if (pMessage.getNavigationColors() != null)
        {
            try
            {
                m_pNavigationColorsDict = new CDictionary(pMessage.getNavigationColors());
            }
            catch (JSONException ignore)
            {}
        }

        if (pMessage.getVehicleRef() != null)
        {
            m_pVehicleRef = pMessage.getVehicleRef();
        }

        if (pMessage.getAimedDepartureTime() != null)
        {
            m_AimedDepartureTimeMilli = pMessage.getAimedDepartureTime().getTime();
        }

        // Parsing runs only during navigation and only with non-empty directions.
        if (m_bNavigating && getMainNavigationRoute().m_pNavigationDirections != null && getMainNavigationRoute().m_pNavigationDirections.length() > 0)
        {
            initializeTTS(getMainNavigationRoute());

            if (getMainNavigationRoute().m_pTrailCoords != null)
            {
                // Steps are parsed here only once the route trail is known; otherwise
                // setNavigationRoute parses them.
                extractNavigationSteps(getMainNavigationRoute());
            }

            if (pMessage.getRouteBypassesDirections() != null && pMessage.getRouteBypassesDirections().length() > 0)
            {
                extractBypassesSteps(pMessage.getRouteBypassesDirections());
            }
        }
    }

    /**
     * True once the server has sent non-empty directions for the main route.
     */
    public boolean hasNavigationDirections()
    {
        return (getMainNavigationRoute().m_pNavigationDirections != null && getMainNavigationRoute().m_pNavigationDirections.length() > 0);
    }

    /**
     * Stores the chosen route, its stops and its trail, then parses steps; that does nothing until
     * directions arrive.
     */
    public void setNavigationRoute(CGoogleMapHandler.CMapRouteInfo pRouteInfo)
    {
        m_pMapRoute = pRouteInfo.getRoute();
        m_pRouteStops = pRouteInfo.getRouteStops();
        getMainNavigationRoute().m_pTrailCoords = pRouteInfo.getTrailCoords();

        extractNavigationSteps(getMainNavigationRoute());
    }

    /**
     * Plays the server-made mp3 for a text: the file name is a SHA-1 of the text, voice and
     * language, so a cached file is played at once and a missing one is requested and saved. Every
     * failure still queues a placeholder with the same sequence number, so playback does not wait
     * for an item that never comes.
     */
    private void fetchAndPlaySoundFile(@NonNull final String pText, boolean bReuseSeq, final boolean bMandatory){

        try {
            // With bReuseSeq the current number is used instead of a new one.
            if(!bReuseSeq)
                m_LastAudioFileSeq++;

            final int fileSeq = m_LastAudioFileSeq;

            MessageDigest vMD = MessageDigest.getInstance("SHA-1");

            String pStrToHash;
        // Code 1 leaves the language out of the hashed text; other languages add it.
        if(m_CurrentLanguageCode != 1)
            pStrToHash = String.format(Locale.US , "%s|%d|%d|%d" ,
                    pText , 1 ,
                    m_VoiceGender , m_CurrentLanguageCode);
        else
                pStrToHash = String.format(Locale.US , "%s|%d|%d" ,
                        pText , 1 ,
                        m_VoiceGender );

            byte[] bytesToHash = pStrToHash.getBytes("UTF-8");
            vMD.update(bytesToHash, 0, bytesToHash.length);

            // A fixed byte string is added after the text, and the server reply must echo the same
            // hash.
            byte[] pSalt = "efoBusForDrivers".getBytes("UTF-8");
            vMD.update(pSalt);

            byte[] pHash = vMD.digest();
            final CFIXBinary vResultHash = new CFIXBinary(pHash);

            // The hex hash becomes the cache file name under the app's storage path.
            final String fullPath = CWhereBusApp.buildFullPath(vResultHash.ToHex()) + ".mp3";

            File vFile = new File(fullPath);

            // A cached file skips the server request.
            if(vFile.exists()){
                try {
                    playSoundFile(fullPath, m_LastAudioFileSeq , bMandatory);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {


                // The request carries the hash so the reply can be checked against it.
                final CTrailcorderFIX.Cmessage_GetDirectionsSpeechRequest request = new CTrailcorderFIX.Cmessage_GetDirectionsSpeechRequest();

                request.setDirectionsHash(vResultHash);
                request.setUserGender(1);
                request.setVoiceGender(m_VoiceGender);
                request.setDirectionsText(pText);

                if(m_CurrentLanguageCode != 1) {
                    request.setLanguageCode(m_CurrentLanguageCode);
                }

                if(CWhereBusApp.DebugMode())
                    Log.d("RouteNavigator", String.format(Locale.US , "fetching file -> seq = %d", fileSeq));


                // The callbacks may run later, after newer messages have taken higher sequence
                // numbers; fileSeq keeps this message's place.
                CServerFE.submitFIXRequest(new CServerFEDelegate() {
                    @Override
                    public void onServerRequestFailed(@Nullable CServerFE sender, @Nullable CDictionary param) {
                        // The placeholder is queued only in mp3 mode; in TTS mode nothing is
                        // queued.
                        if(!isUsingAndroidTTS())
                            playSoundFile("dummyFile", fileSeq , bMandatory);

                        if(CWhereBusApp.DebugMode())
                        Log.d("RouteNavigator", String.format(Locale.US , "failed fetching file -> seq = %d", fileSeq));
                    }

                    @Override
                    public void onServerResponse(@Nullable CServerFE sender, @Nullable CDictionary response, @NonNull CTrailcorderFIX.Cmessage_Base msg) throws JSONException {
                        int nType = msg.header().getMsgType();

                        // Only message type 1279 is taken as the speech reply.
                        if(nType != 1279){

                            if(CWhereBusApp.DebugMode())
                                Log.d("RouteNavigator",  String.format(Locale.US , "un expected msg type (%d) -> seq = %d", msg.header().getMsgType() , fileSeq));

                            if(!isUsingAndroidTTS())
                                playSoundFile("dummyFile", fileSeq , false );
                        } else {
                            if(CWhereBusApp.DebugMode())
                                Log.d("RouteNavigator", "response received");

                            CTrailcorderFIX.Cmessage_GetDirectionsSpeechResponse pTypedMsg = (CTrailcorderFIX.Cmessage_GetDirectionsSpeechResponse) msg;

                            // A reply for a different text is treated as a failure.
                            if( (pTypedMsg.getDirectionsHash() == null ) || ( ! pTypedMsg.getDirectionsHash().ToHex().equals(vResultHash.ToHex() ) )) {

                                if(CWhereBusApp.DebugMode())
                                    Log.d("RouteNavigator", String.format(Locale.US , "Wrong Hash -> seq = %d", fileSeq));

                                if(!isUsingAndroidTTS())
                                    playSoundFile("dummyFile", fileSeq , false );
                            } else {

                                if(CWhereBusApp.DebugMode())
                                    Log.d("RouteNavigator", String.format(Locale.US , "Hash OK -> seq = %d", fileSeq));

                                // An empty audio payload is treated as a failure.
                                if(     (pTypedMsg.getDirectionsSpeech() != null) &&
                                        (pTypedMsg.getDirectionsSpeech().Data().length > 0)
                                        ){

                                    if(CWhereBusApp.DebugMode())
                                        Log.d("RouteNavigator", String.format(Locale.US , "Has directions -> seq = %d", fileSeq));

                                    try {
                                        // The file is saved under the hashed name, so the same
                                        // text later plays from the cache.
                                        pTypedMsg.getDirectionsSpeech().saveToFile(fullPath);

                                        if(CWhereBusApp.DebugMode())
                                        Log.d("RouteNavigator", String.format(Locale.US , "fetched file successfuly -> seq = %d", fileSeq));

                                        playSoundFile(fullPath  , fileSeq , bMandatory);

                                        if(CWhereBusApp.DebugMode())
                                        Log.d("RouteNavigator", String.format(Locale.US , "sent to play -> seq = %d", fileSeq));

                                    } catch (IOException e) {

                                        if(CWhereBusApp.DebugMode())
                                            Log.d("RouteNavigator", "exception on save " + e.getMessage());

                                        if(!isUsingAndroidTTS())
                                            playSoundFile("dummyFile", fileSeq , false );

                                        e.printStackTrace();
                                    }
                                } else {

                                    if(CWhereBusApp.DebugMode())
                                        Log.d("RouteNavigator", String.format(Locale.US , "Has no directions -> seq = %d", fileSeq));

                                    if(!isUsingAndroidTTS())
                                        playSoundFile("dummyFile", fileSeq , false );
                                }
                            }
                        }
                    }
                }, request);
            }

        } catch (NoSuchAlgorithmException e) {
            // HASH error - will not support voice...
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            // could not get string in utf-8 ??
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread and queues the item in sequence order; it starts playback only when
     * its number is exactly one above the last finished item, e.g. with 4 finished, 6 waits and 5
     * plays, and when 5 ends 6 follows.
     */
    private void playSoundFile(@NonNull final String directionsLocalFileName, final int audioFileSeq, final boolean bMandatory ) {
        m_pActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The mp3 player is created once, and its completion listener moves the queue on.
                if(m_bUseHebrewDirections) {
                    if(!m_bUseAndroidTTS && (m_pMediaPlayer == null)){
                        m_pMediaPlayer = new MediaPlayer();

                        m_pMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                onMediaPlayCompleted(mp);
                            }
                        });
                    }
                }

                // The queue is created on first use.
                if(m_pPendingFileToPlay == null)
                    m_pPendingFileToPlay = new ArrayList<>();

                try {

                    // An out-of-order item is inserted before the first higher number, starting at
                    // index 1 so the head is not displaced.
                    if(audioFileSeq != m_LastAudioSeqPlayed + 1) {

                        boolean bAdded = false;

                        for(int i= 1;i< m_pPendingFileToPlay.size();i++){
                            if(audioFileSeq < m_pPendingFileToPlay.get(i).m_Seq){
                                m_pPendingFileToPlay.add(
                                        i,
                                        new CPendingAudioEntry(audioFileSeq , directionsLocalFileName , bMandatory)
                                );

                                bAdded = true;

                                break;
                            }
                        }

                        // Otherwise it is appended only if the queue is empty or it is above the
                        // tail; a number equal to the tail's is not added.
                        if((!bAdded ) && (     (m_pPendingFileToPlay.size() == 0) ||
                                (audioFileSeq > m_pPendingFileToPlay.get(m_pPendingFileToPlay.size() - 1).m_Seq))
                        )
                            m_pPendingFileToPlay.add(
                                    new CPendingAudioEntry(audioFileSeq , directionsLocalFileName , bMandatory)
                            );

                    } else {
                        // The next expected item goes to the head, since onMediaPlayCompleted
                        // treats the head as the item just played.
                        m_pPendingFileToPlay.add(
                                0,
                                new CPendingAudioEntry(audioFileSeq , directionsLocalFileName , bMandatory)
                        );

                    }

                }catch (Exception e){
                    if(CWhereBusApp.DebugMode())
                        Log.d("RouteNavigator", String.format(Locale.US , "Exception 1 = %s", e.getMessage()));
                }

                if(CWhereBusApp.DebugMode())
                    Log.d("RouteNavigator", String.format(Locale.US , "Queueing file -> seq = %d , last played seq = %d", audioFileSeq , m_LastAudioSeqPlayed));

                if(audioFileSeq == m_LastAudioSeqPlayed + 1) {
                    try {

                        if(CWhereBusApp.DebugMode())
                            Log.d("RouteNavigator", String.format(Locale.US , "Playing file -> seq = %d", audioFileSeq));

                        // In mp3 mode the player plays the file; otherwise the text goes to TTS
                        // with the sequence number as utterance id.
                        if(m_bUseHebrewDirections && !m_bUseAndroidTTS) {
                            m_pMediaPlayer.reset();
                            m_pMediaPlayer.setDataSource(m_pActivity, Uri.parse(directionsLocalFileName));
                            m_pMediaPlayer.prepare();
                            m_pMediaPlayer.start();
                        } else {
                            sendToTTS(directionsLocalFileName ,
                                    String.format(Locale.US , "%d", audioFileSeq )
                            );
                        }

                    } catch (IOException e) {
                        if(CWhereBusApp.DebugMode())
                            Log.d("RouteNavigator", String.format(Locale.US , "Exception 2 = %s", e.getMessage()));

                        // A file that cannot be played is finished at once so the queue moves on.
                        onMediaPlayCompleted(m_pMediaPlayer);
                    }
                } else {
                   // In mp3 mode, an item more than ten numbers ahead resets the player and the
                   // queue and makes this number the last finished one.
                   if(
                           (audioFileSeq > m_LastAudioSeqPlayed + 10) &&
                           m_bUseHebrewDirections && !m_bUseAndroidTTS
                   ) {
                       m_pMediaPlayer.release();
                       m_pMediaPlayer = null;

                       m_pPendingFileToPlay = null;

                       m_LastAudioSeqPlayed = audioFileSeq;
                   }
                }
            }
        });
    }


    /**
     * Speaks a text on the given engine, optionally after an alert sound; with a sound the text is
     * spoken when the sound ends.
     */
    private void playTTSMessage(@NonNull final TextToSpeech pTTS, @NonNull final String pText,
                                @NonNull final String pUtteranceId, int soundResId) {
        // QUEUE_ADD lets the engine finish the current utterance first.
        if(soundResId == 0)
            pTTS.speak(pText, TextToSpeech.QUEUE_ADD, null, pUtteranceId);
        else {

            // Any previous alert player is stopped and released first.
            if( m_pNotificationsMediaPlayer != null){
                m_pNotificationsMediaPlayer.stop();
                m_pNotificationsMediaPlayer.release();
            }

            // The alert plays at double speed from the start.
            m_pNotificationsMediaPlayer = MediaPlayer.create(m_pActivity , soundResId);

            m_pNotificationsMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {

                    m_bPlayingNotificationSound = false;

                    // The text is spoken only after the sound completes.
                    pTTS.speak(pText, TextToSpeech.QUEUE_ADD, null, pUtteranceId);
                }
            });

            m_pNotificationsMediaPlayer.seekTo(0);
            m_pNotificationsMediaPlayer.setPlaybackParams(
                    m_pNotificationsMediaPlayer.getPlaybackParams().setSpeed(2.0f));

            m_pNotificationsMediaPlayer.start();
            // Set with the start time so enqueueTTSSpeak holds the queue for up to 2 seconds.
            m_bPlayingNotificationSound = true;

            m_pLastNotificationMessagePlayStartTime = new Date();
        }

    }

    /**
     * True only while the alert is flagged as playing and less than 2 seconds have passed since it
     * began.
     */
    private boolean isPlayingNotificationSound() {
        return
        (m_pLastNotificationMessagePlayStartTime != null ) &&
        ((m_pLastNotificationMessagePlayStartTime.getTime() + 2000) >
                new Date().getTime()) && // within 2 seconds after message start
        m_bPlayingNotificationSound;
    }

    /**
     * Adds an utterance to the queue when text and id are given, then sends the head if allowed; a
     * call without text only sends the next item. The first item added to an empty queue is sent
     * at once, and later items wait until neither engine is speaking.
     */
    private void enqueueTTSSpeak(@Nullable String pText, @Nullable String pUtteranceId , boolean useHebTTS) {
        try {

            boolean bSendToTTS = false;

            // Text and id must both be present to queue an entry.
            if((pText != null) && (pUtteranceId != null)) {
                CDictionary pTTSParams = new CDictionary();

                pTTSParams.put("text", pText);
                pTTSParams.put("utteranceId", pUtteranceId);
                pTTSParams.put("useHebTTS", useHebTTS);

                // The alert sound request set by onNotificationFromServer is attached to this
                // entry and then cleared.
                if (m_bAddNotificationSound)
                    pTTSParams.put("soundToPlayBefore", R.raw.bus_alert_notification);

                m_bAddNotificationSound = false;

                if (m_pTTSSpeakQueue == null) {
                    m_pTTSSpeakQueue = new ArrayList<>();
                }

                m_pTTSSpeakQueue.add(pTTSParams);

                if(CWhereBusApp.DebugMode())
                Log.d("RouteNavigator", String.format(Locale.US , "enqueued - text = %s , id = %s" ,
                        pTTSParams.getString("text"), pTTSParams.getString("utteranceId")));

                // The first item in an empty queue is sent without checking whether an engine is
                // speaking.
                bSendToTTS = m_pTTSSpeakQueue.size() > 1;
            }

            // Nothing is sent while the alert sound is in its 2 second window.
            if((m_pTTSSpeakQueue != null) && (m_pTTSSpeakQueue.size() > 0) && !isPlayingNotificationSound()) {

                // Calls that only move the queue on send regardless of speaking, since they come
                // from a finished utterance.
                if(!bSendToTTS || (!m_pTTS.isSpeaking() && ((m_pHebTTS == null) || !m_pHebTTS.isSpeaking() ))) {
                    CDictionary nextMsgToSend = m_pTTSSpeakQueue.get(0);

                    m_pTTSSpeakQueue.remove(0);

                    // Each entry is spoken on the engine it was queued for; Hebrew entries fall
                    // back to the main engine when the Hebrew one is not ready.
                    final boolean bMsgUseHebTTS = nextMsgToSend.getBoolean("useHebTTS");

                    if (bMsgUseHebTTS && hebTTSIsReady()) {
                        // The language data check is retried until the engine reports it
                        // available.
                        if (!m_bHebTTSFullyLoaded)
                            reloadTTSData();

                        playTTSMessage(
                                m_pHebTTS,
                                nextMsgToSend.getString("text"),
                                nextMsgToSend.getString("utteranceId"),
                                nextMsgToSend.optInt("soundToPlayBefore", 0)
                        );
                    } else {
                        if (!m_bTTSFullyLoaded)
                            reloadTTSData();

                        playTTSMessage(
                                m_pTTS,
                                nextMsgToSend.getString("text"),
                                nextMsgToSend.getString("utteranceId"),
                                nextMsgToSend.optInt("soundToPlayBefore", 0));
                    }

                    if(CWhereBusApp.DebugMode())
                    Log.d("RouteNavigator", String.format(Locale.US, "sending to TTS - text = %s , id = %s",
                            nextMsgToSend.getString("text"), nextMsgToSend.getString("utteranceId")));

                } else {

                    if(CWhereBusApp.DebugMode())
                    Log.d("RouteNavigator", String.format(Locale.US, "not sending to TTS = text = %s , id = %s " +
                            "speaking = %d queue size = %d", pText, pUtteranceId, (m_pTTS.isSpeaking() ? 1 : 0), (m_pTTSSpeakQueue == null ? -1 : m_pTTSSpeakQueue.size())));

                }
            }

        } catch (Exception e) {
            // errors are ignored
        }
    }

    /**
     * The Hebrew engine exists, finished its delayed setup and accepted Hebrew.
     */
    private boolean hebTTSIsReady() {
        return (m_pHebTTS!= null) && m_bHebTTSInitialized && m_bHebrewTTSSupported;
    }

    /**
     * Queues a text for speech; for non-Hebrew directions with a working Hebrew engine, runs of
     * Hebrew words go to that engine and other runs to the main one.
     */
    private void sendToTTS(@NonNull final String pText, @NonNull final String pUtteranceId) {

        // Hebrew directions, or no Hebrew engine, send the whole text to the main engine.
        if(m_bUseHebrewDirections || !hebTTSIsReady())
            enqueueTTSSpeak(pText, pUtteranceId, false);
        else {
            // try to split into hebrew and non hebrew partial strings...
            String[] pTokens = pText.split("\\p{Space}");

            String pHebString = "";
            String pNonHebString = "";

            for(int i=0;i<pTokens.length;i++) {
                // 0xD7 is the UTF-8 lead byte for U+05C0 to U+05FF, which holds the Hebrew
                // letters, so a token starting with a Hebrew letter counts as Hebrew.
                final boolean useHebTTS = (pTokens[i].length() > 0) &&
                        ((pTokens[i].getBytes(StandardCharsets.UTF_8)[0] & 0xFF) == 0xD7); // starts with hebrew char ?!?!?

                if(!useHebTTS) {
                    pNonHebString += pTokens[i];

                    if(i<(pTokens.length - 1))
                        pNonHebString += " ";
                } else {

                    pHebString += pTokens[i];

                    if(i<(pTokens.length - 1))
                        pHebString += " ";
                }

                // When the kind changes, the previous run is queued with a "partial-" id, e.g. for
                // tokens a b X Y c with id 7, "a b " goes as partial-7-2 and "X Y " as partial-7-4
                // on the Hebrew engine.
                if(useHebTTS){
                    if(pNonHebString.length() > 0) {
                        enqueueTTSSpeak(
                                pNonHebString,
                                String.format(Locale.US, "partial-%s-%d", pUtteranceId, i),
                                false);

                        pNonHebString = "";
                    }
                } else {
                    if(pHebString.length() > 0) {
                        enqueueTTSSpeak(
                                pHebString,
                                String.format(Locale.US, "partial-%s-%d", pUtteranceId, i),
                                true);

                        pHebString = "";
                    }
                }
            }

            // send leftovers...
            if(pNonHebString.length() > 0) {
                // The last run keeps the plain id, so only its end marks the audio item finished.
                enqueueTTSSpeak(
                        pNonHebString,
                        pUtteranceId,
                        false);
            } else if(pHebString.length() > 0) {
                enqueueTTSSpeak(
                        pHebString,
                        pUtteranceId,
                        true);
            }
        }
    }

	/*=======================================================================*/
	public class CNavigationRoute
	{	
		/**
		 * A route's trail, its steps, intersections and polyline, and the play state for
		 * announcing its steps.
		 */
		public CNavigationRoute(ArrayList<CLLocation> pCoords, 
				                ArrayList<JSONObject> pSteps)
		{
			m_pNavigationSteps = pSteps;
			m_pTrailCoords     = pCoords;
			m_pPolyline        = null;
			// The play params hold all zeros until resetAll runs.
			m_pPlayNavigationParams = new CNavigationRoutePlayParams();
			m_NextIntersectionIndexOnTrail = 0;
			m_pIntersections   = new ArrayList<JSONObject>();
		}
		
		public void resetAll()
		{
			m_pPlayNavigationParams.resetAll();
		}
		
		/**
		 * Copy of the trail made by playVoiceDirections; the trail indexes in the play state refer
		 * to it.
		 */
		public ArrayList<CLLocation>         m_pRouteCoordsForVoiceDirections;
		/**
		 * Step JSON objects with the trail indexes added by validateStep.
		 */
		public ArrayList<JSONObject>         m_pNavigationSteps;
		
		/**
		 * Intersections with intersectionIndexOnTrail, in increasing trail order.
		 */
		public ArrayList<JSONObject>         m_pIntersections;
		
		/**
		 * Trail index and list position of the next intersection, cached by showNavigationArrows.
		 */
		public int							 m_NextIntersectionIndexOnTrail;
		
		public ArrayList<CLLocation>         m_pTrailCoords;
		public int                           m_NextIntersectionIndex;
		
		/**
		 * Map line for this route; null until drawn.
		 */
		public Polyline                      m_pPolyline;
		
		/**
		 * Removing twice is harmless, since the field is cleared after the first removal.
		 */
		public void removePolyline()
		{
			if (m_pPolyline!= null)
			{
				m_pPolyline.remove();
				m_pPolyline = null;
			}
		}
		
		/**
		 * Raw directions JSON from the server; only the main route gets it.
		 */
		private String                       m_pNavigationDirections;
		/**
		 * Each route has its own play state, so the main route and bypasses track their steps
		 * separately.
		 */
		private CNavigationRoutePlayParams	 m_pPlayNavigationParams;
	}

	/**
	 * Called when an audio item ends, from the mp3 player, from a failed file or from TTS with a
	 * null player: marks the head as finished, drops queued items that are no longer current, and
	 * starts the next one if it is the next number.
	 */
	private void onMediaPlayCompleted(MediaPlayer mediaPlayer)
	{
 		// In TTS mode the player argument is null and is not used.
 		if (m_bUseHebrewDirections && !m_bUseAndroidTTS)
		   mediaPlayer.stop();
		
		if ((m_pPendingFileToPlay != null) && !m_pPendingFileToPlay.isEmpty())
		{
			// The head is the item that just finished.
			m_LastAudioSeqPlayed = m_pPendingFileToPlay.get(0).m_Seq;  // completed this

			if (CWhereBusApp.DebugMode())
				Log.d("RouteNavigator", String.format(Locale.US,"Completed Play file -> last seq = %d pending size = %d",
									                                                m_LastAudioSeqPlayed,
						                                                            m_pPendingFileToPlay.size()));

			m_pPendingFileToPlay.remove(0); // remove last played from Q
				
			if (!m_pPendingFileToPlay.isEmpty()) // have something waiting
			{
				if (CWhereBusApp.DebugMode())
					Log.d("RouteNavigator", String.format(Locale.US,"pending size = %d", m_pPendingFileToPlay.size()));

				// skip obsolete pending audio, but stop at a mandatory entry
				if ((m_pPendingFileToPlay.size() > 0) && (m_pPendingFileToPlay.get(0).m_Seq == (m_LastAudioSeqPlayed + 1)))
				{
					// Non-mandatory items are dropped while more than one remains, so only the
					// newest or the first mandatory item plays, e.g. after 3, with 4, 5, 6 queued
					// 4 and 5 are dropped and 6 plays; if 5 were mandatory only 4 is dropped.
					while (m_pPendingFileToPlay.size() > 1) // do not remove last one, even if has skipped sequence
					{
						CPendingAudioEntry pEntry = m_pPendingFileToPlay.get(0);
                        // A mandatory item and everything after it are kept.
                        if (pEntry.m_bMandatory)
                          break;   // dont remove from here forward

						if (CWhereBusApp.DebugMode())
						    Log.d("RouteNavigator", String.format(Locale.US,"removing obsolete pending audio = %d",
								                                                 pEntry.m_Seq));
						m_LastAudioSeqPlayed = pEntry.m_Seq;
						m_pPendingFileToPlay.remove(0);
					}
				}

				// The head is played only if its number follows the last finished one; otherwise
				// the queue waits for the missing item.
				CPendingAudioEntry pEntry = m_pPendingFileToPlay.get(0);
				int nextSeqToPlay = pEntry.m_Seq;
				
				if (CWhereBusApp.DebugMode())
					Log.d("RouteNavigator", String.format(Locale.US,"Completed Play file -> next seq to play = %d", nextSeqToPlay));

				// A gap in the numbers leaves playback stopped until the missing item arrives
				// through playSoundFile.
				if (nextSeqToPlay == (m_LastAudioSeqPlayed + 1))
				{
					if (m_bUseHebrewDirections && !m_bUseAndroidTTS)
					{
						mediaPlayer.reset();

						try
						{
							mediaPlayer.setDataSource(m_pActivity, Uri.parse(pEntry.m_pFileName));
							mediaPlayer.prepare();
							mediaPlayer.start();
						}
						catch (IOException e)
						{
							if (CWhereBusApp.DebugMode())
								Log.d("RouteNavigator", String.format(Locale.US, "Exception 3 = %s", e.getMessage()));

							try
							{
								mediaPlayer.stop();
								mediaPlayer.reset();
								// A file that fails to play is finished in turn, so the queue
								// moves past it.
								onMediaPlayCompleted(mediaPlayer);
							} catch (Exception e1)
							{
								if (CWhereBusApp.DebugMode())
									Log.d("RouteNavigator", String.format(Locale.US, "Exception 4 = %s", e1.getMessage()));
							}

						}


					}
					else
					{
						// In TTS mode the stored text is spoken with its number as utterance id.
						sendToTTS(pEntry.m_pFileName, String.format(Locale.US,"%d", nextSeqToPlay)); 
					}
				}
			}
		}
	}

	/**
	 * Lets other classes create a route, since the inner class needs a handler instance.
	 */
	public CNavigationRoute newNavigationRoute(ArrayList<CLLocation> pCoords,
		                               ArrayList<JSONObject> pSteps)								   
	{
		return new CNavigationRoute(pCoords, pSteps);
	}

	/**
	 * Maps a bearing in degrees to one of eight compass strings, each sector 60 degrees around the
	 * diagonals and 30 around the main points, e.g. 80 gives east and 350 gives north.
	 */
	private int directionsBearingToText(int bearing)
	{
		if (bearing <= 15)
			return R.string.voice_directions_bearing_north;

		if ((bearing > 15) && (bearing <= 75))
			return R.string.voice_directions_bearing_north_east;

		if ((bearing > 75) && (bearing <= 105))
			return R.string.voice_directions_bearing_east;

		if ((bearing > 105) && (bearing <= 165))
			return R.string.voice_directions_bearing_south_east;

		if ((bearing > 165) && (bearing <= 195))
			return R.string.voice_directions_bearing_south;

		if ((bearing > 195) && (bearing <= 255))
			return R.string.voice_directions_bearing_south_west;

		if ((bearing > 255) && (bearing <= 285))
			return R.string.voice_directions_bearing_west;

		if ((bearing > 285) && (bearing <= 345))
			return R.string.voice_directions_bearing_north_west;

		// Bearings above 345 and values out of range fall back to north; negative values, such as
		// -1 for a missing bearing, hit the first check and also give north.
		return R.string.voice_directions_bearing_north;

	}
}
