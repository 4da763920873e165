/*
 * A room of the booking grid with its name, type and colour, plus the grid cell and row index that
 * the grid sets while it is built.
 */
package ru.midelix.classes;

import android.view.View;

public class Room {
    private int id;
    private String name;
    /**
     * Groups rooms in the grid; the separator rows counted in viewIndex fall between room types.
     */
    private int roomtypeid;
    /**
     * A colour int, as Android views take it.
     */
    private int color;
    /**
     * The room-name cell of the booking grid.
     */
    private View view;
    /**
     * The row index in the grid body, counting the separator rows between room types.
     */
    private int viewIndex;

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

    public int getRoomtypeid() {
        return roomtypeid;
    }

    public void setRoomtypeid(int roomtypeid) {
        this.roomtypeid = roomtypeid;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public int getViewIndex() {
        return viewIndex;
    }

    public void setViewIndex(int viewIndex) {
        this.viewIndex = viewIndex;
    }
}
