/*
 * Plain data holder for one period of the booking grid: an id, a name, two long dates and three
 * boolean flags, each read and written only through its own getter and setter. No method checks or
 * relates the values, so a reversed or equal pair of dates is kept as given.
 */
package ru.midelix.classes;

public class TablePeriod {
    private int id;
    private String name;
    private long date1;
    private long date2;
    private boolean load;
    private boolean main;
    /**
     * Set at run time once the grid of this period is built; load and main come from the database.
     */
    private boolean isload;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public boolean isLoad() {
        return load;
    }

    public void setLoad(boolean load) {
        this.load = load;
    }

    public boolean isMain() {
        return main;
    }

    public void setMain(boolean main) {
        this.main = main;
    }

    public boolean isIsload() {
        return isload;
    }

    public void setIsload(boolean isload) {
        this.isload = isload;
    }
}
