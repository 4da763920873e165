/*
 * Main hub screen that lists notes, opens the other screens from buttons, and relays between the
 * user and the background MidelixService. Service events come in through the broadcast receiver
 * and become progress dialogs, toasts, confirmation dialogs or a toggle of the new-data icon. The
 * user's answers in FrgDialog come back through someEvent, which either broadcasts a command to
 * the service, restarts the process, or changes Notes and rebuilds the list adapter. Shared state
 * lives in Stp (new-data flag, main mode, server key), and the menu and icon are re-read from it
 * whenever they are shown. onCreate must build the adapter before onStart notifies it.
 */
package ru.midelix;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import ru.midelix.classes.Constant;
import ru.midelix.classes.Stp;

/**
 * Main screen. It takes service events as "ru.midelix.from" broadcasts keyed by the "Mode" extra,
 * and sends commands back as "ru.midelix.to" broadcasts. FrgDialog IDs match the cases in
 * someEvent, so changing a number on one side needs the same change on the other.
 */
public class ActivityMain extends Activity implements onSomeEventListener {
	/**
	 * Null until onCreateOptionsMenu runs, so a BR_NEW_DATA event before then only sets the Stp
	 * flag, and the menu picks the flag up when it is created.
	 */
	private MenuItem itemNewData;
	private MenuItem itemNewSMS;
	/**
	 * Registered in onCreate and unregistered in onDestroy, so it lives exactly as long as this
	 * activity instance.
	 */
	private BroadcastReceiver br;
    private SimpleAdapter notesAdapter;
    /**
     * Holds at most one dialog; null means none is shown, and both ShowProgressDialog and
     * HideProgressDialog rely on that.
     */
    private ProgressDialog progressdialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// The report button appears only when the stored server key equals this fixed value;
		// otherwise it is removed from the layout.
		if (Stp.getServerKey().equals("06032015"))
		{
		findViewById(R.id.btReport).setVisibility(View.VISIBLE);		
		}
		else 
		{
			findViewById(R.id.btReport).setVisibility(View.GONE);	
		}

		br = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// A missing extra reads as 0, and a Mode that matches no case is ignored.
				int Mode = intent.getIntExtra("Mode", 0);
				switch (Mode)
				{
				case Constant.BR_SYNC_START://покажем диалог загрузки
					ShowProgressDialog(intent.getStringExtra("text"));
					break;
				case Constant.BR_SYNC_STOP://убрать диалог загрузки	
					HideProgressDialog();
					break;
				case Constant.BR_TOAST://событие сообщение
					Toast.makeText(ActivityMain.this, intent.getStringExtra("text"), Toast.LENGTH_LONG)
							.show();
					break;
				// Both cases fall through to APP_RESTART, so new arrival data or changed orders
				// make the app stop the service and relaunch itself.
				case Constant.APP_UPDATE_SPRV_OK://мы получили данные по заездам
				case Constant.BR_APP_RESTART://мы получили информацию по проведенным/удаленным заказам
				someEvent(Constant.APP_RESTART,0);
				break;
				case Constant.NEED_UPDATE_SPRV://некоторые справочники пусты
					// Confirming this dialog comes back to someEvent as NEED_UPDATE_SPRV, which
					// forwards to APP_UPDATE_SPRV and asks the service to reload the reference
					// data.
					FrgDialog.newInstance(Constant.NEED_UPDATE_SPRV, 
							"Некоторые справочники пусты. Обновить?\nПотребуется дальнейший перезапуск приложения.",
							"Подтверждение", 2, "", 0)
					.show(getFragmentManager(),"");
					break;
				case Constant.NEED_SERVERKEY://не заполнен ключ
					FrgDialog.newInstance(Constant.NEED_SERVERKEY, 
							"Заполните поле 'Ключ' в настройках.",
							"Предупреждение", 1, "", 0)
					.show(getFragmentManager(),"");
					break;
		        case Constant.NEED_SERVER:
		            FrgDialog.newInstance(Constant.NEED_SERVER,
		                    "Заполните поле 'сервер' в настройках.",
		                    "Предупреждение", 1, "", 0)
		                    .show(getFragmentManager(), "");
		            break;
				case Constant.BR_NEW_DATA://вкключить FlagNewData
					// The flag is set before updateMenu because updateMenu reads the flag rather
					// than the intent.
					Stp.setNewData(true);
					updateMenu();//показать иконку обновления
					break;	
				case Constant.BR_NO_NEW_DATA://удалить FlagNewData
					Stp.setNewData(false);
					updateMenu();//убрать иконку обновления
					break;
				}			
			}
		};
		IntentFilter intFilt = new IntentFilter();
		intFilt.addAction(Constant.BROADCAST_ACTION_FROM);
		// Not exported, so only broadcasts from inside this app reach the receiver.
		ContextCompat.registerReceiver(this, br, intFilt, ContextCompat.RECEIVER_NOT_EXPORTED);

		findViewById(R.id.btTableOrder).setOnClickListener(new View.OnClickListener()
		{			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(ActivityMain.this, ActivityOrders.class);
				startActivity(intent);				
			}
		});
		findViewById(R.id.btCurrent).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent(ActivityMain.this, ActivityCurrent.class));				
			}
		});
		findViewById(R.id.btCalls).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				startActivity(new Intent(ActivityMain.this, ActivityCalls.class));				
			}
		});
		
		findViewById(R.id.btAllOrders).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				startActivity(new Intent(ActivityMain.this, ActivityAllOrders.class));				
			}
		});
		// Opens the same list screen as btAllOrders, but with f_PrePay set to true.
		findViewById(R.id.btAllOrdersW).setOnClickListener(new View.OnClickListener() {//ПОПОЗДНЫЕ ПРЕДОПЛАТНИКИ
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ActivityMain.this, ActivityAllOrders.class)
					.putExtra("f_PrePay", true));					
			}
		});
		///////////////////ЗАМЕТКИ/////////////////////////////////////
		findViewById(R.id.btAddNote).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FrgDialog.newInstance(Constant.SELECT_ADD_NOTE, "", "Заметка", 2, 
						"", 0)
						.show(getFragmentManager(),"");
			}
		});
		//////////////////ЦЕНА/////////////////////////////////////////
		findViewById(R.id.btPrice).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				FrgDialog.newInstance(Constant.SELECT_PRICES, "", "Цены", 1, 
						"", 0)
						.show(getFragmentManager(),"");
			}
		});
		/////////////////////////////ОТЧЕТЫ/////////////////////////////
		findViewById(R.id.btReport).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
            // onCreateContextMenu checks this tag. Registering, opening and then unregistering
            // shows the menu on a normal click, and a later long press on the button opens
            // nothing.
            v.setTag("report");
            registerForContextMenu(v);
            openContextMenu(v);
            unregisterForContextMenu(v);
			}
		});
		((ListView) findViewById(R.id.lvNotes)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// The note's real name and admin flag travel to the edit dialog as a JSON string,
				// and its id travels as the integer argument. The id is parsed with parseInt, and
				// requireNonNull throws if the entry has no "id".
				JSONObject toServer = new JSONObject();
				try 
				{
					// position indexes straight into Notes.getList(), the same list the adapter
					// was built from, so the two must not get out of step.
					toServer.put("name", Notes.getList().get(position).get("realname"));
					toServer.put("isadmin", Notes.getList().get(position).get("isadmin"));
					FrgDialog.newInstance(Constant.SELECT_EDIT_NOTE, "",
							"Заметка", 7, 
							toServer.toString(), Integer.parseInt(Objects.requireNonNull(Notes.getList().get(position).get("id"))))
							.show(getFragmentManager(),"");
				} 
				catch (JSONException e) 
				{				e.printStackTrace();			}			
			}		
		});

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// Builds the adapter here so it exists before onStart calls notifyDataSetChanged on it.
		updateAdapter();

        // Asks for the whole set if any one of these permissions is missing. Request code 1 is
        // shared with the foreground-service request below.
        if (ContextCompat.checkSelfPermission(ActivityMain.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ActivityMain.this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ActivityMain.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ActivityMain.this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ActivityMain.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(ActivityMain.this, Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(ActivityMain.this, new String[]{
                            Manifest.permission.WRITE_CONTACTS, Manifest.permission.CALL_PHONE,
                            Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS,
                            Manifest.permission.READ_SMS, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_PHONE_STATE},
                    1);
        }

        // Runs only on Android 9 (API 28) and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        {
            String[] permission = {Manifest.permission.FOREGROUND_SERVICE};
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.FOREGROUND_SERVICE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, permission, 1);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Only the report button registers for a context menu, and it sets its tag first, so the
        // tag is present here.
        if ( v.getTag().equals("report") )
        {
            // These item ids are matched in onContextItemSelected. With equal order values the
            // items show in insertion order, so id 25 appears before id 20.
            menu.add(0, 5, 0, "Статистика бронирования на текущий период");
            menu.add(0, 10, 0, "Статистика заселения на текущий период");
            menu.add(0, 15, 0, "Общая статистика заселения");
            menu.add(0, 25, 0, "Процент заселения на текущий период");
            menu.add(0, 20, 0, "Процент заселения");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Each id opens a single-button report dialog whose FrgDialog id selects the report;
        // unknown ids do nothing.
        switch (item.getItemId())
        {
            case 5:
                FrgDialog.newInstance(Constant.SELECT_REPORT_BRON, "", "Статистика бронирования на текущий период", 1,
                        "", 0)
                        .show(getFragmentManager(), "");
                break;
            case 10:
                FrgDialog.newInstance(Constant.SELECT_REPORT_IN, "", "Статистика заселения на текущий период", 1,
                        "", 0)
                        .show(getFragmentManager(), "");
                break;
            case 15:
                FrgDialog.newInstance(Constant.SELECT_REPORT_IN_ALL, "", "Общая статистика заселения", 1,
                        "", 0)
                        .show(getFragmentManager(), "");
                break;
            case 20:
                FrgDialog.newInstance(Constant.SELECT_REPORT_PROC_IN, "", "Процент заселения", 1,
                        "", 0)
                        .show(getFragmentManager(), "");
                break;
            case 25:
                FrgDialog.newInstance(Constant.SELECT_REPORT_PROC_IN_NOW, "", "Процент заселения на текущий период", 1,
                        "", 0)
                        .show(getFragmentManager(), "");
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void updateAdapter()
    {
        // Shows the "name" value of each map in Notes.getList(). The adapter is rebuilt after
        // every note change instead of being notified.
        notesAdapter = new SimpleAdapter(ActivityMain.this,
                Notes.getList(),
                android.R.layout.simple_list_item_1,
                new String[] {"name"},
                new int[] { android.R.id.text1});
        ((ListView) findViewById(R.id.lvNotes)).setAdapter(notesAdapter);
    }

	@Override
	protected void onStart()
	{		
		super.onStart();	
		// The check stops a second start. The service class name must match the
		// "ru.midelix.MidelixService" string, compared case-insensitively.
		if (!isServiceRunning("ru.midelix.MidelixService")) 
		{
			// The check stops a second copy of the service from being started each time the screen
			// comes back.
			startService(new Intent(ActivityMain.this, MidelixService.class));					
		}
		
		updateMenu();//наличие обновления
        // Redraws the notes in case they changed while another screen was open.
        notesAdapter.notifyDataSetChanged();
	}

	/**
	 * Shows the new-data icon when Stp reports new data and hides it otherwise; it does nothing
	 * while the menu has not been created yet.
	 */
	private void updateMenu()
	{
		if (itemNewData!=null) 
		{
			if (Stp.isNewData()) 
			{
				itemNewData.setVisible(true);
			}
			else 
			{
				itemNewData.setVisible(false);
			}
		}	
	}

	@Override
	protected void onDestroy() 
	{		
		super.onDestroy();
		unregisterReceiver(br); 
		// Dismisses any open dialog so it does not outlive the activity window.
		HideProgressDialog();
	}
	
	/**
	 * The first call creates and shows the dialog; later calls only replace the message. A null
	 * text falls back to the title wording.
	 */
	private void ShowProgressDialog(String text) {
		if (progressdialog == null) {
			progressdialog = new ProgressDialog(this);
			progressdialog.setTitle("Загрузка данных");
			progressdialog.setCanceledOnTouchOutside(false);
			progressdialog.show();
		}
		progressdialog.setMessage(text==null ? "Загрузка данных" : text);
	};
	
	/**
	 * Resets the field even when nothing is shown, so the next ShowProgressDialog builds a fresh
	 * dialog.
	 */
	private void HideProgressDialog() {
		if (progressdialog!=null) {
			progressdialog.dismiss();
		}
		progressdialog = null;
	}
	
	/**
	 * Asks the system for the running services with no count limit and matches on the class name,
	 * ignoring case. Returns false when the ActivityManager is unavailable.
	 */
	public boolean isServiceRunning(String serviceClassName) {

		ActivityManager activityManager = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager == null) return false;
		for (ActivityManager.RunningServiceInfo runningServiceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
			if (runningServiceInfo.service.getClassName().equalsIgnoreCase(serviceClassName)) return true;
		}
		return false;
	}

	@Override
	public void someEvent(int ID, int par, String... param) {
		// Receives the results of FrgDialog; what is in param depends on the ID, and the note
		// cases index it directly.
		switch (ID) {
		case Constant.APP_UPDATE_SPRV://обновить справочники
			sendBroadcast(new Intent(Constant.BROADCAST_ACTION_TO)
			.putExtra("Mode", Constant.APP_UPDATE_SPRV));
			break;
		case Constant.NEED_UPDATE_SPRV://ответ на запрос об обновлении пустых справочников
			// The answer to the empty-references prompt is handled the same way as a manual
			// reference-data update.
			someEvent(Constant.APP_UPDATE_SPRV,0);
			break;
		case Constant.APP_DOWNLOAD_FULL_DATA://загрузить данные по заездам
			sendBroadcast(new Intent(Constant.BROADCAST_ACTION_TO)
			.putExtra("Mode", Constant.APP_DOWNLOAD_FULL_DATA));
			break;
		case Constant.APP_RESTART://перезапуск приложения

			// Stops the service, sets an alarm to relaunch this activity about 100 ms later, then
			// ends the process. If AlarmManager is unavailable, the app exits without relaunching.
			stopService(new Intent(ActivityMain.this, MidelixService.class));
			// автоперезапуск
			PendingIntent mPendingIntent = PendingIntent.getActivity(this, 123456, new Intent(this, ActivityMain.class), PendingIntent.FLAG_CANCEL_CURRENT);
	        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (mgr != null) mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
			System.exit(0);
			break;
			///////////////////заметки/////////////				
		case Constant.SELECT_ADD_NOTE://добавление заметки
			// Needs at least two strings from the add-note dialog and passes them to Notes in that
			// order.
			Notes.add(param[0], param[1]);
		    updateAdapter();
			break;
		case Constant.SELECT_DELETE_NOTE://delete
			// param[0] carries the note id as text; a non-numeric value throws
			// NumberFormatException.
			Notes.delete( Integer.parseInt(param[0]) );				
		    updateAdapter();
			break;		
		case Constant.SELECT_EDIT_NOTE://редактирование заметки
			// Two strings plus the note id as text in param[2], which is parsed the same way as in
			// delete.
			Notes.edit(param[0], param[1], Integer.parseInt(param[2]));
			updateAdapter();
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// These ids are the ones given to the items in onCreateOptionsMenu.
		switch (item.getItemId()) 
		{
		// Asks for confirmation first; the answer reaches someEvent as APP_UPDATE_SPRV.
		case 1:			
			FrgDialog.newInstance(Constant.APP_UPDATE_SPRV,
					"Обновить данные справочников с сервера?\nПотребуется дальнейший перезапуск приложения.", 
					"Подтверждение", 2, "", 0)
			.show(getFragmentManager(),"");					
			break;
		// Sends the backup command straight to the service, with no confirmation.
		case 2:
			sendBroadcast(new Intent(Constant.BROADCAST_ACTION_TO)
			.putExtra("Mode", Constant.APP_UPLOAD_DATA));
			break;
		case 3:
			// Confirmation reaches someEvent as APP_DOWNLOAD_FULL_DATA, which passes the command
			// on to the service.
			FrgDialog.newInstance(Constant.APP_DOWNLOAD_FULL_DATA,
					"Загрузить данные по заездам?\nВсе текущие данные будут удалены!!!", 
					"Подтверждение", 2, "", 0)
			.show(getFragmentManager(),"");

			break;
		case 4:
			startActivity(new Intent(this, ActivityPref.class));
			break;
		case 6:			
			FrgDialog.newInstance(Constant.APP_RESTART,
					"Приложение будет перезапущено", 
					"Подтверждение", 2, "", 0)
			.show(getFragmentManager(),"");					
			break;			
		case 7:			
			startActivity(new Intent(this, ActivityLog.class));					
			break;
		case 8:// обмен с сервером
			sendBroadcast(new Intent(Constant.BROADCAST_ACTION_TO)
			.putExtra("Mode", Constant.CHECK_NEW_DATA));
			break;	
		case 9:// выход из программы
			// Stops the service before ending the process, so the app does not keep running in the
			// background.
			stopService(new Intent(ActivityMain.this, MidelixService.class));
			System.exit(0);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Group 1 holds the backup item and group 2 holds the restore item; onPrepareOptionsMenu
		// shows one group or the other based on Stp.isMain().
		menu.add(0, 1, 0, "Обновить справочники");	
		menu.add(1, 2, 0, "Создать резервную копию");
		menu.add(2, 3, 0, "Восстановить резервную копию");
        menu.add(0, 8, 0, "Синхронизация");
        menu.add(0, 4, 0, "Настройки");
		menu.add(0, 7, 0, "Общий лог");
        menu.add(0, 6, 0, "Перезапуск приложения");
		menu.add(0, 9, 0, "Выход");

        final String t = "!!!";
        // Order 10 puts the icon after the text items. It shows while Stp.isNewData().
        itemNewData = menu.add(0, 5, 10, t);
        // Shown in the action bar when there is room, so the new-data icon can be seen without
        // opening the overflow menu.
        itemNewData.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        itemNewData.setIcon(R.drawable.ic_action_name);
        itemNewData.setVisible(Stp.isNewData());
        itemNewData.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
        	@Override
        	public boolean onMenuItemClick(MenuItem item)
        	{
                // In main mode the click is taken with no action; otherwise the dialog starts with
                // the text from Stp.getNewData() and asks whether to restore.
                if (!Stp.isMain())
                {
                	FrgDialog.newInstance(Constant.APP_DOWNLOAD_FULL_DATA,
                            Stp.getNewData() +
                                    "\nВосстановить резервную копию?",
                                    "Предупреждение", 2, "", 0).show(getFragmentManager(), "");
                }
                return true;
        	}
        });

		// This SMS icon is created hidden, and clicking it is taken with no action.
		itemNewSMS = menu.add(0, 5, 10, t);
		itemNewSMS.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		itemNewSMS.setIcon(R.drawable.icsms);
		itemNewSMS.setVisible(false);
		itemNewSMS.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return true;
			}
		});
		
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu is about to show, so a change in Stp.isMain() is reflected on
		// the next opening.
		if (Stp.isMain()) {
			menu.setGroupVisible(1, true);
			menu.setGroupVisible(2, false);
		} else {
			menu.setGroupVisible(1, false);
			menu.setGroupVisible(2, true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

}
