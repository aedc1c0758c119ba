/*
 * Parsing runs in the constructor, so the object is complete once built. A "$200" type fills data;
 * "$100" and "$300" types fill errorMessage with the text after the first dash; any other type
 * leaves both null, so getResult then returns null.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.model.Product2;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the store's product list whose "text" is a JSON array string: id, name, code, category,
 * price and the "Y"/"N" status of each product. The result code is 1 once the list is created.
 */
public class StoreProductsResponse extends ServiceResponse {

    private ArrayList<Product2> data;
    String errorMessage;

    public StoreProductsResponse(InputStream is) {
        super();
        this.parse(is);
    }

    @Override
    public Object getResult() {
        return data != null ? data : errorMessage;
    }

    @Override
    public int getResultCode() {
        // An empty product array still gives 1, since only whether the list was created counts.
        return data != null ? 1 : 0;
    }

    @Override
    public Object getError() {
        return this.errorMessage;
    }

    private void parse(InputStream is){
        String result = readStream(is);
        try {

            JSONObject response = new JSONObject(result);
            if(response.getString("type").startsWith("$200")){

                data = new ArrayList<>();

                // "text" holds a JSON array encoded as a string, so it is parsed a second time.
                JSONArray products = new JSONArray(response.getString("text"));

                for(int i=0;i<products.length();i++){
                    JSONObject product = products.getJSONObject(i);

                    Product2 productFrom = new Product2();
                    productFrom.id = product.getInt("product_id");
                    productFrom.name = product.getString("name");
                    productFrom.barcode = product.getString("code");
                    productFrom.categoryId = product.getInt("ctg_id");
                    productFrom.price = product.getString("price");
                    productFrom.active = product.getString("status");

                    data.add(productFrom);
                }

            }else if (response.getString("type").startsWith("$100")) {
                errorMessage = response.getString("type");
                // Keeps what follows the first "-": "$100-Invalid store" becomes "Invalid store";
                // with no dash, indexOf gives -1 and the whole type is kept.
                errorMessage = errorMessage.substring(errorMessage.indexOf("-") + 1);
            } else if (response.getString("type").startsWith("$300")) {
                errorMessage = response.getString("type");
                errorMessage = errorMessage.substring(errorMessage.indexOf("-") + 1);
            }
        }catch (JSONException e) {
            e.printStackTrace();
            // A missing key or bad value, even partway through the list, drops the products read
            // so far, so the result code falls to 0.
            data = null;
        }

    }
}
