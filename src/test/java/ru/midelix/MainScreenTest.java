/*
 * Drives the main screen and the screens it opens under Robolectric. Each test starts from a reset
 * database that holds the reference data and one seeded booking: order 7 for guest 1, with its
 * booking 70 in Hotel.ROOM_LUX1 from day 1 to day 4. Tests act through clicks, context and option
 * menu items and dialog buttons. They then read the result back from the screen, the database, the
 * Stp settings or the shadow application's started and stopped services. In these tests
 * System.exit ends in a SecurityException, so the restart and exit tests can check what was done
 * before it, and tearDown clears the security manager afterwards.
 */
package ru.midelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import ru.midelix.classes.DatePreference;
import ru.midelix.classes.MyBootReceiv;
import ru.midelix.classes.Stp;

/**
 * The main screen and the screens it opens: settings, notes, prices, reports, boot, restart, exit.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set by launch and read by the notes helpers, so those helpers work only after launch has
     * run.
     */
    private ActivityController<ActivityMain> main;

    @Before
    public void setUp() throws Exception {
        Hotel.reset();
        Hotel.seedReference();
        Hotel.seedBooking(1, "Иванов Иван", "79001234567", 7, 70, Hotel.ROOM_LUX1, 1, 4);
        Hotel.blockExit();
    }

    @After
    public void tearDown() {
        // Clears the security manager that makes System.exit throw, so it does not outlast the
        // test.
        System.setSecurityManager(null);
    }

    private ActivityMain launch() {
        main = Hotel.launch();
        return main.get();
    }

    private ListView notes() {
        return main.get().findViewById(R.id.lvNotes);
    }

    private String note(int i) {
        // Each adapter item is a map, and its "name" entry is the text the list shows, including
        // the prefix added for notes marked isadmin.
        return ((Map<?, ?>) notes().getAdapter().getItem(i)).get("name").toString();
    }

    @Test
    public void settingsReachStpWhenTheScreenCloses() {
        ActivityController<ActivityPref> pref = Hotel.open(ActivityPref.class, null);
        assertNotNull(((PreferenceActivity) pref.get()).findPreference("server"));
        assertNotNull(((PreferenceActivity) pref.get()).findPreference("cellwidth"));
        PreferenceManager.getDefaultSharedPreferences(Hotel.app()).edit().putString("server", "http://h/")
                .putString("serverkey", "k").putBoolean("main", true).putString("cellwidth", "abc").commit();
        // Settings reach Stp only once the screen closes, so the edits are committed first and the
        // asserts come after destroy.
        pref.pause().stop().destroy();
        assertEquals("http://h/", Stp.getServer());
        assertEquals("k", Stp.getServerKey());
        assertTrue(Stp.isMain());
        // The non-numeric width "abc" ends as 40 in Stp.
        assertEquals(40, Stp.getCellWidth());

        // A date setting: its dialog shows the date saved, and saves the date picked.
        PreferenceManager.getDefaultSharedPreferences(Hotel.app()).edit().putString("date", "2026-3-15").commit();
        pref = Hotel.open(ActivityPref.class, null);
        DatePreference date = new DatePreference(pref.get(), null);
        date.setKey("date");
        ((PreferenceActivity) pref.get()).getPreferenceScreen().addPreference(date);
        Hotel.settle();
        ListView list = pref.get().findViewById(android.R.id.list);
        // Position 4 is the row the added date preference takes in the list once settle has laid
        // it out.
        shadowOf(list).performItemClick(4);
        DatePicker picker = Hotel.inDialog(DatePicker.class);
        // The picker counts months from 0 and the stored string counts from 1: stored month 3
        // shows as 2, and the picked month 4 is saved as 5.
        assertEquals(2, picker.getMonth());
        assertEquals(15, picker.getDayOfMonth());
        picker.updateDate(2026, 4, 20);
        Hotel.tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("2026-5-20", PreferenceManager.getDefaultSharedPreferences(Hotel.app()).getString("date", ""));
        shadowOf(list).performItemClick(4);
        // Reopened, the dialog starts at the date just saved rather than the one it first showed.
        assertEquals(4, Hotel.inDialog(DatePicker.class).getMonth());
    }

    @Test
    public void notesAreAddedEditedAndDeleted() {
        launch();
        main.get().findViewById(R.id.btAddNote).performClick();
        ((EditText) Hotel.inDialog("name")).setText("Купить воду");
        Hotel.tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Купить воду", note(0));

        shadowOf(notes()).performItemClick(0);
        assertEquals("Купить воду", ((EditText) Hotel.inDialog("name")).getText().toString());
        ((CheckBox) Hotel.inDialog("isadmin")).setChecked(true);
        Hotel.tap(AlertDialog.BUTTON_POSITIVE);
        assertEquals("(А) Купить воду", note(0));

        shadowOf(notes()).performItemClick(0);
        Hotel.tap(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, notes().getAdapter().getCount());
        // The row stays, marked inactive, so the deletion is synced too.
        Cursor c = Hotel.db().rawQuery("select active, isadmin, token from notes", null);
        assertTrue(c.moveToFirst());
        assertEquals(0, c.getInt(0));
        assertEquals(1, c.getInt(1));
        assertTrue(c.isNull(2));
        c.close();
    }

    @Test
    public void priceListShowsThisYearsPricesPerRoomType() {
        launch();
        main.get().findViewById(R.id.btPrice).performClick();
        // Hotel.text gathers the texts of the dialog's views; the assertions expect each one
        // followed by a pipe.
        String shown = Hotel.text(Hotel.dialog().getWindow().getDecorView());
        assertTrue(shown, shown.contains("Люкс|"));
        assertTrue(shown, shown.contains("Комфорт|"));
        // The price and the price with the extra bed (+400), whatever the currency format.
        assertTrue(shown, shown.replaceAll("[^\\d|\\p{L}]", "").contains("Люкс|100000|140000|"));
    }

    @Test
    public void reportsOpenForTheReportKey() {
        Hotel.insert("payments", "orderid", 7, "date", Hotel.day(0), "count", 1000);
        // The order's amount is set to 3000 so the reports have a sum beside the payment of 1000
        // inserted just above.
        Hotel.db().execSQL("update orders set amount = 3000");
        // The second argument is the report key; the next test passes a different key and gets a
        // hidden button.
        Hotel.settings("", "06032015", false);
        launch();
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.btReport).getVisibility());
        main.get().findViewById(R.id.btReport).performClick();
        // Context items 5 to 25 are the report kinds; each must build a table with at least one
        // row and is closed with its positive button before the next one opens.
        for (int item : new int[]{5, 10, 15, 20, 25}) {
            main.get().onContextItemSelected(new RoboMenuItem(item));
            TableLayout table = (TableLayout) ((ViewGroup) Hotel.dialog().findViewById(android.R.id.custom)).getChildAt(0);
            assertTrue("report " + item, table.getChildCount() >= 1);
            Hotel.tap(AlertDialog.BUTTON_POSITIVE);
        }
        // Booking statistics of this year: one order of three nights.
        main.get().onContextItemSelected(new RoboMenuItem(5));
        TableLayout table = (TableLayout) ((ViewGroup) Hotel.dialog().findViewById(android.R.id.custom)).getChildAt(0);
        // Row 1 is the first row after the top one; the seeded order's count 1 and its 3 nights,
        // from day 1 to day 4, each fill a whole cell between pipes.
        String row = Hotel.text(table.getChildAt(1));
        assertTrue(row, row.contains("|1|"));
        assertTrue(row, row.contains("|3|"));
    }

    @Test
    public void reportButtonIsHiddenForOtherKeys() {
        Hotel.settings("", "other", false);
        launch();
        assertEquals(View.GONE, main.get().findViewById(R.id.btReport).getVisibility());
    }

    @Test
    public void buttonsOpenTheirScreens() {
        launch();
        // Drains the intents that the launch itself started, so each nextStarted below returns the
        // one a button started.
        Hotel.nextStarted();
        int[] buttons = {R.id.btTableOrder, R.id.btCurrent, R.id.btCalls, R.id.btAllOrders, R.id.btAllOrdersW};
        Class<?>[] screens = {ActivityOrders.class, ActivityCurrent.class, ActivityCalls.class, ActivityAllOrders.class, ActivityAllOrders.class};
        for (int i = 0; i < buttons.length; i++) {
            main.get().findViewById(buttons[i]).performClick();
            Intent started = Hotel.nextStarted();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Only the fifth button, which opens the same screen as the fourth, passes f_PrePay as
            // true.
            assertEquals(i == 4, started.getBooleanExtra("f_PrePay", false));
        }
    }

    @Test
    public void bootStartsTheServiceOnlyOnBootCompleted() {
        MyBootReceiv receiver = new MyBootReceiv();
        // An intent without the boot action starts no service.
        receiver.onReceive(Hotel.app(), new Intent());
        assertNull(shadowOf(Hotel.app()).getNextStartedService());
        receiver.onReceive(Hotel.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(MidelixService.class.getName(), shadowOf(Hotel.app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void restartStopsTheServiceAndSchedulesTheMainScreen() {
        launch();
        // Menu item 6 asks first; its positive button stops the service, schedules the main screen
        // through AlarmManager and then exits.
        shadowOf(main.get()).clickMenuItem(6);
        try {
            Hotel.tap(AlertDialog.BUTTON_POSITIVE);
            fail("the process goes on");
        } catch (SecurityException exit) {
            assertEquals("System.exit(0)", exit.getMessage());
        }
        assertEquals(MidelixService.class.getName(), shadowOf(Hotel.app()).getNextStoppedService().getComponent().getClassName());
        AlarmManager alarms = (AlarmManager) Hotel.app().getSystemService(Context.ALARM_SERVICE);
        // The scheduled alarm's PendingIntent carries the intent that reopens ActivityMain.
        assertEquals(ActivityMain.class.getName(), shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation)
                .getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void exitStopsTheService() {
        launch();
        try {
            // Item 9 exits at once, with no confirmation dialog.
            shadowOf(main.get()).clickMenuItem(9);
            fail("the process goes on");
        } catch (SecurityException exit) {
            assertEquals("System.exit(0)", exit.getMessage());
        }
        assertEquals(MidelixService.class.getName(), shadowOf(Hotel.app()).getNextStoppedService().getComponent().getClassName());
        // Exactly one stop is recorded: once the first is taken, none is left.
        assertFalse(shadowOf(Hotel.app()).getNextStoppedService() != null);
    }
}
