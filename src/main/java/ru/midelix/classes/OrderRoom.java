package ru.midelix.classes;

import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import ru.midelix.DB;
import ru.midelix.Guests;
import ru.midelix.Rooms;

/**
 * One booked room of an order. date1 and date2 are starts of days (0 = not set), time1 and time2
 * the arrival and departure hours. dops maps an extra's id to its count.
 */
public class OrderRoom {
    private int id;
    private int orderid;
    private Order order;
    private int roomid;
    private int roomtypeid;
    private long date1;
    private long date2;
    private int time1;
    private int time2;
    private int people1;
    private int people2;
    private int people3;
    private SparseIntArray dops = new SparseIntArray();
    private float dest;
    private boolean move;
    private String priceDescr = "";
    private int color = Constant.colorORDERS_STATUS_BRON;
    /**
     * The pieces of this booking on the booking grid, registered by TableMainLayout.
     */
    private List<View> viewOnTable = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getOrderid() {
        return orderid;
    }

    public void setOrderid(int orderid) {
        this.orderid = orderid;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public int getRoomid() {
        return roomid;
    }

    public void setRoomid(int roomid) {
        this.roomid = roomid;
    }

    public int getRoomtypeid() {
        return roomtypeid;
    }

    public void setRoomtypeid(int roomtypeid) {
        this.roomtypeid = roomtypeid;
    }

    public long getDate1() {
        return date1;
    }

    public void setDate1(long date1) {
        this.date1 = date1;
    }

    public long getDate2() {
        return date2;
    }

    public void setDate2(long date2) {
        this.date2 = date2;
    }

    public int getTime1() {
        return time1;
    }

    public void setTime1(int time1) {
        this.time1 = time1;
    }

    public int getTime2() {
        return time2;
    }

    public void setTime2(int time2) {
        this.time2 = time2;
    }

    public int getPeople1() {
        return people1;
    }

    public void setPeople1(int people1) {
        this.people1 = people1;
    }

    public int getPeople2() {
        return people2;
    }

    public void setPeople2(int people2) {
        this.people2 = people2;
    }

    public int getPeople3() {
        return people3;
    }

    public void setPeople3(int people3) {
        this.people3 = people3;
    }

    public SparseIntArray getDops() {
        return dops;
    }

    public float getDest() {
        return dest;
    }

    void setDest(float dest) {
        this.dest = dest;
    }

    void addDest(double days) {
        dest += days;
    }

    boolean isMove() {
        return move;
    }

    void setMove(boolean move) {
        this.move = move;
    }

    public String getPriceDescr() {
        return priceDescr;
    }

    void setPriceDescr(String priceDescr) {
        this.priceDescr = priceDescr;
    }

    public int getColor() {
        return color;
    }

    public List<View> getViewOnTable() {
        return viewOnTable;
    }

    public Room getRoom() {
        return Rooms.getRoom(roomid);
    }

    public RoomType getRoomType() {
        return Rooms.getRoomType(roomtypeid);
    }

    /**
     * Adults, children and children under 4 as "2в1р0м"; "" while no guest is entered.
     */
    public String getPeopleStr() {
        if (people1 + people2 + people3 == 0) return "";
        return people1 + "в" + people2 + "р" + people3 + "м";
    }

    /**
     * One line per extra, with the count in front when it is not 1.
     */
    public String getDopsStr() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < dops.size(); i++) {
            if (s.length() > 0) s.append("\n");
            s.append(dops.valueAt(i) == 1 ? "" : dops.valueAt(i) + "x");
            s.append(Rooms.getDopName(dops.keyAt(i)));
        }
        return s.toString();
    }

    /**
     * Extra 5 is the third bed and extra 6 the additional places, as in the grid's 3- and 4-place
     * prices.
     */
    boolean is3Place() {
        return dops.get(5) > 0;
    }

    boolean isDopPlace() {
        return dops.get(6) > 0;
    }

    int getDopPlaceCount() {
        return dops.get(6);
    }

    void calcColor() {
        switch (order.getStatus()) {
            case Constant.ORDERS_STATUS_BRON_PREPAY:
                color = Constant.colorORDERS_STATUS_BRON_PREPAY;
                break;
            case Constant.ORDERS_STATUS_BRON_PRE:
                color = Constant.colorORDERS_STATUS_BRON_PRE;
                break;
            default:
                color = Constant.colorORDERS_STATUS_BRON;
        }
    }

    /**
     * Repaints the grid pieces as TableMainLayout.getOrderView draws them: the guest's name by the
     * piece's width, red for attention, underlined for a fixed room, the status colour. Runs on the
     * UI thread.
     */
    public void updateView() {
        int guestid = order.getGuestid();
        String fio = Guests.getShortFIO(guestid);
        for (View v : viewOnTable) {
            TextView tv = (TextView) v;
            int width = tv.getLayoutParams() == null ? Integer.MAX_VALUE : tv.getLayoutParams().width;
            if (width <= Stp.getCellWidth() / 2) tv.setText(Guests.getFirstFIO(guestid));
            else if (width <= Stp.getCellWidth()) tv.setText(fio.substring(0, fio.length() >= 8 ? 8 : Math.max(fio.length() - 1, 0)));
            else tv.setText(fio);
            tv.setTextColor(order.isAttention() ? Color.RED : Color.BLACK);
            if (order.isFixroom()) tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            else tv.setPaintFlags(tv.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            GradientDrawable gd = new GradientDrawable();
            gd.setStroke(1, Color.BLACK);
            gd.setColor(color);
            tv.setBackground(gd);
        }
    }

    /**
     * Writes the orderrooms row, with each date at its hour as Orders.loadOrderRooms splits it
     * back, and replaces the row's extras. The order's null token puts it into the next upload.
     */
    public void save() {
        ContentValues cv = new ContentValues();
        cv.put("orderid", orderid);
        cv.put("date1", atHour(date1, time1));
        cv.put("date2", atHour(date2, time2));
        cv.put("roomtypeid", roomtypeid);
        cv.put("roomid", roomid);
        cv.put("people1", people1);
        cv.put("people2", people2);
        cv.put("people3", people3);
        DB.save("orderrooms", id, cv);
        DB.deleteDop(id);
        for (int i = 0; i < dops.size(); i++) {
            ContentValues dop = new ContentValues();
            dop.put("orderroomid", id);
            dop.put("dopid", dops.keyAt(i));
            dop.put("count", dops.valueAt(i));
            DB.create("orderroomdops", dop);
        }
        DB.clearTokenOrder(orderid);
    }

    private static long atHour(long day, int hour) {
        if (day == 0) return 0;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        return c.getTimeInMillis();
    }
}
