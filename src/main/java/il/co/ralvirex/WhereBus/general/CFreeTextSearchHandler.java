/*
 * Turns free text that the user types or speaks into location search results for a listener. Each
 * new query is cleaned and stripped of ignored words and of trip-plan, stop and flight labels,
 * which are loaded from local storage. It is then checked in turn against general voice commands,
 * route-name patterns and favorite trip-plan titles. Any other query is first matched against
 * earlier server responses, cached by query text. A location or route search is then scheduled on
 * a timer, and its reply comes back through the CServerFEDelegate callbacks, where it is filtered
 * and either auto-selected or handed to the listener. The query fields set by onNewQueryText or
 * setInitialQueryString are shared state that the public prefix checks and the timer callbacks
 * read later, so one of those two must be called first.
 */
package il.co.ralvirex.WhereBus.general;

import android.content.Context;
import android.util.Log;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.WhereBus.CWhereBusApp;
import il.co.ralvirex.WhereBus.domain.Entities.CEBLocation;
import il.co.ralvirex.WhereBus.domain.Entities.CTripPlanParams;
import il.co.ralvirex.util.CDictionary;
import il.co.ralvirex.util.CRalvirexTimersManager;
import il.co.ralvirex.util.CServerFE;
import il.co.ralvirex.util.CServerFEDelegate;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Passes itself as the delegate of every request it submits through RemoteData, so server replies
 * come back into onServerResponse on this same instance.
 */
public class CFreeTextSearchHandler implements CServerFEDelegate {

    /**
     * Kept apart from ConstAndGlobals.FREE_TEXT_SEARCH_TIMER_CODE, the location-search timer
     * code, so cancelling one kind of request never drops the other.
     */
    private static final int ENQUEUE_GET_ROUTE_ALTERNAVITES_TIME_CODE = 6666;
    /**
     * Set when a trip-plan query carries a bus-stop label and never cleared here; while it is
     * true, every later location request asks for stations only.
     */
    private boolean m_bBusStopsOnly;

    /**
     * Callbacks to the owning screen: search results and errors, a chosen location, route
     * alternatives, and the general voice commands matched in isGeneralCommandInvoked.
     */
    public interface IFreeTextSearchInterface {

        /**
         * pQueryString is the full rephrased query, taken before ignored tokens and prefixes are
         * stripped.
         */
        void onNewSearchResults(ArrayList<CEBLocation> pResults, String pQueryString);
        /**
         * Fired for a lone match on non-keyboard input, or for a favorite trip plan whose title
         * matches; the flags come from the prefix checks on the last full query.
         */
        void onLocationSelected(CEBLocation pSelectedLocation, boolean pIsTripPlan, boolean pIsTransitStop, boolean bIsTripPlanByTrain, boolean isTripPlanByFlight);
        void onRouteAlternativesReceived(CTrailcorderFIX.Cmessage_SearchRouteAlternativesResponse response);
        void onErrorNotification(String pErrorText, String pQueryString);
        /**
         * Fired after the cached responses are dropped, when nothing is left of the query once
         * labels and ignored words are removed.
         */
        void onEmptyQueryString();

        /**
         * This and the callbacks below are fired only from isGeneralCommandInvoked, one per
         * command value.
         */
        void onMyLocation();

        void onShowTripsSearch();
        void onShowFavTrips();
        void onShowStopsSearch();
        void onShowFavStops();

        void onShowFavRoutes();

        void onShowRoutesSearch();
        void onShowTrainsSearch();

        void onLightMode();
        void onDarkMode();
    }

    private final Context m_pContext;
    private final EBStorageManager m_pStorageManager;
    private final IFreeTextSearchInterface m_pListener;
    /**
     * Starts as an empty array but is replaced by whatever optJSONArray returns for the stored
     * dictionary, so every reader checks it for null.
     */
    private JSONArray m_pIgnoredTokens = new JSONArray();
    /**
     * Regular expression whose matches are deleted from both query text and location text before
     * punctuation is turned into spaces.
     */
    private final String m_pCharsToRemove;
    /**
     * The query after ignored words and the trip-plan, stop and flight labels are stripped; this
     * is the text sent to the server and matched against locations.
     */
    private String m_pLastQueryString;
    /**
     * The rephrased query before any stripping; all the no-argument prefix checks read this field.
     */
    private String m_pLastFullQueryString;
    /**
     * The response being filtered: either the latest one received or the best cached entry for the
     * current text.
     */
    private CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse m_pLastQueryRsp;
    /**
     * False for initial or non-keyboard text; in that mode a lone match is selected automatically
     * and requests carry different flag values.
     */
    private boolean m_bKeyboardInput;
    private final boolean m_bUseGPSLocation;
    private boolean m_bGPSEnabled;
    /**
     * Starts from the constructor argument and can be switched on by a rail-station label after a
     * trip-plan prefix; it is never switched off here.
     */
    private boolean m_bTrainStationsOnly;
    /**
     * The label arrays below are loaded in the constructor and stay null when their dictionary or
     * key is missing; every user checks for null. Prefix matching lowercases only the query, so a
     * label matches only if it is stored in lowercase.
     */
    private JSONArray m_pRouteNameLabels;
    private JSONArray m_pBusStoplabels;
    private JSONArray m_pRailStationlabels;
    private JSONArray m_pTripPlanByTrainLabels;
    private JSONArray m_pFlightLabels;
    /**
     * Objects with "name" and "value" strings that map a number word to its digits, used by both
     * route-name parsing and location filtering.
     */
    private JSONArray m_pRouteNameTextNumber;
    private JSONArray m_pTripPlanPrefixes;
    /**
     * Objects with "name" and "value"; the name is the phrase to match and the value selects the
     * listener callback in isGeneralCommandInvoked.
     */
    private JSONArray m_pGenrealVoiceCommands;
    /**
     * Favorite trip-plan titles tried in order by onTakeMeHome.
     */
    private JSONArray m_pTripPlanHomeTitles;
    private final boolean m_bRouteSearchEnabled;
    private final boolean m_bImmediateSubmit;
    /**
     * Cache of responses keyed by the free text the server echoes, or by the current stripped
     * query when none is echoed; created on the first response and set back to null by
     * resetSearchResults.
     */
    private   CDictionary m_pResponsesDict;
    /**
     * Created on first use by cancelTimer or replaceAndSetTimeout.
     */
    private CRalvirexTimersManager m_pTimersManager;  // queued commands to server
    private boolean m_bHadInitialQuery;
    private final boolean m_bGeneralCommandsEnabled;

    /**
     * Reads the label dictionaries from local storage. A missing or unparseable entry is swallowed
     * and leaves the related fields null. The prefix, route-name and command features then do
     * nothing, because each method checks its array first.
     */
    public CFreeTextSearchHandler(Context pContext,
                                     boolean immediate_submit,
                                     boolean generalCommandsEnabled,
                                     boolean routeSearchEnabled,
                                     boolean trainStationsOnly,
                                     boolean gpsEnabled,
                                     boolean bUseGPSLocation,
                                     IFreeTextSearchInterface listener) {

        m_pContext          = pContext;
        m_bGeneralCommandsEnabled = generalCommandsEnabled;
        m_bImmediateSubmit  = immediate_submit;
        m_pStorageManager   = EBStorageManager.getInstance(m_pContext);
        m_bUseGPSLocation   = bUseGPSLocation;
        m_bGPSEnabled       = gpsEnabled;
        m_bTrainStationsOnly = trainStationsOnly;
        m_pListener         = listener;
        m_bRouteSearchEnabled = routeSearchEnabled;
        // The stored value is a regex, with a default character class of quote marks used when
        // nothing is stored.
        m_pCharsToRemove = CWhereBusApp.localStorageGetItem("locationCharsToRemove","['\"\u05f4\u05f3]");

        // route search labels
        String pRouteNameLabels = CWhereBusApp.localStorageGetItem("D68", "");
        // One stored dictionary supplies the route, bus stop, rail station, train trip-plan and
        // flight labels; an exception while parsing it leaves all five null.
        try {
            CDictionary pDict = new CDictionary(pRouteNameLabels);
            m_pRouteNameLabels = pDict.optJSONArray("labels");
            m_pBusStoplabels = pDict.optJSONArray("busStoplabels");
            m_pRailStationlabels = pDict.optJSONArray("railStationlabels");
            m_pTripPlanByTrainLabels = pDict.optJSONArray("tripPlanByTrainLabels");
            m_pFlightLabels = pDict.optJSONArray("flightLabels");
        } catch (Exception ignored) {
        }

        // A second dictionary supplies the number words, trip-plan prefixes, voice commands and
        // home titles.
        String pRouteNameTextNumber = CWhereBusApp.localStorageGetItem("D69", "");
        try {
            CDictionary pDict = new CDictionary(pRouteNameTextNumber);
            m_pRouteNameTextNumber = pDict.optJSONArray("numbers");
            m_pTripPlanPrefixes = pDict.optJSONArray("tripPlanPrefixes");
            m_pGenrealVoiceCommands = pDict.optJSONArray("voiceCommands");
            m_pTripPlanHomeTitles = pDict.optJSONArray("tripPlanHomeTitles");
        } catch (Exception ignored) {
        }

        // If this dictionary fails to parse, m_pIgnoredTokens keeps its empty array.
        String pIgnoredTokens = CWhereBusApp.localStorageGetItem("D70", "");
        try {
            CDictionary pDict = new CDictionary(pIgnoredTokens);
            m_pIgnoredTokens = pDict.optJSONArray("ignored");
        } catch (Exception ignored) {
        }
    }

    /**
     * True when the last full query, with ignored words removed and lowercased, starts with a
     * trip-plan prefix, or is itself the beginning of one, so a partly entered prefix already
     * counts. Example with prefix "to ": both "to park" and "to" return true. A query made only of
     * ignored words reduces to empty text, which is the start of every prefix, so it also returns
     * true.
     */
    public boolean hasTripPlanPrefix() {

        if (m_bRouteSearchEnabled) {

            if (m_pTripPlanPrefixes != null &&
                    m_pLastFullQueryString!=null &&
                    m_pLastFullQueryString.length()>0) {

                String pText = removeIgnoredTokens(m_pLastFullQueryString);

                for (int i = 0; i < m_pTripPlanPrefixes.length(); i++) {
                    String pPrefix = m_pTripPlanPrefixes.optString(i, "");
                    // Empty entries are skipped because every string starts with an empty prefix.
                    if (pPrefix.length() > 0) {
                        if (pText.toLowerCase().startsWith(pPrefix)) {
                            return true;
                        } else  if (pPrefix.startsWith(pText.toLowerCase())) {
                            return true;
                        }
                    }
                }

            }
        }

        return false;
    }

    /**
     * Looks for a train label with a space on each side anywhere in the lowercased full query. A
     * label at the very start or the very end of the text is therefore not found; it must sit
     * between other words.
     */
    public boolean isTripPlanByTrain() {

        if (m_bRouteSearchEnabled) {

            if (m_pTripPlanByTrainLabels != null &&
                    m_pLastFullQueryString!=null &&
                    m_pLastFullQueryString.length()>0) {

                for (int i = 0; i < m_pTripPlanByTrainLabels.length(); i++) {
                    String pPrefix = m_pTripPlanByTrainLabels.optString(i, "");
                    if (m_pLastFullQueryString.toLowerCase().contains(" "+pPrefix+" ")) {
                        return true;
                    }
                }

            }
        }

        return false;
    }

    /**
     * Replaces every case-insensitive, space-delimited occurrence of the first matching train
     * label with one space; Pattern.quote makes the label literal inside the regex. The text comes
     * back unchanged when no label matches, the feature is off or the text is empty.
     */
    public String removeTripPlanByTrain(String pText) {

        if (m_bRouteSearchEnabled) {

            if (m_pTripPlanByTrainLabels != null &&
                    pText!=null &&
                    pText.length()>0) {

                for (int i = 0; i < m_pTripPlanByTrainLabels.length(); i++) {
                    String pPrefix = m_pTripPlanByTrainLabels.optString(i, "");
                    if (pText.toLowerCase().contains(" "+pPrefix+" ")) {
                        return pText.replaceAll("(?i)" + Pattern.quote(" "+pPrefix+" "), " ");
                    }
                }

            }
        }

        return pText;
    }

    /**
     * Prepares the query state from text handed in at start-up without sending any request or
     * callback. Unlike onNewQueryText, it does not check for voice commands or remove a flight
     * label. A null query becomes empty and leaves m_bHadInitialQuery false.
     */
    public void setInitialQueryString(String pInitialQuery) {
        m_bKeyboardInput = false;

        if (pInitialQuery == null) {
            pInitialQuery = "";
        } else {
            m_bHadInitialQuery = true;
        }

        // Strips two invisible Unicode formatting characters so they cannot break token and prefix
        // matching.
        pInitialQuery = pInitialQuery.replace("\u200e", "");
        pInitialQuery = pInitialQuery.replace("\u200f", "");

        pInitialQuery = rephraseQueryText(pInitialQuery);
        m_pLastFullQueryString = pInitialQuery;
        m_pLastQueryString = removeIgnoredTokens(pInitialQuery);
        // Order matters: hasTripPlanPrefix reads m_pLastFullQueryString, so that field is set
        // first, and stop labels are tested on the text left after the trip-plan prefix is
        // removed.
        if (hasTripPlanPrefix()) {
            m_pLastQueryString = removeTripPlanPrefix(m_pLastQueryString);
            if (hasRailStationsPrefix(m_pLastQueryString))
                m_bTrainStationsOnly = true;

            if (hasBusStopPrefix(m_pLastQueryString)) {
                m_bBusStopsOnly = true;
            }
        }

        m_pLastQueryString = removeStopPrefix(m_pLastQueryString);
    }

    /**
     * A failed request produces no callback, so the listener keeps whatever results it last
     * received.
     */
    @Override
    public void onServerRequestFailed(CServerFE pServer, CDictionary pRequest) {
        // ignored
    }

    /**
     * Routes each reply by message type to the handler whose response class it is cast to; any
     * other message type is ignored.
     */
    @Override
    public void onServerResponse(CServerFE pServer, CDictionary pRequest, CTrailcorderFIX.Cmessage_Base pResponse) throws JSONException {
        switch (pResponse.header().getMsgType()) {
            case 1128:
                onGetFreeTextResults((CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse)pResponse);
                break;

            case 1256:
                onSearchRouteAlternativesResponse((CTrailcorderFIX.Cmessage_SearchRouteAlternativesResponse) pResponse);
                break;

            case 1015:
                onErrorNotificationResponse((CTrailcorderFIX.Cmessage_ErrorNotification) pResponse);
                break;
        }
    }

    /**
     * Deletes the characters matched by m_pCharsToRemove first, so a quote inside a word joins its
     * parts, then turns every other ASCII punctuation character into a space. Example: "a-b."
     * becomes "a b ". Runs of spaces are not collapsed here; removeIgnoredTokens does that.
     */
    private String rephraseQueryText(String pQueryText) {

        if (pQueryText == null ||
                pQueryText.length() == 0) {
            return "";
        }

        pQueryText = pQueryText.replaceAll(m_pCharsToRemove, "");
        pQueryText = pQueryText.replaceAll("\\p{Punct}", " ");

        return pQueryText;
    }

    private String removeIgnoredTokens(String pQueryText) {

        if (m_pIgnoredTokens == null ||
                m_pIgnoredTokens.length()<=0) {
            return pQueryText;
        }

        String [] pTokens = pQueryText.split("\\p{Space}");
        String pResult = "";
        // true when the previously appended token was a number
        boolean bHaveWord = false;
        if (pTokens.length>0) {

            for (int i=0; i<pTokens.length; i++) {
                boolean bWordFound = false;

                if (pTokens[i].length() == 0) {
                    continue;
                }

                for (int j=0; j<m_pIgnoredTokens.length(); j++) {
                    if (pTokens[i].compareToIgnoreCase(m_pIgnoredTokens.optString(j))==0) {
                        bWordFound = true;
                        break;
                    }
                }

                if (bWordFound) {
                    continue;
                }

                if (pResult.length()==0) {
                    pResult = pTokens[i];

                    try {
                        Integer.parseInt(pResult);
                        bHaveWord = true;
                    } catch (Exception e){
                        bHaveWord = false;
                    }

                } else  {
                    // Integer.parseInt is the number test: "007" and "-3" count as numbers, while
                    // "12a" and values beyond int range do not.
                    try {
                        Integer.parseInt(pTokens[i]);
                        if (bHaveWord) {
                            pResult += pTokens[i];
                        } else  {
                            pResult += " " + pTokens[i];
                        }
                        bHaveWord = true;
                    } catch (Exception e){
                        pResult += " " + pTokens[i];
                        bHaveWord = false;
                    }
                }

            }
        }

        return pResult;
    }

    /**
     * Uses the same two-way match as hasTripPlanPrefix. It returns the text after the first
     * matching prefix, trimmed, or an empty string when the text is only the beginning of a
     * prefix.
     */
    private String  removeTripPlanPrefix(String pText) {

        if (m_bRouteSearchEnabled) {

            if (m_pTripPlanPrefixes != null &&
                    pText!=null &&
                    pText.length()>0) {

                for (int i = 0; i < m_pTripPlanPrefixes.length(); i++) {
                    String pPrefix = m_pTripPlanPrefixes.optString(i, "");
                    if (pPrefix.length() > 0) {
                        if (pText.toLowerCase().startsWith(pPrefix)) {
                            return pText.substring(pPrefix.length()).trim();
                        } else  if (pPrefix.startsWith(pText.toLowerCase())) {
                            return "";
                        }
                    }
                }

            }
        }

        return pText;
    }

    /**
     * Main entry for each edit or recognized phrase; initialText must not be null. A matched voice
     * command ends processing. Otherwise the query is normalized and stripped, and an empty result
     * clears the cache and notifies the listener. A route-name query schedules a route search. Any
     * other query is answered from the cache first; depending on the cached answer, a server
     * search is scheduled, a lone match is selected, or the pending search is cancelled.
     */
    public void onNewQueryText(String initialText, boolean bKeyboardInput) {
        m_bKeyboardInput = bKeyboardInput;

        initialText = initialText.replace("\u200e", "");
        initialText = initialText.replace("\u200f", "");

        // The raw text must equal a command name exactly, ignoring case, before any rephrasing is
        // done.
        if (isGeneralCommandInvoked(initialText)) {
            return;
        }

        m_pLastFullQueryString = rephraseQueryText(initialText);
        m_pLastQueryString = removeIgnoredTokens(m_pLastFullQueryString);
        if (hasTripPlanPrefix()) {
            m_pLastQueryString = removeTripPlanPrefix(m_pLastQueryString);
            if (hasRailStationsPrefix(m_pLastQueryString))
                m_bTrainStationsOnly = true;

            if (hasBusStopPrefix(m_pLastQueryString)) {
                m_bBusStopsOnly = true;
            }
        }

        // Stop labels come off before flight labels, and each removal takes off at most one label.
        m_pLastQueryString = removeStopPrefix(m_pLastQueryString);
        m_pLastQueryString = removeFlightNumberPrefix(m_pLastQueryString);
        // Clears the cache before notifying the listener; with no listener the cache is left as it
        // is.
        if (m_pLastQueryString.length() == 0) {
            if (m_pListener != null) {
                resetSearchResults();
                m_pListener.onEmptyQueryString();
            }
            return;
        }

        // A query that starts with a route label is handled as a route search and skips location
        // filtering and the location search entirely.
        if (isSearchRouteRequestQueued(m_pLastQueryString)) {
            return;
        }

        // The exact cache entry, or the one under the longest cached prefix of the text. When
        // nothing is found, m_pLastQueryRsp keeps the previous response and is filtered anyway,
        // but the results are not sent.
        CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse pResponse = findPrevResponseForQueryString(m_pLastQueryString);
        if (pResponse != null) {
            m_pLastQueryRsp = pResponse;
        }

        // Strict filtering comes first; if no location contains every token, a loose pass lets
        // numeric tokens go unmatched.
        ArrayList<CEBLocation> pLocationsList = filterQueryResponse(false);
        if (pLocationsList.size() == 0) {
            pLocationsList = filterQueryResponse(true);
        }

        if(pResponse!=null && m_pListener != null) {
            m_pListener.onNewSearchResults(pLocationsList, m_pLastFullQueryString);
        }

        // Texts of one or two characters never reach the server; any pending location search is
        // cancelled instead.
        if (m_pLastQueryString.length()>2) {
            // A favorite trip plan whose title equals the stripped text is selected, and no search
            // follows.
            if (isFavoriteTripPlan(m_pLastQueryString, false)) {
                return;
            }

            // With no cached answer, or an empty one, the server is asked.
            if (pResponse == null || pResponse.getLocations() == null || pResponse.getLocations().length == 0) {
                enqueFreeTextLocationSearchRequest();
            } else if (pLocationsList.size() <= 5 &&
                      pResponse.getBaseQueryFlags() != null &&
                      (pResponse.getBaseQueryFlags() & 0x280) > 0) {
                // A cached answer with at most five matches and any bit of the 0x280 mask set in
                // its flags is refreshed from the server.
                enqueFreeTextLocationSearchRequest();
            } else if (
                    pResponse.getFreeText() != null &&
                    m_pLastQueryString.length() > pResponse.getFreeText().length()
                            &&
                            (
                                    pResponse.getLocations().length >= 300 ||
                                            (pResponse.getBaseQueryFlags() != null &&
                                                    (pResponse.getBaseQueryFlags() & 0x280) > 0)
                            )
            ) {
                // The text has grown past the text the cached answer was for, and that answer
                // either holds 300 locations, the maximum requested, or has the same flag bits
                // set. Such an answer may lack matches for the longer text, so the search is sent
                // again.
                enqueFreeTextLocationSearchRequest();
            } else if (pLocationsList != null && pLocationsList.size() == 1 && !m_bKeyboardInput) {
                // A single cached match on non-keyboard input is selected at once, unless its
                // native location flags include the value 8, and the pending server search is
                // dropped.
                cancelTimer(ConstAndGlobals.FREE_TEXT_SEARCH_TIMER_CODE);

                CEBLocation pLocation = pLocationsList.get(0);
                if (pLocation != null &&
                        (pLocation.getNativeLocationFlags() == null ||
                        (pLocation.getNativeLocationFlags() & 8) == 0)) {

                    if (m_pListener != null) {
                        // A flight label also marks the selection as a trip plan.
                        m_pListener.onLocationSelected(pLocation, hasTripPlanPrefix() || hasFlightPrefix(), hasStopPrefix(), isTripPlanByTrain(), hasFlightPrefix());
                    }
                }
            } else {
                // The cached answer is kept as final, so any search scheduled by an earlier edit
                // is cancelled.
                cancelTimer(ConstAndGlobals.FREE_TEXT_SEARCH_TIMER_CODE);
            }
        } else {
            cancelTimer(ConstAndGlobals.FREE_TEXT_SEARCH_TIMER_CODE);
        }
    }

    /**
     * Reads the full query, so a stop label that follows a trip-plan prefix is not seen here; it
     * is detected inside onNewQueryText instead.
     */
    public boolean hasStopPrefix() {
        return hasBusStopPrefix() || hasRailStationsPrefix();
    }

    /**
     * Tries the rail labels before the bus labels. The first label the text starts with is cut off
     * and the rest trimmed, and text that is only the beginning of a label becomes empty. At most
     * one label is removed.
     */
    private String removeStopPrefix(String pText) {

        if (m_bRouteSearchEnabled) {

            if (pText!=null &&
                    pText.length()>0) {

                if (m_pRailStationlabels != null) {
                    for (int i = 0; i < m_pRailStationlabels.length(); i++) {
                        String pPrefix = m_pRailStationlabels.optString(i, "");
                        if (pPrefix.length() > 0) {
                            if (pText.toLowerCase().startsWith(pPrefix)) {
                                return pText.substring(pPrefix.length()).trim();
                            } else  if (pPrefix.startsWith(pText.toLowerCase())) {
                                return "";
                            }
                        }
                    }
                }

                if (m_pBusStoplabels != null) {
                    for (int j = 0; j < m_pBusStoplabels.length(); j++) {
                        String pPrefix = m_pBusStoplabels.optString(j, "");
                        if (pPrefix.length() > 0) {
                            if (pText.toLowerCase().startsWith(pPrefix)) {
                                return pText.substring(pPrefix.length()).trim();
                            } else  if (pPrefix.startsWith(pText.toLowerCase())) {
                                return "";
                            }
                        }
                    }
                }
            }
        }

        return pText;
    }

    /**
     * Same rule for flight labels: cut the first matching label, or return empty text for a
     * partial one.
     */
    private String  removeFlightNumberPrefix(String pText) {

        if (m_bRouteSearchEnabled) {

            if (pText!=null &&
                    pText.length()>0) {

                if (m_pFlightLabels != null) {
                    for (int i = 0; i < m_pFlightLabels.length(); i++) {
                        String pPrefix = m_pFlightLabels.optString(i, "");
                        if (pPrefix.length() > 0) {
                            if (pText.toLowerCase().startsWith(pPrefix)) {
                                return pText.substring(pPrefix.length()).trim();
                            } else  if (pPrefix.startsWith(pText.toLowerCase())) {
                                return "";
                            }
                        }
                    }
                }

            }
        }

        return pText;
    }

    /**
     * Checks the last full query; returns false before any query has been set.
     */
    public boolean hasRailStationsPrefix() {
        return hasRailStationsPrefix(m_pLastFullQueryString);
    }

    /**
     * Forward match only, so a partly entered label is not reported here, although
     * removeStopPrefix already empties such text.
     */
    public boolean hasRailStationsPrefix(String pText) {

        if (m_bRouteSearchEnabled) {

            if (pText!=null &&
                    pText.length()>0 &&
                    m_pRailStationlabels != null) {

                for (int i = 0; i < m_pRailStationlabels.length(); i++) {
                    String pPrefix = m_pRailStationlabels.optString(i, "");
                    if (pPrefix.length() > 0) {
                        if (pText.toLowerCase().startsWith(pPrefix)) {
                            return true;
                        }
                    }
                }

            }
        }

        return false;
    }

    /**
     * Checks the last full query; returns false before any query has been set.
     */
    public boolean hasBusStopPrefix() {
        return hasBusStopPrefix(m_pLastFullQueryString);
    }

    /**
     * Forward match only, the same as the rail check.
     */
    public boolean hasBusStopPrefix(String pText) {

        if (m_bRouteSearchEnabled) {

            if (pText!=null &&
                    pText.length()>0 &&
                    m_pBusStoplabels != null) {

                for (int i = 0; i < m_pBusStoplabels.length(); i++) {
                    String pPrefix = m_pBusStoplabels.optString(i, "");
                    if (pPrefix.length() > 0) {
                        if (pText.toLowerCase().startsWith(pPrefix)) {
                            return true;
                        }
                    }
                }

            }
        }

        return false;
    }

    /**
     * The train label comes off first. Example with prefix "to" and train label "train": "to train
     * park" becomes "to park", then "park". In the reverse order the text would be "train park",
     * and the label would stay because no space precedes it.
     */
    public String  removeAllTripPlanPrefixes(String pText) {
        pText = removeTripPlanByTrain(pText);
        pText = removeTripPlanPrefix(pText);
        return pText;
    }

    /**
     * Tests the full query after the trip-plan prefix and train label are removed, so a flight
     * label that follows a trip-plan prefix still counts. Forward match only, and a null full
     * query returns false.
     */
    public boolean hasFlightPrefix() {

        String pText = removeAllTripPlanPrefixes(m_pLastFullQueryString);

        if (m_bRouteSearchEnabled) {

            if (pText!=null &&
                    pText.length()>0 &&
                    m_pFlightLabels != null) {

                for (int i = 0; i < m_pFlightLabels.length(); i++) {
                    String pPrefix = m_pFlightLabels.optString(i, "");
                    if (pPrefix.length() > 0) {
                        if (pText.toLowerCase().startsWith(pPrefix)) {
                            return true;
                        }
                    }
                }

            }
        }

        return false;
    }

    /**
     * Replaces the number words listed in m_pRouteNameTextNumber with their values, then glues
     * runs of numeric tokens together. Example, if "five" maps to "5" and "one" to "1": "bus five
     * one" becomes "bus 51". If no word was replaced the input is returned unchanged, even when it
     * holds separate digits. Empty tokens are kept in the second pass, so a leading space
     * survives; filterQueryResponse depends on that space.
     */
    private String convertTextNumbersToNumbers(String pQueryText) {

        if (m_pRouteNameTextNumber == null ||
            m_pRouteNameTextNumber.length()<=0) {
            return pQueryText;
        }

        String [] pTokens = pQueryText.split("\\p{Space}");
        String pResult = "";
        boolean bHaveWord = false;
        boolean bHaveNumber = false;
        if (pTokens.length>0) {
            for (int i=0; i<pTokens.length; i++) {
                boolean bWordFound = false;

                if (pTokens[i].length() == 0) {
                    continue;
                }

                for (int j=0; j<m_pRouteNameTextNumber.length(); j++) {
                    try {
                        JSONObject pObject = m_pRouteNameTextNumber.getJSONObject(j);

                        if (pObject.optString("name", "").compareToIgnoreCase(pTokens[i]) == 0) {
                            pTokens[i] = pObject.optString("value", "");
                            bWordFound = true;
                            break;
                        }
                    } catch (Exception ignored) {}
                }

                if (bWordFound) {
                    bHaveWord = true;
                }

            }

        }

        // Without a replaced word, adjacent digit tokens are left separate.
        if (!bHaveWord) {
            return pQueryText;
        }

        // join consecutive numbers without spaces
        bHaveNumber = false;
        for (int i=0; i<pTokens.length; i++) {

            boolean bWordFound = false;
            try {
                Integer.parseInt(pTokens[i]);
                bWordFound = true;
                if (bHaveNumber) {
                    pResult += pTokens[i];
                } else {
                    pResult += ((i==0)?(pTokens[i]):(" " + pTokens[i]));
                    bHaveNumber = true;
                }
            } catch (Exception ignored) {}

            if (!bWordFound) {
                pResult += ((i==0)?(pTokens[i]):(" " + pTokens[i]));
                bHaveNumber = false;
            }
        }

        return pResult;
    }

    private boolean isSearchRouteRequestQueued(String pText) {

        if (m_bRouteSearchEnabled) {

            if (m_pRouteNameTextNumber != null &&
                    m_pRouteNameTextNumber.length()>0 &&

                    m_pRouteNameLabels != null &&
                    m_pRouteNameLabels.length()>0) {


            } else {
                return false;
            }

        } else {
            return false;
        }

        String [] pTokens = pText.split("\\p{Space}");
        String pRouteName = "";
        // A route label on its own is not a route query.
        if (pTokens.length > 1) {
            boolean bFound = false;
            for (int i=0; i<m_pRouteNameLabels.length(); i++) {
                if (pTokens[0].compareToIgnoreCase(m_pRouteNameLabels.optString(i)) == 0) {
                    bFound = true;
                    break;
                }
            }
            if (bFound) {

                boolean bNumberFound;

                for (int i=1; i<pTokens.length; i++) {

                    if (pTokens[i].length()==0) {
                        continue;
                    }

                    bNumberFound = true;
                    try {
                        Integer.parseInt(pTokens[i]);
                        pRouteName += pTokens[i];
                    } catch (Exception ignored) {
                        bNumberFound = false;
                    }

                    if (!bNumberFound) {
                        for (int x=0; x<m_pRouteNameTextNumber.length(); x++) {
                            try {
                                JSONObject pObject = m_pRouteNameTextNumber.getJSONObject(x);
                                if (pObject.optString("name", "").compareToIgnoreCase(pTokens[i]) == 0) {
                                    pRouteName += pObject.optString("value", "");
                                    break;
                                }
                            } catch (Exception ignored) {
                                // A malformed number-word entry ends the check without cancelling
                                // any pending route search.
                                return false;
                            }
                        }
                    }

                }
                if (pRouteName.length()>0) {
                    enqueGetRouteAlternavitesRequest(pRouteName);
                    return true;
                }

            }
        }

        cancelTimer(ENQUEUE_GET_ROUTE_ALTERNAVITES_TIME_CODE);
        return false;
    }

    /**
     * Creates the timers manager on first use, so this can be called before any timeout has been
     * scheduled.
     */
    public void cancelTimer(int time_code) {
        if (m_pTimersManager == null)
            m_pTimersManager = new CRalvirexTimersManager();

        m_pTimersManager.cancelTimer(time_code);
    }

    /**
     * Creates the timers manager on first use, as cancelTimer does.
     */
    public void replaceAndSetTimeout(CRalvirexTimersManager.CTimeoutHanlder pTimeoutHanlder,
                                     long delayMillis,
                                     int time_code) {
        if (m_pTimersManager == null)
            m_pTimersManager = new CRalvirexTimersManager();

        m_pTimersManager.replaceAndSetTimeout(pTimeoutHanlder, delayMillis, time_code);
    }

    /**
     * The route name is fixed when the timer is set, but keyboard mode and location are read when
     * it fires. The delay is 1 ms with immediate submit, otherwise 1000 ms.
     */
    private void enqueGetRouteAlternavitesRequest(String pRouteName) {

        replaceAndSetTimeout(new CRalvirexTimersManager.CTimeoutHanlder() {
                                 @Override
                                 public void onTimeout(int time_code) {

                                     CTrailcorderFIX.Cmessage_SearchRouteAlternativesRequest request = new CTrailcorderFIX.Cmessage_SearchRouteAlternativesRequest();

                                     // The flag value 384 is set only for non-keyboard input;
                                     // keyboard requests leave the flags unset.
                                     if (!m_bKeyboardInput) {
                                         request.setBaseQueryFlags(384);
                                     }

                                     request.setRouteName(pRouteName);

                                     // A location is attached only when GPS is enabled. A GPS fix
                                     // is used if allowed and inside the latitude and longitude
                                     // box below; otherwise the latest manual location is used, if
                                     // there is one.
                                     if (m_bGPSEnabled) {
                                         if (m_bUseGPSLocation) {
                                             CEBLocation pCurrentLocation = m_pStorageManager.getLatestGPSLocation();
                                             if (pCurrentLocation != null) {
                                                 if ((pCurrentLocation.getLatitude() > 33.35) || //north
                                                     (pCurrentLocation.getLatitude() < 29.41) || //south
                                                     (pCurrentLocation.getLongitude() < 34.28) || //west
                                                     (pCurrentLocation.getLongitude() > 36.0)) { //east
                                                     //ignored
                                                 } else {
                                                     request.setCurrentLatitude(pCurrentLocation.getLatitude());
                                                     request.setCurrentLongitude(pCurrentLocation.getLongitude());
                                                 }
                                             }
                                         }

                                         // Falls back to the manual location whenever the GPS
                                         // branch left the latitude unset.
                                         if (request.getCurrentLatitude() == null) {
                                             CEBLocation pCurrentLocation = m_pStorageManager.getLatestManualLocation();
                                             if (pCurrentLocation != null) {
                                                 request.setCurrentLatitude(pCurrentLocation.getLatitude());
                                                 request.setCurrentLongitude(pCurrentLocation.getLongitude());
                                             }
                                         }
                                     }

                                     // This handler is the delegate, so the reply arrives in
                                     // onServerResponse.
                                     RemoteData.submitFIXRequest(CFreeTextSearchHandler.this, request);
                                 }
                             },
                m_bImmediateSubmit ? 1 : 1000,
        ENQUEUE_GET_ROUTE_ALTERNAVITES_TIME_CODE);
    }


    /**
     * Route alternatives are passed to the listener as received, without filtering.
     */
    private void onSearchRouteAlternativesResponse(CTrailcorderFIX.Cmessage_SearchRouteAlternativesResponse pResponse) {
        if (m_pListener != null) {
            m_pListener.onRouteAlternativesReceived(pResponse);
        }
    }

    /**
     * Returns the response cached under exactly this text, else the one under the longest cached
     * key that the text starts with, else null. Example with keys "ab" and "abc": the query "abcd"
     * gets the "abc" entry. Matching is case-sensitive.
     */
    private CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse  findPrevResponseForQueryString(String pQueryString) {

        if(m_pResponsesDict ==null) {
            return null;
        }

        Iterator<String> pDictKeysIterator = m_pResponsesDict.keys();
        String pBestString = null;
        while (pDictKeysIterator.hasNext()) {
            String pKey = pDictKeysIterator.next();
            if (pQueryString.compareTo(pKey) == 0) {
                return (CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse) m_pResponsesDict.opt(pKey);
            } else  if (pQueryString.startsWith(pKey)) {
                if (pBestString == null ||
                        pBestString.length() < pKey.length()) {
                    pBestString = pKey;
                }
            }
        }

        if(pBestString !=null) {
            return (CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse) m_pResponsesDict.opt(pBestString);
        }

        return null;
    }

    /**
     * For each location in m_pLastQueryRsp, joins its address, city, description, GTFS ID and
     * name, cleans the result like the query, lowercases it and converts number words. The
     * location is kept only when every non-ignored query token starts some word of that text. With
     * bLooseFilter a numeric token may be missing. Later copies with the same high-resolution
     * square or the same text are dropped.
     */
    private ArrayList<CEBLocation> filterQueryResponse(boolean bLooseFilter) {

        boolean isTripPlanByFlight = hasFlightPrefix();

        // Number words become digits before splitting, so a spoken "five one" can match a stored
        // "51".
        String pQueryString = convertTextNumbersToNumbers(m_pLastQueryString);
        String [] pTokens = pQueryString.split("\\p{Space}");
        ArrayList<CEBLocation> pFilteredLocations = new ArrayList<>();
        CDictionary pSelectedLocations = new CDictionary();
        if (m_pLastQueryRsp==null) {
            return pFilteredLocations;
        }

        CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse.Cgroup_Locations[] pLocations = m_pLastQueryRsp.getLocations();

        if(pLocations!=null) {

            l1: for (int i = 0; i < pLocations.length; i++) {

                // For a flight query every location is kept, unfiltered and without duplicate
                // checks.
                if (isTripPlanByFlight) {
                    pFilteredLocations.add(new CEBLocation(pLocations[i]));
                    continue;
                }

                // A location whose square was already taken is a copy from another provider and is
                // skipped.
                if (pLocations[i].getGeographicSquareHighRes() != null) {
                    if (pSelectedLocations.opt(pLocations[i].getGeographicSquareHighRes()) != null) {
                        continue; //same location from other provider
                    }
                }

                String pLocationString = "";

                if (pLocations[i].getAddress() != null &&
                        pLocations[i].getAddress().length()>0) {
                        pLocationString += (" " + pLocations[i].getAddress());

                        // A second copy without the leading letter is also added, so a query typed
                        // without that letter still matches.
                        if (pLocations[i].getAddress().startsWith("ה")) {
                        pLocationString += (" " + pLocations[i].getAddress().substring(1));
                    }
                }

                if (pLocations[i].getCityName() != null &&
                        pLocations[i].getCityName().length()>0) {
                        pLocationString += (" " + pLocations[i].getCityName());
                }

                if (pLocations[i].getDescription() != null &&
                        pLocations[i].getDescription().length()>0) {
                        pLocationString += (" " + pLocations[i].getDescription());
                }

                if (pLocations[i].getGTFSID() != null &&
                        pLocations[i].getGTFSID().length()>0) {
                        pLocationString += (" " + pLocations[i].getGTFSID());
                }

                if (pLocations[i].getName() != null &&
                        pLocations[i].getName().length()>0) {
                    pLocationString += (" " + pLocations[i].getName());
                    if (pLocations[i].getName().startsWith("ה")) {
                        pLocationString += (" " + pLocations[i].getName().substring(1));
                    }
                }

                // The same cleaning as rephraseQueryText, with lowercasing added, so query and
                // location text are compared in one form.
                pLocationString = pLocationString.replaceAll(m_pCharsToRemove, "");

                //lowercase to compare with English
                pLocationString = pLocationString.replaceAll("\\p{Punct}", " ").toLowerCase();  //replace any punctuation with space before filtering

                pLocationString = convertTextNumbersToNumbers(pLocationString);

                for (int j=0; j<pTokens.length; j++) {

                    if (pTokens[j].length() == 0) {
                        continue;
                    }

                    boolean bFoundIgnored = false;
                    for (int x=0; m_pIgnoredTokens != null && x<m_pIgnoredTokens.length(); x++) {
                        if (pTokens[j].compareToIgnoreCase(m_pIgnoredTokens.optString(x)) == 0) {
                            bFoundIgnored = true;
                            break;
                        }
                    }
                    if (bFoundIgnored) {
                        continue;
                    }

                    // The leading space makes this a word-start match: a token must begin a word
                    // of the location text, not sit inside one.
                    if (!pLocationString.contains(" "+pTokens[j].toLowerCase())) {

                        if (bLooseFilter) {
                            try {
                                Integer.parseInt(pTokens[j]);
                            } catch (Exception exc){
                                // A non-numeric miss rejects the location even in loose mode.
                                continue l1;
                            }
                        } else {
                            continue l1;
                        }

                    }

                }

                // An identical text from another provider counts as the same location.
                if (pSelectedLocations.opt(pLocationString) != null) {
                    continue; //same location from other provider
                }

                pFilteredLocations.add(new CEBLocation(pLocations[i]));
                // Both keys are recorded only for locations that have a square, so a location
                // without one is never used to drop later copies.
                if (pLocations[i].getGeographicSquareHighRes() != null) {
                    try {
                        pSelectedLocations.put(pLocations[i].getGeographicSquareHighRes(), pLocations[i]);
                        pSelectedLocations.put(pLocationString, pLocations[i]);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return pFilteredLocations;
    }

    /**
     * Schedules a location search 500 ms ahead, or 1 ms with immediate submit. The query text and
     * flags are read when the timer fires, so the request uses the query as it stands at that
     * moment.
     */
    private void enqueFreeTextLocationSearchRequest() {

        replaceAndSetTimeout(new CRalvirexTimersManager.CTimeoutHanlder() {
                                 @Override
                                 public void onTimeout(int time_code) {

                                     int baseQueryFlags = 0;

                                     // Keyboard and non-keyboard input send different flag values.
                                     if (!m_bKeyboardInput) {
                                         baseQueryFlags = 1408;
                                     } else {
                                         baseQueryFlags = 1152;
                                     }

                                     CTrailcorderFIX.Cmessage_FreeTextLocationSearchRequest req = new CTrailcorderFIX.Cmessage_FreeTextLocationSearchRequest();

                                     req.setBaseQueryFlags(baseQueryFlags);
                                     req.setFreeText(m_pLastQueryString);
                                     // 300 is the cap that onNewQueryText compares against to
                                     // decide whether a cached answer may be incomplete.
                                     req.setMaxLocationsCount(300);

                                     // Restrictions only add up: any of the checks below can turn
                                     // on the stations-only or train-only limits, and none turns
                                     // them off.
                                     if (m_bTrainStationsOnly) {
                                         req.setTrainStationsOnly(true);
                                         req.setStationsOnly(true);
                                     }

                                     if (hasBusStopPrefix() || m_bBusStopsOnly) {
                                         req.setStationsOnly(true);
                                     }
                                     if (hasRailStationsPrefix()) {
                                         req.setTrainStationsOnly(true);
                                     }

                                     if (hasTripPlanPrefix() && isTripPlanByTrain()) {
                                         req.setStationsOnly(true);
                                         req.setTrainStationsOnly(true);
                                     }

                                     // For a flight query the free text becomes the full query
                                     // without trip-plan and train labels, followed by " Flight"
                                     // joined directly to the stripped query, and a preferred
                                     // provider is set.
                                     if (hasFlightPrefix()) {
                                         req.setFreeText(removeAllTripPlanPrefixes(m_pLastFullQueryString) + " Flight"+m_pLastQueryString);
                                         req.setPreferredProvider(988);
                                     }

                                     if (CWhereBusApp.DebugMode()){
                                         Log.d("CFreeTextSearchHandler", "sending request");
                                     }

                                     RemoteData.submitFIXRequest(CFreeTextSearchHandler.this, req);
                                 }
                             },
                        m_bImmediateSubmit ? 1 : 500,
        ConstAndGlobals.FREE_TEXT_SEARCH_TIMER_CODE);
    }

    /**
     * Only non-empty error descriptions are forwarded. They go with the full query current when
     * the error arrives, which may be newer than the query that failed.
     */
    private void onErrorNotificationResponse(CTrailcorderFIX.Cmessage_ErrorNotification pResponse) {
        if (m_pListener != null && pResponse!= null && pResponse.getErrorDescription() != null && pResponse.getErrorDescription().length()>0) {
            m_pListener.onErrorNotification(pResponse.getErrorDescription(), m_pLastFullQueryString);
        }
    }

    /**
     * Caches the reply and filters it against the current query, which may have changed since the
     * request was sent. It then either auto-selects a lone match for non-keyboard input or sends
     * the list to the listener.
     */
    private void onGetFreeTextResults(CTrailcorderFIX.Cmessage_FreeTextLocationSearchResponse pResponse) {
        if (CWhereBusApp.DebugMode()){
            Log.d("CFreeTextSearchHandler", "response received");
        }
        m_pLastQueryRsp = pResponse;

        if(m_pResponsesDict ==null) {
            m_pResponsesDict = new CDictionary();
        }

        try {
            if (pResponse.getFreeText() == null) {
                // The server's echoed text is the preferred key, so later lookups by prefix find
                // the answer under the text it was actually for.
                m_pResponsesDict.put(m_pLastQueryString, pResponse);
            } else {
                m_pResponsesDict.put(pResponse.getFreeText(), pResponse);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayList<CEBLocation> pLocationsList = filterQueryResponse(false);
        if (pLocationsList.size() == 0) {
            pLocationsList = filterQueryResponse(true);
        }

        if (CWhereBusApp.DebugMode()){
            Log.d("CFreeTextSearchHandler", "response received - filter completed");
        }

        if (pLocationsList!=null) {
            if (pLocationsList.size() == 1) {
                if (!m_bKeyboardInput) {
                    CEBLocation pLocation = pLocationsList.get(0);
                    if (pLocation != null &&
                            ((pLocation.getNativeLocationFlags() == null ||
                            (pLocation.getNativeLocationFlags() & 8) == 0))) {
                        if (m_pListener != null) {
                            m_pListener.onLocationSelected(pLocation, hasTripPlanPrefix() || hasFlightPrefix(), hasStopPrefix(), isTripPlanByTrain(), hasFlightPrefix());
                        }
                        // After auto-selection no result list is sent.
                        return;
                    }
                }
            }
        }

        if(m_pListener!=null) {
            m_pListener.onNewSearchResults(pLocationsList, m_pLastFullQueryString);
        }

        if (CWhereBusApp.DebugMode()){
            Log.d("CFreeTextSearchHandler", "response received - sent to listener");
        }
    }


    /**
     * Drops the current response and the whole cache, so the next query cannot reuse earlier
     * answers; scheduled timers are not touched.
     */
    public void resetSearchResults() {
        m_pLastQueryRsp = null;

        m_pResponsesDict = null;
    }

    /**
     * The whole text must equal a command name, ignoring case. An entry whose value is unknown is
     * passed over, and the first known value ends the search. TakeMeHome returns whether a home
     * favorite was found. Any exception, such as an entry that is not an object, ends the search
     * with false.
     */
    private boolean isGeneralCommandInvoked(String pQueryText) {

        boolean pResult = false;

        try {

            if (m_pListener == null || !m_bGeneralCommandsEnabled ) {
                return pResult;
            }

            if (m_pGenrealVoiceCommands != null &&
                    m_pGenrealVoiceCommands.length()>0) {

            } else {
                return pResult;
            }

            for (int i=0; i<m_pGenrealVoiceCommands.length(); i++) {
                JSONObject pObject = m_pGenrealVoiceCommands.getJSONObject(i);
                if (pObject.optString("name", "").compareToIgnoreCase(pQueryText) == 0) {
                    switch (pObject.optString("value", "")) {
                        case "TakeMeHome":
                            return onTakeMeHome();
                        case "MyLocation":
                            m_pListener.onMyLocation();
                            return true;
                        case "TripPlansSearch":
                            m_pListener.onShowTripsSearch();
                            return true;
                        case "FavoriteTrips":
                            m_pListener.onShowFavTrips();
                            return true;
                        case "StopsSearch":
                            m_pListener.onShowStopsSearch();
                            return true;
                        case "FavoriteStops":
                            m_pListener.onShowFavStops();
                            return true;
                        case "FavoriteRoutes":
                            m_pListener.onShowFavRoutes();
                            return true;
                        case "RoutesSearch":
                            m_pListener.onShowRoutesSearch();
                            return true;
                        case "TrainsSearch":
                            m_pListener.onShowTrainsSearch();
                            return true;
                        case "LightMode":
                            m_pListener.onLightMode();
                            return true;
                        case "DarkMode":
                            m_pListener.onDarkMode();
                            return true;
                    }
                }
            }
        } catch (Exception ignored) {}

        return pResult;
    }

    /**
     * Looks for a stored favorite trip plan, skipping null and free-entry plans, whose title
     * equals pText exactly and case-sensitively. The first title match decides: unless its to/from
     * type is 5, its destination is selected as a trip plan and true is returned; type 5 returns
     * false without looking further. Without bSendEvent the search runs only when the query has a
     * trip-plan prefix. The storage manager must return an array, though it may be empty.
     */
    private boolean isFavoriteTripPlan(String pText, boolean bSendEvent) {

        if (!bSendEvent && !hasTripPlanPrefix())
        {
            return false;
        }

        CTrailcorderFIX.C_class_NativeTripPlanParams [] pTripPlans =
                m_pStorageManager.getFavoriteTripPlansParamsEntries();

        for (int i=0; i<pTripPlans.length; i++) {
            if (pTripPlans[i] == null) {
                continue;
            }
            if (pTripPlans[i].getFreeEntry()) {
                continue;
            }
            if (pTripPlans[i].getTripPlanTitle() == null) {
                continue;
            }
            if (pTripPlans[i].getTripPlanTitle().equals(pText)) {

                // custom title found
                if (pTripPlans[i].getToFromType().intValue() != 5) {
                    CEBLocation pToLocation = new CTripPlanParams(pTripPlans[i]).getToLocation();
                    if (m_pListener != null) {
                        m_pListener.onLocationSelected(pToLocation, true, false, isTripPlanByTrain(), hasFlightPrefix());
                    }
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Tries each configured home title in order through isFavoriteTripPlan with the prefix check
     * bypassed; the first title that selects a favorite ends the search, and no titles or no match
     * returns false.
     */
    private boolean onTakeMeHome() {

        if (m_pTripPlanHomeTitles != null) {
            for (int i=0; i<m_pTripPlanHomeTitles.length(); i++) {
                String pText = m_pTripPlanHomeTitles.optString(i, "");
                if (isFavoriteTripPlan(pText, true)) {
                    return true;
                }
            }
        }

        return false;
    }

}
