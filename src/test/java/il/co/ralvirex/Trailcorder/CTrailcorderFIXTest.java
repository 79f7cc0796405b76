/*
 * Checks that CTrailcorderFIX messages keep their type, header and fields through both encodings.
 * roundTrip compares each message with its parse from text and with its read back from exported
 * bytes through CFIXTransportHandler, and the cases cover plain fields, repeating groups, nested
 * groups and an unknown type.
 */
package il.co.ralvirex.Trailcorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_Base;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_GetStationAtLocationRequest;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_GetStationAtLocationResponse;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_TripPlanResponse;
import il.co.ralvirex.fix.CFIXTransportHandler;
import il.co.ralvirex.fix.CMultiXBuffer;
import il.co.ralvirex.fix.Timestamp;

import org.junit.Test;

public class CTrailcorderFIXTest {

    private static Cmessage_Base roundTrip(Cmessage_Base msg) {
        // The text form must parse back to identical text.
        Cmessage_Base fromText = CTrailcorderFIX.messageFromString(msg.toString());
        assertEquals(msg.toString(), fromText.toString());
        CMultiXBuffer bytes = new CMultiXBuffer();
        // The byte form must yield exactly one complete message whose text matches the original.
        msg.Export(bytes);
        CFIXTransportHandler reader = new CFIXTransportHandler(false, false);
        reader.AppendInBuf(bytes.getData());
        Cmessage_Base[] out = new Cmessage_Base[1];
        assertEquals(CFIXTransportHandler.TCompletionCodes.NewMessageReceived, reader.GetMessage(out));
        assertEquals(msg.toString(), out[0].toString());
        // The copy parsed from text is returned, so callers check typed getters on that path.
        return fromText;
    }

    @Test
    public void requestSurvivesTextAndBytes() {
        Cmessage_GetStationAtLocationRequest req = new Cmessage_GetStationAtLocationRequest();
        req.setLatitude(32.0853);
        req.setLongitude(34.781768);
        req.setAccuracy(12.5f);
        req.setClientWaypointID(1L);
        req.setHasValidLocation(true);
        req.setBaseQueryFlags(16);
        // Timestamp precision down to milliseconds must survive.
        req.header().setSendingTime(new Timestamp(1700000000123L));

        Cmessage_GetStationAtLocationRequest back = (Cmessage_GetStationAtLocationRequest) roundTrip(req);
        assertEquals(Integer.valueOf(1030), back.header().getMsgType());
        assertEquals(new Timestamp(1700000000123L), back.header().getSendingTime());
        assertEquals(Double.valueOf(34.781768), back.getLongitude());
        assertEquals(12.5, back.getField("Accuracy"));
        assertEquals(Boolean.TRUE, back.getField("HasValidLocation"));
        // Typed values come back from getField with their field types: Double, Boolean and Long.
        assertEquals(1L, back.getField("ClientWaypointID"));
    }

    @Test
    public void responseWithGroupsReadsAsItsClass() {
        // Built from its type number, so the generic path must still come back as the typed
        // response class, as the cast requires.
        Cmessage_Base msg = CTrailcorderFIX.createMessage(1031);
        // The value holds a pipe, a backslash and a newline, so escaping in both encodings is
        // exercised.
        msg.setField("RegionCode", "IL|TA\\x\nnext");
        // The third slot is left null, and the read-back group has length 2, so null entries are
        // not written.
        Cmessage_GetStationAtLocationResponse.Cgroup_Stations[] stations = new Cmessage_GetStationAtLocationResponse.Cgroup_Stations[3];
        for (int i = 0; i < 2; i++) {
            stations[i] = new Cmessage_GetStationAtLocationResponse.Cgroup_Stations();
            stations[i].setField("GTFSStopID", "10" + i);
            stations[i].setField("StationName", "תחנה " + i);
            stations[i].setField("StationID", String.valueOf(500 + i));
        }
        msg.setField("Stations", stations);

        Cmessage_GetStationAtLocationResponse back = (Cmessage_GetStationAtLocationResponse) roundTrip(msg);
        assertEquals("IL|TA\\x\nnext", back.getRegionCode());
        assertEquals(2, back.getStations().length);
        assertEquals("תחנה 1", back.getStations()[1].getStationName());
        // The StationID field was set as text and reads back as Long 501.
        assertEquals(Long.valueOf(501), back.getStations()[1].getStationID());
        // A field never set reads back as null.
        assertNull(back.getStations()[0].getLatitude());
    }

    @Test
    public void tripPlanNestedGroupsSurvive() {
        Cmessage_TripPlanResponse msg = new Cmessage_TripPlanResponse();
        Cmessage_TripPlanResponse.Cgroup_Plans plan = new Cmessage_TripPlanResponse.Cgroup_Plans();
        plan.setPlanID(7L);
        plan.setField("StartTime", new Timestamp(1700000000000L));
        Cmessage_TripPlanResponse.Cgroup_Plans.Cgroup_Routes leg = new Cmessage_TripPlanResponse.Cgroup_Plans.Cgroup_Routes();
        leg.setWalkingDistance(120);
        leg.setField("RouteName", "480");
        // The same route object appears twice, so each entry must be written separately.
        plan.setField("Routes", new Cmessage_TripPlanResponse.Cgroup_Plans.Cgroup_Routes[] { leg, leg });
        msg.setField("Plans", new Cmessage_TripPlanResponse.Cgroup_Plans[] { plan });
        msg.setField("NotificationText", "ok");

        Cmessage_TripPlanResponse back = (Cmessage_TripPlanResponse) roundTrip(msg);
        Cmessage_TripPlanResponse.Cgroup_Plans backPlan = back.getPlans()[0];
        assertEquals(Long.valueOf(7), backPlan.getPlanID());
        assertEquals(1700000000000L, backPlan.getStartTime().getTime());
        assertEquals(2, backPlan.getRoutes().length);
        assertEquals(Integer.valueOf(120), backPlan.getRoutes()[1].getWalkingDistance());

        // A group on its own must also rebuild from its text, nested routes included.
        Cmessage_TripPlanResponse.Cgroup_Plans fromIntent = new Cmessage_TripPlanResponse.Cgroup_Plans();
        assertTrue(fromIntent.fromString(backPlan.toString()));
        assertEquals("480", fromIntent.getRoutes()[0].getRouteName());
    }

    @Test
    public void unknownMsgTypeKeepsHeaderAndFields() {
        // A type with no class gives a plain Cmessage_Base that still keeps its header type and
        // unknown fields.
        Cmessage_Base msg = CTrailcorderFIX.messageFromString("MsgType=1226|enqueTime=x|");
        assertEquals(Cmessage_Base.class, msg.getClass());
        assertEquals(Integer.valueOf(1226), msg.header().getMsgType());
        assertEquals("x", msg.getField("enqueTime"));
        // Text that is not a message parses to null.
        assertNull(CTrailcorderFIX.messageFromString("no message"));
    }
}
