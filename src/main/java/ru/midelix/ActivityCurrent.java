/*
 * Shows, for one day at a time, arrivals, departures, room moves, stays and payments in five tabs
 * of one TabHost. Picking a day in lvDays, or opening on the scroll day, calls update, which gets
 * room-booking ids grouped under "in", "out", "live" and "move" from OrdersTable.getMoveList and
 * hands each group to build, then lets pays scan every order's payments. build and pays each fill
 * one ListView with rows plus a totals footer, remember that footer in the footer map and remove
 * the old one first. lastDate keeps the shown day so onStart can rebuild it after returning from
 * an order.
 */
package ru.midelix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.midelix.classes.OrderRoom;

public class ActivityCurrent extends Activity {

	/**
	 * Zero means no day has been shown yet, so onStart skips the rebuild.
	 */
	private long lastDate = 0;
	/**
	 * Last footer view per list, keyed by the tab name or "pays"; removing it before adding a new
	 * one stops totals from stacking up on repeated updates.
	 */
	private HashMap<String, View> footer = new HashMap<String, View>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_current);
        
        ((ListView) findViewById(R.id.lvDays)).setAdapter(new SimpleAdapter(this, OrdersTable.getDaysList(), android.R.layout.simple_list_item_1, new String[] {"main"}, new int[] {android.R.id.text1}));
        
        ((ListView) findViewById(R.id.lvDays)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (parent.getAdapter().getItem(position) != null) Log.e("!", ""+((Map<String, String>) parent.getAdapter().getItem(position)).get("date"));
				update(Long.parseLong(((Map<String, String>) parent.getAdapter().getItem(position)).get("date") ));
			}
		});
        
		
		TabHost tabs = (TabHost)findViewById(R.id.thCurrent);
        // setup() must run before any addTab because this TabHost is not hosted by a TabActivity.
        tabs.setup(); 
        TabHost.TabSpec tabSpec = tabs.newTabSpec("in");
        tabSpec.setContent(R.id.lvIn);
        tabSpec.setIndicator("Заезды");
        tabs.addTab(tabSpec);
      
        tabSpec = tabs.newTabSpec("out");
        tabSpec.setContent(R.id.lvOut);
        tabSpec.setIndicator("Выезды");
        tabs.addTab(tabSpec);
        
        tabSpec = tabs.newTabSpec("move");
        tabSpec.setContent(R.id.lvMove);
        tabSpec.setIndicator("Переезды");
        tabs.addTab(tabSpec);
	        
        tabSpec = tabs.newTabSpec("live");
        tabSpec.setContent(R.id.lvLive);
        tabSpec.setIndicator("Проживание");
        tabs.addTab(tabSpec);
        
        tabSpec = tabs.newTabSpec("pays");
        tabSpec.setContent(R.id.lvPays);
        tabSpec.setIndicator("Оплата");
        tabs.addTab(tabSpec);
        
        //Выставлить дату на текущий день
        final int day = OrdersTable.mainTable.get(TablePeriods.getLastId()).mainTable.getScrollDay();
        // A negative scroll day leaves no day selected and skips the initial update, so lastDate
        // stays 0 and onStart shows nothing either.
        if (day < 0) return;
        ((ListView) findViewById(R.id.lvDays)).setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        ((ListView) findViewById(R.id.lvDays)).setItemChecked(day, true);
        // Defers the scroll by 100 ms so it runs after the list is laid out rather than while
        // onCreate is still building it.
        findViewById(R.id.lvDays).postDelayed(new Runnable() {
			@Override
			public void run() {
				((ListView) findViewById(R.id.lvDays)).smoothScrollToPositionFromTop(day, 0);
			}
		}, 100);
        
        // Starts on today, as a start-of-day value, which is the form pays compares payment dates
        // against.
        update(Func.getStartOfDay(Func.getNow()));
    }
	
	@Override
    protected void onStart() {
		super.onStart();
		
		if (lastDate != 0) update(lastDate);
	}
	
	private void update(long date) {
		Log.e("!!!", ""+date); 
		HashMap<String, List<Integer>> map = OrdersTable.getMoveList(date);
		build("in", map.get("in"), R.id.lvIn);
		build("out", map.get("out"), R.id.lvOut);
		build("live", map.get("live"), R.id.lvLive);
		build("move", map.get("move"), R.id.lvMove);
		
		pays(date);
		lastDate = date;
	}
	
	/**
	 * A payment matches only when its date, cut to the start of its day, equals date exactly; one
	 * row is added per matching payment, with unused columns blank.
	 */
	private void pays(long date) {
		int summary = 0;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
		((ListView) findViewById(R.id.lvPays)).removeFooterView(footer.get("pays"));
		
		for (int i = 0; i < Orders.orders.size(); i++) {
			for (int j = 0; j < Orders.orders.get(Orders.orders.keyAt(i)).getPayments().size(); j++) {
				if (date == Func.getStartOfDay(Orders.orders.get(Orders.orders.keyAt(i)).getPayments().get(j).getDate())) {
					Map<String, String> map = new HashMap<String, String>();
					map.put("orderid", ""+Orders.orders.get(Orders.orders.keyAt(i)).getId());
					map.put("fio", Orders.orders.get(Orders.orders.keyAt(i)).getId() +" "+ Orders.orders.get(Orders.orders.keyAt(i)).getGuest().getShortFIO());
					map.put("room", "");
					map.put("date1", "");
					map.put("time1", "");
					map.put("dateD", "");
					map.put("date2", "");
					map.put("time2", "");
					map.put("dest", "");
					map.put("people", "");
					map.put("dops", "");
					// Unlike build, this format keeps the currency's default fraction digits.
					map.put("topay", ""+format.format(Orders.orders.get(Orders.orders.keyAt(i)).getPayments().get(j).getCount()));
					list.add(map);
					
					summary += Orders.orders.get(Orders.orders.keyAt(i)).getPayments().get(j).getCount();
				}
			}
		}
		
		((ListView) findViewById(R.id.lvPays)).setAdapter(new SimpleAdapter(this, list, R.layout.items_current,
				new String[] {"fio", "room", "date1", "time1", "date2", "time2", "dest", "people", "dops", "topay", "descr", "dateD"}, 
				new int[] {R.id.tvFIO, R.id.tvRoom, R.id.tvDate1, R.id.tvTime1, R.id.tvDate2, R.id.tvTime2, R.id.tvDest, R.id.tvPeople, R.id.tvDops, R.id.tvToPay, R.id.tvDescr, R.id.tvDateD}));
		
		((ListView) findViewById(R.id.lvPays)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ActivityCurrent.this, ActivityOrder.class);
				intent.putExtra("id", Integer.parseInt(((Map<String, String>) parent.getAdapter().getItem(position)).get("orderid") ));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		
		// Added as non-selectable, so tapping the total row does not reach the click listener that
		// parses "orderid".
		footer.put("pays", getLayoutInflater().inflate(R.layout.items_current, null));
		((TextView) footer.get("pays").findViewById(R.id.tvToPay)).setText(format.format(summary));
		((TextView) footer.get("pays").findViewById(R.id.tvDops)).setText("Итого:");
		((ListView) findViewById(R.id.lvPays)).addFooterView(footer.get("pays"), null, false);
		
	}
	
	/**
	 * Builds one tab's rows from room-booking ids; for non-move tabs it also sums people in three
	 * categories and counts rows whose order has transport id 3, and shows these in the footer,
	 * e.g. totals 4, 1, 0 give "4в1р0м".
	 */
	private void build(String base, List<Integer> id, int idList) {
		NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
		format.setMaximumFractionDigits(0);
		List<Map<String, String>> map = new ArrayList<Map<String, String>>();
		((ListView) findViewById(idList)).removeFooterView(footer.get(base));
		int ptotal1 = 0;
		int ptotal2 = 0;
		int ptotal3 = 0;
		int autoCount = 0;
		for (int i = 0; i < id.size(); i++) {
			OrderRoom oRoom = Orders.orderRooms.get(id.get(i));
			OrderRoom oRoom2 = null;
			// In "move" the ids come in pairs: source room, then target room
			if (base.equals("move")) oRoom2 = Orders.orderRooms.get(id.get(i+1));
			Map<String, String> map2 = new HashMap<String, String>();
			map2.put("orderid", ""+oRoom.getOrder().getId());
			map2.put("fio", oRoom.getOrder().getGuest() == null ? "" : oRoom.getOrder().getGuest().getShortFIO());
			map2.put("room", oRoom.getRoom().getName() + (oRoom2 != null ? " -> "+oRoom2.getRoom().getName() : ""));
			if (!base.equals("move")) {
				map2.put("date1", Func.getStringDayMonth(oRoom.getDate1()));
				map2.put("time1", oRoom.getTime1()+":00");
				map2.put("dateD", " - ");
				map2.put("date2", Func.getStringDayMonth(oRoom.getDate2()));
				map2.put("time2", oRoom.getTime2()+":00");
				map2.put("dest", oRoom.getDest()+" дн.");
				map2.put("people", oRoom.getPeopleStr());
				map2.put("dops", oRoom.getDopsStr());
				// Remaining amount is total minus prepayment minus payments so far, e.g. 10000 -
				// 3000 - 2000 shows 5000 with no fraction digits.
				map2.put("topay", ""+format.format(oRoom.getOrder().getAmount() - oRoom.getOrder().getPrepay() - oRoom.getOrder().getTotalPayments()));

				ptotal1 += oRoom.getPeople1();
				ptotal2 += oRoom.getPeople2();
				ptotal3 += oRoom.getPeople3();
				if (oRoom.getOrder().getTransport() != null && oRoom.getOrder().getTransport().getId() == 3) autoCount += 1;
			}

			// Joins city, transport name with number, transport time and order description; e.g.
			// city "A", transport "B", number "12", time "10:30", description "X" give "A. B 12
			// 10:30 X".
			StringBuilder descr = new StringBuilder();
			if (oRoom.getOrder().getCity() != null) {
				descr.append(oRoom.getOrder().getCity().getName());
				descr.append(". ");
			}
			if (oRoom.getOrder().getTransport() != null) {
				descr.append(oRoom.getOrder().getTransport().getName());
				descr.append(" ");
				descr.append(oRoom.getOrder().getTransportNumber());
			}
			if (!oRoom.getOrder().getTransportNumber().isEmpty()) descr.append(" ");
			descr.append(oRoom.getOrder().getTransporttime());
			if (!oRoom.getOrder().getTransporttime().isEmpty()) descr.append(" ");
			descr.append(oRoom.getOrder().getDescr());
			map2.put("descr", descr.toString());
			
			map.add(map2);
			
			// Together with the loop increment this skips the target id already used, so ids [5,
			// 9, 7, 2] give two rows, 5 -> 9 and 7 -> 2.
			if (base.equals("move")) i++;
		}
		
		((ListView) findViewById(idList)).setAdapter(new SimpleAdapter(this, map, R.layout.items_current,
			new String[] {"fio", "room", "date1", "time1", "date2", "time2", "dest", "people", "dops", "topay", "descr", "dateD"}, 
			new int[] {R.id.tvFIO, R.id.tvRoom, R.id.tvDate1, R.id.tvTime1, R.id.tvDate2, R.id.tvTime2, R.id.tvDest, R.id.tvPeople, R.id.tvDops, R.id.tvToPay, R.id.tvDescr, R.id.tvDateD}));
		
		((ListView) findViewById(idList)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(ActivityCurrent.this, ActivityOrder.class);
				intent.putExtra("id", Integer.parseInt(((Map<String, String>) parent.getAdapter().getItem(position)).get("orderid") ));
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		
		
		// The footer reuses the row layout so its totals line up under the matching columns.
		footer.put(base, getLayoutInflater().inflate(R.layout.items_current, null));
		((TextView) footer.get(base).findViewById(R.id.tvPeople)).setText(""+ptotal1+"в"+ptotal2+"р"+ptotal3+"м");
		((TextView) footer.get(base).findViewById(R.id.tvDops)).setText("Автомобилей: "+autoCount);
		((ListView) findViewById(idList)).addFooterView(footer.get(base), null, false);
	}
}
