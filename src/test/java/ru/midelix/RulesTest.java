/*
 * Calls the model code in Rooms, Orders, Guests, TablePeriods, Func and DBHelper directly, without
 * going through screens. Each test works on the same reset reference data and the seeded order 7
 * with its booking 70. A test changes the in-memory objects, recalculates or reloads them, and
 * checks the numbers the screens rely on. Tests that change the default time zone restore it in
 * finally, since the whole JVM shares it.
 */
package ru.midelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.midelix.classes.Constant;
import ru.midelix.classes.Guest;
import ru.midelix.classes.Order;
import ru.midelix.classes.OrderRoom;

/**
 * The rules the jobs rest on: prices, discount, status, busy rooms, periods, and the booking's
 * storage.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() throws Exception {
        Hotel.reset();
        Hotel.seedReference();
        Hotel.seedBooking(1, "Иванов Иван Петрович", "79001234567", 7, 70, Hotel.ROOM_LUX1, 1, 4);
        Hotel.launch();
    }

    private static List<Integer> none() {
        // A fresh list on each call, since the busy checks take the bookings to ignore and one
        // test adds to its own list.
        return new ArrayList<>();
    }

    @Test
    public void pricePerRoomPerPersonWithMinimumAndExtras() {
        SparseIntArray dops = new SparseIntArray();
        dops.put(Hotel.DOP_BED, 1);
        dops.put(Hotel.DOP_BREAKFAST, 2);
        // Only the bed is part of the price; breakfast counts for a contract price only.
        assertEquals(1500, Rooms.getPriceByDay(Hotel.LUX, Hotel.day(1), 2, 0, 0, dops, false));
        assertEquals(2100, Rooms.getPriceByDay(Hotel.LUX, Hotel.day(1), 2, 0, 0, dops, true));
        // The per-person Comfort price counts only after the room types and prices are loaded
        // again.
        Hotel.db().execSQL("update roomprices set forperson = 1, price = 700, pricemin = 2000 where roomtypeid = " + Hotel.COMFORT);
        Rooms.loadRoomTypes();
        Rooms.loadRoomPrices();
        // Two people at 700 make 1400, below the 2000 minimum, so the price is 2000; a third
        // person makes 3 × 700 = 2100.
        assertEquals(2000, Rooms.getPriceByDay(Hotel.COMFORT, Hotel.day(1), 2, 0, 0, new SparseIntArray(), false));
        assertEquals(2100, Rooms.getPriceByDay(Hotel.COMFORT, Hotel.day(1), 2, 1, 0, new SparseIntArray(), false));
        // No loaded price covers day 800, so the price is 0.
        assertEquals(0, Rooms.getPriceByDay(Hotel.COMFORT, Hotel.day(800), 2, 1, 0, new SparseIntArray(), false));
    }

    @Test
    public void longStaysGetTheAutoDiscountExceptHouses() {
        Order order = Orders.orders.get(7);
        OrderRoom or = order.getOrderrooms().get(0);
        // Day 1 to day 9 is 8 nights, enough for the 10 %.
        or.setDate2(Hotel.day(9));
        order.priceCalc();
        order.discountCalc();
        assertEquals(10, order.getDiscount());
        // A move continues the stay: 4 nights, then 4 more in another room.
        or.setDate2(Hotel.day(5));
        // addOrderRoom returns the new booking's id, which then finds the booking in
        // Orders.orderRooms.
        int second = order.addOrderRoom(order.getId());
        OrderRoom next = Orders.orderRooms.get(second);
        next.setRoomtypeid(Hotel.LUX);
        next.setDate1(Hotel.day(5));
        next.setDate2(Hotel.day(9));
        next.setTime1(14);
        next.setTime2(11);
        order.priceCalc();
        order.discountCalc();
        assertEquals(10, order.getDiscount());
        // A House booking in the order removes the discount; discountCalc alone is enough to see
        // it.
        next.setRoomtypeid(Hotel.HOUSE);
        order.discountCalc();
        assertEquals(0, order.getDiscount());
    }

    @Test
    public void statusFollowsPrepaymentAndPayments() {
        Order order = Orders.orders.get(7);
        order.calcStatus();
        assertEquals(Constant.ORDERS_STATUS_BRON, order.getStatus());
        order.setPre(1000);
        order.calcStatus();
        assertEquals(Constant.ORDERS_STATUS_BRON_PRE, order.getStatus());
        order.setPrepay(1000);
        order.calcStatus();
        assertEquals(Constant.ORDERS_STATUS_BRON_PREPAY, order.getStatus());
        // Once the stay has begun, only full payment counts.
        order.getOrderrooms().get(0).setDate1(Hotel.day(-1));
        order.calcStatus();
        assertEquals(Constant.ORDERS_STATUS_BRON_PRE, order.getStatus());
        // Paying the full amount brings the status back to BRON_PREPAY.
        order.addPayment(order.getAmount());
        order.calcStatus();
        assertEquals(Constant.ORDERS_STATUS_BRON_PREPAY, order.getStatus());
    }

    @Test
    public void busyRoomsRespectCheckInAndCheckOutHours() {
        // Order 7 holds Л1 from day 1 at 14 to day 4 at 11.
        assertTrue(Orders.isBusy(Hotel.ROOM_LUX1, Hotel.day(2), 14, Hotel.day(3), 11, none()));
        // Arriving on day 4 at the check-in hour 12, after order 7 leaves at 11, is free; arriving
        // at 10 is not.
        assertFalse(Orders.isBusy(Hotel.ROOM_LUX1, Hotel.day(4), 12, Hotel.day(6), 11, none()));
        assertTrue(Orders.isBusy(Hotel.ROOM_LUX1, Hotel.day(4), 10, Hotel.day(6), 11, none()));
        // Leaving on day 1 at 11, before order 7 arrives at 14, is free; leaving at 15 is not.
        assertFalse(Orders.isBusy(Hotel.ROOM_LUX1, Hotel.day(-2), 12, Hotel.day(1), 11, none()));
        assertTrue(Orders.isBusy(Hotel.ROOM_LUX1, Hotel.day(-2), 12, Hotel.day(1), 15, none()));
        // Arriving before the period begins, the stay still runs into order 7.
        assertTrue(Orders.isBusy(Hotel.ROOM_LUX1, Hotel.day(-12), 12, Hotel.day(2), 11, none()));
        List<Integer> self = none();
        self.add(70);
        // With booking 70 listed to ignore, the booking is not found busy against itself.
        assertFalse(Orders.isBusy(Hotel.ROOM_LUX1, Hotel.day(2), 14, Hotel.day(3), 11, self));
        assertFalse(Orders.isBusy(Hotel.ROOM_LUX2, Hotel.day(2), 14, Hotel.day(3), 11, none()));
        // Moving order 7 into Л2 makes nothing there move out; a booking in Л1 would have to.
        assertEquals(none(), Orders.getDependsRoom(Hotel.ROOM_LUX2, self));
    }

    @Test
    public void periodOfADateRangeIsTheLoadedOneHoldingIt() {
        assertEquals(Hotel.PERIOD, TablePeriods.getIdBetweenDate(Hotel.day(1), Hotel.day(4)));
        // No loaded period holds day 1 to day 40, so the id is 0.
        assertEquals(0, TablePeriods.getIdBetweenDate(Hotel.day(1), Hotel.day(40)));
    }

    @Test
    public void bookingSavedReadsBackTheSameAfterReload() {
        Order order = Orders.orders.get(7);
        OrderRoom or = order.getOrderrooms().get(0);
        // The departure hour, the counts and the extras change and the booking is saved, followed
        // by the guest's name and a new phone, before everything is read again.
        or.setTime2(15);
        or.setPeople2(1);
        or.setPeople3(1);
        or.getDops().put(Hotel.DOP_BED, 1);
        or.getDops().put(Hotel.DOP_PLACE, 2);
        or.save();
        Guests.setFIO(1, "Иванов  Иван");
        Guests.save(1);
        Guests.addPhone(Hotel.app(), 1, "79990001122", "раб");

        // The reads below come after these loads, so they check what was stored.
        Guests.loadGuests(Hotel.app());
        Guests.loadPhones(Hotel.app());
        Orders.loadOrder(Hotel.app());
        Orders.loadOrderRooms(Hotel.app());
        Orders.loadOrderRoomDops(Hotel.app());
        OrderRoom back = Orders.orderRooms.get(70);
        assertEquals(Hotel.day(1), back.getDate1());
        assertEquals(14, back.getTime1());
        assertEquals(Hotel.day(4), back.getDate2());
        assertEquals(15, back.getTime2());
        assertEquals("2в1р1м", back.getPeopleStr());
        assertEquals("Доп. кровать\n2xДоп. место", back.getDopsStr());
        assertEquals(2, Guests.getPhoneSize(1));
        // Index 1 is the phone just added, after the seeded phone at index 0.
        assertEquals("раб", Guests.getPhoneDescr(1, 1));
        Guest guest = Guests.getGuest(1);
        assertEquals("Иванов  Иван", guest.getFio());
        assertEquals("Иванов И.", guest.getShortFIO());
        assertEquals("Иванов", guest.getFirstFIO());
        assertEquals(7, guest.getLastOrderId());
        // Extras 5 and 6 make the room 3 places plus 2 in the prepayment text.
        back.getOrder().priceCalc();
        assertTrue(back.getOrder().getSMSpre(0, "", false).contains("3+2 местн. люкс"));
    }

    @Test
    public void monthDaysCountedAcrossTheClockChange() {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Berlin"));
        try {
            // Month 10 has 31 days and a clock change in this zone; the count must not lose a day
            // to the shifted hour.
            assertEquals(31, Func.getCountDayInMonth(2026, 10));
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void databaseOfVersion20IsUpgradedToTheLatestSchema() {
        // Builds a version 20 database with just two of the old tables.
        android.database.sqlite.SQLiteDatabase old = Hotel.app().openOrCreateDatabase("old", 0, null);
        old.execSQL("create table roomtypes (id integer primary key,name text,returnbefor text,notreturn int)");
        old.execSQL("create table stp (id integer primary key autoincrement,autodiscount int,orgname text,autodiscountday int,autodiscountvalue int,order_in int,order_out int)");
        old.setVersion(20);
        old.close();
        // Opening it through DBHelper at DB_VERSION runs the upgrade; the statements that follow
        // fail unless dopavail and the columns parseplace and cellwidth exist.
        android.database.sqlite.SQLiteDatabase db = new ru.midelix.classes.DBHelper(Hotel.app(), "old", null, Constant.DB_VERSION).getWritableDatabase();
        db.execSQL("insert into dopavail (roomtypeid, dopid) values (1, 1)");
        db.execSQL("update roomtypes set parseplace = 1");
        db.execSQL("update stp set cellwidth = 40");
        assertEquals(Constant.DB_VERSION, db.getVersion());
        db.close();
    }

    @Test
    public void unsetDatesStayUnsetAfterReloadEastOfGreenwich() {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Europe/Moscow"));
        try {
            // A booking added without dates stores 0 for both of them.
            int id = Orders.orders.get(7).addOrderRoom(7);
            Orders.loadOrderRooms(Hotel.app());
            OrderRoom empty = Orders.orderRooms.get(id);
            // In a zone east of Greenwich, a 0 must read back as 0, not moved by the zone's
            // offset.
            assertEquals(0, empty.getDate1());
            assertEquals(0, empty.getDate2());
        } finally {
            java.util.TimeZone.setDefault(zone);
        }
    }
}
