package ru.midelix;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import ru.midelix.classes.Constant;

/**
 * Test data of a small hotel, and the app's start as the launcher does it. The caches are static,
 * so each test clears them first.
 */
class Hotel {
    static final int LUX = 1, COMFORT = 2, HOUSE = 3;
    static final int ROOM_LUX1 = 11, ROOM_LUX2 = 12, ROOM_COMFORT = 21, ROOM_HOUSE = 31;
    static final int DOP_BREAKFAST = 1, DOP_BED = 5, DOP_PLACE = 6;
    static final int PERIOD = 1;

    /** Start of the day that is n days from today. */
    static long day(int n) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, n);
        return c.getTimeInMillis();
    }

    static long at(long day, int hour) {
        return day + hour * 3600000L;
    }

    static SQLiteDatabase db() {
        return DB.getDB();
    }

    static long insert(String table, Object... kv) {
        ContentValues cv = new ContentValues();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null) cv.putNull((String) kv[i]);
            else if (v instanceof Long) cv.put((String) kv[i], (Long) v);
            else if (v instanceof Integer) cv.put((String) kv[i], (Integer) v);
            else cv.put((String) kv[i], v.toString());
        }
        return db().insertOrThrow(table, null, cv);
    }

    static int count(SQLiteDatabase db, String sql) {
        android.database.Cursor c = db.rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    static int count(String sql) {
        return count(db(), sql);
    }

    /** The texts of a view and all its children, each followed by "|". */
    static String text(android.view.View v) {
        StringBuilder s = new StringBuilder();
        if (v instanceof android.widget.TextView) s.append(((android.widget.TextView) v).getText()).append("|");
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) s.append(text(((android.view.ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    /** The rows of a list's adapter, footers left out. */
    @SuppressWarnings("unchecked")
    static java.util.List<Map<String, String>> rows(android.widget.ListView list) {
        java.util.List<Map<String, String>> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<String, String> row = (Map<String, String>) list.getAdapter().getItem(i);
            if (row != null) rows.add(row);
        }
        return rows;
    }

    /** Clears what earlier tests left in the static caches. */
    static void reset() throws Exception {
        OrdersTable.mainTable.clear();
        ((Map<?, ?>) field(TablePeriods.class, "tablePeriod")).clear();
        ((android.util.SparseArray<?>) field(Calls.class, "listID")).clear();
        ((Map<?, ?>) field(Calls.class, "number_guestid")).clear();
        ru.midelix.classes.Stp.setNewData(false);
        ru.midelix.classes.Stp.setGlobalPhoneNumber(null);
    }

    static Object field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Reference data: three room types, four rooms, prices of this year and the next, extras, one period. */
    static void seedReference() {
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        insert("roomtypes", "id", LUX, "name", "Люкс", "parseplace", 1, "notreturn", 500, "returnbefor", "7 дней");
        insert("roomtypes", "id", COMFORT, "name", "Комфорт", "parseplace", 1, "notreturn", 300, "returnbefor", "3 дня");
        insert("roomtypes", "id", HOUSE, "name", "Котедж", "parseplace", 0, "notreturn", 1000, "returnbefor", "14 дней");
        insert("rooms", "id", ROOM_LUX1, "roomtypeid", LUX, "name", "Л1", "color", "ffcc00");
        insert("rooms", "id", ROOM_LUX2, "roomtypeid", LUX, "name", "Л2");
        insert("rooms", "id", ROOM_COMFORT, "roomtypeid", COMFORT, "name", "К1");
        insert("rooms", "id", ROOM_HOUSE, "roomtypeid", HOUSE, "name", "Д1");
        // Next year's prices too, for bookings past the new year; the price list shows this year's.
        for (int t = 1; t <= 3; t++)
            for (int year = thisYear; year <= thisYear + 1; year++)
                insert("roomprices", "roomtypeid", t, "date1", year + "-01-01", "date2", year + "-12-31", "price", 1000 * t, "pricemin", 0, "forperson", 0);
        insert("dops", "id", DOP_BREAKFAST, "name", "Завтрак", "price", 300, "active", 1, "eachday", 1, "addtoprice", 0, "iscount", 1);
        insert("dops", "id", DOP_BED, "name", "Доп. кровать", "price", 500, "active", 1, "eachday", 1, "addtoprice", 1, "iscount", 0);
        insert("dops", "id", DOP_PLACE, "name", "Доп. место", "price", 400, "active", 1, "eachday", 1, "addtoprice", 1, "iscount", 1);
        for (int d : new int[]{DOP_BREAKFAST, DOP_BED, DOP_PLACE}) insert("dopavail", "roomtypeid", LUX, "dopid", d);
        insert("maintableperiod", "id", PERIOD, "date1", Func.getStringDate(day(-10)), "date2", Func.getStringDate(day(30)), "main", 1, "load", 1, "name", "Сезон");
        insert("cities", "id", 1, "name", "Москва");
        insert("transports", "id", 1, "name", "Поезд");
        insert("transports", "id", 3, "name", "Автомобиль");
        insert("invoice", "id", 1, "name", "Карта", "value", "Счёт 1234");
        insert("stp", "autodiscountday", 8, "autodiscountvalue", 10, "order_in", 12, "order_out", 11, "orgname", "Отель");
    }

    /** A guest with a phone and an order of one room: from day d1 at 14 to day d2 at 11. */
    static int seedBooking(int guestid, String fio, String phone, int orderid, int orderroomid, int roomid, int d1, int d2) {
        insert("guests", "id", guestid, "name", fio);
        insert("phones", "guestid", guestid, "name", phone, "descr", "");
        insert("orders", "id", orderid, "guestid", guestid, "datereg", day(0), "token", "2020-01-01 00:00:00");
        insert("orderrooms", "id", orderroomid, "orderid", orderid, "roomid", roomid, "roomtypeid", roomid / 10,
                "date1", at(day(d1), 14), "date2", at(day(d2), 11), "people1", 2);
        return orderid;
    }

    /** What a restart does: the old process's database closed, empty caches, then the application's start. */
    static void restart() throws Exception {
        DB.close();
        reset();
        ((MyApplication) app()).onCreate();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launches the main screen, then runs the service that it started, and waits for its load. */
    static ActivityController<ActivityMain> launch() {
        shadowOf(app()).clearBroadcastIntents();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CALL_LOG, Manifest.permission.CALL_PHONE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.FOREGROUND_SERVICE);
        ActivityController<ActivityMain> main = open(ActivityMain.class, null);
        Intent started;
        // The crash reporter may have started its sender first.
        do started = shadowOf(app()).getNextStartedService();
        while (started != null && !started.getComponent().getClassName().equals(MidelixService.class.getName()));
        if (started == null) throw new AssertionError("ActivityMain did not start MidelixService");
        Robolectric.buildService(MidelixService.class, started).create();
        waitFor(() -> sent(Constant.BR_SYNC_STOP));
        idle();
        return main;
    }

    /** Opens a screen, then lets the main looper's delayed tasks run, as a device would. */
    static <T extends android.app.Activity> ActivityController<T> open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        settle();
        return controller;
    }

    /** Runs the main looper's tasks of the next second, the delayed ones too. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
    }

    /** Whether a "ru.midelix.from" broadcast with this Mode was sent. */
    static boolean sent(int mode) {
        // The service's worker thread may be adding to the list: a clash reads as not yet.
        try {
            for (Intent i : shadowOf(app()).getBroadcastIntents())
                if (Constant.BROADCAST_ACTION_FROM.equals(i.getAction()) && i.getIntExtra("Mode", 0) == mode) return true;
        } catch (java.util.ConcurrentModificationException e) {
            return false;
        }
        return false;
    }

    /** The latest dialog on the screen, past the progress dialog of the grid's rebuilding. */
    static android.app.AlertDialog dialog() {
        idle();
        java.util.List<android.app.Dialog> shown = org.robolectric.shadows.ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (!(shown.get(i) instanceof android.app.ProgressDialog) && shown.get(i).isShowing())
                return (android.app.AlertDialog) shown.get(i);
        return null;
    }

    /** The first view of this class in the latest dialog. */
    static <T extends android.view.View> T inDialog(Class<T> type) {
        return find(dialog().getWindow().getDecorView(), type);
    }

    static <T extends android.view.View> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** A view of the latest dialog's content, found by its tag. */
    static <T extends android.view.View> T inDialog(String tag) {
        return dialog().getWindow().getDecorView().findViewWithTag(tag);
    }

    /** The next activity started, skipping none. */
    static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /** The latest dialog's button, e.g. AlertDialog.BUTTON_POSITIVE. */
    static void tap(int button) {
        idle();
        dialog().getButton(button).performClick();
        idle();
    }

    static void settings(String server, String key, boolean main) {
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("server", server).putString("serverkey", key).putBoolean("main", main).commit();
        ru.midelix.classes.Stp.load(app());
    }

    /** The server stand-in of stubs/, on a free port of this machine. */
    static class Server implements AutoCloseable {
        final Process process;
        final String url;
        final java.io.File db;

        Server(String key) throws Exception {
            db = java.io.File.createTempFile("server", ".db");
            process = new ProcessBuilder("python3", "stubs/server.py", "--port", "0", "--key", key, "--db", db.getPath())
                    .redirectErrorStream(true).start();
            String line = new java.io.BufferedReader(new java.io.InputStreamReader(process.getInputStream())).readLine();
            url = "http://127.0.0.1:" + line.split(" ")[1] + "/";
        }

        /** Reads the stand-in's database. */
        SQLiteDatabase open() {
            return SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        }

        @Override
        public void close() {
            process.destroy();
        }
    }

    /** System.exit ends the process where the app restarts or exits; here it throws instead. */
    static void blockExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("System.exit(" + status + ")");
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
