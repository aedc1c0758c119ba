/*
 * Shows a complaints screen filled from two fixed in-code complaint records, rather than from any
 * server call. setupContent inflates the layout, finds the list, the empty-state text and the
 * divider, then calls loadComplaints. loadComplaints fills the list when records exist and
 * otherwise shows the empty-state text. The create button opens CreateNewComplaintActivity.
 */
package com.obdarix.pos.teatime.activities;

import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarix.pos.teatime.R;
import com.obdarix.pos.teatime.adapters.ComplaintsAdapter;
import com.obdarix.pos.teatime.model.Complaint;

import java.util.ArrayList;

public class ComplaintsActivity extends BaseActivity {
    private LinearLayout rootView;
    private TextView createButton, noDataText;
    private View divider;
    private ListView listView;
    private ArrayList<Complaint> complaints;
    private ComplaintsAdapter complaintAdapter;

    /**
     * Builds the complaint list and switches between the list and the empty-state views, so the
     * views must already be found.
     */
    private void loadComplaints() {
        complaints = new ArrayList<Complaint>();

        Complaint c = new Complaint();
        c.date = "19-01-2019";
        c.title = "Mismatch Product";
        c.description = "Unfortunately, my order product brand is differnent";
        c.status = "Complaint Received";
        complaints.add(c);

        c = new Complaint();
        c.date = "21-01-2019";
        c.title = "Quantity less";
        c.description = "My order id is 487410 last week am shipping this product but qty less";
        c.status = "Complaint Closed";
        complaints.add(c);

        // The list is never empty here, so only this branch runs and the empty-state branch is
        // never reached.
        if (complaints != null && complaints.size() > 0) {
            divider.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);
            noDataText.setVisibility(View.GONE);

            complaintAdapter = new ComplaintsAdapter(this, complaints);

            listView.setAdapter(complaintAdapter);
        } else {
            divider.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            noDataText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setupContent() {
        headerLayout.setVisibility(View.GONE);
        headerArrowLayout.setVisibility(View.VISIBLE);
        arrowTitleView.setText(R.string.text_complaints);

        setDrawerEnabled(false);

        rootView = (LinearLayout) inflater.inflate(R.layout.activity_complaints, null);

        listView = (ListView) rootView.findViewById(R.id.lvComplaints);

        createButton = (TextView) rootView.findViewById(R.id.tvCreate);

        noDataText = (TextView) rootView.findViewById(R.id.tvNodata);
        divider = rootView.findViewById(R.id.vSuperator);

        // Called after the list, empty-state text and divider are found, because it changes their
        // visibility.
        loadComplaints();

        createButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent complaintIntent = new Intent(ComplaintsActivity.this, CreateNewComplaintActivity.class);
                startActivity(complaintIntent);
            }
        });

        baseMiddleLayout.addView(rootView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    }
}
