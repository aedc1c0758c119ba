package com.obdarix.pos.teatime.activities;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.ProductSelectAdapter;
import com.obdarix.pos.teatime.adapters.SelectableProductAdapter;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.listeners.BillingListener;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.util.StringUtils;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;

public class BillingLatestActivity extends BaseActivity implements View.OnClickListener,BillingListener, DataCallback {
    private ListView listTab1,listTab2,listTab3,listTab4,listTab5;
    private BillingAdapter adapterTab1;
    private CartAdapter adapterTab2;
    private CartItemAdapterV3 adapterTab3;
    private CartItemAdapterV2 adapterTab4;
    private CartItemAdapter adapterTab5;
    private TextView emptyCartView,emptyTab2,emptyTab3,emptyTab4,emptyTab5;
    private Preferences settings;
    AutoCompleteTextView nameInput;
    AutoCompleteTextView phoneInput;
    AutoCompleteTextView addressField;
    public static String usbPrefix = "USB:";
    private Socket socket;

    private PrintWriter printWriter;
    private String deviceName = "";
    private int currentTab=1;
    private int paymentMode = 0;
    private int selectedItemPosition = 0;
    public ArrayList<Product2> cartItems2 = null;
    @Override
    public void onItemsLoaded(ArrayList<Product2> items, String tag) {
        // The loaded items are copied into a new list, which replaces the previous cart contents.
        // The list that was passed in is not kept.
        cartItems2 = new ArrayList<Product2>();
        cartItems2.addAll(items);

    }

    // Shows the progress dialog, or updates its message while it is showing.
    class ProgressDialogRunnable implements Runnable {
        private String message;
        private String title;

        public ProgressDialogRunnable(String message, String title) {
            this.message = message;
            this.title = title;
        }

        @Override
        public void run() {
            try {
                // In effect, this updates the message only when the dialog exists and is showing;
                // otherwise it creates and shows a new dialog. If an exception occurs, the
                // reference is cleared so the next run starts a new dialog.
                if (progressDialog3 != null
                        && (progressDialog3 == null || progressDialog3
                        .isShowing())) {
                    if (progressDialog3 == null
                            || (progressDialog3 != null && progressDialog3
                            .isShowing())) {
                        progressDialog3.setMessage(message);
                    }
                } else {
                    progressDialog3 = ProgressDialog.show(BillingLatestActivity.this, title,
                            message);
                }
            } catch (Exception e) {
                progressDialog3 = null;
            }
        }
    }

    /**
     * Keeps the printer connection for later use. Only devicename, socket and printerwriter are
     * stored.
     */
    public void setSocketAndWriter(String name, Socket socket, String devicename, int mode, PrintWriter printerwriter)
    {
        this.deviceName = devicename;
        this.printWriter = printerwriter;
        this.socket = socket;
        Log.i("PrintWriter", ""+printWriter);
        Log.i("SocketOut", socket+"'");
    }
    /**
     * Asks whether to add a unit of product to the entry at position in list, applying promo if it
     * is given. The type parameter is not read here.
     */
    public void showQuantityAddDialog(String message, ArrayList<Product2> list, Product2 product, int position, int type, Promo promo) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_quantityadd);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        // The width is half the screen width saved in preferences. If that value was never stored,
        // the default of 0 gives a width of 0.
        lp.width = settings.getInt(Preferences.SCREEN_WIDTH, 0) / 2;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        // The dialog cannot be dismissed with back or an outside touch, so the user has to choose
        // Add or Don't Add.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText("Alert!");

        TextView tvDesc = dialog.findViewById(R.id.tvDesc);
        tvDesc.setVisibility(View.VISIBLE);
        tvDesc.setText(message);

        TextView tvOk = dialog.findViewById(R.id.tvOk);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);

        LinearLayout llDontAdd = dialog.findViewById(R.id.llDontAdd);
        LinearLayout llAdd = dialog.findViewById(R.id.llAdd);
        LinearLayout llBottom = dialog.findViewById(R.id.llBottom);
        llBottom.setVisibility(View.GONE);
        // The labels are set crosswise: tvCancel reads "Add" and tvOk reads "Don't Add". The
        // clicks are handled by the llAdd and llDontAdd layouts, not by these text views.
        tvCancel.setText("Add");
        tvOk.setText("Don't Add");


        llAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The entry at position is removed first and the product is re-inserted at index 0
                // below, so an updated item moves to the top of the list. If product is null, the
                // entry is removed and nothing is added back.
                list.remove(position);
                if (product!=null) {
                    // A promo is applied only when its statusFlag is "N"; for any other value, or
                    // no promo, the quantity just goes up by one.
                    if (promo != null && promo.statusFlag.equalsIgnoreCase("N")) {
                        if (promo.freeItemFlag.equalsIgnoreCase("Y")) {
                            // promo gives free items on top of the quantity
                            product.freeItemFlag = "Y";
                            // The free quantity is added to the line quantity in one step, and
                            // price and discount stay as they were.
                            product.quantity = product.quantity + promo.freeQuantity;
                        } else if (promo.freeItemFlag.equalsIgnoreCase("N")) {
                            // promo gives a flat ("Y") or percentage ("N") discount
                            product.freeItemFlag = "N";
                            double discount = 0.0;
                            double price;
                            // Worked example with mrp "200" and discountValue "15": the flat case
                            // gives discount 15 and price 185; the percentage case gives discount
                            // 30 and price 170.
                            if (promo.flatDiscountFlag.equalsIgnoreCase("Y")) {
                                discount = StringUtils.toDouble(promo.discountValue);
                                price = StringUtils.toDouble(product.mrp) - discount;
                            } else if (!promo.flatDiscountFlag.equalsIgnoreCase("N")) {
                                // A flatDiscountFlag other than "Y" or "N" leaves discount at 0.0
                                // and sets price to 0.0, so the line amount comes out as 0.
                                price = 0.0;
                            } else {
                                discount = StringUtils.toDouble(product.mrp) * (StringUtils.toDouble(promo.discountValue) / 100.0);
                                price = StringUtils.toDouble(product.mrp) - discount;
                            }
                            // Price and discount are stored as strings through concatenation, so
                            // 170 is stored as "170.0".
                            product.price = "" + price;
                            product.discount = "" + discount;
                            // The discounted case adds exactly one unit, at the new price.
                            product.quantity++;
                        }
                        product.appliedPromoCode = promo.promoCode;
                        product.freeQuantity = promo.freeQuantity;
                    } else {
                        product.quantity++;
                    }
                    // The amount is recomputed from the final quantity and price on every path.
                    // For example, quantity 3 at price "170.0" gives "510.0".
                    product.amount = "" + (product.quantity * StringUtils.toDouble(product.price));
                    list.add(0, product);
                }
                // Totals are refreshed before the adapter is notified. Only the adapter of the
                // visible tab (currentTab 1 to 5) is notified, and each one is null-checked
                // because a tab's adapter may not have been created yet.
                refreshTabTotals();
                switch (currentTab)
                {
                    case 1:
                        if (adapterTab1 != null) {
                            adapterTab1.notifyDataSetChanged();
                        }


                        break;
                    case 2:
                        if (adapterTab2 != null) {
                            adapterTab2.notifyDataSetChanged();
                        }

                        break;
                    case 3:
                        if (adapterTab3 != null) {
                            adapterTab3.notifyDataSetChanged();
                        }

                        break;
                    case 4:
                        if (adapterTab4 != null) {
                            adapterTab4.notifyDataSetChanged();
                        }

                        break;
                    case 5:
                        if (adapterTab5 != null) {
                            adapterTab5.notifyDataSetChanged();
                        }

                        break;
                }


            }
        });
        llDontAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

            }
        });
        dialog.show();
    }

    /**
     * Lets the user pick a product from list. The search field and the close button are hidden, so
     * the dialog ends only with back or with a valid pick.
     */
    public void showProductSearchDialog(final ArrayList<Product2> list) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = settings.getInt(Preferences.SCREEN_WIDTH, 0) / 2;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        LinearLayout llClose = dialog.findViewById(R.id.llClose);
        ListView productListView = dialog.findViewById(R.id.lvItemsSearch);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        LinearLayout llSearch = dialog.findViewById(R.id.llSearch);
        llSearch.setVisibility(View.GONE);
        ProductSelectAdapter productAdapter = new ProductSelectAdapter(this, list);
        productListView.setAdapter(productAdapter);
        final EditText searchInput = dialog.findViewById(R.id.etSearch);
        searchInput.setVisibility(View.GONE);
        llClose.setVisibility(View.GONE);
        searchInput.setHint(getResources().getString(R.string.text_searchproduct));
        tvTitle.setText(getResources().getString(R.string.text_selectproduct));
        llClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
                dialog.dismiss();
            }
        });

        productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A product can be picked only if today is before its expiry date. An item whose
                // expiry date is today counts as expired.
                if(!DateUtils.isOnOrAfter(DateUtils.currentDate(),list.get(position).expiryDate)) {
                    // The dialog stays open after an expired item is tapped, so the user can pick
                    // another one.
                    loadItemDetails(list.get(position));
                    dialog.dismiss();
                }else {
                    showAlert(BillingLatestActivity.this,"Alert!","This item is Expired.Please scan other","","OK","");
                }
            }
        });
        dialog.show();
    }

    /**
     * Removes the entry at position from list after the user confirms. Later items then shift down
     * by one index.
     */
    public void showDeleteConfirmDialog(final ArrayList<Product2> list, final int position) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = settings.getInt(Preferences.SCREEN_WIDTH, 0) / 2;
        lp.height = settings.getInt(Preferences.SCREEN_HEIGHT, 0) / 2;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        TextView tvDesc = dialog.findViewById(R.id.tvDesc);
        tvTitle.setText("Alert!");
        tvDesc.setText("Are you sure,you want to delete this item?");
        TextView tvOk = dialog.findViewById(R.id.tvOk);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);
        tvCancel.setText("NO");
        tvOk.setText("YES");
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                list.remove(position);
                refreshTabTotals();
                // Only the visible tab's adapter is notified, and these adapters are not
                // null-checked here.
                switch (currentTab)
                {
                    case 1:
                        adapterTab1.notifyDataSetChanged();

                        // When the list becomes empty, the list view is replaced by the tab's
                        // empty-state text.
                        if (list.size()==0){
                            listTab1.setVisibility(View.GONE);
                            emptyCartView.setVisibility(View.VISIBLE);

                        }else {
                            listTab1.setVisibility(View.VISIBLE);
                            emptyCartView.setVisibility(View.GONE);
                        }
                        break;
                    case 2:
                        adapterTab2.notifyDataSetChanged();
                        if (list.size()==0){
                            listTab2.setVisibility(View.GONE);
                            emptyTab2.setVisibility(View.VISIBLE);

                        }else {
                            listTab2.setVisibility(View.VISIBLE);
                            emptyTab2.setVisibility(View.GONE);
                        }
                        break;
                    case 3:
                        adapterTab3.notifyDataSetChanged();
                        if (list.size()==0){
                            listTab3.setVisibility(View.GONE);
                            emptyTab3.setVisibility(View.VISIBLE);

                        }else {
                            listTab3.setVisibility(View.VISIBLE);
                            emptyTab3.setVisibility(View.GONE);
                        }
                        break;
                    case 4:
                        adapterTab4.notifyDataSetChanged();
                        if (list.size()==0){
                            listTab4.setVisibility(View.GONE);
                            emptyTab4.setVisibility(View.VISIBLE);

                        }else {
                            listTab4.setVisibility(View.VISIBLE);
                            emptyTab4.setVisibility(View.GONE);
                        }
                        break;
                    case 5:
                        adapterTab5.notifyDataSetChanged();
                        if (list.size()==0){
                            listTab5.setVisibility(View.GONE);
                            emptyTab5.setVisibility(View.VISIBLE);

                        }else {
                            listTab5.setVisibility(View.VISIBLE);
                            emptyTab5.setVisibility(View.GONE);
                        }
                        break;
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

    /**
     * Lets the user choose one of items. The chosen name is shown in textView, and its id is kept
     * as paymentMode.
     */
    public void showItemPickerDialog(final ArrayList<Promo> items, final TextView textView) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.popup_productssearch);
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = settings.getInt(Preferences.SCREEN_WIDTH, 0) / 2;
        lp.height = settings.getInt(Preferences.SCREEN_HEIGHT, 0) / 2;
        dialog.getWindow().setAttributes(lp);
        dialog.setCancelable(true);
        // Unlike the other dialogs, this one can be closed by touching outside it, which leaves
        // paymentMode unchanged.
        dialog.setCanceledOnTouchOutside(true);
        LinearLayout llClose = dialog.findViewById(R.id.llClose);
        final ListView productListView = dialog.findViewById(R.id.lvItemsSearch);
        final TextView tvTitle = dialog.findViewById(R.id.tvTitle);
        LinearLayout llSearch = dialog.findViewById(R.id.llSearch);
        llSearch.setVisibility(View.VISIBLE);
        SelectableProductAdapter productAdapter = new SelectableProductAdapter(this, items);
        productListView.setAdapter(productAdapter);
        final EditText searchInput = dialog.findViewById(R.id.etSearch);
        searchInput.setVisibility(View.GONE);
        searchInput.setHint(getResources().getString(R.string.text_searchproduct));
        tvTitle.setText(getResources().getString(R.string.text_selectproduct));
        llClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
                dialog.dismiss();
            }
        });

        productListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                textView.setText(items.get(position).name);
                // The promo's id becomes the payment mode, and its index is kept in
                // selectedItemPosition.
                paymentMode = items.get(position).id;
                selectedItemPosition = position;
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
