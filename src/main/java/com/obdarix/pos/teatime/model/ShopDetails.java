/*
 * Serializable shop profile made of six contact and identity strings plus seven lists of options,
 * product lines and other records. Every list is created empty at construction, so callers can
 * append to it or iterate over it without a null check.
 */
package com.obdarix.pos.teatime.model;

import java.util.ArrayList;

public class ShopDetails extends BaseModel
{
    public String shopName = "";
    public String address = "";
    public String phone = "";
    public String email = "";
    public String gstNo = "";
    public String logo = "";


    public ArrayList<Option> paymentModes = new ArrayList<>();
    public ArrayList<Option> discounts = new ArrayList<>();
    public ArrayList<Product2> sales = new ArrayList<>();
    public ArrayList<Product2> purchases = new ArrayList<>();
    public ArrayList<Product2> returns = new ArrayList<>();
    public ArrayList<CounterSale> payments = new ArrayList<>();
    public ArrayList<StockItem> taxes = new ArrayList<>();

    public ShopDetails() {
    }
}
