/*
 * Shows a filterable list of logged calls and lets the user edit a call's comment or jump to its
 * order. Every switch toggle, the update and insert-number buttons, and each onStart rebuild the
 * list through updateListView, which reads the phone-number field and the three switches and asks
 * Calls.getList for rows. A plain tap opens a FrgDialog whose result returns through someEvent,
 * which saves the comment with Calls.updateLogCall and rebuilds the list. A long tap opens
 * ActivityOrder when the row has an order id.
 */
package ru.midelix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.midelix.classes.Constant;
import ru.midelix.classes.Stp;

public class ActivityCalls extends Activity implements onSomeEventListener{

	/**
	 * Rows currently shown; replaced on every refresh, and the click listeners read it by
	 * position, so it must stay the list the adapter was built from.
	 */
	List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calls);
        
        ((Switch) findViewById(R.id.swOnlyDescr)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateListView();
			}
		});
        
        ((Switch) findViewById(R.id.swDest)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
  			@Override
  			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
  				updateListView();
  			}
  		});
        
        ((Switch) findViewById(R.id.swLast)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
  			@Override
  			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
  				updateListView();
  			}
  		});
        
        findViewById(R.id.btUpdate).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				updateListView();
			}
		});
        
        // Copies the number held by Stp into the filter field, then refreshes so the list is
        // filtered by it.
        findViewById(R.id.btInsertNumber).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText) findViewById(R.id.etNumber)).setText(Stp.getGlobalPhoneNumber());
				updateListView();
			}
		});
        
        findViewById(R.id.btTableOrder).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityCalls.this, ActivityOrders.class));
			}
		});
    }
	
	/**
	 * Each row map must carry "id", "msg" and "orderid" besides the six displayed keys, because
	 * the click handlers below read them.
	 */
	private void updateListView() {
		list = Calls.getList( ((EditText) findViewById(R.id.etNumber)).getText().toString(), 
				(((Switch) findViewById(R.id.swOnlyDescr)).isChecked()),
				((Switch) findViewById(R.id.swDest)).isChecked(),
				((Switch) findViewById(R.id.swLast)).isChecked() );
		
		((ListView) findViewById(R.id.lvCalls)).setAdapter(new SimpleAdapter(this, list, R.layout.items_calls,
				new String[] {"date", "number", "msg", "fio", "t", "dest"}, new int[] {R.id.tvDate, R.id.tvNumber, R.id.tvMsg, R.id.tvFIO, R.id.tvT, R.id.tvDest}));
		
		((ListView) findViewById(R.id.lvCalls)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the current comment and the call's id so the dialog can prefill the text
				// and report which call it was; the answer arrives in someEvent.
				FrgDialog.newInstance(Constant.SELECT_CALL_DESCR, "", "Комментарий звонка", 2, list.get(position).get("msg"), Integer.parseInt(list.get(position).get("id"))).show(getFragmentManager(), "");
			}
		});
		
		((ListView) findViewById(R.id.lvCalls)).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            	// An empty or "0" order id means the call has no order, so nothing opens.
            	if (!list.get(position).get("orderid").isEmpty() && !list.get(position).get("orderid").equals("0")) {
            		Intent intent = new Intent(ActivityCalls.this, ActivityOrder.class);
            		intent.putExtra("id", Integer.parseInt(list.get(position).get("orderid")));
            		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            		startActivity(intent);
            	}
            	// Returning true marks the long press as handled, so the ordinary item click does
            	// not also open the comment dialog.
            	return true;
            }
        });
		Toast.makeText(this, list.size()+" звонков", Toast.LENGTH_SHORT).show();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		// Hides the soft keyboard so the number field does not grab it on entry; a
		// NullPointerException here is only logged and the list still refreshes.
		try {
	            if (getWindow() != null)
	                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            View v = getCurrentFocus();
	            if (v != null && imm != null) imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	    } catch (NullPointerException e) {
	            e.printStackTrace();
	    }
		
		// Refreshing here also reloads the list after returning from the order screens.
		updateListView();
	}

	@Override
	public void someEvent(int id, int idl, String... str) {
		// Other event ids are ignored; str[0] is taken as the new comment text and str[1] as the
		// call id in decimal.
		if (id == Constant.SELECT_CALL_DESCR) {
			Calls.updateLogCall(Integer.parseInt(str[1]), str[0]);
			updateListView();
		}
	}
}
