/*
 * Builds one newest-first journal from the order log rows plus the full log of each guest those
 * rows mention, and opens the order behind a tapped entry. onCreate reads the cursor into LogM
 * objects and sorts them with date_desc. It turns each one into a two-line map for a SimpleAdapter
 * and keeps the maps in list, so the click handler can find the order id by row position.
 */
package ru.midelix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.midelix.classes.Constant;
import ru.midelix.classes.LogM;

public class ActivityLog extends Activity {

	/**
	 * Row maps shown by the list view, in the same order as adapter positions, which the click
	 * listener relies on.
	 */
	List<Map<String, String>> list = null;	
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_log);
				
		list = new ArrayList<Map<String, String>>();

		List<LogM> log = new ArrayList<LogM>();
		List<Integer> guests = new ArrayList<Integer>();
		Cursor c = DB.getOrderLog(-1, true, null);
		while (c.moveToNext()) {
			LogM logM = new LogM();
			logM.setDate(c.getLong(c.getColumnIndex("date")));
			logM.setT(c.getInt(c.getColumnIndex("t")));
			logM.setOrderid(c.getInt(c.getColumnIndex("orderid")));
			logM.setType(c.getString(c.getColumnIndex("type")));
			logM.setMsg(c.getString(c.getColumnIndex("msg")));
			log.add(logM);
			
			// The guests list makes each guest's log get appended only once, however many order
			// rows share that guest.
			if (!guests.contains(c.getInt(c.getColumnIndex("guestid")))) {
				guests.add(c.getInt(c.getColumnIndex("guestid")));
				log.addAll(Guests.getAllLog(c.getInt(c.getColumnIndex("guestid"))));
			}
		}
		c.close();
		
		// Sorting runs after all merging, so order and guest entries interleave by time.
		Collections.sort(log, new date_desc());
		
		for (int i=0; i<log.size(); i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("id", ""+log.get(i).getOrderid());
			// The getT prefix is joined directly before the type, so the edit code shows just
			// "type - msg".
			map.put("main", getT(log.get(i).getT())+log.get(i).getType()+" - "+log.get(i).getMsg());
			map.put("dop", Func.getStringDateTime(log.get(i).getDate())+"  Заказ №"+log.get(i).getOrderid());
			list.add(map);
		}
		
		SimpleAdapter sAdapter = new SimpleAdapter(this, list, android.R.layout.simple_list_item_2, new String[] {"main", "dop" }, new int[] {android.R.id.text1, android.R.id.text2 });
        
		ListView lvOrderLog = (ListView) findViewById(R.id.lvOrderLog);
        lvOrderLog.setAdapter(sAdapter);
        
        lvOrderLog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int orderid = Integer.parseInt(list.get(position).get("id"));
				
				// Entries with order id 0 have no order to open, so the tap is ignored.
				if (orderid == 0) return;
				
				Intent intent = new Intent(ActivityLog.this, ActivityOrder.class);
				intent.putExtra("id", orderid);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
        });        
	}
	
	/**
	 * Префикс записи журнала по коду t:
	 * 20			(пусто)
	 * 21			Входящий звонок
	 * 22			Исходящий звонок
	 * 23			SMS
	 * 24			WA
	 * 25			WO
	 * иначе		сам код
	 */
	private String getT(int t) {
		switch (t) {
			case Constant.LOG_EDIT:
				return "";
			case Constant.LOG_CALL_IN:
				return "Входящий звонок:";
			case Constant.LOG_CALL_OUT:
				return "Исходящий звонок:";
			case Constant.LOG_SMS:
				return "SMS:";
			case Constant.LOG_WA:
				return "WA:";
			case Constant.LOG_WO_SMS:
				return "WO:";
		}
		return ""+t;
	}
	
	private class date_desc implements Comparator<LogM> {
		@Override
		public int compare(LogM lhs, LogM rhs) {
			// Compares whole seconds, rhs minus lhs, so later dates come first; e.g. lhs 5000 ms
			// and rhs 9999 ms give 9 - 5 = 4, placing rhs first, while entries within the same
			// second compare equal.
			return (int)(rhs.getDate()/1000 - lhs.getDate()/1000);
		}
	}	
}
