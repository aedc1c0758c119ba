/*
 * Lists Complaint records as rows showing title, description, date and status, caching each row's
 * views in a holder stored as the view tag. Rows are known only by position: getItem yields null
 * and every id is 0, so click handlers must index the complaint list themselves.
 */
package com.obdarix.pos.teatime.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.model.Complaint;

import java.util.ArrayList;

public class ComplaintsAdapter extends BaseAdapter {
	
	// Declare Variables
	private LayoutInflater inflater;
	ArrayList<Complaint> complaints;
	private ViewHolder viewHolder;
	
	public ComplaintsAdapter(Context context, ArrayList<Complaint> complaints) {
		this.complaints = complaints;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {

		// Any exception from size(), such as one from a null list, yields an empty list instead of
		// a crash.
		try {
			return (complaints.size());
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

			convertView = inflater.inflate(R.layout.listitem_complaints, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.titleText = (TextView) convertView.findViewById(R.id.tvTitle);
			viewHolder.descText = (TextView) convertView.findViewById(R.id.tvDesc);
			viewHolder.dateText = (TextView) convertView.findViewById(R.id.tvDate);
			viewHolder.statusText = (TextView) convertView.findViewById(R.id.tvStatus);
			viewHolder.image = (ImageView) convertView.findViewById(R.id.ivImage);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The "" + prefix turns any field value into text, so a null field shows as the word null;
		// a failure while binding is printed and the row is still returned.
		try {

			viewHolder.titleText.setText(complaints.get(position).title);
			viewHolder.descText.setText(""+complaints.get(position).description);
			viewHolder.dateText.setText(""+complaints.get(position).date);
			viewHolder.statusText.setText(""+complaints.get(position).status);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return convertView;
	}

	public static class ViewHolder {
		TextView titleText, descText, dateText, statusText;
		ImageView image;

	}
}
