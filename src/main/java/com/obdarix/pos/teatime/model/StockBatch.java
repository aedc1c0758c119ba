package com.obdarix.pos.teatime.model;

/**
 * Stock figures of one batch of a product. Every field is text and starts empty.
 */
public class StockBatch extends BaseModel
{
    public String batchNo = "";
    public String presentStock = "";
    public String rate = "";
    public String avgSalePerDay = "";
    public String avgUnitsSalePerDay = "";
    public String stockLastsIn = "";
    public String itemsPerPack = "";
    public String manufacturedDate = "";
    public String expiryDate = "";


    public StockBatch() {
    }
}
