/*
 * Builds and drives a scrollable booking grid made of four tables: a corner cell that opens a
 * period dialog (A), a row of date headers (B), a column of room names (C) and a body of free-day
 * cells and booking bars (D). create() puts them inside scrollers whose onScrollChanged handlers
 * keep B in step with D horizontally and C in step with D vertically, then measures the header
 * cells and matches row heights. The inner Selected object holds all highlight and move state:
 * cell, header and room taps feed it, and its refresh() repaints old and new selections and picks
 * the floating button. The public mode field decides whether taps select a date range or drive a
 * two-stage booking move.
 */
package ru.midelix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ru.midelix.classes.Constant;
import ru.midelix.classes.FloatingActionButton;
import ru.midelix.classes.Room;
import ru.midelix.classes.Stp;

public class TableMainLayout extends RelativeLayout {

    private Context context;
    /**
     * Supplies the calendar days, rooms, per-room-per-day moves and host activity; setMainTable
     * must set it before create() or update() runs.
     */
    private OrdersTable.Main mainTable;
    public Selected selected = new Selected();
    /**
     * Measured widths of the header cells: index 0 is the single corner cell of table A and the
     * following indexes are the date cells of table B, so the length is the day count plus one.
     * tableRowForTableC uses index 0 as the room column width.
     */
    private int[] headerCellsWidth;
    /**
     * Every click handler reads this when it fires. A long press on a booking bar switches it to
     * ORDERS_MOVE, and the move button switches it to ORDERS_MOVE_NEXT.
     */
    public int mode = Constant.ORDERS_TABLE_DEF;

    /**
     * A is the corner, B the date header row, C the room column and D the body; B and D must keep
     * matching column widths, and C and D matching row heights, for the grid to line up.
     */
    private TableLayout tableA;
    private TableLayout tableB;
    private TableLayout tableC;
    private TableLayout tableD;
    /**
     * B and C each sit in a scroller for one axis; D sits in both, a horizontal one nested in a
     * vertical one. The custom subclasses copy each scroll to the partner.
     */
    private HorizontalScrollView horizontalScrollViewB;
    private HorizontalScrollView horizontalScrollViewD;
    private ScrollView scrollViewC;
    private ScrollView scrollViewD;


    /**
     * Counter for _generateViewId on old platforms; it is static, so ids stay distinct across
     * every instance in the process.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Built lazily by Selected.refresh(), and null means none exists. Handlers that drop it set it
     * back to null so the next refresh builds a new one with a different click action.
     */
    public FloatingActionButton fabButton;

    /**
     * Only stores the context; setMainTable and then create() must follow before the view shows
     * anything.
     */
    public TableMainLayout(final Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Uses the theme-less two-argument getDrawable on Lollipop and later and the one-argument form
     * before it; used for the floating button icons.
     */
    private Drawable getDraw(int drawableRes) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(drawableRes);
        } else {
            return context.getResources().getDrawable(drawableRes, null);
        }
    }

    /**
     * Rebuilds one room's body row in place: the old row is removed at the index saved by
     * generateTableC_AndTable_D and the new one is inserted at the same index, so separator rows
     * and the C/D alignment are kept. It needs create() to have run and the room's data to be
     * current.
     */
    public void update(int RoomID) {
        Log.e("*", "Обновление шахматки " + Rooms.getRoomName(RoomID));
        // Removing first means the insert at the same index puts the new row exactly where the old
        // one was.
        tableD.removeViewAt(mainTable.room.get(RoomID).getViewIndex());
        TableRow tr3 = tableRowForTableD(RoomID);
        // Gray shows behind the cells, the same as rows made in generateTableC_AndTable_D.
        tr3.setBackgroundColor(Color.LTGRAY);
        tableD.addView(tr3, mainTable.room.get(RoomID).getViewIndex());
    }

    public void setMainTable(OrdersTable.Main mainTable) {
        this.mainTable = mainTable;
    }

    /**
     * Order matters here. The views must exist before ids and tags are set, and ids must exist
     * before layout rules refer to them. Header rows are added before they are measured, and
     * header widths are measured before the body is built, because room cells take index 0 as
     * their width.
     */
    public void create() {
        // One slot for the corner cell plus one per calendar day, so 30 days give 31 slots.
        headerCellsWidth = new int[mainTable.calend.size() + 1];


        initComponents();
        setComponentsId();
        // The tags must be in place before any scroll, since the scroll listeners cast and compare
        // them to find their partner view.
        setScrollViewAndHorizontalScrollViewTag();

        horizontalScrollViewB.addView(tableB);

        scrollViewC.addView(tableC);
        // D goes into a horizontal scroller nested in a vertical one, so the body scrolls both
        // ways while B and C each scroll on one axis.
        scrollViewD.addView(horizontalScrollViewD);
        horizontalScrollViewD.addView(tableD);

        addComponentToMainLayout();

        // add table row
        addTableRowToTableA();
        addTableRowToTableB();


        resizeHeaderHeight();
        getTableRowHeaderCellWidth();

        generateTableC_AndTable_D();

        // Runs last because it measures the filled C and D rows in pairs.
        resizeBodyTableRowHeight();
    }

    /**
     * Scrolls the body, and through its listener the date header, so the given day index sits at
     * the left edge; day 3 with a cell width of 80 scrolls to x = 240. Negative days are ignored.
     * Posting with a 100 ms delay runs the scroll later on the UI thread instead of during this
     * call.
     */
    public void scroll(final int day) {
        if (day < 0) return;
        horizontalScrollViewD.postDelayed(new Runnable() {
            public void run() {
                horizontalScrollViewD.smoothScrollTo(day * Stp.getCellWidth(), 0);
            }
        }, 100);
    }

    /**
     * The scrollers are the custom subclasses, whose scroll listeners do the syncing.
     */
    private void initComponents() {
        tableA = new TableLayout(context);
        tableB = new TableLayout(context);
        tableC = new TableLayout(context);
        tableD = new TableLayout(context);

        horizontalScrollViewB = new MyHorizontalScrollView(context);
        horizontalScrollViewD = new MyHorizontalScrollView(context);

        scrollViewC = new MyScrollView(context);
        scrollViewD = new MyScrollView(context);
    }

    /**
     * Only views that RelativeLayout rules in addComponentToMainLayout refer to get ids; tableD is
     * never a rule target.
     */
    private void setComponentsId() {
        tableA.setId(_generateViewId());
        horizontalScrollViewB.setId(_generateViewId());
        scrollViewC.setId(_generateViewId());
        scrollViewD.setId(_generateViewId());
    }

    /**
     * On API 17 and later this defers to View.generateViewId. Before that it takes ids from a
     * shared atomic counter with a compare-and-set loop, so concurrent callers never get the same
     * value.
     */
    private static int _generateViewId() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            int result, newValue;

            do {
                result = sNextGeneratedId.get();
                newValue = result + 1;
                // Values above 0x00FFFFFF wrap back to 1, keeping the top byte zero. The value
                // returned is the one read before the increment, so the first call returns 1.
                if (newValue > 0x00FFffff) {
                    newValue = 1;
                }
            } while (!sNextGeneratedId.compareAndSet(result, newValue));
            return result;

        } else
            return View.generateViewId();
    }

    /**
     * The scroll listeners compare against these exact strings to decide which partner to move.
     */
    private void setScrollViewAndHorizontalScrollViewTag() {
        horizontalScrollViewB.setTag("horizontal scroll view b");
        horizontalScrollViewD.setTag("horizontal scroll view d");
        scrollViewC.setTag("scroll view c");
        scrollViewD.setTag("scroll view d");
    }

    /**
     * Horizontal scroller that copies its x offset to the other horizontal scroller and keeps the
     * column overlay aligned with its date header.
     */
    class MyHorizontalScrollView extends HorizontalScrollView {
        public MyHorizontalScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            // B moves D, and any other instance moves B. The partner's listener then calls
            // scrollTo back on this view at the same x, and scrollTo does nothing when the
            // position is unchanged, so the echo stops there.
            if (((String) getTag()).equalsIgnoreCase("horizontal scroll view b")) {
                horizontalScrollViewD.scrollTo(l, 0);
            } else {
                horizontalScrollViewB.scrollTo(l, 0);
            }
            // Saved for clickCalendar, which subtracts it when turning a header's left edge into
            // an overlay margin.
            selected.scrollX = l;
            if (selected.DividerLine != null) {
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) selected.DividerLine.getLayoutParams();
                // Header left inside its row, plus the corner table width, minus the scroll: a
                // header at 300 with a 120-wide corner and a scroll of 200 puts the overlay at
                // 220.
                lp.leftMargin = selected.DividerDepend.getLeft() + tableA.getWidth() - l;
                selected.DividerLine.setLayoutParams(lp);
            }
        }
    }

    /**
     * Vertical scroller that copies its y offset between room column C and body D, the same way
     * the horizontal one does for x.
     */
    class MyScrollView extends ScrollView {
        public MyScrollView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            if (((String) getTag()).equalsIgnoreCase("scroll view c")) {
                scrollViewD.scrollTo(0, t);
            } else {
                scrollViewC.scrollTo(0, t);
            }
        }
    }

    /**
     * Places the corner at the top left, the date scroller to its right, the room column below it,
     * and the body right of the room column and below the date scroller. The variable named for
     * table A holds the params of the date scroller B.
     */
    private void addComponentToMainLayout() {
        RelativeLayout.LayoutParams tableALayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tableALayoutParams.addRule(RelativeLayout.RIGHT_OF, tableA.getId());


        // TableC: 1, 0
        RelativeLayout.LayoutParams tableCLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tableCLayoutParams.addRule(RelativeLayout.BELOW, tableA.getId());

        RelativeLayout.LayoutParams tableDLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        tableDLayoutParams.addRule(RelativeLayout.RIGHT_OF, scrollViewC.getId());
        tableDLayoutParams.addRule(RelativeLayout.BELOW, horizontalScrollViewB.getId());

        // The corner is added with default params, so the rules of the other views anchor to its
        // top-left position.
        addView(tableA);
        addView(horizontalScrollViewB, tableALayoutParams);
        addView(scrollViewC, tableCLayoutParams);
        addView(scrollViewD, tableDLayoutParams);
    }

    private void addTableRowToTableA() {
        tableA.addView(componentATableRow());
    }

    private void addTableRowToTableB() {
        tableB.addView(componentBTableRow());
    }

    /**
     * Builds the corner row: one cell in the selectable-field color showing mainTable.header. A
     * tap opens the period dialog through the host activity's fragment manager.
     */
    private TableRow componentATableRow() {
        TableRow tr = new TableRow(context);

        TextView textView = headerTextView(mainTable.header, Color.BLACK, Color.parseColor(Constant.colorSelectableField));
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FrgDialog dialogFragment = FrgDialog.newInstance(Constant.SELECT_MAIN_TABLE_PERIOD, "", "Период", 5, "", 0);
                dialogFragment.show(mainTable.activity.getFragmentManager(), "");
            }
        });
        tr.addView(textView);

        return tr;
    }

    /**
     * Builds the date header row with one fixed-width cell per calendar entry, in the map's
     * iteration order. tableRowForTableD walks the map in the same order, so each header sits over
     * its column.
     */
    private TableRow componentBTableRow() {
        TableRow tr = new TableRow(context);
        TextView textView;
        // One params object is shared by every date cell, since all have the same width and full
        // row height.
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(Stp.getCellWidth(), LayoutParams.MATCH_PARENT);
        for (Map.Entry<Long, OrdersTable.Calend> entry : mainTable.calend.entrySet()) {

            boolean inColorNow = Func.isNowDay(entry.getValue().date);
            // Today wins over a holiday: today gets cyan text, a holiday red, and any other day
            // black.
            int col = inColorNow ? Color.CYAN : (entry.getValue().titleHol ? Color.RED : Color.BLACK);
            textView = headerTextView("", col, Color.parseColor(entry.getValue().bgColor));
            textView.setText(entry.getValue().titleDate + "\n" + entry.getValue().titleDay);
            // The cell is stored back on its calendar entry so Selected can find and highlight a
            // day's header by date.
            entry.getValue().view = textView;
            textView.setLayoutParams(layoutParams);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setTextSize(13);
            textView.setTag(entry.getValue());
            textView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    selected.clickCalendar((OrdersTable.Calend) v.getTag());
                }
            });
            tr.addView(textView);
            // Records the header's own background so refresh() can restore it after a deselect.
            colorsDate.put(textView, entry.getValue().bgColor);
        }
        return tr;
    }

    /**
     * Maps each date header view to its original background color string; refresh() falls back to
     * the table header color for views missing here.
     */
    HashMap<View, String> colorsDate = new HashMap<>();

    /**
     * Fills the room column and the body one room at a time, in the room map's order. Rows are
     * added to C and D together, so row i of C always matches row i of D.
     */
    private void generateTableC_AndTable_D() {
        int TYPE_ROOM = 0;
        TextView textView;
        TableRow tr;
        TableRow tr2;
        for (Map.Entry<Integer, Room> room : mainTable.room.entrySet()) {
            // A change of room type after the first group adds a 5-pixel separator to both tables,
            // keeping them aligned. For types 1, 1, 2 the rows are room, room, separator, room,
            // and the third room's view index is 3. The first group gets no separator because
            // TYPE_ROOM is still 0.
            if (TYPE_ROOM != room.getValue().getRoomtypeid()) {
                if (TYPE_ROOM != 0) {
                    tr = new TableRow(context);
                    tr2 = new TableRow(context);
                    textView = new TextView(context);
                    tr.addView(textView, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 5));
                    textView = new TextView(context);
                    tr2.addView(textView, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, 5));
                    GradientDrawable gd = new GradientDrawable();
                    gd.setColor(Color.parseColor(Constant.colorTableHeaderABC));
                    gd.setStroke(1, Color.BLACK);
                    setBackground(tr, gd);
                    setBackground(tr2, gd);
                    tableC.addView(tr);
                    tableD.addView(tr2);
                }
                TYPE_ROOM = room.getValue().getRoomtypeid();
            }
            TableRow tr3 = tableRowForTableC(room.getValue());
            tr2 = tableRowForTableD(room.getValue().getId());

            tr3.setBackgroundColor(Color.LTGRAY);
            tr2.setBackgroundColor(Color.LTGRAY);

            tableC.addView(tr3);
            tableD.addView(tr2);
            // Records the D row's child index, separators included, so update() can replace the
            // row later.
            room.getValue().setViewIndex(tableD.getChildCount() - 1);
        }
    }

    /**
     * Builds a room's name cell, as wide as the measured corner cell and as tall as
     * Stp.getCellWidth(), so room rows match the height of body rows.
     */
    private TableRow tableRowForTableC(Room room) {
        TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(headerCellsWidth[0], LayoutParams.MATCH_PARENT);
        layoutParams.height = Stp.getCellWidth();

        TableRow tr = new TableRow(context);

        TextView textView = headerTextView(room.getName(), Color.BLACK, room.getColor());
        // The room keeps its cell and the cell keeps the room as its tag. Selected highlights
        // through the first, and refresh() restores the room color through the second.
        room.setView(textView);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTag(room);
        textView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                selected.clickRoom((Room) v.getTag());
            }
        });
        tr.addView(textView, layoutParams);
        return tr;
    }

    /**
     * Builds a room's body row as one LinearLayout of free cells and booking bars whose widths add
     * up to one cell width per calendar day. A bar grows across the days of a stay in DepeadsDay
     * and is added when the stay departs or the calendar ends. DepeadsIndex is the order-room id
     * that bar belongs to.
     */
    private TableRow tableRowForTableD(int RoomId) {
        TableRow tr = new TableRow(context);
        TextView textView;

        LinearLayout ll = new LinearLayout(context);
        TableRow.LayoutParams layoutParams;


        int DepeadsDay = 0;
        int DepeadsIndex = 0;

        for (Map.Entry<Long, OrdersTable.Calend> day : mainTable.calend.entrySet()) {
            // Missing room maps and day entries are created here, so later lookups by room and
            // date for any shown day find an entry.
            if (mainTable.table.get(RoomId) == null) {
                mainTable.table.put(RoomId, new LinkedHashMap<Long, OrdersTable.RoomMove>());
            }
            if (mainTable.table.get(RoomId).get(day.getKey()) == null) {
                mainTable.table.get(RoomId).put(day.getKey(), OrdersTable.newRoomMove());
            }
            OrdersTable.RoomMove roomMove = mainTable.table.get(RoomId).get(day.getKey());

            // A day with no arrival, departure or ongoing stay is one whole free cell.
            boolean free = false;
            if (roomMove == null) {
                free = true;
            } else if (roomMove.in == 0 && roomMove.out == 0 && roomMove.live == 0) {
                free = true;
            }

            if (free) {
                layoutParams = new TableRow.LayoutParams(Stp.getCellWidth(), LayoutParams.MATCH_PARENT);
                ll.addView(getFreeDay(RoomId, day.getKey()), layoutParams);
            } else {
                // A departure closes the running bar. Leaving after Stp.getOrder_out() covers the
                // whole day, otherwise half of it; with a cell width of 100, a bar at 150 that
                // leaves on time ends at 200.
                if (roomMove.out != 0) {
                    int size = DepeadsDay;
                    size = size + (Orders.orderRooms.get(roomMove.out).getTime2() > Stp.getOrder_out() ? Stp.getCellWidth() : Stp.getCellWidth() / 2);

                    layoutParams = new TableRow.LayoutParams(size, LayoutParams.MATCH_PARENT);
                    textView = getOrderView(size, roomMove.out);
                    ll.addView(textView, layoutParams);
                    // An on-time departure with no arrival the same day leaves the second half of
                    // the day as a free half cell.
                    if (roomMove.in == 0) {
                        if (Orders.orderRooms.get(roomMove.out).getTime2() <= Stp.getOrder_out()) {
                            layoutParams = new TableRow.LayoutParams(Stp.getCellWidth() / 2, LayoutParams.MATCH_PARENT);
                            ll.addView(getFreeDay(RoomId, day.getKey()), layoutParams);
                        }
                    }
                    DepeadsDay = 0;
                }
                if (roomMove.in != 0) {
                    // An arrival at or after Stp.getOrder_in() on a day with no departure leaves
                    // the first half free. On a day with a departure, the departing bar already
                    // fills that half.
                    if (roomMove.out == 0) {
                        if (Orders.orderRooms.get(roomMove.in).getTime1() >= Stp.getOrder_in()) {
                            layoutParams = new TableRow.LayoutParams(Stp.getCellWidth() / 2, LayoutParams.MATCH_PARENT);
                            ll.addView(getFreeDay(RoomId, day.getKey()), layoutParams);
                        }
                    }
                    // An early arrival starts the new bar with a whole cell and a normal one with
                    // half. The continue skips the live-day growth below on the arrival day.
                    if (Orders.orderRooms.get(roomMove.in).getTime1() < Stp.getOrder_in()) {
                        DepeadsDay = Stp.getCellWidth();
                    } else DepeadsDay = Stp.getCellWidth() / 2;
                    DepeadsIndex = roomMove.in;
                    continue;
                }
                // An ongoing stay adds a full cell to the bar. With width 100: an on-time arrival
                // on day 1 gives free 50 and bar 50, a stay on day 2 makes 150, and an on-time
                // departure on day 3 ends the bar at 200 and adds free 50, giving 300 over three
                // days.
                DepeadsDay += Stp.getCellWidth();
                DepeadsIndex = roomMove.live;
            }
        }
        // A stay still running on the last calendar day is drawn up to the right edge.
        if (DepeadsDay != 0 && DepeadsIndex != 0) {
            layoutParams = new TableRow.LayoutParams(DepeadsDay, LayoutParams.MATCH_PARENT);
            ll.addView(getOrderView(DepeadsDay, DepeadsIndex), layoutParams);
        }

        // The row spans one cell per calendar day and is one cell tall.
        layoutParams = new TableRow.LayoutParams(Stp.getCellWidth() * mainTable.calend.size(), Stp.getCellWidth());
        tr.addView(ll, layoutParams);
        return tr;
    }

    /**
     * Builds one booking bar and adds it to its order-room's getViewOnTable() list, so refresh()
     * can recolor every bar of that booking. The handlers read the order-room id back from the tag
     * at click time.
     */
    private TextView getOrderView(int width, int OrderRoomId) {

        TextView dayView = new TextView(context);
        GradientDrawable gd = new GradientDrawable();
        Orders.orderRooms.get(OrderRoomId).getViewOnTable().add(dayView);
        dayView.setTextColor(Color.BLACK);
        dayView.setGravity(Gravity.CENTER);
        dayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // A tap depends on mode at tap time. The default mode opens the booking's order.
                // The move mode adds the bar's order-room to the move picks unless its order is
                // fixed to its room. The target stage picks the bar's room as the move target.
                int OrderId = Orders.orderRooms.get((int) v.getTag()).getOrderid();
                if (mode == Constant.ORDERS_TABLE_DEF) {

                    Intent intent = new Intent(context, ActivityOrder.class);
                    intent.putExtra("id", OrderId);
                    // NEW_TASK lets startActivity work when context is not an Activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }

                if (mode == Constant.ORDERS_MOVE) {
                    if (Orders.orders.get(Orders.orderRooms.get((int) v.getTag()).getOrderid()).isFixroom()) {
                        Toast.makeText(context, "Фиксированный номер", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Tag.orderid carries the order-room id here, not the order id.
                    Tag tag = new Tag();
                    tag.orderid = (int) v.getTag();
                    selected.click(tag);
                }

                if (mode == Constant.ORDERS_MOVE_NEXT) {
                    selected.selectRoomGroup2(Orders.orderRooms.get((int) v.getTag()).getRoomid());
                }
            }
        });

        // A long press starts move mode from the other modes: it clears the selection, switches
        // mode and picks this booking. Fixed bookings, and presses made while already in a move
        // mode, change nothing. Returning true in every case keeps the tap handler from also
        // firing.
        dayView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (Orders.orders.get(Orders.orderRooms.get((int) v.getTag()).getOrderid()).isFixroom()) {
                    Toast.makeText(context, "Фиксированный номер", Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (mode == Constant.ORDERS_MOVE_NEXT) {
                    return true;
                }
                if (mode == Constant.ORDERS_MOVE) {
                    return true;
                }
                selected.clear();
                Toast.makeText(context, "Режим переноса броней", Toast.LENGTH_SHORT).show();
                mode = Constant.ORDERS_MOVE;
                Tag tag = new Tag();
                tag.orderid = (int) v.getTag();
                selected.click(tag);
                return true;
            }
        });

        // The label depends on bar width: up to half a cell shows Guests.getFirstFIO, up to one
        // cell shows the short name cut to at most 8 characters, and wider bars show the full
        // short name.
        if (width <= Stp.getCellWidth() / 2) {
            dayView.setText(Guests.getFirstFIO(Orders.orders.get(Orders.orderRooms.get(OrderRoomId).getOrderid()).getGuestid()));
        } else if (width <= Stp.getCellWidth()) {
            // A short name of 12 characters is cut to 8, and one of 5 to its first 4. The
            // emptiness check below keeps substring from being called with an end of -1.
            int shortSize = (Guests.getShortFIO(Orders.orders.get(Orders.orderRooms.get(OrderRoomId).getOrderid()).getGuestid()).length() >= 8) ? 8 : (Guests.getShortFIO(Orders.orders.get(Orders.orderRooms.get(OrderRoomId).getOrderid()).getGuestid()).length() - 1);
            if (!Guests.getShortFIO(Orders.orders.get(Orders.orderRooms.get(OrderRoomId).getOrderid()).getGuestid()).isEmpty())
                dayView.setText(Guests.getShortFIO(Orders.orders.get(Orders.orderRooms.get(OrderRoomId).getOrderid()).getGuestid()).substring(0, shortSize));
        } else {
            dayView.setText(Guests.getShortFIO(Orders.orders.get(Orders.orderRooms.get(OrderRoomId).getOrderid()).getGuestid()));
        }

        // Red text marks orders flagged for attention, and underlining marks orders fixed to their
        // room.
        if (Orders.orders.get(Orders.orderRooms.get(OrderRoomId).getOrderid()).isAttention())
            dayView.setTextColor(Color.RED);
        else dayView.setTextColor(Color.BLACK);
        if (Orders.orders.get(Orders.orderRooms.get(OrderRoomId).getOrderid()).isFixroom())
            dayView.setPaintFlags(dayView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        gd.setStroke(1, Color.BLACK);
        gd.setColor(Orders.orderRooms.get(OrderRoomId).getColor());
        setBackground(dayView, gd);
        // This is set after the listeners, but they read it only when tapped, by which time it
        // holds the order-room id.
        dayView.setTag(OrderRoomId);

        return dayView;
    }

    /**
     * Builds an empty white cell for one room and day and stores it as that day's vewFree, so
     * Selected can find it by room and date. It tags the cell with room and date for click(). The
     * entry for that room and day must exist, which tableRowForTableD ensures before calling.
     */
    private TextView getFreeDay(int roomid, long date) {

        TextView dayView = new TextView(context);
        GradientDrawable gd = new GradientDrawable();
        mainTable.table.get(roomid).get(date).vewFree = dayView;
        dayView.setTextColor(Color.BLACK);
        dayView.setGravity(Gravity.CENTER);
        gd.setColor(Color.WHITE);
        gd.setStroke(1, Color.BLACK);
        setBackground(dayView, gd);
        Tag tag = new Tag();
        tag.date = date;
        tag.roomid = roomid;
        dayView.setTag(tag);
        dayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                selected.click((Tag) v.getTag());
            }
        });
        return dayView;
    }

    /**
     * Payload passed to Selected.click. Free cells carry roomid and date, while the booking
     * handlers build one with only orderid set, holding an order-room id. Unset fields stay 0,
     * which ORDERS_MOVE reads as no booking.
     */
    private class Tag {
        int roomid;
        long date;
        int orderid;
    }

    /**
     * Shared builder for corner, date and room cells: centered text with a 1-pixel black border
     * over the given fill. The plain white background set first is replaced by the bordered
     * drawable.
     */
    private TextView headerTextView(String text, int textColor, int bkgColor) {
        TextView textView = new TextView(context);
        textView.setBackgroundColor(Color.WHITE);
        textView.setText(text);
        textView.setTextColor(textColor);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(1, 1, 1, 1);

        GradientDrawable gd = new GradientDrawable();
        gd.setColor(bkgColor);
        gd.setStroke(1, Color.BLACK);
        setBackground(textView, gd);
        return textView;
    }

    /**
     * Uses setBackgroundDrawable below API 16 and setBackground from then on. Any exception is
     * printed and swallowed, leaving the view's old background in place.
     */
    private void setBackground(View view, Drawable drawable) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setBackgroundDrawable(drawable);
            } else {
                view.setBackground(drawable);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resize the table_main header height
     */


    private void resizeHeaderHeight() {
        // Both header rows are measured with no constraints, and the shorter one is stretched to
        // the taller one's height; when the heights are equal, row B is the one passed.
        TableRow tableRowA = (TableRow) tableA.getChildAt(0);
        TableRow tableRowB = (TableRow) tableB.getChildAt(0);

        int rowAHeight = viewHeight(tableRowA);
        int rowBHeight = viewHeight(tableRowB);

        TableRow tableRow = (rowAHeight < rowBHeight) ? tableRowA : tableRowB;

        int finalHeight = (rowAHeight > rowBHeight) ? rowAHeight : rowBHeight;

        matchLayoutHeight(tableRow, finalHeight);
    }

    /**
     * Get table header cell width
     */
    private void getTableRowHeaderCellWidth() {
        // Fills headerCellsWidth with the corner cell first and then each date cell in order; the
        // array sized in create() has exactly one slot per header cell.
        int cellCountRowA = ((TableRow) tableA.getChildAt(0)).getChildCount();
        int cellCountRowB = ((TableRow) tableB.getChildAt(0)).getChildCount();

        int index = 0;

        // Get row A cell width
        for (int i = 0; i < cellCountRowA; i++) {
            headerCellsWidth[index] = viewWidth(((TableRow) tableA.getChildAt(0)).getChildAt(i));
            index++;
        }

        // Get row B cell width
        for (int i = 0; i < cellCountRowB; i++) {
            headerCellsWidth[index] = viewWidth(((TableRow) tableB.getChildAt(0)).getChildAt(i));
            index++;
        }
    }

    /**
     * Resize the table body row height
     */

    private void resizeBodyTableRowHeight() {
        // Pairs C and D rows by index, which holds because generateTableC_AndTable_D adds rows,
        // separators included, to both tables together. The shorter row of each pair is stretched
        // to its partner's height.
        int tableRowCount = tableC.getChildCount();
        for (int i = 0; i < tableRowCount; i++) {
            TableRow tableRowLeft = (TableRow) tableC.getChildAt(i);
            TableRow tableRowRight = (TableRow) tableD.getChildAt(i);

            int rowALeftHeight = viewHeight(tableRowLeft);
            int rowARightHeight = viewHeight(tableRowRight);

            TableRow tableRow = (rowALeftHeight < rowARightHeight) ? tableRowLeft : tableRowRight;

            int finalHeight = (rowALeftHeight > rowARightHeight) ? rowALeftHeight : rowARightHeight;

            matchLayoutHeight(tableRow, finalHeight);
        }
    }

    /**
     * Match table row height to match each other
     *
     * @param tableRow
     * @param height   the table row height
     */

    private void matchLayoutHeight(TableRow tableRow, int height) {
        // Only layout params change; nothing here requests a layout pass.
        int tableRowChildCount = tableRow.getChildCount();

        // if a TableRow has only 1 cell
        if (tableRow.getChildCount() == 1) {
            View view = tableRow.getChildAt(0);
            TableRow.LayoutParams params = (TableRow.LayoutParams) view.getLayoutParams();
            params.height = height - (params.bottomMargin + params.topMargin);

            return;
        }

        // Re-calculate TableRow height
        for (int i = 0; i < tableRowChildCount; i++) {
            View view = tableRow.getChildAt(i);
            TableRow.LayoutParams params = (TableRow.LayoutParams) view.getLayoutParams();

            if (!isTheHeighestLayout(tableRow, i)) {
                int rowSpan = params.bottomMargin + params.topMargin;
                height = height - rowSpan;
                params.height = height;
                return;
            }
        }
    }

    /**
     * Check if the view has the highest height in a TableRow
     *
     * @param tableRow
     * @param layoutPosition
     * @return true if the layout has the highest height, otherwise false
     */
    private boolean isTheHeighestLayout(TableRow tableRow, int layoutPosition) {
        // Re-measures every cell. With equal tallest heights the first one wins because the
        // compare is strict, and if every height is 0 no position matches and the result is false.
        int rowCount = tableRow.getChildCount();
        int heighestViewPosition = -1;
        int viewHeight = 0;

        for (int i = 0; i < rowCount; i++) {
            View view = tableRow.getChildAt(i);
            int height = viewHeight(view);

            if (viewHeight < height) {
                heighestViewPosition = i;
                viewHeight = height;
            }
        }

        return (heighestViewPosition == layoutPosition);
    }

    /**
     * MeasureSpec.UNSPECIFIED is 0, so as a spec it means no limit with size 0, and the result is
     * the view's natural height.
     */
    private int viewHeight(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        return view.getMeasuredHeight();
    }

    /**
     * Same unconstrained measure as viewHeight, returning the natural width.
     */
    private int viewWidth(View view) {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        return view.getMeasuredWidth();
    }

    /**
     * Holds selection and move state. Each pair of lists splits into what the next refresh()
     * should highlight (select, selectDate, selectRoom, selectOrderId) and what the last refresh()
     * painted (selected, selectedDate, selectedRoom, selectedOrderId), so refresh() can restore
     * old views before painting new ones.
     */
    public class Selected {
        List<View> selected = new ArrayList<>();
        List<View> select = new ArrayList<>();

        List<View> selectedRoom = new ArrayList<>();
        List<View> selectDate = new ArrayList<>();
        List<View> selectRoom = new ArrayList<>();

        List<View> selectedDate = new ArrayList<>();

        List<Integer> selectedOrderId = new ArrayList<>();
        List<Integer> selectOrderId = new ArrayList<>();
        List<Integer> group1 = new ArrayList<>();
        List<Integer> group2 = new ArrayList<>();

        /**
         * Range ends as calendar keys; 0 means unset, and click() and clickCalendar() both read it
         * that way.
         */
        long date1, date2;

        /**
         * Room of the current range or of the move source; 0 means none.
         */
        int roomid;
        Tag tag;
        /**
         * Target room of a move, set by selectRoomGroup2 once the move is allowed; it stays 0
         * until then.
         */
        int roomidFORmove;
        /**
         * Horizontal scroll of the date header, kept current by MyHorizontalScrollView.
         */
        int scrollX;
        /**
         * Half-transparent overlay over the selected calendar columns, and the date header it
         * follows while scrolling.
         */
        View DividerLine;
        View DividerDepend;
        /**
         * Left edge of the overlay in this layout's coordinates, computed when a column is tapped.
         */
        int leftMargin = 0;

        void click(Tag tag) {

            this.tag = tag;
            switch (mode) {
                case Constant.ORDERS_TABLE_DEF:
                case Constant.ORDERS_TABLE_SELECT_ROOM:
                case Constant.ORDERS_TABLE_NEW_ORDER:
                    // Tapping another room starts over in that room and highlights its name cell.
                    if (this.roomid != tag.roomid) {
                        this.date1 = 0;
                        this.date2 = 0;
                        this.roomid = tag.roomid;
                        select.clear();
                        selectDate.clear();
                        selectRoom.clear();
                        selectRoom.add(mainTable.room.get(tag.roomid).getView());
                    }
                    // The first tap sets the start day and the second sets the end day; a tap
                    // after a complete range starts a new range at that day.
                    if (this.date1 == 0) {
                        this.date1 = tag.date;
                        select.add(mainTable.table.get(this.roomid).get(this.date1).vewFree);
                        selectDate.add(mainTable.calend.get(this.date1).view);
                        this.refresh();
                    } else {
                        if (this.date2 == 0) {
                            this.date2 = tag.date;
                            List<View> route = getRoute();
                            // A null route means an arrival falls inside the range, so the second
                            // tap becomes the new start instead.
                            if (route == null) {
                                this.date1 = tag.date;
                                this.date2 = 0;
                                select.clear();
                                selectDate.clear();
                                select.add(mainTable.table.get(this.roomid).get(this.date1).vewFree);
                                selectDate.add(mainTable.calend.get(this.date1).view);
                            } else {
                                select.addAll(route);
                            }
                            this.refresh();
                        } else {
                            this.date1 = tag.date;
                            this.date2 = 0;
                            select.clear();
                            selectDate.clear();
                            select.add(mainTable.table.get(this.roomid).get(this.date1).vewFree);
                            selectDate.add(mainTable.calend.get(this.date1).view);
                            this.refresh();
                        }
                    }
                    break;
                case Constant.ORDERS_MOVE:
                    // Picks from another room replace the earlier ones, so all picked bookings
                    // share one source room; a tag with orderid 0 only repaints.
                    if (tag.orderid != 0) {
                        if (this.roomid != 0 && this.roomid != Orders.orderRooms.get(tag.orderid).getRoomid()) {
                            selectOrderId.clear();
                        }
                        this.roomid = Orders.orderRooms.get(tag.orderid).getRoomid();
                        selectOrderId.add(tag.orderid);
                    }
                    this.refresh();
                    break;
                case Constant.ORDERS_MOVE_NEXT:
                    // In the target stage, a tap on a free cell picks that cell's room.
                    selectRoomGroup2(tag.roomid);
                    break;

            }

        }
        /**
         * Walks the nights from the earlier day to the later one. For each night it adds the free
         * cell and header to the highlight, writes the price on the cell and adds to three totals,
         * and it returns null as soon as a night has an arrival. The checkout day's header is
         * always added; its cell is added only when no stay or departure occupies it.
         */
        List<View> getRoute() {
            // the cells of the route go straight into select; the returned list stays empty
            List<View> list = new ArrayList<>();

            long sel = 0;
            long mDay = date1;
            long mmDay = date2;
            // Swaps the tapped days so date1 is never after date2, in the fields as well.
            if (mDay > mmDay) {
                date2 = mDay;
                date1 = mmDay;
                sel = mmDay;
                mmDay = mDay;
                mDay = sel;
            }
            int PriceSum2 = 0;
            int PriceSum3 = 0;
            int PriceSum4 = 0;

            // Three bed-map variants are priced: an empty map, beds3 and beds4, each summed into
            // its own total.
            SparseIntArray beds3 = new SparseIntArray();
            beds3.put(5,1);
            SparseIntArray beds4 = new SparseIntArray();
            beds4.put(5,1);
            beds4.put(6,1);

            while (mDay < mmDay) {

                // An arrival on any night, the first included, ends the walk with null.
                if (mainTable.table.get(roomid).get(mDay).in != 0) return null;
                PriceSum2 +=Rooms.getPriceByDay(Rooms.getRoomTypeId(roomid), mDay, 0, 0, 0, new SparseIntArray(), true);
                PriceSum3 +=Rooms.getPriceByDay(Rooms.getRoomTypeId(roomid), mDay, 0, 0, 0, beds3, true);
                PriceSum4 +=Rooms.getPriceByDay(Rooms.getRoomTypeId(roomid), mDay, 0, 0, 0, beds4, true);

                String price;
                // Prices are shown divided by 1000 in 8 sp text, so 3500 becomes 3.5. Room type 3
                // shows only the first price; other types add a second line from beds3.
                price =Rooms.getPriceByDay(Rooms.getRoomTypeId(roomid), mDay, 0, 0, 0, new SparseIntArray(), true)/1000.0 + "";
                if (Rooms.getRoomTypeId(roomid)!=3) price += "\n" + Rooms.getPriceByDay(Rooms.getRoomTypeId(roomid), mDay, 0, 0, 0, beds3, true)/1000.0;
                ((TextView) mainTable.table.get(roomid).get(mDay).vewFree).setText(price);
                ((TextView) mainTable.table.get(roomid).get(mDay).vewFree).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);

                select.add(mainTable.table.get(this.roomid).get(mDay).vewFree);
                selectDate.add(mainTable.calend.get(mDay).view);
                // Func.addDay(1) is the step between consecutive calendar keys.
                mDay += Func.addDay(1);

            }
            String price;
            if (mainTable.table.get(roomid).get(mDay).live == 0 && mainTable.table.get(roomid).get(mDay).out == 0) {
                price =Rooms.getPriceByDay(Rooms.getRoomTypeId(roomid), mDay, 0, 0, 0, new SparseIntArray(), true)/1000.0 + "";
                if (Rooms.getRoomTypeId(roomid)!=3) price+="\n"+Rooms.getPriceByDay(Rooms.getRoomTypeId(roomid), mDay, 0, 0, 0, beds3, true) /1000.0;
                ((TextView) mainTable.table.get(roomid).get(mDay).vewFree).setText(price);
                ((TextView) mainTable.table.get(roomid).get(mDay).vewFree).setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
                select.add(mainTable.table.get(this.roomid).get(mDay).vewFree);
            }

            DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
            DecimalFormatSymbols symbols = formatter.getDecimalFormatSymbols();

            // A space grouping separator renders 12500 as 12 500; the totals are shown undivided.
            symbols.setGroupingSeparator(' ');
            formatter.setDecimalFormatSymbols(symbols);

            selectDate.add(mainTable.calend.get(mDay).view);
            // The beds3 total is left out for room type 3, and the beds4 total is shown only for
            // room type 2.
            Toast.makeText(context, "Общая стоимость" +
                    "\n2-местный: " + formatter.format(PriceSum2) +
                    ((Rooms.getRoomTypeId(roomid)!=3) ? "\n3-местный: " + formatter.format(PriceSum3) : "") +
                    ((Rooms.getRoomTypeId(roomid)==2) ? "\n4-местный: " + formatter.format(PriceSum4) : "") , Toast.LENGTH_LONG).show();

            return list;
        }
        /**
         * Repaints the change between the last and current selection for bookings, free cells,
         * date headers and room cells. Each old view is restored first and each new one painted
         * after, so a view in both lists ends up highlighted. Then it picks the floating button.
         */
        void refresh() {

            // Previously picked bookings return to their own color, on every bar of each.
            for (int i = 0; i < selectedOrderId.size(); i++) {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Orders.orderRooms.get(selectedOrderId.get(i)).getColor());
                gd.setStroke(1, Color.BLACK);

                for (int j = 0; j < Orders.orderRooms.get(selectedOrderId.get(i)).getViewOnTable().size(); j++) {
                    setBackground(Orders.orderRooms.get(selectedOrderId.get(i)).getViewOnTable().get(j), gd);
                }
            }

            for (int i = 0; i < selectOrderId.size(); i++) {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.parseColor(Constant.colorTablSelectedRoom));
                gd.setStroke(1, Color.BLACK);

                for (int j = 0; j < Orders.orderRooms.get(selectOrderId.get(i)).getViewOnTable().size(); j++) {
                    setBackground(Orders.orderRooms.get(selectOrderId.get(i)).getViewOnTable().get(j), gd);
                }
            }

            // The current lists become the last-painted ones for the next call.
            selectedOrderId.clear();
            selectedOrderId.addAll(selectOrderId);

            for (int i = 0; i < selected.size(); i++) {
                // Old free cells that are still selected are skipped, so price text written by
                // getRoute survives; the rest go back to white with no text.
                if (select.contains(selected.get(i))) continue;
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.WHITE);
                gd.setStroke(1, Color.BLACK);
                setBackground(selected.get(i), gd);
                ((TextView) selected.get(i)).setText("");
            }

            for (int i = 0; i < select.size(); i++) {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.parseColor(Constant.colorTablSelectedRoom));
                gd.setStroke(1, Color.BLACK);
                setBackground(select.get(i), gd);
            }

            selected.clear();
            selected.addAll(select);

            for (int i = 0; i < selectedDate.size(); i++) {

                GradientDrawable gd = new GradientDrawable();
                gd.setStroke(1, Color.BLACK);
                // Date headers go back to the color saved in colorsDate, or to the table header
                // color when none was saved.
                if (colorsDate.get(selectedDate.get(i)) != null)
                    gd.setColor(Color.parseColor(colorsDate.get(selectedDate.get(i))));
                else gd.setColor(Color.parseColor(Constant.colorTableHeaderABC));
                setBackground(selectedDate.get(i), gd);
            }

            for (int i = 0; i < selectDate.size(); i++) {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.parseColor(Constant.colorTablSelectedRoom));
                gd.setStroke(1, Color.BLACK);
                setBackground(selectDate.get(i), gd);
            }

            selectedDate.clear();
            selectedDate.addAll(selectDate);

            for (int i = 0; i < selectedRoom.size(); i++) {
                GradientDrawable gd = new GradientDrawable();
                // Room cells carry their Room as tag, which supplies the color to restore.
                gd.setColor(((Room) selectedRoom.get(i).getTag()).getColor());
                gd.setStroke(1, Color.BLACK);
                setBackground(selectedRoom.get(i), gd);
            }

            for (int i = 0; i < selectRoom.size(); i++) {
                GradientDrawable gd = new GradientDrawable();
                gd.setColor(Color.parseColor(Constant.colorTablSelectedRoom));
                gd.setStroke(1, Color.BLACK);
                setBackground(selectRoom.get(i), gd);
            }

            selectedRoom.clear();
            selectedRoom.addAll(selectRoom);

            // The floating button shown depends on the state. It is "next" when orders are picked
            // in mode 304, "move" when a target room is set in mode 305, and "check" once a room's
            // date range is complete; otherwise it is hidden. A new button is built only when
            // fabButton is null.
            if (mode==Constant.ORDERS_MOVE && selectOrderId.size()>0) {
                if (fabButton == null) {

                    fabButton = new FloatingActionButton.Builder(mainTable.activity).withDrawable(getDraw(R.drawable.next)).withButtonColor(Color.WHITE).withGravity(Gravity.END | Gravity.BOTTOM).withMargins(0, 0, 20, 20).withButtonSize(100).create();
                    fabButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Entering the target stage drops the button, so the next refresh with
                            // a target room builds one with the move action.
                            mode = Constant.ORDERS_MOVE_NEXT;
                            Toast.makeText(context, "Режим выбора Номера Назначения", Toast.LENGTH_SHORT).show();
                            if (fabButton != null) fabButton.hideFloatingActionButton();
                            fabButton = null;
                        }
                    });
                }
            } else
            if (mode==Constant.ORDERS_MOVE_NEXT && roomidFORmove!=0) {
                if (fabButton == null) {
                    fabButton = new FloatingActionButton.Builder(mainTable.activity).withDrawable(getDraw(R.drawable.next)).withButtonColor(Color.WHITE).withGravity(Gravity.END | Gravity.BOTTOM).withMargins(0, 0, 20, 20).withButtonSize(100).create();
                    fabButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Calls Orders.MoveOrderRoom with both rooms and groups, clears and
                            // remakes both rooms' data through OrdersTable, resets the selection
                            // and redraws by calling the host's onStart. The host must be an
                            // ActivityOrders for the cast.
                            Orders.MoveOrderRoom(roomid,group1,roomidFORmove,group2);
                            OrdersTable.clearRoomTable(roomid);
                            OrdersTable.clearRoomTable(roomidFORmove);
                            OrdersTable.make(context,roomid,0);
                            OrdersTable.make(context,roomidFORmove,0);
                            clear();
                            ((ActivityOrders)mainTable.activity).onStart();
                        }
                    });
                }
            } else if (date1 != 0 && date2 != 0 && roomid != 0) {
                if (fabButton == null) {
                    fabButton = new FloatingActionButton.Builder(mainTable.activity).withDrawable(getDraw(R.drawable.check)).withButtonColor(Color.WHITE).withGravity(Gravity.END | Gravity.BOTTOM).withMargins(0, 0, 20, 20).withButtonSize(100).create();
                    fabButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            switch (mode) {
                                case Constant.ORDERS_TABLE_DEF:{
                                    // In the default mode the check button opens a new order for
                                    // the room and range, then resets the range and hides the
                                    // button, keeping it for reuse.
                                    Intent i = new Intent(mainTable.activity, ActivityOrder.class);
                                    i.putExtra("date1", date1);
                                    i.putExtra("date2", date2);
                                    i.putExtra("roomid", roomid);
                                    i.putExtra("mode", Constant.ORDERS_TABLE_NEW_ORDER);
                                    mainTable.activity.startActivity(i);
                                    date1 = 0;date2=0;roomid=0;
                                    if (fabButton != null) fabButton.hideFloatingActionButton();
                                }break;
                                case Constant.ORDERS_TABLE_SELECT_ROOM:{
                                    // When picking a room for another screen, the range, room,
                                    // mode and incoming order-room id go back as the result, and
                                    // this screen closes.
                                    Intent i = new Intent();
                                    Log.e("!", "Constant.ORDERS_TABLE_SELECT_ROOM");
                                    i.putExtra("date1", date1);
                                    i.putExtra("date2", date2);
                                    i.putExtra("roomid", roomid);
                                    i.putExtra("mode", mode);
                                    i.putExtra("orderroomid", mainTable.activity.getIntent().getIntExtra("orderroomid", 0));
                                    mainTable.activity.setResult(Activity.RESULT_CANCELED, i);
                                    mainTable.activity.finish();
                                }break;
                            }
                        }
                    });
                } else fabButton.showFloatingActionButton();
            } else {
                if (fabButton != null) fabButton.hideFloatingActionButton();
            }
        }

        /**
         * Drops every pending selection, move group and range, removes the button and the column
         * overlay, then lets refresh() paint the last-painted views back to normal. mode is left
         * as it is.
         */
        public void clear() {
            this.select.clear();
            this.selectDate.clear();
            this.selectRoom.clear();
            this.selectOrderId.clear();
            this.date1 = 0;
            this.date2 = 0;
            this.roomid = 0;
            this.group1.clear();
            this.group2.clear();
            this.roomidFORmove = 0;
            if (fabButton != null) {
                fabButton.hideFloatingActionButton();
                fabButton = null;
            }
            if (this.DividerLine !=null) {
                if (this.DividerLine.getParent() != null)
                    ((ViewGroup) this.DividerLine.getParent()).removeView(this.DividerLine);
            }
            refresh();
        }

        /**
         * Selects whole calendar columns across every room: the first tap picks one day, the
         * second extends it to a range, and a tap after a complete range starts over. Each call
         * rebuilds the translucent overlay over the chosen columns.
         */
        void clickCalendar(OrdersTable.Calend cal) {
            Log.e("!","!!!");
            // A column pick cancels any room range, so no room and none of its cells stay selected
            // from it.
            this.roomid = 0;
            this.select.clear();
            this.selectRoom.clear();
            if (date2 != 0) {
                date1 = 0;
                date2 = 0;
                leftMargin = 0;
                selectDate.clear();
            }
            // Second tap: the range is ordered, every header from the earlier day to the later one
            // is collected, and the overlay start moves left if the tapped column lies left of it.
            if (date1 != 0 && date2 == 0) {

                date2 = cal.date;
                long mDay = date1;
                long mmDay = date2;

                if (mDay > mmDay) {
                    date2 = mDay;
                    date1 = mmDay;
                    long insert = mmDay;
                    mmDay = mDay;
                    mDay = insert;
                }

                this.selectDate.clear();
                selectDate.add(mainTable.calend.get(mDay).view);
                while (mDay < mmDay) {

                    mDay += Func.addDay(1);
                    selectDate.add(mainTable.calend.get(mDay).view);
                }
                if (leftMargin != 0) {
                    if (leftMargin > cal.view.getLeft() + tableA.getWidth() - 1 - scrollX) {
                        leftMargin = cal.view.getLeft() + tableA.getWidth() - 1 - scrollX;
                    }
                }

            }

            if (date1 == 0) {

                date1 = cal.date;
                this.selectDate.add(mainTable.calend.get(date1).view);

                // Overlay start is header left plus corner width, minus 1, minus scroll: a header
                // at 400 with a 120-wide corner and a scroll of 100 gives 419.
                leftMargin = cal.view.getLeft() + tableA.getWidth() - 1 - scrollX;

            }


            long mDay = date1;
            long mmDay = (date2 == 0) ? date1 : date2;
            if (mDay > mmDay) {
                long insert = date2;
                date2 = date1;
                date1 = insert;
                mmDay = mDay;
                mDay = insert;
            }

            select.clear();

            // Free cells of every room on every day of the range, both ends included, join the
            // highlight; a day whose entry has no free view adds nothing.
            while (mDay <= mmDay) {
                for (Map.Entry<Integer, Room> room : mainTable.room.entrySet()) {
                    if (mainTable.table.get(room.getValue().getId()).get(mDay).vewFree != null)
                        select.add(mainTable.table.get(room.getValue().getId()).get(mDay).vewFree);
                }
                mDay += Func.addDay(1);
            }

            refresh();

            // The old overlay is removed before a new one is added, so there is at most one.
            if (this.DividerLine !=null) {
                if (this.DividerLine.getParent() != null)
                    ((ViewGroup) this.DividerLine.getParent()).removeView(this.DividerLine);
            }

            DividerLine = new View(context);

            // While scrolling, the overlay follows the earlier day's header.
            if (date1 != 0 && date2 != 0) {
                DividerDepend = mainTable.calend.get(Math.min(date1,date2)).view;
            } else {
                DividerDepend = mainTable.calend.get(date1).view;
            }
            LayoutParams lp;

            // The width is the tapped header's width times the number of selected days. The height
            // is this layout's current height, so the overlay covers both header and body.
            lp = new LayoutParams(cal.view.getWidth() * (selectDate.size()), TableMainLayout.this.getHeight());


            lp.leftMargin = leftMargin;
            lp.topMargin = 0;

            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.parseColor(Constant.colorTablSelectedRoom));
            gd.setStroke(1, Color.BLACK);
            setBackground(DividerLine, gd);
            DividerLine.setAlpha(0.5f);

            TableMainLayout.this.addView(DividerLine, lp);
        }

        /**
         * Chooses the move target: the picked bookings form group1, and Orders.getDependsRoom
         * supplies group2 from the target room. The move needs equal room types and no conflict
         * reported by Orders.isBusyGroup. Only then is the target stored, which lets refresh()
         * show the move button.
         */
        void selectRoomGroup2(int roomidFORmove) {
            String text = "Номер назначения " + Rooms.getRoomName(roomidFORmove);
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();

            // group1 is a copy, so the target room's bookings added to the highlight below stay
            // out of it.
            this.group1 = new ArrayList<>(this.selectOrderId);
            this.group2 = Orders.getDependsRoom(roomidFORmove, this.group1);

            if (Rooms.getRoomTypeId(this.roomid) != Rooms.getRoomTypeId(roomidFORmove)) {
                Toast.makeText(context, "Перенос разных типов номеров невозможен", Toast.LENGTH_SHORT).show();
                refresh();
                return;
            }


            if (!Orders.isBusyGroup(this.roomid, this.group1, roomidFORmove, this.group2)) {
                // group2 joins the highlight, so both groups show as selected.
                this.selectOrderId.addAll(group2);
                this.roomidFORmove = roomidFORmove;
            } else
                Toast.makeText(context, "Данный перенос невозможен", Toast.LENGTH_SHORT).show();
            this.refresh();
        }

        /**
         * A tap on a room name is ignored while picking bookings to move, and it picks the target
         * in the target stage. Otherwise it highlights the room and all its free cells across the
         * calendar.
         */
        void clickRoom(Room room) {
            if(mode == Constant.ORDERS_MOVE) {
                return;
            }
            if (mode == Constant.ORDERS_MOVE_NEXT) {
                selectRoomGroup2(room.getId());
                return;
            }

            date1 = 0;
            date2 = 0;
            // roomid is reset to 0, so the next tap on one of this room's cells still counts as a
            // new room in click() and starts a fresh range.
            this.roomid = 0;

            select.clear();
            selectDate.clear();
            selectRoom.clear();
            selectRoom.add(room.getView());
            for (Map.Entry<Long, OrdersTable.Calend> day : mainTable.calend.entrySet()) {
                if (mainTable.table.get(room.getId()).get(day.getValue().date).vewFree != null)
                    select.add(mainTable.table.get(room.getId()).get(day.getValue().date).vewFree);
            }
            refresh();

        }

    }
}
