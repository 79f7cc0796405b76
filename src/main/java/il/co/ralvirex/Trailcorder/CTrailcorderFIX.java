/*
 * Turns numeric message types and message text into typed Trailcorder message objects, and gives
 * each message, group and component typed accessors over CFIXObject field storage. msgClasses
 * builds, once and under a lock, a registry from MsgType to class by reflecting over the message
 * classes nested here and constructing each one to read the code its constructor sets.
 * createMessage looks classes up in that registry, and messageFromString calls it after parsing
 * plain text, or hands framed text to CFIXTransportHandler instead. Each accessor only pairs a
 * field-name string with a Java type, so renaming a string changes which stored field it reaches.
 */
package il.co.ralvirex.Trailcorder;

import il.co.ralvirex.fix.CFIXBinary;
import il.co.ralvirex.fix.CFIXObject;
import il.co.ralvirex.fix.CFIXTransportHandler;
import il.co.ralvirex.fix.CMultiXBuffer;
import il.co.ralvirex.fix.Timestamp;

import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * The Trailcorder FIX protocol: every message (Cmessage_*), its repeating groups (Cgroup_*) and the
 * components (C_class_*). All of them store their fields in CFIXObject and share its text form; a
 * message's text starts with its header fields MsgType and SendingTime.
 *
 * Each request's MsgType is its response's MsgType minus one.
 */
public class CTrailcorderFIX {
    /**
     * Registry from MsgType to message class. It stays null until the first msgClasses call builds
     * it, and it is written and read only inside that synchronized method, so every caller sees
     * either nothing or the finished map.
     */
    private static Map<Integer, Class<? extends Cmessage_Base>> s_pMsgClasses;

    /** A new message of the class registered for msgType; a plain Cmessage_Base carrying msgType when none is. */
    public static Cmessage_Base createMessage(int msgType) {
        // The first call anywhere builds the registry, which constructs one instance of every
        // message class. A reflective failure during that build also surfaces here as
        // IllegalStateException.
        Class<? extends Cmessage_Base> c = msgClasses().get(msgType);
        try {
            // c is null for any code that has no class here, for example 1100, which falls through
            // to the generic message below.
            if (c != null)
                return c.getConstructor().newInstance();
        }
        catch (ReflectiveOperationException ex) {
            // Reflective failures, including an exception thrown inside the constructor, are
            // rethrown unchecked with the original as the cause, so callers need no checked
            // handling.
            throw new IllegalStateException(ex);
        }
        // An unknown code still yields a usable message. It carries msgType in its header and gets
        // a new SendingTime, but it has only the accessors of Cmessage_Base, so its body fields
        // are reachable only through getField and setField.
        return new Cmessage_Base(msgType);
    }

    /**
     * Reads a message from its text form (Cmessage_Base.toString), or from one framed message
     * (Cmessage_Base.Export); null when the text is neither or has no MsgType.
     */
    public static Cmessage_Base messageFromString(String text) {
        // A null text is answered with null before either branch, so neither the framed reader nor
        // the parser ever sees it.
        if (text == null)
            return null;
        // Text that opens with the transport's begin string is taken as one framed message, as
        // Export writes it. Anything else goes to the plain field parser below.
        if (text.startsWith(CFIXTransportHandler.BEGIN_STRING)) {
            // A new reader per call keeps no buffered bytes between calls, so a frame split across
            // two strings cannot be joined here. The two false flags are passed as they stand.
            CFIXTransportHandler reader = new CFIXTransportHandler(false, false);
            // The reader takes bytes, so the text is encoded as UTF-8 first; any character outside
            // ASCII becomes several bytes.
            reader.AppendInBuf(text.getBytes(StandardCharsets.UTF_8));
            // A one-element array used as an out parameter. GetMessage stores the decoded message
            // in slot 0 and reports the outcome through its return code.
            Cmessage_Base[] msg = new Cmessage_Base[1];
            // Only NewMessageReceived yields the message; any other completion code returns null.
            // GetMessage is called once and the reader is then dropped, so at most one message
            // comes back even when the text holds more frames.
            return reader.GetMessage(msg) == CFIXTransportHandler.TCompletionCodes.NewMessageReceived ? msg[0] : null;
        }
        // The RuntimeException catch covers a parse failure, a MsgType that Integer.parseInt
        // rejects, and the IllegalStateException that createMessage throws on a reflective
        // failure. Each of these returns null instead of propagating.
        try {
            CFIXObject fields = CFIXObject.parse(text);
            // The value is read from the parsed CFIXObject itself, not from a message, so the
            // header routing of Cmessage_Base.getField plays no part at this step.
            Object msgType = fields.getField("MsgType");
            if (msgType == null)
                return null;
            // Calling toString lets the field arrive either as a number or as text. Example:
            // "1128" parses to 1128 and gives a Cmessage_FreeTextLocationSearchResponse. "1100"
            // gives a generic Cmessage_Base carrying 1100. "x" throws NumberFormatException and
            // ends in null.
            Cmessage_Base msg = createMessage(Integer.parseInt(msgType.toString()));
            // The constructor stamped a new Timestamp. Clearing it before the text's fields are
            // adopted keeps that construction stamp from being mistaken for the text's own
            // SendingTime.
            msg.header().setSendingTime(null);
            msg.adopt(fields);
            return msg;
        }
        catch (RuntimeException ex) {
            return null;
        }
    }

    /**
     * Synchronized on the class, so two threads calling createMessage at once still build the map
     * only once. Later calls only pay for taking the lock.
     */
    private static synchronized Map<Integer, Class<? extends Cmessage_Base>> msgClasses() {
        // The map is built lazily, on the first lookup. If the build throws, the field stays null
        // and the next call tries again from the start.
        if (s_pMsgClasses == null) {
            Map<Integer, Class<? extends Cmessage_Base>> map = new HashMap<>();
            // getDeclaredClasses returns only classes declared directly in CTrailcorderFIX, so
            // group classes nested inside messages are never visited. Its order is unspecified.
            for (Class<?> c : CTrailcorderFIX.class.getDeclaredClasses()) {
                // Skips the generic base, whose no-argument constructor leaves MsgType null, and
                // every class that is not a message, such as CFIXHeader and the C_class_
                // components.
                if (c == Cmessage_Base.class || !Cmessage_Base.class.isAssignableFrom(c))
                    continue;
                // This cast is safe after the isAssignableFrom check, and it gives the typed Class
                // needed as a map value.
                Class<? extends Cmessage_Base> mc = c.asSubclass(Cmessage_Base.class);
                try {
                    // Each message class needs a public no-argument constructor that sets its
                    // code; the instance exists only to read that code. If two classes had the
                    // same code, whichever was visited last would win, and that order is
                    // unspecified, so codes must stay distinct.
                    map.put(mc.getConstructor().newInstance().header().getMsgType(), mc);
                }
                catch (ReflectiveOperationException ex) {
                    throw new IllegalStateException(ex);
                }
            }
            // The map is published only once it is fully filled, so no caller can see it
            // half-built.
            s_pMsgClasses = map;
        }
        return s_pMsgClasses;
    }

    /**
     * Holds only the two header fields, kept apart from the body so that Cmessage_Base.toString
     * can write them first. msgClasses reads getMsgType from it to key each class.
     */
    public static class CFIXHeader extends CFIXObject {
        /**
         * MsgType is read as Integer, so a header that was never given a code, as with the public
         * no-argument Cmessage_Base constructor, yields null rather than a number.
         */
        public Integer getMsgType() { return get("MsgType", Integer.class); }
        public void setMsgType(Integer v) { set("MsgType", v); }
        public Timestamp getSendingTime() { return get("SendingTime", Timestamp.class); }
        public void setSendingTime(Timestamp v) { set("SendingTime", v); }
    }

    /**
     * A message: the header (MsgType, SendingTime) and the body fields. getField and setField reach
     * the header fields by their names too.
     */
    public static class Cmessage_Base extends CFIXObject {
        /**
         * One header per message, created with it and never replaced. header() hands out this same
         * object.
         */
        private final CFIXHeader m_pHeader = new CFIXHeader();

        /**
         * Leaves MsgType null and is the constructor reflection finds on the base class.
         * msgClasses skips Cmessage_Base, so this null never becomes a registry key.
         */
        public Cmessage_Base() { this(null); }

        /**
         * Every subclass passes its fixed code here. SendingTime gets a new Timestamp on each
         * construction, which messageFromString clears before filling the message from text.
         */
        protected Cmessage_Base(Integer msgType) {
            m_pHeader.setMsgType(msgType);
            m_pHeader.setSendingTime(new Timestamp());
        }

        /**
         * Returns the live header, not a copy, so setting fields through it changes what toString
         * writes and what getField returns.
         */
        public CFIXHeader header() { return m_pHeader; }

        /**
         * isHeaderField is checked before the body, so a body field named MsgType or SendingTime
         * can never be reached through this method.
         */
        @Override
        public Object getField(String name) { return isHeaderField(name) ? m_pHeader.getField(name) : super.getField(name); }

        @Override
        public void setField(String name, Object value) {
            // Writes to MsgType or SendingTime go to the header only, which keeps those two names
            // out of the body storage.
            if (isHeaderField(name))
                m_pHeader.setField(name, value);
            else
                super.setField(name, value);
        }

        /**
         * An exact, case-sensitive match on the two header names. A null name throws
         * NullPointerException here before any storage is consulted.
         */
        private static boolean isHeaderField(String name) { return name.equals("MsgType") || name.equals("SendingTime"); }

        /**
         * Header text first, then body text, with no separator added here. The plain branch of
         * messageFromString parses this same form back.
         */
        @Override
        public String toString() { return m_pHeader.toString() + super.toString(); }

        /** Appends the message as one frame of CFIXTransportHandler. */
        public void Export(CMultiXBuffer out) { out.Append(CFIXTransportHandler.FrameMessage(toString())); }

        /**
         * BaseBottomMsg and BaseQueryFlags are body fields that every message type inherits.
         * BaseBottomMsg has only a getter here, while BaseQueryFlags has both a getter and a
         * setter.
         */
        public String getBaseBottomMsg() { return get("BaseBottomMsg", String.class); }
        public Integer getBaseQueryFlags() { return get("BaseQueryFlags", Integer.class); }
        public void setBaseQueryFlags(Integer v) { set("BaseQueryFlags", v); }
    }

    /**
     * Code 1015, with a single read-only text field. messageFromString turns any text whose
     * MsgType is 1015 into this class, so callers can test for it with instanceof.
     */
    public static class Cmessage_ErrorNotification extends Cmessage_Base {
        public Cmessage_ErrorNotification() { super(1015); }
        public String getErrorDescription() { return get("ErrorDescription", String.class); }
    }

    /**
     * Code 1127, with setters only. StationsOnly and TrainStationsOnly are two separate Boolean
     * fields, and MaxLocationsCount and PreferredProvider are Integers.
     */
    public static class Cmessage_FreeTextLocationSearchRequest extends Cmessage_Base {
        public Cmessage_FreeTextLocationSearchRequest() { super(1127); }
        public void setFreeText(String v) { set("FreeText", v); }
        public void setMaxLocationsCount(Integer v) { set("MaxLocationsCount", v); }
        public void setPreferredProvider(Integer v) { set("PreferredProvider", v); }
        public void setStationsOnly(Boolean v) { set("StationsOnly", v); }
        public void setTrainStationsOnly(Boolean v) { set("TrainStationsOnly", v); }
    }

    /**
     * Code 1128. Its Locations entries are C_class_NativeLocation components with one added field,
     * so code that takes a C_class_NativeLocation accepts each of them.
     */
    public static class Cmessage_FreeTextLocationSearchResponse extends Cmessage_Base {
        public Cmessage_FreeTextLocationSearchResponse() { super(1128); }
        public String getFreeText() { return get("FreeText", String.class); }
        public Cgroup_Locations[] getLocations() { return get("Locations", Cgroup_Locations[].class); }

        /**
         * Adds GeographicSquareHighRes on top of the shared location component. The inherited
         * copyFrom and fromString accept any C_class_NativeLocation.
         */
        public static class Cgroup_Locations extends C_class_NativeLocation {
            public String getGeographicSquareHighRes() { return get("GeographicSquareHighRes", String.class); }
        }
    }

    /**
     * Code 1224, read-only: four Integer settings on the message and a Devices group whose entries
     * carry one string ID each.
     */
    public static class Cmessage_GetBLEDevicesResponse extends Cmessage_Base {
        public Cmessage_GetBLEDevicesResponse() { super(1224); }
        public Integer getBLEIdlePollInterval() { return get("BLEIdlePollInterval", Integer.class); }
        public Integer getBLEMaxIdlePeriod() { return get("BLEMaxIdlePeriod", Integer.class); }
        public Integer getBLENearbyPollInterval() { return get("BLENearbyPollInterval", Integer.class); }
        public Integer getBLERSSITreshold() { return get("BLERSSITreshold", Integer.class); }
        public Cgroup_Devices[] getDevices() { return get("Devices", Cgroup_Devices[].class); }

        public static class Cgroup_Devices extends CFIXObject {
            public String getBLEDeviceID() { return get("BLEDeviceID", String.class); }
        }
    }

    /**
     * Only its constructor and a nested group are declared here. The group type is also the
     * element type that Cmessage_UpdateBusAlertResponse.getNextBusAlerts returns, so both
     * responses share one alert shape.
     */
    public static class Cmessage_GetBusAlertsListResponse extends Cmessage_Base {
        public Cmessage_GetBusAlertsListResponse() { super(1293); }

        /**
         * A read-only alert entry. It uses the same eleven field names that the
         * Cmessage_UpdateBusAlertRequest setters write, so a value read here can be passed to that
         * request's setter of the same name.
         */
        public static class Cgroup_NextBusAlerts extends CFIXObject {
            public Long getAlertID() { return get("AlertID", Long.class); }
            public Integer getAlertTimeHigherThresholdMins() { return get("AlertTimeHigherThresholdMins", Integer.class); }
            public Integer getAlertTimeLowerThresholdMins() { return get("AlertTimeLowerThresholdMins", Integer.class); }
            public Integer getBusAlertWeekDays() { return get("BusAlertWeekDays", Integer.class); }
            public Integer getGTFSSeq() { return get("GTFSSeq", Integer.class); }
            public Integer getReminderMinutes() { return get("ReminderMinutes", Integer.class); }
            public Integer getReminderRepeatInterval() { return get("ReminderRepeatInterval", Integer.class); }
            public String getRouteGTFSID() { return get("RouteGTFSID", String.class); }
            public Integer getScheduledAlertTimeMins() { return get("ScheduledAlertTimeMins", Integer.class); }
            public String getStationGTFSID() { return get("StationGTFSID", String.class); }
            public String getVehicleRef() { return get("VehicleRef", String.class); }
        }
    }

    /**
     * Code 1257, with setters only. CoordsString and the Latitude and Longitude pair are separate
     * fields, and nothing in this class ties one to the other.
     */
    public static class Cmessage_GetBusesAtLocationRequest extends Cmessage_Base {
        public Cmessage_GetBusesAtLocationRequest() { super(1257); }
        public void setCoordsString(String v) { set("CoordsString", v); }
        public void setLatitude(Double v) { set("Latitude", v); }
        public void setLongitude(Double v) { set("Longitude", v); }
        public void setMaxDistance(Integer v) { set("MaxDistance", v); }
    }

    /**
     * Code 1258. Its Cgroup_Buses type is also the element type of
     * Cmessage_GetBusesForRoutesResponse, so one handler can read buses from either response.
     */
    public static class Cmessage_GetBusesAtLocationResponse extends Cmessage_Base {
        public Cmessage_GetBusesAtLocationResponse() { super(1258); }
        public Cgroup_Buses[] getBuses() { return get("Buses", Cgroup_Buses[].class); }

        /**
         * Read-only. The class argument of each getter fixes the field's Java type: Long for
         * RouteID, Integer for CompanyID and BusIndexOnTrail, Double for the coordinates, and
         * Timestamp for the two times.
         */
        public static class Cgroup_Buses extends CFIXObject {
            public Timestamp getAimedDepartureTime() { return get("AimedDepartureTime", Timestamp.class); }
            public Integer getBusIndexOnTrail() { return get("BusIndexOnTrail", Integer.class); }
            public Integer getCompanyID() { return get("CompanyID", Integer.class); }
            public String getCompanyName() { return get("CompanyName", String.class); }
            public String getFileLevelGTFSID() { return get("FileLevelGTFSID", String.class); }
            public String getFirstStopCity() { return get("FirstStopCity", String.class); }
            public String getFirstStopGTFSID() { return get("FirstStopGTFSID", String.class); }
            public String getFirstStopName() { return get("FirstStopName", String.class); }
            public String getGTFSDirection() { return get("GTFSDirection", String.class); }
            public Timestamp getLastBusTimestamp() { return get("LastBusTimestamp", Timestamp.class); }
            public String getLastStopCity() { return get("LastStopCity", String.class); }
            public String getLastStopGTFSID() { return get("LastStopGTFSID", String.class); }
            public String getLastStopName() { return get("LastStopName", String.class); }
            public Double getLatitude() { return get("Latitude", Double.class); }
            public Double getLongitude() { return get("Longitude", Double.class); }
            public String getRouteCommonID() { return get("RouteCommonID", String.class); }
            public String getRouteGTFSID() { return get("RouteGTFSID", String.class); }
            public Long getRouteID() { return get("RouteID", Long.class); }
            public String getRouteName() { return get("RouteName", String.class); }
            public String getVehicleJourneyRef() { return get("VehicleJourneyRef", String.class); }
            public String getVehicleRef() { return get("VehicleRef", String.class); }
        }
    }

    /**
     * Code 1259. Routes are filled through allocateRoutes rather than a setter: the caller asks
     * for n entries and gets back a typed Cgroup_Routes array.
     */
    public static class Cmessage_GetBusesForRoutesRequest extends Cmessage_Base {
        public Cmessage_GetBusesForRoutesRequest() { super(1259); }
        /**
         * The array is created here so that allocate can return Cgroup_Routes[] without a cast. A
         * negative n throws NegativeArraySizeException before allocate runs.
         */
        public Cgroup_Routes[] allocateRoutes(int n) { return allocate("Routes", new Cgroup_Routes[n]); }

        /**
         * Each entry names a route by three string fields. VehicleRef is set per route, not on the
         * message.
         */
        public static class Cgroup_Routes extends CFIXObject {
            public void setFileLevelGTFSID(String v) { set("FileLevelGTFSID", v); }
            public void setRouteGTFSID(String v) { set("RouteGTFSID", v); }
            public void setVehicleRef(String v) { set("VehicleRef", v); }
        }
    }

    /**
     * Code 1260. It reuses the bus entry type of GetBusesAtLocationResponse, so both messages
     * expose the same getBuses accessor and differ only in code.
     */
    public static class Cmessage_GetBusesForRoutesResponse extends Cmessage_Base {
        public Cmessage_GetBusesForRoutesResponse() { super(1260); }
        public Cmessage_GetBusesAtLocationResponse.Cgroup_Buses[] getBuses() { return get("Buses", Cmessage_GetBusesAtLocationResponse.Cgroup_Buses[].class); }
    }

    /**
     * Code 1278. DirectionsHash is binary (CFIXBinary) while DirectionsText is a String. The 1279
     * response has a DirectionsHash getter of the same binary type.
     */
    public static class Cmessage_GetDirectionsSpeechRequest extends Cmessage_Base {
        public Cmessage_GetDirectionsSpeechRequest() { super(1278); }
        public void setDirectionsHash(CFIXBinary v) { set("DirectionsHash", v); }
        public void setDirectionsText(String v) { set("DirectionsText", v); }
        public void setLanguageCode(Integer v) { set("LanguageCode", v); }
        public void setUserGender(Integer v) { set("UserGender", v); }
        public void setVoiceGender(Integer v) { set("VoiceGender", v); }
    }

    /**
     * Code 1279. Both fields are read as CFIXBinary, not as text.
     */
    public static class Cmessage_GetDirectionsSpeechResponse extends Cmessage_Base {
        public Cmessage_GetDirectionsSpeechResponse() { super(1279); }
        public CFIXBinary getDirectionsHash() { return get("DirectionsHash", CFIXBinary.class); }
        public CFIXBinary getDirectionsSpeech() { return get("DirectionsSpeech", CFIXBinary.class); }
    }

    /**
     * Code 1284, with setters only: the route is named by RouteGTFSID and RouteName.
     */
    public static class Cmessage_GetDriverTripsRequest extends Cmessage_Base {
        public Cmessage_GetDriverTripsRequest() { super(1284); }
        public void setRouteGTFSID(String v) { set("RouteGTFSID", v); }
        public void setRouteName(String v) { set("RouteName", v); }
    }

    /**
     * Code 1285. Each trip entry is read-only except for setTripDistance, which lets a caller
     * overwrite TripDistance on a received entry.
     */
    public static class Cmessage_GetDriverTripsResponse extends Cmessage_Base {
        public Cmessage_GetDriverTripsResponse() { super(1285); }
        public Cgroup_Trips[] getTrips() { return get("Trips", Cgroup_Trips[].class); }

        public static class Cgroup_Trips extends CFIXObject {
            public Timestamp getEndTime() { return get("EndTime", Timestamp.class); }
            public Double getFirstBusLatitude() { return get("FirstBusLatitude", Double.class); }
            public Double getFirstBusLongitude() { return get("FirstBusLongitude", Double.class); }
            public Double getLastBusLatitude() { return get("LastBusLatitude", Double.class); }
            public Double getLastBusLongitude() { return get("LastBusLongitude", Double.class); }
            public String getRouteGTFSID() { return get("RouteGTFSID", String.class); }
            public Timestamp getStartTime() { return get("StartTime", Timestamp.class); }
            public Integer getTripDistance() { return get("TripDistance", Integer.class); }
            public Long getTripID() { return get("TripID", Long.class); }
            public void setTripDistance(Integer v) { set("TripDistance", v); }
        }
    }

    /**
     * Code 1103. Its NextBuses setter takes the request-side group of GetNextBusTimeRequest, whose
     * entries have setters only, not the read-only group of GetNextBusTimeResponse. The two group
     * classes share a simple name but are distinct types.
     */
    public static class Cmessage_GetEfoBusNextBusTimeRequest extends Cmessage_Base {
        public Cmessage_GetEfoBusNextBusTimeRequest() { super(1103); }
        public void setAllDetailsResponse(Boolean v) { set("AllDetailsResponse", v); }
        public void setCompanyID(Integer v) { set("CompanyID", v); }
        public void setEndStationGTFSID(String v) { set("EndStationGTFSID", v); }
        public void setFileLevelGTFSID(String v) { set("FileLevelGTFSID", v); }
        public void setHoursAhead(Integer v) { set("HoursAhead", v); }
        public void setLatitude(Double v) { set("Latitude", v); }
        public void setLongitude(Double v) { set("Longitude", v); }
        /**
         * The array is stored under NextBuses as given, so its entries should be filled before
         * this call or through the same references afterward.
         */
        public void setNextBuses(Cmessage_GetNextBusTimeRequest.Cgroup_NextBuses[] v) { set("NextBuses", v); }
        public void setQueryFlags(Integer v) { set("QueryFlags", v); }
        public void setRegionCode(String v) { set("RegionCode", v); }
        public void setRouteGTFSID(String v) { set("RouteGTFSID", v); }
        public void setRouteName(String v) { set("RouteName", v); }
        public void setVehicleRef(String v) { set("VehicleRef", v); }
        public void setWithBusIndexOnTrail(Boolean v) { set("WithBusIndexOnTrail", v); }
        public void setWithLastBusInfo(Boolean v) { set("WithLastBusInfo", v); }
    }

    /**
     * Code 1297. A stop pair is named by two GTFS IDs, and the 1298 response returns both IDs.
     */
    public static class Cmessage_GetInterStopsBumpsRequest extends Cmessage_Base {
        public Cmessage_GetInterStopsBumpsRequest() { super(1297); }
        public void setFirstStopGTFSID(String v) { set("FirstStopGTFSID", v); }
        public void setNextStopGTFSID(String v) { set("NextStopGTFSID", v); }
    }

    /**
     * Code 1298. LatitudeDiffs and LongitudeDiffs are strings beside the Double start points
     * LatitudeFrom and LongitudeFrom; this class reads them as text only.
     */
    public static class Cmessage_GetInterStopsBumpsResponse extends Cmessage_Base {
        public Cmessage_GetInterStopsBumpsResponse() { super(1298); }
        public String getBumpsLevels() { return get("BumpsLevels", String.class); }
        public String getFirstStopGTFSID() { return get("FirstStopGTFSID", String.class); }
        public String getLatitudeDiffs() { return get("LatitudeDiffs", String.class); }
        public Double getLatitudeFrom() { return get("LatitudeFrom", Double.class); }
        public String getLongitudeDiffs() { return get("LongitudeDiffs", String.class); }
        public Double getLongitudeFrom() { return get("LongitudeFrom", Double.class); }
        public String getNextStopGTFSID() { return get("NextStopGTFSID", String.class); }
    }

    /**
     * Code 1102. Only the constructor and the group type are declared here; that group is what
     * Cmessage_GetEfoBusNextBusTimeRequest.setNextBuses accepts.
     */
    public static class Cmessage_GetNextBusTimeRequest extends Cmessage_Base {
        public Cmessage_GetNextBusTimeRequest() { super(1102); }

        /**
         * A write-only entry made of three string keys.
         */
        public static class Cgroup_NextBuses extends CFIXObject {
            public void setFileLevelGTFSID(String v) { set("FileLevelGTFSID", v); }
            public void setRouteGTFSID(String v) { set("RouteGTFSID", v); }
            public void setStationGTFSID(String v) { set("StationGTFSID", v); }
        }
    }

    /**
     * Code 1104. Its Cgroup_NextBuses is a different class from the request's group of the same
     * simple name, so an array of one cannot be passed where the other is expected.
     */
    public static class Cmessage_GetNextBusTimeResponse extends Cmessage_Base {
        public Cmessage_GetNextBusTimeResponse() { super(1104); }
        public Cgroup_NextBuses[] getNextBuses() { return get("NextBuses", Cgroup_NextBuses[].class); }
        public Integer getRealtimesRefreshIntervalSeconds() { return get("RealtimesRefreshIntervalSeconds", Integer.class); }
        public Timestamp getReceiveTime() { return get("ReceiveTime", Timestamp.class); }

        public static class Cgroup_NextBuses extends CFIXObject {
            /**
             * copyFrom accepts only this response group type, so an entry of the request-side
             * group cannot be copied in through it.
             */
            public void copyFrom(Cgroup_NextBuses src) { copyFields(src); }
            public Timestamp getAimedDepartureTime() { return get("AimedDepartureTime", Timestamp.class); }
            public Integer getAvgArrivalTime() { return get("AvgArrivalTime", Integer.class); }
            public Integer getBusIndexOnTrail() { return get("BusIndexOnTrail", Integer.class); }
            public Integer getCompanyID() { return get("CompanyID", Integer.class); }
            public String getFileLevelGTFSID() { return get("FileLevelGTFSID", String.class); }
            public Integer getGTFSSeq() { return get("GTFSSeq", Integer.class); }
            public Boolean getIsSpixeDriver() { return get("IsSpixeDriver", Boolean.class); }
            public Integer getLastBusDistance() { return get("LastBusDistance", Integer.class); }
            public String getLastBusLatitudeString() { return get("LastBusLatitudeString", String.class); }
            public String getLastBusLongitudeString() { return get("LastBusLongitudeString", String.class); }
            public Timestamp getLastBusTimestamp() { return get("LastBusTimestamp", Timestamp.class); }
            public Timestamp getNextBusTime() { return get("NextBusTime", Timestamp.class); }
            public Integer getNextDepartureIndex() { return get("NextDepartureIndex", Integer.class); }
            public String getRouteGTFSID() { return get("RouteGTFSID", String.class); }
            public String getRouteName() { return get("RouteName", String.class); }
            public String getStationGTFSID() { return get("StationGTFSID", String.class); }
            public String getVehicleJourneyRef() { return get("VehicleJourneyRef", String.class); }
            public String getVehicleRef() { return get("VehicleRef", String.class); }
            /**
             * The setters after the getters let a received entry be changed in place, for example
             * a new NextBusTime or LastBusDistance, before it is reused or written out.
             */
            public void setAvgArrivalTime(Integer v) { set("AvgArrivalTime", v); }
            public void setGTFSSeq(Integer v) { set("GTFSSeq", v); }
            public void setLastBusDistance(Integer v) { set("LastBusDistance", v); }
            public void setLastBusTimestamp(Timestamp v) { set("LastBusTimestamp", v); }
            public void setLastUpdateTime(Timestamp v) { set("LastUpdateTime", v); }
            public void setNextBusTime(Timestamp v) { set("NextBusTime", v); }
            public void setStationGTFSID(String v) { set("StationGTFSID", v); }
        }
    }

    /**
     * Code 1206. RideFareApp is a Double and RouteID a Long, and both stations are given as GTFS
     * ID strings.
     */
    public static class Cmessage_GetPaymentURLRequest extends Cmessage_Base {
        public Cmessage_GetPaymentURLRequest() { super(1206); }
        public void setCompanyID(Integer v) { set("CompanyID", v); }
        public void setFirstStationGTFSID(String v) { set("FirstStationGTFSID", v); }
        public void setLastStationGTFSID(String v) { set("LastStationGTFSID", v); }
        public void setRideFareApp(Double v) { set("RideFareApp", v); }
        public void setRouteID(Long v) { set("RouteID", v); }
        public void setRouteName(String v) { set("RouteName", v); }
    }

    /**
     * Code 1207, with three read-only strings.
     */
    public static class Cmessage_GetPaymentURLResponse extends Cmessage_Base {
        public Cmessage_GetPaymentURLResponse() { super(1207); }
        public String getAppInstallURL() { return get("AppInstallURL", String.class); }
        public String getAppLaunchURL() { return get("AppLaunchURL", String.class); }
        public String getAppPackageID() { return get("AppPackageID", String.class); }
    }

    /**
     * Code 1050. The four With flags are separate Boolean fields set one by one. RouteID (Long)
     * and RouteGTFSID (String) are independent fields.
     */
    public static class Cmessage_GetRouteForBrowserRequest extends Cmessage_Base {
        public Cmessage_GetRouteForBrowserRequest() { super(1050); }
        public void setCurrentLatitude(Double v) { set("CurrentLatitude", v); }
        public void setCurrentLongitude(Double v) { set("CurrentLongitude", v); }
        public void setRouteGTFSID(String v) { set("RouteGTFSID", v); }
        public void setRouteID(Long v) { set("RouteID", v); }
        public void setWithNewStopTimes(Boolean v) { set("WithNewStopTimes", v); }
        public void setWithRouteAlts(Boolean v) { set("WithRouteAlts", v); }
        public void setWithStopTimes(Boolean v) { set("WithStopTimes", v); }
        public void setWithTrackDiffs(Boolean v) { set("WithTrackDiffs", v); }
    }

    /**
     * Code 1051. Its AltRoutes entries are C_class_AltRoute components. LatitudeDiffs and
     * LongitudeDiffs arrive as strings beside the Double Latitude and Longitude.
     */
    public static class Cmessage_GetRouteForBrowserResponse extends Cmessage_Base {
        public Cmessage_GetRouteForBrowserResponse() { super(1051); }
        public Cgroup_AltRoutes[] getAltRoutes() { return get("AltRoutes", Cgroup_AltRoutes[].class); }
        public Integer getCompanyID() { return get("CompanyID", Integer.class); }
        public String getCompanyName() { return get("CompanyName", String.class); }
        public String getDistancesFares() { return get("DistancesFares", String.class); }
        public String getFileLevelGTFSID() { return get("FileLevelGTFSID", String.class); }
        public String getGTFSDirection() { return get("GTFSDirection", String.class); }
        public String getGTFSID() { return get("GTFSID", String.class); }
        public Cgroup_LatestStats[] getLatestStats() { return get("LatestStats", Cgroup_LatestStats[].class); }
        public Double getLatitude() { return get("Latitude", Double.class); }
        public String getLatitudeDiffs() { return get("LatitudeDiffs", String.class); }
        public Double getLongitude() { return get("Longitude", Double.class); }
        public String getLongitudeDiffs() { return get("LongitudeDiffs", String.class); }
        public Long getRouteID() { return get("RouteID", Long.class); }
        public String getRouteName() { return get("RouteName", String.class); }
        public Boolean getRouteNameIsAlpha() { return get("RouteNameIsAlpha", Boolean.class); }
        public Cgroup_Stations[] getStations() { return get("Stations", Cgroup_Stations[].class); }

        /**
         * An empty subclass of C_class_AltRoute: it has the same fields, but its array type is
         * distinct from that of SearchRouteAlternativesResponse.Cgroup_AltRoutes.
         */
        public static class Cgroup_AltRoutes extends C_class_AltRoute {}

        /**
         * Read-only counters, each a separate Integer field. The number inside each name is part
         * of the field-name string, so renaming one loses that counter.
         */
        public static class Cgroup_LatestStats extends CFIXObject {
            public Integer getEarlyDepartures_10_Minutes() { return get("EarlyDepartures_10_Minutes", Integer.class); }
            public Integer getEarlyDepartures_1_Minutes() { return get("EarlyDepartures_1_Minutes", Integer.class); }
            public Integer getEarlyDepartures_20_Minutes() { return get("EarlyDepartures_20_Minutes", Integer.class); }
            public Integer getEarlyDepartures_30_Minutes() { return get("EarlyDepartures_30_Minutes", Integer.class); }
            public Integer getEarlyDepartures_5_Minutes() { return get("EarlyDepartures_5_Minutes", Integer.class); }
            public Integer getLateDepartures_10_Minutes() { return get("LateDepartures_10_Minutes", Integer.class); }
            public Integer getLateDepartures_20_Minutes() { return get("LateDepartures_20_Minutes", Integer.class); }
            public Integer getLateDepartures_30_Minutes() { return get("LateDepartures_30_Minutes", Integer.class); }
            public Integer getLateDepartures_5_Minutes() { return get("LateDepartures_5_Minutes", Integer.class); }
            public Integer getMissingTripsCount() { return get("MissingTripsCount", Integer.class); }
            public Integer getPartialTrips_60_PCT() { return get("PartialTrips_60_PCT", Integer.class); }
            public Integer getPartialTrips_70_PCT() { return get("PartialTrips_70_PCT", Integer.class); }
            public Integer getPartialTrips_80_PCT() { return get("PartialTrips_80_PCT", Integer.class); }
            public Integer getPartialTrips_90_PCT() { return get("PartialTrips_90_PCT", Integer.class); }
            public Integer getPartialTrips_95_PCT() { return get("PartialTrips_95_PCT", Integer.class); }
            public Timestamp getStartTime() { return get("StartTime", Timestamp.class); }
            public Integer getTripsCount() { return get("TripsCount", Integer.class); }
        }

        /**
         * A station entry that is both read and written: copyFrom copies another entry of this
         * type, and the setters rewrite fields in place.
         */
        public static class Cgroup_Stations extends CFIXObject {
            public void copyFrom(Cgroup_Stations src) { copyFields(src); }
            public Integer getDistanceFromStart() { return get("DistanceFromStart", Integer.class); }
            public Boolean getDropOffAllowed() { return get("DropOffAllowed", Boolean.class); }
            public String getGTFSDock() { return get("GTFSDock", String.class); }
            public String getGTFSFloor() { return get("GTFSFloor", String.class); }
            public Integer getGTFSSeq() { return get("GTFSSeq", Integer.class); }
            public String getGTFSStopID() { return get("GTFSStopID", String.class); }
            public Integer getIndexOnTrail() { return get("IndexOnTrail", Integer.class); }
            public Double getLatitude() { return get("Latitude", Double.class); }
            public Double getLongitude() { return get("Longitude", Double.class); }
            public Integer getNearByDistance() { return get("NearByDistance", Integer.class); }
            public Timestamp getNextBusTime() { return get("NextBusTime", Timestamp.class); }
            public Boolean getPickUpAllowed() { return get("PickUpAllowed", Boolean.class); }
            public Double getRideFareApp() { return get("RideFareApp", Double.class); }
            public Long getRouteStationID() { return get("RouteStationID", Long.class); }
            public String getStationDescription() { return get("StationDescription", String.class); }
            public Long getStationID() { return get("StationID", Long.class); }
            public String getStationName() { return get("StationName", String.class); }
            public String getStopAd() { return get("StopAd", String.class); }
            public Integer getStopTimesDayOffset() { return get("StopTimesDayOffset", Integer.class); }
            public String getTodayStopTimes() { return get("TodayStopTimes", String.class); }
            /** True when the pickup at startMinute (minutes since midnight, on this stop's StopTimesDayOffset day) is before now. */
            public boolean hasPickupTimePassed(Integer startMinute) {
                // A null minute counts as not passed, so a caller without a start time never
                // treats a pickup as missed.
                if (startMinute == null)
                    return false;
                // Calendar.getInstance uses the default time zone, and only its hour and minute
                // are used, so the date plays no part.
                Calendar now = Calendar.getInstance();
                // A missing StopTimesDayOffset is treated as day 0. The getter is called twice,
                // once to test for null and once to unbox.
                int offset = getStopTimesDayOffset() != null ? getStopTimesDayOffset() : 0;
                // Both sides are in minutes, and each day of offset adds 1440 (24 × 60). Example
                // at 09:15, which is 555 minutes: a start of 480 with offset 0 gives 480 < 555, so
                // it has passed. Offset 1 gives 1920, not passed. Offset -1 gives -960, passed.
                // The comparison is strict, so a start equal to the current minute has not yet
                // passed.
                return startMinute + offset * 1440 < now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            }
            public void setDropOffAllowed(Boolean v) { set("DropOffAllowed", v); }
            public void setGTFSDock(String v) { set("GTFSDock", v); }
            public void setGTFSFloor(String v) { set("GTFSFloor", v); }
            public void setGTFSSeq(Integer v) { set("GTFSSeq", v); }
            public void setGTFSStopID(String v) { set("GTFSStopID", v); }
            public void setLatitude(Double v) { set("Latitude", v); }
            public void setLongitude(Double v) { set("Longitude", v); }
            public void setNearByDistance(Integer v) { set("NearByDistance", v); }
            public void setPickUpAllowed(Boolean v) { set("PickUpAllowed", v); }
            public void setRideFareApp(Double v) { set("RideFareApp", v); }
            public void setRouteStationID(Long v) { set("RouteStationID", v); }
            public void setStationDescription(String v) { set("StationDescription", v); }
            public void setStationID(Long v) { set("StationID", v); }
            public void setStationName(String v) { set("StationName", v); }
            public void setStopAd(String v) { set("StopAd", v); }
            public void setStopTimesDayOffset(Integer v) { set("StopTimesDayOffset", v); }
            public void setTodayStopTimes(String v) { set("TodayStopTimes", v); }
        }
    }

    /**
     * Code 1276, with five independent inputs: QRCode, VehicleRef, CallerAppURL and a coordinate
     * pair, each a separate field.
     */
    public static class Cmessage_GetRouteIDRequest extends Cmessage_Base {
        public Cmessage_GetRouteIDRequest() { super(1276); }
        public void setCallerAppURL(String v) { set("CallerAppURL", v); }
        public void setLatitude(Double v) { set("Latitude", v); }
        public void setLongitude(Double v) { set("Longitude", v); }
        public void setQRCode(String v) { set("QRCode", v); }
        public void setVehicleRef(String v) { set("VehicleRef", v); }
    }

    /**
     * Code 1277. RouteID is a Long and AimedDepartureTime a Timestamp.
     */
    public static class Cmessage_GetRouteIDResponse extends Cmessage_Base {
        public Cmessage_GetRouteIDResponse() { super(1277); }
        public Timestamp getAimedDepartureTime() { return get("AimedDepartureTime", Timestamp.class); }
        public Long getRouteID() { return get("RouteID", Long.class); }
        public String getVehicleRef() { return get("VehicleRef", String.class); }
    }

    /**
     * Code 1273. CamerasLocationsHash is sent as a String, and the 1274 response returns both that
     * hash and CamerasLocations as Strings.
     */
    public static class Cmessage_GetRouteNavigationParamsRequest extends Cmessage_Base {
        public Cmessage_GetRouteNavigationParamsRequest() { super(1273); }
        public void setCamerasLocationsHash(String v) { set("CamerasLocationsHash", v); }
        public void setLatitude(Double v) { set("Latitude", v); }
        public void setLatitudeFrom(Double v) { set("LatitudeFrom", v); }
        public void setLongitude(Double v) { set("Longitude", v); }
        public void setLongitudeFrom(Double v) { set("LongitudeFrom", v); }
        public void setPurchaseInfo(String v) { set("PurchaseInfo", v); }
        public void setRefererDeviceID(String v) { set("RefererDeviceID", v); }
        public void setRouteID(Long v) { set("RouteID", v); }
        public void setVehicleType(Integer v) { set("VehicleType", v); }
    }

    /**
     * Code 1274, read-only. The diffs, directions and colors all arrive as text, the coordinates
     * as Double, and DriverTripRecID as a Long.
     */
    public static class Cmessage_GetRouteNavigationParamsResponse extends Cmessage_Base {
        public Cmessage_GetRouteNavigationParamsResponse() { super(1274); }
        public Timestamp getAimedDepartureTime() { return get("AimedDepartureTime", Timestamp.class); }
        public String getCamerasLocations() { return get("CamerasLocations", String.class); }
        public String getCamerasLocationsHash() { return get("CamerasLocationsHash", String.class); }
        public Integer getDirectionsAttributes() { return get("DirectionsAttributes", Integer.class); }
        public Long getDriverTripRecID() { return get("DriverTripRecID", Long.class); }
        public String getLatitudeDiffs() { return get("LatitudeDiffs", String.class); }
        public Integer getLocationUpdateIntervalSeconds() { return get("LocationUpdateIntervalSeconds", Integer.class); }
        public String getLongitudeDiffs() { return get("LongitudeDiffs", String.class); }
        public String getNavigationColors() { return get("NavigationColors", String.class); }
        public Boolean getNavigationEnabled() { return get("NavigationEnabled", Boolean.class); }
        public String getNavigationSubscriptionInfoURL() { return get("NavigationSubscriptionInfoURL", String.class); }
        public String getRouteBypassesDirections() { return get("RouteBypassesDirections", String.class); }
        public String getRouteNavigationDirections() { return get("RouteNavigationDirections", String.class); }
        public Double getStartLatitude() { return get("StartLatitude", Double.class); }
        public Double getStartLongitude() { return get("StartLongitude", Double.class); }
        public String getVehicleRef() { return get("VehicleRef", String.class); }
    }

    /**
     * Code 1240. It has no body fields of its own, so only the header and the inherited
     * BaseQueryFlags can be set.
     */
    public static class Cmessage_GetSpixeParamsRequest extends Cmessage_Base {
        public Cmessage_GetSpixeParamsRequest() { super(1240); }
    }

    /**
     * Code 1241. Each RegionParams entry carries five values: two Double and three Integer.
     */
    public static class Cmessage_GetSpixeParamsResponse extends Cmessage_Base {
        public Cmessage_GetSpixeParamsResponse() { super(1241); }
        public Cgroup_RegionParams[] getRegionParams() { return get("RegionParams", Cgroup_RegionParams[].class); }

        public static class Cgroup_RegionParams extends CFIXObject {
            public Double getSpixeMaxGSpike() { return get("SpixeMaxGSpike", Double.class); }
            public Integer getSpixeMaxHighResLevels() { return get("SpixeMaxHighResLevels", Integer.class); }
            public Integer getSpixeMaxLowResLevels() { return get("SpixeMaxLowResLevels", Integer.class); }
            public Double getSpixeMinSpeedKPH() { return get("SpixeMinSpeedKPH", Double.class); }
            public Integer getSpixeMode() { return get("SpixeMode", Integer.class); }
        }
    }

    /**
     * Code 1030. Unlike most requests here, it has getters for Latitude and Longitude, so a built
     * request's coordinates can be read back.
     */
    public static class Cmessage_GetStationAtLocationRequest extends Cmessage_Base {
        public Cmessage_GetStationAtLocationRequest() { super(1030); }
        public Double getLatitude() { return get("Latitude", Double.class); }
        public Double getLongitude() { return get("Longitude", Double.class); }
        public void setAccuracy(Double v) { set("Accuracy", v); }
        /**
         * Overload pair: a primitive double argument such as 5.0 picks this version, while a
         * Double or null picks the boxed one above. Both write the same Accuracy field.
         */
        public void setAccuracy(double v) { set("Accuracy", v); }
        public void setClientWaypointID(Long v) { set("ClientWaypointID", v); }
        public void setHasValidLocation(Boolean v) { set("HasValidLocation", v); }
        public void setLatitude(Double v) { set("Latitude", v); }
        public void setLongitude(Double v) { set("Longitude", v); }
        public void setMaxDistance(Integer v) { set("MaxDistance", v); }
        public void setMultipleStations(Boolean v) { set("MultipleStations", v); }
        public void setRealStationOnly(Boolean v) { set("RealStationOnly", v); }
    }

    /**
     * Code 1031. The top-level fields describe one station and the Stations group lists more; both
     * carry StationID as a Long.
     */
    public static class Cmessage_GetStationAtLocationResponse extends Cmessage_Base {
        public Cmessage_GetStationAtLocationResponse() { super(1031); }
        public String getCityName() { return get("CityName", String.class); }
        public String getDescription() { return get("Description", String.class); }
        public String getGTFSID() { return get("GTFSID", String.class); }
        public Double getLatitude() { return get("Latitude", Double.class); }
        public Double getLongitude() { return get("Longitude", Double.class); }
        public String getName() { return get("Name", String.class); }
        public String getRegionCode() { return get("RegionCode", String.class); }
        public Integer getSearchLocationType() { return get("SearchLocationType", Integer.class); }
        public Long getStationID() { return get("StationID", Long.class); }
        public Cgroup_Stations[] getStations() { return get("Stations", Cgroup_Stations[].class); }

        /**
         * A read-only entry with a subset of the station fields, named StationName here rather
         * than Name as on the message.
         */
        public static class Cgroup_Stations extends CFIXObject {
            public String getCityName() { return get("CityName", String.class); }
            public String getGTFSStopID() { return get("GTFSStopID", String.class); }
            public Double getLatitude() { return get("Latitude", Double.class); }
            public Double getLongitude() { return get("Longitude", Double.class); }
            public Long getStationID() { return get("StationID", Long.class); }
            public String getStationName() { return get("StationName", String.class); }
        }
    }

    /**
     * Code 1188. StopTimesDate is an Integer, not a Timestamp.
     */
    public static class Cmessage_GetStationNextBusHistoryRequest extends Cmessage_Base {
        public Cmessage_GetStationNextBusHistoryRequest() { super(1188); }
        public void setCompanyID(Integer v) { set("CompanyID", v); }
        public void setEndStationGTFSID(String v) { set("EndStationGTFSID", v); }
        public void setFileLevelGTFSID(String v) { set("FileLevelGTFSID", v); }
        public void setGTFSStopID(String v) { set("GTFSStopID", v); }
        public void setRouteID(Long v) { set("RouteID", v); }
        public void setRouteName(String v) { set("RouteName", v); }
        public void setRouteStationID(Long v) { set("RouteStationID", v); }
        public void setStopTimesDate(Integer v) { set("StopTimesDate", v); }
    }

    /**
     * Code 1189. Each arrival carries three Timestamp fields, an Integer AvgArrivalTime and a
     * VehicleRef string.
     */
    public static class Cmessage_GetStationNextBusHistoryResponse extends Cmessage_Base {
        public Cmessage_GetStationNextBusHistoryResponse() { super(1189); }
        public Cgroup_Arrivals[] getArrivals() { return get("Arrivals", Cgroup_Arrivals[].class); }

        public static class Cgroup_Arrivals extends CFIXObject {
            public Timestamp getAimedDepartureTime() { return get("AimedDepartureTime", Timestamp.class); }
            public Integer getAvgArrivalTime() { return get("AvgArrivalTime", Integer.class); }
            public Timestamp getNextBusScheduledTime() { return get("NextBusScheduledTime", Timestamp.class); }
            public Timestamp getNextBusTime() { return get("NextBusTime", Timestamp.class); }
            public String getVehicleRef() { return get("VehicleRef", String.class); }
        }
    }

    /**
     * Code 1107. StopTimesStartDate is an Integer, like StopTimesDate of code 1188.
     */
    public static class Cmessage_GetStopTimesRequest extends Cmessage_Base {
        public Cmessage_GetStopTimesRequest() { super(1107); }
        public void setRouteStationID(Long v) { set("RouteStationID", v); }
        public void setStopTimesStartDate(Integer v) { set("StopTimesStartDate", v); }
    }

    /**
     * Code 1108. It returns RouteStationID, and each StopTimes entry pairs a StopTimes text with
     * Integer start and end day offsets.
     */
    public static class Cmessage_GetStopTimesResponse extends Cmessage_Base {
        public Cmessage_GetStopTimesResponse() { super(1108); }
        public Long getRouteStationID() { return get("RouteStationID", Long.class); }
        public Cgroup_StopTimes[] getStopTimes() { return get("StopTimes", Cgroup_StopTimes[].class); }

        public static class Cgroup_StopTimes extends CFIXObject {
            public String getStopTimes() { return get("StopTimes", String.class); }
            public Integer getStopTimesDayOffsetEnd() { return get("StopTimesDayOffsetEnd", Integer.class); }
            public Integer getStopTimesDayOffsetStart() { return get("StopTimesDayOffsetStart", Integer.class); }
        }
    }

    /**
     * Code 1303. Plans go in through allocatePlans, and each plan carries its own from and to
     * coordinates, while the current position is set once on the message.
     */
    public static class Cmessage_GetWalkInstructionsRequest extends Cmessage_Base {
        public Cmessage_GetWalkInstructionsRequest() { super(1303); }
        /**
         * A negative n throws NegativeArraySizeException before allocate runs.
         */
        public Cgroup_Plans[] allocatePlans(int n) { return allocate("Plans", new Cgroup_Plans[n]); }
        public void setCurrentLatitude(Double v) { set("CurrentLatitude", v); }
        public void setCurrentLongitude(Double v) { set("CurrentLongitude", v); }

        public static class Cgroup_Plans extends CFIXObject {
            public void setLatitudeFrom(Double v) { set("LatitudeFrom", v); }
            public void setLatitudeTo(Double v) { set("LatitudeTo", v); }
            public void setLongitudeFrom(Double v) { set("LongitudeFrom", v); }
            public void setLongitudeTo(Double v) { set("LongitudeTo", v); }
        }
    }

    /**
     * Code 1304. Each plan entry returns one text of walk instructions, and its Cgroup_Plans is a
     * distinct class from the request's group of the same name.
     */
    public static class Cmessage_GetWalkInstructionsResponse extends Cmessage_Base {
        public Cmessage_GetWalkInstructionsResponse() { super(1304); }
        public Cgroup_Plans[] getPlans() { return get("Plans", Cgroup_Plans[].class); }

        public static class Cgroup_Plans extends CFIXObject {
            public String getWalkInstructions() { return get("WalkInstructions", String.class); }
        }
    }

    /**
     * Code 1286. GPSTimestamp is a Long, not a Timestamp like most times here, and Course and
     * SpeedKPH are Doubles.
     */
    public static class Cmessage_HFVehicleLocationUpdateRequest extends Cmessage_Base {
        public Cmessage_HFVehicleLocationUpdateRequest() { super(1286); }
        public void setCourse(Double v) { set("Course", v); }
        public void setGPSTimestamp(Long v) { set("GPSTimestamp", v); }
        public void setLatitude(Double v) { set("Latitude", v); }
        public void setLongitude(Double v) { set("Longitude", v); }
        public void setRouteGTFSID(String v) { set("RouteGTFSID", v); }
        public void setSpeedKPH(Double v) { set("SpeedKPH", v); }
        public void setVehicleRef(String v) { set("VehicleRef", v); }
    }

    /**
     * Code 1287. HFUpdateIntervalMilli is a Long, while DisplayDurationMilli and
     * HFMinDistForUpdate are Integers.
     */
    public static class Cmessage_HFVehicleLocationUpdateResponse extends Cmessage_Base {
        public Cmessage_HFVehicleLocationUpdateResponse() { super(1287); }
        public Integer getDisplayDurationMilli() { return get("DisplayDurationMilli", Integer.class); }
        public Integer getHFMinDistForUpdate() { return get("HFMinDistForUpdate", Integer.class); }
        public Long getHFUpdateIntervalMilli() { return get("HFUpdateIntervalMilli", Long.class); }
        public String getNotificationText() { return get("NotificationText", String.class); }
    }

    /**
     * Code 1288. Routes are listed only by RouteGTFSID, through allocateRoutes.
     */
    public static class Cmessage_HFWaitForVehicleLocationUpdateRequest extends Cmessage_Base {
        public Cmessage_HFWaitForVehicleLocationUpdateRequest() { super(1288); }
        /**
         * This Cgroup_Routes is distinct from the one in Cmessage_GetBusesForRoutesRequest, which
         * has three fields; a negative n fails when the array is created.
         */
        public Cgroup_Routes[] allocateRoutes(int n) { return allocate("Routes", new Cgroup_Routes[n]); }

        public static class Cgroup_Routes extends CFIXObject {
            public void setRouteGTFSID(String v) { set("RouteGTFSID", v); }
        }
    }

    /**
     * Code 1289. It carries one vehicle position, with the same Long GPSTimestamp type that code
     * 1286 sends.
     */
    public static class Cmessage_HFWaitForVehicleLocationUpdateResponse extends Cmessage_Base {
        public Cmessage_HFWaitForVehicleLocationUpdateResponse() { super(1289); }
        public Long getGPSTimestamp() { return get("GPSTimestamp", Long.class); }
        public Double getLatitude() { return get("Latitude", Double.class); }
        public Double getLongitude() { return get("Longitude", Double.class); }
        public String getRouteGTFSID() { return get("RouteGTFSID", String.class); }
        public String getVehicleRef() { return get("VehicleRef", String.class); }
    }

    /**
     * Code 1255. Of the two coordinates, only CurrentLatitude has a getter, so only it can be read
     * back from a built request.
     */
    public static class Cmessage_SearchRouteAlternativesRequest extends Cmessage_Base {
        public Cmessage_SearchRouteAlternativesRequest() { super(1255); }
        public Double getCurrentLatitude() { return get("CurrentLatitude", Double.class); }
        public void setCompanyID(Integer v) { set("CompanyID", v); }
        public void setCurrentLatitude(Double v) { set("CurrentLatitude", v); }
        public void setCurrentLongitude(Double v) { set("CurrentLongitude", v); }
        public void setEndStationGTFSID(String v) { set("EndStationGTFSID", v); }
        public void setRouteName(String v) { set("RouteName", v); }
    }

    /**
     * Code 1256. Its alternatives share C_class_AltRoute with GetRouteForBrowserResponse but use
     * their own distinct array type.
     */
    public static class Cmessage_SearchRouteAlternativesResponse extends Cmessage_Base {
        public Cmessage_SearchRouteAlternativesResponse() { super(1256); }
        public Cgroup_AltRoutes[] getAltRoutes() { return get("AltRoutes", Cgroup_AltRoutes[].class); }

        public static class Cgroup_AltRoutes extends C_class_AltRoute {}
    }

    /**
     * Code 1048. FavoriteRoutes go in through allocateFavoriteRoutes; StartTime is a Timestamp and
     * MaxDaysAhead an Integer.
     */
    public static class Cmessage_SearchRoutesForBrowserRequest extends Cmessage_Base {
        public Cmessage_SearchRoutesForBrowserRequest() { super(1048); }
        /**
         * A negative n throws NegativeArraySizeException before allocate runs.
         */
        public Cgroup_FavoriteRoutes[] allocateFavoriteRoutes(int n) { return allocate("FavoriteRoutes", new Cgroup_FavoriteRoutes[n]); }
        public void setCompanyName(String v) { set("CompanyName", v); }
        public void setForNextBus(Boolean v) { set("ForNextBus", v); }
        public void setFullDayScheduledTimes(Boolean v) { set("FullDayScheduledTimes", v); }
        public void setFullFormatScheduledTimes(Boolean v) { set("FullFormatScheduledTimes", v); }
        public void setLatitudeFrom(Double v) { set("LatitudeFrom", v); }
        public void setLongitudeFrom(Double v) { set("LongitudeFrom", v); }
        public void setMaxDaysAhead(Integer v) { set("MaxDaysAhead", v); }
        public void setNearbyStopsGTFSIDs(String v) { set("NearbyStopsGTFSIDs", v); }
        public void setRouteName(String v) { set("RouteName", v); }
        public void setRoutesIDs(String v) { set("RoutesIDs", v); }
        public void setSearchRoutesType(Integer v) { set("SearchRoutesType", v); }
        public void setSearchText(String v) { set("SearchText", v); }
        public void setStartTime(Timestamp v) { set("StartTime", v); }
        public void setWithStationDescription(Boolean v) { set("WithStationDescription", v); }

        /**
         * A request entry that can also be read: StopsGTFSIDs has both a getter and a setter,
         * while the other fields have only setters.
         */
        public static class Cgroup_FavoriteRoutes extends CFIXObject {
            public String getStopsGTFSIDs() { return get("StopsGTFSIDs", String.class); }
            public void setCompanyID(Integer v) { set("CompanyID", v); }
            public void setEndStationGTFSID(String v) { set("EndStationGTFSID", v); }
            public void setFavoritesSelectionType(Integer v) { set("FavoritesSelectionType", v); }
            public void setGTFSStopID(String v) { set("GTFSStopID", v); }
            public void setRouteGTFSID(String v) { set("RouteGTFSID", v); }
            public void setRouteName(String v) { set("RouteName", v); }
            public void setStopsGTFSIDs(String v) { set("StopsGTFSIDs", v); }
        }
    }

    /**
     * Code 1049. Routes can be read, and they can also be replaced as a whole with setRoutes,
     * which stores the given array under the same field name.
     */
    public static class Cmessage_SearchRoutesForBrowserResponse extends Cmessage_Base {
        public Cmessage_SearchRoutesForBrowserResponse() { super(1049); }
        public Double getLatitudeFrom() { return get("LatitudeFrom", Double.class); }
        public Double getLongitudeFrom() { return get("LongitudeFrom", Double.class); }
        public Boolean getRouteNameIsAlpha() { return get("RouteNameIsAlpha", Boolean.class); }
        public Cgroup_Routes[] getRoutes() { return get("Routes", Cgroup_Routes[].class); }
        public String getSystemMessage() { return get("SystemMessage", String.class); }
        public String getTopAd() { return get("TopAd", String.class); }
        /**
         * Writes under the same Routes name that getRoutes reads, so a filtered or reordered array
         * set here is what later reads and the text form see.
         */
        public void setRoutes(Cgroup_Routes[] v) { set("Routes", v); }

        /**
         * A route entry that is read and rewritten in place, and copyFrom takes only this class.
         * The NearBy-prefixed fields are a separate set from the FirstStation and EndStation
         * fields.
         */
        public static class Cgroup_Routes extends CFIXObject {
            public void copyFrom(Cgroup_Routes src) { copyFields(src); }
            public Integer getCompanyID() { return get("CompanyID", Integer.class); }
            public String getCompanyName() { return get("CompanyName", String.class); }
            public String getEndStationDescription() { return get("EndStationDescription", String.class); }
            public String getEndStationGTFSID() { return get("EndStationGTFSID", String.class); }
            public String getEndStationName() { return get("EndStationName", String.class); }
            public String getEndStopDock() { return get("EndStopDock", String.class); }
            public String getEndStopFloor() { return get("EndStopFloor", String.class); }
            public String getFileLevelGTFSID() { return get("FileLevelGTFSID", String.class); }
            public String getFirstStationDescription() { return get("FirstStationDescription", String.class); }
            public String getFirstStationGTFSID() { return get("FirstStationGTFSID", String.class); }
            public String getFirstStationName() { return get("FirstStationName", String.class); }
            public String getFirstStopDock() { return get("FirstStopDock", String.class); }
            public String getFirstStopFloor() { return get("FirstStopFloor", String.class); }
            public String getGTFSDirection() { return get("GTFSDirection", String.class); }
            public String getGTFSID() { return get("GTFSID", String.class); }
            public Integer getNearByDistance() { return get("NearByDistance", Integer.class); }
            public Boolean getNearByDropOffAllowed() { return get("NearByDropOffAllowed", Boolean.class); }
            public Integer getNearByGTFSSeq() { return get("NearByGTFSSeq", Integer.class); }
            public Double getNearByLatitude() { return get("NearByLatitude", Double.class); }
            public Double getNearByLongitude() { return get("NearByLongitude", Double.class); }
            public Boolean getNearByPickUpAllowed() { return get("NearByPickUpAllowed", Boolean.class); }
            public Long getNearByRouteStationID() { return get("NearByRouteStationID", Long.class); }
            public String getNearByStationDescription() { return get("NearByStationDescription", String.class); }
            public String getNearByStationGTFSID() { return get("NearByStationGTFSID", String.class); }
            public Long getNearByStationID() { return get("NearByStationID", Long.class); }
            public String getNearByStationName() { return get("NearByStationName", String.class); }
            public String getNearByStopDock() { return get("NearByStopDock", String.class); }
            public String getNearByStopFloor() { return get("NearByStopFloor", String.class); }
            public String getNearByStopTimes() { return get("NearByStopTimes", String.class); }
            public Boolean getNearByWrongLocation() { return get("NearByWrongLocation", Boolean.class); }
            public String getRouteAd() { return get("RouteAd", String.class); }
            public String getRouteCommonID() { return get("RouteCommonID", String.class); }
            public String getRouteDescription() { return get("RouteDescription", String.class); }
            public Long getRouteID() { return get("RouteID", Long.class); }
            public String getRouteName() { return get("RouteName", String.class); }
            public Boolean getRouteNameIsAlpha() { return get("RouteNameIsAlpha", Boolean.class); }
            public Integer getStopTimesDayOffset() { return get("StopTimesDayOffset", Integer.class); }
            public String getVehicleRef() { return get("VehicleRef", String.class); }
            public void setCompanyID(Integer v) { set("CompanyID", v); }
            public void setCompanyName(String v) { set("CompanyName", v); }
            public void setEndStationDescription(String v) { set("EndStationDescription", v); }
            public void setEndStationGTFSID(String v) { set("EndStationGTFSID", v); }
            public void setEndStationName(String v) { set("EndStationName", v); }
            public void setFirstStationDescription(String v) { set("FirstStationDescription", v); }
            public void setFirstStationGTFSID(String v) { set("FirstStationGTFSID", v); }
            public void setFirstStationName(String v) { set("FirstStationName", v); }
            public void setGTFSDirection(String v) { set("GTFSDirection", v); }
            public void setGTFSID(String v) { set("GTFSID", v); }
            public void setNearByDistance(Integer v) { set("NearByDistance", v); }
            public void setNearByGTFSSeq(Integer v) { set("NearByGTFSSeq", v); }
            public void setNearByLatitude(Double v) { set("NearByLatitude", v); }
            public void setNearByLongitude(Double v) { set("NearByLongitude", v); }
            public void setNearByStationDescription(String v) { set("NearByStationDescription", v); }
            public void setNearByStationGTFSID(String v) { set("NearByStationGTFSID", v); }
            public void setNearByStationID(Long v) { set("NearByStationID", v); }
            public void setNearByStationName(String v) { set("NearByStationName", v); }
            public void setRouteCommonID(String v) { set("RouteCommonID", v); }
            public void setRouteID(Long v) { set("RouteID", v); }
            public void setRouteName(String v) { set("RouteName", v); }
            public void setRouteNameIsAlpha(Boolean v) { set("RouteNameIsAlpha", v); }
            public void setVehicleRef(String v) { set("VehicleRef", v); }
        }
    }

    /**
     * Code 1151. Its field names match C_class_NativeTripPlanParams (DepartureArrivalType,
     * StartTime, the three MaxWalkingDistance fields, ToFromType, TransportationType), so a stored
     * plan's values can be copied across by name.
     */
    public static class Cmessage_TripPlanRequest extends Cmessage_Base {
        public Cmessage_TripPlanRequest() { super(1151); }
        public void setDepartureArrivalType(Integer v) { set("DepartureArrivalType", v); }
        public void setLatitudeFrom(Double v) { set("LatitudeFrom", v); }
        public void setLatitudeTo(Double v) { set("LatitudeTo", v); }
        public void setLongitudeFrom(Double v) { set("LongitudeFrom", v); }
        public void setLongitudeTo(Double v) { set("LongitudeTo", v); }
        public void setMaxTripPlansCount(Integer v) { set("MaxTripPlansCount", v); }
        public void setMaxWalkingDistanceEnd(Integer v) { set("MaxWalkingDistanceEnd", v); }
        public void setMaxWalkingDistanceStart(Integer v) { set("MaxWalkingDistanceStart", v); }
        public void setMaxWalkingDistanceTransffer(Integer v) { set("MaxWalkingDistanceTransffer", v); }
        public void setStartTime(Timestamp v) { set("StartTime", v); }
        public void setStationFromGTFSID(String v) { set("StationFromGTFSID", v); }
        public void setStationToGTFSID(String v) { set("StationToGTFSID", v); }
        public void setToFromType(Integer v) { set("ToFromType", v); }
        public void setTransportationType(Integer v) { set("TransportationType", v); }
    }

    /**
     * Code 1152. Each plan holds its own Routes group, one level deeper than the other groups
     * here.
     */
    public static class Cmessage_TripPlanResponse extends Cmessage_Base {
        public Cmessage_TripPlanResponse() { super(1152); }
        public String getNotificationText() { return get("NotificationText", String.class); }
        public Cgroup_Plans[] getPlans() { return get("Plans", Cgroup_Plans[].class); }

        /**
         * A plan entry. fromString fills it from text through parseFields and reports the outcome
         * as a boolean, copyFrom copies another plan, and two setters adjust a received plan.
         */
        public static class Cgroup_Plans extends CFIXObject {
            public void copyFrom(Cgroup_Plans src) { copyFields(src); }
            public boolean fromString(String s) { return parseFields(s); }
            public Integer getDistanceToEnd() { return get("DistanceToEnd", Integer.class); }
            public Integer getDistanceToStart() { return get("DistanceToStart", Integer.class); }
            public Integer getEndMinute() { return get("EndMinute", Integer.class); }
            public Integer getEndMinuteSTD() { return get("EndMinuteSTD", Integer.class); }
            public Long getPlanID() { return get("PlanID", Long.class); }
            public Cgroup_Routes[] getRoutes() { return get("Routes", Cgroup_Routes[].class); }
            public Integer getStartMinute() { return get("StartMinute", Integer.class); }
            public Timestamp getStartTime() { return get("StartTime", Timestamp.class); }
            public void setDistanceFromFirstRouteStart(Integer v) { set("DistanceFromFirstRouteStart", v); }
            public void setPlanID(Long v) { set("PlanID", v); }

            /**
             * One leg of a plan, read-only apart from the two walking distances. EndMinute and
             * StartMinute also have STD variants, which are separate Integer fields.
             */
            public static class Cgroup_Routes extends CFIXObject {
                public Integer getCompanyID() { return get("CompanyID", Integer.class); }
                public String getDepartureTimes() { return get("DepartureTimes", String.class); }
                public String getDropOffGTFSDock() { return get("DropOffGTFSDock", String.class); }
                public String getDropOffGTFSFloor() { return get("DropOffGTFSFloor", String.class); }
                public String getDropOffStationGTFSID() { return get("DropOffStationGTFSID", String.class); }
                public String getDropOffStationName() { return get("DropOffStationName", String.class); }
                public Integer getDropOffStationSeq() { return get("DropOffStationSeq", Integer.class); }
                public String getDropOffStopTimes() { return get("DropOffStopTimes", String.class); }
                public Integer getEndMinute() { return get("EndMinute", Integer.class); }
                public Integer getEndMinuteSTD() { return get("EndMinuteSTD", Integer.class); }
                public String getEndStationGTFSID() { return get("EndStationGTFSID", String.class); }
                public String getFileLevelGTFSID() { return get("FileLevelGTFSID", String.class); }
                public String getGTFSID() { return get("GTFSID", String.class); }
                public String getOtherRoutesNames() { return get("OtherRoutesNames", String.class); }
                public String getPickUpGTFSDock() { return get("PickUpGTFSDock", String.class); }
                public String getPickUpGTFSFloor() { return get("PickUpGTFSFloor", String.class); }
                public String getPickUpStationGTFSID() { return get("PickUpStationGTFSID", String.class); }
                public String getPickUpStationName() { return get("PickUpStationName", String.class); }
                public Integer getPickUpStationSeq() { return get("PickUpStationSeq", Integer.class); }
                public String getPickUpStopTimes() { return get("PickUpStopTimes", String.class); }
                public Integer getPickUpStopTimesIndex() { return get("PickUpStopTimesIndex", Integer.class); }
                public Double getRideFareApp() { return get("RideFareApp", Double.class); }
                public Long getRouteID() { return get("RouteID", Long.class); }
                public String getRouteName() { return get("RouteName", String.class); }
                public Integer getRouteType() { return get("RouteType", Integer.class); }
                public Integer getServiceFrequency() { return get("ServiceFrequency", Integer.class); }
                public Integer getStartMinute() { return get("StartMinute", Integer.class); }
                public Integer getStartMinuteSTD() { return get("StartMinuteSTD", Integer.class); }
                public Integer getWalkingDistance() { return get("WalkingDistance", Integer.class); }
                public Integer getWalkingDistanceToNextStop() { return get("WalkingDistanceToNextStop", Integer.class); }
                public void setWalkingDistance(Integer v) { set("WalkingDistance", v); }
                public void setWalkingDistanceToNextStop(Integer v) { set("WalkingDistanceToNextStop", v); }
            }
        }
    }

    /**
     * Code 1309, with setters only. AdBannerID is a Long and ClickType an Integer.
     */
    public static class Cmessage_UpdateAdBannerClickRequest extends Cmessage_Base {
        public Cmessage_UpdateAdBannerClickRequest() { super(1309); }
        public void setAdBannerID(Long v) { set("AdBannerID", v); }
        public void setBannerAdUnit(String v) { set("BannerAdUnit", v); }
        public void setClickData(String v) { set("ClickData", v); }
        public void setClickType(Integer v) { set("ClickType", v); }
    }

    /**
     * Code 1290. It writes the same eleven field names that Cgroup_NextBusAlerts reads, so an
     * alert read from code 1293 or 1291 can be sent back field by field.
     */
    public static class Cmessage_UpdateBusAlertRequest extends Cmessage_Base {
        public Cmessage_UpdateBusAlertRequest() { super(1290); }
        public void setAlertID(Long v) { set("AlertID", v); }
        public void setAlertTimeHigherThresholdMins(Integer v) { set("AlertTimeHigherThresholdMins", v); }
        public void setAlertTimeLowerThresholdMins(Integer v) { set("AlertTimeLowerThresholdMins", v); }
        public void setBusAlertWeekDays(Integer v) { set("BusAlertWeekDays", v); }
        public void setGTFSSeq(Integer v) { set("GTFSSeq", v); }
        public void setReminderMinutes(Integer v) { set("ReminderMinutes", v); }
        public void setReminderRepeatInterval(Integer v) { set("ReminderRepeatInterval", v); }
        public void setRouteGTFSID(String v) { set("RouteGTFSID", v); }
        public void setScheduledAlertTimeMins(Integer v) { set("ScheduledAlertTimeMins", v); }
        public void setStationGTFSID(String v) { set("StationGTFSID", v); }
        public void setVehicleRef(String v) { set("VehicleRef", v); }
    }

    /**
     * Code 1291. It returns alerts in the group type declared under GetBusAlertsListResponse.
     */
    public static class Cmessage_UpdateBusAlertResponse extends Cmessage_Base {
        public Cmessage_UpdateBusAlertResponse() { super(1291); }
        public Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts[] getNextBusAlerts() { return get("NextBusAlerts", Cmessage_GetBusAlertsListResponse.Cgroup_NextBusAlerts[].class); }
    }

    /**
     * Code 1307. Accuracy has the same primitive and boxed overload pair as
     * GetStationAtLocationRequest, and both overloads write one field.
     */
    public static class Cmessage_UpdateBusStopLocationRequest extends Cmessage_Base {
        public Cmessage_UpdateBusStopLocationRequest() { super(1307); }
        public void setAccuracy(Double v) { set("Accuracy", v); }
        public void setAccuracy(double v) { set("Accuracy", v); }
        public void setGTFSStopID(String v) { set("GTFSStopID", v); }
        public void setLatitude(Double v) { set("Latitude", v); }
        public void setLongitude(Double v) { set("Longitude", v); }
    }

    /**
     * Code 1305. The start point (StartLatitude, StartLongitude, StartAccuracy, StartMilli) is set
     * as plain numbers, and the rest of the trace as diff strings, which this class stores without
     * building them.
     */
    public static class Cmessage_UpdateGPSTraceRequest extends Cmessage_Base {
        public Cmessage_UpdateGPSTraceRequest() { super(1305); }
        public void setAccuracyDiffs(String v) { set("AccuracyDiffs", v); }
        public void setIndexOnTrail(Integer v) { set("IndexOnTrail", v); }
        public void setLatitudeDiffs(String v) { set("LatitudeDiffs", v); }
        public void setLongitudeDiffs(String v) { set("LongitudeDiffs", v); }
        public void setNextStopGTFSSeq(Integer v) { set("NextStopGTFSSeq", v); }
        public void setRouteGTFSID(String v) { set("RouteGTFSID", v); }
        public void setRouteNavID(String v) { set("RouteNavID", v); }
        public void setStartAccuracy(Integer v) { set("StartAccuracy", v); }
        public void setStartLatitude(Double v) { set("StartLatitude", v); }
        public void setStartLongitude(Double v) { set("StartLongitude", v); }
        public void setStartMilli(Long v) { set("StartMilli", v); }
        public void setTimeDiffs(String v) { set("TimeDiffs", v); }
        public void setTripDistance(Integer v) { set("TripDistance", v); }
    }

    /**
     * Code 1299. Sub-segments are added through allocateSubSegments, and each one is bounded by a
     * first and last IndexOnTrail and a stop pair.
     */
    public static class Cmessage_UpdateInterStopsBumpsRequest extends Cmessage_Base {
        public Cmessage_UpdateInterStopsBumpsRequest() { super(1299); }
        /**
         * A negative n throws NegativeArraySizeException before allocate runs.
         */
        public Cgroup_SubSegments[] allocateSubSegments(int n) { return allocate("SubSegments", new Cgroup_SubSegments[n]); }

        public static class Cgroup_SubSegments extends CFIXObject {
            public void setBumpsLevels(String v) { set("BumpsLevels", v); }
            public void setFirstIndexOnTrail(Integer v) { set("FirstIndexOnTrail", v); }
            public void setFirstStopGTFSID(String v) { set("FirstStopGTFSID", v); }
            public void setLastIndexOnTrail(Integer v) { set("LastIndexOnTrail", v); }
            public void setNextStopGTFSID(String v) { set("NextStopGTFSID", v); }
        }
    }

    /**
     * Code 1242, with setters only. VehicleTripDate is a String, while AimedDepartureTime and
     * LastAtStationTime are Timestamps.
     */
    public static class Cmessage_UpdateVehicleLocationRequest extends Cmessage_Base {
        public Cmessage_UpdateVehicleLocationRequest() { super(1242); }
        public void setAimedDepartureTime(Timestamp v) { set("AimedDepartureTime", v); }
        public void setCompanyID(Integer v) { set("CompanyID", v); }
        public void setDriverTripRecID(Long v) { set("DriverTripRecID", v); }
        public void setEndStationGTFSID(String v) { set("EndStationGTFSID", v); }
        public void setFileLevelGTFSID(String v) { set("FileLevelGTFSID", v); }
        public void setFinalUpdate(Boolean v) { set("FinalUpdate", v); }
        public void setLastAtStationTime(Timestamp v) { set("LastAtStationTime", v); }
        public void setLastGTFSStopID(String v) { set("LastGTFSStopID", v); }
        public void setLastGTFSStopSeq(Integer v) { set("LastGTFSStopSeq", v); }
        public void setLastIndexOnTrail(Integer v) { set("LastIndexOnTrail", v); }
        public void setLatitude(Double v) { set("Latitude", v); }
        public void setLongitude(Double v) { set("Longitude", v); }
        public void setRouteGTFSID(String v) { set("RouteGTFSID", v); }
        public void setRouteName(String v) { set("RouteName", v); }
        public void setVehicleJourneyRef(String v) { set("VehicleJourneyRef", v); }
        public void setVehicleRef(String v) { set("VehicleRef", v); }
        public void setVehicleTripDate(String v) { set("VehicleTripDate", v); }
    }

    /**
     * Code 1243. VehicleTripDate comes back as a String, as it was sent in code 1242.
     */
    public static class Cmessage_UpdateVehicleLocationResponse extends Cmessage_Base {
        public Cmessage_UpdateVehicleLocationResponse() { super(1243); }
        public Timestamp getAimedDepartureTime() { return get("AimedDepartureTime", Timestamp.class); }
        public Integer getLocationUpdateIntervalSeconds() { return get("LocationUpdateIntervalSeconds", Integer.class); }
        public String getVehicleJourneyRef() { return get("VehicleJourneyRef", String.class); }
        public String getVehicleRef() { return get("VehicleRef", String.class); }
        public String getVehicleTripDate() { return get("VehicleTripDate", String.class); }
    }

    /**
     * The route component behind both AltRoutes groups and C_class_NativeRoute. copyFrom takes any
     * C_class_AltRoute, so an entry of one subclass can be copied into another, and fromString
     * returns the boolean result of parseFields.
     */
    public static class C_class_AltRoute extends CFIXObject {
        public void copyFrom(C_class_AltRoute src) { copyFields(src); }
        public boolean fromString(String s) { return parseFields(s); }
        public Integer getCompanyID() { return get("CompanyID", Integer.class); }
        public String getCompanyName() { return get("CompanyName", String.class); }
        public String getFirstStopCity() { return get("FirstStopCity", String.class); }
        public String getFirstStopGTFSID() { return get("FirstStopGTFSID", String.class); }
        public String getFirstStopName() { return get("FirstStopName", String.class); }
        public String getGTFSDirection() { return get("GTFSDirection", String.class); }
        public String getLastStopCity() { return get("LastStopCity", String.class); }
        public String getLastStopGTFSID() { return get("LastStopGTFSID", String.class); }
        public String getLastStopName() { return get("LastStopName", String.class); }
        public Integer getNearByDistance() { return get("NearByDistance", Integer.class); }
        public String getNearByStopCity() { return get("NearByStopCity", String.class); }
        public String getNearByStopGTFSID() { return get("NearByStopGTFSID", String.class); }
        public String getNearByStopName() { return get("NearByStopName", String.class); }
        public String getRouteGTFSID() { return get("RouteGTFSID", String.class); }
        public Long getRouteID() { return get("RouteID", Long.class); }
        public String getRouteName() { return get("RouteName", String.class); }
        public void setCompanyID(Integer v) { set("CompanyID", v); }
        public void setCompanyName(String v) { set("CompanyName", v); }
        public void setFirstStopCity(String v) { set("FirstStopCity", v); }
        public void setFirstStopGTFSID(String v) { set("FirstStopGTFSID", v); }
        public void setFirstStopName(String v) { set("FirstStopName", v); }
        public void setGTFSDirection(String v) { set("GTFSDirection", v); }
        public void setLastStopCity(String v) { set("LastStopCity", v); }
        public void setLastStopGTFSID(String v) { set("LastStopGTFSID", v); }
        public void setLastStopName(String v) { set("LastStopName", v); }
        public void setNearByDistance(Integer v) { set("NearByDistance", v); }
        public void setNearByStopCity(String v) { set("NearByStopCity", v); }
        public void setNearByStopGTFSID(String v) { set("NearByStopGTFSID", v); }
        public void setNearByStopName(String v) { set("NearByStopName", v); }
        public void setRouteGTFSID(String v) { set("RouteGTFSID", v); }
        public void setRouteID(Long v) { set("RouteID", v); }
        public void setRouteName(String v) { set("RouteName", v); }
    }

    /**
     * The location component behind Cgroup_Locations and the location groups of
     * C_class_NativeTripPlanParams and C_class_TNativeLocalStorage. It keeps Latitude and
     * Longitude and RealLatitude and RealLongitude as separate Double fields.
     */
    public static class C_class_NativeLocation extends CFIXObject {
        public void copyFrom(C_class_NativeLocation src) { copyFields(src); }
        public boolean fromString(String s) { return parseFields(s); }
        public Double getAccuracy() { return get("Accuracy", Double.class); }
        public String getAddress() { return get("Address", String.class); }
        public String getCityName() { return get("CityName", String.class); }
        public String getDescription() { return get("Description", String.class); }
        public Boolean getFreeEntry() { return get("FreeEntry", Boolean.class); }
        public String getGTFSDock() { return get("GTFSDock", String.class); }
        public String getGTFSFloor() { return get("GTFSFloor", String.class); }
        public String getGTFSID() { return get("GTFSID", String.class); }
        public Integer getGTFSSeq() { return get("GTFSSeq", Integer.class); }
        public Timestamp getLastUpdateTime() { return get("LastUpdateTime", Timestamp.class); }
        public Double getLatitude() { return get("Latitude", Double.class); }
        public Double getLongitude() { return get("Longitude", Double.class); }
        public String getName() { return get("Name", String.class); }
        public Integer getNativeLocationFlags() { return get("NativeLocationFlags", Integer.class); }
        public Integer getNearByDistance() { return get("NearByDistance", Integer.class); }
        public Integer getProviderID() { return get("ProviderID", Integer.class); }
        public Double getRealLatitude() { return get("RealLatitude", Double.class); }
        public Double getRealLongitude() { return get("RealLongitude", Double.class); }
        public Long getRecordID() { return get("RecordID", Long.class); }
        public String getRegionCode() { return get("RegionCode", String.class); }
        public String getResourceID() { return get("ResourceID", String.class); }
        public Long getStationID() { return get("StationID", Long.class); }
        public void setAccuracy(Double v) { set("Accuracy", v); }
        public void setAddress(String v) { set("Address", v); }
        public void setCityName(String v) { set("CityName", v); }
        public void setDescription(String v) { set("Description", v); }
        public void setFreeEntry(Boolean v) { set("FreeEntry", v); }
        public void setGTFSDock(String v) { set("GTFSDock", v); }
        public void setGTFSFloor(String v) { set("GTFSFloor", v); }
        public void setGTFSID(String v) { set("GTFSID", v); }
        public void setGTFSSeq(Integer v) { set("GTFSSeq", v); }
        public void setLastUpdateTime(Timestamp v) { set("LastUpdateTime", v); }
        public void setLatitude(Double v) { set("Latitude", v); }
        public void setLongitude(Double v) { set("Longitude", v); }
        public void setName(String v) { set("Name", v); }
        public void setNativeLocationFlags(Integer v) { set("NativeLocationFlags", v); }
        public void setNearByDistance(Integer v) { set("NearByDistance", v); }
        public void setProviderID(Integer v) { set("ProviderID", v); }
        public void setRealLatitude(Double v) { set("RealLatitude", v); }
        public void setRealLongitude(Double v) { set("RealLongitude", v); }
        public void setRecordID(Long v) { set("RecordID", v); }
        public void setResourceID(String v) { set("ResourceID", v); }
        public void setStationID(Long v) { set("StationID", v); }
    }

    /**
     * Adds FreeEntry, LastUpdateTime and RouteNameIsAlpha to the shared route component;
     * Cgroup_RecentRoutes is built on it.
     */
    public static class C_class_NativeRoute extends C_class_AltRoute {
        public Boolean getFreeEntry() { return get("FreeEntry", Boolean.class); }
        public Timestamp getLastUpdateTime() { return get("LastUpdateTime", Timestamp.class); }
        public Boolean getRouteNameIsAlpha() { return get("RouteNameIsAlpha", Boolean.class); }
        public void setFreeEntry(Boolean v) { set("FreeEntry", v); }
        public void setLastUpdateTime(Timestamp v) { set("LastUpdateTime", v); }
        public void setRouteNameIsAlpha(Boolean v) { set("RouteNameIsAlpha", v); }
    }

    /**
     * Stored trip-plan parameters, not a message, so msgClasses never registers it.
     * FromToLocations holds its location slots as a group.
     */
    public static class C_class_NativeTripPlanParams extends CFIXObject {
        /**
         * Unframed: it appends plain toString text, unlike Cmessage_Base.Export, which wraps the
         * text with CFIXTransportHandler.FrameMessage.
         */
        public void Export(CMultiXBuffer out) { out.Append(toString()); }
        /**
         * n is the slot count; a negative n throws NegativeArraySizeException before allocate
         * runs.
         */
        public Cgroup_FromToLocations[] allocateFromToLocations(int n) { return allocate("FromToLocations", new Cgroup_FromToLocations[n]); }
        public void copyFrom(C_class_NativeTripPlanParams src) { copyFields(src); }
        public Integer getDepartureArrivalType() { return get("DepartureArrivalType", Integer.class); }
        public Boolean getFreeEntry() { return get("FreeEntry", Boolean.class); }
        public Cgroup_FromToLocations[] getFromToLocations() { return get("FromToLocations", Cgroup_FromToLocations[].class); }
        public Long getID() { return get("ID", Long.class); }
        public Boolean getIsFavorite() { return get("IsFavorite", Boolean.class); }
        public Timestamp getLastUpdateTime() { return get("LastUpdateTime", Timestamp.class); }
        public Integer getMaxWalkingDistanceEnd() { return get("MaxWalkingDistanceEnd", Integer.class); }
        public Integer getMaxWalkingDistanceStart() { return get("MaxWalkingDistanceStart", Integer.class); }
        public Integer getMaxWalkingDistanceTransffer() { return get("MaxWalkingDistanceTransffer", Integer.class); }
        public Timestamp getStartTime() { return get("StartTime", Timestamp.class); }
        public Integer getToFromType() { return get("ToFromType", Integer.class); }
        public Integer getTransportationType() { return get("TransportationType", Integer.class); }
        public Timestamp getTripEndTime() { return get("TripEndTime", Timestamp.class); }
        public String getTripPlanTitle() { return get("TripPlanTitle", String.class); }
        public Timestamp getTripStartTime() { return get("TripStartTime", Timestamp.class); }
        public void setDepartureArrivalType(Integer v) { set("DepartureArrivalType", v); }
        public void setFreeEntry(Boolean v) { set("FreeEntry", v); }
        public void setID(Long v) { set("ID", v); }
        public void setIsFavorite(Boolean v) { set("IsFavorite", v); }
        public void setLastUpdateTime(Timestamp v) { set("LastUpdateTime", v); }
        public void setMaxWalkingDistanceEnd(Integer v) { set("MaxWalkingDistanceEnd", v); }
        public void setMaxWalkingDistanceStart(Integer v) { set("MaxWalkingDistanceStart", v); }
        public void setMaxWalkingDistanceTransffer(Integer v) { set("MaxWalkingDistanceTransffer", v); }
        public void setStartTime(Timestamp v) { set("StartTime", v); }
        public void setToFromType(Integer v) { set("ToFromType", v); }
        public void setTransportationType(Integer v) { set("TransportationType", v); }
        public void setTripEndTime(Timestamp v) { set("TripEndTime", v); }
        public void setTripPlanTitle(String v) { set("TripPlanTitle", v); }
        public void setTripStartTime(Timestamp v) { set("TripStartTime", v); }

        public static class Cgroup_FromToLocations extends C_class_NativeLocation { public Cgroup_FromToLocations() { setFreeEntry(true); } } // an empty origin/destination slot (CTripPlanParams reads it unboxed)
    }

    /**
     * Not a message. It declares no typed fields, and Export appends its plain toString text
     * without a frame.
     */
    public static class C_class_TBrowserLocalStorage extends CFIXObject {
        public void Export(CMultiXBuffer out) { out.Append(toString()); }
    }

    /**
     * A local storage record, not a message, so msgClasses never registers it. Each list is a
     * group with its own allocate method, and RecentRoutes and RecentTripPlansParams can also be
     * replaced as a whole.
     */
    public static class C_class_TNativeLocalStorage extends CFIXObject {
        /**
         * Each allocate method creates an array of n slots of its own group type; a negative n
         * throws NegativeArraySizeException before allocate runs.
         */
        public Cgroup_FavoriteLocations[] allocateFavoriteLocations(int n) { return allocate("FavoriteLocations", new Cgroup_FavoriteLocations[n]); }
        public Cgroup_FavoriteRoutes[] allocateFavoriteRoutes(int n) { return allocate("FavoriteRoutes", new Cgroup_FavoriteRoutes[n]); }
        public Cgroup_FavoriteStops[] allocateFavoriteStops(int n) { return allocate("FavoriteStops", new Cgroup_FavoriteStops[n]); }
        public Cgroup_FavoriteTripPlansParams[] allocateFavoriteTripPlansParams(int n) { return allocate("FavoriteTripPlansParams", new Cgroup_FavoriteTripPlansParams[n]); }
        public Cgroup_RecentGPSLocations[] allocateRecentGPSLocations(int n) { return allocate("RecentGPSLocations", new Cgroup_RecentGPSLocations[n]); }
        public Cgroup_RecentLocations[] allocateRecentLocations(int n) { return allocate("RecentLocations", new Cgroup_RecentLocations[n]); }
        public Cgroup_RecentManualLocations[] allocateRecentManualLocations(int n) { return allocate("RecentManualLocations", new Cgroup_RecentManualLocations[n]); }
        public Cgroup_RecentRoutes[] allocateRecentRoutes(int n) { return allocate("RecentRoutes", new Cgroup_RecentRoutes[n]); }
        public Cgroup_RecentTripPlansParams[] allocateRecentTripPlansParams(int n) { return allocate("RecentTripPlansParams", new Cgroup_RecentTripPlansParams[n]); }
        public Cgroup_FavoriteLocations[] getFavoriteLocations() { return get("FavoriteLocations", Cgroup_FavoriteLocations[].class); }
        public Cgroup_FavoriteRoutes[] getFavoriteRoutes() { return get("FavoriteRoutes", Cgroup_FavoriteRoutes[].class); }
        public Cgroup_FavoriteStops[] getFavoriteStops() { return get("FavoriteStops", Cgroup_FavoriteStops[].class); }
        public Cgroup_FavoriteTripPlansParams[] getFavoriteTripPlansParams() { return get("FavoriteTripPlansParams", Cgroup_FavoriteTripPlansParams[].class); }
        public Integer getHomeScreenTabIndex() { return get("HomeScreenTabIndex", Integer.class); }
        public Integer getLastFavTypeUsed() { return get("LastFavTypeUsed", Integer.class); }
        public Integer getLastRouteInfoTabIndex() { return get("LastRouteInfoTabIndex", Integer.class); }
        public Integer getLastSearchTypeUsed() { return get("LastSearchTypeUsed", Integer.class); }
        /**
         * The three MaxWalkingDistance fields use the same names as in
         * C_class_NativeTripPlanParams and Cmessage_TripPlanRequest, but here they have only
         * getters.
         */
        public Integer getMaxWalkingDistanceEnd() { return get("MaxWalkingDistanceEnd", Integer.class); }
        public Integer getMaxWalkingDistanceStart() { return get("MaxWalkingDistanceStart", Integer.class); }
        public Integer getMaxWalkingDistanceTransffer() { return get("MaxWalkingDistanceTransffer", Integer.class); }
        public Cgroup_RecentGPSLocations[] getRecentGPSLocations() { return get("RecentGPSLocations", Cgroup_RecentGPSLocations[].class); }
        public Cgroup_RecentLocations[] getRecentLocations() { return get("RecentLocations", Cgroup_RecentLocations[].class); }
        public Cgroup_RecentManualLocations[] getRecentManualLocations() { return get("RecentManualLocations", Cgroup_RecentManualLocations[].class); }
        public Cgroup_RecentRoutes[] getRecentRoutes() { return get("RecentRoutes", Cgroup_RecentRoutes[].class); }
        public Cgroup_RecentTripPlansParams[] getRecentTripPlansParams() { return get("RecentTripPlansParams", Cgroup_RecentTripPlansParams[].class); }
        public Integer getRestartCount() { return get("RestartCount", Integer.class); }
        public Boolean getRouteNameIsAlpha() { return get("RouteNameIsAlpha", Boolean.class); }
        public void setHomeScreenTabIndex(Integer v) { set("HomeScreenTabIndex", v); }
        public void setLastFavTypeUsed(Integer v) { set("LastFavTypeUsed", v); }
        public void setLastRouteInfoTabIndex(Integer v) { set("LastRouteInfoTabIndex", v); }
        public void setLastSearchTypeUsed(Integer v) { set("LastSearchTypeUsed", v); }
        /**
         * Replaces the whole RecentRoutes list under the same name that getRecentRoutes and
         * allocateRecentRoutes use, so trimming or reordering the list goes through here.
         */
        public void setRecentRoutes(Cgroup_RecentRoutes[] v) { set("RecentRoutes", v); }
        public void setRecentTripPlansParams(Cgroup_RecentTripPlansParams[] v) { set("RecentTripPlansParams", v); }
        public void setRestartCount(Integer v) { set("RestartCount", v); }
        public void setRouteNameIsAlpha(Boolean v) { set("RouteNameIsAlpha", v); }

        /**
         * Favorite locations reuse the location component unchanged, and their constructor does
         * not set FreeEntry, unlike the GPS and manual slots.
         */
        public static class Cgroup_FavoriteLocations extends C_class_NativeLocation {}

        /**
         * A favorite route with its own Stops group. Stops can be allocated by count, or replaced
         * as a whole with setStops.
         */
        public static class Cgroup_FavoriteRoutes extends CFIXObject {
            public Cgroup_Stops[] allocateStops(int n) { return allocate("Stops", new Cgroup_Stops[n]); }
            public void copyFrom(Cgroup_FavoriteRoutes src) { copyFields(src); }
            public Boolean getAlwaysShowNearbyStop() { return get("AlwaysShowNearbyStop", Boolean.class); }
            public Integer getCompanyID() { return get("CompanyID", Integer.class); }
            public String getEndStationGTFSID() { return get("EndStationGTFSID", String.class); }
            public String getFirstStopCity() { return get("FirstStopCity", String.class); }
            public String getFirstStopName() { return get("FirstStopName", String.class); }
            public Boolean getFreeEntry() { return get("FreeEntry", Boolean.class); }
            public String getLastStopCity() { return get("LastStopCity", String.class); }
            public String getLastStopName() { return get("LastStopName", String.class); }
            public String getRouteGTFSID() { return get("RouteGTFSID", String.class); }
            public Long getRouteID() { return get("RouteID", Long.class); }
            public String getRouteName() { return get("RouteName", String.class); }
            public Boolean getShowOnMap() { return get("ShowOnMap", Boolean.class); }
            public Cgroup_Stops[] getStops() { return get("Stops", Cgroup_Stops[].class); }
            public void setAlwaysShowNearbyStop(Boolean v) { set("AlwaysShowNearbyStop", v); }
            public void setCompanyID(Integer v) { set("CompanyID", v); }
            public void setEndStationGTFSID(String v) { set("EndStationGTFSID", v); }
            public void setFirstStopCity(String v) { set("FirstStopCity", v); }
            public void setFirstStopName(String v) { set("FirstStopName", v); }
            public void setFreeEntry(Boolean v) { set("FreeEntry", v); }
            public void setLastStopCity(String v) { set("LastStopCity", v); }
            public void setLastStopName(String v) { set("LastStopName", v); }
            public void setLastUpdateTime(Timestamp v) { set("LastUpdateTime", v); }
            public void setRouteGTFSID(String v) { set("RouteGTFSID", v); }
            public void setRouteID(Long v) { set("RouteID", v); }
            public void setRouteName(String v) { set("RouteName", v); }
            public void setShowOnMap(Boolean v) { set("ShowOnMap", v); }
            public void setStops(Cgroup_Stops[] v) { set("Stops", v); }

            /**
             * A stop on a favorite route, identified by GTFSSeq and GTFSStopID, both readable and
             * writable.
             */
            public static class Cgroup_Stops extends CFIXObject {
                public Integer getGTFSSeq() { return get("GTFSSeq", Integer.class); }
                public String getGTFSStopID() { return get("GTFSStopID", String.class); }
                public void setGTFSSeq(Integer v) { set("GTFSSeq", v); }
                public void setGTFSStopID(String v) { set("GTFSStopID", v); }
            }
        }

        /**
         * A favorite stop with a nested Routes group, whose entries are write-only apart from
         * RouteGTFSID.
         */
        public static class Cgroup_FavoriteStops extends CFIXObject {
            public Cgroup_Routes[] allocateRoutes(int n) { return allocate("Routes", new Cgroup_Routes[n]); }
            public void copyFrom(Cgroup_FavoriteStops src) { copyFields(src); }
            public Boolean getFreeEntry() { return get("FreeEntry", Boolean.class); }
            public String getGTFSStopID() { return get("GTFSStopID", String.class); }
            public Boolean getMustHaveRoutes() { return get("MustHaveRoutes", Boolean.class); }
            public Cgroup_Routes[] getRoutes() { return get("Routes", Cgroup_Routes[].class); }
            public void setFreeEntry(Boolean v) { set("FreeEntry", v); }
            public void setGTFSStopID(String v) { set("GTFSStopID", v); }
            public void setLastUpdateTime(Timestamp v) { set("LastUpdateTime", v); }
            public void setMustHaveRoutes(Boolean v) { set("MustHaveRoutes", v); }
            public void setRoutes(Cgroup_Routes[] v) { set("Routes", v); }
            public void setStationName(String v) { set("StationName", v); }

            public static class Cgroup_Routes extends CFIXObject {
                public String getRouteGTFSID() { return get("RouteGTFSID", String.class); }
                public void setCompanyID(Integer v) { set("CompanyID", v); }
                public void setEndStationGTFSID(String v) { set("EndStationGTFSID", v); }
                public void setRouteGTFSID(String v) { set("RouteGTFSID", v); }
                public void setRouteID(Long v) { set("RouteID", v); }
                public void setRouteName(String v) { set("RouteName", v); }
            }
        }

        /**
         * Favorites and recents share C_class_NativeTripPlanParams, so one plan can be copied
         * between the two lists with copyFrom.
         */
        public static class Cgroup_FavoriteTripPlansParams extends C_class_NativeTripPlanParams {}

        // a new GPS or manual location slot is free until a location is stored in it (EBStorageManager reads it unboxed)
        public static class Cgroup_RecentGPSLocations extends C_class_NativeLocation { public Cgroup_RecentGPSLocations() { setFreeEntry(true); } }

        /**
         * Recent locations get no FreeEntry default from their constructor, unlike the GPS and
         * manual slots.
         */
        public static class Cgroup_RecentLocations extends C_class_NativeLocation {}

        public static class Cgroup_RecentManualLocations extends C_class_NativeLocation { public Cgroup_RecentManualLocations() { setFreeEntry(true); } }

        /**
         * Recent routes carry the extra fields of C_class_NativeRoute, so they keep LastUpdateTime
         * and RouteNameIsAlpha along with the shared route fields.
         */
        public static class Cgroup_RecentRoutes extends C_class_NativeRoute {}

        /**
         * The same trip-plan parameter type as the favorites list, with no fields of its own.
         */
        public static class Cgroup_RecentTripPlansParams extends C_class_NativeTripPlanParams {}
    }
}
