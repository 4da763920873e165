/*
 * Implements the screen for editing one booking order: the guest's name, transport, city, comment,
 * each room booking's dates, times, room, extras and people, the price, discount and payment
 * totals, the guest's phones, the guest's other orders, and a merged history log. The order being
 * edited is held in the `order` field, looked up in `Orders.orders` by id, and every section is
 * rebuilt from it by update(). Nearly every cell opens an FrgDialog tagged with an event constant
 * and, where needed, a booking or order id. Results for those constants are handled in someEvent,
 * which changes the order, saves, recalculates price and status, writes a log line and then calls
 * update(). Picking a room and dates goes through ActivityOrders and comes back in
 * onActivityResult, which hands the data to someEvent. Each change to a room's occupancy sends a
 * broadcast through makeTableMain, naming the room to rebuild.
 */
package ru.midelix;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.midelix.classes.Constant;
import ru.midelix.classes.LogM;
import ru.midelix.classes.Order;
import ru.midelix.classes.OrderRoom;
import ru.midelix.classes.Stp;

/**
 * Страница заказа
 */

public class ActivityOrder extends Activity implements onSomeEventListener {
/**
 * The one order shown and edited. Every update method reads it, and it is reassigned on restore,
 * when a chip from the guest's order list is tapped, and when a new order is copied from this one.
 * When it is null, update() closes the screen.
 */
private Order order;
/**
 * An intent built in one step and started in a later one. The room cell click and context item 10
 * store it here, and someEvent cases ORDERS_TABLE_SELECT_ROOM and IS_DIAL_NUMBER start whatever it
 * holds at that moment. The local `intent` in onCreate shadows this field and leaves it untouched.
 */
private Intent intent;

    /**
     * Only the order id is kept in the bundle. The order itself stays in Orders.orders, so
     * onCreate and onRestoreInstanceState find it again by this id after recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("orderid", order.getId());
        Log.e("LOG_TAG", "onSaveInstanceState");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onStart, so the update() there drew the order chosen in onCreate. The
        // order set here is drawn at once.
        order = Orders.orders.get(savedInstanceState.getInt("orderid"));
        update();
        Log.e("LOG_TAG", "onRestoreInstanceState");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        Log.e("LOG_TAG", "onCreate");
        
        if (getActionBar()!=null) getActionBar().hide();
        
        // Passes the guest's current full name as the dialog's value, or an empty string when no
        // guest is linked (guestid 0). The typed name comes back as SELECT_FIO.
        findViewById(R.id.tvFIO).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrgDialog.newInstance(Constant.SELECT_FIO,
                        "",
                        "ФИО гостя",
                        2,
                        order.getGuestid() == 0 ? "" : Guests.getFIO(order.getGuestid()),
                        0).show(getFragmentManager(), "");
            }
        });

        // The current transport id goes in as text, so an order without transport passes "0".
        findViewById(R.id.tvTransport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrgDialog.newInstance(Constant.SELECT_TRANSPORT,
                        "",
                        "Транспорт",
                        5,
                        order.getTransportid()+"",
                        0).show(getFragmentManager(), "");
            }
        });

        // The result comes back as SELECT_TRANSPORT_NUMBER and is stored as text without any
        // check.
        findViewById(R.id.tvTransportNumber).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrgDialog.newInstance(Constant.SELECT_TRANSPORT_NUMBER,
                        "",
                        "Номер нранспорта",
                        2,
                        order.getTransportNumber()+"",
                        0).show(getFragmentManager(), "");
            }
        });

        // As with transport, the city id is passed as text, with "0" when no city is set.
        findViewById(R.id.tvCity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrgDialog.newInstance(Constant.SELECT_CITY,
                        "",
                        "Города",
                        5,
                        order.getCityid()+"",
                        0).show(getFragmentManager(), "");
            }
        });

        // The arrival time is stored and passed as free text, not as a number.
        findViewById(R.id.tvTransportTime).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrgDialog.newInstance(Constant.SELECT_TRANSPORT_TIME,
                        "",
                        "Время прибытия",
                        2,
                        order.getTransporttime(),
                        0).show(getFragmentManager(), "");
            }
        });

        findViewById(R.id.tvDescr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrgDialog.newInstance(Constant.SELECT_DESCR,
                        "",
                        "Комментарий",
                        2,
                        order.getDescr(),
                        0).show(getFragmentManager(), "");
            }
        });

        // Opens the chart in room-selection mode with this order's id and no "orderroomid" extra.
        // If the returned data also has none, onActivityResult reads 0 and adds a new booking
        // before the chosen room and dates are applied.
        findViewById(R.id.btAddOrderRoom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                intent = new Intent(ActivityOrder.this, ActivityOrders.class);
                intent.putExtra("mode", Constant.ORDERS_TABLE_SELECT_ROOM);
                intent.putExtra("orderid", order.getId());
                startActivityForResult(intent, 0);
            }
        });


        findViewById(R.id.btOrderAddPhone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrgDialog.newInstance(Constant.SELECT_ADDPHONE,
                        "", "Новый телефон", 2, "",0).show(getFragmentManager(), "");
            }
        });

        // An order without a guest object is removed at once through CANCEL_ORDER_ALL, which
        // deletes it and closes the screen. With a guest, a confirmation dialog carrying the order
        // id is shown, and its CANCEL_ORDER result only marks the order inactive.
        findViewById(R.id.ivCancelOrder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (order.getGuest()==null)
                someEvent(Constant.CANCEL_ORDER_ALL, 0);
                else
                    FrgDialog.newInstance(Constant.CANCEL_ORDER,
                        "", "Отменить бронь?", 6, "",order.getId()).show(getFragmentManager(), "");
            }
        });

        findViewById(R.id.ivOrderLog).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrgDialog.newInstance(Constant.ORDER_LOG,
                        "", "Лог", 1, "", order.getId()).show(getFragmentManager(), "");
            }
        });

        // Opens the chart for this order without waiting for a result. Changes made there show up
        // through onStart, which calls update() when this screen returns.
        findViewById(R.id.ivToOrdersTable).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ActivityOrder.this, ActivityOrders.class).putExtra("orderid", order.getId()));
            }
        });

        // Both getIntent() calls return the same launch intent. The extras read here are "id",
        // "mode", "date1", "date2" and "roomid".
        Intent intent = getIntent();
        int mode = getIntent().getIntExtra("mode", Constant.ORDERS_VIEWS);

        // An "id" extra always wins over saved state. Without it, a fresh start or a saved id of 0
        // creates a new order and saves it right away, so it already has a real id for
        // onSaveInstanceState to store. Any other saved id is reused.
        if (intent.hasExtra("id"))  //Редактирование существующего
            order = Orders.orders.get(intent.getIntExtra("id", 0));
        else {                      //Чтобы сохранялось заполнение заказа при смене ориентации, если не открывался существующий заказ
            if (savedInstanceState == null || savedInstanceState.getInt("orderid", 0) == 0) {
                order = Orders.orders.get(Orders.createNewOrder());
                order.save();
            } else
                order = Orders.orders.get(savedInstanceState.getInt("orderid"));
        }

        // Opened from the main chart with dates and a room, so a booking is filled in at once,
        // but not again when the screen is recreated.
        if (mode == Constant.ORDERS_TABLE_NEW_ORDER && savedInstanceState == null)
        someEvent(Constant.ORDERS_TABLE_NEW_ORDER, 0,
                String.valueOf(intent.getLongExtra("date1", 0)),
                String.valueOf(intent.getLongExtra("date2", 0)),
                String.valueOf(intent.getIntExtra("roomid", 0)));
        // Only the background colour of the add-booking button is set here. All data-bound views
        // are filled later by update() from onStart.
        findViewById(R.id.btAddOrderRoom).setBackgroundColor(Color.parseColor(Constant.colorSelectableField));
    }

    /**
     * Builds a new drawable on each call, so no two views share one instance. The fill is the
     * "selectable" colour and the border is a 1-pixel black stroke.
     */
    private GradientDrawable gd_selectable(){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.parseColor(Constant.colorSelectableField));
        gradientDrawable.setStroke(1, Color.BLACK);
        return gradientDrawable;
    }

    /**
     * Same as gd_selectable, but filled with the "required" colour, which marks an empty mandatory
     * field.
     */
    private GradientDrawable gd_required(){
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.parseColor(Constant.colorRequiredField));
        gradientDrawable.setStroke(1, Color.BLACK);
        return gradientDrawable;
    }

    /**
     * Rebuilds the bookings table from scratch. Each OrderRoom becomes one outer row, holding a
     * nested 2x2 table (check-in and check-out dates over check-in and check-out times) followed
     * by room, extras and people cells, with a 5-pixel spacer row after it. Each cell's tag is its
     * OrderRoom, so the click listeners read the booking at click time instead of capturing the
     * loop index. With no bookings the table is hidden.
     */
    private void updateRooms(){
        ((TableLayout) findViewById(R.id.tlOrderRooms)).removeAllViews();

        if (order.getOrderrooms().size() == 0)
            findViewById(R.id.tlOrderRooms).setVisibility(View.GONE);
        else findViewById(R.id.tlOrderRooms).setVisibility(View.VISIBLE);

        for (int j = 0; j < order.getOrderrooms().size(); j++) {
            TableRow tableRow = new TableRow(this);
            TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);

            TableLayout tableLayout = new TableLayout(this);
            TableRow tableRowDates = new TableRow(this);
            String str = Func.getStringDayMonthName(order.getOrderrooms().get(j).getDate1());
            // A date of 0 means "not chosen", so the cell gets the required colour, and
            // getOrderViewCell then draws its hint in white.
            int backColor = (order.getOrderrooms().get(j).getDate1() == 0) ? Color.parseColor(Constant.colorRequiredField) : Color.parseColor(Constant.colorSelectableField);
            TextView tvDate1 = getOrderViewCell(str, false, backColor);
            tvDate1.setTag(order.getOrderrooms().get(j));
            tvDate1.setHint("Дата заезда");
            tvDate1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the formatted date and the booking's id. someEvent's SELECT_DATE1
                    // uses that id to find the same OrderRoom in the order.
                    FrgDialog.newInstance(Constant.SELECT_DATE1,
                            "",
                            "Дата заезда",
                            2,
                            Func.getStringDate(((OrderRoom) v.getTag()).getDate1()),
                            ((OrderRoom) v.getTag()).getId()).show(getFragmentManager(), "");
                }
            });
            tableRowDates.addView(tvDate1);

            str = Func.getStringDayMonthName(order.getOrderrooms().get(j).getDate2());
            backColor = (order.getOrderrooms().get(j).getDate2() == 0) ? Color.parseColor(Constant.colorRequiredField) : Color.parseColor(Constant.colorSelectableField);
            TextView tvDate2 = getOrderViewCell(str, false, backColor);
            tvDate2.setTag(order.getOrderrooms().get(j));
            tvDate2.setHint("Дата выезда");
            tvDate2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrgDialog.newInstance(Constant.SELECT_DATE2,
                            "",
                            "Дата выезда",
                            2,
                            Func.getStringDate(((OrderRoom) v.getTag()).getDate2()),
                            ((OrderRoom) v.getTag()).getId()).show(getFragmentManager(), "");
                }
            });
            tableRowDates.addView(tvDate2);
            tableLayout.addView(tableRowDates);

            TableRow tableRowTimes = new TableRow(this);

            // Times are whole hours shown with ":00" appended, so 14 is shown as "14:00". A time
            // of 0 counts as unset and gets the required colour.
            backColor = (order.getOrderrooms().get(j).getTime1() == 0) ? Color.parseColor(Constant.colorRequiredField): Color.parseColor(Constant.colorSelectableField);
            TextView tvTime1 = getOrderViewCell(order.getOrderrooms().get(j).getTime1() +":00", false, backColor);
            tvTime1.setTag(order.getOrderrooms().get(j));
            tvTime1.setHint("Время заезда");
            // A check-in hour earlier than the configured default check-in (Stp.getOrder_in) is
            // shown in bold red. For example, with a default of 14, a time of 12 is flagged and 15
            // is grey.
            if (order.getOrderrooms().get(j).getTime1() < Stp.getOrder_in()) {
                tvTime1.setTextColor(Color.RED);
                tvTime1.setTypeface(null, Typeface.BOLD);
            } else tvTime1.setTextColor(Color.GRAY);
            tvTime1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrgDialog.newInstance(Constant.SELECT_TIME1,
                            "", "Время заезда", 2, ((OrderRoom) v.getTag()).getTime1() +"",
                            ((OrderRoom) v.getTag()).getId()).show(getFragmentManager(), "");
                }
            });
            tableRowTimes.addView(tvTime1);

            backColor = (order.getOrderrooms().get(j).getTime2() == 0) ? Color.parseColor(Constant.colorRequiredField) : Color.parseColor(Constant.colorSelectableField);
            TextView tvTime2 = getOrderViewCell(order.getOrderrooms().get(j).getTime2() +":00", false, backColor);
            tvTime2.setTag(order.getOrderrooms().get(j));
            tvTime2.setHint("Время выезда");
            // The mirror of the check-in rule: a check-out later than the default check-out hour
            // is bold red.
            if (order.getOrderrooms().get(j).getTime2() > Stp.getOrder_out()) {
                tvTime2.setTextColor(Color.RED);
                tvTime2.setTypeface(null, Typeface.BOLD);
            } else tvTime2.setTextColor(Color.GRAY);
            tvTime2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FrgDialog.newInstance(Constant.SELECT_TIME2,
                            "", "Время выезда", 2, ((OrderRoom) v.getTag()).getTime2() +"",
                            ((OrderRoom) v.getTag()).getId()).show(getFragmentManager(), "");
                }
            });
            tableRowTimes.addView(tvTime2);
            tableLayout.addView(tableRowTimes);

            tableLayout.setStretchAllColumns(true);

            tableRow.addView(tableLayout);

            String value = "";
            // Shows the room type name and the room name on two lines. With no room (roomid 0) the
            // text stays empty, so the two-line hint is shown instead.
            if (order.getOrderrooms().get(j).getRoomid() != 0)
                value = Rooms.getRoomTypeName(order.getOrderrooms().get(j).getRoomtypeid()) + "\n" +
                        Rooms.getRoomName(order.getOrderrooms().get(j).getRoomid());
            TextView tvRoom = getOrderViewCell(value, false, (order.getOrderrooms().get(j).getRoomid() == 0) ?
                    Color.parseColor(Constant.colorRequiredField) : Color.parseColor(Constant.colorSelectableField));
            tvRoom.setHint("Тип номера\nНомер");
            tvRoom.setTag(order.getOrderrooms().get(j));
            // The smaller text style is applied only while no room is chosen, which is when the
            // two-line hint is displayed.
            if (order.getOrderrooms().get(j).getRoomid() == 0)
            TextViewCompat.setTextAppearance(tvRoom, android.R.style.TextAppearance_Small);
            tvRoom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The booking is read from the tag, so the listener always acts on the row
                    // that was tapped.
                    final OrderRoom orderRoom = (OrderRoom) v.getTag();
                    intent = new Intent(ActivityOrder.this, ActivityOrders.class);
                    intent.putExtra("mode", Constant.ORDERS_TABLE_SELECT_ROOM);
                    intent.putExtra("orderroomid", orderRoom.getId());
                    // With no room yet, the chart opens at once. Otherwise a confirmation dialog
                    // opens, and its OK (event 301) starts the intent prepared in the field.
                    if (orderRoom.getRoomid() == 0) {
                        startActivityForResult(intent, 0);
                    }
                    else FrgDialog.newInstance(Constant.ORDERS_TABLE_SELECT_ROOM,
                            "Изменение текущего заселения?", "Подтверждение", 2, "",0).show(getFragmentManager(), "");
                }
            });
            // A long press offers deletion or the room type of this booking; its tag is the OrderRoom.
            registerForContextMenu(tvRoom);
            tableRow.addView(tvRoom, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

            // Lists each extra service on its own line and adds a "Nx" prefix only when the count
            // is not 1. For example, entries {5→1, 7→3} give "<name of 5>\n3x<name of 7>".
            StringBuilder dopstring = new StringBuilder();
            if (order.getOrderrooms().get(j).getDops().size() > 0) {
                for (int k = 0; k < order.getOrderrooms().get(j).getDops().size(); k++) {
                    if (dopstring.length() > 0) dopstring.append("\n");
                    dopstring.append((order.getOrderrooms().get(j).getDops().valueAt(k) == 1) ? "" :
                            order.getOrderrooms().get(j).getDops().valueAt(k) + "x");
                    dopstring.append(Rooms.getDopName(order.getOrderrooms().get(j).getDops().keyAt(k)));
                }
            }
            TextView tvDops = getOrderViewCell(dopstring.toString(), false, Color.parseColor(Constant.colorSelectableField));
            TextViewCompat.setTextAppearance(tvDops, android.R.style.TextAppearance_Small);
            tvDops.setHint("...");
            tvDops.setTag(order.getOrderrooms().get(j));
            tvDops.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes only the booking id. The chosen extras come back as a JSON array in
                    // SELECT_DOPS.
                    FrgDialog.newInstance(Constant.SELECT_DOPS,
                            "", "Дополнительные услуги", 7, "",
                            ((OrderRoom) v.getTag()).getId()).show(getFragmentManager(), "");
                }
            });
            tableRow.addView(tvDops, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

            // getPeopleStr is called twice, once for the text and once to choose the colour. An
            // empty string marks the guest count as required.
            TextView tvPeople = getOrderViewCell(order.getOrderrooms().get(j).getPeopleStr(), false, (order.getOrderrooms().get(j).getPeopleStr().isEmpty()) ?
                    Color.parseColor(Constant.colorRequiredField) : Color.parseColor(Constant.colorSelectableField));
            tvPeople.setTag(order.getOrderrooms().get(j));
            TextViewCompat.setTextAppearance(tvPeople, android.R.style.TextAppearance_Small);
            tvPeople.setHint("Гости");
            tvPeople.setHintTextColor(Color.WHITE);
            tvPeople.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final OrderRoom orderRoom = (OrderRoom) v.getTag();
                    // Passes the three counts as "p1-p2-p3", for example "2-1-0". The
                    // SELECT_PEOPLE result brings the booking id and the three counts back in
                    // params[1..3].
                    FrgDialog.newInstance(Constant.SELECT_PEOPLE, "",
                            "Гости", 2,
                            orderRoom.getPeople1() + "-" + orderRoom.getPeople2() + "-" + orderRoom.getPeople3() ,
                            ((OrderRoom) v.getTag()).getId()).show(getFragmentManager(), "");
                }
            });
            tableRow.addView(tvPeople, new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT));

            ((TableLayout) findViewById(R.id.tlOrderRooms)).addView(tableRow, new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));

            // An empty 5-pixel-high row that separates one booking from the next.
            TableRow tableRow1 = new TableRow(this);
            tableRow1.addView(new TextView(this), new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 5));
            ((TableLayout) findViewById(R.id.tlOrderRooms)).addView(tableRow1);

        }


        ((TableLayout) findViewById(R.id.tlOrderRooms)).setStretchAllColumns(true);
    }

   /**
    * Runs on every destruction, including recreation on rotation. After recreation, onCreate looks
    * the order up again by the saved id.
    */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      order.delEmpty();
   }

    /**
     * Rebuilds the totals table as a header row of seven labels and one row of values. Amounts use
     * the default locale's currency format with the fraction digits cut to zero.
     */
    private void updateResult(){
        NumberFormat currency = NumberFormat.getCurrencyInstance(Locale.getDefault());
        currency.setMaximumFractionDigits(0);
        ((TableLayout) findViewById(R.id.tlOrderResult)).removeAllViews();
        TableRow tableRow = new TableRow(this);
        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        tableRow.addView(getOrderViewCell("Цена", true, Color.WHITE), tableRowParams);
        tableRow.addView(getOrderViewCell("Скидка", true, Color.WHITE), tableRowParams);
        tableRow.addView(getOrderViewCell("Итого", true, Color.WHITE), tableRowParams);
        tableRow.addView(getOrderViewCell("Счёт", true, Color.WHITE), tableRowParams);
        tableRow.addView(getOrderViewCell("Предоплата", true, Color.WHITE), tableRowParams);
        tableRow.addView(getOrderViewCell("Оплачено", true, Color.WHITE), tableRowParams);
        tableRow.addView(getOrderViewCell("К оплате", true, Color.WHITE), tableRowParams);
        ((TableLayout) findViewById(R.id.tlOrderResult)).addView(tableRow);

        tableRow = new TableRow(this);
        StringBuilder stringBuilder = new StringBuilder();
        // Joins each booking's price description with newlines and adds no newline after the last
        // one. For two bookings this gives "A\nB".
        for (int i = 0; i < order.getOrderrooms().size(); i++) {
            stringBuilder.append(order.getOrderrooms().get(i).getPriceDescr());
            stringBuilder.append(i+1==order.getOrderrooms().size() ? "" : "\n");
        }
        TextView textView = getOrderViewCell(stringBuilder.toString(), false, Color.WHITE);
        // A long press copies the whole price breakdown to the clipboard as plain text and shows a
        // toast.
        textView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText("", ((TextView) v).getText()));
                Toast.makeText(getApplicationContext(), "Скопировано", Toast.LENGTH_LONG).show();
                return true;
            }
        });
        tableRow.addView(textView, tableRowParams);

        // The discount is shown as a percentage and turns bold red whenever it is not zero.
        textView = getOrderViewCell(order.getDiscount() + "%", false, Color.parseColor(
                Constant.colorSelectableField));
        if (order.getDiscount() != 0) {
            textView.setTextColor(Color.RED);
            textView.setTypeface(null, Typeface.BOLD);
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrgDialog.newInstance(Constant.SELECT_DISCOUNT,
                        "",
                        "Скидка",
                        5, "", 0).show(getFragmentManager(), "");
            }
        });
        tableRow.addView(textView, tableRowParams);

        // A fixed price is shown in parentheses in bold red, for example "(10 000 ₽)" in a Russian
        // locale. An automatic price is shown plainly.
        textView = getOrderViewCell(((order.isFixprice()) ? "(" : "") + currency.format(order.getAmount()) +
                ((order.isFixprice()) ? ")" : ""), false, Color.parseColor(
                        Constant.colorSelectableField));
        if (order.isFixprice()) {
            textView.setTextColor(Color.RED);
            textView.setTypeface(null, Typeface.BOLD);
        }
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FrgDialog.newInstance(Constant.SELECT_AMOUNT,
                        "",
                        "Итого",
                        8, "", 0).show(getFragmentManager(), "");
            }
        });
        tableRow.addView(textView, tableRowParams);

        // A prepayment request of 0 gets the required colour. A click opens the request dialog
        // only when the order has a guest with at least one phone, because the SELECT_PRE result
        // passes a phone to LogAndSMS. Otherwise it shows a "phone not set" warning with event 0.
        textView = getOrderViewCell(currency.format(order.getPre()), false, (order.getPre() == 0) ?
                Color.parseColor(Constant.colorRequiredField) : Color.parseColor(Constant.colorSelectableField));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (order.getGuestid() != 0 && Guests.getPhoneSize(order.getGuestid()) > 0)
                FrgDialog.newInstance(Constant.SELECT_PRE,
                        "",
                        "Выставить предоплату",
                        6, "", order.getId()).show(getFragmentManager(), "");
                else FrgDialog.newInstance(0,"Телефон не задан",
                   "Предупреждение", 1,"", 0).show(getFragmentManager(), "");

            }
        });
        tableRow.addView(textView, tableRowParams);


        // The same gate applies to a prepayment that was made. Its SELECT_PREPAY result also goes
        // through LogAndSMS.
        textView = getOrderViewCell(currency.format(order.getPrepay()), false, (order.getPrepay() == 0) ?
                Color.parseColor(Constant.colorRequiredField) : Color.parseColor(Constant.colorSelectableField));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (order.getGuestid() != 0 && Guests.getPhoneSize(order.getGuestid()) > 0)
                    FrgDialog.newInstance(Constant.SELECT_PREPAY,
                            "",
                            "Предоплата",
                            6, "", order.getId()).show(getFragmentManager(), "");
                else
                    FrgDialog.newInstance(0,"Телефон не задан",
                   "Предупреждение", 1,"", 0).show(getFragmentManager(), "");
            }
        });
        tableRow.addView(textView, tableRowParams);

        textView = getOrderViewCell(currency.format(order.getTotalPayments()), false,
        Color.parseColor(Constant.colorSelectableField));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    FrgDialog.newInstance(Constant.SELECT_LIST_PAYMENT,
                            "",
                            "Оплаты",
                            5, "", order.getId()).show(getFragmentManager(), "");
            }
        });
        tableRow.addView(textView, tableRowParams);


        // The amount left to pay is the total minus the prepayment minus the other payments. For
        // example, 10000 − 3000 − 2000 = 5000 gets the required colour. Only an exact 0 uses the
        // selectable colour, so an overpaid, negative balance is also marked required.
        textView = getOrderViewCell(
                        currency.format(order.getAmount() - order.getPrepay() - order.getTotalPayments()), true,
                        Color.parseColor(((order.getAmount() - order.getPrepay() - order.getTotalPayments()) !=
                                0) ? Constant.colorRequiredField : Constant.colorSelectableField));
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the remaining balance as the dialog's value. The SELECT_ADD_PAYMENT
                // result is added as a new payment, with an empty input counting as 0.
                FrgDialog.newInstance(Constant.SELECT_ADD_PAYMENT, "",
                    "Оплата", 5,
                    String.valueOf(order.getAmount() - order.getPrepay() - order.getTotalPayments()),
                    order.getId()).show(getFragmentManager(), "");
            }
        });
        tableRow.addView(textView, tableRowParams);

        ((TableLayout) findViewById(R.id.tlOrderResult)).addView(tableRow);

    }

    //Context menu
    private String phoneForDel = "";

    /**
     * Serves two kinds of views. Booking room cells carry an OrderRoom tag and are registered in
     * updateRooms. Phone views carry the number as a String tag and are registered only for the
     * moment of a tap in updatePhone. phoneForDel records the target for onContextItemSelected and
     * for the later DEL_PHONE event.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getTag() instanceof OrderRoom) {
            // Here the field holds the booking id as text, which cases 2 and 3 parse back to int.
            // For phones it holds the number.
            phoneForDel = ((OrderRoom) v.getTag()).getId()+"";
            menu.add(0, 2, 0, "Удалить");
            menu.add(0, 3, 0, "Тип номера");
        }
        else if (v.getTag() instanceof String) {
            phoneForDel = v.getTag().toString();
            // Item ids 10 to 14 belong to phone views and 2 to 3 to bookings.
            // onContextItemSelected switches on these same numbers, so the two methods must stay
            // in step.
            menu.add(0, 10, 0, "Вызов " + phoneForDel);
            menu.add(0, 11, 0, "SMS");
            menu.add(0, 12, 0, "WhatsApp");
            menu.add(0, 13, 0, "Удалить номер");
            menu.add(0, 14, 0, "Записи разговоров");
        }
    }

    /**
     * Each case only opens a dialog, an app or a permission request. Changes to the order happen
     * later, when the dialog result reaches someEvent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case 13: // удалить номер телефона
                FrgDialog.newInstance(Constant.DEL_PHONE,
                        "Удалить телефон "+ phoneForDel + "?",
                        "Подтверждение", 2, "",0).show(getFragmentManager(), "");
                break;

            // phoneForDel holds a booking id here, so parseInt succeeds. Reaching this case with a
            // phone target would make parseInt throw.
            case 2: // удалить бронь
                FrgDialog.newInstance(Constant.SELECT_ROOM_DELETE,
                        "Удалить бронь?",
                        "Подтверждение", 2, "",
                        Integer.parseInt(phoneForDel)).show(getFragmentManager(), "");
                break;

            case 3: // тип номера брони
                FrgDialog.newInstance(Constant.SELECT_ROOMTYPE, "", "Тип номера", 5, "",
                        Integer.parseInt(phoneForDel)).show(getFragmentManager(), "");
                break;

            case 10: // вызов
                // The call intent is stored in the shared field and is dialed only after the
                // IS_DIAL_NUMBER confirmation. The number is prefixed with "tel:+", so a stored
                // number such as 7123 becomes "tel:+7123".
                intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse("tel:+" + phoneForDel));
                FrgDialog.newInstance(Constant.IS_DIAL_NUMBER,
                   "Набрать номер?",
                    "Подтверждение", 2,"", 0).show(getFragmentManager(), "");
                break;
            case 11:
                Func.openSMSApp(getApplication(), phoneForDel, "");
                break;

            case 12:
                Func.openWhatsApp(getApplication(), phoneForDel, "");
                break;

            case 14: // записи разговоров
                // Without storage permission this call only requests it, with request code 100,
                // and loads nothing. The user has to choose the item again after granting it.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 100);
                } else {
                    // An empty result from Records.load opens the recordings list dialog. Any
                    // other result is shown as the text of a plain message dialog.
                    String path = Records.load(phoneForDel);
                    if (path.isEmpty())
                        FrgDialog.newInstance(Constant.SELECT_RECORDS_LIST, "", "Записи", 5,"", 0).show(getFragmentManager(), "");
                    else FrgDialog.newInstance(0, path,
                            "Записи", 1,"", 0).show(getFragmentManager(), "");
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the phone area. Without a guest it shows one required-coloured placeholder and
     * hides the add button with INVISIBLE, which keeps its space. With a guest but no phones, the
     * placeholder is clickable and opens the add-phone dialog. Each phone is then listed in blue,
     * with its description in parentheses when the description is not empty.
     */
    private void updatePhone() {
        ((LinearLayout) findViewById(R.id.llPhone)).removeAllViews();
        TextView tvPhone;

        if (order.getGuestid() != 0) {
            findViewById(R.id.btOrderAddPhone).setVisibility(View.VISIBLE);
            if (Guests.getPhoneSize(order.getGuestid()) == 0) {
                tvPhone = new TextView(this);
                tvPhone.setPadding(5, 5, 5, 5);
                TextViewCompat.setTextAppearance(tvPhone, android.R.style.TextAppearance_Large);
                tvPhone.setHint("Телефон");
                tvPhone.setHintTextColor(Color.WHITE);
                setBackground(tvPhone, gd_required());

                tvPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FrgDialog.newInstance(Constant.SELECT_ADDPHONE,
                                "", "Новый телефон", 2, "",0).show(getFragmentManager(), "");
                    }
                });
                ((LinearLayout) findViewById(R.id.llPhone)).addView(tvPhone);
            }
            for (int i = 0; i < Guests.getPhoneSize(order.getGuestid()); i++) {
                tvPhone = new TextView(this);
                tvPhone.setPadding(5, 5, 5, 5);
                TextViewCompat.setTextAppearance(tvPhone, android.R.style.TextAppearance_Medium);
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(Guests.getPhoneName(order.getGuestid(), i));
                if (!Guests.getPhoneDescr(order.getGuestid(), i).isEmpty()) {
                    stringBuilder.append(" (");
                    stringBuilder.append(Guests.getPhoneDescr(order.getGuestid(), i));
                    stringBuilder.append(")");
                }

                tvPhone.setText(stringBuilder.toString());
                // The tag holds only the number, without the description. onCreateContextMenu
                // copies it into phoneForDel.
                tvPhone.setTag(Guests.getPhoneName(order.getGuestid(), i));
                tvPhone.setTextColor(Color.BLUE);

                tvPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Registering, opening and then unregistering makes a plain tap show the
                        // phone menu. Once unregistered, a long press on the view no longer opens
                        // it.
                        registerForContextMenu(v);
                        openContextMenu(v);
                        unregisterForContextMenu(v);
                    }
                });
                ((LinearLayout) findViewById(R.id.llPhone)).addView(tvPhone);
            }
        } else {
            tvPhone = new TextView(this);
            tvPhone.setPadding(5, 5, 5, 5);
            TextViewCompat.setTextAppearance(tvPhone, android.R.style.TextAppearance_Large);
            tvPhone.setHint("Телефон");
            tvPhone.setHintTextColor(Color.WHITE);

            setBackground(tvPhone, gd_required());

            ((LinearLayout) findViewById(R.id.llPhone)).addView(tvPhone);
            findViewById(R.id.btOrderAddPhone).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * On API levels below 21 the one-argument getDrawable is used. Later levels use the
     * two-argument form with a null theme.
     */
    private Drawable getDraw(int id){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return getResources().getDrawable(id);
        else return getResources().getDrawable(id, null);
    }

    /**
     * Rebuilds the row of order chips. With a guest, each of the guest's orders gets a chip: the
     * current order is highlighted, an order registered in a year other than the current one shows
     * that year on a second line in small text, and inactive orders are struck through. Without a
     * guest, only this order's chip is shown. An add button always comes last.
     */
    private void updateOrders(){
        ((LinearLayout) findViewById(R.id.llOrdersBlock)).removeAllViews();
        TextView textView;
        if (order.getGuestid() != 0)
        for (int i = 0; i < Guests.getOrderSize(order.getGuestid()); i++) {
           textView = new TextView(this);
           if (Guests.getOrderId(order.getGuestid(), i) == order.getId())
                textView.setBackgroundColor(Color.parseColor(Constant.colorSelectableField));
           textView.setPadding(5, 5, 5, 5);
           textView.setTag(Guests.getOrderId(order.getGuestid(), i));
           String s;
           s = "Заказ №" + Guests.getOrderId(order.getGuestid(), i);
           // Compares the year of the order's registration date with the current year. The
           // same-year case uses the large style and shows the number only.
           if (Func.getYear(Orders.orders.get(Guests.getOrderId(order.getGuestid(), i)).getDatereg())
                   != (Func.getYear(Func.getNow()))) {
               TextViewCompat.setTextAppearance(textView, android.R.style.TextAppearance_Small);
               s += "\n" + Func.getYear(Orders.orders.get(Guests.getOrderId(order.getGuestid(), i)).getDatereg());
           }
           else TextViewCompat.setTextAppearance(textView, android.R.style.TextAppearance_Large);
           textView.setGravity(Gravity.CENTER_HORIZONTAL);
           textView.setText(s);
           if (!Orders.orders.get(Guests.getOrderId(order.getGuestid(), i)).isActive())
           textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
           textView.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // The tag holds the order id. Tapping replaces the edited order in place and
                   // redraws it, without starting a new activity.
                   order = Orders.orders.get(Integer.parseInt(v.getTag().toString()));
                   update();
               }
           });
           LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
           layoutParams.setMargins(10, 0, 10, 0);
           ((LinearLayout) findViewById(R.id.llOrdersBlock)).addView(textView, layoutParams);
       }
        else {
            textView = new TextView(this);
            textView.setBackgroundColor(Color.parseColor(Constant.colorSelectableField));
            textView.setPadding(5, 5, 5, 5);
            TextViewCompat.setTextAppearance(textView, android.R.style.TextAppearance_Large);
            textView.setText("Заказ №" + order.getId());
            if (!order.isActive())
                textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(10, 0, 10, 0);
            ((LinearLayout) findViewById(R.id.llOrdersBlock)).addView(textView, layoutParams);
        }
        ImageButton imageButton = new ImageButton(this);
        setBackground(imageButton, getDraw(R.drawable.add40));
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirmed SELECT_ISNEWORDER opens the chart with orderroomid −1.
                // onActivityResult then copies this order into a new one.
                FrgDialog.newInstance(Constant.SELECT_ISNEWORDER,
                        "Создать новый заказ на текущего гостя?", "Подтверждение", 2, "",0).show(getFragmentManager(), "");
            }
        });
        ((LinearLayout) findViewById(R.id.llOrdersBlock)).addView(imageButton);
    }




    /**
     * Rebuilds the history table from the order's own log plus the log of every phone the guest
     * has, sorted newest first. The event column adds a direction and duration for calls and a
     * channel tag for SMS and WhatsApp. Only call rows get a clickable, highlighted comment cell.
     */
    private void updateLog(){
        ((TableLayout) findViewById(R.id.tlOrderLog)).removeAllViews();
        TableRow tableRow = new TableRow(this);
        TableRow.LayoutParams tableRowParams = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
        tableRow.addView(getOrderViewCell("Дата", true, Color.WHITE), tableRowParams);
        tableRow.addView(getOrderViewCell("Событие", true, Color.WHITE), tableRowParams);
        tableRow.addView(getOrderViewCell("Комментарий", true, Color.WHITE), tableRowParams);
        ((TableLayout) findViewById(R.id.tlOrderLog)).addView(tableRow);

        // Copies the entries into a new list, so sorting here does not reorder the list returned
        // by order.getLog().
        List<LogM> log = new ArrayList<>();
        log.addAll(order.getLog());
        if (order.getGuestid() != 0)
        for (int i = 0; i < Guests.getPhoneSize(order.getGuestid()); i++)
            log.addAll(Guests.getPhoneLog(order.getGuestid(), i));
        Collections.sort(log, new date_desc());

        for (int i = 0; i < log.size(); i++) {
            tableRow = new TableRow(this);

            tableRow.addView(getOrderViewCell(Func.getStringDayMonthNameYear(log.get(i).getDate()), false, Color.WHITE), tableRowParams);
            String str = log.get(i).getType();
            // 21 - входящий звонок, 22 - исходящий, 23 - SMS, 24 - WhatsApp, 25 - без отправки
            if (log.get(i).getT() == Constant.LOG_CALL_IN) str += " (Вх) " + log.get(i).getDest() + " сек.";
            if (log.get(i).getT() == Constant.LOG_CALL_OUT) str += " (Исх) " + log.get(i).getDest() + " сек.";
            if (log.get(i).getT() == Constant.LOG_SMS) str += " (SMS)";
            if (log.get(i).getT() == Constant.LOG_WA) str += " (WA)";
            // This assigns rather than appends, so log-only entries show an empty event cell.
            if (log.get(i).getT() == Constant.LOG_WO_SMS) str = "";
            tableRow.addView(getOrderViewCell(str, false, Color.WHITE), tableRowParams);
            TextView textView = getOrderViewCell(log.get(i).getMsg(), false, ((log.get(i).getT() != Constant.LOG_CALL_IN) && (log.get(i).getT() != Constant.LOG_CALL_OUT)) ? Color.WHITE :
                    Color.parseColor(Constant.colorSelectableField));
            if ((log.get(i).getT() == Constant.LOG_CALL_IN) || (log.get(i).getT() == Constant.LOG_CALL_OUT)) {
                textView.setTag(log.get(i));
                textView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the current call comment and the log entry's id. The
                        // SELECT_CALL_DESCR result writes the comment back through
                        // Calls.updateLogCall.
                        FrgDialog.newInstance(Constant.SELECT_CALL_DESCR, "", "Комментарий звонка",
                                2, ((LogM) v.getTag()).getMsg(), ((LogM) v.getTag()).getId()).show(getFragmentManager(), "");
                    }
                });
            }
            tableRow.addView(textView, tableRowParams);

            ((TableLayout) findViewById(R.id.tlOrderLog)).addView(tableRow);
        }
    }



    /**
     * Each listener is removed before setChecked and attached again after it. Otherwise setting
     * the state from the order would fire someEvent, which saves, writes a log line and calls
     * update() again.
     */
    private void updateButton(){
        ((CheckBox) findViewById(R.id.chbAttention)).setOnCheckedChangeListener(null);
        ((CheckBox) findViewById(R.id.chbAttention)).setChecked(order.isAttention());
        ((CheckBox) findViewById(R.id.chbAttention)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                someEvent(Constant.SELECT_ATTENTION, 0, isChecked + "");
            }
        });

        ((CheckBox) findViewById(R.id.chbFixRoom)).setOnCheckedChangeListener(null);
        ((CheckBox) findViewById(R.id.chbFixRoom)).setChecked(order.isFixroom());
        ((CheckBox) findViewById(R.id.chbFixRoom)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                someEvent(Constant.SELECT_FIX_ROOM, 0, isChecked + "");
            }
        });
    }

    /**
     * The single redraw entry point. It is called from onStart, onRestoreInstanceState, the
     * order-chip taps and the end of someEvent. It fills the header fields and then rebuilds the
     * bookings, totals, phones, orders, log and checkboxes in that order.
     */
    private void update() {
        if (order == null) {
            finish();
            return;
        }

        // With no guest the name is cleared and the field gets the required background, with its
        // hint drawn in white.
        if (order.getGuestid() != 0) {
            ((TextView) findViewById(R.id.tvFIO)).setText(Guests.getFIO(order.getGuestid()));
            setBackground(findViewById(R.id.tvFIO), gd_selectable());
        }
        else {
            ((TextView) findViewById(R.id.tvFIO)).setText("");
            ((TextView) findViewById(R.id.tvFIO)).setHintTextColor(Color.WHITE);
            setBackground(findViewById(R.id.tvFIO), gd_required());
        }

        setBackground(findViewById(R.id.tvTransport), gd_selectable());
        // A transport id of 0 leaves the field empty, so the hint shows.
        if (order.getTransportid() != 0)
            ((TextView) findViewById(R.id.tvTransport)).setText(Transports.getName(order.getTransportid()));
        else ((TextView) findViewById(R.id.tvTransport)).setText("");

        ((TextView) findViewById(R.id.tvTransportTime)).setText(order.getTransporttime());
        setBackground(findViewById(R.id.tvTransportTime), gd_selectable());

        setBackground(findViewById(R.id.tvCity), gd_selectable());
        if (order.getCityid() != 0) {
            ((TextView) findViewById(R.id.tvCity)).setText(Cities.getName(order.getCityid()));
            setBackground(findViewById(R.id.tvCity), gd_selectable());
        }
        else ((TextView) findViewById(R.id.tvCity)).setText("");

        ((TextView) findViewById(R.id.tvDescr)).setText(order.getDescr());
        setBackground(findViewById(R.id.tvDescr), gd_selectable());

        ((TextView) findViewById(R.id.tvTransportNumber)).setText(order.getTransportNumber());
        // The transport number becomes required only when the transport id is 3 and no number is
        // entered. For every other transport it stays optional.
        if ((order.getTransportid() == 3) && (order.getTransportNumber().isEmpty())) {
            ((TextView) findViewById(R.id.tvTransportNumber)).setHintTextColor(Color.WHITE);
            setBackground(findViewById(R.id.tvTransportNumber), gd_required());
        } else setBackground(findViewById(R.id.tvTransportNumber), gd_selectable());

        updateRooms();
        updateResult();
        updatePhone();
        updateOrders();
        updateLog();
        updateButton();
    }

    /**
     * requestCode and resultCode are ignored. Only the "mode" extra in the returned data decides
     * what happens, and a null data intent does nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data == null) return;
        //В эту activity вернулся номер и диапазон дат бронирования
        switch (data.getIntExtra("mode", 0)) {
            case Constant.ORDERS_TABLE_SELECT_ROOM:
            // −1 comes from SELECT_ISNEWORDER. From here on `order` points to the new copy, which
            // is linked to the same guest, saved, recalculated and logged. The extra is then reset
            // to 0 so the next step adds a booking to the new order.
            if (data.getIntExtra("orderroomid", 0) == -1){
                // новый заказ на основе текущего
                int oldid = order.getId();
                order = Orders.orders.get(Orders.createNewOrder());
                Orders.copyFromOrder(oldid, order.getId());
                if (order.getGuestid() != 0) Guests.addOrder(order.getGuestid(), order.getId());
                order.save();
                order.discountCalc();
                order.priceCalc();
                order.setLog("Создание", "", Constant.LOG_EDIT);
                data.putExtra("orderroomid", 0);
            }
            // The value returned by addOrderRoom is written back as the booking id, so someEvent
            // can find the new booking in the order's list.
            if (data.getIntExtra("orderroomid", 0) == 0)
                data.putExtra("orderroomid", order.addOrderRoom(order.getId()));
            // Dates, room and booking id are forwarded as strings in params[0..3].
            // ORDERS_TABLE_SELECT_ROOM_ (with a trailing underscore) is a different constant from
            // the mode checked above.
            someEvent(Constant.ORDERS_TABLE_SELECT_ROOM_, 0,
                    String.valueOf(data.getLongExtra("date1", 0)),
                    String.valueOf(data.getLongExtra("date2", 0)),
                    data.getIntExtra("roomid", 0)+"",
                    data.getIntExtra("orderroomid", 0) +"");
            break;
        }
    }

    /**
     * Builds one table cell: small centred text with padding and a new 1-pixel black-bordered
     * background. When the background equals the required colour (compared as parsed ints), text
     * and hint are white; otherwise the text is black.
     */
    private TextView getOrderViewCell(String str, boolean bold, int backgroundColor){
        TextView textView = new TextView(this);
        textView.setPadding(5, 5, 5, 5);
        textView.setText(str);
        TextViewCompat.setTextAppearance(textView, android.R.style.TextAppearance_Small);
        GradientDrawable gradientDrawable = new GradientDrawable();

        if (backgroundColor == Color.parseColor(Constant.colorRequiredField)) {
            textView.setHintTextColor(Color.WHITE);
            textView.setTextColor(Color.WHITE);
        }
        else textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);
        if (bold) textView.setTypeface(null, Typeface.BOLD);

        // Программно создаем фон
        gradientDrawable.setColor(backgroundColor);
        gradientDrawable.setStroke(1, Color.BLACK);
        setBackground(textView, gradientDrawable);

        return textView;
    }

    /**
     * Any Exception thrown by View.setBackground is printed and swallowed, which leaves the view's
     * previous background in place.
     */
    private void setBackground(View view, Drawable gradientDrawable) {
        try {
            view.setBackground(gradientDrawable);
        }
        catch (Exception e) {e.printStackTrace();}
    }

    /**
     * Sorts log entries newest first in whole units of 1000. For example, dates 2000 and 5000 give
     * 5 − 2 = 3, so the second entry comes first. Dates within the same 1000 units, such as 1500
     * and 1999, compare as equal.
     */
    private class date_desc implements Comparator<LogM> {
        @Override
        public int compare(LogM o1, LogM o2) {
            return (int) (o2.getDate()/1000 - o1.getDate()/1000);
        }
    }

    /**
     * The screen is redrawn each time it becomes visible, so it shows changes made while another
     * activity was in front.
     */
    @Override
    public void onStart() {
        super.onStart();
        update();
    }

    /**
     * Broadcasts a BR_MAKE request naming one room, to be picked up by whatever receiver listens
     * on BROADCAST_ACTION_TO. A roomid of 0 means "no room", so no broadcast is sent.
     */
    public void makeTableMain (int roomid) {
        if (roomid == 0) return;
        Intent intent = new Intent(Constant.BROADCAST_ACTION_TO);
        Bundle bundle = new Bundle();
        bundle.putInt("Mode", Constant.BR_MAKE);
        bundle.putInt("roomid", roomid);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    /**
     * Puts the booking's own id into the exclusion list given to Orders.isBusy, so a booking never
     * conflicts with itself. When the room is busy it shows a warning with the room and the
     * requested period and returns true. Otherwise it returns false without any dialog.
     */
    private boolean checkBusy(OrderRoom orderRoom, int roomID, long date1, int time1, long date2, int time2) {
        List<Integer> list = new ArrayList<>();
        list.add(orderRoom.getId());
        if (Orders.isBusy(roomID, date1, time1, date2, time2, list))
            FrgDialog.newInstance(Constant.ROOM_BUSY,
                    (Rooms.getRoomTypeName(Rooms.getRoomTypeId(roomID)) + " " + Rooms.getRoomName(roomID) +
                            " на даты " + Func.getStringDayMonthName(date1) + " " + time1 + ":00 - " + Func.getStringDayMonthName(date2)  + " " + time2 + ":00 занят"),
                    "Предупреждение", 1, "",0).show(getFragmentManager(), "");
        else return false;
        return true;
    }

    /**
     * Rejects a check-out that is not after the check-in, including equal dates, by showing a
     * warning and returning true.
     */
    public boolean isWrongDates (long date1, long date2) {
        if (date1 >= date2) {
            FrgDialog.newInstance(0, "Неверные даты",
                    "Предупреждение", 1, "",0).show(getFragmentManager(), "");
            return true;
        } else return false;
    }
    /**
     * The dispatcher for all dialog and screen events. `position` carries the message mode for
     * LogAndSMS or the record index for playback, and `params` carries the dialog's values as
     * strings. Cases that return early (wrong dates or a busy room) skip the final update(). Every
     * other case ends in update().
     */
    @Override
    public void someEvent(int event, int position, String... params) {
        switch (event) {
                // Fills the first booking of a new order with the dates and room passed from the
                // chart, plus the default check-in and check-out hours. It uses index 0, so it
                // expects the order to have had no bookings before addOrderRoom. No availability
                // check runs on this path.
                case Constant.ORDERS_TABLE_NEW_ORDER: // новый заказ из шахматки
                    order.addOrderRoom(order.getId());
                    order.getOrderrooms().get(0).setDate1(Long.parseLong(params[0]));
                    order.getOrderrooms().get(0).setDate2(Long.parseLong(params[1]));
                    order.getOrderrooms().get(0).setRoomid(Integer.parseInt(params[2]));
                    order.getOrderrooms().get(0).setRoomtypeid(Rooms.getRoomTypeId(order.getOrderrooms().get(0).getRoomid()));
                    order.getOrderrooms().get(0).setTime1(Stp.getOrder_in());
                    order.getOrderrooms().get(0).setTime2(Stp.getOrder_out());
                    order.getOrderrooms().get(0).save();
                    makeTableMain(order.getOrderrooms().get(0).getRoomid());
                    order.calcOrderRoomDest();
                    order.discountCalc();
                    order.priceCalc();
                    order.setLog("Создание", "", Constant.LOG_EDIT);
                    break;
            case Constant.ORDERS_TABLE_SELECT_ROOM_: // номер и даты выбраны в шахматке
                // params hold the check-in date, check-out date, room id and booking id, in that
                // order. Bookings are matched by id, not by position.
                int orderroomid = Integer.parseInt(params[3]);
                for (int i = 0; i < order.getOrderrooms().size(); i++) {
                    if (order.getOrderrooms().get(i).getId() == orderroomid) {
                        // по полученному ид orderroom ищем свой orderroom в списке заказа
                        long date1 = Long.parseLong(params[0]);
                        long date2 = Long.parseLong(params[1]);
                        int roomid = Integer.parseInt(params[2]);
                        // проверка доступности номера
                        if (checkBusy(order.getOrderrooms().get(i), roomid, date1, Stp.getOrder_in(),
                                date2, Stp.getOrder_out())) {
                            order.setLog("Редактирование","Выбор номера и дат из шахматки, " + params[0] + " - " + params[1] + " - занят", Constant.LOG_EDIT);
                            return;
                        }
                        else {
                            // When the room changes, the old room is broadcast here and the new
                            // room after saving, so both are rebuilt.
                            if (order.getOrderrooms().get(i).getRoomid() != roomid) makeTableMain(order.getOrderrooms().get(i).getRoomid());
                            order.getOrderrooms().get(i).setRoomid(roomid);
                            order.getOrderrooms().get(i).setRoomtypeid(Rooms.getRoomTypeId(order.getOrderrooms().get(i).getRoomid()));
                            // The hour defaults apply only to times that are still 0. Existing
                            // check-in and check-out hours are kept.
                            if (order.getOrderrooms().get(i).getTime1() == 0) order.getOrderrooms().get(i).setTime1(Stp.getOrder_in());
                            if (order.getOrderrooms().get(i).getTime2() == 0) order.getOrderrooms().get(i).setTime2(Stp.getOrder_out());

                            order.getOrderrooms().get(i).setDate1(Long.parseLong(params[0]));
                            order.getOrderrooms().get(i).setDate2(Long.parseLong(params[1]));

                            order.getOrderrooms().get(i).save();
                            order.calcOrderRoomDest();
                            order.discountCalc();
                            order.priceCalc();
                            order.calcStatus();
                            order.setLog("Редактирование", "Выбор номера и дат из шахматки, " +
                                    Func.getStringDate(Long.parseLong(params[0])) + " - " + Func.getStringDate(Long.parseLong(params[1])), Constant.LOG_EDIT);
                            makeTableMain(order.getOrderrooms().get(i).getRoomid());
                        }
                        // This break leaves only the search loop. The break further down leaves
                        // the switch.
                        break;
                    }
                }

            break;

            // The order is marked inactive and saved before its rooms are broadcast, then deleted,
            // and the screen closes. update() still runs after this case.
            case Constant.CANCEL_ORDER_ALL: // удаление заказа без гостя
                order.setActive(false);
                order.save();
                for (int i = 0; i < order.getOrderrooms().size(); i++) makeTableMain(order.getOrderrooms().get(i).getRoomid());
                order.delete();
                finish();
                break;

            // params[0] is the chosen guest's id. The order is added to the guest's order list
            // only if it is not already there, so repeated choices add no duplicates.
            case Constant.SELECT_FIO_ID: // выбран существующий гость
                order.setGuestid(Integer.parseInt(params[0]));
                order.save();
                if (!Guests.isOrderContains(order.getGuestid(), order.getId()))
                Guests.addOrder(order.getGuestid(), order.getId());
                order.setLog("Редактирование", "ФИО: " + params[0], Constant.LOG_EDIT);
                for (int i = 0; i < order.getOrderrooms().size(); i++) order.getOrderrooms().get(i).updateView();
                break;

            // Capitalises the first letter of each space-separated word and keeps the rest as
            // typed, so "иван пЕТРОВ" becomes "Иван ПЕТРОВ". Runs of spaces between words are
            // kept, and only the ends are trimmed.
            case Constant.SELECT_FIO: // ФИО гостя: каждое слово с заглавной буквы
                String[] words = params[0].split(" ");
                params[0] = "";
                for (int i = 0; i < words.length; i++) {
                    words[i] = words[i].trim();
                    if (words[i].length() > 0) {
                        params[0] = params[0] + words[i].substring(0, 1).toUpperCase(Locale.getDefault());
                        if (words[i].length() > 1) params[0] = params[0] + words[i].substring(1);
                    }
                    params[0] = params[0] + " ";
                }
                params[0] = params[0].trim();
                // With no guest yet, a new guest is created with this name and linked. Otherwise
                // the existing guest is renamed and saved.
                if (order.getGuestid() == 0) {
                    order.setGuestid(Guests.createNew(params[0]));
                    order.save();
                    if (!Guests.isOrderContains(order.getGuestid(), order.getId()))
                        Guests.addOrder(order.getGuestid(), order.getId());
                } else {
                    Guests.setFIO(order.getGuestid(), params[0]);
                    if (!Guests.isOrderContains(order.getGuestid(), order.getId()))
                        Guests.addOrder(order.getGuestid(), order.getId());
                    Guests.save(order.getGuestid());
                }
                order.setLog("Редактирование", "ФИО: " + params[0], Constant.LOG_EDIT);
                for (int i = 0; i < order.getOrderrooms().size(); i++) order.getOrderrooms().get(i).updateView();
                break;

            // params[0] is the booking id and params[1] the date text parsed by
            // Func.getLongFromStr. The order check and the busy check both run before anything is
            // changed. Setting a date for the first time (date1 0) also sets the default check-in
            // hour. The order is recalculated after the loop even when no booking id matches.
            case Constant.SELECT_DATE1: // дата заезда
                for (int i = 0; i < order.getOrderrooms().size(); i++){
                    if (order.getOrderrooms().get(i).getId() == Integer.parseInt(params[0])) {
                        if (isWrongDates(Func.getLongFromStr(params[1]), order.getOrderrooms().get(i).getDate2())) return;
                        if (checkBusy(order.getOrderrooms().get(i), order.getOrderrooms().get(i).getRoomid(),
                                Func.getLongFromStr(params[1]), order.getOrderrooms().get(i).getTime1(),
                                order.getOrderrooms().get(i).getDate2(), order.getOrderrooms().get(i).getTime2())) return;
                        if (order.getOrderrooms().get(i).getDate1() == 0)
                            order.getOrderrooms().get(i).setTime1(Stp.getOrder_in());
                        order.getOrderrooms().get(i).setDate1(Func.getLongFromStr(params[1]));
                        order.getOrderrooms().get(i).save();
                        makeTableMain(order.getOrderrooms().get(i).getRoomid());
                        break;
                    }
                }
                order.save();
                order.calcOrderRoomDest();
                order.discountCalc();
                order.priceCalc();
                order.calcStatus();
                order.setLog("Редактирование", "Дата заезда: " + params[1], Constant.LOG_EDIT);
                break;

            // The mirror of SELECT_DATE1 for the check-out date. Here the new date is passed as
            // the second argument to isWrongDates and checkBusy.
            case Constant.SELECT_DATE2: // дата выезда
                for (int i = 0; i < order.getOrderrooms().size(); i++){
                    if (order.getOrderrooms().get(i).getId() == Integer.parseInt(params[0])) {
                        if (isWrongDates(order.getOrderrooms().get(i).getDate1(), Func.getLongFromStr(params[1]))) return;
                        if (checkBusy(order.getOrderrooms().get(i),order.getOrderrooms().get(i).getRoomid(),
                                order.getOrderrooms().get(i).getDate1(), order.getOrderrooms().get(i).getTime1(),
                                Func.getLongFromStr(params[1]), order.getOrderrooms().get(i).getTime2())) return;
                        if (order.getOrderrooms().get(i).getDate2() == 0)
                            order.getOrderrooms().get(i).setTime2(Stp.getOrder_out());
                        order.getOrderrooms().get(i).setDate2(Func.getLongFromStr(params[1]));
                        order.getOrderrooms().get(i).save();
                        makeTableMain(order.getOrderrooms().get(i).getRoomid());
                        break;
                    }
                }
                order.save();
                order.calcOrderRoomDest();
                order.discountCalc();
                order.priceCalc();
                order.calcStatus();
                order.setLog("Редактирование", "Дата выезда: " + params[1], Constant.LOG_EDIT);
                break;

            // Only availability is checked for hours. Check-in and check-out hours on the same day
            // are not compared with each other.
            case Constant.SELECT_TIME1: // время заезда
                for (int i = 0; i < order.getOrderrooms().size(); i++){
                    if (order.getOrderrooms().get(i).getId() == Integer.parseInt(params[0])) {
                        if (checkBusy(order.getOrderrooms().get(i),order.getOrderrooms().get(i).getRoomid(),
                                order.getOrderrooms().get(i).getDate1(), Integer.parseInt(params[1]),
                                order.getOrderrooms().get(i).getDate2(), order.getOrderrooms().get(i).getTime2())) return;
                        order.getOrderrooms().get(i).setTime1(Integer.parseInt(params[1]));
                        order.getOrderrooms().get(i).save();
                        makeTableMain(order.getOrderrooms().get(i).getRoomid());
                        break;
                    }
                }
                order.save();
                order.calcOrderRoomDest();
                order.discountCalc();
                order.priceCalc();
                order.calcStatus();
                order.setLog("Редактирование", "Время заезда: " + params[1], Constant.LOG_EDIT);
                break;

            case Constant.SELECT_TIME2: // время выезда
                for (int i = 0; i < order.getOrderrooms().size(); i++){
                    if (order.getOrderrooms().get(i).getId() == Integer.parseInt(params[0])) {
                        if (checkBusy(order.getOrderrooms().get(i),order.getOrderrooms().get(i).getRoomid(),
                                order.getOrderrooms().get(i).getDate1(), order.getOrderrooms().get(i).getTime1(),
                                order.getOrderrooms().get(i).getDate2(), Integer.parseInt(params[1]))) return;
                        order.getOrderrooms().get(i).setTime2(Integer.parseInt(params[1]));
                        order.getOrderrooms().get(i).save();
                        makeTableMain(order.getOrderrooms().get(i).getRoomid());
                        break;
                    }
                }
                order.save();
                order.calcOrderRoomDest();
                order.discountCalc();
                order.priceCalc();
                order.calcStatus();
                order.setLog("Редактирование", "Время выезда: " + params[1], Constant.LOG_EDIT);
                break;

            case Constant.SELECT_TRANSPORT: // транспорт
                order.setTransportid(Integer.parseInt(params[0]));
                order.save();
                order.setLog("Редактирование", "Транспорт: " + Transports.getName(Integer.parseInt(params[0])), Constant.LOG_EDIT);
                break;

            case Constant.SELECT_TRANSPORT_NUMBER: // номер транспорта
                order.setTransportNumber(params[0]);
                order.save();
                order.setLog("Редактирование", "Номер транспорта: " + params[0], Constant.LOG_EDIT);
                break;

            case Constant.SELECT_CITY: // город
                order.setCityid(Integer.parseInt(params[0]));
                order.save();
                order.setLog("Редактирование", "Город: " + Cities.getName(Integer.parseInt(params[0])), Constant.LOG_EDIT);
                break;
            case Constant.SELECT_TRANSPORT_TIME: // время прибытия
                order.setTransporttime(params[0]);
                order.save();
                order.setLog("Редактирование", "Прибытие: " + params[0], Constant.LOG_EDIT);
                break;
            case Constant.SELECT_DESCR: // комментарий
                order.setDescr(params[0]);
                order.save();
                order.setLog("Редактирование", "Комментарий: " + params[0], Constant.LOG_EDIT);
                break;
            // The value returned by delOrderRoom is passed on as a room id, so that room's chart
            // row is rebuilt. Only the price is recalculated afterwards.
            case Constant.SELECT_ROOM_DELETE: // удаление брони
                makeTableMain(order.delOrderRoom(Integer.parseInt(params[0])));
                order.priceCalc();
                order.setLog("Удаление", "Бронь: " + params[0], Constant.LOG_EDIT);
                break;
            // params[0] is the room type id and params[1] the booking id from context item 3. The
            // log line is written even when no booking matches.
            case Constant.SELECT_ROOMTYPE: // тип номера
                for (int i = 0; i < order.getOrderrooms().size(); i++){
                    if (order.getOrderrooms().get(i).getId() == Integer.parseInt(params[1])) {
                        order.getOrderrooms().get(i).setRoomtypeid(Integer.parseInt(params[0]));
                        order.getOrderrooms().get(i).save();
                        order.discountCalc();
                        order.priceCalc();
                        break;
                    }
                }
                order.setLog("Редактирование", "Тип номера: " + Rooms.getRoomTypeName(Integer.parseInt(params[0])), Constant.LOG_EDIT);
                break;

            // An empty input counts as a 0 % discount.
            case Constant.SELECT_DISCOUNT: // скидка
                order.setDiscount(params[0].isEmpty() ? 0 : Integer.parseInt(params[0]));
                order.save();
                order.priceCalc();
                order.calcStatus();
                order.setLog("Редактирование", "Скидка: " + params[0], Constant.LOG_EDIT);
                break;

            // Derives a discount from the requested total. The fixed price and discount are
            // cleared and priced once to get the automatic amount. The discount is then (auto −
            // fixed) × 100 / auto in integer division, so auto 10000 and fixed 8500 give 15, while
            // fixed 9999 gives 0. A fixed total of 0, or an automatic amount of 0, sets 100.
            case Constant.SELECT_AMOUNT: // фиксированная итоговая сумма
                int amount = params[0].isEmpty() ? 0 : Integer.parseInt(params[0]);
                order.setFixprice(false);
                order.setDiscount(0);
                order.priceCalc();
                if (amount != 0 && order.getAmount() != 0)
                order.setDiscount((order.getAmount() - amount) * 100 / order.getAmount());
                else order.setDiscount(100);

                order.setAmount(amount);
                order.setFixprice(true);
                order.save();
                order.priceCalc();
                order.calcStatus();
                order.setLog("Редактирование", "Итого: " + params[0], Constant.LOG_EDIT);
                break;

                // Clears the fixed total and the discount, so priceCalc computes the amount again.
                case Constant.SELECT_NO_FIXPRICE: // авто-расчет
                order.setAmount(0);
                order.setDiscount(0);
                order.setFixprice(false);
                order.save();
                order.priceCalc();
                order.calcStatus();
                order.setLog("Редактирование", "Авто-расчет", Constant.LOG_EDIT);
                break;

            // Uses the number stored by the context menu. Deleting a phone writes no order log
            // line.
            case Constant.DEL_PHONE: // удаление телефона
                Guests.delPhone(order.getGuestid(), phoneForDel);
                break;

            case Constant.SELECT_ADDPHONE: // новый телефон
                Guests.addPhone(getApplicationContext(), order.getGuestid(), params[0], params[1]);
                order.setLog("Редактирование", "Телефон: " + params[0], Constant.LOG_EDIT);
                break;

            // params[0] is the booking id and params[1..3] are the three guest counts. The log
            // line packs them as "Люди: 2в1р0м".
            case Constant.SELECT_PEOPLE: // количество гостей
                for (int i = 0; i < order.getOrderrooms().size(); i++){
                    if (order.getOrderrooms().get(i).getId() == Integer.parseInt(params[0])) {
                        order.getOrderrooms().get(i).setPeople1(Integer.parseInt(params[1]));
                        order.getOrderrooms().get(i).setPeople2(Integer.parseInt(params[2]));
                        order.getOrderrooms().get(i).setPeople3(Integer.parseInt(params[3]));
                        order.getOrderrooms().get(i).save();
                        order.priceCalc();
                        break;
                    }
                }
                order.setLog("Редактирование", "Люди: " + params[1] + "в" + params[2] + "р" + params[3] + "м", Constant.LOG_EDIT);
                break;

            case Constant.SELECT_CALL_DESCR: // комментарий звонка
                Calls.updateLogCall(Integer.parseInt(params[1]), params[0]);
                break;

            // Sends −1 as the booking id, so onActivityResult creates a new order instead of
            // adding a booking to this one.
            case Constant.SELECT_ISNEWORDER: // новый заказ на текущего гостя
                intent = new Intent(this, ActivityOrders.class);
                intent.putExtra("mode", Constant.ORDERS_TABLE_SELECT_ROOM);
                intent.putExtra("orderroomid", -1); //специально для Orders,чтобы создало новый, а не добавило бы к существующему
                startActivityForResult(intent, 0);
                break;

            // `position` chooses the message mode for LogAndSMS, params[0] is the phone and
            // params[2] the message text. Unlike CANCEL_ORDER_ALL, the order is kept.
            case Constant.CANCEL_ORDER: // отмена брони
                order.setActive(false);
                order.save();
                for (int i = 0; i < order.getOrderrooms().size(); i++) makeTableMain(order.getOrderrooms().get(i).getRoomid());
                LogAndSMS(position, params[0], params[2]);
                break;

            // params[1] is the amount, with empty input counting as 0, and the message goes out
            // through LogAndSMS the same way as for a cancellation.
            case Constant.SELECT_PRE: // выставленная предоплата
                order.setPre(params[1].isEmpty() ? 0 : Integer.parseInt(params[1]));
                order.save();
                order.calcStatus();
                LogAndSMS(position, params[0], params[2]);
                for (int i = 0; i < order.getOrderrooms().size(); i++) order.getOrderrooms().get(i).updateView();
                break;

            // Unlike SELECT_PRE, this recalculates the price as well, because the remaining
            // balance depends on the prepayment.
            case Constant.SELECT_PREPAY: // внесенная предоплата
                order.setPrepay(params[1].isEmpty() ? 0 : Integer.parseInt(params[1]));
                order.save();
                order.priceCalc();
                order.calcStatus();
                LogAndSMS(position, params[0], params[2]);
                for (int i = 0; i < order.getOrderrooms().size(); i++) order.getOrderrooms().get(i).updateView();
                break;
            case Constant.ORDERS_TABLE_SELECT_ROOM: // подтверждено изменение заселения
                startActivityForResult(intent, 0);
                break;
            // Without CALL_PHONE permission this requests it and does not dial, so the user has to
            // confirm the call again. With permission it starts the ACTION_CALL intent prepared by
            // context item 10.
            case Constant.IS_DIAL_NUMBER: // подтвержден вызов
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CALL_PHONE}, 100);
                    break;
                }
                startActivity(intent);

                break;
            // params[0] is "true" or "false", built from the checkbox state in updateButton.
            case Constant.SELECT_ATTENTION: // внимание
                order.setAttention(Boolean.parseBoolean(params[0]));
                order.save();
                for (int i = 0; i < order.getOrderrooms().size(); i++) order.getOrderrooms().get(i).updateView();
                order.setLog("Редактирование", "Внимание: " + (order.isAttention() ? "Да" : "Нет"), Constant.LOG_EDIT);
                break;
            case Constant.SELECT_FIX_ROOM: // фиксированный номер
                order.setFixroom(Boolean.parseBoolean(params[0]));
                order.save();
                for (int i = 0; i < order.getOrderrooms().size(); i++) order.getOrderrooms().get(i).updateView();
                order.setLog("Редактирование", "Фиксированный номер: " + (order.isFixroom() ? "Да" : "Нет"), Constant.LOG_EDIT);
                break;
            // The extras are cleared and refilled from a JSON array such as [{"id":5,"count":2}],
            // with one log line per entry. If parsing fails, entries put before the bad element
            // remain and the booking is not saved, because save() comes after the loop.
            case Constant.SELECT_DOPS: // дополнительные услуги в виде JSON-массива {id, count}
                try {
                    for (int i = 0; i < order.getOrderrooms().size(); i++) {
                        if (order.getOrderrooms().get(i).getId() == Integer.parseInt(params[0])) {
                            order.getOrderrooms().get(i).getDops().clear();
                            JSONArray dops = new JSONArray(params[1]);
                            for (int k = 0; k < dops.length(); k++) {
                                JSONObject dop = new JSONObject(dops.get(k).toString());
                                order.getOrderrooms().get(i).getDops().put(dop.getInt("id"), dop.getInt("count"));
                                order.setLog("Редактирование", "Доп - " + Rooms.getDopName(dop.getInt("id")) + " " +
                                        dop.getInt("count"), Constant.LOG_EDIT);
                            }
                            order.getOrderrooms().get(i).save();
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                order.priceCalc();
                order.calcStatus();
                break;
            case Constant.SELECT_RECORD_PLAY: // прослушивание записи
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                try {
                    StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent play = new Intent();
                play.setAction(android.content.Intent.ACTION_VIEW);
                Uri uri = Uri.fromFile(new File(Records.getPath(position)));
                play.setDataAndType(uri, "audio/*");
                startActivity(play);
                break;

            // params[0] identifies the payment. Its current getPaymentCount value becomes the edit
            // dialog's value, and the result comes back as SELECT_EDIT_PAYMENT.
            case Constant.SELECT_PAYMENT: // выбрана оплата для редактирования
                FrgDialog.newInstance(Constant.SELECT_EDIT_PAYMENT,
                        "", "Оплата", 7, order.getPaymentCount(Integer.parseInt(params[0]))+"",
                        Integer.parseInt(params[0])).show(getFragmentManager(), "");
                break;
            case Constant.SELECT_EDIT_PAYMENT: // изменение оплаты
               // The id arrives in params[1] and the new value in params[0], which is the reverse
               // of the order editPayment takes them in.
               order.editPayment(Integer.parseInt(params[1]), Integer.parseInt(params[0]));
                order.calcStatus();
                break;
            case Constant.SELECT_DELETE_PAYMENT: // удаление оплаты
                order.deletePayment(Integer.parseInt(params[0]));
                order.calcStatus();
                break;
            case Constant.SELECT_ADD_PAYMENT: // новая оплата
                order.addPayment(params[0].isEmpty() ? 0 : Integer.parseInt(params[0]));
                order.priceCalc();
                order.calcStatus();
                order.setLog("Редактирование", "Оплата: " +params[0], Constant.LOG_EDIT);
                break;
        }
        // Runs after every case that did not return early, including the delete-and-finish cases.
        update();
    }

    // 0 - только запись в лог, 1 - SMS, 2 - WhatsApp
    private void LogAndSMS(int mode, String phone, String text) {
        // Mode 0 only logs, 1 opens the SMS app and 2 opens WhatsApp before logging; any other
        // mode does nothing. In every log entry the phone takes the first field and the message
        // text the second.
        if (mode == 0) order.setLog(phone, text, Constant.LOG_WO_SMS);
        if (mode == 1) {
            Func.openSMSApp(getApplication(), phone, text);
            order.setLog(phone, text, Constant.LOG_SMS);
        }
        if (mode == 2) {
            Func.openWhatsApp(getApplication(), phone, text);
            order.setLog(phone, text, Constant.LOG_WA);
        }
    }
}
