/*
 * Wraps one shared SQLite connection in static helpers that the rest of the app calls for reads,
 * inserts, updates and deletes. open must run first, because every other method uses the static db
 * field directly. Reads return raw Cursors, which the caller must close. Many reads take a boolean
 * f. When f is false, a filter is added: either rows whose token is null, or rows whose foreign
 * key is in a caller-built id list. Inserts return the new row id cast to int. The last group of
 * queries builds yearly statistics and price tables from millisecond timestamps and date strings.
 */
package ru.midelix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Toast;

import ru.midelix.classes.Constant;
import ru.midelix.classes.DBHelper;

public class DB {
	/**
	 * Null until open succeeds, and every query dereferences it, so calling any query before open
	 * throws NullPointerException.
	 */
	private static SQLiteDatabase db;
	/**
	 * Kept so close can release the connection through the helper that opened it.
	 */
	private static DBHelper mDbHelper;

	/**
	 * On any exception it shows a long toast and prints the stack trace without rethrowing. A
	 * failed first open is visible to callers only as getDB returning null.
	 */
	static void open(Context ctx) {
		try {
			mDbHelper = new DBHelper(ctx, Constant.DB_NAME, null, Constant.DB_VERSION);
			db = mDbHelper.getWritableDatabase();
		} catch (Exception ex) {
			Toast.makeText(ctx, "DataBase is Missing", Toast.LENGTH_LONG).show();
			ex.printStackTrace();
		}
	}

	/**
	 * Does nothing if open never created a helper, and it leaves db pointing at the closed
	 * connection.
	 */
	public static void close() {
		if (mDbHelper != null)
			mDbHelper.close();
	}
	public static SQLiteDatabase getDB() {
		return db;
	}

	/**
	 * Always yields exactly one row with a column named token. Each branch takes one table's
	 * maximum, which is null for an empty table; ifnull turns those nulls into the empty string
	 * before the outer max, so the result is the empty string when no table has a token.
	 */
	static Cursor getLastToken() {
		return db.rawQuery("select max(ifnull(t.token, '')) as token from( " +
				"select max(token) as token from guests    union all        " +
				"select max(token) as token from orders        union all        " +
				"select max(token) as token from notes        union all        " +
				"select max(token) as token from logcall " +
				") t " , null);
	}

	static Cursor getTransports() {
		return db.rawQuery("select * from transports", null);
	}
	static Cursor getDops() {
		return db.rawQuery("select * from dops", null);
	}
	/**
	 * When f is true, all rows are returned. Otherwise orderroomids is pasted into an IN list as
	 * is, so it must be comma-separated ids: "3,7" gives where orderroomid in (3,7).
	 */
	static Cursor getOrderRoomDops(boolean f, String orderroomids) {
		String group = "";
		if (!f)
			group = " where orderroomid in (" + orderroomids + ")";
		return db.rawQuery("select * from orderroomdops " + group, null);
	}
	static Cursor getCities() {
		return db.rawQuery("select * from cities order by name", null);
	}
	static Cursor getRoomTypes() {
		return db.rawQuery("select * from roomtypes", null);
	}
	public static Cursor getStp() {
		return db.rawQuery("select * from stp", null);
	}
	static Cursor getInvoice() {
		return db.rawQuery("select * from invoice", null);
	}
	public static Cursor getRooms() {
		return db.rawQuery("select * from rooms", null);
	}
	public static Cursor getDopAvail() {
		return db.rawQuery("select * from dopavail", null);
	}
	/**
	 * With f false, only notes whose token is null are returned; the same filter is used for
	 * guests, logcall and orders below.
	 */
	static Cursor getNotes(boolean f) {
		String group = "";
		if (!f)
			group = " where token is null";
		return db.rawQuery("select * from notes " + group, null);
	}
	static Cursor getRoomPrices() {
		return db.rawQuery("select * from roomprices", null);
	}
	static Cursor getGuests(boolean f) {
		String group = "";
		if (!f)
			group = " where token is null";
		return db.rawQuery("select * from guests " + group, null);
	}
	/**
	 * Same id-list filter as getOrderRoomDops, here on guestid.
	 */
	static Cursor getPhones(boolean f, String guestIds) {
		String group = "";
		if (!f)
			group = " where guestid in (" + guestIds + ")";
		return db.rawQuery("select * from phones " + group, null);
	}
	// 0: log entries of types 21-25, -1: full log joined with guests, otherwise: log of the given order
	public static Cursor getOrderLog(int orderid, boolean f, String orderids) {
		// 0 and -1 are not order ids but the two modes above. f and orderids only matter for -1.
		if(orderid == 0)
			return db.rawQuery("select * from log where t in(21, 22, 23, 24, 25)", null);
		if (orderid == -1) {
			String group = "";
			if (!f)
				group = " where orderid in (" + orderids + ")";
			// The left join keeps log rows whose order no longer exists, and ifnull reports their
			// guestid as 0.
			return db.rawQuery("select log.id, log.orderid, log.date, log.t, log.type, log.msg, ifnull(orders.guestid, 0) as guestid from log " +
					"left join orders on orders.id = log.orderid " + group, null);
		}
		return db.rawQuery("select * from log where orderid = " + orderid, null);
	}
	static Cursor getMainTablePeriod() {
		return db.rawQuery("select * from maintableperiod order by date1", null);
	}
	static Cursor getOrderLogCall(boolean f) {
		String group = "";
		if (!f)
			group = " where token is null";
		return db.rawQuery("select * from logcall " + group, null);
	}
	static Cursor getOrders(boolean f) {
		String group = "";
		if (!f)
			group = " where token is null";
		// ifnull replaces nulls with 0 or the empty string, so callers can read those columns
		// without null checks. The first six columns are passed through unchanged.
		return db.rawQuery("select id, attention, fixroom, fixprice, active, amount, " +
				"ifnull(guestid, 0) as guestid," +
				"ifnull(together, 0) as together," +
				"ifnull(datereg, '') as datereg," +
				"ifnull(transportid, 0) as transportid," +
				"ifnull(transporttime, '') as transporttime," +
				"ifnull(transportnumber, '') as transportnumber," +
				"ifnull(cityid, 0) as cityid," +
				"ifnull(descr, '') as descr," +
				"ifnull(discount, 0) as discount," +
				"ifnull(prepay, 0) as prepay," +
				"ifnull(pre, 0) as pre" +
				" from orders " + group, null);
	}
	static Cursor getOrderRooms(boolean f, String orderIds) {
		String group = "";
		if (!f)
			group = " where orderid in (" + orderIds + ")";
		// Missing dates and people counts read as 0, so a room added by addOrderRoom but never
		// filled in still returns usable numbers.
		return db.rawQuery("select id," +
				"orderid," +
				"ifnull(roomtypeid, 0) as roomtypeid," +
				"ifnull(roomid, 0) as roomid," +
				"ifnull(date1, 0) as date1," +
				"ifnull(date2, 0) as date2," +
				"ifnull(people1, 0) as people1," +
				"ifnull(people2, 0) as people2," +
				"ifnull(people3, 0) as people3 from orderrooms " + group, null);
	}
	static Cursor getPayments(boolean f, String orderIds) {
		String group = "";
		if (!f)
			group = " where orderid in (" + orderIds + ")";
		// Missing date and count read as 0 and missing descr as the empty string.
		return db.rawQuery("select id,orderid,ifnull(date, 0) as date,ifnull(count, 0) as count,ifnull(descr, '') as descr from payments " + group, null);
	}
	/**
	 * Puts an explicit null guestid so the row is not empty, because insert with no values and no
	 * null-column hack cannot create a row. insert returns -1 on failure, so this returns -1 then.
	 */
	static int createNewOrder() {
		ContentValues values = new ContentValues();
		values.putNull("guestid");
		return(int)db.insert("orders", null, values);
	}
	/**
	 * The parameter data is stored in column type and action in msg; callers must pass them in
	 * this order.
	 */
	public static void createLog(String data, String action, long l, int orderid,
			int t) {
		ContentValues values = new ContentValues();
		values.put("type", data);
		values.put("date", l);
		values.put("msg", action);
		values.put("orderid", orderid);
		values.put("t", t);
		db.insert("log", null, values);
	}
	/**
	 * Returns the new logcall row id, or -1 if the insert fails.
	 */
	static int createCallLog(String data, long l, int t) {
		ContentValues values = new ContentValues();
		values.put("number", data);
		values.put("date", l);
		values.put("t", t);
		return(int)db.insert("logcall", null, values);
	}
	static int createNewGuest(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		return(int)db.insert("guests", null, values);
	}
	/**
	 * Creates an orderrooms row holding only orderid; its other columns stay null until saved.
	 */
	public static int addOrderRoom(int orderid) {
		ContentValues values = new ContentValues();
		values.put("orderid", orderid);
		return(int)db.insert("orderrooms", null, values);
	}
	public static int addPayment(int orderid, long date, int count) {
		ContentValues values = new ContentValues();
		values.put("orderid", orderid);
		values.put("date", date);
		values.put("count", count);
		return(int)db.insert("payments", null, values);
	}
	public static void delOrderRoom(int id) {
		db.delete("orderrooms", "id = " + id, null);
	}
	public static int addPhone(int id, String name, String descr) {
		ContentValues values = new ContentValues();
		values.put("guestid", id);
		values.put("name", name);
		values.put("descr", descr);
		return(int)db.insert("phones", null, values);
	}
	/**
	 * Updates only the row with this id; the keys in values must be columns of the named table.
	 */
	public static void save(String table, int id, ContentValues values) {
		db.update(table, values, " id = " + id, null);
	}
	/**
	 * Clearing the token makes the order appear again in getOrders(false).
	 */
	public static void clearTokenOrder(int id) {
		ContentValues values = new ContentValues();
		values.putNull("token");
		db.update("orders", values, " id = " + id, null);
	}
	/**
	 * Clearing the token makes the guest appear again in getGuests(false).
	 */
	public static void clearTokenGuest(int id) {
		ContentValues values = new ContentValues();
		values.putNull("token");
		db.update("guests", values, " id = " + id, null);
	}
	/**
	 * A null where clause removes every row of the table.
	 */
	static void delete(String table) {
		db.delete(table, null, null);
	}
	static void insert(String table, ContentValues values) {
		db.insert(table, null, values);
	}
	/**
	 * where is used as given with no bound arguments, and null updates every row.
	 */
	public static void update(String table, ContentValues values, String where) {
		db.update(table, values, where, null);
	}
	public static void deleteOrder(int id) {
		db.delete("orders", "id=" + id, null);
	}
	/**
	 * Removes every extra linked to this order room, not a single one.
	 */
	public static void deleteDop(int orderroomid) {
		db.delete("orderroomdops", "orderroomid=" + orderroomid, null);
	}
	public static void create(String table, ContentValues values) {
		db.insert(table, null, values);
	}
	public static void delPhone(int guestid, String phone) {
		// Only the phone text is bound as an argument; guestid is concatenated as a number.
		db.delete("phones", "guestid="+guestid + " and name = ?", new String[]{String.valueOf(phone)});
	}
	public static void deletePayment(int id) {
		db.delete("payments", "id = " + id, null);
	}
	static Cursor getYears() {
		// datereg is in milliseconds, so it is divided by 1000 for unixepoch. Each registration
		// year gives one row, and diff is the current year minus that year: an order two years
		// back gives diff 2.
		return db.rawQuery("select strftime('%Y', datetime(datereg / 1000, 'unixepoch')) as year, " +
				"strftime('%Y', 'now') - strftime('%Y', datetime(datereg / 1000, 'unixepoch')) as diff " +
				"from orders " +
				"group by strftime('%Y', datetime(datereg / 1000, 'unixepoch')) " +
				"order by strftime('%Y', datetime(datereg / 1000, 'unixepoch'))", null);
	}
	static Cursor getStatBron(int year, int sub) {
		// Nights come from whole days since the epoch: date1 = 86,400,000 and date2 = 345,600,000
		// give 1 and 4, so 3 nights. Orders count by datereg from January 1 of year up to the same
		// calendar day sub years ago, plus 86,400 seconds so that whole day is included. Only
		// active orders with a non-zero amount count, and days1 to days3 split nights by
		// roomtypeid 1 to 3.
		return db.rawQuery("select count(id) as count, " +
				"sum(pre) as sumpre, " +
				"sum(amount) as sum, " +
				"sum(ord.count) as days, " +
				"round(sum(amount) / count(id), 0) as sum1order, " +
				"round(sum(amount) / sum(ord.count), 0) as sum1day, " +
				"sum(ord.days1) as days1, " +
				"sum(ord.days2) as days2, " +
				"sum(ord.days3) as days3 " +
				"from orders inner join( " +
				"select orderid, " +
				"sum(date2 / 1000 / 3600 / 24 - date1 / 1000 / 3600 / 24) as count, " +
				"sum(case when roomtypeid = 1 then (date2 / 1000 / 3600 / 24 - date1 / 1000 / 3600 / 24) else 0 end) as days1, " +
				"sum(case when roomtypeid = 2 then (date2 / 1000 / 3600 / 24 - date1 / 1000 / 3600 / 24) else 0 end) as days2, " +
				"sum(case when roomtypeid = 3 then (date2 / 1000 / 3600 / 24 - date1 / 1000 / 3600 / 24) else 0 end) as days3 " +
				"from orderrooms group by orderid)ord on ord.orderid = orders.id " +
				"where  (datereg/1000) between CAST(strftime('%s', '" + year + "-01-01') AS INT)  " +
				"and  CAST(strftime('%s', date('now', '-" + sub + " year')) AS INT) + 3600 * 24  " +
				"and active = 1 and amount != 0", null);
	}
	static Cursor getStatIn(int year, int sub, boolean f) {
		// Unlike getStatBron, rooms are filtered by their own date1. An order with no room in the
		// window drops out of the inner join. With f true, the window ends like getStatBron's;
		// with f false, it ends at the start of December 31 of year. sumreal adds each order's
		// payment counts, treating an order without payments as 0.
		return db.rawQuery("select count(id) as count, " +
				"sum(prepay) as sumpre, " +
				"sum(amount) as sum, " +
				"sum(ifnull(pay.sum, 0)) as sumreal, " +
				"sum(ord.count) as days, " +
				"round(sum(amount) / count(id), 0) as sum1order, " +
				"round(sum(amount) / sum(ord.count), 0) as sum1day, " +
				"sum(ifnull(ord.days1, 0)) as days1, " +
				"sum(ifnull(ord.days2, 0)) as days2, " +
				"sum(ifnull(ord.days3, 0)) as days3," +
				"sum(ord.place1_2) as place1_2, " +
				"sum(ord.place1_3) as place1_3, " +
				"sum(ord.place1_4) as place1_4, " +
				"sum(ord.place2_2) as place2_2, " +
				"sum(ord.place2_3) as place2_3, " +
				"sum(ord.place2_4) as place2_4 from orders inner join( " +
				"select orderid, " +
				"sum(date2 / 1000 / 3600 / 24 - date1 / 1000 / 3600 / 24) as count, " +
				"sum(case when roomtypeid = 1 then date2 / 1000 / 3600 / 24 - date1 / 1000 / 3600 / 24 else 0 end) as days1, " +
				"sum(case when roomtypeid = 2 then date2 / 1000 / 3600 / 24 - date1 / 1000 / 3600 / 24 else 0 end) as days2, " +
				"sum(case when roomtypeid = 3 then date2 / 1000 / 3600 / 24 - date1 / 1000 / 3600 / 24 else 0 end) as days3," +
				"sum(case when roomtypeid = 1 and ifnull(dop.count, 0) = 0 then date2 / 1000 / 3600 / 24 - date1 / 1000 / 3600 / 24 else 0 end) as place1_2," +
				"sum(case when roomtypeid = 1 and ifnull(dop.count, 0) = 1 then date2 / 1000 / 3600 / 24 - date1 / 1000 / 3600 / 24 else 0 end) as place1_3, " +
				"sum(case when roomtypeid = 1 and ifnull(dop.count, 0) = 2 then date2 / 1000 / 3600 / 24 - date1 / 1000 / 3600 / 24 else 0 end) as place1_4, " +
				"sum(case when roomtypeid = 2 and ifnull(dop.count, 0) = 0 then date2 / 1000 / 3600 / 24 - date1 / 1000 / 3600 / 24 else 0 end) as place2_2," +
				"sum(case when roomtypeid = 2 and ifnull(dop.count, 0) = 1 then date2 / 1000 / 3600 / 24 - date1 / 1000 / 3600 / 24 else 0 end) as place2_3, " +
				"sum(case when roomtypeid = 2 and ifnull(dop.count, 0) = 2 then date2 / 1000 / 3600 / 24 - date1 / 1000 / 3600 / 24 else 0 end) as place2_4 " +
				"from orderrooms left join (" +
				"	select orderroomid, count(id) as count from orderroomdops where dopid in (5, 6) group by orderroomid" +
				")dop on dop.orderroomid = orderrooms.id " +
				" where  (date1/1000) " +
				"between CAST(strftime('%s', '" + year + "-01-01') AS INT)  and  " +
				(f ? "CAST(strftime('%s', date('now', '-" + sub + " year')) AS INT) " +
						"+ 3600 * 24" : "CAST(strftime('%s', '" + year + "-12-31') AS INT)") + " " +
				"group by orderid)ord on ord.orderid = orders.id " +
				"left join ( " +
				"select orderid, " +
				"sum(count) as sum " +
				"from payments " +
				"group by orderid)pay on pay.orderid = orders.id " +
				"where active = 1 and amount != 0", null);
	}
	static Cursor getPricePeriod() {
		// date1 and date2 are date strings read by strftime. The query gives one row per distinct
		// period that starts in the current year, formatted as dd.mm-dd.mm and ordered by start.
		return db.rawQuery("select strftime('%d.%m', date1) || '-' || strftime('%d.%m', date2) as d " +
				"from roomprices " +
				"where strftime('%Y', date1) = " +
				"strftime('%Y', date('now')) " +
				"group by date1, date2 " +
				"order by date1", null);
	}
	static Cursor getPrices() {
		// Gives one row per room type and period with its price, ordered by room type and then by
		// start. A price row whose roomtypeid has no matching room type is dropped by the inner
		// join.
		return db.rawQuery("select roomtypes.name, strftime('%d.%m', date1) || '-' || strftime('%d.%m', date2) as d, price " +
				"from roomprices " +
				"inner join roomtypes on roomprices.roomtypeid = roomtypes.id " +
				"where strftime('%Y', date1) = " +
				"strftime('%Y', date('now')) " +
				"order by roomtypeid, date1", null);
	}
}
