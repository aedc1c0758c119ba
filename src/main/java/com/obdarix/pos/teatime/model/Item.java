package com.obdarix.pos.teatime.model;

/**
 * One entry of a short list: a master item, a stock-adjustment reason, an order status or an
 * option. Text fields start empty and numbers at zero.
 */
public class Item extends BaseModel
{
    public int id = 0;
    public String name = "";
    public String uom = "";
    public double inStock = 0;
    public int qnty = 0;
    public String active = "";
    public String flag = "";
    public boolean selected = false;


    public Item() {
    }
}
