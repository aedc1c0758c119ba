/*
 * Parses the store-orders reply into a three-level tree inside the constructor: stores, each with
 * its orders, each with its ordered items. The "type" prefix selects the branch. On "$200" the
 * "text" value is a JSON array of stores rather than an object. The stores list is set only after
 * every store parses, and getResult and getResultCode both read it to decide between data and
 * error text.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.model.Order;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.StoreOrders;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreOrdersResponse extends ServiceResponse {

    private ArrayList<StoreOrders> stores;
    String type;

    public StoreOrdersResponse(InputStream resultStream) {
        parse(resultStream);
    }

    private void parse(InputStream resultStream) {
        String result = readStream(resultStream);

        try {
            JSONObject object = new JSONObject(result);
            if (object.getString("type").startsWith("$200")) {
                // Success

                ArrayList<StoreOrders> parsed = new ArrayList<>();
                // Here "text" holds a top-level array, unlike the other parsers, whose "text" is
                // an object.
                JSONArray jArray = new JSONArray(object.getString("text"));

                for (int i = 0; i < jArray.length(); i++) {

                    JSONObject jObject = jArray.getJSONObject(i);

                    StoreOrders s = new StoreOrders();
                    s.storeId = jObject.getInt("StoreId");
                    s.storeName = jObject.getString("StoreName");
                    s.address = jObject.getString("Address");



                    // Every store must carry a GetOrders array, which may be empty.
                    JSONArray jAOrders = jObject.getJSONArray("GetOrders");

                    for (int k = 0; k < jAOrders.length(); k++) {

                        JSONObject joIngredients = jAOrders.getJSONObject(k);

                        Order g = new Order();
                        g.orderId = joIngredients.getInt("OrderId");
                        // Each order gets a copy of its store's name, so it can be shown on its
                        // own.
                        g.storeName = s.storeName;
                        g.grnNo = joIngredients.getString("GrnNo");
                        g.orderDate = joIngredients.getString("OrderDate");
                        g.status = joIngredients.getString("Status");

                        // The status is read twice, once as text and once as a numeric id.
                        g.statusId = joIngredients.getInt("StatusId");


                        JSONArray jAItems = joIngredients.getJSONArray("OrderDetails");
                        for (int m = 0; m < jAItems.length(); m++) {
                            JSONObject itemObject = jAItems.getJSONObject(m);

                            Product2 p = new Product2();
                            p.id = itemObject.getInt("ItemId");
                            p.name = itemObject.getString("ItemName");
                            // The ordered quantity is the line's quantity, which the order screens show and edit.
                            p.quantity =itemObject.getInt("Qnty");
                            // UomCode fills the item's unit.
                            p.unit = itemObject.getString("UomCode");

                            g.items.add(p);
                        }



                        s.orders.add(g);
                    }


                    parsed.add(s);
                }
                // If store 3 of 5 fails, the exception skips this line and stores stays null
                // instead of holding stores 1 and 2.
                stores = parsed;

            } else if (object.getString("type").startsWith("$100")) {
                type = object.getString("type");
                // Keeps the text after the first dash, so "$300-abc" gives "abc"; with no dash the
                // full string stays.
                type = type.substring(type.indexOf("-") + 1);

            } else if (object.getString("type").startsWith("$300")) {
                type = object.getString("type");
                type = type.substring(type.indexOf("-") + 1);
            }
        } catch (JSONException j) {
            // Nothing is reset here; type is still null, so after a parse failure result and error
            // are both null.
            j.printStackTrace();
        }
    }

    @Override
    public Object getResult() {
        // stores is non-null only once a $200 reply was fully parsed, so it doubles as the success flag.
        if (stores != null) {
            return stores;
        } else {
            // This is the error text, which is null when type matched no prefix or the reply
            // failed to parse.
            return type;
        }
    }

    @Override
    public int getResultCode() {
        if (stores != null) {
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
