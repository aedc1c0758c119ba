package com.obdarix.pos.teatime.activities;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.listeners.BillingListener;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.util.StringUtils;
import java.util.ArrayList;

public class BillingLatestActivity extends BaseActivity implements View.OnClickListener, BillingListener, DataCallback {

    public static String USB_PREFIX = "USB:";

    /**
     * Rows are bound exactly as in BillingAdapter below, so a change to the row logic here usually
     * needs making in both places.
     */
    public class CartAdapter extends BaseAdapter {
        private ArrayList<Product2> items;
        private LayoutInflater inflater;
        private Promo listener;

        public CartAdapter(Context ctx, ArrayList<Product2> items, Promo listener) {
            this.listener = listener;
            // The caller's list is kept by reference, so the plus and minus buttons change
            // Product2 objects the caller also holds.
            this.items = items;
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list throws here and is reported as zero rows.
            try {
                return items.size();
            } catch (Exception ex) {
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View vi = null;
            if (convertView == null) {
                vi = inflater.inflate(R.layout.listitem_products, parent, false);
            } else {
                vi = convertView;
            }

            // Only row 0 gets the highlight. Since each position is its own view type, a recycled
            // view only ever comes back to the row that set its colour.
            if (position == 0) {
                vi.setBackgroundColor(getResources().getColor(R.color.sky_blue));
            }
            final ImageView ivDelete = (ImageView) vi.findViewById(R.id.ivDelete);
            final ImageView ivPlus = (ImageView) vi.findViewById(R.id.ivPlus);
            final ImageView ivMinus = (ImageView) vi.findViewById(R.id.ivMinus);

            final EditText textQty = (EditText) vi.findViewById(R.id.etQuantity);
            final TextView textItem = (TextView) vi.findViewById(R.id.tvItemName);

            final TextView tvQty = (TextView) vi.findViewById(R.id.tvQty);
            final TextView tvPrice = (TextView) vi.findViewById(R.id.tvPrice);

            final TextView tvHSNCode = (TextView) vi.findViewById(R.id.tvHsnCode);
            final TextView tvCGst = (TextView) vi.findViewById(R.id.tvCGst);
            final TextView tvSGst = (TextView) vi.findViewById(R.id.tvSGst);
            final TextView tvMrp = (TextView) vi.findViewById(R.id.tvMrp);
            final TextView tvDiscount = (TextView) vi.findViewById(R.id.tvDiscount);
            final TextView tvCode = (TextView) vi.findViewById(R.id.tvCode);
            final TextView tvBatchNum = (TextView) vi.findViewById(R.id.tvBatchNum);

            final TextView tvNetPrice = (TextView) vi.findViewById(R.id.tvNetPrice);

            try {
                final Product2 product = items.get(position);
                textItem.setText(product.itemName);
                tvPrice.setText(product.price);
                tvQty.setText(product.quantity + "");
                textQty.setText(product.quantity + "");
                tvHSNCode.setText(product.hsnCode);
                tvCGst.setText(product.cgst);
                tvSGst.setText(product.sgst);
                tvMrp.setText(product.mrp);
                // %.2f uses the default locale, so the decimal separator follows the device
                // settings.
                tvDiscount.setText(String.format("%.2f", StringUtils.toDouble(product.discount)) + "");
                tvCode.setText(product.code);
                tvBatchNum.setText(product.batchNumber);
                tvNetPrice.setText(String.format("%.2f", StringUtils.toDouble(product.netPrice)) + "");

                ivDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeleteConfirmDialog(items, position);
                    }
                });

                ivPlus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // An offer product moves in whole bundles of buyQuantity + freeQuantity
                        // instead of single units.
                        if (product.offerFlag.equalsIgnoreCase("Y")) {

                            // When the quantity equals this row's position plus one, the offer
                            // dialog is shown and nothing changes here. The label is still
                            // rewritten and totals refreshed below.
                            if (product.quantity == position + 1) {
                                // ask whether the buy/get offer should be applied
                                showQuantityDialog("Buy " + product.buyQuantity + " get " + product.freeQuantity + " offer on this product." + "Do you want to avail it?", items, product, 0, product.buyQuantity, listener);
                            } else {
                                // The new quantity is based on the displayed quantity, not on
                                // product.quantity. This adapter only ever fills tvQty from
                                // product.quantity, so it holds an integer.
                                product.quantity = Integer.parseInt(tvQty.getText().toString()) + product.buyQuantity + product.freeQuantity;
                                // Net price is bundles times unit price. Example: buy 2 get 1 at
                                // 10.00 with quantity 6 gives 6 / 3 = 2 bundles, so 20.00.
                                product.netPrice = (product.quantity / (product.buyQuantity + product.freeQuantity)) * StringUtils.toDouble(product.price) + "";
                            }
                        } else {
                            product.quantity = Integer.parseInt(tvQty.getText().toString()) + 1;
                            // Without an offer, net price is quantity times unit price. Example: 4
                            // × 12.50 = 50.00.
                            product.netPrice = (product.quantity * StringUtils.toDouble(product.price)) + "";
                        }
                        tvQty.setText(product.quantity + "");
                        tvNetPrice.setText(String.format("%.2f", StringUtils.toDouble(product.netPrice)) + "");
                        // Totals are recomputed after every tap, whichever branch ran.
                        refreshTabTotals();
                    }
                });

                ivMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A decrement only happens while the displayed quantity is above 1.
                        // Otherwise the row is left as it is, but totals are still refreshed.
                        if (Integer.parseInt(tvQty.getText().toString()) > 1) {
                            if (product.offerFlag.equalsIgnoreCase("Y")) {
                                // An offer product drops by one whole bundle. Net price is then
                                // repriced as whole bundles times unit price, as on the plus
                                // button.
                                product.quantity = Integer.parseInt(tvQty.getText().toString()) - (product.buyQuantity + product.freeQuantity);
                                product.netPrice = (product.quantity / (product.buyQuantity + product.freeQuantity)) * StringUtils.toDouble(product.price) + "";
                            } else {
                                product.quantity = Integer.parseInt(tvQty.getText().toString()) - 1;
                                product.netPrice = (product.quantity * StringUtils.toDouble(product.price)) + "";
                            }

                            tvQty.setText(product.quantity + "");
                            tvNetPrice.setText(String.format("%.2f", StringUtils.toDouble(product.netPrice)) + "");
                        }
                        refreshTabTotals();
                    }
                });

                textQty.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            } catch (Exception ex) {
                // Any binding failure is only logged, and the row is returned partly filled.
                ex.printStackTrace();

            }
            return vi;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when a row above is deleted.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            // Each position is its own view type, and the type count equals the row count.
            // ListView therefore never recycles one row's view into another position.
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return getCount();
        }
    }

    /**
     * Rows are bound exactly as in CartAdapter. Only this adapter lets the list be replaced after
     * construction.
     */
    public class BillingAdapter extends BaseAdapter {
        private ArrayList<Product2> items;
        private LayoutInflater inflater;
        private Promo listener;

        public BillingAdapter(Context ctx, ArrayList<Product2> items, Promo listener) {
            this.items = items;
            inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            this.listener = listener;
        }

        /**
         * A null list is ignored and the previous list stays shown.
         */
        public void setItems(ArrayList<Product2> items) {
            if (items != null) {
                this.items = items;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            try {
                return items.size();
            } catch (Exception ex) {
            }

            return 0;
        }


        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            View vi = null;
            if (convertView == null) {
                vi = inflater.inflate(R.layout.listitem_products, parent, false);
            } else {
                vi = convertView;
            }
            // Only row 0 is highlighted. Per-position view types keep this colour from reaching
            // other rows through recycling.
            if (position == 0) {
                vi.setBackgroundColor(getResources().getColor(R.color.sky_blue));
            }
            final ImageView ivDelete = (ImageView) vi.findViewById(R.id.ivDelete);
            final ImageView ivPlus = (ImageView) vi.findViewById(R.id.ivPlus);
            final ImageView ivMinus = (ImageView) vi.findViewById(R.id.ivMinus);

            final EditText textQty = (EditText) vi.findViewById(R.id.etQuantity);
            final TextView textItem = (TextView) vi.findViewById(R.id.tvItemName);

            final TextView tvQty = (TextView) vi.findViewById(R.id.tvQty);
            final TextView tvPrice = (TextView) vi.findViewById(R.id.tvPrice);

            final TextView tvHSNCode = (TextView) vi.findViewById(R.id.tvHsnCode);
            final TextView tvCGst = (TextView) vi.findViewById(R.id.tvCGst);
            final TextView tvSGst = (TextView) vi.findViewById(R.id.tvSGst);
            final TextView tvMrp = (TextView) vi.findViewById(R.id.tvMrp);
            final TextView tvDiscount = (TextView) vi.findViewById(R.id.tvDiscount);
            final TextView tvCode = (TextView) vi.findViewById(R.id.tvCode);
            final TextView tvBatchNum = (TextView) vi.findViewById(R.id.tvBatchNum);

            final TextView tvNetPrice = (TextView) vi.findViewById(R.id.tvNetPrice);

            try {
                final Product2 product = items.get(position);
                textItem.setText(product.itemName);
                tvPrice.setText(product.price);
                tvQty.setText(product.quantity + "");
                textQty.setText(product.quantity + "");
                tvHSNCode.setText(product.hsnCode);
                tvCGst.setText(product.cgst);
                tvSGst.setText(product.sgst);
                tvMrp.setText(product.mrp);
                tvDiscount.setText(String.format("%.2f", StringUtils.toDouble(product.discount)) + "");
                tvCode.setText(product.code);
                tvBatchNum.setText(product.batchNumber);
                tvNetPrice.setText(String.format("%.2f", StringUtils.toDouble(product.netPrice)) + "");

                ivDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is the one captured when this row was bound, and the
                        // confirmation dialog gets the adapter's current list.
                        showDeleteConfirmDialog(items, position);
                    }
                });

                ivPlus.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Offer products step by buyQuantity + freeQuantity, the same as in
                        // CartAdapter.
                        if (product.offerFlag.equalsIgnoreCase("Y")) {

                            // When the quantity equals this row's position plus one, the offer
                            // dialog is shown and the quantity is left for it to handle.
                            if (product.quantity == position + 1) {
                                // ask whether the buy/get offer should be applied
                                showQuantityDialog("Buy " + product.buyQuantity + " get " + product.freeQuantity + " offer on this product." + "Do you want to avail it?", items, product, 0, product.buyQuantity, listener);
                            } else {
                                product.quantity = Integer.parseInt(tvQty.getText().toString()) + product.buyQuantity + product.freeQuantity;
                                // Bundles times unit price. Example: buy 1 get 1 at 8.00 with
                                // quantity 4 gives 4 / 2 = 2, so 16.00.
                                product.netPrice = (product.quantity / (product.buyQuantity + product.freeQuantity)) * StringUtils.toDouble(product.price) + "";
                            }
                        } else {
                            product.quantity = Integer.parseInt(tvQty.getText().toString()) + 1;
                            product.netPrice = (product.quantity * StringUtils.toDouble(product.price)) + "";
                        }
                        tvQty.setText(product.quantity + "");
                        tvNetPrice.setText(String.format("%.2f", StringUtils.toDouble(product.netPrice)) + "");
                        refreshTabTotals();
                    }
                });

                ivMinus.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a displayed quantity above 1 is decremented. Totals refresh either
                        // way.
                        if (Integer.parseInt(tvQty.getText().toString()) > 1) {
                            if (product.offerFlag.equalsIgnoreCase("Y")) {
                                // An offer product loses one whole bundle, and its net price is
                                // recomputed as bundles times unit price.
                                product.quantity = Integer.parseInt(tvQty.getText().toString()) - (product.buyQuantity + product.freeQuantity);
                                product.netPrice = (product.quantity / (product.buyQuantity + product.freeQuantity)) * StringUtils.toDouble(product.price) + "";
                            } else {
                                product.quantity = Integer.parseInt(tvQty.getText().toString()) - 1;
                                product.netPrice = (product.quantity * StringUtils.toDouble(product.price)) + "";
                            }


                            tvQty.setText(product.quantity + "");
                            tvNetPrice.setText(String.format("%.2f", StringUtils.toDouble(product.netPrice)) + "");
                        }
                        refreshTabTotals();
                    }
                });

                textQty.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();

            }
            return vi;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return getCount();
        }
    }

    AutoCompleteTextView nameInput, phoneInput, addressField;


}
