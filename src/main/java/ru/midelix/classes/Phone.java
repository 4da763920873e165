package ru.midelix.classes;

import java.util.List;

public class Phone {
    private int id;
    private int guestid;
    private String name;
    private String descr = "";
    /**
     * The live call list of this number kept by Calls, not a copy, so calls logged later show here.
     */
    private List<LogM> log;

    public void setId(int id) {
        this.id = id;
    }

    public int getGuestid() {
        return guestid;
    }

    public void setGuestid(int guestid) {
        this.guestid = guestid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        // Rows from the server may carry no description.
        this.descr = descr == null ? "" : descr;
    }

    public List<LogM> getLog() {
        return log;
    }

    public void setLog(List<LogM> log) {
        this.log = log;
    }
}
