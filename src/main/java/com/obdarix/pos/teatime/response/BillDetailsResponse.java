/*
 * Parses a single-bill reply into one Bill with its line items inside the constructor; callers
 * then read getResult, getResultCode and getError. The "type" prefix selects the branch. On "$200"
 * the "text" field is parsed again as JSON that holds the header totals and a BillDetails array. A
 * non-null bill means success and gives code 1 with the Bill as result. After an error prefix or a
 * parse failure, bill is null, so the code is 0 and the result is the error text.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Product2;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillDetailsResponse extends ServiceResponse {

    private Bill bill;
    String type;

    public BillDetailsResponse(InputStream resultStream) {
        parse(resultStream);
    }

    private void parse(InputStream resultStream) {
        String result = readStream(resultStream);
        try {
            JSONObject object = new JSONObject(result);
            if (object.getString("type").startsWith("$200")) {
                // Success
                bill = new Bill();

                JSONObject data = new JSONObject(object.getString("text"));

                // Every key except GivenCash is required. A missing one throws JSONException,
                // which is caught below, where the partly filled bill is dropped.
                bill.saleId = data.getString("SaleId");

                bill.billNumber = data.getString("BillNo");
                bill.billDate = data.getString("BillDate");
                bill.billTime = data.getString("BillTime");
                bill.customerName = data.getString("CustName");
                bill.customerMobile = data.getString("CustMob");
                bill.totalPrice = data.getString("TotPrice");
                // Item and quantity counts are read as ints, while the money totals stay strings
                // exactly as sent.
                bill.totalItems =
                        data.getInt("TotItem");
                bill.totalQty = data.getInt("TotQty");
                bill.totalDiscount = data.getString("TotDiscount");
                bill.netPrice = data.getString("NetPrice");

                // When GivenCash is absent, givenCash keeps whatever default the Bill starts with.
                if (data.has("GivenCash")) {
                    bill.givenCash = data.getString("GivenCash");
                }

                JSONArray jaDepts = data.getJSONArray("BillDetails");

                // Lines are appended in server order, unlike AllBillsResponse, which reverses its
                // list.
                for (int c = 0; c < jaDepts.length(); c++) {

                    JSONObject o1 = jaDepts.getJSONObject(c);

                    Product2 d = new Product2();

                    d.id = o1.getInt("ProductId");
                    d.name = o1.getString("ProductName");
                    d.price = o1.getString("Price");
                    d.tax = o1.getString("Tax");
                    // A non-numeric Quantity makes getInt throw, and that discards the bill
                    // together with every line already added.
                    d.quantity = o1.getInt("Quantity");
                    d.discount = o1.getString("Discount");
                    d.hsnCode = o1.getString("HSNCode");
                    d.cgst = o1.getString("CGST");
                    d.sgst = o1.getString("SGST");
                    d.igst = o1.getString("IGST");
                    d.mrp = o1.getString("MRP");
                    d.netPrice = o1.getString("NetAmount");



                    bill.items.add(d);


                }

            } else if (object.getString("type").startsWith("$100")) {
                type = object.getString("type");
                // Keeps the text after the first dash, for example "$300-abc" becomes "abc"; with
                // no dash the full type string is kept.
                type = type.substring(type.indexOf("-") + 1);

            } else if (object.getString("type").startsWith("$300")) {
                type = object.getString("type");
                type = type.substring(type.indexOf("-") + 1);
            }
        } catch (JSONException j) {
            j.printStackTrace();
            // Only the first type read or the success branch can throw, so type is always null
            // here; after a parse failure both getResult and getError return null.
            bill = null;
        }
    }

    @Override
    public Object getResult() {
        if (bill != null) {
            return bill;
        } else {
            return type;
        }
    }

    @Override
    public int getResultCode() {
        if (bill != null) {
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
