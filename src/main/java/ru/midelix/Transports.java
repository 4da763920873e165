/*
 * Caches transports from the DB by id. It serves them as a list of display maps or as single
 * lookups by id, and load replaces the whole cache.
 */
package ru.midelix;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.midelix.classes.Transport;

public class Transports {
    private static LinkedHashMap<Integer, Transport> transports = new LinkedHashMap<>();

    public static void load() {
        Cursor c = DB.getTransports();
        transports.clear();
        while (c.moveToNext()) {
            Transport transport = new Transport();
            transport.setId(c.getInt(c.getColumnIndex("id")));
            transport.setName(c.getString(c.getColumnIndex("name")));
            transports.put(transport.getId(), transport);
        }
        c.close();
    }

    /**
     * Each map holds the id as text under "id" and the name under "main".
     */
    public static List<Map<String, String>> getList() {
        List<Map<String, String>> mapList = new ArrayList<>();
        for (Map.Entry<Integer, Transport> e : transports.entrySet()) {
            Map<String, String> map = new HashMap<>();
            map.put("id", "" + e.getValue().getId());
            map.put("main", e.getValue().getName());
            mapList.add(map);
        }
        return mapList;
    }

    /**
     * Throws NullPointerException for an unknown id, while getTransport returns null.
     */
    public static String getName(int id) {
        return Objects.requireNonNull(transports.get(id)).getName();
    }

    public static Transport getTransport(int transportid) {
        return transports.get(transportid);
    }
}
