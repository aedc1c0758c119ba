/*
 * Serializable stock line with id, item name, batch number and a low-stock flag that defaults to
 * false.
 */
package com.obdarix.pos.teatime.model;

public class Stock extends BaseModel
{
        public int stockId = 0;
        public String itemName = "";
        public String batchNo = "";
        public boolean lowStock = false;


        public Stock() {
        }
}
