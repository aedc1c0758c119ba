/*
 * Turns a JSON reply about pushed sales products into a list of Product2 objects or an error text,
 * parsing everything in the constructor. A "$200" reply fills sales; a "$100" or "$300" reply
 * stores the text after its first "-" in type; the getters only read these two fields afterwards.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.model.Product2;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SalesPushResponse extends  ServiceResponse{

	
	String type;
	private ArrayList<Product2> sales;

	
	public SalesPushResponse(InputStream is){
		parse(is);
	}
	private void parse(InputStream is) {

		String json = readStream(is);
		 try {

			JSONObject jsonObj = new JSONObject(json);
			 
			 if(jsonObj.getString("type").startsWith("$200")){
				 
				 sales = new ArrayList<Product2>();	
			 // The "text" field holds a JSON object as a string, and its "SalesPushList" array
			 // carries the products, so that string needs its own parse.
			 JSONArray salesPushList = new JSONObject(jsonObj.getString("text")).getJSONArray("SalesPushList");
		        
		 for (int i = 0; i < salesPushList.length(); i++) {

		        	JSONObject صproduct = salesPushList.getJSONObject(i);

		        	Product2 product = new Product2();
		        	
		        	// "Productid" and "Qnty" must be JSON numbers because getInt reads them; every
		        	// other key is read as a string, and any missing key throws into the catch.
		        	product.id=صproduct.getInt("Productid");
		        	product.name=صproduct.getString("ProductName");
		        	product.expiryDate=صproduct.getString("ExpiryDate");
		        	product.qnty=صproduct.getInt("Qnty");
		        	product.expiryIn=صproduct.getString("ExpiryIn");
		        	product.expiryMonths=صproduct.getString("ExpMnts");
		        	product.productPrice=صproduct.getString("prdctprice");
		        	product.retailerPrice=صproduct.getString("Retailpprice");
		        	product.cpp=صproduct.getString("Customerpprice");
		        	product.avgMargin=صproduct.getString("AvgMrgn");
		        	product.marginValue=صproduct.getString("Marginval");
		        	product.stockInOut=صproduct.getString("Stockinout");
		        	product.active=صproduct.getString("status");
		        	product.dailyAvgSale=صproduct.getString("DAvgSale");
		        	product.batchNo=صproduct.getString("batchno");
		        	
		        	sales.add(product);
		 }
		 
		 
		
		}else if(jsonObj.getString("type").startsWith("$100")){
				 	type = jsonObj.getString("type");
					type = type.substring(type.indexOf("-")+1);
			
			 }
			 else if(jsonObj.getString("type").startsWith("$300")){
				 	type = jsonObj.getString("type");
					type = type.substring(type.indexOf("-")+1);
			 }
	} catch (JSONException e) {
		// Drops the partly built list, so a failed parse reports code 0, and getResult returns
		// type, which this branch never sets.
		sales = null;
		e.printStackTrace();
	}
	}
	@Override
	public Object getResult() {

    	if(sales!=null){
    		return sales;
    	}else{
    		return type;
    	}
	}
	@Override
	public int getResultCode() {

    	// 1 whenever the "$200" branch completed, including for an empty SalesPushList.
    	if(sales!=null){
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
