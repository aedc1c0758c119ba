/*
 * Parses a stock reply from a stream into one ShopDetails holding a cost figure and a list of
 * StockItem rows, or into an error text, all during construction. Under a "$200" type prefix, the
 * "text" string is parsed as a JSON object: its "TotalEstimatedCost" goes into data.logo and its
 * "LowStockStatusList" entries fill data.taxes in array order. "$100" and "$300" prefixes store
 * the text after the first dash in message5. getResultCode is 1 only when data survived parsing.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.model.ShopDetails;
import com.obdarix.pos.teatime.model.StockItem;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LowStockResponse extends ServiceResponse {

    private ShopDetails data;
    String message5;

    public LowStockResponse(InputStream is) {
        super();
        this.parse(is);
    }

    @Override
    public Object getResult() {
        // When the $200 branch hit a JSONException or no prefix matched, message5 is still null,
        // so this returns null.
        return data != null ? data : message5;
    }

    @Override
    public int getResultCode() {
        return data != null ? 1 : 0;
    }

    @Override
    public Object getError() {
        return this.message5;
    }

    private void parse(InputStream is) {

        String result = readStream(is);

        try {

            JSONObject response = new JSONObject(result);
            if(response.getString("type").startsWith("$200")){

                // Set before parsing; a failure later in the list clears it again in the catch
                // below, giving code 0.
                data = new ShopDetails();
                JSONObject jb = new JSONObject(response.getString("text"));
                data.logo = jb.getString("TotalEstimatedCost");

                // Unlike "text" above, the list must be a real JSON array inside the decoded
                // object; a missing key throws and the catch discards data.
                JSONArray lss = jb.getJSONArray("LowStockStatusList");

                for(int i=0;i<lss.length();i++){
                    JSONObject stitm = lss.getJSONObject(i);

                    StockItem stockItem = new StockItem();
                    // Only ProductId is read with getInt; the other twelve columns go through
                    // getString into String fields.
                    stockItem.productId = stitm.getInt("ProductId");
                    stockItem.name = stitm.getString("Name");
                    stockItem.transitQnty = stitm.getString("TransitQnty");
                    stockItem.dailyAvgSale = stitm.getString("DAvgSale");
                    stockItem.rollingAvgSale = stitm.getString("RAvgSale");
                    stockItem.bestSale = stitm.getString("besttsale");
                    stockItem.stockLosts = stitm.getString("StockLosts");
                    stockItem.rollingAvgUnits = stitm.getString("RAvgUnits");
                    stockItem.pendingQnty = stitm.getString("PQnty");
                    stockItem.qnty = stitm.getString("Qnty");
                    stockItem.cartQnty = stitm.getString("CartQnty");
                    stockItem.expiryMonths = stitm.getString("ExpMnts");
                    stockItem.costUnits = stitm.getString("Cost_Units");

                    data.taxes.add(stockItem);
                }

            }else if (response.getString("type").startsWith("$100")) {
                message5 = response.getString("type");
                // Keeps the text after the first dash; with no dash, indexOf returns -1 and the
                // whole type, prefix included, is kept.
                message5 = message5.substring(message5.indexOf("-") + 1);
            } else if (response.getString("type").startsWith("$300")) {
                message5 = response.getString("type");
                message5 = message5.substring(message5.indexOf("-") + 1);
            }

        }catch (JSONException e) {
            e.printStackTrace();
            data = null;
        }

    }
}
