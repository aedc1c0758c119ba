/*
 * Parses replies to save and update calls that need only a pass-or-fail flag plus a text body.
 * Unlike the list parsers, getResult always returns body. On success body is the server's "text"
 * value; when the type is an error, cannot be parsed or is not recognised, body is the raw reply.
 * getResultCode reads failed2, and getError returns the text after the dash or Boolean false.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.util.Logger;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GenericResponse extends ServiceResponse {

    /**
     * Starts false, so a type that has none of the three prefixes counts as success, with the raw
     * reply as the result.
     */
    private boolean failed2;
    private String type;
    private String body;

    public GenericResponse(InputStream resultStream) {
        parse(resultStream);
    }

    private void parse(InputStream resultStream) {
        body = readStream(resultStream);
        // Logs the raw reply at error level, before any parsing, whenever Logger is enabled.
        Logger.logError("Response Ad Behaviour",body);
        try {
            JSONObject object = new JSONObject(body);
            if (object.getString("type").startsWith("$200")) {
                // Success
                failed2 = false;
                // Replaces the raw reply with only the "text" payload, so on success callers never
                // see the envelope.
                body =object.getString("text");

            } else if (object.getString("type").startsWith("$100")) {
                failed2=true;
                type = object.getString("type");
                // Takes the text after the first dash, so "$100-abc" gives "abc".
                type = type.substring(type.indexOf("-") + 1);

            } else if (object.getString("type").startsWith("$300")) {
                failed2=true;
                type = object.getString("type");
                type = type.substring(type.indexOf("-") + 1);
            }
        } catch (JSONException j) {
            // body still holds the raw, unparseable reply, which getResult returns alongside code
            // 0.
            failed2 = true;
            j.printStackTrace();
        }
    }

    @Override
    public Object getResult() {
        return body;
    }

    @Override
    public int getResultCode() {
        if (!failed2) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public Object getError() {
        // An error with nothing after its dash, such as "$300-", leaves type empty, so this
        // returns Boolean false, the same as when there is no error text.
        if (type !=null && !type.equalsIgnoreCase("")) {
            return type;
        } else {
           return false;
        }
    }



}
