package ru.midelix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import androidx.core.content.ContextCompat;

import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.midelix.classes.Constant;
import ru.midelix.classes.LogM;
import ru.midelix.classes.Order;
import ru.midelix.classes.Stp;

/**
 * The app's background part: loads every cache at start and builds the booking grid, carries out
 * the "ru.midelix.to" commands against the server, and logs the phone's calls. Progress and
 * results go out as "ru.midelix.from" broadcasts.
 */
public class MidelixService extends Service {

    /**
     * The reference tables that the server's getsprv reply replaces.
     */
    private static final String[] SPRV = {"transports", "cities", "roomtypes", "rooms", "roomprices",
            "invoice", "dops", "maintableperiod", "dopavail", "stp"};

    private ReqServer reqServer;
    private BroadcastReceiver brTo;
    private BroadcastReceiver brPhone;

    // The call under way: the phone state last seen, its log line and when it was picked up.
    private String callState = TelephonyManager.EXTRA_STATE_IDLE;
    private LogM call;
    private long callStart;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        reqServer = new ReqServer(this, Volley.newRequestQueue(this));

        brTo = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    command(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        ContextCompat.registerReceiver(this, brTo, new IntentFilter(Constant.BROADCAST_ACTION_TO), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The system sends the phone state, so this receiver is exported.
        brPhone = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                phoneState(intent.getStringExtra(TelephonyManager.EXTRA_STATE),
                        intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER));
            }
        };
        ContextCompat.registerReceiver(this, brPhone, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED);

        // As ActivityOrders does, the grid is built off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(brTo);
        unregisterReceiver(brPhone);
    }

    /**
     * Reference data first, then guests before their phones and orders, orders before their rooms,
     * rooms before their extras. The prices are computed once everything is in.
     */
    private void load() {
        Cities.load();
        Transports.load();
        Invoicies.load();
        Rooms.loadDops();
        Rooms.loadRoomTypes();
        Rooms.loadRoomPrices();
        Rooms.loadRooms();
        TablePeriods.load();
        Calls.load(this);
        Guests.loadGuests(this);
        Guests.loadPhones(this);
        Orders.loadOrder(this);
        Orders.loadOrderRooms(this);
        Orders.loadOrderRoomDops(this);
        Orders.loadPayments(this);
        Orders.loadLog(this);
        Orders.priceReCalcAll(this);
        if (Stp.isEmptySprv()) {
            sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_STOP));
            sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.NEED_UPDATE_SPRV));
        } else {
            OrdersTable.make(this, 0, 0);
        }
    }

    private void progress(String text) {
        sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_START).putExtra("text", text));
    }

    private void command(Intent intent) throws JSONException {
        Map<String, String> data = new HashMap<>();
        switch (intent.getIntExtra("Mode", 0)) {
            case Constant.APP_UPDATE_SPRV: // обновить справочники
                progress("Обновление справочников");
                reqServer.reqServer("getsprv", null);
                break;
            case Constant.APP_UPLOAD_DATA: // резервная копия: строки, еще не отправленные
                progress("Создание резервной копии");
                HashMap<String, JSONArray> guests = Guests.getGuestJSON(false);
                HashMap<String, JSONArray> orders = Orders.getOrdersJSON(false);
                HashMap<String, JSONArray> orderRooms = Orders.getOrderRoomsJSON(false, orders.get("ids").join(","));
                data.put("guests", guests.get("data").toString());
                data.put("phones", Guests.getPhoneJSON(false, guests.get("ids").join(",")).toString());
                data.put("orders", orders.get("data").toString());
                data.put("orderrooms", orderRooms.get("data").toString());
                data.put("orderroomdops", Orders.getOrderRoomDopsJSON(false, orderRooms.get("ids").join(",")).toString());
                data.put("payments", Orders.getPaymentsJSON(false, orders.get("ids").join(",")).toString());
                data.put("log", Orders.getLogJSON(false, orders.get("ids").join(",")).toString());
                data.put("notes", Notes.getJSON(false).toString());
                data.put("logcall", Guests.getLogCallJSON(false).toString());
                data.put("callstat", Func.getCallStatJSON(this).toString());
                reqServer.reqServer("upload", data);
                break;
            case Constant.APP_DOWNLOAD_FULL_DATA: // восстановление из резервной копии
                progress("Восстановление резервной копии");
                data.put("isdbfile", "1");
                reqServer.reqServer("download", data);
                break;
            case Constant.CHECK_NEW_DATA: // синхронизация
                if (Stp.isMain()) {
                    reqServer.reqServer("checknewtransportnumber", null);
                } else {
                    Cursor c = DB.getLastToken();
                    c.moveToFirst();
                    // Quoted, so that it goes as a JSON string like ReqServer reads the values.
                    data.put("token", JSONObject.quote(c.getString(c.getColumnIndex("token"))));
                    c.close();
                    reqServer.reqServer("checknewdownload", data);
                }
                break;
            case Constant.BR_MAKE: // перестроить комнату в шахматке
                int roomid = intent.getIntExtra("roomid", 0);
                OrdersTable.clearRoomTable(roomid);
                OrdersTable.make(this, roomid, 0);
                break;
        }
    }

    /**
     * Replaces each reference table the reply holds; the app then restarts to load them.
     */
    void loadSprv(JSONObject data) throws JSONException {
        for (String table : SPRV) {
            if (!data.has(table)) continue;
            JSONArray rows = data.getJSONArray(table);
            DB.delete(table);
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                ContentValues values = new ContentValues();
                Iterator<String> keys = row.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    values.put(key, row.isNull(key) ? null : row.getString(key));
                }
                DB.insert(table, values);
            }
        }
        sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_STOP));
        sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.APP_UPDATE_SPRV_OK));
    }

    /**
     * Marks every row that went into the upload with the server's token.
     */
    void updateToken(JSONObject data) throws JSONException {
        ContentValues values = new ContentValues();
        values.put("token", data.getString("token"));
        for (String table : new String[]{"guests", "orders", "notes", "logcall"})
            DB.update(table, values, "token is null");
    }

    /**
     * data maps an order id to its transport number.
     */
    void updateTransportNumber(JSONObject data) throws JSONException {
        Iterator<String> keys = data.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Order order = Orders.orders.get(Integer.parseInt(key));
            if (order == null) continue;
            order.setTransportNumber(data.getString(key));
            order.save();
        }
        sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_STOP));
    }

    /**
     * Ringing starts an incoming call; picking up with no ringing before starts an outgoing one.
     * The copy of each broadcast without the number, and repeats of a state, are skipped. Going
     * idle after a pick-up stores the call's length.
     */
    private void phoneState(String state, String number) {
        if (state == null || number == null || state.equals(callState)) return;
        if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
            logCall(number, Constant.LOG_CALL_IN);
            int orderid = Guests.getOrderIdByPhone(Stp.getGlobalPhoneNumber());
            if (orderid != 0)
                startActivity(new Intent(this, ActivityOrder.class).putExtra("id", orderid)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            if (!callState.equals(TelephonyManager.EXTRA_STATE_RINGING)) logCall(number, Constant.LOG_CALL_OUT);
            callStart = Func.getNow();
        }
        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
            if (call != null && callStart != 0) {
                call.setDest((int) ((Func.getNow() - callStart) / 1000));
                call.save();
            }
            call = null;
            callStart = 0;
        }
        callState = state;
    }

    private void logCall(String number, int t) {
        Stp.setGlobalPhoneNumber(number);
        call = new LogM();
        call.setDate(Func.getNow());
        call.setId(DB.createCallLog(Stp.getGlobalPhoneNumber(), call.getDate(), t));
        call.setT(t);
        call.setType(Stp.getGlobalPhoneNumber());
        call.setMsg("");
        Calls.addLogCall(Stp.getGlobalPhoneNumber(), call);
    }
}
