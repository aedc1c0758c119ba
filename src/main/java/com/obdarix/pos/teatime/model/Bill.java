package com.obdarix.pos.teatime.model;

import java.util.ArrayList;

/**
 * A sale: its header and its item lines. Text fields start empty, numbers at zero, and items
 * starts empty. key and value carry one saved bill in the save-sales reply.
 */
public class Bill extends BaseModel
{
    public String saleId = "";
    public String billNumber = "";
    public String customerName = "";
    public String customerMobile = "";
    public String totalPrice = "";
    public String totalTax = "";
    public String totalDiscount = "";
    public String netPrice = "";
    public int totalItems = 0;
    public int totalQty = 0;
    public String paymentType = "";
    public String paymentNo = "";
    public String givenCash = "";
    public int promoId = 0;
    public String billDate = "";
    public String billTime = "";
    public String gender = "";
    public String isStored = "";
    public String name = "";
    public String key = "";
    public String value = "";

    public ArrayList<Product2> items = new ArrayList<>();


    public Bill() {
    }
}
