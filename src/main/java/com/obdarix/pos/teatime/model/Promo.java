package com.obdarix.pos.teatime.model;

/**
 * A promotion, or one product's link to a promotion (prodPromoId, productId, qty). Text fields
 * start empty and numbers at zero. flatDiscount and isBillPromo hold "Y" or "N".
 */
public class Promo extends BaseModel
{
    public int id = 0;
    public String name = "";
    public String promoCode = "";
    public String value = "";
    public String maxDiscount = "";
    public String flatDiscount = "";
    public String eligMinAmount = "";
    public int eligMinQty = 0;
    public int cartMinQty = 0;
    public int cartDiscQty = 0;
    public String isBillPromo = "";
    public String isQtyOff = "";
    public String expiryDate = "";
    public String active = "";
    public int promoType = 0;
    public String fromDate = "";
    public String toDate = "";
    public String fromTime = "";
    public String toTime = "";
    public String specificDays = "";
    public String appliesTo = "";
    public boolean selected = false;

    public int prodPromoId = 0;
    public int productId = 0;
    public int qty = 0;
    public int soldQty = 0;
    public int storeId = 0;

    public String buyGet = "";
    public int buyQty = 0;
    public int getQty = 0;


    public Promo() {
    }
}
