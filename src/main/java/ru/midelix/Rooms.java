/*
 * Holds in-memory maps of extras (dops), rooms and room types, filled from DB cursors and keyed by
 * id. Each room type also collects its price periods and the ids of the extras allowed for it.
 * loadRoomTypes must run before loadRoomPrices, because prices are attached to existing RoomType
 * objects and an unknown roomtypeid throws. getPriceByDay reads the extras and prices from these
 * maps, while getReportPrice builds its table straight from DB queries.
 */
package ru.midelix;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import ru.midelix.classes.Dop;
import ru.midelix.classes.Room;
import ru.midelix.classes.RoomPrice;
import ru.midelix.classes.RoomType;

public class Rooms {
    /**
     * Insertion order follows the cursor order, and getDopEntrySet and the other lists keep that
     * order.
     */
    private static LinkedHashMap<Integer, Dop> dops = new LinkedHashMap<>();
    private static LinkedHashMap<Integer, Room> rooms = new LinkedHashMap<>();
    private static LinkedHashMap<Integer, RoomType> roomtypes = new LinkedHashMap<>();

    static void loadDops() {
        Cursor c = DB.getDops();
        dops.clear();
        while (c.moveToNext()) {
            Dop dop = new Dop();
            dop.setId(c.getInt(c.getColumnIndex("id")));
            dop.setName(c.getString(c.getColumnIndex("name")));
            dop.setPrice(c.getInt(c.getColumnIndex("price")));
            dop.setActive(c.getInt(c.getColumnIndex("active")) == 1);
            dop.setEachday(c.getInt(c.getColumnIndex("eachday")) == 1);
            dop.setIscount(c.getInt(c.getColumnIndex("iscount")) == 1);
            dop.setAddtoprice(c.getInt(c.getColumnIndex("addtoprice")) == 1);
            dops.put(dop.getId(), dop);
        }
        c.close();
    }

    static void loadRooms() {
        Cursor c = DB.getRooms();
        rooms.clear();
        while (c.moveToNext()) {
            Room room = new Room();
            room.setId(c.getInt(c.getColumnIndex("id")));
            room.setName(c.getString(c.getColumnIndex("name")));
            room.setRoomtypeid(c.getInt(c.getColumnIndex("roomtypeid")));
            // A null or empty color column falls back to the fixed hex "bfbcc3". Color.parseColor
            // throws IllegalArgumentException on a malformed value.
            room.setColor(Color.parseColor("#" + ((c.getString(c.getColumnIndex("color")) == null) || c.getString(c.getColumnIndex("color")).isEmpty() ? "bfbcc3" : c.getString(c.getColumnIndex("color")))));
            rooms.put(room.getId(), room);
        }
        c.close();
    }

    /**
     * Nothing is cleared here. Prices are appended to lists inside RoomType objects, so only a
     * fresh loadRoomTypes gives empty lists.
     */
    static void loadRoomPrices() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Cursor c = DB.getRoomPrices();
        while (c.moveToNext()) {
            RoomPrice roomPrice = new RoomPrice();
            roomPrice.setId(c.getInt(c.getColumnIndex("id")));
            roomPrice.setRoomtypeid(c.getInt(c.getColumnIndex("roomtypeid")));
            try {
                // Dates become the start of that day in the default time zone. A parse failure is
                // only printed, and the row is still added without its date set.
                roomPrice.setDate1(simpleDateFormat.parse(c.getString(c.getColumnIndex("date1"))).getTime());
                roomPrice.setDate2(simpleDateFormat.parse(c.getString(c.getColumnIndex("date2"))).getTime());
            } catch (ParseException e) {
                e.printStackTrace();
            }
            roomPrice.setPrice(c.getInt(c.getColumnIndex("price")));
            roomPrice.setPricemin(c.getInt(c.getColumnIndex("pricemin")));
            roomPrice.setForperson(c.getInt(c.getColumnIndex("forperson")) == 1);
            // Throws NullPointerException for a price row whose room type is not loaded.
            Objects.requireNonNull(roomtypes.get(roomPrice.getRoomtypeid())).getPrice().add(roomPrice);
        }
        c.close();
    }

    static void loadRoomTypes() {
        final Cursor c = DB.getRoomTypes();
        roomtypes.clear();
        while (c.moveToNext()) {
            RoomType roomType = new RoomType();
            roomType.setId(c.getInt(c.getColumnIndex("id")));
            roomType.setName(c.getString(c.getColumnIndex("name")));
            roomType.setReturnBefor(c.getString(c.getColumnIndex("returnbefor")));
            roomType.setNotReturn(c.getInt(c.getColumnIndex("notreturn")));
            roomType.setParseplace(c.getInt(c.getColumnIndex("parseplace")) == 1);
            roomtypes.put(roomType.getId(), roomType);
        }
        c.close();
        Cursor c1 = DB.getDopAvail();
        while (c1.moveToNext()) {
            // Availability rows whose room type is not loaded are skipped instead of failing.
            if (roomtypes.get(c1.getInt(c1.getColumnIndex("roomtypeid"))) != null)
                roomtypes.get(c1.getInt(c1.getColumnIndex("roomtypeid"))).addAvailDop(c1.getInt(c1.getColumnIndex("dopid")));
        }
        c1.close();
    }

    /**
     * Each map holds the id as text under "id" and the name under "main", in load order.
     */
    static List<Map<String, String>> getListRoomTypes() {
        List<Map<String, String>> mapList = new ArrayList<>();
        for (Map.Entry<Integer, RoomType> e : roomtypes.entrySet()) {
            Map<String, String> map = new HashMap<>();
            map.put("id", "" + e.getValue().getId());
            map.put("main", e.getValue().getName());
            mapList.add(map);
        }
        return mapList;
    }

    /**
     * dops maps an extra id to its count. Extras are added when their addtoprice flag is set, or
     * always when isDogovor is true. Only the first price period whose date range covers day
     * counts. Per-person example: price 1000, 2 guests, pricemin 2500, extras 300 gives
     * 2000+300=2300, which is below 2500, so the result is 2500+300=2800. With 3 guests it is
     * 3000+300=3300. If no period covers day, the result is 0, and the extras are not added.
     */
    public static int getPriceByDay(int roomtypeid, long day, int adult, int child, int baby, SparseIntArray dops, boolean isDogovor) {
        int periodprice = 0;
        int dopsprice = 0;
        for (int i = 0; i < dops.size(); i++) {
            // An extra id that is not loaded throws NullPointerException.
            if (Objects.requireNonNull(Rooms.dops.get(dops.keyAt(i))).isAddtoprice() || isDogovor) {
                dopsprice += Objects.requireNonNull(Rooms.dops.get(dops.keyAt(i))).getPrice() * dops.valueAt(i);
            }
        }
        for (int i = 0; i < Objects.requireNonNull(roomtypes.get(roomtypeid)).getPrice().size(); i++) {
            // Both ends are inclusive, in milliseconds. date2 is the start of its day, so a later
            // time on that last date falls outside the period.
            if (day >= Objects.requireNonNull(roomtypes.get(roomtypeid)).getPrice().get(i).getDate1() && day <= Objects.requireNonNull(roomtypes.get(roomtypeid)).getPrice().get(i).getDate2()) {
                if (Objects.requireNonNull(roomtypes.get(roomtypeid)).getPrice().get(i).isForperson()) {
                    periodprice = Objects.requireNonNull(roomtypes.get(roomtypeid)).getPrice().get(i).getPrice();
                    final int sumPlace = adult + child + baby;
                    if (periodprice * sumPlace + dopsprice < Objects.requireNonNull(roomtypes.get(roomtypeid)).getPrice().get(i).getPricemin()) {
                        periodprice = Objects.requireNonNull(roomtypes.get(roomtypeid)).getPrice().get(i).getPricemin() + dopsprice;
                    } else
                        periodprice = Objects.requireNonNull(roomtypes.get(roomtypeid)).getPrice().get(i).getPrice() * sumPlace + dopsprice;
                } else {
                    periodprice = Objects.requireNonNull(roomtypes.get(roomtypeid)).getPrice().get(i).getPrice() + dopsprice;
                }
                break;
            }
        }
        return periodprice;
    }

    /**
     * Returns a table with one header row of periods, each spanning two columns, then a "2x"/"3x"
     * row, then one row per name. Each period must have a price for every name in getPrices.
     * Otherwise formatting the null value, or unboxing it for the +400 column, throws.
     */
    static View getReportPrice(Context context) {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        LinkedHashMap<String, LinkedHashMap<String, Integer>> dataset = new LinkedHashMap<>();
        LinkedHashMap<String, String> periods = new LinkedHashMap<>();
        LinkedHashMap<String, String> names = new LinkedHashMap<>();

        TableLayout tableLayout = new TableLayout(context);
        tableLayout.setShrinkAllColumns(true);
        tableLayout.setStretchAllColumns(true);
        TableRow tableRow = new TableRow(context);

        TableRow.LayoutParams llp = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT);

        TableRow.LayoutParams llp2 = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.MATCH_PARENT);

        Cursor c = DB.getPricePeriod();
        tableRow.addView(Func.getNewTextView(context, "", true, Gravity.CENTER), llp2);
        // This one LayoutParams object is shared by every period header. It is set to span two
        // columns before any cell uses it.
        llp.span = 2;
        while (c.moveToNext()) {
            dataset.put(c.getString(c.getColumnIndex("d")), new LinkedHashMap<String, Integer>());
            periods.put(c.getString(c.getColumnIndex("d")), "");
            tableRow.addView(Func.getNewTextView(context, c.getString(c.getColumnIndex("d")), true, Gravity.CENTER), llp);
        }
        tableLayout.addView(tableRow);
        c.close();
        tableRow = new TableRow(context);
        tableRow.addView(Func.getNewTextView(context, "", true, Gravity.CENTER), llp2);
        for (Map.Entry<String, LinkedHashMap<String, Integer>> e : dataset.entrySet()) {
            tableRow.addView(Func.getNewTextView(context, "2x", true, Gravity.CENTER), llp2);
            tableRow.addView(Func.getNewTextView(context, "3x", true, Gravity.CENTER), llp2);
        }
        tableLayout.addView(tableRow);
        c = DB.getPrices();
        while (c.moveToNext()) {
            // Every "d" in getPrices must be one of the periods from getPricePeriod, or
            // requireNonNull throws.
            Objects.requireNonNull(dataset.get(c.getString(c.getColumnIndex("d")))).put(c.getString(c.getColumnIndex("name")), c.getInt(c.getColumnIndex("price")));
            names.put(c.getString(c.getColumnIndex("name")), "");
        }
        c.close();

        for (Map.Entry<String, String> e2 : names.entrySet()) {
            tableRow = new TableRow(context);
            tableRow.addView(Func.getNewTextView(context, e2.getKey(), true, Gravity.CENTER), llp2);
            for (Map.Entry<String, String> e : periods.entrySet()) {
                // For the name "Котедж" there is one cell spanning both columns. Every other name
                // gets two cells.
                tableRow.addView(Func.getNewTextView(context, format.format(Objects.requireNonNull(dataset.get(e.getKey())).get(e2.getKey())), false, Gravity.CENTER), (e2.getKey().equals("Котедж") ? llp : llp2));
                if (!e2.getKey().equals("Котедж")) {
                    // The second column shows the same price plus 400.
                    tableRow.addView(Func.getNewTextView(context, format.format(Objects.requireNonNull(dataset.get(e.getKey())).get(e2.getKey()) + 400), false, Gravity.CENTER), llp2);
                }
            }
            tableLayout.addView(tableRow);
        }
        return tableLayout;
    }

    /**
     * These by-id getters throw NullPointerException for an unknown id, while getRoom and
     * getRoomType return null instead.
     */
    public static String getRoomTypeName(int roomtypeid) {
        return Objects.requireNonNull(roomtypes.get(roomtypeid)).getName();
    }

    public static String getRoomTypeReturnBefor(int roomtypeid) {
        return Objects.requireNonNull(roomtypes.get(roomtypeid)).getReturnBefor();
    }

    public static int getRoomTypeNotReturn(int roomtypeid) {
        return Objects.requireNonNull(roomtypes.get(roomtypeid)).getNotReturn();
    }

    //region rooms
    static String getRoomName(int roomid) {
        return Objects.requireNonNull(Rooms.rooms.get(roomid)).getName();
    }

    static int getRoomTypeId(int roomid) {
        return Objects.requireNonNull(Rooms.rooms.get(roomid)).getRoomtypeid();
    }

    /**
     * Returns the live map, so changes made by a caller change the cache.
     */
    public static LinkedHashMap<Integer, Room> getRooms() {
        return rooms;
    }

    public static Room getRoom(int roomid) {
        return rooms.get(roomid);
    }

    public static RoomType getRoomType(int roomtypeid) {
        return roomtypes.get(roomtypeid);
    }
//    endregion

    //region Dop
    public static boolean isDopAddtoprice(int dopid) {
        return Objects.requireNonNull(dops.get(dopid)).isAddtoprice();
    }

    public static boolean isDopEachday(int dopid) {
        return Objects.requireNonNull(dops.get(dopid)).isEachday();
    }

    public static boolean isDopCount(int dopid) {
        return Objects.requireNonNull(dops.get(dopid)).isIscount();
    }
    //endregion

    public static int getDopPrice(int dopid) {
        return Objects.requireNonNull(dops.get(dopid)).getPrice();
    }

    static Iterable<Map.Entry<Integer, Dop>> getDopEntrySet() {
        return dops.entrySet();
    }

    public static String getDopName(int dopid) {
        return Objects.requireNonNull(dops.get(dopid)).getName();
    }
}
