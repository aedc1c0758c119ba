/*
 * Stand-in for the chart library, which no registry serves here: the bars of one series with
 * their colours, value text size and value formatter. Not the library's code.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;

public class BarDataSet {

	public final ArrayList<BarEntry> entries;
	public final String label;
	public int[] colors = {0xFF808080};
	public float valueTextSize = 10f;
	public ValueFormatter valueFormatter;

	public BarDataSet(ArrayList<BarEntry> entries, String label) {
		this.entries = entries;
		this.label = label;
	}

	public void setColors(int[] colors) {
		this.colors = colors;
	}

	/** The size, in sp, of the value text drawn above each bar. */
	public void a(float textSize) {
		this.valueTextSize = textSize;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		this.valueFormatter = formatter;
	}
}
