// Stand-in for the app's server, which can't be had here: the transit network it serves (stops,
// routes with their trails, weekly timetable) read from transit-network.json, and the timetable
// and trail arithmetic every answer is computed with.
package stubserver;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CTransitNetwork {
    public static class CPlace {
        public String m_pID, m_pName, m_pCity;
        public long m_StationID, m_RecordID;
        public double m_Lat, m_Lon;
        public boolean m_WrongLocation;
    }

    public static class CRoute {
        public String m_pID, m_pLine, m_pName, m_pDirection, m_pOperator;
        public int m_CompanyID, m_RouteType;
        public long m_RouteID;
        public final List<CPlace> m_pStops = new ArrayList<>();
        public int[] m_pMinutes, m_pStopTrailIndex;
        public double[][] m_pTrail;
        public double[] m_pTrailDist;
        public JSONArray m_pService;

        public CPlace first() { return m_pStops.get(0); }
        public CPlace last() { return m_pStops.get(m_pStops.size() - 1); }
        public long routeStationID(int i) { return m_RouteID * 100 + i + 1; }
        public double along(int i) { return m_pTrailDist[m_pStopTrailIndex[i]]; }
        public int indexOf(String pStopID) {
            for (int i = 0; i < m_pStops.size(); i++)
                if (m_pStops.get(i).m_pID.equals(pStopID)) return i;
            return -1;
        }
    }

    /** One run of a route: departure from the first stop, in minutes after the service day's midnight. */
    public static class CTrip {
        public final CRoute m_pRoute;
        public final LocalDate m_pDate;
        public final int m_Departure, m_Index;

        CTrip(CRoute r, LocalDate d, int dep, int index) { m_pRoute = r; m_pDate = d; m_Departure = dep; m_Index = index; }
        public String hhmm() { return CTransitNetwork.hhmm(m_Departure).replace(":", ""); }
        public String vehicleRef() { return m_pRoute.m_CompanyID + "-" + m_pRoute.m_RouteID + "-" + hhmm(); }
        public String journeyRef() { return m_pRoute.m_pID + "_" + yyyymmdd() + "_" + hhmm(); }
        public String yyyymmdd() { return m_pDate.toString().replace("-", ""); }
        /** The licence plate of the bus that runs this trip: RRR-CC-NNN (route ID, operator, trip number of the day). */
        public String plate() { return String.format(Locale.US, "%03d-%02d-%03d", m_pRoute.m_RouteID % 1000, m_pRoute.m_CompanyID % 100, m_Index + 1); }
        /** The BLE beacon of that bus: C0:DE and the plate's eight digits in pairs. */
        public String beacon() { return ("C0DE" + plate().replace("-", "")).replaceAll("(..)(?!$)", "$1:"); }
        public long tripID() { return Long.parseLong(m_pRoute.m_RouteID + yyyymmdd() + String.format(Locale.US, "%03d", m_Index)); }
        public int minuteAt(int i) { return m_Departure + m_pRoute.m_pMinutes[i]; }
        public int endMinute() { return minuteAt(m_pRoute.m_pStops.size() - 1); }
    }

    /** A trip on the road at a given time: how far it is along the trail, where, and the trail point it last passed. */
    public static class CVehicle {
        public CTrip m_pTrip;
        public double m_Along, m_Lat, m_Lon;
        public int m_TrailIndex;
    }

    public final String m_pRegionCode;
    public final List<CPlace> m_pStops = new ArrayList<>(), m_pPlaces = new ArrayList<>(), m_pCities = new ArrayList<>();
    public final List<CRoute> m_pRoutes = new ArrayList<>();
    public final Map<String, String> m_pConfig = new LinkedHashMap<>();
    public final String m_pPaymentURL;
    public final JSONObject m_pDriverMode;
    public final JSONArray m_pSpixeRegionParams, m_pLanes;
    /** The settings of the 1182 answer: string values, or JSON objects sent as their text. */
    public final JSONObject m_pSettings;
    private final Map<String, CPlace> m_pStopsByID = new LinkedHashMap<>();
    private Clock m_pClock = Clock.systemDefaultZone();

    public CTransitNetwork(JSONObject pData) throws JSONException {
        m_pRegionCode = pData.optString("regionCode", null);
        m_pPaymentURL = pData.optString("paymentURL", null);
        m_pDriverMode = pData.optJSONObject("driverMode") != null ? pData.optJSONObject("driverMode") : new JSONObject();
        m_pSpixeRegionParams = pData.optJSONArray("spixeRegionParams") != null ? pData.optJSONArray("spixeRegionParams") : new JSONArray();
        m_pLanes = pData.optJSONArray("lanes") != null ? pData.optJSONArray("lanes") : new JSONArray();
        m_pSettings = pData.optJSONObject("settings") != null ? pData.optJSONObject("settings") : new JSONObject();
        readPlaces(pData.getJSONArray("stops"), m_pStops);
        readPlaces(pData.optJSONArray("places"), m_pPlaces);
        readPlaces(pData.optJSONArray("cities"), m_pCities);
        for (CPlace s : m_pStops)
            m_pStopsByID.put(s.m_pID, s);
        JSONArray pRoutes = pData.getJSONArray("routes");
        for (int i = 0; i < pRoutes.length(); i++)
            m_pRoutes.add(readRoute(pRoutes.getJSONObject(i)));
        JSONObject pConfig = pData.optJSONObject("config");
        for (Iterator<String> it = pConfig == null ? null : pConfig.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            m_pConfig.put(k, pConfig.getString(k));
        }
    }

    private static void readPlaces(JSONArray a, List<CPlace> out) throws JSONException {
        for (int i = 0; a != null && i < a.length(); i++) {
            JSONObject o = a.getJSONObject(i);
            CPlace p = new CPlace();
            p.m_pID = o.optString("id", null);
            p.m_pName = o.getString("name");
            p.m_pCity = o.optString("city", p.m_pName);
            p.m_StationID = o.optLong("stationID");
            p.m_RecordID = o.optLong("recordID");
            p.m_WrongLocation = o.optBoolean("wrongLocation");
            p.m_Lat = o.getDouble("lat");
            p.m_Lon = o.getDouble("lon");
            out.add(p);
        }
    }

    private CRoute readRoute(JSONObject o) throws JSONException {
        CRoute r = new CRoute();
        r.m_pID = o.getString("id");
        r.m_RouteID = o.getLong("routeID");
        r.m_pLine = o.getString("line");
        r.m_pName = o.getString("name");
        r.m_pDirection = o.getString("direction");
        r.m_pOperator = o.getString("operator");
        r.m_CompanyID = o.getInt("companyID");
        r.m_RouteType = o.optInt("routeType", 3);
        r.m_pService = o.getJSONArray("service");
        JSONArray pPath = o.getJSONArray("path"), pMinutes = o.getJSONArray("minutes");
        List<double[]> trail = new ArrayList<>();
        List<Integer> stopIndex = new ArrayList<>();
        for (int i = 0; i < pPath.length(); i++) {
            Object e = pPath.get(i);
            if (e instanceof JSONArray) {
                trail.add(new double[] { ((JSONArray) e).getDouble(0), ((JSONArray) e).getDouble(1) });
                continue;
            }
            CPlace s = m_pStopsByID.get(e.toString());
            if (s == null)
                throw new JSONException("route " + r.m_pID + ": unknown stop " + e);
            r.m_pStops.add(s);
            stopIndex.add(trail.size());
            trail.add(new double[] { s.m_Lat, s.m_Lon });
        }
        if (pMinutes.length() != r.m_pStops.size())
            throw new JSONException("route " + r.m_pID + ": minutes and stops differ in number");
        r.m_pMinutes = new int[pMinutes.length()];
        for (int i = 0; i < r.m_pMinutes.length; i++)
            r.m_pMinutes[i] = pMinutes.getInt(i);
        r.m_pStopTrailIndex = stopIndex.stream().mapToInt(Integer::intValue).toArray();
        r.m_pTrail = trail.toArray(new double[0][]);
        r.m_pTrailDist = new double[r.m_pTrail.length];
        for (int i = 1; i < r.m_pTrail.length; i++)
            r.m_pTrailDist[i] = r.m_pTrailDist[i - 1] + dist(r.m_pTrail[i - 1][0], r.m_pTrail[i - 1][1], r.m_pTrail[i][0], r.m_pTrail[i][1]);
        return r;
    }

    public void setClock(Clock pClock) { m_pClock = pClock; }
    public long now() { return m_pClock.millis(); }
    public ZoneId zone() { return m_pClock.getZone(); }
    public LocalDate today() { return LocalDate.now(m_pClock); }
    public LocalDate dateOf(long t) { return Instant.ofEpochMilli(t).atZone(zone()).toLocalDate(); }
    /** The instant of a minute of a service day (minutes past 1440 fall on the next day). */
    public long instant(LocalDate d, int minute) { return d.atStartOfDay(zone()).toInstant().toEpochMilli() + minute * 60000L; }
    /** Minutes from d's midnight to t. */
    public int minuteOf(LocalDate d, long t) { return (int) Math.floorDiv(t - instant(d, 0), 60000L); }

    public CPlace stop(String pID) { return pID == null ? null : m_pStopsByID.get(pID); }
    public CRoute route(String pGTFSID) {
        for (CRoute r : m_pRoutes)
            if (r.m_pID.equals(pGTFSID)) return r;
        return null;
    }
    public CRoute route(long nRouteID) {
        for (CRoute r : m_pRoutes)
            if (r.m_RouteID == nRouteID) return r;
        return null;
    }

    /** Whether service period s runs on d (its "days" count 0 = Sunday .. 6 = Saturday). */
    private static boolean runsOn(JSONObject s, LocalDate d) {
        int wd = d.getDayOfWeek() == DayOfWeek.SUNDAY ? 0 : d.getDayOfWeek().getValue();
        JSONArray days = s.optJSONArray("days");
        for (int i = 0; days != null && i < days.length(); i++)
            if (days.optInt(i) == wd) return true;
        return false;
    }

    /** Departures of r from its first stop on service day d, in minutes, in order. */
    public List<Integer> departures(CRoute r, LocalDate d) {
        TreeSet<Integer> deps = new TreeSet<>();
        for (int i = 0; i < r.m_pService.length(); i++) {
            JSONObject s = r.m_pService.optJSONObject(i);
            if (!runsOn(s, d))
                continue;
            for (int m = minutes(s.optString("first")), last = minutes(s.optString("last")); m <= last; m += s.optInt("headway", 60))
                deps.add(m);
        }
        return new ArrayList<>(deps);
    }

    public List<CTrip> trips(CRoute r, LocalDate d) {
        List<CTrip> trips = new ArrayList<>();
        for (int dep : departures(r, d))
            trips.add(new CTrip(r, d, dep, trips.size()));
        return trips;
    }

    /** The headway of the service period of d that covers minute, or null. */
    public Integer headway(CRoute r, LocalDate d, int minute) {
        for (int i = 0; i < r.m_pService.length(); i++) {
            JSONObject s = r.m_pService.optJSONObject(i);
            if (runsOn(s, d) && minute >= minutes(s.optString("first")) && minute <= minutes(s.optString("last")))
                return s.optInt("headway");
        }
        return null;
    }

    /** "HH:MM,HH:MM,..." of every trip of d at stop i of r (hours past 23 for trips after midnight). */
    public String stopTimes(CRoute r, int i, LocalDate d) {
        StringBuilder sb = new StringBuilder();
        for (int dep : departures(r, d))
            sb.append(sb.length() > 0 ? "," : "").append(hhmm(dep + r.m_pMinutes[i]));
        return sb.toString();
    }

    public long start(CTrip t) { return instant(t.m_pDate, t.m_Departure); }
    public long end(CTrip t) { return instant(t.m_pDate, t.endMinute()); }
    /** Whether the bus of trip t serves it at time now: from 30 minutes before its departure to its arrival at the last stop. */
    public boolean serving(CTrip t, long now) { return now >= start(t) - 30 * 60000L && now <= end(t); }

    /** The trip of r (of any route when r is null) from yesterday to tomorrow that p accepts and that is nearest to now; null when none. */
    public CTrip findTrip(CRoute r, long now, Predicate<CTrip> p) {
        CTrip best = null;
        long bestGap = Long.MAX_VALUE;
        LocalDate d = dateOf(now);
        for (CRoute rr : r != null ? List.of(r) : m_pRoutes)
            for (LocalDate day = d.minusDays(1); !day.isAfter(d.plusDays(1)); day = day.plusDays(1))
                for (CTrip t : trips(rr, day)) {
                    long gap = serving(t, now) ? 0 : Math.min(Math.abs(now - start(t)), Math.abs(now - end(t)));
                    if (p.test(t) && gap < bestGap) {
                        best = t;
                        bestGap = gap;
                    }
                }
        return best;
    }

    /** The first trip of r that leaves its first stop at t or later (within a week), or null. */
    public CTrip nextDeparture(CRoute r, long t) {
        CTrip next = null;
        for (int k = -1; k <= 7 && (next == null || k <= 0); k++)
            for (CTrip trip : trips(r, dateOf(t).plusDays(k)))
                if (start(trip) >= t && (next == null || start(trip) < start(next)))
                    next = trip;
        return next;
    }

    /** The trip where it is at time t, or null when it is not on the road then. */
    public CVehicle place(CTrip trip, long t) {
        CRoute r = trip.m_pRoute;
        double e = (t - instant(trip.m_pDate, trip.m_Departure)) / 60000.0;
        int n = r.m_pStops.size();
        if (e < 0 || e >= r.m_pMinutes[n - 1])
            return null;
        int k = 0;
        while (k < n - 2 && e >= r.m_pMinutes[k + 1])
            k++;
        double f = (e - r.m_pMinutes[k]) / Math.max(1, r.m_pMinutes[k + 1] - r.m_pMinutes[k]);
        CVehicle v = new CVehicle();
        v.m_pTrip = trip;
        v.m_Along = r.along(k) + f * (r.along(k + 1) - r.along(k));
        int j = r.m_pStopTrailIndex[k];
        while (j < r.m_pTrail.length - 2 && r.m_pTrailDist[j + 1] <= v.m_Along)
            j++;
        double g = (v.m_Along - r.m_pTrailDist[j]) / Math.max(1e-9, r.m_pTrailDist[j + 1] - r.m_pTrailDist[j]);
        v.m_TrailIndex = j;
        v.m_Lat = r.m_pTrail[j][0] + g * (r.m_pTrail[j + 1][0] - r.m_pTrail[j][0]);
        v.m_Lon = r.m_pTrail[j][1] + g * (r.m_pTrail[j + 1][1] - r.m_pTrail[j][1]);
        return v;
    }

    /** The trips of r on the road at t (of yesterday's and today's service), farthest along first. */
    public List<CVehicle> vehicles(CRoute r, long t) {
        List<CVehicle> list = new ArrayList<>();
        LocalDate d = dateOf(t);
        for (LocalDate day : new LocalDate[] { d.minusDays(1), d })
            for (CTrip trip : trips(r, day)) {
                CVehicle v = place(trip, t);
                if (v != null)
                    list.add(v);
            }
        list.sort((a, b) -> Double.compare(b.m_Along, a.m_Along));
        return list;
    }

    /** The trail as "0;d1;d2;..." deltas of latitude (coord 0) or longitude (coord 1) in 1e-8 degrees. */
    public static String diffs(CRoute r, int coord) { return diffs(r, coord, 0, r.m_pTrail.length - 1); }

    /** The same for trail points from to to. */
    public static String diffs(CRoute r, int coord, int from, int to) {
        StringBuilder sb = new StringBuilder("0");
        for (int i = from + 1; i <= to; i++)
            sb.append(';').append(Math.round(r.m_pTrail[i][coord] * 1e8) - Math.round(r.m_pTrail[i - 1][coord] * 1e8));
        return sb.toString();
    }

    /** Metres between two points (flat-earth, good at city scale). */
    public static double dist(double lat1, double lon1, double lat2, double lon2) {
        double dy = (lat2 - lat1) * 110574, dx = (lon2 - lon1) * 111320 * Math.cos(Math.toRadians((lat1 + lat2) / 2));
        return Math.sqrt(dx * dx + dy * dy);
    }

    /** Metres from a point to the nearest point of r's trail. */
    public static double distToTrail(CRoute r, double lat, double lon) {
        double best = Double.MAX_VALUE, ky = 110574, kx = 111320 * Math.cos(Math.toRadians(lat));
        for (int i = 1; i < r.m_pTrail.length; i++) {
            double ax = (r.m_pTrail[i - 1][1] - lon) * kx, ay = (r.m_pTrail[i - 1][0] - lat) * ky;
            double bx = (r.m_pTrail[i][1] - lon) * kx - ax, by = (r.m_pTrail[i][0] - lat) * ky - ay;
            double f = Math.max(0, Math.min(1, -(ax * bx + ay * by) / Math.max(1e-9, bx * bx + by * by)));
            best = Math.min(best, Math.hypot(ax + f * bx, ay + f * by));
        }
        return best;
    }

    public static int minutes(String hhmm) { return Integer.parseInt(hhmm.substring(0, 2)) * 60 + Integer.parseInt(hhmm.substring(3, 5)); }
    public static String hhmm(int minutes) { return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60); }
}
