package il.co.ralvirex.WhereBus.general;

import android.text.TextUtils;
import android.util.Log;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.R;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.location.CLocationHandler;
import il.co.ralvirex.util.CRalvirexActivity;
import java.util.ArrayList;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Builds the spoken text for the current navigation step of a route and plays it.
 */
public class CVoiceDirectionsHandler {
	private final CRalvirexActivity m_pActivity;
	private Locale m_pNavigationLocale;
	/**
	 * 999999 m means no far announcement has been recorded yet, so the first one past 1.5 km is
	 * not held back.
	 */
	private float m_LastStepDist = 999999f;
	private boolean m_bUseHebrewDirections;
	private boolean m_bAllowNamesForAllLanguages = true;
	private boolean m_bCanPostServerNotification;
	private int m_PlayNoDirectionsNotificationCount;
	private Integer m_UserGender;
	private int m_ArrowResID;

	/**
	 * Playback state kept between calls for one route. restAll starts the trail index at 1 and
	 * sets every other field to 0.
	 */
	class CNavigationRoutePlayParams
	{
		public int m_LastDepartStep;
		public int m_LastDepartDirectionBearing;
		public int m_LastContinueStep;
		public int m_LastContinueDirection;
		public int m_LastDirectionsStepIndex;
		public int m_LastIndexOnTrailForVoiceDirections;
		public int m_LastStepNotificationsFlagsIndex;
		public int m_LastStepNotificationsFlags;

		public CNavigationRoutePlayParams ()
		{
		}

		public void restAll ()
		{
			m_LastDirectionsStepIndex = 0;
			m_LastIndexOnTrailForVoiceDirections = 1;
			m_LastStepNotificationsFlagsIndex = 0;;
			m_LastStepNotificationsFlags = 0;
			m_LastContinueStep = 0;
			m_LastContinueDirection = 0;
			m_LastDepartStep = 0;
			m_LastDepartDirectionBearing = 0;
		}
	}

	/**
	 * Handles only the first step not yet passed and returns the text built for it, or null when
	 * nothing was built. With bCanSpeak false the text is built but not spoken, although the
	 * no-directions messages are still spoken. playParams is updated so later calls resume from
	 * the current step.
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
		showNavigationArrows (route, currentIndexOnTrail);
		int stepsLen = route.m_pNavigationSteps.size();
		int startStep = playParams.m_LastDirectionsStepIndex;
		for (int step = startStep; step < stepsLen; step++)
		{
			JSONObject rDirectionsStep = route.m_pNavigationSteps.get (step);

			// get the direction type
			String ManeuverType, ManeuverModifier, Exit;
			ManeuverType = "turn";
			ManeuverModifier = "straight";
			Exit = "";
			JSONObject rDirectionsStepManeuver = rDirectionsStep.optJSONObject ("maneuver");
			if ( rDirectionsStepManeuver != null )
			{
				ManeuverType = rDirectionsStepManeuver.optString ("type", "turn");
				ManeuverModifier = rDirectionsStepManeuver.optString ("modifier", "straight");
				Exit = rDirectionsStepManeuver.optString ("exit", "");
			}
			if ( !ManeuverModifier.equals ("no directions") )
			{
				// The counter tracks back-to-back "no directions" steps, and any other modifier
				// starts it over.
				m_PlayNoDirectionsNotificationCount = 0;
			}
			if (CWhereBusApp.DebugMode())
			{
				Log.d ("RouteNavigator",
					   String.format(Locale.US, "index on trail = %d , step number = %d, ManeuverType=%s", currentIndexOnTrail, step, ManeuverType));
			}

			// get distance to step start in meters from current index on trail
			int stepFirstIndex, stepLastIndex;
			stepFirstIndex = rDirectionsStep.optInt ("stepFirstIndexOnTrail", -1);
			stepLastIndex = rDirectionsStep.optInt ("stepLastIndexOnTrail", -1);
			float Dist = CLocationHandler.calcDistanceBetweenTrailIndexes (route.m_pRouteCoordsForVoiceDirections, currentIndexOnTrail, stepFirstIndex, 1E08f);
			// Steps without trail indexes read as -1, so for any non-negative trail index they
			// count as already passed and are skipped. While the position is inside a step nothing
			// is said, and the next call starts from the following step.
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
					rDirectionsText = m_pActivity.getString (R.string.voice_directions_no_directions);
					// say the no directions message
					speak (rDirectionsText, false, false, false, 0);
					if (CWhereBusApp.DebugMode())
					{
						Log.d ("RouteNavigator",
							   String.format(Locale.US, "voice direction = %s", rDirectionsText));
					}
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
						m_PlayNoDirectionsNotificationCount = 1;
					}
				}
				// go on to the next step //
				continue;
			}

			// The band flags belong to one step, and moving on to another step clears them.
			if ( playParams.m_LastStepNotificationsFlagsIndex != step )
			{
				playParams.m_LastStepNotificationsFlagsIndex = step;
				playParams.m_LastStepNotificationsFlags = 0;
			}
			playParams.m_LastDirectionsStepIndex = step;

			// enable notification posting to the server for far away distances
			m_bCanPostServerNotification = false;
			// Posting to the server is allowed only while the step start is more than 150 m away,
			// or near the end of the route as set below.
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
			int NextStepDistance = 200;
			int Flags = playParams.m_LastStepNotificationsFlags;
			rInstructionsText = "";
			DirectionsTextResID = 0;
			// Each distance band speaks at most once per step. Bit 0x01 is the under-50 m band,
			// 0x02 under 100 m, 0x04 under 200 m, 0x08 under 500 m, 0x10 under 1 km and 0x20 under
			// 1.5 km. A band that fires also sets the bits of every farther band (the 100 m band
			// ORs 0x3E), so a farther band that was skipped is never played late.
			if ( Dist < 50f && ( playParams.m_LastStepNotificationsFlags & 0x01 ) != 0x01 )
			{
				// set distance again in case we changed direction
				Dist = CLocationHandler.calcDistanceBetweenTrailIndexes (route.m_pRouteCoordsForVoiceDirections, currentIndexOnTrail, stepFirstIndex, 1E08f);
				Flags |= 0x3F;
				// less than 50 meters
				NextStepDistance = 50;
				bSpeakText = true;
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
				bDistanceVoiceDisabled = true;
				// dont allow using street names when playing "about xx KM"
				bCanSpeakStreetNames = false;
				// The distance is passed in kilometres, so 2350 m gives 2.35.
				rInstructionsText = String.format(Locale.US, m_pActivity.getString (R.string.voice_directions_in_about_X_KM), Dist / 1000f);
				bUseDistanceText = true;
			}

			if ( bSpeakText )
			{
				// The far branch always sets bDistanceVoiceDisabled, so it records its distance
				// here as the reference for the 200 m drop. A spoken band announcement resets the
				// reference, so the next far announcement is not held back.
				if ( bDistanceVoiceDisabled )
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
				m_ArrowResID = 0;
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
					// Counts this step toward the no-directions sequence, which is checked again
					// after the instruction is spoken.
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

				if ( ManeuverType.equals ("exit roundabout") || ( ManeuverType.equals ("roundabout") && Exit.length() > 0 ) || ManeuverType.equals ("roundabout turn") )
				{
					// Roundabouts show no arrow.
					m_ArrowResID = 0;
					// m_UserGender is unboxed here, so it must be set before directions are built.
					// The value 2 selects the female wording.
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
					// Exits past 7, or exits that are not one of these numbers, add no exit
					// wording.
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
					// A turn with no side is spoken as "continue".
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
					// A fork or off ramp whose modifier is neither left nor right adds no words,
					// so nothing is spoken for it.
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
					if ( ManeuverType.equals ("fork") )
					{
						// An off ramp speaks no ref or street name.
						bCanSpeakSpecialInstructions = true;
					}
				}
				else if ( ManeuverType.equals ("continue") )
				{
					// Back-to-back continue steps with the same direction are spoken once. Either
					// way the step index moves past this step, so the next call looks at the
					// following step even before this one is passed.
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
					playParams.m_LastContinueStep = step;
					playParams.m_LastContinueDirection = Index;
					playParams.m_LastDirectionsStepIndex = step + 1;
				}
				else if ( ManeuverType.equals ("depart") )
				{
					// rDirectionsStepManeuver is not null here, because ManeuverType is "depart"
					// only when it was read from the maneuver object.
					int BearingAfter = rDirectionsStepManeuver.optInt ("bearing_after", -1);
					int BearingTextID = directionsBearingToText (BearingAfter);
					// Consecutive depart steps whose bearing maps to the same text are spoken
					// once, and the step index moves past this step either way.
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
					playParams.m_LastDirectionsStepIndex = step + 1;
				}
				else if ( ManeuverType.equals ("arrive") )
				{
					// -1 can never equal step - 1 for a depart that follows an arrival, so that
					// depart is always spoken.
					playParams.m_LastDepartStep = -1;
					// At 50 m or less the stop is announced as reached and the arrival time is
					// fetched. Farther away it is announced as upcoming.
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
							// The arrival time is fetched only when a current location is known.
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
					// Pickup or drop-off wording is kept after the arrival text.
					if ( Index == R.string.voice_directions_pickup_only || Index == R.string.voice_directions_dropoff_only )
					{
						rInstructions.add (Index);
					}
					bCanAddNextStep = false;
				}
				else if ( ManeuverType.equals ("no directions") )
				{
					// no directions
					if ( m_PlayNoDirectionsNotificationCount < 2 )
					{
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
						// A value of 3 keeps the count past 2, so the message is not repeated
						// until a step with another modifier resets the counter.
						m_PlayNoDirectionsNotificationCount = 3;
					}
				}

				if ( rInstructions.size() > 0 )
				{
					// Distance wording is added only when both the step and the caller allow it.
					// The under-50 m band and spoken depart steps turn it off, which also keeps a
					// resource ID of 0 from being inserted.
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

					// Flags are stored only when some instruction was built. A band that produced
					// no words, such as a fork going straight or a repeated continue, leaves the
					// flags as they were and can fire again on the next call.
					playParams.m_LastStepNotificationsFlags = Flags;

					if ( bCanSpeakSpecialInstructions )
					{
						// check if the step ref or name can be played
						String name = rDirectionsStep.optString ("ref", "");
						// A numeric ref is spoken as "to road" plus the ref, then the street name
						// if names are allowed. Any other ref falls back to the street name alone.
						// Both are added only after a left or right turn of some kind.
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

					// The following step is appended only in the 50, 200 and 500 m bands, and not
					// while a no-directions sequence is being counted.
					if ( m_PlayNoDirectionsNotificationCount == 0 && bCanAddNextStep && bCanUseDistances )
					{
						String rNextStepText = fetchNextStepText (route, NextStepDistance);
						if ( rNextStepText != null )
						{
							// add the next step text to the current step text
							rInstructionsText = rInstructionsText + rNextStepText;
							// Marks the 100 m band as played, so a step already announced together
							// with its following step is not announced again at 100 m.
							playParams.m_LastStepNotificationsFlags |= 0x02;
						}
						if ( bCanSpeak )
						{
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
					}
					rVoiceDirections = rInstructionsText;
				}
			}
			else if ( ManeuverType.equals ("no directions") && m_PlayNoDirectionsNotificationCount < 2 )
			{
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
			// only the first step that was not passed yet is handled
			break;
		}

		// Near the end of the route posting is always allowed. With 25 steps that happens once the
		// step index passes 15, and with fewer than 10 steps it is allowed from the start.
		if ( playParams.m_LastDirectionsStepIndex > stepsLen - 10 )
		{
			// at the last steps notify the server as soon as possible
			m_bCanPostServerNotification = true;
		}

		return (rVoiceDirections);
	}

}
