/*
 * Keeps guests and their phones in memory, keyed by guest id, and serves lookups and edits from
 * that cache. Persistence is handed to DB and to Guest's own methods. loadGuests must run before
 * loadPhones, because each phone row is attached to its cached guest and is registered with Calls
 * along with its call log. The JSON exporters read DB cursors directly and do not touch the cache.
 * Both loaders broadcast a progress message first. Most accessors assume the guest id is cached
 * and throw when it is not.
 */
package ru.midelix;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.midelix.classes.Constant;
import ru.midelix.classes.Guest;
import ru.midelix.classes.LogM;
import ru.midelix.classes.Phone;

public class Guests {

	/**
	 * Filled by loadGuests and createNew. Iterating with valueAt walks the entries in ascending id
	 * order.
	 */
	static private SparseArray<Guest> guest = new SparseArray<>();

	/**
	 * Inserts into DB first to obtain the id, then caches a guest with just that id and name.
	 */
	static int createNew(String newGuest) {
		int ret;
		Guest newG = new Guest();
		ret = DB.createNewGuest(newGuest);
		newG.setId(ret);
		newG.setFio(newGuest);
		guest.put(newG.getId(), newG);
		return ret;
	}

	static void loadGuests(Context context) {

		// Sends a BR_SYNC_START broadcast with the progress text before reading, so listeners can
		// show what is loading.
		context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM)
				.putExtra("Mode", Constant.BR_SYNC_START)
				.putExtra("text","Чтение гостей"));

		// Clearing also drops the phones and orders held by the cached guests, so phones must be
		// reloaded after this.
		guest.clear();
		Cursor guestC = DB.getGuests(true);
		String fio;
		int id;

		while (guestC.moveToNext()) {
			Guest g = new Guest();
			id = guestC.getInt(guestC.getColumnIndex("id"));
			fio = guestC.getString(guestC.getColumnIndex("name"));
			g.setId(id);
			g.setFio(fio);
			guest.put(g.getId(), g);

		}
		guestC.close();

	}

	static void loadPhones(Context context) {

		context.sendBroadcast(new Intent(Constant.BROADCAST_ACTION_FROM)
				.putExtra("Mode", Constant.BR_SYNC_START)
				.putExtra("text","Чтение телефонов гостей"));

		int id;
		int guestid;
		String name;
		String descr;

		Cursor phoneC = DB.getPhones(true, null);

		while (phoneC.moveToNext()) {
			Phone p = new Phone();
			id = phoneC.getInt(phoneC.getColumnIndex("id"));
			guestid = phoneC.getInt(phoneC.getColumnIndex("guestid"));
			name = phoneC.getString(phoneC.getColumnIndex("name"));
			descr = phoneC.getString(phoneC.getColumnIndex("descr"));
			p.setId(id);
			p.setGuestid(guestid);
			p.setName(name);
			p.setDescr(descr);
			// The call log is looked up by the exact phone string when the phone is loaded, not
			// when it is used.
			p.setLog(Calls.getLogCall(p.getName()));

			// Throws NullPointerException when the row's guestid has no cached guest, for example
			// when loadGuests has not run.
			guest.get(p.getGuestid()).getPhone().add(p);
			Calls.addGuestId(p.getName(), p.getGuestid());
		}
		phoneC.close();

	}

	/**
	 * Returns "data", an array of id/name objects, and "ids", the same ids after a leading 0. The
	 * del flag is passed straight to DB.getGuests.
	 */
	static HashMap<String, JSONArray> getGuestJSON(boolean del) throws JSONException {
		String fio;
		int id;
		Cursor guestC = DB.getGuests(del);
		JSONArray ret = new JSONArray();
		JSONArray ids = new JSONArray();
		// Because of the leading 0, "ids" always holds one more entry than "data"; with no guests
		// it is [0].
		ids.put(0);
		while (guestC.moveToNext()) {
			JSONObject one = new JSONObject();
			id = guestC.getInt(guestC.getColumnIndex("id"));
			fio = guestC.getString(guestC.getColumnIndex("name"));

			one.put("id", id);
			one.put("name", fio);
			ids.put(guestC.getInt(guestC.getColumnIndex("id")));
			ret.put(one);

		}
		guestC.close();

		HashMap<String, JSONArray> r = new HashMap<>();
		r.put("data", ret);
		r.put("ids", ids);
		return r;
	}

	static JSONArray getPhoneJSON(boolean del, String name) throws JSONException {

		int id;
		int guestid;
		String phoneName;
		String descr;
		Cursor phoneC = DB.getPhones(del, name);
		JSONArray ret = new JSONArray();


		// The query has already run at this point, so an empty name still queries DB, then closes
		// the cursor and returns an empty array. A null name throws.
		if (name.isEmpty()) {
			phoneC.close();
			return ret;
		}

		while (phoneC.moveToNext()) {
			JSONObject one = new JSONObject();
			id = phoneC.getInt(phoneC.getColumnIndex("id"));
			guestid = phoneC.getInt(phoneC.getColumnIndex("guestid"));
			phoneName = phoneC.getString(phoneC.getColumnIndex("name"));
			descr = phoneC.getString(phoneC.getColumnIndex("descr"));

			one.put("id", id);
			one.put("guestid", guestid);
			one.put("name", phoneName);
			one.put("descr", descr);
			ret.put(one);
		}
		phoneC.close();

		return ret;
	}

	static JSONArray getLogCallJSON(boolean del) throws JSONException {

		Cursor logC = DB.getOrderLogCall(del);
		Log.e("!", "" + logC.getCount());
		JSONArray ret = new JSONArray();

		while (logC.moveToNext()) {
			JSONObject one = new JSONObject();
			one.put("id", logC.getInt(logC.getColumnIndex("id")));
			// Dates stored as milliseconds are sent as "yyyy-MM-dd HH:mm:ss" strings in the
			// default time zone.
			one.put("date", Func.getStringDateTime(logC.getLong(logC.getColumnIndex("date"))));
			one.put("t", logC.getInt(logC.getColumnIndex("t")));
			one.put("msg", logC.getString(logC.getColumnIndex("msg")));
			one.put("number", logC.getString(logC.getColumnIndex("number")));
			one.put("dest", logC.getInt(logC.getColumnIndex("dest")));
			ret.put(one);
		}
		logC.close();

		return ret;
	}

	/**
	 * Builds a flat list in which each matching guest row is followed by its matching phone rows.
	 * Every row carries the guest id, and "type" tells them apart. An empty findFIO matches every
	 * guest, and a null or empty findPhone includes every phone. A guest that matches by name is
	 * listed even when none of its phones match.
	 */
	static List<Map<String, String>> getGuestFIOandPhone(String findFIO, String findPhone) {

		List<Map<String, String>> ret = new ArrayList<>();
		for (int i = 0; i < guest.size(); i++) {
			Guest g = guest.valueAt(i);
			if (findFIO.isEmpty() || g.getFio().equals(findFIO)) {
				Map<String, String> temp = new HashMap<>();
				temp.put("id", "" + g.getId());
				temp.put("type", "guest");
				temp.put("name", "" + g.getFio());
				ret.add(temp);

				for (int j = 0; j < g.getPhone().size(); j++) {
					if (findPhone == null || findPhone.isEmpty() || g.getPhone().get(j).getName().equals(findPhone)) {
						Map<String, String> temp1 = new HashMap<>();
						temp1.put("id", "" + g.getId());
						temp1.put("type", "phone");
						temp1.put("name", "" + g.getPhone().get(j).getName());
						ret.add(temp1);
					}
				}
			}

		}
		return ret;
	}

	/**
	 * Adds the same guest map once for each matching phone. A guest with two matching phones
	 * appears twice, and a guest without phones never appears.
	 */
	static List<Map<String, String>> getList(String findFIO, String findPhone) {

		List<Map<String, String>> ret = new ArrayList<>();
		for (int i = 0; i < guest.size(); i++) {
			Guest g = guest.valueAt(i);
			if (findFIO.isEmpty() || g.getFio().equals(findFIO)) {
				Map<String, String> temp = new HashMap<>();
				temp.put("id", "" + g.getId());
				temp.put("name", g.getFio());
				for (int j = 0; j < g.getPhone().size(); j++) {
					if (findPhone == null || findPhone.isEmpty() || g.getPhone().get(j).getName().equals(findPhone)) {
						ret.add(temp);
					}
				}
			}

		}
		return ret;
	}

	/**
	 * Scans guests in ascending id order and returns the first order of the first guest that owns
	 * this exact number and has any orders. addOrder keeps orders descending, so that is the
	 * highest order id. Returns 0 when nothing matches.
	 */
	static int getOrderIdByPhone(String phone) {

		for (int i = 0; i < guest.size(); i++) {
			Guest g = guest.valueAt(i);

			for (int j = 0; j < g.getPhone().size(); j++) {
				if (g.getPhone().get(j).getName().equals(phone)) {
					if (g.getOrders().size() != 0)
						return g.getOrders().get(0);

				}

			}
		}

		return 0;
	}

	/**
	 * This and the accessors below without a null check throw NullPointerException for ids that
	 * are not cached.
	 */
	static String getFIO(int guestId) {
		return guest.get(guestId).getFio();
	}

	static int getPhoneSize(int guestId) {
		return guest.get(guestId).getPhone().size();
	}

	public static String getPhoneName(int guestId, int phoneIndex) {
		// -1 means no phone is selected and gives an empty string.
		if (phoneIndex == -1) return "";
		Log.e("!!", "" + phoneIndex);
		if (guest.get(guestId) != null && guest.get(guestId).getPhone().get(phoneIndex) != null)
			return guest.get(guestId).getPhone().get(phoneIndex).getName();
		return "";
	}

	static String getPhoneDescr(int guestId, int phoneIndex) {
		if (guest.get(guestId) == null) return "";
		return guest.get(guestId).getPhone().get(phoneIndex).getDescr();
	}

	static int getOrderSize(int guestId) {
		return guest.get(guestId).getOrders().size();
	}

	static int getOrderId(int guestId, int orderIdx) {
		return guest.get(guestId).getOrders().get(orderIdx);
	}

	static List<LogM> getPhoneLog(int guestId, int phoneIndex) {
		return guest.get(guestId).getPhone().get(phoneIndex).getLog();
	}

	/**
	 * Re-sorts into descending order after each insert, so adding 5 to [7, 3] gives [7, 5, 3].
	 * Unknown guest ids are ignored.
	 */
	static void addOrder(int guestId, int orderId) {
		if (guest.get(guestId) == null)
			return;
		guest.get(guestId).getOrders().add(orderId);
		Collections.sort(guest.get(guestId).getOrders());
		Collections.reverse(guest.get(guestId).getOrders());
	}

	public static String getShortFIO(int guestId) {
		if (guest.get(guestId) == null) return "";
		return guest.get(guestId).getShortFIO();
	}

	public static String getFirstFIO(int guestId) {
		if (guest.get(guestId) == null) return "";
		return guest.get(guestId).getFirstFIO();
	}

	static boolean isOrderContains(int guestId, int orderId) {
		return guest.get(guestId).getOrders().contains(orderId);
	}

	static void setFIO(int guestId, String newFio) {
		guest.get(guestId).setFio(newFio);
	}

	public static void save(int guestId) {
		guest.get(guestId).save();
	}

	static void addPhone(Context context, int guestId, String phone, String descr) {
		guest.get(guestId).addPhone(context, phone, descr, Calls.getLogCall(phone));
	}

	static void delPhone(int guestId, String phone) {
		for (int i = 0; i < guest.get(guestId).getPhone().size(); i++) {
			if (guest.get(guestId).getPhone().get(i).getName().equals(phone)) {
				// Calls the guest's own delphone removal for every match before dropping the
				// cached entry.
				guest.get(guestId).delphone(phone);
				guest.get(guestId).getPhone().remove(i);
				// Removing shifts the next element into position i, so stepping back checks it as
				// well; every duplicate of the number is removed.
				i--;
			}
		}
	}

	/**
	 * Concatenates the logs in phone order without sorting; an unknown guest id gives an empty
	 * list.
	 */
	public static List<LogM> getAllLog(int guestId) {
		List<LogM> ret = new ArrayList<>();

		if (guest.get(guestId) != null)

			for (int i = 0; i < guest.get(guestId).getPhone().size(); i++) {
				ret.addAll(guest.get(guestId).getPhone().get(i).getLog());
			}
		return ret;
	}


	public static List<String> getPhoneList(int iCurrentGuest) {

		List<String> ret = new ArrayList<>();

		// Id 0 means no current guest and gives an empty list. Each entry is the number, followed
		// by the description in parentheses when it is not empty, such as "+7900 (work)".
		if (iCurrentGuest != 0)
			for (int i = 0; i < guest.get(iCurrentGuest).getPhone().size(); i++) {

				{
					StringBuilder phoneName = new StringBuilder();
					phoneName.append(guest.get(iCurrentGuest).getPhone().get(i).getName());
					if (!guest.get(iCurrentGuest).getPhone().get(i).getDescr().isEmpty()) {
						phoneName.append(" (");
						phoneName.append(guest.get(iCurrentGuest).getPhone().get(i).getDescr());
						phoneName.append(")");
					}
					ret.add(phoneName.toString());
				}
			}
		return ret;
	}

	public static Guest getGuest(int guestId) {
		return guest.get(guestId);
	}
}
