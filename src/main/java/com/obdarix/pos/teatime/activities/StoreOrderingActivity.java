/*
 * Lets a store user build an order of products and submit it. Products are read from local data on
 * a worker thread into a searchable list. Tapping one adds it to the front of orderedItems, which
 * an OrderItemAdapter shows as editable rows whose quantity edits are written straight back into
 * the shared Product2 objects. Checkout requires a non-zero quantity on every row and an available
 * network, then asks the WebServiceClient to save the order. onEvent reports the result and
 * dismisses the progress dialog that showProgress opened.
 */
package com.obdarix.pos.teatime.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.ProductFilterAdapter;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.util.NetworkUtil;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;

import java.util.ArrayList;
import java.util.Locale;

public class StoreOrderingActivity extends BaseActivity implements
		View.OnClickListener, BillingListener, DataCallback {

	private ListView orderListView, itemsListView;
	private TextView checkoutButton,noDataView;
	private EditText  searchEdit;
	/**
	 * Products shown in itemsListView; loadProducts replaces this reference wholesale, and item
	 * clicks index straight into it.
	 */
	private ArrayList<Product2> items;
	private ArrayList<Bill> groups;
	private WebServiceClient orderSubmitter;
	private Preferences prefs;
	private ProductFilterAdapter  adapter;
	private ImageView backImage;
	private RelativeLayout backLayout;
	public ProgressDialog progressDialog;
  private LinearLayout contentView;
  private OrderItemAdapter orderAdapter;
  /**
   * Copies filled by onItemsLoaded and onBillsLoaded; they stay null until those callbacks run.
   */
  public ArrayList<Product2> itemsResult = null;
  public ArrayList<Bill> groupsResult = null;
  /**
   * The order being built. The OrderItemAdapter holds this same list, so row deletes and quantity
   * edits change it directly.
   */
  private ArrayList<Product2> orderedItems = new ArrayList<>();
  private Toolbar toolbar;
  private RecyclerView recycler;
  private ArrayList<Promo> lineItems = new ArrayList<>();
  /**
   * Result of the duplicate scan in addOrderItem, reset to false at the start of each call.
   */
  private Boolean alreadyAdded = false;

  /**
   * Adds a tapped product unless one with the same id is already ordered. The list work is posted
   * to the UI thread, so the scan and adapter swap run there; a null product changes nothing.
   */
  private void addOrderItem(final Product2 product) {
    alreadyAdded = false;
    new Thread(new Runnable() {
      @Override
      public void run() {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if(product != null) {
              if(orderedItems.size() > 0) {
                for (int i = 0; i < orderedItems.size(); i++) {
                  // Ids are compared with ==; any match flags a duplicate, and the loop still runs
                  // to the end.
                  if (orderedItems.get(i).id == product.id) {
                    alreadyAdded = true;
                  }
                }
              }
              if(alreadyAdded) {
                showAlert(StoreOrderingActivity.this, getResources().getString(R.string.text_Alert),
                    "This item is already added.",
                    "", getResources().getString(R.string.text_ok), "");
              } else {
                // Inserting at index 0 puts the newest pick at the top of the order list.
                orderedItems.add(0, product);
              }
              if (orderedItems.size() > 0) {
                recycler.setVisibility(View.GONE);
                orderListView.setVisibility(View.VISIBLE);
                noDataView.setVisibility(View.GONE);
                // A new adapter over orderedItems replaces the previous one on each add, so
                // refreshOrderList always notifies the one currently attached.
                orderAdapter = new OrderItemAdapter(StoreOrderingActivity.this, orderedItems);
                orderListView.setAdapter(orderAdapter);
                refreshOrderList();
              } else {
                recycler.setVisibility(View.GONE);
                orderListView.setVisibility(View.GONE);
                noDataView.setVisibility(View.VISIBLE);
              }
            }
          }
        });

      }
    }).start();
  }

  /**
   * The clear runs on the calling thread, then the worker thread replaces items with a freshly
   * read list. The adapter is set only for a non-empty result; otherwise it stays null and
   * searching does nothing.
   */
  private void loadProducts() {
    items.clear();
    new Thread(new Runnable() {
      @Override
      public void run() {
        items = new PosDataAccess().getItems();
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            if (items != null && items.size() > 0) {
              adapter = new ProductFilterAdapter(StoreOrderingActivity.this, items, StoreOrderingActivity.this, "products");
              itemsListView.setAdapter(adapter);
             }
          }
        });
      }
    }).start();
  }

	@Override
	public void onEvent(ServiceResponse response) {
		// Only save-store-order responses are handled; other types are ignored. On error,
		// response.data is cast to String and used as the alert text.
		switch (response.type) {
		case WS_SAVE_STORE_ORDER:
			 if (!response.isError) {
				 showAlert(StoreOrderingActivity.this, "Alert",
						 "Store Ordering Saved Successfully", "OK", "", "inventory");
			 } else {
				 showAlert(StoreOrderingActivity.this, "Alert!", (String) response.data,
						 "Ok", "", "");
			 }
			 // The dialog is dismissed on both the success and the error path.
			 hideProgress();
			break;
		default:
			break;
		}
	}

	@Override
	public void showProgress(String message) {
		// The title is empty; it is only used when ProgressTask has to create a new dialog.
		runOnUiThread(new ProgressTask(message, ""));
	}

    // Updates the message of a visible progress dialog, otherwise shows a new one
    class ProgressTask implements Runnable {
		private String message, title;

		public ProgressTask(String message, String title) {
			this.message = message;
			this.title = title;
		}

		/**
		 * If a dialog is already showing, only its message changes; otherwise a new dialog is
		 * shown. Any exception clears the reference so the next call tries to create one again.
		 */
		public void run() {
			try {
				if (progressDialog != null
						&& (progressDialog == null || progressDialog
								.isShowing())) {
					if ((progressDialog == null)
							|| (progressDialog != null && progressDialog
									.isShowing())) {
						progressDialog.setMessage(message);
					}
				} else {
					progressDialog = ProgressDialog.show(
							StoreOrderingActivity.this, title, message);
				}
			} catch (Exception e) {
				progressDialog = null;
			}
		}
	}

	@Override
	public void onItemsLoaded(ArrayList<Product2> items, String message) {
		// Each call replaces the previous copy with a fresh list.
		itemsResult = new ArrayList<>();
		itemsResult.addAll(items);
	}

	@Override
	public void onBillsLoaded(ArrayList<Bill> bills, String message) {
		groupsResult = new ArrayList<>();
		groupsResult.addAll(bills);
  }

	/**
	 * items must be created before loadProducts runs, because loadProducts clears it immediately
	 * and would throw on a null list.
	 */
	@Override
	public void setupContent() {
		headerLayout.setVisibility(View.GONE);
		headerArrowLayout.setVisibility(View.GONE);
		setDrawerEnabled(false);
		contentView = (LinearLayout) inflater.inflate(
				R.layout.activity_store_ordering, null);
    toolbar = (Toolbar) contentView.findViewById(R.id.app_bar);
		backLayout = (RelativeLayout) contentView.findViewById(R.id.rlBack);
		backImage = (ImageView) contentView.findViewById(R.id.ivBack);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    checkoutButton = (TextView) contentView.findViewById(R.id.tvCheckOut);
    orderListView = (ListView) contentView.findViewById(R.id.lvItemsList);
    itemsListView = (ListView) contentView.findViewById(R.id.lvItems);
    noDataView = (TextView) contentView.findViewById(R.id.tvNodata);
    searchEdit = (EditText) contentView.findViewById(R.id.etItemsSearch);
    recycler = (RecyclerView) contentView.findViewById(R.id.rvItemslist);
    prefs = new Preferences(this);
    items = new ArrayList<>();
    groups = new ArrayList<>();
    // The activity is both context and BillingListener, so save results come back through onEvent.
    orderSubmitter = new WebServiceClient(this, this);
    loadProducts();
    checkoutButton.setOnClickListener(this);
    backImage.setOnClickListener(this);
    backLayout.setOnClickListener(this);

    itemsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                              long arg3) {
        // The clicked row's position indexes items directly.
        addOrderItem(items.get(position));
      }
    });

    searchEdit.addTextChangedListener(new TextWatcher() {

      public void afterTextChanged(Editable s) {
        // Lowercased with the default locale. Input is ignored until loadProducts has created the
        // adapter.
        String text = searchEdit.getText().toString()
            .toLowerCase(Locale.getDefault());
        if (adapter != null) {
          adapter.filter(text);
        }
      }

      public void beforeTextChanged(CharSequence s, int start, int count,
                                    int after) {

      }

      public void onTextChanged(CharSequence s, int start, int before,
                                int count) {
      }
    });

		// The inflated screen fills the middle area of the base layout.
		baseMiddleLayout.addView(contentView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

  /**
   * Does nothing before the first item is added, because orderAdapter is still null then.
   */
  public void refreshOrderList() {
    if (orderAdapter != null) {
      orderAdapter.notifyDataSetChanged();
    }
  }

	@Override
	public void hideProgress() {
		runOnUiThread(new Runnable() {

			public void run() {
				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					// Cleared even when no dialog was showing, so the next showProgress builds a
					// new dialog.
					progressDialog = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.ivBack:
		case R.id.rlBack:
			finish();
			break;
    case R.id.tvCheckOut:
      // lineItems is emptied on each checkout.
      lineItems.clear();
      new Thread(new Runnable() {
        @Override
        public void run() {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              if (orderedItems != null && orderedItems.size() > 0) {
                boolean valid = true;
                for (int i = 0; i < orderedItems.size(); i++) {
                  // A row passes only if its quantity text is neither empty nor "0" and parses to
                  // non-zero. For quantities 2, 0, 5 the loop stops at the second row and the
                  // quantity alert is shown.
                  if (!String.valueOf(orderedItems.get(i).quantity).equalsIgnoreCase("") && !String.valueOf(orderedItems.get(i).quantity).equalsIgnoreCase("0") &&
                      Integer.parseInt(String.valueOf(orderedItems.get(i).quantity)) != 0) {
                    valid = true;
                  } else {
                    valid = false;
                    break;
                  }
                }
                if (valid) {
                  if (NetworkUtil.isNetworkAvailable(StoreOrderingActivity.this)) {
                    // Ids come from preferences with "" as the default. The progress dialog is
                    // shown only when saveStoreOrder returns true, and the outcome arrives later
                    // in onEvent.
                    if (orderSubmitter.saveStoreOrder(
									prefs.getString(Preferences.KEY_USER_ID, ""),
									prefs.getString(Preferences.KEY_STORE_ID, ""),
									prefs.getString(Preferences.KEY_DEVICE_ID, ""),
									prefs.getString(Preferences.KEY_COMPANY_ID, ""),
									prefs.getString(Preferences.KEY_LOCATION_ID, ""), orderedItems)) {
                      showProgress("Please wait...");
                    }
                  } else {
                    // Without a network no request is made.
                    showNoInternetAlert();
                  }
                } else {
                  showAlert(StoreOrderingActivity.this, getResources().getString(R.string.text_Alert), "Quantity Cannot be empty or zero to order", "", getResources().getString(R.string.text_ok), "");
                }
              } else {
                showAlert(StoreOrderingActivity.this, "Alert!",
                    "Please select at least one item for order.", "Ok", "", "");
              }
            }
          });
        }
      }).start();
			
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

  /**
   * Rows for the ordered products. It keeps the list reference it was given, so edits here reach
   * orderedItems.
   */
  public class OrderItemAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<Product2> items;
    private LayoutInflater inflater ;

    public OrderItemAdapter(Context context, ArrayList<Product2> items) {
      this.items = items;
      this.context = context;
      inflater = (LayoutInflater) context
          .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
      return items.size();
    }


    @Override
    public Object getItem(int position) {
      return items.get(position);
    }

    @Override
    public long getItemId(int position) {
      // The row position doubles as its id.
      return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
      // A new row is inflated on every call, ignoring convertView, so each row carries exactly one
      // quantity watcher bound to its own position.
      convertView = inflater.inflate(
          R.layout.listitem_store_ordering, parent, false);
      TextView nameText = (TextView) convertView.findViewById(R.id.tvItemName);
      TextView measurement = (TextView) convertView.findViewById(R.id.tvMeasurement);
      final EditText quantity = (EditText) convertView.findViewById(R.id.etQuantity);
      ImageView deleteImg = (ImageView) convertView.findViewById(R.id.ivDelete);
      try {
        nameText.setText(items.get(position).name);
        quantity.setText(String.valueOf(items.get(position).quantity));
        // Maps the unit code to a label; any other code leaves the layout's default text. A null
        // unit throws, which the catch below prints, and the row is returned partly filled.
        if(items.get(position).unit.equalsIgnoreCase("g")) {
          measurement.setText("Kilograms");
        } else if(items.get(position).unit.equalsIgnoreCase("l")) {
          measurement.setText("Liters");
        } else if(items.get(position).unit.equalsIgnoreCase("u")) {
          measurement.setText("Units");
        }
        // Keeps the item's quantity in sync with the edited text
        quantity.addTextChangedListener(new TextWatcher() {
          @Override
          public void beforeTextChanged(CharSequence s, int start, int count, int after) {

          }

          @Override
          public void onTextChanged(CharSequence s, int start, int before, int count) {
            // String.matches needs the whole text to match, so only exactly "0" is cleared, while
            // "05" goes on to parse as 5. Clearing fires this method again with "", which stores
            // 0.
            if (quantity.getText().toString().matches("^0")) {
              quantity.setText("");
            } else  {
              try {
                // "12" stores 12 and "" stores 0. Text too large for an int throws
                // NumberFormatException and also stores 0.
                items.get(position).quantity =
                    !quantity.getText().toString().equalsIgnoreCase("") &&
                            !quantity.getText().toString().equalsIgnoreCase("0") ?
                            Integer.parseInt(quantity.getText().toString().trim()) : 0;
              } catch (NumberFormatException e) {
                items.get(position).quantity = 0;
              }
            }
          }

          @Override
          public void afterTextChanged(Editable s) {

          }
        });

        deleteImg.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Removes the first element equal to this row's product from the shared list, so
            // orderedItems loses it too. notifyDataSetChanged then redraws the rows.
            items.remove(items.get(position));
            notifyDataSetChanged();
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
      return convertView;
    }
  }
}
