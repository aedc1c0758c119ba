/*
 * Parses a status list reply into Item objects, each carrying only status_id as id and status as
 * name, or into an error text; the work happens once in the constructor. A "$200" type prefix
 * decodes "text" as a JSON array string, and "$100" and "$300" keep the part after the first dash
 * in errorMessage.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.model.Item;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusListResponse extends ServiceResponse {

    private ArrayList<Item> data;
    String errorMessage;

    public StatusListResponse(InputStream is) {
        super();
        this.parse(is);
    }

    @Override
    public Object getResult() {
        // Returns null when parsing cleared data or no prefix matched, since errorMessage is then
        // unset.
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

    private void parse(InputStream is) {

        String result = readStream(is);

        try {

            JSONObject response = new JSONObject(result);
            if(response.getString("type").startsWith("$200")){

                // An empty array still gives an empty list and code 1. A bad entry drops the
                // whole list in the catch below.
                data = new ArrayList<>();

                // The array arrives encoded inside the "text" string, hence the second parse.
                JSONArray items = new JSONArray(response.getString("text"));

                for(int i=0;i<items.length();i++){
                    JSONObject item = items.getJSONObject(i);

                    Item itemFrom = new Item();
                    itemFrom.id = item.getInt("status_id");
                    itemFrom.name = item.getString("status");

                    data.add(itemFrom);
                }

            }else if (response.getString("type").startsWith("$100")) {
                errorMessage = response.getString("type");
                // For "$300-abc" this keeps "abc"; with no dash, the whole type string remains.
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
