package com.obdarix.pos.teatime.model;

/**
 * A complaint raised from the device. Every field is text and starts empty.
 */
public class Complaint extends BaseModel
{
    public String title = "";
    public String description = "";
    public String date = "";
    public String status = "";


    public Complaint() {
    }
}
