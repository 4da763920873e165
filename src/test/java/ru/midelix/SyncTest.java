/*
 * Runs ActivityMain's reference-data update, upload, new-data check and backup restore against a
 * local Hotel.Server that accepts the key "key1". Each test sets the server URL, the key and a
 * flag (true only in the main-device test) through Hotel.settings. It then launches and starts an
 * action by menu item id or someEvent, and waits on broadcasts, toasts or table counts. Actions
 * that end in System.exit surface as a SecurityException because setUp blocks exit; after that,
 * Hotel.restart reloads state for the remaining assertions.
 */
package ru.midelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import com.android.volley.toolbox.Volley;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import ru.midelix.classes.Constant;
import ru.midelix.classes.Stp;

/**
 * Reference data, backup and sync against the server stand-in, from ActivityMain's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * A new server is created for each test and closed in tearDown. One test closes it early to
     * make the server unreachable.
     */
    private Hotel.Server server;

    @Before
    public void setUp() throws Exception {
        Hotel.reset();
        server = new Hotel.Server("key1");
        Hotel.blockExit();
    }

    @After
    public void tearDown() {
        System.setSecurityManager(null);
        server.close();
    }

    /** Runs the action and waits for the restart: ActivityMain stops the process on 225 and 354. */
    private static void restartAfter(Runnable action) {
        try {
            action.run();
            // The condition is never true, so the wait only ends when the exit throws; returning
            // normally means no restart happened.
            Hotel.waitFor(() -> false);
            fail("no restart");
        } catch (SecurityException restart) {
            // The message confirms the exit came from System.exit with status 0.
            assertEquals("System.exit(0)", restart.getMessage());
        }
    }

    @Test
    public void updateReferenceDataFromTheServer() throws Exception {
        Hotel.settings(server.url, "key1", false);
        ActivityController<ActivityMain> main = Hotel.launch();
        assertTrue(Hotel.sent(Constant.NEED_UPDATE_SPRV));
        // Menu item 1 opens a confirmation dialog, and the positive button below starts the
        // download.
        shadowOf(main.get()).clickMenuItem(1);
        restartAfter(() -> Hotel.tap(AlertDialog.BUTTON_POSITIVE));
        assertTrue(Hotel.sent(Constant.APP_UPDATE_SPRV_OK));
        // The tables are filled from the server before the app exits: three room types.
        assertEquals(3, Hotel.count("select count(*) from roomtypes"));
        // After the restart the caches come from the new tables.
        Hotel.restart();
        Hotel.launch();
        assertEquals(2, Cities.getSize());
        assertEquals("Люкс", Rooms.getRoomTypeName(1));
        assertEquals("Гостевой дом", Stp.getOrgName());
        assertTrue(TablePeriods.isLoad(1));
    }

    @Test
    public void updateRefusedWithoutServerOrKey() {
        Hotel.seedReference();
        // An empty server address is refused with NEED_SERVER. Then an empty key with a valid
        // address is refused with NEED_SERVERKEY.
        Hotel.settings("", "key1", false);
        ActivityController<ActivityMain> main = Hotel.launch();
        main.get().someEvent(Constant.APP_UPDATE_SPRV, 0);
        Hotel.idle();
        assertTrue(Hotel.sent(Constant.NEED_SERVER));
        Hotel.settings(server.url, "", false);
        main.get().someEvent(Constant.APP_UPDATE_SPRV, 0);
        Hotel.idle();
        assertTrue(Hotel.sent(Constant.NEED_SERVERKEY));
    }

    @Test
    public void wrongKeyAndServerDownAreShown() {
        Hotel.seedReference();
        Hotel.settings(server.url, "wrong", false);
        ActivityController<ActivityMain> main = Hotel.launch();
        main.get().someEvent(Constant.APP_UPDATE_SPRV, 0);
        Hotel.waitFor(() -> "Неверный ключ".equals(ShadowToast.getTextOfLatestToast()));
        // The key is correct again, so the only cause left for the second toast is the closed
        // server.
        server.close();
        Hotel.settings(server.url, "key1", false);
        main.get().someEvent(Constant.APP_UPDATE_SPRV, 0);
        Hotel.waitFor(() -> "Сервер не доступен".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void mainDeviceUploadsItsNewRowsAndTakesTransportNumbers() {
        Hotel.seedReference();
        Hotel.seedBooking(1, "Сидоров Петр", "79005550000", 1, 10, Hotel.ROOM_LUX2, 2, 5);
        // Guest 2 already has a token, so it counts as sent and must not reach the server; only
        // the booking's guest is stored there (count 1).
        Hotel.insert("guests", "id", 2, "name", "Уже отправлен", "token", "2020-01-01 00:00:00");
        // Orders with no token count as unsent. The wait below ends when the upload has given
        // every order a token.
        Hotel.db().execSQL("update orders set token = null");
        Hotel.settings(server.url, "key1", true);
        ActivityController<ActivityMain> main = Hotel.launch();

        // Menu item 2 starts the upload.
        shadowOf(main.get()).clickMenuItem(2);
        Hotel.waitFor(() -> Hotel.count("select count(*) from orders where token is null") == 0);
        SQLiteDatabase stored = server.open();
        assertEquals(1, Hotel.count(stored, "select count(*) from guests"));
        assertEquals(1, Hotel.count(stored, "select count(*) from orderrooms where orderid = 1 and roomid = " + Hotel.ROOM_LUX2));
        assertEquals(1, Hotel.count(stored, "select count(*) from phones where name = '79005550000'"));
        stored.close();
        assertEquals(0, Hotel.count("select count(*) from guests where token is null"));

        // Menu item 8 then brings the transport number from the server into the cached order and
        // into the orders table; both are waited for.
        shadowOf(main.get()).clickMenuItem(8);
        Hotel.waitFor(() -> "А123ВС 77".equals(Orders.orders.get(1).getTransportNumber()));
        Hotel.waitFor(() -> Hotel.count("select count(*) from orders where transportnumber = 'А123ВС 77'") == 1);
    }

    private void uploadFromAnotherDevice() throws Exception {
        // Posts a form-encoded upload of guest 5 straight to the server, as another device would.
        // This leaves data on the server that this device has not seen.
        HttpURLConnection c = (HttpURLConnection) new URL(server.url).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("type=upload&serverkey=key1&data=" + URLEncoder.encode(
                    "{\"guests\":[{\"id\":5,\"name\":\"Петров Олег\"}]}", "UTF-8")).getBytes("UTF-8"));
        }
        // Reading the response code waits for the server's answer, and closing the stream releases
        // the connection.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    @Test
    public void otherDeviceSeesNewDataAndRestoresTheBackup() throws Exception {
        Hotel.seedReference();
        Hotel.seedBooking(1, "Сидоров Петр", "79005550000", 1, 10, Hotel.ROOM_LUX2, 2, 5);
        Hotel.settings(server.url, "key1", false);
        uploadFromAnotherDevice();
        // A value that is not JSON text, a bare date here, still reaches the server.
        java.util.Map<String, String> data = new java.util.HashMap<>();
        // With a token this far ahead of the upload just made, the check is expected to answer no
        // new data, which the assertion below requires.
        data.put("token", "2999-01-01 00:00:00");
        new ReqServer(Hotel.app(), Volley.newRequestQueue(Hotel.app())).reqServer("checknewdownload", data);
        // Either answer ends the wait, so a wrong answer fails on the assertion rather than by a
        // timeout.
        Hotel.waitFor(() -> Hotel.sent(Constant.BR_NO_NEW_DATA) || Hotel.sent(Constant.BR_NEW_DATA));
        assertTrue(Hotel.sent(Constant.BR_NO_NEW_DATA));
        ActivityController<ActivityMain> main = Hotel.launch();

        // Menu item 8 checks with the device's own state and finds the other device's guest,
        // described in the new-data text as "гостей 1".
        shadowOf(main.get()).clickMenuItem(8);
        Hotel.waitFor(() -> Hotel.sent(Constant.BR_NEW_DATA));
        assertTrue(Stp.isNewData());
        assertTrue(Stp.getNewData().contains("гостей 1"));

        // Menu item 3, once confirmed, replaces the local data with the server's copy and ends
        // with a restart.
        shadowOf(main.get()).clickMenuItem(3);
        restartAfter(() -> Hotel.tap(AlertDialog.BUTTON_POSITIVE));
        assertTrue(Hotel.sent(Constant.BR_APP_RESTART));
        // The restarted app opens the server's copy.
        Hotel.restart();
        assertEquals(1, Hotel.count("select count(*) from guests where name = 'Петров Олег'"));
        // The server's copy has the other device's guest but no orders, because this device's
        // booking was never uploaded, so the local order is gone.
        assertEquals(0, Hotel.count("select count(*) from orders"));

        main = Hotel.launch();
        shadowOf(main.get()).clickMenuItem(8);
        // After the restore, the same check reports nothing new and the new-data flag is cleared.
        Hotel.waitFor(() -> Hotel.sent(Constant.BR_NO_NEW_DATA));
        assertFalse(Stp.isNewData());
    }
}
