package com.obdarix.pos.teatime.activities;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.listeners.BillingListener;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import java.util.ArrayList;

/**
 * This is a billing screen with up to five parallel carts (tabs), each with its own checkout
 * button. Checkout validates the tab's items and looks up eligible promotions before offering
 * payment.
 */
public class BillingLatestActivity extends BaseActivity implements View.OnClickListener, BillingListener, DataCallback {

    public static String usbPrefix = "USB:";

    public ProgressDialog progressDialog3;

    AutoCompleteTextView addressField;

    AutoCompleteTextView autoCompleteField;

    public ArrayList<Product2> cartItems2 = null;

    PrintTask printTask = null;

    /**
     * Tabs are numbered from 1 to 5, the same values passed to selectTab.
     */
    private int currentTab = 1;

    /**
     * tabCount starts at 1 and is compared against 5 before a new tab may be added.
     */
    private int tabCount = 1;

    /**
     * This one amount is what every checkout button sends to the promotion lookup, whichever tab
     * is being checked out.
     */
    private double billAmount = 0.000;

    /**
     * There is one item list per tab, and the digit in each name matches the tab number and its
     * tvTab and tvCheckOut ids.
     */
    private ArrayList<Product2> tab1Items = new ArrayList<Product2>();
    private ArrayList<Product2> tab2Items = new ArrayList<Product2>();
    private ArrayList<Product2> tab3Items = new ArrayList<Product2>();
    private ArrayList<Product2> tab4Items = new ArrayList<Product2>();
    private ArrayList<Product2> tab5Items = new ArrayList<Product2>();

    /**
     * The worker thread reassigns this list on each checkout, while the UI thread reads it once
     * the result is posted back.
     */
    private ArrayList<Promo> billLines = new ArrayList<Promo>();

    @Override
    public void hideProgress() {
        // Posting the dismissal to the UI thread lets this callback be invoked from any thread.
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (progressDialog3 != null && progressDialog3.isShowing()) {
                        progressDialog3.dismiss();
                    }
                    // The field is cleared even when the dialog was not showing, so a repeated
                    // call finds null and does nothing.
                    progressDialog3 = null;
                } catch (Exception e) {
                    // A failure while dismissing is printed and otherwise ignored, so hiding
                    // progress never throws to the caller.
                    e.printStackTrace();
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Leaving while any of the five tabs still holds items asks for confirmation first. With
        // every tab empty, the normal back behaviour runs.
        if(tab1Items.size()>0 || tab2Items.size()>0 ||tab3Items.size()>0 || tab4Items.size()>0 ||tab5Items.size()>0){
            showAlert(this,getResources().getString(R.string.text_Alert),"Are you sure ,You want to Exit",getResources().getString(R.string.text_Yes),getResources().getString(R.string.text_No),"Exit");
        }else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvTab1:
                selectTab(1);
                break;
            case R.id.tvTab2:
                selectTab(2);
                break;
            case R.id.tvTab3:
                selectTab(3);
                break;
            case R.id.tvTab4:
                selectTab(4);
                break;
            case R.id.tvTab5:
                selectTab(5);
                break;
            case R.id.llSearchbyBarcode:
                showBarcodeDialog();
                break;
            case R.id.llSearchbyProduct:
                showProductSearchDialog();
                break;
            case R.id.ivBack:
                // This is the same confirmation as onBackPressed. With every tab empty, the
                // activity finishes straight away.
                if(tab1Items.size()>0 || tab2Items.size()>0 ||tab3Items.size()>0 || tab4Items.size()>0 ||tab5Items.size()>0){
                    showAlert(this,getResources().getString(R.string.text_Alert),"Are you sure ,You want to Exit",getResources().getString(R.string.text_Yes),getResources().getString(R.string.text_No),"Exit");
                }else {
                    finish();
                }
                break;
            case R.id.llCancelOrder:
                // The first tab can never be removed, whether it is the only tab or simply the
                // selected one. Any other tab is removed through the dialog in "remove" mode.
                if(tabCount==1 || currentTab==1) {
                    showAlert(this, getResources().getString(R.string.text_Alert), "You cannot delete first tab", "", getResources().getString(R.string.text_ok), "");
                } else {
                    showTabDialog("remove");
                }
                break;
            case R.id.llNewTab:
                // Tabs are capped at five, matching the five fixed item lists. Adding a tab goes
                // through the same dialog in "add" mode.
                if(tabCount==5){
                    showAlert(this, getResources().getString(R.string.text_Alert), "You cannot add more than 5 tabs", "", getResources().getString(R.string.text_ok), "");
                }else{
                    showTabDialog("add");
                }
                break;
            case R.id.llAddCarryBag:
                showCarryBagDialog();
                break;
            case R.id.llRefund:

                break;
            case R.id.llChangePrice:

                break;
            case R.id.llPrintLstRcpt:
                showBillNumberDialog();
                break;
            case R.id.tvCheckOut:

                // The list is emptied here and then replaced as a whole by the worker thread. The
                // checks below only run once that replacement has been posted back.
                billLines.clear();
                Thread billLinesThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Eligible promotions are looked up on this worker thread, using
                        // billAmount as it reads at that moment, so the data access stays off the
                        // UI thread.
                        billLines =  new PosDataAccess().getEligiblePromos(billAmount);

                        // Dialogs and alerts touch views, so the result is handled back on the UI
                        // thread, after billLines has been replaced.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                // Checkout needs at least one item in the tab, and every item in
                                // it must have a quantity other than zero.
                                if(tab1Items!=null && tab1Items.size()>0){

                                    boolean isQtyFilledForAllTab1Items = true;

                                    // The loop stops at the first item with quantity 0; a single
                                    // such item blocks the whole bill.
                                    for(int i=0;i<tab1Items.size();i++){
                                        if(tab1Items.get(i).quantity==0){
                                            isQtyFilledForAllTab1Items = false;
                                            break;
                                        }
                                    }
                                    if(isQtyFilledForAllTab1Items) {
                                        // A null or empty promo list means no promotion applies,
                                        // so payment options open directly. Otherwise the promo
                                        // dialog is shown first.
                                        if (billLines != null && billLines.size() > 0) {
                                            showPromoDialog();
                                        } else {
                                            showPaymentOptionsDialog();
                                        }
                                    } else {
                                        showAlert(BillingLatestActivity.this, getResources().getString(R.string.text_Alert), "Quantity Cannot be empty or zero to generate bill", "", getResources().getString(R.string.text_ok), "");
                                    }
                                } else {
                                    showAlert(BillingLatestActivity.this, "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
                                }
                            }
                        });
                    }
                });
                billLinesThread.start();

                break;
            // Each checkout button runs the same flow against its own list: tvCheckOut2 to
            // tvCheckOut5 map to tab2Items to tab5Items.
            case R.id.tvCheckOut2:
                billLines.clear();
                Thread billLinesThread2 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        billLines =  new PosDataAccess().getEligiblePromos(billAmount);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(tab2Items!=null && tab2Items.size()>0){

                                    boolean isQtyFilledForAllTab2Items = true;

                                    for(int i=0;i<tab2Items.size();i++){
                                        if(tab2Items.get(i).quantity==0){
                                            isQtyFilledForAllTab2Items = false;
                                            break;
                                        }
                                    }
                                    if(isQtyFilledForAllTab2Items) {
                                        if (billLines != null && billLines.size() > 0) {
                                            showPromoDialog();
                                        } else {
                                            showPaymentOptionsDialog();
                                        }
                                    } else {
                                        showAlert(BillingLatestActivity.this, getResources().getString(R.string.text_Alert), "Quantity Cannot be empty or zero to generate bill", "", getResources().getString(R.string.text_ok), "");
                                    }
                                } else {
                                    showAlert(BillingLatestActivity.this, "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
                                }
                            }
                        });
                    }
                });
                billLinesThread2.start();
                break;
            case R.id.tvCheckOut3:
                billLines.clear();
                Thread billLinesThread3 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        billLines =  new PosDataAccess().getEligiblePromos(billAmount);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(tab3Items!=null && tab3Items.size()>0){

                                    boolean isQtyFilledForAllTab2Items = true;

                                    for(int i=0;i<tab3Items.size();i++){
                                        if(tab3Items.get(i).quantity==0){
                                            isQtyFilledForAllTab2Items = false;
                                            break;
                                        }
                                    }
                                    if(isQtyFilledForAllTab2Items) {
                                        if (billLines != null && billLines.size() > 0) {
                                            showPromoDialog();
                                        } else {
                                            showPaymentOptionsDialog();
                                        }
                                    } else {
                                        showAlert(BillingLatestActivity.this, getResources().getString(R.string.text_Alert), "Quantity Cannot be empty or zero to generate bill", "", getResources().getString(R.string.text_ok), "");
                                    }
                                } else {
                                    showAlert(BillingLatestActivity.this, "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
                                }
                            }
                        });
                    }
                });
                billLinesThread3.start();
                break;
            case R.id.tvCheckOut4:
                billLines.clear();

                Thread billLinesThread4 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        billLines =  new PosDataAccess().getEligiblePromos(billAmount);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(tab4Items!=null && tab4Items.size()>0){

                                    boolean isQtyFilledForAllTab2Items = true;

                                    for(int i=0;i<tab4Items.size();i++){
                                        if(tab4Items.get(i).quantity==0){
                                            isQtyFilledForAllTab2Items = false;
                                            break;
                                        }
                                    }
                                    if(isQtyFilledForAllTab2Items) {
                                        if (billLines != null && billLines.size() > 0) {
                                            showPromoDialog();
                                        } else {
                                            showPaymentOptionsDialog();
                                        }
                                    } else {
                                        showAlert(BillingLatestActivity.this, getResources().getString(R.string.text_Alert), "Quantity Cannot be empty or zero to generate bill", "", getResources().getString(R.string.text_ok), "");
                                    }
                                } else {
                                    showAlert(BillingLatestActivity.this, "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
                                }
                            }
                        });
                    }
                });
                billLinesThread4.start();

                break;
            case R.id.tvCheckOut5:
                billLines.clear();
                Thread billLinesThread5 = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        billLines =  new PosDataAccess().getEligiblePromos(billAmount);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(tab5Items!=null && tab5Items.size()>0){

                                    boolean isQtyFilledForAllTab2Items = true;

                                    for(int i=0;i<tab5Items.size();i++){
                                        if(tab5Items.get(i).quantity==0){
                                            isQtyFilledForAllTab2Items = false;
                                            break;
                                        }
                                    }
                                    if(isQtyFilledForAllTab2Items) {
                                        if (billLines != null && billLines.size() > 0) {
                                            showPromoDialog();
                                        } else {
                                            showPaymentOptionsDialog();
                                        }
                                    } else {
                                        showAlert(BillingLatestActivity.this, getResources().getString(R.string.text_Alert), "Quantity Cannot be empty or zero to generate bill", "", getResources().getString(R.string.text_ok), "");
                                    }
                                } else {
                                    showAlert(BillingLatestActivity.this, "Alert!", "Please scan at least one item barcode.", "Ok", "", "");
                                }
                            }
                        });
                    }
                });
                billLinesThread5.start();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The print socket is closed when the activity is destroyed. If closeSocket throws, the
        // exception is printed and printTask keeps its value.
        if (printTask != null) {
            try {
                printTask.closeSocket();
                printTask = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}
