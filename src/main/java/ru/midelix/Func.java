/*
 * Static helpers for the rest of the app: collecting recent device call-log entries as JSON,
 * opening SMS and WhatsApp send screens, converting and formatting dates in the default time zone
 * and locale, writing a version number into a database file, and building bordered text cells for
 * table layouts. The only shared state is the call-stat cutoff timestamp. getCallStatJSON sets it
 * to one day before now when it is still zero, and callers move it forward through
 * setCallStatLastDate. The date helpers build on each other: getCountDayInMonth parses through
 * getLongFromStr, steps with addDay and compares with getMonth.
 */
package ru.midelix;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import me.everything.providers.android.calllog.Call;
import me.everything.providers.android.calllog.CallsProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.midelix.classes.Constant;

public class Func {

	private static long getCallStatLastDate() {
		return callStatLastDate;
	}

	static void setCallStatLastDate(long callStatLastDate) {
		Func.callStatLastDate = callStatLastDate;
	}

	/**
	 * Cutoff in epoch milliseconds for getCallStatJSON; zero means unset.
	 */
	private static long callStatLastDate;

	/**
	 * Reads the full call list through CallsProvider and keeps only calls newer than the cutoff.
	 * It never moves the cutoff forward once it is set, so the same calls keep coming back until a
	 * caller advances it. If the provider throws, an empty array is returned.
	 */
	static JSONArray getCallStatJSON(Context context)
	{
		JSONArray ret = new JSONArray();
		CallsProvider callsProvider = new CallsProvider(context);
		List<Call> calls = null;
		try {
			calls = callsProvider.getCalls().getList();
		}catch (Exception e)
		{
			e.printStackTrace();
			return ret;
		}

		for(int i=0;i<calls.size();i++)
		{

			Calendar c = Calendar.getInstance();
			// Sits inside the loop but fires at most once, because the field is non-zero
			// afterwards; with an empty call log the cutoff stays zero.
			if(getCallStatLastDate()==0) {
				c.add(Calendar.DAY_OF_MONTH, -1);
				setCallStatLastDate(c.getTimeInMillis());
			}

			// Both sides are truncated to whole seconds, so a call in the same second as the
			// cutoff is skipped: a cutoff of 5000 ms and a call at 5999 ms both give 5, and 5 > 5
			// is false.
			if(calls.get(i).callDate/1000>getCallStatLastDate()/1000) {
				JSONObject call = new JSONObject();
				// If a put fails, the partly filled object is still appended below.
				try {
					call.put("date", calls.get(i).callDate);
					call.put("type", calls.get(i).type);
					call.put("duration", calls.get(i).duration);
					call.put("name",calls.get(i).name);
					call.put("number",calls.get(i).number);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ret.put(call);
			}
		}
		return ret;

	}

	/**
	 * Returns false straight away when READ_CONTACTS is missing, after asking for it with request
	 * code 100. The grant arrives later through the activity's permission callback, so the caller
	 * has to ask again. With the permission it counts contact data rows whose phone number equals
	 * the normalised string exactly and whose raw-contact account type is com.whatsapp.
	 */
	static boolean isWhatsAppAvailable(Context ctx,String t, Activity activity){

		String number = t;
		Log.e("!!",number);
		// The test is contains, not startsWith, so a "+" anywhere stops the prefix; "79001234567"
		// becomes "+79001234567".
		if(!number.contains("+"))
			number = "+"+number;

		//check permit
		int permissionCheck = ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CONTACTS);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

			//permit denied
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_CONTACTS},100);
			return false;
		} else {
			//permit granted

			Cursor cursor = ctx.getContentResolver()
					.query(ContactsContract.Data.CONTENT_URI,
							new String[]{ContactsContract.Data._ID},
							ContactsContract.CommonDataKinds.Phone.NUMBER + "=? and " + ContactsContract.RawContacts.ACCOUNT_TYPE + "= ?",
							new String[]{number, "com.whatsapp"
							}, null);

			// A null cursor from the resolver counts as not available.
			boolean whatsappInstalled;
			if (cursor != null) {
				whatsappInstalled = cursor.getCount() > 0;
				cursor.close();

			} else {
				whatsappInstalled = false;
			}
			return whatsappInstalled;
		}
	}

	/**
	 * Chooses the business package when it is installed, otherwise the regular one, and then opens
	 * a send URL with the phone and the UTF-8 URL-encoded message. When no activity resolves the
	 * intent, nothing happens and nothing is reported.
	 */
	static void openWhatsApp(Context ctx,String phone, String msg)
	{
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);

		boolean installed=false;
		PackageManager pm=ctx.getPackageManager();
		List<PackageInfo> packs = pm.getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			if(packs.get(i).packageName.equals("com.whatsapp.w4b"))
			{
				installed=true;
				break;
			}
		}

		if(installed)
		sendIntent.setPackage("com.whatsapp.w4b");
		else
			sendIntent.setPackage("com.whatsapp");
		try {
			String url = "https://api.whatsapp.com/send?phone="+phone+"&text="+ URLEncoder.encode(msg, "UTF-8");
			// NEW_TASK is needed because ctx may be an application context, which cannot start an
			// activity without it.
			sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			sendIntent.setData(Uri.parse(url));
			if (sendIntent.resolveActivity(ctx.getPackageManager()) != null) {
				ctx.startActivity(sendIntent);
			}
		}catch (Exception e)
		{
		e.printStackTrace();
		}

	}

	/**
	 * Uses the legacy mms-sms MIME type with "address" and "sms_body" extras. If no app handles
	 * it, startActivity throws, and the exception is caught and logged.
	 */
	static void openSMSApp(Context ctx,String phone, String msg)
	{
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setType("vnd.android-dir/mms-sms");
		sendIntent.putExtra("address", phone);
		sendIntent.putExtra("sms_body",msg);
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try
		{
			ctx.startActivity(sendIntent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Chooses the pattern by length: anything longer than ten characters is parsed as date plus
	 * time, and a ten-character yyyy-MM-dd value as date only. It returns 0 when parsing fails and
	 * throws on null input.
	 */
	static long getLongFromStr(String date) {

		SimpleDateFormat format;
		if(date.length()>10)
			format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		else
			format =  new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());


		long rett = 0;
		try {
			rett = format.parse(date).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return rett;
	}

	/**
	 * Counts 24-hour steps from noon of the 1st until the month changes, so a daylight-saving
	 * shift never moves a step into another day. For month 2 in a non-leap year, the 28th step
	 * reaches month 3 and 28 is returned.
	 */
	static int getCountDayInMonth(int year, int month)
	{
		int out = 0;
		// The month is appended without zero padding, so month 3 gives "-3-01"; SimpleDateFormat's
		// numeric MM field still parses it.
		long rVal = getLongFromStr(""+year+"-"+month+"-01 12:00:00");
		long t = rVal;
		while (true)
		{
			out++;
			t += addDay(1);
			// Both values are read through getMonth in the default time zone, the same zone the
			// parse used.
			if(getMonth(rVal)!=getMonth(t))
				return out;
		}
	}

	/**
	 * Works in the default time zone, so the result is local midnight of the day containing time.
	 */
	static long getStartOfDay(long time) {
		Calendar calendarLeft = Calendar.getInstance();
		calendarLeft.setTimeInMillis(time);
		calendarLeft.set(Calendar.HOUR_OF_DAY, 0);
		calendarLeft.set(Calendar.MINUTE, 0);
		calendarLeft.set(Calendar.SECOND, 0);
		calendarLeft.set(Calendar.MILLISECOND, 0);
		return calendarLeft.getTimeInMillis();
	}

	static int getHour(long l) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(l);
		return c.get(Calendar.HOUR_OF_DAY);
	}



	static int getYear(long rVal) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(rVal);
		return c.get(Calendar.YEAR);
	}

	public static long getNow() {
		Calendar c = Calendar.getInstance(Locale.getDefault());
		return c.getTimeInMillis();
	}

	/**
	 * Compares the year, month and day fields, so any instant on today's local date returns true,
	 * whatever its hour.
	 */
	static boolean isNowDay(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		Calendar now = Calendar.getInstance(Locale.getDefault());

		return (now.get(Calendar.YEAR) == c.get(Calendar.YEAR) && now.get(Calendar.MONTH) == c.get(Calendar.MONTH) && now.get(Calendar.DAY_OF_MONTH) == c.get(Calendar.DAY_OF_MONTH));

	}

	/**
	 * Only checks for Saturday or Sunday; there is no table of public holidays.
	 */
	static boolean isHollyDay(long time)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		return (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);
	}

	public static String getStringDate(long d) {
		// A new formatter is built on every call, so no SimpleDateFormat instance, which is not
		// thread-safe, is shared between threads.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
		return dateFormat.format(d);
	}

	public static String getStringDateTime(long d) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		return dateFormat.format(d);
	}

	static String getStringDayMonth(long time)
	{
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM", Locale.getDefault());
		return dateFormat.format(time);
	}

	static String getStringDayName(long time)
	{
		// "EE" gives the short weekday name in the default locale, so the text depends on device
		// language.
		SimpleDateFormat dateFormat = new SimpleDateFormat("EE",Locale.getDefault());
		return dateFormat.format(time);
	}

	public static String getStringDayMonthName(long l) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM", Locale.getDefault());
		return dateFormat.format(l);
	}

	static String getStringDayMonthNameYear(long l) {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yy", Locale.getDefault());
		return dateFormat.format(l);
	}

	/**
	 * Opens the file in "rw" mode, which creates it if it is absent. It writes Constant.DB_VERSION
	 * as four big-endian bytes, the ByteBuffer default order. Any IOException is only logged.
	 */
	static void setDbVersionFromFile(File dbfile) {

		try {
			RandomAccessFile in = new RandomAccessFile(dbfile, "rw");
			// 0x3c is byte offset 60. Four bytes there are overwritten with Constant.DB_VERSION.
			in.seek(0x3c);
			in.write(ByteBuffer.allocate(Integer.SIZE / Byte.SIZE).putInt(Constant.DB_VERSION).array(), 0, Integer.SIZE / Byte.SIZE);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	static int getMonth(long rVal) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(rVal);
		// Calendar.MONTH is zero-based, so one is added to get 1 to 12, the range
		// getStringMonthName and getCountDayInMonth use.
		return c.get(Calendar.MONTH) + 1;
	}

	static int getDay(long rVal) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(rVal);
		return c.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Padding and stroke width are raw pixels, not dp. A null family passed to setTypeface keeps
	 * the default font and only adds bold.
	 */
	static View getNewTextView(Context context, String s, boolean bold, int grav) {
		TextView res = new TextView(context);
		res.setText(s);
		res.setPadding(20, 5, 20, 5);
		TextViewCompat.setTextAppearance(res, android.R.style.TextAppearance_Medium);
		res.setGravity(grav);
		GradientDrawable gd = new GradientDrawable();
		if (bold)
			res.setTypeface(null, Typeface.BOLD);
		gd.setColor(Color.WHITE);
		gd.setStroke(1, Color.BLACK);
		res.setBackground(gd);
		return res;
	}

	public static long addDay(int day) {
		// Uses a fixed 86,400,000 ms per day with no daylight-saving adjustment. The cast to long
		// comes before the multiply, so 25 days (2,160,000,000 ms) does not overflow int.
		return (long) day * 1000 * 60 * 60 * 24;
	}

	/**
	 * Maps 1 to 12 to Russian month names in the nominative case. Any other value returns an empty
	 * string.
	 */
	static String getStringMonthName(int month) {
		String ret = "";
		switch (month) {
			case 1:
				ret = "Январь";
				break;
			case 2:
				ret = "Февраль";
				break;
			case 3:
				ret = "Март";
				break;
			case 4:
				ret = "Апрель";
				break;
			case 5:
				ret = "Май";
				break;
			case 6:
				ret = "Июнь";
				break;
			case 7:
				ret = "Июль";
				break;
			case 8:
				ret = "Август";
				break;
			case 9:
				ret = "Сентябрь";
				break;
			case 10:
				ret = "Октябрь";
				break;
			case 11:
				ret = "Ноябрь";
				break;
			case 12:
				ret = "Декабрь";
				break;
		}
		return ret;
	}
}
