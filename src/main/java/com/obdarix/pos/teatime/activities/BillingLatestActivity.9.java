package com.obdarix.pos.teatime.activities;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.ProductSearchAdapter;
import com.obdarix.pos.teatime.adapters.SelectableProductAdapter;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.service.BillingListener;
import com.obdarix.pos.teatime.service.WebServiceClient;
import com.obdarix.pos.teatime.util.Logger;
import com.obdarix.pos.teatime.util.NetworkUtil;
import com.obdarix.pos.teatime.util.StringUtils;
import java.util.ArrayList;

/**
 * Billing screen that keeps five separate item lists (tabs) and also receives billing and data
 * callbacks.
 */
public class BillingLatestActivity extends BaseActivity implements
        OnClickListener , BillingListener, DataCallback {

    public static String usbPrefix = "USB:";

    private Preferences settings;
    private WebServiceClient billingHelper;

    private TextView subTotalText;
    private TextView itemCountText;
    private TextView qtyText;
    private TextView discountText;

    private TextView tab2TotalBillText;
    private TextView tab2ItemCountText;
    private TextView tab2QtyText;
    private TextView tab2AmountText;

    private TextView tab3TotalBillText;
    private TextView tab3ItemCountText;
    private TextView tab3QtyText;
    private TextView tab3AmountText;

    private TextView tab4TotalBillText;
    private TextView tab4ItemCountText;
    private TextView tab4AmountText;
    private TextView tab4DiscountText;

    private TextView tab5TotalBillText;
    private TextView tab5ItemCountText;
    private TextView tab5AmountText;
    private TextView tab5DiscountText;

    public ArrayList<Bill> pendingPayments=null;
    private ArrayList<Bill> bills2;

    AutoCompleteTextView nameInput;
    AutoCompleteTextView phoneInput;
    AutoCompleteTextView addressField;

    public ArrayList<Bill> bills = null;
    ProductSearchAdapter billSuggestionAdapter = null;

    /**
     * Set only by the promo dialog and shared by all five tabs. refreshTabTotals subtracts it from
     * whichever tab is current.
     */
    private double discountAmount = 0;
    int totalQuantity = 0;

    String printerAddress = "192.168.1.150";

    PrintTask printTask = null;

    /**
     * Selects which item list and which set of labels refreshTabTotals uses. Expected range is 1
     * to 5.
     */
    private int currentTab = 1;
    private double billAmount = 0;
    private double grossTotal = 0;

    double grandTotal = 0;

    private ArrayList<Product2> tab1Items = new ArrayList<Product2>();
    private ArrayList<Product2> tab2Items = new ArrayList<Product2>();
    private ArrayList<Product2> tab3Items = new ArrayList<Product2>();
    private ArrayList<Product2> tab4Items = new ArrayList<Product2>();
    private ArrayList<Product2> tab5Items = new ArrayList<Product2>();

    /**
     * Promos offered in the promo dialog. Each item's selected flag drives the single-choice list.
     */
    private ArrayList<Promo> billLines = new ArrayList<Promo>();

    /**
     * Shows a progress dialog, or updates the message of the one already on screen, using the
     * shared progressDialog3 field.
     */
    class ProgressDialogRunnable implements Runnable {

        private String message;
        private String title;

        public ProgressDialogRunnable(String msg, String ttl) {
            message = msg;
            title = ttl;
        }

        @Override
        public void run() {
            try {
                // Net effect: a dialog that exists and is still showing just gets the new message.
                // A null or dismissed one is replaced by a newly shown ProgressDialog.
                if (progressDialog3 != null
                        && (progressDialog3 == null || progressDialog3
                        .isShowing())) {
                    if (progressDialog3 == null
                            || (progressDialog3 != null && progressDialog3
                            .isShowing()))
                        progressDialog3.setMessage(message);
                } else
                    progressDialog3 = android.app.ProgressDialog.show(
                            BillingLatestActivity.this, title, message);

            } catch (Exception e) {
                // Dropping the reference makes the next run create a fresh dialog instead of
                // touching a broken one.
                progressDialog3 = null;
            }
        }
    }

    /**
     * Bill reprint lookup. It reuses the coupon-code popup layout with its buttons relabelled as
     * Print and View All.
     */
    public void showBillNumberDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_couponcodes);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // Half of the stored screen size, for example 1280 x 800 gives 640 x 400. If the
        // preferences were never saved, both default to 0.
        lp.width = ((settings.getInt(Preferences.SCREEN_WIDTH, 0)) / 2);
        lp.height = ((settings.getInt(Preferences.SCREEN_HEIGHT, 0)) / 2);
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Button btnNext = (Button) dialog.findViewById(R.id.btnNext);
        final Button btnSkip = (Button) dialog.findViewById(R.id.btnSkip);
        ImageView ivClose = (ImageView) dialog.findViewById(R.id.ivClose);
        ListView lvPromosList = (ListView) dialog
                .findViewById(R.id.lvPromosList);
        final TextView tvPromoName = (TextView) dialog
                .findViewById(R.id.tvPromoName);
        TextView tvHeadertext = (TextView) dialog.findViewById(R.id.tvHeadertext);
        LinearLayout llCouponCodes = (LinearLayout) dialog.findViewById(R.id.llCouponCodes);
        addressField = (AutoCompleteTextView) dialog.findViewById(R.id.actBillNum);
        tvHeadertext.setText("Bill Number/Mobile Number");
        btnSkip.setVisibility(View.VISIBLE);
        btnNext.setText("Print");
        btnSkip.setText("View All");
        addressField.setVisibility(View.VISIBLE);
        addressField.setHint(R.string.searchbybillnum);
        // Suggestions come from bills, with bills2 appended into that same list, or from bills2
        // alone. If both are empty, billSuggestionAdapter keeps whatever value it already had.
        if(bills!=null && bills.size()>0){
            if(bills2!=null && bills2.size()>0){
                bills.addAll(bills2);
            }
            billSuggestionAdapter = new ProductSearchAdapter(this, bills, this, "name");}
        else if(bills2!=null && bills2.size()>0){

            billSuggestionAdapter = new ProductSearchAdapter(this, bills2, this, "name");
        }
        addressField.setAdapter(billSuggestionAdapter);
        addressField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                addressField.setText(pendingPayments.get(position).billNumber);
            }
        });
        addressField.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (addressField.isPerformingCompletion()) {
                    // On selection of a value the performCompletion() method
                    // will trigger onTextChanged so just ignore
                    return;
                }

                // The adapter can still be null when no bills were available, so filtering is
                // skipped then.
                if (billSuggestionAdapter != null)
                    billSuggestionAdapter.getFilter().filter(s.toString());
            }

            public void afterTextChanged(Editable s) {
            }
        });
        ivClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only input shows an alert and keeps the dialog open.
                if(!addressField.getText().toString().trim().equalsIgnoreCase("")){
                    // Online, the bill is requested from the server. Offline, it is looked up in
                    // the local database by the trimmed bill number and printed only if found.
                    if (NetworkUtil.isNetworkAvailable(BillingLatestActivity.this)) {
                        if (printerAddress != null) {
                            printTask = new PrintTask(printerAddress, BillingLatestActivity.this);
                            printTask.setHost(printerAddress);
                            new PrintTask(printerAddress, BillingLatestActivity.this).execute();
                            Logger.logInfo("Printer", "Connected on " + printerAddress);

                        }
                        boolean nStatus = billingHelper.fetchBillDetails(settings.getString(Preferences.USER_ID, ""),
                                settings.getString(Preferences.OUTLET_ID, ""),
                                settings.getString(Preferences.COMPANY_ID, ""),
                                settings.getString(Preferences.DEVICE_ID, ""),
                                settings.getString(Preferences.SESSION_TOKEN, ""),
                                addressField.getText().toString());
                        // The progress message appears only when fetchBillDetails reports the
                        // request as started.
                        if (nStatus) {
                            showProgress("Fetching Bill Details...");
                        }
                    }else{

                        Bill searchedBill = new PosDataAccess().getSaleByBillNo(addressField.getText().toString().trim());

                        if (searchedBill != null) {
                            printInvoice(searchedBill);

                        }
                    }
                    // The dialog closes after either path, even when no bill was found offline.
                    dialog.dismiss();
                }else{
                    showAlert(BillingLatestActivity.this, "Alert!",
                            "Please enter bill number.", "Ok", "", "");
                }


            }
        });
        btnSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        if(btnSkip.getText().toString().equalsIgnoreCase("View All")){
            // Replaces the plain dismiss listener above, so View All closes the dialog and then
            // opens the full bill list.
            btnSkip.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Intent intent=new Intent(BillingLatestActivity.this,ViewAllBillsActivity.class);
                    startActivity(intent);

                }
            });
        }
        dialog.show();
    }


    /**
     * Carry bag picker: half the stored screen width, with height wrapping its content.
     */
    public void showCarryBagDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_carrybag);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = (int) (settings.getInt(Preferences.SCREEN_WIDTH,0) / 2);
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        TextView tvTitle = (TextView) dialog.findViewById(R.id.tvTitle);
        TextView tvDesc = (TextView) dialog.findViewById(R.id.tvDesc);
        TextView tvOk = (TextView) dialog.findViewById(R.id.tvOk);
        TextView tvCancel = (TextView) dialog.findViewById(R.id.tvCancel);
        LinearLayout llBigCarryBag = (LinearLayout) dialog.findViewById(R.id.llBigCarryBag);
        LinearLayout llSmallCarryBag = (LinearLayout) dialog.findViewById(R.id.llSmallCarryBag);
        LinearLayout llBottom = (LinearLayout) dialog
                .findViewById(R.id.llBottom);

        tvTitle.setText("Alert!");
        tvDesc.setTextColor(getResources().getColor(R.color.black));
        tvDesc.setText("Carry Bag Options");
        llBigCarryBag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option closes the dialog first, then passes a fixed barcode to
                // lookupBarcode.
                dialog.dismiss();
                lookupBarcode("1000000000002");
            }
        });
        llSmallCarryBag.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                lookupBarcode("1000000000001");
            }
        });
        tvCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Recomputes quantity and the net bill for the current tab only, starting from zero each time.
     * Any currentTab outside 1 to 5 updates nothing.
     */
    public void refreshTabTotals() {
        switch (currentTab) {
            case 1:
                totalQuantity = 0;
                billAmount = 0;
                for (int i = 0; i < tab1Items.size(); i++) {
                    totalQuantity += tab1Items.get(i).quantity;
                    grandTotal += StringUtils
                            .toDouble(tab1Items.get(i).lineAmount);
                    billAmount += (tab1Items.get(i).quantity * StringUtils
                            .toDouble(tab1Items.get(i).price));
                }
                // grossTotal keeps the pre-discount sum that the promo dialog does not see.
                grossTotal = billAmount;
                // Net bill is the item sum minus the single shared discountAmount, whichever tab
                // is open. Example: 2 x 50.00 plus 1 x 30.00 gives 130.00, and with 10.00 off it
                // shows 120.00.
                billAmount = grossTotal - discountAmount;

                subTotalText.setText("Total Bill : "
                        + String.format("%.2f", billAmount));

                itemCountText.setText("  " + tab1Items.size());
                qtyText.setText("  " + totalQuantity);

                discountText.setText("  "
                        + String.format("%.2f", discountAmount));

                break;
            case 2:
                totalQuantity = 0;
                billAmount = 0;
                for (int i = 0; i < tab2Items.size(); i++) {
                    totalQuantity += tab2Items.get(i).quantity;
                    grandTotal += StringUtils
                            .toDouble(tab2Items.get(i).lineAmount);
                    billAmount += (tab2Items.get(i).quantity * StringUtils
                            .toDouble(tab2Items.get(i).price));
                }
                grossTotal = billAmount;
                billAmount = grossTotal - discountAmount;

                tab2TotalBillText.setText("Total Bill : "
                        + String.format("%.2f", billAmount));

                tab2ItemCountText.setText("  " + tab2Items.size());
                tab2QtyText.setText("  " + totalQuantity);
                tab2AmountText.setText("  " + String.format("%.2f",
                        discountAmount));
                break;
            case 3:
                totalQuantity = 0;
                billAmount = 0;
                for (int i = 0; i < tab3Items.size(); i++) {
                    totalQuantity += tab3Items.get(i).quantity;
                    grandTotal += StringUtils
                            .toDouble(tab3Items.get(i).lineAmount);
                    billAmount += (tab3Items.get(i).quantity * StringUtils
                            .toDouble(tab3Items.get(i).price));
                }
                grossTotal = billAmount;
                billAmount = grossTotal - discountAmount;

                tab3TotalBillText.setText("Total Bill : "
                        + String.format("%.2f", billAmount));

                tab3ItemCountText.setText("  " + tab3Items.size());
                tab3QtyText.setText("  " + totalQuantity);
                tab3AmountText.setText("  " + String.format("%.2f",
                        discountAmount));
                break;
            case 4:
                totalQuantity = 0;
                billAmount = 0;
                for (int i = 0; i < tab4Items.size(); i++) {
                    totalQuantity += tab4Items.get(i).quantity;
                    grandTotal += StringUtils
                            .toDouble(tab4Items.get(i).lineAmount);
                    billAmount += (tab4Items.get(i).quantity * StringUtils
                            .toDouble(tab4Items.get(i).price));
                }
                grossTotal = billAmount;
                billAmount = grossTotal - discountAmount;

                tab4TotalBillText.setText("Total Bill : "
                        + String.format("%.2f", billAmount));

                tab4ItemCountText.setText("  " + tab4Items.size());
                // Tabs 4 and 5 show the quantity in their Amount label and the discount in their
                // Discount label. Tabs 2 and 3 show the discount in their Amount label.
                tab4AmountText.setText("  " + totalQuantity);
                tab4DiscountText.setText("  " + String.format("%.2f",
                        discountAmount));
                break;
            case 5:
                totalQuantity = 0;
                billAmount = 0;
                for (int i = 0; i < tab5Items.size(); i++) {
                    totalQuantity += tab5Items.get(i).quantity;
                    grandTotal += StringUtils
                            .toDouble(tab5Items.get(i).lineAmount);
                    billAmount += (tab5Items.get(i).quantity * StringUtils
                            .toDouble(tab5Items.get(i).price));
                }
                grossTotal = billAmount;
                billAmount = grossTotal - discountAmount;

                tab5TotalBillText.setText("Total Bill : "
                        + String.format("%.2f", billAmount));

                tab5ItemCountText.setText("  " + tab5Items.size());
                tab5AmountText.setText("  " + totalQuantity);
                tab5DiscountText.setText("  " + String.format("%.2f",
                        discountAmount));
                break;
        }
    }

    /**
     * promoId of the chosen promo. Zero means none is chosen, and Next refuses to continue.
     */
    private int paymentMode = 0;
    /**
     * Index into billLines of the chosen promo. It is read only while paymentMode is above zero.
     */
    private int selectedItemPosition = 0;

    public void showPromoDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_couponcodes);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = ((settings.getInt(Preferences.SCREEN_WIDTH, 0)) / 2);
        lp.height = ((settings.getInt(Preferences.SCREEN_HEIGHT, 0)) / 2);
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        Button btnNext = (Button) dialog.findViewById(R.id.btnNext);
        Button btnSkip = (Button) dialog.findViewById(R.id.btnSkip);
        ImageView ivClose = (ImageView) dialog.findViewById(R.id.ivClose);
        ListView lvPromosList = (ListView) dialog
                .findViewById(R.id.lvPromosList);
        final TextView tvPromoName = (TextView) dialog
                .findViewById(R.id.tvPromoName);
        LinearLayout llCouponCodes = (LinearLayout) dialog.findViewById(R.id.llCouponCodes);
        final SelectableProductAdapter promoAdapter = new SelectableProductAdapter(
                this, billLines);
        lvPromosList.setAdapter(promoAdapter);

        // Single selection: only the tapped promo is flagged, and its id and index are remembered.
        lvPromosList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                for (int index = 0; index < billLines.size(); index++) {
                    if (index == i) {
                        billLines.get(index).selected = true;
                        paymentMode = billLines.get(i).promoId;
                        selectedItemPosition = i;
                    } else {
                        billLines.get(index).selected = false;
                    }
                }
                promoAdapter.notifyDataSetChanged();
            }
        });
        llCouponCodes.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                // The picker is opened only when there is at least one promo to choose from.
                if(billLines.size()>0)
                    showItemPickerDialog(billLines,tvPromoName);
            }
        });
        ivClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the id means reopening the dialog requires a fresh pick before Next
                // will apply anything.
                paymentMode = 0;
                dialog.dismiss();
            }
        });
        btnNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A promo only applies when billAmount is strictly above its minBillAmount.
                // Otherwise Next still recalculates the totals and opens payment options, just
                // with no new discount.
                if (paymentMode > 0) {
                    if (billAmount > StringUtils.toDouble(billLines
                            .get(selectedItemPosition).minBillAmount)) {
                        if (billLines.get(
                                selectedItemPosition).flatFlag
                                .equalsIgnoreCase("Y")) {
                            // Flat promo: the discount is the fixed discountValue, replaced by
                            // maxDiscount when billAmount exceeds maxDiscount. A flatFlag other
                            // than "Y" or "N" leaves discountAmount unchanged.
                            discountAmount = StringUtils
                                    .toDouble(billLines.get(
                                            selectedItemPosition).discountValue);
                            if (!(billAmount <= StringUtils
                                    .toDouble(billLines.get(
                                            selectedItemPosition).maxDiscount))) {
                                discountAmount = StringUtils
                                        .toDouble(billLines
                                                .get(
                                                        selectedItemPosition).maxDiscount);
                            }
                            billAmount = billAmount - discountAmount;
                        } else if (billLines.get(
                                selectedItemPosition).flatFlag
                                .equalsIgnoreCase("N")) {
                            // Percentage discount, capped at the promo's maximum
                            discountAmount = (billAmount * (StringUtils
                                    .toDouble(billLines
                                            .get(selectedItemPosition).discountValue) / 100));
                            if (!(discountAmount <= StringUtils
                                    .toDouble(billLines
                                            .get(selectedItemPosition).maxDiscount))) {
                                discountAmount = StringUtils
                                        .toDouble(billLines
                                                .get(
                                                        selectedItemPosition).maxDiscount);
                            }
                            billAmount = billAmount - discountAmount;
                        }
                    }
                    // refreshTabTotals rebuilds billAmount from the item lines minus
                    // discountAmount, so the subtractions above are overwritten. Only
                    // discountAmount carries the promo into the totals.
                    refreshTabTotals();
                    showPaymentOptionsDialog();
                    dialog.dismiss();
                } else {
                    Toast.makeText(
                            BillingLatestActivity.this,
                            "Please select a promo code to proceed further",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Skipping leaves any earlier discountAmount in place and goes straight to payment
        // options.
        btnSkip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showPaymentOptionsDialog();
            }
        });
        dialog.show();
    }

}
