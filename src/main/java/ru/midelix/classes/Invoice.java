/*
 * A plain holder for one name and value pair from the invoice reference table, which getsprv can
 * replace.
 */
package ru.midelix.classes;

public class Invoice {
    private int id;
    private String name;
    private String value;

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
