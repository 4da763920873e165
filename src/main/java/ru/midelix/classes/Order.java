/*
 * Holds one booking in memory: its guest, transport and city ids, its money fields, its booked
 * rooms, its log entries and its payments. It keeps them in step with the database through DB
 * calls. Rooms are added and removed through addOrderRoom and delOrderRoom, which also update the
 * shared Orders.orderRooms map. calcOrderRoomDest sets each room's stay length and move flag from
 * list order; priceCalc calls it before summing daily prices into amount, and discountCalc reads
 * those values. calcStatus compares amount with payments; save and delEmpty write on a background
 * thread, payment methods on the caller's thread.
 */
package ru.midelix.classes;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;
import android.util.SparseArray;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.midelix.Cities;
import ru.midelix.DB;
import ru.midelix.Func;
import ru.midelix.Guests;
import ru.midelix.Orders;
import ru.midelix.Rooms;
import ru.midelix.Transports;

public class Order {

    private int id;
    private int guestid;
    private long datereg;
    private int transportid;
    private String transportnumber="";
    private String transporttime="";
    private int cityid;
    private String descr="";
    /**
     * Percent taken off each daily price in priceCalc and shown with "%" in getSMSpre;
     * discountCalc overwrites it.
     */
    private int discount;
    /**
     * prepay counts toward the paid total in calcStatus, and pre only decides between the PRE
     * status and no change.
     */
    private int prepay;
    private int pre;
    private int amount;
    private boolean active=true;
    private boolean attention=false;
    private boolean fixroom=false;
    private boolean fixprice=false;
    /**
     * Starts as a booking; calcStatus replaces it from the check-in dates and the payments.
     */
    private int status=Constant.ORDERS_STATUS_BRON;

    /**
     * Order of this list matters: calcOrderRoomDest treats a room as a move when it starts on the
     * previous room's end date.
     */
    private List<OrderRoom> orderrooms=new ArrayList<>();
    private List<LogM> log=new ArrayList<>();
    private List<Payment> payments=new ArrayList<>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getGuestid() {
        return guestid;
    }

    public void setGuestid(int guestid) {
        this.guestid = guestid;
    }

    public long getDatereg() {
        return datereg;
    }

    public void setDatereg(long datereg) {
        this.datereg = datereg;
    }

    public int getTransportid() {
        return transportid;
    }

    public void setTransportid(int transportid) {
        this.transportid = transportid;
    }

    public String getTransporttime() {
        return transporttime;
    }

    public void setTransporttime(String transporttime) {
        this.transporttime = transporttime;
    }

    public String getTransportNumber() {
        return transportnumber;
    }

    public void setTransportNumber(String transportnumber) {
        this.transportnumber = transportnumber;
    }

    public int getCityid() {
        return cityid;
    }

    public void setCityid(int cityid) {
        this.cityid = cityid;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public int getDiscount() {
        return discount;
    }

    public void setDiscount(int discount) {
        this.discount = discount;
    }

    public int getPrepay() {
        return prepay;
    }

    public void setPrepay(int prepay) {
        this.prepay = prepay;
    }

    public int getPre() {
        return pre;
    }

    public void setPre(int pre) {
        this.pre = pre;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isAttention() {
        return attention;
    }

    public void setAttention(boolean attention) {
        this.attention = attention;
    }

    public boolean isFixroom() {
        return fixroom;
    }

    public void setFixroom(boolean fixroom) {
        this.fixroom = fixroom;
    }

    public boolean isFixprice() {
        return fixprice;
    }

    public void setFixprice(boolean fixprice) {
        this.fixprice = fixprice;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<OrderRoom> getOrderrooms() {
        return orderrooms;
    }

    public List<LogM> getLog() {
        return log;
    }

    public void setLog(List<LogM> log) {
        this.log = log;
    }

    public List<Payment> getPayments() {
        return payments;
    }

    /**
     * With no guest attached (guestid 0) returns "" without a lookup.
     */
    public String getPhoneByPosition(int index) {
        if(guestid==0)return "";
        else return Guests.getPhoneName(guestid,index);
    }

    /**
     * Inserts the room row first so the in-memory room gets its generated id, then registers it in
     * Orders.orderRooms under that id and in this order's list; returns the new id.
     */
    public int addOrderRoom(int orderid){
        OrderRoom or=new OrderRoom();
        int orid=DB.addOrderRoom(orderid);
        or.setId(orid);
        or.setOrderid(id);
        or.setOrder(this);
        Orders.orderRooms.put(or.getId(),or);
        this.orderrooms.add(or);
        return or.getId();
    }

    /**
     * After the rooms go, only the link and money fields and fixroom are reset; descr,
     * transporttime, attention and fixprice stay, so delEmpty removes the order only if descr and
     * transporttime were already empty.
     */
    public void delete(){
        // delOrderRoom removes from orderrooms, so walk the list from the end
        for(int i=orderrooms.size()-1;i>=0;i--){
            delOrderRoom(orderrooms.get(i).getId());
        }
        guestid=0;
        transportid=0;
        cityid=0;
        discount=0;
        prepay=0;
        pre=0;
        fixroom=false;
        delEmpty();
    }

    /**
     * The database row is deleted even when orid is not in this order's list; returns the removed
     * room's roomid, or 0 when not found, then clears the order's token as save also does.
     */
    public int delOrderRoom(int orid){
        DB.delOrderRoom(orid);
        int roomid=0;
        for(int i=0;i<orderrooms.size();i++){
            if(orderrooms.get(i).getId()==orid){
                roomid=orderrooms.get(i).getRoomid();
                orderrooms.remove(i);
                break;
            }
        }
        Orders.orderRooms.remove(orid);
        DB.clearTokenOrder(id);
        return roomid;
    }

    /**
     * Does nothing when the auto-discount day threshold is 0; it reads the dest and move values
     * that calcOrderRoomDest sets. It walks rooms in order, adding a move room's dest to the
     * running stay and restarting at a room that is not a move. discount is reset on every room,
     * so the last room's chain decides. Example: threshold 7, room A with dest 4 then move room B
     * with dest 3 gives 7, so the auto value applies. Any room of type 3 forces 0 and stops.
     */
    public void discountCalc(){
        if(Stp.getAutoDiscountDay()==0)return;
        float dest=0;
        for(int i=0;i<orderrooms.size();i++) {
            OrderRoom or=orderrooms.get(i);
            if(or.getRoomtypeid()==3){
                discount=0;
                return;
            }
            if (or.isMove()){
                dest=dest+or.getDest();
            }else {
                dest=or.getDest();
            }
            Log.e("@",dest+" - "+Stp.getAutoDiscountDay());
            if(dest>=Stp.getAutoDiscountDay())discount=Stp.getAutoDiscountValue();
            else discount=0;
        }
    }

    /**
     * Undiscounted price of the check-in date of each room that is not a move, so a stay split by
     * moves is charged one first day.
     */
    private int getPriceFirstDay(){
        int sum=0;
        for(int i=0;i<orderrooms.size();i++){
            OrderRoom or=orderrooms.get(i);
            if(or.isMove()==false) sum+=Rooms.getPriceByDay(or.getRoomtypeid(),or.getDate1(),or.getPeople1(),or.getPeople2(),or.getPeople3(),or.getDops(),false);
        }
        return sum;
    }

    /**
     * Rebuilds each room's price text and, unless fixprice is set, amount. Rooms of type 0 add
     * nothing. The discount uses integer division by 100: price 2550 at 10% gives 2550/100=25,
     * 25*10=250, so 2300 per day. A price below 100 gets no discount.
     */
    public void priceCalc(){
        int sum=0;
        calcOrderRoomDest();
        for(int i=0;i<orderrooms.size();i++){
            OrderRoom or=orderrooms.get(i);
            // Groups days by discounted daily price: the key is the price and the value is the
            // days at that price, with halves for early or late hours. It feeds the "N сут. * P
            // р." text.
            SparseArray<Double> pricearray=new SparseArray<>();
            int priceday;
            // Charged days including halves; per-day extras are multiplied by it.
            float cdays=0;
            or.setPriceDescr("");
            StringBuilder pricedescr=new StringBuilder();
            if(or.getRoomtypeid()==0)continue;
            long d1=or.getDate1();
            long d2=or.getDate2();
            //первый и последний день подсчитываем половину и только пол цены даже если переезд
            if(or.getTime1()<Stp.getOrder_in()){
                priceday=Rooms.getPriceByDay(or.getRoomtypeid(), d1,or.getPeople1(),or.getPeople2(),or.getPeople3(),or.getDops(),false);
                priceday-=priceday/100*discount;
                sum+=priceday/2;
                cdays+=0.5;
                if(pricearray.get(priceday)==null)pricearray.put(priceday,0.5);
                else pricearray.put(priceday,pricearray.get(priceday)+0.5);
            }
            // One full price per night, from date1 up to but not including date2.
            for(long date=d1;date<d2;date+=Func.addDay(1)){
                priceday=Rooms.getPriceByDay(or.getRoomtypeid(),date,or.getPeople1(),or.getPeople2(),or.getPeople3(),or.getDops(),false);
                priceday-=priceday/100*discount;
                sum+=priceday;
                cdays+=1;
                if(pricearray.get(priceday)==null)pricearray.put(priceday,1.0);
                else pricearray.put(priceday,pricearray.get(priceday)+1);
            }
            // Check-out after the configured hour adds half of the departure day's price.
            if(or.getTime2()>Stp.getOrder_out()){
                priceday=Rooms.getPriceByDay(or.getRoomtypeid(),d2,or.getPeople1(),or.getPeople2(),or.getPeople3(),or.getDops(),false);
                priceday-=priceday/100*discount;
                sum+=priceday/2;
                cdays+=0.5;
                if(pricearray.get(priceday)==null)pricearray.put(priceday,0.5);
                else pricearray.put(priceday,pricearray.get(priceday)+0.5);
            }
            for (int i2=0;i2<pricearray.size();i2++){
                // A day count of 2.0 prints as "2", while 0.5 and 1.5 print unchanged.
                pricedescr.append(pricearray.valueAt(i2).toString().replace(".0",""));
                pricedescr.append(" сут. * ");
                pricedescr.append(pricearray.keyAt(i2));
                pricedescr.append(" р.; ");
            }
            //допы пишем если не входят в цену(addtoprice)
            if(or.getDops().size()>0){
                boolean hd=false;
                for(int i2=0;i2<or.getDops().size();i2++){
                    if(Rooms.isDopAddtoprice(or.getDops().keyAt(i2)))continue;
                    if(hd==false) {
                        pricedescr.append("Доп: ");
                        hd=true;
                    }
                    // Per-day extras add price*cdays*count, cast back to int by the compound
                    // assignment: price 100, cdays 2.5 and count 1 add 250.
                    if(Rooms.isDopEachday(or.getDops().keyAt(i2))){
                        pricedescr.append(cdays);
                        pricedescr.append("*");
                        pricedescr.append(Rooms.getDopPrice(or.getDops().keyAt(i2)));
                        pricedescr.append(" р.");
                        pricedescr.append((Rooms.isDopCount(or.getDops().keyAt(i2)))?" * "+or.getDops().valueAt(i2):"");
                        pricedescr.append("; ");
                        sum+=Rooms.getDopPrice(or.getDops().keyAt(i2))*cdays*or.getDops().valueAt(i2);
                    }else{
                        pricedescr.append(Rooms.getDopPrice(or.getDops().keyAt(i2)));
                        pricedescr.append(" р.");
                        pricedescr.append((Rooms.isDopCount(or.getDops().keyAt(i2)))?" * "+or.getDops().valueAt(i2):"");
                        pricedescr.append("; ");
                        sum+=Rooms.getDopPrice(or.getDops().keyAt(i2))*or.getDops().valueAt(i2);
                    }
                }
            }
            or.setPriceDescr(pricedescr.toString());
        }
        // With fixprice set the texts still update, but amount keeps its manual value.
        if(fixprice==false)amount=sum;
    }

    /**
     * Each room's dest is its whole days between date1 and date2, plus 0.5 for an early check-in
     * and 0.5 for a late check-out; three days apart with an early check-in gives 3.5. A room
     * missing a date keeps dest 0. discountCalc and getPriceFirstDay read the move flags set here.
     */
    public void calcOrderRoomDest(){
        for(int i=0;i<orderrooms.size();i++) {
            OrderRoom or = orderrooms.get(i);
            or.setDest(0);
            // The first room, and a room after one with a missing date, start a stay.
            if(i==0||orderrooms.get(i-1).getDate1()==0||orderrooms.get(i-1).getDate2()==0)or.setMove(false);
            if(or.getDate1()==0||or.getDate2()==0)continue;
            // Integer division by a day in milliseconds drops any partial day.
            or.addDest((or.getDate2()-or.getDate1())/86400000);
            if(or.getTime1()<Stp.getOrder_in())or.addDest(0.5);
            if(or.getTime2()>Stp.getOrder_out())or.addDest(0.5);
            // The list order matters: a room is a move when its date1 equals the previous room's
            // date2. The first room's flag is cleared above.
            if((i+1)!=orderrooms.size()){
                OrderRoom orn = orderrooms.get(i + 1);
                orn.setMove(or.getDate2() == orn.getDate1());
            }
        }
    }

    /**
     * Returns at once; the background thread reads the fields when it runs, not when save is
     * called. Each save writes a null token. Rooms and payments are not written here.
     */
    public void save(){
        new Thread(new Runnable() {
            public void run() {
                ContentValues cv=new ContentValues();
                cv.put("guestid",guestid);
                cv.put("datereg",datereg);
                cv.put("transportid",transportid);
                cv.put("transporttime",transporttime);
                cv.put("transportnumber",transportnumber);
                cv.put("cityid",cityid);
                cv.put("descr",descr);
                cv.put("discount",discount);
                cv.put("prepay",prepay);
                cv.put("pre",pre);
                cv.put("attention",attention);
                cv.put("fixroom",fixroom);
                cv.put("fixprice",fixprice);
                cv.put("active",active);
                cv.put("amount",amount);
                cv.putNull("token");
                DB.save("orders",id,cv);
            }
        }).start();
    }

    /**
     * Compares dates in whole seconds, with the difference cast to int.
     */
    class date_asc implements Comparator<LogM> {
        @Override
        public int compare(LogM lhs, LogM rhs) {
            return (int) (lhs.getDate()/1000-rhs.getDate()/1000);
        }
    }

    /**
     * Each entry is written to the database with the current time, but only SMS, WA and WO_SMS
     * types are also appended to the in-memory log.
     */
    public void setLog(String logname,String msg,int t){
        LogM l=new LogM();
        l.setMsg(msg);
        l.setType(logname);
        l.setT(t);
        l.setDate(Calendar.getInstance(Locale.getDefault()).getTimeInMillis());
        DB.createLog(l.getType(),l.getMsg(),l.getDate(),id,t);
        if(t==Constant.LOG_SMS||t==Constant.LOG_WA||t==Constant.LOG_WO_SMS)log.add(l);
    }

    /**
     * Builds a booking message with one line per room giving type, dates and hours, then discount,
     * total and the prepayment v as currency without fractions. When v is 0 it ends there;
     * otherwise it appends numberAccount and, if withTerms, cancellation terms per room type.
     */
    public String getSMSpre(int v,String numberAccount,boolean withTerms){
        NumberFormat countformat=NumberFormat.getCurrencyInstance(Locale.getDefault());
        countformat.setMaximumFractionDigits(0);
        StringBuilder text=new StringBuilder();
        text.append("Бронирование ").append(Stp.getOrgName()).append(":").append("\n");
        // Rooms per type id; two rooms of one type make the non-refundable sum in the terms twice
        // that type's per-room value.
        Map<Integer,Integer> ca=new HashMap<>();
        for(int i=0;i<orderrooms.size();i++){
            OrderRoom or=orderrooms.get(i);
            if (ca.get(or.getRoomtypeid()) == null)ca.put(or.getRoomtypeid(),1);
            else ca.put(or.getRoomtypeid(),ca.get(or.getRoomtypeid()) + 1);
            // For types with a place count, the line starts with 3 or 2 places, plus "+n" for
            // extra places, then the type name in lower case.
            if(orderrooms.get(i).getRoomType().isParseplace()){
                if(orderrooms.get(i).is3Place()) text.append("3");
                else text.append("2");
                if(orderrooms.get(i).isDopPlace()) text.append("+").append(orderrooms.get(i).getDopPlaceCount());
                text.append(" местн. ").append(Rooms.getRoomTypeName(or.getRoomtypeid()).toLowerCase());
            }else{
                text.append(Rooms.getRoomTypeName(or.getRoomtypeid()));
            }
            text.append(" ").append(Func.getStringDayMonthName(or.getDate1())).append(" ").append(or.getTime1()).append(":00 - ").append(Func.getStringDayMonthName(or.getDate2())).append(" ").append(or.getTime2()).append(":00").append("\n");
        }
        if(discount!=0)text.append("Скидка ").append(discount).append("%").append("\n");
        text.append("Итого: ").append(countformat.format(amount)).append("\n");
        text.append("Предоплата: ").append(countformat.format(v));
        if(v==0)return text.toString();
        text.append("\n");
        text.append(numberAccount);
        if(withTerms){
            text.append("\n");
            text.append("Условия отмены: при отмене бронирования ");
            // With several room types, each type's terms go on their own line, led by its name.
            if(ca.size()>1)text.append("\n");
            for(Map.Entry<Integer,Integer> entry:ca.entrySet()){
                Log.e("!!!",""+entry.getValue());
                if(ca.size()>1) text.append(Rooms.getRoomTypeName(entry.getKey())).append(": ");
                text.append(" более чем");
                text.append(" за ").append(Rooms.getRoomTypeReturnBefor(entry.getKey()));
                text.append(" до заезда не подлежат возврату ");
                text.append(entry.getValue()*Rooms.getRoomTypeNotReturn(entry.getKey()));
                text.append(" руб., ");
                if(ca.size()>1)text.append("\n");
            }
            text.append("в иных случаях не возвращается вся сумма предоплаты.");
        }
        return text.toString();
    }

    /**
     * The first-day total from getPriceFirstDay, with no discount applied.
     */
    public int generatePre()
    {
        return getPriceFirstDay();
    }

    /**
     * Does nothing for an order without rooms. If the latest check-in is ahead, full payment
     * (payments plus prepay reaching amount) gives PREPAY. Otherwise a nonzero pre gives PRE, a
     * nonzero prepay then overrides it to PREPAY, and with both 0 the status is kept. Once that
     * date has passed, the result is PREPAY if fully paid, else PRE. Room colors and views refresh
     * afterwards.
     */
    public void calcStatus(){
        if(orderrooms.size()==0)return;
        long date1=0;
        // date1 ends up as the latest check-in date among the rooms.
        for(OrderRoom or:orderrooms)if(date1==0||date1<or.getDate1())date1=or.getDate1();
        long now=Calendar.getInstance(Locale.getDefault()).getTimeInMillis();
        if(date1>now){
            if(getTotalPayments()+prepay>=amount) status=Constant.ORDERS_STATUS_BRON_PREPAY;
            else {
                if(pre!=0) status=Constant.ORDERS_STATUS_BRON_PRE;
                if(prepay!=0) status=Constant.ORDERS_STATUS_BRON_PREPAY;
            }
        }else{
            if(getTotalPayments()+prepay>=amount) status=Constant.ORDERS_STATUS_BRON_PREPAY;
            else status=Constant.ORDERS_STATUS_BRON_PRE;
        }
        for(OrderRoom or:orderrooms){
            or.calcColor();
            or.updateView();
        }
    }

    /**
     * Removes the order only when every listed field is empty and it has no rooms; attention and
     * fixprice are not checked. The map entry goes at once and the database delete runs on a
     * background thread.
     */
    public void delEmpty(){
        if(guestid==0&&transportid==0&&cityid==0&&discount==0&&prepay==0&&pre==0&&!fixroom&&transporttime.isEmpty()&&descr.isEmpty()){
            if(orderrooms.size()!=0)return;
            Orders.orders.remove(id);
            new Thread(new Runnable() {
                public void run() {
                    DB.deleteOrder(id);
                }
            }).start();
        }
    }

    /**
     * Merges this order's log rows from the database with the guest's log, if a guest is attached.
     * It sorts them by ascending date and maps each row to "main" (type and message) and "dop"
     * (date and time). The local list shadows the field, so in-memory entries are not used.
     */
    public List<Map<String, String>> getLogList() {
        List<Map<String, String>> listHm = new ArrayList<>();
        List<LogM> log = new ArrayList<>();
        Cursor cur = DB.getOrderLog(id,true,null);
        while (cur.moveToNext()) {
            LogM l=new LogM();
            l.setDate(cur.getLong(cur.getColumnIndex("date")));
            l.setT(cur.getInt(cur.getColumnIndex("t")));
            l.setType(cur.getString(cur.getColumnIndex("type")));
            l.setMsg(cur.getString(cur.getColumnIndex("msg")));
            log.add(l);
        }
        cur.close();
        if(guestid!=0) log.addAll(Guests.getAllLog(guestid));
        Collections.sort(log,new Order.date_asc());
        for (int i=0;i<log.size();i++){
            Map<String, String> hm = new HashMap<String, String>();
            hm.put("main", log.get(i).getType()+". "+log.get(i).getMsg());
            hm.put("dop", Func.getStringDateTime(log.get(i).getDate()));
            listHm.add(hm);
        }
        return listHm;
    }

    /**
     * Sum of the in-memory payment counts, 0 when there are none.
     */
    public int getTotalPayments(){
        int s=0;
        for(Payment p:payments){
            s+=p.getCount();
        }
        return s;
    }

    /**
     * The payment is stamped with the current time, inserted to obtain its id, then appended.
     */
    public void addPayment(int count){
        Payment p=new Payment();
        p.setDate(Func.getNow());
        p.setCount(count);
        p.setId(DB.addPayment(id,p.getDate(),p.getCount()));
        payments.add(p);
        DB.clearTokenOrder(id);
    }

    /**
     * An unknown id returns 0, the same as a zero payment.
     */
    public int getPaymentCount(int paymentId){
        for(Payment p:payments){
            if(p.getId()==paymentId) return p.getCount();
        }
        return 0;
    }

    /**
     * The database row is updated even when the id is not in the in-memory list.
     */
    public void editPayment(int paymentId,int count){
        for(Payment p:payments){
            if(p.getId()==paymentId) {
                p.setCount(count);
                break;
            }
        }
        ContentValues cv=new ContentValues();
        cv.put("count",count);
        DB.update("payments",cv,"id = "+paymentId);
        DB.clearTokenOrder(id);
    }

    /**
     * The database row is deleted even when the id is not in the in-memory list.
     */
    public void deletePayment(int paymentId){
        for(int i=0;i<payments.size();i++){
            if(payments.get(i).getId()==paymentId) {
                payments.remove(i);
                break;
            }
        }
        DB.deletePayment(paymentId);
        DB.clearTokenOrder(id);
    }

    public List<String> getPhoneList(){
        return Guests.getPhoneList(guestid);
    }

    public Guest getGuest(){
        return Guests.getGuest(getGuestid());
    }

    public Transport getTransport(){
        return Transports.getTransport(getTransportid());
    }

    public City getCity(){
        return Cities.getCity(getCityid());
    }

    /**
     * id as text, formatted date, and count as currency in the default locale.
     */
    public List<Map<String, String>> getPaymentList(){
        NumberFormat discountformat= NumberFormat.getCurrencyInstance(Locale.getDefault());
        List<Map<String, String>> listHm = new ArrayList<>();
        Map<String, String> hm;
        for(Payment p:payments){
            hm = new HashMap<String, String>();
            hm.put("id",""+p.getId());
            hm.put("date",Func.getStringDate(p.getDate()));
            hm.put("count",discountformat.format(p.getCount()));
            listHm.add(hm);
        }
        return listHm;
    }

}
