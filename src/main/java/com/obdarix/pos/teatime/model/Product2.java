/*
 * Plain holder with public fields and no logic: each reply parser or screen sets only the fields
 * its data has and leaves the rest at their empty or zero start. StoreProductsResponse, for one,
 * fills id, name, barcode, categoryId, price and active, and Order keeps its lines as a list of
 * these.
 */
package com.obdarix.pos.teatime.model;

/**
 * A product, or one line of a bill, an order or a report. Text fields start empty and numbers at
 * zero. mrp is the list price; price is the unit price after the promo discount, and netPrice the
 * line amount.
 */
public class Product2 extends BaseModel
{
    public int id = 0;
    /**
     * StoreProductsResponse fills this from the reply's "code" key.
     */
    public String barcode = "";
    public String name = "";
    public String description = "";
    public String image = "";
    /**
     * Amounts are text, so code that does arithmetic must parse them, and parsing a field still at
     * its empty start throws NumberFormatException.
     */
    public String price = "";
    public String mrp = "";
    public String netPrice = "";
    public String discount = "";
    public int quantity = 0;

    public int hsnMasterId = 0;
    public String hsnCode = "";
    public String taxPercent = "";
    public String tax = "";
    public String cgst = "";
    public String sgst = "";
    public String igst = "";

    public int promoId = 0;
    public int prodPromoId = 0;
    /**
     * StoreProductsResponse fills this from the reply's "status" key, the "Y"/"N" product status.
     */
    public String active = "";
    public String cpp = "";
    public String retailerPrice = "";
    public String isCombo = "";
    public int categoryId = 0;
    public String category = "";
    public String batchNo = "";
    public int batchId = 0;
    public int itemsPerPack = 0;
    public String itemCode = "";
    public String unit = "";
    public String stock = "";
    public int maxQuantity = 0;
    public String expiryDate = "";
    public String manufacturedDate = "";

    /**
     * These quantities are text, unlike quantity and qnty, which are int.
     */
    public String orderedQty = "";
    public String receivedQty = "";
    public String damagedQty = "";

    public int buyQuantity = 0;
    public int freeQuantity = 0;
    public String offerFlag = "";
    public String appliedPromoCode = "";
    public String couponCode = "";
    public String couponAmount = "";
    public String couponPrice = "";
    public String discountPercent = "";
    public String taxRate = "";
    public String amount = "";

    public String date = "";
    public int noOfItemSold = 0;
    public int qnty = 0;
    public String expiryIn = "";
    public String expiryMonths = "";
    public String productPrice = "";
    public String avgMargin = "";
    public String marginValue = "";
    public String stockInOut = "";
    public String dailyAvgSale = "";
    public boolean isStatusChanged = false;


    public Product2() {
    }
}
