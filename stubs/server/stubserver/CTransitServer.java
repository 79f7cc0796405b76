// Stand-in for the app's server, which can't be had here: a small HTTP server on 127.0.0.1 whose
// context "/" (the app posts to ".../MultiX") reads each POSTed request text with the project's own
// CTrailcorderFIX classes and answers with the text of one response message, computed from the
// invented network in transit-network.json, the request and the clock (no canned answers).
// Unknown messages and bad input get an ErrorNotification (1015) saying why.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_Base;
import il.co.ralvirex.fix.CFIXObject;
import il.co.ralvirex.fix.CUTCTimeStamp;
import il.co.ralvirex.fix.Timestamp;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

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
    private final AtomicLong m_pNextPlanID = new AtomicLong(1);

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
    }

    private void handle(HttpExchange ex) throws IOException {
        String pHost = ex.getRequestHeaders().getFirst("Host");
        byte[] out = respond(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                pHost != null ? pHost : "127.0.0.1:" + getPort()).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The text of the answer to the request text pText; pHost ("host:port") is this server as the client reached it. */
    private String respond(String pText, String pHost) {
        long now = m_pNetwork.now();
        Cmessage_Base a;
        try {
            Cmessage_Base q = CTrailcorderFIX.messageFromString(pText == null ? null : pText.trim());
            if (q == null || q.header().getMsgType() == null)
                throw new IllegalArgumentException("the request is not a message in the protocol's text form");
            a = answer(q, now, pHost);
        } catch (RuntimeException e) {
            a = msg(1015, "ErrorDescription", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        a.header().setSendingTime(new Timestamp(now));
        return a.toString();
    }

    private Cmessage_Base answer(Cmessage_Base q, long now, String pHost) {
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
                "StationID", bStop ? p.m_StationID : null);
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
                "NearByPickUpAllowed", i < r.m_pStops.size() - 1, "NearByDropOffAllowed", i > 0, "NearByWrongLocation", false,
                "NearByStopTimes", m_pNetwork.stopTimes(r, i, today.plusDays(nOffset)), "StopTimesDayOffset", nOffset));
    }

    // --- GetRouteForBrowser (1050 -> 1051): the route, its stops, trail, today's times and other directions ---
    private Cmessage_Base routeForBrowser(Cmessage_Base q) {
        Double id = dbl(q, "RouteID");
        CRoute r = id != null && id > 0 ? m_pNetwork.route(id.longValue()) : m_pNetwork.route(str(q, "RouteGTFSID"));
        if (r == null)
            throw new IllegalArgumentException("no route with RouteID " + id + " / RouteGTFSID " + str(q, "RouteGTFSID"));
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
                "Stations", stations, "AltRoutes", flag(q, "WithRouteAlts", true) ? alts : null);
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
        Integer date = num(q, "StopTimesStartDate", null);
        LocalDate d0 = date == null ? m_pNetwork.today() : LocalDate.of(date / 10000, date / 100 % 100, date % 100);
        List<CFIXObject> groups = new ArrayList<>();
        String pPrev = null;
        for (int k = 0; k < 7; k++) {
            String pTimes = m_pNetwork.stopTimes(r, i, d0.plusDays(k));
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
        List<CLeg[]> chains = new ArrayList<>();
        for (CRoute r : m_pNetwork.m_pRoutes) {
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
        for (CRoute r1 : chains.isEmpty() ? m_pNetwork.m_pRoutes : List.<CRoute>of())
            for (CRoute r2 : m_pNetwork.m_pRoutes) {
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
            legs.add(obj("RouteID", r.m_RouteID, "GTFSID", r.m_pID, "FileLevelGTFSID", r.m_pID, "RouteName", r.m_pName, "RouteType", 3,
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
        String[] words = pText.toLowerCase(Locale.ROOT).trim().split("\\s+");
        boolean bTrainsOnly = flag(q, "TrainStationsOnly", false), bStationsOnly = flag(q, "StationsOnly", false);
        List<CFIXObject> found = new ArrayList<>();
        for (CPlace s : bTrainsOnly ? List.<CPlace>of() : m_pNetwork.m_pStops)
            if (holds(s.m_pName + " " + s.m_pCity + " " + s.m_pID, words))
                found.add(location(s, "Stop " + s.m_pID, 4, "GTFSID", s.m_pID, "StationID", s.m_StationID));
        List<CPlace> others = new ArrayList<>(m_pNetwork.m_pPlaces);
        others.addAll(m_pNetwork.m_pCities);
        for (CPlace p : bTrainsOnly || bStationsOnly ? List.<CPlace>of() : others)
            if (holds(p.m_pName + " " + p.m_pCity, words))
                found.add(location(p, p.m_pName.equals(p.m_pCity) ? "City" : p.m_pCity, 0));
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
            r.setField(e.getKey(), e.getValue().replace("{http}", "http://" + pHost).replace("{ws}", "ws://" + pHost));
        return r;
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
    private static CFIXObject[] group(CFIXObject o, String n) { Object v = o.getField(n); return v instanceof CFIXObject[] ? (CFIXObject[]) v : new CFIXObject[0]; }
}
