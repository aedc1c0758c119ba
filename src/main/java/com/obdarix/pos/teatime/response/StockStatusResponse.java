/*
 * Parses a JSON stock status reply into StockItem objects with their batches, or into the error
 * text the server returned. Parsing happens once in the constructor: a "$200" reply fills stocks,
 * a "$100" or "$300" reply fills type, and getResult, getResultCode and getError just read those
 * fields. It reads the same keys as StockResponse, plus an optional per-batch "Rate".
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.model.StockBatch;
import com.obdarix.pos.teatime.model.StockItem;

import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StockStatusResponse extends  ServiceResponse{

	String type;
	private ArrayList<StockItem> stocks;

	
	public StockStatusResponse(InputStream is){
		parse(is);
	}
	private void parse(InputStream is) {

		String json = readStream(is);
		 try {

			JSONObject jsonObj = new JSONObject(json);
			 
			 if(jsonObj.getString("type").startsWith("$200")){
				 
				 stocks = new ArrayList<StockItem>();	
			 // "text" is a string holding a JSON object, which is parsed a second time to reach
			 // its "StockStatusList" array.
			 JSONArray stockStatusList = new JSONObject(jsonObj.getString("text")).getJSONArray("StockStatusList");
		        
		        for (int i = 0; i < stockStatusList.length(); i++) {

		        	JSONObject جVerfyMob = stockStatusList.getJSONObject(i);

		        	StockItem stock = new StockItem();
		        	stock.productId=جVerfyMob.getInt("ProductId");
		        	stock.name = جVerfyMob.getString("Name");
		        	stock.stockIntransit=جVerfyMob.getString("StockIntransit");
		        	stock.presentStock=جVerfyMob.getString("PresentStock");
		        	stock.avgSalePerDay=جVerfyMob.getString("AvgSalePerDay");
		        	stock.avgUnitsSalePerDay=جVerfyMob.getString("AvgUnitsSalePerDay");
		        	stock.stockLastsIn=جVerfyMob.getString("StockLastsIn");
		        	
		 // "Batches" is required on every item; a missing one throws, and the catch below sets
		 // stocks to null, so no partial list survives.
		 JSONArray jCategory = جVerfyMob.getJSONArray("Batches");

		        for (int j = 0; j < jCategory.length(); j++) {

		        	JSONObject jBatch = jCategory.getJSONObject(j);

		        	StockBatch stockBatch = new StockBatch();
		        	stockBatch.batchNo = jBatch.getString("BatchNo");
		        	stockBatch.presentStock=jBatch.getString("PresentStock");
		        	stockBatch.avgSalePerDay=jBatch.getString("AvgSalePerDay");
		        	stockBatch.avgUnitsSalePerDay=jBatch.getString("AvgUnitsSalePerDay");
		        	stockBatch.stockLastsIn=jBatch.getString("StockLastsIn");
		        	stockBatch.itemsPerPack=jBatch.getString("ItemsPerPack");
		        	stockBatch.manufacturedDate=jBatch.getString("ManfacturedDate");
		        	stockBatch.expiryDate =jBatch.getString("ExpiryDate");
		        	// "Rate" is the only optional key; has() guards it so batches without a rate
		        	// still parse, leaving rate unassigned here.
		        	if(jBatch.has("Rate")){
		        		stockBatch.rate=jBatch.getString("Rate");
		        	}
		        	
		        	stock.batches.add(stockBatch);
		        	}
		 
		 stocks.add(stock);
		 }
		 
		 }else if(jsonObj.getString("type").startsWith("$100")){
			 
			 	type = jsonObj.getString("type");
				type = type.substring(type.indexOf("-")+1);
		 }
		 else if(jsonObj.getString("type").startsWith("$300")){
			 	type  = jsonObj.getString("type");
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

    	// Gives 1 only when a "$200" reply parsed completely, even with an empty list; error
    	// replies, other prefixes and parse failures give 0.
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
