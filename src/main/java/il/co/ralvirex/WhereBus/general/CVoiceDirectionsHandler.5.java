package il.co.ralvirex.WhereBus.general;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.location.CLLocation;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexActivity;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CVoiceDirectionsHandler {

    // ----------------------------------------------------------------------------------------
    // CVoiceDirectionsHanlder - class members.
    // ----------------------------------------------------------------------------------------
    private TextToSpeech m_pTTS;
    private int m_CurrentLanguageCode;
    private CNavigationRoute m_pPreRouteNavigationTrail;

    /**
     * Replaced on each non-empty bypass extraction.
     */
    private ArrayList<CNavigationRoute> m_pBypassRoutes;
    private boolean m_bUseAndroidTTS;

    private int m_SpeakCount;
    private boolean m_bTTSInitialized;
    private boolean m_bHasPreRouteNavigation;
    private boolean m_bUseHebrewDirections;
    private Locale m_pNavigationLocale;
    private float m_VoiceSpeechSpeed;

    private final CRalvirexActivity m_pActivity;

    // -----------------------------------------------------------------------------------------
    // extractAllIntersectionsOnRoute
    //
    // Extract all intersections on the route.
    // -----------------------------------------------------------------------------------------
    private void extractAllIntersectionsOnRoute(CNavigationRoute navigationRoute) {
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

                                // Same [longitude, latitude] order. A missing intersection object
                                // or "location" array throws here, and only that intersection is
                                // skipped.
                                location = new CLLocation(location2D.getDouble(1), location2D.getDouble(0));

                                lastStepIntersectionIndexOnTrail = intersectionIndexOnTrail;
                                intersectionIndexOnTrail = findNextIndexOnRoute(navigationRoute.m_pTrailCoords, intersectionIndexOnTrail, location);

                                // findNextIndexOnRoute never returns less than its start index.
                                // This check keeps the intersections strictly increasing along the
                                // trail, and one that maps to the same point as the previous one
                                // is dropped.
                                if (intersectionIndexOnTrail > lastStepIntersectionIndexOnTrail) {
                                    jsonObject.put("intersectionIndexOnTrail", intersectionIndexOnTrail);

                                    lanes = jsonObject.optJSONArray("lanes");

                                    if (lanes != null && lanes.length() > 0) {
                                        jsonObject.put("intersectionHasLanes", true);
                                    }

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

                            // For the main route each leg may contribute one depart step. For
                            // matchings (isMatchingJson false), only the first depart of the whole
                            // call is kept.
                            if (isMatchingJson) {
                                departFound = false;
                            }

                            if (steps != null && steps.length() > 0) {

                                for (int i = 0; i < steps.length(); i++) {

                                    JSONObject step = steps.optJSONObject(i);

                                    if (step != null) {
                                        double distance = step.optDouble("distance", 0);
                                        ArrayList<CLLocation> stepTrailCoords = new ArrayList<CLLocation>();
                                        boolean isValid = true;

                                        JSONObject geometry = step.optJSONObject("geometry");

                                        if (geometry != null) {

                                            JSONArray geometryCoords = geometry.optJSONArray("coordinates");

                                            if (geometryCoords != null) {

                                                for (int c = 0; c < geometryCoords.length(); c++) {
                                                    JSONArray trailCoordinate = geometryCoords.optJSONArray(c);

                                                    if (trailCoordinate != null && trailCoordinate.length() >= 2) {
                                                        // Coordinates arrive as [longitude, latitude] while
                                                        // CLLocation takes latitude first, hence the swapped
                                                        // indexes. A non-numeric value throws JSONException,
                                                        // which ends the whole extraction and keeps only the
                                                        // steps and coordinates added so far.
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

                                                    // Step coordinates go into the trail before
                                                    // validation, because validateStep searches
                                                    // trailCoords for the step's own first and last
                                                    // points. They stay in the trail even when the step
                                                    // is later rejected or skipped.
                                                    if (cleanTrail) {
                                                        // Add the step coords to the route coords array.
                                                        for (int v = 0; v < stepTrailCoords.size(); v++) {
                                                            trailCoords.add(stepTrailCoords.get(v));
                                                        }
                                                    }

                                                    // Validate the step.
                                                    manuever = step.optJSONObject("maneuver");

                                                    if (manuever != null) {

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
                                            // Steps reached through "matchings" are extracted with
                                            // isMatchingJson false, so they are marked as not
                                            // being main route steps.
                                            step.put("isMainRouteStep", isMatchingJson);
                                            pNavigationSteps.add(step);
                                        }
                                    }
                                }
                            }
                        } else if (leg.has("matchings")) {

                            JSONArray matchings = leg.optJSONArray("matchings");

                            if (matchings != null && matchings.length() > 0) {

                                // Only the first matching is used.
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
        if (json != null && json.length() != 0) {
            // Each non-empty input replaces the bypass list. Null or empty input keeps the
            // previous one.
            m_pBypassRoutes = new ArrayList<CNavigationRoute>();

            try {
                CDictionary localJsonResult = new CDictionary(json);
                JSONArray routesArr = localJsonResult.optJSONArray("routes");
                JSONObject preRoute = localJsonResult.optJSONObject("preRouteNavigation");

                if (preRoute != null) {
                    // The pre-route is extracted before the routes and independently of them.
                    extractPreRouteNavigation(preRoute);
                }

                if (routesArr != null && routesArr.length() > 0) {

                    for (int i = 0; i < routesArr.length(); i++) {
                        // Each route has its own cursor starting at 0 and its own trail. The route
                        // is added to the list before extraction, so it stays there even if
                        // extraction stops partway.
                        ArrayList<Integer> lastPossibleIndex = new ArrayList<Integer>();
                        lastPossibleIndex.add(0);
                        JSONObject jsonRoute = routesArr.optJSONObject(i);
                        ArrayList<CLLocation> trailCoords = new ArrayList<CLLocation>();
                        ArrayList<JSONObject> pNavigationSteps = new ArrayList<JSONObject>();
                        CNavigationRoute pTurnByTurnRoute = new CNavigationRoute(trailCoords, pNavigationSteps);
                        m_pBypassRoutes.add(pTurnByTurnRoute);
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
        // Reset first so that any failure below leaves the flag false. m_pPreRouteNavigationTrail
        // is only replaced on success.
        m_bHasPreRouteNavigation = false;

        try {

            double latFrom = preRouteNavigation.optDouble("latFrom", 1000);
            double lngFrom = preRouteNavigation.optDouble("lngFrom", 1000);
            double latTo = preRouteNavigation.optDouble("latTo", 1000);
            double lngTo = preRouteNavigation.optDouble("lngTo", 1000);

            // 1000 lies outside any latitude or longitude, so it marks a missing value. All four
            // values are required, or nothing is built.
            if (latFrom != 1000 && lngFrom != 1000 && latTo != 1000 && lngTo != 1000) {
                // getJSONArray throws if "legs" is missing, which ends up in the catch below.
                JSONArray legs = preRouteNavigation.getJSONArray("legs");

                if (legs != null && legs.length() > 0) {
                    ArrayList<CLLocation> trailCoords = new ArrayList<CLLocation>();
                    if (latFrom != 1000 && lngFrom != 1000) {
                        trailCoords.add(new CLLocation(latFrom, lngFrom));
                    }
                    JSONArray stepsJsonArr = new JSONArray();
                    // The trail is built as the from point, then each element's decoded points,
                    // then the to point. The index rebasing there relies on the from point already
                    // being in the trail.
                    extractPreRouteNavigation(legs, trailCoords, stepsJsonArr);
                    if (latTo != 1000 && lngTo != 1000) {
                        trailCoords.add(new CLLocation(latTo, lngTo));
                    }
                    ArrayList<Integer> lastPossibleIndex = new ArrayList<Integer>();
                    lastPossibleIndex.add(0);
                    ArrayList<CLLocation> trailPropCoords = new ArrayList<CLLocation>();
                    for (CLLocation tmpCoords : trailCoords) {
                        trailPropCoords.add(tmpCoords);
                    }
                    ArrayList<JSONObject> pNavigationSteps = new ArrayList<JSONObject>();
                    // With cleanTrail false, the trail is already complete, so the steps' geometry
                    // is only matched against it and not appended.
                    CNavigationRoute pTurnByTurnRoute = new CNavigationRoute(trailPropCoords,
                            pNavigationSteps);
                    // The collected steps are wrapped as {"legs":[{"steps":[...]}]} so the route
                    // step extraction can read them.
                    JSONObject prouteJson = new JSONObject();
                    prouteJson.put("steps", stepsJsonArr);
                    JSONArray pJsonArr = new JSONArray();
                    pJsonArr.put(prouteJson);
                    JSONObject pRoute = new JSONObject();
                    pRoute.put("legs", pJsonArr);
                    extractNavigationRouteSteps(trailPropCoords, lastPossibleIndex, pRoute,
                            pNavigationSteps, true, false);
                    m_pPreRouteNavigationTrail = pTurnByTurnRoute;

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
        for (int i = 0; i < steps.length(); i++) {
            try {
                JSONObject parent = steps.getJSONObject(i);
                int originalFirstIndexOnTrail = parent.getInt("originalFirstIndexOnTrail");
                // Rebases indexes from the source trail onto the local one.
                // originalFirstIndexOnTrail maps to the position where this element's first
                // decoded point will land. Example: an original index of 120 with one point
                // already in the trail gives 119, so a step index of 130 becomes 11.
                int subtractFromAllIndexes = originalFirstIndexOnTrail - trailCoords.size();
                CLLocation startCoords = new CLLocation(parent.getDouble("startLatitude"), parent.getDouble("startLongitude"));
                String latDiffs = parent.getString("latitudeDiffs");
                String lngDiffs = parent.getString("longitudeDiffs");
                // The trail is handed over before "directions" is parsed. If a later read fails
                // for this element, whatever was added to the trail stays while its steps are
                // skipped, and the next element is still processed.
                diffsToCoords(startCoords, latDiffs, lngDiffs, trailCoords);

                CDictionary direction = new CDictionary(parent.getString("directions"));
                direction.remove("dropoff");
                direction.remove("pickup");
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
                        // Arrive steps are dropped. The other steps get their indexes rebased and
                        // are put into parentFillArr as the same objects.
                        if (!maneuverType.equals("arrive")) {
                            int stepFirstIndexOnTrail = step.getInt("stepFirstIndexOnTrail");
                            int stepLastIndexOnTrail = step.getInt("stepLastIndexOnTrail");
                            step.put("stepFirstIndexOnTrail", stepFirstIndexOnTrail - subtractFromAllIndexes);
                            step.put("stepLastIndexOnTrail", stepLastIndexOnTrail - subtractFromAllIndexes);
                            parentFillArr.put(step);
                        }
                    }
                } else {
                    JSONArray matchings = direction.optJSONArray("matchings");
                    if (matchings != null && matchings.length() > 0) {
                        // Only the first matching is read, including all of its legs.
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
        // Larger than any distance on Earth, so the first scanned point always becomes the best.
        float minDistance = 100000000.0f;
        int nextPossibleIndex = fromIndex;

        // Index 0 is never a candidate. The result is at least fromIndex, and equals fromIndex
        // when nothing is scanned, as with an empty trail or a fromIndex past the end.
        for (int i = fromIndex; i < trailCoords.size(); i++) {

            if (i == 0) {
                continue;
            }

            CLLocation current = trailCoords.get(i);
            float distance = current.distanceTo(location);

            if (distance < minDistance) {
                nextPossibleIndex = i;
                minDistance = distance;
            } else {

                // Once the best point is within 10 m, the scan stops at the first point that is
                // not closer. Example: 8 m at index 12 and 9 m at index 13 returns 12. With the
                // best under 80 m, it also stops at a point more than 150 m farther, so a best of
                // 60 m needs a point beyond 210 m. Otherwise the scan may run to the end and
                // return the nearest point of the rest of the trail.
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
        int stepManeuverIndex = -1;
        int stepLastIndex = -1;
        int firstPossibleIndex = stepFirstPossibleIndex;

        // The step has a valid type, but still might not be aligned correctly (order of directions) to the trail array.
        // Calculate the first and last step index on the trail.
        try
        {
            CLLocation manueverLocation = new CLLocation(locationCoordsJsonArr.getDouble(1), locationCoordsJsonArr.getDouble(0));

            // The maneuver is searched from the step's first index. If its location cannot be
            // read, it falls back to that index.
            stepManeuverIndex = findNextIndexOnRoute(trailCoords, stepFirstPossibleIndex, manueverLocation);

        } catch (JSONException ex) {
            stepManeuverIndex = stepFirstPossibleIndex;
        }

        // The last index is searched from the first index, not from the maneuver index, so the two
        // searches are independent.
        stepFirstPossibleIndex = findNextIndexOnRoute(trailCoords, stepFirstPossibleIndex, stepTrailCoords.get(stepTrailCoords.size() - 1));
        stepLastIndex = stepFirstPossibleIndex;

        // Set the step first and valid indexes on the trail.
        try
        {
            // Indexes are written before the alignment checks, so a step rejected below still
            // carries them.
            step.put("stepFirstIndexOnTrail", firstPossibleIndex);
            step.put("stepLastIndexOnTrail", stepLastIndex);
            maneuver.put("maneuverIndexOnTrail", stepManeuverIndex);
        } catch (Exception e) {
        }

        // Depart and arrive skip the alignment checks and always move the cursor.
        if (maneuverType.equals("depart") || maneuverType.equals("arrive")) {
            // Mark the last possible index on the main trail to the arrived index.
            // In case of depart, it mark the depart index as the last index on the mp array.
            lastPossibleIndex.set(0, stepLastIndex);
        } else {

            // Both ends must lie within 50 m of the step's first and last coordinates. A rejected
            // step leaves the cursor unchanged.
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
            // Sums the trail's own segment lengths from the first to the last index, to compare
            // with the step's reported distance.
            float totalDiff = 0.0f;
            for (int i = (firstPossibleIndex + 1); i <= stepLastIndex; i++) {
                CLLocation currentLocation = trailCoords.get(i);
                totalDiff = totalDiff + (currentLocation.distanceTo(prevLocation));
                prevLocation = currentLocation;
            }
            // Example: trail segments summing to 430 m against a step distance of 480 m differ by
            // 50 and pass. A sum of 400 m would differ by 80 and fail.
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
        turnDirectionUnKnown
    };

    // ------------------------------------------------------------------------------------------
    // calcBearingDiff
    //
    // Returns the difference between two bearings.
    // ------------------------------------------------------------------------------------------
    public static int calcBearingDiff(int bearingFrom, int bearingTo, TTurnDirection turnDirection)
    {
        // Java's % keeps the sign, so a negative bearing stays negative. The result is still
        // correct modulo 360 as long as the raw difference stays within ±360.
        bearingFrom = bearingFrom % 360;
        bearingTo = bearingTo % 360;

        int diff = bearingTo - bearingFrom;

        if (diff == 0) {
            return 0;
        }

        // Right returns 1..359 (clockwise) and left returns -359..-1. Example: from 350 to 10
        // gives 20 for right and -340 for left.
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
            // Straight and unknown both take the smaller turn. A tie at 180 goes to the right and
            // returns 180. Example: from 10 to 350 returns -20.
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
        float minDistance = 100000000.0f;
        int currentPossibleIndex = fromIndex;
        // 99999999 marks that no heading has been recorded yet.
        int bearing = 99999999;
        // 200 is the distance after which we want to search the nearest index with longer distance from it.
        double distanceDiff = 0;
        double distanceThreshold = 1000.0;

        for (int i = fromIndex; i < trailCoords.size(); i++) {

            if (i == 0) {
                continue;
            }

            CLLocation current = trailCoords.get(i);
            float distance = current.distanceTo(location);
            // This sums each scanned point's distance to the location since the last new minimum,
            // not the length along the trail. It is reset whenever a closer point is found.
            distanceDiff += distance;
            if (distanceDiff > 200) // after 200 accumulated meeters, stop sooner once the current point is 150 meeters beyond the nearest one.
                distanceThreshold = 150.0;

            if (distance < minDistance) {

                // The next part is for making sure we do not calculate a U turn path. Only points closer than 500 meeters are checked for retracting our way.
                if (distance < 500 && i < (trailCoords.size() - 1)) {
                    // Only candidates within 500 m that have a following point are checked. i is
                    // at least 1 here because index 0 is skipped, so a previous point always
                    // exists.
                    CLLocation next = trailCoords.get(i + 1);
                    CLLocation prev = trailCoords.get(i - 1);
                    int nextPrevDistance = (int)prev.distanceTo(next);
                    int nextPrevBearing = (int)prev.bearingTo(next);

                    // Neighbours closer than 5 m give no usable bearing, so such a point neither
                    // triggers the check nor replaces the stored bearing.
                    if (nextPrevDistance > 5) {
                        if (bearing != 99999999) {
                            int diff = calcBearingDiff(nextPrevBearing, bearing, TTurnDirection.turnDirectionUnKnown);
                            // A heading change of more than 120 degrees from the previous
                            // candidate means the trail is coming back along the same way. Within
                            // 80 m the loop stops before this point can replace the earlier index.
                            // Example: headings of 90 then 270 give a difference of 180.
                            if ((diff < -120 || diff > 120) && distance < 80) {
                                // In this case we are retracting our way between 2 points and the distance is less than 80 meters.
                                // we found the closest point.
                                break;
                            }
                        }
                        bearing = nextPrevBearing;
                    }
                }

                currentPossibleIndex = i;
                minDistance = distance;
                distanceDiff = 0;
                distanceThreshold = 1000.0;
            } else {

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

        // When given, fixedDistances receives the best distance in element 0. It stays 100000000
        // when no point was scanned.
        if (fixedDistances != null)	{
            if (fixedDistances.size() == 0) {
                fixedDistances.add((float)minDistance);
            }
            else {
                fixedDistances.set(0, (float)minDistance);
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
        // Fallback when the engine cannot be set up. Marking it initialized stops initializeTTS
        // from building another engine.
        m_bUseAndroidTTS = false;
        m_bTTSInitialized = true;
        m_bUseHebrewDirections = true;
        // Hebrew.
        m_CurrentLanguageCode = 1;

        // Announce the "Navigation Started" message.
        playNavigationStartedNotification();
    }


    public void initializeTTS(CNavigationRoute navigationRoute) {

        // The engine is built at most once: only while not initialized, with no existing instance,
        // and only for a route with directions. navigationRoute must not be null.
        if (!m_bTTSInitialized && m_pTTS == null && navigationRoute.m_pNavigationDirections != null)
        {
            m_SpeakCount = 0;

            try
            {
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
                                    // m_pNavigationLocale must be set; a null locale throws and
                                    // falls back to the default. Both "he" and the older "iw" code
                                    // mean Hebrew. Any other language leaves the previous code
                                    // unchanged.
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

                                Handler handler = new Handler(Looper.getMainLooper());

                                // Give the TexToSpeech service 1 second to properly initialize itself.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        try
                                        {
                                            // Marked initialized before any engine call, so a
                                            // failure below still blocks re-creation, and
                                            // enableDefaultTTS takes over.
                                            m_bTTSInitialized = true;

                                            m_pTTS.setPitch(1.0f);
                                            m_pTTS.setSpeechRate(m_VoiceSpeechSpeed);

                                            int langResult = m_pTTS.setLanguage(m_pNavigationLocale);
                                            m_bUseHebrewDirections = true;

                                            // If the locale is not supported, Hebrew directions
                                            // stay on and m_bUseAndroidTTS is left as it was.
                                            if (langResult != TextToSpeech.LANG_NOT_SUPPORTED) {
                                                if (m_CurrentLanguageCode != 1) {
                                                    m_bUseHebrewDirections = false;
                                                }

                                                // "D71" and "D72" are stored flags read with false
                                                // as the default. In debug mode both conditions hold
                                                // regardless of them.
                                                if (m_bUseHebrewDirections == false || CWhereBusApp.DebugMode() || !CWhereBusApp.localStorageGetItem("D71", false)) {
                                                    m_bUseAndroidTTS = true;
                                                    if (m_bUseHebrewDirections == false && (CWhereBusApp.DebugMode() || !CWhereBusApp.localStorageGetItem("D72", false))) {
                                                        initializeHebTTs();
                                                    }
                                                }
                                            }

                                            resetTTSVoice();

                                            // Announce the "Navigation Started" message.
                                            playNavigationStartedNotification();
                                        }
                                        catch (Exception ex)
                                        {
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
                // Attached only if the constructor succeeded. A failed construction has already
                // switched to the default.
                m_pTTS.setOnUtteranceProgressListener(m_pUtteranceProgressListener);
            }
        }
        else if (m_bUseAndroidTTS) {
            // Later calls only reset the voice, and only when the Android engine is in use.
            resetTTSVoice();
        }
    }

}
