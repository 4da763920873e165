/*
 * One price period for a room type, loaded from the roomprices reference table, which the getsprv
 * reply can replace. The dates are long values like OrderRoom's date1 and date2, and
 * Orders.priceReCalcAll runs after the rooms, prices and bookings are all loaded.
 */
package ru.midelix.classes;

public class RoomPrice {
    private int id;
    /**
     * Matches a room type id, so one row covers every room of that type.
     */
    private int roomtypeid;
    private long date1;
    private long date2;
    private int price;
    private int pricemin;
    private boolean forperson;

    public void setId(int id) {
        this.id = id;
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

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getPricemin() {
        return pricemin;
    }

    public void setPricemin(int pricemin) {
        this.pricemin = pricemin;
    }

    public boolean isForperson() {
        return forperson;
    }

    public void setForperson(boolean forperson) {
        this.forperson = forperson;
    }
}
