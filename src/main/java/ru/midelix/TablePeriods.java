/*
 * Loads table periods from the DB into a map keyed by id and remembers which one is flagged main.
 * It answers date-range and load-flag lookups from that map. load neither clears the map nor
 * resets the main id, so a second call overwrites entries by id.
 */
package ru.midelix;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import ru.midelix.classes.TablePeriod;

public class TablePeriods {
    private static LinkedHashMap<Integer, TablePeriod> tablePeriod = new LinkedHashMap<>();
    /**
     * Stays 0 if no row has main set to 1. With several such rows, the last one read wins.
     */
    private static int mainID = 0;

    public static void load() {
        SimpleDateFormat MyFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Cursor c = DB.getMainTablePeriod();
        while (c.moveToNext()) {
            TablePeriod period = new TablePeriod();
            period.setId(c.getInt(c.getColumnIndex("id")));
            // If a date fails to parse, the load and main flags are skipped. The row is still
            // stored with its id and name.
            try {
                period.setDate1(MyFormat.parse(c.getString(c.getColumnIndex("date1"))).getTime());
                period.setDate2(MyFormat.parse(c.getString(c.getColumnIndex("date2"))).getTime());
                period.setLoad(c.getInt(c.getColumnIndex("load")) == 1);
                period.setMain(c.getInt(c.getColumnIndex("main")) == 1);
                if (c.getInt(c.getColumnIndex("main")) == 1) {
                    mainID = period.getId();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            period.setName(c.getString(c.getColumnIndex("name")));
            tablePeriod.put(period.getId(), period);
        }
        c.close();
    }

    /**
     * Returns the main period's id, not the highest id loaded, or 0 if there is none.
     */
    static int getLastId() {
        return mainID;
    }

    /**
     * Returns the first period, in load order, that has its load flag set and contains both dates.
     * The gap in whole days before date1 and the gap after date2 must differ by less than 1000.
     * Returns 0 if no period matches.
     */
    static int getIdBetweenDate(long date1, long date2) {
        for (Map.Entry<Integer, TablePeriod> e : tablePeriod.entrySet()) {
            if (e.getValue().getDate1() <= date1 && e.getValue().getDate2() >= date2 && e.getValue().isIsload()) {
                if (Math.abs((date1 / 1000 - e.getValue().getDate1() / 1000) / 60 / 60 / 24 - ((e.getValue().getDate2() / 1000 - date2 / 1000) / 60 / 60 / 24)) < 1000)
                    return e.getValue().getId();
            }
        }
        return 0;
    }

    static Iterable<Map.Entry<Integer, TablePeriod>> getEntrySet() {
        return tablePeriod.entrySet();
    }

    /**
     * An unknown id gives false instead of throwing.
     */
    static boolean isLoad(int id) {
        if (tablePeriod.get(id) == null)
            return false;
        else
            return Objects.requireNonNull(tablePeriod.get(id)).isIsload();
    }
}
