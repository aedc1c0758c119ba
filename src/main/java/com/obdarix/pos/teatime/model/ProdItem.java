package com.obdarix.pos.teatime.model;

/**
 * Links a master item to a product, with the quantity of the item one product uses.
 */
public class ProdItem extends BaseModel
{
    public int prodItemId = 0;
    public int productId = 0;
    public int itemId = 0;
    public int quantity = 0;
    public String active = "";


    public ProdItem() {
    }
}
