/*
 * Serializable store record with id, name, address and its orders, filled one store at a time by
 * StoreOrdersResponse.
 */
package com.obdarix.pos.teatime.model;

import java.util.ArrayList;

public class StoreOrders extends BaseModel
{
    public int storeId = 0;
    public String storeName = "";
    public String address = "";

    public ArrayList<Order> orders = new ArrayList<>();


    public StoreOrders() {
    }
}
