/*
 * Stand-in for the chart library, which no registry serves here: a plain View that draws one
 * bar per entry, scaled to the largest value, with its formatted value above and its x label
 * below. Not the library's code.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

public class BarChart extends View {

	private BarData data;
	private boolean drawGridBackground = true;
	private String description = "";
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BarData getData() {
		return data;
	}

	public void setData(BarData data) {
		this.data = data;
		invalidate();
	}

	public void setDrawGridBackground(boolean enabled) {
		this.drawGridBackground = enabled;
		invalidate();
	}

	public void setPinchZoom(boolean enabled) {
		// nothing zooms in this stand-in
	}

	public void setDescription(String description) {
		this.description = description;
		invalidate();
	}

	/**
	 * The library's setTouchEnabled turns the chart's touch gestures on or off; this stub only
	 * sets whether the view is clickable.
	 */
	public void setTouchEnabled(boolean enabled) {
		setClickable(enabled);
	}

	/** Animates the bars in the library; here it only redraws them. */
	public void a(int durationMillis) {
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (drawGridBackground) {
			canvas.drawColor(Color.rgb(240, 240, 240));
		}
		// With no data this stub draws nothing beyond the background, whereas the library's chart
		// draws its no-data text.
		if (data == null || data.dataSet.entries.isEmpty()) {
			return;
		}
		float textSize = data.dataSet.valueTextSize * getResources().getDisplayMetrics().scaledDensity;
		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.CENTER);
		float max = 0;
		for (BarEntry entry : data.dataSet.entries) {
			max = Math.max(max, entry.value);
		}
		int count = data.xLabels.size();
		float slot = getWidth() / (float) Math.max(count, 1);
		float bottom = getHeight() - textSize * 1.5f;
		float room = bottom - textSize * 1.5f;
		for (BarEntry entry : data.dataSet.entries) {
			float left = slot * entry.xIndex + slot * 0.15f;
			float right = left + slot * 0.7f;
			float top = max > 0 ? bottom - room * Math.max(entry.value, 0) / max : bottom;
			int[] colors = data.dataSet.colors;
			paint.setColor(colors[entry.xIndex % colors.length]);
			canvas.drawRect(left, top, right, bottom, paint);
			paint.setColor(Color.BLACK);
			String value = data.dataSet.valueFormatter == null ? String.valueOf(entry.value)
					: data.dataSet.valueFormatter.getFormattedValue(entry.value, entry, 0, null);
			canvas.drawText(value, (left + right) / 2, top - textSize * 0.3f, paint);
			if (entry.xIndex < count) {
				canvas.drawText(data.xLabels.get(entry.xIndex), (left + right) / 2, getHeight() - textSize * 0.3f, paint);
			}
		}
		if (description.length() > 0) {
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(description, getWidth(), textSize, paint);
		}
	}
}
