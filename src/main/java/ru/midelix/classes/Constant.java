/*
 * Holds the app-wide constants: the database name and schema version, colour strings and
 * pre-parsed colour ints, two broadcast action strings, and integer codes grouped by prefix (BR_,
 * SELECT_, LOG_, ORDERS_). The groups share one numeric space, so a code's value alone does not
 * tell which group it belongs to. Everything is static and final and needs no instance.
 */
package ru.midelix.classes;

import android.graphics.Color;

public class Constant {
	public static final String DB_NAME = "Midelix";
	/**
	 * DBHelper.onUpgrade has steps up to version 24, so raising this number needs a matching step
	 * there and, for new installs, the same change in onCreate.
	 */
	public static final int DB_VERSION = 24;
	
	/**
	 * These are hex strings, so a caller must pass them through Color.parseColor to get a colour
	 * int, unlike the int fields further down.
	 */
	public static final String colorRequiredField="#e62739";
	public static final String colorSelectableField="#6ed3cf";
	public static final String colorTableHeaderABC="#bfbcc3";
	public static final String colorTablSelectedRoom="#fad37c";
	
	
	/**
	 * The two action strings differ, and a broadcast only reaches a receiver whose filter names
	 * the same action, so sender and receiver must use the same one of the pair.
	 */
	public static final String BROADCAST_ACTION_FROM ="ru.midelix.from";
	public static final String BROADCAST_ACTION_TO 	="ru.midelix.to";
	
	/**
	 * BR_ codes are not contiguous: 100 to 103 here, 354 and 355 below, and BR_NO_NEW_DATA and
	 * BR_NEW_DATA at 234 and 235 among the SELECT_ codes.
	 */
	public static final int BR_SYNC_START=100;
	public static final int BR_SYNC_STOP=101;
	public static final int BR_NEW_OUTGOING_CALL=102;
	public static final int BR_TOAST=103;
	public static final int BR_APP_RESTART=354;
	public static final int BR_MAKE=355;
	
	/**
	 * These codes are mostly 200 to 255, but SELECT_REPORT_PROC_IN, SELECT_REPORT_PROC_IN_NOW and
	 * SELECT_FIO_ID take 356 to 358, next to the 350s used by order statuses, so check every group
	 * before picking a new value.
	 */
	public static final int SELECT_DATE1=200;
	public static final int SELECT_DATE2=201;
	public static final int SELECT_TIME1=202;
	public static final int SELECT_TIME2=203;
	public static final int SELECT_FIO=204;
	public static final int SELECT_TRANSPORT=205;
	public static final int SELECT_CITY=206;
	public static final int SELECT_TRANSPORT_TIME=207;
	public static final int SELECT_DESCR=208;
	public static final int SELECT_ROOMTYPE=209;
	public static final int SELECT_PEOPLE=210;
	public static final int SELECT_ADDPHONE=211;
	public static final int SELECT_ISNEWORDER=212;
	public static final int SELECT_DISCOUNT=213;
	public static final int SELECT_PREPAY=214;
	public static final int SELECT_ROOM_DELETE=215;
	public static final int IS_DIAL_NUMBER=216;
	public static final int SELECT_PRE=217;
	public static final int SELECT_CALL_DESCR=218;
	public static final int APP_RESTART=219;
	public static final int ROOM_BUSY=220;
	public static final int APP_UPDATE_SPRV=221;
	public static final int NEED_UPDATE_SPRV=222;
	public static final int APP_UPLOAD_DATA=223;
	public static final int APP_DOWNLOAD_FULL_DATA=224;
	public static final int APP_UPDATE_SPRV_OK=225;
	public static final int CANCEL_ORDER=226;
	public static final int NEED_SERVER=227;
	public static final int NEED_SERVERKEY=228;
	public static final int SELECT_MAIN_TABLE_PERIOD=229;
	public static final int SELECT_FIX_ROOM=230;
	public static final int SELECT_ATTENTION=231;
	public static final int SELECT_DOPS=232;
	public static final int ORDER_LOG=233;
	public static final int BR_NO_NEW_DATA=234;
	public static final int BR_NEW_DATA=235;
	public static final int CHECK_NEW_DATA=236;
	public static final int DEL_PHONE=237;
	public static final int SELECT_ADD_NOTE=239;
	public static final int SELECT_EDIT_NOTE=240;
	public static final int SELECT_DELETE_NOTE=241;
	public static final int SELECT_AMOUNT=242;
	public static final int SELECT_NO_FIXPRICE=243;
	public static final int SELECT_RECORDS_LIST=244;
	public static final int SELECT_RECORD_PLAY=245;
	public static final int SELECT_ADD_PAYMENT=246;
	public static final int SELECT_EDIT_PAYMENT=247;
	public static final int SELECT_DELETE_PAYMENT=248;
	public static final int SELECT_LIST_PAYMENT=249;
	public static final int SELECT_PAYMENT=250;
	public static final int SELECT_PRICES=251;
	public static final int SELECT_REPORT_BRON=252;
	public static final int SELECT_REPORT_IN=253;
	public static final int SELECT_REPORT_IN_ALL=254;
	public static final int SELECT_REPORT_PROC_IN=356;
	public static final int SELECT_REPORT_PROC_IN_NOW=357;
	public static final int SELECT_TRANSPORT_NUMBER=255;
	public static final int SELECT_FIO_ID=358;
	
	/**
	 * LOG_ codes use a separate range, 20 to 25, that does not overlap the other codes.
	 */
	public static final int LOG_EDIT=20;
	public static final int LOG_CALL_IN=21;
	public static final int LOG_CALL_OUT=22;
	public static final int LOG_SMS=23;
	public static final int LOG_WA=24;
	public static final int LOG_WO_SMS=25;
	
	/**
	 * These are parsed once when the class is initialised. They have no access modifier, so only
	 * classes in package ru.midelix.classes can read them.
	 */
	final static int colorORDERS_STATUS_BRON = Color.parseColor("#ff0066");
	final static int colorORDERS_STATUS_BRON_PREPAY = Color.parseColor("#8ad85a");
	final static int colorORDERS_STATUS_BRON_PREPAY_3 = Color.parseColor("#57a527");
	final static int colorORDERS_STATUS_BRON_PREPAY_4 = Color.parseColor("#2c5313"); 
	final static int colorORDERS_STATUS_BRON_PRE = Color.parseColor("#f09a6b");
	
	
	public static final int ORDERS_TABLE_DEF=300;
	public static final int ORDERS_TABLE_SELECT_ROOM=301;
	public static final int ORDERS_TABLE_NEW_ORDER=302;
	public static final int ORDERS_VIEWS=303;
	public static final int ORDERS_MOVE=304;
	public static final int ORDERS_MOVE_NEXT=305;
	public static final int ORDERS_TABLE_SELECT_ROOM_=305;
	public static final int ORDERS_STATUS_BRON=350;
	public static final int ORDERS_STATUS_BRON_PREPAY=352;
	public static final int ORDERS_STATUS_BRON_PRE=353;
	public static final int CANCEL_ORDER_ALL=359;
}
