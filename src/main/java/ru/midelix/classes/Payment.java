/*
 * A plain holder for one payment row linked to its order by orderid. Orders.loadPayments fills
 * these at start, and an upload sends the payments of the orders it carries.
 */
package ru.midelix.classes;

public class Payment {
    private int id;
    private int orderid;
    private long date;
    private int count;
    private String descr;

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

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }
}
