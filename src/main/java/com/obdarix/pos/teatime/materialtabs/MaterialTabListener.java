package com.obdarix.pos.teatime.materialtabs;

/**
 * Stands in for a material tab library that is not served: the listener told when a tab of a
 * MaterialTabHost is clicked.
 */
public interface MaterialTabListener {
    public void onTabSelected(MaterialTab tab);
    public void onTabReselected(MaterialTab tab);
    public void onTabUnselected(MaterialTab tab);
}
