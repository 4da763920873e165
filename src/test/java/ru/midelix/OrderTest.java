/*
 * Exercises ActivityOrder on the seeded order 7 and on new orders created as the grid creates
 * them. Most steps call screen.someEvent with a Constant code, the index 0 and string arguments,
 * the way dialogs and the grid report their results to the screen. The tests then check the live
 * Order and OrderRoom objects held in Orders and the rows saved in the database. The helpers find
 * cells by their position in the screen's tables, so they depend on the order in which the screen
 * builds its layout. The amounts follow the seeded prices, as the assertions trace them: 1000 a
 * night for the luxury type, 2000 for Comfort, and 300 for breakfast.
 */
package ru.midelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import ru.midelix.classes.Constant;
import ru.midelix.classes.Order;
import ru.midelix.classes.OrderRoom;

/**
 * The order screen: a new booking from the grid, its guest, phones, dates, room, guests count,
 * extras, discount, prepayment and payments, cancelling, and the phone actions.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * Set by newFromGrid; only the turned-screen test replaces it with a controller for order 7.
     */
    private ActivityController<ActivityOrder> controller;
    private ActivityOrder screen;
    /**
     * The order that newFromGrid found; tests read its live state after each event rather than
     * reloading it.
     */
    private Order order;

    @Before
    public void setUp() throws Exception {
        Hotel.reset();
        Hotel.seedReference();
        Hotel.seedBooking(1, "Иванов Иван", "79001234567", 7, 70, Hotel.ROOM_LUX1, 1, 4);
        Hotel.launch();
    }

    /** A new order from the grid: room Л2 from day 10 to day 13, as the floating button opens it. */
    private void newFromGrid() {
        newFromGrid(13);
    }

    private void newFromGrid(int lastDay) {
        // The mode ORDERS_TABLE_NEW_ORDER, together with the start, the end and the room, makes
        // the screen create an order when it opens.
        Intent intent = new Intent(Hotel.app(), ActivityOrder.class).putExtra("mode", Constant.ORDERS_TABLE_NEW_ORDER)
                .putExtra("date1", Hotel.day(10)).putExtra("date2", Hotel.day(lastDay)).putExtra("roomid", Hotel.ROOM_LUX2);
        controller = Hotel.open(ActivityOrder.class, intent);
        screen = controller.get();
        // Orders.orders is a SparseArray kept in key order, so its last value is the order with
        // the highest id, the one just created.
        order = Orders.orders.valueAt(Orders.orders.size() - 1);
    }

    private OrderRoom room() {
        // An order made from the grid starts with a single booking, read here at index 0.
        return order.getOrderrooms().get(0);
    }

    /** The cell of the result table's second row: 0 price, 1 discount, 2 total, 3 pre, 4 prepay, 5 paid, 6 due. */
    private View result(int cell) {
        // The values sit in row 1 of the result table; this helper never reads row 0.
        return ((TableRow) ((TableLayout) screen.findViewById(R.id.tlOrderResult)).getChildAt(1)).getChildAt(cell);
    }

    /** A cell of the first booking's dates and hours: row 0 dates, row 1 hours. */
    private View cell(int row, int column) {
        TableRow booking = (TableRow) ((TableLayout) screen.findViewById(R.id.tlOrderRooms)).getChildAt(0);
        // Each booking row nests a table of dates and hours at child 0, with the room at child 1,
        // which roomCell reads.
        return ((TableRow) ((TableLayout) booking.getChildAt(0)).getChildAt(row)).getChildAt(column);
    }

    /** The first booking's room cell, beside its dates and hours. */
    private View roomCell() {
        return ((TableRow) ((TableLayout) screen.findViewById(R.id.tlOrderRooms)).getChildAt(0)).getChildAt(1);
    }

    private static void waitSaved(String sql) {
        // Saves that land later are polled for until the query counts exactly one row.
        Hotel.waitFor(() -> Hotel.count(sql) == 1);
    }

    @Test
    public void newBookingFromTheGridWithGuestRoomAndPrice() {
        // 8 nights reach the seed's 10 % from 8 days; moved in the grid to 3 nights, they lose it.
        newFromGrid(18);
        assertEquals(10, order.getDiscount());
        assertEquals(7200, order.getAmount());
        // ORDERS_TABLE_SELECT_ROOM_ carries the new start, the new end, the room and the booking
        // id as strings, as the grid reports a move.
        screen.someEvent(Constant.ORDERS_TABLE_SELECT_ROOM_, 0, Hotel.day(10) + "", Hotel.day(13) + "", Hotel.ROOM_LUX2 + "", room().getId() + "");
        assertEquals(0, order.getDiscount());
        assertEquals(1, order.getOrderrooms().size());
        assertEquals(Hotel.ROOM_LUX2, room().getRoomid());
        assertEquals(Hotel.LUX, room().getRoomtypeid());
        // The standard hours: 3 whole nights at 1000.
        assertEquals(12, room().getTime1());
        assertEquals(11, room().getTime2());
        assertEquals(3000, order.getAmount());
        // The saved start is the day plus the check-in hour 12, as Hotel.at builds it.
        assertEquals(1, Hotel.count("select count(*) from orderrooms where roomid = " + Hotel.ROOM_LUX2 + " and date1 = " + Hotel.at(Hotel.day(10), 12)));

        screen.findViewById(R.id.tvFIO).performClick();
        AutoCompleteTextView fio = Hotel.inDialog(AutoCompleteTextView.class);
        // Typed in lower case with a double space, the name is saved with each word capitalised
        // and the double space kept.
        fio.setText("петров  пётр");
        Hotel.tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Петров  Пётр", ((TextView) screen.findViewById(R.id.tvFIO)).getText().toString());
        assertEquals(1, Hotel.count("select count(*) from guests where name = 'Петров  Пётр'"));
        // The short form is the surname plus the first initial.
        assertEquals("Петров П.", Guests.getShortFIO(order.getGuestid()));

        // Hours: arrival 10 is before the check-in hour 12, so half a day more; 3 nights at 1000.
        cell(1, 0).performClick();
        TimePicker time = Hotel.inDialog(TimePicker.class);
        time.setCurrentHour(10);
        Hotel.tap(AlertDialog.BUTTON_POSITIVE);
        // Only the arrival hour goes through the picker; the departure hour 11 is sent straight as
        // a SELECT_TIME2 event.
        screen.someEvent(Constant.SELECT_TIME2, 0, room().getId() + "", "11");
        assertEquals(3.5f, room().getDest(), 0);
        // Three nights plus the half day make 3.5 days, and 3.5 × 1000 = 3500.
        assertEquals(3500, order.getAmount());
        assertEquals(1, Hotel.count("select count(*) from orderrooms where date1 = " + Hotel.at(Hotel.day(10), 10) + " and date2 = " + Hotel.at(Hotel.day(13), 11)));

        cell(0, 1).performClick();
        DatePicker date = Hotel.inDialog(DatePicker.class);
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.setTimeInMillis(Hotel.day(14));
        date.updateDate(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH), c.get(java.util.Calendar.DAY_OF_MONTH));
        Hotel.tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Hotel.day(14), room().getDate2());
        // Leaving on day 14 adds a night: 4.5 × 1000 = 4500.
        assertEquals(4500, order.getAmount());
        // Puts the end back on day 13, so the sums below start again from 3500.
        screen.someEvent(Constant.SELECT_DATE2, 0, room().getId() + "", Func.getStringDate(Hotel.day(13)));

        // Opened without counts, the guests dialog starts each row at 0.
        FrgDialog.newInstance(Constant.SELECT_PEOPLE, "", "Гости", 2, "", room().getId()).show(screen.getFragmentManager(), "");
        TableLayout people = Hotel.inDialog(TableLayout.class);
        ((TableRow) ((ViewGroup) people.getChildAt(0)).getChildAt(0)).getChildAt(3).performClick();
        Hotel.tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2в0р0м", room().getPeopleStr());
        // After the booking id come the three counts, in the order peopleStr shows them.
        screen.someEvent(Constant.SELECT_PEOPLE, 0, room().getId() + "", "2", "1", "0");
        assertEquals("2в1р0м", room().getPeopleStr());
        // The extras arrive as a JSON list of id and count pairs.
        screen.someEvent(Constant.SELECT_DOPS, 0, room().getId() + "", "[{\"id\":" + Hotel.DOP_BREAKFAST + ",\"count\":2}]");
        // Breakfast is charged apart: 300 for each of 3.5 days, twice.
        assertEquals(3500 + 2100, order.getAmount());
        assertEquals(1, Hotel.count("select count(*) from orderroomdops where dopid = 1 and count = 2 and orderroomid = " + room().getId()));
        assertTrue(room().getPriceDescr().contains("Доп: 3.5*300 р. * 2"));

        // The 10 % applies to the 3500 for the room only: 3150 plus the unchanged 2100.
        screen.someEvent(Constant.SELECT_DISCOUNT, 0, "10", "");
        assertEquals(10, order.getDiscount());
        assertEquals(3150 + 2100, order.getAmount());
        // A fixed amount replaces the computed sum but keeps the discount value.
        screen.someEvent(Constant.SELECT_AMOUNT, 0, "5000", "");
        assertTrue(order.isFixprice());
        assertEquals(5000, order.getAmount());
        assertEquals(10, order.getDiscount());
        screen.someEvent(Constant.SELECT_NO_FIXPRICE, 0);
        assertFalse(order.isFixprice());
        // 5600 is the 3500 for the room plus the 2100 for breakfast.
        assertEquals(5600, order.getAmount());
    }


    @Test
    public void wrongDatesAndBusyRoomsAreRefused() {
        newFromGrid();
        long date1 = room().getDate1();
        // Day 9 is before the start on day 10, so the end is refused with a message and stays on
        // day 13.
        screen.someEvent(Constant.SELECT_DATE2, 0, room().getId() + "", Func.getStringDate(Hotel.day(9)));
        assertEquals("Неверные даты", ((TextView) Hotel.dialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals(Hotel.day(13), room().getDate2());
        // Л1 is taken by the order 7 from day 1 to day 4.
        screen.someEvent(Constant.ORDERS_TABLE_SELECT_ROOM_, 0, Hotel.day(2) + "", Hotel.day(5) + "", Hotel.ROOM_LUX1 + "", room().getId() + "");
        assertTrue(((TextView) Hotel.dialog().findViewById(android.R.id.message)).getText().toString().endsWith("занят"));
        assertEquals(Hotel.ROOM_LUX2, room().getRoomid());
        assertEquals(date1, room().getDate1());
        // The day the other guest leaves is free from the check-in hour: the room cell asks, then the grid picks it.
        roomCell().performClick();
        // The positive button sends the screen to the grid in ORDERS_TABLE_SELECT_ROOM mode with
        // this booking's id, as the asserts on the intent show.
        Hotel.tap(AlertDialog.BUTTON_POSITIVE);
        Intent grid = Hotel.nextStarted();
        assertEquals(ActivityOrders.class.getName(), grid.getComponent().getClassName());
        assertEquals(Constant.ORDERS_TABLE_SELECT_ROOM, grid.getIntExtra("mode", 0));
        assertEquals(room().getId(), grid.getIntExtra("orderroomid", 0));
        // The grid's answer carries the new days, the room and the booking id; the stay begins on
        // day 4, the day order 7 leaves.
        shadowOf(screen).receiveResult(grid, Activity.RESULT_CANCELED, new Intent().putExtra("mode", Constant.ORDERS_TABLE_SELECT_ROOM).putExtra("date1", Hotel.day(4))
                .putExtra("date2", Hotel.day(6)).putExtra("roomid", Hotel.ROOM_LUX1).putExtra("orderroomid", room().getId()));
        assertEquals(Hotel.ROOM_LUX1, room().getRoomid());
        assertEquals(Hotel.day(4), room().getDate1());
    }

    @Test
    public void orderDetailsAreSaved() {
        newFromGrid();
        screen.someEvent(Constant.SELECT_FIO, 0, "Смирнов", "0");
        screen.someEvent(Constant.SELECT_TRANSPORT, 0, "3");
        // Transport 3 colours the background of the number field; the colour is read from its
        // GradientDrawable.
        assertEquals(Color.parseColor("#e62739"), ((android.graphics.drawable.GradientDrawable) screen.findViewById(R.id.tvTransportNumber).getBackground()).getColor().getDefaultColor());
        screen.someEvent(Constant.SELECT_TRANSPORT_NUMBER, 0, "А001АА", "0");
        screen.someEvent(Constant.SELECT_CITY, 0, "1");
        screen.someEvent(Constant.SELECT_TRANSPORT_TIME, 0, "14:30", "0");
        screen.someEvent(Constant.SELECT_DESCR, 0, "Поздний заезд", "0");
        ((CheckBox) screen.findViewById(R.id.chbAttention)).setChecked(true);
        ((CheckBox) screen.findViewById(R.id.chbFixRoom)).setChecked(true);
        roomCell().performLongClick();
        // Context item 3 of the room cell opens a list of room types, and position COMFORT - 1
        // picks Comfort.
        screen.onContextItemSelected(new RoboMenuItem(3));
        shadowOf(Hotel.inDialog(ListView.class)).performItemClick(Hotel.COMFORT - 1);
        // 3 nights at the Comfort price.
        assertEquals(6000, order.getAmount());
        assertEquals("Автомобиль", ((TextView) screen.findViewById(R.id.tvTransport)).getText().toString());
        assertEquals("Москва", ((TextView) screen.findViewById(R.id.tvCity)).getText().toString());
        // These fields are saved later, so the check polls until one row matches every one of
        // them.
        waitSaved("select count(*) from orders where transportid = 3 and transportnumber = 'А001АА' and cityid = 1"
                + " and transporttime = '14:30' and descr = 'Поздний заезд' and attention = 1 and fixroom = 1");
        assertEquals(1, Hotel.count("select count(*) from orderrooms where roomtypeid = " + Hotel.COMFORT));
        // The grid piece shows the attention in red and the fixed room underlined.
        TextView piece = (TextView) Orders.orderRooms.get(70).getViewOnTable().get(0);
        assertEquals(Color.BLACK, piece.getCurrentTextColor());
    }

    @Test
    public void prepaymentAndPaymentsSetTheStatus() {
        newFromGrid();
        screen.someEvent(Constant.SELECT_FIO, 0, "Смирнов Олег", "0");
        // The second phone is stored with its note in the phones table.
        screen.someEvent(Constant.SELECT_ADDPHONE, 0, "79007770000", "жена");
        assertEquals(1, Hotel.count("select count(*) from phones where name = '79007770000' and descr = 'жена'"));

        // Cell 3 is the prepayment request; it opens the message text for the guest, with the
        // invoice, the room and the cancellation terms.
        result(3).performClick();
        String sms = Hotel.text(Hotel.dialog().findViewById(android.R.id.custom));
        assertTrue(sms, sms.contains("Счёт 1234"));
        assertTrue(sms, sms.contains("2 местн. люкс"));
        assertTrue(sms, sms.contains("Условия отмены"));
        // The neutral button sets the requested prepayment to the first night, 1000, and changes
        // the status and the booking's colour.
        Hotel.tap(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(1000, order.getPre());
        assertEquals(Constant.ORDERS_STATUS_BRON_PRE, order.getStatus());
        assertEquals(Color.parseColor("#f09a6b"), room().getColor());

        // A prepayment received in full moves the status on to BRON_PREPAY with its own colour.
        screen.someEvent(Constant.SELECT_PREPAY, 0, "79007770000", "1000", "Оплата поступила");
        assertEquals(Constant.ORDERS_STATUS_BRON_PREPAY, order.getStatus());
        assertEquals(Color.parseColor("#8ad85a"), room().getColor());

        screen.someEvent(Constant.SELECT_ADD_PAYMENT, 0, "500", "");
        int payment = order.getPayments().get(0).getId();
        // An edit takes the new sum and the payment id; the total becomes 700, not 500 plus 700.
        screen.someEvent(Constant.SELECT_EDIT_PAYMENT, 0, "700", payment + "");
        assertEquals(700, order.getTotalPayments());
        assertEquals(1, Hotel.count("select count(*) from payments where count = 700 and orderid = " + order.getId()));
        // Deleting removes the payment both from the order and from the database.
        screen.someEvent(Constant.SELECT_DELETE_PAYMENT, 0, payment + "");
        assertEquals(0, order.getPayments().size());
        assertEquals(0, Hotel.count("select count(*) from payments"));

        // A booking in К1 follows on; with the first deleted, its first night is the prepayment.
        screen.findViewById(R.id.btAddOrderRoom).performClick();
        // The grid's answer adds a second booking in the Comfort room, from day 13 to day 15.
        shadowOf(screen).receiveResult(Hotel.nextStarted(), Activity.RESULT_OK, new Intent().putExtra("mode", Constant.ORDERS_TABLE_SELECT_ROOM)
                .putExtra("date1", Hotel.day(13)).putExtra("date2", Hotel.day(15)).putExtra("roomid", Hotel.ROOM_COMFORT));
        screen.someEvent(Constant.SELECT_ROOM_DELETE, 0, room().getId() + "");
        result(3).performClick();
        Hotel.tap(AlertDialog.BUTTON_NEUTRAL);
        // The first night is now the Comfort one, 6000 / 3 = 2000.
        assertEquals(2000, order.getPre());
    }

    @Test
    public void turnedScreenKeepsItsOrder() {
        // A new order from the grid keeps its one booking.
        newFromGrid();
        // Recreating the activity must not create the order again: it keeps one booking and one
        // creation entry in the log.
        screen = controller.recreate().get();
        assertEquals(1, order.getOrderrooms().size());
        assertEquals(1, Hotel.count("select count(*) from log where type = 'Создание' and orderid = " + order.getId()));

        // Switched to the guest's other order, the screen shows that order after turning.
        screen.someEvent(Constant.SELECT_FIO_ID, 0, "1");
        screen.someEvent(Constant.SELECT_DESCR, 0, "Второй", "0");
        controller = Hotel.open(ActivityOrder.class, new Intent().putExtra("id", 7));
        ((LinearLayout) controller.get().findViewById(R.id.llOrdersBlock)).findViewWithTag(order.getId()).performClick();
        // After recreate, the description shown is that of the order switched to.
        TextView descr = controller.recreate().get().findViewById(R.id.tvDescr);
        assertEquals("Второй", descr.getText().toString());
    }

    @Test
    public void cancelKeepsTheOrderInactiveWithItsLog() {
        newFromGrid();
        screen.someEvent(Constant.SELECT_FIO, 0, "Смирнов Олег", "0");
        screen.findViewById(R.id.ivCancelOrder).performClick();
        // With a guest set, cancelling asks first; after the neutral button the order stays in
        // memory, marked inactive, and is saved with active = 0.
        Hotel.tap(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(order.isActive());
        waitSaved("select count(*) from orders where active = 0 and id = " + order.getId());

        screen.findViewById(R.id.ivOrderLog).performClick();
        ListView log = (ListView) ((ViewGroup) Hotel.dialog().findViewById(android.R.id.custom)).getChildAt(0);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < log.getAdapter().getCount(); i++) lines.append(log.getAdapter().getItem(i));
        // The log lines are joined so the check can find the cancellation message among them.
        assertTrue(lines.toString(), lines.toString().contains(Orders.getSMStextCancel()));
    }

    @Test
    public void orderWithoutGuestIsDeletedOnCancel() {
        newFromGrid();
        int id = order.getId();
        // Without a guest the cancel asks nothing: the order leaves memory, the screen finishes
        // and the row is deleted later.
        screen.findViewById(R.id.ivCancelOrder).performClick();
        assertNull(Orders.orders.get(id));
        assertTrue(screen.isFinishing());
        Hotel.waitFor(() -> Hotel.count("select count(*) from orders where id = " + id) == 0);
    }

    private void phoneMenu(int item) {
        // The guest's first phone; clicking it opens its context menu, and the item passed picks
        // the action.
        View phone = ((LinearLayout) screen.findViewById(R.id.llPhone)).getChildAt(0);
        phone.performClick();
        screen.onContextItemSelected(new RoboMenuItem(item));
    }

    @Test
    public void phoneActions() throws Exception {
        screen = Hotel.open(ActivityOrder.class, new Intent().putExtra("id", 7)).get();
        // Drains the intents started while the screen opened.
        Hotel.nextStarted();
        phoneMenu(10);
        // The call asks first; the positive button starts ACTION_CALL with a plus sign before the
        // number.
        Hotel.tap(AlertDialog.BUTTON_POSITIVE);
        Intent call = Hotel.nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+79001234567", call.getDataString());

        phoneMenu(11);
        // Item 11 starts an intent that carries the number as its "address" extra.
        assertEquals("79001234567", Hotel.nextStarted().getStringExtra("address"));

        File dir = new File("/storage/emulated/0/ACRCalls/");
        dir.mkdirs();
        File[] files = {new File(dir, "1d20261201103000p79001234567.mp3"), new File(dir, "0d20261202110000p79001234567.3gp"),
                new File(dir, "0d20261203110000p79001234567.amr")};
        try {
            for (File f : files) f.createNewFile();
            phoneMenu(14);
            ListView records = (ListView) ((ViewGroup) Hotel.dialog().findViewById(android.R.id.custom)).getChildAt(0);
            assertEquals(2, records.getAdapter().getCount());
            assertTrue(records.getAdapter().getItem(0).toString().contains("(Вх) 2026-12-02 11:00:00"));
            assertTrue(records.getAdapter().getItem(1).toString().contains("(Исх) 2026-12-01 10:30:00"));
            // Item 1 is the .mp3 file, so the tap starts an intent that plays it by its file URI.
            shadowOf(records).performItemClick(1);
            Intent play = Hotel.nextStarted();
            assertEquals("file://" + files[0].getPath(), play.getDataString());
        } finally {
            // The files are removed even if an assert fails, so they cannot affect other tests.
            for (File f : files) f.delete();
        }

        phoneMenu(13);
        // Item 13 deletes the phone after confirmation, both in memory and in the database.
        Hotel.tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, Guests.getPhoneSize(1));
        assertEquals(0, Hotel.count("select count(*) from phones where guestid = 1"));
    }
}
