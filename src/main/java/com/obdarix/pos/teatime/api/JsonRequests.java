/*
 * Builds the JSON request bodies the client sends to its server, with one static method per
 * request kind, each returning the serialized string. Nearly every method has the same shape: a
 * nested object gets the caller's ids (user, state, vendor, store, uuid) plus the request's own
 * fields. That nested object is attached under one wrapper key, such as "request", "orders" or
 * "report", as the last step. Any exception is caught and printed, and the method still returns
 * the outer object's text. Because the wrapper is attached last, a failure while filling the
 * nested object returns "{}".
 */
package com.obdarix.pos.teatime.api;

import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Order;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.util.DateUtils;
import com.obdarix.pos.teatime.util.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has no fields, so calls share no state and each result depends only on its arguments.
 */
public class JsonRequests {
	
	/**
	 * The login body puts uname, password, apikey and imei under "user", not under the "request"
	 * wrapper most builders use, and it sends no store or vendor ids.
	 */
	public static String buildLoginJson(String user, String pass,String apiKey,String imei) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("uname", user);
			jsonObject.put("password", pass);
			jsonObject.put("apikey", apiKey);
			jsonObject.put("imei", imei);
			mainJSONObject.put("user", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}

	/**
	 * Sends only the five shared ids under "request"; buildStoreRequestJson produces the same keys
	 * under the same wrapper.
	 */
	public static String buildUserRequestJson(String userId, String stateId,
			String vendorId, String storeId,String uuid) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", userId);
			jsonObject.put("state_id", stateId);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);

			mainJSONObject.put("request", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}

	
	/**
	 * Which date and time fields are filled depends on type, but all four keys are put in every
	 * branch, so the server receives each of them, some possibly empty. A null quantity,
	 * minDiscAmt, maxDiscAmt or active makes its check throw, and the method returns "{}".
	 */
	public static String buildPromoJson(String userId, String stateId,String storeId, String uuid, String vendorId,int promoId,int category,int type,
			int productId,String code,String from,String to,String weekDays,String quantity,String discountType,String discountValue,String minDiscAmt,String maxDiscAmt,String active) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("user_id", userId);
			jsonObject.put("state_id", stateId);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);
			
			jsonObject.put("promo_id", promoId);
			jsonObject.put("ctg", category);
			jsonObject.put("type", type);
			jsonObject.put("product_id", productId);
			jsonObject.put("code", code);
			// Type 2 fills only the date pair, converting from and to through DateUtils.toIsoDate,
			// and leaves both time fields blank.
			if(type==2){
			jsonObject.put("from_date", DateUtils.toIsoDate(from));
			jsonObject.put("to_date", DateUtils.toIsoDate(to));
			jsonObject.put("from_time", "");
			jsonObject.put("to_time", "");
			}
			else if(type==3){
				jsonObject.put("from_date", "");
				jsonObject.put("to_date", "");
				jsonObject.put("from_time", from+":00");
				jsonObject.put("to_time", to+":00");
			}
			else{
				jsonObject.put("from_date", "");
				jsonObject.put("to_date", "");
				jsonObject.put("from_time", "");
				jsonObject.put("to_time", "");
			}
			jsonObject.put("week_days", weekDays);
			
			// The default is the number 0. A non-empty quantity replaces it with the caller's
			// string, so the JSON type of this value differs between the two cases.
			jsonObject.put("quantity", 0);
			if(!quantity.equalsIgnoreCase("")){
				jsonObject.put("quantity", quantity);
			}
			
			jsonObject.put("disc_type", discountType);
			jsonObject.put("disc_value", discountValue);
			
				// Same rule as quantity: numeric 0 unless a non-empty string is given.
				jsonObject.put("min_disc_amt", 0);
				if(!minDiscAmt.equalsIgnoreCase("")){
					jsonObject.put("min_disc_amt", minDiscAmt);
				}
			
			// Same rule again for the upper bound.
			jsonObject.put("max_disc_amt", 0);
			if(!maxDiscAmt.equalsIgnoreCase("")){
				jsonObject.put("max_disc_amt", maxDiscAmt);
			}
			// Sends "Y" only when active equals "Active" ignoring case, e.g. "ACTIVE". Anything
			// else, including "Inactive", sends "N".
			jsonObject.put("active", "N");
			if(active.equalsIgnoreCase("Active")){
			jsonObject.put("active", "Y");
			}

			mainJSONObject.put("request", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}
	
	/**
	 * A zero id is sent as an empty string rather than 0, so prodId 0 gives "product_id": "" while
	 * 15 gives 15. The same applies to prodPromoId.
	 */
	public static String buildPromoItemJson(String userId,String stateId, String storeId, String uuid, String vendorId,int promoId, int prodId,String qty,String active,int prodPromoId,String isbillPromo) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", userId);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);
			
			jsonObject.put("promo_id", promoId);
			jsonObject.put("product_id", prodId);
			// The numeric value put just above is overwritten, not removed, so the key is always
			// present.
			if(prodId==0){
				jsonObject.put("product_id", "");
			}
			jsonObject.put("quantity", qty);
			// Uses the same "Active" to "Y"/"N" mapping as buildPromoJson.
			jsonObject.put("active", "N");
			if(active.equalsIgnoreCase("Active")){
				jsonObject.put("active", "Y");
			}
			jsonObject.put("prod_promo_id", prodPromoId);
			if(prodPromoId==0){
				jsonObject.put("prod_promo_id", "");
			}
			// isbillPromo is passed through unchanged, with no conversion.
			jsonObject.put("isbillpromo", isbillPromo);

			mainJSONObject.put("request", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}

	
	/**
	 * Every stock field except ProdId is sent as the caller's string. The MRP flag below depends
	 * only on the MRP string.
	 */
	public static String buildStockUpdateJson(String userId, String stateId,String vendorId, String storeId, String uuid,
			int ProdId,String BarCode,String BatchNo,String Quantity,String ReasonId,String MRP) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", userId);
			jsonObject.put("state_id", stateId);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);
			
			jsonObject.put("ProdId", ProdId);
			jsonObject.put("BarCode", BarCode);
			jsonObject.put("BatchNo", BatchNo);
			jsonObject.put("Qunatity", Quantity);
			jsonObject.put("ReasonId", ReasonId);
			jsonObject.put("MRP", MRP);
			// the MRP flag is only sent when an MRP value was given at all
			if("".equalsIgnoreCase(MRP) && MRP!=null){
			// Reached only for an empty MRP, which sends flag 0. A non-empty MRP reaches the 1
			// branch. A null MRP matches neither condition, so IsMrpUpdate is left out.
			jsonObject.put("IsMrpUpdate", 0);
			}
			else if(!"".equalsIgnoreCase(MRP) && MRP!=null){
				jsonObject.put("IsMrpUpdate", 1);
			}
			mainJSONObject.put("request", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}
	

	/**
	 * Copies Product2 fields onto the server's key names: barcode goes out as "code",
	 * retailerPrice as "rp" and hsnCode as "hsn". A null product throws and the method returns
	 * "{}".
	 */
	public static String buildProductJson(String userId,String stateId, String storeId,String uuid,String vendorId,
			Product2 product) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("user_id", userId);
			jsonObject.put("state_id", stateId);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);
			
			jsonObject.put("product_id",product.id);
			jsonObject.put("category_id", product.categoryId);
			jsonObject.put("code", product.barcode);
			jsonObject.put("name", product.name);
			jsonObject.put("description", product.description);
			jsonObject.put("items_per_pack",product.itemsPerPack);
			
			jsonObject.put("mrp",product.mrp);
			jsonObject.put("rp",product.retailerPrice);
			jsonObject.put("hsn",product.hsnCode);
			jsonObject.put("cgst", product.cgst);
			jsonObject.put("sgst", product.sgst);
			jsonObject.put("active",product.active);

			mainJSONObject.put("request", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}
	/**
	 * Sends the order id, the given status and one {item_id, Qnty} entry per element of
	 * order.items, in list order. An empty item list sends an empty ItemOrders array.
	 */
	public static String buildOrderJson(String userId,String stateId, String vendorId, String storeId, String uuid,
			Order order,int StatusId) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("user_id", userId);
			jsonObject.put("state_id", stateId);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);
			
			jsonObject.put("order_id",order.orderId);
			jsonObject.put("status_id",StatusId);
			
			JSONArray jSONArray=new JSONArray();
			for(int i=0;i<order.items.size();i++)
			{
				JSONObject itmObj=new JSONObject();
				Product2 item=order.items.get(i);
				
				itmObj.put("item_id", item.id);
				itmObj.put("Qnty", item.quantity);
				jSONArray.put(itmObj);
			}
			
			jsonObject.put("ItemOrders",jSONArray);
			mainJSONObject.put("request", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}

	/**
	 * lastSyncTime is passed through exactly as given; its format is not checked here.
	 */
	public static String buildSyncJson(String userId,String stateId, String vendorId, String storeId, String uuid,
			String lastSyncTime) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", userId);
			jsonObject.put("state_id", stateId);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);
			jsonObject.put("last_sync_time", lastSyncTime);

			mainJSONObject.put("request", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}
	/**
	 * The same prodNameOrCode value goes under "ProdName" whatever isBarCode says, so the flag
	 * alone tells the server how to read it.
	 */
	public static String buildProductSearchJson(String userId,String stateId, String vendorId, String storeId, String uuid,
			String isBarCode,String prodNameOrCode) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", userId);
			jsonObject.put("state_id", stateId);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);
			jsonObject.put("isBarCode", isBarCode);
			jsonObject.put("ProdName", prodNameOrCode);

			mainJSONObject.put("request", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}
	/**
	 * The id parameters come in a different order here (storeId, uuid, vendorId, stateId) than in
	 * most builders, so arguments must be matched to this signature.
	 */
	public static String buildExpiryJson(String userId,String storeId,String uuid,String vendorId,String stateId,
			String expiryDate,String exp_item_id,String exp_qnty) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			
			jsonObject.put("user_id", userId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("state_id", stateId);
			
			jsonObject.put("expiry_date",expiryDate);
			jsonObject.put("item_id", exp_item_id);
			jsonObject.put("qnty", exp_qnty);

			mainJSONObject.put("request", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}

	/**
	 * Uses the wrapper key "inventry" as written. Unlike most builders it carries no vendor or
	 * state id, and every field, numbers included, is the caller's string.
	 */
	public static String buildInventoryJson(String userId, String storeId,
			String uuid, String productId, String manufacturedDate,
			String expiryDate, String noOfUnits, String batchNo, String grnNo,
			String barCode, String displayQty, String isUpdate, String rate,
			String mrp) 
	{
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", userId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);

			jsonObject.put("product_id", productId);
			jsonObject.put("manufactured_date", manufacturedDate);
			jsonObject.put("expiry_date", expiryDate);
			jsonObject.put("no_of_units", noOfUnits);
			jsonObject.put("batch_no", batchNo);

			jsonObject.put("grn_no", grnNo);
			jsonObject.put("bar_code", barCode);
			jsonObject.put("display_qty", displayQty);
			jsonObject.put("is_update", isUpdate);
			jsonObject.put("rate", rate);
			jsonObject.put("MRP", mrp);

			mainJSONObject.put("inventry", jsonObject);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}
	
/**
 * packaging is sent under "quantity", and active goes out as given, with no "Active" mapping.
 */
public static String buildProductCreateJson(String userId,String stateId,String storeId, String uuid, String vendorId,
		String productCode,String productName,String description,
		String packaging,String mrp,String rp,String cp,String active, ArrayList<Product2> products) {
	JSONObject mainJSONObject = new JSONObject();
	try {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("user_id", userId);
		jsonObject.put("state_id", stateId);
		jsonObject.put("vendor_id", vendorId);
		jsonObject.put("store_id", storeId);
		jsonObject.put("uuid", uuid);
	
			jsonObject.put("code",productCode );
			jsonObject.put("name", productName);
			jsonObject.put("description", description);
			jsonObject.put("quantity", packaging);
			jsonObject.put("mrp", mrp);
			jsonObject.put("rp", rp);
			jsonObject.put("cp", cp);
			jsonObject.put("active", active);
				
				JSONArray jSONArray=new JSONArray();
				// Each product contributes only its id and batchId. An empty list sends an empty
				// "items" array, while a null list throws and the method returns "{}".
				for (Product2 product : products) 
				{
					JSONObject packObj=new JSONObject();
					packObj.put("product_id",product.id);
					packObj.put("batch_id", product.batchId);
					jSONArray.put(packObj);
				}
			
				jsonObject.put("items",jSONArray);
		mainJSONObject.put("request", jsonObject);

	} catch (Exception e) {
		e.printStackTrace();
	}
	return mainJSONObject.toString();
}	

/**
 * Wraps under "itemorders" with the array key "ItemOrder" in the singular, while buildOrderJson
 * uses "ItemOrders". The two names differ.
 */
public static String buildItemOrdersJson(String userId,String storeId, String uuid,
		String vendorId,String stateId,ArrayList<Product2> products) {
	JSONObject mainJSONObject = new JSONObject();
	try {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("user_id", userId);
		jsonObject.put("store_id", storeId);
		jsonObject.put("uuid", uuid);
		jsonObject.put("vendor_id", vendorId);
		jsonObject.put("state_id", stateId);
				JSONArray jSONArray=new JSONArray();
				for (Product2 product : products) 
				{
					JSONObject packObj=new JSONObject();
					packObj.put("item_id",product.id);
					packObj.put("Qnty", product.quantity);
					jSONArray.put(packObj);
				}
			
				jsonObject.put("ItemOrder",jSONArray);	
		mainJSONObject.put("itemorders", jsonObject);

	} catch (Exception e) {
		e.printStackTrace();
	}
	return mainJSONObject.toString();
}	

	/**
	 * Uploads a batch of bills: each Bill becomes one "sales" entry holding its totals, its items
	 * under "sale_items" and a payment under "sale_pymts". Totals go through Double.parseDouble,
	 * so a single bill with a null or non-numeric totalPrice or totalDiscount makes the whole call
	 * return "{}" and drops every bill.
	 */
	public static String buildOrdersJson(String userId, String stateId,
			String storeId, String uuid,ArrayList<Bill> billsArray) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("state_id", stateId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("user_id", userId);
			jsonObject.put("uuid", uuid);
			JSONArray jSONArrayBill=new JSONArray();
			for (int j=0;j<billsArray.size();j++) {
				JSONObject jsnBill=new JSONObject();
				Bill bill=billsArray.get(j);
				jsnBill.put("bill_no", bill.billNumber);
				// bill_date is billDate and billTime joined with one space.
				jsnBill.put("bill_date", bill.billDate+" "+bill.billTime);
				jsnBill.put("promo_id", bill.promoId);
				jsnBill.put("cust_name", bill.customerName);
				jsnBill.put("cust_mob", bill.customerMobile);
				jsnBill.put("gender", bill.gender);
				jsnBill.put("tot_price", bill.totalPrice);
				jsnBill.put("tax", bill.totalTax);
				jsnBill.put("tot_item", bill.totalItems);
				jsnBill.put("tot_qty", bill.totalQty);
				jsnBill.put("tot_discount",bill.totalDiscount);
				
				// Net is price minus discount, so "250.00" and "20" give 230.0. It is sent as a
				// number, while tot_price and tot_discount stay strings.
				double netAmount = Double.parseDouble(bill.totalPrice) - Double.parseDouble(bill.totalDiscount);
				jsnBill.put("net_price",netAmount);
				
				JSONArray jSONArray=new JSONArray();
				// Items keep list order. Each line sends price and discount as stored, with
				// quantity and tax alongside.
				for (int i=0;i<bill.items.size();i++) {
					Product2 products=bill.items.get(i);
					JSONObject packObj=new JSONObject();
					packObj.put("product_id", products.id);
					packObj.put("price", products.price);
					packObj.put("tax", products.taxPercent);
					packObj.put("quantity", products.quantity);
					
					
					// The line amount is sale quantity times price, e.g. 3 × "40.5" gives 121.5. The
					// line discount is sent separately and is not subtracted here.
					double netprice = (products.quantity) * StringUtils.toDouble(products.price);
					packObj.put("netAmount",netprice);
					
					packObj.put("discount", products.discount);
					packObj.put("bar_code", products.barcode);
					packObj.put("batch_no", products.batchNo);
				
										
					jSONArray.put(packObj);
				}
				
				// every bill is sent with a single payment entry
				JSONArray jSONArrayPymnt =new JSONArray();
				JSONObject payment;
				// The loop body runs once. paidBill is the same bill as above, and the payment
				// price repeats the net_price calculation, so the two must be changed together.
				// card_no is always empty.
				for (int i=0;i<1;i++) {
				payment=new JSONObject();
				Bill paidBill=billsArray.get(j);
				payment.put("pymt_type", paidBill.paymentType);
				payment.put("card_no","");
				payment.put("pymt_no", paidBill.paymentNo);					
				payment.put("price",Double.parseDouble(paidBill.totalPrice) - Double.parseDouble(paidBill.totalDiscount));
				payment.put("given_cash", paidBill.givenCash);

				jSONArrayPymnt.put(payment);
			}
				
				// Items and payments are attached only after both arrays are built, and then the
				// bill is appended to "sales".
				jsnBill.put("sale_items",jSONArray);
				jsnBill.put("sale_pymts", jSONArrayPymnt);
				jSONArrayBill.put(jsnBill);
			}
			jsonObject.put("sales",jSONArrayBill);
			mainJSONObject.put("orders", jsonObject);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}
	
	/**
	 * Only the five ids, under the "report" wrapper.
	 */
	public static String buildBasicJson(String userId,String stateId, String vendorId, String storeId, String uuid) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", userId);
			jsonObject.put("state_id", stateId);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);

			mainJSONObject.put("report", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}
	
	/**
	 * Looks up one bill by bill_no under the "billrequest" wrapper.
	 */
	public static String buildBillJson(String userId, String stateId, String storeId,String uuid, String vendorId,String billNo) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", userId);
			jsonObject.put("state_id", stateId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("bill_no", billNo);

			mainJSONObject.put("billrequest", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}
	
	/**
	 * currentVersion is sent as "CurrentVersion" and isPos as "VersionInfo", both passed as given.
	 */
	public static String buildVersionJson(String userId, String uuid, String stateId, String vendorId, String storeId, String currentVersion, String isPos) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", userId);
			jsonObject.put("uuid", uuid);
			jsonObject.put("state_id", stateId);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("CurrentVersion", currentVersion);
			jsonObject.put("VersionInfo", isPos);

			mainJSONObject.put("appver", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}
	
	/**
	 * Only the five ids, under the "grnrequest" wrapper.
	 */
	public static String buildGrnJson(String userId,String stateId, String vendorId, String storeId, String uuid) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", userId);
			jsonObject.put("state_id", stateId);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);
			
			mainJSONObject.put("grnrequest", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}
	
	/**
	 * The five ids plus the barcode string, under "request".
	 */
	public static String buildBarcodeJson(String userId,String stateId, String vendorId, String storeId, String uuid,String barcode) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", userId);
			jsonObject.put("state_id", stateId);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);
			jsonObject.put("barcode", barcode);

			mainJSONObject.put("request", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}

	/**
	 * Same wrapper as buildBillJson, but without bill_no.
	 */
	public static String buildBillListJson(String userId, String stateId,String storeId, String uuid, String vendorId) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", userId);
			jsonObject.put("state_id", stateId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);
			jsonObject.put("vendor_id", vendorId);
			
			mainJSONObject.put("billrequest", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}

	/**
	 * Produces the same body as buildUserRequestJson.
	 */
	public static String buildStoreRequestJson(String userId, String stateId, String vendorId, String storeId, String uuid) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", userId);
			jsonObject.put("state_id", stateId);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);

			mainJSONObject.put("request", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}
	
	/**
	 * The store's product status list: each product's id and its "Y"/"N" status under "products".
	 */
	public static String buildProductsStatusJson(String userId, String stateId, String vendorId, String storeId, String uuid,
			ArrayList<Product2> products) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", userId);
			jsonObject.put("state_id", stateId);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);
			JSONArray jsonProducts = new JSONArray();
			// Each status is product.active sent as is, without the "Active" to "Y"/"N" mapping
			// the promo builders apply.
			for (int i = 0; i < products.size(); i++) {
				JSONObject jsonProduct = new JSONObject();
				jsonProduct.put("product_id", products.get(i).id);
				jsonProduct.put("status", products.get(i).active);
				jsonProducts.put(jsonProduct);
			}
			jsonObject.put("products", jsonProducts);

			mainJSONObject.put("request", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}

	/**
	 * productId is sent as a number and price as the caller's string.
	 */
	public static String buildProductPriceJson(String userId, String stateId, String vendorId, String storeId, String uuid,
			int productId, String price) {
		JSONObject mainJSONObject = new JSONObject();
		try {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("user_id", userId);
			jsonObject.put("state_id", stateId);
			jsonObject.put("vendor_id", vendorId);
			jsonObject.put("store_id", storeId);
			jsonObject.put("uuid", uuid);
			jsonObject.put("product_id", productId);
			jsonObject.put("price", price);

			mainJSONObject.put("request", jsonObject);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mainJSONObject.toString();
	}
}
