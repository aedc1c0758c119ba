/*
 * Serializable product record with id, name, barcode and unit, defaulting to 0 and empty strings.
 */
package com.obdarix.pos.teatime.model;

public class Product extends BaseModel
{
        public int productId = 0;
        public String productName = "";
        public String barcode = "";
        public String unit = "";


        public Product() {
        }
}
