package com.obdarix.pos.teatime.model;

/**
 * A language the user can pick; selected marks the current one.
 */
public class Language extends BaseModel
{
    public String id = "";
    public String code = "";
    public String name = "";
    public boolean selected = false;


    public Language() {
    }
}
