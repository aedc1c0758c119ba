/*
 * Feeds a RecyclerView with Product2 rows showing a name and an image loaded through ImageLoader.
 * onCreateViewHolder and onBindViewHolder forward to inflateHolder and bindHolder, and each holder
 * wires its own row to the shared click listener while it is being built.
 */
package com.obdarix.pos.teatime.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.images.ImageLoader;
import com.obdarix.pos.teatime.model.Product2;

import java.util.ArrayList;

public class ProductItemsAdapter extends RecyclerView.Adapter {

	private Context context;

	private ArrayList<Product2> productsList;

	private View.OnClickListener clickListener;

	public ProductItemsAdapter(Context context, ArrayList<Product2> productsList) {

		this.productsList = productsList;
		this.context = context;

	}

	@Override
	public int getItemCount() {
		return productsList.size();
	}

	public ProductItemsAdapter.ViewHolder inflateHolder(ViewGroup parent, int i) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_product_items, parent, false);
		return new ProductItemsAdapter.ViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
		bindHolder((ProductItemsAdapter.ViewHolder) viewHolder, i);
	}

	/**
	 * Must be called before the list creates its holders: each ViewHolder copies clickListener in
	 * its constructor, so rows built earlier keep whatever listener was set at that time.
	 */
	public void setClickListener(View.OnClickListener clickListener) {
		this.clickListener = clickListener;
	}

	public void bindHolder(final ProductItemsAdapter.ViewHolder holder, final int position) {
		holder.nameText.setText(productsList.get(position).name);

		ImageLoader.loadImage(holder.image, productsList.get(position).image, R.mipmap
				.ic_launcher_round, 86400000l);

	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return inflateHolder(parent, viewType);
	}

	public class ViewHolder extends RecyclerView.ViewHolder {

		View rootView;
		private TextView nameText;
		ImageView image;
		LinearLayout mainLayout;

		public ViewHolder(View itemView) {
			super(itemView);

			rootView = itemView;

			nameText = (TextView) rootView.findViewById(R.id.tvName);
			image = (ImageView) rootView.findViewById(R.id.image);
			mainLayout = (LinearLayout) rootView.findViewById(R.id.llMain);

			// Tagging the root with this holder lets the shared click listener read the holder,
			// and so the row's views, back from the clicked view.
			rootView.setTag(this);
			rootView.setOnClickListener(clickListener);

		}
	}

}
