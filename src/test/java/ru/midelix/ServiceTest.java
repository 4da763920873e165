/*
 * Robolectric tests of two background paths of the app: a broadcast that rebuilds the booking grid
 * row by row, and phone-state broadcasts that open the caller's order and write call records.
 * setUp seeds reference data and one booking (order 7, order-room 70, room ROOM_LUX1) for the
 * guest's number, then launches the main activity. Each test then sends broadcasts through
 * Hotel.app() and drains them with Hotel.idle() before it asserts.
 */
package ru.midelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.telephony.TelephonyManager;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.midelix.classes.Constant;
import ru.midelix.classes.OrderRoom;
import ru.midelix.classes.Stp;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {

    @Before
    public void setUp() throws Exception {
        Hotel.reset();
        Hotel.seedReference();
        Hotel.seedBooking(1, "Иванов Иван", "79001234567", 7, 70, Hotel.ROOM_LUX1, 1, 4);
        Hotel.launch();
    }

    /**
     * Sends one phone-state change as the system would. It idles afterwards so the receivers have
     * run before the next state is sent.
     */
    private static void phone(String state, String number) {
        Hotel.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
        Hotel.idle();
    }

    @Test
    public void rebuildsOneRoomWhenABookingMoved() {
        // Moves order-room 70 from ROOM_LUX1 to ROOM_LUX2 and saves it, without telling the grid
        // yet.
        OrderRoom or = Orders.orderRooms.get(70);
        or.setRoomid(Hotel.ROOM_LUX2);
        or.save();
        // The rebuild is asked for per room, so both rooms are sent: the old row must drop the
        // booking and the new row must show it. If only ROOM_LUX2 were sent, ROOM_LUX1 would still
        // show 70 on day 1.
        for (int room : new int[]{Hotel.ROOM_LUX1, Hotel.ROOM_LUX2})
            Hotel.app().sendBroadcast(new Intent(Constant.BROADCAST_ACTION_TO).putExtra("Mode", Constant.BR_MAKE).putExtra("roomid", room));
        Hotel.idle();
        OrdersTable.Main grid = OrdersTable.mainTable.get(Hotel.PERIOD).mainTable;
        assertEquals(0, grid.table.get(Hotel.ROOM_LUX1).get(Hotel.day(1)).in);
        assertEquals(70, grid.table.get(Hotel.ROOM_LUX2).get(Hotel.day(1)).in);
    }

    @Test
    public void ringingGuestIsLoggedWithItsOrderAndLength() throws Exception {
        // A ringing event with no number comes first. The assertions below still expect exactly
        // one activity and one call record.
        phone(TelephonyManager.EXTRA_STATE_RINGING, null);
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+79001234567");
        // The same ringing number is repeated, yet only one call is logged (size 1 below).
        phone(TelephonyManager.EXTRA_STATE_RINGING, "+79001234567");
        Intent opened = shadowOf(Hotel.app()).getNextStartedActivity();
        assertEquals(ActivityOrder.class.getName(), opened.getComponent().getClassName());
        assertEquals(7, opened.getIntExtra("id", 0));
        // The number is kept without the leading "+" that the broadcast carried.
        assertEquals("79001234567", Stp.getGlobalPhoneNumber());

        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "+79001234567");
        // The sleep keeps the off-hook to idle span above two seconds, so the logged length falls
        // within the 2 to 9 second window asserted below.
        Thread.sleep(2100);
        phone(TelephonyManager.EXTRA_STATE_IDLE, "+79001234567");

        List<Map<String, String>> calls = Calls.getList("", false, false, false);
        assertEquals(1, calls.size());
        assertEquals("Иванов И.", calls.get(0).get("fio"));
        assertEquals("(Вх)  ", calls.get(0).get("t"));
        // The list shows the length as text such as "2 c.", so the unit is stripped before
        // parsing.
        int seconds = Integer.parseInt(calls.get(0).get("dest").replace(" c.", ""));
        assertTrue(seconds >= 2 && seconds < 10);
        assertEquals("7", calls.get(0).get("orderid"));
        // The guest's phone shares the call list, so the order's log shows the call.
        assertEquals(1, Guests.getAllLog(1).size());
        // The raw logcall row must hold the same seconds as the list, with the incoming type.
        Cursor c = Hotel.db().rawQuery("select dest, t, token from logcall", null);
        c.moveToFirst();
        assertEquals(seconds, c.getInt(0));
        assertEquals(Constant.LOG_CALL_IN, c.getInt(1));
        c.close();
    }

    @Test
    public void outgoingCallIsLoggedWithoutOpeningAnOrder() {
        // Off-hook with no ringing before it counts as an outgoing call, so no order activity is
        // started.
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK, "79005550000");
        phone(TelephonyManager.EXTRA_STATE_IDLE, "79005550000");
        assertEquals(null, shadowOf(Hotel.app()).getNextStartedActivity());
        // Filtering the list by the dialled number finds the record, which is marked outgoing and
        // carries a date.
        List<Map<String, String>> calls = Calls.getList("79005550000", false, false, false);
        assertEquals("(Исх) ", calls.get(0).get("t"));
        assertNotEquals("", calls.get(0).get("date"));
    }
}
