/*
 * Shows a sales dashboard. On setup it requests a sales report for the stored user, branch,
 * counter, store and device IDs, and the ShopDetails reply comes back through onEvent. onEvent
 * fills the sale figures, the per-counter payment rows and totals, a bar chart and a top-products
 * list. The report is kept in salesReport so that tab taps handled in onClick can redraw the chart
 * from paymentModes or discounts, switch the list between sales, purchases and returns, and show
 * either of the first two payment entries. Until a report has arrived, the chart and product tabs
 * fall back to their no-data views and the counter tabs do nothing.
 */
package com.obdarix.pos.teatime.activities;

import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.TrendProductsAdapter;
import com.obdarix.pos.teatime.api.Preferences;
import com.obdarix.pos.teatime.api.ServiceResponse;
import com.obdarix.pos.teatime.model.ShopDetails;
import com.obdarix.pos.teatime.util.NetworkUtil;
import com.obdarix.pos.teatime.util.StringUtils;
import com.obdarix.pos.teatime.webservice.BillingListener;
import com.obdarix.pos.teatime.webservice.WebServiceClient;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * The activity is both the click listener for the seven tab views and an object passed to
 * WebServiceClient, so tab taps and the report reply are both handled in this class.
 */
public class SalesDashboardActivity extends BaseActivity implements View.OnClickListener, BillingListener {

	LinearLayout contentLayout;
	private WebServiceClient webService;
	private Preferences preferences;
	private com.github.mikephil.charting.charts.BarChart chart;
	private ImageView saleIndicator;
	/**
	 * The counter rows, cashAtCounter through cardTotal, show one payment entry at a time.
	 * totalCash, totalCard, totalCashAtCounter and grandTotal hold sums across the entries.
	 */
	private TextView todaySale,presentMonthSale,previousMonthSale,productsNoData,chartNoData,chartDaily,chartMonthly,productsDaily
			,productsMonthly,productsYearly,percentage,cashQty,cashAmount,cardQty,cardAmount,qtyTotal
			,cardTotal,counterTab1,counterTab2,cashAtCounter,totalCash,totalCard,grandTotal,totalCashAtCounter;
	private ListView topProductsList;
	private View viewMonthly,viewYearly;
	/**
	 * Set on each successful report reply, possibly to null if the reply carried no data. Every
	 * onClick branch checks it before reading its lists.
	 */
	private ShopDetails salesReport;

	/**
	 * Hides the normal header in favour of the arrow header and disables the drawer. It then
	 * inflates the report layout, binds every view, sends the report request and wires the tab
	 * listeners. The inflated layout is attached to baseMiddleLayout only at the end, after all
	 * views are bound.
	 */
	@Override
	public void setupContent() {

		headerLayout.setVisibility(View.GONE);
		headerArrowLayout.setVisibility(View.VISIBLE);
		arrowTitleView.setText(R.string.text_dialyreport);

		setDrawerEnabled(false);
		// Inflated without a parent, so the root's size comes from the layout params given to
		// addView at the end rather than from the XML.
		contentLayout = (LinearLayout) inflater.inflate(R.layout.activity_salesreport, null);

		webService = new WebServiceClient(this, SalesDashboardActivity.this);
		preferences = new Preferences(SalesDashboardActivity.this);
		chart = (com.github.mikephil.charting.charts.BarChart) contentLayout.findViewById(R.id.chart);
		saleIndicator=(ImageView)contentLayout.findViewById(R.id.ivSaleIndicator);
		todaySale = (TextView) contentLayout.findViewById(R.id.tvTodaySale);
		presentMonthSale = (TextView) contentLayout.findViewById(R.id.tvPrsntMnthSale);
		previousMonthSale = (TextView) contentLayout.findViewById(R.id.tvPrvsMnthSale);
		productsNoData=(TextView)contentLayout.findViewById(R.id.tvProductNodata);
		chartNoData=(TextView)contentLayout.findViewById(R.id.tvChartNodata);
		chartDaily=(TextView)contentLayout.findViewById(R.id.tvChartDialy);
		chartMonthly=(TextView)contentLayout.findViewById(R.id.tvChartMonthly);
		productsDaily=(TextView)contentLayout.findViewById(R.id.tvProductsDialy);
		productsMonthly=(TextView)contentLayout.findViewById(R.id.tvProductsMonthly);
		percentage=(TextView)contentLayout.findViewById(R.id.tvPercentage);
		productsYearly=(TextView)contentLayout.findViewById(R.id.tvProductsYearly);
		counterTab1=(TextView)contentLayout.findViewById(R.id.tvCounterTab1);
		counterTab2=(TextView)contentLayout.findViewById(R.id.tvCounterTab2);
		cashAtCounter=(TextView)contentLayout.findViewById(R.id.tvCashAtCounter);
		cashQty=(TextView)contentLayout.findViewById(R.id.tvCashQty);
		cashAmount=(TextView)contentLayout.findViewById(R.id.tvCashAmount);
		cardQty=(TextView)contentLayout.findViewById(R.id.tvCardQty);
		cardAmount=(TextView)contentLayout.findViewById(R.id.tvCardAmount);
		qtyTotal=(TextView)contentLayout.findViewById(R.id.tvQtyTotal);
		cardTotal=(TextView)contentLayout.findViewById(R.id.tvCardTotal);
		totalCash=(TextView)contentLayout.findViewById(R.id.tvTotalCash);
		totalCard=(TextView)contentLayout.findViewById(R.id.tvTotalCard);
		totalCashAtCounter=(TextView)contentLayout.findViewById(R.id.tvTotalCashAtCounter);
		grandTotal=(TextView)contentLayout.findViewById(R.id.tvGrandTotal);
		topProductsList=(ListView)contentLayout.findViewById(R.id.lvTopProducts);
		viewMonthly=(View)contentLayout.findViewById(R.id.viewProMonthly);
		viewYearly=(View)contentLayout.findViewById(R.id.viewProYearly);

		// The request is sent only when a network is available. Each ID is read from preferences
		// with an empty-string default, so a missing preference is passed to getSalesReports as an
		// empty value.
		if (NetworkUtil.isNetworkAvailable(SalesDashboardActivity.this)) {
			if (webService.getSalesReports(preferences.getStringFromPreference(Preferences.USER_ID, ""), preferences.getStringFromPreference(Preferences.BRANCH_ID, ""),
					preferences.getStringFromPreference(Preferences.COUNTER_ID, ""), preferences.getStringFromPreference(Preferences.STORE_ID, ""), preferences.getStringFromPreference(Preferences.DEVICE_ID, ""))) {
				// The wait dialog is shown only when getSalesReports returns true; hideProgress in
				// onEvent dismisses it when the reply arrives.
				showProgress("Please wait...");
			}
		} else {
			showNoInternetAlert();
		}

		// Listeners are attached even without a network, so the chart and product tabs still
		// recolour and show their no-data views while salesReport is null.
		chartDaily.setOnClickListener(this);
		chartMonthly.setOnClickListener(this);
		productsDaily.setOnClickListener(this);
		productsMonthly.setOnClickListener(this);
		productsYearly.setOnClickListener(this);
		counterTab1.setOnClickListener(this);
		counterTab2.setOnClickListener(this);

		baseMiddleLayout.addView(contentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}

	/**
	 * Acts only on WS_GET_REPORTS, after the base class has seen the event; other event types pass
	 * through the switch untouched. On success it stores the ShopDetails and fills each section.
	 * On error it shows event.data as the alert text.
	 */
	@Override
	public void onEvent(ServiceResponse event) {
		super.onEvent(event);
		switch (event.type) {
			case WS_GET_REPORTS:
				if(!event.isError) {
					salesReport = (ShopDetails) event.data;
					// A successful reply with no data skips all filling and leaves the views as
					// inflated.
					if (salesReport != null) {

						// The chart is made visible up front and is hidden again further down if
						// paymentModes is empty.
						chart.setVisibility(View.VISIBLE);
						chartNoData.setVisibility(View.GONE);

						todaySale.setText(salesReport.shopName);
						presentMonthSale.setText(""+String.format("%.2f",StringUtils.toDouble(salesReport.email)));
						previousMonthSale.setText(""+String.format("%.2f",StringUtils.toDouble(salesReport.phone)));
						// Only the magnitude is printed and the indicator icon below carries the
						// sign, so gstNo "-3.5" shows 3.50 with the decrease icon.
						percentage.setText(""+String.format("%.2f",Math.abs( StringUtils.toDouble(salesReport.gstNo))));

						// The counter panel always opens on the first payment entry.
						if(salesReport.payments != null && salesReport.payments.size()>0) {
							counterTab1.setText(salesReport.payments.get(0).counterName);
							// cashAtCounter, cashQty and cardQty show the raw field text, while
							// the amount rows are parsed and made positive before formatting.
							cashAtCounter.setText("" + salesReport.payments.get(0).cashAtCounter);
							cashQty.setText("" + salesReport
									.payments.get(0).cashQuantity);
							cardQty.setText("" + salesReport.payments.get(0).cardQuantity);
							cashAmount.setText("" + String.format("%.2f", Math.abs(StringUtils.toDouble( salesReport.payments.get(0).cashAmount))));
							cardAmount.setText("" + String.format("%.2f", Math.abs(StringUtils.toDouble( salesReport.payments.get(0).cardAmount))));
							// A null or non-numeric quantity counts as zero, and a decimal one
							// such as "2.0" is cut to a whole number.
							qtyTotal.setText("" + (StringUtils.toInt(salesReport.payments.get(0).cashQuantity) + StringUtils.toInt(salesReport.payments.get(0).cardQuantity)));
							// cardTotal is the counter's saleAmount plus its cashAtCounter, made
							// positive: "100" and "20.5" give 120.50.
							cardTotal.setText("" + String.format("%.2f", Math.abs(StringUtils.toDouble( salesReport.payments.get(0).saleAmount) + StringUtils.toDouble( salesReport.payments.get(0).cashAtCounter))));

							// Only one or two payment entries set the totals rows; with three or
							// more, neither branch runs. With one entry the totals equal that
							// counter's own figures, the second tab is hidden and counterTab1 is
							// marked selected.
							if (salesReport.payments.size() == 1) {
								counterTab1.setBackgroundColor(getResources().getColor(R.color.btncolor));
								counterTab1.setTextColor(getResources().getColor(R.color.white));
								counterTab2.setVisibility(View.GONE);
								totalCash.setText("" + String.format("%.2f", Math.abs( StringUtils.toDouble(salesReport.payments.get(0).cashAmount))));
								totalCard.setText("" + String.format("%.2f", Math.abs(StringUtils.toDouble( salesReport.payments.get(0).cardAmount))));
								totalCashAtCounter.setText("" + String.format("%.2f", Math.abs( StringUtils.toDouble(salesReport.payments.get(0).cashAtCounter))));
								grandTotal.setText("" + String.format("%.2f", Math.abs( StringUtils.toDouble(salesReport.payments.get(0).saleAmount) + StringUtils.toDouble(salesReport.payments.get(0).cashAtCounter))));
							} else if (salesReport.payments.size() == 2) {
								// With two entries counterTab1 starts selected and counterTab2 is
								// labelled with the second counter's name.
								counterTab1.setBackgroundColor(getResources().getColor(R.color.btncolor));
								counterTab1.setTextColor(getResources().getColor(R.color.white));
								counterTab2.setBackgroundColor(getResources().getColor(R.color.colorHighlight));
								counterTab2.setTextColor(getResources().getColor(R.color.black));
								counterTab2.setText(salesReport.payments.get(1).counterName);
								// Cash, card and cash-at-counter totals add the two counters field
								// by field before taking the absolute value.
								totalCash.setText("" + String.format("%.2f", Math.abs( StringUtils.toDouble(salesReport.payments.get(0).cashAmount) + StringUtils.toDouble(salesReport.payments.get(1).cashAmount))));
								totalCard.setText("" + String.format("%.2f", Math.abs(StringUtils.toDouble( salesReport.payments.get(0).cardAmount) + StringUtils.toDouble(salesReport.payments.get(1).cardAmount))));
								totalCashAtCounter.setText("" + String.format("%.2f", Math.abs(StringUtils.toDouble( salesReport.payments.get(0).cashAtCounter) + StringUtils.toDouble(salesReport.payments.get(1).cashAtCounter))));
								// The grand total adds both saleAmount values and both
								// cashAtCounter values, for example 100 + 20 and 50 + 5 give
								// 175.00.
								grandTotal.setText("" + String.format("%.2f", Math.abs(StringUtils.toDouble( salesReport.payments.get(0).saleAmount) + StringUtils.toDouble(salesReport.payments.get(0).cashAtCounter) + StringUtils.toDouble(salesReport.payments.get(1).saleAmount) + StringUtils.toDouble( salesReport.payments.get(1).cashAtCounter))));

							}
						}

						// Zero counts as a decrease; only a gstNo strictly above zero picks the
						// increase icon.
						if (StringUtils.toDouble( salesReport.gstNo) > 0) {
							saleIndicator.setImageResource(R.mipmap.ic_sale_increase);
						} else {
							saleIndicator.setImageResource(R.mipmap.ic_sale_decrease);
						}

						// Each paymentModes entry becomes one bar whose height is its saleValue
						// parsed as a float. Its x index i pairs it with the label at the same
						// position in xVertical, so both loops must walk the list in the same
						// order.
						if (salesReport != null && salesReport.paymentModes.size() > 0) {

							// vertical bar chart
							ArrayList<BarEntry> valsVertical = new ArrayList<BarEntry>();

							for (int i = 0; i < salesReport.paymentModes.size(); i++) {
								BarEntry barEntry = new BarEntry(Float.parseFloat(salesReport.paymentModes.get(i).saleValue), i);
								valsVertical.add(barEntry);
							}

							BarDataSet setVertical = new BarDataSet(valsVertical, "Day wise sale value");
							ArrayList<String> xVertical = new ArrayList<String>();
							for (int j = 0; j <salesReport.paymentModes.size(); j++) {
								xVertical.add(salesReport.paymentModes.get(j).label);
							}
							// All five colours are the same, and the chart library reuses the
							// colour list when there are more bars, so every bar is drawn in one
							// colour.
							setVertical.setColors(new int[]{Color.rgb(222, 178, 118),
									Color.rgb(222, 178, 118), Color.rgb(222, 178, 118), Color.rgb(222, 178, 118), Color.rgb(222, 178, 118)});

							setVertical.a(12f);
							// Bar labels go through SaleValueFormatter, so they print as grouped
							// whole numbers.
							setVertical.setValueFormatter(new SaleValueFormatter());

							// setData replaces whatever the chart showed before, so each call
							// rebuilds the chart from this list alone.
							BarData dataVertical = new BarData(xVertical, setVertical);
							chart.setData(dataVertical);

							// Grid background, pinch zoom, clicks and touch are switched off and
							// the description text is empty, leaving the chart display-only.
							chart.setDrawGridBackground(false);
							chart.setPinchZoom(false);
							chart.a(1000);
							chart.setClickable(false);
							chart.setEnabled(false);
							chart.setDescription("");
							chart.setTouchEnabled(false);

						} else {
							// Without paymentModes the chart is hidden and the no-data text is
							// shown in its place.
							chart.setVisibility(View.GONE);
							chartNoData.setVisibility(View.VISIBLE);
						}

						// The products list opens on the sales list, the same one the
						// products-daily tab shows.
						if(salesReport != null && salesReport.sales.size()>0) {
							topProductsList.setVisibility(View.VISIBLE);
							productsNoData.setVisibility(View.GONE);
							topProductsList.setAdapter(new TrendProductsAdapter(SalesDashboardActivity.this, salesReport.sales));
						}else{
							topProductsList.setVisibility(View.GONE);
							productsNoData.setVisibility(View.VISIBLE);
						}
					}
				}else{
					// On error, event.data is cast to a String and used as the alert message.
					showAlert(SalesDashboardActivity.this, "Alert", (String) event.data, "OK","","");
				}

				// Runs on both the success and the error path, so the dialog shown in setupContent
				// is dismissed once the reply arrives.
				hideProgress();
				break;
		}
	}

	/**
	 * Each tab case first recolours its group: the tapped tab gets btncolor on white and its
	 * siblings get colorHighlight on black. It then redraws its target from salesReport. Any other
	 * view id is ignored.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.tvChartDialy:
				chartMonthly.setBackgroundColor(getResources().getColor(R.color.colorHighlight));
				chartMonthly.setTextColor(getResources().getColor(R.color.black));
				chartDaily.setBackgroundColor(getResources().getColor(R.color.btncolor));
				chartDaily.setTextColor(getResources().getColor(R.color.white));

				// Mirrors the chart build in onEvent on paymentModes; the two copies need to stay
				// alike for this tab to redraw the same chart.
				if (salesReport != null && salesReport.paymentModes.size() > 0) {

					chart.setVisibility(View.VISIBLE);
					chartNoData.setVisibility(View.GONE);

					// vertical bar chart
					ArrayList<BarEntry> valsVertical = new ArrayList<BarEntry>();

					for (int i = 0; i < salesReport.paymentModes.size(); i++) {
						BarEntry barEntry = new BarEntry(Float.parseFloat(salesReport.paymentModes.get(i).saleValue), i);
						valsVertical.add(barEntry);
					}

					BarDataSet setVertical = new BarDataSet(valsVertical, "Day wise sale value");
					ArrayList<String> xVertical = new ArrayList<String>();
					for (int j = 0; j <salesReport.paymentModes.size(); j++) {
						xVertical.add(salesReport.paymentModes.get(j).label);
					}
					setVertical.setColors(new int[]{Color.rgb(222, 178, 118),
							Color.rgb(222, 178, 118), Color.rgb(222, 178, 118), Color.rgb(222, 178, 118), Color.rgb(222, 178, 118)});

					setVertical.a(12f);
					setVertical.setValueFormatter(new SaleValueFormatter());

					BarData dataVertical = new BarData(xVertical, setVertical);
					chart.setData(dataVertical);

					chart.setDrawGridBackground(false);
					chart.setPinchZoom(false);
					chart.a(1000);
					chart.setClickable(false);
					chart.setEnabled(false);
					chart.setDescription("");
					chart.setTouchEnabled(false);

				} else {
					chart.setVisibility(View.GONE);
					chartNoData.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.tvChartMonthly:
				chartMonthly.setBackgroundColor(getResources().getColor(R.color.btncolor));
				chartMonthly.setTextColor(getResources().getColor(R.color.white));
				chartDaily.setBackgroundColor(getResources().getColor(R.color.colorHighlight));
				chartDaily.setTextColor(getResources().getColor(R.color.black));

				// The monthly tab draws the discounts list the same way, with its own legend
				// label, reading each entry's saleValue and label just as the daily tab does for
				// paymentModes.
				if(salesReport != null && salesReport.discounts.size()>0) {
					chart.setVisibility(View.VISIBLE);
					chartNoData.setVisibility(View.GONE);

					// vertical bar chart
					ArrayList<BarEntry> valsVertical = new ArrayList<BarEntry>();

					for (int i = 0; i < salesReport.discounts.size(); i++) {
						BarEntry barEntry = new BarEntry(Float.parseFloat(salesReport.discounts.get(i).saleValue), i);
						valsVertical.add(barEntry);
					}

					BarDataSet setVertical = new BarDataSet(valsVertical, "Month wise sale value");
					ArrayList<String> xVertical = new ArrayList<String>();
					for (int j = 0; j < salesReport.discounts.size(); j++) {
						xVertical.add(salesReport.discounts.get(j).label);
					}
					setVertical.setColors(new int[]{Color.rgb(222, 178, 118),
							Color.rgb(222, 178, 118), Color.rgb(222, 178, 118), Color.rgb(222, 178, 118), Color.rgb(222, 178, 118)});

					setVertical.a(12f);
					setVertical.setValueFormatter(new SaleValueFormatter());

					BarData dataVertical = new BarData(xVertical, setVertical);
					chart.setData(dataVertical);

					chart.setDrawGridBackground(false);
					chart.setPinchZoom(false);
					chart.a(1000);
					chart.setClickable(false);
					chart.setEnabled(false);
					chart.setDescription("");
					chart.setTouchEnabled(false);
				}else{
					chart.setVisibility(View.GONE);
					chartNoData.setVisibility(View.VISIBLE);
				}
				break;
			// The three product tabs differ only in their source list: daily shows sales, monthly
			// shows purchases and yearly shows returns. An empty list hides the ListView and shows
			// productsNoData.
			case R.id.tvProductsDialy:
				productsMonthly.setBackgroundColor(getResources().getColor(R.color.colorHighlight));
				productsMonthly.setTextColor(getResources().getColor(R.color.black));
				productsYearly.setBackgroundColor(getResources().getColor(R.color.colorHighlight));
				productsYearly.setTextColor(getResources().getColor(R.color.black));
				productsDaily.setBackgroundColor(getResources().getColor(R.color.btncolor));
				productsDaily.setTextColor(getResources().getColor(R.color.white));

				if(salesReport != null && salesReport.sales.size()>0) {
					topProductsList.setVisibility(View.VISIBLE);
					productsNoData.setVisibility(View.GONE);
					topProductsList.setAdapter(new TrendProductsAdapter(SalesDashboardActivity.this, salesReport.sales));
				}else{
					topProductsList.setVisibility(View.GONE);
					productsNoData.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.tvProductsMonthly:
				productsDaily.setBackgroundColor(getResources().getColor(R.color.colorHighlight));
				productsDaily.setTextColor(getResources().getColor(R.color.black));
				productsYearly.setBackgroundColor(getResources().getColor(R.color.colorHighlight));
				productsYearly.setTextColor(getResources().getColor(R.color.black));
				productsMonthly.setBackgroundColor(getResources().getColor(R.color.btncolor));
				productsMonthly.setTextColor(getResources().getColor(R.color.white));

				if(salesReport != null && salesReport.purchases.size()>0) {
					topProductsList.setVisibility(View.VISIBLE);
					productsNoData.setVisibility(View.GONE);
					topProductsList.setAdapter(new TrendProductsAdapter(SalesDashboardActivity.this, salesReport.purchases));
				}else{
					topProductsList.setVisibility(View.GONE);
					productsNoData.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.tvProductsYearly:
				productsDaily.setBackgroundColor(getResources().getColor(R.color.colorHighlight));
				productsDaily.setTextColor(getResources().getColor(R.color.black));
				productsYearly.setBackgroundColor(getResources().getColor(R.color.btncolor));
				productsYearly.setTextColor(getResources().getColor(R.color.white));
				productsMonthly.setBackgroundColor(getResources().getColor(R.color.colorHighlight));
				productsMonthly.setTextColor(getResources().getColor(R.color.black));

				if(salesReport != null && salesReport.returns.size()>0) {
					topProductsList.setVisibility(View.VISIBLE);
					productsNoData.setVisibility(View.GONE);
					topProductsList.setAdapter(new TrendProductsAdapter(SalesDashboardActivity.this, salesReport.returns));
				}else{
					topProductsList.setVisibility(View.GONE);
					productsNoData.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.tvCounterTab1:
				// Reloads the first entry only when there is more than one entry. With a single
				// entry the panel already shows it from onEvent, so the tab is left as it is.
				if(salesReport != null && salesReport.payments != null && salesReport.payments.size()>0) {
					if (salesReport.payments.size() != 1) {

						counterTab2.setBackgroundColor(getResources().getColor(R.color.colorHighlight));
						counterTab2.setTextColor(getResources().getColor(R.color.black));
						counterTab1.setBackgroundColor(getResources().getColor(R.color.btncolor));
						counterTab1.setTextColor(getResources().getColor(R.color.white));


						counterTab1.setText(salesReport.payments.get(0).counterName);
						counterTab2.setText(salesReport.payments.get(1).counterName);
						cashAtCounter.setText("" + salesReport.payments.get(0).cashAtCounter);
						cashQty.setText("" + salesReport
								.payments.get(0).cashQuantity);
						cardQty.setText("" + salesReport.payments.get(0).cardQuantity);
						cashAmount.setText("" + String.format("%.2f", Math.abs(StringUtils.toDouble( salesReport.payments.get(0).cashAmount))));
						cardAmount.setText("" + String.format("%.2f", Math.abs(StringUtils.toDouble( salesReport.payments.get(0).cardAmount))));
						qtyTotal.setText("" + (StringUtils.toInt(salesReport.payments.get(0).cashQuantity) + StringUtils.toInt(salesReport.payments.get(0).cardQuantity)));
						cardTotal.setText("" + String.format("%.2f", Math.abs(StringUtils.toDouble( salesReport.payments.get(0).saleAmount) + StringUtils.toDouble( salesReport.payments.get(0).cashAtCounter))));

					}
				}
				break;
			case R.id.tvCounterTab2:
				// Fills the same rows counterTab1 uses, but from index 1 of payments. onEvent
				// hides this tab when there is exactly one entry.
				if(salesReport != null && salesReport.payments != null && salesReport.payments.size()>0) {
					counterTab1.setBackgroundColor(getResources().getColor(R.color.colorHighlight));
					counterTab1.setTextColor(getResources().getColor(R.color.black));
					counterTab2.setBackgroundColor(getResources().getColor(R.color.btncolor));
					counterTab2.setTextColor(getResources().getColor(R.color.white));

					counterTab1.setText(salesReport.payments.get(0).counterName);
					counterTab2.setText(salesReport.payments.get(1).counterName);
					cashAtCounter.setText("" + salesReport.payments.get(1).cashAtCounter);
					cashQty.setText("" + salesReport
							.payments.get(1).cashQuantity);
					cardQty.setText("" + salesReport.payments.get(1).cardQuantity);
					cashAmount.setText("" + String.format("%.2f", Math.abs(StringUtils.toDouble( salesReport.payments.get(1).cashAmount))));
					cardAmount.setText("" + String.format("%.2f", Math.abs(StringUtils.toDouble( salesReport.payments.get(1).cardAmount))));
					qtyTotal.setText("" + (StringUtils.toInt(salesReport.payments.get(1).cashQuantity) + StringUtils.toInt(salesReport.payments.get(1).cardQuantity)));
					cardTotal.setText("" + String.format("%.2f", Math.abs(StringUtils.toDouble( salesReport.payments.get(1).saleAmount) + StringUtils.toDouble( salesReport.payments.get(1).cashAtCounter))));

				}
				break;

			default:
				break;
		}

	}

	/**
	 * Labels bar values as whole numbers with the locale's grouping separator. The pattern has no
	 * fraction digits, so 1234.6 prints as 1,235 and 0 prints as 0.
	 */
	public class SaleValueFormatter implements ValueFormatter {

		private DecimalFormat decimalFormat;

		public SaleValueFormatter() {
			// One DecimalFormat is built per formatter and reused for every label it formats.
			decimalFormat = new DecimalFormat("###,###,###");
		}

		@Override
		public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
			// negative values are not labelled
			if (value < 0) {
				return "";
			}
			return decimalFormat.format(value);
		}
	}
}
