#!/usr/bin/env python3
"""Stand-in for the hotel's sync server, which can't be had here.

Answers the app's form POSTs (type, serverkey, data) on 127.0.0.1 from an SQLite file that holds
the app's tables: getsprv, upload, checknewdownload, checknewtransportnumber and download.
The reference tables and the transport numbers to deliver come from seed.json beside this file.

    python3 stubs/server.py --port 0 --key KEY [--db FILE] [--seed FILE]

Port 0 picks a free port; the first line printed is "PORT <n>".
"""
import argparse
import datetime
import json
import os
import sqlite3
import tempfile
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

# The app's schema, as its DBHelper creates it.
APP_TABLES = """
create table transports (id integer primary key,name text);
create table cities (id integer primary key,name text);
create table roomtypes (id integer primary key,isdop int,name text,notreturn int,parseplace int,returnbefor text);
create table rooms (id integer primary key,roomtypeid int,color text,name text);
create table roomprices (id integer primary key,roomtypeid int,date1 date,date2 date,price int,pricemin int,pricedop int,forperson int default 0);
create table invoice (id integer primary key,name text,value text);
create table dops (id integer primary key,price int,active int,eachday int,addtoprice int,iscount int,name text);
create table maintableperiod (id integer primary key autoincrement,date1 date,date2 date,main int default 1,load int default 1,name text);
create table dopavail (id integer primary key autoincrement,roomtypeid int,dopid int);
create table notes (id integer primary key autoincrement,name text,date datetime,token datetime,isadmin int default 0,active int default 1);
create table guests (id integer primary key autoincrement,name text,token datetime);
create table phones (id integer primary key autoincrement,guestid int,name text,descr text);
create table orders (id integer primary key autoincrement,guestid int,together int default 0,datereg bigint,transportid int,amount int default 0,transporttime text,transportnumber text,cityid int,descr text,discount int default 0,pre int default 0,prepay int default 0,attention int default 0,fixroom int default 0,fixprice int default 0,active int default 1,token datetime);
create table orderrooms (id integer primary key autoincrement,orderid int,date1 bigint,date2 bigint,roomtypeid int,roomid int,people1 int default 0,people2 int default 0,people3 int default 0);
create table orderroomdops (id integer primary key autoincrement,orderroomid int,count int DEFAULT 1,dopid int);
create table log (id integer primary key autoincrement,orderid int,date bigint,t int,type text,msg text);
create table logcall (id integer primary key autoincrement,date bigint,t int,dest int default 0,number text,token datetime,msg text);
create table payments (id integer primary key autoincrement,orderid int,date bigint,count int,descr text);
create table stp (id integer primary key autoincrement,autodiscountday int,autodiscountvalue int,order_in int,order_out int,cellwidth int,orgname text);
"""
# The server's own tables.
OWN_TABLES = """
create table uploads (token text, text text);
create table transportnumbers (orderid int, number text, delivered int default 0);
create table callstat (token text, data text);
"""
SPRV = ["transports", "cities", "roomtypes", "rooms", "roomprices", "invoice", "dops",
        "maintableperiod", "dopavail", "stp"]
# Upload columns that the app sends as "yyyy-MM-dd HH:mm:ss" and keeps as milliseconds.
MS_COLUMNS = {"orders": ["datereg"], "orderrooms": ["date1", "date2"], "payments": ["date"],
              "log": ["date"], "logcall": ["date"]}
FORMAT = "%Y-%m-%d %H:%M:%S"


def now():
    return datetime.datetime.now().strftime(FORMAT)


def to_ms(text):
    if text in (None, ""):
        return 0
    return int(datetime.datetime.strptime(text, FORMAT).timestamp() * 1000)


def seed_value(value):
    """"{year}" is this year; "{day+N}" / "{day-N}" is the date N days from today."""
    if not isinstance(value, str):
        return value
    today = datetime.date.today()
    value = value.replace("{year}", str(today.year))
    if value.startswith("{day") and value.endswith("}"):
        return (today + datetime.timedelta(days=int(value[4:-1]))).isoformat()
    return value


def insert(db, table, row):
    keys = list(row)
    db.execute("insert or replace into %s (%s) values (%s)" % (table, ",".join(keys), ",".join("?" * len(keys))),
               [row[k] for k in keys])


class Store:
    def __init__(self, path, seed):
        self.path = path
        fresh = not os.path.exists(path) or os.path.getsize(path) == 0
        self.db = sqlite3.connect(path)
        self.db.row_factory = sqlite3.Row
        if fresh:
            self.db.executescript(APP_TABLES + OWN_TABLES)
            with open(seed, encoding="utf-8") as f:
                data = json.load(f)
            for table, rows in data.items():
                for row in rows:
                    insert(self.db, table, {k: seed_value(v) for k, v in row.items()})
            self.db.commit()

    def rows(self, sql, args=()):
        return [dict(r) for r in self.db.execute(sql, args)]

    def getsprv(self, data):
        return {table: self.rows("select * from " + table) for table in SPRV}

    def upload(self, data):
        token = now()
        orders = data.get("orders", [])
        guests = data.get("guests", [])
        order_ids = [o["id"] for o in orders]
        guest_ids = [g["id"] for g in guests]
        marks = lambda ids: ",".join("?" * len(ids))
        # The children of the uploaded parents are replaced by the ones sent.
        self.db.execute("delete from phones where guestid in (%s)" % marks(guest_ids), guest_ids)
        self.db.execute("delete from orderroomdops where orderroomid in (select id from orderrooms where orderid in (%s))"
                        % marks(order_ids), order_ids)
        for table in ("orderrooms", "payments", "log"):
            self.db.execute("delete from %s where orderid in (%s)" % (table, marks(order_ids)), order_ids)
        count = {}
        for table in ("guests", "phones", "orders", "orderrooms", "orderroomdops", "payments", "log", "notes", "logcall"):
            rows = data.get(table, [])
            count[table] = len(rows)
            for row in rows:
                for column in MS_COLUMNS.get(table, []):
                    row[column] = to_ms(row.get(column))
                if table in ("guests", "orders", "notes", "logcall"):
                    row["token"] = token
                insert(self.db, table, row)
        self.db.execute("insert into callstat values (?, ?)", (token, json.dumps(data.get("callstat", []))))
        text = "%s: заказов %d, гостей %d, заметок %d, звонков %d" % (
            token, count["orders"], count["guests"], count["notes"], count["logcall"])
        self.db.execute("insert into uploads values (?, ?)", (token, text))
        self.db.commit()
        return {"token": token}

    def checknewdownload(self, data):
        newer = self.rows("select text from uploads where token > ? order by token", (data.get("token") or "",))
        return {"count": len(newer), "text": "Новые данные\n" + "\n".join(r["text"] for r in newer)}

    def checknewtransportnumber(self, data):
        numbers = {str(r["orderid"]): r["number"] for r in self.rows("select * from transportnumbers where delivered = 0")}
        self.db.execute("update transportnumbers set delivered = 1")
        self.db.commit()
        return numbers

    def download(self, data):
        """The app's tables as stored, in a database file of their own."""
        fd, path = tempfile.mkstemp(suffix=".db")
        os.close(fd)
        copy = sqlite3.connect(path)
        self.db.backup(copy)
        for table in ("uploads", "transportnumbers", "callstat"):
            copy.execute("drop table " + table)
        copy.commit()
        copy.close()
        with open(path, "rb") as f:
            body = f.read()
        os.remove(path)
        return body


def handler(store, key):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            length = int(self.headers.get("Content-Length", 0))
            form = {k: v[0] for k, v in parse_qs(self.rfile.read(length).decode("utf-8")).items()}
            kind = form.get("type", "")
            data = json.loads(form.get("data", "{}"))
            if form.get("serverkey") != key:
                return self.reply({"status": "error", "text": "Неверный ключ"})
            if kind not in ("getsprv", "upload", "checknewdownload", "checknewtransportnumber", "download"):
                return self.reply({"status": "error", "text": "Неизвестный запрос " + kind})
            result = getattr(store, kind)(data)
            if isinstance(result, bytes):
                return self.send(result, "application/octet-stream")
            self.reply({"status": "ok", "data": result})

        def reply(self, obj):
            self.send(json.dumps(obj, ensure_ascii=False).encode("utf-8"), "application/json; charset=utf-8")

        def send(self, body, kind):
            self.send_response(200)
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def log_message(self, fmt, *args):
            pass

    return Handler


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    parser = argparse.ArgumentParser()
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--key", required=True)
    parser.add_argument("--db", default=None)
    parser.add_argument("--seed", default=os.path.join(here, "seed.json"))
    args = parser.parse_args()
    path = args.db or tempfile.mkstemp(suffix=".db")[1]
    server = HTTPServer(("127.0.0.1", args.port), handler(Store(path, args.seed), args.key))
    print("PORT %d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
