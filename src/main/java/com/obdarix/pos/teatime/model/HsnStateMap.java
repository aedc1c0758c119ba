package com.obdarix.pos.teatime.model;

/**
 * The tax rates of one HSN code in one state. Rates are kept as text.
 */
public class HsnStateMap extends BaseModel
{
    public int hsnStateMapId = 0;
    public int hsnMasterId = 0;
    public int stateId = 0;
    public String taxPercent = "";
    public String cgst = "";
    public String sgst = "";
    public String igst = "";
    public String active = "";


    public HsnStateMap() {
    }
}
