/*
 * Shows one row per Product2 in a goods receipt note, with ordered, received and damaged
 * quantities plus manufacture date, batch number and expiry. Row views are found once at inflate
 * time and kept in a holder on the view tag, then refilled on each bind. getItem returns null and
 * ids are 0, so only the position identifies a row.
 */
package com.obdarix.pos.teatime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.model.Product2;

import java.util.ArrayList;

public class GrnDetailsAdapter extends BaseAdapter {

	// Declare Variables
	private LayoutInflater inflater;
	ArrayList<Product2> items;
	private ViewHolder viewHolder;

	public GrnDetailsAdapter(Context context, ArrayList<Product2> items) {
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {

		// Catching here makes a null items list count as zero rows.
		try {
			return (items.size());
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

			convertView = inflater.inflate(R.layout.listitem_grndetails, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.productNameText = (TextView) convertView.findViewById(R.id.tvProductName);
			viewHolder.qtyOrderedText = (TextView) convertView.findViewById(R.id.tvQtyOrdered);
			viewHolder.qtyReceivedText = (TextView) convertView.findViewById(R.id.tvQtyReceived);
			viewHolder.qtyDamagedText = (TextView) convertView.findViewById(R.id.tvQtyDamaged);
			viewHolder.manufacturedDateText = (TextView) convertView.findViewById(R.id.tvManufacDate);
			viewHolder.batchNoText = (TextView) convertView.findViewById(R.id.tvBatchNo);
			viewHolder.expiryDateText = (TextView) convertView.findViewById(R.id.tvExpDate);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Every field but name is joined to "" so numbers and nulls become text, a null quantity
		// printing as null. An exception partway is printed and the row is returned with only the
		// fields set before it.
		try {
			viewHolder.productNameText.setText(items.get(position).name);
			viewHolder.qtyOrderedText.setText(""+items.get(position).orderedQty);
			viewHolder.qtyReceivedText.setText(""+items.get(position).receivedQty);
			viewHolder.qtyDamagedText.setText(""+items.get(position).damagedQty);
			viewHolder.manufacturedDateText.setText(""+items.get(position).manufacturedDate);
			viewHolder.batchNoText.setText(""+items.get(position).batchNo);
			viewHolder.expiryDateText.setText(""+items.get(position).expiryDate);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder {
		TextView productNameText, qtyOrderedText, qtyReceivedText,
				qtyDamagedText, manufacturedDateText, batchNoText, expiryDateText;

	}
}
