/*
 * Builds and shows a table of orders with one row per booked room, taken from the shared
 * Orders.orders collection. Rows can be filtered by three switches and a chosen guest, and sorted
 * by ID, check-in or check-out. Every change of filter, guest or sort calls update(). That method
 * rebuilds the header row, which stores its cell views in fields, then calls getList, which
 * replaces the list field, sorts it and hands it to a new adapter. The adapter's rows copy their
 * cell widths from those header fields. The list-item click handler reads the same list field, so
 * positions on screen match the orders it opens.
 */
package ru.midelix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.midelix.classes.Order;
import ru.midelix.classes.OrderRoom;
import ru.midelix.classes.PeopleAdapter;
import ru.midelix.classes.Stp;

/**
 * Filter and sort state lives in fields that outlive one update(), so a rebuilt table keeps the
 * user's choices.
 */
public class ActivityAllOrders extends Activity {

    //--- Поля класса
    private ArrayList<Ord> list;
    /**
     * Sort column, one of the SORT_* constants; sort() has no default branch, so any other value
     * leaves rows in build order.
     */
    private int curSORT = SORT_ID;
    /**
     * True means newest or largest first; clicking the active header toggles it, and clicking
     * another sortable header resets it to true.
     */
    private boolean curSORTdesc = true;
    /**
     * Mirrors the "now" switch; when no guest is chosen it keeps only active orders and, per room,
     * drops stays that ended before today.
     */
    private boolean f_Actual = true;
    /**
     * Mirrors the pre switch; when on and no guest is chosen, only orders whose pre value is 0
     * pass.
     */
    private boolean f_Pre = false;
    /**
     * Set from the launching intent in onCreate, then pushed to its switch in onStart, so a caller
     * can open the screen already filtered.
     */
    private boolean f_PrePay = false;
    /**
     * 0 means no guest filter. Any other value makes getList keep exactly the orders with that
     * guest id and ignore the active and pre switches.
     */
    private int f_guestid = 0;
    /**
     * These values are passed as the sort argument of getOrderViewCellHader, where 0 means "not
     * sortable", so none of them may be 0.
     */
    private final static int SORT_ID = 1;
    private final static int SORT_IN = 2;
    private final static int SORT_OUT = 3;

    /**
     * Header cells created by getHeaderTable on each update(); getView reads their widths to size
     * the matching row cells.
     */
    View textViewID, textViewDate1, textViewDate2, textViewFIO, textViewRoom, textViewDest, textViewDiscount,
            textViewItogo, textViewPre, textViewPayment, textViewOplata;

    /**
     * Flat row snapshot of an order, filled once per order and then cloned per room. Strings start
     * as "???" so that missing data stays visible, and getView paints a guest containing "???"
     * red.
     */
    class Ord implements Cloneable {
        boolean active, attention, fixroom;
        int id, guestid, discount, color, payment, pre, amount, prepay;
        String guest = "???", room = "???", roomtype = "???", people = "???", descr;
        long date1, date2, datereg;
        int time1, time2;
        float dest;

        /**
         * Shallow copy through Object.clone; because Ord implements Cloneable the copy succeeds,
         * and sharing the String fields is harmless since strings are immutable.
         */
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }

    }

    //--- Основная форма
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_orders);
        if (getActionBar() != null)
            getActionBar().hide();

        // Read before onStart runs, so the switch is set from this value rather than from its
        // layout default.
        f_PrePay = getIntent().getBooleanExtra("f_PrePay", false);

        // Инициализация поля автодополнения с ФИО гостя
        PeopleAdapter adapter = new PeopleAdapter(ActivityAllOrders.this, android.R.layout.simple_list_item_1, android.R.id.text1
                , Guests.getGuestFIOandPhone("", ""));
        ((AutoCompleteTextView) findViewById(R.id.acGuestFIO)).setAdapter(adapter);
        ((AutoCompleteTextView) findViewById(R.id.acGuestFIO)).setThreshold(4);
        ((AutoCompleteTextView) findViewById(R.id.acGuestFIO)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Picking a suggestion sets the guest filter from that row's "id" entry;
            // Integer.parseInt throws if that entry is not numeric.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                PeopleAdapter adapter = (PeopleAdapter) adapterView.getAdapter();
                f_guestid = Integer.parseInt(adapter.getCurRow(i).get("id"));
                update();
            }
        });
        // Keeps the soft keyboard closed when the screen opens, even though the guest field can
        // take focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ((ListView) findViewById(R.id.lvAllOrders)).setDividerHeight(0);

        // Открыть заказ для редактирования
        ((ListView) findViewById(R.id.lvAllOrders)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // position indexes the list field, which the last update() also gave to the adapter,
            // so the row clicked is the order opened.
            public void onItemClick(AdapterView<?> parent, final android.view.View v, int position, long id) {
                Intent intent = new Intent(ActivityAllOrders.this, ActivityOrder.class);
                intent.putExtra("id", list.get(position).id);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        // Clearing resets the guest id to 0 as well as the text; without that, the old guest
        // filter would stay active with an empty field.
        findViewById(R.id.ibClearFIO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                f_guestid = 0;
                ((AutoCompleteTextView) findViewById(R.id.acGuestFIO)).setText("");
                update();
            }
        });

        // Puts the global phone number in the guest field, then looks for a suggestion row whose
        // "name" equals it. The first match sets the guest filter and ends the search. With no
        // match the previous f_guestid stays as it was. update() runs in both cases.
        findViewById(R.id.btInsertNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((AutoCompleteTextView) findViewById(R.id.acGuestFIO)).setText(Stp.getGlobalPhoneNumber());
                // Walks the rows the adapter reports at this moment; the Log.e call only writes
                // each row to the log.
                for (int i = 0; i < ((AutoCompleteTextView) findViewById(R.id.acGuestFIO)).getAdapter().getCount(); i++) {
                    Log.e("!",((AutoCompleteTextView) findViewById(R.id.acGuestFIO)).getAdapter().getItem(i).toString());
                    if (((PeopleAdapter) ((AutoCompleteTextView) findViewById(R.id.acGuestFIO)).getAdapter()).getItem(i).get("name").equals(Stp.getGlobalPhoneNumber())) {
                        f_guestid = Integer.parseInt(((PeopleAdapter) ((AutoCompleteTextView) findViewById(R.id.acGuestFIO)).getAdapter())
                                .getItem(i).get("id"));
                        break;
                    }
                }
                update();
            }
        });

    } // конец onCreate

    /**
     * Builds one header cell: a white, black-bordered horizontal layout holding the caption and,
     * for sortable columns, an arrow. sort == 0 gives a plain caption with no click handler.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private View getOrderViewCellHader(String text, boolean bold, final int sort) {

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        TextView tv = new TextView(this);
        tv.setPadding(5, 5, 5, 5);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        GradientDrawable back = new GradientDrawable();
        tv.setTextColor(Color.BLACK);

        layout.setGravity(Gravity.CENTER);
        if (bold) {
            tv.setTypeface(null, Typeface.BOLD);
        }
        back.setColor(Color.WHITE);
        back.setStroke(1, Color.BLACK);
        setBackground(layout, back);

        layout.addView(tv, params);
        // The arrow shows the current direction on every sortable cell, but only the active column
        // makes it visible. INVISIBLE still reserves its space, so column widths do not jump when
        // the sort column changes.
        if (sort != 0) {
            // Стрелка для сортировки
                ImageView iv = new ImageView(this);
                if (curSORTdesc) {
                    iv.setImageDrawable(getDraw(R.drawable.arrowhead_down));
                } else {
                    iv.setImageDrawable(getDraw(R.drawable.arrowhead_up));
                }
                if (curSORT == sort) {
                    iv.setVisibility(View.VISIBLE);
                } else {
                    iv.setVisibility(View.INVISIBLE);
                }
                layout.addView(iv, params);
            // Same column flips the direction; a new column starts descending. update() then
            // rebuilds the header so the arrows reflect the new state.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (curSORT == sort) {
                        curSORTdesc = !curSORTdesc;
                    } else {
                        curSORT = sort;
                        curSORTdesc = true;
                    }
                    update();
                }
            });
        }

        return layout;
    }


    /**
     * Exceptions from setBackground are printed and ignored, so a failure leaves the view with its
     * previous background instead of stopping the screen.
     */
    private void setBackground(View v, Drawable d) {
        try {
            v.setBackground(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the two-argument getDrawable with a null theme from Lollipop on, and the older
     * one-argument form below it.
     */
    private Drawable getDraw(int res) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return getResources().getDrawable(res);
        } else {
            return getResources().getDrawable(res, null);
        }
    }
    //--- Запуск формы
    @Override
    protected void onStart() {
        // The switches are set from the fields before the listeners are attached, so on first
        // start these setChecked calls cannot trigger update(). The update() at the end then
        // refreshes the table each time the screen becomes visible again, for example after
        // returning from an order.
        super.onStart();

        ((Switch)findViewById(R.id.swNow)).setChecked(f_Actual);
        ((Switch)findViewById(R.id.swPre)).setChecked(f_Pre);
        ((Switch)findViewById(R.id.swPrePay)).setChecked(f_PrePay);

        // Обработчики
        ((Switch)findViewById(R.id.swNow)).setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each switch stores its state in the matching flag and rebuilds the whole table.
                f_Actual=b;
                update();
            }
        });
        ((Switch)findViewById(R.id.swPre)).setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                f_Pre=b;
                update();
            }
        });
        ((Switch)findViewById(R.id.swPrePay)).setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                f_PrePay=b;
                update();
            }
        });

        // Обновление формы при открытии
        update();
    }

    /**
     * Replaces the list field with a fresh list of rows and returns it sorted. today is the
     * current time in milliseconds; thisyear is the 1 January of today's year, built from the year
     * string.
     */
    private ArrayList<Ord> getList() {
        list = new ArrayList<>();
        Ord ord;
        long today, thisyear;
        today = Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
        thisyear = Func.getLongFromStr(Func.getYear(today) + "-01-01");

        for (int i = 0; i < Orders.orders.size(); i++) {

            ord = new Ord();
            Order or = Orders.orders.valueAt(i);
            ord.id = or.getId();
            ord.datereg = or.getDatereg();
            ord.active = or.isActive();
            // Guests with id 0 get an empty name rather than "???", so getView does not paint them
            // red.
            ord.guest = (or.getGuestid() != 0) ? Guests.getShortFIO(or.getGuestid()) : "";
            ord.guestid = or.getGuestid();
            ord.discount = or.getDiscount();
            ord.amount = or.getAmount();
            ord.pre = or.getPre();
            ord.prepay = or.getPrepay();
            ord.fixroom = or.isFixroom();
            ord.attention = or.isAttention();
            ord.payment = or.getTotalPayments();
            ord.descr=or.getDescr();

            // Order-level filter. With a guest chosen, the three clauses reduce to ord.guestid ==
            // f_guestid, e.g. f_guestid 7 keeps only guest 7's orders, active or not. With no
            // guest chosen, "now" on keeps active orders only, and pre on keeps orders whose pre
            // is 0.
            if (    // Фильтр по активности
                    (f_guestid != 0 || (!f_Actual || ord.active) && (!f_Pre || ord.pre == 0)) &&
                            // Фильтр по гостю
                            (f_guestid == 0 || ord.guestid == 0 || f_guestid == ord.guestid) &&
                            // Фильтр по гостю не пустому
                            (f_guestid == 0 || ord.guestid != 0)
                    ) {
                        // An order with no rooms becomes one row with zero dates and no room-level
                        // filter, so the prepay switch does not remove it; getView shows its dates
                        // as "???".
                        if (or.getOrderrooms().size() == 0) {
                            list.add(ord);
                        } else {
                            for (int z = 0; z < or.getOrderrooms().size(); z++) {
                                // Each room gets its own copy so that dates, times, color and room
                                // fields differ per row, while order-level values are shared.
                                Ord o = (Ord) ord.clone();
                                OrderRoom or1 = or.getOrderrooms().get(z);
                                o.date1 = or1.getDate1();
                                o.date2 = or1.getDate2();
                                o.time1 = or1.getTime1();
                                o.time2 = or1.getTime2();
                                o.color = or1.getColor();
                                // Room id or room type id 0 falls back to "???", the same marker
                                // used for unknown data elsewhere.
                                o.room = (or1.getRoomid() != 0) ? Rooms.getRoomName(or1.getRoomid()) : "???";
                                o.roomtype = (or1.getRoomtypeid() != 0) ? Rooms.getRoomTypeName(or1.getRoomtypeid()) : "???";
                                o.people = or1.getPeopleStr();
                                o.dest = or1.getDest();

                                // This filter runs per room, so an order can keep some of its
                                // rooms and lose others. With the prepay switch on, a room passes
                                // only if its check-in is on or after 1 January of this year and
                                // something is still owed: amount 10000, prepay 3000, payment 5000
                                // leaves 2000, so it passes. It must also have started by now, or
                                // belong to an order with pre set and no prepay. The second
                                // clause, when no guest is selected and "actual" is on without
                                // prepay, drops rooms whose check-out is before the start of today,
                                // so today's arrivals and current stays are kept.
                                // Rooms with an unset check-in (0) are always kept by that clause.
                                if ((!f_PrePay || o.date1 >= thisyear && ord.amount > ord.prepay+ord.payment && (o.date1 <= today || ord.pre != 0 && ord.prepay == 0)) &&
                                        (f_guestid != 0 || !f_Actual || o.date1 == 0 || f_PrePay || o.date2 >= Func.getStartOfDay(today)) ) {
                                    list.add(o);
                                }
                            } // Цикл по номерам заказа
                        }
                    } // Основной фильтр

        }


        // Sorts in place, so the list field and the returned list are the same object, in display
        // order.
        return sort(list);
    } // Получить отсортированный список заказов

    /**
     * Builds a new one-row header table on each update() and stores each cell in its field. Only
     * the ID, check-in and check-out cells are sortable. Stretching all columns lets the header
     * fill the width, and rows then copy those widths.
     */
    private TableLayout getHeaderTable() {

                TableLayout tl = new TableLayout(this);
                tl.setStretchAllColumns(true);
                TableRow row = new TableRow(this);

                textViewID = getOrderViewCellHader("ID\nДата", true, SORT_ID);
                row.addView(textViewID, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                // ДатаЗаезда
                textViewDate1 = getOrderViewCellHader("Заезд", true, SORT_IN);
                row.addView(textViewDate1, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                textViewDate2 = getOrderViewCellHader("Выезд", true, SORT_OUT);
                row.addView(textViewDate2, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                textViewFIO = getOrderViewCellHader("ФИО\nКомментарий", true, 0);
                row.addView(textViewFIO, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                textViewRoom = getOrderViewCellHader("Номер", true, 0);
                row.addView(textViewRoom, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                textViewDest = getOrderViewCellHader("Дней", true, 0);
                row.addView(textViewDest, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                textViewDiscount = getOrderViewCellHader("Скидка", true, 0);
                row.addView(textViewDiscount, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                textViewItogo = getOrderViewCellHader("Итого", true, 0);
                row.addView(textViewItogo, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                textViewPre = getOrderViewCellHader("Предоплата", true, 0);
                row.addView(textViewPre, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                textViewPayment = getOrderViewCellHader("Оплата", true, 0);
                row.addView(textViewPayment, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                textViewOplata = getOrderViewCellHader("К оплате", true, 0);
                row.addView(textViewOplata, new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                tl.addView(row);

                return tl;
    }


    //--- Обновление формы ----------------------------------------------------------------------------------------------------------
    public void update() {

        ((ScrollView) findViewById(R.id.scrollView)).removeAllViews();
        // A ScrollView may hold only one direct child, so the old header is removed before the new
        // one is added.
        TableLayout tl = getHeaderTable();
        ((ScrollView) findViewById(R.id.scrollView)).addView(tl);

        // SimpleAdapter gets null data and mappings because mySimpleAdapter overrides getCount and
        // getView. Row count and content come from the Ord list built by getList.
        mySimpleAdapter adapter = new mySimpleAdapter(
                this,
                null,
                R.layout.items_all_orders,
                null,
                null,
                getList());

        ((ListView) findViewById(R.id.lvAllOrders)).setAdapter(adapter);

    } // update

    // Адаптер строк списка заказов
    private class mySimpleAdapter extends SimpleAdapter {

        /**
         * Same list object as the activity's field at the time update() created this adapter.
         */
        private ArrayList<Ord> list;
        private final Context context;
        private NumberFormat format;

        mySimpleAdapter(Context context, List<Map<String, String>> data, int resource, String[] from,
                        int[] to, ArrayList<Ord> list) {
            super(context, data, resource, from, to);
            this.context = context;
            this.list = list;
            // Currency format for the default locale with no fractional digits, so every amount is
            // shown in whole units.
            this.format = NumberFormat.getCurrencyInstance(Locale.getDefault());
            format.setMaximumFractionDigits(0);
        }

        /**
         * Uses the ViewHolder pattern: a row is inflated once and reused through convertView.
         * Because rows are recycled, each color, typeface and paint flag is set in both branches;
         * otherwise a reused row would keep the previous order's look.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View row;
            ViewHolder holder = null;
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                row = inflater.inflate(R.layout.items_all_orders, parent, false);
                holder = new ViewHolder();
                holder.tvID = (TextView) row.findViewById(R.id.tvID);
                holder.tvDate1 = (TextView) row.findViewById(R.id.tvDate1);
                holder.tvDate2 = (TextView) row.findViewById(R.id.tvDate2);
                holder.tvFIO = (TextView) row.findViewById(R.id.tvFIO);
                holder.tvRoom = (TextView) row.findViewById(R.id.tvRoom);
                holder.tvDest = (TextView) row.findViewById(R.id.tvDest);
                holder.tvDiscount = (TextView) row.findViewById(R.id.tvDiscount);
                holder.tvItogo = (TextView) row.findViewById(R.id.tvItogo);
                holder.tvPre = (TextView) row.findViewById(R.id.tvPre);
                holder.tvPayment = (TextView) row.findViewById(R.id.tvPayment);
                holder.tvOplata = (TextView) row.findViewById(R.id.tvOplata);
                row.setTag(holder);
            } else {
                row = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            // First line is the order id, second is its registration date.
            holder.tvID.setText(list.get(position).id+"\n"+Func.getStringDayMonthName(list.get(position).datereg));

            // Inactive orders are struck through in every cell; the flag is removed again for
            // active ones because the view may be recycled.
            if (list.get(position).active) {
                holder.tvID.setPaintFlags(holder.tvID.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                holder.tvID.setPaintFlags(holder.tvID.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // An unset check-in (0) shows "???"; otherwise the date and the hour, e.g. time1 9
            // gives "9:00".
            holder.tvDate1.setText((list.get(position).date1 == 0) ? "???" : (Func.getStringDayMonthName(list.get(position).date1)+"\n"+list.get(position).time1+":00"));

            if (list.get(position).date1 == 0) {
                holder.tvDate1.setTextColor(Color.RED);
            } else {
                holder.tvDate1.setTextColor(Color.BLACK);

                    // Check-in earlier than the configured standard hour is shown red and bold,
                    // e.g. time1 12 against getOrder_in() 14.
                    if (list.get(position).time1 < Stp.getOrder_in()) {
                        holder.tvDate1.setTextColor(Color.RED);
                        holder.tvDate1.setTypeface(null, Typeface.BOLD);
                    } else {
                        holder.tvDate1.setTextColor(Color.BLACK);
                        holder.tvDate1.setTypeface(null, Typeface.NORMAL);
                    }

            }

            if (list.get(position).active) {
                holder.tvDate1.setPaintFlags(holder.tvDate1.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                holder.tvDate1.setPaintFlags(holder.tvDate1.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            holder.tvDate2.setText((list.get(position).date2 == 0) ? "???" : (Func.getStringDayMonthName(list.get(position).date2)+"\n"+list.get(position).time2+":00"));

            if (list.get(position).date2 == 0) {
                holder.tvDate2.setTextColor(Color.RED);
            } else {
                holder.tvDate2.setTextColor(Color.BLACK);

                    // Mirror of the check-in rule: a check-out hour later than getOrder_out() is
                    // highlighted.
                    if (list.get(position).time2 > Stp.getOrder_out()) {
                        holder.tvDate2.setTextColor(Color.RED);
                        holder.tvDate2.setTypeface(null, Typeface.BOLD);
                    } else {
                        holder.tvDate2.setTextColor(Color.BLACK);
                        holder.tvDate2.setTypeface(null, Typeface.NORMAL);
                    }

            }

            if (list.get(position).active) {
                holder.tvDate2.setPaintFlags(holder.tvDate2.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                holder.tvDate2.setPaintFlags(holder.tvDate2.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            holder.tvFIO.setText(list.get(position).guest+"\n"+list.get(position).descr);
            // Unknown guest is red. Otherwise fixroom adds an underline, and attention turns the
            // text red over the black set just above.
            if (list.get(position).guest.contains("???")) {
                holder.tvFIO.setTextColor(Color.RED);
            } else {
                holder.tvFIO.setTextColor(Color.BLACK);
                if(list.get(position).fixroom){
                    holder.tvFIO.setPaintFlags(holder.tvFIO.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                } else{
                    holder.tvFIO.setPaintFlags(holder.tvFIO.getPaintFlags() & (~Paint.UNDERLINE_TEXT_FLAG));
                }
                if(list.get(position).attention){
                    holder.tvFIO.setTextColor(Color.RED);
                } else{
                    holder.tvFIO.setTextColor(Color.BLACK);
                }
            }

            if (list.get(position).active) {
                holder.tvFIO.setPaintFlags(holder.tvFIO.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                holder.tvFIO.setPaintFlags(holder.tvFIO.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            holder.tvRoom.setText(list.get(position).roomtype+"\n"+list.get(position).room);

            // dest is a float, so whole numbers lose their ".0" suffix: 3.0 becomes "3 сут.",
            // while 2.5 stays "2.5 сут.".
            holder.tvDest.setText((list.get(position).dest+"").replace(".0","")+" сут.");

            if (list.get(position).active) {
                holder.tvRoom.setPaintFlags(holder.tvRoom.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                holder.tvRoom.setPaintFlags(holder.tvRoom.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            if (list.get(position).active) {
                holder.tvDest.setPaintFlags(holder.tvDest.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                holder.tvDest.setPaintFlags(holder.tvDest.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // Any nonzero discount is made red and bold to stand out from the usual 0%.
            holder.tvDiscount.setText((list.get(position).discount)+"%");

            if (list.get(position).discount != 0) {
                holder.tvDiscount.setTextColor(Color.RED);
                holder.tvDiscount.setTypeface(null, Typeface.BOLD);
            } else {
                holder.tvDiscount.setTextColor(Color.BLACK);
                holder.tvDiscount.setTypeface(null, Typeface.NORMAL);
            }

            if (list.get(position).active) {
                holder.tvDiscount.setPaintFlags(holder.tvDiscount.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                holder.tvDiscount.setPaintFlags(holder.tvDiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            holder.tvItogo.setText(format.format(list.get(position).amount));

            // Two lines: prepay first, then pre.
            holder.tvPre.setText(format.format(list.get(position).prepay)+"\n"+format.format(list.get(position).pre));


            holder.tvPayment.setText(format.format(list.get(position).payment));

            // Amount still due, e.g. 10000 - 3000 - 5000 = 2000; the value is negative when prepay
            // and payments exceed the amount.
            holder.tvOplata.setText(format.format(list.get(position).amount - list.get(position).prepay - list.get(position).payment));


            if (list.get(position).active) {
                holder.tvItogo.setPaintFlags(holder.tvItogo.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                holder.tvItogo.setPaintFlags(holder.tvItogo.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            if (list.get(position).active) {
                holder.tvPre.setPaintFlags(holder.tvPre.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                holder.tvPre.setPaintFlags(holder.tvPre.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            if (list.get(position).active) {
                holder.tvOplata.setPaintFlags(holder.tvOplata.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                holder.tvOplata.setPaintFlags(holder.tvOplata.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            if (list.get(position).active) {
                holder.tvPayment.setPaintFlags(holder.tvPayment.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            } else {
                holder.tvPayment.setPaintFlags(holder.tvPayment.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            // Цвет и обрамление итемов
            GradientDrawable back = new GradientDrawable();
            // The row takes its room's color; room-less rows keep color 0, which is fully
            // transparent. One drawable is shared by all eleven cells of the row.
            back.setColor(list.get(position).color);
            back.setStroke(1, Color.BLACK);
            setBackground(holder.tvID, back);
            setBackground(holder.tvDate1, back);
            setBackground(holder.tvDate2, back);
            setBackground(holder.tvFIO, back);
            setBackground(holder.tvRoom, back);
            setBackground(holder.tvDest, back);
            setBackground(holder.tvDiscount, back);
            setBackground(holder.tvItogo, back);
            setBackground(holder.tvPre, back);
            setBackground(holder.tvOplata, back);
            setBackground(holder.tvPayment, back);

            // Ширина ячеек
            holder.tvID.setWidth(textViewID.getWidth());
            // Row cells copy the widths of the header cells built in this update(), so that the
            // header and the list keep their columns aligned.
            holder.tvDate1.setWidth(textViewDate1.getWidth());
            holder.tvDate2.setWidth(textViewDate2.getWidth());
            holder.tvFIO.setWidth(textViewFIO.getWidth());
            holder.tvRoom.setWidth(textViewRoom.getWidth());
            holder.tvDest.setWidth(textViewDest.getWidth());
            holder.tvDiscount.setWidth(textViewDiscount.getWidth());
            holder.tvItogo.setWidth(textViewItogo.getWidth());
            holder.tvPre.setWidth(textViewPre.getWidth());
            holder.tvOplata.setWidth(textViewOplata.getWidth());
            holder.tvPayment.setWidth(textViewPayment.getWidth());


            return row;
        }

        /**
         * Counts the Ord list instead of the null data given to SimpleAdapter.
         */
        @Override
        public int getCount() {
            return list.size();
        }

        /**
         * Caches the eleven cell views of a row so that getView avoids repeated findViewById calls
         * on recycled rows.
         */
        class ViewHolder {
            TextView tvID, tvDate1, tvDate2, tvFIO, tvRoom, tvDest, tvDiscount, tvItogo, tvPre, tvPayment, tvOplata;
        }
    }

    /**
     * Orders by check-out, latest first; unset dates (0) sort as the earliest.
     */
    private class out_desc implements java.util.Comparator<Ord> {
        public int compare(Ord left, Ord right) {
            return Long.compare(right.date2, left.date2);
        }
    }

    /**
     * Orders by check-out, earliest first; unset dates (0) come first.
     */
    private class out_asc implements java.util.Comparator<Ord> {
        public int compare(Ord left, Ord right) {
            return Long.compare(left.date2, right.date2);
        }
    }

    /**
     * Orders by check-in, latest first; unset dates (0) sort as the earliest.
     */
    private class in_desc implements java.util.Comparator<Ord> {
        public int compare(Ord left, Ord right) {
            return Long.compare(right.date1, left.date1);
        }
    }

    /**
     * Orders by check-in, earliest first; unset dates (0) come first.
     */
    private class in_asc implements java.util.Comparator<Ord> {
        public int compare(Ord left, Ord right) {
            return Long.compare(left.date1, right.date1);
        }
    }

    /**
     * Orders by order id, highest first, so the newest ids lead.
     */
    private class id_desc implements java.util.Comparator<Ord> {
        public int compare(Ord left, Ord right) {
            return right.id - left.id;
        }
    }

    /**
     * Orders by order id, lowest first.
     */
    private class id_asc implements java.util.Comparator<Ord> {
        public int compare(Ord left, Ord right) {
            return left.id - right.id;
        }
    }

    /**
     * Picks the comparator from curSORT and curSORTdesc. Collections.sort is stable, so rooms of
     * one order with equal keys keep their build order, and so do rows with equal dates.
     */
    private ArrayList<Ord> sort(ArrayList<Ord> list) {
        switch (curSORT) {

            case SORT_ID: {
                if (curSORTdesc) {
                    Collections.sort(list, new id_desc());
                } else {
                    Collections.sort(list, new id_asc());
                }
                break;
            }

            case SORT_IN: {
                if (curSORTdesc) {
                    Collections.sort(list, new in_desc());
                } else {
                    Collections.sort(list, new in_asc());
                }
                break;
            }
            case SORT_OUT: {
                if (curSORTdesc) {
                    Collections.sort(list, new out_desc());
                } else {
                    Collections.sort(list, new out_asc());
                }
                break;
            }
        }
        return list;
    } // Sort

} // ActivityAllOrders
