/*
 * Parses a JSON service reply, once in the constructor, into either a list of Bill key/value pairs
 * or an error text. The getters only read the two fields afterwards, and a non-null pairs is what
 * marks success.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.model.Bill;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyValueResponse extends ServiceResponse {

	String type;
	private ArrayList<Bill> pairs;

	
	public KeyValueResponse(InputStream is){
		parse(is);
	}
	
	
	
	private void parse(InputStream is) {

		String json = readStream(is);
	
        try {
      	  
            JSONObject jsonRootObject = new JSONObject(json);
           
            if(jsonRootObject.getString("type").startsWith("$200")){
          
            	pairs = new ArrayList<Bill>();
	    // On a "$200" reply the "text" field is a JSON array sent as a string, so it is parsed a
	    // second time; each element needs string "Key" and "Value" entries.
	    JSONArray jsonArray = new JSONArray(jsonRootObject.getString("text"));

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jVerfyMob = jsonArray.getJSONObject(i);

       Bill bill = new Bill();
	   bill.key = jVerfyMob.getString("Key");
	   bill.value = jVerfyMob.getString("Value");
	   pairs.add(bill);
	   
  }
	}else if(jsonRootObject.getString("type").startsWith("$100")){
		type  = jsonRootObject.getString("type");		
		// Keeps what follows the first "-", e.g. "$100-abc" becomes "abc"; with no "-", indexOf
		// gives -1 and the whole value is kept.
		type = type.substring(type.indexOf("-")+1);
	}else if(jsonRootObject.getString("type").startsWith("$300")){
	 	type  = jsonRootObject.getString("type");
		type = type.substring(type.indexOf("-")+1);
 }
	}
        catch (JSONException e) {
        	e.printStackTrace();
        }

	}



	@Override
	public Object getResult() {
   	// A reply with any other type prefix, or one whose "type" is missing, leaves both fields null,
   	// so this returns null.
   	if(pairs!=null){
    		return pairs;
    	}else{
    		return type;
    	}
	}

	

	@Override
	public int getResultCode() {
   	if(pairs!=null){
    		return 1;
    	}else{
    		return 0;
    	}
	}



	
	@Override
	public Object getError() {

		return type;
	}
}
