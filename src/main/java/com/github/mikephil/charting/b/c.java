/*
 * Builds the same bar rectangles as superclass b, one per entry or one per stack segment, but
 * writes each as (bottom, right, top, left), so the value-axis ends land in slots 0 and 2 of every
 * four floats and the position ends in slots 1 and 3.
 */
package com.github.mikephil.charting.b;

import java.util.List;

/** Bar buffer that stores each bar with value and x coordinates swapped. */
public class c extends b {


	public c(int size, float groupspace, int dataSetCount, boolean stacked) {
		super(size, groupspace, dataSetCount, stacked);
	}
	
	@Override
	public void a(List<com.github.mikephil.charting.d.c> data) {
		
		// The loop stops at data.size() times c: with 10 entries and c of 0.5, only indices 0 to 4
		// are added.
		float size = data.size() * c;
		
		int setCount = j - 1;
		
		float barSpaceHalf = g / 2f;
		float groupSpaceHalf = h / 2f;
		
		for (int index = 0; index < size; index++) {

			// Example for the x formula below: e() 2, j 3, i 1 and h 0.5 give 2 + 4 + 1 + 1 + 0.25
			// = 8.25.
			com.github.mikephil.charting.d.c entry = data.get(index);

			// calculate the correct x-position
			float x = entry.e() + entry.e() * setCount + i + h * entry.e() + groupSpaceHalf;

			float y = entry.b();
			
			float[] vals = entry.a();

			// if there are no stacks
			if (!k || vals == null) {

				// The bar is 1 wide minus g and centred on x, so x 8.25 with g 0.2 gives 7.85 to
				// 8.65.
				float left = x - .5f + barSpaceHalf;
				float right = x + .5f - barSpaceHalf;

				float top, bottom;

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

				a(bottom, right, top, left);

			} else {

				// Positive segments stack up from 0 and negative ones climb from -entry.d(), so
				// vals {2, -1, 3} with d() 1 give 0 to 2, -1 to 0 and 2 to 5.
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

					a(bottom * d, right, top * d, left);

				}
			}
		}
		
		a();
	}
}
