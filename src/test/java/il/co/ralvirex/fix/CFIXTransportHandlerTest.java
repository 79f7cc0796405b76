/*
 * Tests that the FIX transport handler rebuilds whole messages from the bytes appended to its
 * input buffer. The three cases are a frame split over two appends, two frames in one append, and
 * a frame with a damaged checksum digit. Each test exports a message into a CMultiXBuffer to get
 * real frame bytes, feeds them with AppendInBuf and then calls GetMessage. It checks both the
 * completion code and how many bytes are left in InBuf.
 */
package il.co.ralvirex.fix;

import static org.junit.Assert.assertEquals;

import il.co.ralvirex.Trailcorder.CTrailcorderFIX;
import il.co.ralvirex.Trailcorder.CTrailcorderFIX.Cmessage_Base;
import il.co.ralvirex.fix.CFIXTransportHandler.TCompletionCodes;

import java.util.Arrays;

import org.junit.Test;

public class CFIXTransportHandlerTest {

    /**
     * Returns the exported bytes of one complete frame, so each test works on what the handler
     * would really receive.
     */
    private static byte[] frame(String vehicleRef) {
        CTrailcorderFIX.Cmessage_Base msg = CTrailcorderFIX.createMessage(1289);
        msg.setField("VehicleRef", vehicleRef);
        msg.setField("Latitude", 32.1);
        CMultiXBuffer out = new CMultiXBuffer();
        msg.Export(out);
        return out.getData();
    }

    @Test
    public void messageInTwoPieces() {
        // The Hebrew text makes the VehicleRef multi-byte, so decoding is checked on more than
        // plain ASCII.
        byte[] data = frame("12-345-67 אוטובוס");
        CFIXTransportHandler handler = new CFIXTransportHandler(false, false);
        Cmessage_Base[] out = new Cmessage_Base[1];

        handler.AppendInBuf(Arrays.copyOf(data, 20));
        assertEquals(TCompletionCodes.MsgReceiveInProgress, handler.GetMessage(out));
        // An incomplete frame is kept whole in InBuf, all 20 bytes, so the next append can
        // complete it.
        assertEquals(20, handler.InBuf().Length());

        handler.AppendInBuf(Arrays.copyOfRange(data, 20, data.length));
        assertEquals(TCompletionCodes.NewMessageReceived, handler.GetMessage(out));
        assertEquals("12-345-67 אוטובוס", ((CTrailcorderFIX.Cmessage_HFWaitForVehicleLocationUpdateResponse) out[0]).getVehicleRef());
        assertEquals(0, handler.InBuf().Length());
    }

    @Test
    public void twoMessagesInOnePiece() {
        CMultiXBuffer both = new CMultiXBuffer();
        both.Append(frame("A"));
        both.Append(frame("B"));
        CFIXTransportHandler handler = new CFIXTransportHandler(false, false);
        handler.AppendInBuf(both.getData());

        StringBuilder refs = new StringBuilder();
        // Each GetMessage call must take exactly one frame off the buffer. Getting "AB" shows the
        // frames come out in arrival order.
        while (handler.InBuf().Length() > 0) {
            Cmessage_Base[] out = new Cmessage_Base[1];
            assertEquals(TCompletionCodes.NewMessageReceived, handler.GetMessage(out));
            refs.append(out[0].getField("VehicleRef"));
        }
        assertEquals("AB", refs.toString());
    }

    @Test
    public void garbageIsAnErrorAndConsumed() {
        byte[] data = frame("A");
        data[data.length - 3]++;  // checksum digit
        CFIXTransportHandler handler = new CFIXTransportHandler(false, false);
        handler.AppendInBuf(data);
        assertEquals(TCompletionCodes.MsgReceiveError, handler.GetMessage(new Cmessage_Base[1]));
        // The bad frame is removed as well, so later input is not stuck behind it.
        assertEquals(0, handler.InBuf().Length());
    }
}
