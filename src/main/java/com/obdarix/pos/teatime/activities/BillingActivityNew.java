/*
 * Runs a point-of-sale screen where up to five sales are open at once, each a fragment page in a
 * ViewPager paired with a tab in a MaterialTabHost. The shared tabFragments list sets the page
 * order. The pager adapter reads it, and adding or removing a tab changes the list, the pager and
 * the tab host together, while page and tab listeners keep the selection in step both ways.
 * Barcodes come from scanner key presses or from search dialogs and go through scanOnCurrentTab to
 * the fragment on the shown page. Product and bill lists load off the UI thread in onCreate and
 * feed the dialogs' suggestion adapters, and a chosen past bill is laid out column by column and
 * sent to a USB receipt printer.
 */
package com.obdarix.pos.teatime.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.ProductFilterAdapter;
import com.obdarix.pos.teatime.adapters.ProductSearchAdapter;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.billing.BillingFragment;
import com.obdarix.pos.teatime.billing.BillingFragment2;
import com.obdarix.pos.teatime.billing.BillingFragment3;
import com.obdarix.pos.teatime.billing.BillingFragment4;
import com.obdarix.pos.teatime.billing.BillingFragment5;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.materialtabs.MaterialTab;
import com.obdarix.pos.teatime.materialtabs.MaterialTabHost;
import com.obdarix.pos.teatime.materialtabs.MaterialTabListener;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.util.StringUtils;
import com.printer.driver.UsbPrintDriver;

import java.util.ArrayList;

/**
 * Acts as the click handler for the toolbar actions, the DataCallback that receives filtered
 * search results from the suggestion adapters, and the listener for every tab it creates.
 */
public class BillingActivityNew extends AppCompatActivity implements View.OnClickListener,DataCallback,MaterialTabListener{

    private Toolbar toolbar;
    private RelativeLayout backButtonLayout;
    private LinearLayout searchBarcodeLayout,searchProductLayout,newTabLayout,printReceiptLayout,cancelOrderLayout,refundLayout,changePriceLayout;
    private Preferences settings;
    /**
     * Products for the search dialogs' suggestion adapters, replaced by reloadLists once the
     * background load finishes.
     */
    private ArrayList<Product2> productList;
    /**
     * Past sales for the bill search dialog, loaded together with productList.
     */
    private ArrayList<Bill> billList;
    public MaterialTabHost tabHost;
    public ViewPager viewPager;
    public BillingPagerAdapter pagerAdapter;
    /**
     * The only page at start. The other four fields are replaced with fresh instances by
     * setTabCount each time their slot is filled.
     */
    public BillingFragment mainSaleFragment = new BillingFragment();
    public BillingFragment2 saleFragment2 = new BillingFragment2();
    public BillingFragment3 saleFragment3 = new BillingFragment3();
    public BillingFragment4 saleFragment4 = new BillingFragment4();
    public BillingFragment5 saleFragment5 = new BillingFragment5();
    /**
     * Page order for the pager and tab order for the tab host, so index i is both page i and tab
     * i; BillingPagerAdapter reads and changes this outer list directly.
     */
    public ArrayList<android.support.v4.app.Fragment> tabFragments = new ArrayList<>();
    /**
     * Latest filtered products from onItemsLoaded. Suggestion clicks index into it by dropdown
     * position, so it must hold the list behind the dropdown now shown.
     */
    public ArrayList<Product2> searchResults = null;
    public ArrayList<Bill> billResults = null;
    /**
     * Printer driver fetched from its shared instance; printBill sends all receipt text through
     * it.
     */
    UsbPrintDriver printer = UsbPrintDriver.getInstance();
    AutoCompleteTextView productNameView, barcodeView, billNumView;
    private byte unusedFlag1 = 0, unusedFlag2 = 0, unusedFlag3 = 0;
    /**
     * Receipt accumulators that printBill adds to while it prints and zeroes at its end.
     */
    private double subTotal = 0, taxTotal = 0, discountTotal = 0;
    int totalQuantity = 0;
    /**
     * Shared barcode buffer: onKeyDown appends scanner characters to it, the barcode dialog sets
     * it from a picked suggestion, and each dispatch empties it.
     */
    String scannedCode = "";

    /**
     * Empties both lists at once, then fills the fields again from the database on a worker
     * thread; dialogs opened before the load ends see no suggestions.
     */
    private void reloadLists(){

        productList.clear();
        billList.clear();

        // Database reads run off the UI thread; nothing here waits for them or tells the UI when
        // they end.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Assigns new list objects instead of filling the cleared ones, so an adapter
                // reads whichever list object the field held when its dialog was opened.
                productList = new PosDataAccess().getProductsWithItems();
                billList = new PosDataAccess().getAllSales();
            }
        }).start();
    }

    // Pager adapter backed by the activity's list of tab fragments.
    public class BillingPagerAdapter extends FragmentPagerAdapter {

        int tabCount = 1;
        FragmentManager fragmentManager;

        /**
         * Keeps the fragment manager it is given besides passing it to the base class.
         */
        public BillingPagerAdapter(FragmentManager fm) {

            super(fm);
            this.fragmentManager = fm;
        }

        @Override
        public android.support.v4.app.Fragment getItem(int position) {
            // Pages are served from tabFragments by position, so the pager shows whatever the list
            // holds at that index.
            return tabFragments.get(position);
        }

        public void addFragment(android.support.v4.app.Fragment fragment) {

            // Appends to the end, so a new sale always becomes the last page; notifyDataSetChanged
            // makes the pager ask for getCount again.
            tabFragments.add(fragment);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {

            return tabFragments.size();
        }

        /**
         * Called after a tab view was added: adds the page for it, so tabs and pages stay in step.
         */
        public void setTabCount(int tabCount) {
            this.tabCount = tabCount;
            // Chooses the fragment class from the page count before adding, so the new page's
            // class follows the number of pages open now and not which classes are present.
            // Example: two pages open adds a new BillingFragment3 as the third. With five pages no
            // case matches and nothing is added, which is why the add action stops at five.
            switch (pagerAdapter.getCount()) {
                case 1:
                    saleFragment2 = new BillingFragment2();
                    pagerAdapter.addFragment(saleFragment2);
                    break;
                case 2:
                    saleFragment3 = new BillingFragment3();
                    pagerAdapter.addFragment(saleFragment3);
                    break;
                case 3:
                    saleFragment4 = new BillingFragment4();
                    pagerAdapter.addFragment(saleFragment4);
                    break;
                case 4:
                    saleFragment5 = new BillingFragment5();
                    pagerAdapter.addFragment(saleFragment5);
                    break;
            }
            notifyDataSetChanged();
        }

        // A page is known by its fragment, not its position, so closing a middle tab moves the
        // pages after it along with their tabs.
        @Override
        public long getItemId(int position) {
            return System.identityHashCode(tabFragments.get(position));
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning the fragment's current index lets the pager shift surviving pages after a
            // removal, and POSITION_NONE makes it drop a fragment no longer in the list.
            return tabFragments.contains(object) ? tabFragments.indexOf(object) : POSITION_NONE;
        }

        public void removeTab(int position){

            // The page and the tab view are removed at the same index, keeping tabFragments and
            // the tab host's children aligned; the pager is told before the tab host.
            tabFragments.remove(position);
            notifyDataSetChanged();
            tabHost.removeViewAt(position);
            tabHost.notifyDataSetChanged();
            // getCount() now equals the page count, which is one past the last index, and ViewPager
            // clamps it, so the last remaining page is selected. Example: removing one of four
            // pages leaves three, and setCurrentItem(3) shows page 2.
            viewPager.setCurrentItem(pagerAdapter.getCount());
        }
    }

    /**
     * Hands a code to the sale on the tab now shown. The tab's fragment is looked up in the pages,
     * so it stays right after a middle tab was closed.
     */
    private void scanOnCurrentTab(String code) {
        // The shown page index is used directly as a tabFragments index, which holds as long as
        // pages and list entries stay aligned.
        android.support.v4.app.Fragment sale = tabFragments.get(viewPager.getCurrentItem());
        // Each sale fragment class exposes its own entry point, either searchByBarcode or
        // scanBarcode, so the call is picked by the fragment's runtime class.
        if (sale instanceof BillingFragment) {
            ((BillingFragment) sale).searchByBarcode(code);
        } else if (sale instanceof BillingFragment2) {
            ((BillingFragment2) sale).scanBarcode(code);
        } else if (sale instanceof BillingFragment3) {
            ((BillingFragment3) sale).searchByBarcode(code);
        } else if (sale instanceof BillingFragment4) {
            ((BillingFragment4) sale).scanBarcode(code);
        } else if (sale instanceof BillingFragment5) {
            ((BillingFragment5) sale).searchByBarcode(code);
        }
    }

    /**
     * Left-aligns text in a fixed-width receipt column: longer text is cut to len characters and
     * shorter text gets trailing spaces. Example: ("Tea", 5) gives "Tea  " and ("Cardamom", 4)
     * gives "Card".
     */
    public String padOrTruncate(String text, int len){

        // Text exactly len long also goes through substring and comes back unchanged.
        if (text.length() >= len) {
            text = text.substring(0, len);
        } else {
            for (int i = 0, c = len - text.length(); i < c; i++)
                text += " ";
        }
        return text;
    }

    /**
     * Shows a fixed-size, non-cancellable message dialog; an empty label hides its button.
     */
    public void showMessageDialog(Context context,String title, String desc, String button1, String button2, String button3) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        // Sized to a third of the screen size stored in preferences. Example: a stored 1920 by
        // 1080 gives 640 by 360; a missing key gives 0.
        layoutParams.width = settings.getInt(Preferences.screenWidthKey,0) / 3;
        layoutParams.height = settings.getInt(Preferences.screenHeightKey,0) / 3;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(title);
        TextView tvDesc = (TextView)dialog.findViewById(R.id.tvDesc);
        tvDesc.setText(desc);
        TextView tvOk = (TextView)dialog.findViewById(R.id.tvOk);
        TextView tvCancel = (TextView)dialog.findViewById(R.id.tvCancel);

        if(!button1.equalsIgnoreCase("")){
            tvOk.setVisibility(View.VISIBLE);
            tvOk.setText(button1);
        }else{
            tvOk.setVisibility(View.GONE);
        }
        if(!button2.equalsIgnoreCase("")){
            tvCancel.setVisibility(View.VISIBLE);
            tvCancel.setText(button2);
        }else{
            tvCancel.setVisibility(View.GONE);
        }

        // The positive button opens OptionsActivity and finishes this activity before dismissing,
        // so accepting any dialog built here leaves the billing screen.
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(BillingActivityNew.this,OptionsActivity.class);
                startActivity(i);
                finish();
                dialog.dismiss();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        if(!dialog.isShowing()){
            dialog.show();
        }
    }

    /**
     * Prints a receipt for one stored bill as a run of separate printText calls: store header,
     * customer and bill header, one block per item, totals, user name and footer, then feed lines.
     * Item values are read from the bill, while date and time come from the clock at print time.
     */
    public void printBill(Bill bill) {

        String lf = new String(new byte[] {10, 10});
        // printer initialisation sequence
        String tab = new String(new byte[] {8, 3, 6});
        byte[] color = new byte[1];
        color[0] = 1;
        String char1 = new String(color);
        color[0] = 2;
        String char2 = new String(color);
        // Sent before any receipt text so the printer gets this sequence first.
        printer.printText(tab);

        printer.printText("          Sample Grocery Outlet Shop           " + "\n" +
                "       1234,Example Street, Sample Town,       " + "\n" +
                "             EXAMPLE CITY - 000000             " + "");

        printer.printText(lf);

        printer.printText(
                "GSTIN: 00AAAAA0000A0Z0           PH #0000000000");

        printer.printText(lf);

        printer.printText(
                "                    Invoice                    ");

        printer.printText(lf);

        printer.printText(
                "-----------------------------------------------\n");

        String billName, billMobile, billAddress;

        // Header columns are 14 characters for the customer value and 13 for the bill number.
        // Example: name "Guest" becomes "Guest" followed by nine spaces.
        billName = "Name  : " + padOrTruncate(bill.customerName, 14) + " Bill No : " + padOrTruncate(bill.billNumber, 13)+"\n";

        // Date and time are the current ones at printing, not values stored on the bill, so a
        // reprint shows when it was printed.
        billMobile = "Mobile: " + padOrTruncate(bill.customerMobile, 14) + " Date    : " + DateUtils.currentDate()+"\n";
        // The address column is printed blank, padded to 14 characters.
        billAddress = "Add   : " + padOrTruncate(" ", 14) + " Time    : " + DateUtils.currentHourMinute()+"\n";

        String header = billName + billMobile + billAddress;

        printer.printText(header);

        printer.printText(
                "-----------------------------------------------\n");

        printer.printText(
                "      ITEM           HSN  QTY   RATE    AMOUNT\n");

        printer.printText(
                "-----------------------------------------------\n");

        // Each item yields three lines (row, SGST, CGST), plus a fourth Discount line when it has
        // a discount.
        for (int i = 0; i < bill.items.size(); i++) {

            // Adds quantity times price to the running subtotal. Example: quantity 2 and price
            // "45.00" add 90. Double.parseDouble throws NumberFormatException on a price that is
            // not numeric, which stops printing partway through the receipt.
            subTotal += bill.items.get(i).quantity * Double.parseDouble(bill.items.get(i).price);

            String item;

            if(!bill.items.get(i).discount.equalsIgnoreCase("") && StringUtils.toDouble(bill.items.get(i).discount) > 0.0) {

                // Row columns are 17, 6, 3, 8 and 8 wide with single spaces between, 46 characters
                // in total, as long as no value overflows padToThree or padToEight.
                String one1 = padOrTruncate(bill.items.get(i).name, 17);
                String two2 = padLeftSix(bill.items.get(i).hsnCode);
                String three3 = padToThree("" + bill.items.get(i).quantity);
                String four4 = padToEight(String.format("%.2f", Double.parseDouble(bill.items.get(i).mrp)));
                // Line amount is quantity times mrp minus quantity times the per-unit discount.
                // Example: quantity 2, mrp "50", discount "5" gives 100 minus 10, printed as "
                // 90.00".
                String five5 = padToEight(String.format("%.2f", (bill.items.get(i).quantity * Double.parseDouble(bill.items.get(i).mrp)) - (bill.items.get(i).quantity * Double.parseDouble(bill.items.get(i).discount))));
                // Tax amount is mrp times rate over 100. Example: mrp 50 and SGST "9" print "9%
                // ", then 45.5 (unformatted, padded or cut to 8), then "4.50".
                String six6 = "SGST      : " + padOrTruncate(bill.items.get(i).sgst + "%", 5) + "    " + padOrTruncate("" + (StringUtils.toDouble(bill.items.get(i).mrp) - ((StringUtils.toDouble(bill.items.get(i).mrp) * (StringUtils.toDouble(bill.items.get(i).sgst) / 100.0)))), 8) + "    " + padOrTruncate("" + String.format("%.2f", StringUtils.toDouble(bill.items.get(i).mrp) * (StringUtils.toDouble(bill.items.get(i).sgst) / 100.0)), 8);
                String seven7 = "CGST      : " + padOrTruncate(bill.items.get(i).cgst + "%", 5) + "    " + padOrTruncate("" + (StringUtils.toDouble(bill.items.get(i).mrp) - ((StringUtils.toDouble(bill.items.get(i).mrp) * (StringUtils.toDouble(bill.items.get(i).sgst) / 100.0)))), 8) + "    " + padOrTruncate("" + String.format("%.2f", StringUtils.toDouble(bill.items.get(i).mrp) * (StringUtils.toDouble(bill.items.get(i).cgst) / 100.0)), 8);
                // The discount is formatted to two decimals and then cut to 5 characters. Example:
                // 5 gives "5.00 ", 12.5 gives "12.50", and 125 gives "125.0".
                String eight8 = "Discount  : " + padOrTruncate(String.format("%.2f", StringUtils.toDouble(bill.items.get(i).discount)), 5) + "\n";

                item = one1 + " " + two2 + " " + three3 + " " + four4 + " " + five5 + "\n" + six6 + "\n" + seven7 + "\n" + eight8;
            }else{

                String one1 = padOrTruncate(bill.items.get(i).name, 17);
                String two2 = padLeftSix(bill.items.get(i).hsnCode);
                String three3 = padToThree("" + bill.items.get(i).quantity);
                String four4 = padToEight(String.format("%.2f", Double.parseDouble(bill.items.get(i).mrp)));
                // Without a discount the amount is simply quantity times mrp. Example: 3 × "20"
                // gives "   60.00".
                String five5 = padToEight(String.format("%.2f", bill.items.get(i).quantity * Double.parseDouble(bill.items.get(i).mrp)));
                String six6 = "SGST      : " + padOrTruncate(bill.items.get(i).sgst + "%", 5) + "    " + padOrTruncate("" + (StringUtils.toDouble(bill.items.get(i).mrp) - ((StringUtils.toDouble(bill.items.get(i).mrp) * (StringUtils.toDouble(bill.items.get(i).sgst) / 100.0)))), 8) + "    " + padOrTruncate("" + String.format("%.2f", StringUtils.toDouble(bill.items.get(i).mrp) * (StringUtils.toDouble(bill.items.get(i).sgst) / 100.0)), 8);
                String seven7 = "CGST      : " + padOrTruncate(bill.items.get(i).cgst + "%", 5) + "    " + padOrTruncate("" + (StringUtils.toDouble(bill.items.get(i).mrp) - ((StringUtils.toDouble(bill.items.get(i).mrp) * (StringUtils.toDouble(bill.items.get(i).sgst) / 100.0)))), 8) + "    " + padOrTruncate("" + String.format("%.2f", StringUtils.toDouble(bill.items.get(i).mrp) * (StringUtils.toDouble(bill.items.get(i).cgst) / 100.0)), 8);

                // Same layout as the discount branch but without the Discount line.
                item = one1 + " " + two2 + " " + three3 + " " + four4 + " " + five5 + "\n" + six6 + "\n" + seven7 + "\n";

            }

            printer.printText(item);
        }

        printer.printText(
                "-----------------------------------------------\n");

        String totalItems, totalQty, discountAmount;

        // Tot Items counts item entries, not units. Example: three items give "3    " followed by
        // the subtotal to two decimals.
        totalItems = "Tot Items : " + padOrTruncate("" + bill.items.size(), 5) + "       SubTotal :    " + String.format("%.2f", subTotal)+"\n";
        totalQty = "Tot Qty   : " + padOrTruncate("" + totalQuantity, 5) + "       Discount :    " + String.format("%.2f", discountTotal)+"\n";
        printer.printText(totalItems + totalQty);
        taxTotal = ((subTotal/100)*18);
        // The printed total is subTotal minus discountTotal, to two decimals. Example: subtotal 90
        // and discount 0 print "90.00".
        discountAmount = "                 TOTAL AMOUNT (Rs.)  " + String.format("%.2f", subTotal-discountTotal)+"\n";

        printer.printText(discountAmount);
        printer.printText(
                "-----------------------------------------------\n");

        // Printed user name comes from preferences, empty when none is stored.
        String blr = "User Name             : "+settings.getString(Preferences.USER_NAME,"")+"\n";

        printer.printText(blr);

        printer.printText(
                "-----------------------------------------------\n");

        printer.printText(
                "     GOODS ONCE SOLD WILL NOT BE EXCHANGED     \n");

        printer.printText(
                "           Thank you !! Visit Again !!         ");

        printer.printText(lf);

        printer.printText(lf);

        printer.printText(lf);

        printer.printText(lf);

        printer.printText(lf);

        printer.printText(lf);

        // Shown after all text has been passed to the driver; its Ok button goes through
        // showMessageDialog's handler, which leaves this screen.
        showMessageDialog(BillingActivityNew.this,"Success!","Printing done successfully.","Ok","","");

        // The accumulators are instance fields, so they are reset here to keep a later print from
        // adding to this bill's subtotal.
        taxTotal = 0;
        subTotal = 0;
        totalQuantity = 0;
    }

    @Override
    public void onTabSelected(MaterialTab tab) {

        // Tab clicks move the pager; onPageSelected in onCreate moves the tab highlight back, so
        // each side follows the other.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabReselected(MaterialTab tab) {

    }

    @Override
    public void onTabUnselected(MaterialTab tab) {

    }

    /**
     * Asks before adding or removing a sale tab. The action is matched without case to "add" or
     * "remove"; any other value shows the dialog with no description, and YES then does nothing.
     */
    public void showTabConfirmDialog(final String tabAction){
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = settings.getInt(Preferences.screenWidthKey,0) / 3;
        layoutParams.height = settings.getInt(Preferences.screenHeightKey,0) / 3;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView tvTitle = (TextView)dialog.findViewById(R.id.tvTitle); tvTitle.setText("Alert!");
        TextView tvDesc = (TextView)dialog.findViewById(R.id.tvDesc);
        if(tabAction.equalsIgnoreCase("add")) { tvDesc.setText("Are you sure,you want to add a tab?");
        }  else if(tabAction.equalsIgnoreCase("remove")) { tvDesc.setText("Are you sure,you want to delete a tab?"); }
        final TextView tvOk = (TextView)dialog.findViewById(R.id.tvOk);
        final TextView tvCancel = (TextView)dialog.findViewById(R.id.tvCancel);
        tvCancel.setText("NO");tvOk.setText("YES");

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.dismiss();

                if(tabAction.equalsIgnoreCase("add")){

                    // The limit of five matches the five fragment classes that setTabCount can
                    // create.
                    if(pagerAdapter.getCount()<5) {

                        // Label number is the page count plus one at the time of adding. Example:
                        // two pages give "Tab3".
                        MaterialTab tab = tabHost.newTab().setText("Tab" + (pagerAdapter.getCount() + 1)).setTabListener(BillingActivityNew.this);
                        tabHost.addTab(tab);
                        tabHost.setAccentColor(getResources().getColor(R.color.btncolor));
                        tabHost.setTextColor(getResources().getColor(R.color.black));
                        tabHost.setPrimaryColor(getResources().getColor(R.color.tab_back));
                        tabHost.notifyDataSetChanged();
                        // The tab view is added before the page, which setTabCount relies on. The
                        // argument is only stored; the page class comes from getCount.
                        pagerAdapter.setTabCount(pagerAdapter.getCount()+1);
                        // After adding, getCount() is one past the new last index and ViewPager clamps
                        // it, so the new tab becomes current. Example: going from two to three
                        // pages selects index 2.
                        viewPager.setCurrentItem(pagerAdapter.getCount());
                    }
                }else if(tabAction.equalsIgnoreCase("remove")){

                    // At least one sale page is always kept; the page removed is the one shown
                    // now.
                    if(pagerAdapter.getCount()>1){

                        // Removal uses the shown page's index, so it closes the sale the user is
                        // looking at, not the last tab.
                        pagerAdapter.removeTab(viewPager.getCurrentItem());
                    }
                }
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void onItemsLoaded(ArrayList<Product2> list, String type) {

        // Copies into a fresh list, in the order the adapter delivered them, which is the order
        // the dropdown positions index.
        searchResults = new ArrayList<>();
        searchResults.addAll(list);
    }

    /**
     * Right-aligns text in a 6-character column, keeping the first six characters when longer.
     * Example: "0902" gives "  0902" and "12345678" gives "123456".
     */
    public String padLeftSix(String text){

        if (text.length() >= 6) {
            text = text.substring(0, 6);
        }else{
            for (int i = 0, c = 6 - text.length(); i < c; i++)
                text = " " + text;
        }
        return text;
    }

    @Override
    public void onBillsLoaded(ArrayList<Bill> list, String billType) {

        // Holds the bill suggestions in dropdown order for the bill search click handler.
        billResults = new ArrayList<>();
        billResults.addAll(list);
    }

    /**
     * Right-aligns to width 3 but never truncates, so a 4-digit quantity widens the row by one.
     * Example: "2" gives "  2".
     */
    public String padToThree(String num) { if(num.length() < 3){ for(int i=0,n=3-num.length();i<n;i++){ num = " " + num; } } return num; }

    /**
     * Right-aligns to width 8 without truncating. Example: "1234.50" gives " 1234.50", while
     * "123456.00" stays 9 characters.
     */
    public String padToEight(String num) { if(num.length() < 8){ for(int i=0,n=8-num.length();i<n;i++){ num = " " + num; } } return num; }

    /**
     * Reuses the customer-details layout, hiding every customer field so only the suggestion box,
     * Submit and Cancel are left; barcodeView is pointed at the new dialog's view each time.
     */
    public void showBarcodeDialog(){

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = settings.getInt(Preferences.screenWidthKey,0) / 3;
        layoutParams.height = settings.getInt(Preferences.screenHeightKey,0) / 3;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final EditText custNameText = (EditText)dialog.findViewById(R.id.etCustomerName);
        final EditText custPhoneText = (EditText)dialog.findViewById(R.id.etCustomerPhone);
        final TextView custHeadertextDialog = (TextView)dialog.findViewById(R.id.tvHeadertext);
        final TextView custDialogOr = (TextView)dialog.findViewById(R.id.tvOr);
        final EditText custCashTenderedText = (EditText)dialog.findViewById(R.id.etCashTendered);
        final EditText custBillerNameText = (EditText)dialog.findViewById(R.id.etBillerName);
        barcodeView = (AutoCompleteTextView)dialog.findViewById(R.id.actProductName);
        barcodeView.setInputType(InputType.TYPE_CLASS_NUMBER);
        Button printButton = (Button)dialog.findViewById(R.id.btnPrint);
        Button cancelButton = (Button)dialog.findViewById(R.id.btnCancel);

        cancelButton.setVisibility(View.VISIBLE);
        custPhoneText.setVisibility(View.GONE);custCashTenderedText.setVisibility(View.GONE);custBillerNameText.setVisibility(View.GONE);
        custDialogOr.setVisibility(View.GONE); barcodeView.setVisibility(View.VISIBLE); custNameText.setVisibility(View.GONE);
        custNameText.setHint("Enter Barcode");
        barcodeView.setHint("Enter Barcode"); custHeadertextDialog.setText("Please enter barcode"); printButton.setText("Submit");

        // The adapter filters the current productList in "barcode" mode and reports matches to
        // this activity through onItemsLoaded.
        final ProductFilterAdapter adapter = new ProductFilterAdapter(this, productList, BillingActivityNew.this, "barcode");
        barcodeView.setAdapter(adapter);

        barcodeView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Shows the product name in the box, while the code kept for dispatch is the
                // product's barcode.
                barcodeView.setText(searchResults.get(i).name);
                // Only picking a suggestion sets scannedCode; typed text alone does not. Submit in
                // this dialog clears it after dispatch.
                scannedCode = searchResults.get(i).barcode;
            }
        });

        barcodeView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Text set by picking a suggestion is not filtered again, so searchResults still
                // matches the dropdown that was clicked.
                if (barcodeView.isPerformingCompletion()) {
                    return;
                }
                adapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An empty code only shows a toast; the dialog is dismissed in both cases.
                if(scannedCode.length()>0) {

                    scanOnCurrentTab(scannedCode);
                    scannedCode = "";
                }else{
                    Toast.makeText(BillingActivityNew.this,"Please enter barcode",Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }


    /**
     * Same layout and flow as the barcode dialog, but suggestions are filtered in "name" mode and
     * the box accepts any text.
     */
    public void showProductSearchDialog(){

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_customerdetails);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = settings.getInt(Preferences.screenWidthKey,0) / 3;
        layoutParams.height = settings.getInt(Preferences.screenHeightKey,0) / 3;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final EditText custNameText = (EditText)dialog.findViewById(R.id.etCustomerName);
        final EditText custPhoneText = (EditText)dialog.findViewById(R.id.etCustomerPhone);
        final TextView custHeadertextDialog = (TextView)dialog.findViewById(R.id.tvHeadertext);
        final TextView custDialogOr = (TextView)dialog.findViewById(R.id.tvOr);
        final EditText custCashTenderedText = (EditText)dialog.findViewById(R.id.etCashTendered);
        final EditText custBillerNameText = (EditText)dialog.findViewById(R.id.etBillerName);
        productNameView = (AutoCompleteTextView)dialog.findViewById(R.id.actProductName);
        Button printButton = (Button)dialog.findViewById(R.id.btnPrint);
        Button cancelButton = (Button)dialog.findViewById(R.id.btnCancel);

        cancelButton.setVisibility(View.VISIBLE);
        custNameText.setVisibility(View.GONE); custPhoneText.setVisibility(View.GONE);custCashTenderedText.setVisibility(View.GONE);custBillerNameText.setVisibility(View.GONE);
        productNameView.setVisibility(View.VISIBLE);custDialogOr.setVisibility(View.GONE);
        custNameText.setHint("Enter Barcode"); custHeadertextDialog.setText("Search by product name"); printButton.setText("Submit");

        // productList is read when the dialog opens, so it holds whatever reloadLists had assigned
        // by then.
        final ProductFilterAdapter adapter = new ProductFilterAdapter(this, productList, BillingActivityNew.this, "name");
        productNameView.setAdapter(adapter);

        productNameView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Picking a suggestion only fills the box with the product name.
                productNameView.setText(searchResults.get(i).name);

            }
        });

        productNameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Skips filtering for text inserted by completion, keeping searchResults aligned
                // with the clicked dropdown.
                if (productNameView.isPerformingCompletion()) {
                    return;
                }
                adapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Dispatch depends on scannedCode, which scanner keys can fill while this dialog
                // is open.
                if(!scannedCode.equalsIgnoreCase("")) {

                    scanOnCurrentTab(scannedCode);

                    scannedCode = "";
                }else{
                    Toast.makeText(BillingActivityNew.this,"Please enter barcode",Toast.LENGTH_SHORT).show();
                }
                dialog.dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Lets the user pick or type a bill number and reprint that sale; the dialog stays open after
     * printing until closed or skipped.
     */
    public void showBillSearchDialog(){

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.popup_couponcodes);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.width = settings.getInt(Preferences.screenWidthKey,0) / 3;
        layoutParams.height = settings.getInt(Preferences.screenHeightKey,0) / 3;
        dialog.getWindow().setAttributes(layoutParams);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        final Button btnNext = (Button)dialog.findViewById(R.id.btnNext);
        final Button btnSkip = (Button)dialog.findViewById(R.id.btnSkip);
        ImageView closeBtn = (ImageView)dialog.findViewById(R.id.ivClose);
        ListView couponList = (ListView)dialog.findViewById(R.id.lvPromosList);
        TextView promoName = (TextView)dialog.findViewById(R.id.tvPromoName);
        LinearLayout couponWrapper = (LinearLayout)dialog.findViewById(R.id.llCouponCodes);
        billNumView = (AutoCompleteTextView)dialog.findViewById(R.id.actBillNum);

        billNumView.setVisibility(View.VISIBLE);

        // Bill suggestions come from billList, with results sent to onBillsLoaded.
        final ProductSearchAdapter adapter = new ProductSearchAdapter(this, billList, BillingActivityNew.this, "name");
        billNumView.setAdapter(adapter);

        billNumView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // The bill number text is what Next reads, so both a pick and a typed number work.
                billNumView.setText(billResults.get(i).billNumber);
            }
        });

        billNumView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                if (billNumView.isPerformingCompletion()) {
                    return;
                }
                adapter.getFilter().filter(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(!billNumView.getText().toString().trim().equalsIgnoreCase("")){

                    // Looks the bill up by the trimmed text on the UI thread; blank text or an
                    // unknown number prints nothing and shows nothing.
                    Bill bill = new PosDataAccess().getSaleByBillNo(billNumView.getText().toString().trim());

                    if(bill!=null) {
                        printBill(bill);
                    }
                }
            }
        });

        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    @Override
    public void onClick(View v) {

        // Maps toolbar actions to their dialogs; tab add and remove both go through the
        // confirmation dialog.
        switch (v.getId()) {
            case R.id.rlBack: showTabConfirmDialog(""); finish(); break;
            case R.id.llSearchbyBarcode: showBarcodeDialog(); break;
            case R.id.llSearchbyProduct: showProductSearchDialog(); break;
            case R.id.llNewTab: showTabConfirmDialog("add"); break;
            case R.id.llPrintLstRcpt: showBillSearchDialog(); break;
            case R.id.llCancelOrder: showTabConfirmDialog("remove"); break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The soft keyboard stays hidden on entry, and barcode characters are read in onKeyDown.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_dynamic_tabs);

        toolbar = (Toolbar) findViewById(R.id.app_bar);
        backButtonLayout = (RelativeLayout)findViewById(R.id.rlBack);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        tabHost = (MaterialTabHost) findViewById(R.id.materialTabHost);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        searchBarcodeLayout = (LinearLayout)findViewById(R.id.llSearchbyBarcode);
        searchProductLayout = (LinearLayout)findViewById(R.id.llSearchbyProduct);
        newTabLayout = (LinearLayout)findViewById(R.id.llNewTab);
        printReceiptLayout = (LinearLayout)findViewById(R.id.llPrintLstRcpt);
        cancelOrderLayout = (LinearLayout)findViewById(R.id.llCancelOrder);
        refundLayout = (LinearLayout)findViewById(R.id.llRefund);
        changePriceLayout = (LinearLayout)findViewById(R.id.llChangePrice);
        settings = new Preferences(this);
        productList = new ArrayList<>();
        billList = new ArrayList<>();

        // Runs after both lists are created, since it clears them before starting the load.
        reloadLists();

        // The first page is added before setAdapter, so the pager starts with exactly one page.
        pagerAdapter = new BillingPagerAdapter(getSupportFragmentManager());
        pagerAdapter.addFragment(mainSaleFragment);
        viewPager.setAdapter(pagerAdapter);
        // With at most five pages and a limit of five, every open sale fragment stays alive while
        // the user switches tabs.
        viewPager.setOffscreenPageLimit(5);
        // The pager does not save or restore its state through its parent's state traversal.
        viewPager.setSaveFromParentEnabled(false);
        viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {

                // Keeps the tab highlight on the page reached by swiping.
                tabHost.setSelectedNavigationItem(position);
            }
        });

        // getCount is 1 here, so this creates the single "Tab1" tab for the first page.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            MaterialTab tab = tabHost.newTab();
            tab.setText("Tab1");
            tab.setTabListener(this);
            tabHost.addTab(tab);
            tabHost.setAccentColor(getResources().getColor(R.color.tab_back));
            tabHost.setTextColor(getResources().getColor(R.color.black));
            tabHost.setPrimaryColor(getResources().getColor(R.color.tab_back));
        }

        searchBarcodeLayout.setOnClickListener(this);
        searchProductLayout.setOnClickListener(this);
        newTabLayout.setOnClickListener(this);
        printReceiptLayout.setOnClickListener(this);
        cancelOrderLayout.setOnClickListener(this);
        refundLayout.setOnClickListener(this);
        changePriceLayout.setOnClickListener(this);
        backButtonLayout.setOnClickListener(this);
    }

    // Scanner input arrives as key events: letters and digits are collected, Enter submits the code.
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back goes to the default handling, so it still leaves the screen.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return super.onKeyDown(keyCode, event);
        }
        // Enter sends whatever has been collected, even an empty buffer, to the shown sale and
        // then clears it. Example: keys 8, 9, 0, 1 and Enter send "8901".
        if(keyCode == KeyEvent.KEYCODE_ENTER){

            scanOnCurrentTab(scannedCode);

            scannedCode = "";

        }else{

            // getUnicodeChar gives 0 for keys with no character, which fails both tests;
            // punctuation such as '-' is also dropped from the code.
            char pressedKey = (char) event.getUnicodeChar();
            if (Character.isDigit(pressedKey)||Character.isLetter(pressedKey)) {
                scannedCode += pressedKey;
            }
        }
        // Every other key is consumed here, so it never reaches the default handling.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause ends the activity, so open sale tabs do not outlive the screen going to the
        // background.
        finish();
    }
}
