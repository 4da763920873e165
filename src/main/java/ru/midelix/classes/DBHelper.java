/*
 * Creates and upgrades the app's local SQLite schema through SQLiteOpenHelper. onCreate builds
 * every table and index for a new database in one pass, and onUpgrade brings an existing one
 * forward by applying numbered steps in order inside one transaction. Tables refer to each other
 * through plain integer id columns such as guestid, orderid, roomtypeid and dopid. Those columns
 * are indexed but have no foreign-key constraints, so related rows stay consistent only through
 * the code that writes them.
 */
package ru.midelix.classes;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * The name and version decide which callback runs: a missing database file triggers onCreate,
	 * and a stored version lower than the given one triggers onUpgrade.
	 */
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
        // This runs only for a new database, so it must already contain every column the upgrade
        // steps add, or new installs and upgraded ones end up with different schemas.
        db.execSQL("create table transports (id integer primary key,name text);");
        
        db.execSQL("create table cities (id integer primary key,name text);");
        
        db.execSQL("create table roomtypes (id integer primary key,isdop int,name text,notreturn int,parseplace int,returnbefor text);");
        
        db.execSQL("create table rooms (id integer primary key,roomtypeid int,color text,name text);");
        db.execSQL("CREATE INDEX rooms_roomtypeid ON rooms(roomtypeid);");
        
        db.execSQL("create table roomprices (id integer primary key,roomtypeid int,date1 date,date2 date,price int,pricemin int,pricedop int,forperson int default 0);");
        db.execSQL("CREATE INDEX roomprices_roomtypeid ON roomprices(roomtypeid);");
        
        db.execSQL("create table invoice (id integer primary key,name text,value text);");
        
        db.execSQL("create table dops (id integer primary key,price int,active int,eachday int,addtoprice int,iscount int,name text);");
        
        // main and load here, and active in notes and orders, default to 1, so rows inserted
        // without those columns count as set.
        db.execSQL("create table maintableperiod (id integer primary key autoincrement,date1 date,date2 date,main int default 1,load int default 1,name text);");
        
        db.execSQL("create table dopavail (id integer primary key autoincrement,roomtypeid int,dopid int);");
        
        db.execSQL("create table notes (id integer primary key autoincrement,name text,date datetime,token datetime,isadmin int default 0,active int default 1);");
        db.execSQL("CREATE INDEX notes_token ON notes(token);");
        
        db.execSQL("create table guests (id integer primary key autoincrement,name text,token datetime);");
        db.execSQL("create INDEX guests_token ON guests(token);");
        
        db.execSQL("create table phones (id integer primary key autoincrement,guestid int,name text,descr text);");
        db.execSQL("CREATE INDEX phone_guestid ON phones(guestid);");
       
        // The token columns here and in notes, guests and logcall are indexed, which serves
        // lookups and ordering by token.
        db.execSQL("create table orders (id integer primary key autoincrement,guestid int,together int default 0,datereg bigint,transportid int,amount int default 0,transporttime text,transportnumber text,cityid int,descr text,discount int default 0,pre int default 0,prepay int default 0,attention int default 0,fixroom int default 0,fixprice int default 0,active int default 1,token datetime);");
        db.execSQL("CREATE INDEX orders_token ON orders(token);");
        db.execSQL("CREATE INDEX orders_guestid ON orders(guestid);");
        db.execSQL("CREATE INDEX orders_transportid ON orders(transportid);");
        db.execSQL("CREATE INDEX orders_cityid ON orders(cityid);");
        
        db.execSQL("create table orderrooms (id integer primary key autoincrement,orderid int,date1 bigint,date2 bigint,roomtypeid int,roomid int,people1 int default 0,people2 int default 0,people3 int default 0);");
        db.execSQL("CREATE INDEX orderrooms_orderid ON orderrooms(orderid);");
        db.execSQL("CREATE INDEX orderrooms_roomtypeid ON orderrooms(roomtypeid);");
        db.execSQL("CREATE INDEX orderrooms_roomid ON orderrooms(roomid);");
        
        db.execSQL("create table orderroomdops (id integer primary key autoincrement,orderroomid int,count int DEFAULT 1,dopid int);");
        db.execSQL("CREATE INDEX orderroomdops_orderroomid ON orderroomdops(orderroomid);");
        db.execSQL("CREATE INDEX orderroomdops_dopid ON orderroomdops(dopid);");
        
        db.execSQL("create table log (id integer primary key autoincrement,orderid int,date bigint,t int,type text,msg text);");
        db.execSQL("CREATE INDEX log_orderid ON log(orderid);");
        
        db.execSQL("create table logcall (id integer primary key autoincrement,date bigint,t int,dest int default 0,number text,token datetime,msg text);");
        db.execSQL("CREATE INDEX logcall_token ON logcall(token);");
        
        db.execSQL("create table payments (id integer primary key autoincrement,orderid int,date bigint,count int,descr text);");
        db.execSQL("CREATE INDEX payments_orderid ON payments(orderid);");
        
        // This table holds the columns that upgrade steps 17, 18 and 24 add; step 16 instead
        // creates stp with an autodiscount column that this definition does not have.
        db.execSQL("create table stp (id integer primary key autoincrement,autodiscountday int,autodiscountvalue int,order_in int,order_out int,cellwidth int,orgname text);");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldV, int nowV) {
		// A failing statement throws before setTransactionSuccessful, and endTransaction then
		// rolls back every step run in this call, leaving the schema as it was.
		db.beginTransaction();
		try {
			// apply the schema steps one version after another
			oldV++;
			// Each step raises oldV so the next check matches, which makes the steps run one after
			// another. For example, a database at 18 enters as 19, adds rooms.color, becomes 20,
			// jumps to 23, then runs steps 23 and 24.
			if(oldV==16) {
				String sql="";
				sql="alter table roomtypes add column returnbefor text";
				db.execSQL(sql);
				sql="alter table roomtypes add column notreturn int";
				db.execSQL(sql);
				db.execSQL("create table stp (id integer primary key autoincrement,autodiscount int,orgname text);");
				oldV++;
			}
			if(oldV==17) {
				String sql="";
				sql="alter table stp add column autodiscountday int";
				db.execSQL(sql);
				sql="alter table stp add column autodiscountvalue int";
				db.execSQL(sql);
				oldV++;
			}
			if(oldV==18) {
				String sql="";
				sql="alter table stp add column order_in int";
				db.execSQL(sql);
				sql="alter table stp add column order_out int";
				db.execSQL(sql);
				oldV++;
			}
			if(oldV==19) {
				String sql="";
				sql="alter table rooms add column color text";
				db.execSQL(sql);
				oldV++;
			}
			// Versions 20 to 22 have no step of their own, so their databases go on with step 23.
			if(oldV>=20 && oldV<23) oldV=23;
			if(oldV==23) {
				db.execSQL("create table dopavail (id integer primary key autoincrement,roomtypeid int,dopid int);");
				db.execSQL("alter table roomtypes add column parseplace int");
				oldV++;
			}
			// The last step does not raise oldV, so a later step would need that increment added
			// here to be reached.
			if(oldV==24) {
				db.execSQL("alter table stp add column cellwidth int");
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

	}
}
