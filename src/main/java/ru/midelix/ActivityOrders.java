/*
 * Shows the orders table for one period inside the llOrders layout and builds that table on a
 * background thread when it is not yet loaded. When started with an "orderid" extra, it finds the
 * period covering that order's rooms and marks those rooms as selected. onStart resolves the
 * period id and passes it to someEvent, which is also the listener callback, and someEvent leads
 * to showTable. A receiver registered in onCreate and unregistered in onDestroy turns sync
 * broadcasts into a progress dialog or toasts.
 */
package ru.midelix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Iterator;
import java.util.Map;

import ru.midelix.classes.Constant;
import ru.midelix.classes.Order;

public class ActivityOrders extends Activity implements onSomeEventListener {
	
	/**
	 * Period id of the table being shown, where 0 means none chosen yet. It is set from the
	 * order's dates in onCreate, from the last period in onStart, or by someEvent.
	 */
	int id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders);

		if(getActionBar()!=null) {
			getActionBar().hide();
		}
		
		Order o = Orders.orders.get(getIntent().getIntExtra("orderid", 0));
		if(getIntent().hasExtra("orderid")) {
			// Zero means unset: the loop keeps the earliest date1 and the latest date2. For rooms
			// [10,15] and [8,12], the first room sets 10 and 15, and the second lowers d1 to 8,
			// giving the range 8..15.
			long d1 = 0;
			long d2 = 0;
			for (int i = 0; i < o.getOrderrooms().size(); i++) {
				if (d1 == 0) d1 = o.getOrderrooms().get(i).getDate1();
				if (d2 == 0) d2 = o.getOrderrooms().get(i).getDate2();
				if (d1 > o.getOrderrooms().get(i).getDate1()) d1 = o.getOrderrooms().get(i).getDate1();
				if (d2 < o.getOrderrooms().get(i).getDate2()) d2 = o.getOrderrooms().get(i).getDate2();
			}
				
			id = TablePeriods.getIdBetweenDate(d1, d2);
			
			// Adds each room of the order to the selection set of that period's table view.
			for (int i = 0; i < o.getOrderrooms().size(); i++) {
				((TableMainLayout)OrdersTable.mainTable.get(id).mainView).selected.selectOrderId.add(o.getOrderrooms().get(i).getId());
			}			
			
			// обновляем выделение номеров заказа
			if(id!=0) ((TableMainLayout)OrdersTable.mainTable.get(id).mainView).selected.refresh();
			
		} 
		br = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				switch (i.getIntExtra("Mode", 0)) {
				case Constant.BR_SYNC_START:
					// Only the first START creates and shows the dialog; later STARTs only replace
					// its message, so one dialog serves the whole sync.
					if(progressdialog==null) {
						progressdialog = new ProgressDialog(ActivityOrders.this);
						progressdialog.setTitle("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0434\u0430\u043d\u043d\u044b\u0445");
						progressdialog.setCanceledOnTouchOutside(false);
						progressdialog.show();
					}
					// Without a "text" extra the message falls back to the same text as the title.
					progressdialog.setMessage(i.getStringExtra("text")!=null?i.getStringExtra("text"):"\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430 \u0434\u0430\u043d\u043d\u044b\u0445");
					break;
				case Constant.BR_SYNC_STOP:
					if(progressdialog!=null) {
						progressdialog.dismiss();
					}
					// Cleared even if no dialog existed, so the next START builds a fresh one.
					progressdialog=null;
					break;
				case Constant.BR_TOAST:
					Toast.makeText(ActivityOrders.this, i.getStringExtra("text"), Toast.LENGTH_LONG).show();
					break;
				}
			}
		};
	    IntentFilter intFilt = new IntentFilter(Constant.BROADCAST_ACTION_FROM);
	    // Paired with unregisterReceiver in onDestroy.
	    registerReceiver(br, intFilt);
	}
	
	private ProgressDialog progressdialog;
	private BroadcastReceiver br;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
		if (progressdialog != null) progressdialog.dismiss();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// A period already chosen, for example from the order in onCreate, is kept across
		// restarts.
		if(id==0) id = TablePeriods.getLastId();
		
		if(id==0) {
			// No period exists, so a selection dialog is shown and the table is not built here.
			FrgDialog d = FrgDialog.newInstance(Constant.SELECT_MAIN_TABLE_PERIOD, "", "\u041f\u0435\u0440\u0438\u043e\u0434", 5, "", 0);
			d.show(getFragmentManager(), "");
		} else {
			// The id is passed as a string because someEvent reads it with
			// Integer.parseInt(params[0]).
			someEvent(Constant.SELECT_MAIN_TABLE_PERIOD, 0, ""+id);			
		}
	}

	@Override
	public void onBackPressed() {
		// In either move mode, Back returns the table to the default mode and clears the selection
		// instead of closing. The null check covers a period whose table is not built yet.
		if (OrdersTable.mainTable.get(id) != null && (((TableMainLayout)OrdersTable.mainTable.get(id).mainView).mode == Constant.ORDERS_MOVE || ((TableMainLayout)OrdersTable.mainTable.get(id).mainView).mode == Constant.ORDERS_MOVE_NEXT)) {
			((TableMainLayout)OrdersTable.mainTable.get(id).mainView).mode = Constant.ORDERS_TABLE_DEF;
			((TableMainLayout)OrdersTable.mainTable.get(id).mainView).selected.clear();
			Toast.makeText(this, "Обычный режим", Toast.LENGTH_SHORT).show();
		} else {
			super.onBackPressed();
		}
	}
	
	
	@Override
	public void someEvent(int act, int result, String... params) {
		switch (act) {
		case Constant.SELECT_MAIN_TABLE_PERIOD:
			// params[0] must be a decimal integer, or parseInt throws NumberFormatException.
			id = Integer.parseInt(params[0]);
			if(!TablePeriods.isLoad(id)) {
				// OrdersTable.make runs off the UI thread, and showTable is posted back with
				// runOnUiThread because it changes views.
				new Thread(new Runnable() {
					@Override
					public void run() {
						OrdersTable.make(getApplicationContext(), 0, id);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showTable();
							}
						});
					}
				}).start();
			} else {
				showTable();
			}
		}
	}

	/**
	 * Ensures the first scroll and today's calendar mark happen only on the first showTable of
	 * this activity instance.
	 */
	boolean isScroll = false;
	
	private void showTable() {
		OrdersTable.mainTable.get(id).mainTable.activity = this;
		View main = OrdersTable.getMainView(id, !getIntent().hasExtra("orderid"));
		((LinearLayout)findViewById(R.id.llOrders)).removeAllViews();
		// The table view is kept in OrdersTable and may still sit in an earlier parent; adding a
		// view that still has a parent throws IllegalStateException.
		if(main.getParent()!=null) ((ViewGroup)main.getParent()).removeView(main);
		((LinearLayout)findViewById(R.id.llOrders)).addView(main);
		
		if(!isScroll) {
			TableMainLayout t = (TableMainLayout)main;
	 		// Scrolls to three days before getScrollDay(), so the days just before it stay in
	 		// view.
	 		t.scroll(OrdersTable.mainTable.get(id).mainTable.getScrollDay() - 3);
			// отмечаем в календаре текущие сутки
	   		Iterator<Map.Entry<Long, OrdersTable.Calend>> itc = OrdersTable.mainTable.get(id).mainTable.calend.entrySet().iterator();
			// clickCalendar is called twice for each calendar entry that Func.isNowDay reports as
			// today.
			while(itc.hasNext()) {
				Map.Entry<Long, OrdersTable.Calend> next = itc.next();
				if(Func.isNowDay(next.getValue().date)) { 
					t.selected.clickCalendar(next.getValue());
					t.selected.clickCalendar(next.getValue());
				}
			}
		}
		isScroll = true;
	}
}
