/*
 * Lists goods receipt notes as rows with ordered date, GRN number and status, reusing row views
 * through a holder kept in the view tag. getItem gives null and all ids are 0, so a selection must
 * be resolved against the grns list by position.
 */
package com.obdarix.pos.teatime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.model.GoodsReceiptNote;

import java.util.ArrayList;

public class GrnAdapter extends BaseAdapter {

	// Declare Variables
	private LayoutInflater inflater;
	ArrayList<GoodsReceiptNote> grns;
	private ViewHolder viewHolder;

	public GrnAdapter(Context context, ArrayList<GoodsReceiptNote> grns) {
		this.grns = grns;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {

		// A null grns list makes size() throw, which is caught so the list shows as empty.
		try {
			return (grns.size());
		} catch (Exception e) {
			return 0;
		}
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			convertView = inflater.inflate(R.layout.listitem_grn, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.orderedDateText = (TextView) convertView.findViewById(R.id.tvOrderedDate);
			viewHolder.grnNumberText = (TextView) convertView.findViewById(R.id.tvGrnNumber);
			viewHolder.statusText = (TextView) convertView.findViewById(R.id.tvStatus);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// orderedDate is set directly while grnNo and status go through "" + so non-text values
		// become their string form; any binding error is printed and the row is returned as is.
		try {
			viewHolder.orderedDateText.setText(grns.get(position).orderedDate);
			viewHolder.grnNumberText.setText(""+grns.get(position).grnNo);
			viewHolder.statusText.setText(""+grns.get(position).status);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder {
		TextView orderedDateText, grnNumberText, statusText;

	}
}
