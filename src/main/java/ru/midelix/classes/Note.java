/*
 * A plain holder for a note: its id, text, active and admin flags, and a date kept as a string
 * rather than as a long like the dates of LogM and Payment.
 */
package ru.midelix.classes;

public class Note {
    private int id;
    private String name;
    private String date;
    private boolean active;
    private boolean admin;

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

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
