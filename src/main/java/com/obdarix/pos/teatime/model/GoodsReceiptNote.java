/*
 * Serializable holder for one goods receipt: order id, date, number, status and its product lines,
 * which GrnDetailsResponse fills in server order.
 */
package com.obdarix.pos.teatime.model;

import java.util.ArrayList;

public class GoodsReceiptNote extends BaseModel
{
    public int orderId = 0;
    public String orderedDate = "";
    public String grnNo = "";
    public String status = "";


    public ArrayList<Product2> items = new ArrayList<>();


    public GoodsReceiptNote() {
    }
}
