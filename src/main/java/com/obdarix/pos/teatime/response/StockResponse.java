/*
 * Builds a list of StockItem entries, each with its StockBatch list, from a JSON stock status
 * reply, or records the error text the server sent. Everything is parsed in the constructor: a
 * "$200" reply fills stocks, "$100" and "$300" replies put the text after the first "-" into type,
 * and the getters only report those fields. Because the catch resets stocks to null, callers see
 * either every item or none.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.model.StockBatch;
import com.obdarix.pos.teatime.model.StockItem;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockResponse extends  ServiceResponse{

	
	String type;
	private ArrayList<StockItem> stocks;

	
	public StockResponse(InputStream is){
		parse(is);
	}
	private void parse(InputStream is) {

		String json = readStream(is);
		 try {

			JSONObject jsonObj = new JSONObject(json);
			 
			 if(jsonObj.getString("type").startsWith("$200")){
				 
				 stocks = new ArrayList<StockItem>();	
			 // The list sits inside a JSON object that arrives as a string in "text", so that
			 // string is parsed again before "StockStatusList" is read.
			 JSONArray jsonArray = new JSONObject(jsonObj.getString("text")).getJSONArray("StockStatusList");
		        
		        for (int i = 0; i < jsonArray.length(); i++) {

		        	JSONObject jObject = jsonArray.getJSONObject(i);

		        	StockItem stockItem = new StockItem();
		        	// "ProductId" must be numeric; the other item fields are copied as strings
		        	// without conversion.
		        	stockItem.productId=jObject.getInt("ProductId");
		        	stockItem.name = jObject.getString("Name");
		        	stockItem.stockIntransit=jObject.getString("StockIntransit");
		        	stockItem.presentStock=jObject.getString("PresentStock");
		        	stockItem.avgSalePerDay=jObject.getString("AvgSalePerDay");
		        	stockItem.avgUnitsSalePerDay=jObject.getString("AvgUnitsSalePerDay");
		        	stockItem.stockLastsIn=jObject.getString("StockLastsIn");
		        	
		 // Every item must carry Batches. getJSONArray throws otherwise and stops the whole parse,
		 // and no items are kept.
		 JSONArray jBatch = jObject.getJSONArray("Batches");

		        for (int j = 0; j < jBatch.length(); j++) {

		        	JSONObject batchObject = jBatch.getJSONObject(j);

		        	StockBatch stockBatch = new StockBatch();
		        	stockBatch.batchNo = batchObject.getString("BatchNo");
		        	stockBatch.presentStock=batchObject.getString("PresentStock");
		        	stockBatch.avgSalePerDay=batchObject.getString("AvgSalePerDay");
		        	stockBatch.avgUnitsSalePerDay=batchObject.getString("AvgUnitsSalePerDay");
		        	stockBatch.stockLastsIn=batchObject.getString("StockLastsIn");
		        	stockBatch.itemsPerPack=batchObject.getString("ItemsPerPack");
		        	// The key must be "ManfacturedDate", spelled exactly as here; a payload with
		        	// another spelling throws and ends the parse.
		        	stockBatch.manufacturedDate=batchObject.getString("ManfacturedDate");
		        	stockBatch.expiryDate =batchObject.getString("ExpiryDate");
		        	
		        	stockItem.batches.add(stockBatch);
		        	}
		 
		 stocks.add(stockItem);
		 }
		 
		 }else if(jsonObj.getString("type").startsWith("$100")){
				 	type = jsonObj.getString("type");
					// For example "$300-abc" leaves "abc"; when there is no "-", indexOf returns
					// -1 and the whole value is kept.
					type = type.substring(type.indexOf("-")+1);
			
			 }
			 else if(jsonObj.getString("type").startsWith("$300")){
				 	type = jsonObj.getString("type");
					type = type.substring(type.indexOf("-")+1);
			 }
	} catch (JSONException e) {
		e.printStackTrace();
		stocks = null;
	}
	}
	@Override
	public Object getResult() {

    	if(stocks!=null){
    		return stocks;
    	}else{
    		return type;
    	}
	}
	@Override
	public int getResultCode() {

    	// 1 once a "$200" reply parsed in full; 0 if any item threw.
    	if(stocks!=null){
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
