/*
 * Caches the cities from DB.getCities() in a LinkedHashMap keyed by id, which keeps the query
 * order, and serves lookups and a display list. load must run first; before that, getName returns
 * "" and getCity returns null for any id.
 */
package ru.midelix;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.midelix.classes.City;

public class Cities {
	
	private static LinkedHashMap<Integer, City> cities = new LinkedHashMap<>();

	public static void load() {
		Cursor r = DB.getCities();
		cities.clear();
		while (r.moveToNext()) {
			City c = new City();
			c.setId(r.getInt(r.getColumnIndex("id")));
			c.setName(r.getString(r.getColumnIndex("name")));
						
			cities.put(c.getId(), c);
		}
		r.close();
	}
	
	public static List<Map<String,String>> getList() {
		List<Map<String,String>> list = new ArrayList<>();
		
		for(Map.Entry<Integer, City> entry: cities.entrySet()) {
			Map<String,String> map = new HashMap<>();
			// Each row holds the id as a string and the name under the key "main".
			map.put("id", ""+entry.getValue().getId());
			map.put("main", entry.getValue().getName());
			list.add(map);
		}
		
		return list;
	}
	
	public static String getName(int idCity) {
		return cities.get(idCity) == null ? "" : cities.get(idCity).getName();
	}
	
	public static int getSize() {
		return cities.size();
	}
	
	public static City getCity(int id) {
		return cities.get(id);
	}
}
