/*
 * Robolectric tests of the calls screen, the calls list kept by Calls, and the general log screen,
 * all run on the small hotel that Hotel seeds. setUp clears the static caches, seeds order 7 of
 * guest 1, two logged calls and one log line, then launches the app, which starts the service and
 * waits for its sync to end. The seeding must come before the launch: rows inserted later, as in
 * the hundred-calls test, reach the list only after an explicit Calls.load. Each test opens its
 * screen through Hotel.open and reads the shown rows through the list adapters with Hotel.rows.
 */
package ru.midelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.midelix.classes.Constant;
import ru.midelix.classes.Stp;

/**
 * The calls list and the general log.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsLogTest {

    @Before
    public void setUp() throws Exception {
        Hotel.reset();
        Hotel.seedReference();
        Hotel.seedBooking(1, "Иванов Иван", "79001234567", 7, 70, Hotel.ROOM_LUX1, 1, 4);
        // The first call comes from order 7's guest, two days back; the second, yesterday, is from
        // a number no guest has and carries a comment.
        Hotel.insert("logcall", "number", "79001234567", "date", Hotel.at(Hotel.day(-2), 9), "t", Constant.LOG_CALL_IN, "dest", 30);
        Hotel.insert("logcall", "number", "79005550000", "date", Hotel.at(Hotel.day(-1), 9), "t", Constant.LOG_CALL_OUT, "dest", 0, "msg", "перезвонить");
        Hotel.insert("log", "orderid", 7, "date", Hotel.at(Hotel.day(-3), 9), "t", Constant.LOG_EDIT, "type", "Создание", "msg", "");
        Hotel.launch();
    }

    @Test
    public void callsListFiltersCommentsAndOpensTheGuestsOrder() {
        ActivityCalls screen = Hotel.open(ActivityCalls.class, null).get();
        ListView list = screen.findViewById(R.id.lvCalls);
        // Both calls show, newest first, so yesterday's call is row 0.
        assertEquals(2, Hotel.rows(list).size());
        assertEquals("79005550000", Hotel.rows(list).get(0).get("number"));

        ((Switch) screen.findViewById(R.id.swOnlyDescr)).setChecked(true);
        // With swOnlyDescr on, only the call with a msg remains.
        assertEquals(1, Hotel.rows(list).size());
        ((Switch) screen.findViewById(R.id.swOnlyDescr)).setChecked(false);
        ((Switch) screen.findViewById(R.id.swDest)).setChecked(true);
        assertEquals("79001234567", Hotel.rows(list).get(0).get("number"));
        // The number resolves to guest 1, whose name is shown as surname and initial.
        assertEquals("Иванов И.", Hotel.rows(list).get(0).get("fio"));
        ((Switch) screen.findViewById(R.id.swDest)).setChecked(false);

        // The leading + of the global number is dropped when it is put into etNumber, and the list
        // narrows to that number.
        Stp.setGlobalPhoneNumber("+79005550000");
        screen.findViewById(R.id.btInsertNumber).performClick();
        assertEquals("79005550000", ((EditText) screen.findViewById(R.id.etNumber)).getText().toString());
        assertEquals(1, Hotel.rows(list).size());

        // Row 0 is the commented call; the dialog's focused field takes the new text, and the
        // positive button writes it to the shown row and to logcall while token stays null.
        shadowOf(list).performItemClick(0);
        ((EditText) Hotel.dialog().findViewById(android.R.id.custom).findFocus()).setText("бронь на май");
        Hotel.tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("бронь на май", Hotel.rows(list).get(0).get("msg"));
        Cursor c = Hotel.db().rawQuery("select msg, token from logcall where number = '79005550000'", null);
        c.moveToFirst();
        assertEquals("бронь на май", c.getString(0));
        assertTrue(c.isNull(1));
        c.close();

        ((EditText) screen.findViewById(R.id.etNumber)).setText("79001234567");
        screen.findViewById(R.id.btUpdate).performClick();
        // The long press is called on the listener itself; with the list narrowed to the guest's
        // number, row 0 opens order 7.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        Intent opened = Hotel.nextStarted();
        assertEquals(ActivityOrder.class.getName(), opened.getComponent().getClassName());
        assertEquals(7, opened.getIntExtra("id", 0));
    }

    @Test
    public void lastHundredKeepsTheNewestCalls() {
        // 120 calls of today with distinct numbers; after Calls.load, getList keeps 100 and puts
        // the last inserted, 7900 with i = 119, first.
        for (int i = 0; i < 120; i++) Hotel.insert("logcall", "number", "7900" + i, "date", Hotel.day(0), "t", Constant.LOG_CALL_IN);
        Calls.load(Hotel.app());
        List<Map<String, String>> calls = Calls.getList("", false, false, true);
        assertEquals(100, calls.size());
        assertEquals("7900119", calls.get(0).get("number"));
    }

    @Test
    public void generalLogListsOrderLinesAndCallsNewestFirst() {
        ActivityLog screen = Hotel.open(ActivityLog.class, null).get();
        ListView list = screen.findViewById(R.id.lvOrderLog);
        List<Map<String, String>> rows = Hotel.rows(list);
        assertEquals(2, rows.size());
        // The call of two days back comes before the edit of three days back; the order line ends
        // with its order number and a click on it opens order 7.
        assertEquals("Входящий звонок:79001234567 - ", rows.get(0).get("main"));
        assertEquals("Создание - ", rows.get(1).get("main"));
        assertTrue(rows.get(1).get("dop").endsWith("Заказ №7"));
        shadowOf(list).performItemClick(1);
        assertEquals(7, Hotel.nextStarted().getIntExtra("id", 0));
    }
}
