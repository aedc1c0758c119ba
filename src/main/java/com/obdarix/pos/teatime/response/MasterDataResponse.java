/*
 * Decodes the master sync reply into a single MasterData by walking nine named arrays of the
 * decoded "text" object in a fixed order, each entry becoming a model object added to one of
 * MasterData's lists. Parsing runs once from the constructor: a "$200" type prefix selects this
 * path, while "$100" or "$300" store the text after the first dash in errorMessage. Every array
 * key is required. Any JSONException, from a missing key or a value getInt or getDouble cannot
 * read, discards the whole object, so getResultCode returns 1 only for a fully parsed reply.
 */
package com.obdarix.pos.teatime.response;

import com.obdarix.pos.teatime.model.Brand;
import com.obdarix.pos.teatime.model.HsnStateMap;
import com.obdarix.pos.teatime.model.Item;
import com.obdarix.pos.teatime.model.MasterData;
import com.obdarix.pos.teatime.model.Product;
import com.obdarix.pos.teatime.model.Product2;
import com.obdarix.pos.teatime.model.ProdItem;
import com.obdarix.pos.teatime.model.Promo;
import com.obdarix.pos.teatime.model.Stock;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MasterDataResponse extends ServiceResponse {

    private MasterData data;
    String errorMessage;

    public MasterDataResponse(InputStream is) {
        super();
        this.parse(is);
    }

    @Override
    public Object getResult() {
        // After a JSONException in the $200 branch, or with an unknown prefix, errorMessage is
        // null too, so this returns null.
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

                // Assigned before parsing; a JSONException in any section clears it again, so
                // getResultCode is 0.
                data = new MasterData();

                // "text" carries the master data as a JSON object encoded in a string, so it is
                // parsed a second time.
                JSONObject jb = new JSONObject(response.getString("text"));

                data.version = jb.getString("LastSyncTime");

                // Each States entry becomes a Brand in data.warehouses; the JSON name lands in
                // brandCode and code in brandName, so readers must take the fields in that order.
                JSONArray states = jb.getJSONArray("States");

                for(int i=0;i<states.length();i++){
                    JSONObject state = states.getJSONObject(i);

                    Brand brand = new Brand();
                    brand.brandId = state.getInt("state_id");
                    brand.brandCode = state.getString("name");
                    brand.brandName = state.getString("code");
                    brand.brandDescription = state.getString("active");

                    data.warehouses.add(brand);
                }

                JSONArray hsns = jb.getJSONArray("HSNs");

                for(int i=0;i<hsns.length();i++){
                    JSONObject hsn = hsns.getJSONObject(i);

                    // Each HSN becomes a Product in data.products, with name in barcode, code in
                    // productName and active in unit.
                    Product hsnFrom = new Product();
                    hsnFrom.productId = hsn.getInt("hsn_master_id");
                    hsnFrom.barcode = hsn.getString("name");
                    hsnFrom.productName = hsn.getString("code");
                    hsnFrom.unit = hsn.getString("active");

                    data.products.add(hsnFrom);
                }

                JSONArray hsnsMap = jb.getJSONArray("HSNStateMaps");

                // These rows carry hsn_master_id and state_id keys, matching the id keys read from
                // HSNs and States above, and go into data.categories with their tax figures kept
                // as strings.
                for(int i=0;i<hsnsMap.length();i++){
                    JSONObject hsnMap = hsnsMap.getJSONObject(i);

                    HsnStateMap stateMap = new HsnStateMap();
                    stateMap.hsnStateMapId = hsnMap.getInt("hsn_state_map_id");
                    stateMap.hsnMasterId = hsnMap.getInt("hsn_master_id");
                    stateMap.stateId = hsnMap.getInt("state_id");
                    stateMap.taxPercent = hsnMap.getString("tax_percent");
                    stateMap.cgst = hsnMap.getString("cgst");
                    stateMap.sgst = hsnMap.getString("sgst");
                    stateMap.igst = hsnMap.getString("igst");
                    stateMap.active = hsnMap.getString("active");

                    data.categories.add(stateMap);
                }

                JSONArray products = jb.getJSONArray("Products");

                // Every Product entry must supply all 24 keys read below; one missing key, or a
                // non-numeric value under an int key such as promo_id, drops the whole master
                // data.
                for(int i=0;i<products.length();i++){
                    JSONObject prod = products.getJSONObject(i);

                    Product2 product = new Product2();
                    product.id = prod.getInt("product_id");
                    product.hsnMasterId = prod.getInt("hsn_master_id");
                    product.name = prod.getString("name");
                    // The JSON code goes into barcode here, as with the HSN rows above.
                    product.barcode = prod.getString("code");
                    product.active = prod.getString("active");

                    product.description = prod.getString("description");
                    product.image = prod.getString("image");
                    product.price = prod.getString("price");
                    product.hsnCode = prod.getString("hsn");
                    product.taxPercent = prod.getString("tax_percent");
                    product.cgst = prod.getString("cgst");
                    product.sgst = prod.getString("sgst");
                    product.igst = prod.getString("igst");
                    product.promoId = prod.getInt("promo_id");
                    product.batchNo = prod.getString("batch_no");
                    product.expiryDate = prod.getString("Exp_date");
                    product.itemsPerPack = prod.getInt("items_per_pack");
                    product.categoryId = prod.getInt("ctg_id");
                    product.cpp = prod.getString("cpp");
                    product.retailerPrice = prod.getString("rpp");
                    product.itemCode = prod.getString("item_code");
                    product.prodPromoId = prod.getInt("prod_promo_id");
                    product.batchId = prod.getInt("batch_id");
                    product.stock = prod.getString("StockQty");

                    data.items.add(product);
                }

                JSONArray promos = jb.getJSONArray("Promos");

                for(int i=0;i<promos.length();i++){
                    JSONObject promo = promos.getJSONObject(i);

                    // Promos fill data.combos; eligMinQty, cartMinQty, cartDiscQty and promoType
                    // are ints, while amounts, dates, times and flags stay strings.
                    Promo promotion = new Promo();

                    promotion.id = promo.getInt("promo_id");
                    promotion.name = promo.getString("promo_name");
                    promotion.promoCode = promo.getString("promo_code");
                    promotion.value = promo.getString("promo_disc");
                    promotion.maxDiscount = promo.getString("promo_max_disc");
                    promotion.flatDiscount = promo.getString("is_flat_off");
                    promotion.eligMinAmount = promo.getString("elig_min_amount");
                    promotion.eligMinQty = promo.getInt("elig_min_qty");
                    promotion.cartMinQty = promo.getInt("cart_min_qty");
                    promotion.cartDiscQty = promo.getInt("cart_disc_qty");
                    promotion.isBillPromo = promo.getString("is_bill_promo");
                    promotion.expiryDate = promo.getString("expiry_date");
                    promotion.active = promo.getString("active");

                    promotion.promoType = promo.getInt("PromoType");
                    promotion.fromDate = promo.getString("FromDate");
                    promotion.toDate = promo.getString("ToDate");
                    promotion.fromTime = promo.getString("FromTime");
                    promotion.toTime = promo.getString("ToTime");
                    promotion.specificDays = promo.getString("SelectedDays");
                    promotion.isQtyOff = promo.getString("is_qty_off");

                    data.combos.add(promotion);
                }

                JSONArray prodpromos = jb.getJSONArray("Prodpromo");

                for(int i=0;i<prodpromos.length();i++){
                    JSONObject prodpro = prodpromos.getJSONObject(i);

                    // Prodpromo rows also become Promo objects but go into data.promotions,
                    // reusing id for promo_id and adding product, store and quantity; their keys
                    // use other casing ("Active", "fromDate") than the Promos array.
                    Promo prodProm = new Promo();
                    prodProm.prodPromoId = prodpro.getInt("prod_promo_id");
                    prodProm.id = prodpro.getInt("promo_id");
                    prodProm.productId = prodpro.getInt("product_id");
                    prodProm.promoCode = prodpro.getString("promo_code");
                    prodProm.qty = prodpro.getInt("Qty");
                    prodProm.storeId = prodpro.getInt("store_id");
                    prodProm.active = prodpro.getString("Active");
                    prodProm.fromDate = prodpro.getString("fromDate");
                    prodProm.toDate = prodpro.getString("toDate");
                    prodProm.fromTime = prodpro.getString("fromTime");
                    prodProm.toTime = prodpro.getString("toTime");
                    prodProm.specificDays = prodpro.getString("Days");

                    data.promotions.add(prodProm);
                }

                JSONArray paymentModes = jb.getJSONArray("Pytm_Mode");

                for(int i=0;i<paymentModes.length();i++){
                    JSONObject paymentMode = paymentModes.getJSONObject(i);

                    // Payment modes are stored as Stock objects in data.customers, with the mode
                    // id in stockId, name in itemName and code in batchNo.
                    Stock stock = new Stock();

                    stock.stockId = paymentMode.getInt("Pymt_mode_id");
                    stock.itemName = paymentMode.getString("name");
                    stock.batchNo = paymentMode.getString("code");

                    data.customers.add(stock);
                }

                JSONArray items = jb.getJSONArray("Item");

                for(int i=0;i<items.length();i++){
                    JSONObject item = items.getJSONObject(i);

                    Item itemFrom = new Item();

                    // item_id goes into the int field id here, as ItemListResponse and StatusListResponse
                    // do with their ids.
                    itemFrom.id = item.getInt("item_id");
                    itemFrom.name = item.getString("name");
                    itemFrom.uom = item.getString("uom");
                    // The only getDouble in this parser, so a fractional instock value is kept.
                    itemFrom.inStock = item.getDouble("instock");
                    itemFrom.active = item.getString("active");

                    data.taxes.add(itemFrom);
                }

                JSONArray prodItems = jb.getJSONArray("ProdItem");

                for(int i=0;i<prodItems.length();i++){
                    JSONObject prodItem = prodItems.getJSONObject(i);

                    // ProdItem rows go into data.users and carry item_id and product_id keys
                    // matching those read in the Item and Products arrays.
                    ProdItem itemFrom = new ProdItem();
                    itemFrom.prodItemId = prodItem.getInt("prod_item_id");
                    itemFrom.itemId = prodItem.getInt("item_id");
                    itemFrom.productId = prodItem.getInt("product_id");
                    itemFrom.active = prodItem.getString("active");

                    data.users.add(itemFrom);
                }

            }else if (response.getString("type").startsWith("$100")) {
                errorMessage = response.getString("type");
                // For "$300-abc" the first dash is at index 4, so errorMessage becomes "abc";
                // without a dash, the full type string is kept.
                errorMessage = errorMessage.substring(errorMessage.indexOf("-") + 1);
            } else if (response.getString("type").startsWith("$300")) {
                errorMessage = response.getString("type");
                errorMessage = errorMessage.substring(errorMessage.indexOf("-") + 1);
            }
        } catch (JSONException e) {
            // Clearing data here is what turns a partial parse into result code 0; errorMessage
            // stays null in that case, so getError also returns null.
            data = null;
            e.printStackTrace();
        }
    }
}
