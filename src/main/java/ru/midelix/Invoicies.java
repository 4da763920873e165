/*
 * Loads invoice rows from DB into a static list and exposes them by position. load replaces the
 * whole list. getList, getName and getValue all use the same positions, so an index chosen from
 * getList's names gives that same entry's name and value.
 */
package ru.midelix;

import android.database.Cursor;

import java.util.ArrayList;

import ru.midelix.classes.Invoice;

public class Invoicies {

	static private ArrayList<Invoice> invoicies = new ArrayList<>();

	public static void load()
	{
		Cursor vRes = DB.getInvoice();
		invoicies.clear();
		while (vRes.moveToNext()) {
			Invoice elem = new Invoice();
			elem.setId(vRes.getInt(vRes.getColumnIndex("id")));
			elem.setName(vRes.getString(vRes.getColumnIndex("name")));
			elem.setValue(vRes.getString(vRes.getColumnIndex("value")));
			invoicies.add(elem);
		}
		vRes.close();
	}

	public static ArrayList<String> getList()
	{
		ArrayList<String> ll = new ArrayList<>();
		for(int i = 0; i< invoicies.size(); i++)
		{
			ll.add(invoicies.get(i).getName());
		}
		return ll;
	}

	public static String getName(int index)
	{
		return invoicies.get(index).getName();
	}

	public static String getValue(int index) {
		return invoicies.get(index).getValue();
	}
}
