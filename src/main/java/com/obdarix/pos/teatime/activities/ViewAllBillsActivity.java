/*
 * Lists every bill for the store, lets the user filter the list by text, and reprints a chosen
 * bill as plain text on a network receipt printer. setupContent asks the web service for all bills
 * and starts a background socket connection to the saved printer address. Both results come back
 * asynchronously: onEvent builds the list adapter, and onPostExecute hands the open writer to
 * setPrinter. Tapping a row opens showPrintDialog, which loads the full bill from the local
 * database or the web service and passes it to printBill. printBill writes the receipt through the
 * shared writer `out`.
 */
package com.obdarix.pos.teatime.activities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.util.Logger;
import com.obdarix.pos.teatime.util.NetworkUtil;
import com.obdarix.pos.teatime.util.StringUtils;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class ViewAllBillsActivity extends BaseActivity implements BillingListener {

    /**
     * Layout inflated in setupContent and added to the base activity's middle area; it holds the
     * list, the search box and the column headers.
     */
    private RelativeLayout rootLayout;
    private ListView billsList;
    private ImageView addImage;
    private EditText searchField;
    private ImageView clearImage;
    public static int printerStatus = 0;
    private TextView billIdView;
    private TextView nameView;
    private TextView amountView;
    private TextView dateView;
    /**
     * List handed to BillsAdapter when the web response arrives; setBills later refills it with
     * whatever the filter published.
     */
    private ArrayList<Bill> bills;
    /**
     * Locally stored sales, read in onEvent and merged in front of the web service bills.
     */
    private ArrayList<Bill> savedBills;
    private BillsAdapter billsAdapter;
    /**
     * Web client created with this activity as the listener, so its responses come back through
     * onEvent.
     */
    private WebServiceClient billRepo;
    private Preferences preferences;
    /**
     * Writer on the printer socket, set only by setPrinter once the connection opens. printBill
     * treats null as "printer not connected".
     */
    private PrintWriter out;
    private Socket sock;
    private String address = "Andhra Pradesh";
    /**
     * Running total that printBill rebuilds for each receipt from item quantity times price.
     */
    private double subTotal = 0.00;
    private double tax = 0.00;
    private double grandTotal = 0.00;
    public static String usbPrefix = "USB:";
    int pendingPrints = 0;
    String ip = "192.168.1.150";
    PrintSocketTask printTask = null;
    private String printerLabel = "";

    /**
     * Replaces the contents of the activity's list instead of swapping the reference. The source
     * is always the adapter's own copy or a freshly filtered list, never this list itself, so
     * clearing first cannot empty the data being copied.
     */
    private void setBills(ArrayList<Bill> bills) {
        this.bills.clear();
        this.bills.addAll(bills);

    }

    @Override
    public void setupContent() {
        // Swaps the normal header for the back-arrow header and turns off the drawer, so this
        // screen works as a sub-page.
        headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.VISIBLE);
        arrowTitleView.setText(R.string.text_all_bills);
        setDrawerEnabled(false);
        // Reuses a generic list layout; the column titles are relabelled below for bill number,
        // mobile, amount and date.
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.activity_notavailableproducts, null);

        billsList = (ListView) rootLayout.findViewById(R.id.lvNotAvailable);
        addImage = (ImageView) rootLayout.findViewById(R.id.ivAddNotAvailable);
        searchField = (EditText) rootLayout.findViewById(R.id.etSearch);
        clearImage = (ImageView) rootLayout.findViewById(R.id.ivCross);

        billIdView = (TextView) rootLayout.findViewById(R.id.tvProductId);
        nameView = (TextView) rootLayout.findViewById(R.id.tvProductName);
        amountView = (TextView) rootLayout.findViewById(R.id.tvCDate);
        dateView = (TextView) rootLayout.findViewById(R.id.tvCreatedDate);

        billIdView.setText(getResources().getString(R.string.bill_number));
        nameView.setText(getResources().getString(R.string.mobile_number));
        amountView.setText(getResources().getString(R.string.text_billamountnocolon));
        dateView.setVisibility(View.VISIBLE);

        billRepo = new WebServiceClient(this, this);
        preferences = new Preferences(this);

        // The bill request is sent only when a network is available. The progress spinner shows
        // only if getAllBills reports that the request went out; the result arrives later in
        // onEvent.
        if (NetworkUtil.isNetworkAvailable(this)) {
            if (billRepo.getAllBills(preferences.getString(Preferences.USER_ID, ""),
                    preferences.getString(Preferences.STATE_ID, ""),
                    preferences.getString(Preferences.STORE_ID, ""),
                    preferences.getString(Preferences.DEVICE_ID, ""),
                    preferences.getString(Preferences.COMPANY_ID, ""))) {
                showProgress("Getting all Bills...");
            }
        }

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter exists only after bills have arrived, so typing before then does
                // nothing.
                if (billsAdapter != null) {
                    billsAdapter.getFilter().filter(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // A saved printer address overrides the default in ip. The connection runs on a background
        // thread, so the log line below is written before the connect finishes.
        ip = preferences.getString(Preferences.PRINTER_IP, ip);
        if (ip != null) {
            printTask = new PrintSocketTask(ip, this);
            printTask.setAddress(ip);
            // From here on, success reaches setPrinter through onPostExecute and failure reaches
            // onPrintError.
            printTask.execute();

            Logger.logInfo("Printer", "Connected on " + ip);
        }

        addImage.setVisibility(View.GONE);
        baseMiddleLayout.addView(rootLayout);
    }


    /**
     * Keeps two lists: allBills, a private copy of the bills given at construction that filtering
     * always searches, and displayedBills, the rows shown now. Filter results replace
     * displayedBills and are also copied back into the activity's list through setBills.
     */
    class BillsAdapter extends BaseAdapter implements Filterable {

        public class ViewHolder {
            TextView nameText;
            TextView idText;
            TextView dateText;
            TextView createdText;
        }

        private ArrayList<Bill> allBills = new ArrayList<Bill>();
        private ArrayList<Bill> displayedBills;
        /**
         * One holder field shared by all rows; getView resets it from the recycled view's tag
         * before each use.
         */
        private ViewHolder holder;
        private LayoutInflater inflater;


        public BillsAdapter(Context context, ArrayList<Bill> bills) {
            super();
            // displayedBills starts as the caller's list itself, while allBills gets a copy. Later
            // changes to the caller's list therefore affect only the displayed rows.
            this.displayedBills = bills;
            this.allBills.addAll(bills);

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Returns 0 instead of failing when displayedBills is null.
            try {
                return this.displayedBills.size();
            } catch (Exception e) {
                return 0;
            }
        }

        @Override
        public Object getItem(int position) {
            return this.displayedBills.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id; bills have no numeric id here.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Standard view-holder recycling: a new row is inflated and tagged with its holder
            // only when no recycled view is offered.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_notavailableproducts, parent, false);

                holder = new ViewHolder();

                holder.nameText = (TextView) convertView.findViewById(R.id.tvProductName);
                holder.idText = (TextView) convertView.findViewById(R.id.tvProductId);
                holder.dateText = (TextView) convertView.findViewById(R.id.tvCDate);
                holder.createdText = (TextView) convertView.findViewById(R.id.tvCreatedDate);


                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Any exception while filling a row, for example a bill number shorter than 13
            // characters making the substring fail, is printed and the row keeps whatever text was
            // already set.
            try {
                holder.createdText.setVisibility(View.VISIBLE);
                // An empty customer mobile shows as "NA". The third column shows the net price, in
                // the field named for a date.
                holder.nameText.setText(!displayedBills.get(position).customerMobile.equalsIgnoreCase("") ? displayedBills.get(position).customerMobile : "NA");
                holder.idText.setText("" + displayedBills.get(position).billNumber);
                holder.dateText.setText("" + displayedBills.get(position).netPrice);
                // the last 13 characters of the bill number hold its timestamp
                holder.createdText.setText(DateUtils.formatTimestamp(displayedBills.get(position).billNumber
                        .substring(displayedBills.get(position).billNumber.length() - 13, displayedBills.get(position).billNumber.length())));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The listener captures the position, and displayedBills is read at click time, so the
            // click always opens the bill shown in that row under the current filter.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPrintDialog(displayedBills.get(position));

                }
            });

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // One filter per adapter, created the first time it is requested.
            if (billFilter == null) {
                billFilter = new BillFilter();
            }

            return billFilter;
        }

        private BillFilter billFilter;

        private class BillFilter extends Filter {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // A null or empty constraint restores the full list. Anything else keeps bills
                // whose bill number, mobile or net price contains the text, ignoring case. For
                // example, "98" keeps a bill with mobile "9876543210".
                if (constraint != null && constraint.length() > 0) {
                    ArrayList<Bill> filteredItems = new ArrayList<Bill>();

                    for (Bill bill : allBills) {
                        // Each of the three fields is dereferenced, so a bill with a null bill
                        // number, mobile or net price would throw here.
                        if (bill.billNumber.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                bill.customerMobile.toLowerCase().contains(constraint.toString().toLowerCase()) ||
                                bill.netPrice.toLowerCase().contains(constraint.toString().toLowerCase())) {
                            filteredItems.add(bill);
                        }
                    }

                    results.count = filteredItems.size();
                    results.values = filteredItems;
                } else {
                    results.count = allBills.size();
                    results.values = allBills;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The Filter framework calls this on the UI thread after performFiltering
                // finishes, so the swap and notifyDataSetChanged happen where the list view can be
                // updated.
                displayedBills = (ArrayList<Bill>) results.values;
                setBills(displayedBills);
                notifyDataSetChanged();
            }

        }
    }

    /**
     * Builds the receipt line by line, from store header to bill details, item rows, totals and
     * footer, and writes each piece through printTask.writeText into `out`. It always ends with an
     * alert. The alert is a failure if there is no connection or the writer reports an error, and
     * otherwise "PrintDone".
     */
    public void printBill(Bill bill) {
        String header = "", message = "", tag = "";
        if (printTask == null || out == null) {
            header = "Alert!";
            message = "Printer not connected.";
        } else {
            // Reset first because subTotal is a field and would otherwise keep adding up across
            // reprints.
            subTotal = 0.00;
            String s = new String(new byte[]{'\n', '\n'});
            String defaultPrinter = new String(new byte[]{8, 3, 6});
            byte[] arrayOfByte = new byte[1];
            arrayOfByte[0] = 1;
            String oneByteText = new String(arrayOfByte);
            byte[] arrayOfByte1 = new byte[1];
            arrayOfByte1[0] = 2;
            String twoByteText = new String(arrayOfByte1);

            // Control byte sequence sent before any text. It is built from the raw byte arrays
            // above.
            printTask.writeText(defaultPrinter, out);

            String name = preferences.getString(Preferences.STORE_NAME, "");

            printTask.writeText(name.toUpperCase() + "\n", out);

            String bil = preferences.getString(Preferences.STORE_ADDRESS, "");
            printTask.writeText(bil + "\n\n", out);

            String ph = preferences.getString(Preferences.GSTIN, "");
            // GSTIN is forced to exactly 16 characters so the phone number after it starts in the
            // same column on every receipt.
            ph = fitToWidth(ph, 16);

            printTask.writeText("GSTIN: " + ph + "     PH #" +
                    preferences.getString(Preferences.PHONE, "") + "\n\n", out);
            printTask.writeText(s, out);
            printTask.writeText("                    Invoice                    ", out);
            printTask.writeText("-------------------------------------------------\n", out);

            // Each header value is cut or right-padded to a fixed width so the two columns of
            // name/bill/address and mobile/date/time line up.
            String customer_name = fitToWidth(bill.customerName, 18);
            String bill_num = fitToWidth(bill.billNumber, 18);
            String bill_mobile = fitToWidth(bill.customerMobile, 10);
            String bill_date = fitToWidth(bill.billDate, 10);
            String address = fitToWidth(this.address, 18);
            String time = fitToWidth(bill.billTime, 10);
            printTask.writeText("Name:" + customer_name + " Mobile:" + bill_mobile + "\n" +
                    "Bill:" + bill_num + " Date  :" + bill_date + "\n" +
                    "Add :" + address + " Time  :" + time + "\n", out);
            printTask.writeText("-------------------------------------------------\n", out);
            printTask.writeText("      ITEM           HSN  QTY   RATE    AMOUNT\n", out);
            printTask.writeText("-------------------------------------------------\n", out);

            if (bill.items != null) {
                for (int i = 0; i < bill.items.size(); i++) {
                    // The subtotal uses the item's price field, while the printed rate and amount
                    // columns below use mrp, so the two can differ.
                    subTotal += bill.items.get(i).quantity * StringUtils.toDouble(bill.items.get(i).price);

                    String textToUse = "", name_item = "", hsn = "", qty = "", rate = "", amount = "", dcnt = "",
                            sgst_percent = "", cgst_percent = "", sgst_amount = "", cgst_amount = "", sgst_tax = "";
                    // The discount layout is used only when the discount text is non-empty and
                    // parses above zero; the other branch prints the same rows without the
                    // Discount line.
                    if (!bill.items.get(i).discount.equalsIgnoreCase("") &&
                            StringUtils.toDouble(bill.items.get(i).discount) > 0) {
                        name_item = fitToWidth(bill.items.get(i).name, 16);
                        hsn = padLeftSix(bill.items.get(i).hsnCode);
                        qty = padLeftThree("" + bill.items.get(i).quantity);
                        rate = padLeftEight(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).mrp)));
                        // Line amount is quantity times mrp minus quantity times the per-unit
                        // discount. For example, qty 2, mrp 50, discount 5 gives 100 - 10 = 90,
                        // printed as "   90.00" after padding to 8.
                        amount = padLeftEight(String.format("%.2f", (bill.items.get(i).quantity * StringUtils.toDouble(bill.items.get(i).mrp)) -
                                (bill.items.get(i).quantity * StringUtils.toDouble(bill.items.get(i).discount))));

                        sgst_percent = "" + bill.items.get(i).sgst;
                        sgst_percent = fitToWidth(sgst_percent + "%", 5);

                        cgst_percent = "" + bill.items.get(i).cgst;
                        cgst_percent = fitToWidth(cgst_percent + "%", 5);

                        sgst_amount = "" + (StringUtils.toDouble(bill.items.get(i).mrp) -
                                (StringUtils.toDouble(bill.items.get(i).mrp) *
                                        (StringUtils.toDouble(bill.items.get(i).sgst) / 100)));
                        sgst_amount = fitToWidth(sgst_amount, 8);

                        // Tax value is mrp times the rate percent. For example, mrp 100 with cgst
                        // 9 gives "9.00". It is based on one unit's mrp, not multiplied by
                        // quantity.
                        cgst_amount = "" + (String.format("%.2f",
                                StringUtils.toDouble(bill.items.get(i).mrp) *
                                        (StringUtils.toDouble(bill.items.get(i).cgst) / 100)));
                        cgst_amount = fitToWidth(cgst_amount, 8);

                        sgst_tax = "" + (String.format("%.2f",
                                StringUtils.toDouble(bill.items.get(i).mrp) *
                                        (StringUtils.toDouble(bill.items.get(i).sgst) / 100)));
                        sgst_tax = fitToWidth(sgst_tax, 8);

                        // Discount is formatted to two decimals and then fitted to 5 characters,
                        // so values of 100.00 or more are cut short.
                        dcnt = fitToWidth(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).discount)), 5);

                        textToUse = name_item + "  " + hsn + " " + qty + " " + rate + " " + amount + "\n" +
                                "SGST    : " + sgst_percent + "   " + sgst_amount + "  " + sgst_tax + "\n" +
                                "CGST    : " + cgst_percent + "   " + sgst_amount + "  " + fitToWidth(cgst_amount, 8) + "\n" +
                                "Discount: " + dcnt + "\n";
                    } else {
                        name_item = fitToWidth(bill.items.get(i).name, 16);
                        hsn = padLeftSix(bill.items.get(i).hsnCode);
                        qty = padLeftThree("" + bill.items.get(i).quantity);
                        rate = padLeftEight(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).mrp)));
                        amount = padLeftEight(String.format("%.2f", (bill.items.get(i).quantity * StringUtils.toDouble(bill.items.get(i).mrp))));

                        sgst_percent = "" + bill.items.get(i).sgst;
                        sgst_percent = fitToWidth(sgst_percent + "%", 5);

                        cgst_percent = "" + bill.items.get(i).cgst;
                        cgst_percent = fitToWidth(cgst_percent + "%", 5);

                        sgst_amount = "" + (StringUtils.toDouble(bill.items.get(i).mrp) -
                                (StringUtils.toDouble(bill.items.get(i).mrp) *
                                        (StringUtils.toDouble(bill.items.get(i).sgst) / 100)));
                        sgst_amount = fitToWidth(sgst_amount, 8);

                        cgst_amount = "" + (String.format("%.2f",
                                StringUtils.toDouble(bill.items.get(i).mrp) *
                                        (StringUtils.toDouble(bill.items.get(i).cgst) / 100)));
                        cgst_amount = fitToWidth(cgst_amount, 8);

                        sgst_tax = "" + (String.format("%.2f",
                                StringUtils.toDouble(bill.items.get(i).mrp) *
                                        (StringUtils.toDouble(bill.items.get(i).sgst) / 100)));
                        sgst_tax = fitToWidth(sgst_tax, 8);

                        textToUse = name_item + "  " + hsn + " " + qty + " " + rate + " " + amount + "\n" +
                                "SGST    : " + sgst_percent + "   " + sgst_amount + "  " + sgst_tax + "\n" +
                                "CGST    : " + cgst_percent + "   " + sgst_amount + "  " + fitToWidth(cgst_amount, 8) + "\n";
                    }
                    printTask.writeText(textToUse, out);
                }
            }

            printTask.writeText("-------------------------------------------------\n", out);
            // Item count is the number of lines in the bill, or 0 when items is null; the quantity
            // total comes from bill.totalQty as stored.
            String items = "" + (bill.items != null ? bill.items.size() : 0);
            String discount = String.format("%.2f", StringUtils.toDouble(bill.totalDiscount));
            items = fitToWidth(items, 5);
            String qty = "" + bill.totalQty;
            qty = fitToWidth(qty, 5);
            printTask.writeText("Tot Items : " + items + "  SubTotal :   " + String.format("%.2f", subTotal) + "\n" +
                    "Tot Qty   : " + qty + "  Discount :   " + discount + "\n", out);
            tax = ((subTotal / 100) * 18);

            String cash = "" + bill.givenCash;
            printTask.writeText("           Cash Given (Rs.) :   " + cash + "\n", out);
            // Printed total is the rebuilt subtotal minus the bill's total discount. For example,
            // 250.00 - 10.00 prints "240.00".
            printTask.writeText("            TOTAL AMOUNT (Rs.)  " + String.format("%.2f", subTotal - StringUtils.toDouble(bill.totalDiscount)) + "\n", out);
            printTask.writeText("User Name             : " + preferences.getString(Preferences.USER_NAME, "") + "\n", out);
            printTask.writeText("-------------------------------------------------\n", out);
            printTask.writeText(preferences.getString(Preferences.FOOTER_LINE_ONE, "") + "\n", out);
            printTask.writeText(preferences.getString(Preferences.FOOTER_LINE_TWO, "") + "\n\n\n\n", out);
            printTask.writeText("-------------------------------------------------\n", out);

            header = "Success!";
            message = "Records saved and Printing done successfully.";
            tag = "PrintDone";
            // checkError flushes the writer and returns true once any write on it has failed,
            // which switches the alert back to "not connected".
            if (out.checkError()) {
                header = "Alert!";
                message = "Printer not connected.";
                tag = "";
            }
        }
        showAlert(this, header, message, "Ok", "", tag);
    }

    @Override
    public void onEvent(ServiceResponse response) {
        // Dispatches web client responses by type. Bill-list results build the adapter;
        // bill-detail results go straight to printing.
        switch (response.type) {
            case WS_GET_ALLBILLS:
                if (!response.isError) {
                    // The list object from the response becomes `bills` and is passed to the
                    // adapter, so it is the same list setBills refills later.
                    bills = (ArrayList<Bill>) response.data;
                    // Local sales are merged only when the web list is non-empty; an empty or null
                    // web result leaves the list view untouched.
                    if (bills != null && bills.size() > 0) {
                        PosDataAccess dataAccess = new PosDataAccess();
                        savedBills = dataAccess.getSalesAscending();
                        if (savedBills != null && savedBills.size() > 0) {
                            // Each saved sale is inserted at index 0, which reverses the ascending
                            // order. Saved [A, B, C] ends up as [C, B, A, web bills...], so the
                            // newest local sale comes first.
                            for (int i = 0; i < savedBills.size(); i++) {
                                bills.add(0, savedBills.get(i));
                            }
                        }
                        billsList.setVisibility(View.VISIBLE);
                        billsAdapter = new BillsAdapter(this, bills);
                        billsList.setAdapter(billsAdapter);
                    }
                } else {
                    String error = (String) response.data;
                    showAlert(this, "Alert", error, "OK", "", "");
                }
                // Progress is hidden on both success and error, because setupContent showed it
                // before the request.
                hideProgress();
                break;

            // Reply to the getBillDetails request made from showPrintDialog when an online bill is
            // not stored locally.
            case WS_GET_BILLDETAILS:
                if (!response.isError) {
                    hideProgress();
                    Bill bill = (Bill) response.data;
                    if (bill != null) {
                        printBill(bill);
                    }
                } else {
                    hideProgress();
                    String error = (String) response.data;
                    showAlert(this, "Alert!", error, "OK", "", "");
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called from PrintSocketTask.onPostExecute on the UI thread once the socket opens. After
     * this, printBill finds a non-null `out`.
     */
    public void setPrinter(String label, Socket socket, String address, int status, PrintWriter printWriter) {
        this.printerLabel = address;
        out = printWriter;
        sock = socket;
        Log.i("PrintWriter", printWriter + "");
        Log.i("SocketOut", socket + "'");
    }

    /**
     * Returns exactly width characters: longer input is cut, shorter input is padded with spaces
     * on the right. For example, ("Ravi", 6) gives "Ravi  ". A null string throws.
     */
    public String fitToWidth(String currentString, int width) {
        String perfectString = "";
        if (currentString.length() >= width) {
            perfectString = currentString.substring(0, width);
        } else {
            for (int i = currentString.length(); i < width; i++) {
                currentString += " ";
            }
            perfectString = currentString;
        }
        return perfectString;
    }

    /**
     * Right-aligns to exactly 6 characters, cutting longer values. For example, "1234" gives "
     * 1234".
     */
    public String padLeftSix(String value) {
        if (value.length() >= 6) {
            return value.substring(0, 6);
        }
        int len = 6 - value.length();
        for (int i = 0; i < len; i++) {
            value = " " + value;
        }
        return value;
    }

    /**
     * Left-pads to at least 3 characters. Longer values come back unchanged, so a 4-digit quantity
     * widens the row.
     */
    public String padLeftThree(String value) {
        if (value.length() < 3) {
            int len = 3 - value.length();
            for (int i = 0; i < len; i++) {
                value = " " + value;
            }
            return value;
        }
        return value;
    }

    /**
     * Left-pads to at least 8 characters. For example, "90.00" gives "   90.00". Longer amounts
     * are not cut.
     */
    public String padLeftEight(String value) {
        if (value.length() < 8) {
            int len = 8 - value.length();
            for (int i = 0; i < len; i++) {
                value = " " + value;
            }
            return value;
        }
        return value;
    }

    /**
     * Confirmation popup for one bill. It cannot be dismissed by back or outside touch, only by
     * its two buttons.
     */
    public void showPrintDialog(final Bill bill) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_print_confirmation);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // Size is half the screen dimensions saved in preferences. If none were saved, the default
        // 0 gives a width and height of 0.
        layoutParams.width = (preferences.getInt(Preferences.SCREEN_WIDTH, 0) / 2);
        layoutParams.height = (preferences.getInt(Preferences.SCREEN_HEIGHT, 0) / 2);
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Button btnPrint = (Button) dialog.findViewById(R.id.btnPrint);
        Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
        TextView billNo = (TextView) dialog.findViewById(R.id.tvBillNo);
        TextView mobileNo = (TextView) dialog.findViewById(R.id.tvMobileNumber);
        TextView netPrice = (TextView) dialog.findViewById(R.id.tvNetPrice);
        billNo.setText("Bill No : " + bill.billNumber);
        mobileNo.setText(!bill.customerMobile.equalsIgnoreCase("") ? "Mobile No : " + bill.customerMobile : "Mobile No : NA");
        netPrice.setText("Net Price : " + bill.netPrice);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                PosDataAccess dataAccess;
                // Bills marked stored ("Y") are always read from the local database. Other bills
                // are fetched from the web service when online, and their reply prints through
                // onEvent. Offline, every bill is looked up locally, and nothing happens if it is
                // not found.
                if (NetworkUtil.isNetworkAvailable(ViewAllBillsActivity.this)) {
                    if (bill.isStored.equalsIgnoreCase("Y")) {
                        dataAccess = new PosDataAccess();
                        Bill newBill = dataAccess.getSaleByBillNo(bill.billNumber);
                        if (newBill != null) {
                            printBill(newBill);
                        }
                    } else if (billRepo.getBillDetails(preferences.getString(Preferences.USER_ID, ""),
                            preferences.getString(Preferences.STATE_ID, ""),
                            preferences.getString(Preferences.STORE_ID, ""),
                            preferences.getString(Preferences.DEVICE_ID, ""),
                            preferences.getString(Preferences.COMPANY_ID, ""), bill.billNumber)) {
                        showProgress("Fetching Bill Details...");
                    }
                } else {
                    dataAccess = new PosDataAccess();
                    Bill newBill = dataAccess.getSaleByBillNo(bill.billNumber);
                    if (newBill != null) {
                        printBill(newBill);
                    }
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Opens a TCP socket to the printer off the UI thread and returns it, or null on failure, to
     * onPostExecute. It also provides writeText and disconnect used while printing and on
     * teardown.
     */
    public class PrintSocketTask extends AsyncTask<Void, Void, Socket> {

        public Socket socket = null;
        private PrintWriter writer = null;
        private BufferedReader reader = null;
        private String host = null;
        /**
         * Fixed printer port; both the constructor and setAddress set it back to 9100.
         */
        private int port = 9100;
        public boolean connected = false;
        public boolean reachable = true;
        private Context context;
        String errorMessage = "";

        public PrintSocketTask(String host, Context context) {
            this.host = host;
            this.port = 9100;
            this.context = context;
        }

        /**
         * Returns 1 after closing a connected socket, and 0 if there was none or closing threw.
         * The loop blocks the calling thread until the socket reports itself closed.
         */
        public int disconnect() {
            if (socket != null && socket.isConnected()) {
                try {
                    socket.close();
                    // wait until the socket reports itself closed
                    while (!socket.isClosed()) {
                    }
                    return 1;
                } catch (IOException e) {
                    onPrintError(errorMessage);
                    return 0;
                }
            }
            return 0;
        }


        @Override
        protected Socket doInBackground(Void... arg0) {

            try {
                // Blocking connect; a failure leaves socket null, and that null is what
                // onPostExecute uses to detect the failure.
                socket = new Socket(host, port);
                Log.i("SocketConnection", "" + socket);
                // Writer and reader are created only after a successful connect; the writer is the
                // one later stored as the activity's `out`.
                writer = new PrintWriter(socket.getOutputStream());
                reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                connected = true;
            } catch (UnknownHostException e) {
                connected = false;
                reachable = false;
                e.printStackTrace();
                errorMessage = "UnknownHostException: " + e.toString();
                Log.e("Exception", "UnknownHostException: " + e.getMessage());
            } catch (IOException e) {
                connected = false;
                reachable = false;
                e.printStackTrace();
                errorMessage = "IOException: " + e.toString();
                Log.e("Exception", "IOException: " + e.getMessage());
            }
            return socket;
        }

        /**
         * Sets the host again after construction; it must be called before execute to take effect.
         */
        public void setAddress(String address) {
            host = address;
            port = 9100;
        }

        /**
         * Sends text to the printer.
         */
        public void writeText(String tempString, PrintWriter out) {
            if (tempString != null) {
                // Android refuses socket use on the UI thread.
                NetworkUtil.sendOffMainThread(tempString, out);
            }
        }

        @Override
        protected void onPostExecute(Socket socket) {
            // Hides the "Please wait..." progress shown in onPreExecute, whichever way the connect
            // ended.
            hideProgress();
            try {
                // A null socket means doInBackground failed, so the user sees the printer error
                // instead of setPrinter being called.
                if (socket != null) {
                    setPrinter(errorMessage, socket, host, port, writer);
                } else {
                    onPrintError(errorMessage);
                }
            } catch (Exception e) {
                onPrintError(errorMessage);
            }
        }

        @Override
        protected void onCancelled(Socket socket) {
            // Runs instead of onPostExecute when the task is cancelled, closing any socket that
            // was opened so it is not left dangling.
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            /* Progress indicator while connecting to the printer */
            showProgress("Please wait...");
            super.onPreExecute();
        }

    }

    /**
     * The message argument is not shown; the user always sees the same text. Clearing printTask
     * makes later printBill calls report the printer as not connected.
     */
    public void onPrintError(String message) {
        showAlert(this, "Alert!", "Please try again... Printer not connected.", "Ok", "", "");
        printTask = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a connect that may still be in progress, then closes any open socket. Any
        // exception is printed so teardown can finish.
        if (printTask != null) {
            try {
                printTask.cancel(true);
                printTask.disconnect();
                printTask = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }
}
