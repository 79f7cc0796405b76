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

public class CVoiceDirectionsHandler
{
	class CNavigationRoutePlayParams
	{
		public int m_LastDirectionsStepIndex;
		public int m_LastStepNotificationsFlagsIndex;
		public int m_LastStepNotificationsFlags;
		public int m_LastDepartStep;
		public int m_LastDepartDirectionBearing;
		public int m_LastContinueStep;
		public int m_LastContinueDirection;
		public int m_LastIndexOnTrailForVoiceDirections;

		public CNavigationRoutePlayParams()
		{
		}

		/**
		 * Every counter goes back to zero except the trail index for voice directions, which
		 * restarts at 1.
		 */
		public void restAll()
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

	private static final String TAG = "RouteNavigator";

	private static final int INVALID_BEARING = 99999999;
	private static final float INVALID_DIST = 100000000.0f;

	private final CRalvirexActivity m_pActivity;
	private final CGoogleMapHandler m_pMapHandler;

	private Integer m_UserGender = 1;
	private Integer m_VoiceGender = 1;

	private final RelativeLayout m_pRouteDirectionsTextLayout;

	private LinearLayout m_pNavDirectionArrowsLayout;
	private int m_LastArrowID;

	private ImageView m_pRouteDirectionsArrowIconView;
	private TextView m_pRouteDirectionsTextView;

	private ArrayList<CNavigationRoute> m_pNavigationRoutes;

	private ArrayList<CRouteForMap.CMapStop> m_pRouteStops;

	private Date m_pLastNotificationMessagePlayStartTime;
	private CNavigationRoute m_pCurrentNavigationRoute;
	private CNavigationRoute m_pPreRouteNavigationTrail;
	private ArrayList<CNavigationRoute> m_pBypassRoutes;
	private boolean m_bHasPreRouteNavigation;
	private boolean m_bPreRouteNavigationTrailVisible;
	private boolean m_bAddNotificationSound;
	private boolean m_bPlayingNotificationSound;
	private boolean m_bCanPostServerNotification;
	private boolean m_bNightMode;
	private Date m_LastDirectionsDisplayTime;
	private long m_LastDirectionsDisplayDuration;
	private int m_SpeakCount;
	private boolean m_bNavigating;
	private int m_PlayNoDirectionsNotificationCount;
	private boolean m_bDirectionsTextLayoutVisible;

	private ArrayList<CDictionary> m_pTrailIndexesBackLog;
	private int m_IndexOnTrailForGPSTrace;
	private Integer m_NextStopGTFSSeqForGPSTrace;

	private long m_GPSTraceStartTime;
	private ArrayList<CLLocation> m_pGPSTrace;
	private CRouteForMap m_pMapRoute;
	private Integer m_pDirectionsAttributes;
	private String m_pNavID;
	private CRouteForMap.CMapStop m_pNextStop;
	private CRouteForMap.CMapStop m_pPrevNextStop;

	private int m_CandidateVehicleRefCount;
	private String m_pCandidateVehicleRef;
	private String m_pVehicleRef;

	private float m_LastStepDist;

	private int m_CurrentLanguageCode;

	private float m_VoiceSpeechSpeed;

	private long m_AimedDepartureTimeMilli;
	private int m_ArrowResID;
	private int m_LastAudioFileSeq;
	private int m_LastAudioSeqPlayed;
	private int m_LastDirectionsFontSize;
	private int m_LastMandatryTTSSeq;
	private int m_LastSpeedCameraNotificationsFlags;
	private int m_LastTTSSeqPlayed;
	private boolean m_bHebTTSFullyLoaded;
	private boolean m_bHebTTSInitialized;
	private boolean m_bNavigationStartedNotificationPlayed;
	private boolean m_bTTSFullyLoaded;
	private boolean m_bTTSInitialized;
	private boolean m_bUseAndroidTTS;
	private boolean m_bVoiceDirectionsEnabled;
	private boolean m_bVoiceDirectionsOff;
	private TextToSpeech m_pHebTTS;
	private Date m_pLastSpeedCameraNotificationTime;
	private MediaPlayer m_pMediaPlayer;
	private MediaPlayer m_pNotificationsMediaPlayer;
	private ArrayList<CPendingAudioEntry> m_pPendingFileToPlay;
	private TextToSpeech m_pTTS;
	private String m_pTTSQueuedText;
	private ArrayList<CDictionary> m_pTTSSpeakQueue;
	private String m_pVoiceID;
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
			// Runs for every finished utterance, partial or not.
			if (!utteranceId.startsWith("partial"))
			{
				onMediaPlayCompleted(null);
			}
			// The speak queue is called with no text after each utterance, whether or not the
			// utterance was partial.
			enqueueTTSSpeak(null, null, false);
		}

		@Override
		public void onError(String utteranceId)
		{
			if (CWhereBusApp.DebugMode())
			{
				Log.d(TAG, String.format(Locale.US, "on error - id=%s", utteranceId));
			}
			if (!utteranceId.startsWith("partial"))
			{
				onMediaPlayCompleted(null);
			}
			enqueueTTSSpeak(null, null, false);
		}

		@Override
		public void onError(String utteranceId, int errorCode)
		{
			super.onError(utteranceId, errorCode);
			if (CWhereBusApp.DebugMode())
			{
				Log.d(TAG, String.format(Locale.US, "on error %d - id=%s", errorCode, utteranceId));
			}
			if (!utteranceId.startsWith("partial"))
			{
				onMediaPlayCompleted(null);
			}
			enqueueTTSSpeak(null, null, false);
		}
	};

	public CVoiceDirectionsHandler(CRalvirexActivity pActivity, CGoogleMapHandler googleMapsHandler, RelativeLayout RouteDirectionsTextLayout)
	{
		m_LastStepDist = 999999.0f;

		m_pActivity = pActivity;
		m_pMapHandler = googleMapsHandler;
		m_bNavigating = false;
		m_pNavigationColorsDict = new CDictionary();

		m_pRouteDirectionsTextLayout = RouteDirectionsTextLayout;

		m_pNavigationLocale = CWhereBusApp.getDefaultLocale();
	}

	public void setNextStop(CRouteForMap.CMapStop nextStop)
	{
		m_pNextStop = nextStop;

		if (m_pPrevNextStop == null && m_pNextStop != null || !m_pPrevNextStop.equals(m_pNextStop))
		{
			m_pPrevNextStop = m_pNextStop;

			if (!isVoiceDirectionTypeDisabled(R.string.next_stop_title))
			{
				// Slashes in the stop name become spaces before the text is spoken.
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

				speak(s, false, true, false, 0);

				if (CWhereBusApp.DebugMode())
				{
					Log.d(TAG, String.format(Locale.US, "voice direction = %s", s));
				}
			}
		}
	}

	/**
	 * A vehicle ref is returned only when the server-reported ref equals the candidate. Otherwise,
	 * including when either is unset, the result is null.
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

	/**
	 * Server notifications are spoken only through Android TTS and are dropped otherwise. A null
	 * duration becomes 4000.
	 */
	public void onNotificationFromServer(String sMessage, Integer duration)
	{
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
	 * Night mode redraws every bypass route.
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

	/**
	 * Falls back to the main route's steps, and returns null when neither route has any.
	 */
	public ArrayList<JSONObject> getCurrentNavigationSteps()
	{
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
	 * The map is redrawn only when a different route is set. Setting the same route again does
	 * nothing, and null clears it without touching the map.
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
	 * An earlier vehicle ref is kept when the response carries none. The stored last vehicle ref
	 * is removed either way.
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
	 * Does nothing without navigation directions and a pre-route trail. The visible flag keeps the
	 * trail from being added to the bypass list twice.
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
				// Removal errors are ignored, so hiding always clears the visible flag.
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
			mainNavigationRoute.restAll();
		}
	}

	/**
	 * The polyline is removed only when the route was in the bypass list. Any exception is
	 * ignored.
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
	 * Acts only when the attributes have bit 0x01 or 0x02 set and the location is a real fix
	 * rather than a predicted one.
	 */
	public void addLocationForNoDirections(
			CLLocation currentLocation,
			int indexOnTrail,
			int nextStopGTFSSeq)
	{
		if (m_pDirectionsAttributes != null && ((m_pDirectionsAttributes & 0x03) != 0) && currentLocation != null && !currentLocation.isPredicted())
		{
			if (m_pNavID == null)
			{
				m_pNavID = generateNavID();
			}

			// Records while no-directions notifications are pending or both bits are set.
			// Otherwise a trace of more than 10 points is sent, and a shorter one is dropped
			// unsent.
			if ((m_PlayNoDirectionsNotificationCount > 0) || ((m_pDirectionsAttributes & 0x03) == 0x03))
			{
				if (m_pGPSTrace == null)
				{
					m_IndexOnTrailForGPSTrace = indexOnTrail;
					m_GPSTraceStartTime = currentLocation.getTime();
					m_NextStopGTFSSeqForGPSTrace = nextStopGTFSSeq;
					m_pGPSTrace = new ArrayList<>();
				}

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
					sendGPSTraceToServer(true);

					// The send above cleared the trace, so this call starts a fresh trace with the
					// current location as its first point. It cannot recurse again, because the
					// new trace spans zero time.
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
	 * When no nav id can be made, bit 0x01 is cleared and nothing is sent. The trace is still
	 * cleared when bClearTrace is set.
	 */
	public void sendGPSTraceToServer(boolean bClearTrace)
	{
		if (m_pGPSTrace == null) return;
		CTrailcorderFIX.Cmessage_UpdateGPSTraceRequest msg = new CTrailcorderFIX.Cmessage_UpdateGPSTraceRequest();

		if (m_pNavID == null)
		{
			m_pNavID = generateNavID();
		}

		if (m_pNavID == null)
		{
			m_pDirectionsAttributes &= ~0x01;
		} else
		{
			msg.setRouteGTFSID(m_pMapRoute.getRouteGTFSID());
			msg.setRouteNavID(m_pNavID);
			msg.setIndexOnTrail(m_IndexOnTrailForGPSTrace);
			msg.setNextStopGTFSSeq(m_NextStopGTFSSeqForGPSTrace);

			msg.setStartLatitude(m_pGPSTrace.get(0).getLatitude());
			msg.setStartLongitude(m_pGPSTrace.get(0).getLongitude());
			msg.setStartAccuracy((int) m_pGPSTrace.get(0).getAccuracy());
			msg.setStartMilli(m_pGPSTrace.get(0).getTime());

			// The selector values match coordsToDiff: 2 latitude, 1 longitude, 3 accuracy, 4 time.
			msg.setLatitudeDiffs(coordsToDiff(m_pGPSTrace, 2));
			msg.setLongitudeDiffs(coordsToDiff(m_pGPSTrace, 1));
			msg.setAccuracyDiffs(coordsToDiff(m_pGPSTrace, 3));
			msg.setTimeDiffs(coordsToDiff(m_pGPSTrace, 4));

			// Distance along the whole trace, from the first point to the last.
			double d = CLocationHandler.calcDistanceBetweenTrailIndexes(m_pGPSTrace, 0, m_pGPSTrace.size(), INVALID_DIST);
			msg.setTripDistance((int) d);

			// The request is sent without acting on either the response or the failure.
			CServerFEDelegate feDelegate = new CServerFEDelegate()
			{
				@Override
				public void onServerResponse(CServerFE fe, CDictionary params, CTrailcorderFIX.Cmessage_Base msg) throws JSONException {}
				@Override
				public void onServerRequestFailed(CServerFE fe, CDictionary params) {}
			};

			RemoteData.submitFIXRequest(feDelegate, msg);
		}

		if (bClearTrace)
		{
			m_pGPSTrace = null;
		}
	}

	// Encodes the differences between consecutive trail points of the selected value as a ';'-separated list
	private String coordsToDiff(ArrayList<CLLocation> trail, int which)
	{
		int SUB_METERS = 3;
		int SUB_TIME = 4;
		int SUB_LATITUDE = 2;
		int SUB_LONGITUDE = 1;
		int SUB_FACTOR_LATLON = 100000000;

		String ret = "";
		int iSize = trail.size();

		for (int i = 0; i < (iSize - 1); i++)
		{
			Integer i0 = 0;
			if (which == SUB_LATITUDE)
			{
				i0 = (int) ((trail.get(i + 1).getLatitude() - trail.get(i).getLatitude()) * SUB_FACTOR_LATLON);
			} else if (which == SUB_LONGITUDE)
			{
				i0 = (int) ((trail.get(i + 1).getLongitude() - trail.get(i).getLongitude()) * SUB_FACTOR_LATLON);
			} else if (which == SUB_METERS)
			{
				i0 = (int) (trail.get(i + 1).getAccuracy() - trail.get(i).getAccuracy());
			} else if (which == SUB_TIME)
			{
				long lDiff = trail.get(i + 1).getTime() - trail.get(i).getTime();
				i0 = (int) lDiff;
			}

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
		int SUB_FACTOR_LATLON = 100000000;

		String[] latDiffArr = latDiffStr.split(";");
		String[] lonDiffArr = longDiffStr.split(";");
		Double lat;
		Double lon;
		CLLocation prevLocation = baseLocation;
		CLLocation newLocation;


		if (latDiffArr.length != lonDiffArr.length)
		{
			return;
		}

		for (int i = 1; i < latDiffArr.length; i++)
		{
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
	 * SHA-1 over "deviceID|routeGTFSID|currentMillis" in UTF-8, followed by a fixed salt, returned
	 * as hex. Returns null when there is no route or GTFS id, or when hashing throws. The current
	 * time makes every call give a new id, so callers keep the result in m_pNavID.
	 */
	private String generateNavID()
	{
		if (m_pMapRoute != null && m_pMapRoute.getRouteGTFSID() != null)
		{
			try
			{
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

				return bin.ToHex();
			} catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		return null;
	}

	/**
	 * Returns " and then <next step text>" only when a following step exists and its maneuver lies
	 * within minDistFromNextCrossing along the trail from the current one. For example, with
	 * maneuvers at indexes 40 and 55 that are 80 m apart and a minimum of 100, the text is
	 * appended. Any exception, such as a missing "maneuver" object, yields null.
	 */
	public String fetchNextStepText(CNavigationRoute route, int minDistFromNextCrossing)
	{
		try
		{
			CNavigationRoutePlayParams params = route.m_pPlayNavigationParams;
			if (params.m_LastDirectionsStepIndex < (route.m_pNavigationSteps.size() - 1))
			{
				JSONObject s1 = route.m_pNavigationSteps.get(params.m_LastDirectionsStepIndex);
				JSONObject s2 = route.m_pNavigationSteps.get(params.m_LastDirectionsStepIndex + 1);

				JSONObject m1 = s1.getJSONObject("maneuver");
				JSONObject m2 = s2.getJSONObject("maneuver");

				int i1 = m1.optInt("maneuverIndexOnTrail", -1);
				int i2 = m2.optInt("maneuverIndexOnTrail", -1);

				if ((i1 >= 0) && (i2 >= i1))
				{
					int dist = (int) CLocationHandler.calcDistanceBetweenTrailIndexes(route.m_pRouteCoordsForVoiceDirections, i1, i2, INVALID_DIST);
					if (dist < minDistFromNextCrossing)
					{
						// A separate params object keeps the route's own play state untouched.
						// Notification flags and the continue direction start at zero here.
						CNavigationRoutePlayParams nextStepsParams = new CNavigationRoutePlayParams();
						nextStepsParams.m_LastDirectionsStepIndex = params.m_LastDirectionsStepIndex + 1;
						nextStepsParams.m_LastIndexOnTrailForVoiceDirections = i1;
						// When both maneuvers share a trail index, the start steps back one point.
						if (i1 == i2)
						{
							nextStepsParams.m_LastIndexOnTrailForVoiceDirections--;
						}
						nextStepsParams.m_LastContinueStep = params.m_LastContinueStep;
						nextStepsParams.m_LastDepartStep = params.m_LastDepartStep;
						nextStepsParams.m_LastDepartDirectionBearing = params.m_LastDepartDirectionBearing;

						String nextStepsText = getVoiceDirectionsText(route, nextStepsParams, null, false, false);
						if (nextStepsText != null)
						{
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
	private boolean m_bHebrewTTSSupported;
	private CDictionary m_pNavigationColorsDict;
}
