/*
 * Holds one record's path, size, out flag and a date kept both as text and as a long. Each field
 * is read and written through plain accessors with no checks.
 */
package ru.midelix.classes;

public class Record {
    private String path;
    private long size = 0;
    private boolean isOut = false;
    /**
     * The text date and date_l are set independently, and nothing keeps them in step.
     */
    private String date = "";
    private long date_l=0;

    public boolean isOut() {
        return isOut;
    }

    public void setOut(boolean out) {
        isOut = out;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }


    public long getDate_l() {
        return date_l;
    }

    public void setDate_l(long date_l) {
        this.date_l = date_l;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long length) {
        size = length;
    }
}
