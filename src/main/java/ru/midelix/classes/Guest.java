package ru.midelix.classes;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ru.midelix.Calls;
import ru.midelix.DB;

/**
 * A guest with phones and order ids. Guests keeps the order list descending, so index 0 is the
 * latest order. A null token on the guests row puts the guest and its phones into the next upload.
 */
public class Guest {
    private int id;
    private String fio = "";
    private List<Phone> phone = new ArrayList<>();
    private List<Integer> orders = new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getFio() {
        return fio;
    }

    public void setFio(String fio) {
        this.fio = fio == null ? "" : fio;
    }

    public List<Phone> getPhone() {
        return phone;
    }

    public List<Integer> getOrders() {
        return orders;
    }

    public int getLastOrderId() {
        return orders.isEmpty() ? 0 : orders.get(0);
    }

    /**
     * The surname alone, e.g. "Иванов" for "Иванов Иван Петрович".
     */
    public String getFirstFIO() {
        String[] words = fio.trim().split(" ");
        return words[0];
    }

    /**
     * The surname with initials, e.g. "Иванов И.П."; runs of spaces give empty words, which are
     * skipped.
     */
    public String getShortFIO() {
        String[] words = fio.trim().split(" ");
        StringBuilder s = new StringBuilder(words[0]);
        for (int i = 1; i < words.length; i++) {
            if (words[i].isEmpty()) continue;
            if (s.indexOf(".") < 0) s.append(" ");
            s.append(words[i].charAt(0)).append(".");
        }
        return s.toString();
    }

    public void save() {
        ContentValues cv = new ContentValues();
        cv.put("name", fio);
        cv.putNull("token");
        DB.save("guests", id, cv);
    }

    /**
     * log is the number's call list from Calls, kept as it is so later calls reach this phone.
     */
    public void addPhone(Context context, String name, String descr, List<LogM> log) {
        Phone p = new Phone();
        p.setId(DB.addPhone(id, name, descr));
        p.setGuestid(id);
        p.setName(name);
        p.setDescr(descr);
        p.setLog(log);
        phone.add(p);
        Calls.addGuestId(name, id);
        DB.clearTokenGuest(id);
    }

    /**
     * Deletes the stored row only; Guests.delPhone removes the entry from the list itself.
     */
    public void delphone(String name) {
        DB.delPhone(id, name);
        DB.clearTokenGuest(id);
    }
}
