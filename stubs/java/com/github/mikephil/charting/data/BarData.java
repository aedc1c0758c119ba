/*
 * Stand-in for the chart library, which no registry serves here: the x labels and the bar
 * series a BarChart draws. Not the library's code.
 */
package com.github.mikephil.charting.data;

import java.util.ArrayList;

public class BarData {

	public final ArrayList<String> xLabels;
	public final BarDataSet dataSet;

	public BarData(ArrayList<String> xLabels, BarDataSet dataSet) {
		this.xLabels = xLabels;
		this.dataSet = dataSet;
	}
}
