/*
 * Robolectric tests of the booking grid (ActivityOrders over the per-period grids in OrdersTable),
 * the day overview of ActivityCurrent and the list of ActivityAllOrders. setUp seeds a second
 * period and two bookings: order 7 in Л1 from day 1 to 4, order 8 in Л2 from day 5 to 7 and then
 * in К1 to day 9, with a car, pre 500 and a payment of 700 today. The tests change the static
 * caches Orders.orders and Orders.orderRooms directly, then rebuild with OrdersTable.make or
 * reopen a screen, so those changes live only in memory unless a move writes them back. The
 * helpers grid, layout and fab read that static state and the screen's views.
 */
package ru.midelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.midelix.classes.Constant;
import ru.midelix.classes.FloatingActionButton;
import ru.midelix.classes.PeopleAdapter;
import ru.midelix.classes.Stp;

/**
 * The booking grid, the day overview and the list of all orders.
 */
@RunWith(RobolectricTestRunner.class)
public class GridTest {

    @Before
    public void setUp() throws Exception {
        Hotel.reset();
        Hotel.seedReference();
        // Period 2 covers days 31 to 60 with main and load 0; it is built only when the first test
        // selects it.
        Hotel.insert("maintableperiod", "id", 2, "date1", Func.getStringDate(Hotel.day(31)), "date2", Func.getStringDate(Hotel.day(60)), "main", 0, "load", 0, "name", "Зима");
        Hotel.seedBooking(1, "Иванов Иван", "79001234567", 7, 70, Hotel.ROOM_LUX1, 1, 4);
        // Order 8 moves from Л2 to К1 on day 7, with a payment today and a car.
        Hotel.seedBooking(2, "Петров Петр", "79002223344", 8, 80, Hotel.ROOM_LUX2, 5, 7);
        // Order 8's second room starts on day 7, the day its Л2 room ends, which the day overview
        // lists as a move.
        Hotel.insert("orderrooms", "id", 81, "orderid", 8, "roomid", Hotel.ROOM_COMFORT, "roomtypeid", Hotel.COMFORT,
                "date1", Hotel.at(Hotel.day(7), 14), "date2", Hotel.at(Hotel.day(9), 11), "people1", 1, "people3", 1);
        // Transport 3 is the one seeded as Автомобиль, and its number shows in the list of staying
        // guests.
        Hotel.db().execSQL("update orders set transportid = 3, transportnumber = 'А001АА', pre = 500 where id = 8");
        Hotel.insert("payments", "orderid", 8, "date", Hotel.at(Hotel.day(0), 10), "count", 700);
        Hotel.launch();
    }

    /**
     * Gives null or throws until the period's grid is built; callers of period 2 wait for it
     * first.
     */
    private static OrdersTable.Main grid(int period) {
        return OrdersTable.mainTable.get(period).mainTable;
    }

    private static TableMainLayout layout() {
        return (TableMainLayout) OrdersTable.mainTable.get(Hotel.PERIOD).mainView;
    }

    /**
     * The button is looked for as the content's last child; a hidden button, or any other view
     * there, yields null, read as no button shown.
     */
    private static FloatingActionButton fab(ActivityOrders screen) {
        ViewGroup content = screen.findViewById(android.R.id.content);
        View last = content.getChildAt(content.getChildCount() - 1);
        return last instanceof FloatingActionButton && last.getVisibility() == View.VISIBLE ? (FloatingActionButton) last : null;
    }

    @Test
    public void gridShowsThePeriodAndOpensANewOrderForPickedCells() {
        ActivityController<ActivityOrders> controller = Hotel.open(ActivityOrders.class, null);
        ActivityOrders screen = controller.get();
        LinearLayout orders = screen.findViewById(R.id.llOrders);
        // The main period's grid is the first child of llOrders on opening.
        assertEquals(layout(), orders.getChildAt(0));
        // Today's column is chosen on opening, with no room: no button until a room's cells are picked.
        assertNull(fab(screen));
        HorizontalScrollView days = Hotel.find(layout(), HorizontalScrollView.class);
        int scrolled = days.getScrollX();
        long t = SystemClock.uptimeMillis();
        // The finger moves left by 200 px, so scrollX must grow once settle has run the scroll
        // frames.
        days.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
        days.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 10, 0));
        days.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 10, 0));
        Hotel.settle();
        assertTrue(days.getScrollX() > scrolled);
        // Two free cells of Л2, day 10 and day 12, are picked; the button then opens a new order
        // for that span and room.
        grid(Hotel.PERIOD).table.get(Hotel.ROOM_LUX2).get(Hotel.day(10)).vewFree.performClick();
        grid(Hotel.PERIOD).table.get(Hotel.ROOM_LUX2).get(Hotel.day(12)).vewFree.performClick();
        assertNotNull(fab(screen));
        fab(screen).performClick();
        Intent order = Hotel.nextStarted();
        assertEquals(ActivityOrder.class.getName(), order.getComponent().getClassName());
        assertEquals(Constant.ORDERS_TABLE_NEW_ORDER, order.getIntExtra("mode", 0));
        assertEquals(Hotel.day(10), order.getLongExtra("date1", 0));
        assertEquals(Hotel.day(12), order.getLongExtra("date2", 0));
        assertEquals(Hotel.ROOM_LUX2, order.getIntExtra("roomid", 0));

        // Order 7 now stays from day 1 to day 65, over the whole winter period.
        Orders.orderRooms.get(70).setDate2(Hotel.day(65));
        // The period id goes as a string; waitFor lets the build finish and put period 2's grid
        // into llOrders.
        screen.someEvent(Constant.SELECT_MAIN_TABLE_PERIOD, 0, "2");
        Hotel.waitFor(() -> OrdersTable.mainTable.get(2) != null && OrdersTable.mainTable.get(2).mainView == orders.getChildAt(0));
        // Order 7 now ends on day 65, so day 40 of Л1 in period 2 holds order room 70, and the
        // calendar has 30 days.
        assertEquals(30, grid(2).calend.size());
        assertEquals(70, grid(2).table.get(Hotel.ROOM_LUX1).get(Hotel.day(40)).live);

        // Built again for all rooms, the grid drops a cancelled order.
        Orders.orders.get(8).setActive(false);
        // Room 0 rebuilds every room; the cancelled order 8 leaves day 5 of Л2 with no arrival.
        OrdersTable.make(Hotel.app(), 0, 0);
        assertEquals(0, grid(Hotel.PERIOD).table.get(Hotel.ROOM_LUX2).get(Hotel.day(5)).in);

        // Closed, the screen hears no more broadcasts.
        controller.pause().stop().destroy();
        // Names starting with ActivityOrders' name also match its inner and anonymous classes, so
        // none of them may still be registered.
        for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(Hotel.app()).getRegisteredReceivers())
            assertFalse(w.broadcastReceiver.getClass().getName().startsWith(ActivityOrders.class.getName()));
    }

    @Test
    public void bookingsMoveToAFreeRoomOfTheSameType() {
        ActivityOrders screen = Hotel.open(ActivityOrders.class, null).get();
        // The first piece of order room 70 on the grid; its long press enters ORDERS_MOVE, and the
        // button moves on to ORDERS_MOVE_NEXT, waiting for the target room.
        View piece = Orders.orderRooms.get(70).getViewOnTable().get(0);
        piece.performLongClick();
        assertEquals(Constant.ORDERS_MOVE, layout().mode);
        fab(screen).performClick();
        assertEquals(Constant.ORDERS_MOVE_NEXT, layout().mode);

        // Another type is refused.
        layout().selected.clickRoom(Rooms.getRoom(Hotel.ROOM_COMFORT));
        assertEquals("Перенос разных типов номеров невозможен", ShadowToast.getTextOfLatestToast());
        layout().selected.clickRoom(Rooms.getRoom(Hotel.ROOM_LUX2));
        // Cleared so that sent reads only the broadcasts of this move.
        shadowOf(Hotel.app()).clearBroadcastIntents();
        fab(screen).performClick();
        // No booking is reported against itself.
        assertFalse(Hotel.sent(Constant.BR_TOAST));
        // Model and grid change at once; the database row follows later, so the test idles and
        // polls it, count returning the roomid read by getInt.
        assertEquals(Hotel.ROOM_LUX2, Orders.orderRooms.get(70).getRoomid());
        assertEquals(70, grid(Hotel.PERIOD).table.get(Hotel.ROOM_LUX2).get(Hotel.day(1)).in);
        Hotel.idle();
        Hotel.waitFor(() -> Hotel.count("select roomid from orderrooms where id = 70") == Hotel.ROOM_LUX2);
    }

    @Test
    public void moveIsRefusedWhereAFixedBookingStands() {
        // Order 8 has its room fixed and now stays in Л2 over the nights of order 7.
        Orders.orders.get(8).setFixroom(true);
        // Order 8 now starts on day 2, inside order 7's days 1 to 4 in the other Люкс room.
        Orders.orderRooms.get(80).setDate1(Hotel.day(2));
        ActivityOrders screen = Hotel.open(ActivityOrders.class, null).get();
        List<Integer> group = new ArrayList<>();
        group.add(70);
        List<Integer> depends = Orders.getDependsRoom(Hotel.ROOM_LUX2, group);
        assertTrue(depends.isEmpty());
        // Only Л2's row is cleared and rebuilt, after which it reads as busy for order room 70
        // coming from Л1.
        OrdersTable.clearRoomTable(Hotel.ROOM_LUX2);
        OrdersTable.make(Hotel.app(), Hotel.ROOM_LUX2, 0);
        assertTrue(Orders.isBusyGroup(Hotel.ROOM_LUX1, group, Hotel.ROOM_LUX2, depends));
        Orders.orderRooms.get(70).getViewOnTable().get(0).performLongClick();
        fab(screen).performClick();
        layout().selected.clickRoom(Rooms.getRoom(Hotel.ROOM_LUX2));
        // The refusal leaves order room 70 in Л1.
        assertEquals("Данный перенос невозможен", ShadowToast.getTextOfLatestToast());
        assertEquals(Hotel.ROOM_LUX1, Orders.orderRooms.get(70).getRoomid());

        // Not fixed, order 8 swaps into Л1, and only that move is logged for it.
        Orders.orders.get(8).setFixroom(false);
        layout().selected.clickRoom(Rooms.getRoom(Hotel.ROOM_LUX2));
        fab(screen).performClick();
        assertEquals(Hotel.ROOM_LUX2, Orders.orderRooms.get(70).getRoomid());
        assertEquals(Hotel.ROOM_LUX1, Orders.orderRooms.get(80).getRoomid());
        // After the swap no 'Перенос брони в Л2' line exists for order 8.
        assertEquals(0, Hotel.count("select count(*) from log where orderid = 8 and msg = 'Перенос брони в Л2'"));

        // Two bookings of one room on the same days are reported.
        shadowOf(Hotel.app()).clearBroadcastIntents();
        // Both bookings now lie in Л2 over days 1 to 4; rebuilding that row toasts each clash, and
        // the set folds repeated texts into one that names 8 then 7.
        Orders.orderRooms.get(80).setRoomid(Hotel.ROOM_LUX2);
        Orders.orderRooms.get(80).setDate1(Hotel.day(1));
        Orders.orderRooms.get(80).setDate2(Hotel.day(4));
        OrdersTable.clearRoomTable(Hotel.ROOM_LUX2);
        OrdersTable.make(Hotel.app(), Hotel.ROOM_LUX2, 0);
        Set<String> clashes = new HashSet<>();
        for (Intent i : shadowOf(Hotel.app()).getBroadcastIntents())
            if (i.getIntExtra("Mode", 0) == Constant.BR_TOAST) clashes.add(i.getStringExtra("text"));
        assertEquals(Collections.singleton("Косяк!!! Пересечение номеров 8 и 7"), clashes);
    }

    private static String footer(ListView list, int id) {
        // The totals row is the adapter's last item, built afresh without a convert view.
        View footer = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
        return ((TextView) footer.findViewById(id)).getText().toString();
    }

    /** A finger's tap on the list's last row, the totals. */
    private static void tapTotals(ListView list) {
        // The first settle lays the list out so its last child has a position; the tap lands on
        // that child's middle.
        Hotel.settle();
        View totals = list.getChildAt(list.getChildCount() - 1);
        float y = totals.getTop() + totals.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, y, 0));
        Hotel.settle();
    }

    @Test
    public void dayOverviewListsArrivalsDeparturesMovesStaysAndPayments() {
        ActivityCurrent screen = Hotel.open(ActivityCurrent.class, null).get();
        ListView pays = screen.findViewById(R.id.lvPays);
        // Today's payment of 700 by order 8 is shown with the order number and shortened name.
        assertEquals("8 Петров П.", Hotel.rows(pays).get(0).get("fio"));
        assertTrue(footer(pays, R.id.tvToPay).contains("700"));

        ListView days = screen.findViewById(R.id.lvDays);
        // The calendar starts 10 days back.
        shadowOf(days).performItemClick(11);
        List<Map<String, String>> in = Hotel.rows(screen.findViewById(R.id.lvIn));
        assertEquals(1, in.size());
        assertEquals("Иванов И.", in.get(0).get("fio"));
        assertEquals("14:00", in.get(0).get("time1"));
        assertEquals("2в0р0м", in.get(0).get("people"));
        tapTotals(screen.findViewById(R.id.lvIn));

        // Item 17 is day 7, when order 8 goes from Л2 to К1; item 16 is day 6, with order 8
        // staying with its car; item 14 is day 4, order 7's departure.
        shadowOf(days).performItemClick(17);
        ListView moves = screen.findViewById(R.id.lvMove);
        assertEquals("Л2 -> К1", Hotel.rows(moves).get(0).get("room"));
        assertEquals(1, Hotel.rows(moves).size());
        shadowOf(days).performItemClick(16);
        ListView live = screen.findViewById(R.id.lvLive);
        assertTrue(Hotel.rows(live).get(0).get("descr").startsWith("Автомобиль А001АА"));
        assertEquals("Автомобилей: 1", footer(live, R.id.tvDops));
        shadowOf(days).performItemClick(14);
        assertEquals(1, Hotel.rows(screen.findViewById(R.id.lvOut)).size());
        // Day 7's label ends in a triple whose last figure is 1.
        assertTrue(((Map<?, ?>) days.getAdapter().getItem(17)).get("main").toString().endsWith("(0 / 0 / 1)"));
        ((android.widget.TabHost) screen.findViewById(R.id.thCurrent)).setCurrentTab(4);
        tapTotals(pays);
        // Neither totals row opens an order.
        assertNull(Hotel.nextStarted());
    }

    private static List<Integer> ids(ActivityAllOrders screen) {
        ListView list = screen.findViewById(R.id.lvAllOrders);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView id = list.getAdapter().getView(i, null, list).findViewById(R.id.tvID);
            // Only the first line of the id cell is parsed; order 8 has two rooms and so two rows.
            ids.add(Integer.parseInt(id.getText().toString().split("\n")[0]));
        }
        return ids;
    }

    @Test
    public void allOrdersFilterSortAndOpen() throws Exception {
        // Order 7 is a stay under way, from yesterday.
        Orders.orderRooms.get(70).setDate1(Hotel.day(-1));
        ActivityAllOrders screen = Hotel.open(ActivityAllOrders.class, null).get();
        // Rows by room, newest order first.
        assertEquals(List.of(8, 8, 7), ids(screen));

        TableRow header = (TableRow) ((TableLayout) ((ScrollView) screen.findViewById(R.id.scrollView)).getChildAt(0)).getChildAt(0);
        // The header is looked up again after each click as sorting rebuilds the table; the first
        // click on column 1 keeps the order and the second reverses it.
        header.getChildAt(1).performClick();
        assertEquals(List.of(8, 8, 7), ids(screen));
        header = (TableRow) ((TableLayout) ((ScrollView) screen.findViewById(R.id.scrollView)).getChildAt(0)).getChildAt(0);
        header.getChildAt(1).performClick();
        assertEquals(List.of(7, 8, 8), ids(screen));

        // The phone of guest 1 narrows the list to order 7.
        Stp.setGlobalPhoneNumber("79001234567");
        screen.findViewById(R.id.btInsertNumber).performClick();
        assertEquals(List.of(7), ids(screen));
        screen.findViewById(R.id.ibClearFIO).performClick();
        assertEquals("", ((AutoCompleteTextView) screen.findViewById(R.id.acGuestFIO)).getText().toString());

        // A guest picked from the suggestions shown while a newer search has just run.
        AutoCompleteTextView fio = screen.findViewById(R.id.acGuestFIO);
        PeopleAdapter guests = (PeopleAdapter) fio.getAdapter();
        // The Петр search publishes one guest; the Сидор search then starts, and the loop waits
        // until the main looper has work queued without running it, so the adapter still holds
        // Петров when row 0 is clicked and the list narrows to order 8.
        guests.getFilter().filter("Петр");
        Hotel.waitFor(() -> guests.getCount() == 1);
        guests.getFilter().filter("Сидор");
        // Its rows are not published yet: the main looper has not run.
        for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) Thread.sleep(5);
        ListView shown = new ListView(screen);
        shown.setAdapter(guests);
        fio.getOnItemClickListener().onItemClick(shown, null, 0, 0);
        assertEquals(List.of(8, 8), ids(screen));
        screen.findViewById(R.id.ibClearFIO).performClick();

        // Order 7 is cancelled in memory; turning swNow off and on reruns the filter and drops it,
        // and swPre then leaves no rows.
        Orders.orders.get(7).setActive(false);
        ((Switch) screen.findViewById(R.id.swNow)).setChecked(false);
        ((Switch) screen.findViewById(R.id.swNow)).setChecked(true);
        assertEquals(List.of(8, 8), ids(screen));
        ((Switch) screen.findViewById(R.id.swPre)).setChecked(true);
        assertEquals(List.of(), ids(screen));
    }

    @Test
    public void latePrepayersShowOrdersWithPrepaymentRequestedAndNotReceived() {
        // The f_PrePay extra turns swPrePay on at opening; only order 8, with pre 500, is listed,
        // and its row opens order 8.
        ActivityAllOrders screen = Hotel.open(ActivityAllOrders.class,
                new Intent().putExtra("f_PrePay", true)).get();
        assertTrue(((Switch) screen.findViewById(R.id.swPrePay)).isChecked());
        assertEquals(List.of(8, 8), ids(screen));
        shadowOf((ListView) screen.findViewById(R.id.lvAllOrders)).performItemClick(0);
        assertEquals(8, Hotel.nextStarted().getIntExtra("id", 0));
    }
}
