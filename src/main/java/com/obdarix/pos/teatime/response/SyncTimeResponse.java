/*
 * Reads the sync reply into a StatusInfo whose statusId holds LastSyncTime and statusName holds
 * DBUrl, or into an error text. Unlike the other parsers here, data is assigned only after both
 * keys are read, so the catch block needs no reset.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.model.StatusInfo;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncTimeResponse extends ServiceResponse {

    private StatusInfo data;
    String errorMessage;

    public SyncTimeResponse(InputStream is) {
        super();
        this.parse(is);
    }

    @Override
    public Object getResult() {
        // With no matching prefix or a JSONException, errorMessage is null, so this returns null.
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

                // Kept only after both reads succeed, so a missing key leaves code 0.
                StatusInfo info = new StatusInfo();

                JSONObject status = new JSONObject(response.getString("text"));


                info.statusId = status.getString("LastSyncTime");
                info.statusName = status.getString("DBUrl");
                data = info;

            }else if (response.getString("type").startsWith("$100")) {
                errorMessage = response.getString("type");
                // For "$100-abc" the message becomes "abc"; with no dash, indexOf is -1 and the
                // full type is kept.
                errorMessage = errorMessage.substring(errorMessage.indexOf("-") + 1);
            } else if (response.getString("type").startsWith("$300")) {
                errorMessage = response.getString("type");
                errorMessage = errorMessage.substring(errorMessage.indexOf("-") + 1);
            }
        }catch (JSONException e) {
            // Only printed: data is assigned last on its path, so after any exception it is still
            // null and getResultCode is 0.
            e.printStackTrace();
        }

    }

}
