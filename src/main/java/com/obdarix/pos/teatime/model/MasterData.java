/*
 * Serializable container pairing a version string with nine typed lists. Each list is created
 * empty on construction, so callers can add to it or iterate over it without a null check. What
 * each list holds is given by its declared element type.
 */
package com.obdarix.pos.teatime.model;

import java.util.ArrayList;

public class MasterData extends BaseModel
{
    public String version = "";

    public ArrayList<Brand> warehouses = new ArrayList<>();
    public ArrayList<Product> products = new ArrayList<>();
    public ArrayList<HsnStateMap> categories = new ArrayList<>();
    public ArrayList<Product2> items = new ArrayList<>();
    public ArrayList<Promo> combos = new ArrayList<>();
    public ArrayList<Promo> promotions = new ArrayList<>();
    public ArrayList<Stock> customers = new ArrayList<>();
    public ArrayList<Item> taxes = new ArrayList<>();
    public ArrayList<ProdItem> users = new ArrayList<>();

    public MasterData() {
    }
}
