package com.obdarix.pos.teatime.model;

import java.util.ArrayList;

/**
 * Stock figures of one product, as the server reports them, with its batches. Text fields start
 * empty, productId at zero and batches empty.
 */
public class StockItem extends BaseModel
{
    public int productId = 0;
    public String name = "";
    public String presentStock = "";
    public String stockIntransit = "";
    public String avgSalePerDay = "";
    public String avgUnitsSalePerDay = "";
    public String stockLastsIn = "";

    public String transitQnty = "";
    public String dailyAvgSale = "";
    public String rollingAvgSale = "";
    public String bestSale = "";
    public String stockLosts = "";
    public String rollingAvgUnits = "";
    public String pendingQnty = "";
    public String qnty = "";
    public String cartQnty = "";
    public String expiryMonths = "";
    public String costUnits = "";

    public ArrayList<StockBatch> batches = new ArrayList<>();


    public StockItem() {
    }
}
