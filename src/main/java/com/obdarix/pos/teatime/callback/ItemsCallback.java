/*
 * Listener contract for receiving a loaded list of categories with a from string.
 */
package com.obdarix.pos.teatime.callback;

import com.obdarix.pos.teatime.model.Category;

import java.util.ArrayList;

public interface ItemsCallback {
    public void onItemsLoaded(ArrayList<Category> list, String from);
}
