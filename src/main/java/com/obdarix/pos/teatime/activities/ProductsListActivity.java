/*
 * Lists products from local data and opens a screen for the tapped one. The "from" extra becomes
 * source, which is passed to PosDataAccess.getProducts and also decides the tap target: "create"
 * shows the create button and opens ProductCreationActivity with the whole product, while any
 * other value opens ProductImagesActivity with id, image and name extras. Products load on a
 * background thread and are added to products on the UI thread, where the filter adapter is built;
 * the search field filters through that adapter once it exists.
 */
package com.obdarix.pos.teatime.activities;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.ProductFilterAdapter;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Product2;

import java.util.ArrayList;

public class ProductsListActivity extends BaseActivity implements DataCallback {
    private LinearLayout contentView;
    private ListView listView;
    private EditText searchField;
    /**
     * Passed to the adapter and indexed by list position in the click handler, so taps read
     * whichever list this field holds at that moment.
     */
    public ArrayList<Product2> products = new ArrayList<Product2>();
    private ProductFilterAdapter productAdapter;
    private TextView createButton;
    private String source = "";
    /**
     * Written on the background thread and read only inside the runnable posted to the UI thread.
     */
    private ArrayList<Product2> loadedProducts;

    /**
     * The activity is given to ProductFilterAdapter as its DataCallback; this swaps products for a
     * new list holding the given items, which later clicks index into.
     */
    @Override
    public void onItemsLoaded(ArrayList<Product2> products, String type) {
        this.products = new ArrayList<Product2>();
        this.products.addAll(products);
    }

    @Override
    public void onBillsLoaded(ArrayList<Bill> orders, String type) {

    }

    @Override
    public void setupContent() {
        headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.VISIBLE);
        arrowTitleView.setText(R.string.text_products);
        setDrawerEnabled(false);

        contentView = (LinearLayout) inflater.inflate(R.layout.activity_productslist, null);
        searchField = (EditText) contentView.findViewById(R.id.etSearch);
        listView = (ListView) contentView.findViewById(R.id.lvItemsSearch);
        createButton = (TextView) contentView.findViewById(R.id.tvCreate);

        // Without the extra, source stays "" and taps open the image screen.
        if (getIntent().hasExtra("from"))
            source = getIntent().getStringExtra("from");

        if (source != null && source.equalsIgnoreCase("create"))
            createButton.setVisibility(View.VISIBLE);
        else {

            createButton.setVisibility(View.GONE);
        }

        // The product query runs off the UI thread, and its result is handed back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                PosDataAccess dataAccess = new PosDataAccess();
                loadedProducts = dataAccess.getProducts(source);

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // With no products, no adapter is created, so the list stays empty
                                // and typing in the search field has no effect.
                                if (loadedProducts != null && loadedProducts.size() > 0) {


                                    products.addAll(loadedProducts);

                                    productAdapter = new ProductFilterAdapter(ProductsListActivity.this, products, ProductsListActivity.this, "namebar");
                                    listView.setAdapter(productAdapter);
                                }
                            }
                        });
                    }
                });
            }
        }).start();

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter only exists once products have been loaded
                if (productAdapter != null)
                    productAdapter.getFilter().filter(s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent detailIntent;
                // Compared case-insensitively, matching the check that shows the create button.
                if (source.equalsIgnoreCase("create")) {
                    detailIntent = new Intent(ProductsListActivity.this, ProductCreationActivity.class);
                    detailIntent.putExtra("object", products.get(position));

                } else {
                    detailIntent = new Intent(ProductsListActivity.this, ProductImagesActivity.class);
                    // These keys match the extras ProductImagesActivity.setupContent reads; an id
                    // of 0 there blocks capture and upload.
                    detailIntent.putExtra("id", products.get(position).id);
                    detailIntent.putExtra("image", products.get(position).image);
                    detailIntent.putExtra("name", products.get(position).name);
                }
                startActivity(detailIntent);
            }
        });

        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No "object" extra is added here, unlike a tap on a list item in create mode.
                Intent detailIntent = new Intent(ProductsListActivity.this, ProductCreationActivity.class);
                startActivity(detailIntent);
            }
        });

        baseMiddleLayout.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
