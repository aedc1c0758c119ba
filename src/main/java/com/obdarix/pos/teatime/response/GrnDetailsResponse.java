/*
 * Parses the goods-receipt reply into a list of GoodsReceiptNote objects, each with its product
 * lines, inside the constructor. The "type" prefix selects the branch. On "$200" the "text" string
 * is parsed again as JSON holding a GRN array, and each entry carries a GRNDetails array. The grns
 * list doubles as the success flag: non-null gives code 1 and the list as result, and null gives
 * code 0 with the error text.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.model.GoodsReceiptNote;
import com.obdarix.pos.teatime.model.Product2;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrnDetailsResponse extends ServiceResponse {

    private ArrayList<GoodsReceiptNote> grns;
    String type;

    public GrnDetailsResponse(InputStream resultStream) {
        parse(resultStream);
    }

    private void parse(InputStream resultStream) {
        String result = readStream(resultStream);

        try {
            JSONObject object = new JSONObject(result);
            if (object.getString("type").startsWith("$200")) {
                // Success
                grns = new ArrayList<>();

                JSONObject data = new JSONObject(object.getString("text"));
                // Receipts are added in server order; every receipt key read below is required.
                JSONArray ja = data.getJSONArray("GRN");
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);

                    GoodsReceiptNote g = new GoodsReceiptNote();
                    g.orderId = jo.getInt("OrderId");
                    g.orderedDate = jo.getString("OrderedDate");
                    g.grnNo = jo.getString("GRNNo");
                    g.status = jo.getString("Status");
                    
                    // Each receipt must carry a GRNDetails array, which may be empty; a missing
                    // one throws and discards every receipt.
                    JSONArray jo2 = jo.getJSONArray("GRNDetails");
                    for (int j = 0; j < jo2.length(); j++) {
                        JSONObject jo3 = jo2.getJSONObject(j);

                        Product2 p2 = new Product2();
                        p2.id = jo3.getInt("ProductId");
                        p2.name = jo3.getString("ProductName");
                        // Ordered, received and damaged quantities are kept as strings, exactly as
                        // the server sends them.
                        p2.orderedQty = jo3.getString("QtyOrdered");
                        p2.receivedQty = jo3.getString("QtyRecieved");
                        p2.damagedQty = jo3.getString("QtyDamaged");
                        // Dates and batch number are copied as raw strings with no date parsing.
                        p2.manufacturedDate = jo3.getString("ManufacturedDate");
                        p2.batchNo = jo3.getString("BatchNo");
                        p2.expiryDate = jo3.getString("ExpDate");
                        g.items.add(p2);
                    }
                    grns.add(g);
                }

            } else if (object.getString("type").startsWith("$100")) {
                type = object.getString("type");
                // Keeps the text after the first dash, so "$100-abc" gives "abc"; with no dash the
                // whole string stays.
                type = type.substring(type.indexOf("-") + 1);

            } else if (object.getString("type").startsWith("$300")) {
                type = object.getString("type");
                type = type.substring(type.indexOf("-") + 1);
            }
        } catch (JSONException j) {
            // One bad receipt drops the list, including receipts already parsed; type is null
            // here, so result and error are both null.
            grns = null;
            j.printStackTrace();
        }
    }

    @Override
    public Object getResult() {
        if (grns != null) {
            return grns;
        } else {
            return type;
        }
    }

    @Override
    public int getResultCode() {
        if (grns != null) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public Object getError() {
        return type;
    }



}
