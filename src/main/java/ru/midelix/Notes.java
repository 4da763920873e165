/*
 * Keeps an in-memory cache of note rows, keyed by id in the order the cursor returns them, and
 * writes changes to the "notes" table through DB. add, edit and delete each write one row and then
 * call load, which rebuilds the whole cache, so the cache matches the table after every change.
 * getList builds display rows from the cached active notes only, while getJSON reads the table
 * directly.
 */
package ru.midelix;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.midelix.classes.Note;

public class Notes {

    private static LinkedHashMap<Integer, Note> notes = new LinkedHashMap<>();

    public static void load() {

        Cursor cursor = DB.getNotes(true);
        // The cache is cleared after the query runs and before the rows are read, so a note gone
        // from the result also drops out of the cache.
        notes.clear();

        while (cursor.moveToNext()) {
            Note note = new Note();
            note.setId(cursor.getInt(cursor.getColumnIndex("id")));
            note.setName(cursor.getString(cursor.getColumnIndex("name")));
            note.setDate(cursor.getString(cursor.getColumnIndex("date")));
            // active and isadmin are stored as integers: only 1 counts as true, and any other
            // value counts as false.
            note.setActive(cursor.getInt(cursor.getColumnIndex("active")) == 1);
            note.setAdmin(cursor.getInt(cursor.getColumnIndex("isadmin")) == 1);

            // A repeated id replaces the earlier note but keeps that note's first position,
            // because re-inserting into a LinkedHashMap does not change its order.
            notes.put(note.getId(), note);
        }
        cursor.close();
    }

    public static List<Map<String, String>> getList() {
        List<Map<String, String>> dataList = new ArrayList<>();

        for (Map.Entry<Integer, Note> note : notes.entrySet()) {
            // delete only sets active to 0, so deleted notes stay in the cache and are filtered
            // out here.
            if (!note.getValue().isActive()) {continue;}
            Map<String, String> data = new HashMap<>();
            int i = note.getValue().getId();
            data.put("id", "" + i);
            data.put("realname", note.getValue().getName());
            // "name" is the display text and "realname" the bare name; an admin named "Desk" shows
            // as "(А) Desk".
            data.put("name", (note.getValue().isAdmin() ? "(А) " : "") + note.getValue().getName());
            data.put("date", note.getValue().getDate());
            data.put("isadmin", note.getValue().isAdmin() ? "1" : "0");
            dataList.add(data);
        }

        return dataList;
    }

    public static void add(String name, String isadmin) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // isadmin is stored as given; load treats it as admin only if it reads back as 1, so "1"
        // marks an admin.
        values.put("isadmin", isadmin);
        values.put("date", Func.getStringDateTime(Func.getNow()));
        DB.insert("notes", values);
        // Reloading picks up the id the database assigned to the new row.
        Notes.load();
    }

    public static void edit(String name, String isadmin, int id) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("isadmin", isadmin);
        // Changing a note also sets its token column to null; its date is left unchanged.
        values.putNull("token");
        DB.update("notes", values, "id=" + id);
        Notes.load();
    }

    public static void delete(int id) {
        ContentValues values = new ContentValues();
        values.put("active", 0);
        // A soft delete: the row stays, marked inactive, with its token cleared.
        values.putNull("token");
        DB.update("notes", values, "id=" + id);
        Notes.load();
    }

    /**
     * Unlike getList, this passes the caller's flag to the query and keeps active and isadmin as
     * integers, with no admin prefix.
     */
    public static JSONArray getJSON(boolean all) throws JSONException {
        Cursor cursor = DB.getNotes(all);
        JSONArray jsonArray = new JSONArray();

        while (cursor.moveToNext()) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id",      cursor.getInt(cursor.getColumnIndex("id")));
            jsonObject.put("name",   cursor.getString(cursor.getColumnIndex("name")));
            jsonObject.put("date",   cursor.getString(cursor.getColumnIndex("date")));
            jsonObject.put("active", cursor.getInt(cursor.getColumnIndex("active")));
            jsonObject.put("isadmin",cursor.getInt(cursor.getColumnIndex("isadmin")));
            jsonArray.put(jsonObject);
        }

        cursor.close();
        return jsonArray;
    }

}
