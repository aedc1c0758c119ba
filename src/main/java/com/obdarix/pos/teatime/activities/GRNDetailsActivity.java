/*
 * Lists the line items of one goods receipt note received in the Object extra, or shows a no-data
 * text, and opens InventoryMangementActivity for a tapped item together with the note's grnNo.
 */
package com.obdarix.pos.teatime.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.GrnDetailsAdapter;
import com.obdarix.pos.teatime.model.GoodsReceiptNote;

public class GRNDetailsActivity extends BaseActivity {

    public LinearLayout rootLayout;
    private ListView itemList;
    private TextView noDataText;
    private GoodsReceiptNote grnDetails;

    @Override
    public void setupContent() {
        headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.VISIBLE);
        arrowTitleView.setText(R.string.text_grn_inven);
        setDrawerEnabled(false);

        rootLayout = (LinearLayout) inflater.inflate(R.layout.activity_grndetails, null);

        itemList=(ListView)rootLayout.findViewById(R.id.lvGRNList);
        noDataText = (TextView)rootLayout.findViewById(R.id.tvNodata);

        // Without the extra, grnDetails stays null and the no-data text is shown.
        if (getIntent().hasExtra("Object")) {
            grnDetails = (GoodsReceiptNote) getIntent().getExtras().get("Object");

        }

        // Assumes items is non-null whenever a note is passed.
        if (grnDetails != null && grnDetails.items.size() > 0) {
            itemList.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);
            itemList.setAdapter(new GrnDetailsAdapter(this, grnDetails.items));
        }
        else {
            itemList.setVisibility(View.GONE);
            noDataText.setVisibility(View.VISIBLE);
        }

        // Clicks can only come from visible rows, so grnDetails is set here and the position
        // indexes its items list, the same list behind the adapter.
        itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent inventMngIntent =new Intent(GRNDetailsActivity.this,InventoryMangementActivity.class);
                inventMngIntent.putExtra("Object",grnDetails.items.get(i));
                // The note number travels under grnNum next to the item.
                inventMngIntent.putExtra("grnNum",grnDetails.grnNo);
                startActivity(inventMngIntent);
            }
        });
        baseMiddleLayout.addView(rootLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }

}
