/*
 * Builds one dialog whose content, buttons and result depend on the "Type" argument, and reports
 * the user's choice to the host activity through the listener bound in onAttach. newInstance
 * stores Type, Msg, Title, CountBtn, Dop and DopId as arguments. onCreateDialog reads them to
 * build the root view v and the button set, and it fills fields such as descr, spinnerPhone,
 * textViewSms, mSelectedItems and peoples. The click handlers later read those fields, so each
 * field only holds a value for the Types that create it. onStart hides the keyboard for the two
 * prepayment types, and onResume stretches report dialogs to full screen.
 */
package ru.midelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.widget.TextViewCompat;

import java.text.NumberFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.midelix.classes.Constant;
import ru.midelix.classes.Dop;
import ru.midelix.classes.PeopleAdapter;
import ru.midelix.classes.Stp;
import ru.midelix.classes.TablePeriod;

/**
 * Implements DialogInterface.OnClickListener so that the positive, negative and neutral builder
 * buttons all go to onClick(DialogInterface, int), which then dispatches on Type.
 */
public class FrgDialog extends DialogFragment implements android.content.DialogInterface.OnClickListener {

    /**
     * descr is created only for SELECT_PRE, SELECT_PREPAY and SELECT_ADDPHONE, and phone only for
     * SELECT_ADDPHONE. The SMS handlers check descr for null and send "" when it was never built.
     */
    private EditText descr, phone;
    /**
     * Set only for SELECT_FIO. The positive button reads its text as the result.
     */
    private AutoCompleteTextView acFIO;
    /**
     * Built for CANCEL_ORDER, SELECT_PRE and SELECT_PREPAY. Its selected position picks the phone
     * from the order at DopId, both in the SMS/WhatsApp buttons and in the neutral button.
     */
    private Spinner  spinnerPhone;
    /**
     * Non-null only for SELECT_PRE. updatePreSmsText uses this as its signal to rebuild the SMS
     * text from the amount, the invoice and the checkbox.
     */
    private Spinner spinnerInvoice;
    /**
     * Created only for SELECT_FIO. It receives an adapter only when a global phone number is set
     * and Dop is empty.
     */
    private ListView lv;
    /**
     * Bound in onAttach. Every result, whether from a button or an inline click, goes out through
     * this listener.
     */
    private onSomeEventListener someEventListener;
    /**
     * Both buttons are reassigned each time getSMSButton runs, so these fields point to the last
     * row it built.
     */
    private ImageButton btnSMS;
    private ImageButton btnWA;
    /**
     * Root content view for the current Type, or null when the Type builds none, in which case the
     * dialog shows only its title, message and buttons. CheckPIN, keybProc and onClick reach child
     * widgets through it.
     */
    private View v = null;
    /**
     * Editable SMS text, sent as the last value by the SMS, WhatsApp and neutral handlers.
     */
    private EditText textViewSms;
    /**
     * Only exists for SELECT_PRE. Its state is the third argument passed to getSMSpre.
     */
    private CheckBox isCancelOrder;

    /**
     * The same two drawable instances become the background of many cells. Changing their color or
     * stroke changes every view that uses them.
     */
    private GradientDrawable gd_normal = new GradientDrawable();
    private GradientDrawable gd_selected = new GradientDrawable();
    /**
     * Keyed by service id and filled in SELECT_DOPS. Each value is the same SI object that is set
     * as the tag on that row's buttons, so clicks and the OK handler share one counter.
     */
    private SparseArray<SI> mSelectedItems = new SparseArray<>();
    /**
     * Keys 1 to 3 are the three rows of SELECT_PEOPLE. Each P holds the chosen count and the
     * currently highlighted cell.
     */
    private LinkedHashMap<Integer, P> peoples = new LinkedHashMap<>();

    /**
     * Stores every parameter in the arguments Bundle, so the values are still there if the
     * fragment is recreated. Type chooses the content, and CountBtn chooses the buttons: 1, 2, 5,
     * 6, 7 and 8 are handled, and any other value gives no buttons. Dop is a prefill string whose
     * format depends on Type. DopId is the key into Orders.orders or Orders.orderRooms and is
     * echoed back in many results.
     */
    public static FrgDialog newInstance(int Type, String Msg, String Title, int CountBtn, String Dop, int DopId) {

        FrgDialog myFragment = new FrgDialog();
        Bundle args = new Bundle();
        args.putString("Msg", Msg);
        args.putInt("Type", Type);
        args.putString("Title", Title);
        args.putInt("CountBtn", CountBtn);
        args.putString("Dop", Dop);
        args.putInt("DopId", DopId);
        myFragment.setArguments(args);

        return myFragment;

    }

    /**
     * Runs only for SELECT_PRE and SELECT_PREPAY, whose layouts hold a numeric EditText. It sets
     * the window to keep the keyboard hidden and also hides it explicitly for the focused view. A
     * NullPointerException from a missing dialog, window or activity is only printed.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (getArguments().getInt("Type") == Constant.SELECT_PRE ||
                getArguments().getInt("Type") == Constant.SELECT_PREPAY) {
            try {
                if (getDialog().getWindow() != null) {
                    getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // getCurrentFocus can be null when nothing has focus. In that case only the window
                // soft-input mode applies.
                View view = getDialog().getCurrentFocus();
                if (view != null && imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (NullPointerException npe) {
                npe.printStackTrace();
            }
        }

    }

    /**
     * Builds a horizontal row with an SMS image button and a WhatsApp image button. Each click
     * looks up the phone at the spinner's selected position in the order at DopId, then sends
     * Type, a channel code (1 for SMS, 2 for WhatsApp), the phone, the descr text or "", and the
     * SMS text, and dismisses. spinnerPhone must already exist, and every caller creates it first.
     */
    private View getSMSButton() {
        final LinearLayout ll = new LinearLayout(getActivity());
        ll.setOrientation(LinearLayout.HORIZONTAL);
        btnSMS = new ImageButton(getActivity());
        btnWA = new ImageButton(getActivity());
        btnWA.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.whatsapp));
        btnWA.setBackgroundColor(Color.TRANSPARENT);
        btnSMS.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.sms));
        btnSMS.setBackgroundColor(Color.TRANSPARENT);

        btnSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getPhoneByPosition receives the spinner position as is. If the spinner has no
                // selection, that position is Spinner's INVALID_POSITION (-1).
                String ph = Orders.orders.get(getArguments().getInt("DopId")).getPhoneByPosition(spinnerPhone.getSelectedItemPosition());
                someEventListener.someEvent(getArguments().getInt("Type"), 1, ph, (descr!=null?descr.getText().toString():""), textViewSms.getText().toString());
                getDialog().dismiss();
            }
        });
        btnWA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ph = Orders.orders.get(getArguments().getInt("DopId")).getPhoneByPosition(spinnerPhone.getSelectedItemPosition());
                someEventListener.someEvent(getArguments().getInt("Type"), 2, ph, (descr!=null?descr.getText().toString():""), textViewSms.getText().toString());
                getDialog().dismiss();
            }
        });

        ll.addView(btnSMS);
        ll.addView(btnWA);
        return ll;
    }

    /**
     * Runs on every resume, so the full-screen size is applied again each time the dialog comes
     * back to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();

        switch (getArguments().getInt("Type")) {
            case Constant.SELECT_PRICES:
            case Constant.SELECT_REPORT_BRON:
            case Constant.SELECT_REPORT_IN:
            case Constant.SELECT_REPORT_IN_ALL:
            case Constant.SELECT_REPORT_PROC_IN:
            case Constant.SELECT_REPORT_PROC_IN_NOW:
                // Reports are shown full screen
                ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                // Window.getAttributes returns WindowManager.LayoutParams, so the cast back to
                // that type holds.
                getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
                break;
        }

    }

    /**
     * Builds the AlertDialog. setCancelable(false) means the back key and outside taps do not
     * close it, so it closes only through a button or an inline handler that calls dismiss. Title
     * and message are set only when non-empty, and the "" default covers a missing key. The switch
     * then builds v for the Type, and the CountBtn checks add buttons.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        setCancelable(false);
        // Created before the switch because getSMSButton's handlers and the neutral button read it
        // for several Types.
        textViewSms = new EditText(getActivity());
        if (!getArguments().getString("Title", "").isEmpty()) {
            builder.setTitle(getArguments().getString("Title"));
        }
        if (!getArguments().getString("Msg", "").isEmpty()) {
            builder.setMessage(getArguments().getString("Msg"));
        }
        switch (getArguments().getInt("Type")) {
            // Vertical layout with the phone spinner and SMS/WhatsApp row on top and the editable
            // cancel-SMS text below. spinnerInvoice is null for this Type, so updatePreSmsText
            // leaves the text as set and only resets the WhatsApp button.
            case Constant.CANCEL_ORDER:
                v = new LinearLayout(getActivity());
                ((LinearLayout) v).setOrientation(LinearLayout.VERTICAL);

                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Margins are in pixels, giving a 20 px gap above each child.
                llp.setMargins(0, 20, 0, 0);

                ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, Orders.orders.get(getArguments().getInt("DopId")).getPhoneList());
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerPhone = new Spinner(getActivity());
                spinnerPhone.setAdapter(spinnerArrayAdapter);
                spinnerPhone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Changing the phone calls updatePreSmsText, which resets the WhatsApp
                        // button.
                        updatePreSmsText(); }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });
                LinearLayout ll = new LinearLayout(getActivity());
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.addView(spinnerPhone);
                ll.addView(getSMSButton());
                ((LinearLayout) v).addView(ll, llp);
                TextViewCompat.setTextAppearance(textViewSms, android.R.style.TextAppearance_Medium);
                textViewSms.setPadding(10, 10, 10, 10);
                textViewSms.setText(Orders.getSMStextCancel());
                ((LinearLayout) v).addView(textViewSms, llp);
                // Called after getSMSButton so that btnWA exists, because updatePreSmsText always
                // touches it.
                updatePreSmsText();
                break;
            // Phone row, a numeric amount field prefilled from generatePre, an invoice spinner, a
            // cancel checkbox and the SMS text. Any change to the amount, invoice or checkbox
            // rebuilds the SMS text and overwrites manual edits. Here the phone spinner's listener
            // does nothing, unlike the other two SMS Types.
            case Constant.SELECT_PRE:
                v = new LinearLayout(getActivity());
                ((LinearLayout) v).setOrientation(LinearLayout.VERTICAL);

                llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp.setMargins(0, 20, 0, 0);

                spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, Orders.orders.get(getArguments().getInt("DopId")).getPhoneList());
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerPhone = new Spinner(getActivity());
                spinnerPhone.setAdapter(spinnerArrayAdapter);
                spinnerPhone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });
                descr = new EditText(getActivity());
                // Digits-only input, so updatePreSmsText can parse the text with Integer.parseInt.
                // An empty field is treated as 0 there.
                descr.setInputType(InputType.TYPE_CLASS_NUMBER);
                descr.setText(String.valueOf(Orders.orders.get(getArguments().getInt("DopId")).generatePre()));
                // The watcher is added after setText, so the prefill does not call
                // updatePreSmsText before spinnerInvoice, isCancelOrder and btnWA exist.
                descr.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}

                    @Override
                    public void afterTextChanged(Editable s) {
                        updatePreSmsText();
                    }
                });
                // Invoicies.getList gives the labels. updatePreSmsText maps the selected position
                // back through Invoicies.getValue.
                ArrayAdapter<String> spinnerArrayAdapterInvoice = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, Invoicies.getList());
                spinnerArrayAdapterInvoice.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerInvoice = new Spinner(getActivity());
                spinnerInvoice.setAdapter(spinnerArrayAdapterInvoice);
                spinnerInvoice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        updatePreSmsText();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                });

                TextViewCompat.setTextAppearance(textViewSms, android.R.style.TextAppearance_Medium);
                textViewSms.setPadding(10, 10, 10, 10);

                ll = new LinearLayout(getActivity());
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.addView(spinnerPhone);
                ll.addView(getSMSButton());
                // Checked by default, so the first text built at the end of this case is the one
                // with cancellation.
                isCancelOrder = new CheckBox(getActivity());
                isCancelOrder.setChecked(true);
                isCancelOrder.setText("Отмена бронирования");
                isCancelOrder.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        updatePreSmsText();
                    }
                });

                ((LinearLayout) v).addView(ll, llp);
                ((LinearLayout) v).addView(descr, llp);
                ((LinearLayout) v).addView(spinnerInvoice, llp);
                ((LinearLayout) v).addView(isCancelOrder, llp);
                ((LinearLayout) v).addView(textViewSms, llp);
                // Builds the first SMS text once every input it reads is in place.
                updatePreSmsText();

                break;
            // Same phone row, an amount field prefilled from the order's getPre, and the success
            // SMS text. The amount field has no watcher and spinnerInvoice stays null, so editing
            // the amount does not change the SMS text. updatePreSmsText only resets the WhatsApp
            // button.
            case Constant.SELECT_PREPAY:
                v = new LinearLayout(getActivity());
                ((LinearLayout) v).setOrientation(LinearLayout.VERTICAL);

                llp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                llp.setMargins(0, 20, 0, 0);

                spinnerArrayAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, Orders.orders.get(getArguments().getInt("DopId")).getPhoneList());
                spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinnerPhone = new Spinner(getActivity());
                spinnerPhone.setAdapter(spinnerArrayAdapter);
                spinnerPhone.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        updatePreSmsText();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) { }
                });
                ll = new LinearLayout(getActivity());
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.addView(spinnerPhone);
                ll.addView(getSMSButton());
                ((LinearLayout) v).addView(ll, llp);
                descr = new EditText(getActivity());
                descr.setInputType(InputType.TYPE_CLASS_NUMBER);
                descr.setText(String.valueOf(Orders.orders.get(getArguments().getInt("DopId")).getPre()));
                ((LinearLayout) v).addView(descr, llp);
                TextViewCompat.setTextAppearance(textViewSms, android.R.style.TextAppearance_Medium);
                textViewSms.setPadding(10, 10, 10, 10);
                textViewSms.setText(Orders.getSMStextSucs());
                ((LinearLayout) v).addView(textViewSms, llp);
                updatePreSmsText();
                break;
            // One table row with a cell for each TablePeriods entry, each 100 px wide and tagged
            // with its period id. Tapping a cell sends that id as a string and dismisses the
            // dialog.
            case Constant.SELECT_MAIN_TABLE_PERIOD:
                v = new TableLayout(getActivity());

                TableRow trService = new TableRow(getActivity());
                for (Map.Entry<Integer, TablePeriod> entry : TablePeriods.getEntrySet()) {
                    TextView tvService = new TextView(getActivity());
                    // The same gd_normal instance gets the same color and stroke on every pass and
                    // is shared by all cells.
                    gd_normal.setColor(Color.TRANSPARENT);
                    gd_normal.setStroke(1, Color.BLACK);
                    setBackground(tvService, gd_normal);
                    tvService.setGravity(Gravity.CENTER);
                    TextViewCompat.setTextAppearance(tvService, android.R.style.TextAppearance_Large);
                    tvService.setPadding(10, 10, 10, 10);
                    tvService.setText(entry.getValue().getName());
                    tvService.setTag(entry.getValue().getId());
                    tvService.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Here v is the tapped cell, which shadows the field, so getTag gives
                            // that period's id.
                            someEventListener.someEvent(Constant.SELECT_MAIN_TABLE_PERIOD, 0, v.getTag().toString());
                            getDialog().dismiss();
                        }
                    });
                    trService.addView(tvService, new TableRow.LayoutParams(100, ViewGroup.LayoutParams.WRAP_CONTENT));
                }

                TableLayout.LayoutParams tllp = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
                tllp.setMargins(10, 20, 10, 20);
                ((TableLayout) v).addView(trService, tllp);

                break;
            // One inflated items_dop row for each service that is active and available for the
            // room type of the order room at DopId. Counts start from that room's current dops, or
            // 0 when the room has none for the service. Plus and minus buttons edit the shared SI
            // counters, and OK serializes them.
            case Constant.SELECT_DOPS:

                // Formats prices as currency in the device's default locale.
                NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
                v = new LinearLayout(getActivity());
                ((LinearLayout) v).setOrientation(LinearLayout.VERTICAL);

                for (Map.Entry<Integer, Dop> entry : Rooms.getDopEntrySet()) {
                    if (!entry.getValue().isActive()) continue;
                    // Skips services that the room type of orderRooms at DopId does not allow.
                    if (!Orders.orderRooms.get(getArguments().getInt("DopId")).getRoomType().isAvailDop(entry.getValue().getId())) continue;
                    View view = getActivity().getLayoutInflater().inflate(R.layout.items_dop, null);
                    StringBuilder sb = new StringBuilder();
                    sb.append(entry.getValue().getName());
                    sb.append(": ");
                    sb.append(format.format(entry.getValue().getPrice()));
                    ((TextView) view.findViewById(R.id.tvTitle)).setText(sb);
                    SI s = new SI();
                    s.textView = ((TextView) view.findViewById(R.id.tvCount));
                    s.id = entry.getValue().getId();
                    s.iscount = entry.getValue().isIscount();
                    // Starting count is the room's existing quantity for this service id, with 0
                    // as the default.
                    s.count = Orders.orderRooms.get(getArguments().getInt("DopId")).getDops().get(entry.getValue().getId(), 0);
                    // A later entry with the same service id would replace this SI in the map.
                    mSelectedItems.put( entry.getValue().getId(), s );
                    ((TextView) view.findViewById(R.id.tvCount)).setText(String.valueOf(s.count));
                    view.findViewById(R.id.btInc).setTag(s);
                    view.findViewById(R.id.btInc).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SI s = (SI) v.getTag();
                            // Countable services grow by one per tap with no upper bound. Others
                            // are capped at 1: from 0 a tap gives 1, and later taps return early.
                            if (s.iscount) {
                                // Если услуга имеет числовое значение, то увеличиваем
                                mSelectedItems.get(s.id).count++;
                                s.textView.setText(String.valueOf(mSelectedItems.get(s.id).count));
                            } else {
                                // Контечная услуга
                                if (mSelectedItems.get(s.id).count > 0) return;
                                mSelectedItems.get(s.id).count++;
                                s.textView.setText(String.valueOf(mSelectedItems.get(s.id).count));
                            }
                        }
                    });
                    view.findViewById(R.id.btDec).setTag(s);
                    view.findViewById(R.id.btDec).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SI s = (SI) v.getTag();
                            // The counter never goes below 0. At 0, a tap only redraws the 0.
                            if (mSelectedItems.get(s.id).count > 0) mSelectedItems.get(s.id).count--;
                            s.textView.setText(String.valueOf(mSelectedItems.get(s.id).count));
                        }
                    });

                    ((LinearLayout) v).addView(view);
                }

                break;
            // Read-only two-line list of the order's log. Each row map gives "main" for the first
            // line and "dop" for the second.
            case Constant.ORDER_LOG:
                v = new ListView(getActivity());
                SimpleAdapter adapter = new SimpleAdapter(getActivity(), Orders.orders.get(getArguments().getInt("DopId")).getLogList(),
                        android.R.layout.simple_list_item_2, new String[]{"main", "dop"}, new int[]{android.R.id.text1, android.R.id.text2});
                ((ListView) v).setAdapter(adapter);
                break;
            // Report views come ready-built from Rooms and Orders. onResume makes these Types full
            // screen.
            case Constant.SELECT_PRICES:
                v = Rooms.getReportPrice(getActivity());
                break;
            case Constant.SELECT_REPORT_BRON:
                v = Orders.getReportBron(getActivity(), true, true);
                break;
            case Constant.SELECT_REPORT_IN:
                v = Orders.getReportBron(getActivity(), false, true);
                break;
            case Constant.SELECT_REPORT_IN_ALL:
                v = Orders.getReportBron(getActivity(), false, false);
                break;
            case Constant.SELECT_REPORT_PROC_IN:
                v = Orders.getReportProcIn(getActivity(), false);
                break;
            case Constant.SELECT_REPORT_PROC_IN_NOW:
                v = Orders.getReportProcIn(getActivity(), true);
                break;
            // Tapping a record sends SELECT_RECORD_PLAY with its list position and does not
            // dismiss, so the dialog stays open.
            case Constant.SELECT_RECORDS_LIST:
                v = new ListView(getActivity());
                adapter = new SimpleAdapter(getActivity(), Records.getList(),
                        android.R.layout.simple_list_item_1, new String[]{"main"}, new int[]{android.R.id.text1});
                ((ListView) v).setAdapter(adapter);
                ((ListView) v).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        someEventListener.someEvent(Constant.SELECT_RECORD_PLAY, position);
                    }
                });
                break;
            // A single EditText prefilled with Dop. The positive button sends its text together
            // with DopId.
            case Constant.SELECT_TRANSPORT_TIME:
            case Constant.SELECT_DESCR:
            case Constant.SELECT_CALL_DESCR:
            case Constant.SELECT_EDIT_PAYMENT:
            case Constant.SELECT_TRANSPORT_NUMBER:
                v = new EditText(getActivity());
                ((EditText) v).requestFocus();
                ((EditText) v).setText(getArguments().getString("Dop"));
                break;
            // Keypad layout. keybProc must run after inflation, because it finds its buttons in v.
            // The digits entered are shown in tvPIN, which starts with Dop.
            case Constant.SELECT_DISCOUNT:
                v = getActivity().getLayoutInflater().inflate(R.layout.keyb,null);
                keybProc(getArguments().getInt("Type"));
                ((TextView) v.findViewById(R.id.tvPIN)).setText(getArguments().getString("Dop","") );
                break;
            // Same keypad as the discount case. With CountBtn 8, its neutral button sends
            // SELECT_NO_FIXPRICE.
            case Constant.SELECT_AMOUNT:
                v = getActivity().getLayoutInflater().inflate(R.layout.keyb,null);
                keybProc(getArguments().getInt("Type"));
                ((TextView) v.findViewById(R.id.tvPIN)).setText(getArguments().getString("Dop","") );
                break;
            // A name field tagged "name" and a checkbox tagged "isadmin". onClick finds both by
            // these tags. For editing, Dop is a JSON object with "name" and "isadmin", where "1"
            // means checked. A JSON error is printed and leaves the fields as they are.
            case Constant.SELECT_ADD_NOTE:
            case Constant.SELECT_EDIT_NOTE:
                v = new LinearLayout(getActivity());
                ((LinearLayout) v).setOrientation(LinearLayout.VERTICAL);
                final EditText name = new EditText(getActivity());
                name.requestFocus();
                name.setTag("name");

                final CheckBox isAdminCB = new CheckBox(getActivity());
                isAdminCB.setTag("isadmin");
                isAdminCB.setPadding(10, 20, 0,20);
                isAdminCB.setText("Видимость администратору");

                if (getArguments().getInt("Type" ) == Constant.SELECT_EDIT_NOTE) {
                    try {
                        JSONObject json_data = new JSONObject( getArguments().getString("Dop") );
                        name.setText(json_data.getString("name"));
                        isAdminCB.setChecked(json_data.getString("isadmin").equals("1"));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                ((LinearLayout) v).addView(name);
                ((LinearLayout) v).addView(isAdminCB);
                break;
            // Each row shows the payment's "count" on the first line and "date" on the second.
            // Tapping a row fetches the payment list again and sends that position's "id".
            case Constant.SELECT_LIST_PAYMENT:
                v = new ListView(getActivity());
                adapter = new SimpleAdapter(getActivity(), Orders.orders.get(getArguments().getInt("DopId")).getPaymentList(),
                        android.R.layout.simple_list_item_2, new String[]{"date", "count"}, new int[]{android.R.id.text2, android.R.id.text1});
                ((ListView) v).setAdapter(adapter);
                ((ListView) v).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        someEventListener.someEvent(Constant.SELECT_PAYMENT, 0, Orders.orders.get(getArguments().getInt("DopId")).getPaymentList().get(position).get("id"));
                        getDialog().dismiss();
                    }
                });
                break;
            // Same keypad setup. The entered value goes out from keybProc's confirm button.
            case Constant.SELECT_ADD_PAYMENT:
                v = getActivity().getLayoutInflater().inflate(R.layout.keyb,null);
                keybProc(getArguments().getInt("Type"));
                ((TextView) v.findViewById(R.id.tvPIN)).setText(getArguments().getString("Dop","") );
                break;
            // Dop, when given, is "year-month-day" with a 1-based month. The month is lowered by
            // one for DatePicker, so a month of 3 becomes 2.
            case Constant.SELECT_DATE1:
            case Constant.SELECT_DATE2:
                v = new DatePicker(getActivity());
                // The year field stays locked
                v.findViewById(Resources.getSystem().getIdentifier("year", "id", "android")).setEnabled(false);
                // An empty Dop leaves the picker on its default date.
                if (!getArguments().getString("Dop","").isEmpty()) {
                    String sp[] = getArguments().getString("Dop","").split("-");
                    ((DatePicker) v).updateDate(Integer.parseInt(sp[0]), Integer.parseInt(sp[1]) - 1, Integer.parseInt(sp[2]));
                }
                break;
            // 24-hour picker. Dop, when given, is the hour as a plain integer. Minutes are always
            // reset to 0.
            case Constant.SELECT_TIME1:
            case Constant.SELECT_TIME2:
                v = new TimePicker(getActivity());
                // Only whole hours can be chosen
                v.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android")).setEnabled(false);
                ((TimePicker) v).setIs24HourView(true);
                if (!getArguments().getString("Dop","").isEmpty()) {
                    ((TimePicker) v).setCurrentHour(Integer.parseInt(getArguments().getString("Dop")));
                }
                ((TimePicker) v).setCurrentMinute(0);
                break;
            // Tapping a transport fetches Transports.getList again and sends that position's "id",
            // then dismisses.
            case Constant.SELECT_TRANSPORT:
                v = new ListView(getActivity());
                adapter = new SimpleAdapter(getActivity(), Transports.getList(),
                        android.R.layout.simple_list_item_1, new String[]{"main"}, new int[]{android.R.id.text1});
                ((ListView) v).setAdapter(adapter);
                ((ListView) v).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        someEventListener.someEvent(Constant.SELECT_TRANSPORT, 0, Transports.getList().get(position).get("id"));
                        getDialog().dismiss();
                    }
                });
                break;
            // Same pattern as the transport list, using the city list.
            case Constant.SELECT_CITY:
                v = new ListView(getActivity());
                adapter = new SimpleAdapter(getActivity(), Cities.getList(),
                        android.R.layout.simple_list_item_1, new String[]{"main"}, new int[]{android.R.id.text1});
                ((ListView) v).setAdapter(adapter);
                ((ListView) v).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        someEventListener.someEvent(Constant.SELECT_CITY, 0, Cities.getList().get(position).get("id"));
                        getDialog().dismiss();
                    }
                });
                break;
            // Name input with autocomplete and a paste button, plus a list of guests linked to the
            // global phone number.
            case Constant.SELECT_FIO:
                v = new LinearLayout(getActivity());
                ((LinearLayout) v).setOrientation(LinearLayout.VERTICAL);

                RelativeLayout rll = new RelativeLayout(getActivity());
                acFIO = new AutoCompleteTextView(getActivity());
                acFIO.requestFocus();

                RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                acFIO.setLayoutParams(rllp);
                // The 100 px right margin leaves room for the paste button aligned to the parent's
                // right edge.
                rllp.setMargins(0, 20, 100, 0);

                rll.addView(acFIO, rllp);

                ImageButton btnFIO = new ImageButton(getActivity());
                setBackground(btnFIO, getActivity().getResources().getDrawable( R.drawable.paste48, null ) );
                rllp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rllp.setMargins(0, 10, 10, 0);
                btnFIO.setLayoutParams(rllp);

                btnFIO.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Pastes the first clipboard item into the name field. An empty clipboard
                        // makes getPrimaryClip return null, and that exception, like any other, is
                        // swallowed so nothing happens.
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        try {
                            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                            acFIO.setText(item.getText());
                        } catch (Exception e) {
                        }
                    }
                });
                rll.addView(btnFIO);

                lv = new ListView(getActivity());
                // An empty Dop means a new search: suggestions from Guests appear after 2 typed
                // characters. A non-empty Dop just prefills the text with no suggestions.
                if (getArguments().getString("Dop").isEmpty()) {
                    PeopleAdapter padapter = new PeopleAdapter(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, Guests.getGuestFIOandPhone("", ""));
                    acFIO.setAdapter(padapter);
                    acFIO.setThreshold(2);
                    acFIO.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Picking a suggestion sends SELECT_FIO_ID with that row's "id"
                            // instead of the typed text, and dismisses.
                            someEventListener.someEvent(Constant.SELECT_FIO_ID, 0, ((PeopleAdapter) parent.getAdapter()).getCurRow(position).get("id"));
                            getDialog().dismiss();
                        }
                    });
                } else {
                    acFIO.setText(getArguments().getString("Dop"));
                }

                // Lists guests for the global phone number only when it is set and Dop is empty.
                // Otherwise lv is added with no adapter.
                if (Stp.getGlobalPhoneNumber() != null && !Stp.getGlobalPhoneNumber().isEmpty()) {
                    if (getArguments().getString("Dop").isEmpty()) {
                        lv.setAdapter(new SimpleAdapter(getActivity(), Guests.getList("", Stp.getGlobalPhoneNumber()),
                                android.R.layout.simple_list_item_1, new String[]{"name"}, new int[]{android.R.id.text1}));
                        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // Fetches the guest list again on click and indexes it by the
                                // tapped position.
                                someEventListener.someEvent(Constant.SELECT_FIO_ID, 0, Guests.getList("", Stp.getGlobalPhoneNumber()).get(position).get("id"));
                                getDialog().dismiss();
                            }
                        });
                    }
                }

                ((LinearLayout) v).addView(rll);
                ((LinearLayout) v).addView(lv);
                break;
            // Tapping a room type sends its "id" and DopId, then dismisses.
            case Constant.SELECT_ROOMTYPE:
                v = new ListView(getActivity());
                adapter = new SimpleAdapter(getActivity(), Rooms.getListRoomTypes(),
                        android.R.layout.simple_list_item_1, new String[]{"main"}, new int[]{android.R.id.text1});
                ((ListView) v).setAdapter(adapter);
                ((ListView) v).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        someEventListener.someEvent(Constant.SELECT_ROOMTYPE, 0, Rooms.getListRoomTypes().get(position).get("id"), getArguments().getInt("DopId")+"");
                        getDialog().dismiss();
                    }
                });

                break;
            // Three rows of counts for the categories keyed 1 to 3. Dop, when given, is "a-b-c":
            // for example "2-1-0" sets key 1 to 2, key 2 to 1 and key 3 to 0. Each row offers 0 to
            // 10. A prefilled count above 10 highlights no cell and leaves that P's view null.
            case Constant.SELECT_PEOPLE:
                v = new TableLayout(getActivity());

                // Without prefilled counts each row starts at 0.
                for (int i = 1; i <= 3; i++) peoples.put(i, new P());
                if (!getArguments().getString("Dop","").isEmpty()) {
                    // Пришли данные для предзаполнения
                    String sp[] = getArguments().getString("Dop","").split("\\-");
                    P p = new P();
                    p.count = Integer.parseInt(sp[0]);
                    peoples.put(1, p);

                    p = new P();
                    p.count = Integer.parseInt(sp[1]);
                    peoples.put(2, p);

                    p = new P();
                    p.count = Integer.parseInt(sp[2]);
                    peoples.put(3, p);
                }

                ((TableLayout)v).setStretchAllColumns(true);
                v.setPadding(0, 10, 0, 0);

                // The drawables are configured before the rows are built, because
                // getNewTableRowPeople assigns them as backgrounds.
                gd_selected.setColor(Color.MAGENTA);
                gd_selected.setStroke(1, Color.BLACK);
                gd_normal.setColor(Color.TRANSPARENT);
                gd_normal.setStroke(1, Color.BLACK);

                ((TableLayout)v).addView(getNewTableRowPeople("Взрослые", 1));
                ((TableLayout)v).addView(getNewTableRowPeople("Дети", 2));
                ((TableLayout)v).addView(getNewTableRowPeople("Дети до 4-х лет", 3));

                break;
            // Numeric phone field with two buttons aligned right, plus a comment field in descr.
            // The phone's 140 px right margin leaves space for the paste button at 70 px and the
            // global-phone button at 10 px from the right.
            case Constant.SELECT_ADDPHONE:
                v = new LinearLayout(getActivity());
                ((LinearLayout) v).setOrientation(LinearLayout.VERTICAL);

                rll = new RelativeLayout(getActivity());
                phone = new EditText(getActivity());
                phone.requestFocus();
                phone.setHint("Номер");
                phone.setInputType(InputType.TYPE_CLASS_NUMBER);
                // setRawInputType is applied after setInputType on the same field.
                phone.setRawInputType(InputType.TYPE_CLASS_NUMBER);

                rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                phone.setLayoutParams(rllp);
                rllp.setMargins(0, 20, 140, 0);
                rll.addView(phone, rllp);

                ImageButton btnPaste = new ImageButton(getActivity());
                setBackground(btnPaste, getActivity().getResources().getDrawable( R.drawable.paste48, null ) );
                rllp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rllp.setMargins(0, 10, 70, 0);
                btnPaste.setLayoutParams(rllp);

                btnPaste.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                        try {
                            ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
                            // Keeps only the digits of the pasted text, so "+1 (23) 45" becomes
                            // "12345". A null clip or text is swallowed by the catch.
                            phone.setText(item.getText().toString().replaceAll("[^0-9]", "") );
                        } catch (Exception e) {
                        }
                    }
                });
                rll.addView(btnPaste);

                ImageButton btnGlobalPhone = new ImageButton(getActivity());
                setBackground(btnGlobalPhone, getActivity().getResources().getDrawable( R.drawable.download48, null ) );
                rllp = new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                rllp.setMargins(0, 10, 10, 0);
                btnGlobalPhone.setLayoutParams(rllp);
                btnGlobalPhone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Copies the global phone number into the field as is, without stripping
                        // non-digits.
                        phone.setText(Stp.getGlobalPhoneNumber());
                    }
                });
                rll.addView(btnGlobalPhone);

                descr = new EditText(getActivity());
                descr.setHint("Комментарий");

                ((LinearLayout) v).addView(rll);
                ((LinearLayout) v).addView(descr);

                break;

        }

        // CountBtn chooses the buttons. 1 gives OK. 2 gives OK and Cancel. 5 gives Cancel. 6 gives
        // Cancel and a neutral "OK without SMS". 7 gives OK, Cancel and a delete neutral, worded
        // differently for SELECT_DOPS. 8 gives Cancel and a neutral auto-calculate button. Any
        // other value adds no buttons, and since the dialog is not cancelable, only inline
        // handlers can close it.
        if (getArguments().getInt("CountBtn") == 1) {
            builder.setPositiveButton("OK", this);
        }
        if (getArguments().getInt("CountBtn") == 2) {
            builder.setPositiveButton("OK", this)
                    .setNegativeButton("Отмена", this);
        }
        if (getArguments().getInt("CountBtn") == 5) {
            builder.setNegativeButton("Отмена", this);
        }
        if (getArguments().getInt("CountBtn") == 6) {
            builder.setNegativeButton("Отмена", this)
                    .setNeutralButton("OK без SMS", this);
        }
        if (getArguments().getInt("CountBtn") == 7) {
            builder.setPositiveButton("OK", this)
                    .setNegativeButton("Отмена", this);
            if (getArguments().getInt("Type") == Constant.SELECT_DOPS) {
                builder.setNeutralButton("Удалить бронь", this);
            }  else {
                builder.setNeutralButton("Удалить", this);
            }
        }
        if (getArguments().getInt("CountBtn") == 8) {
            builder.setNegativeButton("Отмена", this)
                    .setNeutralButton("Авто-расчет", this);
        }

        // For Types not in the switch, v stays null and the dialog shows only its title, message
        // and buttons.
        if (v != null) {
            builder.setView(v);
        }

        return builder.create();

    }

    /**
     * Rebuilds the SMS text only when spinnerInvoice exists, which is the SELECT_PRE case. It
     * passes the amount (0 if empty), the invoice value at the selected position and the checkbox
     * state to getSMSpre, replacing any manual edit. It always re-enables btnWA and restores its
     * icon, so btnWA must exist before any call.
     */
    private void updatePreSmsText() {
        if (spinnerInvoice != null) {
            textViewSms.setText(
                    Orders.orders.get(getArguments().getInt("DopId")).
                            getSMSpre(
                                    ((descr.getText().toString().isEmpty()) ? 0 : Integer.parseInt(descr.getText().toString())),
                                    Invoicies.getValue(spinnerInvoice.getSelectedItemPosition()),
                                    isCancelOrder.isChecked()

                            ));
        }
        btnWA.setEnabled(true);
        btnWA.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.whatsapp));
    }

    /**
     * Returns a horizontally scrollable row with a 300 px label and cells 0 to 10 for the category
     * key type. The cell equal to the current count is highlighted and stored as P.view. Each cell
     * is tagged with type, and a tap sets that P's count from the cell text and moves the
     * highlight. For example, with count 1, tapping "3" makes the count 3, un-highlights cell "1"
     * and highlights cell "3".
     */
    private View getNewTableRowPeople(String name, final int type) {
        HorizontalScrollView horscroll = new HorizontalScrollView(getActivity());
        TableRow tr1 = new TableRow(getActivity());

        TextView tvType = new TextView(getActivity());
        TextViewCompat.setTextAppearance(tvType, android.R.style.TextAppearance_Large);
        tvType.setPadding(30, 30, 30, 30);
        tvType.setGravity(Gravity.CENTER);

        tvType.setText(name);
        tr1.addView(tvType, new TableRow.LayoutParams(300, ViewGroup.LayoutParams.MATCH_PARENT));
        // Eleven cells, 0 through 10 inclusive.
        for (int i=0; i<=10; i++) {
            TextView btnPeople = new TextView(getActivity());
            if (i == peoples.get(type).count) {
                setBackground(btnPeople, gd_selected);
                peoples.get(type).view = btnPeople;
            } else {
                setBackground(btnPeople, gd_normal);
            }
            btnPeople.setGravity(Gravity.CENTER);
            TextViewCompat.setTextAppearance(btnPeople, android.R.style.TextAppearance_Large);
            btnPeople.setPadding(30, 30, 30, 30);
            btnPeople.setText(String.valueOf(i));
            btnPeople.setTag(type);
            btnPeople.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The cell's own text is the count, and the tag converts back to the peoples
                    // key.
                    peoples.get(Integer.parseInt(v.getTag().toString())).count = Integer.parseInt(((TextView) v).getText().toString());
                    if (peoples.get(Integer.parseInt(v.getTag().toString())).view != null) {
                        setBackground(peoples.get(Integer.parseInt(v.getTag().toString())).view, gd_normal);
                    }
                    peoples.get(Integer.parseInt(v.getTag().toString())).view = v;
                    setBackground(peoples.get(Integer.parseInt(v.getTag().toString())).view, gd_selected);
                }
            });
            tr1.addView(btnPeople);
        }
        horscroll.addView(tr1);
        return horscroll;
    }

    /**
     * The positive button dispatches by Type. The negative button always sends type 0. The neutral
     * button's meaning depends on Type, and Types not listed under it send nothing. An AlertDialog
     * button closes the dialog after this handler returns.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onClick(DialogInterface dialog, int which) {


        switch (which) {
            case Dialog.BUTTON_POSITIVE:
                switch (getArguments().getInt("Type")) {
                    case Constant.SELECT_TRANSPORT_TIME:
                    case Constant.SELECT_DESCR:
                    case Constant.SELECT_CALL_DESCR:
                    case Constant.SELECT_EDIT_PAYMENT:
                    case Constant.SELECT_TRANSPORT_NUMBER:
                        // For these Types, v is the single EditText built in onCreateDialog.
                        someEventListener.someEvent(getArguments().getInt("Type"), 0, ((EditText)v).getText().toString(), getArguments().getInt("DopId")+"");
                        break;
                    case Constant.SELECT_PEOPLE:
                        // DopId and the three category counts are sent as strings, in key order 1,
                        // 2, 3.
                        someEventListener.someEvent(
                                getArguments().getInt("Type"), 0,
                                getArguments().getInt("DopId")+"",
                                peoples.get(1).count+"",
                                peoples.get(2).count+"",
                                peoples.get(3).count+"");
                        break;
                    case Constant.SELECT_ADDPHONE:
                        someEventListener.someEvent(getArguments().getInt("Type"), 0, phone.getText().toString(), descr.getText().toString());
                            break;
                    case Constant.SELECT_ROOM_DELETE:
                        someEventListener.someEvent(getArguments().getInt("Type"), 0, getArguments().getInt("DopId")+"");
                        break;
                    case Constant.CANCEL_ORDER:
                        // Sends only CANCEL_ORDER_ALL with no phone or text. The SMS goes out only
                        // through the SMS, WhatsApp or neutral buttons.
                        someEventListener.someEvent(Constant.CANCEL_ORDER_ALL, 0);
                        break;
                    case Constant.SELECT_DOPS:
                        // Serializes only non-zero counters as objects with "id" and "count", for
                        // example [{"id":5,"count":2}]. A service lowered back to 0 is left out,
                        // and an empty selection sends "[]".
                        JSONArray dopsArray = new JSONArray();
                        for (int i = 0; i < mSelectedItems.size(); i++) {
                            if (mSelectedItems.valueAt(i).count != 0) {
                                JSONObject item = new JSONObject();
                                try {
                                    item.put("id", mSelectedItems.keyAt(i));
                                    item.put("count", mSelectedItems.valueAt(i).count);
                                    dopsArray.put(item);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        someEventListener.someEvent(getArguments().getInt("Type"), 0, getArguments().getInt("DopId")+"", dopsArray.toString());
                        break;
                    case Constant.SELECT_ADD_NOTE:
                    case Constant.SELECT_EDIT_NOTE:
                        someEventListener.someEvent(
                                getArguments().getInt("Type"), 0,
                                ((EditText)v.findViewWithTag("name")).getText().toString(),
                                ((CheckBox)v.findViewWithTag("isadmin")).isChecked()?"1":"0",
                                getArguments().getInt("DopId")+"");
                        break;
                    case Constant.SELECT_FIO:
                        someEventListener.someEvent(
                                getArguments().getInt("Type"), 0,
                                acFIO.getText().toString(),
                                getArguments().getInt("DopId")+"");
                        break;
                    case Constant.SELECT_DATE1:
                    case Constant.SELECT_DATE2:
                        someEventListener.someEvent(
                                getArguments().getInt("Type"), 0,
                                getArguments().getInt("DopId")+"",
                                ((DatePicker)v).getYear()+"-"+ (((DatePicker)v).getMonth()+1) +"-"+((DatePicker)v).getDayOfMonth());
                        break;
                    case Constant.SELECT_TIME1:
                    case Constant.SELECT_TIME2:
                        someEventListener.someEvent(
                                getArguments().getInt("Type"), 0,
                                getArguments().getInt("DopId")+"",
                                ((TimePicker)v).getCurrentHour()+"");
                        break;
                    // Any other Type gets only its type code. Keypad and list Types send their
                    // values from their own handlers instead.
                    default:
                        someEventListener.someEvent(getArguments().getInt("Type"), 0);
                        break;
                }
                break;

            case Dialog.BUTTON_NEGATIVE:
                // Type 0 signals cancellation, whatever the dialog's Type.
                someEventListener.someEvent(0, 0);
            break;
            case Dialog.BUTTON_NEUTRAL:
                switch (getArguments().getInt("Type")) {
                    case Constant.SELECT_PREPAY:
                    case Constant.SELECT_PRE:
                    case Constant.CANCEL_ORDER:
                        // Sends the same phone, amount and SMS text as the SMS/WhatsApp buttons
                        // but without a channel code, matching the "OK without SMS" label of
                        // CountBtn 6.
                        someEventListener.someEvent(getArguments().getInt("Type"), 0,
                                Orders.orders.get(getArguments().getInt("DopId")).getPhoneByPosition(spinnerPhone.getSelectedItemPosition()),
                                (descr!=null?descr.getText().toString():""),
                                textViewSms.getText().toString());
                        break;
                    case Constant.SELECT_DOPS:
                        // For SELECT_DOPS, the neutral "delete booking" button becomes
                        // SELECT_ROOM_DELETE for the room at DopId.
                        someEventListener.someEvent(Constant.SELECT_ROOM_DELETE, 0, ""+getArguments().getInt("DopId"));
                        break;
                    case Constant.SELECT_EDIT_NOTE:
                        someEventListener.someEvent(Constant.SELECT_DELETE_NOTE, 0, ""+getArguments().getInt("DopId"));
                        break;
                    case Constant.SELECT_AMOUNT:
                        // For SELECT_AMOUNT, the neutral auto-calculate button sends
                        // SELECT_NO_FIXPRICE with no value.
                        someEventListener.someEvent(Constant.SELECT_NO_FIXPRICE, 0);
                        break;
                    case Constant.SELECT_EDIT_PAYMENT:
                        someEventListener.someEvent(Constant.SELECT_DELETE_PAYMENT, 0, ""+getArguments().getInt("DopId"));
                        break;
                }
                break;

        }
    }

    /**
     * Binds the host activity as the listener. A host that does not implement onSomeEventListener
     * fails here with a ClassCastException naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            someEventListener = (onSomeEventListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onSomeEventListener");
        }
    }

    private void setBackground(View v, Drawable d) {
        // setBackground exists only from API 16 (JELLY_BEAN), so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            v.setBackgroundDrawable(d);
        } else {
            v.setBackground(d);
        }
    }

    /**
     * Keypad input goes into tvPIN in v. The tag "Clear" empties it, and any other tag is
     * appended, so "12" followed by tag "3" becomes "123".
     */
    private void CheckPIN(String s) {
        TextView pin = (TextView)v.findViewById(R.id.tvPIN);
        if (s.equals("Clear")) {
            pin.setText("");
        } else {
            pin.setText(pin.getText().toString() + s);
        }
    }

    /**
     * Wires the ten digit buttons and the clear button to CheckPIN through their tags. The confirm
     * button sends res, the current tvPIN text and Dop, then dismisses. FrgDialog.this.v is needed
     * because the click parameter v shadows the field.
     */
    public void keybProc(final int res) {
        v.findViewById(R.id.btPIN0).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { CheckPIN(v.getTag().toString()); } });
        v.findViewById(R.id.btPIN1).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { CheckPIN(v.getTag().toString()); } });
        v.findViewById(R.id.btPIN2).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { CheckPIN(v.getTag().toString()); } });
        v.findViewById(R.id.btPIN3).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { CheckPIN(v.getTag().toString()); } });
        v.findViewById(R.id.btPIN4).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { CheckPIN(v.getTag().toString()); } });
        v.findViewById(R.id.btPIN5).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { CheckPIN(v.getTag().toString()); } });
        v.findViewById(R.id.btPIN6).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { CheckPIN(v.getTag().toString()); } });
        v.findViewById(R.id.btPIN7).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { CheckPIN(v.getTag().toString()); } });
        v.findViewById(R.id.btPIN8).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { CheckPIN(v.getTag().toString()); } });
        v.findViewById(R.id.btPIN9).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { CheckPIN(v.getTag().toString()); } });
        v.findViewById(R.id.btPINCl).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { CheckPIN(v.getTag().toString()); } });
        v.findViewById(R.id.btPINOpt).setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            someEventListener.someEvent(res, 0, ((TextView)FrgDialog.this.v.findViewById(R.id.tvPIN)).getText().toString(), getArguments().getString("Dop"));
            getDialog().dismiss();
        } });
    }

    /**
     * One per service row in SELECT_DOPS. It holds the row's count label, the service id, whether
     * the service is countable, and the current count.
     */
    private class SI {
        TextView textView;
        int id;
        boolean iscount;
        int count;
    }

    /**
     * One per category row in SELECT_PEOPLE. view is the highlighted cell or null, and count is
     * the chosen number.
     */
    private class P {
        View view;
        int count;
    }

}
