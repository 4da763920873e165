/*
 * Keeps an in-memory copy of the call log from DB.getOrderLogCall(true), indexed by phone number
 * in logCall and by record id in listID. Both indexes hold the same LogM objects, so load and
 * addLogCall always update both together. getList builds display rows from listID with optional
 * filters and adds the guest name and last order id from number_guestid, which addGuestId fills.
 */
package ru.midelix;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import ru.midelix.classes.Constant;
import ru.midelix.classes.LogM;

public class Calls {
	
	/**
	 * Maps a phone number to its call records; the number is also stored in each LogM's type
	 * field.
	 */
	private static HashMap<String, List<LogM>> logCall = new HashMap<>();

	/**
	 * Maps a record id to its record; SparseArray keeps keys in ascending order, which getList
	 * relies on.
	 */
	private static SparseArray<LogM> listID = new SparseArray<>();
	
	private static HashMap<String, Integer> number_guestid = new HashMap<>();
	
	static void load(Context context) {
		Log.e("#", "Start loadCall");

		// Only the start broadcast is sent here; receivers such as ActivityOrders show its text in
		// the progress dialog.
		context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM).putExtra("Mode", Constant.BR_SYNC_START).putExtra("text", "Чтение лога звонков"));		
		
		logCall.clear();
		listID.clear();
		Cursor r = DB.getOrderLogCall(true);
		while (r.moveToNext()) {
			LogM log = new LogM();
			log.setId(r.getInt(r.getColumnIndex("id")));
			log.setMsg(r.getString(r.getColumnIndex("msg")));
			// The phone number is kept as the record's type.
			log.setType(r.getString(r.getColumnIndex("number")));
			log.setT(r.getInt(r.getColumnIndex("t")));
			log.setDest(r.getInt(r.getColumnIndex("dest")));
			log.setDate(r.getLong(r.getColumnIndex("date")));
			
			if(logCall.get(r.getString(r.getColumnIndex("number")))==null) {
				logCall.put(r.getString(r.getColumnIndex("number")), new ArrayList<LogM>());
			}
			
			// Adds the record to its number's list, which is created just above when the number is
			// new.
			Objects.requireNonNull(logCall.get(r.getString(r.getColumnIndex("number")))).add(log);
			
			listID.put(log.getId(), log);
		}
		r.close();

		Log.e("#", "End loadCall");
	}
	
	static List<LogM> getLogCall(String number){
		// An unknown number gets a new empty list, stored so that calls logged later reach the
		// phone that holds it.
		if(logCall.get(number)==null) logCall.put(number, new ArrayList<LogM>());
		return logCall.get(number);
	}
	
	static void addLogCall(String number, LogM log) {
		if(logCall.get(number)==null) {		
			logCall.put(number, new ArrayList<>());
		}
		Objects.requireNonNull(logCall.get(number)).add(log);
		listID.put(log.getId(), log);
	}	
	
	static void updateLogCall(int id, String msg) {
		// The id must already be in listID; for an unknown id SparseArray.get returns null and
		// this line throws NullPointerException.
		listID.get(id).setMsg(msg);
		listID.get(id).save();
	}	
	
	public static List<Map<String, String>> getList(String number, boolean onlyDescr, boolean isdest, boolean onlydigit100) {
		List<Map<String, String>> list = new ArrayList<>();

		int count = 0;
		
		// Walks the index from the end, so the highest ids come first.
		for (int i = Calls.listID.size() - 1; i >=0; i--) {
			// With onlydigit100 the walk stops after 100 rows; count grows only for rows that
			// passed every filter.
			if(onlydigit100 && count>=100) break;
			if(onlyDescr && Calls.listID.get(Calls.listID.keyAt(i)).getMsg().isEmpty()) continue;
			if(isdest && Calls.listID.get(Calls.listID.keyAt(i)).getDest()==0) continue;
			// An empty number turns off the number filter.
			if(!number.isEmpty() && !Calls.listID.get(Calls.listID.keyAt(i)).getType().equals(number)) continue;

			Map<String, String> map = new HashMap<>();
			
			map.put("id", String.valueOf(Calls.listID.keyAt(i)));
			map.put("date", Func.getStringDateTime(Calls.listID.get(Calls.listID.keyAt(i)).getDate()));
			map.put("number", Calls.listID.get(Calls.listID.keyAt(i)).getType());
			// LOG_CALL_IN gets the first label, and any other value gets the second.
			map.put("t", Calls.listID.get(Calls.listID.keyAt(i)).getT()==Constant.LOG_CALL_IN ? "(Вх)  " : "(Исх) ");
			map.put("msg", Calls.listID.get(Calls.listID.keyAt(i)).getMsg());
			map.put("dest", Calls.listID.get(Calls.listID.keyAt(i)).getDest() + " c.");
			// Numbers without a known guest get empty fio and orderid, so every row has the same
			// keys.
			if(number_guestid.get(Calls.listID.get(Calls.listID.keyAt(i)).getType()) != null) {
				map.put("fio", Guests.getShortFIO(number_guestid.get(Calls.listID.get(Calls.listID.keyAt(i)).getType())));
				map.put("orderid", ""+Guests.getGuest(number_guestid.get(Calls.listID.get(Calls.listID.keyAt(i)).getType())).getLastOrderId());		
			} else {
				map.put("fio", "");
				map.put("orderid", "");
			}
			list.add(map);
			
			count ++;
		}
		
		return list;
	}

	public static void addGuestId(String number, int guestid) {
		number_guestid.put(number, guestid);
	}
}
