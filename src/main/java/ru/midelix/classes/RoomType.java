/*
 * Describes a room type by id and name, with a list of prices, the returnBefor and notReturn
 * values, a parseplace flag and a list of allowed extra ids tested by membership.
 */
package ru.midelix.classes;

import java.util.ArrayList;
import java.util.List;

public class RoomType {
    private int id;
    private String name;
    /**
     * The price list has no setter; getPrice hands out this same list, so callers fill it in
     * place.
     */
    private ArrayList<RoomPrice> price= new ArrayList<>();
    private String returnBefor;
    private int notReturn;
    private List<Integer> availDop = new ArrayList<>();
    private boolean parseplace;

    public boolean isParseplace() {
        return parseplace;
    }

    public void setParseplace(boolean parseplace) {
        this.parseplace = parseplace;
    }

    public void addAvailDop(int id){
        availDop.add(id);
    }
    /**
     * Ids are boxed and matched by equals in a linear scan; duplicates added through addAvailDop
     * are kept, and an empty list gives false.
     */
    public boolean isAvailDop(int id){
        return availDop.contains(id);
    }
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

    public ArrayList<RoomPrice> getPrice() {
        return price;
    }

    public String getReturnBefor() {
        return returnBefor;
    }

    public void setReturnBefor(String returnBefor) {
        this.returnBefor = returnBefor;
    }

    public int getNotReturn() {
        return notReturn;
    }

    public void setNotReturn(int notReturn) {
        this.notReturn = notReturn;
    }
}
