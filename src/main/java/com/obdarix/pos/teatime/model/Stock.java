package com.obdarix.pos.teatime.model;

/**
 * Plain holder that does not extend BaseModel, so it is not Serializable.
 */
public class Stock
{
        public int stockId = 0;
        public String itemName = "";
        public String batchNo = "";
        public boolean lowStock = false;


        public Stock() {
        }
}
