package il.co.ralvirex.WhereBus.general;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import com.google.android.gms.maps.model.Polyline;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CRalvirexActivity;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import org.json.JSONObject;

public class CVoiceDirectionsHandler
{
	private final CRalvirexActivity 					m_pActivity;

	enum TTurnDirection { turnDirectionLeft, turnDirectionRight, turnDirectionStraight, turnDirectionUnKnown };
	
	/*=======================================================================*/
	public class CNavigationRoute
	{	
		public CNavigationRoute(ArrayList<CLLocation> pCoords, 
				                ArrayList<JSONObject> pSteps)
		{
			m_pNavigationSteps = pSteps;
			m_pTrailCoords     = pCoords;
			m_pPolyline        = null;
			// The play params hold all zeros until restAll runs.
			m_pPlayNavigationParams = new CNavigationRoutePlayParams();
			m_NextIntersectionIndexOnTrail = 0;
			m_pIntersections   = new ArrayList<JSONObject>();
		}
		
		public void restAll()
		{
			m_pPlayNavigationParams.restAll();
		}
		
		public ArrayList<CLLocation>         m_pRouteCoordsForVoiceDirections;
		public ArrayList<JSONObject>         m_pNavigationSteps;
		
		public ArrayList<JSONObject>         m_pIntersections;
		
		public int							 m_NextIntersectionIndexOnTrail;
		
		public ArrayList<CLLocation>         m_pTrailCoords;
		public int                           m_NextIntersectionIndex;
		
		public Polyline                      m_pPolyline;
		
		/**
		 * Clearing the reference makes repeated calls no-ops.
		 */
		public void removePolyline()
		{
			if (m_pPolyline!= null)
			{
				m_pPolyline.remove();
				m_pPolyline = null;
			}
		}
		
		private String                       m_pNavigationDirections;
		private CNavigationRoutePlayParams	 m_pPlayNavigationParams;
	}
	
	/*=======================================================================*/
	class CNavigationRoutePlayParams
	{
		public CNavigationRoutePlayParams()
		{
		}
		
		/**
		 * The trail index restarts at 1 while every other field restarts at 0.
		 */
		public void restAll()
		{
			m_LastDirectionsStepIndex           = 0;
			m_LastIndexOnTrailForVoiceDirections = 1;
			m_LastStepNotificationsFlagsIndex   = 0;
			m_LastStepNotificationsFlags        = 0;
			m_LastContinueStep                  = 0;
			m_LastContinueDirection             = 0;
			m_LastDepartStep                    = 0;
			m_LastDepartDirectionBearing        = 0;
		}
		
		public int               m_LastIndexOnTrailForVoiceDirections;
		public int               m_LastDirectionsStepIndex;
		public int               m_LastStepNotificationsFlagsIndex;
		public int               m_LastStepNotificationsFlags;
		public int               m_LastContinueStep;
		public int               m_LastContinueDirection;
		public int               m_LastDepartStep;
		public int               m_LastDepartDirectionBearing;
	};


	/**
	 * One queued voice prompt. m_Seq orders playback, and mandatory entries are never dropped as
	 * obsolete.
	 */
	private class CPendingAudioEntry
	{
		public CPendingAudioEntry(int Seq, String pFileName, boolean bMandatory)
		{
			m_Seq 		  = Seq;
			m_pFileName 	  = pFileName;
			m_bMandatory  = bMandatory;
		}

		private final int     m_Seq;
		private final String  m_pFileName;
		private final boolean  m_bMandatory;
	}

	/**
	 * Called when a clip finishes. The queue head is always the entry that just finished, so its
	 * sequence is recorded before it is removed.
	 */
	private void onMediaPlayCompleted(MediaPlayer mediaPlayer)
	{
 		if (m_bUseHebrewDirections && !m_bUseAndroidTTS)
		   mediaPlayer.stop();
		
		if ((m_pPendingFileToPlay != null) && !m_pPendingFileToPlay.isEmpty())
		{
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
					// While more than one entry remains, non-mandatory entries are dropped and
					// counted as played. For example, a queue of 5,6,7 after 4 finishes plays only
					// 7. A mandatory entry stops the skipping.
					while (m_pPendingFileToPlay.size() > 1) // do not remove last one, even if has skipped sequence
					{
						CPendingAudioEntry enry = m_pPendingFileToPlay.get(0);
                        if (enry.m_bMandatory)
                          break;   // dont remove from here forward

						if (CWhereBusApp.DebugMode())
						    Log.d("RouteNavigator", String.format(Locale.US,"removing obsolete pending audio = %d",
								                                                 enry.m_Seq));
						m_LastAudioSeqPlayed = enry.m_Seq;
						m_pPendingFileToPlay.remove(0);
					}
				}

				CPendingAudioEntry enry = m_pPendingFileToPlay.get(0);
				int nextSeqToPlay = enry.m_Seq;
				
				if (CWhereBusApp.DebugMode())
					Log.d("RouteNavigator", String.format(Locale.US,"Completed Play file -> next seq to play = %d", nextSeqToPlay));

				// Only the next consecutive sequence is started here. A gap leaves the queue
				// unplayed by this call.
				if (nextSeqToPlay == (m_LastAudioSeqPlayed + 1))
				{
					if (m_bUseHebrewDirections && !m_bUseAndroidTTS)
					{
						mediaPlayer.reset();

						try
						{
							mediaPlayer.setDataSource(m_pActivity, Uri.parse(enry.m_pFileName));
							mediaPlayer.prepare();
							mediaPlayer.start();
						}
						catch (IOException e)
						{
							if (CWhereBusApp.DebugMode())
								Log.d("RouteNavigator", String.format(Locale.US, "Exception 3 = %s", e.getMessage()));

							// Resetting and re-entering treats the failed entry as completed, so
							// it is removed and the queue moves on instead of stalling.
							try
							{
								mediaPlayer.stop();
								mediaPlayer.reset();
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
						// Without file playback the entry text goes to TTS, with its sequence
						// number as a decimal string.
						sendToTTS(enry.m_pFileName, String.format(Locale.US,"%d", nextSeqToPlay)); 
					}
				}
			}
		}
	}

	private ArrayList<CPendingAudioEntry> m_pPendingFileToPlay;
	private int 				  m_LastAudioSeqPlayed;
	private boolean                       m_bUseHebrewDirections;
	private boolean                       m_bUseAndroidTTS;

	public CNavigationRoute newNavigationRoute(ArrayList<CLLocation> pCoords,
		                               ArrayList<JSONObject> pSteps)								   
	{
		return new CNavigationRoute(pCoords, pSteps);
	}

	/**
	 * Maps a bearing in degrees to a compass-direction string resource. The cardinal points take
	 * 30-degree bands and the diagonals 60-degree bands. For example, 90 gives east, 350 gives
	 * north, and negative or above-360 values fall to north.
	 */
	private int directionsBearingToText(int bearing)
	{
		if (bearing <= 15)
			return R.string.voice_directions_bearing_north;

		if ((bearing > 15) && (bearing <= 85))
			return R.string.voice_directions_bearing_north_east;

		if ((bearing > 85) && (bearing <= 105))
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

		return R.string.voice_directions_bearing_north;

	}

   
}
