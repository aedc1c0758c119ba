package com.obdarix.pos.teatime.model;

/**
 * Plain holder that does not extend BaseModel, so it is not Serializable.
 */
public class Product
{
        public int productId = 0;
        public String productName = "";
        public String barcode = "";
        public String unit = "";


        public Product() {
        }
}
