/*
 * Each public method packs its arguments into a request body through one JsonRequests builder and
 * hands it, with the endpoint and the URL ApiUrls gives for it, to one shared ResourceLoader. The
 * loader runs the request, and its ResponseDispatcher passes the parsed response to the listener
 * given at construction. Every call on one client shares that listener, so results of different
 * calls all arrive at the same onEvent. The methods keep no state of their own between calls.
 */
package com.obdarix.pos.teatime.webservice;

import android.content.Context;

import com.obdarix.pos.teatime.api.ApiEndpoint;
import com.obdarix.pos.teatime.api.ApiUrls;
import com.obdarix.pos.teatime.api.JsonRequests;
import com.obdarix.pos.teatime.api.ResourceLoader;
import com.obdarix.pos.teatime.api.ResponseDispatcher;
import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Order;
import com.obdarix.pos.teatime.model.Product2;

import java.util.ArrayList;

/**
 * The screens' web-service calls. Each sends its JsonRequests body to the endpoint's URL and
 * returns false when no request was started (offline); otherwise one result later reaches the
 * listener's onEvent on the main thread.
 */
public class WebServiceClient {

	/**
	 * Kept for looking up each endpoint's URL at call time.
	 */
	private Context context;
	private ResourceLoader loader;

	public WebServiceClient(Context context, BillingListener listener) {
		this.context = context;
		// One dispatcher and loader per client, built once, so every request from this client
		// reports to the same listener.
		this.loader = new ResourceLoader(context, new ResponseDispatcher(listener));
	}

	private boolean send(ApiEndpoint endpoint, String json) {
		// The URL is looked up on every call rather than stored, and the loader's boolean is
		// returned as is.
		return loader.loadAsyncWithParam(endpoint, ApiUrls.getUrl(context, endpoint), json);
	}

	public boolean authenticate(String user, String pass, String apiKey, String imei) {
		return send(ApiEndpoint.WS_AUTHENTICATE_USER, JsonRequests.buildLoginJson(user, pass, apiKey, imei));
	}

	/**
	 * Unlike most calls here this body takes no vendorId, and storeId comes before uuid; all
	 * arguments are positional strings, so a swap still compiles.
	 */
	public boolean syncOrders(String userId, String stateId, String storeId, String uuid, ArrayList<Bill> bills) {
		return send(ApiEndpoint.WS_SAVE_SALES, JsonRequests.buildOrdersJson(userId, stateId, storeId, uuid, bills));
	}

	/**
	 * Posts to WS_PROGRESS_MASTERS, the endpoint requestMasterData also uses, while getMasters
	 * posts the same body to WS_SYNC_MASTERS.
	 */
	public boolean syncMasters(String userId, String stateId, String vendorId, String storeId, String uuid,
			String lastSyncTime) {
		return send(ApiEndpoint.WS_PROGRESS_MASTERS,
				JsonRequests.buildSyncJson(userId, stateId, vendorId, storeId, uuid, lastSyncTime));
	}

	public boolean getMasters(String userId, String stateId, String vendorId, String storeId, String uuid,
			String lastSyncTime) {
		return send(ApiEndpoint.WS_SYNC_MASTERS,
				JsonRequests.buildSyncJson(userId, stateId, vendorId, storeId, uuid, lastSyncTime));
	}

	/**
	 * Same endpoint as syncMasters, but built by buildUserRequestJson, so no lastSyncTime is
	 * passed in.
	 */
	public boolean requestMasterData(String userId, String stateId, String vendorId, String storeId, String uuid) {
		return send(ApiEndpoint.WS_PROGRESS_MASTERS,
				JsonRequests.buildUserRequestJson(userId, stateId, vendorId, storeId, uuid));
	}

	public boolean checkVersion(String userId, String uuid, String stateId, String vendorId, String storeId,
			String currentVersion, String isPos) {
		return send(ApiEndpoint.WS_VERSION_CHECK,
				JsonRequests.buildVersionJson(userId, uuid, stateId, vendorId, storeId, currentVersion, isPos));
	}

	/**
	 * Uses the plain buildBasicJson body, the only call here that does.
	 */
	public boolean getSalesReports(String userId, String stateId, String vendorId, String storeId, String uuid) {
		return send(ApiEndpoint.WS_GET_REPORTS, JsonRequests.buildBasicJson(userId, stateId, vendorId, storeId, uuid));
	}

	/**
	 * Shares its body builder with getStoreProducts; only the endpoint differs.
	 */
	public boolean getAllStoreOrders(String userId, String stateId, String vendorId, String storeId, String uuid) {
		return send(ApiEndpoint.WS_GET_ALL_STORE_ORDERS,
				JsonRequests.buildStoreRequestJson(userId, stateId, vendorId, storeId, uuid));
	}

	/**
	 * Argument order differs from its neighbours: storeId, uuid, then vendorId last, as
	 * buildBillListJson takes them.
	 */
	public boolean getAllBills(String userId, String stateId, String storeId, String uuid, String vendorId) {
		return send(ApiEndpoint.WS_GET_ALLBILLS,
				JsonRequests.buildBillListJson(userId, stateId, storeId, uuid, vendorId));
	}

	public boolean getBillDetails(String userId, String stateId, String storeId, String uuid, String vendorId,
			String billNo) {
		return send(ApiEndpoint.WS_GET_BILLDETAILS,
				JsonRequests.buildBillJson(userId, stateId, storeId, uuid, vendorId, billNo));
	}

	/**
	 * The only call here with no body: loadAsync gets just the endpoint and its URL, so no user or
	 * store is sent.
	 */
	public boolean getStatusList() {
		return loader.loadAsync(ApiEndpoint.WS_GET_STATUSLIST, ApiUrls.getUrl(context, ApiEndpoint.WS_GET_STATUSLIST));
	}

	public boolean saveOrderStatus(String userId, String stateId, String vendorId, String storeId, String uuid,
			Order order, int statusId) {
		return send(ApiEndpoint.WS_SAVE_STORE_ORDER_STATUS,
				JsonRequests.buildOrderJson(userId, stateId, vendorId, storeId, uuid, order, statusId));
	}

	/**
	 * The nineteen values go to buildPromoJson in the order they arrive; promoId, category, type
	 * and productId are ints, the rest text.
	 */
	public boolean savePromo(String userId, String stateId, String storeId, String uuid, String vendorId,
			int promoId, int category, int type, int productId, String code, String from, String to,
			String weekDays, String quantity, String discountType, String discountValue, String minDiscAmt,
			String maxDiscAmt, String active) {
		return send(ApiEndpoint.WS_SAVE_PROMO, JsonRequests.buildPromoJson(userId, stateId, storeId, uuid, vendorId,
				promoId, category, type, productId, code, from, to, weekDays, quantity, discountType, discountValue,
				minDiscAmt, maxDiscAmt, active));
	}

	public boolean updatePromo(String userId, String stateId, String storeId, String uuid, String vendorId,
			int promoId, int prodId, String qty, String active, int prodPromoId, String isBillPromo) {
		return send(ApiEndpoint.WS_UPDATE_PROMO, JsonRequests.buildPromoItemJson(userId, stateId, storeId, uuid,
				vendorId, promoId, prodId, qty, active, prodPromoId, isBillPromo));
	}

	public boolean saveCombo(String userId, String stateId, String storeId, String uuid, String vendorId,
			String productCode, String productName, String description, String packaging, String mrp, String rp,
			String cp, String active, ArrayList<Product2> products) {
		return send(ApiEndpoint.WS_SAVE_COMBO, JsonRequests.buildProductCreateJson(userId, stateId, storeId, uuid,
				vendorId, productCode, productName, description, packaging, mrp, rp, cp, active, products));
	}

	/**
	 * The whole product object is handed over; which of its fields reach the body is up to
	 * buildProductJson.
	 */
	public boolean createOrUpdateProduct(String userId, String stateId, String storeId, String uuid, String vendorId,
			Product2 product) {
		return send(ApiEndpoint.WS_CREATE_UPDATE_PRODUCT,
				JsonRequests.buildProductJson(userId, stateId, storeId, uuid, vendorId, product));
	}

	/**
	 * Here stateId comes last among the identity arguments: userId, storeId, uuid, vendorId,
	 * stateId.
	 */
	public boolean saveStoreOrder(String userId, String storeId, String uuid, String vendorId, String stateId,
			ArrayList<Product2> products) {
		return send(ApiEndpoint.WS_SAVE_STORE_ORDER,
				JsonRequests.buildItemOrdersJson(userId, storeId, uuid, vendorId, stateId, products));
	}

	/**
	 * With a barcode: asks for the product's stock batches.
	 */
	public boolean updateStock(String userId, String stateId, String vendorId, String storeId, String uuid,
			String barcode) {
		return send(ApiEndpoint.WS_GET_PRODUCT_BATCHES,
				JsonRequests.buildBarcodeJson(userId, stateId, vendorId, storeId, uuid, barcode));
	}

	/**
	 * With a product and batch: sends the stock adjustment.
	 */
	public boolean updateStock(String userId, String stateId, String vendorId, String storeId, String uuid,
			int prodId, String barCode, String batchNo, String quantity, String reasonId, String mrp) {
		// Quantity, reasonId and mrp travel as text, and no value is checked here.
		return send(ApiEndpoint.WS_UPDATE_STOCK, JsonRequests.buildStockUpdateJson(userId, stateId, vendorId, storeId,
				uuid, prodId, barCode, batchNo, quantity, reasonId, mrp));
	}

	public boolean requestGrnDetails(String userId, String stateId, String vendorId, String storeId, String uuid) {
		return send(ApiEndpoint.WS_GET_GRNDETAILS, JsonRequests.buildGrnJson(userId, stateId, vendorId, storeId, uuid));
	}

	public boolean saveItemInventory(String userId, String storeId, String uuid, String vendorId, String stateId,
			String expiryDate, String itemId, String quantity) {
		return send(ApiEndpoint.WS_SAVE_ITEM_INVENTORY, JsonRequests.buildExpiryJson(userId, storeId, uuid, vendorId,
				stateId, expiryDate, itemId, quantity));
	}

	/**
	 * Takes no stateId or vendorId; every other identity and batch value passes through as text to
	 * buildInventoryJson.
	 */
	public boolean saveInventory(String userId, String storeId, String uuid, String productId,
			String manufacturedDate, String expiryDate, String noOfUnits, String batchNo, String grnNo,
			String barCode, String displayQty, String isUpdate, String rate, String mrp) {
		return send(ApiEndpoint.WS_SAVE_INVENTORY, JsonRequests.buildInventoryJson(userId, storeId, uuid, productId,
				manufacturedDate, expiryDate, noOfUnits, batchNo, grnNo, barCode, displayQty, isUpdate, rate, mrp));
	}

	public boolean getStoreProducts(String userId, String stateId, String vendorId, String storeId, String uuid) {
		return send(ApiEndpoint.WS_GET_STOREPRODUCTS,
				JsonRequests.buildStoreRequestJson(userId, stateId, vendorId, storeId, uuid));
	}

	public boolean saveStoreProductsStatus(String userId, String stateId, String vendorId, String storeId, String uuid,
			ArrayList<Product2> products) {
		return send(ApiEndpoint.WS_SAVE_STOREPRODUCTS_STATUS,
				JsonRequests.buildProductsStatusJson(userId, stateId, vendorId, storeId, uuid, products));
	}

	public boolean saveProductPrice(String userId, String stateId, String vendorId, String storeId, String uuid,
			int productId, String price) {
		return send(ApiEndpoint.WS_SAVE_PRODUCT_PRICE,
				JsonRequests.buildProductPriceJson(userId, stateId, vendorId, storeId, uuid, productId, price));
	}
}
