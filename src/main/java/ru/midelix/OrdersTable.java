/*
 * Builds the booking grid for each table period: for each room and each day, it records which
 * order-room arrives, stays or leaves. The static mainTable holds one ListMainTable per period id.
 * Each one pairs a Main (day columns, rooms, and a map of room id to date to RoomMove) with its
 * TableMainLayout view. make fills these from Orders.orderRooms, sends progress and overlap
 * broadcasts, and builds or updates the view. getMainView, getDaysList and getMoveList then read
 * the result, so make must already have run for the period they use.
 */
package ru.midelix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.midelix.classes.Constant;
import ru.midelix.classes.OrderRoom;
import ru.midelix.classes.Room;
import ru.midelix.classes.TablePeriod;

class OrdersTable {

    /**
     * One grid cell. in, live and out hold order-room ids, and 0 means empty. A single cell can
     * hold a departure and an arrival on the same day.
     */
    static class RoomMove {
        int live;
        int in;
        int out;

        View vewFree;

    }

    /**
     * The data behind one period's grid. table rows are keyed by room id, and within a row each
     * cell is keyed by the same day values as calend.
     */
    static class Main {
        String header;
        Activity activity;
        LinkedHashMap<Long, Calend> calend = new LinkedHashMap<>();                             // Таблица календаря
        LinkedHashMap<Integer, Room> room = new LinkedHashMap<>();                              // Таблица комнат
        LinkedHashMap<Integer, LinkedHashMap<Long, RoomMove>> table = new LinkedHashMap<>();    // Таблица движения по номерам

        /**
         * Returns the column index of today's day, or 0 when today is outside the period. 0 is
         * also the index of the first day.
         */
        public int getScrollDay() {
            for (Map.Entry<Long, Calend> entry : calend.entrySet()) {
                if (Func.isNowDay(entry.getValue().date)) return entry.getValue().id;
            }
            return 0;
        }

    }

    /**
     * One day column. id is its position, counting from 0 on the period's first day.
     */
    static class Calend {
        int id;
        long date;
        String titleDate;
        String titleDay;
        boolean titleHol;
        View view = null;
        String bgColor =Constant.colorTableHeaderABC;

    }

    static class ListMainTable {
        int id;
        String name = "";
        Main mainTable;
        View mainView = null;

    }

    static SparseArray<ListMainTable> mainTable = new SparseArray<>();                      // Таблица с периодами

    static RoomMove newRoomMove() {
        return new RoomMove();
    }

    /**
     * Expects make to have built the view for periodId. It clears the floating button, optionally
     * clears the selection, and copies the "mode" extra from the stored activity's intent, using
     * ORDERS_TABLE_DEF when the extra is absent.
     */
    static View getMainView(int periodId, boolean clear) {
        ((TableMainLayout)mainTable.get(periodId).mainView).fabButton = null;
        if (clear) {((TableMainLayout)mainTable.get(periodId).mainView).selected.clear();}
        int listMode = mainTable.get(periodId).mainTable.activity.getIntent().getIntExtra("mode", Constant.ORDERS_TABLE_DEF);
        ((TableMainLayout)mainTable.get(periodId).mainView).mode = listMode;
        return mainTable.get(periodId).mainView;
    }

    /**
     * Makes one column per day from d1 to d2, both included, stepping by Func.addDay(1). Equal
     * dates give a single column with id 0, and d1 after d2 gives an empty map.
     */
    private static LinkedHashMap<Long, Calend> createCalendar(long d1, long d2) {
        LinkedHashMap<Long, Calend> list = new LinkedHashMap<>();
        int id = 0;

        while (d1 <= d2) {
            Calend calend = new Calend();
            calend.id = id;
            calend.date = d1;
            calend.titleDate = Func.getStringDayMonth(d1);
            calend.titleDay = Func.getStringDayName(d1);
            calend.titleHol = Func.isHollyDay(d1);
            calend.bgColor = getCalendBGcolor(Func.getMonth(d1));
            list.put(calend.date, calend);
            d1 += Func.addDay(1);
            id++;
        }
        return list;
    }

    private static String getCalendBGcolor(int numMonth) {
        SparseArray<String> colors = new SparseArray<>();
        colors.put(6, "#ffff00");
        colors.put(7, "#ffa500");
        colors.put(8, "#cc8500");

        // Only the three listed month numbers get their own color; every other month uses the
        // default header color.
        return ((colors.get(numMonth) != null) ? colors.get(numMonth): Constant.colorTableHeaderABC);
    }

    // Очистка шахматки по одной комнате
    static void clearRoomTable(int roomId) {
        // 0 means no room, so nothing is cleared.
        if (roomId == 0) return;
        Log.e("***","Очистка " + Rooms.getRoomName(roomId));
        for (Map.Entry<Integer, TablePeriod> period : TablePeriods.getEntrySet()) {

            ListMainTable tmpMainTable = mainTable.get(period.getValue().getId());                 // Получение из таблицы периодов одну таблицу maintable
            if (tmpMainTable == null) continue;

            // The row is set to null instead of removed, so the room keeps its place in the map.
            // getMoveList skips null rows.
            tmpMainTable.mainTable.table.put(roomId, null);

        }

    }

    /**
     * roomId 0 rebuilds every row, and any other roomId rebuilds only that room's row. periodId 0
     * handles every period that is flagged load, isload or main; any other periodId handles only
     * that period.
     */
    static void make (Context context, int roomId, int periodId) {
        context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM)
                .putExtra("Mode", Constant.BR_SYNC_START)
                .putExtra("text", "Создание шахматки"));

        if (roomId != 0) Log.e("***", "Комната " + Rooms.getRoomName(roomId));
        for (Map.Entry<Integer, TablePeriod> period : TablePeriods.getEntrySet()) {                               // Перебор всех периодов

            // Проверка периода, если создание первый раз или по комнате
            if (periodId == 0 ? !period.getValue().isLoad() && !period.getValue().isIsload() && !period.getValue().isMain() : period.getValue().getId() != periodId) {
                continue;
            }

            Log.e("***", "Start period - " +
                    Func.getStringDate(period.getValue().getDate1()) + " - " +
                    Func.getStringDate(period.getValue().getDate2()));
            // Progress text sent to the listener; it names the room when a single room is being
            // rebuilt.
            context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM)
                    .putExtra("Mode", Constant.BR_SYNC_START)
                    .putExtra("text", "Создание шахматки " + ((roomId != 0) ? Rooms.getRoomName(roomId) + ": " : "") + period.getValue().getName()));

            // Создание новой таблицы на требуемый период
            ListMainTable tmpMainTable = mainTable.get(period.getValue().getId());                 // Получение из таблицы периодов одну таблицу maintable
            // A period's table is created once. Its calendar and room list are fixed at that
            // point, and later calls reuse them.
            if (tmpMainTable == null) {                                                            // Если такой таблицы не существует
                tmpMainTable = new ListMainTable();                                                // Создание таблицы на период
                tmpMainTable.id = period.getValue().getId();
                tmpMainTable.name = period.getValue().getName();

                tmpMainTable.mainTable = new Main();
                tmpMainTable.mainTable.header = tmpMainTable.name;
                tmpMainTable.mainTable.calend = createCalendar(period.getValue().getDate1(), period.getValue().getDate2());
                tmpMainTable.mainTable.room = Rooms.getRooms();

            }
            // Проверка параметра на одну комнату и на очистку строки в таблице
            if (roomId != 0) tmpMainTable.mainTable.table.put(roomId, null);
            else tmpMainTable.mainTable.table.clear();

            // Начало перебора
            Log.e("***", "Start order");
            // Every order-room is walked even when only one room is rebuilt. The overlap checks
            // ignore a cell's own id on arrival and departure days, so unchanged rows are written
            // back with the same ids.
            for (int order = 0; order < Orders.orderRooms.size(); order++) {
                OrderRoom orderRoom = Orders.orderRooms.valueAt(order);

                // Bookings with an inactive order take no cells.
                if (!orderRoom.getOrder().isActive()) {continue;}

                // A stay with a missing start or end date is left out of the grid.
                if (orderRoom.getDate1() == 0 || orderRoom.getDate2() == 0) {continue;}
                // Matches when the stay shares a day with the period.
                if (!checkOrderRoomInPeriod(period.getValue().getDate1(), period.getValue().getDate2(), orderRoom.getDate1(), orderRoom.getDate2())) {continue;}

                // The whole stay is written, including days outside the period. For a period from
                // day 1 to day 10 and a stay from day 8 to day 12, cells 8 to 12 are filled,
                // though only 8 to 10 have columns.
                long date1 = orderRoom.getDate1();
                long date2 = orderRoom.getDate2();

                // A stay from day 1 to day 3 writes in on day 1, live on day 2 and out on day 3.
                // If start equals end, only in is written.
                for (long d = date1; d <= date2; d = d + Func.addDay(1)) {
                    LinkedHashMap<Long, RoomMove> roomview = tmpMainTable.mainTable.table.get(orderRoom.getRoomid());  // Получение из maintable строки с комнатой

                    // A row map created here is stored in the table at the end of the same pass.
                    if (roomview == null) roomview = new LinkedHashMap<>();
                    RoomMove roomMove = roomview.get(d);                                                   // Получение из строки движения по номеру ячейки по дате

                    if (roomMove == null) roomMove = new RoomMove();

                    // Mode 103 reports an overlap. An arrival or departure clashes with someone
                    // living there or another booking arriving, or leaving, on the same day. One
                    // guest leaving and another arriving on the same day do not clash.
                    if (date1 == d) {
                        if (roomMove.live != 0 || roomMove.in != 0 && roomMove.in != orderRoom.getId()) {
                            // The message shows the order ids, not the order-room ids, of the new
                            // booking and of the booking already in the cell.
                            context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM)
                                    .putExtra("Mode", Constant.BR_TOAST)
                                    .putExtra("text", "Косяк!!! Пересечение номеров " + Orders.orderRooms.get(orderRoom.getId()).getOrder().getId() + " и " + Orders.orderRooms.get(roomMove.live != 0 ? roomMove.live : roomMove.in).getOrder().getId()));
                        }
                        // The arrival is recorded even after a clash, so the cell keeps the last
                        // order-room walked.
                        roomMove.in = orderRoom.getId();
                    } else
                        if (date2 == d) {
                            if (roomMove.live != 0 || roomMove.out != 0 && roomMove.out != orderRoom.getId()) {
                                context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM)
                                        .putExtra("Mode", Constant.BR_TOAST)
                                        .putExtra("text", "Косяк!!! Пересечение номеров " + Orders.orderRooms.get(orderRoom.getId()).getOrder().getId() + " и " + Orders.orderRooms.get(roomMove.live != 0 ? roomMove.live : roomMove.out).getOrder().getId()));
                            }
                            roomMove.out = orderRoom.getId();
                    } else {
                        // A day in the middle of a stay clashes with any arrival or departure in
                        // the same cell.
                        if (roomMove.in != 0) {
                            context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM)
                                    .putExtra("Mode", Constant.BR_TOAST)
                                    .putExtra("text", "Косяк!!! Пересечение номеров " + Orders.orderRooms.get(orderRoom.getId()).getOrder().getId() + " и " + Orders.orderRooms.get(roomMove.in).getOrder().getId()));
                        }
                        if (roomMove.out != 0) {
                            context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM)
                                    .putExtra("Mode", Constant.BR_TOAST)
                                    .putExtra("text", "Косяк!!! Пересечение номеров " + Orders.orderRooms.get(orderRoom.getId()).getOrder().getId() + " и " + Orders.orderRooms.get(roomMove.out).getOrder().getId()));
                        }
                        roomMove.live = orderRoom.getId();
                    }
                    roomview.put(d, roomMove);
                    // The row is stored on every step because it may have just been created.
                    tmpMainTable.mainTable.table.put(orderRoom.getRoomid(),roomview);
                }

            }
            Log.e("***", "Stop order");

            Log.e("***", "Start view");
            // Only an existing view can be updated in place. Otherwise, including a single-room
            // call on a period that has no view yet, a new layout is built from the whole table.
            if (roomId != 0 && tmpMainTable.mainView != null) {
                ((TableMainLayout)tmpMainTable.mainView).update(roomId);
            } else {
                tmpMainTable.mainView = new TableMainLayout(context);
                ((TableMainLayout)tmpMainTable.mainView).setMainTable(tmpMainTable.mainTable);
                ((TableMainLayout)tmpMainTable.mainView).create();
            }
            // Registers a newly created table; for an existing one, it stores the same object
            // again.
            mainTable.put(tmpMainTable.id, tmpMainTable);

            // Once set, this flag puts the period in every later call made with periodId 0.
            period.getValue().setIsload(true);

            Log.e("***", "Stop view");
            Log.e("***", "Stop period - " +
                    Func.getStringDate(period.getValue().getDate1()) + " - " +
                    Func.getStringDate(period.getValue().getDate2()));
        }
        // The stop broadcast is sent even when no period was handled.
        context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM)
                .putExtra("Mode", Constant.BR_SYNC_STOP));
    }


    /**
     * Uses the last period's table, which make must already have built. Each label is the day
     * title plus in / out / relocations, and relocations are move size halved because each one
     * adds two ids. Two arrivals, one departure and one relocation give "(2 / 1 / 1)". Days with
     * none of these get no counts, and stays are not counted.
     */
    static List<Map<String,String>> getDaysList() {

        List<Map<String,String>> arrayList = new ArrayList<>();

        for (Map.Entry<Long, Calend> day : mainTable.get(TablePeriods.getLastId()).mainTable.calend.entrySet()) {
            Map<String, String> data = new HashMap<>();

            HashMap<String, List<Integer>> trueTable = OrdersTable.getMoveList(day.getValue().date);

            int in = trueTable.get("in").size();
            int out = trueTable.get("out").size();
            int move = trueTable.get("move").size();

            data.put("main", day.getValue().titleDate + " " + ((in + out + move > 0) ? " (" + in + " / " + out + " / " + move/2 + ")" : ""));

            data.put("date", day.getValue().date + "");
            arrayList.add(data);
        }

        return arrayList;
    }

    // Сбор заездов, выездов, проживаний и переселений за день
    static HashMap<String, List<Integer>> getMoveList(long d) {
        HashMap<String, List<Integer>> trueTable = new HashMap<>();

        trueTable.put("in", new ArrayList<Integer>());
        trueTable.put("out", new ArrayList<Integer>());
        trueTable.put("live", new ArrayList<Integer>());
        trueTable.put("move", new ArrayList<Integer>());

        for (Map.Entry<Integer, Room> room : Rooms.getRooms().entrySet()) {

            // Rooms with no row, or no cell on that day, add nothing.
            if (OrdersTable.mainTable.get(TablePeriods.getLastId()).mainTable.table.get(room.getKey()) == null
                    || OrdersTable.mainTable.get(TablePeriods.getLastId()).mainTable.table.get(room.getKey()).get(d) == null) {
                continue;
            }

            // Add to array in
            if (OrdersTable.mainTable.get(TablePeriods.getLastId()).mainTable.table.get(room.getKey()).get(d).in != 0) {
                trueTable.get("in").add(OrdersTable.mainTable.get(TablePeriods.getLastId()).mainTable.table.get(room.getKey()).get(d).in);
            }

            // Add to array out
            if (OrdersTable.mainTable.get(TablePeriods.getLastId()).mainTable.table.get(room.getKey()).get(d).out != 0) {
                trueTable.get("out").add(OrdersTable.mainTable.get(TablePeriods.getLastId()).mainTable.table.get(room.getKey()).get(d).out);
            }

            // Add to array live
            if (OrdersTable.mainTable.get(TablePeriods.getLastId()).mainTable.table.get(room.getKey()).get(d).live != 0) {
                trueTable.get("live").add(OrdersTable.mainTable.get(TablePeriods.getLastId()).mainTable.table.get(room.getKey()).get(d).live);
            }
        }

        // Search IN in array OUT of the same order
        for (int i = 0; i < trueTable.get("in").size(); i++) {
            for (int j = 0; j < trueTable.get("out").size(); j++) {
                if (Orders.orderRooms.get(trueTable.get("in").get(i)).getOrder().getId() == Orders.orderRooms.get(trueTable.get("out").get(j)).getOrder().getId()) {
                    trueTable.get("move").add(trueTable.get("out").get(j));
                    trueTable.get("move").add(trueTable.get("in").get(i));
                }
            }
        }

        // Remove MOVE entries from IN and OUT
        for (int i = 0; i < trueTable.get("move").size(); i++) {
            for (int j = 0; j < trueTable.get("in").size(); j++) {
                if (Orders.orderRooms.get(trueTable.get("in").get(j)).getOrder().getId() == Orders.orderRooms.get(trueTable.get("move").get(i)).getOrder().getId()) {
                    trueTable.get("in").remove(j);
                    break;
                }
            }

            for (int j = 0; j < trueTable.get("out").size(); j++) {
                if (Orders.orderRooms.get(trueTable.get("out").get(j)).getOrder().getId() == Orders.orderRooms.get(trueTable.get("move").get(i)).getOrder().getId()) {
                    trueTable.get("out").remove(j);
                    break;
                }
            }
        }
        return trueTable;
    }

    /**
     * Inclusive on both ends: true when the stay and the period share a day.
     */
    private static boolean checkOrderRoomInPeriod(long d1, long d2, long o1, long o2) {
        // Period 1–10 against stay 0–15 matches only by the third clause, and stay 11–12 does not
        // match. A shared endpoint is caught by the first two clauses.
        return (d1 <= o1 && o1 <= d2) || (d1 <= o2 && o2 <= d2) || (o1 < d1 && d2 < o2);
    }

}
