package com.github.mikephil.charting.b;

import java.util.List;

/** Buffer class for holding the bar data points to draw. */
public class b extends a_2<com.github.mikephil.charting.d.c> {

	/** space cut from the width of each bar, half on each side */
	protected float g = 0f;
	
	/** group space */
	protected float h = 0f;

	/** the current position in the groupspace */
	protected int i = 0;
	
	/** number of bar-datasets per group */
	protected int j = 1;

	/** if true, stacked bar data should be drawn */
	protected boolean k = false;
	
	/** if true, draws inverted */
	protected boolean l = false;

	/**
	 * The bar space stays 0 until set through a(float).
	 */
	public b(int size, float groupspace, int dataSetCount, boolean stacked) {
		super(size);

		this.h = groupspace;
		this.j = dataSetCount;
		this.k = stacked;
	}

	/** space cut from the width of each bar, in values (not pixels) */
	public void a(float barSpace) {
		this.g = barSpace;
	}

	/**
	 * Adds the four coordinates of a bar to the buffer.
	 */
	protected void a(float left, float top, float right, float bottom) {
		// Each bar takes four consecutive slots, in the order left, top, right, bottom, and a
		// advances by 4.
		b[a++] = left;
		b[a++] = top;
		b[a++] = right;
		b[a++] = bottom;
	}

	/** Sets the position of the current bar dataset. */
	public void a(int index) {
		this.i = index;
	}
	
	/**
	 * Each entry adds four values, or four per stack segment when stacking applies.
	 */
	public void a(List<com.github.mikephil.charting.d.c> data) {

		float size = data.size() * c;

		int setCount = j - 1;

		float barSpaceHalf = g / 2f;
		float groupSpaceHalf = h / 2f;

		for (int index = 0; index < size; index++) {

			com.github.mikephil.charting.d.c entry = data.get(index);

			// calculate the correct x-position
			float x = entry.e() + entry.e() * setCount + i + h * entry.e() + groupSpaceHalf;

			float y = entry.b();

			float[] vals = entry.a();

			// if there are no stacks
			if (!k || vals == null) {

				// Example: e() of 3, j of 2, i of 0 and h of 0.5 give x = 3 + 3 + 0 + 1.5 + 0.25 =
				// 7.75; with g of 0.2 the bar spans 7.35 to 8.15, width 1 - g.
				float left = x - .5f + barSpaceHalf;
				float right = x + .5f - barSpaceHalf;
				
				float top, bottom;
				
				// Inverted bars swap the edges, so top holds the lower value and bottom the
				// higher.
				if (l) {
					bottom = y >= 0 ? y : 0;
					top = y <= 0 ? y : 0;
				} else {
					top = y >= 0 ? y : 0;
					bottom = y <= 0 ? y : 0;
				}

				// multiply the height of the rect with the phase
				if (top > 0)
					top *= d;
				else
					bottom *= d;
				
				a(left, top, right, bottom);

			} else {
				
				// Positive values stack up from 0; negative ones start at -entry.d() and fill
				// upward. Example: vals {2, -1, 3} with entry.d() of 1 gives segments 0..2, -1..0,
				// 2..5.
				float posY = 0f;
				float negY = -entry.d();

				// fill the stack
				for (int stackIndex = 0; stackIndex < vals.length; stackIndex++) {
					
					float value = vals[stackIndex];

					float yStart, yEnd;
					
					if (value >= 0.0f) {
						yStart = posY;
						yEnd = value + posY;
						posY = yEnd;
					} else {
						yStart = negY;
						yEnd = negY + Math.abs(value);
						negY = yEnd;
					}

					float left = x - .5f + barSpaceHalf;
					float right = x + .5f - barSpaceHalf;

					float top, bottom;

					if (l) {
						top = yStart <= yEnd ? yStart : yEnd;
						bottom = yStart >= yEnd ? yStart : yEnd;
					} else {
						top = yStart >= yEnd ? yStart : yEnd;
						bottom = yStart <= yEnd ? yStart : yEnd;
					}
					
					// Both segment edges are multiplied by d, unlike the single-bar case.
					a(left, top * d, right, bottom * d);
				}
			}
		}

		a();
	}
	
	
	/**
	 * Takes effect on the next a(List) call.
	 */
	public void a(boolean inverted) {
		this.l = inverted;
	}
}
