/*
 * Parses the all-bills reply into a list of Bill summaries inside the constructor, so callers only
 * read getResult, getResultCode and getError afterwards. The reply is a JSON object whose "type"
 * prefix picks the branch. On "$200" the "text" string holds a second JSON document with a
 * GetBillNo array. A non-null bills list is the success signal: it gives code 1 with the list as
 * result, and otherwise code 0 with the error text as result.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.model.Bill;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AllBillsResponse extends ServiceResponse {

    private ArrayList<Bill> bills;
    String type;

    public AllBillsResponse(InputStream resultStream) {
        parse(resultStream);
    }

    private void parse(InputStream resultStream) {
        String result = readStream(resultStream);
        try {
            JSONObject object = new JSONObject(result);
            if (object.getString("type").startsWith("$200")) {
                // Success
                bills = new ArrayList<>();

                JSONObject data = new JSONObject(object.getString("text"));
                JSONArray ja = data.getJSONArray("GetBillNo");
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = ja.getJSONObject(i);

                    Bill b2 = new Bill();
                    b2.saleId = jo.getString("SaleId");
                    b2.billNumber = jo.getString("BillNO");
                    b2.netPrice = jo.getString("NetPrice");
                    b2.customerMobile = jo.getString("CustMob");
                    // Inserting at index 0 reverses the server order, so entries A, B, C end up as
                    // C, B, A.
                    bills.add(0, b2);
                }

            } else if (object.getString("type").startsWith("$100")) {
                type = object.getString("type");
                // Keeps only the text after the first dash, so "$100-abc" gives "abc"; with no
                // dash, indexOf returns -1 and the whole string stays.
                type = type.substring(type.indexOf("-") + 1);

            } else if (object.getString("type").startsWith("$300")) {
                type = object.getString("type");
                type = type.substring(type.indexOf("-") + 1);
            }
        } catch (JSONException j) {
            // Any missing key drops the whole list; type is still null here, so result and error
            // both come back null.
            bills = null;
            j.printStackTrace();
        }
    }

    @Override
    public Object getResult() {
        if (bills != null) {
            return bills;
        } else {
            return type;
        }
    }

    @Override
    public int getResultCode() {
        if (bills != null) {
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
