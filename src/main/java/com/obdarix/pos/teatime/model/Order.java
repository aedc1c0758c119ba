package com.obdarix.pos.teatime.model;

import java.util.ArrayList;

/**
 * A store order with its item lines. items starts empty and is filled in reply order by
 * StoreOrdersResponse.
 */
public class Order extends BaseModel
{
    public int orderId = 0;
    public String orderDate = "";
    public String grnNo = "";
    public String status = "";
    public int statusId = 0;
    public String storeName = "";

    public ArrayList<Product2> items = new ArrayList<>();


    public Order() {
    }
}
