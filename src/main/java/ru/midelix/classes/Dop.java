/*
 * A plain holder for one extra that can be booked with a room, loaded from the dops reference
 * table and replaced whenever the getsprv reply carries it; OrderRoom keeps its extras as a map
 * from this id to a count.
 */
package ru.midelix.classes;

public class Dop {
    /**
     * The key used in OrderRoom.dops; OrderRoom reads extra 5 as the third bed and extra 6 as the
     * additional places.
     */
    private int id;
    private String name;
    /**
     * Whole units, as an int, so no fractional price can be held.
     */
    private int price;
    private boolean active;
    private boolean eachday;
    private boolean iscount;
    private boolean addtoprice;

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

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isEachday() {
        return eachday;
    }

    public void setEachday(boolean eachday) {
        this.eachday = eachday;
    }

    public boolean isIscount() {
        return iscount;
    }

    public void setIscount(boolean iscount) {
        this.iscount = iscount;
    }

    public boolean isAddtoprice() {
        return addtoprice;
    }

    public void setAddtoprice(boolean addtoprice) {
        this.addtoprice = addtoprice;
    }
}
