package ru.midelix.classes;

import android.content.ContentValues;

import ru.midelix.DB;

/**
 * One log line. Rows of the log table keep their type column in type. Rows of the logcall table
 * keep the phone number there, and dest is the call's length in seconds.
 */
public class LogM {
    private int id;
    private int orderid;
    private long date;
    private int t;
    private String type = "";
    private String msg = "";
    private int dest;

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

    public int getT() {
        return t;
    }

    public void setT(int t) {
        this.t = t;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * A call logged without a comment has a NULL msg in logcall; it reads as "".
     */
    public void setMsg(String msg) {
        this.msg = msg == null ? "" : msg;
    }

    public int getDest() {
        return dest;
    }

    public void setDest(int dest) {
        this.dest = dest;
    }

    /**
     * Only for calls: writes the comment and the length to the logcall row with this id. The null
     * token puts the row back into the next upload.
     */
    public void save() {
        ContentValues cv = new ContentValues();
        cv.put("msg", msg);
        cv.put("dest", dest);
        cv.putNull("token");
        DB.save("logcall", id, cv);
    }
}
