/*
 * Turns a server reply read from a stream into a list of Item objects or an error text, parsing
 * once inside the constructor so the getters only read the two fields. A "type" value starting
 * with "$200" makes parse decode the "text" string as a JSON array. A "$100" or "$300" prefix
 * stores the part after the first dash as the error. Any other prefix leaves both fields null.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.model.Item;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemListResponse extends ServiceResponse {

    private ArrayList<Item> data;
    String errorMessage;

    public ItemListResponse(InputStream is) {
        super();
        this.parse(is);
    }

    @Override
    public Object getResult() {
        // Falls back to errorMessage, which is still null both when a JSONException cleared data
        // and when no prefix matched, so callers can get null here.
        return data != null ? data : errorMessage;
    }

    @Override
    public int getResultCode() {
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

                // The list is created before the loop; a bad entry drops it again in the catch
                // below. An empty array gives an empty list with code 1.
                data = new ArrayList<>();

                // "text" holds a JSON array encoded as a string, so it is parsed a second time
                // rather than read with getJSONArray.
                JSONArray items = new JSONArray(response.getString("text"));

                for(int i=0;i<items.length();i++){
                    JSONObject item = items.getJSONObject(i);

                    Item itemFrom = new Item();
                    itemFrom.id = item.getInt("ItemId");
                    itemFrom.name = item.getString("ItemName");
                    itemFrom.qnty = item.getInt("Qnty");
                    itemFrom.uom = item.getString("UomCode");

                    data.add(itemFrom);
                }

            }else if (response.getString("type").startsWith("$100")) {
                errorMessage = response.getString("type");
                // For a type of "$100-abc" the first dash is at index 4, so the message becomes
                // "abc"; with no dash, indexOf gives -1 and the whole type string is kept.
                errorMessage = errorMessage.substring(errorMessage.indexOf("-") + 1);
            } else if (response.getString("type").startsWith("$300")) {
                errorMessage = response.getString("type");
                errorMessage = errorMessage.substring(errorMessage.indexOf("-") + 1);
            }
        }catch (JSONException e) {
            e.printStackTrace();
            data = null;
        }

    }
}
