/*
 * Lists promotions in two tabs: tab 1 shows bill promos and tab 2 shows promo products, each
 * optionally narrowed to active ("Y") or inactive ("N") rows through a filter popup. setupContent
 * builds the views, starts a background load of both lists and wires the search box, the tabs and
 * the popup. Each tab switch or filter choice calls loadPromos, which queries PosDataAccess off
 * the UI thread and rebuilds PromoAdapter with the result on the UI thread. A shared loadCount
 * lets only the newest load update the screen. Typing in the search box narrows the current
 * adapter's rows with PromoFilter.
 */
package com.obdarix.pos.teatime.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.callback.DataCallback;
import com.obdarix.pos.teatime.data.PosDataAccess;
import com.obdarix.pos.teatime.model.Item;
import com.obdarix.pos.teatime.model.Promo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;

public class PromosDisplayActivity extends BaseActivity
{
	private LinearLayout contentLayout;
  private EditText searchEdit;
  private ListView listView;
	private TextView createText, activeText, inActiveText,noDataText;
	private PromoAdapter promoAdapter;
	private View searchView;
	private ImageView crossImage,filterImage;
	private PopupWindow filterPopup;
	/**
	 * activePromos holds the bill promo rows for tab 1 and inActivePromos holds the promo product
	 * rows for tab 2, whatever their active flag.
	 */
	private ArrayList<Promo> activePromos,inActivePromos;
	/**
	 * The rows currently listed; it is replaced by a new list on each load and by a copy of each
	 * filter result.
	 */
	public ArrayList<Promo> displayedPromos = new ArrayList<Promo>();
	private ArrayList<Item> filterOptions = new ArrayList<Item>();
	/**
	 * Set in setupContent and used to turn the popup width from dp to pixels; it stays 0 until
	 * then.
	 */
	private float density = 0;
	/**
	 * 1 selects the bill promo tab and 2 selects the promo product tab; loadPromos reads it to
	 * choose which query to run.
	 */
	private int	selectedTab = 1;
	/**
	 * Incremented by every loadPromos call, so it stays 0 only while no tab or filter load has
	 * started, and each load compares it with its own number.
	 */
	private int loadCount = 0;

	
	/**
	 * Copies the given rows into a new list, so later changes to the adapter's list do not reach
	 * displayedPromos.
	 */
	public void setDisplayedPromos(ArrayList<Promo> p)
	{
		displayedPromos = new ArrayList<Promo>();
		displayedPromos.addAll(p);
	}
	
	
	/*
	 * perform Initialization of views with context
	 */
	@Override
	public void setupContent()
	{
		// Runs once to build the screen; the list starts on tab 1 and the filter starts on "Both".
		headerLayout.setVisibility(View.GONE);
		headerArrowLayout.setVisibility(View.VISIBLE);
		arrowTitleView.setText(R.string.text_promos);
		setDrawerEnabled(false);
		contentLayout = (LinearLayout) inflater.inflate(R.layout.activity_promo_display, null);
	
		/* finding view by Id*/
		searchEdit = (EditText) contentLayout.findViewById(R.id.etSearch);
		listView = (ListView) contentLayout.findViewById(R.id.lvItemsSearch);
		createText = (TextView) contentLayout.findViewById(R.id.tvCreate);
		activeText = (TextView) contentLayout.findViewById(R.id.tvActive);
		inActiveText = (TextView) contentLayout.findViewById(R.id.tvInActive);
		searchView = (View) contentLayout.findViewById(R.id.vSearch);
		crossImage = (ImageView) contentLayout.findViewById(R.id.ivCross);
		filterImage = (ImageView) contentLayout.findViewById(R.id.ivFilter);
		noDataText = (TextView) contentLayout.findViewById(R.id.tvNodata);

		// For example, a density of 2.0 makes the 150 dp popup 300 pixels wide.
		density = getResources().getDisplayMetrics().density;

		searchEdit.setHint(getResources().getString(R.string.text_search_promo_by_name));
		
		createText.setVisibility(View.VISIBLE);
		searchView.setVisibility(View.GONE);
		crossImage.setVisibility(View.VISIBLE);

		initFilterOptions();
		
		// Both lists are queried off the UI thread, but only the bill promos (activePromos) are
		// shown at first, matching tab 1. If that list is empty or null, no adapter is set and the
		// no-data text is shown instead.
		new Thread(new Runnable()
    {
			public void run()
			{
				final ArrayList<Promo> loadedInActive =  new PosDataAccess().getPromoProducts();
				final ArrayList<Promo> loadedActive =  new PosDataAccess().getBillPromos();

				runOnUiThread(new Runnable()
        {
					public void run()
					{
						runOnUiThread(new Runnable()
            {
							public void run()
							{
									// A tab or filter load started meanwhile takes precedence.
									if (loadCount != 0)
										return;
									// Both lists are kept so that later loads can fall back to
									// them when a query returns nothing.
									inActivePromos = loadedInActive;
									activePromos = loadedActive;
									if (activePromos != null && activePromos.size() > 0)
									{
										// Reversed in place, so the rows appear in the reverse of
										// the order the query returned them; later loads in
										// loadPromos do not reverse.
										Collections.reverse(activePromos);
										displayedPromos.addAll(activePromos);

										// The adapter receives displayedPromos itself, so the
										// adapter and this field share the list until the first
										// filter result replaces it.
										promoAdapter = new PromoAdapter(PromosDisplayActivity.this, (ArrayList<Promo>) displayedPromos);
										listView.setAdapter(promoAdapter);
									}
									else
									{
										listView.setVisibility(View.GONE);
										noDataText.setVisibility(View.VISIBLE);
										noDataText.setText(getResources().getString(R.string.text_nodataavailable));
									}
							}
						});
					}
				});
			}
		}).start();

		// ///////// SEARCH BY KEY VALUE //////////////
		searchEdit.addTextChangedListener(new TextWatcher()
		{
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Until the first load has set an adapter, typing has no effect on the list.
				if (promoAdapter != null)
					promoAdapter.getFilter().filter(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void afterTextChanged(Editable s)
			{
			}
		});
		// ///////// SEARCHING FINISHED //////////////

		crossImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Clearing the text fires the watcher with an empty string, which restores every
				// row of the current adapter.
				searchEdit.setText("");
			}
		});

		createText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// No extra is passed here, so PromosActivity gets no promo to edit; the edit
				// button in PromoAdapter passes one under "Object".
				Intent intent = new Intent(PromosDisplayActivity.this, PromosActivity.class);
				startActivity(intent);
			}
		});

		filterImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A new popup is built on each click from the current filterOptions, so its
				// checkmark shows the last choice.
				filterPopup = createFilterPopup();
				filterPopup.showAsDropDown(filterImage, 0, 0);
			}
		});

		activeText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectedTab = 1;
				
				// Clearing the search runs a filter on the old adapter before the new load
				// replaces it.
				searchEdit.setText("");
				activeText.setBackgroundColor(getResources().getColor(R.color.btncolor));
				inActiveText.setBackgroundColor(getResources().getColor(R.color.light_gray));
				
				activeText.setTextColor(getResources().getColor(R.color.white));
				inActiveText.setTextColor(getResources().getColor(R.color.light_black));
				
				// Switching tabs sets the filter back to "Both", which matches the option 3 load
				// on the next line.
				initFilterOptions();
				
				loadPromos(3);
			}
		});

		inActiveText.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				selectedTab = 2;
				
				searchEdit.setText("");
				activeText.setBackgroundColor(getResources().getColor(R.color.light_gray));
				inActiveText.setBackgroundColor(getResources().getColor(R.color.btncolor));
				
				activeText.setTextColor(getResources().getColor(R.color.light_black));
				inActiveText.setTextColor(getResources().getColor(R.color.white));
				
				initFilterOptions();
				
				loadPromos(3);
			}
		});

		baseMiddleLayout.addView(contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Option 1 loads active rows ("Y"), 2 loads inactive rows ("N") and 3 loads all rows, for
	 * whichever tab is selected when the call is made. For example, choosing "In-Active" while on
	 * tab 2 runs getPromoProductsByActive("N").
	 */
	private void loadPromos(final int option)
	{
		// The tab and load number are captured now, because selectedTab and loadCount can change
		// while the query runs.
		final int tab = selectedTab;
		final int load = ++loadCount;
		new Thread(new Runnable()
    {
			public void run()
			{
				// The queries run on this background thread; only the results are posted back to
				// the UI thread.
				ArrayList<Promo> loaded = null;
				switch (tab)
				{
					case 1:
						if (option == 1)
							loaded = new PosDataAccess().getBillPromosByActive("Y");
						else if (option == 2)
							loaded = new PosDataAccess().getBillPromosByActive("N");
						else if (option == 3)
							loaded = new PosDataAccess().getBillPromos();
						break;

					case 2:
						if (option == 1)
							loaded = new PosDataAccess().getPromoProductsByActive("Y");
						else if (option == 2)
							loaded = new PosDataAccess().getPromoProductsByActive("N");
						else if (option == 3)
							loaded = new PosDataAccess().getPromoProducts();
						break;
				}
				// Copied into a final variable so the UI runnable can read it.
				final ArrayList<Promo> result = loaded;

				runOnUiThread(new Runnable()
        {
					public void run()
					{
						// A newer load supersedes this one.
						if (load != loadCount)
							return;
						// This switch reads selectedTab at posting time; it matches the captured
						// tab because any tab switch also starts a newer load, which makes this
						// one return above.
						switch (selectedTab)
						{
							case 1:
							{
								// The result is stored even when it is null or empty, and the
								// no-data text is then shown for this tab.
								if (option >= 1 && option <= 3)
									activePromos = result;
			
								if (activePromos != null && activePromos.size() > 0)
								{
									listView.setVisibility(View.VISIBLE);
									noDataText.setVisibility(View.GONE);
									
									// A new list and adapter are built each time, so any search
									// text typed earlier is not reapplied to the new rows.
									displayedPromos  =  new ArrayList<Promo>();
									displayedPromos.addAll(activePromos);
									promoAdapter = new PromoAdapter(PromosDisplayActivity.this, (ArrayList<Promo>)displayedPromos);
									listView.setAdapter(promoAdapter);
								}
								else
								{
									listView.setVisibility(View.GONE);
									noDataText.setVisibility(View.VISIBLE);
									noDataText.setText(getResources().getString(R.string.text_nodataavailable));
								}
								break;
							}
							case 2:
							{
								if (option >= 1 && option <= 3)
									inActivePromos = result;
			
								if (inActivePromos != null && inActivePromos.size() > 0)
								{
									listView.setVisibility(View.VISIBLE);
									noDataText.setVisibility(View.GONE);
									
									displayedPromos  =  new ArrayList<Promo>();
									displayedPromos.addAll(inActivePromos);
									promoAdapter = new PromoAdapter(PromosDisplayActivity.this, (ArrayList<Promo>)displayedPromos);
									listView.setAdapter(promoAdapter);
								}
								else
								{
									listView.setVisibility(View.GONE);
									noDataText.setVisibility(View.VISIBLE);
									noDataText.setText(getResources().getString(R.string.text_nodataavailable));
								}
							}
							default:
							break;
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Rebuilds the three filter choices with "Both" checked; a choice's position in the list, not
	 * its id, decides which option is passed to loadPromos.
	 */
	private void initFilterOptions()
	{
		filterOptions = new ArrayList<Item>();

		Item opt = null;

		opt = new Item();
		opt.id = 1;
		opt.name = "Active";
		opt.selected = false;
		filterOptions.add(opt);

		opt = new Item();
		opt.id = 2;
		opt.name = "In-Active";
		opt.selected = false;
		filterOptions.add(opt);

		opt = new Item();
		opt.id = 3;
		opt.name = "Both";
		opt.selected = true;
		filterOptions.add(opt);
	}

	/**
	 * Returns a focusable popup listing filterOptions; the caller shows it below the filter icon
	 * and the option adapter dismisses it after a choice.
	 */
	public PopupWindow createFilterPopup()
	{
		PopupWindow pop = new PopupWindow(PromosDisplayActivity.this);
		ListView filterListView = new ListView(PromosDisplayActivity.this);
		filterListView.setBackground(getResources().getDrawable(R.drawable.dialog_background));
		filterListView.setDividerHeight(0);

		filterListView.setAdapter(new FilterOptionAdapter(PromosDisplayActivity.this, filterOptions));

		pop.setFocusable(true);
		pop.setWidth((int) (150 * density));
		pop.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		pop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pop.setContentView(filterListView);

		return pop;
	}

	/**
	 * Draws the filter choices with a check icon on the selected one; a tap makes that choice the
	 * only selected one and reloads the list.
	 */
	class FilterOptionAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<Item> options;
		/**
		 * One holder field is shared by all rows; getView sets it from the row view's tag before
		 * each use.
		 */
		private ViewHolder holder;

		public FilterOptionAdapter(Context context, ArrayList<Item> options)
		{
			this.context = context;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.options = options;
		}

		@Override
		public int getCount()
		{
			return options.size();
		}

		@Override
		public Object getItem(int position)
		{
			return options.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(final int position, View view, ViewGroup parent)
		{
			if (view == null)
			{
				// Inflate a view template
				view = inflater.inflate(R.layout.listitem_spinner, parent, false);
				holder = new ViewHolder();
				holder.label = (TextView) view.findViewById(R.id.tv_brandname);
				holder.icon = (ImageView) view.findViewById(R.id.ivSelect);
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}
			try
			{	
				// highlight currently selected one
				view.setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
				
				// Every field is reset on each call, because a recycled view may still show
				// another option's icon.
				holder.icon.setVisibility(View.VISIBLE);
				holder.label.setText(options.get(position).name);
				holder.label.setTextColor(getResources().getColor(R.color.light_black));
				
				holder.icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_pay_uncheck));
				
				if (options.get(position).selected)
				{
					holder.icon.setImageDrawable(getResources().getDrawable(R.mipmap.ic_pay_check));
				}

				// set on click listener to the list item
				view.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						// Keeps exactly one option selected; filterOptions is the same list, so
						// the next popup shows this choice.
						for(int i=0;i<options.size();i++)
						{
							if(i==position)
							{
								options.get(i).selected = true;
							}
							else
							{
								options.get(i).selected = false;
							}
						}
						
						notifyDataSetChanged();
						
						// Position 0 is "Active", 1 is "In-Active" and 2 is "Both", matching
						// options 1, 2 and 3 of loadPromos.
						switch (position)
						{
							case 0:
								loadPromos(1);
								break;
	
							case 1:
								loadPromos(2);
								break;
	
							case 2:
								loadPromos(3);
								break;
	
							default:
								break;
						}
						
						// The popup field is checked first because the adapter could be shown
						// without a popup having been created.
						if (filterPopup != null && filterPopup.isShowing())
							filterPopup.dismiss();
					}
				});
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return view;
		}

		class ViewHolder
		{
			TextView label;
			ImageView icon;
		}
	}

	/**
	 * Shows one cell per promo and narrows the rows with PromoFilter; promos is the list shown now
	 * and allPromos is a copy of the starting rows that every search runs against.
	 */
	class PromoAdapter extends BaseAdapter implements Filterable
	{
		private Context context;
		private LayoutInflater inflater;
		private ArrayList<Promo> promos,allPromos = new ArrayList<Promo>();
		private PromoViewHolder holder;
		private DataCallback dataHelper;
		private PromoFilter filter;

		public PromoAdapter(Context c, ArrayList<Promo> promos)
		{
			this.promos = promos;
			this.context = c;
			this.dataHelper = dataHelper;
			// Taking a copy means later filter results that replace promos never shrink the set a
			// search can match.
			allPromos.addAll(promos);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount()
		{
			return promos.size();
		}

		public Object getItem(int position)
		{
			return promos.get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public Filter getFilter()
		{
			// The filter is created once and reused for every search on this adapter.
			if (filter == null)
			{
				filter = new PromoFilter();
			}
			return filter;
		}

		public View getView(final int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.promo_display_cell, parent, false);

				holder = new PromoViewHolder();
				holder.promoName = (TextView) convertView.findViewById(R.id.tvPromoName);
				holder.promoCode = (TextView) convertView.findViewById(R.id.tvPromoCode);
				holder.expiryDate = (TextView) convertView.findViewById(R.id.tvExpiryDate);
				holder.activeStatus = (TextView) convertView.findViewById(R.id.tvActive);
				holder.editButton = (TextView) convertView.findViewById(R.id.tvEdit);

				convertView.setTag(holder);
			}
			else
			{
				holder = (PromoViewHolder) convertView.getTag();
			}

			try
			{
				// Each field shows "NA" when its value is an empty string; a null value throws
				// into the empty catch below and skips the fields after it.
				holder.promoName.setText("NA");
				if(!promos.get(position).name.equalsIgnoreCase(""))
					holder.promoName.setText(promos.get(position).name);

				holder.promoCode.setText("NA");
				if(!promos.get(position).promoCode.equalsIgnoreCase(""))
					holder.promoCode.setText(promos.get(position).promoCode);

				holder.expiryDate.setText("NA");
				if(!promos.get(position).expiryDate.equalsIgnoreCase(""))
					holder.expiryDate.setText(promos.get(position).expiryDate);

				holder.activeStatus.setText("NA");
				if(!promos.get(position).active.equalsIgnoreCase(""))
					holder.activeStatus.setText(promos.get(position).active);
			}
			catch (Exception e)
			{
			}

			// ///////// CLICK ACTION --TO-- EDIT //////////////
			holder.editButton.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					Intent intent = new Intent(PromosDisplayActivity.this, PromosActivity.class);
					// The promo is cast to Serializable and passed to PromosActivity under the key
					// "Object".
					intent.putExtra("Object", ((Serializable) promos.get(position)));
					startActivity(intent);
				}
			});

			return convertView;
		}

		public class PromoViewHolder
		{
			TextView promoName, promoCode, expiryDate, activeStatus, editButton;
		}

		private class PromoFilter extends Filter
		{
			@Override
			protected FilterResults performFiltering(CharSequence constraint)
			{
				FilterResults results = new FilterResults();

				if (constraint != null && constraint.length() > 0)
				{
					ArrayList<Promo> filterList = new ArrayList<Promo>();

					for (Promo item : allPromos)
					{
						// A row matches when its name, promo code or expiry date contains the
						// text, ignoring case; for example, "sum" matches a promo named
						// "Summer10".
						if (item.name.toLowerCase().contains(constraint.toString().toLowerCase()) || item.promoCode.toLowerCase().contains(constraint.toString().toLowerCase())
								|| item.expiryDate.toLowerCase().contains(constraint.toString().toLowerCase()))
						{
							filterList.add(item);
						}
					}

					results.count = filterList.size();
					results.values = filterList;

				}
				else
				{
					// Empty or null text returns allPromos itself, so every row is listed again.
					results.count = allPromos.size();
					results.values = allPromos;
				}
				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results)
			{
				// The adapter now shows the filtered list, and displayedPromos gets a separate
				// copy of it.
				promos = (ArrayList<Promo>) results.values;
				
				setDisplayedPromos(promos);
				notifyDataSetChanged();
			}
		}
	}
}
