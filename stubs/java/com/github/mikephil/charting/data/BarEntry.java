/*
 * Stand-in for the chart library, which no registry serves here: one bar's value at an x index.
 * Not the library's code.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

	public BarEntry(float value, int xIndex) {
		super(value, xIndex);
	}
}
