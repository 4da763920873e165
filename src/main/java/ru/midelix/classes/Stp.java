/*
 * Holds app-wide settings in static fields, shared by every caller. load copies the server, key,
 * main flag and cell width from the default SharedPreferences, then the org name, discount and
 * order values from the first row of DB.getStp(); until it runs, the fields keep their initial
 * values. The new-data flag and text and the phone number are set separately through their
 * setters.
 */
package ru.midelix.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import ru.midelix.Cities;
import ru.midelix.DB;

public class Stp {

    private static boolean IsNewData;
    private static String newDataText="";
    private static Boolean main;
    private  static String server = "";
    private static String serverkey = "";

    private static String orgName="";
    public static String getNewData()
    {
        return newDataText;
    }
    public static void setNewDataText(String text)
    {
        newDataText = text;
    }
    public static boolean isNewData()
    {
        return IsNewData;
    }
    public static void setNewData(boolean is)
    {
        IsNewData = is;
    }
    public static String getOrgName(){
        return orgName;
    }
    private static int autoDiscountDay = 8;
    public static int getAutoDiscountDay(){return autoDiscountDay;}
    private static int autoDiscountValue = 10;
    public static int getAutoDiscountValue(){return autoDiscountValue;}
    private static int order_in = 12;
    private static int order_out = 11;
    public static int getOrder_in(){return order_in;}
    public static int getOrder_out(){return order_out;}
    private static int cellwidth = 40;
    public static int getCellWidth(){return cellwidth;}


    public static void load(Context context) {


        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(context);
        server = sharedPreferences.getString("server", "");
        serverkey = sharedPreferences.getString("serverkey", "");
        main = sharedPreferences.getBoolean("main", false);
        try{
        // A missing key yields "40", and any exception while parsing, such as a non-numeric
        // string, falls back to 40 as well.
        cellwidth = Integer.parseInt(sharedPreferences.getString("cellwidth", "40"));
        } catch (Exception ignored)
        {
            cellwidth=40;
        }
        Cursor cursor = DB.getStp();
        // Only the first row is read; with no rows the org name, discount and order values keep
        // their previous values, which are 8, 10, 12 and 11 on first load.
        if(cursor.moveToFirst()){
            orgName        = cursor.getString(cursor.getColumnIndex("orgname"));
            autoDiscountDay   = cursor.getInt(cursor.getColumnIndex("autodiscountday"));
            autoDiscountValue   = cursor.getInt(cursor.getColumnIndex("autodiscountvalue"));
            order_in   = cursor.getInt(cursor.getColumnIndex("order_in"));
            order_out  = cursor.getInt(cursor.getColumnIndex("order_out"));

        }
        cursor.close();

    }


    /**
     * main is a Boolean that stays null until load runs, so load must come first or the unboxing
     * here throws.
     */
    public static boolean isMain()
    {
        return main;
    }

    public static boolean isEmptySprv()
    {
        return Cities.getSize() == 0;
    }
    public static String getServer()
    {
        return server;
    }
    public static String getServerKey()
    {
        return serverkey;
    }



    private static String globalPhoneNumber;
    public static String getGlobalPhoneNumber()
    {
        return globalPhoneNumber;
    }

    /**
     * Clearing first means null gives an empty string rather than the old number; every plus is
     * stripped, so "+7 900" becomes "7 900".
     */
    public static void setGlobalPhoneNumber( String PhoneNumber)
    {
        globalPhoneNumber = "";
        if (PhoneNumber  == null)
            return;
        globalPhoneNumber =  PhoneNumber.replace("+", "");
    }

}
