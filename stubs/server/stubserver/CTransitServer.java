// Stand-in for the app's server, which can't be had here: a small HTTP server on 127.0.0.1 whose
// context "/" (the app posts to ".../MultiX") reads each POSTed request text with the project's own
// CTrailcorderFIX classes and answers with the text of one response message, computed from the
// invented network in transit-network.json, the request and the clock (no canned answers).
// Unknown messages and bad input get an ErrorNotification (1015) saying why. It keeps in memory
// only what the app reports to it: each device's bus alerts and the road bumps measured by drivers.
// GET serves its web pages: the payment and driver-mode pages, the ad-free and QR-reader pages its
// settings point at, and the public-transport-lane regions of its network's streets. The high-frequency
// location web sockets are served by CHFLocationUpdateServer on a port of its own, started and stopped with this one.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_Base;
import il.co.ralvirex.fix.CFIXBinary;
import il.co.ralvirex.fix.CFIXObject;
import il.co.ralvirex.fix.CUTCTimeStamp;
import il.co.ralvirex.fix.Timestamp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.CTransitNetwork.CPlace;
import stubserver.CTransitNetwork.CRoute;
import stubserver.CTransitNetwork.CTrip;
import stubserver.CTransitNetwork.CVehicle;

public class CTransitServer {
    private static final double WALK_METERS_PER_MINUTE = 80;

    private final CTransitNetwork m_pNetwork;
    private final HttpServer m_pServer;
    private final ExecutorService m_pExecutor;
    private final CHFLocationUpdateServer m_pHFServer;
    private final AtomicLong m_pNextPlanID = new AtomicLong(1), m_pNextAlertID = new AtomicLong(1);
    private final Map<String, List<CFIXObject>> m_pAlerts = new HashMap<>();
    private final Map<String, TreeMap<Integer, Integer>> m_pBumps = new HashMap<>();

    /** A leg of a trip plan: board and alight stop indexes on a route, walks before and after, and (once timed) its trip. */
    private static class CLeg {
        CRoute m_pRoute;
        int m_Board, m_Alight, m_WalkBefore, m_WalkAfter;
        CTrip m_pTrip;

        CLeg(CRoute r, int board, int alight, int walkBefore, int walkAfter) { m_pRoute = r; m_Board = board; m_Alight = alight; m_WalkBefore = walkBefore; m_WalkAfter = walkAfter; }
        CLeg with(CTrip t) { CLeg l = new CLeg(m_pRoute, m_Board, m_Alight, m_WalkBefore, m_WalkAfter); l.m_pTrip = t; return l; }
        int rideMinutes() { return m_pRoute.m_pMinutes[m_Alight] - m_pRoute.m_pMinutes[m_Board]; }
    }

    public static void main(String[] args) throws IOException {
        CTransitServer s = new CTransitServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? new File(args[1]) : null);
        System.out.println("Stand-in server listening at " + s.getURL());
    }

    public CTransitServer(int nPort) throws IOException { this(nPort, null); }

    /**
     * Serves on 127.0.0.1:nPort (0 = any free port) the network in pDataFile, or when it is null in
     * transit-network.json from the class path, else from stubs/server/ under the working directory.
     */
    public CTransitServer(int nPort, File pDataFile) throws IOException {
        try {
            m_pNetwork = new CTransitNetwork(new JSONObject(readData(pDataFile)));
        } catch (JSONException e) {
            throw new IOException("bad network data: " + e.getMessage(), e);
        }
        m_pServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), nPort), 0);
        m_pServer.createContext("/", this::handle);
        m_pServer.setExecutor(m_pExecutor = Executors.newFixedThreadPool(4, r -> { Thread t = new Thread(r, "CTransitServer"); t.setDaemon(true); return t; }));
        m_pServer.start();
        m_pHFServer = new CHFLocationUpdateServer(m_pNetwork);
    }

    private static String readData(File pFile) throws IOException {
        if (pFile == null) {
            try (InputStream in = CTransitServer.class.getResourceAsStream("/transit-network.json")) {
                if (in != null)
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            pFile = new File("stubs/server/transit-network.json");
        }
        return new String(Files.readAllBytes(pFile.toPath()), StandardCharsets.UTF_8);
    }

    public int getPort() { return m_pServer.getAddress().getPort(); }
    public String getURL() { return "http://127.0.0.1:" + getPort() + "/MultiX"; }
    /** The clock (and time zone) the timetable is read with; the system's by default. */
    public void setClock(Clock pClock) { m_pNetwork.setClock(pClock); }

    public void stop() {
        m_pServer.stop(0);
        m_pExecutor.shutdownNow();
        m_pHFServer.stop();
    }

    private void handle(HttpExchange ex) throws IOException {
        String pHost = ex.getRequestHeaders().getFirst("Host");
        String pText = ex.getRequestMethod().equals("GET") ? page(ex.getRequestURI()) : respond(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                pHost != null ? pHost : "127.0.0.1:" + getPort(), ex.getRequestHeaders().getFirst("User-Agent"));
        byte[] out = (pText != null ? pText : "No such page").getBytes(StandardCharsets.UTF_8);
        String pPath = ex.getRequestURI().getPath();
        ex.getResponseHeaders().set("Content-Type", (pPath.endsWith(".html") ? "text/html" : pPath.endsWith(".json") ? "application/json" : "text/plain") + "; charset=utf-8");
        ex.sendResponseHeaders(pText != null ? 200 : 404, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The text of the answer to the request text pText; pHost ("host:port") is this server as the client reached it. */
    private String respond(String pText, String pHost, String pUserAgent) {
        long now = m_pNetwork.now();
        Cmessage_Base a;
        try {
            Cmessage_Base q = CTrailcorderFIX.messageFromString(pText == null ? null : pText.trim());
            if (q == null || q.header().getMsgType() == null)
                throw new IllegalArgumentException("the request is not a message in the protocol's text form");
            a = answer(q, now, pHost, pUserAgent);
        } catch (RuntimeException e) {
            a = msg(1015, "ErrorDescription", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        a.header().setSendingTime(new Timestamp(now));
        return a.toString();
    }

    private Cmessage_Base answer(Cmessage_Base q, long now, String pHost, String pUserAgent) {
        int nType = q.header().getMsgType();
        switch (nType) {
            case 1030: return stationAtLocation(q);
            case 1048: return searchRoutes(q, now);
            case 1050: return routeForBrowser(q);
            case 1103: return nextBusTime(q, now);
            case 1107: return stopTimes(q);
            case 1127: return freeTextSearch(q);
            case 1151: return tripPlan(q, now);
            case 1182: return settings(pHost);
            case 1188: return nextBusHistory(q, now);
            case 1206: return paymentURL(q, pHost);
            case 1223: return bleDevices();
            case 1240: return spixeParams();
            case 1242: return vehicleLocation(q, now);
            case 1273: return navigationParams(q, pHost);
            case 1276: return routeID(q, now);
            case 1278: return msg(1279, "DirectionsHash", q.getField("DirectionsHash"), "DirectionsSpeech", new CFIXBinary(speech(str(q, "DirectionsText"))));
            case 1284: return driverTrips(q, now);
            case 1290: return busAlert(q, pUserAgent);
            case 1297: return interStopsBumps(q);
            case 1299: storeBumps(q); return msg(1300);
            case 1303: return walkInstructions(q);
            case 1220: case 1225: case 1305: case 1307: case 1309: return msg(nType + 1);
            case 1255: return routeAlternatives(q);
            case 1257: return busesAtLocation(q, now);
            case 1259: return busesForRoutes(q, now);
            default: throw new IllegalArgumentException("message type " + nType + " is not served by this stand-in server");
        }
    }

    // --- GetStationAtLocation (1030 -> 1031): stops within MaxDistance (list form), or the nearest named place ---
    private Cmessage_Base stationAtLocation(Cmessage_Base q) {
        double lat = need(dbl(q, "Latitude"), "Latitude"), lon = need(dbl(q, "Longitude"), "Longitude");
        int max = num(q, "MaxDistance", 500);
        Cmessage_Base r = msg(1031, "RegionCode", m_pNetwork.m_pRegionCode);
        if (flag(q, "MultipleStations", false)) {
            List<CFIXObject> stations = new ArrayList<>();
            for (CPlace s : nearest(m_pNetwork.m_pStops, lat, lon, max))
                stations.add(obj("GTFSStopID", s.m_pID, "StationID", s.m_StationID, "StationName", s.m_pName, "CityName", s.m_pCity,
                        "Latitude", s.m_Lat, "Longitude", s.m_Lon));
            return fill(r, "Stations", stations);
        }
        List<CPlace> all = new ArrayList<>(m_pNetwork.m_pStops);
        all.addAll(m_pNetwork.m_pPlaces);
        List<CPlace> near = nearest(all, lat, lon, max), cities = nearest(m_pNetwork.m_pCities, lat, lon, Integer.MAX_VALUE);
        if (near.isEmpty())
            return fill(r, "Latitude", lat, "Longitude", lon, "CityName", cities.isEmpty() ? null : cities.get(0).m_pName);
        CPlace p = near.get(0);
        boolean bStop = p.m_pID != null;
        return fill(r, "Name", p.m_pName, "Description", bStop ? "Stop " + p.m_pID : p.m_pCity, "CityName", p.m_pCity,
                "Latitude", p.m_Lat, "Longitude", p.m_Lon, "SearchLocationType", bStop ? 2 : 1, "GTFSID", p.m_pID,
                "StationID", bStop ? p.m_StationID : p.m_RecordID);
    }

    // --- SearchRoutesForBrowser (1048 -> 1049): one row per (route, stop) ---
    private Cmessage_Base searchRoutes(Cmessage_Base q, long now) {
        Double fLat = dbl(q, "LatitudeFrom"), fLon = dbl(q, "LongitudeFrom");
        Double lat = fLat != null && fLon != null && (fLat != 0 || fLon != 0) ? fLat : null, lon = lat == null ? null : fLon;
        Long start = time(q, "StartTime");
        boolean bForNext = flag(q, "ForNextBus", false);
        int nMaxDays = num(q, "MaxDaysAhead", 7);
        Map<String, CFIXObject> rows = new LinkedHashMap<>();
        Set<String> nearby = ids(str(q, "NearbyStopsGTFSIDs"));
        for (CFIXObject fav : group(q, "FavoriteRoutes")) {
            CRoute fr = m_pNetwork.route(str(fav, "RouteGTFSID"));
            String pStop = str(fav, "GTFSStopID");
            if (fr == null && pStop != null) {
                for (CRoute r : m_pNetwork.m_pRoutes)
                    for (int i = 0; i < r.m_pStops.size(); i++)
                        if (r.m_pStops.get(i).m_pID.equals(pStop))
                            addRouteRow(rows, r, i, lat, lon, start, bForNext, nMaxDays, now);
            } else if (fr != null) {
                for (String s : ids(str(fav, "StopsGTFSIDs")))
                    if (fr.indexOf(s) >= 0)
                        addRouteRow(rows, fr, fr.indexOf(s), lat, lon, start, bForNext, nMaxDays, now);
                if (num(fav, "FavoritesSelectionType", 0) == 4) {
                    int i = -1;
                    for (String s : nearby)
                        if (fr.indexOf(s) >= 0 && (i < 0 || lat != null && dist(fr.m_pStops.get(fr.indexOf(s)), lat, lon) < dist(fr.m_pStops.get(i), lat, lon)))
                            i = fr.indexOf(s);
                    addRouteRow(rows, fr, i >= 0 ? i : nearestStop(fr, lat, lon), lat, lon, start, bForNext, nMaxDays, now);
                }
            }
        }
        String pText = str(q, "SearchText") != null ? str(q, "SearchText") : str(q, "RouteName");
        if (pText != null && pText.startsWith("All_"))
            pText = pText.substring(4);
        Set<String> routeIDs = ids(str(q, "RoutesIDs"));
        for (CRoute r : m_pNetwork.m_pRoutes)
            if (routeIDs.contains(String.valueOf(r.m_RouteID)) || pText != null && !pText.isEmpty() && (r.m_pName.equalsIgnoreCase(pText.trim())
                    || pText.trim().length() >= 3 && (r.first().m_pName + " " + r.last().m_pName + " " + r.m_pOperator).toLowerCase(Locale.ROOT).contains(pText.trim().toLowerCase(Locale.ROOT))))
                addRouteRow(rows, r, nearestStop(r, lat, lon), lat, lon, start, bForNext, nMaxDays, now);
        return msg(1049, "LatitudeFrom", fLat != null ? fLat : 0.0, "LongitudeFrom", fLon != null ? fLon : 0.0, "RouteNameIsAlpha", false,
                "Routes", new ArrayList<>(rows.values()));
    }

    /** Adds the row of stop i of r: the route, the stop, its distance from (lat, lon) and its times on the asked or next served day. */
    private void addRouteRow(Map<String, CFIXObject> rows, CRoute r, int i, Double lat, Double lon, Long start, boolean bForNext, int nMaxDays, long now) {
        LocalDate today = m_pNetwork.today();
        int nOffset = start == null ? 0 : (int) (m_pNetwork.dateOf(start).toEpochDay() - today.toEpochDay());
        if (start == null && bForNext) {
            int nNow = m_pNetwork.minuteOf(today, now);
            for (int d = 0; d <= nMaxDays; d++) {
                List<Integer> deps = m_pNetwork.departures(r, today.plusDays(d));
                if (!deps.isEmpty() && (d > 0 || deps.get(deps.size() - 1) + r.m_pMinutes[i] >= nNow)) {
                    nOffset = d;
                    break;
                }
            }
        }
        CPlace s = r.m_pStops.get(i);
        rows.put(r.m_pID + "|" + i, obj("RouteID", r.m_RouteID, "GTFSID", r.m_pID, "FileLevelGTFSID", r.m_pID, "RouteCommonID", r.m_pLine,
                "RouteName", r.m_pName, "RouteNameIsAlpha", !r.m_pName.matches("\\d+"), "RouteDescription", r.first().m_pName + " - " + r.last().m_pName,
                "CompanyID", r.m_CompanyID, "CompanyName", r.m_pOperator, "GTFSDirection", r.m_pDirection,
                "FirstStationName", r.first().m_pName, "FirstStationDescription", r.first().m_pCity, "FirstStationGTFSID", r.first().m_pID,
                "EndStationName", r.last().m_pName, "EndStationDescription", r.last().m_pCity, "EndStationGTFSID", r.last().m_pID,
                "NearByStationGTFSID", s.m_pID, "NearByStationID", s.m_StationID, "NearByRouteStationID", r.routeStationID(i),
                "NearByStationName", s.m_pName, "NearByStationDescription", s.m_pCity, "NearByLatitude", s.m_Lat, "NearByLongitude", s.m_Lon,
                "NearByDistance", lat == null ? 0 : (int) dist(s, lat, lon), "NearByGTFSSeq", i + 1,
                "NearByPickUpAllowed", i < r.m_pStops.size() - 1, "NearByDropOffAllowed", i > 0, "NearByWrongLocation", s.m_WrongLocation,
                "NearByStopTimes", m_pNetwork.stopTimes(r, i, today.plusDays(nOffset)), "StopTimesDayOffset", nOffset));
    }

    // --- GetRouteForBrowser (1050 -> 1051): the route, its stops, trail, today's times and other directions ---
    private Cmessage_Base routeForBrowser(Cmessage_Base q) {
        Double id = dbl(q, "RouteID");
        CRoute r = id != null && id > 0 ? m_pNetwork.route(id.longValue()) : m_pNetwork.route(str(q, "RouteGTFSID"));
        if (r == null) // a route that is gone: no stations, and the app looks for its alternatives
            return msg(1051, "RouteID", id, "GTFSID", str(q, "RouteGTFSID"));
        Double lat = dbl(q, "CurrentLatitude"), lon = dbl(q, "CurrentLongitude");
        boolean bTimes = flag(q, "WithStopTimes", true) || flag(q, "WithNewStopTimes", false);
        List<CFIXObject> stations = new ArrayList<>(), alts = new ArrayList<>();
        for (int i = 0; i < r.m_pStops.size(); i++) {
            CPlace s = r.m_pStops.get(i);
            stations.add(obj("GTFSSeq", i + 1, "GTFSStopID", s.m_pID, "StationID", s.m_StationID, "RouteStationID", r.routeStationID(i),
                    "StationName", s.m_pName, "StationDescription", s.m_pCity, "Latitude", s.m_Lat, "Longitude", s.m_Lon,
                    "IndexOnTrail", r.m_pStopTrailIndex[i], "DistanceFromStart", (int) r.along(i),
                    "NearByDistance", lat == null || lon == null ? -1 : (int) dist(s, lat, lon),
                    "PickUpAllowed", i < r.m_pStops.size() - 1, "DropOffAllowed", i > 0, "StopTimesDayOffset", 0,
                    "TodayStopTimes", bTimes ? m_pNetwork.stopTimes(r, i, m_pNetwork.today()) : null));
        }
        for (CRoute a : m_pNetwork.m_pRoutes)
            if (a.m_pLine.equals(r.m_pLine))
                alts.add(altRoute(a, lat, lon));
        boolean bTrail = flag(q, "WithTrackDiffs", true);
        return msg(1051, "RouteID", r.m_RouteID, "GTFSID", r.m_pID, "FileLevelGTFSID", r.m_pID, "RouteName", r.m_pName,
                "RouteNameIsAlpha", !r.m_pName.matches("\\d+"), "CompanyID", r.m_CompanyID, "CompanyName", r.m_pOperator,
                "GTFSDirection", r.m_pDirection, "Latitude", Math.round(r.m_pTrail[0][0] * 1e8) / 1e8, "Longitude", Math.round(r.m_pTrail[0][1] * 1e8) / 1e8,
                "LatitudeDiffs", bTrail ? CTransitNetwork.diffs(r, 0) : null, "LongitudeDiffs", bTrail ? CTransitNetwork.diffs(r, 1) : null,
                "Stations", stations, "AltRoutes", flag(q, "WithRouteAlts", true) ? alts : null, "LatestStats", List.of(latestStats(r)));
    }

    /** The route's trips of the last week that have ended; the stand-in's buses keep their timetable, so none is late, early, partial or missing. */
    private CFIXObject latestStats(CRoute r) {
        long now = m_pNetwork.now();
        LocalDate d0 = m_pNetwork.today().minusDays(7);
        int n = 0;
        for (LocalDate d = d0; !d.isAfter(m_pNetwork.today()); d = d.plusDays(1))
            for (CTrip t : m_pNetwork.trips(r, d))
                if (m_pNetwork.end(t) <= now)
                    n++;
        CFIXObject o = obj("StartTime", new Timestamp(m_pNetwork.instant(d0, 0)), "TripsCount", n, "MissingTripsCount", 0);
        for (String k : new String[] { "LateDepartures_5", "LateDepartures_10", "LateDepartures_20", "LateDepartures_30", "EarlyDepartures_1",
                "EarlyDepartures_5", "EarlyDepartures_10", "EarlyDepartures_20", "EarlyDepartures_30" })
            o.setField(k + "_Minutes", 0);
        for (int p : new int[] { 60, 70, 80, 90, 95 })
            o.setField("PartialTrips_" + p + "_PCT", 0);
        return o;
    }

    private CFIXObject altRoute(CRoute r, Double lat, Double lon) {
        CPlace s = r.m_pStops.get(nearestStop(r, lat, lon));
        return obj("RouteID", r.m_RouteID, "RouteGTFSID", r.m_pID, "RouteName", r.m_pName, "CompanyID", r.m_CompanyID, "CompanyName", r.m_pOperator,
                "GTFSDirection", r.m_pDirection, "FirstStopName", r.first().m_pName, "FirstStopCity", r.first().m_pCity, "FirstStopGTFSID", r.first().m_pID,
                "LastStopName", r.last().m_pName, "LastStopCity", r.last().m_pCity, "LastStopGTFSID", r.last().m_pID,
                "NearByStopName", s.m_pName, "NearByStopCity", s.m_pCity, "NearByStopGTFSID", s.m_pID,
                "NearByDistance", lat == null || lon == null ? -1 : (int) dist(s, lat, lon));
    }

    // --- SearchRouteAlternatives (1255 -> 1256): every direction of the asked route number, nearest first ---
    private Cmessage_Base routeAlternatives(Cmessage_Base q) {
        String pName = need(str(q, "RouteName"), "RouteName").trim();
        Integer company = num(q, "CompanyID", null);
        Double lat = dbl(q, "CurrentLatitude"), lon = dbl(q, "CurrentLongitude");
        List<CFIXObject> alts = new ArrayList<>();
        for (CRoute r : m_pNetwork.m_pRoutes)
            if (r.m_pName.equalsIgnoreCase(pName) && (company == null || company == 0 || company == r.m_CompanyID))
                alts.add(altRoute(r, lat, lon));
        alts.sort(Comparator.comparingInt(a -> (Integer) a.getField("NearByDistance")));
        return msg(1256, "AltRoutes", alts);
    }

    // --- GetEfoBusNextBusTime (1103 -> 1104): the next departure index of each route and the buses coming to each stop ---
    private Cmessage_Base nextBusTime(Cmessage_Base q, long now) {
        List<CFIXObject> rows = new ArrayList<>();
        CFIXObject[] asked = group(q, "NextBuses");
        if (asked.length == 0) {
            CRoute r = need(routeOf(str(q, "RouteGTFSID"), str(q, "FileLevelGTFSID")), "a known RouteGTFSID or FileLevelGTFSID, or NextBuses");
            addDepartureRow(rows, r, now);
            for (int i = 0; i < r.m_pStops.size(); i++)
                addBusRows(rows, r, i, now, 2);
        }
        Set<String> indexed = new HashSet<>();
        for (CFIXObject a : asked) {
            CRoute r = routeOf(str(a, "RouteGTFSID"), str(a, "FileLevelGTFSID"));
            if (r == null)
                continue;
            if (indexed.add(r.m_pID))
                addDepartureRow(rows, r, now);
            for (int i = 0; i < r.m_pStops.size(); i++)
                if (r.m_pStops.get(i).m_pID.equals(str(a, "StationGTFSID")))
                    addBusRows(rows, r, i, now, 3);
        }
        return msg(1104, "RealtimesRefreshIntervalSeconds", 30, "ReceiveTime", new Timestamp(now), "NextBuses", rows);
    }

    /** The row giving the index, in today's list, of r's next departure from its first stop, and where its latest bus is. */
    private void addDepartureRow(List<CFIXObject> rows, CRoute r, long now) {
        List<Integer> deps = m_pNetwork.departures(r, m_pNetwork.today());
        int nNow = m_pNetwork.minuteOf(m_pNetwork.today(), now), nIndex = 0;
        while (nIndex < deps.size() && deps.get(nIndex) <= nNow)
            nIndex++;
        List<CVehicle> vs = m_pNetwork.vehicles(r, now);
        rows.add(obj("FileLevelGTFSID", r.m_pID, "RouteGTFSID", r.m_pID, "RouteName", r.m_pName, "CompanyID", r.m_CompanyID,
                "NextDepartureIndex", nIndex, "BusIndexOnTrail", vs.isEmpty() ? 0 : vs.get(vs.size() - 1).m_TrailIndex));
    }

    /** Rows for up to nMax buses of r on the road that have not yet passed stop i, nearest first. */
    private void addBusRows(List<CFIXObject> rows, CRoute r, int i, long now, int nMax) {
        CPlace s = r.m_pStops.get(i);
        int n = 0;
        for (CVehicle v : m_pNetwork.vehicles(r, now)) {
            if (v.m_Along >= r.along(i) || n++ >= nMax)
                continue;
            CTrip t = v.m_pTrip;
            rows.add(obj("FileLevelGTFSID", r.m_pID, "RouteGTFSID", r.m_pID, "RouteName", r.m_pName, "CompanyID", r.m_CompanyID,
                    "StationGTFSID", s.m_pID, "GTFSSeq", i + 1, "VehicleRef", t.vehicleRef(), "VehicleJourneyRef", t.journeyRef(),
                    "AimedDepartureTime", new Timestamp(m_pNetwork.instant(t.m_pDate, t.m_Departure)),
                    "NextBusTime", new Timestamp(m_pNetwork.instant(t.m_pDate, t.minuteAt(i))), "AvgArrivalTime", t.minuteAt(i) % 1440,
                    "BusIndexOnTrail", v.m_TrailIndex, "LastBusDistance", (int) Math.max(1, r.along(i) - v.m_Along),
                    "LastBusTimestamp", new Timestamp(now), "LastBusLatitudeString", String.format(Locale.US, "%.6f", v.m_Lat),
                    "LastBusLongitudeString", String.format(Locale.US, "%.6f", v.m_Lon), "IsSpixeDriver", false));
        }
    }

    // --- GetStopTimes (1107 -> 1108): a stop's times over the week from StopTimesStartDate ---
    private Cmessage_Base stopTimes(Cmessage_Base q) {
        long nID = need(dbl(q, "RouteStationID"), "RouteStationID").longValue();
        CRoute r = m_pNetwork.route(nID / 100);
        int i = (int) (nID % 100) - 1;
        if (r == null || i < 0 || i >= r.m_pStops.size())
            throw new IllegalArgumentException("no stop with RouteStationID " + nID);
        LocalDate d0 = day(q, "StopTimesStartDate");
        List<CFIXObject> groups = new ArrayList<>();
        String pPrev = null;
        for (int k = 0; k < 7; k++) {
            String pTimes = m_pNetwork.stopTimes(r, i, d0.plusDays(k)).replace(',', ';'); // the schedule page splits these on ';'
            if (pTimes.equals(pPrev))
                groups.get(groups.size() - 1).setField("StopTimesDayOffsetEnd", k);
            else
                groups.add(obj("StopTimesDayOffsetStart", k, "StopTimesDayOffsetEnd", k, "StopTimes", pTimes));
            pPrev = pTimes;
        }
        return msg(1108, "RouteStationID", nID, "StopTimes", groups);
    }

    // --- GetBusesAtLocation (1257 -> 1258) and GetBusesForRoutes (1259 -> 1260): vehicles placed on their trails ---
    private Cmessage_Base busesAtLocation(Cmessage_Base q, long now) {
        double lat = need(dbl(q, "Latitude"), "Latitude"), lon = need(dbl(q, "Longitude"), "Longitude");
        int max = num(q, "MaxDistance", 2000);
        List<double[]> trace = new ArrayList<>();
        for (String p : str(q, "CoordsString") == null ? new String[0] : str(q, "CoordsString").split("\\|"))
            if (!p.trim().isEmpty())
                trace.add(new double[] { Double.parseDouble(p.split(",")[0].trim()), Double.parseDouble(p.split(",")[1].trim()) });
        List<CVehicle> found = new ArrayList<>();
        for (CRoute r : m_pNetwork.m_pRoutes)
            if (trace.stream().allMatch(p -> CTransitNetwork.distToTrail(r, p[0], p[1]) <= 150))
                for (CVehicle v : m_pNetwork.vehicles(r, now))
                    if (CTransitNetwork.dist(lat, lon, v.m_Lat, v.m_Lon) <= max)
                        found.add(v);
        found.sort(Comparator.comparingDouble(v -> CTransitNetwork.dist(lat, lon, v.m_Lat, v.m_Lon)));
        List<CFIXObject> buses = new ArrayList<>();
        for (CVehicle v : found)
            buses.add(bus(v, now));
        return msg(1258, "Buses", buses);
    }

    private Cmessage_Base busesForRoutes(Cmessage_Base q, long now) {
        List<CFIXObject> buses = new ArrayList<>();
        for (CFIXObject a : group(q, "Routes")) {
            CRoute r = routeOf(str(a, "RouteGTFSID"), str(a, "FileLevelGTFSID"));
            String pRef = str(a, "VehicleRef");
            for (CRoute rr : r != null ? List.of(r) : m_pNetwork.m_pRoutes)
                for (CVehicle v : m_pNetwork.vehicles(rr, now))
                    if (r != null || v.m_pTrip.vehicleRef().equals(pRef))
                        buses.add(bus(v, now));
        }
        return msg(1260, "Buses", buses);
    }

    private CFIXObject bus(CVehicle v, long now) {
        CTrip t = v.m_pTrip;
        CRoute r = t.m_pRoute;
        return obj("VehicleRef", t.vehicleRef(), "VehicleJourneyRef", t.journeyRef(), "RouteID", r.m_RouteID, "RouteGTFSID", r.m_pID,
                "FileLevelGTFSID", r.m_pID, "RouteCommonID", r.m_pLine, "RouteName", r.m_pName, "CompanyID", r.m_CompanyID,
                "CompanyName", r.m_pOperator, "GTFSDirection", r.m_pDirection,
                "FirstStopName", r.first().m_pName, "FirstStopCity", r.first().m_pCity, "FirstStopGTFSID", r.first().m_pID,
                "LastStopName", r.last().m_pName, "LastStopCity", r.last().m_pCity, "LastStopGTFSID", r.last().m_pID,
                "Latitude", v.m_Lat, "Longitude", v.m_Lon, "LastBusTimestamp", new Timestamp(now),
                "AimedDepartureTime", new Timestamp(m_pNetwork.instant(t.m_pDate, t.m_Departure)), "BusIndexOnTrail", v.m_TrailIndex);
    }

    // --- TripPlan (1151 -> 1152): walk, ride, walk on one route, or on two with one change when no route serves both ends ---
    private Cmessage_Base tripPlan(Cmessage_Base q, long now) {
        double[] from = endPoint(q, "From"), to = endPoint(q, "To");
        int nWalkStart = num(q, "MaxWalkingDistanceStart", 500), nWalkEnd = num(q, "MaxWalkingDistanceEnd", 500);
        int nWalkChange = num(q, "MaxWalkingDistanceTransffer", 200), nMaxPlans = num(q, "MaxTripPlansCount", 30);
        boolean bArriveBy = num(q, "DepartureArrivalType", 0) == 1;
        Long start = time(q, "StartTime");
        long t = start != null ? start : now;
        int nType = num(q, "TransportationType", 0); // 1 buses only, 2 trains only
        List<CRoute> routes = m_pNetwork.m_pRoutes.stream().filter(r -> nType == 0 || (r.m_RouteType == 2) == (nType == 2)).collect(Collectors.toList());
        List<CLeg[]> chains = new ArrayList<>();
        for (CRoute r : routes) {
            CLeg best = null;
            for (int i = 0; i < r.m_pStops.size(); i++)
                for (int j = i + 1; j < r.m_pStops.size(); j++) {
                    int w0 = (int) dist(r.m_pStops.get(i), from[0], from[1]), w1 = (int) dist(r.m_pStops.get(j), to[0], to[1]);
                    CLeg l = new CLeg(r, i, j, w0, w1);
                    if (w0 <= nWalkStart && w1 <= nWalkEnd && (best == null || cost(l) < cost(best)))
                        best = l;
                }
            if (best != null)
                chains.add(new CLeg[] { best });
        }
        for (CRoute r1 : chains.isEmpty() ? routes : List.<CRoute>of())
            for (CRoute r2 : routes) {
                CLeg[] best = null;
                for (int i = 0; !r1.m_pLine.equals(r2.m_pLine) && i < r1.m_pStops.size(); i++)
                    for (int a = i + 1; a < r1.m_pStops.size(); a++)
                        for (int b = 0; b < r2.m_pStops.size(); b++)
                            for (int j = b + 1; j < r2.m_pStops.size(); j++) {
                                int w0 = (int) dist(r1.m_pStops.get(i), from[0], from[1]), w1 = (int) dist(r2.m_pStops.get(j), to[0], to[1]);
                                int wc = (int) dist(r1.m_pStops.get(a), r2.m_pStops.get(b).m_Lat, r2.m_pStops.get(b).m_Lon);
                                CLeg[] c = { new CLeg(r1, i, a, w0, wc), new CLeg(r2, b, j, wc, w1) };
                                if (w0 <= nWalkStart && w1 <= nWalkEnd && wc <= nWalkChange && (best == null || cost(c[0]) + cost(c[1]) < cost(best[0]) + cost(best[1])))
                                    best = c;
                            }
                if (best != null)
                    chains.add(best);
            }
        List<CLeg[]> plans = new ArrayList<>();
        LocalDate d0 = m_pNetwork.dateOf(t);
        for (CLeg[] c : chains) {
            List<CLeg[]> timed = new ArrayList<>();
            for (LocalDate d = d0.minusDays(1); !d.isAfter(d0.plusDays(1)); d = d.plusDays(1))
                for (CTrip trip : m_pNetwork.trips(c[0].m_pRoute, d)) {
                    CLeg[] p = schedule(c, trip);
                    if (p != null && (bArriveBy ? end(p) <= t : leave(p) >= t))
                        timed.add(p);
                }
            timed.sort(bArriveBy ? Comparator.comparingLong(p -> -end(p)) : Comparator.comparingLong(this::leave));
            plans.addAll(timed.subList(0, Math.min(3, timed.size())));
        }
        plans.sort(bArriveBy ? Comparator.comparingLong(p -> -leave(p)) : Comparator.comparingLong(this::end));
        List<CFIXObject> out = new ArrayList<>();
        for (CLeg[] p : plans.subList(0, Math.min(nMaxPlans, plans.size())))
            out.add(plan(p));
        String pNote = null;
        if (chains.isEmpty())
            pNote = nearest(m_pNetwork.m_pStops, from[0], from[1], nWalkStart).isEmpty() ? "No stop within " + nWalkStart + " m of the origin"
                    : nearest(m_pNetwork.m_pStops, to[0], to[1], nWalkEnd).isEmpty() ? "No stop within " + nWalkEnd + " m of the destination"
                    : "No route, or two routes with one change, link the origin and the destination";
        else if (out.isEmpty())
            pNote = "No trips run at that time";
        return msg(1152, "NotificationText", pNote, "Plans", out);
    }

    private static double cost(CLeg l) { return (l.m_WalkBefore + l.m_WalkAfter) / WALK_METERS_PER_MINUTE + l.rideMinutes(); }
    private static int walkMinutes(int nMeters) { return (int) Math.ceil(nMeters / WALK_METERS_PER_MINUTE); }
    private long boardTime(CLeg l) { return m_pNetwork.instant(l.m_pTrip.m_pDate, l.m_pTrip.minuteAt(l.m_Board)); }
    private long alightTime(CLeg l) { return m_pNetwork.instant(l.m_pTrip.m_pDate, l.m_pTrip.minuteAt(l.m_Alight)); }
    private long leave(CLeg[] p) { return boardTime(p[0]) - walkMinutes(p[0].m_WalkBefore) * 60000L; }
    private long end(CLeg[] p) { return alightTime(p[p.length - 1]) + walkMinutes(p[p.length - 1].m_WalkAfter) * 60000L; }

    /** The chain c timed with trip for its first leg and the first trips that connect after it; null when one does not. */
    private CLeg[] schedule(CLeg[] c, CTrip trip) {
        CLeg[] p = new CLeg[c.length];
        p[0] = c[0].with(trip);
        for (int k = 1; k < c.length; k++) {
            long ready = alightTime(p[k - 1]) + walkMinutes(c[k].m_WalkBefore) * 60000L;
            LocalDate d = p[k - 1].m_pTrip.m_pDate;
            for (LocalDate day = d; p[k] == null && !day.isAfter(d.plusDays(1)); day = day.plusDays(1))
                for (CTrip next : m_pNetwork.trips(c[k].m_pRoute, day))
                    if (p[k] == null && m_pNetwork.instant(day, next.minuteAt(c[k].m_Board)) >= ready)
                        p[k] = c[k].with(next);
            if (p[k] == null)
                return null;
        }
        return p;
    }

    private CFIXObject plan(CLeg[] p) {
        long nLeave = leave(p);
        LocalDate day = m_pNetwork.dateOf(nLeave);
        List<CFIXObject> legs = new ArrayList<>();
        for (CLeg l : p) {
            CRoute r = l.m_pRoute;
            CTrip t = l.m_pTrip;
            CPlace b = r.m_pStops.get(l.m_Board), a = r.m_pStops.get(l.m_Alight);
            legs.add(obj("RouteID", r.m_RouteID, "GTFSID", r.m_pID, "FileLevelGTFSID", r.m_pID, "RouteName", r.m_pName, "RouteType", r.m_RouteType,
                    "CompanyID", r.m_CompanyID, "ServiceFrequency", m_pNetwork.headway(r, t.m_pDate, t.m_Departure), "EndStationGTFSID", r.last().m_pID,
                    "PickUpStationName", b.m_pName, "PickUpStationGTFSID", b.m_pID, "PickUpStationSeq", l.m_Board + 1,
                    "PickUpStopTimes", m_pNetwork.stopTimes(r, l.m_Board, t.m_pDate), "PickUpStopTimesIndex", t.m_Index,
                    "DropOffStationName", a.m_pName, "DropOffStationGTFSID", a.m_pID, "DropOffStationSeq", l.m_Alight + 1,
                    "DropOffStopTimes", m_pNetwork.stopTimes(r, l.m_Alight, t.m_pDate), "DepartureTimes", m_pNetwork.stopTimes(r, 0, t.m_pDate),
                    "StartMinute", m_pNetwork.minuteOf(day, boardTime(l)), "StartMinuteSTD", 0,
                    "EndMinute", m_pNetwork.minuteOf(day, alightTime(l)), "EndMinuteSTD", 0,
                    "WalkingDistance", l.m_WalkBefore, "WalkingDistanceToNextStop", l.m_WalkAfter));
        }
        return obj("PlanID", m_pNextPlanID.getAndIncrement(), "StartTime", new Timestamp(nLeave), "StartMinute", m_pNetwork.minuteOf(day, nLeave),
                "EndMinute", m_pNetwork.minuteOf(day, end(p)), "EndMinuteSTD", 0, "DistanceToStart", p[0].m_WalkBefore,
                "DistanceToEnd", p[p.length - 1].m_WalkAfter, "Routes", legs);
    }

    /** LatitudeX/LongitudeX of the request, or the stop StationXGTFSID (X = From or To). */
    private double[] endPoint(Cmessage_Base q, String x) {
        Double lat = dbl(q, "Latitude" + x), lon = dbl(q, "Longitude" + x);
        if (lat != null && lon != null)
            return new double[] { lat, lon };
        CPlace s = need(m_pNetwork.stop(str(q, "Station" + x + "GTFSID")), "Latitude" + x + "/Longitude" + x + " or a known Station" + x + "GTFSID");
        return new double[] { s.m_Lat, s.m_Lon };
    }

    // --- FreeTextLocationSearch (1127 -> 1128): stops, places and cities whose names hold every word of the text ---
    private Cmessage_Base freeTextSearch(Cmessage_Base q) {
        String pText = need(str(q, "FreeText"), "FreeText");
        if (num(q, "PreferredProvider", 0) == 988) // the flights provider: this network has no airport
            throw new IllegalArgumentException("No flight information in " + m_pNetwork.m_pCities.stream().map(c -> c.m_pName).collect(Collectors.joining(", ")));
        String[] words = pText.toLowerCase(Locale.ROOT).trim().split("\\s+");
        boolean bTrainsOnly = flag(q, "TrainStationsOnly", false), bStationsOnly = flag(q, "StationsOnly", false);
        List<CFIXObject> found = new ArrayList<>();
        for (CPlace s : m_pNetwork.m_pStops)
            if (holds(s.m_pName + " " + s.m_pCity + " " + s.m_pID, words) && (!bTrainsOnly || m_pNetwork.m_pRoutes.stream().anyMatch(r -> r.m_RouteType == 2 && r.m_pStops.contains(s))))
                found.add(location(s, "Stop " + s.m_pID, 4, "GTFSID", s.m_pID, "StationID", s.m_StationID));
        List<CPlace> others = new ArrayList<>(m_pNetwork.m_pPlaces);
        others.addAll(m_pNetwork.m_pCities);
        for (CPlace p : bTrainsOnly || bStationsOnly ? List.<CPlace>of() : others)
            if (holds(p.m_pName + " " + p.m_pCity, words))
                found.add(location(p, p.m_pName.equals(p.m_pCity) ? "City" : p.m_pCity, 0, "RecordID", p.m_RecordID));
        return msg(1128, "FreeText", pText, "Locations", found.subList(0, Math.min(found.size(), num(q, "MaxLocationsCount", 300))));
    }

    private static CFIXObject location(CPlace p, String pDescription, int nFlags, Object... extra) {
        return fill(obj("Name", p.m_pName, "CityName", p.m_pCity, "Description", pDescription, "Latitude", p.m_Lat, "Longitude", p.m_Lon,
                "NativeLocationFlags", nFlags, "ProviderID", 1, "GeographicSquareHighRes", String.format(Locale.US, "%.4f_%.4f", p.m_Lat, p.m_Lon)), extra);
    }

    private static boolean holds(String pHay, String[] words) {
        String h = pHay.toLowerCase(Locale.ROOT);
        return Arrays.stream(words).allMatch(h::contains);
    }

    // --- 1182 (RemoteData.getURLS): the settings the app keeps in local storage, as fields of a message of type 1183 ---
    private Cmessage_Base settings(String pHost) {
        Cmessage_Base r = msg(1183);
        for (Map.Entry<String, String> e : m_pNetwork.m_pConfig.entrySet())
            r.setField(e.getKey(), e.getValue().replace("{http}", "http://" + pHost).replace("{ws}", "ws://" + pHost.replaceAll(":\\d+$", "") + ":" + m_pHFServer.getPort()));
        for (Iterator<String> it = m_pNetwork.m_pSettings.keys(); it.hasNext(); ) {
            String k = it.next();
            r.setField(k, m_pNetwork.m_pSettings.opt(k).toString().replace("{http}", "http://" + pHost));
        }
        return r;
    }

    // --- GetStationNextBusHistory (1188 -> 1189): the asked day's trips at the stop, scheduled and (once passed) actual times ---
    private Cmessage_Base nextBusHistory(Cmessage_Base q, long now) {
        Double id = dbl(q, "RouteID");
        CRoute r = need(id != null && id > 0 ? m_pNetwork.route(id.longValue()) : m_pNetwork.route(str(q, "FileLevelGTFSID")), "a known RouteID or FileLevelGTFSID");
        Double nRS = dbl(q, "RouteStationID");
        int i = nRS != null && nRS.longValue() / 100 == r.m_RouteID ? (int) (nRS.longValue() % 100) - 1 : r.indexOf(str(q, "GTFSStopID"));
        if (i < 0 || i >= r.m_pStops.size())
            throw new IllegalArgumentException("stop " + str(q, "GTFSStopID") + " is not on route " + r.m_pID);
        LocalDate d = day(q, "StopTimesDate");
        List<CFIXObject> arrivals = new ArrayList<>();
        for (CTrip t : m_pNetwork.trips(r, d)) {
            long at = m_pNetwork.instant(d, t.minuteAt(i));
            arrivals.add(obj("AimedDepartureTime", new Timestamp(m_pNetwork.start(t)), "NextBusScheduledTime", new Timestamp(at),
                    "NextBusTime", at <= now ? new Timestamp(at) : null, "AvgArrivalTime", t.minuteAt(i) % 1440, "VehicleRef", t.vehicleRef()));
        }
        return msg(1189, "Arrivals", arrivals);
    }

    // --- GetRouteID (1276 -> 1277): the trip that the bus named by VehicleRef or QRCode (its ref or plate) serves now; RouteID 0 when none ---
    private Cmessage_Base routeID(Cmessage_Base q, long now) {
        List<String> texts = new ArrayList<>();
        for (String n : new String[] { "VehicleRef", "QRCode" })
            if (str(q, n) != null && !str(q, n).trim().isEmpty())
                texts.add(str(q, n).trim());
        CTrip t = texts.isEmpty() ? null : m_pNetwork.findTrip(null, now, x -> m_pNetwork.serving(x, now) && texts.stream().anyMatch(s -> names(x, s)));
        if (t == null)
            return msg(1277, "RouteID", 0L, "VehicleRef", str(q, "VehicleRef"));
        return msg(1277, "RouteID", t.m_pRoute.m_RouteID, "VehicleRef", t.vehicleRef(), "AimedDepartureTime", new Timestamp(m_pNetwork.start(t)));
    }

    /** Whether the text s names the bus of trip t: holds its vehicle ref or plate, or is the plate's digits. */
    private static boolean names(CTrip t, String s) {
        return s.contains(t.vehicleRef()) || s.contains(t.plate()) || s.replaceAll("\\D", "").equals(t.plate().replace("-", ""));
    }

    // --- GetPaymentURL (1206 -> 1207): this server's payment page for the ride ---
    private Cmessage_Base paymentURL(Cmessage_Base q, String pHost) {
        Double id = dbl(q, "RouteID");
        CRoute r = id != null && id > 0 ? m_pNetwork.route(id.longValue()) : null;
        for (CRoute a : r == null ? m_pNetwork.m_pRoutes : List.<CRoute>of())
            if (r == null && a.m_pName.equals(str(q, "RouteName")) && Integer.valueOf(a.m_CompanyID).equals(num(q, "CompanyID", null)))
                r = a;
        need(r, "a known RouteID, or CompanyID and RouteName");
        String pURL = need(m_pNetwork.m_pPaymentURL, "a paymentURL in the network data").replace("{http}", "http://" + pHost);
        StringBuilder sb = new StringBuilder(pURL).append("?companyID=").append(r.m_CompanyID).append("&routeID=").append(r.m_RouteID);
        for (String[] p : new String[][] { { "from", "FirstStationGTFSID" }, { "to", "LastStationGTFSID" }, { "fare", "RideFareApp" } })
            if (str(q, p[1]) != null)
                sb.append('&').append(p[0]).append('=').append(URLEncoder.encode(str(q, p[1]), StandardCharsets.UTF_8));
        return msg(1207, "AppLaunchURL", sb.toString(), "AppInstallURL", pURL + "?companyID=" + r.m_CompanyID);
    }

    /** The text of the web page at pURI: the payment page (paymentURL), the driver-mode page (driverMode.infoURL) or a page of the settings; null for others. */
    private String page(URI pURI) {
        Map<String, String> p = new HashMap<>();
        for (String kv : pURI.getRawQuery() == null ? new String[0] : pURI.getRawQuery().split("&"))
            p.put(kv.replaceAll("=.*", ""), URLDecoder.decode(kv.replaceAll("^[^=]*=?", ""), StandardCharsets.UTF_8));
        String pSettingsPage = settingsPage(pURI.getPath());
        if (pSettingsPage != null)
            return pSettingsPage;
        if (pURI.getPath().equals(path(m_pNetwork.m_pDriverMode.optString("infoURL", null))))
            return "Driver mode: turn-by-turn directions for drivers of " + m_pNetwork.m_pRoutes.stream().map(r -> r.m_pOperator).distinct().collect(Collectors.joining(", "))
                    + ". It is not sold here.";
        CRoute r = !pURI.getPath().equals(path(m_pNetwork.m_pPaymentURL)) || !p.getOrDefault("routeID", "").matches("\\d+") ? null : m_pNetwork.route(Long.parseLong(p.get("routeID")));
        CPlace from = m_pNetwork.stop(p.get("from")), to = m_pNetwork.stop(p.get("to"));
        return r == null ? null : "Pay for a ride on route " + r.m_pName + " of " + r.m_pOperator + (from != null ? " from " + from.m_pName : "")
                + (to != null ? " to " + to.m_pName : "") + (p.getOrDefault("fare", "").matches("[\\d.]+") ? ": " + p.get("fare") : "");
    }

    /**
     * The pages the settings point at: the ad-free offer (AdFreePageURL), the QR readers (QRCodeReaderURL and
     * QRCodeReaderInRouteInfoURL, whose "-Android.html" variant the app opens) and the lane regions under PTLsRegionsURL.
     */
    private String settingsPage(String pPath) {
        String pOperators = m_pNetwork.m_pRoutes.stream().map(r -> r.m_pOperator).distinct().collect(Collectors.joining(", "));
        if (pPath.equals(path(m_pNetwork.m_pSettings.optString("AdFreePageURL", null))))
            return "<html><body><h3>WhereBus without ads</h3><p>Bus alerts for the " + m_pNetwork.m_pRoutes.size() + " routes of " + pOperators
                    + ", and no ads. It is not sold here.</p></body></html>";
        for (String k : new String[] { "QRCodeReaderURL", "QRCodeReaderInRouteInfoURL" }) {
            String pPage = path(m_pNetwork.m_pSettings.optString(k, null));
            if (pPage != null && (pPath.equals(pPage) || pPath.equals(pPage.replace(".html", "-Android.html"))))
                return "<html><body><p>Each bus of " + pOperators + " carries a QR code with its plate.</p>"
                        + "<a href=\"efobus://QRScan/\">Scan the bus's QR code</a></body></html>";
        }
        String pLanes = path(m_pNetwork.m_pSettings.optString("PTLsRegionsURL", null));
        return pLanes != null && pPath.matches(Pattern.quote(pLanes) + "/2500_-?\\d+_-?\\d+\\.json") ? lanes(pPath.substring(pLanes.length() + 1, pPath.length() - 5)) : null;
    }

    /** The lanes with a point in the region ("2500_x_y", as the app's lane layer names regions): each lane's trail between its stops and its hours. */
    private String lanes(String pRegion) {
        try {
            JSONObject out = new JSONObject();
            for (int i = 0; i < m_pNetwork.m_pLanes.length(); i++) {
                JSONObject l = m_pNetwork.m_pLanes.getJSONObject(i);
                CRoute r = m_pNetwork.route(l.getString("route"));
                int a = r.indexOf(l.getString("from")), b = r.indexOf(l.getString("to"));
                JSONArray coords = new JSONArray();
                boolean bIn = false;
                for (int j = r.m_pStopTrailIndex[a]; j <= r.m_pStopTrailIndex[b]; j++) {
                    coords.put(new JSONArray().put(r.m_pTrail[j][0]).put(r.m_pTrail[j][1]));
                    bIn |= region(r.m_pTrail[j][0], r.m_pTrail[j][1]).equals(pRegion);
                }
                double dy = r.m_pTrail[r.m_pStopTrailIndex[b]][0] - r.m_pTrail[r.m_pStopTrailIndex[a]][0];
                double dx = r.m_pTrail[r.m_pStopTrailIndex[b]][1] - r.m_pTrail[r.m_pStopTrailIndex[a]][1];
                JSONObject lane = new JSONObject().put("PTLNAME", l.getString("name")).put("PTLTYPE", l.getString("type")).put("HOV", l.optString("hov", "0"))
                        .put("PTLDIR", Math.abs(dy) > Math.abs(dx) ? (dy > 0 ? "North" : "South") : (dx > 0 ? "East" : "West"))
                        .put("START", r.m_pStops.get(a).m_pName).put("FINISH", r.m_pStops.get(b).m_pName).put("coords", coords);
                JSONObject hours = l.optJSONObject("hours");
                for (Iterator<String> it = hours == null ? null : hours.keys(); it != null && it.hasNext(); ) {
                    String k = it.next();
                    lane.put(k, hours.getString(k));
                }
                if (bIn)
                    out.put(l.getString("id"), lane);
            }
            return out.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app's lane region of a point: bands of 5 km of latitude, and of longitude at the band's edge nearest the equator. */
    private static String region(double lat, double lon) {
        double c = 40030.173592041145;
        int y = lat == 0 ? 1 : (int) Math.signum(lat) * (int) Math.ceil(Math.abs(lat) * c / 360.0 / 5);
        double k = Math.cos(5.0 * (Math.abs(y) - 1) * 360.0 / c * Math.PI / 180.0) * 6371.0 * 2 * Math.PI;
        int x = lon == 0 ? 1 : (int) Math.signum(lon) * (int) Math.ceil(k * Math.abs(lon) / 360.0 / 5);
        return String.format(Locale.US, "2500_%d_%d", x, y);
    }

    private static String path(String pURL) { return pURL == null ? null : URI.create(pURL.replace("{http}", "http://host")).getPath(); }

    // --- GetWalkInstructions (1303 -> 1304): a straight walk for each asked pair of points, as OSRM-style directions ---
    private Cmessage_Base walkInstructions(Cmessage_Base q) {
        List<CFIXObject> plans = new ArrayList<>();
        for (CFIXObject p : group(q, "Plans")) {
            Double la = dbl(p, "LatitudeFrom"), lo = dbl(p, "LongitudeFrom"), lb = dbl(p, "LatitudeTo"), lob = dbl(p, "LongitudeTo");
            plans.add(obj("WalkInstructions", la == null || lo == null || lb == null || lob == null ? "" : walk(new double[] { la, lo }, new double[] { lb, lob })));
        }
        return msg(1304, "Plans", plans);
    }

    /** {"routes":[{distance, duration, legs:[{steps}]}]} of the straight walk from a to b ({lat, lon}): a depart step and an arrive step. */
    private static String walk(double[] a, double[] b) {
        double d = Math.round(CTransitNetwork.dist(a[0], a[1], b[0], b[1]) * 10) / 10.0, t = Math.round(d / WALK_METERS_PER_MINUTE * 600) / 10.0;
        double bearing = Math.round((Math.toDegrees(Math.atan2((b[1] - a[1]) * Math.cos(Math.toRadians(a[0])), b[0] - a[0])) + 360) % 360);
        try {
            JSONArray steps = new JSONArray().put(step("depart", a, b, d, t, 0, bearing)).put(step("arrive", b, b, 0, 0, bearing, 0));
            JSONObject leg = new JSONObject().put("distance", d).put("duration", t).put("steps", steps);
            return new JSONObject().put("code", "Ok").put("routes", new JSONArray().put(new JSONObject().put("distance", d).put("duration", t)
                    .put("legs", new JSONArray().put(leg)))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject step(String pType, double[] a, double[] b, double d, double t, double before, double after) throws JSONException {
        JSONArray coords = new JSONArray().put(new JSONArray().put(a[1]).put(a[0])).put(new JSONArray().put(b[1]).put(b[0]));
        return new JSONObject().put("distance", d).put("duration", t).put("name", "").put("mode", "walking")
                .put("geometry", new JSONObject().put("type", "LineString").put("coordinates", coords))
                .put("maneuver", new JSONObject().put("type", pType).put("location", new JSONArray().put(a[1]).put(a[0])).put("bearing_before", before).put("bearing_after", after));
    }

    // --- GetDriverTrips (1284 -> 1285): the route's trips of today that have left, with where and how far each bus went ---
    private Cmessage_Base driverTrips(Cmessage_Base q, long now) {
        CRoute r = need(m_pNetwork.route(str(q, "RouteGTFSID")), "a known RouteGTFSID");
        List<CFIXObject> trips = new ArrayList<>();
        for (CTrip t : m_pNetwork.trips(r, m_pNetwork.today())) {
            if (m_pNetwork.start(t) > now)
                continue;
            CVehicle v = m_pNetwork.place(t, now);
            trips.add(obj("TripID", t.tripID(), "RouteGTFSID", r.m_pID, "StartTime", new Timestamp(m_pNetwork.start(t)),
                    "EndTime", new Timestamp(Math.min(now, m_pNetwork.end(t))), "TripDistance", (int) (v != null ? v.m_Along : r.m_pTrailDist[r.m_pTrail.length - 1]),
                    "FirstBusLatitude", r.first().m_Lat, "FirstBusLongitude", r.first().m_Lon,
                    "LastBusLatitude", v != null ? v.m_Lat : r.last().m_Lat, "LastBusLongitude", v != null ? v.m_Lon : r.last().m_Lon));
        }
        return msg(1285, "Trips", trips);
    }

    // --- GetRouteNavigationParams (1273 -> 1274): this stand-in is the licence server too, and it refuses driver mode to everyone ---
    private Cmessage_Base navigationParams(Cmessage_Base q, String pHost) {
        Double id = dbl(q, "RouteID");
        String pInfo = m_pNetwork.m_pDriverMode.optString("infoURL", null);
        return msg(1274, "NavigationEnabled", false, "NavigationSubscriptionInfoURL",
                id == null || m_pNetwork.route(id.longValue()) == null || pInfo == null ? null : pInfo.replace("{http}", "http://" + pHost));
    }

    /** The trip of r whose bus is nearest to (lat, lon): one on the road, or the next to leave the first stop (that one without a place). */
    private CTrip nearestTrip(CRoute r, Double lat, Double lon, long now) {
        CTrip t = m_pNetwork.nextDeparture(r, now);
        double best = t == null || lat == null || lon == null ? Double.MAX_VALUE : dist(r.first(), lat, lon);
        for (CVehicle v : lat == null || lon == null ? List.<CVehicle>of() : m_pNetwork.vehicles(r, now))
            if (CTransitNetwork.dist(lat, lon, v.m_Lat, v.m_Lon) < best) {
                best = CTransitNetwork.dist(lat, lon, v.m_Lat, v.m_Lon);
                t = v.m_pTrip;
            }
        return t;
    }

    // --- UpdateVehicleLocation (1242 -> 1243): the trip the driver runs (by its ref, record ID or departure, else the nearest bus) ---
    private Cmessage_Base vehicleLocation(Cmessage_Base q, long now) {
        CRoute r = need(routeOf(str(q, "RouteGTFSID"), str(q, "FileLevelGTFSID")), "a known RouteGTFSID or FileLevelGTFSID");
        String pRef = str(q, "VehicleRef");
        Double rec = dbl(q, "DriverTripRecID");
        Long aimed = time(q, "AimedDepartureTime");
        CTrip t = pRef == null && rec == null && aimed == null ? null : m_pNetwork.findTrip(r, now, x -> pRef != null ? names(x, pRef)
                : rec != null ? x.tripID() == rec.longValue() : m_pNetwork.start(x) == aimed);
        t = need(t != null ? t : nearestTrip(r, dbl(q, "Latitude"), dbl(q, "Longitude"), now), "a trip of route " + r.m_pID + " in the coming week");
        return msg(1243, "LocationUpdateIntervalSeconds", flag(q, "FinalUpdate", false) ? 0 : m_pNetwork.m_pDriverMode.optInt("locationUpdateIntervalSeconds", 15),
                "VehicleRef", t.vehicleRef(), "AimedDepartureTime", new Timestamp(m_pNetwork.start(t)), "VehicleJourneyRef", t.journeyRef(), "VehicleTripDate", t.yyyymmdd());
    }

    // --- GetInterStopsBumps (1297 -> 1298): the trail between two consecutive stops and the bump levels drivers reported on it ---
    private Cmessage_Base interStopsBumps(Cmessage_Base q) {
        String a = need(str(q, "FirstStopGTFSID"), "FirstStopGTFSID"), b = need(str(q, "NextStopGTFSID"), "NextStopGTFSID");
        for (CRoute r : m_pNetwork.m_pRoutes) {
            int i = r.indexOf(a);
            if (i < 0 || i + 1 >= r.m_pStops.size() || !r.m_pStops.get(i + 1).m_pID.equals(b))
                continue;
            int j0 = r.m_pStopTrailIndex[i], j1 = r.m_pStopTrailIndex[i + 1];
            StringBuilder sb = new StringBuilder();
            synchronized (m_pBumps) {
                m_pBumps.getOrDefault(a + ">" + b, new TreeMap<>()).forEach((k, v) -> sb.append(k).append('|').append(v).append(';'));
            }
            return msg(1298, "FirstStopGTFSID", a, "NextStopGTFSID", b, "LatitudeFrom", r.m_pTrail[j0][0], "LongitudeFrom", r.m_pTrail[j0][1],
                    "LatitudeDiffs", CTransitNetwork.diffs(r, 0, j0, j1), "LongitudeDiffs", CTransitNetwork.diffs(r, 1, j0, j1), "BumpsLevels", sb.toString());
        }
        throw new IllegalArgumentException("no route runs from stop " + a + " straight to stop " + b);
    }

    /** UpdateInterStopsBumps: each sub-segment's levels ("index|level;...") replace those kept for its index range. */
    private void storeBumps(Cmessage_Base q) {
        synchronized (m_pBumps) {
            for (CFIXObject s : group(q, "SubSegments")) {
                TreeMap<Integer, Integer> levels = m_pBumps.computeIfAbsent(str(s, "FirstStopGTFSID") + ">" + str(s, "NextStopGTFSID"), k -> new TreeMap<>());
                int first = num(s, "FirstIndexOnTrail", 0), last = num(s, "LastIndexOnTrail", first);
                levels.subMap(first, true, last, true).clear();
                for (String e : str(s, "BumpsLevels") == null ? new String[0] : str(s, "BumpsLevels").split(";"))
                    if (e.matches("\\d+\\|\\d+") && Integer.parseInt(e.split("\\|")[1]) > 0)
                        levels.put(Integer.parseInt(e.split("\\|")[0]), Integer.parseInt(e.split("\\|")[1]));
            }
        }
    }

    // --- GetSpixeParams (1240 -> 1241): the bump-detection parameters of each region, from the network data ---
    private Cmessage_Base spixeParams() {
        List<CFIXObject> params = new ArrayList<>();
        for (int i = 0; i < m_pNetwork.m_pSpixeRegionParams.length(); i++) {
            JSONObject p = m_pNetwork.m_pSpixeRegionParams.optJSONObject(i);
            CFIXObject o = new CFIXObject();
            for (Iterator<String> it = p.keys(); it.hasNext(); ) {
                String k = it.next();
                o.setField(k, p.opt(k));
            }
            params.add(o);
        }
        return msg(1241, "RegionParams", params);
    }

    /** GetDirectionsSpeech's audio: a WAV (8 kHz, 8-bit mono) with a 120 ms tone per word, its pitch from the word. */
    private static byte[] speech(String pText) {
        String[] words = pText == null || pText.isBlank() ? new String[0] : pText.trim().split("\\s+");
        int nRate = 8000, nWord = 1280, n = words.length * nWord;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(nRate).putInt(nRate).putShort((short) 1).putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        for (String w : words)
            for (int i = 0; i < nWord; i++)
                b.put((byte) (i < 960 ? 128 + 60 * Math.sin(2 * Math.PI * (300 + Math.floorMod(w.hashCode(), 600)) * i / nRate) : 128));
        return b.array();
    }

    // --- 1223 (BLE device list) -> 1224: the beacons of the buses that run today's trips ---
    private Cmessage_Base bleDevices() {
        List<CFIXObject> devices = new ArrayList<>();
        for (CRoute r : m_pNetwork.m_pRoutes)
            for (CTrip t : m_pNetwork.trips(r, m_pNetwork.today()))
                devices.add(obj("BLEDeviceID", t.beacon()));
        return msg(1224, "Devices", devices);
    }

    // --- UpdateBusAlert (1290 -> 1291): adds, replaces (same AlertID) or deletes (week days 0) one of the device's alerts; answers them all ---
    private Cmessage_Base busAlert(Cmessage_Base q, String pUserAgent) {
        Matcher m = Pattern.compile("whereBusID=([^;\\s]+)").matcher(pUserAgent != null ? pUserAgent : "");
        String pDevice = m.find() ? m.group(1) : "";
        Double id = dbl(q, "AlertID");
        int nDays = num(q, "BusAlertWeekDays", 0);
        CFIXObject a = null;
        if (nDays != 0) {
            CRoute r = need(m_pNetwork.route(str(q, "RouteGTFSID")), "a known RouteGTFSID");
            int i = r.indexOf(str(q, "StationGTFSID"));
            if (i < 0)
                throw new IllegalArgumentException("stop " + str(q, "StationGTFSID") + " is not on route " + r.m_pID);
            a = obj("AlertID", id != null && id > 0 ? id.longValue() : m_pNextAlertID.getAndIncrement(), "RouteGTFSID", r.m_pID, "StationGTFSID", r.m_pStops.get(i).m_pID,
                    "GTFSSeq", num(q, "GTFSSeq", i + 1), "VehicleRef", str(q, "VehicleRef"), "ScheduledAlertTimeMins", need(num(q, "ScheduledAlertTimeMins", null), "ScheduledAlertTimeMins"),
                    "AlertTimeLowerThresholdMins", num(q, "AlertTimeLowerThresholdMins", 15), "AlertTimeHigherThresholdMins", num(q, "AlertTimeHigherThresholdMins", 15),
                    "BusAlertWeekDays", nDays, "ReminderMinutes", num(q, "ReminderMinutes", 0), "ReminderRepeatInterval", num(q, "ReminderRepeatInterval", 0));
        }
        synchronized (m_pAlerts) {
            List<CFIXObject> alerts = m_pAlerts.computeIfAbsent(pDevice, k -> new ArrayList<>());
            int k = 0;
            while (k < alerts.size() && (id == null || ((Number) alerts.get(k).getField("AlertID")).longValue() != id.longValue()))
                k++;
            if (k < alerts.size() && a == null)
                alerts.remove(k);
            else if (a != null && k < alerts.size())
                alerts.set(k, a);
            else if (a != null)
                alerts.add(a);
            return msg(1291, "NextBusAlerts", new ArrayList<>(alerts));
        }
    }

    // --- helpers ---
    private CRoute routeOf(String pRouteGTFSID, String pFileLevelGTFSID) {
        CRoute r = m_pNetwork.route(pRouteGTFSID);
        return r != null ? r : m_pNetwork.route(pFileLevelGTFSID);
    }

    private static int nearestStop(CRoute r, Double lat, Double lon) {
        int best = 0;
        for (int i = 1; lat != null && lon != null && i < r.m_pStops.size(); i++)
            if (dist(r.m_pStops.get(i), lat, lon) < dist(r.m_pStops.get(best), lat, lon))
                best = i;
        return best;
    }

    private static List<CPlace> nearest(List<CPlace> places, double lat, double lon, int nMax) {
        List<CPlace> list = new ArrayList<>();
        for (CPlace p : places)
            if (dist(p, lat, lon) <= nMax)
                list.add(p);
        list.sort(Comparator.comparingDouble(p -> dist(p, lat, lon)));
        return list;
    }

    private static double dist(CPlace p, double lat, double lon) { return CTransitNetwork.dist(p.m_Lat, p.m_Lon, lat, lon); }

    private static Set<String> ids(String pList) {
        Set<String> set = new LinkedHashSet<>();
        for (String s : pList == null ? new String[0] : pList.split(","))
            if (!s.trim().isEmpty())
                set.add(s.trim());
        return set;
    }

    private static Cmessage_Base msg(int nType, Object... kv) { return fill(CTrailcorderFIX.createMessage(nType), kv); }
    private static CFIXObject obj(Object... kv) { return fill(new CFIXObject(), kv); }

    /** Sets name/value pairs on o (a List value becomes a repeating group; null values are left out). */
    private static <T extends CFIXObject> T fill(T o, Object... kv) {
        for (int i = 0; i < kv.length; i += 2)
            o.setField((String) kv[i], kv[i + 1] instanceof List ? ((List<?>) kv[i + 1]).toArray(new CFIXObject[0]) : kv[i + 1]);
        return o;
    }

    private static <T> T need(T v, String pWhat) {
        if (v == null)
            throw new IllegalArgumentException("the request lacks " + pWhat);
        return v;
    }

    private static Object field(CFIXObject o, String n) {
        Object v = o.getField(n);
        return v == null || v.toString().isEmpty() ? null : v;
    }
    private static String str(CFIXObject o, String n) { Object v = field(o, n); return v == null ? null : v.toString(); }
    private static Double dbl(CFIXObject o, String n) {
        Object v = field(o, n);
        return v == null ? null : v instanceof Number ? ((Number) v).doubleValue() : Double.valueOf(v.toString().trim());
    }
    private static Integer num(CFIXObject o, String n, Integer nDefault) { Double d = dbl(o, n); return d == null ? nDefault : Integer.valueOf(d.intValue()); }
    private static boolean flag(CFIXObject o, String n, boolean bDefault) {
        Object v = field(o, n);
        return v == null ? bDefault : v instanceof Boolean ? (Boolean) v : v.toString().matches("Y|true|1");
    }
    private static Long time(CFIXObject o, String n) {
        Object v = field(o, n);
        return v == null ? null : v instanceof Timestamp ? ((Timestamp) v).getTime() : CUTCTimeStamp.parse(v.toString());
    }
    /** The day of a yyyymmdd field, today when it is absent. */
    private LocalDate day(CFIXObject o, String n) {
        Integer d = num(o, n, null);
        return d == null ? m_pNetwork.today() : LocalDate.of(d / 10000, d / 100 % 100, d % 100);
    }
    private static CFIXObject[] group(CFIXObject o, String n) { Object v = o.getField(n); return v instanceof CFIXObject[] ? (CFIXObject[]) v : new CFIXObject[0]; }
}
