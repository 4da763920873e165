/*
 * Keeps every booking in memory in two shared static maps keyed by id: orders, and orderRooms for
 * the per-room stays. Loading must follow an order. loadOrder fills orders first, and
 * loadOrderRooms then links each stay to its order in both directions. loadOrderRoomDops needs
 * orderRooms to be filled, and loadPayments and loadLog need orders. isBusy, isBusyGroup and
 * getDependsRoom read the per-day RoomMove cells of OrdersTable.mainTable, whose in, out and live
 * fields are orderRooms ids, and compare stay hours with Stp.getOrder_in() and Stp.getOrder_out();
 * MoveOrderRoom then swaps two sets of stays between rooms. The JSON exports read the database
 * rather than memory, and the two report methods build TableLayout views.
 */
package ru.midelix;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.midelix.classes.Constant;
import ru.midelix.classes.LogM;
import ru.midelix.classes.Order;
import ru.midelix.classes.OrderRoom;
import ru.midelix.classes.Payment;
import ru.midelix.classes.Room;
import ru.midelix.classes.Stp;

public class Orders {
    /**
     * Orders keyed by order id. Entries may be inactive, so readers such as checkPre and
     * priceReCalcAll test isActive() first.
     */
    public static SparseArray<Order> orders = new SparseArray<>();
    /**
     * Room stays keyed by their own id. The in, out and live ids found in OrdersTable cells and in
     * dependency lists are looked up here, and each entry also sits in its order's getOrderrooms()
     * list.
     */
    public static SparseArray<OrderRoom> orderRooms = new SparseArray<>();

    /**
     * Returns the shared map itself, so a caller's changes are seen by every method here.
     */
    public static SparseArray<Order> getOrders(){
        return orders;
    }

    // Предоплата
    public static boolean checkPre(final int id){
        // Returns true only if some active order with a non-zero pre and a prepay still at 0 has
        // getPre() equal to id. Because pre must be non-zero, checkPre(0) is always false. An
        // order whose prepay is already non-zero is ignored even when its pre matches.
        for (int i = 0 ; i < orders.size() ; i++){
            Order order = orders.valueAt(i);
            if (order.isActive() && order.getPre() != 0 && order.getPrepay() == 0){
                if (order.getPre() == id)
                    return true;
            }
        }
        return false;
    }

    // Получение списка заказов, которые зависят от текущего
    static List<Integer> getDependsRoom(final int roomId, final List<Integer> orderroomid){
        // Collects, without duplicates, the ids of stays found in room roomId's cells on any night
        // of the listed stays, across every room type's table. A stay found as live is always
        // kept. A stay found as in or out is kept unless it only touches the listed stay's
        // boundary day at standard hours. Stays of fixed-room orders are dropped at the end.
        List<Integer> dep = new ArrayList<>();

        for (int i = 0 ; i < orderroomid.size() ; i++) {
            // Идем по всем типам номеров
            for (int typeroomid = 0 ; typeroomid < OrdersTable.mainTable.size() ; typeroomid++){
                // d1 runs from date1 up to, but not including, date2, one Func.addDay(1) step at a
                // time, so a stay with date2 equal to date1 visits no days.
                long d1 = orderRooms.get(orderroomid.get(i)).getDate1();
                long d2 = orderRooms.get(orderroomid.get(i)).getDate2();
                // Идем по каждому дню
                while (d1 < d2) {
                    // Objects.requireNonNull throws when a room type's table has no row for
                    // roomId, so every type table must hold that room. A missing day cell only
                    // skips the day.
                    OrdersTable.RoomMove rm = Objects.requireNonNull(OrdersTable.mainTable.get(OrdersTable.mainTable.valueAt(typeroomid).id).mainTable.table.get(roomId)).get(d1);
                    // d1 is advanced before the null check so that the continue below cannot
                    // repeat the same day forever.
                    d1 += Func.addDay(1);
                    if (rm == null)
                        continue;
                    // Java binds && tighter than ||, so the test reads (different day OR (same day
                    // AND (early check-in OR late check-out))) AND not yet in dep. For example, if
                    // the listed stay leaves on day D by Stp.getOrder_out() and the found stay
                    // arrives on D at or after Stp.getOrder_in(), it is not a dependency; if it
                    // arrives earlier, it is.
                    if (rm.in != 0) {
                        // заезд в следующий день и не совпадет по времени
                        if ((orderRooms.get(rm.in).getDate1() != orderRooms.get(orderroomid.get(i)).getDate2() ||
                                orderRooms.get(rm.in).getDate1() == orderRooms.get(orderroomid.get(i)).getDate2() &&
                                        (orderRooms.get(rm.in).getTime1() < Stp.getOrder_in() || orderRooms.get(orderroomid.get(i)).getTime2() > Stp.getOrder_out()))
                                        && !dep.contains(rm.in))
                            dep.add(rm.in);
                    }
                    // Mirror of the in case: a stay leaving on the day the listed one arrives
                    // counts only if it leaves after Stp.getOrder_out() or the listed one arrives
                    // before Stp.getOrder_in().
                    if (rm.out != 0) {
                        if ((orderRooms.get(rm.out).getDate2() != orderRooms.get(orderroomid.get(i)).getDate1() ||
                                (orderRooms.get(rm.out).getDate2() == orderRooms.get(orderroomid.get(i)).getDate1() &&
                                        (orderRooms.get(rm.out).getTime2() > Stp.getOrder_out() || orderRooms.get(orderroomid.get(i)).getTime1() < Stp.getOrder_in())))
                                        && !dep.contains(rm.out))
                            dep.add(rm.out);
                    }
                    // A stay living through the day always overlaps, so it needs only the
                    // duplicate check.
                    if (rm.live != 0 && !dep.contains(rm.live))
                        dep.add(rm.live);
                }
            }
        }
        // Заказы с фиксированной комнатой не включаем
        for (int i = 0 ; i < dep.size() ; i++)
            if (orders.get(orderRooms.get(dep.get(i)).getOrderid()).isFixroom()) {
                // dep is a List<Integer>, so remove(i) with an int picks the index overload and
                // drops the element at position i, not the value i. The i-- then keeps the next
                // element from being skipped.
                dep.remove(i);
                i--;
            }
        return dep;
    }

    // Переносим заказ в другой номер
    static void MoveOrderRoom(final int roomId, final List<Integer> orderroomid, int roomId2,  List<Integer> deps){
        // Переносим бронь
        for (int i = 0 ; i < orderroomid.size() ; i++) {
            // Swaps stays between rooms: the listed stays go to roomId2 and the deps go to roomId.
            // Each one is saved and gets an edit-log entry on its order naming the target room.
            // The deps loop runs second, so an id present in both lists ends up in roomId.
            orderRooms.get(orderroomid.get(i)).setRoomid(roomId2);
            orderRooms.get(orderroomid.get(i)).save();
            orderRooms.get(orderroomid.get(i)).getOrder().setLog("Редактирование", "Перенос брони в "+ Rooms.getRoomName(roomId2), Constant.LOG_EDIT);

        }
        for (int i = 0 ; i < deps.size() ; i++) {
            orderRooms.get(deps.get(i)).setRoomid(roomId);
            orderRooms.get(deps.get(i)).save();
            orderRooms.get(deps.get(i)).getOrder().setLog("Редактирование", "Перенос брони в "+ Rooms.getRoomName(roomId), Constant.LOG_EDIT);
        }
    }

    static boolean isBusyGroup(int roomId1, List<Integer> group1, int roomId2, List<Integer> group2){
        // Checks both directions of a swap. Each group1 stay must fit in roomId2 with group2's
        // stays ignored, and each group2 stay must fit in roomId1 with group1's stays ignored. It
        // stops at the first clash, and two empty groups give false.
        for (int i = 0 ; i < group1.size() ; i++) {
            // проверка на свободное место для перемещения комнат
            if (isBusy(roomId2, orderRooms.get(group1.get(i)).getDate1(), orderRooms.get(group1.get(i)).getTime1(), orderRooms.get(group1.get(i)).getDate2(), orderRooms.get(group1.get(i)).getTime2(), group2))
                return true;
        }
        for (int i = 0 ; i < group2.size() ; i++) {
            // проверка на свободное место для перемещения комнат
            if (isBusy(roomId1, orderRooms.get(group2.get(i)).getDate1(), orderRooms.get(group2.get(i)).getTime1(), orderRooms.get(group2.get(i)).getDate2(), orderRooms.get(group2.get(i)).getTime2(), group1))
                return true;
        }
        return false;
    }

    static boolean isBusy(int roomId1, long date1, int time1, long date2, int time2, List<Integer> excluderoomid){
        // Идем по всем типам номеров
        for (int typeroomid = 0 ; typeroomid < OrdersTable.mainTable.size() ; typeroomid++){
            // Returns true when any stay not in excluderoomid clashes with the given stay in room
            // roomId1. Each room type's table is checked in three parts: the arrival day date1,
            // the nights strictly between, and the departure day.
            OrdersTable.ListMainTable lt = OrdersTable.mainTable.valueAt(typeroomid);
            // requireNonNull throws if this type's table has no row for roomId1; a missing day
            // cell is simply skipped.
            OrdersTable.RoomMove rm = Objects.requireNonNull(OrdersTable.mainTable.get(lt.id).mainTable.table.get(roomId1)).get(date1);
            // Начало проживания
            if (rm != null){
                if (rm.live != 0 && !excluderoomid.contains(rm.live))
                    return true;
                if (rm.in != 0 && !excluderoomid.contains(rm.in))
                    return true;
                // A stay leaving on the arrival day clashes only on early check-in or on its own
                // late check-out. For example, if Stp.getOrder_in() were 14 and time1 is 10, the
                // room is busy even when the other stay leaves on time.
                if (rm.out != 0 && !excluderoomid.contains(rm.out)) {
                    if (time1 < Stp.getOrder_in()) {
                        return true;
                    } else {
                        if (orderRooms.get(rm.out).getTime2() > Stp.getOrder_out()) {
                            return true;
                        }
                    }
                }
            }
            // Промежуток проживания
            long date = date1 + Func.addDay(1);
            // When date2 is a whole number of steps after date1, date equals date2 after this
            // loop. For date1 = D and date2 = D+2 days, the loop checks D+1 and the end check
            // below reads D+2. For a same-day stay the loop does not run, and the end check reads
            // date1 plus one day.
            for (; date < date2 ; date += Func.addDay(1)) {
                rm = Objects.requireNonNull(OrdersTable.mainTable.get(lt.id).mainTable.table.get(roomId1)).get(date);
                if (rm == null)
                    continue;
                // On middle nights any stay present clashes, whatever its hours.
                if (rm.in != 0 && !excluderoomid.contains(rm.in))
                    return true;
                if (rm.out != 0 && !excluderoomid.contains(rm.out))
                    return true;
                if (rm.live != 0 && !excluderoomid.contains(rm.live))
                    return true;
            }
            // Конец проживания
            rm = Objects.requireNonNull(OrdersTable.mainTable.get(lt.id).mainTable.table.get(roomId1)).get(date);
            // On the departure day a living or leaving stay clashes outright. An arriving stay
            // clashes only if this stay leaves after Stp.getOrder_out() or the arriving one comes
            // before Stp.getOrder_in().
            if (rm != null) {
                if (rm.live != 0 && !excluderoomid.contains(rm.live))
                    return true;
                if (rm.out != 0 && !excluderoomid.contains(rm.out))
                    return true;
                if (rm.in != 0 && !excluderoomid.contains(rm.in)) {
                    if (time2 > Stp.getOrder_out()) {
                        return true;
                    } else {
                        if (orderRooms.get(rm.in).getTime1() < Stp.getOrder_in()) {
                            return true;
                        }
                    }
                }
            }
        }
        // Reached only when no type table showed a clash, so an empty OrdersTable.mainTable means
        // the room is never busy.
        return false;
    }

    /**
     * Message text with the organisation name as prefix, saying payment arrived and the booking is
     * confirmed.
     */
    static String getSMStextSucs(){
        return Stp.getOrgName() + ". Оплата поступила, бронирование подтверждено. Спасибо.";
    }
    /**
     * Same prefix, saying payment did not arrive and the booking is cancelled.
     */
    static String getSMStextCancel(){
        return Stp.getOrgName() + ". Оплата не поступила, бронирование отменено.";
    }


    /**
     * Does nothing; the maps are filled by the load methods.
     */
    static void init(){
    }

    static void loadOrder(Context context){
        // Each loader first broadcasts BR_SYNC_START with a Russian progress text on
        // BROADCAST_ACTION_FROM.
        context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_START).putExtra("text", "Чтение заказов"));
        // Replaces every order. orderRooms is not cleared here, so its entries keep pointing at
        // the previous Order objects until loadOrderRooms rebuilds it.
        orders.clear();
        Cursor c = DB.getOrders(true);
        while (c.moveToNext()){
            Order order = new Order();
            order.setId(c.getInt(c.getColumnIndex("id")));
            order.setGuestid(c.getInt(c.getColumnIndex("guestid")));
            order.setTransportid(c.getInt(c.getColumnIndex("transportid")));
            order.setCityid(c.getInt(c.getColumnIndex("cityid")));
            order.setDiscount(c.getInt(c.getColumnIndex("discount")));
            order.setPrepay(c.getInt(c.getColumnIndex("prepay")));
            order.setPre(c.getInt(c.getColumnIndex("pre")));
            order.setAmount(c.getInt(c.getColumnIndex("amount")));
            // Flag columns read as true only for 1; any other value gives false.
            order.setActive(c.getInt(c.getColumnIndex("active")) == 1);
            order.setFixroom(c.getInt(c.getColumnIndex("fixroom")) == 1);
            order.setFixprice(c.getInt(c.getColumnIndex("fixprice")) == 1);
            order.setAttention(c.getInt(c.getColumnIndex("attention")) == 1);
            order.setDatereg(c.getLong(c.getColumnIndex("datereg")));
            order.setTransporttime(c.getString(c.getColumnIndex("transporttime")));
            order.setTransportNumber(c.getString(c.getColumnIndex("transportnumber")));
            order.setDescr(c.getString(c.getColumnIndex("descr")));
            // Registers the order under its guest in Guests.
            Guests.addOrder(order.getGuestid(), order.getId());
            // Status starts as BRON and is then recomputed by calcStatus after priceCalc. At this
            // point loadOrderRooms and loadPayments have not yet added stays or payments to this
            // new object.
            order.setStatus(Constant.ORDERS_STATUS_BRON);
            order.priceCalc();
            order.calcStatus();
            orders.put(order.getId(), order);
        }
        c.close();
    }

    static void loadOrderRoomDops(Context context){
        context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_START).putExtra("text", "Чтение заказов доп. услуг"));
        // Stores each extra on its stay as dopid with its count. Rows whose stay is not in
        // orderRooms are skipped, so this reads correctly only after loadOrderRooms.
        Cursor c = DB.getOrderRoomDops(true, null);
        while (c.moveToNext()){
            if (orderRooms.get(c.getInt(c.getColumnIndex("orderroomid"))) != null) // Если комната не удаленная
                orderRooms.get(c.getInt(c.getColumnIndex("orderroomid"))).getDops().put(c.getInt(c.getColumnIndex("dopid")), c.getInt(c.getColumnIndex("count")));
        }
        c.close();
    }

    static void loadPayments(Context context){
        context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_START).putExtra("text", "Чтение оплат"));
        // Payment dates are cut to the start of the day. Each payment's order must already be in
        // orders, because getPayments() is called on it directly.
        Cursor c = DB.getPayments(true, null);
        while (c.moveToNext()){
            Payment payment = new Payment();
            payment.setId(c.getInt(c.getColumnIndex("id")));
            payment.setOrderid(c.getInt(c.getColumnIndex("orderid")));
            payment.setCount(c.getInt(c.getColumnIndex("count")));
            payment.setDescr(c.getString(c.getColumnIndex("descr")));
            payment.setDate(Func.getStartOfDay(c.getLong(c.getColumnIndex("date"))));
            orders.get(payment.getOrderid()).getPayments().add(payment);
        }
        c.close();

    }

    static void loadOrderRooms(Context context){
        context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_START).putExtra("text", "Чтение заказов комнат"));
        // Rebuilds orderRooms from scratch. Each stay's order must already be loaded, because the
        // stay is linked both ways: setOrder on the stay and an add to the order's getOrderrooms()
        // list.
        orderRooms.clear();
        Cursor c = DB.getOrderRooms(true, null);
        while (c.moveToNext()){
            OrderRoom orderRoom = new OrderRoom();
            orderRoom.setId(c.getInt(c.getColumnIndex("id")));
            orderRoom.setOrderid(c.getInt(c.getColumnIndex("orderid")));
            orderRoom.setRoomid(c.getInt(c.getColumnIndex("roomid")));
            orderRoom.setRoomtypeid(c.getInt(c.getColumnIndex("roomtypeid")));
            // The timestamp is split into a start-of-day date and an hour. The busy checks compare
            // that hour with Stp.getOrder_in() and Stp.getOrder_out(). An unset date (0) stays 0.
            orderRoom.setDate1(c.getLong(c.getColumnIndex("date1")) == 0 ? 0 : Func.getStartOfDay(c.getLong(c.getColumnIndex("date1"))));
            orderRoom.setDate2(c.getLong(c.getColumnIndex("date2")) == 0 ? 0 : Func.getStartOfDay(c.getLong(c.getColumnIndex("date2"))));
            orderRoom.setTime1(Func.getHour(c.getLong(c.getColumnIndex("date1"))));
            orderRoom.setTime2(Func.getHour(c.getLong(c.getColumnIndex("date2"))));
            orderRoom.setPeople1(c.getInt(c.getColumnIndex("people1")));
            orderRoom.setPeople2(c.getInt(c.getColumnIndex("people2")));
            orderRoom.setPeople3(c.getInt(c.getColumnIndex("people3")));
            orderRoom.setOrder(orders.get(orderRoom.getOrderid())); // дополнительно
            orderRooms.put(orderRoom.getId(), orderRoom);
            orders.get(orderRoom.getOrderid()).getOrderrooms().add(orderRoom);
        }
        c.close();
    }

    static void loadLog(Context context){
        context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_START).putExtra("text", "Чтение заказов лога"));
        // Log rows are appended to their order's getLog() list in cursor order, so this needs
        // loadOrder to have run first.
        Cursor c = DB.getOrderLog(0, true, null);
        while (c.moveToNext()){
            LogM logM = new LogM();
            logM.setDate(c.getLong(c.getColumnIndex("date")));
            logM.setT(c.getInt(c.getColumnIndex("t")));
            logM.setType(c.getString(c.getColumnIndex("type")));
            logM.setMsg(c.getString(c.getColumnIndex("msg")));
            if (orders.get(c.getInt(c.getColumnIndex("orderid"))) != null) // Если заказ не удаленный
                orders.get(c.getInt(c.getColumnIndex("orderid"))).getLog().add(logM);
        }
        c.close();
    }

    static int createNewOrder(){
        // The database assigns the id. The in-memory order gets only that id and the current time
        // in milliseconds as its registration time; every other field keeps Order's defaults.
        int regId = DB.createNewOrder();
        Order order = new Order();
        order.setId(regId);
        order.setDatereg(Calendar.getInstance(Locale.getDefault()).getTimeInMillis());
        orders.put(order.getId(), order);
        return order.getId();
    }

    static void copyFromOrder(int fromorderid, int toorderid){
        // Copies guest, transport id, transport time and city from one loaded order to another;
        // transport number, discount, stays and payments are not copied. Both ids must be in
        // orders, and nothing is written to the database here.
        orders.get(toorderid).setGuestid(orders.get(fromorderid).getGuestid());
        orders.get(toorderid).setTransportid(orders.get(fromorderid).getTransportid());
        orders.get(toorderid).setTransporttime(orders.get(fromorderid).getTransporttime());
        orders.get(toorderid).setCityid(orders.get(fromorderid).getCityid());
    }

    static void priceReCalcAll(Context context){
        context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_START).putExtra("text", "Пересчет цен"));
        // Inactive orders keep the price and status they got in loadOrder.
        for (int i = 0 ; i < orders.size() ; i++)
            if (orders.valueAt(i).isActive()) {
                orders.valueAt(i).priceCalc();
                orders.valueAt(i).calcStatus();
            }
    }

    //region Прочее
    static HashMap<String, JSONArray> getOrdersJSON(boolean addonefake) throws JSONException {
        // Builds export rows from the database rather than from memory. It returns "data" with one
        // object per row and "ids" with the same ids after a leading 0, so ids always has one more
        // entry than data.
        Cursor c = DB.getOrders(addonefake);
        JSONArray out = new JSONArray();
        JSONArray ids = new JSONArray();
        ids.put(0); // пустой 0 в начале списка id
        while (c.moveToNext()){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", c.getInt(c.getColumnIndex("id")));
            jsonObject.put("guestid", c.getInt(c.getColumnIndex("guestid")));
            jsonObject.put("together", c.getInt(c.getColumnIndex("together")));
            jsonObject.put("transportid", c.getInt(c.getColumnIndex("transportid")));
            jsonObject.put("cityid", c.getInt(c.getColumnIndex("cityid")));
            jsonObject.put("discount", c.getInt(c.getColumnIndex("discount")));
            jsonObject.put("prepay", c.getInt(c.getColumnIndex("prepay")));
            jsonObject.put("pre", c.getInt(c.getColumnIndex("pre")));
            // Timestamps are exported as strings from Func.getStringDateTime, while the flags stay
            // as 0/1 integers.
            jsonObject.put("datereg", Func.getStringDateTime(c.getLong(c.getColumnIndex("datereg"))));
            jsonObject.put("transporttime", c.getString(c.getColumnIndex("transporttime")));
            jsonObject.put("transportnumber", c.getString(c.getColumnIndex("transportnumber")));
            jsonObject.put("descr", c.getString(c.getColumnIndex("descr")));
            jsonObject.put("attention", c.getInt(c.getColumnIndex("attention")));
            jsonObject.put("fixroom", c.getInt(c.getColumnIndex("fixroom")));
            jsonObject.put("active", c.getInt(c.getColumnIndex("active")));
            jsonObject.put("fixprice", c.getInt(c.getColumnIndex("fixprice")));
            // amount comes from the in-memory order when that order is loaded; otherwise the
            // string "0" is written, so consumers can see either a number or a string.
            if (orders.get(c.getInt(c.getColumnIndex("id"))) != null)
                jsonObject.put("amount", orders.get(c.getInt(c.getColumnIndex("id"))).getAmount());
            else
                jsonObject.put("amount", "0");
            ids.put(c.getInt(c.getColumnIndex("id")));
            out.put(jsonObject);
        }
        c.close();
        HashMap<String, JSONArray> ret = new HashMap<>();
        ret.put("data", out);
        ret.put("ids", ids);
        return ret;
    }

    static HashMap<String, JSONArray> getOrderRoomsJSON(boolean addonefake, String where) throws JSONException {
        // Gives the same "data" and "ids" shape as getOrdersJSON, with where passed through to
        // DB.getOrderRooms.
        Cursor c = DB.getOrderRooms(addonefake, where);
        JSONArray out = new JSONArray();
        JSONArray ids = new JSONArray();
        ids.put(0); // пустой 0 в начале списка id
        while (c.moveToNext()){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", c.getInt(c.getColumnIndex("id")));
            jsonObject.put("orderid", c.getInt(c.getColumnIndex("orderid")));
            jsonObject.put("roomid", c.getInt(c.getColumnIndex("roomid")));
            jsonObject.put("roomtypeid", c.getInt(c.getColumnIndex("roomtypeid")));
            jsonObject.put("people1", c.getInt(c.getColumnIndex("people1")));
            jsonObject.put("people2", c.getInt(c.getColumnIndex("people2")));
            jsonObject.put("people3", c.getInt(c.getColumnIndex("people3")));
            // date1 and date2 go out as full date-times from the raw columns, not split into day
            // and hour as loadOrderRooms does.
            jsonObject.put("date1", Func.getStringDateTime(c.getLong(c.getColumnIndex("date1"))));
            jsonObject.put("date2", Func.getStringDateTime(c.getLong(c.getColumnIndex("date2"))));
            ids.put(c.getInt(c.getColumnIndex("id")));
            out.put(jsonObject);
        }
        c.close();
        HashMap<String, JSONArray> ret = new HashMap<>();
        ret.put("data", out);
        ret.put("ids", ids);
        return ret;
    }

    static JSONArray getOrderRoomDopsJSON(boolean addonefake, String where) throws JSONException {
        // Returns only a flat array; unlike the orders and order-room exports, there is no ids
        // list.
        Cursor c = DB.getOrderRoomDops(addonefake, where);
        JSONArray out = new JSONArray();
        while (c.moveToNext()){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", c.getInt(c.getColumnIndex("id")));
            jsonObject.put("orderroomid", c.getInt(c.getColumnIndex("orderroomid")));
            jsonObject.put("dopid", c.getInt(c.getColumnIndex("dopid")));
            jsonObject.put("count", c.getInt(c.getColumnIndex("count")));
            out.put(jsonObject);
        }
        c.close();
        return out;
    }

    static JSONArray getPaymentsJSON(boolean addonefake, String where) throws JSONException {
        Cursor c = DB.getPayments(addonefake, where);
        JSONArray out = new JSONArray();
        while (c.moveToNext()){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", c.getInt(c.getColumnIndex("id")));
            jsonObject.put("orderid", c.getInt(c.getColumnIndex("orderid")));
            // The payment date is exported as a full date-time from the column, not the
            // start-of-day value that loadPayments keeps.
            jsonObject.put("date", Func.getStringDateTime(c.getLong(c.getColumnIndex("date"))));
            jsonObject.put("count", c.getInt(c.getColumnIndex("count")));
            jsonObject.put("descr", c.getString(c.getColumnIndex("descr")));
            out.put(jsonObject);
        }
        c.close();
        return out;
    }

    static JSONArray getLogJSON(boolean addonefake, String where) throws JSONException {
        Cursor c = DB.getOrderLog(-1, addonefake, where);
        JSONArray out = new JSONArray();
        while (c.moveToNext()){
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id", c.getInt(c.getColumnIndex("id")));
            jsonObject.put("orderid", c.getInt(c.getColumnIndex("orderid")));
            jsonObject.put("t", c.getInt(c.getColumnIndex("t")));
            jsonObject.put("date", Func.getStringDateTime(c.getLong(c.getColumnIndex("date"))));
            jsonObject.put("type", c.getString(c.getColumnIndex("type")));
            jsonObject.put("msg", c.getString(c.getColumnIndex("msg")));
            out.put(jsonObject);
        }
        c.close();
        return out;
    }

    /**
     * Builds a yearly statistics table: one header row, then one row per row of DB.getYears().
     * When v is true, DB.getStatBron supplies each row's figures; otherwise DB.getStatIn does,
     * using the in flag. Both queries get the year and diff columns.
     */
    static View getReportBron(Context context, boolean v, boolean in){

        // Currency format with the fraction digits dropped, so amounts print as whole units with
        // the locale's currency sign.
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        format.setMaximumFractionDigits(0);

        TableLayout table = new TableLayout(context);
        table.setShrinkAllColumns(true);
        table.setStretchAllColumns(true);

        TableRow row = new TableRow(context);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);

        // Eight header cells: year, requests, prepayment over total sum, days, Lux, Comfort,
        // House, and amount per request over amount per day. Every data row adds eight cells in
        // the same order.
        row.addView(Func.getNewTextView(context, "Год", true, Gravity.CENTER), params);
        row.addView(Func.getNewTextView(context, "Заявок", true, Gravity.CENTER), params);
        row.addView(Func.getNewTextView(context, "Предоплат\nСумма", true, Gravity.CENTER));
        row.addView(Func.getNewTextView(context, "Дней\n2х / 3х / 4х", true, Gravity.CENTER));
        row.addView(Func.getNewTextView(context, "Люкс\n2х / 3х / 4х", true, Gravity.CENTER));
        row.addView(Func.getNewTextView(context, "Комфорт\n2х / 3х / 4х", true, Gravity.CENTER));
        row.addView(Func.getNewTextView(context, "Дом", true, Gravity.CENTER), params);
        row.addView(Func.getNewTextView(context, "1 заявка\n1 день", true, Gravity.CENTER));
        table.addView(row);

        Cursor c = DB.getYears();
        while (c.moveToNext()){
            row = new TableRow(context);
            Cursor r;
            if (v) r = DB.getStatBron(c.getInt(c.getColumnIndex("year")), c.getInt(c.getColumnIndex("diff")));
                else r = DB.getStatIn(c.getInt(c.getColumnIndex("year")), c.getInt(c.getColumnIndex("diff")), in);
            // Only the first row of each statistics cursor is read.
            r.moveToFirst();
            row.addView(Func.getNewTextView(context, c.getString(c.getColumnIndex("year")), false, Gravity.CENTER), params);
            row.addView(Func.getNewTextView(context, r.getString(r.getColumnIndex("count")), false, Gravity.CENTER), params);
            // Prepayment sum above the total; the total column is sum for the booking statistics
            // and sumreal for the other query.
            row.addView(Func.getNewTextView(context, ""+format.format(r.getInt(r.getColumnIndex("sumpre")))+"\n"+format.format(r.getInt(r.getColumnIndex(v?"sum":"sumreal"))), false, Gravity.END | Gravity.CENTER_VERTICAL), params);
            if (v) {
                row.addView(Func.getNewTextView(context, r.getString(r.getColumnIndex("days")), false, Gravity.CENTER), params);
                row.addView(Func.getNewTextView(context, r.getString(r.getColumnIndex("days1")), false, Gravity.CENTER), params);
                row.addView(Func.getNewTextView(context, r.getString(r.getColumnIndex("days2")), false, Gravity.CENTER), params);
                row.addView(Func.getNewTextView(context, r.getString(r.getColumnIndex("days3")), false, Gravity.CENTER), params);
            } else {
                // Days cell: the total days, above three per-size counts that each add place1 and
                // place2 for that size. For example, place1_2 = 3 and place2_2 = 5 shows 8 in the
                // first slot.
                row.addView(Func.getNewTextView(context, ""+r.getInt(r.getColumnIndex("days"))
                        +"\n"+(r.getInt(r.getColumnIndex("place1_2"))+r.getInt(r.getColumnIndex("place2_2")))
                        +" / "+(r.getInt(r.getColumnIndex("place1_3"))+r.getInt(r.getColumnIndex("place2_3")))
                        +" / "+(r.getInt(r.getColumnIndex("place1_4"))+r.getInt(r.getColumnIndex("place2_4"))), false, Gravity.CENTER), params);
                // The Lux cell uses days1 with the place1 counts, the Comfort cell uses days2 with
                // the place2 counts, and the House cell shows days3 alone.
                row.addView(Func.getNewTextView(context, ""+r.getInt(r.getColumnIndex("days1"))
                        +"\n"+r.getInt(r.getColumnIndex("place1_2"))
                        +" / "+r.getInt(r.getColumnIndex("place1_3"))
                        +" / "+r.getInt(r.getColumnIndex("place1_4")), false, Gravity.CENTER), params);
                row.addView(Func.getNewTextView(context, ""+r.getInt(r.getColumnIndex("days2"))
                        +"\n"+r.getInt(r.getColumnIndex("place2_2"))
                        +" / "+r.getInt(r.getColumnIndex("place2_3"))
                        +" / "+r.getInt(r.getColumnIndex("place2_4")), false, Gravity.CENTER), params);
                row.addView(Func.getNewTextView(context, r.getString(r.getColumnIndex("days3")), false, Gravity.CENTER), params);
            }
            row.addView(Func.getNewTextView(context, ""+format.format(r.getInt(r.getColumnIndex("sum1order")))+"\n"+format.format(r.getInt(r.getColumnIndex("sum1day"))), false, Gravity.END), params);
            table.addView(row);
            // Each year's statistics cursor is closed inside the loop, and the years cursor is
            // closed after it.
            r.close();
        }
        c.close();

        return table;
    }

    /**
     * Builds an occupancy table from the in-memory stays. It has one column per month found among
     * months 6, 7 and 8 as Func.getMonth numbers them, one row per year, and a last column
     * covering all shown months of that year. Each cell shows the total percent for room types 1,
     * 2 and 3, with the percent for each of those types below it.
     */
    static View getReportProcIn(Context context, boolean v){

        TableLayout table = new TableLayout(context);
        table.setShrinkAllColumns(true);
        table.setStretchAllColumns(true);

        TableRow row = new TableRow(context);
        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        TableRow.LayoutParams params1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);

        int count;

        // m maps year to month to room type id to the number of booked nights. years and months
        // collect the keys seen and are sorted later for the table.
        LinkedHashMap<Integer, LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>>> m = new LinkedHashMap<>();
        ArrayList<Integer> years = new ArrayList<>();
        ArrayList<Integer> months = new ArrayList<>();
        ArrayList<Integer> filter = new ArrayList<>();

        filter.add(6);
        filter.add(7);
        filter.add(8);

        // Количество номеров по типам
        LinkedHashMap<Integer, Integer> tt = new LinkedHashMap<>();
        // tt counts rooms per room type from Rooms.getRooms(). Types 1, 2 and 3 must each have at
        // least one room, because their counts are unboxed and used as divisors below.
        for (Map.Entry<Integer, Room> room : Rooms.getRooms().entrySet()){
            if (tt.get(room.getValue().getRoomtypeid()) == null) tt.put(room.getValue().getRoomtypeid(), 0);
            tt.put(room.getValue().getRoomtypeid(), tt.get(room.getValue().getRoomtypeid()) + 1);
        }

        for (int i = 0 ; i < orderRooms.size() ; i++) {
            OrderRoom orderRoom = orderRooms.valueAt(i);
            // Only stays of active orders with both dates set are counted.
            if (orderRoom.getOrder().isActive() && orderRoom.getDate1() > 0 && orderRoom.getDate2() > 0) {
                long d1 = orderRoom.getDate1();
                long d2 = orderRoom.getDate2();
                // Заказы, зарегистрированные позже текущей даты года, пропускаем
                if (v && (Func.getMonth(orderRoom.getOrder().getDatereg()) > Func.getMonth(Func.getNow())
                        || (Func.getMonth(orderRoom.getOrder().getDatereg()) == Func.getMonth(Func.getNow()) && Func.getDay(orderRoom.getOrder().getDatereg()) > Func.getDay(Func.getNow())))){
                // Compares month and day only, ignoring the year, so every year is cut at the same
                // calendar point as today. For example, if today is month 6 day 10, an order
                // registered on month 6 day 15 of any year is skipped.
                continue;
                }
                // Each night from date1 up to, but not including, date2 adds one to its year,
                // month and room type. The departure day is not counted, so date1 = X and date2 =
                // X+3 days adds 3 nights.
                for (; d1 < d2; d1 += Func.addDay(1)) {
                    if (!filter.contains(Func.getMonth(d1))) continue; // Учитываем только месяцы из фильтра
                    if (m.get(Func.getYear(d1)) == null)
                        m.put(Func.getYear(d1), new LinkedHashMap<Integer, LinkedHashMap<Integer, Integer>>());
                    if (m.get(Func.getYear(d1)).get(Func.getMonth(d1)) == null)
                        m.get(Func.getYear(d1)).put(Func.getMonth(d1), new LinkedHashMap<Integer, Integer>());
                    if (m.get(Func.getYear(d1)).get(Func.getMonth(d1)).get(orderRoom.getRoomtypeid()) == null)
                        m.get(Func.getYear(d1)).get(Func.getMonth(d1)).put(orderRoom.getRoomtypeid(), 0);
                    m.get(Func.getYear(d1)).get(Func.getMonth(d1)).put(orderRoom.getRoomtypeid(), m.get(Func.getYear(d1)).get(Func.getMonth(d1)).get(orderRoom.getRoomtypeid()) + 1);
                    // A year is added only together with an entry in m, so m.get(y) is non-null
                    // for every listed year. months is shared across years, so m.get(y).get(m1)
                    // can be null and is read as 0 below.
                    if (!years.contains(Func.getYear(d1))) years.add(Func.getYear(d1));
                    if (!months.contains(Func.getMonth(d1))) months.add(Func.getMonth(d1));
                }
            }
        }

        Collections.sort(years);
        Collections.sort(months);

        // Empty corner cells keep the month headers aligned over the year rows and the total
        // column.
        row.addView(Func.getNewTextView(context, "", true, Gravity.CENTER), params1);
        for (Integer i:months) {
            row.addView(Func.getNewTextView(context, Func.getStringMonthName(i), true, Gravity.CENTER), params);
        }
        row.addView(Func.getNewTextView(context, "", true, Gravity.CENTER), params1);
        table.addView(row);

        for (int y:years) {
            row = new TableRow(context);
            row.addView(Func.getNewTextView(context, y + "", true, Gravity.CENTER), params1);
            int countAllMonth = 0;
            int countAllMonthDays = 0;
            // count is the nights of types 1 to 3 times 100, divided by (days in month × rooms of
            // types 1 to 3) with integer division. For example, 155 nights in a 31-day month with
            // 10 such rooms gives 15500 / 310 = 50%.
            for (int m1:months) {
                // Считам % загрузки
                count = ((m.get(y).get(m1) != null && m.get(y).get(m1).get(1) != null ? m.get(y).get(m1).get(1) : 0) +
                        (m.get(y).get(m1) != null && m.get(y).get(m1).get(2) != null ? m.get(y).get(m1).get(2) : 0) +
                        (m.get(y).get(m1) != null && m.get(y).get(m1).get(3) != null ? m.get(y).get(m1).get(3) : 0)) * 100
                        / (Func.getCountDayInMonth(y, m1) *
                        (tt.get(1) + tt.get(2) + tt.get(3)));
                // Accumulates days and nights so the year cell uses only the shown months, not the
                // whole calendar year.
                countAllMonthDays += Func.getCountDayInMonth(y, m1);
                countAllMonth += ((m.get(y).get(m1) != null && m.get(y).get(m1).get(1) != null ? m.get(y).get(m1).get(1) : 0) +
                        (m.get(y).get(m1) != null && m.get(y).get(m1).get(2) != null ? m.get(y).get(m1).get(2) : 0) +
                        (m.get(y).get(m1) != null && m.get(y).get(m1).get(3) != null ? m.get(y).get(m1).get(3) : 0));

                // Each per-type figure is that type's nights × 100 / (days in month × that type's
                // room count), truncated separately, so the three figures need not match the
                // total.
                row.addView(Func.getNewTextView(context, "" + count + "%" +
                        "\n" + ((m.get(y).get(m1) != null && m.get(y).get(m1).get(1) != null ? m.get(y).get(m1).get(1) : 0) * 100 / (Func.getCountDayInMonth(y, m1) * tt.get(1))) +
                        " / " + ((m.get(y).get(m1) != null && m.get(y).get(m1).get(2) != null ? m.get(y).get(m1).get(2) : 0) * 100 / (Func.getCountDayInMonth(y, m1) * tt.get(2))) +
                        " / " + ((m.get(y).get(m1) != null && m.get(y).get(m1).get(3) != null ? m.get(y).get(m1).get(3) : 0) * 100 / (Func.getCountDayInMonth(y, m1) * tt.get(3))), false, Gravity.CENTER), params);
            }
            // Year total: the summed nights × 100 over (summed shown-month days × rooms of types 1
            // to 3), truncated like the monthly cells.
            row.addView(Func.getNewTextView(context, "" + (countAllMonth*100/
                    (countAllMonthDays * (tt.get(1) + tt.get(2) + tt.get(3))))+"%", false, Gravity.CENTER), params);
            table.addView(row);
        }

        return table;
    }

}
//endregion
