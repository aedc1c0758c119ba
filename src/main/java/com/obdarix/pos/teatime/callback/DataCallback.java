/*
 * Listener contract for receiving loaded product lists or bill lists, each tagged with a from
 * string.
 */
package com.obdarix.pos.teatime.callback;

import com.obdarix.pos.teatime.model.Bill;
import com.obdarix.pos.teatime.model.Product2;

import java.util.ArrayList;

public interface DataCallback {
    public void onItemsLoaded(ArrayList<Product2> list, String from);
    public void onBillsLoaded(ArrayList<Bill> list, String from);
}
