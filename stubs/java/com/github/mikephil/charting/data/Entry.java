/*
 * Stand-in for the chart library, which no registry serves here: one value at an x index.
 * Not the library's code.
 */
package com.github.mikephil.charting.data;

public class Entry {

	public final float value;
	public final int xIndex;

	public Entry(float value, int xIndex) {
		this.value = value;
		this.xIndex = xIndex;
	}
}
