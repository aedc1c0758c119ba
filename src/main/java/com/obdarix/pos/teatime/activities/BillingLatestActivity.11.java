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
import com.obdarix.pos.teatime.interfaces.BillingListener;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.util.StringUtils;
import java.util.ArrayList;

public class BillingLatestActivity extends BaseActivity implements View.OnClickListener, BillingListener, DataCallback {

    public static String USB_PREFIX = "USB:";

    AutoCompleteTextView nameInput;
    AutoCompleteTextView phoneInput;
    AutoCompleteTextView addressField;

    /**
     * Row adapter over a list of Product2. It is an inner class because it calls getResources,
     * showDeleteConfirmDialog and refreshTabTotals on the enclosing activity, so it can only be
     * built from an activity instance.
     */
    public class CartItemAdapter extends BaseAdapter {
        private ArrayList<Product2> items;
        private LayoutInflater inflater;
        private Promo listener;

        public CartItemAdapter(Context context, ArrayList<Product2> items, Promo billingListener) {
            listener = billingListener;
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list is caught here and reported as zero rows.
            try {
                return items.size();
            } catch (Exception e) {
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Each position is its own view type, so ListView only hands back a recycled row for the
         * same position. That keeps the sky-blue background set for position 0 from appearing on
         * other rows, at the cost of no row reuse across positions.
         */
        @Override
        public int getViewTypeCount() {

            return getCount();
        }

        @Override
        public int getItemViewType(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            if (view == null) {
                view = inflater.inflate(R.layout.listitem_products, parent, false);
            }

            // The background is only set, never cleared, so this relies on rows not being recycled
            // across positions.
            if (position == 0) {
                view.setBackgroundColor(getResources().getColor(R.color.sky_blue));
            }

            final ImageView deleteButton = (ImageView) view.findViewById(R.id.ivDelete);

            final ImageView plusButton = (ImageView) view.findViewById(R.id.ivPlus);
            final ImageView minusButton = (ImageView) view.findViewById(R.id.ivMinus);
            TextView itemNameTv = (TextView) view.findViewById(R.id.tvItemName);
            final TextView qtyTv = (TextView) view.findViewById(R.id.tvQty);
            final EditText qtyEt = (EditText) view.findViewById(R.id.etQuantity);
            TextView priceTv = (TextView) view.findViewById(R.id.tvPrice);
            TextView hsnCodeTv = (TextView) view.findViewById(R.id.tvHsnCode);
            TextView cGstTv = (TextView) view.findViewById(R.id.tvCGst);
            TextView sGstTv = (TextView) view.findViewById(R.id.tvSGst);
            TextView mrpTv = (TextView) view.findViewById(R.id.tvMrp);
            TextView discountTv = (TextView) view.findViewById(R.id.tvDiscount);
            TextView codeTv = (TextView) view.findViewById(R.id.tvCode);
            TextView batchNumTv = (TextView) view.findViewById(R.id.tvBatchNum);
            final TextView netPriceTv = (TextView) view.findViewById(R.id.tvNetPrice);

            // Any failure while binding is printed and the row is still returned partly filled.
            // The button listeners are set inside this block, so a row that fails early has none.
            try {
                final Product2 product2 = items.get(position);
                itemNameTv.setText(product2.e);
                priceTv.setText(product2.h);
                qtyTv.setText("" + product2.u);
                qtyEt.setText("" + product2.u);
                hsnCodeTv.setText(product2.j);
                cGstTv.setText(product2.l);
                sGstTv.setText(product2.m);
                mrpTv.setText(product2.i);
                // String.format uses the default locale, so the decimal separator in these
                // two-place values follows the device setting.
                discountTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.r)));
                codeTv.setText(product2.d);
                batchNumTv.setText(product2.G);
                netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.s)));

                deleteButton.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        // position is the value captured when this row was bound.
                        showDeleteConfirmDialog(items, position);
                    }
                });

                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Items with an offer step by a whole offer bundle, or prompt to apply the offer.

                        if (product2.H.equalsIgnoreCase("Y")) {
                            // When u equals position + 1 the dialog is shown and u and s are left
                            // unchanged; the redraw and refreshTabTotals below still run. A null H
                            // throws before either branch is chosen.
                            if (product2.u == position + 1) {
                                String offerInfo = "Buy " + product2.I + " get " + product2.J + " offer on this product." +
                                        "Do you want to avail it?";
                                showQuantityDialog(offerInfo, items, product2, 0, product2.I, listener);
                            } else {
                                // The step reads the number back from qtyTv rather than from u, so
                                // text that is not a plain integer throws NumberFormatException
                                // here, outside the try in getView. With I 2, J 1 and qtyTv
                                // showing 3, u becomes 6.
                                product2.u = Integer.parseInt(qtyTv.getText().toString()) + (product2.I + product2.J);
                                // Integer division runs before the multiply, so s is h times the
                                // count of whole I + J groups in u. With u 6, I 2, J 1 and h 10: 6
                                // / 3 = 2 and s is "20.0"; u 7 also gives "20.0". An I + J of 0
                                // throws ArithmeticException.
                                product2.s = "" + product2.u / (product2.I + product2.J) * StringUtils.toDouble(product2.h);
                            }
                        } else {
                            product2.u = Integer.parseInt(qtyTv.getText().toString()) + 1;
                            // s is built by string concatenation of u times h, so it holds
                            // Double's own text such as "30.0"; it is parsed back and cut to two
                            // places only for display.
                            product2.s = "" + product2.u * StringUtils.toDouble(product2.h);
                        }
                        qtyTv.setText("" + product2.u);
                        netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.s)));
                        // Totals are refreshed after every plus tap, including when only the offer
                        // dialog is shown.
                        refreshTabTotals();

                    }
                });

                minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The step only happens while the shown number is above 1; at 1 or below
                        // nothing changes, but totals are still refreshed. For an offer item the
                        // drop is a whole I + J group, so 3 with I 2 and J 1 goes to 0.
                        if (Integer.parseInt(qtyTv.getText().toString()) > 1) {
                            if (product2.H.equalsIgnoreCase("Y")) {
                                product2.u = Integer.parseInt(qtyTv.getText().toString()) - (product2.I + product2.J);
                                // Same group rule as the plus step: u 6 with I 2 and J 1 drops to
                                // 3, and s becomes one group's h.
                                product2.s = "" + product2.u / (product2.I + product2.J) * StringUtils.toDouble(product2.h);
                            } else {
                                product2.u = Integer.parseInt(qtyTv.getText().toString()) - 1;
                                product2.s = "" + product2.u * StringUtils.toDouble(product2.h);
                            }
                            qtyTv.setText("" + product2.u);
                            netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.s)));
                        }
                        refreshTabTotals();
                    }
                });
                qtyEt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            } catch (
                    Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Same binding, offer stepping and one-type-per-position rules as CartItemAdapter.
     */
    public class CartItemAdapterV2 extends BaseAdapter {
        private ArrayList<Product2> items;
        private LayoutInflater inflater;
        private Promo listener;

        public CartItemAdapterV2(Context context, ArrayList<Product2> items, Promo billingListener) {
            listener = billingListener;
            this.items = items;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            try {
                return items.size();
            } catch (Exception e) {
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * As in CartItemAdapter, one view type per position keeps the position-0 background on
         * that row alone.
         */
        @Override
        public int getViewTypeCount() {

            return getCount();
        }

        @Override
        public int getItemViewType(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            if (view == null) {
                view = inflater.inflate(R.layout.listitem_products, parent, false);
            }

            if (position == 0) {
                view.setBackgroundColor(getResources().getColor(R.color.sky_blue));
            }

            final ImageView deleteButton = (ImageView) view.findViewById(R.id.ivDelete);

            final ImageView plusButton = (ImageView) view.findViewById(R.id.ivPlus);
            final ImageView minusButton = (ImageView) view.findViewById(R.id.ivMinus);
            TextView itemNameTv = (TextView) view.findViewById(R.id.tvItemName);
            final TextView qtyTv = (TextView) view.findViewById(R.id.tvQty);
            final EditText qtyEt = (EditText) view.findViewById(R.id.etQuantity);
            TextView priceTv = (TextView) view.findViewById(R.id.tvPrice);
            TextView hsnCodeTv = (TextView) view.findViewById(R.id.tvHsnCode);
            TextView cGstTv = (TextView) view.findViewById(R.id.tvCGst);
            TextView sGstTv = (TextView) view.findViewById(R.id.tvSGst);
            TextView mrpTv = (TextView) view.findViewById(R.id.tvMrp);
            TextView discountTv = (TextView) view.findViewById(R.id.tvDiscount);
            TextView codeTv = (TextView) view.findViewById(R.id.tvCode);
            TextView batchNumTv = (TextView) view.findViewById(R.id.tvBatchNum);
            final TextView netPriceTv = (TextView) view.findViewById(R.id.tvNetPrice);

            try {
                final Product2 product2 = items.get(position);
                itemNameTv.setText(product2.e);
                priceTv.setText(product2.h);
                qtyTv.setText("" + product2.u);
                qtyEt.setText("" + product2.u);
                hsnCodeTv.setText(product2.j);
                cGstTv.setText(product2.l);
                sGstTv.setText(product2.m);
                mrpTv.setText(product2.i);
                discountTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.r)));
                codeTv.setText(product2.d);
                batchNumTv.setText(product2.G);
                netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.s)));

                deleteButton.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        showDeleteConfirmDialog(items, position);
                    }
                });

                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Items with an offer step by a whole offer bundle, or prompt to apply the offer.

                        if (product2.H.equalsIgnoreCase("Y")) {
                            if (product2.u == position + 1) {
                                String offerInfo = "Buy " + product2.I + " get " + product2.J + " offer on this product." +
                                        "Do you want to avail it?";
                                showQuantityDialog(offerInfo, items, product2, 0, product2.I, listener);
                            } else {
                                product2.u = Integer.parseInt(qtyTv.getText().toString()) + (product2.I + product2.J);
                                // Integer division first: u 6 with I 2, J 1 and h 10 gives s
                                // "20.0", and u 7 gives the same.
                                product2.s = "" + product2.u / (product2.I + product2.J) * StringUtils.toDouble(product2.h);
                            }
                        } else {
                            product2.u = Integer.parseInt(qtyTv.getText().toString()) + 1;
                            product2.s = "" + product2.u * StringUtils.toDouble(product2.h);
                        }
                        qtyTv.setText("" + product2.u);
                        netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.s)));
                        refreshTabTotals();

                    }
                });

                minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (Integer.parseInt(qtyTv.getText().toString()) > 1) {
                            if (product2.H.equalsIgnoreCase("Y")) {
                                product2.u = Integer.parseInt(qtyTv.getText().toString()) - (product2.I + product2.J);
                                // Drops one whole I + J group; u 6 with I 2 and J 1 becomes 3.
                                product2.s = "" + product2.u / (product2.I + product2.J) * StringUtils.toDouble(product2.h);
                            } else {
                                product2.u = Integer.parseInt(qtyTv.getText().toString()) - 1;
                                product2.s = "" + product2.u * StringUtils.toDouble(product2.h);
                            }
                            qtyTv.setText("" + product2.u);
                            netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.s)));
                        }
                        refreshTabTotals();
                    }
                });
                qtyEt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            } catch (
                    Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

    /**
     * Same binding, offer stepping and one-type-per-position rules as CartItemAdapter.
     */
    public class CartItemAdapterV3 extends BaseAdapter {
        private ArrayList<Product2> items;
        private LayoutInflater inflater;
        private Promo listener;

        public CartItemAdapterV3(Context context, ArrayList<Product2> p, Promo billingListener) {
            listener = billingListener;
            items = p;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            try {
                return items.size();
            } catch (Exception e) {
            }
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * As in CartItemAdapter, one view type per position keeps the position-0 background on
         * that row alone.
         */
        @Override
        public int getViewTypeCount() {

            return getCount();
        }

        @Override
        public int getItemViewType(int position) {

            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            if (view == null) {
                view = inflater.inflate(R.layout.listitem_products, parent, false);
            }

            if (position == 0) {
                view.setBackgroundColor(getResources().getColor(R.color.sky_blue));
            }

            final ImageView deleteButton = (ImageView) view.findViewById(R.id.ivDelete);

            final ImageView plusButton = (ImageView) view.findViewById(R.id.ivPlus);
            final ImageView minusButton = (ImageView) view.findViewById(R.id.ivMinus);
            TextView itemNameTv = (TextView) view.findViewById(R.id.tvItemName);
            final TextView qtyTv = (TextView) view.findViewById(R.id.tvQty);
            final EditText qtyEt = (EditText) view.findViewById(R.id.etQuantity);
            TextView priceTv = (TextView) view.findViewById(R.id.tvPrice);
            TextView hsnCodeTv = (TextView) view.findViewById(R.id.tvHsnCode);
            TextView cGstTv = (TextView) view.findViewById(R.id.tvCGst);
            TextView sGstTv = (TextView) view.findViewById(R.id.tvSGst);
            TextView mrpTv = (TextView) view.findViewById(R.id.tvMrp);
            TextView discountTv = (TextView) view.findViewById(R.id.tvDiscount);
            TextView codeTv = (TextView) view.findViewById(R.id.tvCode);
            TextView batchNumTv = (TextView) view.findViewById(R.id.tvBatchNum);
            final TextView netPriceTv = (TextView) view.findViewById(R.id.tvNetPrice);

            try {
                final Product2 product2 = items.get(position);
                itemNameTv.setText(product2.e);
                priceTv.setText(product2.h);
                qtyTv.setText("" + product2.u);
                qtyEt.setText("" + product2.u);
                hsnCodeTv.setText(product2.j);
                cGstTv.setText(product2.l);
                sGstTv.setText(product2.m);
                mrpTv.setText(product2.i);
                discountTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.r)));
                codeTv.setText(product2.d);
                batchNumTv.setText(product2.G);
                netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.s)));

                deleteButton.setOnClickListener(new View.OnClickListener() {


                    @Override
                    public void onClick(View view) {
                        showDeleteConfirmDialog(items, position);
                    }
                });

                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Items with an offer step by a whole offer bundle, or prompt to apply the offer.

                        if (product2.H.equalsIgnoreCase("Y")) {
                            if (product2.u == position + 1) {
                                String offerInfo = "Buy " + product2.I + " get " + product2.J + " offer on this product." +
                                        "Do you want to avail it?";
                                showQuantityDialog(offerInfo, items, product2, 0, product2.I, listener);
                            } else {
                                product2.u = Integer.parseInt(qtyTv.getText().toString()) + (product2.I + product2.J);
                                // Integer division first: u 6 with I 2, J 1 and h 10 gives s
                                // "20.0", and u 7 gives the same.
                                product2.s = "" + product2.u / (product2.I + product2.J) * StringUtils.toDouble(product2.h);
                            }
                        } else {
                            product2.u = Integer.parseInt(qtyTv.getText().toString()) + 1;
                            product2.s = "" + product2.u * StringUtils.toDouble(product2.h);
                        }
                        qtyTv.setText("" + product2.u);
                        netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.s)));
                        refreshTabTotals();

                    }
                });

                minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (Integer.parseInt(qtyTv.getText().toString()) > 1) {
                            if (product2.H.equalsIgnoreCase("Y")) {
                                product2.u = Integer.parseInt(qtyTv.getText().toString()) - (product2.I + product2.J);
                                // Drops one whole I + J group; u 6 with I 2 and J 1 becomes 3.
                                product2.s = "" + product2.u / (product2.I + product2.J) * StringUtils.toDouble(product2.h);
                            } else {
                                product2.u = Integer.parseInt(qtyTv.getText().toString()) - 1;
                                product2.s = "" + product2.u * StringUtils.toDouble(product2.h);
                            }
                            qtyTv.setText("" + product2.u);
                            netPriceTv.setText("" + String.format("%.2f", StringUtils.toDouble(product2.s)));
                        }
                        refreshTabTotals();
                    }
                });
                qtyEt.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {

                    }
                });
            } catch (
                    Exception e) {
                e.printStackTrace();
            }

            return view;
        }
    }

}
