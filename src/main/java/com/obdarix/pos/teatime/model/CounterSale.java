package com.obdarix.pos.teatime.model;

/**
 * One counter's sales in the sales report. Amounts and counts are kept as text.
 */
public class CounterSale extends BaseModel
{
    public String counterName = "";
    public String cardAmount = "";
    public String cashAmount = "";
    public String saleAmount = "";
    public String cashQuantity = "";
    public String cardQuantity = "";
    public String cashAtCounter = "";


    public CounterSale() {
    }
}
